/*
 * Reads a tile id and then a click id from the stream; apply gives the tile that click id and sets
 * repeatable to 0, where SetRepeatClickAction sets 1.
 */
import java.io.IOException;

class SetClickAction extends WidgetAction {
    short clickId;

    boolean load(DataReader reader, AssetBanks items) {
        try {
            short id = reader.readShort();
            clickId = reader.readShort();
            actor = items.getWidget(id);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void apply(ScriptRunner listener) {
        actor.repeatable = 0;
        actor.clickId = clickId;
    }
}

import java.io.IOException;

class SetClickAction extends TimelineNode {
    short clickId;

    boolean load(DataReader reader, ItemDatabase items) {
        try {
            short id = reader.readShort();
            clickId = reader.readShort();
            actor = items.getWidget(id);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void apply(ItemListener listener) {
        actor.repeatable = 0;
        actor.clickId = clickId;
    }
}

/*
 * Reads a short widget id from the data, looks the widget up, and on apply clears that widget's
 * clicks through ScriptAction.
 */
import java.io.IOException;

class ClearClicksAction extends WidgetAction {
    boolean load(DataReader reader, AssetBanks db) {
        try {
            actor = db.getWidget(reader.readShort());
            return true;
        } catch (IOException e) {
            // A failed read returns false and leaves actor unchanged.
            return false;
        }
    }

    void apply(ScriptRunner listener) {
        if (actor != null) {
            ScriptAction.clearClicks(actor);
        }
    }
}

/*
 * Reads one short from the stream and, on perform, runs the ScriptTable script of that index
 * through the listener; write puts the short back in the same layout.
 */
import java.io.IOException;

class RunScriptAction extends ScriptAction {
    short scriptId;

    boolean read(DataReader reader, AssetBanks context) {
        try {
            scriptId = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void perform(ScriptRunner listener) {
        listener.runScript(scriptId);
    }

    void write(OutputWriter writer) {
        writer.writeShort(scriptId);
    }
}

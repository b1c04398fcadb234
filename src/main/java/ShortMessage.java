/*
 * Reads one short from the stream and, on init, runs the ItemTable list of that index through the
 * listener; write puts the short back in the same layout.
 */
import java.io.IOException;

class ShortMessage extends Node2 {
    short scriptId;

    boolean read(DataReader reader, ItemDatabase context) {
        try {
            scriptId = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void perform(ItemListener listener) {
        listener.runScript(scriptId);
    }

    void write(OutputWriter writer) {
        writer.writeShort(scriptId);
    }
}

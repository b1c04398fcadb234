/*
 * Reads one short from the stream and, on init, runs the ItemTable list of that index through the
 * listener; write puts the short back in the same layout.
 */
import java.io.IOException;

class ShortMessage extends Node2 {
    short value;

    boolean read(DataReader reader, ItemDatabase context) {
        try {
            value = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void init(ItemListener listener) {
        listener.activateSlot(value);
    }

    void write(OutputWriter writer) {
        writer.writeShort(value);
    }
}

import java.io.IOException;

class ShortMessage extends Packet {
    short value;

    boolean read(InputReader reader, Context context) {
        try {
            value = reader.readShort();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void write(OutputWriter writer) {
        writer.writeShort(value);
    }
}

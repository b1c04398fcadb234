/*
 * Collects bytes in the order DataReader reads them back: a short goes low byte first.
 */
import java.io.ByteArrayOutputStream;

class OutputWriter extends ByteArrayOutputStream {

    void writeShort(int value) {
        write(value);
        write(value >> 8);
    }
}

/*
 * Reads ints, shorts, bytes and floats from a window of a byte array, moving a position that stays
 * between offset and limit. Every read checks for room first and throws IOException, without
 * moving the position, when too few bytes remain.
 */
import java.io.IOException;

public class DataReader {
    byte[] data;
    int offset;
    int limit;
    int position;
    boolean littleEndian;

    protected DataReader(byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.limit = offset + length;
        this.position = offset;
        this.littleEndian = true;
    }

    public static DataReader wrap(byte[] data) {
        return new DataReader(data, 0, data.length);
    }

    public static DataReader wrapRange(byte[] data, int offset, int length) {
        return new DataReader(data, offset, length);
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(this.readInt());
    }

    public int readInt() throws IOException {
        if (this.position > this.limit - 4) {
            throw new IOException();
        } else {
            byte b0 = this.data[this.position++];
            byte b1 = this.data[this.position++];
            byte b2 = this.data[this.position++];
            byte b3 = this.data[this.position++];
            // With littleEndian set, which is the default, the first byte is the lowest, so bytes
            // 01 00 00 00 read as 1. Otherwise the first byte is the highest, and the same bytes
            // read as 16777216.
            return this.littleEndian ? b0 << 0 & 255 | b1 << 8 & '\uff00' | b2 << 16 & 16711680 | b3 << 24 & -16777216 : b3 << 0 & 255 | b2 << 8 & '\uff00' | b1 << 16 & 16711680 | b0 << 24 & -16777216;
        }
    }

    public short readShort() throws IOException {
        if (this.position > this.limit - 2) {
            throw new IOException();
        } else {
            byte b0 = this.data[this.position++];
            byte b1 = this.data[this.position++];
            // The cast to short sign-extends, so bytes ff ff read as -1 in either order.
            return this.littleEndian ? (short) (b0 << 0 & 255 | b1 << 8 & '\uff00') : (short) (b1 << 0 & 255 | b0 << 8 & '\uff00');
        }
    }

    public byte readByte() throws IOException {
        if (this.position > this.limit - 1) {
            throw new IOException();
        } else {
            return this.data[this.position++];
        }
    }

    /**
     * Out-of-range targets are clamped to the window, not rejected. Seeking to limit makes the
     * next read throw.
     */
    public void seek(int target) {
        if (target > this.limit) {
            this.position = this.limit;
        } else if (target < this.offset) {
            this.position = this.offset;
        } else {
            this.position = target;
        }

    }
}

/*
 * Writes a data pack in the layout PackLoader reads: a zip whose first entry is stored with its
 * size in the local header. The entry holds an int (unused), a short entry count and an int total
 * size, then count x (short id, int offset) with offsets from the start of the entry, then the
 * entries' bytes, zero padded to a multiple of 16; all little-endian, and scrambled two bytes at a
 * time by the inverse of PackLoader's pair transform.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class PackWriter {

    static byte[] write(int[] ids, byte[][] entries) throws IOException {
        int totalSize = 10 + 6 * ids.length;
        for (byte[] entry : entries) {
            totalSize += entry.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalSize + 15 & -16).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0);
        buffer.putShort((short) ids.length);
        buffer.putInt(totalSize);
        int offset = 10 + 6 * ids.length;
        for (int i = 0; i < ids.length; i++) {
            buffer.putShort((short) ids[i]);
            buffer.putInt(offset);
            offset += entries[i].length;
        }
        for (byte[] entry : entries) {
            buffer.put(entry);
        }
        return store(buffer.array());
    }

    /** Scrambles the entry's bytes in place and stores them as the first entry of a zip. */
    static byte[] store(byte[] data) throws IOException {
        // scramble two bytes at a time: PackLoader's steps undone in reverse order
        for (int i = 0; i + 1 < data.length; i += 2) {
            int b0 = data[i] & 255;
            int b1 = data[i + 1] & 255;
            b1 = (b1 << (b0 + b0 * b0 + (b0 >> 4) * 3 & 7) | b1 >> (8 - (b0 + b0 * b0 + (b0 >> 4) * 3 & 7))) & 255;
            b1 = (b1 ^ 217 - b0) & 255;
            b0 = (b0 << (b1 + b1 * b1 + (b1 >> 4) * 3 & 7) | b0 >> (8 - (b1 + b1 * b1 + (b1 >> 4) * 3 & 7))) & 255;
            b0 = (b0 ^ 159 - b1) & 255;
            b1 = (b1 << (b0 + b0 * b0 + (b0 >> 4) * 3 & 7) | b1 >> (8 - (b0 + b0 * b0 + (b0 >> 4) * 3 & 7))) & 255;
            b1 = (b1 ^ 132 + b0) & 255;
            b0 = (b0 << (b1 + b1 * b1 + (b1 >> 4) * 3 & 7) | b0 >> (8 - (b1 + b1 * b1 + (b1 >> 4) * 3 & 7))) & 255;
            b0 = (b0 ^ b1 + 241) & 255;
            data[i] = (byte) b0;
            data[i + 1] = (byte) b1;
        }

        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry zipEntry = new ZipEntry("data");
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setSize(data.length);
        zipEntry.setCompressedSize(data.length);
        zipEntry.setCrc(crc.getValue());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(zipEntry);
        zip.write(data);
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}

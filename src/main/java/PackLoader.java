/*
 * Downloads a packed archive from a URL on a background thread, unzips its first entry,
 * descrambles it in place, and indexes the entries listed in its header so each one's offset and
 * size can be looked up by id. open starts the worker, which reports its phase through state (1
 * downloading, 2 unzipping, 0 ready, -1 idle or failed) and a 0 to 1 progress value that restarts
 * for each phase. Callers poll getState and should use getData and the lookups only once it reads
 * 0.
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackLoader implements Runnable {

    private int initialSize = 16384;
    private int growStep = 65536;
    private int readBufferSize = 16384;
    private int readChunk = 16384;
    private Thread thread = null;
    private int expectedSize = 0;

    /**
     * The worker thread writes these while other threads poll them, so both are volatile.
     */
    private volatile int state;
    private volatile float progress;

    private BufferedInputStream input = null;
    private byte[] data = null;
    private int capacity = 0;
    private int entryCount = 0;
    private PackEntry[] entries = null;

    public PackLoader() {
        state = -1;
    }

    public int getState() {
        return state;
    }

    public float getProgress() {
        return progress;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Linear search that returns the first entry with this id, or -1 when none matches, as after a
     * failed load.
     */
    public int getEntryOffset(int id) {
        for (int i = 0; i < entryCount; i++) {
            PackEntry entry = entries[i];
            if (entry.id == id) return entry.offset;
        }
        return -1;
    }

    /**
     * Same search as getEntryOffset, returning the size worked out from the gap to the next
     * entry's offset.
     */
    public int getEntrySize(int id) {
        for (int i = 0; i < entryCount; i++) {
            PackEntry entry = entries[i];
            if (entry.id == id) return entry.size;
        }
        return -1;
    }

    public boolean open(URL url, int expectedSize) {
        try {
            // One byte over the expected size: an expected 100000 gives capacity 100001, and a
            // read at offset 90000 would first grow it to 165537.
            initialSize = expectedSize + 1;
            this.expectedSize = expectedSize;
            // If opening the stream throws, no thread starts, state is left unchanged and false is
            // returned.
            input = new BufferedInputStream(url.openStream(), readBufferSize);
            state = 1;
            thread = new Thread(this);
            thread.setPriority(6);
            thread.setName("pkl");
            thread.start();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void run() {
        try {
            progress = 0.0f;
            state = 1;
            capacity = initialSize;
            data = new byte[initialSize];
            int offset = 0;
            int bytesRead = 0;
            while (bytesRead >= 0) {
                // Fraction of the expected size read so far, clamped to 1 when the stream is
                // longer than expected.
                float prog = (float) offset / expectedSize;
                if (prog > 1.0f) prog = 1.0f;
                progress = prog;

                // A read may write a whole readChunk, so room for one is made first; growStep is
                // at least readChunk, so one growth is enough.
                if (offset + readChunk > capacity) {
                    int newCapacity = capacity + growStep;
                    byte[] newData = new byte[newCapacity];
                    for (int i = 0; i < capacity; i++) {
                        newData[i] = data[i];
                    }
                    data = newData;
                    capacity = newCapacity;
                    System.gc();
                }

                // A return of 0 loops again without advancing; only -1 ends the loop.
                bytesRead = input.read(data, offset, readChunk);
                if (bytesRead > 0) {
                    offset += bytesRead;
                }
            }

            progress = 1.0f;

            ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, offset);
            BufferedInputStream bis = new BufferedInputStream(bais);
            ZipInputStream zis = new ZipInputStream(bis);
            // Only the first entry is unpacked; if there is none, data stays the download buffer
            // and capacity its allocated length rather than the byte count read.
            ZipEntry zipEntry = zis.getNextEntry();

            if (zipEntry != null) {
                state = 2;
                progress = 0.0f;

                long declaredSize = zipEntry.getSize();
                // getSize returns -1 when the zip does not record the entry's size, and that fails
                // the load here.
                if (declaredSize < 0 || declaredSize > Integer.MAX_VALUE) {
                    throw new IOException();
                }
                int entrySize = (int) declaredSize;
                byte[] entryData = new byte[entrySize];
                int remaining = entrySize;
                int pos = 0;
                int size = 0;

                while (remaining > 0) {
                    progress = (float) pos / entrySize;
                    size = zis.read(entryData, pos, remaining);
                    // Reaching the end of the entry before its declared size fails the load.
                    if (size < 0) {
                        throw new IOException();
                    }
                    if (size > 0) {
                        remaining -= size;
                        pos += size;
                    }
                }

                data = null;
                data = entryData;
                capacity = entrySize;
                entryData = null;
            }

            zis.close();

            DataReader reader = DataReader.wrap(data);
            // descramble the payload two bytes at a time
            for (int i = 0; i + 1 < reader.limit; i += 2) {
                int b0 = reader.data[i] & 255;
                int b1 = reader.data[i + 1] & 255;
                b0 = (b0 ^ b1 + 241) & 255;
                b0 = (b0 >> (b1 + b1 * b1 + (b1 >> 4) * 3 & 7) | b0 << (8 - (b1 + b1 * b1 + (b1 >> 4) * 3 & 7))) & 255;
                b1 = (b1 ^ 132 + b0) & 255;
                b1 = (b1 >> (b0 + b0 * b0 + (b0 >> 4) * 3 & 7) | b1 << (8 - (b0 + b0 * b0 + (b0 >> 4) * 3 & 7))) & 255;
                b0 = (b0 ^ 159 - b1) & 255;
                b0 = (b0 >> (b1 + b1 * b1 + (b1 >> 4) * 3 & 7) | b0 << (8 - (b1 + b1 * b1 + (b1 >> 4) * 3 & 7))) & 255;
                b1 = (b1 ^ 217 - b0) & 255;
                b1 = (b1 >> (b0 + b0 * b0 + (b0 >> 4) * 3 & 7) | b1 << (8 - (b0 + b0 * b0 + (b0 >> 4) * 3 & 7))) & 255;
                reader.data[i] = (byte) b0;
                reader.data[i + 1] = (byte) b1;
            }

            // Header layout: an int that is skipped, the entry count as a short, then a total
            // size.
            reader.readInt();
            entryCount = reader.readShort();
            if (entryCount < 0) {
                throw new IOException();
            }
            int totalSize = reader.readInt();
            // The total size, rounded up to a multiple of 16, must equal the buffer length; 1000
            // rounds to 1008.
            if ((totalSize + 15 & -16) != capacity) {
                throw new IOException();
            }

            entries = new PackEntry[entryCount];
            PackEntry prev = null;

            for (int i = 0; i < entryCount; i++) {
                PackEntry entry = new PackEntry();
                entries[i] = entry;
                entry.id = reader.readShort();
                entry.offset = reader.readInt();
                // Offsets must lie within the buffer and never decrease, so every size worked out
                // below is non-negative.
                if (entry.offset < 0 || entry.offset > capacity
                        || (prev != null && entry.offset < prev.offset)) {
                    throw new IOException();
                }
                if (prev != null) {
                    // Each size is the gap to the next offset, and the last entry runs to the
                    // buffer's end: offsets 0, 100, 250 with capacity 400 give sizes 100, 150 and
                    // 150.
                    prev.size = entry.offset - prev.offset;
                }
                prev = entry;
            }
            if (prev != null) {
                prev.size = capacity - prev.offset;
            }

            state = 0;
        } catch (IOException e) {
            // Any I/O failure drops partial results and sets state back to -1.
            data = null;
            capacity = 0;
            entryCount = 0;
            entries = null;
            state = -1;
        }

        try {
            // The download stream is closed whether loading succeeded or failed, and an error
            // while closing is ignored.
            input.close();
            input = null;
        } catch (IOException ignored) {
        }

        thread = null;
        System.gc();
    }
}

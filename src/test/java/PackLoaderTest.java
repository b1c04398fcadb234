/*
 * Writes a zip to a temp file and opens it through its file: URL with the expected length. Then it
 * polls getState until it is no longer positive, where 0 means read and -1 means refused. Valid
 * packs come from PackWriter.write. Bad ones come from a plain ZipOutputStream, a cut-off stream,
 * or PackWriter.store around a hand-built header that breaks one rule each: too short, a negative
 * count, a total size that does not match, or an offset that is out of range or going backwards.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PackLoaderTest {
    @TempDir
    Path dir;

    /** Serves the zip from a file: URL and waits for the loader to finish. */
    private PackLoader load(byte[] zip) throws Exception {
        File file = Files.write(dir.resolve("pack.zip"), zip).toFile();
        PackLoader loader = new PackLoader();
        // open starts the read and returns true; an unreadable URL makes it return false, as
        // openFailsWhenTheUrlCannotBeRead shows.
        assertTrue(loader.open(file.toURI().toURL(), zip.length));
        long deadline = System.currentTimeMillis() + 10000;
        while (loader.getState() > 0 && System.currentTimeMillis() < deadline) Thread.sleep(5);
        return loader;
    }

    /** A plain (unscrambled) entry: unused int, count, total size, then (id, offset) pairs. */
    private static byte[] header(int length, int count, int totalSize, int... idOffsets) {
        // Zero-filled to length: int 7, a short count and an int total make 10 bytes, then 6 per
        // (short id, int offset) pair. header(32, 1, 16, 5, 16) writes 16 bytes and leaves 16
        // zeros.
        ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(7).putShort((short) count).putInt(totalSize);
        // The varargs are read in pairs, so an odd count throws here.
        for (int i = 0; i < idOffsets.length; i += 2) b.putShort((short) idOffsets[i]).putInt(idOffsets[i + 1]);
        return b.array();
    }

    @Test
    void readsEntriesOfAWrittenPack() throws Exception {
        byte[] first = {1, 2, 3, -4, 5};
        byte[] second = new byte[300];
        for (int i = 0; i < second.length; i++) second[i] = (byte) (i * 37);
        PackLoader loader = load(PackWriter.write(new int[] {290, 12}, new byte[][] {first, second}));

        assertEquals(0, loader.getState());
        byte[] data = loader.getData();
        // The data is padded to a whole number of 16-byte blocks.
        assertEquals(0, data.length % 16);
        int offset = loader.getEntryOffset(290);
        // Two entries make a header of 10 + 2 × 6 = 22 bytes, and the first id's data starts right
        // after it.
        assertEquals(10 + 2 * 6, offset);
        assertEquals(first.length, loader.getEntrySize(290));
        assertArrayEquals(first, Arrays.copyOfRange(data, offset, offset + first.length));
        offset = loader.getEntryOffset(12);
        // the last entry runs to the end of the data, padding included
        assertEquals(data.length - offset, loader.getEntrySize(12));
        assertArrayEquals(second, Arrays.copyOfRange(data, offset, offset + second.length));
        // An id that is not in the pack gives -1 for both offset and size.
        assertEquals(-1, loader.getEntryOffset(13));
        assertEquals(-1, loader.getEntrySize(13));
    }

    @Test
    void openFailsWhenTheUrlCannotBeRead() throws Exception {
        URL missing = dir.resolve("none.zip").toUri().toURL();
        assertFalse(new PackLoader().open(missing, 10));
    }

    @Test
    void rejectsAnEntryWithoutItsSizeInTheLocalHeader() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A DEFLATED entry of unknown size gets zero sizes in its local header, with the real ones
        // in a descriptor after the data.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("data"));
            zip.write(new byte[32]);
        }
        assertEquals(-1, load(out.toByteArray()).getState());
    }

    @Test
    void rejectsATruncatedEntry() throws Exception {
        byte[] zip = PackWriter.write(new int[] {1}, new byte[][] {new byte[200]});
        // Cut to 134 bytes, well short of the 200-byte entry's data.
        assertEquals(-1, load(Arrays.copyOf(zip, 30 + 4 + 100)).getState());
    }

    @Test
    void rejectsAnEntryTooShortForItsHeader() throws Exception {
        // Eight bytes cannot hold the 10-byte fixed header.
        assertEquals(-1, load(PackWriter.store(new byte[8])).getState());
    }

    @Test
    void rejectsANegativeEntryCount() throws Exception {
        assertEquals(-1, load(PackWriter.store(header(16, -1, 16))).getState());
    }

    @Test
    void rejectsATotalSizeThatDoesNotRoundToTheEntryLength() throws Exception {
        // Both cases use the same 32-byte entry. A total of 16 is refused and 17 is accepted,
        // since 17 rounds up to 32 in steps of 16.
        assertEquals(-1, load(PackWriter.store(header(32, 1, 16, 5, 16))).getState());
        assertEquals(0, load(PackWriter.store(header(32, 1, 17, 5, 16))).getState());
    }

    @Test
    void rejectsOffsetsOutsideTheDataOrFalling() throws Exception {
        // Offset 33 lies past 32 bytes of data, and -1 lies before them.
        assertEquals(-1, load(PackWriter.store(header(32, 1, 32, 5, 33))).getState());
        assertEquals(-1, load(PackWriter.store(header(32, 1, 32, 5, -1))).getState());
        // A second offset of 23 below the first offset of 24 is refused.
        assertEquals(-1, load(PackWriter.store(header(32, 2, 32, 5, 24, 6, 23))).getState());
    }
}

/*
 * Feeds hand-built little-endian buffers to StringTable, RectTable and ImageTable. It checks what
 * each table reads, what an index out of range returns, and that a short read makes the load
 * report false. ColorMatrixFilter is checked on one pixel.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class BankTablesTest {
    private static ByteBuffer buffer() {
        return ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static DataReader reader(ByteBuffer b) {
        return DataReader.wrapRange(b.array(), 0, b.position());
    }

    @Test
    void stringTableReadsLengthPrefixedStringsWithATrailingZero() {
        ByteBuffer b = buffer().putShort((short) 2);
        // Two strings, "hi" and an empty one; each comes back with a trailing zero.
        b.putShort((short) 2).put(new byte[] {'h', 'i'}).putShort((short) 0);
        StringTable table = new StringTable();
        assertTrue(table.readStrings(reader(b)));
        assertArrayEquals(new byte[] {'h', 'i', 0}, table.getString(0));
        assertArrayEquals(new byte[] {0}, table.getString(1));
        assertNull(table.getString(2));
        assertNull(table.getString(-1));
    }

    @Test
    void stringTableFailsOnAShortRead() {
        // The length asks for 5 bytes but only 1 follows.
        ByteBuffer b = buffer().putShort((short) 1).putShort((short) 5).put((byte) 'x');
        assertFalse(new StringTable().readStrings(reader(b)));
    }

    @Test
    void rectTableReadsFourShortsPerRect() {
        ByteBuffer b = buffer().putShort((short) 2);
        // Each field is a signed short, so -2 is read as -2.
        b.putShort((short) 1).putShort((short) -2).putShort((short) 300).putShort((short) 4);
        b.putShort((short) 5).putShort((short) 6).putShort((short) 7).putShort((short) 8);
        RectTable table = new RectTable();
        assertTrue(table.readRects(reader(b)));
        Rect r = table.getRect(0);
        assertArrayEquals(new int[] {1, -2, 300, 4}, new int[] {r.x, r.y, r.width, r.height});
        assertEquals(8, table.getRect(1).height);
        assertNull(table.getRect(2));
        assertFalse(new RectTable().readRects(reader(buffer().putShort((short) 1).putShort((short) 1))));
    }

    @Test
    void imageTableReadsAnEmbeddedImageAndAColourMatrixCopy() throws Exception {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, 0xff102030);
        image.setRGB(1, 0, 0xff00ff80);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);

        ByteBuffer b = buffer().putShort((short) 2);
        b.putShort((short) -1).putInt(png.size()).put(png.toByteArray());
        // copy of image 0: red and blue swapped, green doubled
        b.putShort((short) 0);
        // With this matrix new red is old blue, new green is twice old green, and new blue is old
        // red. So 0xff102030 becomes 0xff304010, and 0xff00ff80 becomes 0xff80ff00, with its
        // doubled green 0x1fe clamped to 0xff.
        for (float f : new float[] {0, 0, 1, 0, 2, 0, 1, 0, 0}) b.putFloat(f);
        // A marker after the table; reading it back shows that load stopped exactly at the table's
        // end.
        b.putShort((short) 99);

        Texture.initCache();
        ImageTable table = new ImageTable();
        DataReader reader = reader(b);
        assertTrue(table.load(reader, new Canvas()));
        assertEquals(99, reader.readShort());
        Texture embedded = table.getImage(0);
        assertArrayEquals(new int[] {2, 1}, new int[] {embedded.width, embedded.height});
        assertEquals(0xff102030, embedded.pixels[0]);
        assertEquals(0, embedded.blendMode);
        Texture copy = table.getImage(1);
        assertEquals(0xff304010, copy.pixels[0]);
        assertEquals(0xff80ff00, copy.pixels[1]);
        assertNull(table.getImage(2));
    }

    @Test
    void imageTableFailsOnACopyOfAnImageNotYetRead() {
        // The first entry refers to image 0, which is not read yet.
        ByteBuffer b = buffer().putShort((short) 1).putShort((short) 0);
        for (int i = 0; i < 9; i++) b.putFloat(1);
        assertFalse(new ImageTable().load(reader(b), new Canvas()));
    }

    @Test
    void colorMatrixFilterMixesChannelsClampsAndKeepsAlpha() {
        ColorMatrixFilter filter = new ColorMatrixFilter();
        filter.rr = 2;
        filter.gg = -1;
        filter.bb = 0.5f;
        filter.br = 0.25f;
        // From 0x80a0c040: red 2 * 0xa0 = 320 clamps to 0xff, green -1 * 0xc0 goes to 0, blue 0.5
        // * 0x40 + 0.25 * 0xa0 = 32 + 40 = 0x48, and alpha 0x80 passes through.
        assertEquals(0x80ff0048, filter.filterRGB(0, 0, 0x80a0c040));
    }
}

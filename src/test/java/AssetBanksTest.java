/*
 * Writes a complete pack by hand, one bank after another in the order AssetBanks reads them:
 * strings, images, rects, fonts, tiles, animations and scripts. It checks that the pack loads both
 * through initialize and through open on the loader thread. The script bank comes last and is
 * supplied by each test, so each test chooses its own actions. Other tests cover a truncated bank,
 * a zipped file without entry sizes, a click routed from a widget to a script command, and the
 * effects of several action kinds.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class AssetBanksTest {

    /** Little-endian, as DataReader reads. */
    static ByteBuffer buffer() {
        return ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    }

    static DataReader reader(ByteBuffer b) {
        return DataReader.wrapRange(b.array(), 0, b.position());
    }

    /** Widget node in the tile bank's layout: kind 0, flags 3, not repeatable. */
    static void widget(ByteBuffer b, int id, int x, int y, int w, int h, int itemId, int children) {
        b.putShort((short) id).put((byte) 0);
        b.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h);
        b.putShort((short) 3).putShort((short) itemId).putShort((short) 0).putShort((short) children);
    }

    /**
     * A pack with a string, an image, a rect, a font, tile 0 (a widget with child 7 holding
     * clickId 0, which holds child 8), a map and scripts; items is the ScriptTable bank written as
     * given.
     */
    static AssetBanks load(byte[] items) throws Exception {
        AssetBanks db = new AssetBanks();
        Texture.initCache();
        assertTrue(db.initialize(reader(banks(items)), new java.awt.Component() {}));
        return db;
    }

    /** The bytes of the pack load reads. */
    static ByteBuffer banks(byte[] items) throws Exception {
        ByteBuffer b = buffer();
        // String bank: one string of length 2; the test expects the table to add a trailing zero.
        b.putShort((short) 1).putShort((short) 2).put("Hi".getBytes());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Image bank: one entry whose -1 marks embedded bytes, followed by their int length and a
        // 2 x 3 PNG.
        b.putShort((short) 1).putShort((short) -1).putInt(png.size()).put(png.toByteArray());
        b.putShort((short) 1).putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4);
        // Font bank; the tests only check that font 0 exists.
        b.putShort((short) 1).putShort((short) 0).putShort((short) 10).putShort((short) 12)
                .putShort((short) 65).putShort((short) 1);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 2).putShort((short) 3)
                .putShort((short) 0).putShort((short) 0).putShort((short) 3);
        // Tile bank with one tile; each node's last field counts the nodes written after it as its
        // children, so 0 contains 7, which contains 8.
        b.putShort((short) 1);
        widget(b, 0, 0, 0, 100, 100, -1, 1);
        widget(b, 7, 10, 10, 20, 20, 0, 1);
        widget(b, 8, 0, 0, 5, 5, -1, 0);
        // Animation bank: one track with anchor 0 and a single key at frame 4, which the test
        // expects to give a length of 5.
        b.putShort((short) 1).putShort((short) 1).putShort((short) 0).put((byte) 0).putShort((short) 1);
        b.putShort((short) 4).putShort((short) 0).putShort((short) 0).putShort((short) 256).put((byte) 1).put((byte) 1);
        b.put(items);
        return b;
    }

    /** An AssetBanks reading the file on its loader thread, once it has stopped. */
    static AssetBanks open(byte[] file) throws Exception {
        AssetBanks db = new AssetBanks();
        Texture.initCache();
        db.open(new ByteArrayInputStream(file), file.length, new java.awt.Component() {});
        // The tests read 0 as loaded and -1 as failed; a positive state keeps the wait going.
        GameStartTest.waitFor(() -> db.getState() <= 0);
        return db;
    }

    /** A ScriptTable bank with one script per array, each script one action: its type, then its shorts. */
    static byte[] lists(short[]... lists) {
        ByteBuffer b = buffer();
        b.putShort((short) lists.length);
        for (short[] list : lists) {
            // An empty array gives a script with no actions; otherwise its shorts, type first,
            // form the script's one action.
            b.putShort((short) (list.length == 0 ? 0 : 1));
            for (short s : list) b.putShort(s);
        }
        return java.util.Arrays.copyOf(b.array(), b.position());
    }

    @Test
    void readsEachBankInOrder() throws Exception {
        // Script 0 holds one CommandAction (type 4096) for command 55; script 1 was never written,
        // so it reads as null.
        AssetBanks db = load(lists(new short[] {4096, 55}));
        assertEquals("Hi", new String(db.getString(0), 0, 2));
        assertEquals(0, db.getString(0)[2]);
        assertEquals(3, db.getImage(0).height);
        assertEquals(4, db.getRect(0).height);
        assertNotNull(db.getFont(0));
        assertEquals(8, db.findWidget(0, 7, 8).id);
        assertSame(db.getWidget(0), db.getAnimation(0).tracks[0].widget);
        assertEquals(5, db.getAnimation(0).length);
        assertTrue(db.getScript(0).actions[0] instanceof CommandAction);
        assertNull(db.getScript(1));
    }

    @Test
    void anOpenedFileIsReadIntoTheBanks() throws Exception {
        ByteBuffer b = banks(lists(new short[] {4096, 55}));
        AssetBanks db = open(java.util.Arrays.copyOf(b.array(), b.position()));
        assertEquals(0, db.getState());
        assertEquals("Hi", new String(db.getString(0), 0, 2));
    }

    @Test
    void aZipEntryWithoutItsSizeFailsTheLoad() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(file)) { // deflated: the size follows the data
            zip.putNextEntry(new ZipEntry("banks"));
            zip.write(banks(lists(new short[] {4096, 55})).array());
        }
        // The loader is expected to give up with state -1 instead of reading the deflated entry.
        assertEquals(-1, open(file.toByteArray()).getState());
    }

    @Test
    void truncatedBankFailsLoad() {
        ByteBuffer b = buffer();
        b.putShort((short) 2).putShort((short) 2).put("Hi".getBytes());
        // The count asks for two strings but only one follows, so the reader runs out of bytes.
        assertFalse(new AssetBanks().initialize(reader(b), null));
    }

    @Test
    void clickOnItemWidgetReachesScreenCommand() throws Exception {
        AssetBanks db = load(lists(new short[] {4096, 55}));
        ScriptRunner world = new ScriptRunner(db);
        int[] got = {-1};
        world.setListener(id -> got[0] = id);
        // (15, 15) falls inside widget 7 at (10, 10, 20, 20), whose click id 0 names script 0;
        // running that script sends 55.
        assertEquals(0, db.getWidget(0).clickAt(new Point(15, 15), world));
        assertEquals(55, got[0]);
    }

    @Test
    void actionKindsActOnPerform() throws Exception {
        // Script 0 never names 3 itself, yet the test expects clickId 3 after running it, which
        // ties its 4097 action to script 1 and that script's {5, 0, 3}. Script 2 queues animation
        // 0, script 3 moves tile 0 to (40, 50), and script 4 clears the click ids of the tile and
        // its first child.
        AssetBanks db = load(lists(
                new short[] {4097, 1},
                new short[] {5, 0, 3},
                new short[] {1, 0},
                new short[] {8192, 0, 40, 50},
                new short[] {8, 0}));
        ScriptRunner world = new ScriptRunner(db);
        AnimationQueue sink = new AnimationQueue(world);
        // The animation action adds its player to this sink, where contains finds it.
        world.setSink(sink);
        Widget tile = db.getWidget(0);
        world.runScript(0);
        assertEquals(3, tile.clickId);
        world.runScript(2);
        assertTrue(sink.contains(db.getAnimation(0)));
        world.runScript(3);
        assertEquals(40, tile.bounds.x);
        assertEquals(50, tile.bounds.y);
        world.runScript(4);
        assertEquals(-1, tile.clickId);
        assertEquals(-1, tile.firstChild.clickId);
    }
}

/*
 * Tests that widget trees read from a little-endian tile record draw their sprites' texels where
 * their bounds place them, that a Button scales its child group when it draws, and that a Label
 * lays out glyphs read from a font record. Every test draws onto a zeroed 64 x 64 screen. The
 * constructor gives the asset banks an 8 x 8 sheet whose pixels each carry a distinct value, so
 * each expected screen value shows which texel landed there. tree installs the tile bank, so it
 * must run before getWidget or findWidget.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class WidgetTreeTest {
    private final int[] screen = new int[64 * 64];
    private final Canvas canvas = new Canvas(screen, 64, 64);
    private final AssetBanks db = new AssetBanks();

    WidgetTreeTest() {
        AppletState.input = new InputHandler(4);
        Texture sheet = new Texture(8, 8);
        for (int i = 0; i < 64; i++) {
            // Pixel i, which is y * 8 + x, gets value i + 1, so it is never 0 and differs from an
            // undrawn screen pixel; sheetPixel computes the same value.
            sheet.pixels[i] = 0xFF000000 | i + 1;
        }
        db.imageBank = new ImageTable();
        db.imageBank.count = 1;
        db.imageBank.images = new Texture[] {sheet};
        db.rectBank = new RectTable();
        db.rectBank.count = 1;
        // The sprite's source region: its texel at offset dx, dy is sheet texel 2 + dx, 1 + dy, as
        // the first test checks.
        db.rectBank.rects = new Rect[] {new Rect(2, 1, 4, 3)};
    }

    /**
     * Writes one node header: id as a short, kind as a byte, four shorts of bounds, then the
     * shorts 3, -1 and 0; callers append whatever follows the header.
     */
    private static ByteBuffer node(ByteBuffer b, int id, int kind, int x, int y, int w, int h) {
        b.putShort((short) id).put((byte) kind);
        b.putShort((short) x).putShort((short) y).putShort((short) w).putShort((short) h);
        return b.putShort((short) 3).putShort((short) -1).putShort((short) 0);
    }

    // Tile 0: a Widget (id 7) at 10, 20, its child given as kind 4 or 0, and under that a Sprite
    // (id 9) at 5, 6 sized 4 x 3 showing rect 0 of image 0.
    private Widget tree(int groupKind) {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1);
        node(b, 7, 0, 10, 20, 40, 40).putShort((short) 1);
        node(b, 8, groupKind, 0, 0, 20, 20).putShort((short) 1);
        node(b, 9, 1, 5, 6, 4, 3).putShort((short) 0).putShort((short) 0).put((byte) 0);
        b.putFloat(1).putFloat(1).putShort((short) 0);
        db.tileBank = new TileBank();
        // Reading stops at b.position(), the bytes actually written, not the whole 256-byte
        // buffer.
        assertTrue(db.tileBank.readTiles(DataReader.wrapRange(b.array(), 0, b.position()), db));
        Widget root = db.getWidget(0);
        root.update(0);
        return root;
    }

    private int sheetPixel(int x, int y) {
        return 0xFF000000 | y * 8 + x + 1;
    }

    @Test
    void aSpritesTexturePixelsLandWhereItsBoundsSay() {
        Widget root = tree(0);
        assertSame(root, db.getWidget(0));
        assertEquals(9, db.findWidget(0, 9).id);
        root.draw(canvas);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                // The offsets add up: sprite 5, 6 inside group 0, 0 inside root 10, 20 gives
                // corner 15, 26, so the 4 x 3 sprite covers x 15 to 18 and y 26 to 28.
                boolean inside = x >= 15 && x < 19 && y >= 26 && y < 29;
                assertEquals(inside ? sheetPixel(2 + x - 15, 1 + y - 26) : 0, screen[y * 64 + x], x + "," + y);
            }
        }
    }

    @Test
    void aButtonDrawsItsGroupScaledAboutItsCentre() {
        Widget root = tree(4);
        ((Button) db.findWidget(0, 8)).scale = 2.0F;
        root.draw(canvas);
        // Centre 20, 30: the sprite's corner 15, 26 moves to 10, 22 and it doubles to 8 x 6.
        assertEquals(sheetPixel(2, 1), screen[22 * 64 + 10]);
        // Pixel 17, 27 is offset 7, 5 from 10, 22; halved that is 3, 2, so it shows sheet texel 5,
        // 3.
        assertEquals(sheetPixel(5, 3), screen[27 * 64 + 17]);
        // Pixel 18, 28 lies just outside the 8 x 6 box, which ends at 17, 27.
        assertEquals(0, screen[28 * 64 + 18]);
        // The sprite's own bounds keep width 4 after the scaled draw.
        assertEquals(4, db.findWidget(0, 9).bounds.width);
    }

    @Test
    void aLabelDrawsItsTextWithTheGlyphsItsFontReads() {
        // Font 0 on image 0: chars from 'A', glyph A = 2 x 2 at 0, 0 and glyph B = 2 x 2 at 4, 4,
        // each advancing 3.
        ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 1);
        b.putShort((short) 0).putShort((short) 2).putShort((short) 3).putShort((short) 'A').putShort((short) 2);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 2).putShort((short) 2);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 3);
        b.putShort((short) 4).putShort((short) 4).putShort((short) 2).putShort((short) 2);
        b.putShort((short) 0).putShort((short) 0).putShort((short) 3);
        db.fontBank = new FontTable();
        assertTrue(db.fontBank.readFonts(DataReader.wrapRange(b.array(), 0, b.position()), db));
        Label label = new Label(new Rect(30, 40, 10, 4), db.getFont(0), 1);
        label.setText(new byte[] {'B', 'A', 0});
        label.update(0);
        label.draw(canvas);
        // "BA" is 6 wide, centred in 10: B at 32, A at 35.
        assertEquals(sheetPixel(4, 4), screen[40 * 64 + 32]);
        // Pixel 33, 41 is offset 1, 1 into glyph B, so it shows texel 5, 5.
        assertEquals(sheetPixel(5, 5), screen[41 * 64 + 33]);
        assertEquals(sheetPixel(0, 0), screen[40 * 64 + 35]);
        // B is 2 wide at 32 and 33, and the advance of 3 leaves 34 blank.
        assertEquals(0, screen[40 * 64 + 34]);
        assertEquals(0, screen[40 * 64 + 31]);
    }
}

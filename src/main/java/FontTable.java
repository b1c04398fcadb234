/*
 * Reads the fonts from a DataReader and hands them out by index. Layout, little-endian:
 *   short fontCount
 *   per font: short imageId (the glyph sheet, an index into the ImageTable read before),
 *             short height, short lineHeight, short firstChar, short glyphCount,
 *             then per glyph: short x, y, width, height (its rectangle on the sheet),
 *             short offsetX, offsetY, advance
 * A failed read returns false and leaves the fonts after it null.
 */
import java.io.IOException;

class FontTable {
    short count = 0;
    Font[] fonts = null;

    boolean readFonts(DataReader data, AssetBanks db) {
        try {
            count = data.readShort();
            if (count > 0) {
                fonts = new Font[count];
            }

            for (int i = 0; i < count; i++) {
                Texture sheet = db.getImage(data.readShort());
                short height = data.readShort();
                short lineHeight = data.readShort();
                short firstChar = data.readShort();
                short glyphCount = data.readShort();
                Font font = new Font(sheet, height, lineHeight, firstChar, glyphCount);

                for (int g = 0; g < glyphCount; g++) {
                    short x = data.readShort();
                    short y = data.readShort();
                    short width = data.readShort();
                    short glyphHeight = data.readShort();
                    font.glyphs[g] = new Rect(x, y, width, glyphHeight);
                    font.offsetX[g] = data.readShort();
                    font.offsetY[g] = data.readShort();
                    font.advance[g] = data.readShort();
                }

                fonts[i] = font;
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Font getFont(int index) {
        return index >= 0 && index < count ? fonts[index] : null;
    }
}

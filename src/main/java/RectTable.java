import java.io.IOException;

/**
 * Reads a count-prefixed list of rectangles, four shorts each, from a DataReader and hands them
 * out by index with a bounds check.
 */
class RectTable {
    short count;
    Rect[] rects;

    RectTable() {
        count = 0;
        rects = null;
    }

    boolean readRects(DataReader dataReader) {
        try {
            count = dataReader.readShort();
            // When the count is zero or negative, rects stays null and the loop never runs, so
            // getRect then returns null for every index.
            if (count > 0) {
                rects = new Rect[count];
            }
            for (short i = 0; i < count; i++) {
                short x = dataReader.readShort();
                short y = dataReader.readShort();
                short width = dataReader.readShort();
                short height = dataReader.readShort();
                rects[i] = new Rect(x, y, width, height);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Rect getRect(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= count) {
            return null;
        }
        return rects[entryIndex];
    }
}

import java.io.IOException;

/**
 * Reads a count-prefixed list of rectangles, four shorts each, from a DataReader and hands them
 * out by index with a bounds check.
 */
class EntryTable {
    short entryCount;
    Rect[] entries;

    EntryTable() {
        entryCount = 0;
        entries = null;
    }

    boolean readEntries(DataReader dataReader) {
        try {
            entryCount = dataReader.readShort();
            // When the count is zero or negative, entries stays null and the loop never runs, so
            // getEntry then returns null for every index.
            if (entryCount > 0) {
                entries = new Rect[entryCount];
            }
            for (short i = 0; i < entryCount; i = (short) (i + 1)) {
                short x = dataReader.readShort();
                short y = dataReader.readShort();
                short width = dataReader.readShort();
                short height = dataReader.readShort();
                entries[i] = new Rect(x, y, width, height);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    Rect getEntry(int entryIndex) {
        if (entryIndex < 0 || entryIndex >= entryCount) {
            return null;
        }
        return entries[entryIndex];
    }
}

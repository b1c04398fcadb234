/*
 * Reads a count-prefixed table of ResourceList entries from a stream and returns them by index.
 */
import java.io.IOException;

class ItemTable {
	short count = 0;
	ResourceList[] items = null;

	boolean read(DataReader stream, ItemDatabase db) {
        try {
            count = stream.readShort();
            // A zero or negative count leaves items null and read returns true, so get then
            // returns null for every index.
            if (count > 0) {
                items = new ResourceList[count];
            }
            for (short n = 0; n < count; n++) {
                items[n] = new ResourceList();
                if (!items[n].readItems(stream, db)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
	}

	ResourceList get(int index) {
		if ((index >= 0) && (index < count)) {
			return items[index];
		}
		return null;
	}
}

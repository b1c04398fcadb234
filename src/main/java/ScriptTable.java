/*
 * Reads a count-prefixed table of Script entries from a stream and returns them by index.
 */
import java.io.IOException;

class ScriptTable {
	short count = 0;
	Script[] scripts = null;

	boolean read(DataReader stream, AssetBanks db) {
        try {
            count = stream.readShort();
            // A zero or negative count leaves scripts null and read returns true, so get then
            // returns null for every index.
            if (count > 0) {
                scripts = new Script[count];
            }
            for (short n = 0; n < count; n++) {
                scripts[n] = new Script();
                if (!scripts[n].read(stream, db)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
	}

	Script get(int index) {
		if ((index >= 0) && (index < count)) {
			return scripts[index];
		}
		return null;
	}
}

/*
 * Loads a table of length-prefixed byte strings, appends a zero byte to each, and returns them by
 * index.
 */
import java.io.IOException;

class StringTable {
    short count = 0;
    byte[][] strings = null;

    boolean readStrings(DataReader reader) {
        try {
            this.count = reader.readShort();
            // A count of zero or less leaves strings untouched and still returns success.
            if (this.count > 0) {
                this.strings = new byte[this.count][];

                for (int i = 0; i < this.count; ++i) {
                    short length = reader.readShort();
                    byte[] bytes = new byte[length + 1];

                    for (int j = 0; j < length; ++j) {
                        bytes[j] = reader.readByte();
                    }

                    bytes[length] = 0;
                    this.strings[i] = bytes;
                }

                return true;
            } else {
                return true;
            }
        } catch (IOException e) {
            // A failure partway through leaves count set and the unread entries null.
            return false;
        }
    }

    byte[] getString(int index) {
        return index >= 0 && index < this.count ? this.strings[index] : null;
    }
}

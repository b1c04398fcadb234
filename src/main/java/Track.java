/*
 * Holds a linked list of keyframes for one key of an owner widget, built by reading entries from a
 * DataReader. Each readEntry appends one keyframe at the tail, walking the list to find it, and
 * returns false if the data runs out.
 */
import java.io.IOException;

class Track {
    Widget owner;
    Keyframe head;
    short lastIndex;
    int key;
    int count;

    Track(Widget owner, int key) {
        this.owner = owner;
        this.key = key;
        this.head = null;
        this.lastIndex = -1;
    }

    /**
     * Resets only lastIndex; the keyframes stay in the list.
     */
    void clear() {
        this.lastIndex = -1;
    }

    boolean readEntry(DataReader reader, ItemDatabase items) {
        try {
            Keyframe frame = new Keyframe();
            frame.start = reader.readShort();
            frame.end = reader.readShort();
            frame.from = reader.readShort();
            frame.to = reader.readShort();
            frame.kind = reader.readByte();
            frame.flags = reader.readByte();
            frame.next = null;
            // Optional fields are present only when their flag bit is set
            if ((frame.flags & 128) != 0) {
                // The & 255 makes the extra byte unsigned, from 0 to 255.
                frame.extra = reader.readByte() & 255;
            }

            if ((frame.flags & 64) != 0) {
                frame.factor = reader.readFloat();
            }

            // Once the optional fields are read, only the two low bits of flags are kept.
            frame.flags = (byte) (frame.flags & 3);
            if (this.head != null) {
                Keyframe last;
                for (last = this.head; last.next != null; last = last.next) {
                }

                last.next = frame;
            } else {
                this.head = frame;
            }

            return true;
        } catch (IOException e) {
            // On failure the partial keyframe is dropped and the list is left as it was, though
            // the reader has already moved forward.
            return false;
        }
    }
}

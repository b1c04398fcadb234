/*
 * Holds a linked list of keyframes for one widget, built by reading entries from a
 * DataReader. Each readEntry appends one keyframe at the tail, walking the list to find it, and
 * returns false if the data runs out.
 */
import java.io.IOException;

class Track {
    Widget widget;
    Keyframe head;
    short lastFrame;
    int anchor;
    int count;

    Track(Widget widget, int anchor) {
        this.widget = widget;
        this.anchor = anchor;
        this.head = null;
        this.lastFrame = -1;
    }

    /**
     * Resets only lastFrame; the keyframes stay in the list.
     */
    void rewind() {
        this.lastFrame = -1;
    }

    boolean readEntry(DataReader reader, AssetBanks items) {
        try {
            Keyframe frame = new Keyframe();
            frame.frame = reader.readShort();
            frame.x = reader.readShort();
            frame.y = reader.readShort();
            frame.alpha = reader.readShort();
            frame.easing = reader.readByte();
            frame.visibility = reader.readByte();
            frame.next = null;
            // Optional fields are present only when their flag bit is set
            if ((frame.visibility & 128) != 0) {
                // The & 255 makes the extra byte unsigned, from 0 to 255.
                frame.event = reader.readByte() & 255;
            }

            if ((frame.visibility & 64) != 0) {
                frame.scale = reader.readFloat();
            }

            // Once the optional fields are read, only the two low bits of flags are kept.
            frame.visibility = (byte) (frame.visibility & 3);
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

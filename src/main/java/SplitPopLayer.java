/**
 * Walks the list that starts at freeList: render draws the entries whose visible flag is set and
 * draw draws the rest, so between them the two passes draw every entry exactly once.
 */
public class SplitPopLayer extends Stage {
    SplitPopLayer() {
    }

    NoteGroup newEntry(short kind) {
        NoteGroup entry = super.newEntry(kind);
        entry.setMaxLife(0.5f);
        entry.setScale(1.0f, 2.0f);
        return entry;
    }

    void render(Canvas canvas) {
        for (NoteGroup entry = freeList; entry != null; entry = entry.next) {
            if (entry.visible) {
                entry.draw(canvas);
            }
        }
    }

    void draw(Canvas canvas) {
        for (NoteGroup entry = freeList; entry != null; entry = entry.next) {
            if (!entry.visible) {
                entry.draw(canvas);
            }
        }
    }
}

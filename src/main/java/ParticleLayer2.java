/**
 * Walks the list that starts at freeList: render draws the entries whose visible flag is set and
 * update draws the rest, so between them the two passes draw every entry exactly once.
 */
public class ParticleLayer2 extends Stage {
    ParticleLayer2() {
    }

    NoteGroup newEntry(short s) {
        NoteGroup entry = super.newEntry(s);
        entry.setMaxLife(0.5f);
        entry.setScale(1.0f, 2.0f);
        return entry;
    }

    void render(Canvas canvas) {
        for (NoteGroup s = freeList; s != null; s = s.next) {
            if (s.visible) {
                s.draw(canvas);
            }
        }
    }

    void update(Canvas canvas) {
        for (NoteGroup s = freeList; s != null; s = s.next) {
            if (!s.visible) {
                s.draw(canvas);
            }
        }
    }
}

/**
 * A singly linked list of piece types chained through next, for one rows x cols size; resetAll
 * also zeroes each type's wanted, so none stays dealt.
 */
class ShapeGroup {
    int rows;
    int cols;
    int count;
    PieceType head = null;
    ShapeGroup next = null;

    ShapeGroup(int rows, int cols, PieceType first) {
        this.rows = rows;
        this.cols = cols;
        head = null;
        count = 0;
        next = null;
        add(first);
    }

    // Appends the entity to the end of the list.
    void add(PieceType entity) {
        if (this.head != null) {
            PieceType last;
            for (last = this.head; last.next != null; last = last.next) {}
            last.next = entity;
        } else {
            this.head = entity;
        }
        // Clearing next makes the new type the tail even if it was chained elsewhere before.
        entity.next = null;
        // onAdded acquires each cell once, so adding the same type twice counts its cells twice.
        entity.onAdded();
        count++;
    }

    void updateAll() {
        for (PieceType entity = this.head; entity != null; entity = entity.next) {
            entity.update();
        }
    }

    void resetAll() {
        for (PieceType entity = this.head; entity != null; entity = entity.next) {
            entity.reset();
            entity.wanted = 0;
        }
    }
}

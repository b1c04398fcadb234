/**
 * Holds up to ten Cells with a cursor. The cursor stays at -1 until the first add, and every
 * lookup returns the shared EMPTY cell instead of null when no cell exists at that spot.
 */
class ChoiceList {
    static Cell EMPTY = new Cell();
    Cell[] items = new Cell[10];
    int count = 0;
    int index = -1;
    ChoiceList nextTab = null;

    int getPageNumber() {
        // One-based, so an empty list reports 0.
        return this.index + 1;
    }

    int getCount() {
        return this.count;
    }

    boolean add(int id, int value) {
        boolean flag = false;
        // The eleventh add and any after it return false and leave the list unchanged.
        if (this.count < 10) {
            if (this.index < 0) {
                this.index = 0;
            }

            this.items[this.count++] = new Cell(id, value);
            flag = true;
        }

        return flag;
    }

    boolean selectById(int id) {
        boolean flag = false;

        for (int i = 0; i < this.count; ++i) {
            // Takes the first cell whose tileIndex matches; when none matches, the cursor stays
            // where it was.
            if (this.items[i].tileIndex == id) {
                this.index = i;
                flag = true;
                break;
            }
        }

        return flag;
    }

    Cell current() {
        Cell cell = EMPTY;
        if (this.index >= 0 && this.index < this.count) {
            cell = this.items[this.index];
        }

        return cell;
    }

    /**
     * With move false this only peeks at the neighbour; at the first cell it returns EMPTY and
     * does not move.
     */
    Cell previous(boolean move) {
        Cell cell = EMPTY;
        if (this.index > 0) {
            cell = this.items[this.index - 1];
            if (move) {
                --this.index;
            }
        }

        return cell;
    }

    Cell next(boolean move) {
        Cell cell = EMPTY;
        if (this.index < this.count - 1) {
            cell = this.items[this.index + 1];
            if (move) {
                ++this.index;
            }
        }

        return cell;
    }
}

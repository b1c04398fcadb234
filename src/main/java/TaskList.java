class TaskList {
    int rows;
    int cols;
    int count;
    Bitmap head = null;
    TaskList next = null;

    TaskList(int rows, int cols, Bitmap first) {
        this.rows = rows;
        this.cols = cols;
        head = null;
        count = 0;
        next = null;
        add(first);
    }

    // Appends the entity to the end of the list.
    void add(Bitmap entity) {
        if (this.head != null) {
            Bitmap last;
            for (last = this.head; last.next != null; last = last.next) {}
            last.next = entity;
        } else {
            this.head = entity;
        }
        entity.next = null;
        entity.onAdded();
        count++;
    }

    void updateAll() {
        for (Bitmap entity = this.head; entity != null; entity = entity.next) {
            entity.update();
        }
    }

    void resetAll() {
        for (Bitmap entity = this.head; entity != null; entity = entity.next) {
            entity.reset();
            entity.wanted = 0;
        }
    }
}

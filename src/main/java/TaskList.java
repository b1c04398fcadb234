class TaskList {
    int id;
    int type;
    int count;
    Bitmap head = null;
    TaskList next = null;

    TaskList(int id, int type, Bitmap first) {
        this.id = id;
        this.type = type;
        head = null;
        count = 0;
        next = null;
        add(first);
    }

    // Appends the entity to the end of the list.
    void add(Bitmap entity) {
        if (this.head != null) {
            Bitmap last;
            for (last = this.head; last.parent != null; last = last.parent) {}
            last.parent = entity;
        } else {
            this.head = entity;
        }
        entity.parent = null;
        entity.onAdded();
        count++;
    }

    void updateAll() {
        for (Bitmap entity = this.head; entity != null; entity = entity.parent) {
            entity.update();
        }
    }

    void resetAll() {
        for (Bitmap entity = this.head; entity != null; entity = entity.parent) {
            entity.reset();
            entity.state = 0;
        }
    }
}

class Bucket {
    int id;
    int type;
    int count;
    Entity head = null;
    Bucket next = null;

    Bucket(int id, int type, Entity first) {
        this.id = id;
        this.type = type;
        head = null;
        count = 0;
        next = null;
        add(first);
    }

    // Appends the entity to the end of the list.
    void add(Entity entity) {
        if (this.head != null) {
            Entity last;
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
        for (Entity entity = this.head; entity != null; entity = entity.next) {
            entity.update();
        }
    }

    void resetAll() {
        for (Entity entity = this.head; entity != null; entity = entity.next) {
            entity.reset();
            entity.state = 0;
        }
    }
}

import java.io.IOException;

class ItemPickup extends TimelineNode {
    short itemId;

    boolean read(DataReader reader, ItemDatabase items) {
        try {
            short id = reader.readShort();
            itemId = reader.readShort();
            actor = items.getWidget(id);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    void init(ItemListener listener) {
        actor.stackable = 0;
        actor.itemId = itemId;
    }
}

import java.io.IOException;

class ImageLoader extends TimelineNode {
    boolean read(DataReader reader, ItemDatabase db) {
        try {
            actor = db.getWidget(reader.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void init(ItemListener listener) {
        if (actor != null) {
            Node2.disposeAll(actor);
        }
    }
}

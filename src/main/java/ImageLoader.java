import java.io.IOException;

class ImageLoader extends TimelineNode {
    boolean load(DataReader reader, ItemDatabase db) {
        try {
            actor = db.getWidget(reader.readShort());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    void apply(ItemListener listener) {
        if (actor != null) {
            Node2.clearClicks(actor);
        }
    }
}

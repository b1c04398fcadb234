// ================================================================
// TIMELINE NODE (abstract base)
// ================================================================
abstract class TimelineNode extends Node2 {
    Widget actor = null;

    abstract boolean load(DataReader reader, ItemDatabase db);
    abstract void apply(ItemListener listener);

    // Node2's read and init run the timeline entry's own load and update.
    boolean read(DataReader reader, ItemDatabase db) {
        return load(reader, db);
    }

    void perform(ItemListener listener) {
        apply(listener);
    }
}

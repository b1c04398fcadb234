// ================================================================
// TIMELINE NODE (abstract base)
// ================================================================
abstract class TimelineNode extends Node2 {
    Widget actor = null;

    abstract boolean read(DataReader reader, ItemDatabase db);
    abstract void init(ItemListener listener);
}

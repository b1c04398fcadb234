// ================================================================
// TIMELINE NODE (abstract base)
// ================================================================
abstract class TimelineNode extends Node2 {
    Widget actor = null;

    abstract boolean load(DataReader reader, ItemDatabase db);
    abstract void update(ItemListener listener);
}

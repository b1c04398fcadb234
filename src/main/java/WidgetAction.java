// ================================================================
// TIMELINE NODE (abstract base)
// ================================================================
abstract class WidgetAction extends ScriptAction {
    Widget actor = null;

    abstract boolean load(DataReader reader, AssetBanks db);
    abstract void apply(ScriptRunner listener);

    // Node2's read and init run the timeline entry's own load and update.
    boolean read(DataReader reader, AssetBanks db) {
        return load(reader, db);
    }

    void perform(ScriptRunner listener) {
        apply(listener);
    }
}

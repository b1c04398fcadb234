// ================================================================
// WIDGET ACTION (abstract base)
// ================================================================
abstract class WidgetAction extends ScriptAction {
    Widget actor = null;

    abstract boolean load(DataReader reader, AssetBanks db);
    abstract void apply(ScriptRunner listener);

    // ScriptAction's read and perform run the widget action's own load and apply.
    boolean read(DataReader reader, AssetBanks db) {
        return load(reader, db);
    }

    void perform(ScriptRunner listener) {
        apply(listener);
    }
}

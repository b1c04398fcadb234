/**
 * Base of the loadable entries, created from their type code
 */
public abstract class ScriptAction {

    abstract boolean read(DataReader stream, AssetBanks db);

    abstract void perform(ScriptRunner ctx);

	/**
	 * Maps a type code to a new, unread instance of the matching subclass; any other code gives
	 * null, so callers must check the result before calling read.
	 */
	static ScriptAction create(short type) {
        return switch (type) {
            case 1 -> new PlayAction();
            case 2 -> new SetRegionAction();
            case 3 -> new SetFillAction();
            case 4 -> new ReparentAction();
            case 5 -> new SetClickAction();
            case 6 -> new SetVisibleAction();
            case 7 -> new SetRepeatClickAction();
            case 8 -> new ClearClicksAction();
            case 4096 -> new CommandAction();
            case 4097 -> new RunScriptAction();
            case 8192 -> new MoveAction();
            default -> null;
        };
	}

	static void clearClicks(Widget w) {
		Widget child = w.firstChild;
		while (child != null) {
			// Children are reset depth-first before the widget itself, so every descendant ends
			// with clickId -1 and repeatable 0.
			clearClicks(child);
			child = child.nextSibling;
		}
		w.clickId = -1;
		w.repeatable = 0;
	}

}

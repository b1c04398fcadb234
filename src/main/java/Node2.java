/**
 * Base of the loadable entries, created from their type code
 */
public abstract class Node2 {

    abstract boolean read(DataReader stream, ItemDatabase db);

    abstract void perform(ItemListener ctx);

	/**
	 * Maps a type code to a new, unread instance of the matching subclass; any other code gives
	 * null, so callers must check the result before calling read.
	 */
	static Node2 create(short type) {
        return switch (type) {
            case 1 -> new SimpleAction();
            case 2 -> new LinkedItemLoader();
            case 3 -> new ColorSprite();
            case 4 -> new BranchAction();
            case 5 -> new SetClickAction();
            case 6 -> new BoolItem();
            case 7 -> new SetRepeatClickAction();
            case 8 -> new ImageLoader();
            case 4096 -> new ShortLoader();
            case 4097 -> new ShortMessage();
            case 8192 -> new ExtendedActionC();
            default -> null;
        };
	}

	static void clearClicks(Widget w) {
		Widget child = w.firstChild;
		while (child != null) {
			// Children are reset depth-first before the widget itself, so every descendant ends
			// with itemId -1 and stackable 0.
			clearClicks(child);
			child = child.nextSibling;
		}
		w.clickId = -1;
		w.repeatable = 0;
	}

}

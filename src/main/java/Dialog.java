/*
 * A popup: a Button-scaled group shown over a screen, with focusIndex the index of its focused
 * control, which callers reset when they show it.
 */
public class Dialog extends Button {
    int focusIndex = 0;

    Dialog(Rect bounds) {
        super(bounds);
    }
}

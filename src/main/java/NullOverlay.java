/**
 * A full-size child appended to the given widget; its drawing, activation and updates do nothing.
 */
public class NullOverlay extends Widget {
	NullOverlay(Widget widget) {
		super(new Rect(0, 0, widget.bounds.width, widget.bounds.height));
		widget.appendChild(this);
	}

	void onDraw(Canvas canvas) {}

	void setActive(boolean active) {}

	void update() {}
}

/*
 * Fills its bounds rectangle at its position with the fill color and fillAlpha, which defaults to
 * 255.
 */
import java.awt.Color;

public class ColorRect extends Widget {
	Color fill = null;
	int fillAlpha = 255;

	ColorRect(Rect bounds, Color color) {
		super(bounds);
		fill = color;
	}

	void onDraw(Canvas canvas) {
		canvas.setColor(fill, fillAlpha);
		canvas.fillRect(position.x, position.y, bounds.width, bounds.height);
	}
}

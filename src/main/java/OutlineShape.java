/*
 * Draws an unfilled outline in color with lineWidth-thick lines: shape 0 is a diagonal across the
 * bounds, 2 is a rectangle, and 1 is an ellipse built from straight segments; any other shape
 * value draws nothing.
 */
import java.awt.Color;

public class OutlineShape extends Widget {
	byte shape;
	byte flags2;
	byte lineWidth;
	Color color;

	OutlineShape(Rect bounds, byte shape, byte lineWidth, byte flags2, Color color) {
		super(bounds);
		this.shape = shape;
		this.flags2 = flags2;
		this.lineWidth = lineWidth;
		this.color = color;
	}

	void onDraw(Canvas canvas) {
		canvas.setColor(color);
		if (shape == 0) {
			// Line
			int y = position.y;
			int y2 = position.y + bounds.height;
			int x;
			int x2;
			// Bit 2 of flags2 picks the diagonal: when set it runs top-left to bottom-right, and
			// when clear it runs top-right to bottom-left.
			if ((flags2 & 2) != 0) {
				x = position.x;
				x2 = position.x + bounds.width;
			} else {
				x = position.x + bounds.width;
				x2 = position.x;
			}
			canvas.drawLine(x, y, x2, y2, lineWidth);
		} else if (shape == 2) {
			// Rectangle
			int x = position.x;
			int y = position.y;
			int x2 = x + bounds.width;
			int y2 = y + bounds.height;
			canvas.drawLine(x, y, x2, y, lineWidth);
			canvas.drawLine(x2, y, x2, y2, lineWidth);
			canvas.drawLine(x2, y2, x, y2, lineWidth);
			canvas.drawLine(x, y2, x, y, lineWidth);
		} else if (shape == 1) {
			// Ellipse
			float r, sx, sy;
			// A circle of radius half the smaller side is stretched along the longer axis, so
			// width 100 and height 50 give r 25, sx 2 and sy 1.
			if (bounds.width > bounds.height) {
				r = bounds.height * 0.5f;
				sx = (float) bounds.width / bounds.height;
				sy = 1.0f;
			} else {
				r = bounds.width * 0.5f;
				sx = 1.0f;
				sy = (float) bounds.height / bounds.width;
			}
			int x = position.x + (bounds.width >> 1);
			int y = position.y + (bounds.height >> 1);
			int x2;
			int y2;
			float px = r;
			float py = 0.0f;
			int steps;
			// Larger radii get more segments, so r 25 uses 48, each turning 7.5 degrees.
			if (r >= 25.0f)
				steps = 48;
			else
				steps = 32;
			float 
			vx = (float) Math.cos((float) Math.PI * (360.0f / steps) / 180.0f);
			float vy = (float) Math.sin((float) Math.PI * (360.0f / steps) / 180.0f);
			float mx = vx;
			float my = -vy;
			float nx = vy;
			float ny = vx;
			for (int i = 0; i < steps; i++) {
				// Rotates (px, py) by one step with the precomputed cosine and sine, keeping the
				// previous point as the segment's start.
				float npx = px * mx + py * my;
				float npy = px * nx + py * ny;
				x2 = (int) (px * sx) + x;
				y2 = (int) (py * sy) + y;
				px = npx;
				py = npy;
				int x3 = (int) (px * sx) + x;
				int y3 = (int) (py * sy) + y;
				canvas.drawLine(x2, y2, x3, y3, lineWidth);
			}
		}
	}
}

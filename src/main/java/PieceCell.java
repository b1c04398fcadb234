import java.awt.Color;

/**
 * One cell of a piece type (PieceType sheet): its picture (icon, iconRect), its place in the type
 * (index, column-major; layoutX, its x offset in the layout, 72 pixels to a column), how far the
 * picture reaches past the tile (uv) and the cells that must sit beside it for the piece to be
 * whole: leftRule above it in its column's stack, rightRule below it, upRule in the previous
 * column and downRule in the next. Every GridNode showing the cell holds a reference
 * (RefCounted). A cell drawn at (x, y) has the bottom centre of its tile there, scaled by scale.
 */
class PieceCell extends RefCounted {
	int id;
	// Cleared before each frame's board is drawn.
	static boolean consumed = false;
	PieceType sheet;
	Texture icon;
	Rect iconRect;
	float layoutX;
	int index;
	Margins uv = new Margins();
	PieceCell leftRule;
	PieceCell rightRule;
	PieceCell upRule;
	PieceCell downRule;

	PieceCell(int id, PieceType sheet, Texture icon, Rect iconRect) {
		this.id = id;
		this.sheet = sheet;
		this.icon = icon;
		this.iconRect = iconRect;
	}

	// The type keeps a reference to each of its cells, so a cell is never left unused.
	void dispose() {
	}

	boolean matchesLeft(PieceCell other) {
		return other == leftRule;
	}

	boolean matchesRight(PieceCell other) {
		return other == rightRule;
	}

	boolean matchesUp(PieceCell other) {
		return other == upRule;
	}

	boolean matchesDown(PieceCell other) {
		return other == downRule;
	}

	/** A piece is activated, scored and celebrated once, from its type's head cell. */
	boolean isHead() {
		return this == sheet.head;
	}

	// A cell has no action of its own. A whole bonus piece (Battery, Ice) gives its effect through
	// the game's onSpriteRemoved when it pops off the board; this is reached only by a burning fuse
	// (BoardColumn.layout, GridNode.fuse), which nothing lights.
	void activate() {
	}

	/** The back layer: the picture's silhouette in tint, 2 pixels larger on every side. */
	void drawBody(Canvas canvas, float x, float y, float scale, Color tint) {
		canvas.setBlend(5, tint.getRGB());
		drawPicture(canvas, x, y, scale, 2);
		canvas.setBlend(0);
	}

	void drawMain(Canvas canvas, float x, float y, float scale, float alpha) {
		canvas.setAlpha(alpha);
		drawPicture(canvas, x, y, scale, 0);
		canvas.setAlpha(255);
	}

	/** A highlight: the picture added on top as glow. */
	void drawOverlay(Canvas canvas, float x, float y, float scale, float alpha) {
		canvas.setBlend(3);
		canvas.setAlpha(alpha);
		drawPicture(canvas, x, y, scale, 0);
		canvas.setAlpha(255);
		canvas.setBlend(0);
	}

	void drawPicture(Canvas canvas, float x, float y, float scale, int grow) {
		float width = GridNode.tileWidth * scale;
		float height = GridNode.tileHeight * scale;
		float left = x - width * 0.5f;
		float top = y - height;
		canvas.drawImage(icon, (int) (left + uv.left * width) - grow, (int) (top + uv.top * height) - grow,
				(int) (left + (1 + uv.right) * width) + grow, (int) (y + uv.bottom * height) + grow,
				iconRect.x, iconRect.y, iconRect.x + iconRect.width, iconRect.y + iconRect.height);
	}

	/**
	 * Draws the cell of a note at (x, y) from the centre (centerX, centerY), the whole turned by
	 * (cos, sin) about the centre and scaled there by scaleX, scaleY.
	 */
	void draw(Canvas canvas, float x, float y, float centerX, float centerY, float cos, float sin, float scaleX, float scaleY, float alpha) {
		float left = x - GridNode.tileWidth * 0.5f + uv.left * GridNode.tileWidth;
		float right = x - GridNode.tileWidth * 0.5f + (1 + uv.right) * GridNode.tileWidth;
		float top = y - GridNode.tileHeight + uv.top * GridNode.tileHeight;
		float bottom = y + uv.bottom * GridNode.tileHeight;
		canvas.setAlpha(alpha);
		canvas.drawQuad(icon, turn(left, top, centerX, centerY, cos, sin, scaleX, scaleY), turn(right, top, centerX, centerY, cos, sin, scaleX, scaleY),
				turn(left, bottom, centerX, centerY, cos, sin, scaleX, scaleY), turn(right, bottom, centerX, centerY, cos, sin, scaleX, scaleY), iconRect);
		canvas.setAlpha(255);
	}

	static Vec2 turn(float x, float y, float centerX, float centerY, float cos, float sin, float scaleX, float scaleY) {
		return new Vec2(centerX + (x * cos - y * sin) * scaleX, centerY + (x * sin + y * cos) * scaleY);
	}

	// GameScene calls this at start-up to set the statics.
	static void touch() {
		consumed = false;
	}
}

/**
 * A piece type: a rows x cols grid of PieceCell cells cut from one picture, built and filed by
 * PieceTypes.createType; rows run across board columns and cols up one column's stack. cells is
 * row-major (cellAt(row, col)), head is the cell at (0, 0), and the types in one ShapeGroup are chained
 * through next. From onAdded on the type holds one reference to each of its cells, so a cell's
 * count less one is the number of GridNodes showing it. wanted is how many pieces the game wants
 * dealt now: at 0 the type is not dealt. texture and region give the whole piece's icon, kind the
 * kind of bonus the game applies for it (0 for plain fruit), styles its layers in a drink (the
 * first one's colour is the juice colour).
 */
class PieceType {
	int id;
	int rows;
	int cols;
	String name;
	Texture texture;
	Rect region;
	PieceCell[] cells;
	PieceCell head;
	PieceStyle[] styles;
	Vec2 offset = new Vec2();
	/** Running pick weight, written by PieceTypes.pickPiece. */
	float pickWeight;
	int wanted;
	int kind;
	int weight;
	// The seated customers' demand for this piece (pending, with its running total) and the
	// least the board should hold of it (onBoard).
	int pending;
	int total;
	int onBoard;
	PieceType next;

	PieceType(int id, int rows, int cols, int styleCount, Texture texture, Rect region, String name) {
		this.id = id;
		this.rows = rows;
		this.cols = cols;
		this.texture = texture;
		this.region = region;
		this.name = name;
		cells = new PieceCell[rows * cols];
		styles = new PieceStyle[styleCount];
		for (int i = 0; i < styleCount; i++)
			styles[i] = new PieceStyle();
	}

	void setCell(int row, int col, PieceCell cell) {
		cells[row * cols + col] = cell;
	}

	PieceCell cellAt(int row, int col) {
		return cells[row * cols + col];
	}

	/** One slot per cell: GridNode.slotMask gives each a bit. */
	int slotCount() {
		return cells.length;
	}

	/**
	 * The share of cells that no GridNode shows, or -1 while the type is not dealt; a 2-cell type
	 * with one cell on the board gives 0.5.
	 */
	float emptyRatio() {
		if (wanted <= 0)
			return -1.0f;
		int empty = 0;
		for (int i = 0; i < cells.length; i++)
			if (cells[i].getRefCount() <= 1)
				empty++;
		return (float) empty / cells.length;
	}

	/**
	 * Deals one cell as a new GridNode: with probability chance any cell, otherwise the cell the
	 * fewest GridNodes show (the first of equals). Returns null while the type is not dealt.
	 */
	GridNode pick(float chance) {
		if (wanted <= 0)
			return null;
		PieceCell cell = cells[0];
		if (AppletState.nextFloat() < chance)
			cell = cells[AppletState.nextIntUpTo(cells.length)];
		else
			for (int i = 1; i < cells.length; i++)
				if (cells[i].getRefCount() < cell.getRefCount())
					cell = cells[i];
		return new GridNode(cell, false);
	}

	void onAdded() {
		for (int i = 0; i < cells.length; i++)
			cells[i].acquire();
	}

	// A piece type keeps nothing per frame or per round: ShapeGroup.resetAll clears wanted itself.
	void update() {
	}

	void reset() {
	}

	// The whole piece picture, centred on (x, y) at the given scale (a piece flying into the
	// blender).
	void draw(Canvas canvas, float x, float y, float scale) {
		float halfWidth = region.width * scale * 0.5f;
		float halfHeight = region.height * scale * 0.5f;
		canvas.drawImage(texture, (int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight),
				region.x, region.y, region.x + region.width, region.y + region.height);
	}
}

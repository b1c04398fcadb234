/**
 * Keeps every PieceType grid group in buckets by rows and cols: head starts a singly linked list of
 * ShapeGroup buckets, count counts buckets, and the groups inside a bucket are chained through
 * their next field. createType builds a grid of PieceCell cells from a widget layout, links each
 * cell to its neighbours and files the grid in its bucket; pickPiece picks a group at random,
 * weighted by emptyRatio, and lets that group choose a cell.
 */
public class PieceTypes {
	static int count = 0;
	static ShapeGroup head = null;

	static void reset() {
	}

	static ShapeGroup findShape(int rows, int cols) {
		ShapeGroup group = head;
		while (group != null) {
			// A bucket matches when its key equals rows and its capacity equals cols.
			if (group.rows == rows && group.cols == cols)
				break;
			group = group.next;
		}
		return group;
	}

	static PieceType createType(int id, int rows, int cols, String name, Texture texture, Widget areaParent, Rect areaRectangle) {
		PieceType group = new PieceType(id, rows, cols, 3, texture, areaRectangle, name);
		Widget areaSubList = areaParent.firstChild;
		Widget areaList = areaSubList.firstChild;
		// The layout tree runs areaParent, row widgets, column widgets, sprite. The first row
		// widget fills row rows - 1 and the first column widget fills column cols - 1, so widget
		// order runs opposite to grid indices; areaList, the first row's first cell, is the size
		// reference for every margin.
		for (int i = rows - 1; i >= 0; i--) {
			float rowShift = i * 72.0f;
			Widget areaIt = areaSubList.firstChild;
			for (int j = cols - 1; j >= 0; j--) {
				Sprite image = (Sprite) areaIt.firstChild;
				PieceCell item =
					new PieceCell(group.id, group, image.image, image.region);
				// Row i's layoutX is the row widget's x minus 72 per row index, so i 2 gives x -
				// 144.
				item.layoutX = areaSubList.bounds.x - rowShift;
				// index is column-major, so with 3 rows the cell at row 1, column 2 gets 7.
				item.index = j * rows + i;
				// Margins are fractions of the reference cell: an image at x 10 with width 70 in
				// an 80-wide cell gives left 0.125 and right 0.
				item.uv.left = (float) image.bounds.x / areaList.bounds.width;
				item.uv.top = (float) image.bounds.y / areaList.bounds.height;
				item.uv.right = (float) (image.bounds.x + image.bounds.width - areaList.bounds.width) / areaList.bounds.width;
				item.uv.bottom = (float) (image.bounds.y + image.bounds.height - areaList.bounds.height) / areaList.bounds.height;
				group.setCell(i, j, item);
				areaIt = areaIt.nextSibling;
			}
			areaSubList = areaSubList.nextSibling;
		}
		group.head = group.cellAt(0, 0);
		group.offset.x = GridNode.tileWidth * (group.cols - 1) * 0.5f;
		group.offset.y = -GridNode.tileHeight * 0.5f + GridNode.tileHeight * (group.rows - 1) * 0.5f;
		for (int i = 0; i < group.rows; i++) {
			for (int j = 0; j < group.cols; j++) {
				int index = i * group.cols + j;
				// The links index cells row-major as i * cols + j, and edge cells get no link on
				// their open side.
				if (j > 0)
					group.cells[index].leftRule = group.cells[i * group.cols + j - 1];
				if (j < group.cols - 1)
					group.cells[index].rightRule = group.cells[i * group.cols + j + 1];
				if (i > 0)
					group.cells[index].upRule = group.cells[(i - 1) * group.cols + j];
				if (i < group.rows - 1)
					group.cells[index].downRule = group.cells[(i + 1) * group.cols + j];
			}
		}
		ShapeGroup list = findShape(rows, cols);
		if (list == null) {
			// A new bucket is pushed at the front, while an existing one has the group appended.
			list = new ShapeGroup(rows, cols, group);
			list.next = head;
			head = list;
			count++;
		} else
			list.add(group);
		return group;
	}

	static GridNode pickPiece(float chance) {
		float total = 0.0f;
		int entries = 0;
		for (ShapeGroup list = head; list != null; list = list.next)
			for (PieceType group = list.head; group != null; group = group.next) {
				float ratio = group.emptyRatio();
				if (ratio >= 0.0f) {
					// Each eligible group stores its running cumulative weight, and the extra 0.1
					// gives groups with ratio 0 a chance; ratios 0.5, 0 and 0.2 give pick weights
					// 0.6, 0.7 and 1.0.
					group.pickWeight = total + ratio + 0.1f;
					total = group.pickWeight;
					entries++;
				}
			}
		PieceType[] candidates = new PieceType[entries];
		int index = 0;
		for (ShapeGroup list = head; list != null; list = list.next)
			for (PieceType group = list.head; group != null; group = group.next)
				if (group.emptyRatio() >= 0.0f)
					candidates[index++] = group;
		int len = index;
		// The first candidate whose pickWeight exceeds the draw wins, so 0.65 picks the second
		// group above; with no eligible group nothing is chosen and null is returned.
		float target = AppletState.nextFloatUpTo(total);
		PieceType chosen = null;
		for (int i = 0; i < len; i++)
			if (target < candidates[i].pickWeight) {
				chosen = candidates[i];
				break;
			}
		if (chosen != null)
			return chosen.pick(chance);
		else
			return null;
	}

	static void updateAll() {
		for (ShapeGroup list = head; list != null; list = list.next)
			list.updateAll();
	}

	static void resetAll() {
		for (ShapeGroup list = head; list != null; list = list.next)
			list.resetAll();
	}

	static void setWanted(int id, int state) {
		for (ShapeGroup list = head; list != null; list = list.next)
			for (PieceType group = list.head; group != null; group = group.next)
				if (group.id == id) {
					// Only the first group with a matching id is changed.
					group.wanted = state;
					return;
				}
	}

	static PieceType findById(int id) {
		for (ShapeGroup list = head; list != null; list = list.next)
			for (PieceType group = list.head; group != null; group = group.next)
				if (group.id == id)
					return group;
		return null;
	}
	
}

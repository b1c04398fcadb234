/*
 * Reads a tile id and a position (two shorts); on apply the tile is moved there, relative to its
 * parent.
 */
import java.io.IOException;

class MoveAction extends WidgetAction {
	short x;
	short y;

	boolean load(DataReader reader, AssetBanks database) {
		try {
			actor = database.getWidget(reader.readShort());
			x = reader.readShort();
			y = reader.readShort();
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	void apply(ScriptRunner listener) {
		if (actor != null) {
			actor.bounds.x = x;
			actor.bounds.y = y;
		}
	}
}

/*
 * Reads a tile id and a parent tile id and resolves both through the database; on apply the tile
 * is moved to the end of the parent's children.
 */
import java.io.IOException;

class ReparentAction extends WidgetAction {
	Widget parent;

	boolean load(DataReader reader, AssetBanks database) {
		try {
			actor = database.getWidget(reader.readShort());
			parent = database.getWidget(reader.readShort());
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	void apply(ScriptRunner listener) {
		if (actor != null && parent != null) {
			actor.detach();
			parent.appendChild(actor);
		}
	}
}

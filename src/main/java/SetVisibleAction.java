/*
 * Reads a tile id and a byte; on apply the tile is shown when the byte is not zero and hidden when
 * it is.
 */
import java.io.IOException;

class SetVisibleAction extends WidgetAction {
	boolean visible;

	boolean load(DataReader reader, AssetBanks database) {
		try {
			actor = database.getWidget(reader.readShort());
			visible = reader.readByte() != 0;
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	void apply(ScriptRunner listener) {
		if (actor != null)
			actor.setVisible(visible);
	}
}

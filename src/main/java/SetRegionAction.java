/*
 * Reads a tile id and a rect id and resolves both through the database, returning false on a
 * read error; apply then gives the inherited actor that rect as its region if it is a Sprite.
 */
import java.io.IOException;

class SetRegionAction extends WidgetAction {
	Rect region;

	boolean load(DataReader reader, AssetBanks database) {
		try {
			short id = reader.readShort();
			short regionId = reader.readShort();
			actor = database.getWidget(id);
			region = database.getRect(regionId);
			return true;
		} catch(IOException ex) {
			return false;
		}
	}
	
	void apply(ScriptRunner listener) {
		if (actor instanceof Sprite)
			((Sprite) actor).region = region;
	}
}

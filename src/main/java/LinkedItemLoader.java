/*
 * Reads a tile id and a sprite id and resolves both through the database, returning false on a
 * read error; init then gives the inherited actor that sprite's region if it is a Sprite.
 */
import java.io.IOException;

class LinkedItemLoader extends TimelineNode {
	Rect region;

	boolean load(DataReader reader, ItemDatabase database) {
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
	
	void apply(ItemListener listener) {
		if (actor instanceof Sprite)
			((Sprite) actor).region = region;
	}
}

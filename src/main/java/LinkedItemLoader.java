/*
 * Reads a tile id and a sprite id and resolves both through the database, returning false on a
 * read error; init then gives the inherited actor that sprite's region if it is a Sprite.
 */
import java.io.IOException;

class LinkedItemLoader extends TimelineNode {
	Rect scene;

	boolean load(DataReader reader, ItemDatabase database) {
		try {
			short id = reader.readShort();
			short sceneId = reader.readShort();
			actor = database.getWidget(id);
			scene = database.loadSprite(sceneId);
			return true;
		} catch(IOException ex) {
			return false;
		}
	}
	
	void update(ItemListener listener) {
		if (actor instanceof Sprite)
			((Sprite) actor).region = scene;
	}
}

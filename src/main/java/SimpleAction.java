/*
 * Reads a map id and resolves it through the database; on init the map (an AnimationPlayer) is
 * queued on the listener's sink to play from now.
 */
import java.io.IOException;

class SimpleAction extends Node2 {
	AnimationPlayer player;

	boolean read(DataReader reader, ItemDatabase database) {
		try {
			player = database.getAnimation(reader.readShort());
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	void perform(ItemListener listener) {
		if (player != null)
			listener.send(player, true);
	}
}

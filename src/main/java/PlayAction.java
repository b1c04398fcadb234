/*
 * Reads an animation id and resolves it through the database; on perform the animation (an
 * AnimationPlayer) is queued on the listener's sink to play from now.
 */
import java.io.IOException;

class PlayAction extends ScriptAction {
	AnimationPlayer player;

	boolean read(DataReader reader, AssetBanks database) {
		try {
			player = database.getAnimation(reader.readShort());
			return true;
		} catch(IOException ex) {
			return false;
		}
	}

	void perform(ScriptRunner listener) {
		if (player != null)
			listener.send(player, true);
	}
}

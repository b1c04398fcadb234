/*
 * Reads a count-prefixed table of AnimationPlayers (the maps) from a stream and returns them by
 * index. Layout, little-endian as DataReader reads it:
 *   short count, then count players, each:
 *     short trackCount, then trackCount tracks, each:
 *       short tile id (the widget, through AssetBanks.getWidget), byte anchor (0 top-left ...
 *       8 bottom-right, see AnimationPlayer.applyAt), short keyCount, then keyCount keyframes:
 *         short frame, short x, short y, short alpha, byte easing, byte flags
 *         (bits 0-1 visibility; bit 128: a byte event follows; bit 64: a float scale follows).
 * The widgets are looked up while reading, so the tile bank must be read before this one.
 */
import java.io.IOException;

class AnimationTable {
	short count = 0;
	AnimationPlayer[] players = null;

	boolean read(DataReader stream, AssetBanks db) {
		try {
			count = stream.readShort();
			if (count > 0) {
				players = new AnimationPlayer[count];
			}
			for (short n = 0; n < count; n++) {
				players[n] = new AnimationPlayer();
				if (!players[n].load(stream, db)) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	AnimationPlayer get(int index) {
		if ((index >= 0) && (index < count)) {
			return players[index];
		}
		return null;
	}
}

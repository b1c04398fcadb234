/**
 * Callback taking an integer command id; TabScreen reacts to ids 81, 82 and 83.
 */
public interface CommandListener {
	void onCommand(int id);
}

/*
 * Stand-in for the hosting portal's play-session service (the game named by the host's gid
 * parameter, -1 without it), which is not to be had here: sync and start only note the start of
 * play, the frame rate measured last is kept, exception reports go to the console, and save has
 * no service to save to.
 */
public class GameSession {
	int gameId;
	long startTime = 0;
	float fps = 0;

	GameSession(int gameId) {
		this.gameId = gameId;
	}

	void sync() {
		startTime = 0;
		fps = 0;
	}

	void start() {
		startTime = System.currentTimeMillis();
	}

	void setFps(float fps) {
		this.fps = fps;
	}

	void reportException(String report) {
		System.err.println("Exception report for game " + gameId + ": " + report);
	}

	void save() {
	}
}

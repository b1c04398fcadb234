/*
 * The play session of one game, named by the host's gid parameter (-1 without it). The project
 * has no session service to talk to, so sync and start only note the start of play, the frame
 * rate measured last is kept, exception reports go to the console, and save stores the player's
 * settings through GameState.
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
		GameState.saveSettings();
	}
}

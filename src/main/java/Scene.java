/*
 * What GameApplet drives: loadAssets once before the first frame (it may block while loading),
 * update once per simulation step (primary is true for the first step of a frame), render and then
 * drawOverlay once per drawn frame, and stop when the game loop ends.
 */
public interface Scene {
	void loadAssets() throws InterruptedException;

	void update(int elapsed, boolean primary);

	void render(Canvas canvas);

	void drawOverlay(Canvas canvas);

	void stop();
}

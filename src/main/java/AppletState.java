/*
 * Static shared state for the applet: its input handler, viewport, root and overlay widgets, frame
 * timing, code base, id parameter and a shift-and-multiply pseudo-random generator. startGame
 * rebuilds the texture cache, the widget statics and the two full-screen root widgets, and tick
 * measures the milliseconds between successive calls.
 */
import java.net.URL;

public class AppletState {
	static final String newline = System.getProperty("line.separator");
	static InputHandler input = null;
	static Rect viewport = null;
	static long lastTime = 0;
	static long prevTime = 0;
	static long frameDelta = 0;
	static boolean timerStarted = false;
	static URL baseUrl = null;
	static String gameId = null;
	static Widget rootWidget = null;
	static Widget overlayWidget = null;
	static int seed = -1422596585;

	public static void initInput(GameApplet applet) {
		input = new InputHandler(16);
		applet.addInput(input);
	}

	public static void readParams(GameApplet applet) {
		baseUrl = applet.getCodeBase();
		gameId = applet.getParameter("id");
		timerStarted = false;
		reseed();
	}

	public static void startGame(GameApplet applet) {
		Texture.initCache();
		Widget.resetStatics();
		reseed();
		viewport = new Rect(0, 0, GameApplet.width, GameApplet.height);
		Widget.lastArea = viewport;
		rootWidget = new Widget(viewport);
		rootWidget.clip = viewport;
		overlayWidget = new Widget(viewport);
		overlayWidget.clip = viewport;
	}

	public static void startTimer() {
		if (!timerStarted) {
			frameDelta = 0L;
			lastTime = prevTime = System.currentTimeMillis();
			timerStarted = true;
		}
	}

	public static void tick() {
		if (!timerStarted)
			startTimer();
		prevTime = lastTime;
		lastTime = System.currentTimeMillis();
		// Because the first tick starts the timer, its frameDelta is about 0.
		frameDelta = lastTime - prevTime;
	}

	public static void reseed() {
		// Seeds from the millisecond clock, then discards three outputs to stir the seed before
		// use.
		seed = (int) (System.currentTimeMillis()) ^ (int) (Math.random() * Integer.MAX_VALUE);
		nextInt();
		nextInt();
		nextInt();
	}

	public static int nextInt() {
		// Each step does a multiply-add, merges the value shifted left 15 with bits 16 to 30 moved
		// down, does a second multiply-add, then repeats the merge with 7 and bits 24 to 30; all
		// arithmetic wraps in 32 bits.
		seed = (seed * 26359621) + 188316845;
		seed = (seed << 15) | ((seed >> 16) & 32767);
		seed = (seed * 188316845) + 26359621;
		seed = (seed << 7) | ((seed >> 24) & 127);
		// Masking the sign bit keeps the result in 0 to 2147483647.
		return seed & Integer.MAX_VALUE;
	}

	public static float nextFloat() {
		seed = (seed * 26359621) + 188316845;
		seed = (seed << 15) | ((seed >> 16) & 32767);
		seed = (seed * 188316845) + 26359621;
		seed = (seed << 7) | ((seed >> 24) & 127);
		// The low 30 bits divided by 2^30 give a fraction from 0 up to 1.
		return (seed & 1073741823) / 1.0737418E9f;
	}

	public static float nextFloatUpTo(float upper) {
		seed = (seed * 26359621) + 188316845;
		seed = (seed << 15) | ((seed >> 16) & 32767);
		seed = (seed * 188316845) + 26359621;
		seed = (seed << 7) | ((seed >> 24) & 127);
		return (seed & 1073741823) / 1.0737418E9f * upper;
	}

	public static int nextIntUpTo(int upper) {
		seed = (seed * 26359621) + 188316845;
		seed = (seed << 15) | ((seed >> 16) & 32767);
		seed = (seed * 188316845) + 26359621;
		seed = (seed << 7) | ((seed >> 24) & 127);
		// Scales that fraction by upper and truncates toward zero, so fraction 0.5 with upper 6
		// gives 3.
		return (int) ((seed & 1073741823) / 1.0737418E9f * upper);
	}

}

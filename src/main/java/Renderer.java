/*
 * Owns the applet's pixel surface: one int per pixel (0xRRGGBB, top byte unused; row by row) that
 * GameApplet hands to its ImageConsumer after each frame. beginFrame gives the Canvas that draws
 * into those pixels; before the game switches to the producer image, getGraphics gives AWT
 * Graphics on the applet's back buffer (the loading screen draws there).
 */
import java.awt.Graphics;

public class Renderer {
	static class Surface {
		int[] pixels;

		Surface(int width, int height) {
			pixels = new int[width * height];
		}

		int[] getPixels() {
			return pixels;
		}

		// Clears every pixel to black.
		void reset() {
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = 0;
		}
	}

	Surface surface;
	Canvas canvas;

	Renderer(GameApplet applet) {
		surface = new Surface(GameApplet.width, GameApplet.height);
		canvas = new Canvas(surface.pixels, GameApplet.width, GameApplet.height);
	}

	// The same Canvas every frame, drawing into surface.pixels.
	Canvas beginFrame() {
		return canvas;
	}

	// Graphics on the back buffer, or null once the applet draws through the producer image.
	Graphics getGraphics(GameApplet applet) {
		if (applet.backBuffer == null)
			return null;
		return applet.backBuffer.getGraphics();
	}
}

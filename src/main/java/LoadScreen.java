/*
 * The loading screen, shown from start-up until the game's first frame. Its own thread redraws
 * it every 50 ms with AWT Graphics on the applet's back buffer (the game's fonts are not loaded
 * yet): the studio logo, a third-party logo when the host gives one, the title, the label of the
 * current stage with a progress bar when the stage measures one, and the flag in the corner.
 * Loading code sets the fields; hide stops the redraws and leaves the last picture for the game
 * to draw over, close also blanks the screen.
 */
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;

public class LoadScreen implements Runnable {
	GameApplet applet;
	int width;
	int height;
	String title;
	String label;
	boolean showProgress;
	// 0 while the game code loads, 1 once it has loaded.
	volatile int stage = 0;
	// Fraction of the current stage done, 0 to 1.
	volatile float progress = 0;
	volatile Image logoImage = null;
	volatile Image flagImage = null;
	volatile Image thirdPartyLogo = null;
	private boolean running;

	LoadScreen(GameApplet applet, String title, String label, int width, int height,
			boolean showProgress) {
		this.applet = applet;
		this.title = title;
		this.label = label;
		this.width = width;
		this.height = height;
		this.showProgress = showProgress;
		running = true;
		Thread thread = new Thread(this);
		thread.setName("loadscreen");
		thread.start();
	}

	synchronized void setLabel(String label, boolean showProgress) {
		this.label = label;
		this.showProgress = showProgress;
	}

	// Takes the title, label and progress bar off the screen.
	synchronized void clear() {
		title = null;
		label = null;
		showProgress = false;
	}

	// Stops redrawing; once it returns no redraw is under way.
	synchronized void hide() {
		running = false;
	}

	synchronized void close() {
		clear();
		draw();
		running = false;
	}

	public void run() {
		try {
			for (;;) {
				synchronized (this) {
					if (!running)
						return;
					draw();
				}
				Thread.sleep(50);
			}
		} catch (InterruptedException e) {
		}
	}

	private void draw() {
		Graphics g = applet.getGraphicsContext();
		if (g == null)
			return;
		g.setColor(Colors.BLACK);
		g.fillRect(0, 0, width, height);
		Image logo = logoImage;
		if (logo != null)
			g.drawImage(logo, (width - logo.getWidth(null)) / 2, height / 4 - logo.getHeight(null) / 2, null);
		Image third = thirdPartyLogo;
		if (third != null)
			g.drawImage(third, 8, 8, null);
		Image flag = flagImage;
		if (flag != null)
			g.drawImage(flag, width - flag.getWidth(null) - 8, height - flag.getHeight(null) - 8, null);
		g.setColor(Colors.WHITE);
		FontMetrics metrics = g.getFontMetrics();
		if (title != null)
			g.drawString(title, (width - metrics.stringWidth(title)) / 2, height / 2);
		if (label != null)
			g.drawString(label, (width - metrics.stringWidth(label)) / 2, height / 2 + 24);
		if (showProgress) {
			int barWidth = width / 2;
			int barX = (width - barWidth) / 2;
			int barY = height / 2 + 36;
			g.drawRect(barX, barY, barWidth, 10);
			g.fillRect(barX + 2, barY + 2, (int) ((barWidth - 3) * progress), 7);
		}
		g.dispose();
		applet.drawFrame();
	}
}

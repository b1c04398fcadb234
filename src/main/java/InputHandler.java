/*
 * Turns AWT mouse and key events into what the game reads once per update. The AWT thread queues
 * button and key events (up to the capacity given; later ones are dropped while it is full) and
 * tracks the live mouse position; refresh, called by the game at the start of each update, clears
 * flags and released and then takes queued events up to and including the first button event, so
 * a press and its release always reach the game in separate updates.
 */
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class InputHandler implements KeyListener, MouseListener, MouseMotionListener {
	static final int PRESS = 0;
	static final int RELEASE = 1;
	static final int KEY = 2;

	// Bit 1: a mouse button went down; bit 4: a key went down. Readers clear a bit to consume it.
	int flags = 0;
	// Bit 1: a mouse button went up.
	int released = 0;
	// Where the game acts: the position of the button event taken by the last refresh, else cursor.
	Point pointer = new Point(-1, -1);
	// The mouse position at the last refresh; -1, -1 while the mouse is outside the applet.
	Point cursor = new Point(-1, -1);
	// The live mouse position, as the AWT thread last reported it.
	Point mouse = new Point(-1, -1);
	// Id of the widget under the cursor, -1 for none; set by the code that hit-tests widgets.
	int hoverId = -1;

	private final int[] kinds;
	private final int[] xs;
	private final int[] ys;
	private int head = 0;
	private int count = 0;

	InputHandler(int capacity) {
		kinds = new int[capacity];
		xs = new int[capacity];
		ys = new int[capacity];
	}

	private synchronized void queue(int kind, int x, int y) {
		if (count == kinds.length)
			return;
		int slot = (head + count) % kinds.length;
		kinds[slot] = kind;
		xs[slot] = x;
		ys[slot] = y;
		count++;
	}

	private synchronized void moveTo(int x, int y) {
		mouse.x = x;
		mouse.y = y;
	}

	public synchronized void refresh() {
		flags = 0;
		released = 0;
		cursor.x = mouse.x;
		cursor.y = mouse.y;
		pointer.x = cursor.x;
		pointer.y = cursor.y;
		while (count > 0) {
			int kind = kinds[head];
			int x = xs[head];
			int y = ys[head];
			head = (head + 1) % kinds.length;
			count--;
			if (kind == KEY) {
				flags |= 4;
				continue;
			}
			if (kind == PRESS)
				flags |= 1;
			else
				released |= 1;
			pointer.x = x;
			pointer.y = y;
			break;
		}
	}

	public void mousePressed(MouseEvent e) {
		moveTo(e.getX(), e.getY());
		queue(PRESS, e.getX(), e.getY());
	}

	public void mouseReleased(MouseEvent e) {
		moveTo(e.getX(), e.getY());
		queue(RELEASE, e.getX(), e.getY());
	}

	public void mouseMoved(MouseEvent e) {
		moveTo(e.getX(), e.getY());
	}

	public void mouseDragged(MouseEvent e) {
		moveTo(e.getX(), e.getY());
	}

	public void mouseEntered(MouseEvent e) {
		moveTo(e.getX(), e.getY());
	}

	public void mouseExited(MouseEvent e) {
		moveTo(-1, -1);
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		queue(KEY, 0, 0);
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}
}

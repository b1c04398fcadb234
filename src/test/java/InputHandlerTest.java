/*
 * Checks that InputHandler holds mouse events given between refreshes and hands them out one per
 * refresh. A press, a release and a move show over three refreshes: first the press bit with its
 * point, then the release bit with its point, then no bits and the pointer at the move's point.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.event.MouseEvent;
import org.junit.jupiter.api.Test;

class InputHandlerTest {
	/**
	 * An empty anonymous Component, only there so that each MouseEvent has a source.
	 */
	static final Component SOURCE = new Component() {};

	static MouseEvent mouse(int id, int x, int y) {
		return new MouseEvent(SOURCE, id, 0L, 0, x, y, 1, false, MouseEvent.BUTTON1);
	}

	@Test
	void pressAndReleaseReachTheGameInSuccessiveRefreshesAndAreClearedAfter() {
		InputHandler input = new InputHandler(16);
		input.mousePressed(mouse(MouseEvent.MOUSE_PRESSED, 10, 20));
		input.mouseReleased(mouse(MouseEvent.MOUSE_RELEASED, 12, 22));
		input.mouseMoved(mouse(MouseEvent.MOUSE_MOVED, 30, 40));

		input.refresh();
		assertEquals(1, input.flags & 1);
		assertEquals(0, input.released & 1);
		assertEquals(10, input.pointer.x);
		assertEquals(20, input.pointer.y);
		assertEquals(30, input.cursor.x);

		input.refresh();
		assertEquals(0, input.flags & 1);
		assertEquals(1, input.released & 1);
		assertEquals(12, input.pointer.x);

		input.refresh();
		// By the third refresh both bit sets are empty and the pointer has taken the move's point,
		// which the cursor has held since the first refresh.
		assertEquals(0, input.flags);
		assertEquals(0, input.released);
		assertEquals(30, input.pointer.x);
		assertEquals(40, input.pointer.y);
	}
}

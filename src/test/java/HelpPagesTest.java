/*
 * Boots its own game to the main menu, and before each test opens help by clicking the menu and
 * waiting for the Picking Fruit page. Each test ends by clicking (320,414) to return to the menu,
 * which the next test's opening wait relies on. Pages are turned by clicks at height 458 and read
 * back from the title and counter labels under widget 139.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The help pages of the main window, opened from the menu and turned with the mouse.
class HelpPagesTest {
    static Main applet;

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes 300 tries of 50 ms, about 15 seconds, then one last check that fails the test if
        // the condition still does not hold.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(int x, int y) throws InterruptedException {
        // Each click first waits for widget 139 to settle at y 52, so no click lands while the
        // widget is still moving.
        waitFor(() -> AppletLoader.assets.getWidget(139).bounds.y == 52);
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            Thread.sleep(150);
        }
    }

    static String title() {
        return ((Label) AppletLoader.assets.findWidget(139, 1518, 1519)).text;
    }

    static String count() {
        return ((Label) AppletLoader.assets.findWidget(139, 1520, 1531)).text;
    }

    static boolean shown(Widget widget) {
        // Bit 1 of the flags is read as whether the widget is shown.
        return (widget.flags & 1) != 0;
    }

    static void turn(int x, String page, String pageCount) throws InterruptedException {
        // A click at x 145 turns back and one at x 490 turns forward; the new title is awaited
        // before the counter is checked.
        click(x, 458);
        waitFor(() -> title().equals(page));
        assertEquals(pageCount, count());
    }

    @BeforeAll
    static void start() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        applet = new Main();
        BrowserHost.open(applet, new String[] {"codebase=target/codebase"});
        waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
    }

    @BeforeEach
    void openHelp() throws InterruptedException {
        waitFor(() -> title().equals("Main Menu"));
        click(320, 327);
        waitFor(() -> title().equals("Picking Fruit"));
    }

    @Test
    void helpOpensOnItsFruitPageWithThePageCount() throws InterruptedException {
        assertSame(Context.tabScreen, AppletLoader.assets.getWidget(119).parent);
        assertEquals("2 / 8", count());
        assertTrue(shown(AppletLoader.assets.findWidget(139, 1520)));
        click(320, 414);
        waitFor(() -> title().equals("Main Menu"));
        assertSame(Context.tabScreen, AppletLoader.assets.getWidget(140).parent);
        // Closing help puts widget 140 back on the tab screen and hides group 1520.
        assertFalse(shown(AppletLoader.assets.findWidget(139, 1520)));
    }

    @Test
    void theArrowsReachEveryPageAndNameTheNeighbours() throws InterruptedException {
        Widget prev = AppletLoader.assets.findWidget(139, 1520, 1521);
        Widget next = AppletLoader.assets.findWidget(139, 1520, 1526);
        turn(145, "Welcome", "1 / 8");
        assertFalse(shown(prev));
        // An arrow's second child label names the page the arrow leads to.
        assertEquals("Picking Fruit", ((Label) next.firstChild.nextSibling).text);
        String[] pages = {"Picking Fruit", "Blending", "Serving", "Patience", "Powers", "The Shop", "Closing Time"};
        for (int i = 0; i < pages.length; i++) {
            turn(490, pages[i], (i + 2) + " / 8");
            assertEquals(i == 0 ? "Welcome" : pages[i - 1], ((Label) prev.firstChild.nextSibling).text);
        }
        // On the last page, 8 / 8, the forward arrow is hidden.
        assertFalse(shown(next));
        turn(145, "The Shop", "7 / 8");
        click(320, 414);
        waitFor(() -> title().equals("Main Menu"));
    }

    @Test
    void theDemosDragFruitIntoTheirLaneAndStartOver() throws InterruptedException {
        Widget mark = AppletLoader.assets.getWidget(141);
        Widget hints = AppletLoader.assets.findWidget(141, 1547);
        for (int lane : new int[] {296, 342}) {
            // Each demo round starts with its mark at x 102 and the hints shown, slides the mark
            // to its lane, hides the hints, and starts over. The lane is 296 on this page and 342
            // after turning to Blending.
            waitFor(() -> shown(hints) && mark.bounds.x == 102);
            assertSame(Context.tabScreen, mark.parent);
            waitFor(() -> mark.bounds.x == lane);
            waitFor(() -> !shown(hints));
            waitFor(() -> shown(hints) && mark.bounds.x == 102);
            if (lane == 296) {
                turn(490, "Blending", "3 / 8");
            }
        }
        click(320, 414);
        waitFor(() -> title().equals("Main Menu"));
        // Closing help detaches the demo's mark.
        assertNull(mark.parent);
    }
}

/*
 * Boots the game through BrowserHost with a cookie file that starts it muted, then waits for the
 * main menu with an active tab. The tests check the menu, how the sound button toggles and what it
 * writes to the cookie, and the order in which the flyers take their widgets. waitFor and click
 * are shared with other test classes, which store their own Main in applet first, so each click
 * goes to the applet stored last.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Starts the game the way the browser does (BrowserHost) and works it with the mouse.
class GameStartTest {
    static Main applet;
    static Path cookies;

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms up to 400 times, about 20 seconds, then asserts once more, so a
        // condition that never came true fails the test.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void click(int x, int y) throws InterruptedException {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // Sends a press and then a release on button 1, each followed by a 150 ms pause.
            applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
            Thread.sleep(150);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3b\n");
        // The game reads its cookies from the file this property names, so each run starts from a
        // new temp file.
        System.setProperty("cookie.file", cookies.toString());
        applet = new Main();
        BrowserHost.open(applet, new String[] {"codebase=target/codebase"});
        waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
    }

    @Test
    void theGameLoadsIntoTheMainMenu() {
        assertSame(AppletState.rootWidget, AppletLoader.assets.getWidget(139).parent);
        assertSame(Context.tabScreen, AppletLoader.assets.getWidget(140).parent);
        assertEquals("Main Menu", ((Label) AppletLoader.assets.findWidget(139, 1518, 1519)).text);
    }

    @Test
    void theSoundButtonTogglesTheSettingTheCookieKeeps() throws Exception {
        // The cookie written before the start said muted.
        Sprite button = (Sprite) AppletLoader.assets.findWidget(144, 1548);
        assertTrue(GameState.muted);
        assertFalse(AudioManager.isEnabled());

        // With each click at (620,20), the button's sprite switches between regions 61 and 62 and
        // the cookie's mute value switches between 0 and 1.
        click(620, 20);
        waitFor(() -> !GameState.muted);
        assertTrue(AudioManager.isEnabled());
        waitFor(() -> button.region == AppletLoader.assets.getRect(61));
        assertEquals("0", new CookieStore(null, "TS2ss").getValue("mute"));

        click(620, 20);
        waitFor(() -> GameState.muted);
        assertFalse(AudioManager.isEnabled());
        waitFor(() -> button.region == AppletLoader.assets.getRect(62));
        assertEquals("1", new CookieStore(null, "TS2ss").getValue("mute"));
    }

    // The menu's three flyers take widgets 42, 43 and 44 from left to right.
    @Test
    void theMenuFlyersTakeTheirWidgetsFromLeftToRight() throws Exception {
        BobbingFlyer[] flyers = {MenuScenery.lowerFlyer, MenuScenery.middleFlyer, MenuScenery.upperFlyer};
        for (int[] x : new int[][] {{300, 100, 200}, {250, 350, 150}}) { // lower, middle, upper
            for (int i = 0; i < 3; i++) {
                // A huge delay keeps each flyer still, so the x set here stays in place.
                flyers[i].delay = 1000000; // held still
                flyers[i].position.x = x[i];
            }
            int[] left = x.clone();
            // Sorting gives the left-to-right x that each widget must reach; the second set of
            // positions puts the flyers in a different order.
            java.util.Arrays.sort(left);
            waitFor(() -> AppletLoader.assets.getWidget(42).bounds.x == left[0] && AppletLoader.assets.getWidget(43).bounds.x == left[1]
                    && AppletLoader.assets.getWidget(44).bounds.x == left[2]);
        }
    }
}

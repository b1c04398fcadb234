import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Pause, the in-game menu, quit and restart in a played day, worked with the mouse as in GameStartTest.
class PauseMenuTest {
    @BeforeAll
    static void start() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
    }

    // From the menu, Play; returns once the day's clock runs.
    static void playDay() throws Exception {
        if (!(GameScene.currentScreen instanceof GameScreen)) {
            GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen && GameScene.pendingScreen == null
                    && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(0))); // map 0 slides the menu in
            for (int i = 0; i < 10 && GameScene.pendingScreen == null && GameScene.currentScreen instanceof MenuScreen; i++) {
                GameStartTest.click(320, 147); // Play, once the menu has slid in
            }
        }
        // the day's controls (pause button 77) come in after the switch, which detached them
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof GameScreen && AppletLoader.assets.getWidget(77).parent != null
                && !GameScreen.paused && GameMode.elapsed > 0 && !GameMode.stopped);
    }

    // The pause button; a popup sliding in refuses the pause for a moment, so click again.
    static void pause() throws Exception {
        for (int i = 0; i < 10 && !GameScreen.paused; i++) {
            GameStartTest.click(578, 18);
        }
        GameStartTest.waitFor(() -> GameScreen.paused && GameMode.stopped && AppletLoader.assets.getWidget(83).parent != null);
    }

    @Test
    void pausingStopsTheClockAndResumingStartsItAgain() throws Exception {
        playDay();
        pause();
        float elapsed = GameMode.elapsed, timeLeft = GameMode.timeLeft;
        Thread.sleep(600);
        assertEquals(elapsed, GameMode.elapsed);
        assertEquals(timeLeft, GameMode.timeLeft);

        GameStartTest.click(320, 187); // Resume
        GameStartTest.waitFor(() -> GameMode.elapsed > elapsed && GameMode.timeLeft < timeLeft);
        assertFalse(GameScreen.paused);
    }

    @Test
    void quitAsksFirstThenReturnsToTheMenu() throws Exception {
        playDay();
        pause();
        GameStartTest.click(320, 237); // Quit: the question comes in, then the layers freeze under it
        Widget question = AppletLoader.assets.getWidget(84);
        GameStartTest.waitFor(() -> GameScene.backLayer.paused && GameScene.frontLayer.paused);
        assertNotNull(question.parent);
        assertNull(AppletLoader.assets.getWidget(83).parent);

        GameStartTest.click(385, 263); // Keep Playing
        GameStartTest.waitFor(() -> !GameScene.backLayer.paused && !GameMode.stopped && question.parent == null);
        float elapsed = GameMode.elapsed;
        GameStartTest.waitFor(() -> GameMode.elapsed > elapsed);

        pause();
        GameStartTest.click(320, 237);
        GameStartTest.waitFor(() -> GameScene.backLayer.paused);
        GameStartTest.click(254, 263); // Quit
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen);
        assertFalse(GameScene.backLayer.paused || GameScene.frontLayer.paused);
        assertEquals(2, AppletLoader.assets.getWidget(77).flags & 2); // the menu is closed first: the next day's pause button works
    }

    @Test
    void leavingTheDayRestartsItAfresh() throws Exception {
        playDay();
        float full = GameMode.timeLeft + GameMode.elapsed;
        GameStartTest.waitFor(() -> GameMode.elapsed > 0.5F);
        GameScene.runner.runScript(104); // command 0: the day's controls go, then command 63 restarts it
        Widget shop = AppletLoader.assets.getWidget(69); // the shop, before the day; it slides in
        GameStartTest.waitFor(() -> shop.parent != null && shop.bounds.y == 0);
        assertEquals(0.0F, GameMode.elapsed);
        assertEquals(full, GameMode.timeLeft, 0.1F);
        assertFalse(GameScreen.exitRequested);

        GameStartTest.click(566, 440); // Open the Stall
        GameStartTest.waitFor(() -> GameMode.elapsed > 0 && AppletLoader.assets.getWidget(77).parent != null);
        assertSame(GameScreen.class, GameScene.currentScreen.getClass());
    }
}

/*
 * Each test starts a new Main inside a BrowserHost with its own page parameters, then polls the
 * game's static state until the expected effect shows. The checked effects are a logo built from a
 * given image whose click prints a window.open of buyURL, a lost day whose Buy button prints the
 * same for its buyURL, and an id parameter that stops loading with a warning on stderr and state
 * -2. The cookie file is set once for the class before any game opens. After each test the console
 * streams come back, the game is stopped, and its frame goes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// What the page hosting the applet gives it through the browser stand-in's parameters.
class HostParametersTest {
    /**
     * Static so that close() can reach what the last open() made; each open replaces both.
     */
    static Main applet;
    static BrowserHost host;
    /**
     * Kept so that close() can put the console back after a test has redirected either stream.
     */
    static final PrintStream out = System.out, err = System.err;
    /**
     * A new buffer for each test instance; redirected output lands here and the tests search its
     * text.
     */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /**
     * Polls up to 300 times at 50 ms, about 15 seconds, then asserts once more so a timeout fails
     * the test; a condition already true returns at once.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static void open(String... args) throws Exception {
        applet = new Main();
        host = BrowserHost.open(applet, args);
    }

    @BeforeAll
    static void cookies() throws Exception {
        // Set before any test opens a game, so every copy of the game started in this class finds
        // the same file.
        Path cookies = Files.createTempFile("cookies", ".txt");
        // Muted, every customer kind and hint already seen (no popup holds the day).
        Files.writeString(cookies, "TS2ss=mute%3d1%3bst%3d127%3bh%3d65535%3b\n");
        System.setProperty("cookie.file", cookies.toString());
    }

    // One copy of the game at a time in this runtime: the next test's copy would find it running.
    @AfterEach
    void close() throws InterruptedException {
        // Restored before stopping, so output from the shutdown and any later failure reach the
        // console.
        System.setOut(out);
        System.setErr(err);
        applet.stop();
        // Each wait runs for at most about 15 seconds; if a "game" thread outlives it, close fails
        // and the frame is never disposed.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("game")));
        host.frame.dispose();
    }

    @Test
    void theThirdPartyLogoShowsAndItsClickOpensTheBuyAddress() throws Exception {
        // A private copy of the build output, so the extra logo.png never lands in
        // target/codebase, which the other tests use.
        Path codebase = Files.createTempDirectory("codebase");
        try (Stream<Path> files = Files.walk(Path.of("target/codebase"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The walk starts with target/codebase itself, which maps onto the directory just
                // created, and directories come before their files; REPLACE_EXISTING keeps that
                // first copy from failing.
                Files.copy(file, codebase.resolve(Path.of("target/codebase").relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // An all-black 40 by 30 image; the checks below expect the sprite to take exactly these
        // sizes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", codebase.resolve("logo.png").toFile());
        open("codebase=" + codebase, "ThirdPartyLogo=logo.png", "buyURL=http://buy.example/shop");
        waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
        Sprite logo = (Sprite) AppletLoader.assets.getWidget(94);
        assertEquals(40, logo.region.width);
        assertEquals(30, logo.bounds.height);
        // The click is only sent once widget 139 has settled at y 52.
        waitFor(() -> AppletLoader.assets.getWidget(139).bounds.y == 52);

        // Redirected only now, so that only output after the click is searched.
        System.setOut(new PrintStream(printed, true));
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // A press and then a release at (20, 450), 150 ms apart, sent straight to the applet
            // component.
            applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, 20, 450, 1, false, MouseEvent.BUTTON1));
            Thread.sleep(150);
        }
        waitFor(() -> printed.toString().contains("window.open: http://buy.example/shop"));
    }

    @Test
    void aLostDayOffersTheFullGameAtTheBuyAddress() throws Exception {
        open("codebase=target/codebase", "buyURL=http://buy.example/full");
        GameStartTest.applet = applet;
        // GameStartTest.applet must point at this copy first, or its clicks would go to the one
        // just closed.
        waitFor(() -> GameScene.applet == applet); // the menu of this copy, not of the one closed before
        DayRulesTest.playADay();
        DayResultsTest.closeShortOfTheGoal();
        GameStartTest.click(320, 286); // Results
        waitFor(() -> Context.tally.state == 1);
        GameStartTest.click(600, 200); // a click skips the counting
        Thread.sleep(1000);
        GameStartTest.click(320, 444); // Continue
        // The Buy click is only safe once widget 116 is attached and widget 104 is gone.
        waitFor(() -> AppletLoader.assets.getWidget(116).parent != null && AppletLoader.assets.getWidget(104).parent == null);
        Thread.sleep(500); // the dialog fades in

        // Redirected after the dialog is up, so the search below only matches what Buy prints.
        System.setOut(new PrintStream(printed, true));
        GameStartTest.click(255, 264); // Buy
        waitFor(() -> printed.toString().contains("window.open: http://buy.example/full"));
        GameStartTest.click(385, 264); // Main Menu
        waitFor(() -> GameScene.currentScreen instanceof MenuScreen);
    }

    @Test
    void withThePortalIdTheLoadIsRefusedWithTheWarning() throws Exception {
        // Redirected before open, because the warning is printed while loading.
        System.setErr(new PrintStream(printed, true));
        open("codebase=target/codebase", "id=5");
        waitFor(() -> printed.toString().contains("WARNING: This program is protected"));
        assertEquals(-2, AppletLoader.getState());
        // A second later the load has still gone no further: no screen is set and the load screen
        // has no title.
        Thread.sleep(1000);
        assertNull(GameScene.currentScreen);
        assertNull(GameApplet.loadScreen.title);
    }
}

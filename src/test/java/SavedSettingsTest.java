/*
 * Each test starts from an empty cookie file. restart() builds a new CookieStore on "TS2ss" and
 * reruns GameState.initState, so any value seen after it must have come back from the file.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The settings cookie "TS2ss" through the game's own calls: what the game writes, a new start reads.
class SavedSettingsTest {

    @BeforeEach
    void freshBrowser() throws Exception {
        // A new temp file for each test, so no test reads values another one wrote.
        System.setProperty("cookie.file", Files.createTempFile("cookies", ".txt").toString());
        restart();
    }

    // What GameScene.loadAssets does with the settings when the game starts.
    static void restart() {
        GameScene.cookies = new CookieStore(null, "TS2ss");
        GameState.initState();
    }

    @Test
    void settingsWrittenByTheGameAreInTheBrowserCookie() {
        GameState.muted = true;
        GameState.saveSettings();
        HighScores.submit(0, 0, 1234);
        GameState.markHintShown(1024);
        assertFalse(GameState.markCustomerSeen(4));

        // A second, separate store on the same file, so these values are what was written out, not
        // what the game holds in memory.
        CookieStore browser = new CookieStore(null, "TS2ss");
        assertEquals("1", browser.getValue("mute"));
        assertEquals("1234", browser.getValue("d"));
        // Only 1024 was marked, yet h comes out as 1040 (1024 | 16), and st as 28 (12 | 16).
        assertEquals(1024 | 16, Integer.parseInt(browser.getValue("h")));
        assertEquals(12 | 1 << 4, Integer.parseInt(browser.getValue("st")));

        restart();
        assertTrue(GameState.muted);
        assertEquals(1234, GameState.highScore);
        assertTrue(GameState.hasSeenCustomer(4));
    }

    @Test
    void aHintShownOnceIsNotShownAgainAfterARestart() {
        assertTrue(GameState.isHintNew(1));
        // markCustomerSeen returns whether the customer was already seen: false now, and true for
        // the same customer after the restart.
        assertFalse(GameState.markCustomerSeen(0));
        GameState.markHintShown(1);

        restart();
        assertFalse(GameState.isHintNew(1));
        assertTrue(GameState.isHintNew(4096));
        assertTrue(GameState.markCustomerSeen(0));
        // Customer 5 was never marked, so it is still new.
        assertFalse(GameState.markCustomerSeen(5));
    }
}

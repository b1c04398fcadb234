/*
 * Points the cookie.file property at a fresh temp file for each test, then writes and reads pairs
 * through CookieStore under one cookie name. It checks that keys and the cookie name match without
 * regard to case, how values are escaped, and that a malformed value stops loading.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CookieStoreTest {
    @TempDir
    Path dir;

    @BeforeEach
    void cookieFile() {
        System.setProperty("cookie.file", dir.resolve("cookies.txt").toString());
    }

    @Test
    void savedPairsAreReadBackByANewStoreIgnoringCase() throws Exception {
        CookieStore store = new CookieStore(null, "TS2ss");
        store.setValue("mute", "1");
        store.setValue("d", "1500");
        store.setValue("Mute", "0");
        assertTrue(store.saveCookie());
        // Saved as name=value, with each pair escaped as key=value; and with Mute having replaced
        // mute.
        assertTrue(Files.readString(dir.resolve("cookies.txt")).contains("TS2ss=d%3d1500%3bmute%3d0%3b"));

        CookieStore again = new CookieStore(null, "ts2ss");
        assertEquals("0", again.getValue("MUTE"));
        assertEquals("1500", again.getValue("d"));
        assertNull(again.getValue("h"));
    }

    @Test
    void encodingEscapesAllButLettersAndDigits() {
        CookieStore store = new CookieStore(null, "x");
        assertEquals("a%3db%3b%09Z9", store.urlEncode("a=b;\tZ9"));
        assertEquals("a=b;\tZ9", store.urlDecode("a%3db%3b%09Z9"));
        // = becomes %3d, ; becomes %3b and a tab %09; a trailing %3 with no second digit is
        // dropped.
        assertEquals("ab", store.urlDecode("ab%3"));
    }

    @Test
    void aValueWithTwoEqualsStopsLoadingAndKeepsEarlierPairs() throws Exception {
        Files.writeString(dir.resolve("cookies.txt"), "other=1\nTS2ss=a%3d1%3bb%3d2%3d3%3b\n");
        CookieStore store = new CookieStore(null, "TS2ss");
        assertEquals("1", store.getValue("a"));
        // b=2=3 holds two equals signs, so loading stops there; a, read earlier, stays, and the
        // line for other is skipped.
        assertNull(store.getValue("b"));
        assertFalse(store.loadCookie());
    }
}

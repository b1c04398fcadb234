/*
 * Stand-in for the browser's JavaScript bridge (netscape.javascript.JSObject), which only a
 * browser hosting the applet provides. It answers the calls the applet makes: the window, its
 * document, document.cookie and document.location. The cookies live in a file (system property
 * "cookie.file", default "cookies.txt") so they last between runs the way a browser keeps them:
 * assigning "name=value; expires=..." sets that one cookie, and reading gives
 * "name=value; name2=value2". eval runs nothing; it prints the address a window.open would open.
 */
package netscape.javascript;

import java.applet.Applet;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSObject {
    private final String name;

    private JSObject(String name) {
        this.name = name;
    }

    public static JSObject getWindow(Applet applet) {
        return new JSObject("window");
    }

    static Path cookieFile() {
        return Paths.get(System.getProperty("cookie.file", "cookies.txt"));
    }

    static Map<String, String> readCookies() throws IOException {
        Map<String, String> cookies = new LinkedHashMap<>();
        Path file = cookieFile();
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    cookies.put(line.substring(0, eq), line.substring(eq + 1));
                }
            }
        }
        return cookies;
    }

    public Object getMember(String member) {
        if (name.equals("window") && member.equals("document")) {
            return new JSObject("document");
        }
        if (name.equals("document") && member.equals("location")) {
            return new JSObject("location");
        }
        if (name.equals("document") && member.equals("cookie")) {
            try {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> cookie : readCookies().entrySet()) {
                    text.append(text.length() == 0 ? "" : "; ").append(cookie.getKey()).append('=').append(cookie.getValue());
                }
                return text.toString();
            } catch (IOException e) {
                throw new JSException(e.toString());
            }
        }
        throw new JSException("no member " + member + " on " + name);
    }

    public void setMember(String member, Object value) {
        if (!name.equals("document") || !member.equals("cookie")) {
            throw new JSException("cannot set " + member + " on " + name);
        }
        String pair = value.toString();
        int end = pair.indexOf(';');
        pair = (end < 0 ? pair : pair.substring(0, end)).trim();
        int eq = pair.indexOf('=');
        if (eq <= 0) {
            return;
        }
        try {
            Map<String, String> cookies = readCookies();
            cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            StringBuilder text = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                text.append(cookie.getKey()).append('=').append(cookie.getValue()).append('\n');
            }
            Files.write(cookieFile(), text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSException(e.toString());
        }
    }

    public Object eval(String script) {
        int open = script.indexOf("window.open(\"");
        if (open >= 0) {
            int start = open + "window.open(\"".length();
            System.out.println("window.open: " + script.substring(start, script.indexOf('"', start)));
        }
        return null;
    }
}

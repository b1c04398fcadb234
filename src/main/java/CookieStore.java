import java.applet.Applet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import netscape.javascript.JSObject;

/**
 * Keeps string key/value pairs in a linked list of CookieEntry and stores them all in one browser
 * cookie through the applet's JavaScript bridge. The constructor loads at once: loadCookie reads
 * document.cookie, finds this store's name, URL-decodes its value and feeds the "key=value;" pairs
 * to setValue, each key and value decoded once more. saveCookie encodes each key and value, joins
 * them back into that format, encodes it and writes the cookie
 * with an expiry one year ahead. Key lookups ignore case.
 */
public class CookieStore {

    public Applet applet;
    public String cookieName;
    private CookieEntry head;

    public CookieStore(Applet applet, String cookieName) {
        this.applet = null;
        this.head = null;
        this.cookieName = cookieName;
        this.applet = applet;
        loadCookie();
    }

    String urlEncode(String text) {
        int length = text.length();
        String encoded = "";
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            // Letters and digits pass through unchanged. Every other char becomes % plus its code
            // in lowercase hex, padded to two digits below 16, so ';' (59) becomes "%3b" and a tab
            // (9) becomes "%09"; a code above 255 becomes %u and four digits.
            if ((ch >= 'a' && ch <= 'z') || ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))) {
                encoded = new StringBuffer().append(encoded).append(ch).toString();
            } else {
                String escaped = new StringBuffer().append(encoded).append("%").toString();
                if (ch < 16) {
                    escaped = new StringBuffer().append(escaped).append("0").toString();
                } else if (ch > 255) {
                    escaped = new StringBuffer().append(escaped).append(ch < 4096 ? "u0" : "u").toString();
                }
                encoded = new StringBuffer().append(escaped).append(Integer.toHexString(ch)).toString();
            }
        }
        return encoded;
    }

    String urlDecode(String text) {
        int length = text.length();
        String decoded = "";
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch == '%') {
                // A '%' within the last two characters stops decoding, and the text decoded so far
                // is returned.
                if (i >= length - 2) {
                    return decoded;
                }
                char highChar = text.charAt(i + 1);
                if (highChar == 'u' && i < length - 5) {
                    decoded = new StringBuffer().append(decoded).append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16)).toString();
                    i += 5;
                    continue;
                }
                // A hex digit must be a decimal digit or a lowercase letter, which matches
                // urlEncode's output. For example, "%3b" gives 3 * 16 + 11 = 59, which is ';'.
                char high = highChar >= '0' && highChar <= '9' ? (char) (highChar - '0') : (char) ((highChar - 'a') + 10);
                char lowChar = text.charAt(i + 2);
                char low = lowChar >= '0' && lowChar <= '9' ? (char) (lowChar - '0') : (char) ((lowChar - 'a') + 10);
                i += 2;
                decoded = new StringBuffer().append(decoded).append((char) ((high << 4) + low)).toString();
            } else {
                decoded = new StringBuffer().append(decoded).append(ch).toString();
            }
        }
        return decoded;
    }

    public boolean loadCookie() {
        String cookieValue;
        try {
            // Any exception from the JavaScript bridge or the lookup is caught below, and
            // loadCookie returns false.
            String cookies = ((JSObject) JSObject.getWindow(this.applet).getMember("document")).getMember("cookie").toString();
            if (cookies == null) {
                return false;
            }
            // An empty cookie string returns true and leaves the current list as it is.
            if (cookies.length() == 0) {
                return true;
            }
            String prefix = new StringBuffer().append(this.cookieName).append("=").toString();
            int prefixLength = prefix.length();
            int lastStart = cookies.length() - prefixLength;
            if (lastStart < 0) {
                return false;
            }
            int valueStart = 0;
            int valueEnd = 0;
            int i;
            for (i = 0; i < lastStart; i++) {
                // The name must start the string or follow a "; ", not end another cookie's name.
                if ((i == 0 || cookies.charAt(i - 1) == ' ') && cookies.substring(i, i + prefixLength).equalsIgnoreCase(prefix)) {
                    valueStart = i + prefixLength;
                    break;
                }
            }
            // The search loop runs to lastStart only when no match broke out of it, so this case
            // means the name was not found.
            if (i == lastStart) {
                return false;
            }
            int cookiesLength = cookies.length();
            int end;
            // The value runs up to the next ';' or to the end of the cookie string.
            for (end = valueStart; end < cookiesLength; end++) {
                if (cookies.charAt(end) == ';') {
                    valueEnd = end;
                    break;
                }
            }
            if (end == cookiesLength) {
                valueEnd = cookiesLength;
            }
            cookieValue = urlDecode(cookies.substring(valueStart, valueEnd));
        } catch (Exception e) {
            return false;
        }
        // Loaded pairs replace every entry held before.
        this.head = null;
        if (cookieValue == null) {
            return true;
        }
        // The decoded value is a list of "key=value;" pairs.
        int length = cookieValue.length();
        boolean readingKey = true;
        String key = "";
        String value = "";
        // A second '=' before a ';' stops with false and keeps only the pairs already stored. Text
        // after the last ';' is never stored, which fits saveCookie, since it ends every pair with
        // ';'.
        for (int i = 0; i < length; i++) {
            char ch = cookieValue.charAt(i);
            if (ch == '=') {
                if (!readingKey) {
                    return false;
                }
                readingKey = false;
            } else if (ch == ';') {
                setValue(urlDecode(key), urlDecode(value));
                readingKey = true;
                value = "";
                key = "";
            } else if (readingKey) {
                key = new StringBuffer().append(key).append(ch).toString();
            } else {
                value = new StringBuffer().append(value).append(ch).toString();
            }
        }
        return true;
    }

    public boolean saveCookie() {
        try {
            JSObject document = (JSObject) JSObject.getWindow(this.applet).getMember("document");
            String str = "";
            for (CookieEntry node = this.head; node != null; node = node.next) {
                // Each node is written as key=value; each encoded on its own so an '=' or ';' in
                // them survives, and because the list runs newest first, so does this string.
                str = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(str).append(urlEncode(node.key)).toString()).append("=").toString()).append(urlEncode(node.value)).append(";").toString();
            }
            // Encoding the joined string turns its '=' and ';' into %3d and %3b, so all the pairs
            // sit inside one cookie value.
            String encoded = urlEncode(str);
            Date date = new Date();
            DateFormat format = new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z", Locale.US);
            format.setTimeZone(new SimpleTimeZone(0, "London"));
            // 31536000000 ms is 365 days. The date is formatted with a zero UTC offset.
            date.setTime(System.currentTimeMillis() + 31536000000L);
            document.setMember("cookie", new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(this.cookieName).append("=").toString()).append(encoded).toString()).append("; expires=").append(format.format(date)).append(";").toString());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void setValue(String key, String value) {
        // This is a reference comparison. In loadCookie an empty key decodes to the "" literal
        // urlDecode starts from, so this check catches it.
        if (key == "") {
            return;
        }
        CookieEntry entry = findEntry(key);
        // New keys are pushed at the head, so the list holds keys in reverse order of first
        // insertion.
        if (entry == null) {
            entry = new CookieEntry();
            entry.key = key;
            entry.next = this.head;
            this.head = entry;
        }
        // For a key that already exists, only the value is replaced, and the key's original
        // spelling stays.
        entry.value = value;
    }

    public String getValue(String key) {
        CookieEntry entry = findEntry(key);
        if (entry != null) {
            return entry.value;
        }
        return null;
    }

    private CookieEntry findEntry(String key) {
        CookieEntry node = this.head;
        while (node != null) {
            if (key.equalsIgnoreCase(node.key)) {
                return node;
            }
            node = node.next;
        }
        return null;
    }
}

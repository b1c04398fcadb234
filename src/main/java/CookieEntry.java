/**
 * One key/value string pair, chained to the next entry through next.
 */
class CookieEntry {
    String key = "";
    String value = "";
    CookieEntry next = null;
}

/*
 * Stand-in for the browser's netscape.javascript.JSException: what the JavaScript bridge
 * stand-in (JSObject) throws when asked for something a page would not have.
 */
package netscape.javascript;

public class JSException extends RuntimeException {
    public JSException(String message) {
        super(message);
    }
}

/**
 * Base title source; getTitle returns an empty string unless a subclass overrides it.
 */
abstract class TitleProvider {
    GameApplet parent = null;

    public TitleProvider() {
    }

    public String getTitle() {
        return "";
    }
}

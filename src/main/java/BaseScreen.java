abstract class BaseScreen {
    GameApplet parent = null;

    public BaseScreen() {
    }

    public String getTitle() {
        return "";
    }
}

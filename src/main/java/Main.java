/**
 * Applet entry point that installs a GameScene (argument 50) and supplies title text.
 */
public class Main extends GameApplet {
    protected void setup() {
        setScene(new GameScene(this), 50);
    }

    protected String getTitle() {
        return "Loading graphics & cool stuff (560Kb)...";
    }
}

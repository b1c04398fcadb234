/**
 * An integer rectangle: corner x, y plus width and height.
 */
public class Rect {
    int x;
    int y;
    int width;
    int height;

    public Rect() {}

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * A new Rect, so editing it leaves this one unchanged.
     */
    Rect copy() {
        return new Rect(x, y, width, height);
    }
}

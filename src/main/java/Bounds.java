public class Bounds {
    float x;
    float y;
    float width;
    float height;

    public Bounds() {}

    public Bounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}

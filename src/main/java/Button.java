/*
 * A group widget drawn scaled by scale times zoom about the centre of its bounds: for the draw,
 * every widget in the group has its position pulled toward that centre and its size multiplied,
 * and both are put back afterwards. drawScale is the product of the scales being drawn under, for
 * text. A layer other than 0 is set on the canvas while the group draws, and 0 after it.
 */
public class Button extends Widget {
    static float drawScale = 1.0F;
    float scale = 1.0F;
    float zoom = 1.0F;
    int layer = 0;

    Button(Rect bounds) {
        super(bounds);
    }

    private static int collect(Widget node, Widget[] nodes, int count) {
        nodes[count++] = node;
        for (Widget child = node.firstChild; child != null; child = child.nextSibling) {
            count = collect(child, nodes, count);
        }

        return count;
    }

    void draw(Canvas canvas) {
        float factor = scale * zoom;
        float centerX = position.x + bounds.width * 0.5F;
        float centerY = position.y + bounds.height * 0.5F;
        Widget[] nodes = new Widget[countChildren() + 1];
        int count = collect(this, nodes, 0);
        int[] saved = new int[count * 4];

        for (int i = 0; i < count; i++) {
            Widget node = nodes[i];
            saved[i * 4] = node.position.x;
            saved[i * 4 + 1] = node.position.y;
            saved[i * 4 + 2] = node.bounds.width;
            saved[i * 4 + 3] = node.bounds.height;
            node.position.x = (int) (centerX + (node.position.x - centerX) * factor);
            node.position.y = (int) (centerY + (node.position.y - centerY) * factor);
            node.bounds.width = (int) (node.bounds.width * factor);
            node.bounds.height = (int) (node.bounds.height * factor);
        }

        float outerScale = drawScale;
        drawScale = outerScale * factor;
        if (layer != 0) {
            canvas.setLayer(layer);
        }

        super.draw(canvas);
        if (layer != 0) {
            canvas.setLayer(0);
        }

        drawScale = outerScale;
        for (int i = 0; i < count; i++) {
            Widget node = nodes[i];
            node.position.x = saved[i * 4];
            node.position.y = saved[i * 4 + 1];
            node.bounds.width = saved[i * 4 + 2];
            node.bounds.height = saved[i * 4 + 3];
        }
    }
}

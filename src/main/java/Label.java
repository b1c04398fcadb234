/*
 * A line (or '\n'-split lines) of text drawn with its font inside its bounds, placed by the
 * align bits Font.drawText takes. Inside a Button the text scales with Button.drawScale. Bank text
 * comes as bytes ending in a zero, which setText(byte[]) leaves out.
 */
public class Label extends Widget {
    Font font;
    String text = "";
    int align;

    Label(Rect bounds, Font font, int align) {
        super(bounds);
        this.font = font;
        this.align = align;
    }

    void setText(String text) {
        this.text = text;
    }

    void setText(byte[] bytes) {
        int length = 0;
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }

        setText(new String(bytes, 0, length));
    }

    void onDraw(Canvas canvas) {
        if (font != null) {
            font.drawText(canvas, text, align, position.x, position.y, bounds.width, bounds.height, Button.drawScale);
        }
    }
}

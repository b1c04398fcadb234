/*
 * A bitmap font: glyph rectangles on one sheet texture, read by FontTable. Characters from
 * firstChar on map to glyphs in order; a glyph is drawn offsetX, offsetY from the pen and moves it
 * by advance. Characters without a glyph draw nothing and take no room. Text may hold several
 * lines split at '\n', lineHeight apart; height is the height of one line of glyphs.
 *
 * align bits for drawText and drawSkewedText: 1 centres the text across the box and 2 puts it at
 * the right edge; 4 centres it down the box and 8 puts it at the bottom; 64 shrinks the scale
 * until the widest line fits the box's width.
 */
public class Font {
    Texture sheet;
    int height;
    int lineHeight;
    int firstChar;
    Rect[] glyphs;
    int[] offsetX;
    int[] offsetY;
    int[] advance;

    Font(Texture sheet, int height, int lineHeight, int firstChar, int glyphCount) {
        this.sheet = sheet;
        this.height = height;
        this.lineHeight = lineHeight;
        this.firstChar = firstChar;
        glyphs = new Rect[glyphCount];
        offsetX = new int[glyphCount];
        offsetY = new int[glyphCount];
        advance = new int[glyphCount];
    }

    int glyphIndex(char c) {
        int index = c - firstChar;
        return index >= 0 && index < glyphs.length ? index : -1;
    }

    /** The width of the widest line at scale 1. */
    int stringWidth(String text) {
        int widest = 0;
        int width = 0;

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                width = 0;
            } else {
                int index = glyphIndex(c);
                if (index >= 0) {
                    width += advance[index];
                }
            }

            if (width > widest) {
                widest = width;
            }
        }

        return widest;
    }

    int lineCount(String text) {
        int lines = 1;

        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }

        return lines;
    }

    /** Draws text with its top-left corner at x, y. */
    void drawString(Canvas canvas, String text, int x, int y, float scale) {
        drawText(canvas, text, 0, x, y, 0, 0, scale);
    }

    /** Draws text placed in the box x, y, width, height by the align bits. */
    void drawText(Canvas canvas, String text, int align, int x, int y, int width, int height, float scale) {
        drawSkewedText(canvas, text, align, x, y, width, height, null, null, scale);
    }

    /**
     * Like drawText, but the box is turned: its top edge runs along axis from x, y. Callers give
     * normal as (-axis.x, axis.y); the box's left edge runs down along (-normal.y, -normal.x), at
     * right angles to axis. A null axis draws the box upright.
     */
    void drawSkewedText(Canvas canvas, String text, int align, int x, int y, int width, int height,
            Vec2 axis, Vec2 normal, float scale) {
        if ((align & 64) != 0 && stringWidth(text) * scale > width && width > 0) {
            scale = (float) width / stringWidth(text);
        }

        float top = 0.0F;
        float textHeight = ((lineCount(text) - 1) * lineHeight + this.height) * scale;
        if ((align & 4) != 0) {
            top = (height - textHeight) * 0.5F;
        } else if ((align & 8) != 0) {
            top = height - textHeight;
        }

        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);
            float pen = 0.0F;
            if ((align & 1) != 0) {
                pen = (width - stringWidth(line) * scale) * 0.5F;
            } else if ((align & 2) != 0) {
                pen = width - stringWidth(line) * scale;
            }

            for (int i = 0; i < line.length(); i++) {
                int index = glyphIndex(line.charAt(i));
                if (index < 0) {
                    continue;
                }

                Rect glyph = glyphs[index];
                float left = pen + offsetX[index] * scale;
                float upper = top + offsetY[index] * scale;
                float right = left + glyph.width * scale;
                float lower = upper + glyph.height * scale;
                if (axis == null) {
                    canvas.drawImage(sheet, x + (int) left, y + (int) upper, x + (int) right, y + (int) lower,
                            glyph.x, glyph.y, glyph.x + glyph.width, glyph.y + glyph.height);
                } else {
                    float downX = -normal.y;
                    float downY = -normal.x;
                    canvas.drawQuad(sheet,
                            new Vec2(x + left * axis.x + upper * downX, y + left * axis.y + upper * downY),
                            new Vec2(x + right * axis.x + upper * downX, y + right * axis.y + upper * downY),
                            new Vec2(x + left * axis.x + lower * downX, y + left * axis.y + lower * downY),
                            new Vec2(x + right * axis.x + lower * downX, y + right * axis.y + lower * downY),
                            glyph);
                }

                pen += advance[index] * scale;
            }

            top += lineHeight * scale;
            start = end + 1;
        }
    }
}

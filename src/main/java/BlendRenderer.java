/**
 * Draw with transparency
 */
class BlendRenderer extends PixelRenderer {

    /**
     * The alpha byte of the last setColor call plus one, so it ranges from 1 to 256.
     */
    static int opacity;
    /**
     * tintRed, tintGreen and tintBlue keep their bytes in place, and tintRedBlue holds red and blue
     * together so both can be scaled with one multiply.
     */
    static int tintRed, tintGreen, tintBlue, rgb, tintRedBlue;

    static void setColor(int rgba) {
        opacity = ((rgba >> 24) & 255) + 1;
        rgb = rgba & 0xffffff;
        tintRed = rgb & 0xff0000;
        tintGreen = rgb & 0xff00;
        tintBlue = rgb & 0xff;
        tintRedBlue = rgb & 0xff00ff;
    }

    // Tints the area with the current colour, taking only the alpha from the texture
    void drawSprite(Texture texture, int drawX, int drawY, int u, int v, int width, int height) {
        int ptr, ptr2, s;
        // ptr indexes the frame buffer at the top-left of the target area and ptr2 the start of
        // the row just below it; s is the texel at (u, v).
        ptr = drawY * PixelRenderer.stride + drawX;
        ptr2 = ptr + PixelRenderer.stride * height;
        s = u + v * texture.width;

        final int[] src = texture.pixels;
        final int extra = texture.width - width;
        final int[] dst = PixelRenderer.pixels;
        final int alphaMask = 255;
        final int rm = tintRedBlue, gm = tintGreen;
        int i1, i2;
        // In layer mode 2 each pixel that is drawn also has layer written to the layer buffer;
        // otherwise the buffer is only read for the test.
        if (PixelRenderer.layerMode == 2) {
            for (; ptr < ptr2; ptr += PixelRenderer.stride) {
                i2 = ptr + width;
                i1 = ptr;
                while (i1 < i2) {
                    final int z = PixelRenderer.layer - layerBuffer[i1];
                    // escape is all ones when layer is below the stored entry and zero
                    // otherwise, which lets the writes below choose between the new and the old
                    // value without a branch.
                    final int escape = z >> 31;

                    // Coverage is the texel's alpha byte, 0 to 255, and ia its complement. For
                    // example, alpha 0xff gives a 255 and ia 0, so the tint covers the pixel.
                    final int a = (src[s] >> 24) & alphaMask;
                    final int ia = alphaMask - a;
                    // Red and blue share one multiply because an 8-bit gap separates them; the
                    // shift and masks drop the bits that spill into the next channel or into the
                    // sign.
                    final int td = ((((dst[i1] & 0xff00ff) * ia) >> 8) & 0xff00ff) + ((((dst[i1] & 0xff00) * ia) >> 8) & 0xff00)
                            + (((rm * a) >> 8) & 0xff00ff) + (((gm * a) >> 8) & 0xff00);

                    // The difference is added only when escape is all ones, so the pixel becomes
                    // td there and keeps its old value elsewhere.
                    dst[i1] = dst[i1] + ((td - dst[i1]) & escape);
                    layerBuffer[i1] += (PixelRenderer.layer - layerBuffer[i1]) & escape;
                    i1++;
                    s++;
                }
                // Source rows are texture.width texels wide but only width were read, so the rest
                // of the row is skipped.
                s += extra;
            }
            return;
        }
        for (; ptr < ptr2; ptr += PixelRenderer.stride) {
            i2 = ptr + width;
            i1 = ptr;
            while (i1 < i2) {
                final int z = PixelRenderer.layer - layerBuffer[i1];
                final int escape = z >> 31;
                final int a = (src[s] >> 24) & alphaMask;
                final int ia = alphaMask - a;
                final int td = ((((dst[i1] & 0xff00ff) * ia) >> 8) & 0xff00ff) + ((((dst[i1] & 0xff00) * ia) >> 8) & 0xff00)
                        + (((rm * a) >> 8) & 0xff00ff) + (((gm * a) >> 8) & 0xff00);

                dst[i1] = dst[i1] + ((td - dst[i1]) & escape);
                i1++;
                s++;
            }
            s += extra;
        }
    }

    // Scaled variant; u, du and dv are 8.8 fixed point texture coordinates and steps
    void drawSpriteScaled(Texture tex, int drawX, int drawY, int width, int height, int du, int u, int dv) {
        int ptr, ptr2;
        int x, y;
        ptr = drawX + drawY * PixelRenderer.stride;
        ptr2 = ptr + height * PixelRenderer.stride;
        final int skip = PixelRenderer.stride - width;

        y = 0;
        final int[] src = tex.pixels;
        final int[] dst = PixelRenderer.pixels;
        final int alphaMask = 255;
        final int rm = tintRedBlue, gm = tintGreen;

        if (PixelRenderer.layerMode == 2) {
            while (ptr < ptr2) {
                // (y & ~0xff) is the whole source row times 256, so multiplying by the width gives
                // that row's start in the same 8.8 units as u; dv 128 moves half a row per screen
                // line, so each texture row fills two lines.
                x = u + (y & ~0xff) * tex.width;
                final int i2 = ptr + width;
                while (ptr < i2) {
                    // x >> 8 drops the fraction to give the texel index; du 512 samples every
                    // second texel.
                    int color = src[x >> 8];
                    final int z = PixelRenderer.layer - layerBuffer[ptr];
                    final int escape = z >> 31;

                    final int a = (color >> 24) & alphaMask;
                    final int ia = alphaMask - a;
                    final int td = ((((dst[ptr] & 0xff00ff) * ia) >> 8) & 0xff00ff) + ((((dst[ptr] & 0xff00) * ia) >> 8) & 0xff00)
                            + (((rm * a) >> 8) & 0xff00ff) + (((gm * a) >> 8) & 0xff00);

                    dst[ptr] += (td - dst[ptr]) & escape;
                    layerBuffer[ptr] += (PixelRenderer.layer - layerBuffer[ptr]) & escape;
                    ptr++;
                    x += du;
                }
                // skip moves ptr from the end of this span to the start of the same span one row
                // down.
                ptr += skip;
                y += dv;
            }
            return;
        }
        while (ptr < ptr2) {
            x = u + (y & ~0xff) * tex.width;
            final int i2 = ptr + width;
            while (ptr < i2) {
                int color2 = src[x >> 8];
                final int z = PixelRenderer.layer - layerBuffer[ptr];
                final int escape = z >> 31;

                final int a = (color2 >> 24) & alphaMask;
                final int ia = alphaMask - a;
                final int td = ((((dst[ptr] & 0xff00ff) * ia) >> 8) & 0xff00ff) + ((((dst[ptr] & 0xff00) * ia) >> 8) & 0xff00)
                        + (((rm * a) >> 8) & 0xff00ff) + (((gm * a) >> 8) & 0xff00);

                dst[ptr] += (td - dst[ptr]) & escape;
                ptr++;
                x += du;
            }
            ptr += skip;
            y += dv;
        }
    }
}

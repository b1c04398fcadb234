/**
 * Paints a translucent tint over the pixel buffer wherever a texture's texels pass a per-pixel
 * test, copying the texture one to one in drawSprite or stepping through it in 8.8 fixed point in
 * drawSpriteScaled. setTint fills the static tint state that both draw methods read, so it must
 * run before any drawing. In both methods, when layerMode is 2 each covered pixel also gets layer
 * written into layerBuffer; otherwise layerBuffer is only read.
 */
class TintBlitter extends PixelRenderer {
    static int tintRgb;
    static int tintContribution;
    static int tintAlpha;
    static int invAlpha;

    // Precomputes the alpha-weighted tint that is added to every blended pixel.
    static void setTint(int argb) {
        // The shift and mask take the top byte, so tintAlpha is 0..255 and invAlpha is 1..256, and
        // the two always sum to 256.
        tintAlpha = (argb >> 24) & 0xFF;
        invAlpha = 256 - tintAlpha;
        tintRgb = argb & 0xFFFFFF;
        // Red and blue are scaled together under 0xFF00FF and green alone, each divided by 256.
        // For example, 0x80FF0000 gives alpha 128 and (0xFF0000 * 128) >> 8 = 0x7F8000, masked to
        // 0x7F0000.
        tintContribution = ((tintRgb & 0xFF00FF) * tintAlpha >> 8 & 0xFF00FF) + ((tintRgb & 0xFF00) * tintAlpha >> 8 & 0xFF00);
    }

    void drawSprite(Texture texture, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        // A tint with alpha below 8 returns before touching any pixel.
        if (tintAlpha < 8) return;
        int dst = dstY * stride + dstX;
        int dstEnd = dst + height * stride;
        int src = srcX + srcY * texture.width;
        int[] srcPixels = texture.pixels;
        // After each row, src skips the texture columns outside the copied width, keeping it on
        // the same column in the next row.
        int srcSkip = texture.width - width;
        if (layerMode == 2) {
            while (dst < dstEnd) {
                int rowEnd = dst + width;
                int pos = dst;
                while (pos < rowEnd) {
                    // The arithmetic shift spreads bit 31 of (layer - layerBuffer) & texel. The
                    // mask is all ones only when both have bit 31 set, and zero otherwise.
                    int mask = (layer - layerBuffer[pos] & srcPixels[src]) >> 31;
                    // The two weights sum to 256, so each channel stays at 255 or below and no
                    // carry spills into the next channel.
                    int blended = ((pixels[pos] & 0xFF00FF) * invAlpha >> 8 & 0xFF00FF) + ((pixels[pos] & 0xFF00) * invAlpha >> 8 & 0xFF00) + tintContribution;
                    // Masking the difference selects without a branch: pixels becomes blended when
                    // mask is all ones and is left unchanged when mask is zero.
                    pixels[pos] += blended - pixels[pos] & mask;
                    layerBuffer[pos] += layer - layerBuffer[pos] & mask;
                    ++pos;
                    ++src;
                }
                src += srcSkip;
                dst += stride;
            }
        } else {
            while (dst < dstEnd) {
                int rowEnd = dst + width;
                int pos = dst;
                while (pos < rowEnd) {
                    int mask = (layer - layerBuffer[pos] & srcPixels[src]) >> 31;
                    int blended = ((pixels[pos] & 0xFF00FF) * invAlpha >> 8 & 0xFF00FF) + ((pixels[pos] & 0xFF00) * invAlpha >> 8 & 0xFF00) + tintContribution;
                    pixels[pos] += blended - pixels[pos] & mask;
                    ++pos;
                    ++src;
                }
                src += srcSkip;
                dst += stride;
            }
        }
    }

    // Source positions are stepped in 8.8 fixed point.
    void drawSpriteScaled(Texture texture, int dstX, int dstY, int width, int height, int stepX, int srcOffset, int stepY) {
        if (tintAlpha < 8) return;
        // The inner loop moves dst itself, so after each row dstSkip (stride - width) brings it to
        // the start of the next row.
        int dst = dstX + dstY * stride;
        int dstEnd = dst + height * stride;
        int dstSkip = stride - width;
        int srcAccum = 0;
        if (layerMode == 2) {
            while (dst < dstEnd) {
                // Clearing the low byte of srcAccum keeps whole rows only. With stepY 384 (1.5
                // rows), the second row has srcAccum 384, which becomes 256 and selects texture
                // row 1. srcOffset is also in 8.8 because the whole index is shifted right by 8.
                int srcIndex = srcOffset + (srcAccum & ~0xFF) * texture.width;
                int rowEnd = dst + width;
                while (dst < rowEnd) {
                    // A stepX of 128 advances half a texel per pixel, so each texel covers two
                    // destination pixels.
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (layer - layerBuffer[dst] & texel) >> 31;
                    int blended = ((pixels[dst] & 0xFF00FF) * invAlpha >> 8 & 0xFF00FF) + ((pixels[dst] & 0xFF00) * invAlpha >> 8 & 0xFF00) + tintContribution;
                    pixels[dst] += blended - pixels[dst] & mask;
                    layerBuffer[dst] += layer - layerBuffer[dst] & mask;
                    ++dst;
                    srcIndex += stepX;
                }
                dst += dstSkip;
                srcAccum += stepY;
            }
        } else {
            while (dst < dstEnd) {
                int srcIndex = srcOffset + (srcAccum & ~0xFF) * texture.width;
                int rowEnd = dst + width;
                while (dst < rowEnd) {
                    int texel = texture.pixels[srcIndex >> 8];
                    int mask = (layer - layerBuffer[dst] & texel) >> 31;
                    int blended = ((pixels[dst] & 0xFF00FF) * invAlpha >> 8 & 0xFF00FF) + ((pixels[dst] & 0xFF00) * invAlpha >> 8 & 0xFF00) + tintContribution;
                    pixels[dst] += blended - pixels[dst] & mask;
                    ++dst;
                    srcIndex += stepX;
                }
                dst += dstSkip;
                srcAccum += stepY;
            }
        }
    }
}

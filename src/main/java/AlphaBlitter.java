/**
 * Blends a fixed tint colour, BlendRenderer.tintRed/tintGreen/tintBlue, into the PixelRenderer
 * framebuffer, using only each texel's alpha byte scaled by BlendRenderer.opacity as the weight;
 * the texture's own colours never reach the output. drawLit maps texels one to one.
 * drawTexturedLit walks the texture in 8.8 fixed-point steps and samples bilinearly when the
 * texture's filterMode is nonzero. Both walk destination rows by PixelRenderer.stride and do no
 * clipping, so callers must pass rectangles that lie inside both buffers.
 */
class AlphaBlitter extends BlendRenderer {
    void drawLit(Texture tex, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        int rowStart = dstY * PixelRenderer.stride + dstX;
        int rowEnd = rowStart + PixelRenderer.stride * height;
        int src = srcX + srcY * tex.width;
        int[] texels = tex.pixels;
        // The inner loop has already moved src forward by width, so adding tex.width - width lands
        // on the same starting column one texture row down.
        int srcStep = tex.width - width;
        int p;
        int end;
        int alpha;
        int dst;
        int dstR;
        int dstG;
        int dstB;
        int outR;
        int outG;
        int outB;

        while (rowStart < rowEnd) {
            end = rowStart + width;
            p = rowStart;

            while (p < end) {
                // Weight is the texel's alpha times opacity over 256; for example texel alpha 255
                // with opacity 128 gives 127.
                alpha = (texels[src] >> 24 & 0xff) * BlendRenderer.opacity >> 8;
                dst = PixelRenderer.pixels[p];
                // Channels stay in their packed bit positions rather than being shifted down, so
                // the tint components are compared against them in those same positions.
                dstR = dst & 0xff0000;
                dstG = dst & 0xff00;
                dstB = dst & 0xff;
                // Linear step from the destination toward the tint: out = dst + (tint - dst) *
                // alpha / 256, so dstB 0, tintBlue 200 and alpha 128 give 100.
                outR = dstR + ((BlendRenderer.tintRed - dstR) * alpha >> 8);
                outG = dstG + ((BlendRenderer.tintGreen - dstG) * alpha >> 8);
                outB = dstB + ((BlendRenderer.tintBlue - dstB) * alpha >> 8);
                // The masks discard bits that the right shift leaves below each channel's byte,
                // and the destination's top byte always ends up zero.
                PixelRenderer.pixels[p] = (outR & 0xff0000) + (outG & 0xff00) + (outB & 0xff);
                ++p;
                ++src;
            }

            rowStart += PixelRenderer.stride;
            src += srcStep;
        }
    }

    /**
     * srcX, stepX and stepY are 8.8 fixed point, and yFixed starts at zero, so sampling begins at
     * texture row 0 offset by srcX.
     */
    void drawTexturedLit(Texture tex, int dstX, int dstY, int width, int height, int stepX, int srcX, int stepY) {
        int rowStart = dstX + dstY * PixelRenderer.stride;
        int rowEnd = rowStart + height * PixelRenderer.stride;
        // The inner loop advances rowStart by width, so adding stride - width reaches the start of
        // the next destination row.
        int strideSkip = PixelRenderer.stride - width;
        int yFixed = 0;
        int[] texels;
        int fracY;
        int p;
        int end;
        int alpha;
        int dst;
        int dstR;
        int dstG;
        int dstB;
        int outR;
        int outG;
        int outB;

        if (tex.filterMode != 0) {
            while (rowStart < rowEnd) {
                fracY = yFixed & 0xff;
                // (yFixed & ~0xff) is the whole row times 256, so multiplying by width gives the
                // row's start in 8.8 texel units; yFixed 0x280 with width 64 gives 32768, which is
                // texel 128, row 2, column 0.
                p = srcX + (yFixed & ~0xff) * tex.width;
                end = rowStart + width;

                while (rowStart < end) {
                    // Alpha is read from bits 23 to 30 of the filtered sample, one bit lower than
                    // in the unfiltered path.
                    alpha = (tex.sampleBilinear(p >> 8, p & 0xff, fracY) >> 23 & 0xff) * BlendRenderer.opacity >> 8;
                    dst = PixelRenderer.pixels[rowStart];
                    dstR = dst & 0xff0000;
                    dstG = dst & 0xff00;
                    dstB = dst & 0xff;
                    outR = dstR + ((BlendRenderer.tintRed - dstR) * alpha >> 8);
                    outG = dstG + ((BlendRenderer.tintGreen - dstG) * alpha >> 8);
                    outB = dstB + ((BlendRenderer.tintBlue - dstB) * alpha >> 8);
                    PixelRenderer.pixels[rowStart] = (outR & 0xff0000) + (outG & 0xff00) + (outB & 0xff);
                    ++rowStart;
                    p += stepX;
                }

                rowStart += strideSkip;
                yFixed += stepY;
            }

            // Returning here keeps the nearest-texel loop below from drawing the same area a
            // second time.
            return;
        }

        texels = tex.pixels;

        while (rowStart < rowEnd) {
            p = srcX + (yFixed & ~0xff) * tex.width;
            end = rowStart + width;

            while (rowStart < end) {
                // p >> 8 drops the fraction, so each pixel takes the nearest texel to its left.
                alpha = (texels[p >> 8] >> 24 & 0xff) * BlendRenderer.opacity >> 8;
                dst = PixelRenderer.pixels[rowStart];
                dstR = dst & 0xff0000;
                dstG = dst & 0xff00;
                dstB = dst & 0xff;
                outR = dstR + ((BlendRenderer.tintRed - dstR) * alpha >> 8);
                outG = dstG + ((BlendRenderer.tintGreen - dstG) * alpha >> 8);
                outB = dstB + ((BlendRenderer.tintBlue - dstB) * alpha >> 8);
                PixelRenderer.pixels[rowStart] = (outR & 0xff0000) + (outG & 0xff00) + (outB & 0xff);
                ++rowStart;
                p += stepX;
            }

            rowStart += strideSkip;
            yFixed += stepY;
        }
    }
}

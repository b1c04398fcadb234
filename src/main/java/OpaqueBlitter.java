// Masked blitting: a pixel is written only where the layer buffer holds at least the current layer.
class OpaqueBlitter extends PixelRenderer {
    /**
     * Copies a width by height block of the texture, starting at texel (srcX, srcY), to the buffer
     * at (dstX, dstY), one row at a time. Nothing is clipped, so the block must fit inside both
     * the texture and the buffer.
     */
    void drawSprite(Texture tex, int dstX, int dstY, int srcX, int srcY, int width, int height) {
        int rowStart = dstY * PixelRenderer.stride + dstX;
        int rowEnd = rowStart + PixelRenderer.stride * height;
        int src = srcY * tex.width + srcX;
        int[] texels = tex.pixels;
        int srcStep = tex.width - width;
        int end;
        int p;
        int mask;

        // Mode 2 also stamps the current layer into the layer buffer wherever a pixel is written.
        if (PixelRenderer.layerMode == 2) {
            while (rowStart < rowEnd) {
                end = rowStart + width;
                p = rowStart;

                while (p < end) {
                    // Subtraction binds before the shift, so this is (layer - layerBuffer[p] - 1)
                    // >> 31. It is all ones when layerBuffer[p] >= layer and zero otherwise: with
                    // layer 3, a stored 5 gives -3 >> 31 = -1 and a stored 2 gives 0.
                    mask = PixelRenderer.layer - PixelRenderer.layerBuffer[p] - 1 >> 31;
                    // Branch-free select: the difference masked by all ones sets the pixel to the
                    // texel, and masked by zero it adds nothing.
                    PixelRenderer.pixels[p] += texels[src] - PixelRenderer.pixels[p] & mask;
                    // Where a pixel is written, the layer buffer drops to the current layer, so a
                    // later draw with a higher layer is masked out there.
                    PixelRenderer.layerBuffer[p] += PixelRenderer.layer - PixelRenderer.layerBuffer[p] & mask;
                    ++p;
                    ++src;
                }

                rowStart += PixelRenderer.stride;
                src += srcStep;
            }

            return;
        }

        while (rowStart < rowEnd) {
            end = rowStart + width;
            p = rowStart;

            while (p < end) {
                mask = PixelRenderer.layer - PixelRenderer.layerBuffer[p] - 1 >> 31;
                PixelRenderer.pixels[p] += texels[src] - PixelRenderer.pixels[p] & mask;
                ++p;
                ++src;
            }

            rowStart += PixelRenderer.stride;
            src += srcStep;
        }
    }

    /**
     * Scaled copy with 8 fractional bits. srcX and stepX are a texel position and step times 256,
     * and stepY steps the source row the same way: stepY 128 repeats each source row twice, stepX
     * 512 skips every other texel.
     */
    void drawSpriteScaled(Texture tex, int dstX, int dstY, int width, int height, int stepX, int srcX, int stepY) {
        int rowStart = dstX + dstY * PixelRenderer.stride;
        int rowEnd = rowStart + height * PixelRenderer.stride;
        int strideSkip = PixelRenderer.stride - width;
        int yFixed = 0;
        int end;
        int src;
        int mask;

        if (PixelRenderer.layerMode == 2) {
            while (rowStart < rowEnd) {
                // Clearing yFixed's low 8 bits leaves row * 256, so src >> 8 gives row * tex.width
                // plus the whole part of the x position; yFixed 640 selects row 2.
                src = srcX + (yFixed & ~0xff) * tex.width;
                end = rowStart + width;

                while (rowStart < end) {
                    mask = PixelRenderer.layer - PixelRenderer.layerBuffer[rowStart] - 1 >> 31;
                    PixelRenderer.pixels[rowStart] += tex.pixels[src >> 8] - PixelRenderer.pixels[rowStart] & mask;
                    PixelRenderer.layerBuffer[rowStart] += PixelRenderer.layer - PixelRenderer.layerBuffer[rowStart] & mask;
                    ++rowStart;
                    src += stepX;
                }

                rowStart += strideSkip;
                yFixed += stepY;
            }

            return;
        }

        while (rowStart < rowEnd) {
            src = srcX + (yFixed & ~0xff) * tex.width;
            end = rowStart + width;

            while (rowStart < end) {
                mask = PixelRenderer.layer - PixelRenderer.layerBuffer[rowStart] - 1 >> 31;
                PixelRenderer.pixels[rowStart] += tex.pixels[src >> 8] - PixelRenderer.pixels[rowStart] & mask;
                ++rowStart;
                src += stepX;
            }

            rowStart += strideSkip;
            yFixed += stepY;
        }
    }

    /**
     * Fills a rectangle, given relative to the translation, with color. It is clipped first to the
     * clip rectangle, then to the buffer.
     */
    void fillRect(int x, int y, int width, int height) {
        int left = x + PixelRenderer.translateX;
        int top = y + PixelRenderer.translateY;
        int over;
        int start;
        int end;
        int rowEnd;
        int p;
        int mask;

        // Any left overhang is cut from the width: left 2, clipX 5, width 10 leaves left 5, width
        // 7.
        if (left < PixelRenderer.clipX) {
            width += left - PixelRenderer.clipX;
            left = PixelRenderer.clipX;
        } else if (left > PixelRenderer.clipRight) {
            return;
        }

        // clipRight is exclusive: left 5, width 10, clipRight 12 gives over -3, so width becomes 7
        // and columns 5 to 11 are filled. A width or height clipped to zero or less draws nothing.
        over = PixelRenderer.clipRight - (left + width);
        if (over < 0) {
            width += over;
        }

        if (top < PixelRenderer.clipY) {
            height += top - PixelRenderer.clipY;
            top = PixelRenderer.clipY;
        } else if (top > PixelRenderer.clipBottom) {
            return;
        }

        over = PixelRenderer.clipBottom - (top + height);
        if (over < 0) {
            height += over;
        }

        // The buffer's own width and height bound the fill too, whatever the clip rectangle
        // allows.
        over = PixelRenderer.stride - (left + width);
        if (over < 0) {
            width += over;
        }

        over = PixelRenderer.bufferHeight - (top + height);
        if (over < 0) {
            height += over;
        }

        start = top * PixelRenderer.stride + left;
        end = start + PixelRenderer.stride * height;
        if (PixelRenderer.layerMode == 2) {
            while (start < end) {
                rowEnd = start + width;

                for (p = start; p < rowEnd; ++p) {
                    mask = PixelRenderer.layer - PixelRenderer.layerBuffer[p] - 1 >> 31;
                    PixelRenderer.pixels[p] += PixelRenderer.color - PixelRenderer.pixels[p] & mask;
                    PixelRenderer.layerBuffer[p] += PixelRenderer.layer - PixelRenderer.layerBuffer[p] & mask;
                }

                start += PixelRenderer.stride;
            }

            return;
        }

        // Mode 1 writes only where the mask allows, but leaves the layer buffer unchanged.
        if (PixelRenderer.layerMode == 1) {
            while (start < end) {
                rowEnd = start + width;

                for (p = start; p < rowEnd; ++p) {
                    mask = PixelRenderer.layer - PixelRenderer.layerBuffer[p] - 1 >> 31;
                    PixelRenderer.pixels[p] += PixelRenderer.color - PixelRenderer.pixels[p] & mask;
                }

                start += PixelRenderer.stride;
            }

            return;
        }

        // Any other mode fills unconditionally and sets every covered layer entry to the current
        // layer.
        while (start < end) {
            rowEnd = start + width;

            for (p = start; p < rowEnd; ++p) {
                PixelRenderer.pixels[p] = PixelRenderer.color;
                PixelRenderer.layerBuffer[p] = PixelRenderer.layer;
            }

            start += PixelRenderer.stride;
        }
    }
}

/**
 * Blends textures additively into the renderer's `pixels` buffer, addressed through its `stride`,
 * in three ways: an unscaled sprite copy, a scaled sprite copy with optional bilinear filtering,
 * and a fixed-point textured triangle rasteriser. Every routine shares one per-pixel step: it
 * scales the texel by the shared `TranslucentBlitter.opacity`, masks it out if it is transparent,
 * and adds it to the destination with per-channel saturation. The two sprite routines do no
 * clipping. The triangle routine clips against the inherited `clipX`, `clipRight`, `clipY` and
 * `clipBottom`, treating `clipRight` and `clipBottom` as exclusive. Only the sprite routines
 * return early at low opacity.
 */
class GlowBlitter extends PixelRenderer {

    void drawSprite(Texture texture, int screenX, int screenY, int textureX, int textureY, int width, int height) {
        // Below 8 the scaled texel adds at most 6 per channel, because 255 * 7 >> 8 = 6 and the
        // `0xFE` mask keeps 6, so the call is skipped.
        if (TranslucentBlitter.opacity < 8) {
            return;
        }

        int textureWidth = texture.width;
        // There is no clipping here, so the caller must keep the `width` by `height` rectangle
        // inside both the target buffer and the texture.
        int startIndex = screenY * stride + screenX;
        int endIndex = startIndex + stride * height;
        int textureIndex = textureX + textureY * texture.width;
        int[] texturePixels = texture.pixels;
        // The inner loop has already moved `textureIndex` by `width`, so adding the rest of the
        // texture row lands on the next source row.
        int textureRowStride = textureWidth - width;

        for (int i = startIndex; i < endIndex; i += stride) {
            int rowEnd = i + width;
            int pi = i;
            while (pi < rowEnd) {
                int texel = texturePixels[textureIndex];
                // Red and blue are scaled in one multiply because the 8-bit gap between them keeps
                // their products apart. The `0xFE00FE` and `0xFE00` masks drop the fractional
                // spill and clear each channel's low bit. The final `& texel >> 31` is all ones
                // only when bit 31 is set, so texels with bit 31 clear add nothing.
                int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                // Clearing the low bit of each destination channel leaves bits 8, 16 and 24 free
                // to receive the carry of blue, green and red.
                int screenPixel = (pixels[pi] & 0xFEFEFE) + blendedTexel;
                // A carried channel is clamped. For example, blue 0x80 + 0x90 = 0x110 sets bit 8,
                // (0x100 >> 7) = 2, 0x100 - 2 = 0xFE, and the OR writes 0xFE over blue. The carry
                // positions themselves end up set in every written pixel.
                pixels[pi] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                pi++;
                textureIndex++;
            }
            textureIndex += textureRowStride;
        }
    }

    void drawSpriteScaled(Texture texture, int screenX, int screenY, int width, int height, int stepX, int texOriginX, int stepY) {
        if (TranslucentBlitter.opacity < 8) {
            return;
        }

        // U and V use 8 fractional bits, and V starts at texture row 0 whatever `screenY` is.
        int pixelIndex = screenX + screenY * stride;
        int endIndex = pixelIndex + height * stride;
        // After a row's inner loop `pixelIndex` has moved `width`, so this remainder reaches the
        // next row's first pixel.
        int rowStride = stride - width;
        int fixedV = 0;

        if (texture.filterMode != 0) {
            while (pixelIndex < endIndex) {
                int subV = fixedV & 255;
                // `fixedV & -256` is the integer row times 256, so multiplying by the texture
                // width gives that row's start in the same 8-bit fixed index space as
                // `texOriginX`. For example, `fixedV` 0x380 (row 3.5) with width 64 gives 3 * 64 *
                // 256, which is index 192.
                int fixedU = texOriginX + (fixedV & -256) * texture.width;
                int rowEnd = pixelIndex + width;
                while (pixelIndex < rowEnd) {
                    // The texel index, the U fraction and the V fraction (each 0 to 255) are
                    // passed separately for the filtered sample.
                    int texel = texture.sampleBilinear(fixedU >> 8, fixedU & 255, subV);
                    // Here the keep mask is derived from bits 30 and 31 of the filtered sample,
                    // whereas the raw-texel paths test bit 31 alone.
                    int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & ~((texel >> 30) - 1);
                    int screenPixel = (pixels[pixelIndex] & 0xFEFEFE) + blendedTexel;
                    pixels[pixelIndex] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                    pixelIndex++;
                    fixedU += stepX;
                }
                pixelIndex += rowStride;
                fixedV += stepY;
            }
        } else {
            int[] texturePixels = texture.pixels;
            while (pixelIndex < endIndex) {
                int fixedU = texOriginX + (fixedV & -256) * texture.width;
                int rowEnd = pixelIndex + width;
                while (pixelIndex < rowEnd) {
                    // The unfiltered path takes the nearest texel by dropping the 8 fractional
                    // bits.
                    int texel = texturePixels[fixedU >> 8];
                    int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                    int screenPixel = (pixels[pixelIndex] & 0xFEFEFE) + blendedTexel;
                    pixels[pixelIndex] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                    pixelIndex++;
                    fixedU += stepX;
                }
                pixelIndex += rowStride;
                fixedV += stepY;
            }
        }
    }

    void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int u0, int v0, int u1, int v1, int u2, int v2, Texture texture) {
        int textureWidth = texture.width;
        int[] texturePixels = texture.pixels;
        int textureSize = texture.width * texture.height;

        // Vertex coordinates carry 10 fractional bits, so `>> 10` gives whole pixels.
        int screenX0 = x0 >> 10;
        int screenX1 = x1 >> 10;
        int screenX2 = x2 >> 10;

        int clipMin = clipX;

        // The AND of three differences is negative only if all three sign bits are set, that is
        // when every vertex is left of `clipX`. The next test rejects triangles wholly right of
        // `clipRight` the same way.
        if ((screenX0 - clipMin & screenX1 - clipMin & screenX2 - clipMin) < 0) return;

        int clipMax = clipRight;

        if ((clipMax - screenX0 & clipMax - screenX1 & clipMax - screenX2) < 0) return;

        // These two swaps sort the vertices, with their U and V, into y0 <= y1 <= y2. Once y0 <=
        // y2, y1 is moved to whichever end it passes.
        if (y2 < y0) {
            int temp = y0;
            y0 = y2;
            y2 = temp;
            temp = x0;
            x0 = x2;
            x2 = temp;
            temp = u0;
            u0 = u2;
            u2 = temp;
            temp = v0;
            v0 = v2;
            v2 = temp;
        }

        if (y1 < y0) {
            int temp = y0;
            y0 = y1;
            y1 = temp;
            temp = x0;
            x0 = x1;
            x1 = temp;
            temp = u0;
            u0 = u1;
            u1 = temp;
            temp = v0;
            v0 = v1;
            v1 = temp;
        } else if (y1 > y2) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
            temp = x1;
            x1 = x2;
            x2 = temp;
            temp = u1;
            u1 = u2;
            u2 = temp;
            temp = v1;
            v1 = v2;
            v2 = temp;
        }

        int startY = y0 >> 10;
        if (startY > clipBottom) return;

        int endY = y2 >> 10;
        if (endY < clipY) return;

        // A triangle spanning no pixel row is dropped, which also guarantees y2 - y0 is nonzero
        // for the division below.
        if (startY == endY) return;

        // A positive `clipDelta` counts the rows skipped at the top, and every edge is later
        // advanced by that many steps.
        int clipDelta = clipY - startY;
        if (clipDelta > 0) {
            startY = clipY;
        }

        // `endY` is an exclusive bound, so rows from `clipBottom` onward are never written.
        if (endY - clipBottom > 0) {
            endY = clipBottom;
        }

        // Pre-shifting the difference by 5 keeps the product in int range. The net result is x
        // advance per pixel row = dx * 1024 / dy. For example, dx = 10240 and dy = 20480 give
        // 33554432 / 20480 = 1638, (10240 >> 5) * 1638 >> 10 = 511, about half a pixel per row.
        int totalDeltaY = 0x2000000 / (y2 - y0);

        int deltaXTotal = x2 - x0 >> 5;
        int xStepTotal = deltaXTotal * totalDeltaY >> 10;

        int midY = y1 >> 10;
        int deltaY1 = y1 - y0;

        // `xAtY1` is the long edge 0→2 evaluated at the middle vertex's height, giving the width
        // of the widest row.
        int xAtY1 = x0 + (xStepTotal * deltaY1 >> 10);

        // If the middle row has zero width, the divisor is left at `0x2000000`, which avoids
        // dividing by zero.
        int deltaXSegment = 0x2000000;
        if (xAtY1 != x1) {
            deltaXSegment /= xAtY1 - x1;
        }

        int deltaUTotal = u2 - u0 >> 5;
        int uStepTotal = deltaUTotal * totalDeltaY >> 10;

        int deltaVTotal = v2 - v0 >> 5;
        int vStepTotal = deltaVTotal * totalDeltaY >> 10;

        int uAtY1 = u0 + (uStepTotal * deltaY1 >> 10);
        int vAtY1 = v0 + (vStepTotal * deltaY1 >> 10);

        // U change per pixel across a row, which is constant over the triangle. The sign works in
        // both branches because numerator and denominator are both taken as long-edge minus middle
        // vertex.
        int uStepSegment = uAtY1 - u1 >> 5;
        uStepSegment = uStepSegment * deltaXSegment >> 10;

        int vStepSegment = vAtY1 - v1 >> 5;
        vStepSegment = vStepSegment * deltaXSegment >> 10;

        // The long edge lies left of the middle vertex, so the left edge and the U and V values
        // follow edge 0→2, while the right edge follows the short edges.
        if (xAtY1 < x1) {
            if (midY > startY) {
                // Edges are evaluated at the first whole-row boundary after y0. For example, y0 =
                // 5300 has fraction 180, giving 844 and y = 6144.
                int interpFactor = 1024 - (y0 & 1023);

                int xLeft = x0 + (interpFactor * xStepTotal >> 10);
                int deltaXSide = x1 - x0 >> 5;
                // `midY > startY` implies y1 > y0, so `deltaY1` is positive here.
                deltaXSide = deltaXSide * (0x2000000 / deltaY1) >> 10;

                int xRight = x0 + (deltaXSide * interpFactor >> 10);

                int uLeft = u0 + (uStepTotal * interpFactor >> 10);
                int vLeft = v0 + (vStepTotal * interpFactor >> 10);

                if (clipDelta > 0) {
                    xLeft += xStepTotal * clipDelta;
                    xRight += deltaXSide * clipDelta;
                    uLeft += uStepTotal * clipDelta;
                    vLeft += vStepTotal * clipDelta;
                }

                int yStart = startY * stride;
                // The upper half stops at the middle vertex or at the clipped bottom, whichever
                // comes first.
                int yEnd = midY < endY ? midY * stride : endY * stride;

                for (int scanY = yStart; scanY < yEnd; scanY += stride) {
                    int leftX = xLeft >> 10;
                    int rightX = xRight >> 10;

                    // A row is skipped if it is empty or lies wholly outside the horizontal clip
                    // range.
                    if (rightX > clipX && leftX < clipRight && leftX != rightX) {
                        int currentU = uLeft;
                        int currentV = vLeft;

                        // U and V are advanced by the clipped pixel count so the texture stays
                        // aligned after the left edge is moved in.
                        if (leftX < clipX) {
                            int clipOffset = clipX - leftX;
                            currentU += uStepSegment * clipOffset;
                            currentV += vStepSegment * clipOffset;
                            leftX = clipX;
                        }

                        if (rightX > clipRight) {
                            rightX = clipRight;
                        }

                        for (int scanX = leftX; scanX < rightX; ++scanX) {
                            // U and V carry 12 fractional bits in the texel lookup.
                            int texIndex = (currentU >> 12) + (currentV >> 12) * textureWidth;
                            // indices outside the texture fall back to texel 0
                            int texel = texturePixels[texIndex & (~(texIndex >> 31) & texIndex - textureSize >> 31)];
                            int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                            int screenPixel = (pixels[scanY + scanX] & 0xFEFEFE) + blendedTexel;
                            pixels[scanY + scanX] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                            currentU += uStepSegment;
                            currentV += vStepSegment;
                        }
                    }
                    xLeft += xStepTotal;
                    xRight += deltaXSide;
                    uLeft += uStepTotal;
                    vLeft += vStepTotal;
                }
                // If the clipped bottom came at or before the middle vertex, the lower half has no
                // rows.
                if (midY >= endY) return;
            }

            if (midY < endY) {
                // The lower half restarts the short edge at x1 and the long edge at `xAtY1`, both
                // stepped to the row boundary after y1.
                int interpFactor = 1024 - (y1 & 1023);

                int deltaXSide = x2 - x1 >> 5;
                deltaXSide = deltaXSide * (0x2000000 / (y2 - y1)) >> 10;

                int xLeft = xAtY1 + (xStepTotal * interpFactor >> 10);
                int xRight = x1 + (deltaXSide * interpFactor >> 10);

                int uLeft = uAtY1 + (uStepTotal * interpFactor >> 10);
                int vLeft = vAtY1 + (vStepTotal * interpFactor >> 10);

                // Clipping is measured from `midY` here because the upper half may not have run.
                int deltaClip = clipY - midY;
                if (deltaClip > 0) {
                    xLeft += xStepTotal * deltaClip;
                    xRight += deltaXSide * deltaClip;
                    uLeft += uStepTotal * deltaClip;
                    vLeft += vStepTotal * deltaClip;
                    midY = clipY;
                }

                int yStart = midY * stride;
                int yEnd = endY * stride;

                for (int scanY = yStart; scanY < yEnd; scanY += stride) {
                    int leftX = xLeft >> 10;
                    int rightX = xRight >> 10;

                    if (rightX > clipX && leftX < clipRight && leftX != rightX) {
                        int currentU = uLeft;
                        int currentV = vLeft;

                        if (leftX < clipX) {
                            int clipOffset = clipX - leftX;
                            currentU += uStepSegment * clipOffset;
                            currentV += vStepSegment * clipOffset;
                            leftX = clipX;
                        }

                        if (rightX > clipRight) {
                            rightX = clipRight;
                        }

                        for (int scanX = leftX; scanX < rightX; ++scanX) {
                            int texIndex = (currentU >> 12) + (currentV >> 12) * textureWidth;
                            // For example, with `textureSize` 4096, index -5 makes the first term
                            // 0 and index 5000 makes the second term 0, so both read texel 0.
                            int texel = texturePixels[texIndex & (~(texIndex >> 31) & texIndex - textureSize >> 31)];
                            int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                            int screenPixel = (pixels[scanY + scanX] & 0xFEFEFE) + blendedTexel;
                            pixels[scanY + scanX] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                            currentU += uStepSegment;
                            currentV += vStepSegment;
                        }
                    }
                    xLeft += xStepTotal;
                    xRight += deltaXSide;
                    uLeft += uStepTotal;
                    vLeft += vStepTotal;
                }
            }
        } else {
            // This mirrors the branch above: the short edges are on the left and carry U and V,
            // and the long edge bounds the right.
            if (midY > startY) {
                // The reciprocal of the upper short edge's height is shared by its X, U and V
                // steps, and it is positive because y1 > y0 here.
                int deltaYUA = 0x2000000 / deltaY1;
                int interpFactor = 1024 - (y0 & 1023);

                int deltaXSide = x1 - x0 >> 5;
                deltaXSide = deltaXSide * deltaYUA >> 10;

                int xLeft = x0 + (deltaXSide * interpFactor >> 10);

                int xRight = x0 + (xStepTotal * interpFactor >> 10);

                int deltaUSide = u1 - u0 >> 5;
                deltaUSide = deltaUSide * deltaYUA >> 10;

                int uLeft = u0 + (deltaUSide * interpFactor >> 10);

                int deltaVSide = v1 - v0 >> 5;
                deltaVSide = deltaVSide * deltaYUA >> 10;

                int vLeft = v0 + (deltaVSide * interpFactor >> 10);

                if (clipDelta > 0) {
                    xLeft += deltaXSide * clipDelta;
                    xRight += xStepTotal * clipDelta;
                    uLeft += deltaUSide * clipDelta;
                    vLeft += deltaVSide * clipDelta;
                }

                int yStart = startY * stride;
                int yEnd = midY < endY ? midY * stride : endY * stride;

                for (int scanY = yStart; scanY < yEnd; scanY += stride) {
                    int leftX = xLeft >> 10;
                    int rightX = xRight >> 10;

                    if (rightX > clipX && leftX < clipRight && leftX != rightX) {
                        int currentU = uLeft;
                        int currentV = vLeft;

                        if (leftX < clipX) {
                            int clipOffset = clipX - leftX;
                            currentU += uStepSegment * clipOffset;
                            currentV += vStepSegment * clipOffset;
                            leftX = clipX;
                        }

                        if (rightX > clipRight) {
                            rightX = clipRight;
                        }

                        for (int scanX = leftX; scanX < rightX; ++scanX) {
                            int texIndex = (currentU >> 12) + (currentV >> 12) * textureWidth;
                            int texel = texturePixels[texIndex & (~(texIndex >> 31) & texIndex - textureSize >> 31)];
                            int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                            int screenPixel = (pixels[scanY + scanX] & 0xFEFEFE) + blendedTexel;
                            pixels[scanY + scanX] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                            currentU += uStepSegment;
                            currentV += vStepSegment;
                        }
                    }
                    // The left edge advances by the short-edge steps and the right edge by the
                    // long-edge step.
                    xLeft += deltaXSide;
                    xRight += xStepTotal;
                    uLeft += deltaUSide;
                    vLeft += deltaVSide;
                }
                if (midY >= endY) return;
            }

            if (midY < endY) {
                // `midY < endY` implies y2 > y1, so this divisor is nonzero.
                int deltaYVA = 0x2000000 / (y2 - y1);
                int interpFactor = 1024 - (y1 & 1023);

                int deltaXSide = x2 - x1 >> 5;
                deltaXSide = deltaXSide * deltaYVA >> 10;

                int xLeft = x1 + (deltaXSide * interpFactor >> 10);

                int xRight = xAtY1 + (xStepTotal * interpFactor >> 10);

                int deltaUSide = u2 - u1 >> 5;
                deltaUSide = deltaUSide * deltaYVA >> 10;

                int uLeft = u1 + (deltaUSide * interpFactor >> 10);

                int deltaVSide = v2 - v1 >> 5;
                deltaVSide = deltaVSide * deltaYVA >> 10;

                int vLeft = v1 + (deltaVSide * interpFactor >> 10);

                int deltaClip = clipY - midY;
                if (deltaClip > 0) {
                    xLeft += deltaXSide * deltaClip;
                    xRight += xStepTotal * deltaClip;
                    uLeft += deltaUSide * deltaClip;
                    vLeft += deltaVSide * deltaClip;
                    midY = clipY;
                }

                int yStart = midY * stride;
                int yEnd = endY * stride;

                for (int scanY = yStart; scanY < yEnd; scanY += stride) {
                    int leftX = xLeft >> 10;
                    int rightX = xRight >> 10;

                    if (rightX > clipX && leftX < clipRight && leftX != rightX) {
                        int currentU = uLeft;
                        int currentV = vLeft;

                        if (leftX < clipX) {
                            int clipOffset = clipX - leftX;
                            currentU += uStepSegment * clipOffset;
                            currentV += vStepSegment * clipOffset;
                            leftX = clipX;
                        }

                        if (rightX > clipRight) {
                            rightX = clipRight;
                        }

                        for (int scanX = leftX; scanX < rightX; ++scanX) {
                            int texIndex = (currentU >> 12) + (currentV >> 12) * textureWidth;
                            // Out-of-range indices read texel 0, as in the other span loops.
                            int texel = texturePixels[texIndex & (~(texIndex >> 31) & texIndex - textureSize >> 31)];
                            int blendedTexel = ((texel & 0xFF00FF) * TranslucentBlitter.opacity >> 8 & 0xFE00FE) + ((texel & 0xFF00) * TranslucentBlitter.opacity >> 8 & 0xFE00) & texel >> 31;
                            int screenPixel = (pixels[scanY + scanX] & 0xFEFEFE) + blendedTexel;
                            pixels[scanY + scanX] = screenPixel | 16843008 - ((screenPixel & 16843008) >> 7);
                            currentU += uStepSegment;
                            currentV += vStepSegment;
                        }
                    }
                    xLeft += deltaXSide;
                    xRight += xStepTotal;
                    uLeft += deltaUSide;
                    vLeft += deltaVSide;
                }
            }
        }
    }
}

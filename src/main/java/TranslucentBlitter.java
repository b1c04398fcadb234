/**
 * Blends textures onto the inherited pixel buffer, weighting each texel by its own alpha scaled by
 * the shared static opacity. drawSprite copies a rectangle one texel per pixel. drawSpriteScaled
 * steps through the texture in 8.8 fixed point and takes a bilinear path when the texture's
 * filterMode is non-zero. drawTexturedTriangle sorts the vertices, splits the triangle at its
 * middle vertex and fills clipped rows while stepping x and texture coordinates down the edges.
 * All three share the same per-channel blend, and drawSprite and drawSpriteScaled return without
 * drawing when opacity is below 8.
 */
class TranslucentBlitter extends PixelRenderer {
    /**
     * Shared by all instances, it scales each texel's alpha as a fraction of 256, so 128 roughly
     * halves it. Its default of 0 makes drawSprite and drawSpriteScaled return without drawing
     * until it is set to 8 or more.
     */
    static int opacity;

    void drawSprite(Texture texture, int destX, int destY, int srcX, int srcY, int width, int height) {
        if (opacity < 8) {
            return;
        }
        int texWidth = texture.width;
        // Nothing here clips, so the destination and source rectangles must lie inside their
        // buffers. A height of zero or less draws nothing because dest starts at or past destEnd.
        int dest = destY * stride + destX;
        int destEnd = dest + stride * height;
        int src = srcX + srcY * texture.width;
        int[] texels = texture.pixels;
        // With a 64-wide texture and a width of 16, src jumps 48 texels after each row and lands
        // on the starting column of the next texture row.
        int srcSkip = texWidth - width;
        for (; dest < destEnd; dest += stride) {
            int rowEnd = dest + width;
            int pos = dest;
            while (pos < rowEnd) {
                int texel = texels[src];
                // The +1 keeps the weight in 1..256 for opacity up to 256. A texel alpha of 255
                // with opacity 128 gives (255 * 128 >> 8) + 1 = 128, about half.
                int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                int srcR = texel & 0xff0000;
                int srcG = texel & 0xff00;
                int srcB = texel & 0xff;
                int dst = pixels[pos];
                int dstR = dst & 0xff0000;
                int dstG = dst & 0xff00;
                int dstB = dst & 0xff;
                // Each channel moves from the destination toward the texel by alpha/256 of their
                // difference, and its mask keeps it in place. With destination red 0x40, texel red
                // 0xC0 and alpha 128, red becomes 0x40 + 0x40 = 0x80. The red product can overflow
                // int, but after the shift that only disturbs bits above bit 23, which the
                // 0xff0000 mask drops. The written pixel always has a zero top byte.
                pixels[pos] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000) + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                        + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                pos++;
                src++;
            }
            src += srcSkip;
        }
    }

    // u, du and dv are fixed point with 8 fractional bits.
    void drawSpriteScaled(Texture texture, int destX, int destY, int width, int height, int du, int u, int dv) {
        if (opacity < 8) {
            return;
        }
        int dest = destX + destY * stride;
        int destEnd = dest + height * stride;
        // Added after each row, destSkip turns the width pixels the inner loop already walked into
        // one full stride.
        int destSkip = stride - width;
        // v is the vertical source position in 8.8 fixed point. It counts from zero and grows by
        // dv once per destination row.
        int v = 0;
        // The bilinear path returns at its end, so the nearest-texel loop below runs only when
        // filterMode is 0.
        if (texture.filterMode != 0) {
            while (dest < destEnd) {
                // Only the bilinear path uses the fractional row; the nearest path below drops it.
                int vFrac = v & 0xff;
                // u gives the start in 8.8 texel-index units, so the whole-row part of v, still in
                // 8.8, times the width adds full rows in the same units. With width 64 and v 384,
                // v & ~0xff is 256, which adds 16384, that is 64 texels or one row after the
                // shift.
                int srcPos = u + (v & ~0xff) * texture.width;
                int rowEnd = dest + width;
                while (dest < rowEnd) {
                    // The whole texel index is passed with the horizontal and vertical fractions,
                    // each 0..255.
                    int texel = texture.sampleBilinear(srcPos >> 8, srcPos & 0xff, vFrac);
                    int alpha = ((texel >> 23 & 0xff) * opacity >> 8) + 1;
                    int srcR = texel & 0xff0000;
                    int srcG = texel & 0xff00;
                    int srcB = texel & 0xff;
                    int dst = pixels[dest];
                    int dstR = dst & 0xff0000;
                    int dstG = dst & 0xff00;
                    int dstB = dst & 0xff;
                    pixels[dest] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000) + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                            + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                    dest++;
                    // du is measured per destination pixel, so a du of 512 skips every other texel
                    // and 128 repeats each texel twice.
                    srcPos += du;
                }
                dest += destSkip;
                v += dv;
            }
            return;
        }
        int[] texels = texture.pixels;
        while (dest < destEnd) {
            int srcPos = u + (v & ~0xff) * texture.width;
            int rowEnd = dest + width;
            while (dest < rowEnd) {
                // The shift drops the fraction of srcPos, so the texel the position falls in is
                // used with no interpolation.
                int texel = texels[srcPos >> 8];
                int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                int srcR = texel & 0xff0000;
                int srcG = texel & 0xff00;
                int srcB = texel & 0xff;
                int dst = pixels[dest];
                int dstR = dst & 0xff0000;
                int dstG = dst & 0xff00;
                int dstB = dst & 0xff;
                pixels[dest] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000) + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                        + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                dest++;
                srcPos += du;
            }
            dest += destSkip;
            v += dv;
        }
    }

    // Coordinates are fixed point with 10 fractional bits, texture coordinates with 12.
    void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int u0, int v0, int u1, int v1, int u2, int v2, Texture texture) {
        int texWidth = texture.width;
        int[] texels = texture.pixels;
        // lastIndex is the texel count, one past the last valid index. It is used below to send
        // out-of-range lookups to texel 0.
        int lastIndex = texture.width * texture.height;
        // These whole-pixel columns of the vertices feed the horizontal reject tests.
        int px0 = x0 >> 10;
        int px1 = x1 >> 10;
        int px2 = x2 >> 10;
        // ANDing the differences keeps bit 31 only when all three are negative, that is, when
        // every vertex column lies left of clipX, and then nothing is drawn. The next test does
        // the same for columns right of clipRight.
        if ((px0 - clipX & px1 - clipX & px2 - clipX & 0x80000000) != 0) {
            return;
        }
        if ((clipRight - px0 & clipRight - px1 & clipRight - px2 & 0x80000000) != 0) {
            return;
        }
        // The swaps order the vertices so that y0 <= y1 <= y2, carrying each vertex's x and
        // texture coordinates along. After the first swap y0 <= y2, so at most one of the next two
        // swaps is needed.
        if (y2 < y0) {
            int tmpY = y0;
            y0 = y2;
            y2 = tmpY;
            int tmpX = x0;
            x0 = x2;
            x2 = tmpX;
            int tmpPx = px0;
            px0 = px2;
            px2 = tmpPx;
            int tmpU = u0;
            u0 = u2;
            u2 = tmpU;
            int tmpV = v0;
            v0 = v2;
            v2 = tmpV;
        }
        if (y1 < y0) {
            int tmpY = y0;
            y0 = y1;
            y1 = tmpY;
            int tmpX = x0;
            x0 = x1;
            x1 = tmpX;
            int tmpU = u0;
            u0 = u1;
            u1 = tmpU;
            int tmpV = v0;
            v0 = v1;
            v1 = tmpV;
        } else if (y1 > y2) {
            int tmpY = y1;
            y1 = y2;
            y2 = tmpY;
            int tmpX = x1;
            x1 = x2;
            x2 = tmpX;
            int tmpU = u1;
            u1 = u2;
            u2 = tmpU;
            int tmpV = v1;
            v1 = v2;
            v2 = tmpV;
        }
        // Rows run in whole pixels from rowStart up to but not including rowEnd.
        int rowStart = y0 >> 10;
        if (rowStart > clipBottom) {
            return;
        }
        int rowEnd = y2 >> 10;
        if (rowEnd < clipY) {
            return;
        }
        // A triangle that starts and ends in the same row draws no rows. This return also
        // guarantees y2 > y0 for the division below.
        if (rowStart == rowEnd) {
            return;
        }
        // clippedRows counts the rows above clipY. The edge walkers are advanced by that many
        // steps before drawing.
        int clippedRows = clipY - rowStart;
        if (clippedRows > 0) {
            rowStart = clipY;
        }
        // Because the row loops stop before rowEnd, rows at or below clipBottom are not filled.
        if (rowEnd - clipBottom > 0) {
            rowEnd = clipBottom;
        }
        // Dividing 2^25 by the height gives a reciprocal that turns later divisions into
        // multiplications. Shifting the difference right by 5 before the multiply and the product
        // right by 10 after leaves dx * 1024 / dy, the x change per pixel row with 10 fractional
        // bits. For x2 - x0 = 10240 and y2 - y0 = 20480 the reciprocal is 1638, and the step is
        // 320 * 1638 >> 10 = 511, just under half a pixel per row.
        int invLongHeight = 33554432 / (y2 - y0);
        int longDxStep = (x2 - x0 >> 5) * invLongHeight >> 10;
        int midRow = y1 >> 10;
        int midDy = y1 - y0;
        // longMidX, longMidU and longMidV are the long edge's values at height y1, where the two
        // short edges meet and the triangle is widest.
        int longMidX = x0 + (longDxStep * midDy >> 10);
        // When vertex 1 lies on the long edge, the width is zero and the reciprocal stays 2^25
        // instead of dividing by zero.
        int invMidWidth = 33554432;
        if (longMidX != x1) {
            invMidWidth /= longMidX - x1;
        }
        int longDuStep = (u2 - u0 >> 5) * invLongHeight >> 10;
        int longDvStep = (v2 - v0 >> 5) * invLongHeight >> 10;
        int longMidU = u0 + (longDuStep * midDy >> 10);
        int longMidV = v0 + (longDvStep * midDy >> 10);
        // spanDuStep and spanDvStep are the per-pixel texture steps across a row. They are taken
        // from the width at y1 and reused for every row of both halves.
        int spanDuStep = (longMidU - u1 >> 5) * invMidWidth >> 10;
        int spanDvStep = (longMidV - v1 >> 5) * invMidWidth >> 10;
        if (longMidX < x1) {
            // The long edge is on the left.
            if (midRow > rowStart) {
                // subPixel is the distance from y0 to the next whole row, a full 1024 when y0
                // already sits on one, so each edge starts at the boundary after row rowStart. For
                // y0 = 2300, y0 & 0x3ff is 252 and subPixel is 772.
                int subPixel = 1024 - (y0 & 0x3ff);
                int leftStep = longDxStep;
                int leftX = x0 + (subPixel * longDxStep >> 10);
                // midDy is positive here because midRow > rowStart puts y1 in a later row than y0.
                int rightStepCalc = (x1 - x0 >> 5) * (33554432 / midDy) >> 10;
                int rightStep = rightStepCalc;
                int rightX = x0 + (subPixel * rightStepCalc >> 10);
                // In this branch u and v follow the left edge, which is the long edge in both
                // halves, so they keep the long-edge steps throughout.
                int uStep = longDuStep;
                int u = u0 + (subPixel * longDuStep >> 10);
                int spanDu = spanDuStep;
                int vStep = longDvStep;
                int v = v0 + (subPixel * longDvStep >> 10);
                int spanDv = spanDvStep;
                // The rows above clipY are stepped over with one multiply per value instead of
                // being walked.
                if (clippedRows > 0) {
                    leftX += leftStep * clippedRows;
                    rightX += rightStep * clippedRows;
                    u += uStep * clippedRows;
                    v += vStep * clippedRows;
                }
                int rowOffset = rowStart * stride;
                int endOffset;
                // The upper half stops at midRow or at rowEnd, whichever comes first.
                if (midRow < rowEnd) {
                    endOffset = midRow * stride;
                } else {
                    endOffset = rowEnd * stride;
                }
                for (; rowOffset < endOffset; rowOffset += stride) {
                    int spanStart = leftX >> 10;
                    int spanEnd = rightX >> 10;
                    // A row is filled only when its span overlaps clipX..clipRight and is not
                    // empty. The edges still step on rows that are skipped.
                    if (spanEnd > clipX && spanStart < clipRight && spanStart != spanEnd) {
                        int spanU = u;
                        int spanV = v;
                        // Clipping the left side moves the texture position forward by the skipped
                        // columns, so the visible part stays aligned with the texture.
                        if (spanStart < clipX) {
                            int skip = clipX - spanStart;
                            spanU += spanDu * skip;
                            spanV += spanDv * skip;
                            spanStart = clipX;
                        }
                        // clipRight is exclusive, so the last filled column is clipRight - 1.
                        if (spanEnd > clipRight) {
                            spanEnd = clipRight;
                        }
                        for (; spanStart < spanEnd; spanStart++) {
                            // Texture coordinates keep 12 fractional bits, so >> 12 gives the
                            // whole texel column and row.
                            int texIndex = (spanU >> 12) + (spanV >> 12) * texWidth;
                            // The mask is all ones only when 0 <= texIndex < lastIndex: ~(texIndex
                            // >> 31) clears it for negative indices, and (texIndex - lastIndex) >>
                            // 31 clears it from lastIndex up. Out-of-range indices therefore read
                            // texel 0. With lastIndex 4096, an index of 5000 gives 904 >> 31 = 0.
                            int texel = texels[texIndex & (~(texIndex >> 31) & texIndex - lastIndex >> 31)];
                            int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                            int srcR = texel & 0xff0000;
                            int srcG = texel & 0xff00;
                            int srcB = texel & 0xff;
                            int dst = pixels[rowOffset + spanStart];
                            int dstR = dst & 0xff0000;
                            int dstG = dst & 0xff00;
                            int dstB = dst & 0xff;
                            pixels[rowOffset + spanStart] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000)
                                    + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                                    + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                            spanU += spanDu;
                            spanV += spanDv;
                        }
                    }
                    leftX += leftStep;
                    rightX += rightStep;
                    u += uStep;
                    v += vStep;
                }
                // When the clipped range ends at or before midRow, the lower half has no rows
                // left.
                if (midRow >= rowEnd) {
                    return;
                }
            }
            if (midRow < rowEnd) {
                int subPixel = 1024 - (y1 & 0x3ff);
                int leftStep = longDxStep;
                // The lower half continues the long edge from its value at y1, while the right
                // edge now runs from vertex 1 to vertex 2.
                int leftX = longMidX + (subPixel * longDxStep >> 10);
                // y2 - y1 is positive here because midRow < rowEnd.
                int rightStepCalc = (x2 - x1 >> 5) * (33554432 / (y2 - y1)) >> 10;
                int rightStep = rightStepCalc;
                int rightX = x1 + (subPixel * rightStepCalc >> 10);
                int uStep = longDuStep;
                int u = longMidU + (subPixel * longDuStep >> 10);
                int spanDu = spanDuStep;
                int vStep = longDvStep;
                int v = longMidV + (subPixel * longDvStep >> 10);
                int spanDv = spanDvStep;
                // The lower half counts its clipped rows from midRow rather than from rowStart.
                int skipRows = clipY - midRow;
                if (skipRows > 0) {
                    leftX += leftStep * skipRows;
                    rightX += rightStep * skipRows;
                    u += uStep * skipRows;
                    v += vStep * skipRows;
                    midRow = clipY;
                }
                int rowOffset = midRow * stride;
                int endOffset = rowEnd * stride;
                for (; rowOffset < endOffset; rowOffset += stride) {
                    int spanStart = leftX >> 10;
                    int spanEnd = rightX >> 10;
                    if (spanEnd > clipX && spanStart < clipRight && spanStart != spanEnd) {
                        int spanU = u;
                        int spanV = v;
                        if (spanStart < clipX) {
                            int skip = clipX - spanStart;
                            spanU += spanDu * skip;
                            spanV += spanDv * skip;
                            spanStart = clipX;
                        }
                        if (spanEnd > clipRight) {
                            spanEnd = clipRight;
                        }
                        for (; spanStart < spanEnd; spanStart++) {
                            int texIndex = (spanU >> 12) + (spanV >> 12) * texWidth;
                            int texel = texels[texIndex & (~(texIndex >> 31) & texIndex - lastIndex >> 31)];
                            int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                            int srcR = texel & 0xff0000;
                            int srcG = texel & 0xff00;
                            int srcB = texel & 0xff;
                            int dst = pixels[rowOffset + spanStart];
                            int dstR = dst & 0xff0000;
                            int dstG = dst & 0xff00;
                            int dstB = dst & 0xff;
                            pixels[rowOffset + spanStart] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000)
                                    + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                                    + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                            spanU += spanDu;
                            spanV += spanDv;
                        }
                    }
                    leftX += leftStep;
                    rightX += rightStep;
                    u += uStep;
                    v += vStep;
                }
                return;
            }
        } else {
            // The long edge is on the right.
            if (midRow > rowStart) {
                // With the long edge on the right, u and v follow the short left edges, so each
                // half divides by its own edge height. Here y1 - y0 is positive because midRow >
                // rowStart.
                int invShortHeight = 33554432 / (y1 - y0);
                int subPixel = 1024 - (y0 & 0x3ff);
                int leftStepCalc = (x1 - x0 >> 5) * invShortHeight >> 10;
                int leftStep = leftStepCalc;
                int leftX = x0 + (subPixel * leftStepCalc >> 10);
                int rightStep = longDxStep;
                int rightX = x0 + (subPixel * longDxStep >> 10);
                int uStepCalc = (u1 - u0 >> 5) * invShortHeight >> 10;
                int uStep = uStepCalc;
                int u = u0 + (subPixel * uStepCalc >> 10);
                int spanDu = spanDuStep;
                int vStepCalc = (v1 - v0 >> 5) * invShortHeight >> 10;
                int vStep = vStepCalc;
                int v = v0 + (subPixel * vStepCalc >> 10);
                int spanDv = spanDvStep;
                if (clippedRows > 0) {
                    leftX += leftStep * clippedRows;
                    rightX += rightStep * clippedRows;
                    u += uStep * clippedRows;
                    v += vStep * clippedRows;
                }
                int rowOffset = rowStart * stride;
                int endOffset;
                if (midRow < rowEnd) {
                    endOffset = midRow * stride;
                } else {
                    endOffset = rowEnd * stride;
                }
                for (; rowOffset < endOffset; rowOffset += stride) {
                    int spanStart = leftX >> 10;
                    int spanEnd = rightX >> 10;
                    if (spanEnd > clipX && spanStart < clipRight && spanStart != spanEnd) {
                        int spanU = u;
                        int spanV = v;
                        if (spanStart < clipX) {
                            int skip = clipX - spanStart;
                            spanU += spanDu * skip;
                            spanV += spanDv * skip;
                            spanStart = clipX;
                        }
                        if (spanEnd > clipRight) {
                            spanEnd = clipRight;
                        }
                        for (; spanStart < spanEnd; spanStart++) {
                            int texIndex = (spanU >> 12) + (spanV >> 12) * texWidth;
                            int texel = texels[texIndex & (~(texIndex >> 31) & texIndex - lastIndex >> 31)];
                            int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                            int srcR = texel & 0xff0000;
                            int srcG = texel & 0xff00;
                            int srcB = texel & 0xff;
                            int dst = pixels[rowOffset + spanStart];
                            int dstR = dst & 0xff0000;
                            int dstG = dst & 0xff00;
                            int dstB = dst & 0xff;
                            pixels[rowOffset + spanStart] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000)
                                    + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                                    + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                            spanU += spanDu;
                            spanV += spanDv;
                        }
                    }
                    leftX += leftStep;
                    rightX += rightStep;
                    u += uStep;
                    v += vStep;
                }
                if (midRow >= rowEnd) {
                    return;
                }
            }
            if (midRow < rowEnd) {
                // The lower-left edge runs from vertex 1 to vertex 2, so u and v restart at u1 and
                // v1, while the right edge continues the long edge from longMidX.
                int invShortHeight = 33554432 / (y2 - y1);
                int subPixel = 1024 - (y1 & 0x3ff);
                int leftStepCalc = (x2 - x1 >> 5) * invShortHeight >> 10;
                int leftStep = leftStepCalc;
                int leftX = x1 + (subPixel * leftStepCalc >> 10);
                int rightStep = longDxStep;
                int rightX = longMidX + (subPixel * longDxStep >> 10);
                int uStepCalc = (u2 - u1 >> 5) * invShortHeight >> 10;
                int uStep = uStepCalc;
                int u = u1 + (subPixel * uStepCalc >> 10);
                int spanDu = spanDuStep;
                int vStepCalc = (v2 - v1 >> 5) * invShortHeight >> 10;
                int vStep = vStepCalc;
                int v = v1 + (subPixel * vStepCalc >> 10);
                int spanDv = spanDvStep;
                int skipRows = clipY - midRow;
                if (skipRows > 0) {
                    leftX += leftStep * skipRows;
                    rightX += rightStep * skipRows;
                    u += uStep * skipRows;
                    v += vStep * skipRows;
                    midRow = clipY;
                }
                int rowOffset = midRow * stride;
                int endOffset = rowEnd * stride;
                for (; rowOffset < endOffset; rowOffset += stride) {
                    int spanStart = leftX >> 10;
                    int spanEnd = rightX >> 10;
                    if (spanEnd > clipX && spanStart < clipRight && spanStart != spanEnd) {
                        int spanU = u;
                        int spanV = v;
                        if (spanStart < clipX) {
                            int skip = clipX - spanStart;
                            spanU += spanDu * skip;
                            spanV += spanDv * skip;
                            spanStart = clipX;
                        }
                        if (spanEnd > clipRight) {
                            spanEnd = clipRight;
                        }
                        for (; spanStart < spanEnd; spanStart++) {
                            int texIndex = (spanU >> 12) + (spanV >> 12) * texWidth;
                            int texel = texels[texIndex & (~(texIndex >> 31) & texIndex - lastIndex >> 31)];
                            int alpha = ((texel >> 24 & 0xff) * opacity >> 8) + 1;
                            int srcR = texel & 0xff0000;
                            int srcG = texel & 0xff00;
                            int srcB = texel & 0xff;
                            int dst = pixels[rowOffset + spanStart];
                            int dstR = dst & 0xff0000;
                            int dstG = dst & 0xff00;
                            int dstB = dst & 0xff;
                            pixels[rowOffset + spanStart] = (dstR + ((srcR - dstR) * alpha >> 8) & 0xff0000)
                                    + (dstG + ((srcG - dstG) * alpha >> 8) & 0xff00)
                                    + (dstB + ((srcB - dstB) * alpha >> 8) & 0xff);
                            spanU += spanDu;
                            spanV += spanDv;
                        }
                    }
                    leftX += leftStep;
                    rightX += rightStep;
                    u += uStep;
                    v += vStep;
                }
                return;
            }
        }
    }
}

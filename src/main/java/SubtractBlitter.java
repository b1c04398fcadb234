/**
 * Draws into the inherited pixels buffer by subtracting texture colours from what is already
 * there, with every channel clamped at zero. It offers three draws: a straight sprite copy, a
 * fixed-point scaled sprite with an optional bilinear path, and a clipped triangle with linearly
 * interpolated texture coordinates. All three address the buffer as row * stride + column and
 * share the same branch-free saturating subtraction on packed channels. The triangle path rejects
 * off-screen cases early and sorts the vertices by y. It then walks an upper and a lower half,
 * stepping edge x and texture u/v in fixed point and filling clipped horizontal spans between the
 * edges.
 */
class SubtractBlitter
extends PixelRenderer
{
    // Subtracts the texture from the target pixels, clamping each channel at zero
    void drawSprite(Texture texture, int x, int y, int srcX, int srcY,
                    int width, int height)
    {
        int texWidth = texture.width;
        // Index of the top-left destination pixel; destEnd is height strides further on, so the
        // while loop runs exactly height times and draws nothing when height is zero or less.
        int dest = x + y * stride;
        int destEnd = dest + stride * height;
        // Row-major index into the texture; no clipping is done here, so the rectangle must
        // already lie inside both the texture and the target buffer.
        int src = srcX + srcY * texture.width;
        int[] texPixels = texture.pixels;
        // Adding srcSkip after a span of width texels lands on the same start column of the next
        // texture row; e.g. texture width 64 and span 20 skip 44 texels.
        int srcSkip = texWidth - width;

        while (dest < destEnd)
        {
            int rowEnd = dest + width;
            int pos;
            int diff;

            for (pos = dest; pos < rowEnd; ++pos)
            {
                // The OR sets bits 8, 16 and 24 of the target as borrow guards, and masking with
                // 16711423 clears bits 8 and 16 and the top byte of the texel, so a channel that
                // drops below zero borrows from its guard instead of the channel above; e.g.
                // target blue 16 minus texture blue 32 gives 272 - 32 = 240 with bit 8 cleared.
                diff = (pixels[pos] | 16843008) -
                       (texPixels[src++] & 16711423);
                // Surviving guard bits mark channels that did not underflow; subtracting them
                // shifted down by 7 from 16843008 builds the keep-mask, which is 16843008 - 131586
                // = 16711422 (upper seven bits of each channel) when none underflowed, while a
                // cleared guard zeroes its whole channel.
                pixels[pos] = diff & 16843008 - ((diff & 16843008) >> 7);
            }

            // dest moves on by stride separately because the inner loop walks pos, leaving dest at
            // the row start.
            src += srcSkip;
            dest += stride;
        }
    }

    // Source position and steps are fixed point with 8 fractional bits
    void drawSpriteScaled(Texture texture, int x, int y, int width, int height,
                          int stepX, int srcOffset, int stepY)
    {
        // rowSkip takes dest from the end of a span to the start of the next row, since the inner
        // loops advance dest themselves.
        int dest = x + y * stride;
        int destEnd = dest + height * stride;
        int rowSkip = stride - width;
        // srcY always starts at 0, so any vertical starting offset must come through srcOffset, a
        // texel index with 8 fractional bits like stepX.
        int srcY = 0;

        // Both branches walk the same fixed-point grid and differ only in how a texel is fetched.
        if (texture.filterMode != 0)
        {
            while (dest < destEnd)
            {
                // srcY & -256 keeps the whole-row part still scaled by 256, so times the texture
                // width it is a row start in the same units as src; e.g. srcY 384 (1.5 rows) and
                // width 64 give 16384, texel 64 after src >> 8.
                int src = srcOffset + (srcY & -256) * texture.width;
                int rowEnd = dest + width;
                // The vertical fraction is constant along one destination row, so it is taken once
                // per row.
                int fracY = srcY & 255;
                int diff;

                for (; dest < rowEnd; src += stepX)
                {
                    // sampleBilinear gets the integer texel index plus the horizontal and vertical
                    // 8-bit fractions; its result goes through the same saturating subtraction as
                    // drawSprite.
                    diff = (pixels[dest] | 16843008) -
                           (texture.sampleBilinear(src >> 8, src & 255,
                                                   fracY) & 16711423);
                    pixels[dest] = diff & 16843008 - ((diff & 16843008) >> 7);
                    ++dest;
                }

                dest += rowSkip;
                // stepY is added once per destination row, so a stepY of 128 reuses each source
                // row for two output rows.
                srcY += stepY;
            }
        }
        else
        {
            int[] texPixels = texture.pixels;

            while (dest < destEnd)
            {
                int src = srcOffset + (srcY & -256) * texture.width;
                int rowEnd = dest + width;

                for (; dest < rowEnd; src += stepX)
                {
                    int diff = (pixels[dest] | 16843008) -
                               (texPixels[src >> 8] & 16711423);
                    pixels[dest] = diff & 16843008 - ((diff & 16843008) >> 7);
                    ++dest;
                }

                dest += rowSkip;
                srcY += stepY;
            }
        }
    }

    // Coordinates are fixed point with 10 fractional bits
    void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2,
                              int u0, int v0, int u1, int v1, int u2, int v2,
                              Texture texture)
    {
        int texWidth = texture.width;
        int[] texPixels = texture.pixels;
        // Upper bound used by the texel-index clamp in every span loop below.
        int lastIndex = texture.width * texture.height;
        // Whole-pixel columns of the vertices, read only by the two rejection tests.
        int px0 = x0 >> 10;
        int px1 = x1 >> 10;
        int px2 = x2 >> 10;

        // All vertices left of the clip area
        if ((px0 - clipX & px1 - clipX & px2 - clipX & Integer.MIN_VALUE) !=
                0)
        {
            // The sign bit survives the AND only if all three differences are negative, i.e. every
            // vertex column is left of clipX; e.g. columns 2, 3, 4 with clipX 5 give -3, -2, -1
            // and the triangle is skipped.
            return;
        }
        // All vertices right of the clip area
        else if ((clipRight - px0 & clipRight - px1 & clipRight - px2 &
                  Integer.MIN_VALUE) != 0)
        {
            // Same sign trick for every column greater than clipRight; a vertex exactly at
            // clipRight does not trigger it.
            return;
        }
        else
        {
            int temp;

            // Sort the vertices by y
            if (y2 < y0)
            {
                temp = y0;
                y0 = y2;
                y2 = temp;
                temp = x0;
                x0 = x2;
                x2 = temp;
                temp = px0;
                px0 = px2;
                px2 = temp;
                temp = u0;
                u0 = u2;
                u2 = temp;
                temp = v0;
                v0 = v2;
                v2 = temp;
            }

            // After the first swap y0 <= y2; this step moves vertex 1 before vertex 0 or after
            // vertex 2 when needed, leaving y0 <= y1 <= y2, with each vertex's x, u and v carried
            // along with its y.
            if (y1 < y0)
            {
                temp = y0;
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
            }
            else if (y1 > y2)
            {
                temp = y1;
                y1 = y2;
                y2 = temp;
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

            // Rows are the integer part of the 10-bit fixed-point y.
            int topRow = y0 >> 10;

            if (topRow > clipBottom)
            {
                // The whole triangle begins below the clip area.
                return;
            }
            else
            {
                int bottomRow = y2 >> 10;

                if (bottomRow < clipY)
                {
                    return;
                }
                else if (topRow == bottomRow)
                {
                    // A triangle whose top and bottom fall in the same row is not drawn; this
                    // return also guarantees y2 - y0 is at least 1 for the reciprocal below.
                    return;
                }
                else
                {
                    // Rows from the triangle top down to clipY; when positive, the upper-half
                    // accumulators jump ahead by this many steps.
                    int skippedRows = clipY - topRow;

                    if (skippedRows > 0)
                    {
                        topRow = clipY;
                    }

                    // bottomRow becomes the exclusive end row, clamped to clipBottom.
                    if (bottomRow - clipBottom > 0)
                    {
                        bottomRow = clipBottom;
                    }

                    // Steps along the long edge from vertex 0 to vertex 2
                    int longRecip = 33554432 / (y2 - y0);
                    // 33554432 is 2 to the 25th, so (dx >> 5) * (2^25 / dy) >> 10 equals dx * 1024
                    // / dy, the x change per whole row; e.g. x0 0, x2 10240, y0 0, y2 20480 give
                    // longRecip 1638 and longStepX (320 * 1638) >> 10 = 511, close to half a pixel
                    // per row.
                    int longStepX = (x2 - x0 >> 5) * longRecip >> 10;
                    int midRow = y1 >> 10;
                    int midDy = y1 - y0;
                    // x on the long edge at vertex 1's height; comparing it with x1 decides which
                    // side the long edge is on.
                    int midX = x0 + (longStepX * midDy >> 10);
                    int spanRecip = 33554432;

                    if (midX != x1)
                    {
                        // Skipped when vertex 1 lies on the long edge, which avoids dividing by
                        // zero for a row of zero width.
                        spanRecip /= midX - x1;
                    }

                    int longStepU = (u2 - u0 >> 5) * longRecip >> 10;
                    int longStepV = (v2 - v0 >> 5) * longRecip >> 10;
                    // Texture coordinates on the long edge at vertex 1's height, interpolated like
                    // midX.
                    int midU = u0 + (longStepU * midDy >> 10);
                    int midV = v0 + (longStepV * midDy >> 10);
                    // Texture steps per pixel along a scanline
                    int spanStepU = (midU - u1 >> 5) * spanRecip >> 10;
                    // u and v vary linearly across the triangle, so one pair of span steps, taken
                    // from the widest row at vertex 1, serves every scanline in both halves.
                    int spanStepV = (midV - v1 >> 5) * spanRecip >> 10;

                    // midX < x1 puts vertex 1 to the right of the long edge.
                    if (midX < x1)
                    {
                        // Long edge on the left
                        if (midRow > topRow)
                        {
                            // Distance in 1/1024 rows from y0 to the next row boundary; e.g. y0
                            // 2560 gives 512, so the edges start half a row's step past vertex 0,
                            // and a y0 exactly on a boundary gives a full 1024.
                            int fraction = 1024 - (y0 & 1023);
                            int leftX = x0 + (fraction * longStepX >> 10);
                            // The short right edge runs from vertex 0 to vertex 1; midDy is
                            // positive here because midRow > topRow means y1 is in a later row
                            // than y0.
                            int rightStepX = (x1 - x0 >> 5) *
                                             (33554432 / midDy) >> 10;
                            int rightX = x0 + (fraction * rightStepX >> 10);
                            // In this case u and v follow the left (long) edge, and each span
                            // starts from them and steps rightward.
                            int u = u0 + (fraction * longStepU >> 10);
                            int v = v0 + (fraction * longStepV >> 10);

                            if (skippedRows > 0)
                            {
                                // Jumps each accumulator straight to clipY with one multiply
                                // instead of looping over hidden rows.
                                leftX += longStepX * skippedRows;
                                rightX += rightStepX * skippedRows;
                                u += longStepU * skippedRows;
                                v += longStepV * skippedRows;
                            }

                            // Offsets into pixels for the current row; the upper half ends at
                            // midRow or at the clipped bottom, whichever comes first.
                            int row = topRow * stride;
                            int rowEnd = midRow < bottomRow ? midRow * stride :
                                         bottomRow * stride;

                            while (row < rowEnd)
                            {
                                int left = leftX >> 10;
                                int right = rightX >> 10;

                                // Spans wholly left of clipX, wholly at or past clipRight, or of
                                // zero width are not drawn, but the edges still advance below.
                                if (right > clipX && left < clipRight &&
                                        left != right)
                                {
                                    int spanU = u;
                                    int spanV = v;

                                    if (left < clipX)
                                    {
                                        // Columns cut off on the left still advance u and v, so
                                        // the first drawn texel matches the unclipped span.
                                        int skip = clipX - left;
                                        spanU += spanStepU * skip;
                                        spanV += spanStepV * skip;
                                        left = clipX;
                                    }

                                    // right is exclusive, so clamping it to clipRight stops just
                                    // before that column.
                                    if (right > clipRight)
                                    {
                                        right = clipRight;
                                    }

                                    for (int column = left; column < right;
                                            ++column)
                                    {
                                        // u and v carry 12 fractional bits, so the shifts give the
                                        // texel column and row of a row-major texture.
                                        int index = (spanU >> 12) +
                                                    (spanV >> 12) * texWidth;
                                        // The mask is -1 only when index is not negative and index
                                        // - lastIndex is negative, otherwise 0, so any index
                                        // outside 0 to lastIndex - 1, lastIndex included, reads
                                        // texel 0; e.g. index -5 reads texel 0 and index 100 reads
                                        // texel 100.
                                        int diff = (pixels[row + column] |
                                                    16843008) -
                                                   (texPixels[index &
                                                              (~(index >> 31) &
                                                               index - lastIndex >> 31)] &
                                                    16711423);
                                        pixels[row + column] =
                                            diff & 16843008 -
                                            ((diff & 16843008) >> 7);
                                        spanU += spanStepU;
                                        spanV += spanStepV;
                                    }
                                }

                                // All accumulators advance once per row whether or not the span
                                // was drawn.
                                leftX += longStepX;
                                rightX += rightStepX;
                                u += longStepU;
                                v += longStepV;
                                row += stride;
                            }

                            // The lower half would start at or below the clipped bottom, so
                            // nothing more is drawn.
                            if (midRow >= bottomRow)
                            {
                                return;
                            }
                        }

                        // Also reached directly when the upper half was skipped because vertex 1
                        // is not below topRow.
                        if (midRow < bottomRow)
                        {
                            // The long edge resumes from midX and the right edge now runs from
                            // vertex 1 to vertex 2; y2 - y1 is positive because midRow < bottomRow
                            // means y2 is in a later row than y1.
                            int fraction = 1024 - (y1 & 1023);
                            int leftX = midX + (fraction * longStepX >> 10);
                            int rightStepX = (x2 - x1 >> 5) *
                                             (33554432 / (y2 - y1)) >> 10;
                            int rightX = x1 + (fraction * rightStepX >> 10);
                            int u = midU + (fraction * longStepU >> 10);
                            int v = midV + (fraction * longStepV >> 10);
                            // Rows of the lower half hidden above clipY; when positive, drawing
                            // starts at clipY with the accumulators advanced to match.
                            int clippedRows = clipY - midRow;

                            if (clippedRows > 0)
                            {
                                leftX += longStepX * clippedRows;
                                rightX += rightStepX * clippedRows;
                                u += longStepU * clippedRows;
                                v += longStepV * clippedRows;
                                midRow = clipY;
                            }

                            int row = midRow * stride;
                            int rowEnd = bottomRow * stride;

                            while (row < rowEnd)
                            {
                                int left = leftX >> 10;
                                int right = rightX >> 10;

                                if (right > clipX && left < clipRight &&
                                        left != right)
                                {
                                    int spanU = u;
                                    int spanV = v;

                                    if (left < clipX)
                                    {
                                        int skip = clipX - left;
                                        spanU += spanStepU * skip;
                                        spanV += spanStepV * skip;
                                        left = clipX;
                                    }

                                    if (right > clipRight)
                                    {
                                        right = clipRight;
                                    }

                                    for (int column = left; column < right;
                                            ++column)
                                    {
                                        int index = (spanU >> 12) +
                                                    (spanV >> 12) * texWidth;
                                        int diff = (pixels[row + column] |
                                                    16843008) -
                                                   (texPixels[index &
                                                              (~(index >> 31) &
                                                               index - lastIndex >> 31)] &
                                                    16711423);
                                        pixels[row + column] =
                                            diff & 16843008 -
                                            ((diff & 16843008) >> 7);
                                        spanU += spanStepU;
                                        spanV += spanStepV;
                                    }
                                }

                                leftX += longStepX;
                                rightX += rightStepX;
                                u += longStepU;
                                v += longStepV;
                                row += stride;
                            }

                            return;
                        }
                    }
                    else
                    {
                        // Long edge on the right
                        if (midRow > topRow)
                        {
                            // With the long edge on the right, the left edge runs from vertex 0 to
                            // vertex 1 and u and v get their own steps along it, because spans are
                            // always filled left to right from the left edge's texture
                            // coordinates.
                            int recip = 33554432 / (y1 - y0);
                            int fraction = 1024 - (y0 & 1023);
                            int leftStepX = (x1 - x0 >> 5) * recip >> 10;
                            int leftX = x0 + (fraction * leftStepX >> 10);
                            int rightX = x0 + (fraction * longStepX >> 10);
                            int stepU = (u1 - u0 >> 5) * recip >> 10;
                            int u = u0 + (fraction * stepU >> 10);
                            int stepV = (v1 - v0 >> 5) * recip >> 10;
                            int v = v0 + (fraction * stepV >> 10);

                            if (skippedRows > 0)
                            {
                                leftX += leftStepX * skippedRows;
                                rightX += longStepX * skippedRows;
                                u += stepU * skippedRows;
                                v += stepV * skippedRows;
                            }

                            int row = topRow * stride;
                            int rowEnd = midRow < bottomRow ? midRow * stride :
                                         bottomRow * stride;

                            while (row < rowEnd)
                            {
                                int left = leftX >> 10;
                                int right = rightX >> 10;

                                // Same span clipping, texel clamp and saturating subtraction as in
                                // the long-left case.
                                if (right > clipX && left < clipRight &&
                                        left != right)
                                {
                                    int spanU = u;
                                    int spanV = v;

                                    if (left < clipX)
                                    {
                                        int skip = clipX - left;
                                        spanU += spanStepU * skip;
                                        spanV += spanStepV * skip;
                                        left = clipX;
                                    }

                                    if (right > clipRight)
                                    {
                                        right = clipRight;
                                    }

                                    for (int column = left; column < right;
                                            ++column)
                                    {
                                        int index = (spanU >> 12) +
                                                    (spanV >> 12) * texWidth;
                                        int diff = (pixels[row + column] |
                                                    16843008) -
                                                   (texPixels[index &
                                                              (~(index >> 31) &
                                                               index - lastIndex >> 31)] &
                                                    16711423);
                                        pixels[row + column] =
                                            diff & 16843008 -
                                            ((diff & 16843008) >> 7);
                                        spanU += spanStepU;
                                        spanV += spanStepV;
                                    }
                                }

                                leftX += leftStepX;
                                // The right edge follows the long edge while u and v follow the
                                // short left edge.
                                rightX += longStepX;
                                u += stepU;
                                v += stepV;
                                row += stride;
                            }

                            if (midRow >= bottomRow)
                            {
                                return;
                            }
                        }

                        if (midRow < bottomRow)
                        {
                            // Lower half: the left edge continues from vertex 1 to vertex 2 with
                            // fresh steps, and the right edge resumes from midX on the long edge.
                            int recip = 33554432 / (y2 - y1);
                            int fraction = 1024 - (y1 & 1023);
                            int leftStepX = (x2 - x1 >> 5) * recip >> 10;
                            int leftX = x1 + (fraction * leftStepX >> 10);
                            int rightX = midX + (fraction * longStepX >> 10);
                            int stepU = (u2 - u1 >> 5) * recip >> 10;
                            int u = u1 + (fraction * stepU >> 10);
                            int stepV = (v2 - v1 >> 5) * recip >> 10;
                            int v = v1 + (fraction * stepV >> 10);
                            int clippedRows = clipY - midRow;

                            if (clippedRows > 0)
                            {
                                leftX += leftStepX * clippedRows;
                                rightX += longStepX * clippedRows;
                                u += stepU * clippedRows;
                                v += stepV * clippedRows;
                                // Drawing starts at the clip top; the accumulators were just
                                // advanced to match.
                                midRow = clipY;
                            }

                            int row = midRow * stride;
                            int rowEnd = bottomRow * stride;

                            while (row < rowEnd)
                            {
                                int left = leftX >> 10;
                                int right = rightX >> 10;

                                if (right > clipX && left < clipRight &&
                                        left != right)
                                {
                                    int spanU = u;
                                    int spanV = v;

                                    if (left < clipX)
                                    {
                                        int skip = clipX - left;
                                        spanU += spanStepU * skip;
                                        spanV += spanStepV * skip;
                                        left = clipX;
                                    }

                                    if (right > clipRight)
                                    {
                                        right = clipRight;
                                    }

                                    for (int column = left; column < right;
                                            ++column)
                                    {
                                        int index = (spanU >> 12) +
                                                    (spanV >> 12) * texWidth;
                                        int diff = (pixels[row + column] |
                                                    16843008) -
                                                   (texPixels[index &
                                                              (~(index >> 31) &
                                                               index - lastIndex >> 31)] &
                                                    16711423);
                                        pixels[row + column] =
                                            diff & 16843008 -
                                            ((diff & 16843008) >> 7);
                                        spanU += spanStepU;
                                        spanV += spanStepV;
                                    }
                                }

                                leftX += leftStepX;
                                rightX += longStepX;
                                u += stepU;
                                v += stepV;
                                row += stride;
                            }

                            return;
                        }
                    }
                }
            }
        }
    }
}

/**
 * Software rasterizer that draws into one shared static int framebuffer, addressed as y * stride +
 * x. fillRect and drawLine add the translate offsets, clip to the clip rectangle and write color.
 * drawTexturedTriangle scans a triangle given in 22.10 fixed point and copies texels from a
 * Texture. All drawing state lives in static fields, so every instance and subclass shares one
 * target, clip and color. Callers set pixels, stride, the clip fields and color before drawing,
 * and subclasses supply sprite drawing through the two abstract methods.
 */
abstract class PixelRenderer {
  static boolean enabled = false;
  static int layerMode = 0;
  /**
   * Target pixels in row-major order; pixel (x, y) is at index y * stride + x, and all three
   * drawing methods write here.
   */
  static int[] pixels = null;
  static short[] layerBuffer = null;
  /**
   * Row width in pixels; fillRect also clamps widths to it so a row cannot run on into the next
   * one.
   */
  static int stride = 0;
  /**
   * Row count of pixels; only fillRect clamps against it.
   */
  static int bufferHeight = 0;
  /**
   * Offsets added to fillRect and drawLine coordinates; drawTexturedTriangle uses its coordinates
   * as given.
   */
  static int translateX = 0;
  static int translateY = 0;
  // clipRight and clipBottom are the clip's right and bottom edges (exclusive).
  static int clipX = 0;
  static int clipRight = 0;
  static int clipY = 0;
  static int clipBottom = 0;
  /**
   * ARGB value; fillRect reads its top byte as alpha, while drawLine and the texel copy ignore it.
   */
  static int color = 0;
  static short layer = 0;

  // Subclass hooks

  abstract void drawSprite(Texture texture, int x, int y, int srcX, int srcY, int width, int height);

  abstract void drawSpriteScaled(Texture texture, int x, int y, int width, int height,
      int stepX, int srcX, int stepY);

  // fillRect: clip rectangle and fill with color
  void fillRect(int x, int y, int width, int height) {
    int px = x + translateX;
    int py = y + translateY;
    // A start left of clipX shrinks the width by the overhang, e.g. clipX 0, x -10, width 30 gives
    // px 0, width 20; a start past clipRight draws nothing.
    if (px < clipX) {
      width += px - clipX;
      px = clipX;
    } else if (px > clipRight) return;
    // A negative distance to the exclusive right edge trims the width; e.g. clipRight 100, px 90,
    // width 20 leaves width 10.
    int overClipX = clipRight - (px + width);
    if (overClipX < 0) width += overClipX;
    if (py < clipY) {
      height += py - clipY;
      py = clipY;
    } else if (py > clipBottom) return;
    int overClipY = clipBottom - (py + height);
    if (overClipY < 0) height += overClipY;
    // Also trims against the buffer's own right and bottom edges, for a clip rectangle that
    // extends past them.
    int overStride = stride - (px + width);
    if (overStride < 0) width += overStride;
    int overBuffer = bufferHeight - (py + height);
    if (overBuffer < 0) height += overBuffer;
    // A width or height at or below zero after clipping gives rowEnd <= index or end <= index, so
    // the loops draw nothing.
    int index = py * stride + px;
    int end = index + stride * height;
    int alpha = (color >> 24) & 0xFF;
    // Alpha of 16 or below matches neither branch, so nothing is drawn.
    if (alpha >= 220) {
      // Nearly opaque: direct write
      for (; index < end; index += stride) {
        int rowEnd = index + width;
        for (int p = index; p < rowEnd; p++) {
          pixels[p] = color;
        }
      }
    } else if (alpha > 16) {
      // Semi-transparent: alpha blend
      int blend = color & 0xFEFEFE;
      for (; index < end; index += stride) {
        int rowEnd = index + width;
        for (int p = index; p < rowEnd; p++) {
          // Clearing each channel's low bit lets two channels be added without a carry into the
          // next one, so the shift halves every channel at once: 0x00FE00 plus 0x0000FE gives
          // 0x007F7F. The top byte is masked off, so blended pixels end with alpha 0.
          int existing = pixels[p] & 0xFEFEFE;
          pixels[p] = (existing + blend) >> 1;
        }
      }
    }
  }

  // drawLine: draw a line with configurable thickness
  void drawLine(int x0, int y0, int x1, int y1, int thickness) {
    int px0 = x0 + translateX;
    int px1 = x1 + translateX;
    int py0 = y0 + translateY;
    int py1 = y1 + translateY;
    // Orders the endpoints left to right, so the horizontal clipping and the column loops can
    // assume px0 <= px1.
    if (px1 < px0) {
      int tmpX = px0;
      px0 = px1;
      px1 = tmpX;
      int tmpY = py0;
      py0 = py1;
      py1 = tmpY;
    }
    // Insetting the clip bounds by half the thickness keeps the centre line far enough from the
    // edges for the band of thickness pixels drawn across it.
    int half = thickness >> 1;
    int minX = clipX + half;
    int maxX = clipRight - half;
    int minY = clipY + half;
    int maxY = clipBottom - half;
    // Both ends lie outside on the same side, so there is nothing to draw.
    if (px0 >= maxX || px1 < minX) return;
    if (px0 < minX) {
      // Moves the left end to minX along the line using an 8-bit fraction of the span. E.g. from
      // (0,0) to (100,50) with minX 10: the fraction is (10 << 8) / 100 = 25, and y gains 50 * 25
      // >> 8 = 4. px1 - px0 is positive here because px1 >= minX > px0.
      py0 += ((py1 - py0) * ((minX - px0 << 8) / (px1 - px0))) >> 8;
      px0 = minX;
    }
    if (px1 >= maxX) {
      // Does the same for the right end, pulled to maxX - 1 because maxX is exclusive.
      py1 += ((py0 - py1) * ((px1 - maxX - 1 << 8) / (px1 - px0))) >> 8;
      px1 = maxX - 1;
    }
    // This branch takes lines that rise as x grows; the else branch takes falling or flat ones,
    // and each clips vertically against its own upper and lower endpoint.
    if (py1 < py0) {
      if (py0 < minY || py1 >= maxY) return;
      if (py1 < minY) {
        // Moves the upper end (py1) down to minY and slides its x back toward px0 by the same
        // 8-bit fraction.
        int slope = (minY - py1 << 8) / (py0 - py1);
        py1 = minY;
        px1 += (px0 - px1) * slope >> 8;
      }
      if (py0 >= maxY) {
        int slope = (py0 - maxY - 1 << 8) / (py0 - py1);
        py0 = maxY - 1;
        px0 += (px1 - px0) * slope >> 8;
      }
      int dy = py0 - py1;
      int dx = px1 - px0;
      // A line more horizontal than vertical steps one column at a time and carries y in 24.8
      // fixed point; otherwise it steps one row at a time and carries x.
      if (dx >= dy) {
        // Both deltas are zero here, so the line is a single point and nothing is drawn.
        if (dx == 0) return;
        int startY = py0 - half;
        // The step is negative because y decreases as x advances here.
        int step = -(dy << 8) / dx;
        int acc = startY << 8;
        for (int px = px0; px < px1; px++) {
          for (int k = 0; k < thickness; k++) {
            // Each column gets thickness pixels stacked downward from the centre y minus half;
            // column px1 itself is not drawn.
            pixels[((acc >> 8) + k) * stride + px] = color;
          }
          acc += step;
        }
      } else {
        if (dy == 0) return;
        int startX = px0 - half;
        int step = (dx << 8) / dy;
        int acc = startX << 8;
        // Walks rows upward from py0 to just before py1, placing thickness pixels to the right
        // starting at x minus half.
        for (int py = py0; py > py1; py--) {
          for (int k = 0; k < thickness; k++) {
            pixels[py * stride + (acc >> 8) + k] = color;
          }
          acc += step;
        }
      }
    } else {
      if (py1 < minY || py0 >= maxY) return;
      if (py0 < minY) {
        int slope = (minY - py0 << 8) / (py1 - py0);
        py0 = minY;
        px0 += (px1 - px0) * slope >> 8;
      }
      if (py1 >= maxY) {
        int slope = (py1 - maxY - 1 << 8) / (py1 - py0);
        py1 = maxY - 1;
        px1 += (px0 - px1) * slope >> 8;
      }
      int dy = py1 - py0;
      int dx = px1 - px0;
      if (dx >= dy) {
        if (dx == 0) return;
        int startY = py0 - half;
        // E.g. (0,0) to (10,5): step is (5 << 8) / 10 = 128, so columns 0..9 get rows
        // 0,0,1,1,2,2,3,3,4,4.
        int step = (dy << 8) / dx;
        int acc = startY << 8;
        for (int px = px0; px < px1; px++) {
          for (int k = 0; k < thickness; k++) {
            pixels[((acc >> 8) + k) * stride + px] = color;
          }
          acc += step;
        }
      } else {
        if (dy == 0) return;
        int startX = px0 - half;
        int step = (dx << 8) / dy;
        int acc = startX << 8;
        // Steep case: one row at a time, from py0 to just before py1.
        for (int py = py0; py < py1; py++) {
          for (int k = 0; k < thickness; k++) {
            pixels[py * stride + (acc >> 8) + k] = color;
          }
          acc += step;
        }
      }
    }
  }

  // Draw an affine-textured triangle (coordinates in 22.10 fixed point);
  // texels without the top bit set are skipped
  void drawTexturedTriangle(int x0, int y0, int x1, int y1, int x2, int y2, int u0, int v0,
      int u1, int v1, int u2, int v2, Texture texture) {
    int texWidth = texture.width;
    int[] texels = texture.pixels;
    // Texel count, used to send any out-of-range lookup to index 0.
    int texelLimit = texture.width * texture.height;
    // Whole-pixel columns of the vertices, used only for the horizontal rejection below.
    int cx0 = x0 >> 10;
    int cx1 = x1 >> 10;
    int cx2 = x2 >> 10;
    // The AND of the three differences keeps its sign bit only when all are negative, meaning
    // every vertex is left of clipX; the next test does the same for every vertex right of
    // clipRight.
    if ((cx0 - clipX & cx1 - clipX & cx2 - clipX & 0x80000000) != 0) return;
    if ((clipRight - cx0 & clipRight - cx1 & clipRight - cx2 & 0x80000000) != 0) return;
    // Sort vertices by y
    if (y2 < y0) {
      int tmpY = y0;
      y0 = y2;
      y2 = tmpY;
      int tmpX = x0;
      x0 = x2;
      x2 = tmpX;
      int tmpCx = cx0;
      cx0 = cx2;
      cx2 = tmpCx;
      int tmpU = u0;
      u0 = u2;
      u2 = tmpU;
      int tmpV = v0;
      v0 = v2;
      v2 = tmpV;
    }
    // With y0 <= y2 from the first swap, one more swap of either the first or the last pair gives
    // y0 <= y1 <= y2, and each swap carries x, u and v along.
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
    int topRow = y0 >> 10;
    if (topRow > clipBottom) return;
    int bottomRow = y2 >> 10;
    if (bottomRow < clipY) return;
    // A triangle that starts and ends in one row draws nothing; passing this test before clamping
    // also guarantees y2 > y0 for the division below.
    if (topRow == bottomRow) return;
    // Rows above the clip are not drawn; instead, the edge accumulators are advanced past them
    // later.
    int topOverhang = clipY - topRow;
    if (topOverhang > 0) {
      topRow = clipY;
    }
    if (bottomRow - clipBottom > 0) {
      bottomRow = clipBottom;
    }
    // Edge gradients (long edge: v0-v2)
    int invLong = (1 << 25) / (y2 - y0);
    // invLong is 2^25 over the long edge's height, and shifting the delta right by 5 first keeps
    // the product within 32 bits; together they give the x change per pixel row in 22.10. E.g. dx
    // 10240, dy 20480: invLong is 1638, and (320 * 1638) >> 10 = 511, about half a pixel per row.
    int dxLong = (x2 - x0 >> 5) * invLong >> 10;
    int midRow = y1 >> 10;
    int midDy = y1 - y0;
    // Point on the long edge level with the middle vertex; the horizontal distance from it to x1
    // is the widest scanline.
    int midX = x0 + (dxLong * midDy >> 10);
    // Reciprocal of that width; a zero width keeps 2^25, so no division by zero occurs.
    int invShort = 1 << 25;
    if (midX != x1) {
      invShort /= midX - x1;
    }
    int duLong = (u2 - u0 >> 5) * invLong >> 10;
    int dvLong = (v2 - v0 >> 5) * invLong >> 10;
    int midU = u0 + (duLong * midDy >> 10);
    int midV = v0 + (dvLong * midDy >> 10);
    // Per-pixel u and v steps along a scanline, taken from the texture difference across the
    // widest span; every row uses the same steps, which makes the mapping affine.
    int spanDu = (midU - u1 >> 5) * invShort >> 10;
    int spanDv = (midV - v1 >> 5) * invShort >> 10;
    // When the long edge lies left of the middle vertex, spans run from the long edge to the two
    // short edges, and u and v are tracked along the long edge.
    if (midX < x1) {
      // Left-side edge split at midpoint
      if (midRow > topRow) {
        // Distance from y0 to the next row boundary, used to move each edge from the vertex down
        // to that row; y0 of 1536 (1.5 rows) gives frac 512, half of one row's step.
        int frac = 1024 - (y0 & 1023);
        int stepXLong = dxLong;
        int xLong = x0 + (frac * stepXLong >> 10);
        // Gradient of the upper short edge from vertex 0 to vertex 1; midDy is positive here
        // because midRow > topRow.
        int dxShort = (x1 - x0 >> 5) * ((1 << 25) / midDy) >> 10;
        int stepXShort = dxShort;
        int xShort = x0 + (frac * stepXShort >> 10);
        int stepULong = duLong;
        int uLong = u0 + (frac * stepULong >> 10);
        int stepVLong = dvLong;
        int vLong = v0 + (frac * stepVLong >> 10);
        // Rows are walked as buffer offsets (row * stride), stopping at the middle row or the
        // clamped bottom, whichever comes first.
        int rowStart = topRow * stride;
        int rowEnd;
        if (midRow < bottomRow) {
          rowEnd = midRow * stride;
        } else {
          rowEnd = bottomRow * stride;
        }
        // Advances every accumulator by the skipped rows at once instead of stepping through them.
        if (topOverhang > 0) {
          xLong += stepXLong * topOverhang;
          xShort += stepXShort * topOverhang;
          uLong += stepULong * topOverhang;
          vLong += stepVLong * topOverhang;
        }
        for (; rowStart < rowEnd; rowStart += stride) {
          int xStart = xLong >> 10;
          int xEnd = xShort >> 10;
          // Skips spans wholly left or right of the clip, and empty spans; xEnd is exclusive.
          if (xEnd > clipX && xStart < clipRight && xStart != xEnd) {
            int u = uLong;
            int v = vLong;
            // Clipping the left end also advances u and v by the skipped pixels, so the texture
            // stays aligned.
            if (xStart < clipX) {
              int skip = clipX - xStart;
              u += spanDu * skip;
              v += spanDv * skip;
              xStart = clipX;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              // u and v carry 12 fraction bits; the lookup reads column u of row v in the texture.
              int idx = (u >> 12) + (v >> 12) * texWidth;
              // The mask is all ones only when 0 <= idx < texelLimit (both shifted terms are -1)
              // and zero otherwise, so out-of-range lookups read texel 0.
              int texel = texels[idx & ((((idx - texelLimit) >> 31) & ~(idx >> 31)))];
              // Branchless select: texel >> 31 is -1 when the top bit is set, which makes the
              // pixel equal texel, and 0 otherwise, which adds nothing.
              pixels[rowStart + xStart] += texel - pixels[rowStart + xStart] & texel >> 31;
              u += spanDu;
              v += spanDv;
            }
          }
          xLong += stepXLong;
          xShort += stepXShort;
          uLong += stepULong;
          vLong += stepVLong;
        }
        // The lower half lies below the clip, so the triangle is finished.
        if (midRow >= bottomRow) {
          return;
        }
      }
      // Lower half: the long edge continues from midX, and the short edge runs from vertex 1 to
      // vertex 2; this is also reached when the upper half spans no rows.
      if (midRow < bottomRow) {
        int frac = 1024 - (y1 & 1023);
        int stepXLong = dxLong;
        int xLong = midX + (frac * stepXLong >> 10);
        // y2 > y1 holds here because midRow < bottomRow.
        int dxShort = (x2 - x1 >> 5) * ((1 << 25) / (y2 - y1)) >> 10;
        int stepXShort = dxShort;
        int xShort = x1 + (frac * stepXShort >> 10);
        int stepULong = duLong;
        int uLong = midU + (frac * stepULong >> 10);
        int stepVLong = dvLong;
        int vLong = midV + (frac * stepVLong >> 10);
        // Skips lower-half rows above the clip; midRow can be above clipY when the upper half was
        // clipped entirely.
        int overhang = clipY - midRow;
        if (overhang > 0) {
          xLong += stepXLong * overhang;
          xShort += stepXShort * overhang;
          uLong += stepULong * overhang;
          vLong += stepVLong * overhang;
          midRow = clipY;
        }
        int rowStart = midRow * stride;
        int rowEnd = bottomRow * stride;
        for (; rowStart < rowEnd; rowStart += stride) {
          int xStart = xLong >> 10;
          int xEnd = xShort >> 10;
          if (xEnd > clipX && xStart < clipRight && xStart != xEnd) {
            int u = uLong;
            int v = vLong;
            if (xStart < clipX) {
              int skip = clipX - xStart;
              u += spanDu * skip;
              v += spanDv * skip;
              xStart = clipX;
            }
            if (xEnd > clipRight) {
              xEnd = clipRight;
            }
            for (; xStart < xEnd; xStart++) {
              int idx = (u >> 12) + (v >> 12) * texWidth;
              int texel = texels[idx & ((((idx - texelLimit) >> 31) & ~(idx >> 31)))];
              pixels[rowStart + xStart] += texel - pixels[rowStart + xStart] & texel >> 31;
              u += spanDu;
              v += spanDv;
            }
          }
          xLong += stepXLong;
          xShort += stepXShort;
          uLong += stepULong;
          vLong += stepVLong;
        }
        // Returning here keeps the lower-half block at the end from running for this orientation.
        return;
      }
    } else if (midRow > topRow) {
      // Right-side edge split at midpoint
      int invMid = (1 << 25) / midDy;
      // The middle vertex is left of or level with the long edge, so spans start on the short
      // edges and u and v are interpolated along those edges instead.
      int frac = 1024 - (y0 & 1023);
      int dxMid = (x1 - x0 >> 5) * invMid >> 10;
      int stepXShort = dxMid;
      int xShort = x0 + (frac * dxMid >> 10);
      int stepXLong = dxLong;
      int xLong = x0 + (frac * dxLong >> 10);
      int duMid = (u1 - u0 >> 5) * invMid >> 10;
      int stepUShort = duMid;
      int uShort = u0 + (frac * duMid >> 10);
      int dvMid = (v1 - v0 >> 5) * invMid >> 10;
      int stepVShort = dvMid;
      int vShort = v0 + (frac * dvMid >> 10);
      int rowStart = topRow * stride;
      int rowEnd;
      if (midRow < bottomRow) {
        rowEnd = midRow * stride;
      } else {
        rowEnd = bottomRow * stride;
      }
      if (topOverhang > 0) {
        xShort += stepXShort * topOverhang;
        xLong += stepXLong * topOverhang;
        uShort += stepUShort * topOverhang;
        vShort += stepVShort * topOverhang;
      }
      for (; rowStart < rowEnd; rowStart += stride) {
        // Spans run from the short edge to the long edge here, the reverse of the first branch.
        int xStart = xShort >> 10;
        int xEnd = xLong >> 10;
        if (xEnd > clipX && xStart < clipRight && xStart != xEnd) {
          int u = uShort;
          int v = vShort;
          if (xStart < clipX) {
            int skip = clipX - xStart;
            u += spanDu * skip;
            v += spanDv * skip;
            xStart = clipX;
          }
          if (xEnd > clipRight) {
            xEnd = clipRight;
          }
          for (; xStart < xEnd; xStart++) {
            int idx = (u >> 12) + (v >> 12) * texWidth;
            int texel = texels[idx & ((((idx - texelLimit) >> 31) & ~(idx >> 31)))];
            pixels[rowStart + xStart] += texel - pixels[rowStart + xStart] & texel >> 31;
            u += spanDu;
            v += spanDv;
          }
        }
        xShort += stepXShort;
        xLong += stepXLong;
        uShort += stepUShort;
        vShort += stepVShort;
      }
      // The lower half is clipped away, so there is nothing more to draw.
      if (midRow >= bottomRow) {
        return;
      }
    }
    // Only the second orientation reaches this with rows left, because the first branch either
    // returns or has midRow >= bottomRow; u and v follow the edge from vertex 1 to vertex 2.
    if (midRow < bottomRow) {
      int invLow = (1 << 25) / (y2 - y1);
      int frac = 1024 - (y1 & 1023);
      int dxLow = (x2 - x1 >> 5) * invLow >> 10;
      int stepXShort = dxLow;
      int xShort = x1 + (frac * dxLow >> 10);
      int stepXLong = dxLong;
      int xLong = midX + (frac * stepXLong >> 10);
      int duLow = (u2 - u1 >> 5) * invLow >> 10;
      int stepUShort = duLow;
      int uShort = u1 + (frac * duLow >> 10);
      int dvLow = (v2 - v1 >> 5) * invLow >> 10;
      int stepVShort = dvLow;
      int vShort = v1 + (frac * dvLow >> 10);
      // Same skipping of rows above the clip as in the first branch's lower half.
      int overhang = clipY - midRow;
      if (overhang > 0) {
        xShort += stepXShort * overhang;
        xLong += stepXLong * overhang;
        uShort += stepUShort * overhang;
        vShort += stepVShort * overhang;
        midRow = clipY;
      }
      int rowStart = midRow * stride;
      int rowEnd = bottomRow * stride;
      for (; rowStart < rowEnd; rowStart += stride) {
        int xStart = xShort >> 10;
        int xEnd = xLong >> 10;
        if (xEnd > clipX && xStart < clipRight && xStart != xEnd) {
          int u = uShort;
          int v = vShort;
          if (xStart < clipX) {
            int skip = clipX - xStart;
            u += spanDu * skip;
            v += spanDv * skip;
            xStart = clipX;
          }
          if (xEnd > clipRight) {
            xEnd = clipRight;
          }
          for (; xStart < xEnd; xStart++) {
            int idx = (u >> 12) + (v >> 12) * texWidth;
            int texel = texels[idx & ((((idx - texelLimit) >> 31) & ~(idx >> 31)))];
            pixels[rowStart + xStart] += texel - pixels[rowStart + xStart] & texel >> 31;
            u += spanDu;
            v += spanDv;
          }
        }
        xShort += stepXShort;
        xLong += stepXLong;
        uShort += stepUShort;
        vShort += stepVShort;
      }
    }
  }}

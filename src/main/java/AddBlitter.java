/**
 * Adds texture colours onto the renderer's packed-RGB pixel array, for plain sprites, for scaled
 * sprites and for affine-textured triangles. Every method blends the same way. Each channel is
 * masked to 7 high bits and the two masked values are added, so one channel's overflow carries
 * into the cleared bit above it. That carry is then turned into a saturated channel value. The
 * sprite methods do no clipping. The triangle rasterizer clips against clipX, clipRight, clipY and
 * clipBottom and walks rows of the pixel array by stride.
 */
class AddBlitter extends PixelRenderer {
   /* additive blitter; channel overflow is clamped approximately */

   void drawSprite(Texture t, int x, int y, int sx, int sy, int w, int h) {
      // i is the first destination pixel and j the start of the row just past the last, so the
      // outer loop runs h rows; nothing is clipped, so the caller must keep every row inside both
      // arrays.
      int i = y * stride + x,
              j = i + stride * h;
      int k = sx + sy * t.width,
              s = t.width - w;
      int[] data = t.pixels;
      while (i < j) {
         int p = i,
                 q = i + w;
         while (p < q) {
            int v = (pixels[p] & 0xFEFEFE) + (data[k] & 0xFEFEFE);
            // Each carry lands on bit 8, 16 or 24; shifted down by 7 and subtracted from
            // 0x01010100, it ORs at least 0xFE into the channel that overflowed, so blue 0xF0 +
            // 0x20 = 0x110 saturates to 0xFE or 0xFF; the OR also sets bits 8, 16 and 24.
            v |= 0x01010100 - ((v & 0x01010100) >> 7);
            pixels[p] = v;
            p++;
            k++;
         }
         k += s;
         i += stride;
      }
   }

   /**
    * srcX, stepX and stepY carry 8 fractional bits; k is the source row in the same format,
    * starting at 0 and growing by stepY per output row.
    */
   void drawSpriteScaled(Texture t, int x, int y, int w, int h, int stepX, int srcX, int stepY) {
      int i = x + y * stride,
              j = i + h * stride,
              k = 0, q, v,
              s = stride - w;
      int c, u, v0, v1;
      if (t.filterMode != 0) {
         // row loop
         while (i < j) {
            // The low byte of k is the vertical fraction handed to the bilinear sampler.
            v1 = k & 0xFF;
            // Masking k to whole rows and multiplying by width gives the row start, still scaled
            // by 256; with width 64 and k 0x280 (row 2.5) the term is 0x8000, and q >> 8 is index
            // 128.
            q = srcX + (k & 0xFFFFFF00) * t.width;
            v = i + w;
            // column loop
            while (i < v) {
               c = (pixels[i] & 0xFEFEFE);
               // q >> 8 is the texel index and q & 0xFF the horizontal fraction.
               v0 = t.sampleBilinear(q >> 8, q & 0xFF, v1) & 0xFEFEFE;
               u = c + v0;
               u |= 0x01010100 - ((u & 0x01010100) >> 7);
               pixels[i] = u;

               q += stepX;
               i++;
            }
            // advance to next row in pixel space
            i += s;
            k += stepY;
         }
      }
      else {
         // texture fill, no sampling
         int[] data = t.pixels;
         // row loop
         while (i < j) {
            q = srcX + (k & 0xFFFFFF00) * t.width;
            v = i + w;
            // column loop
            while (i < v) {
               c = (pixels[i] & 0xFEFEFE);
               // Without filtering the nearest texel is taken by dropping q's fraction.
               v0 = data[q >> 8] & 0xFEFEFE;
               u = c + v0;
               u |= 0x01010100 - ((u & 0x01010100) >> 7);
               pixels[i] = u;

               // advance to next column in texture space
               q += stepX;
               i++;
            }
            // advance to next row in pixel space
            i += s;
            k += stepY;
         }
      }
   }

   void drawTexturedTriangle(int x0, int y0,
                             int x1, int y1,
                             int x2, int y2,
                             int u0, int v0,
                             int u1, int v1,
                             int u2, int v2,
                             Texture tex) {

      // additive texture-mapped triangle; coordinates carry 10 fractional bits
      int k;
      // Vertex positions and u, v carry 10 fractional bits; u and v are read with 12 fractional
      // bits when texels are fetched.
      int sw = tex.width;

      int[] data = tex.pixels;

      // maxidx bounds the texel index in the fetch mask below.
      int maxidx = tex.width * tex.height;

      int px0 = x0 >> 10,
              px1 = x1 >> 10,
              px2 = x2 >> 10;

      // reject triangles entirely left or right of the clip area
      if (((px0 - clipX) & (px1 - clipX) & (px2 - clipX) & 0x80000000) != 0) {
         return;
      }
      // ANDing the three differences keeps the sign bit only when all are negative, here meaning
      // every vertex column lies past clipRight.
      if (((clipRight - px0) & (clipRight - px1) & (clipRight - px2) & 0x80000000) != 0) {
         return;
      }

      // reorder points by Y
      if (y2 < y0) {
         k = y0;
         y0 = y2;
         y2 = k;

         k = x0;
         x0 = x2;
         x2 = k;

         k = px0;
         px0 = px2;
         px2 = k;

         k = u0;
         u0 = u2;
         u2 = k;

         k = v0;
         v0 = v2;
         v2 = k;
      }

      // After the first swap y0 <= y2, so one more swap of the middle vertex with either end
      // leaves y0 <= y1 <= y2.
      if (y1 < y0) {
         k = y0;
         y0 = y1;
         y1 = k;

         k = x0;
         x0 = x1;
         x1 = k;

         k = u0;
         u0 = u1;
         u1 = k;

         k = v0;
         v0 = v1;
         v1 = k;
      }
      else if (y1 > y2) {
         k = y1;
         y1 = y2;
         y2 = k;

         k = x1;
         x1 = x2;
         x2 = k;

         k = u1;
         u1 = u2;
         u2 = k;

         k = v1;
         v1 = v2;
         v2 = k;
      }

      int i0 = y0 >> 10,
              i1 = y1 >> 10,
              i2 = y2 >> 10;
      if (i0 > clipBottom) return;
      if (i2 < clipY) return;
      // Besides skipping zero-height triangles, this keeps y2 - y0 nonzero for the division below.
      if (i0 == i2) return;

      int h0 = i0, h1 = i2;
      int dh0;
      // dh0 counts the rows above clipY that the edge walkers must skip.
      if ((dh0 = clipY - h0) > 0) {
         h0 = clipY;
      }
      if (h1 - clipBottom > 0) {
         h1 = clipBottom;
      }

      // sy is 2^25, so sy / dy is a scaled reciprocal of the edge height.
      int sy = 1024 * (1 << 15);
      int sd0 = sy / (y2 - y0);
      // The shift by 5 before the multiply and by 10 after remove 2^15 of that scale, leaving x
      // per row with 10 fractional bits: dx 10240 over dy 20480 gives sd0 1638 and dx0 511, about
      // half a pixel per row.
      int dx0 = ((x2 - x0) >> 5) * (sd0) >> 10;
      int v03 = y1 - y0;
      // x3 is where the long edge crosses the middle vertex's height.
      int x3 = x0 + ((dx0 * v03) >> 10);

      // sd1 is a reciprocal of the span width at the middle row; a zero width uses sy, which
      // avoids dividing by zero.
      int sd1 = (x3 == x1) ? sy : sy / (x3 - x1);

      int du0 = ((u2 - u0) >> 5) * sd0 >> 10;
      int dv0 = ((v2 - v0) >> 5) * sd0 >> 10;
      int ut = u0 + (v03 * du0 >> 10);
      int vt = v0 + (v03 * dv0 >> 10);

      // du1 and dv1 are the per-pixel texture steps along a span, the same for every row.
      int du1 = ((ut - u1) >> 5) * sd1 >> 10;
      int dv1 = ((vt - v1) >> 5) * sd1 >> 10;

      // When x3 < x1, the long edge is the left edge, so span starts and their u, v follow dx0,
      // du0 and dv0.
      if (x3 < x1) {
         // long edge on the left

         if (i1 > h0) {
            // mu is the distance from y0 to the next whole row, so the first sample lands on a row
            // boundary.
            int mu = 1024 - (y0 & 1023);
            // i1 > h0 >= i0 here, so y1 - y0 is positive.
            int sd00 = sy / (y1 - y0);
            int dx1 = ((x1 - x0) >> 5) * sd00 >> 10;

            int x0a = x0 + (mu * dx0 >> 10),
                    x1a = x0 + (mu * dx1 >> 10);
            int u0a = u0 + (mu * du0 >> 10), v0a = v0 + (mu * dv0 >> 10);

            if (dh0 > 0) {
               x0a += dx0 * dh0;
               x1a += dx1 * dh0;
               u0a += du0 * dh0;
               v0a += dv0 * dh0;
            }

            // fill upper triangle
            int q0 = h0 * stride,
                    height = ((i1 < h1) ? i1 : h1) * stride;

            while (q0 < height) {
               int xa0 = (x0a >> 10);
               int xa1 = (x1a >> 10);

               int u, v;
               int b;

               // Rows whose span is empty or wholly outside clipX..clipRight are skipped but still
               // advance the edges.
               if (xa1 > clipX && xa0 < (clipRight)
                       && xa0 != xa1) {
                  u = u0a;
                  v = v0a;

                  // Clipping the left end steps u and v by the same number of pixels so the
                  // texture stays aligned.
                  if (xa0 < clipX) {
                     b = clipX - xa0;
                     xa0 += b;
                     u += b * du1;
                     v += b * dv1;
                  }
                  if (xa1 > clipRight) {
                     xa1 = clipRight;
                  }
                  while (xa0 < xa1) {
                     // The mask that follows is all ones only when 0 <= b < maxidx, so b -5 or b
                     // maxidx reads texel 0.
                     b = (u >> 12) + (v >> 12) * sw;
                     // out-of-range texel indices fall back to 0
                     k = (pixels[q0 + xa0] & 0xFEFEFE)
                             + (data[b & (~(b >> 31) & ((b - maxidx) >> 31))] & 0xFEFEFE);
                     pixels[q0 + xa0] = (k | (0x01010100 - ((k & 0x01010100) >> 7)));
                     u += du1;
                     v += dv1;
                     xa0++;
                  }
               }
               x0a += dx0;
               x1a += dx1;
               u0a += du0;
               v0a += dv0;
               q0 += stride;
            }
            // If the middle row is at or below the clipped bottom, the lower half has no visible
            // rows.
            if (i1 >= h1) return;
         }


         if (i1 < h1) {
            // The lower half restarts the short edge at vertex 1; the long edge resumes from x3,
            // ut and vt.
            int mu = 1024 - (y1 & 1023);
            int sd00 = sy / (y2 - y1);
            int dx1 = ((x2 - x1) >> 5) * sd00 >> 10;

            int x0a = x3 + (mu * dx0 >> 10),
                    x1a = x1 + (mu * dx1 >> 10);
            int u0a = ut + ((mu * du0) >> 10),
                    v0a = vt + ((mu * dv0) >> 10);

            // The middle row may still be above clipY, so the walkers skip dh1 rows and the fill
            // starts at clipY.
            int dh1 = clipY - i1;
            if (dh1 > 0) {
               x0a += dx0 * dh1;
               x1a += dx1 * dh1;
               u0a += du0 * dh1;
               v0a += dv0 * dh1;
               i1 = clipY;
            }

            // fill lower triangle
            int q0 = i1 * stride,
                    height = h1 * stride;

            while (q0 < height) {
               int xa0 = (x0a >> 10);
               int xa1 = (x1a >> 10);

               int u, v;
               int b;

               if (xa1 > clipX && xa0 < (clipRight)
                       && xa0 != xa1) {
                  u = u0a;
                  v = v0a;

                  if (xa0 < clipX) {
                     b = clipX - xa0;
                     xa0 += b;
                     u += (b * du1);
                     v += b * dv1;
                  }
                  if (xa1 > clipRight) {
                     xa1 = clipRight;
                  }

                  while (xa0 < xa1) {
                     b = (u >> 12) + (v >> 12) * sw;
                     k = (pixels[q0 + xa0] & 0xFEFEFE)
                             + (data[b & (~(b >> 31) & ((b - maxidx) >> 31))] & 0xFEFEFE);
                     pixels[q0 + xa0] = (k | (0x01010100 - ((k & 0x01010100) >> 7)));
                     u += du1;
                     v += dv1;
                     xa0++;
                  }

               }
               x0a += dx0;
               x1a += dx1;
               u0a += du0;
               v0a += dv0;
               q0 += stride;
            }
         }
      }
      else {
         // long edge on the right

         if (i1 > h0) {
            // With the long edge on the right, the short edge forms the span starts, so u and v
            // are interpolated along it with du00 and dv00.
            int sd00 = sy / (y1 - y0);
            int mu = 1024 - (y0 & 1023);
            int dx00 = ((x1 - x0) >> 5) * sd00 >> 10;

            int x0a = x0 + (mu * dx00 >> 10),
                    x1a = x0 + (mu * dx0 >> 10);

            int du00 = ((u1 - u0) >> 5) * sd00 >> 10,
                    dv00 = ((v1 - v0) >> 5) * sd00 >> 10;
            int u0a = u0 + (mu * du00 >> 10), v0a = v0 + (mu * dv00 >> 10);

            if (dh0 > 0) {
               x0a += dx00 * dh0;
               x1a += dx0 * dh0;
               u0a += du00 * dh0;
               v0a += dv00 * dh0;
            }

            // fill upper triangle
            int q0 = h0 * stride,
                    height = ((i1 < h1) ? i1 : h1) * stride;

            while (q0 < height) {
               int xa0 = (x0a >> 10);
               int xa1 = (x1a >> 10);

               int u, v;
               int b;

               if (xa1 > clipX && xa0 < (clipRight)
                       && xa0 != xa1) {
                  u = u0a;
                  v = v0a;

                  if (xa0 < clipX) {
                     b = clipX - xa0;
                     xa0 += b;
                     u += b * du1;
                     v += b * dv1;
                  }
                  if (xa1 > clipRight) {
                     xa1 = clipRight;
                  }
                  while (xa0 < xa1) {
                     b = (u >> 12) + (v >> 12) * sw;
                     k = (pixels[q0 + xa0] & 0xFEFEFE)
                             + (data[b & (~(b >> 31) & ((b - maxidx) >> 31))] & 0xFEFEFE);
                     pixels[q0 + xa0] = (k | (0x01010100 - ((k & 0x01010100) >> 7)));
                     u += du1;
                     v += dv1;
                     xa0++;
                  }
               }
               x0a += dx00;
               x1a += dx0;
               u0a += du00;
               v0a += dv00;
               q0 += stride;
            }
            if (i1 >= h1) return;
         }

         if (i1 < h1) {
            int sd00 = sy / (y2 - y1);
            int mu = 1024 - (y1 & 1023);
            int dx00 = ((x2 - x1) >> 5) * sd00 >> 10;

            // The lower short edge runs from vertex 1 to vertex 2 on the left, beside the long
            // edge resumed from x3.
            int x0a = x1 + (mu * dx00 >> 10),
                    x1a = x3 + (mu * dx0 >> 10);

            int du00 = ((u2 - u1) >> 5) * sd00 >> 10,
                    dv00 = ((v2 - v1) >> 5) * sd00 >> 10;
            int u0a = u1 + ((mu * du00) >> 10),
                    v0a = v1 + ((mu * dv00) >> 10);

            int dh1 = clipY - i1;
            if (dh1 > 0) {
               x0a += dx00 * dh1;
               x1a += dx0 * dh1;
               u0a += du00 * dh1;
               v0a += dv00 * dh1;
               i1 = clipY;
            }

            // fill lower triangle
            int q0 = i1 * stride,
                    height = h1 * stride;

            while (q0 < height) {
               int xa0 = (x0a >> 10);
               int xa1 = (x1a >> 10);

               int u, v;
               int b;

               if (xa1 > clipX && xa0 < (clipRight)
                       && xa0 != xa1) {
                  u = u0a;
                  v = v0a;

                  if (xa0 < clipX) {
                     b = clipX - xa0;
                     xa0 += b;
                     u += b * du1;
                     v += b * dv1;
                  }
                  if (xa1 > clipRight) {
                     xa1 = clipRight;
                  }


                  while (xa0 < xa1) {
                     b = (u >> 12) + (v >> 12) * sw;
                     k = (pixels[q0 + xa0] & 0xFEFEFE)
                             + (data[b & (~(b >> 31) & ((b - maxidx) >> 31))] & 0xFEFEFE);
                     pixels[q0 + xa0] = (k | (0x01010100 - ((k & 0x01010100) >> 7)));
                     u += du1;
                     v += dv1;
                     xa0++;
                  }

               }

               x0a += dx00;
               x1a += dx0;
               u0a += du00;
               v0a += dv00;
               q0 += stride;
            }
         }
      }
   }
}

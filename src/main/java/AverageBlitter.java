/**
 * Blends a texture rectangle into the destination buffer at half strength by averaging each
 * channel of texel and pixel, drawing only texels whose top bit is set.
 */
class AverageBlitter extends PixelRenderer {

   void drawSprite(Texture t, int x, int y, int sx, int sy, int w, int h) {
      int i = y * stride + x,
              j = i + stride * h;
      int k = sx + sy * t.width,
              s = t.width - w;
      int[] data = t.pixels;
      while (i < j) {
         int p = i,
                 q = i + w;
         while (p < q) {
            // z is -1 when the texel's top bit is set and 0 otherwise, so the masked add writes u
            // or leaves the pixel; masking with 0xFEFEFE keeps carries out of neighbouring
            // channels, e.g. 200 and 100 give 150.
            int z = data[k] >> 31;
            int u = (data[k] & 0xFEFEFE) + (pixels[p] & 0xFEFEFE) >> 1;
            pixels[p] += (u - pixels[p]) & z;
            p++;
            k++;
         }
         k += s;
         i += stride;
      }
   }

   void drawSpriteScaled(Texture t, int x, int y, int w, int h, int stepX, int srcX, int stepY) {
      int i = x + y * stride,
              j = i + h * stride,
              s = stride - w;
      int k, q, v, c, u, v0;
      k = 0;
      // row loop
      while (i < j) {
         // k and q are 8.8 fixed point, so clearing k's fraction and multiplying by width gives
         // the row offset times 256, matching q >> 8; stepX 128 repeats each texel twice.
         q = srcX + (k & 0xFFFFFF00) * t.width;
         v = i + w;
         // column loop
         while (i < v) {
            v0 = t.pixels[q >> 8];
            c = v0 >> 31;
            u = (v0 & 0xFEFEFE) + (pixels[i] & 0xFEFEFE) >> 1;
            pixels[i] += (u - pixels[i]) & c;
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

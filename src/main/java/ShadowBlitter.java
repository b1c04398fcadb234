/**
 * Works like a plain masked sprite copy, but each texel raises its required layerBuffer level by
 * the low 6 bits of its top byte. A pixel lands only where the entry is at least layer plus that
 * amount and the texel's top bit is set, and when layerMode is 2 the level is also recorded in
 * layerBuffer.
 */
class ShadowBlitter extends PixelRenderer {

	void drawSprite(Texture texture, int x, int y, int srcX, int srcY, int w, int h) {
		int dst = y * stride + x;
		int dstEnd = dst + h * stride;
		int src = srcX + srcY * texture.width;
		int[] source = texture.pixels;
		int skip = texture.width - w;
		int col;
		int mask;
		int texel;
		int threshold;
		if (layerMode == 2) {
			for (; dst < dstEnd; dst += stride) {
				int rowEnd = dst + w;
				col = dst;
				while (col < rowEnd) {
					texel = source[src];
					// Example: layer 10 and texel 0xC5000000 give 10 + 5 = 15, so entries of 15
					// or more accept the pixel and are then set to 15.
					threshold = layer + (texel >> 24 & 63);
					mask = (threshold - layerBuffer[col] - 1 & texel) >> 31;
					pixels[col] += texel - pixels[col] & mask;
					layerBuffer[col] += threshold - layerBuffer[col] & mask;
					col++;
					src++;
				}
				src += skip;
			}
		} else {
			for (; dst < dstEnd; dst += stride) {
				int rowEnd = dst + w;
				col = dst;
				while (col < rowEnd) {
					texel = source[src];
					mask = (layer + (texel >> 24 & 63) - layerBuffer[col] - 1 & texel) >> 31;
					pixels[col] += texel - pixels[col] & mask;
					col++;
					src++;
				}
				src += skip;
			}
		}
	}

	void drawSpriteScaled(Texture texture, int x, int y, int w, int h, int stepX, int srcX, int stepY) {
		int dst = x + y * stride;
		int dstEnd = dst + h * stride;
		int skip = stride - w;
		int srcY = 0;
		int rowEnd;
		int row;
		int mask;
		int texel;
		if (layerMode == 2) {
			while (dst < dstEnd) {
				row = srcX + (srcY & 0xffffff00) * texture.width;
				rowEnd = dst + w;
				while (dst < rowEnd) {
					texel = texture.pixels[row >> 8];
					mask = (layer + (texel >> 24 & 63) - layerBuffer[dst] - 1 & texel) >> 31;
					pixels[dst] += texel - pixels[dst] & mask;
					layerBuffer[dst] += layer + (texel >> 24 & 63) - layerBuffer[dst] & mask;
					dst++;
					row += stepX;
				}
				dst += skip;
				srcY += stepY;
			}
		} else {
			while (dst < dstEnd) {
				row = srcX + (srcY & 0xffffff00) * texture.width;
				rowEnd = dst + w;
				while (dst < rowEnd) {
					texel = texture.pixels[row >> 8];
					mask = (layer + (texel >> 24 & 63) - layerBuffer[dst] - 1 & texel) >> 31;
					pixels[dst] += texel - pixels[dst] & mask;
					dst++;
					row += stepX;
				}
				dst += skip;
				srcY += stepY;
			}
		}
	}

}

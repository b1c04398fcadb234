/**
 * Copies texture pixels into the inherited pixels buffer, writing a pixel only where its
 * layerBuffer entry is at least layer and the texel's top bit is set; when layerMode is 2 it also
 * stamps layer into layerBuffer. drawSprite copies one to one, while drawSpriteScaled steps
 * through the texture in 8-bit fixed point.
 */
class MaskBlitter extends PixelRenderer {

	void drawSprite(Texture texture, int x, int y, int srcX, int srcY, int w, int h) {
		int dst = y * stride + x;
		int dstEnd = dst + h * stride;
		int src = srcX + srcY * texture.width;
		int[] source = texture.pixels;
		// The source index advances by w per row, so skip jumps to the same column in the next
		// texture row.
		int skip = texture.width - w;
		int col;
		int mask;
		if (layerMode == 2) {
			for (; dst < dstEnd; dst += stride) {
				int rowEnd = dst + w;
				col = dst;
				while (col < rowEnd) {
					// Branchless test: for layer 5 and entry 7 the left side is -3, and with
					// texel 0xFF000000 the AND stays negative, so shifting by 31 gives -1; an
					// entry of 4 gives 0 and so a mask of 0.
					mask = (layer - layerBuffer[col] - 1 & source[src]) >> 31;
					// Adding the masked difference either replaces the pixel with the texel or
					// leaves it unchanged.
					pixels[col] += source[src] - pixels[col] & mask;
					layerBuffer[col] += layer - layerBuffer[col] & mask;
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
					mask = (layer - layerBuffer[col] - 1 & source[src]) >> 31;
					pixels[col] += source[src] - pixels[col] & mask;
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
				// srcY and row carry 8 fractional bits: clearing srcY's low byte keeps the whole
				// source row, times width gives its start still scaled by 256, and row >> 8 picks
				// the texel, so stepX 128 shows each texel twice.
				row = srcX + (srcY & 0xffffff00) * texture.width;
				rowEnd = dst + w;
				while (dst < rowEnd) {
					texel = texture.pixels[row >> 8];
					mask = (layer - layerBuffer[dst] - 1 & texel) >> 31;
					pixels[dst] += texel - pixels[dst] & mask;
					layerBuffer[dst] += layer - layerBuffer[dst] & mask;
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
					mask = (layer - layerBuffer[dst] - 1 & texel) >> 31;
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

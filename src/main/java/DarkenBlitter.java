/**
 * Subtractive renderer.
 * Subtracts the sprite from the current pixel buffer, clamping each
 * colour channel at zero (darken).
 * Scales the sprite by the opacity level before subtracting.
 */
class DarkenBlitter extends PixelRenderer
{
	void drawSprite(Texture sprite, int screenX, int screenY,
	                int texX, int texY, int width, int height) {
		// Opacity levels under 8 return before touching the buffer, so nothing is subtracted at all.
		if (TranslucentBlitter.opacity < 8) return;

		int texStride = sprite.width;
		// Indices count destination pixels, one row being stride apart; nothing is clipped here,
		// so the caller must keep the whole width by height rectangle inside both pixel arrays.
		int dstIndex = screenX + screenY * stride;
		int dstEnd = dstIndex + stride * height;
		int srcIndex = texX + texY * sprite.width;
		int[] texPixels = sprite.pixels;
		// The inner loop has already moved srcIndex forward by width, so texSkip carries it from
		// the end of one copied row to the start of the next.
		int texSkip = texStride - width;

		while (dstIndex < dstEnd) {
			int rowEnd = dstIndex + width;
			int x = dstIndex;

			while (x < rowEnd) {
				int src = texPixels[srcIndex];
				// Scales red and blue together and green alone by the opacity level/256; the masks drop
				// bits spilled from the channel above and each channel's lowest bit, so the texel
				// never consumes a guard bit set below. Example: a channel of 0xFF at opacity 128
				// gives 0xFF*128>>8 = 0x7F, masked to 0x7E.
				src = ((src & 0xff00ff) * TranslucentBlitter.opacity >> 8 & 0xfe00fe) +
				      ((src & 0xff00) * TranslucentBlitter.opacity >> 8 & 0xfe00);

				// guard bits above each channel detect a borrow, which clamps that channel to zero
				int dst1 = pixels[x] | 0x1010100;
				dst1 -= src;
				// With every guard intact the mask is 0x1010100 - 0x20202 = 0xFEFEFE; a guard lost
				// to a borrow drops its 2 from the subtrahend and zeroes the channel below it.
				// Example for blue: 0x110 - 0x20 = 0xF0 clears bit 8, so blue becomes 0, while
				// 0x140 - 0x20 = 0x120 keeps it and blue stays 0x20. The top byte always ends up
				// zero.
				dst1 &= 0x1010100 - ((dst1 & 0x1010100) >> 7);
				pixels[x] = dst1;

				x++;
				srcIndex++;
			}

			srcIndex += texSkip;
			dstIndex += stride;
		}
	}

	/**
	 * Scales a texture into a width by height screen rectangle with 8.8 fixed-point steps: deltaX
	 * per screen pixel across and deltaY per screen row down, starting at texture row 0 and at
	 * originX across.
	 */
	void drawSpriteScaled(Texture texture, int destX, int destY, int width, int height,
	                      int deltaX, int originX, int deltaY) {
		if (TranslucentBlitter.opacity < 8) return;

		int i0 = destX + destY * stride;
		int i1 = i0 + height * stride;
		int w = stride - width;
		int v = 0;

		// A non-zero blendMode takes the filtered path; zero takes the nearest-texel loop below,
		// which reads the pixel array directly.
		if (texture.blendMode != 0) {
			while (i0 < i1) {
				// The fraction of v, 0 to 255, is passed as the weight between this texture row
				// and the next.
				int m = v & 255;
				// v & ~255 is the whole row times 256, so multiplying by the width gives a row
				// start still in 8.8 form. Example: width 64 and v = 0x180 give m = 0x80 and u >>
				// 8 = 64 + (originX >> 8).
				int u = originX + (v & ~255) * texture.width;
				int e = i0 + width;

				while (i0 < e) {
					int texel = texture.sampleBilinear(u >> 8, u & 255, m);
					int tinted = ((texel & 16711935) * TranslucentBlitter.opacity >> 8 & 16646398) +
					              ((texel & 65280) * TranslucentBlitter.opacity >> 8 & 65024);

					int k = pixels[i0] | 0x1010100;
					k -= tinted;
					k &= 0x1010100 - ((k & 0x1010100) >> 7);
					pixels[i0] = k;

					i0++;
					u += deltaX;
				}

				// w carries the destination from the end of this row to the start of the next.
				i0 += w;
				v += deltaY;
			}

			return;
		}

		int[] texels = texture.pixels;

		while (i0 < i1) {
			int u = originX + (v & ~255) * texture.width;
			int e = i0 + width;

			while (i0 < e) {
				int texel = texels[u >> 8];
				int tinted = ((texel & 16711935) * TranslucentBlitter.opacity >> 8 & 16646398) +
				              ((texel & 65280) * TranslucentBlitter.opacity >> 8 & 65024);

				int k = pixels[i0] | 0x1010100;
				k -= tinted;
				k &= 0x1010100 - ((k & 0x1010100) >> 7);
				pixels[i0] = k;

				i0++;
				u += deltaX;
			}

			i0 += w;
			v += deltaY;
		}
	}

	/**
	 * Rasterises a triangle whose positions carry 10 fractional bits and whose texture coordinates
	 * give a texel after >> 12, subtracting each tinted texel as drawSprite does, within columns
	 * clipX to clipRight and rows clipY to clipBottom.
	 */
	void drawTexturedTriangle(int x1, int y1, int x2, int y2, int x3, int y3,
	                          int u1, int v1, int u2, int v2, int u3, int v3,
	                          Texture tex)
	{
		int texWidth = tex.width;
		int[] texPixels = tex.pixels;
		int texLast = tex.width * tex.height;
		int dx0 = x1 >> 10;
		int dx1 = x2 >> 10;
		int dx2 = x3 >> 10;

		// reject triangles lying entirely left or right of the clip window
		if ((dx0 - clipX & dx1 - clipX & dx2 - clipX) < 0) return;
		// The AND of the three differences is negative only when all three sign bits are set, that
		// is when every vertex lies past the same edge; a triangle straddling the edge passes.
		if ((clipRight - dx0 & clipRight - dx1 & clipRight - dx2) < 0) return;

		// sort vertices by y
		if (y3 < y1) {
			int t = y1;
			y1 = y3;
			y3 = t;

			t = x1;
			x1 = x3;
			x3 = t;

			t = dx0;
			dx0 = dx2;
			dx2 = t;

			t = u1;
			u1 = u3;
			u3 = t;

			t = v1;
			v1 = v3;
			v3 = t;
		}

		// After the first swap y1 <= y3; this pass moves the middle vertex into second place,
		// leaving y1 <= y2 <= y3 with each vertex's x, u and v carried along.
		if (y2 < y1) {
			int t = y1;
			y1 = y2;
			y2 = t;

			t = x1;
			x1 = x2;
			x2 = t;

			t = dx0;
			dx0 = dx1;
			dx1 = t;

			t = u1;
			u1 = u2;
			u2 = t;

			t = v1;
			v1 = v2;
			v2 = t;
		} else if (y2 > y3) {
			int t = y2;
			y2 = y3;
			y3 = t;

			t = x2;
			x2 = x3;
			x3 = t;

			t = dx1;
			dx1 = dx2;
			dx2 = t;

			t = u2;
			u2 = u3;
			u3 = t;

			t = v2;
			v2 = v3;
			v3 = t;
		}

		int yTop = y1 >> 10;
		if (yTop > clipBottom) return;

		int yBottom = y3 >> 10;
		if (yBottom < clipY) return;
		// A triangle that starts and ends in the same pixel row covers no scanline; returning here
		// also guarantees y3 > y1 for the division below.
		if (yTop == yBottom) return;

		int skipTop = clipY - yTop;
		if (skipTop > 0) yTop = clipY;
		if (yBottom - clipBottom > 0) yBottom = clipBottom;

		// edge and texture steps along the long edge (top to bottom vertex)
		int invLong = 33554432 / (y3 - y1);
		int stepLong = (x3 - x1 >> 5) * invLong >> 10;
		int yMid = y2 >> 10;
		int midDy = y2 - y1;
		// xMid is where the long edge crosses the middle vertex's height; comparing it with x2
		// decides which side the long edge lies on.
		int xMid = x1 + (stepLong * midDy >> 10);
		int invSpan = 33554432;
		// Equal x values would divide by zero, so in that case 2^25 is kept undivided.
		if (xMid != x2) invSpan /= xMid - x2;

		int duLong = (u3 - u1 >> 5) * invLong >> 10;
		int dvLong = (v3 - v1 >> 5) * invLong >> 10;
		int uMid = u1 + (duLong * midDy >> 10);
		int vMid = v1 + (dvLong * midDy >> 10);
		// texture steps along a scanline
		int duDx = (uMid - u2 >> 5) * invSpan >> 10;
		int dvDx = (vMid - v2 >> 5) * invSpan >> 10;

		// Texture coordinates are tracked on the left edge, where each span begins: the long edge
		// in this branch, the short edges in the else branch.
		if (xMid < x2) {
			// long edge on the left
			if (yMid > yTop) {
				// sub is the distance from y1 to the next whole row in 1/1024ths, a full 1024 when
				// y1 is already whole; a fraction of 256 gives 768.
				int sub = 1024 - (y1 & 0x3ff);
				int leftStep = stepLong;
				int left = x1 + (sub * stepLong >> 10);
				// midDy is non-zero here, because yMid > yTop requires y2 > y1.
				int rightStep = (x2 - x1 >> 5) * (33554432 / midDy) >> 10;
				int right = x1 + (sub * rightStep >> 10);
				int uStep = duLong;
				int u = u1 + (sub * duLong >> 10);
				int vStep = dvLong;
				int v = v1 + (sub * dvLong >> 10);

				if (skipTop > 0) {
					// The walkers jump over the rows above clipY in one step instead of looping
					// through them.
					left += leftStep * skipTop;
					right += rightStep * skipTop;
					u += uStep * skipTop;
					v += vStep * skipTop;
				}

				int row = yTop * stride;
				int rowEnd;
				// The top half stops at the middle row or at the clipped bottom, whichever comes
				// first.
				if (yMid < yBottom) {
					rowEnd = yMid * stride;
				} else {
					rowEnd = yBottom * stride;
				}

				for (; row < rowEnd; row += stride) {
					int start = left >> 10;
					int end = right >> 10;

					// Spans lying wholly outside the clip columns, or of zero width, are skipped;
					// end is exclusive.
					if (end > clipX && start < clipRight && start != end) {
						int tu = u;
						int tv = v;

						// Advancing u and v by the clipped pixel count keeps the visible part of
						// the span aligned with the texture.
						if (start < clipX) {
							int skip = clipX - start;
							tu += duDx * skip;
							tv += dvDx * skip;
							start = clipX;
						}

						if (end > clipRight) {
							end = clipRight;
						}

						for (; start < end; start++) {
							// The index is the column plus the row times the texture width; the
							// mask on the next line is all ones only for an index that is
							// non-negative and below texLast, and zero otherwise.
							int texelIndex = (tu >> 12) + (tv >> 12) * texWidth;
							// indices outside the texture fall back to texel 0
							int texel = texPixels[texelIndex & (~(texelIndex >> 31) & ((texelIndex - texLast) >> 31))];
							texel = ((texel & 0xff00ff) * TranslucentBlitter.opacity >> 8 & 0xfe00fe) +
							        ((texel & 0xff00) * TranslucentBlitter.opacity >> 8 & 0xfe00);

							// Same tint scaling and guard-bit subtraction as in drawSprite.
							int dstPixel = (pixels[row + start] | 0x1010100) - texel;
							pixels[row + start] = dstPixel & (0x1010100 - ((dstPixel & 0x1010100) >> 7));

							tu += duDx;
							tv += dvDx;
						}
					}

					left += leftStep;
					right += rightStep;
					u += uStep;
					v += vStep;
				}

				// No clipped rows remain below the middle vertex, so the bottom half is skipped.
				if (yMid >= yBottom) return;
			}

			// Bottom half: the long edge continues from xMid and the short edge runs from vertex 2
			// to vertex 3; y3 > y2 holds because yMid < yBottom.
			if (yMid < yBottom) {
				int sub = 1024 - (y2 & 0x3ff);
				int leftStep = stepLong;
				int left = xMid + (sub * stepLong >> 10);
				int rightStep = (x3 - x2 >> 5) * (33554432 / (y3 - y2)) >> 10;
				int right = x2 + (sub * rightStep >> 10);
				int uStep = duLong;
				int u = uMid + (sub * duLong >> 10);
				int vStep = dvLong;
				int v = vMid + (sub * dvLong >> 10);
				// If clipY lies below the middle row, the walkers advance by that many rows and
				// drawing starts at clipY.
				int skipMid = clipY - yMid;

				if (skipMid > 0) {
					left += leftStep * skipMid;
					right += rightStep * skipMid;
					u += uStep * skipMid;
					v += vStep * skipMid;
					yMid = clipY;
				}

				int row = yMid * stride;
				int rowEnd = yBottom * stride;

				for (; row < rowEnd; row += stride) {
					int start = left >> 10;
					int end = right >> 10;

					if (end > clipX && start < clipRight && start != end) {
						int tu = u;
						int tv = v;

						if (start < clipX) {
							int skip = clipX - start;
							tu += duDx * skip;
							tv += dvDx * skip;
							start = clipX;
						}

						if (end > clipRight) {
							end = clipRight;
						}

						for (; start < end; start++) {
							int texelIndex = (tu >> 12) + (tv >> 12) * texWidth;
							int texel = texPixels[texelIndex & (~(texelIndex >> 31) & ((texelIndex - texLast) >> 31))];
							texel = ((texel & 0xff00ff) * TranslucentBlitter.opacity >> 8 & 0xfe00fe) +
							        ((texel & 0xff00) * TranslucentBlitter.opacity >> 8 & 0xfe00);

							int dstPixel = (pixels[row + start] | 0x1010100) - texel;
							pixels[row + start] = dstPixel & (0x1010100 - ((dstPixel & 0x1010100) >> 7));

							tu += duDx;
							tv += dvDx;
						}
					}

					left += leftStep;
					right += rightStep;
					u += uStep;
					v += vStep;
				}

				return;
			}
		} else {
			// long edge on the right
			if (yMid > yTop) {
				// The short edge from vertex 1 to vertex 2 is on the left here, so u and v follow
				// it with their own steps rather than with the long-edge steps.
				int inv = 33554432 / (y2 - y1);
				int sub = 1024 - (y1 & 0x3ff);
				int leftStep = (x2 - x1 >> 5) * inv >> 10;
				int left = x1 + (sub * leftStep >> 10);
				int rightStep = stepLong;
				int right = x1 + (sub * stepLong >> 10);
				int uStep = (u2 - u1 >> 5) * inv >> 10;
				int u = u1 + (sub * uStep >> 10);
				int vStep = (v2 - v1 >> 5) * inv >> 10;
				int v = v1 + (sub * vStep >> 10);

				if (skipTop > 0) {
					left += leftStep * skipTop;
					right += rightStep * skipTop;
					u += uStep * skipTop;
					v += vStep * skipTop;
				}

				int row = yTop * stride;
				int rowEnd;
				if (yMid < yBottom) {
					rowEnd = yMid * stride;
				} else {
					rowEnd = yBottom * stride;
				}

				for (; row < rowEnd; row += stride) {
					int start = left >> 10;
					int end = right >> 10;

					if (end > clipX && start < clipRight && start != end) {
						int tu = u;
						int tv = v;

						if (start < clipX) {
							int skip = clipX - start;
							tu += duDx * skip;
							tv += dvDx * skip;
							start = clipX;
						}

						if (end > clipRight) {
							end = clipRight;
						}

						for (; start < end; start++) {
							int texelIndex = (tu >> 12) + (tv >> 12) * texWidth;
							int texel = texPixels[texelIndex & (~(texelIndex >> 31) & ((texelIndex - texLast) >> 31))];
							texel = ((texel & 0xff00ff) * TranslucentBlitter.opacity >> 8 & 0xfe00fe) +
							        ((texel & 0xff00) * TranslucentBlitter.opacity >> 8 & 0xfe00);

							int dstPixel = (pixels[row + start] | 0x1010100) - texel;
							pixels[row + start] = dstPixel & (0x1010100 - ((dstPixel & 0x1010100) >> 7));

							tu += duDx;
							tv += dvDx;
						}
					}

					left += leftStep;
					right += rightStep;
					u += uStep;
					v += vStep;
				}

				if (yMid >= yBottom) return;
			}

			if (yMid < yBottom) {
				// Bottom half of this branch: the left edge and the texture coordinates follow
				// vertex 2 to vertex 3, while the right edge continues along the long edge from
				// xMid.
				int inv = 33554432 / (y3 - y2);
				int sub = 1024 - (y2 & 0x3ff);
				int leftStep = (x3 - x2 >> 5) * inv >> 10;
				int left = x2 + (sub * leftStep >> 10);
				int rightStep = stepLong;
				int right = xMid + (sub * stepLong >> 10);
				int uStep = (u3 - u2 >> 5) * inv >> 10;
				int u = u2 + (sub * uStep >> 10);
				int vStep = (v3 - v2 >> 5) * inv >> 10;
				int v = v2 + (sub * vStep >> 10);
				int skipMid = clipY - yMid;

				if (skipMid > 0) {
					left += leftStep * skipMid;
					right += rightStep * skipMid;
					u += uStep * skipMid;
					v += vStep * skipMid;
					yMid = clipY;
				}

				int row = yMid * stride;
				int rowEnd = yBottom * stride;

				for (; row < rowEnd; row += stride) {
					int start = left >> 10;
					int end = right >> 10;

					if (end > clipX && start < clipRight && start != end) {
						int tu = u;
						int tv = v;

						if (start < clipX) {
							int skip = clipX - start;
							tu += duDx * skip;
							tv += dvDx * skip;
							start = clipX;
						}

						if (end > clipRight) {
							end = clipRight;
						}

						for (; start < end; start++) {
							int texelIndex = (tu >> 12) + (tv >> 12) * texWidth;
							int texel = texPixels[texelIndex & (~(texelIndex >> 31) & ((texelIndex - texLast) >> 31))];
							texel = ((texel & 0xff00ff) * TranslucentBlitter.opacity >> 8 & 0xfe00fe) +
							        ((texel & 0xff00) * TranslucentBlitter.opacity >> 8 & 0xfe00);

							int dstPixel = (pixels[row + start] | 0x1010100) - texel;
							pixels[row + start] = dstPixel & (0x1010100 - ((dstPixel & 0x1010100) >> 7));

							tu += duDx;
							tv += dvDx;
						}
					}

					left += leftStep;
					right += rightStep;
					u += uStep;
					v += vStep;
				}

				return;
			}
		}
	}
}

/**
 * Draws one texture region into the widget's bounds, either stretched once or tiled, with optional
 * mirroring. When image matches Widget.overlayTexture, Widget.focusTexture is drawn instead, with
 * Widget.dragArea as the source when it is set. flags3 then picks the flips (2 and 4) and the
 * tiling mode (1 plain, 8 and 16 scaled per axis).
 */
public class Sprite extends Widget {
	Texture image = null;
	Rect region = null;
	public int flags3 = 0;
	public float scaleX = 1f;
	public float scaleY = 1f;

	Sprite(Rect rect, Texture image, Rect region) {
		super(rect);
		this.image = image;
		this.region = region;
	}

	void onDraw(Canvas canvas) {
		Texture texture = null;
		Rect source = null;

		if (this.image == Widget.overlayTexture) {
			texture = Widget.focusTexture;

			if (Widget.dragArea != null) {
				source = Widget.dragArea;

			} else {
				source = this.region;
			}

		} else {
			texture = this.image;
			source = this.region;
		}

		if (texture != null) {
			// Works on a copy so that flipping never alters the stored region.
			Rect src = source.copy();

			if ((this.flags3 & 2) != 0) {
				// Mirroring moves the origin to the far edge and negates the size: x 10 with width
				// 20 becomes x 30 with width -20.
				src.x += src.width;
				src.width = -src.width;
			}

			if ((this.flags3 & 4) != 0) {
				src.y += src.height;
				src.height = -src.height;
			}

			if ((this.flags3 & 25) != 0) {
				if ((this.flags3 & 24) != 0) {

					// Scaled tiling: with bit 8, bounds 90 wide, source 40 and scaleX 2, a tile
					// covers 20 screen pixels and stepsHoriz is 5. The last tile is clamped at 90
					// and reads 10 * 2 = 20 source pixels. Without bit 8, that axis is stretched
					// over the full bounds.
					float tileWidth = Math.abs(src.width);
					float tileHeight = Math.abs(src.height);
					float stepWidth;
					float stepHeight;

					if ((this.flags3 & 8) != 0) {
						tileWidth /= this.scaleX;
						stepWidth = tileWidth;

					} else {
						stepWidth = this.bounds.width;
					}

					if ((this.flags3 & 16) != 0) {
						tileHeight /= this.scaleY;
						stepHeight = tileHeight;

					} else {
						stepHeight = this.bounds.height;
					}

					int stepsHoriz = (int) (this.bounds.width / tileWidth) + 1;
					int stepsVert = (int) (this.bounds.height / tileHeight) + 1;
					float yPos = this.position.y;

					float nextX;
					float nextY;
					for(int vert = 0; vert < stepsVert; yPos = nextY) {
						nextY = yPos + stepHeight;
						float srcHeight = src.height;
						if (nextY > this.position.y + this.bounds.height) {
							nextY = this.position.y + this.bounds.height;
							srcHeight = (nextY - yPos) * this.scaleY * Math.signum(src.height);
						}

						float xPos = this.position.x;

						for(int horiz = 0; horiz < stepsHoriz; xPos = nextX) {
							nextX = xPos + stepWidth;
							float srcWidth = src.width;
							if (nextX > this.position.x + this.bounds.width) {
								nextX = this.position.x + this.bounds.width;
								srcWidth = (nextX - xPos) * this.scaleX * Math.signum(src.width);
							}

							canvas.drawImage(
								texture,
								(int) xPos, (int) yPos,
								(int) nextX, (int) nextY,
								src.x, src.y,
								src.x + (int) srcWidth, src.y + (int) srcHeight);
							++horiz;
						}
						++vert;
					}
				} else { //flags3 & 0x18 == 0
					// Unscaled tiling draws whole-texture tiles: width 100 with texture 32 gives 4
					// columns, and the last one uses remX = 4 pixels; width 96 gives 3 full
					// columns.
					int stepsHoriz = (this.bounds.width + texture.width - 1) / texture.width;
					int stepsVert = (this.bounds.height + texture.height - 1) / texture.height;
					int remX = this.bounds.width % texture.width;
					int remY = this.bounds.height % texture.height;

					for(int vert = 0; vert < stepsVert; vert++) {
						int stepY = vert * texture.height;
						int stepHeight = texture.height;
						if (vert == stepsVert - 1 && remY > 0) {
							stepHeight = remY;
						}

						for(int horiz = 0; horiz < stepsHoriz; horiz++) {
							int stepX = horiz * texture.width;
							int stepWidth = texture.width;
							if (horiz == stepsHoriz - 1 && remX > 0) {
								stepWidth = remX;
							}

							canvas.drawImage(texture, this.position.x + stepX, this.position.y + stepY, this.position.x + stepX + stepWidth, this.position.y + stepY + stepHeight, src.x, src.y, src.x + stepWidth, src.y + stepHeight);
						}
					}
				}
			} else { //flags3 & 25 == 0

				// With no tiling bit, the whole source rectangle is stretched over the bounds.
				canvas.drawImage(texture, this.position.x, this.position.y, this.position.x + this.bounds.width, this.position.y + this.bounds.height, src.x, src.y, src.x + src.width, src.y + src.height);
			}
		}
	}
}

/*
 * Checks Canvas, which draws straight into an int array of ARGB pixels of a given width and
 * height, using small textures built by texture(). The tests cover clipping, translation, fill and
 * the blend modes: 0 copying as these tests use it, 1 skipping clear texels and 8 weighting by
 * alpha. They also cover the canvas alpha level, scaling, flipping by reversed source corners, a
 * half-turn rotation, the static tint renderer, and mirrored or tiled Sprite drawing.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import org.junit.jupiter.api.Test;

class CanvasTest {
    static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

    /**
     * texels fill pixels in row order from index 0; any not given stay as the new texture leaves
     * them.
     */
    static Texture texture(int width, int height, int blendMode, int... texels) {
        Texture texture = new Texture(width, height);
        System.arraycopy(texels, 0, texture.pixels, 0, texels.length);
        texture.blendMode = blendMode;
        return texture;
    }

    @Test
    void drawPartlyOutsideTheClipWritesOnlyInsideIt() {
        int[] pixels = new int[16];
        Canvas canvas = new Canvas(pixels, 4, 4);
        canvas.setClip(1, 1, 2, 2);
        // Destination (-2, -2) to (6, 6) covers the whole 4 x 4 canvas, but the clip (1, 1, 2, 2)
        // keeps only the middle four pixels.
        canvas.drawImage(texture(1, 1, 0, RED), -2, -2, 6, 6, 0, 0, 1, 1);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, RED, RED, 0, 0, RED, RED, 0, 0, 0, 0, 0}, pixels);
    }

    @Test
    void clipAndFillFollowTheTranslation() {
        int[] pixels = new int[16];
        Canvas canvas = new Canvas(pixels, 4, 4);
        canvas.translate(1, 1);
        canvas.setClip(0, 0, 2, 2);
        // The clip is reported in translated coordinates, while it covers pixels 1 and 2 of rows 1
        // and 2.
        assertEquals(new java.awt.Rectangle(0, 0, 2, 2), canvas.getClip());
        canvas.setColor(Color.GREEN);
        // A fill far larger than the canvas is cut to the translated clip.
        canvas.fillRect(-1, -1, 9, 9);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, GREEN, GREEN, 0, 0, GREEN, GREEN, 0, 0, 0, 0, 0}, pixels);
    }

    @Test
    void alphaTextureMixesWithThePixelsBelow() {
        int[] pixels = {0, 0xFF202020};
        Canvas canvas = new Canvas(pixels, 2, 1);
        canvas.drawImage(texture(2, 1, 8, 0x80FFFFFF, 0x00FFFFFF), 0, 0, 2, 1, 0, 0, 2, 1);
        // alpha 128 gives a weight of 129/256; alpha 0 a weight of 1/256, which leaves 0x20.
        assertArrayEquals(new int[] {0x808080, 0x202020}, pixels);
    }

    @Test
    void alphaLevelBlendsAnOpaqueTexture() {
        int[] pixels = {0, 0};
        Canvas canvas = new Canvas(pixels, 2, 1);
        canvas.setAlpha(128);
        canvas.drawImage(texture(1, 1, 0, WHITE), 0, 0, 1, 1, 0, 0, 1, 1);
        canvas.setAlpha(3);
        canvas.drawImage(texture(1, 1, 0, WHITE), 1, 0, 2, 1, 0, 0, 1, 1);
        // Alpha 128 takes white over black to 0x808080; the test expects alpha 3 to leave pixel 1
        // at 0, and blended pixels carry a zero alpha byte.
        assertArrayEquals(new int[] {0x808080, 0}, pixels);
    }

    @Test
    void scalingRepeatsEachTexel() {
        int[] pixels = new int[16];
        Canvas canvas = new Canvas(pixels, 4, 4);
        // Each texel of the 2 x 2 texture covers a 2 x 2 block.
        canvas.drawImage(texture(2, 2, 0, RED, GREEN, BLUE, WHITE), 0, 0, 4, 4, 0, 0, 2, 2);
        assertArrayEquals(new int[] {RED, RED, GREEN, GREEN, RED, RED, GREEN, GREEN,
                BLUE, BLUE, WHITE, WHITE, BLUE, BLUE, WHITE, WHITE}, pixels);
    }

    @Test
    void reversedSourceFlipsTheImage() {
        int[] pixels = new int[16];
        Canvas canvas = new Canvas(pixels, 4, 4);
        // Source corners given as (2, 2) to (0, 0) flip both axes, so white lands top left.
        canvas.drawImage(texture(2, 2, 0, RED, GREEN, BLUE, WHITE), 0, 0, 4, 4, 2, 2, 0, 0);
        assertArrayEquals(new int[] {WHITE, WHITE, BLUE, BLUE, WHITE, WHITE, BLUE, BLUE,
                GREEN, GREEN, RED, RED, GREEN, GREEN, RED, RED}, pixels);
    }

    @Test
    void cutOutSkipsClearTexels() {
        int[] pixels = {BLUE, BLUE};
        Canvas canvas = new Canvas(pixels, 2, 1);
        // The destination is twice the texture's size, so the opaque red texel covers both canvas
        // pixels and the clear one falls outside them. In the second draw the clear texel leaves
        // red in place.
        canvas.drawImage(texture(2, 1, 1, RED, 0x00FF0000), 0, 0, 4, 2, 0, 0, 2, 1);
        assertArrayEquals(new int[] {RED, RED}, pixels);
        canvas.drawImage(texture(2, 1, 1, 0, GREEN), 0, 0, 2, 1, 0, 0, 2, 1);
        assertArrayEquals(new int[] {RED, GREEN}, pixels);
    }

    @Test
    void halfATurnDrawsTheRegionUpsideDown() {
        int[] pixels = new int[16];
        Canvas canvas = new Canvas(pixels, 4, 4);
        // The region is the top-left 2 x 2 of a 3 x 3 texture; no texel around it may show.
        Texture texture = texture(3, 3, 0, RED, GREEN, 0xFF000001, BLUE, WHITE, 0xFF000001, 0xFF000001, 0xFF000001, 0xFF000001);
        canvas.drawRotated(texture, 2, 2, 2, 2, (float) Math.PI, new Rect(0, 0, 2, 2));
        // The 0xFF000001 texels lie outside the region; half a turn puts WHITE, BLUE over GREEN,
        // RED in the middle of the canvas.
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, WHITE, BLUE, 0, 0, GREEN, RED, 0, 0, 0, 0, 0}, pixels);
    }

    @Test
    void aTintThroughOpaqueTexelsCoversThePixel() {
        // No Canvas draw routes here; the renderer is reached through Canvas's own COLOUR blitter.
        int[] pixels = {RED, RED};
        new Canvas(pixels, 2, 1);
        // The tint is set on BlendRenderer itself, not on the canvas.
        BlendRenderer.setColor(BLUE);
        Canvas.COLOUR.drawSprite(texture(1, 1, 8, WHITE), 0, 0, 0, 0, 1, 1);
        Canvas.COLOUR.drawSpriteScaled(texture(1, 1, 8, WHITE), 1, 0, 1, 1, 256, 0, 256);
        // Alpha 255 weighs the tint 255/256: blue 0xFE, no red left.
        assertArrayEquals(new int[] {0xFE, 0xFE}, pixels);
    }

    @Test
    void aMirroredSwingSpriteShowsItsOwnAtlasRegion() {
        int[] pixels = new int[4];
        Canvas canvas = new Canvas(pixels, 2, 2);
        // The region is the middle 2 x 2 of a 4 x 2 atlas; its mirror reads it right to left.
        Texture atlas = texture(4, 2, 0, 0xFF000001, RED, GREEN, 0xFF000001, 0xFF000001, BLUE, WHITE, 0xFF000001);
        Sprite sprite = new Sprite(new Rect(0, 0, 2, 2), atlas, new Rect(1, 0, 2, 2));
        sprite.flags3 = 2;
        sprite.attachChild(new Widget(new Rect(0, 0, 2, 2)));
        Widget host = new Widget(new Rect(0, 0, 2, 2));
        host.attachChild(sprite);
        new SwingSprite(host, 0, 0).draw(canvas);
        // flags3 2 mirrors the region RED, GREEN over BLUE, WHITE into GREEN, RED over WHITE,
        // BLUE.
        assertArrayEquals(new int[] {GREEN, RED, WHITE, BLUE}, pixels);
    }

    @Test
    void aMirroredSpriteTilesScaledAcrossItsBounds() {
        int[] pixels = new int[3];
        Canvas canvas = new Canvas(pixels, 3, 1);
        Sprite sprite = new Sprite(new Rect(0, 0, 3, 1), texture(2, 1, 0, RED, GREEN), new Rect(0, 0, 2, 1));
        sprite.flags3 = 2 | 8;
        sprite.onDraw(canvas);
        // Two-texel mirrored tiles; the last one is cut to its first (mirrored) texel.
        assertArrayEquals(new int[] {GREEN, RED, GREEN}, pixels);
    }
}

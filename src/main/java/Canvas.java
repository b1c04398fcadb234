import java.awt.Color;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * The surface every widget draws on: one ARGB pixel buffer of width x height, drawn through the
 * PixelRenderer family. The constructor points PixelRenderer's static buffer at it, and the
 * setters write the static state the blitters read: the clip (clipX, clipY and its right and
 * bottom edges clipRight, clipBottom), the translation (translateX/Y), the layer (layer and
 * layerMode) and one opacity level, TranslucentBlitter.opacity (0 to 256; below 8 nothing is
 * drawn). The blitters do not clip, so drawImage cuts source and destination to the clip first.
 * The blitter follows the texture's blendMode (0 opaque, 1 cut-out, 8 alpha, 12 glow) and the
 * blend set here (3 glow, 5 the blend colour through the texture's alpha); below a full level
 * every texture blends.
 */
class Canvas {
    static final PixelRenderer OPAQUE = new OpaqueBlitter();
    static final PixelRenderer CUTOUT = new MaskBlitter();
    static final PixelRenderer TRANSLUCENT = new TranslucentBlitter();
    static final PixelRenderer GLOW = new GlowBlitter();
    static final AlphaBlitter COLOUR = new AlphaBlitter();
    int blend = 0;
    int blendColor = 0;

    Canvas(int[] pixels, int width, int height) {
        PixelRenderer.pixels = pixels;
        PixelRenderer.stride = width;
        PixelRenderer.bufferHeight = height;
        // Layer entries start at the largest value, so every layer draws until one is stamped.
        PixelRenderer.layerBuffer = new short[width * height];
        Arrays.fill(PixelRenderer.layerBuffer, Short.MAX_VALUE);
        PixelRenderer.translateX = 0;
        PixelRenderer.translateY = 0;
        PixelRenderer.layer = 0;
        PixelRenderer.layerMode = 0;
        TranslucentBlitter.opacity = 256;
        setClip(0, 0, width, height);
    }

    // Clip rectangles are given and returned in translated coordinates, and kept inside the buffer.
    void setClip(int x, int y, int width, int height) {
        x += PixelRenderer.translateX;
        y += PixelRenderer.translateY;
        PixelRenderer.clipX = Math.max(x, 0);
        PixelRenderer.clipY = Math.max(y, 0);
        PixelRenderer.clipRight = Math.min(x + width, PixelRenderer.stride);
        PixelRenderer.clipBottom = Math.min(y + height, PixelRenderer.bufferHeight);
    }

    Rectangle getClip() {
        return new Rectangle(PixelRenderer.clipX - PixelRenderer.translateX, PixelRenderer.clipY - PixelRenderer.translateY,
                PixelRenderer.clipRight - PixelRenderer.clipX, PixelRenderer.clipBottom - PixelRenderer.clipY);
    }

    void translate(int dx, int dy) {
        PixelRenderer.translateX += dx;
        PixelRenderer.translateY += dy;
    }

    void setColor(Color color) {
        setColor(color, color.getAlpha());
    }

    void setColor(Color color, int alpha) {
        PixelRenderer.color = alpha << 24 | color.getRGB() & 0xffffff;
    }

    // The opacity level: 0 to 255 (or 0 to 1) here, 0 to 256 for the blitters.
    void setAlpha(int alpha) {
        alpha += alpha >> 7;
        TranslucentBlitter.opacity = alpha < 0 ? 0 : alpha > 256 ? 256 : alpha;
    }

    void setAlpha(float alpha) {
        setAlpha((int) (alpha * 255));
    }

    void setBlend(int mode) {
        setBlend(mode, 0);
    }

    void setBlend(int mode, int argb) {
        blend = mode;
        blendColor = argb;
    }

    // A draw lands only where the layer entry is at least layer; mode 2 also stamps it.
    void setLayer(int layer) {
        PixelRenderer.layer = (short) layer;
    }

    void setLayer(int layer, int mode) {
        PixelRenderer.layer = (short) layer;
        PixelRenderer.layerMode = mode;
    }

    void fillRect(int x, int y, int width, int height) {
        CUTOUT.fillRect(x, y, width, height);
    }

    void drawLine(int x0, int y0, int x1, int y1, int width) {
        CUTOUT.drawLine(x0, y0, x1, y1, width);
    }

    PixelRenderer pick(Texture texture) {
        if (blend == 3 || texture.blendMode == 12) return GLOW;
        if (texture.blendMode == 8 || TranslucentBlitter.opacity < 256) return TRANSLUCENT;
        return texture.blendMode == 0 ? OPAQUE : CUTOUT;
    }

    // Draws source (sx0, sy0)-(sx1, sy1) scaled into (dx0, dy0)-(dx1, dy1); sx1 < sx0 or sy1 < sy0
    // flips the source.
    void drawImage(Texture texture, int dx0, int dy0, int dx1, int dy1, int sx0, int sy0, int sx1, int sy1) {
        int width = dx1 - dx0;
        int height = dy1 - dy0;
        if (width <= 0 || height <= 0 || TranslucentBlitter.opacity < 8) return;
        // Source steps per destination pixel in 8.8; a flipped source starts one step in, so its
        // first texel is sx0 - 1.
        int du = (sx1 - sx0 << 8) / width;
        int dv = (sy1 - sy0 << 8) / height;
        int u = (sx0 << 8) + Math.min(du, 0);
        int v = (sy0 << 8) + Math.min(dv, 0);
        dx0 += PixelRenderer.translateX;
        dy0 += PixelRenderer.translateY;
        int skip = PixelRenderer.clipX - dx0;
        if (skip > 0) {
            dx0 += skip;
            width -= skip;
            u += skip * du;
        }
        skip = PixelRenderer.clipY - dy0;
        if (skip > 0) {
            dy0 += skip;
            height -= skip;
            v += skip * dv;
        }
        width = Math.min(width, PixelRenderer.clipRight - dx0);
        height = Math.min(height, PixelRenderer.clipBottom - dy0);
        if (width <= 0 || height <= 0) return;
        PixelRenderer renderer = pick(texture);
        if (blend == 5) BlendRenderer.setColor(TranslucentBlitter.opacity - 1 << 24 | blendColor & 0xffffff);
        if (du == 256 && dv == 256) {
            if (blend == 5) COLOUR.drawLit(texture, dx0, dy0, u >> 8, v >> 8, width, height);
            else renderer.drawSprite(texture, dx0, dy0, u >> 8, v >> 8, width, height);
            return;
        }
        // The scaled blitters walk rows from a start folded into the offset, which keeps no row
        // fraction, so a source flipped upside down goes one row at a time.
        int rows = dv < 0 ? 1 : height;
        for (int y = 0; y < height; y += rows) {
            int offset = u + ((v + y * dv >> 8) * texture.width << 8);
            if (blend == 5) COLOUR.drawTexturedLit(texture, dx0, dy0 + y, width, rows, du, offset, dv);
            else renderer.drawSpriteScaled(texture, dx0, dy0 + y, width, rows, du, offset, dv);
        }
    }

    // Corners in drawing order top-left, top-right, bottom-left, bottom-right; region gives the
    // texels at those corners.
    void drawQuad(Texture texture, Vec2 topLeft, Vec2 topRight, Vec2 bottomLeft, Vec2 bottomRight, Rect region) {
        if (TranslucentBlitter.opacity < 8) return;
        PixelRenderer renderer = pick(texture);
        int u0 = region.x << 12;
        int v0 = region.y << 12;
        int u1 = region.x + region.width << 12;
        int v1 = region.y + region.height << 12;
        // The far edges move in by one step, so that a flipped region still reads its own texels.
        if (u0 < u1) u1--; else u0--;
        if (v0 < v1) v1--; else v0--;
        renderer.drawTexturedTriangle(fixedX(topLeft), fixedY(topLeft), fixedX(topRight), fixedY(topRight),
                fixedX(bottomLeft), fixedY(bottomLeft), u0, v0, u1, v0, u0, v1, texture);
        renderer.drawTexturedTriangle(fixedX(topRight), fixedY(topRight), fixedX(bottomRight), fixedY(bottomRight),
                fixedX(bottomLeft), fixedY(bottomLeft), u1, v0, u1, v1, u0, v1, texture);
    }

    // Turns a width x height quad centred on (x, y) by angle radians, as SwingSprite turns corners.
    void drawRotated(Texture texture, int x, int y, int width, int height, float angle, Rect region) {
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float halfWidth = width * 0.5F;
        float halfHeight = height * 0.5F;
        drawQuad(texture, corner(x, y, -halfWidth, -halfHeight, cos, sin), corner(x, y, halfWidth, -halfHeight, cos, sin),
                corner(x, y, -halfWidth, halfHeight, cos, sin), corner(x, y, halfWidth, halfHeight, cos, sin), region);
    }

    static Vec2 corner(int x, int y, float dx, float dy, float cos, float sin) {
        return new Vec2(x + cos * dx + sin * dy, y - sin * dx + cos * dy);
    }

    // Triangle positions carry 10 fractional bits. The rasterizers take each row's texels from
    // its lower edge, so y moves down half a pixel to take them from the row's centre.
    static int fixedX(Vec2 point) {
        return Math.round((point.x + PixelRenderer.translateX) * 1024);
    }

    static int fixedY(Vec2 point) {
        return Math.round((point.y + PixelRenderer.translateY) * 1024) + 512;
    }
}

/*
 * Applies a 3x3 matrix to each pixel's red, green and blue values, keeping alpha unchanged and
 * clamping every channel to 0..255.
 */
import java.awt.image.RGBImageFilter;

class ColorMatrixFilter extends RGBImageFilter {
    /**
     * The first letter names the output channel and the second the input channel. All coefficients
     * default to 0, which turns every pixel black but keeps its alpha.
     */
    float rr;
    float rg;
    float rb;
    float gr;
    float gg;
    float gb;
    float br;
    float bg;
    float bb;

    /**
     * The result does not depend on x or y, so the filter can be applied to palette entries
     * instead of to every pixel.
     */
    public ColorMatrixFilter() {
        canFilterIndexColorModel = true;
    }

    public int filterRGB(int x, int y, int rgb) {
        int alpha = rgb & ~0xffffff;
        float r = (rgb & 0xff0000) >> 16;
        float g = (rgb & 0xff00) >> 8;
        float b = rgb & 0xff;
        float nr = r * rr + g * rg + b * this.rb;
        float ng = r * gr + g * gg + b * gb;
        float nb = r * this.br + g * bg + b * bb;
        if (nr > 255.0F) {
            nr = 255.0F;
        }
        if (ng > 255.0F) {
            ng = 255.0F;
        }
        if (nb > 255.0F) {
            nb = 255.0F;
        }
        if (nr < 0.0F) {
            nr = 0.0F;
        }
        if (ng < 0.0F) {
            ng = 0.0F;
        }
        if (nb < 0.0F) {
            nb = 0.0F;
        }
        // Example: with rr = 1.5, a red value of 200 gives 300, which is clamped to 255.
        return alpha + ((int) nr << 16) + ((int) ng << 8) + (int) nb;
    }
}

/*
 * Shared RGB colour constants, built once with java.awt.Color and read by other classes.
 */
import java.awt.Color;

public class Colors {
    static final Color RED = new Color(255, 0, 0);
    static final Color GREEN = new Color(0, 255, 0);
    static final Color BLUE = new Color(0, 0, 255);
    static final Color YELLOW = new Color(255, 255, 0);
    static final Color CYAN = new Color(0, 255, 255);
    static final Color MAGENTA = new Color(255, 0, 255);
    static final Color WHITE = new Color(255, 255, 255);
    static final Color BLACK = new Color(0, 0, 0);
    static final Color DARK_GRAY = new Color(64, 64, 64);
    static final Color GRAY = new Color(128, 128, 128);
    static final Color LIGHT_GRAY = new Color(192, 192, 192);

    /**
     * The second set uses 128 as a half level: the dark colours pair it with 0, and the light
     * colours pair it with 255, as PINK does with 255, 128, 128.
     */
    static final Color DARK_RED     = new Color(128,   0,   0);
    static final Color DARK_GREEN   = new Color(  0, 128,   0);
    static final Color DARK_BLUE    = new Color(  0,   0, 128);
    static final Color OLIVE        = new Color(128, 128,   0);
    static final Color TEAL         = new Color(  0, 128, 128);
    static final Color PURPLE       = new Color(128,   0, 128);
    static final Color PINK         = new Color(255, 128, 128);
    static final Color LIGHT_GREEN  = new Color(128, 255, 128);
    static final Color LIGHT_BLUE   = new Color(128, 128, 255);
    static final Color LIGHT_YELLOW = new Color(255, 255, 128);
    static final Color LIGHT_CYAN   = new Color(128, 255, 255);
    static final Color LIGHT_MAGENTA= new Color(255, 128, 255);
}

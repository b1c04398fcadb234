/*
 * Checks two small parts on their own: how much a recipe is worth, and a text label that waits out
 * its delay before it is drawn onto an 8x8 canvas.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DrinkOrderTest {
    static final int WHITE = 0xFFFFFFFF;

    @Test
    void aRecipeIsWorthItsBonusPlusTheAmountsOfItsIngredients() {
        Recipe card = new Recipe();
        card.setup("Mix", 2, 0);
        card.set(0, 256, 1);
        card.set(1, 260, 3);
        card.value += 2.0F;
        // The bonus of 2 plus the amounts 1 and 3 gives 6. With size cut to 1, only the first
        // amount counts, so the value is 2 + 1 = 3.
        assertEquals(6.0F, card.getValue());
        card.size = 1;
        assertEquals(3.0F, card.getValue());
    }

    @Test
    void aLabelWaitsOutItsDelayThenIsDrawnCentredOnItsPoint() {
        Texture sheet = new Texture(2, 2);
        java.util.Arrays.fill(sheet.pixels, WHITE);
        Font font = new Font(sheet, 2, 2, 'A', 1);
        font.glyphs[0] = new Rect(0, 0, 2, 2);
        font.advance[0] = 2;
        LabelPool pool = new LabelPool(1, null);
        pool.update(0);
        TextParticle label = pool.labelAt(1);
        label.setText("A", font);
        label.setPosition(4, 4, 0, 0);
        label.gravity = 0;
        label.setDuration(10);
        label.setSize(1, 1);
        label.setAlpha(1, 1);
        label.delay = 0.5F;
        int[] pixels = new int[64];
        pool.render(new Canvas(pixels, 8, 8));
        // The label is still inside its half-second delay, so it draws nothing.
        assertArrayEquals(new int[64], pixels);
        pool.update(1);
        pool.render(new Canvas(pixels, 8, 8));
        for (int i = 0; i < 64; i++) {
            int x = i % 8, y = i / 8;
            // At size 1, the 2x2 glyph centred on (4,4) covers x and y from 3 to 4, and every
            // other pixel stays 0.
            assertEquals(x >= 3 && x < 5 && y >= 3 && y < 5 ? WHITE : 0, pixels[i], "pixel " + x + "," + y);
        }
    }
}

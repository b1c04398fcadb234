/*
 * The Stage layers the board's nodes report their pops to. GridNode.setDef gives every new node
 * defaultCallback, which is none while a day is played (clear drops it), so a whole fruit stays on
 * the board to be picked up; the bonus pieces the game deals get popLayer (made by init at load),
 * where a finished piece pops. tick ages its entries (Stage.cullExpired drops the finished ones),
 * clear releases them all when a day starts, and the screen draws it in two passes:
 * drawBackground (Stage.render) before the HUD and the board, draw (Stage.draw) after them.
 */
class Listeners {
    static Stage defaultCallback = null;
    static Stage popLayer = null;

    static void init() {
        popLayer = new PopLayer();
    }

    static void clear() {
        popLayer.releaseAll();
        defaultCallback = null;
    }

    static void tick(float dt) {
        popLayer.cullExpired(dt);
    }

    // The layer's render pass takes no position: top (GameScreen passes 261) is not used.
    static void drawBackground(Canvas canvas, float top) {
        popLayer.render(canvas);
    }

    static void draw(Canvas canvas) {
        popLayer.draw(canvas);
    }
}

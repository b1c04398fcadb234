/*
 * The Stage layer the board's nodes report their pops to: GridNode.setDef gives every node
 * defaultCallback, which init makes once at load. tick ages its entries (Stage.cullExpired drops
 * the finished ones), clear releases them all when a day starts, and the screen draws it in two
 * passes: drawBackground (Stage.render) before the HUD and the board, draw (Stage.update) after
 * them.
 */
class Listeners {
	static Stage defaultCallback = null;

	static void init() {
		defaultCallback = new ParticleLayer();
	}

	static void clear() {
		defaultCallback.releaseAll();
	}

	static void tick(float dt) {
		defaultCallback.cullExpired(dt);
	}

	// The layer's render pass takes no position: top (GameScreen passes 261) is not used.
	static void drawBackground(Canvas canvas, float top) {
		defaultCallback.render(canvas);
	}

	static void draw(Canvas canvas) {
		defaultCallback.update(canvas);
	}
}

/**
 * A pop over a piece: once its delay has run out, the width x height frame at
 * (frameX, frameY) of the particle sheet (AppletLoader.particleSheet) grows from half to full size
 * around (x, y) while it fades out over half a second.
 */
class PopEffect extends Effect {
	Rect frame;

	PopEffect(float x, float y, float frameX, float frameY, float width, float height) {
		super(x, y);
		frame = new Rect((int) frameX, (int) frameY, (int) width, (int) height);
	}

	boolean update(float dt) {
		if (delay > 0.0f) {
			delay -= dt;
			if (delay >= 0.0f)
				return true;
			dt = -delay;
			delay = 0.0f;
		}
		elapsed += dt;
		return elapsed < 0.5f;
	}

	void render(Canvas canvas) {
		if (delay > 0.0f)
			return;
		float t = elapsed * 2.0f;
		float halfWidth = frame.width * (0.5f + 0.5f * t) * 0.5f;
		float halfHeight = frame.height * (0.5f + 0.5f * t) * 0.5f;
		canvas.setAlpha(1.0f - t);
		canvas.drawImage(AppletLoader.particleSheet, (int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight),
				frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
		canvas.setAlpha(255);
	}
}

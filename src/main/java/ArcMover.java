/**
 * Animates a short-lived sprite that flies from its spawn point toward a fixed screen point,
 * spiralling inward as it goes, fading out and shedding dust puffs. Each call to update advances
 * it and reports whether it should stay alive, and render draws it only once time has started
 * counting.
 */
public class ArcMover extends Effect {
    float startX;
    float startY;
    float driftX;
    float driftY;
    float endX;
    float endY;
    float alpha;

    ArcMover(float x, float y) {
        super(x, y, 0.0F);
        startX = x;
        startY = y;
        driftX = 0.0f;
        driftY = -200.0f;
        endX = 560.0f;
        endY = 128.0f;
    }

    boolean update(float f) {
        // Time left over after the delay expires is carried into elapsed, so the frame that ends
        // the delay still moves the sprite.
        if (delay > 0.0f) {
            delay -= f;
            if (delay < 0.0f) {
                elapsed += -delay;
                delay = 0.0f;
            } else {
                return true;
            }
        } else {
            elapsed += f;
        }

        // The flight lasts two seconds. At elapsed 1, progress is 0.5, the smoothstep value is
        // 0.25 × 2 = 0.5, the spiral radius is 64 and alpha is 0.75.
        float progress = elapsed * 0.5F;
        float eased = progress * progress * (3.0F - 2.0F * progress);

        float sin = (float) Math.sin(elapsed * 3.0f);
        float cos = (float) Math.cos(elapsed * 3.0f);

        float baseX = startX + driftX * progress;
        float baseY = startY + driftY * progress;

        float radius = (1.0F - progress) * 128.0F;

        x = baseX + (endX - cos * radius - baseX) * eased;
        y = baseY + (endY + sin * radius - baseY) * eased;

        alpha = (1.0F - progress) * 1.5F;

        if (alpha > 1.0f) {
            alpha = 1.0f;
        }

        if (AppletState.nextFloat() < (alpha * 0.5f)) {
            SpecialEffects.spawnPuff(SpecialEffects.dust,
                    x + (AppletState.nextFloat() - 0.5F) * GridNode.tileWidth * alpha,
                    y + (AppletState.nextFloat() - 0.5f) * GridNode.tileHeight * alpha,
                    12.0f);
        }

        if (progress < 1.0f) {
            return true;
        }
        return false;
    }

    void render(Canvas canvas) {
        if (elapsed > 0.0f) {
            PieceType bitmap = PieceTypes.findById(1280);
            bitmap.cells[1].drawMain(canvas, x, y + GridNode.tileHeight * alpha, alpha, 1.0f);

            bitmap.cells[0].drawMain(canvas, x, y, alpha, 1.0f);
        }
    }
}

/**
 * Animates one icon that, after an optional delay, drifts from its start along a random direction
 * at the given speed while wobbling around that path. It fades in over one second, holds, and
 * fades out until it expires at three seconds. update advances the state and reports whether the
 * icon is still alive; render draws it with additive settings from the shared icon sheet.
 */
public class FloatingIcon extends Effect {
    float screenX;
    float screenY;
    /**
     * Field initializers run after super(...) and before the constructor body, so this random
     * direction exists when the body rescales it to length speed.
     */
    float dirX = AppletState.nextFloat() * 100.0F - 70.0F;
    float dirY = AppletState.nextFloat() * 100.0F - 50.0F;
    float tintR;
    float tintG;
    float tintB;
    float alpha;
    int iconIndex;

    FloatingIcon(float start, float x, float y, float speed) {
        super(x, y, start);
        float scale = speed / (float) Math.sqrt(this.dirX * this.dirX + this.dirY * this.dirY);
        this.dirX *= scale;
        this.dirY *= scale;
        this.tintR = AppletState.nextFloat() * 0.5F + 0.25F;
        this.tintG = AppletState.nextFloat() * 0.5F + 0.25F;
        this.tintB = AppletState.nextFloat() * 0.5F + 0.25F;
        this.iconIndex = AppletState.nextIntUpTo(3);
    }

    /**
     * Returns false once elapsed reaches 3, true otherwise. Time left over as the delay crosses
     * zero goes to elapsed: delay 0.05 with dt 0.2 adds 0.15.
     */
    boolean update(float dt) {
        if (this.delay > 0.0F) {
            this.delay -= dt;
            if (!(this.delay < 0.0F)) {
                return true;
            }
            this.elapsed += -this.delay;
            this.delay = 0.0F;
        } else {
            this.elapsed += dt;
        }
        float sinV = Util.sin(this.elapsed * 2.0F);
        float cosV = Util.cos(this.elapsed * 2.0F);
        if (this.elapsed < 1.0F) {
            sinV *= this.elapsed;
            cosV *= this.elapsed;
        }
        // The drift is offset by the direction's components swapped and swept at 2 radians per
        // second; during the first second that offset grows from zero.
        this.screenX = this.x + this.dirX * this.elapsed - this.dirY * cosV;
        this.screenY = this.y + this.dirY * this.elapsed + this.dirX * sinV;
        if (this.elapsed < 1.0F) {
            this.alpha = this.elapsed;
        } else if (this.elapsed < 2.0F) {
            this.alpha = 1.0F;
        } else {
            if (!(this.elapsed < 3.0F)) {
                return false;
            }
            this.alpha = 3.0F - this.elapsed;
        }
        return true;
    }

    void render(Canvas canvas) {
        if (this.elapsed > 0.0F) {
            // The half-size is 0.3*elapsed of the frame, capped at 0.5 from about 1.67 s, so the
            // icon grows to the frame's full size.
            float scale = 0.3F * this.elapsed;
            if (scale > 0.5F) {
                scale = 0.5F;
            }
            Rect frame = AppletLoader.assets.getRect(170 + this.iconIndex);
            float halfW = frame.width * scale;
            float halfH = frame.height * scale;
            canvas.setBlend(3, 0);
            canvas.setAlpha(this.alpha);
            canvas.drawImage(AppletLoader.assets.getImage(26), (int) (this.screenX - halfW), (int) (this.screenY - halfH), (int) (this.screenX + halfW), (int) (this.screenY + halfH), frame.x, frame.y, frame.x + frame.width, frame.y + frame.height);
            canvas.setAlpha(255);
            canvas.setBlend(0, 0);
        }
    }
}

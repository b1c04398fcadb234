/**
 * A wandering creature that swims toward random points inside area with a pulsing speed, tilts
 * with its sideways motion and bobs as it flaps. reset places it and chooses whether it starts out
 * swimming. While swimming, update steers it and picks new targets when its wait timer runs out.
 * While hidden, update counts startDelay up past zero. draw shows it only while swimming, using
 * variant and the timers that update sets.
 */
class Critter {
    Vec2 position = new Vec2();
    Vec2 target;
    Rect area;
    boolean stopped;
    float waitTimer;
    Vec2 velocity;
    float wobble;
    int variant;
    boolean swimming;
    float startDelay;
    float speedScale;
    boolean visible;
    float phase;
    float tilt;

    Critter() {
        this.target = new Vec2();
        this.area = new Rect();
        this.velocity = new Vec2();
        this.speedScale = 1.0F;
        this.visible = true;
        this.tilt = 0.0F;
        this.wobble = AppletState.nextFloatUpTo(10.0F);
        this.phase = -1.0F + AppletState.nextFloatUpTo(2.0F);
    }

    void reset(float x, float y, float targetX, float targetY) {
        this.wobble = AppletState.nextFloatUpTo(10.0F);
        // A critter that starts hidden has a positive startDelay, so the next update makes it swim
        // at once.
        this.swimming = AppletState.nextFloat() < 0.5F;
        this.startDelay = AppletState.nextFloatUpTo(5.0F);
        this.position = new Vec2(x, y);
        this.target = new Vec2(targetX, targetY);
        // The starting heading is purely horizontal and follows the sign of targetX.
        this.velocity = new Vec2(Util.sign(targetX) * 1.0F, 0.0F);
        this.stopped = false;
        this.waitTimer = 2.0F + AppletState.nextFloatUpTo(2.0F);
        this.variant = AppletState.nextIntUpTo(6);
    }

    void update(float dt) {
        float mouseX = AppletState.input.mouse.x;
        float mouseY = AppletState.input.mouse.y;
        // A cursor within 16 pixels makes the critter pick a new target at once
        if ((mouseX - this.position.x) * (mouseX - this.position.x) + (mouseY - this.position.y) * (mouseY - this.position.y) < 256.0F) {
            this.waitTimer = 0.0F;
        }

        if (this.swimming) {
            this.waitTimer -= dt;
            if (this.waitTimer < 0.0F) {
                // The critter hides only when the timer runs out while it is past the left, right
                // or bottom limits. It then gets a startDelay of about -2 to -7 seconds to count
                // back up before it reappears.
                if (this.position.x < -32.0F || this.position.x > 665.60004F || this.position.y > 512.0F) {
                    this.variant = AppletState.nextIntUpTo(6);
                    this.swimming = false;
                    this.startDelay = -2.0F - AppletState.nextFloatUpTo(5.0F);
                }

                this.waitTimer = 4.0F + AppletState.nextFloatUpTo(2.0F);
                this.target.x = this.area.x + AppletState.nextFloatUpTo(this.area.width);
                this.target.y = this.area.y + AppletState.nextFloatUpTo(this.area.height);
            }

            this.wobble += dt;
            // Triangle wave on wobble with a 20-second period: wobble 5 gives 0.25 and a pulse of
            // 0.5, wobble 10 gives a pulse of 1, and wobble 20 brings it back to 0.
            float pulse = this.wobble * 0.05F;
            pulse -= (int) pulse;
            if (pulse > 0.5F) {
                pulse = 1.0F - pulse;
            }

            pulse *= 2.0F;
            pulse = 1.0F * pulse;
            float range = 32.0F;
            Vec2 toTarget = new Vec2(this.target.x - this.position.x, this.target.y - this.position.y);
            toTarget.normalize();
            float previousX = this.position.x;
            // Velocity moves the critter by up to 1000 pixels per second, scaled by pulse and
            // speedScale. A second term of 100 times pulse is then subtracted along the unit
            // direction to the target.
            this.position.x += this.velocity.x * 1000.0F * pulse * dt * this.speedScale;
            this.position.y += this.velocity.y * 1000.0F * pulse * dt * this.speedScale;
            this.position.x -= toTarget.x * 100.0F * pulse * dt;
            this.position.y -= toTarget.y * 100.0F * pulse * dt;
            // Velocity is bent toward the target direction much faster vertically (5% per update)
            // than horizontally (0.5%).
            this.velocity.x = this.velocity.x * 0.995F + toTarget.x * 0.005F;
            this.velocity.y = this.velocity.y * 0.95F + toTarget.y * 0.05F;
            this.phase += dt * 5.0F;
            // lean is the leftward distance moved this update divided by 4 and clamped to -1..1.
            // tilt follows it with a weight of 10% per update.
            float lean = (previousX - this.position.x) / 4.0F;
            if (lean < -1.0F) {
                lean = -1.0F;
            } else if (lean > 1.0F) {
                lean = 1.0F;
            }

            this.tilt = this.tilt * 0.9F + lean * 0.1F;
        } else {
            this.startDelay += dt;
            if (this.startDelay > 0.0F) {
                this.swimming = true;
            }
        }

    }

    void draw(Canvas canvas) {
        if (this.swimming) {
            float fade = this.startDelay;
            if (fade > 1.0F) {
                fade = 1.0F;
            }

            if (!this.swimming) {
                fade = 1.0F - fade;
            }

            if (fade != 0.0F) {
                float cycle = this.wobble * 0.05F;
                cycle -= (int) cycle;
                if (cycle > 0.5F) {
                    cycle = 1.0F - cycle;
                }

                // Here pulse equals the folded cycle, 0 to 0.5, so size ranges from half of
                // speedScale to all of it.
                float pulse = 0.5F * (cycle * 2.0F);
                float size = (0.5F + pulse) * this.speedScale;
                // Vertical bob of up to 16 pixels, scaled by pulse + 0.25.
                float drawY = this.position.y + Util.cos(this.phase * 5.0F) * 16.0F * (pulse + 0.25F);
                float flap = this.wobble * 5.0F;
                flap -= (int) flap;
                if (flap > 0.5F) {
                    flap = 1.0F - flap;
                }

                flap *= 2.0F;
                Texture texture = AppletLoader.assets.getImage(19);
                int frame = this.variant;
                // The folded flap value picks the frame offset: below 0.25 the base frame, then
                // +6, +12 and +6 again, which gives a base, +6, +12, +6 cycle.
                if (flap >= 0.25F) {
                    if (flap < 0.5F) {
                        frame += 6;
                    } else if (flap < 0.75F) {
                        frame += 12;
                    } else {
                        frame += 6;
                    }
                }

                Rect region = AppletLoader.assets.getRect(97 + frame);
                float halfWidth = region.width * 0.5F * size;
                float halfHeight = region.height * 0.5F * size;
                // Full tilt turns the sprite 60 degrees, and 180 degrees is added before the angle
                // is converted to radians.
                float angle = 60.0F * this.tilt;
                canvas.drawRotated(texture, (int) this.position.x, (int) drawY, (int) (halfWidth * 2.0F), (int) (halfHeight * 2.0F), Util.toRadians(-angle + 180.0F), region);
            }
        }

    }
}

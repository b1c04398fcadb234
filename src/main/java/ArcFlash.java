/**
 * A sprite that waits out a delay, then flies from a start point to an end point along a lifted,
 * drifting curve while shedding dust. It ends with a ring burst and a sound. update returns true
 * while the flight runs and false once elapsed reaches 1. draw shows nothing until the flight has
 * begun.
 */
class ArcFlash extends Effect {
    float startX;
    float startY;
    float velX;
    float velY;
    float endX;
    float endY;
    float scale;
    float height;
    float speedFactor;
    boolean chargesPower;

    ArcFlash(float fromX, float fromY, float toX, float toY, float arcHeight, float delay, boolean chargesPower) {
        super(fromX, fromY, delay);
        this.startX = fromX;
        this.startY = fromY;
        this.velX = 0.0F;
        this.velY = -200.0F;
        this.endX = toX;
        this.endY = toY;
        this.height = arcHeight;
        // elapsed runs from 0 to 1 at 300 pixels per second of straight-line distance. Points 600
        // pixels apart give a factor of 0.5 and a two-second flight. Equal endpoints make the
        // factor infinite.
        this.speedFactor = 300.0F / (float) Math.sqrt((toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY));
        this.chargesPower = chargesPower;
    }

    boolean update(float dt) {
        if (this.delay > 0.0F) {
            this.delay -= dt;
            if (this.delay < 0.0F) {
                // Time left over past the end of the delay is carried into elapsed.
                this.elapsed += -this.delay;
                this.delay = 0.0F;
            } else {
                return true;
            }
        } else {
            this.elapsed += dt * this.speedFactor;
        }

        float ease = this.elapsed;
        // Smoothstep curve: elapsed 0.25 gives 0.15625 and 0.5 gives 0.5.
        ease *= ease * (3.0F - 2.0F * ease);
        float liftY = -3.0F;
        float liftX = 0.0F;
        // The base point drifts upward by 200 pixels per unit of elapsed. The aim point is raised
        // by three times arc, and arc shrinks to nothing at the end, so at elapsed 1 the position
        // is exactly the end point.
        float baseX = this.startX + this.velX * this.elapsed;
        float baseY = this.startY + this.velY * this.elapsed;
        float arc = this.height * (1.0F - this.elapsed);
        this.x = baseX + (this.endX - liftX * arc - baseX) * ease;
        this.y = baseY + (this.endY + liftY * arc - baseY) * ease;
        // Scale stays at 1 until elapsed passes one third, then shrinks to 0 at the end.
        this.scale = 1.5F * (1.0F - this.elapsed);
        if (this.scale > 1.0F) {
            this.scale = 1.0F;
        }

        // The chance of spawning dust on each update is half the current scale.
        if (AppletState.nextFloat() < this.scale * 0.5F) {
            SpecialEffects.spawnBurst(SpecialEffects.dust, this.x - 8.0F * this.scale, this.y - 8.0F * this.scale, 16.0F * this.scale, 16.0F * this.scale, 2.0F);
        }

        if (this.elapsed < 1.0F) {
            return true;
        } else {
            SpecialEffects.spawnRing(12, this.endX, this.endY + 50.0F, 512.0F, 256.0F, 8.0F, 24.0F, 1.0F, 8, 6.0F);
            // Only when chargesPower is true does turboCharges rise, by 4 and capped at 10.
            if (!this.chargesPower) {
                SoundLibrary.playSound(SoundLibrary.pourIce);
            } else {
                SoundLibrary.playSound(SoundLibrary.iceFill);
                GameState.turboCharges += 4;
                if (GameState.turboCharges > 10) {
                    GameState.turboCharges = 10;
                }
            }

            return false;
        }
    }

    void render(Canvas canvas) {
        if (this.elapsed > 0.0F) {
            Rect region = AppletLoader.assets.getRect(270);
            float halfWidth = region.width * 0.5F;
            float halfHeight = region.height * 0.5F;
            canvas.drawImage(AppletLoader.assets.getImage(39), (int) (this.x - this.scale * halfWidth), (int) (this.y - this.scale * halfHeight), (int) (this.x + this.scale * halfWidth), (int) (this.y + this.scale * halfHeight), region.x, region.y, region.x + region.width, region.y + region.height);
        }

    }
}

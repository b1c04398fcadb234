/**
 * Moves a single flyer that waits a random delay, then crosses horizontally between -100 and
 * rightX while bobbing between minY and maxY. Once it leaves the far side it starts over with
 * fresh random speeds and a shorter delay. tick must be called each frame with elapsed
 * milliseconds; it updates delay, position, sprite frame, boost and phase, all of which it shares
 * with fleePointer. fleePointer reads the global mouse position and, when the pointer is near,
 * nudges the flyer away and raises boost, which tick then decays.
 */
class BobbingFlyer {
    Vec2 position;
    float rightX;
    float maxY;
    float minY;
    float driftSpeed;
    float bobSpeed;
    float phase;
    int direction;
    int phaseDirection;
    int delay;
    int frame;
    float animTime;
    float boost;

    BobbingFlyer(float minY, float maxY) {
        this.position = new Vec2();
        this.minY = minY;
        this.maxY = maxY;
        // Leftward flights start here and rightward flights end here; the other edge is fixed at
        // -100.
        this.rightX = 660.0F;
        this.reset(true);
    }

    /**
     * Draws new flight parameters and places the flyer at the edge it leaves from: a nonzero
     * direction starts at -100 moving right, zero starts at rightX moving left. longDelay waits
     * 4000 rather than 2000 ms plus nextIntUpTo(5000).
     */
    void reset(boolean longDelay) {
        this.boost = 0.0F;
        this.frame = 0;
        this.animTime = 0.0F;
        if (longDelay) {
            this.delay = 4000 + AppletState.nextIntUpTo(5000);
        } else {
            this.delay = 2000 + AppletState.nextIntUpTo(5000);
        }
        this.direction = AppletState.nextIntUpTo(2);
        this.phaseDirection = AppletState.nextIntUpTo(2);
        if (this.direction != 0) {
            this.position.x = -100.0F;
        } else {
            this.position.x = this.rightX;
        }
        this.phase = -1.0F + AppletState.nextFloatUpTo(2.0F);
        this.driftSpeed = 32.0F + AppletState.nextFloatUpTo(32.0F);
        this.bobSpeed = 0.5F + AppletState.nextFloatUpTo(0.5F);
    }

    void tick(int ms) {
        float dt = 0.001F * ms;
        // While delay is zero or more, tick only counts it down, so even a delay of exactly 0
        // skips one more tick.
        if (this.delay >= 0) {
            this.delay -= ms;
            return;
        }
        if (this.direction == 0) {
            this.animTime += dt;
            while (this.animTime >= 1.0F) {
                this.animTime -= 1.0F;
            }
        } else {
            this.animTime -= dt;
            while (this.animTime < 0.0F) {
                this.animTime += 1.0F;
            }
        }
        this.frame = (int)(this.animTime * 8.0F);
        // The sprite frame follows x: every 4 pixels advance one of 8 frames, wrapped into 0..7
        // and reversed. x 37 gives 9 % 8 = 1, then 6; x -10 gives -2, then 6, then 1.
        this.frame = (int)(this.position.x / 4.0F) % 8;
        while (this.frame < 0) {
            this.frame += 8;
        }
        this.frame = 7 - this.frame;
        if (this.direction != 0) {
            // boost multiplies drift speed by up to 4 and decays by 1 per second below; crossing
            // the far edge restarts with the short delay.
            this.position.x += this.driftSpeed * (1.0F + this.boost) * dt;
            if (this.position.x >= this.rightX) {
                this.reset(false);
                return;
            }
        } else {
            this.position.x -= this.driftSpeed * (1.0F + this.boost) * dt;
            if (this.position.x <= -100.0F) {
                this.reset(false);
                return;
            }
        }
        this.boost -= dt;
        if (this.boost < 0.0F) {
            this.boost = 0.0F;
        }
        // phase sweeps between -1 and 1 at bobSpeed per second, reversing at each end.
        if (this.phaseDirection != 0) {
            this.phase += this.bobSpeed * dt;
            if (this.phase >= 1.0F) {
                this.phase = 1.0F;
                this.phaseDirection = 1 - this.phaseDirection;
            }
        } else {
            this.phase -= this.bobSpeed * dt;
            if (this.phase <= -1.0F) {
                this.phase = -1.0F;
                this.phaseDirection = 1 - this.phaseDirection;
            }
        }
        float p = this.phase;
        float eased;
        // The eased value moves fastest through 0 and slows toward -1 and 1. With minY 100 and
        // maxY 200, phase 0.5 gives 0.75 and y 187.5.
        if (p < 0.0F) {
            eased = -(1.0F - (1.0F + p) * (1.0F + p));
        } else {
            eased = 1.0F - (1.0F - p) * (1.0F - p);
        }
        float halfRange = (this.maxY - this.minY) * 0.5F;
        this.position.y = eased * halfRange + (this.minY + halfRange);
    }

    /**
     * Once flying, reacts when the pointer is within 32 pixels of (x+40, y+20). Each call then
     * raises boost by 0.5, up to 3, and steps x and y away from the pointer by a twentieth of
     * driftSpeed and bobSpeed. It also turns direction and phaseDirection away.
     */
    void fleePointer() {
        if (this.delay < 0) {
            float targetX = this.position.x + 40.0F;
            float targetY = this.position.y + 20.0F;
            float dist2 = (targetX - AppletState.input.mouse.x) * (targetX - AppletState.input.mouse.x)
                        + (targetY - AppletState.input.mouse.y) * (targetY - AppletState.input.mouse.y);
            // The root is skipped at zero distance, which still counts as in range.
            if (dist2 > 0.0F) {
                dist2 = Util.sqrt(dist2);
            }
            if (dist2 < 32.0F) {
                this.boost += 0.5F;
                if (this.boost > 3.0F) {
                    this.boost = 3.0F;
                }
                if (AppletState.input.mouse.x < targetX) {
                    this.position.x += this.driftSpeed / 20.0F;
                    this.direction = 1;
                } else {
                    this.position.x -= this.driftSpeed / 20.0F;
                    this.direction = 0;
                }
                if (AppletState.input.mouse.y < targetY) {
                    this.position.y += this.bobSpeed / 20.0F;
                    this.phaseDirection = 1;
                } else {
                    this.position.y -= this.bobSpeed / 20.0F;
                    this.phaseDirection = 0;
                }
            }
        }
    }
}

/**
 * A pool of textured SpriteParticles that share one texture and one source rectangle.
 * particleAt hands out a pooled particle already set to that texture and region. update fills the
 * pool on first use, runs two wait countdowns and then a decaying lifetime for each active
 * particle, and removes the expired ones. render draws the active particles that have finished
 * their first wait.
 */
public class ParticlePool extends ObjectPool {
    Texture texture;
    Rect defaultRegion = new Rect();

    SpriteParticle particleAt(int index) {
        SpriteParticle particle = (SpriteParticle) super.obtain(index);
        if (particle == null) {
            return null;
        } else {
            particle.texture = this.texture;
            particle.setRegion(this.defaultRegion);
            return particle;
        }
    }

    Particle createParticle() {
        return new SpriteParticle();
    }

    ParticlePool(int capacity, Texture texture, Rect area) {
        super(capacity);
        this.texture = texture;
        if (area != null) {
            this.defaultRegion = area.copy();
        }

    }

    void update(float dt) {
        int i;
        // Slots are filled lazily on the first update; an empty first slot is taken to mean the
        // pool has never been filled.
        if (this.items[0] == null) {
            for (i = 0; i < this.capacity; ++i) {
                this.items[i] = this.createParticle();
            }
        }

        for (i = 0; i < this.activeCount; ++i) {
            Particle particle = this.items[i];
            // delay and hold are countdowns: while either one is positive, the particle
            // only waits.
            if (particle.delay > 0.0F) {
                particle.delay -= dt;
            } else if (particle.hold > 0.0F) {
                particle.hold -= dt;
            } else {
                // Life shrinks by dt times invDuration. Once it is negative the particle
                // is removed, and i steps back so that the entry now in slot i is still visited.
                float decay = dt * particle.invDuration;
                particle.life -= decay;
                if (particle.life >= 0.0F) {
                    particle.smoothTowardPosition(0.1F);
                    particle.simulate(dt);
                } else {
                    this.release(i);
                    --i;
                }
            }
        }

    }

    void render(Canvas canvas) {
        // Particles are drawn from the last active one to the first.
        for (int i = this.activeCount - 1; i >= 0; --i) {
            SpriteParticle particle = (SpriteParticle) this.items[i];
            if (particle.delay <= 0.0F) {
                float radius = particle.getSize();
                float alpha = particle.getAlpha();
                // scale stretches the quad vertically only; the width stays at twice the radius.
                float top = particle.y - radius * particle.scale;
                float width = radius * 2.0F;
                float height = radius * 2.0F * particle.scale;
                float drawX = particle.x - radius;
                canvas.setAlpha(alpha);
                canvas.drawImage(particle.texture, (int) drawX, (int) top, (int) (drawX + width), (int) (top + height), particle.region.x, particle.region.y, particle.region.x + particle.region.width, particle.region.y + particle.region.height);
            }
        }

        // Opacity is reset after the loop so that later drawing does not keep the last particle's
        // alpha.
        canvas.setAlpha(255);
    }
}

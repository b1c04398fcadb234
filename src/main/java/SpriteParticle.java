/**
 * A Particle holding a region; setRegion stores a copy, not the caller's Rect.
 */
public class SpriteParticle extends Particle {
    Rect region = new Rect();

    SpriteParticle() {
    }

    void setRegion(Rect area) {
        region = area.copy();
    }
}

/**
 * A pool of TextParticles. They wait, fade and move like ParticlePool's particles; each is
 * drawn centred on its point in its own font, or in the pool's font when it has none, scaled by
 * its size and with its alpha.
 */
public class LabelPool extends ParticlePool {
    Font font;

    LabelPool(int capacity, Font font) {
        super(capacity, null, null);
        this.font = font;
    }

    Particle createParticle() {
        return new TextParticle();
    }

    TextParticle labelAt(int index) {
        return (TextParticle) obtain(index);
    }

    void render(Canvas canvas) {
        for (int i = activeCount - 1; i >= 0; --i) {
            TextParticle label = (TextParticle) items[i];
            if (label.delay <= 0.0F) {
                Font labelFont = label.font != null ? label.font : font;
                float scale = label.getSize();
                float halfWidth = labelFont.stringWidth(label.text) * scale * 0.5F;
                float halfHeight = labelFont.height * scale * 0.5F;
                canvas.setAlpha(label.getAlpha());
                labelFont.drawString(canvas, label.text, (int) (label.x - halfWidth), (int) (label.y - halfHeight), scale);
            }
        }

        canvas.setAlpha(255);
    }
}

/**
 * Animates a text label: it waits out its delay, then rises 50 units into place over the first
 * second while fading in, holds fully opaque until elapsed reaches 3, and then fades out over one
 * more second. The stage field ensures the burst of 16 trail particles happens only once, at the
 * start of the fade. update returns false once alpha reaches zero, and render draws the text
 * centred on posX/posY with an icon square to its right.
 */
public class FloatingText extends Effect {
    String text;
    Font font;
    float posX;
    float posY;
    float alpha;
    float halfWidth;
    float halfHeight;
    int stage;

    FloatingText(String text, float delay, float x, float y, Font font) {
        super(x, y, delay);
        this.text = new String(text);
        this.posX = x;
        this.posY = y;
        this.alpha = 0.0F;
        this.font = font;
        // Half sizes are used to centre the text and, for width, to spread the particles across
        // it.
        this.halfWidth = font.stringWidth(this.text) * 0.5F;
        this.halfHeight = font.height * 0.5F;
    }

    boolean update(float delta) {
        float f1;
        float offsetY;
        float size;
        int i;
        SpriteParticle particle;
        if (this.delay > 0.0F) {
            this.delay -= delta;
            // While delay is still zero or positive the effect only waits; once it goes negative,
            // the overshoot is added to delta.
            if (!(this.delay < 0.0F)) {
                return true;
            }
            delta += -this.delay;
            // Setting delay to exactly zero is what lets render start drawing, because render
            // skips whenever delay is nonzero.
            this.delay = 0.0F;
            this.elapsed = 0.0F;
        }

        this.elapsed += delta;
        if (this.elapsed < 1.0F) {
            // f1 = (1 - t)^2 eases the motion; at t = 0.5, f1 is 0.25, so posY is y + 12.5 and
            // alpha is 0.75.
            f1 = (1.0F - this.elapsed) * (1.0F - this.elapsed);
            this.posX = this.x;
            this.posY = this.y + 50.0F * f1;
            this.alpha = 1.0F - f1;
            this.stage = 0;
            return true;
        } else if (this.elapsed < 3.0F) {
            if (this.stage == 0) {
                this.stage = 1;
            }

            this.alpha = 1.0F;
            return true;
        } else {
            if (this.stage < 2) {
                this.stage = 2;

                // Each of the 16 particles comes from particleAt(1) on the trails system, and any
                // null result is simply skipped.
                for (i = 0; i < 16; ++i) {
                    particle = SpecialEffects.trails.particleAt(1);
                    if (particle != null) {
                        // f1 is reused as a random horizontal offset across the text width, and
                        // the x velocity is twice that offset, so particles fly outward from the
                        // centre.
                        f1 = -this.halfWidth + AppletState.nextFloatUpTo(this.halfWidth * 2.0F);
                        offsetY = -8.0F + AppletState.nextFloatUpTo(16.0F);
                        particle.delay = 0.0F;
                        particle.setPosition(this.posX + f1, this.posY + offsetY, f1 * 2.0F, 25.0F - AppletState.nextFloatUpTo(100.0F));
                        particle.setDuration(1.75F + AppletState.nextFloatUpTo(0.5F));
                        particle.gravity = 5.0F;
                        // One random factor between 0.5 and 1 scales both the particle's size and
                        // its starting alpha.
                        size = 0.5F + AppletState.nextFloatUpTo(0.5F);
                        particle.setSize(24.0F * size, 16.0F * size);
                        particle.setDamping(1.5F);
                        particle.setAlpha(size, 0.0F);
                        particle.setRegion(new Rect(0, 0, 32, 32));
                    }
                }
            }

            // Fades out linearly from elapsed 3: at 3.5 alpha is 0.5, and at 4 it reaches 0, which
            // ends the effect.
            this.alpha = 1.0F - (this.elapsed - 1.0F - 2.0F);
            if (this.alpha > 0.0F) {
                return true;
            }
            return false;
        }
    }

    void render(Canvas canvas) {
        float extra;

        if (this.delay != 0.0F) {
            return;
        }

        // The icon is a square whose side is the text height minus 4.
        extra = this.halfHeight * 2.0F - 4.0F;
        canvas.setAlpha(this.alpha);
        this.font.drawString(canvas, this.text, (int) (this.posX - this.halfWidth), (int) (this.posY - this.halfHeight), 1.0F);
        Texture texture = AppletLoader.assets.getImage(26);
        Rect area = AppletLoader.assets.getRect(160);
        // Draws asset image 26, region 160, right after the text's right edge and top-aligned with
        // it.
        canvas.drawImage(texture, (int) (this.posX + this.halfWidth), (int) (this.posY - this.halfHeight), (int) (this.posX + this.halfWidth + extra), (int) (this.posY - this.halfHeight + extra), area.x, area.y, area.x + area.width, area.y + area.height);
        canvas.setAlpha(255);
    }
}

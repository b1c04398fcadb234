public class FloatingText extends Effect {
    String text;
    Font font;
    float x2;
    float y2;
    float alpha;
    float halfWidth;
    float halfHeight;
    int phase;

    FloatingText(String text, float lifetime, float x, float y, Font font) {
        super(x, y, lifetime);
        this.text = new String(text);
        this.x2 = x;
        this.y2 = y;
        this.alpha = 0.0F;
        this.font = font;
        this.halfWidth = font.stringWidth(this.text) * 0.5F;
        this.halfHeight = font.height * 0.5F;
    }

    boolean update(float delta) {
        float f1;
        float f2;
        float f3;
        int i1;
        StageView particle;
        if (this.lifetime > 0.0F) {
            this.lifetime -= delta;
            if (!(this.lifetime < 0.0F)) {
                return true;
            }
            delta += -this.lifetime;
            this.lifetime = 0.0F;
            this.elapsed = 0.0F;
        }

        this.elapsed += delta;
        if (this.elapsed < 1.0F) {
            f1 = (1.0F - this.elapsed) * (1.0F - this.elapsed);
            this.x2 = this.x;
            this.y2 = this.y + 50.0F * f1;
            this.alpha = 1.0F - f1;
            this.phase = 0;
            return true;
        } else if (this.elapsed < 3.0F) {
            if (this.phase == 0) {
                this.phase = 1;
            }

            this.alpha = 1.0F;
            return true;
        } else {
            if (this.phase < 2) {
                this.phase = 2;

                for (i1 = 0; i1 < 16; ++i1) {
                    particle = SpecialEffects.trails.particleAt(1);
                    if (particle != null) {
                        f1 = -this.halfWidth + AppletState.nextFloatUpTo(this.halfWidth * 2.0F);
                        f2 = -8.0F + AppletState.nextFloatUpTo(16.0F);
                        particle.angle = 0.0F;
                        particle.setPosition(this.x2 + f1, this.y2 + f2, f1 * 2.0F, 25.0F - AppletState.nextFloatUpTo(100.0F));
                        particle.setDuration(1.75F + AppletState.nextFloatUpTo(0.5F));
                        particle.gravity = 5.0F;
                        f3 = 0.5F + AppletState.nextFloatUpTo(0.5F);
                        particle.setSize(24.0F * f3, 16.0F * f3);
                        particle.setDamping(1.5F);
                        particle.setAlpha(f3, 0.0F);
                        particle.setArea(new Rect(0, 0, 32, 32));
                    }
                }
            }

            this.alpha = 1.0F - (this.elapsed - 1.0F - 2.0F);
            if (this.alpha > 0.0F) {
                return true;
            }
            return false;
        }
    }

    void render(Canvas canvas) {
        float extra;

        if (this.lifetime != 0.0F) {
            return;
        }

        extra = this.halfHeight * 2.0F - 4.0F;
        canvas.setAlpha(this.alpha);
        this.font.drawString(canvas, this.text, (int) (this.x2 - this.halfWidth), (int) (this.y2 - this.halfHeight), 1.0F);
        Texture texture = AppletLoader.assets.getImage(26);
        Rect area = AppletLoader.assets.getRect(160);
        canvas.drawImage(texture, (int) (this.x2 + this.halfWidth), (int) (this.y2 - this.halfHeight), (int) (this.x2 + this.halfWidth + extra), (int) (this.y2 - this.halfHeight + extra), area.x, area.y, area.x + area.width, area.y + area.height);
        canvas.setAlpha(255);
    }
}

/**
 * A floating label that waits out a delay and then moves through set stages of elapsed time. From
 * 0 to 1 it rises into place while fading in, and from 1 to 3 it holds. From 3 to 4 it bursts into
 * trail particles once and, when amount is positive, flies along a bowed path to targetX,
 * targetY. From 4 on, a second burst at that point awards amount through
 * GameMode.addPoints and plays the coin sound. update returns false when it is done,
 * and draw stays blank until the delay is over.
 */
class CoinText extends Effect {
    String text;
    Font font;
    float posX;
    float posY;
    float targetX;
    float targetY;
    float alpha;
    float halfWidth;
    float halfHeight;
    int stage;
    int amount;

    CoinText(String text, float delay, float x, float y, float toX, float toY, int amount, Font font) {
        super(x, y, delay);
        this.text = new String(text);
        this.posX = x;
        this.posY = y;
        this.targetX = toX;
        this.targetY = toY;
        this.alpha = 0.0F;
        this.font = font;
        this.halfWidth = font.stringWidth(this.text) * 0.5F;
        this.halfHeight = font.lineHeight * 0.5F;
        this.amount = amount;
    }

    boolean update(float dt) {
        if (this.delay > 0.0F) {
            this.delay -= dt;
            if (this.delay < 0.0F) {
                // Time left over past the delay is added to this frame's step.
                dt += -this.delay;
                this.delay = 0.0F;
                this.elapsed = 0.0F;
            } else {
                return true;
            }
        }

        this.elapsed += dt;
        if (this.elapsed < 1.0F) {
            // fade is the remaining time squared. At elapsed 0.5 it is 0.25, so the text sits 25
            // pixels below y at alpha 0.75, and it reaches y with full alpha at elapsed 1.
            float fade = (1.0F - this.elapsed) * (1.0F - this.elapsed);
            this.posX = this.x;
            this.posY = this.y + 100.0F * fade;
            this.alpha = 1.0F - fade;
            this.stage = 0;
            return true;
        } else if (this.elapsed < 3.0F) {
            if (this.stage == 0) {
                this.stage = 1;
            }

            this.alpha = 1.0F;
            return true;
        } else if (!(this.elapsed < 4.0F)) {
            // Final step: 16 particles are scattered across the text's width around the
            // destination, then the award is given and the sound plays.
            for (int i = 0; i < 16; ++i) {
                SpriteParticle particle = SpecialEffects.trails.particleAt(1);
                if (particle != null) {
                    float offsetX = -this.halfWidth + AppletState.nextFloatUpTo(this.halfWidth * 2.0F);
                    float offsetY = -8.0F + AppletState.nextFloatUpTo(16.0F);
                    particle.delay = 0.0F;
                    particle.setPosition(this.targetX + offsetX, this.targetY + offsetY, offsetX * 2.0F, 25.0F - AppletState.nextFloatUpTo(100.0F));
                    particle.setDuration(1.75F + AppletState.nextFloatUpTo(0.5F));
                    particle.gravity = 5.0F;
                    float size = 0.5F + AppletState.nextFloatUpTo(0.5F);
                    particle.setSize(24.0F * size, 16.0F * size);
                    particle.setDamping(1.5F);
                    particle.setAlpha(size, 0.0F);
                    particle.setRegion(new Rect(0, 0, 32, 32));
                }
            }

            GameMode.addPoints(this.amount);
            SoundLibrary.playSound(SoundLibrary.coins);
            return false;
        } else {
            // Setting stage to 2 makes the departure burst of 32 particles happen only once, and
            // it also hides the text in draw.
            if (this.stage <= 1) {
                for (int i = 0; i < 32; ++i) {
                    SpriteParticle particle = SpecialEffects.trails.particleAt(1);
                    if (particle != null) {
                        float offsetX = -this.halfWidth + AppletState.nextFloatUpTo(this.halfWidth * 2.0F);
                        float offsetY = -8.0F + AppletState.nextFloatUpTo(16.0F);
                        particle.delay = 0.0F;
                        particle.setPosition(this.posX + offsetX, this.posY + offsetY, -offsetX * 2.0F, -offsetY * 2.0F);
                        particle.setDuration(1.75F);
                        particle.gravity = -5.0F;
                        float size = 0.5F + AppletState.nextFloatUpTo(0.5F);
                        particle.setSize(24.0F * size, 16.0F * size);
                        particle.setDamping(1.5F);
                        particle.setAlpha(size, 0.0F);
                        particle.setRegion(new Rect(0, 0, 32, 32));
                    }
                }

                this.stage = 2;
            }

            // With an amount of 0 or less, the label ends at this stage without flying.
            if (this.amount > 0) {
                // progress runs from 0 to 1 as elapsed goes from 3 to 4.
                float progress = (this.elapsed - 1.0F - 2.0F) / 1.0F;
                float remaining = 1.0F - progress;
                // Blend between two offset points: progress 0 gives x and progress 1 gives targetX.
                // At 0.5, posX is the midpoint of x and targetX, and posY is the midpoint of y and
                // targetY plus 75, so the path bows.
                this.posX = (this.x + 400.0F * progress) * remaining + (this.targetX + -400.0F * remaining) * progress;
                this.posY = (this.y + -100.0F * progress) * remaining + (this.targetY + 400.0F * remaining) * progress;
                if (AppletState.nextFloat() < 0.5F) {
                    SpecialEffects.spawnPuff(SpecialEffects.trails, this.posX + this.halfWidth, this.posY, 16.0F);
                }

                return true;
            } else {
                return false;
            }
        }
    }

    void render(Canvas canvas) {
        if (this.delay == 0.0F) {
            // Eight icon frames at eight per second. frame & 3 picks the column and frame >> 2 the
            // row of a grid with 51.2-pixel cells.
            int frame = (int) (this.elapsed * 8.0F) & 7;
            // The icon is drawn as a square, four pixels shorter than the text line, just to the
            // right of the text.
            float iconSize = this.halfHeight * 2.0F - 4.0F;
            if (this.stage <= 1) {
                canvas.setAlpha(this.alpha);
                this.font.drawString(canvas, this.text, (int) (this.posX - this.halfWidth), (int) (this.posY - this.halfHeight), 1.0F);
                canvas.setAlpha(255);
            }

            if (this.amount > 0) {
                Texture icon = AppletLoader.assets.getImage(9);
                float srcX = (frame & 3) * 64.0F * 0.8F;
                float srcY = (frame >> 2) * 64.0F * 0.8F;
                canvas.drawImage(icon, (int) (this.posX + this.halfWidth), (int) (this.posY - this.halfHeight), (int) (this.posX + this.halfWidth + iconSize), (int) (this.posY - this.halfHeight + iconSize), (int) srcX, (int) srcY, (int) (srcX + 51.2F), (int) (srcY + 51.2F));
            }
        }

    }
}

/**
 * Holds the static particle and label pools used for short-lived effects, plus helpers that spawn
 * them. createEffects must run first: it sets up eight layers, builds the pools from shared
 * sheets, and registers some of them with layers. tickAll then advances layers and pools each
 * frame, and clearAll empties them. Each spawn helper asks a pool for a free particle or label and
 * stops or skips when it gets null. It then sets position, velocity, life, gravity, size, damping,
 * alpha and sprite region, often with random spread from AppletState.
 */
public class SpecialEffects extends EffectLayers {
    static ParticlePool sparks;
    static ParticlePool dust;
    static ParticlePool flashes;
    static ParticlePool shards;
    static LabelPool labels;
    static ParticlePool trails;
    static ParticlePool fragments;
    static ParticlePool halos;

    /**
     * Builds eight pools but adds only six to layers; dust and flashes are updated by tickAll but
     * placed in no layer. Layer 7, holding halos, is marked not clearable.
     */
    static void createEffects() {
        EffectLayers.init(8);
        sparks = new ParticlePool(256, AppletLoader.sparkSheet, new Rect(0, 0, 37, 34));
        sparks.defaultRegion = new Rect(0, 0, 32, 32);
        sparks.blendMode = 0;
        dust = new ParticlePool(512, AppletLoader.particleSheet, new Rect(0, 0, 37, 34));
        dust.defaultRegion = new Rect(0, 0, 32, 32);
        flashes = new ParticlePool(64, AppletLoader.particleSheet, new Rect(0, 0, 37, 34));
        flashes.defaultRegion = new Rect(0, 0, 32, 32);
        trails = new ParticlePool(256, AppletLoader.particleSheet, new Rect(0, 0, 37, 34));
        trails.defaultRegion = new Rect(0, 0, 32, 32);
        shards = new ParticlePool(256, AppletLoader.particleSheet, new Rect(0, 0, 37, 34));
        shards.defaultRegion = new Rect(0, 0, 32, 32);
        labels = new LabelPool(256, AppletLoader.assets.getFont(1));
        labels.blendMode = 0;
        // fragments has no sheet or default region; spawnFragments gives each particle its own
        // texture and region.
        fragments = new ParticlePool(512, null, null);
        fragments.blendMode = 0;
        halos = new ParticlePool(256, AppletLoader.sparkSheet, new Rect(0, 0, 37, 34));
        halos.defaultRegion = new Rect(0, 0, 32, 32);
        halos.blendMode = 3;
        EffectLayers.addPool(2, sparks);
        EffectLayers.addPool(4, labels);
        EffectLayers.addPool(4, shards);
        EffectLayers.addPool(6, trails);
        EffectLayers.addPool(6, fragments);
        EffectLayers.addPool(7, halos);
        EffectLayers.getLayer(7).clearable = false;
        tickAll(0.0F);
    }

    /**
     * Resets six pools after the layers; fragments and halos are not reset here.
     */
    static void clearAll() {
        EffectLayers.clearAll();
        sparks.reset();
        trails.reset();
        dust.reset();
        flashes.reset();
        shards.reset();
        labels.reset();
    }

    /**
     * Layers tick before the pools update, and each pool updates once per call whether or not it
     * sits in a layer.
     */
    static void tickAll(float dt) {
        EffectLayers.tickAll(dt);
        sparks.update(dt);
        shards.update(dt);
        dust.update(dt);
        flashes.update(dt);
        trails.update(dt);
        labels.update(dt);
        fragments.update(dt);
        halos.update(dt);
    }

    /**
     * Spawns up to count shards at evenly spaced angles, stopping at the first null from the pool.
     * The cell's column is bit 3 doubled plus bit 0 and its row is bits 1 and 2, so frame 5 picks
     * (32,64) and frame 9 picks (96,0).
     */
    static void spawnRing(int count, float x, float y, float rx, float ry, float rangeMin, float rangeMax,
            float startAlpha, int frame, float damping) {
        // pick a 32x32 cell of the sheet from the frame index bits
        Rect area = new Rect((((frame & 8) >> 2) + (frame & 1)) * 32, ((frame & 7) >> 1) * 32, 32, 32);
        float endAlpha = 0.0F;
        float step = 6.2831855F / count;
        float angle = 0.0F;
        float scaleX;
        float scaleY;
        // The longer radius gets factor 1 and the shorter the ratio, and each axis is multiplied
        // by its radius again: rx 100 and ry 50 give velocity (100 cos, 25 sin).
        if (rx > ry) {
            scaleX = 1.0F;
            scaleY = ry / rx;
        } else {
            scaleY = 1.0F;
            scaleX = rx / ry;
        }
        for (int i = 0; i < count; i++) {
            SpriteParticle particle = shards.particleAt(1);
            if (particle == null) {
                break;
            }
            float dx = (float) (Math.cos(angle) * scaleX);
            float dy = (float) (Math.sin(angle) * scaleY);
            angle += step;
            Vec2 vel = new Vec2(dx, dy);
            vel.x *= rx;
            vel.y *= ry;
            particle.delay = 0.0F;
            // 256 is subtracted from every vertical velocity; gravity 50 then acts on it over a 2
            // second life.
            particle.setPosition(x, y, vel.x, vel.y - 256.0F);
            particle.setDuration(2.0F);
            particle.gravity = 50.0F;
            particle.setSize(rangeMin, rangeMax);
            particle.setDamping(damping);
            particle.setAlpha(startAlpha, endAlpha);
            particle.setRegion(area);
        }
    }

    /**
     * Spawns up to 12 mirrored pairs of sparks. The break leaves only the inner loop, so an
     * exhausted pool is asked again on each outer pass.
     */
    static void spawnSparkBurst(float x, float y, float speed, float spread) {
        for (int i = 0; i < 12; i++) {
            for (int k = 0; k < 2; k++) {
                Particle tween = SpecialEffects.sparks.particleAt(1);
                if (tween == null) {
                    break;
                }
                float sign = 1.0F;
                if ((k & 1) != 0) {
                    sign = -1.0F;
                }
                // The signed vx drives offset, velocity and life, with speed scaling velocity and
                // size. Life is 0.3 + 0.7*|vx|/20 s, so vx 10 lives 0.65 s.
                float vx = sign * (0.0F + AppletState.nextFloatUpTo(20.0F));
                tween.delay = AppletState.nextFloatUpTo(0.1F);
                tween.setPosition(x + vx * spread, y, vx * 5.0F * speed, -AppletState.nextFloatUpTo(4.0F * Util.abs(vx)) * speed);
                tween.setDuration(1.0F * (0.3F + 0.7F * Util.abs(vx * 0.05F)));
                tween.gravity = 1.0F;
                tween.setSize(4.0F * speed, 16.0F * speed);
                tween.setDamping(3.0F);
                tween.setAlpha(0.5F, 0.0F);
            }
        }
    }

    /**
     * Like spawnSparkBurst but unscaled and fully opaque at first. The vertical range 4|vx| +
     * 16(20-|vx|) is 320 at vx 0 and 80 at |vx| 20, so sparks with little sideways speed get the
     * most vertical speed.
     */
    static void spawnSparkWave(float x, float y, float speed) {
        for (int i = 0; i < 12; i++) {
            for (int k = 0; k < 2; k++) {
                Particle tween = SpecialEffects.sparks.particleAt(1);
                if (tween == null) {
                    break;
                }
                float sign = 1.0F;
                if ((k & 1) != 0) {
                    sign = -1.0F;
                }
                float vx = sign * (0.0F + AppletState.nextFloatUpTo(20.0F));
                tween.delay = AppletState.nextFloatUpTo(0.1F);
                tween.setPosition(x + vx, y, vx * 5.0F, -AppletState.nextFloatUpTo(4.0F * Util.abs(vx) + 16.0F * (20.0F - Util.abs(vx))));
                tween.setDuration(1.0F * (0.3F + 0.7F * Util.abs(vx * 0.05F)));
                tween.gravity = 1.0F;
                tween.setSize(8.0F, 16.0F);
                tween.setDamping(3.0F);
                tween.setAlpha(1.0F, 0.0F);
            }
        }
    }

    /**
     * Same as spawnSparkWave with 24 pairs, so up to 48 sparks.
     */
    static void spawnSparkWide(float x, float y) {
        for (int i = 0; i < 24; i++) {
            for (int k = 0; k < 2; k++) {
                Particle tween = SpecialEffects.sparks.particleAt(1);
                if (tween == null) {
                    break;
                }
                float sign = 1.0F;
                if ((k & 1) != 0) {
                    sign = -1.0F;
                }
                float vx = sign * (0.0F + AppletState.nextFloatUpTo(20.0F));
                tween.delay = AppletState.nextFloatUpTo(0.1F);
                tween.setPosition(x + vx, y, vx * 5.0F, -AppletState.nextFloatUpTo(4.0F * Util.abs(vx) + 16.0F * (20.0F - Util.abs(vx))));
                tween.setDuration(1.0F * (0.3F + 0.7F * Util.abs(vx * 0.05F)));
                tween.gravity = 1.0F;
                tween.setSize(8.0F, 16.0F);
                tween.setDamping(3.0F);
                tween.setAlpha(1.0F, 0.0F);
            }
        }
    }

    static void spawnFragments(Texture texture, float x, float y, Rect src, Rect dst, float spreadX, float spreadY) {
        float baseX = x + src.x;
        float baseY = y + src.y;
        // Cell sizes in the texture come from dst and in the world from src: src.width 90 gives
        // stepX 30 and cell-centre offsets -30, 0 and 30 from x+src.x.
        float cellW = dst.width / 3.0F;
        float cellH = dst.height / 2.0F;
        float stepX = src.width / 3.0F;
        float stepY = src.height / 2.0F;
        for (int i = 0; i < 2; i++) {
            for (int k = 0; k < 3; k++) {
                SpriteParticle particle = fragments.particleAt(1);
                if (particle == null) {
                    break;
                }
                particle.texture = texture;
                particle.region.width = (int) cellW;
                particle.region.height = (int) cellH;
                particle.region.x = dst.x + k * particle.region.width;
                particle.region.y = dst.y + i * particle.region.height;
                float offX = -src.width * 0.5F + k * stepX + stepX * 0.5F;
                float offY = -src.height * 0.5F + i * stepY + stepY * 0.5F;
                float dirX = 0.0F;
                // The left column heads toward negative x, the right toward positive x, and the
                // middle only jitters. Vertical speed is (2 - i + jitter)*100 toward negative y,
                // so the top row moves about 150..250 and the bottom row about 50..150.
                if (k == 0) {
                    dirX = -1.0F;
                } else if (k == 2) {
                    dirX = 1.0F;
                }
                particle.setPosition(baseX + offX, baseY + offY, (dirX + (-0.5F + AppletState.nextFloatUpTo(1.0F))) * 50.0F,
                        -(1 - i + 1 + (-0.5F + AppletState.nextFloatUpTo(1.0F))) * 100.0F);
                particle.setDuration(1.0F + AppletState.nextFloatUpTo(0.5F));
                particle.gravity = 100.0F;
                // Each piece shrinks from half a cell width to zero; scale stepY/stepX keeps the
                // cell's shape, so stepX 30 and stepY 20 give 0.67.
                particle.setSize(stepX * 0.5F, 0.0F);
                particle.scale = stepY / stepX;
                particle.setDamping(0.0F);
                particle.setAlpha(1.0F, 0.0F);
            }
        }
    }

    /**
     * Returns null when the pool gives no label. Otherwise the label moves at -75 in y with
     * damping 2 and fades from alpha to 0 over 2 s. A null font falls back to font 1.
     */
    static TextParticle createLabel(String text, float alpha, float x, float y, float sizeFrom, float sizeTo, Font font) {
        TextParticle label = labels.labelAt(1);
        if (label != null) {
            float duration = 2.0F;
            float velX = 0.0F;
            float velY = -75.0F;
            float damping = 2.0F;
            float endAlpha = 0.0F;
            if (font == null) {
                font = AppletLoader.assets.getFont(1);
            }
            label.setPosition(x, y, velX, velY);
            label.setDuration(duration);
            label.setSize(sizeFrom, sizeTo);
            label.setDamping(damping);
            label.setAlpha(alpha, endAlpha);
            label.setText(text, font);
            return label;
        }
        return null;
    }

    /**
     * new String(bytes) decodes with the platform default charset before delegating.
     */
    static TextParticle createLabelFromBytes(byte[] bytes, float alphaFrom, float alphaTo, float x, float y, float sizeFrom, float sizeTo, Font font) {
        return createFadingLabel(new String(bytes), alphaFrom, alphaTo, x, y, sizeFrom, sizeTo, font);
    }

    /**
     * Unlike createLabel, the label stays in place with no damping or gravity, fades between the
     * given alphas and is marked mirrored.
     */
    static TextParticle createFadingLabel(String text, float alphaFrom, float alphaTo, float x, float y, float sizeFrom, float sizeTo, Font font) {
        TextParticle label = labels.labelAt(1);
        if (label != null) {
            float duration = 2.0F;
            float velX = 0.0F;
            float velY = 0.0F;
            float damping = 0.0F;
            if (font == null) {
                font = AppletLoader.assets.getFont(1);
            }
            label.setPosition(x, y, velX, velY);
            label.setDuration(duration);
            label.setSize(sizeFrom, sizeTo);
            label.setDamping(damping);
            label.setAlpha(alphaFrom, alphaTo);
            label.setText(text, font);
            label.mirrored = true;
            label.gravity = 0.0F;
            return label;
        }
        return null;
    }

    /**
     * Places one particle at rest within spread/2 of (x, y). The size base is 0.5 +
     * nextFloatUpTo(0.5)*spread, so spread 20 and a draw of 0.25 give 5.5 and sizes 2.75 to 8.25.
     * A nextFloat below 0.33 picks cell (0,0), otherwise (0,64).
     */
    static void spawnPuff(ParticlePool pool, float x, float y, float spread) {
        SpriteParticle particle = pool.particleAt(1);
        if (particle != null) {
            float offX = (AppletState.nextFloat() - 0.5F) * spread;
            float offY = (AppletState.nextFloat() - 0.5F) * spread;
            particle.delay = 0.0F;
            particle.setPosition(x + offX, y + offY, 0.0F, 0.0F);
            particle.setDuration(2.0F);
            particle.gravity = 15.0F;
            float size = 0.5F + AppletState.nextFloatUpTo(0.5F) * spread;
            particle.setSize(size * 0.5F, size * 1.5F);
            particle.setDamping(3.0F);
            particle.setAlpha(1.0F, 0.0F);
            if (AppletState.nextFloat() < 0.33) {
                particle.setRegion(new Rect(0, 0, 32, 32));
            } else {
                particle.setRegion(new Rect(0, 64, 32, 32));
            }
        }
    }

    /**
     * scale sets the life. The offsets also set velocity: vx = 2dx - spreadX, so spreadX 40 gives
     * 20 for dx 30 and -20 for dx 10, and vy is dy - 20.
     */
    static void spawnBurst(ParticlePool pool, float x, float y, float spreadX, float spreadY, float scale) {
        SpriteParticle particle = pool.particleAt(1);
        if (particle != null) {
            float dx = AppletState.nextFloatUpTo(spreadX);
            float dy = AppletState.nextFloatUpTo(spreadY);
            particle.delay = 0.0F;
            particle.setDuration(scale);
            float size = AppletState.nextFloatUpTo(1.0F);
            particle.setPosition(x + dx, y + dy, dx * 2.0F - spreadX, dy - 20.0F);
            // A draw below 0.2 gives the variant from cell (64,0) sized 8 to 16 times size;
            // otherwise cell (32,96) grows from 0 to 25 times size with stronger gravity.
            if (AppletState.nextFloat() < 0.2F) {
                particle.gravity = 5.0F;
                particle.setSize(8.0F * size, 16.0F * size);
                particle.setDamping(1.0F);
                particle.setAlpha(0.5F, 0.0F);
                particle.setRegion(new Rect(64, 0, 32, 32));
            } else {
                particle.gravity = 10.0F;
                particle.setSize(0.0F * size, 25.0F * size);
                particle.setDamping(2.0F);
                particle.setAlpha(0.5F, 0.0F);
                particle.setRegion(new Rect(32, 96, 32, 32));
            }
        }
    }

    static void noop(float x, float y) {
    }
}

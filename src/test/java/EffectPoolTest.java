/*
 * Steps effect lists and particle pools by hand, using effects of known lifetime. The tests check
 * which effects are unlinked, returned to the pool or handed out again.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class EffectPoolTest {
    // An effect that lives for the time it is given: it counts the inherited delay down as its
    // lifetime and ends once that reaches 0.
    static class Timed extends Effect {
        Timed(float lifetime) {
            super(0, 0, lifetime);
        }

        /**
         * Returning false tells the list that the effect is finished.
         */
        boolean update(float delta) {
            delay -= delta;
            return delay > 0;
        }

        void render(Canvas c) {
        }
    }

    @Test
    void finishedEffectsAreUnlinkedAndTheTailStaysRight() {
        EffectList list = new EffectList();
        Effect first = new Timed(1), second = new Timed(5), third = new Timed(1);
        list.append(first);
        list.append(second);
        list.append(third);
        // After 2 seconds the first and third effects are done and the second has 3 seconds left,
        // so it is both head and tail.
        list.update(2);
        assertSame(second, list.head);
        assertSame(second, list.tail);
        assertNull(second.next);
        Effect fourth = new Timed(1);
        list.append(fourth);
        assertSame(fourth, second.next);
        // The second effect's 3 seconds and the fourth's 1 second both run out within 4 seconds,
        // which empties the list.
        list.update(4);
        assertNull(list.head);
        assertNull(list.tail);
    }

    @Test
    void expiredParticlesGoBackToThePoolAndAreHandedOutAgain() {
        ParticlePool pool = new ParticlePool(2, null, new Rect(1, 2, 3, 4));
        pool.update(0);
        SpriteParticle a = pool.particleAt(1);
        SpriteParticle b = pool.particleAt(1);
        // Both of the pool's two slots are out, so a third request gets null.
        assertNull(pool.particleAt(1));
        a.setDuration(1);
        b.setDuration(3);
        pool.update(2);
        assertEquals(1, pool.activeCount);
        SpriteParticle again = pool.particleAt(1);
        // The freed particle is reused, and it carries the pool's region, whose height is 4.
        assertSame(a, again);
        assertEquals(4, again.region.height);
    }

    @Test
    void anIconWaitsOutItsStartDelayBeforeItMoves() {
        FloatingIcon icon = new FloatingIcon(1.0F, 560.0F, 128.0F, 50.0F);
        assertTrue(icon.update(0.5F));
        assertEquals(0.0F, icon.elapsed);
        // Half of this second finishes the one-second start delay, and the other half counts as
        // elapsed time.
        icon.update(1.0F);
        assertEquals(0.5F, icon.elapsed, 1e-6F);
    }

    @Test
    void aBurstTakesItsParticleFromTheGivenPool() {
        ParticlePool pool = new ParticlePool(2, null, new Rect(0, 0, 32, 32));
        pool.update(0);
        SpecialEffects.spawnBurst(pool, 10.0F, 20.0F, 32.0F, 10.0F, 1.5F);
        assertEquals(1, pool.activeCount);
    }
}

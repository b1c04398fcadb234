/*
 * Keeps a fixed array of Particle objects whose first activeCount entries are in use. obtain hands
 * out the next free slot, and release swaps a slot to just past the active range, so neither
 * allocates. Drawing is left to subclasses.
 */
import java.awt.Color;

public abstract class ObjectPool {
    ObjectPool parent;
    Particle[] items;
    int activeCount = 0;
    int capacity;
    int blendMode;
    static Color[] COLORS = {new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 255, 0),
            new Color(0, 255, 255), new Color(255, 0, 255), new Color(255, 255, 255)};

    abstract void render(Canvas context);

    ObjectPool(int capacity) {
        this.capacity = capacity;
        blendMode = 0;
        parent = null;
        items = new Particle[capacity];
    }

    void reset() {
        activeCount = 0;
    }

    // Swaps the particle with the last active one and shrinks the active range.
    void release(int index) {
        Particle particle = items[index];
        items[index] = items[activeCount - 1];
        items[activeCount - 1] = particle;
        activeCount--;
    }

    /**
     * The pool must have room for `needed` more particles, though only one is taken: capacity 10,
     * activeCount 8, needed 3 gives null.
     */
    Particle obtain(int needed) {
        if (activeCount + needed <= capacity) {
            Particle particle = items[activeCount++];
            particle.delay = 0.0F;
            particle.life = 0.0F;
            particle.hold = 0.0F;
            particle.texture = null;
            return particle;
        }
        return null;
    }
}

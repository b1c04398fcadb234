import java.awt.Color;

public abstract class ObjectPool {
    ObjectPool next;
    Tween[] particles;
    int activeCount = 0;
    int capacity;
    int flags;
    static Color[] COLORS = {new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 255, 0),
            new Color(0, 255, 255), new Color(255, 0, 255), new Color(255, 255, 255)};

    abstract void render(Canvas context);

    ObjectPool(int capacity) {
        this.capacity = capacity;
        flags = 0;
        next = null;
        particles = new Tween[capacity];
    }

    void clear() {
        activeCount = 0;
    }

    // Swaps the particle with the last active one and shrinks the active range.
    void release(int index) {
        Tween particle = particles[index];
        particles[index] = particles[activeCount - 1];
        particles[activeCount - 1] = particle;
        activeCount--;
    }

    Tween acquire(int needed) {
        if (activeCount + needed <= capacity) {
            Tween particle = particles[activeCount++];
            particle.angle = 0.0F;
            particle.progress = 0.0F;
            particle.speed = 0.0F;
            particle.texture = null;
            return particle;
        }
        return null;
    }
}

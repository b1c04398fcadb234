import java.awt.Color;

public abstract class ParticleEmitter {
    ParticleEmitter next;
    Particle[] particles;
    int activeCount = 0;
    int capacity;
    int flags;
    static Color[] COLORS = {new Color(255, 0, 0), new Color(0, 255, 0), new Color(0, 0, 255), new Color(255, 255, 0),
            new Color(0, 255, 255), new Color(255, 0, 255), new Color(255, 255, 255)};

    abstract void render(RenderContext context);

    ParticleEmitter(int capacity) {
        this.capacity = capacity;
        flags = 0;
        next = null;
        particles = new Particle[capacity];
    }

    void clear() {
        activeCount = 0;
    }

    // Swaps the particle with the last active one and shrinks the active range.
    void release(int index) {
        Particle particle = particles[index];
        particles[index] = particles[activeCount - 1];
        particles[activeCount - 1] = particle;
        activeCount--;
    }

    Particle acquire(int needed) {
        if (activeCount + needed <= capacity) {
            Particle particle = particles[activeCount++];
            particle.age = 0.0F;
            particle.progress = 0.0F;
            particle.dead = false;
            particle.attachment = null;
            return particle;
        }
        return null;
    }
}

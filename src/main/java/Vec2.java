/**
 * Simple two-dimensional float vector
 */
public class Vec2 {

    public float x, y;

    // /////////////////////////////////
    // Construction
    // /////////////////////////////////

    public Vec2() {
    }

    /**
     * Copies both components, so the new vector can change without affecting vec.
     */
    public Vec2(Vec2 vec) {
        x = vec.x;
        y = vec.y;
    }

    public Vec2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 copy() {
        return new Vec2(this);
    }

    public float length() {
        // The guard returns 0 for a zero vector, and also for NaN because the comparison fails.
        float l = x * x + y * y;
        if (l > 0) {
            return (float) Math.sqrt(l);
        } else {
            return 0f;
        }
    }

    public void normalize() {
        float l = length();
        if (l > 0) {
            // The local x shadows the field, hence this.x; a zero-length vector is left unchanged.
            float x = 1f / l;
            this.x *= x;
            y *= x;
        }
    }
}

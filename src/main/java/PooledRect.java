/**
 * Holds a rectangle's edges together with drawing parameters. Instances are recycled through a
 * static singly linked pool threaded through next, and obtain pops its head.
 */
class PooledRect {
    Texture surface;
    int left;
    int top;
    int right;
    int bottom;
    int bias;
    int index;
    int alpha;
    int stride;
    short color;
    PooledRect next = null;
    static PooledRect pool = null;

    // Takes an instance from the pool, or creates one when the pool is empty.
    static PooledRect obtain() {
        PooledRect result;
        if (pool != null) {
            result = pool;
            pool = pool.next;
        } else {
            result = new PooledRect();
        }
        return result;
    }
}

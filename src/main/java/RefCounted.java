/**
 * Counts references. release calls dispose only when the count reaches exactly zero, and acquire
 * and release both return the new count.
 */
public abstract class RefCounted {

    int refCount;

    public RefCounted() {
        refCount = 0;
    }

    abstract void dispose();

    int acquire() {
        refCount++;
        return refCount;
    }

    int release() {
        refCount--;
        int i = refCount;
        if (i == 0) {
            dispose();
        }
        return i;
    }

    int getRefCount() {
        return refCount;
    }
}

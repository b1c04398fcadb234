/**
 * A counting semaphore on the object's own monitor. AudioManager gives it one permit and uses it
 * as a lock: acquire waits until a permit is free and takes it, release gives it back.
 */
public class CountingSemaphore {
    int permits;

    public CountingSemaphore(int permits) {
        this.permits = permits;
    }

    public synchronized void acquire() throws InterruptedException {
        while (permits <= 0) {
            wait();
        }

        --permits;
    }

    public synchronized void release() {
        ++permits;
        notify();
    }
}

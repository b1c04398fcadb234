import java.util.concurrent.Semaphore;

/**
 * Plays queued sound clips on a single background thread. Callers put clips into fixed ring
 * buffers, ten slots for effects and five for music, each guarded by a one-permit
 * Semaphore used as a lock. Every 50 ms the thread takes at most one effect and one music
 * clip and plays them. startThread empties both queues, resets their indices and starts the thread
 * if none is running.
 */
public class AudioManager implements Runnable {
    static boolean enabled = true;
    static Thread thread = null;
    static Semaphore effectLock = new Semaphore(1);
    static SoundClip[] effectQueue = new SoundClip[10];
    /**
     * A null slot at head means the queue is empty. head and tail wrap around the array size.
     */
    static int effectHead = 0;
    static int effectTail = 0;
    static int effectCount = 0;
    static Semaphore musicLock = new Semaphore(1);
    static SoundClip[] musicQueue = new SoundClip[5];
    static int musicHead = 0;
    static int musicTail = 0;
    static int musicCount = 0;

    public void run() {
        try {
            while (true) {
                // Only one clip of each kind is taken per pass, so a full effect queue takes about
                // half a second to drain.
                SoundClip clip = takeEffect();
                if (clip != null) {
                    clip.play();
                }

                clip = takeMusic();
                if (clip != null) {
                    clip.play();
                }

                Thread.sleep(50L);
            }
        } catch (InterruptedException e) {
            // Clearing thread lets a later startThread create a new one.
            thread = null;
        }
    }

    static void addEffect(SoundClip clip) {
        // A full queue drops the clip instead of blocking.
        if (clip != null && effectCount < 10) {
            try {
                effectLock.acquire();
                effectQueue[effectTail] = clip;
                ++effectTail;
                if (effectTail >= 10) {
                    effectTail = 0;
                }

                ++effectCount;
                effectLock.release();
            } catch (InterruptedException e) {
            }

        }
    }

    static SoundClip takeEffect() {
        try {
            SoundClip clip = null;
            effectLock.acquire();
            if (effectQueue[effectHead] != null) {
                clip = effectQueue[effectHead];
                // Nulling the slot keeps the empty test at head valid.
                effectQueue[effectHead] = null;
                ++effectHead;
                if (effectHead >= 10) {
                    effectHead = 0;
                }

                --effectCount;
            }

            effectLock.release();
            return clip;
        } catch (InterruptedException e) {
            // An interruption while waiting for the lock yields no clip.
            return null;
        }
    }

    static SoundClip takeMusic() {
        try {
            SoundClip clip = null;
            musicLock.acquire();
            if (musicQueue[musicHead] != null) {
                clip = musicQueue[musicHead];
                musicQueue[musicHead] = null;
                ++musicHead;
                if (musicHead >= 5) {
                    musicHead = 0;
                }

                --musicCount;
            }

            musicLock.release();
            return clip;
        } catch (InterruptedException e) {
            return null;
        }
    }

    public static void startThread() {
        // Draining through takeEffect and takeMusic clears the slots under their locks before the
        // indices are zeroed.
        for (SoundClip clip = takeEffect(); clip != null; clip = takeEffect()) {
        }

        for (SoundClip clip = takeMusic(); clip != null; clip = takeMusic()) {
        }

        effectHead = 0;
        effectTail = 0;
        effectCount = 0;
        musicHead = 0;
        musicTail = 0;
        musicCount = 0;
        if (thread == null) {
            thread = new Thread(new AudioManager());
            // Priority 6 is one above Thread.NORM_PRIORITY.
            thread.setPriority(6);
            thread.setName("sound");
            thread.start();
        }

    }

    public static void play(SoundClip clip) {
        if (enabled && clip != null) {
            addEffect(clip);
        }

    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

/*
 * Writes one AU file of 800 silent samples before all tests and wraps it in a Clip whose play
 * counts down a latch, so a test can wait to see whether the sound thread called it. Each test
 * starts and ends with the sound thread interrupted and joined, the effect queue drained through
 * takeEffect, and sound enabled again. This reset is needed because AudioManager's thread, queue
 * and enabled flag are static and shared by every test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AudioManager's queue and enable rules, over SoundClips loaded from a silent .au file. */
class AudioManagerTest {
    @TempDir
    static Path dir;
    static URL silent;

    /** A loaded SoundClip that also records that the sound thread reached its play(). */
    static class Clip extends SoundClip {
        final CountDownLatch played = new CountDownLatch(1);

        Clip() {
            super(new URL[] {silent});
            load();
        }

        /**
         * Counts down before super.play, so the call is recorded whatever playback does.
         */
        public void play() {
            played.countDown();
            super.play();
        }

        boolean playedWithin(long ms) throws InterruptedException {
            return played.await(ms, TimeUnit.MILLISECONDS);
        }
    }

    @BeforeAll
    static void writeSilentAu() throws Exception {
        File file = dir.resolve("silent.au").toFile();
        // 8 kHz, 8-bit signed, mono, big-endian; 800 one-byte frames last 0.1 s.
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, true);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
                AudioFileFormat.Type.AU, file);
        silent = file.toURI().toURL();
    }

    @BeforeEach
    @AfterEach
    void stopThreadAndDrain() throws InterruptedException {
        Thread thread = AudioManager.thread;
        if (thread != null) {
            thread.interrupt();
            // join waits until the interrupted thread has ended, so no thread from an earlier test
            // takes effects queued by this one.
            thread.join();
        }
        while (AudioManager.takeEffect() != null) {
        }
        AudioManager.setEnabled(true);
    }

    @Test
    void clipPlayedWhileEnabledIsPlayedByTheSoundThread() throws Exception {
        AudioManager.startThread();
        Clip clip = new Clip();
        AudioManager.play(clip);
        assertTrue(clip.playedWithin(2000));
    }

    @Test
    void nothingPlaysWhileDisabled() throws Exception {
        AudioManager.startThread();
        AudioManager.setEnabled(false);
        Clip clip = new Clip();
        AudioManager.play(clip);
        assertFalse(clip.playedWithin(300));
    }

    @Test
    void fullQueueDropsFurtherClipsAndKeepsOrder() {
        // No thread is started here, so nothing takes from the queue: the first ten clips come
        // back in order and the eleventh was dropped.
        Clip[] clips = new Clip[11];
        for (int i = 0; i < clips.length; i++) {
            clips[i] = new Clip();
            AudioManager.play(clips[i]);
        }
        for (int i = 0; i < 10; i++) {
            assertSame(clips[i], AudioManager.takeEffect());
        }
        assertNull(AudioManager.takeEffect());
    }

    @Test
    void startThreadDropsClipsQueuedBeforeIt() throws Exception {
        Clip clip = new Clip();
        AudioManager.play(clip);
        AudioManager.startThread();
        // A 300 ms wait stands for never; the clip queued before startThread is expected to be
        // gone.
        assertFalse(clip.playedWithin(300));
    }
}

import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

/**
 * A sound effect with one or more sample files. load makes the AudioClip from one of the URLs,
 * picked at random, so that effects recorded in several takes (wood, coins) vary between runs.
 * play starts the clip once it has been loaded; before that it plays nothing.
 */
public class SoundClip {
    URL[] urls;
    AudioClip clip = null;

    public SoundClip(URL[] urls) {
        this.urls = urls;
    }

    public void load() {
        clip = Applet.newAudioClip(urls[(int) (Math.random() * urls.length)]);
    }

    public void play() {
        // The sound thread plays clips that the loader may not have reached yet.
        if (clip != null) {
            clip.play();
        }
    }
}

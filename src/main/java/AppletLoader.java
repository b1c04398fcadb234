/*
 * Loads the game's resources on a background thread and reports how far it has got through static
 * fields that other threads poll with getState and getProgress. start resets those fields and
 * launches run. run first waits for two bundled images and an optional third-party logo, then sets
 * ready. It then loads the sound effects, downloads an archive and waits for it, decodes one entry
 * of the archive into AssetBanks, and sets up textures and piece types. state moves through 4,
 * then 1 or 2, then 3, and ends at 0 on success or -2 on an I/O error, an interruption or a null
 * pointer; progress restarts from 0 at each stage.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

public class AppletLoader implements Runnable {
    /**
     * Step counters behind progress. advanceProgress divides completed by total, so setTotalSteps
     * always resets the two together.
     */
    private static int totalSteps = 0;
    private static int completedSteps = 0;
    // -1 = not started, 4 = sounds, 1/2 = archive download, 3 = unpacking, 0 = done, -2 = failed
    private static volatile int state = -1;
    /**
     * Fraction of the current stage, kept in 0..1. It is written on the loader thread and read
     * through getProgress; volatile lets readers see each new value without locking.
     */
    private static volatile float progress = 0.0F;
    /**
     * Set by start and set back to null when run ends, whether it succeeds or fails.
     */
    static Thread thread = null;
    static AssetBanks assets = null;
    static volatile Image logoImage = null;
    static volatile Image flagImage = null;
    static volatile Image thirdPartyLogo = null;
    /**
     * Becomes true once the bundled images, and the third-party logo if one was requested, have
     * finished loading; this happens before any sound is loaded.
     */
    static volatile boolean ready = false;
    static Texture sparkSheet;
    static Texture particleSheet;
    static Texture fruitSprite;
    static Texture cursorSprite;
    static Texture fadeTexture;
    /**
     * Server-side paths. run appends "&CSID=" plus the game id to these, or replaces them with
     * local file names when the applet has no "id" parameter.
     */
    private static String dataPath = "csres.php?id=138";
    private static String logoPath = "csres.php?id=184";
    private static String extraPath = "csres.php?id=-1";
    static Applet applet;

    /**
     * Resets state and ready so that a result from an earlier run is not read as current, then
     * starts run on a new thread at priority 6, one above the default of 5. It always returns
     * true.
     */
    static boolean start(Applet app) {
        state = -1;
        ready = false;
        applet = app;
        setTotalSteps(0);
        thread = new Thread(new AppletLoader());
        thread.setPriority(6);
        thread.setName("loader");
        thread.start();
        return true;
    }

    /**
     * Lets the caller drop the third-party logo image once it no longer needs it.
     */
    public static void clearThirdPartyLogo() {
        thirdPartyLogo = null;
    }

    public static int getState() {
        return state;
    }

    public static float getProgress() {
        return progress;
    }

    /**
     * Starts a new stage. A total of zero makes advanceProgress report 0, and the download stage
     * runs with that total while it takes its progress from the archive instead.
     */
    private static void setTotalSteps(int steps) {
        progress = 0.0F;
        completedSteps = 0;
        totalSteps = steps;
    }

    /**
     * Example: with 25 steps, the fifth call gives 5/25 = 0.2. Calls beyond the total are clamped
     * to 1.0.
     */
    private static void advanceProgress() {
        completedSteps++;
        float fraction;
        if (totalSteps > 0) {
            fraction = (float) completedSteps / totalSteps;
            if (fraction > 1.0F) {
                fraction = 1.0F;
            }
        } else {
            fraction = 0.0F;
        }
        progress = fraction;
    }

    public void run() {
        try {
            // With no "id" parameter the loader uses local names and sets extraPath to null, which
            // skips the final request after loading.
            if (applet.getParameter("id") == null) {
                dataPath = "ts2s.zip";
                logoPath = "cslogo.gif";
                extraPath = null;
            } else {
                String suffix = new StringBuffer().append("&CSID=").append(AppletState.gameId).toString();
                dataPath = new StringBuffer().append(dataPath).append(suffix).toString();
                logoPath = new StringBuffer().append(logoPath).append(suffix).toString();
                extraPath = new StringBuffer().append(extraPath).append(suffix).toString();
            }
            // Both images come from the applet's own class resources. waitForID blocks until each
            // image has finished loading or has failed, so the images are complete before ready is
            // set.
            URL logoUrl = applet.getClass().getResource("res/cslogo.gif");
            logoImage = Toolkit.getDefaultToolkit().getImage(logoUrl);
            MediaTracker tracker = new MediaTracker(applet);
            tracker.addImage(logoImage, 1);
            URL flagUrl = applet.getClass().getResource("res/jp.gif");
            flagImage = Toolkit.getDefaultToolkit().getImage(flagUrl);
            tracker.addImage(flagImage, 2);
            tracker.waitForID(1);
            tracker.waitForID(2);
            // The logo path is appended to the base URL. A malformed URL is an IOException, which
            // leaves thirdPartyLogo null instead of failing the whole load.
            String parameter = applet.getParameter("ThirdPartyLogo");
            if (parameter != null) {
                try {
                    URL thirdUrl = new URL(new StringBuffer().append(AppletState.baseUrl.toString()).append(parameter).toString());
                    thirdPartyLogo = Toolkit.getDefaultToolkit().getImage(thirdUrl);
                    MediaTracker thirdPartyTracker = new MediaTracker(applet);
                    thirdPartyTracker.addImage(thirdPartyLogo, 1);
                    thirdPartyTracker.waitForID(1);
                } catch (IOException ex) {
                    thirdPartyLogo = null;
                }
            }
            ready = true;
            state = 4;
            // The 25 steps match the 25 load calls below, so progress reaches exactly 1.0 after
            // the last sound.
            setTotalSteps(25);
            SoundLibrary.click.load();
            advanceProgress();
            SoundLibrary.pickup.load();
            advanceProgress();
            SoundLibrary.chest.load();
            advanceProgress();
            SoundLibrary.wood.load();
            advanceProgress();
            SoundLibrary.boom.load();
            advanceProgress();
            SoundLibrary.cuckoo.load();
            advanceProgress();
            SoundLibrary.coins.load();
            advanceProgress();
            SoundLibrary.spend.load();
            advanceProgress();
            SoundLibrary.powerupOn.load();
            advanceProgress();
            SoundLibrary.rainbow.load();
            advanceProgress();
            SoundLibrary.smashGlass.load();
            advanceProgress();
            SoundLibrary.thud.load();
            advanceProgress();
            SoundLibrary.motor.load();
            advanceProgress();
            SoundLibrary.clockTick.load();
            advanceProgress();
            SoundLibrary.powerups[0].load();
            advanceProgress();
            SoundLibrary.powerups[1].load();
            advanceProgress();
            SoundLibrary.powerups[2].load();
            advanceProgress();
            SoundLibrary.powerups[3].load();
            advanceProgress();
            SoundLibrary.powerups[4].load();
            advanceProgress();
            SoundLibrary.powerups[5].load();
            advanceProgress();
            SoundLibrary.pourDrink.load();
            advanceProgress();
            SoundLibrary.radioNoise.load();
            advanceProgress();
            SoundLibrary.pourIce.load();
            advanceProgress();
            SoundLibrary.iceFill.load();
            advanceProgress();
            SoundLibrary.endSuccess.load();
            advanceProgress();
            state = 1;
            setTotalSteps(0);
            URL url = new URL(new StringBuffer().append(AppletState.baseUrl.toString()).append(dataPath).toString());
            PackLoader archive = new PackLoader();
            // If open returns false, the load aborts and state ends at -2.
            if (!archive.open(url, 265374)) {
                throw new IOException();
            }
            int status = archive.getState();
            // Polls the archive until it reports 0. A status of -1 aborts the load, and statuses 1
            // and 2 are copied into state together with the archive's own progress. An interrupt
            // while sleeping is turned into an IOException, so it also ends in -2.
            while (status != 0) {
                try {
                    int flag = 0;
                    Thread.sleep(0L);
                    status = archive.getState();
                    if (status == -1) {
                        throw new IOException();
                    }
                    if (status == 1) {
                        state = 1;
                        progress = archive.getProgress();
                        continue;
                    }
                    if (status == 2) {
                        if (flag == 0) {
                            advanceProgress();
                        }
                        state = 2;
                        progress = archive.getProgress();
                    }
                } catch (InterruptedException ex) {
                    System.err.println("load thread terminated");
                    throw new IOException();
                }
            }
            // Shows the bar as full and pauses 100 ms before stage 3 resets progress to 0.
            progress = 1.0F;
            Thread.sleep(100L);
            state = 3;
            // advanceProgress is called only once in this stage, which gives 1/19 ≈ 0.05; progress
            // is then set to 1.0 when the stage finishes.
            setTotalSteps(19);
            // A negative offset or size for entry 290 means the entry cannot be used, so the load
            // aborts.
            int offset = archive.getEntryOffset(290);
            int size = archive.getEntrySize(290);
            if (offset < 0 || size < 0) {
                throw new IOException();
            }
            // AssetBanks is decoded only from the byte range of that one entry, and the load fails
            // if initialize returns false.
            DataReader reader = DataReader.wrapRange(archive.getData(), offset, size);
            assets = new AssetBanks();
            if (!assets.initialize(reader, applet)) {
                throw new IOException();
            }
            advanceProgress();
            // These two images are checked explicitly. A null result from any other getImage call
            // below throws a NullPointerException, which the handler at the end also turns into
            // state -2.
            if (null == (sparkSheet = assets.getImage(46))) {
                throw new IOException();
            }
            if (null == (particleSheet = assets.getImage(45))) {
                throw new IOException();
            }
            // Each of these textures holds a single pixel; fruitSprite and fadeTexture use the
            // same value.
            fruitSprite = new Texture(1, 1);
            fruitSprite.pixels[0] = -16777216;
            cursorSprite = new Texture(1, 1);
            cursorSprite.pixels[0] = -256;
            fadeTexture = new Texture(1, 1);
            fadeTexture.pixels[0] = -16777216;
            assets.getImage(45).blendMode = 12;
            assets.getImage(38).blendMode = 1;
            assets.getImage(41).blendMode = 1;
            assets.getFont(0).lineHeight = 14;
            // Registers twelve piece types. findById below looks up these ids, so the
            // registrations must come first.
            PieceTypes.createType(129, 2, 1, "Ice", assets.getImage(25), assets.getWidget(24), null);
            PieceTypes.createType(256, 1, 2, "Apple", assets.getImage(25), assets.getWidget(17), assets.getRect(143));
            PieceTypes.createType(257, 1, 2, "Lemon", assets.getImage(25), assets.getWidget(19), assets.getRect(141));
            PieceTypes.createType(258, 1, 2, "Grapes", assets.getImage(25), assets.getWidget(25), assets.getRect(150));
            PieceTypes.createType(259, 1, 2, "Orange", assets.getImage(25), assets.getWidget(18), assets.getRect(147));
            PieceTypes.createType(260, 1, 2, "Strawberry", assets.getImage(25), assets.getWidget(22), assets.getRect(144));
            PieceTypes.createType(261, 1, 2, "Coconut", assets.getImage(25), assets.getWidget(26), assets.getRect(151));
            PieceTypes.createType(262, 1, 2, "Plum", assets.getImage(25), assets.getWidget(28), assets.getRect(152));
            PieceTypes.createType(519, 1, 3, "Pineapple", assets.getImage(25), assets.getWidget(21), assets.getRect(146));
            PieceTypes.createType(776, 2, 1, "Banana", assets.getImage(25), assets.getWidget(20), assets.getRect(142));
            PieceTypes.createType(1033, 2, 2, "Melon", assets.getImage(25), assets.getWidget(29), assets.getRect(145));
            PieceTypes.createType(1280, 1, 2, "Battery", assets.getImage(25), assets.getWidget(27), null);
            // Melon and Coconut get colours with partial alpha; the other fruit colours are
            // opaque.
            PieceTypes.findById(256).styles[0].color = new Color(0, 255, 0);
            PieceTypes.findById(257).styles[0].color = new Color(128, 128, 0);
            PieceTypes.findById(259).styles[0].color = new Color(255, 128, 0);
            PieceTypes.findById(260).styles[0].color = new Color(255, 0, 0);
            PieceTypes.findById(776).styles[0].color = new Color(255, 255, 0);
            PieceTypes.findById(1033).styles[0].color = new Color(255, 0, 0, 128);
            PieceTypes.findById(519).styles[0].color = new Color(255, 255, 128);
            PieceTypes.findById(258).styles[0].color = new Color(255, 0, 255);
            PieceTypes.findById(261).styles[0].color = new Color(255, 255, 255, 192);
            PieceTypes.findById(262).styles[0].color = new Color(255, 192, 64);
            // Battery and Ice hide both of their styles and get their own kind, with weight 1.
            PieceType battery = PieceTypes.findById(1280);
            battery.styles[0].visible = false;
            battery.styles[1].visible = false;
            battery.kind = 1;
            battery.weight = 1;
            PieceType ice = PieceTypes.findById(129);
            ice.styles[0].visible = false;
            ice.styles[1].visible = false;
            ice.kind = 3;
            ice.weight = 1;
            Texture.flushCache();
            progress = 1.0F;
            System.gc();
            Thread.sleep(100L);
            System.err.println("Loaded resources!");
        } catch (IOException ex) {
            state = -2;
            thread = null;
            return;
        } catch (InterruptedException ex) {
            state = -2;
            thread = null;
            return;
        } catch (NullPointerException ex) {
            state = -2;
            thread = null;
            return;
        }
        // Opens the extra URL and closes it at once, so only the request itself is made. If it
        // fails, state is -2 instead of 0.
        if (extraPath != null) {
            try {
                URL url = new URL(new StringBuffer().append(AppletState.baseUrl.toString()).append(extraPath).toString());
                if (url == null) {
                    throw new IOException();
                }
                new BufferedInputStream(url.openStream(), 8192).close();
            } catch (IOException ex) {
                state = -2;
                thread = null;
                return;
            }
        }
        // Set last, so a poller that sees 0 also sees every asset assigned above.
        state = 0;
        thread = null;
    }
}

import java.applet.Applet;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;

public class AppletLoader implements Runnable {
    private static int totalSteps = 0;
    private static int completedSteps = 0;
    // -1 = not started, 4 = sounds, 1/2 = archive download, 3 = unpacking, 0 = done, -2 = failed
    private static volatile int state = -1;
    private static volatile float progress = 0.0F;
    static Thread thread = null;
    static ItemDatabase engine = null;
    static volatile Image logoImage = null;
    static volatile Image flagImage = null;
    static volatile Image thirdPartyLogo = null;
    static volatile boolean ready = false;
    static Texture titleSprite;
    static Texture buttonSprite;
    static Texture fruitSprite;
    static Texture cursorSprite;
    static Texture iconSprite;
    private static String dataPath = "csres.php?id=138";
    private static String logoPath = "csres.php?id=184";
    private static String extraPath = "csres.php?id=-1";
    static Applet applet;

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

    public static void clearThirdPartyLogo() {
        thirdPartyLogo = null;
    }

    public static int getState() {
        return state;
    }

    public static float getProgress() {
        return progress;
    }

    private static void setTotalSteps(int steps) {
        progress = 0.0F;
        completedSteps = 0;
        totalSteps = steps;
    }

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
            if (applet.getParameter("id") == null) {
                dataPath = "ts2s.zip";
                logoPath = "cslogo.gif";
                extraPath = null;
            } else {
                String suffix = new StringBuffer().append("&CSID=").append(Rng.gameId).toString();
                dataPath = new StringBuffer().append(dataPath).append(suffix).toString();
                logoPath = new StringBuffer().append(logoPath).append(suffix).toString();
                extraPath = new StringBuffer().append(extraPath).append(suffix).toString();
            }
            URL resource = applet.getClass().getResource("res/cslogo.gif");
            logoImage = Toolkit.getDefaultToolkit().getImage(resource);
            MediaTracker tracker = new MediaTracker(applet);
            tracker.addImage(logoImage, 1);
            URL resource1 = applet.getClass().getResource("res/jp.gif");
            flagImage = Toolkit.getDefaultToolkit().getImage(resource1);
            tracker.addImage(flagImage, 2);
            tracker.waitForID(1);
            tracker.waitForID(2);
            String parameter = applet.getParameter("ThirdPartyLogo");
            if (parameter != null) {
                try {
                    URL thirdUrl = new URL(new StringBuffer().append(Rng.baseUrl.toString()).append(parameter).toString());
                    thirdPartyLogo = Toolkit.getDefaultToolkit().getImage(thirdUrl);
                    MediaTracker tracker1 = new MediaTracker(applet);
                    tracker1.addImage(thirdPartyLogo, 1);
                    tracker1.waitForID(1);
                } catch (IOException ex) {
                    thirdPartyLogo = null;
                }
            }
            ready = true;
            state = 4;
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
            URL url = new URL(new StringBuffer().append(Rng.baseUrl.toString()).append(dataPath).toString());
            PackLoader archive = new PackLoader();
            if (!archive.open(url, 265374)) {
                throw new IOException();
            }
            int status = archive.getState();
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
                            int one = 1;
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
            progress = 1.0F;
            Thread.sleep(100L);
            state = 3;
            setTotalSteps(19);
            int offset = archive.getEntryOffset(290);
            int size = archive.getEntrySize(290);
            if (offset < 0 || size < 0) {
                throw new IOException();
            }
            DataReader reader = DataReader.wrapRange(archive.getData(), offset, size);
            engine = new ItemDatabase();
            if (!engine.initialize(reader, applet)) {
                throw new IOException();
            }
            advanceProgress();
            if (null == (titleSprite = engine.loadBitmap(46))) {
                throw new IOException();
            }
            if (null == (buttonSprite = engine.loadBitmap(45))) {
                throw new IOException();
            }
            fruitSprite = new Texture(1, 1);
            fruitSprite.pixels[0] = -16777216;
            cursorSprite = new Texture(1, 1);
            cursorSprite.pixels[0] = -256;
            iconSprite = new Texture(1, 1);
            iconSprite.pixels[0] = -16777216;
            engine.loadBitmap(45).blendMode = 12;
            engine.loadBitmap(38).blendMode = 1;
            engine.loadBitmap(41).blendMode = 1;
            engine.getFont(0).lineHeight = 14;
            PieceTypes.createType(129, 2, 1, "Ice", engine.loadBitmap(25), engine.getWidget(24), null);
            PieceTypes.createType(256, 1, 2, "Apple", engine.loadBitmap(25), engine.getWidget(17), engine.loadSprite(143));
            PieceTypes.createType(257, 1, 2, "Lemon", engine.loadBitmap(25), engine.getWidget(19), engine.loadSprite(141));
            PieceTypes.createType(258, 1, 2, "Grapes", engine.loadBitmap(25), engine.getWidget(25), engine.loadSprite(150));
            PieceTypes.createType(259, 1, 2, "Orange", engine.loadBitmap(25), engine.getWidget(18), engine.loadSprite(147));
            PieceTypes.createType(260, 1, 2, "Strawberry", engine.loadBitmap(25), engine.getWidget(22), engine.loadSprite(144));
            PieceTypes.createType(261, 1, 2, "Coconut", engine.loadBitmap(25), engine.getWidget(26), engine.loadSprite(151));
            PieceTypes.createType(262, 1, 2, "Plum", engine.loadBitmap(25), engine.getWidget(28), engine.loadSprite(152));
            PieceTypes.createType(519, 1, 3, "Pineapple", engine.loadBitmap(25), engine.getWidget(21), engine.loadSprite(146));
            PieceTypes.createType(776, 2, 1, "Banana", engine.loadBitmap(25), engine.getWidget(20), engine.loadSprite(142));
            PieceTypes.createType(1033, 2, 2, "Melon", engine.loadBitmap(25), engine.getWidget(29), engine.loadSprite(145));
            PieceTypes.createType(1280, 1, 2, "Battery", engine.loadBitmap(25), engine.getWidget(27), null);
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
            PieceType bitmap12 = PieceTypes.findById(1280);
            bitmap12.styles[0].visible = false;
            bitmap12.styles[1].visible = false;
            bitmap12.kind = 1;
            bitmap12.weight = 1;
            PieceType bitmap13 = PieceTypes.findById(129);
            bitmap13.styles[0].visible = false;
            bitmap13.styles[1].visible = false;
            bitmap13.kind = 3;
            bitmap13.weight = 1;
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
        if (extraPath != null) {
            try {
                URL url = new URL(new StringBuffer().append(Rng.baseUrl.toString()).append(extraPath).toString());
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
        state = 0;
        thread = null;
    }
}

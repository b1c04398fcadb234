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
    static Sprite titleSprite;
    static Sprite buttonSprite;
    static Sprite fruitSprite;
    static Sprite cursorSprite;
    static Sprite iconSprite;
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
                String suffix = new StringBuffer().append("&CSID=").append(GameApplet.csid).toString();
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
                    URL thirdUrl = new URL(new StringBuffer().append(GameApplet.baseUrl.toString()).append(parameter).toString());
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
            setTotalSteps(21);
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
            URL url = new URL(new StringBuffer().append(GameApplet.baseUrl.toString()).append("ts2s.zip").toString());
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
            if (!engine.load(reader, applet)) {
                throw new IOException();
            }
            advanceProgress();
            if (null == (titleSprite = engine.getSprite(46))) {
                throw new IOException();
            }
            if (null == (buttonSprite = engine.getSprite(45))) {
                throw new IOException();
            }
            fruitSprite = new Sprite(1, 1);
            fruitSprite.pixels[0] = -16777216;
            cursorSprite = new Sprite(1, 1);
            cursorSprite.pixels[0] = -256;
            iconSprite = new Sprite(1, 1);
            iconSprite.pixels[0] = -16777216;
            engine.getSprite(45).spacing = 12;
            engine.getSprite(38).drawMode = 1;
            engine.getSprite(41).drawMode = 1;
            engine.getResource(0).setValue(14);
            PieceTypes.register(129, 2, 1, "Ice", engine.getSprite(25), engine.getWidget(24), null);
            PieceTypes.register(256, 1, 2, "Apple", engine.getSprite(25), engine.getWidget(17), engine.getAsset(143));
            PieceTypes.register(257, 1, 2, "Lemon", engine.getSprite(25), engine.getWidget(19), engine.getAsset(141));
            PieceTypes.register(258, 1, 2, "Grapes", engine.getSprite(25), engine.getWidget(25), engine.getAsset(150));
            PieceTypes.register(259, 1, 2, "Orange", engine.getSprite(25), engine.getWidget(18), engine.getAsset(147));
            PieceTypes.register(260, 1, 2, "Strawberry", engine.getSprite(25), engine.getWidget(22), engine.getAsset(144));
            PieceTypes.register(261, 1, 2, "Coconut", engine.getSprite(25), engine.getWidget(26), engine.getAsset(151));
            PieceTypes.register(262, 1, 2, "Plum", engine.getSprite(25), engine.getWidget(28), engine.getAsset(152));
            PieceTypes.register(519, 1, 3, "Pineapple", engine.getSprite(25), engine.getWidget(21), engine.getAsset(146));
            PieceTypes.register(776, 2, 1, "Banana", engine.getSprite(25), engine.getWidget(20), engine.getAsset(142));
            PieceTypes.register(1033, 2, 2, "Melon", engine.getSprite(25), engine.getWidget(29), engine.getAsset(145));
            PieceTypes.register(1280, 1, 2, "Battery", engine.getSprite(25), engine.getWidget(27), null);
            PieceTypes.get(256).getLayer(0).color = new Color(0, 255, 0);
            PieceTypes.get(257).getLayer(0).color = new Color(128, 128, 0);
            PieceTypes.get(259).getLayer(0).color = new Color(255, 128, 0);
            PieceTypes.get(260).getLayer(0).color = new Color(255, 0, 0);
            PieceTypes.get(776).getLayer(0).color = new Color(255, 255, 0);
            PieceTypes.get(1033).getLayer(0).color = new Color(255, 0, 0, 128);
            PieceTypes.get(519).getLayer(0).color = new Color(255, 255, 128);
            PieceTypes.get(258).getLayer(0).color = new Color(255, 0, 255);
            PieceTypes.get(261).getLayer(0).color = new Color(255, 255, 255, 192);
            PieceTypes.get(262).getLayer(0).color = new Color(255, 192, 64);
            PieceType bitmap12 = PieceTypes.get(1280);
            bitmap12.getLayer(0).visible = false;
            bitmap12.getLayer(1).visible = false;
            bitmap12.kind = 1;
            bitmap12.weight = 1;
            PieceType bitmap13 = PieceTypes.get(129);
            bitmap13.getLayer(0).visible = false;
            bitmap13.getLayer(1).visible = false;
            bitmap13.kind = 3;
            bitmap13.weight = 1;
            Sprite.prepareAll();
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
                URL url = new URL(new StringBuffer().append(GameApplet.baseUrl.toString()).append(extraPath).toString());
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

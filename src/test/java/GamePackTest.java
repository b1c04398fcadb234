/*
 * The data pack the build makes (PackBuilder in process-classes) read as AppletLoader reads it:
 * PackLoader on target/codebase/ts2s.zip, entry 290, DataReader.wrapRange, AssetBanks.initialize.
 * The ids the code names resolve to what their callers expect, and the sounds are there.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioSystem;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GamePackTest {
    /**
     * This is the build output directory that holds the pack and the sound files, and every path
     * below resolves against it.
     */
    static final File BASE = new File("target/codebase");
    /**
     * It is filled once by load and shared by every test in the class.
     */
    static AssetBanks db;

    @BeforeAll
    static void load() throws Exception {
        PackLoader archive = new PackLoader();
        assertTrue(archive.open(new File(BASE, "ts2s.zip").toURI().toURL(), 265374));
        // open only starts the load. A state above 0 means it is still loading, and the test then
        // demands exactly 0, so a negative end state fails.
        while (archive.getState() > 0) {
            Thread.sleep(5);
        }
        assertEquals(0, archive.getState());
        int offset = archive.getEntryOffset(290);
        // A negative offset means the entry is absent.
        assertTrue(offset >= 0);
        Texture.initCache(); // as AppletState.startGame does before the loader runs
        db = new AssetBanks();
        // The reader spans only entry 290's bytes within the archive's data.
        assertTrue(db.initialize(DataReader.wrapRange(archive.getData(), offset, archive.getEntrySize(290)), new java.awt.Panel()));
    }

    @Test
    void namedIdsResolveToTheKindsTheirCallersCast() {
        // Each findWidget walks from the first id down through the following child ids, and the
        // kind checked is the one the calling code casts it to.
        assertInstanceOf(Label.class, db.findWidget(139, 1518, 1519));
        assertNotNull(db.findWidget(139, 1520, 1521));
        assertNotNull(db.findWidget(139, 1520, 1526));
        assertInstanceOf(Label.class, db.findWidget(139, 1520, 1531));
        assertInstanceOf(Sprite.class, db.findWidget(144, 1548));
        assertInstanceOf(Label.class, db.findWidget(95, 976, 977));
        assertInstanceOf(Dialog.class, db.getWidget(52));
        for (int id : new int[] {506, 512, 513}) assertInstanceOf(Label.class, db.findWidget(52, id));
        for (int id : new int[] {510, 514, 515}) assertInstanceOf(Sprite.class, db.findWidget(52, id));
        assertInstanceOf(Label.class, db.findWidget(69, 738));
        assertInstanceOf(Label.class, db.findWidget(69, 856, 860));
        assertInstanceOf(Sprite.class, db.getWidget(94));
        assertInstanceOf(ColorRect.class, db.getWidget(96));
        assertInstanceOf(Button.class, db.getWidget(57));
        // the fruit shapes AppletLoader registers: root, rows, columns, sprite
        for (int tile : new int[] {17, 20, 21, 24, 27, 29}) {
            assertInstanceOf(Sprite.class, db.getWidget(tile).firstChild.firstChild.firstChild);
        }
        for (int font : new int[] {0, 1, 3, 4}) {
            assertNotNull(db.getFont(font).sheet);
            // Two letters measuring wider than one show that the glyph advances were loaded.
            assertTrue(db.getFont(font).stringWidth("Ab") > db.getFont(font).stringWidth("A"));
        }
        for (int map : new int[] {5, 6, 10, 11, 21, 25, 26}) {
            assertTrue(db.getAnimation(map).trackCount > 0);
            // Each map needs at least one track that is bound to a widget.
            assertNotNull(db.getAnimation(map).tracks[0].widget);
        }
        for (int id : new int[] {11, 61, 105, 162}) assertTrue(db.getString(id).length > 1);
        for (int id : new int[] {25, 38, 41, 45, 46, 48}) assertTrue(db.getImage(id).width > 0);
        for (int id : new int[] {61, 62, 143, 219, 224, 285}) assertNotNull(db.getRect(id));
    }

    @Test
    void modelsPlayTheirMapsAndButtonsSendTheirCommandsEveryClick() {
        // A fresh 640x480 root is needed, since the dialog is expected to attach under it.
        AppletState.rootWidget = new Widget(new Rect(0, 0, 640, 480));
        ScriptRunner world = new ScriptRunner(db);
        AnimationQueue sink = new AnimationQueue(world);
        // The runner hands animations to this queue, which the contains checks and the advance
        // calls inspect.
        world.setSink(sink);
        List<Integer> commands = new ArrayList<>();
        world.setListener(commands::add);
        // Util.showLeft(n) runs model n; GameScreen then asks whether map n is playing
        for (int n : new int[] {5, 10, 11, 21}) {
            world.runScript(n);
            assertTrue(sink.contains(db.getAnimation(n)), "model " + n);
        }
        sink.clearAll();
        world.runScript(10);
        // Twenty 100 ms steps, two seconds in all, let the opening animation finish.
        for (int t = 0; t < 20; t++) sink.advance(100);
        assertSame(AppletState.rootWidget, db.getWidget(52).parent);
        // its OK button closes it (map 23) and tells the screen
        Widget dialog = db.getWidget(52), ok = db.findWidget(52, 507);
        // The OK button's bounds are offset from the dialog's, so both origins are added, plus 2
        // pixels to land inside the button.
        AppletState.rootWidget.clickAt(new Point(dialog.bounds.x + ok.bounds.x + 2, dialog.bounds.y + ok.bounds.y + 2), world);
        assertEquals(1, commands.size());
        for (int t = 0; t < 20; t++) sink.advance(100);
        // Once the closing animation runs out, the dialog is detached.
        assertNull(dialog.parent);

        Widget soundSwitch = db.getWidget(95);
        Point inside = new Point(soundSwitch.bounds.x + 4, soundSwitch.bounds.y + 4);
        soundSwitch.clickAt(inside, world);
        soundSwitch.clickAt(inside, world);
        assertEquals(3, commands.size());
        // Two clicks on the switch send two commands, the same one each time, which takes the
        // total from 1 to 3.
        assertEquals(commands.get(1), commands.get(2));
    }

    @Test
    void everySoundTheLibraryLoadsIsThere() throws Exception {
        // loadSounds builds its clip URLs against this base, so it has to be set first.
        AppletState.baseUrl = BASE.toURI().toURL();
        SoundLibrary.loadSounds();
        int count = 0;
        for (Field field : SoundLibrary.class.getDeclaredFields()) {
            Object value = field.get(null);
            // Array fields are walked and single values are wrapped, so both go through one loop;
            // fields that hold no clip are skipped.
            for (Object clip : value instanceof SoundClip[] ? (Object[]) value : new Object[] {value}) {
                if (clip instanceof SoundClip) {
                    for (URL url : ((SoundClip) clip).urls) {
                        // Opening each URL as an audio stream proves that the file is there and
                        // that Java Sound can read it.
                        assertNotNull(AudioSystem.getAudioInputStream(url).getFormat(), url.toString());
                        count++;
                    }
                }
            }
        }
        assertEquals(29, count);
    }
}

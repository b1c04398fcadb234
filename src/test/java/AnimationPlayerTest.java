/*
 * Builds a one-track animation for a single widget from little-endian bytes and loads it through
 * AnimationTable into an AssetBanks whose script 0 sends command 42. It then runs the animation in
 * an AnimationQueue under a 640 x 480 root. Each test steps the queue with advance, in
 * milliseconds, and checks where the widget sits, whether it is attached, which command a key
 * event sent, and when the player leaves the queue.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.jupiter.api.Test;

class AnimationPlayerTest {

    Widget root = new Widget(new Rect(0, 0, 640, 480));
    Widget actor = new Widget(new Rect(0, 0, 20, 10));
    AssetBanks db = new AssetBanks();
    /**
     * -1 means no command has been sent since the last reset.
     */
    int command = -1;

    /**
     * A one-track map for actor (tile 0) with the given anchor, read by AnimationTable; keys are
     * {frame, x, y, easing, flags[, event]}. Script 0 holds a CommandAction of command 42.
     */
    AnimationPlayer map(int anchor, int[]... keys) {
        ByteBuffer b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        // Header shorts and the anchor byte, then the key count, which must match the keys written
        // by the loop below.
        b.putShort((short) 1).putShort((short) 1).putShort((short) 0).put((byte) anchor).putShort((short) keys.length);
        for (int[] k : keys) {
            b.putShort((short) k[0]).putShort((short) k[1]).putShort((short) k[2]).putShort((short) 256);
            b.put((byte) k[3]).put((byte) k[4]);
            // A sixth value becomes a trailing event byte; keyEventRunsItsListOnce pairs it with
            // flags 129.
            if (k.length > 5) b.put((byte) k[5]);
        }
        db.tileBank = new TileBank();
        db.tileBank.count = 1;
        db.tileBank.tiles = new Widget[] {actor};
        db.scriptBank = new ScriptTable();
        // As little-endian shorts: 1 script, 1 action, action type 4096 (bytes 0, 16) and argument
        // 42.
        db.scriptBank.read(DataReader.wrap(new byte[] {1, 0, 1, 0, 0, 16, 42, 0}), db);
        db.animationBank = new AnimationTable();
        assertTrue(db.animationBank.read(DataReader.wrapRange(b.array(), 0, b.position()), db));
        return db.getAnimation(0);
    }

    AnimationQueue layer(AnimationPlayer player) {
        ScriptRunner world = new ScriptRunner(db);
        world.setListener(id -> command = id);
        AnimationQueue layer = new AnimationQueue(world);
        layer.root = root;
        layer.addNow(player);
        return layer;
    }

    @Test
    void movesWidgetBetweenKeyframesThenEnds() {
        AnimationPlayer player = map(0, new int[] {0, 0, 0, 1, 1}, new int[] {2, 100, 50, 1, 1});
        AnimationQueue layer = layer(player);
        // Keys at frames 0 and 2 run from (0, 0) to (100, 50); the test expects 100 ms to land
        // halfway, at (50, 25), and the player to stay queued at the last key until one more step.
        layer.advance(100);
        assertSame(root, actor.parent);
        assertEquals(50, actor.bounds.x);
        assertEquals(25, actor.bounds.y);
        layer.advance(100);
        assertEquals(100, actor.bounds.x);
        assertTrue(layer.contains(player));
        layer.advance(100);
        assertFalse(layer.contains(player));
    }

    @Test
    void anchorShiftsByWidgetSize() {
        // With anchor 4 the 20 x 10 widget is expected to shift by half its size: 100 - 10 = 90
        // and 100 - 5 = 95.
        AnimationQueue layer = layer(map(4, new int[] {0, 100, 100, 1, 1}, new int[] {2, 100, 100, 1, 1}));
        layer.advance(100);
        assertEquals(90, actor.bounds.x);
        assertEquals(95, actor.bounds.y);
    }

    @Test
    void keyEventRunsItsListOnce() {
        AnimationQueue layer = layer(map(0, new int[] {1, 0, 0, 1, 129, 0}, new int[] {3, 0, 0, 1, 1}));
        // The event key is at frame 1: not reached at 50 ms, passed at 150 ms, and not sent again
        // at 200 ms.
        layer.advance(50);
        assertEquals(-1, command);
        layer.advance(100);
        assertEquals(42, command);
        command = -1;
        layer.advance(50);
        assertEquals(-1, command);
    }

    @Test
    void lastKeyWithVisibilityZeroRemovesWidget() {
        AnimationQueue layer = layer(map(0, new int[] {0, 0, 0, 1, 1}, new int[] {1, 0, 0, 1, 0}));
        layer.advance(50);
        assertSame(root, actor.parent);
        layer.advance(100);
        assertNull(actor.parent);
    }
}

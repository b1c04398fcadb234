/*
 * Plays the tutorial as one sequence, with tests run in Order 1 to 3, each starting from the state
 * the previous one left. Setup opens a muted game, waits for the menu and 3 more seconds, clicks
 * at (320, 267), and waits for the game screen at step 1 with the fourth preset piece in place.
 * putOn drags a piece with real press, drag and release events. hintOver polls the shared hint
 * widget until it shows a given string at a position worked out from the piece.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The tutorial (menu button Tutorial, command 52), played with the mouse as in GameStartTest: its
// preset board, the hints over the pieces, its steps and its end.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TutorialTest {
    /**
     * Read once when the class loads; the tests index into that array object.
     */
    static GridNode[] slots = PlayScreen.tutorialPieces;

    @BeforeAll
    static void start() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        // The click is only sent once widget 139 sits at y 52, and then 3 seconds later.
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen && AppletLoader.assets.getWidget(139).bounds.y == 52);
        Thread.sleep(3000);
        GameStartTest.click(320, 267);
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof GameScreen);
        // Setup is done when the fourth preset piece has passed y 300 and is its column's head.
        GameStartTest.waitFor(() -> GameMode.tutorialStep == 1 && slots[3] != null && slots[3].worldY > 300 && slots[3].board.head == slots[3]);
    }

    static void mouse(int id, int x, int y) throws InterruptedException {
        // Every event carries button 1 and one click; the 100 ms sleep after it gives the game
        // time to take it in.
        GameStartTest.applet.dispatchEvent(new MouseEvent(GameStartTest.applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
        Thread.sleep(100);
    }

    // Picks the half up and drags it over the other one, then waits for hint 64 there and drops it.
    static void putOn(GridNode half, GridNode other) throws InterruptedException {
        // Grabs 10 px above the half's point and aims 30 px above the other's.
        int x = (int) half.worldX, y = (int) half.worldY - 10, tx = (int) other.worldX, ty = (int) other.worldY - 30;
        mouse(MouseEvent.MOUSE_PRESSED, x, y);
        for (int i = 1; i <= 8; i++) {
            // Eight integer steps that end exactly on the target; from x 100 to 180 they go 110,
            // 120, …, 180.
            mouse(MouseEvent.MOUSE_DRAGGED, x + (tx - x) * i / 8, y + (ty - y) * i / 8);
        }
        // The release is only sent once hint 64 shows over the target; if it never does, waitFor
        // fails and the piece stays held.
        hintOver(other, 64);
        mouse(MouseEvent.MOUSE_RELEASED, tx, ty);
    }

    // The hint shows string `text`, centred over the piece with its pointer just above it.
    static void hintOver(GridNode node, int text) throws InterruptedException {
        HintText hint = Context.hint;
        // x is worldX − 204.5 and y is worldY − 134, each cut to int; a piece at (300, 400) puts
        // the hint at (95, 266).
        GameStartTest.waitFor(() -> hint.parent == AppletState.rootWidget && hint.showIcon && hint.text.equals(new String(AppletLoader.assets.getString(text)))
                && hint.bounds.x == (int) (node.worldX - 409 * 0.5F) && hint.bounds.y == (int) (node.worldY - 102 - 32.0F));
    }

    @Test
    @Order(1)
    void startsOnItsPresetBoardWithTheFirstHintOverALooseHalf() throws Exception {
        assertSame(GameState.tutorialLevel, GameMode.level);
        PieceType apple = PieceTypes.findById(256), orange = PieceTypes.findById(259);
        // Slots 0 to 3 should hold the apple's two cells and then the orange's, in columns 1, 3, 4
        // and 2.
        PieceCell[] cells = {apple.cellAt(0, 0), apple.cellAt(0, 1), orange.cellAt(0, 0), orange.cellAt(0, 1)};
        int[] columns = {1, 3, 4, 2};
        for (int i = 0; i < 4; i++) {
            assertSame(cells[i], slots[i].itemDef);
            assertSame(GameScreen.world.boardArea.getColumn(columns[i]), slots[i].board);
        }
        assertEquals(8, GameScreen.world.sprites.size()); // the fruit that falls later, in order
        assertTrue(GameMode.scripted);
        assertNotNull(AppletLoader.assets.getWidget(106).parent); // dialog 18: welcome
        hintOver(slots[0], 62);
        assertFalse(PlayScreen.goalMet); // no goal met at the start
    }

    @Test
    @Order(2)
    void puttingBothFruitTogetherBringsTheFirstCustomer() throws Exception {
        putOn(slots[0], slots[1]);
        // Joined when slot 0's right neighbour is slot 1 and one of its low four flag bits is set.
        GameStartTest.waitFor(() -> slots[0].right == slots[1] && (slots[0].flags & 0xf) != 0);
        hintOver(slots[2], 62);
        // The first pair leaves the step at 1; only the second pair moves it to 2.
        assertEquals(1, GameMode.tutorialStep);

        putOn(slots[2], slots[3]);
        GameStartTest.waitFor(() -> GameMode.tutorialStep == 2 && GameScreen.world.blender.customers[0] != null);
        // The first customer must order exactly the recipe getRecipe(0, 3) returns.
        assertSame(PlayScreen.getRecipe(0, 3), GameScreen.world.blender.customers[0].order);
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(107).parent != null); // dialog 19: a customer
        hintOver(slots[0], 70);
    }

    @Test
    @Order(3)
    void theLastDialogTakesThePlayerBackToTheMenu() throws Exception {
        // Runs on the game thread. The test expects widget 109 to appear, the menu to come back,
        // and both 109 and the hint to be detached by then.
        PowerUpTest.onGameThread(() -> Util.showLeft(21));
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(109).parent != null);
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen);
        assertNull(AppletLoader.assets.getWidget(109).parent);
        assertNull(Context.hint.parent);
    }
}

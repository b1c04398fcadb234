import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// The two power-ups (Turbo Blender, command 40; Free Sample, command 41) and the two bonus pieces
// (Battery 1280, Ice 129) in a played day, worked with the mouse as in GameStartTest.
class PowerUpTest {
    @BeforeAll
    static void start() throws Exception {
        // Saved settings: muted, the patience hints (flags 1024/2048/4096) and every customer seen.
        Path cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3bh%3d7168%3bst%3d127%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
        PauseMenuTest.playDay();
    }

    // Runs on the game's own thread, between its frames' updates (an effect of one frame).
    static void onGameThread(Runnable action) throws InterruptedException {
        boolean[] done = {false};
        EffectLayers.addEffect(new Effect() {
            boolean update(float dt) { action.run(); done[0] = true; return false; }
            void render(Canvas canvas) {}
        }, 6, true);
        GameStartTest.waitFor(() -> done[0]);
    }

    // The charges a counter shows: its lit icons.
    static int lit(int tile, int icons) {
        int n = 0;
        for (Widget icon = AppletLoader.assets.findWidget(tile, icons).firstChild; icon != null; icon = icon.nextSibling) {
            n += icon.flags & 1;
        }
        return n;
    }

    static Customer waitingCustomer() throws InterruptedException {
        Customer[] found = {null};
        GameStartTest.waitFor(() -> {
            for (Customer c : GameScreen.world.blender.customers) {
                if (c != null && c.appearProgress >= 1.0F && !c.leaving) {
                    found[0] = c;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    void freeSampleAimsThenCheersTheClickedCustomerForOneCharge() throws Exception {
        Customer customer = waitingCustomer();
        onGameThread(() -> { GameState.freeSamples = 3; customer.patience = 0.5F; });
        GameStartTest.click(60, 448); // the Free Sample button: aim, the held charge leaves the counter
        GameStartTest.waitFor(() -> GameScreen.world.aimMode == 1 && lit(62, 670) == 2);

        int x = (int) ((customer.posX + 40.0F) * 0.8F); // the customer's order: point at it, then click
        GameStartTest.applet.dispatchEvent(new MouseEvent(GameStartTest.applet, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, 420, 0, false));
        Thread.sleep(150);
        GameStartTest.click(x, 420);
        GameStartTest.waitFor(() -> GameState.freeSamples == 2);
        assertEquals(1.0F, customer.patience, 0.02F);
        assertEquals(0, GameScreen.world.aimMode);
        assertEquals(2, lit(62, 670));
    }

    @Test
    void turboBlenderBoostsTheNextServeForOneCharge() throws Exception {
        PlayScreen game = GameScreen.world;
        Customer customer = waitingCustomer();
        onGameThread(() -> GameState.turboCharges = 3);
        GameStartTest.click(60, 404); // the Turbo Blender button
        GameStartTest.waitFor(() -> GameState.turboCharges == 2 && (game.blender.flags & 1) != 0 && lit(61, 642) == 2);
        GameStartTest.click(60, 404); // one boost at a time
        assertEquals(2, GameState.turboCharges);

        onGameThread(() -> { customer.patience = 0.3F; game.blender.startServing(customer); });
        GameStartTest.waitFor(() -> customer.leaving && game.blender.flags == 0);
        assertEquals(0.7F, customer.patience, 0.02F);
    }

    // The "+N" a Free Sample shows stays up for its last second, fading out.
    @Test
    void theFreeSampleTextFadesOutOverItsLastSecond() throws Exception {
        boolean[] shown = {false};
        float[] alpha = {0.0F};
        onGameThread(() -> {
            FloatingText text = new FloatingText("+2", 0.0F, 100.0F, 100.0F, AppletLoader.assets.getFont(1));
            shown[0] = text.update(3.5F);
            alpha[0] = text.alpha;
        });
        assertTrue(shown[0]);
        assertEquals(0.5F, alpha[0], 1e-4F);
    }

    // A bonus piece's two glow quads turn about the same centre.
    @Test
    void theBonusPieceGlowQuadsShareTheirCentre() throws Exception {
        java.util.List<Vec2> centres = new java.util.ArrayList<>();
        Canvas canvas = new Canvas(new int[640 * 480], 640, 480) {
            void drawQuad(Texture texture, Vec2 topLeft, Vec2 topRight, Vec2 bottomLeft, Vec2 bottomRight, Rect region) {
                centres.add(new Vec2((topLeft.x + bottomRight.x) * 0.5F, (topLeft.y + bottomRight.y) * 0.5F));
            }
        };
        onGameThread(() -> {
            GridNode node = new GridNode(PieceTypes.findById(1280).cells[0], false);
            node.widgetId = 30 + node.itemDef.index;
            node.render(canvas, 100.0F, 300.0F, 1.0F);
            node.release();
        });
        assertEquals(2, centres.size());
        assertEquals(centres.get(0).x, centres.get(1).x, 0.01F);
        assertEquals(centres.get(0).y, centres.get(1).y, 0.01F);
    }

    // Deals a whole piece onto the board as createDefaultSprite deals one: cells bottom-up per column.
    static void deal(int type, int[] columns, int[] cells) throws InterruptedException {
        onGameThread(() -> {
            for (int i = 0; i < cells.length; i++) {
                BoardColumn board = GameScreen.world.boardArea.getColumn(columns[i]);
                for (GridNode node = board.head; node != null; node = board.head) {
                    board.remove(node, true);
                    node.release();
                }
            }
            for (int i = 0; i < cells.length; i++) {
                BoardColumn board = GameScreen.world.boardArea.getColumn(columns[i]);
                GridNode node = new GridNode(PieceTypes.findById(type).cells[cells[i]], false);
                node.callback = Listeners.popLayer;
                node.widgetId = 30 + node.itemDef.index;
                board.insert(node, board.count + 0.5F, 0.0F, false);
            }
        });
    }

    // Patience a customer loses per second of the day's clock, from 0.9.
    static float drainRate(Customer customer) throws InterruptedException {
        float[] at = new float[2];
        onGameThread(() -> { customer.patience = 0.9F; at[0] = GameMode.elapsed; });
        Thread.sleep(1000);
        onGameThread(() -> at[1] = (0.9F - customer.patience) / (GameMode.elapsed - at[0]));
        return at[1];
    }

    @Test
    void aWholeBatteryPopsAndSwitchesOnTheRadioThatCalmsCustomers() throws Exception {
        assertEquals(0.0F, PlayScreen.radioPower);
        Customer customer = waitingCustomer();
        float before = drainRate(customer);
        deal(1280, new int[] {2, 2}, new int[] {1, 0});
        GameStartTest.waitFor(() -> PlayScreen.radioPower > 0.0F);
        boolean flying = false;
        for (Effect e = EffectLayers.getLayer(6).head; e != null; e = e.next) {
            flying |= e instanceof ArcMover;
        }
        assertTrue(flying);
        assertEquals(before / 2, drainRate(customer), before / 10);
    }

    @Test
    void aWholeIceRefillsTheTurboCounter() throws Exception {
        onGameThread(() -> GameState.turboCharges = 0);
        deal(129, new int[] {3, 4}, new int[] {0, 1});
        GameStartTest.waitFor(() -> GameState.turboCharges == 10 && lit(61, 642) == 10); // three flights of 4
    }
}

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

// A day played from the menu: Play starts it, a drink made in the blender is served to a customer
// with a click, and the money rises.
class GameDayTest {
    static Customer readyCustomer(Blender arena) {
        for (Customer customer : arena.customers) {
            if (customer != null && customer.ready && !customer.leaving) {
                return customer;
            }
        }
        return null;
    }

    @Test
    void aDayStartedFromTheMenuPaysForAServedDrink() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        // Muted, every customer kind and hint already seen (no popup holds the day).
        Files.writeString(cookies, "TS2ss=mute%3d1%3bst%3d127%3bh%3d65535%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen);
        Thread.sleep(1000); // the menu slides in
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(139).bounds.y == 52);

        GameStartTest.click(320, 147); // Play: command 56
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof GameScreen && GameMode.countdown > 0.0F); // 3, 2, 1
        GameStartTest.waitFor(() -> GameMode.isCountdownDone() && GameMode.timeLeft > 100.0F); // Go!
        assertSame(GameState.currentLevel, GameMode.level);
        assertFalse(GameMode.introPhase); // a normal day, not the tutorial
        assertEquals(1, Context.startMode);
        assertEquals(10.0F, PlayScreen.goals[0]);
        assertEquals(0, Context.money.value);
        assertTrue(Context.clock.value > 170);

        Blender arena = GameScreen.world.blender;
        GameStartTest.waitFor(() -> readyCustomer(arena) != null);
        Customer customer = readyCustomer(arena);
        // The customer's fruit, whole, dropped into the blender as a dragged group is.
        ColumnGroup group = new ColumnGroup(GridNode.tileWidth, 0.0F, 1.0F);
        group.head = new BoardColumn();
        for (int i = 0; i < customer.order.size; i++) {
            for (int n = 0; n < customer.order.amounts[i]; n++) {
                GridNode fruit = new GridNode(PieceTypes.findById(customer.order.ids[i]).head, false);
                fruit.flags |= 0x8000;
                group.head.insert(fruit, 0.0F, 0.0F, false);
            }
        }
        GameMode.stopped = true; // the blender holds still while the group goes in
        Thread.sleep(200);
        arena.dropFalling(60.0F, 200.0F, group);
        GameMode.stopped = false;
        GameStartTest.waitFor(() -> arena.currentRecipe == customer.order && arena.servings == 1 && arena.meter == 0.0F);

        GameStartTest.click((int) ((customer.posX + 40.0F) * 0.8F), 419); // the customer's order bubble
        GameStartTest.waitFor(() -> customer.leaving);
        assertEquals(9.0F, PlayScreen.goals[0]); // a paid drink takes a dollar off the goal
        GameStartTest.waitFor(() -> Context.money.value > 0); // the paid and tip labels fly to the money
        assertTrue(Context.money.value >= customer.order.getValue() * 3.0F);
        assertEquals(0, arena.countFilledLanes()); // the drink left the blender
    }
}

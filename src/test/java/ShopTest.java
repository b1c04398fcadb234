import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The shop between days, worked with the mouse as in GameStartTest: a won day opens it, a click on
// an item asks first (dialog 8), Buy pays with the day's money, Open the Stall starts the next day.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
    static Widget shop, confirm;

    @BeforeAll
    static void winADay() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        Files.writeString(cookies, "TS2ss=mute%3d1%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen && Context.tabScreen.activeTab != null);
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(139).bounds.y == 52); // the menu has slid in
        GameStartTest.click(320, 147); // Play
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof GameScreen && GameMode.elapsed > 0 && !GameMode.stopped);
        shop = AppletLoader.assets.getWidget(69);
        confirm = AppletLoader.assets.getWidget(68);
        PlayScreen.goals[0] = 0; // the day's goal is met: the popup says so, its OK opens the shop
        for (int i = 0; i < 20 && shop.parent == null; i++) {
            GameStartTest.click(320, 300);
        }
        GameStartTest.waitFor(() -> shop.parent != null && shop.bounds.y == 0);
    }

    static void setMoney(int money) throws Exception {
        Context.money.value = money;
        GameStartTest.waitFor(() -> GameState.getScore() == money);
    }

    @Test
    @Order(1)
    void anItemThePlayerCannotAffordIsRefused() throws Exception {
        setMoney(100);
        GameStartTest.click(312, 304); // Radio, 1,000
        Thread.sleep(300);
        assertNull(confirm.parent);
        assertFalse(GameState.hasUpgrade(64));
        assertEquals(100, GameState.getScore());
    }

    @Test
    @Order(3)
    void buyingTakesThePriceAndTurnsTheUpgradeOn() throws Exception {
        setMoney(700);
        GameStartTest.click(72, 96); // Extra Crate, 500
        GameStartTest.waitFor(() -> confirm.parent != null);
        GameStartTest.click(255, 308); // Buy; the dialog goes
        GameStartTest.waitFor(() -> confirm.parent == null);
        assertTrue(GameState.hasUpgrade(512));
        assertEquals(200, GameState.getScore());
        assertTrue(GameScreen.world.boardArea.head.enabled);

        GameStartTest.click(72, 408); // Free Samples, 150: ten of them
        GameStartTest.waitFor(() -> confirm.parent != null);
        GameStartTest.click(255, 308);
        GameStartTest.waitFor(() -> confirm.parent == null);
        assertTrue(GameState.hasUpgrade(128));
        assertEquals(50, GameState.getScore());
        assertEquals(10, GameState.freeSamples);
        assertTrue(PlayScreen.isMaxed(128));
        assertFalse(PlayScreen.isMaxed(256));
    }

    @Test
    @Order(4)
    void theNextDayStartsWithTheUpgradesInForce() throws Exception {
        GameStartTest.click(566, 440); // Open the Stall
        GameStartTest.waitFor(() -> shop.parent == null && !GameMode.shopOpen && GameMode.elapsed > 0);
        assertTrue(GameScreen.world.boardArea.head.enabled);
        assertFalse(GameScreen.world.boardArea.tail.enabled);
        assertEquals(10, GameState.freeSamples);
        assertEquals(50, GameState.getScore());
    }
}

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The end of a day, played from the menu: its results (tally, rank) and the day after a won one.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DayResultsTest {
    static String text(int tile, int id) {
        return ((Label) AppletLoader.assets.findWidget(tile, id)).text;
    }

    @BeforeAll
    static void start() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        // Muted, every customer kind and hint already seen (no popup holds the day).
        Files.writeString(cookies, "TS2ss=mute%3d1%3bst%3d127%3bh%3d65535%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
    }

    // From the menu into a day, past its countdown.
    @BeforeEach
    void playADay() throws InterruptedException {
        DayRulesTest.playADay();
    }

    // The clock runs out before the goal is met and the customers leave: the end dialog comes in.
    static void closeShortOfTheGoal() throws InterruptedException {
        GameMode.timeLeft = 0.5F;
        GameStartTest.waitFor(() -> GameMode.timeLeft == 0.0F);
        for (Customer customer : ((PlayScreen) GameScreen.mode).blender.customers) {
            if (customer != null) {
                customer.leaving = true;
                customer.leaveTimer = 1.0F;
            }
        }
        GameStartTest.waitFor(() -> GameMode.isTimedOut() && AppletLoader.assets.getWidget(99).parent != null);
        Thread.sleep(1000); // dialog 14 slides in
    }

    @Test
    @Order(1)
    void aLostDayEndsOnItsFiguresAndRankAndKeepsTheHighScore() throws Exception {
        // $9 of a $10 goal, two shop items (250 + 1000), three customers of kind 2 served.
        GameState.upgrades = 1 | 64;
        PlayScreen.stats[0].type = 2;
        PlayScreen.stats[0].count = 3;
        Context.money.value = 9;
        closeShortOfTheGoal();
        assertEquals("Game Over!", text(99, 988));

        GameStartTest.click(320, 286); // Results
        GameStartTest.waitFor(() -> Context.tally.state == 1);
        GameStartTest.click(600, 200); // a click skips the counting
        GameStartTest.waitFor(() -> Context.tally.displayed[2] == 1259.0F && Context.rank.starsShown == 2);
        assertEquals("9", text(104, 1018));
        assertEquals("1,250", text(104, 1022));
        assertEquals("1,259", text(104, 1027));
        assertEquals("x3", ((Label) Context.tally.slots[0].firstChild.nextSibling).text);
        assertEquals("Expert Mixer", text(105, 1031));
        assertEquals(0, AppletLoader.assets.findWidget(98, 979).firstChild.nextSibling.nextSibling.nextSibling.flags & 1);

        GameStartTest.click(320, 444); // Continue: the tally closes, the lost day leads to the menu
        GameStartTest.waitFor(() -> Context.tally.state == 0 && GameScene.currentScreen instanceof MenuScreen);
        // The player's score at the close, the money (9) with the day's total added, is the new
        // high score; it is in the cookie a next run reads.
        assertEquals(1268, GameState.highScore);
        assertEquals("1268", new CookieStore(null, "TS2ss").getValue("d"));
    }

    @Test
    @Order(2)
    void theNextDayEndsWithNoneOfTheStarsOfTheDayBefore() throws Exception {
        closeShortOfTheGoal(); // the day before ended on two stars
        for (Widget star = AppletLoader.assets.findWidget(98, 979).firstChild.nextSibling; star != null; star = star.nextSibling) {
            assertEquals(0, star.flags & 1);
        }
        GameScene.runner.sendCommand(60); // back to the menu
    }

    @Test
    @Order(3)
    void aWonDayRaisesTheGoalAndTheDayCount() throws InterruptedException {
        assertEquals(10.0F, GameMode.level.getOwner().goals[0]);
        PlayScreen.goals[0] = 0.0F;
        GameStartTest.waitFor(() -> PlayScreen.daysCompleted == 1);
        assertEquals(12.0F, GameMode.level.getOwner().goals[0]);
    }
}

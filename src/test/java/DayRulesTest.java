import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

// The rules a day rests on, in a day started from the menu: the recipe the blender's two lanes
// make, what a served customer pays, a customer running out of patience, and how the day ends.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DayRulesTest {
    static void playADay() throws InterruptedException {
        playADay(147); // Play: command 56
    }

    // From the menu into a day, past its countdown, by the menu button at height y.
    static void playADay(int y) throws InterruptedException {
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof MenuScreen);
        Thread.sleep(1000); // the menu slides in
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(139).bounds.y == 52);
        GameStartTest.click(320, y);
        GameStartTest.waitFor(() -> GameScene.currentScreen instanceof GameScreen && GameMode.countdown > 0.0F); // 3, 2, 1
        GameStartTest.waitFor(() -> GameMode.isCountdownDone() && GameMode.timeLeft > 100.0F); // Go!
    }

    // The clock runs out with no customer left and the given money.
    static void closeTheStall(int money) {
        GameMode.stopped = true;
        GameMode.timeLeft = 0.0F;
        Context.money.value = money;
        java.util.Arrays.fill(GameScreen.world.blender.customers, null);
    }

    static boolean labelShows(String text) {
        for (int i = 0; i < SpecialEffects.labels.activeCount; i++) {
            if (text.equals(((TextParticle) SpecialEffects.labels.items[i]).text)) {
                return true;
            }
        }
        return false;
    }

    static Customer customer(Recipe order, int kind, float patience) {
        Customer customer = new Customer(order);
        customer.type = kind;
        customer.patience = patience;
        customer.appearProgress = 1.0F;
        return customer;
    }

    @BeforeAll
    static void start() throws Exception {
        Path cookies = Files.createTempFile("cookies", ".txt");
        // Muted, every customer kind and hint already seen (no popup holds the day).
        Files.writeString(cookies, "TS2ss=mute%3d1%3bst%3d127%3bh%3d65535%3b\n");
        System.setProperty("cookie.file", cookies.toString());
        GameStartTest.applet = new Main();
        BrowserHost.open(GameStartTest.applet, new String[] {"codebase=target/codebase"});
        playADay();
        GameMode.stopped = true; // the day holds still for the rules below
    }

    @Test
    @Order(1)
    void theTwoLanesFruitPickTheRecipeOfTheGrid() {
        Blender blender = new Blender(96.0F, 260.0F, 1.0F);
        blender.lanes[0].itemId = 259; // oranges
        blender.lanes[0].count = 3;
        blender.findRecipe();
        assertSame(PlayScreen.getRecipe(3, 3), blender.currentRecipe);
        assertTrue(blender.currentRecipe.name.startsWith("Orange Juice"));
        assertEquals(1, blender.servings); // two oranges a juice

        blender.lanes[1].itemId = 256; // and apples
        blender.lanes[1].count = 1;
        blender.findRecipe();
        assertSame(PlayScreen.getRecipe(3, 0), blender.currentRecipe);
        assertSame(PlayScreen.getRecipe(0, 3), blender.currentRecipe);
        assertTrue(blender.currentRecipe.name.startsWith("Orchard Sunrise"));
        assertEquals(1, blender.servings);

        blender.lanes[0].itemId = 257; // lemon and plum: a recipe the shop has not sold yet
        blender.lanes[1].itemId = 262;
        blender.findRecipe();
        assertNull(blender.currentRecipe);
    }

    @Test
    @Order(2)
    void twoHalvesMakeAWholeFruitThatStaysOnTheBoardToBePickedUp() {
        GameMode.stopped = false;
        BoardArea board = new BoardArea(496.0F, 323.2F, 1.0F);
        board.game = GameScreen.world;
        board.createColumns(6, 0);
        board.scrollX = 375.2F;
        board.scrollY = 323.2F;
        BoardColumn column = board.getColumn(3);
        PieceType apple = PieceTypes.findById(256);
        column.insert(new GridNode(apple.cellAt(0, 1), false), 0.0F, 0.0F, false); // the lower half
        column.insert(new GridNode(apple.cellAt(0, 0), false), 1.0F, 0.0F, false); // the upper half
        for (int frame = 0; frame < 120; frame++) {
            board.update(1.0F / 60.0F);
        }
        assertEquals(2, column.count);
        assertTrue((column.head.flags & 0x8000) != 0 && (column.tail.flags & 0x8000) != 0);

        BoardColumn.resetStatics();
        board.handleTouch(column.originX, column.originY - 10.0F); // press on the lower half
        ColumnGroup picked = BoardColumn.lastOwner.extractSelection(column.originX, column.originY - 10.0F);
        assertEquals(2, picked.head.count);
        assertEquals(0, column.count);
        GameMode.stopped = true;
    }

    @Test
    @Order(3)
    void aServedDrinkPaysThreeTimesItsValueWithTipsByPatienceAndKindAndCombos() throws Exception {
        Recipe juice = PlayScreen.getRecipe(3, 3); // value 2: pays 6
        int money = Context.money.value;
        float goal = PlayScreen.goals[0];
        GameScreen.world.resetCombo();
        assertTrue(customer(juice, 0, 0.9F).serve(0, juice)); // 6 + tip 6 (patient, a big tipper)
        assertTrue(customer(juice, 3, 0.9F).serve(0, juice)); // 6 + tip 1 (a small tipper) + combo 5
        assertTrue(customer(juice, 0, 0.3F).serve(0, juice)); // 6 + tip 1 (impatient) + combo 10
        Customer wrong = customer(juice, 0, 0.9F);
        assertFalse(wrong.serve(0, PlayScreen.getRecipe(0, 0))); // not what was ordered: no pay
        assertEquals("That's not what I ordered!", new String(wrong.speech).trim());
        assertEquals(goal - 3.0F, PlayScreen.goals[0]);

        GameMode.stopped = false; // the floating labels bring the money in
        GameStartTest.waitFor(() -> Context.money.value == money + 41);
        Thread.sleep(1000);
        GameMode.stopped = true;
        assertEquals(money + 41, Context.money.value);
    }

    @Test
    void moneyShowsItsCentsInTwoDigits() {
        assertEquals("$1.05", Util.formatMoney(1.05F));
    }

    @Test
    @Order(4)
    void patienceDrainsAndACustomerWithoutAnyLeavesUnserved() {
        GameMode.elapsed = 0.0F; // the day's start: no ramp yet
        PlayScreen.speedScale = 1.0F;
        Customer customer = customer(PlayScreen.getRecipe(3, 3), 0, 1.0F);
        customer.update(9.0F, customer.posX);
        assertEquals(0.8F, customer.patience, 0.0001F); // kind 0 waits 45 seconds
        assertFalse(customer.leaving);

        customer.patience = 0.01F;
        customer.update(5.0F, customer.posX);
        assertTrue(customer.leaving);
        assertEquals(0.0F, customer.patience);
        assertEquals("I'm out of here!", new String(customer.speech).trim());
    }

    @Test
    @Order(5)
    void theDayIsWonWhenTheMoneyReachesTheGoalAsTheClockRunsOut() throws Exception {
        closeTheStall((int) PlayScreen.goals[0]);
        GameStartTest.waitFor(() -> GameMode.isEnded());
        assertTrue(GameMode.isFinished());
        assertFalse(GameMode.isTimedOut());
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(99).parent != null); // the end dialog

        GameScene.runner.sendCommand(60); // back to the menu
        playADay();
        closeTheStall((int) PlayScreen.goals[0] - 1);
        GameStartTest.waitFor(() -> GameMode.isEnded());
        assertTrue(GameMode.isTimedOut());
        assertFalse(GameMode.isFinished());
        GameStartTest.waitFor(() -> labelShows("Out of Time!"));
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(99).parent != null);
    }

    @Test
    @Order(6)
    void aColumnOverItsHeightLosesTheDay() throws Exception {
        GameScene.runner.sendCommand(60);
        playADay();
        GameStartTest.waitFor(() -> GameScreen.world.boardArea.getColumn(2).count > 0);
        BoardColumn.capacity = 1; // the column is over its height: it heats up to 10 and the day is lost
        GameScreen.world.boardArea.getColumn(2).heat = 9.9F;
        GameStartTest.waitFor(() -> GameMode.isEnded());
        assertTrue(GameMode.isTimedOut());
        assertTrue(GameMode.timeLeft > 0.0F);
        GameStartTest.waitFor(() -> labelShows("Too High!"));
        assertEquals(0, GameScreen.world.boardArea.getColumn(2).count);
        GameStartTest.waitFor(() -> AppletLoader.assets.getWidget(99).parent != null);
    }

    // The end dialog's slide (map 14) as often as it is running.
    static int endDialogsRunning() {
        int count = 0;
        for (PlayerNode node = GameScene.backLayer.nearList; node != null; node = node.next) {
            count += node.player == AppletLoader.assets.getAnimation(14) ? 1 : 0;
        }
        return count;
    }

    @Test
    @Order(11)
    void aWonDayEndsAsWonAndALostDayShowsItsEndDialogOnce() throws Exception {
        GameScene.runner.sendCommand(60);
        playADay();
        closeTheStall((int) PlayScreen.goals[0]);
        GameStartTest.waitFor(() -> GameMode.isFailed()); // the day is over
        Thread.sleep(200); // its end dialog slides in for 600 ms
        assertTrue(Context.rank.won);
        assertEquals(1, endDialogsRunning());

        GameScene.runner.sendCommand(60);
        playADay();
        closeTheStall((int) PlayScreen.goals[0] - 1);
        GameStartTest.waitFor(() -> GameMode.isFailed());
        Thread.sleep(200);
        assertEquals(1, endDialogsRunning());
    }

    // The fruit on the board, and with the feed's the fruit waiting over the columns too.
    static int fruit(boolean withTheFeed) {
        int total = 0;
        for (BoardColumn column = GameScreen.world.boardArea.head; column != null; column = column.next) {
            total += column.count + (withTheFeed ? column.lane.backBlocks.count : 0);
        }
        return total;
    }

    @Test
    @Order(7)
    void anExpertDayKeepsFeedingFruitWithPiecesOnTheBoard() throws Exception {
        GameScene.runner.sendCommand(60);
        playADay(207); // Play Expert: command 57
        assertEquals(3, Context.startMode);
        GameStartTest.waitFor(() -> fruit(false) >= 12);
        int fed = fruit(true);
        GameStartTest.waitFor(() -> fruit(true) > fed);
    }

    @Test
    @Order(8)
    void theDayRampsUpAndTheRushComesOnAtItsMinute() throws Exception {
        GameScene.runner.sendCommand(60);
        playADay();
        GameMode.elapsed = 119.5F; // the clock nears the end of the second minute
        GameStartTest.waitFor(() -> PlayScreen.fastMode);
        assertTrue(GameMode.timeScale >= 2.0F);
        assertTrue(PlayScreen.speedScale >= 1.5F);
        for (Customer customer : GameScreen.world.blender.customers) {
            assertTrue(customer == null || customer.patience <= 0.59F);
        }
    }

    @Test
    @Order(9)
    void aSpawnRoundLandsAboveTheLastFruitAndAClearedColumnStartsEmpty() {
        BoardArea board = new BoardArea(496.0F, 323.2F, 1.0F);
        board.game = GameScreen.world;
        board.createColumns(1, 1); // a spawn round every 5 seconds
        BoardColumn column = board.head;
        PieceType apple = PieceTypes.findById(256);
        column.insert(new GridNode(apple.cellAt(0, 0), false), 40.0F, 0.0F, false);
        GameMode.stopped = false;
        board.spawnNotes(5.0F);
        GameMode.stopped = true;
        assertEquals(2, column.count);
        assertEquals(41.0F, column.tail.gridPos); // just above the last fruit

        column.clear();
        column.insert(new GridNode(apple.cellAt(0, 1), false), 0.0F, 0.0F, false);
        assertEquals(1, column.count);
        assertSame(column.head, column.tail);
    }

    @Test
    @Order(10)
    void theFeedHandsAllItsFruitToTheColumn() {
        BoardArea board = new BoardArea(496.0F, 323.2F, 1.0F);
        board.game = GameScreen.world;
        board.createColumns(2, 2); // each column with its feed
        Lane feed = board.head.lane;
        PieceType apple = PieceTypes.findById(256);
        feed.addToBack(new GridNode(apple.cellAt(0, 0), false));
        feed.addToBack(new GridNode(apple.cellAt(0, 1), false));
        feed.addToFront(new GridNode(apple.cellAt(0, 0), false));
        feed.shiftQueue();
        assertEquals(3, feed.backBlocks.count);

        board.mergeTails(); // the second column's feed is empty
        assertEquals(3, board.head.count);
        assertEquals(0, feed.backBlocks.count);
        assertEquals(0, board.tail.count);
    }
}

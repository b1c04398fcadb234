/*
 * The game's shared state in one static holder: the game view that is playing (current), the start
 * mode picked in the menu (startMode: 1 a normal day or the tutorial, 3 the expert one; 2 and 3
 * double the score), the day's money (money) and clock in seconds (clock), the help pages
 * (tabScreen), the message popup (activeDialog, which showMessage fills), the tutorial's hint box
 * (hint) and arrow (arrow, pointing along arrowDirection), and the flags that hold the game still
 * (frozen) or hold back the customer popups (popupsSuppressed). initResources builds the widgets
 * once the pack is loaded.
 */
public class Context {
    static GameMode current = null;
    static int startMode = 1;
    static Counter money = new Counter();
    static Counter clock = new Counter();
    static boolean frozen = false;
    static boolean popupsSuppressed = false;
    static PopSound soundPlayer = new PopSound();
    // True while every customer at the counter is still walking up.
    static boolean customersArriving = false;
    // The level the last result was shown for (-1 after a lost day); the high score goes there.
    static int levelId = -1;
    static TabScreen tabScreen = null;
    static Dialog activeDialog = null;
    static Widget message = null;
    static HintText hint = null;
    static Widget arrow = null;
    static Vec2 arrowDirection = new Vec2(1.0F, 0.0F);
    // One per result star (tile 98, 979: its second to fourth child), switched on as the stars
    // are won (RankStars).
    static NullOverlay[] starOverlays = new NullOverlay[3];
    // The results of a day: the tally (tile 104) with its row per customer kind (tile 102), and
    // the rank stars (tile 98).
    static DayResults tally = null;
    static RankStars rank = null;

    // The help pages go in the main window's page area (tile 139, 2005), the message popup is tile
    // 114 (a message goes into its child 2004), and the arrow is the hint box's arrow picture
    // (texture 38, rect 241).
    static void initResources() {
        tabScreen = new TabScreen(AppletLoader.assets.findWidget(139, 2005));
        activeDialog = (Dialog) AppletLoader.assets.getWidget(114);
        hint = new HintText(new Rect(0, 0, 409, 102));
        arrow = new Sprite(new Rect(0, 0, 32, 32), AppletLoader.assets.getImage(38), AppletLoader.assets.getRect(241).copy());
        Widget star = AppletLoader.assets.findWidget(98, 979).firstChild.nextSibling;
        for (int i = 0; i < 3; i++) {
            starOverlays[i] = new NullOverlay(star);
            star = star.nextSibling;
        }
        tally = new DayResults(AppletLoader.assets.getWidget(102));
        rank = new RankStars(AppletLoader.assets.getWidget(98));
    }

    // A widget that tweens (TweenSprite) tells the context about itself; nothing is kept of it.
    static void register(Widget host) {
    }

    // Takes the message shown now out of the popup and, for a tile id (not -1), puts that tile in;
    // the script run next (Util.showLeft) brings the popup on screen.
    static void showMessage(int tile) {
        if (message != null) {
            message.detach();
            message = null;
        }
        if (tile >= 0) {
            message = AppletLoader.assets.getWidget(tile);
            AppletLoader.assets.findWidget(114, 2004).appendChild(message);
            activeDialog.focusIndex = 0;
        }
    }

    // The day is over (level -1): the rank stars start hidden and dialog 14 follows. Asked for the
    // results (the day's level): the tally counts the day's figures up and the stars follow its
    // clock up to the rank of its total.
    static void showResult(int level, boolean won) {
        levelId = level;
        if (level < 0) {
            rank.setActive(won);
            return;
        }
        tally.show(true);
        rank.tier = tally.tier;
        rank.superStar = tally.atMax;
    }

    // Leaving a day: the message, the hint and the arrow come down, nothing holds the game, and an
    // open tally closes (which adds its total to the score).
    static void reset() {
        showMessage(-1);
        hint.detach();
        arrow.detach();
        frozen = false;
        if (tally.state == 1) {
            tally.close();
        }
    }
}

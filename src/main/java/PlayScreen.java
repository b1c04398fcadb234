/*
 * Drives one level of play: a board of six piece columns, a two-lane blender that serves seated
 * customers, a queue of customers carrying recipe orders, and an upgrade shop shown between days.
 * startLevel rebuilds the board, blender, recipe table and spawn queue, then update runs every
 * frame to route pointer input into drags, drops and serve requests, seat new customers and decide
 * when a day is won; draw renders the result and onCommand handles button command ids.
 * createDefaultSprite chooses the next piece a lane receives by weighing ingredient types against
 * the demand of seated and upcoming customers. Most state is static and outlives a level, so
 * startLevel resets it each day, with the resuming and shopPending flags deciding what it keeps.
 */
import java.awt.Rectangle;

public class PlayScreen extends GameMode {
    /**
     * Per-ingredient tally rebuilt by the idle-hint check in update. The row is the low byte of an
     * ingredient id (0 to 9); columns 0 to 3 count pieces per cell index and column 4 holds how
     * many cells that ingredient has, defaulting to 2. After counting, column 0 is overwritten
     * with the minimum over the used cells.
     */
    static int[][] cellCounts = new int[10][5];
    /**
     * Head of the customers the player clicked to be served, linked through nextToServe; update
     * hands the head to the blender once the lanes hold something and nobody is being served.
     */
    Customer serveQueue;
    /**
     * Created by startLevel and released by cleanup, which sets it back to null.
     */
    Blender blender = null;
    BoardArea boardArea;
    /**
     * Customers not yet seated, linked through nextSpawn; fillSpawnQueue appends at the tail and
     * spawnFromQueue seats the head.
     */
    Customer spawnQueue = null;
    /**
     * Seconds until the next customer is seated once at least one is present; update counts it
     * down.
     */
    float spawnTimer;
    /**
     * Set when a drag starts: true only if every node of the dragged selection carries flag
     * 0x8000. The blender only lights up as a drop target while it holds.
     */
    boolean allResolved = false;

    /**
     * All 30 recipe definitions, built once by initRecipes; recipeTable holds only those offered
     * in the current level.
     */
    static Recipe[] recipes = new Recipe[30];

    /**
     * Turns an ingredient id in 256..1033 into a single bit chosen by its low byte and returns 0
     * outside that range. For example 776 & 0xFF is 8, giving 256, and 1033 & 0xFF is 9, giving
     * 512.
     */
    static int toFlag(int flag) {
        if (flag < 256 || flag > 1033) {
            return 0;
        }
        return 1 << (flag & 0xFF);
    }

    /**
     * Returns the recipe combining ingredient indices row and col, or null when none is offered.
     * addRecipe stores each pair both ways, so the argument order does not matter.
     */
    static Recipe getRecipe(int row, int col) {
        return recipeTable[row][col];
    }

    /**
     * Single-ingredient recipes live on the diagonal of recipeTable; a null here also means
     * removeFruit took that ingredient out of the level.
     */
    static Recipe getSingleRecipe(int index) {
        return recipeTable[index][index];
    }

    /**
     * Picks uniformly among the offered recipes in one row. It counts the non-null entries, draws
     * pick with nextIntUpTo(count), then walks the row again, returning the entry where pick has
     * counted down to zero. Example: row 0 holding columns 0, 2 and 3 gives count 3, and pick 1
     * skips column 0 and returns column 2. An empty row returns null.
     */
    static Recipe pickRecipeWith(int row) {
        int count = 0;
        for (int col = 0; col < 10; col++) {
            if (recipeTable[row][col] != null) {
                count++;
            }
        }
        if (count > 0) {
            int pick = AppletState.nextIntUpTo(count);
            for (int col = 0; col < 10; col++) {
                if (recipeTable[row][col] != null) {
                    if (pick == 0) {
                        return recipeTable[row][col];
                    }
                    pick--;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Two-stage random choice: first an ingredient uniformly among those whose single recipe is
     * still on the diagonal, then one of that ingredient's recipes through pickRecipeWith. An
     * ingredient with many pairings is therefore not chosen more often than one with few. Returns
     * null when no diagonal entry is left.
     */
    static Recipe pickRandomRecipe() {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (recipeTable[i][i] != null) {
                count++;
            }
        }
        if (count > 0) {
            int pick = AppletState.nextIntUpTo(count);
            for (int i = 0; i < 10; i++) {
                if (recipeTable[i][i] != null) {
                    if (pick == 0) {
                        return pickRecipeWith(i);
                    }
                    pick--;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Files recipes[index] under the low bytes of its first two ids, mirrored across the diagonal.
     * A one-slot recipe uses its only id twice and lands on the diagonal. Example: recipe 10 has
     * ids 259 and 256, so it goes to [3][0] and [0][3]. An entry already at those cells is
     * replaced.
     */
    static void addRecipe(int index) {
        Recipe card = recipes[index];
        int first = card.ids[0] & 0xFF;
        int second = first;
        if (card.size > 1) {
            second = card.ids[1] & 0xFF;
        }
        recipeTable[first][second] = card;
        recipeTable[second][first] = card;
    }

    /**
     * Clears both row and column of one ingredient, which removes its single recipe and every
     * pairing that uses it.
     */
    static void removeFruit(int index) {
        for (int i = 0; i < 10; i++) {
            recipeTable[index][i] = null;
            recipeTable[i][index] = null;
        }
    }

    /**
     * Rebuilds the offered recipes from scratch: the table is emptied, recipes 0 to 23 are always
     * added, and 24 to 29 each need one upgrade bit. Run by startLevel before the level's
     * ingredient mask is applied through removeFruit.
     */
    static void resetRecipes() {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                recipeTable[row][col] = null;
            }
        }
        addRecipe(0);
        addRecipe(1);
        addRecipe(2);
        addRecipe(3);
        addRecipe(4);
        addRecipe(5);
        addRecipe(6);
        addRecipe(7);
        addRecipe(8);
        addRecipe(9);
        addRecipe(10);
        addRecipe(11);
        addRecipe(12);
        addRecipe(13);
        addRecipe(14);
        addRecipe(15);
        addRecipe(16);
        addRecipe(17);
        addRecipe(18);
        addRecipe(19);
        addRecipe(20);
        addRecipe(21);
        addRecipe(22);
        addRecipe(23);
        // Upgrade bits 1, 2, 4, 8, 16 and 32 unlock recipes 24 to 29 in that order.
        if (GameState.hasUpgrade(1)) {
            addRecipe(24);
        }
        if (GameState.hasUpgrade(2)) {
            addRecipe(25);
        }
        if (GameState.hasUpgrade(4)) {
            addRecipe(26);
        }
        if (GameState.hasUpgrade(8)) {
            addRecipe(27);
        }
        if (GameState.hasUpgrade(16)) {
            addRecipe(28);
        }
        if (GameState.hasUpgrade(32)) {
            addRecipe(29);
        }
    }

    /**
     * Fills the candidate pool used by createDefaultSprite and defines every recipe. The second
     * argument of setup is 1 or 2 and matches the number of set calls that follow; the names come
     * from asset strings 32 to 61 in recipe order.
     */
    static void initRecipes() {
        for (int i = 0; i < 50; i++) {
            candidatePool[i] = new Candidate();
        }
        // voidRecipe is a two-slot recipe flagged invalid; it is kept apart from recipes and
        // recipeTable.
        voidRecipe.valid = false;
        voidRecipe.setup("Void", 2, 0);
        voidRecipe.set(0, 256, 1);
        voidRecipe.set(1, 256, 1);
        for (int i = 0; i < 30; i++) {
            recipes[i] = new Recipe();
        }
        // Indices 0 to 9 are the one-ingredient recipes, each passing 2 as the third argument of
        // set; indices 10 to 29 pair two ingredients with 1 each.
        int idx = 0;
        recipes[idx].setup(new String(AppletLoader.assets.getString(32)), 1, 0);
        recipes[idx].set(0, 256, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(33)), 1, 0);
        recipes[idx].set(0, 257, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(34)), 1, 0);
        recipes[idx].set(0, 258, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(35)), 1, 0);
        recipes[idx].set(0, 259, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(36)), 1, 0);
        recipes[idx].set(0, 260, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(37)), 1, 0);
        recipes[idx].set(0, 261, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(38)), 1, 0);
        recipes[idx].set(0, 262, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(39)), 1, 0);
        // 519, 776 and 1033 have low bytes 7, 8 and 9, so these single recipes fill diagonal cells
        // 7 to 9, after 256 to 262 filled cells 0 to 6.
        recipes[idx].set(0, 519, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(40)), 1, 0);
        recipes[idx].set(0, 776, 2);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(41)), 1, 0);
        recipes[idx].set(0, 1033, 2);
        idx++;
        // From here each recipe joins two different ingredients, so addRecipe stores it off the
        // diagonal.
        recipes[idx].setup(new String(AppletLoader.assets.getString(42)), 2, 0);
        recipes[idx].set(0, 259, 1);
        recipes[idx].set(1, 256, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(43)), 2, 0);
        recipes[idx].set(0, 257, 1);
        recipes[idx].set(1, 261, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(44)), 2, 0);
        recipes[idx].set(0, 519, 1);
        recipes[idx].set(1, 261, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(45)), 2, 0);
        recipes[idx].set(0, 260, 1);
        recipes[idx].set(1, 776, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(46)), 2, 0);
        recipes[idx].set(0, 259, 1);
        recipes[idx].set(1, 260, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(47)), 2, 0);
        recipes[idx].set(0, 259, 1);
        recipes[idx].set(1, 262, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(48)), 2, 0);
        recipes[idx].set(0, 258, 1);
        recipes[idx].set(1, 262, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(49)), 2, 0);
        recipes[idx].set(0, 256, 1);
        recipes[idx].set(1, 258, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(50)), 2, 0);
        recipes[idx].set(0, 1033, 1);
        recipes[idx].set(1, 258, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(51)), 2, 0);
        recipes[idx].set(0, 1033, 1);
        recipes[idx].set(1, 260, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(52)), 2, 0);
        recipes[idx].set(0, 1033, 1);
        recipes[idx].set(1, 519, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(53)), 2, 0);
        recipes[idx].set(0, 261, 1);
        recipes[idx].set(1, 260, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(54)), 2, 0);
        recipes[idx].set(0, 258, 1);
        recipes[idx].set(1, 776, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(55)), 2, 0);
        recipes[idx].set(0, 257, 1);
        recipes[idx].set(1, 519, 1);
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(56)), 2, 0);
        recipes[idx].set(0, 256, 1);
        recipes[idx].set(1, 260, 1);
        // Recipes 24 to 29, the upgrade-gated ones, get a value bonus on top of what setup
        // assigned: +2, +2, +4, +4, +6 and +6.
        recipes[idx].value += 2.0F;
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(57)), 2, 0);
        recipes[idx].set(0, 257, 1);
        recipes[idx].set(1, 259, 1);
        recipes[idx].value += 2.0F;
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(58)), 2, 0);
        recipes[idx].set(0, 519, 1);
        recipes[idx].set(1, 256, 1);
        recipes[idx].value += 4.0F;
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(59)), 2, 0);
        recipes[idx].set(0, 776, 1);
        recipes[idx].set(1, 259, 1);
        recipes[idx].value += 4.0F;
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(60)), 2, 0);
        recipes[idx].set(0, 261, 1);
        recipes[idx].set(1, 776, 1);
        recipes[idx].value += 6.0F;
        idx++;
        recipes[idx].setup(new String(AppletLoader.assets.getString(61)), 2, 0);
        recipes[idx].set(0, 262, 1);
        recipes[idx].set(1, 257, 1);
        recipes[idx].value += 6.0F;
        idx++;
    }

    /**
     * Builds all recipe definitions once and creates a SlotHighlight for each of the 13 shop
     * upgrades, flags 1, 2, 4 up to 4096; the loop stops when flag is shifted to 8192.
     */
    PlayScreen() {
        serveQueue = null;
        initRecipes();
        for (int flag = 1; flag <= 4096; flag <<= 1) {
            new SlotHighlight(getUpgradeButton(flag), flag);
        }
    }

    /**
     * Tears down the previous level: sprites are cleared, the blender's columns are released, and
     * every queued but unseated customer has its markers cleared while the queue is drained to
     * null.
     */
    void cleanup() {
        super.clearSprites();
        if (blender != null) {
            blender.releaseColumns();
            blender = null;
        }
        // nextSpawn is read before clearMarkers so the walk can continue past the customer being
        // cleared.
        while (spawnQueue != null) {
            Customer next = spawnQueue.nextSpawn;
            spawnQueue.clearMarkers();
            spawnQueue = next;
        }
        sprites.clear();
    }

    /**
     * Price of an upgrade flag, or -1 for upgrades that cannot be bought here; setUpgradeLabel
     * shows -1 as LOCKED and updateButtonPanel explains it. Any flag not listed also gives -1.
     */
    static int getPrice(int flag) {
        int price = -1;
        switch (flag) {
            case 1:
                price = 250;
                break;

            case 2:
                price = 500;
                break;

            case 4:
                price = 750;
                break;

            case 8:
                price = -1;
                break;

            case 16:
                price = -1;
                break;

            case 32:
                price = -1;
                break;

            case 64:
                price = 1000;
                break;

            case 128:
                // Free samples (128) and turbo charges (256) are refilled once owned: while the
                // count is non-negative the price is 5 per missing unit, so 4 left costs (10 - 4)
                // * 5 = 30. A negative count means not owned and the full price applies;
                // startLevel sets turbo to -1 when upgrade 256 is missing.
                if (GameState.freeSamples >= 0) {
                    price = (10 - GameState.freeSamples) * 5;
                    break;
                }
                price = 150;
                break;

            case 256:
                if (GameState.turboCharges >= 0) {
                    price = (10 - GameState.turboCharges) * 5;
                    break;
                }
                price = 500;
                break;

            case 512:
                price = 500;
                break;

            case 1024:
                price = -1;
                break;

            case 2048:
                price = 750;
                break;

            case 4096:
                price = -1;
                break;
        }
        return price;
    }

    /**
     * Opens the shop: resets the highlighted card, writes every card's price, shows panel 7 and
     * the current score, then sets shopOpen so update switches to its shop branch.
     */
    void openShop() {
        setActiveButton(0, true);
        setActiveButton(0, true);

        // Each card's price label shows its number, or LOCKED when getPrice returns -1.
        setUpgradeLabel(1, getPrice(1));
        setUpgradeLabel(2, getPrice(2));
        setUpgradeLabel(4, getPrice(4));
        setUpgradeLabel(8, getPrice(8));
        setUpgradeLabel(16, getPrice(16));
        setUpgradeLabel(32, getPrice(32));
        setUpgradeLabel(64, getPrice(64));
        setUpgradeLabel(128, getPrice(128));
        setUpgradeLabel(256, getPrice(256));
        setUpgradeLabel(512, getPrice(512));
        setUpgradeLabel(1024, getPrice(1024));
        setUpgradeLabel(2048, getPrice(2048));
        setUpgradeLabel(4096, getPrice(4096));

        Util.showLeft(7);

        String scoreText = Util.formatNumber(GameState.getScore());
        ((Label) AppletLoader.assets.findWidget(69, 738)).setText(scoreText);
        GameMode.shopOpen = true;
        // A dt of 100 makes updateUpgrade's fade overshoot to zero at once, so cards already owned
        // or maxed start hidden instead of fading out.
        refreshUpgradeButtons(100.0F);
    }

    /**
     * While the upgrade can still be bought the card is fully opaque (alpha 256); otherwise its
     * alpha falls by 4 per second on a 0 to 1 scale. Example: from 256 with dt 0.1 it becomes (1 -
     * 0.4) * 256 = 153, and it reaches 0 after a quarter second.
     */
    void updateUpgrade(int id, boolean on, float dt) {
        int step = on ? 1 : 0;
        Widget button = getUpgradeButton(id);
        if (step == 0) {
            float alpha = button.alpha / 256F - dt * 4F;
            if (alpha < 0.0F) {
                alpha = 0.0F;
            }
            button.alpha = (int) (alpha * 256F);
        } else {
            button.alpha = 256;
        }
    }

    /**
     * The two consumables count as maxed at exactly 10 units; every other flag is maxed once
     * owned.
     */
    static boolean isMaxed(int flag) {
        if (flag == 128) {
            return GameState.freeSamples == 10;
        }
        if (flag == 256) {
            return GameState.turboCharges == 10;
        }
        return GameState.hasUpgrade(flag);
    }

    /**
     * Whether an upgrade may be bought at all: 2 needs 1 and 4 needs 2, so those three go in
     * order. 8, 16, 32, 1024 and 4096 are never buyable here, the same five flags getPrice prices
     * at -1.
     */
    static boolean isSupported(int flag) {
        switch (flag) {
            case 1:
                return true;

            case 2:
                return GameState.hasUpgrade(1);

            case 4:
                return GameState.hasUpgrade(2);

            case 8:
            case 16:
            case 32:
                return false;

            case 64:
                return true;

            case 128:
            case 256:
                return true;

            case 512:
                return true;

            case 1024:
                return false;

            case 2048:
                return true;

            case 4096:
                return false;
        }
        return false;
    }

    /**
     * A price of -1 passes for any non-negative score, so for locked upgrades it is isSupported
     * that blocks the purchase in tryUpgrade.
     */
    static boolean canAfford(int flag) {
        return GameState.getScore() >= getPrice(flag);
    }

    /**
     * Per-frame shop refresh: the score label, each card's visibility and the info panel
     * cross-fade.
     */
    void refreshUpgradeButtons(float dt) {
        String scoreText = Util.formatNumber(GameState.getScore());
        ((Label) AppletLoader.assets.findWidget(69, 738)).setText(scoreText);
        // Consumables stay shown until topped up to 10; one-time upgrades stay shown until owned.
        updateUpgrade(128, GameState.freeSamples < 10, dt);
        updateUpgrade(256, GameState.turboCharges < 10, dt);
        updateUpgrade(1, !GameState.hasUpgrade(1), dt);
        updateUpgrade(2, !GameState.hasUpgrade(2), dt);
        updateUpgrade(4, !GameState.hasUpgrade(4), dt);
        updateUpgrade(8, !GameState.hasUpgrade(8), dt);
        updateUpgrade(16, !GameState.hasUpgrade(16), dt);
        updateUpgrade(32, !GameState.hasUpgrade(32), dt);
        updateUpgrade(64, !GameState.hasUpgrade(64), dt);
        updateUpgrade(512, !GameState.hasUpgrade(512), dt);
        updateUpgrade(1024, !GameState.hasUpgrade(1024), dt);
        updateUpgrade(2048, !GameState.hasUpgrade(2048), dt);
        updateUpgrade(4096, !GameState.hasUpgrade(4096), dt);
        updateButtonPanel(dt);
    }

    /**
     * Maps an upgrade flag to its card widget in group 69. Any other flag, 0 included, gives null,
     * which setActiveButton uses to mean that no card is highlighted.
     */
    static Widget getUpgradeButton(int flag) {
        int index = 0;
        switch (flag) {
            case 1:
                index = 768;
                break;

            case 2:
                index = 774;
                break;

            case 4:
                index = 780;
                break;

            case 8:
                index = 786;
                break;

            case 16:
                index = 792;
                break;

            case 32:
                index = 798;
                break;

            case 64:
                index = 804;
                break;

            case 128:
                index = 849;
                break;

            case 256:
                index = 826;
                break;

            case 512:
                index = 740;
                break;

            case 1024:
                index = 747;
                break;

            case 2048:
                index = 754;
                break;

            case 4096:
                index = 761;
                break;
        }
        if (index != 0) {
            return AppletLoader.assets.findWidget(69, index);
        } else {
            return null;
        }
    }

    /**
     * Uses the same flag-to-card mapping as getUpgradeButton. The card's price label is the third
     * child of its first child, the same path tryUpgrade copies the price text from.
     */
    void setUpgradeLabel(int flag, int price) {
        int index = 0;
        switch (flag) {
            case 1:
                index = 768;
                break;

            case 2:
                index = 774;
                break;

            case 4:
                index = 780;
                break;

            case 8:
                index = 786;
                break;

            case 16:
                index = 792;
                break;

            case 32:
                index = 798;
                break;

            case 64:
                index = 804;
                break;

            case 128:
                index = 849;
                break;

            case 256:
                index = 826;
                break;

            case 512:
                index = 740;
                break;

            case 1024:
                index = 747;
                break;

            case 2048:
                index = 754;
                break;

            case 4096:
                index = 761;
                break;
        }
        if (index != 0) {
            Label label = (Label) AppletLoader.assets.findWidget(69, index).firstChild.firstChild.nextSibling.nextSibling;
            String cost;
            if (price >= 0) {
                cost = Util.formatNumber(price);
            } else {
                cost = "LOCKED";
            }
            label.setText(cost);
        }
    }

    /**
     * Starts a purchase: if the upgrade is not maxed, is buyable and affordable, it becomes
     * pendingUpgrade and its card texts are copied into the confirmation panel. Nothing is bought
     * until command 28 runs commitUpgrade.
     */
    void tryUpgrade(int flag) {
        if (isMaxed(flag) || !isSupported(flag) || !canAfford(flag)) {
            return;
        }
        // Cleared first so a flag without a card leaves nothing for commitUpgrade to buy.
        pendingUpgrade = -1;
        int index = 0;
        boolean flagOn = false;
        switch (flag) {
            case 1:
                index = 768;
                break;

            case 2:
                index = 774;
                break;

            case 4:
                index = 780;
                break;

            case 8:
                index = 786;
                break;

            case 16:
                index = 792;
                break;

            case 32:
                index = 798;
                break;

            case 64:
                index = 804;
                break;

            case 128:
                index = 849;
                // For the two consumables, once owned, the description comes from the description
                // label's own first child, a nested label the card carries for that case.
                flagOn = GameState.hasUpgrade(128);
                break;

            case 256:
                index = 826;
                flagOn = GameState.hasUpgrade(256);
                break;

            case 512:
                index = 740;
                break;

            case 1024:
                index = 747;
                break;

            case 2048:
                index = 754;
                break;

            case 4096:
                index = 761;
                break;
        }
        if (index != 0) {
            pendingUpgrade = flag;
            Widget card = AppletLoader.assets.findWidget(69, index).firstChild;
            Label title = (Label) card.firstChild;
            Label description = (Label) card.firstChild.nextSibling;
            if (flagOn) {
                description = (Label) description.firstChild;
            }
            Label price = (Label) card.firstChild.nextSibling.nextSibling;
            // Group 68 labels 713, 714 and 716 make up the confirmation panel that showLeft(8)
            // brings up.
            Label shownTitle = (Label) AppletLoader.assets.findWidget(68, 713);
            Label shownDescription = (Label) AppletLoader.assets.findWidget(68, 714);
            Label shownPrice = (Label) AppletLoader.assets.findWidget(68, 716);
            shownTitle.setText(title.text);
            shownDescription.setText(description.text);
            shownPrice.setText(price.text);
            Util.showLeft(8);
        }
    }

    /**
     * Buys the upgrade chosen by tryUpgrade and clears the choice. GameState.buyUpgrade receives
     * whatever pendingUpgrade holds, so this relies on command 28 only following a successful
     * tryUpgrade.
     */
    void commitUpgrade() {
        SoundLibrary.playSound(SoundLibrary.spend);
        GameState.buyUpgrade(pendingUpgrade);
        // Upgrades 512 and 1024 unlock the first and last board columns at once; these are the
        // columns startLevel disables without them and draw covers while disabled.
        if (pendingUpgrade == 512) {
            boardArea.head.enabled = true;
            SoundLibrary.playSound(SoundLibrary.motor);
        } else if (pendingUpgrade == 1024) {
            boardArea.tail.enabled = true;
            SoundLibrary.playSound(SoundLibrary.motor);
        }
        pendingUpgrade = -1;
    }

    /**
     * Dispatches a button command id. Commands 13 to 25 buy upgrade 1 << (command - 13), so 19
     * buys 64, and 34 to 39 feed board column command - 34; the rest handle leaving, restarting,
     * the two consumables, the day-end sweep and tutorial steps. Unknown ids do nothing.
     */
    void onCommand(int command) {
        switch (command) {
            case 0:
                // Leave request: on a locked level it only plays a no-op effect at the pointer;
                // after time is up it becomes command 12; otherwise exitRequested is set and
                // panels 15 and 17 are shown.
                Context.reset();
                if (GameMode.level.locked) {
                    SpecialEffects.noop(AppletState.input.pointer.x, AppletState.input.pointer.y);
                    return;
                }
                if (GameMode.isTimedOut()) {
                    GameScene.runner.sendCommand(12);
                    break;
                }
                GameScreen.exitRequested = true;
                Util.showLeft(15);
                Util.showLeft(17);
                break;

            case 13:
                tryUpgrade(1);
                break;

            case 14:
                tryUpgrade(2);
                break;

            case 15:
                tryUpgrade(4);
                break;

            case 16:
                tryUpgrade(8);
                break;

            case 17:
                tryUpgrade(16);
                break;

            case 18:
                tryUpgrade(32);
                break;

            case 19:
                tryUpgrade(64);
                break;

            case 20:
                tryUpgrade(128);
                break;

            case 21:
                tryUpgrade(256);
                break;

            case 22:
                tryUpgrade(512);
                break;

            case 23:
                tryUpgrade(1024);
                break;

            case 24:
                tryUpgrade(2048);
                break;

            case 25:
                tryUpgrade(4096);
                break;

            case 12:
                // Once the game has ended this leads to panel 3 when a buy link exists, or back to
                // screen 0.
                if (GameMode.isEnded()) {
                    if (GameScene.buyUrl != null) {
                        Util.showLeft(3);
                    } else {
                        GameScene.setScreen(0, null);
                    }
                } else {
                    // Otherwise the level restarts with resuming set, so startLevel keeps the
                    // stats, skips releasing the scene and keeps the listeners.
                    Util.showLeft(12);
                    resuming = true;
                    startLevel(GameMode.level);
                    // restart from the beginning of the current minute
                    int elapsedSec = ((int) GameMode.elapsed / 60) * 60;
                    beginRound(GameMode.level.timeLimit);
                    // Example: elapsed 135.7 s gives (135 / 60) * 60 = 120, and both elapsed and
                    // previousElapsed become 120, so updateDifficulty counts no minute change on
                    // resume.
                    GameMode.previousElapsed = elapsedSec;
                    GameMode.elapsed = elapsedSec;
                }
                break;

            case 28:
                commitUpgrade();
                break;

            case 31:
                // Only after the goal is met: every effect is finished at once, anything being
                // dragged is dropped, and every board column is emptied node by node.
                if (goalMet) {
                    SpecialEffects.tickAll(10000F);
                    if (dragged != null) {
                        for (BoardColumn board = dragged.head; board != null; board = board.next) {
                            for (GridNode node = board.head; node != null; node = node.left) {
                                node.drawIcon(0.0F);
                            }

                        }

                        dragged.releaseColumns();
                        dragged = null;
                    }
                    // Each column spreads drawIcon values evenly: with 4 nodes step is 0.25 and
                    // the nodes get 0.5, 0.375, 0.25 and 0.125 in turn. The inner loop re-reads
                    // board.head because remove unlinks the node just handled.
                    for (BoardColumn board = boardArea.head; board != null; board = board.next) {
                        float scale = 1.0F;
                        float step = 1.0F / board.count;
                        for (GridNode node = board.head; node != null; node = board.head) {
                            node.drawIcon(scale * 0.5F);
                            board.remove(node, true);
                            node.release();
                            scale -= step;
                        }

                    }

                }
                break;

            case 41:
                // Toggles aiming a free sample at the cursor. Toggling spends nothing; update
                // spends a sample only when a click lands on a focused customer who gains from it.
                if (GameMode.stopped || GameState.freeSamples <= 0) {
                    break;
                }
                if (GameState.freeSamples > 0) {
                    if (aimMode == 1) {
                        aimMode = 0;
                    } else {
                        aimMode = 1;
                    }
                }
                break;

            case 40:
                // Turbo: needs a running game and at least one charge, and bit 0 of blender.flags
                // marks a turbo already active, so a second press costs nothing and does nothing.
                if (GameMode.stopped || GameState.turboCharges <= 0) {
                    break;
                }
                if ((blender.flags & 1) != 0) {
                    break;
                }
                blender.flags |= 1;
                GameState.turboCharges--;
                ArcFlash beam = new ArcFlash(32F, 400F, 64F, 288F, 64F, 0.0F, false);
                EffectLayers.addEffect(beam, 6, true);
                // When the blender has a button target, the beam is re-aimed at the centre of
                // widget 57 and its speedFactor set to 1.
                if (blender.buttonTarget != null) {
                    beam.speedFactor = 1.0F;
                    Widget anchor = AppletLoader.assets.getWidget(57);
                    beam.endX = anchor.position.x + anchor.bounds.width * 0.5F;
                    beam.endY = anchor.position.y + anchor.bounds.height * 0.5F;
                }
                break;

            case 59:
                GameMode.tutorialStep++;
                break;

            case 60:
                GameScene.setScreen(0, null);
                break;

            case 33:
                // Emptying the blender lanes is only allowed with nobody served or queued, outside
                // the intro or from tutorial step 7 on, and while not stopped.
                if (blender.servingCustomer == null && serveQueue == null && (!GameMode.introPhase || GameMode.tutorialStep >= 7) && !GameMode.stopped) {
                    blender.emptyLanes();
                }
                break;

            case 63:
                GameScreen.exitRequested = false;
                // shopPending makes the next startLevel open the shop once the board is rebuilt.
                shopPending = true;
                GameScene.setScreen(2, GameMode.level);
                break;

            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                // Feeding a lane needs the game running and ready, the column enabled and its lane
                // holding blocks without being busy. shiftQueue advances the lane and a new piece
                // from createDefaultSprite goes on its front unless the board reports pending.
                if (GameMode.stopped || !GameMode.ready) {
                    break;
                }
                BoardColumn lastBoard = boardArea.getColumn(command - 34);
                if (!lastBoard.enabled || !lastBoard.lane.hasBlocks() || lastBoard.lane.isBusy()) {
                    break;
                }
                lastBoard.lane.shiftQueue();
                if (!boardArea.pending) {
                    lastBoard.lane.addToFront(createDefaultSprite());
                }
                break;

            case 61:
                Context.arrowDirection = new Vec2(0.0F, 1.0F);
                Context.arrowDirection.normalize();
                break;

            case 78:
                GameScene.runner.sendCommand(63);
                break;

            case 98:
                GameScene.setScreen(0, null);
                break;

            case 99:
                if (GameScene.buyUrl != null) {
                    GameScene.openUrl(GameScene.buyUrl);
                }
                break;

            case 103:
                // Dismisses a frozen message. A running freezeTimer is cut to 0.01 so it expires
                // almost at once, and if the day's goal was met nextDayPending makes the next
                // update restart the level with the shop open.
                Context.frozen = false;
                if (GameMode.freezeTimer > 0.0F) {
                    GameMode.freezeTimer = 0.01F;
                }
                if (goalMet) {
                    goalMet = false;
                    nextDayPending = true;
                    return;
                }
                break;
        }
    }

    /**
     * Undoes startLevel's temporary consumables: a locked level forced both counts to 10, so both
     * saved values come back; in fastMode only the turbo count is restored.
     */
    void onReset() {
        if (GameMode.level.locked) {
            GameState.freeSamples = savedFreeSamples;
            GameState.turboCharges = savedTurboCharges;
        } else if (fastMode) {
            GameState.turboCharges = savedTurboCharges;
        }
    }

    /**
     * Returns true once the day is decided and false while play goes on. Nothing is decided before
     * the countdown ends. Running out of time goes straight to onGoalReached after restoring
     * consumables; a clock at exactly zero waits for the blender to empty and then compares money
     * with goals[0]; a game already ended only runs checkResult.
     */
    boolean checkEnd() {
        if (!GameMode.isCountdownDone()) {
            return false;
        }
        if (!GameMode.isEnded()) {
            if (GameMode.isOutOfTime()) {
                if (GameMode.level.locked) {
                    GameState.freeSamples = savedFreeSamples;
                    GameState.turboCharges = savedTurboCharges;
                } else if (fastMode) {
                    GameState.turboCharges = savedTurboCharges;
                }
                onGoalReached();
                return true;
            }
            if (GameMode.timeLeft == 0.0F) {
                // Customers still seated keep the day open even with no time left.
                if (blender.countCustomers() > 0) {
                    return false;
                }
                if (GameMode.level.locked) {
                    GameState.freeSamples = savedFreeSamples;
                    GameState.turboCharges = savedTurboCharges;
                }
                if (Context.money.value >= goals[0]) {
                    onGoalReached();
                } else {
                    onFail();
                }
                return true;
            }
            return false;
        }
        checkResult();
        return true;
    }

    /**
     * One frame of play. While the shop is open only the HUD, cards, lane fades and seated
     * customers update. Otherwise the frame runs, in order: hints, difficulty, the idle hint,
     * serving, aiming, dragging, blender activation, board update, the goal check and seating
     * customers; several of these steps return early and skip the rest.
     */
    void update(float dt) {
        // The score follows the money every frame before anything else reads it.
        GameState.score = Context.money.value;
        // A met goal acknowledged through command 103 restarts the level with the shop open and
        // ends this frame.
        if (nextDayPending) {
            resuming = true;
            shopPending = true;
            startLevel(GameMode.level);
            return;
        }
        // Finds which feeder lane, if any, the pointer is over, using the same widget click ids 34
        // to 39 that onCommand feeds.
        Lane target = null;
        Widget hitButton = AppletState.rootWidget.findAt(AppletState.input.pointer);
        if (hitButton != null) {
            switch (hitButton.clickId) {
                case 34:
                    target = boardArea.getColumn(0).lane;
                    break;

                case 35:
                    target = boardArea.getColumn(1).lane;
                    break;

                case 36:
                    target = boardArea.getColumn(2).lane;
                    break;

                case 37:
                    target = boardArea.getColumn(3).lane;
                    break;

                case 38:
                    target = boardArea.getColumn(4).lane;
                    break;

                case 39:
                    target = boardArea.getColumn(5).lane;
                    break;
            }
        }
        for (BoardColumn board = boardArea.head; board != null; board = board.next) {
            board.lane.hovered = false;
        }

        // Only a lane that command 34 to 39 would actually feed lights up.
        if (target != null && target.hasBlocks() && !target.isBusy()) {
            target.hovered = true;
        }
        for (BoardColumn board = boardArea.head; board != null; board = board.next) {
            Lane feeder = board.lane;
            if (!feeder.hovered) {
                // glow moves 4 per second toward 1 while hovered and toward 0 otherwise, so a full
                // fade takes 0.25 s.
                feeder.glow -= 4F * dt;
                if (feeder.glow < 0.0F) {
                    feeder.glow = 0.0F;
                }
            } else {
                feeder.glow += 4F * dt;
                if (feeder.glow > 1.0F) {
                    feeder.glow = 1.0F;
                }
            }
        }

        // spawnProgress grows by 1/120 per second, so from startLevel's 0.1 it passes 1 after
        // about 108 s and then stops growing.
        if (spawnProgress < 1.0F) {
            spawnProgress += 0.008333334F * dt;
        }
        // First-time hint: the first column found with positive heat stops the game, shows panel
        // 11 and marks hint 1 so this never runs again.
        if (GameState.isHintNew(1)) {
            for (BoardColumn board = boardArea.head; board != null; board = board.next) {
                if (board.heat <= 0.0F) {
                    continue;
                }
                GameState.markHintShown(1);
                GameMode.stopped = true;
                Util.showLeft(11);
                SoundLibrary.playSound(SoundLibrary.cuckoo);
                break;
            }

        }
        String moneyText = Util.formatMoney(Context.money.value);
        // The money label freezes while the shop is open.
        if (!GameMode.shopOpen) {
            ((Label) AppletLoader.assets.findWidget(67, 701)).setText(moneyText);
        }
        // While the shop is open moneyText is not replaced, so label 704 shows the money rather
        // than the goal.
        if (!GameMode.shopOpen) {
            moneyText = Util.formatMoney(goals[0]);
        }
        ((Label) AppletLoader.assets.findWidget(67, 704)).setText(moneyText);
        String timeText = Util.formatTime(Context.clock.value);
        ((Label) AppletLoader.assets.findWidget(67, 710)).setText(timeText);
        (AppletLoader.assets.getWidget(55)).setSelectable(!blender.emptying && !blender.serving);
        // The blender panel is laid out at the origin every frame and the blender is anchored to
        // slot 684: 20 px left of its centre and at its bottom edge.
        Widget blenderPanel = AppletLoader.assets.getWidget(64);
        blenderPanel.bounds.x = 0;
        blenderPanel.bounds.y = 0;
        blenderPanel.update((int) (dt * 1000F));
        Widget blenderSlot = blenderPanel.findById(684);
        blender.scrollX = (blenderSlot.position.x + blenderSlot.bounds.width * 0.5F) - 20F;
        blender.scrollY = blenderSlot.position.y + blenderSlot.bounds.height;
        // Free-sample icons are shown only once the count is non-negative; each row is walked as
        // ten siblings, so both rows need at least ten children.
        if (GameState.freeSamples >= 0) {
            AppletLoader.assets.getWidget(62).flags |= 1;
            Widget icon = AppletLoader.assets.findWidget(62, 670).firstChild;
            Widget shadow = AppletLoader.assets.findWidget(62, 657).firstChild;
            int litCount = GameState.freeSamples;
            // In aim mode one sample is held at the cursor and drawn by drawHud, so one fewer icon
            // is lit here.
            if (aimMode == 1) {
                litCount--;
            }
            int i;
            // Bit 0 is set on the first litCount icons and shadows and cleared on the rest up to
            // ten.
            for (i = 0; i < litCount; i++) {
                icon.flags |= 1;
                icon = icon.nextSibling;
                shadow.flags |= 1;
                shadow = shadow.nextSibling;
            }

            for (; i < 10; i++) {
                icon.flags &= -2;
                icon = icon.nextSibling;
                shadow.flags &= -2;
                shadow = shadow.nextSibling;
            }

        } else if (GameMode.shopOpen) {
            AppletLoader.assets.findWidget(62, 655).alpha = 256;
        }
        // The turbo count is clamped to 10, the number of icons in the row.
        if (GameState.turboCharges >= 0) {
            if (GameState.turboCharges > 10) {
                GameState.turboCharges = 10;
            }
            AppletLoader.assets.getWidget(61).flags |= 1;
            Widget icon = AppletLoader.assets.findWidget(61, 642).firstChild;
            Widget shadow = AppletLoader.assets.findWidget(61, 630).firstChild;
            int powerCount = GameState.turboCharges;
            int i;
            for (i = 0; i < powerCount; i++) {
                // Each lit turbo icon has a 10% chance per frame of puffing dust above it.
                if (AppletState.nextFloat() < 0.1F) {
                    SpecialEffects.spawnBurst(SpecialEffects.dust, icon.position.x + icon.bounds.width * 0.5F, icon.position.y, 32F, 10F, 1.5F);
                }
                icon.flags |= 1;
                icon = icon.nextSibling;
                shadow.flags |= 1;
                shadow = shadow.nextSibling;
            }

            for (; i < 10; i++) {
                icon.flags &= -2;
                icon = icon.nextSibling;
                shadow.flags &= -2;
                shadow = shadow.nextSibling;
            }

        } else if (GameMode.shopOpen) {
            AppletLoader.assets.findWidget(61, 628).alpha = 256;
        }
        if (GameMode.shopOpen) {
            // Shop branch: hides widgets 144 and 81, clears bit 0 of widget 65 and bits 0 and 1 of
            // widget 55, runs the card refresh, and returns before any play logic.
            AppletLoader.assets.getWidget(144).detach();
            AppletLoader.assets.getWidget(65).flags &= -2;
            (AppletLoader.assets.getWidget(55)).flags &= -4;
            AppletLoader.assets.getWidget(81).detach();
            refreshUpgradeButtons(dt);
            // Enabled lanes fade in at 2 per second and stay at 1.
            for (BoardColumn board = boardArea.head; board != null; board = board.next) {
                if (board.enabled) {
                    board.lane.fade += dt * 2.0F;
                    if (board.lane.fade >= 1.0F) {
                        board.lane.fade = 1.0F;
                    }
                }
            }

            // Seated customers keep animating but are shown fully arrived with a full heart pulse
            // while the shop is up.
            for (int i = 0; i < 5; i++) {
                if (blender.customers[i] != null) {
                    blender.customers[i].update(dt, blender.customers[i].posX);
                    blender.customers[i].appearProgress = 1.0F;
                    blender.customers[i].heartPulse = 1.0F;
                }
            }

            // Once no freeze is pending the game is held stopped while effects keep advancing.
            if (GameMode.freezeTimer <= 0.0F) {
                GameMode.stopped = true;
                SpecialEffects.tickAll(dt);
            }
            return;
        }
        // Outside the shop the bits cleared above are set again: bit 0 on widget 65 and bits 0 and
        // 1 on widget 55.
        AppletLoader.assets.getWidget(65).flags |= 1;
        (AppletLoader.assets.getWidget(55)).flags |= 3;
        // Play logic waits for the countdown and for an unpaused front layer.
        if (GameMode.countdown > 0.0F) {
            return;
        }
        if (GameScene.frontLayer.paused) {
            return;
        }
        updateDifficulty();
        // Stuck detection, run only until hint 1024 has been shown once: it totals every available
        // ingredient on the board, in the dragged selection and in the blender lanes, then checks
        // whether any seated order could be filled from them.
        if (!GameMode.introPhase && !GameMode.isEnded() && GameMode.timeLeft > 0.0F && !GameMode.stopped && GameState.isHintNew(1024)) {
            // Counts restart each frame; column 4 defaults to two cells for ingredients not seen
            // this frame.
            for (int i = 0; i < 10; i++) {
                cellCounts[i][0] = 0;
                cellCounts[i][1] = 0;
                cellCounts[i][2] = 0;
                cellCounts[i][3] = 0;
                cellCounts[i][4] = 2;
            }

            for (BoardColumn board = boardArea.head; board != null; board = board.next) {
                for (GridNode node = board.head; node != null; node = node.left) {
                    // Only the ten ingredient ids are counted: the id's low byte picks the row and
                    // itemDef.index the cell column.
                    switch (node.itemDef.id) {
                        default:
                            break;

                        case 256:
                        case 257:
                        case 258:
                        case 259:
                        case 260:
                        case 261:
                        case 262:
                        case 519:
                        case 776:
                        case 1033:
                            cellCounts[node.itemDef.id & 0xff][node.itemDef.index]++;
                            cellCounts[node.itemDef.id & 0xff][4] = node.itemDef.sheet.slotCount();
                            break;
                    }
                }
            }

            // Pieces held in a drag still count as available.
            if (dragged != null) {
                for (BoardColumn board = dragged.head; board != null; board = board.next) {
                    for (GridNode node = board.head; node != null; node = node.left) {
                        switch (node.itemDef.id) {
                            default:
                                break;

                            case 256:
                            case 257:
                            case 258:
                            case 259:
                            case 260:
                            case 261:
                            case 262:
                            case 519:
                            case 776:
                            case 1033:
                                cellCounts[node.itemDef.id & 0xff][node.itemDef.index]++;
                                cellCounts[node.itemDef.id & 0xff][4] = node.itemDef.sheet.slotCount();
                                break;
                        }
                    }
                }

            }
            // Pieces already falling into the blender lanes count as whole ingredients: each adds
            // one to every cell column up to its slotCount, at most four.
            for (int i = 0; i < 2; i++) {
                for (FlyingPiece spark = blender.lanes[i].head; spark != null; spark = spark.next) {
                    PieceType bmp = spark.type;
                    if (bmp == null) {
                        continue;
                    }
                    switch (bmp.id) {
                        default:
                            break;

                        case 256:
                        case 257:
                        case 258:
                        case 259:
                        case 260:
                        case 261:
                        case 262:
                        case 519:
                        case 776:
                        case 1033:
                            for (int j = 0; j < bmp.slotCount() && j < 4; j++) {
                                cellCounts[bmp.id & 0xff][j]++;
                            }

                            cellCounts[bmp.id & 0xff][4] = bmp.slotCount();
                            break;
                    }
                }

            }

            // Column 0 becomes the number of complete ingredients, the minimum over its cell
            // counts. Example: two cells with 3 and 1 pieces give 1; an ingredient with no pieces
            // gives 0.
            for (int i = 0; i < 10; i++) {
                int minCount = 0x989680;
                for (int j = 0; j < cellCounts[i][4]; j++) {
                    if (cellCounts[i][j] < minCount) {
                        minCount = cellCounts[i][j];
                    }
                }

                cellCounts[i][0] = minCount;
            }
            // anyMet is set as soon as one seated customer's order could be filled, every
            // ingredient k having at least amounts[k] complete sets.
            int anyMet = 0;
            for (int i = 0; i < blender.slotCount; i++) {
                Customer cust = blender.customers[i];
                if (cust == null) {
                    continue;
                }
                Recipe want = cust.order;
                if (want == null) {
                    continue;
                }
                int k;
                // The empty loop stops at the first ingredient that falls short; k equal to size
                // means none did.
                for (k = 0; k < want.size && cellCounts[want.ids[k] & 0xff][0] >= want.amounts[k]; k++) {
                }
                if (k == want.size) {
                    anyMet = 1;
                    break;
                }
            }

            // idleTime counts seconds with no fillable order and resets when one appears; after 5
            // s the hint is shown and marked, which ends this check for good.
            if (anyMet != 0) {
                idleTime = 0.0F;
            } else {
                idleTime += dt;
            }
            if (idleTime > 5F) {
                GameState.markHintShown(1024);
                Context.showMessage(-1);
                Context.showMessage(37);
                SoundLibrary.playSound(SoundLibrary.cuckoo);
                Util.showLeft(5);
                return;
            }
        }
        // After a bonus piece is cleared radioPower ramps from 0.01 to 1 over about a second; at
        // full power a FloatingIcon is added every 0.5 s while the game runs. Widget 891's alpha
        // follows the ramp.
        if (radioPower > 0.0F) {
            radioPower += dt;
            if (radioPower > 1.0F) {
                radioPower = 1.0F;
                warnTimer -= dt;
                if (!GameMode.stopped && warnTimer < 0.0F) {
                    warnTimer = 0.5F;
                    EffectLayers.addEffect(new FloatingIcon(0.0F, 560F, 128F, 50F), 1, true);
                }
            }
        }
        (AppletLoader.assets.findWidget(81, 891)).alpha = (int) (radioPower * 255F);
        // BoardColumn statics are reset before the pointer is passed to the board;
        // BoardColumn.lastOwner, read below to start a drag, is one of those statics.
        BoardColumn.resetStatics();
        float pointerX = AppletState.input.pointer.x;
        float pointerY = AppletState.input.pointer.y;
        onPointer(pointerX, pointerY);
        // && binds tighter than ||, so blocked is (canSpawn && scoring) || meter != 0: a non-zero
        // meter alone also blocks serving.
        boolean canSpawn = blender.countFilledLanes() > 0 && !blender.serving;
        boolean blocked = canSpawn && blender.scoring || blender.meter != 0.0F;
        // The head of serveQueue goes to the blender only when the lanes hold something, nothing
        // is scoring or metering and nobody is being served.
        if (canSpawn && !blocked && serveQueue != null && blender.servingCustomer == null) {
            blender.startServing(serveQueue);
            serveQueue = serveQueue.nextToServe;
        }
        // queued counts the waiting customers plus the one being served; once it reaches
        // blender.servings, clicks on customers are not queued this frame.
        int queued = 0;
        for (Customer c = serveQueue; c != null; c = c.nextToServe) {
            queued++;
        }

        if (blender.servingCustomer != null) {
            queued++;
        }
        if (queued >= blender.servings) {
            canSpawn = false;
        }
        if (aimMode != 0) {
            // Input bit 4 cancels aiming and bit 1, a click, applies it; each bit is cleared when
            // handled so later steps do not see the same press.
            if ((AppletState.input.flags & 4) != 0) {
                AppletState.input.flags &= -5;
                aimMode = 0;
            } else if ((AppletState.input.flags & 1) != 0) {
                AppletState.input.flags &= -2;
                for (int i = 0; i < 5; i++) {
                    Customer cust = blender.customers[i];
                    if (cust == null) {
                        continue;
                    }
                    // bonus = (int)(5 * (1 - patience)). Patience 0.3 gives 3, so the customer
                    // gains 5 patience, a +3 text rises and one sample is spent; patience 0.9
                    // gives 0, so the click only ends aiming and nothing is spent.
                    int bonus = (int) (5F * (1.0F - cust.patience));
                    if (cust.focused) {
                        if (bonus > 0) {
                            String bonusText = (new StringBuffer()).append("+").append(Integer.toString(bonus)).toString();
                            SoundLibrary.playSound(SoundLibrary.powerups[3]);
                            cust.addPatience(5F);
                            EffectLayers.addEffect(new FloatingText(bonusText, 0.0F, (cust.posX + 10F) * 0.8F, (cust.posY + 50F) * 0.8F, AppletLoader.assets.getFont(1)), 6, true);
                            GameState.freeSamples--;
                            aimMode = 0;
                            break;
                        }
                        aimMode = 0;
                        break;
                    }
                }

            }
        }
        if (dragged == null) {
            if ((AppletState.input.flags & 1) != 0) {
                Customer picked = null;
                // During the intro, customers can be queued only at tutorial steps 3 and 9.
                if (GameMode.introPhase && GameMode.tutorialStep != 3 && GameMode.tutorialStep != 9) {
                    canSpawn = false;
                }
                if (canSpawn) {
                    // A clicked customer is queued only when ready and holding an acceptable
                    // order.
                    picked = blender.customerAt(pointerX, pointerY);
                    if (picked != null && picked.ready && picked.orderOk) {
                        Customer scan;
                        // The scan keeps a customer clicked twice from being queued twice;
                        // otherwise the customer is appended at the tail.
                        for (scan = serveQueue; scan != null && picked != scan; scan = scan.nextToServe) {
                        }
                        if (scan == null) {
                            if (serveQueue != null) {
                                Customer last;
                                for (last = serveQueue; last.nextToServe != null; last = last.nextToServe) {
                                }
                                last.nextToServe = picked;
                            } else {
                                serveQueue = picked;
                            }
                        }
                    }
                }
                // A click that picked no customer starts a drag from the column that handled the
                // touch, unless the game has failed; the click bit is consumed either way.
                if (picked == null && BoardColumn.lastOwner != null) {
                    AppletState.input.flags &= -2;
                    if (!GameMode.isFailed()) {
                        dragged = BoardColumn.lastOwner.extractSelection(pointerX, pointerY);
                        if (dragged != null) {
                            dragged.scrollX = pointerX;
                            dragged.scrollY = pointerY;
                            dragged.game = this;
                            SoundLibrary.playSound(SoundLibrary.pickup);
                            dragged.gap = boardArea.gap;
                            // width spans every dragged column: count tiles plus count - 1 gaps,
                            // so 3 columns 40 wide with a gap of 4 give 128.
                            dragged.width = dragged.count * GridNode.tileWidth + (dragged.count - 1) * dragged.gap;
                            // allResolved starts true and the outer loop stops at the first node,
                            // scanning rightwards from each column's tail, without flag 0x8000.
                            this.allResolved = true;
                            for (BoardColumn board = dragged.head; board != null && this.allResolved; board = board.next) {
                                for (GridNode node = board.tail; node != null; node = node.right) {
                                    if ((node.flags & 0x8000) != 0) {
                                        continue;
                                    }
                                    this.allResolved = false;
                                    break;
                                }

                            }

                        }
                    }
                }
            }
        } else if ((AppletState.input.released & 1) != 0) {
            // Release of a drag. Drops at x 116 or beyond, or ones the blender cannot take, are
            // merged back into the board; others go to the blender. Only a successful drop ends
            // the drag, so a failed one keeps the selection in hand.
            AppletState.input.released &= -2;
            boolean dropped;
            if (!blender.canFit(dragged) || dragged.scrollX >= 116F) {
                dropped = boardArea.mergeFrom(pointerX, pointerY, dragged);
            } else {
                dropped = blender.dropFalling(pointerX, pointerY, dragged);
            }
            if (dropped) {
                dragged.releaseColumns();
                dragged = null;
                blender.setActive(false, false);
            }
        }
        if (dragged == null) {
            int allSet = 1;
            for (int i = 0; i < 2; i++) {
                // allSet needs both lanes complete: meter at 1, nothing incoming, an item chosen
                // and every piece arrived.
                if (blender.meter != 1.0F || blender.incoming != null || blender.lanes[i].itemId < 0 || blender.lanes[i].count != blender.lanes[i].arrivedCount) {
                    allSet = 0;
                    break;
                }
            }
            // The sound is held back while a day ends, the next one is pending or a restart is
            // under way.
            if (allSet != 0 && !goalMet && !nextDayPending && !resuming) {
                SoundLibrary.playSound(SoundLibrary.chest);
            }
            blender.setActive(false, false);
        } else if (!blender.serving && this.allResolved && blender.canFit(dragged)) {
            if (blender.servingCustomer == null && this.serveQueue == null) {
                if (dragged.scrollX < 145F) {
                    blender.setActive(true, false);
                    if (blender.meter == 0.0F && !goalMet && !nextDayPending && !resuming) {
                        SoundLibrary.playSound(SoundLibrary.chest);
                    }
                } else {
                    blender.setActive(false, false);
                }
            } else {
                blender.setActive(false, false);
            }
        }
        // Pieces still arriving in either lane keep the blender active, whatever the drag state
        // decided above.
        int needRefill = 0;
        for (int i = 0; i < 2; i++) {
            if (blender.lanes[i].count != blender.lanes[i].arrivedCount) {
                if (blender.meter == 0.0F && !goalMet && !nextDayPending && !resuming) {
                    SoundLibrary.playSound(SoundLibrary.chest);
                }
                needRefill = 1;
                break;
            }
        }
        if (needRefill != 0) {
            blender.setActive(true, false);
        }
        blender.refreshOrders();
        // allDone is set when any seated customer is ready or when no one is seated.
        int allDone = 0;
        int active = 0;
        for (int i = 0; i < 5; i++) {
            if (blender.customers[i] != null) {
                active++;
                if (blender.customers[i].ready) {
                    allDone = 1;
                }
            }
        }

        if (active == 0) {
            allDone = 1;
        }
        // So customersArriving is true only when someone is seated and nobody is ready yet.
        Context.customersArriving = allDone == 0;
        updateCardsAndBoard(dt);
        // A false return from the board's update fails the level.
        if (!boardArea.update(dt)) {
            onFail();
        }
        // The dragged selection follows the pointer, keeping the offset at which it was grabbed.
        if (dragged != null) {
            dragged.scrollX = AppletState.input.pointer.x + dragged.grabX;
            dragged.scrollY = AppletState.input.pointer.y + dragged.grabY;
            dragged.update(dt);
        }
        // After the game ends the two consumable buttons lose their commands and aiming is
        // cancelled.
        if (GameMode.isEnded()) {
            (AppletLoader.assets.getWidget(61)).clickId = -1;
            (AppletLoader.assets.getWidget(62)).clickId = -1;
            aimMode = 0;
            return;
        }
        // goals[0] reaching exactly 0 wins the day: the owner's goal rises by 2 in start mode 1
        // and by 3 otherwise, daysCompleted grows, and every seated customer not already leaving
        // gets a one-second leave timer and loses its speech.
        if (goals[0] == 0.0F && !goalMet) {
            goalMet = true;
            Context.showMessage(-1);
            Context.showMessage(70);
            SoundLibrary.playSound(SoundLibrary.cuckoo);
            Util.showLeft(5);
            if (Context.startMode == 1) {
                GameMode.level.getOwner().goals[0] += 2.0F;
            } else {
                GameMode.level.getOwner().goals[0] += 3F;
            }
            daysCompleted++;
            if (blender.customers != null) {
                for (int i = 4; i >= 0; i--) {
                    Customer cust = blender.customers[i];
                    if (cust == null || cust.leaving) {
                        continue;
                    }
                    cust.leaving = true;
                    cust.leaveTimer = 1.0F;
                    cust.speech = null;
                }

            }
            return;
        }
        blender.refreshOrders();
        // With at least a second left, customers are seated up to maxSpawn: an empty blender gets
        // one at once and a 4 s timer; otherwise the timer runs down and is reset to 3 + (0.5 + r
        // * seated), r a random value up to 0.5. Example: 2 seated and r = 0.25 give 4 s.
        if (GameMode.timeLeft >= 1.0F) {
            if (blender.countCustomers() < maxSpawn) {
                if (blender.countCustomers() == 0) {
                    spawnFromQueue(true);
                    spawnTimer = 4F;
                } else {
                    spawnTimer -= dt;
                    if (spawnTimer < 0.0F) {
                        spawnFromQueue(true);
                        spawnTimer = 3F + (0.5F + AppletState.nextFloatUpTo(0.5F) * blender.countCustomers());
                    }
                }
            }
        } else if (!GameMode.level.hidden) {
            // On the frame the clock reaches zero, previousTime still positive, with customers
            // present, a rising label from asset string 99 is shown for 4 s.
            if (GameMode.timeLeft == 0.0F && GameMode.previousTime > 0.0F && blender.countCustomers() > 0) {
                Particle tween = SpecialEffects.createLabelFromBytes(AppletLoader.assets.getString(99), 0.0F, 1.0F, 400F, 200F, 1.0F, 2.0F, AppletLoader.assets.getFont(1));
                if (tween != null) {
                    tween.velX = 0.0F;
                    tween.velY = -2F;
                    tween.setDuration(4F);
                }
            }
        } else if (GameMode.timeLeft == 0.0F) {
            // A hidden level whose time reaches zero clears its travel, loop count and
            // auto-advance before failing.
            GameMode.travelled = 0.0F;
            boardArea.loops = 0;
            GameMode.autoAdvance = false;
            super.onFail();
        }
    }

    /**
     * Recomputes, for each of the ten ingredient types, how many complete sets are on the board
     * (onBoard), the demand of the customers who will take the free seats next (pending) and a
     * target count (wanted), and advances the blender in between. The type list ends with -1 as
     * its terminator.
     */
    void updateCardsAndBoard(float dt) {
        PieceTypes.resetAll();
        int[] types = {256, 257, 259, 260, 519, 776, 1033, 258, 261, 262, -1};
        for (int i = 0; types[i] >= 0; i++) {
            int minLevel = 100000;
            PieceType bitmap = PieceTypes.findById(types[i]);
            if (bitmap != null) {
                for (int j = 0; j < bitmap.slotCount(); j++) {
                    // A type's count is the smallest refCount - 1 over its cells, so the scarcest
                    // cell bounds the whole type: refCounts 3 and 2 give 1.
                    int level = bitmap.cells[j].getRefCount() - 1;
                    if (level < minLevel) {
                        minLevel = level;
                    }
                }
                bitmap.wanted = -minLevel;
                bitmap.onBoard = minLevel;
                bitmap.pending = 0;
            }
        }
        // With no customer array yet, one customer is seated before the blender updates.
        if (blender.customers == null) {
            spawnFromQueue(true);
        }
        blender.update(dt);
        // add the demand of the customers that will fill the free seats next
        int freeSeats = 5 - blender.countCustomers();
        // Only as many queued customers as there are free seats of five are counted; with 3
        // seated, the next 2.
        for (Customer next = this.spawnQueue; next != null && freeSeats > 0; next = next.nextSpawn, freeSeats--) {
            Recipe want = next.order;
            for (int i = 0; i < want.size; i++) {
                PieceType bitmap = PieceTypes.findById(want.ids[i]);
                if (bitmap != null) {
                    bitmap.pending += want.amounts[i];
                }
            }
        }
        int allCovered = 1;
        // wanted becomes the larger of pending and onBoard, floored at 0. Example: onBoard 1 and
        // pending 2 give 2.
        for (int i = 0; types[i] >= 0; i++) {
            PieceType bitmap = PieceTypes.findById(types[i]);
            if (bitmap != null) {
                int needed = bitmap.pending;
                if (bitmap.onBoard > needed) {
                    needed = bitmap.onBoard;
                }
                bitmap.wanted = needed;
                if (bitmap.pending > bitmap.wanted) {
                    allCovered = 0;
                }
                if (bitmap.wanted < 0) {
                    bitmap.wanted = 0;
                }
            }
        }
        // When allCovered is still set, every type with a positive target gets one more, so 2
        // becomes 3.
        if (allCovered != 0) {
            for (int i = 0; types[i] >= 0; i++) {
                PieceType bitmap = PieceTypes.findById(types[i]);
                if (bitmap != null && bitmap.wanted > 0) {
                    bitmap.wanted++;
                }
            }
            return;
        }
    }

    /**
     * Draws the free sample held at the cursor in aim mode 1, pulsing in size, and only while the
     * pointer is inside the viewport.
     */
    void drawHud(Canvas canvas) {
        if (aimMode == 0) {
            return;
        }
        int x = AppletState.input.pointer.x;
        int y = AppletState.input.pointer.y;
        if (x >= 0 && y >= 0) {
            if (x <= AppletState.viewport.width) {
                if (y <= AppletState.viewport.height) {
                    int screenX = x;
                    int screenY = y;
                    // pulseTime is folded into a triangle wave and eased: pulseTime 0.25 gives
                    // pulseAmount 0.5 and scale 1 + (1 - 0.25) * 0.125 = 1.09375, and 0.5 gives
                    // the peak of 1.125.
                    float phase = GameMode.pulseTime;
                    if (phase > 0.5F) {
                        phase = 1.0F - phase;
                    }
                    float pulseAmount = phase * 2.0F;
                    float scale = 1.0F + (1.0F - (1.0F - pulseAmount) * (1.0F - pulseAmount)) * 0.125F;
                    if (aimMode == 1) {
                        Sprite icon = (Sprite) AppletLoader.assets.findWidget(62, 670).firstChild;
                        Sprite shadow = (Sprite) AppletLoader.assets.findWidget(62, 657).firstChild;
                        // Steps to icon freeSamples - 1, the one update leaves unlit in aim mode,
                        // so the icon appears to move from the row to the cursor.
                        for (int i = 0; i < GameState.freeSamples - 1; i++) {
                            icon = (Sprite) icon.nextSibling;
                            shadow = (Sprite) shadow.nextSibling;
                        }
                        Texture texture = icon.image;
                        Rect iconRect = icon.region;
                        Rect shadowRect = shadow.region;
                        int left = (int) (screenX - iconRect.width * scale * 0.5F);
                        int top = (int) (screenY - iconRect.height * scale * 0.5F);
                        // The shadow is drawn first, 3 px up and left of the icon and 5 px larger,
                        // from the same texture; then the icon, centred on the pointer.
                        canvas.drawImage(texture, left - 3, top - 3, (int) (left + 2 + iconRect.width * scale), (int) (top + 2 + iconRect.height * scale), shadowRect.x,
                                shadowRect.y, shadowRect.x + shadowRect.width, shadowRect.y + shadowRect.height);
                        canvas.drawImage(texture, left, top, (int) (left + iconRect.width * scale), (int) (top + iconRect.height * scale), iconRect.x, iconRect.y, iconRect.x + iconRect.width,
                                iconRect.y + iconRect.height);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Renders in layers: effect layer 1, the board clipped to its area, an overlay panel, covers
     * over locked columns, the blender and its gauge, dust, the dragged selection and finally
     * particles, so later items draw on top.
     */
    void draw(Canvas canvas) {
        EffectLayers.render(canvas, 1);
        Rectangle clip = canvas.getClip();
        // The board is clipped to 640 x 329 and the previous clip is restored right after.
        canvas.setClip(0, 0, 640, 329);
        boardArea.render(canvas);
        canvas.setClip(clip.x, clip.y, clip.width, clip.height);
        Widget overlay = AppletLoader.assets.findWidget(56, 603);
        // The overlay is made visible and selectable only for this one draw call and switched off
        // again.
        overlay.setSelectable(true);
        overlay.setVisible(true);
        overlay.draw(canvas);
        overlay.setVisible(false);
        overlay.setSelectable(false);
        PieceCell.consumed = false;
        // Locked first and last columns are covered by image rect 191 drawn at fixed spots.
        if (!boardArea.head.enabled) {
            Texture texture = AppletLoader.assets.getImage(30);
            Rect rect = AppletLoader.assets.getRect(191);
            canvas.drawImage(texture, 120, 330, (int) (120.8F + rect.width), (int) (330.4F + rect.height), rect.x, rect.y, rect.x + rect.width,
                    rect.y + rect.height);
        }
        if (!boardArea.tail.enabled) {
            Texture texture = AppletLoader.assets.getImage(30);
            Rect rect = AppletLoader.assets.getRect(191);
            canvas.drawImage(texture, 565, 324, (int) (565.60004F + rect.width), (int) (324.80002F + rect.height), rect.x, rect.y, rect.x + rect.width,
                    rect.y + rect.height);
        }
        this.blender.render(canvas);
        Button gauge = (Button) AppletLoader.assets.getWidget(57);
        gauge.flags &= ~1;
        // The gauge shows how many pieces sit in the two lanes together, capped at 2.
        int filled = this.blender.lanes[0].count + this.blender.lanes[1].count;
        if (filled > 2) {
            filled = 2;
        }
        Blender.drawPair(canvas, gauge.position.x + gauge.bounds.width * 0.5F, gauge.position.y + gauge.bounds.height, 1.0F, matchGlow, gauge.scale, this.blender.lanes[0].itemId, this.blender.lanes[1].itemId, filled);
        // While a sparkle timer runs, a particle is added at the sparkle offset from the top-left
        // corner of the scaled gauge, its strength rising to 1 at the timer's midpoint and falling
        // again.
        if (Blender.sparkleTimers[0] > 0.0F) {
            float phase = Blender.sparkleTimers[0];
            if (phase > 0.5F) {
                phase = 1.0F - phase;
            }
            float intensity = phase * 2.0F;
            float left = gauge.position.x + gauge.bounds.width * 0.5F - gauge.bounds.width * 0.5F * gauge.scale;
            float top = gauge.position.y + gauge.bounds.height * 0.5F - gauge.bounds.height * 0.5F * gauge.scale;
            GameMode.addParticle(Blender.sparkleX[0] + left, Blender.sparkleY[0] + top, intensity);
        }
        SpecialEffects.dust.render(canvas);
        if (dragged != null) {
            dragged.render(canvas);
        }
        GameMode.drawParticles(canvas);
    }

    /**
     * Appends count new customers to the tail of spawnQueue. Each gets the forced single recipe
     * when pendingSlot is set and its position in this batch equals forcedSlotA, which also clears
     * pendingSlot; otherwise a random offered recipe. The order's ids and amounts are copied into
     * the customer with delivery counts zeroed.
     */
    void fillSpawnQueue(int count, float weight) {
        Customer tail;
        // Finds the current tail, or null for an empty queue, so new customers go after it.
        for (tail = this.spawnQueue; tail != null && tail.nextSpawn != null; tail = tail.nextSpawn) {}
        for (int i = 0; i < count; i++) {
            Customer customer;
            if (pendingSlot >= 0 && i == forcedSlotA) {
                customer = new Customer(getSingleRecipe(pendingSlot & 0xff));
                pendingSlot = -1;
            } else {
                customer = new Customer(pickRandomRecipe());
            }
            customer.resetOrder();
            // Customers created during a rush start at 0.59 patience with three hearts, the same
            // cap updateDifficulty applies when a rush begins.
            if (fastMode) {
                customer.patience = 0.59F;
                customer.displayedPatience = 0.59F;
                customer.lastHeartCount = 3;
            }
            customer.itemCount = customer.order.size;
            for (int j = 0; j < customer.order.size; j++) {
                customer.itemIds[j] = customer.order.ids[j];
                customer.requiredAmounts[j] = customer.order.amounts[j];
                customer.deliveredCounts[j] = '\0';
            }
            if (tail != null) {
                tail.nextSpawn = customer;
            } else {
                this.spawnQueue = customer;
            }
            tail = customer;
        }
    }

    /**
     * Chooses the next piece for a board lane. In phase 0 a bonus piece may come first; scripted
     * non-zero phases take the next scripted piece; otherwise a piece is drawn from the
     * ingredients still missing for seated and upcoming customers, weighted by how far each cell
     * falls short.
     */
    GridNode createDefaultSprite() {
        if (GameMode.level.phase == 0) {
            // Radio bonus, type 1280, needs upgrade 64 and no radio running: 5% per piece, raised
            // to 10% while either of its cells has refCount above 1. pick runs with wanted briefly
            // set to 1, and a null result falls through to the normal draw.
            if (GameState.hasUpgrade(64) && radioPower == 0.0F) {
                float chance = 0.05F;
                PieceType bonus = PieceTypes.findById(1280);
                if (bonus.cells[0].getRefCount() > 1 || bonus.cells[1].getRefCount() > 1) {
                    chance = 0.1F;
                }
                if (AppletState.nextFloat() < chance) {
                    PieceType bonusType = PieceTypes.findById(1280);
                    bonusType.wanted = 1;
                    GridNode node = bonusType.pick(0.25F);
                    bonusType.wanted = 0;
                    if (node != null) {
                        node.callback = Listeners.popLayer;
                        node.widgetId = 30 + node.itemDef.index;
                        return node;
                    }
                }
            }
            // Power piece chance by turbo charges: more than 5 gives 0, exactly 0 gives 0.2,
            // anything else 0.1, then scaled by bonusScale, 0.1 with upgrade 256 and 0 otherwise.
            // Example: 2 charges with the upgrade give 0.01. A power cell with refCount above 1
            // sets the chance to 0.1 instead.
            if (hasBonus) {
                float chance = 0.1F;
                if (GameState.turboCharges > 5) {
                    chance = 0.0F;
                } else if (GameState.turboCharges == 0) {
                    chance = 0.2F;
                } else if (GameState.turboCharges <= 3) {
                    chance = 0.1F;
                }
                float scaledChance = chance * bonusScale;
                PieceType power = PieceTypes.findById(129);
                if (power.cells[0].getRefCount() > 1 || power.cells[1].getRefCount() > 1) {
                    scaledChance = 0.1F;
                }
                if (AppletState.nextFloat() < scaledChance) {
                    PieceType powerType = PieceTypes.findById(129);
                    powerType.wanted = 1;
                    GridNode node = powerType.pick(0.25F);
                    powerType.wanted = 0;
                    if (node != null) {
                        node.callback = Listeners.popLayer;
                        node.widgetId = 30 + node.itemDef.index;
                        return node;
                    }
                }
            }
        }
        // Scripted pieces queued by setupTutorialBoard are handed out in order.
        if (GameMode.level.phase != 0 && GameMode.scripted) {
            return sprites.removeFirst();
        }
        int queued = 0;
        for (Customer next = this.spawnQueue; next != null; next = next.nextSpawn) {
            queued++;
        }
        // The queue is topped up to ten so the look-ahead below has customers to read.
        if (queued < 10) {
            fillSpawnQueue(10 - queued, 1.0F);
        }
        int[] types = {256, 257, 259, 260, 519, 776, 1033, 258, 261, 262, -1};
        // onBoard is recomputed and pending cleared for each type, as in updateCardsAndBoard.
        for (int i = 0; types[i] >= 0; i++) {
            int minLevel = 100000;
            PieceType bitmap = PieceTypes.findById(types[i]);
            if (bitmap != null) {
                for (int j = 0; j < bitmap.slotCount(); j++) {
                    int level = bitmap.cells[j].getRefCount() - 1;
                    if (level < minLevel) {
                        minLevel = level;
                    }
                }
                bitmap.onBoard = minLevel;
                bitmap.pending = 0;
            }
        }
        // Demand starts with every seated customer's order; counted tracks how many customers have
        // been added, seated or not.
        int counted = 0;
        for (int i = 0; i < 5; i++) {
            Customer customer = blender.customers[i];
            if (customer != null) {
                Recipe want = customer.order;
                for (int j = 0; j < want.size; j++) {
                    int type = want.ids[j];
                    int amount = want.amounts[j];
                    PieceType bitmap = PieceTypes.findById(type);
                    if (bitmap != null) {
                        bitmap.pending += amount;
                    }
                }
                counted++;
            }
        }
        // Then queued customers are added until five in all are counted, extending the queue when
        // it runs out.
        Customer upcoming = null;
        for (; counted < 5; counted++) {
            if (upcoming == null) {
                upcoming = this.spawnQueue;
            } else {
                if (upcoming.nextSpawn == null) {
                    fillSpawnQueue(1, 1.0F);
                }
                upcoming = upcoming.nextSpawn;
            }
            if (upcoming != null) {
                Recipe want = upcoming.order;
                for (int j = 0; j < want.size; j++) {
                    int type = want.ids[j];
                    int amount = want.amounts[j];
                    PieceType bitmap = PieceTypes.findById(type);
                    if (bitmap != null) {
                        bitmap.pending += amount;
                    }
                }
            }
        }
        // widen the look-ahead one customer at a time until some piece is still needed
        while (true) {
            // A candidate is a cell of a needed type whose count is below that type's demand,
            // weighted by the shortfall pending - level. The pool holds 50 entries.
            int candidates = 0;
            int totalWeight = 0;
            for (int i = 0; types[i] >= 0; i++) {
                PieceType bitmap = PieceTypes.findById(types[i]);
                if (bitmap != null && bitmap.pending > 0) {
                    for (int j = 0; j < bitmap.slotCount(); j++) {
                        int level = bitmap.cells[j].getRefCount() - 1;
                        if (level < bitmap.pending) {
                            candidatePool[candidates].typeId = bitmap.id;
                            candidatePool[candidates].cell = j;
                            candidatePool[candidates].weight = bitmap.pending - level;
                            totalWeight += candidatePool[candidates].weight;
                            candidates++;
                        }
                    }
                }
            }
            if (candidates > 0) {
                // speedTo is 0.25 when the first five customers already need a piece, and 0.125
                // once the look-ahead had to widen.
                if (counted == 5) {
                    GameMode.level.getOwner().speedTo = 0.25F;
                }
                // Weighted draw over the candidates. Example: type 256 with pending 2 and cell
                // counts 0 and 1 gives weights 2 and 1; type 259 with pending 1 and counts 1 and 0
                // adds only its second cell with weight 1. Total 4: draws 0 and 1 pick 256 cell 0,
                // 2 picks 256 cell 1 and 3 picks 259 cell 1.
                int pick = AppletState.nextIntUpTo(totalWeight);
                int sum = 0;
                for (int i = 0; i < candidates; i++) {
                    sum += candidatePool[i].weight;
                    if (pick < sum) {
                        return new GridNode(PieceTypes.findById(candidatePool[i].typeId).cells[candidatePool[i].cell], false);
                    }
                }
                if (GameMode.scripted) {
                    if (sprites.size() == 0) {
                        fillSpawnQueue(10, 1.0F);
                    }
                    return sprites.removeFirst();
                }
                GridNode node;
                for (node = null; node == null; node = super.createDefaultSprite()) {}
                return node;
            }
            // Nothing needed yet: one more queued customer's order is added and the search
            // repeats.
            GameMode.level.getOwner().speedTo = 0.125F;
            counted++;
            if (upcoming == null) {
                upcoming = this.spawnQueue;
            } else {
                if (upcoming.nextSpawn == null) {
                    fillSpawnQueue(1, 1.0F);
                }
                upcoming = upcoming.nextSpawn;
            }
            if (upcoming != null) {
                Recipe want = upcoming.order;
                for (int j = 0; j < want.size; j++) {
                    int type = want.ids[j];
                    int amount = want.amounts[j];
                    PieceType bitmap = PieceTypes.findById(type);
                    if (bitmap != null) {
                        bitmap.pending += amount;
                    }
                }
            }
        }
    }

    /**
     * Seats the head of spawnQueue in the first empty seat, up to blender.slotCount, while fewer
     * than startCount customers are seated; it does nothing during the intro. The queue is topped
     * up by one first. If no seat is free the customer stays queued.
     */
    void spawnFromQueue(boolean withOrder) {
        if (GameMode.introPhase) {
            return;
        }
        if (GameMode.startCount - blender.countCustomers() > 0) {
            fillSpawnQueue(1, 1.0F);
            if (this.spawnQueue != null) {
                float spacing = 128.0F;
                for (int i = 0; i < blender.slotCount; i++) {
                    if (blender.customers[i] == null) {
                        Customer customer = this.spawnQueue;
                        this.spawnQueue = this.spawnQueue.nextSpawn;
                        if (this.spawnQueue != null) {
                            this.spawnQueue.previous = null;
                        }
                        customer.nextSpawn = null;
                        // Seats are 128 px apart starting at x 192, so seat 2 is at 448; every
                        // customer starts at y 500.
                        customer.posX = 192.0F + i * spacing;
                        customer.posY = 500.0F;
                        if (!withOrder) {
                            customer.order = null;
                        }
                        blender.addCustomer(customer);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * Pointer handling is passed straight to the board each frame.
     */
    void onPointer(float x, float y) {
        boardArea.handleTouch(x, y);
    }

    void refresh() {
        setupTutorialBoard();
    }

    /**
     * Hits on the two bonus types, 1280 and 129, return false; every other type returns true.
     */
    boolean onSpriteHit(int type, GridNode node) {
        if (type == 1280) {
            return false;
        }
        if (type == 129) {
            return false;
        }
        return true;
    }

    /**
     * Clearing a radio bonus (1280) launches an ArcMover and starts radioPower if no radio is
     * running; clearing a power piece (129) fires three arcs 32 px apart with delays 0, 0.15 and
     * 0.3.
     */
    void onSpriteRemoved(int type, GridNode node) {
        if (type == 1280) {
            EffectLayers.addEffect(new ArcMover(node.worldX, node.worldY), 6, true);
            if (radioPower == 0.0F) {
                radioPower = 0.01F;
                SoundLibrary.playSound(SoundLibrary.radioNoise);
            }
        } else if (type == 129) {
            EffectLayers.addEffect(new ArcFlash(node.worldX + GridNode.tileWidth * 0.5F - 32.0F, node.worldY, 40.0F, 470.0F, 128.0F, 0.0F, true), 6, true);
            EffectLayers.addEffect(new ArcFlash(node.worldX + GridNode.tileWidth * 0.5F, node.worldY, 40.0F, 470.0F, 128.0F, 0.15F, true), 6, true);
            EffectLayers.addEffect(new ArcFlash(node.worldX + GridNode.tileWidth * 0.5F + 32.0F, node.worldY, 40.0F, 470.0F, 128.0F, 0.3F, true), 6, true);
        }
    }

    /**
     * A null card ends the current selection, showing the combo text when the combo level is above
     * 1, and returns 0; a card becomes the selection and the result of playComboSound is returned.
     */
    int selectCard(Recipe card) {
        if (card == null) {
            if (selectedCard != null && GameMode.comboLevel > 1) {
                showComboText();
            }
            resetSelection();
            selectedCard = null;
            return 0;
        }
        selectedCard = card;
        return playComboSound();
    }

    /**
     * Prepares a day: resets the per-day flags and counters, sizes time and goal from the owner's
     * goal, rebuilds the HUD icons, board, recipe table and blender, applies upgrades, stores the
     * consumable counts and fills the spawn queue. resuming and shopPending, set by callers,
     * decide whether stats are kept and whether the shop opens.
     */
    void startLevel(Level level) {
        nextDayPending = false;
        goalMet = false;
        fastMode = level.enabled;
        hasBonus = level.getOwner().persistent;
        bonusScale = 0.0F;
        if (GameState.hasUpgrade(256)) {
            hasBonus = true;
            bonusScale = 0.1F;
        }
        speedScale = 1.0F;
        spawnProgress = 0.1F;
        turnCount = 0;
        radioPower = 0.0F;
        // modeFlags starts at 12, bits 2 and 3. In phase 0, slots 0, 4, 1, 5 and 6 are checked in
        // that order: seen slots get their bit, plus the first unseen one. Example: with only 0
        // and 4 seen, 12 | 1 | 16 | 2 gives 31 and slots 5 and 6 stay off.
        modeFlags = 12;
        if (level.phase == 0) {
            int granted = 0;
            int firstSlot = 0;
            if (GameState.hasSeenCustomer(firstSlot)) {
                modeFlags |= 1 << firstSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << firstSlot;
                granted++;
            }
            int secondSlot = 4;
            if (GameState.hasSeenCustomer(secondSlot)) {
                modeFlags |= 1 << secondSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << secondSlot;
                granted++;
            }
            int thirdSlot = 1;
            if (GameState.hasSeenCustomer(thirdSlot)) {
                modeFlags |= 1 << thirdSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << thirdSlot;
                granted++;
            }
            int fourthSlot = 5;
            if (GameState.hasSeenCustomer(fourthSlot)) {
                modeFlags |= 1 << fourthSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << fourthSlot;
                granted++;
            }
            int fifthSlot = 6;
            if (GameState.hasSeenCustomer(fifthSlot)) {
                modeFlags |= 1 << fifthSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << fifthSlot;
                granted++;
            }
        }
        // Stats survive a restart made with resuming set.
        if (!resuming) {
            resetStats();
        }
        pendingUpgrade = -1;
        GameMode.shopOpen = false;
        resetSelection();
        pendingCard = null;
        cardCounter = 0;
        selectedCard = null;
        // Time grows with the goal: extraTime is (goal - 10) * 10 in start mode 1 and (goal - 10)
        // * 5 otherwise, floored at 0. Example: goal 14 in mode 1 gives 40 and a 220 s limit. With
        // update's daily goal rise of 2 or 3, each day adds 20 s or 15 s.
        goals[0] = level.getOwner().goals[0];
        float extraTime;
        if (Context.startMode == 1) {
            extraTime = (level.getOwner().goals[0] - 10.0F) * 10.0F;
        } else {
            extraTime = (level.getOwner().goals[0] - 10.0F) * 5.0F;
        }
        if (extraTime < 0.0F) {
            extraTime = 0.0F;
        }
        if (level.phase == 0) {
            // tier is daysCompleted / 2 capped at 4, so 5 days give 2 and a first argument of 7;
            // the string passed depends on whether 0, 1 or more days are done.
            int tier = daysCompleted / 2 & 0xff;
            if (tier > 4) {
                tier = 4;
            }
            if (daysCompleted == 0) {
                level.getOwner().set(5 + tier, "oaslgcd", "");
            } else if (daysCompleted == 1) {
                level.getOwner().set(5 + tier, "oaslgcdB", "");
            } else {
                level.getOwner().set(5 + tier, "oaslgcdpb", "");
            }
        }
        level.timeLimit = 180.0F + extraTime;
        BoardColumn.capacity = 11;
        aimMode = 0;
        // The buttons lose their commands when a day ends (update); each day gives them back.
        AppletLoader.assets.getWidget(61).clickId = 40;
        AppletLoader.assets.getWidget(62).clickId = 41;
        ((Label) AppletLoader.assets.findWidget(67, 704, 707)).setText(AppletLoader.assets.getString(82));
        // Icon rows are reset to the current counts, with bit 0 set on the first count icons and
        // cleared on the rest up to ten.
        AppletLoader.assets.findWidget(62, 655).alpha = 0;
        Widget icon = AppletLoader.assets.findWidget(62, 670).firstChild;
        Widget shadow = AppletLoader.assets.findWidget(62, 657).firstChild;
        int i;
        for (i = 0; i < GameState.freeSamples; i++) {
            icon.flags |= 1;
            icon = icon.nextSibling;
            shadow.flags |= 1;
            shadow = shadow.nextSibling;
        }
        for (; i < 10; i++) {
            icon.flags &= ~1;
            icon = icon.nextSibling;
            shadow.flags &= ~1;
            shadow = shadow.nextSibling;
        }
        AppletLoader.assets.findWidget(61, 628).alpha = 0;
        Widget turboIcon = AppletLoader.assets.findWidget(61, 642).firstChild;
        Widget turboShadow = AppletLoader.assets.findWidget(61, 630).firstChild;
        int j;
        for (j = 0; j < GameState.turboCharges; j++) {
            turboIcon.flags |= 1;
            turboIcon = turboIcon.nextSibling;
            turboShadow.flags |= 1;
            turboShadow = turboShadow.nextSibling;
        }
        for (; j < 10; j++) {
            turboIcon.flags &= ~1;
            turboIcon = turboIcon.nextSibling;
            turboShadow.flags &= ~1;
            turboShadow = turboShadow.nextSibling;
        }
        elapsedTime = 0.0F;
        impatientServes = 0;
        totalPaid = 0.0F;
        totalTips = 0.0F;
        totalOrderValue = 0.0F;
        unlockMask = level.count;
        AppletLoader.assets.getWidget(55).setSelectable(false);
        Context.customersArriving = false;
        // Order matters: cleanup releases the old level, the base class starts the new one, and
        // only then are recipes rebuilt and filtered.
        cleanup();
        super.startLevel(level);
        resetRecipes();
        // Bits of level.count pick the ingredients in play; example: 7 keeps ingredients 0, 1 and
        // 2 and every recipe among them, removing the rest.
        for (int row = 0; row < 10; row++) {
            if ((level.count & 1 << row) == 0) {
                removeFruit(row);
            }
        }
        if (!resuming) {
            GameScene.releaseAll();
            Util.showLeft(4);
        }
        // The board sits at y 404 * 0.8 = 323.2 with six columns; bit 2 is always added to the
        // level's column flags.
        float boardY = 404.0F;
        boardArea = new BoardArea(496.0F, boardY * 0.8F, 1.0F);
        boardArea.game = this;
        boardArea.createColumns(6, level.columnFlags | 2);
        boardArea.scrollX = 375.2F;
        boardArea.scrollY = boardY * 0.8F;
        GameMode.speed = 1.0F;
        // Any queued customers are drained again, as cleanup does, before a new queue is built.
        while (spawnQueue != null) {
            Customer next = spawnQueue.nextSpawn;
            spawnQueue.clearMarkers();
            spawnQueue = next;
        }
        sprites.clear();
        if (!resuming) {
            Listeners.clear();
        }
        // The panel is laid out at (16, 200) to size and place the new blender from slot 684, then
        // moved back to the origin where update re-anchors the blender every frame.
        Widget panel = AppletLoader.assets.getWidget(64);
        panel.bounds.x = 16;
        panel.bounds.y = 200;
        panel.update(0);
        Widget slot = panel.findById(684);
        blender = new Blender(slot.bounds.width, slot.bounds.height, 1.0F);
        blender.game = this;
        blender.createColumns(2, 0);
        blender.scrollX = slot.position.x + slot.bounds.width * 0.5F;
        blender.scrollY = slot.position.y + slot.bounds.height;
        blender.autoArrange = false;
        Widget panelReset = AppletLoader.assets.getWidget(64);
        panelReset.bounds.x = 0;
        panelReset.bounds.y = 0;
        panelReset.update(1000);
        boardArea.update(0.0F);
        blender.update(0.0F);
        // The shop opens only after the board and blender exist.
        if (shopPending) {
            shopPending = false;
            openShop();
        }
        spawnTimer = 1.0F;
        if (!GameMode.shopOpen && !GameMode.introPhase) {
            AppletLoader.assets.findWidget(81, 891).alpha = 0;
            if (GameState.hasUpgrade(64)) {
                Util.showLeft(27);
            }
        }
        updateCardsAndBoard(0.0F);
        // maxSpawn is 3, 4 with upgrade 2048, and 5 with both 2048 and 4096.
        maxSpawn = 3.0F;
        if (GameState.hasUpgrade(2048)) {
            maxSpawn = 4.0F;
            if (GameState.hasUpgrade(4096)) {
                maxSpawn = 5.0F;
            }
        }
        // Without their upgrades the first and last columns are disabled; the intro disables both
        // regardless.
        if (!GameState.hasUpgrade(512)) {
            boardArea.head.enabled = false;
        }
        if (!GameState.hasUpgrade(1024)) {
            boardArea.tail.enabled = false;
        }
        if (GameMode.introPhase) {
            boardArea.head.enabled = false;
            boardArea.tail.enabled = false;
        }
        // A turbo count of -1 marks the upgrade as not owned for getPrice and update.
        if (!GameState.hasUpgrade(256)) {
            GameState.turboCharges = -1;
        }
        pendingSlot = -1;
        // Counts are saved before a locked level forces both to 10, so onReset and checkEnd can
        // restore them.
        savedFreeSamples = GameState.freeSamples;
        savedTurboCharges = GameState.turboCharges;
        if (level.locked) {
            GameState.freeSamples = 10;
            GameState.turboCharges = 10;
        }
        // Ten customers are queued and one is seated at once when play can start right away.
        fillSpawnQueue(10, 1.0F);
        if (!GameMode.shopOpen && !GameMode.introPhase && blender.countCustomers() == 0) {
            spawnFromQueue(true);
        }
        spawnTimer = 4.0F;
        idleTime = 0.0F;
        roundIndex = 0;
        // Cleared last, after every check on it inside startLevel has run.
        resuming = false;
        SpecialEffects.tickAll(10000.0F);
    }

    /**
     * Clears all seven per-type stat slots; a type of -1 marks a slot free.
     */
    static void resetStats() {
        for (int i = 0; i < 7; i++) {
            stats[i].type = -1;
            stats[i].count = 0;
            stats[i].total = 0.0F;
            stats[i].average = 0.0F;
        }
    }

    /**
     * Adds one value to the slot for this customer type, taking the first free slot when the type
     * is new, and keeps a running average. Example: values 4 and 6 give count 2, total 10, average
     * 5.
     */
    static void recordStat(Customer customer, float value) {
        int i;
        for (i = 0; i < 7 && (stats[i].type != customer.type && stats[i].type >= 0); i++) {}
        stats[i].type = customer.type;
        stats[i].count++;
        stats[i].total += value;
        stats[i].average = stats[i].total / stats[i].count;
    }

    /**
     * Tutorial board for phase 1: four pieces of types 256 and 259 are placed in columns 1 to 4,
     * each type split into its cells (0, 0) and (0, 1), and eight more pieces are queued as
     * scripted feed. Setting scripted makes createDefaultSprite hand those out in order.
     */
    void setupTutorialBoard() {
        if (GameMode.level.phase == 1) {
            PieceType first = PieceTypes.findById(256);
            PieceType second = PieceTypes.findById(259);
            GridNode slot0;
            tutorialPieces[0] = slot0 = new GridNode(first.cellAt(0, 0), false);
            boardArea.getColumn(1).insert(slot0, 16.0F, 0.0001F, false);
            GridNode slot3;
            tutorialPieces[3] = slot3 = new GridNode(second.cellAt(0, 1), false);
            boardArea.getColumn(2).insert(slot3, 18.0F, 0.0001F, false);
            GridNode slot1;
            tutorialPieces[1] = slot1 = new GridNode(first.cellAt(0, 1), false);
            boardArea.getColumn(3).insert(slot1, 17.0F, 0.0001F, false);
            GridNode slot2;
            tutorialPieces[2] = slot2 = new GridNode(second.cellAt(0, 0), false);
            boardArea.getColumn(4).insert(slot2, 15.0F, 0.0001F, false);
            sprites.add(new GridNode(first.cellAt(0, 0), false), true);
            sprites.add(new GridNode(second.cellAt(0, 1), false), true);
            sprites.add(new GridNode(second.cellAt(0, 1), false), true);
            sprites.add(new GridNode(first.cellAt(0, 1), false), true);
            sprites.add(new GridNode(second.cellAt(0, 0), false), true);
            sprites.add(new GridNode(first.cellAt(0, 1), false), true);
            sprites.add(new GridNode(second.cellAt(0, 0), false), true);
            sprites.add(new GridNode(first.cellAt(0, 0), false), true);
            GameMode.scripted = true;
        }
    }

    /**
     * Tutorial state machine for phase 1, one step per tutorialStep value from 0 to 9. Each step
     * places a hint next to the relevant piece or widget, and advances when the blender, the lanes
     * or the tutorial pieces reach the state it waits for.
     */
    void tick(float dt) {
        if (GameMode.level.phase == 1) {
            if (GameMode.tutorialStep == 0) {
                Util.showLeft(18);
                GameMode.tutorialStep++;
                refresh();
            } else {
                // Step 1 teaches joining each type's two cells; the hint is sized 409 x 102 and
                // detached before being placed again.
                if (GameMode.tutorialStep == 1) {
                    Context.hint.bounds.width = 409;
                    Context.hint.bounds.height = 102;
                    Context.hint.detach();
                    if (dragged != null) {
                        // Hints sit centred 32 px above a piece: at worldX 300 and worldY 250 the
                        // hint goes to x 300 - 204 = 96 and y 250 - 102 - 32 = 116.
                        if (tutorialPieces[0].board.host == dragged && (tutorialPieces[0].flags & 0xf) == 0 && tutorialPieces[1].left == null) {
                            Context.hint.setText(AppletLoader.assets.getString(64), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[1].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[1].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                        if (tutorialPieces[2].board.host == dragged && (tutorialPieces[2].flags & 0xf) == 0 && tutorialPieces[3].left == null) {
                            Context.hint.setText(AppletLoader.assets.getString(64), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[3].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[3].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                    }
                    if ((tutorialPieces[1].flags & 0xf) == 0 && tutorialPieces[1].left != null && tutorialPieces[1].left != tutorialPieces[0]) {
                        Context.hint.setText(AppletLoader.assets.getString(66), true);
                        Context.hint.bounds.x = (int) (tutorialPieces[1].worldX - Context.hint.bounds.width * 0.5F);
                        Context.hint.bounds.y = (int) (tutorialPieces[1].worldY - Context.hint.bounds.height - 32.0F);
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        return;
                    }
                    if ((tutorialPieces[3].flags & 0xf) == 0 && tutorialPieces[3].left != null && tutorialPieces[3].left != tutorialPieces[2]) {
                        Context.hint.setText(AppletLoader.assets.getString(66), true);
                        Context.hint.bounds.x = (int) (tutorialPieces[3].worldX - Context.hint.bounds.width * 0.5F);
                        Context.hint.bounds.y = (int) (tutorialPieces[3].worldY - Context.hint.bounds.height - 32.0F);
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        return;
                    }
                    if ((tutorialPieces[0].flags & 0xf) == 0) {
                        if (tutorialPieces[0].left == tutorialPieces[1]) {
                            Context.hint.setText(AppletLoader.assets.getString(66), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[1].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[1].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                        if (tutorialPieces[0].right != tutorialPieces[1]) {
                            Context.hint.setText(AppletLoader.assets.getString(62), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[0].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[0].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                    }
                    if ((tutorialPieces[2].flags & 0xf) == 0) {
                        if (tutorialPieces[2].left == tutorialPieces[3]) {
                            Context.hint.setText(AppletLoader.assets.getString(66), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[3].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[3].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                        if (tutorialPieces[2].right != tutorialPieces[3]) {
                            Context.hint.setText(AppletLoader.assets.getString(62), true);
                            Context.hint.bounds.x = (int) (tutorialPieces[2].worldX - Context.hint.bounds.width * 0.5F);
                            Context.hint.bounds.y = (int) (tutorialPieces[2].worldY - Context.hint.bounds.height - 32.0F);
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            return;
                        }
                    }
                    // Both pairs joined: a customer is seated by briefly lifting introPhase, which
                    // spawnFromQueue otherwise honours, and given the recipe at [0][3], which
                    // pairs types 256 and 259.
                    if ((tutorialPieces[2].flags & 0xf) != 0 && (tutorialPieces[0].flags & 0xf) != 0) {
                        Util.showLeft(19);
                        GameMode.introPhase = false;
                        spawnFromQueue(true);
                        GameMode.introPhase = true;
                        GameMode.tutorialStep++;
                        Customer customer = this.blender.customers[0];
                        if (customer != null) {
                            customer.type = 3;
                            customer.setOrder(getRecipe(0, 3));
                        }
                    }
                    return;
                }
                // Step 2 waits until both types reach the blender lanes, pointing at the piece or,
                // while it is dragged, at the blender.
                if (GameMode.tutorialStep == 2) {
                    Widget arrow = Context.arrow;
                    arrow.detach();
                    Context.hint.detach();
                    int hasFirst = 0;
                    int hasSecond = 0;
                    for (int i = 0; i < 2; i++) {
                        if (this.blender.lanes[i].head != null) {
                            if (this.blender.lanes[i].head.type.id == 256) {
                                hasFirst = 1;
                            } else if (this.blender.lanes[i].head.type.id == 259) {
                                hasSecond = 1;
                            }
                        }
                    }
                    if (hasFirst == 0) {
                        if (tutorialPieces[0].board.host == dragged) {
                            Context.hint.setText(AppletLoader.assets.getString(72), false);
                            Context.hint.bounds.x = 0;
                            Context.hint.bounds.y = 12;
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            arrow.bounds.x = 51;
                            arrow.bounds.y = 25;
                            Context.arrowDirection = new Vec2(1.0F, 0.0F);
                            Context.arrowDirection.normalize();
                            AppletState.rootWidget.appendChild(arrow);
                            arrow.alpha = Context.hint.alpha;
                            return;
                        }
                        Context.hint.setText(AppletLoader.assets.getString(70), true);
                        Context.hint.bounds.x = (int) (tutorialPieces[0].worldX - Context.hint.bounds.width * 0.5F);
                        Context.hint.bounds.y = (int) (tutorialPieces[0].worldY - Context.hint.bounds.height - 32.0F);
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        return;
                    }
                    if (hasSecond == 0) {
                        if (tutorialPieces[2].board.host == dragged) {
                            Context.hint.setText(AppletLoader.assets.getString(72), false);
                            Context.hint.bounds.x = 0;
                            Context.hint.bounds.y = 16;
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            arrow.bounds.x = 51;
                            arrow.bounds.y = 25;
                            Context.arrowDirection = new Vec2(1.0F, 0.0F);
                            Context.arrowDirection.normalize();
                            AppletState.rootWidget.appendChild(arrow);
                            arrow.alpha = 255;
                            return;
                        }
                        Context.hint.setText(AppletLoader.assets.getString(71), true);
                        Context.hint.bounds.x = (int) (tutorialPieces[2].worldX - Context.hint.bounds.width * 0.5F);
                        Context.hint.bounds.y = (int) (tutorialPieces[2].worldY - Context.hint.bounds.height - 32.0F);
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        return;
                    }
                    GameMode.tutorialStep++;
                    return;
                }
                // Step 3 waits for the player to serve; step 4 waits for serving to finish.
                if (GameMode.tutorialStep == 3) {
                    if (this.blender.servingCustomer == null) {
                        Context.hint.setText(AppletLoader.assets.getString(73), true);
                        Context.hint.bounds.x = -12;
                        Context.hint.bounds.y = 320;
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        return;
                    }
                    GameMode.tutorialStep++;
                } else if (GameMode.tutorialStep == 4) {
                    Context.hint.detach();
                    if (this.blender.servingCustomer == null) {
                        GameMode.tutorialStep++;
                        Util.showLeft(20);
                    }
                } else if (GameMode.tutorialStep != 5) {
                    // Step 6 seats two customers the same way as step 1, both wanting the same
                    // recipe.
                    if (GameMode.tutorialStep == 6) {
                        GameMode.introPhase = false;
                        spawnFromQueue(true);
                        spawnFromQueue(true);
                        GameMode.introPhase = true;
                        Customer first = this.blender.customers[0];
                        if (first != null) {
                            first.type = 2;
                            first.setOrder(getRecipe(0, 3));
                        }
                        Customer second = this.blender.customers[1];
                        if (second != null) {
                            second.type = 3;
                            second.setOrder(getRecipe(0, 3));
                        }
                        GameMode.tutorialStep++;
                    } else if (GameMode.tutorialStep == 7) {
                        GameMode.autoAdvance = true;
                        GameMode.ready = false;
                        if (sprites.size() == 0 && !boardArea.head.next.lane.hasBlocks() && !boardArea.head.next.lane.isBusy()) {
                            GameMode.autoAdvance = false;
                            GameMode.tutorialStep++;
                        }
                    } else if (GameMode.tutorialStep == 8) {
                        Widget arrow = Context.arrow;
                        arrow.detach();
                        Context.hint.detach();
                        GameMode.ready = true;
                        Context.hint.setText(AppletLoader.assets.getString(74), false);
                        Context.hint.bounds.x = 280;
                        Context.hint.bounds.y = 392;
                        AppletState.rootWidget.appendChild(Context.hint);
                        Context.hint.update(0);
                        arrow.bounds.x = 51;
                        arrow.bounds.y = 25;
                        Context.arrowDirection = new Vec2(1.0F, 0.0F);
                        Context.arrowDirection.normalize();
                        AppletState.rootWidget.appendChild(arrow);
                        arrow.alpha = 255;
                        if (this.blender.lanes[0].count == 2 && this.blender.lanes[1].count == 2) {
                            GameMode.tutorialStep++;
                        }
                    } else if (GameMode.tutorialStep == 9) {
                        Widget arrow = Context.arrow;
                        arrow.detach();
                        Context.hint.detach();
                        GameMode.ready = true;
                        if (this.blender.lanes[0].arrivedCount > 0 && this.blender.lanes[1].arrivedCount > 0) {
                            Context.hint.setText(AppletLoader.assets.getString(75), false);
                            Context.hint.bounds.x = 280;
                            Context.hint.bounds.y = 392;
                            AppletState.rootWidget.appendChild(Context.hint);
                            Context.hint.update(0);
                            arrow.bounds.x = 320;
                            arrow.bounds.y = 400;
                            Context.arrowDirection = new Vec2(1.0F, 0.0F);
                            Context.arrowDirection.normalize();
                            AppletState.rootWidget.appendChild(arrow);
                            arrow.alpha = 255;
                        }
                        if (this.blender.customers[0] == null && this.blender.customers[1] == null) {
                            Context.hint.detach();
                            GameMode.tutorialStep++;
                            Util.showLeft(21);
                        }
                    }
                }
            }
        }
    }

    /**
     * Highlights the card for an upgrade flag; flag 0 yields a null card, meaning none.
     */
    static void setActiveButton(int flag, boolean resetFade) {
        setActiveButton(getUpgradeButton(flag), flag, resetFade);
    }

    /**
     * Same card again returns at once, so calling this every frame does not restart the fade. A
     * new card restarts the cross-fade; allowFlag is true only for an owned consumable, which
     * selects the card's alternate description.
     */
    static void setActiveButton(Widget button, int flag, boolean resetFade) {
        if (button == currentButton) {
            return;
        }
        fadedOut = false;
        currentButton = button;
        allowFlag = false;
        if (flag == 128) {
            allowFlag = GameState.hasUpgrade(128);
        } else if (flag == 256) {
            allowFlag = GameState.hasUpgrade(256);
        }
        if (resetFade) {
            fadeAmount = 0.0F;
        }
    }

    /**
     * Per-frame info panel for the hovered shop card. The panel fades out at 4 per second; on
     * reaching 0 it takes the texts of the current card and, with fadedOut now true, fades back in
     * until setActiveButton picks a different card.
     */
    static void updateButtonPanel(float dt) {
        if (SlotHighlight.lastHighlighted != null) {
            setActiveButton(SlotHighlight.lastHighlighted.upgrade, false);
        } else {
            setActiveButton(0, false);
        }
        float step = dt * 4.0F;
        Label title = (Label) AppletLoader.assets.findWidget(69, 856, 858);
        Label description = (Label) AppletLoader.assets.findWidget(69, 856, 859);
        Label status = (Label) AppletLoader.assets.findWidget(69, 856, 860);
        if (fadedOut) {
            fadeAmount += step;
            if (fadeAmount > 1.0F) {
                fadeAmount = 1.0F;
            }
        } else {
            fadeAmount -= step;
            if (fadeAmount < 0.0F) {
                // fully faded: swap in the texts of the newly hovered button
                fadeAmount = 0.0F;
                fadedOut = true;
                pendingTarget = currentButton;
                pendingAllowed = allowFlag;
                if (pendingTarget != null) {
                    title.setText(((Label) pendingTarget.firstChild.firstChild).text);
                    if (pendingAllowed && pendingTarget.firstChild.firstChild.nextSibling.firstChild != null) {
                        description.setText(((Label) pendingTarget.firstChild.firstChild.nextSibling.firstChild).text);
                    } else {
                        description.setText(((Label) pendingTarget.firstChild.firstChild.nextSibling).text);
                    }
                    // Status text priority: maxed, then unavailable (the web notice for price -1,
                    // string 77 otherwise), then unaffordable, then buyable.
                    if (isMaxed(SlotHighlight.lastHighlighted.upgrade)) {
                        status.setText(AppletLoader.assets.getString(76));
                    } else if (!isSupported(SlotHighlight.lastHighlighted.upgrade)) {
                        if (getPrice(SlotHighlight.lastHighlighted.upgrade) < 0) {
                            status.setText("Not available in web version!");
                        } else {
                            status.setText(AppletLoader.assets.getString(77));
                        }
                    } else if (!canAfford(SlotHighlight.lastHighlighted.upgrade)) {
                        status.setText(AppletLoader.assets.getString(78));
                    } else {
                        status.setText(AppletLoader.assets.getString(79));
                    }
                } else {
                    title.setText(AppletLoader.assets.getString(80));
                    description.setText(AppletLoader.assets.getString(81));
                    status.setText("");
                }
            }
        }
        // The panel's alpha follows the fade on a 0 to 256 scale.
        title.parent.alpha = (int) (fadeAmount * 256.0F);
    }

    void resetSelection() {
        selectedCard = null;
        super.resetCombo();
    }

    void showComboText() {}

    /**
     * Scales difficulty with elapsed minutes: timeScale is 1 + minutes * 0.5, speedScale is 1 +
     * minutes * rate, rate 0.25, 0.5 or 0.75 by start mode. Example: 120 s in mode 2 gives 2 for
     * both.
     */
    void updateDifficulty() {
        GameMode.timeScale = 1.0F;
        GameMode.timeScale += GameMode.elapsed / 60.0F * 0.5F;
        speedScale = 1.0F;
        float rate = 0.25F;
        if (Context.startMode == 2) {
            rate = 0.5F;
        } else if (Context.startMode == 3) {
            rate = 0.75F;
        }
        speedScale += GameMode.elapsed / 60.0F * rate;
        // Rush changes happen only on the frame a minute boundary is crossed and not while the
        // shop is open.
        int previousMinute = (int) (GameMode.previousElapsed / 60.0F);
        int minute = (int) (GameMode.elapsed / 60.0F);
        if (previousMinute != minute && !GameMode.shopOpen) {
            // every third minute switches the rush phase on or off
            int phase = minute % 3;
            // Minutes 2, 5, 8 and so on start a rush: fastMode is set and every seated or queued
            // customer above 0.59 patience drops to 0.59.
            if (phase == 2) {
                fastMode = true;
                for (int i = 0; i < 5; i++) {
                    Customer customer = blender.customers[i];
                    if (customer != null && customer.displayedPatience > 0.59F) {
                        customer.patience = 0.59F;
                        customer.displayedPatience = 0.59F;
                    }
                }
                for (Customer next = this.spawnQueue; next != null; next = next.nextSpawn) {
                    if (next.displayedPatience > 0.59F) {
                        next.patience = 0.59F;
                        next.displayedPatience = 0.59F;
                    }
                }
                Particle tween = SpecialEffects.createLabelFromBytes(AppletLoader.assets.getString(97), 0.0F, 1.0F, 320.0F, 160.0F, 1.0F, 2.0F, AppletLoader.assets.getFont(1));
                if (tween != null) {
                    tween.velX = 0.0F;
                    tween.velY = -2.0F;
                    tween.setDuration(4.0F);
                }
                return;
            }
            // Minutes 3, 6, 9 and so on end it: fastMode is cleared and queued customers get full
            // patience and three hearts back, while seated customers keep what they have.
            if (phase == 0) {
                fastMode = false;
                Particle tween = SpecialEffects.createLabelFromBytes(AppletLoader.assets.getString(98), 0.0F, 1.0F, 320.0F, 160.0F, 1.0F, 2.0F, AppletLoader.assets.getFont(1));
                if (tween != null) {
                    tween.velX = 0.0F;
                    tween.velY = -2.0F;
                    tween.setDuration(4.0F);
                }
                for (Customer next = this.spawnQueue; next != null; next = next.nextSpawn) {
                    next.patience = 1.0F;
                    next.displayedPatience = 1.0F;
                    next.lastHeartCount = 3;
                }
                return;
            }
        }
    }

    /**
     * Customer cap for update's seating, set by startLevel from upgrades 2048 and 4096.
     */
    static float maxSpawn = 3F;
    static float speedScale = 1.0F;
    /**
     * True during a rush and on levels whose enabled flag is set; new customers then start with
     * lower patience.
     */
    static boolean fastMode = false;
    int unlockMask = 7;
    /**
     * Whether power pieces can appear; startLevel sets it from the level owner or upgrade 256.
     */
    static boolean hasBonus = false;
    /**
     * Scales the power-piece chance; startLevel sets 0, or 0.1 with upgrade 256.
     */
    static float bonusScale = 1.0F;
    /**
     * Seconds without a fillable order, used by the idle hint in update.
     */
    static float idleTime;
    static int roundIndex;
    static boolean pendingAllowed = false;
    static boolean allowFlag = false;
    static Recipe pendingCard = null;
    static int cardCounter = 0;
    static Recipe selectedCard = null;
    /**
     * 0 for normal play, 1 while a free sample is held at the cursor.
     */
    int aimMode;
    /**
     * Seven per-customer-type stat slots filled by recordStat.
     */
    static CustomerStat[] stats = new CustomerStat[7];
    static float totalPaid = 0.0F;
    static float totalTips = 0.0F;
    static float totalOrderValue = 0.0F;
    static float elapsedTime = 0.0F;
    static int impatientServes = 0;
    static float spawnProgress = 0.1F;
    /**
     * goals[0] is the day's goal read by checkEnd and update; startLevel copies it from the level
     * owner.
     */
    static float[] goals = new float[3];
    /**
     * With pendingSlot non-negative, the customer at this position of the next fillSpawnQueue
     * batch gets the single recipe of pendingSlot's low byte.
     */
    static int forcedSlotA = -1;
    static int pendingSlot = -1;
    /**
     * Consumable counts saved at level start, restored when a locked or rush level ends.
     */
    static int savedFreeSamples = -1;
    static int modeFlags = 0;
    static int savedTurboCharges = -1;
    static int turnCount;
    static float matchGlow = 0.0F;
    /**
     * Upgrade chosen in tryUpgrade and bought by commitUpgrade; -1 when none.
     */
    static int pendingUpgrade = -1;
    /**
     * 0 when no radio is running; otherwise ramps up to 1 once a radio bonus is cleared.
     */
    static float radioPower = 0.0F;
    static float warnTimer = 0.0F;
    static Recipe voidRecipe = new Recipe();
    static boolean shopPending = false;
    /**
     * goalMet marks a won day; nextDayPending asks update to restart it; resuming tells startLevel
     * the restart keeps stats.
     */
    static boolean goalMet = false;
    static boolean nextDayPending = false;
    static boolean resuming = false;
    static int daysCompleted = 0;
    /**
     * 10 x 10 table of offered recipes indexed by the low bytes of two ingredient ids, filled
     * symmetrically by addRecipe.
     */
    static Recipe[][] recipeTable;
    static float customerTraits[][] = {
            {
                    2.0F, 2.0F
            }, {
                    1.5F, 1.5F
            }, {
                    1.0F, 1.0F
            }, {
                    0.5F, 0.5F
            }, {
                    1.5F, 1.0F
            }, {
                    0.5F, 1.5F
            }, {
                    1.0F, 0.5F
            }
    };
    static {
        // Every stat slot gets an object here, so resetStats and recordStat can write into them.
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new CustomerStat();
        }

        recipeTable = new Recipe[10][10];
    }
    /**
     * Cross-fade state for the shop info panel: fadedOut means the texts have been swapped and the
     * panel is fading back in.
     */
    static boolean fadedOut = false;
    static float fadeAmount = 0.0F;
    static Widget pendingTarget = null;
    static Widget currentButton = null;
    static GridNode tutorialPieces[] = new GridNode[4];
    /**
     * Scratch entries reused by createDefaultSprite; initRecipes fills all 50.
     */
    static Candidate candidatePool[] = new Candidate[50];

}

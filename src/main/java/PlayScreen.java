import java.awt.Rectangle;

public class PlayScreen extends Screen {
    static int[][] hitCounts = new int[10][5];
    Customer waitingHead;
    MatchScreen arena = null;
    Customer spawnQueue = null;
    float spawnTimer;
    boolean hasTarget = false;

    static Card[] cardTemplates = new Card[30];

    static int toFlag(int flag) {
        if (flag < 256 || flag > 1033) {
            return 0;
        }
        return 1 << (flag & 0xFF);
    }

    static Card getCell(int row, int col) {
        return grid[row][col];
    }

    static Card getDiagonalCell(int index) {
        return grid[index][index];
    }

    static Card pickRandomInRow(int row) {
        int count = 0;
        for (int col = 0; col < 10; col++) {
            if (grid[row][col] != null) {
                count++;
            }
        }
        if (count > 0) {
            int pick = Rng.a(count);
            for (int col = 0; col < 10; col++) {
                if (grid[row][col] != null) {
                    if (pick == 0) {
                        return grid[row][col];
                    }
                    pick--;
                }
            }
            return null;
        }
        return null;
    }

    static Card pickRandomDiagonal() {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if (grid[i][i] != null) {
                count++;
            }
        }
        if (count > 0) {
            int pick = Rng.a(count);
            for (int i = 0; i < 10; i++) {
                if (grid[i][i] != null) {
                    if (pick == 0) {
                        return pickRandomInRow(i);
                    }
                    pick--;
                }
            }
            return null;
        }
        return null;
    }

    static void placeCard(int index) {
        Card card = cardTemplates[index];
        int first = card.e[0] & 0xFF;
        int second = first;
        if (card.g > 1) {
            second = card.e[1] & 0xFF;
        }
        grid[first][second] = card;
        grid[second][first] = card;
    }

    static void clearRowCol(int index) {
        for (int i = 0; i < 10; i++) {
            grid[index][i] = null;
            grid[i][index] = null;
        }
    }

    static void resetGrid() {
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 10; col++) {
                grid[row][col] = null;
            }
        }
        placeCard(0);
        placeCard(1);
        placeCard(2);
        placeCard(3);
        placeCard(4);
        placeCard(5);
        placeCard(6);
        placeCard(7);
        placeCard(8);
        placeCard(9);
        placeCard(10);
        placeCard(11);
        placeCard(12);
        placeCard(13);
        placeCard(14);
        placeCard(15);
        placeCard(16);
        placeCard(17);
        placeCard(18);
        placeCard(19);
        placeCard(20);
        placeCard(21);
        placeCard(22);
        placeCard(23);
        if (GameState.hasFlag(1)) {
            placeCard(24);
        }
        if (GameState.hasFlag(2)) {
            placeCard(25);
        }
        if (GameState.hasFlag(4)) {
            placeCard(26);
        }
        if (GameState.hasFlag(8)) {
            placeCard(27);
        }
        if (GameState.hasFlag(16)) {
            placeCard(28);
        }
        if (GameState.hasFlag(32)) {
            placeCard(29);
        }
    }

    static void initCards() {
        for (int i = 0; i < 50; i++) {
            candidatePool[i] = new Candidate();
        }
        nullCard.i = false;
        nullCard.a("Void", 2, 0);
        nullCard.a(0, 256, 1);
        nullCard.a(1, 256, 1);
        for (int i = 0; i < 30; i++) {
            cardTemplates[i] = new Card();
        }
        int idx = 0;
        cardTemplates[idx].a(AppletLoader.engine.e(32), 1, 0);
        cardTemplates[idx].a(0, 256, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(33), 1, 0);
        cardTemplates[idx].a(0, 257, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(34), 1, 0);
        cardTemplates[idx].a(0, 258, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(35), 1, 0);
        cardTemplates[idx].a(0, 259, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(36), 1, 0);
        cardTemplates[idx].a(0, 260, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(37), 1, 0);
        cardTemplates[idx].a(0, 261, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(38), 1, 0);
        cardTemplates[idx].a(0, 262, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(39), 1, 0);
        cardTemplates[idx].a(0, 519, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(40), 1, 0);
        cardTemplates[idx].a(0, 776, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(41), 1, 0);
        cardTemplates[idx].a(0, 1033, 2);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(42), 2, 0);
        cardTemplates[idx].a(0, 259, 1);
        cardTemplates[idx].a(1, 256, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(43), 2, 0);
        cardTemplates[idx].a(0, 257, 1);
        cardTemplates[idx].a(1, 261, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(44), 2, 0);
        cardTemplates[idx].a(0, 519, 1);
        cardTemplates[idx].a(1, 261, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(45), 2, 0);
        cardTemplates[idx].a(0, 260, 1);
        cardTemplates[idx].a(1, 776, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(46), 2, 0);
        cardTemplates[idx].a(0, 259, 1);
        cardTemplates[idx].a(1, 260, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(47), 2, 0);
        cardTemplates[idx].a(0, 259, 1);
        cardTemplates[idx].a(1, 262, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(48), 2, 0);
        cardTemplates[idx].a(0, 258, 1);
        cardTemplates[idx].a(1, 262, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(49), 2, 0);
        cardTemplates[idx].a(0, 256, 1);
        cardTemplates[idx].a(1, 258, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(50), 2, 0);
        cardTemplates[idx].a(0, 1033, 1);
        cardTemplates[idx].a(1, 258, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(51), 2, 0);
        cardTemplates[idx].a(0, 1033, 1);
        cardTemplates[idx].a(1, 260, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(52), 2, 0);
        cardTemplates[idx].a(0, 1033, 1);
        cardTemplates[idx].a(1, 519, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(53), 2, 0);
        cardTemplates[idx].a(0, 261, 1);
        cardTemplates[idx].a(1, 260, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(54), 2, 0);
        cardTemplates[idx].a(0, 258, 1);
        cardTemplates[idx].a(1, 776, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(55), 2, 0);
        cardTemplates[idx].a(0, 257, 1);
        cardTemplates[idx].a(1, 519, 1);
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(56), 2, 0);
        cardTemplates[idx].a(0, 256, 1);
        cardTemplates[idx].a(1, 260, 1);
        cardTemplates[idx].j += 2.0F;
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(57), 2, 0);
        cardTemplates[idx].a(0, 257, 1);
        cardTemplates[idx].a(1, 259, 1);
        cardTemplates[idx].j += 2.0F;
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(58), 2, 0);
        cardTemplates[idx].a(0, 519, 1);
        cardTemplates[idx].a(1, 256, 1);
        cardTemplates[idx].j += 4.0F;
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(59), 2, 0);
        cardTemplates[idx].a(0, 776, 1);
        cardTemplates[idx].a(1, 259, 1);
        cardTemplates[idx].j += 4.0F;
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(60), 2, 0);
        cardTemplates[idx].a(0, 261, 1);
        cardTemplates[idx].a(1, 776, 1);
        cardTemplates[idx].j += 6.0F;
        idx++;
        cardTemplates[idx].a(AppletLoader.engine.e(61), 2, 0);
        cardTemplates[idx].a(0, 262, 1);
        cardTemplates[idx].a(1, 257, 1);
        cardTemplates[idx].j += 6.0F;
        idx++;
    }

    PlayScreen() {
        waitingHead = null;
        initCards();
    }

    void cleanup() {
        super.cleanup();
        if (arena != null) {
            arena.d();
            arena = null;
        }
        while (spawnQueue != null) {
            Customer next = spawnQueue.g;
            spawnQueue.f();
            spawnQueue = next;
        }
        PresetQueue.b();
    }

    static int getCooldownMs(int flag) {
        int ms = -1;
        switch (flag) {
            case 1:
                ms = 250;
                break;

            case 2:
                ms = 500;
                break;

            case 4:
                ms = 750;
                break;

            case 8:
                ms = -1;
                break;

            case 16:
                ms = -1;
                break;

            case 32:
                ms = -1;
                break;

            case 64:
                ms = 1000;
                break;

            case 128:
                if (GameState.powerTimer >= 0) {
                    ms = (10 - GameState.powerTimer) * 5;
                    break;
                }
                ms = 150;
                break;

            case 256:
                if (GameState.pendingPower >= 0) {
                    ms = (10 - GameState.pendingPower) * 5;
                    break;
                }
                ms = 500;
                break;

            case 512:
                ms = 500;
                break;

            case 1024:
                ms = -1;
                break;

            case 2048:
                ms = 750;
                break;

            case 4096:
                ms = -1;
                break;
        }
        return ms;
    }

    void initRound() {
        setActiveButton(0, true);
        setActiveButton(0, true);

        setUpgradeLabel(1, getCooldownMs(1));
        setUpgradeLabel(2, getCooldownMs(2));
        setUpgradeLabel(4, getCooldownMs(4));
        setUpgradeLabel(8, getCooldownMs(8));
        setUpgradeLabel(16, getCooldownMs(16));
        setUpgradeLabel(32, getCooldownMs(32));
        setUpgradeLabel(64, getCooldownMs(64));
        setUpgradeLabel(128, getCooldownMs(128));
        setUpgradeLabel(256, getCooldownMs(256));
        setUpgradeLabel(512, getCooldownMs(512));
        setUpgradeLabel(1024, getCooldownMs(1024));
        setUpgradeLabel(2048, getCooldownMs(2048));
        setUpgradeLabel(4096, getCooldownMs(4096));

        Util.showLeft(7);

        String scoreText = Util.formatNumber(GameState.getScore());
        ((Label) AppletLoader.engine.a(69, 738)).a(scoreText);
        GameState3.awaitingInput = true;
        refreshUpgradeButtons(100.0F);
    }

    void updateUpgrade(int id, boolean on, float dt) {
        int step = 1;
        Widget button = getUpgradeButton(id);
        if (step == 0) {
            float alpha = (float) button.a / 256F - dt * 4F;
            if (alpha < 0.0F) {
                alpha = 0.0F;
            }
            button.a = (int) (alpha * 256F);
        } else {
            button.a = 256;
        }
    }

    static boolean isMaxed(int flag) {
        if (flag == 128) {
            return GameState.powerTimer == 10;
        }
        if (flag == 256) {
            return GameState.pendingPower == 10;
        }
        return GameState.hasFlag(flag);
    }

    static boolean isSupported(int flag) {
        switch (flag) {
            case 1:
                return true;

            case 2:
                return GameState.hasFlag(1);

            case 4:
                return GameState.hasFlag(2);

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

    static boolean canAfford(int flag) {
        return GameState.getScore() >= getCooldownMs(flag);
    }

    void refreshUpgradeButtons(float dt) {
        String scoreText = Util.formatNumber(GameState.getScore());
        ((Label) AppletLoader.engine.a(69, 738)).a(scoreText);
        updateUpgrade(128, GameState.powerTimer < 10, dt);
        updateUpgrade(256, GameState.pendingPower < 10, dt);
        updateUpgrade(1, !GameState.hasFlag(1), dt);
        updateUpgrade(2, !GameState.hasFlag(2), dt);
        updateUpgrade(4, !GameState.hasFlag(4), dt);
        updateUpgrade(8, !GameState.hasFlag(8), dt);
        updateUpgrade(16, !GameState.hasFlag(16), dt);
        updateUpgrade(32, !GameState.hasFlag(32), dt);
        updateUpgrade(64, !GameState.hasFlag(64), dt);
        updateUpgrade(512, !GameState.hasFlag(512), dt);
        updateUpgrade(1024, !GameState.hasFlag(1024), dt);
        updateUpgrade(2048, !GameState.hasFlag(2048), dt);
        updateUpgrade(4096, !GameState.hasFlag(4096), dt);
        updateButtonPanel(dt);
    }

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
            return AppletLoader.engine.a(69, index);
        } else {
            return null;
        }
    }

    void setUpgradeLabel(int flag, int cooldown) {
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
            Label label = (Label) AppletLoader.engine.a(69, index).h.h.y.y;
            String cost;
            if (cooldown >= 0) {
                cost = Util.formatNumber(cooldown);
            } else {
                cost = "LOCKED";
            }
            label.a(cost);
        }
    }

    void tryUpgrade(int flag) {
        if (isMaxed(flag) || !isSupported(flag) || !canAfford(flag)) {
            return;
        }
        pendingCardId = -1;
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
                flagOn = GameState.hasFlag(128);
                break;

            case 256:
                index = 826;
                flagOn = GameState.hasFlag(256);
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
            pendingCardId = flag;
            Widget card = AppletLoader.engine.a(69, index).h;
            Label label1 = (Label) card.h;
            Label label2 = (Label) card.h.y;
            if (flagOn) {
                label2 = (Label) label2.h;
            }
            Label label3 = (Label) card.h.y.y;
            Label lbl1 = (Label) AppletLoader.engine.a(68, 713);
            Label lbl2 = (Label) AppletLoader.engine.a(68, 714);
            Label lbl3 = (Label) AppletLoader.engine.a(68, 716);
            lbl1.a(label1.C);
            lbl2.a(label2.C);
            lbl3.a(label3.C);
            Util.showLeft(8);
        }
    }

    void commitUpgrade() {
        SoundLibrary.a(SoundLibrary.spend);
        GameState.buyItem(pendingCardId);
        if (pendingCardId == 512) {
            boardArea.firstBoard.A = true;
            SoundLibrary.a(SoundLibrary.motor);
        } else if (pendingCardId == 1024) {
            boardArea.m.A = true;
            SoundLibrary.a(SoundLibrary.motor);
        }
        pendingCardId = -1;
    }

    void handleCommand(int command) {
        switch (command) {
            case 0:
                Context.a();
                if (GameState3.level.n) {
                    SpecialEffects.a((float) Rng.d.k.x, (float) Rng.d.k.y);
                    return;
                }
                if (GameState3.isTimedOut()) {
                    Device.j.a(12);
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
                if (GameState3.isEnded()) {
                    if (Device.savedScreen != null) {
                        Util.showLeft(3);
                    } else {
                        Device.a(0, null);
                    }
                } else {
                    Util.showLeft(12);
                    resuming = true;
                    beginLevel(GameState3.level);
                    // restart from the beginning of the current minute
                    int elapsedSec = ((int) GameState3.elapsed / 60) * 60;
                    setupTutorial(GameState3.level.k);
                    GameState3.previousElapsed = elapsedSec;
                    GameState3.elapsed = elapsedSec;
                }
                break;

            case 28:
                commitUpgrade();
                break;

            case 31:
                if (finished) {
                    SpecialEffects.a(10000F);
                    if (dragged != null) {
                        for (Board board = dragged.firstBoard; board != null; board = board.p) {
                            for (GridNode node = board.e; node != null; node = node.c) {
                                node.drawIcon(0.0F);
                            }

                        }

                        dragged.d();
                        dragged = null;
                    }
                    for (Board board = boardArea.firstBoard; board != null; board = board.p) {
                        float scale = 1.0F;
                        float step = 1.0F / (float) board.u;
                        for (GridNode node = board.e; node != null; node = board.e) {
                            node.drawIcon(scale * 0.5F);
                            board.a(node, true);
                            node.b();
                            scale -= step;
                        }

                    }

                }
                break;

            case 41:
                if (GameState3.stopped || GameState.powerTimer <= 0) {
                    break;
                }
                if (GameState.powerTimer > 0) {
                    if (aimMode == 1) {
                        aimMode = 0;
                    } else {
                        aimMode = 1;
                    }
                }
                break;

            case 40:
                if (GameState3.stopped || GameState.pendingPower <= 0) {
                    break;
                }
                if ((arena.G & 1) != 0) {
                    break;
                }
                arena.G |= 1;
                GameState.pendingPower--;
                Beam beam = new Beam(32F, 400F, 64F, 288F, 64F, 0.0F, false);
                EffectLayers.dispatchPointer(beam, 6, true);
                if (arena.N != null) {
                    beam.i = 1.0F;
                    Widget anchor = AppletLoader.engine.c(57);
                    beam.n = anchor.v.x + anchor.d.a * 0.5F;
                    beam.e = anchor.v.y + anchor.d.b * 0.5F;
                }
                break;

            case 59:
                GameState3.introTicks++;
                break;

            case 60:
                Device.a(0, null);
                break;

            case 33:
                if (arena.H == null && waitingHead == null && (!GameState3.introPhase || GameState3.introTicks >= 7) && !GameState3.stopped) {
                    arena.k();
                }
                break;

            case 63:
                GameScreen.exitRequested = false;
                restartRequested = true;
                Device.a(2, GameState3.level);
                break;

            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
                if (GameState3.stopped || !GameState3.ready) {
                    break;
                }
                Board lastBoard = boardArea.b(command - 34);
                if (!lastBoard.A || !lastBoard.k.b() || lastBoard.k.e()) {
                    break;
                }
                lastBoard.k.a();
                if (!boardArea.p) {
                    lastBoard.k.b(drawNextCard());
                }
                break;

            case 61:
                Context.b.g = new Vec2(0.0F, 1.0F);
                Context.b.g.c();
                break;

            case 78:
                Device.j.a(63);
                break;

            case 98:
                Device.a(0, null);
                break;

            case 99:
                if (Device.savedScreen != null) {
                    Device.a(Device.savedScreen);
                }
                break;

            case 103:
                Context.n = false;
                if (GameState3.freezeTimer > 0.0F) {
                    GameState3.freezeTimer = 0.01F;
                }
                if (finished) {
                    finished = false;
                    exitRequested = true;
                    return;
                }
                break;
        }
    }

    void syncSlotsFromSave() {
        if (GameState3.level.n) {
            GameState.powerTimer = reserveSlot;
            GameState.pendingPower = savedSlots;
        } else if (fastMode) {
            GameState.pendingPower = savedSlots;
        }
    }

    boolean checkRoundEnd() {
        if (!GameState3.isCountdownDone()) {
            return false;
        }
        if (!GameState3.isEnded()) {
            if (GameState3.isOutOfTime()) {
                if (GameState3.level.n) {
                    GameState.powerTimer = reserveSlot;
                    GameState.pendingPower = savedSlots;
                } else if (fastMode) {
                    GameState.pendingPower = savedSlots;
                }
                onGoalReached();
                return true;
            }
            if (GameState3.timeLeft == 0.0F) {
                if (arena.h() > 0) {
                    return false;
                }
                if (GameState3.level.n) {
                    GameState.powerTimer = reserveSlot;
                    GameState.pendingPower = savedSlots;
                }
                if (Context.m.g >= energyLevels[0]) {
                    onGoalReached();
                } else {
                    onFail();
                }
                return true;
            }
            return false;
        }
        checkLose();
        return true;
    }

    void updateFrame(float dt) {
        GameState.score = Context.m.g;
        if (exitRequested) {
            resuming = true;
            restartRequested = true;
            beginLevel(GameState3.level);
            return;
        }
        Feeder target = null;
        Widget hitButton = Device.c.b(Rng.d.k);
        if (hitButton != null) {
            switch (hitButton.x) {
                case 34:
                    target = (Feeder) boardArea.b(0).k;
                    break;

                case 35:
                    target = (Feeder) boardArea.b(1).k;
                    break;

                case 36:
                    target = (Feeder) boardArea.b(2).k;
                    break;

                case 37:
                    target = (Feeder) boardArea.b(3).k;
                    break;

                case 38:
                    target = (Feeder) boardArea.b(4).k;
                    break;

                case 39:
                    target = (Feeder) boardArea.b(5).k;
                    break;
            }
        }
        for (Board board = boardArea.firstBoard; board != null; board = board.p) {
            ((Feeder) board.k).m = false;
        }

        if (target != null && target.b() && !target.e()) {
            target.m = true;
        }
        for (Board board = boardArea.firstBoard; board != null; board = board.p) {
            Feeder feeder = (Feeder) board.k;
            if (!feeder.m) {
                feeder.e -= 4F * dt;
                if (feeder.e < 0.0F) {
                    feeder.e = 0.0F;
                }
            } else {
                feeder.e += 4F * dt;
                if (feeder.e > 1.0F) {
                    feeder.e = 1.0F;
                }
            }
        }

        if (spawnProgress < 1.0F) {
            spawnProgress += 0.008333334F * dt;
        }
        if (GameState.isFlagClear(1)) {
            for (Board board = boardArea.firstBoard; board != null; board = board.p) {
                if (board.i <= 0.0F) {
                    continue;
                }
                GameState.setFlag(1);
                GameState3.stopped = true;
                Util.showLeft(11);
                SoundLibrary.a(SoundLibrary.g);
                break;
            }

        }
        String moneyText = Util.formatMoney((float) Context.m.g);
        if (!GameState3.awaitingInput) {
            ((Label) AppletLoader.engine.a(67, 701)).a(moneyText);
        }
        int firstEnergy = 0;
        if (!GameState3.awaitingInput) {
            moneyText = Util.formatMoney(energyLevels[firstEnergy]);
        }
        ((Label) AppletLoader.engine.a(67, 704)).a(moneyText);
        String timeText = Util.formatTime(Context.a.g);
        ((Label) AppletLoader.engine.a(67, 710)).a(timeText);
        (AppletLoader.engine.c(55)).a(!arena.P && !arena.L);
        Widget panel1 = AppletLoader.engine.c(64);
        panel1.d.d = 0;
        panel1.d.c = 0;
        panel1.a((int) (dt * 1000F));
        Widget panel2 = panel1.b(684);
        arena.A = (panel2.v.x + (float) panel2.d.a * 0.5F) - 20F;
        arena.y = panel2.v.y + panel2.d.b;
        if (GameState.powerTimer >= 0) {
            AppletLoader.engine.c(62).p |= 1;
            Widget h = AppletLoader.engine.a(62, 670).h;
            Widget h1 = AppletLoader.engine.a(62, 657).h;
            int litCount = GameState.powerTimer;
            if (aimMode == 1) {
                litCount--;
            }
            int i;
            for (i = 0; i < litCount; i++) {
                h.p |= 1;
                h = h.y;
                h1.p |= 1;
                h1 = h1.y;
            }

            for (; i < 10; i++) {
                h.p &= -2;
                h = h.y;
                h1.p &= -2;
                h1 = h1.y;
            }

        } else if (GameState3.awaitingInput) {
            AppletLoader.engine.a(62, 655).a = 256;
        }
        if (GameState.pendingPower >= 0) {
            if (GameState.pendingPower > 10) {
                GameState.pendingPower = 10;
            }
            AppletLoader.engine.c(61).p |= 1;
            Widget h = AppletLoader.engine.a(61, 642).h;
            Widget h1 = AppletLoader.engine.a(61, 630).h;
            int powerCount = GameState.pendingPower;
            int i;
            for (i = 0; i < powerCount; i++) {
                if (Rng.d() < 0.1F) {
                    SpecialEffects.spawnBurst(SpecialEffects.dust, h.v.x + (float) h.d.a * 0.5F, h.v.y, 32F, 10F, 1.5F);
                }
                h.p |= 1;
                h = h.y;
                h1.p |= 1;
                h1 = h1.y;
            }

            for (; i < 10; i++) {
                h.p &= -2;
                h = h.y;
                h1.p &= -2;
                h1 = h1.y;
            }

        } else if (GameState3.awaitingInput) {
            AppletLoader.engine.a(61, 628).a = 256;
        }
        if (GameState3.awaitingInput) {
            AppletLoader.engine.c(144).a();
            AppletLoader.engine.c(65).p &= -2;
            (AppletLoader.engine.c(55)).p &= -4;
            AppletLoader.engine.c(81).a();
            refreshUpgradeButtons(dt);
            for (Board board = boardArea.firstBoard; board != null; board = board.p) {
                if (board.A) {
                    board.k.i += dt * 2.0F;
                    if (board.k.i >= 1.0F) {
                        board.k.i = 1.0F;
                    }
                }
            }

            for (int i = 0; i < 5; i++) {
                if (arena.J[i] != null) {
                    arena.J[i].a(dt, arena.J[i].P);
                    arena.J[i].v = 1.0F;
                    arena.J[i].B = 1.0F;
                }
            }

            if (GameState3.freezeTimer <= 0.0F) {
                GameState3.stopped = true;
                SpecialEffects.a(dt);
            }
            return;
        }
        AppletLoader.engine.c(65).p |= 1;
        (AppletLoader.engine.c(55)).p |= 3;
        if (GameState3.countdown > 0.0F) {
            return;
        }
        if (Device.b.f) {
            return;
        }
        if (!GameState3.introPhase && !GameState3.isEnded() && GameState3.timeLeft > 0.0F && !GameState3.stopped && GameState.isFlagClear(1024)) {
            for (int i = 0; i < 10; i++) {
                hitCounts[i][0] = 0;
                hitCounts[i][1] = 0;
                hitCounts[i][2] = 0;
                hitCounts[i][3] = 0;
                hitCounts[i][4] = 2;
            }

            for (Board board = boardArea.firstBoard; board != null; board = board.p) {
                for (GridNode node = board.e; node != null; node = node.c) {
                    switch (node.A.f) {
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
                            hitCounts[node.A.f & 0xff][node.A.r]++;
                            hitCounts[node.A.f & 0xff][4] = node.A.v.p;
                            break;
                    }
                }
            }

            if (dragged != null) {
                for (Board board = dragged.firstBoard; board != null; board = board.p) {
                    for (GridNode node = board.e; node != null; node = node.c) {
                        switch (node.A.f) {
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
                                hitCounts[node.A.f & 0xff][node.A.r]++;
                                hitCounts[node.A.f & 0xff][4] = node.A.v.p;
                                break;
                        }
                    }
                }

            }
            for (int i = 0; i < 2; i++) {
                for (Spark spark = arena.S[i].a; spark != null; spark = spark.d) {
                    Bitmap bmp = spark.p;
                    if (bmp == null) {
                        continue;
                    }
                    switch (bmp.n) {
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
                            for (int j = 0; j < bmp.p && j < 4; j++) {
                                hitCounts[bmp.n & 0xff][j]++;
                            }

                            hitCounts[bmp.n & 0xff][4] = bmp.p;
                            break;
                    }
                }

            }

            for (int i = 0; i < 10; i++) {
                int minCount = 0x989680;
                for (int j = 0; j < hitCounts[i][4]; j++) {
                    if (hitCounts[i][j] < minCount) {
                        minCount = hitCounts[i][j];
                    }
                }

                hitCounts[i][0] = minCount;
            }
            int anyMet = 0;
            for (int i = 0; i < arena.F; i++) {
                Customer cust = arena.J[i];
                if (cust == null) {
                    continue;
                }
                Card want = cust.d;
                if (want == null) {
                    continue;
                }
                int k;
                for (k = 0; k < want.g && hitCounts[want.e[k] & 0xff][0] >= want.c[k]; k++) {
                }
                if (k == want.g) {
                    anyMet = 1;
                    break;
                }
            }

            if (anyMet != 0) {
                idleTime = 0.0F;
            } else {
                idleTime += dt;
            }
            if (idleTime > 5F) {
                GameState.setFlag(1024);
                Context.a(-1);
                Context.a(37);
                SoundLibrary.a(SoundLibrary.g);
                Util.showLeft(5);
                return;
            }
        }
        if (shakeAmount > 0.0F) {
            shakeAmount += dt;
            if (shakeAmount > 1.0F) {
                shakeAmount = 1.0F;
                warnTimer -= dt;
                if (!GameState3.stopped && warnTimer < 0.0F) {
                    warnTimer = 0.5F;
                    EffectLayers.dispatchPointer(new FloatingIcon(0.0F, 560F, 128F, 50F), 1, true);
                }
            }
        }
        (AppletLoader.engine.a(81, 891)).a = (int) (shakeAmount * 255F);
        Board.d();
        float pointerX = (float) Rng.d.k.x;
        float pointerY = (float) Rng.d.k.y;
        onPointer(pointerX, pointerY);
        boolean canSpawn = arena.i() > 0 && !arena.L;
        boolean blocked = canSpawn && arena.W || arena.M != 0.0F;
        if (canSpawn && !blocked && waitingHead != null && arena.H == null) {
            arena.select(waitingHead);
            waitingHead = waitingHead.c;
        }
        int queued = 0;
        for (Customer c = waitingHead; c != null; c = c.c) {
            queued++;
        }

        if (arena.H != null) {
            queued++;
        }
        if (queued >= arena.K) {
            canSpawn = false;
        }
        if (aimMode != 0) {
            if ((Rng.d.d & 4) != 0) {
                Rng.d.d &= -5;
                aimMode = 0;
            } else if ((Rng.d.d & 1) != 0) {
                Rng.d.d &= -2;
                for (int i = 0; i < 5; i++) {
                    Customer cust = arena.J[i];
                    if (cust == null) {
                        continue;
                    }
                    int bonus = (int) (5F * (1.0F - cust.D));
                    if (cust.A) {
                        if (bonus > 0) {
                            String bonusText = (new StringBuffer()).append("+").append(Integer.toString(bonus)).toString();
                            SoundLibrary.a(SoundLibrary.p[3]);
                            cust.a(5F);
                            EffectLayers.dispatchPointer(new FloatingText(bonusText, 0.0F, (cust.P + 10F) * 0.8F, (cust.O + 50F) * 0.8F, AppletLoader.engine.a(1)), 6, true);
                            GameState.powerTimer--;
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
            if ((Rng.d.d & 1) != 0) {
                Customer picked = null;
                if (GameState3.introPhase && GameState3.introTicks != 3 && GameState3.introTicks != 9) {
                    canSpawn = false;
                }
                if (canSpawn) {
                    picked = arena.c(pointerX, pointerY);
                    if (picked != null && picked.arrived && picked.b) {
                        Customer scan;
                        for (scan = waitingHead; scan != null && picked != scan; scan = scan.c) {
                        }
                        if (scan == null) {
                            if (waitingHead != null) {
                                Customer last;
                                for (last = waitingHead; last.c != null; last = last.c) {
                                }
                                last.c = picked;
                            } else {
                                waitingHead = picked;
                            }
                        }
                    }
                }
                if (picked == null && Board.j != null) {
                    Rng.d.d &= -2;
                    if (!GameState3.L) {
                        dragged = Board.j.b(pointerX, pointerY);
                        dragged.A = pointerX;
                        dragged.y = pointerY;
                        if (dragged != null) {
                            dragged.l = this;
                            SoundLibrary.a(SoundLibrary.r);
                            dragged.e = boardArea.e;
                            dragged.w = (float) dragged.columnCount * GridNode.s + (float) (dragged.columnCount - 1) * dragged.e;
                            this.hasTarget = true;
                            for (Board board = dragged.firstBoard; board != null && this.hasTarget; board = board.p) {
                                for (GridNode node = board.s; node != null; node = node.E) {
                                    if ((node.v & 0x8000) != 0) {
                                        continue;
                                    }
                                    this.hasTarget = false;
                                    break;
                                }

                            }

                        }
                    }
                }
            }
        } else if ((Rng.d.n & 1) != 0) {
            Rng.d.n &= -2;
            boolean dropped;
            if (!arena.canFit(dragged) || dragged.A >= 116F) {
                dropped = boardArea.a(pointerX, pointerY, dragged);
            } else {
                dropped = arena.dropFalling(pointerX, pointerY, dragged);
            }
            if (dropped) {
                dragged.d();
                dragged = null;
                arena.setActive(false, false);
            }
        }
        if (dragged == null) {
            int allSet = 1;
            for (int i = 0; i < 2; i++) {
                if (arena.M != 1.0F || arena.V != null || arena.S[i].g < 0 || arena.S[i].f != arena.S[i].j) {
                    allSet = 0;
                    break;
                }
            }
            if (allSet != 0 && !finished && !exitRequested && !resuming) {
                SoundLibrary.a(SoundLibrary.o);
            }
            arena.setActive(false, false);
        } else if (!arena.L && this.hasTarget && arena.canFit(dragged)) {
            if (arena.H == null && this.waitingHead == null) {
                if (dragged.A < 145F) {
                    arena.setActive(true, false);
                    if (arena.M == 0.0F && !finished && !exitRequested && !resuming) {
                        SoundLibrary.a(SoundLibrary.o);
                    }
                } else {
                    arena.setActive(false, false);
                }
            } else {
                arena.setActive(false, false);
            }
        }
        int needRefill = 0;
        for (int i = 0; i < 2; i++) {
            if (arena.S[i].f != arena.S[i].j) {
                if (arena.M == 0.0F && !finished && !exitRequested && !resuming) {
                    SoundLibrary.a(SoundLibrary.o);
                }
                needRefill = 1;
                break;
            }
        }
        if (needRefill != 0) {
            arena.setActive(true, false);
        }
        arena.g();
        int allDone = 0;
        int active = 0;
        for (int i = 0; i < 5; i++) {
            if (arena.J[i] != null) {
                active++;
                if (arena.J[i].arrived) {
                    allDone = 1;
                }
            }
        }

        if (active == 0) {
            allDone = 1;
        }
        Context.o.g = allDone == 0;
        updateCardsAndBoard(dt);
        if (!boardArea.a(dt)) {
            onFail();
        }
        if (dragged != null) {
            dragged.A = Rng.d.k.x + dragged.c;
            dragged.y = Rng.d.k.y + dragged.b;
            dragged.a(dt);
        }
        if (GameState3.isEnded()) {
            (AppletLoader.engine.c(61)).x = -1;
            (AppletLoader.engine.c(62)).x = -1;
            aimMode = 0;
            return;
        }
        if (energyLevels[0] == 0.0F && !finished) {
            finished = true;
            Context.a(-1);
            Context.a(70);
            SoundLibrary.a(SoundLibrary.g);
            Util.showLeft(5);
            if (Context.l == 1) {
                GameState3.level.a().q[0] += 2.0F;
            } else {
                GameState3.level.a().q[0] += 3F;
            }
            comboCount++;
            if (arena.J != null) {
                for (int i = 4; i >= 0; i--) {
                    Customer cust = arena.J[i];
                    if (cust == null || cust.y) {
                        continue;
                    }
                    cust.y = true;
                    cust.M = 1.0F;
                    cust.L = null;
                }

            }
            return;
        }
        arena.g();
        if (GameState3.timeLeft >= 1.0F) {
            if (arena.h() < maxSpawn) {
                if (arena.h() == 0) {
                    spawnFromQueue(true);
                    spawnTimer = 4F;
                } else {
                    spawnTimer -= dt;
                    if (spawnTimer < 0.0F) {
                        spawnFromQueue(true);
                        spawnTimer = 3F + (0.5F + Rng.a(0.5F) * (float) arena.h());
                    }
                }
            }
        } else if (!GameState3.level.m) {
            if (GameState3.timeLeft == 0.0F && GameState3.previousTime > 0.0F && arena.h() > 0) {
                Tween tween = SpecialEffects.a(AppletLoader.engine.e(99), 0.0F, 1.0F, 400F, 200F, 1.0F, 2.0F, AppletLoader.engine.a(1));
                if (tween != null) {
                    tween.l = 0.0F;
                    tween.j = -2F;
                    tween.c(4F);
                }
            }
        } else if (GameState3.timeLeft == 0.0F) {
            GameState3.timeTotal = 0.0F;
            boardArea.j = 0;
            GameState3.j = false;
            super.onFail();
        }
    }

    void updateCardsAndBoard(float dt) {
        Bitmaps.c();
        int[] types = {256, 257, 259, 260, 519, 776, 1033, 258, 261, 262, -1};
        for (int i = 0; types[i] >= 0; i++) {
            int minLevel = 100000;
            Bitmap bitmap = Bitmaps.a(types[i]);
            if (bitmap != null) {
                for (int j = 0; j < bitmap.f(); j++) {
                    int level = bitmap.a(j).e() - 1;
                    if (level < minLevel) {
                        minLevel = level;
                    }
                }
                bitmap.k = -minLevel;
                bitmap.j = minLevel;
                bitmap.a = 0;
            }
        }
        if (arena.J == null) {
            spawnFromQueue(true);
        }
        arena.a(dt);
        // add the demand of the customers that will fill the free seats next
        int freeSeats = 5 - arena.h();
        for (Customer next = this.spawnQueue; next != null && freeSeats > 0; next = next.g, freeSeats--) {
            Card want = next.d;
            for (int i = 0; i < want.g; i++) {
                Bitmap bitmap = Bitmaps.a(want.e[i]);
                if (bitmap != null) {
                    bitmap.a += want.c[i];
                }
            }
        }
        int allCovered = 1;
        for (int i = 0; types[i] >= 0; i++) {
            Bitmap bitmap = Bitmaps.a(types[i]);
            if (bitmap != null) {
                int needed = bitmap.a;
                if (bitmap.j > needed) {
                    needed = bitmap.j;
                }
                bitmap.k = needed;
                if (bitmap.a > bitmap.k) {
                    allCovered = 0;
                }
                if (bitmap.k < 0) {
                    bitmap.k = 0;
                }
            }
        }
        if (allCovered != 0) {
            for (int i = 0; types[i] >= 0; i++) {
                Bitmap bitmap = Bitmaps.a(types[i]);
                if (bitmap != null && bitmap.k > 0) {
                    bitmap.k++;
                }
            }
            return;
        }
    }

    void drawAimCursor(RenderContext canvas) {
        if (aimMode == 0) {
            return;
        }
        int x = Rng.d.k.x;
        int y = Rng.d.k.y;
        if (x >= 0 && y >= 0) {
            if (x <= Viewport.y) {
                if (y <= Viewport.g) {
                    int screenX = (int) (x * Rng.d.a);
                    int screenY = (int) (y * Rng.d.c);
                    float phase = GameState3.blinkPhase;
                    if (phase > 0.5F) {
                        phase = 1.0F - phase;
                    }
                    float pulseAmount = phase * 2.0F;
                    float scale = 1.0F + (1.0F - (1.0F - pulseAmount) * (1.0F - pulseAmount)) * 0.125F;
                    if (aimMode == 1) {
                        ImageWidget icon = (ImageWidget) AppletLoader.engine.a(62, 670).h;
                        ImageWidget shadow = (ImageWidget) AppletLoader.engine.a(62, 657).h;
                        for (int i = 0; i < GameState.powerTimer - 1; i++) {
                            icon = (ImageWidget) icon.y;
                            shadow = (ImageWidget) shadow.y;
                        }
                        Texture texture = icon.u;
                        SpriteRect iconRect = icon.A;
                        SpriteRect shadowRect = shadow.A;
                        int left = (int) (screenX - iconRect.a * scale * 0.5F);
                        int top = (int) (screenY - iconRect.b * scale * 0.5F);
                        canvas.a(texture, left - 3, top - 3, (int) (left + 2 + iconRect.a * scale), (int) (top + 2 + iconRect.b * scale), shadowRect.d,
                                shadowRect.c, shadowRect.d + shadowRect.a, shadowRect.c + shadowRect.b);
                        canvas.a(texture, left, top, (int) (left + iconRect.a * scale), (int) (top + iconRect.b * scale), iconRect.d, iconRect.c, iconRect.d + iconRect.a,
                                iconRect.c + iconRect.b);
                        return;
                    }
                }
            }
        }
    }

    void drawScene(RenderContext canvas) {
        EffectLayers.a(canvas, 1);
        Rectangle clip = canvas.c();
        canvas.b(0, 0, 640, 329);
        boardArea.a(canvas);
        canvas.b(clip.x, clip.y, clip.width, clip.height);
        Widget overlay = AppletLoader.engine.a(56, 603);
        overlay.a(true);
        overlay.b(true);
        overlay.a(canvas);
        overlay.b(false);
        overlay.a(false);
        DrawFlags.c = false;
        if (!boardArea.firstBoard.A) {
            Texture texture = AppletLoader.engine.d(30);
            SpriteRect rect = AppletLoader.engine.g(191);
            canvas.a(texture, 120, 330, (int) (120.8F + rect.a), (int) (330.4F + rect.b), rect.d, rect.c, rect.d + rect.a,
                    rect.c + rect.b);
        }
        if (!boardArea.m.A) {
            Texture texture = AppletLoader.engine.d(30);
            SpriteRect rect = AppletLoader.engine.g(191);
            canvas.a(texture, 565, 324, (int) (565.60004F + rect.a), (int) (324.80002F + rect.b), rect.d, rect.c, rect.d + rect.a,
                    rect.c + rect.b);
        }
        this.arena.a(canvas);
        ScaledWidget gauge = (ScaledWidget) AppletLoader.engine.c(57);
        gauge.p &= ~1;
        int filled = this.arena.S[0].f + this.arena.S[1].f;
        if (filled > 2) {
            filled = 2;
        }
        MatchScreen.a(canvas, gauge.v.x + gauge.d.a * 0.5F, gauge.v.y + gauge.d.b, 1.0F, pulse, gauge.g, this.arena.S[0].g, this.arena.S[1].g, filled);
        if (MatchScreen.X[0] > 0.0F) {
            float phase = MatchScreen.X[0];
            if (phase > 0.5F) {
                phase = 1.0F - phase;
            }
            float intensity = phase * 2.0F;
            float left = gauge.v.x + gauge.d.a * 0.5F - gauge.d.a * 0.5F * gauge.g;
            float top = gauge.v.y + gauge.d.b * 0.5F - gauge.d.b * 0.5F * gauge.g;
            GameState3.a(MatchScreen.C[0] + left, MatchScreen.D[0] + top, intensity);
        }
        SpecialEffects.dust.a(canvas);
        if (dragged != null) {
            dragged.a(canvas);
        }
        GameState3.c(canvas);
    }

    void fillSpawnQueue(int count, float weight) {
        Customer tail;
        for (tail = this.spawnQueue; tail != null && tail.g != null; tail = tail.g) {}
        for (int i = 0; i < count; i++) {
            Customer customer;
            if (pendingSlot >= 0 && i == forcedSlotA) {
                customer = new Customer(getDiagonalCell(pendingSlot & 0xff));
                pendingSlot = -1;
            } else {
                customer = new Customer(pickRandomDiagonal());
            }
            customer.e();
            if (fastMode) {
                customer.D = 0.59F;
                customer.t = 0.59F;
                customer.w = 3;
            }
            customer.a = customer.d.g;
            for (int j = 0; j < customer.d.g; j++) {
                customer.r[j] = customer.d.e[j];
                customer.m[j] = customer.d.c[j];
                customer.fulfilled[j] = '\0';
            }
            if (tail != null) {
                tail.g = customer;
            } else {
                this.spawnQueue = customer;
            }
            tail = customer;
        }
    }

    GridNode drawNextCard() {
        if (GameState3.level.g == 0) {
            if (GameState.hasFlag(64) && shakeAmount == 0.0F) {
                float chance = 0.05F;
                Bitmap bonus = Bitmaps.a(1280);
                if (bonus.a(0).e() > 1 || bonus.a(1).e() > 1) {
                    chance = 0.1F;
                }
                if (Rng.d() < chance) {
                    Bitmap bonusType = Bitmaps.a(1280);
                    bonusType.k = 1;
                    GridNode node = bonusType.a(0.25F);
                    bonusType.k = 0;
                    if (node != null) {
                        node.q = NodeGroup.a;
                        node.B = 30 + node.A.r;
                        return node;
                    }
                }
            }
            if (hasBonus) {
                float chance = 0.1F;
                if (GameState.pendingPower > 5) {
                    chance = 0.0F;
                } else if (GameState.pendingPower == 0) {
                    chance = 0.2F;
                } else if (GameState.pendingPower <= 3) {
                    chance = 0.1F;
                }
                float scaledChance = chance * bonusScale;
                Bitmap power = Bitmaps.a(129);
                if (power.a(0).e() > 1 || power.a(1).e() > 1) {
                    scaledChance = 0.1F;
                }
                if (Rng.d() < scaledChance) {
                    Bitmap powerType = Bitmaps.a(129);
                    powerType.k = 1;
                    GridNode node = powerType.a(0.25F);
                    powerType.k = 0;
                    if (node != null) {
                        node.q = NodeGroup.a;
                        node.B = 30 + node.A.r;
                        return node;
                    }
                }
            }
        }
        if (GameState3.level.g != 0 && GameState3.scripted) {
            return PresetQueue.a();
        }
        int queued = 0;
        for (Customer next = this.spawnQueue; next != null; next = next.g) {
            queued++;
        }
        if (queued < 10) {
            fillSpawnQueue(10 - queued, 1.0F);
        }
        int[] types = {256, 257, 259, 260, 519, 776, 1033, 258, 261, 262, -1};
        for (int i = 0; types[i] >= 0; i++) {
            int minLevel = 100000;
            Bitmap bitmap = Bitmaps.a(types[i]);
            if (bitmap != null) {
                for (int j = 0; j < bitmap.f(); j++) {
                    int level = bitmap.a(j).e() - 1;
                    if (level < minLevel) {
                        minLevel = level;
                    }
                }
                bitmap.j = minLevel;
                bitmap.a = 0;
            }
        }
        int counted = 0;
        for (int i = 0; i < 5; i++) {
            Customer customer = arena.J[i];
            if (customer != null) {
                Card want = customer.d;
                for (int j = 0; j < want.g; j++) {
                    int type = want.e[j];
                    int amount = want.c[j];
                    Bitmap bitmap = Bitmaps.a(type);
                    if (bitmap != null) {
                        bitmap.a += amount;
                    }
                }
                counted++;
            }
        }
        Customer upcoming = null;
        for (; counted < 5; counted++) {
            if (upcoming == null) {
                upcoming = this.spawnQueue;
            } else {
                if (upcoming.g == null) {
                    fillSpawnQueue(1, 1.0F);
                }
                upcoming = upcoming.g;
            }
            if (upcoming != null) {
                Card want = upcoming.d;
                for (int j = 0; j < want.g; j++) {
                    int type = want.e[j];
                    int amount = want.c[j];
                    Bitmap bitmap = Bitmaps.a(type);
                    if (bitmap != null) {
                        bitmap.a += amount;
                    }
                }
            }
        }
        // widen the look-ahead one customer at a time until some piece is still needed
        while (true) {
            int candidates = 0;
            int totalWeight = 0;
            for (int i = 0; types[i] >= 0; i++) {
                Bitmap bitmap = Bitmaps.a(types[i]);
                if (bitmap != null && bitmap.a > 0) {
                    for (int j = 0; j < bitmap.f(); j++) {
                        int level = bitmap.a(j).e() - 1;
                        if (level < bitmap.a) {
                            candidatePool[candidates].b = bitmap.n;
                            candidatePool[candidates].c = j;
                            candidatePool[candidates].a = bitmap.a - level;
                            totalWeight += candidatePool[candidates].a;
                            candidates++;
                        }
                    }
                }
            }
            if (candidates > 0) {
                if (counted == 5) {
                    GameState3.level.a().c = 0.25F;
                }
                int pick = Rng.a(totalWeight);
                int sum = 0;
                for (int i = 0; i < candidates; i++) {
                    sum += candidatePool[i].a;
                    if (pick < sum) {
                        return new GridNode(Bitmaps.a(candidatePool[i].b).a(candidatePool[i].c), false);
                    }
                }
                if (GameState3.scripted) {
                    if (PresetQueue.d() == 0) {
                        fillSpawnQueue(10, 1.0F);
                    }
                    return PresetQueue.a();
                }
                GridNode node;
                for (node = null; node == null; node = super.drawNextCard()) {}
                return node;
            }
            GameState3.level.a().c = 0.125F;
            counted++;
            if (upcoming == null) {
                upcoming = this.spawnQueue;
            } else {
                if (upcoming.g == null) {
                    fillSpawnQueue(1, 1.0F);
                }
                upcoming = upcoming.g;
            }
            if (upcoming != null) {
                Card want = upcoming.d;
                for (int j = 0; j < want.g; j++) {
                    int type = want.e[j];
                    int amount = want.c[j];
                    Bitmap bitmap = Bitmaps.a(type);
                    if (bitmap != null) {
                        bitmap.a += amount;
                    }
                }
            }
        }
    }

    void spawnFromQueue(boolean withOrder) {
        if (GameState3.introPhase) {
            return;
        }
        if (GameState3.maxCustomers - arena.h() > 0) {
            fillSpawnQueue(1, 1.0F);
            if (this.spawnQueue != null) {
                float spacing = 128.0F;
                for (int i = 0; i < arena.F; i++) {
                    if (arena.J[i] == null) {
                        Customer customer = this.spawnQueue;
                        this.spawnQueue = this.spawnQueue.g;
                        if (this.spawnQueue != null) {
                            this.spawnQueue.F = null;
                        }
                        customer.g = null;
                        customer.P = 192.0F + i * spacing;
                        customer.O = 500.0F;
                        if (!withOrder) {
                            customer.d = null;
                        }
                        arena.b(customer);
                        return;
                    }
                }
                return;
            }
        }
    }

    void onPointer(float x, float y) {
        super.onPointer(x, y);
    }

    void refresh() {
        super.refresh();
    }

    boolean isRegularType(int type, GridNode node) {
        if (type == 1280) {
            return false;
        }
        if (type == 129) {
            return false;
        }
        return true;
    }

    void onSpecialNode(int type, GridNode node) {
        if (type == 1280) {
            EffectLayers.dispatchPointer(new BonusEffect(node.o, node.m), 6, true);
            if (shakeAmount == 0.0F) {
                shakeAmount = 0.01F;
                SoundLibrary.a(SoundLibrary.j);
            }
        } else if (type == 129) {
            EffectLayers.dispatchPointer(new Beam(node.o + GridNode.s * 0.5F - 32.0F, node.m, 40.0F, 470.0F, 128.0F, 0.0F, true), 6, true);
            EffectLayers.dispatchPointer(new Beam(node.o + GridNode.s * 0.5F, node.m, 40.0F, 470.0F, 128.0F, 0.15F, true), 6, true);
            EffectLayers.dispatchPointer(new Beam(node.o + GridNode.s * 0.5F + 32.0F, node.m, 40.0F, 470.0F, 128.0F, 0.3F, true), 6, true);
        }
    }

    void handleMessage(Message message) {}

    int selectCard(Card card) {
        if (card == null) {
            if (selectedCard != null && GameState3.e > 1) {
                onSelectionCleared();
            }
            resetSelection();
            selectedCard = null;
            return 0;
        }
        selectedCard = card;
        return applySelection();
    }

    void beginLevel(Level level) {
        exitRequested = false;
        finished = false;
        fastMode = level.e;
        hasBonus = level.a().j;
        bonusScale = 0.0F;
        if (GameState.hasFlag(256)) {
            hasBonus = true;
            bonusScale = 0.1F;
        }
        speedScale = 1.0F;
        spawnProgress = 0.1F;
        turnCount = 0;
        shakeAmount = 0.0F;
        modeFlags = 12;
        if (level.g == 0) {
            int granted = 0;
            int firstSlot = 0;
            if (GameState.isUnlocked(firstSlot)) {
                modeFlags |= 1 << firstSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << firstSlot;
                granted++;
            }
            int secondSlot = 4;
            if (GameState.isUnlocked(secondSlot)) {
                modeFlags |= 1 << secondSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << secondSlot;
                granted++;
            }
            int thirdSlot = 1;
            if (GameState.isUnlocked(thirdSlot)) {
                modeFlags |= 1 << thirdSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << thirdSlot;
                granted++;
            }
            int fourthSlot = 5;
            if (GameState.isUnlocked(fourthSlot)) {
                modeFlags |= 1 << fourthSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << fourthSlot;
                granted++;
            }
            int fifthSlot = 6;
            if (GameState.isUnlocked(fifthSlot)) {
                modeFlags |= 1 << fifthSlot;
            } else if (granted == 0) {
                modeFlags |= 1 << fifthSlot;
                granted++;
            }
        }
        if (!resuming) {
            resetStats();
        }
        pendingCardId = -1;
        GameState3.awaitingInput = false;
        resetSelection();
        pendingCard = null;
        cardCounter = 0;
        selectedCard = null;
        energyLevels[0] = level.a().q[0];
        float base = 0.0F;
        float extraTime;
        if (Context.l == 1) {
            extraTime = base + (level.a().q[0] - 10.0F) * 10.0F;
        } else {
            extraTime = base + (level.a().q[0] - 10.0F) * 5.0F;
        }
        if (extraTime < 0.0F) {
            extraTime = 0.0F;
        }
        if (level.g == 0) {
            int tier = comboCount / 2 & 0xff;
            if (tier > 4) {
                tier = 4;
            }
            if (comboCount == 0) {
                level.a().a(5 + tier, "oaslgcd", "");
            } else if (comboCount == 1) {
                level.a().a(5 + tier, "oaslgcdB", "");
            } else {
                level.a().a(5 + tier, "oaslgcdpb", "");
            }
        }
        level.k = 180.0F + extraTime;
        Board.z = 11;
        aimMode = 0;
        ((Label) AppletLoader.engine.a(67, 704, 707)).a(AppletLoader.engine.e(82));
        AppletLoader.engine.a(62, 655).a = 0;
        Widget h = AppletLoader.engine.a(62, 670).h;
        Widget h1 = AppletLoader.engine.a(62, 657).h;
        int i;
        for (i = 0; i < GameState.powerTimer; i++) {
            h.p |= 1;
            h = h.y;
            h1.p |= 1;
            h1 = h1.y;
        }
        for (; i < 10; i++) {
            h.p &= ~1;
            h = h.y;
            h1.p &= ~1;
            h1 = h1.y;
        }
        AppletLoader.engine.a(61, 628).a = 0;
        Widget h2 = AppletLoader.engine.a(61, 642).h;
        Widget h3 = AppletLoader.engine.a(61, 630).h;
        int j;
        for (j = 0; j < GameState.pendingPower; j++) {
            h2.p |= 1;
            h2 = h2.y;
            h3.p |= 1;
            h3 = h3.y;
        }
        for (; j < 10; j++) {
            h2.p &= ~1;
            h2 = h2.y;
            h3.p &= ~1;
            h3 = h3.y;
        }
        elapsedTime = 0.0F;
        killCount = 0;
        totalDamage = 0.0F;
        totalHeal = 0.0F;
        totalShield = 0.0F;
        unlockMask = level.l;
        AppletLoader.engine.c(55).a(false);
        Context.o.g = false;
        cleanup();
        super.beginLevel(level);
        resetGrid();
        for (int row = 0; row < 10; row++) {
            if ((level.l & 1 << row) == 0) {
                clearRowCol(row);
            }
        }
        if (!resuming) {
            Device.e();
            Util.c(4);
        }
        float boardY = 404.0F;
        boardArea = new BoardArea(496.0F, boardY * 0.8F, 1.0F);
        boardArea.l = this;
        boardArea.a(6, level.c | 2);
        boardArea.A = 375.2F;
        boardArea.y = boardY * 0.8F;
        viewScale = 1.0F;
        while (spawnQueue != null) {
            Customer next = spawnQueue.g;
            spawnQueue.f();
            spawnQueue = next;
        }
        PresetQueue.b();
        if (!resuming) {
            NodeGroup.a(NodeGroup.b);
            NodeGroup.a(NodeGroup.a);
            NodeGroup.c = null;
        }
        Widget panel = AppletLoader.engine.c(64);
        panel.d.d = 16;
        panel.d.c = 200;
        panel.a(0);
        Widget slot = panel.b(684);
        arena = new MatchScreen(slot.d.a, slot.d.b, 1.0F);
        arena.l = this;
        arena.a(2, 0);
        arena.A = slot.v.x + slot.d.a * 0.5F;
        arena.y = slot.v.y + slot.d.b;
        arena.a = false;
        Widget panelReset = AppletLoader.engine.c(64);
        panelReset.d.d = 0;
        panelReset.d.c = 0;
        panelReset.a(1000);
        boardArea.a(0.0F);
        arena.a(0.0F);
        if (restartRequested) {
            restartRequested = false;
            initRound();
        }
        spawnTimer = 1.0F;
        if (!GameState3.awaitingInput && !GameState3.introPhase) {
            AppletLoader.engine.a(81, 891).a = 0;
            if (GameState.hasFlag(64)) {
                Util.c(27);
            }
        }
        updateCardsAndBoard(0.0F);
        maxSpawn = 3.0F;
        if (GameState.hasFlag(2048)) {
            maxSpawn = 4.0F;
            if (GameState.hasFlag(4096)) {
                maxSpawn = 5.0F;
            }
        }
        if (!GameState.hasFlag(512)) {
            boardArea.firstBoard.A = false;
        }
        if (!GameState.hasFlag(1024)) {
            boardArea.m.A = false;
        }
        if (GameState3.introPhase) {
            boardArea.firstBoard.A = false;
            boardArea.m.A = false;
        }
        if (!GameState.hasFlag(256)) {
            GameState.pendingPower = -1;
        }
        pendingSlot = -1;
        reserveSlot = GameState.powerTimer;
        savedSlots = GameState.pendingPower;
        if (level.n) {
            GameState.powerTimer = 10;
            GameState.pendingPower = 10;
        }
        fillSpawnQueue(10, 1.0F);
        if (!GameState3.awaitingInput && !GameState3.introPhase && arena.h() == 0) {
            spawnFromQueue(true);
        }
        spawnTimer = 4.0F;
        idleTime = 0.0F;
        roundIndex = 0;
        resuming = false;
        SpecialEffects.a(10000.0F);
    }

    static void resetStats() {
        for (int i = 0; i < 7; i++) {
            stats[i].c = -1;
            stats[i].a = 0;
            stats[i].b = 0.0F;
            stats[i].d = 0.0F;
        }
    }

    static void recordStat(Customer customer, float value) {
        int i;
        for (i = 0; i < 7 && (stats[i].c != customer.I && stats[i].c >= 0); i++) {}
        stats[i].c = customer.I;
        stats[i].a++;
        stats[i].b += value;
        stats[i].d = stats[i].b / stats[i].a;
    }

    void setupTutorialBoard() {
        if (GameState3.level.g == 1) {
            Bitmap first = Bitmaps.a(256);
            Bitmap second = Bitmaps.a(259);
            GridNode slot0;
            cardSlots[0] = slot0 = new GridNode(first.a(0, 0), false);
            boardArea.b(1).a(slot0, 16.0F, 0.0001F, false);
            GridNode slot3;
            cardSlots[3] = slot3 = new GridNode(second.a(0, 1), false);
            boardArea.b(2).a(slot3, 18.0F, 0.0001F, false);
            GridNode slot1;
            cardSlots[1] = slot1 = new GridNode(first.a(0, 1), false);
            boardArea.b(3).a(slot1, 17.0F, 0.0001F, false);
            GridNode slot2;
            cardSlots[2] = slot2 = new GridNode(second.a(0, 0), false);
            boardArea.b(4).a(slot2, 15.0F, 0.0001F, false);
            PresetQueue.a(new GridNode(first.a(0, 0), false), true);
            PresetQueue.a(new GridNode(second.a(0, 1), false), true);
            PresetQueue.a(new GridNode(second.a(0, 1), false), true);
            PresetQueue.a(new GridNode(first.a(0, 1), false), true);
            PresetQueue.a(new GridNode(second.a(0, 0), false), true);
            PresetQueue.a(new GridNode(first.a(0, 1), false), true);
            PresetQueue.a(new GridNode(second.a(0, 0), false), true);
            PresetQueue.a(new GridNode(first.a(0, 0), false), true);
            GameState3.scripted = true;
        }
    }

    void updateTutorial(float dt) {
        if (GameState3.level.g == 1) {
            if (GameState3.introTicks == 0) {
                Util.c(18);
                GameState3.introTicks++;
                refresh();
            } else {
                if (GameState3.introTicks == 1) {
                    Context.d.d.a = 409;
                    Context.d.d.b = 102;
                    Context.d.a();
                    if (dragged != null) {
                        if (cardSlots[0].D.w == dragged && (cardSlots[0].v & 0xf) == 0 && cardSlots[1].c == null) {
                            Context.d.a(AppletLoader.engine.e(64), true);
                            Context.d.d.d = (int) (cardSlots[1].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[1].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                        if (cardSlots[2].D.w == dragged && (cardSlots[2].v & 0xf) == 0 && cardSlots[3].c == null) {
                            Context.d.a(AppletLoader.engine.e(64), true);
                            Context.d.d.d = (int) (cardSlots[3].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[3].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                    }
                    if ((cardSlots[1].v & 0xf) == 0 && cardSlots[1].c != null && cardSlots[1].c != cardSlots[0]) {
                        Context.d.a(AppletLoader.engine.e(66), true);
                        Context.d.d.d = (int) (cardSlots[1].o - Context.d.d.a * 0.5F);
                        Context.d.d.c = (int) (cardSlots[1].m - Context.d.d.b - 32.0F);
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        return;
                    }
                    if ((cardSlots[3].v & 0xf) == 0 && cardSlots[3].c != null && cardSlots[3].c != cardSlots[2]) {
                        Context.d.a(AppletLoader.engine.e(66), true);
                        Context.d.d.d = (int) (cardSlots[3].o - Context.d.d.a * 0.5F);
                        Context.d.d.c = (int) (cardSlots[3].m - Context.d.d.b - 32.0F);
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        return;
                    }
                    if ((cardSlots[0].v & 0xf) == 0) {
                        if (cardSlots[0].c == cardSlots[1]) {
                            Context.d.a(AppletLoader.engine.e(66), true);
                            Context.d.d.d = (int) (cardSlots[1].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[1].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                        if (cardSlots[0].E != cardSlots[1]) {
                            Context.d.a(AppletLoader.engine.e(62), true);
                            Context.d.d.d = (int) (cardSlots[0].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[0].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                    }
                    if ((cardSlots[2].v & 0xf) == 0) {
                        if (cardSlots[2].c == cardSlots[3]) {
                            Context.d.a(AppletLoader.engine.e(66), true);
                            Context.d.d.d = (int) (cardSlots[3].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[3].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                        if (cardSlots[2].E != cardSlots[3]) {
                            Context.d.a(AppletLoader.engine.e(62), true);
                            Context.d.d.d = (int) (cardSlots[2].o - Context.d.d.a * 0.5F);
                            Context.d.d.c = (int) (cardSlots[2].m - Context.d.d.b - 32.0F);
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            return;
                        }
                    }
                    if ((cardSlots[2].v & 0xf) != 0 && (cardSlots[0].v & 0xf) != 0) {
                        Util.c(19);
                        GameState3.introPhase = false;
                        spawnFromQueue(true);
                        GameState3.introPhase = true;
                        GameState3.introTicks++;
                        Customer customer = this.arena.J[0];
                        if (customer != null) {
                            customer.I = 3;
                            customer.a(getCell(0, 3));
                        }
                    }
                    return;
                }
                if (GameState3.introTicks == 2) {
                    Widget arrow = Context.b.t;
                    arrow.a();
                    Context.d.a();
                    int hasFirst = 0;
                    int hasSecond = 0;
                    for (int i = 0; i < 2; i++) {
                        if (this.arena.S[i].a != null) {
                            if (this.arena.S[i].a.p.n == 256) {
                                hasFirst = 1;
                            } else if (this.arena.S[i].a.p.n == 259) {
                                hasSecond = 1;
                            }
                        }
                    }
                    if (hasFirst == 0) {
                        if (cardSlots[0].D.w == dragged) {
                            Context.d.a(AppletLoader.engine.e(72), false);
                            Context.d.d.d = 0;
                            Context.d.d.c = 12;
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            arrow.d.d = 51;
                            arrow.d.c = 25;
                            Context.b.g = new Vec2(1.0F, 0.0F);
                            Context.b.g.c();
                            Rng.k.b(arrow);
                            arrow.a = Context.d.a;
                            return;
                        }
                        Context.d.a(AppletLoader.engine.e(70), true);
                        Context.d.d.d = (int) (cardSlots[0].o - Context.d.d.a * 0.5F);
                        Context.d.d.c = (int) (cardSlots[0].m - Context.d.d.b - 32.0F);
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        return;
                    }
                    if (hasSecond == 0) {
                        if (cardSlots[2].D.w == dragged) {
                            Context.d.a(AppletLoader.engine.e(72), false);
                            Context.d.d.d = 0;
                            Context.d.d.c = 16;
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            arrow.d.d = 51;
                            arrow.d.c = 25;
                            Context.b.g = new Vec2(1.0F, 0.0F);
                            Context.b.g.c();
                            Rng.k.b(arrow);
                            arrow.a = 255;
                            return;
                        }
                        Context.d.a(AppletLoader.engine.e(71), true);
                        Context.d.d.d = (int) (cardSlots[2].o - Context.d.d.a * 0.5F);
                        Context.d.d.c = (int) (cardSlots[2].m - Context.d.d.b - 32.0F);
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        return;
                    }
                    GameState3.introTicks++;
                    return;
                }
                if (GameState3.introTicks == 3) {
                    if (this.arena.H == null) {
                        Context.d.a(AppletLoader.engine.e(73), true);
                        Context.d.d.d = -12;
                        Context.d.d.c = 320;
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        return;
                    }
                    GameState3.introTicks++;
                } else if (GameState3.introTicks == 4) {
                    Context.d.a();
                    if (this.arena.H == null) {
                        GameState3.introTicks++;
                        Util.c(20);
                    }
                } else if (GameState3.introTicks != 5) {
                    if (GameState3.introTicks == 6) {
                        GameState3.introPhase = false;
                        spawnFromQueue(true);
                        spawnFromQueue(true);
                        GameState3.introPhase = true;
                        Customer first = this.arena.J[0];
                        if (first != null) {
                            first.I = 2;
                            first.a(getCell(0, 3));
                        }
                        Customer second = this.arena.J[1];
                        if (second != null) {
                            second.I = 3;
                            second.a(getCell(0, 3));
                        }
                        GameState3.introTicks++;
                    } else if (GameState3.introTicks == 7) {
                        GameState3.j = true;
                        GameState3.ready = false;
                        if (PresetQueue.d() == 0 && !boardArea.firstBoard.p.k.b() && !boardArea.firstBoard.p.k.e()) {
                            GameState3.j = false;
                            GameState3.introTicks++;
                        }
                    } else if (GameState3.introTicks == 8) {
                        Widget arrow = Context.b.t;
                        arrow.a();
                        Context.d.a();
                        GameState3.ready = true;
                        Context.d.a(AppletLoader.engine.e(74), false);
                        Context.d.d.d = 280;
                        Context.d.d.c = 392;
                        Rng.k.b(Context.d);
                        Context.d.a(0);
                        arrow.d.d = 51;
                        arrow.d.c = 25;
                        Context.b.g = new Vec2(1.0F, 0.0F);
                        Context.b.g.c();
                        Rng.k.b(arrow);
                        arrow.a = 255;
                        if (this.arena.S[0].f == 2 && this.arena.S[1].f == 2) {
                            GameState3.introTicks++;
                        }
                    } else if (GameState3.introTicks == 9) {
                        Widget arrow = Context.b.t;
                        arrow.a();
                        Context.d.a();
                        GameState3.ready = true;
                        if (this.arena.S[0].j > 0 && this.arena.S[1].j > 0) {
                            Context.d.a(AppletLoader.engine.e(75), false);
                            Context.d.d.d = 280;
                            Context.d.d.c = 392;
                            Rng.k.b(Context.d);
                            Context.d.a(0);
                            arrow.d.d = 320;
                            arrow.d.c = 400;
                            Context.b.g = new Vec2(1.0F, 0.0F);
                            Context.b.g.c();
                            Rng.k.b(arrow);
                            arrow.a = 255;
                        }
                        if (this.arena.J[0] == null && this.arena.J[1] == null) {
                            Context.d.a();
                            GameState3.introTicks++;
                            Util.c(21);
                        }
                    }
                }
            }
        }
    }

    static void setActiveButton(int flag, boolean resetFade) {
        setActiveButton(getUpgradeButton(flag), flag, resetFade);
    }

    static void setActiveButton(Widget button, int flag, boolean resetFade) {
        if (button == currentButton) {
            return;
        }
        fadedOut = false;
        currentButton = button;
        allowFlag = false;
        if (flag == 128) {
            allowFlag = GameState.hasFlag(128);
        } else if (flag == 256) {
            allowFlag = GameState.hasFlag(256);
        }
        if (resetFade) {
            fadeAmount = 0.0F;
        }
    }

    static void updateButtonPanel(float dt) {
        if (Hover.g != null) {
            setActiveButton(Hover.g.s, false);
        } else {
            setActiveButton(0, false);
        }
        float step = dt * 4.0F;
        Label title = (Label) AppletLoader.engine.a(69, 856, 858);
        Label description = (Label) AppletLoader.engine.a(69, 856, 859);
        Label status = (Label) AppletLoader.engine.a(69, 856, 860);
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
                    title.a(((Label) pendingTarget.h.h).C);
                    if (pendingAllowed && pendingTarget.h.h.y.h != null) {
                        description.a(((Label) pendingTarget.h.h.y.h).C);
                    } else {
                        description.a(((Label) pendingTarget.h.h.y).C);
                    }
                    if (isMaxed(Hover.g.s)) {
                        status.a(AppletLoader.engine.e(76));
                    } else if (!isSupported(Hover.g.s)) {
                        if (getCooldownMs(Hover.g.s) < 0) {
                            status.a("Not available in web version!");
                        } else {
                            status.a(AppletLoader.engine.e(77));
                        }
                    } else if (!canAfford(Hover.g.s)) {
                        status.a(AppletLoader.engine.e(78));
                    } else {
                        status.a(AppletLoader.engine.e(79));
                    }
                } else {
                    title.a(AppletLoader.engine.e(80));
                    description.a(AppletLoader.engine.e(81));
                    status.a("");
                }
            }
        }
        title.t.a = (int) (fadeAmount * 256.0F);
    }

    void resetSelection() {
        selectedCard = null;
        super.resetSelection();
    }

    void onSelectionCleared() {}

    void updateDifficulty() {
        GameState3.h = 1.0F;
        GameState3.h += GameState3.elapsed / 60.0F * 0.5F;
        speedScale = 1.0F;
        float rate = 0.25F;
        if (Context.l == 2) {
            rate = 0.5F;
        } else if (Context.l == 3) {
            rate = 0.75F;
        }
        speedScale += GameState3.elapsed / 60.0F * rate;
        int previousMinute = (int) (GameState3.previousElapsed / 60.0F);
        int minute = (int) (GameState3.elapsed / 60.0F);
        if (previousMinute != minute && !GameState3.awaitingInput) {
            // every third minute switches the rush phase on or off
            int phase = minute % 3;
            if (phase == 2) {
                fastMode = true;
                for (int i = 0; i < 5; i++) {
                    Customer customer = arena.J[i];
                    if (customer != null && customer.t > 0.59F) {
                        customer.D = 0.59F;
                        customer.t = 0.59F;
                    }
                }
                for (Customer next = this.spawnQueue; next != null; next = next.g) {
                    if (next.t > 0.59F) {
                        next.D = 0.59F;
                        next.t = 0.59F;
                    }
                }
                Tween tween = SpecialEffects.a(AppletLoader.engine.e(97), 0.0F, 1.0F, 320.0F, 160.0F, 1.0F, 2.0F, AppletLoader.engine.a(1));
                if (tween != null) {
                    tween.l = 0.0F;
                    tween.j = -2.0F;
                    tween.c(4.0F);
                }
                return;
            }
            if (phase == 0) {
                fastMode = false;
                Tween tween = SpecialEffects.a(AppletLoader.engine.e(98), 0.0F, 1.0F, 320.0F, 160.0F, 1.0F, 2.0F, AppletLoader.engine.a(1));
                if (tween != null) {
                    tween.l = 0.0F;
                    tween.j = -2.0F;
                    tween.c(4.0F);
                }
                for (Customer next = this.spawnQueue; next != null; next = next.g) {
                    next.D = 1.0F;
                    next.t = 1.0F;
                    next.w = 3;
                }
                return;
            }
        }
    }

    static float maxSpawn = 3F;
    static float speedScale = 1.0F;
    static boolean fastMode = false;
    int unlockMask = 7;
    static boolean hasBonus = false;
    static float bonusScale = 1.0F;
    static float idleTime;
    static int roundIndex;
    static boolean pendingAllowed = false;
    static boolean allowFlag = false;
    static Card pendingCard = null;
    static int cardCounter = 0;
    static Card selectedCard = null;
    int aimMode;
    static AnimFrame[] stats = new AnimFrame[7];
    static float totalDamage = 0.0F;
    static float totalHeal = 0.0F;
    static float totalShield = 0.0F;
    static float elapsedTime = 0.0F;
    static int killCount = 0;
    static float spawnProgress = 0.1F;
    static float[] energyLevels = new float[3];
    static int forcedSlotA = -1;
    static int pendingSlot = -1;
    static int reserveSlot = -1;
    static int modeFlags = 0;
    static int savedSlots = -1;
    static int turnCount;
    static float pulse = 0.0F;
    static int pendingCardId = -1;
    static float shakeAmount = 0.0F;
    static float warnTimer = 0.0F;
    static Card nullCard = new Card();
    static boolean restartRequested = false;
    static boolean finished = false;
    static boolean exitRequested = false;
    static boolean resuming = false;
    static int comboCount = 0;
    static Card[][] grid;
    static float sizeTable[][] = {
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
        for (int i = 0; i < stats.length; i++) {
            stats[i] = new AnimFrame();
        }

        grid = new Card[10][10];
    }
    static boolean fadedOut = false;
    static float fadeAmount = 0.0F;
    static Widget pendingTarget = null;
    static Widget currentButton = null;
    static GridNode cardSlots[] = new GridNode[4];
    static Candidate candidatePool[] = new Candidate[50];

}

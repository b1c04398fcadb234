/**
 * Base for the play modes: subclasses supply update and draw and may override the empty hooks,
 * while almost all round state lives in static fields shared by every instance. initState
 * allocates the particle pool and zeroes that state; startLevel resets it per level and makes the
 * mode Context.current, and beginRound arms the freeze and countdown timers. Each frame updateGame
 * advances timers and combos and says whether play goes on, checkEnd picks goal or failure after
 * the countdown, and checkResult settles the outcome of an ended round.
 */
public abstract class GameMode
{
    abstract void update(float dt);

    abstract void draw(Canvas canvas);

    void drawOverlay(Canvas canvas) {
    }

    void drawSprites(Canvas canvas) {
    }

    void onStart() {
    }

    void tick(float dt) {
    }

    boolean canPause() {
        return false;
    }

    boolean isReady() {
        return true;
    }

    void onEnd() {
    }

    boolean onSpriteHit(int type, GridNode node) {
        return false;
    }

    static boolean isCountdownDone() {
        return countdown <= 0.0f;
    }

    static boolean isFinished() {
        return finished;
    }

    static boolean isTimedOut() {
        return timedOut;
    }

    static boolean isFailed() {
        return failed;
    }

    static boolean isEnded() {
        // The non-short-circuit | runs both getters; the result is true once either the goal was
        // reached or onFail ran.
        return isFinished() | isTimedOut();
    }

    void onSpriteRemoved(int type, GridNode node) {
    }

    void onPause() {
    }

    boolean checkLose() {
        return false;
    }

    GridNode handleInput(PieceCell cell) {
        return createDefaultSprite();
    }

    void onResume() {
    }

    void onCommand(int command) {
    }

    void onReset() {
    }

    static int addScore(int amount) {
        score += amount;
        return score;
    }

    static void addPoints(int amount) {
        // Points go to the shared money counter scaled by scoreMultiplier, e.g. 50 points at
        // multiplier 2 add 100; score is untouched.
        Context.money.value += amount * scoreMultiplier;
    }

    static void addParticle(float x, float y, float z) {
        // The pool holds 100 entries; further particles added before the next drawParticles are
        // dropped silently.
        if (particleCount < 100) {
            particles[particleCount].x = x;
            particles[particleCount].y = y;
            particles[particleCount++].z = z;
        }
    }

    static void drawParticles(Canvas canvas) {
        for (int i = 0; i < particleCount; i++) {
            Vector3 particle = particles[i];
            // z sets both the half-size and the alpha: z of 1 gives a 32 by 32 square centred on
            // x, y, cut from the 32 by 32 cell at 0, 64 of the particle sheet.
            float f = particle.z * 16.0f;
            canvas.setAlpha(particle.z);
            canvas.drawImage(AppletLoader.particleSheet, (int) (particle.x - f), (int) (particle.y - f),
                    (int) (particle.x + f), (int) (particle.y + f), 0, 64, 32, 96);
        }

        canvas.setAlpha(255);

        // Emptying the pool after drawing means each particle shows for one draw only and must be
        // added again every frame to stay visible.
        particleCount = 0;
    }

    static void initState() {
        particles = new Vector3[100];
        for (int i = 0; i < 100; i++) {
            particles[i] = new Vector3();
        }

        started = false;
        timeScale = 1.0f;

        particleCount = 0;
        pulseTime = 0.0f;
        speed = 1.0f;
        scoreMultiplier = 1;
        shopOpen = false;
        stopped = false;
        introPhase = false;
        tutorialStep = 0;

        autoAdvance = false;
        scripted = false;
        ready = true;
        pauseTimer = 0.0f;
        pauseActive = false;
        savedAutoAdvance = false;
        tallyPending = false;

        score = 0;
        level = null;

        travelled = 0.0f;

        timeLeft = 0.0f;
        previousTime = 0.0f;
        elapsed = 0.0f;
        previousElapsed = 0.0f;

        freezeTimer = 0.0f;

        countdown = 0.0f;
        timed = false;

        startCount = 0;
        initialCount = 0;
        unlimited = false;
        finished = false;
        timedOut = false;
        failed = false;
        comboActive = false;
        comboTimer = 10.0f;

        comboWindow = 0.0f;
        comboMultiplier = 1.0f;
        comboLevel = 0;


    }

    GameMode() {
        sprites = new NodeList();
        dragged = null;
    }

    void startLevel(Level item) {
        scoreMultiplier = 1;
        // && binds tighter than ||, so the bonus applies to a level that is hidden and active, or
        // to any locked level, and only when Context.startMode is 2 or 3.
        if ((item.hidden) && (item.active) || (item.locked)) {
            if (Context.startMode == 2) {
                scoreMultiplier = 2;
            } else if (Context.startMode == 3) {
                scoreMultiplier = 2;
            }
        }

        timeScale = 1.0f;
        started = false;
        score = 0;
        item.refresh(false, item.posY);
        PieceTypes.reset();
        shopOpen = false;
        stopped = false;
        timeLeft = 0.0f;
        previousTime = 0.0f;
        elapsed = 0.0f;
        freezeTimer = 0.0f;
        countdown = 0.0f;
        timed = false;

        level = item;
        Context.current = this;
        // The level's rotation seeds both counts, and a rotation of 0 marks the level unlimited,
        // which makes isOutOfTime test timeLeft instead.
        startCount = item.rotation;
        initialCount = item.rotation;
        unlimited = item.rotation == 0;
        finished = false;
        timedOut = false;
        failed = false;
        comboActive = false;
        comboTimer = 10.0f;
        resetCombo();
        pauseTimer = 0.0f;
        pauseActive = false;

        // A nonzero phase starts the level in its intro, where updateGame only calls tick, and
        // leaves autoAdvance off.
        if (item.phase != 0) {
            tutorialStep = 0;
            introPhase = true;
            autoAdvance = false;
        } else {
            introPhase = false;
            autoAdvance = true;
        }

        scripted = false;
        ready = true;
    }

    void resetTimers() {
        travelled = 0.0f;
        elapsed = 0.0f;
        timeLeft = 0.0f;
        previousTime = 0.0f;

        Context.money.setValue(0);
    }

    void beginRound(float seconds) {
        freezeTimer = 2.0f;
        elapsed = 0.0f;
        previousElapsed = 0.0f;
        timeLeft = seconds;
        previousTime = seconds;
        // Adding 0.99 before truncating rounds the shown clock up, e.g. 30.2 seconds shows 31
        // while 30.0 shows 30.
        Context.clock.setValue((int) (timeLeft + 0.99f));
        timed = seconds > 0.0f;
        if (level.phase == 0) {
            countdown = 3.0f;
        } else {
            countdown = 1.0f;
        }
    }

    void resetPause() {
        pauseTimer = 0.0f;
        pauseActive = false;
    }

    boolean updateGame(float dt) {
        // The previous values are saved before any early return, so they hold the last frame's
        // values even while stopped or frozen.
        previousTime = timeLeft;
        previousElapsed = elapsed;

        if (stopped) {
            return true;
        } else if (GameScreen.exitRequested) {
            return true;
        }

        // The result is shown once, on the first frame isReady holds after tallyPending was set.
        if (tallyPending && isReady()) {
            Context.showResult(level.posY, isFinished());
            tallyPending = false;
            Util.showLeft(13);
        }

        if (level.posY != 0) {
            updateCombo(dt);
        }

        // speed climbs at 4 per unit dt and caps at 1, so from 0 it needs a dt total of 0.25 to
        // recover.
        speed += 4.0f * dt;
        if (speed > 1.0f) {
            speed = 1.0f;
        }

        pulseTime += dt;
        // Keeps pulseTime at most 1; a loop rather than one subtraction also copes with a large
        // dt.
        while (pulseTime > 1.0f) {
            pulseTime -= 1.0f;
        }

        if ((AppletState.input.flags & 4) != 0) {
            AppletState.input.flags &= ~4;
        }

        // comboTimer runs down only while a combo is active and stays put at 100 or above,
        // stopping at 0.
        if (comboActive && comboTimer < 100.0f) {
            comboTimer -= dt;
            if (comboTimer < 0.0f) {
                comboTimer = 0.0f;
            }
        }

        Context.clock.value = (int) timeLeft;

        // The freeze from beginRound holds back everything below, the countdown included, until it
        // expires.
        if (freezeTimer > 0.0f) {
            freezeTimer -= dt;
            return true;
        } else if (finished) {
            return true;
        }

        if (countdown > 0.0f) {
            float previousCountdown = countdown;
            countdown -= dt;
            if (!introPhase) {
                Font font = AppletLoader.assets.getFont(1);
                float textX = 360.0f;
                float textY = 200.0f;
                if (countdown <= 0.0f) {
                    TextParticle label = SpecialEffects.createFadingLabel("Go!", 0.0f, 1.0f, textX, textY, 0.0f, 5.0f, null);
                    if (label != null) {
                        label.setDuration(1.0f);
                        label.font = font;
                    }
                    resetPause();
                } else {
                    // A label is made only when the whole-second part drops, e.g. going from 3.0
                    // to 2.9 shows 3, so 3, 2 and 1 each appear once before Go!.
                    int i = (int) previousCountdown;
                    if ((int) countdown != i) {
                        TextParticle label = SpecialEffects.createFadingLabel(Integer.toString(i),
                                0.0f, 1.0f, textX, textY, 0.0f, 4.0f, null);
                        if (label != null) {
                            label.setDuration(1.0f);
                            label.font = font;
                        }
                    }
                }
                return true;
            }

            // In the intro the countdown runs without labels, and play falls through on the same
            // frame it reaches zero.
            if (countdown > 0.0f) {
                return true;
            }
        }

        if (introPhase) {
            tick(dt);
            return true;
        }

        if (timed) {
            if (timedOut) {
                failed = true;
                return true;
            }

            float previousTimeLeft = timeLeft;
            // While pauseTimer runs, timeLeft is frozen and autoAdvance is held off, saved on the
            // first paused frame and restored when the pause ends.
            if (pauseTimer > 0.0f) {
                if (!pauseActive) {
                    savedAutoAdvance = autoAdvance;
                    autoAdvance = false;
                    pauseActive = true;
                }
                pauseTimer -= dt;
                if (pauseTimer <= 0.0f) {
                    // pauseTimer is now zero or negative, so the overshoot comes off the clock,
                    // e.g. 0.05 left and dt 0.1 removes 0.05.
                    timeLeft += pauseTimer;
                    pauseTimer = 0.0f;
                    pauseActive = false;
                    autoAdvance = savedAutoAdvance;
                }
            } else {
                timeLeft -= dt;
            }
            elapsed += dt;

            if (timeLeft < 0.0f) {
                timeLeft = 0.0f;
            }

            // isOutOfTime takes priority, so play stops even while time remains.
            if (isOutOfTime()) {
                return false;
            }

            return timeLeft > 0.0f;
        } else {
            // Untimed rounds let timeLeft run below zero and never stop play from here.
            timeLeft -= dt;
            elapsed += dt;
            return true;
        }
    }

    void resetCombo() {
        comboWindow = 0.0f;
        comboMultiplier = 1.0f;
        comboLevel = 0;
    }

    int playComboSound() {
        // Each sound reopens the combo window for comboMultiplier, 1 after resetCombo; levels
        // above 5 all reuse powerups[5].
        comboWindow = comboMultiplier;
        int i = comboLevel;
        if (i > 5) {
            i = 5;
        }
        SoundLibrary.playSound(SoundLibrary.powerups[i]);
        comboLevel++;
        return comboLevel;
    }

    void updateCombo(float dt) {
        // When the window lapses without another playComboSound, a streak of two or more is
        // announced and the level restarts from 0.
        if (comboWindow > 0.0f) {
            comboWindow -= dt;
            if (comboWindow <= 0.0f) {
                comboWindow = 0.0f;
                if (comboLevel > 1) {
                    showComboText();
                }
                comboLevel = 0;
            }
        }
    }

    void showComboText() {
        float f = 500.0f;
        // The text reads e.g. 3x Combo, and the sixth argument grows 0.1 per level beyond the
        // first, giving 4.2 at level 3.
        Particle label = SpecialEffects.createLabel(new StringBuffer().append(Integer.toString(comboLevel)).append("x Combo").toString(),
                1.0f, f, 100.0f, 1.0f, 4.0f + (comboLevel - 1) * 0.1f, AppletLoader.assets.getFont(1));

        if (label != null) {
            label.setDuration(1.0f);
            label.velY = -100.0f;
            label.damping = 4.0f;
        }
        // One value from AppletState.nextIntUpTo(3) is passed to all three rings, so they share
        // it.
        int i = AppletState.nextIntUpTo(3);
        SpecialEffects.spawnRing(16, f, 150.0f, 1024.0f, 256.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
        SpecialEffects.spawnRing(32, f, 150.0f, 512.0f, 512.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
        SpecialEffects.spawnRing(32, f, 150.0f, 1024.0f, 512.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
    }

    static void onPieceActivated() {
    }

    static boolean isOutOfTime() {
        if (!unlimited) {
            // Limited levels run out only once initialCount is 0; unlimited ones when the clock is
            // exactly 0, which the clamp in timed updateGame makes reachable.
            return initialCount == 0;
        } else {
            return timeLeft == 0.0f;
        }
    }

    void onGoalReached() {
        SoundLibrary.playSound(SoundLibrary.endSuccess);
        finished = true;
        int i = 129;
        if (level.active) {
            i = 101;
        }
        Particle label = SpecialEffects.createLabelFromBytes(AppletLoader.assets.getString(i), 1.0f, 1.0f,
                2400.0f, 240.0f, 6.0f, 6.0f, AppletLoader.assets.getFont(1));
        if (label != null) {
            label.velX = -1000.0f;
            label.setDuration(4.0f);
        }
        // Any dragged columns are faded out node by node and released, so nothing stays held after
        // the goal.
        if (dragged != null) {
            for (BoardColumn row = dragged.head; row != null; row = row.next) {
                for (GridNode node = row.head; node != null; node = node.left) {
                    node.setAlpha(0.0f);
                }
            }
            dragged.releaseColumns();
            dragged = null;
        }
    }

    void onFail() {
        SoundLibrary.playSound(SoundLibrary.endSuccess);
        timedOut = true;
        String string;
        // Out of Time! appears only when isOutOfTime is false and the clock is exactly 0; every
        // other failure shows Too High!.
        if (!isOutOfTime() && timeLeft == 0.0f) {
            string = "Out of Time!";
        } else {
            string = "Too High!";
        }

        Particle label = SpecialEffects.createFadingLabel(string, 1.0f, 1.0f, 2400.0f, 240.0f,
                6.0f, 6.0f, AppletLoader.assets.getFont(1));
        if (label != null) {
            label.velX = -1000.0f;
            label.setDuration(4.0f);
        }
        if (dragged != null) {
            for (BoardColumn row = dragged.head; row != null; row = row.next) {
                for (GridNode node = row.head; node != null; node = node.left) {
                    node.setAlpha(0.0f);
                }
            }
            dragged.releaseColumns();
            dragged = null;
        }

        GameState.saveSettings();
        Context.showResult(-1, false);
        Util.showLeft(14);
    }

    boolean checkEnd() {
        if (!isCountdownDone()) {
            return false;
        }

        if (!isEnded()) {
            // Reaching isOutOfTime counts as success, while an expired clock otherwise counts as
            // failure.
            if (isOutOfTime()) {
                onGoalReached();
                return true;
            } else if (timeLeft == 0.0f) {
                onFail();
                return true;
            }
        } else {
            checkResult();
            return true;
        }

        return false;
    }

    boolean checkResult() {
        if (isEnded()) {
            if (!isFailed()) {
                // failed is settled once; with the base checkLose, which returns false, every
                // ended round is marked failed, and a finished one then shows the result screen.
                failed = !checkLose();
                if (failed && isFinished()) {
                    GameState.saveSettings();
                    Context.showResult(-1, true);
                    Util.showLeft(14);
                }

            }
            return failed;
        }
        return false;
    }

    void drawHud(Canvas canvas) {
    }

    void drawForeground(Canvas canvas) {
    }

    void clearSprites() {
        for (int i = 0; i < 32; i++) {
            spriteIds[i] = -1;
        }
        spriteCount = 0;
    }

    boolean addSprite(int type, GridNode node) {
        // Beyond 32 recorded hits onSpriteHit is no longer called and false is returned.
        if (spriteCount < 32) {
            spriteIds[spriteCount++] = type;
            return onSpriteHit(type, node);
        }
        return false;
    }

    void releaseGroup(NoteGroup group) {
        group.clearNotes();
    }

    void updateSprites(NodeList rejected) {
        // Drains the list; in scripted play each node loses its animation and joins sprites,
        // otherwise it is released.
        for (GridNode node = rejected.removeFirst(); node != null; node = rejected.removeFirst()) {
            if (scripted) {
                node.anim = null;
                sprites.add(node, false);
            } else {
                node.release();
            }
        }
    }

    GridNode createDefaultSprite() {
        return PieceTypes.pickPiece(0.25f);
    }

    static Vector3[] particles;
    static int particleCount;
    static int score;
    static boolean finished;
    static boolean timedOut;
    static boolean failed;
    static boolean comboActive;
    static float comboTimer;
    static float pulseTime;
    static float speed;
    static Level level;
    static float timeScale;
    static boolean started;
    static boolean shopOpen;
    static boolean stopped;
    static boolean introPhase;
    static int tutorialStep;
    static boolean tallyPending;
    static int scoreMultiplier;
    static boolean ready;
    static boolean autoAdvance;
    static boolean scripted;
    static float freezeTimer;
    static float countdown;
    static boolean timed;
    static float travelled;
    static float timeLeft;
    static float previousTime;
    static float elapsed;
    static float previousElapsed;
    static int startCount;
    static int initialCount;
    static boolean unlimited;

    static float comboWindow;
    static float comboMultiplier;
    static int comboLevel;

    NodeList sprites;

    ColumnGroup dragged;

    static float pauseTimer;
    static boolean pauseActive;
    static boolean savedAutoAdvance;

    static int[] spriteIds = new int[32];
    static int spriteCount;
}

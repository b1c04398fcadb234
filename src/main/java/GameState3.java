public abstract class GameState3
{
    abstract void update(float f);

    abstract void draw(Canvas canvas);

    void drawOverlay(Canvas canvas) {
    }

    void drawSprites(Canvas canvas) {
    }

    void onStart() {
    }

    void tick(float f) {
    }

    boolean canPause() {
        return false;
    }

    boolean isReady() {
        return true;
    }

    void onEnd() {
    }

    boolean onSpriteHit(int i, GridNode node) {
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
        return isFinished() | isTimedOut();
    }

    void onSpriteRemoved(int i, GridNode node) {
    }

    void onPause() {
    }

    boolean checkLose() {
        return false;
    }

    GridNode handleInput(InputEvent2 event) {
        return createDefaultSprite();
    }

    void onResume() {
    }

    void onBeat(int i) {
    }

    void onReset() {
    }

    static int addScore(int i) {
        score += i;
        return score;
    }

    static void addPoints(int i) {
        Context.hud.value += i * scoreMultiplier;
    }

    static void addParticle(float x, float y, float z) {
        if (particleCount < 100) {
            particles[particleCount].offsetX = x;
            particles[particleCount].offsetY = y;
            particles[particleCount++].offsetZ = z;
        }
    }

    static void drawParticles(Canvas canvas) {
        for (int i = 0; i < particleCount; i++) {
            Vector3 particle = particles[i];
            float f = particle.offsetZ * 16.0f;
            canvas.setAlpha(particle.offsetZ);
            canvas.drawImage(AppletLoader.buttonSprite, (int) (particle.offsetX - f), (int) (particle.offsetY - f),
                    (int) (particle.offsetX + f), (int) (particle.offsetY + f), 0, 64, 32, 96);
        }

        canvas.setAlpha(255);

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
        awaitingInput = false;
        stopped = false;
        introPhase = false;
        introTicks = 0;

        autoAdvance = false;
        clearing = false;
        ready = true;
        pauseTimer = 0.0f;
        pauseActive = false;
        savedAutoAdvance = false;
        pendingSave = false;

        score = 0;
        level = null;

        travelled = 0.0f;

        timeLeft = 0.0f;
        previousTime = 0.0f;
        elapsed = 0.0f;
        previousElapsed = 0.0f;

        freezeTimer = 0.0f;

        countdown = 0.0f;
        moving = false;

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

    GameState3() {
        sprites = new NodeList();
        layer = null;
    }

    void startLevel(Item item) {
        scoreMultiplier = 1;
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
        awaitingInput = false;
        stopped = false;
        timeLeft = 0.0f;
        previousTime = 0.0f;
        elapsed = 0.0f;
        freezeTimer = 0.0f;
        countdown = 0.0f;
        moving = false;

        level = item;
        Context.current = this;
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

        if (item.phase != 0) {
            introTicks = 0;
            introPhase = true;
            autoAdvance = false;
        } else {
            introPhase = false;
            autoAdvance = true;
        }

        clearing = false;
        ready = true;
    }

    void resetTimers() {
        travelled = 0.0f;
        elapsed = 0.0f;
        timeLeft = 0.0f;
        previousTime = 0.0f;

        Context.hud.setValue(0);
    }

    void beginRound(float f) {
        freezeTimer = 2.0f;
        elapsed = 0.0f;
        previousElapsed = 0.0f;
        timeLeft = f;
        previousTime = f;
        Context.timerView.setValue((int) (timeLeft + 0.99f));
        moving = f > 0.0f;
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

    boolean updateGame(float f) {
        previousTime = timeLeft;
        previousElapsed = elapsed;

        if (stopped) {
            return true;
        } else if (GameScreen.exitRequested) {
            return true;
        }

        if (pendingSave && isReady()) {
            Context.showResult(level.posY, isFinished());
            pendingSave = false;
            Util.showLeft(13);
        }

        if (level.posY != 0) {
            updateCombo(f);
        }

        speed += 4.0f * f;
        if (speed > 1.0f) {
            speed = 1.0f;
        }

        pulseTime += f;
        while (pulseTime > 1.0f) {
            pulseTime -= 1.0f;
        }

        if ((Rng.screen.flags & 4) != 0) {
            Rng.screen.flags &= ~4;
        }

        if (comboActive && comboTimer < 100.0f) {
            comboTimer -= f;
            if (comboTimer < 0.0f) {
                comboTimer = 0.0f;
            }
        }

        Context.timerView.value = (int) timeLeft;

        if (freezeTimer > 0.0f) {
            freezeTimer -= f;
            return true;
        } else if (finished) {
            return true;
        }

        if (countdown > 0.0f) {
            float previousCountdown = countdown;
            countdown -= f;
            if (!introPhase) {
                Font font = AppletLoader.engine.getFont(1);
                float textX = 360.0f;
                float textY = 200.0f;
                if (countdown <= 0.0f) {
                    Label2 label = SpecialEffects.createFadingLabel("Go!", 0.0f, 1.0f, textX, textY, 0.0f, 5.0f, null);
                    if (label != null) {
                        label.setDuration(1.0f);
                        label.font = font;
                    }
                    resetPause();
                } else {
                    int i = (int) previousCountdown;
                    if ((int) countdown != i) {
                        Label2 label = SpecialEffects.createFadingLabel(Integer.toString(i),
                                0.0f, 1.0f, textX, textY, 0.0f, 4.0f, null);
                        if (label != null) {
                            label.setDuration(1.0f);
                            label.font = font;
                        }
                    }
                }
                return true;
            }

            if (countdown > 0.0f) {
                return true;
            }
        }

        if (introPhase) {
            tick(f);
            return true;
        }

        if (moving) {
            if (timedOut) {
                failed = true;
                return true;
            }

            float previousTimeLeft = timeLeft;
            if (pauseTimer > 0.0f) {
                if (!pauseActive) {
                    savedAutoAdvance = autoAdvance;
                    autoAdvance = false;
                    pauseActive = true;
                }
                pauseTimer -= f;
                if (pauseTimer <= 0.0f) {
                    timeLeft += pauseTimer;
                    pauseTimer = 0.0f;
                    pauseActive = false;
                    autoAdvance = savedAutoAdvance;
                }
            } else {
                timeLeft -= f;
            }
            elapsed += f;

            if (timeLeft < 0.0f) {
                timeLeft = 0.0f;
            }

            if (isOutOfTime()) {
                return false;
            }

            return timeLeft > 0.0f;
        } else {
            timeLeft -= f;
            elapsed += f;
            return true;
        }
    }

    void resetCombo() {
        comboWindow = 0.0f;
        comboMultiplier = 1.0f;
        comboLevel = 0;
    }

    int playComboSound() {
        comboWindow = comboMultiplier;
        int i = comboLevel;
        if (i > 5) {
            i = 5;
        }
        SoundLibrary.playSound(SoundLibrary.powerups[i]);
        comboLevel++;
        return comboLevel;
    }

    void updateCombo(float f) {
        if (comboWindow > 0.0f) {
            comboWindow -= f;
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
        Tween label = SpecialEffects.createLabel(new StringBuffer().append(Integer.toString(comboLevel)).append("x Combo").toString(),
                1.0f, f, 100.0f, 1.0f, 4.0f + (comboLevel - 1) * 0.1f, AppletLoader.engine.getFont(1));

        if (label != null) {
            label.setDuration(1.0f);
            label.velY = -100.0f;
            label.damping = 4.0f;
        }
        int i = Rng.nextIntUpTo(3);
        SpecialEffects.spawnRing(16, f, 150.0f, 1024.0f, 256.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
        SpecialEffects.spawnRing(32, f, 150.0f, 512.0f, 512.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
        SpecialEffects.spawnRing(32, f, 150.0f, 1024.0f, 512.0f, 8.0f, 24.0f, 1.0f, i, 3.0f);
    }

    static void onLoad() {
    }

    static boolean isOutOfTime() {
        if (!unlimited) {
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
        Tween label = SpecialEffects.createLabelFromBytes(AppletLoader.engine.loadBytes(i), 1.0f, 1.0f,
                2400.0f, 240.0f, 6.0f, 6.0f, AppletLoader.engine.getFont(1));
        if (label != null) {
            label.velX = -1000.0f;
            label.setDuration(4.0f);
        }
        if (layer != null) {
            for (Board row = layer.head; row != null; row = row.next) {
                for (GridNode node = row.head; node != null; node = node.left) {
                    node.setAlpha(0.0f);
                }
            }
            layer.releaseColumns();
            layer = null;
        }
    }

    void onFail() {
        SoundLibrary.playSound(SoundLibrary.endSuccess);
        timedOut = true;
        String string;
        if (!isOutOfTime() && timeLeft == 0.0f) {
            string = "Out of Time!";
        } else {
            string = "Too High!";
        }

        Tween label = SpecialEffects.createFadingLabel(string, 1.0f, 1.0f, 2400.0f, 240.0f,
                6.0f, 6.0f, AppletLoader.engine.getFont(1));
        if (label != null) {
            label.velX = -1000.0f;
            label.setDuration(4.0f);
        }
        if (layer != null) {
            for (Board row = layer.head; row != null; row = row.next) {
                for (GridNode node = row.head; node != null; node = node.left) {
                    node.setAlpha(0.0f);
                }
            }
            layer.releaseColumns();
            layer = null;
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

    boolean addSprite(int i, GridNode node) {
        if (spriteCount < 32) {
            spriteIds[spriteCount++] = i;
            return onSpriteHit(i, node);
        }
        return false;
    }

    void visit(Visitor visitor) {
        visitor.clearNotes();
    }

    void updateSprites(NodeList sceneGraph) {
        for (GridNode node = sceneGraph.removeFirst(); node != null; node = sceneGraph.removeFirst()) {
            if (clearing) {
                node.anim = null;
                sprites.add(node, false);
            } else {
                node.release();
            }
        }
    }

    GridNode createDefaultSprite() {
        return PieceTypes.pickTarget(0.25f);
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
    static Item level;
    static float timeScale;
    static boolean started;
    static boolean awaitingInput;
    static boolean stopped;
    static boolean introPhase;
    static int introTicks;
    static boolean pendingSave;
    static int scoreMultiplier;
    static boolean ready;
    static boolean autoAdvance;
    static boolean clearing;
    static float freezeTimer;
    static float countdown;
    static boolean moving;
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

    BaseScreen2 layer;

    static float pauseTimer;
    static boolean pauseActive;
    static boolean savedAutoAdvance;

    static int[] spriteIds = new int[32];
    static int spriteCount;
}

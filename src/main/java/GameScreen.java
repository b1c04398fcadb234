/**
 * Runs the play screen. attach resets per-session flags and starts the Level it is given through
 * the PlayScreen held in world. update advances timers, the game mode, listeners and effects each
 * frame. paint draws the background, the scene, the mode's layers, the root widget (shaken if a
 * shake is active) and then a fixed set of overlay widgets on top. onCommand maps command ids to
 * pause, resume, mute, exit and shake, and passes any other id to the mode. The state is static,
 * so startShake and other classes share it; while the inherited enabled flag is true, update and
 * onCommand do nothing.
 */
public class GameScreen extends Screen {
    static boolean paused = false;
    /**
     * Saves GameMode.stopped at the moment of pausing, so that command 67 can restore it.
     */
    static boolean wasPaused = true;
    static boolean finished = false;
    /**
     * shakeTime counts down in seconds while shakeAmount decays by 0.9 each update. startShake
     * only ever raises these values.
     */
    static float shakeTime = 0.0F;
    static float shakeAmount = 0.0F;
    static boolean endingFlag = false;
    static PlayScreen world = null;
    static GameMode mode = null;
    static boolean exitRequested = false;

    /**
     * The fields are static and outlive each instance, so every new screen clears them and builds
     * a fresh world.
     */
    GameScreen() {
        PieceTypes.reset();
        paused = false;
        wasPaused = true;
        finished = false;
        shakeTime = 0.0F;
        shakeAmount = 0.0F;
        endingFlag = false;
        Context.frozen = false;
        world = new PlayScreen();
    }

    /**
     * Listeners and effects from the previous level are cleared first. GridNode's tile-size
     * statics are set before the mode starts the level, because layout code such as Lane reads
     * them. reset controls whether the mode's timers are restarted.
     */
    void startLevel(Level item, boolean reset) {
        Listeners.clear();
        SpecialEffects.clearAll();
        GridNode.tileWidth = item.tileWidth;
        GridNode.tileHeight = item.tileHeight;
        mode = world;
        if (reset) {
            mode.resetTimers();
        }
        Context.frozen = false;
        mode.startLevel(item);
        mode.beginRound(item.timeLimit);
    }

    /**
     * The event must be a Level. Setting enabled to false re-enables update and commands after
     * command 68 disabled them.
     */
    public void attach(ScreenArgument event) {
        endingFlag = false;
        PlayScreen.impatientServes = 0;
        ((ColorRect) AppletLoader.assets.getWidget(96)).fillAlpha = 0;
        PlayScreen.elapsedTime = 0.0F;
        exitRequested = false;
        paused = false;
        enabled = false;
        AppletState.input.pointer.x = 0;
        AppletState.input.pointer.y = 0;
        startLevel((Level) event, true);
        finished = false;
        shakeTime = 0.0F;
        shakeAmount = 0.0F;
    }

    public void detach(ScreenArgument event) {}

    /**
     * Converts milliseconds to seconds; for example, 16 ms becomes 0.016. While shaking, an amount
     * of 6 decays to 5.4 and then 4.86 over successive frames. When Context.frozen is set, the
     * mode is still updated but with zero time. A failed game drops any piece being dragged and
     * releases its columns. When GameMode.stopped is set, only effect layer 7 keeps ticking.
     */
    public void update(int ms) {
        float seconds = ms * 0.001F;
        if (enabled) {
            return;
        }
        if (GameScreen.shakeTime > 0.0F) {
            GameScreen.shakeTime -= seconds;
            GameScreen.shakeAmount *= 0.9F;
        }
        if (!paused) {
            PlayScreen.elapsedTime += seconds;
        }
        if (!Context.frozen) {
            mode.update(seconds);
            if (GameMode.level.locked) {
                mode.onEnd();
            }
            mode.updateGame(seconds);
        } else {
            mode.update(0.0F);
            mode.updateGame(0.0F);
        }
        if (!GameMode.isFailed()) {
            mode.checkEnd();
        } else if (mode.dragged != null) {
            mode.dragged.releaseColumns();
            mode.dragged = null;
        }
        if (!GameMode.stopped) {
            Listeners.tick(seconds);
            SpecialEffects.tickAll(seconds);
        } else {
            EffectLayers.tickLayer(seconds, 7);
        }
    }

    public void paint(Canvas canvas) {
        Widget widget56 = AppletLoader.assets.getWidget(56);
        widget56.update(0);
        widget56.draw(canvas);
        Listeners.drawBackground(canvas, 261.0F);
        // The scene is drawn with rootWidget pointing at sceneRoot, and the previous root is
        // restored afterwards.
        Widget previous = AppletState.rootWidget;
        AppletState.rootWidget = GameScene.sceneRoot;
        GameScene.sceneRoot.draw(canvas);
        AppletState.rootWidget = previous;
        Widget previous2 = AppletState.rootWidget;
        AppletState.rootWidget = GameScene.sceneRoot;
        Widget widget65 = AppletLoader.assets.getWidget(65);
        if (widget65.parent != null) {
            widget65.draw(canvas);
        }
        AppletState.rootWidget = previous2;
        PieceCell.consumed = false;
        mode.draw(canvas);
        Listeners.draw(canvas);
        mode.drawForeground(canvas);
        mode.drawOverlay(canvas);
        Widget widget83 = AppletLoader.assets.getWidget(83);
        Widget widget84 = AppletLoader.assets.getWidget(84);
        Widget widget40 = AppletLoader.assets.getWidget(40);
        Widget widget95 = AppletLoader.assets.getWidget(95);
        Widget widget139 = AppletLoader.assets.getWidget(139);
        Widget widget98 = AppletLoader.assets.getWidget(98);
        Widget widget99 = AppletLoader.assets.getWidget(99);
        Widget widget100 = AppletLoader.assets.getWidget(100);
        Widget widget105 = AppletLoader.assets.getWidget(105);
        Widget widget52 = AppletLoader.assets.getWidget(52);
        Widget widget68 = AppletLoader.assets.getWidget(68);
        Widget widget71 = AppletLoader.assets.getWidget(71);
        Widget widget114 = AppletLoader.assets.getWidget(114);
        Widget widget115 = AppletLoader.assets.getWidget(115);
        // Hide the attached overlay widgets while the screen itself is drawn
        if (widget83.parent != null) {
            widget83.flags &= ~1;
        }
        if (widget84.parent != null) {
            widget84.flags &= ~1;
        }
        if (widget40.parent != null) {
            widget40.flags &= ~1;
        }
        if (widget95.parent != null) {
            widget95.flags &= ~1;
        }
        if (widget139.parent != null) {
            widget139.flags &= ~1;
        }
        if (widget98.parent != null) {
            widget98.flags &= ~1;
        }
        if (widget99.parent != null) {
            widget99.flags &= ~1;
        }
        if (widget100.parent != null) {
            widget100.flags &= ~1;
        }
        if (widget105.parent != null) {
            widget105.flags &= ~1;
        }
        if (widget52.parent != null) {
            widget52.flags &= ~1;
        }
        if (widget71.parent != null) {
            widget71.flags &= ~1;
        }
        if (widget68.parent != null) {
            widget68.flags &= ~1;
        }
        if (widget114.parent != null) {
            widget114.flags &= ~1;
        }
        if (widget115.parent != null) {
            widget115.flags &= ~1;
        }
        // Each axis is offset by -shakeAmount plus nextFloatUpTo(2 × shakeAmount), truncated to
        // whole pixels. The canvas is translated back after drawing so that later layers are not
        // shifted.
        if (GameScreen.shakeTime > 0.0F) {
            float offsetX = -GameScreen.shakeAmount + AppletState.nextFloatUpTo(GameScreen.shakeAmount * 2.0F);
            float offsetY = -GameScreen.shakeAmount + AppletState.nextFloatUpTo(GameScreen.shakeAmount * 2.0F);
            canvas.translate((int) offsetX, (int) offsetY);
            AppletState.rootWidget.draw(canvas);
            canvas.translate((int) -offsetX, (int) -offsetY);
        } else {
            AppletState.rootWidget.draw(canvas);
        }
        EffectLayers.render(canvas, 2);
        mode.drawSprites(canvas);
        EffectLayers.render(canvas, 4);
        EffectLayers.render(canvas, 6);
        // The overlays are drawn after effect layers 2, 4 and 6 and the mode's sprites, so they
        // sit above them. The order of the calls below sets their stacking, with widget115 drawn
        // last.
        if (widget40.parent != null) {
            widget40.flags |= 1;
            widget40.draw(canvas);
        }
        if (widget71.parent != null) {
            widget71.flags |= 1;
            widget71.draw(canvas);
        }
        if (widget52.parent != null) {
            widget52.flags |= 1;
            widget52.draw(canvas);
        }
        if (widget83.parent != null) {
            widget83.flags |= 1;
            widget83.draw(canvas);
        }
        if (widget84.parent != null) {
            widget84.flags |= 1;
            widget84.draw(canvas);
        }
        if (widget95.parent != null) {
            widget95.flags |= 1;
            widget95.draw(canvas);
        }
        if (widget139.parent != null) {
            widget139.flags |= 1;
            widget139.draw(canvas);
        }
        if (widget98.parent != null) {
            widget98.flags |= 1;
            widget98.draw(canvas);
        }
        if (widget99.parent != null) {
            widget99.flags |= 1;
            widget99.draw(canvas);
        }
        if (widget100.parent != null) {
            widget100.flags |= 1;
            widget100.draw(canvas);
        }
        if (widget105.parent != null) {
            widget105.flags |= 1;
            widget105.draw(canvas);
        }
        if (widget68.parent != null) {
            widget68.flags |= 1;
            widget68.draw(canvas);
        }
        if (widget114.parent != null) {
            widget114.flags |= 1;
            widget114.draw(canvas);
        }
        if (widget115.parent != null) {
            widget115.flags |= 1;
            widget115.draw(canvas);
        }
        // Effect layer 7 and then the HUD are drawn over everything else.
        EffectLayers.render(canvas, 7);
        mode.drawHud(canvas);
    }

    public void onCommand(int command) {
        if (enabled) {
            return;
        }
        switch (command) {
            case 0:
                // At posY 0 the mode handles the command. Otherwise the context is reset and the
                // screen switches to screen 0.
                if (GameMode.level.posY == 0) {
                    mode.onCommand(command);
                } else {
                    Context.reset();
                    GameScene.setScreen(0, null);
                }
                break;
            case 55:
                // Toggles mute and saves the new value to the settings straight away.
                SoundLibrary.setMuted(!SoundLibrary.isMuted());
                GameState.muted = SoundLibrary.isMuted();
                GameState.saveSettings();
                break;
            case 62:
                // Disables widgets 77 and 65, moves focus to 63 and pauses both scene layers;
                // command 63 undoes all of this.
                AppletLoader.assets.getWidget(77).setSelectable(false);
                AppletLoader.assets.getWidget(65).setSelectable(false);
                Context.activeDialog.focusIndex = 63;
                GameScene.frontLayer.paused = true;
                GameScene.backLayer.paused = true;
                break;
            case 63:
                AppletLoader.assets.getWidget(77).setSelectable(true);
                AppletLoader.assets.getWidget(65).setSelectable(true);
                // After an exit request, the mode handles 63 instead of the game resuming.
                if (exitRequested) {
                    mode.onCommand(command);
                } else {
                    GameMode.stopped = false;
                    GameScene.frontLayer.paused = false;
                    GameScene.backLayer.paused = false;
                }
                break;
            case 64:
                Context.activeDialog.focusIndex = 63;
                break;
            case 67:
                Util.showLeft(30);
                paused = false;
                // Restores GameMode.stopped to what it was before the pause, instead of always
                // clearing it.
                GameMode.stopped = wasPaused;
                break;
            case 68:
                mode.onReset();
                GameScene.setScreen(0, null);
                endingFlag = true;
                // Setting enabled blocks any further update and command handling until attach runs
                // again.
                enabled = true;
                break;
            case 72:
                // Pausing is refused while a layer is paused, the game is already paused, stopped
                // or ended, or any of five animations is playing in the back layer.
                if (!GameScene.frontLayer.paused && !GameScreen.paused && !GameMode.stopped && !GameMode.isEnded() && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(21)) && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(5)) && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(6))
                        && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(11)) && !GameScene.backLayer.contains(AppletLoader.assets.getAnimation(10))) {
                    wasPaused = GameMode.stopped;
                    paused = true;
                    GameMode.stopped = true;
                    Util.showLeft(29);
                }
                break;
            case 76:
                GameMode.tallyPending = true;
                break;
            case 79:
                SoundLibrary.playSound(SoundLibrary.thud);
                // Shakes the screen by 6 for 0.5 s.
                startShake(6.0F, 0.5F);
                break;
            case 101:
                break;
            default:
                mode.onCommand(command);
                break;
        }
    }

    /**
     * Keeps the larger value of each argument independently. Example: from 0.2 s and 3, calling
     * (6, 0.5) gives 0.5 s and 6; a later call of (2, 1.0) gives 1.0 s and keeps 6.
     */
    static void startShake(float shake, float duration) {
        if (duration > GameScreen.shakeTime) {
            GameScreen.shakeTime = duration;
        }
        if (shake > GameScreen.shakeAmount) {
            GameScreen.shakeAmount = shake;
        }
    }

    static GameMode getMode() {
        return mode;
    }
}

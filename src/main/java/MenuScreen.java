/**
 * The main menu: attach resets the exit state and sets up the scenery, update advances effects and
 * scenery each frame, paint layers the menu widgets under the scenery and effects with the main
 * window on top, and onCommand maps button ids to starting a game, options, sound and tab
 * navigation.
 */
public class MenuScreen extends Screen {
    static boolean stopped = false;
    static int exiting = 0;

    public void attach(ScreenArgument event) {
        stopped = false;
        exiting = 0;
        Util.showLeft(0);
        MenuScenery.setup();

        // setup allocates the eight critters, so it must run before this loop; swimming is then
        // cleared on every one.
        for(int i = 0; i < 8; ++i) {
            MenuScenery.critters[i].swimming = false;
        }

    }

    MenuScreen() {
    }

    public void detach(ScreenArgument event) {
    }

    public void update(int elapsed) {
        // elapsed is in milliseconds; e.g. 16 gives 0.016 seconds.
        float seconds = elapsed * 0.001F;
        // While exiting is nonzero nothing advances, and onCommand ignores commands too.
        if (exiting != 0) {
            return;
        }

        SpecialEffects.fragments.update(seconds);
        MenuScenery.update(seconds);
        SpecialEffects.tickAll(seconds);
        Listeners.tick(seconds);
    }

    public void paint(Canvas canvas) {
        Widget background = AppletLoader.assets.getWidget(85);
        background.update(0);
        background.draw(canvas);

        Widget mainWindow = AppletLoader.assets.getWidget(139);
        // Bit 0 of the main window is cleared for the root pass and set again below, and the
        // window is then drawn on its own so it lands above scenery and effects.
        mainWindow.flags &= -2;
        AppletState.rootWidget.draw(canvas);
        GameMode.drawParticles(canvas);
        MenuScenery.render(canvas);
        EffectLayers.render(canvas, 7);
        SpecialEffects.fragments.render(canvas);
        SpecialEffects.sparks.render(canvas);
        mainWindow.flags |= 1;
        if (mainWindow.parent != null) {
            mainWindow.draw(canvas);
        }

    }

    public void onCommand(int id) {
        if (exiting != 0) return;
        switch(id) {
        // Starts the tutorial level in start mode 1, with days, upgrades and both charge counts
        // reset.
        case 52:
            Context.startMode = 1;
            PlayScreen.shopPending = false;
            PlayScreen.daysCompleted = 0;
            SpecialEffects.noop(AppletState.input.pointer.x, AppletState.input.pointer.y);
            GameState.upgrades = 0;
            GameState.turboCharges = -1;
            GameState.freeSamples = -1;
            GameScene.setScreen(2, GameState.tutorialLevel);
            break;
        case 54:
            Util.showLeft(22);
            Context.tabScreen.selectTab(119);
            break;
        case 55:
            // The new mute state is mirrored into GameState and saved.
            SoundLibrary.setMuted(!SoundLibrary.isMuted());
            GameState.muted = SoundLibrary.isMuted();
            GameState.saveSettings();
            break;
        case 56:
            Context.startMode = 1;
            PlayScreen.shopPending = false;
            PlayScreen.daysCompleted = 0;
            SpecialEffects.noop(AppletState.input.pointer.x, AppletState.input.pointer.y);
            // Cases 56 and 57 differ only in startMode (1 or 3) and this speed, which the level
            // hands to its LevelSettings when refreshed.
            GameState.currentLevel.speed = 0.008333334F;
            GameState.currentLevel.getOwner().goals[0] = 10F;
            GameState.upgrades = 0;
            GameState.turboCharges = -1;
            GameState.freeSamples = -1;
            GameScene.setScreen(2, GameState.currentLevel);
            break;
        case 57:
            Context.startMode = 3;
            PlayScreen.shopPending = false;
            PlayScreen.daysCompleted = 0;
            SpecialEffects.noop(AppletState.input.pointer.x, AppletState.input.pointer.y);
            GameState.currentLevel.speed = 0.41666666F;
            GameState.currentLevel.getOwner().goals[0] = 10F;
            GameState.upgrades = 0;
            GameState.turboCharges = -1;
            GameState.freeSamples = -1;
            GameScene.setScreen(2, GameState.currentLevel);
            break;
        case 58:
            // The buy link opens only when a third-party logo was loaded and buyUrl is set.
            if(AppletLoader.thirdPartyLogo != null) {
                if (GameScene.buyUrl != null) GameScene.openUrl(GameScene.buyUrl);
            }
            break;
        case 84: Context.tabScreen.onCancel(); break;
        case 86: Context.tabScreen.goPrevious(); break;
        case 87: Context.tabScreen.goNext(); break;
        case 88:
            GameScene.runner.runScript(43);
            break;
        }

    }
}

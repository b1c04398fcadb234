/*
 * Runs the applet's lifecycle through static state. loadAssets waits for AppletLoader while driving
 * the loading screen, then builds the script runner, the two particle layers and the scene root and
 * requests the menu. update runs once per frame: it routes a pending click, advances layers and
 * timers, and performs screen switches that setScreen only requested. render paints the current
 * screen and the Util layer, and releaseAll empties both layers between screens. Because every
 * field is static, constructing a GameScene resets the shared state for the whole program.
 */
import netscape.javascript.JSObject;

public class GameScene
    implements Scene, CommandListener
{
    /**
     * Last value passed to setScreen; getScreen returns it even when that value selects no screen.
     */
    private static int screenId = 0;
    static GameApplet applet = null;
    static AnimationQueue backLayer = null;
    static AnimationQueue frontLayer = null;
    static Widget sceneRoot = null;
    static ScriptRunner runner = null;
    static CookieStore cookies = null;
    static String buyUrl = null;
    static MenuScreen menuScreen = null;
    static GameScreen gameScreen = null;
    static Screen previousScreen = null;
    static Screen currentScreen = null;
    /**
     * setScreen fills only pendingScreen; update swaps it into currentScreen once
     * Util.isFinished() is true and keeps the old one in previousScreen.
     */
    static Screen pendingScreen = null;
    static ScreenArgument screenArg = null;
    static boolean running = true;

    public GameScene(GameApplet gameApplet)
    {
        cookies = null;
        buyUrl = null;
        menuScreen = null;
        gameScreen = null;
        previousScreen = null;
        currentScreen = null;
        pendingScreen = null;
        screenArg = null;
        applet = gameApplet;
        backLayer = null;
        frontLayer = null;
        runner = null;
        clearState();
    }

    static void clearState()
    {
    }

    public void loadAssets() throws InterruptedException
    {
        Util.reset();
        buyUrl = applet.getParameter("buyURL");
        SoundLibrary.loadSounds();
        AppletLoader.start(applet);
        int lastState = AppletLoader.getState();

        // Poll the loader until it reports completion (250)
        while (lastState != 250)
        {
            ++GameApplet.tickCount;
            // Each pass sleeps 50 ms and advances GameApplet.tickCount.
            Thread.sleep(50L);

            if (AppletLoader.ready)
            {
                // Once the loader is ready its images are copied to the loading screen on every
                // pass.
                GameApplet.loadScreen.logoImage = AppletLoader.logoImage;
                GameApplet.loadScreen.flagImage = AppletLoader.flagImage;
                GameApplet.loadScreen.thirdPartyLogo = AppletLoader.thirdPartyLogo;
            }

            int currentState = AppletLoader.getState();

            if (currentState == 0)
            {
                // A state of 0 ends the wait early, before progress is read.
                break;
            }

            GameApplet.loadScreen.progress = AppletLoader.getProgress();

            // Labels change only when the state changes, not on every poll.
            if (currentState != lastState)
            {
                lastState = currentState;

                if (currentState == 4)
                {
                    GameApplet.loadScreen.setLabel("Loading Sounds...", true);
                }
                else if (currentState == 1)
                {
                    GameApplet.loadScreen.setLabel(applet.getTitle(), true);
                }
                else if (currentState == 2)
                {
                    GameApplet.loadScreen.setLabel("Decompressing...", true);
                }
                else if (currentState == 3)
                {
                    GameApplet.loadScreen.setLabel("Unpacking...", true);
                }
                else if (currentState == -2)
                {
                    GameApplet.loadScreen.clear();
                    GameApplet.printWarning();
                    System.err.flush();
                }
            }
        }

        GameApplet.loadScreen.hide();
        runner = new ScriptRunner(AppletLoader.assets);
        // This listener is replaced by the current screen at the first switch in update.
        runner.setListener(this);
        backLayer = new AnimationQueue(runner);
        frontLayer = new AnimationQueue(runner);
        sceneRoot = new Widget(new Rect(0, 0, GameApplet.width, GameApplet.height));
        frontLayer.root = sceneRoot;
        runner.setSink(backLayer);

        if (AppletLoader.thirdPartyLogo != null)
        {
            // A loaded third-party logo becomes a Texture placed in widget 94, whose region and
            // bounds take the image size, and is also set as the texture for image 14.
            Texture logo = new Texture(AppletLoader.thirdPartyLogo);
            logo.blendMode = 8;
            Sprite logoSprite = (Sprite)AppletLoader.assets.getWidget(94);
            logoSprite.image = logo;
            logoSprite.region.width = logo.width;
            logoSprite.region.height = logo.height;
            logoSprite.bounds.width = logo.width;
            logoSprite.bounds.height = logo.height;
            AppletLoader.assets.replaceImage(AppletLoader.assets.getImage(14),
                                           logo);
        }

        cookies = new CookieStore(applet, "TS2ss");
        cookies.loadCookie();
        previousScreen = null;
        Context.initResources();
        GameState.initState();
        GameMode.initState();
        PieceTypes.reset();
        Listeners.init();
        PieceCell.touch();
        menuScreen = new MenuScreen();
        gameScreen = new GameScreen();
        SpecialEffects.createEffects();
        // currentScreen is still null here, so no timer is started; the menu is attached in update
        // once Util.isFinished() is true.
        setScreen(0, null);
    }

    public void update(int elapsed, boolean primary)
    {
        AppletState.nextInt();
        AppletState.input.refresh();
        // The widget under the pointer, for the highlights that follow it (SlotHighlight).
        Widget hovered = AppletState.rootWidget.findAt(AppletState.input.cursor);
        AppletState.input.hoverId = hovered != null ? hovered.id : -1;

        // A click is bit 1 of AppletState.input.flags; AppletState.rootWidget gets it first, and
        // clearing the bit once collected stops the scene from also taking it.
        if ((AppletState.input.flags & 1) != 0 &&
                AppletState.rootWidget.clickAt(AppletState.input.pointer, runner) >= 0)
        {
            SoundLibrary.playSound(SoundLibrary.click);
            AppletState.input.flags &= ~1;
        }

        if ((AppletState.input.flags & 1) != 0 &&
                sceneRoot.clickAt(AppletState.input.pointer, runner) >= 0)
        {
            SoundLibrary.playSound(SoundLibrary.click);
            AppletState.input.flags &= ~1;
        }

        backLayer.advance(elapsed);
        frontLayer.advance(elapsed);
        Util.tick(elapsed);

        // Switch to the pending screen once the transition is done
        if (Util.isFinished() && pendingScreen != null)
        {
            // Layers and widgets are released and the old screen detached before the new one is
            // attached with screenArg, then the timer restarts with true.
            releaseAll();

            if (currentScreen != null)
            {
                currentScreen.detach(null);
            }

            previousScreen = currentScreen;
            currentScreen = pendingScreen;
            pendingScreen = null;
            runner.setListener(currentScreen);
            System.gc();
            currentScreen.attach(screenArg);
            Util.startFade(true);
        }

        Sprite soundButton = (Sprite)AppletLoader.assets.findWidget(144, 1548);
        Label soundLabel = (Label)AppletLoader.assets.findWidget(95, 976, 977);

        // The sound button frame and label are set every frame from GameState.muted.
        if (GameState.muted)
        {
            soundButton.region = AppletLoader.assets.getRect(62);
            soundLabel.setText(AppletLoader.assets.getString(162));
        }
        else
        {
            soundButton.region = AppletLoader.assets.getRect(61);
            soundLabel.setText(AppletLoader.assets.getString(161));
        }

        if (soundButton.parent != null)
        {
            // When the sound sprite has a parent, widget 144 is detached and moved under
            // AppletState.rootWidget.
            Widget widget = AppletLoader.assets.getWidget(144);
            widget.detach();
            AppletState.rootWidget.appendChild(widget);
        }

        AppletState.rootWidget.update(elapsed);
        sceneRoot.update(elapsed);

        if (currentScreen != null)
        {
            currentScreen.update(elapsed);
        }
    }

    public static void openUrl(String url)
    {
        if (url == null)
        {
            return;
        }
        else
        {
            try
            {
                JSObject window = JSObject.getWindow(applet);
                JSObject location =
                    (JSObject)((JSObject)window.getMember("document"))
                    .getMember("location");
                // Escape the URL so it cannot leave the JavaScript string literal
                String escapedUrl = url.replace("\\", "\\\\").replace("\"", "\\\"");
                // Backslashes are escaped before quotes because the other order would double the
                // backslash added for each quote; e.g. a"b becomes a\"b, not a\\"b.
                String script = "javascript:window.open(\"" + escapedUrl +
                                "\", \"blank\", \"toolbar=yes,menubar=yes,resizable=yes,location=yes,status=yes,directories=yes,width=600,height=400,scrollbars=yes\");";
                // Any exception from the JavaScript bridge is swallowed, so a failed open is
                // silent.
                window.eval(script);
            }
            catch (Exception e)
            {
            }
        }
    }

    public void render(Canvas canvas)
    {
        // Requires currentScreen, which is set only by the first screen switch in update.
        canvas.setBlend(0);
        canvas.setLayer(0);
        currentScreen.paint(canvas);
        canvas.setLayer(2);
        Util.render(canvas);
    }

    public void drawOverlay(Canvas canvas)
    {
    }

    public void stop()
    {
        AppletLoader.clearThirdPartyLogo();
        // Only backLayer and runner are cleared; frontLayer and sceneRoot keep their references.
        backLayer = null;
        runner = null;
    }

    public void onCommand(int command)
    {
    }

    public static void setScreen(int screen, ScreenArgument arg)
    {
        screenId = screen;
        // Only 0 and 2 select a screen; any other value sets pendingScreen to null, so update does
        // no switch while screenId still records the value.
        switch (screen)
        {
        case 0:
            pendingScreen = menuScreen;
            break;
        case 2:
            pendingScreen = gameScreen;
            break;
        default:
            pendingScreen = null;
        }

        screenArg = arg;

        if (currentScreen != null)
        {
            // The timer is started here only when a screen is already showing.
            Util.startFade(false);
        }
    }

    public static int getScreen()
    {
        return screenId;
    }

    public static void releaseAll()
    {
        if (backLayer != null)
        {
            // Each remove must take the head owner off nearList, or this loop would not end; the
            // same holds for farList.
            while (backLayer.nearList != null)
            {
                backLayer.remove(backLayer.nearList.player);
            }

            while (backLayer.farList != null)
            {
                backLayer.remove(backLayer.farList.player);
            }

            // advance(0) runs the layer once with no elapsed time after the removals.
            backLayer.advance(0);

            // Root widget children are detached here, and sceneRoot children in the front-layer
            // branch.
            while (AppletState.rootWidget.firstChild != null)
            {
                AppletState.rootWidget.firstChild.detach();
            }
        }

        if (frontLayer != null)
        {
            while (frontLayer.nearList != null)
            {
                frontLayer.remove(frontLayer.nearList.player);
            }

            while (frontLayer.farList != null)
            {
                frontLayer.remove(frontLayer.farList.player);
            }

            frontLayer.advance(0);

            while (sceneRoot.firstChild != null)
            {
                sceneRoot.firstChild.detach();
            }
        }

        backLayer.paused = false;
        frontLayer.paused = false;
    }
}

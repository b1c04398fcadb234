/*
 * What a screen is handed when GameScene switches to it (GameScene.setScreen, Screen.attach /
 * detach): nothing of its own; a Level is one.
 */
public class ScreenArgument {
}

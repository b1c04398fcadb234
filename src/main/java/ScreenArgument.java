/*
 * What a screen is handed when Device switches to it (Device.setScreen, Widget2.attach / detach):
 * nothing of its own; a level (Item) is one.
 */
public class ScreenArgument {
}

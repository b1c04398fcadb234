/**
 * A game screen's contract: commands, attach with a ScreenArgument, update by delta and paint;
 * detach does nothing unless overridden.
 */
public abstract class Screen implements CommandListener {
   public boolean enabled;

   public abstract void onCommand(int command);
   public abstract void attach(ScreenArgument root);
   public void detach(ScreenArgument root) {}
   public abstract void update(int delta);
   public abstract void paint(Canvas canvas);
}

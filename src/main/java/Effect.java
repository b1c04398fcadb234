/**
 * Base for timed effects with a position, a delay and elapsed time, chained through next; update
 * returns false when the effect should be dropped.
 */
public abstract class Effect {

   abstract boolean update(float delta);

   abstract void render(Canvas c);
   Effect next = null;
   float x, y, elapsed = 0, delay = 0;

   Effect() {

   }

   Effect(float x, float y) {
      this.x = x;
      this.y = y;
      this.next = null;
      this.elapsed = 0;
      this.delay = 0;
   }

   Effect(float x, float y, float delay) {
      this.x = x;
      this.y = y;
      this.delay = delay;
      this.next = null;
      this.elapsed = 0;
   }
}

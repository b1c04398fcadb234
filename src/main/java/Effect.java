public abstract class Effect {

   abstract boolean update(float delta);

   abstract void render(Canvas c);
   Effect next = null;
   float x, y, elapsed = 0, lifetime = 0;

   Effect() {

   }

   Effect(float x, float y) {
      this.x = x;
      this.y = y;
      this.next = null;
      this.elapsed = 0;
      this.lifetime = 0;
   }

   Effect(float x, float y, float time) {
      this.x = x;
      this.y = y;
      this.lifetime = time;
      this.next = null;
      this.elapsed = 0;
   }
}

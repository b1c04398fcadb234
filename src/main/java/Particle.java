/**
 * Holds one particle's state: a position moved by velocity under gravity and damping, a smoothed
 * copy that trails it, and size and alpha blended by life between start and end values. life reads
 * start at 1 and end at 0.
 */
public class Particle {

   float delay;
   float hold;
   float x;
   float y;
   float smoothX;
   float smoothY;
   float life;
   float duration;
   float invDuration;
   float velX;
   float velY;
   float gravity = 1;
   float damping;
   float startSize;
   float endSize;
   float scale = 1;
   float startAlpha;
   float endAlpha;
   boolean mirrored;
   Texture texture;

   Particle() {
   }

   /**
    * life starts at 1, where getSize and getAlpha give the start values. invDuration caches 1 /
    * value, which is infinite for 0.
    */
   void setDuration(float value) {
      this.life = 1.0f;
      this.duration = value;
      this.invDuration = 1.0f / value;
   }

   void setPosition(float x, float y, float vx, float vy) {
      this.smoothX = x;
      this.x = x;
      this.smoothY = y;
      this.y = y;
      this.velX = vx;
      this.velY = vy;
   }

   void setSize(float start, float end) {
      this.startSize = start;
      this.endSize = end;
   }

   void setDamping(float d) {
      this.damping = d;
   }

   void setAlpha(float a, float b) {
      this.startAlpha = a;
      this.endAlpha = b;
   }

   void smoothTowardPosition(float t) {
      this.smoothX = this.smoothX * (1 - t) + this.x * t;
      this.smoothY = this.smoothY * (1 - t) + this.y * t;
   }

   /**
    * Explicit Euler step: gravity adds gravity * 10 * dt to velY, and damping removes the fraction
    * damping * dt of each velocity before the position moves.
    */
   void simulate(float dt) {
      this.velY = this.velY + this.gravity * 10 * dt;
      this.velX = this.velX - this.velX * this.damping * dt;
      this.velY = this.velY - this.velY * this.damping * dt;
      this.x = this.x + dt * this.velX;
      this.y = this.y + dt * this.velY;
   }

   /**
    * Linear in life: start 4, end 10, life 0.5 gives 7.
    */
   float getSize() {
      return this.endSize - this.life * (this.endSize - this.startSize);
   }

   /**
    * Squared life weights startAlpha: life 0.5 gives a quarter start and three quarters end. When
    * mirrored, the two swap once p reaches 0.5.
    */
   float getAlpha() {
      float p = this.life * this.life;
      return this.mirrored ?
              ((p < 0.5f) ?
                      (this.startAlpha * p + this.endAlpha * (1 - p)) :
                      (this.endAlpha * p + this.startAlpha * (1 - p))) :
              (this.startAlpha * p + this.endAlpha * (1 - p));
   }

   float getEaseOutAlpha() {
      float p = 1 - (1 - this.life) * (1 - this.life);
      return this.mirrored ?
              ((p < 0.5f) ?
                      (this.endAlpha * p + this.startAlpha * (1 - p)) :
                      (this.startAlpha * p + this.endAlpha * (1 - p))) :
              (this.startAlpha * p + this.endAlpha * (1 - p));
   }
}

public class Tween {

   float angle;
   float speed;
   float targetX;
   float targetY;
   float posX;
   float posY;
   float progress;
   float duration;
   float invDuration;
   float velX;
   float velY;
   float gravity = 1;
   float damping;
   float startValue;
   float endValue;
   float scale = 1;
   float colorA;
   float colorB;
   boolean mirrored;
   Texture texture;

   Tween() {
   }

   void setDuration(float value) {
      this.progress = 1.0f;
      this.duration = value;
      this.invDuration = 1.0f / value;
   }

   void setPosition(float x, float y, float vx, float vy) {
      this.posX = x;
      this.targetX = x;
      this.posY = y;
      this.targetY = y;
      this.velX = vx;
      this.velY = vy;
   }

   void setSize(float start, float end) {
      this.startValue = start;
      this.endValue = end;
   }

   void setDamping(float d) {
      this.damping = d;
   }

   void setAlpha(float a, float b) {
      this.colorA = a;
      this.colorB = b;
   }

   void blendTowardTarget(float t) {
      this.posX = this.posX * (1 - t) + this.targetX * t;
      this.posY = this.posY * (1 - t) + this.targetY * t;
   }

   void simulate(float dt) {
      this.velY = this.velY + this.gravity * 10 * dt;
      this.velX = this.velX - this.velX * this.damping * dt;
      this.velY = this.velY - this.velY * this.damping * dt;
      this.targetX = this.targetX + dt * this.velX;
      this.targetY = this.targetY + dt * this.velY;
   }

   float getValue() {
      return this.endValue - this.progress * (this.endValue - this.startValue);
   }

   float getColor() {
      float p = this.progress * this.progress;
      return this.mirrored ?
              ((p < 0.5f) ?
                      (this.colorA * p + this.colorB * (1 - p)) :
                      (this.colorB * p + this.colorA * (1 - p))) :
              (this.colorA * p + this.colorB * (1 - p));
   }

   float getAlternateColor() {
      float p = 1 - (1 - this.progress) * (1 - this.progress);
      return this.mirrored ?
              ((p < 0.5f) ?
                      (this.colorB * p + this.colorA * (1 - p)) :
                      (this.colorA * p + this.colorB * (1 - p))) :
              (this.colorA * p + this.colorB * (1 - p));
   }
}

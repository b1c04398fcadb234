/**
 * Moves one piece between points: reset puts it at a start with a target, advance blends the
 * position from start to target by progress, and setTarget on a still-pending piece turns the old
 * target into the new start before aiming elsewhere. The pending leg grows progress by fade times
 * t and adds a sideways arc, while later legs grow it by 3 per unit t and set finished on arrival.
 * wobble circles the start point instead, and the next advance snaps the start to wherever the
 * circle left the piece. children holds grid nodes that clearChildren releases one by one.
 */
public class FlyingPiece {

   float y, x, depth, startX, startY, startDepth, targetY,
           targetX, targetDepth;
   PieceType type;
   FlyingPiece next;
   float progress, phase;
   boolean pendingStart;
   boolean finished;
   float fade;
   boolean keepAlive;
   float time;
   boolean looping;
   boolean holdAtEnd;
   BoardColumn children = new BoardColumn();

   FlyingPiece(PieceType b, float startX, float startY, float startZ, float endX, float endY, float endZ) {
      this.type = b;
      this.next = null;
      this.keepAlive = false;
      this.time = 0;
      // A negative phase means no wobble is under way, so the first advance keeps the start given
      // to reset.
      this.phase = -0.01f;
      looping = false;
      holdAtEnd = true;
      reset(startX, startY, startZ, endX, endY, endZ);
   }

   void clearChildren() {
      while (children.head != null) {
         GridNode t = children.head.left;
         children.head.release();
         children.head = t;
      }
      children.head = children.tail = null;
      children.count = 0;
   }

   void reset(float startX, float startY, float startZ, float endX, float endY, float endZ) {
      this.x = startX;
      this.startX = startX;
      this.y = startY;
      this.startY = startY;
      this.depth = startZ;
      this.startDepth = startZ;
      this.targetX = endX;
      this.targetY = endY;
      this.targetDepth = endZ;
      this.progress = 0;
      this.pendingStart = true;
      this.finished = false;
      this.fade = 1;
   }

   void setTarget(float tx, float ty, float tz) {
      // Only the first retarget after reset rebases the start; later calls change just the target
      // and keep the current progress.
      if (this.pendingStart == true) {
         this.startX = this.targetX;
         this.startY = this.targetY;
         this.startDepth = this.targetDepth;
         this.progress = 0;
         this.pendingStart = false;
      }
      this.targetX = tx;
      this.targetY = ty;
      this.targetDepth = tz;
   }

   void wobble(float t) {
      this.fade += 1 * 0.25f * t;
      if (this.fade > 1) {
         this.fade = 1;
      }
      this.phase = this.phase + 1 * 1.0f * this.fade * t;
      if (this.phase > 1) {
         this.phase = 0;
      }
      this.x = this.startX;
      this.y = this.startY;
      this.depth = this.startDepth;
      // wobble on a circle of fixed radius
      float radius = 8.0f;
      // The angle is a full turn times phase, so one phase cycle is one lap of radius 8 about the
      // start.
      float v = 6.2831855f * phase;
      float x0 = radius * Util.cos(v);
      float y0 = radius * Util.sin(v);
      this.x += x0;
      this.y += y0;
   }

   boolean advance(float t) {
      if (this.phase >= 0) {
         this.startX = this.x;
         this.startY = this.y;
         this.phase = -1;

      }
      if (looping) {
         // Looping pieces move at double speed.
         t = t * 2;
      }

      this.fade += t;
      if (this.fade > 1) {
         this.fade = 1;
      }
      if (this.pendingStart == true) {
         this.progress = this.progress + 1 * 1.0f * this.fade * t;
         if (this.progress > 1) {
            this.progress = 1;
         }
      }
      else {

         if (this.progress < 1) {
            this.progress += 3.0f * t;
            if (this.progress > 1) {
               this.progress = 1;
               this.finished = true;
            }
         }
      }
      float p = this.progress;
      this.x = this.startX + (this.targetX - this.startX) * p;
      this.y = this.startY + (this.targetY - this.startY) * p;
      this.depth = this.startDepth + (this.targetDepth - this.startDepth) * p;
      if (this.pendingStart && !looping) {

         // add orbital motion
         float blend = 64;
         // amount to wobble
         float v = 6.2831855f * (p - 0.25f);
         float c1 = Util.cos(v);
         float s1 = Util.sin(v);
         // t2 is a tent that is 0 at both ends and 1 at p 0.5, so the arc leaves and lands on the
         // straight line; at p 0.25 the angle is 0 and x gains 32.
         float t2 = (p > 0.5f) ? (1 - p) : p;
         t2 = t2 * 2.0f;
         this.x += blend * t2 * c1;
         this.y += blend * t2 * s1;
      }
      // A looping piece held at its end reports false once progress reaches 1; every other piece
      // reports true.
      return (looping == true && holdAtEnd == true) ? (this.progress < 1.0f) : true;
   }

   void draw(Canvas c, float offsetY) {
      // while looping, draw only if kept alive or held
      if (looping == false || (looping == true && (keepAlive || holdAtEnd))) {
         type.draw(c, this.x, this.y + offsetY, this.depth);
      }
   }
}

/**
 * Keeps effects in a singly linked list with head and tail, plus a chain of object pools linked
 * through parent. update unlinks each effect whose update returns false, and render draws the
 * pools before or after the effects depending on poolsOnTop.
 */
class EffectList {

   Effect head = null, tail = null;
   ObjectPool pools = null;
   boolean poolsOnTop = true;
   int layer = -1;
   boolean clearable = true;

   void append(Effect obj) {
      if (tail != null) {
         tail.next = obj;
         tail = obj;
      }
      else {
         tail = obj;
         head = obj;
      }
   }

   void prepend(Effect e) {
      if (head != null) {
         e.next = head;
         head = e;
      }
      else {
         tail = e;
         head = e;
      }
   }

   void clear() {
      // A non-clearable list keeps both its effects and its pools untouched.
      if (clearable == false) {
         return;
      }
      while (head != null) {
         Effect obj = head.next;
         head = null;
         head = obj;
      }
      tail = null;

      // Every pool in the parent chain is reset, not just the first.
      ObjectPool o = pools;
      while (o != null) {
         o.reset();
         o = o.parent;
      }
   }

   void update(float delta) {
      Effect prev = null;
      Effect cur = head;
      while (cur != null) {
         // The successor is read before update so the walk can continue after cur is unlinked.
         Effect t = cur.next;
         // if dead
         if (cur.update(delta) == false) {
            // unlink
            if (prev != null) {
               prev.next = t;
               // Removing the last element makes the previous survivor the new tail.
               if (t == null) {
                  tail = prev;
               }
            }
            else {
               // was head
               head = head.next;
               // If the removed head was also the tail, the list is now empty.
               if (tail == cur) {
                  tail = null;
               }
            }
            cur = t;
         }
         // move forward in list
         else {
            prev = cur;
            cur = cur.next;
         }
      }
   }

   void render(Canvas c) {

      if (poolsOnTop == false) {
         ObjectPool o = pools;
         while (o != null) {
            o.render(c);
            o = o.parent;
         }
      }
      // A negative layer draws the effects on whatever layer is current; otherwise the layer is
      // switched for them and set back to 0 afterwards.
      if (layer >= 0) {
         c.setLayer(layer, 0);
      }

      Effect cur = head;
      while (cur != null) {
         cur.render(c);
         cur = cur.next;
      }

      if (layer >= 0) {
         c.setLayer(0, 0);
      }

      if (poolsOnTop == true) {
         ObjectPool o = pools;
         while (o != null) {
            o.render(c);
            o = o.parent;
         }
      }
   }

   /**
    * Walks to the end of the parent chain and attaches the pool there, so pools render in the
    * order they were added.
    */
   void addPool(ObjectPool pool) {
      pool.parent = null; // detach from any following pool
      if (pools != null) {
         ObjectPool q = pools;
         while (q.parent != null) {
            q = q.parent;
         }
         q.parent = pool;
      }
      else {
         pools = pool;
      }
   }
}

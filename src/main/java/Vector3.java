/**
 * Mutable three-component float vector whose default constructor leaves all components zero.
 */
class Vector3 {

   float x;
   float y;
   float z;

   Vector3() {
   }
}

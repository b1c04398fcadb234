class Vector3 {

   float offsetX;
   float offsetY;
   float offsetZ;

   Vector3() {
   }
}

/**
 * Plain holder of a 3D float position plus an integer index.
 */
class Vertex {
	float x;
	float y;
	float z;
	int index;
}

/**
 * How far a cell's picture reaches past its tile, in fractions of the tile: left and top from the
 * tile's left and top edges, right and bottom past its right and bottom edges (negative when the
 * picture stops short of them).
 */
class Margins {
	float left;
	float top;
	float right;
	float bottom;
}

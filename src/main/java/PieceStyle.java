import java.awt.Color;

/**
 * One layer of a piece type (PieceType.styles) as a drink shows it: its colour, and whether it shows.
 */
class PieceStyle {
	Color color;
	boolean visible = true;
}

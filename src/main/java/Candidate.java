/*
 * A piece PlayScreen.createDefaultSprite may deal next: a cell of the piece type typeId and its
 * weight, how many more of that piece the orders want than the board shows.
 */
class Candidate {
    int weight;
    int typeId;
    int cell;
}

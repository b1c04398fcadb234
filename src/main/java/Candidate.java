/**
 * One piece the next deal may give: a piece type, the index of one of its shapes, and the weight
 * of that choice in the weighted random pick.
 */
class Candidate {
    int typeId;
    int index;
    int weight;
}

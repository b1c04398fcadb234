/*
 * One entry of a data pack's table: its id, and where its bytes start and how many there are in
 * the pack's data.
 */
class PackEntry {
    short id;
    int offset;
    int size;
}

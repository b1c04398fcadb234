/*
 * A node of AnimationQueue's near, far and free lists: the queued player, the clock stamp it was
 * queued at, and the next node.
 */
class PlayerNode {
    AnimationPlayer player;
    int stamp;
    PlayerNode next;
}

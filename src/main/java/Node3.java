/*
 * A node of ParticleList's near, far and free lists: the queued player, the clock stamp it was
 * queued at, and the next node.
 */
class Node3 {
    AnimationPlayer player;
    int stamp;
    Node3 next;
}

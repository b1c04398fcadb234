/**
 * A list of animation players kept in a near and a far queue, with a pool of
 * free nodes
 */
public class AnimationQueue {

    /** First node in the list */
    PlayerNode nearList;
    /**
     * Holds nodes whose stamp was later than the clock when they were inserted; advance walks only
     * nearList, so nodes here are touched only by remove, contains and clearAll.
     */
    PlayerNode farList;
    /* Free nodes list */
    PlayerNode freePool;

    Widget root;
    ScriptRunner owner;
    int time = 0;
    /**
     * While set, advance returns at once, so the clock and every player stay frozen.
     */
    boolean paused;

    AnimationQueue(ScriptRunner listener) {
        owner = listener;
        nearList = farList = freePool = null;
        time = 0;
        paused = false;

        root = AppletState.rootWidget;
    }

    int getTime() {
        return time;
    }

    void addNow(AnimationPlayer a) {
        insert(a, 0);
    }

    void addDelayed(AnimationPlayer a) {
        int delta = getTime() - this.time;
        if (delta < 0)
            delta += Integer.MAX_VALUE;
        insert(a, delta);
    }

    void insert(AnimationPlayer a, int delta) {
        // The player is refreshed every time it is queued, and there is no duplicate check, so
        // inserting the same player twice gives it two nodes.
        a.rewind();
        
        PlayerNode node;
        if (freePool != null) {
            node = freePool;
            freePool = freePool.next;
        } else {
            node = new PlayerNode();
        }
        // The stamp is the clock plus the delay; a delay of zero keeps it equal to time and sends
        // the node to the near list, and an int overflow of the sum makes it negative, which also
        // lands it there.
        node.stamp = this.time + delta;
        node.player = a;

        // Find the end of the correct list to append to
        if (node.stamp > this.time) {
            // Append the node to the far list
            node.next = null;
            // Walking to the tail before appending keeps each list in insertion order, at a cost
            // proportional to its length.
            if (farList != null) {
                PlayerNode n;
                for (n = farList; n.next != null; n = n.next) {
                }
                n.next = node;
            } else {
                farList = node;
            }
        } else {
            // Append the node to the near list
            node.next = null;
            if (nearList != null) {
                PlayerNode n;
                for (n = nearList; n.next != null; n = n.next) {
                }
                n.next = node;
            } else {
                nearList = node;
            }
        }
    }

    void clearAll() {
        // Return all nodes to the free pool
        PlayerNode m, n;
        // Each node is pushed onto the pool head, so the pool ends with the far nodes, reversed,
        // above the near ones; clearing queue leaves no player pointing at this list.
        m = nearList;
        while (m != null) {
            n = m.next;
            m.player.queue = null;
            m.next = freePool;
            freePool = m;
            m = n;
        }
        nearList = null;
        m = farList;
        while (m != null) {
            n = m.next;
            m.player.queue = null;
            m.next = freePool;
            freePool = m;
            m = n;
        }
        farList = null;
    }

    /**
     * Advance the clock and update every player in the near list.
     * Players whose update returns false are returned to the free pool.
     * 
     * @param val the time step
     */
    void advance(int val) {
        if (paused)
            return;

        // The clock moves before any player is applied, so a player stamped with the old time sees
        // dt equal to val on its first update.
        this.time += val;

        PlayerNode node, last;
        node = nearList;
        last = null;
        while (node != null) {
            // Players flagged as ended keep their offset from the clock
            if (node.player.ended) {
                // Shifting the stamp by the same step keeps time minus stamp constant, so an ended
                // player's elapsed time stays frozen while it remains linked.
                node.stamp += val;
                last = node;
                node = node.next;
                continue;
            }

            // Update effect
            int dt = this.time - node.stamp;
            if (dt < 0) {
                dt += Integer.MAX_VALUE;
            }
            // Elapsed time is split into whole steps of 100 units and the fraction of the next
            // one: dt 250 gives df 2 and dp 0.5.
            int df = dt / 100;
            float dp = (dt % 100) / 100.0f;
            node.player.queue = this;
            // Process results
            if (!node.player.applyAt(df, dp, owner)) {
                // On false the node is unlinked and pushed onto the pool; last is not moved, so it
                // stays the predecessor of the next node visited.
                if (last != null) {
                    last.next = node.next;
                    node.next = freePool;
                    freePool = node;
                    node = last.next;
                } else {
                    nearList = node.next;
                    node.next = freePool;
                    freePool = node;
                    node = nearList;
                }
                continue;
            }

            last = node;
            node = node.next;
        }
    }

    /**
     * Remove a player from the queue
     * 
     * @param a the player to remove
     */
    public void remove(AnimationPlayer a) {
        PlayerNode m, n;
        // The near list is searched first, only the first node holding this exact instance is
        // removed, and nothing happens if the player is in neither list.
        for (m = nearList, n = null; m != null; n = m, m = m.next) {
            if (m.player == a) {
                if (n != null)
                    n.next = m.next;
                else
                    nearList = m.next;
                m.player.queue = null;
                // Put the node in the free list
                m.next = freePool;
                freePool = m;
                // Done
                return;
            }
        }
        for (m = farList, n = null; m != null; n = m, m = m.next) {
            if (m.player == a) {
                if (n != null)
                    n.next = m.next;
                else
                    farList = m.next;
                m.player.queue = null;
                // Put the node in the free list
                m.next = freePool;
                freePool = m;
                // done
                return;
            }
        }
    }

    boolean contains(AnimationPlayer a) {
        for (PlayerNode m = nearList; m != null; m = m.next) {
            if (m.player == a) {
                return true;
            }
        }
        for (PlayerNode m = farList; m != null; m = m.next) {
            if (m.player == a) {
                return true;
            }
        }
        return false;
    }
}

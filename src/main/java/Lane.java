/**
 * Animates one column's feed queue of GridNode blocks, which are held in two BoardColumn chains
 * linked through left and right. Each frame, update sets the chains' origins, measured in tile
 * heights from baseY, and lays them out. shiftQueue merges the front chain into the back and sets
 * pending. update then raises phase to 1, switches to moving, and returns true on the frame the
 * travel passes the block count. When the lane is idle, phase decays back to 0, and an empty back
 * chain takes over the front one through advanceQueue.
 */
public class Lane {
    boolean active;
    int index;
    float baseX;
    float baseY;
    /**
     * pending covers a whole push; phase (0..1) is the wind-up before it, and moving is the travel
     * part of it.
     */
    boolean pending;
    boolean moving;
    float phase;
    BoardColumn frontBlocks;
    BoardColumn backBlocks;
    BoardColumn column;
    /**
     * Measured in tiles, running from 0 up to backBlocks.count.
     */
    float travel;
    /**
     * Set to the back count by addToBack, then drained at 4 × speedScale per second while update
     * holds the lane still.
     */
    float pauseTimer;
    float speedScale;
    /**
     * Pixel gaps between the chains and baseY while they move.
     */
    float minGap;
    float maxGap;
    // The feed arrow under the pointer (hovered) lights up (glow, 0 to 1); fade brings the lane in
    // when its column is enabled.
    boolean hovered;
    float glow;
    float fade;

    Lane(int index) {
        this.index = index;
        column = null;
        pending = false;
        moving = false;
        phase = 0.0F;
        travel = 0.0F;
        pauseTimer = 0.0F;
        speedScale = 1.0F;
        minGap = 12.0F;
        maxGap = 32.0F;
        active = false;
        backBlocks = new BoardColumn();
        frontBlocks = new BoardColumn();
    }

    void reset() {
        backBlocks.clear();
        frontBlocks.clear();
    }

    /**
     * Example: a third block makes pauseTimer 3, which drains in 0.75 s at speed 1. The origin
     * sits count tiles below baseY.
     */
    void addToBack(GridNode node) {
        if (node != null) {
            backBlocks.insert(node, 0.0F, 0.0001F, false);
            backBlocks.originX = baseX;
            backBlocks.originY = baseY + backBlocks.count * GridNode.tileHeight;
            backBlocks.layout(0.0F, false);
            pauseTimer = backBlocks.count;
        }
    }

    void addToFront(GridNode node) {
        if (node != null) {
            frontBlocks.insert(node, 0.0F, 0.0001F, false);
            frontBlocks.originX = baseX;
            frontBlocks.originY = baseY + frontBlocks.count * GridNode.tileHeight;
            frontBlocks.layout(0.0F, false);
        }
    }

    /**
     * Only the front head is handed to addToBack. The front chain is then emptied by clearing its
     * fields rather than by calling clear. The pause that addToBack starts is cancelled at once.
     */
    void advanceQueue() {
        addToBack(this.frontBlocks.head);
        pauseTimer = 0.0F;
        backBlocks.originY = baseY + (backBlocks.count + 0.5F) * GridNode.tileHeight;
        backBlocks.layout(0.0F, false);
        this.frontBlocks.tail = null;
        this.frontBlocks.head = null;
        this.frontBlocks.count = 0;
    }

    // Links the front chain ahead of the back chain and empties the front
    void shiftQueue() {
        if (this.frontBlocks.head != null) {
            // Linking the front tail's left to the back head means that walking left from the new
            // head visits the front blocks first and then the back blocks.
            this.frontBlocks.tail.left = backBlocks.head;
            if (backBlocks.head != null) {
                backBlocks.head.right = this.frontBlocks.tail;
            }
            backBlocks.head = this.frontBlocks.head;
            backBlocks.count += this.frontBlocks.count;
            this.frontBlocks.tail = null;
            this.frontBlocks.head = null;
            this.frontBlocks.count = 0;
            backBlocks.layout(0.0F, false);
        }
        // A push is started only when the back chain has blocks.
        if (backBlocks.head != null) {
            backBlocks.originX = baseX;
            backBlocks.originY = baseY;
            pending = true;
            active = false;
        }
    }

    void clearPending() {
        pending = false;
    }

    boolean isBusy() {
        return pending || phase > 0.0F;
    }

    boolean hasBlocks() {
        return backBlocks.count > 0;
    }

    // Returns true on the frame the moving blocks pass their full travel
    boolean update(float dt) {
        // Every back block's timer is reset each frame to -10 plus nextFloatUpTo(2).
        float step = dt * speedScale;
        for (GridNode node = backBlocks.head; node != null; node = node.left) {
            node.timer = -10.0F + AppletState.nextFloatUpTo(2.0F);
        }
        // While paused the method returns early. Example: with 2 blocks, pauseTimer 1 and a tile
        // height of 30, originY is baseY + (2 + 0.5 + 2) × 30 = baseY + 135, settling to baseY +
        // 75 as the timer reaches 0. When the timer runs out, every back block gets a cooldown of
        // 1.
        if (pauseTimer > 0.0F) {
            int wasPausing = pauseTimer > 0.0F ? 1 : 0;
            pauseTimer -= step * 4.0F;
            if (pauseTimer < 0.0F) {
                if (wasPausing != 0) {
                    for (GridNode node = backBlocks.head; node != null; node = node.left) {
                        node.cooldown = 1.0F;
                    }
                }
                pauseTimer = 0.0F;
            }
            backBlocks.originY = baseY + (backBlocks.count + 0.5F + pauseTimer * backBlocks.count) * GridNode.tileHeight;
            backBlocks.layout(step, false);
            return false;
        }
        if (moving) {
            float previousTravel = travel;
            // Travel grows at 2 × count tiles per second, so a full pass takes 0.5 s at any count.
            // crossed is worked out before travel is reset, which lets the frame that finishes the
            // pass still return true.
            travel += step * backBlocks.count * 2.0F;
            boolean crossed = previousTravel < backBlocks.count && travel >= backBlocks.count;
            if (travel > backBlocks.count) {
                travel = 0.0F;
                moving = false;
                clearPending();
            }
            backBlocks.originX = baseX;
            backBlocks.originY = baseY + (backBlocks.count - travel) * GridNode.tileHeight;
            backBlocks.originY -= minGap;
            backBlocks.layout(step, false);
            frontBlocks.originX = baseX;
            frontBlocks.originY = backBlocks.originY + minGap + (frontBlocks.count + 0.5F) * GridNode.tileHeight;
            frontBlocks.originY = baseY + (frontBlocks.count + 0.5F) * GridNode.tileHeight;
            frontBlocks.layout(step, false);
            return crossed;
        }
        if (pending) {
            if (backBlocks.count > 0) {
                // phase reaches 1 after 0.5 s at speed 1. The back chain rises from count + 0.5 to
                // count tiles and lifts by minGap, while the front chain drops back by up to
                // maxGap.
                this.phase += step * 2.0F;
                if (this.phase >= 1.0F) {
                    moving = true;
                    travel = 0.0F;
                    this.phase = 1.0F;
                }
                backBlocks.originY = baseY + (backBlocks.count + (1.0F - this.phase) * 0.5F) * GridNode.tileHeight;
                frontBlocks.originY = backBlocks.originY - this.phase * maxGap + (frontBlocks.count + this.phase * 0.5F) * GridNode.tileHeight;
                backBlocks.originY -= this.phase * minGap;
                backBlocks.layout(step, false);
                frontBlocks.layout(step, false);
            }
        } else {
            // When phase falls below 0.25 on this frame, every front block gets a cooldown of 1.
            int above = this.phase > 0.25F ? 1 : 0;
            this.phase -= step;
            if (above != 0 && this.phase < 0.25F && frontBlocks.head != null) {
                for (GridNode node = frontBlocks.head; node != null; node = node.left) {
                    node.cooldown = 1.0F;
                }
            }
            if (this.phase < 0.0F) {
                this.phase = 0.0F;
            }
            float phaseNow = this.phase;
            // The front chain is pulled into the back only once phase is 0 and the back chain is
            // empty.
            if (this.phase == 0.0F && !hasBlocks() && frontBlocks.head != null) {
                advanceQueue();
            }
            if (hasBlocks()) {
                backBlocks.originY = baseY + (backBlocks.count + 0.5F) * GridNode.tileHeight;
            } else {
                // Example: phase 0.25 gives bounce 0.5, adding one tile of offset; phase 0 gives
                // 1, adding two.
                float bounce;
                if (phaseNow > 0.5F) {
                    bounce = 0.0F;
                } else {
                    bounce = 1.0F - phaseNow * 2.0F;
                }
                backBlocks.originY = baseY + (backBlocks.count + 0.5F + 2.0F * bounce) * GridNode.tileHeight;
            }
            backBlocks.layout(step, false);
        }
        // active asks for a new push, which starts only once the lane has blocks and is no longer
        // busy.
        if (active && hasBlocks() && !isBusy()) {
            shiftQueue();
            active = false;
        }
        return false;
    }

    // The lane's waiting fruit, seen as it is pushed up into the column, and, while the column's
    // feed arrow is under the pointer, the column lit up by glow.
    void draw(Canvas canvas) {
        backBlocks.draw(canvas);
        frontBlocks.draw(canvas);
        // Glow 0.5 gives alpha 32. The rectangle is one tile wide, centred on baseX, and runs from
        // the top of the canvas down to baseY - minGap.
        if (glow > 0.0F) {
            canvas.setColor(java.awt.Color.white, (int) (glow * 64.0F));
            canvas.fillRect((int) (baseX - GridNode.tileWidth * 0.5F), 0, (int) GridNode.tileWidth, (int) (baseY - minGap));
        }
    }
}

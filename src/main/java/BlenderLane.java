/**
 * Queue of pieces that travel to the display and are dealt out when done
 */
public class BlenderLane {

    FlyingPiece head;
    float gap; // Spacing between queued pieces
    int itemId;
    int count;
    /**
     * Counts pieces that have arrived; isFilling is true while some of the count pieces have not
     * yet been counted here.
     */
    int arrivedCount;
    boolean boosting;
    boolean enabled;
    float minScale, offset, spacing;

    BlenderLane() {
        itemId = -1;
        gap = 24;
        head = null;
        count = 0;
        arrivedCount = 0;
        boosting = false;
        enabled = false;
        minScale = 0;
        offset = 0;
        spacing = 0;
    }

    boolean isFilling() {
        return count != arrivedCount;
    }

    void update(float dt, Blender display) {
        float targetGap;

        // Maintain falling pieces
        if (boosting) {
            // Boosting tightens the spacing by 16 units per unit of dt, never below 8.
            gap -= dt * 16;
            if (gap < 8) {
                gap = 8;
            }
        } else {
            // The target spacing shares 128 units among the arrived pieces, capped at 24, and
            // gap moves a tenth of the way toward it on each call; with 8 arrived the target is
            // 16, so 24 becomes 23.2.
            targetGap = 100;
            if (arrivedCount > 0) {
                targetGap = 128f / arrivedCount;
            }
            if (targetGap > 24) {
                targetGap = 24;
            }
            gap = gap * 0.9f + targetGap * 0.1f;
        }
        if (head != null) {
            float trackY;
            int row;
            FlyingPiece spark, previous;
            previous = null;

            // Calculate number of non-looping items
            int rows = count;
            spark = head;
            while (spark != null) {
                if (spark.looping) {
                    rows--;
                }
                spark = spark.next;
            }
            row = rows - 1;

            // trackY starts at the top row and moves down by gap for each non-looping piece;
            // with 3 rows and gap 24 the targets are baseY minus 80, 56 and 32.
            trackY = display.scrollY - 32 - (rows - 1) * gap;
            spark = head;
            while (spark != null) {
                // Advance the piece
                if (spark.advance(dt) == false) {
                    spark.holdAtEnd = false;
                    SpecialEffects.spawnSparkWave(spark.x, spark.y, 1.0f);
                    display.fadeLeft = 1;
                } else {
                    if (spark.keepAlive) {
                        spark.pendingStart = false;
                        // Piece has finished
                        if (spark.progress == 1.0f) {
                            // Signal result
                            PlayScreen flags = (PlayScreen) display.game;
                            // A new GridNode is made for each cell of the piece's type and added
                            // to a randomly chosen blender column.
                            for (int i = 0; i < spark.type.slotCount(); i++) {
                                GridNode node = new GridNode(spark.type.cells[i],false);
                                flags.blender.getColumn(AppletState.nextIntUpTo(flags.blender.count)).insert(node, 16, 0.0001f, false);
                            }
                            // go to next item
                            FlyingPiece following = spark.next;
                            // previous trails as the last piece still linked, so the finished piece
                            // is cut from the chain through it, or through head when it was first.
                            if (previous != null) {
                                previous.next = following;
                            } else {
                                head = following;
                            }
                            spark.clearChildren();
                            count--;
                            spark = following;
                        } else {
                            previous = spark;
                            spark = spark.next;
                        }
                    } else if (spark.pendingStart && (spark.progress == 1f)) {
                        // Piece returned to the display
                        spark.setTarget(display.scrollX + offset, trackY, spark.depth);

                        SpecialEffects.spawnSparkWave(59.2f, 64f, 1.0f);

                        previous = spark;
                        spark = spark.next;
                    } else if (spark.pendingStart == false) {
                        if (spark.finished) {
                            // Load completed?
                            spark.finished = false;
                            arrivedCount++;
                        }
                        // Not in active anim? Carry on as usual
                        spark.targetY = trackY;
                        previous = spark;
                        spark = spark.next;
                    } else {
                        previous = spark;
                        spark = spark.next;
                    }
                }

                // Adjust target
                if ((spark != null) && (!spark.looping)) {
                    // The step depends on whether the next piece loops, so a looping piece keeps
                    // the trackY of the piece before it.
                    row--;
                    trackY += gap;
                }
            }
        }
    }
}

/**
 * Queue of sparks that travel to the display and are dealt out when done
 */
public class BlenderLane {

    FlyingPiece head;
    float gap; // Spacing between queued sparks
    int itemId;
    int count;
    /**
     * Counts sparks that have arrived; hasChanges is true while some of the count sparks have not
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

        // Maintain falling sparks
        if (boosting) {
            // Boosting tightens the spacing by 16 units per unit of dt, never below 8.
            gap -= dt * 16;
            if (gap < 8) {
                gap = 8;
            }
        } else {
            // The target spacing shares 128 units among the arrived sparks, capped at 24, and
            // scale moves a tenth of the way toward it on each call; with 8 arrived the target is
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

            // trackY starts at the top row and moves down by scale for each non-looping spark;
            // with 3 rows and scale 24 the targets are baseY minus 80, 56 and 32.
            trackY = display.scrollY - 32 - (rows - 1) * gap;
            spark = head;
            while (spark != null) {
                // Advance the spark
                if (spark.advance(dt) == false) {
                    spark.holdAtEnd = false;
                    SpecialEffects.spawnSparkWave(spark.x, spark.y, 1.0f);
                    display.fadeLeft = 1;
                } else {
                    if (spark.keepAlive) {
                        spark.pendingStart = false;
                        // Spark has finished
                        if (spark.progress == 1.0f) {
                            // Signal result
                            PlayScreen flags = (PlayScreen) display.game;
                            // A new GridNode is made for each drawer entry and added to a randomly
                            // chosen arena column.
                            for (int i = 0; i < spark.type.slotCount(); i++) {
                                GridNode node = new GridNode(spark.type.cells[i],false);
                                flags.blender.getColumn(AppletState.nextIntUpTo(flags.blender.count)).insert(node, 16, 0.0001f, false);
                            }
                            // go to next item
                            FlyingPiece following = spark.next;
                            // spark2 trails as the last spark still linked, so the finished spark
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
                        // Spark returned to the display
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
                    // The step depends on whether the next spark loops, so a looping spark keeps
                    // the trackY of the spark before it.
                    row--;
                    trackY += gap;
                }
            }
        }
    }
}

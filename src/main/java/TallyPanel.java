/**
 * Animates a results tally in which a header, two counter rows, a separator and a total row are
 * revealed in turn as the inherited time advances. Each row plays a sound the first time it is
 * revealed. show sets the total target to the sum of the two row targets, picks counting rates and
 * zeroes the counters, and update then advances time, fades and counters each frame. close adds
 * the total to the game score and submits it to the high-score table.
 */
public class TallyPanel extends Panel {
    Widget root;
    Widget headerRow;
    Widget firstRow;
    Widget secondRow;
    Widget separator;
    Widget totalRow;
    /**
     * Counter values as currently shown, kept as floats so small per-frame increments accumulate.
     */
    float[] displayed = new float[3];
    /**
     * Index 2 is overwritten by show with the sum of indexes 0 and 1.
     */
    float[] targets = new float[3];
    /**
     * Counting speed in units per second, set by show.
     */
    float[] rates = new float[3];

    TallyPanel(Widget widget) {
        super(widget);
        root = AppletLoader.assets.findWidget(104, 1015);
        headerRow = root.findById(1016);
        firstRow = root.findById(1017);
        secondRow = root.findById(1021);
        separator = root.findById(1025);
        totalRow = root.findById(1026);
    }

    // Rows fade in one per second while their counters count up towards the targets.
    void update(int deltaMs) {
        // Frame time in seconds, e.g. 16 ms gives 0.016.
        float step = deltaMs * 0.001F;
        this.time += step;
        if (this.time > 100.0F) {
            this.time = 100.0F;
        }
        // Clears flag bit 1 on every row; update sets this bit when it reveals a row and tests it
        // so each reveal sound plays only once.
        if (this.time < 0.0F) {
            headerRow.flags &= ~1;
            firstRow.flags &= ~1;
            secondRow.flags &= ~1;
            separator.flags &= ~1;
            totalRow.flags &= ~1;
        }
        if (this.time > 0.0F) {
            float fade = this.time;
            if (fade > 1.0F) {
                fade = 1.0F;
            }
            if ((headerRow.flags & 1) == 0) {
                SoundLibrary.playSound(SoundLibrary.powerups[0]);
            }
            headerRow.flags |= 1;
            headerRow.alpha = (int) (255.0F * fade);
        }
        if (this.time > 1.0F) {
            float fade = this.time - 1.0F;
            if (fade > 1.0F) {
                fade = 1.0F;
            }
            if ((firstRow.flags & 1) == 0) {
                SoundLibrary.playSound(SoundLibrary.powerups[1]);
            }
            firstRow.flags |= 1;
            firstRow.alpha = (int) (255.0F * fade);
            // An overshoot is clamped to the target, and only that frame plays the coin sound and
            // spawns sparks at the row's position.
            if (displayed[0] < targets[0]) {
                displayed[0] += rates[0] * step;
                if (displayed[0] > targets[0]) {
                    SoundLibrary.playSound(SoundLibrary.coins);
                    displayed[0] = targets[0];
                    SpecialEffects.spawnSparkWave(496.0F, 164.0F, 32.0F);
                }
            }
            // The cast truncates, so 49.9 is shown as 49.
            String text = Util.formatNumber((int) displayed[0]);
            ((Label) firstRow.firstChild).setText(text);
        }
        if (this.time > 2.0F) {
            float fade = this.time - 2.0F;
            if (fade > 1.0F) {
                fade = 1.0F;
            }
            if ((secondRow.flags & 1) == 0) {
                SoundLibrary.playSound(SoundLibrary.powerups[2]);
            }
            secondRow.flags |= 1;
            secondRow.alpha = (int) (255.0F * fade);
            if (displayed[1] < targets[1]) {
                displayed[1] += rates[1] * step;
                if (displayed[1] > targets[1]) {
                    SoundLibrary.playSound(SoundLibrary.coins);
                    SpecialEffects.spawnSparkWave(496.0F, 192.0F, 32.0F);
                    displayed[1] = targets[1];
                }
            }
            String text = Util.formatNumber((int) displayed[1]);
            ((Label) secondRow.firstChild).setText(text);
        }
        // The separator uses the second row's timing but plays no sound.
        if (this.time > 2.0F) {
            float fade = this.time - 2.0F;
            if (fade > 1.0F) {
                fade = 1.0F;
            }
            separator.flags |= 1;
            separator.alpha = (int) (255.0F * fade);
        }
        if (this.time > 3.0F) {
            float fade = this.time - 3.0F;
            if (fade > 1.0F) {
                fade = 1.0F;
            }
            if ((totalRow.flags & 1) == 0) {
                SoundLibrary.playSound(SoundLibrary.powerups[3]);
            }
            totalRow.flags |= 1;
            totalRow.alpha = (int) (255.0F * fade);
            if (displayed[2] < targets[2]) {
                // Plays an extra sound on the first advancing frame of the total count, while its
                // counter is still exactly zero.
                if (step > 0.0F && displayed[2] == 0.0F) {
                    SoundLibrary.playSound(SoundLibrary.powerups[2]);
                }
                displayed[2] += rates[2] * step;
                if (displayed[2] > targets[2]) {
                    SoundLibrary.playSound(SoundLibrary.coins);
                    SpecialEffects.spawnSparkWave(496.0F, 264.0F, 32.0F);
                    displayed[2] = targets[2];
                }
            }
            String text = Util.formatNumber((int) displayed[2]);
            ((Label) totalRow.firstChild).setText(text);
        }
        super.update(deltaMs);
    }

    void show(boolean visible) {
        super.show(visible);
        // The total is derived here, so the two row targets must already hold their values when
        // show runs.
        targets[2] = targets[0] + targets[1];
        for (int index = 0; index < 3; index++) {
            if (targets[index] == 0.0F) {
                rates[index] = 0.0F;
            } else {
                // A rate of twice the target finishes the count in half a second, e.g. a target of
                // 300 counts at 600 per second. A zero target keeps its counter at zero.
                rates[index] = 2.0F * targets[index];
            }
            displayed[index] = 0.0F;
        }
        headerRow.flags &= ~1;
        firstRow.flags &= ~1;
        secondRow.flags &= ~1;
        separator.flags &= ~1;
        totalRow.flags &= ~1;
    }

    void close() {
        super.close();
        // The total is truncated to an int before it is added to the score and submitted.
        GameState.addScore((int) targets[2]);
        HighScores.submit(Context.levelId, (int) targets[2], GameState.getScore());
    }
}

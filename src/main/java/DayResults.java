/**
 * Animates the day's results tally: seven slots, one per customer kind, pop in one after another,
 * then count their served number up as "xN" and fill a five-heart bar toward each kind's average.
 * show sets the tally rows (the day's money, plus a bonus summed from owned upgrade prices), works
 * out tier and atMax from their total, and resets every slot's animation state and icon from
 * PlayScreen.stats. update advances each slot's progress by the elapsed time, drives zoom, hearts,
 * count text and the header's alpha, then runs the TallyPanel update and copies the tally's time
 * into Context.rank.clock. draw paints the heart bars from heartsShown and pulse, so show must run
 * before update and draw have anything to show.
 */
public class DayResults extends TallyPanel {
    Button[] slots = new Button[7];
    /**
     * Seconds along each slot's animation, capped at 1: at or below 0 the slot is hidden, below
     * 0.5 it pops in, and from 0.5 it counts and fills hearts.
     */
    float[] progress = new float[7];
    /**
     * The average times 4.99: an average of 1 gives four whole hearts plus a 0.99 partial in the
     * fifth segment.
     */
    float[] heartTargets = new float[7];
    float[] shownCounts = new float[7];
    /**
     * A negative kind gets the placeholder icon (image 41, rect 281), no count text and no hearts.
     */
    int[] kinds = new int[7];
    float[] servedCounts = new float[7];
    /**
     * Count units per second, twice the served count, so counting reaches its target in half a
     * second: 6 served gives a rate of 12.
     */
    float[] rate = new float[7];
    /**
     * Grows by 2 per second up to heartTargets; the whole part is the number of full hearts and
     * the fraction is the partial one.
     */
    float[] heartsShown = new float[7];
    /**
     * Rises at 4 per second up to 1 and drops to 0 each time heartsShown crosses a whole number,
     * driving the scale of the newest full heart and of the partial one.
     */
    float[] pulse = new float[7];
    /**
     * 1 by default, plus 1 for a total over 1000 and another over 5000.
     */
    int tier;
    boolean atMax;

    DayResults(Widget widget) {
        super(widget);

        // The slots are looked up in tile 102 whatever widget was passed to TallyPanel.
        this.slots[0] = (Button)AppletLoader.assets.findWidget(102, 1003);
        this.slots[1] = (Button)AppletLoader.assets.findWidget(102, 1004);
        this.slots[2] = (Button)AppletLoader.assets.findWidget(102, 1005);
        this.slots[3] = (Button)AppletLoader.assets.findWidget(102, 1006);
        this.slots[4] = (Button)AppletLoader.assets.findWidget(102, 1007);
        this.slots[5] = (Button)AppletLoader.assets.findWidget(102, 1008);
        this.slots[6] = (Button)AppletLoader.assets.findWidget(102, 1009);

        // Placeholder kinds; show replaces them from PlayScreen.stats.
        this.kinds[0] = 0;
        this.kinds[1] = 1;
        this.kinds[2] = 2;
        this.kinds[3] = 3;
        this.kinds[4] = 4;
        this.kinds[5] = 5;
        this.kinds[6] = 6;
    }

    void update(int ms) {
        // ms is in milliseconds; dt is the same span in seconds.
        float dt = ms * 0.001F;

        for (int i = 0; i < 7; i++) {
            this.progress[i] += dt;
            if (this.progress[i] > 1.0F) {
                this.progress[i] = 1.0F;
            }
            if (this.progress[i] <= 0.0F) {
                // Bit 0x1 of the slot's flags is clear until its progress passes zero and set from
                // then on.
                this.slots[i].flags &= ~0x1;
            } else {
                this.slots[i].flags |= 0x1;
                if (this.progress[i] < 0.5F) {
                    // Pop-in: zoom grows to 1.1 and then settles back to 1.0
                    float p = this.progress[i] * 2.0F;
                    // p runs 0 to 1: zoom climbs from 0 to 1.1 by p = 0.75, then falls back to 1.0
                    // at p = 1; progress 0.4 gives p 0.8 and zoom 1.1 - 0.2*0.1 = 1.08.
                    if (p > 0.75F) {
                        this.slots[i].zoom = 1.1F - (p - 0.75F) / 0.25F * 0.1F;
                    } else {
                        this.slots[i].zoom = p / 0.75F * 1.1F;
                    }
                    ((Label)this.slots[i].firstChild.nextSibling).setText("");
                } else {
                    this.slots[i].zoom = 1.0F;
                    // A change in the whole part means a new heart was completed this frame, which
                    // restarts its pulse.
                    int oldPos = (int)this.heartsShown[i];
                    this.heartsShown[i] += dt * 2.0F;
                    if (this.heartsShown[i] > this.heartTargets[i]) {
                        this.heartsShown[i] = this.heartTargets[i];
                    }
                    if (oldPos != (int)this.heartsShown[i]) {
                        this.pulse[i] = 0.0F;
                    } else {
                        this.pulse[i] += dt * 4.0F;
                        if (this.pulse[i] > 1.0F) {
                            this.pulse[i] = 1.0F;
                        }
                    }
                    this.shownCounts[i] += this.rate[i] * dt;
                    if (this.shownCounts[i] > this.servedCounts[i]) {
                        this.shownCounts[i] = this.servedCounts[i];
                    }
                    String countText;
                    // Counts below one show no text, so a kind with nobody served stays blank.
                    if (this.shownCounts[i] < 1.0F || this.kinds[i] < 0) {
                        countText = "";
                    } else {
                        countText = new StringBuffer()
                            .append("x").append(Integer.toString((int)this.shownCounts[i]))
                            .toString();
                    }
                    ((Label)this.slots[i].firstChild.nextSibling).setText(countText);
                }
                this.slots[i].update(0);
            }
        }

        // The header's alpha follows the first slot, 0 while it waits and 256 once its progress
        // reaches 1.
        Widget panel = (Label)AppletLoader.assets.findWidget(102, 1002);
        float alpha = this.progress[0] < 0.0F ? 0.0F : this.progress[0];
        panel.alpha = (int)(256.0F * alpha);
        
        // Context.rank.clock is copied after super.update, so it gets the time the tally holds at
        // the end of this frame.
        super.update(ms);
        // The rank stars come up on the tally's clock
        Context.rank.clock = this.time;

        // A set flag skips the animation to its end
        if ((AppletState.input.flags & 0x1) != 0) {
            // The bit is cleared before the nested call so that call cannot recurse again; 60
            // seconds lifts every progress to 1 and caps each count and heart bar at its target.
            AppletState.input.flags &= ~0x1;
            update(60000);
        }
    }

    void draw(Canvas canvas) {
        Texture texture = AppletLoader.assets.getImage(26);
        AppletLoader.assets.getRect(162);
        AppletLoader.assets.getRect(161);
        // Both pictures come from texture 26: the lead rect is drawn over the trail rect, each
        // centred on its heart cell.
        Rect leadRegion = AppletLoader.assets.getRect(160);
        Rect trailRegion = AppletLoader.assets.getRect(159);

        for (int i = 0; i < 7; i++) {
            // Slots with a negative kind or no hearts yet draw nothing.
            if (this.kinds[i] >= 0 && this.heartsShown[i] > 0.0F) {
                int filled = (int)this.heartsShown[i];
                float partial = this.heartsShown[i] - filled;

                // The first of five heart cells; the loop stores them in reverse sibling order, so
                // segments[0] is the last child.
                Widget cell = this.slots[i].firstChild.firstChild.nextSibling.firstChild;
                Widget[] segments = new Widget[5];
                for (int k = 0; k < 5; k++) {
                    segments[4 - k] = cell;
                    cell = cell.nextSibling;
                }

                for (int j = 0; j < filled; j++) {
                    Widget segment = segments[j];
                    // Every full heart is drawn at 0.75 except the newest, which starts at 1.0
                    // when it completes and shrinks back to 0.75 as pulse reaches 1.
                    float scale = j == filled - 1 ? 1.0F - this.pulse[i] * 0.25F : 0.75F;
                    // Both pictures share this left edge, half the scaled lead width left of the
                    // cell's centre, and are centred vertically on it.
                    float scaledLead = segment.position.x + segment.bounds.width * 0.5F - leadRegion.width * 0.5F * scale;
                    float centerY = segment.position.y + segment.bounds.height * 0.5F;
                    int trailEnd = (int)(scaledLead + trailRegion.width * scale);
                    int trailTop = (int)(centerY - trailRegion.height * 0.5F * scale);
                    int trailBottom = (int)(centerY + trailRegion.height * 0.5F * scale);
                    // The destination corners come first, then the source corners within the
                    // texture.
                    canvas.drawImage(texture,
                            (int)scaledLead,
                            trailTop,
                            trailEnd,
                            trailBottom,
                            trailRegion.x,
                            trailRegion.y,
                            trailRegion.x + trailRegion.width,
                            trailRegion.y + trailRegion.height);

                    int leadEnd = (int)(scaledLead + leadRegion.width * scale);
                    int leadTopLead = (int)(centerY - leadRegion.height * 0.5F * scale);
                    int leadBottom = (int)(centerY + leadRegion.height * 0.5F * scale);
                    canvas.drawImage(texture,
                            (int)scaledLead,
                            leadTopLead,
                            leadEnd,
                            leadBottom,
                            leadRegion.x,
                            leadRegion.y,
                            leadRegion.x + leadRegion.width,
                            leadRegion.y + leadRegion.height);
                }

                // The heart being filled: its trail picture is drawn whole, growing from 0.75 to
                // 1.0 as pulse rises.
                Widget partialSegment = segments[filled];
                float partialScale = 0.75F + 0.25F * this.pulse[i];
                float partialLead = partialSegment.position.x + partialSegment.bounds.width * 0.5F - leadRegion.width * 0.5F * partialScale;
                float partialMid = partialSegment.position.y + partialSegment.bounds.height * 0.5F;
                int partialEnd = (int)(partialLead + trailRegion.width * partialScale);
                int partialTop = (int)(partialMid - trailRegion.height * 0.5F * partialScale);
                int partialBottom = (int)(partialMid + trailRegion.height * 0.5F * partialScale);
                canvas.drawImage(texture,
                        (int)partialLead,
                        partialTop,
                        partialEnd,
                        partialBottom,
                        trailRegion.x,
                        trailRegion.y,
                        trailRegion.x + trailRegion.width,
                        trailRegion.y + trailRegion.height);

                // Only the left partial fraction of the lead is drawn, cut the same way in the
                // source and on screen: a partial of 0.5 with a 20-pixel lead copies the left 10
                // source pixels.
                int partialLeadEnd = (int)(partialLead + leadRegion.width * partial * partialScale);
                int partialLeadTop = (int)(partialMid - leadRegion.height * 0.5F * partialScale);
                int partialLeadBottom = (int)(partialMid + leadRegion.height * 0.5F * partialScale);
                canvas.drawImage(texture,
                        (int)partialLead,
                        partialLeadTop,
                        partialLeadEnd,
                        partialLeadBottom,
                        leadRegion.x,
                        leadRegion.y,
                        (int)(leadRegion.x + leadRegion.width * partial),
                        leadRegion.y + leadRegion.height);
            }
        }
    }

    void show(boolean startOpen) {
        // The tally's first row is the day's money and its second the summed prices of upgrade
        // bits 1, 2, 4, 64, 512 and 2048 that are owned.
        targets[0] = Context.money.value;
        targets[1] = 0.0F;
        if (GameState.hasUpgrade(1)) {
            targets[1] += PlayScreen.getPrice(1);
        }
        if (GameState.hasUpgrade(2)) {
            targets[1] += PlayScreen.getPrice(2);
        }
        if (GameState.hasUpgrade(4)) {
            targets[1] += PlayScreen.getPrice(4);
        }
        if (GameState.hasUpgrade(64)) {
            targets[1] += PlayScreen.getPrice(64);
        }
        if (GameState.hasUpgrade(512)) {
            targets[1] += PlayScreen.getPrice(512);
        }
        if (GameState.hasUpgrade(2048)) {
            targets[1] += PlayScreen.getPrice(2048);
        }

        int total = (int)(targets[0] + targets[1]);

        tier = 1;
        atMax = false;
        // The comparisons are strict: a total of 1000 stays at tier 1, 6000 gives tier 3, and
        // 12000 gives tier 3 with atMax.
        if (total > 1000) {
            tier++;
        }
        if (total > 5000) {
            tier++;
        }
        if (total > 10000) {
            atMax = true;
        }

        ((Label)headerRow).setText(AppletLoader.assets.getString(122));
        ((Label)firstRow.firstChild.nextSibling).setText(AppletLoader.assets.getString(123));
        ((Label)secondRow.firstChild.nextSibling).setText("Shop Bonus");
        ((Label)totalRow.firstChild.nextSibling).setText(AppletLoader.assets.getString(125));

        // The row labels are set before the tally opens.
        super.show(startOpen);

        // Set after super.show, so the tally clock starts at -2 seconds whatever super.show left
        // it at.
        this.time = -2.0F;
        for (int i = 0; i < 7; i++) {
            this.kinds[i] = PlayScreen.stats[i].type;
            this.heartTargets[i] = PlayScreen.stats[i].average * 4.99F;
            this.servedCounts[i] = PlayScreen.stats[i].count;
            if (this.servedCounts[i] == 0.0F) {
                this.rate[i] = 0.0F;
            } else {
                this.rate[i] = this.servedCounts[i] * 2.0F;
            }
            // Staggered starts: slot 0 appears after 2 seconds and each later slot a quarter
            // second after the one before, slot 6 after 3.5.
            this.progress[i] = -2.0F - 0.25F * i;
            this.heartsShown[i] = 0.0F;
            this.pulse[i] = 0.0F;
            this.shownCounts[i] = 0.0F;

            Texture texture;
            Rect region;
            if (this.kinds[i] < 0) {
                texture = AppletLoader.assets.getImage(41);
                region = AppletLoader.assets.getRect(281);
            } else {
                // The icon is the second child of widget 45 plus the kind: kind 3 takes widget
                // 48's sprite.
                Sprite sprite = (Sprite)AppletLoader.assets.getWidget(45 + this.kinds[i]).firstChild.nextSibling;
                texture = sprite.image;
                region = sprite.region;
            }

            this.slots[i].zoom = 1.0F;
            this.slots[i].update(0);
            this.slots[i].layer = 1;

            // Fit the icon into the slot, keeping its aspect ratio, bottom-centred
            Rect bounds = this.slots[i].firstChild.bounds;
            Sprite iconSprite = (Sprite)this.slots[i].firstChild.firstChild;
            iconSprite.image = texture;
            iconSprite.region = region.copy();
            float width = iconSprite.region.width;
            float height = iconSprite.region.height;
            // Example: an 80 by 40 region in a 60 by 60 cell scales by 0.75 to 60 by 30 and sits
            // at x 0, y 30.
            if (width > bounds.width) {
                float scale = bounds.width / width;
                width = bounds.width;
                height *= scale;
            }
            if (height > bounds.height) {
                float scale = bounds.height / height;
                height = bounds.height;
                width *= scale;
            }
            iconSprite.bounds.x = (int)((bounds.width - width) * 0.5F);
            iconSprite.bounds.y = (int)(bounds.height - height);
            iconSprite.bounds.width = (int)width;
            iconSprite.bounds.height = (int)height;
        }
    }
}

import java.awt.Color;
import java.awt.Rectangle;

/**
 * Runs a two-lane blender with five customer slots and a serving button. Pieces picked on another
 * group are dropped into the `incoming` list, where they fall. Once no serve is queued or running,
 * `update` pushes them onto the lane stacks. A serve then pays the chosen customer and pops the
 * recipe's amounts off the lanes. `update` must run each frame before `render`, because it
 * rebuilds the recipe, the flags and the button layout that drawing reads.
 */
public class Blender extends ColumnGroup {
    FlyingPiece incoming = null; // pieces still falling toward the lanes
    BlenderLane[] lanes = {new BlenderLane(), new BlenderLane()}; // item stacks of the two lanes
    int slotCount;
    /**
     * Fixed slots where null means empty; `addCustomer` fills the lowest free slot, and `update`
     * frees a slot when the customer's own update returns false.
     */
    Customer[] customers = new Customer[5]; // waiting customers
    /**
     * Set by `startServing` and cleared when the serve completes; while it is non-null, falling
     * pieces are held back from the lanes.
     */
    Customer servingCustomer;
    /**
     * Rebuilt from zero every unstopped frame as the sum of the amounts in all customers' orders
     * whose piece type is found.
     */
    int pendingScore;
    /**
     * Chooses the meter direction in `update`: while true the meter climbs to 1, and while false
     * it drains to 0, but only once no lane is filling.
     */
    boolean scoring;
    /**
     * Kept in 0..1 and moved at 8 per second, so a full swing takes 0.125 s. `startServing` only
     * acts when it is exactly 0, and `meter / 0.21` picks the lit marker.
     */
    float meter;
    /**
     * True from `startServing` until `serveProgress` reaches 1. While set, the lanes are raised
     * and rendered in the lifted layout.
     */
    boolean serving;
    /**
     * Set by `emptyLanes` and cleared by `update` once no lane has a head piece; while set,
     * falling pieces are not moved into the lanes.
     */
    boolean emptying;
    /**
     * Seconds since the serve began; the serve completes at 1, and the value also shapes the lift
     * curve that peaks at 0.5.
     */
    float serveProgress;

    // rest position of the serving button
    Vec2 anchor = new Vec2();

    // position of the customer the serving button moves to
    Vec2 targetPoint = new Vec2();

    // progress of the serving button animation
    float transitionTime;

    // serving flags; bit 1 and bit 2 drive the two glow fades
    int flags;
    /**
     * Moves toward 1 at 4 per second while flag bit 1 is set, and toward 0 otherwise, so a full
     * fade takes 0.25 s; it drives widget 609's alpha while the button rests.
     */
    float fadeLeft;
    /**
     * Same fade as `fadeLeft` but driven by flag bit 2, feeding widget 611's alpha.
     */
    float fadeRight;
    /**
     * Customer the serving button is flying toward. Null means the button is in its resting
     * slide-in state.
     */
    Customer buttonTarget;
    /**
     * Recomputed at the end of each unstopped `update`, first by `findRecipe` and then by
     * `buildLaneRecipe` if the first finds nothing; serving uses it to decide how many pieces to
     * pop from each lane.
     */
    Recipe currentRecipe;
    int servings;
    /**
     * Static, so every instance shares these five sparkles. Each constructor re-randomises them,
     * and the timers keep running even while the game is stopped.
     */
    static float[] sparkleTimers;
    static float[] sparkleX;
    static float[] sparkleY;

    static {
        Blender.sparkleTimers = new float[5];
        Blender.sparkleX = new float[5];
        Blender.sparkleY = new float[5];
    }

    /**
     * Resets all serve, meter and button state and sets up both lanes. It also reseeds the shared
     * sparkle arrays and clears the static `matchGlow`, so building a new instance affects global
     * state.
     */
    Blender(final float areaWidth, final float areaHeight, final float speed) {
        super(areaWidth, areaHeight, speed);
        this.incoming = null;
        this.servingCustomer = null;
        this.flags = 0;
        this.scoring = false;
        this.meter = 0.0f;
        this.serving = false;
        this.emptying = false;
        this.serveProgress = 0.0f;
        this.slotCount = 5;
        this.currentRecipe = null;
        this.servings = 0;
        for (int i = 0; i < 2; ++i) {
            // Lane 0 sits at x -18 and lane 1 at 42, so their offsets come out as -33 and 27, with
            // pieces stacked 24 units apart.
            final float laneX = i * 60.0f - 18.0f;
            this.lanes[i].offset = laneX - 15.0f;
            this.lanes[i].spacing = 24.0f;
            this.lanes[i].head = null;
            this.lanes[i].count = 0;
            this.lanes[i].arrivedCount = 0;
        }
        for (int j = 0; j < 5; ++j) {
            this.customers[j] = null;
            // Starting timers fall between -3 and -1, so the sparkles first pass 1 and reposition
            // at staggered times two to four seconds in.
            Blender.sparkleTimers[j] = -1.0f - AppletState.nextFloatUpTo(2.0f);
            // Chooses one of the child widgets from id 614 upward by a random offset, then places
            // the sparkle at the center of its bounds.
            final Widget spawnArea = AppletLoader.assets.findWidget(57, 614 + AppletState.nextIntUpTo(3));
            Blender.sparkleX[j] = spawnArea.bounds.x + spawnArea.bounds.width * 0.5f;
            Blender.sparkleY[j] = spawnArea.bounds.y + spawnArea.bounds.height * 0.5f;
        }
        PlayScreen.matchGlow = 0.0f;
        // The target starts as a copy of the anchor, so the button has no distance to travel until
        // a customer is targeted.
        this.anchor = new Vec2(51.2f, 320.0f);
        this.targetPoint = this.anchor.copy();
        this.transitionTime = 0.0f;
        this.buttonTarget = null;
        final Widget root = AppletLoader.assets.getWidget(57);
        // Both glow overlays start hidden; `update` only drives them from the fades while no
        // button flight is running.
        root.findById(609).alpha = 0;
        root.findById(611).alpha = 0;
    }

    @Override
    void releaseColumns() {
        // Each piece's successor is read before its children are cleared, so the walk survives the
        // unlinking. The incoming list goes first, then both lane stacks, then every customer's
        // markers.
        while (this.incoming != null) {
            final FlyingPiece incoming = this.incoming;
            this.incoming = this.incoming.next;
            incoming.clearChildren();
        }
        for (int i = 0; i < 2; ++i) {
            while (this.lanes[i].head != null) {
                final FlyingPiece head = this.lanes[i].head;
                this.lanes[i].head = this.lanes[i].head.next;
                head.clearChildren();
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (this.customers[j] != null) {
                this.customers[j].clearMarkers();
                this.customers[j] = null;
            }
        }
    }

    /**
     * With `snap` false only the direction changes and `update` fades the meter; with `snap` true
     * the meter jumps straight to 1 when scoring or to 0 when not.
     */
    void setActive(final boolean scoring, final boolean snap) {
        this.scoring = scoring;
        if (snap) {
            if (!this.scoring) {
                this.meter = 0.0f;
            }
            else {
                this.meter = 1.0f;
            }
        }
    }

    @Override
    ColumnGroup extractSelection(final float x, final float y) {
        return null;
    }

    @Override
    void handleTouch(final float x, final float y) {
    }

    // looks up the order for the two lane items and how many times the lanes can fill it
    void findRecipe() {
        // `servings` ends as the smallest quotient of pieces available over pieces needed per
        // lane. It stays 0 whenever no recipe is found.
        this.currentRecipe = null;
        this.servings = 0;
        final int firstId = this.lanes[0].itemId;
        // An item id below 0 marks an empty lane. With only lane 0 filled, the lookup uses that id
        // for both halves of the pair.
        if (firstId >= 0) {
            int secondId = firstId;
            if (this.lanes[1].itemId >= 0) {
                secondId = this.lanes[1].itemId;
            }
            // Both ids are masked to their low 8 bits before the lookup.
            this.currentRecipe = PlayScreen.getRecipe(firstId & 0xFF, secondId & 0xFF);
        }
        else {
            final int onlyId = this.lanes[1].itemId;
            if (onlyId >= 0) {
                this.currentRecipe = PlayScreen.getRecipe(onlyId & 0xFF, onlyId & 0xFF);
            }
        }
        if (this.currentRecipe != null) {
            // An empty lane gets 10000 available and needs 1, so its quotient of 10000 never
            // lowers the minimum; a filled lane starts at 0 needed and collects amounts below.
            final int[] available = new int[2];
            final int[] needed = new int[2];
            for (int i = 0; i < 2; ++i) {
                if (this.lanes[i].itemId >= 0) {
                    available[i] = this.lanes[i].count;
                    needed[i] = 0;
                }
                else {
                    available[i] = 10000;
                    needed[i] = 1;
                }
            }
            // Each recipe entry adds its amount to the first lane that holds that id; an entry
            // matching no lane adds nothing.
            for (int j = 0; j < this.currentRecipe.size; ++j) {
                final int id = this.currentRecipe.ids[j];
                for (int k = 0; k < 2; ++k) {
                    if (this.lanes[k].itemId == id) {
                        needed[k] += this.currentRecipe.amounts[j];
                        break;
                    }
                }
            }
            // Example: lane 0 holds 5 of A and lane 1 holds 3 of B, with a recipe of A×2 and B×1.
            // That gives 5/2 = 2 and 3/1 = 3, so servings is 2.
            this.servings = 10000;
            for (int l = 0; l < 2; ++l) {
                final int times = available[l] / needed[l];
                if (times < this.servings) {
                    this.servings = times;
                }
            }
        }
    }
    
    // builds a temporary order from the lane items and how many times the lanes can fill it
    void buildLaneRecipe() {
        // This writes into the shared `PlayScreen.voidRecipe` and points `currentRecipe` at it.
        // Any other holder of that object sees these contents change.
        this.currentRecipe = null;
        this.servings = 0;
        final int firstId = this.lanes[0].itemId;
        // Only lane 0 is checked here, so with only lane 1 filled this leaves `currentRecipe` null
        // and `servings` 0.
        if (firstId >= 0) {
            int secondId = firstId;
            if (this.lanes[1].itemId >= 0) {
                final int otherId = this.lanes[1].itemId;
                // Two different items need one each per serving. A lone item needs two, so a lane
                // of 4 gives 4/2 = 2 servings, and the empty lane's 10000 does not lower it.
                PlayScreen.voidRecipe.size = 2;
                PlayScreen.voidRecipe.set(0, firstId, 1);
                PlayScreen.voidRecipe.set(1, otherId, 1);
            }
            else {
                PlayScreen.voidRecipe.size = 1;
                PlayScreen.voidRecipe.set(0, firstId, 2);
            }
            this.currentRecipe = PlayScreen.voidRecipe;
        }
        if (this.currentRecipe != null) {
            final int[] available = new int[2];
            final int[] needed = new int[2];
            for (int i = 0; i < 2; ++i) {
                if (this.lanes[i].itemId >= 0) {
                    available[i] = this.lanes[i].count;
                    needed[i] = 0;
                }
                else {
                    available[i] = 10000;
                    needed[i] = 1;
                }
            }
            for (int j = 0; j < this.currentRecipe.size; ++j) {
                final int id = this.currentRecipe.ids[j];
                for (int k = 0; k < 2; ++k) {
                    if (this.lanes[k].itemId == id) {
                        needed[k] += this.currentRecipe.amounts[j];
                        break;
                    }
                }
            }
            this.servings = 10000;
            for (int l = 0; l < 2; ++l) {
                final int times = available[l] / needed[l];
                if (times < this.servings) {
                    this.servings = times;
                }
            }
        }
    }

    /**
     * Finds the waiting customer at a point.
     * @param x The x coordinate of the point on the screen.
     * @param y The y coordinate of the point on the screen.
     * @return the customer there, or null when none is hit or both lanes are empty.
     */
    Customer customerAt(final float x, final float y) {
        // Returns null straight away when both lanes lack a head piece. Otherwise it scans the
        // slots in order, so the lowest slot wins when customers overlap.
        if (this.countFilledLanes() > 0) {
            for (int i = 0; i < 5; ++i) {
                if (this.customers[i] != null && this.customers[i].hitTest(x, y)) {
                    return this.customers[i];
                }
            }
            return null;
        }
        return null;
    }
    
    /**
     * Advances one frame in a fixed order: sparkles, hover glows, fades, customer focus, meter,
     * lane updates, landing of falling pieces, meter markers, order checks, serve completion,
     * button animation, recipe lookup and match glow. Every step after the sparkles is skipped
     * while `GameMode.stopped`, and the method always returns true.
     */
    @Override
    boolean update(final float dt) {
        for (int i = 0; i < 5; ++i) {
            Blender.sparkleTimers[i] += dt;
            if (Blender.sparkleTimers[i] > 1.0f) {
                // A fired sparkle waits again from between -6 and -2, so it fires anew three to
                // seven seconds later at a fresh spot.
                Blender.sparkleTimers[i] = -2.0f - AppletState.nextFloatUpTo(4.0f);
                final Widget spawnArea = AppletLoader.assets.findWidget(57, 614 + AppletState.nextIntUpTo(3));
                Blender.sparkleX[i] = spawnArea.bounds.x + spawnArea.bounds.width * 0.5f;
                Blender.sparkleY[i] = spawnArea.bounds.y + spawnArea.bounds.height * 0.5f;
            }
        }
        // Returning here freezes lanes, customers, serving and the button, while the sparkle
        // timers above keep advancing.
        if (GameMode.stopped) {
            return true;
        }
        final Widget hovered = GameScene.sceneRoot.findAt(AppletState.input.cursor);
        final Widget powerGlow = AppletLoader.assets.findWidget(62, 655);
        if (GameState.freeSamples > 0 && hovered == AppletLoader.assets.getWidget(62)) {
            // Alpha moves 1024 per second and is clamped to 0..256, so a fade from 0 to 256 takes
            // 0.25 s. Both hover glows share this rule.
            powerGlow.alpha = (int)(powerGlow.alpha + 1024.0f * dt);
            if (powerGlow.alpha > 256) {
                powerGlow.alpha = 256;
            }
        }
        else {
            powerGlow.alpha = (int)(powerGlow.alpha - 1024.0f * dt);
            if (powerGlow.alpha < 0) {
                powerGlow.alpha = 0;
            }
        }
        final Widget pendingGlow = AppletLoader.assets.findWidget(61, 628);
        // This glow only brightens while flag bit 1 is clear, charges remain and the cursor is
        // over widget 61; otherwise it fades out.
        if ((this.flags & 0x1) == 0x0 && GameState.turboCharges > 0 && hovered == AppletLoader.assets.getWidget(61)) {
            pendingGlow.alpha = (int)(pendingGlow.alpha + 1024.0f * dt);
            if (pendingGlow.alpha > 256) {
                pendingGlow.alpha = 256;
            }
        }
        else {
            pendingGlow.alpha = (int)(pendingGlow.alpha - 1024.0f * dt);
            if (pendingGlow.alpha < 0) {
                pendingGlow.alpha = 0;
            }
        }
        if ((this.flags & 0x1) == 0x0) {
            this.fadeLeft -= 4.0f * dt;
            if (this.fadeLeft < 0.0f) {
                this.fadeLeft = 0.0f;
            }
        }
        else {
            this.fadeLeft += 4.0f * dt;
            if (this.fadeLeft > 1.0f) {
                this.fadeLeft = 1.0f;
            }
        }
        if ((this.flags & 0x2) != 0x0) {
            this.fadeRight += 4.0f * dt;
            if (this.fadeRight > 1.0f) {
                this.fadeRight = 1.0f;
            }
        }
        else {
            this.fadeRight -= 4.0f * dt;
            if (this.fadeRight < 0.0f) {
                this.fadeRight = 0.0f;
            }
        }
        // The overlay alphas follow the fades only while the button rests. During a flight they
        // keep their last values until the flight's end branch zeroes them.
        if (this.buttonTarget == null) {
            final Widget root = AppletLoader.assets.getWidget(57);
            root.findById(609).alpha = (int)(256.0f * this.fadeLeft);
            root.findById(611).alpha = (int)(256.0f * this.fadeRight);
        }
        // Only `pendingScore` starts from zero here. Each type's `pending` and `total` counters
        // are added to every frame and are not reset in this method.
        this.pendingScore = 0;
        Customer customer = null;
        for (int j = 0; j < 5; ++j) {
            final Customer candidate = this.customers[j];
            if (candidate != null) {
                final Recipe order = candidate.order;
                if (order != null) {
                    for (int k = 0; k < order.size; ++k) {
                        final int id = order.ids[k];
                        final int amount = order.amounts[k];
                        final PieceType item = PieceTypes.findById(id);
                        if (item != null) {
                            item.pending += amount;
                            item.total += amount;
                            this.pendingScore += amount;
                        }
                    }
                    candidate.focused = false;
                    // Only the first customer under the cursor, by slot order, gets focus in a
                    // frame. The hit test only runs in aim mode or while a recipe exists. In aim
                    // mode any customer qualifies; otherwise only one whose order is ok and ready.
                    if (customer == null) {
                        final PlayScreen state = (PlayScreen)this.game;
                        if (state.aimMode != 0 || this.currentRecipe != null) {
                            if ((candidate.orderOk && candidate.ready) || state.aimMode != 0) {
                                if (candidate.hitTest(AppletState.input.cursor.x, AppletState.input.cursor.y)) {
                                    customer = candidate;
                                    candidate.focused = true;
                                }
                            }
                            else {
                                candidate.focused = false;
                            }
                        }
                    }
                    // The customer at the head of the play screen's serve queue stays focused
                    // whatever the cursor does.
                    if (((PlayScreen)this.game).serveQueue == candidate) {
                        candidate.focused = true;
                    }
                }
                else {
                    candidate.focused = false;
                }
            }
        }
        // When scoring is off the meter holds its level while any lane is still filling, and
        // drains only after every lane settles.
        if (!this.scoring) {
            boolean lanesIdle = true;
            for (int l = 0; l < 2; ++l) {
                if (this.lanes[l].isFilling()) {
                    lanesIdle = false;
                    break;
                }
            }
            if (lanesIdle) {
                this.meter -= dt * 8.0f;
                if (this.meter < 0.0f) {
                    this.meter = 0.0f;
                }
            }
        }
        else {
            this.meter += dt * 8.0f;
            if (this.meter > 1.0f) {
                this.meter = 1.0f;
            }
        }
        // The lane updates and the landing code below run against a raised `scrollY` while
        // serving. The saved value is restored afterwards so the lift never persists past this
        // frame.
        final float savedY = this.scrollY;
        if (this.emptying) {
            if (this.countFilledLanes() == 0) {
                this.setActive(false, false);
                this.emptying = false;
            }
        }
        else if (this.serving) {
            final Widget liftArea = AppletLoader.assets.findWidget(64, 691);
            float phase = this.serveProgress;
            if (phase > 0.5f) {
                phase = 1.0f - phase;
            }
            // `phase` folds `serveProgress` into a triangle: 0.25 gives a lift of 0.5, 0.5 gives
            // the peak of 1, and 1 brings it back to 0.
            final float lift = 2.0f * phase;
            // raise the screen while the lanes are updated during serving
            this.scrollY -= lift * (liftArea.bounds.height + 64.0f - 100.0f - (this.lanes[0].spacing * this.lanes[0].count - 1.0f));
        }
        // Lanes update with this group as context, after the lift has been applied and before any
        // falling pieces land.
        for (int lane = 0; lane < 2; ++lane) {
            this.lanes[lane].update(dt, this);
        }

        if (this.incoming != null) {
            FlyingPiece invItem;
            // advance the falling pieces
            for (invItem = this.incoming; invItem != null; invItem = invItem.next) {
                invItem.advance(dt);
            }
            // once nothing is being served, move the falling pieces into their lanes
            if (!this.serving && !this.emptying) {
                // Both the play screen's queued serve and this group's serving customer must be
                // clear. Until then the falling pieces keep advancing but are not stacked.
                if (((PlayScreen)Context.current).serveQueue == null && this.servingCustomer == null) {
                    while (this.incoming != null) {
                        invItem = this.incoming;
                        this.incoming = this.incoming.next; // unlink from the falling list
                        final int lane = this.laneFor(invItem.type.id); // find the correct lane

                        GridNode newCell;
                        // rebuild the grid nodes row by row, last row first
                        for (int row = invItem.type.cols - 1; row >= 0; --row) {
                            // Each row gets a node from column 0 of the piece's cell layout,
                            // inserted into the piece's own children.
                            newCell = new GridNode(invItem.type.cellAt(0, row), false);
                            invItem.children.insert(newCell, 100.0F, 0.0001F, false);
                            // two-column shapes get a linked node for the second column
                            if (invItem.type.rows > 1) {
                                GridNode newRight = new GridNode(invItem.type.cellAt(1, row), false);
                                // The up and down links tie the two nodes of a row together as one
                                // two-wide unit.
                                newCell.down = newRight;
                                newRight.up = newCell;
                                invItem.children.insert(newRight, 100.0f, 0.0001f, false);
                            }
                        }

                        // New arrivals go on top, so the head is always the newest piece; serving
                        // pops pieces from the head.
                        invItem.next = this.lanes[lane].head;
                        this.lanes[lane].head = invItem; // push onto the lane
                        this.lanes[lane].count++;
                        ((PlayScreen)this.game).selectCard((Recipe)null);
                    }

                    // After the incoming list has been emptied into the lanes, the meter is set to
                    // climb.
                    this.setActive(true, false);
                }
            }
        }

        this.scrollY = savedY;
        final Widget meterRoot = AppletLoader.assets.getWidget(64);
        // `level` is the meter divided by 0.21, truncated: a full meter gives 4 and 0.5 gives 2.
        // Anything below 0.21 gives 0, which lights no marker.
        final int level = (int)(this.meter / 0.21f);
        Widget mark = AppletLoader.assets.findWidget(64, 686);
        // Walks four sibling markers from widget 686 and sets flag bit 1 only on the one whose
        // step equals the level, clearing it on the rest.
        for (int step = 1; step <= 4; ++step) {
            if (step == level) {
                mark.flags |= 0x1;
            }
            else {
                mark.flags &= 0xFFFFFFFE;
            }
            mark = mark.nextSibling;
        }
        // The meter widget's update takes elapsed time in whole milliseconds.
        meterRoot.update((int)(dt * 1000.0f));
        final int firstId = this.lanes[0].itemId;
        final int secondId = this.lanes[1].itemId;
        for (int slot = 0; slot < 5; ++slot) {
            final Customer piece = this.customers[slot];
            if (piece != null) {
                int wantedFirst = -1;
                int wantedSecond = -1;
                if (piece.order != null) {
                    wantedFirst = piece.order.ids[0];
                    if (piece.order.size > 1) {
                        wantedSecond = piece.order.ids[1];
                    }
                }
                piece.orderOk = true; // servable unless a lane holds an item it does not want
                if (firstId != -1 && firstId != wantedFirst && firstId != wantedSecond) {
                    piece.orderOk = false;
                }
                if (secondId != -1 && secondId != wantedFirst && secondId != wantedSecond) {
                    piece.orderOk = false;
                }
                // Matching is order-free, and -1 counts as a wanted id. Lanes A and B complete an
                // order of B then A. Lane A with an empty lane completes an order of A alone.
                if ((firstId == wantedFirst && secondId == wantedSecond) || (firstId == wantedSecond && secondId == wantedFirst)) {
                    piece.orderComplete = true; // the lanes hold exactly this order
                }
                else {
                    piece.orderComplete = false;
                }
                // A one-item order needs more than one piece in its lane. Example: lane 0 holding
                // a single A is not complete, but two A pieces are.
                if (piece.orderComplete && wantedSecond == -1) {
                    if (firstId != -1) {
                        if (this.lanes[0].count <= 1) {
                            piece.orderComplete = false;
                        }
                    }
                    else if (this.lanes[1].count <= 1) {
                        piece.orderComplete = false;
                    }
                }
                // A customer whose own update returns false has its markers cleared and its slot
                // freed in the same frame.
                if (!piece.update(dt, piece.posX)) {
                    piece.clearMarkers();
                    this.customers[slot] = null;
                }
            }
        }
        // After one second of serving, the customer is paid with the current flags and recipe.
        // Every column on this group is then released, and the recipe's amounts are popped from
        // the lanes.
        if (this.serving) {
            this.serveProgress += dt;
            if (this.serveProgress >= 1.0f) {
                this.servingCustomer.serve(this.flags, this.currentRecipe);
                // Nodes are released by walking `left` from each column's head, after which the
                // column is left empty with a null tail.
                for (BoardColumn board = this.head; board != null; board = board.next) {
                    while (board.head != null) {
                        final GridNode next = board.head.left;
                        board.head.release();
                        board.head = next;
                    }
                    board.tail = null;
                    board.count = 0;
                }
                // Example: a recipe of A×2 on a lane of 5 A pieces pops the top two and leaves 3.
                // A lane popped to 0 gets item id -1, so `laneFor` can claim it again.
                for (int lane = 0; lane < 2; ++lane) {
                    if (this.currentRecipe != null) {
                        for (int entry = 0; entry < this.currentRecipe.size; ++entry) {
                            if (this.lanes[lane].itemId == this.currentRecipe.ids[entry]) {
                                for (int used = 0; used < this.currentRecipe.amounts[entry]; ++used) {
                                    final FlyingPiece nextSpark = this.lanes[lane].head.next;
                                    this.lanes[lane].head.clearChildren();
                                    this.lanes[lane].head = nextSpark;
                                    --this.lanes[lane].count;
                                    --this.lanes[lane].arrivedCount;
                                }
                                if (this.lanes[lane].count == 0) {
                                    this.lanes[lane].itemId = -1;
                                }
                            }
                        }
                    }
                }
                // Clearing the flags lets both glow fades fall back to 0. `refreshOrders` then
                // rebuilds customer progress from the pieces that remain.
                this.servingCustomer = null;
                this.flags = 0;
                this.refreshOrders();
                this.serving = false;
            }
        }
        final Button button = (Button)AppletLoader.assets.getWidget(57);
        // At rest the button slides in from the left. The offset is -128 × (1 - eased), with eased
        // = 1 - (1 - t)². At t = 0.5 that is 0.75, an offset of -32; from t = 1 the offset is 0.
        if (this.buttonTarget == null) {
            this.transitionTime += dt;
            if (this.transitionTime > 1.0f) {
                this.transitionTime = 1.0f;
            }
            button.scale = 0.75f;
            // The anchor is rewritten here every frame, so the constructor's starting value does
            // not hold once updates run.
            this.anchor = new Vec2(59.2f, 300.0f);
            button.bounds.x = (int)(this.anchor.x - button.bounds.width * 0.5f);
            button.bounds.y = (int)(this.anchor.y - button.bounds.height * 0.5f);
            final float remaining = 1.0f - this.transitionTime;
            final float eased = 1.0f - remaining * remaining;
            final Rect bounds = button.bounds;
            bounds.x = (int)(bounds.x - 128.0f * (1.0f - eased));
            button.alpha = 256;
        }
        else {
            // A flight has three stages: it holds at the anchor for 0.5 s, flies to the customer
            // for 0.5 s while shrinking, then resets.
            this.transitionTime += dt;
            if (this.transitionTime < 0.5f) {
                this.anchor = new Vec2(59.2f, 300.0f);
                button.bounds.x = (int)(this.anchor.x - button.bounds.width * 0.5f);
                button.bounds.y = (int)(this.anchor.y - button.bounds.height * 0.5f);
                button.scale = 0.75f;
                button.alpha = 256;
            }
            else if (this.transitionTime < 1.0f) {
                // `progress` runs 0..1 over the second half-second. Alpha and scale drop by 1 -
                // p⁴; at p = 0.5 that is 0.9375, so alpha is 240 and scale about 0.70.
                final float progress = (this.transitionTime - 0.5f) * 2.0f;
                // The target is read straight from the customer's position each frame, so the
                // flight follows a moving customer.
                this.targetPoint.x = this.buttonTarget.posX;
                this.targetPoint.y = this.buttonTarget.posY;
                final Vec2 position = new Vec2(this.anchor.x + (this.targetPoint.x - this.anchor.x) * progress, this.anchor.y + (this.targetPoint.y - this.anchor.y) * progress);
                button.alpha = (int)(256.0f * (1.0f - progress * progress * progress * progress));
                button.scale = (1.0f - progress * progress * progress * progress) * 0.75f;
                button.bounds.x = (int)(position.x - button.bounds.width * 0.5f);
                button.bounds.y = (int)(position.y - button.bounds.height * 0.5f);
                // At most one dust particle per frame, placed within ±16 of the button. Its
                // velocity is a random ±32 plus 128 along the normalized button position.
                final SpriteParticle particle = SpecialEffects.dust.particleAt(1);
                if (particle != null) {
                    final float jitterX = -16.0f + AppletState.nextFloatUpTo(32.0f);
                    final float jitterY = -16.0f + AppletState.nextFloatUpTo(32.0f);
                    final Vec2 direction = position.copy();
                    direction.normalize();
                    final Vec2 velocity = new Vec2(-32.0f + AppletState.nextFloatUpTo(64.0f) + direction.x * 128.0f, -32.0f + AppletState.nextFloatUpTo(64.0f) + direction.y * 128.0f);
                    particle.delay = 0.0f;
                    particle.setPosition(position.x + jitterX, position.y + jitterY, velocity.x, velocity.y);
                    particle.setDuration(1.0f);
                    particle.gravity = 20.0f;
                    final float size = AppletState.nextFloatUpTo(1.0f);
                    // With flag bit 1 set, the particle is larger and uses a different 32×32
                    // region of its sheet.
                    if ((this.flags & 0x1) != 0x0) {
                        particle.setSize(12.0f * size, 20.0f * size);
                        particle.setDamping(3.0f);
                        particle.setAlpha(1.0f, 0.0f);
                        particle.setRegion(new Rect(64, 0, 32, 32));
                    }
                    else {
                        particle.setSize(8.0f * size, 16.0f * size);
                        particle.setDamping(3.0f);
                        particle.setAlpha(1.0f, 0.0f);
                        particle.setRegion(new Rect(0, 0, 32, 32));
                    }
                }
            }
            else {
                // Ending the flight parks the anchor off the left edge and zeroes
                // `transitionTime`. The resting branch then replays its slide-in next frame, and
                // both glows and fades are cleared.
                this.anchor = new Vec2(-68.8f, 300.0f);
                this.targetPoint = this.anchor.copy();
                button.bounds.x = (int)(this.anchor.x - button.bounds.width * 0.5f);
                button.bounds.y = (int)(this.anchor.y - button.bounds.height * 0.5f);
                button.scale = 0.75f;
                this.transitionTime = 0.0f;
                this.buttonTarget = null;
                this.fadeLeft = 0.0f;
                this.fadeRight = 0.0f;
                final Widget root = AppletLoader.assets.getWidget(57);
                root.findById(609).alpha = 0;
                root.findById(611).alpha = 0;
            }
        }
        // While flag bit 1 is set, about 45% of frames spawn a dust burst at a fixed offset from
        // the button's corner.
        if ((this.flags & 0x1) != 0x0 && AppletState.nextFloat() < 0.45f) {
            SpecialEffects.spawnBurst(SpecialEffects.dust, button.bounds.x + 18.0f, button.bounds.y + 26.0f, 32.0f, 10.0f, 3.0f);
        }
        button.update(0);
        // A recipe from `PlayScreen` is preferred; only when the lane pair maps to none is a
        // temporary recipe built from the lanes.
        this.findRecipe();
        if (this.currentRecipe == null) {
            this.buildLaneRecipe();
        }
        // Matching compares order objects by identity, so only a customer holding the very object
        // found above counts.
        Customer matching = null;
        for (int slot = 0; slot < 5; ++slot) {
            final Customer piece = this.customers[slot];
            if (piece != null && piece.order == this.currentRecipe) {
                matching = piece;
                break;
            }
        }
        if (matching != null) {
            // The static glow eases toward 1 at 4 per second while some customer matches, and
            // toward 0 otherwise.
            PlayScreen.matchGlow += dt * 4.0f;
            if (PlayScreen.matchGlow > 1.0f) {
                PlayScreen.matchGlow = 1.0f;
            }
        }
        else {
            PlayScreen.matchGlow -= dt * 4.0f;
            if (PlayScreen.matchGlow < 0.0f) {
                PlayScreen.matchGlow = 0.0f;
            }
        }

        return true;
    }
    
    /**
     * Counts the non-null slots; the result is always between 0 and 5.
     */
    int countCustomers() {
        int count = 0;
        for (int i = 0; i < 5; ++i) {
            if (this.customers[i] != null) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Clears the customer's links, then stores it in the lowest empty slot. When all five slots
     * are taken, the customer is not stored and nothing reports it.
     */
    void addCustomer(final Customer customer) {
        customer.nextSpawn = null;
        customer.previous = null;
        for (int i = 0; i < 5; ++i) {
            if (this.customers[i] == null) {
                this.customers[i] = customer;
                break;
            }
        }
    }
    
    // lane holding this item id, claiming a free lane if none does
    int laneFor(final int itemId) {
        // A lane already holding the id wins over a free lane, so like items always share a lane.
        for (int i = 0; i < 2; ++i) {
            if (this.lanes[i].itemId == itemId) {
                return i;
            }
        }
        // Claiming a free lane writes the id at once, before any piece arrives. Returns -1 when
        // both lanes hold other ids.
        for (int j = 0; j < 2; ++j) {
            if (this.lanes[j].itemId < 0) {
                this.lanes[j].itemId = itemId;
                return j;
            }
        }
        return -1;
    }
    
    /**
     * A lane counts as filled when it has a head piece, whatever its item id says.
     */
    int countFilledLanes() {
        int count = 0;
        for (int i = 0; i < 2; ++i) {
            if (this.lanes[i].head != null) {
                ++count;
            }
        }
        return count;
    }
    
    /**
     * Checks, without changing any lane, whether every selected piece type could land. It copies
     * the lane ids from the head pieces and lets each new type claim a free copy, failing at a
     * third distinct type. Example: lanes hold A and nothing; heads A and B fit, but A, B and C do
     * not.
     */
    boolean canFit(final ColumnGroup source) {
        final int[] laneIds = new int[2];
        for (int i = 0; i < 2; ++i) {
            if (this.lanes[i].count > 0) {
                laneIds[i] = this.lanes[i].head.type.id;
            }
            else {
                laneIds[i] = -1;
            }
        }
        for (BoardColumn board = source.head; board != null; board = board.next) {
            // Only head nodes are checked, and every head in the source columns counts, whether
            // selected or not.
            for (GridNode grid = board.head; grid != null; grid = grid.left) {
                if (grid.itemDef.isHead()) {
                    final int typeId = grid.itemDef.id;
                    int j;
                    for (j = 0; j < 2; ++j) {
                        if (laneIds[j] == typeId) {
                            break;
                        }
                    }
                    if (j == 2) {
                        int k;
                        for (k = 0; k < 2; ++k) {
                            if (laneIds[k] < 0) {
                                laneIds[k] = typeId;
                                break;
                            }
                        }
                        if (k == 2) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Types that are not found fall back to white. If only one type exists, its color fills both
     * halves of the badge.
     */
    static void drawPair(final Canvas canvas, final float x, final float y, final float alpha, final float glow, final float scale, final int firstId, final int secondId, final int mode) {
        if (alpha <= 0.0f) {
            return;
        }
        Color color = new Color(255, 255, 255);
        Color color2 = new Color(255, 255, 255);
        final PieceType first = PieceTypes.findById(firstId);
        final PieceType second = PieceTypes.findById(secondId);
        if (first != null) {
            color = first.styles[0].color;
            if (second != null) {
                color2 = second.styles[0].color;
            }
            else {
                color2 = color;
            }
        }
        else if (second != null) {
            color = (color2 = second.styles[0].color);
        }
        drawBadge(canvas, x, y, alpha, glow, scale, color, color2, mode);
    }

    /**
     * With a null card both halves stay white; a one-entry card uses its single color for both
     * halves.
     */
    static void drawRecipe(final Canvas canvas, final float x, final float y, final float alpha, final float glow, final float scale, final Recipe card, final int mode) {
        if (alpha <= 0.0f) {
            return;
        }
        Color color = new Color(255, 255, 255);
        Color color2 = new Color(255, 255, 255);
        if (card != null) {
            color = PieceTypes.findById(card.ids[0]).styles[0].color;
            if (card.size > 1) {
                color2 = PieceTypes.findById(card.ids[1]).styles[0].color;
            }
            else {
                color2 = color;
            }
        }
        drawBadge(canvas, x, y, alpha, glow, scale, color, color2, mode);
    }

    static void drawBadge(final Canvas canvas, final float x, final float y, final float alpha, final float glow, final float scale, Color color, Color color2, final int mode) {
        if (alpha <= 0.0f) {
            return;
        }
        // Packs each color as ARGB with the top byte fully set, so the blend tint is opaque.
        final int intColor = -16777216 | color.getBlue() | color.getGreen() << 8 | color.getRed() << 16;
        final int intColor2 = -16777216 | color2.getBlue() | color2.getGreen() << 8 | color2.getRed() << 16;
        final Color[] colors = new Color[] { color, color, color2, color2 };
        final Texture sheet = AppletLoader.assets.getImage(26);
        final Texture shadowSheet = AppletLoader.assets.getImage(41);
        final Rect shadowRect = AppletLoader.assets.getRect(282);
        final Rect glowRect = AppletLoader.assets.getRect(166);
        final Rect bodyRect = AppletLoader.assets.getRect(163);
        final Rect fillRect = AppletLoader.assets.getRect(164);
        final Rect fillTopRect = AppletLoader.assets.getRect(168);
        final Rect iconRect = AppletLoader.assets.getRect(165);
        final Rect activeIconRect = AppletLoader.assets.getRect(167);
        final float bodyWidth = bodyRect.width * scale;
        // `top` is the vertical center of the badge body: `y` shifted up by half its scaled
        // height. The other parts are placed relative to it.
        final float top = y - bodyRect.height * scale * 0.5f;
        final float shadowX = x + 4.0f * 1.0f * scale * 0.5f;
        final float shadowY = top + 70.0f * 1.0f * scale * 0.5f;
        canvas.setAlpha(alpha);
        // The shadow extends 1× its scaled size up and left of its anchor but 1.2× down and right,
        // so it is drawn larger than the source region and skewed toward the lower right.
        canvas.drawImage(shadowSheet, (int)(shadowX - shadowRect.width * 1.0f * scale), (int)(shadowY - shadowRect.height * 1.0f * scale), (int)(shadowX + shadowRect.width * 1.2f * scale), (int)(shadowY + shadowRect.height * 1.2f * scale), shadowRect.x, shadowRect.y, shadowRect.x + shadowRect.width, shadowRect.y + shadowRect.height);
        // The glow's alpha is scaled by `glow` as well, and it is skipped entirely at 0.
        canvas.setAlpha(glow * alpha);
        if (glow > 0.0f) {
            canvas.drawImage(sheet, (int)(x - (2.0f + glowRect.width * 1.0f * scale)), (int)(top - (2.0f + glowRect.height * 1.0f * scale)), (int)(x + (2.0f + glowRect.width * 1.0f * scale)), (int)(top + (2.0f + glowRect.height * 1.0f * scale)), glowRect.x, glowRect.y, glowRect.x + glowRect.width, glowRect.y + glowRect.height);
        }
        canvas.setAlpha(alpha);
        canvas.drawImage(sheet, (int)(x - bodyRect.width * 0.5f * scale), (int)(top - bodyRect.height * 0.5f * scale), (int)(x + bodyRect.width * 0.5f * scale), (int)(top + bodyRect.height * 0.5f * scale), bodyRect.x, bodyRect.y, bodyRect.x + bodyRect.width, bodyRect.y + bodyRect.height);
        final float fillX = x + 3.0f * 1.0f * scale * 0.5f;
        final float fillY = top + 4.0f * 1.0f * scale * 0.5f;
        // Mode 2 tints the whole fill with the second color, then its upper part with the first.
        // Mode 1 tints only the lower half plus a 15-pixel cap strip, and other modes draw no
        // fill.
        if (mode == 2) {
            canvas.setAlpha(alpha);
            canvas.setBlend(5, intColor2);
            canvas.drawImage(sheet, (int)(fillX - fillRect.width * 0.5f * scale), (int)(fillY - fillRect.height * 0.5f * scale), (int)(fillX + fillRect.width * 0.5f * scale), (int)(fillY + fillRect.height * 0.5f * scale - 6.0f * 1.0f * scale), fillRect.x, fillRect.y, fillRect.x + fillRect.width, fillRect.y + fillRect.height);
            canvas.setBlend(0, 0);
            canvas.setBlend(5, intColor);
            canvas.drawImage(sheet, (int)(fillX - fillRect.width * 0.5f * scale), (int)(fillY - fillRect.height * 0.5f * scale), (int)(fillX + fillRect.width * 0.5f * scale), (int)(fillY - fillRect.height * 0.5f * scale + fillTopRect.height * 1.0f * scale - 6.0f * 1.0f * scale), fillTopRect.x, fillTopRect.y, fillTopRect.x + fillTopRect.width, fillTopRect.y + fillTopRect.height);
            canvas.setBlend(0, 0);
        }
        else if (mode == 1) {
            final float halfTop = fillY;
            final float halfBottom = fillY + fillRect.height * 0.5f * scale;
            final float sourceTop = fillRect.y + fillRect.height * 0.5f;
            final float sourceBottom = fillRect.y + fillRect.height;
            canvas.setAlpha(alpha);
            canvas.setBlend(5, intColor2);
            canvas.drawImage(sheet, (int)(fillX - fillRect.width * 0.5f * scale), (int)halfTop, (int)(fillX + fillRect.width * 0.5f * scale), (int)halfBottom, fillRect.x, (int)sourceTop, fillRect.x + fillRect.width, (int)sourceBottom);
            final float capTop = halfTop - 8.0f * 1.0f;
            canvas.drawImage(sheet, (int)(fillX - fillRect.width * 0.5f * scale + 1.0f * 1.0f * scale), (int)capTop, (int)(fillX + fillRect.width * 0.5f * scale - 2.0f * 1.0f * scale), (int)(capTop + 10.0f * 1.0f * scale), fillRect.x, fillRect.y, fillRect.x + fillRect.width, fillRect.y + 15);
            canvas.setBlend(0, 0);
        }
        // The icon depends on the play screen's blender, not on the caller. On screen 2 with flag
        // bit 1 set, a brighter alternate icon is drawn at alpha 240 × alpha instead of 160 ×
        // alpha.
        if (GameScene.getScreen() == 2 && (((PlayScreen)Context.current).blender.flags & 0x1) != 0x0) {
            final float iconX = x + 2.0f * 1.0f * scale * 0.5f;
            final float iconY = top - 16.0f * 1.0f * scale * 0.5f;
            canvas.setAlpha((int)(240.0f * alpha));
            canvas.drawImage(sheet, (int)(iconX - activeIconRect.width * 0.5f * scale), (int)(iconY - activeIconRect.height * 0.5f * scale), (int)(iconX + activeIconRect.width * 0.5f * scale), (int)(iconY + activeIconRect.height * 0.5f * scale), activeIconRect.x, activeIconRect.y, activeIconRect.x + activeIconRect.width, activeIconRect.y + activeIconRect.height);
        }
        else {
            final float iconX = x + 2.0f * 1.0f * scale * 0.5f;
            final float iconY = top - 4.0f * 1.0f * scale * 0.5f;
            canvas.setAlpha((int)(160.0f * alpha));
            canvas.drawImage(sheet, (int)(iconX - iconRect.width * 0.5f * scale), (int)(iconY - iconRect.height * 0.5f * scale), (int)(iconX + iconRect.width * 0.5f * scale), (int)(iconY + iconRect.height * 0.5f * scale), iconRect.x, iconRect.y, iconRect.x + iconRect.width, iconRect.y + iconRect.height);
        }
        // Opacity is restored so later draws on the canvas are not faded.
        canvas.setAlpha(255);
    }


    @Override
    void render(final Canvas canvas) {
        final Widget meterRoot = AppletLoader.assets.getWidget(64);
        // The meter root is pinned at x -15 and refreshed before its children are read.
        meterRoot.bounds.x = -15;
        meterRoot.update(0);
        final Widget back = AppletLoader.assets.findWidget(64, 682);
        final Widget meterFill = AppletLoader.assets.findWidget(64, 685);
        final Widget front = AppletLoader.assets.findWidget(64, 690);
        final Widget emptyCover = AppletLoader.assets.findWidget(64, 695);
        final Widget laneBase = AppletLoader.assets.getWidget(58);
        final int level = (int)(this.meter / 0.21f);
        back.draw(canvas);
        if (level > 0) {
            meterFill.draw(canvas);
        }
        // The caller's clip is saved here and restored after the lanes are drawn.
        final Rectangle clip = canvas.getClip();
        // When not serving, the clip runs from the top of the screen to the bottom of area 694, so
        // stacked pieces stay visible above the area.
        if (!this.serving) {
            final Widget area = AppletLoader.assets.findWidget(64, 694);
            canvas.setClip(area.position.x, 0, area.bounds.width, area.position.y + area.bounds.height - 1);
            for (int i = 0; i < 2; ++i) {
                for (FlyingPiece spark = this.lanes[i].head; spark != null; spark = spark.next) {
                    if (!spark.pendingStart) {
                        spark.draw(canvas, 0.0f);
                    }
                }
            }
        }
        else {
            // While serving, the clip is exactly area 694, and pieces shift up by the lift times
            // the area height plus 64.
            final Widget area = AppletLoader.assets.findWidget(64, 694);
            canvas.setClip(area.position.x, area.position.y, area.bounds.width, area.bounds.height - 1);
            float phase = this.serveProgress;
            if (phase > 0.5f) {
                phase = 1.0f - phase;
            }
            final float lift = 2.0f * phase;
            float offset = -lift * (area.bounds.height + 64.0f);
            if (this.serveProgress < 1.0f) {
                for (int j = 0; j < 2; ++j) {
                    offset = -lift * (area.bounds.height + 64.0f);
                    // Each lane's base is drawn at its head's lifted y. During the first half of
                    // the serve it sits one piece spacing lower.
                    if (this.lanes[j].head != null) {
                        final float baseTop = this.lanes[j].head.y + offset;
                        laneBase.bounds.y = (int)baseTop;
                        if (this.serveProgress < 0.5f) {
                            final Rect bounds = laneBase.bounds;
                            bounds.y = (int)(bounds.y + this.lanes[j].spacing);
                        }
                        laneBase.bounds.x = area.position.x;
                        laneBase.update(0);
                        laneBase.draw(canvas);
                    }
                }
            }
            // Before the halfway point every lane piece is drawn. After it, the loop stops at the
            // last piece in each list, so that piece is left out.
            if (this.serveProgress < 0.5f) {
                for (int k = 0; k < 2; ++k) {
                    for (FlyingPiece spark = this.lanes[k].head; spark != null; spark = spark.next) {
                        if (!spark.pendingStart) {
                            spark.draw(canvas, offset);
                        }
                    }
                }
            }
            else {
                for (int l = 0; l < 2; ++l) {
                    FlyingPiece spark = this.lanes[l].head;
                    while (spark != null && spark.next != null) {
                        if (!spark.pendingStart) {
                            spark.draw(canvas, offset);
                        }
                        spark = spark.next;
                    }
                }
            }
        }
        canvas.setClip(clip.x, clip.y, clip.width, clip.height);
        front.draw(canvas);
        if (level == 0) {
            emptyCover.draw(canvas);
        }
        // Pieces still waiting to start, or raised, are drawn after the meter front and outside
        // the clip, so they appear over the meter.
        for (int lane = 0; lane < 2; ++lane) {
            FlyingPiece spark = this.lanes[lane].head;
            while (spark != null) {
                if (spark.pendingStart || spark.looping) {
                    spark.draw(canvas, 0.0f);
                }
                spark = spark.next;
            }
        }
        for (FlyingPiece falling = this.incoming; falling != null; falling = falling.next) {
            falling.draw(canvas, 0.0f);
        }
        if (this.customers != null) {
            // Slots are drawn from 4 down to 0, so slot 0 ends up on top.
            for (int slot = 4; slot >= 0; --slot) {
                final Customer customer = this.customers[slot];
                if (customer != null) {
                    customer.draw(canvas);
                }
            }
        }
        final Texture sheet = AppletLoader.assets.getImage(24);
        final Rect lowerRect = AppletLoader.assets.getRect(139);
        // `remaining` is 5 minus the spawn cap, truncated. With 2 left, the lower images sit at x
        // 456 and 572 and the upper at 446.4 and 563.2; with 1 left, everything shifts right by
        // 102.4.
        final int remaining = (int)(5.0f - PlayScreen.maxSpawn);
        if (!GameMode.shopOpen && remaining > 0) {
            float shift = 0.0f;
            if (remaining == 1) {
                shift += 128.0f;
            }
            for (int index = 0; index < 2; ++index) {
                final float left = (shift + 570.0f + 145 * index) * 0.8f;
                final float top = 440.0f;
                canvas.drawImage(sheet, (int)left, (int)top, (int)(left + lowerRect.width), (int)(top + lowerRect.height), lowerRect.x, lowerRect.y, lowerRect.x + lowerRect.width, lowerRect.y + lowerRect.height);
            }
            final Rect upperRect = AppletLoader.assets.getRect(138);
            for (int index = 0; index < 2; ++index) {
                final float left = (shift + 558.0f + 146 * index) * 0.8f;
                final float top = 416.0f;
                canvas.drawImage(sheet, (int)left, (int)top, (int)(left + upperRect.width), (int)(top + upperRect.height), upperRect.x, upperRect.y, upperRect.x + upperRect.width, upperRect.y + upperRect.height);
            }
        }

        ((Button)AppletLoader.assets.getWidget(57)).draw(canvas);
        // Speech bubbles come after the button so they are never hidden by it.
        for (int slot = 0; slot < 5; ++slot) {
            final Customer customer = this.customers[slot];
            if (customer != null) {
                customer.drawSpeech(canvas);
            }
        }
    }
    
    /**
     * Resets every order, then offers each lane piece that is not raised to every customer that
     * accepts its type, so one piece can count for several customers. Completion is checked last.
     */
    void refreshOrders() {
        for (int i = 0; i < 5; ++i) {
            final Customer customer = this.customers[i];
            if (customer != null) {
                customer.resetOrder();
            }
        }
        for (int j = 0; j < 2; ++j) {
            FlyingPiece spark = this.lanes[j].head;
            while (spark != null) {
                if (!spark.looping) {
                    for (int k = 0; k < 5; ++k) {
                        final Customer candidate = this.customers[k];
                        if (candidate != null) {
                            if (candidate.accepts(spark.type.id)) {
                                candidate.addItem(spark.type.id);
                            }
                        }
                    }
                }
                spark = spark.next;
            }
        }
        for (int l = 0; l < 5; ++l) {
            final Customer customer = this.customers[l];
            if (customer != null) {
                customer.checkComplete();
            }
        }
    }
    
    // turns the selected grid nodes of the source boards into falling pieces
    boolean dropFalling(final float dropX, final float dropY, final ColumnGroup source) {
        // Returns false with no change while the game is not ready. Otherwise it returns true and
        // sets the meter climbing, even if nothing was selected.
        if (!GameMode.ready) {
            return false;
        }

        final float fallRows = (this.scrollY - dropY) / GridNode.tileHeight;
        int dropped = 0;
        FlyingPiece list = null;

        for (BoardColumn board = source.head; board != null; board = board.next) {
            for (GridNode grid = board.tail; grid != null; grid = grid.right) {
                // Only head nodes carrying flag 0x8000 become falling pieces.
                if ((grid.flags & 0x8000) != 0x0 && grid.itemDef.isHead()) {
                    final float halfWidth = this.width * 0.5f;
                    final float itemWidth = GridNode.tileWidth * grid.itemDef.sheet.rows * board.scale;
                    // `ratio` scales a piece so its width fits half the group's width. Example: a
                    // half width of 60 and an item width of 40 give 1.5.
                    final float ratio = halfWidth / itemWidth;
                    final float spread = (halfWidth - itemWidth * ratio) * 0.5f;
                    FlyingPiece spark;
                    // item 129 falls to a fixed spot and stays raised
                    if (grid.itemDef.sheet.id == 129) {
                        // This type falls toward the fixed point (60, 400) at half scale and is
                        // marked as raised. Other types aim near `scrollX`, 220 above `scrollY`.
                        spark = new FlyingPiece(grid.itemDef.sheet, grid.worldX + GridNode.tileWidth * (grid.itemDef.sheet.rows - 1) * 0.5f * board.scale, grid.worldY - GridNode.tileHeight * board.scale + GridNode.tileHeight * grid.itemDef.sheet.cols * 0.5f * board.scale, board.scale, 60.0f, 400.0f, 0.5f);
                        spark.looping = true;
                    }
                    else {
                        spark = new FlyingPiece(grid.itemDef.sheet, grid.worldX + GridNode.tileWidth * (grid.itemDef.sheet.rows - 1) * 0.5f * board.scale, grid.worldY - GridNode.tileHeight * board.scale + GridNode.tileHeight * grid.itemDef.sheet.cols * 0.5f * board.scale, board.scale, this.scrollX - spread + AppletState.nextFloatUpTo(spread * 2.0f), this.scrollY - 220.0f, ratio);
                    }
                    // insert sorted by y
                    if (list != null) {
                        // Insertion keeps ascending y, and a tie goes after existing pieces.
                        // Example: a new piece at y 20 goes between 10 and 30.
                        FlyingPiece current = list;
                        FlyingPiece previous = null;
                        while (current != null) {
                            if (spark.y < current.y) {
                                if (previous != null) {
                                    spark.next = previous.next;
                                    previous.next = spark;
                                    break;
                                }
                                spark.next = list;
                                list = spark;
                                break;
                            }
                            else {
                                previous = current;
                                current = current.next;
                            }
                        }
                        // No larger y was found, so the piece is appended at the tail; `previous`
                        // is set because the list is not empty.
                        if (current == null) {
                            previous.next = spark;
                        }
                    }
                    else {
                        list = spark;
                    }
                    ++dropped;
                }
            }
        }
        if (list != null) {
            // all but the last three pieces start with a short delay, the last three are staggered
            final int earlyCount = dropped - 3;
            int i = 0;
            for (FlyingPiece spark = list; spark != null; spark = spark.next) {
                if (i < earlyCount) {
                    spark.fade = 0.1f;
                }
                else {
                    spark.fade = 1.0f - (dropped - i - 1) * 0.3f;
                }
                if (spark.next == null) {
                    break;
                }
                ++i;
            }
            // prepend them to the falling list
            while (list != null) {
                // Prepending one at a time reverses the sorted list, so the largest y ends up
                // first, ahead of pieces already falling.
                final FlyingPiece spark = list;
                list = list.next;
                spark.next = this.incoming;
                this.incoming = spark;
            }
        }
        this.setActive(true, false);
        return true;
    }
    
    // starts serving the given customer, or the first ready one when null
    void startServing(Customer customer) {
        // Does nothing while a serve is running or until the meter has drained to exactly 0.
        if (!this.serving && this.meter == 0.0f) {
            if (customer == null) {
                Customer found = null;
                for (int i = 0; i < 5; ++i) {
                    final Customer candidate = this.customers[i];
                    // The automatic choice is the first slot not yet picked whose customer has all
                    // items and an ok order.
                    if (candidate != null && !candidate.picked && candidate.hasAllItems() && candidate.orderOk) {
                        found = candidate;
                        break;
                    }
                }
                customer = found;
            }
            else {
                // An explicit customer is forced to an ok order and marked picked, skipping the
                // checks above.
                customer.orderOk = true;
                customer.picked = true;
            }
            // Even a null result is stored, clearing any previous serving customer; serving only
            // starts when a customer exists.
            this.servingCustomer = customer;
            if (customer != null) {
                // The served count records lane 0's piece count at the moment serving starts.
                customer.servedCount = this.lanes[0].count;
                this.targetPoint.x = customer.posX * 0.8f;
                this.targetPoint.y = customer.posY * 0.8f;
                this.transitionTime = 0.0f;
                this.buttonTarget = customer;
                // From here `update` counts `serveProgress` up to 1 and then completes the serve;
                // the button flight restarts from 0.
                this.serving = true;
                this.serveProgress = 0.0f;
                SoundLibrary.playSound(SoundLibrary.pourDrink);
            }
        }
    }
    
    void emptyLanes() {
        // A second call while emptying is ignored.
        if (!this.emptying) {
            this.setActive(true, false);
            for (int i = 0; i < 2; ++i) {
                for (FlyingPiece spark = this.lanes[i].head; spark != null; spark = spark.next) {
                    spark.looping = false;
                    spark.keepAlive = true;
                    // Each piece stops looping and is kept alive, then is sent from where it
                    // stands toward the same x at y 0.
                    spark.reset(spark.x, spark.y, spark.depth, spark.x, -0.0f, spark.depth);
                }
                // Item ids are released at once, so `laneFor` can claim these lanes before their
                // old pieces are gone. `emptying` stays set until no lane has a head piece.
                this.lanes[i].arrivedCount = 0;
                this.lanes[i].itemId = -1;
            }
            this.emptying = true;
            this.flags = 0;
        }
    }
}

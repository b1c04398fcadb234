/**
 * Represents one customer at the counter, with a requested recipe, a patience meter that drains
 * over time, per-slot delivery tallies that feed a cached satisfaction score, and the drawing of
 * the figure, order bubble, hearts and speech balloon. Customers are chained into lists through
 * nextToServe (the world's serve queue), previous and nextSpawn. Each frame, update eases the
 * animations, walks toward a target x and drains patience. serve or leaveUnserved switch the
 * customer to leaving, and update then returns false once leaveTimer reaches 2. hitTest and draw
 * build the same layout in an unscaled space, which draw multiplies by 0.8 and hitTest reaches by
 * dividing its input by 0.8.
 */
public class Customer {
   float spareValue;
   float satisfaction;
   /**
    * getSatisfaction recomputes only while this is true. resetOrder sets it, and getSatisfaction
    * clears it after caching the score.
    */
   boolean satisfactionDirty;
   /**
    * Cleared by a rejected item in accepts or addItem and every frame once the game has ended.
    * While it is false and the customer is not leaving, highlight fades toward 0.
    */
   boolean orderOk;
   boolean pulsing;
   float pulsePhase;
   boolean orderComplete;
   /**
    * Incremented by each rejection in accepts. Each mistake costs 0.25 satisfaction, and one is
    * forgiven when hasFreeMistake is set.
    */
   int mistakeCount;
   boolean hasFreeMistake;
   boolean extraFlag;
   boolean spareFlag;
   /**
    * Runs from 0 to 1 at 4 per second. It sets how far the figure sinks (up to 16 units at 0) and
    * the bubble fade (0.75 at 0, 1 at 1).
    */
   float highlight;
   /**
    * Ramps from 0 to 1 at 0.5 per second while walking left and scales each step, so a customer
    * starts slowly.
    */
   float approachSpeed;
   boolean leaving;
   /**
    * Runs from 0 to 2 while leaving. Above 1 the figure and balloon drop by (leaveTimer - 1)^2 *
    * 256 units. serve starts it at 0, and leaveUnserved starts it at 1 so only the drop plays.
    */
   float leaveTimer;
   /**
    * Text shown by drawSpeech; null means no balloon is drawn.
    */
   byte[] speech;
   float posX;
   float posY;
   /**
    * Kept in 0..1, where each 0.2 is one heart. patienceDuration is the number of seconds a full
    * meter lasts at a drain factor of 1.
    */
   float patience;
   float patienceDuration;
   float bobPhase;
   float bobAmplitude;
   float appearProgress;
   /**
    * Lags behind patience and drives the heart count. heartPulse animates the current heart, and
    * lastHeartCount detects when a heart is lost.
    */
   float displayedPatience;
   float heartPulse;
   int lastHeartCount;
   /**
    * Index used for widget 45+type, strings 11+type*3 to 13+type*3, row type of
    * PlayScreen.customerTraits and bit type of the unlock mask.
    */
   int type;
   float glow;
   float happyGlow;
   boolean focused;
   // ready once the customer has appeared; picked once the player has chosen the customer to
   // serve, with the first lane's count at that moment (servedCount).
   boolean ready;
   boolean picked;
   int servedCount;
   /**
    * Alpha from 0 to 1 for the label shown above the hearts of the customer being served or at the
    * head of the queue.
    */
   float nextLabelAlpha;
   Recipe order;
   /**
    * Only the first itemCount entries of the parallel slot arrays are used. Each array holds 10,
    * so an order must not exceed 10 items.
    */
   int itemCount;
   int activeSlot;
   int[] itemIds = new int[10];
   int[] requiredAmounts = new int[10];
   int[] slotStates = new int[10];
   char[] deliveredCounts = new char[10];
   ItemMarker[] markers = new ItemMarker[10];
   Customer nextToServe;
   Customer previous;
   Customer nextSpawn;

   Customer(Recipe order) {
      this.order = order;
      orderOk = true;
      pulsing = true;
      pulsePhase = 0.0F;
      activeSlot = -1;
      itemCount = 0;
      previous = null;
      nextSpawn = null;
      nextToServe = null;
      patience = 1.0F;
      patienceDuration = 90.0F;
      bobPhase = 0.0F;
      bobAmplitude = 4.0F;
      leaving = false;
      orderComplete = false;
      leaveTimer = 0.0F;
      satisfaction = 0.0F;
      highlight = 0.0F;
      displayedPatience = 1.0F;
      heartPulse = 1.0F;
      lastHeartCount = 5;
      glow = 0.0F;
      happyGlow = 0.0F;
      focused = false;
      approachSpeed = 0.0F;
      speech = null;
      appearProgress = 0.0F;
      ready = false;
      picked = false;
      nextLabelAlpha = 0.0F;
      for (int slot = 0; slot < 10; slot++) {
         itemIds[slot] = 0;
         slotStates[slot] = 0;
         deliveredCounts[slot] = '\0';
         markers[slot] = null;
      }
      // pick a random customer type among the enabled ones
      type = AppletState.nextIntUpTo(7);
      // Redraws until the type's bit is set in unlockMask. This relies on at least one type the
      // generator can return being unlocked; otherwise the loop never ends.
      while ((GameScreen.world.unlockMask & 1 << type) == 0) {
         type = AppletState.nextIntUpTo(7);
      }
   }

   /**
    * Removes and drops every marker but leaves slotStates and activeSlot alone, unlike clearSlots.
    */
   void clearMarkers() {
      for (int slot = 0; slot < 10; slot++) {
         if (markers[slot] != null) {
            markers[slot].remove();
            markers[slot] = null;
         }
      }
   }

   /**
    * Copies ids and amounts for order.size slots and zeroes their delivered counts. Slot states,
    * mistakes and satisfaction are left as they were.
    */
   void setOrder(Recipe order) {
      this.order = order;
      itemCount = this.order.size;
      for (int slot = 0; slot < this.order.size; slot++) {
         itemIds[slot] = this.order.ids[slot];
         requiredAmounts[slot] = this.order.amounts[slot];
         deliveredCounts[slot] = '\0';
      }
   }

   /**
    * A satisfaction of -1 is only a placeholder: the dirty flag makes the next getSatisfaction
    * call replace it.
    */
   void resetOrder() {
      for (int slot = 0; slot < itemCount; slot++) {
         deliveredCounts[slot] = '\0';
      }
      orderOk = true;
      satisfaction = -1.0F;
      satisfactionDirty = true;
      mistakeCount = 0;
      hasFreeMistake = false;
      extraFlag = false;
      spareFlag = false;
   }

   /**
    * Complete only when every slot has reached its required amount. An order with no slots counts
    * as complete.
    */
   void checkComplete() {
      orderComplete = true;
      for (int slot = 0; slot < itemCount; slot++) {
         if (deliveredCounts[slot] < requiredAmounts[slot]) {
            orderComplete = false;
            return;
         }
      }
   }

   /**
    * A slot matches when its id is equal and its state is 0. On no match, the call records a
    * mistake and clears orderOk as side effects.
    */
   boolean accepts(int itemId) {
      for (int slot = 0; slot < itemCount; slot++) {
         if (itemIds[slot] == itemId && slotStates[slot] == 0) {
            return true;
         }
      }
      mistakeCount++;
      orderOk = false;
      return false;
   }

   /**
    * Adds one to the first open slot with this id. Unlike accepts, a miss clears orderOk without
    * counting a mistake.
    */
   boolean addItem(int itemId) {
      for (int slot = 0; slot < itemCount; slot++) {
         if (itemIds[slot] == itemId && slotStates[slot] == 0) {
            deliveredCounts[slot]++;
            return true;
         }
      }
      orderOk = false;
      return false;
   }

   /**
    * Missing counts 1 per untouched short slot and 0.5 per partly filled one, normalised by
    * itemCount. Each slot with a surplus adds 0.1.
    */
   float getSatisfaction() {
      if (satisfactionDirty) {
         int mistakes = this.mistakeCount;
         if (hasFreeMistake) {
            mistakes--;
         }
         if (mistakes < 0) {
            mistakes = 0;
         }
         float missing = 0.0F;
         int totalRequired = 0;
         int extras = 0;
         for (int slot = 0; slot < itemCount; slot++) {
            totalRequired += requiredAmounts[slot];
            int difference = deliveredCounts[slot] - requiredAmounts[slot];
            if (difference < 0) {
               // partly delivered items count half
               if (deliveredCounts[slot] > '\0') {
                  missing += 0.5F;
               } else {
                  missing += 1.0F;
               }
            } else if (difference > 0) {
               extras++;
            }
         }
         // For example, with two slots needing 2 and 1, delivered 1 and 2, and two mistakes with
         // one forgiven: missing = 0.5 and extras = 1, so 1 - 0.5/2 - 0.25 + 0.1 = 0.6.
         satisfaction = 1.0F - missing / itemCount - mistakes * 0.25F + extras * 0.1F;
         satisfactionDirty = false;
      }
      return satisfaction;
   }

   /**
    * Needs only one delivery per slot, not the full amounts that checkComplete requires. It is
    * true when there are no slots.
    */
   boolean hasAllItems() {
      for (int slot = 0; slot < itemCount; slot++) {
         if (deliveredCounts[slot] == '\0') {
            return false;
         }
      }
      return true;
   }

   /**
    * Resets every slot to the open state 0 and removes markers, so accepts and addItem can match
    * any slot again.
    */
   void clearSlots() {
      for (int slot = 0; slot < 10; slot++) {
         slotStates[slot] = 0;
         if (markers[slot] != null) {
            markers[slot].remove();
            markers[slot] = null;
         }
      }
      activeSlot = -1;
   }

   /**
    * The steps run in this order: label fade, appearing, walking and bobbing, an early return
    * while frozen, patience drain or leave timing, hearts, highlight, glow. Returns false only
    * once the leave animation has finished.
    */
   boolean update(float dt, float targetX) {
      // The label fades in for the customer at the blender or at the head of the serve queue, and
      // fades out for everyone else.
      if (this != GameScreen.world.blender.servingCustomer && this != GameScreen.world.serveQueue) {
         nextLabelAlpha -= 4.0F * dt;
         if (nextLabelAlpha < 0.0F) {
            nextLabelAlpha = 0.0F;
         }
      } else {
         nextLabelAlpha += 4.0F * dt;
         if (nextLabelAlpha > 1.0F) {
            nextLabelAlpha = 1.0F;
         }
      }
      float patienceFactor = 1.0F;
      // A positive radioPower halves the drain for this frame. The low-patience factors below
      // multiply on top of this.
      if (PlayScreen.radioPower > 0.0F) {
         patienceFactor = 0.5F;
      }
      if (appearProgress < 1.0F) {
         appearProgress += dt;
         // While sound effects are still playing, progress is held at 0.99 and retried next frame.
         // ready and the first-time dialog wait until it can reach 1.
         if (appearProgress >= 1.0F) {
            if (AudioManager.effectCount > 0) {
               appearProgress = 0.99F;
            } else {
               appearProgress = 1.0F;
               ready = true;
               if (!Context.popupsSuppressed) {
                  boolean seen = GameState.markCustomerSeen(type);
                  // The introduction opens only when markCustomerSeen returns false and the intro
                  // phase is over.
                  if (!GameMode.introPhase && !seen) {
                     // introduce a customer type the first time it appears
                     Dialog dialog = (Dialog) AppletLoader.assets.getWidget(52);
                     dialog.scale = 1.0F;
                     dialog.update(0);
                     // The portrait is the second child of this type's customer widget. The dialog
                     // picture borrows its texture and a copy of its region.
                     Sprite portrait = (Sprite) AppletLoader.assets.getWidget(45 + type).firstChild.nextSibling;
                     Texture texture = portrait.image;
                     Rect region = portrait.region;
                     Sprite picture = (Sprite) dialog.findById(510);
                     Rect frame = picture.parent.bounds;
                     picture.image = texture;
                     picture.region = region.copy();
                     float width = region.width;
                     float height = region.height;
                     // Shrinks the picture to fit the frame while keeping its aspect ratio. For
                     // example, a 200x100 region in a 100x100 frame becomes 100x50, then is
                     // centred horizontally and placed at the bottom (x 0, y 50).
                     if (width > frame.width) {
                        float ratio = frame.width / width;
                        width = frame.width;
                        height *= ratio;
                     }
                     if (height > frame.height) {
                        float ratio = frame.height / height;
                        height = frame.height;
                        width *= ratio;
                     }
                     picture.bounds.x = (int) ((frame.width - width) * 0.5F);
                     picture.bounds.y = (int) (frame.height - height);
                     picture.bounds.width = (int) width;
                     picture.bounds.height = (int) height;
                     dialog.focusIndex = 0;
                     // Each type owns three consecutive strings: title, body and footer.
                     byte[] titleText = AppletLoader.assets.getString(11 + type * 3);
                     ((Label) dialog.findById(512)).setText(titleText);
                     byte[] bodyText = AppletLoader.assets.getString(12 + type * 3);
                     ((Label) dialog.findById(506)).setText(bodyText);
                     byte[] footerText = AppletLoader.assets.getString(13 + type * 3);
                     ((Label) dialog.findById(513)).setText(footerText);
                     int patienceRating;
                     // A lower drain multiplier gives a higher patience rating (2 at ≤1, 1 at
                     // ≤1.5). A tip multiplier above 1.5 gives tip rating 2, and above 0.5 gives
                     // 1.
                     if (PlayScreen.customerTraits[type][0] <= 1.0F) {
                        patienceRating = 2;
                     } else if (PlayScreen.customerTraits[type][0] <= 1.5F) {
                        patienceRating = 1;
                     } else {
                        patienceRating = 0;
                     }
                     int tipRating;
                     if (PlayScreen.customerTraits[type][1] > 1.5F) {
                        tipRating = 2;
                     } else if (PlayScreen.customerTraits[type][1] > 0.5F) {
                        tipRating = 1;
                     } else {
                        tipRating = 0;
                     }
                     ((Sprite) dialog.findById(514)).region = AppletLoader.assets.getRect(219 + patienceRating).copy();
                     ((Sprite) dialog.findById(515)).region = AppletLoader.assets.getRect(222 + tipRating).copy();
                     // While frozen, update returns right after the movement step, so patience
                     // stops draining behind the dialog.
                     Context.frozen = true;
                     Util.showLeft(10);
                     SoundLibrary.playSound(SoundLibrary.cuckoo);
                  }
               }
            }
         }
      }
      boolean active = true;
      float maxSpeed = 100.0F;
      if (posX != targetX) {
         bobAmplitude += dt * 2.0F;
         if (bobAmplitude > 2.0F) {
            bobAmplitude = 2.0F;
         }
         if (posX > targetX) {
            approachSpeed += 0.5F * dt;
            if (approachSpeed > 1.0F) {
               approachSpeed = 1.0F;
            }
            // Speed is twice the remaining distance, clamped to 5..100 units per second. For
            // example, 30 units away gives 60, scaled by approachSpeed. Snapping within 0.26 stops
            // the slowdown from creeping forever.
            float speed = (posX - targetX) / 0.5F;
            if (speed > 100.0F) {
               speed = 100.0F;
            } else if (speed < 5.0F) {
               speed = 5.0F;
            }
            float step = speed * dt * approachSpeed;
            posX -= step;
            if (Util.abs(posX - targetX) < 0.26F) {
               posX = targetX;
            }
            bobAmplitude *= 1.01F;
         } else if (posX < targetX) {
            posX += approachSpeed;
            if (posX > targetX) {
               posX = targetX;
            }
         }
      } else {
         // When standing still, the bob settles to a 0.25 amplitude.
         bobAmplitude -= dt * 5.0F;
         if (bobAmplitude < 0.25F) {
            bobAmplitude = 0.25F;
         }
      }
      bobPhase += dt * 5.0F;
      // The remaining steps (patience, hearts, highlight and glow) are skipped while frozen, and
      // the customer stays active.
      if (Context.frozen) {
         return true;
      }
      if (!this.leaving) {
         if (this.order != null && !GameMode.isEnded()) {
            // patience drains slower once it runs low
            if (patience < 0.2F) {
               patienceFactor *= 0.25F;
            } else if (patience < 0.4F) {
               patienceFactor *= 0.5F;
            }
            patience -= dt * PlayScreen.customerTraits[type][0] * (1.0F / patienceDuration) * patienceFactor * PlayScreen.speedScale;
            // During the intro phase the meter never drops below 0.2, so customers cannot run out.
            if (GameMode.introPhase && patience < 0.2F) {
               patience = 0.2F;
            }
            // Running out sends the customer away through leaveUnserved and removes it from the
            // serve queue.
            if (patience < 0.0F) {
               patience = 0.0F;
               leaveUnserved(0, null);
               // unlink this customer from the queue
               Customer before = null;
               // Removes only the first occurrence. The head is replaced directly, and otherwise
               // the predecessor is relinked past this customer.
               for (Customer current = GameScreen.world.serveQueue; current != null; current = current.nextToServe) {
                  if (current == this) {
                     if (before != null) {
                        before.nextToServe = current.nextToServe;
                        break;
                     }
                     GameScreen.world.serveQueue = current.nextToServe;
                     break;
                  }
                  before = current;
               }
            }
         }
      } else {
         // Clamping at exactly 2 is what makes the active flag go false. That takes 2 seconds
         // after serve and 1 second after leaveUnserved.
         leaveTimer += dt;
         if (leaveTimer >= 2.0F) {
            leaveTimer = 2.0F;
         }
         active = leaveTimer < 2.0F;
      }
      // Moves 5% of the way toward patience on each call, so the easing speed depends on the frame
      // rate.
      displayedPatience = displayedPatience * 0.95F + patience * 0.05F;
      float heartStep = 0.2F;
      int hearts = (int) (displayedPatience * 5.0F);
      // Compares how full the current heart is. For example, 0.43 gives 2 hearts and (0.43 - 0.4)
      // / 0.2 = 0.15, below 0.25, so heartPulse cycles continuously. Otherwise it rises to 1 and
      // holds.
      if ((displayedPatience - hearts * heartStep) / heartStep < 0.25F) {
         heartPulse += dt;
         while (heartPulse > 1.0F) {
            heartPulse -= 1.0F;
         }
      } else {
         heartPulse += 2.0F * dt;
         if (heartPulse > 1.0F) {
            heartPulse = 1.0F;
         }
      }
      // After the game ends, orderOk is forced false so every waiting customer dims, and focus is
      // dropped.
      if (GameMode.isEnded()) {
         orderOk = false;
         focused = false;
      }
      if (!orderOk && !this.leaving) {
         highlight -= 4.0F * dt;
         if (highlight < 0.0F) {
            highlight = 0.0F;
         }
      } else {
         highlight += 4.0F * dt;
         if (highlight > 1.0F) {
            highlight = 1.0F;
         }
      }
      // Refreshes the cached score so the happyGlow test below sees a current value.
      getSatisfaction();
      // When focused, glow ramps to 1. When pulsing, glow follows a triangle wave, with pulsePhase
      // running 0..2 at 2 per second for one full cycle each second. Otherwise it fades.
      // pulsePhase is kept in step so the pulse resumes smoothly.
      if (focused) {
         glow += dt * 4.0F;
         if (glow > 1.0F) {
            glow = 1.0F;
         }
         pulsePhase = glow;
      } else if (pulsing) {
         pulsePhase += dt * 2.0F;
         while (pulsePhase >= 2.0F) {
            pulsePhase -= 2.0F;
         }
         float phase = pulsePhase;
         if (phase > 1.0F) {
            phase = 2.0F - phase;
         }
         glow = phase;
      } else {
         glow -= dt * 4.0F;
         if (glow < 0.0F) {
            glow = 0.0F;
         }
         pulsePhase = glow;
      }
      // A satisfaction of at least 0.75 fades happyGlow in, and anything lower fades it out.
      if (satisfaction >= 0.75F) {
         this.happyGlow += dt * 4.0F;
         if (this.happyGlow > 1.0F) {
            this.happyGlow = 1.0F;
         }
      } else {
         this.happyGlow -= dt * 4.0F;
         if (this.happyGlow < 0.0F) {
            this.happyGlow = 0.0F;
         }
      }
      return active;
   }

   /**
    * The upper clamp at 5 is followed by a clamp to 0..1, so the result always ends up in 0..1.
    * displayedPatience is set directly, so the hearts jump instead of easing.
    */
   void addPatience(float amount) {
      patience += amount;
      if (patience > 5.0F) {
         patience = 5.0F;
      }
      if (patience < 0.0F) {
         patience = 0.0F;
      } else if (patience > 1.0F) {
         patience = 1.0F;
      }
      displayedPatience = patience;
   }

   /**
    * Starts the 2-second leave. Bit 0 of flags restores 0.4 patience, plus 0.2 with the bonus,
    * capped at 1. Returns true only when the served recipe is this customer's own order, which is
    * the only case that pays.
    */
   boolean serve(int flags, Recipe served) {
      leaving = true;
      leaveTimer = 0.0F;
      if ((flags & 1) != 0) {
         this.patience += 0.4F;
         if (PlayScreen.hasBonus) {
            this.patience += 0.2F;
         }
      }
      if (this.patience > 1.0F) {
         this.patience = 1.0F;
      }
      // Counts consecutive serves below 0.4 patience. On the second one, a hint may show: the 4096
      // hint comes first when free samples remain, and the 2048 hint only when bit 0 is clear.
      // Showing either hint resets the count, as does a patient serve.
      if (this.patience < 0.4F) {
         PlayScreen.impatientServes++;
         if (PlayScreen.impatientServes == 2 && !GameMode.isEnded() && GameMode.timeLeft > 0.0F) {
            if (GameState.freeSamples > 0 && GameState.isHintNew(4096)) {
               GameState.markHintShown(4096);
               Context.showMessage(-1);
               Context.showMessage(38);
               SoundLibrary.playSound(SoundLibrary.cuckoo);
               Util.showLeft(5);
               PlayScreen.impatientServes = 0;
            } else if (GameState.turboCharges > 0 && GameState.isHintNew(2048) && (flags & 1) == 0) {
               GameState.markHintShown(2048);
               Context.showMessage(-1);
               Context.showMessage(39);
               SoundLibrary.playSound(SoundLibrary.cuckoo);
               Util.showLeft(5);
               PlayScreen.impatientServes = 0;
            }
         }
      } else {
         PlayScreen.impatientServes = 0;
      }
      SoundLibrary.playSound(SoundLibrary.pickup);
      float currentPatience = this.patience;
      // Correctness is decided by reference identity, not by comparing ingredients.
      int correct = order == served ? 1 : 0;
      float tipShare = 0.0F;
      // The customer is worth three times the order value, while the running total records twice
      // it.
      float value = order.getValue() * 3.0F;
      PlayScreen.totalOrderValue += order.getValue() * 2.0F;
      float paid = value;
      // the reply and the tip depend on how patient the customer still was
      if (correct == 0) {
         // A wrong recipe sets paid to 0 and keeps tipShare at 0, so no coins, combo or goal
         // progress follow.
         speech = AppletLoader.assets.getString(85);
         paid = 0.0F;
      } else if (currentPatience <= 0.2F) {
         speech = AppletLoader.assets.getString(86);
         tipShare = 0.0F;
      } else if (currentPatience <= 0.4F) {
         speech = AppletLoader.assets.getString(87);
         tipShare = 0.25F;
      } else if (currentPatience < 0.6F) {
         speech = AppletLoader.assets.getString(88);
         tipShare = 0.5F;
      } else if (currentPatience < 0.8F) {
         speech = AppletLoader.assets.getString(89);
         tipShare = 0.75F;
      } else {
         speech = AppletLoader.assets.getString(90);
         tipShare = 1.0F;
      }
      PlayScreen.recordStat(this, currentPatience);
      // Truncated to a whole number. For example, a value of 30, a share of 0.75 and a tip trait
      // of 1 give 0.75 * 1 * 15 = 11.25, which becomes 11.
      float tip = (int) (tipShare * PlayScreen.customerTraits[type][1] * (value * 0.5F));
      PlayScreen.totalTips += tip;
      if (paid > 0.0F) {
         // A combo above 1 adds a bonus of 5 per extra step, so a combo of 3 gives 10.
         int combo = GameScreen.world.playComboSound();
         PlayScreen.totalPaid += paid;
         String paidText = new StringBuffer().append("Paid: ").append(Integer.toString((int) value)).toString();
         // The floating texts start near the customer's position, converted to screen space with
         // the 0.8 factor.
         EffectLayers.addEffect(new CoinText(paidText, 0.25F, (posX + 20.0F) * 0.8F, (posY + 20.0F) * 0.8F, 250.40001F, 32.0F, (int) value, AppletLoader.assets.getFont(4)), 6,
               true);
         String tipText;
         if (tip > 0.0F) {
            tipText = new StringBuffer().append("Tip: ").append(Integer.toString((int) tip)).toString();
         } else {
            tipText = "No Tip";
         }
         EffectLayers.addEffect(new CoinText(tipText, 0.5F, (posX + 20.0F) * 0.8F, (posY + 50.0F) * 0.8F, 250.40001F, 32.0F, (int) tip, AppletLoader.assets.getFont(4)), 6,
               true);
         if (combo > 1) {
            int comboBonus = 5 * (combo - 1);
            PlayScreen.totalTips += comboBonus;
            String comboText = new StringBuffer().append("Combo: ").append(Integer.toString(comboBonus)).toString();
            EffectLayers.addEffect(new CoinText(comboText, 0.0F, (posX + 20.0F) * 0.8F, (posY - 20.0F) * 0.8F, 250.40001F, 32.0F, comboBonus, AppletLoader.assets.getFont(4)), 6, true);
         }
         // Each paid serve counts down the first goal until it reaches 0.
         if (PlayScreen.goals[0] > 0.0F) {
            PlayScreen.goals[0] -= 1.0F;
         }
      }
      return paid > 0.0F;
   }

   /**
    * The parameters are not used. Starting the timer at 1 skips straight to the drop, so the
    * customer disappears after 1 second.
    */
   void leaveUnserved(int flags, Recipe served) {
      leaving = true;
      leaveTimer = 1.0F;
      speech = AppletLoader.assets.getString(95);
   }

   boolean hitTest(float x, float y) {
      if (leaving) {
         return false;
      }
      // Works in the unscaled layout space by undoing the 0.8 draw scale on the input.
      float scaledX = x / 0.8F;
      float scaledY = y / 0.8F;
      float baseY = 620.0F;
      float counterX = posX - 8.0F;
      // Ease-out rise: 1 - (1 - p)^2. For example, p = 0.5 gives 0.75, lifting the bubble 105
      // units above the 620 base line.
      float rise = 1.0F - (1.0F - this.appearProgress) * (1.0F - this.appearProgress);
      if (leaveTimer > 1.0F) {
         float fall = leaveTimer - 1.0F;
         baseY += fall * fall * 256.0F;
      }
      float counterY = baseY - 140.0F * rise;
      // The bubble is tested first and the figure second. Positions are written into the asset
      // widgets and resolved with update(0) before reading position.
      Widget bubble = AppletLoader.assets.getWidget(60);
      bubble.bounds.x = (int) counterX;
      bubble.bounds.y = (int) counterY;
      bubble.update(0);
      if (scaledX >= bubble.position.x && scaledY >= bubble.position.y && scaledX < bubble.position.x + bubble.bounds.width && scaledY < bubble.position.y + bubble.bounds.height) {
         return true;
      }
      float sink = (1.0F - highlight) * 16.0F;
      float bodyY = counterY + Util.cos(bobPhase) * bobAmplitude;
      Widget body = AppletLoader.assets.getWidget(45 + type);
      float bodyX = counterX - body.bounds.width * 0.5F + 8.0F;
      // 112 here matches draw's 89.6, which is 112 * 0.8, so the tested area lines up with the
      // drawn figure.
      float headY = bodyY + 112.0F;
      body.alpha = 255;
      body.bounds.x = (int) bodyX;
      body.bounds.y = (int) (headY + sink + 8.0F);
      body.update(0);
      Widget figure = body.firstChild;
      return scaledX >= figure.position.x && scaledY >= figure.position.y && scaledX < figure.position.x + figure.bounds.width && scaledY < figure.position.y + figure.bounds.height;
   }

   /**
    * Repeats hitTest's layout scaled by 0.8. The bubble and type widgets are repositioned before
    * their update(0) because their bounds are overwritten on each use.
    */
   void draw(Canvas canvas) {
      float baseY = 620.0F;
      float counterX = (posX - 8.0F) * 0.8F;
      float counterBase = baseY * 0.8F;
      float rise = 1.0F - (1.0F - this.appearProgress) * (1.0F - this.appearProgress);
      if (leaveTimer > 1.0F) {
         float fall = leaveTimer - 1.0F;
         counterBase += fall * fall * 256.0F * 0.8F;
      }
      float counterY = counterBase - 140.0F * rise * 0.8F;
      Widget bubble = AppletLoader.assets.getWidget(60);
      bubble.bounds.x = (int) counterX;
      bubble.bounds.y = (int) counterY;
      // Without an order, the bubble sits 24 pixels lower.
      if (order == null) {
         bubble.bounds.y += 24;
      }
      bubble.update(0);
      Widget bubbleGlow = (Sprite) bubble.firstChild;
      Widget bubbleBody = (Sprite) bubble.firstChild.nextSibling;
      float sink = (1.0F - highlight) * 16.0F;
      float fade = 0.75F + highlight * 0.25F;
      float bodyY = counterY + Util.cos(bobPhase) * bobAmplitude;
      Widget body = AppletLoader.assets.getWidget(45 + type);
      float bodyX = counterX - body.bounds.width * 0.5F + 8.0F;
      float headY = bodyY + 89.6F;
      body.alpha = 255;
      body.bounds.x = (int) bodyX;
      body.bounds.y = (int) (headY + sink + 8.0F);
      body.update(0);
      Widget outline = (Sprite) body.firstChild;
      Widget figure = (Sprite) body.firstChild.nextSibling;
      figure.alpha = 256;
      bubbleBody.alpha = (int) (256.0F * rise);
      getSatisfaction();
      // fade is at least 0.75, so the outline and bubble glow are always drawn, with glow setting
      // their alpha.
      if (fade > 0.0F) {
         outline.alpha = (int) (256.0F * glow * fade);
         bubbleGlow.alpha = outline.alpha;
         outline.draw(canvas);
         bubbleGlow.draw(canvas);
      }
      bubbleBody.draw(canvas);
      if (order != null) {
         Blender.drawRecipe(canvas, bubble.bounds.x + bubble.bounds.width * 0.5F + 17.6F, bubble.bounds.y + 64.0F, fade, 0.0F, 0.4F, order, 2);
         Font font = AppletLoader.assets.getFont(0);
         Vec2 textAxis = new Vec2(1.0F, 0.05F);
         textAxis.normalize();
         Vec2 textNormal = new Vec2(-textAxis.x, textAxis.y);
         float nameX = bubble.bounds.x + 16.0F - 4.0F;
         float nameY = bubble.bounds.y + 19.2F;
         canvas.setAlpha(192);
         font.drawSkewedText(canvas, order.getName(), 65, (int) nameX, (int) (nameY - 8.0F), 72, 12, textAxis, textNormal, 1.0F);
         canvas.setAlpha(255);
         float itemX = bubble.bounds.x + 19.2F;
         float itemY = bubble.bounds.y + 19.2F;
         float itemSpacing = 12.8F * 1.0F;
         // Draws two ingredient icons stepping diagonally. A single-item order shows its only id
         // twice.
         for (int slot = 0; slot < 2; slot++) {
            int itemId;
            if (order.size == 1) {
               itemId = order.ids[0];
            } else {
               itemId = order.ids[slot];
            }
            PieceType image = PieceTypes.findById(itemId);
            float left = itemX;
            float top = itemY;
            float scale = 1.1F;
            float centerX = left + 12.8F;
            float centerY = top + 32.0F;
            float drawX = centerX - image.region.width * 0.5F * scale;
            float drawY = centerY - image.region.height * 0.5F * scale;
            canvas.setAlpha(fade);
            canvas.drawImage(image.texture, (int) drawX, (int) drawY, (int) (drawX + image.region.width * scale), (int) (drawY + image.region.height * scale), image.region.x,
                  image.region.y, image.region.x + image.region.width, image.region.y + image.region.height);
            canvas.setAlpha(255);
            itemX += 20.800001F;
            itemY += 11.2F;
         }
         // Extra icons continue from where the ingredient loop stopped. The badge appears only at
         // full highlight when upgrade bit 0 is set.
         for (int extra = 0; extra < order.extraCount; extra++) {
            PieceType image = PieceTypes.findById(order.extraIds[extra]);
            if (image != null) {
               int showBadge = (GameState.upgrades & 1) != 0 ? 1 : 0;
               float left = itemX;
               float top = itemY;
               float scale = 1.0F;
               float centerX = left + 40.0F;
               float centerY = top + 48.0F;
               float drawX = centerX - image.region.width * 0.5F * scale;
               float drawY = centerY - image.region.height * 0.5F * scale;
               canvas.setAlpha(fade);
               canvas.drawImage(image.texture, (int) drawX, (int) drawY, (int) (drawX + image.region.width * scale), (int) (drawY + image.region.height * scale),
                     image.region.x, image.region.y, image.region.x + image.region.width, image.region.y + image.region.height);
               if (fade == 1.0F && showBadge != 0) {
                  Texture icons = AppletLoader.assets.getImage(26);
                  Rect badge = AppletLoader.assets.getRect(158);
                  float badgeX = drawX + 4.0F;
                  float badgeY = drawY - 2.0F;
                  canvas.drawImage(icons, (int) badgeX, (int) badgeY, (int) (badgeX + badge.width * 0.66F), (int) (badgeY + badge.height * 0.66F),
                        badge.x, badge.y, badge.x + badge.width, badge.y + badge.height);
               }
               canvas.setAlpha(255);
            }
         }
      }
      figure.draw(canvas);
      for (int slot = 0; slot < this.itemCount; slot++) {
         if (markers[slot] != null) {
            markers[slot].draw(canvas);
         }
      }
      // patience hearts
      float heartsX = bodyX + (body.bounds.width * 0.5F + 16.0F);
      float heartsY = headY - 22.0F;
      float heartSpacing = 11.2F;
      float pulse = this.heartPulse;
      if (pulse > 0.5F) {
         pulse = 1.0F - pulse;
      }
      float pulseAmount = pulse * 2.0F;
      // The current heart's size swings between 21.6 (pulse 0) and 17.6 (pulse 0.5).
      float bigSize = (27.0F - pulseAmount * pulseAmount * 5.0F) * 0.8F;
      float heartSize = 16.800001F;
      // A customer with any patience left shows one more heart than the floor of displayedPatience
      // * 5, clamped to 0..5. For example, 0.43 gives 3.
      int hearts = (int) (displayedPatience * 5.0F);
      if (patience > 0.0F) {
         hearts++;
      }
      if (hearts > 5) {
         hearts = 5;
      } else if (hearts < 0) {
         hearts = 0;
      }
      int lostHeart = -1;
      // A change in count restarts the pulse. A drop records the emptied slot's index, so the loop
      // below bursts that heart and plays the glass sound.
      if (hearts != lastHeartCount) {
         this.heartPulse = 0.5F;
         if (hearts < lastHeartCount) {
            lostHeart = hearts;
         }
         lastHeartCount = hearts;
      }
      float rowX = heartsX;
      float rowY = heartsY + 14.400001F;
      Texture icons = AppletLoader.assets.getImage(26);
      Rect heartFrame = AppletLoader.assets.getRect(159);
      Rect heartFill = AppletLoader.assets.getRect(160);
      float slotX = rowX + heartSpacing * 4.0F;
      // Frames are drawn for all five slots, from the rightmost inward. The current heart, hearts
      // - 1, is raised 2 pixels and drawn at the pulsing size.
      for (int heart = 4; heart >= 0; heart--) {
         float heartY = rowY;
         float size = heartSize;
         if (heart == hearts - 1) {
            heartY -= 2.0F;
            size = bigSize;
         }
         float half = size * 0.5F;
         canvas.drawImage(icons, (int) (slotX - half), (int) (heartY - half), (int) (slotX + half), (int) (heartY + half), heartFrame.x, heartFrame.y,
               heartFrame.x + heartFrame.width, heartFrame.y + heartFrame.height);
         if (heart == lostHeart) {
            float burstHalf = bigSize * 0.5F;
            SpecialEffects.spawnFragments(icons, slotX + heartSpacing, heartY + burstHalf, new Rect((int) -burstHalf, (int) -burstHalf, (int) (burstHalf * 2.0F), (int) (burstHalf * 2.0F)),
                  heartFill, 0.0F, 1.0F);
            SoundLibrary.playSound(SoundLibrary.smashGlass);
         }
         slotX -= heartSpacing;
      }
      float fillX = rowX;
      // Filled hearts are drawn left to right over the frames, using the same raised, enlarged
      // rule for the last one.
      for (int heart = 0; heart < hearts; heart++) {
         float heartY = rowY;
         float size = heartSize;
         if (heart == hearts - 1) {
            heartY -= 2.0F;
            size = bigSize;
         }
         float half = size * 0.5F;
         canvas.drawImage(icons, (int) (fillX - half), (int) (heartY - half), (int) (fillX + half), (int) (heartY + half), heartFrame.x, heartFrame.y,
               heartFrame.x + heartFrame.width, heartFrame.y + heartFrame.height);
         canvas.drawImage(icons, (int) (fillX - half), (int) (heartY - half), (int) (fillX + half), (int) (heartY + half), heartFill.x, heartFill.y,
               heartFill.x + heartFrame.width, heartFill.y + heartFrame.height);
         fillX += heartSpacing;
      }
      // These are the same rating rules as the introduction dialog, shown as small icons beside
      // the hearts.
      int patienceRating;
      if (PlayScreen.customerTraits[type][0] <= 1.0F) {
         patienceRating = 2;
      } else if (PlayScreen.customerTraits[type][0] <= 1.5F) {
         patienceRating = 1;
      } else {
         patienceRating = 0;
      }
      int tipRating;
      if (PlayScreen.customerTraits[type][1] > 1.5F) {
         tipRating = 2;
      } else if (PlayScreen.customerTraits[type][1] > 0.5F) {
         tipRating = 1;
      } else {
         tipRating = 0;
      }
      float ratingX = heartsX - 28.0F;
      float ratingY = heartsY + 8.0F;
      Rect tipIcon = AppletLoader.assets.getRect(222 + tipRating);
      Rect patienceIcon = AppletLoader.assets.getRect(219 + patienceRating);
      Texture ratingIcons = AppletLoader.assets.getImage(35);
      canvas.drawImage(ratingIcons, (int) ratingX, (int) ratingY, (int) (ratingX + tipIcon.width), (int) (ratingY + tipIcon.height), tipIcon.x, tipIcon.y, tipIcon.x + tipIcon.width,
            tipIcon.y + tipIcon.height);
      float patienceX = ratingX + 2.0F;
      float patienceY = ratingY + 12.0F;
      canvas.drawImage(ratingIcons, (int) patienceX, (int) patienceY, (int) (patienceX + patienceIcon.width), (int) (patienceY + patienceIcon.height), patienceIcon.x, patienceIcon.y, patienceIcon.x + patienceIcon.width,
            patienceIcon.y + patienceIcon.height);
      // While the label alpha is 0, the customer's place in the serve queue is shown as "#n". The
      // head and customers not in the queue get no number.
      if (!(nextLabelAlpha > 0.0F)) {
         // show the position in the queue
         int position = 0;
         Customer current;
         for (current = GameScreen.world.serveQueue; current != null && current != this; current = current.nextToServe) {
            position++;
         }
         if (current != null && position > 0) {
            String label = new StringBuffer().append("#").append(Integer.toString(position + 1)).toString();
            AppletLoader.assets.getFont(1).drawText(canvas, label, 1, (int) heartsX, (int) (heartsY - 32.0F), 86, 32, 1.0F);
         }
         return;
      }
      Font font = AppletLoader.assets.getFont(1);
      canvas.setAlpha(nextLabelAlpha);
      font.drawText(canvas, new String(AppletLoader.assets.getString(96)), 1, (int) heartsX, (int) (heartsY - 32.0F), 68, 25, 1.0F);
      canvas.setAlpha(255);
   }

   /**
    * The balloon grows over the first quarter second of leaving. Phase mirrors around 1, so it
    * shrinks again while dropping. For example, a leaveTimer of 0.1 gives 0.4 size, and 1.8 gives
    * 0.8 size with a drop of 0.64 * 256 units.
    */
   void drawSpeech(Canvas canvas) {
      if (speech != null) {
         float phase = leaveTimer;
         if (phase > 1.0F) {
            phase = 2.0F - phase;
         }
         float grow = phase * 4.0F;
         if (grow > 1.0F) {
            grow = 1.0F;
         }
         Texture icons = AppletLoader.assets.getImage(26);
         Rect balloon = AppletLoader.assets.getRect(154);
         float width = balloon.width * grow;
         float height = balloon.height * grow;
         AppletLoader.assets.getWidget(45 + type);
         float balloonY = posY;
         float left = posX - width;
         float top = balloonY - height + 32.0F;
         if (leaveTimer > 1.0F) {
            float fall = leaveTimer - 1.0F;
            top += fall * fall * 256.0F;
         }
         // The balloon is laid out in unscaled space and then converted with the same 0.8 factor
         // as draw.
         float screenX = left * 0.8F;
         float screenY = top * 0.8F;
         canvas.drawImage(icons, (int) screenX, (int) screenY, (int) (screenX + width), (int) (screenY + height), balloon.x, balloon.y, balloon.x + balloon.width, balloon.y + balloon.height);
         AppletLoader.assets.getFont(1).drawText(canvas, new String(speech), 69, (int) (screenX + width * 0.125F * 0.8F), (int) screenY, (int) (width * 0.75F),
               (int) (height - 16.0F * grow), grow);
      }
   }
}

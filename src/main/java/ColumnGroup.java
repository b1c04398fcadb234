/**
 * Manages a row of BoardColumn columns, kept as a doubly linked list, each holding a chain of
 * GridNode notes that runs from the column head through left links. Each frame, update calls
 * adjustSpeed and spawnNotes, then lays the columns out evenly, steps them, shares state between
 * linked columns, clears every note on failure, realigns chains until nothing changes, and then
 * runs processNotes. Touch handling is split into stages: handleTouch caches the touched node in
 * BoardColumn statics and marks its line. extractSelection moves the connected notes into a Hit,
 * and mergeFrom drops another screen's columns into the nearest columns here. createColumns must
 * run before update or render, because both walk head and tail.
 */
public class ColumnGroup
{

  /**
   * Shared by all instances; processNotes passes it to GridNode.activate and increments it after
   * each successful activation.
   */
  static short sequence = 0;
  static float noteWidth = 24f;

  float scrollX;
  float scrollY;

  float width;
  float height;
  float gap;
  float grabX;
  float grabY;
  float progress;
  float speed;
  boolean enabled;
  float timer;
  float rate;
  float cellSize;
  float padding;
  float slotWidth;
  float slotHeight;
  boolean allowSwap;
  boolean pending;
  int loops;

  /**
   * render writes one entry per column, so the column count must stay at 20 or less.
   */
  GridNode[] drawQueue = new GridNode[20];

  BoardColumn head;
  BoardColumn tail;
  int count;
  /**
   * When false, update skips processNotes entirely.
   */
  boolean autoArrange;
  GameMode game;

  void flush()
  {
  }

  /**
   * gap keeps its default of 0 until the first update, so a layout done by createColumns before
   * then places columns exactly tileWidth apart.
   */
  ColumnGroup(float width, float height, float speed)
  {
    this.width = width;
    this.height = height;
    this.scrollX = 0.0f;
    this.scrollY = 0.0f;
    this.grabX = 0.0f;
    this.grabY = 0.0f;
    this.count = 0;
    this.head = null;
    this.tail = null;
    this.autoArrange = true;
    this.game = null;
    this.progress = 0.0f;
    this.speed = 0.0f;
    this.timer = 0.0f;
    this.rate = 0.0f;
    this.slotWidth = 72f;
    this.slotHeight = 36f;
    // adjustSpeed and spawnNotes stop at 0, and loops is decremented only while above 0, so -1
    // means the cycle never ends.
    this.loops = -1;
    this.pending = false;
    this.enabled = true;
    this.allowSwap = true;
    this.cellSize = 57.600002f;
    this.padding = 28.800001f;
  }

  /**
   * Links count new columns through previous and next, and places the first centre half a tile in
   * from the left edge; for example, width 300 and tileWidth 60 give -150 + 30 = -120. Flag bit 1
   * adds a Countdown effect and sets rate so that spawnNotes becomes active. Flag bit 2 gives each
   * column a Lane and seeds speed from the level owner. Existing columns are not released
   * here.
   */
  void createColumns(int count, int flags)
  {
    this.count = count;
    BoardColumn prev = null;
    float x = this.width * -0.5f + GridNode.tileWidth * 0.5f;

    for (int i = 0; i < this.count; i++)
    {
      BoardColumn col = new BoardColumn();
      col.host = this;
      col.previous = prev;
      col.offsetY = 0.0f;
      col.offsetX = x;
      if (prev != null)
        prev.next = col;
      else
        this.head = col;
      if ((flags & 0x1) != 0)
      {
        col.setEffect(new Countdown());
        this.rate = 0.2f;
      }
      if ((flags & 0x2) != 0)
      {
        col.setLane(new Lane(i));
        this.speed = GameMode.level.getOwner().speedFrom;
      }
      prev = col;
      x += GridNode.tileWidth + this.gap;
    }
    this.tail = prev;
  }

  /**
   * Only head is reset here; tail and count keep their values until createColumns runs again.
   */
  void releaseColumns()
  {
    while (this.head != null)
    {
      BoardColumn next = this.head.next;
      this.head.clear();
      this.head = next;
    }
  }

  /**
   * Walks from head, counting down, and returns null when the index is negative or past the last
   * column.
   */
  BoardColumn getColumn(int index)
  {
    for (BoardColumn col = this.head; col != null; col = col.next)
    {
      if (index == 0)
        return col;
      index--;
    }
    return null;
  }

  boolean update(float dt)
  {
    this.adjustSpeed(dt);
    this.spawnNotes(dt);
    // Spreads the leftover width over the count - 1 spaces between columns; for example, width
    // 300, tileWidth 60 and 4 columns give (300 - 240) / 3 = 20.
    this.gap = this.width - GridNode.tileWidth * this.count;
    if (this.count > 1)
      this.gap = this.gap / ((float) this.count - 1);
    boolean ok = true;

    /* Remember the current X position of every node */
    for (BoardColumn col = this.head; col != null; col = col.next)
    {
      // Saves each node's X before the columns move.
      for (GridNode node = col.head; node != null; node = node.left)
        node.previousX = node.worldX;
    }

    float x = this.width * -0.5f + GridNode.tileWidth * 0.5f;
    BoardColumn col = this.head;
    while (col != null)
    {
      col.offsetX = x;
      x += GridNode.tileWidth + this.gap;
      // The origin is the layout position plus the screen scroll, and the vertical origin also
      // adds offsetZ.
      col.originX = col.offsetX + this.scrollX;
      col.originY = col.offsetY + col.offsetZ + this.scrollY;
      // Any single column that reports false marks the whole frame as failed, but every column is
      // still stepped.
      if (!col.layout(dt, !GameMode.isFailed()))
        ok = false;

      /* Share state with the previous column when a node is linked to it */
      if (col != this.head)
      {
        for (GridNode node = col.head; node != null; node = node.left)
        {
          if ((node.flags & 0x4) != 0)
          {
            col.pressure = col.previous.pressure;
            col.phase = col.previous.phase;
            col.drift = col.previous.drift;
            if (col.heat > col.previous.heat)
              col.previous.heat = col.heat;
            else
              col.heat = col.previous.heat;
            break;
          }
        }
      }
      col = col.next;
    }

    if (!ok)
    {
      for (col = this.head; col != null; col = col.next)
      {
        Util.cos(col.phase);
        float ratio = 1.0f;
        // The step is computed before removals begin, so for 4 notes the draw ratios are 0.5,
        // 0.375, 0.25 and 0.125.
        float step = 1.0f / col.count;
        GridNode node;

        // The loop re-reads col.head each pass because remove unlinks the node that was just
        // drawn.
        for (node = col.head; node != null; node = col.head)
        {
          node.drawIcon(ratio * 0.5f);
          col.remove(node, true);
          node.release();
          ratio -= step;
        }
      }
    }

    // A column's alignment can change after a later column moves, so every column is rechecked
    // until one full pass changes nothing.
    boolean changed = true;
    while (changed)
    {
      changed = false;
      for (col = this.head; col != null; col = col.next)
      {
        if (col.alignChains())
          changed = true;
      }
    }
    if (this.autoArrange && ok)
      this.processNotes();
    return ok;
  }

  /**
   * Maps the fill ratio to an interpolation weight: 0 gives 2.2, 0.5 gives 1.2, and 1.1 gives 0.
   */
  static float speedFactor(float ratio)
  {
    return (1.1f - ratio) * 2;
  }

  void adjustSpeed(float dt)
  {
    if (GameMode.isFailed() || !GameMode.autoAdvance || GameMode.stopped || this.loops == 0 || !this.enabled)
      return;
    int total = 0;
    int maxCount = 0;
    int spare = 0;
    int busy = 0;

    for (int i = 0; i < this.count; i++)
    {
      BoardColumn col = this.getColumn(i);
      if (col.lane != null && col.lane.isBusy())
        busy = 1;
      total += col.count;
      if (col.count > maxCount)
        maxCount = col.count;
    }
    BoardColumn col = this.head;
    // Fill ratio: 20 notes over 4 columns with a capacity of 10 gives 0.5, so speed = speedFrom +
    // 1.2 * (speedTo - speedFrom). With fewer than 10 notes in total, speed is fixed at 2.
    float ratio = (float) total / (BoardColumn.capacity * this.count);
    LevelSettings owner = GameMode.level.getOwner();
    this.speed = owner.speedFrom + (owner.speedTo - owner.speedFrom) * speedFactor(ratio);
    if (total < 10)
      this.speed = 2.0f;
    for (col = this.head; col != null; col = col.next)
    {
      if (col.lane != null)
        col.lane.speedScale = 1.0f + (1.0f - ratio) * 0.5f;
    }

    // progress is a fractional lane index and only advances when the first column has a lane.
    // The clamp at count + 1.01 caps one large step.
    if (this.head.lane != null)
    {
      float before = this.progress;
      int index = (int) this.progress;
      this.progress += this.speed * GameMode.timeScale * dt;
      if (this.progress >= this.count + 1.01f)
        this.progress = this.count + 1.01f;

      // index is the lane progress sat on before this step, so this branch runs only when an
      // integer boundary is crossed.
      if (index != (int) this.progress)
      {
        this.pending = false;

        /* Move on to the next lane, keeping the fractional part */
        this.progress = index + 1 + this.progress - (int) this.progress;

        /* Check if we have reached the end of a section */
        if (index >= this.count)
        {
          /* Check if something is blocking a lane */
          for (int i = 0; i < this.count; i++)
          {
            BoardColumn column = this.getColumn(i);
            if (column.lane.pending || column.lane.moving || column.lane.pauseTimer > 0.0f || column.lane.frontBlocks.head != null)
            {
              // Restoring the earlier progress makes the same boundary be tried again on the next
              // frame.
              this.progress = before;
              return;
            }
          }

          /* Advance the entire section */
          for (int i = 0; i < this.count; i++)
          {
            BoardColumn column = this.getColumn(i);
            if (!column.lane.isBusy())
              column.lane.shiftQueue();
          }
          int i;
          for (i = 0; i < this.count; i++)
          {
            BoardColumn column = this.getColumn(i);
            if (column.lane.backBlocks.head != null)
              break;
          }
          // A section wraps to lane 0 only when no lane has back blocks left; otherwise
          // progress rolls back and waits.
          if (i == this.count)
          {
            /* Replay logic */
            this.progress = 0.0f;
            if (this.loops > 0)
            {
              this.game.onResume();
              this.loops--;
            }
          }
          else
            this.progress = before;
          return;
        }

        /* Figure out if this lane is blocked */
        BoardColumn column = this.getColumn(index);
        // A busy or blocked lane holds progress at its old value, and so does a failed fillColumn.
        if (column.lane.pending || column.lane.moving || column.lane.pauseTimer > 0.0f || column.lane.frontBlocks.head != null)
        {
          this.progress = before;
          return;
        }

        /* This lane is free, so try to generate one */
        if (!this.fillColumn(index))
        {
          this.progress = before;
          return;
        }
      }
    }
  }

  /**
   * Resets progress, then fills each column in turn. When fillColumn spreads an attack and raises
   * progress, the loop skips exactly one following index.
   */
  void advanceAll()
  {
    this.progress = 0.0f;
    BoardColumn col = this.head;

    for (int i = 0; i < this.count; i++)
    {
      float before = this.progress;
      this.fillColumn(i);
      if (this.progress > before)
        i++;
      col = col.next;
    }
  }

  /**
   * For every enabled column whose lane holds back blocks, that chain is placed in front of the
   * column head. Its nodes are reassigned to the column, the counts are moved over, and the
   * lane's queue is emptied. step(0, false) then repositions the column. Progress restarts at
   * lane 0.
   */
  void mergeTails()
  {
    for (BoardColumn col = this.head; col != null; col = col.next)
    {
      if (col.lane != null && col.enabled && col.lane.backBlocks.head != null)
      {
        GridNode last = null;
        for (GridNode node = col.lane.backBlocks.head; node != null; node = node.left)
        {
          node.board = col;
          last = node;
        }
        last.left = col.head;
        if (col.head != null)
          col.head.right = last;
        else
          col.tail = last;
        col.head = col.lane.backBlocks.head;
        col.count += col.lane.backBlocks.count;
        col.lane.backBlocks.tail = null;
        col.lane.backBlocks.head = null;
        col.lane.backBlocks.count = 0;
        col.lane.pauseTimer = 0.0f;
        col.layout(0.0f, false);
      }
    }
    this.progress = 0.0f;
  }

  /**
   * Returns false only when the game can supply no sprite. A column without a lane, or a
   * disabled one, counts as success and does nothing. Every rejected candidate is collected in
   * spawned and handed back through game.updateSprites on both exits.
   */
  boolean fillColumn(int index)
  {
    BoardColumn col = this.getColumn(index);
    if (col.lane != null && col.enabled)
    {
      Object sprite = null;
      int attempts = 20;
      NodeList spawned = new NodeList();

      /* Try to find a sprite that fits */
      while (sprite == null)
      {
        GridNode node = this.game.createDefaultSprite();
        if (node == null)
        {
          this.game.updateSprites(spawned);
          return false;
        }

        /* Retry a limited number of times when the new chain ends on the item linked below the column head */
        if ((node.flags & 0x8) == 0 && this.allowSwap && !GameMode.introPhase && attempts > 0 && col.head != null)
        {
          GridNode node2 = node;
          for (; node2.left != null; node2 = node2.left);
          if (col.head.itemDef.rightRule != null && col.head.itemDef.rightRule == node2.itemDef)
          {
            attempts--;
            spawned.add(node, false);
            sprite = null;
            continue;
          }
        }

        /* If the returned sprite is an attack, then find out if there's room */
        if ((node.flags & 0x8) != 0)
        {
          for (;;)
          {
            /* Count the total number of notes */
            int total = 1;
            // total starts at 1, so a chain of two attacks needs three lanes. With 4 columns and
            // index 2 only 2 lanes remain, so that chain is rejected and a new sprite is drawn. A
            // non-attack replacement gives total 1, which always fits.
            for (GridNode node2 = node; node2 != null && (node2.flags & 0x8) != 0; node2 = node2.left)
              total++;

            /* Check if there is room for it */
            if (this.count - index >= total)
              break;
            spawned.add(node, false);
            node = this.game.createDefaultSprite();
          }

          /* If this is not the last lane, then try to replace the attacks with something else */
          BoardColumn col2 = col.next;
          if (col2 != null)
          {
            /* Find out if anything nearby could make this difficult */
            GridNode node2;
            // Walks later lanes in step with the chain while their lanes have no back or front
            // blocks; node2 left non-null means a lane in the attack's path is occupied.
            for (node2 = node.left; node2 != null && col2.lane.backBlocks.head == null && col2.lane.frontBlocks.head == null; node2 = node2.left, col2 = col2.next);

            /* Swap in a different sprite */
            if (node2 != null)
            {
              spawned.add(node, false);
              if (this.allowSwap && !GameMode.introPhase && col.head != null)
                node = this.game.handleInput(col.head.itemDef);
              else
                node = this.game.handleInput((PieceCell) null);
            }
          }
        }

        /* Insert the attack across several lanes */
        if ((node.flags & 0x8) != 0)
        {
          BoardColumn col2 = col;
          for (; node != null;)
          {
            GridNode node2 = node.left;
            node.right = null;
            node.left = null;
            col2.lane.addToBack(node);

            /* Shift the progress to the next lane after inserting one */
            if (col2 != col)
              this.progress += 1.0f;

            col2 = col2.next;
            node = node2;
          }
          break;
        }
        col.lane.addToBack(node);
        break;
      }

      /* Send all sprites to the game */
      this.game.updateSprites(spawned);
      return true;
    }
    return true;
  }

  /**
   * Active only when rate is above 0, which createColumns flag bit 1 sets to 0.2, so one round
   * fires after dt sums to 5. Resetting timer to 0 drops any overshoot. Each round inserts one
   * default sprite into every column.
   */
  void spawnNotes(float dt)
  {
    if (GameMode.isFailed() || !GameMode.autoAdvance || GameMode.stopped || this.loops == 0)
      return;
    if (this.rate > 0)
    {
      this.timer += this.rate * dt;
      if (this.timer >= 1.0f)
      {
        this.timer = 0.0f;
        for (int i = 0; i < this.count; i++)
        {
          BoardColumn col = this.getColumn(i);
          GridNode node = this.game.createDefaultSprite();
          // The new sprite starts at 32, or just after the column's last note when that note lies
          // beyond 31.
          float startY = 32.0F;
          if (col.tail != null && startY < col.tail.gridPos + 1.0f)
            startY = col.tail.gridPos + 1.0f;
          col.insert(node, startY, 0.0001f, false);
        }
        return;
      }
    }
  }

  /**
   * Lanes draw first. drawQueue then holds the columns from last to first, and each pass draws
   * every node whose gridPos is within the current row, underlays before notes, moving each entry
   * down its chain. Rows grow by 1 until every entry is null, so notes across all columns come out
   * in row order.
   */
  void render(Canvas canvas)
  {
    float row = 0.0f;
    int index = 0;
    float depth = this.tail.scale;

    /* Queue the first node of every column, from the last column to the first */
    for (BoardColumn col = this.tail; col != null; col = col.previous)
    {
      this.drawQueue[index++] = col.head;
      if (col.lane != null)
        col.lane.draw(canvas);
    }

    /* Draw the nodes row by row */
    boolean drawing = true;
    while (drawing)
    {
      drawing = false;
      for (int i = 0; i < this.count; i++)
      {
        if (this.drawQueue[i] != null)
        {
          drawing = true;
          GridNode node = this.drawQueue[i];
          if (node.gridPos <= row)
          {
            // The underlay is drawn unless the right neighbour is this definition's partner below
            // (rightRule). A left neighbour that is its partner above (leftRule) gets its underlay
            // here as well.
            if (node.right == null || node.right != null && node.right.itemDef != node.itemDef.rightRule)
              node.render(canvas, 0.0f, 0.0f, depth);
            if (node.left != null && node.left.itemDef == node.itemDef.leftRule)
              node.left.render(canvas, 0.0f, 0.0f, depth);
          }
        }
      }
      for (int i = 0; i < this.count; i++)
      {
        if (this.drawQueue[i] != null)
        {
          GridNode node = this.drawQueue[i];
          if (node.gridPos <= row)
          {
            node.renderSimple(canvas, 0.0f, 0.0f, depth);
            this.drawQueue[i] = node.left;
          }
        }
      }
      row += 1.0f;
    }
  }

  /**
   * Clears the stamps, then walks each column from tail to head. An unresolved head note is
   * activated with a fresh mask and the shared sequence. When activation fails, or the note is not
   * a head, any note with a positive widgetId propagates its links under a new mask. slotMask has
   * one bit per owner slot; for example, 3 slots give 7.
   */
  void processNotes()
  {
    int mask = 0;

    /* Clear the stamps */
    for (BoardColumn column = this.head; column != null; column = column.next)
    {
      for (GridNode node = column.head; node != null; node = node.left)
        node.stamp = 0;
    }

    mask++;
    for (BoardColumn column = this.head; column != null; column = column.next)
    {
      for (GridNode node = column.tail; node != null; node = node.right)
      {
        /* Activate any notes that are just starting out */
        if (!node.isResolved() && node.itemDef.isHead())
        {
          if (GridNode.activate(node, mask, ColumnGroup.sequence, false, node.callback == null, true))
          {
            column.onTick();
            ColumnGroup.sequence++;
          }
          else if (node.widgetId > 0)
          {
            mask++;
            GridNode.slotMask = (1 << node.itemDef.sheet.slotCount()) - 1;
            GridNode.propagateLinks(node, mask);
          }
        }
        else if (node.widgetId > 0)
        {
          mask++;
          GridNode.slotMask = (1 << node.itemDef.sheet.slotCount()) - 1;
          GridNode.propagateLinks(node, mask);
        }
        mask++;
      }
    }

    // Looks for a column with at least one node lacking flag 0x8000; col stays null when every
    // node has it.
    if (GameMode.level.active)
    {
      /* Find a column that holds a node without flag 0x8000 */
      BoardColumn col;
      for (col = this.head; col != null; col = col.next)
      {
        GridNode node;
        for (node = col.head; node != null && (node.flags & 0x8000) != 0; node = node.left);
        if (node != null)
          break;
      }

      /* Stop playing if all notes have been cleared */
      if (this.game.dragged != null || col != null || GameMode.started)
      {
        // started is cleared only when no such column exists and the game has nothing dragged.
        // Flag 0x8000 is then removed from all nodes after the sound update.
        if (col == null && this.game.dragged == null)
          GameMode.started = false;
        Context.soundPlayer.update();

        /* Clear all used flags */
        for (col = this.head; col != null; col = col.next)
        {
          for (GridNode node = col.head; node != null; node = node.left)
            node.flags &= ~0x8000;

        }
      }
    }
  }

  /**
   * Flag 0x800 is the visit mark, so shared neighbours and loops stop the recursion. Left is
   * followed always under flag 0x1, otherwise only within one grid step. Right is followed under
   * 0x2, up under 0x4 and down under 0x8. Recursion depth grows with the line length.
   */
  static void markLinked(GridNode node)
  {
    /* Bail if this note was already visited */
    if ((node.flags & 0x800) != 0)
      return;
    node.flags |= 0x800;

    /* Traverse along the neighbouring nodes */
    if ((node.flags & 0x1) != 0)
    {
      if (node.left != null)
        markLinked(node.left);
    }
    else if (node.left != null && node.left.gridPos - node.gridPos <= 1.0f)
      markLinked(node.left);
    if ((node.flags & 0x2) != 0)
    {
      if (node.right != null)
        markLinked(node.right);
    }

    /* Traverse along the line connectors */
    if ((node.flags & 0x4) != 0 && node.up != null)
      markLinked(node.up);
    if ((node.flags & 0x8) != 0 && node.down != null)
      markLinked(node.down);
  }

  void handleTouch(float x, float y)
  {
    if (GameMode.isFailed())
      return;
    // Accepts points within 16 of the screen's sides, vertically from 16 above scrollY down to 16
    // below scrollY - height.
    if (x < this.scrollX - this.width * 0.5f - 16.0f || x > this.scrollX + this.width * 0.5f + 16.0f || y < this.scrollY - this.height - 16.0f || y > this.scrollY + 16.0f)
      return;

    /* Check if the user is trying to start a new line */
    for (BoardColumn col = this.head; col != null; col = col.next)
    {

      /* Start from the node overlapping the cursor */
      GridNode node = col.findNodeAt(x, y);
      // Only the first column with a node under the point is used; while the game is not ready,
      // nothing is cached.
      if (node == null || !GameMode.ready)
        continue;
      // Touching a node that has a callback and flag 0x8000 cancels the whole touch.
      if (node.callback != null && (node.flags & 0x8000) != 0)
        return;

      /* Trace the line from it */
      BoardColumn.firstNodeCache = node;
      BoardColumn.secondNodeCache = node;
      // The flags are checked in the order 0x1, 0x2, 0x4, 0x8. With 0x2 the second cached node
      // becomes the right neighbour.
      if ((node.flags & 0x1) != 0)
        BoardColumn.thirdNodeCache = node.left;
      else if ((node.flags & 0x2) != 0)
      {
        BoardColumn.thirdNodeCache = node;
        BoardColumn.secondNodeCache = node.right;
      }
      else if ((node.flags & 0x4) != 0)
        BoardColumn.thirdNodeCache = node.up;
      else if ((node.flags & 0x8) != 0)
        BoardColumn.thirdNodeCache = node.down;
      BoardColumn.touchedColumn = col;
      BoardColumn.lastOwner = this;

      /* Mark all connected notes */
      markLinked(node);
      break;
    }
  }

  /**
   * Returns the size of the run starting at node and marks it; an already marked node returns 0.
   * Nodes reached through connectors are marked recursively, but their counts are not added.
   */
  static int countLinked(GridNode node)
  {
    GridNode prev;
    int count = 0;

    /* Bail if this branch was already visited */
    if (node.mark == -19088744)
      return count;

    /* Walk forward along the special line to the end of the note */
    GridNode last = node;
    prev = last.left;
    while (prev != null)
    {
      /* Stop after stopping on a node that starts a new line */
      if (prev.gridPos > last.gridPos + 1.01f && (prev.flags & 0x2) == 0)
        break;
      last = prev;
      prev = prev.left;
    }

    /* Make a group out of the selected notes */
    if ((node.flags & 0x2) != 0)
      node = node.right;
    GridNode start = node;
    while (node != prev)
    {
      count++;
      node.mark = -19088744;

      /* Walk along connectors */
      if ((node.flags & 0x4) != 0)
      {
        // Connectors look up the node at the same grid position in the neighbouring column of the
        // run's start.
        GridNode up = start.board.previous.findNodeAtTime(node.gridPos);
        if (up != null)
          countLinked(up);
      }
      if ((node.flags & 0x8) != 0)
      {
        GridNode down = start.board.next.findNodeAtTime(node.gridPos);
        if (down != null)
          countLinked(down);
      }
      node = node.left;
    }
    return count;
  }

  ColumnGroup extractSelection(float x, float y)
  {
    float minPos = 10000.0f;
    GridNode last = null;
    ColumnGroup hit;

    /* Clear the marks on all nodes */
    for (BoardColumn col = this.head; col != null; col = col.next)
    {
      for (GridNode node = col.head; node != null; node = node.left)
        node.mark = 0;
    }

    /* Flood fill from the first node marking all connections */
    last = BoardColumn.secondNodeCache;
    if (last != null)
    {
      if ((last.flags & 0x2) != 0)
        last = last.right;

      if (countLinked(last) <= 0)
        return null;
    }
    else
      return null;

    /* Copy linked notes to the drag host */
    hit = new ColumnGroup(GridNode.tileWidth, y, 1.0f);
    BoardColumn oldLane = null;
    BoardColumn clipboard = null;
    BoardColumn first = null;
    // Marked notes leave each column for a fresh clipboard BoardColumn owned by the hit, keeping
    // their grid positions. Only non-empty clipboards become hit columns, so notes taken from
    // columns 0 and 2 end up in adjacent hit columns. minPos tracks the earliest position, and
    // first tracks the first source column.
    for (BoardColumn col = this.head; col != null; col = col.next)
    {
      GridNode next;
      for (GridNode node = col.head; node != null; node = next)
      {
        /* Move the note to the clipboard */
        next = node.left;
        if (node.mark != -19088744)
          continue;
        if (first == null)
          first = col;
        col.remove(node, false);
        if (clipboard == null)
        {
          clipboard = new BoardColumn();
          clipboard.host = hit;
        }
        if (node.gridPos < minPos)
          minPos = node.gridPos;
        clipboard.insert(node, node.gridPos, 0.0f, false);
      }

      /* Append the clipboard column to the hit */
      if (clipboard != null && clipboard.head != null)
      {
        if (oldLane != null)
        {
          oldLane.next = clipboard;
          clipboard.previous = oldLane;
          hit.tail = clipboard;
          oldLane = clipboard;
        }
        else
        {
          hit.tail = clipboard;
          hit.head = clipboard;
          oldLane = clipboard;
        }
        hit.count++;
        clipboard = null;
      }
    }

    /* Shift all the notes back to time zero */
    for (BoardColumn col = hit.head; col != null; col = col.next)
    {
      for (GridNode node = col.head; node != null; node = node.left)
      {
        node.fuse = 0.0f;
        node.gridPos -= minPos;
      }
    }

    /* Set up the size for the hit */
    hit.gap = 16.0f;
    // Example: 2 columns, tileWidth 60 and gap 20 give 140. grabX is half the width minus the
    // touch's distance from the first column's left edge.
    hit.width = hit.count * GridNode.tileWidth + (hit.count - 1) * this.gap;
    hit.grabX = hit.width * 0.5f - (x - (first.originX - GridNode.tileWidth * 0.5f));
    return hit;
  }

  /**
   * The source's horizontal span is first clamped inside this screen; for example, for this screen
   * at scroll 0 and width 300, a span of -200 to -50 shifts by 50 to -150 to 0. Each source column
   * then maps to the target column whose originX is nearest. The method always returns true.
   */
  boolean mergeFrom(float x, float y, ColumnGroup source)
  {
    float left = source.scrollX - source.width * 0.5f;
    float right = source.scrollX + source.width * 0.5f;
    float shift;

    /* Calculate the amount to shift the hit so it's within the current screen */
    if (left < this.scrollX - this.width * 0.5f)
    {
      shift = (this.scrollX - this.width * 0.5f - left);
      left += shift;
      right += shift;
    }
    if (right > this.scrollX + this.width * 0.5f)
    {
      shift = (this.scrollX + this.width * 0.5f - right);
      left += shift;
      right += shift;
    }

    /* Place the clipboard as close to the finger as possible */
    float firstX = left + GridNode.tileWidth * 0.5f;
    float movement;

    /* Keep shifting until every column fits */
    float shiftAll = 0.0f;
    boolean moved = false;
    // Repeats until every non-empty source column lands within 0.0001 of the free start that
    // findFreeStart reports. Positive movements accumulate in shiftAll, so all columns move later
    // together and keep their relative timing.
    while (!moved)
    {
      moved = true;
      float columnX = firstX;
      BoardColumn next;
      for (BoardColumn col = source.head; col != null; col = next)
      {
        next = col.next;
        if (col.head != null)
        {
          /* Find the closest lane to this one */
          BoardColumn closest = null;
          float distance = 10000000.0f;
          for (BoardColumn col2 = this.head; col2 != null; col2 = col2.next)
          {
            float difference = Util.abs(col2.originX - columnX);
            if (difference < distance)
            {
              closest = col2;
              distance = difference;
            }
          }

          /* Find an empty spot to put the hit to the right */
          float start = shiftAll + (closest.originY - y) / GridNode.tileHeight + col.head.gridPos;
          movement = closest.findFreeStart(col.head, start) - start;

          /* Make sure the time delta is the same */
          if (Util.abs(movement) > 0.0001f)
            moved = false;

          /* Shift to the right if the drop location can't be found */
          if (movement > 0.0f)
            shiftAll += movement;
        }
        columnX += GridNode.tileWidth + this.gap;
      }
    }

    /* Merge the clipboard columns into the closest target columns */
    float columnX = firstX;
    BoardColumn next;
    for (BoardColumn col = source.head; col != null; col = next)
    {
      next = col.next;
      if (col.head != null)
      {
        /* Find the closest lane to this one */
        BoardColumn closest = null;
        float distance = 10000000.0f;
        for (BoardColumn col2 = this.head; col2 != null; col2 = col2.next)
        {
          float difference = Util.abs(col2.originX - columnX);
          if (difference < distance)
          {
            closest = col2;
            distance = difference;
          }
        }

        /* Move the lane into the column */
        float start = shiftAll + (closest.originY - y) / GridNode.tileHeight + col.head.gridPos;
        closest.absorb(col, start, -0.1f, false);
      }
      columnX += GridNode.tileWidth + this.gap;
    }

    /* Trigger a refresh */
    this.flush();
    return true;
  }
}

/**
 * Animated group of GridNodes that scales and fades over its lifetime and is drawn rotated about
 * its centroid. addNote links the notes in descending position-key order. The first update moves
 * them into coordinates relative to their centroid and records the bounds. Each update shrinks
 * lifetime, from which the scale and alpha follow. The group owns its notes, and clearNotes
 * releases them. setMaxLife and setScale configure the animation before it runs.
 */
public class NoteGroup
{

  boolean visible;
  boolean initialized;
  float lifetime;
  float maxLife;
  float startScale;
  float scaleRange;
  float scaleX;
  float scaleY;
  float currentScale;
  float alpha;
  float rotation;
  Vec2 center;
  Vec2 centroid;
  /**
   * After the first update, x and y hold the minimum offsets and width and height hold the maximum
   * offsets, not a size.
   */
  Rect bounds = new Rect();
  int noteCount;
  short kind;
  GridNode firstNote;
  NoteGroup next;

  NoteGroup(short kind)
  {
    this.visible = true;
    this.scaleX = 1.0f;
    this.scaleY = 1.0f;
    this.lifetime = 1.0f;
    this.maxLife = 1.0f;
    this.startScale = 1.0f;
    this.scaleRange = 2.0f;
    this.rotation = 0.0f;
    this.center = new Vec2(0.0f, 0.0f);
    this.centroid = new Vec2(0.0f, 0.0f);
    this.noteCount = 0;
    this.kind = kind;
    this.initialized = false;
    this.firstNote = null;
    this.next = null;
  }

  void clearNotes()
  {
    while (this.firstNote != null)
    {
      GridNode next = this.firstNote.left;
      this.firstNote.release();
      this.firstNote = next;
    }
  }

  /**
   * The key is worldY * 800 + worldX, so Y dominates while X stays below 800; for example, (100,
   * 2) gives 1700 and ranks ahead of (700, 1), which gives 1500. A strict comparison places equal
   * keys after the existing ones. The centroid sums here are recomputed by the first update.
   */
  void addNote(GridNode node)
  {
    this.centroid.x += node.worldX;
    this.centroid.y += node.worldY;
    this.noteCount++;

    /* Sort key from the note's position */
    node.fade = node.worldY * 800.0f + node.worldX;

    /* Insert in descending key order */
    if (this.firstNote != null)
    {

      /* Find the correct position */
      GridNode prev = null;
      for (GridNode node2 = this.firstNote; node2 != null; node2 = node2.left)
      {

        /* Insert the node here */
        if (node.fade > node2.fade)
        {
          if (prev != null)
          {
            node.left = node2;
            node2.right = node;
            prev.left = node;
            node.right = prev;
          }
          else
          {
            node.left = this.firstNote;
            if (this.firstNote != null)
              this.firstNote.right = node;
            this.firstNote = node;
          }
          return;
        }
        prev = node2;
      }

      /* Append to the end */
      prev.left = node;
      node.right = prev;
    }
    else
      this.firstNote = node;
  }

  void reset()
  {
  }

  boolean update(float dt)
  {
    float fraction;
    GridNode node;
    GridNode node2;

    /* Record all the positions of notes in this group after it is first inserted */
    if (!this.initialized)
    {
      // Runs once. The centroid Y is lowered by half a tile height, and afterwards center and
      // centroid refer to the same Vec2.
      this.initialized = true;

      if (this.noteCount > 0)
      {
        this.centroid.x = 0.0f;
        this.centroid.y = 0.0f;
        for (node = this.firstNote; node != null; node = node.left)
        {
          this.centroid.x += node.worldX;
          this.centroid.y += node.worldY - GridNode.tileHeight * 0.5f;
        }
        this.centroid.x /= this.noteCount;
        this.centroid.y /= this.noteCount;
        this.center = this.centroid;

        /* Calculate the bounding box while centering the sprite on the centroid */
        this.bounds = new Rect(10000, 10000, -10000, -10000);
        for (node2 = this.firstNote; node2 != null; node2 = node2.left)
        {
          node2.worldX -= this.centroid.x;
          node2.worldY -= this.centroid.y;
          if (node2.worldX < this.bounds.x)
            this.bounds.x = (int) node2.worldX;
          if (node2.worldX > this.bounds.width)
            this.bounds.width = (int) node2.worldX;
          if (node2.worldY < this.bounds.y)
            this.bounds.y = (int) node2.worldY;
          if (node2.worldY > this.bounds.height)
            this.bounds.height = (int) node2.worldY;
        }
      }
    }

    /* Animate the effect */
    this.lifetime -= dt;
    if (this.lifetime <= 0.0f)
      this.lifetime = 0.0f;
    // Example: maxLife 0.5 with 0.25 elapsed gives fraction 0.5, so after setScale(1, 2) the scale
    // is 1.5 and alpha is 0.5. The method returns false once lifetime reaches 0.
    fraction = 1.0f - this.lifetime / this.maxLife;
    this.currentScale = this.startScale + this.scaleRange * fraction;
    this.alpha = 1.0f - fraction;
    return this.lifetime > 0.0f;
  }

  void draw(Canvas canvas)
  {
    GridNode node;
    // rotation is in degrees and is negated before conversion. Each note passes its
    // centroid-relative position along with the centroid itself.
    float radians = Util.toRadians(-this.rotation);
    float cos = Util.cos(radians);
    float sin = Util.sin(radians);

    /* Draw each note rotated around the centroid */
    for (node = this.firstNote; node != null; node = node.left)
    {
      node.itemDef.draw(canvas, node.worldX, node.worldY, centroid.x, centroid.y, cos, sin, scaleX * currentScale, scaleY * currentScale, alpha);
    }
  }

  /* Set the maximum lifetime in seconds */
  void setMaxLife(float seconds)
  {
    // Also resets lifetime, so calling it restarts the animation.
    this.maxLife = seconds;
    this.lifetime = seconds;
  }

  /* Set the starting scale, and how much it will expand/contract before fading */
  void setScale(float start, float end)
  {
    this.startScale = start;
    // Stores the change rather than the end value; for example, (1, 2) gives a range of 1.
    this.scaleRange = end - start;
  }
}

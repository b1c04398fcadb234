/**
 * Drives an animation of eight Critter objects and three BobbingFlyer lanes held in static fields.
 * setup configures them, update advances them each frame and copies the lanes onto engine widgets,
 * and render draws the visible critters. setup must run before update or render, because the
 * critters are only allocated there; later calls reuse the existing objects and just re-randomise
 * them.
 */
public class SceneController
{
    /**
     * Slots stay null until setup has run once.
     */
    static Critter[] sprites = new Critter[8];
    static BobbingFlyer lowerLane = new BobbingFlyer(0.0F, 0.0F);
    static BobbingFlyer middleLane = new BobbingFlyer(0.0F, 0.0F);
    static BobbingFlyer upperLane = new BobbingFlyer(0.0F, 0.0F);

    static void setup()
    {
        int i;

        // Checking only the first slot relies on all eight being created together below.
        if (sprites[0] == null)
        {
            for (i = 0; i < 8; ++i)
            {
                sprites[i] = new Critter();
            }
        }

        // Each lane gets its own bounds and start height, then a reset whose argument is true
        // about half the time.
        lowerLane.maxX = 376.0F;
        lowerLane.minX = 408.0F;
        lowerLane.resetY = 660.0F;
        lowerLane.reset(Rng.nextFloat() < 0.5F);
        middleLane.maxX = 384.0F;
        middleLane.minX = 416.0F;
        middleLane.resetY = 660.0F;
        middleLane.reset(Rng.nextFloat() < 0.5F);
        upperLane.maxX = 392.0F;
        upperLane.minX = 424.0F;
        upperLane.resetY = 660.0F;
        upperLane.reset(Rng.nextFloat() < 0.5F);
        // One Rect instance is shared by all eight critters, so changing its fields changes the
        // area of every critter.
        Rect area = new Rect(-128, 250, 742, 300);
        float speed = 1.0F;
        sprites[0].area = area;
        sprites[1].area = area;
        sprites[2].area = area;
        sprites[0].speedScale = speed;
        sprites[1].speedScale = speed;
        sprites[2].speedScale = speed;
        sprites[3].area = area;
        sprites[4].area = area;
        sprites[5].area = area;
        sprites[6].area = area;
        sprites[7].area = area;
        sprites[3].speedScale = speed;
        sprites[4].speedScale = speed;
        sprites[5].speedScale = speed;
        sprites[6].speedScale = speed;
        sprites[7].speedScale = speed;

        for (i = 0; i < 8; ++i)
        {
            sprites[i].visible = true;
        }

        for (i = 0; i < 8; ++i)
        {
            // Start and end points use the same bounds: y is offset from area.y by a random amount
            // bounded by area.width - area.y, x from area.x by one bounded by area.height -
            // area.x, and reset takes them in y, x, y, x order.
            float startY = sprites[i].area.y +
                           Rng.nextFloatUpTo((float)(sprites[i].area.width -
                                   sprites[i].area.y));
            float endY = sprites[i].area.y +
                         Rng.nextFloatUpTo((float)(sprites[i].area.width -
                                 sprites[i].area.y));
            float startX = sprites[i].area.x +
                           Rng.nextFloatUpTo((float)(sprites[i].area.height -
                                   sprites[i].area.x));
            float endX = sprites[i].area.x +
                         Rng.nextFloatUpTo((float)(sprites[i].area.height -
                                 sprites[i].area.x));
            sprites[i].reset(startY, startX, endY, endX);
            sprites[i].visible = true;
        }
    }

    static void update(float seconds)
    {
        // Critters take seconds while the lanes tick in whole milliseconds; the cast truncates, so
        // 0.0166 seconds becomes 16.
        int millis = (int)(seconds * 1000.0F);

        int i;

        for (i = 0; i < 8; ++i)
        {
            if (sprites[i].visible)
            {
                sprites[i].update(seconds);
            }
        }

        lowerLane.tick(millis);
        middleLane.tick(millis);
        upperLane.tick(millis);
        lowerLane.chasePlayer();
        middleLane.chasePlayer();
        upperLane.chasePlayer();
        int lowerId;
        int middleId;
        int upperId;

        // Assign the widget ids according to the lanes' positions
        if (lowerLane.position.x < middleLane.position.x)
        {
            if (middleLane.position.x < upperLane.position.x)
            {
                // Two comparisons choose the branch; e.g. originX 10, 20, 30 for lower, middle and
                // upper give ids 42, 43, 44.
                lowerId = 42;
                middleId = 43;
                upperId = 44;
            }
            else
            {
                lowerId = lowerLane.position.x < upperLane.position.x ? 42 : 43;
                middleId = 44;
                upperId = lowerId == 42 ? 43 : 42;
            }
        }
        else if (lowerLane.position.x < upperLane.position.x)
        {
            // Lower is not left of middle but is left of upper; e.g. lower 20, middle 10, upper 30
            // give ids 43, 42, 44.
            lowerId = 43;
            middleId = 42;
            upperId = 44;
        }
        else
        {
            lowerId = 44;
            middleId = middleLane.position.x < upperLane.position.x ? 42 : 43;
            upperId = middleId == 42 ? 43 : 42;
        }

        // Each widget takes its lane's position truncated to int and frame 82 plus the lane's
        // frame; bounds size is read after the region is assigned, so it matches the current
        // frame.
        Sprite lowerSprite = (Sprite)AppletLoader.engine.getWidget(lowerId);
        lowerSprite.bounds.y = (int)lowerLane.position.y;
        lowerSprite.bounds.x = (int)lowerLane.position.x;
        lowerSprite.region =
            AppletLoader.engine.loadSprite(82 + lowerLane.frame).copy();
        lowerSprite.bounds.width = lowerSprite.region.width;
        lowerSprite.bounds.height = lowerSprite.region.height;
        Sprite middleSprite = (Sprite)AppletLoader.engine.getWidget(middleId);
        middleSprite.bounds.x = (int)middleLane.position.x;
        middleSprite.bounds.y = (int)middleLane.position.y;
        middleSprite.region =
            AppletLoader.engine.loadSprite(82 + middleLane.frame).copy();
        middleSprite.bounds.width = middleSprite.region.width;
        middleSprite.bounds.height = middleSprite.region.height;
        Sprite upperSprite = (Sprite)AppletLoader.engine.getWidget(upperId);
        upperSprite.bounds.x = (int)upperLane.position.x;
        upperSprite.bounds.y = (int)upperLane.position.y;
        upperSprite.region =
            AppletLoader.engine.loadSprite(82 + upperLane.frame).copy();
        upperSprite.bounds.width = upperSprite.region.width;
        upperSprite.bounds.height = upperSprite.region.height;
    }

    static void render(Canvas canvas)
    {
        // Drawn in index order, so higher-index critters are drawn after lower ones.
        for (int i = 0; i < 8; ++i)
        {
            if (sprites[i].visible)
            {
                sprites[i].draw(canvas);
            }
        }
    }
}

/**
 * Drives an animation of eight Critter objects and three BobbingFlyers held in static fields.
 * setup configures them, update advances them each frame and copies the flyers onto bank widgets,
 * and render draws the visible critters. setup must run before update or render, because the
 * critters are only allocated there; later calls reuse the existing objects and just re-randomise
 * them.
 */
public class MenuScenery
{
    /**
     * Slots stay null until setup has run once.
     */
    static Critter[] critters = new Critter[8];
    static BobbingFlyer lowerFlyer = new BobbingFlyer(0.0F, 0.0F);
    static BobbingFlyer middleFlyer = new BobbingFlyer(0.0F, 0.0F);
    static BobbingFlyer upperFlyer = new BobbingFlyer(0.0F, 0.0F);

    static void setup()
    {
        int i;

        // Checking only the first slot relies on all eight being created together below.
        if (critters[0] == null)
        {
            for (i = 0; i < 8; ++i)
            {
                critters[i] = new Critter();
            }
        }

        // Each flyer gets its own bounds and start height, then a reset whose argument is true
        // about half the time.
        lowerFlyer.maxY = 376.0F;
        lowerFlyer.minY = 408.0F;
        lowerFlyer.rightX = 660.0F;
        lowerFlyer.reset(AppletState.nextFloat() < 0.5F);
        middleFlyer.maxY = 384.0F;
        middleFlyer.minY = 416.0F;
        middleFlyer.rightX = 660.0F;
        middleFlyer.reset(AppletState.nextFloat() < 0.5F);
        upperFlyer.maxY = 392.0F;
        upperFlyer.minY = 424.0F;
        upperFlyer.rightX = 660.0F;
        upperFlyer.reset(AppletState.nextFloat() < 0.5F);
        // One Rect instance is shared by all eight critters, so changing its fields changes the
        // area of every critter.
        Rect area = new Rect(-128, 250, 742, 300);
        float speed = 1.0F;
        critters[0].area = area;
        critters[1].area = area;
        critters[2].area = area;
        critters[0].speedScale = speed;
        critters[1].speedScale = speed;
        critters[2].speedScale = speed;
        critters[3].area = area;
        critters[4].area = area;
        critters[5].area = area;
        critters[6].area = area;
        critters[7].area = area;
        critters[3].speedScale = speed;
        critters[4].speedScale = speed;
        critters[5].speedScale = speed;
        critters[6].speedScale = speed;
        critters[7].speedScale = speed;

        for (i = 0; i < 8; ++i)
        {
            critters[i].visible = true;
        }

        for (i = 0; i < 8; ++i)
        {
            // Start and target points use the same bounds, read crosswise: x is area.y plus a
            // random amount below area.width - area.y, y is area.x plus one below area.height -
            // area.x.
            float x = critters[i].area.y +
                           AppletState.nextFloatUpTo(critters[i].area.width -
                                   critters[i].area.y);
            float targetX = critters[i].area.y +
                         AppletState.nextFloatUpTo(critters[i].area.width -
                                 critters[i].area.y);
            float y = critters[i].area.x +
                           AppletState.nextFloatUpTo(critters[i].area.height -
                                   critters[i].area.x);
            float targetY = critters[i].area.x +
                         AppletState.nextFloatUpTo(critters[i].area.height -
                                 critters[i].area.x);
            critters[i].reset(x, y, targetX, targetY);
            critters[i].visible = true;
        }
    }

    static void update(float seconds)
    {
        // Critters take seconds while the flyers tick in whole milliseconds; the cast truncates, so
        // 0.0166 seconds becomes 16.
        int millis = (int)(seconds * 1000.0F);

        int i;

        for (i = 0; i < 8; ++i)
        {
            if (critters[i].visible)
            {
                critters[i].update(seconds);
            }
        }

        lowerFlyer.tick(millis);
        middleFlyer.tick(millis);
        upperFlyer.tick(millis);
        lowerFlyer.fleePointer();
        middleFlyer.fleePointer();
        upperFlyer.fleePointer();
        int lowerId;
        int middleId;
        int upperId;

        // Assign the widget ids according to the flyers' positions
        if (lowerFlyer.position.x < middleFlyer.position.x)
        {
            if (middleFlyer.position.x < upperFlyer.position.x)
            {
                // Two comparisons choose the branch; e.g. originX 10, 20, 30 for lower, middle and
                // upper give ids 42, 43, 44.
                lowerId = 42;
                middleId = 43;
                upperId = 44;
            }
            else
            {
                lowerId = lowerFlyer.position.x < upperFlyer.position.x ? 42 : 43;
                middleId = 44;
                upperId = lowerId == 42 ? 43 : 42;
            }
        }
        else if (lowerFlyer.position.x < upperFlyer.position.x)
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
            middleId = middleFlyer.position.x < upperFlyer.position.x ? 42 : 43;
            upperId = middleId == 42 ? 43 : 42;
        }

        // Each widget takes its flyer's position truncated to int and frame 82 plus the flyer's
        // frame; bounds size is read after the region is assigned, so it matches the current
        // frame.
        Sprite lowerSprite = (Sprite)AppletLoader.assets.getWidget(lowerId);
        lowerSprite.bounds.y = (int)lowerFlyer.position.y;
        lowerSprite.bounds.x = (int)lowerFlyer.position.x;
        lowerSprite.region =
            AppletLoader.assets.getRect(82 + lowerFlyer.frame).copy();
        lowerSprite.bounds.width = lowerSprite.region.width;
        lowerSprite.bounds.height = lowerSprite.region.height;
        Sprite middleSprite = (Sprite)AppletLoader.assets.getWidget(middleId);
        middleSprite.bounds.x = (int)middleFlyer.position.x;
        middleSprite.bounds.y = (int)middleFlyer.position.y;
        middleSprite.region =
            AppletLoader.assets.getRect(82 + middleFlyer.frame).copy();
        middleSprite.bounds.width = middleSprite.region.width;
        middleSprite.bounds.height = middleSprite.region.height;
        Sprite upperSprite = (Sprite)AppletLoader.assets.getWidget(upperId);
        upperSprite.bounds.x = (int)upperFlyer.position.x;
        upperSprite.bounds.y = (int)upperFlyer.position.y;
        upperSprite.region =
            AppletLoader.assets.getRect(82 + upperFlyer.frame).copy();
        upperSprite.bounds.width = upperSprite.region.width;
        upperSprite.bounds.height = upperSprite.region.height;
    }

    static void render(Canvas canvas)
    {
        // Drawn in index order, so higher-index critters are drawn after lower ones.
        for (int i = 0; i < 8; ++i)
        {
            if (critters[i].visible)
            {
                critters[i].draw(canvas);
            }
        }
    }
}

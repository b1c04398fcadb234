/**
 * Swings the host's first child sprite back and forth through an arc about a pivot set in that
 * sprite's own first child, and draws it as a rotated quad. The constructor sizes this widget to
 * the host, takes the target and the anchor, clears the lowest bit of the target's flags and
 * attaches itself to the host. update advances phase by speed cycles per second. draw maps phase
 * through a folded, eased wave to an angle between startAngle and startAngle + arcSpan, rotates
 * the target's four corners about the pivot and hands them to the canvas.
 */
public class SwingSprite extends Widget {
    Sprite target;
    Widget anchor;
    float arcSpan;
    float startAngle;
    float phase = 0.0F;
    float speed = 0.0F;

    SwingSprite(Widget host, float fromAngle, float toAngle) {
        super(new Rect(0, 0, host.bounds.width, host.bounds.height));
        this.target = null;
        this.anchor = null;
        this.startAngle = fromAngle;
        this.arcSpan = toAngle - fromAngle;
        this.phase = AppletState.nextFloat();
        // The host must already have a first child that is a Sprite and that has a child of its
        // own, or this cast and the anchor lookup fail.
        this.target = (Sprite) host.firstChild;
        this.anchor = host.firstChild.firstChild;
        this.target.flags &= -2;
        host.attachChild(this);
    }

    void setArc(float fromAngle, float toAngle, float speed) {
        this.startAngle = fromAngle;
        this.arcSpan = toAngle - fromAngle;
        this.speed = speed;
    }

    void update(int elapsedMs) {
        super.update(elapsedMs);
        // Phase counts cycles: speed 0.5 with 1000 ms elapsed adds 0.5. The loop keeps phase at
        // most 1.0, so a value of exactly 1.0 is not wrapped to 0.
        this.phase += elapsedMs * 0.001F * this.speed;
        while (this.phase > 1.0F) {
            this.phase -= 1.0F;
        }
    }

    void draw(Canvas canvas) {
        // Eases back and forth across the arc and rotates the target about the anchor's pivot
        float swing = this.phase;
        // Worked: phase 0.25 folds to 0.5 and then to 1.0, eases to 1, is negated and maps to 0,
        // which gives startAngle. Phase 0.75 gives 1, the far end. Phases 0 and 0.5 give 0.5, the
        // middle. So one cycle goes middle, start, middle, end, middle.
        boolean negate = false;
        if (swing > 0.5F) {
            swing = 1.0F - swing;
        } else {
            negate = true;
        }

        swing *= 2.0F;
        if (swing > 0.5F) {
            swing = 1.0F - swing;
        }

        swing *= 2.0F;
        // Ease-out curve: 0.5 becomes 0.75, so the motion slows near the ends of the arc.
        swing = 1.0F - (1.0F - swing) * (1.0F - swing);
        if (negate) {
            swing = -swing;
        }

        swing = (1.0F + swing) * 0.5F;
        Vec2 pivot = new Vec2();
        // The pivot sits three eighths of the way into the anchor's bounds on each axis.
        pivot.x = this.anchor.bounds.x + this.anchor.bounds.width * 0.375F;
        pivot.y = this.anchor.bounds.y + this.anchor.bounds.height * 0.375F;
        float angle = Util.toRadians(this.startAngle + this.arcSpan * swing);
        float cos = (float) Math.cos(angle);
        float sin = (float) Math.sin(angle);
        float halfWidth = this.target.bounds.width * 0.5F;
        float halfHeight = this.target.bounds.height * 0.5F;
        // Offset from the pivot to the target's centre. Corners are shifted by it before rotation
        // so that they turn about the pivot, and it is taken off again afterwards.
        float offsetX = this.target.bounds.x + this.target.bounds.width * 0.5F - pivot.x;
        float offsetY = this.target.bounds.y + this.target.bounds.height * 0.5F - pivot.y;
        Vec2[] corners = new Vec2[4];
        corners[0] = new Vec2(-halfWidth, -halfHeight);
        corners[1] = new Vec2(halfWidth, -halfHeight);
        corners[2] = new Vec2(-halfWidth, halfHeight);
        corners[3] = new Vec2(halfWidth, halfHeight);

        for (int i = 0; i < 4; ++i) {
            corners[i].x += offsetX;
            corners[i].y += offsetY;
            Vec2 rotated = new Vec2();
            rotated.x = cos * corners[i].x + sin * corners[i].y;
            rotated.y = -sin * corners[i].x + cos * corners[i].y;
            // Places the rotated corner back in the target's drawing space, based on its position
            // plus half its size.
            corners[i].x = rotated.x + this.target.position.x + halfWidth - offsetX;
            corners[i].y = rotated.y + this.target.position.y + halfHeight - offsetY;
        }

        Rect region = this.target.region.copy();
        // When flags3 has the bit of value 2 set, the source region is mirrored horizontally, as
        // Sprite mirrors it: it starts at its far edge and uses a negative width.
        if ((this.target.flags3 & 2) != 0) {
            region.x += region.width;
            region.width = -region.width;
        }

        // The corners go top-left, top-right, bottom-left, bottom-right, in the order they were
        // built.
        canvas.drawQuad(this.target.image, corners[0], corners[1], corners[2], corners[3], region);
    }
}

/**
 * A mark drawn over one ingredient of a customer's order: region of texture centred on x, y. It
 * pops in while timer counts down to 0, drawn smaller and fainter the more time is left, and a
 * mark whose timer is 0 has settled. remove lets go of the image, after which nothing is drawn.
 */
class ItemMarker {
    Texture texture;
    Rect region;
    float x;
    float y;
    float timer;

    void remove() {
        texture = null;
        region = null;
    }

    void draw(Canvas canvas) {
        if (texture == null) {
            return;
        }
        float grow = 1.0F - timer;
        if (grow < 0.0F) {
            grow = 0.0F;
        }
        float halfWidth = region.width * 0.5F * grow;
        float halfHeight = region.height * 0.5F * grow;
        canvas.setAlpha(grow);
        canvas.drawImage(texture, (int) (x - halfWidth), (int) (y - halfHeight), (int) (x + halfWidth), (int) (y + halfHeight), region.x, region.y, region.x + region.width, region.y + region.height);
        canvas.setAlpha(255);
    }
}

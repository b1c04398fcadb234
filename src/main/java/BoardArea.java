/**
 * Builds count BoardColumn columns from left to right, links them both ways with head and tail, and
 * spaces them a tile width plus gap apart. Flag bit 1 gives every board a Countdown effect and
 * sets rate, and bit 2 gives each board a Lane with its column index and takes speed from
 * the level owner.
 */
public class BoardArea extends ColumnGroup {

    BoardArea(float width, float height, float speed) {
        super(width, height, speed);
    }

    void createColumns(int columns, int flags) {
        // Create boards
        BoardColumn last;
        BoardColumn column;
        count = columns;
        last = null;
        float x;
        // The first column is centred half a tile in from the left edge: a width of 320 with
        // tileWidth 32 gives -144.
        x = 0.5f * -width + 0.5f * GridNode.tileWidth;
        for (int i = 0; i < count; i++) {
            column = new BoardColumn();
            column.host = this;

            column.previous = last;
            column.offsetY = 0;
            column.offsetX = x;
            if (last != null) {
                last.next = column;
            } else {
                head = column;
            }

            if ((flags & 1) != 0) {
                column.setEffect(new Countdown());
                rate = 0.2f;
            }
            if ((flags & 2) != 0) {
                column.setLane(new Lane(i));
                speed = GameMode.level.getOwner().speed;
            }
            last = column;
            x += GridNode.tileWidth + gap;
        }
        tail = last;
    }
}

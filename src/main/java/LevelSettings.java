/*
 * The settings a Level owns: set gives how many kinds of pieces it deals, the letters of
 * the pieces allowed and a second letter list; priority and persistent are set along with it;
 * speedFrom and speedTo are the lane speeds a ColumnGroup moves between as the board fills, speed
 * the one BoardArea starts with; goals[0] is its base amount (10 at a new game). notifyChanged
 * is told when the level is refreshed (Level.refresh) and takes the level's speed as speed.
 */
public class LevelSettings {
    int kinds;
    String pieces;
    String extra;
    int priority;
    boolean persistent;
    float speedFrom;
    float speedTo;
    float speed;
    float[] goals = {10F};

    void set(int kinds, String pieces, String extra) {
        this.kinds = kinds;
        this.pieces = pieces;
        this.extra = extra;
    }

    // A level starting (Level.refresh) hands its speed over: the feed speed BoardArea starts with.
    void notifyChanged(Level item, int index) {
        speed = item.speed;
    }
}

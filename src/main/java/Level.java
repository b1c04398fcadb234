/**
 * A level's placement and state: position, size, rotation, tile size, a 300 time limit and its
 * owning LevelSettings. refresh sets targetState and visible, then hands itself to the owner,
 * which takes its speed.
 */
public class Level extends ScreenArgument {
    LevelSettings owner;
    int phase;
    boolean active;
    boolean hidden;
    boolean locked;
    boolean enabled;
    float speed;
    int columnFlags;
    int targetState;
    int currentState;
    boolean visible;
    float timeLimit;
    int posX;
    int posY;
    int sizeX;
    int sizeY;
    int rotation;
    int count;
    float tileWidth;
    float tileHeight;
    String name;

    /**
     * Parameter order is posX, posY, sizeX, rotation, sizeY; targetState and visible stay at
     * defaults until refresh.
     */
    Level(String name, int posX, int posY, int sizeX, int rotation, int sizeY, float tileWidth, float tileHeight) {
        this.name = name;
        this.posX = posX;
        this.posY = posY;
        this.sizeX = sizeX;
        this.rotation = rotation;
        this.sizeY = sizeY;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        owner = null;
        timeLimit = 300.0F;
        phase = 0;
        active = false;
        columnFlags = 0;
        currentState = 0;
        count = 0;
        hidden = false;
        enabled = false;
        locked = false;
        speed = 0.0F;
    }

    void setOwner(LevelSettings owner) {
        this.owner = owner;
    }

    LevelSettings getOwner() {
        return owner;
    }

    void refresh(boolean deactivate, int index) {
        // Only deactivate with phase 0 forces 0; e.g. phase 1, currentState 2 gives 2, so not
        // visible.
        if (deactivate && phase == 0) {
            targetState = 0;
        } else {
            targetState = currentState;
        }
        if (targetState == 0) {
            visible = true;
        } else {
            visible = false;
        }
        // setOwner must have run first, since this calls through getOwner.
        getOwner().notifyChanged(this, index);
    }
}

/**
 * Counts time down; tick subtracts elapsed time and reports when none is left.
 */
class Countdown {
    float remaining = 0f;
    boolean finished = false;
    BoardColumn target = null;

    boolean tick(float elapsed) {
        if (remaining > 0f) remaining -= elapsed;
        return remaining <= 0f;
    }
}

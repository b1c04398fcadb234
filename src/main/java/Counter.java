/*
 * A number the HUD shows (the day's money, its clock): value is where it stands and setValue puts
 * it there outright.
 */
class Counter {
    int value = 0;

    void setValue(int value) {
        this.value = value;
    }
}

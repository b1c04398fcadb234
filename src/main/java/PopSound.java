/*
 * Context.soundPlayer: the sound of the board's pops. play counts a pop, and update, run once at
 * the end of each board update, plays one pop sound for all the pops of that update, so many
 * pops at once don't pile up their sounds.
 */
class PopSound {
    int pops = 0;

    void play() {
        pops++;
    }

    void update() {
        if (pops > 0) {
            SoundLibrary.playSound(SoundLibrary.wood);
        }
        pops = 0;
    }
}

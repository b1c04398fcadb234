/*
 * Stand-in for the score server, which is not to be had here: it takes a day's score when the
 * tally closes and only keeps the best total in GameState.highScore, which GameState saves with
 * its other settings.
 */
class HighScores {
    static void submit(int levelId, int score, int total) {
        if (total > GameState.highScore) {
            GameState.highScore = total;
            GameState.saveSettings();
        }
    }
}

/*
 * Takes a day's score when the tally closes. There is no score server: this local stand-in only
 * keeps the best total in GameState.highScore, which GameState saves with its other settings.
 */
class HighScores {
    static void submit(int levelId, int score, int total) {
        if (total > GameState.highScore) {
            GameState.highScore = total;
            GameState.saveSettings();
        }
    }
}

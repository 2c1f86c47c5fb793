/**
 * What the game keeps between matches and runs: the high scores.
 */
public class GameState {
    /**
     * Building the state reads the stored tables at once.
     */
    public final HighScores records = new HighScores("HighScores");
}

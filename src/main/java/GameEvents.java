/**
 * What happens in a duel, told by the duel code: each event plays its sound.
 */
public class GameEvents {
    /** A punch landed. */
    public static void onHit() {
        AudioPlayer.playHit();
    }

    /** The duel clock ran out. */
    public static void onTimeUp() {
        // Every end of a duel uses the same whistle; only a hit has a sound of its own.
        AudioPlayer.playWhistle();
    }

    /** The player's fighter was knocked out. */
    public static void onPlayerDown() {
        AudioPlayer.playWhistle();
    }

    /** The opponent's fighter was knocked out. */
    public static void onOpponentDown() {
        AudioPlayer.playWhistle();
    }
}

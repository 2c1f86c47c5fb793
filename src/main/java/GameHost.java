/**
 * What the MIDlet hands its screen besides itself: the game text.
 */
public class GameHost {
    /** The game text, read when first needed; release() drops it until the next read. */
    public final TextTable resources = new TextTable("/strings.txt");
}

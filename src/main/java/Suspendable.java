/**
 * A screen that can be put on hold. Once suspended it stays so until the game resumes, so a
 * second pause request can see that the first one was already handled.
 */
public interface Suspendable {
    boolean isSuspended();

    /**
     * Puts the screen on hold; the MIDlet's loop stops ticking a suspended screen.
     */
    void suspend();
}

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first start builds the game screen and opens a new game, or the saved cup
 * if there is one; while the MIDlet is active a loop ticks and repaints the screen about 25
 * times a second. When the screen reports the game over, the MIDlet ends.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    /** Milliseconds a frame. */
    private static final int FRAME = 40;
    /** Longest step handed to tick, so that a stall does not throw the players across the pitch. */
    private static final int MAX_STEP = 100;

    /**
     * Static, because getResourceString is static and reads the text through it.
     */
    private static final GameHost host = new GameHost();

    /** The MIDlet's own strings; index 5 is the Back command's label. */
    private final TextTable texts = new TextTable("/midlet.txt");

    /** The game screen; null before the first start and after the end. */
    BattleScreen screen;
    /**
     * Volatile: the loop thread reads this each frame while stopLoop clears it from another
     * thread, and the loop must see the change to end.
     */
    private volatile Thread loop;

    /** The game text, index by index. */
    public static String getResourceString(int index) {
        return host.resources.getString(index);
    }

    public String getString(int index) {
        return texts.getString(index);
    }

    protected void startApp() {
        if (screen == null) {
            GameState game = new GameState();
            screen = new BattleScreen();
            // Set through the base type: BattleScreen has a private field of its own named owner.
            GameScreen base = screen;
            base.midlet = this;
            base.owner = host;
            base.audio = new AudioPlayer();
            screen.onEnter(game);
            // onEnter marks the menu shown when it found a saved cup to go on with.
            if (screen.isMenuShown()) {
                screen.resumeGame();
            } else {
                screen.resetState();
            }
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.resumeGame();
        }
        // Each start gets a new thread; the stopLoop in pauseApp has already ended the previous
        // one.
        loop = new Thread(this);
        loop.start();
    }

    protected void pauseApp() {
        stopLoop();
        screen.pauseGame();
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            stopLoop();
            screen.exitGame();
            screen = null;
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        long last = System.currentTimeMillis();
        // A later start replaces loop, so an older thread leaves at its next check.
        while (loop == self) {
            if (screen.isGameOver()) {
                // This runs on the loop thread, so stopLoop skips the join, which would wait on
                // itself forever.
                destroyApp(true);
                notifyDestroyed();
                return;
            }
            long now = System.currentTimeMillis();
            // A suspended screen (hidden during a match) stands still until it is resumed.
            if (!screen.isSuspended()) {
                // The game divides by the step, so it is at least 1 ms.
                screen.tick((int) Math.max(1, Math.min(now - last, MAX_STEP)), 0);
            }
            // Also moved on while suspended, so resuming does not count the whole hold as one
            // step.
            last = now;
            screen.repaint();
            screen.serviceRepaints();
            // For example, 15 ms of work in a frame leaves a sleep of 25 ms.
            long rest = FRAME - (System.currentTimeMillis() - now);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** Ends the loop and, unless called from the loop itself, waits for its last frame. */
    private void stopLoop() {
        Thread running = loop;
        loop = null;
        // Joining the current thread would never return.
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
            }
        }
    }
}

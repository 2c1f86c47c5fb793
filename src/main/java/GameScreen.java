import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Base of a game screen. The MIDlet fills in midlet, owner and audio, calls onEnter with the
 * GameState, then resetState (new game) or resumeGame (saved game), and from then on calls
 * tick and repaints about 25 times a second. Painting and keys are handed on to drawState and
 * handleKeyPressed/handleKeyReleased, with the key's game action.
 */
public abstract class GameScreen extends Canvas implements CommandListener, Suspendable {
    protected GameMIDlet midlet;
    protected GameHost owner;
    protected GameState game;
    protected AudioPlayer audio;

    private boolean suspended = false;

    public void onEnter(Object param) {
        // Anything but a GameState throws ClassCastException here.
        game = (GameState) param;
    }

    /** Starts a new game. */
    public void resetState() {
        // A new game also clears any hold left from before.
        suspended = false;
    }

    /** Puts the game on hold, for example while the phone shows something else. */
    public void pauseGame() {
        // Goes through suspend, so isSuspended, and the loop that checks it, see the hold.
        suspend();
    }

    /** Goes on with a game that was paused or saved. */
    public void resumeGame() {
        suspended = false;
    }

    /** Called once when the game ends, to save and free what the screen holds. */
    public void exitGame() {
    }

    /** Commands the screen does not handle itself are ignored. */
    public void commandAction(Command command, Displayable displayable) {
    }

    public boolean isSuspended() {
        return suspended;
    }

    public void suspend() {
        suspended = true;
    }

    /** Advances the game by dt milliseconds. ctx is not used. */
    public abstract void tick(int dt, int ctx);

    public abstract void drawState(Graphics g);

    public abstract void handleKeyPressed(int keyCode, int gameAction);

    public abstract void handleKeyReleased(int keyCode, int gameAction);

    /** Coming back into view goes on with a game that was put on hold while hidden. */
    protected void showNotify() {
        // Only a game on hold is resumed, so showing the screen does not call resumeGame
        // otherwise.
        if (isSuspended()) {
            resumeGame();
        }
    }

    protected void paint(Graphics g) {
        drawState(g);
    }

    protected void keyPressed(int keyCode) {
        // Keys with no game action get the value getGameAction returns for them, 0.
        handleKeyPressed(keyCode, getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        handleKeyReleased(keyCode, getGameAction(keyCode));
    }
}

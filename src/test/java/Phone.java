import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * GameMIDlet running in MicroEmulator without a window, inside the test JVM, used as a player
 * would: keys and soft-key commands reach it the way the emulator's keypad sends them.
 * Right after the start the MIDlet is paused, which ends its loop (it may have run a frame or
 * two by then): from there on, time moves only when the test calls tick. Record stores are
 * Headless's in-memory ones, so every start begins with none.
 */
public class Phone {
    public final GameMIDlet midlet;
    public BattleScreen screen;
    private final MIDletAccess access;

    public Phone() throws InterruptedException {
        // The system class loader makes the MIDlet's classes the test's own.
        Headless.main(new String[] {"--usesystemclassloader", "--quiet", "GameMIDlet"});
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet);
        screen = midlet.screen;
        // Pausing ends the MIDlet's loop, so from here only tick moves the game.
        access.pauseApp();
        sync();
    }

    /**
     * Moves the game on by ms milliseconds, as one frame of the MIDlet's loop does, and paints the
     * frame on this thread, so that whatever painting throws fails the test.
     */
    public void tick(int ms) throws InterruptedException {
        screen.tick(ms, 0);
        if (frame == null) {
            // One 176 by 208 image, made on the first tick and reused for every frame after.
            frame = javax.microedition.lcdui.Image.createImage(176, 208);
        }
        screen.drawState(frame.getGraphics());
        // Lets any events the frame queued run before the test reads the state.
        sync();
    }

    private javax.microedition.lcdui.Image frame;

    /** Ticks 40 ms frames until the condition holds; fails after max frames. */
    public void tickUntil(java.util.function.BooleanSupplier condition, int max) throws InterruptedException {
        // The condition is checked before each frame, so if it already holds no frame runs; max
        // frames are 40 × max ms of game time.
        for (int frame = 0; !condition.getAsBoolean(); frame++) {
            if (frame == max) {
                throw new AssertionError("not reached in " + max + " frames");
            }
            tick(40);
        }
    }

    /** Reads a field of the game screen. */
    public int get(String name) {
        Object value = array(name);
        // Booleans read as 1 or 0, which is why tests compare ballHeld with 1.
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** Sets a field of the game screen, for a state a test does not play up to. */
    public void set(String name, Object value) throws Exception {
        // The value is unboxed into the field, so its type must fit: an Integer for an int field,
        // a Boolean for a boolean one.
        field(name).set(screen, value);
    }

    /** An int array of the game screen, e.g. the players' positions. */
    public int[] ints(String name) {
        return (int[]) array(name);
    }

    /** A field of the game screen. */
    public Object array(String name) {
        try {
            return field(name).get(screen);
        } catch (Exception e) {
            // Unchecked, so get and ints can be called inside the conditions given to tickUntil.
            throw new RuntimeException(e);
        }
    }

    private java.lang.reflect.Field field(String name) throws Exception {
        // Only fields declared in BattleScreen itself, not in a superclass.
        java.lang.reflect.Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Ticks until the screen shows the phase, its fade over. */
    public void waitForPhase(int phase) throws Exception {
        tickUntil(() -> get("phase") == phase, 100);
    }

    /** Moves down to a row of the current list and selects it, as the keypad does. */
    public void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            // getKeyCode maps the game action to whatever code this phone sends for it.
            key(screen.getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
        }
        key(screen.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
    }

    /** Plays a friendly from the mode list to the kick-off: team row 0 against opponent row 0. */
    public void kickOff() throws Exception {
        // Phases: 2 mode list, 3 team list, 4 opponent list, 5 text box, 0 match.
        waitForPhase(2);
        choose(0);
        waitForPhase(3);
        choose(0);
        waitForPhase(4);
        choose(0);
        waitForPhase(5);
        readOn();
        waitForPhase(0);
    }

    /** Ticks through the 2 s kick-off message and starts play with a key. */
    public void play() throws Exception {
        tickUntil(() -> get("stateTime") > 2000, 60);
        key('5');
    }

    /** Plays a new cup from the mode list, with team row 0, to the cup ladder. */
    public void startCup() throws Exception {
        waitForPhase(2);
        // A cup goes from the team list straight to the text box, skipping the opponent list, then
        // to the ladder in phase 6.
        choose(1);
        waitForPhase(3);
        choose(0);
        waitForPhase(5);
        readOn();
        waitForPhase(6);
    }

    /** Pages to the end of the text box and presses a key to go on. */
    public void readOn() throws Exception {
        tick(40);
        // Pages down with 8 until the last line is inside the box.
        while (get("topLine") + get("visibleLines") < get("lineCount")) {
            key('8');
            tick(40);
        }
        key('5');
    }

    /** Holds a key down for ms milliseconds of play, in 40 ms frames. */
    public void hold(int keyCode, int ms) throws Exception {
        display().keyPressed(keyCode);
        sync();
        // Rounded up to whole 40 ms frames: 40 ms is one frame, 50 ms two, 0 none.
        for (int t = 0; t < ms; t += 40) {
            tick(40);
        }
        display().keyReleased(keyCode);
        sync();
    }

    /** Presses and releases a key, keyCode as the phone sends it (e.g. '5', or screen.getKeyCode(Canvas.FIRE)). */
    public void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        // No frame runs between press and release.
        display().keyReleased(keyCode);
        sync();
    }

    /** The commands on the soft keys of the current screen. */
    public Vector<Command> commands() {
        Vector<Command> commands = new Vector<Command>();
        Vector<?> shown = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < shown.size(); i++) {
            commands.addElement(((CommandUI) shown.elementAt(i)).getCommand());
        }
        return commands;
    }

    /** Presses the soft key of the current screen's command with this label. */
    public void command(String label) throws InterruptedException {
        for (Command c : commands()) {
            if (c.getLabel().equals(label)) {
                // The command goes straight to the display, as the emulator's soft key would send
                // it.
                display().commandAction(c, current());
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current());
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Ends the MIDlet and starts it again, as a player closing and reopening the game. */
    public void restart() throws Exception {
        midlet.destroyApp(true);
        midlet.startApp();
        // The screen is read again after startApp, since it may be a new one.
        screen = midlet.screen;
        access.pauseApp();
        sync();
    }

    /** Ends the MIDlet as the phone does when the user quits. */
    public void close() throws Exception {
        // Through the emulator's access, as the phone ends an app, unlike restart, which calls the
        // MIDlet directly.
        access.destroyApp(true);
    }

    private DisplayAccess display() {
        return access.getDisplayAccess();
    }

    /** Waits until the emulator has handled every event sent so far: keys, paints, screen changes. */
    public void sync() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after every event queued before it; the 10 s timeout turns a stuck
        // queue into a failure instead of a hang.
        Display.getDisplay(midlet).callSerially(done::countDown);
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the emulator's event queue is stuck");
        }
    }
}

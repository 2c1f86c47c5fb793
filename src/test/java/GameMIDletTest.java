/*
 * Starts the MIDlet through Phone and checks that, once the opening fade has played, the display
 * holds a two-row List with a Back command on its soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GameMIDletTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    @Test
    public void newGameOpensGameModeList() throws Exception {
        // The screen fades for a few frames before it shows the list.
        for (int frame = 0; frame < 50 && !(phone.current() instanceof List); frame++) {
            // At most 50 frames of 40 ms, which is 2 s of game time, so a list that never appears
            // fails the assertion below rather than looping forever.
            phone.tick(40);
        }
        assertTrue("current screen: " + phone.current(), phone.current() instanceof List);
        assertEquals(2, ((List) phone.current()).size());
        boolean back = false;
        for (Command c : phone.commands()) {
            // The or-assignment keeps the flag once set, so any one Back command among them
            // passes, whatever the order.
            back |= c.getCommandType() == Command.BACK;
        }
        assertTrue("a Back command", back);
    }
}

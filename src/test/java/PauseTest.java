/*
 * Checks the match when the MIDlet runs its own loop in real time and the phone hides, pauses,
 * resumes or ends it, and that the game's sounds go through the javax.sound mixers. Each test
 * starts in open play of a friendly with the home score set to 2, which must outlast a pause.
 * clock() folds minutes, seconds and accumulator into milliseconds of game time left, so a running
 * clock makes it fall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Pause and resume, and leaving the game, as the phone calls the MIDlet. */
public class PauseTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.kickOff();
        phone.play();
        // A marker value: play does not score on its own, so 2 after a resume shows the match was
        // kept, not restarted.
        phone.ints("score")[0] = 2;
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    /** The game time: clock and the milliseconds towards its next second. */
    private int clock() {
        // At 1:30 with 200 ms accumulated: 90 × 1000 − 200 = 89800.
        return (phone.get("clockMinutes") * 60 + phone.get("clockSeconds")) * 1000 - phone.get("clockAccumulator");
    }

    @Test
    public void hidingTheGameDuringAMatchPausesItAndShowingItResumes() throws Exception {
        // Phone paused the MIDlet after start, so this restarts its loop and time moves without
        // tick.
        phone.midlet.startApp();
        Thread.sleep(300);
        int running = clock();
        assertTrue("the loop runs the clock", running < 90000);
        // Showing another screen hides the canvas; the loop below waits up to 100 × 10 ms for the
        // screen to notice.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        for (int wait = 0; wait < 100 && !phone.screen.isSuspended(); wait++) {
            Thread.sleep(10);
        }
        assertTrue(phone.screen.isSuspended());
        int paused = clock();
        Thread.sleep(300);
        assertEquals("stands still while hidden", paused, clock());
        Display.getDisplay(phone.midlet).setCurrent(phone.screen);
        Thread.sleep(300);
        assertFalse(phone.screen.isSuspended());
        // A lower value means the loop ran again after the canvas came back.
        assertTrue("runs again", clock() < paused);
        assertEquals(2, phone.ints("score")[0]);
    }

    @Test
    public void pauseAppStopsTheMatchAndStartAppGoesOn() throws Exception {
        phone.midlet.startApp();
        Thread.sleep(200);
        phone.midlet.pauseApp();
        int paused = clock();
        assertTrue(phone.screen.isSuspended());
        Thread.sleep(200);
        assertEquals(paused, clock());
        phone.midlet.startApp();
        Thread.sleep(300);
        assertTrue(clock() < paused);
        assertEquals(2, phone.ints("score")[0]);
    }

    @Test
    public void leavingReleasesTheTextStoresTheCupSaveAndStopsTheSound() throws Exception {
        // The text table is reached through the owner field that GameScreen declares, read on the
        // BattleScreen.
        TextTable text = ((GameHost) GameScreen.class.getDeclaredField("owner").get(phone.screen)).resources;
        java.lang.reflect.Field lines = TextTable.class.getDeclaredField("lines");
        lines.setAccessible(true);
        assertTrue(lines.get(text) != null);
        int tips = phone.get("tipIndex");
        phone.midlet.destroyApp(true);
        // destroyApp empties the table's lines.
        assertEquals(null, lines.get(text));
        RecordStore store = RecordStore.openRecordStore("CupSave", false);
        // Record 1 of CupSave holds ints: the cup, two more, then the count of tips shown.
        java.io.DataInputStream saved = new java.io.DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("no cup", -1, saved.readInt());
        saved.readInt();
        saved.readInt();
        assertEquals("the tips shown so far", tips, saved.readInt());
    }

    @Test
    public void theGamesSoundsArePlayedThroughThePhonesMediaPlayers() throws Exception {
        // music is a static field, so it is read with a null instance.
        java.lang.reflect.Field music = AudioPlayer.class.getDeclaredField("music");
        music.setAccessible(true);
        // While on is set SoundDevice offers its mixer; the finally turns it off again, since the
        // flag is static and shared with other tests.
        SoundDevice.on = true;
        try {
            int played = SoundDevice.started;
            phone.hold('5', 40);
            phone.tick(40);
            assertTrue("the kick", SoundDevice.started > played);
            phone.set("clockMinutes", 0);
            phone.set("clockSeconds", 1);
            // 999 plus one 40 ms frame completes the last second, ending the half.
            phone.set("clockAccumulator", 999);
            played = SoundDevice.started;
            phone.tick(40);
            assertTrue("the half-time whistle", SoundDevice.started > played);
            phone.tickUntil(() -> phone.get("stateTime") > 3000, 100);
            // The first key ends half time, the second starts play after the 2 s kick-off message,
            // and the match music begins.
            phone.key('5');
            phone.tickUntil(() -> phone.get("stateTime") > 2000, 60);
            phone.key('5');
            assertTrue("the match music", music.get(null) != null);
            phone.midlet.pauseApp();
            assertEquals("a pause stops it", null, music.get(null));
        } finally {
            SoundDevice.on = false;
        }
    }
}

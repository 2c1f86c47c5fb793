/*
 * Tests the game's end of match and cup flow by driving the screen through a Phone and reading the
 * screen's fields by name. Each test gets a new Phone and closes it afterwards. fullTime starts
 * play with a chosen score and puts the clock at the last second of the second half. results waits
 * until the key that opens the results screen is taken. The results text is then checked, along
 * with the cup's round, points and saved state across restarts, and the high-score table.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Full time, the results screen, the cup from round to round, the saved cup and the high scores. */
public class CupTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    /** Plays the kick-off, then lets the second half run out with the goals given. */
    private void fullTime(int home, int away) throws Exception {
        phone.play();
        // Goal points are 100 a goal, so a 2-1 win shows "Goals: 200 pts".
        phone.ints("score")[0] = home;
        phone.ints("score")[1] = away;
        phone.set("goalPoints", 100 * home);
        // Period 1 with the clock at 0:01 leaves one second before full time, which is gameState
        // 5.
        phone.set("period", 1);
        phone.set("clockMinutes", 0);
        phone.set("clockSeconds", 1);
        phone.tickUntil(() -> phone.get("gameState") == 5, 30);
    }

    /** From full time, the key after 3 s that opens the results screen. */
    private void results() throws Exception {
        // A key before 3000 ms of full time is not taken; the first test checks this with a key
        // that leaves phase at 0.
        phone.tickUntil(() -> phone.get("stateTime") > 3000, 100);
        phone.key('5');
        phone.waitForPhase(7);
        // One more frame, so that the results screen has filled its lines before text() reads
        // them.
        phone.tick(40);
    }

    private String text() {
        return Arrays.toString((String[]) phone.array("lines"));
    }

    /** Plays a cup match from the ladder to its results. */
    private void cupMatch(int home, int away) throws Exception {
        // On the ladder (phase 6) the key starts the match, which is phase 0.
        phone.key('5');
        phone.waitForPhase(0);
        fullTime(home, away);
        results();
    }

    @Test
    public void aFriendlyEndsWithTheResultsAndThenTheGameScreen() throws Exception {
        phone.kickOff();
        fullTime(2, 1);
        assertTrue(phone.get("leftWon") == 1);
        phone.key('5');
        // The key came before 3 s had passed, so the results screen must not open yet.
        assertEquals("too early", 0, phone.get("phase"));
        results();
        String text = text();
        assertTrue(text, text.contains("2-1"));
        assertTrue("goal points", text.contains("Goals: 200 pts"));
        assertFalse("no win bonus in a friendly", text.contains("Win bonus"));
        phone.readOn();
        assertTrue(phone.screen.isGameOver());
    }

    @Test
    public void aWonCupMatchScoresTheWinBonusAndLeadsToTheNextOpponent() throws Exception {
        phone.startCup();
        // 1-0 gives 100 goal points plus the 1000 win bonus, so 1100 in all.
        cupMatch(1, 0);
        String text = text();
        assertTrue(text, text.contains("Win bonus: 1000 pts"));
        assertTrue(text, text.contains("Total: 1100 pts"));
        assertEquals(1100, phone.get("cupPoints"));
        phone.readOn();
        phone.waitForPhase(6);
        assertEquals(1, phone.get("cupRound"));
        assertEquals(2, phone.get("opponentTeam"));
    }

    @Test
    public void aCupWonWithTheOtherSideKnockedOutScoresFiveHundredMore() throws Exception {
        phone.startCup();
        phone.key('5');
        phone.waitForPhase(0);
        // Players 4 to 7 are the other side; knocking all of them out and taking them off raises
        // the bonus from 1000 to 1500.
        for (int p = 4; p < 8; p++) {
            phone.ints("health")[p] = 0;
            ((boolean[]) phone.array("onPitch"))[p] = false;
        }
        fullTime(1, 0);
        results();
        assertTrue(text(), text().contains("Win bonus: 1500 pts"));
    }

    @Test
    public void aLostCupMatchEndsTheCup() throws Exception {
        phone.startCup();
        cupMatch(0, 1);
        assertTrue(text(), text().contains("You are out of the cup."));
        phone.readOn();
        assertTrue(phone.screen.isGameOver());
        // The lost cup leaves nothing to go on with, so the restart opens a new game rather than
        // the menu.
        phone.restart();
        assertFalse("no cup to go on with", phone.screen.isMenuShown());
        phone.waitForPhase(2);
    }

    @Test
    public void aSavedCupGoesOnAfterARestart() throws Exception {
        phone.startCup();
        int shirt = phone.get("playerTeam");
        cupMatch(1, 0);
        phone.readOn();
        phone.waitForPhase(6);
        cupMatch(1, 0);
        // Each 1-0 win scores 1100, so after two rounds the total is 2200.
        assertTrue(text(), text().contains("Total: 2200 pts"));
        phone.restart();
        assertTrue(phone.screen.isMenuShown());
        phone.waitForPhase(6);
        assertEquals("the next round", 2, phone.get("cupRound"));
        assertEquals(shirt, phone.get("playerTeam"));
        assertEquals("both rounds' total, the second results' Total", 2200, phone.get("cupPoints"));
        assertEquals(0, phone.get("gameMode"));
    }

    @Test
    public void aSaveThatCannotBeReadIsMadeAnew() throws Exception {
        // Record 1 of "CupSave" now holds two bytes that cannot be read as a save.
        RecordStore store = RecordStore.openRecordStore("CupSave", true);
        store.setRecord(1, new byte[] {1, 2}, 0, 2);
        store.closeRecordStore();
        phone.restart();
        phone.waitForPhase(2);
        store = RecordStore.openRecordStore("CupSave", false);
        // After the restart a whole new save of 16 bytes has replaced the bad one.
        assertEquals(16, store.getRecord(1).length);
        store.closeRecordStore();
    }

    @Test
    public void theLastRoundWonShowsTheCupWonScreen() throws Exception {
        phone.startCup();
        // The round is set to 6, so a win in this match leads to the cup-won screen, phase 8.
        phone.set("cupRound", 6);
        cupMatch(1, 0);
        phone.readOn();
        phone.waitForPhase(8);
    }

    @Test
    public void aRecordCupScoreEntersTheTableAndStaysThere() throws Exception {
        phone.startCup();
        // 3-0 gives 300 goal points plus 1000 bonus, so 1300 goes into the table.
        cupMatch(3, 0);
        assertTrue(phone.get("newRecord") == 1);
        assertTrue(text(), text().contains("New high score!"));
        phone.restart();
        GameState game = (GameState) GameScreen.class.getDeclaredField("game").get(phone.screen);
        // Four scores of 5000 fill the five-place table with 1300 last; isRecord then needs a
        // score above 1300, so 1301 gets in and 1300 does not.
        for (int i = 0; i < 4; i++) {
            game.records.addRecord(0, "", 5000);
        }
        // With 1300 kept from before the restart the table is full, 1300 last.
        assertFalse("a score that does not beat the last", game.records.isRecord(0, 1300));
        assertTrue(game.records.isRecord(0, 1301));
    }
}

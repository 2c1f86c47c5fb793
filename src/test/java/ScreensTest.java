/*
 * Walks the menu phases from the first list, working them with keypad keys and soft-key commands
 * through Phone, and checks the phase, mode and team fields after each step. Phases met here are 2
 * the mode list, 3 the team list, 4 the opponent list, 5 the pre-match text, 1 the loading bar, 6
 * the cup ladder, 7 and 8 the end of a won cup, and 0 the match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The screens before a match, played from the start as a player meets them. */
public class ScreensTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        // Every test starts once the mode list is showing.
        phone.waitForPhase(2);
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }


    private List list() {
        // The cast throws if the current screen is not a List, which fails the test.
        return (List) phone.current();
    }

    @Test
    public void modeListOpensTeamListAndBackEndsTheGame() throws Exception {
        assertEquals("Friendly", list().getString(0));
        assertEquals("Cup", list().getString(1));
        phone.choose(0);
        phone.waitForPhase(3);
        // The Friendly row sets gameMode 1; the Cup row sets 0.
        assertEquals(1, phone.get("gameMode"));
        assertEquals(8, list().size());
        phone.command("Back");
        phone.waitForPhase(2);
        // Back on the mode list ends the game.
        phone.command("Back");
        assertTrue(phone.screen.isGameOver());
    }

    @Test
    public void opponentListSkipsOwnShirtAndBackReturns() throws Exception {
        phone.choose(0);
        phone.waitForPhase(3);
        phone.choose(2);
        phone.waitForPhase(4);
        assertEquals(2, phone.get("playerTeam"));
        // Eight shirts less the player's own leaves seven rows.
        assertEquals(7, list().size());
        assertEquals("Riverside", list().getString(2));
        phone.command("Back");
        phone.waitForPhase(3);
        // Back returns to the full team list of eight.
        assertEquals(8, list().size());
        phone.choose(2);
        phone.waitForPhase(4);
        phone.choose(2);
        phone.waitForPhase(5);
        // Row 2 of the opponent list is shirt 3: the own shirt 2 is skipped.
        assertEquals(3, phone.get("opponentTeam"));
    }

    @Test
    public void preMatchTextPagesAndGoesOnToTheMatch() throws Exception {
        phone.choose(0);
        phone.waitForPhase(3);
        phone.choose(0);
        phone.waitForPhase(4);
        phone.choose(0);
        phone.waitForPhase(5);
        // The text fields are read after a frame, as Phone.readOn does.
        phone.tick(40);
        assertEquals(0, phone.get("topLine"));
        phone.key('2');
        phone.tick(40);
        // 2 on the first page leaves topLine at 0.
        assertEquals("paging up stops at the top", 0, phone.get("topLine"));
        int page = phone.get("visibleLines");
        assertTrue("text longer than the box", phone.get("lineCount") > page);
        phone.key('8');
        phone.tick(40);
        // 8 moves down exactly one page of visibleLines.
        assertEquals(page, phone.get("topLine"));
        phone.key('2');
        phone.tick(40);
        assertEquals(0, phone.get("topLine"));
        phone.readOn();
        assertEquals(1, phone.get("phase"));
        // Leaving the text goes to phase 1 with the match as the phase that follows.
        assertEquals(0, phone.get("nextPhase"));
        // The loading bar fills in steps of 10 before the match view opens.
        phone.tick(40);
        assertEquals(10, phone.get("fadeLevel"));
        phone.waitForPhase(0);
        assertEquals(3, phone.get("gameState"));
    }

    @Test
    public void cupGoesThroughTheLadderToTheFirstOpponent() throws Exception {
        phone.choose(1);
        phone.waitForPhase(3);
        assertEquals(0, phone.get("gameMode"));
        phone.choose(0);
        phone.waitForPhase(5);
        phone.readOn();
        phone.waitForPhase(6);
        // The first cup opponent is the first shirt that is not the player's own.
        assertEquals(0, phone.get("cupRound"));
        assertEquals(1, phone.get("opponentTeam"));
        // ladderScroll falls each frame as the shirts slide into place.
        int slide = phone.get("ladderScroll");
        phone.tick(40);
        assertTrue("the row of shirts slides in", phone.get("ladderScroll") < slide);
        phone.key('5');
        phone.waitForPhase(0);
        assertEquals(3, phone.get("gameState"));
    }

    @Test
    public void cupWonScreenEndsTheGameOnAKey() throws Exception {
        phone.choose(1);
        phone.waitForPhase(3);
        phone.choose(0);
        phone.waitForPhase(5);
        // The state after winning the last round is set directly: round 6, leftWon true, phase 7
        // with its text not filled; a key leads on to phase 8.
        phone.set("cupRound", 6);
        phone.set("leftWon", true);
        phone.set("phase", 7);
        phone.set("textFilled", false);
        phone.key('5');
        phone.waitForPhase(8);
        phone.tick(40);
        // A key on the final screen ends the game.
        phone.key('5');
        assertTrue(phone.screen.isGameOver());
    }
}

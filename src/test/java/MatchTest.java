/*
 * Plays a friendly match frame by frame through Phone, setting BattleScreen fields by reflection
 * to build states that play would take long to reach, then asserting on the fields the game
 * updates. Every test starts at the kick-off message, with the screen's random source swapped for
 * a Random seeded with 1 so its draws are the same on each run. Player and ball positions are
 * fixed-point ints with 7 fractional bits: pixel = raw >> 7, so pixel 120 is raw 15360. Indices 0
 * to 3 are the home players and 4 and up the away players.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A friendly match from its kick-off: steering, the ball, passes, shots, tackles, goals, clock. */
public class MatchTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.kickOff();
        // Set after kickOff, so the menus run on the game's own source and only the match draws
        // from the seeded one.
        phone.set("random", new Random(1));
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private int x(int player) throws Exception {
        // The shift drops the fraction: raw 15400 gives pixel 120.
        return phone.ints("playerX")[player] >> 7;
    }

    private int y(int player) throws Exception {
        return phone.ints("playerY")[player] >> 7;
    }

    /** A loose ball at (x, y) pixels rolling with velocity (vx, vy). */
    private void looseBall(int x, int y, int vx, int vy) throws Exception {
        phone.set("ballHeld", false);
        phone.set("ballXRaw", x << 7);
        phone.set("ballYRaw", y << 7);
        // The last position is set to the same point, so the ball has no earlier position left
        // over from play.
        phone.set("lastBallX", x << 7);
        phone.set("lastBallY", y << 7);
        phone.set("ballVx", vx);
        phone.set("ballVy", vy);
        phone.set("flightTime", 2000);
        phone.set("flightDuration", 2000);
        phone.set("maxBallSpeed", 4000);
    }

    /** Moves a player, and the anchor the collision code keeps for it, to (x, y) pixels. */
    private void place(int player, int x, int y) throws Exception {
        phone.ints("playerX")[player] = x << 7;
        phone.ints("playerY")[player] = y << 7;
        // These anchors are kept in whole pixels, unlike playerX and playerY, so they take no
        // shift.
        phone.ints("lastX")[player] = x;
        phone.ints("lastY")[player] = y;
    }

    @Test
    public void kickOffWaitsTwoSecondsForAKey() throws Exception {
        // State 3 is the kick-off wait; a key after a single 40 ms frame leaves it there, and only
        // after play() has ticked stateTime past 2000 does the key start play, state 0.
        assertEquals(3, phone.get("gameState"));
        phone.tick(40);
        phone.key('5');
        assertEquals("too early", 3, phone.get("gameState"));
        phone.play();
        assertEquals(0, phone.get("gameState"));
    }

    @Test
    public void keysSteerTheControlledPlayerAndOppositeKeysCancel() throws Exception {
        phone.play();
        int player = phone.get("controlledPlayer");
        int x = x(player);
        int y = y(player);
        // 4 goes straight to the screen while hold sends 6 through the display, so both are down
        // during the ten 400 ms frames.
        phone.screen.handleKeyPressed('4', 0);
        phone.hold('6', 400);
        phone.screen.handleKeyReleased('4', 0);
        assertEquals("4 and 6 together cancel", x, x(player));
        // 30 frames of the diagonal key; moveDirection 3 is what the game records for it.
        phone.hold('9', 1200);
        assertTrue("9 moves right", x(player) > x);
        assertTrue("9 moves down", y(player) > y);
        assertEquals(3, phone.ints("moveDirection")[player]);
        x = x(player);
        phone.hold('4', 1600);
        // Only needs x to fall below where the diagonal run ended.
        assertTrue("4 turns it round to the left", x(player) < x);
    }

    @Test
    public void aTapPassesToTheTeammateInTheFacingSectorWhoTakesControl() throws Exception {
        phone.play();
        int passer = phone.get("ballHolder");
        assertEquals(passer, phone.get("controlledPlayer"));
        // Facing 6 is set directly before the tap; the test expects it to pick a teammate on the
        // passer's left.
        phone.ints("moveDirection")[passer] = 6;
        // One 40 ms frame of 5 is a tap, which passes rather than charging a shot.
        phone.hold('5', 40);
        phone.tick(40);
        assertFalse("the ball is away", phone.get("ballHeld") == 1);
        // Up to 100 frames, 4 s, for a teammate to collect the ball.
        phone.tickUntil(() -> phone.get("ballHeld") == 1, 100);
        int receiver = phone.get("ballHolder");
        assertTrue("a teammate to the left", receiver < 4 && x(receiver) < x(passer));
        // Control passes one frame after the catch, so it is checked a frame later.
        phone.tick(40);
        assertEquals(receiver, phone.get("controlledPlayer"));
    }

    @Test
    public void holdingFireChargesAShotThatFliesWithHeight() throws Exception {
        phone.play();
        phone.screen.handleKeyPressed('5', 0);
        // Waits for the charge to equal 1200 exactly; a charge that stepped past it without
        // equalling it would fail after 40 frames.
        phone.tickUntil(() -> phone.get("shotCharge") == 1200, 40);
        phone.screen.handleKeyReleased('5', 0);
        phone.tick(40);
        phone.tick(40);
        assertFalse(phone.get("ballHeld") == 1);
        // y grows down the screen, so a negative vy heads towards the top goal.
        assertTrue("up the pitch", phone.get("ballVy") < 0);
        assertTrue("in the air", phone.get("ballZ") > 0);
        assertTrue("with spin", phone.get("ballSpinX") != 0 || phone.get("ballSpinY") != 0);
    }

    @Test
    public void aSlideHurtsTheOpponentItHitsAndScoresABonus() throws Exception {
        phone.play();
        // Home player 1 is made the controlled one while away player 5 holds the ball, 28 pixels
        // straight above it; facing 0 with this layout sends the slide into player 5.
        phone.set("controlledPlayer", 1);
        phone.set("ballHolder", 5);
        phone.ints("holdTimer")[5] = 3000;
        place(1, 159, 278);
        place(5, 159, 250);
        phone.ints("moveDirection")[1] = 0;
        // A tap without the ball starts a slide rather than a pass.
        phone.hold('5', 40);
        assertTrue("sliding", phone.ints("slideTimer")[1] > 0);
        int slide = phone.ints("targetVelocityY")[1];
        phone.tickUntil(() -> phone.ints("stunTimer")[5] > 0, 20);
        // The hit leaves health at 60 and adds 10 tackle points, and the ball goes to the tackler.
        assertEquals(60, phone.ints("health")[5]);
        assertEquals(10, phone.get("tacklePoints"));
        assertEquals("the tackler takes the ball", 1, phone.get("ballHolder"));
        phone.tickUntil(() -> phone.ints("slideTimer")[1] == 0, 40);
        // When the slide ends the target speed is half the slide's, so the slide runs at twice the
        // normal speed.
        assertEquals("the 1400 ms slide ends at normal speed", slide / 2, phone.ints("targetVelocityY")[1]);
    }

    @Test
    public void aLooseBallIsTakenAndCarriedAtTheFeet() throws Exception {
        phone.play();
        looseBall(120, 300, 0, 0);
        // Player 3 stands 10 pixels left of and above the ball, close enough to take it in one
        // frame.
        place(3, 110, 290);
        phone.tick(40);
        assertEquals(1, phone.get("ballHeld"));
        assertEquals(3, phone.get("ballHolder"));
        assertEquals(3, phone.get("controlledPlayer"));
        phone.tick(40);
        // The carried ball is centred in a 35-pixel span from the player's left edge; with
        // ballWidth 9 that is x + 13, using integer division.
        assertEquals(x(3) + (35 - phone.get("ballWidth")) / 2, phone.get("ballXRaw") >> 7);
    }

    @Test
    public void theBallBouncesOffTheWalls() throws Exception {
        phone.play();
        // Starts 20 pixels from the left and rolls left; after two frames vx has turned positive
        // and x is no less than 16.
        looseBall(20, 300, -3000, 0);
        phone.tick(40);
        phone.tick(40);
        assertTrue(phone.get("ballVx") > 0);
        assertTrue(phone.get("ballXRaw") >> 7 >= 16);
    }

    @Test
    public void theComputerTeamChasesAndTakesALooseBall() throws Exception {
        phone.play();
        looseBall(150, 200, 0, 0);
        phone.set("flightTime", 0);
        // The home players are put in a row at y 440, at x 20, 60, 100 and 140, far from the ball
        // at (150, 200), so the away side reaches it first.
        for (int p = 0; p < 4; p++) {
            place(p, 20 + 40 * p, 440);
        }
        // Up to 150 frames, 6 s.
        phone.tickUntil(() -> phone.get("ballHeld") == 1, 150);
        assertTrue("an away player has it", phone.get("ballHolder") >= 4);
    }

    @Test
    public void overlappingPlayersArePushedApartAndTheCameraFollowsTheBall() throws Exception {
        phone.play();
        place(2, 60, 300);
        // Two players only 2 pixels apart at the same height; after two frames they must be more
        // than 2 apart.
        place(6, 62, 300);
        phone.tick(40);
        phone.tick(40);
        assertTrue(Math.abs(x(2) - x(6)) > 2);
        int cameraY = phone.get("cameraYRaw");
        // A ball near the bottom of the pitch should draw the camera down, raising cameraYRaw.
        looseBall(128, 440, 0, 0);
        phone.set("flightTime", 0);
        phone.tick(40);
        phone.tick(40);
        assertTrue(phone.get("cameraYRaw") > cameraY);
    }

    @Test
    public void pickUpsRestoreHealthOrGiveSpeed() throws Exception {
        phone.play();
        int player = phone.get("controlledPlayer");
        // ints and array return the screen's own arrays, so writes to them reach the game.
        int[] itemX = phone.ints("itemX");
        int[] itemY = phone.ints("itemY");
        boolean[] shown = (boolean[]) phone.array("itemActive");
        phone.ints("health")[player] = 30;
        // An item 17 and 26 pixels from the player's corner is picked up in one frame; slot 0
        // raises health from 30 to 100.
        itemX[0] = x(player) + 17;
        itemY[0] = y(player) + 26;
        shown[0] = true;
        phone.tick(40);
        assertFalse(shown[0]);
        assertEquals(100, phone.ints("health")[player]);
        // Slot 2 sets the player's buff timer above 4900 ms instead.
        itemX[2] = x(player) + 17;
        itemY[2] = y(player) + 26;
        shown[2] = true;
        phone.tick(40);
        assertTrue(phone.ints("buffTimers")[player] > 4900);
    }

    @Test
    public void goalsAtBothEndsCountAndRestartWithAKickOff() throws Exception {
        phone.play();
        // Away player 4 is moved out to (10, 47) so the ball rolling up from (124, 80) reaches the
        // top goal within 10 frames.
        place(4, 10, 47);
        looseBall(124, 80, 0, -3000);
        phone.tickUntil(() -> phone.get("goalCelebration") != 0, 10);
        assertEquals(1, phone.get("goalCelebration"));
        assertEquals(1, phone.ints("score")[0]);
        assertEquals(100, phone.get("goalPoints"));
        assertTrue("the +100 pop-up", phone.ints("eventTimers")[0] > 0 || phone.ints("eventTimers")[1] > 0);
        // During the goal pause a key is ignored until stateTime passes 3000; then it restarts at
        // the kick-off, state 3, with the away side on the ball.
        phone.key('5');
        assertEquals("the goal pause", 0, phone.get("gameState"));
        phone.tickUntil(() -> phone.get("stateTime") > 3000, 100);
        phone.key('5');
        assertEquals(3, phone.get("gameState"));
        assertTrue("the other side kicks off", phone.get("ballHolder") >= 4);
        phone.play();
        // Same for the bottom goal: home player 0 is moved aside and the ball rolls down.
        // Celebration 2 and score[1] record an away goal, and goalPoints staying 100 shows it adds
        // no points.
        place(0, 10, 440);
        looseBall(124, 460, 0, 3000);
        phone.tickUntil(() -> phone.get("goalCelebration") != 0, 10);
        assertEquals(2, phone.get("goalCelebration"));
        assertEquals(1, phone.ints("score")[1]);
        assertEquals(100, phone.get("goalPoints"));
    }

    @Test
    public void theClockRunsDownToHalfTimeAndTheSecondHalf() throws Exception {
        phone.play();
        // The clock starts at 1:30 and counts down.
        assertEquals(1, phone.get("clockMinutes"));
        assertEquals(30, phone.get("clockSeconds"));
        phone.set("clockSeconds", 0);
        // The accumulator counts up towards 1000 ms; 960 plus one 40 ms frame completes a second,
        // so 1:00 borrows a minute and shows 0:59.
        phone.set("clockAccumulator", 960);
        phone.tick(40);
        assertEquals("1:00 borrows to 0:59", 0, phone.get("clockMinutes"));
        assertEquals(59, phone.get("clockSeconds"));
        phone.set("clockSeconds", 1);
        // Same step from 0:01 reaches 0:00, which is half time, state 4.
        phone.set("clockAccumulator", 960);
        phone.tick(40);
        assertEquals("half time", 4, phone.get("gameState"));
        phone.tickUntil(() -> phone.get("stateTime") > 3000, 100);
        // After 3 s of half time a key starts period 1 at the kick-off, the clock set back to
        // 1:30.
        phone.key('5');
        assertEquals(1, phone.get("period"));
        assertEquals(3, phone.get("gameState"));
        assertEquals(1, phone.get("clockMinutes"));
        assertEquals(30, phone.get("clockSeconds"));
    }
}

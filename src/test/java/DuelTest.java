/*
 * Tests duels, which a tackle or a draw at full time can start. Each test kicks off and starts
 * play before it runs. Positions are fixed point with 7 fraction bits, so pixel values are shifted
 * left by 7 when set and right by 7 when read. tackleIntoADuel makes every roll 0 so that the
 * tackle starts a duel. fight waits out the intro before it keys the fight into phase 1. The tests
 * check guarding and charged punches, the damage taken through a guard, a knock-out with the
 * carrying-off that follows, a side left with nobody, and how pairs are drawn and placed after a
 * draw.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Duels: a tackle that starts one, the fight itself, the carrying-off and the full-time draw. */
public class DuelTest {
    private Phone phone;

    @Before
    public void start() throws Exception {
        phone = new Phone();
        phone.kickOff();
        phone.play();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }

    private int[] health() {
        return phone.ints("health");
    }

    private boolean[] flags(String name) {
        return (boolean[]) phone.array(name);
    }

    /** The controlled player 1 slides into the away player 5, who holds the ball; every roll is 0. */
    private void tackleIntoADuel() throws Exception {
        // Every roll is 0 while the tackle is made, so that it starts a duel; after that a seeded
        // Random gives rolls that repeat from run to run.
        phone.set("random", new Random() {
            public int nextInt() {
                return 0;
            }
        });
        phone.set("controlledPlayer", 1);
        phone.set("ballHolder", 5);
        // Player 5 holds the ball at pixel (159, 250), and lastX and lastY hold that same pixel
        // position.
        phone.ints("holdTimer")[5] = 3000;
        phone.ints("playerX")[5] = 159 << 7;
        phone.ints("playerY")[5] = 250 << 7;
        phone.ints("lastX")[5] = 159;
        phone.ints("lastY")[5] = 250;
        phone.ints("moveDirection")[1] = 0;
        phone.hold('5', 40);
        // Up to 20 frames for gameState 1, the duel's start, to come.
        phone.tickUntil(() -> phone.get("gameState") == 1, 20);
        phone.set("random", new Random(5));
    }

    /** Waits out the duel's intro and its text, then starts the fight with a key. */
    private void fight() throws Exception {
        // The duel (gameState 2) has to run for more than 2000 ms before its text takes a key.
        phone.tickUntil(() -> phone.get("gameState") == 2 && phone.get("duelPhaseTime") > 2000, 200);
        // The key is pressed once a frame, up to 10 frames, until duelPhase reaches 1, the fight.
        phone.tickUntil(() -> {
            try {
                phone.key('5');
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return phone.get("duelPhase") == 1;
        }, 10);
    }

    /** Puts player 2 ten pixels below a row, due to think, and checks it aims as far again from the row, on the spot. */
    private void player2StepsAsideFrom(IntSupplier row) throws Exception {
        // Example: with the row at 200, y is 210, and the target must be (60, 220), which is 10
        // pixels further from the row.
        int y = row.getAsInt() + 10;
        phone.ints("playerX")[2] = 60 << 7;
        phone.ints("playerY")[2] = y << 7;
        // A think timer of 0 makes player 2 choose a new target on the next frame.
        phone.ints("thinkTimer")[2] = 0;
        phone.tick(40);
        assertEquals(60, phone.ints("targetX")[2] >> 7);
        assertEquals(y + y - row.getAsInt(), phone.ints("targetY")[2] >> 7);
    }

    @Test
    public void aTackleOnTheControlledPlayersOpponentCanStartADuel() throws Exception {
        tackleIntoADuel();
        assertEquals(1, phone.ints("fighters")[0]);
        assertEquals(5, phone.ints("fighters")[1]);
        assertEquals(2, phone.get("fighterCount"));
        // While the duel is being set up, player 2 keeps clear of the row that player 1 is on.
        player2StepsAsideFrom(() -> phone.ints("playerY")[1] >> 7);
        phone.tickUntil(() -> phone.get("gameState") == 2, 110);
        assertEquals("the pair faces off on one row", phone.ints("playerY")[1], phone.ints("playerY")[5]);
        assertEquals(0, phone.get("duelPhase"));
    }

    @Test
    public void theFighterGuardsChargesAndPunchesHarderTheLongerFireIsHeld() throws Exception {
        tackleIntoADuel();
        fight();
        phone.screen.handleKeyPressed('4', 0);
        assertTrue(flags("blocking")[1]);
        phone.screen.handleKeyReleased('4', 0);
        assertFalse(flags("blocking")[1]);
        phone.screen.handleKeyPressed('5', 0);
        // Fire is held until attackTimer passes 1500, which charges a strong punch.
        phone.tickUntil(() -> phone.ints("attackTimer")[1] > 1500, 60);
        phone.screen.handleKeyReleased('5', 0);
        phone.tick(40);
        int strong = phone.ints("attackPower")[1];
        // Once the first punch has run out, a short press of two frames, 80 ms, makes a weaker
        // punch to compare with.
        phone.tickUntil(() -> phone.ints("attackTimer")[1] == 0, 20);
        phone.screen.handleKeyPressed('5', 0);
        phone.tick(40);
        phone.tick(40);
        phone.screen.handleKeyReleased('5', 0);
        phone.tick(40);
        assertTrue(strong > phone.ints("attackPower")[1]);
        assertTrue("hits score fight points", phone.get("duelPoints") > 0);
        assertTrue(health()[5] < 60);
    }

    @Test
    public void aGuardCutsAHitToFour() throws Exception {
        tackleIntoADuel();
        fight();
        flags("blocking")[1] = true;
        phone.ints("attackTimer")[1] = 0;
        // The opponent's punch lands on the next frame with power 30, and with the guard up player
        // 1 loses only 4 health.
        phone.ints("attackTimer")[5] = 260;
        phone.ints("attackPower")[5] = 30;
        int before = health()[1];
        phone.tick(40);
        assertEquals(before - 4, health()[1]);
    }

    @Test
    public void aKnockOutEndsTheDuelAndThePlayerIsCarriedOff() throws Exception {
        tackleIntoADuel();
        fight();
        // With 1 health left, the punch on the next frame knocks player 5 out, which ends the
        // fight (duelPhase 2) and scores 100.
        health()[5] = 1;
        phone.ints("attackTimer")[1] = 260;
        phone.ints("attackPower")[1] = 30;
        phone.tick(40);
        assertEquals(0, health()[5]);
        assertEquals(2, phone.get("duelPhase"));
        assertEquals("+100 for a knock-out", 100, phone.get("duelPoints"));
        phone.tick(40);
        assertTrue("the result text", java.util.Arrays.asList((String[]) phone.array("lines")).contains("Duel won!"));
        phone.tickUntil(() -> phone.get("duelPhaseTime") > 2000, 60);
        phone.key('5');
        // gameState 6 is the carrying-off, and focusIndex follows player 5, the one who was
        // knocked out.
        assertEquals(6, phone.get("gameState"));
        assertEquals(5, phone.get("focusIndex"));
        // Player 2 also keeps clear of the stretcher's row.
        player2StepsAsideFrom(() -> phone.get("stretcherY") >> 7);
        int stretcher = phone.get("stretcherX");
        phone.tick(40);
        assertTrue("the stretcher moves", phone.get("stretcherX") > stretcher);
        phone.tickUntil(() -> phone.get("stateTime") > 2000, 60);
        phone.key('5');
        assertEquals("back to a kick-off", 3, phone.get("gameState"));
    }

    @Test
    public void aSideWithNobodyLeftLoses() throws Exception {
        // All of the other side is knocked out: players 5 to 7 are also taken off, and player 4's
        // health drops to 0.
        for (int p = 5; p < 8; p++) {
            health()[p] = 0;
            flags("onPitch")[p] = false;
        }
        health()[4] = 0;
        phone.tickUntil(() -> phone.get("gameState") == 6, 5);
        phone.tickUntil(() -> phone.get("stateTime") > 2000, 60);
        phone.key('5');
        // After the carrying-off the match goes straight to full time, with the left side as the
        // winner.
        assertEquals(5, phone.get("gameState"));
        assertTrue(phone.get("leftWon") == 1);
    }

    @Test
    public void aDrawAtFullTimeIsFoughtOutByThePlayersStillStanding() throws Exception {
        phone.set("period", 1);
        phone.set("clockMinutes", 0);
        phone.set("clockSeconds", 1);
        health()[2] = 0;
        flags("onPitch")[2] = false;
        phone.tickUntil(() -> phone.get("gameState") == 1, 30);
        // Six fighters make three pairs, each of them one left player against one right player.
        assertEquals("three pairs", 6, phone.get("fighterCount"));
        int[] pairs = phone.ints("fighters");
        assertEquals(0, pairs[0]);
        assertEquals(4, pairs[1]);
        // Player 2 is out, so player 3 is the third left fighter, at pairs[4].
        assertEquals("the knocked-out player is skipped", 3, pairs[4]);
        phone.tickUntil(() -> phone.get("gameState") == 2, 110);
        int[] x = phone.ints("playerX");
        int[] y = phone.ints("playerY");
        // 35 * 3 / 2 is 52 and 35 * 5 / 4 is 43, so pair 2 stands 9 pixels (9 << 7) below pair 1;
        // the shift comes after the subtraction.
        assertEquals("pair 2 stands 3/2 - 5/4 rows below pair 1", 35 * 3 / 2 - 35 * 5 / 4 << 7, y[pairs[2]] - y[pairs[0]]);
        // The start is three 35-pixel cells left of pair 1's x, but at least 32; pair 3 stands one
        // cell to the right of it.
        assertEquals("pair 3 one cell right of the start", Math.max(x[pairs[0]] - (3 * 35 << 7), 32 << 7) + (35 << 7), x[pairs[4]]);
        fight();
        health()[4] = 1;
        phone.ints("attackTimer")[0] = 260;
        phone.ints("attackPower")[0] = 30;
        phone.tick(40);
        assertEquals(2, phone.get("duelPhase"));
        assertTrue(phone.get("leftWon") == 1);
        assertFalse(phone.get("rightWon") == 1);
    }
}

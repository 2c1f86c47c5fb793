import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleScreen extends GameScreen {
    /**
     * Set when the player backs out of the mode list or leaves the results or cup-won screen;
     * isGameOver reports it, and computeScore returns 0 while it is true.
     */
    private boolean cancelled = false;
    /**
     * Makes the AI log line print only on the first frame that runs AI; nothing resets it
     * afterwards.
     */
    private boolean aiLogged = false;
    /**
     * Reported by isMenuShown. It turns true when a cup save is found in onEnter or when the intro
     * phase 5 is requested, and false after backing out, leaving a screen or resetState.
     */
    private boolean active;
    /** Tilamuuttuja, -1 = ei tilaa. */
    private int phase = -1;
    /**
     * Milliseconds spent in the current phase. setState and each phase switch zero it, and phase 1
     * paces the match load against it.
     */
    private int phaseTime = 0;
    /** Tila, johon viimeksi siirryttiin. */
    private int nextPhase;
    /** Pelin moodi: 0 tai 1, valitaan valikosta. */
    private int gameMode;
    /**
     * Lets drawLoading paint the sky background only once per loading phase; setState and
     * setMatchState clear it so the next screen paints it again.
     */
    private boolean skyPainted = false;
    /**
     * Shirt index 0..7 picked in list phase 3 for the home side; it selects the home colours,
     * badge and shirt icon and is stored in the cup save.
     */
    private int playerTeam;
    /**
     * Shirt index of the away side. Both the opponent list and loadCupLadder skip playerTeam when
     * mapping an index, so a chosen opponent never wears the home shirt.
     */
    private int opponentTeam;
    // Sine values for 0..90 degrees, scaled
    private int[] sineTable;
    /**
     * Load step of phase 1, raised by 10 per step from 0 to 100. Each loader receives it as its
     * step argument, and drawLoadBar shows it as a percentage of the bar.
     */
    private int fadeLevel;
    /**
     * Match result for the home (left) and away (right) side. Both are cleared at match load, and
     * every place that sets one clears the other, so at most one is true.
     */
    private boolean leftWon;
    private boolean rightWon;
    /**
     * Map position in pixels of the knock-out sprite, with koMarkerTimer counting its 8000 ms
     * down. damagePlayer always places a new marker; updateKnockout only places one while none is
     * running.
     */
    private int koMarkerX;
    private int koMarkerY;
    private int koMarkerTimer;
    /**
     * Font captured by setTextArea; wrapLine measures with it and paintText draws with it, so
     * wrapping and drawing agree even if the Graphics font changes later.
     */
    private Font font;
    /** Jos true, tekstialuetta ei täytetä uudelleen. */
    private boolean textFilled = false;
    /**
     * Per-frame colour rectangle table for the base frames, four shorts per frame (x, y, width,
     * height) relative to the sprite's top-left; drawColoredUnit fills it last, in shade level 1.
     */
    private short[] secondaryShadeRects = null;
    /**
     * Next gameplay tip to show; hasTipsLeft accepts 0..4, drawMessages advances it, and it
     * travels in the cup save.
     */
    private int tipIndex;
    /**
     * Looping clocks: animClock wraps at 2000 ms and paces item frames and cheering, anim wraps at
     * 1000 ms and paces the stretcher frames.
     */
    private int animClock = 0;
    private int anim = 0;
    /**
     * Duel line-up read in pairs: even entries are home players and odd entries their away
     * opponents. fighters[0] and fighters[1] are the pair whose health ends the round and whose
     * bars the duel overlay shows.
     */
    private int[] fighters;
    /**
     * Number of fighters entries that form full pairs; it is only set to 2 or raised by 2 from 0,
     * so it is always even.
     */
    private int fighterCount;
    /**
     * charging holds a duel fighter's attack button and blocking its guard; initFight clears both
     * for every player.
     */
    private boolean[] charging;
    private boolean[] blocking;
    /**
     * Stretcher position in raw units. stretcherY is copied from the downed player's playerY by
     * focusPlayer and nothing else changes it while the player is carried.
     */
    private int stretcherX;
    private int stretcherY;
    /**
     * Milliseconds the stretcher still waits beside the downed player; focusPlayer sets it to
     * 1000.
     */
    private int stretcherWait;
    /**
     * Ball top-left in the same raw units as playerX.
     */
    private int ballXRaw;
    private int ballYRaw;
    // 1 = blink home units, 2 = blink away units
    private int goalCelebration;
    private int ballStartX;
    private int ballStartY;
    /**
     * Ball velocity on the scale of dirOffsetX, capped per axis by maxBallSpeed; updatePhysics
     * scales it down as flightTime runs out.
     */
    private int ballVx;
    private int ballVy;
    /**
     * Height of the loose ball above ground; ballVz is its vertical speed. drawBall lifts the
     * sprite by it and uses larger sprites when it is high.
     */
    private int ballZ;
    private int ballHeight;
    /**
     * ballHeld says a player carries the ball and ballHolder names that player; ballHolder keeps
     * its last value after the ball is released.
     */
    private boolean ballHeld;
    private int ballHolder;
    /**
     * Milliseconds left in the current kick. The ball's effective speed is its velocity times
     * flightTime / flightDuration, so it slows linearly and stops when flightTime reaches 0.
     */
    private int flightTime;
    /**
     * While nonzero, checkControlSwitch does not hand control to a nearer team-mate. A pass sets
     * it to the flight duration; it only counts down while the ball is loose and is zeroed
     * whenever the ball is held.
     */
    private int switchLock;
    private int flightDuration;
    /**
     * The player who last kicked or lost the ball. While kickerLock is above 0 that player cannot
     * catch, deflect or regain it; kickerLock starts at 2400000 / flightTime, e.g. 800 ms for a
     * 3000 ms flight.
     */
    private int lastKicker;
    private int kickerLock;
    /**
     * Set to half the flight time on a shot. While it runs only slot 0 players can catch the ball,
     * on a 3 in 4 roll, and everyone else in reach only deflects it.
     */
    private int shotTimer;
    /**
     * Per-axis speed cap of the loose ball, at most 6 * dirOffsetX(2), which is 3684.
     */
    private int maxBallSpeed;
    /**
     * Spin acceleration spread over the flight and added to the velocity; launch sets it and wall
     * bounces flip the matching component.
     */
    private int ballSpinX;
    private int ballSpinY;
    // Positions are fixed-point values shifted left by 7
    private int[] playerX;
    /**
     * Same raw units as playerX; the y value also decides drawing depth in drawUnits.
     */
    private int[] playerY;
    /**
     * Direction each sprite is drawn facing, 0..7 clockwise from north; updateAgent turns it
     * toward moveDirection one step per 120 ms.
     */
    private int[] facing;
    private int[] lastX;
    private int[] lastY;
    /**
     * Direction each player wants to move, 0..7 clockwise from north. setDirection writes it, and
     * it aims kicks, the sector searches and the AI's facing tests.
     */
    private int[] moveDirection;
    /**
     * Run-animation clock 0..599 ms; drawUnit splits it into four 150 ms steps.
     */
    private int[] unitRunTime;
    /**
     * Milliseconds of speed-up left from items 2 and 3. While positive, target speed rises by half
     * on x and by 30 percent on y, acceleration doubles and shot charging runs twice as fast.
     */
    private int[] buffTimers;
    private int[] playerStamina;
    private int[] playerSkill;
    /**
     * Hit points; isAlive treats 0 as down everywhere. maxHealth is 150 for slot 0 and 100 for the
     * others, set at each period start.
     */
    private int[] health;
    private int[] maxHealth;
    /**
     * Slide time left: 1400 ms for a tackle and 500 ms after a kick. During a slide the player
     * cannot steer and its speed fades with the time left.
     */
    private int[] slideTimer;
    /**
     * Milliseconds a hit player lies down, set to 2000 by damagePlayer; a player with a running
     * stunTimer is skipped by collisions, ball contacts and AI decisions.
     */
    private int[] stunTimer;
    /**
     * Tackle protection after a slot 0 player takes the ball or after anyone gets up; isTackleable
     * is false while it runs.
     */
    private int[] grabTimer;
    private int[] tackleCooldown;
    /**
     * Milliseconds before a holder can lose the ball by contact; AI holders in role 0 also start a
     * kick once it reaches 0.
     */
    private int[] holdTimer;
    /**
     * Speed each player accelerates toward, written by setDirection; updateAgent moves velocityX
     * and velocityY toward it every frame.
     */
    private int[] targetVelocityX;
    private int[] targetVelocityY;
    private int[] velocityX;
    private int[] velocityY;
    /**
     * Raw top-left point the AI walks toward; updateMovement turns the remaining gap into key
     * presses.
     */
    private int[] targetX;
    private int[] kickState;
    private int[] targetY;
    private int[] homeX;
    /**
     * 64 hit particles, eight per player: player p owns slots 8p to 8p + 7. Positions are raw
     * units and velocities raw units per second.
     */
    private boolean[] particleActive;
    private int[] particleX;
    private int[] particleY;
    private int[] particleVx;
    private int[] particleVy;
    /**
     * Becomes false once a downed player has been carried off; such a player no longer calls the
     * stretcher and no longer counts for its side in endStretcher.
     */
    private boolean[] onPitch;
    /** Ruudun leveys */
    private int cellWidth;
    /**
     * Two floating label slots written round-robin by queueEvent. An anchor of -1 ties the label
     * to the ball instead of a player, and the timer counts 1200 ms down.
     */
    private int[] eventAnchors;
    private int[] eventTimers;
    private int[] eventSprites;
    /**
     * Cup ladder scroll in thousandths of an icon step; loadCupLadder starts it at 6000 and
     * scrollCupLadder lowers it by one per millisecond down to 1000 * cupRound.
     */
    private int ladderScroll;
    /**
     * Index of the current cup opponent: -1 before the first cup match, raised by one at each
     * ladder load. Winning a match while it is 6 leads to the cup-won screen.
     */
    private int cupRound;
    /**
     * Set by loadGame when a valid cup record was kept.
     */
    private boolean hasSavedCup = false;
    /**
     * Tells resumeGame to reload the save and jump to the ladder; it is cleared after one use.
     */
    private boolean resumeSavedCup = false;
    /**
     * 0..3999 ms timer that only runs during a goal celebration; drawGoalBanner takes the wave
     * phase from it.
     */
    private int celebrationTime = 0;
    /**
     * Four pickup items in map pixels; items 0 and 1 restore health, items 2 and 3 start a
     * speed-up.
     */
    private boolean[] itemActive;
    private int[] itemX;
    private int[] itemY;
    // per-player key flags
    private boolean[] keyDown;
    private boolean[] keyLeft;
    private boolean[] keyUp;
    private boolean[] keyRight;
    private boolean[] keyUpRight;
    private boolean[] keyDownLeft;
    private boolean[] keyUpLeft;
    private boolean[] keyDownRight;
    /**
     * Cup points carried between matches; loadGame fills it from the save and drawResults replaces
     * it with the total it shows.
     */
    private int cupPoints;
    /** Tilanne: indeksi 0 ja 1 */
    private int[] score;
    /**
     * 0 in the first period and 1 in the second; resetMatch sets it.
     */
    private int period;
    /**
     * Match clock counting down; clockAccumulator holds the milliseconds not yet taken off
     * clockSeconds.
     */
    private int clockMinutes;
    private int clockSeconds;
    private int clockAccumulator;
    /**
     * Player the stretcher is carrying, set by focusPlayer.
     */
    private int focusIndex;
    /**
     * Per-frame contact flags from resolveCollisions, cleared at the start of each match step and
     * used to grow touchTime.
     */
    private boolean[] collided;
    /**
     * Damage the next tackle contact deals: 40 when a slide starts, 0 after a kick or once it has
     * landed.
     */
    private int[] slideDamage;
    /**
     * Asks updateAgent to start a tackle slide. The fire key and the AI set it; it stays until a
     * slide starts, fire is released or the player's input is reset.
     */
    private boolean[] tackleRequest;
    private boolean switchPending;
    /**
     * Shot charge in milliseconds, 0..1200, filled while the holder's kickState is 1; it decides
     * the kick's speed, spin and flight time.
     */
    private int shotCharge;
    // --- balls & court ---
    private int bottomY;
    /**
     * Countdown before the HUD strip is repainted. drawHud draws when it is 0 and re-arms it to
     * 2500, and score, clock and state changes zero it.
     */
    private int hudTimer;
    /**
     * Shared generator reseeded in onEnter; randomInt draws from it.
     */
    private static Random random;
    // Kuvat
    private Image menuBall = null;
    private Image vsImage = null;
    private Image spriteSheet = null;
    private Image shirtIcons = null;
    private Image[] teamIcons;
    private Image[] cupIcons;
    /**
     * Home player the keys steer; every assignment picks one of 0..3.
     */
    private int controlledPlayer = 0;
    /**
     * Set by any key press and cleared when control moves; while false, a controlled player who
     * gains the ball is pointed up the field automatically.
     */
    private boolean inputDirty = false;
    /**
     * Match sub-state in phase 0: 0 play with the clock running, 1 the four-second lead-in to a
     * duel, 2 the duel, 3 waiting for the kick-off key, 4 after the first period, 5 match decided,
     * 6 stretcher carrying a downed player.
     */
    private int gameState;
    /**
     * Milliseconds since the last setMatchState, capped at 20000; key handling and the AI wait on
     * it before acting.
     */
    private int stateTime;
    /**
     * List shown in phases 2 to 4, built by openList and emptied by clearList.
     */
    private List menuList = null;
    public static Command backCommand;
    /**
     * Per-side reaction time in ms: 800 for home, from difficulty for away. The AI uses it as a
     * floor for the frame time in its random rolls, and field players wait up to twice it between
     * decisions.
     */
    private int[] teamReaction;
    /**
     * Per-side tactic 0..2 read by formationRole: 0 at kick-off, then while the ball is held 2 for
     * the holder's side past its y line and 1 in every other case.
     */
    private int[] teamStance;
    /**
     * Milliseconds an AI player waits before its next decision; every setMatchState zeroes it.
     */
    private int[] thinkTimer;
    /**
     * Milliseconds a player has stayed in contact with others, capped at 10000; above 1200 the AI
     * stops walking to its current target and picks a new spot.
     */
    private int[] touchTime;
    private int[] shirtColors;
    private int[] hairColors;
    /**
     * Duel sub-phase: 0 intro text, 1 fighting, 2 result. duelPhaseTime times the current
     * sub-phase and duelClock the 20 s fight, both capped at 20000.
     */
    private int duelPhase;
    private int duelPhaseTime;
    private int duelClock;
    /**
     * Opponent strength 0..6 set at match load; it scales AI leads and the pass, clear and tackle
     * rolls.
     */
    private int difficulty;
    /**
     * Height of a knocked-out fighter in raw units; drawUnit raises the sprite by it during the
     * duel.
     */
    private int[] posZ;
    /**
     * hitTimer shows the hit sprite for 300 ms after a fighter is struck.
     */
    private int[] hitTimer;
    /**
     * Drives a fighter's attack: 0 idle, 500..2000 while charging, 499 down to 0 for the swing.
     */
    private int[] attackTimer;
    private int[] attackPower;
    /**
     * Flight speed of a knocked-out fighter on x and in height.
     */
    private int[] knockbackX;
    private int[] knockbackZ;
    /** Ruudun korkeus */
    private int cellHeight;
    /**
     * Points earned in duels; shown on the results panel and in the HUD total.
     */
    private int duelPoints;
    /**
     * Text box geometry from setTextArea in screen pixels; boxFramed adds the dark frame.
     */
    private boolean boxFramed;
    private int boxX;
    private int boxY;
    // sprite sheet rectangles: x, y, width, height per sprite
    private short[] spriteRects = null;
    // per-frame draw offsets (x, y) for frames below 100
    private short[] frameOffsets = null;
    private short[] secondaryRects = null;
    private short[] primaryShadeRects = null;
    private short[] extPrimaryShadeRects = null;
    /**
     * Size of sprite 77, the first map tile; initFight derives the side margin from tileWidth.
     */
    private int tileHeight;
    private int tileWidth;
    /**
     * True when the last state change stored a new high score.
     */
    private boolean newRecord = false;
    /**
     * Size of the base ball sprite 0; used to centre the ball on players and in the wall and reach
     * tests.
     */
    private int ballWidth;
    /**
     * Icon above a player: iconTimer counts 2000 ms down and iconType 1 shows sprite 13, any other
     * type sprite 71.
     */
    private int[] iconType;
    private int[] iconTimer;
    /**
     * Points from tackles and goals, reset when a match starts and summed with duelPoints in the
     * HUD and results.
     */
    private int tacklePoints;
    private int goalPoints;
    private int elapsedFrames = 0;
    private int boxHeight;
    private short[] primaryRects = null;
    // per-frame draw offsets (x, y) for frames from 100 on
    private short[] extFrameOffsets = null;
    private short[] extSecondaryRects = null;
    /**
     * Height of the font last set by useSmallFont or useNormalFont; text layout and centring read
     * it.
     */
    private int fontHeight;
    // Scroll and drag helpers
    private int cameraXRaw;
    private int cameraYRaw;
    /**
     * Camera velocity on each axis in updateCamera's units; capped there and zeroed at kick-off.
     */
    private int dragX;
    private int dragY;
    /**
     * Top-left pixel the camera heads for, so that the followed point sits at x 88 and half the
     * playfield height down.
     */
    private int viewTargetX;
    private int viewTargetY;
    private int ballVz;
    private int[] stunTimers;
    private int[] owner;
    private int[] handPlayed;
    private int[] turnTime;
    private boolean[] markerVisible;
    /**
     * Banner effect for a goal celebration; checkBoundary sets 2, the only effect drawGoalBanner
     * draws.
     */
    private int goalBanner = 0;
    private boolean bidOpen;
    /**
     * Three chevron frames side by side: paintText draws frame 1 at the top when lines lie above,
     * and frame 0 or 2 at the bottom depending on whether lines lie below.
     */
    private Image arrowImage = null;
    private boolean needRefresh = false;
    private int[] handBonus;
    private short[] extPrimaryRects = null;
    private short[] extSecondaryShadeRects = null;
    /**
     * Per-player draw flag, all true from onEnter; drawUnits skips a player whose flag is false.
     */
    private boolean[] unitVisible;
    /**
     * Colour index per text line, parallel to lines.
     */
    private int[] lineColors = new int[100];
    /**
     * Raw ball position at the end of the last physics step; the pixel stepping interpolates from
     * it toward the new end point.
     */
    private int lastBallX;
    /**
     * Top field edge in pixels; outside the goal mouth the ball bounces off it, inside the mouth a
     * ball above it is in the top goal.
     */
    private static final int FIELD_Y = 64;
    /**
     * Eight players: 0..3 home and 4..7 away, with index mod 4 as the slot.
     */
    private static final int NUM_PLAYERS = 8;
    /**
     * Map width in pixels; the map is 256 x 512 and the view 176 wide.
     */
    private static final int COURT_WIDTH = 256;
    private int lastBallY;
    /**
     * Next slot queueEvent writes, alternating 0 and 1.
     */
    private int eventWriteIndex = 0;
    /**
     * Points written into the save; loadGame reads the stored value back into cupPoints, not into
     * this field.
     */
    private int cupPointsToSave;
    /**
     * Pending page scroll from the keys, -1 up or 1 down; updateScroll applies and clears it on
     * the next tick.
     */
    private int scrollDelta;
    private int wrapWidth;
    private int boxWidth;
    /**
     * Number of wrapped lines in lines; visibleLines of them fit in the box, starting at topLine.
     */
    private int lineCount = 0;
    private String[] lines = new String[100];
    private int visibleLines;
    private int topLine;

    /**
     * Allocates every per-player, per-side, item, particle and event array, loads the sprite and
     * frame tables, reads the cup save and builds the sine table; nearly every other method
     * indexes these arrays.
     */
    public void onEnter(Object param) {
        super.onEnter(param);
        // Reseeded on each entry, so the random rolls differ between runs.
        random = new Random(System.currentTimeMillis());
        teamIcons = new Image[8];
        cupIcons = new Image[3];
        // Must come before bottomY is computed below, which reads sprite 51's height from the
        // table loaded here.
        loadResources();
        try {
            // Any exception is swallowed, leaving hasSavedCup as it was, false on a first entry.
            loadGame("CupSave");
        } catch (Exception e) {}
        if (hasSavedCup) {
            active = true;
            resumeSavedCup = true;
        } else {
            active = false;
            resumeSavedCup = false;
        }
        // The playfield ends where the HUD strip, sprite 51, begins at the bottom of the 182 px
        // screen.
        bottomY = 182 - heightOf(51);
        sineTable = new int[91];
        itemActive = new boolean[4];
        itemX = new int[4];
        itemY = new int[4];
        onPitch = new boolean[NUM_PLAYERS];
        fighters = new int[NUM_PLAYERS];
        facing = new int[NUM_PLAYERS];
        playerStamina = new int[NUM_PLAYERS];
        buffTimers = new int[NUM_PLAYERS];
        playerSkill = new int[NUM_PLAYERS];
        collided = new boolean[NUM_PLAYERS];
        moveDirection = new int[NUM_PLAYERS];
        charging = new boolean[NUM_PLAYERS];
        blocking = new boolean[NUM_PLAYERS];
        keyDown = new boolean[NUM_PLAYERS];
        keyLeft = new boolean[NUM_PLAYERS];
        keyUp = new boolean[NUM_PLAYERS];
        keyRight = new boolean[NUM_PLAYERS];
        keyUpRight = new boolean[NUM_PLAYERS];
        keyDownLeft = new boolean[NUM_PLAYERS];
        keyUpLeft = new boolean[NUM_PLAYERS];
        keyDownRight = new boolean[NUM_PLAYERS];
        slideDamage = new int[NUM_PLAYERS];
        tackleRequest = new boolean[NUM_PLAYERS];
        playerX = new int[NUM_PLAYERS];
        playerY = new int[NUM_PLAYERS];
        holdTimer = new int[NUM_PLAYERS];
        particleActive = new boolean[64];
        particleX = new int[64];
        particleY = new int[64];
        particleVx = new int[64];
        particleVy = new int[64];
        unitRunTime = new int[NUM_PLAYERS];
        health = new int[NUM_PLAYERS];
        maxHealth = new int[NUM_PLAYERS];
        slideTimer = new int[NUM_PLAYERS];
        stunTimer = new int[NUM_PLAYERS];
        grabTimer = new int[NUM_PLAYERS];
        tackleCooldown = new int[NUM_PLAYERS];
        lastX = new int[NUM_PLAYERS];
        lastY = new int[NUM_PLAYERS];
        velocityX = new int[NUM_PLAYERS];
        velocityY = new int[NUM_PLAYERS];
        targetVelocityX = new int[NUM_PLAYERS];
        targetVelocityY = new int[NUM_PLAYERS];
        homeX = new int[NUM_PLAYERS];
        targetX = new int[NUM_PLAYERS];
        kickState = new int[NUM_PLAYERS];
        targetY = new int[NUM_PLAYERS];
        touchTime = new int[NUM_PLAYERS];
        thinkTimer = new int[NUM_PLAYERS];
        shirtColors = new int[NUM_PLAYERS];
        hairColors = new int[NUM_PLAYERS];
        teamStance = new int[2];
        teamReaction = new int[2];
        posZ = new int[NUM_PLAYERS];
        hitTimer = new int[NUM_PLAYERS];
        attackTimer = new int[NUM_PLAYERS];
        attackPower = new int[NUM_PLAYERS];
        knockbackX = new int[NUM_PLAYERS];
        knockbackZ = new int[NUM_PLAYERS];
        iconType = new int[NUM_PLAYERS];
        iconTimer = new int[NUM_PLAYERS];
        turnTime = new int[NUM_PLAYERS];
        stunTimers = new int[NUM_PLAYERS];
        owner = new int[NUM_PLAYERS];
        handPlayed = new int[NUM_PLAYERS];
        handBonus = new int[NUM_PLAYERS];
        markerVisible = new boolean[NUM_PLAYERS];
        unitVisible = new boolean[NUM_PLAYERS];
        for (int p = 0; p < NUM_PLAYERS; p++) {
            unitVisible[p] = true;
        }
        score = new int[2];
        eventSprites = new int[2];
        eventTimers = new int[2];
        eventAnchors = new int[2];
        // Shared by every list openList builds; it is static, so each entry replaces it.
        backCommand = new Command(getString(5), Command.BACK, 2);
        // Fixed-point sine table for 0..90 degrees, built by incremental rotation
        int scale = 32768;
        int shift = 15;
        int degrees = 360;
        int sin = 0;
        int cos = scale;
        // Evaluates to 571, one degree in radians times 32768; the intermediate product stays
        // below the int limit.
        int step = 2 * scale * 31415 / degrees / 10000;
        for (int deg = 0; deg <= 90; deg++) {
            // Shifting right by 7 leaves a scale of 256, so sineTable[90] comes out near 256, the
            // peak drawGoalBanner divides by.
            sineTable[deg] = sin >> 7;
            // Each pass rotates the (cos, sin) pair by one degree, sin being updated from the cos
            // already rotated.
            cos -= sin * step >> shift;
            sin += cos * step >> shift;
        }
    }

    /**
     * Loader for the results phase: at step 0 it starts win or lose music from leftWon, and at
     * step 30 it loads the panel ball picture if it is missing.
     */
    public void loadResults(int step) {
        // tick passes fadeLevel as step, so this test is the same as step == 0.
        if (fadeLevel == 0) {
            if (leftWon) {
                AudioPlayer.playWinMusic();
                return;
            }
            AudioPlayer.playLoseMusic();
            return;
        }
        if (step == 30 && menuBall == null) {
            try {
                menuBall = Image.createImage("/menu_ball.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Loader for the cup-won phase; only step 30 does work, loading the panel ball picture.
     */
    public void loadCupWon(int step) {
        if (fadeLevel != 0 && step == 30 && menuBall == null) {
            try {
                menuBall = Image.createImage("/menu_ball.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Loader for the cup ladder phase; steps 0, 30 and 70 do work.
     */
    public void loadCupLadder(int step) {
        switch (step) {
            case 0:
                // Pick the next opponent, skipping the player's own team
                cupRound++;
                opponentTeam = cupRound;
                if (opponentTeam >= playerTeam) {
                    opponentTeam++;
                }
                // Starts the row six icon steps back; scrollCupLadder rolls it in until the
                // current opponent reaches the VS corner.
                ladderScroll = 6000;
                return;
            case 30:
                // Repeats the load up to nine times while it keeps failing; after a success the
                // null check makes the remaining passes do nothing.
                for (int attempt = 0; attempt < 9; attempt++) {
                    try {
                        if (shirtIcons == null) {
                            shirtIcons = Image.createImage("/shirt_icons.png");
                        }
                    } catch (Exception e) {}
                }
                return;
            case 70:
                try {
                    if (menuBall == null) {
                        menuBall = Image.createImage("/menu_ball.png");
                    }
                    if (vsImage == null) {
                        vsImage = Image.createImage("/vs.png");
                    }
                    return;
                } catch (Exception e) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Loader for the intro phase: step 0 restarts the menu music and step 30 loads the panel ball
     * picture.
     */
    public void loadIntro(int step) {
        if (step == 0) {
            AudioPlayer.stopMusic();
            AudioPlayer.playMenuMusic();
            return;
        }
        if (step == 30 && menuBall == null) {
            try {
                menuBall = Image.createImage("/menu_ball.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Frame update, synchronized with drawing and key handling. It advances the animation clocks
     * and text scroll, then runs the current phase's work; phases 2 to 4 have no case, since in
     * them the List from openList takes input through commandAction.
     */
    public synchronized void tick(int dt, int ctx) {
        animClock = (animClock + dt) % 2000;
        anim = (anim + dt) % 1000;
        updateScroll();
        phaseTime += dt;
        // phaseTime is capped at 40 s, so a long stay in one phase cannot overflow it.
        if (phaseTime > 40000) {
            phaseTime = 40000;
        }
        switch (phase) {
            case 0:
                // Counted down only here in phase 0; drawHud repaints when it reaches 0.
                hudTimer = decayTowardZero(hudTimer, dt);
                // In state 2 only the fighterCount fighters are stepped, and the normal match
                // update is skipped.
                if (gameState == 2) {
                    for (int index = 0; index < fighterCount; index++) {
                        updateRound(dt, index);
                    }
                    updateDuelClock(dt);
                    return;
                }
                updateMatch(dt);
                return;
            case 1:
                // Fade step: prepare the next phase a bit at a time, then switch to it
                if (phaseTime < fadeLevel * 30 && nextPhase == 0) {
                    break;
                }
                // Each loader sees fadeLevel 0, 10, ..., 100 exactly once, the step-100 call
                // coming just before the switch below.
                switch (nextPhase) {
                    case 0:
                        loadMatch(fadeLevel);
                        break;
                    case 2:
                        openList(fadeLevel, 2);
                        break;
                    case 3:
                        openList(fadeLevel, 3);
                        break;
                    case 4:
                        openList(fadeLevel, 4);
                        break;
                    case 5:
                        loadIntro(fadeLevel);
                        break;
                    case 6:
                        loadCupLadder(fadeLevel);
                        break;
                    case 7:
                        loadResults(fadeLevel);
                        break;
                    case 8:
                        loadCupWon(fadeLevel);
                        break;
                    default:
                        break;
                }
                // phaseTime restarts so the new phase measures from its own start.
                if (fadeLevel >= 100) {
                    fadeLevel = 100;
                    phase = nextPhase;
                    phaseTime = 0;
                    return;
                }
                fadeLevel += 10;
                return;
            case 5:
                updateIntro(dt);
                return;
            case 6:
                scrollCupLadder(dt);
                return;
            case 7:
                updateResults(dt);
                return;
            case 8:
                updateCupWon(dt);
                break;
            default:
                break;
        }
    }

    public void updateCupWon(int dt) {}

    public void updateIntro(int dt) {}

    public void updateResults(int dt) {}

    /**
     * Moves the keys to another home player when the controlled one is down, is the slot 0 player
     * without the ball, is more than 48 px from the ball while a team-mate is more than 32 px
     * nearer and switchLock is 0, or when a different home player holds the ball.
     */
    public void checkControlSwitch() {
        int ownerIsHome = ballHeld && isHomeTeam(ballHolder) && controlledPlayer != ballHolder ? 1 : 0;
        boolean alive = isAlive(controlledPlayer);
        int idle = getSlot(controlledPlayer) == 0 && !hasBall(controlledPlayer) ? 1 : 0;
        int closerFound = 0;
        int closest = controlledPlayer;
        // The 32 px bias keeps control from flicking between similar distances; e.g. at 100 px a
        // team-mate at 60 qualifies, one at 70 does not.
        int closestDistance = distanceToBall(controlledPlayer) - 32;
        if (switchLock == 0) {
            // Searches the four home players, slot 0 included, although selectControlledPlayer
            // never picks slot 0 by distance.
            for (int p = 0; p < 4; p++) {
                if (p != controlledPlayer && isAlive(p) && distanceToBall(p) < closestDistance) {
                    closestDistance = distanceToBall(p);
                    closest = p;
                }
            }
            if (distanceToBall(controlledPlayer) > 48 && closest != controlledPlayer) {
                closerFound = 1;
            }
        }
        if (!alive || idle != 0 || closerFound != 0 || ownerIsHome != 0) {
            selectControlledPlayer(true);
        }
    }

    /**
     * Chooses the home player to steer. Without force the current holder keeps control; otherwise,
     * unless a home player holds the ball, it takes the alive field player nearest the ball, and
     * with force and home possession it takes the holder. The new player then gets a starting
     * move.
     */
    public void selectControlledPlayer(boolean force) {
        int chosen = controlledPlayer;
        int bestDistance = 1000000;
        if (!force && ballHeld && ballHolder == controlledPlayer) {
            chosen = ballHolder;
        } else if (!force || !ballHeld || !isHomeTeam(ballHolder)) {
            // Slots 1..3 only, so slot 0 gets control only as the holder; a downed current choice
            // is replaced by the first alive candidate whatever its distance.
            for (int p = 1; p < 4; p++) {
                if ((p != controlledPlayer || force) && isAlive(p) && (distanceToBall(p) < bestDistance || !isAlive(chosen))) {
                    chosen = p;
                    bestDistance = distanceToBall(p);
                }
            }
        } else {
            chosen = ballHolder;
        }
        // The request is cleared even when control stays where it is.
        switchPending = false;
        // Control only moves while the screen phase is not 2.
        if (phase != 2 && chosen != controlledPlayer) {
            inputDirty = false;
            controlledPlayer = chosen;
            // A new holder is pointed up the field by activatePlayer, and stopped as well when the
            // holder is a slot 0 player.
            if (hasBall(controlledPlayer)) {
                activatePlayer(controlledPlayer);
                if (getSlot(ballHolder) == 0) {
                    velocityX[ballHolder] = 0;
                    velocityY[ballHolder] = 0;
                    targetVelocityX[ballHolder] = 0;
                    targetVelocityY[ballHolder] = 0;
                    kickState[ballHolder] = 0;
                    return;
                }
            } else {
                moveTo(controlledPlayer, getBallCenterX(), getBallCenterY());
                updateMovement(controlledPlayer, 200);
                updateDirection(controlledPlayer, 200);
                resetPlayer(controlledPlayer);
                if (getSlot(ballHolder) == 0) {
                    velocityX[controlledPlayer] = 0;
                    velocityY[controlledPlayer] = 0;
                    targetVelocityX[controlledPlayer] = 0;
                    targetVelocityY[controlledPlayer] = 0;
                }
            }
        }
    }

    public void activatePlayer(int player) {
        resetPlayer(player);
        keyUp[player] = true;
        updateDirection(player, 200);
        resetPlayer(player);
    }

    public void spawnItems(int dt) {
        if (dt == 0) {
            dt = 1;
        }
        int chance = 50000 / dt;
        for (int item = 0; item < 4; item++) {
            if (!itemActive[item] && randomInt(chance) == 0) {
                int placed = 0;
                // Retry until the item is not too close to any player
                while (placed == 0) {
                    placed = 1;
                    // Items start at x 32 and y 96 and must lie at least 32 from every player's
                    // centre. The loop repeats until a spot meets that.
                    itemX[item] = 32 + randomInt(192);
                    itemY[item] = 96 + randomInt(352);
                    itemActive[item] = true;
                    for (int p = 0; p < NUM_PLAYERS && placed != 0; p++) {
                        if (approxDistance(centerX(p) - itemX[item], centerY(p) - itemY[item]) < 32) {
                            placed = 0;
                        }
                    }
                }
            }
        }
    }

    public int findDownedPlayer() {
        int found = -1;
        for (int p = 0; p < NUM_PLAYERS; p++) {
            // Returns the first player who is out but still on the pitch, or -1 if there is
            // none. Setting p to NUM_PLAYERS ends the scan.
            if (!isAlive(p) && onPitch[p]) {
                found = p;
                p = NUM_PLAYERS;
            }
        }
        return found;
    }

    public void decayEventTimers(int dt) {
        for (int team = 0; team < 2; team++) {
            if (eventTimers[team] > 0) {
                eventTimers[team] -= dt;
                if (eventTimers[team] < 0) {
                    eventTimers[team] = 0;
                }
            }
        }
    }

    public void updateMatch(int dt) {
        decayEventTimers(dt);
        koMarkerTimer = decayTowardZero(koMarkerTimer, dt);
        if (goalCelebration != 0) {
            celebrationTime = (celebrationTime + dt) % 4000;
        }
        if (switchPending) {
            selectControlledPlayer(false);
        }
        if (gameState != 6 && findDownedPlayer() != -1) {
            focusPlayer(findDownedPlayer());
            setMatchState(6);
        }
        if (goalCelebration == 0 && gameState == 0) {
            spawnItems(dt);
            clockAccumulator += dt;
            while (clockAccumulator >= 1000) {
                if (clockMinutes > 0 || clockSeconds > 0) {
                    clockSeconds--;
                    hudTimer = 0;
                }
                clockAccumulator -= 1000;
            }
            while (clockSeconds < 0) {
                if (clockMinutes > 0) {
                    clockMinutes--;
                    hudTimer = 0;
                }
                clockSeconds += 60;
            }
            if (clockSeconds == 0 && clockMinutes == 0) {
                AudioPlayer.playWhistle();
                if (period == 0) {
                    setMatchState(4);
                } else {
                    if (score[0] > score[1]) {
                        leftWon = true;
                        rightWon = false;
                    } else if (score[0] < score[1]) {
                        leftWon = false;
                        rightWon = true;
                    }
                    if (leftWon != rightWon) {
                        setMatchState(5);
                    } else {
                        // Draw: pair up the remaining players of both sides for a fight
                        int slot = 0;
                        int homeSlot = 0;
                        int awaySlot = 4;
                        int homeTotal = 0;
                        int awayTotal = 0;
                        for (int p = 0; p < 4; p++) {
                            if (isAlive(p)) {
                                homeTotal += health[p];
                            }
                            if (isAlive(p + 4)) {
                                awayTotal += health[p + 4];
                            }
                        }
                        int homeAverage = homeTotal / 4;
                        int awayAverage = awayTotal / 4;
                        if (homeAverage < 1) {
                            homeAverage = 1;
                        }
                        if (awayAverage < 1) {
                            awayAverage = 1;
                        }
                        fighterCount = 0;
                        // fighters is filled home, away, home, away. fighterCount counts only
                        // full pairs. A home player without an away partner is written but not
                        // counted, and the loop stops.
                        for (int pair = 0; pair < 4; pair++) {
                            for (; homeSlot < 4 && !isAlive(homeSlot); homeSlot++) {}
                            if (homeSlot < 4) {
                                fighters[slot] = homeSlot;
                                health[homeSlot] = homeAverage;
                                slot++;
                            }
                            for (; awaySlot < NUM_PLAYERS && !isAlive(awaySlot); awaySlot++) {}
                            if (awaySlot < NUM_PLAYERS) {
                                fighters[slot] = awaySlot;
                                health[awaySlot] = awayAverage;
                                slot++;
                            }
                            if (homeSlot < 4 && awaySlot < NUM_PLAYERS) {
                                fighterCount += 2;
                                homeSlot++;
                                awaySlot++;
                            } else {
                                pair = 4;
                            }
                        }
                        setMatchState(1);
                    }
                }
            }
        }
        if (gameState == 6) {
            moveStretcher(dt);
        }
        // stateTime stops at 20 s. The only check below needs 4000 ms.
        if (stateTime < 20000) {
            stateTime += dt;
            if (stateTime > 20000) {
                stateTime = 20000;
            }
        }
        for (int p = 0; p < NUM_PLAYERS; p++) {
            collided[p] = false;
        }
        if (gameState != 2) {
            updatePhysics(dt);
        }
        if (gameState != 3 && gameState != 2) {
            if (!aiLogged) {
                System.out.println("playerAI + playerUpdate");
                aiLogged = true;
            }
            for (int p = 0; p < NUM_PLAYERS; p++) {
                if (isAlive(p)) {
                    if (controlledPlayer == p && !isInputLocked()) {
                        updateDirection(p, dt);
                    } else if (thinkTimer[p] == 0 && stunTimer[p] == 0 && isAlive(p) && slideTimer[p] == 0) {
                        updateDirection(p, dt);
                        updateAi(p, dt);
                        if (getSlot(p) != 0) {
                            thinkTimer[p] = randomInt(2 * teamReaction[getTeam(p)]);
                        }
                    }
                    if (gameState != 3 && gameState != 2) {
                        updateAgent(p, dt);
                    }
                }
            }
        }
        for (int p = 0; p < NUM_PLAYERS; p++) {
            lastX[p] = getPosX(p);
            lastY[p] = getPosY(p);
            if (collided[p]) {
                touchTime[p] += dt;
                if (touchTime[p] > 10000) {
                    touchTime[p] = 10000;
                }
            } else {
                touchTime[p] = 0;
            }
        }
        updateCamera(dt);
        updateTeamStances();
        // State 1 lasts 4000 ms of stateTime before the fight starts.
        if (gameState == 1 && stateTime > 4000) {
            setMatchState(2);
            initFight();
        }
    }

    public void handleBallContacts(int dt) {
        if (goalCelebration == 0) {
            for (int p = 0; p < NUM_PLAYERS; p++) {
                if ((!ballHeld || ballHolder != p) && isAlive(p) && stunTimer[p] == 0) {
                    if (canCatch(p)) {
                        if (getSlot(p) == 0) {
                            holdTimer[p] = 4000;
                            grabTimer[p] = 4000;
                        } else {
                            holdTimer[p] = 2000;
                        }
                        shotCharge = 0;
                        ballHolder = p;
                        ballHeld = true;
                        kickerLock = 0;
                        shotTimer = 0;
                        if (ballHolder == controlledPlayer && !inputDirty) {
                            activatePlayer(controlledPlayer);
                            if (getSlot(controlledPlayer) == 0) {
                                velocityX[controlledPlayer] = 0;
                                velocityY[controlledPlayer] = 0;
                            }
                        }
                        if (getSlot(p) == 0) {
                            shotTimer = 0;
                        }
                    } else if (canDeflect(p)) {
                        int oldVelX = ballVx;
                        int oldVelY = ballVy;
                        int speedX = absValue(ballVx);
                        int speedY = absValue(ballVy);
                        int deflection = randomInt(5) - 2;
                        // Each touch drains 400 from shotTimer, floored at 0. Damage follows only
                        // if it is still above 400, which means it was above 800 before the touch.
                        shotTimer -= 400;
                        if (shotTimer < 0) {
                            shotTimer = 0;
                        }
                        // Halve the ball's speed and push it sideways by a random amount
                        if (speedX > speedY) {
                            ballVx /= 2;
                            ballVy /= 2;
                            ballVy += deflection * ballVx / 2;
                        } else {
                            ballVx /= 2;
                            ballVy /= 2;
                            ballVx += deflection * ballVy / 2;
                        }
                        if (deflection != 0) {
                            ballSpinX = 0;
                            ballSpinY = 0;
                        }
                        if (shotTimer > 400) {
                            damagePlayer(p, 10);
                        }
                    }
                }
            }
            return;
        }
    }

    public void updateTeamStances() {
        for (int team = 0; team < 2; team++) {
            if (ballHeld) {
                if (getTeam(ballHolder) == team && (getBallCenterY() < 384 && team == 0 || getBallCenterY() > 160 && team == 1)) {
                    teamStance[team] = 2;
                } else {
                    teamStance[team] = 1;
                }
            }
        }
    }

    public void moveStretcher(int dt) {
        int offset = (widthOf(10) / 2 + widthOf(11) - cellWidth) / 2 << 7;
        // Once past the downed player, the stretcher stands still until stretcherWait has run
        // out.
        if (stretcherWait != 0 && stretcherX + offset > playerX[focusIndex]) {
            stretcherWait -= dt;
            if (stretcherWait < 0) {
                stretcherWait = 0;
            }
        } else {
            // It moves 32 pixels per 600 ms: dt 60 gives (32 * 60 << 7) / 600 = 409, about 3.2
            // pixels.
            stretcherX += (32 * dt << 7) / 600;
            // After the wait, the player is carried along on the stretcher.
            if (stretcherWait == 0 && stretcherX + offset >= playerX[focusIndex]) {
                playerX[focusIndex] = stretcherX + offset;
                playerY[focusIndex] = stretcherY - 7 * (heightOf(10) / 10 << 7);
            }
        }
        // The carry ends at 256 pixels, about 4800 ms of moving.
        if (stretcherX >> 7 >= COURT_WIDTH) {
            endStretcher();
        }
    }

    public void endStretcher() {
        getTeam(focusIndex);
        onPitch[focusIndex] = false;
        if (findDownedPlayer() != -1) {
            focusPlayer(findDownedPlayer());
            setMatchState(6);
        } else if (!leftWon && !rightWon) {
            setMatchState(3);
            setUpKickOff(0);
        } else {
            setMatchState(5);
        }
        int rightCount = countTeamMembers(1);
        int leftCount = countTeamMembers(0);
        for (int slot = 0; slot < 4; slot++) {
            if (onPitch[slot]) {
                leftCount++;
            }
            if (onPitch[slot + 4]) {
                rightCount++;
            }
        }
        if (rightCount == 0 || leftCount == 0) {
            if (rightCount == 0 && leftCount > 0) {
                leftWon = true;
                rightWon = false;
            } else if (rightCount > 0 && leftCount == 0) {
                leftWon = false;
                rightWon = true;
            }
            setMatchState(5);
        }
    }

    public int countFieldPlayers(int team) {
        int count = 0;
        for (int slot = 1; slot < 4; slot++) {
            if (isAlive(slot + (team << 2))) {
                count++;
            }
        }
        return count;
    }

    public int countTeamMembers(int team) {
	    int count = 0;
	    for (int i = 0; i < 4; i++) {
		    if (isAlive(i + (team << 2))) {
			    count++;
		    }
	    }
	    return count;
    }

    // Picks the formation role of a player from the team tactic and team mates still alive
    public int formationRole(int player) {
        int tactic = teamStance[getTeam(player)];
        int role = 0;
        int standing = countFieldPlayers(getTeam(player));
        int aliveBefore = 0;
        for (int slot = 1; slot < player % 4; slot++) {
            if (isAlive(slot + (getTeam(player) << 2))) {
                aliveBefore++;
            }
        }
        if (getSlot(player) == 0) {
            if (standing == 0) {
                if (tactic == 2) {
                    role = 3;
                } else if (tactic == 1) {
                    role = 6;
                } else {
                    role = 9;
                }
            } else {
                role = 0;
            }
        } else if (tactic == 1) {
            switch (aliveBefore) {
                case 0:
                    if (randomInt(2) == 0) {
                        role = 6;
                        break;
                    }
                    role = 4;
                    break;
                case 1:
                    if (randomInt(2) == 0) {
                        role = 6;
                        break;
                    }
                    role = 5;
                    break;
                case 2:
                    role = 9;
                    break;
                default:
                    break;
            }
        } else if (tactic == 2) {
            switch (aliveBefore) {
                case 0:
                    if (standing > 1) {
                        role = 1;
                        break;
                    }
                    role = 3;
                    break;
                case 1:
                    role = 2;
                    break;
                case 2:
                    role = 9;
                    break;
                default:
                    break;
            }
        } else if (tactic == 0) {
            switch (aliveBefore) {
                case 0:
                    if (standing > 1) {
                        role = 7;
                        break;
                    }
                    role = 9;
                    break;
                case 1:
                    role = 8;
                    break;
                case 2:
                    role = 6;
                    break;
                default:
                    break;
            }
        }
        return role;
    }

    public void updateAi(int player, int delta) {
        int reaction = delta;
        if (delta < teamReaction[getTeam(player)]) {
            reaction = teamReaction[getTeam(player)];
        }
        int tactic = teamStance[getTeam(player)];
        countFieldPlayers(getTeam(player));
        int role = formationRole(player);
        int chance = 6000 / reaction;
        int passRoll = randomInt(20000 / (this.difficulty + 4) / reaction) == 0 ? 1 : 0;
        int shotRoll = randomInt(chance) == 0 ? 1 : 0;
        if (randomInt(2 * chance) == 0) {}
        if (gameState != 3) {
            if (gameState == 1) {
                int dy = getPosY(player) - getPosY(fighters[0]);
                if (absValue(dy) < cellHeight && player != fighters[0] && player != fighters[1]) {
                    int y = playerY[player] + (dy << 7);
                    moveTo(player, centerX(player), (y >> 7) + 3 * cellHeight / 4);
                    updateMovement(player, delta);
                    return;
                }
                stopPlayer(player);
                velocityX[player] = 0;
                velocityY[player] = 0;
                return;
            }
            if (gameState == 6) {
                int dy = getPosY(player) - (stretcherY >> 7);
                if (absValue(dy) < cellHeight) {
                    int y = playerY[player] + (dy << 7);
                    moveTo(player, centerX(player), (y >> 7) + 3 * cellHeight / 4);
                    updateMovement(player, delta);
                    return;
                }
                stopPlayer(player);
                velocityX[player] = 0;
                velocityY[player] = 0;
                return;
            }
            // During a goal celebration or in match modes 4 and 5, every AI player stands still.
            if (goalCelebration != 0 || gameState == 4 || gameState == 5) {
                stopPlayer(player);
                velocityX[player] = 0;
                velocityY[player] = 0;
                return;
            }
            if (role != 0) {
                if (!isAwayTeam(player) || !hasBall(player)) {
                    if (isClosestToBall(player) && !hasBall(player) && (!ballHeld || grabTimer[ballHolder] == 0 || getSlot(ballHolder) != 0)) {
                        int ballDistance = distanceToBall(player);
                        int ballX = getBallCenterX();
                        int ballY = getBallCenterY();
                        if (ballDistance > 64) {
                            ballDistance = 64;
                        }
                        // Example: difficulty 3, cellWidth 16 and the 64 cap give a lead of 3 *
                        // 16 * 64 / 32 / 2 / 6 = 8 pixels ahead of the ball.
                        int lead = this.difficulty * cellWidth * ballDistance / 32 / 2 / 6;
                        int aimX;
                        int aimY;
                        if (ballHeld) {
                            if (lead > 2 * cellWidth / 3) {
                                lead = 2 * cellWidth / 3;
                            }
                            aimX = ballX + dirOffsetX(facing[ballHolder]) * lead / 1024;
                            aimY = ballY + dirOffsetY(facing[ballHolder]) * lead / 1024;
                        } else {
                            aimX = ballX + ballDirX() * lead / 1024;
                            aimY = ballY + ballDirY() * lead / 1024;
                        }
                        moveTo(player, aimX, aimY);
                        updateMovement(player, delta);
                        return;
                    }
                    if (!isNearTarget(player) && touchTime[player] <= 1200) {
                        int item;
                        if ((item = findNearestItem(player)) != -1 && (item < 2 || health[player] < maxHealth[player])) {
                            moveTo(player, itemX[item], itemY[item]);
                        }
                        updateMovement(player, delta);
                        return;
                    }
                    int x = formationX(player, role) + (randomInt(5) - 2) * 32;
                    int yStep;
                    if (role != 5 && role != 6 && role != 4) {
                        yStep = randomInt(3) - 1;
                    } else if (isHomeTeam(player)) {
                        yStep = -randomInt(2);
                    } else {
                        yStep = randomInt(2);
                    }
                    moveTo(player, x, formationY(player, role) + yStep * 32);
                    return;
                }
                int mate;
                if ((mate = findPassTarget(player)) != -1 && getSlot(mate) != 0 && getTeam(mate) == getTeam(player) && passRoll != 0 && distanceBetween(player, mate) < 128) {
                    shotCharge = 0;
                    kickState[player] = 2;
                }
                int goalX = 128;
                int goalY = 512;
                setTarget(player, goalX, goalY);
                updateMovement(player, delta);
                if (kickState[player] == 1 && stateTime > 5000) {
                    if (shotCharge == 1200 && isInDirection(player, moveDirection[player], goalX, goalY)) {
                        kickState[player] = 2;
                        return;
                    }
                } else {
                    int goalDist;
                    if (kickState[player] == 0 && stateTime > 4000 && ((goalDist = goalDistance(player)) < 128 || shotRoll != 0 && goalDist < 160)) {
                        kickState[player] = 1;
                        return;
                    }
                }
            } else {
                if (hasBall(player)) {
                    if (kickState[player] == 1) {
                        moveDirection[player] = 4;
                        if (shotCharge > 800) {
                            kickState[player] = 2;
                        }
                    } else {
                        int mate;
                        if ((mate = findPassTarget(player)) != -1 && getTeam(mate) == getTeam(player) && distanceBetween(player, mate) < 96 && randomInt(5) == 0) {
                            shotCharge = 0;
                            kickState[player] = 2;
                        } else {
                            int clearRoll = randomInt((4 + this.difficulty) * 100 / delta) == 0 ? 1 : 0;
                            if (((holdTimer[player] == 0 ? 1 : 0) != 0 || clearRoll != 0) && kickState[player] == 0) {
                                kickState[player] = 1;
                            }
                        }
                    }
                    releaseKeys(player);
                    velocityX[player] = 0;
                    velocityY[player] = 0;
                    return;
                }
                if (isNearBall(player) && !hasBall(player)) {
                    int ballDistance = distanceToBall(player);
                    int skill = this.difficulty;
                    int ballX = getBallCenterX();
                    int ballY = getBallCenterY();
                    if (this.difficulty < 6) {
                        skill = this.difficulty + randomInt(6 - this.difficulty + 1);
                    }
                    if (ballDistance > 64) {
                        ballDistance = 64;
                    }
                    int lead;
                    if (isAwayTeam(player)) {
                        lead = (2 + skill) * ballDistance / 8;
                    } else {
                        lead = ballDistance / 2;
                    }
                    int aimX;
                    int aimY;
                    if (ballHeld) {
                        if (lead > 2 * cellWidth / 3) {
                            lead = 2 * cellWidth / 3;
                        }
                        aimX = ballX + dirOffsetX(facing[ballHolder]) * lead / 1024;
                        aimY = ballY + dirOffsetY(facing[ballHolder]) * lead / 1024;
                    } else {
                        aimX = ballX + ballDirX() * lead / 1024;
                        aimY = ballY + ballDirY() * lead / 1024;
                    }
                    if (isInDirection(player, moveDirection[player], aimX, aimY) && distanceToBall(player) < 42 && (!ballHeld || getTeam(ballHolder) != getTeam(player))) {
                        this.tackleRequest[player] = true;
                    }
                    moveTo(player, aimX, aimY);
                    updateMovement(player, delta);
                    return;
                }
                int offset = getBallCenterX() - 128;
                int distY = absValue(getBallCenterY() - formationY(player, 0));
                int maxOffset = 21;
                int homeX = formationX(player, 0);
                int homeY = formationY(player, 0);
                if (distY != 0) {
                    offset = 32 * offset / distY / 3;
                }
                if (offset > maxOffset) {
                    offset = maxOffset;
                } else if (offset < -maxOffset) {
                    offset = -maxOffset;
                }
                moveTo(player, homeX + offset, homeY);
                updateMovement(player, delta);
                if (isNearTarget(player)) {
                    releaseKeys(player);
                    velocityX[player] = 0;
                    velocityY[player] = 0;
                    if (isHomeTeam(player)) {
                        moveDirection[player] = 0;
                        return;
                    }
                    moveDirection[player] = 4;
                }
            }
        }
    }

    public boolean isNearBall(int player) {
        if (approxDistance(formationX(player, 0) + cellWidth / 2 - getBallCenterX(), 3 * (formationY(player, 0) + cellHeight / 2 - getBallCenterY()) / 2) < 96) {
            return true;
        }
        return false;
    }

    // Distance to the goal, scaled to 0..128
    public int goalDistance(int player) {
        int maxDistance = 416;
        int dx = centerX(player) - 128;
        int dy = centerY(player) - FIELD_Y;
        if (isAwayTeam(player)) {
            dy = centerY(player) - 480;
        }
        int distance;
        if ((distance = approxDistance(dx, dy)) > maxDistance) {
            distance = maxDistance;
        }
        return 128 * distance / maxDistance;
    }

    public int sin(int angle) {
        int normalized;
        int value;
        // Adding 720 keeps the remainder non-negative for angles down to -720. The other quadrants
        // mirror the 0..90 table, so sin(150) reads sineTable[30] and sin(200) returns
        // -sineTable[20].
        if ((normalized = (angle + 720) % 360) < 90) {
            value = sineTable[normalized];
        } else if (normalized < 180) {
            value = sineTable[180 - normalized];
        } else if (normalized < 270) {
            value = -sineTable[normalized - 180];
        } else {
            value = -sineTable[360 - normalized];
        }
        return value;
    }

    public boolean hasBall(int player) {
        if (ballHeld && ballHolder == player) {
            return true;
        }
        return false;
    }

    // Direction of the loose ball's travel, scaled to 1024 like dirOffsetX
    public int ballDirX() {
        int length = approxDistance(ballVx, ballVy);
        return length == 0 ? 0 : ballVx * 1024 / length;
    }

    public int ballDirY() {
        int length = approxDistance(ballVx, ballVy);
        return length == 0 ? 0 : ballVy * 1024 / length;
    }

    // Stands the player still: no keys and no target speed, as when a keeper's slide ends
    public void stopPlayer(int player) {
        releaseKeys(player);
        targetVelocityX[player] = 0;
        targetVelocityY[player] = 0;
    }

    public boolean isClosestToBall(int player) {
        boolean closest = true;
        int first = 0;
        int ownDistance = distanceToBall(player);
        if (isAwayTeam(player)) {
            first = 4;
        }
        for (int other = first; other < first + 4 && closest; other++) {
            if (other != player && isAlive(other) && distanceToBall(other) < ownDistance && stunTimer[other] == 0) {
                closest = false;
            }
        }
        return closest;
    }

    public boolean isNearTarget(int player) {
        int range = 768;
        int dx = absValue(targetX[player] - playerX[player]);
        if (absValue(targetY[player] - playerY[player]) < 768 && dx < range) {
            return true;
        }
        return false;
    }

    // Steers toward the target and turns aside when another player is in the way
    public void updateMovement(int player, int delta) {
        int reaction = delta;
        if (delta < teamReaction[getTeam(player)]) {
            reaction = teamReaction[getTeam(player)];
        }
        int threshold = 512;
        int dx = absValue(targetX[player] - playerX[player]);
        int dy = absValue(targetY[player] - playerY[player]);
        int chance;
        if (difficulty < 2) {
            chance = (12000 - difficulty * 1000) / reaction;
        } else {
            chance = (8000 - difficulty * 1000) / reaction;
        }
        int tackleRoll = randomInt(chance) == 0 ? 1 : 0;
        if (player == 0) {
            tackleRoll = randomInt(4000 / delta) == 0 ? 1 : 0;
        }
        releaseKeys(player);
        if (dx > threshold) {
            if (targetX[player] < playerX[player]) {
                keyLeft[player] = true;
            } else if (targetX[player] > playerX[player]) {
                keyRight[player] = true;
            }
        }
        if (dy > threshold) {
            if (targetY[player] < playerY[player]) {
                keyUp[player] = true;
            } else if (targetY[player] > playerY[player]) {
                keyDown[player] = true;
            }
        }
        int clear = 0;
        int tries = 0;
        // While another player is within 32 pixels, up to three tries each turn moveDirection one step
        // of eight. A tackle on an opponent ends the loop instead.
        while (clear == 0 && tries < 3) {
            tries++;
            int nearest;
            if ((nearest = findNearestInWay(player)) != -1 && distanceBetween(player, nearest) < 32) {
                if ((isAwayTeam(player) || getSlot(player) == 0) && !hasBall(player) && tackleCooldown[player] == 0 && getTeam(nearest) != getTeam(player) && tackleRoll != 0) {
                    tackleRequest[player] = true;
                    nearest = -1;
                    clear = 1;
                }
                if (nearest != -1) {
                    moveDirection[player] = (moveDirection[player] + 1) % 8;
                }
                continue;
            }
            clear = 1;
        }
        if (tries > 1) {
            setDirection(player, moveDirection[player]);
        }
    }

    public void moveTo(int player, int x, int y) {
        setTarget(player, x, y);
        clampTarget(player);
    }

    public void setTarget(int player, int x, int y) {
        int left = x - cellWidth / 2;
        int top = y - 3 * cellHeight / 4;
        targetX[player] = left << 7;
        targetY[player] = top << 7;
        if (getPosX(player) > 160 || getPosX(player) + cellWidth < 96) {
            clampTarget(player);
        }
    }

    public void updateParticles(int delta) {
        for (int i = 0; i < 64; i++) {
            if (particleActive[i]) {
                particleX[i] += delta * particleVx[i] / 1000;
                particleY[i] += delta * particleVy[i] / 1000;
                particleVy[i] += 5 * delta / 2;
                if (particleVy[i] > 2000) {
                    particleActive[i] = false;
                }
            }
        }
    }

    public void updateRound(int delta, int fighterSlot) {
        int fighter = fighters[fighterSlot];
        koMarkerTimer = decayTowardZero(koMarkerTimer, delta);
        int opponent;
        if (isHomeTeam(fighter)) {
            opponent = fighters[fighterSlot + 1];
        } else {
            opponent = fighters[fighterSlot - 1];
        }
        updateCamera(delta);
        updateParticles(delta);
        decayEventTimers(delta);
        if (duelPhase == 1) {
            updateFight(delta, fighter, opponent);
            return;
        }
        if (duelPhase != 0 && duelPhase == 2) {
            updateKnockout(delta, fighter, opponent);
        }
    }

    public void updateFight(int delta, int attacker, int defender) {
        hitTimer[attacker] = decayTowardZero(hitTimer[attacker], delta);
        if (charging[attacker] && attackTimer[attacker] < 2000 && attackTimer[attacker] >= 500) {
            attackTimer[attacker] += delta;
            if (attackTimer[attacker] >= 2000) {
                attackPower[attacker] = 34;
                attackTimer[attacker] = 499;
                charging[attacker] = false;
            }
        } else if (charging[attacker] && attackTimer[attacker] == 0) {
            attackTimer[attacker] = 500;
        } else if (!charging[attacker] && attackTimer[attacker] >= 500) {
            // Power grows with the square of the charge time
            attackPower[attacker] = 6 + 28 * (attackTimer[attacker] - 500) * (attackTimer[attacker] - 500) / 1500 / 1500;
            attackTimer[attacker] = 499;
        } else {
            if (attackTimer[attacker] >= 250 && attackTimer[attacker] - delta < 250) {
                int damage = attackPower[attacker];
                // A block works only while the defender is not attacking. It cuts damage to 4 and
                // skips spawnParticles.
                if (blocking[defender] && attackTimer[defender] == 0) {
                    damage = 4;
                } else {
                    spawnParticles(attacker, defender, damage);
                }
                if (health[defender] > 0 && health[attacker] > 0) {
                    if (defender == fighters[0] || defender == fighters[1]) {
                        health[defender] -= damage;
                    }
                    if (attacker == fighters[0]) {
                        if (!isAlive(defender)) {
                            queueEvent(68, attacker);
                            duelPoints += 100;
                        } else if (damage > 12) {
                            queueEvent(67, attacker);
                            duelPoints += 10;
                        } else if (damage > 4) {
                            queueEvent(69, attacker);
                            duelPoints += 5;
                        }
                    }
                    GameEvents.onHit();
                }
                if (health[defender] <= 0) {
                    health[defender] = 0;
                    knockbackZ[defender] = 1500;
                    knockbackX[defender] = 1000;
                    if (isHomeTeam(defender)) {
                        knockbackX[defender] = -knockbackX[defender];
                    }
                }
            }
            attackTimer[attacker] = decayTowardZero(attackTimer[attacker], delta);
        }
        updateFighterAi(delta, attacker, defender);
    }

    public void updateDuelClock(int delta) {
        if (duelClock < 20000 && duelPhase == 1) {
            // In period 1 at stage 0 and level 0 the clock never advances, so that round ends
            // only by a knockout.
            if (period != 1 || clockMinutes != 0 || clockSeconds != 0) {
                duelClock += delta;
            }
            if (duelClock >= 20000) {
                duelClock = 20000;
                GameEvents.onTimeUp();
            }
        }
        if (duelPhaseTime < 20000) {
            duelPhaseTime += delta;
            if (duelPhaseTime > 20000) {
                duelPhaseTime = 20000;
            }
        }
        // After 5000 in the knockout phase, focus moves to a downed player and the match state
        // becomes 6.
        if (duelPhase == 2 && duelPhaseTime > 5000 && findDownedPlayer() != -1) {
            focusPlayer(findDownedPlayer());
            setMatchState(6);
        }
        if (duelPhase == 1 && (duelClock == 20000 || !isAlive(fighters[0]) || !isAlive(fighters[1]))) {
            // leftWon and rightWon are set here only in that untimed round, from whether
            // fighters[0] is still standing.
            if (clockMinutes == 0 && clockSeconds == 0 && period == 1) {
                if (isAlive(fighters[0])) {
                    leftWon = true;
                    rightWon = false;
                } else {
                    rightWon = true;
                    leftWon = false;
                }
            }
            if (!isAlive(fighters[0])) {
                GameEvents.onPlayerDown();
            } else if (!isAlive(fighters[1])) {
                GameEvents.onOpponentDown();
            }
            // Entering duel phase 2 empties the text box, so that the result is written into it, and
            // resets duelPhaseTime, which starts the 5000 wait above.
            textFilled = false;
            duelPhase = 2;
            duelPhaseTime = 0;
        }
    }

    // Computer-controlled fighter decides when to block, charge and release
    public void updateFighterAi(int delta, int fighter, int opponent) {
        if (fighter != fighters[0]) {
            if (delta == 0) {
                delta = 1;
            }
            int chargeRoll = randomInt((3000 - difficulty * 400) / delta) == 0 ? 1 : 0;
            int releaseRoll = randomInt(800 / delta) == 0 ? 1 : 0;
            int blockRoll = randomInt((1500 - difficulty * 100) / delta) == 0 ? 1 : 0;
            if (attackTimer[fighter] == 0 && blockRoll != 0 && attackTimer[opponent] - 500 > 500) {
                blocking[fighter] = true;
                return;
            }
            if (blocking[fighter] && attackTimer[opponent] > 500 && attackTimer[opponent] - 500 < 500 || !blocking[fighter] || attackTimer[opponent] == 0) {
                blocking[fighter] = false;
                if (attackTimer[fighter] == 0 && chargeRoll != 0) {
                    if (randomInt(3) < 2) {
                        attackTimer[fighter] = 499;
                        attackPower[fighter] = 6;
                        return;
                    }
                    charging[fighter] = true;
                    return;
                }
                if (attackTimer[fighter] > 0 && attackTimer[fighter] - 500 > 1000 && releaseRoll != 0) {
                    charging[fighter] = false;
                }
            }
        }
    }

    public void updateKnockout(int delta, int fighter, int opponent) {
        hitTimer[fighter] = decayTowardZero(hitTimer[fighter], delta);
        attackTimer[fighter] = decayTowardZero(attackTimer[fighter], delta);
        if (!isAlive(fighter)) {
            if (knockbackZ[fighter] > 0 || posZ[fighter] > 0) {
                playerX[fighter] += delta * knockbackX[fighter] / 400;
                posZ[fighter] += delta * knockbackZ[fighter] / 400;
                if (posZ[fighter] > 0) {
                    knockbackZ[fighter] -= 3 * delta;
                }
            }
            if (posZ[fighter] < 0) {
                knockbackX[fighter] = 0;
                knockbackZ[fighter] = 0;
                posZ[fighter] = 0;
                if (koMarkerTimer == 0) {
                    koMarkerX = getPosX(fighter) + cellWidth / 2;
                    koMarkerY = getPosY(fighter) + 10 * cellHeight / 8;
                    koMarkerTimer = 8000;
                }
            }
        }
    }

    /*
     * Ottelunäkymä: valikot, tulosnäyttö, paitojen valinta ja kentän alustus.
     */

	public void spawnParticles(int attacker, int player, int damage) {
		int count;
		int first;
		int end;

		// Scales damage to 3..8 particles. A damage of 17 gives 4, and anything under 13 gives
		// the minimum of 3.
		count = 8 * damage / 34;

		if (count > 8) {
			count = 8;
		} else if (count<3) {
			count = 3;
		}

		hitTimer[player] = 60 * 5;

		// Jokaisella pelaajalla on 8 paikan lohko
		first = (player << 3 << 3) / 8;
		end = first + count;

		for (int c = first; c < end; c++) {
			particleX[c] = playerX[player] + (cellWidth / 2 << 7);
			particleY[c] = playerY[player] + (cellHeight / 6 << 7);
			// With damage 26 and a random part of 0, the speed is 30 * 1500 / 30 = 1500. Team
			// 0 gets the negated value.
			particleVx[c] = (damage + 4) * (1500 + randomInt(1500)) / 30;

			if (getTeam(player) == 0) {
				particleVx[c] =- particleVx[c];
			}

			particleVy[c] =- randomInt(2000) + 500;
			particleActive[c] = true;
		}
	}

	public synchronized void drawState(Graphics g) {

		switch (phase) {
		case 0:
			drawScreen(g);
			break;

		case 1:
			drawLoading(g);
			break;

		case 5:
			drawIntro(g);
			break;

		case 6:
			drawCupLadder(g);
			break;

		case 7:
			drawResults(g);
			break;

		case 8:
			drawCupWon(g);
			break;
		}
	}

	public String getString(int index) {
		return super.midlet.getString(index);
	}

	public String loadString(int index) {
		System.out.println("Try to load stringResource " + index);
		return GameMIDlet.getResourceString(index);
	}

	public void drawIntro(Graphics g) {
		int titleHeight = getHeaderHeight();
		int footerHeight = 6;
		int buttonMargin = 4;

		// Once the text is filled, it is kept and only repainted.
		if (!textFilled) {
			int top = titleHeight + buttonMargin;

			useSmallFont(g);
			setTextArea(g, 0, top, 176, 182 - titleHeight - footerHeight, false);

			if (gameMode == 0) {
				setText(loadString(19), 0);
			} else {
				setText(loadString(26), 2);
				setText(loadString(18), 0);
			}
		}

		setClipFull(g);

		if (gameMode == 0) {
			drawPanel(g, loadString(12));
		} else {
			drawPanel(g, loadString(11));
		}

		paintText(g);
	}

	public void drawCupWon(Graphics g) {
		int titleHeight = getHeaderHeight();
		int footerHeight = 6;
		int buttonMargin = 4;

		if (!textFilled) {
			int top = titleHeight + buttonMargin;

			useSmallFont(g);
			setTextArea(g, 0, top, 176, 182 - titleHeight - footerHeight, false);

			setText(loadString(38), 2);
		}

		setClipFull(g);
		drawPanel(g, loadString(37));
		paintText(g);
	}

	public void drawResults(Graphics g) {
		int titleHeight = getHeaderHeight();

		if (leftWon) {
			drawPanel(g, loadString(14));
		} else {
			drawPanel(g, loadString(15));
		}

		setClipFull(g);

		if (!textFilled) {
			int factor = 0;
			int sum = 0;
			int top = titleHeight + 4;
			int bottom = 182 - titleHeight - 6;

			useSmallFont(g);
			setTextArea(g, 0, top, 176, bottom, false);

			setText(score[0] + "-" + score[1], 2);

			// Pisterivit; rivi 5 on summa
			for (int c = 0; c < 6; c++) {

				if (!(gameMode == 1 && c != 0 && c != 4 || gameMode == 0 && (c != 4 || leftWon))) {
					continue;
				}

				switch (c) {

				case 0:
					factor = cupPoints;
					break;

				case 1:
					factor = goalPoints;
					break;

				case 2:
					factor = tacklePoints;
					break;

				case 3:
					factor = duelPoints;
					break;

				// A left win is worth 1000, or 1500 when countTeamMembers(1) is 0.
				case 4:
					if (leftWon) {
						factor = 1000;

						if (countTeamMembers(1) == 0) {
							factor = factor + 500;
						}
					}

					break;

				// Row 5 prints the sum of the rows shown before it and writes that sum into
				// cupPoints.
				case 5:
					cupPoints = sum;
					factor = sum;
					break;
				}

				if (c < 5) {
					sum = sum + factor;
				}

				setText(loadString(29 + c) + ": " + factor + loadString(35), 0);
			}

			if (gameMode == 0 && newRecord) {
				setText(loadString(54), 3);
			}

			if (gameMode == 0 && rightWon) {
				setText(loadString(39), 2);
				setText(loadString(16), 3);
			}
		}

		setClipFull(g);
		paintText(g);
	}

	public void drawFullImage(Graphics g, Image image) {
		g.drawImage(image, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public int getHeaderHeight() {
		return 30;
	}

	public void drawTitle(Graphics g, String title) {
		int textHeight = getHeaderHeight() / 2 + 2;
		useNormalFont(g);
		drawCenteredText(g, title, 88, textHeight, 0);
	}

	public void drawPanel(Graphics g, String title) {

		int titleHeight = getHeaderHeight();
		int bodyHeight = 182 - titleHeight - 6;
		int lineHeight;
		int lineWidth;
		int lineStartX;
		setClipFull(g);

		// Otsikkopalkin liukuväri
		g.setColor(255, 255, 128);
		g.fillRect(0, 0, 175, 2);

		for (int c = 0; c < titleHeight; c++)  {
			g.setColor(255-64*c/(titleHeight-1), 255-156*c/(titleHeight-1), 0 );
			g.fillRect(0, 2 + c, 175, 1);
		}

		g.setColor(0, 0, 0);
		g.fillRect(0, titleHeight + 2, 176, 2);
		g.fillRect(175, 0, 1, titleHeight + 4);

		g.setColor(0, 156, 224);
		g.fillRect(0, titleHeight + 4, 175, bodyHeight);
		g.setColor(0, 0, 192);
		g.fillRect(0, 180, 176, 2);
		g.fillRect(175, titleHeight + 4, 1, 182 - titleHeight - 4);

		// Kolme vaaleampaa raitaa paneelin taustalle
		for (int c = 0; c < 3; c++) {
			lineWidth = (3-c) * 176 / 10 / 3;
			lineHeight = bodyHeight - 4;
			lineStartX = 6 + 8 + c * 176 / 8 - lineWidth / 2;
			g.setColor(0, 208-16*c, 255-8*c);
			g.fillRect(lineStartX, titleHeight + 4 + 2, lineWidth, lineHeight);
		}

		drawFullImage(g, menuBall);
		drawTitle(g, title);
	}

	public void drawCupLadder(Graphics g){

		int headerHeight = getHeaderHeight();
		int k;
		int iconWidth = shirtIcons.getWidth() / 9;
		int iconHeight = shirtIcons.getHeight();
		int vsWidth = vsImage.getWidth();
		int vsHeight = vsImage.getHeight();
		drawPanel(g, loadString(10));
		setClipFull(g);

		int startX = 88 - vsWidth - iconWidth - 2 - 2;
		int startY = headerHeight + (182 - headerHeight - vsHeight) / 2 - iconHeight - 4;

		if (startX < 0) {
			startX = 0;
		}

		if (startY < headerHeight) {
			startY = headerHeight;
		}

		drawShirtIcon(g, startX, startY, playerTeam);

		setClipFull(g);
		g.drawImage(vsImage, startX + iconWidth + 2, startY + iconHeight + 2, Graphics.LEFT | Graphics.TOP);

		// Muiden ikonien rivi alkaa VS-kuvan oikeasta alakulmasta
		int offsetX = startX + iconWidth + 2 + vsWidth + 2;
		int offsetY = startY + iconHeight + 2 + vsHeight + 2;
		g.setClip(0, headerHeight + 4, 176, 182 - headerHeight - 4);

		for (k = 0; k < 7; k++) {

			int shirt = k;
			// ladderScroll is measured in thousandths of an icon step. Icon k sits at the VS corner
			// when ladderScroll is 1000 * k, and it moves one step left and down for each further 1000.
			int x1 = offsetX - (iconWidth + 2) * (ladderScroll - 1000 * k) / 1000;
			int y1 = offsetY + (iconHeight + 2) * (ladderScroll - 1000 * k) / 1000;

			// Valittu paita ohitetaan
			if (playerTeam <= k)
			{
				shirt = k + 1;
			}

			g.setClip(0, headerHeight + 4, 176, 182 - headerHeight - 4);
			drawShirtIcon(g, x1, y1, shirt);

			if (k < cupRound) {
				g.setClip(0, headerHeight + 4, 176, 182 - headerHeight - 4);
				// Frame 8 of the sheet is drawn over the icons whose k is below cupRound.
				drawShirtIcon(g, x1, y1, 8);
			}
		}
	}

	public void drawShirtIcon(Graphics g, int x, int y, int icon){
		int iconSize = shirtIcons.getWidth() / 9;
		g.clipRect(x, y, iconSize, shirtIcons.getHeight());
		g.drawImage (shirtIcons, x - iconSize * icon, y, Graphics.LEFT | Graphics.TOP);
	}

	public void scrollCupLadder(int dt){
		ladderScroll = ladderScroll - dt;
		// Keeps ladderScroll at or above 1000 * cupRound. There is no upper limit.
		if(ladderScroll < 1000 * cupRound){
			ladderScroll = 1000 * cupRound;
		}
	}

	public void releaseImages (int previousPhase) {
		switch (previousPhase) {

		case 0:
			spriteSheet = null;
			break;

		case 2:
			showScreen();
			break;

		case 3:
			showScreen();
			break;

		case 4:
			showScreen();
			break;

		case 5:
			menuBall = null;
			break;

		case 6:
			shirtIcons = null;
			menuBall = null;
			vsImage = null;
			break;

		case 7:
			menuBall = null;
			break;

		default:
			break;
		}
	}

	public void setState(int newPhase){
		int previousPhase = phase;

		phaseTime = 0;
		skyPainted = false;
		textFilled = false;

		// Phase 1 draws the HUD while the requested state waits in nextPhase.
		phase = 1;
		nextPhase = newPhase;
		fadeLevel = 0;

		if (newPhase == 5) {
			active = true;
			resumeSavedCup = false;
		}

		releaseImages (previousPhase);
	}

	public void initFight() {
		// Reunan leveys kentän koordinaateissa
		int margin = 32 * (176 / tileWidth) / 2;

		duelPhase = 0;
		duelPhaseTime = 0;
		duelClock = 0;

		for (int c = 0; c < 64; c++) {
			particleActive[c] =false;
		}

		for (int c = 0; c < 2; c++) {
			eventTimers[c] = 0;
		}

		for (int c = 0; c < NUM_PLAYERS; c++) {
			posZ[c] = 0;
			blocking[c] = false;
			charging[c] = false;
			attackTimer[c] = 0;
			hitTimer[c] = 0;
		}

		controlledPlayer = fighters[0];
		playerX[fighters[1]] = playerX[fighters[0]] + (2*cellWidth / 3 << 7);
		playerY[fighters[1]] = playerY[fighters[0]];
		facing[fighters[0]] = 2;
		facing[fighters[1]] = 6;
		stunTimer[fighters[0]] = 0;
		stunTimer[fighters[1]] = 0;

		// Pidetään aloittava pari kentän sisällä
		if (getPosX(fighters[0]) < margin) {
			playerX[fighters[0]] = margin << 7;
			playerX[fighters[1]] = playerX[fighters[0]] + (2 * cellWidth / 3 << 7);
		}

		if (getPosX(fighters[1]) > COURT_WIDTH - margin) {
			playerX[fighters[1]] = COURT_WIDTH - margin << 7;
			playerX[fighters[0]] = playerX[fighters[1]] - (2 * cellWidth / 3 << 7);
		}

		if (getPosY(fighters[0]) < 128) {
			playerY[fighters[0]] = 128 << 7;
			playerY[fighters[1]] = 128 << 7;
		}

		if (getPosY(fighters[0]) > 352) {
			playerY[fighters[0]] = 352 << 7;
			playerY[fighters[1]] = 352 << 7;
		}

		// Sijoitellaan hahmot
		int startX = playerX[fighters[0]] - (3*cellWidth << 7);
		int startY = playerY[fighters[0]];

		if (startX < (32 << 7)) {
			startX = 32 << 7;
		}

		int endX;
		int endY;
		int indexB;
		int indexA;

		for (int c = 2; c < fighterCount; c = c + 2) {

			indexA = fighters[c];
			indexB = fighters[c+1];

			endX = startX;
			endY = startY;

			if (c==4) {
				playerY[indexA] = endY + (2*cellHeight << 7);
				playerY[indexB] = playerY[indexA];
				playerX[indexA] = endX + (cellWidth << 7);
				playerX[indexB] = playerX[indexA] + (2 * cellWidth / 3 << 7);
				continue;
			} else if (c==2) {

				endX = startX + (cellWidth << 2 << 7);
				endY = startY - ((5*cellHeight) / 4 << 7);

			} else {

				endX = startX + ((3 * cellWidth / 2) << 7);
				endY = startY - ((3 * cellHeight / 4) << 7);
			}

			playerY[indexA] = endY + ((3*cellHeight)/2 << 7);
			playerY[indexB] = playerY[indexA];
			playerX[indexA] = endX;
			playerX[indexB] = playerX[indexA] + (2*cellWidth/3 << 7);
		}

		int homePaired;
		int awayPaired;

		// Sijoitellaan muut pelaajat, jotka eivät ole aloitusparien joukossa
		for (int c = 0; c < 4; c++) {

			homePaired = 0;
			attackTimer[c] = 0;

			for (int d = 0; d < fighterCount && homePaired == 0; d++) {
				if (c == fighters[d]) {
					homePaired = 1;
				}
			}

			if (homePaired == 0) {
				playerY[c] = startY + ((3*cellHeight)/2 + randomInt(cellHeight) << 7);
				playerX[c] = startX + (randomInt(cellWidth) << 7);
				facing[c] = 0;
				clampPosition(c);
			}

			awayPaired = 0;

			for (int d = 0; d < fighterCount && awayPaired == 0; d++) {
				if ((c+4) == fighters[d]) {
					awayPaired = 1;
				}
			}

			if (awayPaired == 0) {
				playerY[c + 4] = startY - ((3*cellHeight)/2 - randomInt(cellHeight) << 7);
				playerX[c + 4] = startX + (randomInt(cellWidth) << 7);
				facing[c + 4] = 4;
				clampPosition(c + 4);
			}

			startX = startX + (cellWidth << 1 << 7);
		}

		// targetX keeps the starting x of every player.
		for (int c = 0; c < NUM_PLAYERS; c++) {
			targetX[c] = playerX[c];
		}

		System.out.println("Initfight + paikkojen määrittäminen ");
		updateCamera(0);
	}

	public void clearList(){
		if (menuList != null){

			while (menuList.size() > 0){
				menuList.delete(0);
			}
		}
		menuList = null;
	}

	public void showScreen(){
		Display.getDisplay(super.midlet).setCurrent(this);
	}

	/**
	 * 50 = luo lista annetulle tilalle, 100 = näytä lista.
	 */
	public void openList(int step, int listPhase) {

		if (step == 50) {

			clearList();

			switch(listPhase) {

			case 2:
				menuList = new List(loadString(13), List.IMPLICIT);
				loadModeIcons();
				try {
					menuList.append(loadString(11), Image.createImage(cupIcons[0]));
					menuList.append(loadString(12), Image.createImage(cupIcons[1]));
				}
				catch (Exception e) {
				}
				break;

			case 3:
				menuList = new List(loadString(8), List.IMPLICIT);
				loadTeamIcons();

				try {
					for (int i = 0; i < 8; i++) {
						menuList.append (loadString(i), Image.createImage(teamIcons[i]));
					}
				}
				catch (Exception e) {
				}
				break;
			case 4:
				menuList = new List(loadString(9), List.IMPLICIT);

				try {
					// Jo valittu paita jätetään pois
					for (int i = 0; i < 8; i++) {

						// Because the chosen shirt is skipped, rows from playerTeam onward are one
						// index lower, and commandAction adds that one back.
						if (playerTeam != i) {
							menuList.append (loadString(i), Image.createImage(teamIcons[i]));
						}
					}
				}
				catch (Exception e) {
				}
				break;
			}

			menuList.addCommand(backCommand);

		} else if (step == 100) {

			Display.getDisplay(super.midlet).setCurrent(menuList);
			menuList.setCommandListener(this);
		}
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		// The cast runs before the phase check, so a List must be current when this is called. In
		// every list phase, backCommand acts as back.
		List list = (List) Display.getDisplay(super.midlet).getCurrent();

		if(phase == 2) {

			if(command == backCommand) {
				cancelled = true;
				active = false;

			} else {

				switch (list.getSelectedIndex())  {

				case 0:
					gameMode = 1;
					setState(3);
					break;

				case 1:
					gameMode = 0;
					setState(3);
					break;

				}
			}

		} else if(phase == 3) {

			if(command == backCommand) {
				setState(2);

			} else {
				playerTeam = list.getSelectedIndex();

				if (gameMode == 0) {
					cupRound = -1;

					// The opponent must differ from the chosen shirt: with playerTeam 3 and opponentTeam
					// 3 the opponent becomes 4.
					if (playerTeam <= opponentTeam) {
						opponentTeam++;
					}
					setState(5);

				} else {
					setState(4);
				}
			}
		}	else if(phase == 4) {

			if (command == backCommand) {
				setState(3);

			} else {

				int opponent = list.getSelectedIndex();

				// Listasta puuttuu jo valittu paita
				if (playerTeam <= opponent) {
					opponent++;
				}

				opponentTeam = opponent;
				setState(5);
			}
		}

		super.commandAction(command, displayable);
	}

	public void loadMatch(int step) {

		switch(step) {

		case 0:
			if (gameMode == 0) {
				difficulty = cupRound;
			} else {
				// opponentTeam counts all 8 shirts. Dropping playerTeam gives the opponent's place among
				// the other 7, so playerTeam 2 with opponentTeam 5 gives 4.
				difficulty = opponentTeam;

				if (playerTeam <= opponentTeam) {
					difficulty--;
				}
			}

			teamReaction[0] = 800;

			// For difficulty 0..6 the opponent strength is 1000, 800, 500, 400, 121, 61 and 1. A
			// cupRound of -1, as set when mode 0 is chosen, gives 1200.
			if (difficulty < 2) {
				teamReaction[1] = 800 + (1 - difficulty) * 200;
			} else if (difficulty < 4) {
				teamReaction[1] = 400 + (3 - difficulty) * 100;
			} else {
				teamReaction[1] = 1 + (6 - difficulty) * 60;
			}

			clearList();
			leftWon = false;
			rightWon = false;

			try {
				if (vsImage == null) {
					vsImage = Image.createImage("/vs.png");
				}

				if (shirtIcons == null) {
					shirtIcons = Image.createImage("/shirt_icons.png");
				}
				return;
			}
			catch (Exception e) {
				return;
			}

		case 10:
			vsImage = null;
			shirtIcons = null;
			return;

		case 20:
			ballWidth = widthOf(0);
			ballHeight = heightOf(0);
			tileHeight = heightOf(77);
			tileWidth = widthOf(77);
			cellWidth = 35;
			cellHeight = 35;
			return;

		case 30:
		case 40:
		case 50:
			return;

		case 60:
			try {
				if (spriteSheet == null) {
					spriteSheet = Image.createImage("/soccer.png");
				}
				return;
			}
			catch (Exception e) {
				System.out.println("Exception loading soccer.png");
				break;
			}

		case 70:
		case 80:
		case 90:
			break;

		case 100:
			AudioPlayer.stop();
			resetMatch(0);
		default:
			return;
		}
	}

	public void resetMatch(int newPeriod) {

		hudTimer = 0;
		period = newPeriod;

		// Uusi ottelu nollaa tilanteen ja pisteet
		if (newPeriod == 0) {
			score[0] = 0;
			score[1] = 0;
			goalPoints = 0;
			duelPoints = 0;
			tacklePoints = 0;
		}

		for (int c = 0; c < 4; c++) {
			itemActive[c] = false;
		}

		// With clockMinutes at 1, the clock starts at 90 - 60 = 30.
		clockMinutes = 1;
		clockSeconds =(90 - clockMinutes*60);
		clockAccumulator=0;

		for (int c = 0; c < NUM_PLAYERS; c++) {

			onPitch[c] = true;
			// Slot 0 players start with 150 and the others with 100. health starts equal to maxHealth.
			if (getSlot(c)==0) {
				maxHealth[c] = 150;
			} else {
				maxHealth[c] = 100;
			}

			health[c] = maxHealth[c];
		}

		setMatchState(3);
		setUpKickOff(0);
	}

    public void placeKickOffBall(int team)
    {
        int homePlayer = 0;
        int awayPlayer = 4;
        for(int slot = 1; slot < 4; slot++)
        {
            if(isAlive(slot))
            {
                homePlayer = slot;
                slot = 4;
            }
        }

        for(int slot = 1; slot < 4; slot++)
        {
            int player = slot + 4;
            if(isAlive(player))
            {
                awayPlayer = player;
                slot = 4;
            }
        }

        // controlledPlayer always takes the home pick, even when the away side starts.
        controlledPlayer = homePlayer;
        if(team == 0)
            ballHolder = homePlayer;
        else
            ballHolder = awayPlayer;
        kickState[ballHolder] = 0;
        ballHeld = true;
        // ball is centred on the holder's cell (fixed point, 7 fraction bits)
        ballXRaw = playerX[ballHolder] + ((cellWidth - ballWidth) / 2 << 7);
        ballYRaw = playerY[ballHolder] + ((cellHeight - ballHeight) / 2 << 7);
        ballStartX = ballXRaw;
        ballStartY = ballYRaw;
        viewTargetX = getBallCenterX() - 88;
        viewTargetY = getBallCenterY() - bottomY / 2;
        cameraXRaw = viewTargetX << 7;
        cameraYRaw = viewTargetY << 7;
        dragX = 0;
        dragY = 0;
    }

    public void initFacing(int player)
    {
        int direction = 0;
        if(formationRole(player) == 7)
        {
            if(isHomeTeam(player))
                direction = 7;
            else
                direction = 5;
        } else
        if(formationRole(player) == 8)
        {
            if(isHomeTeam(player))
                direction = 1;
            else
                direction = 3;
        } else
        if(isHomeTeam(player))
            direction = 0;
        else
            direction = 4;
        // Roles 7 and 8 and all others each map to their own direction per side; moveDirection
        // starts equal to facing.
        facing[player] = direction;
        moveDirection[player] = direction;
    }

    public void setUpKickOff(int team)
    {
        koMarkerTimer = 0;
        switchLock = 0;
        ballVx = 0;
        goalCelebration = 0;
        maxBallSpeed = 0;
        ballVy = 0;
        flightTime = 0;
        kickerLock = 0;
        shotTimer = 0;
        lastKicker = 0;
        flightDuration = 1000;
        shotCharge = 0;
        ballZ = 0;
        ballVz = 0;
        needRefresh = true;
        teamStance[0] = 0;
        teamStance[1] = 0;

        for(int i = 0; i < 2; i++)
            eventTimers[i] = 0;

        for(int p = 0; p < NUM_PLAYERS; p++)
        {
            // positions are kept in fixed point with 7 fraction bits
            playerX[p] = formationX(p, formationRole(p)) - cellWidth / 2 << 7;
            playerY[p] = formationY(p, formationRole(p)) - 3 * cellHeight / 4 << 7;
            posZ[p] = 0;
            stunTimers[p] = 0;
            initFacing(p);
            lastX[p] = getPosX(p);
            lastY[p] = getPosY(p);
            iconTimer[p] = 0;
            slideTimer[p] = 0;
            stunTimer[p] = 0;
            grabTimer[p] = 0;
            owner[p] = 0;
            holdTimer[p] = 0;
            targetVelocityX[p] = 0;
            targetVelocityY[p] = 0;
            unitRunTime[p] = 0;
            turnTime[p] = 0;
            handPlayed[p] = 0;
            thinkTimer[p] = 0;
            handBonus[p] = 0;
            targetX[p] = playerX[p];
            targetY[p] = playerY[p];
            resetPlayer(p);
        }

        System.out.println("setStartingPlayers");
        placeKickOffBall(team);
        System.out.println("setStartingPlayers ok");
        bidOpen = false;
    }

    public void drawEventLabels(Graphics g)
    {
        for(int event = 0; event < 2; event++)
            if(eventTimers[event] > 0)
            {
                int x;
                int y;
                if(eventAnchors[event] >= 0)
                {
                    x = centerX(eventAnchors[event]) - widthOf(eventSprites[event]) / 2;
                    y = getPosY(eventAnchors[event]);
                } else
                {
                    x = getBallCenterX() - widthOf(eventSprites[event]) / 2;
                    y = getBallY();
                }
                int screenX = x - getCameraX();
                // The label rises 32 pixels over 1200 ticks, e.g. at eventTimers 600 it is 16
                // pixels above its anchor; a negative anchor ties it to the ball.
                int screenY = y - (1200 - eventTimers[event]) * 32 / 1200 - getCameraY();
                setClipTop(g);
                drawSprite(g, spriteSheet, spriteRects, eventSprites[event], screenX, screenY);
            }

    }

    public void drawKoMarker(Graphics g)
    {
        if(koMarkerTimer > 0)
        {
            int step = 24 * (8000 - koMarkerTimer) / 8000;
            int x = koMarkerX - getCameraX();
            int y = koMarkerY - getCameraY();
            setClipTop(g);
            if(step > 3)
                step = 3;
            int sprite = 4 + step;
            drawSprite(g, spriteSheet, spriteRects, sprite, x - widthOf(sprite) / 2, y);
        }
    }

    public void drawScreen(Graphics g)
    {
        if(gameState == 1 && stateTime > 3000)
        {
            setClipFull(g);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 182);
            drawHud(g);
            return;
        }
        paintMap(g);
        int x;
        int y;
        for(int p = 0; p < NUM_PLAYERS; p++)
            if(markerVisible[p])
            {
                x = getPosX(p) - getCameraX();
                y = getPosY(p) - getCameraY();
                setClipTop(g);
                drawSprite(g, spriteSheet, spriteRects, 66, x + (cellWidth - widthOf(66)) / 2, y + cellHeight - heightOf(66) / 3);
            }

        if(isAlive(controlledPlayer) && !isInputLocked())
            drawHighlight(g);
        drawKoMarker(g);
        drawItems(g);
        drawUnits(g);
        paintGround(g);
        if(ballHeld && kickState[controlledPlayer] > 0)
        {
            drawChargeBar(g);
            drawChargeMeter(g);
        }
        if(goalCelebration == 1 || goalCelebration == 2)
            drawGoalBanner(g, goalBanner, spriteSheet, spriteRects);
        drawEventLabels(g);
        if(isAlive(controlledPlayer) && !isInputLocked())
            drawOffscreenArrow(g);
        drawHud(g);
        if(gameState == 2)
            drawDuelBars(g);
        drawMessages(g);
    }

    // Draws sprite 50 one column at a time, shifting each column along a sine wave
    public void drawGoalBanner(Graphics g, int effect, Image image, short[] rects)
    {
        short sourceHeight = rects[200 + 3];
        short sourceX = rects[200];
        short sourceY = rects[200 + 1];
        int width = widthOf(50);
        int height = heightOf(50);
        int centreX = 88;
        int centreY = 91;
        if(effect == 2)
        {
            int left = centreX - width / 2;
            int top = centreY - height / 2;
            for(int column = 0; column < width; column++)
            {
                // The 720 degree span puts two full sine periods across the sprite's width, and
                // the phase runs once round every 2000 ticks of celebrationTime; as sin peaks at
                // 256 the column moves at most a sixth of the height.
                int wave = height * sin(720 * column / width + 360 * (celebrationTime % 2000) / 2000) / 256 / 6;
                setClipTop(g);
                g.clipRect(left + column, top + wave, 1, sourceHeight);
                g.drawImage(image, left - sourceX, (top - sourceY) + wave, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
    }

    public void drawStretcher(Graphics g)
    {
        int x = (stretcherX >> 7) - getCameraX();
        int y = (stretcherY >> 7) - getCameraY();
        int quarter = widthOf(10) / 4;
        int height = heightOf(10);
        int frame;
        if(stretcherWait > 0 && stretcherWait < 1000)
            frame = 0;
        else
            frame = anim % 500 / 250;
        setClipTop(g);
        drawSpritePartIfVisible(g, spriteSheet, spriteRects, 10, x, y, (quarter << 1) * frame, 0, quarter, height);
        setClipTop(g);
        drawSprite(g, spriteSheet, spriteRects, 11, x + quarter, y + height - heightOf(11));
        setClipTop(g);
        drawSpritePartIfVisible(g, spriteSheet, spriteRects, 10, x + quarter + widthOf(11), y, quarter + (quarter << 1) * frame, 0, quarter, height);
    }

    public boolean hasTipsLeft()
    {
        if(tipIndex >= 0 && tipIndex < 5)
            return true;
        else
            return false;
    }

    public void drawMessages(Graphics g)
    {
        boolean show = false;
        int count = 0;
        String[] texts = new String[10];
        if(!textFilled)
            if(gameState == 6)
            {
                show = true;
                texts[count++] = loadString(40);
            } else
            if(gameState == 2)
            {
                if(duelPhase == 0)
                {
                    show = true;
                    if(hasTipsLeft())
                    {
                        texts[count++] = loadString(26);
                        texts[count++] = loadString(27);
                        if(clockMinutes == 0 && clockSeconds == 0 && period == 1)
                            texts[count++] = loadString(61);
                        texts[count++] = "\n";
                    }
                    texts[count++] = loadString(36);
                } else
                if(duelPhase == 2)
                {
                    show = true;
                    if(isAlive(fighters[0]) && isAlive(fighters[1]))
                        texts[count++] = loadString(44);
                    else
                    if(!isAlive(fighters[0]))
                        texts[count++] = loadString(41);
                    else
                    if(!isAlive(fighters[1]))
                        texts[count++] = loadString(43);
                }
            } else
            if(gameState == 1)
            {
                show = true;
                if(clockMinutes == 0 && clockSeconds == 0 && period == 1)
                {
                    texts[count++] = loadString(50);
                    texts[count++] = loadString(28);
                } else
                {
                    texts[count++] = loadString(25);
                }
            } else
            if(gameState == 3)
            {
                show = true;
                if(clockMinutes * 60 + clockSeconds == 90 && period == 0 && hasTipsLeft())
                {
                    if(tipIndex > 4)
                        texts[count++] = loadString(58 + (tipIndex - 5)) + "\n";
                    else
                        texts[count++] = loadString(20 + tipIndex) + "\n";
                    // tipIndex advances every time this branch is drawn, so the line shown depends
                    // on how many repaints happen while the clock reads 90; it stops once tipIndex
                    // reaches 5 and hasTipsLeft turns false.
                    tipIndex++;
                }
                texts[count++] = loadString(36);
            } else
            if(gameState == 4)
            {
                show = true;
                texts[count++] = loadString(51);
            } else
            if(gameState == 5)
            {
                int awayLeft = countTeamMembers(1);
                int homeLeft = countTeamMembers(0);
                show = true;
                if(awayLeft == 0)
                {
                    texts[count++] = loadString(45);
                    texts[count++] = loadString(42);
                } else
                if(homeLeft == 0)
                {
                    texts[count++] = loadString(46);
                    texts[count++] = loadString(41);
                } else
                if(score[0] > score[1])
                {
                    texts[count++] = loadString(50);
                    texts[count++] = loadString(42);
                } else
                if(score[0] < score[1])
                {
                    texts[count++] = loadString(50);
                    texts[count++] = loadString(41);
                } else
                if(rightWon)
                    texts[count++] = loadString(41);
                else
                if(leftWon)
                    texts[count++] = loadString(42);
            }
        if(show)
        {
            int height = 72;
            int width = 172;
            int needed = (arrowImage.getHeight() << 1) + (fontHeight << 1) + 2;
            useSmallFont(g);
            if(height < needed)
                height = needed;
            setTextArea(g, (176 - width) / 2, 0, width, height, true);
            for(int line = 0; line < count; line++)
                setText(texts[line], 2);

        }
        // The end panel waits until the focused unit reaches stretcherY in state 6, and is not drawn in
        // state 2 with duel phase 1.
        if(textFilled && (gameState != 6 || playerY[focusIndex] == stretcherY) && (gameState != 2 || duelPhase != 1))
        {
            setClipFull(g);
            paintText(g);
        }
    }

    public void useSmallFont(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        fontHeight = g.getFont().getHeight();
    }

    public void useNormalFont(Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        fontHeight = g.getFont().getHeight();
    }

    public int formationX(int player, int role)
    {
        int offset = 0;
        if(getSlot(player) != 0 && role != 3 && role != 6 && role != 9)
        {
            if(role == 2 || role == 5 || role == 8)
                offset = -48;
            else
            if(role == 1 || role == 4 || role == 7)
                offset = 48;
        } else
        {
            offset = 0;
        }
        return offset + 128;
    }

    public int formationY(int player, int role)
    {
        int offset = 0;
        if(getSlot(player) == 0)
            offset = 202;
        else
        if(role == 5 || role == 6 || role == 4)
            offset = 144;
        else
        if(role == 1 || role == 3 || role == 2)
            offset = -160;
        else
        if(role == 7 || role == 9 || role == 8)
            offset = 32;
        if(isAwayTeam(player))
            offset = -offset;
        return offset + 272;
    }

    private void setColorIndex(Graphics g, int color)
    {
        switch(color)
        {
        case 0:
            g.setColor(255, 255, 255);
            break;

        case 1:
            g.setColor(0, 0, 0);
            break;

        case 2:
            g.setColor(255, 255, 0);
            break;

        case 3:
            g.setColor(255, 0, 0);
            break;

        case 4:
            g.setColor(0, 0, 255);
            break;

        }
    }

    private void drawColoredString(Graphics g, String text, int x, int y, int color)
    {
        setColorIndex(g, color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Text that does not fit the screen even in the small font is not drawn
    private void drawShadowedText(Graphics g, String text, int x, int y, int color)
    {
        boolean tooWide = false;
        if(x < 0)
            x = 0;
        if(x + g.getFont().stringWidth(text) > 176)
        {
            useSmallFont(g);
            if(x + g.getFont().stringWidth(text) > 176)
                tooWide = true;
        }
        if(!tooWide)
        {
            g.setColor(0, 0, 0);
            g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
            setColorIndex(g, color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawCenteredText(Graphics g, String text, int x, int y, int color)
    {
        drawShadowedText(g, text, x - g.getFont().stringWidth(text) / 2, y - fontHeight / 2, color);
    }

    public void drawHighlight(Graphics g)
    {
        int x = getPosX(controlledPlayer) - getCameraX();
        int y = getPosY(controlledPlayer) - getCameraY() + cellHeight;
        int spriteX = x + (cellWidth - widthOf(65)) / 2;
        int spriteY = y - heightOf(65) / 2;
        setClipTop(g);
        drawSprite(g, spriteSheet, spriteRects, 65, spriteX, spriteY);
    }

    public void drawDuelBars(Graphics g)
    {
        int barWidth = 58;
        setClipTop(g);
        for(int particle = 0; particle < 64; particle++)
            if(particleActive[particle])
            {
                int x = (particleX[particle] >> 7) - getCameraX();
                int y = (particleY[particle] >> 7) - getCameraY();
                g.setColor(192, 0, 0);
                g.fillRect(x, y, 2, 2);
            }

        setClipTop(g);
        int homeMax = maxHealth[fighters[0]];
        int homeHealth = health[fighters[0]];
        int barHeight = 9;
        int homeX = (88 - barWidth) / 2;
        int barY = 2;
        int homeFill;
        // Any positive health shows at least 1 pixel, e.g. 1 of 100 gives 58/100 = 0, raised to 1;
        // maxHealth of both fighters must be non-zero.
        if((homeFill = barWidth * homeHealth / homeMax) < 1 && homeHealth > 0)
            homeFill = 1;
        g.setColor(0, 0, 0);
        g.fillRect(homeX - 1, barY - 1, barWidth + 2, barHeight + 2);
        setHealthColor(g, fighters[0]);
        g.fillRect(homeX, barY, homeFill, barHeight);
        setClipTop(g);
        int awayMax = maxHealth[fighters[1]];
        int awayHealth = health[fighters[1]];
        int awayX = homeX + 88;
        int awayFill;
        if((awayFill = barWidth * awayHealth / awayMax) < 1 && awayHealth > 0)
            awayFill = 1;
        int awayEmpty = barWidth - awayFill;
        g.setColor(0, 0, 0);
        g.fillRect(awayX - 1, barY - 1, barWidth + 2, barHeight + 2);
        setHealthColor(g, fighters[1]);
        g.fillRect(awayX + awayEmpty, barY, barWidth - awayEmpty, barHeight);
        // Sprite 74 is a strip of 8 icons; playerTeam and opponentTeam pick the icon.
        int iconWidth = widthOf(74) / 8;
        int iconHeight = heightOf(74);
        setClipFull(g);
        int homeIconX = (88 - barWidth) / 2;
        int iconY = 2 + barHeight + 4;
        setClipTop(g);
        drawSpritePartIfVisible(g, spriteSheet, spriteRects, 74, homeIconX, iconY, playerTeam * iconWidth, 0, iconWidth, iconHeight);
        int awayIconX = homeIconX + 88 + barWidth - iconWidth;
        setClipTop(g);
        drawSpritePartIfVisible(g, spriteSheet, spriteRects, 74, awayIconX, iconY, opponentTeam * iconWidth, 0, iconWidth, iconHeight);
        setClipBottom(g);
    }

    public void setHealthColor(Graphics g, int player)
    {
        int current = health[player];
        int max = maxHealth[player];
        if(current < max / 3)
        {
            g.setColor(255, 0, 0);
            return;
        }
        if(current < 2 * max / 3)
        {
            g.setColor(255, 255, 0);
            return;
        }
        g.setColor(0, 255, 0);
    }

    /*
     * Draws one frame of a match: HUD strip, gauges and eight units. The screen is 176 pixels wide,
     * the playfield ends at bottomY and the HUD strip at y 182.
     */

    // Draws a yellow arrow at the screen edge when the player's unit is off screen.
    public void drawOffscreenArrow(Graphics graphics) {
        int x = getPosX(controlledPlayer) - getCameraX() + cellWidth / 2;
        int y = getPosY(controlledPlayer) - getCameraY() + cellHeight / 2;
        if (!isInsideView(x, y, 0, 0)) {
            int arrowWidth = 8;
            int arrowHeight = 8;
            int atTop = 0;
            int atBottom = 0;
            int atLeft = 0;
            int atRight = 0;
            // Clamp the 8x8 arrow box to the edge the unit lies beyond. The right edge is x 176
            // and the bottom is bottomY, not the screen bottom.
            if (x <= 0) {
                atLeft = 1;
                x = 0;
            } else if (x + arrowWidth >= 176) {
                atRight = 1;
                x = 176 - arrowWidth;
            }
            if (y <= 0) {
                atTop = 1;
                y = 0;
            } else if (y + arrowHeight >= bottomY) {
                atBottom = 1;
                y = bottomY - arrowHeight;
            }
            setClipTop(graphics);
            graphics.setColor(255, 255, 0);
            if (atTop != 0 && atRight != 0) {
                for (int row = 0; row < 7; row++) {
                    graphics.fillRect(x + row, y + row, 7 - row, 1);
                }
                return;
            }
            if (atTop != 0 && atLeft != 0) {
                for (int row = 0; row < 7; row++) {
                    graphics.fillRect(x, y + row, 7 - row, 1);
                }
                return;
            }
            if (atTop != 0) {
                for (int row = 0; row < 5; row++) {
                    graphics.fillRect(x + 4 - row, y + row, 1 + 2 * row, 1);
                }
                return;
            }
            if (atBottom != 0 && atRight != 0) {
                for (int row = 0; row < 7; row++) {
                    graphics.fillRect(x + 7 - 1 - row, y + row, 1 + row, 1);
                }
                return;
            }
            if (atBottom != 0 && atLeft != 0) {
                for (int row = 0; row < 7; row++) {
                    graphics.fillRect(x, y + row, 1 + row, 1);
                }
                return;
            }
            if (atBottom != 0) {
                for (int row = 0; row < 5; row++) {
                    graphics.fillRect(x + row, y + row, 1 + (4 - row << 1), 1);
                }
                return;
            }
            if (atLeft != 0) {
                for (int row = 0; row < 5; row++) {
                    graphics.fillRect(x + 4 - row, y + row, 1, 1 + (4 - row << 1));
                }
                return;
            }
            for (int row = 0; row < 5; row++) {
                graphics.fillRect(x + row, y + row, 1, 1 + (4 - row << 1));
            }
            return;
        }
    }

    public void drawHud(Graphics graphics) {
        if (hudTimer == 0 || phase == 2) {
            // Sprite 74 holds eight team badges side by side, so its width is divided by 8 and a
            // frame is picked by its x offset.
            int badgeWidth = widthOf(74) / 8;
            int badgeHeight = heightOf(74);
            int capWidth = widthOf(51) / 2;
            int barHeight = heightOf(51);
            int middleWidth = widthOf(52);
            if (gameState != 2) {
                hudTimer = 2500;
            }
            setClipBottom(graphics);
            drawSpritePart(graphics, spriteSheet, spriteRects, 51, 0, 182 - barHeight, 0, 0, capWidth, barHeight);
            for (int part = 0; part < 4; part++) {
                setClipBottom(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 52, capWidth + part * middleWidth, 182 - barHeight, 0, 0, middleWidth, barHeight);
            }
            int rightCapX;
            if ((rightCapX = capWidth + 4 * middleWidth) + capWidth > 176) {
                rightCapX = 176 - capWidth;
            }
            setClipBottom(graphics);
            drawSpritePart(graphics, spriteSheet, spriteRects, 51, rightCapX, 182 - barHeight, capWidth, 0, capWidth, barHeight);
            if (gameState != 2) {
                // The badges sit 4 pixels outside either side of the score, which is centred on
                // the screen.
                int leftBadgeX = (176 - scoreWidth()) / 2 - badgeWidth - 4;
                int badgeY = 182 - heightOf(51) + (heightOf(51) - badgeHeight) / 2;
                setClipBottom(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 74, leftBadgeX, badgeY, playerTeam * badgeWidth, 0, badgeWidth, badgeHeight);
                int rightBadgeX = (176 + scoreWidth()) / 2 + 4;
                setClipBottom(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 74, rightBadgeX, badgeY, opponentTeam * badgeWidth, 0, badgeWidth, badgeHeight);
            }
            // In a duel the controlled fighter's charge shows in the gauge.
            if (gameState == 2) {
                drawPowerGauge(graphics);
            }
            setClipBottom(graphics);
            drawHudNumbers(graphics);
            return;
        }
    }

    // Pixel width of a number drawn with digit sprites, padded to minDigits.
    private int numberWidth(int value, int minDigits) {
        int width = 0;
        if (value < 0) {
            value = 0;
        }
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            value /= 10;
            width += widthOf(digitSprite(digit));
        }
        return width;
    }

    private int scoreWidth() {
        return numberWidth(score[0], 1) + numberWidth(score[1], 1) + widthOf(64);
    }

    private int clockWidth() {
        return numberWidth(clockMinutes, 1) + numberWidth(clockSeconds, 2) + widthOf(63);
    }

    private void drawHudNumbers(Graphics graphics) {
        if (gameState == 2) {
            if (period != 1 || clockMinutes != 0 || clockSeconds != 0) {
                int secondsLeft;
                if ((secondsLeft = 20 - duelClock / 1000) < 0) {
                    secondsLeft = 0;
                }
                drawNumber(graphics, (176 - numberWidth(secondsLeft, 2)) / 2, 2, secondsLeft, 2);
                return;
            }
        } else {
            int centerX = 88;
            int centerY = bottomY + (182 - bottomY) / 2;
            int scoreX = centerX - scoreWidth() / 2;
            int textY = centerY - heightOf(54) / 2;
            drawNumber(graphics, scoreX, textY, score[0], 1);
            int separatorX = scoreX + numberWidth(score[0], 1);
            drawHudSprite(graphics, separatorX, textY, 64);
            drawNumber(graphics, separatorX + widthOf(64), textY, score[1], 1);
            int clockX = 171 - clockWidth();
            drawNumber(graphics, clockX, textY, clockMinutes, 1);
            int colonX = clockX + numberWidth(clockMinutes, 1);
            drawHudSprite(graphics, colonX, textY, 63);
            drawNumber(graphics, colonX + widthOf(63), textY, clockSeconds, 2);
            drawNumber(graphics, 5, textY, duelPoints + tacklePoints + goalPoints, 1);
        }
    }

    private void drawHudSprite(Graphics graphics, int x, int y, int sprite) {
        // Full screen including the HUD strip, so sprites below bottomY are not cut off.
        graphics.setClip(0, 0, 176, 182);
        drawSpriteUnchecked(graphics, spriteSheet, spriteRects, sprite, x, y);
    }

    // Draws the digits from right to left, starting at the last digit's position.
    private void drawNumber(Graphics graphics, int x, int y, int value, int minDigits) {
        if (value < 0) {
            value = 0;
        }
        int digitX = x + (numberWidth(value, minDigits) - numberWidth(value % 10, 1));
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            int nextDigit = (value /= 10) % 10;
            graphics.setClip(0, 0, 176, 182);
            drawSpriteUnchecked(graphics, spriteSheet, spriteRects, digitSprite(digit), digitX, y);
            digitX -= widthOf(digitSprite(nextDigit));
        }
    }

    private int digitSprite(int digit) {
        return 53 + digit;
    }

    public void drawPowerGauge(Graphics graphics) {
        int barHeight = 5;
        int segmentWidth = 2;
        int segmentCount = 70 / (2 + 1);
        int filled = (attackTimer[controlledPlayer] - 500) * segmentCount / 1500;
        int iconY = 182 - heightOf(12) - 1;
        int left = 1;
        setClipFull(graphics);
        drawSpriteUnchecked(graphics, spriteSheet, spriteRects, 12, 2, iconY + 2);
        setClipTop(graphics);
        if (filled > 0) {
            int barX = left + widthOf(12) + 2;
            int barY = bottomY - barHeight - 3;
            graphics.setColor(0, 0, 0);
            graphics.fillRect(barX, barY, filled * (segmentWidth + 1) + 1, barHeight + 2);
            for (int segment = 0; segment < filled; segment++) {
                graphics.setColor(255, 255 - 255 * segment / segmentCount, 0);
                graphics.fillRect(barX + 1 + segment * (segmentWidth + 1), barY + 1, segmentWidth, barHeight);
            }
            return;
        }
    }

    // Right-aligned meter at the top; the filled length grows quadratically with the charge.
    public void drawChargeMeter(Graphics graphics) {
        int barHeight = 5;
        int segmentWidth = 2;
        int segmentCount = 70 / (2 + 1);
        // Level 0..23 is linear in shotCharge 0..1200, then squared and divided by 23 so it is
        // still 23 when full. For example, 600 gives level 11 and 5 segments.
        int level = shotCharge * segmentCount / 1200;
        int top = 1;
        int right = 175;
        int filled;
        if ((filled = level * level / segmentCount) > 0) {
            setClipTop(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(right - filled * (segmentWidth + 1) - 1, top, filled * (segmentWidth + 1) + 1, barHeight + 2);
            for (int segment = 0; segment < filled; segment++) {
                int fade = 128 * segment / segmentCount;
                graphics.setColor(192 - fade, 192 - fade, 255 - fade / 2);
                graphics.fillRect(right - (segment + 1) * (segmentWidth + 1), top + 1, segmentWidth, barHeight);
            }
        }
        drawSprite(graphics, spriteSheet, spriteRects, 76, right - widthOf(76), top + barHeight + 3);
    }

    public void drawChargeBar(Graphics graphics) {
        int barHeight = 5;
        int segmentWidth = 2;
        int segmentCount = 70 / (2 + 1);
        int filled = shotCharge * segmentCount / 1200;
        int top = 1;
        int left = 1;
        if (filled > 0) {
            setClipTop(graphics);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(left, top, filled * (segmentWidth + 1) + 1, barHeight + 2);
            for (int segment = 0; segment < filled; segment++) {
                graphics.setColor(255, 255 - 255 * segment / segmentCount, 0);
                graphics.fillRect(left + 1 + segment * (segmentWidth + 1), top + 1, segmentWidth, barHeight);
            }
            drawSprite(graphics, spriteSheet, spriteRects, 13, left, top + barHeight + 3);
            return;
        }
    }

    // The ball's depth is the raw y of its bottom edge, on the scale of playerY.
    public int ballDepth() {
        return getBallY() + ballHeight << 7;
    }

    // Draws the units back to front by depth, inserting the ball at its place in the order.
    public void drawUnits(Graphics graphics) {
        int[] rank = new int[NUM_PLAYERS];
        int ballDrawn = 0;
        for (int unit = 0; unit < NUM_PLAYERS; unit++) {
            rank[unit] = 0;
        }
        for (int unit = 0; unit < NUM_PLAYERS; unit++) {
            for (int other = 0; other < NUM_PLAYERS; other++) {
                if (unit != other) {
                    int depth = playerY[unit];
                    int otherDepth = playerY[other];
                    // In mode 6 the carrier uses stretcherY, already on the playerY scale.
                    if (gameState == 6) {
                        if (unit == focusIndex) {
                            depth = stretcherY;
                        } else if (other == focusIndex) {
                            otherDepth = stretcherY;
                        }
                    }
                    if (otherDepth > depth && (isAlive(other) || !isAlive(unit))) {
                        rank[other]++;
                    }
                }
            }
        }
        for (int order = 0; order < NUM_PLAYERS; order++) {
            for (int unit = 0; unit < NUM_PLAYERS; unit++) {
                if (order == rank[unit]) {
                    // With the ball loose, it goes just before the first unit whose depth
                    // exceeds the ball's depth plus one unit height.
                    if (ballDrawn == 0 && !ballHeld && ballDepth() + cellHeight < playerY[unit]) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                    // A holder facing 0, 1 or 7 is drawn over the ball. Facing any other way, the
                    // ball goes right after it, over the unit.
                    if (ballDrawn == 0 && ballHeld && ballHolder == unit && (facing[unit] <= 1 || facing[unit] == 7)) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                    if (gameState == 6 && unit == focusIndex) {
                        drawStretcher(graphics);
                        drawUnit(graphics, focusIndex);
                    } else if (unitVisible[unit]) {
                        drawUnit(graphics, unit);
                    }
                    if (ballDrawn == 0 && ballHeld && ballHolder == unit) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                }
            }
        }
        if (ballDrawn == 0) {
            drawBall(graphics);
        }
    }

    public int frameSprite(int frame) {
        if (frame < 100) {
            return 14 + frame;
        }
        return 93 + (frame - 100);
    }

    public void drawUnit(Graphics graphics, int unit) {
        int screenX = getPosX(unit) - getCameraX();
        int screenY = getPosY(unit) - getCameraY();
        int barWidth = cellWidth / 3;
        // For example, cellWidth 24 gives an 8-pixel bar, and 50 percent fills 4 pixels.
        int healthWidth = health[unit] * barWidth / 100;
        int barX = screenX + (cellWidth - barWidth) / 2;
        int barY = screenY + cellHeight + 2;
        int frame = facing[unit];
        if (stunTimer[unit] <= 0 && isAlive(unit)) {
            if (gameState == 2) {
                if (attackTimer[unit] > 0) {
                    if (attackTimer[unit] >= 500) {
                        if (isHomeTeam(unit)) {
                            frame = 35;
                        } else {
                            frame = 31;
                        }
                    } else if (attackTimer[unit] >= 250) {
                        if (isHomeTeam(unit)) {
                            frame = 32;
                        } else {
                            frame = 29;
                        }
                    } else if (isHomeTeam(unit)) {
                        frame = 33;
                    } else {
                        frame = 30;
                    }
                } else if (blocking[unit]) {
                    if (isHomeTeam(unit)) {
                        frame = 34;
                    } else {
                        frame = 28;
                    }
                } else {
                    int marked = 0;
                    for (int index = 0; index < fighterCount && marked == 0; index++) {
                        if (fighters[index] == unit) {
                            marked = 1;
                        }
                    }
                    if (marked != 0) {
                        if (isHomeTeam(unit)) {
                            frame = 10;
                        } else {
                            frame = 14;
                        }
                    } else if (animClock > getSlot(unit) * 200 && animClock < getSlot(unit) * 100 + 600) {
                        frame = 26;
                    } else {
                        frame = 27;
                    }
                }
            } else if (goalCelebration == 1 && isHomeTeam(unit) || goalCelebration == 2 && isAwayTeam(unit)
                    || gameState == 5 && (isHomeTeam(unit) && leftWon || !isHomeTeam(unit) && rightWon)) {
                if (animClock > getSlot(unit) * 200 && animClock < getSlot(unit) * 100 + 600) {
                    frame = 26;
                } else {
                    frame = 27;
                }
            } else if (slideTimer[unit] > 0) {
                frame += 16;
            } else if (unitRunTime[unit] >= 450) {
                frame += 8;
            } else if (unitRunTime[unit] >= 300) {
                frame += 100;
            } else if (unitRunTime[unit] >= 150) {
                frame += 8;
            }
        } else {
            // lying on the ground
            if (frame >= 4) {
                frame = 24;
            } else {
                frame = 25;
            }
            // Lying frames are shifted down by a third of sprite 14's height here and by
            // cellHeight / 8 further below.
            screenY += heightOf(14) / 3;
        }
        setClipTop(graphics);
        int drawX;
        int drawY;
        if (frame < 100) {
            drawX = screenX + frameOffsets[frame << 1];
            drawY = screenY + frameOffsets[(frame << 1) + 1];
        } else {
            drawX = screenX + extFrameOffsets[frame - 100 << 1];
            drawY = screenY + extFrameOffsets[(frame - 100 << 1) + 1];
        }
        if (gameState == 2) {
            drawY -= posZ[unit] >> 7;
        }
        if (frame == 24 || frame == 25) {
            drawY += cellHeight / 8;
        }
        drawColoredUnit(graphics, spriteSheet, spriteRects, frame, frameSprite(frame), drawX, drawY, unit);
        if (gameState == 2 && hitTimer[unit] > 0) {
            int markerX = getPosX(unit) - getCameraX() + (cellWidth - widthOf(9));
            int markerY = getPosY(unit) - getCameraY() + (cellHeight - heightOf(9));
            setClipTop(graphics);
            drawSprite(graphics, spriteSheet, spriteRects, 9, markerX, markerY);
        }
        if (stunTimer[unit] == 0 && isAlive(unit) && gameState != 2 && (iconTimer[unit] > 0 || buffTimers[unit] > 0)) {
            setClipTop(graphics);
            int iconSprite;
            if (iconTimer[unit] > 0) {
                if (iconType[unit] == 1) {
                    iconSprite = 13;
                } else {
                    iconSprite = 71;
                }
            } else {
                iconSprite = 13;
            }
            int iconWidth = widthOf(iconSprite);
            int iconHeight = heightOf(iconSprite);
            int iconX = getPosX(unit) - getCameraX() + (cellWidth - iconWidth) / 2;
            int iconY = getPosY(unit) - getCameraY() - iconHeight;
            drawSprite(graphics, spriteSheet, spriteRects, iconSprite, iconX, iconY);
        }
        setClipTop(graphics);
        if (isAlive(unit)) {
            if (healthWidth < 1) {
                healthWidth = 1;
            }
            setHealthColor(graphics, unit);
            graphics.fillRect(barX, barY, healthWidth, 2);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(barX + healthWidth, barY, barWidth - healthWidth, 2);
        }
    }

    private void drawSprite(Graphics graphics, Image image, short[] rects, int sprite, int x, int y) {
        int offset = sprite << 2;
        drawSpriteSized(graphics, image, rects, sprite, x, y, rects[offset + 2], rects[offset + 3]);
    }

    private void drawSpriteSized(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int width, int height) {
        // The whole sheet is drawn shifted so the sprite lands at (x, y), and the clip hides the
        // rest. clipRect intersects with the current clip, so callers reset it before each call.
        if (isInsideView(x, y, width, height)) {
            int offset = sprite << 2;
            short sourceX = rects[offset];
            short sourceY = rects[offset + 1];
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSpritePartIfVisible(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int partX, int partY, int width, int height) {
        if (isInsideView(x, y, width, height)) {
            int offset = sprite << 2;
            short sourceX = rects[offset];
            short sourceY = rects[offset + 1];
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - sourceX - partX, y - sourceY - partY, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawSpritePart(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int partX, int partY, int width, int height) {
        int offset = sprite << 2;
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - sourceX - partX, y - sourceY - partY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawSpriteUnchecked(Graphics graphics, Image image, short[] rects, int sprite, int x, int y) {
        int offset = sprite << 2;
        short width = rects[offset + 2];
        short height = rects[offset + 3];
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    private int widthOf(int sprite) {
        return spriteRects[(sprite << 2) + 2];
    }

    private int heightOf(int sprite) {
        return spriteRects[(sprite << 2) + 3];
    }

    // Fills the team-colour areas behind the sprite, then draws the sprite over them.
    private void drawColoredUnit(Graphics graphics, Image image, short[] rects, int frame, int sprite, int x, int y, int unit) {
        int offset = sprite << 2;
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        short width = rects[offset + 2];
        short height = rects[offset + 3];
        if (isInsideView(x, y, width, height)) {
            graphics.clipRect(x, y, width, height);
            if (getSlot(unit) == 0) {
                graphics.setColor(0, 0, 0);
            } else {
                setTeamColor(graphics, unit, 0);
            }
            if (frame < 100) {
                graphics.fillRect(x + primaryRects[frame << 2], y + primaryRects[(frame << 2) + 1], primaryRects[(frame << 2) + 2], primaryRects[(frame << 2) + 3]);
                setTeamColor(graphics, unit, 1);
                graphics.fillRect(x + primaryShadeRects[frame << 2], y + primaryShadeRects[(frame << 2) + 1], primaryShadeRects[(frame << 2) + 2], primaryShadeRects[(frame << 2) + 3]);
                setShadeColor(graphics, unit, 0);
                graphics.fillRect(x + secondaryRects[frame << 2], y + secondaryRects[(frame << 2) + 1], secondaryRects[(frame << 2) + 2], secondaryRects[(frame << 2) + 3]);
                setShadeColor(graphics, unit, 1);
                graphics.fillRect(x + secondaryShadeRects[frame << 2], y + secondaryShadeRects[(frame << 2) + 1], secondaryShadeRects[(frame << 2) + 2], secondaryShadeRects[(frame << 2) + 3]);
            } else {
                int extFrame = frame - 100;
                graphics.fillRect(x + extPrimaryRects[extFrame << 2], y + extPrimaryRects[(extFrame << 2) + 1], extPrimaryRects[(extFrame << 2) + 2], extPrimaryRects[(extFrame << 2) + 3]);
                setTeamColor(graphics, unit, 1);
                graphics.fillRect(x + extPrimaryShadeRects[extFrame << 2], y + extPrimaryShadeRects[(extFrame << 2) + 1], extPrimaryShadeRects[(extFrame << 2) + 2],
                        extPrimaryShadeRects[(extFrame << 2) + 3]);
                setShadeColor(graphics, unit, 0);
                graphics.fillRect(x + extSecondaryRects[extFrame << 2], y + extSecondaryRects[(extFrame << 2) + 1], extSecondaryRects[(extFrame << 2) + 2], extSecondaryRects[(extFrame << 2) + 3]);
                setShadeColor(graphics, unit, 1);
                graphics.fillRect(x + extSecondaryShadeRects[extFrame << 2], y + extSecondaryShadeRects[(extFrame << 2) + 1], extSecondaryShadeRects[(extFrame << 2) + 2], extSecondaryShadeRects[(extFrame << 2) + 3]);
            }
            graphics.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawItems(Graphics g)
    {
        int count = 4;
        for (int item = 0; item < count; item++)
        {
            if (itemActive[item])
            {
                int wPerFrame = widthOf(75)/6;
                int hPerFrame = heightOf(75)/2;
                int x = itemX[item] - getCameraX();
                int y = itemY[item] - getCameraY();
                // Quick culling check before draw
                if (isInsideView(x, y, wPerFrame, hPerFrame))
                {
                    // The item sheet is 6 frames wide and 2 rows tall. The frame stays in 0..5
                    // only while animClock is below 2000.
                    int frame = (animClock*6/2000);
                    // Items 0 and 1 use the first row, 2 and 3 the second.
                    int row = 0;
                    if (item >= 2)
                        row = 1;

                    int drawLeft = x - wPerFrame/2;
                    int drawTop = y - heightOf(8)/2;
                    setClipTop(g);
                    // Sprite 8 is centred on the item point and drawn before the body, so the
                    // body sprite 75 overlaps it.
                    drawSpritePartIfVisible(g, spriteSheet, spriteRects, 8, drawLeft, drawTop, frame*wPerFrame, 0, wPerFrame, heightOf(8));

                    drawLeft = x - wPerFrame/2;
                    drawTop = y - hPerFrame*3/2;
                    setClipTop(g);

                    drawSpritePartIfVisible(g, spriteSheet, spriteRects, 75, drawLeft, drawTop, frame*wPerFrame, row*hPerFrame, wPerFrame, hPerFrame);
                }
            }
        }
    }

    public void drawBall(Graphics g)
    {
        if (gameState != 2)
        {
            int lift = 0;
            int width = ballWidth;
            int height = ballHeight;
            int ballSprite = 0;
            int ballX;
            int ballY;
            if (ballHeld)
            {
                ballX = getPosX(ballHolder) - getCameraX() - ballWidth/2;
                ballY = getPosY(ballHolder) - getCameraY() - ballHeight/2;
                // Facing 0..7 each place the ball at a fixed fraction of the player's cell.
                // Any other value leaves it at the cell's top-left less half the ball size.
                switch(facing[ballHolder]) {
                    case 0:
                        ballX += 4*cellWidth/7;
                        ballY += 2*cellHeight/6;
                        break;
                    case 1:
                        ballX += 6*cellWidth/8;
                        ballY += 2*cellHeight/4;
                        break;
                    case 2:
                        ballX += 5*cellWidth/6;
                        ballY += 4*cellHeight/5;
                        break;
                    case 3:
                        ballX += 2*cellWidth/3;
                        ballY += 7*cellHeight/8;
                        break;
                    case 4:
                        ballX += 1*cellWidth/2;
                        ballY += 7*cellHeight/8;
                        break;
                    case 5:
                        ballX += 1*cellWidth/5;
                        ballY += 7*cellHeight/8;
                        break;
                    case 6:
                        ballX += 1*cellWidth/6;
                        ballY += 4*cellHeight/5;
                        break;
                    case 7:
                        ballX += 2*cellWidth/8;
                        ballY += 2*cellHeight/4;
                        break;
                }
            }
            else
            {
                // The ball is lifted by ballZ*cellHeight/70000, capped at one cell. Example:
                // ballZ 35000 and cellHeight 24 give a 12 px lift. Above 20000 and 40000 the
                // larger sprites 1 and 2 are used.
                lift = (ballZ*cellHeight)/70000;
                if (lift > cellHeight)
                    lift = cellHeight;
                ballX = getBallX() - getCameraX();
                ballY = getBallY() - getCameraY();
                if (ballZ > 2*20000)
                    ballSprite = 2;
                else if (ballZ > 20000)
                    ballSprite = 1;
            }

            if (isInsideView(ballX, ballY, width, height))
            {
                // The shadow is offset 2 px and ignores lift, so it stays on the ground while the
                // ball rises. It is drawn first so the ball covers it.
                int dropShadowX = 2 + ballX - (widthOf(3) - width) / 2 ;
                int dropShadowY = ballY + 2 - (heightOf(3) - height) / 2 ;

                // Paint drop shadow
                setClipTop(g);
                drawSprite(g, spriteSheet, spriteRects, 3, dropShadowX, dropShadowY);

                int ballImageX = ballX - (widthOf(ballSprite) - width) / 2 ;
                int ballImageY = ballY - lift - (heightOf(ballSprite) - height) / 2 ;
                setClipTop(g);
                drawSprite(g, spriteSheet, spriteRects, ballSprite, ballImageX, ballImageY);
            }
        }
    }

    public void paintWall(Graphics g)
    {
        int x1 = 1*64;
        int y1 = 2*32;
        int x2 = 4*64;
        int y2 = 16*32;
        fillRectColor(g, x1, y1, x2, y2, 124, 132, 148);
    }

    public void paintTiles(Graphics g)
    {
        int topCellY = getCameraY()/(2*16);
        int leftCellX = getCameraX()/(2*16);

        int offsetY = (getCameraY() - 2*16*topCellY);
        int offsetX = (getCameraX() - 2*16*leftCellX);

        int numRows = 2;
        int numCols = leftCellX+5+1;

        if ((numCols-leftCellX)*2*16 - offsetX < 176)
            numCols++;

        if (topCellY < numRows)
        {
            for (int v = topCellY; v < numRows; v++)
            {
                for (int h = leftCellX; h < numCols; h++)
                {
                    int drawY = (v-topCellY)*2*16 - offsetY;
                    int drawX = (h-leftCellX)*2*16 - offsetX;
                    g.setClip(drawX, drawY, 2*16, 2*16);

                    // Draw required clip wall piece
                    int wallInd;
                    if (v == 0)
                    {
                        if (h < 3)
                            wallInd = 6+1+h%3;
                        else if (h < 5)
                            wallInd = 6+7;
                        else
                            wallInd = 6+1+(h-5)%3;
                    }
                    else
                    {
                        if (h < 3)
                            wallInd = 9+1+h%3;
                        else if (h == 3)
                            wallInd = -2;
                        else if (h == 4)
                            wallInd = -1;
                        else
                            wallInd = 9+1+(h-5)%3;
                    }

                    setClipTop(g);

                    if (wallInd >= 0)
                    {
                        drawSprite(g, spriteSheet, spriteRects, wallInd+77+0, drawX, drawY);
                    }
                    else
                    {
                        g.setColor(124, 132, 148);
                        g.fillRect(drawX, drawY, 2*16, 2*16);
                        g.setColor(0, 0, 0);
                        g.fillRect(drawX, drawY, 2*16, 2*16/2);
                        if (wallInd == -2)
                        {
                            for (int i = 0; i < 16; i+=2)
                                g.fillRect(drawX, drawY+i+16, 16-i, 2);
                        }
                    }
                }
            }
        }

    }

    /**
     * Palette 0 selects the first colour set and any other palette the second. A team value
     * outside 0..7 leaves the current colour unchanged.
     */
    public void setTeamColor(Graphics g, int player, int palette)
    {
        int team;
        if (getTeam(player) == 0)
            team = playerTeam;
        else
            team = opponentTeam;

        if (palette == 0)
        {
            switch (team)
            {
                case 0:
                    g.setColor(0x08, 0x96, 0xE4);
                    break;
                case 1:
                    g.setColor(255, 190, 0);
                    break;
                case 2:
                    g.setColor(150, 60, 140);
                    break;
                case 3:
                    g.setColor(0, 232, 0);
                    break;
                case 4:
                    g.setColor(255, 255, 255);
                    break;
                case 5:
                    g.setColor(190, 0, 210);
                    break;
                case 6:
                    g.setColor(0, 0, 255);
                    break;
                case 7:
                    g.setColor(120, 120, 120);
                    break;
            }
        }
        else
        {
            switch (team)
            {
                case 0:
                    g.setColor(255, 255, 255);
                    break;
                case 1:
                    g.setColor(255, 190, 0);
                    break;
                case 2:
                    g.setColor(255, 255, 0);
                    break;
                case 3:
                    g.setColor(0, 232, 0);
                    break;
                case 4:
                    g.setColor(255, 0, 0);
                    break;
                case 5:
                    g.setColor(190, 0, 210);
                    break;
                case 6:
                    g.setColor(0, 0, 255);
                    break;
                case 7:
                    g.setColor(0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Players 0..3 take their shade from playerTeam and 4 and up from opponentTeam. Example: player 5
     * with opponentTeam 2 gives (1+2)*9%5 = 2. brightness adds 40 per step. Graphics.setColor rejects
     * components over 255, so case 4 needs brightness <= 2. A negative index or team leaves the colour
     * unchanged.
     */
    public void setShadeColor(Graphics g, int player, int brightness)
    {
        int shade;
        if (player >= 4)
            shade = ((player-4) + opponentTeam) * 9 % 5;
        else
            shade = (player + playerTeam) * 9 % 5;

        int level = brightness*40;
        switch(shade)
        {
            case 0:
                g.setColor(level, level, level);
                break;
            case 1:
                g.setColor(255, level, level);
                break;
            case 2:
                g.setColor(255, 255, 21+level);
                break;
            case 3:
                g.setColor(168, 56, 0);
                break;
            case 4:
                g.setColor(242, 142+level, level/2);
                break;
        }
    }

    public void fillRectColor(Graphics g, int x1, int y1, int x2, int y2, int red, int green, int blue)
    {
        int drawX = x1 - getCameraX();
        int drawY = y1 - getCameraY();
        int drawWidth = x2 - getCameraX();
        int drawHeight = y2 - getCameraY();
        if (drawX < 0 )
            drawX = 0;
        if (drawWidth > 176)
            drawWidth = 176;
        if (drawY < 0)
            drawY = 0;
        if (drawHeight > bottomY)
            drawHeight = bottomY;
        drawWidth -= drawX;
        drawHeight -= drawY;
        if (drawWidth > 0 && drawHeight > 0)
        {
            setClipTop(g);
            g.setColor(red, green, blue);
            g.fillRect(drawX, drawY, drawWidth, drawHeight);
        }
    }

    /**
     * x and y are map cells of 32 px, and tile counts from sprite 77.
     */
    public void paintTile(Graphics g, int x, int y, int tile)
    {
        int sprite = 6+71+tile;
        int mapX = x*2*16;
        int mapY = y*2*16;
        int screenX = mapX - getCameraX();
        int screenY = mapY - getCameraY();
        setClipTop(g);
        drawSpriteSized(g, spriteSheet, spriteRects, sprite, screenX, screenY, 2*16, 2*16);
    }

    public void paintFences(Graphics g)
    {
        int x1 = 0, y1 = 16*4;
        int x2 = 2*32, y2 = 16*32;
        int red = 90, green = 100, blue = 110;
        fillRectColor(g, x1, y1, x2, y2, red, green, blue);

        x1 = 16*4;
        y1 = 16*4;
        x2 = 5*16;
        y2 = 10*16;
        fillRectColor(g, x1, y1, x2, y2, red, green, blue);
    }

    public void paintBorders(Graphics g)
    {
        int red = 2*101, green = 2*102, blue = 2*104;

        int x1 = 0, y1 = 270;
        int x2 = 96, y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 160;
        y1 = 270;
        x2 = 96;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 3*32;
        y1 = 61;
        x2 = 1*32 + 2*16;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32;
        y1 += 64;
        x2 = 4*32;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32;
        y1 = 64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32 + 4*32;
        y1 = 64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 3*32;
        y1 = 477;
        x2 = 1*32 + 2*16;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32;
        y1 = 477-64;
        x2 = 4*32;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32;
        y1 = 477-64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);

        x1 = 2*32+4*32;
        y1 = 477-64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, red, green, blue);
    }

    public void paintMap(Graphics g)
    {
        setClipTop(g);
        paintWall(g);
        paintTiles(g);
        paintFences(g);
        paintBorders(g);

        paintTile(g, 0+1, 0+3, 0+0);
        paintTile(g, 0+3, 0+3+4, 0+3);
        paintTile(g, 1+3, 0+3+4, 0+4);
        paintTile(g, 0+3, 1+3+4, 0+5);
        paintTile(g, 1+3, 1+3+4, 0+6);

        paintTile(g, 0+5, 0+4, 0+1);
        paintTile(g, 1+5, 0+4, 0+2);

        paintTile(g, 0+2, 0+11, 0+1);
        paintTile(g, 1+2, 0+11, 0+2);

    }

    public void paintGround(Graphics g)
    {
        int topCellY = getCameraY()/(2*16);
        int leftCellX = getCameraX()/(2*16);

        int offsetY = (getCameraY() - 2*16*topCellY);
        int offsetX = (getCameraX() - 2*16*leftCellX);

        int numRows = topCellY + bottomY/32 + 1;
        int numCols = leftCellX+5+1;

        if ((numRows-topCellY)*2*16 - offsetY < bottomY)
            numRows++;
        if ((numCols-leftCellX)*2*16 - offsetX < 176)
            numCols++;

        int firstRow = 13;
        if (topCellY > firstRow)
            firstRow = topCellY;
        if (numRows > 15)
            numRows = 15;

        if (numRows >= firstRow)
        {

            for (int v = firstRow; v < numRows; v++)
            {
                for (int h = leftCellX; h < numCols; h++)
                {
                    if (h >= 3 && h <= 4)
                        continue;

                    if (v == 13)
                        paintTile(g, h, v, 0+14);
                    else
                        paintTile(g, h, v, 0+15);
                }
            }
        }

        int x1 = 0, y1 = 416;
        int x2 = 64, y2;
        fillRectColor(g, x1, y1, x1+5, y1+x2, 0, 0, 0);
        fillRectColor(g, 251, y1, 251+5, y1+x2, 0, 0, 0);

        x1 = 96;
        y1 += 2;
        x2 = 64;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, 0, 0, 0);

        x1 = 96;
        y1 += 16;
        x2 = 64;
        y2 = 2;

        fillRectColor(g, x1, y1, x1+x2, y1+y2, 0, 0, 0);

        int drawX = 7*2*16-widthOf(70)/2 - getCameraX();
        int drawY = y1 - getCameraY();
        if (isInsideView(drawX, drawY, widthOf(70), heightOf(70)))
            drawSprite(g, spriteSheet, spriteRects, 70, drawX, drawY);

        paintTile(g, 0+5, 0+15, 0+22+2);
        paintTile(g, 1+5, 0+15, 0+22+3);
        paintTile(g, 2+5, 0+15, 0+22+4);
        paintTile(g, 0+0, 0+15, 0+22+5);

        paintGrass(g);
    }

    public void paintGrass(Graphics g)
    {

        int topCellY = getCameraY()/(2*16);
        int leftCellX = getCameraX()/(2*16);

        int offsetY = (getCameraY() - 2*16*topCellY);
        int offsetX = (getCameraX() - 2*16*leftCellX);

        int numRows = topCellY + bottomY/32 + 1;
        int numCols = leftCellX+5+1;

        if ((numRows-topCellY)*2*16 - offsetY < bottomY)
            numRows++;
        if ((numCols-leftCellX)*2*16 - offsetX < 176)
            numCols++;

        int offs = 0;
        if (topCellY%2 == 1)
            offs = 32;

        numRows += topCellY%2;

        // Only paint when the view reaches the left or right edge of the map
        if (leftCellX <= 0 || numCols >= 8)
        {
            for (int v = topCellY; v < numRows; v+=2)
            {
                if (v-topCellY%2 <= 13)
                {
                    int drawY = (v-topCellY)*2*16 - offsetY - offs;
                    int drawHeight = 64;
                    if (v-topCellY%2 == 12)
                        drawHeight = 32;
                    if (leftCellX <= 0)
                    {
                        // Paint left edge of grass
                        int drawX = 0 - offsetX;
                        int drawWidth = widthOf(72);

                        setClipTop(g);
                        drawSpriteSized(g, spriteSheet, spriteRects, 72, drawX, drawY, drawWidth, drawHeight);
                    }
                    if (numCols >= 8)
                    {
                        // Paint right edge of grass
                        int drawWidth = widthOf(73);
                        int drawX = (7-leftCellX)*2*16 - offsetX + 2*16 - drawWidth;

                        setClipTop(g);
                        drawSpriteSized(g, spriteSheet, spriteRects, 73, drawX, drawY, drawWidth, drawHeight);
                    }
                }
            }
        }
    }

    public void drawLoading(Graphics g)
    {
        if (!skyPainted)
        {
            paintSky(g);
            skyPainted = true;
        }

        drawLoadBar(g);

        if (nextPhase == 0)
        {
            if (vsImage != null && shirtIcons != null)
            {
                // One icon of the 9-icon shirt strip.
                int iconWidth = shirtIcons.getWidth()/9;
                int iconHeight = shirtIcons.getHeight();

                int vsWidth = vsImage.getWidth();
                int vsHeight = vsImage.getHeight();

                int x, y;
                x = 44 - iconWidth/2;
                y = (182-iconHeight)/2;
                useSmallFont(g);
                // opponentTeam below 2 picks string 55, 2..4 picks 56, and 5 and up picks 57.
                int level = (opponentTeam < 2) ? 0 :  ((opponentTeam < 5) ? 1 : 2);

                // Draw team label
                setClipFull(g);
                int labelX = x;
                int labelY = y - fontHeight - 2;
                drawShadowedText(g, loadString(playerTeam), labelX, labelY, 0);

                // Team icon A
                drawShirtIcon(g, x, y, playerTeam);

                // Team Icon B
                x = 132 - iconWidth/2;
                setClipFull(g);
                drawShirtIcon(g, x, y, opponentTeam);

                // Draw team B label
                setClipFull(g);
                int opponentLabelX = 132 + iconWidth/2 - g.getFont().stringWidth(loadString(opponentTeam));
                int opponentLabelY = y + iconHeight + 2;
                drawShadowedText(g, loadString(opponentTeam), opponentLabelX, opponentLabelY, 0);

                // Draw the opponent's level
                setClipFull(g);
                int levelX = 132 + iconWidth/2 - g.getFont().stringWidth(loadString(55+level));
                int levelY = opponentLabelY + fontHeight;
                drawShadowedText(g, loadString(55+level), levelX, levelY, 0);

                // Draw the VS image
                setClipFull(g);
                int vsY = (182-vsHeight)/2;
                int vsX = (176-vsWidth)/2;
                // The VS image is drawn last, centred in the 176 x 182 panel.
                g.drawImage(vsImage, vsX, vsY, Graphics.TOP | Graphics.LEFT);
            }
        }
     }

    public void paintSky(Graphics g)
    {
        setClipFull(g);
        g.setColor(243, 152, 24);
        g.fillRect(0, 0, 176, 182);

        for (int stripe = 0; stripe < 3; stripe++)
        {
            int w = (3 - stripe)*176/10/3;
            int x = 14 + stripe*176/8 - w/2;
            int y = 2;
            int h = 180-2;
            switch (stripe) {
                case 0:
                    g.setColor(249, 204, 140);
                    break;
                case 1:
                    g.setColor(249, 194, 115);
                    break;
                case 2:
                    g.setColor(249, 184, 90);
                    break;
            }

            g.fillRect(x, y, w, h);
        }
    }

    private void clampScroll(){
        if (getCameraX() < 0)
            cameraXRaw = 0;
        if (getCameraX() > 80)
            cameraXRaw = 80<<7;
        if (getCameraY() < 0)
            cameraYRaw = 0;
        if (getCameraY() > 16*32-bottomY)
            cameraYRaw = (16*32-bottomY)<<7;
    }

    /**
     * Camera position is kept in fixed point with 7 fractional bits (target viewTargetX is stored as
     * viewTargetX<<7). Drag acts as a velocity that grows by accel*ms/10 per call and is capped at
     * velocityLimit. Example: accel 80 and 50 ms add 400 per call, and at the 3600 cap one call
     * moves 3600*50*32/24/192 = 1250 raw, a little under 10 px.
     */
    private void updateCamera(int dt){
        int cameraTargetX, cameraTargetY;
        int velocityLimit = 3600;
        int accel = 80;

        boolean snapToCenter = false;
        if (gameState == 2 || gameState == 1)
        {
            // While two fighters face off, the view centres between them, half a cell higher.
            cameraTargetX = (centerX(fighters[0])+centerX(fighters[1]))/2;
            cameraTargetY = (centerY(fighters[0])+centerY(fighters[1]))/2 - cellHeight/2;
        }
        else if (gameState == 6)
        {
            cameraTargetX = centerX(focusIndex);
            cameraTargetY = centerY(focusIndex);
        }
        else
        {
            cameraTargetX = getBallCenterX();
            cameraTargetY = getBallCenterY();

            if (ballHeld)
            {
                if (isHomeTeam(ballHolder))
                {
                    // Slow the camera down
                    velocityLimit /= 2;
                    accel = 30;
                }
            }
        }

        if (gameState == 2 || gameState == 6 || gameState == 3)
            snapToCenter = true;

        viewTargetX = cameraTargetX - 88;
        viewTargetY = cameraTargetY - bottomY/2;

        if (snapToCenter)
        {
            cameraXRaw = viewTargetX<<7;
            cameraYRaw = viewTargetY<<7;
        }
        else
        {

            if (getCameraX() < viewTargetX)
                dragX += (accel*dt/10);
            if (getCameraX() > viewTargetX)
                dragX -= (accel*dt/10);
            if (getCameraY() < viewTargetY)
                dragY += (accel*dt/10);
            if (getCameraY() > viewTargetY)
                dragY -= (accel*dt/10);

            if (dragX > velocityLimit)
                dragX = velocityLimit;
            if (dragX < -velocityLimit)
                dragX = -velocityLimit;
            if (dragY > velocityLimit)
                dragY = velocityLimit;
            if (dragY < -velocityLimit)
                dragY = -velocityLimit;

            if (dragX > 0 && getCameraX() < viewTargetX)
            {
                // Moves only while drag points toward the target, and snaps to it on overshoot so
                // the camera never passes viewTargetX. dragX*dt*32 overflows int once dt
                // exceeds about 18600 ms at the 3600 cap.
                cameraXRaw += (dragX*dt*32/24) / 192;
                if (getCameraX() > viewTargetX)
                    cameraXRaw = viewTargetX<<7;
            }
            else if (dragX < 0 && getCameraX() > viewTargetX)
            {
                cameraXRaw += (dragX*dt*32/24) / 192;
                if (getCameraX() < viewTargetX)
                    cameraXRaw = viewTargetX<<7;
            }
            if (dragY > 0 && getCameraY() < viewTargetY)
            {
                cameraYRaw += (dragY*dt*32/24) / 192;
                if (getCameraY() > viewTargetY)
                    cameraYRaw = viewTargetY<<7;
            }
            else if (dragY < 0 && getCameraY() > viewTargetY)
            {
                cameraYRaw += (dragY*dt*32/24) / 192;
                if (getCameraY() < viewTargetY)
                    cameraYRaw = viewTargetY<<7;
            }
        }
        clampScroll();
    }

    private int absValue(int n) {
        if (n < 0)
            return -n;
        else
            return n;
    }

    /**
     * Same test as canDeflect, plus the shotTimer restriction.
     */
    private boolean canCatch(int player)
    {
        boolean caught = false;
        boolean near = isBallInReach(player);
        // A player is blocked only when they are the lastKicker and kickerLock is nonzero.
        boolean free = lastKicker != player || kickerLock == 0;
        if (near && free)
        {
            // With shotTimer set, only slot 0 may act, and only on a winning roll
            if (shotTimer != 0)
            {
                if (getSlot(player) == 0 &&
                    randomInt(4) > 0)
                {
                    caught = true;
                }
                else
                    caught = false;
            }
            else
                caught = true;
        }
        return caught;
    }

    private boolean canDeflect(int player){
        boolean near = isBallInReach(player);
        boolean free = lastKicker != player || kickerLock == 0;

        return near && free;
    }

    private boolean isBallInReach(int player) {
        int ballCentreX = getBallX() + ballWidth/2;
        int ballCentreY = getBallY() + ballHeight/2;

        int footX = getPosX(player) + cellWidth/2;
        int footY = getPosY(player) + 3*cellHeight/4;

        int dx = absValue(ballCentreX - footX);
        int dy = absValue(ballCentreY - footY);
        return (dx < (cellWidth+ballWidth)/4 && dy < (cellHeight+ballHeight)/3);
    }

	public void loadTeamIcons() {
		try {
			Image strip = Image.createImage("/shirt_icons.png");
			// The strip holds 9 icons side by side; each is copied into a 24x24 image
			int iconWidth = strip.getWidth() / 9;
			for (int team = 0; team < NUM_PLAYERS; team++) {
				
				if (teamIcons[team] == null) {
					teamIcons[team] = Image.createImage(24, 24);
					teamIcons[team].getGraphics().drawImage(strip, -1 - iconWidth
							* team, -1, Graphics.TOP | Graphics.LEFT);

				}

			}
		} catch (Exception e) {
			return;
		}
	}

	private boolean checkBoundary() {
		// The ball hitting the borders.
		boolean hitBorder = false;
		boolean hitVertical = false;

		// Goal bouncing is ignored if interior to goal mouth
		if (getBallCenterX() > 96
				&& getBallCenterX() < 160) {
			if (getBallY() > 42
					&& getBallY() < FIELD_Y) {
				// In the top goal zone.
				if (getBallY() + ballHeight < FIELD_Y) {
					// Fully inside the top goal
					if (goalCelebration == 0 && gameState == 0
							&& (clockMinutes > 0 || clockSeconds > 0)) {
						celebrationTime = 0;
						goalBanner = 2;
						score[0]++;

						audio.playGoal();
						goalCelebration = 1;
						hudTimer = 0;
						stateTime = 0;
						queueEvent(68, -1);

						goalPoints += 100;
					}
					else {
						hitBorder = true;
					}
				}
				else {
					hitVertical = true;
				}
			}
			else if (getBallY() + ballHeight > 480
					&& getBallY() + ballHeight < 512) {
				// In the BOTTOM goal zone.
				if (getBallY() > 480) {
					// Fully inside the bottom goal
					if (goalCelebration == 0 && gameState == 0
							&& (clockMinutes > 0 || clockSeconds > 0)) {
						celebrationTime = 0;
						goalBanner = 2;
						score[1]++;

						audio.playGoal();

						goalCelebration = 2;
						hudTimer = 0;
						stateTime = 0;
					}
					else {
						hitBorder = true;
					}
				}
				else {
					hitVertical = true;
				}
			}

			else if (goalCelebration != 0)
				hitBorder = true;
		}
		else if (goalCelebration != 0)
			hitBorder = true;

		if (hitBorder) {
			// Reset motion

			ballZ = 0;
			ballVz = 0;

			ballVx = 0;
			ballVy = 0;
			ballSpinX = 0;
			ballSpinY = 0;
			flightTime = 0;
			hitBorder = true;
		}

		if (goalCelebration == 0 && !hitVertical) {
			if (getBallX() < 16) {
				hitBorder = true;
				// Raw positions are pixels << 7: 1 << 11 is x = 16 and FIELD_Y << 7 is y = 64, the
				// edges tested above.
				ballXRaw = 1 << 11;
				ballVx = -ballVx;

				ballSpinX = -ballSpinX;
			}
			else if (getBallX() + ballWidth > 240) {
				hitBorder = true;
				ballXRaw = (240 - ballWidth) << 7;
				ballVx = -ballVx;

				ballSpinX = -ballSpinX;
			}
			if (getBallY() < FIELD_Y) {
				hitBorder = true;
				ballYRaw = FIELD_Y << 7;
				ballVy = -ballVy;

				ballSpinY = -ballSpinY;
			}
			else if (getBallY() > 480 - ballHeight) {
				hitBorder = true;
				ballYRaw = (480 - ballHeight) << 7;
				ballVy = -ballVy;

				ballSpinY = -ballSpinY;
			}
			if (hitBorder) {
				audio.playBounce();
			}
		}
		return hitBorder;
	}

	private void aimAtTarget(int target) {
		int dist = distanceBetween(target, ballHolder);
		// lead the target by its own velocity
		int dx = getPosX(target) + dist * velocityX[target] / 1024 / 5
				- getPosX(ballHolder);
		int dy = getPosY(target) + dist * velocityY[target] / 1024 / 5
				- getPosY(ballHolder);
		int vx = 5
				* dirOffsetX(2);
		int vy = 5
				* dirOffsetX(2);
		int absDx = absValue(dx);
		int absDy = absValue(dy);
		
		// Both components start equal; the smaller axis is cut in steps of 64 until the component
		// ratio reaches the target ratio. The vy > 0 and vx > 0 guards stop the loop before
		// a division by zero.
		if (absDy <= absDx) {
			// y needs to be smaller
			if (absDy == 0) {
				vy = 0;
			}
			else {
				int ratio = (1024 * absDx) / absDy;
				while (vy > 0 && ((1024 * vx) / vy) < ratio) {
					vy = vy - 64;
				}
			}
		}
		else if (absDx < absDy) {
			// x needs to be smaller
			if (absDx == 0) {
				vx = 0;
			}
			else {
				int ratio = (1024 * absDy) / absDx;
				while (vx > 0 && ((1024 * vy) / vx) < ratio) {
					vx = vx - 64;
				}
			}
		}
		
		if (dx < 0) {
			vx = -vx;
		}
		if (dy < 0) {
			vy = -vy;
		}
		launch(vx, vy, 0);
	}

	private void launch(int vx, int vy, int spin) {
		int spinX = 0;
		int spinY = 0;
		if (spin > 0) {
			int spinDirection = moveDirection[ballHolder];
			if (moveDirection[ballHolder] == 0
					|| moveDirection[ballHolder] == 4) {
				// straight up or down: spin towards the middle of the court
				if (getBallX() + ballWidth / 2 < COURT_WIDTH / 2) {
					spinDirection = 2;
				}
				else {
					spinDirection = 6;
				}
			}
			else if (isHomeTeam(ballHolder)) {
				if (moveDirection[ballHolder] > 4) {
					spinDirection = (spinDirection + 2) % 8;
				}
				else if (moveDirection[ballHolder] < 4) {
					spinDirection = (spinDirection + 6) % 8;
				}
			}
			else {
				if (moveDirection[ballHolder] > 4) {
					spinDirection = (spinDirection + 6) % 8;
				}
				else if (moveDirection[ballHolder] < 4) {
					spinDirection = (spinDirection + 2) % 8;
				}
			}

			spinX = dirOffsetX(spinDirection);
			spinY = dirOffsetY(spinDirection);
			
			// For example, spin 100 gives 30000 plus up to 70000, which the cap then limits to
			// 70000.
			ballVz = (spin * 300)
					+ randomInt(spin * 700);
			if (ballVz > 70000)
				ballVz = 70000;
		}
		maxBallSpeed = approxDistance(vx, vy);
		if (maxBallSpeed > 6
				* dirOffsetX(2)) {
			maxBallSpeed = 6
					* dirOffsetX(2);
		}
		ballSpinX = (16 * spin * spinX) / 100;
		ballSpinY = (16 * spin * spinY) / 100;
		ballVx = vx;
		ballVy = vy;
	}

	private void updatePhysics(int millis) {
		if (ballHeld) {
			if (!isAlive(ballHolder)) {
				ballHeld = false;
			}
		}

		if (ballHeld) {
			switchLock = 0;
		}
		else {
			switchLock = decayTowardZero(switchLock, millis);
		}

		checkControlSwitch();

		if (!ballHeld) {
			boolean moving = true;
			int endX = ballXRaw;
			int endY = ballYRaw;
			shotCharge = 0;
			if (flightTime > 0) {
				// flightDuration holds the flight's starting flightTime, at least 1500, so the spin
				// acceleration is spread over the whole flight and the divisor is never zero.
				ballVx += (millis * ballSpinX) / flightDuration;
				ballVy += (millis * ballSpinY) / flightDuration;
				if (ballVx > maxBallSpeed)
					this.ballVx = maxBallSpeed;
				if (ballVx < -maxBallSpeed)
					this.ballVx = -maxBallSpeed;
				if (ballVy > maxBallSpeed)
					this.ballVy = maxBallSpeed;
				if (ballVy < -maxBallSpeed)
					this.ballVy = -maxBallSpeed;
				endX = ballXRaw + flightVelocityX() * millis * 32 / 24 / 192;
				endY = ballYRaw + flightVelocityY() * millis * 32 / 24 / 192;
				flightTime = flightTime - millis;
				if (flightTime <= 0) {
					flightTime = 0;
					ballVx = 0;
					ballVy = 0;
				}
				ballZ = ballZ + (millis * ballVz) / 1000;
				if (ballZ < 0) {
					if (ballVz < -10000) {
						ballVz = -ballVz / 3;
					}
					ballZ = 0;
				}

				ballVz = ballVz - millis * 100;
			}
			else {
				ballZ = 0;
				ballVz = 0;
			}
			int stepsX = (endX >> 7) - getBallX();
			int stepsY = (endY >> 7) - getBallY();
			int totalX = stepsX;
			int totalY = stepsY;

			// Steps one pixel (128 raw units) at a time along the longer axis and interpolates the
			// other axis between last frame's end position (lastBallX, lastBallY) and the target,
			// so wall and contact checks run at every pixel. If both deltas are zero, the else
			// branch snaps to the target at once, so no division by zero happens.
			while (moving) {
				// Let's move exactly one pixel at a time
				if (absValue(totalX) > absValue(totalY)) {
					if (stepsX > 0) {
						ballXRaw = ballXRaw + 128;
						stepsX--;
						ballYRaw = (lastBallY * stepsX) / totalX
								+ (endY * (totalX - stepsX)) / totalX;
					}
					if (stepsX < 0) {
						ballXRaw = ballXRaw - 128;
						stepsX++;
						ballYRaw = (lastBallY * absValue(stepsX)) / absValue(totalX)
								+ (endY * (absValue(totalX) - absValue(stepsX)))
								/ absValue(totalX);
					}
					if (stepsX == 0) {
						ballXRaw = endX;
						ballYRaw = endY;
						moving = false;
					}
				}
				else {
					if (stepsY > 0) {
						ballYRaw = ballYRaw + 128;
						stepsY--;
						ballXRaw = (lastBallX * stepsY) / totalY
								+ (endX * (totalY - stepsY)) / totalY;
					}
					if (stepsY < 0) {
						ballYRaw = ballYRaw - 128;
						stepsY++;
						ballXRaw = (lastBallX * absValue(stepsY))
								/ absValue(totalY)
								+ (endX * (absValue(totalY) - absValue(stepsY)))
								/ absValue(totalY);
					}
					if (stepsY == 0) {
						ballXRaw = endX;
						ballYRaw = endY;
						moving = false;
					}
				}
				// A bounce or goal ends this frame's movement; handleBallContacts may also make a
				// player take the ball, which stops the loop too.
				if( checkBoundary() ) moving = false;
				handleBallContacts(millis);
				if (ballHeld)
					moving = false;
			}
		}
		else {
			ballZ = 0;
			ballVz = 0;
			int heldX = playerX[ballHolder]
					+ (((cellWidth - ballWidth) / 2) << 7);
			int heldY = playerY[ballHolder]
					+ (((cellHeight - ballHeight) / 2) << 7);
			ballXRaw = heldX;
			ballYRaw = heldY;
			if (kickState[ballHolder] == 2) {

				audio.playKick();
				int teammate = findNearestTeammate(ballHolder);
				lastKicker = ballHolder;
				ballHeld = false;
				// A press shorter than 300 ms passes to the nearest teammate at full charge:
				// flightTime = 1500 + 1500 = 3000 and kickerLock = 2400000 / 3000 = 800.
				if (shotCharge < 300 && teammate != -1) {
					// short press: pass to the nearest teammate
					shotCharge = 1200;
					flightTime = 1500 + (1500 * shotCharge) / 1200;
					
					flightDuration = flightTime;
					kickerLock = 2400000 / flightTime;
					switchLock = flightDuration;
					
					aimAtTarget(teammate);
					slideTimer[ballHolder] = 500;
					slideDamage[ballHolder] = 0;
					shotTimer = 0;
				}
				else {
					int direction = moveDirection[ballHolder];
					// Speed grows with charge from 2.5 to 5 direction offsets, e.g. shotCharge 1200
					// gives 5 * 1200 / 1200 = 5.
					int vx = 5 * (shotCharge / 2 + 600)
							* dirOffsetX(direction) / 1200;
					int vy = 5 * (shotCharge / 2 + 600)
							* dirOffsetY(direction) / 1200;
					int spin = shotCharge - 300;
					flightTime = 1500 + (1500 * shotCharge) / 1200;
					
					flightDuration = flightTime;
					kickerLock = 2400000 / flightTime;
					shotTimer = flightTime / 2;

					if (spin < 0) {
						spin = 0;
					}

					// Spin rises with the square of the charge beyond 300 ms: shotCharge 750 gives 50
					// and then 25, while shotCharge 1200 gives 100.
					int ratio = (spin * 100) / 900;

					spin = (ratio * ratio) / 100;
					if (spin > 100)
						spin = 100;

					launch(vx, vy, spin);

					slideTimer[ballHolder] = 500;
					slideDamage[ballHolder] = 0;
				}
			}
			if (kickState[ballHolder] == 1) {
				// Charging up the shoot. So increment the power bar
				if (shotCharge < 1200) {
					if (buffTimers[ballHolder] > 0) {
						// two times power if power up
						shotCharge = shotCharge + 2 * millis;
					}
					else {
						shotCharge = shotCharge + millis;
					}
				}
				if (shotCharge > 1200) {
					shotCharge = 1200;
				}
			}
		}

		if (kickerLock > 0) {
			kickerLock -= millis;
			if (kickerLock <= 0) {

				kickerLock = 0;
			}
		}
		if (shotTimer > 0) {

			shotTimer -= millis;

			if (shotTimer <= 0) {
				shotTimer = 0;
			}
		}

		lastBallX = ballXRaw;
		lastBallY = ballYRaw;
	}

	private void clampPosition(int player) {
		if (getPosX(player) < 0) {
			playerX[player] = 0;
		}

		if (getPosX(player) > COURT_WIDTH - cellWidth) {
			playerX[player] = (COURT_WIDTH - cellWidth) << 7;
		}
		if (getPosY(player) < FIELD_Y - cellHeight / 2) {
			playerY[player] = (FIELD_Y - cellHeight / 2) << 7;
		}
		if (getPosY(player) > 472 - cellHeight) {
			playerY[player] = (480 - cellHeight - 8) << 7;
		}
	}

	private void clampTarget(int player) {

		if (targetX[player] < 0) {
			targetX[player] = 0;
		}
		if ((targetX[player] >> 7) > COURT_WIDTH - cellWidth) {
			targetX[player] = (COURT_WIDTH - cellWidth) << 7;
		}
		if ((targetY[player] >> 7) < FIELD_Y - cellHeight / 2) {
			targetY[player] = (FIELD_Y - cellHeight / 2) << 7;
		}
		if ((targetY[player] >> 7) > 472 - cellHeight) {
			targetY[player] = (472 - cellHeight) << 7;
		}
	}

	private void updateDirection(int player, int dt) {
		boolean forward = false;
		boolean backward = false;
		boolean left = false;
		boolean right = false;
		left = keyLeft[player];
		if (keyUpLeft[player]) {
			left = true;
		}

		if (keyDownLeft[player]) {
			left = true;
		}

		right = keyRight[player];
		if (keyUpRight[player] || keyDownRight[player])
			right = true;

		forward = keyUp[player];
		if (keyUpLeft[player] || keyUpRight[player])
			forward = true;

		backward = keyDown[player];
		if (keyDownRight[player] || keyDownLeft[player])
			backward = true;

		// -1 means no key, so setDirection keeps the old direction and target speed.
		int newDir = -1;
		// No steering during a slide or while stunTimer runs.
		if (slideTimer[player] > 0 || stunTimer[player] > 0) {
			return;
		}
		// opposite keys cancel each other out
		if (right == left) {
			right = false;
			left = false;
		}
		if (forward == backward) {
			forward = false;
			backward = false;
		}
		if (forward) {
			if (right) {
				newDir = 1;
			}
			else if (left) {
				newDir = 7;
			}
			else {
				newDir = 0;
			}
		}
		else if (backward) {
			if (right) {
				newDir = 3;
			}
			else if (left) {
				newDir = 5;
			}
			else {
				newDir = 4;
			}
		}
		else if (right) {
			newDir = 2;

		}
		else if (left) {
			newDir = 6;
		}
		setDirection(player, newDir);
		
		return;
	}

	private void setDirection(int player, int direction) {
		if (direction != -1) {
			targetVelocityX[player] = scaledOffsetX(direction, player);
			targetVelocityY[player] = scaledOffsetY(direction, player);
		}
		if (direction != -1) {
			moveDirection[player] = direction;
		}
	}

	private int decayTowardZero(int value, int step) {
		int rest = value - step;
		if (rest > 0)
			return rest;
		return 0;
	}

	private void updateAgent(int player, int millis) {

		iconTimer[player] = decayTowardZero(iconTimer[player], millis);
		thinkTimer[player] = decayTowardZero(thinkTimer[player], millis);

		grabTimer[player] = decayTowardZero(grabTimer[player], millis);
		holdTimer[player] = decayTowardZero(holdTimer[player], millis);

		if (buffTimers[player] > 0) {
			buffTimers[player] = decayTowardZero(buffTimers[player], millis);
			if (buffTimers[player] == 0) {
				// expired, so restore the normal target speed
				setDirection(player, moveDirection[player]);
			}
		}
		if (!ballHeld || player != ballHolder) {
			kickState[player] = 0;
		}

		if (stunTimer[player] > 0) {
			stunTimer[player] = stunTimer[player] - millis;
			if (stunTimer[player] <= 0) {
				stunTimer[player] = 0;
				slideTimer[player] = 0;
				grabTimer[player] = 2000;
				if (!(getSlot(player) == 0)) {
					targetVelocityX[player] = scaledOffsetX(facing[player], player);
					targetVelocityY[player] = scaledOffsetY(facing[player], player);

				}
			}
			else {
				// no movement while this lasts
				targetVelocityX[player] = 0;
				targetVelocityY[player] = 0;
			}
		}
		else if (slideTimer[player] > 0) {
			slideTimer[player] = slideTimer[player] - millis;
			if (slideTimer[player] <= 0) {

				if (getSlot(player) == 0) {

					releaseKeys(player);
					targetVelocityX[player] = 0;
					targetVelocityY[player] = 0;
				}
				else {

					releaseKeys(player);
					targetVelocityX[player] = scaledOffsetX(facing[player], player);
					targetVelocityY[player] = scaledOffsetY(facing[player], player);

				}
				slideTimer[player] = 0;
			}

			// speed fades out with the remaining time
			velocityX[player] = slideTimer[player] * targetVelocityX[player] / 1400;
			velocityY[player] = slideTimer[player] * targetVelocityY[player] / 1400;
			
		}
		if (stunTimer[player] == 0 && slideTimer[player] == 0 && tackleRequest[player]) {
			if (gameState == 0) {
				if (goalCelebration == 0) {
					if (isInsideView(getPosX(player) - getCameraX(), getPosY(player)
							- getCameraY(), cellWidth, cellHeight)) {
						audio.playTackle();
					}

					// Starts a 1400 ms slide at twice the normal target speed in the wanted
					// direction. Speed then fades linearly, e.g. half speed with 700 ms left.
					slideTimer[player] = 1400;
					slideDamage[player] = 40;

					targetVelocityX[player] = 4 *
							scaledOffsetX(moveDirection[player], player) / 2;
					targetVelocityY[player] = 4 * scaledOffsetY(moveDirection[player], player)
							/ 2;
					facing[player] = moveDirection[player];
					tackleRequest[player] = false;
				}
			}
		}

		if (slideTimer[player] == 0 && stunTimer[player] == 0) {
			if (velocityX[player] != 0 || velocityY[player] != 0) {
				unitRunTime[player] = (unitRunTime[player] + millis) % 600; // max 600 throughout
			}
			if (moveDirection[player] - facing[player] < 0) {
				if (moveDirection[player] - facing[player] < -4)
					turnTime[player] = turnTime[player] + millis;
				else
					turnTime[player] = turnTime[player] - millis;
			}
			else if (facing[player] - moveDirection[player] < 0) {
				if (facing[player] - moveDirection[player] < -4)
					turnTime[player] = turnTime[player] - millis;
				else
					turnTime[player] = turnTime[player] + millis;
			}
			else {
				turnTime[player] = 0;
			}
			int steps = turnTime[player] / 120;
			
			turnTime[player] -= steps * 120;
			
			int turn = 0;
			if (steps != 0)
				turn = steps / absValue(steps);
			// The facing turns one step per 120 ms towards the wanted direction, choosing the
			// shorter way around the 8 directions, e.g. from 7 to 1 it goes 7, 0, 1. Leftover time
			// stays in turnTime.
			while (steps != 0 && facing[player] != moveDirection[player]) {
				facing[player] = (facing[player] + turn);
				facing[player] = (facing[player] + 8) % 8;

				steps -= turn;
			}
		}

		if (velocityX[player] < targetVelocityX[player]) {
			int rate = millis;
			if (velocityX[player] <= 0)
				rate = 2 * rate;
			else
				rate = millis;
			if (buffTimers[player] > 0)
				rate *= 2;
			velocityX[player] = velocityX[player] + rate;
			if (velocityX[player] > targetVelocityX[player])
				velocityX[player] = targetVelocityX[player];
		}
		if (velocityX[player] > targetVelocityX[player]) {
			int rate = millis;
			if (velocityX[player] >= 0)
				rate = 2 * rate;
			else
				rate = millis;
			if (buffTimers[player] > 0)
				rate *= 2;
			velocityX[player] = velocityX[player] - rate;
			if (velocityX[player] < targetVelocityX[player])
				velocityX[player] = targetVelocityX[player];
		}
		if (velocityY[player] < targetVelocityY[player]) {
			int rate = millis;
			if (velocityY[player] <= 0)
				rate = 2 * rate;
			else
				rate = millis;
			if (buffTimers[player] > 0)
				rate *= 2;
			velocityY[player] = velocityY[player] + rate;
			if (velocityY[player] > targetVelocityY[player])
				velocityY[player] = targetVelocityY[player];
		}
		if (velocityY[player] > targetVelocityY[player]) {
			int rate = millis;
			if (velocityY[player] >= 0)
				rate = 2 * rate;
			else
				rate = millis;
			if (buffTimers[player] > 0)
				rate *= 2;
			velocityY[player] = velocityY[player] - rate;
			if (velocityY[player] < targetVelocityY[player])
				velocityY[player] = targetVelocityY[player];
		}
		playerX[player] = playerX[player] + (velocityX[player] * millis * 32) / 24
				/ 192;
		playerY[player] = playerY[player] + (velocityY[player] * millis * 32) / 24 / 192;

		clampPosition(player);
		resolveCollisions(player);
		checkItems(player);
	}

	public void checkItems(int player) {

		// Handle extras
		for (int item = 0; item < 4; item++) {
			if (itemActive[item]) {
				// allow for centre body
				int dx = absValue((getPosX(player) + cellWidth / 2) - itemX[item]);
				int dy = absValue((getPosY(player) + cellHeight * 3 / 4) - itemY[item]);

				if (dx < cellWidth * 2 / 3 && dy < cellHeight * 2 / 3) {
					if (isInsideView(getPosX(player) - getCameraX(), getPosY(player)
							- getCameraY(), cellWidth, cellHeight)) {
						audio.playPickup();

					}

					itemActive[item] = false;

					if (item < 2) {

						health[player] = maxHealth[player];
						iconTimer[player] = 2000;

						iconType[player] = 0;
						setDirection(player, moveDirection[player]);
					}
					else {
						buffTimers[player] = 5000;

						iconTimer[player] = 2000;

						iconType[player] = 1;
					}
				}
			}
		}
	}

    // inits
    public void loadModeIcons() {
        try {
            // Each 24x24 icon is cut by shifting the strip left by iconWidth times icon. If a load
            // fails, the rest of the slots stay null, and the next call retries only those slots.
            Image strip = Image.createImage("/single_cup_icon.png");
            int iconWidth = strip.getWidth() / 2;

            int icon = 0;
            while (icon < 3) {
                // lataa jokainen ikoni vain kerran
                if (this.cupIcons[icon] == null) {
                    Image image = Image.createImage(24, 24);
                    image.getGraphics().drawImage(strip, 0 - (iconWidth * icon), 0, Graphics.LEFT | Graphics.TOP);
                    this.cupIcons[icon] = image;
                    System.out.println("ikoni latattu " + icon);
                }
                icon++;
            }
        } catch (Exception e) {
            return;
        }
    }

    // two-slot ring buffer of timed events
    private void queueEvent(int sprite, int anchor) {
            this.eventSprites[this.eventWriteIndex] = sprite;
            this.eventAnchors[this.eventWriteIndex] = anchor;
            this.eventTimers[this.eventWriteIndex] = 1200;
            
            this.eventWriteIndex = (this.eventWriteIndex + 1) % 2;
            
            return;
    }

    private void resolveCollisions(int player) {

        for (int other = 0; other < NUM_PLAYERS; other++) {
            if (other != player && isAlive(player) && stunTimer[player] == 0 && isAlive(other) && stunTimer[other] == 0) {
                int exchange = 200;
                int dx = absValue(getPosX(other) - getPosX(player));
                int dy = absValue(getPosY(other) - getPosY(player));

                int lastDx = absValue(lastX[other] - lastX[player]);
                int lastDy = absValue(lastY[other] - lastY[player]);

                int rx = 2 * cellWidth / 5;
                int ry = 2 * cellHeight / 5;

                if (dy > ry || dx >= rx) {
                    // no collision
                    continue;
                }

                collided[player] = true;
                collided[other] = true;

                if (getTeam(other) != getTeam(player)) {

                // The attacker's slideDamage value is dealt as damage and then cleared, so each
                // charge hits only once. Only a home-team attacker earns a bonus: 10 if the target
                // survives, 100 if it goes down.
                if (slideTimer[player] > 0 && (slideDamage[player]) > 0 && isTackleable(other)) {
                    damagePlayer(other, slideDamage[player]);
                    if (isHomeTeam(player)) {
                        int sprite;
                        if (isAlive(other)) {
                            sprite = 67;
                            this.tacklePoints += 10;
                        } else {
                            sprite = 68;
                            this.tacklePoints += 100;
                        }
                        queueEvent(sprite, player);
                    }
                    slideDamage[player] = 0;
                    // There is a 1 in 10 chance of a duel, and only during plain play with both
                    // players still up and the active player involved. fighters[0] always holds
                    // the home-team player.
                    if (this.goalCelebration == 0)
                    if (this.gameState == 0)
                    if (isAlive(other))
                    if (isAlive(player))
                    if (getTeam(other) != getTeam(player))
                    if (randomInt(10) == 0) {
                    if ((player == this.controlledPlayer) || (other == this.controlledPlayer)) {
                        if (isHomeTeam(player)) {
                            fighters[0] = player;
                            fighters[1] = other;
                        } else {
                            fighters[1] = player;
                            fighters[0] = other;
                        }
                        this.fighterCount = 2;
                        setMatchState(1);
                    }
                    }

                }

                if (slideTimer[other] > 0 && (slideDamage[other]) > 0 && isTackleable(player)) {
                    damagePlayer(player, slideDamage[other]);
                    slideDamage[other] = 0;

                    if (this.goalCelebration == 0)
                    if (this.gameState == 0)
                    if (isAlive(other))
                    if (isAlive(player))
                    if (getTeam(other) != getTeam(player))
                    if (randomInt(10) == 0) {
                    if ((player == this.controlledPlayer) || (other == this.controlledPlayer)) {
                        if (isHomeTeam(player)) {
                            fighters[0] = player;
                            fighters[1] = other;
                        } else {
                            fighters[1] = player;
                            fighters[0] = other;
                        }
                        this.fighterCount = 2;
                        setMatchState(1);
                    }
                    }

                }
                if (ballHeld) {
                    // Possession only passes when the current holder's holdTimer has run out.
                    // lastKicker remembers the previous holder. While kickerLock is nonzero, the ball
                    // cannot go straight back to that player.
                    if ((this.ballHolder != player || holdTimer[player] != 0)
                    && (this.ballHolder != other || holdTimer[other] != 0)) {
                    } else {
                        int oldPlayer = this.ballHolder;
                        if (this.ballHolder == player && (this.lastKicker != other || kickerLock == 0)) {
                            this.lastKicker = player;
                            this.ballHolder = other;
                        } else if (this.ballHolder == other
                            && (this.lastKicker != player || kickerLock == 0)) {
                            this.lastKicker = other;
                            this.ballHolder = player;
                        }
                        if (oldPlayer != this.ballHolder) {
                            shotCharge = 0;
                            // A slot 0 receiver is held for 3000 and also gets grabTimer set,
                            // which makes isTackleable false until it clears. Other slots are
                            // held for 2000.
                            if (getSlot(this.ballHolder) == 0) {
                                holdTimer[this.ballHolder] = 3000;
                                grabTimer[this.ballHolder] = 3000;
                            } else {
                                holdTimer[this.ballHolder] = 2000;
                            }
                            kickerLock = 0;
                        }
                    }
                }

                }

                boolean verticalSeparated = !(lastDy < ry) && !(dy >= ry);
                boolean horizontalSeparated = !(lastDx < rx) && !(dx >= rx);
                if (!verticalSeparated && !horizontalSeparated) {
                    horizontalSeparated = true;
                }

                // With exchange at 200, each value moves to twice the average minus itself, so
                // the pair swap values. For example, 10 and 30 average 20 and become 30 and 10.
                // Integer division loses one on odd sums: 11 and 30 average 20 and become 29 and
                // 10.
                int averageVx = (velocityX[player] + velocityX[other]) / 2;
                int averageVy = (velocityY[player] + velocityY[other]) / 2;

                if (verticalSeparated) {
                    // y target
                    if (playerY[player] == lastY[player] << 7) {
                        int gap;
                        gap = playerY[other] - playerY[player];
                        
                        if (gap > 0) {
                            playerY[player] -= 1 << 8;
                        } else if (gap < 0 ) {
                            playerY[player] += 1 << 8;

                        } else {
                            if (player < other) {
                                playerY[player] -= 1 << 8;
                            } else {
                                playerY[player] += 1 << 8;
                            }
                        }

                        lastY[player] = playerY[player] >> 7;
                    } else {
                        playerY[player] = lastY[player] << 7;
                    }

                    if (playerY[other] == lastY[other] << 7) {
                        int gap;
                        gap = playerY[player] - playerY[other];
                        if (gap > 0) {
                            playerY[other] -= 1 << 8;
                        } else if (gap < 0) {
                            playerY[other] += 1 << 8;
                        } else {
                            if (other < player) {
                                playerY[other] -= 1 << 8;
                            } else {
                                playerY[other] += 1 << 8;
                            }
                        }
                        lastY[other] = playerY[other] >> 7;
                    } else {
                        playerY[other] = lastY[other] << 7;
                    }
                }

                if (horizontalSeparated) {
                    // x target
                    if (playerX[player] == lastX[player] << 7) {
                        int gap;
                        gap = playerX[other] - playerX[player];

                        if (gap > 0) {
                            playerX[player] -= 1 << 8;
                        } else if (gap < 0) {
                            playerX[player] += 1 << 8;
                        } else {
                            if (player < other) {
                                playerX[player] -= 1 << 8;
                            } else {
                                playerX[player] += 1 << 8;
                            }
                        }

                        lastX[player] = playerX[player] >> 7;
                    } else {
                         playerX[player] = lastX[player] << 7;
                    }

                    if (playerX[other] == lastX[other] << 7) {
                        int gap;
                        gap = playerX[player] - playerX[other];

                        if (gap > 0) {
                            playerX[other] -= 1 << 8;
                        } else if (gap < 0) {
                            playerX[other] += 1 << 8;
                        } else {
                            if (other < player) {
                                playerX[other] -= 1 << 8;
                            } else {
                                playerX[other] += 1 << 8;
                            }
                        }

                        lastX[other] = playerX[other] >> 7;
                    } else {
                        playerX[other] = lastX[other] << 7;
                    }
                }

                // pull both players' velocityX/velocityY toward their average
                velocityX[player] += exchange * (averageVx - velocityX[player]) / 100;
                velocityY[player] += exchange * (averageVy - velocityY[player]) / 100;
                velocityX[other] += exchange * (averageVx - velocityX[other]) / 100;
                velocityY[other] += exchange * (averageVy - velocityY[other]) / 100;

                clampPosition(player);
                resolveCollisions(player);
                resolveCollisions(other);
            }
        }
    }

    private void focusPlayer(int player) {
        this.focusIndex = player;
        this.stretcherWait = 1000;
        this.stretcherY = playerY[this.focusIndex];
        this.stretcherX = -(widthOf(10) / 2) << 7;
    }

    private void damagePlayer(int player, int damage) {
        int otherSide = (getTeam(player) + 1) % 2;
        int sideDown = 1;

        for (int i = 0; i < 4; i++) {
            if (isAlive(otherSide * 4 + i)) {
                sideDown = 0;
            }
            if (sideDown == 0) break;
        }

        audio.playHit();
        // Damage is only applied while the opposing team still has someone controlled, the target is on
        // screen and play is plain. Inputs and holdTimer are reset either way.
        if (sideDown == 0 && isOnScreen(player) && this.gameState == 0 && this.goalCelebration == 0) {
            health[player] -= damage;
        }
        holdTimer[player] = 0;
        resetPlayer(player);
        
        // A player whose health is already zero takes this branch even when no damage was dealt.
        // The KO marker starts from the player's position with a timer of 8000.
        if (health[player] <= 0) {
            health[player] = 0;
            this.koMarkerX = getPosX(player) + cellWidth / 2;
            this.koMarkerY = getPosY(player) + 10 * cellHeight / 8;
            this.koMarkerTimer = 8000;
            return;
        }
        // A nonzero stunTimer value removes the player from collision checks and makes
        // isTackleable false.
        stunTimer[player] = 2000;
        return;
    }

    private boolean isAlive(int playerIndex) {
        if (health[playerIndex] > 0) {
            return true;
        }
        return false;
    }

    private boolean isTackleable(int playerIndex) {
        if (grabTimer[playerIndex] == 0 && stunTimer[playerIndex] == 0) {
            return true;
        }
        return false;
    }
    
    private int scaledOffsetX(int dir, int playerIndex) {
        int scale = 100;

        if (buffTimers[playerIndex] > 0) {
            scale += 50;
        }

        return scale * (dirOffsetX(dir)) / 100;
    }

    private int scaledOffsetY(int dir, int playerIndex) {
        int scale = 100;

        if (buffTimers[playerIndex] > 0) {
            scale += 30;
        }

        return scale * (dirOffsetY(dir)) / 100;
    }

    private int dirOffsetX(int dir) {
        int offset = 0;
        switch (dir) {
            case 0:
                offset = 0;
                break;
            case 1:
                offset = 724;
                break;
            case 2:
                offset = 1024;
                break;
            case 3:
                offset = 724;
                break;
            case 4:
                offset = 0;
                break;
            case 5:
                offset = -724;
                break;
            case 6:
                offset = -1024;
                break;
            case 7:
                offset = -724;
                break;
        }

        return offset * 60 / 100;

    }

    private int dirOffsetY(int dir) {
        int offset = 0;
        switch(dir) {
            case 0:
                offset = -1024;
                break;
            case 1:
                offset = -724;
                break;
            case 2:
                offset = 0;
                break;
            case 3:
                offset = 724;
                break;
            case 4:
                offset = 1024;
                break;
            case 5:
                offset = 724;
                break;
            case 6:
                offset = 0;
                break;
            case 7:
                offset = -724;
                break;
        }

        return offset * 60 / 100;
    }

    private boolean isInsideView(int objX, int objY, int objW, int objH) {
        int maxOffX = objX + objW;
        int maxOffY = objY + objH;
        if (maxOffX > 0 && objX < 176 && maxOffY > 0 && objY < bottomY) {
            return true;
        }
        return false;
    }

    private boolean isOnScreen(int playerIndex) {
        int centerX = centerX(playerIndex);
        int centerY = centerY(playerIndex);
        int minX = -6;
        int maxX = -6 + 170;
        int minY = -12;
        int maxY = -12 + 170;

        int camX = getCameraX();
        int camY = getCameraY();
        
        int dx = centerX - camX;
        int dy = centerY - camY;

        if (dx > minX && dx < maxX && dy > minY && dy < maxY) {
            return true;
        }
        return false;
    }

    private int getPosX(int playerIndex) {
        return (playerX[playerIndex]) >> 7;
    }

    private int getPosY(int playerIndex) {
        return (playerY[playerIndex]) >> 7;
    }

    private int getCameraX() {
        return cameraXRaw >> 7;
    }

    private int getCameraY() {
        return cameraYRaw >> 7;
    }

    private int getBallX() {
        return this.ballXRaw >> 7;
    }

    private int getBallY() {
        return this.ballYRaw >> 7;
    }

    private int getBallCenterX() {
        return (this.ballXRaw >> 7) + this.ballWidth / 2;
    }

    private int getBallCenterY() {
        return (this.ballYRaw >> 7) + this.ballHeight / 2;
    }

    /**
     * flightDuration must not be zero, or the integer division throws.
     */
    private int flightVelocityX() {
        return this.flightTime * this.ballVx / this.flightDuration;
    }

    private int flightVelocityY() {
        return this.flightTime * this.ballVy / this.flightDuration;
    }

    private int getTeam(int playerIndex) {
        if (playerIndex < 4) {
            return 0;
        }
        return 1;
    }

    private boolean isHomeTeam(int playerIndex) {
        if (getTeam(playerIndex) == 0) {
            return true;
        }
        return false;
    }

    private int getSlot(int playerIndex) {
        return playerIndex % 4;
    }

    private boolean isAwayTeam(int playerIndex) {
        if (!isHomeTeam(playerIndex)) {
            return true;
        }
        return false;
    }

    private void releaseKeys(int playerIndex) {
        this.keyRight[playerIndex] = false;
        this.keyLeft[playerIndex] = false;
        this.keyUp[playerIndex] = false;
        this.keyDown[playerIndex] = false;
        this.keyUpRight[playerIndex] = false;
        this.keyUpLeft[playerIndex] = false;
        this.keyDownRight[playerIndex] = false;
        this.keyDownLeft[playerIndex] = false;
    }

    private void resetPlayerInput(int playerIndex) {
        this.kickState[playerIndex] = 0;
        this.tackleRequest[playerIndex] = false;
    }

    private void resetPlayer(int playerIndex) {
        resetPlayerInput(playerIndex);
        releaseKeys(playerIndex);
        
    }

    public void drawLoadBar(Graphics g) {
        final int width = 88;
        final int ratio = 10;
        final int x = (176 - width) / 2;
        
        final int height = width / ratio;
        final int y = 172 - height;
        // fadeLevel is a percent of the 88 px bar. For example, 50 fills 44 px. The bar is
        // centered at x 44, is 8 px tall and sits at y 164.
        final int filled = this.fadeLevel * width / 100;

        setClipFull(g);
        g.setColor(255, 255, 255);
        g.fillRect(x, y, filled, height);
        g.drawRect(x, y, width, height);

    }

    /**
     * This method changes gameState, and phase is left as it was.
     */
    public void setMatchState(int state) {
        this.hudTimer = 0;
        this.skyPainted = false;
        switch (state) {
            case 3:
                System.out.println("m_matchState = " + state);
                
                break;
            case 2:
                System.out.println("m_matchState = " + state);
                break;
            case 4:
                System.out.println("m_matchState = " + state);
                break;
            case 5:
                System.out.println("m_matchState = " + state);
                break;
            case 6:
                System.out.println("m_matchState = " + state);
                break;
            case 0:
                System.out.println("m_matchState = " + state);
                break;
            default:
                System.out.println("m_matchState = " + state);
                break;
        }

        this.textFilled = false;
        if (state == 1) {
            audio.stop();
            audio.playDuel();
        }

        if (this.gameMode == 0 && state == 5 && (this.leftWon || this.rightWon)) {
            try {
                    this.cupPointsToSave = this.duelPoints
                    + this.goalPoints
                    + this.tacklePoints
                    + this.cupPoints
                    + 1000;
                    if (countTeamMembers(1) == 0) {
                        this.cupPointsToSave += 500;
                    }
                    
                saveGame("CupSave", this.leftWon);
                
            } catch (Exception e) {

            }

        }

        this.stateTime = 0;
        this.gameState = state;

        // The score is computed after gameState is set. newRecord is true only when this call
        // added a new record, and any other call clears it.
        int total = computeScore();
        if (this.gameMode == 0
         && this.gameState == 5
          && (this.leftWon || this.rightWon) 
          && super.game.records.isRecord(0, total)) {
            super.game.records.addRecord(0, "", total);
            this.newRecord = true;
        }
        else{
            this.newRecord = false;
        }
        
        // Every state change clears thinkTimer for all eight players.
        for (int i = 0; i < NUM_PLAYERS; i++) {
            this.thinkTimer[i] = 0;
        }
    }

    /**
     * Input is accepted only when goalCelebration is 0 and gameState is 0 or 2.
     */
    private boolean isInputLocked() {
        if (this.goalCelebration != 0) {
            return true;
        }
        if (this.gameState != 2) {
            if (this.gameState != 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    public synchronized void handleKeyPressed(int keyCode, int gameAction) {
        int consumed = 0;
        
        // While the text box is filled, up scrolls and down scrolls only while more remains below,
        // and both are consumed. Key 0, and down at the end of the list, fall through to the normal
        // handling.
        if (this.textFilled == true) {
            consumed = 1;
            if (keyCode == KEY_NUM0) {
                consumed = 0;
            } else
            if (keyCode == KEY_NUM2 || gameAction == UP) {
                this.scrollDelta = -1;
            } else {
                if (hasMoreBelow()) {
                    this.scrollDelta = 1;
                } else {
                    consumed = 0;
                }
                
            }
        }

        if (consumed == 0) {
            if (this.phase == 8) {
                this.cancelled = true;
                this.active = false;
                this.audio.stop();
            } else if (this.phase == 6) {
                setState(0);
            } else if (this.phase == 5) {
                if (this.gameMode == 0) {
                    setState(6);
                } else {
                    setState(0);
                }
            } else if (this.phase == 7) {
                if (this.gameMode == 0 && this.leftWon) {
                    if (this.cupRound == 6) {
                        setState(8);
                    } else {
                        setState(6);
                    }
                } else {
                    this.cancelled = true;
                    this.active = false;
                    this.audio.stop();
                }
            } else if (this.phase == 6) {
                if (this.ladderScroll == 1000 * this.cupRound) {
                    setState(0);
                }
            } else if (this.phase == 0) {
                // A key only skips a screen once stateTime has passed 2000, or 3000 for the end
                // states. This stops a held key from skipping it.
                if (this.gameState == 3 && this.stateTime > 2000) {
                    this.audio.playMusic();
                    setMatchState(0);
                } else if (this.gameState == 6 && this.stateTime > 2000) {
                    endStretcher();
                } else if ((this.gameState == 4 || this.gameState == 5) && this.stateTime > 3000) {
                    switch (this.gameState) {
                        case 4:
                        default:
                            resetMatch(1);
                            return;
                        case 5:
                            setState(7);
                            return;
                    }
                } else if (this.goalCelebration != 0 && this.stateTime > 3000) {
                    setMatchState(3);
                    if (this.goalCelebration == 1) {
                        setUpKickOff(1);
                        return;
                    }
                    setUpKickOff(0);
                    return;
                } else if (this.gameState == 2) {
                    // In duel phase 0, a key only advances to duel phase 1 after duelPhaseTime passes
                    // 2000. Duel phase 2 also waits 2000 before starting.
                    if (this.duelPhase == 0 && this.duelPhaseTime > 2000) {
                        this.duelPhase = 1;
                        this.duelPhaseTime = 0;
                        return;
                    } else if (this.duelPhase == 1) {
                        if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                            this.attackTimer[this.controlledPlayer] = 0;
                            this.blocking[this.controlledPlayer] = true;
                        }
                        if (this.attackTimer[this.controlledPlayer] == 0 && (keyCode == KEY_NUM5 || gameAction == FIRE)) {
                            this.charging[this.controlledPlayer] = true;
                            return;
                        }
                        return;
                    } else if (this.duelPhase == 2) {
                        if (this.duelPhaseTime < 2000) {
                            return;
                        }
                        // A downed player gets the camera and state 6. Otherwise the kick-off goes to
                        // side 0 if the away fighter is still standing and to side 1 if not.
                        if (findDownedPlayer() != -1) {
                            focusPlayer(findDownedPlayer());
                            setMatchState(6);
                            return;
                        }
                        setMatchState(3);
                        if (isAlive(this.fighters[1])) {
                            setUpKickOff(0);
                            return;
                        } else {
                            setUpKickOff(1);
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (isInputLocked()) {
                    return;
                } else {
                    if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                        // A fire press by the ball holder sets kickState to 1, and the release
                        // raises it to 2. Other players only get tackleRequest while fire is held.
                        if (this.ballHeld && this.controlledPlayer == this.ballHolder) {
                            this.shotCharge = 0;
                            this.kickState[this.controlledPlayer] = 1;
                        } else {
                            this.tackleRequest[this.controlledPlayer] = true;
                        }
                    }
                    if (keyCode == KEY_NUM2 || gameAction == UP) {
                        this.keyUp[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                        this.keyDown[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        this.keyRight[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                        this.keyLeft[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM1) {
                        this.keyUpLeft[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM3) {
                        this.keyUpRight[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM7) {
                        this.keyDownLeft[this.controlledPlayer] = true;
                    }
                    if (keyCode == KEY_NUM9) {
                        this.keyDownRight[this.controlledPlayer] = true;
                    }
                    this.inputDirty = true;
                }
            }
        }
    }

            public synchronized void handleKeyReleased(int keyCode, int gameAction) {

        if (this.phase == 0) {
            // In duel phase 1, left clears attackTimer and sets blocking, and fire only counts once
            // attackTimer is zero. Both flags drop on release.
            if (this.gameState == 2 && this.duelPhase == 1) {
                if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                    this.blocking[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                        this.charging[this.controlledPlayer] = false;
                    return;
                }
            } else {
                if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                    if (this.kickState[this.controlledPlayer] != 0) {
                        this.kickState[this.controlledPlayer] = 2;
                    }

                    this.tackleRequest[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM0) {
                    this.bidOpen = true;
                }

                if (keyCode == KEY_NUM2 || gameAction == UP) {
                    this.keyUp[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    this.keyDown[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                    this.keyRight[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                    this.keyLeft[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM1) {
                    this.keyUpLeft[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM3) {
                    this.keyUpRight[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM7) {
                    this.keyDownLeft[this.controlledPlayer] = false;
                }

                if (keyCode == KEY_NUM9) {
                    this.keyDownRight[this.controlledPlayer] = false;
                }

                return;
            }
        }
    }

    public void setClipFull(Graphics g) {
        g.setClip(0, 0, 176, 182);
    }

    public void setClipTop(Graphics g) {
        g.setClip(0, 0, 176, this.bottomY);
    }

    public void setClipBottom(Graphics g) {
        g.setClip(0, this.bottomY, 176, 182 - this.bottomY);
    }

    private short[] readPackedBounds(String path, int chunkCount){
        try {
            DataInputStream ins = new DataInputStream(getClass().getResourceAsStream(path));
            short[] bounds = new short[chunkCount<<2];
            int index;
            for (index=0;index<(chunkCount<<2);index++){
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++;
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++;
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++;
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
            }
            ins.close();
            return bounds;
        } catch(IOException ex){
            ex.printStackTrace();
            return null;
        }
    }
    private short[] readBounds(String path){
        try {
            DataInputStream ins = new DataInputStream(getClass().getResourceAsStream(path));
            // the stored count is skipped, a fixed count is used instead
            ins.readShort();
            int chunkCount = 105;
            short[] bounds = new short[chunkCount<<2];
            int index;
            for (index=0;index<(chunkCount<<2);index++){
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++; 
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++; 
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
                index++;
                bounds[index] = ins.readByte();
                if (bounds[index]<0)
                    bounds[index]=(short)(bounds[index]&(127+(ins.readByte()<<7)));
            }
            System.out.println("Loaded "+index+" bounds ");
            ins.close();
            return bounds;
        } catch(IOException ex){
            ex.printStackTrace();
            return null;
        }
    }
    private short[] readFrames(String path,int size){
        try {
            DataInputStream ins = new DataInputStream(getClass().getResourceAsStream(path));
            int index=0;
            short[] data = new short[size<<1];
            for (index=0;index<(size<<1);index++){
                data[index] = ins.readByte();
            }
            ins.close();
            return data;
        } catch(IOException ex){
            ex.printStackTrace();
            return null;
        }
    }
    
    private void loadResources() {
        if (spriteRects==null) spriteRects = readBounds("/soccer.bin");
        if (frameOffsets==null) frameOffsets=readFrames("/frames.bin",36);
        if (secondaryRects==null) secondaryRects=readPackedBounds("/box2.bin",36);
        if (primaryShadeRects==null) primaryShadeRects=readPackedBounds("/box4.bin",36);
        if (primaryRects==null) primaryRects=readPackedBounds("/box3.bin",36);
        if (secondaryShadeRects==null) secondaryShadeRects=readPackedBounds("/box1.bin",36);
        if (extFrameOffsets==null) extFrameOffsets=readFrames("/extraframes.bin",8);
        if (extSecondaryRects==null) extSecondaryRects=readPackedBounds("/extrabox2.bin",8);
        if (extPrimaryShadeRects==null) extPrimaryShadeRects=readPackedBounds("/extrabox4.bin",8);
        if (extPrimaryRects==null) extPrimaryRects=readPackedBounds("/extrabox3.bin",8);
        if (extSecondaryShadeRects==null) extSecondaryShadeRects=readPackedBounds("/extrabox1.bin",8);

    }

    public int distanceBetween(int first, int second) {
        return approxDistance(getPosX(first) - getPosX(second), getPosY(first) - getPosY(second));
    }

    public int approxDistance(int dx, int dy) {
        int absDx = absValue(dx),absDy = absValue(dy);

        if (absDy <= absDx) {
            return absDx+2*absDy/5; // 0.40 * absDy
        } else {
            return absDy+2*absDx/5;
        }
    }

    public int distanceToBall(int player) {
        return approxDistance(centerX(player) - getBallCenterX(), centerY(player) - getBallCenterY());
    }

    public int findNearestTeammate(int player) {
        int result = -1, nearestDistance = 192, start=0,end;

        if (getTeam(player) == 1)
            start = 4;
        end = start+4;
        for (int other = start; other < end; other++) {
            //check if the player is controlled
            if (other != player && isAlive(other)) {
                if (stunTimer[other] != 0 && getSlot(player) == 0) {
                    continue;
                }

                int distance = distanceBetween(player, other);
                if (distance < nearestDistance && isInSector(player, moveDirection[player], centerX(other), centerY(other))) {
                    nearestDistance = distance;
                    result = other;
                }
            }
        }
        return result;
    }

    /**
     * Unlike the other searches, this one scans all eight players without the isAlive check, and
     * its 100000 limit is effectively unbounded. Only players with stunTimer 0 inside the facing
     * direction count.
     */
    public int findNearestInWay(int player) {
        int result = -1, nearestDistance = 100000;

        for (int other = 0; other < NUM_PLAYERS; other++) {
            if (other != player) {
                if (stunTimer[other] == 0) {
                    int distance = distanceBetween(player, other);
                    if (distance < nearestDistance && isInDirection(player, moveDirection[player], centerX(other), centerY(other))) {
                        nearestDistance = distance;
                        result = other;
                    }
                }
            }
        }
        return result;
    }

    public int findPassTarget(int player) {
        int result = -1,
                nearestDistance = 192,
                diffX,
                diffY;
        int realDistance;
        for (int other = 0; other < NUM_PLAYERS; other++) {
            if (other != player && isAlive(other)) {

                // When the passer's slot is 0, players with a nonzero stunTimer entry are never
                // chosen.
                if (stunTimer[other] != 0 && getSlot(player) == 0) {
                    continue;
                }

                diffX = (getPosX(other) - getPosX(player));
                diffY = (getPosY(other) - getPosY(player));
                realDistance = distanceBetween(player, other);

                //backpass penalty
                if ((isHomeTeam(player) && diffY > 0) || (!isHomeTeam(player) && diffY < 0)) {
                    realDistance = 3 * realDistance / 2;
                }
                //direction reward
                if (isInDirection(player, moveDirection[player], centerX(other), centerY(other))) {
                    realDistance = 2 * realDistance / 3;
                }
                if (realDistance < nearestDistance
                        && isInSector(player, moveDirection[player], centerX(other), centerY(other))) {
                    result = other;
                    nearestDistance = realDistance;
                }
            }
        } // for
        return result;
    }   // end findPassTarget()

    /**
     * Returns an index 0..3 into itemX/itemY, or -1 when no active item lies within 64 in
     * the facing direction.
     */
    public int findNearestItem(int player) {
        int result = -1, nearestDistance = 64, distance;

        for (int item = 0; item < 4; item++) {
            if (itemActive[item]) {
                distance = approxDistance(itemX[item]
                        - centerX(player),
                        itemY[item]
                        - centerY(player));
                if (distance < nearestDistance && isInDirection(player, moveDirection[player], itemX[item], itemY[item])) {
                    nearestDistance = distance;
                    result = item;
                }
            }
        }
        return result;
    }

    public int centerX(int player) {
        return getPosX(player) + cellWidth / 2;
    }

    public int centerY(int player) {
        return getPosY(player) + cellHeight / 2;
    }

    /**
     * direction is 0..7 clockwise from north, and (x, y) is a point. Screen y grows downward, so
     * north means dy <= 0. Any other direction returns false. A point at the player's
     * own centre counts as inside every direction.
     */
    public boolean isInDirection(int player, int direction, int x, int y) {
        int fromX = centerX(player), fromY = centerY(player);
        boolean result = false;
        int dx = x - fromX;
        int dy = y - fromY;
        int absDx = absValue(dx);
        int absDy = absValue(dy);

        switch (direction) {
            case 0: //north
                if (dy <= 0) {
                    if (absDx == 0) {
                        result = true;
                    } else if (absDy / absDx >= 1) {
                        result = true;
                    }
                }
                break;
            case 1: //northeast
                if (dy <= 0 && dx >= 0) {
                    result = true;
                }
                break;
            case 2: //east
                if (dx >= 0) {
                    if (absDy == 0) {
                        result = true;
                    } else if (absDx / absDy >= 1) {
                        result = true;
                    }
                }
                break;
            case 3: //southeast
                if (dy >= 0 && dx >= 0) {
                    result = true;
                }
                break;
            case 4: //south
                if (dy >= 0) {
                    if (absDx == 0) {
                        result = true;
                    } else if (absDy / absDx >= 1) {
                        result = true;
                    }
                }
                break;
            case 5: //southwest
                if (dy >= 0 && dx <= 0) {
                    result = true;
                }
                break;
            case 6: //west
                if (dx <= 0) {
                    if (absDy == 0) {
                        result = true;
                    } else if (absDx / absDy >= 1) {
                        result = true;
                    }
                }
                break;
            case 7: //northwest
                if (dy <= 0 && dx <= 0) {
                    result = true;
                }
                break;
        }
        return result;
    }

    /**
     * Tests only the two neighbouring directions and not direction itself. For a cardinal direction
     * this gives the two diagonal quadrants; for a diagonal one the two cardinal cones. It must be 0..7,
     * since a negative value would give a negative remainder.
     */
    public boolean isInSector(int player, int direction, int x, int y) {

        if (isInDirection(player, (direction+1)%8, x, y)
                || isInDirection(player, (direction + 7)%8, x, y)) {
            return true;
        } else {
            return false;
        }
    }  

    public int randomInt(int bound) {
        // return 0 for bounds <=0
        if (bound <= 0) {
            return 0;
        } else {
            // never return negative integers
            int result = -1;
            while (result < 0) {
                result = random.nextInt() % bound;
            }
            return result;
        }
    }

    public void saveGame(String slot, boolean full) throws RecordStoreException, IOException {
        RecordStore store;

        store = RecordStore.openRecordStore(slot, true);
        // A partial save also clears cupRound in memory, not only in the stored record.
        if (!full) cupRound = -1;
        byte[] data = serializeState();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Fields are written in the order cupRound, playerTeam, cupPointsToSave, tipIndex. loadGame
     * reads them in that order, but stores the third int into cupPoints rather than cupPointsToSave.
     */
    private byte[] serializeState() throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(cupRound);
            out.writeInt(playerTeam);
            out.writeInt(cupPointsToSave);
            out.writeInt(tipIndex);
            return baos.toByteArray();
        } finally {
            if (baos != null) baos.close();
            baos = null;
        }
    }

    /**
     * Any store that cannot be opened or decoded is deleted and recreated. hasSavedCup ends true only
     * when a valid record was kept.
     */
    public void loadGame(String slot) throws RecordStoreException, IOException {
        RecordStore store;
        boolean newAndEmpty = false;
        byte[] data;
        try {
            store = RecordStore.openRecordStore(slot, true);
        } catch (Exception exception) {
            RecordStore.deleteRecordStore(slot);
            store = RecordStore.openRecordStore(slot, true);
            newAndEmpty = true;
        }

        // read record
        if (store.getNumRecords() != 0) {
            data = store.getRecord(1);

            DataInputStream stream = null;
            try {
                stream = new DataInputStream(new ByteArrayInputStream(data));
                cupRound = stream.readInt();
                playerTeam = stream.readInt();
                cupPoints = stream.readInt();
                tipIndex = stream.readInt();

                // recreate the store when the saved index is out of range
                if ((cupRound < 0) || (cupRound > 5)) {
                    stream.close();
                    stream = null;
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore(slot);
                    store = RecordStore.openRecordStore(slot, true);
                    newAndEmpty = true;
                }
            } catch (Exception exception) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(slot);
                store = RecordStore.openRecordStore(slot, true);
                newAndEmpty = true;
                tipIndex = 0;
            } finally {
                if (stream != null) stream.close();
                stream = null;
            }
        }

        if ((store.getNumRecords() == 0) || newAndEmpty) {
            // new record
            hasSavedCup = false;
            cupRound = -1;
            cupPoints = 0;
            cupPointsToSave = 0;
            playerTeam = 0;

            // tipIndex is written as it currently stands. It is only reset to 0 when reading
            // raised an exception.
            data = serializeState();
            store.addRecord(data, 0, data.length);
        } else {
            // continued game
            hasSavedCup = true;
        }

        store.closeRecordStore();
    }

    /**
     * arrowImage must already be loaded. wrapWidth, the wrap width, is the box width less 4.
     */
    public void setTextArea(Graphics g, int x, int y, int width, int height, boolean framed){
        int arrowHeight = arrowImage.getHeight();
        boxFramed = framed;
        textFilled = false;
        this.font = g.getFont();
        boxWidth = width;
        wrapWidth = width - 4;
        boxHeight = height;
        boxX = x;
        boxY = y;
        visibleLines = (boxHeight - 2 * arrowHeight - 2) / fontHeight;

        lineCount = 0;
        scrollDelta = 0;
        topLine = 0;
        
        for (int i=0; i<100; i++) lines[i] = null;
        
    }

    public void setText(String text, int color) {
        int start = 0, end = 0;
        String delimiter = "\n";

        while (end < text.length()) {
            end = text.indexOf(delimiter, start);
            if (end == -1) end = text.length();

            String line = text.substring(start, end);
            if (start == end) {
                lines[lineCount] = "";
                lineColors[lineCount] = color;
                lineCount++;
            } else {
            	wrapLine(line, color);
            }

            start = end + delimiter.length();
        }
        for (int i = lineCount; i < lines.length; i++) lines[i] = null;
        textFilled = true;
    }
    
    /** Wraps a line into several little lines with the longest possible length. */
	public void wrapLine(String line, int colorIndex){
		int lastSpaceIndex = -1;
		int endIndex = 0;
		int startIndex = 0;
		int searchIndex = 0;
		while (startIndex < line.length()) {
			endIndex = line.indexOf(' ', searchIndex);
			if (endIndex == -1) endIndex = line.length();
			String word = line.substring(startIndex, endIndex);
			int wordWidth = font.stringWidth(word);
			if ((wordWidth > wrapWidth) || (endIndex == line.length())) {
				if (startIndex < lastSpaceIndex) {
					if ((endIndex == line.length()) && (wordWidth <= wrapWidth)) lastSpaceIndex = line.length();
					word = line.substring(startIndex, lastSpaceIndex);
					lines[lineCount] = word;
					lineColors[lineCount] = colorIndex;
					lineCount++;
					startIndex = lastSpaceIndex + 1;
					searchIndex = startIndex;
				} else {
					lines[lineCount] = word;
					lineColors[lineCount] = colorIndex;
					lineCount++;
					startIndex = endIndex;
				}
			} else{
				lastSpaceIndex = endIndex;
				searchIndex = endIndex + 1;
                        }
		}
	}

        /** Draws a highlighted text with several lines as a multi-line text box. */
        public void paintText(Graphics g) {
            int drawBoxX, drawBoxY;
            int chevronWidth = arrowImage.getWidth() / 3, chevronHeight = arrowImage.getHeight();			
            int lineHeight = font.getHeight();

            g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.setFont(font);

            if (boxFramed) {
                 g.setColor(0, 50, 95);
                 g.fillRect(boxX + 1, boxY + chevronHeight / 2 + 1, boxWidth - 2, 
                            boxHeight - chevronHeight - 2);
                 g.setColor(255, 255, 255);
                 g.drawRect(boxX, boxY + chevronHeight / 2, boxWidth - 1, 
                            boxHeight - chevronHeight - 1);
            }

            if (hasMoreAbove()) {
                // top chevron position 
                drawBoxX = boxX + (boxWidth - chevronWidth) / 2;
                drawBoxY = boxY;
                g.setClip(boxX, boxY, boxWidth, boxHeight);
                g.clipRect(drawBoxX, drawBoxY, chevronWidth, chevronHeight);
                g.drawImage(this.arrowImage, drawBoxX - chevronWidth, drawBoxY, Graphics.TOP | Graphics.LEFT);
            }

            int index = 0;                
            if (hasMoreBelow()) { index = 0; } else { index = 2; }
            // bottom chevron position
            drawBoxX = boxX + (boxWidth - chevronWidth) / 2;
            drawBoxY = boxY + boxHeight - chevronHeight;
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            g.clipRect(drawBoxX, drawBoxY, chevronWidth, chevronHeight);
            g.drawImage(this.arrowImage, drawBoxX - chevronWidth * index, drawBoxY, Graphics.TOP | Graphics.LEFT);

            g.setClip(boxX, boxY, boxWidth, boxHeight);
            drawBoxY = boxY + (boxHeight - lineHeight * visibleLines) / 2;
            drawBoxX = boxX;

            for (int i = 0; i < visibleLines; i++) {
                int lineIndex = i + topLine;
                if (lineIndex < lineCount) {
                    int stringWidth = g.getFont().stringWidth(lines[lineIndex]);
                    drawColoredString(g, lines[lineIndex], drawBoxX + (boxWidth - stringWidth) / 2, drawBoxY, lineColors[lineIndex]);
                }
                drawBoxY += lineHeight;
            }
            
        }
        
        public boolean hasMoreBelow() {
            if (topLine + visibleLines < lineCount) {
                return true;
            } else {
                return false;
            }
        }
        
	public boolean hasMoreAbove(){
		if (topLine > 0) {
			return true;
		} else {
			return false;
		}
	}        

        public void updateScroll() {

            // Scroll down one screen
            if (scrollDelta > 0) {
                scrollDelta = 0;
                if (hasMoreBelow()) {
                    topLine += visibleLines;
                }
            }
            // Scroll up one screen
            if (scrollDelta < 0) {
                scrollDelta = 0;
                if (hasMoreAbove()) {
                    topLine -= visibleLines;
                }
                // Paging up from a partial page could pass the top, so topLine is clamped to 0.
                if (topLine < 0) {
                    topLine = 0;
                }
            }
        }

        /**
         * Nonzero only in mode 0 with gameState 5, phase 0 and not cancelled. For example, a sum
         * of 300 with leftWon and countTeamMembers(1) == 0 gives 1800.
         */
        public int computeScore() {
            int finalScore = 0;
            if (gameMode == 0) {
                if (gameState ==  5) {
                    if (this.phase == 0) {
                        if (!cancelled) {
                            finalScore = 
                                cupPoints + 
                                goalPoints + 
                                tacklePoints + 
                                duelPoints;
                            if (leftWon) {
                                finalScore = finalScore + 1000;
                                if (countTeamMembers(1) == 0) {
                                    finalScore = finalScore + 500;
                                }
                            }
                        }
                    }
                }
            }
            return finalScore;
        }
        
        public boolean isMenuShown() {
            return active;
        }
        
        public boolean isGameOver() {
            return cancelled;
        }
        
        public void loadArrowImage() {
            if (arrowImage==null) {
                try {
                    arrowImage = Image.createImage("/menu_arrows.png");
                } catch (Exception ex) {
                }
            }            
        }
        
        public void resetState() {
             cupPoints = 0;
             cupRound=0;
             cancelled = false;
             active = false;
             elapsedFrames = 0;
             
             if (this.phase != -1) {
                releaseImages(this.phase);
             }             
             // create the image
             loadArrowImage();
             setState(2);
             super.resetState();
        }

        public void pauseGame() {
            AudioPlayer.stopAll();
            super.pauseGame();
        }

        public void resumeGame() {
             hudTimer = 0;
             skyPainted = false;

             // resumeSavedCup is a one-shot flag. The cup save is loaded once, then the flag is
             // cleared.
             if (this.resumeSavedCup == true) {
                cancelled = false;
                gameMode = 0;
                try {
                    loadGame("CupSave");
                } catch (Exception ex) {}
                // create the image
                loadArrowImage();
                
                active = true;
                this.resumeSavedCup = false;
                setState(6); 
            }
             super.resumeGame();
        }       

        public void exitGame() {
            // tipIndex is captured first because loadGame resets it to 0 when the record cannot be
            // read.
            int lastTip = this.tipIndex;
            
            try {
                super.owner.resources.release();
            } catch(Exception ex) {}
            
            try {
                loadGame("CupSave");
                
                hasSavedCup = false;
                // The third saved int is written from cupPointsToSave, so the loaded cupPoints is copied
                // there to carry it into the new save.
                cupPointsToSave= cupPoints;
                this.tipIndex = lastTip;
                saveGame("CupSave", true);
                
            } catch (Exception ex) {}
            
            AudioPlayer.stopAll();
            super.exitGame();
        }
                
        public void disposeResources() {
            
        }
        
        public void hideNotify() {
            if (this.phase == 0) {
                if (!isSuspended()) {
                    pauseGame();
                    suspend();
                }
            }
        }        

}

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleScreen extends GameScreen {
    private GameState game;
    private boolean introDone = false;
    private int menuCursor = 0;
    private boolean paused = false;
    private boolean active;
    private int phase = -1;
    private int roundTime = 0;
    private int nextPhase;
    private int menuOffset;
    private boolean saveLoaded = false;
    private int playerTeam;
    private int opponentTeam;
    private int[] sineTable;
    private int fadeLevel;
    private boolean leftWon;
    private boolean rightWon;
    private int scrollX;
    private int scrollY;
    private int aiStep;
    private int cameraTarget;
    private boolean showHelp;
    private Font font;
    private int[] messageTimes = new int[100];
    private int messageCount;
    private int messageY;
    private int screenWidth;
    private int screenHeight;
    private int messageIndex = 0;
    private String[] messages = new String[100];
    private int textX;
    private int textY;
    private int lineHeight;
    private boolean repaintAll = false;
    private short[] tileMap = null;
    private short[] frameX = null;
    private short[] frameY = null;
    private short[] frameWidth = null;
    private short[] frameHeight = null;
    private short[] frameOffsetX = null;
    private short[] frameOffsetY = null;
    private short[] animFrames = null;
    private short[] animDelays = null;
    private short[] shadowOffsets = null;
    private short[] palette = null;
    private int ballZ;
    private int animTick = 0;
    private int anim = 0;
    private int ballTargetX;
    private int ballTargetY;
    private int ballBounce;
    private boolean replayMode = false;
    private int goalFlash;
    private int goalTimer;
    private int crowdLevel;
    private int crowdTimer;
    private int kickoffTimer;
    private int halfTime;
    private int extraTime;
    private int penaltyCount;
    private int lastScorer;
    private int[] fightOrder;
    private int activeCount;
    private boolean[] injured;
    private boolean[] sentOff;
    private int playerPower;
    private int courtCenter;
    private int flashTimer;
    private int viewX;
    private int viewY;
    private int aniMode;
    private int cursorX;
    private int cursorY;
    private int ballVelX;
    private int ballVelY;
    private int ballShadowX;
    private int ballShadowY;
    private int ballFrame;
    private int ballHeight;
    private boolean ballHeld;
    private int ballOwner;
    private int lastPasser;
    private int cpuLevel;
    private int passTarget;
    private int passPower;
    private int holdTime;
    private int kickPower;
    private int shotAngle;
    private int ballSpinX;
    private int ballSpinY;
    private int shotPower;
    private int[] playerBest;
    private int[] playerY;
    private int[] playerFrame;
    private int[] lastX;
    private int[] lastY;
    private int[] playerDir;
    private int[] playerAnim;
    private int[] playerSpeed;
    private int[] playerStamina;
    private int[] playerSkill;
    private int[] teamStrength;
    private int[] playerShirt;
    private int[] busyTimer;
    private int[] stunTimer;
    private int[] grabTimer;
    private int[] tackleTimer;
    private int[] holdTimer;
    private int[] accelX;
    private int[] accelY;
    private int[] velocityX;
    private int[] velocityY;
    private int[] targetX;
    private int[] kickTimer;
    private int[] targetY;
    private int[] homeX;
    private boolean[] particleActive;
    private int[] particleX;
    private int[] particleY;
    private int[] particleDX;
    private int[] particleDY;
    private boolean[] dismissed;
    private int cellWidth;
    private int particleCount;
    private int[] fouls;
    private int[] penaltyTimers;
    private int[] shots;
    private int replayIndex = 0;
    private int introTimer;
    private int opponentIndex;
    private boolean autoPlay = false;
    private boolean debugView = false;
    private int stoppageTick = 0;
    private int replayLength = 0;
    private boolean[] hazardActive;
    private int[] hazardX;
    private int[] hazardY;
    private boolean[] jumping;
    private boolean[] sliding;
    private boolean[] controlled;
    private boolean[] diving;
    private boolean[] celebrating;
    private boolean[] falling;
    private boolean[] blocked;
    private boolean[] offside;
    private int bonusPoints;
    private int comboCount;
    private int bestScore;
    private int totalGoals;
    private int cupRound;
    private int[] score;
    private int matchMode;
    private int clockMinutes;
    private int clockSeconds;
    private int clockAccumulator;
    private int focusIndex;
    private boolean[] collided;
    private int[] flashTimers;
    private boolean[] highlighted;
    private boolean switchPending;
    private int passTimer;
    private int panelY;
    private int frameCounter;
    private static Random random;
    private Image menuBall = null;
    private Image vsImage = null;
    private Image pitchImage = null;
    private Image shirtIcons = null;
    private Image gameOverImage = null;
    private Image[] playerImages;
    private Image[] balls;
    private int activePlayerIndex = 0;
    private boolean inputDirty = false;
    private int gameState;
    private int phaseTime;
    private List teamList = null;
    public static Command backCommand;
    private int[] teamReaction;
    private int[] teamStance;
    private int[] thinkTimer;
    private int[] touchTime;
    private int[] shirtColors;
    private int[] hairColors;

    public void onEnter(Object param) {
        super.onEnter(param);
        game = (GameState) param;
        random = new Random(System.currentTimeMillis());
        // Players 0..3 are the home side and 4..7 the away side, matching the team << 2 and p + 4
        // indexing.
        playerImages = new Image[8];
        balls = new Image[3];
        loadResources();
        // A missing or unreadable save is ignored, and the screen starts from its defaults.
        try {
            loadGame("CupSave");
        } catch (Exception e) {}
        if (autoPlay) {
            active = true;
            debugView = true;
        } else {
            active = false;
            debugView = false;
        }
        panelY = 182 - heightOf(51);
        sineTable = new int[91];
        hazardActive = new boolean[4];
        hazardX = new int[4];
        hazardY = new int[4];
        dismissed = new boolean[8];
        fightOrder = new int[8];
        playerFrame = new int[8];
        playerStamina = new int[8];
        playerSpeed = new int[8];
        playerSkill = new int[8];
        collided = new boolean[8];
        playerDir = new int[8];
        injured = new boolean[8];
        sentOff = new boolean[8];
        jumping = new boolean[8];
        sliding = new boolean[8];
        controlled = new boolean[8];
        diving = new boolean[8];
        celebrating = new boolean[8];
        falling = new boolean[8];
        blocked = new boolean[8];
        offside = new boolean[8];
        flashTimers = new int[8];
        highlighted = new boolean[8];
        playerBest = new int[8];
        playerY = new int[8];
        holdTimer = new int[8];
        particleActive = new boolean[64];
        particleX = new int[64];
        particleY = new int[64];
        particleDX = new int[64];
        particleDY = new int[64];
        playerAnim = new int[8];
        teamStrength = new int[8];
        playerShirt = new int[8];
        busyTimer = new int[8];
        stunTimer = new int[8];
        grabTimer = new int[8];
        tackleTimer = new int[8];
        lastX = new int[8];
        lastY = new int[8];
        velocityX = new int[8];
        velocityY = new int[8];
        accelX = new int[8];
        accelY = new int[8];
        homeX = new int[8];
        targetX = new int[8];
        kickTimer = new int[8];
        targetY = new int[8];
        touchTime = new int[8];
        thinkTimer = new int[8];
        shirtColors = new int[8];
        hairColors = new int[8];
        teamStance = new int[2];
        teamReaction = new int[2];
        score = new int[2];
        shots = new int[2];
        penaltyTimers = new int[2];
        fouls = new int[2];
        // backCommand is static, so each entry replaces the shared instance.
        backCommand = new Command(getString(5), 2, 2);
        // Fixed-point sine table for 0..90 degrees, built by incremental rotation
        int scale = 32768;
        int shift = 15;
        int degrees = 360;
        int sin = 0;
        int cos = scale;
        // step is 2π/360 in 15-bit fixed point. 65536 * 31415 = 2,058,813,440, just under the int
        // limit, and /360 /10000 then gives 571 (about 0.01745 * 32768). A larger scale or more π
        // digits would overflow this product.
        int step = 2 * scale * 31415 / degrees / 10000;
        for (int deg = 0; deg <= 90; deg++) {
            // Each entry is stored before rotating, so index 0 is 0 and index d holds sin(d°). The
            // >> 7 turns 32768 into 256, so entries run from 0 to 256.
            sineTable[deg] = sin >> 7;
            cos -= sin * step >> shift;
            // sin is advanced with the updated cos, not the old one, which keeps the amplitude
            // steady over the 90 steps.
            sin += cos * step >> shift;
        }
    }

    public void onMenuKey(int step) {
        // At step 0 this only picks the end tune from leftWon and loads nothing.
        if (fadeLevel == 0) {
            if (leftWon) {
                AudioPlayer.playWinMusic();
                return;
            }
            AudioPlayer.playLoseMusic();
            return;
        }
        // The ball image loads only at step 30 and only while still null. A failed load leaves it
        // null, so a later pass can try again.
        if (step == 30 && menuBall == null) {
            try {
                menuBall = Image.createImage("/menu_ball.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void loadBallImage(int step) {
        if (fadeLevel != 0 && step == 30 && menuBall == null) {
            try {
                menuBall = Image.createImage("/menu_ball.png");
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    public void preloadImages(int step) {
        switch (step) {
            case 0:
                // Pick the next opponent, skipping the player's own team
                opponentIndex++;
                opponentTeam = opponentIndex;
                // Opponents are numbered over every team except the player's. With playerTeam 2,
                // index 1 stays team 1 and index 2 becomes team 3.
                if (opponentTeam >= playerTeam) {
                    opponentTeam++;
                }
                introTimer = 6000;
                return;
            case 30:
                // Up to nine tries. Once the image loads, the null check skips the rest.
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

    public void onSelect(int step) {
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

    public synchronized void tick(int dt, int ctx) {
        // Both animation clocks wrap, at 2000 and 1000 ms.
        animTick = (animTick + dt) % 2000;
        anim = (anim + dt) % 1000;
        preUpdate();
        roundTime += dt;
        // roundTime is capped at 40 s, so a long stay in one phase cannot overflow it.
        if (roundTime > 40000) {
            roundTime = 40000;
        }
        switch (phase) {
            case 0:
                frameCounter = decayTowardZero(frameCounter, dt);
                // In state 2 only the activeCount fighters are stepped, and the normal match
                // update is skipped.
                if (gameState == 2) {
                    for (int index = 0; index < activeCount; index++) {
                        updatePlayerAt(dt, index);
                    }
                    tickWorld(dt);
                    return;
                }
                updateMatch(dt);
                return;
            case 1:
                // Fade step: prepare the next phase a bit at a time, then switch to it
                if (roundTime < fadeLevel * 30 && nextPhase == 0) {
                    break;
                }
                // fadeLevel is passed as the step. While it rises by 10 from 0, handlers keyed on
                // 0, 30 or 70 each run once per fade. The handler still runs at 100, before the
                // switch.
                switch (nextPhase) {
                    case 0:
                        loadForState(fadeLevel);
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
                        onSelect(fadeLevel);
                        break;
                    case 6:
                        preloadImages(fadeLevel);
                        break;
                    case 7:
                        onMenuKey(fadeLevel);
                        break;
                    case 8:
                        loadBallImage(fadeLevel);
                        break;
                    default:
                        break;
                }
                // roundTime restarts so the new phase measures from its own start.
                if (fadeLevel >= 100) {
                    fadeLevel = 100;
                    phase = nextPhase;
                    roundTime = 0;
                    return;
                }
                fadeLevel += 10;
                return;
            case 5:
                updateSelect(dt);
                return;
            case 6:
                updateVersus(dt);
                return;
            case 7:
                updateMenuKey(dt);
                return;
            case 8:
                updateBallImage(dt);
                break;
            default:
                break;
        }
    }

    public void updateBallImage(int dt) {}

    public void updateSelect(int dt) {}

    public void updateMenuKey(int dt) {}

    public void retargetPlayer() {
        int ownerIsHome = ballHeld && isHomeTeam(ballOwner) && activePlayerIndex != ballOwner ? 1 : 0;
        boolean alive = isAlive(activePlayerIndex);
        int idle = getSlot(activePlayerIndex) == 0 && !isDown(activePlayerIndex) ? 1 : 0;
        int closerFound = 0;
        int closest = activePlayerIndex;
        // Subtracting 32 adds hysteresis: another home player must be more than 32 closer to the
        // ball to take over, so control does not flicker between two near-equal players.
        int closestDistance = distanceToBall(activePlayerIndex) - 32;
        if (cpuLevel == 0) {
            for (int p = 0; p < 4; p++) {
                if (p != activePlayerIndex && isAlive(p) && distanceToBall(p) < closestDistance) {
                    closestDistance = distanceToBall(p);
                    closest = p;
                }
            }
            // A switch to a closer player also requires the current one to be more than 48 from
            // the ball.
            if (distanceToBall(activePlayerIndex) > 48 && closest != activePlayerIndex) {
                closerFound = 1;
            }
        }
        // Any one of these forces a reselect: the controlled player is out, idle on slot 0, beaten
        // by a closer teammate, or a home teammate holds the ball.
        if (!alive || idle != 0 || closerFound != 0 || ownerIsHome != 0) {
            selectActivePlayer(true);
        }
    }

    public void selectActivePlayer(boolean force) {
        int chosen = activePlayerIndex;
        int bestDistance = 1000000;
        // Without force, a controlled player who holds the ball keeps control.
        if (!force && ballHeld && ballOwner == activePlayerIndex) {
            chosen = ballOwner;
        } else if (!force || !ballHeld || !isHomeTeam(ballOwner)) {
            // The search starts at 1, so this loop never picks player 0. Any live candidate
            // replaces a chosen player that is not alive.
            for (int p = 1; p < 4; p++) {
                if ((p != activePlayerIndex || force) && isAlive(p) && (distanceToBall(p) < bestDistance || !isAlive(chosen))) {
                    chosen = p;
                    bestDistance = distanceToBall(p);
                }
            }
        } else {
            // When forced and a home player holds the ball, control goes to that holder.
            chosen = ballOwner;
        }
        switchPending = false;
        // In phase 2 the choice is dropped. switchPending is cleared either way, so the request is
        // not retried.
        if (phase != 2 && chosen != activePlayerIndex) {
            inputDirty = false;
            activePlayerIndex = chosen;
            // A downed player is reactivated in place. Otherwise the player is turned toward the
            // ball centre and given a 200 ms timer.
            if (isDown(activePlayerIndex)) {
                activatePlayer(activePlayerIndex);
                if (getSlot(ballOwner) == 0) {
                    velocityX[ballOwner] = 0;
                    velocityY[ballOwner] = 0;
                    accelX[ballOwner] = 0;
                    accelY[ballOwner] = 0;
                    kickTimer[ballOwner] = 0;
                    return;
                }
            } else {
                setPlayerPose(activePlayerIndex, getBallCenterX(), getBallCenterY());
                setPlayerTimer(activePlayerIndex, 200);
                updateDirection(activePlayerIndex, 200);
                resetPlayer(activePlayerIndex);
                if (getSlot(ballOwner) == 0) {
                    velocityX[activePlayerIndex] = 0;
                    velocityY[activePlayerIndex] = 0;
                    accelX[activePlayerIndex] = 0;
                    accelY[activePlayerIndex] = 0;
                }
            }
        }
    }

    public void activatePlayer(int player) {
        resetPlayer(player);
        controlled[player] = true;
        updateDirection(player, 200);
        resetPlayer(player);
    }

    public void scatterPlayers(int dt) {
        if (dt == 0) {
            dt = 1;
        }
        // dt 0 is raised to 1 to avoid dividing by zero. The odds scale with frame time: dt 50
        // gives chance 1000 and dt 25 gives 2000, so spawns per second stay about the same.
        int chance = 50000 / dt;
        for (int hazard = 0; hazard < 4; hazard++) {
            if (!hazardActive[hazard] && randomInt(chance) == 0) {
                int placed = 0;
                // Retry until the hazard is not too close to any player
                while (placed == 0) {
                    placed = 1;
                    // Hazards start at x 32 and y 96 and must lie at least 32 from every player's
                    // centre. The loop repeats until a spot meets that.
                    hazardX[hazard] = 32 + randomInt(192);
                    hazardY[hazard] = 96 + randomInt(352);
                    hazardActive[hazard] = true;
                    for (int p = 0; p < 8 && placed != 0; p++) {
                        if (approxDistance(centerX(p) - hazardX[hazard], centerY(p) - hazardY[hazard]) < 32) {
                            placed = 0;
                        }
                    }
                }
            }
        }
    }

    public int findReadyPlayer() {
        int found = -1;
        for (int p = 0; p < 8; p++) {
            // Returns the first player who is out but still marked dismissed, or -1 if there is
            // none. Setting p to 8 ends the scan.
            if (!isAlive(p) && dismissed[p]) {
                found = p;
                p = 8;
            }
        }
        return found;
    }

    public void decayPenaltyTimers(int dt) {
        for (int team = 0; team < 2; team++) {
            // Timers stop at 0 rather than going negative, so > 0 means still running.
            if (penaltyTimers[team] > 0) {
                penaltyTimers[team] -= dt;
                if (penaltyTimers[team] < 0) {
                    penaltyTimers[team] = 0;
                }
            }
        }
    }

    public void updateMatch(int dt) {
        decayPenaltyTimers(dt);
        aiStep = decayTowardZero(aiStep, dt);
        if (aniMode != 0) {
            stoppageTick = (stoppageTick + dt) % 4000;
        }
        if (switchPending) {
            selectActivePlayer(false);
        }
        if (gameState != 6 && findReadyPlayer() != -1) {
            focusPlayer(findReadyPlayer());
            setMatchState(6);
        }
        if (aniMode == 0 && gameState == 0) {
            scatterPlayers(dt);
            clockAccumulator += dt;
            // One second comes off per whole 1000 ms accumulated, and leftover ms carry over. Once
            // the clock reads 0:00, seconds are no longer taken off.
            while (clockAccumulator >= 1000) {
                if (clockMinutes > 0 || clockSeconds > 0) {
                    clockSeconds--;
                    frameCounter = 0;
                }
                clockAccumulator -= 1000;
            }
            // Borrow from minutes: 1:00 becomes 1:-1 above and 0:59 here.
            while (clockSeconds < 0) {
                if (clockMinutes > 0) {
                    clockMinutes--;
                    frameCounter = 0;
                }
                clockSeconds += 60;
            }
            if (clockSeconds == 0 && clockMinutes == 0) {
                AudioPlayer.playWhistle();
                if (matchMode == 0) {
                    setMatchState(4);
                } else {
                    // A level score leaves leftWon and rightWon as they were. The fight below runs
                    // only when they are equal.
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
                                homeTotal += teamStrength[p];
                            }
                            if (isAlive(p + 4)) {
                                awayTotal += teamStrength[p + 4];
                            }
                        }
                        // Totals are divided by 4 however many are still alive, with 1 as the
                        // floor. Three players of 10, 20 and 30 give 60 / 4 = 15 for each of them.
                        int homeAverage = homeTotal / 4;
                        int awayAverage = awayTotal / 4;
                        if (homeAverage < 1) {
                            homeAverage = 1;
                        }
                        if (awayAverage < 1) {
                            awayAverage = 1;
                        }
                        activeCount = 0;
                        // fightOrder is filled home, away, home, away. activeCount counts only
                        // full pairs. A home player without an away partner is written but not
                        // counted, and the loop stops.
                        for (int pair = 0; pair < 4; pair++) {
                            for (; homeSlot < 4 && !isAlive(homeSlot); homeSlot++) {}
                            if (homeSlot < 4) {
                                fightOrder[slot] = homeSlot;
                                teamStrength[homeSlot] = homeAverage;
                                slot++;
                            }
                            for (; awaySlot < 8 && !isAlive(awaySlot); awaySlot++) {}
                            if (awaySlot < 8) {
                                fightOrder[slot] = awaySlot;
                                teamStrength[awaySlot] = awayAverage;
                                slot++;
                            }
                            if (homeSlot < 4 && awaySlot < 8) {
                                activeCount += 2;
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
            updateCharge(dt);
        }
        // phaseTime stops at 20 s. The only check below needs 4000 ms.
        if (phaseTime < 20000) {
            phaseTime += dt;
            if (phaseTime > 20000) {
                phaseTime = 20000;
            }
        }
        // collided is cleared before physics so it reflects only this tick's contacts. touchTime
        // then grows while contact lasts, up to 10 s, and resets on the first tick without it.
        for (int p = 0; p < 8; p++) {
            collided[p] = false;
        }
        if (gameState != 2) {
            updatePhysics(dt);
        }
        if (gameState != 3 && gameState != 2) {
            if (!paused) {
                System.out.println("playerAI + playerUpdate");
                paused = true;
            }
            for (int p = 0; p < 8; p++) {
                if (isAlive(p)) {
                    // The controlled player steers whenever input is unlocked. Other players act
                    // only when their think, stun and busy timers are all zero. Non-slot-0 players
                    // then wait a random time scaled by their team's reaction.
                    if (activePlayerIndex == p && !isInputLocked()) {
                        updateDirection(p, dt);
                    } else if (thinkTimer[p] == 0 && stunTimer[p] == 0 && isAlive(p) && busyTimer[p] == 0) {
                        updateDirection(p, dt);
                        playerAction(p, dt);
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
        for (int p = 0; p < 8; p++) {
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
        updatePlayerHints();
        // State 1 lasts 4000 ms of phaseTime before the fight starts.
        if (gameState == 1 && phaseTime > 4000) {
            setMatchState(2);
            initFight();
        }
    }

    public void handleBallContacts(int dt) {
        if (aniMode == 0) {
            for (int p = 0; p < 8; p++) {
                // Contacts are skipped for the current holder and for stunned or out players.
                if ((!ballHeld || ballOwner != p) && isAlive(p) && stunTimer[p] == 0) {
                    if (canCatch(p)) {
                        // A slot-0 catcher holds for 4000 ms and also sets grabTimer; others hold
                        // for 2000 ms.
                        if (getSlot(p) == 0) {
                            holdTimer[p] = 4000;
                            grabTimer[p] = 4000;
                        } else {
                            holdTimer[p] = 2000;
                        }
                        passTimer = 0;
                        ballOwner = p;
                        ballHeld = true;
                        holdTime = 0;
                        kickPower = 0;
                        if (ballOwner == activePlayerIndex && !inputDirty) {
                            activatePlayer(activePlayerIndex);
                            if (getSlot(activePlayerIndex) == 0) {
                                velocityX[activePlayerIndex] = 0;
                                velocityY[activePlayerIndex] = 0;
                            }
                        }
                        if (getSlot(p) == 0) {
                            kickPower = 0;
                        }
                    } else if (touchesBall(p)) {
                        int oldVelX = ballVelX;
                        int oldVelY = ballVelY;
                        int speedX = absValue(ballVelX);
                        int speedY = absValue(ballVelY);
                        int deflection = randomInt(5) - 2;
                        // Each touch drains 400 from kickPower, floored at 0. Damage follows only
                        // if it is still above 400, which means it was above 800 before the touch.
                        kickPower -= 400;
                        if (kickPower < 0) {
                            kickPower = 0;
                        }
                        // Halve the ball's speed and push it sideways by a random amount
                        if (speedX > speedY) {
                            ballVelX /= 2;
                            ballVelY /= 2;
                            ballVelY += deflection * ballVelX / 2;
                        } else {
                            ballVelX /= 2;
                            ballVelY /= 2;
                            ballVelX += deflection * ballVelY / 2;
                        }
                        if (deflection != 0) {
                            ballSpinX = 0;
                            ballSpinY = 0;
                        }
                        if (kickPower > 400) {
                            damagePlayer(p, 10);
                        }
                    }
                }
            }
            return;
        }
    }

    public void updatePlayerHints() {
        for (int team = 0; team < 2; team++) {
            if (ballHeld) {
                // Stance changes only while the ball is held. The holder's team gets 2 while the
                // ball is below y 384 for team 0 or above y 160 for team 1. Otherwise the team
                // gets 1.
                if (getTeam(ballOwner) == team && (getBallCenterY() < 384 && team == 0 || getBallCenterY() > 160 && team == 1)) {
                    teamStance[team] = 2;
                } else {
                    teamStance[team] = 1;
                }
            }
        }
    }

    public void updateCharge(int dt) {
        // Values here use 7 fractional bits, 128 per pixel.
        int offset = (widthOf(10) / 2 + widthOf(11) - cellWidth) / 2 << 7;
        // While flashTimer runs and power has passed the best mark, charging pauses until the
        // flash ends.
        if (flashTimer != 0 && playerPower + offset > playerBest[focusIndex]) {
            flashTimer -= dt;
            if (flashTimer < 0) {
                flashTimer = 0;
            }
        } else {
            // Power grows 32 pixels per 600 ms: dt 60 gives (32 * 60 << 7) / 600 = 409, about 3.2
            // pixels.
            playerPower += (32 * dt << 7) / 600;
            // A new best is recorded only once the flash has ended.
            if (flashTimer == 0 && playerPower + offset >= playerBest[focusIndex]) {
                playerBest[focusIndex] = playerPower + offset;
                playerY[focusIndex] = courtCenter - 7 * (heightOf(10) / 10 << 7);
            }
        }
        // The turn ends at 256 pixels, about 4800 ms of charging.
        if (playerPower >> 7 >= 256) {
            endTurn();
        }
    }

    public void endTurn() {
        getTeam(focusIndex);
        dismissed[focusIndex] = false;
        // The next state is chosen first. The side count below can still override it with state 5.
        if (findReadyPlayer() != -1) {
            focusPlayer(findReadyPlayer());
            setMatchState(6);
        } else if (!leftWon && !rightWon) {
            setMatchState(3);
            startGame(0);
        } else {
            setMatchState(5);
        }
        int rightCount = countSide(1);
        int leftCount = countSide(0);
        for (int slot = 0; slot < 4; slot++) {
            if (dismissed[slot]) {
                leftCount++;
            }
            if (dismissed[slot + 4]) {
                rightCount++;
            }
        }
        // Dismissed players count as still in their side. Win flags change only when exactly one
        // side is empty; with both empty the flags stay and state 5 is still set.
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

    public int countTeammates(int team) {
        int count = 0;
        // Slot 0 of each team is not counted. team << 2 gives base 0 or 4.
        for (int slot = 1; slot < 4; slot++) {
            if (isAlive(slot + (team << 2))) {
                count++;
            }
        }
        return count;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameScreen {
    private boolean cancelled = false;
    private boolean finished = false;
    private int aniMode;
    private int chargeLevel;
    private int state;

    private boolean paused = false;
    private boolean active;
    private GameState game;
    private int phase = -1;

    private int ballFlyTimer;
    private int ballFlyX;
    private int ballFlyY;

    private int[] history = new int[100];
    private int[] eventTimers;
    private int[] eventCodes;
    private int[] eventArgs;
    private int eventWriteIndex = 0;
    private Image[] cupIcons;

    private int gameMode;
    private boolean leftWon;
    private boolean rightWon;
    private int incomeTimer;
    private boolean hasRedCard;
    private int events;

    private int[] cardSlots;
    private int[] ballControl;
    private int[] cardStates;
    private int visualBoost;
    private int frameCounter;
    private int actionTimer[];
    private int[] cardOwners;
    private int aiStep;

    // cam
    private int cameraXRaw;
    private int cameraYRaw;
    private int centerX;
    private boolean isVertical;
    private int activePlayerIndex = 0;

    private int formation;
    private int[] duelCards;
    private int activeCount;

    private boolean[] changeFlags;
    private boolean[] canAttack;
    private boolean[] playerMarks;

    // --- balls & court ---
    private int bottomY;
    private int focusOffset;

    /**
     * Ball, camera and player positions are in 1/128 units, and the getters shift right by 7 to
     * get pixels.
     */
    private int ballYRaw;
    private int ballXRaw;

    private int focusTimer;
    private int ballHeight;
    private int ballWidth;
    private int ballVx;
    private int ballVy;
    private int hitCooldown;
    private int boostTimer;

    private int cellWidth;
    private int cellHeight;

    private int gameState;
    private int roundTime;

    private int[] playerBest;
    private int[] playerY;
    private int[] laneIndex;
    private int[] facing2;
    private int[] playerMoods;

    private int[] buffs;
    private int[] buffTimers;
    private int[] fuelLeft;
    private int[] flashTimers;
    private int[] angle;

    private int[] agility;
    private int[] cooldown;
    private int[] facing;
    private int[] delay;

    private int[] cardRanks;
    private int[] playerPassTimer;
    private int[] gold;
    private int[] auxCounters;
    private int[] auxValues;

    // player state flags
    private boolean[] isHuman;
    private boolean[] key9;
    private boolean[] keyAction3;
    private boolean[] blocked;
    private boolean[] keyDown;

    private boolean[] alive;
    private boolean[] keyLeft;
    private boolean[] cardOn;

    private int score2;

    private int focusIndex;
    private boolean[] collided;
    private int[] fireCount;

    private boolean[] cupDone;
    private int aiDelay;

    private int kickCount;

    private boolean aiActive;
    private boolean bidOpen;
    private int clickCount;
    private int activePlayer;
    private int kickerIndex;
    private int bonusB;

    private int bonusA;
    private int bonus;
    private int points;
    private int goalsAgainst;

    private short[] clipsE = null;
    private short[] clipsH = null;

    private short[] ballAnimFrames = null;
    private short[] animFrames = null;

    private short[] animFrames2 = null;
    private short[] altTable = null;
    private int animTime = 0;

    private short[] playerSprites = null;

    private Image background = null;
    private Image ballImage = null;
    private boolean inputDirty = false;

    private int scrollDelta;

    // inits
    public void loadIcons() {
        try {
            // Each 24x24 icon is cut by shifting the strip left by w times i. If a load fails, the
            // rest of the slots stay null, and the next call retries only those slots.
            Image cupIcon = Image.createImage("/single_cup_icon.png");
            int w = cupIcon.getWidth() / 2;
            int h = cupIcon.getHeight();

            int i = 0;
            while (i < 3) {
                // lataa jokainen ikoni vain kerran
                if (this.cupIcons[i] == null) {
                    Image cupIconSprite = Image.createImage(24, 24);
                    cupIconSprite.getGraphics().drawImage(cupIcon, 0 - (w * i), 0, Graphics.LEFT | Graphics.TOP);
                    this.cupIcons[i] = cupIconSprite;
                    System.out.println("ikoni latattu " + i);
                }
                i++;
            }
        } catch (Exception e) {
            return;
        }
    }

    // two-slot ring buffer of timed events
    private void queueEvent(int type, int playerIndex) {
            // There are only two slots, so a third event overwrites the oldest one still showing.
            // Each event lasts 1200.
            this.eventCodes[this.eventWriteIndex] = type;
            this.eventArgs[this.eventWriteIndex] = playerIndex;
            this.eventTimers[this.eventWriteIndex] = 1200;
            
            this.eventWriteIndex = (this.eventWriteIndex + 1) % 2;
            
            return;
    }

    private void resolveCollisions(int playerIndex) {
        int playerId = playerIndex;

        for (int i = 0; i < 8; i++) {
            int otherId = i;
            if (otherId != playerId && isAlive(playerId) && cardStates[playerId] == 0 && isAlive(otherId) && cardStates[otherId] == 0) {
                int tCollision = 200;
                int dx = absValue(getPosX(otherId) - getPosX(playerId));
                int dy = absValue(getPosY(otherId) - getPosY(playerId));

                int dAngle = absValue(facing2[otherId] - facing2[playerId]);
                int dRank = absValue(playerMoods[otherId] - playerMoods[playerId]);

                int rx = 2 * cellWidth / 5;
                int ry = 2 * cellHeight / 5;
                

                // Overlap needs dy at most 2/5 of a cell and dx under 2/5 of a cell. For example,
                // a 20 px cell gives 8 px on each axis.
                if (dy > ry || dx >= rx) {
                    // no collision
                    continue;
                }

                collided[playerId] = true;
                collided[otherId] = true;

                if (getTeam(otherId) != getTeam(playerId)) {


                // The attacker's flashTimers value is dealt as damage and then cleared, so each
                // charge hits only once. Only a home-team attacker earns a bonus: 10 if the target
                // survives, 100 if it goes down.
                if (buffs[playerId] > 0 && (flashTimers[playerId]) > 0 && isControllable(otherId)) {
                    damagePlayer(otherId, flashTimers[playerId]);
                    if (isHomeTeam(playerId)) {
                        int evt;
                        if (isAlive(otherId)) {
                            evt = 67;
                            this.bonus += 10;
                        } else {
                            evt = 68;
                            this.bonus += 100;
                        }
                        queueEvent(evt, playerId);
                    }
                    flashTimers[playerId] = 0;
                    // There is a 1 in 10 chance of a duel, and only during plain play with both
                    // players still up and the active player involved. duelCards[0] always holds
                    // the home-team player.
                    if (this.aniMode == 0)
                    if (this.gameState == 0)
                    if (isAlive(otherId))
                    if (isAlive(playerId))
                    if (getTeam(otherId) != getTeam(playerId))
                    if (randomInt(10) == 0) {
                    if ((playerId == this.activePlayerIndex) || (otherId == this.activePlayerIndex)) {
                        if (isHomeTeam(playerId)) {
                            duelCards[0] = playerId;
                            duelCards[1] = otherId;
                        } else {
                            duelCards[1] = playerId;
                            duelCards[0] = otherId;
                        }
                        this.activeCount = 2;
                        setMatchState(1);
                    }
                    }
                    

                }

                // This direction deals damage the same way but adds no bonus and queues no event.
                if (buffs[otherId] > 0 && (flashTimers[otherId]) > 0 && isControllable(playerId)) {
                    damagePlayer(playerId, flashTimers[otherId]);
                    flashTimers[otherId] = 0;

                    if (this.aniMode == 0)
                    if (this.gameState == 0)
                    if (isAlive(otherId))
                    if (isAlive(playerId))
                    if (getTeam(otherId) != getTeam(playerId))
                    if (randomInt(10) == 0) {
                    if ((playerId == this.activePlayerIndex) || (otherId == this.activePlayerIndex)) {
                        if (isHomeTeam(playerId)) {
                            duelCards[0] = playerId;
                            duelCards[1] = otherId;
                        } else {
                            duelCards[1] = playerId;
                            duelCards[0] = otherId;
                        }
                        this.activeCount = 2;
                        setMatchState(1);
                    }
                    }
                    
                    
                    

                }
                if (aiActive) {
                    // Possession only passes when the current holder's actionTimer has run out.
                    // clickCount remembers the previous holder. While bonusA is nonzero, the ball
                    // cannot go straight back to that player.
                    if ((this.activePlayer != playerId || actionTimer[playerId] != 0)
                    && (this.activePlayer != otherId || actionTimer[otherId] != 0)) {
                    } else {
                        int oldPlayer = this.activePlayer;
                        if (this.activePlayer == playerId && (this.clickCount != otherId || bonusA == 0)) {
                            this.clickCount = playerId;
                            this.activePlayer = otherId;
                        } else if (this.activePlayer == otherId
                            && (this.clickCount != playerId || bonusA == 0)) {
                            this.clickCount = otherId;
                            this.activePlayer = playerId;
                        }
                        if (oldPlayer != this.activePlayer) {
                            aiStep = 0;
                            // A slot 0 receiver is held for 3000 and also gets cardOwners set,
                            // which makes isControllable false until it clears. Other slots are
                            // held for 2000.
                            if (getSlot(this.activePlayer) == 0) {
                                actionTimer[this.activePlayer] = 3000;
                                cardOwners[this.activePlayer] = 3000;
                            } else {
                                actionTimer[this.activePlayer] = 2000;
                            }
                            bonusA = 0;
                        }
                    }
                }

                }

                                

                // An axis is pushed when the players overlap on it but the other axis already
                // tells them apart. If neither axis qualifies, the horizontal push is forced so an
                // overlapping pair is always moved.
                boolean verticalSeparated = !(dRank < ry) && !(dy >= ry);
                boolean horizontalSeparated = !(dAngle < rx) && !(dx >= rx);
                if (!verticalSeparated && !horizontalSeparated) {
                    horizontalSeparated = true;
                }

                // With tCollision at 200, each value moves to twice the average minus itself, so
                // the pair swap values. For example, 10 and 30 average 20 and become 30 and 10.
                // Integer division loses one on odd sums: 11 and 30 average 20 and become 29 and
                // 10.
                int avgSkill = (cardSlots[playerId] + cardSlots[otherId]) / 2;
                int avgAgility = (agility[playerId] + agility[otherId]) / 2;

                if (verticalSeparated) {
                    // y target
                    if (playerY[playerId] == playerMoods[playerId] << 7) {
                        int diffX;
                        diffX = playerY[otherId] - playerY[playerId];
                        
                        if (diffX > 0) {
                            // 1 << 8 is 256 raw, which is two whole units per contact. The player
                            // further down moves down and the one further up moves up.
                            playerY[playerId] -= 1 << 8;
                        } else if (diffX < 0 ) {
                            playerY[playerId] += 1 << 8;

                        } else {
                            // On an exact tie, the lower index moves up and the higher index moves
                            // down, so two stacked players still separate.
                            if (playerId < otherId) {
                                playerY[playerId] -= 1 << 8;
                            } else {
                                playerY[playerId] += 1 << 8;
                            }
                        }

                        playerMoods[playerId] = playerY[playerId] >> 7;
                    } else {
                        playerY[playerId] = playerMoods[playerId] << 7;
                    }

                    if (playerY[otherId] == playerMoods[otherId] << 7) {
                        int diffX2;
                        diffX2 = playerY[playerId] - playerY[otherId];
                        if (diffX2 > 0) {
                            playerY[otherId] -= 1 << 8;
                        } else if (diffX2 < 0) {
                            playerY[otherId] += 1 << 8;
                        } else {
                            if (otherId < playerId) {
                                playerY[otherId] -= 1 << 8;
                            } else {
                                playerY[otherId] += 1 << 8;
                            }
                        }
                        playerMoods[otherId] = playerY[otherId] >> 7;
                    } else {
                        playerY[otherId] = playerMoods[otherId] << 7;
                    }
                }

                if (horizontalSeparated) {
                    // x target
                    if (playerBest[playerId] == facing2[playerId] << 7) {
                        int diffX3;
                        diffX3 = playerBest[otherId] - playerBest[playerId];

                        if (diffX3 > 0) {
                            playerBest[playerId] -= 1 << 8;
                        } else if (diffX3 < 0) {
                            playerBest[playerId] += 1 << 8;
                        } else {
                            if (playerId < otherId) {
                                playerBest[playerId] -= 1 << 8;
                            } else {
                                playerBest[playerId] += 1 << 8;
                            }
                        }

                        facing2[playerId] = playerBest[playerId] >> 7;
                    } else {
                         playerBest[playerId] = facing2[playerId] << 7;
                    }

                    if (playerBest[otherId] == facing2[otherId] << 7) {
                        int targetFx;
                        targetFx = playerBest[playerId] - playerBest[otherId];

                        if (targetFx > 0) {
                            playerBest[otherId] -= 1 << 8;
                        } else if (targetFx < 0) {
                            playerBest[otherId] += 1 << 8;
                        } else {
                            if (otherId < playerId) {
                                playerBest[otherId] -= 1 << 8;
                            } else {
                                playerBest[otherId] += 1 << 8;
                            }
                        }

                        facing2[otherId] = playerBest[otherId] >> 7;
                    } else {
                        playerBest[otherId] = facing2[otherId] << 7;
                    }
                }

                // pull both players' cardSlots/agility toward their average
                cardSlots[playerId] += tCollision * (avgSkill - cardSlots[playerId]) / 100;
                agility[playerId] += tCollision * (avgAgility - agility[playerId]) / 100;
                cardSlots[otherId] += tCollision * (avgSkill - cardSlots[otherId]) / 100;
                agility[otherId] += tCollision * (avgAgility - agility[otherId]) / 100;

                clampPosition(playerId);
                // Both players are checked again after the push, so a push into a third player is
                // also resolved. This recursion only stops once a pass finds no overlapping pair.
                resolveCollisions(playerId);
                resolveCollisions(otherId);
            }
        }
    }

    private void focusPlayer(int playerIndex) {
        this.focusIndex = playerIndex;
        this.focusTimer = 1000;
        this.centerX = playerY[this.focusIndex];
        // The offset is in 1/128 units, which is half of widthOf(10) pixels shifted left by 7.
        this.focusOffset = -(widthOf(10) / 2) << 7;
    }

    private void damagePlayer(int playerIndex, int damage) {
        int pIndex = playerIndex;
        // This is the opponent's team. Players 0 to 3 are team 0 and players 4 to 7 are team 1.
        int teamIndex = (getTeam(pIndex) + 1) % 2;
        int attacker = 1;

        for (int i = 0; i < 4; i++) {
            if (isAlive(teamIndex * 4 + i)) {
                attacker = 0;
            }
            if (attacker == 0) break;
        }

        audio.playHit();
        // Damage is only applied while the opposing team still has someone alive, the target is on
        // screen and play is plain. Inputs and actionTimer are reset either way.
        if (attacker == 0 && isOnScreen(pIndex) && this.gameState == 0 && this.aniMode == 0) {
            delay[pIndex] -= damage;
        }
        actionTimer[pIndex] = 0;
        resetPlayer(pIndex);
        
        // A player whose delay is already zero takes this branch even when no damage was dealt.
        // The flying ball starts from the player's position with a timer of 8000.
        if (delay[pIndex] <= 0) {
            delay[pIndex] = 0;
            this.ballFlyX = getPosX(pIndex) + cellWidth / 2;
            this.ballFlyY = getPosY(pIndex) + 10 * cellHeight / 8;
            this.ballFlyTimer = 8000;
            return;
        }
        // A nonzero cardStates value removes the player from collision checks and makes
        // isControllable false.
        cardStates[pIndex] = 2000;
        return;
    }

    private boolean isAlive(int playerIndex) {
        if (delay[playerIndex] > 0) {
            return true;
        }
        return false;
    }

    private boolean isControllable(int playerIndex) {
        if (cardOwners[playerIndex] == 0 && cardStates[playerIndex] == 0) {
            return true;
        }
        return false;
    }
    
    private int scaledOffsetX(int dir, int playerIndex) {
        int scale = 100;

        // A buff raises horizontal speed by half, so a straight move of 614 becomes 921. Vertical
        // speed rises by 30% instead, so 614 becomes 798.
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

        // Directions run clockwise from 0 as up, and 724 is 1024 divided by the square root of 2.
        // After scaling to 60%, straight moves are 614 and diagonals are 434. Any other direction
        // gives 0.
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

    /**
     * A box counts as visible if any part lies inside the 176 px wide area above bottomY. Edges
     * that only touch do not count.
     */
    private boolean isInsideView(int objX, int objY, int objW, int objH) {
        int maxOffX = objX + objW;
        int maxOffY = objY + objH;
        if (maxOffX > 0 && objX < 176 && maxOffY > 0 && objY < bottomY) {
            return true;
        }
        return false;
    }

    /**
     * The center must be strictly inside a 170 px square, offset -6 horizontally and -12
     * vertically from the camera.
     */
    private boolean isOnScreen(int playerIndex) {
        int centerX = playerCenterX(playerIndex);
        int centerY = playerCenterY(playerIndex);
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
        return (playerBest[playerIndex]) >> 7;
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
     * hitCooldown must not be zero, or the integer division throws.
     */
    private int getScaledCourtWidth() {
        return this.boostTimer * this.ballVx / this.hitCooldown;
    }

    private int getScaledCourtHeight() {
        return this.boostTimer * this.ballVy / this.hitCooldown;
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

    private void resetPlayerFlags(int playerIndex) {
        this.cardOn[playerIndex] = false;
        this.keyLeft[playerIndex] = false;
        this.alive[playerIndex] = false;
        this.keyDown[playerIndex] = false;
        this.keyAction3[playerIndex] = false;
        this.blocked[playerIndex] = false;
        this.key9[playerIndex] = false;
        this.isHuman[playerIndex] = false;
    }

    private void resetPlayerInput(int playerIndex) {
        this.fireCount[playerIndex] = 0;
        this.cupDone[playerIndex] = false;
    }

    /**
     * This clears every held direction and action flag, so a player must press again after being
     * hit.
     */
    private void resetPlayer(int playerIndex) {
        resetPlayerInput(playerIndex);
        resetPlayerFlags(playerIndex);
        
    }

    public void drawPowerBar(Graphics g) {
        final int BG = 88;
        final int ERROR = 10;
        final int x2 = (176 - BG) / 2;
        
        final int h2 = (BG) / ERROR;
        final int y2 = 172 - h2;
        // chargeLevel is a percent of the 88 px bar. For example, 50 fills 44 px. The bar is
        // centered at x 44, is 8 px tall and sits at y 164.
        final int barWidth = this.chargeLevel * BG / 100;

        setClipFull(g);
        g.setColor(255, 255, 255);
        g.fillRect(x2, y2, barWidth, h2);
        g.drawRect(x2, y2, BG, h2);


    }

    /**
     * The parameter shadows the phase field. This method changes gameState, and this.phase is left
     * as it was.
     */
    public void setMatchState(int phase) {
        this.frameCounter = 0;
        this.finished = false;
        switch (phase) {
            case 3:
                System.out.println("m_matchState = " + phase);
                
                break;
            case 2:
                System.out.println("m_matchState = " + phase);
                break;
            case 4:
                System.out.println("m_matchState = " + phase);
                break;
            case 5:
                System.out.println("m_matchState = " + phase);
                break;
            case 6:
                System.out.println("m_matchState = " + phase);
                break;
            case 0:
                System.out.println("m_matchState = " + phase);
                break;
            default:
                System.out.println("m_matchState = " + phase);
                break;
        }

        this.paused = false;
        if (phase == 1) {
            audio.stop();
            audio.playDuel();
        }

        // The cup score and save only happen in cup mode on state 5 with a winner. An exception
        // from the save is dropped so the state change still completes.
        if (this.gameMode == 0 && phase == 5 && (this.leftWon || this.rightWon)) {
            try {
                    this.score2 = this.bonusB
                    + this.points
                    + this.bonus
                    + this.goalsAgainst
                    + 1000;
                    if (teamCount(1) == 0) {
                        this.score2 += 500;
                    }
                    
                saveGame("CupSave", this.leftWon);
                
            } catch (Exception e) {

            }
            
            
        }

        this.roundTime = 0;
        this.gameState = phase;

        // The score is computed after gameState is set. hasRedCard is true only when this call
        // added a new record, and any other call clears it.
        int worldScore = computeScore();
        if (this.gameMode == 0
         && this.gameState == 5
          && (this.leftWon || this.rightWon) 
          && super.game.records.isRecord(0, worldScore)) {
            super.game.records.addRecord(0, "", worldScore);
            this.hasRedCard = true;
        }
        else{
            this.hasRedCard = false;
        }
        
        // Every state change clears fuelLeft for all eight players.
        for (int i = 0; i < 8; i++) {
            this.fuelLeft[i] = 0;
        }
    }

    /**
     * Input is accepted only when aniMode is 0 and gameState is 0 or 2.
     */
    private boolean isInputLocked() {
        if (this.aniMode != 0) {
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
        int mappedAction = 0;
        
        // While paused, up scrolls and down scrolls only while more remains below, and both are
        // consumed. Key 0, and down at the end of the list, fall through to the normal handling.
        if (this.paused == true) {
            mappedAction = 1;
            if (keyCode == 48) {
                mappedAction = 0;
            } else
            if (keyCode == 50 || gameAction == 1) {
                this.scrollDelta = -1;
            } else {
                if (hasMoreBelow()) {
                    this.scrollDelta = 1;
                } else {
                    mappedAction = 0;
                }
                
            }
        }

        if (mappedAction == 0) {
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
                    if (this.kickerIndex == 6) {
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
                if (this.aiDelay == 1000 * this.kickerIndex) {
                    setState(0);
                }
            } else if (this.phase == 0) {
                // A key only skips a screen once roundTime has passed 2000, or 3000 for the end
                // states. This stops a held key from skipping it.
                if (this.gameState == 3 && this.roundTime > 2000) {
                    this.audio.playMusic();
                    setMatchState(0);
                } else if (this.gameState == 6 && this.roundTime > 2000) {
                    endTurn();
                } else if ((this.gameState == 4 || this.gameState == 5) && this.roundTime > 3000) {
                    switch (this.gameState) {
                        case 4:
                        default:
                            resetMatch(1);
                            return;
                        case 5:
                            setState(7);
                            return;
                    }
                } else if (this.aniMode != 0 && this.roundTime > 3000) {
                    setMatchState(3);
                    if (this.aniMode == 1) {
                        startGame(1);
                        return;
                    }
                    startGame(0);
                    return;
                } else if (this.gameState == 2) {
                    // In formation 0, a key only advances to formation 1 after kickCount passes
                    // 2000. Formation 2 also waits 2000 before starting.
                    if (this.formation == 0 && this.kickCount > 2000) {
                        this.formation = 1;
                        this.kickCount = 0;
                        return;
                    } else if (this.formation == 1) {
                        if (keyCode == 52 || gameAction == 2) {
                            this.gold[this.activePlayerIndex] = 0;
                            this.changeFlags[this.activePlayerIndex] = true;
                        }
                        if (this.gold[this.activePlayerIndex] == 0 && (keyCode == 53 || gameAction == 8)) {
                            this.canAttack[this.activePlayerIndex] = true;
                            return;
                        }
                        return;
                    } else if (this.formation == 2) {
                        if (this.kickCount < 2000) {
                            return;
                        }
                        // A ready player gets the camera and state 6. Otherwise the game starts
                        // with 0 if the away duel card is still alive and with 1 if it is not.
                        if (findReadyPlayer() != -1) {
                            focusPlayer(findReadyPlayer());
                            setMatchState(6);
                            return;
                        }
                        setMatchState(3);
                        if (isAlive(this.duelCards[1])) {
                            startGame(0);
                            return;
                        } else {
                            startGame(1);
                            return;
                        }
                    } else {
                        return;
                    }
                } else if (isInputLocked()) {
                    return;
                } else {
                    if (keyCode == 53 || gameAction == 8) {
                        // A fire press by the ball holder sets fireCount to 1, and the release
                        // raises it to 2. Other players only get cupDone while fire is held.
                        if (this.aiActive && this.activePlayerIndex == this.activePlayer) {
                            this.aiStep = 0;
                            this.fireCount[this.activePlayerIndex] = 1;
                        } else {
                            this.cupDone[this.activePlayerIndex] = true;
                        }
                    }
                    if (keyCode == 50 || gameAction == 1) {
                        this.alive[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 56 || gameAction == 6) {
                        this.keyDown[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 54 || gameAction == 5) {
                        this.cardOn[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 52 || gameAction == 2) {
                        this.keyLeft[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 49) {
                        this.blocked[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 51) {
                        this.keyAction3[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 55) {
                        this.isHuman[this.activePlayerIndex] = true;
                    }
                    if (keyCode == 57) {
                        this.key9[this.activePlayerIndex] = true;
                    }
                    this.inputDirty = true;
                }
            }
        }
    }

            public synchronized void handleKeyReleased(int keyCode, int gameAction) {

        // Releases are not gated by isInputLocked, so a key held through a lock still clears.
        // Releases outside phase 0 leave the flag set until resetPlayer.
        if (this.phase == 0) {
            // In formation 1, left clears gold and marks a change, and fire only counts once gold
            // is zero. Both flags drop on release.
            if (this.gameState == 2 && this.formation == 1) {
                if (keyCode == 52 || gameAction == 2) {
                    this.changeFlags[this.activePlayerIndex] = false;
                }

                if (keyCode == 53 || gameAction == 8) {
                        this.canAttack[this.activePlayerIndex] = false;
                    return;
                }
            } else {
                if (keyCode == 53 || gameAction == 8) {
                    if (this.fireCount[this.activePlayerIndex] != 0) {
                        this.fireCount[this.activePlayerIndex] = 2;
                    }

                    this.cupDone[this.activePlayerIndex] = false;
                }

                if (keyCode == 48) {
                    this.bidOpen = true;
                }

                if (keyCode == 50 || gameAction == 1) {
                    this.alive[this.activePlayerIndex] = false;
                }

                if (keyCode == 56 || gameAction == 6) {
                    this.keyDown[this.activePlayerIndex] = false;
                }

                if (keyCode == 54 || gameAction == 5) {
                    this.cardOn[this.activePlayerIndex] = false;
                }

                if (keyCode == 52 || gameAction == 2) {
                    this.keyLeft[this.activePlayerIndex] = false;
                }

                if (keyCode == 49) {
                    this.blocked[this.activePlayerIndex] = false;
                }

                if (keyCode == 51) {
                    this.keyAction3[this.activePlayerIndex] = false;
                }

                if (keyCode == 55) {
                    this.isHuman[this.activePlayerIndex] = false;
                }

                if (keyCode == 57) {
                    this.key9[this.activePlayerIndex] = false;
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

    /**
     * The screen is 176x182. bottomY splits it into the top play area and the bottom strip.
     */
    public void setClipBottom(Graphics g) {
        g.setClip(0, this.bottomY, 176, 182 - this.bottomY);
    }

}

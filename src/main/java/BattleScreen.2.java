import javax.microedition.lcdui.Image;

public class BattleScreen extends GameScreen 
{
  private GameState game;
  private boolean paused = false;
  private int matchState;
  private boolean hasSentResult = false;
  // Sine values for 0..90 degrees, scaled
  private int[] sinTable;
  private boolean playerWon;
  private boolean playerLost;
  private int koMarkerX;
  private int koMarkerY;
  private int koMarkerTimer;
  private int comboCount;
  private int bonusPoints;
  private boolean roundActive = false;
  private short[] X_OFFSETS = null;
  private short[] Y_OFFSETS = null;
  private short[] X_OFFSETS1 = null;
  private short[] Y_OFFSETS1 = null;
  private int animIndex = 0;
  private int phase;
  private int phaseTimer;
  private int roundTime;
  private int[] fighters;
  private boolean[] charging;
  private boolean[] blocking;
  private int lineY;
  private int scrollX;
  private int scrollY;
  private int stoppage;
  private int stateTimer;
  private int lastEvent;
  private int selectedPlayer;
  private boolean ballHeld;
  private int ballHolder;
  private int difficulty;
  // Positions are fixed-point values shifted left by 7
  private int[] posX;
  private int[] posY;
  private int[] posZ;
  private int[] cooldown;
  private int[] attackTimer;
  private int[] animFrame;
  private int[] health;
  private int[] maxHealth;
  private int[] tackleCooldown;
  private int[] downTimer;
  private int[] holdTimer;
  private int[] attackPower;
  private int[] possessionTimer;
  private int[] knockbackX;
  private int[] knockbackZ;
  private int[] velX;
  private int[] velY;
  private int[] facing;
  private int[] moveDir;
  private boolean[] particleActive;
  private int[] particleX;
  private int[] particleY;
  private int[] particleVx;
  private int[] particleVy;
  private boolean[] visible;
  private int playerWidth;
  private int playerHeight;
  private boolean demoMode = false;
  private int[] itemX;
  private int[] itemY;
  private boolean[] keyRight;
  private boolean[] keyLeft;
  private boolean[] keyUp;
  private boolean[] keyDown;
  private boolean[] keyFire;
  private boolean[] keySpecial;
  private int highScore;
  private int score;
  private int gameMode;
  private int stageIndex;
  private int levelIndex;
  private int[] aiState;
  private boolean[] actionRequested;
  private boolean showHud;
  private int actionTimer;
  private Image backgroundImage = null;
  private Image[] sprites;
  private int matchMode;
  private int elapsedTime;
  private int[] teamReaction;
  private int[] teamTactic;
  private int[] idleTime;
  private int[] targetX;
  private int[] targetY;

    /**
     * Players 0..3 form team 0 and 4..7 form team 1, so team << 2 is the first index of the team.
     */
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
        int tactic = teamTactic[getTeam(player)];
        int role = 0;
        int standing = teamStanding(getTeam(player));
        int aliveBefore = 0;
        // Counts living team mates from slot 1 up to just before this player's slot. Slot 0 is
        // left out, so aliveBefore is at most 2 and the default cases keep role 0.
        for (int slot = 1; slot < player % 4; slot++) {
            if (isAlive(slot + (getTeam(player) << 2))) {
                aliveBefore++;
            }
        }
        // Slot 0 gets a field role only while standing is 0. Otherwise role 0 sends it down the
        // role-0 branch of updateAi.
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
        // reaction is the larger of delta and the team's reaction, so rolls grow likelier per call
        // with longer frames but never faster than the team allows. Example: reaction 50 gives
        // chance 120, a one-in-120 shot roll per call.
        int reaction = delta;
        if (delta < teamReaction[getTeam(player)]) {
            reaction = teamReaction[getTeam(player)];
        }
        int tactic = teamTactic[getTeam(player)];
        teamStanding(getTeam(player));
        int role = formationRole(player);
        int chance = 6000 / reaction;
        int passRoll = randomInt(20000 / (this.difficulty + 4) / reaction) == 0 ? 1 : 0;
        int shotRoll = randomInt(chance) == 0 ? 1 : 0;
        if (randomInt(2 * chance) == 0) {}
        if (matchMode != 3) {
            if (matchMode == 1) {
                int dy = getPosY(player) - getPosY(fighters[0]);
                if (absValue(dy) < playerHeight && player != fighters[0] && player != fighters[1]) {
                    // Shifting by 7 turns the pixel offset into fixed-point position units.
                    int y = posY[player] + (dy << 7);
                    moveTo(player, posX[player], y);
                    updateMovement(player, delta);
                    return;
                }
                stopPlayer(player);
                velX[player] = 0;
                velY[player] = 0;
                return;
            }
            if (matchMode == 6) {
                int dy = getPosY(player) - (lineY >> 7);
                if (absValue(dy) < playerHeight) {
                    int y = posY[player] + (dy << 7);
                    moveTo(player, posX[player], y);
                    updateMovement(player, delta);
                    return;
                }
                stopPlayer(player);
                velX[player] = 0;
                velY[player] = 0;
                return;
            }
            // During a stoppage or in match modes 4 and 5, every AI player stands still.
            if (stoppage != 0 || matchMode == 4 || matchMode == 5) {
                stopPlayer(player);
                velX[player] = 0;
                velY[player] = 0;
                return;
            }
            if (role != 0) {
                if (!isAwayTeam(player) || !hasBall(player)) {
                    // Chases the ball only when it is loose, when the holder's possession timer
                    // has run out, or when the holder is not in slot 0.
                    if (isClosestToBall(player) && !hasBall(player) && (!ballHeld || possessionTimer[ballHolder] == 0 || getSlot(ballHolder) != 0)) {
                        int ballDistance = distanceToBall(player);
                        int ballX = getBallCenterX();
                        int ballY = getBallCenterY();
                        if (ballDistance > 64) {
                            ballDistance = 64;
                        }
                        // Example: difficulty 3, playerWidth 16 and the 64 cap give a lead of 3 *
                        // 16 * 64 / 32 / 2 / 6 = 8 pixels ahead of the ball.
                        int lead = this.difficulty * playerWidth * ballDistance / 32 / 2 / 6;
                        int aimX;
                        int aimY;
                        if (ballHeld) {
                            // A held ball is led by at most two thirds of a player width, along
                            // the holder's facing.
                            if (lead > 2 * playerWidth / 3) {
                                lead = 2 * playerWidth / 3;
                            }
                            aimX = ballX + dirVectorX(facing[ballHolder]) * lead / 1024;
                            aimY = ballY + dirVectorY(facing[ballHolder]) * lead / 1024;
                        } else {
                            aimX = ballX + ballDirX() * lead / 1024;
                            aimY = ballY + ballDirY() * lead / 1024;
                        }
                        moveTo(player, aimX, aimY);
                        updateMovement(player, delta);
                        return;
                    }
                    // Until the target is reached or idle time passes 1200, the player keeps its
                    // target or detours to the nearest item. Items 0 and 1 are always taken,
                    // others only when health is below maximum.
                    if (!isNearTarget(player) && idleTime[player] <= 1200) {
                        int item;
                        if ((item = findNearestItem(player)) != -1 && (item < 2 || health[player] < maxHealth[player])) {
                            moveTo(player, itemX[item], itemY[item]);
                        }
                        updateMovement(player, delta);
                        return;
                    }
                    // Jitters the formation spot by -64..64 pixels in steps of 32.
                    int x = formationX(player, role) + (randomInt(5) - 2) * 32;
                    int yStep;
                    // Roles 4, 5 and 6 shift only one way: home players by 0 or -1 step, away
                    // players by 0 or +1.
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
                    actionTimer = 0;
                    aiState[player] = 2;
                }
                int goalX = 128;
                int goalY = 512;
                setTarget(player, goalX, goalY);
                updateMovement(player, delta);
                if (aiState[player] == 1 && elapsedTime > 5000) {
                    if (actionTimer == 1200 && isFacingPoint(player, moveDir[player], goalX, goalY)) {
                        aiState[player] = 2;
                        return;
                    }
                } else {
                    int goalDist;
                    // goalDistance never exceeds 128, so the shot roll decides only when the
                    // player is at or beyond the capped distance.
                    if (aiState[player] == 0 && elapsedTime > 4000 && ((goalDist = goalDistance(player)) < 128 || shotRoll != 0 && goalDist < 160)) {
                        aiState[player] = 1;
                        return;
                    }
                }
            } else {
                if (hasBall(player)) {
                    if (aiState[player] == 1) {
                        moveDir[player] = 4;
                        if (actionTimer > 800) {
                            aiState[player] = 2;
                        }
                    } else {
                        int mate;
                        // A role-0 holder passes one time in five to a team mate within 96 pixels.
                        if ((mate = findPassTarget(player)) != -1 && getTeam(mate) == getTeam(player) && distanceBetween(player, mate) < 96 && randomInt(5) == 0) {
                            actionTimer = 0;
                            aiState[player] = 2;
                        } else {
                            // This divides by delta itself, so delta must be positive here.
                            int clearRoll = randomInt((4 + this.difficulty) * 100 / delta) == 0 ? 1 : 0;
                            // An empty hold timer, or a roll that gets rarer as difficulty rises,
                            // starts the build-up.
                            if (((holdTimer[player] == 0 ? 1 : 0) != 0 || clearRoll != 0) && aiState[player] == 0) {
                                aiState[player] = 1;
                            }
                        }
                    }
                    resetPlayerFlags(player);
                    velX[player] = 0;
                    velY[player] = 0;
                    return;
                }
                if (isNearBall(player) && !hasBall(player)) {
                    int ballDistance = distanceToBall(player);
                    int skill = this.difficulty;
                    int ballX = getBallCenterX();
                    int ballY = getBallCenterY();
                    // Below difficulty 6, skill gets a random boost from randomInt(7 -
                    // difficulty).
                    if (this.difficulty < 6) {
                        skill = this.difficulty + randomInt(6 - this.difficulty + 1);
                    }
                    if (ballDistance > 64) {
                        ballDistance = 64;
                    }
                    int lead;
                    if (isAwayTeam(player)) {
                        // Example at the 64 cap: an away player with skill 6 leads by 64 pixels,
                        // while a home player always leads by 32.
                        lead = (2 + skill) * ballDistance / 8;
                    } else {
                        lead = ballDistance / 2;
                    }
                    int aimX;
                    int aimY;
                    if (ballHeld) {
                        if (lead > 2 * playerWidth / 3) {
                            lead = 2 * playerWidth / 3;
                        }
                        aimX = ballX + dirVectorX(facing[ballHolder]) * lead / 1024;
                        aimY = ballY + dirVectorY(facing[ballHolder]) * lead / 1024;
                    } else {
                        aimX = ballX + ballDirX() * lead / 1024;
                        aimY = ballY + ballDirY() * lead / 1024;
                    }
                    // Requests an action only when facing the aim point, within 42 pixels of the
                    // ball, and with the ball loose or held by the other team.
                    if (isFacingPoint(player, moveDir[player], aimX, aimY) && distanceToBall(player) < 42 && (!ballHeld || getTeam(ballHolder) != getTeam(player))) {
                        this.actionRequested[player] = true;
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
                    // Example: with the ball 80 pixels right of centre and 160 away vertically,
                    // the offset is 32 * 80 / 160 / 3 = 5. The result is clamped to 21 either way,
                    // and distY 0 skips the scaling.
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
                    resetPlayerFlags(player);
                    velX[player] = 0;
                    velY[player] = 0;
                    // At rest, home players face direction 0 and away players direction 4.
                    if (isHomeTeam(player)) {
                        moveDir[player] = 0;
                        return;
                    }
                    moveDir[player] = 4;
                }
            }
        }
    }

    public boolean isNearBall(int player) {
        // Measured from the formation home spot rather than the current position, with vertical
        // distance weighted by 1.5.
        if (approxDistance(formationX(player, 0) + playerWidth / 2 - getBallCenterX(), 3 * (formationY(player, 0) + playerHeight / 2 - getBallCenterY()) / 2) < 96) {
            return true;
        }
        return false;
    }

    // Distance to the goal, scaled to 0..128
    public int goalDistance(int player) {
        int maxDistance = 416;
        int dx = centerX(player) - 128;
        // Home players measure to y 64 and away players to y 480. Example: dx 0 and dy 208 give
        // 128 * 208 / 416 = 64.
        int dy = centerY(player) - 64;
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
        // mirror the 0..90 table, so sin(150) reads sinTable[30] and sin(200) returns
        // -sinTable[20].
        if ((normalized = (angle + 720) % 360) < 90) {
            value = sinTable[normalized];
        } else if (normalized < 180) {
            value = sinTable[180 - normalized];
        } else if (normalized < 270) {
            value = -sinTable[normalized - 180];
        } else {
            value = -sinTable[360 - normalized];
        }
        return value;
    }

    public boolean hasBall(int player) {
        if (ballHeld && ballHolder == player) {
            return true;
        }
        return false;
    }

    public boolean isClosestToBall(int player) {
        boolean closest = true;
        int first = 0;
        int ownDistance = distanceToBall(player);
        if (isAwayTeam(player)) {
            first = 4;
        }
        for (int other = first; other < first + 4 && closest; other++) {
            // Only team mates are compared and downed ones are ignored. Ties keep the result true,
            // so two players can both count as closest.
            if (other != player && isAlive(other) && distanceToBall(other) < ownDistance && downTimer[other] == 0) {
                closest = false;
            }
        }
        return closest;
    }

    public boolean isNearTarget(int player) {
        // 768 in fixed point is 6 pixels on each axis.
        int range = 768;
        int dx = absValue(targetX[player] - posX[player]);
        if (absValue(targetY[player] - posY[player]) < 768 && dx < range) {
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
        // A dead zone of 512, or 4 pixels, stops a player jittering around its target.
        int threshold = 512;
        int dx = absValue(targetX[player] - posX[player]);
        int dy = absValue(targetY[player] - posY[player]);
        int chance;
        if (difficulty < 2) {
            chance = (12000 - difficulty * 1000) / reaction;
        } else {
            chance = (8000 - difficulty * 1000) / reaction;
        }
        int tackleRoll = randomInt(chance) == 0 ? 1 : 0;
        // Player 0 uses its own tackle roll, which ignores difficulty and team reaction.
        if (player == 0) {
            tackleRoll = randomInt(4000 / delta) == 0 ? 1 : 0;
        }
        resetPlayerFlags(player);
        if (dx > threshold) {
            if (targetX[player] < posX[player]) {
                keyLeft[player] = true;
            } else if (targetX[player] > posX[player]) {
                keyRight[player] = true;
            }
        }
        if (dy > threshold) {
            if (targetY[player] < posY[player]) {
                keyUp[player] = true;
            } else if (targetY[player] > posY[player]) {
                keyDown[player] = true;
            }
        }
        int clear = 0;
        int tries = 0;
        // While another player is within 32 pixels, up to three tries each turn moveDir one step
        // of eight. A tackle on an opponent ends the loop instead.
        while (clear == 0 && tries < 3) {
            tries++;
            int nearest;
            if ((nearest = findNearestPlayer(player)) != -1 && distanceBetween(player, nearest) < 32) {
                if ((isAwayTeam(player) || getSlot(player) == 0) && !hasBall(player) && tackleCooldown[player] == 0 && getTeam(nearest) != getTeam(player) && tackleRoll != 0) {
                    actionRequested[player] = true;
                    nearest = -1;
                    clear = 1;
                }
                if (nearest != -1) {
                    moveDir[player] = (moveDir[player] + 1) % 8;
                }
                continue;
            }
            clear = 1;
        }
        // More than one try means an obstacle was found, so the turned direction is applied.
        if (tries > 1) {
            setDirection(player, moveDir[player]);
        }
    }

    public void moveTo(int player, int x, int y) {
        setTarget(player, x, y);
        clampPixelPosition(player);
    }

    public void setTarget(int player, int x, int y) {
        // The stored target is the sprite's top-left. Example: x 100 with width 16 stores 92 << 7
        // = 11776.
        int left = x - playerWidth / 2;
        int top = y - 3 * playerHeight / 4;
        targetX[player] = left << 7;
        targetY[player] = top << 7;
        // Clamps only when the player lies outside the horizontal band 96..160, whereas moveTo
        // always clamps.
        if (getPosX(player) > 160 || getPosX(player) + playerWidth < 96) {
            clampPixelPosition(player);
        }
    }

    public void updateParticles(int delta) {
        for (int i = 0; i < 64; i++) {
            if (particleActive[i]) {
                particleX[i] += delta * particleVx[i] / 1000;
                particleY[i] += delta * particleVy[i] / 1000;
                // Each call adds gravity of 5 * delta / 2 to vy. A particle dies once vy passes
                // 2000, not by leaving the screen.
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
        // A home fighter's opponent is the next entry in fighters and an away fighter's is the
        // previous one, so fighterSlot must point at the matching member of the pair.
        if (isHomeTeam(fighter)) {
            opponent = fighters[fighterSlot + 1];
        } else {
            opponent = fighters[fighterSlot - 1];
        }
        updateCamera(delta);
        updateParticles(delta);
        decayPenaltyTimers(delta);
        if (phase == 1) {
            updateFight(delta, fighter, opponent);
            return;
        }
        if (phase != 0 && phase == 2) {
            updateKnockout(delta, fighter, opponent);
        }
    }

    public void updateFight(int delta, int attacker, int defender) {
        cooldown[attacker] = decayTowardZero(cooldown[attacker], delta);
        // attackTimer drives the attack: 0 is idle, 500 up to 2000 is charge time, and 499 down to
        // 0 is the swing, whose hit lands when the timer crosses 250.
        if (charging[attacker] && attackTimer[attacker] < 2000 && attackTimer[attacker] >= 500) {
            attackTimer[attacker] += delta;
            // A charge held to 2000 releases itself at full power 34, the value the curve below
            // approaches.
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
                // skips applyHit.
                if (blocking[defender] && attackTimer[defender] == 0) {
                    damage = 4;
                } else {
                    applyHit(attacker, defender, damage);
                }
                // Health is checked before this hit is subtracted, so a hit on an already downed
                // fighter neither scores nor raises an event.
                if (health[defender] > 0 && health[attacker] > 0) {
                    if (defender == fighters[0] || defender == fighters[1]) {
                        health[defender] -= damage;
                    }
                    if (attacker == fighters[0]) {
                        if (!isAlive(defender)) {
                            queueEvent(68, attacker);
                            score += 100;
                        } else if (damage > 12) {
                            queueEvent(67, attacker);
                            score += 10;
                        } else if (damage > 4) {
                            queueEvent(69, attacker);
                            score += 5;
                        }
                    }
                    GameEvents.onHit();
                }
                if (health[defender] <= 0) {
                    health[defender] = 0;
                    knockbackZ[defender] = 1500;
                    knockbackX[defender] = 1000;
                    // The loser is thrown away from the opponent, with home fighters flying toward
                    // negative X.
                    if (isHomeTeam(defender)) {
                        knockbackX[defender] = -knockbackX[defender];
                    }
                }
            }
            attackTimer[attacker] = decayTowardZero(attackTimer[attacker], delta);
        }
        updateFighterAi(delta, attacker, defender);
    }

    public void updateRoundTimer(int delta) {
        if (roundTime < 20000 && phase == 1) {
            // In gameMode 1 at stage 0 and level 0 the clock never advances, so that round ends
            // only by a knockout.
            if (gameMode != 1 || stageIndex != 0 || levelIndex != 0) {
                roundTime += delta;
            }
            if (roundTime >= 20000) {
                roundTime = 20000;
                GameEvents.onTimeUp();
            }
        }
        if (phaseTimer < 20000) {
            phaseTimer += delta;
            if (phaseTimer > 20000) {
                phaseTimer = 20000;
            }
        }
        // After 5000 in the knockout phase, focus moves to a ready player and the match state
        // becomes 6.
        if (phase == 2 && phaseTimer > 5000 && findReadyPlayer() != -1) {
            focusPlayer(findReadyPlayer());
            setMatchState(6);
        }
        if (phase == 1 && (roundTime == 20000 || !isAlive(fighters[0]) || !isAlive(fighters[1]))) {
            // playerWon and playerLost are set here only in that untimed round, from whether
            // fighters[0] is still standing.
            if (stageIndex == 0 && levelIndex == 0 && gameMode == 1) {
                if (isAlive(fighters[0])) {
                    playerWon = true;
                    playerLost = false;
                } else {
                    playerLost = true;
                    playerWon = false;
                }
            }
            if (!isAlive(fighters[0])) {
                GameEvents.onPlayerDown();
            } else if (!isAlive(fighters[1])) {
                GameEvents.onOpponentDown();
            }
            // Entering phase 2 resets phaseTimer, which starts the 5000 wait above.
            roundActive = false;
            phase = 2;
            phaseTimer = 0;
        }
    }

    // Computer-controlled fighter decides when to block, charge and release
    public void updateFighterAi(int delta, int fighter, int opponent) {
        if (fighter != fighters[0]) {
            // Raised to 1 because every roll below divides by delta.
            if (delta == 0) {
                delta = 1;
            }
            int chargeRoll = randomInt((3000 - difficulty * 400) / delta) == 0 ? 1 : 0;
            int releaseRoll = randomInt(800 / delta) == 0 ? 1 : 0;
            int blockRoll = randomInt((1500 - difficulty * 100) / delta) == 0 ? 1 : 0;
            // Blocks only when idle and the opponent's attackTimer is above 1000, that is, more
            // than 500 into its charge.
            if (attackTimer[fighter] == 0 && blockRoll != 0 && attackTimer[opponent] - 500 > 500) {
                blocking[fighter] = true;
                return;
            }
            // Drops a block when the opponent's timer is back in the early charge band 501..999,
            // when not blocking, or when the opponent is idle.
            if (blocking[fighter] && attackTimer[opponent] > 500 && attackTimer[opponent] - 500 < 500 || !blocking[fighter] || attackTimer[opponent] == 0) {
                blocking[fighter] = false;
                if (attackTimer[fighter] == 0 && chargeRoll != 0) {
                    // Two times in three a quick swing at minimum power 6 starts at once instead
                    // of a charge.
                    if (randomInt(3) < 2) {
                        attackTimer[fighter] = 499;
                        attackPower[fighter] = 6;
                        return;
                    }
                    charging[fighter] = true;
                    return;
                }
                // Releases only after more than 1000 of charge, meaning attackTimer is above 1500.
                if (attackTimer[fighter] > 0 && attackTimer[fighter] - 500 > 1000 && releaseRoll != 0) {
                    charging[fighter] = false;
                }
            }
        }
    }

    public void updateKnockout(int delta, int fighter, int opponent) {
        cooldown[fighter] = decayTowardZero(cooldown[fighter], delta);
        attackTimer[fighter] = decayTowardZero(cooldown[fighter], delta);
        if (!isAlive(fighter)) {
            if (knockbackZ[fighter] > 0 || posZ[fighter] > 0) {
                posX[fighter] += delta * knockbackX[fighter] / 400;
                // Example: the initial knockbackZ of 1500 lifts posZ by 3.75 per unit of delta.
                // While airborne, gravity takes 3 per unit off knockbackZ.
                posZ[fighter] += delta * knockbackZ[fighter] / 400;
                if (posZ[fighter] > 0) {
                    knockbackZ[fighter] -= 3 * delta;
                }
            }
            // A landing shows as posZ dropping below zero. The KO marker is placed only while its
            // timer is zero, so it is placed once.
            if (posZ[fighter] < 0) {
                knockbackX[fighter] = 0;
                knockbackZ[fighter] = 0;
                posZ[fighter] = 0;
                if (koMarkerTimer == 0) {
                    koMarkerX = getPosX(fighter) + playerWidth / 2;
                    koMarkerY = getPosY(fighter) + 10 * playerHeight / 8;
                    koMarkerTimer = 8000;
                }
            }
        }
    }
}

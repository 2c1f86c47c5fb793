import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameScreen {

	private static final int FIELD_Y = 64;
	private static final int NUM_PLAYERS = 8;
	private static final int COURT_WIDTH = 256;

	private GameHost host;

	private int frameCounter;

	private int bidTotal;
	private int dealPhase;
	private int boostTimer;
	private int clickCount;
	private int hitCooldown;

	private int roundTime;
	private int gameState;

	private int clockTicks;

	private int cpuLevel;

	private int aniMode;
	private int aiStep;
	private int animTick = 0;
	private boolean aiActive;
	private int ballVx;
	private int ballVy;

	private int bonusA;
	private int bonusB2;

	private int activePlayer;
	private int cameraDelay = 0;

	private int dribbleLevel;
	private int accelX;
	private int accelY;

	private int ballYRaw;
	private int ballXRaw;

	private int coins;
	private int currentY;

	private int blockWidth;


	private int ballWidth;
	private int ballHeight;

	private int points;
	private int coins2;

	private boolean bidOpen;
	private int bidValues[];


	private boolean finished2 = false;


	private boolean cupDone[];

	private int playerY[];

	private int playerBest[];
	private int fireCount[];


	private int fuelLeft[];



	private int angle[];
	private boolean playerFlags[];

	private int energy[];


	private int velocityX[]; // x velocity
	private int agility[]; // y velocity

	private int cellWidth;
	private int cellHeight;

	private boolean isHuman[]; 

	private int cardRanks[];
	private int buffs[];
	private int animPhases[];

	private int cardOwners[];

	private int delay[];
	private int cardOrder[];
	private int playerPassTimer[];
	private int buffTimers[];
	private int cardFlips[];
	private int cardStates[];
	private int cardDisplayStates[];
	private int waitTimers[];

	private int facing[];


	private int laneIndex[];

	private int bidStep;

	private int handXs[];
	private int handYs[];

	private int aim;
	private boolean autoPlay = false;

	private int flashTimers[];

	private int actionTimer[];

	private boolean blocked[];

	private boolean cardOn[];
	private boolean alive[];
	private boolean keyAction3[];

	private boolean keyDown[];

	private boolean keyLeft[];

	private boolean key9[];

	private int hazardX[];
	private int hazardY[]; // positions of hazards

	private short animFrames[] = null;
	private short clipsH[] = null;
	private short frameTable[] = null;

	private Image ballImage = null;
	private short ballAnimFrames[] = null;
	private boolean enabled[]; // goodies
	private int animFrames2[];
	private short altTable[] = null;

	private boolean waiting;


	private Image background = null;
	private Image playerImages[];


	public void loadIcons2() {
		try {
			Image head = Image.createImage("/shirt_icons.png");
			// The strip holds 9 icons side by side; each is copied into a 24x24 image
			int w = head.getWidth() / 9;
			head.getHeight();
			for (int j = 0; j < NUM_PLAYERS; j++) {
				
				if (playerImages[j] == null) {
					playerImages[j] = Image.createImage(24, 24);
					// The -1 offset skips a one-pixel border. Only missing images are made, so
					// repeat calls keep existing ones. On failure the rest stay null.
					playerImages[j].getGraphics().drawImage(head, -1 - w
							* j, -1, Graphics.TOP | Graphics.LEFT);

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
					&& getBallY() < 64) {
				// In the top goal zone.
				if (getBallY() + ballHeight < 64) {
					// Fully inside the top goal
					if (aniMode == 0 && gameState == 0
							&& (coins > 0 || clockTicks > 0)) {
						animTick = 0;
						cameraDelay = 2;
						bidValues[0]++;

						audio.playGoal();
						aniMode = 1;
						frameCounter = 0;
						roundTime = 0;
						queueEvent(68, -1);

						points += 100;
					}
					else {
						hitBorder = true;
					}
				}
				else {
					// If the ball is only partly inside the goal zone, the wall bounce below is
					// skipped so it can enter.
					hitVertical = true;
				}
			}
			else if (getBallY() + ballHeight > 480
					&& getBallY() + ballHeight < 512) {
				// In the BOTTOM goal zone.
				if (getBallY() > 480) {
					// Fully inside the bottom goal
					if (aniMode == 0 && gameState == 0
							&& (coins > 0 || clockTicks > 0)) {
						animTick = 0;
						cameraDelay = 2;
						bidValues[1]++;


						audio.playGoal();

						aniMode = 2;
						frameCounter = 0;
						roundTime = 0;
					}
					else {
						hitBorder = true;
					}
				}
				else {
					hitVertical = true;
				}
			}


			else if (aniMode != 0)
				hitBorder = true;
		}
		else if (aniMode != 0)
			hitBorder = true;

		if (hitBorder) {
			// Reset motion

			bidTotal = 0;
			dealPhase = 0;

			ballVx = 0;
			ballVy = 0;
			accelX = 0;
			accelY = 0;
			boostTimer = 0;
			hitBorder = true;
		}

		if (aniMode == 0 && !hitVertical) {
			if (getBallX() < 16) {
				hitBorder = true;
				// Raw positions are pixels << 7: 1 << 11 is x = 16 and 1 << 13 is y = 64, the
				// edges tested above.
				ballXRaw = 1 << 11;
				ballVx = -ballVx;

				accelX = -accelX;
			}
			else if (getBallX() + ballWidth > 240) {
				hitBorder = true;
				ballXRaw = (240 - ballWidth) << 7;
				ballVx = -ballVx;

				accelX = -accelX;
			}
			if (getBallY() < 64) {
				hitBorder = true;
				ballYRaw = 1 << 13;
				ballVy = -ballVy;

				accelY = -accelY;
			}
			else if (getBallY() > 480 - ballHeight) {
				hitBorder = true;
				ballYRaw = (480 - ballHeight) << 7;
				ballVy = -ballVy;

				accelY = -accelY;
			}
			if (hitBorder) {
				audio.playBounce();
			}
		}
		return hitBorder;
	}

	private void aimAtTarget(int target) {
		int dist = distanceBetween(target, activePlayer);
		// lead the target by its own velocity
		int relx = getPosX(target) + dist * velocityX[target] / 1024 / 5
				- getPosX(activePlayer);
		int rely = getPosY(target) + dist * agility[target] / 1024 / 5
				- getPosY(activePlayer);
		int secsX = 5
				* dirOffsetX(2);
		int secsY = 5
				* dirOffsetX(2);
		int arx = absValue(relx);
		int ary = absValue(rely);
		
		// Both components start equal; the smaller axis is cut in steps of 64 until the component
		// ratio reaches the target ratio. The secsY > 0 and secsX > 0 guards stop the loop before
		// a division by zero.
		if (ary <= arx) {
			// y needs to be smaller
			if (ary == 0) {
				secsY = 0;
			}
			else {
				int ratio = (1024 * arx) / ary;
				while (secsY > 0 && ((1024 * secsX) / secsY) < ratio) {
					secsY = secsY - 64;
				}
			}
		}
		else if (arx < ary) {
			// x needs to be smaller
			if (arx == 0) {
				secsX = 0;
			}
			else {
				int ratio = (1024 * ary) / arx;
				while (secsX > 0 && ((1024 * secsY) / secsX) < ratio) {
					secsX = secsX - 64;
				}
			}
		}
		
		if (relx < 0) {
			secsX = -secsX;
		}
		if (rely < 0) {
			secsY = -secsY;
		}
		launch(secsX, secsY, 0);
	}

	private void launch(int newDealY, int newSpinChange, int dribbleLevel1) {
		int tsx = 0;
		int tsy = 0;
		if (dribbleLevel1 > 0) {
			int pointer = cardDisplayStates[activePlayer];
			// Spin is applied at right angles to the shot, found by rotating the 8-way direction
			// by 2 or 6. Straight up or down shots spin towards the court centre instead.
			if (cardDisplayStates[activePlayer] == 0
					|| cardDisplayStates[activePlayer] == 4) {
				// straight up or down: spin towards the middle of the court
				if (getBallX() + ballWidth / 2 < COURT_WIDTH / 2) {
					pointer = 2;
				}
				else {
					pointer = 6;
				}
			}
			else if (isHomeTeam(activePlayer)) {
				if (cardDisplayStates[activePlayer] > 4) {
					pointer = (pointer + 2) % 8;
				}
				else if (cardDisplayStates[activePlayer] < 4) {
					pointer = (pointer + 6) % 8;
				}
			}
			else {
				if (cardDisplayStates[activePlayer] > 4) {
					pointer = (pointer + 6) % 8;
				}
				else if (cardDisplayStates[activePlayer] < 4) {
					pointer = (pointer + 2) % 8;
				}
			}

			tsx = dirOffsetX(pointer);
			tsy = dirOffsetY(pointer);
			
			// For example, level 100 gives 30000 plus up to 70000, which the cap then limits to
			// 70000.
			dealPhase = (dribbleLevel1 * 300)
					+ randomInt(dribbleLevel1 * 700);
			if (dealPhase > 70000)
				dealPhase = 70000;
		}
		// The flight speed cap, used to clamp ballVx and ballVy, is never more than 6 direction
		// offsets.
		dribbleLevel = approxDistance(newDealY, newSpinChange);
		if (dribbleLevel > 6
				* dirOffsetX(2)) {
			dribbleLevel = 6
					* dirOffsetX(2);
		}
		accelX = (16 * dribbleLevel1 * tsx) / 100;
		accelY = (16 * dribbleLevel1 * tsy) / 100;
		ballVx = newDealY;
		ballVy = newSpinChange;
	}

	private void updatePhysics(int millis) {
		if (aiActive) {
			if (!isAlive(activePlayer)) {
				aiActive = false;
			}
		}

		if (aiActive) {
			cpuLevel = 0;
		}
		else {
			cpuLevel = decayTowardZero(cpuLevel, millis);
		}

		retargetPlayer();

		if (!aiActive) {
			boolean ballAlive = true;
			int tx = ballXRaw;
			int ty = ballYRaw;
			aiStep = 0;
			if (boostTimer > 0) {
				// hitCooldown holds the flight's starting boostTimer, at least 1500, so the spin
				// acceleration is spread over the whole flight and the divisor is never zero.
				ballVx += (millis * accelX) / hitCooldown;
				ballVy += (millis * accelY) / hitCooldown;
				if (ballVx > dribbleLevel)
					this.ballVx = dribbleLevel;
				if (ballVx < -dribbleLevel)
					this.ballVx = -dribbleLevel;
				if (ballVy > dribbleLevel)
					this.ballVy = dribbleLevel;
				if (ballVy < -dribbleLevel)
					this.ballVy = -dribbleLevel;
				tx = ballXRaw + getScaledCourtWidth() * millis * 32 / 24 / 192;
				ty = ballYRaw + getScaledCourtHeight() * millis * 32 / 24 / 192;
				boostTimer = boostTimer - millis;
				if (boostTimer <= 0) {
					boostTimer = 0;
					ballVx = 0;
					ballVy = 0;
				}
				bidTotal = bidTotal + (millis * dealPhase) / 1000;
				// A strongly negative phase flips to a third of its size with the opposite sign,
				// e.g. -12000 becomes 4000; milder values just stop at zero.
				if (bidTotal < 0) {
					if (dealPhase < -10000) {
						dealPhase = -dealPhase / 3;
					}
					bidTotal = 0;
				}

				dealPhase = dealPhase - millis * 100;
			}
			else {
				bidTotal = 0;
				dealPhase = 0;
			}
			int s = ballVx;
			int secsY = ballVy;

			int remx = (tx >> 7) - getBallX();
			int rely = (ty >> 7) - getBallY();
			int secsX = (tx >> 7) - getBallX();
			int secsY2 = (ty >> 7) - getBallY();
			int remy = secsX;
			int rely2 = secsY2;

			// Steps one pixel (128 raw units) at a time along the longer axis and interpolates the
			// other axis between last frame's end position (blockWidth, currentY) and the target,
			// so wall and contact checks run at every pixel. If both deltas are zero, the else
			// branch snaps to the target at once, so no division by zero happens.
			while (ballAlive) {
				// Let's move exactly one pixel at a time
				if (absValue(remy) > absValue(rely2)) {
					if (secsX > 0) {
						ballXRaw = ballXRaw + 128;
						secsX--;
						ballYRaw = (currentY * secsX) / remy
								+ (ty * (remy - secsX)) / remy;
					}
					if (secsX < 0) {
						ballXRaw = ballXRaw - 128;
						secsX++;
						ballYRaw = (currentY * absValue(secsX)) / absValue(remy)
								+ (ty * (absValue(remy) - absValue(secsX)))
								/ absValue(remy);
					}
					if (secsX == 0) {
						ballXRaw = tx;
						ballYRaw = ty;
						ballAlive = false;
					}
				}
				else {
					if (secsY2 > 0) {
						ballYRaw = ballYRaw + 128;
						secsY2--;
						ballXRaw = (blockWidth * secsY2) / rely2
								+ (tx * (rely2 - secsY2)) / rely2;
					}
					if (secsY2 < 0) {
						ballYRaw = ballYRaw - 128;
						secsY2++;
						ballXRaw = (blockWidth * absValue(secsY2))
								/ absValue(rely2)
								+ (tx * (absValue(rely2) - absValue(secsY2)))
								/ absValue(rely2);
					}
					if (secsY2 == 0) {
						ballXRaw = tx;
						ballYRaw = ty;
						ballAlive = false;
					}
				}
				// A bounce or goal ends this frame's movement; handleContacts may also make a
				// player take the ball, which stops the loop too.
				if( checkBoundary() ) ballAlive = false;
				handleContacts(millis);
				if (aiActive)
					ballAlive = false;
			}
		}
		else {
			bidTotal = 0;
			dealPhase = 0;
			int tx = playerBest[activePlayer]
					+ (((cellWidth - ballWidth) / 2) << 7);
			int ty = playerY[activePlayer]
					+ (((cellHeight - ballHeight) / 2) << 7);
			ballXRaw = tx;
			ballYRaw = ty;
			if (fireCount[activePlayer] == 2) {

				audio.playKick();
				int teammate = findNearestTeammate(activePlayer);
				clickCount = activePlayer;
				aiActive = false;
				// A press shorter than 300 ms passes to the nearest teammate at full charge:
				// boostTimer = 1500 + 1500 = 3000 and bonusA = 2400000 / 3000 = 800.
				if (aiStep < 300 && teammate != -1) {
					// short press: pass to the nearest teammate
					aiStep = 1200;
					boostTimer = 1500 + (1500 * aiStep) / 1200;
					
					hitCooldown = boostTimer;
					bonusA = 2400000 / boostTimer;
					cpuLevel = hitCooldown;
					
					aimAtTarget(teammate);
					buffs[activePlayer] = 500;
					flashTimers[activePlayer] = 0;
					bonusB2 = 0;
				}
				else {
					int dx = ((cardDisplayStates[activePlayer]));
					int dy = ((cardDisplayStates[activePlayer]));
					// Speed grows with charge from 2.5 to 5 direction offsets, e.g. aiStep 1200
					// gives 5 * 1200 / 1200 = 5.
					int dx2 = 5 * (aiStep / 2 + 600)
							* dirOffsetX(dx) / 1200;
					int dy2 = 5 * (aiStep / 2 + 600)
							* dirOffsetY(dy) / 1200;
					int dribbleLevel1 = aiStep - 300;
					boostTimer = 1500 + (1500 * aiStep) / 1200;
					
					hitCooldown = boostTimer;
					bonusA = 2400000 / boostTimer;
					bonusB2 = boostTimer / 2;

					if (dribbleLevel1 < 0) {
						dribbleLevel1 = 0;
					}

					// Spin rises with the square of the charge beyond 300 ms: aiStep 750 gives 50
					// and then 25, while aiStep 1200 gives 100.
					int dratio = (dribbleLevel1 * 100) / 900;

					dribbleLevel1 = (dratio * dratio) / 100;
					if (dribbleLevel1 > 100)
						dribbleLevel1 = 100;

					launch(dx2, dy2, dribbleLevel1);

					buffs[activePlayer] = 500;
					flashTimers[activePlayer] = 0;
				}
			}
			if (fireCount[activePlayer] == 1) {
				// Charging up the shoot. So increment the power bar
				if (aiStep < 1200) {
					if (buffTimers[activePlayer] > 0) {
						// two times power if power up
						aiStep = aiStep + 2 * millis;
					}
					else {
						aiStep = aiStep + millis;
					}
				}
				if (aiStep > 1200) {
					aiStep = 1200;
				}
			}
		}

		if (bonusA > 0) {
			bonusA -= millis;
			if (bonusA <= 0) {

				bonusA = 0;
			}
		}
		if (bonusB2 > 0) {

			bonusB2 -= millis;

			if (bonusB2 <= 0) {
				bonusB2 = 0;
			}
		}

		// The stepping loop uses these as the start point of the next frame's interpolation, so
		// they must be stored only after all movement for this frame.
		blockWidth = ballXRaw;
		currentY = ballYRaw;
	}

	private void clampPosition(int i) {
		if (getPosX(i) < 0) {
			playerBest[i] = 0;
		}

		if (getPosX(i) > COURT_WIDTH - cellWidth) {
			playerBest[i] = (COURT_WIDTH - cellWidth) << 7;
		}
		// Up to half a sprite may stand above the field top. The bottom limit is 472 - cellHeight
		// in both checks.
		if (getPosY(i) < FIELD_Y - cellHeight / 2) {
			playerY[i] = (FIELD_Y - cellHeight / 2) << 7;
		}
		if (getPosY(i) > 472 - cellHeight) {
			playerY[i] = (480 - cellHeight - 8) << 7;
		}
	}

	private void clampPixelPosition(int i) {

		if (handXs[i] < 0) {
			handXs[i] = 0;
		}
		if ((handXs[i] >> 7) > COURT_WIDTH - cellWidth) {
			handXs[i] = (COURT_WIDTH - cellWidth) << 7;
		}
		if ((handYs[i] >> 7) < FIELD_Y - cellHeight / 2) {
			handYs[i] = (FIELD_Y - cellHeight / 2) << 7;
		}
		if ((handYs[i] >> 7) > 472 - cellHeight) {
			handYs[i] = (472 - cellHeight) << 7;
		}
	}

	private void updateDirection(int index, int keyEvents) {
		boolean keyForward = false;
		boolean keyBackward = false;
		boolean keyLeft1 = false;
		boolean keyRight = false;
		keyLeft1 = keyLeft[index];
		if (blocked[index]) {
			keyLeft1 = true;
		}

		if (isHuman[index]) {
			keyLeft1 = true;
		}

		keyRight = cardOn[index];
		if (keyAction3[index] || key9[index])
			keyRight = true;

		keyForward = alive[index];
		if (blocked[index] || keyAction3[index])
			keyForward = true;

		keyBackward = keyDown[index];
		if (key9[index] || isHuman[index])
			keyBackward = true;

		// -1 means no key, so setDirection keeps the old facing and target speed.
		int newDir = -1;
		// No steering during a slide or while cardRanks runs.
		if (buffs[index] > 0 || cardRanks[index] > 0) {
			return;
		}
		// opposite keys cancel each other out
		if (keyRight == keyLeft1) {
			keyRight = false;
			keyLeft1 = false;
		}
		if (keyForward == keyBackward) {
			keyForward = false;
			keyBackward = false;
		}
		// Directions run clockwise from forward: 0 forward, 2 right, 4 back, 6 left, odd values
		// diagonal.
		if (keyForward) {
			if (keyRight) {
				newDir = 1;
			}
			else if (keyLeft1) {
				newDir = 7;
			}
			else {
				newDir = 0;
			}
		}
		else if (keyBackward) {
			if (keyRight) {
				newDir = 3;
			}
			else if (keyLeft1) {
				newDir = 5;
			}
			else {
				newDir = 4;
			}
		}
		else if (keyRight) {
			newDir = 2;

		}
		else if (keyLeft1) {
			newDir = 6;
		}
		setDirection(index, newDir);
		
		return;
	}

	private void setDirection(int i, int pointer) {
		if (pointer != -1) {
			cardOrder[i] = scaledOffsetX(pointer, i);
			playerPassTimer[i] = scaledOffsetY(pointer, i);
		}
		if (pointer != -1) {
			cardDisplayStates[i] = pointer;
		}
	}

	private int decayTowardZero(int value, int step) {
		int value2 = value - step;
		if (value2 > 0)
			return value2;
		return 0;
	}

	private void updateAgent(int i, int millis) {

		angle[i] = decayTowardZero(angle[i], millis);
		fuelLeft[i] = decayTowardZero(fuelLeft[i], millis);

		angle[i] = decayTowardZero(angle[i], millis);
		cardOwners[i] = decayTowardZero(cardOwners[i], millis);
		actionTimer[i] = decayTowardZero(actionTimer[i], millis);

		if (buffTimers[i] > 0) {
			buffTimers[i] = decayTowardZero(buffTimers[i], millis);
			if (buffTimers[i] == 0) {
				// expired, so restore the normal target speed
				setDirection(i, cardDisplayStates[i]);
			}
		}
		// Only the player holding the ball keeps its fire state.
		if (!aiActive || i != activePlayer) {
			fireCount[i] = 0;
		}

		if (cardRanks[i] > 0) {
			cardRanks[i] = cardRanks[i] - millis;
			if (cardRanks[i] <= 0) {
				cardRanks[i] = 0;
				buffs[i] = 0;
				cardOwners[i] = 2000;
				if (!(getSlot(i) == 0)) {
					cardOrder[i] = scaledOffsetX(cardStates[i], i);
					playerPassTimer[i] = scaledOffsetY(cardStates[i], i);

				}
			}
			else {
				// no movement while this lasts
				cardOrder[i] = 0;
				playerPassTimer[i] = 0;
			}
		}
		else if (buffs[i] > 0) {
			buffs[i] = buffs[i] - millis;
			if (buffs[i] < 0) {

				if (getSlot(i) == 0) {

					resetPlayerFlags(i);
					cardOrder[i] = 0;
					playerPassTimer[i] = 0;
				}
				else {

					resetPlayerFlags(i);
					cardOrder[i] = scaledOffsetX(cardStates[i], i);
					playerPassTimer[i] = scaledOffsetY(cardStates[i], i);

				}
				buffs[i] = 0;
			}

			// speed fades out with the remaining time
			velocityX[i] = buffs[i] * cardOrder[i] / 1400;
			agility[i] = buffs[i] * playerPassTimer[i] / 1400;
			
		}
		if (cardRanks[i] == 0 && buffs[i] == 0 && cupDone[i]) {
			if (gameState == 0) {
				if (aniMode == 0) {
					if (isInsideView(getPosX(i) - getCameraX(), getPosY(i)
							- getCameraY(), cellWidth, cellHeight)) {
						audio.playTackle();
					}

					// Starts a 1400 ms slide at twice the normal target speed in the current
					// facing. Speed then fades linearly, e.g. half speed with 700 ms left.
					buffs[i] = 1400;
					flashTimers[i] = 40;

					cardOrder[i] = 4 *
							scaledOffsetX(cardDisplayStates[i], i) / 2;
					playerPassTimer[i] = 4 * scaledOffsetY(cardDisplayStates[i], i)
							/ 2;
					cardStates[i] = cardDisplayStates[i];
					cupDone[i] = false;
				}
			}
		}

		if (buffs[i] == 0 && cardRanks[i] == 0) {
			if (velocityX[i] != 0 || agility[i] != 0) {
				animPhases[i] = (animPhases[i] + millis) % 600; // max 600 throughout
			}
			if (cardDisplayStates[i] - cardStates[i] < 0) {
				if (cardDisplayStates[i] - cardStates[i] < -4)
					cardFlips[i] = cardFlips[i] + millis;
				else
					cardFlips[i] = cardFlips[i] - millis;
			}
			else if (cardStates[i] - cardDisplayStates[i] < 0) {
				if (cardStates[i] - cardDisplayStates[i] < -4)
					cardFlips[i] = cardFlips[i] - millis;
				else
					cardFlips[i] = cardFlips[i] + millis;
			}
			else {
				cardFlips[i] = 0;
			}
			int steps = cardFlips[i] / 120;
			
			cardFlips[i] -= steps * 120;
			
			int dir = 0;
			if (steps != 0)
				dir = steps / absValue(steps);
			// The facing turns one step per 120 ms towards the wanted direction, choosing the
			// shorter way around the 8 directions, e.g. from 7 to 1 it goes 7, 0, 1. Leftover time
			// stays in cardFlips.
			while (steps != 0 && cardStates[i] != cardDisplayStates[i]) {
				cardStates[i] = (cardStates[i] + dir);
				cardStates[i] = (cardStates[i] + 8) % 8;

				steps -= dir;
			}
		}

		int TT = millis;
		// Speed moves towards the target by one unit per ms, twice as fast when slowing or
		// reversing, and doubled again while a power up lasts. It never overshoots the target.
		if (velocityX[i] < cardOrder[i]) {
			int rate = TT;
			if (velocityX[i] <= 0)
				rate = 2 * rate;
			else
				rate = TT;
			if (buffTimers[i] > 0)
				rate *= 2;
			velocityX[i] = velocityX[i] + rate;
			if (velocityX[i] > cardOrder[i])
				velocityX[i] = cardOrder[i];
		}
		if (velocityX[i] > cardOrder[i]) {
			int rate = TT;
			if (velocityX[i] >= 0)
				rate = 2 * rate;
			else
				rate = TT;
			if (buffTimers[i] > 0)
				rate *= 2;
			velocityX[i] = velocityX[i] - rate;
			if (velocityX[i] < cardOrder[i])
				velocityX[i] = cardOrder[i];
		}
		if (agility[i] < playerPassTimer[i]) {
			int rate = TT;
			if (agility[i] <= 0)
				rate = 2 * rate;
			else
				rate = TT;
			if (buffTimers[i] > 0)
				rate *= 2;
			agility[i] = agility[i] + rate;
			if (agility[i] > playerPassTimer[i])
				agility[i] = playerPassTimer[i];
		}
		if (agility[i] > playerPassTimer[i]) {
			int rate = TT;
			if (agility[i] >= 0)
				rate = 2 * rate;
			else
				rate = TT;
			if (buffTimers[i] > 0)
				rate *= 2;
			agility[i] = agility[i] - rate;
			if (agility[i] < playerPassTimer[i])
				agility[i] = playerPassTimer[i];
		}
		// Example: speed 1440 for 40 ms adds 1440 * 40 * 32 / 24 / 192 = 400 raw units, about 3
		// pixels.
		playerBest[i] = playerBest[i] + (velocityX[i] * millis * 32) / 24
				/ 192;
		playerY[i] = playerY[i] + (agility[i] * millis * 32) / 24 / 192;

		// Clamping runs before collisions and pickups, so those always see an on-court position.
		clampPosition(i);
		resolveCollisions(i);
		checkHazards(i);
	}

	public void checkHazards(int i) {

		// Handle extras
		for (int j = 0; j < 4; j++) {
			if (enabled[j]) {
				// allow for centre body
				int xdx = absValue((getPosX(i) + cellWidth / 2) - hazardX[j]);
				int ydx = absValue((getPosY(i) + cellHeight * 3 / 4) - hazardY[j]);

				if (xdx < cellWidth * 2 / 3 && ydx < cellHeight * 2 / 3) {
					if (isInsideView(getPosX(i) - getCameraX(), getPosY(i)
							- getCameraY(), cellWidth, cellHeight)) {
						audio.playPickup();

					}

					// The pickup is used up even when off screen; only the sound depends on
					// visibility.
					enabled[j] = false;

					if (j < 2) {

						delay[i] = facing[i];
						angle[i] = 2000;

						energy[i] = 0;
						setDirection(i, cardDisplayStates[i]);
					}
					else {
						// For 5000 ms this doubles the charge rate and speed changes.
						buffTimers[i] = 5000;

						angle[i] = 2000;

						energy[i] = 1;
					}
				}
			}
		}
	}
}

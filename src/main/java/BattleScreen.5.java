import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a match: HUD strip, gauges and eight units. The screen is 176 pixels wide,
 * the playfield ends at fieldHeight and the HUD strip at y 182.
 */
public class BattleScreen extends GameScreen {
    private GameState     game;
    private boolean       paused               = false;
    private int           subState             = -1;
    private int           awardTimer;
    // frame of the left / right arrow next to the score
    private int           leftIndicatorFrame;
    private int           rightIndicatorFrame;
    private boolean       homeHighlighted;
    private boolean       awayHighlighted;
    private boolean       bonusActive;
    private int           bonusTimer;
    private int           bonusValue;
    private boolean       initialized          = false;

    // sprite sheet rectangles: x, y, width, height per sprite
    private short[]       spriteRects          = null;
    // per-frame draw offsets (x, y) for frames below 100
    private short[]       frameOffsets         = null;
    /**
     * Like the other colour rectangle tables, four shorts per frame (x, y, width, height) relative
     * to the draw position, indexed by frame * 4.
     */
    private short[]       secondaryRects       = null;
    private short[]       primaryShadeRects    = null;
    private short[]       secondaryShadeRects  = null;
    private short[]       primaryRects         = null;
    // per-frame draw offsets (x, y) for frames from 100 on
    private short[]       extFrameOffsets      = null;
    /**
     * The ext tables are indexed by (frame - 100) * 4.
     */
    private short[]       extSecondaryRects    = null;
    private short[]       extPrimaryShadeRects = null;
    private short[]       extPrimaryRects      = null;
    private short[]       extSecondaryShadeRects = null;

    private int           animClock            = 0;
    private int           elapsedMillis;
    private int[]         markedUnits;
    private int           markedUnitCount;
    private boolean[]     unitReady;
    private boolean[]     unitSpecialPose;
    private int           carrierDepth;
    private int           levelIndex;
    // 1 = blink home units, 2 = blink away units
    private int           highlightMode;
    private boolean       hasSelection;
    private int           selectedUnit;
    private int           turnCount;
    private int[]         unitTargets;
    private int[]         unitDepth;
    /**
     * Fixed point with 7 fraction bits: shifted right by 7 to get pixels, so 640 lifts the sprite
     * 5 pixels.
     */
    private int[]         unitJump;
    private int[]         unitMarkerTimer;
    private int[]         unitCharge;
    private int[]         unitIconType;
    private int[]         unitIconTimer;
    private int[]         unitAltIconTimer;
    // health in percent
    private int[]         unitHealth;
    private int[]         unitHurtTimer;
    private int[]         unitDownTimer;
    private int[]         unitCooldown;
    private int[]         unitFrame;
    private int[]         unitRunTime;
    private int[]         unitSpeed;
    private boolean[]     unitVisible;
    private int           unitWidth;
    private int           unitHeight;
    private boolean       autoSim              = false;
    private boolean       debugMode            = false;
    private boolean[]     unitActive;
    private int           firstPoints;
    private int           secondPoints;
    private int           thirdPoints;
    private int[]         score;
    private int           period;
    private int           clockMinutes;
    private int           clockSeconds;
    private int           carrierUnit;
    private int           chargeLevel;
    private int           fieldHeight;
    private int           hudHideTimer;
    private Image         backgroundImage      = null;
    private Image         spriteSheet          = null;
    private int           playerUnit           = 0;
    private int           mode;

    // Draws a yellow arrow at the screen edge when the player's unit is off screen.
    public void drawOffscreenArrow(Graphics graphics) {
        // Tests the centre of the unit's box, in screen coordinates.
        int x = unitX(playerUnit) - cameraX() + unitWidth / 2;
        int y = unitY(playerUnit) - cameraY() + unitHeight / 2;
        if (!isOnScreen(x, y, 0, 0)) {
            int arrowWidth = 8;
            int arrowHeight = 8;
            int atTop = 0;
            int atBottom = 0;
            int atLeft = 0;
            int atRight = 0;
            // Clamp the 8x8 arrow box to the edge the unit lies beyond. The right edge is x 176
            // and the bottom is fieldHeight, not the screen bottom.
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
            } else if (y + arrowHeight >= fieldHeight) {
                atBottom = 1;
                y = fieldHeight - arrowHeight;
            }
            clipScreen(graphics);
            graphics.setColor(255, 255, 0);
            // Corners draw 7-row right triangles with the right angle in the corner. Edges draw
            // 5-row arrows, 9 pixels at the base, pointing outwards.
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
                    // "4 - row << 1" is (4 - row) * 2, since shift binds looser than minus: widths
                    // 9, 7, 5, 3, 1.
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
            // Right-pointing arrow, also reached whenever no edge flag is set.
            for (int row = 0; row < 5; row++) {
                graphics.fillRect(x + row, y + row, 1, 1 + (4 - row << 1));
            }
            return;
        }
    }

    public void drawHud(Graphics graphics) {
        // Drawn only when the hide timer has run out or in sub-state 2. Outside mode 2 the timer
        // is rearmed to 2500 each time the HUD draws.
        if (hudHideTimer == 0 || subState == 2) {
            // Sprite 74 holds eight arrow frames side by side, so its width is divided by 8 and a
            // frame is picked by its x offset.
            int arrowWidth = spriteWidth(74) / 8;
            int arrowHeight = spriteHeight(74);
            int capWidth = spriteWidth(51) / 2;
            int barHeight = spriteHeight(51);
            int middleWidth = spriteWidth(52);
            if (mode != 2) {
                hudHideTimer = 2500;
            }
            clipHud(graphics);
            // The left half of sprite 51 is the left cap, then four copies of sprite 52, then the
            // right half of 51 as the right cap. clipRect only narrows the clip, so the clip is
            // reset before every piece.
            drawSpritePart(graphics, spriteSheet, spriteRects, 51, 0, 182 - barHeight, 0, 0, capWidth, barHeight);
            for (int part = 0; part < 4; part++) {
                clipHud(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 52, capWidth + part * middleWidth, 182 - barHeight, 0, 0, middleWidth, barHeight);
            }
            int rightCapX;
            // Keep the right cap inside the 176-pixel screen, overlapping the middle if the pieces
            // are too wide.
            if ((rightCapX = capWidth + 4 * middleWidth) + capWidth > 176) {
                rightCapX = 176 - capWidth;
            }
            clipHud(graphics);
            drawSpritePart(graphics, spriteSheet, spriteRects, 51, rightCapX, 182 - barHeight, capWidth, 0, capWidth, barHeight);
            if (mode != 2) {
                // The arrows sit 4 pixels outside either side of the score, which is centred on
                // the screen.
                int leftArrowX = (176 - scoreWidth()) / 2 - arrowWidth - 4;
                int arrowY = 182 - spriteHeight(51) + (spriteHeight(51) - arrowHeight) / 2;
                clipHud(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 74, leftArrowX, arrowY, leftIndicatorFrame * arrowWidth, 0, arrowWidth, arrowHeight);
                int rightArrowX = (176 + scoreWidth()) / 2 + 4;
                clipHud(graphics);
                drawSpritePart(graphics, spriteSheet, spriteRects, 74, rightArrowX, arrowY, rightIndicatorFrame * arrowWidth, 0, arrowWidth, arrowHeight);
            }
            clipHud(graphics);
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
        // Runs at least minDigits times, so 0 with minDigits 1 is one digit and 7 with minDigits 2
        // is "07". Negative values count as 0.
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            value /= 10;
            width += spriteWidth(digitSprite(digit));
        }
        return width;
    }

    private int scoreWidth() {
        // Must match the layout in drawHudNumbers (score, sprite 64, score) or the centring is
        // off.
        return numberWidth(score[0], 1) + numberWidth(score[1], 1) + spriteWidth(64);
    }

    private int clockWidth() {
        return numberWidth(clockMinutes, 1) + numberWidth(clockSeconds, 2) + spriteWidth(63);
    }

    private void drawHudNumbers(Graphics graphics) {
        if (mode == 2) {
            // Mode 2 shows a 20-second countdown centred at the top, clamped at 0 and padded to
            // two digits, e.g. 7300 ms gives "13". It is not drawn at period 1 with the clock at
            // 0:00.
            if (period != 1 || clockMinutes != 0 || clockSeconds != 0) {
                int secondsLeft;
                if ((secondsLeft = 20 - elapsedMillis / 1000) < 0) {
                    secondsLeft = 0;
                }
                drawNumber(graphics, (176 - numberWidth(secondsLeft, 2)) / 2, 2, secondsLeft, 2);
                return;
            }
        } else {
            int centerX = 88;
            // Centre of the strip between the playfield and y 182.
            int centerY = fieldHeight + (182 - fieldHeight) / 2;
            int scoreX = centerX - scoreWidth() / 2;
            int textY = centerY - spriteHeight(54) / 2;
            drawNumber(graphics, scoreX, textY, score[0], 1);
            int separatorX = scoreX + numberWidth(score[0], 1);
            drawHudSprite(graphics, separatorX, textY, 64);
            drawNumber(graphics, separatorX + spriteWidth(64), textY, score[1], 1);
            // The clock is right-aligned to end at x 171, 5 pixels from the edge. The points total
            // is left-aligned at x 5.
            int clockX = 171 - clockWidth();
            drawNumber(graphics, clockX, textY, clockMinutes, 1);
            int colonX = clockX + numberWidth(clockMinutes, 1);
            drawHudSprite(graphics, colonX, textY, 63);
            drawNumber(graphics, colonX + spriteWidth(63), textY, clockSeconds, 2);
            drawNumber(graphics, 5, textY, secondPoints + firstPoints + thirdPoints, 1);
        }
    }

    private void drawHudSprite(Graphics graphics, int x, int y, int sprite) {
        // Full screen including the HUD strip, so sprites below fieldHeight are not cut off.
        graphics.setClip(0, 0, 176, 182);
        drawSpriteUnchecked(graphics, spriteSheet, spriteRects, sprite, x, y);
    }

    // Draws the digits from right to left, starting at the last digit's position.
    private void drawNumber(Graphics graphics, int x, int y, int value, int minDigits) {
        if (value < 0) {
            value = 0;
        }
        // Starts at the last (units) digit: the total width minus that digit's own width. Each
        // step then moves left by the width of the next higher digit, so digits of unequal width
        // still line up.
        int digitX = x + (numberWidth(value, minDigits) - numberWidth(value % 10, 1));
        for (; value > 0 || minDigits > 0; minDigits--) {
            int digit = value % 10;
            // Past the highest real digit this is 0, so padding zeros step left by the width of
            // digit 0.
            int nextDigit = (value /= 10) % 10;
            graphics.setClip(0, 0, 176, 182);
            drawSpriteUnchecked(graphics, spriteSheet, spriteRects, digitSprite(digit), digitX, y);
            digitX -= spriteWidth(digitSprite(nextDigit));
        }
    }

    private int digitSprite(int digit) {
        // Digits 0 to 9 are sprites 53 to 62.
        return 53 + digit;
    }

    public void drawPowerGauge(Graphics graphics) {
        int barHeight = 5;
        int segmentWidth = 2;
        // 70 pixels in 3-pixel steps (2 filled, 1 gap) gives 23 segments.
        int segmentCount = 70 / (2 + 1);
        // Empty at charge 500 and full at 2000, e.g. 1250 gives 11 segments. Below 566 nothing is
        // drawn.
        int filled = (unitCharge[playerUnit] - 500) * segmentCount / 1500;
        int iconY = 182 - spriteHeight(12) - 1;
        int left = 1;
        clipGaugeArea(graphics);
        drawSpriteUnchecked(graphics, spriteSheet, spriteRects, 12, 2, iconY + 2);
        clipScreen(graphics);
        if (filled > 0) {
            int barX = left + spriteWidth(12) + 2;
            int barY = fieldHeight - barHeight - 3;
            graphics.setColor(0, 0, 0);
            // Black backing with a 1-pixel border around the segments.
            graphics.fillRect(barX, barY, filled * (segmentWidth + 1) + 1, barHeight + 2);
            for (int segment = 0; segment < filled; segment++) {
                // Green falls from 255 along the bar, fading yellow to red.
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
        // Level 0..23 is linear in chargeLevel 0..1200, then squared and divided by 23 so it is
        // still 23 when full. For example, 600 gives level 11 and 5 segments.
        int level = chargeLevel * segmentCount / 1200;
        int top = 1;
        int right = 175;
        int filled;
        if ((filled = level * level / segmentCount) > 0) {
            clipScreen(graphics);
            graphics.setColor(0, 0, 0);
            // Grows leftwards from x 175.
            graphics.fillRect(right - filled * (segmentWidth + 1) - 1, top, filled * (segmentWidth + 1) + 1, barHeight + 2);
            for (int segment = 0; segment < filled; segment++) {
                int fade = 128 * segment / segmentCount;
                // Fades from (192, 192, 255) towards a darker blue per segment.
                graphics.setColor(192 - fade, 192 - fade, 255 - fade / 2);
                graphics.fillRect(right - (segment + 1) * (segmentWidth + 1), top + 1, segmentWidth, barHeight);
            }
        }
        // The icon is drawn even when the meter is empty.
        drawSprite(graphics, spriteSheet, spriteRects, 76, right - spriteWidth(76), top + barHeight + 3);
    }

    public void drawChargeBar(Graphics graphics) {
        int barHeight = 5;
        int segmentWidth = 2;
        int segmentCount = 70 / (2 + 1);
        // Linear: 1200 fills all 23 segments and 600 fills 11. Sprite 13 is drawn only when
        // something is filled.
        int filled = chargeLevel * segmentCount / 1200;
        int top = 1;
        int left = 1;
        if (filled > 0) {
            clipScreen(graphics);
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

    // Draws the units back to front by depth, inserting the ball at its place in the order.
    public void drawUnits(Graphics graphics) {
        // rank[u] counts units drawn before u. Units are drawn in rising rank, so greater depth
        // lands in front.
        int[] rank = new int[8];
        int ballDrawn = 0;
        for (int unit = 0; unit < 8; unit++) {
            rank[unit] = 0;
        }
        for (int unit = 0; unit < 8; unit++) {
            for (int other = 0; other < 8; other++) {
                if (unit != other) {
                    int depth = unitDepth[unit];
                    int otherDepth = unitDepth[other];
                    // In mode 6 the carrier uses carrierDepth, shifted by 7 to the unitDepth
                    // scale.
                    if (mode == 6) {
                        if (unit == carrierUnit) {
                            depth = carrierDepth << 7;
                        } else if (other == carrierUnit) {
                            otherDepth = carrierDepth << 7;
                        }
                    }
                    // An active unit counts every unit with smaller depth, but an inactive one
                    // counts only inactive ones, which lowers its rank relative to active units.
                    if (otherDepth > depth && (isActive(other) || !isActive(unit))) {
                        rank[other]++;
                    }
                }
            }
        }
        // Equal depths give equal ranks. Scanning every unit for each rank draws all of them, and
        // ranks stay within 0..7.
        for (int order = 0; order < 8; order++) {
            for (int unit = 0; unit < 8; unit++) {
                if (order == rank[unit]) {
                    // With no selection, the ball goes just before the first unit whose depth
                    // exceeds the ball's depth plus one unit height.
                    if (ballDrawn == 0 && !hasSelection && ballDepth() + unitHeight < unitDepth[unit]) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                    // A selected unit in frame 0, 1 or 7 is drawn over the ball. In any other
                    // frame the ball goes right after it, over the unit.
                    if (ballDrawn == 0 && hasSelection && selectedUnit == unit && (unitFrame[unit] <= 1 || unitFrame[unit] == 7)) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                    if (mode == 6 && unit == carrierUnit) {
                        drawCarrierEffect(graphics);
                        drawUnit(graphics, carrierUnit);
                    } else if (unitVisible[unit]) {
                        drawUnit(graphics, unit);
                    }
                    if (ballDrawn == 0 && hasSelection && selectedUnit == unit) {
                        ballDrawn = 1;
                        drawBall(graphics);
                    }
                }
            }
        }
        // If the ball was not placed yet, it goes in front of all units.
        if (ballDrawn == 0) {
            drawBall(graphics);
        }
    }

    public int frameSprite(int frame) {
        // Frames below 100 use sprites from 14 and frames from 100 use sprites from 93: frame 3 is
        // sprite 17 and frame 102 is sprite 95.
        if (frame < 100) {
            return 14 + frame;
        }
        return 93 + (frame - 100);
    }

    public void drawUnit(Graphics graphics, int unit) {
        int screenX = unitX(unit) - cameraX();
        int screenY = unitY(unit) - cameraY();
        int barWidth = unitWidth / 3;
        // For example, unitWidth 24 gives an 8-pixel bar, and 50 percent fills 4 pixels.
        int healthWidth = unitHealth[unit] * barWidth / 100;
        int barX = screenX + (unitWidth - barWidth) / 2;
        int barY = screenY + unitHeight + 2;
        int frame = unitFrame[unit];
        if (unitDownTimer[unit] <= 0 && isActive(unit)) {
            if (mode == 2) {
                // Mode 2 poses depend on charge (at least 500, at least 250, above 0), each with a
                // home and an away frame.
                if (unitCharge[unit] > 0) {
                    if (unitCharge[unit] >= 500) {
                        if (isHomeUnit(unit)) {
                            frame = 35;
                        } else {
                            frame = 31;
                        }
                    } else if (unitCharge[unit] >= 250) {
                        if (isHomeUnit(unit)) {
                            frame = 32;
                        } else {
                            frame = 29;
                        }
                    } else if (isHomeUnit(unit)) {
                        frame = 33;
                    } else {
                        frame = 30;
                    }
                } else if (unitSpecialPose[unit]) {
                    if (isHomeUnit(unit)) {
                        frame = 34;
                    } else {
                        frame = 28;
                    }
                } else {
                    int marked = 0;
                    for (int index = 0; index < markedUnitCount && marked == 0; index++) {
                        if (markedUnits[index] == unit) {
                            marked = 1;
                        }
                    }
                    if (marked != 0) {
                        if (isHomeUnit(unit)) {
                            frame = 10;
                        } else {
                            frame = 14;
                        }
                    } else if (animClock > teamSlot(unit) * 200 && animClock < teamSlot(unit) * 100 + 600) {
                        frame = 26;
                    } else {
                        frame = 27;
                    }
                }
            } else if (highlightMode == 1 && isHomeUnit(unit) || highlightMode == 2 && isAwayUnit(unit)
                    || mode == 5 && (isHomeUnit(unit) && homeHighlighted || !isHomeUnit(unit) && awayHighlighted)) {
                if (animClock > teamSlot(unit) * 200 && animClock < teamSlot(unit) * 100 + 600) {
                    frame = 26;
                } else {
                    frame = 27;
                }
            } else if (unitHurtTimer[unit] > 0) {
                // Hurt shifts to frames 16 on. Running adds 8 from 150 and from 450, but from 300
                // to 449 it switches to the extended set at frame + 100.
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
            // unitHeight / 8 further below.
            screenY += spriteHeight(14) / 3;
        }
        clipScreen(graphics);
        int drawX;
        int drawY;
        if (frame < 100) {
            drawX = screenX + frameOffsets[frame << 1];
            drawY = screenY + frameOffsets[(frame << 1) + 1];
        } else {
            // "frame - 100 << 1" is (frame - 100) * 2.
            drawX = screenX + extFrameOffsets[frame - 100 << 1];
            drawY = screenY + extFrameOffsets[(frame - 100 << 1) + 1];
        }
        if (mode == 2) {
            drawY -= unitJump[unit] >> 7;
        }
        if (frame == 24 || frame == 25) {
            drawY += unitHeight / 8;
        }
        drawColoredUnit(graphics, spriteSheet, spriteRects, frame, frameSprite(frame), drawX, drawY, unit);
        if (mode == 2 && unitMarkerTimer[unit] > 0) {
            // The marker sits in the bottom-right corner of the unit box.
            int markerX = unitX(unit) - cameraX() + (unitWidth - spriteWidth(9));
            int markerY = unitY(unit) - cameraY() + (unitHeight - spriteHeight(9));
            clipScreen(graphics);
            drawSprite(graphics, spriteSheet, spriteRects, 9, markerX, markerY);
        }
        if (unitDownTimer[unit] == 0 && isActive(unit) && mode != 2 && (unitIconTimer[unit] > 0 || unitAltIconTimer[unit] > 0)) {
            clipScreen(graphics);
            int iconSprite;
            // The icon timer wins over the alternate timer. Type 1 and the alternate icon both use
            // sprite 13; other types use sprite 71.
            if (unitIconTimer[unit] > 0) {
                if (unitIconType[unit] == 1) {
                    iconSprite = 13;
                } else {
                    iconSprite = 71;
                }
            } else {
                iconSprite = 13;
            }
            int iconWidth = spriteWidth(iconSprite);
            int iconHeight = spriteHeight(iconSprite);
            int iconX = unitX(unit) - cameraX() + (unitWidth - iconWidth) / 2;
            int iconY = unitY(unit) - cameraY() - iconHeight;
            drawSprite(graphics, spriteSheet, spriteRects, iconSprite, iconX, iconY);
        }
        clipScreen(graphics);
        if (isActive(unit)) {
            // The bar of an active unit is never narrower than 1 pixel, so 0 health still shows a
            // sliver. The rest is black.
            if (healthWidth < 1) {
                healthWidth = 1;
            }
            setHealthBarColor(graphics, unit);
            graphics.fillRect(barX, barY, healthWidth, 2);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(barX + healthWidth, barY, barWidth - healthWidth, 2);
        }
    }

    private void drawSprite(Graphics graphics, Image image, short[] rects, int sprite, int x, int y) {
        // Four shorts per sprite in rects: source x, source y, width, height.
        int offset = sprite << 2;
        drawSpriteSized(graphics, image, rects, sprite, x, y, rects[offset + 2], rects[offset + 3]);
    }

    private void drawSpriteSized(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int width, int height) {
        // The whole sheet is drawn shifted so the sprite lands at (x, y), and the clip hides the
        // rest. clipRect intersects with the current clip, so callers reset it before each call.
        // Anchor 20 is TOP | LEFT.
        if (isOnScreen(x, y, width, height)) {
            int offset = sprite << 2;
            short sourceX = rects[offset];
            short sourceY = rects[offset + 1];
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - sourceX, y - sourceY, 20);
        }
    }

    /**
     * partX and partY pick a sub-rectangle inside the sprite. Nothing is drawn when the area is
     * off screen.
     */
    private void drawSpritePartIfVisible(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int partX, int partY, int width, int height) {
        if (isOnScreen(x, y, width, height)) {
            int offset = sprite << 2;
            short sourceX = rects[offset];
            short sourceY = rects[offset + 1];
            graphics.clipRect(x, y, width, height);
            graphics.drawImage(image, x - sourceX - partX, y - sourceY - partY, 20);
        }
    }

    /**
     * Like drawSpritePartIfVisible, but without the visibility test.
     */
    private void drawSpritePart(Graphics graphics, Image image, short[] rects, int sprite, int x, int y, int partX, int partY, int width, int height) {
        int offset = sprite << 2;
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - sourceX - partX, y - sourceY - partY, 20);
    }

    /**
     * No visibility test; the size comes from the table.
     */
    private void drawSpriteUnchecked(Graphics graphics, Image image, short[] rects, int sprite, int x, int y) {
        int offset = sprite << 2;
        short width = rects[offset + 2];
        short height = rects[offset + 3];
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x - sourceX, y - sourceY, 20);
    }

    private int spriteWidth(int sprite) {
        return spriteRects[(sprite << 2) + 2];
    }

    private int spriteHeight(int sprite) {
        return spriteRects[(sprite << 2) + 3];
    }

    // Fills the team-colour areas behind the sprite, then draws the sprite over them.
    private void drawColoredUnit(Graphics graphics, Image image, short[] rects, int frame, int sprite, int x, int y, int unit) {
        int offset = sprite << 2;
        short sourceX = rects[offset];
        short sourceY = rects[offset + 1];
        short width = rects[offset + 2];
        short height = rects[offset + 3];
        if (isOnScreen(x, y, width, height)) {
            graphics.clipRect(x, y, width, height);
            // Slot 0 uses black for the first fill instead of its primary colour. This colour is
            // also used for the first fill of extended frames.
            if (teamSlot(unit) == 0) {
                graphics.setColor(0, 0, 0);
            } else {
                setPrimaryColor(graphics, unit, 0);
            }
            // Order matters: later fills overwrite where they overlap earlier ones, and the sprite
            // drawn last goes over them all.
            if (frame < 100) {
                graphics.fillRect(x + primaryRects[frame << 2], y + primaryRects[(frame << 2) + 1], primaryRects[(frame << 2) + 2], primaryRects[(frame << 2) + 3]);
                setPrimaryColor(graphics, unit, 1);
                graphics.fillRect(x + primaryShadeRects[frame << 2], y + primaryShadeRects[(frame << 2) + 1], primaryShadeRects[(frame << 2) + 2], primaryShadeRects[(frame << 2) + 3]);
                setSecondaryColor(graphics, unit, 0);
                graphics.fillRect(x + secondaryRects[frame << 2], y + secondaryRects[(frame << 2) + 1], secondaryRects[(frame << 2) + 2], secondaryRects[(frame << 2) + 3]);
                setSecondaryColor(graphics, unit, 1);
                graphics.fillRect(x + secondaryShadeRects[frame << 2], y + secondaryShadeRects[(frame << 2) + 1], secondaryShadeRects[(frame << 2) + 2], secondaryShadeRects[(frame << 2) + 3]);
            } else {
                int extFrame = frame - 100;
                graphics.fillRect(x + extPrimaryRects[extFrame << 2], y + extPrimaryRects[(extFrame << 2) + 1], extPrimaryRects[(extFrame << 2) + 2], extPrimaryRects[(extFrame << 2) + 3]);
                setPrimaryColor(graphics, unit, 1);
                graphics.fillRect(x + extPrimaryShadeRects[extFrame << 2], y + extPrimaryShadeRects[(extFrame << 2) + 1], extPrimaryShadeRects[(extFrame << 2) + 2],
                        extPrimaryShadeRects[(extFrame << 2) + 3]);
                setSecondaryColor(graphics, unit, 0);
                graphics.fillRect(x + extSecondaryRects[extFrame << 2], y + extSecondaryRects[(extFrame << 2) + 1], extSecondaryRects[(extFrame << 2) + 2], extSecondaryRects[(extFrame << 2) + 3]);
                setSecondaryColor(graphics, unit, 1);
                graphics.fillRect(x + extSecondaryShadeRects[extFrame << 2], y + extSecondaryShadeRects[(extFrame << 2) + 1], extSecondaryShadeRects[(extFrame << 2) + 2], extSecondaryShadeRects[(extFrame << 2) + 3]);
            }
            graphics.drawImage(image, x - sourceX, y - sourceY, 20);
        }
    }
}

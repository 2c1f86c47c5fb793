import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public class BattleScreen extends GameScreen
{

    private GameApp app;
    private int elapsedFrames = 0;
    private boolean paused = false;
    private int scrollOffset;
    private int barFillA;
    private int barFillB;
    private boolean leftWon;
    private boolean rightWon;
    private int ballFlyX;
    private int ballFlyY;
    private int ballFlyTimer;
    private boolean ended;
    private int frame2;
    private int boxHeight;
    private int boxX;
    private boolean finished2 = false;
    private short spriteData[] = null;
    private short animFrames2[] = null;
    private short ballAnimFrames[] = null;
    private short animFrames[] = null;
    private short box3Bounds[] = null;
    private short animIndices[] = null;
    private short effectFrames[] = null;
    private int bidIndex;
    private int animTime = 0;
    private int frameCounter2 = 0;
    private int fontHeight;
    private int cameraXRaw;
    private int cameraYRaw;
    private int dragX;
    private int dragY;
    private int cameraX;
    private int cameraY;
    private int formation;
    private int duelCards[];
    private int delay;
    private boolean sideFlags[];
    private boolean teamFlags[];
    private int courtCenter;
    private int cardY;
    private int flashTimer;
    private int ballXRaw;
    private int ballYRaw;
    private int aniMode;
    private int ballStartX;
    private int ballStartY;
    private int ballVx;
    private int ballVy;
    private int ballWidth;
    private int ballHeight;
    private int bidTotal;
    private int dealPhase;
    private boolean aiActive;
    private int activePlayer;
    private int boostTimer;
    private int cpuLevel;
    private int hitCooldown;
    private int clickCount;
    private int bonusA;
    private int bonusB2;
    private int dribbleLevel;
    private int accelY;
    private int playerX[];
    private int playerY[];
    private int playerTimers[];
    private int targetX[];
    private int targetY[];
    private int waypoints[];
    private int slotValues[];
    private int angle[];
    private int stunTimers[];
    private int energy[];
    private int maxEnergy[];
    private int buffs[];
    private int cardRanks[];
    private int cardOwners[];
    private int cardOrder[];
    private int owner[];
    private int actionTimer[];
    private int passDelay[];
    private int animPhases[];
    private int cardStates[];
    private int cardDisplayStates[];
    private int handPlayed[];
    private int cardFlips[];
    private boolean particleActive[];
    private int particleX[];
    private int particleY[];
    private boolean markerVisible[];
    private int cellWidth;
    private int cellHeight;
    private int eventArgs[];
    private int eventTimers[];
    private int eventCodes[];
    private boolean ready = false;
    private int animTick = 0;
    private int cardEffect = 0;
    private int slotState[];
    private boolean slotTaken[];
    private boolean slotLocked[];
    private boolean slotMarked[];
    private int bidValues[];
    private int gameState;
    private int clockMinutes;
    private int clockTicks;
    private int focusIndex;
    private int weapon[];
    private boolean bidOpen;
    private int aiStep;
    private int viewHeight;
    private Image background = null;
    private Image ballImage = null;
    private Image arrowImage = null;
    private int activePlayerIndex = 0;
    private boolean needRefresh = false;
    private int battleState;
    private int roundTime;
    private List menuList = null;
    private int handSuits[];
    private int handBonus[];
    private int fuelLeft[];
    private int handXs[];
    private int handYs[];

    public void placeStartingPlayer(int i)
    {
        int j = 0;
        int k = 4;
        for(int i1 = 1; i1 < 4; i1++)
        {
            int j1 = i1;
            if(isAlive(j1))
            {
                j = j1;
                // Setting the loop counter to 4 ends the search at the first living unit in slots
                // 1..3; slot 0 is the fallback if none lives.
                i1 = 4;
            }
        }

        for(int l = 1; l < 4; l++)
        {
            // The away side is searched in slots 5..7, with slot 4 as the fallback.
            int k1 = l + 4;
            if(isAlive(k1))
            {
                k = k1;
                l = 4;
            }
        }

        // activePlayerIndex always takes the home pick, even when the away side starts.
        activePlayerIndex = j;
        if(i == 0)
            activePlayer = j;
        else
            activePlayer = k;
        weapon[activePlayer] = 0;
        aiActive = true;
        // ball is centred on the active player's cell (fixed point, 7 fraction bits)
        ballXRaw = playerX[activePlayer] + ((cellWidth - ballWidth) / 2 << 7);
        ballYRaw = playerY[activePlayer] + ((cellHeight - ballHeight) / 2 << 7);
        ballStartX = ballXRaw;
        ballStartY = ballYRaw;
        // 88 is half the 176-pixel screen width, so the ball starts in the middle of the view.
        cameraX = getBallCenterX() - 88;
        cameraY = getBallCenterY() - viewHeight / 2;
        cameraXRaw = cameraX << 7;
        cameraYRaw = cameraY << 7;
        dragX = 0;
        dragY = 0;
    }

    public void updateCardState(int i)
    {
        int k = 0;
        if(getSlotPos(i) == 7)
        {
            if(isHomeTeam(i))
                k = 7;
            else
                k = 5;
        } else
        if(getSlotPos(i) == 8)
        {
            if(isHomeTeam(i))
                k = 1;
            else
                k = 3;
        } else
        if(isHomeTeam(i))
            k = 0;
        else
            k = 4;
        // Positions 7 and 8 and all others each map to their own state per side; display state
        // starts equal to state.
        cardStates[i] = k;
        cardDisplayStates[i] = k;
    }

    public void startGame(int ai)
    {
        ballFlyTimer = 0;
        cpuLevel = 0;
        ballVx = 0;
        aniMode = 0;
        dribbleLevel = 0;
        ballVy = 0;
        boostTimer = 0;
        bonusA = 0;
        bonusB2 = 0;
        clickCount = 0;
        hitCooldown = 1000;
        aiStep = 0;
        bidTotal = 0;
        dealPhase = 0;
        needRefresh = true;
        handSuits[0] = 0;
        handSuits[1] = 0;

        for(int i = 0; i < 2; i++)
            eventTimers[i] = 0;

        for(int j = 0; j < 8; j++)
        {
            // positions are kept in fixed point with 7 fraction bits
            playerX[j] = getCardOffsetX(j, getSlotPos(j)) - cellWidth / 2 << 7;
            // The shift binds looser than the subtraction, so the whole pixel value is scaled; the
            // cell top sits three quarters of a cell above the slot point.
            playerY[j] = getCardOffsetY(j, getSlotPos(j)) - 3 * cellHeight / 4 << 7;
            playerTimers[j] = 0;
            stunTimers[j] = 0;
            updateCardState(j);
            targetX[j] = getPosX(j);
            targetY[j] = getPosY(j);
            angle[j] = 0;
            buffs[j] = 0;
            cardRanks[j] = 0;
            cardOwners[j] = 0;
            owner[j] = 0;
            actionTimer[j] = 0;
            cardOrder[j] = 0;
            passDelay[j] = 0;
            animPhases[j] = 0;
            cardFlips[j] = 0;
            handPlayed[j] = 0;
            fuelLeft[j] = 0;
            handBonus[j] = 0;
            handXs[j] = playerX[j];
            handYs[j] = playerY[j];
            resetPlayer(j);
        }

        System.out.println("setStartingPlayers");
        // Must run after the loop, because it reads the playerX and playerY values set there.
        placeStartingPlayer(ai);
        System.out.println("setStartingPlayers ok");
        bidOpen = false;
    }

    public void drawPlayerTimers(Graphics g)
    {
        for(int i = 0; i < 2; i++)
            if(eventTimers[i] > 0)
            {
                int j;
                int k;
                if(eventArgs[i] >= 0)
                {
                    j = centerX(eventArgs[i]) - widthOf(eventCodes[i]) / 2;
                    k = getPosY(eventArgs[i]);
                } else
                {
                    j = getBallCenterX() - widthOf(eventCodes[i]) / 2;
                    k = getBallY();
                }
                int l = j - getCameraX();
                // The label rises 32 pixels over 1200 ticks, e.g. at eventTimers 600 it is 16
                // pixels above its anchor; a negative eventArgs anchors it to the ball.
                int i1 = k - (1200 - eventTimers[i]) * 32 / 1200 - getCameraY();
                setClipTop(g);
                drawSprite(g, ballImage, spriteData, eventCodes[i], l, i1);
            }

    }

    public void drawBubble(Graphics g)
    {
        if(ballFlyTimer > 0)
        {
            // Frames 4, 5 and 6 each last about 333 of the 8000 ticks; from 7000 ticks left, frame
            // 7 is held.
            int i = 24 * (8000 - ballFlyTimer) / 8000;
            int j = ballFlyX - getCameraX();
            int k = ballFlyY - getCameraY();
            setClipTop(g);
            if(i > 3)
                i = 3;
            int l = 4 + i;
            drawSprite(g, ballImage, spriteData, l, j - widthOf(l) / 2, k);
        }
    }

    public void drawScreen(Graphics g)
    {
        // Once the round has run past 3000 ticks in state 1, the 176x182 play area is blanked and
        // only the panel is shown.
        if(battleState == 1 && roundTime > 3000)
        {
            setClipFull(g);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, 176, 182);
            drawPanel(g);
            return;
        }
        // Later calls draw on top, so this order sets the layering, ending with the panel, the
        // bars and the text.
        paintMap(g);
        int i;
        int j;
        for(int k = 0; k < 8; k++)
            if(markerVisible[k])
            {
                i = getPosX(k) - getCameraX();
                j = getPosY(k) - getCameraY();
                setClipTop(g);
                // The marker sits at the bottom of the cell, lifted by a third of its own height.
                drawSprite(g, ballImage, spriteData, 66, i + (cellWidth - widthOf(66)) / 2, j + cellHeight - heightOf(66) / 3);
            }

        if(isAlive(activePlayerIndex) && !isInputLocked())
            drawHighlight(g);
        drawBubble(g);
        paintSprites(g);
        drawUnits(g);
        paintGround(g);
        if(aiActive && weapon[activePlayerIndex] > 0)
        {
            drawLevelBar(g);
            drawXpBar(g);
        }
        if(aniMode == 1 || aniMode == 2)
            drawCardSprite(g, cardEffect, ballImage, spriteData);
        drawPlayerTimers(g);
        if(isAlive(activePlayerIndex) && !isInputLocked())
            drawCursor(g);
        drawPanel(g);
        if(battleState == 2)
            drawTrickBars(g);
        drawMessages(g);
    }

    // Draws sprite 50 one column at a time, shifting each column along a sine wave
    public void drawCardSprite(Graphics g, int i, Image image, short aword0[])
    {
        short word0 = aword0[200 + 2];
        short word1 = aword0[200 + 3];
        short word2 = aword0[200];
        short word3 = aword0[200 + 1];
        int j = widthOf(50);
        int k = heightOf(50);
        int l = 88;
        int i1 = 91;
        // Only effect 2 draws anything; any other value returns without output.
        if(i == 2)
        {
            int j1 = l - j / 2;
            int l1 = i1 - k / 2;
            for(int j2 = 0; j2 < j; j2++)
            {
                // The 720 degree span puts two full sine periods across the sprite's width, and
                // the phase runs once round every 2000 ticks of animTick; if sineValue peaks at
                // 256 the column moves at most a sixth of the height.
                int i3 = k * sineValue(720 * j2 / j + 360 * (animTick % 2000) / 2000) / 256 / 6;
                setClipTop(g);
                g.clipRect(j1 + j2, l1 + i3, 1, word1);
                // The whole sheet is drawn shifted so that sprite 50's source corner (entries 200
                // and 201) lands on the column, and the one-pixel clip keeps only that column.
                g.drawImage(image, j1 - word2, (l1 - word3) + i3, 20);
            }
            return;
        }
    }

    public void drawPointer(Graphics g)
    {
        int i = (courtCenter >> 7) - getCameraX();
        int j = (cardY >> 7) - getCameraY();
        int k = widthOf(10) / 4;
        int l = heightOf(10);
        int i1;
        if(flashTimer > 0 && flashTimer < 1000)
            i1 = 0;
        else
            i1 = frameCounter2 % 500 / 250;
        setClipTop(g);
        // Sprite 10 holds two frames, each two quarters wide; the left quarter is drawn here and
        // the right quarter after sprite 11.
        drawUnitParts(g, ballImage, spriteData, 10, i, j, (k << 1) * i1, 0, k, l);
        setClipTop(g);
        drawSprite(g, ballImage, spriteData, 11, i + k, j + l - heightOf(11));
        setClipTop(g);
        drawUnitParts(g, ballImage, spriteData, 10, i + k + widthOf(11), j, k + (k << 1) * i1, 0, k, l);
    }

    public boolean hasBidOptions()
    {
        if(bidIndex >= 0 && bidIndex < 5)
            return true;
        else
            return false;
    }

    public void drawMessages(Graphics g)
    {
        boolean flag = false;
        int i = 0;
        String as[] = new String[10];
        if(!finished2)
            if(battleState == 6)
            {
                flag = true;
                as[i++] = loadString(40);
            } else
            if(battleState == 2)
            {
                if(formation == 0)
                {
                    flag = true;
                    if(hasBidOptions())
                    {
                        as[i++] = loadString(26);
                        as[i++] = loadString(27);
                        if(clockMinutes == 0 && clockTicks == 0 && gameState == 1)
                            as[i++] = loadString(61);
                        as[i++] = "\n";
                    }
                    as[i++] = loadString(36);
                } else
                if(formation == 2)
                {
                    flag = true;
                    if(isAlive(duelCards[0]) && isAlive(duelCards[1]))
                        as[i++] = loadString(44);
                    else
                    if(!isAlive(duelCards[0]))
                        as[i++] = loadString(41);
                    else
                    if(!isAlive(duelCards[1]))
                        as[i++] = loadString(43);
                }
            } else
            if(battleState == 1)
            {
                flag = true;
                if(clockMinutes == 0 && clockTicks == 0 && gameState == 1)
                {
                    as[i++] = loadString(50);
                    as[i++] = loadString(28);
                } else
                {
                    as[i++] = loadString(25);
                }
            } else
            if(battleState == 3)
            {
                flag = true;
                if(clockMinutes * 60 + clockTicks == 90 && gameState == 0 && hasBidOptions())
                {
                    if(bidIndex > 4)
                        as[i++] = (new StringBuffer()).append((new StringBuffer()).append(loadString(58 + (bidIndex - 5))).append("\n").toString()).toString();
                    else
                        as[i++] = (new StringBuffer()).append((new StringBuffer()).append(loadString(20 + bidIndex)).append("\n").toString()).toString();
                    // bidIndex advances every time this branch is drawn, so the line shown depends
                    // on how many repaints happen while the clock reads 90; it stops once bidIndex
                    // reaches 5 and hasBidOptions turns false.
                    bidIndex++;
                }
                as[i++] = loadString(36);
            } else
            if(battleState == 4)
            {
                flag = true;
                as[i++] = loadString(51);
            } else
            if(battleState == 5)
            {
                int j = teamScore(1);
                int l = teamScore(0);
                flag = true;
                if(j == 0)
                {
                    as[i++] = loadString(45);
                    as[i++] = loadString(42);
                } else
                if(l == 0)
                {
                    as[i++] = loadString(46);
                    as[i++] = loadString(41);
                } else
                if(bidValues[0] > bidValues[1])
                {
                    as[i++] = loadString(50);
                    as[i++] = loadString(42);
                } else
                if(bidValues[0] < bidValues[1])
                {
                    as[i++] = loadString(50);
                    as[i++] = loadString(41);
                } else
                if(rightWon)
                    as[i++] = loadString(41);
                else
                if(leftWon)
                    as[i++] = loadString(42);
            }
        if(flag)
        {
            int k = 72;
            int i1 = 172;
            // The box grows to fit two arrow heights and two text lines when that exceeds 72
            // pixels.
            int j1 = (arrowImage.getHeight() << 1) + (fontHeight << 1) + 2;
            useSmallFont(g);
            if(k < j1)
                k = j1;
            setTextArea(g, (176 - i1) / 2, 0, i1, k, true);
            for(int k1 = 0; k1 < i; k1++)
                setText(as[k1], 2);

        }
        // The end panel waits until the focused unit reaches cardY in state 6, and is not drawn in
        // state 2 with formation 1.
        if(finished2 && (battleState != 6 || playerY[focusIndex] == cardY) && (battleState != 2 || formation != 1))
        {
            setClipFull(g);
            drawEndPanel(g);
        }
    }

    public void useSmallFont(Graphics g)
    {
        // Proportional face, bold style, small size in the MIDP Font constants.
        g.setFont(Font.getFont(64, 1, 8));
        fontHeight = g.getFont().getHeight();
    }

    public void useNormalFont(Graphics g)
    {
        // Proportional face, bold style, medium size.
        g.setFont(Font.getFont(64, 1, 0));
        fontHeight = g.getFont().getHeight();
    }

    public int getCardOffsetX(int i, int j)
    {
        int k = 0;
        // Positions 2, 5, 8 sit 48 left of 128 and 1, 4, 7 sit 48 right; 3, 6, 9 and slot 0 stay
        // centred, e.g. position 5 gives 80.
        if(getSlot(i) != 0 && j != 3 && j != 6 && j != 9)
        {
            if(j == 2 || j == 5 || j == 8)
                k = -48;
            else
            if(j == 1 || j == 4 || j == 7)
                k = 48;
        } else
        {
            k = 0;
        }
        return k + 128;
    }

    public int getCardOffsetY(int i, int j)
    {
        int k = 0;
        if(getSlot(i) == 0)
            k = 202;
        else
        if(j == 5 || j == 6 || j == 4)
            k = 144;
        else
        if(j == 1 || j == 3 || j == 2)
            k = -160;
        else
        if(j == 7 || j == 9 || j == 8)
            k = 32;
        // Away rows mirror around 272, e.g. position 4 gives 416 for the home side and 128 for the
        // away side.
        if(isAwayTeam(i))
            k = -k;
        return k + 272;
    }

    private void setColorIndex(Graphics g, int i)
    {
        switch(i)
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

    private void drawColoredString(Graphics g, String s, int i, int j, int k)
    {
        setColorIndex(g, k);
        // Anchor 20 is TOP | LEFT.
        g.drawString(s, i, j, 20);
    }

    // Text that does not fit the screen even in the small font is not drawn
    private void drawShadowedText(Graphics g, String s, int i, int j, int k)
    {
        boolean flag = false;
        if(i < 0)
            i = 0;
        // The switch to the small font stays on the Graphics after this call, so later text is
        // small too.
        if(i + g.getFont().stringWidth(s) > 176)
        {
            useSmallFont(g);
            if(i + g.getFont().stringWidth(s) > 176)
                flag = true;
        }
        if(!flag)
        {
            g.setColor(0, 0, 0);
            // The black copy one pixel to the right forms the shadow under the coloured text.
            g.drawString(s, i + 1, j, 20);
            setColorIndex(g, k);
            g.drawString(s, i, j, 20);
        }
    }

    private void drawCenteredText(Graphics g, String s, int i, int j, int k)
    {
        drawShadowedText(g, s, i - g.getFont().stringWidth(s) / 2, j - fontHeight / 2, k);
    }

    public void drawHighlight(Graphics g)
    {
        int i = getPosX(activePlayerIndex) - getCameraX();
        int j = getPosY(activePlayerIndex) - getCameraY() + cellHeight;
        int k = i + (cellWidth - widthOf(65)) / 2;
        // The highlight is centred on the cell horizontally and straddles its bottom edge.
        int l = j - heightOf(65) / 2;
        setClipTop(g);
        drawSprite(g, ballImage, spriteData, 65, k, l);
    }

    public void drawTrickBars(Graphics g)
    {
        int i = 58;
        setClipTop(g);
        // 64 particle slots, positions in the same 7-bit fixed point as the units.
        for(int j = 0; j < 64; j++)
            if(particleActive[j])
            {
                int l = (particleX[j] >> 7) - getCameraX();
                int i1 = (particleY[j] >> 7) - getCameraY();
                g.setColor(192, 0, 0);
                g.fillRect(l, i1, 2, 2);
            }

        setClipTop(g);
        int k = maxEnergy[duelCards[0]];
        int i1 = energy[duelCards[0]];
        int l1 = 9;
        int i2 = (88 - i) / 2;
        int i3 = 2;
        int j3;
        // Any positive energy shows at least 1 pixel, e.g. 1 of 100 gives 58/100 = 0, raised to 1;
        // maxEnergy of both duel cards must be non-zero.
        if((j3 = i * i1 / k) < 1 && i1 > 0)
            j3 = 1;
        g.setColor(0, 0, 0);
        g.fillRect(i2 - 1, i3 - 1, i + 2, l1 + 2);
        setBarColor(g, duelCards[0]);
        g.fillRect(i2, i3, j3, l1);
        setClipTop(g);
        int k2 = maxEnergy[duelCards[1]];
        int l2 = energy[duelCards[1]];
        // The right bar starts 88 pixels after the left one, at 103, and fills from its right end.
        int i5 = i2 + 88;
        int i4;
        if((i4 = i * l2 / k2) < 1 && l2 > 0)
            i4 = 1;
        int j5 = i - i4;
        g.setColor(0, 0, 0);
        g.fillRect(i5 - 1, i3 - 1, i + 2, l1 + 2);
        setBarColor(g, duelCards[1]);
        g.fillRect(i5 + j5, i3, i - j5, l1);
        // Sprite 74 is a strip of 8 icons; barFillA and barFillB pick the icon.
        int j4 = widthOf(74) / 8;
        int l6 = heightOf(74);
        setClipFull(g);
        int k4 = (88 - i) / 2;
        // The icons sit 4 pixels below the 9-pixel bars.
        int k1 = 2 + l1 + 4;
        setClipTop(g);
        drawUnitParts(g, ballImage, spriteData, 74, k4, k1, barFillA * j4, 0, j4, l6);
        int l3 = k4 + 88 + i - j4;
        setClipTop(g);
        drawUnitParts(g, ballImage, spriteData, 74, l3, k1, barFillB * j4, 0, j4, l6);
        setClipBottom(g);
    }

    public void setBarColor(Graphics g, int i)
    {
        int j = energy[i];
        int k = maxEnergy[i];
        // Below a third of the maximum is red, below two thirds yellow, else green, e.g. with 90:
        // under 30 red, under 60 yellow.
        if(j < k / 3)
        {
            g.setColor(255, 0, 0);
            return;
        }
        if(j < 2 * k / 3)
        {
            g.setColor(255, 255, 0);
            return;
        }
        g.setColor(0, 255, 0);
    }

}

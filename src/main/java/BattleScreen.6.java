import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen extends GameScreen {
    private Image background = null;
    private int bottomY;
    private boolean paused = false;
    private int focusIndex;
    private int originX;

    private int barFillA;
    private int barFillB;
    private int coins2;
    private int[] positions;
    private Image ballImage = null;
    private Image digitsImage = null;
    private boolean finished = false;
    private boolean leftWon;
    private boolean ended;
    private GameState game;
    private int[] history = new int[100];
    private int boxX;
    private int boxY;

    // Map/animation arrays used by painting
    private short[] playerSprites = null;
    private short[] ballYs = null;
    private short[] animFrames2 = null;
    private short[] ballAnimFrames = null;
    private short[] animFrames = null;
    private short[] clipsE = null;
    private short[] altTable = null;

    private int animTime = 0;
    private int fontHeight;
    private boolean hasRedCard = false;

    // Scroll and drag helpers
    private int cameraXRaw;
    private int cameraYRaw;
    private int dragX;
    private int dragY;
    private int cardX;
    private int cardY;
    private int[] duelCards;

    // Sprite metrics
    private int blockWidth;
    private int ballWidth;
    private int ballHeight;

    private int bidTotal;
    private int dealPhase;
    private boolean aiActive;
    private int activePlayer;
    private int boostTimer;

    private int gameState;

    private int clickCount;
    private int bonusA;
    private int bonusB2;
    private int[] laneIndex;
    private int[] gold;
    private int[] energy;
    private int[] angle;
    private int[] facing;
    private int[] playerPassTimer;
    private int[] cardStates;
    private int[] ballControl;
    private int cellWidth;
    private int cellHeight;
    private boolean[] enabled;
    private int[] hazardX;
    private int[] hazardY;
    private boolean[] alive;
    private boolean[] blocked;

    public void paintSprites(Graphics g)
    {
        int B = 4;
        for (int i = 0; i < B; i++)
        {
            if (enabled[i])
            {
                int wPerFrame = widthOf(75)/6;
                int hPerFrame = heightOf(75)/2;
                int x = hazardX[i] - getCameraX();
                int y = hazardY[i] - getCameraY();
                // Quick culling check before draw
                if (isInsideView(x, y, wPerFrame, hPerFrame))
                {
                    // The hazard sheet is 6 frames wide and 2 rows tall. The frame stays in 0..5
                    // only while animTime is below 2000.
                    int frame = (animTime*6/2000);
                    // Hazards 0 and 1 use the first row, 2 and 3 the second.
                    int animIndRow = 0;
                    if (i >= 2)
                        animIndRow = 1;

                    int drawLeft = x - wPerFrame/2;
                    int drawTop = y - heightOf(8)/2;
                    setClipTop(g);
                    // Sprite 8 is centred on the hazard point and drawn before the body, so the
                    // body sprite 75 overlaps it.
                    drawSpriteCropped(g, ballImage, playerSprites, 8, drawLeft, drawTop, frame*wPerFrame, 0, wPerFrame, heightOf(8));

                    drawLeft = x - wPerFrame/2;
                    drawTop = y - hPerFrame*3/2;
                    setClipTop(g);

                    drawSpriteCropped(g, ballImage, playerSprites, 75, drawLeft, drawTop, frame*wPerFrame, animIndRow*hPerFrame, wPerFrame, hPerFrame);
                }
            }
        }
    }

    public void paintMarker(Graphics g)
    {
        if (gameState != 2)
        {
            int yOff = 0;
            int sprite = ballWidth;
            int spriteH = ballHeight;
            int imageIdx = 0;
            int ballX;
            int ballY;
            if (aiActive)
            {
                ballX = getPosX(activePlayer) - getCameraX() - ballWidth/2;
                ballY = getPosY(activePlayer) - getCameraY() - ballHeight/2;
                // cardStates 0..7 each place the marker at a fixed fraction of the player's cell.
                // Any other value leaves it at the cell's top-left less half the ball size.
                switch(cardStates[activePlayer]) {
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
                // The ball is lifted by bidTotal*cellHeight/70000, capped at one cell. Example:
                // bidTotal 35000 and cellHeight 24 give a 12 px lift. Above 20000 and 40000 the
                // larger sprites 1 and 2 are used.
                yOff = (bidTotal*cellHeight)/70000;
                if (yOff > cellHeight)
                    yOff = cellHeight;
                ballX = getBallX() - getCameraX();
                ballY = getBallY() - getCameraY();
                if (bidTotal > 2*20000)
                    imageIdx = 2;
                else if (bidTotal > 20000)
                    imageIdx = 1;
            }

            if (isInsideView(ballX, ballY, spriteH, sprite))
            {
                // The shadow is offset 2 px and ignores yOff, so it stays on the ground while the
                // ball rises. It is drawn first so the ball covers it.
                int dropShadowX = 2 + ballX - (widthOf(3) - sprite) / 2 ;
                int dropShadowY = ballY + 2 - (heightOf(3) - spriteH) / 2 ;

                // Paint drop shadow
                setClipTop(g);
                drawSprite(g, ballImage, playerSprites, 3, dropShadowX, dropShadowY);

                int ballImageX = ballX - (widthOf(imageIdx) - sprite) / 2 ;
                int ballImageY = ballY - yOff - (heightOf(imageIdx) - spriteH) / 2 ;
                setClipTop(g);
                drawSprite(g, ballImage, playerSprites, imageIdx, ballImageX, ballImageY);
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
        // Only the two top map rows are drawn here. Six 32-px columns cover the 176 view unless
        // the offset exceeds 16 px, which adds a seventh.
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
                    // Row 0 uses sprites 7..9 repeating, with 13 in columns 3 and 4. Row 1 uses
                    // 10..12, but columns 3 and 4 are plain fills, and column 3 adds a black
                    // stepped edge.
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
                        // Wall pieces start at sprite 77, the same base that paintTile uses.
                        drawSprite(g, ballImage, playerSprites, wallInd+77+0, drawX, drawY);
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
     * m 0 selects the first palette and any other m the second. A team value outside 0..7 leaves
     * the current colour unchanged.
     */
    public void setTeamColor(Graphics g, int i, int m)
    {
        int teamColorA = barFillA, teamColorB = barFillB;
        int colorTeam;
        if (getTeam(i) == 0)
            colorTeam = teamColorA;
        else
            colorTeam = teamColorB;

        if (m == 0)
        {
            switch (colorTeam)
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
            switch (colorTeam)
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
     * Players 0..3 take their shade from barFillA and 4 and up from barFillB. Example: i=5,
     * barFillB=2 gives (1+2)*9%5 = 2. m brightens by 40 per step. Graphics.setColor rejects
     * components over 255, so case 4 needs m <= 2. A negative index or team leaves the colour
     * unchanged.
     */
    public void setShadeColor(Graphics g, int i, int m)
    {
        int shade;
        if (i >= 4)
            shade = ((i-4) + barFillB) * 9 % 5;
        else
            shade = (i + barFillA) * 9 % 5;

        int n = m*40;
        switch(shade)
        {
            case 0:
                g.setColor(n, n, n);
                break;
            case 1:
                g.setColor(255, n, n);
                break;
            case 2:
                g.setColor(255, 255, 21+n);
                break;
            case 3:
                g.setColor(168, 56, 0);
                break;
            case 4:
                g.setColor(242, 142+n, n/2);
                break;
        }
    }

    /**
     * Takes world-space corners, not sizes. It clips them to the 176 x bottomY view and draws
     * nothing when the clipped area is empty.
     */
    public void fillRectColor(Graphics g, int x1, int y1, int x2, int y2, int r, int gr, int b)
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
        // From here drawWidth and drawHeight stop being right/bottom edges and become sizes.
        drawWidth -= drawX;
        drawHeight -= drawY;
        if (drawWidth > 0 && drawHeight > 0)
        {
            setClipTop(g);
            g.setColor(r, gr, b);
            g.fillRect(drawX, drawY, drawWidth, drawHeight);
        }
    }

    /**
     * x and y are map cells of 32 px, and f counts from sprite 77.
     */
    public void paintTile(Graphics g, int x, int y, int f)
    {
        int c = 6+71+f;
        int x1 = x*2*16;
        int y1 = y*2*16;
        int xOff = x1 - getCameraX();
        int yOff = y1 - getCameraY();
        setClipTop(g);
        drawSpriteClipped(g, ballImage, playerSprites, c, xOff, yOff, 2*16, 2*16);
    }

    public void paintFences(Graphics g)
    {
        int x1 = 0, y1 = 16*4;
        int x2 = 2*32, y2 = 16*32;
        int r = 90, gr = 100, b = 110;
        fillRectColor(g, x1, y1, x2, y2, r, gr, b);

        x1 = 16*4;
        y1 = 16*4;
        x2 = 5*16;
        y2 = 10*16;
        fillRectColor(g, x1, y1, x2, y2, r, gr, b);
    }

    /**
     * Each bar is given as origin plus size and passed on as corners. y1 += 64 depends on the 61
     * set just above, giving 125.
     */
    public void paintBorders(Graphics g)
    {
        int r = 2*101, gr = 2*102, b = 2*104;

        int x1 = 0, y1 = 270;
        int x2 = 96, y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 160;
        y1 = 270;
        x2 = 96;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 3*32;
        y1 = 61;
        x2 = 1*32 + 2*16;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32;
        y1 += 64;
        x2 = 4*32;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32;
        y1 = 64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32 + 4*32;
        y1 = 64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 3*32;
        y1 = 477;
        x2 = 1*32 + 2*16;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32;
        y1 = 477-64;
        x2 = 4*32;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32;
        y1 = 477-64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);

        x1 = 2*32+4*32;
        y1 = 477-64;
        x2 = 3;
        y2 = 2*32;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, r, gr, b);
    }

    /**
     * Order sets overlap: wall, wall row tiles, fences, borders, then single tiles on top.
     */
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

        // Rows are drawn only in the band 13..14 and columns 3 and 4 are skipped. Row 13 takes
        // tile 14 and row 14 takes tile 15.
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
        // y1 builds on the previous value: 416 becomes 418, then 434, and the sprite 70 below is
        // placed at that final 434.
        y1 += 2;
        x2 = 64;
        y2 = 3;
        fillRectColor(g, x1, y1, x1+x2, y1+y2, 0, 0, 0);

        x1 = 96;
        y1 += 16;
        x2 = 64;
        y2 = 2;

        fillRectColor(g, x1, y1, x1+x2, y1+y2, 0, 0, 0);

        // Centres sprite 70 on the left edge of column 7 (x 224).
        int drawX = 7*2*16-widthOf(70)/2 - getCameraX();
        int drawY = y1 - getCameraY();
        if (isInsideView(drawX, drawY, widthOf(70), heightOf(70)))
            drawSprite(g, ballImage, playerSprites, 70, drawX, drawY);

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

        // Grass sprites span two 32-px rows, so the loop steps by 2 from an even row. When the top
        // row is odd it starts one row higher (offs 32) and runs one row further.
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
                    // The pair starting at row 12 is cut to 32 px so grass stops at row 13.
                    if (v-topCellY%2 == 12)
                        drawHeight = 32;
                    if (leftCellX <= 0)
                    {
                        // Paint left edge of grass
                        int drawX = 0 - offsetX;
                        int drawWidth = widthOf(72);

                        setClipTop(g);
                        drawSpriteClipped(g, ballImage, playerSprites, 72, drawX, drawY, drawWidth, drawHeight);
                    }
                    if (numCols >= 8)
                    {
                        // Paint right edge of grass
                        int drawWidth = widthOf(73);
                        // Right-aligns sprite 73 with the right edge of column 7.
                        int drawX = (7-leftCellX)*2*16 - offsetX + 2*16 - drawWidth;

                        setClipTop(g);
                        drawSpriteClipped(g, ballImage, playerSprites, 73, drawX, drawY, drawWidth, drawHeight);
                    }
                }
            }
        }
    }

    public void paintHud(Graphics g)
    {
        if (!finished)
        {
            paintSky(g);
            finished = true;
        }

        drawPowerBar(g);

        if (originX == 0)
        {
            if (background != null && digitsImage != null)
            {
                // One glyph of a 9-glyph digit strip.
                int scoreWidth = digitsImage.getWidth()/9;
                int scoreHeight = digitsImage.getHeight();

                int bgWidth = background.getWidth();
                int bgHeight = background.getHeight();

                int x, y;
                x = 44 - scoreWidth/2;
                y = (182-scoreHeight)/2;
                useSmallFont(g);
                // barFillB below 2 picks string 55, 2..4 picks 56, and 5 and up picks 57.
                int computerDepth = (barFillB < 2) ? 0 :  ((barFillB < 5) ? 1 : 2);

                // Draw team label
                setClipFull(g);
                int ox = x;
                int oy = y - fontHeight - 2;
                drawShadowedText(g, loadString(barFillA), ox, oy, 0);

                // Team icon A
                drawShirtIcon(g, x, y, barFillA);

                // Team Icon B
                x = 132 - scoreWidth/2;
                setClipFull(g);
                drawShirtIcon(g, x, y, barFillB);

                // Draw team B label
                setClipFull(g);
                int tx = 132 + scoreWidth/2 - g.getFont().stringWidth(loadString(barFillB));
                int ty = y + scoreHeight + 2;
                drawShadowedText(g, loadString(barFillB), tx, ty, 0);

                // Draw depth text
                setClipFull(g);
                int ox2 = 132 + scoreWidth/2 - g.getFont().stringWidth(loadString(55+computerDepth));
                int oy2 = ty + fontHeight;
                drawShadowedText(g, loadString(55+computerDepth), ox2, oy2, 0);

                // Draw background
                setClipFull(g);
                int by = (182-bgHeight)/2;
                int bx = (176-bgWidth)/2;
                // 20 is TOP|LEFT. The background is drawn last, centred in the 176 x 182 panel.
                g.drawImage(background, bx, by, 20);
            }
        }
     }

    public void paintSky(Graphics g)
    {
        setClipFull(g);
        g.setColor(243, 152, 24);
        g.fillRect(0, 0, 176, 182);

        for (int z = 0; z < 3; z++)
        {
            // Three stripes narrowing from left to right. The widths are 17, 11 and 5 px at x 6,
            // 31 and 56.
            int w = (3 - z)*176/10/3;
            int x = 14 + z*176/8 - w/2;
            int y = 2;
            int h = 180-2;
            switch (z) {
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

    /**
     * Limits the view to x 0..80 (a 256-wide map less the 176 view) and y 0..512-bottomY. If
     * bottomY exceeds 512 the second Y test wins and the camera Y ends negative.
     */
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
     * Camera position is kept in fixed point with 7 fractional bits (target cardX is stored as
     * cardX<<7). Drag acts as a velocity that grows by accel*ms/10 per call and is capped at
     * velocityLimit. Example: accel 80 and 50 ms add 400 per call, and at the 3600 cap one call
     * moves 3600*50*32/24/192 = 1250 raw, a little under 10 px.
     */
    private void updateCamera(int milliDelta){
        int cameraTargetX, cameraTargetY;
        int velocityLimit = 3600;
        int accel = 80;

        boolean snapToCenter = false;
        if (gameState == 2 || gameState == 1)
        {
            // While two cards face off, the view centres between them, half a cell higher.
            cameraTargetX = (centerX(duelCards[0])+centerX(duelCards[1]))/2;
            cameraTargetY = (centerY(duelCards[0])+centerY(duelCards[1]))/2 - cellHeight/2;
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

            if (aiActive)
            {
                // A home-team player under AI control halves the speed cap to 1800 and lowers
                // accel to 30.
                if (isHomeTeam(activePlayer))
                {
                    // Slow the camera down
                    velocityLimit /= 2;
                    accel = 30;
                }
            }
        }

        // States 2, 6 and 3 jump straight to the target with no easing; the drag values are left
        // as they were.
        if (gameState == 2 || gameState == 6 || gameState == 3)
            snapToCenter = true;

        // Targets are world points, turned here into the top-left of a 176-wide view and a
        // bottomY-tall view.
        cardX = cameraTargetX - 88;
        cardY = cameraTargetY - bottomY/2;

        if (snapToCenter)
        {
            cameraXRaw = cardX<<7;
            cameraYRaw = cardY<<7;
        }
        else
        {

            if (getCameraX() < cardX)
                dragX += (accel*milliDelta/10);
            if (getCameraX() > cardX)
                dragX -= (accel*milliDelta/10);
            if (getCameraY() < cardY)
                dragY += (accel*milliDelta/10);
            if (getCameraY() > cardY)
                dragY -= (accel*milliDelta/10);

            if (dragX > velocityLimit)
                dragX = velocityLimit;
            if (dragX < -velocityLimit)
                dragX = -velocityLimit;
            if (dragY > velocityLimit)
                dragY = velocityLimit;
            if (dragY < -velocityLimit)
                dragY = -velocityLimit;

            if (dragX > 0 && getCameraX() < cardX)
            {
                // Moves only while drag points toward the target, and snaps to it on overshoot so
                // the camera never passes cardX. dragX*milliDelta*32 overflows int once milliDelta
                // exceeds about 18600 ms at the 3600 cap.
                cameraXRaw += (dragX*milliDelta*32/24) / 192;
                if (getCameraX() > cardX)
                    cameraXRaw = cardX<<7;
            }
            else if (dragX < 0 && getCameraX() > cardX)
            {
                cameraXRaw += (dragX*milliDelta*32/24) / 192;
                if (getCameraX() < cardX)
                    cameraXRaw = cardX<<7;
            }
            if (dragY > 0 && getCameraY() < cardY)
            {
                cameraYRaw += (dragY*milliDelta*32/24) / 192;
                if (getCameraY() > cardY)
                    cameraYRaw = cardY<<7;
            }
            else if (dragY < 0 && getCameraY() > cardY)
            {
                cameraYRaw += (dragY*milliDelta*32/24) / 192;
                if (getCameraY() < cardY)
                    cameraYRaw = cardY<<7;
            }
        }
        clampScroll();
    }

    /**
     * Integer.MIN_VALUE comes back unchanged and still negative.
     */
    private int absValue(int n) {
        if (n < 0)
            return -n;
        else
            return n;
    }

    /**
     * Same test as isFree, plus the bonusB2 restriction.
     */
    private boolean canAct(int player)
    {
        boolean won = false;
        boolean isNear = isNear(player);
        // A player is blocked only when they hold clickCount and bonusA is nonzero.
        boolean isFree = clickCount != player || bonusA == 0;
        if (isNear && isFree)
        {
            // With bonusB2 set, only slot 0 may act, and only on a winning roll
            if (bonusB2 != 0)
            {
                if (getSlot(player) == 0 &&
                    randomInt(4) > 0)
                {
                    won = true;
                }
                else
                    won = false;
            }
            else
                won = true;
        }
        return won;
    }

    private boolean isFree(int player){
        boolean isNear = isNear(player);
        boolean isFree = clickCount != player || bonusA == 0;

        return isNear && isFree;
    }

    /**
     * Compares the ball centre with a point halfway across the player's cell and three-quarters
     * down it. Example: cellWidth 24 and ballWidth 8 require dx under 8. Both limits are strict.
     */
    private boolean isNear(int player) {
        int ballLeft = getBallX() + ballWidth/2;
        int ballTop = getBallY() + ballHeight/2;

        int centreX = getPosX(player) + cellWidth/2;
        int centreY = getPosY(player) + 3*cellHeight/4;

        int dx = absValue(ballLeft - centreX);
        int dy = absValue(ballTop - centreY);
        return (dx < (cellWidth+ballWidth)/4 && dy < (cellHeight+ballHeight)/3);
    }
}

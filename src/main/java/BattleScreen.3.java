import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Ottelunäkymä: valikot, tulosnäyttö, paitojen valinta ja kentän alustus.
 */

public class BattleScreen extends GameScreen {

	private GameState gameState;

	private boolean cancelled = false;

	private boolean halted = false;

	private boolean active;

	/** Tilamuuttuja, -1 = ei tilaa. */
	private int phase = -1;

	private int frame = 0;

	/** Tila, johon viimeksi siirryttiin. */
	private int originX;

	/** Pelin moodi: 0 tai 1, valitaan valikosta. */
	private int gameMode;

	private boolean finished = false;
	private int barFillA;
	private int barFillB;
	private int chargeLevel;
	private boolean leftWon;
	private boolean rightWon;
	private boolean ended;
	private int boxX;
	private int boxY;

	/** Jos true, tekstialuetta ei täytetä uudelleen. */
	private boolean paused = false;

	private short[] playerSprites = null;
	private short[] ballYs = null;
	private short[] animFrames2 = null;
	private short[] ballAnimFrames = null;
	private short[] animFrames = null;
	private short[] altTable = null;

	private int animTime = 0;
	private int heldTime;
	private int cellSize;
	private boolean hasRedCard = false;
	private int formation;
	private int kickCount;
	private int currentLevel;
	private int[] duelCards;
	private int activeCount;
	private boolean[] canAttack;
	private boolean[] changeFlags;
	private int aniMode;
	private int ballWidth;
	private int ballHeight;
	private boolean aiActive;
	private int cpuLevel;
	private int ballOwner;
	private int[] playerBest;
	private int[] playerY;
	private int[] laneIndex;
	private int[] facing2;
	private int[] cooldown;
	private int[] gold;
	private int[] energy;
	private int[] angle;
	private int[] delay;
	private int[] facing;
	private int[] cardRanks;
	private int[] playerPassTimer;
	private int[] cardStates;
	private boolean[] activeFlag;
	private int[] angles;
	private int[] ballControl;
	private int[] slotWeight;
	private int[] playerTarget;
	private boolean[] dismissed;

	/** Ruudun leveys */
	private int cellWidth;

	/** Ruudun korkeus */
	private int cellHeight;

	private int[] eventTimers;
	private int aiDelay;
	private int kickerIndex;
	private boolean debugView = false;
	private boolean[] enabled;
	private boolean[] alive;
	private int goalsAgainst;
	private int coins2;
	private int bonus;
	private int bonusB;
	private int points;

	/** Tilanne: indeksi 0 ja 1 */
	private int[] bidValues;

	private int battleState;
	private int coins;
	private int clockTicks;
	private int clockAccumulator;
	private int frameCounter;

	// Kuvat
	private Image imgBackground = null;
	private Image background = null;
	private Image ballImage = null;
	private Image digitsImage = null;
	private Image[] playerImages;
	private Image[] cupIcons;

	private int activePlayerIndex = 0;
	private List menuList = null;
	public static Command okCommand;
	private int[] teamStrength;
	private int[] handXs;

	public void spawnPlayers(int targetIndex, int activeIndex, int matchValue) {
		int cardDim;
		int slotStart;
		int slotEnd;

		// Scales matchValue to 3..8 slots. A matchValue of 17 gives 4, and anything under 13 gives
		// the minimum of 3.
		cardDim = 8 * matchValue / 34;

		if (cardDim > 8) {
			cardDim = 8;
		} else if (cardDim<3) {
			cardDim = 3;
		}

		cooldown[activeIndex] = 60 * 5;

		// Jokaisella pelaajalla on 8 paikan lohko
		slotStart = (activeIndex << 3 << 3) / 8;
		slotEnd = slotStart + cardDim;

		for (int c = slotStart; c < slotEnd; c++) {
			angles[c] = playerBest[activeIndex] + (cellWidth / 2 << 7);
			ballControl[c] = playerY[activeIndex] + (cellHeight / 6 << 7);
			// With matchValue 26 and a random part of 0, the weight is 30 * 1500 / 30 = 1500. Team
			// 0 gets the negated value.
			slotWeight[c] = (matchValue + 4) * (1500 + randomInt(1500)) / 30;

			if (getTeam(activeIndex) == 0) {
				slotWeight[c] =- slotWeight[c];
			}

			playerTarget[c] =- randomInt(2000) + 500;
			activeFlag[c] = true;
		}
	}

	public synchronized void drawState(Graphics g) {

		// Phases 2 to 4 show a List instead of the canvas, so nothing is drawn for them here.
		switch (phase) {
		case 0:
			drawScreen(g);
			break;

		case 1:
			paintHud(g);
			break;

		case 5:
			drawSelectMenu(g);
			break;

		case 6:
			drawShirtPicker(g);
			break;

		case 7:
			drawStatsScreen(g);
			break;

		case 8:
			drawConfirmScreen(g);
			break;
		}
	}

	public String getString(int theIndex) {
		return super.midlet.getString(theIndex);
	}

	public String loadString(int theIndex) {
		System.out.println("Try to load stringResource " + theIndex);
		return GameMIDlet.getResourceString(theIndex);
	}

	public void drawSelectMenu(Graphics g) {
		int titleHeight = getHeaderHeight();
		int footerHeight = 6;
		int buttonMargin = 4;

		// While paused, the text set earlier is kept and only repainted.
		if (!paused) {
			int top = titleHeight + buttonMargin;
			int bottom = 182 - titleHeight - footerHeight - buttonMargin;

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

	public void drawConfirmScreen(Graphics g) {
		int titleHeight = getHeaderHeight();
		int footerHeight = 6;
		int buttonMargin = 4;

		if (!paused) {
			int top = titleHeight + buttonMargin;
			int bottom = 182 - titleHeight - footerHeight - buttonMargin;

			useSmallFont(g);
			setTextArea(g, 0, top, 176, 182 - titleHeight - footerHeight, false);

			setText(loadString(38), 2);
		}

		setClipFull(g);
		drawPanel(g, loadString(37));
		paintText(g);
	}

	public void drawStatsScreen(Graphics g) {
		int titleHeight = getHeaderHeight();

		if (leftWon) {
			drawPanel(g, loadString(14));
		} else {
			drawPanel(g, loadString(15));
		}

		setClipFull(g);

		if (!paused) {
			int factor = 0;
			int sum = 0;
			int top = titleHeight + 4;
			int bottom = 182 - titleHeight - 6;

			useSmallFont(g);
			setTextArea(g, 0, top, 176, bottom, false);

			setText(bidValues[0] + "-" + bidValues[1], 2);

			// Pisterivit; rivi 5 on summa
			for (int c = 0; c < 6; c++) {

				// Mode 1 shows rows 1, 2, 3 and 5. Mode 0 shows every row, except row 4 when the
				// left side did not win.
				if (!(gameMode == 1 && c != 0 && c != 4 || gameMode == 0 && (c != 4 || leftWon))) {
					continue;
				}

				switch (c) {

				case 0:
					factor = goalsAgainst;
					break;

				case 1:
					factor = points;
					break;

				case 2:
					factor = bonus;
					break;

				case 3:
					factor = bonusB;
					break;

				// A left win is worth 1000, or 1500 when countFor(1) is 0.
				case 4:
					if (leftWon) {
						factor = 1000;

						if (countFor(1) == 0) {
							factor = factor + 500;
						}
					}

					break;

				// Row 5 prints the sum of the rows shown before it and writes that sum into
				// goalsAgainst.
				case 5:
					goalsAgainst = sum;
					factor = sum;
					break;
				}

				if (c < 5) {
					sum = sum + factor;
				}

				setText(loadString(29 + c) + ": " + factor + loadString(35), 0);
			}

			if (gameMode == 0 && hasRedCard) {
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

	public void drawFullImage(Graphics g, Image theImage) {
		g.drawImage(theImage, 0, 0, Graphics.LEFT | Graphics.TOP);
	}

	public int getHeaderHeight() {
		return 30;
	}

	public void drawTitle(Graphics g, String theTitle) {
		int textHeight = getHeaderHeight() / 2 + 2;
		useNormalFont(g);
		drawCenteredText(g, theTitle, 88, textHeight, 0);
	}

	public void drawPanel(Graphics g, String theTitle) {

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
			// Over the 30 rows, red runs from 255 to 191 and green from 255 to 99. titleHeight
			// must exceed 1 to avoid dividing by zero.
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
			// The stripes are 17, 11 and 5 pixels wide, starting at x 6, 31 and 56.
			lineWidth = (3-c) * 176 / 10 / 3;
			lineHeight = bodyHeight - 4;
			lineStartX = 6 + 8 + c * 176 / 8 - lineWidth / 2;
			g.setColor(0, 208-16*c, 255-8*c);
			g.fillRect(lineStartX, titleHeight + 4 + 2, lineWidth, lineHeight);
		}

		// The background image and the title are drawn after the fill, so they sit on top of it.
		drawFullImage(g, imgBackground);
		drawTitle(g, theTitle);
	}

	public void drawShirtPicker(Graphics g){

		int buttonHeight = getHeaderHeight();
		int k;
		int icon_offset_width = digitsImage.getWidth() / 9;
		int icon_offset_height = digitsImage.getHeight();
		int img_width = background.getWidth();
		int img_height = background.getHeight();
		drawPanel(g, loadString(10));
		setClipFull(g);

		int startX = 88 - img_width - icon_offset_width - 2 - 2;
		int startY = buttonHeight + (182 - buttonHeight - img_height) / 2 - icon_offset_height - 4;

		if (startX < 0) {
			startX = 0;
		}

		if (startY < buttonHeight) {
			startY = buttonHeight;
		}

		drawShirtIcon(g, startX, startY, barFillA);

		setClipFull(g);
		g.drawImage(background, startX + icon_offset_width + 2, startY + icon_offset_height + 2, Graphics.LEFT | Graphics.TOP);

		// Muiden ikonien rivi alkaa VS-kuvan oikeasta alakulmasta
		int offsetX = startX + icon_offset_width + 2 + img_width + 2;
		int offsetY = startY + icon_offset_height + 2 + img_height + 2;
		g.setClip(0, buttonHeight + 4, 176, 182 - buttonHeight - 4);

		for (k = 0; k < 7; k++) {

			int spriteIndex = k;
			// aiDelay is measured in thousandths of an icon step. Icon k sits at the VS corner
			// when aiDelay is 1000 * k, and it moves one step left and down for each further 1000.
			int x1 = offsetX - (icon_offset_width + 2) * (aiDelay - 1000 * k) / 1000;
			int y1 = offsetY + (icon_offset_height + 2) * (aiDelay - 1000 * k) / 1000;

			// Valittu paita ohitetaan
			if (barFillA <= k)
			{
				spriteIndex = k + 1;
			}

			// drawShirtIcon narrows the clip with clipRect, so the clip is reset before every
			// icon.
			g.setClip(0, buttonHeight + 4, 176, 182 - buttonHeight - 4);
			drawShirtIcon(g, x1, y1, spriteIndex);

			if (k < kickerIndex) {
				g.setClip(0, buttonHeight + 4, 176, 182 - buttonHeight - 4);
				// Frame 8 of the sheet is drawn over the icons whose k is below kickerIndex.
				drawShirtIcon(g, x1, y1, 8);
			}
		}
	}

	public void drawShirtIcon(Graphics g, int theMapX, int theMapY, int theIconIndex){
		int iconSize = digitsImage.getWidth() / 9;
		// The sheet holds 9 frames side by side, and shifting it left by iconSize * index shows
		// that frame. clipRect only narrows the current clip, so callers set the clip first.
		g.clipRect(theMapX, theMapY, iconSize, digitsImage.getHeight());
		g.drawImage (digitsImage, theMapX - iconSize * theIconIndex, theMapY, Graphics.LEFT | Graphics.TOP);
	}

	public void decreaseProgress(int direction){
		aiDelay = aiDelay - direction;
		// Keeps aiDelay at or above 1000 * kickerIndex. There is no upper limit.
		if(aiDelay < 1000 * kickerIndex){
			aiDelay = 1000 * kickerIndex;
		}
	}

	public void releaseImages (int thePreviousState) {
		switch (thePreviousState) {

		case 0:
			ballImage = null;
			break;

		// States 2 to 4 show a List, so leaving them puts this canvas back on the display.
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
			imgBackground = null;
			break;

		case 6:
			digitsImage = null;
			imgBackground = null;
			background = null;
			break;

		case 7:
			imgBackground = null;
			break;

		default:
			break;
		}
	}

	public void setState(int theNewState){
		// Captured before phase is overwritten, so releaseImages frees what the state being left
		// used.
		int originBackup = phase;

		frame = 0;
		finished = false;
		paused = false;

		// Phase 1 draws the HUD while the requested state waits in originX.
		phase = 1;
		originX = theNewState;
		chargeLevel = 0;

		if (theNewState == 5) {
			active = true;
			debugView = false;
		}

		releaseImages (originBackup);
	}

	public void initFight() {
		// Reunan leveys kentän koordinaateissa
		int margin = 32 * (176 / cellSize) / 2;

		formation = 0;
		kickCount = 0;
		currentLevel = 0;

		for (int c = 0; c < 64; c++) {
			activeFlag[c] =false;
		}

		for (int c = 0; c < 2; c++) {
			eventTimers[c] = 0;
		}

		for (int c = 0; c < 8; c++) {
			laneIndex[c] = 0;
			changeFlags[c] = false;
			canAttack[c] = false;
			gold[c] = 0;
			cooldown[c] = 0;
		}

		activePlayerIndex = duelCards[0];
		// Positions keep 7 fraction bits, since << 7 multiplies by 128. The partner stands 2/3 of
		// a cell to the right: with cellWidth 35 that is 23 << 7 = 2944.
		playerBest[duelCards[1]] = playerBest[duelCards[0]] + (2*cellWidth / 3 << 7);
		playerY[duelCards[1]] = playerY[duelCards[0]];
		cardStates[duelCards[0]] = 2;
		cardStates[duelCards[1]] = 6;
		cardRanks[duelCards[0]] = 0;
		cardRanks[duelCards[1]] = 0;

		// Pidetään aloittava pari kentän sisällä
		if (getPosX(duelCards[0]) < margin) {
			playerBest[duelCards[0]] = margin << 7;
			playerBest[duelCards[1]] = playerBest[duelCards[0]] + (2 * cellWidth / 3 << 7);
		}

		if (getPosX(duelCards[1]) > 256 - margin) {
			playerBest[duelCards[1]] = 256 - margin << 7;
			playerBest[duelCards[0]] = playerBest[duelCards[1]] - (2 * cellWidth / 3 << 7);
		}

		// The starting pair shares one row, clamped to 128..352.
		if (getPosY(duelCards[0]) < 128) {
			playerY[duelCards[0]] = 128 << 7;
			playerY[duelCards[1]] = 128 << 7;
		}

		if (getPosY(duelCards[0]) > 352) {
			playerY[duelCards[0]] = 352 << 7;
			playerY[duelCards[1]] = 352 << 7;
		}

		// Sijoitellaan hahmot
		int startX = playerBest[duelCards[0]] - (3*cellWidth << 7);
		int startY = playerY[duelCards[0]];

		if (startX < (32 << 7)) {
			startX = 32 << 7;
		}

		int endX;
		int endY;
		int indexB;
		int indexA;

		for (int c = 2; c < activeCount; c = c + 2) {

			indexA = duelCards[c];
			indexB = duelCards[c+1];

			endX = startX;
			endY = startY;

			if (c==4) {
				playerY[indexA] = endY + (2*cellHeight << 7);
				playerY[indexB] = playerY[indexA];
				playerBest[indexA] = endX + cellWidth;
				playerBest[indexB] = playerBest[indexA] + (2 * cellWidth / 3 << 7);
				continue;
			} else if (c==2) {

				endX = startX + (cellWidth << 2 << 7);
				endY = startY - ((5*cellHeight) / 4 << 7);

			} else {

				endX = startX + ((3 * cellWidth / 2) << 7);
				endY = startY - ((3 * cellHeight / 4) << 7);
			}

			playerY[indexA] = endY + (3*cellHeight)/2;
			playerY[indexB] = playerY[indexA];
			playerBest[indexA] = endX;
			playerBest[indexB] = playerBest[indexA] + (2*cellWidth/3 << 7);
		}

		int t;
		int u;

		// Sijoitellaan muut pelaajat, jotka eivät ole aloitusparien joukossa
		for (int c = 0; c < 4; c++) {

			t = 0;
			gold[c] = 0;

			for (int d = 0; d < activeCount && t == 0; d++) {
				if (c == duelCards[d]) {
					t = 1;
				}
			}

			if (t == 0) {
				playerY[c] = startY + ((3*cellHeight)/2 + randomInt(cellHeight) << 7);
				playerBest[c] = startX + (randomInt(cellWidth) << 7);
				cardStates[c] = 0;
				clampPosition(c);
			}

			u = 0;

			for (int d = 0; d < activeCount && u == 0; d++) {
				if ((c+4) == duelCards[d]) {
					u = 1;
				}
			}

			if (u == 0) {
				playerY[c + 4] = startY - ((3*cellHeight)/2 - randomInt(cellHeight) << 7);
				playerBest[c + 4] = startX + (randomInt(cellWidth) << 7);
				cardStates[c + 4] = 4;
				clampPosition(c + 4);
			}

			startX = startX + (cellWidth << 1 << 7);
		}

		// handXs keeps the starting x of every player.
		for (int c = 0; c < 8; c++) {
			handXs[c] = playerBest[c];
		}

		System.out.println("Initfight + paikkojen määrittäminen ");
		updateCamera(0);
	}

	public void clearList(){
		// Entries are deleted before the reference is dropped.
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
	public void openList(int theAction, int theIndexSter) {

		// Action 50 must run before action 100, which shows menuList and routes its commands here.
		if (theAction == 50) {

			clearList();

			switch(theIndexSter) {

			case 2:
				menuList = new List(loadString(13), List.IMPLICIT);
				loadIcons();
				// An image that fails to load stops the appending and leaves a partial list.
				try {
					menuList.append(loadString(11), Image.createImage(cupIcons[0]));
					menuList.append(loadString(12), Image.createImage(cupIcons[1]));
				}
				catch (Exception e) {
				}
				break;

			case 3:
				menuList = new List(loadString(8), List.IMPLICIT);
				loadIcons2();

				try {
					for (int i = 0; i < 8; i++) {
						menuList.append (loadString(i), Image.createImage(playerImages[i]));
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

						// Because the chosen shirt is skipped, rows from barFillA onward are one
						// index lower, and commandAction adds that one back.
						if (barFillA != i) {
							menuList.append (loadString(i), Image.createImage(playerImages[i]));
						}
					}
				}
				catch (Exception e) {
				}
				break;
			}

			menuList.addCommand(okCommand);

		} else if (theAction == 100) {

			Display.getDisplay(super.midlet).setCurrent(menuList);
			menuList.setCommandListener(this);
		}
	}

	public synchronized void commandAction(Command command, Displayable displayable) {
		// The cast runs before the phase check, so a List must be current when this is called. In
		// every list phase, okCommand acts as back.
		List theScreen = (List) Display.getDisplay(super.midlet).getCurrent();

		if(phase == 2) {

			if(command == okCommand) {
				cancelled = true;
				active = false;

			} else {

				// Row 0 selects mode 1 and row 1 selects mode 0, matching the order built in
				// openList case 2.
				switch (theScreen.getSelectedIndex())  {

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

			if(command == okCommand) {
				setState(2);

			} else {
				barFillA = theScreen.getSelectedIndex();

				if (gameMode == 0) {
					kickerIndex = -1;

					// The opponent must differ from the chosen shirt: with barFillA 3 and barFillB
					// 3 the opponent becomes 4.
					if (barFillA <= barFillB) {
						barFillB++;
					}
					setState(5);

				} else {
					setState(4);
				}
			}
		}	else if(phase == 4) {

			if (command == okCommand) {
				setState(3);

			} else {

				int theIndexParasta = theScreen.getSelectedIndex();

				// Listasta puuttuu jo valittu paita
				if (barFillA <= theIndexParasta) {
					theIndexParasta++;
				}

				barFillB = theIndexParasta;
				setState(5);
			}
		}

		super.commandAction(command, displayable);
	}

	public void loadForState(int aTag) {

		switch(aTag) {

		case 0:
			if (gameMode == 0) {
				ballOwner = kickerIndex;
			} else {
				// barFillB counts all 8 shirts. Dropping barFillA gives the opponent's place among
				// the other 7, so barFillA 2 with barFillB 5 gives 4.
				ballOwner = barFillB;

				if (barFillA <= barFillB) {
					ballOwner--;
				}
			}

			teamStrength[0] = 800;

			// For ballOwner 0..6 the opponent strength is 1000, 800, 500, 400, 121, 61 and 1. A
			// kickerIndex of -1, as set when mode 0 is chosen, gives 1200.
			if (ballOwner < 2) {
				teamStrength[1] = 800 + (1 - ballOwner) * 200;
			} else if (ballOwner < 4) {
				teamStrength[1] = 400 + (3 - ballOwner) * 100;
			} else {
				teamStrength[1] = 1 + (6 - ballOwner) * 60;
			}

			clearList();
			leftWon = false;
			rightWon = false;

			// A load failure is swallowed and leaves the image null.
			try {
				if (background == null) {
					background = Image.createImage("/vs.png");
				}

				if (digitsImage == null) {
					digitsImage = Image.createImage("/shirt_icons.png");
				}
				return;
			}
			catch (Exception e) {
				return;
			}

		case 10:
			background = null;
			digitsImage = null;
			return;

		case 20:
			ballWidth = widthOf(0);
			ballHeight = heightOf(0);
			heldTime = heightOf(77);
			cellSize = widthOf(77);
			cellWidth = 35;
			cellHeight = 35;
			return;

		case 30:
		case 40:
		case 50:
			return;

		case 60:
			try {
				if (ballImage == null) {
					ballImage = Image.createImage("/soccer.png");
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

		// Falls through into default, which returns.
		case 100:
			AudioPlayer.stop();
			resetMatch(0);
		default:
			return;
		}
	}

	public void resetMatch(int aVictoryNote) {

		frameCounter = 0;
		battleState = aVictoryNote;

		// Uusi ottelu nollaa tilanteen ja pisteet
		if (aVictoryNote == 0) {
			bidValues[0] = 0;
			bidValues[1] = 0;
			points = 0;
			bonusB = 0;
			bonus = 0;
		}

		for (int c = 0; c < 4; c++) {
			enabled[c] = false;
		}

		// With coins at 1, the clock starts at 90 - 60 = 30.
		coins = 1;
		clockTicks =(90 - coins*60);
		clockAccumulator=0;

		for (int c = 0; c < 8; c++) {

			dismissed[c] = true;
			// Slot 0 players start with 150 and the others with 100. delay starts equal to facing.
			if (getSlot(c)==0) {
				facing[c] = 150;
			} else {
				facing[c] = 100;
			}

			delay[c] = facing[c];
		}

		setMatchState(3);
		startGame(0);
	}
}

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class BattleScreen extends GameScreen {

    private GameState game;
    private boolean cancelled=false; 
    private int elapsedFrames=0;
    private boolean paused=false;
    private boolean active;
    private int phase = -1;
    private int originX; 
    private int gameMode;
    private boolean finished=false;
    private int barFillA;
    private boolean leftWon; 
    private int ballTimer;
    private boolean ended;
    private Font font; 
    private int[] history = new int[100];
    private int boxWidth; 
    private int boxHeight;
    private int boxX; 
    private int boxY;
    private int lineCount = 0;
    private String[] lines = new String[100];
    private int visibleLines;
    private int cameraY;
    private int scrollDelta;
    private boolean finished2 = false;
    private short[] playerSprites = null;
    private short[] ballYs = null;
    private short[] animFrames2 = null;
    private short[] ballAnimFrames = null;
    private short[] animFrames = null;
    private short[] box3Bounds = null;
    private short[] colorIndexes = null;
    private short[] clipsE = null;
    private short[] altTable = null;
    private short[] clipsG = null;
    private short[] clipsH = null;
    private int bidIndex;
    private int fontHeight;
    private int formation, ballXRaw;
    private int blockWidth;
    private int ballHeight;
    private boolean aiActive;
    private int ballOwner;
    private int[] playerY, gold, angle, delay, cardRanks,cardDisplayStates;
    private boolean[] activeFlag;
    private int[] ballControl, playerTarget;
    private int cellWidth, cellHeight, kickerIndex;
    private boolean autoPlay = false, debugView = false;
    private boolean[] enabled;
    private int[] hazardX,hazardY;
    
    private boolean alive[];
    private boolean blocked[];
    private boolean isHuman[];
    private int goalsAgainst;
    private int coins2,bonus,bonusB,points;
    private int[] bidValues;
    private boolean[] cupDone;
    private int frameCounter;
    
    
    private static Random random;
    private Image cachedImage = null;
    private Image arrowImage = null;
    private Image[] images;
    private int gameState;
    private List list = null;
    private int[] tableValues;

    /**
     * Reads chunkCount groups of four values from a resource. A negative first byte starts a
     * two-byte value made of its low 7 bits plus the next byte times 128. For example, 0x85
     * followed by 0x02 gives 5 + 256 = 261. With 36 chunks the result holds 144 shorts.
     */
    private short[] readPackedBounds(String path, int chunkCount){
        try {
            DataInputStream ins = new DataInputStream(getClass().getResourceAsStream(path));
            short[] bounds = new short[chunkCount<<2];
            int index;
            // Each pass fills four entries, advancing index three times inside the body and once
            // in the loop header. The array length must stay a multiple of four.
            for (index=0;index<(chunkCount<<2);index++){
                bounds[index] = ins.readByte();
                // The mask keeps bits 0-6 of the first byte, because the sign-extended short has
                // bits 7 and up all set. Those upper bits then come from the second byte, which
                // must be 0..127 to fit a positive short.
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
            // 105 chunks give 420 shorts, so the message below always reports 420.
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
    /**
     * Reads size pairs of plain signed bytes, with no two-byte form. For example, 36 gives 72
     * values in the range -128..127.
     */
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
    
    /**
     * Each table is loaded only while its field is still null, so calling this repeatedly is
     * cheap.
     */
    private void loadResources() {
        if (playerSprites==null) playerSprites = readBounds("/soccer.bin");
        if (ballYs==null) ballYs=readFrames("/frames.bin",36);
        if (animFrames2==null) animFrames2=readPackedBounds("/box2.bin",36);
        if (ballAnimFrames==null) ballAnimFrames=readPackedBounds("/box4.bin",36);
        if (box3Bounds==null) box3Bounds=readPackedBounds("/box3.bin",36);
        if (animFrames==null) animFrames=readPackedBounds("/box1.bin",36);
        if (colorIndexes==null) colorIndexes=readFrames("/extraframes.bin",8);
        if (clipsE==null) clipsE=readPackedBounds("/extrabox2.bin",8);
        if (altTable==null) altTable=readPackedBounds("/extrabox4.bin",8);
        if (clipsG==null) clipsG=readPackedBounds("/extrabox3.bin",8);
        if (clipsH==null) clipsH=readPackedBounds("/extrabox1.bin",8);
        
        
    }
    
    
    public int distanceBetween(int i, int j) {
        return approxDistance(getPosX(i) - getPosX(j), getPosY(i) - getPosY(j));
    }

    
    /**
     * Octagonal approximation of the Euclidean length: the larger axis plus 0.4 of the smaller
     * one. For example, dx=30 and dy=40 give 40 + 12 = 52 against a true length of 50.
     */
    public int approxDistance(int dx, int dy) {
        int absDx = absValue(dx),absDy = absValue(dy);

        if (absDy <= absDx) {
            return absDx+2*absDy/5; // 0.40 * absDy
        } else {
            return absDy+2*absDx/5;
        }
    }

    
    public int distanceToBall(int i) {
        return approxDistance(centerX(i) - getBallCenterX(), centerY(i) - getBallCenterY());
    }


    /**
     * Searches only the four indices of the player's own team: 4..7 for team 1, otherwise 0..3. It
     * returns -1 when nothing lies within 192 inside the facing sector.
     */
    public int findNearestTeammate(int i) {
        int result = -1, nearestDistance = 192, start=0,iteS;

        if (getTeam(i) == 1)
            start = 4;
        iteS = start+4;
        for (int j = start; j < iteS; j++) {
            //check if the player is alive
            if (j != i && isAlive(j)) {
                if (cardRanks[j] != 0 && getSlot(i) == 0) {
                    continue;
                }

                int distance = distanceBetween(i, j);
                if (distance < nearestDistance && isInSector(i, cardDisplayStates[i], centerX(j), centerY(j))) {
                    nearestDistance = distance;
                    result = j;
                }
            }
        }
        return result;
    }

    
    /**
     * Unlike the other searches, this one scans all eight players without the isAlive check, and
     * its 100000 limit is effectively unbounded. Only players with cardRanks 0 inside the facing
     * direction count.
     */
    public int findNearestFree(int i) {
        int result = -1, nearestDistance = 100000;

        for (int j = 0; j < 8; j++) {
            if (j != i) {
                if (cardRanks[j] == 0) {
                    int distance = distanceBetween(i, j);
                    if (distance < nearestDistance && isInDirection(i, cardDisplayStates[i], centerX(j), centerY(j))) {
                        nearestDistance = distance;
                        result = j;
                    }
                }
            }
        }
        return result;
    }


    /**
     * Picks the teammate or opponent with the lowest weighted distance under 192. The target must
     * lie inside the passer's facing sector.
     */
    public int findPassTarget(int i) {
        int result = -1,
                nearestDistance = 192,
                diffX,
                diffY;
        int realDistance;
        for (int j = 0; j < 8; j++) {
            if (j != i && isAlive(j)) {

                // When the passer's slot is 0, players with a nonzero cardRanks entry are never
                // chosen.
                if (cardRanks[j] != 0 && getSlot(i) == 0) {
                    continue;
                }

                diffX = (getPosX(j) - getPosX(i));
                diffY = (getPosY(j) - getPosY(i));
                realDistance = distanceBetween(i, j);

                //backpass penalty
                if ((isHomeTeam(i) && diffY > 0) || (!isHomeTeam(i) && diffY < 0)) {
                    // Both weightings can apply to the same player. For example, 120 becomes 180
                    // when behind and then 120 again when also in the facing direction. The 192
                    // limit is checked after weighting.
                    realDistance = 3 * realDistance / 2;
                }
                //direction reward
                if (isInDirection(i, cardDisplayStates[i], centerX(j), centerY(j))) {
                    realDistance = 2 * realDistance / 3;
                }
                if (realDistance < nearestDistance
                        && isInSector(i, cardDisplayStates[i], centerX(j), centerY(j))) {
                    result = j;
                    nearestDistance = realDistance;
                }
            }
        } // for
        return result;
    }   // end findPassTarget()

    
    /**
     * Returns an index 0..3 into hazardX/hazardY, or -1 when no enabled entry lies within 64 in
     * the facing direction.
     */
    public int findNearestPost(int i) {
        int result = -1, nearestDistance = 64, distance;

        for (int j = 0; j < 4; j++) {
            if (enabled[j]) {
                distance = approxDistance(hazardX[j]
                        - centerX(i),
                        hazardY[j]
                        - centerY(i));
                if (distance < nearestDistance && isInDirection(i, cardDisplayStates[i], hazardX[j], hazardY[j])) {
                    nearestDistance = distance;
                    result = j;
                }
            }
        }
        return result;
    }


    public int centerX(int i) {
        return getPosX(i) + cellWidth / 2;
    }


    public int centerY(int i) {
        return getPosY(i) + cellHeight / 2;
    }


    /**
     * k is a player, i is a direction 0..7 clockwise from north, and (j, l) is a point. Screen y
     * grows downward, so north means dy <= 0. Any other i returns false. A point at the player's
     * own centre counts as inside every direction.
     */
    public boolean isInDirection(int k, int i, int j, int l) {
        int x1 = centerX(k), y1 = centerY(k);
        int x2 = j, y2 = l;
        boolean result = false;
        int dx = x2 - x1;
        int dy = y2 - y1;
        int absDx = absValue(dx);
        int absDy = absValue(dy);

        switch (i) {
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
     * Tests only the two neighbouring directions and not i itself. For a cardinal i this gives the
     * two diagonal quadrants; for a diagonal i it gives the two cardinal cones. i must be 0..7,
     * since a negative value would give a negative remainder.
     */
    public boolean isInSector(int k, int i, int j, int l) {

        if (isInDirection(k, (i+1)%8, j, l)
                || isInDirection(k, (i + 7)%8, j, l)) {
            return true;
        } else {
            return false;
        }
    }  


    /**
     * Returns a value in 0..bound-1. Random.nextInt() % bound is negative for about half of the
     * draws, which the loop discards.
     */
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

    /**
     * setRecord(1, ...) needs record 1 to exist already. loadGame creates it in a new store.
     */
    public void saveGame(String slot, boolean full) throws RecordStoreException, IOException {
        RecordStore store;

        store = RecordStore.openRecordStore(slot, true);
        // A partial save also clears kickerIndex in memory, not only in the stored record.
        if (!full) kickerIndex = -1;
        byte[] data = serializeState();
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
    }

    /**
     * Fields are written in the order kickerIndex, barFillA, coins2, bidIndex. loadGame reads them
     * in that order, but stores the third int into goalsAgainst rather than coins2.
     */
    private byte[] serializeState() throws IOException {
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeInt(kickerIndex);
            out.writeInt(barFillA);
            out.writeInt(coins2);
            out.writeInt(bidIndex);
            return baos.toByteArray();
        } finally {
            if (baos != null) baos.close();
            baos = null;
        }
    }


    /**
     * Any store that cannot be opened or decoded is deleted and recreated. autoPlay ends true only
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
                kickerIndex = stream.readInt();
                barFillA = stream.readInt();
                goalsAgainst = stream.readInt();
                bidIndex = stream.readInt();

                // recreate the store when the saved index is out of range
                if ((kickerIndex < 0) || (kickerIndex > 5)) {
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
                bidIndex = 0;
            } finally {
                if (stream != null) stream.close();
                stream = null;
            }
        }

        // A recreated store has no records, so addRecord assigns ID 1, the ID that saveGame and
        // getRecord use.
        if ((store.getNumRecords() == 0) || newAndEmpty) {
            // new record
            autoPlay = false;
            kickerIndex = -1;
            goalsAgainst = 0;
            coins2 = 0;
            barFillA = 0;

            // bidIndex is written as it currently stands. It is only reset to 0 when reading
            // raised an exception.
            data = serializeState();
            store.addRecord(data, 0, data.length);
        } else {
            // continued game
            autoPlay = true;
        }

        store.closeRecordStore();
    }

    /**
     * arrowImage must already be loaded. ballTimer, the wrap width, is the box width less 4.
     */
    public void setTextArea(Graphics f, int x, int y, int width, int height, boolean removeButton){
        int scrollHeight = arrowImage.getHeight();
        ended = removeButton;
        finished2 = false;
        this.font = f.getFont();
        boxWidth = width;
        ballTimer = width - 4;
        boxHeight = height;
        boxX = x;
        boxY = y;
        // Subtracts room for a top and a bottom chevron plus a 2 pixel border. For example, height
        // 100, arrow height 12 and fontHeight 14 give (100-24-2)/14 = 5 lines.
        visibleLines = (boxHeight - 2 * scrollHeight - 2) / fontHeight;

        lineCount = 0;
        scrollDelta = 0;
        cameraY = 0;
        
        for (int i=0; i<100; i++) lines[i] = null;
        
    }

    /**
     * Appends to the current lines without resetting lineCount; setTextArea starts a fresh box.
     * Lines and colours hold at most 100 entries in total. Empty text adds nothing, while a
     * trailing "\n" adds an empty last line.
     */
    public void setText(String text, int c) {
        int start = 0, end = 0;
        String delimiter = "\n";

        while (end < text.length()) {
            end = text.indexOf(delimiter, start);
            if (end == -1) end = text.length();

            String line = text.substring(start, end);
            // Blank lines are kept as "" so that paragraph gaps survive.
            if (start == end) {
                lines[lineCount] = "";
                history[lineCount] = c;
                lineCount++;
            } else {
            	wrapLine(line, c);
            }

            start = end + delimiter.length();
        }
        for (int i = lineCount; i < lines.length; i++) lines[i] = null;
        finished2 = true;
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
			// The substring being measured runs from the line start to the current space, not just
			// one word. When it gets too wide, the line is cut at the previous space.
			if ((wordWidth > ballTimer) || (endIndex == line.length())) {
				if (startIndex < lastSpaceIndex) {
					// At the end of the text, if everything left fits, the whole remainder becomes
					// the final line.
					if ((endIndex == line.length()) && (wordWidth <= ballTimer)) lastSpaceIndex = line.length();
					word = line.substring(startIndex, lastSpaceIndex);
					lines[lineCount] = word;
					history[lineCount] = colorIndex;
					lineCount++;
					startIndex = lastSpaceIndex + 1;
					searchIndex = startIndex;
				} else {
					// A piece with no earlier space to cut at is emitted whole, even when it is
					// wider than the box.
					lines[lineCount] = word;
					history[lineCount] = colorIndex;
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
        public void paintText(Graphics f) {
            int drawBoxX, drawBoxY;
            // arrowImage is a strip of three equal frames. A frame is selected by drawing the
            // strip shifted left under a one-frame clip.
            int chevronWidth = arrowImage.getWidth() / 3, chevronHeight = arrowImage.getHeight();			
            int lineHeight = font.getHeight();

            f.setClip(boxX, boxY, boxWidth, boxHeight);
            f.setFont(font);

            if (ended) {
                 f.setColor(0, 50, 95);
                 // The frame is inset by half a chevron height so the arrows overlap its top and
                 // bottom edges.
                 f.fillRect(boxX + 1, boxY + chevronHeight / 2 + 1, boxWidth - 2, 
                            boxHeight - chevronHeight - 2);
                 f.setColor(255, 255, 255);
                 f.drawRect(boxX, boxY + chevronHeight / 2, boxWidth - 1, 
                            boxHeight - chevronHeight - 1);
            }

            if (hasMoreAbove()) {
                // top chevron position 
                drawBoxX = boxX + (boxWidth - chevronWidth) / 2;
                drawBoxY = boxY;
                f.setClip(boxX, boxY, boxWidth, boxHeight);
                f.clipRect(drawBoxX, drawBoxY, chevronWidth, chevronHeight);
                // The top arrow uses frame 1 and is drawn only when lines are hidden above.
                f.drawImage(this.arrowImage, drawBoxX - chevronWidth, drawBoxY, 0x14);
            }

            int index = 0;                
            // The bottom arrow uses frame 0 when more lines follow and frame 2 otherwise.
            if (hasMoreBelow()) { index = 0; } else { index = 2; }
            // bottom chevron position
            drawBoxX = boxX + (boxWidth - chevronWidth) / 2;
            drawBoxY = boxY + boxHeight - chevronHeight;
            // clipRect only narrows the clip, so the box clip is restored before each arrow.
            f.setClip(boxX, boxY, boxWidth, boxHeight);
            f.clipRect(drawBoxX, drawBoxY, chevronWidth, chevronHeight);
            f.drawImage(this.arrowImage, drawBoxX - chevronWidth * index, drawBoxY, 0x14);

            f.setClip(boxX, boxY, boxWidth, boxHeight);
            // Centres the visible lines vertically; each line is also centred horizontally below.
            drawBoxY = boxY + (boxHeight - lineHeight * visibleLines) / 2;
            drawBoxX = boxX;

            for (int i = 0; i < visibleLines; i++) {
                int lineIndex = i + cameraY;
                if (lineIndex < lineCount) {
                    int stringWidth = f.getFont().stringWidth(lines[lineIndex]);
                    drawColoredString(f, lines[lineIndex], drawBoxX + (boxWidth - stringWidth) / 2, drawBoxY, history[lineIndex]);
                }
                drawBoxY += lineHeight;
            }
            
        }
        
        public boolean hasMoreBelow() {
            if (cameraY + visibleLines < lineCount) {
                return true;
            } else {
                return false;
            }
        }
        
	public boolean hasMoreAbove(){
		if (cameraY > 0) {
			return true;
		} else {
			return false;
		}
	}        

        /**
         * scrollDelta is a one-shot request whose sign selects a page up or down. It is cleared
         * whether or not the move happens.
         */
        public void updateScroll() {

            // Scroll down one screen
            if (scrollDelta > 0) {
                scrollDelta = 0;
                if (hasMoreBelow()) {
                    cameraY += visibleLines;
                }
            }
            // Scroll up one screen
            if (scrollDelta < 0) {
                scrollDelta = 0;
                if (hasMoreAbove()) {
                    cameraY -= visibleLines;
                }
                // Paging up from a partial page could pass the top, so cameraY is clamped to 0.
                if (cameraY < 0) {
                    cameraY = 0;
                }
            }
        }

        /**
         * Nonzero only in mode 0 with gameState 5, phase 0 and not cancelled. For example, a sum
         * of 300 with leftWon and getRoundStatus(1) == 0 gives 1800.
         */
        public int computeScore() {
            int finalScore = 0;
            if (gameMode == 0) {
                if (gameState ==  5) {
                    if (this.phase == 0) {
                        if (!cancelled) {
                            finalScore = 
                                goalsAgainst + 
                                points + 
                                bonus + 
                                bonusB;
                            if (leftWon) {
                                finalScore = finalScore + 1000;
                                if (getRoundStatus(1) == 0) {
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
        
        /**
         * A failed load is ignored and leaves arrowImage null, so a later call tries again.
         */
        public void loadArrowImage() {
            if (arrowImage==null) {
                try {
                    arrowImage = Image.createImage("/menu_arrows.png");
                } catch (Exception ex) {
                }
            }            
        }
        
        public void resetState() {
             goalsAgainst = 0;
             kickerIndex=0;
             cancelled = false;
             active = false;
             elapsedFrames = 0;
             
             // A phase of -1 means no phase images have been loaded yet.
             if (this.phase != -1) {
                releaseImages(this.phase);
             }             
             // create the image
             loadArrowImage();
             setState(2);
             super.resetState();
        }

        public void pauseGame() {
            // Audio is stopped before the base class pauses.
            AudioPlayer.stopAll();
            super.pauseGame();
        }

        public void resumeGame() {
             frameCounter = 0;
             finished = false;

             // debugView is a one-shot flag. The cup save is loaded once, then the flag is
             // cleared.
             if (this.debugView == true) {
                cancelled = false;
                gameMode = 0;
                try {
                    loadGame("CupSave");
                } catch (Exception ex) {}
                // create the image
                loadArrowImage();
                
                active = true;
                this.debugView = false;
                setState(6); 
            }
             super.resumeGame();
        }       

        public void exitGame() {
            // bidIndex is captured first because loadGame resets it to 0 when the record cannot be
            // read.
            int lastBid = this.bidIndex;
            
            // Every failure is ignored, so the audio stop and super.exitGame() still run.
            try {
                super.owner.resources.release();
            } catch(Exception ex) {}
            
            try {
                loadGame("CupSave");
                
                autoPlay = false;
                // The third saved int is written from coins2, so the loaded goalsAgainst is copied
                // there to carry it into the new save.
                coins2= goalsAgainst;
                this.bidIndex = lastBid;
                saveGame("CupSave", true);
                
            } catch (Exception ex) {}
            
            AudioPlayer.stopAll();
            super.exitGame();
        }
                
        public void disposeResources() {
            
        }
        
        /**
         * Pauses only during phase 0, and only once. The suspend mark keeps repeated hide events
         * from pausing again.
         */
        public void hideNotify() {
            int i = this.phase;
            if (i == 0) {
                if (!((Suspendable)this).isSuspended()) {
                    pauseGame();
                    ((Suspendable)this).suspend();
                }
            }
        }        
    
        
        
}

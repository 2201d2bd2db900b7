package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.media.Player;

public final class Display2 extends Canvas implements Runnable, ScreenLayout
{
	static Player[] players = new Player[10];
	static int[] soundStates = new int[10];
	static byte[][] soundData;
	static int[] resourceSizes;
	static int mode;
	static long lastTick;
	static int difficulty;
	static final int[] BUILD_COSTS;
	static int[] itemOffsets;
	static byte[] levelBytes;
	static byte[][] cellKinds;
	static int[][] gridValues;
	static int[][] pointYs;
	static int[][] mapRows;
	static int[][] pointTable;
	static int hudMode;
	static final int hitTableSize;
	static boolean[] flags;
	static final int[] frameIds;
	static final int[] layoutTable;
	static int gameState;
	static int phase;
	static int bonusCount;
	static int lastScreen;
	static int menuIndex2;
	static boolean blinkOn;
	static byte[] carTypes;
	static byte[] saveData;
	static int[] animFrames2;
	static Graphics screenGraphics;
	static Background background;
	static RacerCar player;
	static RacerCar[] aiCars;
	static RacerCar boss;
	static int pendingState;
	static int spriteX;
	static int spriteY;
	static Image backgroundImage;
	static Graphics bufferGraphics;
	static Sprite2 font;
	static Sprite2 smallFont;
	static Sprite2 arrowSprites;
	static Image cursorImage;
	static Sprite2 actors[];
	static Sprite2 itemSprites[];
	static int drawY;
	static int z;
	static int animFrame;
	static int itemX;
	static int animTick;
	static int actionTicks;
	static boolean needsClear;
	static boolean needsBgClear;
	static int screenWidth2;
	static int screenHeight;
	static boolean paused;
	static int[] menuItems;
	static byte[] inputBuffer;
	static boolean aimEnabled;
	static int maxScore;
	static int menuOffset;
	static int[] pathX;
	static int[] pathY;
	static Sprite2 backgroundImage4;
	static Sprite2 backdrop;
	static Image backgroundImage3;
	static Sprite2 miscSprite;
	static Sprite2 arrowImage;
	static Level level;
	static int scrollPos;
	static int maxPlayers;
	static int bufferSize;
	static int lastTarget;
	static int currentPiece;
	static int selectedSlot;
	static int textScroll;
	static int textLine;
	static int cursorX;
	static int cursorY;
	static int frameDelay;
	static int keyRepeat;
	static int keyTimer;
	static int lapCount;
	static int raceTime;
	static int comboMode;
	static int bestLap;
	static int heldKeys;
	static int inputBits;
	static int animFrame2;
	static int rankPosition;
	static Sprite2 hudSprite;
	static Sprite2 cursorSprite;
	static byte animIndex;
	static int creditsTimer;
	static int creditsIndex;
	static int bonusTimer;
	static int bestTime;
	static int activeBank;
	static int activeStage;
	static byte buttonState;
	static byte blinkPhase;
	static byte highestStage;
	static short collisionMap[][];
	static long elapsedMillis2;
	static final int entryCount;
	static Sprite2 effectSprite;

	private static boolean applyScreenState(int newScreen)
	{
	    collectGarbage(true);

	    switch (newScreen) {
	    case 1:
	        selectedSlot = -1;
	        if (backgroundImage == null)
	        {
	            backgroundImage = ImageLoader.createBlankImage(screenWidth2, screenHeight);
	            bufferGraphics = backgroundImage.getGraphics();
	        }
	        background.setColorClearEnable(Config.tutorial);
	        break;
	    case 2:
	        // The buffer is allocated before the menu archive is opened. loadPromptSprites then
	        // reads entries 0 to 2 from it.
	        allocFileBuffer();
	        openResource("/menu", true);
	        loadPromptSprites();
	        break;
	    case 7:
	        if (arrowSprites == null)
	        {
	            arrowSprites = new Sprite2();
	            arrowSprites.loadData(readResource(3, false), 0);
	            arrowSprites.setBounds(0, 0, -1, -1);
	            arrowSprites.build();
	        }

	        int fc = arrowSprites.getFrameCount();

	        for(int k = 0; k < fc; k++)
	        {
	            // maxScore keeps the tallest arrow frame height. It is never lowered here, so
	            // across visits it only grows.
	            maxScore = Math.max(arrowSprites.getHeight(k), maxScore);
	        }

	        try
	        {
	            cursorImage = ImageLoader.createImage("/res/lock.png");
	        }
	        catch(Exception exception) {
	            exception.printStackTrace();
	        }
	        break;
	    case 9:
	        if (arrowImage == null)
	        {
	            arrowImage = new Sprite2();
	            arrowImage.loadData(readResource(4, false), 0);
	            arrowImage.setBounds(0, 0, -1, -1);
	            arrowImage.build();
	        }
	        break;
	    case 10:
	        closeResource();
	        break;
	    case 11:
	        if (miscSprite == null)
	        {
	            openResource("/misc", true);
	            miscSprite = new Sprite2();
	            miscSprite.loadData(readResource(1, false), 0);
	            closeResource();
	        }
	        break;
	    case 12:
	        if (effectSprite == null)
	        {
	            effectSprite = new Sprite2();
	        }
	        break;
	    case 13:
	        showSoundMenu();
	        break;
	    case 14:
	        freeCache(0);
	        break;
	    case 39:
	        // Opens the archive that cases 40, 48 and 49 read from. Case 49 closes it, so these
	        // states must run in that order.
	        openResource("/pngs", true);
	        break;
	    case 40:
	        hudSprite = new Sprite2();
	        hudSprite.loadData(readResource(1, false), 0);
	        setupHud(1);
	        hudSprite.setBounds(0, 0, -1, -1);
	        hudSprite.build();
	        if (level == null)
	        {
	            level = new Level();
	            Level.init();
	        }
	        break;
	    case 48:
	        actors = new Sprite2[hitTableSize];
	        // Map sprites come from resources 8 onward and header sprites (below) from 13 onward.
	        // The two ranges stay distinct only while hitTableSize is at most 5.
	        for (int i = 0; i < hitTableSize; i++)
	        {
	            actors[i] = new Sprite2();
	            actors[i].loadData(readResource(8 + i, false), 0);
	        }
	        break;
	    case 49:
	        itemSprites = new Sprite2[hitTableSize];
	        for (int i = 0; i < hitTableSize; i++)
	        {
	            itemSprites[i] = new Sprite2();
	            itemSprites[i].loadData(readResource(13 + i, false), 0);
	        }
	        closeResource();
	        break;
	    case 50:
	        prepareRace();
	        resetRace();
	        break;
	    case 51:
	        collectGarbage(false);
	        actionTicks = 0;
	        inputBuffer = null;
	        // Only this final step reports true. Every other state returns false.
	        return true;
	    default:
	        break;
	    }
	    return false;
	}

	private static void showSoundMenu()
	{
	    openResource("/sound", true);
	    loadMusic(0);
	    loadMusic(8);
	    closeResource();
	}

	private static void clearImages() {
	    collectGarbage(true);
	    backgroundImage3 = null;
	    backgroundImage = null;
	    bufferGraphics = null;
	    // Collects garbage both before and after dropping the images so their memory is freed.
	    // pathX and pathY are nulled so resetScratch allocates them again.
	    collectGarbage(true);
	    pathX = null;
	    pathY = null;
	}

	private static void resetScratch()
	{
	    // The arrays are allocated once, sized to frameIds. After that, each call only refills
	    // them.
	    if (pathX == null) {
	        pathX = new int[frameIds.length];
	        pathY = new int[frameIds.length];

	    }
	    for (int k = 0; k < pathY.length; k++)
	    {
	        pathY[k] = itemX;
	        // Bit 4096 in a frame id is a flag. It is cleared before the id is used as a frame.
	        font.setFrame((frameIds[k] & 4096) != 0 ? frameIds[k] ^ 4096 : frameIds[k]);
	        pathX[k] = (screenWidth2 - 50);
	    }
	}

	private static void loadPromptSprites() {
	    if (backgroundImage4 == null) {
	        backgroundImage4 = new Sprite2();
	            backgroundImage4.loadData(readResource(0, false), 0);
	    }

	    if (backgroundImage3 == null)
	        try
	        {
	            backgroundImage3 = ImageLoader.createImage("/res/splash_press_any_key.png");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	        }

	    if (backdrop == null) {
	        backdrop = new Sprite2();
	            backdrop.loadData(readResource(1, false), 0);
	            Sprite2 buttonAreas = new Sprite2();
	            buttonAreas.loadData(readResource(2, false), 0);
	            // buttonAreas is visible through sharedSprite only while backdrop.setBounds runs.
	            // It is cleared straight afterwards, so no later sprite picks it up.
	            Sprite2.sharedSprite = buttonAreas;
	            backdrop.setBounds(0, 0, -1, -1);
	            Sprite2.sharedSprite = null;
	        backdrop.build();
	    }
	}

	private static void handleMenuInput() {
	    moveCursor();

	    // Acts only if any of the bits in 0xc020 is set in this frame's input.
	    if ((inputBits & 0xc020) != 0) {
	            switch(menuItems[animFrame])
	            {
	            // Entries 20 and 369 break out of the switch to start a race. Every other entry,
	            // including unknown ones, returns.
	            case 20:
	                break;
	            case 21:
	                stopAllMusic();
	                releasePlayer(8, 1);
	                lastScreen = 21;
	                initMenu(8, 0);
	                return;
	            case 22:
	                lastScreen = 22;
	                initMenu(8, 0);
	                return;
	            case 23:
	                initMenu(9, 241);
	                return;
	            case 24:
	                changeState(10);
	                startCredits();
	                return;
	            case 25:
	                lastScreen = animFrame;
	                stopAllMusic();
	                selectPoint(289);
	                menuIndex2 = 28;
	                return;
	            case 369:
	                System.out.println("STR_PLAY_DEMO");
	                break;
	            case 370:
	                System.out.println("STR_BUY_FULL_VERSION");
	                changeState(28);
	                return;
	            default:
	                return;
	            }
	            // Entries that start a race
	            releasePlayer(8, 1);
	            markPending();
	            actionTicks = 0;
	            changeState(32);
	    }
	}

	private static void selectPoint(int point) {
	    Display2.difficulty = point;
	    initMenu(11, 0);
	}

	private static void flushRedraw()
	{
	    if (needsBgClear) {
	        needsBgClear = false;
	        drawMenu(bufferGraphics, 0);
	    }
	    drawIntro();
	}

	/**
	 * Returns the first matching index, or -1 when the value is absent or the array is empty.
	 */
	private static int indexOf(int[] a, int b)
	{
	    for (int i = 0; i < a.length; i++)
	    {
	        if (a[i] == b)
	            return i;
	    }
	    return -1;
	}

	private static void drawFrame()
	{
	    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

	    if (canStartRace() && comboMode == 2) {
	        drawScene();
	        // During the combo scene the status bar appears only after 2000 ms have elapsed.
	        if (elapsedMillis2 >= 2000L) {
	            drawStatusBar();
	        }
	    } else {
	        if ((phase == 7) || (phase == 17) || (phase == 18) || phase == 19) {
	            drawStatusBar();
	        } else {
	            drawFrame2();
	            drawTrackInfo();
	            drawOverlays();
	        }
	    }
	}

	private static void startStageIntro(int stage)
	{
	    blinkOn = false;

	    // When aiming is enabled, entering a stage does not raise highestStage. The flags loop
	    // below can still raise it to the highest flagged index.
	    if(!aimEnabled && highestStage < stage)
	        highestStage = (byte)stage;
	    activeStage = stage;

	    creditsTimer = Track.segmentEnds[activeStage] - Track.segmentOffsets[activeStage];
	    // World units per map pixel: the segment length divided by the pixel distance between the
	    // first two points of the stage's map sprite. It must come out nonzero, because every
	    // world-to-map conversion below divides by it. For example, a segment from 1000 to 5000
	    // with map points at x=10 and x=210 gives 4000 / 200 = 20.
	    creditsIndex = creditsTimer / (actors[activeStage].getPointX(0, 1) - actors[activeStage].getPointX(0, 0));


	    // Screen x of world x=0, so that a map x is posX / creditsIndex + bonusTimer. With the
	    // numbers above, 10 - 1000/20 = -40. World x 1000 then maps to 50 - 40 = 10, which is the
	    // first map point.
	    bonusTimer = actors[activeStage].getPointX(0, 0) - Track.segmentOffsets[activeStage]/creditsIndex;

	    // Screen y origin for map coordinates. World y is negated when mapped, because world y
	    // grows upward and screen y grows downward. The map itself sits at screenHeight -
	    // lineHeight - mapHeight - 6, just above the bottom text line.
	    bestTime = Track.segmentY[activeStage]/creditsIndex + (screenHeight - font.getLineHeight() - actors[activeStage].getHeight(0) - 6) + actors[activeStage].getPointY(0, 0);

	    animIndex = 0;

	    for (int i = 0; i < hitTableSize; i++)
	    {
	        if ((flags[i]) && i > highestStage)
	            highestStage = (byte)i;
	    }

	    // The scrolling line starts at the right edge. It moves 3 pixels left per frame and wraps
	    // once it passes -offscreenMargin.
	    lastTarget = screenWidth2;
	}

	private static void drawStage()
	{
	    // blinkPhase moves on only during the first 6 ticks of each 12-tick cycle, and wraps at 8.
	    if (animTick % 12 < 6)
	        blinkPhase = (byte)(++blinkPhase % 8);

	    if (needsClear) {
	        itemSprites[activeStage].draw(screenGraphics, 0, 0, 0, 0);
	        font.setMode(0);
	        font.drawItem(screenGraphics, itemOffsets[activeStage], screenWidth2 >> 1, 20, 3);
	        fillGradientBar(screenGraphics, 0, screenWidth2, 0 + itemSprites[activeStage].getHeight(0), 16711680, 16777215);

	        screenGraphics.setClip(0, 0 + itemSprites[activeStage].getHeight(0) + 1, screenWidth2, screenHeight);

	        drawMenu(screenGraphics, 0);




	        font.setMode(0);



	        if (currentPiece == -1)
	            font.drawItem(screenGraphics, mapRows[activeStage][buttonState], screenWidth2 >> 1, 0 + itemSprites[activeStage].getHeight(0) + 1 + hudSprite.getHeight(52) + 8, 3);

	        else if (cellKinds[activeBank][currentPiece] != 7)
	            font.drawItem(screenGraphics, mapRows[activeStage][currentPiece], screenWidth2 >> 1, 0 + itemSprites[activeStage].getHeight(0) + 1 + hudSprite.getHeight(52) + 8, 3);




	        fillGradientBar(screenGraphics, 0, screenWidth2,
	            screenHeight - font.getLineHeight() - actors[activeStage].getHeight(0) - 6 - 1,
	            16711680, 16777215);

	        actors[activeStage].draw(screenGraphics, 0, 0, screenHeight - font.getLineHeight() - actors[activeStage].getHeight(0) - 6, 0);
	        fillGradientBar(screenGraphics, 0, screenWidth2,
	                        screenHeight - font.getLineHeight() - actors[activeStage].getHeight(0) - 6
	                        + actors[activeStage].getHeight(0), 16711680, 16777215);

	        drawMoveRange(bonusTimer, bestTime);
	        drawPointIcons(bonusTimer, bestTime);
	        drawUnitMarkers(bonusTimer, bestTime);
	        drawShotIcons(bonusTimer, bestTime);

	        // The right-hand label text depends on whether gameState is 33.
	        if (gameState == 33) {
	            drawY = 261;
	        } else {
	            drawY = 267;
	        }

	        z = 262;



	        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

	        smallFont.setMode(0);


	        // Debug mode swaps the two bottom labels between the left and right corners.
	        if (Config.debugMode) {
	            smallFont.drawItem(screenGraphics, z, 2, screenHeight - 2, 36);
	            if (collisionMap[activeStage][buttonState] != -2 && currentPiece == -1)
	                smallFont.drawItem(screenGraphics, drawY, screenWidth2 - 2, screenHeight - 2, 40);
	        } else {
	            if (collisionMap[activeStage][buttonState] != -2 && currentPiece == -1)
	                smallFont.drawItem(screenGraphics, drawY, 2, screenHeight - 2, 36);
	            smallFont.drawItem(screenGraphics, z, screenWidth2 - 2, screenHeight - 2, 40);
	        }
	    }

	    drawPointRow(0 + itemSprites[activeStage].getHeight(0) + 1);

	    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

	    if (collisionMap[activeStage][buttonState] == -2)
	    {
	        font.setMode(2);

	        font.drawItem(screenGraphics, 177, screenWidth2 >> 1,
	                0 + itemSprites[activeStage].getHeight(0) + 1
	                + hudSprite.getHeight(52) + 8 + font.getLineHeight() + font.spacing + (font.getLineHeight() >> 1), 3);
	    }

	    if (gameState == 33)
	    {
	        if (collisionMap[activeStage][buttonState] != -2)
	        {

	            screenGraphics.setClip(0, 0 + itemSprites[activeStage].getHeight(0) + 1 + hudSprite.getHeight(52) + 8 + font.getLineHeight() + font.spacing - (font.getLineHeight() >> 1), screenWidth2, font.getLineHeight() << 1);

	            drawMenu(screenGraphics, 0);

	            font.setMode(1);


	            font.drawItem(screenGraphics, 294,
	                    lastTarget, 0 + itemSprites[activeStage].getHeight(0) +
	                    1 + hudSprite.getHeight(52) + 8 + font.getLineHeight()
	                    + font.spacing + (font.getLineHeight() >> 1), 6);
	            lastTarget -= 3;

	            font.setFrame(294);
	        }
	        else
	        {
	            lastTarget = screenWidth2;
	        }
	    }

	    if (lastTarget < -Sprite2.offscreenMargin)
	        lastTarget = screenWidth2;

	    needsClear = false;

	    if (currentPiece == -1 &&
	        (animTick % 12 < 6 || needsClear) &&
	            highestStage > 0)
	    {
	        // Turns blinkPhase 0..7 into the offsets 0,1,2,3,3,2,1,0, so the arrows bob out and
	        // back.
	        int delta = blinkPhase < 4 ? blinkPhase : 8 - blinkPhase - 1;


	        // Draw upper arrow
	        int yTop = 20 - (font.getLineHeight() >> 1) - 2;
	        // Clips to the arrow's area and repaints the header background there first. This
	        // erases the arrow's previous bobbed position before it is redrawn.
	        screenGraphics.setClip((screenWidth2 >> 1) - (hudSprite.getHeight(38) >> 1) - 3, yTop - hudSprite.getWidth(38) - 4, hudSprite.getHeight(38) + 2, hudSprite.getWidth(38) + 4 + 2);
	        itemSprites[activeStage].draw(screenGraphics, 0, 0, 0, 0);
	        hudSprite.draw(screenGraphics, 38, screenWidth2 >> 1, yTop - delta, 5);


	        // Draw lower arrow
	        int yBottom = 20 + (font.getLineHeight() >> 1);
	        screenGraphics.setClip((screenWidth2 >> 1) - (hudSprite.getHeight(38) >> 1) - 3, yBottom, hudSprite.getHeight(38) + 2, hudSprite.getWidth(38) + 4 + 2);
	        itemSprites[activeStage].draw(screenGraphics, 0, 0, 0, 0);
	        hudSprite.draw(screenGraphics, 38, (screenWidth2 >> 1) - (hudSprite.getHeight(38) >> 1) - 2, yBottom + 8 + delta, 4);
	    }

	    if (currentPiece == -1)
	    {
	        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
	        int px = gridValues[activeStage][buttonState]/creditsIndex + bonusTimer;
	        int py = -pointYs[activeStage][buttonState]/creditsIndex + bestTime;
	        byte t = cellKinds[activeStage][buttonState];

	        int frameA, frameB;

	        if (collisionMap[activeStage][buttonState] == -2) {
	            frameA = 25;
	            frameB = 51;
	        } else {
	            frameA = 30;
	            frameB = 23;
	        }

	        if (animTick % 12 < 6) {
	            hudSprite.draw(screenGraphics, frameA, px, py, 0);
	        } else {
	            // In the off half of the blink cycle, the box under the icon is clipped, the map
	            // is redrawn to erase the lit frame, and then the unlit frame is drawn.
	            screenGraphics.setClip(px - (hudSprite.getWidth(frameA) >> 1) - 1, py - (hudSprite.getHeight(frameA) >> 1) - 1, hudSprite.getWidth(frameA) + 2, hudSprite.getHeight(frameA) + 2);
	            actors[activeStage].draw(screenGraphics, 0, 0, screenHeight - font.getLineHeight() - actors[activeStage].getHeight(0) - 6, 0);
	            hudSprite.draw(screenGraphics, frameB, px, py, 0);

	            if (isPassable(activeStage, buttonState) && phase == 9 && t != 6 && t != 7)
	                hudSprite.draw(screenGraphics, 50, px, py, 0);
	        }
	        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
	    }

	    drawHeading(player.posX/creditsIndex + bonusTimer, -player.posY/creditsIndex + bestTime);
	}

	private static void drawMinimap() {
	    int left = cursorSprite.getPointX(2, 0);
	    int top = cursorSprite.getPointY(2, 0);

	    screenGraphics.setClip(left + 2, top + 2, cursorSprite.getWidth(2) - 4, cursorSprite.getHeight(2) - 4);

	    screenGraphics.setColor(7988);
	    screenGraphics.fillRect(left + 2, top + 2, cursorSprite.getWidth(2) - 4, cursorSprite.getHeight(2) - 4);

	    screenGraphics.setClip(left + 4 + 1, top + 4 + 1, cursorSprite.getWidth(2) - 8, cursorSprite.getHeight(2) - 8);

	    // Player offset from the segment start in map pixels, with y negated. offX and offY then
	    // shift the map so the player sits in the centre of the minimap window.
	    int mapX = (player.posX -  Track.segmentOffsets[activeStage])/creditsIndex;


	    int mapY =  -(player.posY - Track.segmentY[activeStage])/creditsIndex;


	    int offX = mapX - (cursorSprite.getWidth(2) >> 1)
	    + actors[activeStage].getPointX(0, 0);


	    int offY = mapY - (cursorSprite.getHeight(2) >> 1)
	    + actors[activeStage].getPointY(0, 0);

	    actors[activeStage].draw(screenGraphics, 0, left - offX, 4 - offY, 0);

	    int fx = left - offX - Track.segmentOffsets[activeStage]/creditsIndex +
	    actors[activeStage].getPointX(0, 0);

	    int fy = 2 - offY + Track.segmentY[activeStage]/creditsIndex +
	    actors[activeStage].getPointY(0, 0);

	    drawMoveRange(fx, fy);
	    drawPointIcons(fx, fy);
	    drawUnitMarkers(fx, fy);
	    drawShotIcons(fx, fy);
	    drawBossIcon(fx, fy);

	    drawHeading(left + (cursorSprite.getWidth(2) >> 1), 4 + (cursorSprite.getHeight(2) >> 1));



	    screenGraphics.setClip(left, top, cursorSprite.getWidth(2), cursorSprite.getHeight(2));
	    cursorSprite.draw(screenGraphics, 2, left, top, 0);

	    if (boss.aiMode == 1 || boss.aiMode == 2)
	    {
	        if (phase == 6 || phase == 0) {
	            if (currentPiece == -1 || activeBank >= 3) {
	                if(animFrames2[animIndex] != -1)
	                    hudSprite.draw(screenGraphics, animFrames2[animIndex],left, top, 0);

	                // Advances one animation frame per drawn frame and wraps at the table length.
	                // Entries of -1 are frames where nothing is drawn.
	                animIndex = (byte)(++animIndex % animFrames2.length);
	            }
	        }
	    }

	    screenGraphics.setClip(0, 0, screenWidth2, screenHeight);

	}

	private static void drawHeading(int x, int y)
	{
	    // No heading marker is drawn in state 33 or while another bank than the active stage is
	    // selected.
	    if (gameState == 33 || activeBank != activeStage)
	        return;

	    int frame;

	    if (player.displayAngle >= 0)
	    {
	        // Picks the nearest of several heading frames centred on frame 11. Each step is 512
	        // angle units, and adding 256 rounds to the nearest step. For example, an angle of 700
	        // gives (956 >> 9) = 1, so frame 12. Negative angles are mirrored so that -700 gives
	        // frame 10, because shifting a negative value would round toward minus infinity
	        // instead.
	        frame = 11 + ((player.displayAngle + 256) >> 9);
	    }
	    else
	    {
	        frame = 11 - ((-player.displayAngle + 256) >> 9);
	    }

	    hudSprite.draw(screenGraphics, frame, x, y, 0);
	}

	private static void drawShotIcons(int originX, int originY)
	{
	    if (((phase == 9 && bonusCount != 0) || phase != 0) && currentPiece != -1 && cellKinds[activeBank][currentPiece] != 1)
	    {
	        // Cars are drawn from last to first, so car 0 ends up on top. In HUD mode 4, car 0
	        // gets its own icon.
	        for(int j = maxPlayers - 1; j >= 0; j--)
	        {
	            int x = aiCars[j].posX / creditsIndex + originX;
	            int y = -aiCars[j].posY / creditsIndex + originY;
	            if (hudMode == 4 && j == 0)
	            {
	                hudSprite.draw(screenGraphics, 0, x, y, 0);
	            } else {
	                hudSprite.draw(screenGraphics, 2, x, y, 0);
	            }
	        }
	    }
	}

	private static void drawBossIcon(int originX, int originY)
	{
	    if(gameState == 33)
	        return;

	    if(boss.bossActive)
	    {
	        int x =  boss.posX/creditsIndex + originX;
	        int y = -boss.posY/creditsIndex + originY;

	        hudSprite.draw(screenGraphics, 1, x, y, 0);
	    }
	}

	private static void drawPointIcons(int originX, int originY) {
	    if (gameState != 33 && currentPiece != -1)
	        return;

	    // levelBytes[activeStage] is the number of points. gridValues, pointYs, cellKinds and
	    // collisionMap need at least that many entries for this stage.
	    for (int i = 0; i < levelBytes[activeStage]; i++)
	    {

	        int x = gridValues[activeStage][i]/creditsIndex + originX;
	        int y = -pointYs[activeStage][i]/creditsIndex + originY;


	        // Kind 7 is always shown as its kind. Other kinds are shown only in phase 9 or state
	        // 33, and otherwise become -1.
	        byte t = (cellKinds[activeStage][i] == 7 ?
	        		cellKinds[activeStage][i] :
	            (phase == 9 || gameState == 33 ?
	            		cellKinds[activeStage][i] : (byte)-1));



	        if(collisionMap[activeStage][i] == -2) {
	            hudSprite.draw(screenGraphics, 51, x, y, 0);
	        } else {
	            hudSprite.draw(screenGraphics, 23, x, y, 0);
	        }

	        if (isPassable(activeStage, i) && phase == 9 && t != 6 && t != 7)
	            hudSprite.draw(screenGraphics, 50, x, y, 0);
	    }
	}

	private static void drawPointRow(int rowTop) {
	    // Starts at -6 so that n icons with 6-pixel gaps measure sum(widths) + 6*(n-1). For
	    // example, three icons 10 pixels wide give -6 + 3*16 = 42. With no points the width stays
	    // -6.
	    int totalWidth = -6;

	    int rowY = rowTop + (hudSprite.getHeight(52) >> 1);

	    if (gameState != 33 && currentPiece != -1)
	        return;

	    for (int i = 0; i < levelBytes[activeStage]; i++)
	    {
	        int frame;

	        if(collisionMap[activeStage][i] == -2)
	            frame = 51;
	        else
	            frame = 23;

	        if(frame != -1)
	            totalWidth += hudSprite.getWidth(frame) + 6;
	    }

	    // Centres the row, corrected by half the width of frame 18.
	    int x = (screenWidth2 - totalWidth + hudSprite.getWidth(18)) >> 1;

	    int startX = x;

	    if (needsClear) {
	        for (int i = 0; i < levelBytes[activeStage]; i++)
	        {
	            int frame;

	            if(collisionMap[activeStage][i] == -2)
	                frame = 51;
	            else
	                frame = 23;

	            if(frame != -1) {

	                if (i == buttonState) {
	                    screenGraphics.setColor(0x00ff00);
	                    int w = hudSprite.getWidth(frame);
	                    int h = hudSprite.getHeight(frame);
	                    // Draws a box 3 pixels outside the selected icon. The (w&1) and (h&1)
	                    // terms grow the box by one pixel on odd sizes, so it stays even around
	                    // the centred icon.
	                    screenGraphics.drawRect(x - (w >> 1) - (w&1) - 3, rowY - (h >> 1) - (h&1) - 3, hudSprite.getWidth(frame) + 6 + (w&1), hudSprite.getHeight(frame) + 6 + (h&1));
	                }
	                hudSprite.draw(screenGraphics, frame, x, rowY, 0);




	                x += hudSprite.getWidth(frame) + 6;
	            }
	        }
	    }

	    // The selector arrows follow the same blink as the header arrows, and are skipped in the
	    // off half unless needsClear is set.
	    if (animTick % 12 >= 6 && !needsClear)
	        return;
	    int delta = blinkPhase < 4 ? blinkPhase : 8 - blinkPhase - 1;

	    // Draw left selector
	    int leftX = startX - (hudSprite.getWidth(18) >> 1) - 8;
	    screenGraphics.setClip(leftX  - 4 - hudSprite.getWidth(38) - 1,
	        rowY - (hudSprite.getHeight(38) >> 1) - 1,
	        hudSprite.getWidth(38) + 4 + 2,
	        hudSprite.getHeight(38) + 2);
	    drawMenu(screenGraphics, 0);

	    hudSprite.draw(screenGraphics, 38, leftX - delta, rowY, 1);


	    // Draw right selector
	    int rightX = startX + totalWidth;
	    screenGraphics.setClip(rightX,
	                           rowY - (hudSprite.getHeight(38) >> 1) - 1,
	            hudSprite.getWidth(38) + 4 + 2,
	            hudSprite.getHeight(38) + 2);
	    drawMenu(screenGraphics, 0);

	    hudSprite.draw(screenGraphics, 38, rightX + delta, rowY, 0);
	}
}

package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;

public final class Display2 extends Canvas
    implements Runnable, ScreenLayout
{
    static final int LEVEL_TIMES[] = {
        27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000
    };
    static int mode;
    static String statusText;
    static long startTime;
    static final int levelTable[][];
    static final int stageValues[];
    static byte levelBytes[];
    static byte cellKinds[][];
    static int stageData[][];
    static final int hitTableSize;
    static boolean bankUnlocked[];
    static boolean allSolved;
    static final int offsetTable[];
    static final int sizeTable[];
    static int frameDelta;
    static int gameState;
    static int phase;
    static int roundIndex;
    static int updateCount;
    static int viewIndex;
    static boolean blinkOn;
    static byte saveBuffer[];
    static byte loadBuffer[];
    static byte carTypes[];
    static int comboCount2;
    static int counter;
    static Graphics screenGraphics;
    static Background background;
    static RacerCar player;
    static RacerCar aiCars[];
    static RacerCar bulletSprites[];
    static RacerCar boss;
    static int bonusScore;
    static int bonusTime;
    static long lastTick;
    static long elapsedTime;
    static Sprite2 font;
    static Sprite2 smallFont;
    static Sprite2 arrowSprites;
    static int buildIndex;
    static int fontRowHeight;
    static int optionIndex;
    static int animTick;
    static int actionTicks;
    static boolean needsClear;
    static int bannerHeight;
    static int screenWidth2;
    static int screenHeight;
    static int menuItems[];
    static int soundIndex;
    static boolean aimEnabled;
    static int carIndex;
    static Sprite2 black42;
    static Sprite2 backdrop;
    static Sprite2 carImage;
    static Sprite2 arrowImage;
    static int maxPlayers;
    static int currentPiece;
    static int comboMode;
    static int gameResult;
    static int inputBits;
    static int activeBank;
    static byte buttonState;
    static byte litCount;
    static byte highestStage;
    static short collisionMap[][];
    static final int PANEL_LEFT;
    static final int PANEL_TOP;
    static final int PANEL_WIDTH;
    static final int PANEL_HEIGHT;
    static final int LIST_LEFT;
    static final int LIST_TOP;
    static final int LIST_WIDTH;
    static final int LIST_HEIGHT;
    public static int cameraHeight;
    static int screenBuffers[][];
    static int graphSize;
    static int effectTable[][];
    static int activeSound;
    static int queuedSound;
    static int edgeIndex;
    static boolean edgeActive;
    static long edgeTimer;
    static byte inputMode;
    static byte aimDir;
    static int inputCodes[];
    static boolean inputHeld[];
    static boolean sceneSkippable;
    static int fpsCounter;
    static int frameStart;
    static int frameIndex;
    static int opponentIndex;
    static int trafficIndex;
    static final int levelShape[][];
    static final int frameCounts[];
    static final int enemyWaves[][];
    static final int spriteKinds[][];
    static final int animFrames[][][];
    static final int frameKeys[][][][];
    static final int eventTable[][][];
    static final int carRewards[];
    static int carParts[][];
    static int carStats[][];
    static final int buildingSizes[];
    static final int buildingLimits[];
    static int bobY;
    static int bobPhase;
    static int carSlot;
    static int carTypeIndex;
    static int categoryIndex;
    static int eventTag;
    static int hazardTag;
    static final int categoryIds[];
    static short carUnlockTable[][];
    static short itemTableB[][];
    static byte blockStates[];

    private static int getTableValue(int a, int b, int c)
    {
        for(int i = 0; i < graphSize; i++)
            if(screenBuffers[i][0] == a && screenBuffers[i][1] == b)
                return screenBuffers[i][c];

        return -1;
    }

    private static int findTableRow(int a, int b)
    {
        for(int i = 0; i < graphSize; i++)
            if(screenBuffers[i][0] == a && screenBuffers[i][1] == b)
                return i;

        return -1;
    }

    private static boolean isOpen(int i, int j)
    {
        // In phase 7 a blocked cell counts as open whatever aimEnabled is.
        if(phase == 7 && !isPassable(i, j))
            return true;
        return !isPassable(i, j) && !aimEnabled;
    }

    private static void tickEdgeTimer()
    {
        if(activeSound == -1 || queuedSound == -1 || phase != 0)
            return;
        if(!edgeActive)
            return;
        edgeIndex = findTableRow(queuedSound, activeSound);
        if(edgeIndex == -1)
        {
            // With no row for this pair, the queued value is dropped, so this pair is not looked
            // up again.
            queuedSound = -1;
            return;
        }
        // -1 in column 4 means the row has no effect, and the timer stays paused.
        if(screenBuffers[edgeIndex][4] == -1)
        {
            return;
        } else
        {
            edgeTimer += (long)frameDelta;
            // Column 5 is a delay in tenths of a second, so 25 fires after 2500 ms of summed
            // frameDelta. The row is found by the pair (queuedSound, activeSound).
            if(edgeTimer >= (long)((1000 * screenBuffers[edgeIndex][5]) / 10))
            {
                edgeActive = false;
                if(queuedSound == 0 && activeSound == 1)
                    blinkOn = true;
                beginScene(screenHeight >> 2, screenHeight >> 1, effectTable[screenBuffers[edgeIndex][4]], screenBuffers[edgeIndex][6], effectTable[screenBuffers[edgeIndex][4]].length - 2);
            }
            return;
        }
    }

    private static void checkUnlocks()
    {
        if(!allSolved)
        {
            // allSolved is rechecked only while false, so once set it stays set and state 36 is
            // entered once. A bank counts as solved when its cell at levelBytes - 2 is passable.
            allSolved = true;
            for(int i = 0; i < hitTableSize; i++)
                if(!isPassable(i, levelBytes[i] - 2))
                    allSolved = false;

            if(allSolved)
                changeState(36);
        }
        litCount = 0;
        for(int j = 0; j < levelBytes[activeBank] - 1; j++)
            if(isPassable(activeBank, j))
                litCount++;

        // Four lit cells in the active bank open that bank's closing cell (-2 becomes -1). The
        // final bank opens only when every other bank is solved and it also has four lit cells.
        if(litCount >= 4)
            if(activeBank < hitTableSize - 1 && collisionMap[activeBank][levelBytes[activeBank] - 2] == -2)
            {
                collisionMap[activeBank][levelBytes[activeBank] - 2] = -1;
                inputMode = (byte)activeBank;
            } else
            {
                int l = hitTableSize - 1;
                int i1 = 0;
                for(int j = 0; j < levelBytes[l] - 1; j++)
                    if(isPassable(l, j))
                        i1++;

                boolean flag = true;
                for(int i = 0; i < hitTableSize - 1; i++)
                    if(!isPassable(i, levelBytes[i] - 2))
                        flag = false;

                if(flag && i1 >= 4 && collisionMap[l][levelBytes[l] - 2] == -2)
                {
                    collisionMap[l][levelBytes[l] - 2] = -1;
                    inputMode = (byte)l;
                }
            }
        // The same threshold of four unlocks the following bank and marks it as the highest stage
        // reached.
        if(activeBank + 1 < hitTableSize)
        {
            int k = activeBank + 1;
            if(!bankUnlocked[k] && litCount >= 4)
            {
                highestStage = (byte)k;
                aimDir = highestStage;
                bankUnlocked[k] = true;
                prepareBuild();
                applyMenu(false);
            }
        }
        // Phase 8 is taken only when neither a closing cell nor a new bank was recorded as opened.
        if(inputMode == -1 && aimDir == -1)
            setPhase(8);
        else
            setPhase(18);
    }

    // Links every track node to the node it is reached from, starting at both ends of the start edge
    private static void buildReachability()
    {
        if(inputCodes != null)
            inputCodes = null;
        if(currentPiece == -1)
            return;
        inputCodes = new int[Track.nodeCount];
        for(int i = 0; i < Track.nodeCount; i++)
            inputCodes[i] = -2;

        inputCodes[Track.edges[Track.startEdges[buttonState]][0]] = -1;
        inputCodes[Track.edges[Track.startEdges[buttonState]][1]] = -1;
        while(!allReachable())
        {
            for(int i = 0; i < Track.nodeCount; i++)
                if(inputCodes[i] != -2)
                    markReachable(i);
        }
    }

    private static boolean allReachable()
    {
        for(int i = 0; i < Track.nodeCount; i++)
            if(inputCodes[i] == -2)
                return false;

        return true;
    }

    private static void markReachable(int i)
    {
        for(int j = 0; j < Track.edgeCount; j++)
        {
            // An endpoint of -1 marks an edge end with no node, and it is never followed.
            if(Track.edges[j][0] == i && Track.edges[j][1] != -1 && inputCodes[Track.edges[j][1]] == -2)
                inputCodes[Track.edges[j][1]] = i;
            if(Track.edges[j][1] == i && Track.edges[j][0] != -1 && inputCodes[Track.edges[j][0]] == -2)
                inputCodes[Track.edges[j][0]] = i;
        }

    }

    private static void loadLevel(int levelId, int mode, boolean pendingTutorial)
    {
        resetCars(8000);
        elapsedTime = 0L;
        sceneSkippable = pendingTutorial;
        frameStart = levelId;
        setPhase(20);
        frameIndex = 0;
        fpsCounter = mode;
        maxPlayers = levelShape[fpsCounter][1];
        RacerCar tmpCar = null;
        opponentIndex = 0;
        trafficIndex = 0;
        // Slot kinds are 1 for the player, 2 for the next AI car, 3 for the next traffic sprite
        // and 4 for the boss. Traffic is placed near the player, while the others take their pose
        // from the first key frame.
        for(int j = 0; j < levelShape[fpsCounter][0]; j++)
        {
            if(spriteKinds[fpsCounter][j] == 1)
                tmpCar = player;
            if(spriteKinds[fpsCounter][j] == 2)
            {
                tmpCar = aiCars[opponentIndex];
                opponentIndex++;
            }
            if(spriteKinds[fpsCounter][j] == 4)
                tmpCar = boss;
            if(spriteKinds[fpsCounter][j] == 3)
            {
                tmpCar = bulletSprites[trafficIndex];
                tmpCar.placeNearPlayer(animFrames[fpsCounter][j][0], animFrames[fpsCounter][j][1], animFrames[fpsCounter][j][2] == 1);
                trafficIndex++;
            } else
            {
                tmpCar.movePose(-1, animFrames[fpsCounter][j][0], animFrames[fpsCounter][j][1], frameKeys[fpsCounter][j][frameIndex][0]);
                // A nonzero third value adds 2048 to the lane angle before mounting.
                tmpCar.applyMount(animFrames[fpsCounter][j][2] != 0 ? MathUtil.addAngle(Track.laneAngleMilli(tmpCar.nodeCode, tmpCar.someAngle), 2048) : Track.laneAngleMilli(tmpCar.nodeCode, tmpCar.someAngle));
            }
        }

        updateView(0);
        // Stepping at once adds one frameDelta to elapsedTime, so the first key frame starts one
        // frame in.
        stepLevel();
    }

    private static void stepLevel()
    {
        elapsedTime += (long)frameDelta;
        // Bit 0x8000 skips the scene only when it was loaded as skippable. The level then ends as
        // not having reached its end.
        if((inputBits & 0x8000) != 0 && sceneSkippable)
        {
            endLevel(false);
            updateView(0);
            return;
        }
        // Wave lengths are stored in tenths of a second. A value of 25 means (25 * 1000) / 10 =
        // 2500 ms before the next key frame.
        if(elapsedTime >= (long)((enemyWaves[fpsCounter][frameIndex] * 1000) / 10))
        {
            elapsedTime = 0L;
            frameIndex++;
            // frameIndex stays below frameCounts while sprites are drawn, and placeSprite and
            // applyAlpha read key frame frameIndex + 1. Each frameKeys row therefore needs
            // frameCounts + 1 entries.
            if(frameIndex >= frameCounts[fpsCounter])
            {
                endLevel(true);
                return;
            }
        }
        drawSprites();
    }

    private static void endLevel(boolean reachedEnd)
    {
        elapsedTime = 0L;
        actionTicks = 0;
        if(fpsCounter == 0)
        {
            comboMode = 2;
            selectStartOption();
            return;
        }
        switch(fpsCounter)
        {
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            inputHeld[activeBank] = true;
            actionTicks = 51;
            changeState(20);
            return;

        default:
            if(!reachedEnd)
                setPhase(frameStart);
            finishScene();
            return;
        }
    }

    private static void drawSprites()
    {
        RacerCar wreckedRacerCar2 = null;
        opponentIndex = 0;
        trafficIndex = 0;
        // Both counters are reset and the slots are walked in the same order as loadLevel. That
        // way the same car objects are matched to the same slots.
        for(int i = 0; i < levelShape[fpsCounter][0]; i++)
        {
            if(spriteKinds[fpsCounter][i] == 1)
                wreckedRacerCar2 = player;
            if(spriteKinds[fpsCounter][i] == 2)
            {
                wreckedRacerCar2 = aiCars[opponentIndex];
                opponentIndex++;
            }
            if(spriteKinds[fpsCounter][i] == 4)
                wreckedRacerCar2 = boss;
            if(spriteKinds[fpsCounter][i] == 3)
            {
                wreckedRacerCar2 = bulletSprites[trafficIndex];
                trafficIndex++;
            }
            wreckedRacerCar2.applyPhase(-1);
            placeSprite(wreckedRacerCar2, i);
            wreckedRacerCar2.updateRacer();
            applyAlpha(wreckedRacerCar2, i);
            wreckedRacerCar2.renderEffects();
            // Column 0 of an event row picks the slot the camera follows. -1 instead gives a fixed
            // camera whose position comes from columns 2 to 5.
            if(eventTable[fpsCounter][frameIndex][0] == i)
            {
                bonusScore = wreckedRacerCar2.heading;
                snapCamera(wreckedRacerCar2, 0, 0, 0, eventTable[fpsCounter][frameIndex][1], 0);
                continue;
            }
            if(eventTable[fpsCounter][frameIndex][0] == -1)
            {
                // Column 6 times 100 over 10, so 15 gives 150.
                bonusTime = (eventTable[fpsCounter][frameIndex][6] * 100) / 10;
                snapCamera(null, eventTable[fpsCounter][frameIndex][2], eventTable[fpsCounter][frameIndex][3], eventTable[fpsCounter][frameIndex][4], eventTable[fpsCounter][frameIndex][1], eventTable[fpsCounter][frameIndex][5]);
            }
        }
    }

    private static void placeSprite(RacerCar racer, int index)
    {
        if(racer.targetLane == -1)
            racer.steerTowardLane(frameKeys[fpsCounter][index][frameIndex][0]);
        // Lane offsets are stored in units of 227 and are interpolated across the current wave.
        int lossy = interpolate(frameKeys[fpsCounter][index][frameIndex][1] * 227, frameKeys[fpsCounter][index][frameIndex + 1][1] * 227, elapsedTime, enemyWaves[fpsCounter][frameIndex] * 1000 / 10);
        racer.setLaneOffset(lossy);
    }

    private static void applyAlpha(RacerCar racer, int index)
    {
        int heading = interpolate(frameKeys[fpsCounter][index][frameIndex][2], frameKeys[fpsCounter][index][frameIndex + 1][2], elapsedTime, enemyWaves[fpsCounter][frameIndex] * 1000 / 10);
        racer.velocityAngle = MathUtil.addAngle(racer.velocityAngle, heading);
    }

    /**
     * Linear blend from a to b as c runs from 0 to d, done in long so that (b - a) * c cannot
     * overflow int. For example, a=0, b=100, c=250 and d=1000 give 25. A d of 0 throws
     * ArithmeticException, so every interval passed in must be nonzero.
     */
    private static int interpolate(int a, int b, long c, long d)
    {
        return (int)((long)a + ((long)(b - a) * c) / d);
    }

    private static void setState(int phase, boolean b)
    {
        if(player != null)
        {
            player.boostActive = false;
            player.rollRate = 0;
            player.rollPrev = 0;
            player.yawRateA = 0;
            player.yawRateB = 0;
            player.yawAccel = 0;
            player.yawPrev = 0;
            player.rollAngle = 0;
            player.pitchAngle = 0;
            player.slideRate = 0;
            player.sideVelocity = 0;
        }
        // With the flag set, cases 0 to 5 run in order. Case 4 must come before case 5, because
        // case 5 fills the arrays that case 4 allocates and reads from the resource that case 4
        // opens. Each call, recursive or not, first zeroes the player's motion fields.
        if(b)
        {
            for(int i = 0; i < 6; i++)
                setState(i, false);

            return;
        }
        switch(phase)
        {
        case 0: // '\0'
            stopAllMusic();
            markUnlocked();
            bobY = findLevelIndex(carIndex);
            carSlot = carIndex;
            carTypeIndex = blockStates[bobY];
            bobPhase = 0;
            return;

        case 1: // '\001'
            // Loaded only once and kept afterwards.
            if(black42 == null)
            {
                black42 = new Sprite2();
                black42.load(readResource(0, false), 0);
            }
            eventTag = -1;
            hazardTag = -1;
            background.setColorClearEnable(Settings.tutorial);
            return;

        case 2: // '\002'
            openResource("/misc", true);
            carImage = new Sprite2();
            carImage.load(readResource(2, false), 0);
            closeResource();
            return;

        case 3: // '\003'
            if(backdrop == null)
            {
                backdrop = new Sprite2();
                backdrop.load(readResource(1, false), 0);
                backdrop.setRegion(0, 0, -1, -1);
                backdrop.rewind();
            }
            loadSoundSet();
            return;

        case 4: // '\004'
            carParts = new int[levelTable.length][43];
            carStats = new int[levelTable.length][43];
            openResource("/carconfig", true);
            return;

        case 5: // '\005'
            startTime = 0L;
            for(int i = 0; i < levelTable.length; i++)
            {
                byte buf[] = readResource(RacerCar.SEGMENT_TABLE[levelTable[i][0]][2], false);
                carStats[i] = RacerCar.decodeSetup(buf);
                restoreStats(i);
            }

            if(gameState != 32)
            {
                setPhase(11);
                menuItems = buildingSizes;
            } else
            {
                menuItems = buildingLimits;
            }
            break;
        }
    }

    private static void drawCarPreview(int infoY)
    {
        int gears = arrowSprites.getFrameCount(0);
        // Without a pending clear, only the strips that change are redrawn through clip
        // rectangles. The full clip is restored afterwards.
        if(!needsClear)
        {
            screenGraphics.setClip(0, 35, screenWidth2, 122);
            drawMenu(screenGraphics, 0);
            if(phase == 12 || phase == 15 || gameState == 33 && gameResult == 1)
            {
                screenGraphics.setClip(0, 163, screenWidth2, backdrop.getFrameHeight(0));
                drawMenu(screenGraphics, 0);
            }
            if(phase == 16)
            {
                if(categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206)
                {
                    screenGraphics.setClip(0, 173, screenWidth2, 32);
                    drawMenu(screenGraphics, 0);
                } else
                {
                    screenGraphics.setClip(0, 174 - (arrowImage.getFrameHeight(0) >> 1), screenWidth2, arrowImage.getFrameHeight(0));
                    drawMenu(screenGraphics, 0);
                }
            }
            if(gameState == 33)
            {
                screenGraphics.setClip(0, 291 - (backdrop.getFrameHeight(0) >> 1) + 1, screenWidth2, backdrop.getFrameHeight(0));
                drawMenu(screenGraphics, 0);
            }
            screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
        } else
        {
            drawMenu(screenGraphics, 0);
            font.setStyle(0);
            font.drawItem(screenGraphics, infoY, 10, 10, 20);
            screenGraphics.setColor(0xf7f7f2);
            screenGraphics.fillRect(0, 32, screenWidth2, 1);
            screenGraphics.setColor(0x7e7c7c);
            screenGraphics.fillRect(0, 33, screenWidth2, 1);
            screenGraphics.setColor(0x5c0404);
            screenGraphics.fillRect(0, 157, screenWidth2, 3);
            screenGraphics.setColor(0x7c0404);
            screenGraphics.fillRect(0, 160, screenWidth2, 3);
            if(gameState != 33 && needsClear)
            {
                backdrop.drawRow(screenGraphics, 0, screenWidth2, 291, 1);
                smallFont.setStyle(0);
                smallFont.drawItem(screenGraphics, 207, 10, 291, 6);
                int j = 0;
                int k = 0;
                // Cells of kind 7 are left out of both counts. For example, 30 passable out of 40
                // gives 75% and a bar 240 * 30 / 40 = 180 pixels wide on a 240 screen. At least
                // one cell must be of another kind, or the division fails.
                for(int i = 0; i < hitTableSize; i++)
                {
                    for(int l = 0; l < levelBytes[i] - 1; l++)
                        if(cellKinds[i][l] != 7)
                        {
                            if(isPassable(i, l))
                                j++;
                            k++;
                        }

                }

                smallFont.setSpacing(207);
                smallFont.drawLabel(screenGraphics, new StringBuffer().append(j * 100 / k).append("%").toString(), 10 + Sprite2.fontHeight, 291, 6);
                font.setStyle(1);
                font.drawLabel(screenGraphics, new StringBuffer().append(comboCount2).append(" $ ").toString(), screenWidth2, 291, 10);
                drawOverlay(0, 291 - (backdrop.getFrameHeight(0) >> 1) + 1, (screenWidth2 * j) / k, backdrop.getFrameHeight(0), 65280, 65280);
            }
        }
        if(gameState == 33)
            backdrop.drawRow(screenGraphics, 0, screenWidth2, 291, 1);
        carImage.drawRow(screenGraphics, bobY, 15, 45, 0);
        if(carTypes[bobY] == 1 && gameState != 33)
        {
            arrowSprites.drawFrame(screenGraphics, 0, animTick % gears, 15, 115, 0);
            if(gameState != 33)
            {
                font.setStyle(1);
                font.drawLabel(screenGraphics, new StringBuffer().append(levelTable[bobY][2]).append("$").toString(), screenWidth2 - 2, 34, 24);
            }
        }
        drawPanel(75, 35, 160, 120, carRewards[bobY], 0);
    }

    private static void drawMenuList()
    {
        if(gameState == 33)
            drawCarPreview(203);
        else
            drawCarPreview(37);
        if(!needsClear)
        {
            return;
        } else
        {
            // Cleared here so the following frames repaint only the clipped strips.
            needsClear = false;
            // The list is centred in the 137-pixel area below y=163. For example, 4 rows of 20
            // give a first row at 163 + 28 = 191.
            int y = 163 + ((137 - menuItems.length * fontRowHeight) >> 1);
            font.setStyle(0);
            for(int i = 0; i < menuItems.length; i++)
            {
                if(i == bobPhase)
                {
                    fillGradientBar(screenGraphics, 0, screenWidth2, y - (fontRowHeight >> 1) + 1, 0xff0000, 0xffffff);
                    fillGradientBar(screenGraphics, 0, screenWidth2, y + (fontRowHeight >> 1) - 1, 0xff0000, 0xffffff);
                    font.setStyle(2);
                }
                font.drawItem(screenGraphics, menuItems[i], 10, y, 6);
                font.setStyle(0);
                y += fontRowHeight;
            }

            if(phase != 13)
            {
                smallFont.setStyle(0);
                smallFont.drawItem(screenGraphics, 3, 4, screenHeight - 4, 36);
                smallFont.drawItem(screenGraphics, 4, screenWidth2 - 4, screenHeight - 4, 40);
            }
            return;
        }
    }

    private static void drawCarSelect()
    {
        int gears = arrowImage.getFrameCount(0);
        drawCarPreview(203);
        bannerHeight = backdrop.getFrameHeight(0);
        int centerY = 162 + (bannerHeight >> 1);
        backdrop.drawRow(screenGraphics, 0, screenWidth2, centerY, 1);
        font.setStyle(0);
        font.drawItem(screenGraphics, levelTable[bobY][3], screenWidth2 >> 1, centerY, 3);
        int charW = Sprite2.fontHeight;
        // The arrows sit 17 pixels outside a one-character-wide box centred on the screen.
        int leftX = (screenWidth2 - charW) / 2;
        arrowImage.drawFrame(screenGraphics, 0, animTick % gears, leftX + 17 + charW, centerY, 0);
        arrowImage.drawFrame(screenGraphics, 0, animTick % gears, leftX - 17, centerY, 1);
        if(!needsClear)
        {
            return;
        }
        needsClear = false;
        if(phase != 13)
        {
            smallFont.setStyle(0);
            if(gameState == 33)
            {
                if(carTypes[bobY] != 0)
                    smallFont.drawItem(screenGraphics, 261, 4, screenHeight - 4, 36);
                smallFont.drawItem(screenGraphics, 262, screenWidth2 - 4, screenHeight - 4, 40);
            } else
            if(phase != 13)
            {
                if(carTypes[bobY] == 1)
                {
                    smallFont.drawItem(screenGraphics, 188, screenWidth2 >> 1, 201, 3);
                    smallFont.drawItem(screenGraphics, 265, 4, screenHeight - 4, 36);
                } else
                if(carTypes[bobY] == 2)
                {
                    smallFont.drawItem(screenGraphics, 189, screenWidth2 >> 1, 201, 3);
                    smallFont.drawItem(screenGraphics, 266, 4, screenHeight - 4, 36);
                }
                smallFont.drawItem(screenGraphics, 262, screenWidth2 - 4, screenHeight - 4, 40);
            }
        }
        drawStatBars(false, carUnlockTable, 0);
    }

    /**
     * Sums the five segment values data[3..7], each scaled by (100 + difficulty) percent. It stops
     * at the first threshold in data[8..12] that reaches 20430, and counts only the part of that
     * segment below 20430. For i=0 the lower bound is data[7]. For example, a value of 200 at
     * difficulty 10 gives 220. If the segment runs from 20000 to 21000, only 430/1000 of it
     * counts, so 220 becomes 94.
     */
    private static int computeScore(int data[], int difficulty)
    {
        int result = 0;
        for(int i = 0; i < 5; i++)
            if(data[8 + i] >= 20430)
            {
                // The scale is applied and truncated before the pro-rating, so the rounding
                // differs from a single combined division.
                result += (data[3 + i] * (100 + difficulty)) / 100 * (20430 - data[(8 + i) - 1]) / (data[8 + i] - data[(8 + i) - 1]);
                break;
            } else
            {
                result += (data[3 + i] * (100 + difficulty)) / 100;
            }

        return result;
    }

    /**
     * A byte of -1 in either buffer means that slot holds no item. Column 5 of the item row is
     * negated before use, so a positive value there lowers data[3..7].
     */
    private static void applyUpgrades(int data[], int carIndex)
    {
        if(saveBuffer[carIndex] != -1)
            applyUpgrade(data, carUnlockTable[saveBuffer[carIndex]][6], -carUnlockTable[saveBuffer[carIndex]][5], carUnlockTable[saveBuffer[carIndex]][3], carUnlockTable[saveBuffer[carIndex]][4]);
        if(loadBuffer[carIndex] != -1)
            applyUpgrade(data, itemTableB[loadBuffer[carIndex]][6], -itemTableB[loadBuffer[carIndex]][5], itemTableB[loadBuffer[carIndex]][3], itemTableB[loadBuffer[carIndex]][4]);
    }

    /**
     * Each argument is a percentage change. i scales data[2] and half of i scales data[12]. k
     * scales data[0] and j scales data[3..7]. l scales data[1], half of l scales data[13..37], and
     * a quarter of l is taken off data[38..42]. For example, l=20 multiplies data[13..37] by
     * 110/100 and data[38..42] by 95/100. The highest index is 42, so data needs at least 43
     * entries.
     */
    private static void applyUpgrade(int data[], int i, int j, int k, int l)
    {
        data[2] = (data[2] * (100 + i)) / 100;
        data[12] = (data[12] * (100 + i / 2)) / 100;
        data[0] = (data[0] * (100 + k)) / 100;
        for(int i1 = 0; i1 < 5; i1++)
            data[3 + i1] = ((100 + j) * data[3 + i1]) / 100;

        data[1] = (data[1] * (100 + l)) / 100;
        int tmp2 = l / 2;
        for(int i1 = 0; i1 < 5; i1++)
            data[13 + i1] = ((100 + tmp2) * data[13 + i1]) / 100;

        for(int j1 = 0; j1 < 2; j1++)
        {
            for(int i1 = 0; i1 < 5; i1++)
                data[18 + j1 * 5 + i1] = ((100 + tmp2) * data[18 + j1 * 5 + i1]) / 100;

        }

        for(int j1 = 0; j1 < 2; j1++)
        {
            for(int i1 = 0; i1 < 5; i1++)
                data[28 + j1 * 5 + i1] = ((100 + tmp2) * data[28 + j1 * 5 + i1]) / 100;

        }

        for(int i1 = 0; i1 < 5; i1++)
            data[38 + i1] = ((100 - tmp2 / 2) * data[38 + i1]) / 100;

    }

    private static void handleInput3()
    {
        // Mask 0xc020 acts on the highlighted item. In state 33 the choice is kept in gameResult
        // instead of changing the phase.
        if((inputBits & 0xc020) != 0)
        {
            needsClear = true;
            switch(menuItems[bobPhase])
            {
            case 38: // '&'
            case 205: 
                if(gameState == 33)
                {
                    buttonState = 0;
                    moveSelection(gameState == 33, 0);
                    needsClear = true;
                    startStageIntro(0);
                    gameResult = 4;
                    return;
                }
                actionTicks = 0;
                setPhase(14);
                break;

            case 203: 
                if(gameState == 33)
                {
                    gameResult = 1;
                    return;
                } else
                {
                    setPhase(12);
                    return;
                }

            case 204: 
                categoryIndex = 0;
                if(gameState == 33)
                {
                    gameResult = 2;
                    return;
                } else
                {
                    setPhase(15);
                    return;
                }
            }
            return;
        }
        if((inputBits & 0x10000) != 0)
        {
            needsClear = true;
            // The bit is cleared so the same press is not handled again.
            inputBits &= ~0x10000;
            if(gameState == 33)
            {
                changeState(34);
                return;
            } else
            {
                actionTicks = 0;
                setPhase(14);
                return;
            }
        }
        if((inputBits & 0x404) != 0)
        {
            needsClear = true;
            bobPhase--;
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if(bobPhase < 0)
                bobPhase = menuItems.length - 1;
        } else
        if((inputBits & 0x900) != 0)
        {
            needsClear = true;
            bobPhase++;
            if(bobPhase >= menuItems.length)
                bobPhase = 0;
        }
    }
}

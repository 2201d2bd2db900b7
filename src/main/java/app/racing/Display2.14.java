package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;

/**
 * Main game canvas. This part holds the garage screens: car list, upgrade
 * categories, upgrade, paint and light pickers, and the stat panel.
 */
public final class Display2 extends Canvas implements Runnable, GameHandler {
    static final int[] LEVEL_TIMES = new int[]{27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, '\u012c', 4000};
    static byte[][] soundData = new byte[10][];
    static int counter;
    static long startTime;
    static final int[][] levelTable;
    static final int[] BUILD_COSTS;
    static int[][] bonusTable;
    static final byte[][][] animationData;
    static final int[] bounds;
    static final int[] sizes;
    static int gameState;
    static int phase;
    static int menuIndex2;
    static int cameraShift;
    static byte[] saveBuffer;
    static byte[] loadBuffer;
    static byte[] carTypes;
    static byte[] buffer;
    static byte[] flagsC;
    static int budget;
    static Graphics screenGraphics;
    static Background background;
    static RacerCar player;
    static RacerCar[] aiCars;
    static Sprite2 font;
    static Sprite2 smallFont;
    static Sprite2 arrowSprites;
    static int columnCount;
    static int animTick;
    static int actionTicks;
    static boolean needsClear;
    static int bannerHeight;
    static int screenWidth2;
    static int screenHeight;
    static boolean hasFlag;
    static boolean aimEnabled;
    static int carIndex;
    static Sprite2 backdrop;
    static Sprite2 miscSprite;
    static Sprite2 arrowImage;
    static int currentPiece;
    static int selectedSlot;
    static int lastSelectedIndex;
    static int gameResult;
    static int inputBits;
    static Sprite2 hudSprite;
    static int activeBank;
    static int activeStage;
    static byte buttonState;
    static final int keyFire;
    static final int keySelect;
    static final int doorBase;
    static final int exitBase;
    static final int keyCheat;
    static final int keyHelp;
    static final int gateCount;
    static final int gateBase;
    public static int cameraPitch;
    /** Per car slot: the paint colours that can be chosen. */
    static final int[][] carTable;
    static int[][] carParts;
    static int[][] carStats;
    static int pendingCost;
    static final int[] buildingCosts;
    static final int[] buildingTimes;
    static int bobX;
    static int bobY;
    static int carSlot;
    static int carTypeIndex;
    static int categoryIndex;
    static int cursorIndex;
    static int cursorX3;
    static int buildQueue2;
    static final int[] categoryIds;
    static short affordableCount;
    static short itemCount2;
    static short[][] carUnlockTable;
    static short itemCountB;
    static short[][] itemTableB;
    static short[] ambientLight;
    static byte colorChannel;
    static short[] lightLevels;
    static int cellX;
    static byte[] blockStates;
    static Sprite2 bodyTexture;
    static Sprite2 backSprite;
    static Sprite2[] carTextures;

    /**
     * Input on the car list: confirm buys or picks the car, back restores the
     * previous car, left/right step through the paint choices.
     */
    private static void handleInput4() {
        // The masks group several key bits: 49184 (0xC020) is confirm, 65536 is back, 4112
        // (0x1010) is left and 8256 (0x2040) is right.
        if ((inputBits & 49184) != 0) {
            if (gameState == 33) {
                // In state 33, confirm does something only for a car whose type is not 0.
                if (carTypes[bobY] != 0) {
                    activeStage = 0;
                    buttonState = 0;
                    startStageIntro(activeStage);
                    moveSelection(gameState == 33, 0);
                    needsClear = true;
                    gameResult = 4;

                    return;
                }
                return;
            } else {
                // Type 1 asks to pay the price in column 2 of the level row. Type 2 opens the
                // category selector.
                if (carTypes[bobY] == 1) {
                    pendingCost = levelTable[bobY][2];
                    showMessage((byte) 3, (new StringBuffer()).append(getString(291)).append('\n').append(Sprite2.unitLabels[1]).append(pendingCost).append("$ ?")
                        .toString());

                    return;
                }
                if (carTypes[bobY] == 2) {
                    categoryIndex = 0;
                    needsClear = true;
                    setPhase(15);
                    actionTicks = 0;

                    return;
                }
            }
        } else {
            if ((inputBits & 65536) != 0) {
                needsClear = true;
                if (gameState == 33) {
                    carIndex = carSlot;
                    // findLevelIndex(carIndex) gives the same index as in the branch below, so
                    // writing blockStates before setting bobY makes no difference.
                    blockStates[findLevelIndex(carIndex)] = (byte) carTypeIndex;
                    bobY = findLevelIndex(carIndex);
                    changeState(34);
                    return;
                }
                if (carTypes[bobY] != 2) {
                    carIndex = carSlot;
                    bobY = findLevelIndex(carIndex);
                    blockStates[bobY] = (byte) carTypeIndex;
                    changeCar(0, blockStates[bobY]);
                }
                // -65537 is ~65536, so this clears the back bit and the next phase does not act on
                // the same press.
                inputBits &= -65537;
                setPhase(11);

                return;
            } else if ((inputBits & 4112) != 0) {
                needsClear = true;
                changeCar(-1, -1);
                if (carTypes[bobY] == 0) {
                    // For a car of type 0, the paint index is set one past the last colour. In
                    // drawCustomize this places the frame just right of the final swatch.
                    bobX = carTable[bobY].length;
                    selectPaint(bobX);

                    return;
                }
                // blockStates can hold carTable[bobY].length, which is the marker the type 0
                // branch stores through selectPaint. Turn it back into 0 here so a real paint
                // index is passed on.
                if (blockStates[bobY] == carTable[bobY].length) {
                    blockStates[bobY] = 0;
                }
                selectPaint(blockStates[bobY]);

                return;
            } else if ((inputBits & 8256) != 0) {
                needsClear = true;
                changeCar(1, -1);
                if (carTypes[bobY] == 0) {
                    bobX = carTable[bobY].length;
                    selectPaint(bobX);

                    return;
                }
                if (blockStates[bobY] == carTable[bobY].length) {
                    blockStates[bobY] = 0;
                }
                selectPaint(blockStates[bobY]);
            }
        }
    }

    /**
     * Runs one setup or cleanup step by index; with all set, runs steps 0 to 5 in turn.
     *
     * @param index step to run
     * @param all   whether to run every step
     */
    private static void applyState(int index, boolean all) {
        if (all) {
            // With all set, steps run in the order 0 to 5. Step 2 reads carParts before step 3
            // clears it, and step 1 reads selectedSlot before step 5 sets it to -1.
            for (int slot = 0; slot < 6; slot++) {
                applyState(slot, false);
            }
        } else {
            switch (index) {
                case 0:
                    break;
                case 1:
                    if (!aimEnabled) {
                        // selectedSlot must be a valid track index from here on. Without aim, it
                        // is set to the last track.
                        selectedSlot = Track.trackCount - 1;
                    }
                    if (gameState != 34 && gameState != 33) {
                        if (player != null) {
                            player.positionAt(-1, Track.trackIds[selectedSlot], Track.trackWidths[selectedSlot] + 1, 3);
                        }
                        lastSelectedIndex = selectedSlot;
                        startStageIntro(activeBank);
                        break;
                    }
                    break;
                case 2:
                    if (player != null) {
                        player.applyParts(carParts[bobY]);
                        player.computeSegments();
                        changeCar(0, blockStates[bobY]);
                    }
                    reloadCarModels();
                    break;
                case 3:
                    // After this step carParts and carStats are null. restoreStats, drawStatBars
                    // and step 2 need them rebuilt before they run again.
                    for (int slot = 0; slot < levelTable.length; slot++) {
                        carParts[slot] = null;
                        carStats[slot] = null;
                    }
                    carParts = (int[][]) null;
                    carStats = (int[][]) null;
                    collectGarbage(true);
                    try {
                        // An interrupt during the pause is ignored and the step goes on.
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                    break;
                case 4:
                    // In state 34, player is dereferenced without a check, so it must be set.
                    if (gameState == 34) {
                        if (player.model != null) {
                            player.model.unload();
                            player.model = null;
                        }
                        if (player.wheelModel != null) {
                            player.wheelModel.unload();
                            player.wheelModel = null;
                        }
                    }
                    if (bodyTexture != null) {
                        bodyTexture.release();
                        bodyTexture = null;
                    }
                    for (int slot = 0; slot < 2; slot++) {
                        if (carTextures[slot] != null) {
                            carTextures[slot].release();
                            carTextures[slot] = null;
                        }
                    }
                    if (backSprite != null) {
                        backSprite.release();
                        backSprite = null;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                    collectGarbage(true);
                    break;
                case 5:
                    if (gameState != 34 && gameState != 33) {
                        background.setColorClearEnable(Config.demoMode);
                        try {
                            Thread.sleep(100L);
                        } catch (Exception ex) {
                        }
                        // The -1 values mean no slot and no piece. Step 1 would index tracks with
                        // selectedSlot, so it must run before this step.
                        currentPiece = selectedSlot = -1;
                        setPhase(0);
                        resetLeader(20);
                        resetView();
                        break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads the two upgrade tables from the /misc resource.
     */
    private static void loadGameData() throws Exception {
        openResource("/misc", true);
        byte[] data;
        setDataBuffer(data = readResource(0, false));
        // The two matrices are read in file order: the first table, then the second.
        carUnlockTable = readShortMatrix();
        itemCount2 = (short) carUnlockTable.length;
        itemTableB = readShortMatrix();
        itemCountB = (short) itemTableB.length;
        clearDataBuffer();
        closeResource();
    }

    /**
     * Copies the stored stats of a car slot back over its current parts.
     *
     * @param slot car slot index
     */
    private static void restoreStats(int slot) {
        // Both rows must hold at least 43 entries. The stored stats overwrite the current parts,
        // which drops every upgrade bonus.
        System.arraycopy(carStats[slot], 0, carParts[slot], 0, 43);
    }

    /**
     * Draws the stat panel of the current car, with bars showing the change
     * each upgrade bonus makes.
     *
     * @param useTable whether to apply the bonuses of the selected table row
     * @param table    the upgrade table (used when useTable is true)
     * @param offset   Y offset for rendering
     */
    private static void drawStatBars(boolean useTable, short[][] table, int offset) {
        screenGraphics.setColor(16250866);
        screenGraphics.fillRect(0, Layout.panelTop + offset, screenWidth2, 1);
        screenGraphics.setColor(8289404);
        screenGraphics.fillRect(0, Layout.row1 + offset, screenWidth2, 1);
        screenGraphics.setColor(16250866);
        screenGraphics.fillRect(0, Layout.row2 + offset, screenWidth2, 1);
        screenGraphics.setColor(8289404);
        screenGraphics.fillRect(0, Layout.row3 + offset, screenWidth2, 1);

        int[] bonuses = new int[buildingCosts.length];
        for (int slot = 0; slot < buildingCosts.length; slot++) {
            if (!useTable) {
                bonuses[slot] = 0;
            } else {
                // Row layout as used here: column 0 is a label frame, column 1 a price in
                // thousands, column 2 a price in hundreds, and columns 3 onward a percent bonus
                // per stat.
                bonuses[slot] = table[cursorIndex][slot + 3];
            }
        }

        // Stat values with the bonuses applied; the first stat is halved when hasFlag is off
        short power = (short) (((!hasFlag) ? carParts[bobY][0] >> 1 : carParts[bobY][0])
                           * (100 + ((!hasFlag) ? bonuses[0] >> 1 : bonuses[0])) / 100);
        short handling = (short) (carParts[bobY][1] * (100 + bonuses[1]) / 100);
        // The time bonus is passed negated.
        int time = computeScore(carParts[bobY], -bonuses[2]);
        int speed = carParts[bobY][2] * (100 + bonuses[3]) / 100;
        // The division by 227 comes first and truncates. Example: 68100 / 227 = 300, then 300 *
        // 100 / 90 = 333.
        speed = speed / 227 * 100 / 90;

        int totalHeight = buildingCosts.length * (smallFont.lineHeight() + smallFont.charSpacing) - smallFont.charSpacing;
        // Centres the stat rows in the 60 px band below row1. Example: 40 px of rows gives a 10 px
        // top gap.
        int y = Layout.row1 + 1 + (60 - totalHeight >> 1) + offset;
        drawStatsPanel(power, handling, time, speed, 4, Layout.panelWidth, y);

        if (carTypes[bobY] != 0) {
            int[] barWidths = new int[buildingCosts.length];
            // The bars are full at 70 px for a power of 2500, handling of 100, a time of 4000 ms
            // and a speed of 300. At least four stats are assumed.
            barWidths[0] = 70 * carParts[bobY][0] / 2500;
            barWidths[1] = 70 * carParts[bobY][1] / 100;
            // Shorter time gives a longer bar
            barWidths[2] = 280000 / computeScore(carParts[bobY], 0);
            barWidths[3] = 70 * (carParts[bobY][2] / 227 * 100 / 90) / 300;

            for (int bar = 0; bar < buildingCosts.length; bar++) {
                screenGraphics.setColor(2918144);
                screenGraphics.fillRect(64, y, barWidths[bar], smallFont.lineHeight());
                screenGraphics.setColor((bonuses[bar] > 0) ? 194597 : 16711680);
                // A positive bonus is drawn past the bar end. A negative one covers the tail it
                // removes. Example: width 70 and bonus -20 give x = 64 + 70 - 14 = 120 and width
                // 14.
                screenGraphics.fillRect(64 + barWidths[bar] + ((bonuses[bar] > 0) ? 0 : (bonuses[bar] * barWidths[bar] / 100)), y,
                    ((bonuses[bar] < 0) ? -bonuses[bar] : bonuses[bar]) * barWidths[bar] / 100, smallFont.lineHeight());
                y += smallFont.lineHeight() + smallFont.charSpacing;
            }
        }
    }

    /**
     * Renders stat labels (left) and values (right); speed is shown in KM/H
     * when hasFlag is set, else in MPH. Unknown cars show "?".
     *
     * @param power    first stat value
     * @param handling second stat value
     * @param time     time in milliseconds
     * @param speed    top speed
     * @param iconX    X position for stat labels
     * @param textX    X position for stat value text
     * @param y        starting Y position
     */
    private static void drawStatsPanel(int power, int handling, int time, int speed, int iconX, int textX, int y) {
        int labelY = y;
        smallFont.setStyle(1);
        for (int row = 0; row < buildingCosts.length; row++) {
            if (hasFlag) {
                // The label frames come from buildingCosts or from buildingTimes, depending on
                // hasFlag.
                smallFont.drawFrame(screenGraphics, buildingCosts[row], iconX, labelY, 20);
            } else {
                smallFont.drawFrame(screenGraphics, buildingTimes[row], iconX, labelY, 20);
            }
            labelY += smallFont.lineHeight() + smallFont.charSpacing;
        }
        smallFont.setStyle(0);
        if (carTypes[bobY] != 0) {
            // 24 is the value of Graphics.TOP | Graphics.RIGHT, so each value ends at textX.
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(power).append(getString(301)).toString().getBytes(), textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(handling).append(" %").toString().getBytes(), textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            // Example: 31250 ms is shown as "31.25 S.".
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(time / 1000).append(".").append(time / 10 % 100).append(" S.").toString(), textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            if (hasFlag) {
                smallFont.drawText(screenGraphics, (new StringBuffer()).append(speed).append(" KM/H").toString(), textX, y, 24);
            } else {
                // Converts km/h to miles per hour. Example: 333 km/h gives 206 MPH.
                smallFont.drawText(screenGraphics, (new StringBuffer()).append(speed * 1000 / 1609).append(" MPH").toString(), textX, y, 24);
            }
        } else {
            smallFont.drawText(screenGraphics, "? ".getBytes(), textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            smallFont.drawText(screenGraphics, "? ".getBytes(), textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            smallFont.drawText(screenGraphics, "? ", textX, y, 24);
            y += smallFont.lineHeight() + smallFont.charSpacing;
            if (hasFlag) {

            }
            smallFont.drawText(screenGraphics, "? ", textX, y, 24);
        }
    }

    /**
     * Draws the upgrade category selector with its arrows and the stat panel.
     */
    private static void drawCarSelect2() {
        int cycle = arrowImage.frameCount(0);
        short[][] table = (short[][]) null;
        switch (categoryIds[categoryIndex]) {
            case 213:
                table = carUnlockTable;
                break;
            case 214:
                table = itemTableB;
                break;
            default:
                break;
        }
        drawCarPreview(293);
        bannerHeight = backdrop.frameHeight(0);
        int y = 162 + (bannerHeight >> 1);
        font.setStyle(0);
        backdrop.drawSprite(screenGraphics, 0, screenWidth2, y, 1);
        font.setStyle(0);
        font.drawFrame(screenGraphics, categoryIds[categoryIndex], Layout.halfHeight, y, 3);
        int spriteSize = Sprite2.labelWidth;
        int top = Layout.halfHeight - spriteSize / 2;
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, top + 17 + spriteSize, y, 0);
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, top - 17, y, 1);
        // Arrows are animated every frame. The stat panel and the key labels are redrawn only
        // after needsClear has been set.
        if (!needsClear) {
            return;
        }
        needsClear = false;
        drawStatBars(false, table, 0);
        smallFont.setStyle(0);
        // table is null for any category other than 213 or 214. The check short-circuits for 215
        // and 206, so categoryIds must hold only these four ids.
        if (categoryIds[categoryIndex] != 215 && categoryIds[categoryIndex] != 206 && budget < table[0][1] * 1000) {
            smallFont.drawFrame(screenGraphics, 186, screenWidth2 >> 1, 201, 3);
        } else {
            smallFont.drawFrame(screenGraphics, 187, screenWidth2 >> 1, 201, 3);
            smallFont.drawFrame(screenGraphics, 3, 4, screenHeight - 4, 36);
        }
        smallFont.drawFrame(screenGraphics, 4, screenWidth2 - 4, screenHeight - 4, 40);
    }

    /**
     * Draws the screen of the chosen category: the upgrade strip, the paint
     * colours or the three light sliders, with arrows and the stat panel.
     */
    private static void drawCustomize() {
        int cycle = arrowImage.frameCount(2);
        int arrowCycle = arrowSprites.frameCount(0);
        short[][] table = (short[][]) null;
        byte[] saveTable = null;
        byte[] bufferTable = null;
        switch (categoryIds[categoryIndex]) {
            case 213:
                table = carUnlockTable;
                saveTable = saveBuffer;
                bufferTable = buffer;
                break;
            case 214:
                table = itemTableB;
                saveTable = loadBuffer;
                bufferTable = flagsC;
                break;
            default:
                break;
        }
        drawCarPreview(204);
        int spare = 0;
        backdrop.drawSprite(screenGraphics, 0, screenWidth2, 144, 1);
        font.setStyle(1);
        font.drawFrame(screenGraphics, categoryIds[categoryIndex], Layout.halfHeight, 144, 3);
        int spare2 = 0;
        int rowY;
        if (categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206) {
            rowY = 189;
        } else {
            smallFont.drawFrame(screenGraphics, table[cursorIndex][0], screenWidth2 >> 1, 174, 3);
            int spriteSize = Sprite2.labelWidth;
            int top = Layout.halfHeight - spriteSize / 2;
            arrowImage.drawSpriteAt(screenGraphics, 2, animTick % cycle, top + 17 + spriteSize, 174, 0);
            arrowImage.drawSpriteAt(screenGraphics, 2, animTick % cycle, top - 17, 174, 1);
            rowY = 182;
        }
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        // Upgrade icons use frames 0 to 9 for the first table and 10 to 19 for the second.
        int frameOffset = categoryIds[categoryIndex] == 213 ? 0 : 10;
        miscSprite.setStyle(0);
        switch (categoryIds[categoryIndex]) {
            case 213:
            case 214: {
                int centerX;
                int slotX = centerX = screenWidth2 >> 1;
                int y0;
                int x;
                for (int slot = 0; slot < 10; slot++) {
                    x = slotX;
                    y0 = rowY + 16;
                    int halfWidth = x - cursorIndex * 32;
                    x = halfWidth;
                    // Wrap items that scroll off either edge around to the other side
                    if (halfWidth >= screenWidth2) {
                        // The strip is a ring of 10 slots, 32 px apart and centred on the cursor.
                        // A slot pushed past either edge moves by the full 320 px strip width.
                        // Example: width 240, cursor 0, slot 8 gives x = 120 + 256 = 376, which is
                        // past the edge, so it is drawn at 376 - 320 = 56.
                        x = centerX - cursorIndex * 32 - (10 - slot) * 32;
                    } else if (x < 0) {
                        x = centerX + (10 - cursorIndex) * 32 + slot * 32;
                    }
                    // Slots from affordableCount onward use style 1. The style is switched once,
                    // at the first such slot, and stays for the rest.
                    if (slot >= affordableCount) {
                        if (slot == affordableCount) {
                            miscSprite.setStyle(1);
                        }
                        miscSprite.drawSprite(screenGraphics, slot + frameOffset, x, y0, 0);
                    } else {
                        miscSprite.drawSprite(screenGraphics, slot + frameOffset, x, y0, 0);
                        if (bufferTable[slot] == 1) {
                            arrowSprites.drawSpriteAt(screenGraphics, 0, animTick % arrowCycle, x, y0 + 7, 0);
                            font.setStyle(1);
                            font.drawText(screenGraphics, (new StringBuffer()).append(table[cursorIndex][2] * 100).append("$").toString(), screenWidth2, 34, 24);
                        }
                        // Marks the upgrade currently fitted. A value of -1 matches no slot.
                        if (saveTable[bobY] == slot) {
                            hudSprite.drawSprite(screenGraphics, 50, x, rowY + 32 - hudSprite.frameHeight(50), 0);
                        }
                    }
                    slotX += 32;
                }
                screenGraphics.setColor(5635840);
                screenGraphics.drawRect(centerX - 16, rowY, 32, 32);
                if (saveTable[bobY] != -1) {

                }
                drawStatBars(true, table, 0);
                if (phase != 13) {
                    smallFont.setStyle(0);
                    if (bufferTable[cursorIndex] == 1) {
                        smallFont.drawFrame(screenGraphics, 265, 4, screenHeight - 4, 36);
                    } else {
                        smallFont.drawFrame(screenGraphics, 267, 4, screenHeight - 4, 36);
                    }
                    smallFont.drawFrame(screenGraphics, 262, screenWidth2 - 4, screenHeight - 4, 40);
                }
                break;
            }
            case 215: {
                // Arrows sit 16 px outside the swatch row on each side.
                int half = carTable[bobY].length * 32 + 32 >> 1;
                arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, (screenWidth2 >> 1) + half, rowY, 0);
                arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, (screenWidth2 >> 1) - half, rowY, 1);
                int startX = screenWidth2 - carTable[bobY].length * 32 >> 1;
                for (int slot = 0; slot < carTable[bobY].length; slot++) {
                    screenGraphics.setColor(carTable[bobY][slot]);
                    screenGraphics.fillRect(startX + slot * 32, rowY - 16, 32, 32);
                }
                screenGraphics.setColor(5635840);
                screenGraphics.drawRect(startX + bobX * 32, rowY - 16, 32, 32);
                // Swatches are drawn every frame. The stat panel is drawn only after needsClear
                // has been set.
                if (!needsClear) {
                    return;
                }
                needsClear = false;
                drawStatBars(false, table, 0);
                if (phase != 13) {
                    smallFont.setStyle(0);
                    smallFont.drawFrame(screenGraphics, 267, 4, screenHeight - 4, 36);
                    smallFont.drawFrame(screenGraphics, 262, screenWidth2 - 4, screenHeight - 4, 40);
                }
                break;
            }
            case 206: {
                screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
                screenGraphics.setColor(65280);
                // colorChannel (0 to 2) picks which of the three sliders, 26 px apart, is framed.
                int frameTop = rowY + colorChannel * 26 - 4 - 4;
                screenGraphics.drawRect((screenWidth2 - (screenWidth2 >> 1) >> 1) - 4, frameTop, (screenWidth2 >> 1) + 8, 22);
                arrowImage.drawSpriteAt(screenGraphics, 1, animTick % cycle, screenWidth2 >> 1, rowY - 26, 0);
                arrowImage.drawSpriteAt(screenGraphics, 1, animTick % cycle, screenWidth2 >> 1, rowY + 78 + 6, 2);
                int valueY = rowY + colorChannel * 26 + 2 + 1;
                hudSprite.drawSpriteAt(screenGraphics, 0, animTick % hudSprite.frameCount(0), (screenWidth2 - (screenWidth2 >> 1) >> 1) - 8 - hudSprite.frameWidth(38), valueY, 1);
                hudSprite.drawSpriteAt(screenGraphics, 0, animTick % hudSprite.frameCount(0), (screenWidth2 - (screenWidth2 >> 1) >> 1) + (screenWidth2 >> 1) + 8 + hudSprite.frameWidth(38), valueY, 0);
                fillGradient(screenGraphics, screenWidth2 - (screenWidth2 >> 1) >> 1, (screenWidth2 - (screenWidth2 >> 1) >> 1) + (screenWidth2 >> 1), rowY, 6, 16711680, 4194304);
                screenGraphics.setColor(16777215);
                // Each slider spans half the screen from a quarter-width start. A level of 128
                // sits at the left end and 256 at the right. Example: width 240 and level 192 give
                // 60 + 64 * 120 / 128 = 120.
                int markerX1 = (screenWidth2 - (screenWidth2 >> 1) >> 1) + (ambientLight[0] - 128) * (screenWidth2 >> 1) / 128;
                screenGraphics.fillRect(markerX1, rowY - 4, 3, 14);
                rowY += 26;
                fillGradient(screenGraphics, screenWidth2 - (screenWidth2 >> 1) >> 1, (screenWidth2 - (screenWidth2 >> 1) >> 1) + (screenWidth2 >> 1), rowY, 6, 65280, 16384);
                screenGraphics.setColor(16777215);
                int markerX2 = (screenWidth2 - (screenWidth2 >> 1) >> 1) + (ambientLight[1] - 128) * (screenWidth2 >> 1) / 128;
                screenGraphics.fillRect(markerX2, rowY - 4, 3, 14);
                rowY += 26;
                fillGradient(screenGraphics, screenWidth2 - (screenWidth2 >> 1) >> 1, (screenWidth2 - (screenWidth2 >> 1) >> 1) + (screenWidth2 >> 1), rowY, 6, 255, 64);
                screenGraphics.setColor(16777215);
                int markerX3 = (screenWidth2 - (screenWidth2 >> 1) >> 1) + (ambientLight[2] - 128) * (screenWidth2 >> 1) / 128;
                screenGraphics.fillRect(markerX3, rowY - 4, 3, 14);
                smallFont.drawFrame(screenGraphics, 267, 4, screenHeight - 4, 36);
                smallFont.drawFrame(screenGraphics, 262, screenWidth2 - 4, screenHeight - 4, 40);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Counts affordable entries of the first upgrade table and prepares the cursor.
     */
    private static void countAffordableA() {
        affordableCount = 0;
        for (int i = 0; i < itemCount2; i++) {
            // Column 1 is a price in thousands. The cursor only moves over rows 0 to
            // affordableCount-1, so these are the affordable rows only if the table is in
            // ascending price order.
            if (carUnlockTable[i][1] * 1000 <= budget) {
                affordableCount++;
            }
        }
        if (affordableCount == 0) {

            // With nothing affordable, the cursor and stats are left alone, and handleSelectInput
            // does not open the list.
            return;
        }

        // Reset to the stored stats, then apply the upgrades with this table's choice set to -1,
        // so the bars show each bonus against the car without it. The choice is written back
        // afterwards, and cursorX3 keeps it so back can restore it.
        restoreStats(bobY);
        cursorIndex = cursorX3 = saveBuffer[bobY];
        saveBuffer[bobY] = -1;
        applyUpgrades(carParts[bobY], bobY);
        saveBuffer[bobY] = (byte) cursorX3;
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
    }

    /**
     * Counts affordable entries of the second upgrade table and prepares the cursor.
     */
    private static void countAffordableB() {
        affordableCount = 0;
        for (int i = 0; i < itemCountB; i++) {
            if (itemTableB[i][1] * 1000 <= budget) {
                affordableCount++;
            }
        }
        if (affordableCount == 0) {
            return;
        }

        restoreStats(bobY);
        // Same sequence as countAffordableA for the second table. buildQueue2 keeps the previous
        // choice while loadBuffer[bobY] is -1 during applyUpgrades.
        cursorIndex = buildQueue2 = loadBuffer[bobY];
        loadBuffer[bobY] = -1;
        applyUpgrades(carParts[bobY], bobY);
        loadBuffer[bobY] = (byte) buildQueue2;
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
    }

    /**
     * Input on the category selector: confirm opens the category, back
     * leaves, left/right change the category.
     */
    private static void handleSelectInput() {
        int i;
        if ((inputBits & 49184) != 0) {
            needsClear = true;
            cursorIndex = 0;
            switch (categoryIds[categoryIndex]) {
                case 206:
                    for (i = 0; i < ambientLight.length; i++) {
                        lightLevels[i] = ambientLight[i];
                    }
                    colorChannel = 0;
                // Case 206 has no break: the light screen also sets cellX from the paint choice.
                // lightLevels gets a copy of the three values before editing.
                case 215:
                    cellX = blockStates[bobY];
                    break;
                case 213:
                    countAffordableA();
                    break;
                case 214:
                    countAffordableB();
                    break;
                default:
                    break;
            }
            if (categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206) {
                setPhase(16);

                return;
            } else if (categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206 || affordableCount <= 0) {
                return;
            }
            setPhase(16);

            return;
        } else {
            if ((inputBits & 65536) != 0) {
                needsClear = true;
                if (gameState == 33) {
                    gameResult = 0;
                    return;
                }
                setPhase(11);

                return;
            } else if ((inputBits & 4112) != 0) {
                needsClear = true;
                categoryIndex--;
                if (categoryIndex < 0) {
                    // Categories wrap at both ends.
                    categoryIndex = categoryIds.length - 1;
                }
                return;
            } else {
                if ((inputBits & 8256) != 0) {
                    needsClear = true;
                    categoryIndex++;
                    if (categoryIndex >= categoryIds.length) {
                        categoryIndex = 0;
                    }
                }
                return;
            }
        }
    }

    /**
     * Input on the upgrade list: confirm buys or fits the selected upgrade,
     * back restores the previous one, left/right move the cursor.
     */
    private static void handleOptionInput() {
        if ((inputBits & 49184) != 0) {
            if (buffer[cursorIndex] == 1) {
                // Column 2 is a price in hundreds. Example: 25 gives a cost of 2500.
                pendingCost = carUnlockTable[cursorIndex][2] * 100;
                showMessage((byte) 4, (new StringBuffer()).append(getString(292)).append('\n').append(Sprite2.unitLabels[1]).append(pendingCost).append("$ ?")
                    .toString());
                return;
            } else if (buffer[cursorIndex] == 2) {
                // Only a value of 2 fits the row. Other values fall through and just reapply the
                // choice already stored.
                saveBuffer[bobY] = (byte) cursorIndex;
            }
            needsClear = true;
            // Restore before applying so bonuses do not pile up on parts that already carry them.
            restoreStats(bobY);
            applyUpgrades(carParts[bobY], bobY);
            setPhase(15);

            return;
        } else if ((inputBits & 65536) != 0) {
            needsClear = true;
            restoreStats(bobY);
            // Put back the choice captured when the list was opened.
            saveBuffer[bobY] = (byte) cursorX3;
            applyUpgrades(carParts[bobY], bobY);
            if (gameState == 33) {
                gameResult = 2;
                return;
            }
            setPhase(15);

            return;
        } else if ((inputBits & 4112) != 0) {
            needsClear = true;
            cursorIndex--;
            if (cursorIndex < 0) {
                // With affordableCount 0 this gives -1, and the next check clamps it to 0.
                cursorIndex = affordableCount - 1;
            }
            if (cursorIndex < 0) {
                cursorIndex = 0;
            }
            return;
        } else {
            if ((inputBits & 8256) != 0) {
                needsClear = true;
                cursorIndex++;
                if (cursorIndex >= affordableCount) {
                    cursorIndex = 0;
                }
            }
            return;
        }
    }
}

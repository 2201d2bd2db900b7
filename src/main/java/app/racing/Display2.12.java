package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

public final class Display2
extends Canvas
implements Runnable, ScreenLayout
{
    static final int[] LEVEL_TIMES = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
    static Player[] musicPlayers = new Player[10];
    static byte[][] musicData = new byte[10][];
    static int currentMusic;
    static int mode;
    static final int[] stageOrder;
    static byte[][] trackTiles;
    static int[][] pathData;
    static short[][] vertexData;
    static int trafficMode;
    static final int hitTableSize;
    static boolean[] flags;
    static boolean allSolved;
    static final int[] frameIds;
    static int softKeyHeight;
    static int frameDelta;
    static int lapCount;
    static int phase;
    static int cameraX;
    static int cameraY;
    static int lastScreen;
    static int menuIndex2;
    static int cameraShift;
    static byte[] saveBuffer;
    static byte[] loadBuffer;
    static byte[] carTypes;
    static byte[] buffer;
    static byte[] flagsC;
    static int comboCount2;
    static int budget;
    static int tickCount;
    static Graphics screenGraphics;
    static Graphics3D graphics3D;
    static Camera camera;
    static Transform cameraTransform;
    static Background background;
    static RacerCar player;
    static RacerCar[] trafficCars;
    static RacerCar rivalCar;
    static int spawnTimer;
    static long rivalTimer;
    static int camSideSlip;
    static int bonusScore;
    static int camX;
    static int animPhase;
    static int bonusTime;
    static int camSpeed;
    static int hitsLanded;
    static int bumpMeter;
    static int crashMeter;
    static int bumpSteps;
    static int blinkTimer;
    static int scale;
    static Graphics bufferGraphics;
    static long frameTime;
    static long resumeTime;
    static Sprite2 font;
    static Sprite2 smallFont;
    static Sprite2 arrowSprites;
    static int softKeyLeft;
    static int columnCount;
    static int animFrame;
    static int friction;
    static int creditBottom;
    static int spawnDelta;
    static short[] glyphWidths;
    static byte[] glyphData;
    static int cursorX2;
    static boolean fullRedraw;
    static boolean needsBgClear;
    static boolean fullScreen;
    static int clipY;
    static int screenWidth2;
    static int screenHeight;
    static byte[] inputBuffer;
    static int footerHeight;
    static boolean dirty2;
    static int carIndex;
    static String versionText;
    static int currentTile;
    static int comboTimer;
    static int camStartX;
    static int camStartZ;
    static int comboMode;
    static int hudIcon;
    static int inputBits;
    static int credits;
    static int selectedItem;
    static int activeBank;
    static int bossPhase;
    static int bossTimer;
    static int activeStage;
    static byte highestStage;
    static short[][] collisionMap;
    static int pointerX;
    static int pointerY;
    static int dragStartX;
    static int dragStartY;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static int listSize;
    static int listStart;
    static int visibleRows;
    static int difficultyStep;
    static byte[] carFlags;
    static int[] carAngles;
    static int originX;
    static int[][] carPos;
    static int[] ammoSlots;
    static int gridX;
    static int gridY;
    static int cloudCount;
    static int alertDistance;
    static boolean carsReady;
    static boolean groundVisible;
    static Model3D carModel;
    static Sprite2 mapSprite;
    static int boostLevel;
    static boolean boostReady;
    static final int BAR_X;
    static final int BAR_Y;
    static final int BAR_WIDTH;
    static final int BAR_HEIGHT;
    static boolean controlsInverted;
    static int cameraMode;
    static int creditLine;
    static int creditY;
    static int[][] effectTable;
    static int activeSound;
    static int queuedSound;
    static int edgeIndex;
    static boolean edgeActive;
    static long edgeTimer;
    static boolean cheatEnabled;
    static boolean[] inputHeld;
    static short[] ambientLight;
    static byte[] blockStates;
    
    private static void checkStageAdvance() {
        changeState(22);
        dirty2 = false;
        // With currentMusic of 8 or more a MIDI player is created directly. Otherwise a sound
        // starts only if none is playing, and a failed start skips the second state change.
        if (currentMusic >= 8) {
            if (phase==0) {
                createMidiPlayer(carSlotCount());
            } else if ((phase) == 6 && hudIcon != -1) {
                createMidiPlayer(hudIcon);
            }
        } else {
            boolean ok = true;
            if (!isMusicPlaying()) {
                if ((phase) == 0) {
                    ok = drawPlayerIcon(carSlotCount(), Config.speed);
                } else if ((phase) == 6) {
                    ok = drawPlayerIcon(hudIcon, 1);
                }
            }
            if (ok) {
                changeState(22);
                dirty2 = false;
            }
        }
    }
    
    private static void updateInputs() {
        moveCursor();
        if ((columnCount >= 0) && ((inputBits & 65536) != 0)) {
            initMenu(23, lastScreen);
        }
        if (((inputBits & 49184) != 0) || ((inputBits & 32768) != 0) || (((inputBits & 0x1010) != 0) || ((inputBits & 0x2040) != 0))) {
            toggleOption();
        }
    }
    
    private static void drawFrameHud() {
        drawMenu();
    }
    
    static final int[][] levelTable;
    
    private static void initRace(int startX, int startY, int startZ, int cloudTotal) {
        originX = startX;
        gridX = startY;
        gridY = startZ;
        cloudCount = cloudTotal;
        // Start angles are a quarter turn apart after the >>4 in animateCarsIntro. For example,
        // car 3 goes from -49152 >> 4 = -3072 to 16384 >> 4 = 1024, one full 4096-unit turn. Flag
        // 2 keeps every car hidden until its angle reaches 0. alertDistance starts at 250, so the
        // first call moves cars at once.
        for (int i = 0; i < 4; i++) {
            carFlags[i] = 2;
            ammoSlots[i] = 0;
        }
        carAngles[0] = 0;
        carAngles[1] = -16384;
        carAngles[2] = -32768;
        carAngles[3] = -49152;
        alertDistance = 250;
        carsReady = false;
        groundVisible = true;
        drawPlayerIcon(9, 1);
    }
    
    /**
     * Intro fly-in for four cars. Bit 2 of carFlags means the car is still turning and bit 1 means
     * it is drawn. Each car turns by 28 * frameDelta per call until its angle reaches 16384. When
     * a car finishes, alertDistance drops to 0 and the loop stops for that frame. Later calls then
     * only count alertDistance back up to 250 before turning resumes. After turning ends, a car
     * rises 200 per call and is hidden once it is above 800.
     */
    private static void animateCarsIntro() {
        int i = 0;
        while (i < 4) {
            if (alertDistance < 250) {
                alertDistance += frameDelta;
                break;
            }
            
            if ((carFlags[i] & 2) != 0) {
                carAngles[i] += 28 * frameDelta;
                if (carAngles[i] >= 0) {
                    carFlags[i] = 3;                                    
                }
                if (carAngles[i] >= 16384) {
                    carFlags[i] &= ~2;
                    carAngles[i] = 16384;
                    alertDistance = 0;
                    break;                    
                }
            }
            
            if ((carFlags[i] & 2) == 0) {
                ammoSlots[i] += 200;
            }
            if (ammoSlots[i] > 800) {
                carFlags[i] &= ~1;
            }
            ++i;
        }
        
        for (i = 0; i < 4; i++) {
            // Rotates the offset (1000, 1000) by the angle around (gridX, gridY), with sin and cos
            // scaled by 4096. At angle 0 this gives (gridX + 1000, gridY + 1000).
            int angle = originX + (carAngles[i] >> 4);
            carPos[i][0] = gridX + (((MathUtil.cos(angle) * 1000) >> 12) - ((MathUtil.sin(angle) * 1000) >> 12));
            carPos[i][1] = gridY + (((MathUtil.sin(angle) * 1000) >> 12) + ((MathUtil.cos(angle) * 1000) >> 12));
            carPos[i][2] = cloudCount;
        }
        if ((carFlags[3] & 2) == 0) {
            carsReady = true;
        }
    }
    
    /**
     * After the 250 wait, car 3 rises 200 per call. Above 1200 the ground stops being drawn.
     */
    private static void animateCamIntro() {
        if (alertDistance < 250) {
            alertDistance += frameDelta;
            return;
        } else {
            ammoSlots[3] += 200;
            if (ammoSlots[3] > 1200) {
                groundVisible = false;
            }
        }
    }
    
    /**
     * Cars are drawn from 3 down to 0. Part i is used once the angle is past 8192, which is 512
     * units or 45 degrees after the >>4. Before that, part 4 + i is used. The lift in ammoSlots is
     * applied after the rotation.
     */
    private static void renderCars(Graphics3D g3d) {
        for (int i = 3; i >= 0; i--) {
            if ((carFlags[i] & 1) != 0) {
                int heading = bonusScore - 2048;
                carModel.transform.setIdentity();
                carModel.transform.postTranslate(carPos[i][0] / Config.globalScale, carPos[i][1] / Config.globalScale, carPos[i][2] / Config.globalScale);
                carModel.transform.postRotate((float)(heading / 11.37F), 0.0F, 0.0F, 1.0F);
                carModel.transform.postTranslate(0.0F, ammoSlots[i] / Config.globalScale, 0.0F);
                if (carAngles[i] > 8192) {
                    carModel.renderPart(g3d, 0, i);
                } else {
                    carModel.renderPart(g3d, 0, 4 + i);
                }
            }
        }
    }
    
    /**
     * Only the highest-index drawn car is looked at. Its sprite shows once its angle is past 8192.
     */
    private static void drawFocusCar() {
        for (int i = 3; i >= 0; i--) {
            if ((carFlags[i] & 1) == 0) {
                continue;
            }
            if (carAngles[i] > 8192) {
                mapSprite.drawSprite(screenGraphics, i, screenWidth2 >> 1, screenHeight >> 1, 0);
                break;
            }
            break;
        }
    }
    
    /**
     * nodeCode -1 means the car is on a segment. The result is its lane distance from end 0 when
     * mirrored, or from laneEnds - 2 otherwise. A car at a node gives 0.
     */
    private static int distanceToStart(RacerCar car) {
        int dist = 0;
        if (car.nodeCode == -1) {
            int target = (car.mirrored ? 0 : Track.laneEnds[car.segmentSlot] - 2);
            dist = ((target - car.laneNumber) < 0 ? -(target - car.laneNumber) : (target - car.laneNumber));
        }
        return dist;        
    }
    
    /**
     * A car at a node always counts as near.
     */
    static boolean isCarNear(RacerCar car, int limit) {
        boolean near = true;
        if (car.nodeCode == -1) {
            near = (distanceToStart(car) <= limit);
        }
        return near;
    }
    
    /**
     * getCarLaneAlt reads the opposite end of laneEdges for the same car. At a node both return
     * nodeCode.
     */
    static int getCarLane(RacerCar car) {
        int lane = 0;
        int unused = 0;
        if (car.nodeCode == -1) {
            lane = Track.laneEdges[car.segmentSlot][car.mirrored ? 0 : 1];
        } else {
            lane = car.nodeCode;
        }
        return lane;        
    }
    
    static int getCarLaneAlt(RacerCar car) {
        int lane = 0;
        int unused = 0;
        if (car.nodeCode == -1) {
            lane = Track.laneEdges[car.segmentSlot][car.mirrored ? 1 : 0];
        } else {
            lane = car.nodeCode;
        }
        return lane;     
    }
    
    /**
     * If the table entry exists and isOpen allows it, a scene plays and edgeActive is set.
     * Otherwise phase 5 starts the car intro with heading bonusScore and the player position as
     * its centre.
     */
    private static void handleTap(int queued, int active) {
        edgeTimer = 0L;
        activeSound = active;
        queuedSound = queued;
        edgeActive = false;
        edgeIndex = getTableValue(queued, active, 2);
        cheatEnabled = isOpen(queued, active);
        if ((edgeIndex != -1) && cheatEnabled) {
            beginScene(screenHeight >> 2, screenHeight >> 1, effectTable[edgeIndex], 5, effectTable[edgeIndex].length - 2);
            edgeIndex = -1;
            edgeActive = true;
            return;
        }
        setPhase(5);
        initLayout();
        initRace(bonusScore, player.posX, player.posY, player.posZ);
    }
    
    private static void updateBoost() {
        // Rises 8000 * frameDelta >> 10 while those bits are set and falls 7000 * frameDelta >> 10
        // otherwise. At frameDelta 50 that is +390 or -341, kept within 0..6000.
        if ((credits & 0x4424) != 0) {
            boostLevel += (8000 * frameDelta) >> 10;
        } else {
            boostLevel -= (7000 * frameDelta) >> 10;
        }
        if ((boostLevel < 0)) {
            boostLevel = 0;
        }
        if (boostLevel >= 6000) {
            boostLevel = 6000;
        }
    }
    
    private static void checkBoostZone() {
        // With the 6000 cap in updateBoost, this zone covers 4500 to 6000.
        if (boostLevel >= 4500 && boostLevel < 6500) {
            player.boostFuel = 1000000;
            boostReady = true;
            return;
        }
        boostReady = false;
    }
    
    private static void handleMenuInput2() {
        moveCursor();
        if ((inputBits & 65536) != 0) {
            initMenu(cameraY, lastScreen);
        }
        if ((inputBits & (49184)) != 0) {
            if (!isMusicPlaying()) {
                drawPlayerIcon(8, 1);
            }
            if (animFrame == 1) {
                setPhase(0);
                if (cameraY == 8) {
                    // resetRace sets cursorX2 to -1, so the cursor is saved around it and put
                    // back.
                    int savedCursor = cursorX2;
                    resetRace();
                    cursorX2 = savedCursor;
                    initMenu(8, lastScreen);
                    return;
                }
                if (menuIndex2 == 22) {
                    if (cameraX == 0) {
                        resetGame();
                        resumeTime = 0L;
                    } else {
                        changeState(menuIndex2);
                        setPhase(cameraX);
                        dirty2 = false;
                    }
                    cameraX = -1;
                    cameraShift = 2;
                    return;
                }
                changeState(menuIndex2);
                return;
            }
            initMenu(cameraY, lastScreen);
        }
    }
    
    private static void drawStatus() {
        drawMenu();
    }
    
    /**
     * Steps through phases 0 to 3 one call at a time. Any phase of 3 or more leaves through
     * changeState(-1).
     */
    private static void advanceSequence2() {
        if ((phase) == 0) {
            if (currentMusic < 8) {
                stopAllMusic();
            }
        } else if ((phase) == 1) {
            
        } else if ((phase) == 2) {
            if (isMusicPlaying()) {
                stopAllMusic();
            }
        } else {
            changeState(-1);
        }
        phase++;
    }
    
    private static void drawBlackout() {
        if (fullRedraw) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
        }
    }
    
    /**
     * carTypes, saveBuffer and loadBuffer need at least levelTable.length entries. buffer and
     * flagsC need 10, and flags and inputHeld need hitTableSize. collisionMap is created once and
     * kept across resets.
     */
    private static void resetRace() {
        comboMode = 0;
        activeBank = 0;
        cursorX2 = -1;
        comboCount2 = 0;
        budget = comboCount2;
        carTypes[0] = 2;
        for (int i = 1; i < levelTable.length; ++i) {
            carTypes[i] = 0;
        }
        for (int i = 0; i < 10; ++i) {
            buffer[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            flagsC[i] = 0;
        }
        for (int i = 0; i < levelTable.length; i++) {
            saveBuffer[i] = -1;
        }
        for (int i = 0; i < levelTable.length; i++) {
            loadBuffer[i] = -1;
        }
        carIndex = levelTable[0][0];
        for (int i = 0; i < blockStates.length; i++) {
            blockStates[i] = 0;
        }
        activeBank = 0;
        activeStage = activeBank;
        highestStage = 0;
        for (int i = 0; i < hitTableSize; i++) {
            inputHeld[i] = false;
            flags[i] = false;
        }
        flags[0] = true;
        inputHeld[0] = true;
        allSolved = false;
        if (collisionMap == null) {
            collisionMap = new short[hitTableSize][12];
        }
        collisionMap[0][0] = (short)(-3);
        initTrackFlags();
        bossPhase = -1;
        bossTimer = -1;
        ambientLight[0] = 200;
        ambientLight[1] = 200;
        ambientLight[2] = 255;
    }
    
    private static void handleEnterMenu() {
        if ((inputBits & 65536) != 0) {
            initMenu(7, indexOf(frameIds, lastScreen));
        }
        if ((inputBits & 49184) != 0) {
            changeState(28);
        }
    }
    
    private static void drawScreen() {
        if (needsBgClear) {
            needsBgClear = false;
            drawMenu( bufferGraphics, 0);
        }
        drawMessage3();
    }
    
    private static void drawOverlay() {
        if (needsBgClear) {
            needsBgClear = false;
            drawMenu( bufferGraphics, 0);
        }
        drawMenu();
        if (controlsInverted) {
            font.drawText( screenGraphics, 11 + cursorX2, screenWidth2 >> 1, screenHeight - footerHeight, 33);
        }
    }
    
    private static void handleConfirm() {
        if (!controlsInverted) {
            moveCursor();
            if ((inputBits & 49184) != 0) {
                // First pass only stores the choice and sets controlsInverted so drawOverlay shows
                // it. The reload happens on the next call.
                cursorX2 = animFrame;
                controlsInverted = true;
                return;
            }
            if ((inputBits & 65536) != 0) {
                initMenu(8, 2 + difficultyStep);
                return;
            }
        } else {
            // Second pass after the choice was shown. Glyph references are dropped before
            // collectGarbage so the old glyph arrays can be reclaimed before loadLanguageText
            // loads new text.
            controlsInverted = false;
            glyphWidths = null;
            glyphData = null;
            collectGarbage(false);
            loadLanguageText(cursorX2);
            updateFlag();
            initMenu(8, 2 + difficultyStep);
        }
    }
    
    private static void updatePlayer(RacerCar car) {
        if ((phase) == 3) {
            updateCameraFollow();
            return;
        }
        if ((phase) == 20) {
            return;
        }
        
        int lane = car.laneNumber;
        Track.setTrackPos(car.nodeCode, car.segmentSlot, lane);
        updateCamera(car);
        // bumpSteps counts down once per call and never goes below 0.
        bumpSteps--;
        if (bumpSteps < 0) {
            bumpSteps = 0;
        }
    }
    
    private static void updateCamera(RacerCar car) {
        int timerValue = comboTimer;
        if (car.isAiming) {
            int target = 50;
            // In slide mode 1 the follow rate rises from 10 toward 50 as slideTotal nears
            // accelRate. In mode 3 it falls from 50 toward 10 as slideTotal nears brakeValue.
            // accelRate and brakeValue must be nonzero in those modes.
            if (car.slideMode == 1) {
                target = 10 + 40 * car.slideTotal / car.accelRate;
            }
            if (car.slideMode == 3) {
                target = 50 - 40 * car.slideTotal / car.brakeValue;
            }
            int heading = MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60);
            bonusScore = MathUtil.approach(bonusScore, heading, target);
        } else {
            int pad = 0;
            int heading = MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60);
            int pad2 = 0;
            bonusScore = MathUtil.approach(heading, bonusScore, 66);
        }
        if (lapCount > 60) {
            // The shift applies after the multiply. For example, lapCount 70 takes (9 * 10) >> 1 =
            // 45 off the distance.
            timerValue -= 9 * (lapCount - 60) >> 1;
        }
        if ((phase) == 20) {
            timerValue = 2 * RacerCar.bonusBase;
        }
        // Moves camSpeed 5/32 of the way toward timerValue per call, since 27 + 5 = 32. From 0
        // toward 320 it goes to 50.
        camSpeed = (camSpeed * 27 + timerValue * 5) >> 5;
        // The camera sits camSpeed units from the car, half a turn (2048) away from heading
        // bonusScore.
        camX = car.lastPosX + ((camSpeed * MathUtil.cos(bonusScore - 2048)) >> 12);
        animPhase = car.fullTime + ((camSpeed * MathUtil.sin(bonusScore - 2048)) >> 12);
        int sway = hitsLanded;
        int swayTarget = 0;
        bumpMeter = 0;
        crashMeter = 0;
        if (bumpSteps > 0 && (phase) != 1) {
            bumpMeter = bumpSteps * 32 / blinkTimer;
            bumpMeter *= scale;
        }
        if (car.boostCooldown > 0&& car.boostActive && ((phase) == 6 || (phase) == 0)) {
            crashMeter = car.boostCooldown * 10 / 20;
            crashMeter *= scale;
        } else if ((phase) == 6 || (phase) == 0) {
            
            // cameraMode counts down from a random start between 400 and 1000, drained by player
            // speed. When it runs out, crashMeter gets a one-call kick of 5 and a new count
            // starts.
            if (cameraMode <= 0) {
                cameraMode = MathUtil.randomInt(400, 1000);
                crashMeter = 5;
            } else {
                int drain = (player.speed * frameDelta) >> 13;
                cameraMode -= drain;
                
            }
        }
        if ((phase) != 5) {
            if (car.rollRate < 0 && car.alive && !car.finishedFlag) {
                sway = ((camSpeed * MathUtil.sin(car.rollAngle - 2048)) >> 12);
                swayTarget = MathUtil.approach(car.rollAngle, 0, 50);
            }
            // Keeps 15/16 of the old sway each call.
            hitsLanded = (hitsLanded * 15 + sway) >> 4;
            camSideSlip = MathUtil.approach(camSideSlip, swayTarget, 7);
        } else {
            hitsLanded = 0;
            camSideSlip = 0;
        }
        int pos = car.lastPosY + RacerCar.bonusRange + hitsLanded;
        int blend = 0;
        if (car.bounceTimer == 4) {
            int probe = bonusTime;
            bumpSteps = 0;
            // Counts how many 19/32 blends bonusTime needs to get within 5 of pos, plus one. For
            // example, a gap of 100 shrinks 59, 35, 20, 11, 6, 3, giving bumpSteps = 8. blinkTimer
            // keeps that total, so bumpMeter = bumpSteps * 32 / blinkTimer starts at 32 * scale
            // and falls to 0 as updatePlayer counts bumpSteps down.
            while (true) {
                bumpSteps++;
                if (((probe - pos) < 0 ? -(probe - pos) : (probe - pos)) < 5) {
                    bumpSteps++;
                    blinkTimer = bumpSteps;                    
                    break;
                }
                // The 19 and 13 weights sum to 32 and mirror the blend of 19 that bonusTime uses
                // below while bumpSteps > 0.
                probe = (probe * 19 + pos * 13) >> 5;
            }
        }
        if (car.inAir || bumpSteps > 0) {
            blend = 19;
        }
        // A blend of 0 puts bonusTime right on pos. A blend of 19 eases toward it in the air or
        // while a bump is running.
        bonusTime = (bonusTime * blend + pos * (32 - blend)) >> 5;        
    }
    
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraPosZ;
    
    public static int cameraHeight;
    public static int cameraPitch;
    public static int cameraYaw;
    public static int cameraRoll;
    public static int cameraFov;
    
    public static int sideY;
    public static int crossX;
    public static int crossY;
    public static int crossZ;
    
    private static void setCameraTransform(int yaw,int pitch,int roll,int posX,int posY,int posZ)
    {
        cameraPosX = posX;
        cameraPosY = posY;
        cameraPosZ = posZ;
        cameraTransform = null;
        cameraTransform = new Transform();
        cameraTransform.postTranslate(posX/Config.globalScale, posY/Config.globalScale, posZ/Config.globalScale);
        cameraTransform.postRotate(yaw/11.37f-90, 0, 0, 1);
        if (pitch!=0) {
            cameraTransform.postRotate(pitch/11.37f, 1, 0, 0);
        }
        if (roll!=0) {
            cameraTransform.postRotate(roll/11.37f, 0, 1, 0);
        }
        // This rotation acts first on camera-space vectors. It turns M3G's -Z view direction onto
        // +Y and its +Y up onto +Z, so yaw and pitch above work in a Z-up world. Angles divided by
        // 11.37 turn 4096-unit turns into degrees.
        cameraTransform.postRotate(90, 1, 0, 0);
        graphics3D.setCamera(camera, cameraTransform);
        int cosPitch = MathUtil.cos( pitch);
        int sinYaw = MathUtil.sin( yaw);
        int cosYaw = MathUtil.cos( yaw);
        cameraHeight = (cosYaw * cosPitch) >> 12;
        cameraPitch = (sinYaw * cosPitch) >> 12;
        cameraYaw = MathUtil.sin(pitch);
        cameraRoll = sinYaw;
        cameraFov = -cosYaw;
        
        sideY = 0;
        // (cameraHeight, cameraPitch, cameraYaw) is the view direction and (cameraRoll, cameraFov,
        // sideY) a level vector across it, both in 4096 fixed point. cross is their cross product.
        // At yaw = pitch = 0 the view is (4096, 0, 0), the side is (0, -4096, 0) and cross is (0,
        // 0, 4096).
        crossX = ((cameraFov * cameraYaw) >> 12) - ((sideY * cameraPitch) >> 12);
        crossY = ((sideY * cameraHeight) >> 12) - ((cameraRoll * cameraYaw) >> 12);
        crossZ = ((cameraRoll * cameraPitch) >> 12) - ((cameraFov * cameraHeight) >> 12);
    }
    
    private static void updateCameraFollow() {
        camX = camStartX + ((camSpeed * MathUtil.cos(bonusScore - 2048)) >> 12);
        animPhase = camStartZ + ((camSpeed * MathUtil.sin(bonusScore - 2048)) >> 12);
    }
    
    private static void snapCamera(RacerCar car, int seg, int lane, int row, int turn, int level) {
        if(car!=null) {
            int pad = 0;
            int heading;
            bonusScore = MathUtil.approach(heading = MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60), bonusScore, 66);
            camSpeed = MathUtil.blend(camSpeed, turn, 5);
            camX = car.lastPosX + ((camSpeed * MathUtil.cos(bonusScore - 2048)) >> 12);
            animPhase = car.fullTime + ((camSpeed * MathUtil.sin(bonusScore - 2048)) >> 12);
            int target = car.lastPosY + RacerCar.bonusRange + hitsLanded;
            // A weight of 0 on the old value snaps bonusTime exactly to target.
            bonusTime = (bonusTime * 0 + target * 32) >> 5;
        } else {
            // Without a car, the camera takes the track pose. A level of 1 turns the heading by
            // half a turn.
            bonusScore = Track.trackX[seg][lane] + 2048 * level;
            camX = Track.trackY(seg, row, lane);
            animPhase = Track.trackZ(seg, row, lane);
        }
    }
    
    private static void handleSteer() {
        if ((inputBits & (0x1010 | 0x2040)) != 0) {
            fullScreen = true;
            if ((inputBits & 0x2040) != 0) {
                ++animFrame;
            } else {
                --animFrame;
            }
            // String ids 241 to 247 are the only choices.
            if (animFrame > 247) {
                animFrame = 247;
            }
            if (animFrame < 241) {
                animFrame = 241;
            }
        }
        if (fullScreen) {
            // friction takes Sprite2.lineSpacing right after the wrap, as scrollCredits does.
            inputBuffer = font.wrapText(getString(animFrame).getBytes(), clipY);	friction = Sprite2.lineSpacing;
        }
        if ((inputBits & 65536) != 0) {
            if (cameraY == 7) {
                initMenu(7, indexOf(frameIds, 23));
            } else {
                initMenu(cameraY, lastScreen);
            }
            inputBuffer = null;
        }
    }
    
    private static void drawSteerScreen() {
        screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
        if (cameraY == 7) {
            if (needsBgClear) {
                drawMenu(bufferGraphics, 0);
                needsBgClear = false;
            }
            fillBackground();
            font.setPalette(1);
            font.drawText(screenGraphics, 23, 10, screenHeight >> 4, 6);
            screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
            fullScreen = true;
        } else if (fullScreen) {
            redrawBackground();
        }
        if (fullScreen) {
            fullScreen = false;
            font.setPalette(0);
            font.drawChars(screenGraphics, inputBuffer, screenWidth2 >> 1, screenHeight >> 1, 3);
            smallFont.setPalette(0);
            smallFont.drawText(screenGraphics, 262, screenWidth2 - 2, screenHeight - 2, 40);
            // arrows show only where another choice exists
            if (animFrame < 247) {
                arrowSprites.drawSprite(screenGraphics, 4, screenWidth2, screenHeight >> 1, 0);
            }
            if (animFrame > 241) {
                arrowSprites.drawSprite(screenGraphics, 3, 0, screenHeight >> 1, 0);
            }
        }
    }
    
    private static void initCredits() {
        if (currentMusic == 0) {
            stopAllMusic();
        }
        creditLine = 303;
        creditY = screenHeight - footerHeight;
    }
    
    private static void scrollCredits() {
        creditY -= 2;
        // The wrap comes before Sprite2.lineSpacing is read, so the height belongs to the current
        // line.
        smallFont.wrapText(getString(creditLine).getBytes(), screenWidth2 - 10);
        int lineHeight = Sprite2.lineSpacing;
        // the top line left the view: move on to the next one
        if (creditY + lineHeight <= 14) {
            creditY += lineHeight;
            creditLine++;
        }
        if (creditLine == 309) {
            creditLine = 360;
        }
        if (creditLine >= 368 || (inputBits & 65536) != 0) {
            inputBuffer = null;
            initMenu(7, indexOf(frameIds, 24));
        }
    }
    
    private static void drawCredits() {
        softKeyHeight = 14;
        creditBottom = screenHeight - footerHeight - softKeyHeight;
        if (fullRedraw) {
            fullRedraw = false;
            screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
            fillBackground();
            font.setPalette(1);
            font.drawText(screenGraphics, 24, 10, screenHeight >> 3, 36);
            softKeyLeft = -1;
            columnCount = 262;
            drawSoftKeys();
        }
        screenGraphics.setClip(0, screenHeight >> 3, screenWidth2, screenHeight - (screenHeight >> 3) - softKeyHeight);
        fillBackground();
        smallFont.setPalette(0);
        int y = creditY;
        for (int line = creditLine; line <= 367; line++) {
            if (line == 309) {
                line = 360;
            }
            // Drawing stops once a line would start below creditBottom.
            if (y > creditBottom) {
                return;
            }
            if (line == 304) {
                inputBuffer = new StringBuffer().append(getString(line)).append(versionText).toString().getBytes();
            } else {
                inputBuffer = getString(line).getBytes();
            }
            inputBuffer = smallFont.wrapText(inputBuffer, screenWidth2 - 10);
            smallFont.drawChars(screenGraphics, inputBuffer, screenWidth2 >> 1, y, 17);
            y += Sprite2.lineSpacing;
        }
    }
    
    private static void updateTraffic() {
        // The timer runs down even when the early return below skips the rest.
        spawnTimer -= spawnDelta;
        if (currentTile == -1 && phase == 3) {
            return;
        }
        // Phase 6 on tile types 0 and 4 uses only the first 2 of the 10 slots. Traffic modes 0 and
        // 3 spawn and check none. At most one car spawns each time the timer runs out.
        int count = phase == 6 && (trackTiles[activeBank][currentTile] == 0 || trackTiles[activeBank][currentTile] == 4) ? 2 : 10;
        if (trafficMode == 0 || trafficMode == 3) {
            count = 0;
        }
        if (spawnTimer < 0) {
            int unused = 0;
            for (int i = 0; i < count; i++) {
                if (!trafficCars[i].alive) {
                    trafficCars[i].spawnNear(player);
                    spawnTimer = RacerCar.nextSpawnDelay();
                    break;
                }
            }
        }
        // cars too far from the player are dropped
        for (int i = 0; i < count; i++) {
            if (trafficCars[i].alive) {
                int dist = ((player.posX - trafficCars[i].posX) < 0 ? -(player.posX - trafficCars[i].posX) : (player.posX - trafficCars[i].posX))
                        + ((player.posY - trafficCars[i].posY) < 0 ? -(player.posY - trafficCars[i].posY) : (player.posY - trafficCars[i].posY));
                // When both cars are on segments (nodeCode -1), lane distance replaces the
                // Manhattan sum. A result of -1 from laneDistance also drops the car.
                if (player.nodeCode == -1 && trafficCars[i].nodeCode == -1) {
                    dist = Track.laneDistance(player.segmentSlot, player.laneNumber, trafficCars[i].segmentSlot, trafficCars[i].laneNumber);
                }
                if (dist > (Config.highDetail ? 7500 : 4500) || dist == -1) {
                    trafficCars[i].alive = false;
                }
            }
        }
    }
    
    private static void resetTraffic(int delay) {
        for (int i = 0; i < 10; i++) {
            trafficCars[i].alive = false;
        }
        spawnTimer = delay;
    }
    
    private static void resetRival(int delay) {
        rivalCar.alive = false;
        rivalTimer = delay;
    }
}

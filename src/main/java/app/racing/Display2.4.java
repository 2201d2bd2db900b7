package app.racing;

import SellaNia.GloftGLMH;

import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Display2 extends Canvas implements Runnable, GameConstants {
    static int pendingKey = -1;
    static int frameTick = 0;
    static final int[] soundLengths = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
    static Player[] soundPlayers = new Player[10];
    static byte[][] soundBuffers = new byte[10][];
    static int[] soundLoops = new int[10];
    static long[] soundTimes = new long[10];
    static int currentMusic;
    static boolean menuActive;
    static int soundVolume;
    static String statusText;
    static long startTime;
    static final int[] baseValues;
    static int[] stageValues;
    static byte[][] cellKinds;
    static int[][] offsetTable;
    static final byte[][][] animationData;
    static final int[] colorValues;
    static final int[] nodeValues;
    static int stepCount;
    static int frameDelta;
    int instanceId;
    static int[] cipherKey;
    static int timerValue;
    static int menuIndex;
    static int gameState;
    static int phase;
    static int bonusCount;
    static int cameraY;
    static int cameraShift;
    static byte[] carTypes;
    static byte[] buffer;
    static byte[] flagsC;
    static int bonusCount2;
    static int comboCount2;
    static int budget;
    static int typeId;
    static int raceScore;
    static int raceBonus;
    static int displayValue;
    static Graphics screenGraphics;
    static RacerCar player;
    static RacerCar[] aiCars;
    static RacerCar[] bulletSprites;
    static int targetIndex;
    static int targetCount;
    static int raceHits;
    static int nextEventDelay;
    static long elapsedTime;
    static int raceTicks;
    static int checkpointIndex;
    static int raceLength;
    static int raceMode;
    static long elapsedMillis;
    static int shakeFrames;
    static long frameStartTime;
    static long idleTime;
    static long paintCount;
    static long idleMillis;
    static long introTimer;
    static Sprite2 font;
    static Sprite2 smallFont;
    static Sprite2 bulletSprite;
    static Sprite2 bodyFont;
    static int waitTicks;
    static int scrollOffset;
    static int optionIndex;
    static int optionCount;
    static int optionOffset;
    static int optionTimer;
    static int optionState;
    static int frameCount;
    static long totalFrameTime;
    static int animFrame;
    static int animTick;
    static int advanceSequence;
    static boolean advanceState;
    static short[] glyphWidths;
    static byte[] glyphData;
    static int cursorX2;
    static boolean languageDefaulted;
    static boolean needsClear;
    static boolean needsRedraw;
    static int menuPage;
    static int screenWidth2;
    static int screenHeight;
    static int[] levelScores;
    static int itemCount;
    static boolean fullScreen;
    static int inputCooldown;
    static boolean resumePending;
    static boolean dirty2;
    static boolean fireEnabled;
    static Sprite2 backgroundImage4;
    static Image backgroundImage3;
    static byte[] fontData;
    static int topMargin;
    static int bottomMargin;
    static int contentHeight;
    static String appVersion;
    static int paintTick;
    static boolean soundDue;
    static int soundTicks;
    static int offsetY;
    static byte[] messageBytes;
    static byte joystickAxis;
    static byte joystickButton;
    static int keyCode;
    static int deaths;
    static int stageStep;
    static boolean jumpPressed;
    static int currentPiece;
    static int selectedSlot;
    static int lastSelectedIndex;
    static int stageIndex;
    static int nextStage;
    static int menuSelection;
    static int redrawCount;
    static int pointCount;
    static int subMode;
    static int menuSound;
    static int inputBits;
    static int listStart;
    static int listEnd;
    static int listCursor;
    static int pageIndex;
    static int activeBank;
    static int pageCount;
    static int pageCursor;
    static int activeStage;
    static byte buttonState;
    static short[][] collisionMap;
    static int resultTimer;
    static int resultIndex;
    static int resultCount;
    static int overlayTimer;
    static int overlayIndex;
    static int confirmIndex;
    static int steerIndex;
    static int enterIndex;
    static int screenIndex;
    static int creditsOffset;
    static int creditsTimer;
    static int[] raceStats;
    static final int creditsLines;
    static final int creditsSpeed;
    static final int carSelectBase;
    static final int carSelectCount;
    static final int customizeCount;
    static final int menuListCount;
    public static int timerStart;
    public static int timerPauseTime;
    public static int timerResumeTime;
    static int pendingCost;
    static int bobY;
    static int categoryIndex;
    static int cursorIndex;
    static final int[] categoryIds;
    static String bannerText2;

    private static void drawMenu(Graphics graphics, int menuId) {
        // State 6 draws one full-screen image instead of a sprite frame, so menuId is not used
        // there.
        if (Display2.gameState == 6) {
            graphics.drawImage(Display2.backgroundImage3, 0, 0, 0);
            return;
        }
        Display2.backgroundImage4.setFrame(menuId);
        Display2.backgroundImage4.draw(graphics, 0, 0, 0, 0);
    }

    private static void drawPanel(Graphics graphics) {
        // The box is inset 20 pixels on every side. The extra 1 keeps the outline inside the
        // screen.
        drawButtonBox(graphics, 20, 20, Display2.screenWidth2 - 40 - 1, Display2.screenHeight - 40 - 1, 25, 85, 7143424, 0x00ffffff);
    }

    /**
     * This controls a slow-down effect driven by shakeFrames. While more than 15 frames remain,
     * each tick advances time by only 4 ms. After that it ramps back to normal: 15 left gives 66 -
     * 60 = 6 ms, and 1 left gives 62 ms. Once shakeFrames reaches 0, the step is the normal 66 ms.
     */
    private static void updateShake() {
        if (shakeFrames > 0) {
            if (shakeFrames > 15) {
                frameDelta = 4;
            } else {
                frameDelta = 66 - shakeFrames * 4;
            }
            shakeFrames--;
            return;
        }
        frameDelta = 66;
    }

    Display2() {
        ((Canvas) this).setFullScreenMode(true);
        idleMillis = 0L;
        // The state and phase are set before fullScreen is cleared, so the canvas starts in state
        // 100 with no pause pending.
        changeState(100);
        setPhase(0);
        fullScreen = false;
    }

    public final void hideNotify() {
        pauseGame();
    }

    public final void showNotify() {
        try {
            // Resuming waits 500 ms after the canvas becomes visible again.
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        resumeGame();
    }

    static void pauseGame() {
        pauseTimer();
        if (gameState == 7 || gameState == 6) {
            pendingKey = -1;
        } else {
            pendingKey = -1;
        }

        // fullScreen serves as the paused flag. If the game is already paused, this returns early
        // so the pause bookkeeping runs only once per pause.
        if (fullScreen) {
            return;
        }
        frameStartTime = System.currentTimeMillis();
        try {
            if (isMusicPlaying()) {
                // Music tracks below 8 are paused so they can resume where they stopped; other
                // tracks are stopped. When nothing is playing, currentMusic becomes -1, so a later
                // resume has no track to restart.
                if (currentMusic < 8) {
                    pauseMusic();
                } else {
                    stopAllMusic();
                }
            } else {
                currentMusic = -1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        fullScreen = true;
        menuActive = false;
        stopAllSfx();
    }

    static void resumeGame() {
        // This does nothing unless pauseGame ran first, because the matching pause set fullScreen.
        if (!fullScreen) {
            return;
        }
        lockInput(0);
        frameStartTime = System.currentTimeMillis();
        needsClear = true;
        needsRedraw = true;
        resumePending = true;
        // For the next 10 paints, renderFrame forces a full clear and redraw (except in state 1).
        // This covers whatever the system drew over the canvas while the game was hidden.
        inputCooldown = 10;
        if (gameState < 22) {
            resumeMusic();
        } else if (isMusicPlaying()) {
            stopAllMusic();
        }
        if (gameState == 22) {
            frameStartTime = System.currentTimeMillis();
        }
        if (gameState == 22 || gameState == 25) {
            // In the race state, pausing at phases 0, 5 or 6 opens menu 23 on return. In any other
            // phase the resume request is dropped.
            if (phase == 0 || phase == 6 || phase == 5) {
                initMenu(23, 0);
            } else {
                resumePending = false;
            }
        }

        if (gameState == 11 || gameState == 5) {
            scrollOffset = 0;
        }

        fullScreen = false;
        // Resetting startTime to 0 restarts the 500 ms delay in checkTimedEvents, so the delayed
        // icon and sound draw happens again after returning.
        startTime = 0L;
        if (gameState == 7 || gameState == 6 || gameState == 33) {
            startTime = 0L;
        }
        if (!Config.noPauseMenu) {
            menuActive = true;
        }
    }

    public final void run() {
        try {
            frameStartTime = System.currentTimeMillis();
            elapsedMillis = frameStartTime;
            while (gameState != -1) {
                if (!fullScreen) {
                    long previousFrame = frameStartTime;
                    updateShake();
                    instanceId = 0;
                    if (gameState == 22) {
                        // fixed 66 ms steps, at most Config.maxUpdates per frame
                        long currentTimeMillis = System.currentTimeMillis();
                        // Game state 22 runs on a fixed 66 ms step. Each pass consumes one 66 ms
                        // slice of real time, so a 200 ms gap gives three update steps (198 ms),
                        // and the leftover 2 ms carries into the next frame.
                        while (currentTimeMillis - frameStartTime >= 66L) {
                            // Once Config.maxUpdates steps have run in one frame, the remaining
                            // backlog is dropped by jumping frameStartTime to now. After a long
                            // stall the game therefore skips ahead instead of running a burst of
                            // catch-up updates.
                            if (instanceId >= Config.maxUpdates) {
                                frameStartTime = currentTimeMillis;
                                break;
                            }
                            if (cameraShift > 0) {
                                cameraShift--;
                            }
                            // fireEnabled is true only while paint() is inside renderFrame. While
                            // it is set, no update step runs, so game state does not change in the
                            // middle of drawing it.
                            if (fireEnabled) {
                                continue;
                            }
                            updateKeys();
                            updateGame();
                            frameStartTime += 66L;
                            instanceId++;
                        }
                    } else {
                        if (cameraShift > 0) {
                            cameraShift--;
                        }
                        if (fireEnabled) {
                            continue;
                        }
                        updateKeys();
                        updateGame();
                        frameStartTime = System.currentTimeMillis();
                    }
                    try {
                        Thread.sleep(1L);
                    } catch (Exception e) {
                    }
                    if (cameraShift <= 0) {
                        ((Canvas) this).repaint();
                        ((Canvas) this).serviceRepaints();
                    }
                    // frameCount covers the whole loop pass: update, sleep, repaint and
                    // serviceRepaints. It is measured from the frameStartTime value read before
                    // updating. It is skipped only while that value is still 0.
                    if (previousFrame != 0L) {
                        frameCount = (int) (System.currentTimeMillis() - previousFrame);
                    }
                    // This converts the last frame time from milliseconds into 1/4096 second
                    // units. A 66 ms frame gives (66 << 12) / 1000 = 270.
                    animTick = (frameCount << 12) / 1000;
                    System.currentTimeMillis();
                    totalFrameTime += (long) frameCount;
                    animFrame++;
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e2) {
        }
        // This runs when gameState becomes -1 or an exception ends the loop, and then releases the
        // loader instance.
        GameLoader.instance.shutdown();
        GameLoader.instance = null;
    }

    static void collectGarbage(boolean force) {
        if (force) {
            System.gc();
        }
    }

    public final void paint(Graphics graphics) {
        fireEnabled = true;
        renderFrame(graphics);
        fireEnabled = false;
    }

    private static void loadResources() {
        Sprite2.reset();
        openResource("/font", true);
        Display2.fontData = readResource(4, false);
        Sprite2.sharedFontData = Display2.fontData;
        Display2.font = new Sprite2();
        Display2.font.load(readResource(0, false), 0);
        Display2.smallFont = new Sprite2();
        Display2.smallFont.load(readResource(1, false), 0);
        Display2.smallFont.prepare();
        Display2.bulletSprite = new Sprite2();
        Display2.bulletSprite.load(readResource(2, false), 0);
        Display2.bulletSprite.prepare();
        Display2.bodyFont = new Sprite2();
        Display2.bodyFont.load(readResource(3, false), 0);
        closeResource();
        Display2.levelScores = new int[10];
        resetMusicIndex();
        resetSfxIndex();
        Display2.appVersion = ((MIDlet) GameLoader.midlet).getAppProperty("MIDlet-Version");
        if (Display2.appVersion == null || Display2.appVersion.length() == 0) {
            Display2.appVersion = "0.0.0";
        }
        Display2.cipherKey[0] = Display2.screenWidth2;
        Display2.cipherKey[1] = Display2.screenWidth2;
        Display2.cipherKey[2] = Display2.screenWidth2;
        Display2.cipherKey[3] = Display2.screenWidth2;
        // Entries 0 to 3 hold the screen width, and entry 4 holds half of it plus 15. A
        // 240-pixel-wide screen gives 135.
        Display2.cipherKey[4] = (Display2.screenWidth2 >> 1) + 15;
        resetRace();
        cursorX2 = -1;
        if (cursorX2 < 0) {
            // When GloftGLMH.lastUrl equals "BR", language 0 is chosen; otherwise language 1.
            cursorX2 = GloftGLMH.lastUrl.equals("BR") ? 0 : 1;
            languageDefaulted = true;
        }
        loadLanguageText(cursorX2);
    }

    private static void initLayout() {
        if (Sprite2.pixelBuffer == null) {
            // The shared pixel buffer is allocated only once and then reused across layouts.
            Sprite2.pixelBuffer = new int[5120];
        }
        // Phases 20 and 3 reserve 30 pixels at both the top and the bottom. On a 320-pixel-high
        // screen that leaves 260 for content.
        if (Display2.phase == 20 || Display2.phase == 3) {
            Display2.topMargin = 30;
            Display2.bottomMargin = 30;
            Display2.contentHeight = Display2.screenHeight - Display2.topMargin - Display2.bottomMargin;
            return;
        }
        Display2.topMargin = 0;
        Display2.bottomMargin = 0;
        Display2.contentHeight = Display2.screenHeight - Display2.topMargin - Display2.bottomMargin;
    }

    private static void loadLanguageText(int languageId) {
        int index = 0;
        // Language resources are numbered from 1, so language 0 reads /TEXT_1.
        openResource(new StringBuffer().append("/TEXT_").append(languageId + 1).toString(), true);
        Display2.glyphWidths = null;
        Display2.glyphData = null;
        cursorX2 = languageId;
        byte[] textBytes;
        int length;
        Display2.glyphData = new byte[length = (textBytes = readResource(0, false)).length];
        System.arraycopy(textBytes, 0, Display2.glyphData, 0, length);
        // index table: 16-bit little-endian count, then one 16-bit end offset per string
        byte[] indexBytes;
        byte[] indexBytes2 = indexBytes = readResource(1, false);
        index ++;
        int count = indexBytes2[0] & 0xff;
        index ++;
        int total;
        // The first two bytes hold the string count as a little-endian value; for example, 0x05
        // 0x01 gives 261. After them come total - 1 end offsets. The final end offset is taken
        // from the length of the text data rather than from the table.
        Display2.glyphWidths = new short[total = count + ((indexBytes[1] & 0xff) << 8)];
        for (int i = 0; i < total - 1; ++i) {
            Display2.glyphWidths[i] = (short) ((indexBytes[index++] & 0xff) + ((indexBytes[index++] & 0xff) << 8));
        }
        Display2.glyphWidths[total - 1] = (short) length;
    }

    public static String getString(int id) {
        // Entry id - 1 is the start offset and entry id is the end offset. One byte is dropped
        // from the end, so each string is followed by one terminator byte; for example, offsets 5
        // and 12 give 6 characters starting at byte 5. id must be at least 1 and less than the
        // table size.
        return new String(Display2.glyphData, Display2.glyphWidths[id - 1] & 0xffff, (Display2.glyphWidths[id] & 0xffff) - (Display2.glyphWidths[id - 1] & 0xffff) - 1);
    }

    private static void checkTimedEvents() {
        Display2.soundDue = false;
        if (Display2.startTime < 500L) {
            Display2.pendingKey = -1;
            Display2.soundTicks = 0;
        } else {
            Display2.soundTicks++;
            if (Display2.soundTicks == 1) {
                Display2.soundDue = true;
            }
        }
        if (Display2.soundDue) {
            if (Display2.gameState == 7 || Display2.gameState == 6) {
                drawPlayerIcon(0, 1);
            }
            if (Display2.gameState == 33) {
                drawPlayerIcon(Display2.menuSound, 1);
            }
            if (Display2.phase == 33 || Display2.phase == 11 || Display2.phase == 12 || Display2.phase == 13 || Display2.phase == 15 || Display2.phase == 16) {
                drawPlayerIcon(Display2.menuSound, 1);
            }
            if (Display2.gameState == 22 && Display2.phase == 7) {
                if (isLevelAvailable()) {
                    drawPlayerIcon(6, 1);
                    return;
                }
                drawPlayerIcon(7, 1);
            }
        }
    }

    private void renderFrame(Graphics canvasGraphics) {
        Display2.paintTick = (Display2.paintTick + 1) % 25;
        if (Display2.paintTick == 0) {
            Runtime.getRuntime().freeMemory();
        }
        try {
            Display2.paintCount++;
            screenGraphics = canvasGraphics;
            if (Config.useDirectGraphics) {
                DirectUtils.getDirectGraphics(screenGraphics);
            }
            if (Display2.pendingKey != -1) {
                drawPlayerIcon(Display2.pendingKey, Display2.frameTick);
            }
            // startTime advances by the current game step, including slow-down steps.
            // checkTimedEvents uses it to fire soundDue exactly once, on the first paint after 500
            // ms of accumulated steps. Before that point pendingKey stays cleared.
            Display2.startTime += Display2.frameDelta;
            checkTimedEvents();
            if (inputCooldown > 0 && gameState != 1) {
                inputCooldown--;
                needsClear = true;
                needsRedraw = true;
            }
            switch (Display2.gameState) {
                case 1: {
                    clearScreen();
                    break;
                }
                case 2: {
                    showStage();
                    break;
                }
                case 3: {
                    showNextStage();
                    break;
                }
                case 6: {
                    drawTitle2();
                    break;
                }
                case 7: {
                    flushRedraw();
                    break;
                }
                case 8: {
                    drawScreen();
                    break;
                }
                case 9: {
                    drawResults();
                    break;
                }
                case 10: {
                    drawCredits();
                    break;
                }
                case 11: {
                    drawStatus();
                    break;
                }
                case 20: {
                    drawMessage();
                    break;
                }
                case 21: {
                    openPauseMenu();
                    break;
                }
                case 22: {
                    if (Display2.phase == 6) {
                        if (!isTimerRunning()) {
                            resetTimer();
                        }
                        if (isTimeUp()) {
                            changeState(28);
                            break;
                        }
                        resumeTimer();
                    }
                    renderGame();
                    break;
                }
                case 23:
                case 25: {
                    pauseTimer();
                    refresh();
                    break;
                }
                case 28: {
                    clearBackground();
                    break;
                }
                case 30: {
                    drawOverlay();
                    break;
                }
                case 31: {
                    drawMessage();
                    break;
                }
                case 32: {
                    drawMessage();
                    break;
                }
                case 33: {
                    updateSubMode();
                    break;
                }
                case 40: {
                    renderGame();
                    needsClear = true;
                }
                case 34: {
                    drawMessage();
                    break;
                }
                case 35: {
                    drawTitle();
                    break;
                }
                case 36: {
                    openMainMenu();
                    break;
                }
                case 37: {
                    openOptions();
                    break;
                }
                case 38: {
                    drawFrameHud();
                    break;
                }
                case 100: {
                    clearScreen2();
                    break;
                }
                case 666: {
                    // error screen: status text wrapped every 20 characters
                    final String text = Display2.statusText.toString();
                    Display2.screenGraphics.setColor(16777215);
                    Display2.screenGraphics.fillRect(0, 0, Display2.screenWidth2, Display2.screenHeight);
                    Display2.screenGraphics.setColor(0);
                    int y = 0;
                    String line = "";
                    for (int i = 0; i < text.length(); ++i) {
                        line = new StringBuffer().append(line).append(text.charAt(i)).toString();
                        if (line.length() >= 20) {
                            Display2.screenGraphics.drawString(line, 0, y, 0);
                            y += 24;
                            line = "";
                        }
                    }
                    break;
                }
            }
            long currentTimeMillis;
            // This holds every paint to at least 50 ms after the previous one, yielding the CPU
            // while waiting. It paces drawing independently of the 66 ms update step.
            while ((currentTimeMillis = System.currentTimeMillis()) - Display2.elapsedMillis < 50L) {
                Thread.yield();
            }
            Display2.elapsedMillis = currentTimeMillis;
            if (bannerText2 != null) {
                screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
                screenGraphics.setColor(16711680);
                screenGraphics.drawString(bannerText2, 0, 30, 0);
            }
            Display2.screenGraphics = null;
            return;
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }
    }

    private static void updateSubMode() {
        switch (subMode) {
            case 0: {
                drawCarSelect();
                return;
            }
            case 1: {
                drawCarSelect2();
                return;
            }
            case 2: {
                drawCustomize();
                return;
            }
            case 3: {
                drawMenuList();
                return;
            }
            case 4: {
                drawPointRow();
                break;
            }
        }
    }

    private static void updateGame() {
        try {
            switch (Display2.gameState) {
                case 0: {
                    loadResources();
                    changeState(1);
                    Display2.idleMillis = 0L;
                    break;
                }
                case 1: {
                    updateStage();
                    break;
                }
                case 2: {
                    initStage();
                    break;
                }
                case 3: {
                    advanceState = true;
                    if (applyScreenState(advanceSequence)) {
                        if (cameraY == 29) {
                            initMenu(7, 0);
                        } else {
                            changeState(6);
                        }
                    }
                    if (advanceState) {
                        advanceSequence++;
                    }
                    break;
                }
                case 4: {
                    initLanguage();
                    break;
                }
                case 5: {
                    initGame();
                    break;
                }
                case 6: {
                    handleInput();
                    break;
                }
                case 7: {
                    handleMenuInput();
                    break;
                }
                case 8: {
                    handleEnterMenu();
                    break;
                }
                case 9: {
                    handleSteer();
                    break;
                }
                case 10: {
                    scrollCredits();
                    break;
                }
                case 11: {
                    handleMenuInput2();
                    break;
                }
                case 20: {
                    updateMessage();
                    break;
                }
                case 21: {
                    tickAnimation();
                    break;
                }
                case 22: {
                    updateGame2();
                    break;
                }
                case 23: {
                    handleInput2();
                    break;
                }
                case 25: {
                    checkStageAdvance();
                    break;
                }
                case 28: {
                    advanceSequence2();
                    break;
                }
                case 30: {
                    handleConfirm();
                    break;
                }
                case 31: {
                    stepSequence();
                    break;
                }
                case 32: {
                    runLoadStep();
                    break;
                }
                case 33: {
                    runInitStep();
                    break;
                }
                case 34: {
                    beginPhase();
                    break;
                }
                case 35: {
                    tickTimer();
                    break;
                }
                case 36: {
                    loadTrackForRound();
                    break;
                }
                case 37: {
                    tickLoading();
                    break;
                }
                case 38: {
                    updateInputs();
                    break;
                }
                case 40: {
                    Display2.player.updatePhysics();
                    Display2.player.updateRacer();
                    Display2.player.renderEffects();
                    Display2.aiCars[0].updatePhysics();
                    Display2.aiCars[0].updateRacer();
                    Display2.introTimer += Display2.frameDelta;
                    updatePlayer(Display2.player);
                    if (Display2.introTimer > 3000L) {
                        changeState(20);
                        return;
                    }
                    break;
                }
                case 100: {
                    tick();
                    break;
                }
            }
        } catch (Throwable t) {
            new StringBuffer().append("update: ").append(t.toString()).toString();
            t.printStackTrace();
        }
        // This counts update calls rather than milliseconds. It is incremented even when the
        // update threw.
        Display2.idleMillis += 1L;
    }

    private static void showMessageById(byte messageId, int stringId) {
        showMessage(messageId, getString(stringId));
    }

    private static void showMessage(byte messageId, String text) {
        // A message shown from phase 12 or 16 uses phase 13; every other message uses phase 1.
        if (Display2.phase == 12 || Display2.phase == 16) {
            setPhase(13);
        } else {
            setPhase(1);
        }
        Display2.joystickAxis = messageId;
        Display2.messageBytes = Display2.font.wrapText(text.getBytes(), Display2.screenWidth2 - 10);
        // This is the number of text lines that fit in the wrapped height, where each line is line
        // spacing plus font height.
        Display2.joystickButton = (byte) (Sprite2.wrapHeight / (Display2.font.lineSpacing + Display2.font.getFontHeight()));
    }

    private static void handleSoftKeys() {
        // Bits 0x404 or 0x900 flip the two-way choice in offsetY between 0 and 1. Only bits 0xc020
        // confirm it, and the message kind in joystickAxis then decides the outcome.
        if ((inputBits & 0x404) == 0 && (inputBits & 0x900) == 0) {
            if ((inputBits & 0xc020) != 0) {
                switch (Display2.joystickAxis) {
                    case 0: {
                        if (Display2.offsetY == 0) {
                            setPhase(0);
                            lastSelectedIndex = currentPiece;
                            currentPiece = -1;
                        } else {
                            advanceSequence = 0;
                            setPhase(10);
                            selectedSlot = Display2.buttonState;
                        }
                        break;
                    }
                    case 1: {
                        if (Display2.offsetY == 0) {
                            setPhase(0);
                            lastSelectedIndex = currentPiece;
                            currentPiece = -1;
                        } else {
                            setPhase(2);
                            advanceSequence = 0;
                        }
                        break;
                    }
                    case 2: {
                        if (Display2.offsetY == 0) {
                            setPhase(0);
                            Display2.player.crashed = false;
                            if (!Display2.player.disabled) {
                                Display2.player.respawn();
                                Display2.player.addState(256);
                            } else {
                                Display2.player.setTarget(-1);
                                Display2.player.flags &= 0xffffffbf;
                                Display2.player.disabled = false;
                                Display2.player.setTimer(11350);
                            }
                            Display2.player.addState(4);
                        } else {
                            changeState(31);
                            // findValue reads the bank that is current before this line. Its
                            // result then becomes the new activeBank, so these two lines must stay
                            // in this order.
                            Display2.activeBank = findValue(Display2.player.segment);
                            Display2.activeStage = Display2.activeBank;
                            selectedSlot = -1;
                            advanceSequence = 0;
                        }
                        break;
                    }
                    case 3: {
                        // The purchase goes through only when "yes" (offsetY 1) is chosen and the
                        // cost fits the balance. The phase returns to 12 whether or not anything
                        // was bought.
                        if (Display2.offsetY == 1 && Display2.pendingCost <= Display2.comboCount2) {
                            Display2.comboCount2 -= Display2.pendingCost;
                            carTypes[Display2.bobY] = 2;
                            saveProgress(0);
                        }
                        setPhase(12);
                        break;
                    }
                    case 4: {
                        if (Display2.offsetY == 1 && Display2.pendingCost <= Display2.comboCount2) {
                            Display2.comboCount2 -= Display2.pendingCost;
                            // Category id 213 records ownership in buffer; every other category
                            // records it in flagsC. In both cases the value 2 is written at
                            // cursorIndex.
                            if (Display2.categoryIds[Display2.categoryIndex] == 213) {
                                buffer[Display2.cursorIndex] = 2;
                            } else {
                                Display2.flagsC[Display2.cursorIndex] = 2;
                            }
                        }
                        setPhase(16);
                        break;
                    }
                }
                // Once a choice is acted on, it resets to 0 and input is locked so that the
                // confirm key does not trigger the next screen too.
                Display2.offsetY = 0;
                lockInput(0);
            }
        } else {
            Display2.offsetY = (Display2.offsetY + 1 & 0x1);
        }
    }

    /**
     * Each row of animationData[activeBank] is a pair of key and value. The first row whose key
     * matches supplies the value, and 0 is returned when no row matches.
     */
    private static int findValue(int value) {
        for (int i = 0; i < Display2.animationData[Display2.activeBank].length; ++i) {
            if (Display2.animationData[Display2.activeBank][i][0] == value) {
                return Display2.animationData[Display2.activeBank][i][1];
            }
        }
        return 0;
    }

    private static void clearKeyState() {
        if ((Display2.inputBits & 0xc020) != 0) {
            // This clears bits 0x4000, 0x8000 and 0x20 so the same confirm press is not handled
            // again on the next update.
            Display2.inputBits &= 0xffff3fdf;
            if (Display2.currentPiece == -1) {
                cancelSelection();
            }
            setPhase(Display2.bonusCount);
        }
    }

    static void spendResources() {
        if (canStartRace()) {
            return;
        }
        if (Display2.currentPiece == -1) {
            // The charge is capped at 5000 and is taken from the balance that adjustResource will
            // use. With 7200 available, 5000 is spent.
            Display2.typeId = (Display2.comboCount2 > 5000) ? 5000 : Display2.comboCount2;
        } else {
            Display2.typeId = (Display2.bonusCount2 > 5000) ? 5000 : Display2.bonusCount2;
        }
        adjustResource(Display2.typeId, false);
        setPhase(21);
    }

    static void adjustResource(final int amount, final boolean add) {
        if (Display2.currentPiece == -1 || Display2.phase == 7) {
            adjustPrimary(amount, add);
        } else {
            adjustSecondary(amount, add);
        }
    }

    /**
     * Each subtraction is also added to deaths. The balance is floored at 0, but deaths still
     * records the full amount.
     */
    private static void adjustSecondary(final int amount, final boolean add) {
        if (add) {
            Display2.bonusCount2 += amount;
        } else {
            Display2.deaths += amount;
            Display2.bonusCount2 -= amount;
        }
        if (Display2.bonusCount2 < 0) {
            Display2.bonusCount2 = 0;
        }
    }

    /**
     * The balance never goes below 0. Only additions also grow budget, which is never reduced
     * here.
     */
    private static void adjustPrimary(final int amount, final boolean add) {
        if (add) {
            Display2.comboCount2 += amount;
            Display2.budget += amount;
        } else {
            Display2.comboCount2 -= amount;
        }
        if (Display2.comboCount2 < 0) {
            Display2.comboCount2 = 0;
        }
    }

    private static void markPending() {
        Display2.dirty2 = true;
        Display2.advanceSequence = 0;
    }

    private static void resetGame() {
        lockInput(0);
        if (Display2.currentPiece == -1) {
            Track.loadTrack(-1, 18, 1);
        } else {
            Track.loadTrack(-1, Track.pieceSegments[Display2.currentPiece], Track.pieceOffsets[Display2.currentPiece]);
            Track.setStart(Track.getX(Track.pieceSegments[Display2.currentPiece], Track.pieceOffsets[Display2.currentPiece]), Track.getY(Track.pieceSegments[Display2.currentPiece], Track.pieceOffsets[Display2.currentPiece]), true);
        }
        for (int i = 0; i < Track.sectionCount; ++i) {
            Track.sectionVisible[i] = true;
        }
        Display2.player.reset();
        // All 4 player slots and all 5 AI cars are cleared. The AI cars are also deactivated until
        // they are placed again.
        for (int i = 0; i < 4; ++i) {
            Display2.player.clearSlot(i);
        }
        for (int i = 0; i < 5; ++i) {
            Display2.aiCars[i].reset();
            Display2.aiCars[i].active = false;
        }
        for (int i = 0; i < 10; ++i) {
            Display2.bulletSprites[i].reset();
        }
        changeState(22);
        setPhase(0);
        Display2.introTimer = 0L;
        Display2.idleMillis = 0L;
        Display2.raceTicks = 0;
        Display2.resumePending = false;
        Display2.bonusCount2 = 0;
        // All 23 race statistics are cleared at the start of every race.
        for (int i = 0; i < 23; ++i) {
            Display2.raceStats[i] = 0;
        }
        Display2.idleTime = 0L;
        raceScore = 0;
        raceBonus = 0;
        Display2.raceHits = 0;
        Display2.elapsedTime = 0L;
        GameCanvas.spriteBanks((int) System.currentTimeMillis());
        setCameraFov(60);
        Display2.menuIndex = 0;
        Display2.nextEventDelay = RacerCar.randomDelay();
        setMusicVolume(false);
    }

    private static boolean selectTarget() {
        boolean found = false;
        int best = -1;
        for (int i = 0; i < Track.pieceCount; ++i) {
            // Pieces of kind 7 are never candidates, and neither are pieces of kind 5 whose
            // collision entry is -2.
            if ((Display2.cellKinds[Display2.activeBank][i] != 5 || Display2.collisionMap[Display2.activeBank][i] != -2) && Display2.cellKinds[Display2.activeBank][i] != 7) {
                final int dy = (Track.pieceOffsets[i] - Display2.player.segmentOffset < 0) ? (-(Track.pieceOffsets[i] - Display2.player.segmentOffset)) : (Track.pieceOffsets[i] - Display2.player.segmentOffset);
                // A piece is a candidate only when it is on the player's segment and within 4
                // offsets of the player.
                if (Display2.player.segment == Track.pieceSegments[i] && dy <= 4) {
                    final int a1 = Track.getX(Track.pieceSegments[i], Track.pieceOffsets[i]);
                    final int b1 = Track.getY(Track.pieceSegments[i], Track.pieceOffsets[i]);
                    // The distance used here is Manhattan distance, the sum of the absolute x and
                    // y gaps, compared against the marker's range. When several pieces qualify,
                    // the one with the highest index wins.
                    final int dist = ((a1 - Display2.player.posX < 0) ? (-(a1 - Display2.player.posX)) : (a1 - Display2.player.posX)) + ((b1 - Display2.player.posY < 0) ? (-(b1 - Display2.player.posY)) : (b1 - Display2.player.posY));
                    final int range = Track.marker.getRange();
                    // The most recently dismissed piece cannot be selected again until the player
                    // moves beyond range of it. At that point it becomes selectable again.
                    if (Display2.lastSelectedIndex != i) {
                        if (dist <= range) {
                            found = true;
                            best = i;
                        }
                    } else if (dist > range) {
                        Display2.lastSelectedIndex = -1;
                    }
                }
            }
        }
        // Finding the piece that is already current returns false, so the caller reacts only when
        // the selection changes.
        if (best == Display2.currentPiece && best != -1) {
            found = false;
        } else {
            Display2.currentPiece = best;
        }
        return found;
    }

    private static boolean shouldAdvanceTurn() {
        // While the player is on a linked segment the flag is latched. It then fires true once, on
        // the first segment that lacks either link, and is cleared.
        if (Display2.player.linkedSegment != -1) {
            Display2.jumpPressed = true;
        } else if ((Track.segmentLinks[Display2.player.segment][0] == -1 || Track.segmentLinks[Display2.player.segment][1] == -1) && Display2.jumpPressed) {
            Display2.jumpPressed = false;
            return true;
        }
        return false;
    }

}

package app.boot;

import SellaNia.Countdown;
import SellaNia.GameListener;
import SellaNia.GloftGLMH;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

// BootCanvas is split over nine files; this one covers the canvas lifecycle, the
// screen-state machine and the per-frame loop.
// Used here, declared in the other parts:
//   private static void updateCamera(int flags)
//   private static void loadGame() throws Exception
//   private static void drawStage() throws Exception
//   private static void drawMenu()
//   private static void drawTitleScreen()
//   private static void drawTitleScreen2()
//   private static void drawIntroScreen()
//   private static void drawResultScreen()
//   private static void drawOptions()
//   private static void drawHelpScreen()
//   private static void drawLoading()
//   private static void updateGame()
//   private static void drawSaveScreen()
//   private static void resetStats()
//   private static void updateResults()
//   private static void finishLevel()
//   private static void updateCursor()
//   private static void stopSounds()
//   private static void drawTextScene()
//   private static void advanceKeyState()
//   private static boolean hasRunningScripts()
//   public static void resetInput()
//   public static boolean isAnyHeld(int key)
//   static String getString(int group, int index)
//   public static void playSoundLoop(int id)
//   private static void playSoundWithCount(int id, int count)
//   static int readByte(byte[] data, int offset)
//   static void drawTextLine(Graphics graphics, String text, int x, int y, int lineWidth)
final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
    static Sprite mainSprite;
    static Sprite secondSprite;
    static Sprite overlaySprite = null;
    static Sprite effectSprite = null;
    private static Sprite[] spritePair = new Sprite[2];
    public static Sprite[] sprites;
    private static Image backgroundImage2;
    private static Image backImage;
    private static Random random;
    private static Graphics graphics;
    static int lineSpacing = 2;
    static Image bckgrdImg2 = null;
    public static int lastFrame = 0;
    public static int state;
    public static int lastState;
    public static int frame;
    public static long startTime;
    public static long frameTime;
    static long lastPause = 0L;
    public static boolean paused;
    public static int scrollX;
    public static int scrollY;
    public static int displayX;
    public static int displayY;
    public static int displaySpeedY;
    public static int displaySpeedX;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int targetX;
    public static int targetY;
    public static int displayDirection;
    public static int shakeOffset;
    public static int playerFixedX;
    public static int previousY = -1024;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static boolean cameraLocked;
    public static int[] cameraBounds = new int[4];
    public static int cameraFlagLow = 1;
    public static int cameraFlagMid = 2;
    public static int cameraFlagHigh = 4;
    public static boolean effectActive = false;
    public static Entity focusEntity;
    public static int focusIndex;
    public static Entity targetEntity;
    static int[] entityQueue = new int[500];
    static int queueHead = -1;
    static int queueSize;
    static boolean isTransitioning;
    private static boolean imagesLoaded;
    private static Image hudImage;
    private static Sprite hudSprite;
    private static int hudCounter = 0;
    static int loadStep = 0;
    /**
     * levelTypes, levelTimes and levelFiles all hold 11 entries indexed by level number.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    public static int finished;
    public static int nextLevel;
    public static boolean debugMode;
    public static boolean loops;
    public static byte gameMode;
    public static int score;
    public static boolean levelComplete;
    public static boolean gameOver;
    public static int airborne;
    public static int continuesLeft;
    private static Image frameImage;
    public static Entity[] enemies;
    public static int tileWidth = 36;
    public static int tileHeight = 24;
    public static int[] timers = new int[5];
    private static final int[] bonusHigh = {200, 300, 500};
    private static final int[] bonusLow = {50, 100, 150};
    private static final int[] bonusMid = {150, 200, 300};
    private static final int[] bonusSmall = {100, 150, 200};
    private static final int[] bonusExtra = {50, 100, 150};
    static int pendingLevel = -1;
    static int menuIndex = 0;
    static int menuOffset = 0;
    static int fadeCounter = 0;
    public static int bonusCount = 0;
    private static int level = 0;
    public static int selectedRow;
    public static boolean menuChanged;
    private static int[][] menuItems = {{1, 2, 5, 36, 7, 6, 8, 9, 10}, {1, 14, 8, 10}, {12}, {4, 3, 5, 36, 7, 6, 8, 9, 10},
            {31, 32, 33}, {26, 89, 82}, {26, 89}, {48, 49}, {37, 38}};
    private static int[] menuParents = {0, -1, 5, 0, 81, 6, 6, 8, 36};
    private static int[] menuX = new int[8];
    private static int[] menuY = new int[8];
    private static int[] menuWidths = new int[8];
    private static int highlightedItem = -1;
    static boolean confirmShown = false;
    static int confirmChoice = 0;
    static boolean firstRun = true;
    static final int[] levelTimes = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
    public static int timeLeft;
    public static int timeBonus;
    public static Entity doorEntity;
    public static Entity exitEntity;
    public static Entity keyEntity;
    public static Entity bossEntity;
    public static byte maxHealth = 52;
    public static int health;
    public static int energy;
    public static int coins2;
    public static int coins;
    public static int gems;
    public static Entity carriedEntity;
    public static int carriedIndex;
    public static Entity grabbedEntity;
    public static Entity hangingEntity;
    public static int hangTimer;
    public static int grabTimer;
    static byte[] animFrames = {4, 5, -1, 4, 5, -1, -1, -1, -1, 4, 5, -1, 2, 3, -1, 0, 1, -1, 2, 3, -1, -1, -1, -1, 0, 1, -1,
            6, 7, -1, 6, 7, -1};
    static byte[] animFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    private static int[][] collisionBoxes;
    public static Entity player;
    public static Entity companion;
    public static Entity sword;
    public static Entity shadow;
    /**
     * Sizes every per-object array. objectData holds 14 bytes per object, 8400 in all.
     */
    public static int maxObjects = 600;
    public static Entity[] objects = new Entity[maxObjects];
    public static int objectCount;
    public static int activeCount;
    public static Entity[] activeObjects = new Entity[maxObjects];
    public static int visibleCount;
    public static int[] objectStates = new int[maxObjects];
    public static int effectCount = 0;
    public static int maxEffects = 10;
    public static Entity[] effects = new Entity[maxEffects];
    public static int effectIndex;
    public static byte[] objectData = new byte[maxObjects * 14];
    public static byte[] objectFlags = new byte[maxObjects];
    public static Entity[] templates;
    private static byte[] mapData;
    private static byte mapLayer;
    static Sprite tileSprite;
    private static String[] levelFiles = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15"};
    private static int[] tileIndex = new int[61];
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    private static int mapOffsetX;
    private static int mapOffsetY;
    public static int screenWidth;
    private static int screenHeight;
    private static byte[][] layerData = new byte[2][];
    private static byte[][] layerFlags = new byte[2][];
    private static byte[] collisionMap;
    private static int collisionWidth;
    static int[] palette;
    private static String[][] texts = new String[16][];
    static String currentText;
    static int alignLeft = 0;
    static int alignCenter = 1;
    static int alignRight = 2;
    private static String resourceName;
    private static InputStream resourceStream;
    private static int resourceOffset;
    private static short chunkCount;
    private static int[] chunkOffsets;
    private static short chunkIndex;
    private static short[] chunkSizes;
    private static int chunkSize;
    private static byte[] chunkBuffer;
    public static boolean framesLoaded = false;
    public static byte[][][] frameModules;
    public static short[] frameWidths;
    public static short[] frameHeights;
    public static int[][] frameOffsets;
    public static boolean keyPressed;
    public static boolean keyReleased;
    public static int keyCode;
    public static int keyState;
    static final int[] directionMap = {6, 2, 2, 0, 2, 6, 2, 2};
    static byte[] saveData = new byte[512];
    static int pointerX;
    static int pointerY;
    static int dragX;
    static int dragY;
    static int touchStartX;
    static int touchStartY;
    static int touchTime;
    static int touchArea;
    static int touchCount;
    static int[] touchZones;
    static final int[][] scoreRules = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
    private static int titleCountdown;
    public static byte[][] soundData = new byte[37][];
    public static Player[] players;
    public static int[] soundLengths;
    public static int savedState = -1;
    public static boolean hintsEnabled = true;
    public static boolean musicEnabled = true;
    public static int lastSoundId = -1;
    private static Entity dialogEntity;
    public static int dialogX;
    public static int dialogY;
    public static int dialogLines;
    public static String[] messages = new String[15];
    public static int[] messageTimes = new int[15];
    static int messageCount;
    static int messageIndex;
    static int textSceneKey = 0;
    public static boolean softLeftPressed;
    public static boolean softRightPressed;
    public static int softKeyLeft;
    public static int softKeyRight;
    static int[] pixelBuffer = new int[5760];
    static int[] rgbBuffer;
    static int[] maskBuffer;

    /**
     * Starts in state 0 so that the first paint runs loadGame. A lastState of -1 means there is no
     * previous screen yet.
     */
    BootCanvas() {
        setFullScreenMode(true);
        paused = false;
        random = new Random(System.currentTimeMillis());
        state = 0;
        lastState = -1;
        frame = 0;
        lastFrame = 0;
        Countdown.setListener(this);
        Countdown.setDuration(15);
    }

    /**
     * Style 2 sets isTransitioning and every other style clears it. The flag keeps its value after
     * the line is drawn.
     */
    public final void drawText(Graphics graphics, int x, int y, byte style, String text, int lineWidth) {
        switch (style) {
            case 2: {
                isTransitioning = true;
                break;
            }
            default: {
                isTransitioning = false;
            }
        }
        drawTextLine(graphics, text, x, y, lineWidth);
    }

    /**
     * Only "BR" maps to 1, and "SP" or any other value maps to 0. GloftGLMH.lastUrl must not be
     * null, since equals is called on it.
     */
    public final byte getLocale() {
        if (GloftGLMH.lastUrl.equals("SP")) {
            return 0;
        }
        if (GloftGLMH.lastUrl.equals("BR")) {
            return 1;
        }
        return 0;
    }

    /**
     * The early return makes repeated hide events harmless. lastSoundId is read before stopSounds
     * runs and stored in savedState only after it, so showNotify knows which sound was playing at
     * suspend time.
     */
    protected final void hideNotify() {
        Countdown.resume();
        if (paused) {
            return;
        }
        paused = true;
        savedState = -1;
        int soundId = lastSoundId;
        stopSounds();
        savedState = soundId;
    }

    /**
     * The countdown is held while no scripts run. Everything after the paused check runs once per
     * suspend.
     */
    protected final void showNotify() {
        if (!BootCanvas.hasRunningScripts()) {
            Countdown.pause();
        }
        if (!paused) {
            return;
        }
        // States 1, 9, 15 and 26 keep their frame count across a resume. All other screens restart
        // their per-frame timing.
        if (state != 1 && state != 9 && state != 15 && state != 26) {
            frame = 0;
        }
        // Gameplay that was suspended mid-level goes through the loading screen. savedState is
        // copied around changeState so the remembered sound survives the switch. changeState(8)
        // from state 14 later restarts the level music from it.
        if (state == 8 && (!BootCanvas.hasRunningScripts() || !debugMode) && lineSpacing == 0 && airborne != 1 && continuesLeft < 1) {
            selectedRow = 0;
            int savedCopy = savedState;
            changeState(14);
            savedState = savedCopy;
        }
        // Resetting startTime keeps the time spent suspended out of the next frame measurement.
        startTime = System.currentTimeMillis();
        paused = false;
        // Only sound 0 is restarted here. Other remembered sounds wait for the return to gameplay.
        if (savedState == 0) {
            playSoundWithCount(0, 1);
            savedState = -1;
        }
        resetInput();
    }

    public final void paint(Graphics graphics) {
        // Dropping bckgrdImg2 resets frame for the same states as showNotify does.
        if (bckgrdImg2 != null) {
            bckgrdImg2 = null;
            if (state != 1 && state != 9 && state != 15 && state != 26) {
                frame = 0;
            }
        }
        renderScreen(graphics);
    }

    private static void renderScreen(Graphics target) {
        try {
            graphics = target;
            Entity.drawGraphics = target;
            // changeState resets frame to 0, but lastFrame is never reset after construction, so
            // it counts every rendered frame.
            ++frame;
            ++lastFrame;
            switch (state) {
                case 0: {
                    BootCanvas.loadGame();
                    break;
                }
                case 1: {
                    BootCanvas.drawStage();
                    break;
                }
                case 2: {
                    BootCanvas.drawMenu();
                    break;
                }
                case 4: {
                    BootCanvas.drawResultScreen();
                    break;
                }
                case 5: {
                    BootCanvas.drawOptions();
                    break;
                }
                case 6: 
                case 20: {
                    BootCanvas.drawTitleScreen();
                    break;
                }
                case 8: {
                    // lineSpacing counts down frames during which input is discarded before each
                    // game update. It starts at 2.
                    if (lineSpacing > 0) {
                        BootCanvas.resetInput();
                    }
                    BootCanvas.updateGame();
                    if (lineSpacing <= 0) break;
                    --lineSpacing;
                    break;
                }
                case 9: {
                    BootCanvas.finishLevel();
                    break;
                }
                case 12: 
                case 13: {
                    BootCanvas.stopSounds();
                    // Assigned directly rather than through changeState, so lastState and frame
                    // stay as they were. State 11 ends the loop in run.
                    state = 11;
                    break;
                }
                case 14: {
                    BootCanvas.drawLoading();
                    break;
                }
                case 15: {
                    BootCanvas.updateResults();
                    break;
                }
                case 17: {
                    BootCanvas.drawSaveScreen();
                    BootCanvas.updateCursor();
                    break;
                }
                case 18: {
                    BootCanvas.drawIntroScreen();
                    break;
                }
                case 21: {
                    BootCanvas.drawTextScene();
                    break;
                }
                case 23: {
                    // Hints and music both take their setting from GloftGLMH.running before the
                    // intro starts.
                    musicEnabled = hintsEnabled = GloftGLMH.running;
                    BootCanvas.changeState(18);
                    break;
                }
                case 24: {
                    BootCanvas.drawTitleScreen();
                    break;
                }
                case 26: {
                    BootCanvas.drawTitleScreen2();
                    break;
                }
                case 27: {
                    BootCanvas.drawHelpScreen();
                }
            }
            graphics = null;
            BootCanvas.advanceKeyState();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Chooses the looping track. A positive coins2 overrides the level and plays track 7.
     * Otherwise finished selects the track: 0, 3, 5 and 8 play track 1, while 1, 4, 6 and 9 play
     * track 3. 2 and 7 play track 2, and any other value falls back to track 1.
     */
    public static void advanceScreen() {
        if (coins2 > 0) {
            playSoundLoop(7);
            return;
        }
        switch (finished) {
            case 0: 
            case 3: 
            case 5: 
            case 8: {
                playSoundLoop(1);
                return;
            }
            case 1: 
            case 4: 
            case 6: 
            case 9: {
                playSoundLoop(3);
                return;
            }
            case 2: 
            case 7: {
                playSoundLoop(2);
                return;
            }
        }
        playSoundLoop(1);
    }

    /**
     * The parameter shadows the field, so BootCanvas.state still holds the previous screen until
     * the last line. All the sound choices below depend on that previous screen.
     */
    public static void changeState(int state) {
        if (state == 21) {
            textSceneKey = 0;
        }
        if (state == 9) {
            fadeCounter = 93;
            BootCanvas.stopSounds();
        } else if (state == 12 || state == 13) {
            BootCanvas.stopSounds();
            BootCanvas.playSoundWithCount(5, 1);
        } else if (state == 15) {
            BootCanvas.stopSounds();
            BootCanvas.playSoundWithCount(6, 1);
        } else if ((state == 8 || state == 21) && BootCanvas.state == 9) {
            BootCanvas.advanceScreen();
        } else if (state == 8 && lastState == 17) {
            state = 17;
        }
        if (state == 6 || state == 20) {
            titleCountdown = 280;
        }
        if (state == 6) {
            // Put the MIDlet version in place of the "X.X.X" marker
            String text = BootCanvas.getString(1, 0);
            String appProperty = ((MIDlet)BootController.game).getAppProperty("MIDlet-Version");
            int indexOf;
            // The marker is replaced in the cached text itself, so the substitution happens only
            // on the first visit. "X.X.X" is 5 characters long, and one space is added before the
            // version. For example, "Ver X.X.X" with version "1.0.2" becomes "Ver  1.0.2". A
            // missing attribute appends the text "null".
            if ((indexOf = text.indexOf("X.X.X")) != -1) {
                texts[1][0] = new StringBuffer().append(text.substring(0, indexOf)).append(" ").append(appProperty).append(text.substring(indexOf + 5)).toString();
            }
        }
        if (state == 2) {
            // Becomes 3 when the saved byte at 9 plus the value at offset 3 lies between 1 and 10.
            // Otherwise it is 0.
            level = BootCanvas.readByte(saveData, 9 + BootCanvas.readByte(saveData, 3)) != 0 && BootCanvas.readByte(saveData, 9 + BootCanvas.readByte(saveData, 3)) < 11 ? 3 : 0;
            selectedRow = 1;
            // Coming from screens 2 to 6 or 18, sound 0 starts without stopping anything first.
            // Coming from 19, 20 or 30, the music is left alone, and any other screen stops all
            // sounds first.
            switch (BootCanvas.state) {
                case 2: 
                case 3: 
                case 4: 
                case 5: 
                case 6: 
                case 18: {
                    BootCanvas.playSoundWithCount(0, 1);
                    break;
                }
                case 19: 
                case 20: 
                case 30: {
                    break;
                }
                default: {
                    BootCanvas.stopSounds();
                    BootCanvas.playSoundWithCount(0, 1);
                }
            }
        }
        if (state == 14) {
            BootCanvas.stopSounds();
        }
        if (state == 14) {
            level = 1;
        }
        if (state == 9) {
            BootCanvas.resetStats();
            backImage = null;
            backgroundImage2 = null;
        }
        loops = false;
        // Only these five states set loops.
        if (state == 21 || state == 13 || state == 12 || state == 17 || state == 16) {
            loops = true;
        }
        if (state == 8 && savedState >= 0 && BootCanvas.state == 14) {
            BootCanvas.advanceScreen();
            savedState = -1;
        }
        // Leaving the text scene while its key is still held keeps the input state, so the held
        // key carries over to the next screen.
        if (BootCanvas.state != 21 || !BootCanvas.isAnyHeld(textSceneKey)) {
            BootCanvas.resetInput();
        }
        frame = 0;
        lastState = BootCanvas.state;
        BootCanvas.state = state;
    }

    public final void run() {
        setFullScreenMode(true);
        // The loop runs until some state switches to 11, then the controller shuts down.
        while (BootCanvas.state != 11) {
            long currentTimeMillis = System.currentTimeMillis();
            // A long gap between loop passes is handled like a suspend and resume
            if (lastPause != 0L && currentTimeMillis - lastPause > 2500L) {
                hideNotify();
                showNotify();
                lastPause = 0L;
            }
            lastPause = System.currentTimeMillis();
            if (Runtime.getRuntime().freeMemory() < 200000L) {
                System.gc();
            }
            // While paused no repaint is requested. The gap check still runs on every pass.
            if (paused) continue;
            startTime = System.currentTimeMillis();
            repaint();
            try {
                Thread.sleep(10L);
            }
            catch (Exception exception) {
                // Ignore interruption while yielding through the game loop
            }
            // After the 10 ms sleep, the loop yields until 76 ms have passed since startTime,
            // which caps the rate at about 13 frames per second. A non-positive difference, such
            // as a clock step backwards, ends the wait at once.
            while (true) {
                frameTime = System.currentTimeMillis() - startTime;
                if (frameTime <= 0L || frameTime >= 76L) break;
                Thread.yield();
            }
            long now = System.currentTimeMillis();
            // Accumulates real play time in milliseconds, outside debug mode only. For example, a
            // 76 ms frame adds 76 to timers[2]. Gaps of a second or more are skipped.
            if (state != 8 || debugMode || now <= startTime || now - startTime >= 1000L) continue;
            timers[2] = (int)(timers[2] + (now - startTime));
        }
        BootController.instance.shutdown();
    }

    /**
     * Valid only inside renderScreen, because graphics is null outside a frame.
     */
    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetLevel() {
        // finished must be 0 to 10 to index levelTypes. Type 4 (levels 2 and 7) clips entities to
        // a window 240 pixels wide around the screen centre, spanning rows 210 to 300.
        if (levelTypes[finished] == 4) {
            Entity.clipEnabled = true;
            Entity.clipLeft = screenWidth / 2 - 120;
            Entity.clipRight = screenWidth / 2 + 120;
            Entity.clipTop = 210;
            Entity.clipBottom = 300;
            // The position is stored with 8 fraction bits. For example, posX 100 becomes 25600.
            playerFixedX = player.posX << 8;
        }
        scrollY = 0;
        scrollX = 0;
        displayY = 0;
        displayX = 0;
        displaySpeedX = 0;
        displaySpeedY = 0;
        cameraLocked = false;
        displayDirection = 0;
        // Called after the camera fields are zeroed, so it starts from the top-left corner.
        BootCanvas.updateCamera(cameraFlagMid);
    }
}

package SOFD;
import SellaNia.Countdown;
import SellaNia.GameListener;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that picks what to draw on each paint from screenId and keeps the shared game state in
 * static fields. The constructor registers it as the Countdown listener.
 */
final class BootCanvas extends Canvas implements Runnable, GameListener {
   static Font font;
   private static Font bgPage;
   private static Font loadSpriteB;
   private static Font enemySprite;
   private static Font itemSprite;
   public static Font[] sprites;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   public static Random random;
   public static Graphics graphics;
   public static boolean fastMode;
   static int mode;
   static int menuSelection;
   static int frameDelta;
   public static int[] actionOffsets;
   public static Image backdropImage;
   static Image cachedImage = null;
   /**
    * These start values must match the ones resetIntro restores, so the first banner run and later
    * runs behave the same.
    */
   public static int cameraX2 = -100;
   public static int cameraY2 = 80;
   public static boolean introDone = false;

   public static final int[] colorPalette = new int[]{-16711936, -16733696, -16261377, -16759862};

   public static int[] digitPositions = new int[]{73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   public static int[] buttonCoords = new int[]{64, 120, 120, 64, 176, 120, 120, 176};
   public static boolean inCombat = false;
   /**
    * updateFadeState keeps this between -41 and 0 and moves it in steps of 5. It starts at the
    * lower bound.
    */
   public static int layoutOffset = -41;
   public static int frameCounter = 0;
   public static int animSpeed = 5;
   public static int timeLimit = 60;
   public static int boardHeight = 60;
   public static int comboCount = 0;
   public static int hudY = 60;
   public static int hudWidth = 60;
   public static int lives = 0;
   public static int budget = 0;
   public static long startTime = 0L;
   private static int animTick;
   private static int menuIndex;
   private static boolean barMaxed;
   private static int curtainFrame = 0;
   private static int curtainState = 0;
   private static int curtainOffset = 5;
   public static int screenId;
   public static int lastKey2;
   public static int animTick2;
   public static long frameDuration;
   public static long elapsedTime;
   public static long elapsedTime2;
   public static int elapsed;
   public static boolean censoredFlag = false;
   public static boolean keyLocked;
   static int selectedItem = -1;
   static int cineFrame;
   static int cineCounter;
   public static int flashTimer = 120;
   public static int cursorX2 = 160;
   public static int fadeLevel = 0;
   static final int[] barFillColors = new int[]{16744192, 255, '\uff00'};
   static final int[] barEdgeColors = new int[]{16760187, 8355839, 8388479};
   public static int cursor = 0;
   static final int[] colorTable3 = new int[]{-297151236, -297479947, -582956048, -868497173, -1153907488};
   public static int playerHp;
   public static int playerMaxHp;
   public static int playerMp;
   public static int playerMaxMp;
   public static int playerLevel;
   public static int playerExp;
   public static int playerGold;
   public static int playerAttack;
   public static int playerDefense;
   public static int killCount;
   public static int stageNumber;
   public static int cursorY = 0;
   public static int gemTotal = 0;
   public static int bossHp = 0;
   public static boolean paused;
   public static int[] cameraBounds = new int[4];
   public static boolean musicOn = false;
   public static boolean upPressed;
   public static boolean downPressed;
   public static boolean leftPressed;
   public static boolean rightPressed;
   public static boolean firePressed;
   public static boolean jumpPressed;
   public static boolean leftSoftPressed;
   public static boolean rightSoftPressed;
   public static int lastKeyCode;
   public static boolean anyKeyPressed;
   public static int activeActorId = -1;
   public static int lastSelect = -1;
   public static boolean autoFire = true;
   public static int rowIndex;
   public static int colIndex = -1;
   public static int fallbackStage = -1;
   public static int nextStage;
   public static final int[] buttonMasks = new int[]{4, 12, 12, 1, 4, 4};
   public static Actor targetActor;
   public static Actor hitActor;
   static int[] scoreHistory = new int[500];
   static int lastAction = -1;
   static int actionTimer;
   static int actionStep;
   private static boolean soundOn;
   private static boolean canContinue = false;
   private static Image overlayImage;
   public static int languageIndex = 0;
   private static Font hudFont;
   public static int score;
   public static int highScore;
   public static int comboScore;
   public static int animFrame = 0;
   public static int[] itemSlots = new int[8];
   public static int itemCount;
   /**
    * The second twelve entries repeat the first twelve, so index i and i + 12 give the same score.
    */
   public static final int[] scoreTable = new int[]{500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000};
   public static boolean itemUsed;
   public static final int[] labelColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   public static final int[] highlightColors = new int[]{12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
   private static boolean blinkOn;
   static final int[] layoutFlags = new int[]{0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2};
   public static int enemyTotal;
   public static int enemyAlive = 0;
   public static boolean bossActive;
   public static boolean bossDefeated;
   public static int[] animOffsets = new int[12];
   public static int[] animFrames = new int[12];
   public static int focusIndex2 = 0;
   public static final int[] hpColors = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
   private static int hpFlashTimer;
   public static boolean hpLow;
   public static int scrollX;
   public static int jumpHeight;
   public static int difficulty = 2;
   public static boolean forceUpdate = false;
   public static boolean showMap = false;
   public static boolean showHelp = false;
   public static boolean showStatus = false;
   public static int dirtyFlag;
   public static String titleText;
   public static String helpText;
   public static int footerY;
   public static int dx;
   public static int dy;
   public static int footerHeight;
   public static int currentUnit;
   public static int hasIcon;
   public static int speedTimer;
   public static int rageTimer;
   public static int currentScene;
   public static Actor currentEntity;
   public static int[] mapTiles = new int[80];
   public static int[] actorBounds = new int[400];
   public static int actorTotal;
   public static int[] mapObjects = new int[60];
   public static int actorCount = 0;
   public static Actor[] actorList = new Actor[40];
   /**
    * Same values as labelColors.
    */
   public static final int[] gradientPalette = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   public static final int[] gradientPaletteMid = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
   public static final int[] gradientPaletteLow = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
   public static final int[] gradientPaletteHigh = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
   private static int[] jitterTable = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
   private static int[] colorTable2 = new int[]{16711680, 16777215, 11010064};
   private static Image hudImage;
   static byte[] animData = new byte[]{1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10, 11, 12, 9, 10, 11, 12, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11, 12};
   static byte[] animFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static Image bannerImage;
   private static Graphics bufferGraphics;
   private static boolean fullRedraw;
   private static int lastScore;
   private static int lastLives;
   private static int lastLevel;
   private static int lastCoins;
   public static Actor player;
   public static Actor boss;
   public static Actor auxActorA;
   public static Actor auxActorB;
   public static Actor bossActor2;
   /**
    * activeActors, bulletTimers, actorIdSlots and bufferSize are sized from this during class
    * initialisation. Assigning a new value later does not resize them.
    */
   public static int maxActors = 550;
   public static int actorSlots = 150;
   public static int enemySlots = 200;
   public static Actor[] activeActors = new Actor[maxActors];
   public static int activeActorCount;
   public static Actor[] actorPool = new Actor[actorSlots];
   public static int enemyCount;
   public static Actor[] enemyPool = new Actor[enemySlots];
   public static int enemyUsed;
   public static int[] bulletTimers = new int[maxActors];
   public static int freeSlotCount = 0;
   public static int maxCineActors = 20;
   public static Actor[] cineActors = new Actor[maxCineActors];
   public static int cineActorCount;
   public static byte[] actorIdSlots = new byte[maxActors];
   static short[] deadActorIds = new short[20];
   public static byte[] levelData3;
   private static String[] labels = new String[]{"/3", "/14", "/15", "/16", "/17"};
   private static int[] keyBindings = new int[52];
   public static short[][] stageLayout = new short[10][30];
   public static short[] recycledIds;
   public static int recycledIdCount;
   public static short[] rowLimits = new short[10];
   private static boolean pendingReload;
   private static boolean returnToMenu;
   public static int creditScroll;
   public static int creditIndex;
   public static int creditHeight;
   public static int creditWidth;
   private static byte[] mapLayer0;
   private static byte[] mapLayer1;
   private static byte[] mapLayer2;
   private static byte[] bottomTileIndex;
   private static byte[] bottomTileFlags;
   private static byte[] mapLayer5;
   private static byte[] mapLayer6;
   private static byte[] bottomTileIndexB;
   private static byte[] bottomTileFlagsB;
   public static int baseWidth;
   public static int loadedSlot;
   public static int baseHeight;
   public static int heightA;
   private static final String[] resourceNames = new String[]{"/3", "/3", "/14", "/15", "/14", "/17"};
   static int[] fadeTable;
   public static int[][] levelData;
   private static String[][] textTable;
   public static final int[] colorTable = new int[]{34, 60, 72, 73, 76, 74};
   public static String resourcePath;
   public static boolean isLoaded = false;
   private static String errorText;
   private static InputStream resourceStream;
   private static int frameTick;
   private static short cursorSpeed;
   private static int[] blockOffsets;
   private static short blockCount;
   private static short[] blockStarts;
   private static int currentBlock;
   private static byte[] packedData;
   static byte[] decodedData;
   static int decodeIndex;
   static long lastTimestamp;
   static long nextTimestamp;
   static byte[] outputBuffer;
   static int inputPos;
   private static short[] jumpTable;
   private static int currentMenu = 0;
   public static int bonusKind;
   private static byte[][] levelData2 = new byte[][]{{3, 2, 8, 9, 10, 11}, {3, 14, 9, 11}, {3, 2, 8, 9, 10, 11}};
   static int bonusCount;
   static boolean cursorLeft;
   public static byte[][][] actionScripts;
   public static short[] actionIds;
   public static short[] actionTimers;
   public static int[][] scriptPositions;
   public static boolean fogEnabled;
   public static boolean flipX;
   public static boolean confirmed = true;
   public static boolean animDone = false;
   public static int focusIndex = -1;
   public static int bonusParamB = 0;
   public static int bonusTarget;
   public static int[] activeIds = new int[3];
   public static byte[] activeStates = new byte[3];
   public static boolean hasFourthUnit = true;
   static final int[] gotoOffsets = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
   static int arrowFrame = 0;
   static boolean arrowActive = false;
   static boolean arrowDone = false;
   static int arrowTargetX = 0;
   static int arrowTargetY = 0;
   static final int[] hitMasks = new int[]{327712, 4112, 8256, 16388, 33024};
   static final int[] arrowFrames = new int[]{25, 22, 28, 31, 19};
   static boolean cheatPending;
   /**
    * With maxActors at 550 this is 1065 + 550 + 64 = 1679 bytes.
    */
   static final int bufferSize = 1065 + maxActors + 64;
   static byte[] bufferData = new byte[bufferSize];
   public static boolean saveLoaded = false;
   static int keysPrev;
   static int keysDown;
   static int keysHeld;
   static int keysHeldPrev;
   static int holdFrames;
   static int keysUpPrev;
   static int fxLevel;
   static int fxTimer;
   static int fxCount;
   static int cheatIndex = 0;
   static boolean cheatDone = false;
   static final int[] cheatSequence = new int[]{2, 1, 1, 32};
   static short[] accentValues = new short[30];
   static byte[] accentKinds = new byte[30];
   static short[] accentOffsets = new short[30];
   static byte[] accentFlags = new byte[30];
   static byte[] accentLayers = new byte[30];
   static boolean accentOn = false;
   static int accentSlots = 20;
   static boolean accentHidden = false;
   static boolean accentLocked = false;
   static int accentCount;
   static boolean accentPaused = false;
   static final int[] accentSeeds = new int[]{-1996488705, -1426063361};
   public static final int[] accentMasks = new int[]{-1428431909, -1145324613, 2004318071};
   public static int menuX = 70;
   public static int menuY = 70;
   public static int menuScroll = 0;
   public static int menuWidth = 180;
   public static int[] menuColors = new int[]{872414976, 1728052992, -1711276288};
   public static int fadeCounter = 0;
   public static int bitCount = 0;
   public static int introTimer = 0;
   private static int menuSeed = 0;
   private static boolean hasCheat = false;
   public static int cursorRow = 10;
   public static final int[] levelThresholds = new int[]{0, 2, 5, 7, 10, 13};
   public static int creditsEarned;
   public static final byte[] menuData = new byte[]{-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2};
   public static final byte[][] menuLayouts = new byte[][]{{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}};
   private static final byte[][] menuMasks = new byte[][]{{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14, -9, -3, -2,
         10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
         {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
         -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
         {-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24, -4,
         37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
         {-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22, 4,
         33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6}};
   private static int clockTicks = 0;
   private static int clockPhase = 0;
   private static int clockDivider = 2;
   private static boolean clockRunning;
   private static int clockValue;
   private static Player musicPlayer;
   public static boolean musicReady = true;
   private static int currentSound;
   private static int loopCounter = -1;
   private static int pendingCommand;
   private static int midiLimit;
   private static byte[][] soundData = new byte[10][];
   public static Image[] frameImages;

   static {
      int[] titleColors = new int[]{16724804, 3453695};
      String[] hitLabels = new String[]{"Power", "COMBO", "CRITICAL", "MAGIC"};
      int[] enemyIds = new int[]{0, 3, 4, 5, 6, 8, 9, 14, -1, -1, -1, -1, 15, 20, -1, -1, 21, 22, 23, 26, 27, 28, 29, 32, -1, -1,
            35, 37, -1, -1, -1, -1, 38, 43, -1, -1, 44, 46, 47, 47, 48, 48, 49, 52, -1, -1, -1, -1, -1, -1, -1, -1};
      int[] shadeColors = new int[]{-1441722095, -1155390942, -869059789, -582728636};
      int[] glowColors = new int[]{16317688, 16317688, 16317504, 16294936, 16252928};
      int[] tierSteps = new int[]{0, 4, 8, 13};
      short[] rowStarts = new short[]{2, 19, 36, 53, 70, 87, 104, 121, 138, 155, 172, 176};
      short[] pointCoords = new short[]{34, 15, 76, 73, 147, 86, 165, 29, 218, 93, 117, 153, 36, 127, 58, 196, 184, 213, 208, 156, 48,
            300, 135, 273};
      byte[] stripeWidths = new byte[]{40, 4, 40, 4, 40, 4, 40, 4};
      (new String[1])[0] = "/3";
      byte[] blinkSteps = new byte[]{3, 5, 7, 8, 10};
      midiLimit = 10;
      byte[][] buttonRects = new byte[][]{{44, 107, 68, 107, 26}, {34, 93, 52, 93, 26}};
   }

   /**
    * The Random is seeded from the clock, so sequences differ between runs. The Countdown duration
    * is set only after the listener is registered.
    */
   BootCanvas() {
      int[] toggleValues = new int[]{0, 1};
      this.setFullScreenMode(true);
      keyLocked = false;
      random = new Random(System.currentTimeMillis());
      screenId = 0;
      lastKey2 = -1;
      animTick2 = 0;
      Countdown.setListener(this);
      Countdown.setDuration(15);
   }

   public final void paint(Graphics g) {
      // The cached image reference is dropped on every paint, before the frame is drawn.
      if (cachedImage != null) {
         cachedImage = null;
      }

      this.renderFrame(g);
   }

   /**
    * Runs one frame: derives the timing values, draws the screen selected by screenId, then reads
    * input. Unknown screen ids draw nothing but still read input.
    */
   private void renderFrame(Graphics g) {
      try {
         graphics = g;
         ++animTick2;
         // Capping at 35 stops one late frame from advancing timers by more than 35.
         frameDelta = Math.min(elapsed, 35);
         // mode is 1 only when frameDelta is at least 27. For example, 26 gives 34 / 35 = 0 and 27
         // gives 35 / 35 = 1.
         mode = (frameDelta + 8) / 35;
         mode = Math.min(mode, 1);
         // This is frameDelta as a fraction of 35 scaled to 0..256. For example, 35 gives 256 and
         // 17 gives 4352 / 35 = 124.
         menuSelection = (frameDelta << 8) / 35;
         switch(screenId) {
         case 0:
            initGame();
            break;
         case 1:
            loadResources();
            break;
         case 2:
            drawMenuScreen();
            break;
         case 5:
            drawLevelSelect();
            break;
         case 6:
         case 20:
            paintMenu();
            break;
         case 8:
            Actor.graphics = graphics;
            updateGame();
            g.setColor(0);
            // After the game frame, the top pixel row is painted black.
            g.fillRect(0, 0, 240, 1);
            break;
         case 9:
            updateIntro();
            break;
         case 12:
            drawTitleScreen();
            break;
         case 14:
            // The countdown is resumed before the result screen is drawn.
            Countdown.resume();
            drawResultScreen();
            // The clip is reset to the full 240x320 screen, because drawResultScreen may leave a
            // narrower one.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 1);
            break;
         case 15:
            paintTransition();
            // The curtain is drawn only once scrollX has reached jumpHeight exactly.
            if (scrollX == jumpHeight) {
               drawCurtain();
            }
            break;
         case 18:
            drawSplash();
            drawIntroBanner(220, g);
            break;
         case 19:
            updateMenu();
            break;
         case 23:
            startGame();
            break;
         case 30:
            initGame2();
            break;
         case 31:
            updateUpgradeScreen();
            break;
         case 32:
            drawBarMenu(menuIndex);
            break;
         case 33:
            drawIntroScreen();
            break;
         default:
            break;
         }

         // The shared Graphics is cleared once the screen has drawn. Input is read after drawing,
         // so key changes show up on the next frame.
         graphics = null;
         updateInput();
      } catch (Exception e) {
         e.printStackTrace();
      }

      fastMode = true;
   }

   /**
    * This re-arms the banner only when it is not already running. A running slide is never
    * restarted from here.
    */
   private static void resetIntro() {
      if (!introDone) {
         cameraX2 = -100;
         cameraY2 = 80;
         introDone = true;
      }

   }

   // Slides the four banner lines in, holds them, then slides them out to the right.
   private static void drawIntroBanner(int y, Graphics g) {
      // The banner slides right 4 px per call from -100 to 120, which takes 55 calls. It then
      // holds while cameraY2 counts from 80 to -1, which takes 81 calls. Finally it slides on to
      // 340, another 55 calls.
      if (introDone && cameraX2 < 340) {
         if (cameraX2 < 120) {
            cameraX2 += 4;
         } else if (cameraY2 < 0) {
            cameraX2 += 4;
         } else {
            --cameraY2;
         }

         g.setClip(0, 0, 240, 320);
         font.paletteIndex = 0;
         // Anchor 17 is Graphics.HCENTER | TOP, so cameraX2 is the centre of each line. The four
         // text ids 118 to 121 are drawn 15 px apart.
         font.drawString(g, getText(languageIndex, 118), cameraX2, y, 17);
         font.drawString(g, getText(languageIndex, 119), cameraX2, y + 15, 17);
         font.drawString(g, getText(languageIndex, 120), cameraX2, y + 30, 17);
         font.drawString(g, getText(languageIndex, 121), cameraX2, y + 45, 17);
         // introDone stays true while the banner is still moving. Once cameraX2 reaches 340 it
         // becomes false, and only resetIntro can start the banner again.
         introDone = true;
      } else {
         introDone = false;
      }

   }

   private static void updateFadeState() {
      // Player states 11, 16 to 33 and 38 to 51 count as combat. forceUpdate also counts once and
      // is then cleared.
      if (player.state != 11 && (player.state < 16 || player.state > 33) && (player.state < 38 || player.state > 51) && !forceUpdate) {
         inCombat = false;
      } else {
         inCombat = true;
         // In combat the idle timer is reset, so the hide delay starts again after combat ends.
         frameCounter = 0;
         forceUpdate = false;
      }

      // Moving up by 5 from -41 takes nine calls, and the last step is clamped from 4 to 0.
      if (inCombat && layoutOffset < 0) {
         layoutOffset += 5;
         if (layoutOffset > 0) {
            layoutOffset = 0;
         }
      }

      // At -41 the timer stops counting, so frameCounter holds its value until combat starts
      // again.
      if (!inCombat && layoutOffset > -41) {
         frameCounter += frameDelta;
         // The counter adds frameDelta, which is at most 35 per call. At that cap, 4000 is about
         // 115 calls before the offset starts moving back.
         if (frameCounter < 4000) {
            if (layoutOffset < 0) {
               layoutOffset += 5;
               if (layoutOffset > 0) {
                  layoutOffset = 0;
               }
            }
         } else {
            // Moving down by 5 from 0 takes nine calls, and the last step is clamped from -45 to
            // -41.
            layoutOffset += -5;
         }

         if (layoutOffset < -41) {
            layoutOffset = -41;
         }
      }

   }

   // Draws each digit as a sprite frame; right-aligned at x unless leftAligned is set.
   private static int drawNumber(int value, int x, int y, boolean leftAligned) {
      // Every digit is 6 px wide. The return value is the width drawn, for example 18 for 123.
      // Right-aligned at x = 100, 123 starts at 82.
      String text = value + "";
      int length = text.length();
      int offset = 0;
      if (!leftAligned) {
         x -= 6 * length;
      }

      for(int index = 0; index < length; ++index) {
         // Subtracting '0' (48) gives the digit value, and frame 2 + digit of sprites[33] is its
         // image.
         int digit = text.charAt(index) - 48;
         sprites[33].drawFrame(graphics, 2 + digit, offset + x, y, 0, 0, 0);
         offset += 6;
      }

      return offset;
   }

   /**
    * Height comes before width in the arguments. The method fills the border colour, then the
    * inner colour inset by 1 px, then draws border-coloured vertical lines every animSpeed pixels.
    */
   private static void drawProgressBar2(int borderColor, int fillColor, int x, int y, int height, int width) {
      setDrawColor(borderColor);
      fillRect(x, y, width * 60 / 60, height);
      setDrawColor(fillColor);
      fillRect(x + 1, y + 1, width * 60 / 60 - 2, height - 2);
      setDrawColor(borderColor);
      if (width > 0) {
         // For a width of 60 with animSpeed 5, the loop runs to 58 / 5 = 11, so it draws 12 lines
         // at x, x + 5, ... x + 55. A width of zero or less draws no lines.
         for(int step = 0; step <= (width * 60 / 60 - 2) / animSpeed; ++step) {
            drawLine(x + step * animSpeed, y, x + step * animSpeed, y + height - 1);
         }
      }

   }

}

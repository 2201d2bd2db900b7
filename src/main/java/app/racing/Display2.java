package app.racing;

import SellaNia.GloftGLMH;

import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly all state is static, so every instance of this canvas reads and writes the same fields.
 * Only updatesThisFrame belongs to each instance.
 */
public final class Display2 extends Canvas implements Runnable, ScreenLayout {
    // Music (MIDI) playback state
    static int pendingMusic = -1;
    static int pendingMusicLoops = 0;
    static final int[] LEVEL_TIMES = {
            27000, 35000, 31000, 39000, 53000,
            59000, 5000, 5000, 300, 4000
    };
    static Player[] midiPlayers = new Player[10];
    static byte[][] soundData = new byte[10][];
    static int[] musicLoops = new int[10];
    static long[] soundStartTimes = new long[10];
    static int currentMusic;
    static boolean menuActive;
    // sound effect manager: use wav
    static Player[] wavPlayers;
    static byte[][] clips;
    static int[] clipLoops;
    static long[] clipTimes;
    static int currentSfx;
    static String statusText;
    static long startTime;
    static int difficulty;
    static final int[][] carList;
    static final int[] trackDataIds;
    static int[] itemOffsets;
    static byte[] levelBytes;
    static byte[][] cellKinds;
    static int[][] gridValues;
    static int[][] pointYs;
    static short[][] eventRewards;
    static short[][] rewardSteps;
    static int[][] mapRows;
    static int[][] bonusTable;
    static int hudMode;
    static final int[][] bankInfo;
    static final int bankCount;
    static boolean[] flags;
    static boolean allSolved;
    static final byte[][][] animationData;
    static final int[] bounds;
    static final int[] skyColors;
    static final int[] groundColors;
    static final int[] mainMenuItems;
    static final int[] languageItems;
    static final int[] yesNoItems;
    static final int[] pauseItems;
    static final int[] racePauseItemsB;
    static final int[] racePauseItemsA;
    static final int[] optionItems;
    static int softKeyHeight;
    static int frameDelta;
    int updatesThisFrame;
    static int[] lineWidths;
    static int maxLives;
    static int fovDegrees;
    static int menuIndex;
    static int gameState;
    static int phase;
    static int prevPhase;
    static int confirmPhase;
    static int prevState;
    static int lastScreen;
    static int confirmState;
    static int repaintDelay;
    static boolean blinkOn;
    static boolean flagD;
    static byte[] fittedUpgradeA;
    static byte[] fittedUpgradeB;
    static byte[] carStates;
    static byte[] upgradeStatesA;
    static byte[] upgradeStatesB;
    static int eventMoney;
    static int money;
    static int totalEarned;
    static int chargeAmount;
    static int currentValue;
    static int raceBonus;
    static int tipTextId;
    static int[] animFrames2;
    static Graphics screenGraphics;
    static Graphics3D graphics3D;
    static Camera camera;
    static Transform cameraTransform;
    static Background background;
    static RacerCar player;
    static RacerCar[] aiCars;
    static RacerCar[] trafficCars;
    static RacerCar boss;
    static int raceHits;
    static int spawnTimer;
    static long rivalTimer;
    static int camSideSlip;
    static int cameraYaw;
    static int camX;
    static int camY;
    static int camZ;
    static int camDistance;
    static int camRollLift;
    static int bumpMeter;
    static int camShakeZ;
    static int bumpSteps;
    static int bumpStepsTotal;
    static int shakeSign;
    static Image backgroundImage;
    static Graphics bufferGraphics;
    static long elapsedMillis;
    static int shakeFrames;
    static long frameStartTime;
    static long lastNoticeTime;
    static long paintCount;
    static long idleMillis;
    static long elapsedTime;
    static long resumeTime;
    static Sprite2 font;
    static Sprite2 smallFont;
    static Sprite2 bulletSprite;
    static Sprite2 bodyFont;
    static Sprite2 arrowSprites;
    static Image cursorImage;
    static Image backgroundImage2;
    static Sprite2 actors[];
    static Sprite2 itemSprites[];
    static int softKeyLeft;
    static int softKeyRight;
    static int menuCursor;
    static int menuItemCount;
    static int backdropMode;
    static int headerTextId;
    static int alignFlags;
    static int itemX;
    static int menuTop;
    static int rowPitch;
    static int menuHeight;
    public static Sprite2 currentFont;
    static int frameCount;
    static int animPhase2;
    static long totalFrameTime;
    static int frameNumber;
    static int animTick;
    static int sequenceStep;
    static boolean advanceState;
    static short[] glyphWidths;
    static byte[] glyphData;
    static int languageIndex;
    static boolean languageDefaulted;
    static boolean needsClear;
    static boolean needsBgClear;
    static boolean fullScreen;
    static int clipX;
    static int clipY;
    static int bannerHeight;
    static int screenWidth;
    static int screenHeight;
    static boolean musicOn;
    static boolean sfxOn;
    static boolean showKmh;
    static boolean bossActive;
    static int[] menuItems;
    static int[] itemSuffixIds;
    static byte[] inputBuffer;
    static int footerHeight;
    static int hitRadius;
    static boolean gamePaused;
    static int inputCooldown;
    static boolean resumePending;
    static boolean dirty2;
    static boolean aimEnabled;
    static int lineCount;
    static int carIndex;
    static int[] itemTargetX;
    static int[] itemSlideX;
    static Sprite2 backgroundImage4;
    static Sprite2 backdrop;
    static Image backgroundImage3;
    static Sprite2 miscSprite;
    static Sprite2 arrowImage;
    static Level level;
    static Sprite2[] carModels;
    static byte[] fontData;
    static int viewTop;
    static int bottomMargin;
    static int viewHeight;
    static String versionText;
    static int paintTick;
    static boolean soundDue;
    static int soundTicks;
    static int offsetY;
    static byte[] messageBytes;
    static byte joystickAxis;
    static byte messageLines;
    static int maxPlayers;
    static int[] optionValues;
    static int[] optionLimits;
    static int raceReward;
    static int bonus;
    static int cameraX2;
    static int screenOffsetY;
    static int cursorX;
    static int eventSpent;
    static int hits;
    static boolean jumpPressed;
    static int currentPiece;
    static int selectedSlot;
    static int lastSelectedIndex;
    static RacerCar activeCar;
    static int camFollowDistance;
    static long cameraTime;
    static int frameCounter;
    static Image background2;
    static final int[] highlightColors;
    static int focusSlot;
    static TrackTrigger[] triggers;
    static boolean gameOver;
    static int introPoint;
    static int introNextPoint;
    static int introX;
    static int introY;
    static int introHeight;
    static int introTargetX;
    static int introTargetY;
    static int introTargetAngle;
    static int introStep;
    static boolean introMoving;
    static byte musicTrack;
    static int comboMode;
    static int garageScreen;
    static int hudIcon;
    static int heldKeys;
    static int inputBits;
    static int lastHeldKeys;
    private static int keysDown;
    private static int keysUp;
    //variaveis do arquivo
    static int checkpointIndex;
    static int[] checkpointX;
    static byte[][] checkpointData;
    static InputStream resourceStream;
    static int streamPos;
    //variaveis do filesystem
    static byte[] dataBuffer;
    static int dataPos;
    static byte[] dataBuffer2;
    static int fileLength;
    static Sprite2 hudSprite;
    static Sprite2 cursorSprite;
    static Sprite2 gaugeSprites;
    static byte animIndex;
    static String bannerText;
    static long bannerDuration;
    static long bannerElapsed;
    static int bannerId;
    static int bannerY;
    static int creditsTimer;
    static int creditsIndex;
    static int bonusTimer;
    static int bestTime;
    static int activeBank;
    static int bossPhase;
    static int bossTimer;
    static int activeStage;
    static byte buttonState;
    static byte blinkPhase;
    static byte litCount;
    static byte highestStage;
    static short[][] collisionMap;
    static int routeStep;
    static int bobOffset;
    static int bobDelta;
    static long elapsedMillis2;
    static int clipBottom;
    static int pieceRow;
    static int cellRow;
    static int cellCol;
    static int hudY2;
    static int[] sceneScript;
    static String subtitleText;
    static long subtitleTime;
    static String messageText;
    static long messageTime;
    static int hudW;
    static int hudH;
    static boolean aiEnabled;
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
    static ParticleEmitter carModel;
    static Sprite2 mapSprite;
    static int boostLevel;
    static boolean boostReady;
    static int[] raceStats;
    // offsets and sizes of the blocks in the saved record
    static final int LEVEL_COUNT;
    static final int SCORE_OFFSET;
    static final int TIME_OFFSET;
    static final int LEVEL_STATE_OFFSET;
    static final int LEVEL_STATE_SIZE;
    static final int LEVEL_FLAG_OFFSET;
    static final int LEVEL_FLAG_SIZE;
    static final int GRID_OFFSET;
    static final int GRID_SIZE;
    static final int OPTIONS_OFFSET;
    static final int SOUND_OFFSET;
    static final int LEVEL_BEST_OFFSET;
    static final int LEVEL_BEST_SIZE;
    static final int UNLOCK_OFFSET;
    static final int EXTRA_OFFSET;
    static final int STAGE_OFFSET;
    static final int STAGE_SIZE;
    static final int STAGE_FLAG_OFFSET;
    static final int STAGE_FLAG_SIZE;
    static final int RECORD_END;
    static final int RECORD_SIZE;
    static boolean languagePending;
    static int shakeCountdown;
    public static int cameraPosX;
    public static int cameraPosY;
    public static int cameraPosZ;
    public static int focalLength;
    public static int viewDirX;
    public static int viewDirY;
    public static int viewDirZ;
    public static int sideDirX;
    public static int sideDirY;
    public static int sideDirZ;
    public static int upDirX;
    public static int upDirY;
    public static int upDirZ;
    public static int planeWidth;
    public static int planeHeight;
    public static int projWidth;
    public static int projHeight;
    static int creditLine;
    static int creditY;
    static int screenBuffers[][];
    static int graphSize;
    static int[][] effectTable;
    static int activeSound;
    static int queuedSound;
    static int edgeIndex;
    static boolean edgeActive;
    static long edgeTimer;
    static boolean cheatEnabled;
    static byte inputMode;
    static byte aimDir;
    static int inputCodes[];
    static boolean[] inputHeld;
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
    /** Per car slot: the paint colours that can be chosen. */
    static final int[][] paintColors;
    static final int previewDistances[];
    static int carParts[][];
    static int carStats[][];
    static int pendingCost;
    static final int[] statLabelsKmh;
    static final int[] statLabelsMph;
    static final int garageMenuItems[];
    static final int garageMenuItemsShort[];
    static int paintIndex;
    static int selectedCar;
    static int garageCursor;
    static int savedCarIndex;
    static int savedPaint;
    static int categoryIndex;
    static int cursorIndex;
    static int savedUpgradeA;
    static int savedUpgradeB;
    static final int[] categoryIds;
    static short affordableCount;
    static short upgradeCountA;
    static short upgradeTableA[][];
    static short upgradeCountB;
    static short upgradeTableB[][];
    static short[] ambientLight;
    static byte colorChannel;
    static short[] lightLevels;
    static int cellX;
    static int t1;
    static int t2;
    static Sprite2 cellSprite;
    static byte cellFlags;
    static int previewAngle;
    static byte[] carPaints;
    static Image2D skyTexture;
    static Image2D groundTexture;
    static Image2D[] frameImages;
    static Sprite2 bodyTexture;
    static Sprite2 wheelTexture;
    static Sprite2[] carTextures;
    static int captionOffset;
    static int timerBorderColor;
    static int timerFillColor;
    static int timerTextColor;
    static long timerStart;
    static long pausedTotal;
    static long pauseStart;
    static String bannerText2;
    static int boostGauge;
    static int boostGaugeMax;
    static Sprite2 carImage;
    static int crashes;
    static int creditBottom;
    static int lineHeight;
    static int eventTag;
    static int hazardTag;
    static int progressLevel;
    static int progressPercent;
    static int highlightHeight;
    static int inputLock;
    static int maxScore;
    static int nearMisses;
    static int achievementTimer;
    static boolean inPaint;
    static int resultScroll;
    static int scrollOffset;
    static int lastTarget;
    static boolean stageMenuOpened;
    static int bonusLevel;
    // Track reads routeIndex and stuckFlag before drawing the finish marker, and sets aiTimer when
    // a jump starts. Nothing in this class assigns the first two.
    static int routeIndex;
    static boolean stuckFlag;
    static int aiTimer;


	static {
		// wavPlayers, clips, clipLoops and clipTimes are parallel arrays of six slots.
		wavPlayers = new Player[6];
		clips = new byte[6][];
		clipLoops = new int[6];
		clipTimes = new long[6];
		statusText = "";
		startTime = 0L;
		difficulty = 2;
		// Ten rows. Their count sizes fittedUpgradeA, fittedUpgradeB, carStates, carPaints and the
		// per-level record blocks. paintColors and previewDistances also list ten rows, but by hand,
		// so they must be kept the same length. The second and third columns rise row by row from
		// 0.
		carList = new int[][] { { 5, 0, 0, 194 }, { 13, 15000, 12000, 202 }, { 8, 32000, 15000, 197 },
				{ 4, 50000, 19000, 193 }, { 11, 70000, 26000, 200 }, { 7, 110000, 31000, 196 },
				{ 9, 155000, 36000, 198 }, { 6, 200000, 40000, 195 }, { 12, 250000, 47000, 201 },
				{ 10, 300000, 60000, 199 } };
		trackDataIds = new int[] { 0, 1, 2, 3, 4 };
		bankInfo = new int[][] { { 2, 0, 0, 1, 0, 0, 3 }, { 2, 2, 0, 1, 1, 0, 5 }, { 2, 4, 0, 1, 1, 0, 4 },
				{ 2, 6, 0, 1, 1, 0, 6 }, { 2, 8, 0, 1, 1, 0, 7 } };
		// Taken from trackDataIds, not bankInfo. bankInfo and the five track tables also have five
		// rows, but only trackDataIds' length is read. It must be assigned before flags,
		// inputHeld and the stage blocks are sized; Java rejects reading a blank final before
		// assignment.
		bankCount = trackDataIds.length;
		flags = new boolean[bankCount];
		allSolved = false;
		animationData = new byte[][][] { { { 10, 1 }, { 29, 1 }, { 7, 3 } },
				{ { 28, 2 }, { 29, 4 }, { 30, 3 }, { 31, 0 }, { 32, 0 } },
				{ { 28, 1 }, { 29, 1 }, { 30, 3 }, { 27, 4 } }, { { 27, 1 }, { 29, 2 }, { 28, 4 }, { 30, 0 } },
				{ { 3, 3 }, { 26, 2 } } };
		bounds = new int[] { 6, 20, 6, 20, 6, 50, 6, 50, 6, 50 };
		skyColors = new int[] { 101873, 1838101, 919093, 32, 46 };
		groundColors = new int[] { 14398601, 0, 0, 0, 0 };
		mainMenuItems = new int[] { 370, 369, 21, 22, 23, 24, 25 };
		languageItems = new int[] { 5, 6, 7, 8, 9, 10 };
		yesNoItems = new int[] { 0, 1 };
		// Same contents as racePauseItemsA and racePauseItemsB, but each is a separate array, so
		// writing to one leaves the other two unchanged.
		pauseItems = new int[] { 370, 253, 23, 258 };
		racePauseItemsB = new int[] { 370, 253, 23, 258 };
		racePauseItemsA = new int[] { 370, 253, 23, 258 };
		optionItems = new int[] { 26, 27, 31 };
		frameDelta = 0;
		lineWidths = new int[5];
		maxLives = 7;
		fovDegrees = 20;
		// Index fields like these start at -1, which is outside any array index, unlike the 0 used
		// for counters.
		menuIndex = -1;
		gameState = -1;
		phase = -1;
		prevPhase = 0;
		blinkOn = false;
		flagD = false;
		fittedUpgradeA = new byte[carList.length];
		fittedUpgradeB = new byte[carList.length];
		carStates = new byte[carList.length];
		// Fixed at 10. That matches carList.length today but is not derived from it.
		upgradeStatesA = new byte[10];
		upgradeStatesB = new byte[10];
		tipTextId = -1;
		animFrames2 = new int[] { -1, 3, 4, 3, -1, 5, 6, 5 };
		screenGraphics = null;
		graphics3D = null;
		shakeSign = 1;
		actors = null;
		itemSprites = null;
		currentFont = null;
		frameCount = 0;
		totalFrameTime = 0L;
		animTick = 0;
		languageIndex = -1;
		musicOn = false;
		sfxOn = false;
		showKmh = false;
		bossActive = false;
		footerHeight = 0;
		inPaint = false;
		lineCount = 0;
		soundDue = false;
		soundTicks = 0;
		offsetY = 0;
		maxPlayers = 3;
		// Three entries, matching maxPlayers = 3.
		optionValues = new int[] { 600, 600, 600 };
		raceReward = 0;
		bonus = 0;
		cameraX2 = 0;
		screenOffsetY = 0;
		cursorX = 0;
		eventSpent = 0;
		hits = 0;
		jumpPressed = false;
		currentPiece = -1;
		selectedSlot = -1;
		lastSelectedIndex = -1;
		activeCar = null;
		camFollowDistance = 800;
		cameraTime = 0L;
		frameCounter = 0;
		background2 = null;
		// Red, yellow and green as 0xRRGGBB.
		highlightColors = new int[] { 0xFF0000, 0xFFFF00, 0x00FF00 };
		focusSlot = -1;
		gameOver = false;
		introMoving = false;
		musicTrack = -1;
		comboMode = 0;
		hudIcon = -1;
		heldKeys = 0;
		dataBuffer2 = null;
		bannerText = "";
		bannerDuration = -1L;
		bannerElapsed = 0L;
		bannerId = -1;
		bannerY = 0;
		creditsTimer = 0;
		creditsIndex = 0;
		bonusTimer = 0;
		bestTime = 0;
		bossPhase = -1;
		bossTimer = -1;
		buttonState = 0;
		blinkPhase = 0;
		litCount = 0;
		highestStage = 0;
		routeStep = 0;
		bobOffset = 0;
		bobDelta = 1;
		subtitleText = "";
		subtitleTime = 0L;
		messageText = "";
		messageTime = 0L;
		hudW = -1;
		hudH = -1;
		aiEnabled = false;
		difficultyStep = 1;
		carFlags = new byte[] { 2, 2, 2, 2 };
		// Four values spaced 16384 apart, one per car. carFlags, carPos and ammoSlots also have
		// four entries.
		carAngles = new int[] { 0, -16384, -32768, -49152 };
		originX = 0;
		carPos = new int[][] { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
		ammoSlots = new int[] { 0, 0, 0, 0 };
		gridX = 0;
		gridY = 0;
		cloudCount = 0;
		alertDistance = 250;
		carsReady = false;
		groundVisible = true;
		carModel = null;
		boostLevel = 0;
		boostReady = false;
		raceStats = new int[23];
		// Each offset below is the previous offset plus that block's size, so changing the length
		// of carList or trackDataIds moves every later block. With 10 levels and bankCount 5,
		// the blocks start at: score 24, time 34, level state 44, level flags 54, grid 64 (120
		// bytes), options 184, sound 185, level best 186, unlock 196, extra 197, stage 198, stage
		// flags 203. The record ends at 208.
		LEVEL_COUNT = carList.length;
		// The first 14 + LEVEL_COUNT bytes come before the score block. The score and time blocks
		// are 10 bytes each, as literals rather than values derived from LEVEL_COUNT.
		SCORE_OFFSET = 14 + LEVEL_COUNT;
		TIME_OFFSET = SCORE_OFFSET + 10;
		LEVEL_STATE_OFFSET = TIME_OFFSET + 10;
		LEVEL_STATE_SIZE = carList.length;
		LEVEL_FLAG_OFFSET = LEVEL_STATE_OFFSET + LEVEL_STATE_SIZE;
		LEVEL_FLAG_SIZE = carList.length;
		GRID_OFFSET = LEVEL_FLAG_OFFSET + LEVEL_FLAG_SIZE;
		// 12 * 5 * 2 = 120 bytes with the current five trackDataIds entries.
		GRID_SIZE = 12 * bankCount * 2;
		OPTIONS_OFFSET = GRID_OFFSET + GRID_SIZE;
		SOUND_OFFSET = OPTIONS_OFFSET + 1;
		LEVEL_BEST_OFFSET = SOUND_OFFSET + 1;
		LEVEL_BEST_SIZE = carList.length;
		UNLOCK_OFFSET = LEVEL_BEST_OFFSET + LEVEL_BEST_SIZE;
		EXTRA_OFFSET = UNLOCK_OFFSET + 1;
		STAGE_OFFSET = EXTRA_OFFSET + 1;
		STAGE_SIZE = bankCount;
		STAGE_FLAG_OFFSET = STAGE_OFFSET + STAGE_SIZE;
		STAGE_FLAG_SIZE = bankCount;
		RECORD_END = STAGE_FLAG_OFFSET + STAGE_FLAG_SIZE;
		// Equals RECORD_END, 208 bytes, with nothing added after the last block.
		RECORD_SIZE = RECORD_END + 0;
		languagePending = false;
		shakeCountdown = -1;
		achievementTimer = 0;
		screenBuffers = new int[][] { { 0, 1, 0, 42, 41, 30, 0 }, { 0, 2, 1, -1, -1, -1, -1 },
				{ 0, 3, 2, -1, -1, -1, -1 }, { 0, 4, 3, -1, -1, -1, -1 }, { 0, 5, 4, -1, -1, -1, -1 },
				{ 0, 6, 5, -1, -1, -1, -1 }, { 0, 7, 6, 35, -1, -1, -1 }, { 1, 0, 7, -1, -1, -1, -1 },
				{ 1, 1, 8, -1, -1, -1, -1 }, { 1, 2, 9, -1, -1, -1, -1 }, { 1, 3, 10, -1, -1, -1, -1 },
				{ 1, 4, 11, -1, -1, -1, -1 }, { 1, 5, 12, -1, -1, -1, -1 }, { 1, 6, 13, 36, -1, -1, -1 },
				{ 2, 0, 14, -1, -1, -1, -1 }, { 2, 1, 19, -1, -1, -1, -1 }, { 2, 2, 16, -1, -1, -1, -1 },
				{ 2, 3, 17, -1, -1, -1, -1 }, { 2, 4, 18, -1, -1, -1, -1 }, { 2, 5, 15, -1, -1, -1, -1 },
				{ 2, 6, 20, 37, -1, -1, -1 }, { 3, 0, 21, -1, -1, -1, -1 }, { 3, 1, 22, -1, -1, -1, -1 },
				{ 3, 2, 23, -1, -1, -1, -1 }, { 3, 3, 24, -1, -1, -1, -1 }, { 3, 4, 25, -1, -1, -1, -1 },
				{ 3, 5, 26, -1, -1, -1, -1 }, { 3, 6, 27, 38, -1, -1, -1 }, { 4, 0, 28, -1, -1, -1, -1 },
				{ 4, 1, 29, -1, -1, -1, -1 }, { 4, 2, 30, -1, -1, -1, -1 }, { 4, 3, 31, -1, -1, -1, -1 },
				{ 4, 4, 32, -1, -1, -1, -1 }, { 4, 5, 33, -1, -1, -1, -1 }, { 4, 6, 34, 39, -1, -1, -1 },
				{ 0, 0, 40, -1, -1, -1, -1 } };
		graphSize = 36;
		effectTable = new int[][] { { 116, 0, 54, 55 }, { 117, 0, 56 }, { 118, 0, 60, 61, 62 }, { 119, 0, 57, 58 },
				{ 120, 0, 59 }, { 121, 0, 63 }, { 122, 0, 64 }, { 123, 0, 65 }, { 124, 0, 66 }, { 125, 0, 67 },
				{ 126, 0, 68 }, { 127, 0, 70 }, { 128, 0, 69 }, { 129, 0, 71 }, { 130, 0, 72 }, { 131, 0, 73 },
				{ 132, 0, 75 }, { 133, 0, 77 }, { 134, 0, 76 }, { 135, 0, 74 }, { 136, 0, 78 }, { 137, 0, 79 },
				{ 138, 0, 81 }, { 139, 0, 83 }, { 140, 0, 80 }, { 141, 0, 84 }, { 142, 0, 82 }, { 143, 0, 85 },
				{ 144, 0, 86 }, { 147, 0, 87 }, { 146, 0, 89 }, { 148, 0, 88 }, { 145, 0, 91 }, { 149, 0, 90 },
				{ 150, 0, 92 }, { -1, 0, 93 }, { -1, 0, 94 }, { -1, 0, 95 }, { -1, 0, 96 }, { -1, 0, 97 },
				{ -1, 0, 103, 104 }, { -1, 0, 52, 53 }, { 116, 0, 51 } };
		activeSound = -1;
		queuedSound = -1;
		edgeIndex = -1;
		edgeActive = false;
		edgeTimer = 0L;
		cheatEnabled = false;
		inputMode = -1;
		aimDir = -1;
		inputHeld = new boolean[bankCount];
		sceneSkippable = false;
		fpsCounter = 0;
		frameStart = 0;
		frameIndex = 0;
		// The first column matches the row counts of spriteKinds, animFrames and frameKeys for
		// the same track: 3, 6, 5, 3, 3.
		levelShape = new int[][] { { 3, 1 }, { 6, 3 }, { 5, 3 }, { 3, 2 }, { 3, 2 } };
		// Each value is enemyWaves[i].length - 1, because every enemyWaves row ends with a
		// 0 after that many lengths. For example, track 1 has 8 lengths and then 0.
		frameCounts = new int[] { 7, 8, 7, 5, 5 };
		enemyWaves = new int[][] { { 28, 40, 40, 30, 40, 30, 20, 0 }, { 43, 10, 10, 10, 20, 20, 20, 40, 0 },
				{ 15, 8, 10, 40, 30, 20, 20, 0 }, { 40, 30, 30, 10, 30, 0 }, { 30, 10, 20, 20, 30, 0 } };
		spriteKinds = new int[][] { { 1, 2, 4 }, { 1, 3, 3, 2, 2, 2 }, { 1, 3, 2, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 } };
		animFrames = new int[][][] { { { 23, 5, 0 }, { 23, 5, 0 }, { 23, 4, 0 } },
				{ { 25, 25, 1 }, { 25, 20, 1 }, { 25, 18, 1 }, { 23, 30, 0 }, { 24, 6, 1 }, { 24, 5, 1 } },
				{ { 2, 5, 0 }, { 2, 8, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 2, 2, 0 } },
				{ { 13, 1, 0 }, { 13, 3, 0 }, { 13, 0, 0 } }, { { 18, 5, 0 }, { 18, 4, 0 }, { 18, 4, 0 } } };
		// Each innermost list frameKeys[i][j] has one triple per entry of enemyWaves[i],
		// counting the trailing 0. For example, track 1 has 9 triples and track 3 has 6. The third
		// value of a triple is 0, 1, 1024 or -1024.
		frameKeys = new int[][][][] { { { { 2, 100, 0 }, { 2, 120, 0 }, { 3, 120, 0 }, { 2, 120, 0 },
				{ 1, 110, 0 }, { 1, 110, 0 }, { 1, 0, 0 }, { 1, 0, 0 } },
				{ { 3, 100, 0 }, { 3, 110, 0 }, { 3, 110, 0 }, { 3, 130, 0 }, { 3, 130, 0 }, { 3, 100, 0 },
						{ 3, 100, 0 }, { 3, 100, 0 } },
				{ { 3, 100, 0 }, { 3, 110, 0 }, { 2, 120, 0 }, { 2, 130, 0 }, { 2, 120, 0 }, { 1, 110, 0 },
						{ 1, 0, 0 }, { 1, 0, 0 } } },
				{ { { 2, 100, 0 }, { 3, 100, 0 }, { 4, 100, -1024 }, { 4, 100, 0 }, { 3, 100, 1024 }, { 3, 100, 0 },
						{ 3, 90, 0 }, { 4, 0, 0 }, { 3, 0, 0 } },
						{ { 2, 60, 0 }, { 2, 60, 0 }, { 2, 60, 0 }, { 2, 60, 0 }, { 2, 30, 0 }, { 2, 20, 0 },
								{ 2, 10, 0 }, { 2, 0, 0 }, { 2, 0, 0 } },
						{ { 4, 60, 0 }, { 4, 60, 0 }, { 4, 60, 0 }, { 4, 60, 0 }, { 4, 60, 0 }, { 4, 30, 0 },
								{ 4, 30, 0 }, { 4, 0, 0 }, { 4, 0, 0 } },
						{ { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 }, { 1, 100, 0 },
								{ 1, 80, 0 }, { 1, 0, 0 }, { 1, 0, 0 } },
						{ { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 100, 1 },
								{ 1, 135, 1 }, { 1, 0, 1 }, { 1, 0, 1 } },
						{ { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 0, 1 }, { 1, 100, 1 },
								{ 1, 110, 1 }, { 1, 0, 1 }, { 1, 0, 1 } } },
				{ { { 2, 88, 0 }, { 3, 85, 0 }, { 3, 80, 1024 }, { 3, 80, 0 }, { 3, 90, 0 }, { 3, 90, 0 },
						{ 3, 20, 0 }, { 3, 0, 0 } },
						{ { 2, 60, 0 }, { 2, 60, 0 }, { 2, 30, 0 }, { 2, 0, 0 }, { 2, 0, 0 }, { 2, 0, 0 },
								{ 2, 0, 0 }, { 2, 0, 0 } },
						{ { 1, 90, 0 }, { 1, 90, 0 }, { 1, 80, 0 }, { 2, 140, 0 }, { 2, 90, 0 }, { 2, 90, 0 },
								{ 3, 10, 1024 }, { 3, 0, 1024 } },
						{ { 5, 90, 0 }, { 5, 90, 0 }, { 5, 80, 0 }, { 4, 140, 0 }, { 3, 90, 0 }, { 3, 90, 0 },
								{ 3, 10, -1024 }, { 3, 0, -1024 } },
						{ { 3, 90, 0 }, { 3, 90, 0 }, { 3, 80, 0 }, { 3, 130, 0 }, { 3, 90, 0 }, { 3, 90, 0 },
								{ 3, 30, 1024 }, { 3, 0, 1024 } } },
				{ { { 2, 120, 0 }, { 3, 120, 0 }, { 3, 110, 0 }, { 2, 90, -1024 }, { 2, 90, -1024 }, { 2, 0, 0 } },
						{ { 2, 100, 0 }, { 2, 100, 0 }, { 2, 100, 0 }, { 2, 100, 0 }, { 2, 100, 1024 },
								{ 2, 0, 0 } },
						{ { 4, 120, 0 }, { 4, 130, 0 }, { 3, 130, 0 }, { 3, 90, 0 }, { 3, 95, 0 },
								{ 3, 0, -1024 } } },
				{ { { 3, 110, 0 }, { 3, 110, 0 }, { 3, 110, 0 }, { 3, 130, 0 }, { 2, 80, 0 }, { 3, 0, 0 } },
						{ { 2, 140, 0 }, { 2, 140, 0 }, { 2, 120, 0 }, { 2, 100, 0 }, { 1, 100, 0 },
								{ 2, 0, 1024 } },
						{ { 4, 140, 0 }, { 4, 140, 0 }, { 4, 120, 0 }, { 3, 100, 0 }, { 2, 120, 0 },
								{ 3, 0, 0 } } } };
		eventTable = new int[][][] { { { -1, 800, 23, 7, 2, 0, 4 }, { 2, 800, 0, 0, 0, 0, 40 },
				{ 2, 500, 0, 0, 0, 0, 40 }, { 2, 500, 0, 0, 0, 0, 40 }, { 2, 500, 0, 0, 0, 0, 40 },
				{ 2, 800, 0, 0, 0, 0, 40 }, { 2, 1200, 0, 0, 0, 0, 40 } },
				{ { 0, 1000, 0, 0, 0, 0, 40 }, { 0, 200, 0, 0, 0, 0, 40 }, { 0, 200, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 }, { 0, 200, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 }, { 0, 1000, 0, 0, 0, 0, 40 } },
				{ { 0, 800, 0, 0, 0, 0, 40 }, { 0, 400, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 }, { 0, 1200, 0, 0, 0, 0, 40 }, { 0, 1200, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 } },
				{ { 0, 800, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 } },
				{ { -1, 800, 18, 12, 3, 1, 30 }, { -1, 800, 18, 12, 3, 0, 30 }, { 0, 800, 0, 0, 0, 0, 40 },
						{ 0, 800, 0, 0, 0, 0, 40 }, { 0, 800, 0, 0, 0, 0, 40 } } };
		paintColors = new int[][] { { 2246064, 1823232, 13780736, 16125448 },
				{ 6381772, 4449555, 11422151, 16744491 }, { 3880778, 7968406, 16718876, 16767794 },
				{ 596444, 6076461, 12457895, 14441225 }, { 3889663, 4308280, 11747780, 11053206 },
				{ 14090752, 2631720, 402887, 16764181 }, { 4868682, 468173, 4631112, 12648459 },
				{ 4013373, 868769, 12961221, 15261185 }, { 16078080, 2105381, 15991809, 16302848 },
				{ 4212045, 1270501, 9409927, 16743989 } };
		previewDistances = new int[] { 450, 530, 450, 500, 500, 550, 500, 550, 500, 480 };
		statLabelsKmh = new int[] { 208, 209, 210, 212 };
		statLabelsMph = new int[] { 208, 209, 211, 212 };
		garageMenuItems = new int[] { 203, 204, 205 };
		garageMenuItemsShort = new int[] { 203, 38 };
		paintIndex = 0;
		selectedCar = 0;
		garageCursor = 0;
		savedCarIndex = -1;
		savedPaint = -1;
		categoryIds = new int[] { 215, 206, 213, 214 };
		ambientLight = new short[] { 128, 128, 128 };
		lightLevels = new short[3];
		cellX = -1;
		t1 = 0;
		t2 = 1;
		cellSprite = null;
		cellFlags = -1;
		previewAngle = 0;
		carPaints = new byte[carList.length];
		// The sizes 128x64 and 32x32 are powers of two, which M3G requires of an image used by a
		// Texture2D.
		skyTexture = new Image2D(Image2D.RGB, 128, 64);
		groundTexture = new Image2D(Image2D.RGB, 32, 32);
		frameImages = null;
		bodyTexture = null;
		wheelTexture = null;
		carTextures = null;
		captionOffset = 0;
		// Sky and horizon start with the same color. timerTextColor, written in decimal, is 0xF8F8F8.
		timerBorderColor = 2654368;
		timerFillColor = 2654368;
		timerTextColor = 16316664;
		timerStart = -1L;
		pausedTotal = 0L;
		pauseStart = -1L;
		bannerText2 = null;
	}

    private static void readCanvasSize() {
        screenWidth = ((Displayable) GameLoader.canvas).getWidth();
        screenHeight = ((Displayable) GameLoader.canvas).getHeight();
    }

    private static void reset() {
        initLayout();
    }

    // If idleMillis is below 5 only the canvas size is re-read; otherwise the
    // layout is rebuilt, state 0 is entered and idleMillis is cleared.
    private static void tick() {
        if (idleMillis < 5L) {
            readCanvasSize();
        } else {
            reset();
            changeState(0);
            idleMillis = 0L;
        }
    }

    // Clears a fixed 500x500 area of the screen to black.
    private static void clearScreen2() {
        screenGraphics.setClip(0, 0, 500, 500);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 500, 500);
    }

    // === MUSIC (MIDI) ===
    private static void resetMusicIndex() {
        currentMusic = -1;
    }

    private static void loadMusic(int index) {
        if (soundData[index] == null) {
            soundData[index] = readResource(index, false);
        }

        // The player is only built at load time when Config.lowQuality is set. Otherwise it is
        // built on first play from the bytes cached here.
        if (Config.lowQuality) {
            createMidiPlayer(index);
        }

        musicLoops[index] = -1;
    }

    private static void releaseMusic(int index) {
        releasePlayer(index, true);
    }

    /**
     * Passing false keeps the sound bytes so the player can be rebuilt without reading the
     * resource again. Each call ends with a garbage collection.
     */
    private static void releasePlayer(int index, boolean deallocData) {
        if (deallocData) {
            soundData[index] = null;
        }

        if (midiPlayers[index] == null) {
            // nothing allocated yet
        } else {
            try {
                midiPlayers[index].stop();
                midiPlayers[index].deallocate();
                midiPlayers[index].close();
                midiPlayers[index] = null;
            } catch (Exception e) {
                midiPlayers[index] = null;
            }
        }

        collectGarbage(false);
    }

    private static void releaseAllMusic() {
        // hudIcon is reset to -1 on every release-all.
        hudIcon = -1;

        for (int i = 0; i < midiPlayers.length; i++) {
            releaseMusic(i);
        }
    }

    /**
     * Always resets currentMusic, so a caller that keeps a track current must store the index
     * before calling and set it again afterwards. An existing player is reused as is. In test
     * builds every other MIDI player is freed first, so at most one is held.
     */
    private static boolean createMidiPlayer(int index) {
        currentMusic = -1;

        if (midiPlayers[index] != null) {
            return true;
        }

        try {
            if (Config.testBuild) {
                for (int i = 0; i < midiPlayers.length; i++) {
                    if (midiPlayers[i] != null) {
                        try {
                            midiPlayers[i].stop();
                            midiPlayers[i].deallocate();
                            midiPlayers[i].close();
                            midiPlayers[i] = null;
                        } catch (Exception e) {
                            midiPlayers[i] = null;
                        }
                    }
                }
            }

            midiPlayers[index] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[index]),
                    "audio/midi");
            // Prefetching here means start() later does not have to acquire the media.
            midiPlayers[index].prefetch();

            return true;
        } catch (Exception e) {
            // midiPlayers[index] can be non-null here only when prefetch failed after creation.
            // stop() has its own catch so that deallocate and close still run.
            if (midiPlayers[index] != null) {
                try {
                    midiPlayers[index].stop();
                } catch (Exception e2) {
                }

                midiPlayers[index].deallocate();
                midiPlayers[index].close();
                midiPlayers[index] = null;
            }

            collectGarbage(false);

            return false;
        }
    }

    private static boolean playMusic(int index, int loopCount) {
        // Returns false without touching playback in states 20 and 21. In every other state all
        // music stops first. Returns true with nothing started when music is off or the index is
        // negative.
        if (gameState != 20 && gameState != 21) {
            stopAllMusic();

            if (gamePaused) {
                return false;
            }

            if (!musicOn || index < 0) {
                return true;
            }

            if (!createMidiPlayer(index)) {
                return false;
            }

            try {
                // A track longer than Config.distance ms has its player rebuilt while menuActive
                // is set. The sound bytes are kept so nothing is read again. The flag is then
                // cleared, so this happens once.
                if (menuActive && LEVEL_TIMES[index] > Config.distance) {
                    menuActive = false;

                    releasePlayer(index, false);
                    createMidiPlayer(index);
                }

                // A loop count of 0 means endless, so it becomes -1 for the player. musicLoops
                // still records 0, which isMusicPlaying reads as endless.
                if (loopCount == 0) {
                    midiPlayers[index].setLoopCount(-1);
                } else {
                    midiPlayers[index].setLoopCount(loopCount);
                }

                musicLoops[index] = loopCount;

                ((VolumeControl) ((Controllable) midiPlayers[index]).getControl("VolumeControl"))
                        .setLevel(Config.maxSpeed);
                midiPlayers[index].setMediaTime(0L);
                midiPlayers[index].start();

                currentMusic = index;
                soundStartTimes[index] = frameStartTime;
            } catch (Exception e) {
                pendingMusic = index;
                pendingMusicLoops = loopCount;

                return false;
            }

            pendingMusic = -1;
            jumpPressed = false;

            return true;
        } else {
            return false;
        }
    }

    private static boolean stopAllMusic() {
        try {
            // If one stop() throws, the players after it are left running and their musicLoops
            // entries keep their old values.
            for (int i = 0; i < midiPlayers.length; i++) {
                if (midiPlayers[i] == null) {
                    continue;
                }

                midiPlayers[i].stop();
                currentMusic = -1;
                musicLoops[i] = -1;
            }

            return true;
        } catch (Exception e) {
            currentMusic = -1;
            e.printStackTrace();

            collectGarbage(false);

            return false;
        }
    }

    private static void pauseMusic() {
        if (currentMusic < 0) {
            return;
        }

        if (midiPlayers[currentMusic] == null) {
            return;
        }

        try {
            // A track that has already finished is forgotten rather than stopped, so resumeMusic
            // will not restart it.
            if (isMusicPlaying()) {
                midiPlayers[currentMusic].stop();
            } else {
                currentMusic = -1;
            }
        } catch (Exception e) {
            currentMusic = -1;
        }
    }

    private static void resumeMusic() {
        if (!musicOn) {
            return;
        }

        if (currentMusic < 0) {
            return;
        }

        if (midiPlayers[currentMusic] == null) {
            return;
        }

        try {
            // The same length rule as in playMusic: the player is rebuilt before resuming.
            // The index is kept because createMidiPlayer clears currentMusic.
            if (LEVEL_TIMES[currentMusic] > Config.distance) {
                int index = currentMusic;

                releasePlayer(index, false);
                createMidiPlayer(index);

                currentMusic = index;
            }

            midiPlayers[currentMusic].start();
        } catch (Exception e) {
            currentMusic = -1;
        }
    }

    private static boolean isMusicPlaying() {
        if (currentMusic < 0) {
            return false;
        }

        if (Config.hints) {
            if (midiPlayers[currentMusic].getState() == Player.STARTED) {
                return true;
            } else {
                return false;
            }
        }

        if (musicLoops[currentMusic] == 0) {
            return true;
        }

        // Without player state, the track is judged by time. Loop count 0 counts as endless.
        // Otherwise it counts as playing while less than LEVEL_TIMES ms have passed since the
        // start. For example, track 0 started at 10000 still counts as playing at 30000, because
        // 20000 < 27000.
        return frameStartTime - soundStartTimes[currentMusic] < LEVEL_TIMES[currentMusic];
    }

    // === SOUND EFFECTS (WAV) ===
    private static void resetSfxIndex() {
        currentSfx = -1;
    }

    private static void loadSfx(int index) {
        if (clips[index] == null) {
            clips[index] = readResource(index, false);
        }

        // Unlike music, a WAV player is always built at load time.
        createWavPlayer(index);

        clipLoops[index] = -1;
    }

    private static void releaseSfx(int index) {
        releaseSfxPlayer(index, true);
    }

    private static void releaseSfxPlayer(int index, boolean deallocData) {
        if (deallocData) {
            clips[index] = null;
        }

        if (wavPlayers[index] == null) {
            // nothing allocated yet
        } else {
            try {
                wavPlayers[index].stop();
                wavPlayers[index].deallocate();
                wavPlayers[index].close();
                wavPlayers[index] = null;
            } catch (Exception e) {
                wavPlayers[index] = null;
            }
        }

        collectGarbage(false);
    }

    private static void releaseAllSfx() {
        for (int i = 0; i < wavPlayers.length; i++) {
            releaseSfx(i);
        }
    }

    private static boolean createWavPlayer(int index) {
        currentSfx = -1;

        if (wavPlayers[index] != null) {
            return true;
        }

        try {
            if (Config.testBuild) {
                for (int i = 0; i < wavPlayers.length; i++) {
                    if (wavPlayers[i] != null) {
                        try {
                            wavPlayers[i].stop();
                            wavPlayers[i].deallocate();
                            wavPlayers[i].close();
                            wavPlayers[i] = null;
                        } catch (Exception e) {
                            wavPlayers[i] = null;
                        }
                    }
                }
            }

            wavPlayers[index] = Manager.createPlayer(
                    new ByteArrayInputStream(clips[index]),
                    "audio/wav");
            wavPlayers[index].prefetch();

            return true;
        } catch (Exception e) {
            if (wavPlayers[index] != null) {
                try {
                    wavPlayers[index].stop();
                } catch (Exception e2) {
                }

                wavPlayers[index].deallocate();
                wavPlayers[index].close();
                wavPlayers[index] = null;
            }

            collectGarbage(false);

            return false;
        }
    }

    /**
     * A clip that is still playing is never interrupted; the call returns false. When effects are
     * off or the index is negative it returns true without playing. Errors while starting are
     * swallowed and still return true.
     */
    static boolean playSfx(int index, int loopCount) {
        if (isSfxPlaying()) {
            return false;
        }

        if (gamePaused) {
            return false;
        }

        if (!sfxOn || index < 0) {
            return true;
        }

        stopAllSfx();

        if (!createWavPlayer(index)) {
            return false;
        }

        try {
            if (loopCount == 0) {
                wavPlayers[index].setLoopCount(-1);
            } else {
                wavPlayers[index].setLoopCount(loopCount);
            }

            clipLoops[index] = loopCount;

            ((VolumeControl) ((Controllable) wavPlayers[index]).getControl("VolumeControl"))
                    .setLevel(Config.maxSpeed);
            wavPlayers[index].setMediaTime(0L);
            wavPlayers[index].start();

            // currentSfx and clipTimes are set only after a successful start. createWavPlayer
            // resets currentSfx to -1 beforehand.
            currentSfx = index;
            clipTimes[index] = frameStartTime;
        } catch (Exception e) {
        }

        return true;
    }

    private static boolean stopAllSfx() {
        try {
            for (int i = 0; i < wavPlayers.length; i++) {
                if (wavPlayers[i] == null) {
                    continue;
                }

                wavPlayers[i].stop();
                currentSfx = -1;
                clipLoops[i] = -1;
            }

            return true;
        } catch (Exception e) {
            currentSfx = -1;
            e.printStackTrace();

            collectGarbage(false);

            return false;
        }
    }

    private static boolean isSfxPlaying() {
        if (currentSfx < 0) {
            return false;
        }

        if (wavPlayers[currentSfx].getState() == Player.STARTED) {
            return true;
        }

        return false;
    }

    // Switches to a new game/menu state. Stashes the previous state in prevState,
    // flags a full repaint, resets the timers and, for state 28, also resets the
    // phase. Returns the new state.
    private static int changeState(int newState) {
        pendingMusic = -1;

        // The previous state is kept in prevState.
        prevState = gameState;
        gameState = newState;
        needsClear = true;
        needsBgClear = true;
        elapsedTime = 0L;
        startTime = 0L;

        if (newState == 28) {
            phase = 0;
        }

        return newState;
    }

    // Switches to a new sub-phase within the current state, forcing a full clear
    // and resetting the elapsed timer. Entering phase 7 also clears startTime.
    public static int setPhase(int newPhase) {
        if (newPhase == 7) {
            startTime = 0L;
        }

        pendingMusic = -1;
        prevPhase = phase;
        phase = newPhase;

        needsClear = true;
        needsBgClear = true;
        elapsedTime = 0L;

        return newPhase;
    }

    // Builds and installs a menu for the given "kind" (state id). It picks the item
    // list, the header string, the screen-clear mode, and the layout (x/y, anchor,
    // spacing) for that menu, and centres the block vertically unless a y position
    // was set. Enters the state kind and returns it.
    private static int initMenu(int kind, int startCursor) {
        pendingMusic = -1;

        stopAllMusic();

        menuCursor = startCursor;
        menuItems = null;
        menuItemCount = 0;
        // softKeyLeft and softKeyRight are the left and right soft key string ids. Any value of 0 or
        // less hides that key.
        softKeyLeft = 267;
        softKeyRight = 262;
        backdropMode = 1;
        // headerTextId is the header string id, and -1 means no header.
        headerTextId = -1;
        alignFlags = 6;
        itemX = screenWidth >> 1;
        menuTop = -1;
        fullScreen = true;
        elapsedTime = 0L;
        startTime = 0L;
        bannerHeight = lineCount;

        int verticalOffset = 0;

        switch (kind) {
        case 4:
            menuItems = languageItems;
            softKeyRight = -1;
            backdropMode = 1;
            headerTextId = 29;
            itemX = screenWidth >> 1;
            alignFlags = 3;

            break;

        case 5:
            menuItems = yesNoItems;
            softKeyRight = -1;
            backdropMode = 1;
            alignFlags = 3;
            headerTextId = 248;

            break;

        case 7:
            menuCursor = startCursor;
            menuItems = mainMenuItems;
            softKeyRight = -1;
            bannerHeight = backdrop.getFrameHeight(0);
            clipX = 0;
            clipY = screenWidth;
            itemX = screenWidth - 17;
            // Subtraction binds before the shift. With screenHeight 320 and bannerHeight 20 this
            // gives (320 - 150) >> 1 = 85. Because menuTop is set here, the automatic centring
            // below is skipped.
            menuTop = screenHeight - (int) (7.5D * bannerHeight) >> 1;
            alignFlags = 10;
            pendingMusic = 0;
            startTime = 0L;

            if (isMusicPlaying() || gamePaused) {
                if (currentMusic != 0) {
                    if (!gamePaused) {
                        stopAllMusic();
                    }
                }
            }

            resetScratch();

            prevPhase = -1;
            aimEnabled = false;

            // -1 means unset. The values are seeded from activeBank and carIndex only the first
            // time.
            if (bossPhase == -1) {
                bossPhase = activeBank;
            }

            if (bossTimer == -1) {
                bossTimer = carIndex;
            }

            currentPiece = -1;

            break;

        case 8:
            softKeyLeft = 371;
            softKeyRight = 262;
            headerTextId = 177;

            if (currentMusic == 0) {
                stopAllMusic();
            }

            itemX = screenWidth >> 1;
            alignFlags = 3;

            break;

        case 9:
            if (currentMusic == 0) {
                stopAllMusic();
            }

            dirty2 = true;
            backdropMode = 1;
            menuItemCount = 1;
            // Text wraps at three quarters of the width, for example 180 px on a 240-px screen.
            clipY = screenWidth - (screenWidth >> 2);
            inputBuffer = font.wrapText(getString(menuCursor).getBytes(), clipY);
            rowPitch = Sprite2.lineHeight;

            break;

        case 11:
            menuItems = yesNoItems;
            headerTextId = difficulty;
            // This reads rowPitch before it is recomputed below, so the offset comes from the
            // previous layout, such as the text spacing set in state 9.
            verticalOffset = rowPitch;
            alignFlags = 3;

            // Coming from states 7 or 8 the game frame is painted into the buffer. Otherwise the
            // menu is laid out as an overlay box with 10-px margins.
            if (gameState != 7 && gameState != 8) {
                backdropMode = 3;
                bannerHeight = font.getLineHeight();
                clipX = 10;
                clipY = screenWidth - 2 * clipX;
            } else {
                drawMenu(bufferGraphics, 0);
            }

            break;

        case 23:
            dirty2 = true;

            if (phase == 6 || phase == 7 || phase == 5) {
                if (aimEnabled || canStartRace() && comboMode == 0) {
                    menuItems = racePauseItemsA;
                } else {
                    menuItems = racePauseItemsB;
                }
            } else {
                menuItems = pauseItems;
            }

            backdropMode = 3;
            bannerHeight = font.getLineHeight();

            if (isMusicPlaying() && currentMusic < 8) {
                stopAllMusic();
            }

            alignFlags = 3;
            clipX = 10;
            itemX = screenWidth >> 1;
            clipY = screenWidth - 2 * clipX;

            break;

        case 30:
            menuItems = languageItems;
            backdropMode = 1;
            itemX = 17;
            headerTextId = 29;

            break;

        case 38:
            menuItems = optionItems;
            backdropMode = 3;
            bannerHeight = font.getLineHeight();
            alignFlags = 3;
            clipX = 10;
            itemX = screenWidth >> 1;
            clipY = screenWidth - 2 * clipX;

            break;

        default:
            break;
        }

        if (menuItems != null) {
            int spacing = font.itemSpacing;

            // rowPitch is the distance between rows. menuHeight is the block height without a
            // trailing gap. With bannerHeight 16, spacing 4 and 5 items: rowPitch 20, menuHeight 96,
            // and on a 320-px screen menuTop = 112.
            rowPitch = bannerHeight + spacing;
            menuItemCount = menuItems.length;
            menuHeight = rowPitch * menuItemCount - spacing;

            if (menuTop == -1) {
                menuTop = (screenHeight - menuHeight) / 2 + verticalOffset;
            }

            // Flag 2 moves menuTop from the block's top to the middle of the first row, e.g. 112
            // becomes 120. drawMenuItem centres its highlight on that y.
            if ((alignFlags & 2) != 0) {
                menuTop += bannerHeight / 2;
            }

            if ((alignFlags & 0x20) != 0) {
                menuTop += bannerHeight;
            }

            // Must run after menuItems and menuItemCount are final. itemSuffixIds needs at least
            // menuItemCount entries.
            updateToggleIcons();
        }

        // Entered last, so the state switch also forces the first full repaint and clears the
        // timers set above.
        return changeState(kind);
    }

    // Applies the d-pad input captured for this frame to move the selection up or
    // down, wrapping at both ends, and marks the menu for redraw if it changed.
    private static void moveCursor() {
        // Wraps at both ends: with 5 items, up from 0 gives 4. If up and down arrive in the same
        // frame they cancel out.
        if ((inputBits & 0x404) != 0) {
            if (menuCursor > 0) {
                menuCursor--;
            } else {
                menuCursor = menuItemCount - 1;
            }

            fullScreen = true;
        }

        if ((inputBits & 0x900) != 0) {
            if (menuCursor < menuItemCount - 1) {
                menuCursor++;
            } else {
                menuCursor = 0;
            }

            fullScreen = true;
        }
    }

    // Paints the shared background image.
    private static void drawBackground() {
        screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Redraws the menu screen when a redraw is pending: the background for the
    // current backdropMode (black fill, image or overlay box), the optional
    // header text, the soft keys and every menu item.
    private static void drawMenu() {
        boolean mustClearScreen = false;

        if (needsClear) {
            mustClearScreen = true;
        }

        if (fullScreen) {
            mustClearScreen = true;
        }

        if (mustClearScreen) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }

        // backdropMode picks the backdrop: 0 is a black fill, 1 is the background image, 3 is the
        // game with an overlay box.
        if (mustClearScreen && backdropMode == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        if (mustClearScreen && backdropMode == 1) {
            drawBackground();
        }

        if (mustClearScreen && backdropMode == 3) {
            drawHeader();
        }

        if (mustClearScreen || fullScreen) {
            needsClear = false;
            fullScreen = false;

            // The header sits two rows above menuTop.
            if (headerTextId >= 0) {
                font.setPalette(0);

                byte[] headerData = font.wrapText(getString(headerTextId).getBytes(), screenWidth - 10);

                font.drawText(screenGraphics, headerData, itemX, menuTop - 2 * rowPitch, alignFlags);
            }

            drawSoftKeys();

            for (int i = 0; i < menuItemCount; i++) {
                int palette = 0;

                if (i == menuCursor) {
                    palette = 2;
                }

                // Item 370 is always drawn in palette 2, whether selected or not.
                if (menuItems[i] == 370) {
                    palette = 2;
                }

                // With a header, items move down one row, except for headers 29, 248 and 22, which
                // keep rows starting at menuTop.
                if (headerTextId == 29 || headerTextId == 248 || headerTextId == 22 || headerTextId == 29) {
                    drawMenuItem(i, itemX, menuTop + i * rowPitch, alignFlags, font, palette);
                } else if (headerTextId >= 0) {
                    drawMenuItem(i, itemX, menuTop + (i + 1) * rowPitch, alignFlags, font, palette);
                } else {
                    drawMenuItem(i, itemX, menuTop + i * rowPitch, alignFlags, font, palette);
                }
            }
        }
    }

    // Draws the sliding menu: the selected item moves left by 5 px per frame down
    // to its itemTargetX target, the others move right by 8 px per frame up to itemX.
    private static void drawIntro() {
        drawBackground();

        font.setPalette(1);
        font.drawText(screenGraphics, 32, 10, screenHeight >> 4, 6);

        // itemSlideX holds each item's current x and itemTargetX the selected item's target x. The
        // selected item slides left 5 px per frame; from itemX 200 to 120 takes 16 frames. The
        // others return at 8 px per frame. A disabled selected item does not slide.
        for (int i = 0; i < menuItemCount; i++) {
            if (i == menuCursor && !isItemDisabled(i)) {
                itemSlideX[i] -= 5;

                if (itemSlideX[i] < itemTargetX[i]) {
                    itemSlideX[i] = itemTargetX[i];
                }
            } else {
                itemSlideX[i] += 8;

                if (itemSlideX[i] > itemX) {
                    itemSlideX[i] = itemX;
                }
            }

            int palette = 0;

            if (i != menuCursor) {
                backdrop.paintFrame(screenGraphics, 0, 0, menuTop + i * rowPitch, 0);
            }

            if (menuItems[i] == 370) {
                palette = 2;
            }

            if (menuItems[i] == 21 || menuItems[i] == 22) {
                palette = 3;
            }

            drawMenuItem(i, itemSlideX[i], menuTop + i * rowPitch, alignFlags, font, palette);

            // Items 21 and 22 get palette 3 and the cursor image, offset 5 px right and 7 px up
            // from the label.
            if (menuItems[i] == 21 || menuItems[i] == 22) {
                screenGraphics.drawImage(
                        cursorImage,
                        itemSlideX[i] + 5,
                        menuTop + i * rowPitch - 7,
                        0);
            }
        }

        drawSoftKeys();
    }

    private static void drawMessage3() {
        boolean mustClearScreen = false;

        if (needsClear) {
            mustClearScreen = true;
        }

        if (fullScreen) {
            mustClearScreen = true;
        }

        if (mustClearScreen) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        }

        if (mustClearScreen) {
            drawBackground();
        }

        if (mustClearScreen || fullScreen) {
            needsClear = false;
            fullScreen = false;

            if (headerTextId >= 0) {
                font.setPalette(1);
                font.drawText(screenGraphics, headerTextId, 10, menuTop - 2 * rowPitch, 6);
            }

            drawPanel(screenGraphics);
        }
    }

    private static void fillGradientBar(Graphics graphics, int x1, int x2, int bandY, int startColor, int endColor) {
        fillGradient(graphics, x1, x2, bandY, 1, startColor, endColor);
    }

    /**
     * Fills the span between x1 and x2 (either order) in bands of a tenth of its width, at least 1
     * px each. For 0..240 that gives ten 24-px bands. If x1 equals x2 the loop never runs, so the
     * division by the span is never reached.
     */
    private static void fillGradient(Graphics graphics, int x1, int x2, int bandY, int bandH, int startColor, int endColor) {
        int startX = x1 < x2 ? x1 : x2;
        int endX = x1 > x2 ? x1 : x2;

        int step = (endX - startX) / 10;

        if (step < 1) {
            step = 1;
        }

        // Masking after the byte cast keeps each channel in 0..255, so the interpolation works on
        // unsigned values.
        int startR = (byte) (startColor >> 16 & 0xFF) & 0xFF;
        int startG = (byte) (startColor >> 8 & 0xFF) & 0xFF;
        int startB = (byte) (startColor & 0xFF) & 0xFF;

        int endR = (byte) (endColor >> 16 & 0xFF) & 0xFF;
        int endG = (byte) (endColor >> 8 & 0xFF) & 0xFF;
        int endB = (byte) (endColor & 0xFF) & 0xFF;

        int deltaR = endR - startR;
        int deltaG = endG - startG;
        int deltaB = endB - startB;

        // The mix factor is (endX - seg) / span. The first band therefore gets exactly endColor,
        // and later bands move toward startColor. With a black end and a 0xFF0000 start over
        // 0..240, the band at 120 gets red 127.
        for (int seg = startX; seg < endX; seg += step) {
            graphics.setColor(
                    startR + deltaR * (endX - seg) / (endX - startX),
                    startG + deltaG * (endX - seg) / (endX - startX),
                    startB + deltaB * (endX - seg) / (endX - startX));

            graphics.fillRect(seg, bandY, step, bandH);
        }
    }

    // Renders the game underneath, then draws the soft keys and a centred overlay
    // box tall enough for the menu items plus room for a header.
    private static void drawHeader() {
        if (fullScreen) {
            renderGame();
            needsClear = true;

            // The box is 10 px plus every row, plus 3 header rows for headers 29, 248 and 22, or 4
            // rows for other headers. With rowPitch 20, 4 items and header 29 it is 150 px, giving
            // boxY 85 on a 320-px screen.
            int boxHeight = 10 + rowPitch * menuItemCount;

            if (headerTextId == 29 || headerTextId == 248 || headerTextId == 22 || headerTextId == 29) {
                boxHeight += 3 * rowPitch;
            } else if (headerTextId >= 0) {
                boxHeight += 4 * rowPitch;
            }

            int boxY = (screenHeight - boxHeight) / 2;

            drawSoftKeys();
            drawOverlay(0, boxY, screenWidth, boxHeight);
        }
    }

    private static void drawMenuItem(int index, int x, int y, int align, Sprite2 font2, int palBank) {
        if (index == menuCursor && !isItemDisabled(index)) {
            // On the image backdrop the row band is clipped and the bank-1 backdrop is repainted
            // there first. The clip is reset afterwards so later items are not cut off.
            if (backdropMode == 1) {
                screenGraphics.setClip(0, y - (rowPitch >> 1), screenWidth, rowPitch);

                backgroundImage4.setPalette(1);
                backgroundImage4.paintFrame(screenGraphics, 0, 0, 0, 0);
            }

            // Two 1-px gradient lines mark the top and bottom edges of the selected row.
            fillGradientBar(screenGraphics, 0, screenWidth, y - (rowPitch >> 1) + 1, 16711680, 16777215);
            fillGradientBar(screenGraphics, 0, screenWidth, y + (rowPitch >> 1) - 1, 16711680, 16777215);

            if (backdropMode == 1) {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            }
        }

        int icon = menuItems[index];

        // bit 0x1000 marks a disabled item; it keeps the current palette
        if ((icon & 4096) != 0) {
            // A disabled item keeps whichever font bank was last selected, so its colour depends
            // on the item drawn before it.
            icon ^= 4096;
        } else {
            font2.setPalette(palBank);
        }

        // A non-negative itemSuffixIds entry is a string id appended to the label, such as the
        // on/off suffix.
        if (itemSuffixIds[index] >= 0) {
            font2.drawText(
                    screenGraphics,
                    new StringBuffer().append(getString(icon)).append(getString(itemSuffixIds[index])).toString(),
                    x,
                    y,
                    align);
        } else {
            font2.drawText(screenGraphics, icon, x, y, align);
        }
    }

    private static boolean isItemDisabled(int index) {
        // Out-of-range or null lookups count as enabled.
        if (menuItems == null || index < 0 || index >= menuItems.length) {
            return false;
        }

        if ((menuItems[index] & 4096) != 0) {
            return true;
        }

        return false;
    }

    private static void drawSoftKeys() {
        drawCommands();
    }

    // Draws the left (softKeyLeft) and right (softKeyRight) soft key labels at the bottom
    // corners; nothing is drawn in state 9. The left label is hidden while the
    // selected item is disabled.
    private static void drawCommands() {
        if (gameState == 9) {
            return;
        }

        smallFont.setPalette(0);

        if (Config.debugMode) {
            arrowSprites.setPalette(1);

            if (softKeyLeft > 0 && !isItemDisabled(menuCursor)) {
                // 36 and 40 combine the Graphics BOTTOM flag with LEFT and RIGHT, placing the
                // labels 4 px in from the bottom corners.
                smallFont.drawText(screenGraphics, softKeyLeft, 4, screenHeight - 4, 36);
            }

            if (softKeyRight > 0) {
                smallFont.drawText(screenGraphics, softKeyRight, screenWidth - 4, screenHeight - 4, 40);
            }

            return;
        }

        if (softKeyLeft > 0 && !isItemDisabled(menuCursor)) {
            smallFont.drawText(screenGraphics, softKeyLeft, 4, screenHeight - 4, 36);
        }

        if (softKeyRight > 0) {
            smallFont.drawText(screenGraphics, softKeyRight, screenWidth - 4, screenHeight - 4, 40);
        }
    }

    // Refreshes the "on/off" overlay strings for any menu items that display
    // music/sfx/flag/boss toggles, so the labels match current settings.
    private static void updateToggleIcons() {
        // 34 and 35 are the on and off suffix ids. Every other item gets -1, so no suffix is
        // drawn.
        for (int i = 0; i < menuItemCount; i++) {
            if (menuItems[i] == 26) {
                itemSuffixIds[i] = musicOn ? 34 : 35;
            } else if (menuItems[i] == 27) {
                itemSuffixIds[i] = sfxOn ? 34 : 35;
            } else if (menuItems[i] == 28) {
                itemSuffixIds[i] = flagD ? 34 : 35;
            } else if (menuItems[i] == 31) {
                itemSuffixIds[i] = bossActive ? 34 : 35;
            } else {
                itemSuffixIds[i] = -1;
            }
        }
    }

    // Flips the toggle on the currently selected menu item (music/sfx/flag/
    // boss) and updates its on/off label. In state 8 the first two toggles also
    // start track 8 if no music is playing. Forces a redraw.
    private static void toggleOption() {
        if (menuItems[menuCursor] == 26) {
            musicOn = !musicOn;
            itemSuffixIds[menuCursor] = musicOn ? 34 : 35;

            // In state 8, switching the first two toggles plays track 8 once as a preview when
            // nothing is playing. Turning music off makes that call return without playing.
            if (gameState == 8) {
                if (!isMusicPlaying()) {
                    playMusic(8, 1);
                }

                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[menuCursor] == 27) {
            sfxOn = !sfxOn;
            itemSuffixIds[menuCursor] = sfxOn ? 34 : 35;

            if (gameState == 8) {
                if (!isMusicPlaying()) {
                    playMusic(8, 1);
                }

                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[menuCursor] == 28) {
            flagD = !flagD;
            itemSuffixIds[menuCursor] = flagD ? 34 : 35;

            if (gameState == 8) {
                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[menuCursor] == 31) {
            bossActive = !bossActive;
            itemSuffixIds[menuCursor] = bossActive ? 34 : 35;

            if (gameState == 8) {
                needsClear = true;
            }

            fullScreen = true;
        }
    }

    private static void drawMenu(Graphics graphics, int menuId) {
        // State 6 draws one full-screen image instead of a sprite frame, so menuId is not used
        // there.
        if (Display2.gameState == 6) {
            graphics.drawImage(Display2.backgroundImage3, 0, 0, 0);
            return;
        }
        Display2.backgroundImage4.setPalette(menuId);
        Display2.backgroundImage4.paintFrame(graphics, 0, 0, 0, 0);
    }

    private static void drawPanel(Graphics graphics) {
        // The box is inset 20 pixels on every side. The extra 1 keeps the outline inside the
        // screen.
        drawSoftKeyPanel(graphics, 20, 20, Display2.screenWidth - 40 - 1, Display2.screenHeight - 40 - 1, 25, 85, 7143424, 0x00ffffff);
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
        // The state and phase are set before gamePaused is cleared, so the canvas starts in state
        // 100 with no pause pending.
        changeState(100);
        setPhase(0);
        gamePaused = false;
    }

    public final void hideNotify() {
        // MicroEmulator also sends hideNotify after showNotify when setCurrent is given the canvas
        // already shown, as GameLoader.resume does; the canvas is then still shown.
        if (!isShown()) {
            pauseGame();
        }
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
            pendingMusic = -1;
        } else {
            pendingMusic = -1;
        }

        // If the game is already paused, this returns early so the pause bookkeeping runs only
        // once per pause.
        if (gamePaused) {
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
        gamePaused = true;
        menuActive = false;
        stopAllSfx();
    }

    static void resumeGame() {
        // This does nothing unless pauseGame ran first, because the matching pause set gamePaused.
        if (!gamePaused) {
            return;
        }
        lockInput(0);
        frameStartTime = System.currentTimeMillis();
        needsClear = true;
        needsBgClear = true;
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

        gamePaused = false;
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
                if (!gamePaused) {
                    long previousFrame = frameStartTime;
                    updateShake();
                    updatesThisFrame = 0;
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
                            if (updatesThisFrame >= Config.maxUpdates) {
                                frameStartTime = currentTimeMillis;
                                break;
                            }
                            if (repaintDelay > 0) {
                                repaintDelay--;
                            }
                            // inPaint is true only while paint() is inside renderFrame. While
                            // it is set, no update step runs, so game state does not change in the
                            // middle of drawing it.
                            if (inPaint) {
                                continue;
                            }
                            updateKeys();
                            updateGame();
                            frameStartTime += 66L;
                            updatesThisFrame++;
                        }
                    } else {
                        if (repaintDelay > 0) {
                            repaintDelay--;
                        }
                        if (inPaint) {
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
                    if (repaintDelay <= 0) {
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
                    frameNumber++;
                } else {
                    Thread.yield();
                }
            }
        } catch (Exception e2) {
        }
        // This runs when gameState becomes -1 or an exception ends the loop, and then releases the
        // loader instance.
        GameLoader.instance.destroy();
        GameLoader.instance = null;
    }

    static void collectGarbage(boolean force) {
        if (force) {
            System.gc();
        }
    }

    public final void paint(Graphics graphics) {
        inPaint = true;
        renderFrame(graphics);
        inPaint = false;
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
        Display2.smallFont.build();
        Display2.bulletSprite = new Sprite2();
        Display2.bulletSprite.load(readResource(2, false), 0);
        Display2.bulletSprite.build();
        Display2.bodyFont = new Sprite2();
        Display2.bodyFont.load(readResource(3, false), 0);
        closeResource();
        Display2.itemSuffixIds = new int[10];
        resetMusicIndex();
        resetSfxIndex();
        Display2.versionText = ((MIDlet) GameLoader.midlet).getAppProperty("MIDlet-Version");
        if (Display2.versionText == null || Display2.versionText.length() == 0) {
            Display2.versionText = "0.0.0";
        }
        Display2.lineWidths[0] = Display2.screenWidth;
        Display2.lineWidths[1] = Display2.screenWidth;
        Display2.lineWidths[2] = Display2.screenWidth;
        Display2.lineWidths[3] = Display2.screenWidth;
        // Entries 0 to 3 hold the screen width, and entry 4 holds half of it plus 15. A
        // 240-pixel-wide screen gives 135.
        Display2.lineWidths[4] = (Display2.screenWidth >> 1) + 15;
        resetRace();
        languageIndex = -1;
        if (languageIndex < 0) {
            // When GloftGLMH.languageCode equals "BR", language 0 is chosen; otherwise language 1.
            languageIndex = GloftGLMH.languageCode.equals("BR") ? 0 : 1;
            languageDefaulted = true;
        }
        loadLanguageText(languageIndex);
    }

    private static void initLayout() {
        if (Sprite2.pixelBuffer == null) {
            // The shared pixel buffer is allocated only once and then reused across layouts.
            Sprite2.pixelBuffer = new int[5120];
        }
        // Phases 20 and 3 reserve 30 pixels at both the top and the bottom. On a 320-pixel-high
        // screen that leaves 260 for content.
        if (Display2.phase == 20 || Display2.phase == 3) {
            Display2.viewTop = 30;
            Display2.bottomMargin = 30;
            Display2.viewHeight = Display2.screenHeight - Display2.viewTop - Display2.bottomMargin;
            return;
        }
        Display2.viewTop = 0;
        Display2.bottomMargin = 0;
        Display2.viewHeight = Display2.screenHeight - Display2.viewTop - Display2.bottomMargin;
    }

    private static void loadLanguageText(int languageId) {
        int index = 0;
        // Language resources are numbered from 1, so language 0 reads /TEXT_1.
        openResource(new StringBuffer().append("/TEXT_").append(languageId + 1).toString(), true);
        Display2.glyphWidths = null;
        Display2.glyphData = null;
        languageIndex = languageId;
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
        // Entry id - 1 is the start offset (string 0 starts at 0) and entry id is the end offset.
        // One byte is dropped from the end, so each string is followed by one terminator byte; for
        // example, offsets 5 and 12 give 6 characters starting at byte 5. id must be less than the
        // table size.
        int start = id > 0 ? Display2.glyphWidths[id - 1] & 0xffff : 0;
        return new String(Display2.glyphData, start, (Display2.glyphWidths[id] & 0xffff) - start - 1);
    }

    private static void checkTimedEvents() {
        Display2.soundDue = false;
        if (Display2.startTime < 500L) {
            Display2.pendingMusic = -1;
            Display2.soundTicks = 0;
        } else {
            Display2.soundTicks++;
            if (Display2.soundTicks == 1) {
                Display2.soundDue = true;
            }
        }
        if (Display2.soundDue) {
            if (Display2.gameState == 7 || Display2.gameState == 6) {
                playMusic(0, 1);
            }
            if (Display2.gameState == 33) {
                playMusic(Display2.hudIcon, 1);
            }
            if (Display2.phase == 33 || Display2.phase == 11 || Display2.phase == 12 || Display2.phase == 13 || Display2.phase == 15 || Display2.phase == 16) {
                playMusic(Display2.hudIcon, 1);
            }
            if (Display2.gameState == 22 && Display2.phase == 7) {
                if (isLevelAvailable()) {
                    playMusic(6, 1);
                    return;
                }
                playMusic(7, 1);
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
            if (Display2.pendingMusic != -1) {
                playMusic(Display2.pendingMusic, Display2.pendingMusicLoops);
            }
            // startTime advances by the current game step, including slow-down steps.
            // checkTimedEvents uses it to fire soundDue exactly once, on the first paint after 500
            // ms of accumulated steps. Before that point pendingMusic stays cleared.
            Display2.startTime += Display2.frameDelta;
            checkTimedEvents();
            if (inputCooldown > 0 && gameState != 1) {
                inputCooldown--;
                needsClear = true;
                needsBgClear = true;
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
                    drawSteerScreen();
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
                            startTimer();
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
                    drawBlackout();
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
                    drawGarageScreen();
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
                    Display2.screenGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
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
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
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

    private static void drawGarageScreen() {
        switch (garageScreen) {
            case 0: {
                drawMenuList();
                return;
            }
            case 1: {
                drawCarSelect();
                return;
            }
            case 2: {
                drawCarSelect2();
                return;
            }
            case 3: {
                drawCustomize();
                return;
            }
            case 4: {
                drawStage();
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
                    if (applyScreenState(sequenceStep)) {
                        if (prevState == 29) {
                            initMenu(7, 0);
                        } else {
                            changeState(6);
                        }
                    }
                    if (advanceState) {
                        sequenceStep++;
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
                    updateSound();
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
                    stepGameState();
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
                    advanceSequence();
                    break;
                }
                case 32: {
                    runLoadStep();
                    break;
                }
                case 33: {
                    handleGarageInput();
                    break;
                }
                case 34: {
                    beginPhase();
                    break;
                }
                case 35: {
                    timerFire();
                    break;
                }
                case 36: {
                    loadCarModels();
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
                    Display2.elapsedTime += Display2.frameDelta;
                    updatePlayer(Display2.player);
                    if (Display2.elapsedTime > 3000L) {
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
        Display2.messageBytes = Display2.font.wrapText(text.getBytes(), Display2.screenWidth - 10);
        // This is the number of text lines that fit in the wrapped height, where each line is line
        // spacing plus font height.
        Display2.messageLines = (byte) (Sprite2.lineHeight / (Display2.font.itemSpacing + Display2.font.getLineHeight()));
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
                            sequenceStep = 0;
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
                            sequenceStep = 0;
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
                            Display2.activeBank = findValue(Display2.player.segmentSlot);
                            Display2.activeStage = Display2.activeBank;
                            selectedSlot = -1;
                            sequenceStep = 0;
                        }
                        break;
                    }
                    case 3: {
                        // The purchase goes through only when "yes" (offsetY 1) is chosen and the
                        // cost fits the balance. The phase returns to 12 whether or not anything
                        // was bought.
                        if (Display2.offsetY == 1 && Display2.pendingCost <= Display2.money) {
                            Display2.money -= Display2.pendingCost;
                            carStates[Display2.selectedCar] = 2;
                            saveProgress(0);
                        }
                        setPhase(12);
                        break;
                    }
                    case 4: {
                        if (Display2.offsetY == 1 && Display2.pendingCost <= Display2.money) {
                            Display2.money -= Display2.pendingCost;
                            // Category id 213 records ownership in upgradeStatesA; every other
                            // category records it in upgradeStatesB. In both cases the value 2 is
                            // written at cursorIndex.
                            if (Display2.categoryIds[Display2.categoryIndex] == 213) {
                                upgradeStatesA[Display2.cursorIndex] = 2;
                            } else {
                                Display2.upgradeStatesB[Display2.cursorIndex] = 2;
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
                respawnPlayer();
            }
            setPhase(Display2.prevPhase);
        }
    }

    static void spendResources() {
        if (canStartRace()) {
            return;
        }
        if (Display2.currentPiece == -1) {
            // The charge is capped at 5000 and is taken from the balance that adjustResource will
            // use. With 7200 available, 5000 is spent.
            Display2.chargeAmount = (Display2.money > 5000) ? 5000 : Display2.money;
        } else {
            Display2.chargeAmount = (Display2.eventMoney > 5000) ? 5000 : Display2.eventMoney;
        }
        adjustResource(Display2.chargeAmount, false);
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
     * Each subtraction is also added to eventSpent. The balance is floored at 0, but eventSpent
     * still records the full amount.
     */
    private static void adjustSecondary(final int amount, final boolean add) {
        if (add) {
            Display2.eventMoney += amount;
        } else {
            Display2.eventSpent += amount;
            Display2.eventMoney -= amount;
        }
        if (Display2.eventMoney < 0) {
            Display2.eventMoney = 0;
        }
    }

    /**
     * The balance never goes below 0. Only additions also grow totalEarned, which is never reduced
     * here.
     */
    private static void adjustPrimary(final int amount, final boolean add) {
        if (add) {
            Display2.money += amount;
            Display2.totalEarned += amount;
        } else {
            Display2.money -= amount;
        }
        if (Display2.money < 0) {
            Display2.money = 0;
        }
    }

    private static void markPending() {
        Display2.dirty2 = true;
        Display2.sequenceStep = 0;
    }

    private static void resetGame() {
        lockInput(0);
        if (Display2.currentPiece == -1) {
            Track.setPosition(-1, 18, 1);
        } else {
            Track.setPosition(-1, Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece]);
            Track.findOnTrack(Track.midX(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece]), Track.midY(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece]), true);
        }
        for (int i = 0; i < Track.sectionCount; ++i) {
            Track.segmentEnabled[i] = true;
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
            Display2.trafficCars[i].reset();
        }
        changeState(22);
        // As at every other entry to state 22: the race screen is no longer behind a menu.
        dirty2 = false;
        setPhase(0);
        Display2.elapsedTime = 0L;
        Display2.idleMillis = 0L;
        Display2.camSideSlip = 0;
        Display2.resumePending = false;
        Display2.eventMoney = 0;
        // All 23 race statistics are cleared at the start of every race.
        for (int i = 0; i < 23; ++i) {
            Display2.raceStats[i] = 0;
        }
        Display2.lastNoticeTime = 0L;
        currentValue = 0;
        raceBonus = 0;
        Display2.raceHits = 0;
        Display2.rivalTimer = 0L;
        MathUtil.spriteBanks((int) System.currentTimeMillis());
        setCameraFov(60);
        Display2.menuIndex = 0;
        Display2.spawnTimer = RacerCar.randomDelay();
        setMusicVolume(false);
    }

    private static boolean selectTarget() {
        boolean found = false;
        int best = -1;
        for (int i = 0; i < Track.groupCount; ++i) {
            // Pieces of kind 7 are never candidates, and neither are pieces of kind 5 whose
            // collision entry is -2.
            if ((Display2.cellKinds[Display2.activeBank][i] != 5 || Display2.collisionMap[Display2.activeBank][i] != -2) && Display2.cellKinds[Display2.activeBank][i] != 7) {
                final int dy = (Track.groupPos[i] - Display2.player.segmentPoint < 0) ? (-(Track.groupPos[i] - Display2.player.segmentPoint)) : (Track.groupPos[i] - Display2.player.segmentPoint);
                // A piece is a candidate only when it is on the player's segment and within 4
                // offsets of the player.
                if (Display2.player.segmentSlot == Track.groupNode[i] && dy <= 4) {
                    final int a1 = Track.midX(Track.groupNode[i], Track.groupPos[i]);
                    final int b1 = Track.midY(Track.groupNode[i], Track.groupPos[i]);
                    // The distance used here is Manhattan distance, the sum of the absolute x and
                    // y gaps, compared against the marker's range. When several pieces qualify,
                    // the one with the highest index wins.
                    final int dist = ((a1 - Display2.player.posX < 0) ? (-(a1 - Display2.player.posX)) : (a1 - Display2.player.posX)) + ((b1 - Display2.player.posY < 0) ? (-(b1 - Display2.player.posY)) : (b1 - Display2.player.posY));
                    final int range = Track.mesh98.getRange();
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
        } else if ((Track.neighbours[Display2.player.segmentSlot][0] == -1 || Track.neighbours[Display2.player.segmentSlot][1] == -1) && Display2.jumpPressed) {
            Display2.jumpPressed = false;
            return true;
        }
        return false;
    }

  private static void updateCameraDistance() {
    // Time accumulates even when no car is followed, so the 3000 window can already be over when a
    // car is assigned.
    cameraTime += (long) frameDelta;
    if (activeCar == null) {
      return;
    }
    if (cameraTime < 3000L) {
      // For the first 3000 of cameraTime the camera aims at 5/4 of the base distance, so a base of
      // 800 gives 1000. After that it returns toward the base.
      camFollowDistance = MathUtil.approach(camFollowDistance, 5 * RacerCar.baseCameraDistance >> 2, 10);
      return;
    }
    camFollowDistance = MathUtil.approach(camFollowDistance, RacerCar.baseCameraDistance, 10);
  }

  private static void updateGame2() {
    Track.flashLevel = MathUtil.fixedMul(Track.flashLevel, 128);
    updateCameraDistance();
    frameCounter++;
    // The track animator advances on every fourth frame only.
    if (frameCounter % 4 == 0) {
      Track.arrowSprite.nextFrame();
    }
    // Phases 3 and 4 leave the switch with a plain break and reach the replay exit check.
    phaseUpdate: {
      switch (phase) {
        case 0:
          elapsedTime += (long) frameDelta;
          updateRaceLoop();
          player.steer();
          player.move();
          player.collide();
          player.animate();
          boss.move();
          boss.collide();
          boss.animate();
          // Traffic cars always use ten fixed slots, so trafficCars must hold at least ten
          // entries.
          for (int i = 0; i < 10; i++) {
            trafficCars[i].move();
            trafficCars[i].collide();
            trafficCars[i].animate();
          }
          updateTraffic();
          // This only refreshes the timestamp, at most once per 1000 after the third lap.
          if (!player.finished && player.currentLap >= 3 && frameStartTime - lastNoticeTime > 1000L) {
            lastNoticeTime = frameStartTime;
          }
          if (selectTarget()) {
            if (cellKinds[activeBank][currentPiece] == 6) {
              showMessageById((byte) 0, 190);
            } else {
              showMessageById((byte) 1, 191);
            }
          }
          if (shouldAdvanceTurn()) {
            showMessage((byte) 2,
                new StringBuffer().append(getString(192))
                    .append(getString(itemOffsets[findValue(player.segmentSlot)])).append("?").toString());
          }
          tickEdgeTimer();
          break phaseUpdate;
        case 1:
        case 13:
          handleSoftKeys();
          break phaseUpdate;
        case 2:
          sequenceStep++;
          setupRace(sequenceStep, false);
          break phaseUpdate;
        case 3:
          if ((inputBits & 0xc020) != 0) {
            skipIntro();
            playSfx(0, 1);
            break;
          }
          updateCamera();
          break;
        case 4:
          break;
        case 5:
          // Start lights and camera keep updating in the frame the countdown ends. The race timers
          // are zeroed before resetRace runs.
          animateCarsIntro();
          if (carsReady) {
            player.frozen = false;
            playMusic(hudIcon, 1);
            setPhase(6);
            if (Config.soundMode == 1) {
              stopAllSfx();
            }
            camRollLift = 0;
            camSideSlip = 0;
            elapsedTime = 0L;
            resetRace();
          }
          updateBoost();
          checkBoostZone();
          break phaseUpdate;
        case 6:
          elapsedTime += (long) frameDelta;
          resumeTime += (long) frameDelta;
          updateRaceLoop();
          for (int i = 0; i < 10; i++) {
            trafficCars[i].move();
            trafficCars[i].collide();
          }
          updateTraffic();
          for (int i = 0; i < maxPlayers; i++) {
            aiCars[i].move();
            aiCars[i].collide();
          }
          boss.move();
          boss.collide();
          boss.animate();
          player.steer();
          player.move();
          player.collide();
          player.animate();
          animateCarsIntro();
          // Returning here skips the flyby, camera follow, boost gauge and pause checks for the
          // frame in which the race ends.
          if ((inputBits & 0x40000) != 0) {
            player.position = 0;
            // currentValue is set to the goal count before the reward check. For kind 3 that
            // leaves no shortfall, so raceReward comes out as the full eventRewards value.
            currentValue = Track.groupKind[currentPiece];
            // This is called for its side effects: it sets raceReward and may store a best time.
            // Its result is ignored.
            isLevelAvailable();
            adjustResource(raceReward + 15000, true);
            setPhase(7);
            return;
          }
          break phaseUpdate;
        case 7:
          if (elapsedTime == 0L) {
            resultScroll = 0;
          }
          elapsedTime += (long) frameDelta;
          player.setDirection(-1);
          player.decelerate(8);
          player.move();
          player.collide();
          player.animate();
          // Confirm is ignored until 2000 of elapsedTime have passed in the result phase.
          if ((inputBits & 0xc020) != 0 && elapsedTime > 2000L) {
            changeState(28);
            return;
          }
          break phaseUpdate;
        case 8:
          sequenceStep++;
          teardownRace(sequenceStep, false);
          break phaseUpdate;
        case 9:
          handleInput();
          break phaseUpdate;
        case 10:
          setState(sequenceStep, false);
          // Unlike phases 2, 8 and 14, this phase passes the counter before incrementing it, so
          // the first call sees the unchanged value.
          sequenceStep++;
          break phaseUpdate;
        case 11:
          handleInput3();
          break phaseUpdate;
        case 12:
          handleInput4();
          break phaseUpdate;
        case 14:
          sequenceStep++;
          applyState(sequenceStep, false);
          break phaseUpdate;
        case 15:
          handleSelectInput();
          break phaseUpdate;
        case 16:
          dispatchInput();
          break phaseUpdate;
        case 17:
          updateRaceStart();
          break phaseUpdate;
        case 18:
          if ((inputBits & 0xc020) != 0) {
            setPhase(8);
            aimDir = -1;
            inputMode = -1;
            playSfx(0, 1);
            if (activeBank == 0) {
              int[] pages = {-1, 0, 108, 109, 110};
              beginScene(screenHeight >> 2, screenHeight >> 1, pages, 8, pages.length - 2);
            }
          }
          break phaseUpdate;
        case 19:
          updateInfoScreen();
          break phaseUpdate;
        case 20:
          stepLevel();
          break phaseUpdate;
        case 21:
          clearKeyState();
          break phaseUpdate;
        default:
          break phaseUpdate;
      }
      if (elapsedMillis2 >= 1000L && (inputBits & 0xc020) != 0) {
        advanceScene();
        playSfx(0, 1);
      }
    }
    if (groundVisible && carsReady) {
      animateCamIntro();
    }
    updatePlayer(activeCar);
    // The gauge climbs by 4 per boosted frame and falls by 1 otherwise, clamped to
    // 0..boostGaugeMax. Ten boosted frames from 0 give 40, and undoing that takes 40 plain frames.
    if (player.boostTime > 0) {
      boostGauge += 4;
    } else {
      boostGauge--;
    }
    if (boostGauge < 0) {
      boostGauge = 0;
    }
    if (boostGauge > boostGaugeMax) {
      boostGauge = boostGaugeMax;
    }
    // Pause applies only in phases 0, 5 and 6. The return stops the stage-menu check below from
    // also running in this frame.
    if ((inputBits & 0x8000) != 0 && (phase == 0 || phase == 5 || phase == 6) && phase != 7) {
      stopAllSfx();
      initMenu(23, 0);
      playSfx(1, 1);
      keysUp |= keyToAction(6);
      return;
    }
    // This requires 0x8000 to be clear, so pause wins when both bits are set.
    if ((phase == 0 || phase == 6 || phase == 5) && (inputBits & 0x10000) != 0 && (inputBits & 0x8000) == 0) {
      pauseTimer();
      stopAllSfx();
      setPhase(9);
      activeStage = activeBank;
      // The piece index is saved into buttonState for the stage menu. drawInfoPanel later reads
      // mapRows through activeStage and buttonState.
      buttonState = (byte) currentPiece;
      moveSelectionWrap(gameState == 33, 0, true);
      stageMenuOpened = true;
    }
  }

  private static void renderGame() {
    // Menu, selection and sequence phases skip the 3D scene entirely and use the branches below.
    if (phase != 2
        && phase != 8
        && phase != 9
        && phase != 10
        && phase != 14
        && phase != 11
        && phase != 12
        && phase != 15
        && phase != 16
        && phase != 13) {
      // shakeSign flips on every frame the 3D scene is drawn.
      shakeSign *= -1;
      // Speed is capped at 200 before the quarter is added, so the angle runs from 60 up to 110.
      // At 120 km/h it is 90.
      setCameraFov(60 + ((player.speedKmh < 200 ? player.speedKmh : 200) >> 2));
      setCameraTransform(cameraYaw, MathUtil.fixedMul(MathUtil.toFixed(camSideSlip), MathUtil.toFixed(bumpMeter)), 0,
          camX, camY, camZ + camShakeZ);
      updateCamera(camSideSlip);

      // The background is drawn exactly once per frame: before the segments are built when
      // networking is off, and after fillBackground binds the 3D target when it is on.
      if (!Config.networkEnabled) {
        Track.renderBackground(screenGraphics, graphics3D, cameraYaw, camZ, false);
      }

      Track.setPosition(activeCar.nodeCode, activeCar.segmentSlot, activeCar.segmentPoint);

      // During replay, the focus is forced back to the player's slot, with introPoint as the
      // lane value.
      if (phase == 3) {
        Track.setPosition(-1, player.segmentSlot, introPoint);
      }

      Track.buildVisibleSegments();
      Track.collectObjects();
      Track.updateNeighbours();

      fillBackground(Track.skyColor);
      if (Config.networkEnabled) {
        Track.renderBackground(screenGraphics, graphics3D, cameraYaw, camZ, true);
      }
      Track.renderTrack(graphics3D);
      player.renderTrail(graphics3D);

      for (int i = 0; i < 10; i++) {
        // With vsync the squared range is 8000*8000 = 64,000,000, otherwise 5000*5000 =
        // 25,000,000. Both fit in an int before the cast to long.
        if (Track.isWithinRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
            trafficCars[i].posX, trafficCars[i].posY)) {
          trafficCars[i].renderRacer(graphics3D);
        }
      }

      for (int i = 0; i < maxPlayers; i++) {
        if (Track.isWithinRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
            aiCars[i].posX, aiCars[i].posY)) {
          aiCars[i].renderRacer(graphics3D);
        }
      }

      if (Track.isWithinRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
          boss.posX, boss.posY)) {
        boss.renderRacer(graphics3D);
      }

      // The player car is always drawn, with no range test.
      player.renderRacer(graphics3D);
      boss.renderSprites(graphics3D);

      if (Config.musicEnabled && !Config.soundEnabled && (phase == 5 || (groundVisible && phase == 6))) {
        renderCars(graphics3D);
      }

      releaseGraphics();

      if (Config.musicEnabled && Config.soundEnabled && (phase == 5 || (groundVisible && phase == 6))) {
        drawFocusCar();
      }

      if (Config.fullscreen) {
        for (int i = 0; i < 2; i++) {
          player.billboardWheels[i].render(null);
        }
      }

      if (phase == 6 && currentPiece != -1 && elapsedTime > 500D) {
        for (int i = 0; i < maxPlayers; i++) {
          if (Track.isWithinRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
              aiCars[i].posX, aiCars[i].posY)) {
            MathUtil.project(
                focalLength,
                planeWidth, planeHeight, projWidth, projHeight,
                viewDirX, viewDirY, viewDirZ,
                upDirX, upDirY, upDirZ, sideDirX, sideDirY, sideDirZ,
                camX, camY, camZ,
                aiCars[i].posX,
                aiCars[i].posY,
                aiCars[i].posZ + 400);

            if (cellKinds[activeBank][currentPiece] == 3
                || hudMode == 1
                || hudMode == 4) {
              // The screen position is the view center plus the projected offsets, and Y is
              // subtracted because screen Y grows downward.
              drawHealthBar(aiCars[i], (screenWidth >> 1) + MathUtil.projectedX,
                  viewTop + (viewHeight >> 1) - MathUtil.projectedY);
            } else if (aiCars[i].position < 3) {
              // Frames 31..33 mark lane priorities 0..2. Higher priorities get no marker.
              hudSprite.paintFrame(
                  screenGraphics,
                  31 + aiCars[i].position,
                  (screenWidth >> 1) + MathUtil.projectedX,
                  viewTop + (viewHeight >> 1) - MathUtil.projectedY,
                  0);
            }
          }
        }
      }

      if (boss.alive
          && phase != 3
          && phase != 20
          && Track.isWithinRange((long) (((Config.vsync ? 7500 : 4500) + 500) * ((Config.vsync ? 7500 : 4500) + 500)),
              boss.posX, boss.posY)) {
        MathUtil.project(
            focalLength,
            planeWidth, planeHeight, projWidth, projHeight,
            viewDirX, viewDirY, viewDirZ,
            upDirX, upDirY, upDirZ, sideDirX, sideDirY, sideDirZ,
            camX, camY, camZ,
            boss.posX,
            boss.posY,
            boss.posZ + 250);

        drawHealthBar(boss, (screenWidth >> 1) + MathUtil.projectedX,
            viewTop + (viewHeight >> 1) - MathUtil.projectedY);
      }

      if (phase == 7) {
        drawInfoPanel();
      }

      if (phase == 17) {
        if (musicTrack == 0) {
          drawTrackSelect();
        } else if (musicTrack == 1) {
          drawLevelSelect();
        }
      }

      if (phase == 18) {
        drawBottomBar();
      }

      // When dirty2 is set, no dialog or frame is drawn this pass.
      if (!dirty2) {
        if (phase == 1) {
          showMainDialog();
        } else if (phase == 21) {
          drawResults();
        } else {
          drawFrame();
        }
      }

      if (phase == 6) {
        drawTimerBox(screenGraphics, screenHeight >> 2);
      }
    }
    else if (phase == 9) {
      drawStage();
    }
    else if (phase == 13) {
      // prevPhase 12 keeps the car select screen behind the dialog, and any other value keeps the
      // customize screen. pendingCost against money chooses which dialog appears on top.
      if (prevPhase == 12) {
        drawCarSelect();
        if (pendingCost > money) {
          showResultDialog();
        }
        else {
          showMainDialog();
        }
      }
      else {
        drawCustomize();
        if (pendingCost > money) {
          showResultDialog();
        }
        else {
          showMainDialog();
        }
      }
    }
    else if (phase == 11) {
      drawMenuList();
    }
    else if (phase == 12) {
      drawCarSelect();
    }
    else if (phase == 15) {
      drawCarSelect2();
    }
    else if (phase == 16) {
      drawCustomize();
    }
    else if (phase == 14) {
      drawGaugeView(5);
    }
    else {
      drawGaugeView(6);
    }
    // This runs after every branch, including the non-3D ones.
    keysUp |= keyToAction(6);
  }

  private static void drawHealthBar(RacerCar car, int centerX, int centerY) {
    int width = 20;
    // The bar is 20 pixels at health 100, so health 50 gives 10. A negative width fills nothing.
    int barWidth = car.health * 20 / 100;
    // The color index is health*100/3400, floored at 0: health 100 gives 2, 68 gives 2, 34 gives 1
    // and 33 gives 0. Health must stay low enough for the index to exist in highlightColors.
    int colorIndex = 0 > car.health * 100 / 3400 ? 0 : car.health * 100 / 3400;
    int barX = centerX - (width >> 1);
    int barY = centerY - 3;

    screenGraphics.setColor(0);
    screenGraphics.fillRect(barX, barY, width, 6);

    screenGraphics.setColor(highlightColors[colorIndex]);
    screenGraphics.fillRect(barX, barY, barWidth, 6);

    screenGraphics.setColor(0xFFFFFF);
    // drawRect covers width+1 by 7 pixels, so the outline encloses the fill.
    screenGraphics.drawRect(barX, barY, width, 6);
  }

  private static void drawOverlay(int x, int y, int width, int height) {
    drawOverlay(x, y, width, height, 0x403C47, 0xFFFFFF);
  }

  private static void drawOverlay(int x, int y, int width, int height, int color, int color2) {
    // The translucent strip image is rebuilt only when the fill color changes.
    if (background2 == null || focusSlot != color) {
      background2 = null;
      focusSlot = color;

      int[] pixels = new int[screenWidth * 10];
      for (int i = 0; i < pixels.length; i++) {
        // An alpha of 0xC4 (196 of 255) keeps the scene partly visible through the strip.
        pixels[i] = 0xC4000000 | (color & 0xFFFFFF);
      }

      background2 = Image.createRGBImage(pixels, screenWidth, 10, true);
    }

    screenGraphics.setClip(x, y, width, height);

    // One extra strip covers any remainder, and the clip trims it. A height of 45 draws 5 strips,
    // or 50 pixels, cut to 45.
    int rows = (height / 10) + 1;
    for (int i = 0; i < rows; i++) {
      screenGraphics.drawImage(background2, 0, y + (i * 10), Graphics.LEFT | Graphics.TOP);
    }

    screenGraphics.setColor(color2);
    screenGraphics.drawLine(0, y, screenWidth, y);
    screenGraphics.drawLine(0, y + height - 1, screenWidth, y + height - 1);

    // The clip is restored to the full screen so later drawing isn't cut off.
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
  }

  private static void showMainDialog() {
    font.setPalette(0);
    lineHeight = font.getLineHeight();
    highlightHeight = lineHeight + (lineHeight >> 1);

    // The box holds messageLines plus two rows, plus two more line heights. At line height 12,
    // spacing 2 and 3 lines that is 5*14 + 24 = 94 pixels, centered vertically.
    int h =
        ((messageLines + 2) * (font.getLineHeight() + font.itemSpacing))
            + (font.getLineHeight() << 1);
    int x = 0;
    int y = (screenHeight >> 1) - (h >> 1);
    int w = screenWidth;

    drawOverlay(x, y, w, h);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

    y += font.getLineHeight() >> 1;
    font.drawText(screenGraphics, messageBytes, (x + w) >> 1, y, 1);
    y += font.getLineHeight() + (messageLines * (font.getLineHeight() + font.itemSpacing));

    // offsetY 0 or 1 selects which of the two options uses style 2.
    if (offsetY == 0) {
      font.setPalette(2);
    } else {
      font.setPalette(0);
    }
    font.drawText(screenGraphics, 0, (x + w) >> 1, y, 3);

    y += font.getLineHeight() << 1;
    if (offsetY == 1) {
      font.setPalette(2);
    } else {
      font.setPalette(0);
    }
    font.drawText(screenGraphics, 1, (x + w) >> 1, y, 3);

    // When offsetY is 0, y steps back two line heights to the first option, so the gradients frame
    // the selected row.
    y -= ((1 - offsetY) * (font.getLineHeight() << 1));
    fillGradientBar(screenGraphics,
        x,
        x + w,
        y - (highlightHeight >> 1) + 1,
        0x00FF0000,
        0x00FFFFFF);

    fillGradientBar(screenGraphics,
        x,
        x + w,
        y + (highlightHeight >> 1) + 1,
        0x00FF0000,
        0x00FFFFFF);

    softKeyLeft = 267;
    softKeyRight = -1;
    drawSoftKeys();
  }

  private static void showResultDialog() {
    // This uses lineHeight as last set by showMainDialog. The box is four line heights tall and
    // centered on the screen.
    int y = (screenHeight >> 1) + (-2 * lineHeight);
    int h = 4 * lineHeight;

    drawOverlay(0, y, screenWidth, h);
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

    font.setPalette(0);
    font.drawText(screenGraphics, 185,
        (screenWidth) >> 1,
        screenHeight >> 1,
        3);

    softKeyLeft = 261;
    softKeyRight = -1;
    drawSoftKeys();
  }

  static boolean isLevelAvailable() {
    boolean visible = false;

    // Negative bank or piece values mean there is nothing to check. They return before any table
    // is indexed.
    if (activeBank < 0 || currentPiece < 0) {
      return false;
    }

    switch (cellKinds[activeBank][currentPiece]) {
      case 0:
      case 2:
      case 4:
        if (player.position < 3) {
          visible = true;
          // The reward drops by rewardSteps per priority step. With 1000 and 200, priority 2
          // gives 600.
          raceReward =
              eventRewards[activeBank][currentPiece]
                  - (player.position
                  * rewardSteps[activeBank][currentPiece]);
        } else {
          visible = false;
        }
        break;

      case 1:
        // The limit is scaled by 10000 into resumeTime units. A limit of 9 allows up to 90,000.
        if ((Track.groupSide[currentPiece] * 10000 - resumeTime) >= 0L) {
          visible = true;
          raceReward = eventRewards[activeBank][currentPiece];
        } else {
          visible = false;
        }
        break;

      case 3:
        // This passes only within 2 of the goal, losing rewardSteps per missing unit. With goal
        // 10 and value 8 the reward is eventRewards - 2 * rewardSteps.
        if (currentValue >= (Track.groupKind[currentPiece] - 2)) {
          raceReward =
              eventRewards[activeBank][currentPiece]
                  - ((Track.groupKind[currentPiece] - currentValue)
                  * rewardSteps[activeBank][currentPiece]);
          visible = true;
        } else {
          visible = false;
        }
        break;

      case 5:
        switch (hudMode) {
          case 0:
            if (raceBonus >= Track.groupKind[currentPiece]) {
              raceReward = eventRewards[activeBank][currentPiece];
              visible = true;
            } else {
              visible = false;
            }
            break;
          case 1:
            if (currentValue >= Track.groupKind[currentPiece]) {
              raceReward = eventRewards[activeBank][currentPiece];
              visible = true;
            } else {
              visible = false;
            }
            break;
          case 2:
            if (player.position == 0) {
              visible = true;
              raceReward = eventRewards[activeBank][currentPiece];
            } else {
              visible = false;
            }
            break;
          case 3: {
            int alive = 0;
            // The count includes Track.lastPiece itself.
            for (int b = 0; b <= Track.pickedItem; b++) {
              alive += (Track.itemFlags[b] == 1) ? 1 : 0;
            }

            if (alive >= Track.groupKind[currentPiece]) {
              visible = true;
              raceReward = eventRewards[activeBank][currentPiece];
            } else {
              visible = false;
            }
          }
          break;
          case 4: {
            if (currentValue >= Track.groupKind[currentPiece]) {
              visible = true;
              raceReward = eventRewards[activeBank][currentPiece];
            } else {
              visible = false;
            }
          }
          break;
        }
        break;

      default:
        visible = false;
        break;
    }

    // Record the best completion time in seconds.
    if (visible && !aimEnabled) {
      if (!canStartRace()) {
        // -1 marks a piece with no stored time. Otherwise the stored seconds are compared in
        // thousandths, and the record is replaced only by a strictly smaller time.
        if (collisionMap[activeBank][currentPiece] == -1
            || ((collisionMap[activeBank][currentPiece] * 1000) > resumeTime)) {

          // The time is truncated to whole seconds, so 83,450 is stored as 83.
          collisionMap[activeBank][currentPiece] = (short) (resumeTime / 1000L);
        }
      }
    }

    return visible;
  }

  private static void drawInfoPanel() {
    int y;

    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    screenGraphics.setColor(0);

    // This runs every frame of the result phase, so raceReward is recomputed each time the panel is
    // drawn.
    if (!isLevelAvailable()) {
      backdrop.paintFrame(
          screenGraphics, 0, screenWidth, backdrop.getFrameHeight(0) >> 1, 1);

      y = backdrop.getFrameHeight(0) >> 1;

      font.drawText(screenGraphics, mapRows[activeStage][buttonState], 5, y, 6);

      int h = backdrop.getFrameHeight(0);
      drawOverlay(0, h, screenWidth, screenHeight - h, 0x403C47, 0xFFFFFF);
      y = h + font.getLineHeight();

      font.drawText(screenGraphics, 159, screenWidth >> 1, y, 3);
      y = y + (2 * font.getLineHeight());

      byte[] data = null;

      if (currentTrackCell() == 5) {

        data = smallFont.wrapText(getString(98 + activeBank).getBytes(), screenWidth);

      } else {

        if (activeStage == 0 && buttonState == 1) {
          data = smallFont.wrapText(getString(50).getBytes(), screenWidth);
        } else {
          data = smallFont.wrapText(getString(160).getBytes(), screenWidth);
        }
      }

      smallFont.setPalette(0);
      smallFont.drawText(screenGraphics, data, screenWidth >> 1, y, 17);
      return;
    }

    backdrop.paintFrame(screenGraphics, 0, screenWidth, backdrop.getFrameHeight(0) >> 1, 1);

    font.drawText(
        screenGraphics,
        162,
        5,
        backdrop.getFrameHeight(0) >> 1,
        6);

    drawOverlay(0,
        (screenHeight >> 2),
        screenWidth,
        (screenHeight >> 1),
        0x403C47,
        0xFFFFFF);

    y = (screenHeight >> 2) + 10;
    font.setPalette(1);

    if (cellKinds[activeBank][currentPiece] == 3) {

      // The availability check only passes for kind 3 within 2 of the goal, so the id stays within
      // 163..165.
      font.drawText(
          screenGraphics,
          163 + (Track.groupKind[currentPiece] - currentValue),
          10,
          y,
          20);

    } else if ((currentTrackCell() == 5) || (currentTrackCell() == 1)) {

      font.drawText(screenGraphics, 166, 10, y, 20);

    } else {

      // For kinds 0, 2 and 4 the availability check already required lanePriority below 3, so the
      // id stays within 163..165.
      font.drawText(
          screenGraphics,
          163 + player.position,
          10,
          y,
          20);
    }

    font.drawText(screenGraphics,
        new StringBuffer().append(raceReward).append("$").toString(), screenWidth - 10, y, 24);

    font.setPalette(0);

    for (int i = 0; i < 5; i++) {
      y += font.getLineHeight() + (font.getLineHeight() >> 1);

      font.drawText(
          screenGraphics,
          167 + i,
          10,
          y,
          20);

      switch (i) {
        case 0: {

          font.drawText(screenGraphics,
              new StringBuffer().append(bonus).append("$").toString(), screenWidth - 10, y, 24);
        }
        break;
        case 1: {

          font.drawText(
              screenGraphics,
              new StringBuffer().append(screenOffsetY).append("$").toString(),
              screenWidth - 10,
              y,
              24);
        }
        break;
        case 2: {

          font.drawText(screenGraphics,
              new StringBuffer().append(cursorX).append("$").toString(), screenWidth - 10, y, 24);
        }
        break;

        case 3: {

          font.drawText(
              screenGraphics,
              new StringBuffer().append(hits).append("$").toString(),
              screenWidth - 10,
              y,
              24);
        }
        break;

        case 4: {
          // A positive eventSpent is shown with a leading minus sign.
          String s =
              (eventSpent > 0) ? "-" : "";

          font.drawText(screenGraphics,
              new StringBuffer().append(s).append(eventSpent).append("$")
                  .toString(), screenWidth - 10, y, 24);
        }
        break;
      }
    }

    font.setPalette(1);

    font.drawText(
        screenGraphics,
        new StringBuffer().append(getString(172)).append(" ").append(eventMoney).append("$").append(" !").toString(),
        screenWidth >> 1,
        screenHeight - (screenHeight >> 2) - 10,
        33);

    font.setPalette(0);
  }

  private static void drawResults() {
    int y;
    byte[] line1;
    byte[] line2;
    byte[] line3;
    if(needsClear) {
      // Everything below is drawn only while needsClear is set.
      backdrop.paintFrame(screenGraphics, 0, screenWidth, backdrop.getFrameHeight(0) >> 1, 1);
      drawOverlay(0, backdrop.getFrameHeight(0), screenWidth, screenHeight - backdrop.getFrameHeight(0), 4209735, 16777215);
      line1 = smallFont.wrapText(getString(182).getBytes(), screenWidth - 10);
      line2 = smallFont.wrapText(getString(183).getBytes(), screenWidth - 10);
      // The charge is wrapped in colour codes 1 and 0. It is shown only when chargeAmount is
      // positive.
      line3 = smallFont.wrapText((getString(184) + " " + Sprite2.colorCodes[1] + chargeAmount + "$" + Sprite2.colorCodes[0]).getBytes(), screenWidth - 10);
      font.setPalette(0);
      font.drawText(screenGraphics, 181, 2, 4, 4);
      y = backdrop.getFrameHeight(0);
      // Text starts 40 below the backdrop, with gaps of lineHeight+10 and lineHeight+20. Example:
      // backdrop height 30 puts the first block at 70.
      y += 40;
      smallFont.drawText(screenGraphics, line1, Display2.screenWidth >> 1, y, 1);
      y += Sprite2.lineHeight + 10;
      smallFont.drawText(screenGraphics, line2, Display2.screenWidth >> 1, y, 1);
      y += Sprite2.lineHeight + 20;
      if(chargeAmount > 0) {
        smallFont.drawText(screenGraphics, line3, screenWidth >> 1, y, 1);
      }
      font.drawText(screenGraphics, 261, 2, screenHeight - 4, 36);
    }
  }


  private static void updateRaceLoop() {
    player.clearAction(-389);
    if(bossActive && RacerCar.autoAccelerate && player.accelerating) {
      player.clearAction(4);
      if((lastHeldKeys & 0x404) != 0) {
        player.clearAction(4);
      }
    }
    if(player.halted) {
      player.setFlags(0);
      player.clearAction(4);
    }
    // boostReady is one-shot: it is cleared here.
    if(boostReady) {
      boostReady = false;
      player.addAction(4);
      player.addAction(32);
    }

    if(!player.halted) {
      if((lastHeldKeys & 1) != 0) {
        // A jump needs action 256 unset, the car upright and grounded, and no piece or a piece
        // whose cell kind is not 2.
        if(!player.hasAction(256) && !player.reversed && !player.inAir && ((Display2.currentPiece == -1) || (Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 2))) {
          player.addAction(256);
          player.jump();
        }
      }
      else if((lastHeldKeys & 0x2040) != 0) {
        // Reversed driving swaps steering actions 1 and 2.
        player.addAction(player.reversed ? 1 : 2);
      }
      else if((lastHeldKeys & 0x1010) != 0) {
        player.addAction(player.reversed ? 2 : 1);
      }
      // The cell kind is read only when currentPiece is not -1.
      if((Display2.currentPiece == -1) || ((Display2.currentPiece != -1) && (Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 2))) {
        if((lastHeldKeys & 8) != 0 && !player.halted) {
          player.addAction((player.reversed ? 1 : 2) | 16);
        }
        else if((lastHeldKeys & 2) != 0 && !player.halted) {
          player.addAction((player.reversed ? 2 : 1) | 16);
        }
      }
    }
    if(((lastHeldKeys & 0x900) == 0 && (inputBits & 0x900) == 0) || player.reversed || player.halted) {
      if(((inputBits & 0x4020) == 0 && (lastHeldKeys & 0x4020) == 0) || player.reversed) {
        // Holding 0x900 while halted going forward, or from lastHeldKeys while reversed, flips the
        // car into reverse, except on track cell kind 2.
        if((currentTrackCell() != 2) && ((((inputBits & 0x900) != 0) && player.halted && !player.reversed) || (((lastHeldKeys & 0x900) != 0) && player.reversed))) {
          player.addAction(64);
          player.reversed = true;
          player.halted = false;
        }
      }
      else {
        player.clearAction(8);
        player.addAction(4);
        player.halted = false;
      }
    }
    else {
      player.addAction(8);
    }
    // While halted only action 4 is added; the return skips action 32.
    if((lastHeldKeys & 0x900) == 0 && (inputBits & 0x900) == 0 && (inputBits & 0x404) != 0 && !player.reversed) {
      if(player.halted) {
        player.addAction(4);
        return;
      }
      player.addAction(4);
      player.addAction(32);
    }
  }


  private static void fillRect(int x, int y, int width, int height, int color) {
    drawThickLine(Display2.screenGraphics, x, y, width, height, color);
  }


  private static void drawThickLine(Graphics g, int x, int y, int width, int height, int color) {
    try {
      g.setClip(x, y, width, height);
      // Graphics3D refuses to bind while a target is already bound. The catch therefore releases
      // and retries once; an exception from the retry propagates. On return the target is still
      // bound.
      graphics3D.bindTarget(g, true, 0);
      background.setColor(color);
      graphics3D.clear(background);
      return;
    }
    catch(Exception exception) {
      releaseGraphics();
      g.setClip(x, y, width, height);
      graphics3D.bindTarget(g, true, 0);
      background.setColor(color);
      graphics3D.clear(background);
      exception.printStackTrace();
      return;
    }
  }


  private static void fillBackground(int color) {
    fillRect(0, viewTop, Display2.screenWidth, viewHeight, color);
  }


  private static void releaseGraphics() {
    graphics3D.releaseTarget();
  }


  // Counts for every car how many cars are ahead of it.
  static void scanNextCorner() {
    player.position = 0;
    for(int i = 0; i < maxPlayers; i++) {
      aiCars[i].position = 0;
    }
    for(int i = 0; i < maxPlayers; i++) {
      if(compareProgress(aiCars[i], player) == 0) {
        player.position++;
      }
    }
    for(int i = 0; i < maxPlayers; i++) {
      if(compareProgress(player, aiCars[i]) == 0) {
        aiCars[i].position++;
      }
      for(int j = 0; j < maxPlayers; j++) {
        if(j != i && compareProgress(aiCars[j], aiCars[i]) == 0) {
          aiCars[i].position++;
        }
      }
    }
  }


  // Returns 0 when the first car is ahead of the second one, else 1.
  static int compareProgress(RacerCar car1, RacerCar car2) {
    if(car1.progress > car2.progress) {
      return 0;
    }
    if(car1.progress < car2.progress) {
      return 1;
    }
    if(car1.nodeCode == -1) {
      // The heading always comes from the car that is not the player. When neither car is the
      // player, it comes from car1.
      RacerCar reference = car1 == player ? car2 : car1;
      int angle;
      // With equal progress and no node, car1 counts as ahead when the direction from car2 to car1
      // is within 1024 of the track heading at the reference car. When the reference faces back,
      // 2048 is added to that direction, the same shift startIntro uses to turn a heading round.
      if(((angle = MathUtil.angleDiff(MathUtil.wrapAngle(MathUtil.atan2(car1.posX - car2.posX, car1.posY - car2.posY) + (reference.mirrored ? 2048 : 0)), Track.curveAt(reference.segmentSlot, reference.segmentPoint))) < 0 ? -angle : angle)
          < 1024) {
        return 0;
      }
      return 1;
    }
    int segment;
    // The larger target segment of the two is used. If both are -1, car1 is never reported as
    // ahead.
    if((segment = car1.targetSegment > car2.targetSegment ? car1.targetSegment : car2.targetSegment) == -1) {
      return 1;
    }
    // The reference point is the end of the segment that touches car1's node: index 0 when the
    // segment starts there, otherwise its last point.
    int point = Track.neighbours[segment][0] == car1.nodeCode ? 0 : Track.segmentSizes[segment] - 1;
    int targetX = Track.midX(segment, point);
    int targetY = Track.midY(segment, point);
    // The car nearer by Manhattan distance wins. Example: target (0,0), car1 at (10,0), car2 at
    // (0,5) gives 10 against 5, so the result is 1. A tie also returns 1.
    if((car1.posX - targetX < 0 ? -(car1.posX - targetX) : car1.posX - targetX) + (car1.posY - targetY < 0 ? -(car1.posY - targetY) : car1.posY - targetY)
        < (car2.posX - targetX < 0 ? -(car2.posX - targetX) : car2.posX - targetX) + (car2.posY - targetY < 0 ? -(car2.posY - targetY) : car2.posY - targetY)) {
      return 0;
    }
    return 1;
  }


  private static void resetFocusState(){
    Display2.raceReward = 0;
    Display2.bonus = 0;
    Display2.crashes = 0;
    Display2.eventSpent = 0;
    Display2.hits = 0;
    Display2.nearMisses = 0;
    Display2.eventMoney = 0;
  }


  private static void applyCarUpgrades() {
    int upgradeCount = 0;
    // A missing part list at either level means no upgrades are applied.
    if(SpriteInstance.modelParts[Display2.player.model.id] == null) {
      upgradeCount = 0;
    }
    else if(SpriteInstance.modelParts[Display2.player.model.id][3] == null) {
      upgradeCount = 0;
    }
    else {
      upgradeCount = SpriteInstance.modelParts[Display2.player.model.id][3].length;
    }
    if(upgradeCount != 0) {
      for(int i = 0; i < upgradeCount; ++i) {
        Display2.player.applyUpgrade(i);
      }
    }
  }


  // Runs one set-up step of a race, or steps 1 to 6 when all is set.
  private static void setupRace(int step, boolean all) {
    // The queued piece is promoted before the loop, so with all set this happens once and the
    // recursive calls find selectedSlot at -1.
    if(selectedSlot != -1) {
      currentPiece = selectedSlot;
      selectedSlot = -1;
    }
    if(all) {
      for(int i = 1; i < 7; i++) {
        setupRace(i, false);
      }
      return;
    }
    switch(step) {
      case 1:
        applyCarUpgrades();
        prepareRaceData();
        syncState();
        resetState((byte) 0);
        needsClear = true;
        // hudMode set here is read by steps 2, 3, 5 and 6, so step 1 must run first.
        if(cellKinds[activeBank][currentPiece] == 5) {
          hudMode = activeBank;
        }
        else {
          hudMode = -1;
        }
        resetFocusState();
        player.prepareStart();
        Track.findOnTrack(Track.midX(Track.groupNode[currentPiece], Track.groupPos[currentPiece]), Track.midY(Track.groupNode[currentPiece], Track.groupPos[currentPiece]), true);
        resumeTime = 0L;
        return;
      case 2: {
        Display2.maxPlayers = Track.groupMode[Display2.currentPiece];
        Display2.player.placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece], 0);
        int direction = 1;
        // Cars line up in the opposite direction when the start segment begins at the first route
        // node. Example: start point 20 and direction -1 put the cars at 18, 16, 14.
        if((Track.tailCount[Display2.currentPiece] > 0) && (Track.neighbours[Track.groupNode[Display2.currentPiece]][0] == Track.tailIds[Display2.currentPiece][0])) {
          direction = -1;
        }

        for(int i = 0; i < Display2.maxPlayers; ++i) {
          Display2.aiCars[i].reset();
          // Kind 3 only zeroes the delay and then falls through to the default placement below.
          if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 3) {
            Display2.aiCars[i].startDelay = 0;
          }
          else {
            if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 7) {
              Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece], i);
              Display2.aiCars[i].behavior = 2;
              continue;
            }
            if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 2) {
              Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece], i);
              continue;
            }
            if((Display2.hudMode == 1) || (Display2.hudMode == 2)) {
              Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece] + (2 * direction), i);
              continue;
            }
            if(Display2.hudMode == 4) {
              if(i == 0) {
                Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece] + (3 * direction), i);
                Display2.aiCars[i].behavior = 1;
                continue;
              }

              // These cars sit around the start point regardless of direction: car 1 at start-1,
              // car 2 at start.
              Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], (Track.groupPos[Display2.currentPiece] - 2) + i, i);
              continue;
            }
          }

          Display2.aiCars[i].placeAt(Track.groupNode[Display2.currentPiece], Track.groupPos[Display2.currentPiece] + 2 * (i + 1) * direction, i);
        }

        computeTotalLapDistance();
        scanTrackObstacles();
        return;
      }
      case 3:
        if(Track.tailCount[Display2.currentPiece] > 0) {
          // optionValues holds the running length of the route. Example: segment lengths 10, 8, 12
          // give 10, 18, 30. optionLimits holds the segment of each leg.
          Display2.optionValues = new int[Track.tailCount[Display2.currentPiece]];
          Display2.optionLimits = new int[Track.tailCount[Display2.currentPiece]];
          int firstSegment;
          // The first leg is the segment closing the loop from the last route node back to the
          // first. If there is none, the start segment is used.
          if((firstSegment = Track.findLink(Track.tailIds[Display2.currentPiece][0], Track.tailIds[Display2.currentPiece][Track.tailCount[Display2.currentPiece] - 1])) == -1) {
            Display2.optionLimits[0] = Track.groupNode[Display2.currentPiece];
            Display2.optionValues[0] = Track.segmentLengths[Track.groupNode[Display2.currentPiece]];
          }
          else {
            Display2.optionLimits[0] = firstSegment;
            Display2.optionValues[0] = Track.segmentLengths[firstSegment];
          }

          for(int k = 1; k < Track.tailCount[Display2.currentPiece]; ++k) {
            int segment = Track.findLink(Track.tailIds[Display2.currentPiece][k - 1], Track.tailIds[Display2.currentPiece][k]);
            Display2.optionLimits[k] = segment;
            Display2.optionValues[k] = Display2.optionValues[k - 1] + Track.segmentLengths[segment];
          }
        }

        if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 1) {
          buildReachability();
        }

        if(((Display2.cellKinds[Display2.activeBank][Display2.currentPiece] == 1) || (Display2.hudMode == 0)) || ((Display2.hudMode == 1) || (Display2.hudMode == 4))) {
          updateBlockedEdges(true);
        }

        copyCarStates();
        return;
      case 4:
        // optionLimits exists here only because step 3 allocates it under the same routeLengths >
        // 0 condition.
        if(Track.tailCount[currentPiece] > 0 && hudMode != 4 && cellKinds[activeBank][currentPiece] != 1) {
          for(int i = 0; i < Track.sectionCount; i++) {
            Track.segmentEnabled[i] = false;
          }
          for(int i = 0; i < optionLimits.length; i++) {
            Track.segmentEnabled[optionLimits[i]] = true;
          }
          Track.segmentEnabled[Track.groupNode[currentPiece]] = true;
          Track.segmentEnabled[Track.groupEdge[currentPiece]] = true;
        }
        if(Track.extraCount[currentPiece] > 0) {
          triggers = new TrackTrigger[Track.extraCount[currentPiece]];
          for(int i = 0; i < Track.extraCount[currentPiece]; i++) {
            triggers[i] = new TrackTrigger(Track.extraIds[currentPiece][i], Track.extraPos[currentPiece][i], Track.extraFlagB[currentPiece][i], Track.extraFlagA[currentPiece][i]);
          }
        }
        break;
      case 5:
        if(Display2.hudMode == 3) {
          Track.buildDrawPositions();
        }
        // Corner-quad tracks return without connecting any route node.
        if(Display2.hudMode == 0) {
          Track.buildItems(null);
          return;
        }
        if(Display2.cellKinds[Display2.activeBank][Display2.currentPiece] != 1) {
          for(int i = 0; i < Track.tailCount[Display2.currentPiece]; ++i) {
            Track.segments[Track.tailIds[Display2.currentPiece][i]].connect(Track.tailIds[Display2.currentPiece][i]);
          }

          // Besides the route nodes, the far node of the start segment and of the end segment is
          // connected, unless start and end point coincide.
          if((Track.tailCount[Display2.currentPiece] > 0) && (Track.groupPos[Display2.currentPiece] != Track.groupPosB[Display2.currentPiece])) {
            if(Track.neighbours[Track.groupNode[Display2.currentPiece]][0] == Track.tailIds[Display2.currentPiece][0]) {
              Track.segments[Track.neighbours[Track.groupNode[Display2.currentPiece]][1]].connect(Track.neighbours[Track.groupNode[Display2.currentPiece]][1]);
            }
            else {
              Track.segments[Track.neighbours[Track.groupNode[Display2.currentPiece]][0]].connect(Track.neighbours[Track.groupNode[Display2.currentPiece]][0]);
            }

            if(Track.neighbours[Track.groupEdge[Display2.currentPiece]][0] == Track.tailIds[Display2.currentPiece][Track.tailCount[Display2.currentPiece] - 1]) {
              Track.segments[Track.neighbours[Track.groupEdge[Display2.currentPiece]][1]].connect(Track.neighbours[Track.groupEdge[Display2.currentPiece]][1]);
              return;
            }
            Track.segments[Track.neighbours[Track.groupEdge[Display2.currentPiece]][0]].connect(Track.neighbours[Track.groupEdge[Display2.currentPiece]][0]);
            return;
          }
        }
        break;
      case 6:
        for(int i = 0; i < Display2.maxPlayers; ++i){
          Display2.aiCars[i].progress = Display2.aiCars[i].computeProgress();
        }

        Display2.player.progress = Display2.player.computeProgress();
        scanNextCorner();
        if((Display2.hudMode == 3) || (Display2.activeBank < 3)) {
          Display2.boss.active = false;
        }

        // The fly-over runs only when the race cannot start at once and neither gameOver nor
        // aimEnabled is set.
        if(!canStartRace() && !Display2.gameOver && !Display2.aimEnabled) {
          startIntro();
        }
        else {
          skipIntro();
        }

        // All five cars are switched off before the first maxPlayers are switched on again, so
        // aiCars needs at least five entries and maxPlayers at most five.
        for(int i = 0; i < 5; ++i){
          Display2.aiCars[i].active = false;
        }

        for(int i = 0; i < Display2.maxPlayers; ++i){
          Display2.aiCars[i].active = true;
        }

        resetTraffic(8000);
        currentValue = Display2.raceBonus = 0;
        RacerCar.focusTarget = -1;
        collectGarbage(true);
        break;
      default:
        break;
    }
  }


  // Undoes one set-up step of a race, or steps 1 to 6 when all is set.
  private static void teardownRace(int step, boolean all) {
    if(all) {
      for(int i = 1; i < 7; i++) {
        teardownRace(i, false);
      }
      return;
    }
    // Checked after the all loop, since step 6 clears currentPiece and the earlier steps still
    // index with it.
    if(currentPiece == -1) {
      return;
    }
    switch(step) {
      case 1:
        applyCarUpgrades();
        syncState();
        gameOver = false;
        resetState((byte) 0);
        needsClear = true;
        for(int i = 0; i < 5; i++) {
          aiCars[i].active = false;
        }
        break;
      case 2:
        for(int i = 0; i < Track.sectionCount; i++) {
          Track.segmentEnabled[i] = true;
        }
        break;
      case 3:
        Display2.optionValues = null;
        if(Display2.triggers != null) {
          for(int i = 0; i < Display2.triggers.length; ++i){
            Display2.triggers[i] = null;
          }
          Display2.triggers = null;
          return;
        }
        break;
      case 4:
        if(Display2.hudMode == 0) {
          Track.clearItems();
        }
        else if(Display2.hudMode == 3) {
          Track.clearDrawPositions();
        }
        // This mirrors setup step 5: each node connected there is reset here.
        for(int i = 0; i < Track.tailCount[Display2.currentPiece]; ++i) {
          Track.segments[Track.tailIds[Display2.currentPiece][i]].basic();
        }
        if((Track.tailCount[Display2.currentPiece] > 0) && (Track.groupPos[Display2.currentPiece] != Track.groupPosB[Display2.currentPiece])) {
          if(Track.neighbours[Track.groupNode[Display2.currentPiece]][0] == Track.tailIds[Display2.currentPiece][0]) {
            Track.segments[Track.neighbours[Track.groupNode[Display2.currentPiece]][1]].basic();
          }
          else{
            Track.segments[Track.neighbours[Track.groupNode[Display2.currentPiece]][0]].basic();
          }
          if(Track.neighbours[Track.groupEdge[Display2.currentPiece]][0] == Track.tailIds[Display2.currentPiece][Track.tailCount[Display2.currentPiece] - 1]) {
            Track.segments[Track.neighbours[Track.groupEdge[Display2.currentPiece]][1]].basic();
          }
          else {
            Track.segments[Track.neighbours[Track.groupEdge[Display2.currentPiece]][0]].basic();
          }
        }

        // After the reset, dead ends whose route flag is clear are closed again.
        clearBlockedEdges();
        updateBlockedEdges(false);
        return;
      case 6:
        clearTrackObstacles();
        lastSelectedIndex = currentPiece;
        currentPiece = -1;
        if(aimEnabled) {
          changeState(21);
        }
        else {
          // Next state: aimEnabled opens screen 21. Otherwise the career advances, or with nothing
          // queued the player is respawned in state 0. Otherwise the queued piece starts in state
          // 2.
          if(canStartRace() && menuIndex != 21) {
            advanceCareer();
          }
          else if(selectedSlot == -1) {
            setPhase(0);
            respawnPlayer();
          }
          else {
            currentPiece = selectedSlot;
            selectedSlot = -1;
            setPhase(2);
          }
          if(!canStartRace()) {
            lockInput(20);
          }
        }
        collectGarbage(true);
        break;
      default:
        break;
    }
  }


  // Puts the player back on the track, on a random exit when standing at a junction.
  private static void respawnPlayer() {
    int segment;
    int point;
    if(player.nodeCode != -1) {
      int exitIndex = MathUtil.randomRange(0, Track.segments[player.nodeCode].linkCount - 1);
      segment = Track.segments[player.nodeCode].links[exitIndex];
      point = 0;
      // When the junction is the far end of the chosen segment, the player is put two points
      // before that end instead of at point 0.
      if(Track.neighbours[segment][1] == player.nodeCode) {
        point = Track.segmentSizes[segment] - 2;
      }
    }
    else {
      segment = player.segmentSlot;
      point = player.segmentPoint;
    }
    player.segmentSlot = segment;
    player.segmentPoint = point;
    player.posX = Track.midX(player.segmentSlot, player.segmentPoint);
    player.posY = Track.midY(player.segmentSlot, player.segmentPoint);
    Track.findOnTrack(player.posX, player.posY, true);
    player.setFlags(13620);
    player.addAction(4);
    playMusic(carSlotCount(), Config.speed);
  }


  // Starts the camera fly-over along the track towards the player.
  private static void startIntro() {
    setPhase(3);
    resetCamera();
    elapsedTime = 0L;
    introMoving = true;
    introPoint = player.segmentPoint - 15;
    introStep = 2;
    introNextPoint = introPoint + 2;
    // The camera starts 15 points behind the player, or 15 ahead when the start segment ends at
    // the first route node, and walks towards the player two points per hop.
    if(Track.tailCount[currentPiece] > 0 && Track.neighbours[Track.groupNode[currentPiece]][1] == Track.tailIds[currentPiece][0]) {
      introPoint = player.segmentPoint + 15;
      introStep = -2;
    }
    if(introPoint < 0) {
      introPoint = 0;
    }
    // Clamped to [0, length-2]. Example: player at point 40 with step 2 starts the camera at 25,
    // heading for 27.
    if(introPoint >= Track.segmentSizes[player.segmentSlot] - 2) {
      introPoint = Track.segmentSizes[player.segmentSlot] - 2;
    }
    introTargetAngle = Track.segmentAngles[player.segmentSlot][introPoint];
    if(introStep == -2) {
      introTargetAngle = MathUtil.addAngle(introTargetAngle, 2048);
    }
    introNextPoint = introPoint + introStep;
    cameraYaw = introTargetAngle;
    introX = Track.midX(player.segmentSlot, introPoint);
    introY = Track.midY(player.segmentSlot, introPoint);
    // The camera starts 250 below its target height and eases up to it in updateCamera.
    introHeight = Track.midZ(player.segmentSlot, introPoint) + 300;
    camZ = introHeight - 250;
    camDistance = RacerCar.viewDistance;
    introTargetX = Track.midX(player.segmentSlot, introNextPoint);
    introTargetY = Track.midY(player.segmentSlot, introNextPoint);
  }


  private static void updateCamera() {
    elapsedTime += (long) frameDelta;
    camDistance = RacerCar.viewDistance;
    camZ = MathUtil.getInterpolationStep(camZ, introHeight, 10);
    if(elapsedTime >= 300L && introMoving) {
      if(introNextPoint == player.segmentPoint) {
        introMoving = false;
        introTargetX = player.posX;
        introTargetY = player.posY;
        introTargetAngle = player.angle;
      }
      else {
        elapsedTime = 0L;
        introPoint = introNextPoint;
        introTargetAngle = Track.segmentAngles[player.segmentSlot][introPoint];
        introNextPoint = introPoint + introStep;
        boolean passedPlayer = false;
        if(introStep > 0) {
          if(introNextPoint > player.segmentPoint) {
            passedPlayer = true;
          }
        }
        else {
          introTargetAngle = MathUtil.addAngle(introTargetAngle, 2048);
          if(introNextPoint < player.segmentPoint) {
            passedPlayer = true;
          }
        }
        // Hops of two points can jump over the player's point. The next hop is snapped onto it so
        // the check at the top of the method can end the movement.
        if(passedPlayer) {
          introNextPoint = player.segmentPoint;
        }
        else {
          introTargetX = Track.midX(player.segmentSlot, introNextPoint);
          introTargetY = Track.midY(player.segmentSlot, introNextPoint);
        }
      }
    }
    else {
      int limit = 15;
      if(cellKinds[activeBank][currentPiece] == 1) {
        limit = 5;
      }
      // While the camera hops, elapsedTime is reset every 300, so this limit only fires once the
      // hops have stopped: after 4500, or 1500 for cell kind 1.
      if(elapsedTime > limit * 300) {
        skipIntro();
      }
      // Position eases only on frames without a hop.
      introX = MathUtil.getInterpolationStep(introX, introTargetX, 20);
      introY = MathUtil.getInterpolationStep(introY, introTargetY, 20);
    }
    if(!introMoving) {
      // The camera turns more gently once it has settled behind the player.
      cameraYaw = MathUtil.approachAngle(cameraYaw, introTargetAngle, 8);
      return;
    }
    cameraYaw = MathUtil.approachAngle(cameraYaw, introTargetAngle, 15);
  }


  private static void skipIntro() {
    // The player is stepped 35 times so the race starts from the same state the fly-over would
    // have reached.
    for(int i = 0; i < 35; i++) {
      updatePlayer(player);
    }
    handleTap(activeBank, currentPiece);
  }


  static void updateTriggers() {
    // triggers is allocated in setup step 4 only when the count is above zero, and then with
    // exactly that many entries.
    for(int i = 0; i < Track.extraCount[currentPiece]; i++) {
      triggers[i].check(player);
    }
  }


  // Closes the dead-end segments, all of them or only those whose route is locked.
  private static void updateBlockedEdges(boolean all) {
    for(int i = 0; i < Track.sectionCount; i++) {
      if(Track.neighbours[i][0] == -1 || Track.neighbours[i][1] == -1) {
        // One end is -1, so the larger value is the real node. Example: ends (-1, 7) give node 7.
        short node = Track.neighbours[i][0] > Track.neighbours[i][1] ? Track.neighbours[i][0] : Track.neighbours[i][1];
        int blocked;
        // Inside this branch blocked is always 1, so the segment is hidden and its node connected.
        // With all false, segments whose route flag is set are left as they are.
        if((blocked = all ? 1 : !flags[findValue(i)] ? 1 : 0) != 0) {
          Track.segmentEnabled[i] = blocked == 0;
          Track.segments[node].connect(node);
        }
      }
    }
  }


  private static void clearBlockedEdges() {
    for(int i = 0; i < Track.sectionCount; i++) {
      if(Track.neighbours[i][0] == -1 || Track.neighbours[i][1] == -1) {
        short node = Track.neighbours[i][0] > Track.neighbours[i][1] ? Track.neighbours[i][0] : Track.neighbours[i][1];
        Track.segmentEnabled[i] = true;
        Track.segments[node].basic();
      }
    }
  }

	private static void drawBottomBar() {
		backdrop.paintFrame(screenGraphics, 0, screenWidth, backdrop.getFrameHeight(0) >> 1,
				1);
		font.drawText(screenGraphics, 180, screenWidth >> 1,
				backdrop.getFrameHeight(0) >> 1, 3);
		// each shown entry takes a label line and a value line
		int boxHeight = 0;
		// -1 hides an entry. Each shown entry adds four line heights to the box.
		if (aimDir != -1) {
			boxHeight = 0 + (font.getLineHeight() << 2);
		}
		if (inputMode != -1) {
			boxHeight += font.getLineHeight() << 2;
		}
		// The shift applies to the difference, so the box is centred vertically.
		drawOverlay(0, screenHeight - boxHeight >> 1, screenWidth,
				boxHeight, 0x403C47, 0xFFFFFF);
		int y = (screenHeight - boxHeight >> 1) + (font.getLineHeight() << 1);
		if (aimDir != -1) {
			font.setPalette(0);
			font.drawText(screenGraphics, 238, 4, y, 6);
			int valueY = y + font.getLineHeight();
			font.setPalette(1);
			// Value strings are indexed from 111 by the setting.
			font.drawText(screenGraphics, 111 + aimDir, screenWidth - 4, valueY, 10);
			y = valueY + (font.getLineHeight() + 6);
		}
		if (inputMode != -1) {
			font.setPalette(0);
			font.drawText(screenGraphics, 36, 4, y, 6);
			int valueY = y + font.getLineHeight();
			font.setPalette(1);
			font.drawText(screenGraphics, 111 + inputMode, screenWidth - 4, valueY, 10);
		}
		font.setPalette(0);
	}

	private static void timerFire() {
		elapsedTime += (long) frameDelta;
		// page 1 advances by itself after two seconds, the others on a key press
		if (((inputBits & 0xC020) != 0 && bonusLevel != 1) ||
				(bonusLevel == 1 && elapsedTime >= 2000L)) {
			bonusLevel++;
			elapsedTime = 0L;
			// Paging ends once bonusLevel reaches maxLives.
			if (bonusLevel >= maxLives) {
				changeState(37);
			}
			lockInput(0);
		}
	}

	private static void openMainMenu() {
		drawGaugeView(4);
	}

	private static void openOptions() {
		drawGaugeView(61);
	}

	private static void drawTitle() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
		byte[] word = smallFont.wrapText(
				getString(151 + bonusLevel).getBytes(),
				screenWidth - 10);
		smallFont.setPalette(0);
		smallFont.drawText(screenGraphics, word, screenWidth >> 1,
					screenHeight >> 2, 3);

		int i;
		// Maps a page to its image. Pages 0 and 6 share image 0, and page 1 shows no image.
		switch (bonusLevel) {
		case 0:
		case 6:
			i = 0;
			break;
		case 2:
			i = 4;
			break;
		case 3:
			i = 3;
			break;
		case 4:
			i = 2;
			break;
		case 5:
			i = 1;
			break;
		default:
			i = -1;
			break;
		}
		if (i >= 0) {
			carModels[i].paintFrame(screenGraphics, 0, screenWidth,
					screenHeight, 0);
		}
		// Page 1 advances on a timer in timerFire, so it gets no key prompt.
		if (bonusLevel != 1) {
			font.drawText(screenGraphics, 261, 2, screenHeight - 4,
					32 | 4);
		}
	}

	private static void updateRaceStart() {
		switch (musicTrack) {
		case -1:
			if (hasUnlockableCars()) {
				musicTrack = 0;
				return;
			}
			if (hasUnlockableLevels()) {
				musicTrack = 1;
				return;
			}
			break;
		case 0:
			if ((inputBits & 0xC020) != 0) {
				t2++;
				// rounded-up page count
				if ((t1 / 2) + ((t1 % 2 == 0 ? 0 : 1)) < t2) {
					// After the first set is done, the second set is shown if it applies, before
					// anything is marked unlocked.
					if (hasUnlockableLevels()) {
						musicTrack = 1;
						return;
					}
					markUnlocked();
					if (aimEnabled) {
						changeState(21);
					} else {
						checkUnlocks();
					}
					sequenceStep = 0;
					lockInput(0);
					return;
				}
			}
			break;
		case 1:
			if ((inputBits & 0xC020) != 0) {
				t2++;
				// Page mode 1 shows one entry per page.
				if ((t1 / 1) + ((t1 % 1 == 0 ? 0 : 1)) < t2) {
					markUnlocked();
					if (aimEnabled) {
						changeState(21);
					} else {
						checkUnlocks();
					}
					sequenceStep = 0;
					lockInput(0);
				}
			}
			break;
		default:
			break;
		}
	}

	static int currentTrackCell() {
		if (currentPiece != -1) {
			return cellKinds[activeBank][currentPiece];
		}
		return -1;
	}

	private static void copyCarStates() {
		if (hudMode == 4) {
			for (int i = 2; i < 5; i++) {
				aiCars[i].model = aiCars[1].model;
				aiCars[i].shadowModel = aiCars[1].shadowModel;
				aiCars[i].wheelModel = aiCars[1].wheelModel;
			}
		} else {
			for (int i = 2; i < 5; i++) {
				// i & 1 alternates slots 2, 3 and 4 between the models of cars 0, 1 and 0. The
				// model references are shared, not copied.
				aiCars[i].model = aiCars[i & 1].model;
				aiCars[i].shadowModel = aiCars[i & 1].shadowModel;
				aiCars[i].wheelModel = aiCars[i & 1].wheelModel;
			}
		}
	}

	// One loading step per call; sequenceStep advances while advanceState stays set.
	private static void stepGameState() {
		advanceState = true;
		collectGarbage(true);
		switch (sequenceStep) {
		case 0:
			if (isMusicPlaying() && currentMusic == 0) {
				stopAllMusic();
			}
			// Cycles through 0 to 6 on each load.
			hitRadius = (hitRadius + 1) % 7;
			// Picks a random string id from a run starting at 274; drawMessage shows it while
			// loading.
			tipTextId = MathUtil.randomInt(0, 12);
			tipTextId += 274;
			needsClear = true;
			break;
		case 1:
			clearImages();
			break;
		case 2:
			loadEngineSounds();
			loadSfxSet();
			break;
		case 4:
			// Ticks 3, 5, 49 and 50 have no case, so they only advance the counter.
			openResource("/pngs", true);
			break;
		case 6:
			Track.unusedCounter = 0;
			// Only one of mapSprite (here) and the tick-15 emitter is created, since they need
			// opposite soundEnabled values.
			if (Config.musicEnabled && Config.soundEnabled) {
				mapSprite = new Sprite2();
				mapSprite.load(readResource(2, false), 0);
				discardCacheEntry(2);
				mapSprite.setRegion(0, 0, -1, -1);
				mapSprite.build();
			}
			carModels = new Sprite2[1];
			carModels[0] = new Sprite2();
			carModels[0].load(readResource(bankInfo[activeBank][6], false), 0);
			discardCacheEntry(bankInfo[activeBank][6]);
			break;
		case 7:
			if (Config.fullscreen) {
				byte[] gtb;
				gtb = readResource(0, false);
				backgroundImage2 = ImageLoader.createImage(gtb, 0, gtb.length);
			}
			break;
		case 8:
			// Track.rawData is filled here, parsed at tick 10 and released at tick 11, so these
			// three steps must keep this order.
			loadTrackForRound();
			break;
		case 9:
			initRenderer();
			background.setColorClearEnable(Config.demoMode);
			setTrackSlots();
			break;
		case 10:
			startTrackAudio();
			startStageIntro(activeBank);
			collectGarbage(true);
			break;
		case 11:
			releaseTrack();
			StageSetup.init();
			try {
				loadGameData();
				collectGarbage(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 12:
			setupTrackPhysics();
			break;
		case 13:
			loadCarConfig();
			collectGarbage(false);
			break;
		case 14:
			loadModels();
			setCameraFov(60);
			updateCamera(0);
			break;
		case 15:
			if (Config.musicEnabled && !Config.soundEnabled) {
				carModel = new ParticleEmitter(9, 7);
			}
			break;
		case 16:
			Preloader.begin();
			break;
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 25:
		case 26:
			// Each call does up to 3 units of work. Once this returns a non-negative value, the
			// counter jumps to 26 and the increment below lands on 27.
			if (Preloader.stepTextures(3) >= 0) {
				advanceState = true;
				sequenceStep = 26;
				Preloader.begin();
				break;
			}
			// Holding at 26 repeats this case until the textures finish.
			if (sequenceStep == 26) {
				advanceState = false;
			}
			break;
		case 27:
		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			if (Preloader.stepMeshes(3) >= 0) {
				advanceState = true;
				sequenceStep = 36;
				Preloader.begin();
				break;
			}
			if (sequenceStep == 36) {
				advanceState = false;
			}
			break;
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
			if (Preloader.stepAnimations(3) >= 0) {
				advanceState = true;
				sequenceStep = 46;
				break;
			}
			if (sequenceStep == 46) {
				advanceState = false;
			}
			break;
		case 47:
			// Meshes are prepared only after all three preload loops have finished.
			player.model.mesh.prepare();
			player.wheelModel.mesh.prepare();
			for (int i = 1; i < 5; i++) {
				aiCars[i].model.mesh.prepare();
			}
			freeFileBuffer();
			Preloader.clear();
			break;
		case 48:
			ParticleEmitter.resetAll();
			activeCar = player;
			break;
		case 51:
			// Waits on this tick until a key in the mask is pressed, then chooses where to go
			// next.
			if ((inputBits & 0x4020) != 0) {
				sequenceStep = 0;
				inputBuffer = null;
				resetGame();
				if (canStartRace()) {
					selectStartOption();
				} else if (!inputHeld[activeBank] && !aimEnabled) {
					advanceState = false;
					loadLevel(6, 0 + activeBank, true);
				} else if (selectedSlot != -1 && cellKinds[activeBank][selectedSlot] == 6) {
					setState(0, true);
				} else if (aimEnabled || selectedSlot != -1) {
					setupRace(0, true);
				} else {
					openTrackSelect();
				}
				repaintDelay = 2;
				tipTextId = -1;
			} else {
				// No key yet, so stay on tick 51.
				advanceState = false;
			}
			break;
		default:
			break;
		}
		if (advanceState) {
			sequenceStep++;
		}
	}

	private static void selectStartOption() {
		// Only bank 0 has start options; other banks return without action.
		if (activeBank != 0) return;
		switch (comboMode) {
		case 0:
			selectedSlot = 0;
			hudMode = -1;
			setupRace(0, true);
			break;
		case 2:
			elapsedMillis2 = 0L;
			elapsedTime = 0L;
			changeState(22);
			final int frames[] = new int[]
					{-1, 0, 106, 107};
			beginScene(screenHeight >> 2, screenHeight >> 1, frames, 0x06,
					frames.length - 2);
			break;
		case 1:
			selectedSlot = 1;
			loadLevel(6, 0, true);
			break;
		case 4:
			sequenceStep = 0;
			selectedSlot = 1;
			hudMode = -1;
			setupRace(0, true);
			break;
		default:
			break;
		}
	}

	static boolean canStartRace() {
		// Only combo modes 0 to 3 use selectStartOption, and only on bank 0 without aim.
		return comboMode < 4 && !aimEnabled && activeBank == 0;
	}

	private static void drawMessage() {
		drawGaugeView(51);
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (tipTextId != -1) {
			byte[] word = smallFont.wrapText(
					getString(tipTextId).getBytes(),
					screenWidth - 10);
			smallFont.setPalette(0);
			smallFont.drawText(screenGraphics, word, screenWidth >> 1,
						(screenHeight >> 1) + 20, 1);
		}
		if (sequenceStep == 51) {
			// blinking prompt
			if (animTick % 8 < 4) {
				font.drawText(screenGraphics, 19,
						screenWidth >> 1, screenHeight - 6,
						32 | 1);
				return;
			}
			needsClear = true;
		}
	}

	private static void tickAnimation() {
		advanceState = true;
		collectGarbage(true);
		switch (sequenceStep) {
		case 0:
		case 1:
			stopAllMusic();
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 9:
			break;
		case 6:
			teardownRace(-1, true);
			break;
		case 7:
			stopAllMusic();
			break;
		case 8:
			unloadResources();
			releaseAllMusic();
			releaseAllSfx();
			if (Config.fullscreen) {
				backgroundImage2 = null;
			}
			collectGarbage(false);
			break;
		default:
			// From tick 10 on, screen states are applied in order starting at 0. The menu opens
			// once one reports it is done.
			if (applyScreenState(sequenceStep - 10)) {
				initMenu(7, 0);
			}
			break;
		}
		if (advanceState) {
			sequenceStep++;
		}
	}

	private static void openPauseMenu() {
		drawGaugeScreen(61, sequenceStep);
	}

	private static void advanceSequence() {
		sequenceStep++;
		// The counter is incremented first, so case 1 runs on the first call.
		switch (sequenceStep) {
		case 1:
			if (currentPiece != -1) {
				teardownRace(-1, true);
			}
			break;
		case 2:
			unloadResources();
			break;
		case 3:
			changeState(20);
			sequenceStep = 0;
			break;
		default:
			break;
		}
	}

	private static void runLoadStep() {
		// Ticks 0 to 5 enter one screen each. Data loads at tick 6 and the state changes at tick
		// 7.
		switch (sequenceStep) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			setState(sequenceStep, false);
			break;
		case 7:
			changeState(33);
			garageCursor = 0;
			garageScreen = 1;
			break;
		case 6:
			try {
				loadGameData();
				collectGarbage(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadCarConfig();
			loadModels();
			selectedCar = 0;
			changeCar(0, carPaints[selectedCar]);
			player.alive = true;
			break;
		default:
			break;
		}
		sequenceStep++;
	}

	private static void handleGarageInput() {
		switch (garageScreen) {
		case 3:
			runPhase3();
			break;
		case 0:
			runPhase0();
			break;
		case 2:
			runPhase2();
			break;
		case 1:
			runPhase1();
			break;
		case 4:
			runPhase4();
			break;
		default:
			break;
		}
	}

	private static void runPhase0() {
		handleInput3();
	}

	private static void runPhase1() {
		handleInput4();
	}

	private static void runPhase4() {
		handleInput();
	}

	private static void runPhase2() {
		handleSelectInput();
	}

	private static void runPhase3() {
		dispatchInput();
	}

	private static void beginPhase() {
		applyState(0, true);
		garageScreen = 0;
		showSoundMenu();
		createMidiPlayer(0);
		// The menu opens with frame id 369 selected.
		initMenu(7, indexOf(mainMenuItems, 369));
	}

	private static int carSlotCount() {
		switch (activeBank) {
		case 0:
			return 3;
		case 1:
			return 3;
		case 2:
			return 1;
		case 3:
			return 2;
		case 4:
			return 2;
		default:
			return 0;
		}
	}

	private static void updateHudIcon() {
		if (selectedSlot == -1 && currentPiece == -1 && gameState != 32) {
			hudIcon = -1;
			return;
		}
		if (activeBank == 0) {
			hudIcon = 0;
		}
		if (activeBank > 0) {
			// Banks 1 and 3 give 4, banks 2 and 4 give 5. The phase check below can still override
			// this with 2.
			hudIcon = (activeBank + 1) % 2 + 4;
		}
		if (phase == 33 || phase == 11 || phase == 12 || phase == 13 ||
				phase == 15 || phase == 16 || gameState == 32) {
			hudIcon = 2;
		}
	}

	private static void loadSoundSet() {
		releaseAllMusic();
		openResource("/sound", true);
		loadMusic(8);
		updateHudIcon();
		// -1 means no extra track for this screen.
		if (hudIcon != -1) {
			loadMusic(hudIcon);
		}
		loadMusic(9);
		loadMusic(6);
		loadMusic(7);
		// The music index for the bank: 3 for banks 0 and 1, 1 for bank 2, 2 for banks 3 and 4,
		// and 0 otherwise.
		loadMusic(carSlotCount());
		closeResource();
		// Low quality skips prefetching. Tracks 8 and the bank track are never prefetched here.
		if (!Config.lowQuality) {
			createMidiPlayer(9);
			if (hudIcon != -1) {
				createMidiPlayer(hudIcon);
			}
			createMidiPlayer(6);
			createMidiPlayer(7);
		}
	}

	private static void loadEngineSounds() {
		releaseAllMusic();
		openResource("/sound", true);
		loadMusic(8);
		loadMusic(carSlotCount());
		closeResource();
		if (!Config.lowQuality) {
			createMidiPlayer(8);
			createMidiPlayer(carSlotCount());
		}
	}

	private static void loadSfxSet() {
		releaseAllSfx();
		openResource("/sfx", true);
		loadSfx(0);
		loadSfx(1);
		loadSfx(2);
		loadSfx(3);
		loadSfx(4);
		loadSfx(5);
		closeResource();
	}

	private static void initTrackFlags() {
		// Rows hold at most 12 entries, so every levelBytes value must be 12 or less.
		if (collisionMap == null) {
			collisionMap = new short[bankCount][12];
		}
		if (cellKinds != null && levelBytes != null) {
			// -3 marks a map filled before the track data existed. The map is converted only once:
			// the first levelBytes[i] entries of each row become -2 and entry [0][1] becomes -1. A
			// map already converted is kept.
			if (collisionMap[0][0] == -3) {
				for (int i = 0; i < bankCount; i++) {
					for (int j = 0; j < levelBytes[i]; j++) {
						collisionMap[i][j] = -2;
					}
				}
				collisionMap[0][1] = -1;
			}
			return;
		}
		// The track data isn't loaded yet, so every entry gets the -3 marker.
		for (int i = 0; i < bankCount; i++) {
			for (int j = 0; j < 12; j++) {
				collisionMap[i][j] = -3;
			}
		}
	}

	private static void tickLoading() {
		advanceState = true;
		collectGarbage(true);
		switch (sequenceStep) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 8:
		case 9:
			break;
		case 6:
			if (carModels != null) {
				for (int i = 0; i < carModels.length; i++) {
					carModels[i] = null;
				}
				carModels = null;
			}
			break;
		default:
			if (applyScreenState(sequenceStep - 10)) {
				initMenu(7, 0);
			}
			break;
		}
		if (advanceState) {
			sequenceStep++;
		}
	}

	private static void loadCarModels() {
		advanceState = true;
		collectGarbage(true);
		switch (sequenceStep) {
		case 0:
			stopAllMusic();
			break;
		case 1:
			teardownRace(-1, true);
			break;
		case 2:
			unloadResources();
			releaseAllMusic();
			releaseAllSfx();
			openResource("/pngs", true);
			break;
		case 3:
			carModels = new Sprite2[bankCount];
			for (int i = 0; i < bankCount; i++) {
				carModels[i] = new Sprite2();
				carModels[i].load(readResource(bankInfo[i][6], false), 0);
				discardCacheEntry(bankInfo[i][6]);
			}
			closeResource();
			break;
		case 4:
			bonusLevel = 0;
			changeState(35);
			break;
		default:
			sequenceStep = 0;
			break;
		}
		if (advanceState) {
			sequenceStep++;
		}
	}

	private static void setCameraFov(int degrees) {
		fovDegrees = degrees;
		camera.setPerspective(fovDegrees,
				(float) screenWidth / viewHeight,
				10.0F / Config.globalScale,
				2 * (Config.vsync ? 7500 : 4500) / Config.globalScale);
		focalLength = 10;
		// half the field of view, in 4096-per-turn angle units
		int tan = (int) (fovDegrees / 2 * 4096 / 360.0F);
		projWidth = screenWidth;
		projHeight = viewHeight;
		// The sin/cos ratio doesn't depend on the table scale. At 60 degrees this is about tan(30)
		// * 20 * 128, which is 1478.
		planeHeight = (MathUtil.sin(tan) * focalLength * 2 << 7) / MathUtil.cos(tan);
		// Scaled by the aspect ratio, width over viewHeight.
		planeWidth = (int) ((float) (planeHeight * projWidth) / projHeight);
	}

	private static void updateCamera(int angle) {
		MathUtil.setProjection(focalLength, planeWidth, planeHeight,
				projWidth, projHeight,
				MathUtil.sin(1024 - angle), 0,
				MathUtil.cos(1024 - angle), MathUtil.sin(-angle), 0,
				MathUtil.cos(-angle), 0, -4096, 0, 0, 0,
				RacerCar.cameraHeight,
				(Config.vsync ? 7500 : 4500) * 2, 0, 0);
		// viewHeight serves as the view height: the horizon sits half of it below viewTop,
		// minus the projection offset.
		Track.horizon = viewTop + (viewHeight >> 1) - MathUtil.projectionOffsetY;
	}

	private static void loadTrackData() {
		// Headers are read once. A non-null levelBytes means every per-track table is already
		// filled.
		if (levelBytes != null) {
			return;
		}
		openResource("/track_data", false);
		levelBytes = new byte[bankCount];
		cellKinds = new byte[bankCount][];
		gridValues = new int[bankCount][];
		pointYs = new int[bankCount][];
		eventRewards = new short[bankCount][];
		rewardSteps = new short[bankCount][];
		mapRows = new int[bankCount][];
		bonusTable = new int[bankCount][];
		itemOffsets = new int[bankCount];
		Track.segmentOffsets = new int[bankCount];
		Track.segmentPivots = new int[bankCount];
		Track.segmentSpans = new int[bankCount];
		for (int i = 0; i < bankCount; i++) {
			Track.scratch = readResource(trackDataIds[i], false);
			Track.readSegmentData(Track.scratch, i);
			// Each raw file is dropped after its header is read, so only one is held at a time.
			Track.scratch = null;
		}
		closeResource();
	}

	private static void loadTrackForRound() {
		loadTrackFile(activeBank);
	}

	private static void loadTrackFile(int trackIndex) {
		switch (trackIndex) {
		case 0:
			openResource("/track_01", false);
			break;
		case 1:
			openResource("/track_02", false);
			break;
		case 2:
			openResource("/track_03", false);
			break;
		case 3:
			openResource("/track_04", false);
			break;
		case 4:
			openResource("/track_05", false);
			break;
		default:
			break;
		}
		Track.scratch = readResource(bankInfo[activeBank][0], false);
		closeResource();
		// Parsing starts from the beginning of the freshly read buffer.
		Track.readPos = 0;
	}

	private static void setTrackSlots() {
		Track.loadBackgroundImages(0 + activeBank * 3, 1 + activeBank * 3);
		collectGarbage(false);
	}

	private static void startTrackAudio() {
		Track.loadTrack(Track.scratch);
	}

	private static void releaseTrack() {
		Track.loadObjects(Track.scratch);
		Track.loadSections(Track.scratch);
		Track.buildMeshBuffers();
		Track.scratch = null;
		collectGarbage(false);
	}

	private static void setupTrackPhysics() {
		Track.initAppearance(0 + (activeBank << 1));
		Track.initTrackAppearance(1 + (activeBank << 1));
		Track.scaleA = bounds[activeBank * 2 + 0];
		Track.scaleB = bounds[activeBank * 2 + 1];
		Track.setPosition(-1, 18, 1);
	}

	private static void loadCarConfig() {
		openResource("/carconfig", true);
		byte[] carBytes = readResource(RacerCar.SEGMENT_TABLE[carIndex][2], false);
		byte[] trafficBytes = readResource(RacerCar.SEGMENT_TABLE[0][2], false);
		byte[] bossBytes = readResource(RacerCar.SEGMENT_TABLE[3][2], false);
		closeResource();
		// Cars are built only on the first load. Later calls keep the existing player, AI cars and
		// traffic cars.
		if (player == null) {
			player = new RacerCar(1, carIndex);
			player.readTrackData(carBytes);
			player.setSkin(selectedCar);
			player.setup();
		}
		// State 32 builds only the player, with no boss, AI cars or traffic cars.
		if (gameState != 32) {
			if (boss == null) {
				boss = new RacerCar(4, 3);
				boss.readTrackData(bossBytes);
				boss.setup();
			}
			if (aiCars == null) {
				aiCars = new RacerCar[5];
				for (int k = 0; k < 5; k++) {
					aiCars[k] = new RacerCar(2, carIndex);
					aiCars[k].readTrackData(carBytes);
					aiCars[k].setSkin(selectedCar);
					aiCars[k].setup();
					aiCars[k].alive = false;
				}
			}
			// pseudo-random variant taken from the clock
			int step, m = (int) System.currentTimeMillis();
			if (m < 0) m = -m;
			// The variant is 0 to 2. It is used only when trafficCars is first created.
			step = m % 3;
			if (trafficCars == null) {
				trafficCars = new RacerCar[10];
				for (int k = 0; k < 10; k++) {
					trafficCars[k] = new RacerCar(3, 0 + step);
					trafficCars[k].readTrackData(trafficBytes);
					trafficCars[k].setup();
				}
			}
		}
		collectGarbage(false);
	}


  /**
   * Loads the player and, unless gameState is 32, the AI cars, traffic cars and boss. The steps run in
   * order: meshes from the car resource, then sprites from "/meshprop", then effects once no
   * resource is open.
   */
  private static void loadModels() {
    openResource(SpriteInstance.pathFor(RacerCar.SEGMENT_TABLE[carIndex][0]), true);
    player.initModels();

    if (gameState != 32) {
      for (int i = 0; i < 2; i++) {
        aiCars[i].initModels(i);
      }

      // Cars 2 to 4 reuse the meshes of cars 0 and 1 via i & 1: car 2 uses 0, car 3 uses 1, car 4
      // uses 0.
      for (int i = 2; i < 5; i++) {
        aiCars[i].model = aiCars[i & 1].model;
        aiCars[i].shadowModel = aiCars[i & 1].shadowModel;
        aiCars[i].wheelModel = aiCars[i & 1].wheelModel;
      }

      for (int i = 0; i < 10; i++) {
        trafficCars[i].initModels();
      }

      boss.initModels();
    }

    closeResource();
    openResource("/meshprop", true);
    player.loadSprites();
    if (gameState != 32) {
      for (int i = 0; i < 5; i++) {
        aiCars[i].loadSprites();
      }

      for (int i = 0; i < 10; i++) {
        trafficCars[i].loadSprites();
      }

      boss.loadSprites();
    }

    closeResource();
    player.createEffects();
    if (gameState != 32) {
      for (int i = 0; i < 5; i++) {
        aiCars[i].createEffects();
      }
      for (int i = 0; i < 10; i++) {
        trafficCars[i].createEffects();
      }
      boss.createEffects();
    }

  }

  /**
   * After this, player, aiCars, trafficCars and boss are null. They must be created again before
   * loadModels runs.
   */
  private static void unloadResources() {
    Track.unloadTrack();
    Props.unload();
    if (carModel != null) {
      carModel.release();
      carModel = null;
    }
    if (mapSprite != null) {
      mapSprite.release();
      mapSprite = null;
    }
    if (carModels != null) {
      for (int i = 0; i < carModels.length; i++) {
        carModels[i] = null;
      }
      carModels = null;
    }
    if (player.model != null) {
      player.model.release();
      player.model = null;
    }
    if (player.wheelModel != null) {
      player.wheelModel.release();
      player.wheelModel = null;
    }
    if (player.particleA != null) {
      player.particleA.release();
      player.particleA = null;
    }
    if (player.sideObject != null) {
      player.sideObject.release();
      player.sideObject = null;
    }
    if (player.trailEmitter != null) {
      player.trailEmitter.release();
      player.trailEmitter = null;
    }
    player.lastAttacker = null;
    if (player.trailX != null) {
      for (int i = 0; i < player.trailX.length; i++) {
        player.trailX[i] = null;
      }
      player.trailX = null;
    }
    if (player.trailY != null) {
      for (int i = 0; i < player.trailY.length; i++) {
        player.trailY[i] = null;
      }
      player.trailY = null;
    }
    if (player.trailZ != null) {
      for (int i = 0; i < player.trailZ.length; i++) {
        player.trailZ[i] = null;
      }
      player.trailZ = null;
    }
    RacerCar.routeMap = null;
    RacerCar.routeEnds = null;
    for (int i = 0; i < 5; i++) {
      if (aiCars[i].trailX != null) {
        for (int j = 0; j < aiCars[i].trailX.length; j++) {
          aiCars[i].trailX[j] = null;
        }
        aiCars[i].trailX = null;
      }
      if (aiCars[i].trailY != null) {
        for (int j = 0; j < aiCars[i].trailY.length; j++) {
          aiCars[i].trailY[j] = null;
        }
        aiCars[i].trailY = null;
      }
      if (aiCars[i].trailZ != null) {
        for (int j = 0; j < aiCars[i].trailZ.length; j++) {
          aiCars[i].trailZ[j] = null;
        }
        aiCars[i].trailZ = null;
      }
      RacerCar.routeMap = null;
      RacerCar.routeEnds = null;
    }

    for (int i = 0; i < 10; i++) {
      if (trafficCars[i].trailX != null) {
        for (int j = 0; j < trafficCars[i].trailX.length; j++) {
          trafficCars[i].trailX[j] = null;
        }
        trafficCars[i].trailX = null;
      }
      if (trafficCars[i].trailY != null) {
        for (int j = 0; j < trafficCars[i].trailY.length; j++) {
          trafficCars[i].trailY[j] = null;
        }
        trafficCars[i].trailY = null;
      }
      if (trafficCars[i].trailZ != null) {
        for (int j = 0; j < trafficCars[i].trailZ.length; j++) {
          trafficCars[i].trailZ[j] = null;
        }
        trafficCars[i].trailZ = null;
      }
      RacerCar.routeMap = null;
      RacerCar.routeEnds = null;
    }
    if (boss.trailX != null) {
      for (int i = 0; i < boss.trailX.length; i++) {
        boss.trailX[i] = null;
      }
      boss.trailX = null;
    }
    if (boss.trailY != null) {
      for (int i = 0; i < boss.trailY.length; i++) {
        boss.trailY[i] = null;
      }
      boss.trailY = null;
    }
    if (boss.trailZ != null) {
      for (int i = 0; i < boss.trailZ.length; i++) {
        boss.trailZ[i] = null;
      }
      boss.trailZ = null;
    }
    RacerCar.routeMap = null;
    RacerCar.routeEnds = null;
    for (int i = 0; i < 2; i++) {
      if (player.billboardWheels[i] != null) {
        player.billboardWheels[i].release();
        player.billboardWheels[i] = null;
      }
      if (player.billboardSides[i] != null) {
        player.billboardSides[i].release();
        player.billboardSides[i] = null;
      }
    }
    player.billboardWheels = null;
    player.billboardSides = null;
    if (player.billboardA != null) {
      player.billboardA.release();
      player.billboardA = null;
    }
    if (player.billboardB != null) {
      player.billboardB.release();
      player.billboardB = null;
    }
    player = null;

    for (int i = 0; i < 5; i++) {
      if (aiCars[i].model != null) {
        aiCars[i].model.release();
        aiCars[i].model = null;
      }
      if (aiCars[i].wheelModel != null) {
        aiCars[i].wheelModel.release();
        aiCars[i].wheelModel = null;
      }
      if (aiCars[i].particleA != null) {
        aiCars[i].particleA.release();
        aiCars[i].particleA = null;
      }
      aiCars[i].lastAttacker = null;
      aiCars[i] = null;
    }
    aiCars = null;

    for (int i = 0; i < 10; i++) {
      if (trafficCars[i].model != null) {
        trafficCars[i].model.release();
        trafficCars[i].model = null;
      }
      if (trafficCars[i].particlesB != null) {
        trafficCars[i].particlesB.release();
        trafficCars[i].particlesB = null;
      }
      trafficCars[i].lastAttacker = null;
      trafficCars[i] = null;
    }
    trafficCars = null;

    if (boss.model != null) {
      boss.model.release();
      boss.model = null;
    }
    if (boss.trailEmitter != null) {
      boss.trailEmitter.release();
      boss.trailEmitter = null;
    }
    boss.lastAttacker = null;
    boss = null;

    if (currentFont != null) {
      currentFont.release();
      currentFont = null;
    }

    // Textures are cleared last, after every model that might use them has been released.
    TextureHolder.clearTextures();
    TextureHolder.clearCache();
    collectGarbage(false);
  }


  /**
   * Clears every key mask and blocks presses for "state" calls of updateKeys, which counts bonus
   * down by one per call. Releases are never blocked, so a key let go during the lock cannot stay
   * held.
   */
  static void lockInput(int state) {

    inputLock = state;
    heldKeys = 0;
    inputBits = 0;
    lastHeldKeys = 0;
    keysDown = 0;
    keysUp = 0;

  }

  protected final void keyPressed(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    int action = keyToAction(keyCode);

    keysDown |= action;

  }

  protected final void keyRepeated(int keyCode) {
    if (inputLock > 0) {
      return;
    }
    keysDown |= keyToAction(keyCode);
  }

  protected final void keyReleased(int keyCode) {
    keysUp |= keyToAction(keyCode);
  }

  /**
   * Negative codes are folded to positive so both signs map to the same bit. Digits 0 to 9 give
   * bits 1 to 512, codes 1 to 5 give 1024 to 16384, and 6 and 7 swap their bits when
   * Config.debugMode is set. Unknown codes give 0 and leave every mask unchanged.
   */
  private static int keyToAction(int keyCode) {
    int code = keyCode < 0 ? -keyCode : keyCode;
    switch (code) {
      case 1: // '\001'
        return 1024;

      case 2: // '\002'
        return 2048;

      case 3: // '\003'
        return 4096;

      case 4: // '\004'
        return 8192;

      case 5: // '\005'
        return 16384;

      case 6: // '\006'
        if (Config.debugMode) {
          return 65536;
        } else {
          return 32768;
        }

      case 7: // '\007'
        if (Config.debugMode) {
          return 32768;
        } else {
          return 65536;
        }

      case 255:
        return 131072;

      case 48: // '0'
        return 1;

      case 49: // '1'
        return 2;

      case 50: // '2'
        return 4;

      case 51: // '3'
        return 8;

      case 52: // '4'
        return 16;

      case 53: // '5'
        return 32;

      case 54: // '6'
        return 64;

      case 55: // '7'
        return 128;

      case 56: // '8'
        return 256;

      case 57: // '9'
        return 512;

      case 35: // '#'
        return 524288;

      case 42: // '*'
        return 262144;

      case 11: // '\013'
        return 0;

    }
    return 0;
  }

  /**
   * Runs once per tick. A key pressed and released within the same tick is still held for that
   * tick: its release bit survives "keysUp &= keysDown" and clears it on the next call. inputBits
   * keeps only keys that were not held on the previous tick (lastHeldKeys holds that previous
   * mask), so it marks fresh presses only.
   */
  private static void updateKeys() {
    if (inputLock > 0) {
      inputLock--;
    }

    heldKeys &= ~keysUp;
    heldKeys |= keysDown;
    keysUp &= keysDown;
    keysDown = 0;
    inputBits = heldKeys & ~lastHeldKeys;
    lastHeldKeys = heldKeys;
  }

  /**
   * Header layout: a 2-byte little-endian count N, then N 4-byte little-endian offsets measured
   * from the end of the header (byte 2 + 4N). Entry i spans offsets[i] to offsets[i + 1], so only
   * N - 1 entries exist. With N = 3 and offsets 0, 10, 10, entry 0 is 10 bytes at file byte 14 and
   * entry 1 is empty. Any exception is swallowed and gives false.
   */
  static boolean openResource(String path, boolean flag) {
    closeResource();

    try {
      collectGarbage(false);
      resourceStream = "a".getClass().getResourceAsStream(GameLoader.resourcePath(path));
      collectGarbage(false);
      streamPos = 0;
      checkpointIndex = resourceStream.read() & 0xff;
      checkpointIndex += (resourceStream.read() & 0xff) << 8;
      streamPos += 2;
      checkpointX = new int[checkpointIndex];
      for (int i = 0; i < checkpointIndex; i++) {
        checkpointX[i] = resourceStream.read() & 0xff;
        checkpointX[i] += (resourceStream.read() & 0xff) << 8;
        checkpointX[i] += (resourceStream.read() & 0xff) << 16;
        checkpointX[i] += (resourceStream.read() & 0xff) << 24;
        streamPos += 4;
      }

      // With flag set, every entry is read into memory and the stream is closed. Without it, the
      // stream stays open for forward-only reads through readResource.
      if (flag) {
        checkpointData = new byte[checkpointIndex][];
        for (int i = 0; i < checkpointIndex - 1; i++) {
          int size;
          // Empty entries keep a null slot.
          if ((size = checkpointX[i + 1] - checkpointX[i]) > 0) {
            checkpointData[i] = new byte[size];
            resourceStream.read(checkpointData[i]);
          }
        }

        resourceStream.close();
        resourceStream = null;
      }
      collectGarbage(false);
      return true;
    } catch (Exception e) {
    }
    return false;
  }

  /**
   * Resets the count to 0, so readResource returns null until openResource is called again.
   */
  static void closeResource() {
    if (resourceStream != null) {
      try {
        resourceStream.close();
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }
    resourceStream = null;
    checkpointX = null;
    if (checkpointData != null) {
      for (int i = 0; i < checkpointIndex; i++) {
        checkpointData[i] = null;
      }
      checkpointData = null;
    }
    checkpointIndex = 0;
    streamPos = 0;
    collectGarbage(false);
  }

  /**
   * Frees the cached bytes of one entry, using the same range as readResource, to release memory
   * after a sprite has taken its data.
   */
  private static void discardCacheEntry(int index) {
    if (index < 0 || index >= checkpointIndex - 1) {
      return;
    }
    if (checkpointData == null) {
      return;
    } else {
      checkpointData[index] = null;
      return;
    }
  }

  /**
   * Gives null for an index outside 0..N-2, an empty entry, a missing stream, or an entry behind
   * the current stream position. copy only matters when entries are cached; otherwise a fresh
   * array is always read.
   */
  static byte[] readResource(int index, boolean copy) {
    if (index < 0 || index >= checkpointIndex - 1) {
      return null;
    }

    int size;
    if ((size = checkpointX[index + 1] - checkpointX[index]) == 0) {
      return null;
    }

    if (checkpointData != null) {
      if (copy) {
        byte[] result = new byte[size];
        System.arraycopy(checkpointData[index], 0, result, 0, size);
        return result;
      } else {
        return checkpointData[index];
      }
    }

    byte[] buf = null;
    try {

      if (resourceStream == null) {
        return null;
      }

      // the stream can only move forward: entries behind the current position cannot be read
      int skip;
      // Example: N = 8 gives a 34-byte header, so an entry at offset 100 starts at byte 134. From
      // streamPos 50 this skips 84 bytes.
      if ((skip = 2 + 4 * checkpointIndex + checkpointX[index] - streamPos) < 0) {
        return null;
      }

      resourceStream.skip(skip);
      buf = new byte[size];
      resourceStream.read(buf);
      // Leaves the position just past this entry, so only later entries stay readable.
      streamPos = 2 + 4 * checkpointIndex + checkpointX[index] + size;
    } catch (Exception ex) {
    }
    collectGarbage(false);
    return buf;
  }

  static void setDataBuffer(byte[] data) {
    dataBuffer = data;
    dataPos = 0;
  }

  static void clearDataBuffer() {
    dataBuffer = null;
    dataPos = 0;
  }

  static float readFloat() {
    return Float.intBitsToFloat(readInt());
  }

  /**
   * Little-endian, advances dataPos by 4. The bytes 0x34 0x12 0x00 0x00 give 4660.
   */
  static int readInt() {
    return (dataBuffer[dataPos++] & 0xff) + ((dataBuffer[dataPos++] & 0xff) << 8) + ((dataBuffer[dataPos++] & 0xff) << 16)
        + ((dataBuffer[dataPos++] & 0xff) << 24);
  }

  /**
   * Unsigned 16-bit value, 0..65535. readShortArray narrows it, so 0xFFFF becomes -1.
   */
  private static int readShort() {
    return (dataBuffer[dataPos++] & 0xff) + ((dataBuffer[dataPos++] & 0xff) << 8);
  }

  private static int readByte() {
    return dataBuffer[dataPos++] & 0xff;
  }

  /**
   * Each array is prefixed with a 4-byte element count. Rows are read in order, each with its own
   * count.
   */
  static int[][] readIntMatrix() {
    int[][] result = new int[readInt()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readIntArray();
    }
    return result;
  }

  static int[] readIntArray() {
    int[] result = new int[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = readInt();
    }
    return result;
  }

  static short[] readShortArray() {
    short[] result = new short[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (short) readShort();
    }
    return result;
  }

  private static short[][] readShortMatrix() {
    short[][] result = new short[readInt()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = readShortArray();
    }
    return result;
  }

  static byte[] readByteArray() {
    byte[] result = new byte[readInt()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (byte) readByte();
    }
    return result;
  }

  /**
   * The file starts with a 2-byte little-endian length of up to 65535. dataBuffer2 must already be
   * allocated by allocFileBuffer and hold that many bytes. fileLength stays set for loadImage.
   */
  public static void loadFileBuffer(String path) {
    InputStream stream = null;
    try {

      stream = "".getClass().getResourceAsStream(GameLoader.resourcePath(path));
      fileLength = (stream.read() & 0xff)
          | (stream.read() & 0xff) << 8;
      stream.read(dataBuffer2, 0, fileLength);
      stream.close();
      collectGarbage(false);
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void allocFileBuffer() {
    if (dataBuffer2 == null) {
      dataBuffer2 = new byte[0x8000];
    }
  }

  private static void freeFileBuffer() {
    dataBuffer2 = null;
    collectGarbage(false);
  }

  public static Image loadImage(String path) {
    loadFileBuffer(path);
    return ImageLoader.createImage(dataBuffer2, 0, fileLength);
  }

  /**
   * Phase 0 resets the animation. Phase 1 advances animPhase2 by animTick until it reaches
   * 12288. After that, one loading step runs per call, keyed by sequenceStep, so each frame does
   * only part of the work.
   */
  private static void updateStage() {
    if (phase == 0) {
      animPhase2 = 0;
      phase++;
      fullScreen = true;
      return;
    } else if (phase == 1) {
      animPhase2 += animTick;
      if (animPhase2 >= 12288) {
        animPhase2 = 0;
        phase++;
      }
    } else {
      fullScreen = false;
      needsClear = true;
      switch (sequenceStep++) {
        case 0:
          return;

        case 1:
          RacerCar.halfChaseDistance = 0;

          if (Sprite.tmp != null) {
            Sprite.tmp[0] = 0.0F;
            Sprite.tmp[1] = Sprite.tmp[0];
          }

          if (ParticleEmitter.matrix != null) {
            ParticleEmitter.matrix[0] = 0.0F;
            ParticleEmitter.matrix[1] = ParticleEmitter.matrix[0];
          }

          if (AppContext.counters != null) {
            AppContext.counters[0] = 0;
            AppContext.counters[1] = AppContext.counters[0];
          }

          MathUtil.reset();
          return;

        case 2:
          if (SpriteInstance.matrix != null) {
            SpriteInstance.matrix[0] = 0.0F;
            SpriteInstance.matrix[1] = SpriteInstance.matrix[0];
          }
          Particle.idCounter = 0;
          // idCounter goes 0, 1, then 2, so the check below never fires.
          Particle.idCounter++;
          Particle.idCounter = 2 * Particle.idCounter;
          if (Particle.idCounter < 2) {
            Particle.idCounter++;
          }
          if (ParticleEmitter2.matrix != null) {
            ParticleEmitter2.matrix[0] = 0.0F;
            ParticleEmitter2.matrix[1] = ParticleEmitter2.matrix[0];
          }

          Track.segmentPivots = null;
          TextureHolder.textureCount = 0;
          return;

        case 3:
          return;

        case 4:
          font.setRegion(0, 0, -1, -1);
          font.setRegion(1, 0, -1, -1);
          font.setRegion(2, 0, -1, -1);
          font.setRegion(3, 0, -1, -1);
          font.freeTempData();
          bulletSprite.setRegion(0, 0, -1, -1);
          bulletSprite.freeTempData();
          bulletSprite.freeRawData();
          bodyFont.setRegion(0, 0, -1, -1);
          bodyFont.freeTempData();
          bodyFont.freeRawData();
          if (Config.networkEnabled) {
            Track.initBackgroundImages();
            return;
          }
          // Without network, step 4 ends here and does nothing more.
          break;

        case 5:
          // Opens the menu archive fully cached. Steps 6 and 7 read entries from it, and step 7
          // closes it, so these steps must stay in this order.
          allocFileBuffer();
          openResource("/menu", true);
          loadPromptSprites();
          return;

        case 6:
          arrowImage = new Sprite2();
          arrowImage.load(readResource(4, false), 0);
          arrowImage.setRegion(0, 0, -1, -1);
          arrowImage.freeRawData();
          arrowImage.setPalette(0);
          lineCount = arrowImage.getFrameHeight(0);
          cursorSprite = new Sprite2();
          cursorSprite.load(readResource(5, false), 0);
          // Only entries 5 and 6 are dropped after loading. Entries 3 and 4 stay cached until
          // closeResource.
          discardCacheEntry(5);
          cursorSprite.setRegion(0, 0, -1, -1);
          cursorSprite.freeRawData();
          gaugeSprites = new Sprite2();
          gaugeSprites.load(readResource(6, false), 0);
          discardCacheEntry(6);
          gaugeSprites.setRegion(0, 0, -1, -1);
          gaugeSprites.setRegion(1, 0, -1, -1);
          gaugeSprites.freeRawData();
          return;

        case 7:
          arrowSprites = new Sprite2();
          arrowSprites.load(readResource(3, false), 0);
          arrowSprites.setRegion(0, 0, -1, -1);
          arrowSprites.freeRawData();

          footerHeight = 0;
          for (int i = 0; i < arrowSprites.getFrameCount(); i++) {
            int c1;
            if ((c1 = arrowSprites.getFrameHeight(i)) > footerHeight) {
              footerHeight = c1;
            }
          }
          // Tallest module plus a 2-pixel margin: a 14-pixel module gives 16.
          footerHeight += 2;
          closeResource();
          return;

        case 8:
          backgroundImage = ImageLoader.createBlankImage(screenWidth, screenHeight);
          bufferGraphics = backgroundImage.getGraphics();
          return;

        // The counter restarts at 1, not 0, so the next pass through this switch skips the idle
        // step.
        default:
          sequenceStep = 1;
          if (languageDefaulted) {
            initMenu(4, languageIndex);
            return;
          } else {
            sequenceStep = 0;
            changeState(2);
          }
          break;
      } // fim switch
    } // fim do else

  }

  /**
   * Clears the screen once per request: the flag is reset whether or not a clear happened.
   */
  private static void clearScreen() {
    if (needsClear) {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
    }
    needsClear = false;
  }

  /**
   * "BR" selects language 0; everything else selects 1.
   */
  private static void initLanguage() {
    menuCursor = GloftGLMH.languageCode.equals("BR") ? 0 : 1;

    // languageIndex is set to -1, which never equals 0 or 1, so the first branch always runs and
    // sequenceStep restarts at 0.
    languageIndex = -1;
    if (menuCursor != languageIndex) {
      languageIndex = menuCursor;
      sequenceStep = 0;
    } else {
      sequenceStep = 1;
    }
    updateSpeedUnits();
    changeState(2);
  }

  /**
   * Runs one step per call and then advances sequenceStep. Values with no case only advance.
   */
  private static void initStage() {
    collectGarbage(true);
    switch (sequenceStep) {
      case 1:
        graphics3D = Graphics3D.getInstance();
        camera = new Camera();
        cameraTransform = new Transform();
        background = new Background();
        // The background does not clear the colour buffer, so 2D content drawn beforehand stays
        // visible.
        background.setColorClearEnable(false);
        TextureHolder.init();
        break;
      case 2:
        if (languageDefaulted) {
          languageDefaulted = false;
          loadLanguageText(languageIndex);
        }

        updateSpeedUnits();
        break;

      case 4:
        font.setRegion(1, 0, -1, -1);
        font.freeRawData();
        font.freeTempData();
        break;

      case 5:
        Track.loadMeshes();
        carTextures = new Sprite2[2];
        frameImages = new Image2D[2];
        for (int i = 0; i < 2; i++) {
          frameImages[i] = new Image2D(Image2D.RGB, 64, 32);
        }
        break;

      case 7:
        inputBuffer = null;
        initMenu(5, 0);
        break;

    }
    sequenceStep++;
  }

  private static void showStage() {
    drawGaugeScreen(58, sequenceStep);
  }

  /**
   * Uses the same gauge as showStage, with the step shifted by 7.
   */
  private static void showNextStage() {
    drawGaugeScreen(58, sequenceStep + 7);
  }

	private static boolean applyScreenState(int newScreen)
	{
	    collectGarbage(true);

	    switch (newScreen) {
	    case 1:
	        selectedSlot = -1;
	        if (backgroundImage == null)
	        {
	            backgroundImage = ImageLoader.createBlankImage(screenWidth, screenHeight);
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
	            arrowSprites.load(readResource(3, false), 0);
	            arrowSprites.setRegion(0, 0, -1, -1);
	            arrowSprites.build();
	        }

	        int fc = arrowSprites.getFrameCount();

	        for(int k = 0; k < fc; k++)
	        {
	            // maxScore keeps the tallest arrow frame height. It is never lowered here, so
	            // across visits it only grows.
	            maxScore = Math.max(arrowSprites.getFrameHeight(k), maxScore);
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
	            arrowImage.load(readResource(4, false), 0);
	            arrowImage.setRegion(0, 0, -1, -1);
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
	            miscSprite.load(readResource(1, false), 0);
	            closeResource();
	        }
	        break;
	    case 12:
	        if (cellSprite == null)
	        {
	            cellSprite = new Sprite2();
	        }
	        break;
	    case 13:
	        showSoundMenu();
	        break;
	    case 14:
	        discardCacheEntry(0);
	        break;
	    case 39:
	        // Opens the archive that cases 40, 48 and 49 read from. Case 49 closes it, so these
	        // states must run in that order.
	        openResource("/pngs", true);
	        break;
	    case 40:
	        hudSprite = new Sprite2();
	        hudSprite.load(readResource(1, false), 0);
	        discardCacheEntry(1);
	        hudSprite.setRegion(0, 0, -1, -1);
	        hudSprite.build();
	        if (level == null)
	        {
	            level = new Level();
	            Level.init();
	        }
	        break;
	    case 48:
	        actors = new Sprite2[bankCount];
	        // Map sprites come from resources 8 onward and header sprites (below) from 13 onward.
	        // The two ranges stay distinct only while bankCount is at most 5.
	        for (int i = 0; i < bankCount; i++)
	        {
	            actors[i] = new Sprite2();
	            actors[i].load(readResource(8 + i, false), 0);
	        }
	        break;
	    case 49:
	        itemSprites = new Sprite2[bankCount];
	        for (int i = 0; i < bankCount; i++)
	        {
	            itemSprites[i] = new Sprite2();
	            itemSprites[i].load(readResource(13 + i, false), 0);
	        }
	        closeResource();
	        break;
	    case 50:
	        loadTrackData();
	        resetRace();
	        break;
	    case 51:
	        collectGarbage(false);
	        sequenceStep = 0;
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
	    // itemTargetX and itemSlideX are nulled so resetScratch allocates them again.
	    collectGarbage(true);
	    itemTargetX = null;
	    itemSlideX = null;
	}

	private static void resetScratch()
	{
	    // The arrays are allocated once, sized to mainMenuItems. After that, each call only refills
	    // them.
	    if (itemTargetX == null) {
	        itemTargetX = new int[mainMenuItems.length];
	        itemSlideX = new int[mainMenuItems.length];

	    }
	    for (int k = 0; k < itemSlideX.length; k++)
	    {
	        itemSlideX[k] = itemX;
	        // Bit 4096 in a frame id is a flag. It is cleared before the id is used as a frame.
	        font.measureStringId((mainMenuItems[k] & 4096) != 0 ? mainMenuItems[k] ^ 4096 : mainMenuItems[k]);
	        itemTargetX[k] = (screenWidth - 50);
	    }
	}

	private static void loadPromptSprites() {
	    if (backgroundImage4 == null) {
	        backgroundImage4 = new Sprite2();
	            backgroundImage4.load(readResource(0, false), 0);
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
	            backdrop.load(readResource(1, false), 0);
	            Sprite2 buttonAreas = new Sprite2();
	            buttonAreas.load(readResource(2, false), 0);
	            // buttonAreas is visible through sharedSprite only while backdrop.setBounds runs.
	            // It is cleared straight afterwards, so no later sprite picks it up.
	            Sprite2.sharedSprite = buttonAreas;
	            backdrop.setRegion(0, 0, -1, -1);
	            Sprite2.sharedSprite = null;
	        backdrop.build();
	    }
	}

	private static void handleMenuInput() {
	    moveCursor();

	    // Acts only if any of the bits in 0xc020 is set in this frame's input.
	    if ((inputBits & 0xc020) != 0) {
	            switch(menuItems[menuCursor])
	            {
	            // Entries 20 and 369 break out of the switch to start a race. Every other entry,
	            // including unknown ones, returns.
	            case 20:
	                break;
	            case 21:
	                stopAllMusic();
	                releasePlayer(8, true);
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
	                initCredits();
	                return;
	            case 25:
	                lastScreen = menuCursor;
	                stopAllMusic();
	                selectPoint(289);
	                confirmState = 28;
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
	            releasePlayer(8, true);
	            markPending();
	            sequenceStep = 0;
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
	    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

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

	    creditsTimer = Track.segmentPivots[activeStage] - Track.segmentOffsets[activeStage];
	    // World units per map pixel: the segment length divided by the pixel distance between the
	    // first two points of the stage's map sprite. It must come out nonzero, because every
	    // world-to-map conversion below divides by it. For example, a segment from 1000 to 5000
	    // with map points at x=10 and x=210 gives 4000 / 200 = 20.
	    creditsIndex = creditsTimer / (actors[activeStage].getModuleX(0, 1) - actors[activeStage].getModuleX(0, 0));


	    // Screen x of world x=0, so that a map x is posX / creditsIndex + bonusTimer. With the
	    // numbers above, 10 - 1000/20 = -40. World x 1000 then maps to 50 - 40 = 10, which is the
	    // first map point.
	    bonusTimer = actors[activeStage].getModuleX(0, 0) - Track.segmentOffsets[activeStage]/creditsIndex;

	    // Screen y origin for map coordinates. World y is negated when mapped, because world y
	    // grows upward and screen y grows downward. The map itself sits at screenHeight -
	    // lineHeight - mapHeight - 6, just above the bottom text line.
	    bestTime = Track.segmentSpans[activeStage]/creditsIndex + (screenHeight - font.getLineHeight() - actors[activeStage].getFrameHeight(0) - 6) + actors[activeStage].getModuleY(0, 0);

	    animIndex = 0;

	    for (int i = 0; i < bankCount; i++)
	    {
	        if ((flags[i]) && i > highestStage)
	            highestStage = (byte)i;
	    }

	    // The scrolling line starts at the right edge. It moves 3 pixels left per frame and wraps
	    // once it passes -Sprite2.stringWidth, the width of the line.
	    lastTarget = screenWidth;
	}

	private static void drawStage()
	{
	    // blinkPhase moves on only during the first 6 ticks of each 12-tick cycle, and wraps at 8.
	    if (animTick % 12 < 6)
	        blinkPhase = (byte)(++blinkPhase % 8);

	    if (needsClear) {
	        itemSprites[activeStage].paintFrame(screenGraphics, 0, 0, 0, 0);
	        font.setPalette(0);
	        font.drawText(screenGraphics, itemOffsets[activeStage], screenWidth >> 1, 20, 3);
	        fillGradientBar(screenGraphics, 0, screenWidth, 0 + itemSprites[activeStage].getFrameHeight(0), 16711680, 16777215);

	        screenGraphics.setClip(0, 0 + itemSprites[activeStage].getFrameHeight(0) + 1, screenWidth, screenHeight);

	        drawMenu(screenGraphics, 0);




	        font.setPalette(0);



	        if (currentPiece == -1)
	            font.drawText(screenGraphics, mapRows[activeStage][buttonState], screenWidth >> 1, 0 + itemSprites[activeStage].getFrameHeight(0) + 1 + hudSprite.getFrameHeight(52) + 8, 3);

	        else if (cellKinds[activeBank][currentPiece] != 7)
	            font.drawText(screenGraphics, mapRows[activeStage][currentPiece], screenWidth >> 1, 0 + itemSprites[activeStage].getFrameHeight(0) + 1 + hudSprite.getFrameHeight(52) + 8, 3);




	        fillGradientBar(screenGraphics, 0, screenWidth,
	            screenHeight - font.getLineHeight() - actors[activeStage].getFrameHeight(0) - 6 - 1,
	            16711680, 16777215);

	        actors[activeStage].paintFrame(screenGraphics, 0, 0, screenHeight - font.getLineHeight() - actors[activeStage].getFrameHeight(0) - 6, 0);
	        fillGradientBar(screenGraphics, 0, screenWidth,
	                        screenHeight - font.getLineHeight() - actors[activeStage].getFrameHeight(0) - 6
	                        + actors[activeStage].getFrameHeight(0), 16711680, 16777215);

	        drawRoute(bonusTimer, bestTime);
	        drawPointIcons(bonusTimer, bestTime);
	        drawMarkers(bonusTimer, bestTime);
	        drawShotIcons(bonusTimer, bestTime);

	        // The right-hand label text depends on whether gameState is 33.
	        if (gameState == 33) {
	            softKeyLeft = 261;
	        } else {
	            softKeyLeft = 267;
	        }

	        softKeyRight = 262;



	        screenGraphics.setClip(0, 0, screenWidth, screenHeight);

	        smallFont.setPalette(0);


	        // Debug mode swaps the two bottom labels between the left and right corners.
	        if (Config.debugMode) {
	            smallFont.drawText(screenGraphics, softKeyRight, 2, screenHeight - 2, 36);
	            if (collisionMap[activeStage][buttonState] != -2 && currentPiece == -1)
	                smallFont.drawText(screenGraphics, softKeyLeft, screenWidth - 2, screenHeight - 2, 40);
	        } else {
	            if (collisionMap[activeStage][buttonState] != -2 && currentPiece == -1)
	                smallFont.drawText(screenGraphics, softKeyLeft, 2, screenHeight - 2, 36);
	            smallFont.drawText(screenGraphics, softKeyRight, screenWidth - 2, screenHeight - 2, 40);
	        }
	    }

	    drawPointRow(0 + itemSprites[activeStage].getFrameHeight(0) + 1);

	    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

	    if (collisionMap[activeStage][buttonState] == -2)
	    {
	        font.setPalette(2);

	        font.drawText(screenGraphics, 177, screenWidth >> 1,
	                0 + itemSprites[activeStage].getFrameHeight(0) + 1
	                + hudSprite.getFrameHeight(52) + 8 + font.getLineHeight() + font.itemSpacing + (font.getLineHeight() >> 1), 3);
	    }

	    if (gameState == 33)
	    {
	        if (collisionMap[activeStage][buttonState] != -2)
	        {

	            screenGraphics.setClip(0, 0 + itemSprites[activeStage].getFrameHeight(0) + 1 + hudSprite.getFrameHeight(52) + 8 + font.getLineHeight() + font.itemSpacing - (font.getLineHeight() >> 1), screenWidth, font.getLineHeight() << 1);

	            drawMenu(screenGraphics, 0);

	            font.setPalette(1);


	            font.drawText(screenGraphics, 294,
	                    lastTarget, 0 + itemSprites[activeStage].getFrameHeight(0) +
	                    1 + hudSprite.getFrameHeight(52) + 8 + font.getLineHeight()
	                    + font.itemSpacing + (font.getLineHeight() >> 1), 6);
	            lastTarget -= 3;

	            font.measureStringId(294);
	        }
	        else
	        {
	            lastTarget = screenWidth;
	        }
	    }

	    if (lastTarget < -Sprite2.stringWidth)
	        lastTarget = screenWidth;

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
	        screenGraphics.setClip((screenWidth >> 1) - (hudSprite.getFrameHeight(38) >> 1) - 3, yTop - hudSprite.getFrameWidth(38) - 4, hudSprite.getFrameHeight(38) + 2, hudSprite.getFrameWidth(38) + 4 + 2);
	        itemSprites[activeStage].paintFrame(screenGraphics, 0, 0, 0, 0);
	        hudSprite.paintFrame(screenGraphics, 38, screenWidth >> 1, yTop - delta, 5);


	        // Draw lower arrow
	        int yBottom = 20 + (font.getLineHeight() >> 1);
	        screenGraphics.setClip((screenWidth >> 1) - (hudSprite.getFrameHeight(38) >> 1) - 3, yBottom, hudSprite.getFrameHeight(38) + 2, hudSprite.getFrameWidth(38) + 4 + 2);
	        itemSprites[activeStage].paintFrame(screenGraphics, 0, 0, 0, 0);
	        hudSprite.paintFrame(screenGraphics, 38, (screenWidth >> 1) - (hudSprite.getFrameHeight(38) >> 1) - 2, yBottom + 8 + delta, 4);
	    }

	    if (currentPiece == -1)
	    {
	        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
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
	            hudSprite.paintFrame(screenGraphics, frameA, px, py, 0);
	        } else {
	            // In the off half of the blink cycle, the box under the icon is clipped, the map
	            // is redrawn to erase the lit frame, and then the unlit frame is drawn.
	            screenGraphics.setClip(px - (hudSprite.getFrameWidth(frameA) >> 1) - 1, py - (hudSprite.getFrameHeight(frameA) >> 1) - 1, hudSprite.getFrameWidth(frameA) + 2, hudSprite.getFrameHeight(frameA) + 2);
	            actors[activeStage].paintFrame(screenGraphics, 0, 0, screenHeight - font.getLineHeight() - actors[activeStage].getFrameHeight(0) - 6, 0);
	            hudSprite.paintFrame(screenGraphics, frameB, px, py, 0);

	            if (isPassable(activeStage, buttonState) && phase == 9 && t != 6 && t != 7)
	                hudSprite.paintFrame(screenGraphics, 50, px, py, 0);
	        }
	        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
	    }

	    drawHeading(player.posX/creditsIndex + bonusTimer, -player.posY/creditsIndex + bestTime);
	}

	private static void drawMinimap() {
	    int left = cursorSprite.getModuleX(2, 0);
	    int top = cursorSprite.getModuleY(2, 0);

	    screenGraphics.setClip(left + 2, top + 2, cursorSprite.getFrameWidth(2) - 4, cursorSprite.getFrameHeight(2) - 4);

	    screenGraphics.setColor(7988);
	    screenGraphics.fillRect(left + 2, top + 2, cursorSprite.getFrameWidth(2) - 4, cursorSprite.getFrameHeight(2) - 4);

	    screenGraphics.setClip(left + 4 + 1, top + 4 + 1, cursorSprite.getFrameWidth(2) - 8, cursorSprite.getFrameHeight(2) - 8);

	    // Player offset from the segment start in map pixels, with y negated. offX and offY then
	    // shift the map so the player sits in the centre of the minimap window.
	    int mapX = (player.posX -  Track.segmentOffsets[activeStage])/creditsIndex;


	    int mapY =  -(player.posY - Track.segmentSpans[activeStage])/creditsIndex;


	    int offX = mapX - (cursorSprite.getFrameWidth(2) >> 1)
	    + actors[activeStage].getModuleX(0, 0);


	    int offY = mapY - (cursorSprite.getFrameHeight(2) >> 1)
	    + actors[activeStage].getModuleY(0, 0);

	    actors[activeStage].paintFrame(screenGraphics, 0, left - offX, 4 - offY, 0);

	    int fx = left - offX - Track.segmentOffsets[activeStage]/creditsIndex +
	    actors[activeStage].getModuleX(0, 0);

	    int fy = 2 - offY + Track.segmentSpans[activeStage]/creditsIndex +
	    actors[activeStage].getModuleY(0, 0);

	    drawRoute(fx, fy);
	    drawPointIcons(fx, fy);
	    drawMarkers(fx, fy);
	    drawShotIcons(fx, fy);
	    drawBossIcon(fx, fy);

	    drawHeading(left + (cursorSprite.getFrameWidth(2) >> 1), 4 + (cursorSprite.getFrameHeight(2) >> 1));



	    screenGraphics.setClip(left, top, cursorSprite.getFrameWidth(2), cursorSprite.getFrameHeight(2));
	    cursorSprite.paintFrame(screenGraphics, 2, left, top, 0);

	    if (boss.aiMode == 1 || boss.aiMode == 2)
	    {
	        if (phase == 6 || phase == 0) {
	            if (currentPiece == -1 || activeBank >= 3) {
	                if(animFrames2[animIndex] != -1)
	                    hudSprite.paintFrame(screenGraphics, animFrames2[animIndex],left, top, 0);

	                // Advances one animation frame per drawn frame and wraps at the table length.
	                // Entries of -1 are frames where nothing is drawn.
	                animIndex = (byte)(++animIndex % animFrames2.length);
	            }
	        }
	    }

	    screenGraphics.setClip(0, 0, screenWidth, screenHeight);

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

	    hudSprite.paintFrame(screenGraphics, frame, x, y, 0);
	}

	private static void drawShotIcons(int originX, int originY)
	{
	    if (((phase == 9 && prevPhase != 0) || phase != 0) && currentPiece != -1 && cellKinds[activeBank][currentPiece] != 1)
	    {
	        // Cars are drawn from last to first, so car 0 ends up on top. In HUD mode 4, car 0
	        // gets its own icon.
	        for(int j = maxPlayers - 1; j >= 0; j--)
	        {
	            int x = aiCars[j].posX / creditsIndex + originX;
	            int y = -aiCars[j].posY / creditsIndex + originY;
	            if (hudMode == 4 && j == 0)
	            {
	                hudSprite.paintFrame(screenGraphics, 0, x, y, 0);
	            } else {
	                hudSprite.paintFrame(screenGraphics, 2, x, y, 0);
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

	        hudSprite.paintFrame(screenGraphics, 1, x, y, 0);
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
	            hudSprite.paintFrame(screenGraphics, 51, x, y, 0);
	        } else {
	            hudSprite.paintFrame(screenGraphics, 23, x, y, 0);
	        }

	        if (isPassable(activeStage, i) && phase == 9 && t != 6 && t != 7)
	            hudSprite.paintFrame(screenGraphics, 50, x, y, 0);
	    }
	}

	private static void drawPointRow(int rowTop) {
	    // Starts at -6 so that n icons with 6-pixel gaps measure sum(widths) + 6*(n-1). For
	    // example, three icons 10 pixels wide give -6 + 3*16 = 42. With no points the width stays
	    // -6.
	    int totalWidth = -6;

	    int rowY = rowTop + (hudSprite.getFrameHeight(52) >> 1);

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
	            totalWidth += hudSprite.getFrameWidth(frame) + 6;
	    }

	    // Centres the row, corrected by half the width of frame 18.
	    int x = (screenWidth - totalWidth + hudSprite.getFrameWidth(18)) >> 1;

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
	                    int w = hudSprite.getFrameWidth(frame);
	                    int h = hudSprite.getFrameHeight(frame);
	                    // Draws a box 3 pixels outside the selected icon. The (w&1) and (h&1)
	                    // terms grow the box by one pixel on odd sizes, so it stays even around
	                    // the centred icon.
	                    screenGraphics.drawRect(x - (w >> 1) - (w&1) - 3, rowY - (h >> 1) - (h&1) - 3, hudSprite.getFrameWidth(frame) + 6 + (w&1), hudSprite.getFrameHeight(frame) + 6 + (h&1));
	                }
	                hudSprite.paintFrame(screenGraphics, frame, x, rowY, 0);




	                x += hudSprite.getFrameWidth(frame) + 6;
	            }
	        }
	    }

	    // The selector arrows follow the same blink as the header arrows, and are skipped in the
	    // off half unless needsClear is set.
	    if (animTick % 12 >= 6 && !needsClear)
	        return;
	    int delta = blinkPhase < 4 ? blinkPhase : 8 - blinkPhase - 1;

	    // Draw left selector
	    int leftX = startX - (hudSprite.getFrameWidth(18) >> 1) - 8;
	    screenGraphics.setClip(leftX  - 4 - hudSprite.getFrameWidth(38) - 1,
	        rowY - (hudSprite.getFrameHeight(38) >> 1) - 1,
	        hudSprite.getFrameWidth(38) + 4 + 2,
	        hudSprite.getFrameHeight(38) + 2);
	    drawMenu(screenGraphics, 0);

	    hudSprite.paintFrame(screenGraphics, 38, leftX - delta, rowY, 1);


	    // Draw right selector
	    int rightX = startX + totalWidth;
	    screenGraphics.setClip(rightX,
	                           rowY - (hudSprite.getFrameHeight(38) >> 1) - 1,
	            hudSprite.getFrameWidth(38) + 4 + 2,
	            hudSprite.getFrameHeight(38) + 2);
	    drawMenu(screenGraphics, 0);

	    hudSprite.paintFrame(screenGraphics, 38, rightX + delta, rowY, 0);
	}
  
  private static void drawMarkers(int originX, int originY)
  {
    if ((gameState != 33) && (currentPiece != -1) && (hudMode != 0) && (hudMode != 1))
    {
      int playerX = player.posX / creditsIndex + originX;
      int playerY = -player.posY / creditsIndex + originY;
      
      int halfWidth = cursorSprite.getFrameWidth(2) >> 1;
      int halfHeight = cursorSprite.getFrameHeight(2) >> 1;
      
      int margin = hudSprite.getFrameWidth(37);
      
      if ((cellKinds[activeBank][currentPiece] == 0) || (cellKinds[activeBank][currentPiece] == 1))
      {
        // At most three markers are drawn: frames 39..41 for pending ones and 44..46 for passed
        // ones.
        for (int marker = 0; (marker < Track.subCount[currentPiece]) && (marker < 3); marker++)
        {
          int markerX = Track.midX(Track.subIds[currentPiece][marker], Track.subPos[currentPiece][marker]) / creditsIndex + originX;
          int markerY = -Track.midY(Track.subIds[currentPiece][marker], Track.subPos[currentPiece][marker]) / creditsIndex + originY;
          
          if (marker < player.markersPassed)
          {
            hudSprite.paintFrame(screenGraphics, 44 + marker, markerX, markerY, 0);
          }
          else
          {
            // In this branch marker >= markersPassed, so only the next unpassed marker is clamped.
            // For example, with halfWidth 40 and margin 6, a marker 100 px right of the player is
            // drawn at playerX + 34.
            if ((marker <= player.markersPassed) && (phase != 9) && (player.markersPassed < Track.subCount[currentPiece]))
            {
              // keep the next marker inside the visible map window around the player
              markerX = (markerX - playerX < 0 ? -(markerX - playerX) : markerX - playerX) < halfWidth ? markerX : markerX > playerX ? playerX + halfWidth - margin : playerX - halfWidth + margin;
              markerY = (markerY - playerY < 0 ? -(markerY - playerY) : markerY - playerY) < halfHeight ? markerY : markerY > playerY ? playerY + halfHeight - margin : playerY - halfHeight + margin;
            }
            
            hudSprite.paintFrame(screenGraphics, 39 + marker, markerX, markerY, 0);
          }
        }
      }
      
      int goalX = Track.midX(Track.groupEdge[currentPiece], Track.groupPosB[currentPiece]) / creditsIndex + originX;
      int goalY = -Track.midY(Track.groupEdge[currentPiece], Track.groupPosB[currentPiece]) / creditsIndex + originY;
      
      // The goal is clamped to the window only once every marker is passed, or when there are
      // none. Mode 9 never clamps.
      if ((phase != 9) && ((player.markersPassed >= Track.subCount[currentPiece]) || (Track.subCount[currentPiece] == 0)))
      {
        goalX = (goalX - playerX < 0 ? -(goalX - playerX) : goalX - playerX) < halfWidth ? goalX : goalX > playerX ? playerX + halfWidth - margin : playerX - halfWidth + margin;
        goalY = (goalY - playerY < 0 ? -(goalY - playerY) : goalY - playerY) < halfHeight ? goalY : goalY > playerY ? playerY + halfHeight - margin : playerY - halfHeight + margin;
      }
      
      hudSprite.paintFrame(screenGraphics, 37, goalX, goalY, 0);
    }
  }
  
  private static void drawRoute(int originX, int originY)
  {
    if ((gameState != 33) && (phase != 7) && (phase != 17) && (phase != 4) && (phase != 20) && (currentPiece != -1) && (phase != 18) && (cellKinds[activeBank][currentPiece] != 6))
    {
      // In mode 9 every track point is used. Elsewhere only every 10th point is used, which gives
      // a coarser polyline.
      if (phase == 9)
      {
        routeStep = 1;
      }
      else
      {
        routeStep = 10;
      }
      
      if (cellKinds[activeBank][currentPiece] == 1)
      {
        int goalX = Track.midX(Track.groupEdge[currentPiece], Track.groupPosB[currentPiece]) / creditsIndex + originX;
        int goalY = -Track.midY(Track.groupEdge[currentPiece], Track.groupPosB[currentPiece]) / creditsIndex + originY;
        hudSprite.paintFrame(screenGraphics, 37, goalX, goalY, 0);
        
        return;
      }
      // itemState is indexed by item alone, not by event.
      if ((cellKinds[activeBank][currentPiece] == 5) && (hudMode == 0))
      {
        for (int item = 0; item < Track.blockCount[currentPiece]; item++)
        {
          if (Track.itemTimers[item] != -1)
          {
            int itemX = Track.midX(Track.blockIds[currentPiece][item], Track.blockPos[currentPiece][item]) / creditsIndex + originX;
            int itemY = -Track.midY(Track.blockIds[currentPiece][item], Track.blockPos[currentPiece][item]) / creditsIndex + originY;
            hudSprite.paintFrame(screenGraphics, 0, itemX, itemY, 0);
          }
        }
      }
      else if ((Track.tailCount[currentPiece] > 0) && (hudMode != 4))
      {
        Track.computeRoute(player.nodeCode, player.segmentSlot, player.segmentPoint);
        
        int startSegment;
        int startPoint;
        if (Track.routeNode != -1)
        {
          startSegment = RacerCar.segmentForNode(Track.routeNode, (byte)0);
          // Start at whichever end of the segment touches routeNode: point 0 if it is the first
          // node, else the last point.
          startPoint = Track.neighbours[startSegment][0] == Track.routeNode ? 0 : Track.segmentSizes[startSegment] - 1;
        }
        else
        {
          startSegment = player.segmentSlot;
          startPoint = player.segmentPoint;
        }
        
        byte targetSegment;
        short targetPoint;
        if (cellKinds[activeBank][currentPiece] == 0)
        {
          if (player.markersPassed < Track.subCount[currentPiece])
          {
            targetSegment = Track.subIds[currentPiece][player.markersPassed];
            targetPoint = Track.subPos[currentPiece][player.markersPassed];
          }
          else
          {
            targetSegment = Track.groupEdge[currentPiece];
            targetPoint = Track.groupPosB[currentPiece];
          }
        }
        else
        {
          targetSegment = Track.groupEdge[currentPiece];
          targetPoint = Track.groupPosB[currentPiece];
        }
        
        if (startSegment == targetSegment)
        {
          drawSegmentRange(startSegment, startPoint, targetPoint, false, false, originX, originY);
          return;
        }
        
        int done = 0;
        int segment = startSegment;
        int point = startPoint;
        int direction = 0;
        int nextNode = -1;
        boolean toEnd = false;
        boolean toStart = false;
        
        // walk from segment to segment along the route until the target segment is drawn
        while (done == 0)
        {
          int previousNode = nextNode;
          nextNode = findNeighborDirection(segment);
          
          if (segment == startSegment)
          {
            // On the start segment only the connector toward the node the route leaves by is
            // drawn; direction 0 walks toward index 0 and segmentNodes[segment][0].
            toStart = (direction = Track.neighbours[segment][0] == nextNode ? 0 : 1) == 0;
            toEnd = direction == 1;
          }
          
          // On the target segment the direction comes from the node the walk entered by, so the
          // line runs from targetPoint back to that node; start and target never coincide here
          // because that case returned above.
          if (segment == targetSegment)
          {
            toStart = (direction = Track.neighbours[segment][0] == previousNode ? 0 : 1) == 0;
            toEnd = direction == 1;
            point = targetPoint;
            done = 1;
          }
          
          drawSegmentPart(segment, point, (byte)direction, toStart, toEnd, originX, originY);
          
          // Intermediate segments are drawn whole: from point 0 upward, with connectors to both
          // end nodes.
          segment = RacerCar.segmentForNode(nextNode, (byte)0);
          point = 0;
          direction = 1;
          toStart = true;
          toEnd = true;
        }
      }
    }
  }
  
  /**
   * Returns the route node for leaving the segment. If the end-node indices differ by one, the
   * higher wins; if one is -1, the other wins; otherwise the lower. For example, indices 3 and 4
   * give routeNodes[event][4], and 2 and 7 give routeNodes[event][2].
   */
  static int findNeighborDirection(int segment)
  {
    // With no event selected, node 0 is returned.
    if (currentPiece == -1)
    {
      return 0;
    }
    
    int firstIndex = RacerCar.nodeIndex(Track.neighbours[segment][0]);
    int secondIndex = RacerCar.nodeIndex(Track.neighbours[segment][1]);
    
    if ((firstIndex - secondIndex < 0 ? -(firstIndex - secondIndex) : firstIndex - secondIndex) == 1)
    {
      return Track.tailIds[currentPiece][firstIndex > secondIndex ? firstIndex : secondIndex];
    }
    
    if ((firstIndex < secondIndex ? firstIndex : secondIndex) == -1)
    {
      return Track.tailIds[currentPiece][firstIndex > secondIndex ? firstIndex : secondIndex];
    }
    
    return Track.tailIds[currentPiece][firstIndex < secondIndex ? firstIndex : secondIndex];
  }
  
  /**
   * Draws from point toward index 0 (direction 0) or toward the end (direction 1), in routeStep
   * strides. For example, with length 25, point 3 and step 10 it draws to 13 and then 23, and the
   * connector then joins 23 to node 1.
   */
  private static void drawSegmentPart(int segment, int point, byte direction, boolean toStart, boolean toEnd, int originX, int originY)
  {
    int lastX = Track.midX(segment, point) / creditsIndex + originX;
    int lastY = -Track.midY(segment, point) / creditsIndex + originY;
    
    int nextX = 0;
    int nextY = 0;
    
    int step = direction == 0 ? -routeStep : routeStep;
    
    int index;
    // Clamping keeps the first stride inside the segment even when point is within one stride of
    // an end.
    if ((index = point + step) < 0)
    {
      index = 0;
    }
    else if (index >= Track.segmentSizes[segment])
    {
      index = Track.segmentSizes[segment] - 1;
    }
    
    for (; (index < Track.segmentSizes[segment]) && (index >= 0); index += step)
    {
      nextX = Track.midX(segment, index) / creditsIndex + originX;
      nextY = -Track.midY(segment, index) / creditsIndex + originY;
      
      drawThickLine(screenGraphics, lastX, lastY, nextX, nextY, 4, 255);
      lastX = nextX;
      lastY = nextY;
    }
    
    int endX = nextX;
    int endY = nextY;
    
    if (toStart)
    {
      short node = Track.neighbours[segment][0];
      int fromX;
      int fromY;
      if (direction == 0)
      {
        fromX = endX;
        fromY = endY;
      }
      else
      {
        fromX = Track.midX(segment, point) / creditsIndex + originX;
        fromY = -Track.midY(segment, point) / creditsIndex + originY;
      }
      int nodeX = Track.segments[node].posX / creditsIndex + originX;
      int nodeY = -Track.segments[node].posY / creditsIndex + originY;
      
      drawThickLine(screenGraphics, fromX, fromY, nodeX, nodeY, 4, 255);
    }
    
    if (toEnd)
    {
      short node = Track.neighbours[segment][1];
      int fromX;
      int fromY;
      if (direction == 1)
      {
        fromX = endX;
        fromY = endY;
      }
      else
      {
        fromX = Track.midX(segment, point) / creditsIndex + originX;
        fromY = -Track.midY(segment, point) / creditsIndex + originY;
      }
      int nodeX = Track.segments[node].posX / creditsIndex + originX;
      int nodeY = -Track.segments[node].posY / creditsIndex + originY;
      
      drawThickLine(screenGraphics, fromX, fromY, nodeX, nodeY, 4, 255);
    }
  }
  
  /**
   * The order of fromPoint and toPoint does not matter. Only whole strides are drawn: 0..25 with
   * step 10 draws 0-10 and 10-20. Equal points draw one zero-length line.
   */
  private static void drawSegmentRange(int segment, int fromPoint, int toPoint, boolean toStart, boolean toEnd, int originX, int originY)
  {
    if (fromPoint > toPoint)
    {
      int swap = fromPoint;
      fromPoint = toPoint;
      toPoint = swap;
    }
    
    int nextPoint;
    if ((nextPoint = fromPoint + routeStep) > toPoint)
    {
      nextPoint = toPoint;
    }
    
    do
    {
      int lineX1 = Track.midX(segment, fromPoint) / creditsIndex + originX;
      int lineY1 = -Track.midY(segment, fromPoint) / creditsIndex + originY;
      int lineX2 = Track.midX(segment, nextPoint) / creditsIndex + originX;
      int lineY2 = -Track.midY(segment, nextPoint) / creditsIndex + originY;
      
      drawThickLine(screenGraphics, lineX1, lineY1, lineX2, lineY2, 4, 255);
      
      fromPoint = nextPoint;
    } while ((nextPoint += routeStep) <= toPoint);
    
    // Connectors start at the segment's end points, not at fromPoint or toPoint.
    if (toStart)
    {
      short node = Track.neighbours[segment][0];
      
      int lineX1 = Track.midX(segment, 0) / creditsIndex + originX;
      int lineY1 = -Track.midY(segment, 0) / creditsIndex + originY;
      int lineX2 = Track.segments[node].posX / creditsIndex + originX;
      int lineY2 = -Track.segments[node].posY / creditsIndex + originY;
      
      drawThickLine(screenGraphics, lineX1, lineY1, lineX2, lineY2, 4, 255);
    }
    
    if (toEnd)
    {
      short node = Track.neighbours[segment][1];
      
      int lineX1 = Track.midX(segment, Track.segmentSizes[segment] - 1) / creditsIndex + originX;
      int lineY1 = -Track.midY(segment, Track.segmentSizes[segment] - 1) / creditsIndex + originY;
      int lineX2 = Track.segments[node].posX / creditsIndex + originX;
      int lineY2 = -Track.segments[node].posY / creditsIndex + originY;
      
      drawThickLine(screenGraphics, lineX1, lineY1, lineX2, lineY2, 4, 255);
    }
  }
  
  // draws a line of the given thickness, widened across its minor axis
  private static void drawThickLine(Graphics graphics, int x1, int y1, int x2, int y2, int thickness, int color)
  {
    graphics.setColor(color);
    int dx = x2 - x1;
    int dy = y2 - y1;
    
    if (dx < 0)
    {
      dx = -dx;
    }
    if (dy < 0)
    {
      dy = -dy;
    }
    int firstOffset = -(thickness >> 1);
    int lastOffset = thickness - 1 >> 1;
    int offset;
    // Mostly horizontal lines are widened vertically. Steep lines, and exact diagonals (dx == dy),
    // are widened horizontally.
    if (dx > dy)
    {
      switch (thickness)
      {
      case 1: 
        graphics.drawLine(x1, y1, x2, y2);
        break;
      case 2: 
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        
        if (x1 < x2)
        {
          graphics.fillRect(x1, y1 - 1, 2, 2);
        }
        else
        {
          graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
        }
        if (x2 < x1)
        {
          graphics.fillRect(x2, y2 - 1, 2, 2);
        }
        else
        {
          graphics.fillRect(x2 - 1, y2 - 1, 2, 2);
        }
        break;
      
      case 3: 
        graphics.fillRect(x1 - 1, y1 - 1, 3, 3);
        graphics.fillRect(x2 - 1, y2 - 1, 3, 3);
        
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        
        break;
      
      case 5: 
        graphics.fillRect(x1 - 1, y1 - 2, 3, 5);
        graphics.fillRect(x1 - 2, y1 - 1, 5, 2);
        
        graphics.fillRect(x2 - 1, y2 - 2, 3, 5);
        graphics.fillRect(x2 - 2, y2 - 1, 5, 2);
        
        graphics.drawLine(x1, y1 - 2, x2, y2 - 2);
        graphics.drawLine(x1, y1 - 1, x2, y2 - 1);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1, y1 + 1, x2, y2 + 1);
        graphics.drawLine(x1, y1 + 2, x2, y2 + 2);
        break;
      
      default: 
        // Offsets run from -(t >> 1) to (t - 1) >> 1. For example, thickness 4 gives -2..1, four
        // lines, which is the path every call here takes.
        for (offset = firstOffset; offset <= lastOffset; offset++)
        {
          graphics.drawLine(x1, y1 + offset, x2, y2 + offset);
        }
      }
    }
    else
    {
      switch (thickness)
      {
      case 1: 
        graphics.drawLine(x1, y1, x2, y2);
        break;
      case 2: 
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        
        if (y1 < y2)
        {
          graphics.fillRect(x1 - 1, y1, 2, 2);
        }
        else
        {
          graphics.fillRect(x1 - 1, y1 - 1, 2, 2);
        }
        if (y2 < y1)
        {
          graphics.fillRect(x2 - 1, y2, 2, 2);
        }
        else
        {
          graphics.fillRect(x2 - 1, y2 - 1, 2, 2);
        }
        break;
      
      case 3: 
        graphics.fillRect(x1 - 1, y1 - 1, 3, 3);
        graphics.fillRect(x2 - 1, y2 - 1, 3, 3);
        
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        
        break;
      
      case 5: 
        graphics.fillRect(x1 - 1, y1 - 2, 3, 5);
        graphics.fillRect(x1 - 2, y1 - 1, 5, 2);
        
        graphics.fillRect(x2 - 1, y2 - 2, 3, 5);
        graphics.fillRect(x2 - 2, y2 - 1, 5, 2);
        
        graphics.drawLine(x1 - 2, y1, x2 - 2, y2);
        graphics.drawLine(x1 - 1, y1, x2 - 1, y2);
        graphics.drawLine(x1, y1, x2, y2);
        graphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        graphics.drawLine(x1 + 2, y1, x2 + 2, y2);
        break;
      
      default: 
        for (offset = firstOffset; offset <= lastOffset; offset++)
        {
          graphics.drawLine(x1 + offset, y1, x2 + offset, y2);
        }
      }
    }
  }
  
  // slides the banner text in from the right, holds it centred, then slides it out to the left
  private static void drawBanner()
  {
    if (bannerDuration == -1L)
    {
      return;
    }
    
    // Elapsed time advances before drawing, so the first frame is already one frameDelta in.
    bannerElapsed += (long)frameDelta;
    
    int textX;
    // The first quarter slides in from the right edge, the middle half holds at centre, and the
    // last quarter slides to the left edge. For example, width 240 and duration 2000: at 250 x =
    // 180, from 500 to 1500 x = 120, at 1750 x = 60. bannerDuration must be at least 4 so the
    // quarter is not zero.
    if (bannerElapsed < bannerDuration >> 2)
    {
      textX = (int)(screenWidth - (screenWidth >> 1) * bannerElapsed / (bannerDuration >> 2));
    }
    else if (bannerElapsed < bannerDuration - (bannerDuration >> 2))
    {
      textX = screenWidth >> 1;
    }
    else
    {
      textX = (int)((screenWidth >> 1) * (bannerDuration - bannerElapsed) / (bannerDuration >> 2));
    }
    font.setPalette(0);
    font.drawText(screenGraphics, bannerText, textX, bannerY, 3);
    
    // Reset to -1 so later calls return at once until a new banner is set.
    if (bannerElapsed >= bannerDuration)
    {
      bannerDuration = -1L;
      bannerId = -1;
    }
  }
  
  private static void drawDirectionArrow()
  {
    // Starting at 0 with a step of ±1, the bob runs 0, 1, 0, -1, 0 and so on. It advances on every
    // call, even when no arrow is drawn.
    bobOffset += bobDelta;
    if ((bobOffset >= 1) || (bobOffset <= -1))
    {
      bobDelta = -bobDelta;
    }
    
    if ((phase == 6) && ((cellKinds[activeBank][currentPiece] == 0) || (cellKinds[activeBank][currentPiece] == 4) || (hudMode == 2)))
    {
      int carNode = getCarLane(player);
      byte gateNode = -1;
      // optionLimits and routeNodes[currentPiece] are parallel: the gate whose segment the car is
      // on supplies the node.
      for (int gate = 0; gate < optionLimits.length; gate++)
      {
        if (player.segmentSlot == optionLimits[gate])
        {
          gateNode = Track.tailIds[currentPiece][gate];
          break;
        }
      }
      
      int arrowFrame = -1;
      if ((player.nodeCode == -1) && (gateNode != -1))
      {
        if ((carNode != gateNode) && (player.nodeCode == -1))
        {
          arrowFrame = 10;
        }
        else if ((isCarNear(player, 10)) || (player.nodeCode != -1))
        {
          int gateSegment = RacerCar.segmentForNode(gateNode, (byte)0);
          
          int carAngle;
          if (player.nodeCode == -1)
          {
            int anglePoint = player.mirrored ? 0 : Track.segmentSizes[player.segmentSlot] - 2;
            
            carAngle = MathUtil.addAngle(Track.curveAt(player.segmentSlot, anglePoint), player.mirrored ? 2048 : 0);
          }
          else
          {
            carAngle = player.velocityAngle;
          }
          
          // gatePoint 0 means the gate segment starts at the car's node; its angle is then offset
          // by 2048 like a mirrored car's.
          int gatePoint = Track.neighbours[gateSegment][0] == carNode ? 0 : Track.segmentSizes[gateSegment] - 2;
          
          // angle between the car's heading and the exit segment decides which arrow to show
          int turn = MathUtil.normalizeAngle(carAngle - MathUtil.addAngle(Track.curveAt(gateSegment, gatePoint), gatePoint == 0 ? 2048 : 0));
          
          // The turn falls into one of these ranges: [-1536, -512) gives frame 9, [512, 1536)
          // gives frame 8, and everything else gives frame 7.
          if ((-1536 <= turn) && (turn < -512))
          {
            arrowFrame = 9;
          }
          else if (turn >= 512)
          {
            if (turn < 1536)
            {
              arrowFrame = 8;
            }
            else if (player.nodeCode != -1)
            {
              arrowFrame = 10;
            }
            else
            {
              arrowFrame = 7;
            }
          }
          else
          {
            arrowFrame = 7;
          }
        }
      }
      
      // The clip is reset so the arrow is not cut to the map area.
      screenGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (arrowFrame != -1)
      {
        int arrowX = screenWidth >> 1;
        int arrowY = 111;
        // Frames 7 and 10 bob vertically and the others bob horizontally.
        if ((arrowFrame != 7) && (arrowFrame != 10))
        {
          arrowX += bobOffset;
        }
        else
        {
          arrowY = 111 + bobOffset;
        }
        cursorSprite.paintFrame(screenGraphics, arrowFrame, arrowX, arrowY, 0);
      }
    }
  }
  
  private static void moveSelection(boolean skipSpecial, int step)
  {
    moveSelectionWrap(skipSpecial, step, false);
  }
  
  private static void moveSelectionWrap(boolean skipSpecial, int step, boolean firstOpen)
  {
    // While an event is running, the selection is pinned to it.
    if (currentPiece != -1)
    {
      buttonState = ((byte)currentPiece);
      return;
    }
    
    // On tier 0 a zero step becomes 1, so event 0 is stepped past after a tier change.
    if ((step == 0) && (activeStage == 0))
    {
      step = 1;
    }
    
    if (skipSpecial)
    {
      do
      {
        // Adding the count keeps a -1 step non-negative. For example, with 5 events, (0 + 5 - 1) %
        // 5 = 4. The tier must hold at least one event of another type, or this loops forever.
        buttonState = ((byte)((buttonState + levelBytes[activeStage] + step) % levelBytes[activeStage]));
      } while ((cellKinds[activeStage][buttonState] == 6) || (cellKinds[activeStage][buttonState] == 7));
      return;
    }
    
    // Scans from event 1 for the first event that is not type 7 and has status ≤ 0. If none is
    // found, it steps forward by one instead.
    if (firstOpen)
    {
      buttonState = 0;
      do
      {
        buttonState++;
        if (buttonState >= levelBytes[activeStage])
        {
          moveSelectionWrap(skipSpecial, 1, false);
          return;
        }
      } while ((cellKinds[activeStage][buttonState] == 7) || (collisionMap[activeStage][buttonState] > 0));
      return;
    }
    
    do
    {
      buttonState = ((byte)((buttonState + levelBytes[activeStage] + step) % levelBytes[activeStage]));
    } while (cellKinds[activeStage][buttonState] == 7);
  }
  
  private static void handleInput()
  {
    // This bit is consumed before the phase check below, so it is handled even mid-phase.
    if ((inputBits & 0x10000) != 0)
    {
      inputBits &= ~0x10000;
      if (gameState == 33)
      {
        needsClear = true;
        garageScreen = 1;
      }
      else
      {
        setPhase(prevPhase);
        startStageIntro(activeBank);
        checkStageAdvance();
      }
    }
    
    if ((prevPhase != 0) && (gameState != 33))
    {
      // Confirm bits are dropped while a phase runs, so a press is not replayed once the phase
      // ends.
      inputBits &= ~0xc020;
      return;
    }
    
    if ((inputBits & 0x2040) != 0)
    {
      needsClear = true;
      moveSelection(gameState == 33, 1);
    }
    
    if ((inputBits & 0x1010) != 0)
    {
      needsClear = true;
      moveSelection(gameState == 33, -1);
    }
    
    // Tier changes wrap within 0..highestStage, and the event resets to 0 before a zero-step reselect.
    if (((inputBits & 0x900) != 0) && (highestStage > 0))
    {
      needsClear = true;
      activeStage--;
      buttonState = 0;
      if (activeStage < 0)
      {
        activeStage = highestStage;
      }
      moveSelection(gameState == 33, 0);
    }
    
    if (((inputBits & 0x404) != 0) && (highestStage > 0))
    {
      needsClear = true;
      activeStage++;
      buttonState = 0;
      if (activeStage > highestStage)
      {
        activeStage = 0;
      }
      moveSelection(gameState == 33, 0);
    }
    
    // needsClear is not cleared here, so the intro restarts on every call while it stays set.
    if (needsClear)
    {
      startStageIntro(activeStage);
    }
    
    if ((inputBits & 0xc020) != 0)
    {
      inputBits &= ~0xc020;
      if (gameState == 33)
      {
        // Events with status -2 cannot be started from this state.
        if (collisionMap[activeStage][buttonState] != -2)
        {
          activeBank = activeStage;
          selectedSlot = buttonState;
          sequenceStep = 0;
          applyState(0, true);
          changeState(20);
          return;
        }
      }
      else if ((cellKinds[activeStage][buttonState] != 5) || (collisionMap[activeStage][buttonState] != -2))
      {
        if (activeStage != activeBank)
        {
          changeState(31);
        }
        else if (cellKinds[activeStage][buttonState] == 6)
        {
          setPhase(10);
          selectedSlot = buttonState;
          sequenceStep = 0;
        }
        else
        {
          setPhase(2);
        }
        
        // activeBank is updated only after changeState(31) has run, so that call still sees the
        // previous tier.
        activeBank = activeStage;
        selectedSlot = buttonState;
        sequenceStep = 0;
      }
    }
  }
  
  private static void drawHud()
  {
    if (currentTrackCell() == 2)
    {
      gaugeSprites.setPalette(1);
    }
    else
    {
      gaugeSprites.setPalette(0);
    }
    
    int needleValue = phase == 5 ? boostLevel : player.getRpm();
    screenGraphics.setClip(0, 0, screenWidth, screenHeight);
    
    int centerX = screenWidth + gaugeSprites.getModuleX(0, 0);
    int centerY = screenHeight + gaugeSprites.getModuleY(0, 0);
    
    gaugeSprites.paintFrame(screenGraphics, 1, screenWidth, screenHeight, 0);
    
    int radius = (gaugeSprites.getFrameWidth(1) >> 1) - 7;
    
    // Needle angle is linear in the value: 0 gives 1536, 2600 gives 2660, and 5200 gives 3784.
    // Larger values are not clamped.
    int angle = 1536 + needleValue * 2248 / 5200;
    
    // The shift by 12 removes the fixed-point scale of MathUtil.cos and sin.
    int tipX = centerX + (MathUtil.cos(angle) * radius >> 12);
    int tipY = centerY + (MathUtil.sin(angle) * radius >> 12);
    
    screenGraphics.setColor(15599365);
    // A 3x3 block of offset lines forms the needle body, and the single line drawn after it sits
    // on top.
    for (int offsetX = -1; offsetX <= 1; offsetX++)
    {
      for (int offsetY = -1; offsetY <= 1; offsetY++)
      {
        screenGraphics.drawLine(centerX + offsetX, centerY + offsetY, tipX + offsetX, tipY + offsetY);
      }
    }
    screenGraphics.setColor(16700191);
    screenGraphics.drawLine(centerX, centerY, tipX, tipY);
    
    int speed = player.speedKmh;
    // Hundreds and tens are drawn only when reached, so there are no leading zeros; an inner zero
    // is kept, so 105 shows 1, 0, 5. Digit frames start at 5.
    if (player.speedKmh >= 100)
    {
      gaugeSprites.paintFrame(screenGraphics, 5 + speed / 100, screenWidth + gaugeSprites.getModuleX(2, 0), screenHeight + gaugeSprites.getModuleY(2, 0), 0);
      
      speed %= 100;
    }
    if (player.speedKmh >= 10)
    {
      gaugeSprites.paintFrame(screenGraphics, 5 + speed / 10, screenWidth + gaugeSprites.getModuleX(3, 0), screenHeight + gaugeSprites.getModuleY(3, 0), 0);
      
      speed %= 10;
    }
    
    gaugeSprites.paintFrame(screenGraphics, 5 + speed % 10, screenWidth + gaugeSprites.getModuleX(4, 0), screenHeight + gaugeSprites.getModuleY(4, 0), 0);
    
    if (currentTrackCell() == 2)
    {
      font.setPalette(0);
      font.drawText(screenGraphics, 178, screenWidth + gaugeSprites.getModuleX(0, 0) - 6, screenHeight + gaugeSprites.getModuleY(1, 0) - (font.getLineHeight() << 1), 3);
      // lastCheckpoint is shown one-based.
      font.drawText(screenGraphics, RacerCar.lastCheckpoint + 1 + "/" + player.segmentCount, screenWidth + gaugeSprites.getModuleX(0, 0) - 6, screenHeight + gaugeSprites.getModuleY(1, 0) - font.getLineHeight(), 3);
    }
  }

	private static void drawStatusBar() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		font.setPalette(0);
		switch (phase) {
		case 19:
			break;
		case 18:
		case 17:
			font.drawText(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		case 3:
			font.drawText(screenGraphics, 263, 2, screenHeight - 2, 36);
			return;
		case 20:
			if (!sceneSkippable)
				break;
			font.drawText(screenGraphics, 263, 2, screenHeight - 2, 36);
			return;
		case 7:
			font.drawText(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		case 4:
			// In phase 4 the prompt appears only after the scene has run for 1000 ms.
			if (elapsedMillis2 <= 1000L)
				break;
			font.drawText(screenGraphics, 261, 2, screenHeight - 2, 36);
			return;
		default:
			cursorSprite.paintFrame(screenGraphics, 3, 0, screenHeight, 0);
			// When blinkOn is set, the prompt takes palette 2 for 6 of every 14 ticks.
			if (blinkOn && (animTick % 14) < 6) {
				font.setPalette(2);
			} else {
				font.setPalette(0);
			}
			font.drawText(screenGraphics, 264, screenWidth - 2, screenHeight - 2, 40);
			break;
		}
	}

	private static void drawProgressBar() {
		int x = cursorSprite.getModuleX(0, 0);
		int y = screenHeight + cursorSprite.getModuleY(0, 0);
		int w = cursorSprite.getFrameWidth(0);
		int h = cursorSprite.getFrameHeight(0);
		// boostMax is scaled so that 1000000 is a full bar, and this turns it into a percent. For
		// example, boostMax 500000 gives 50, and a 40 px frame then fills 20 px.
		int bmax = (player.boostMax * 100) / 1000000;
		int fillWidth = (w * bmax) / 100;
		// While boost is active the filled part vanishes for the second half of every 500 ms, so
		// the bar blinks.
		if (player.boostActive && (elapsedTime % 500L) > 250L) {
			fillWidth = 0;
		}
		// The same spot is painted twice under two clips: frame 1 up to fillWidth and frame 0 after
		// it. Both clips must cover the full width w, or a gap is left.
		screenGraphics.setClip(x, y, fillWidth, h);
		cursorSprite.paintFrame(screenGraphics, 1, 0, screenHeight, 0);
		screenGraphics.setClip(x + fillWidth, y, w - fillWidth, h);
		cursorSprite.paintFrame(screenGraphics, 0, 0, screenHeight, 0);
	}

	private static void drawTrackInfo() {
		// Phases 20 and 3 black out the top band and draw none of the track HUD or minimap.
		if (phase == 20 || phase == 3) {
			screenGraphics.setClip(0, 0, screenWidth, viewTop);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, viewTop);
		}
		if (currentPiece != -1 && phase != 20 && phase != 3)
			switch (cellKinds[activeBank][currentPiece]) {
			case 1: // '\001'
				String timeText = "";
				// The limit is scaled by 10000 into milliseconds before resumeTime is subtracted.
				// A result below zero means overtime and is shown with a leading "-".
				long remaining = Track.groupSide[currentPiece] * 10000 - resumeTime;
				if (remaining < 0L) {
					remaining = -remaining;
					timeText = "-";
				}
				int minutes = 0;
				// msPart holds the milliseconds past the minutes and is only divided by 1000 when
				// appended. For example, 75000 ms gives minutes 1, msPart 15000, and the text
				// "1:15".
				int msPart = (int) remaining;
				if (remaining >= 60000L) {
					minutes = (int) (remaining / 60000L);
					msPart = (int) (remaining % 60000L);
				}
				timeText = new StringBuffer().append(timeText).append(minutes).append(":").toString();
				// Pads single-digit seconds so that 65000 ms reads "1:05" and not "1:5".
				if (msPart / 1000 < 10)
					timeText = new StringBuffer().append(timeText).append("0").toString();
				timeText = new StringBuffer().append(timeText).append(msPart / 1000).toString();
				drawBodyText(timeText, screenWidth - 18, 45, 24);
				break;

			case 3: // '\003'
				String goalText = new StringBuffer().append("/ ").append(Track.groupKind[currentPiece]).toString();
				int labelWidth = drawTextWidth(39, (screenWidth >> 1) + 3, 10, 17);
				int valueX = (screenWidth >> 1) + 3 + (labelWidth >> 1)
						+ bulletSprite.getCharWidth();
				String coins = new StringBuffer().append(currentValue).
						append("").toString();
				drawSmallText(coins, valueX, 10, 17);
				drawBodyText(goalText, valueX + bulletSprite.getCharWidth(),
						10, 20);
				break;

			case 5: // '\005'
				String countText;
				int textX;
				int coinsX;
				int halfCharWidth;
				String time;
				long timeLeft;
				switch (hudMode) {
				case 1: // '\001'
					goalText = new StringBuffer().append(
							"/ ").append(Track.groupKind[currentPiece]).toString();
					labelWidth = drawTextWidth(39, (screenWidth >> 1) + 3, 10, 17);
					coinsX = (screenWidth >> 1) + 3 + (labelWidth >> 1)
							+ bulletSprite.getCharWidth();
					coins = new StringBuffer().append(
							currentValue).append("").toString();
					drawSmallText(coins, coinsX, 10, 17);
					drawBodyText(goalText, coinsX + bulletSprite.getCharWidth(), 10, 20);

					remaining = Track.groupSide[currentPiece] * 10000 - resumeTime;
					timeText = "";
					if (remaining < 0L) {
						remaining = -remaining;
						timeText = "-";
					}
					minutes = 0;
					msPart = (int) remaining;
					if (remaining >= 60000L) {
						minutes = (int) (remaining / 60000L);
						msPart = (int) (remaining % 60000L);
					}
					timeText = new StringBuffer().append(timeText).append(minutes).append(":").toString();
					if (msPart / 1000 < 10)
						timeText = new StringBuffer().append(timeText).append("0").toString();
					timeText = new StringBuffer().append(timeText).append(msPart / 1000).toString();
					drawBodyText(timeText, screenWidth - 18, 45, 24);
					break;

				case 3: // '\003'
					goalText = new StringBuffer().append(
							"/ ").append(Track.groupKind[currentPiece]).toString();
					textX = drawTextWidth(44, (screenWidth >> 1) + 3, 10, 17);
					coinsX = (screenWidth >> 1) + 3 + (textX >> 1)
							+ bulletSprite.getCharWidth();
					int coinCount = 0;
					// The bound is inclusive: entries 0 to lastItemIndex are scanned, and only
					// state 1 counts.
					for (int i = 0; i <= Track.pickedItem; i++) {
						if (Track.itemFlags[i] == 1)
							coinCount++;
					}

					countText = new StringBuffer().append(coinCount).append("").toString();
					drawSmallText(countText, coinsX, 10, 17);
					drawBodyText(goalText, coinsX + bulletSprite.getCharWidth(),
							10, 20);
					break;

				case 0: // '\0'
					halfCharWidth = bulletSprite.getCharWidth() >> 1;
					String text = new StringBuffer().append("/").append(Track.groupKind[currentPiece]).toString();
					textX = (screenWidth >> 1) + 2;
					labelWidth = drawTextWidth(43, (screenWidth >> 1) + 2, 10, 17);
					coinsX = textX + (labelWidth >> 1) + halfCharWidth;
					countText = new StringBuffer().append(raceBonus).append("").toString();
					drawSmallText(countText, coinsX, 10, 20);
					// Moves the "/target" text one character width further right once the count
					// has two digits.
					if (raceBonus >= 10) {
						coinsX += 4 * bulletSprite.getCharWidth();
					} else {
						coinsX += 3 * bulletSprite.getCharWidth();
					}
					drawBodyText(text, coinsX, 10, 24);
					// This timer has no sign handling. The padding test compares the millisecond
					// remainder against 10000, so 65000 ms gives "1:05".
					timeLeft = Track.groupSide[currentPiece] * 10000 - resumeTime;
					time = new StringBuffer().append(timeLeft / 60000L).append(":").toString();
					if ((timeLeft % 60000L) >= 10000L) {
						time = new StringBuffer().append(time).append((timeLeft % 60000L) / 1000L).toString();
					} else {
						time = new StringBuffer().append(time).append("0").append((timeLeft % 60000L) / 1000L).toString();
					}
					drawBodyText(time, screenWidth - 18, 45, 24);
					break;

				case 2: // '\002'
					halfCharWidth = bulletSprite.getCharWidth() >> 1;
					drawTextWidth(41, (screenWidth >> 1) - (halfCharWidth >> 1), 10, 24);
					textX = (screenWidth >> 1) + (halfCharWidth >> 1);
					text = new StringBuffer().append(player.currentLap + 1).append("").toString();
					drawSmallText(text, textX, 10, 20);
					textX = (screenWidth >> 1) + halfCharWidth * 3;
					text = new StringBuffer().append("/").append(Track.groupEndA[currentPiece] + 1).toString();
					drawBodyText(text, textX, 10, 20);
					drawTextWidth(42, screenWidth - 32, 10, 24);
					textX = screenWidth - 3;
					// The section shown is capped at sectionCounts, so after the last section it
					// stays at "n/n". The lap is shown 1-based against lapCounts + 1.
					text = new StringBuffer().append((player.currentSection + 1 < Track.groupEndB[currentPiece]) ?
							(player.currentSection + 1) : ((int) Track.groupEndB[currentPiece])).append("/").append(Track.groupEndB[currentPiece]).toString() ;
					drawBodyText(text, textX, 10, 24);
					break;
				}

				break;

			default:
				halfCharWidth = bulletSprite.getCharWidth() >> 1;
				drawTextWidth(41, (screenWidth >> 1) - (halfCharWidth >> 1), 10, 24);
				textX = (screenWidth >> 1) + (halfCharWidth >> 1);
				countText = new StringBuffer().append(player.currentLap + 1).append("").toString();
				drawSmallText(countText, textX, 10, 20);
				textX = (screenWidth >> 1) + halfCharWidth * 3;
				countText = new StringBuffer().append("/").append(Track.groupEndA[currentPiece] + 1).toString();
				drawBodyText(countText, textX, 10, 20);
				drawTextWidth(42, screenWidth - 32, 10, 24);
				textX = screenWidth - 3;
				countText = new StringBuffer().append((player.currentSection + 1 < Track.groupEndB[currentPiece]) ? (player.currentSection + 1) : ((int) Track.groupEndB[currentPiece])).append("/")
						.append(Track.groupEndB[currentPiece]).toString();
				drawBodyText(countText, textX, 10, 24);
				break;
			}
		if ((phase != 20) && (phase != 3)) {
			drawMinimap();
		}
	}

	private static void drawOverlays() {
		if ((phase == 20) || (phase == 3)) {
			screenGraphics.setClip(0, screenHeight - bottomMargin, screenWidth,
					bottomMargin);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, screenHeight - bottomMargin, screenWidth,
					bottomMargin);
		}
		if ((phase != 4) && (phase != 20) && (phase != 3)) {
			drawHud();
			drawProgressBar();
		}
		drawStatusBar();
	}

	private static void drawFrame2() {
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		drawBanner();
		drawDirectionArrow();
		if (phase == 4)
			drawScene();
		if (phase == 0 && progressPercent > 0) {
			int x = (screenWidth - cursorSprite.getFrameWidth(5)) >> 1;
			int y = cursorSprite.getFrameHeight(2) + 8;
			// The bar is progressPercent percent as wide as frame 5. For example, a 100 px frame at
			// 40 gives 40 px of frame 6, and frame 5 is drawn after it.
			int l = (cursorSprite.getFrameWidth(5) * progressPercent) / 100;
			screenGraphics.setClip(x, y, l, cursorSprite.getFrameHeight(5));
			cursorSprite.paintFrame(screenGraphics, 6, screenWidth >> 1, y, 0);
			screenGraphics.setClip(x + l, y, cursorSprite.getFrameWidth(5), cursorSprite.getFrameHeight(5));
			cursorSprite.paintFrame(screenGraphics, 5, screenWidth >> 1, y, 0);
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		}
		drawPointer();
		drawSubtitle();
		drawMessage2();
	}

	private static void beginScene(int y1, int x1, int[] xs, int next,
			int nParts) {
		lockInput(5);
		setPhase(4);
		initLayout();
		elapsedMillis2 = 0L;
		// When a script has no title (xs[0] == -1), the clock starts at 300 ms and the slide-in is
		// skipped.
		if (xs[0] == -1)
			elapsedMillis2 = 300L;
		pieceRow = y1;
		clipBottom = x1;
		hudY2 = nParts;
		cellCol = 0;
		cellRow = next;
		// Script layout: [0] is the title string id or -1, [1] is a carModels[0] frame or -1, and
		// [2] onward holds one string id per page. drawScene reads the page at cellCol + 2.
		sceneScript = xs;
	}

	private static void advanceScene() {
		cellCol++;
		lockInput(5);
		// Once every page has been shown, the scene hands over to phase cellRow. When that phase
		// is 5, the race is first set up at the player's current position.
		if (cellCol >= hudY2) {
			if (cellRow == 5) {
				initRace(cameraYaw, player.posX,
						player.posY, player.posZ);
				animateCarsIntro();
			}
			if (prevPhase == 20) {
				for (int i = 0; i < 5; i++) {
					aiCars[i].alive = false;
				}
			}
			// In combo mode 2 the race start menu is opened in place of the queued phase, and the
			// early return skips lockInput(0).
			if (canStartRace() && comboMode == 2) {
				comboMode = 4;
				selectStartOption();
				return;
			}
			setPhase(cellRow);
			initLayout();
		}
		lockInput(0);
	}

	private static void drawScene() {
		if (cellCol >= hudY2) {
			advanceScene();
			return;
		}
		bannerHeight = backdrop.getFrameHeight(0);
		elapsedMillis2 += (long) frameDelta;
		if (canStartRace() && comboMode == 2) {
			drawMenu(screenGraphics, 1);
			// In combo mode, message 105 covers the scene for its first 2000 ms and input stays
			// locked during that time.
			if (elapsedMillis2 < 2000L) {
				screenGraphics.setClip(0, 0, screenWidth, screenHeight);
				font.setPalette(0);
				font.drawText(screenGraphics, 105, screenWidth >> 1, screenHeight >> 1, 3);
				lockInput(5);
				return;
			}
		}
		int h = clipBottom;
		int y = pieceRow;
		int sx = 0;
		if (elapsedMillis2 < 300L) {
			// Slide-in: sx falls from screenWidth to 0 over the first 300 ms. With width 240 at
			// 150 ms, sx is 120.
			sx = screenWidth - (int) ((screenWidth * elapsedMillis2) / 300L);
		}
		if (sceneScript == null) {
			return;
		}
		if (sceneScript[0] != -1) {
			h = clipBottom - bannerHeight;
			y = pieceRow + bannerHeight;
			backdrop.paintFrame(screenGraphics, 0, screenWidth + sx,
					pieceRow + bannerHeight / 2, 1);
			font.drawText(screenGraphics, sceneScript[0], sx + 10, (y - bannerHeight / 2) + 1,
					6);
			screenGraphics.setColor(0xfcb244);
			screenGraphics.drawLine(sx, pieceRow + 1, sx + screenWidth, pieceRow + 1);
		}
		if (elapsedMillis2 < 300L) {
			return;
		}
		if (elapsedMillis2 < 1000L) {
			// Between 300 and 1000 ms the box grows from 0 to h. At 650 ms it is h * 350 / 700,
			// which is half height.
			int h2 = (int) ((h * (elapsedMillis2 - 300L)) / 700L);
			drawOverlay(sx, y, screenWidth, h2, 0x403c47, 0xfcb244);
		} else {
			drawOverlay(sx, y, screenWidth, h, 0x403c47, 0xfcb244);
			byte name[] = font.wrapText(getString(sceneScript[cellCol + 2])
					.getBytes(), lineWidths);
			smallFont.setPalette(0);
			smallFont.drawText(screenGraphics, name, sx + 5, y + 5, 20);
			screenGraphics.setClip(0, 0, screenWidth, screenHeight);
			if (sceneScript[1] != -1) {
				carModels[0].paintFrame(screenGraphics, sceneScript[1], screenWidth, screenHeight,
						0);
			}
		}
	}

	private static int drawTextWidth(int id, int x, int y, int anchor) {
		// The width is read back from the shared static Sprite2.stringWidth, so it must be read
		// before any other text call overwrites it.
		bulletSprite.measureStringId(id);
		bulletSprite.drawText(screenGraphics, id, x, y, anchor);
		return Sprite2.stringWidth;
	}

	private static void drawSmallText(String text, int x, int y, int anchor) {
		bulletSprite.drawText(screenGraphics, text, x, y, anchor);
	}

	private static void drawBodyText(String text, int x, int y, int anchor) {
		bodyFont.drawText(screenGraphics, text, x, y, anchor);
	}

	static void addProgress(int up) {
		// Kept within 0 to 100 because both the bar width and the level thresholds treat it as a
		// percent.
		progressPercent += up;
		if (progressPercent > 100)
			progressPercent = 100;
		else if (progressPercent < 0) {
			progressPercent = 0;
		}
		setProgressLevel(progressPercent);
	}

	private static void setProgressLevel(int percent) {
		// Maps the 0 to 100 progress into five levels: 0 gives 0, 1 to 33 gives 1, 34 to 65 gives
		// 2, 66 to 89 gives 3, and 90 to 100 gives 4.
		progressLevel = 4;
		if (percent < 1) {
			progressLevel = 0;
		} else if (percent < 34) {
			progressLevel = 1;
		} else if (percent < 66) {
			progressLevel = 2;
		} else if (percent < 90) {
			progressLevel = 3;
		}
	}

	static void showMessage(String text) {
		messageTime = 0L;
		messageText = text;
	}

	private static void drawMessage2() {
		// Compared by reference, so only the literal "" assigned here and in resetState reads as
		// "no message". Each message shows for 1500 ms.
		if (messageText == "")
			return;
		messageTime += (long) frameDelta;
		if (messageTime >= 1500L) {
			messageText = "";
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		backdrop.paintFrame(screenGraphics, 0, screenWidth, 100, 1);
		font.setPalette(2);
		font.drawText(screenGraphics, messageText, screenWidth >> 1, 100, 3);
	}

	static void showSubtitle(String text) {
		subtitleTime = 0L;
		subtitleText = text;
	}

	private static void drawSubtitle() {
		// Same reference test as in drawMessage2. Subtitles last 1000 ms.
		if (subtitleText == "")
			return;
		subtitleTime += frameDelta;
		if (subtitleTime >= 1000L) {
			subtitleText = "";
			return;
		}
		screenGraphics.setClip(0, 0, screenWidth, screenHeight);
		// The subtitle rises from three quarters of the height to half of it over its life. With
		// height 320: y is 240 at 0 ms and 200 at 500 ms.
		int y = screenHeight
				- ((screenHeight >> 1 >> 1) + (int) ((subtitleTime * (screenHeight >> 2)) / 1000L));
		font.setPalette(0);
		font.drawText(screenGraphics, subtitleText, screenWidth >> 1, y, 3);
	}

	/**
	 * Code 0 clears every overlay. Codes 1 to 4 clear only the subtitle, the hint, the message and
	 * the pointer, in that order. Other codes do nothing.
	 */
	static void resetState(byte code) {
		switch (code) {
		default:
			break;

		case 0: // '\0'
			subtitleText = "";
			bannerId = -1;
			bannerDuration = -1L;
			messageTime = -1L;
			messageText = "";
			edgeActive = false;
			break;

		case 1: // '\001'
			subtitleText = "";
			break;

		case 2: // '\002'
			bannerId = -1;
			bannerDuration = -1L;
			break;

		case 3: // '\003'
			messageTime = -1L;
			messageText = "";
			break;

		case 4: // '\004'
			edgeActive = false;
			break;
		}
	}

	static void showPointer(int width, int height) {
		// Ignored in phase 20, which drawPointer skips as well. width is kept as the string id
		// that drawPointer draws.
		if (phase == 20)
			return;
		hudW = width;
		edgeActive = true;
		hudH = height;
	}

	private static void drawPointer() {
		if (edgeActive) {
			if (phase == 20)
				return;
			// The pointer text swaps palettes every 250 ms.
			if ((elapsedTime % 500L) < 250L) {
				smallFont.setPalette(0);
			} else {
				smallFont.setPalette(2);
			}
			smallFont.drawText(screenGraphics, hudW, (screenWidth >> 1) + 10, hudH, 3);
		}
	}

	private static boolean isPassable(int y, int x) {
		// Negative cells are blocked. The map is indexed by row y first, then column x.
		if (collisionMap[y][x] >= 0)
			return true;
		else
			return false;
	}

	private static void initGame() {
		musicOn = GloftGLMH.soundOn;
		sfxOn = musicOn;
		changeState(3);
		sequenceStep = 0;
	}

	private static void updateSound() {
		if (inputBits != 0) {
			initMenu(7, indexOf(mainMenuItems, 369));
		}

	}

	private static void drawTitle2() {
		// The background buffer is redrawn only once after needsBgClear is set.
		if (needsBgClear) {
			needsBgClear = false;
			drawMenu(bufferGraphics, 0);
		}
		drawBackground();
		// The prompt blinks by showing for 11 of every 20 ticks. needsClear forces it to show once
		// after a clear.
		if (needsClear || (animTick % 20) <= 10) {
			needsClear = false;
			int y = ScreenLayout.PROMPT_Y;
			smallFont.drawText(screenGraphics, 18, screenWidth >> 1, y, 33);
		}
	}

	private static void updateSpeedUnits() {
		showKmh = languageIndex != 0;
	}

	private static void drawTitleLogo(int x, int y) {
		drawMenu(screenGraphics, 1);
		font.setPalette(0);
		font.drawText(screenGraphics, 17, x, y, 33);
	}

	/**
	 * vmax must be non-zero, since both the angle and the percent divide by it.
	 */
	private static void drawGauge(int val, int vmax) {
		gaugeSprites.setPalette(0);
		int dw = gaugeSprites.getFrameWidth(1);
		int x = (screenWidth >> 1) + (dw >> 1) + 2 + 0;
		int y = (screenHeight >> 1) - 6;
		int x0 = x + gaugeSprites.getModuleX(0, 0);
		int y0 = y + gaugeSprites.getModuleY(0, 0);
		screenGraphics.setClip(0, y - gaugeSprites.getFrameHeight(1) - 20, screenWidth,
				gaugeSprites.getFrameHeight(1) + 10);
		drawMenu(screenGraphics, 1);
		int i = 1;
		gaugeSprites.paintFrame(screenGraphics, i, x, y, 0);
		int r = (dw >> 1) - 7;
		// needle angle: starts at 1536 and sweeps 3072 steps as val goes from 0 to vmax
		int a = 1536 + ((2048 * 3 * val) >> 1) / vmax;
		// MathUtil results are scaled by 4096, so shifting right by 12 leaves a length in pixels.
		int x1 = x0 + ((MathUtil.cos(a) * r) >> 12);
		int y1 = y0 + ((MathUtil.sin(a) * r) >> 12);
		screenGraphics.setColor(0xee0705);
		// Nine offset copies make a red needle 3 px thick, and a 1 px yellow line is drawn through
		// its middle.
		for (int u = -1; u <= 1; u++) {
			for (int v = -1; v <= 1; v++)
				screenGraphics.drawLine(x0 + u, y0 + v, x1 + u, y1 + v);

		}

		screenGraphics.setColor(0xfed31f);
		screenGraphics.drawLine(x0, y0, x1, y1);
		int num = val * 100 / vmax;
		int total = num;
		int divisor = 100;
		if (num >= divisor) {
			int digit = num / divisor;
			int x2 = x + gaugeSprites.getModuleX(2, 0);
			int y2 = y + gaugeSprites.getModuleY(2, 0);
			int j = digit;
			gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
			num %= divisor;
		}
		divisor /= 10;
		// The tens digit is tested against total, not the remainder, so a zero tens digit still
		// shows. For example, 105 draws 1, 0 and 5.
		if (total >= divisor) {
			int digit = num / divisor;
			int x2 = x + gaugeSprites.getModuleX(3, 0);
			int y2 = y + gaugeSprites.getModuleY(3, 0);
			int j = digit;
			gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
			num %= divisor;
		}
		int digit = num % 10;
		int x2 = x + gaugeSprites.getModuleX(4, 0);
		int y2 = y + gaugeSprites.getModuleY(4, 0);
		int j = digit;
		gaugeSprites.paintFrame(screenGraphics, 5 + j, x2, y2, 0);
	}

	private static void drawGaugeScreen(int vmax, int vmin) {
		if (needsClear) {
			needsClear = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			drawTitleLogo(screenWidth >> 1, 55);
		}
		// The second argument is drawn as the value and the first as the maximum.
		drawGauge(vmin, vmax);
	}

	private static void drawGaugeView(int xmax) {
		if (needsClear) {
			needsClear = false;
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
			drawTitleLogo(screenWidth >> 1, 55);
		}
		drawGauge(sequenceStep, xmax);
	}

	private static void handleInput2() {
		moveCursor();
		// This input leaves the menu for state 25 only when softKeyRight is not negative.
		if (softKeyRight >= 0 && (inputBits & 0x10000) != 0) {
			gameState = 25;
			menuCursor = lastScreen;
		}

		if ((inputBits & 0xc020) != 0 || (inputBits & 0x8000) != 0) {
			// The icon is played on confirm for every entry but 0xfd and 27. The toggle branch
			// below plays it only for 27 and 31.
			if (menuItems[menuCursor] != 0xfd
					&& menuItems[menuCursor] != 27) {
				playMusic(8, 1);
			}
			switch (menuItems[menuCursor]) {
			case 22: // '\026'
			{
				initMenu(38, 0);
				if (phase == 0 || aimEnabled
						|| canStartRace()
						&& comboMode == 0) {
					lastScreen = 3;
				} else {
					lastScreen = 4;
				}
				break;
			}

			case 255: {
				// While a race can start, this entry ignores confirm.
				if (canStartRace()) {
					return;
				}

				selectPoint(287);
				lastScreen = 2;
				if (aimEnabled) {
					confirmState = 21;
				} else {
					confirmState = 22;
					confirmPhase = 8;
					sequenceStep = 0;
					needsClear = true;
					cheatEnabled = false;
				}
				break;
			}

			case 257: {
				selectPoint(288);
				confirmState = 21;
				sequenceStep = 0;

				if (phase == 0 || aimEnabled
						|| canStartRace()
						&& comboMode == 0)
					lastScreen = 5;
				else
					lastScreen = 6;
				break;
			}

			case 23: // '\027'
			{
				initMenu(9, 241);
				lastScreen = indexOf(pauseItems, 23);
				confirmState = 22;
				break;
			}

			case 37: // '%'
			{
				initMenu(22, 0);
				dirty2 = false;
				setPhase(10);
				selectedSlot = buttonState;
				sequenceStep = 0;
				break;
			}

			case 256: {
				selectPoint(290);
				lastScreen = 1;
				confirmState = 22;
				if (currentPiece == -1) {
					confirmPhase = 0;
				} else {
					gameOver = true;
					confirmPhase = 2;
					sequenceStep = 0;
				}
				break;
			}

			case 258:// '\u0102'
				selectPoint(289);
				lastScreen = indexOf(pauseItems, 258);
				confirmState = 28;
				toggleOption();
				break;

			case 264:
				initMenu(22, 0);
				dirty2 = false;
				setPhase(9);
				activeStage = activeBank;
				buttonState = (byte) currentPiece;
				moveSelectionWrap(gameState == 33, 0, true);
				needsClear = true;
				break;

			case 253: // '\375'
				gameState = 25;
				break;

			case 370:
				changeState(28);
				break;

			default:
				toggleOption();
				break;
			}
		}
		if ((inputBits & 0x1010) != 0 || (inputBits & 0x2040) != 0) {
			toggleOption();
			if (menuItems[menuCursor] == 27
					|| menuItems[menuCursor] == 31) {
				playMusic(8, 1);
			}
		}

	}

	private static void refresh() {
		drawMenu();
	}
    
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
                    ok = playMusic(carSlotCount(), Config.speed);
                } else if ((phase) == 6) {
                    ok = playMusic(hudIcon, 1);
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
        if ((softKeyRight >= 0) && ((inputBits & 65536) != 0)) {
            initMenu(23, lastScreen);
        }
        if (((inputBits & 49184) != 0) || ((inputBits & 32768) != 0) || (((inputBits & 0x1010) != 0) || ((inputBits & 0x2040) != 0))) {
            toggleOption();
        }
    }
    
    private static void drawFrameHud() {
        drawMenu();
    }
    
    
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
        playMusic(9, 1);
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
                int heading = cameraYaw - 2048;
                carModel.transform.setIdentity();
                carModel.transform.postTranslate(carPos[i][0] / Config.globalScale, carPos[i][1] / Config.globalScale, carPos[i][2] / Config.globalScale);
                carModel.transform.postRotate(heading / 11.37F, 0.0F, 0.0F, 1.0F);
                carModel.transform.postTranslate(0.0F, ammoSlots[i] / Config.globalScale, 0.0F);
                if (carAngles[i] > 8192) {
                    carModel.render(g3d, 0, i);
                } else {
                    carModel.render(g3d, 0, 4 + i);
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
                mapSprite.paintFrame(screenGraphics, i, screenWidth >> 1, screenHeight >> 1, 0);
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
            int target = (car.mirrored ? 0 : Track.segmentSizes[car.segmentSlot] - 2);
            dist = ((target - car.segmentPoint) < 0 ? -(target - car.segmentPoint) : (target - car.segmentPoint));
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
        if (car.nodeCode == -1) {
            lane = Track.neighbours[car.segmentSlot][car.mirrored ? 0 : 1];
        } else {
            lane = car.nodeCode;
        }
        return lane;        
    }
    
    static int getCarLaneAlt(RacerCar car) {
        int lane = 0;
        if (car.nodeCode == -1) {
            lane = Track.neighbours[car.segmentSlot][car.mirrored ? 1 : 0];
        } else {
            lane = car.nodeCode;
        }
        return lane;     
    }
    
    /**
     * If the table entry exists and isOpen allows it, a scene plays and edgeActive is set.
     * Otherwise phase 5 starts the car intro with heading cameraYaw and the player position as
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
        initRace(cameraYaw, player.posX, player.posY, player.posZ);
    }
    
    private static void updateBoost() {
        // Rises 8000 * frameDelta >> 10 while those bits are set and falls 7000 * frameDelta >> 10
        // otherwise. At frameDelta 50 that is +390 or -341, kept within 0..6000.
        if ((lastHeldKeys & 0x4424) != 0) {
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
            initMenu(prevState, lastScreen);
        }
        if ((inputBits & (49184)) != 0) {
            if (!isMusicPlaying()) {
                playMusic(8, 1);
            }
            if (menuCursor == 1) {
                setPhase(0);
                if (prevState == 8) {
                    // resetRace sets languageIndex to -1, so the cursor is saved around it and put
                    // back.
                    int savedCursor = languageIndex;
                    resetRace();
                    languageIndex = savedCursor;
                    initMenu(8, lastScreen);
                    return;
                }
                if (confirmState == 22) {
                    if (confirmPhase == 0) {
                        resetGame();
                        resumeTime = 0L;
                    } else {
                        changeState(confirmState);
                        setPhase(confirmPhase);
                        dirty2 = false;
                    }
                    confirmPhase = -1;
                    repaintDelay = 2;
                    return;
                }
                changeState(confirmState);
                return;
            }
            initMenu(prevState, lastScreen);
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
        if (needsClear) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        }
    }
    
    /**
     * carStates, fittedUpgradeA and fittedUpgradeB need at least carList.length entries.
     * upgradeStatesA and upgradeStatesB need 10, and flags and inputHeld need bankCount.
     * collisionMap is created once and kept across resets.
     */
    private static void resetRace() {
        comboMode = 0;
        activeBank = 0;
        languageIndex = -1;
        money = 0;
        totalEarned = money;
        carStates[0] = 2;
        for (int i = 1; i < carList.length; ++i) {
            carStates[i] = 0;
        }
        for (int i = 0; i < 10; ++i) {
            upgradeStatesA[i] = 0;
        }
        for (int i = 0; i < 10; i++) {
            upgradeStatesB[i] = 0;
        }
        for (int i = 0; i < carList.length; i++) {
            fittedUpgradeA[i] = -1;
        }
        for (int i = 0; i < carList.length; i++) {
            fittedUpgradeB[i] = -1;
        }
        carIndex = carList[0][0];
        for (int i = 0; i < carPaints.length; i++) {
            carPaints[i] = 0;
        }
        activeBank = 0;
        activeStage = activeBank;
        highestStage = 0;
        for (int i = 0; i < bankCount; i++) {
            inputHeld[i] = false;
            flags[i] = false;
        }
        flags[0] = true;
        inputHeld[0] = true;
        allSolved = false;
        if (collisionMap == null) {
            collisionMap = new short[bankCount][12];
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
            initMenu(7, indexOf(mainMenuItems, lastScreen));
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
        if (languagePending) {
            font.drawText( screenGraphics, 11 + languageIndex, screenWidth >> 1, screenHeight - footerHeight, 33);
        }
    }
    
    private static void handleConfirm() {
        if (!languagePending) {
            moveCursor();
            if ((inputBits & 49184) != 0) {
                // First pass only stores the choice and sets languagePending so drawOverlay shows
                // it. The reload happens on the next call.
                languageIndex = menuCursor;
                languagePending = true;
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
            languagePending = false;
            glyphWidths = null;
            glyphData = null;
            collectGarbage(false);
            loadLanguageText(languageIndex);
            updateSpeedUnits();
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
        
        int lane = car.segmentPoint;
        Track.setPosition(car.nodeCode, car.segmentSlot, lane);
        updateCamera(car);
        // bumpSteps counts down once per call and never goes below 0.
        bumpSteps--;
        if (bumpSteps < 0) {
            bumpSteps = 0;
        }
    }
    
    private static void updateCamera(RacerCar car) {
        int targetDistance = camFollowDistance;
        if (car.drifting) {
            int target = 50;
            // In slide mode 1 the follow rate rises from 10 toward 50 as slideTotal nears
            // slideBuildTime. In mode 3 it falls from 50 toward 10 as slideTotal nears
            // slideRecoverTime. slideBuildTime and slideRecoverTime must be nonzero in those modes.
            if (car.slideMode == 1) {
                target = 10 + 40 * car.slideTotal / car.slideBuildTime;
            }
            if (car.slideMode == 3) {
                target = 50 - 40 * car.slideTotal / car.slideRecoverTime;
            }
            int heading = MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60);
            cameraYaw = MathUtil.approach(cameraYaw, heading, target);
        } else {
            int heading = MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60);
            cameraYaw = MathUtil.approach(heading, cameraYaw, 66);
        }
        if (fovDegrees > 60) {
            // The shift applies after the multiply. For example, fovDegrees 70 takes (9 * 10) >> 1 =
            // 45 off the distance.
            targetDistance -= 9 * (fovDegrees - 60) >> 1;
        }
        if ((phase) == 20) {
            targetDistance = 2 * RacerCar.halfChaseDistance;
        }
        // Moves camDistance 5/32 of the way toward targetDistance per call, since 27 + 5 = 32. From 0
        // toward 320 it goes to 50.
        camDistance = (camDistance * 27 + targetDistance * 5) >> 5;
        // The camera sits camDistance units from the car, half a turn (2048) away from heading
        // cameraYaw.
        camX = car.followX + ((camDistance * MathUtil.cos(cameraYaw - 2048)) >> 12);
        camY = car.followY + ((camDistance * MathUtil.sin(cameraYaw - 2048)) >> 12);
        int sway = camRollLift;
        int swayTarget = 0;
        bumpMeter = 0;
        camShakeZ = 0;
        if (bumpSteps > 0 && (phase) != 1) {
            bumpMeter = bumpSteps * 32 / bumpStepsTotal;
            bumpMeter *= shakeSign;
        }
        if (car.boostCooldown > 0&& car.boostActive && ((phase) == 6 || (phase) == 0)) {
            camShakeZ = car.boostCooldown * 10 / 20;
            camShakeZ *= shakeSign;
        } else if ((phase) == 6 || (phase) == 0) {
            
            // shakeCountdown counts down from a random start between 400 and 1000, drained by player
            // speed. When it runs out, camShakeZ gets a one-call kick of 5 and a new count
            // starts.
            if (shakeCountdown <= 0) {
                shakeCountdown = MathUtil.randomInt(400, 1000);
                camShakeZ = 5;
            } else {
                int drain = (player.speed * frameDelta) >> 13;
                shakeCountdown -= drain;
                
            }
        }
        if ((phase) != 5) {
            if (car.rollRate < 0 && car.alive && !car.finishedFlag) {
                sway = ((camDistance * MathUtil.sin(car.rollAngle - 2048)) >> 12);
                swayTarget = MathUtil.approach(car.rollAngle, 0, 50);
            }
            // Keeps 15/16 of the old sway each call.
            camRollLift = (camRollLift * 15 + sway) >> 4;
            camSideSlip = MathUtil.approach(camSideSlip, swayTarget, 7);
        } else {
            camRollLift = 0;
            camSideSlip = 0;
        }
        int pos = car.followZ + RacerCar.cameraHeight + camRollLift;
        int blend = 0;
        if (car.bounceTimer == 4) {
            int probe = camZ;
            bumpSteps = 0;
            // Counts how many 19/32 blends camZ needs to get within 5 of pos, plus one. For
            // example, a gap of 100 shrinks 59, 35, 20, 11, 6, 3, giving bumpSteps = 8. bumpStepsTotal
            // keeps that total, so bumpMeter = bumpSteps * 32 / bumpStepsTotal starts at 32 * shakeSign
            // and falls to 0 as updatePlayer counts bumpSteps down.
            while (true) {
                bumpSteps++;
                if (((probe - pos) < 0 ? -(probe - pos) : (probe - pos)) < 5) {
                    bumpSteps++;
                    bumpStepsTotal = bumpSteps;                    
                    break;
                }
                // The 19 and 13 weights sum to 32 and mirror the blend of 19 that camZ uses
                // below while bumpSteps > 0.
                probe = (probe * 19 + pos * 13) >> 5;
            }
        }
        if (car.inAir || bumpSteps > 0) {
            blend = 19;
        }
        // A blend of 0 puts camZ right on pos. A blend of 19 eases toward it in the air or
        // while a bump is running.
        camZ = (camZ * blend + pos * (32 - blend)) >> 5;        
    }
    
    
    
    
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
        viewDirX = (cosYaw * cosPitch) >> 12;
        viewDirY = (sinYaw * cosPitch) >> 12;
        viewDirZ = MathUtil.sin(pitch);
        sideDirX = sinYaw;
        sideDirY = -cosYaw;
        
        sideDirZ = 0;
        // (viewDirX, viewDirY, viewDirZ) is the view direction and (sideDirX, sideDirY,
        // sideDirZ) a level vector across it, both in 4096 fixed point. upDir is their cross product.
        // At yaw = pitch = 0 the view is (4096, 0, 0), the side is (0, -4096, 0) and upDir is (0,
        // 0, 4096).
        upDirX = ((sideDirY * viewDirZ) >> 12) - ((sideDirZ * viewDirY) >> 12);
        upDirY = ((sideDirZ * viewDirX) >> 12) - ((sideDirX * viewDirZ) >> 12);
        upDirZ = ((sideDirX * viewDirY) >> 12) - ((sideDirY * viewDirX) >> 12);
    }
    
    private static void updateCameraFollow() {
        camX = introX + ((camDistance * MathUtil.cos(cameraYaw - 2048)) >> 12);
        camY = introY + ((camDistance * MathUtil.sin(cameraYaw - 2048)) >> 12);
    }
    
    private static void snapCamera(RacerCar car, int seg, int lane, int row, int turn, int level) {
        if(car!=null) {
            cameraYaw = MathUtil.approach(MathUtil.approach(car.headingSmooth, car.velocitySmooth, 60), cameraYaw, 66);
            camDistance = MathUtil.blend(camDistance, turn, 5);
            camX = car.followX + ((camDistance * MathUtil.cos(cameraYaw - 2048)) >> 12);
            camY = car.followY + ((camDistance * MathUtil.sin(cameraYaw - 2048)) >> 12);
            int target = car.followZ + RacerCar.cameraHeight + camRollLift;
            // A weight of 0 on the old value snaps camZ exactly to target.
            camZ = (camZ * 0 + target * 32) >> 5;
        } else {
            // Without a car, the camera takes the track pose. A level of 1 turns the heading by
            // half a turn.
            cameraYaw = Track.segmentAngles[seg][lane] + 2048 * level;
            camX = Track.blendX(seg, row, lane);
            camY = Track.blendY(seg, row, lane);
        }
    }
    
    private static void handleSteer() {
        if ((inputBits & (0x1010 | 0x2040)) != 0) {
            fullScreen = true;
            if ((inputBits & 0x2040) != 0) {
                ++menuCursor;
            } else {
                --menuCursor;
            }
            // String ids 241 to 247 are the only choices.
            if (menuCursor > 247) {
                menuCursor = 247;
            }
            if (menuCursor < 241) {
                menuCursor = 241;
            }
        }
        if (fullScreen) {
            // rowPitch takes Sprite2.lineHeight right after the wrap, as scrollCredits does.
            inputBuffer = font.wrapText(getString(menuCursor).getBytes(), clipY);	rowPitch = Sprite2.lineHeight;
        }
        if ((inputBits & 65536) != 0) {
            if (prevState == 7) {
                initMenu(7, indexOf(mainMenuItems, 23));
            } else {
                initMenu(prevState, lastScreen);
            }
            inputBuffer = null;
        }
    }
    
    private static void drawSteerScreen() {
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        if (prevState == 7) {
            if (needsBgClear) {
                drawMenu(bufferGraphics, 0);
                needsBgClear = false;
            }
            drawBackground();
            font.setPalette(1);
            font.drawText(screenGraphics, 23, 10, screenHeight >> 4, 6);
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            fullScreen = true;
        } else if (fullScreen) {
            // Help opened from the pause menu: the race behind it, as under the pause menu.
            renderGame();
        }
        if (fullScreen) {
            fullScreen = false;
            font.setPalette(0);
            font.drawText(screenGraphics, inputBuffer, screenWidth >> 1, screenHeight >> 1, 3);
            smallFont.setPalette(0);
            smallFont.drawText(screenGraphics, 262, screenWidth - 2, screenHeight - 2, 40);
            // arrows show only where another choice exists
            if (menuCursor < 247) {
                arrowSprites.paintFrame(screenGraphics, 4, screenWidth, screenHeight >> 1, 0);
            }
            if (menuCursor > 241) {
                arrowSprites.paintFrame(screenGraphics, 3, 0, screenHeight >> 1, 0);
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
        // The wrap comes before Sprite2.lineHeight is read, so the height belongs to the current
        // line.
        smallFont.wrapText(getString(creditLine).getBytes(), screenWidth - 10);
        int lineHeight = Sprite2.lineHeight;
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
            initMenu(7, indexOf(mainMenuItems, 24));
        }
    }
    
    private static void drawCredits() {
        softKeyHeight = 14;
        creditBottom = screenHeight - footerHeight - softKeyHeight;
        if (needsClear) {
            needsClear = false;
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground();
            font.setPalette(1);
            font.drawText(screenGraphics, 24, 10, screenHeight >> 3, 36);
            softKeyLeft = -1;
            softKeyRight = 262;
            drawSoftKeys();
        }
        screenGraphics.setClip(0, screenHeight >> 3, screenWidth, screenHeight - (screenHeight >> 3) - softKeyHeight);
        drawBackground();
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
            inputBuffer = smallFont.wrapText(inputBuffer, screenWidth - 10);
            smallFont.drawText(screenGraphics, inputBuffer, screenWidth >> 1, y, 17);
            y += Sprite2.lineHeight;
        }
    }
    
    private static void updateTraffic() {
        // The timer runs down even when the early return below skips the rest.
        spawnTimer -= frameCount;
        if (currentPiece == -1 && phase == 3) {
            return;
        }
        // Phase 6 on tile types 0 and 4 uses only the first 2 of the 10 slots. Traffic modes 0 and
        // 3 spawn and check none. At most one car spawns each time the timer runs out.
        int count = phase == 6 && (cellKinds[activeBank][currentPiece] == 0 || cellKinds[activeBank][currentPiece] == 4) ? 2 : 10;
        if (hudMode == 0 || hudMode == 3) {
            count = 0;
        }
        if (spawnTimer < 0) {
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
                    dist = Track.pathDistance(player.segmentSlot, player.segmentPoint, trafficCars[i].segmentSlot, trafficCars[i].segmentPoint);
                }
                if (dist > (Config.vsync ? 7500 : 4500) || dist == -1) {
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
        boss.alive = false;
        rivalTimer = delay;
    }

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
            for(int i = 0; i < bankCount; i++)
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
            if(activeBank < bankCount - 1 && collisionMap[activeBank][levelBytes[activeBank] - 2] == -2)
            {
                collisionMap[activeBank][levelBytes[activeBank] - 2] = -1;
                inputMode = (byte)activeBank;
            } else
            {
                int l = bankCount - 1;
                int i1 = 0;
                for(int j = 0; j < levelBytes[l] - 1; j++)
                    if(isPassable(l, j))
                        i1++;

                boolean flag = true;
                for(int i = 0; i < bankCount - 1; i++)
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
        if(activeBank + 1 < bankCount)
        {
            int k = activeBank + 1;
            if(!flags[k] && litCount >= 4)
            {
                highestStage = (byte)k;
                aimDir = highestStage;
                flags[k] = true;
                prepareBuild();
                collectGarbage(false);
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
        inputCodes = new int[Track.trackSegmentCount];
        for(int i = 0; i < Track.trackSegmentCount; i++)
            inputCodes[i] = -2;

        inputCodes[Track.neighbours[Track.groupNode[buttonState]][0]] = -1;
        inputCodes[Track.neighbours[Track.groupNode[buttonState]][1]] = -1;
        while(!allReachable())
        {
            for(int i = 0; i < Track.trackSegmentCount; i++)
                if(inputCodes[i] != -2)
                    markReachable(i);
        }
    }

    private static boolean allReachable()
    {
        for(int i = 0; i < Track.trackSegmentCount; i++)
            if(inputCodes[i] == -2)
                return false;

        return true;
    }

    private static void markReachable(int i)
    {
        for(int j = 0; j < Track.sectionCount; j++)
        {
            // An endpoint of -1 marks an edge end with no node, and it is never followed.
            if(Track.neighbours[j][0] == i && Track.neighbours[j][1] != -1 && inputCodes[Track.neighbours[j][1]] == -2)
                inputCodes[Track.neighbours[j][1]] = i;
            if(Track.neighbours[j][1] == i && Track.neighbours[j][0] != -1 && inputCodes[Track.neighbours[j][0]] == -2)
                inputCodes[Track.neighbours[j][0]] = i;
        }

    }

    private static void loadLevel(int levelId, int mode, boolean pendingTutorial)
    {
        resetTraffic(8000);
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
        // Slot kinds are 1 for the player, 2 for the next AI car, 3 for the next traffic car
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
                tmpCar = trafficCars[trafficIndex];
                tmpCar.placeNearPlayer(animFrames[fpsCounter][j][0], animFrames[fpsCounter][j][1], animFrames[fpsCounter][j][2] == 1);
                trafficIndex++;
            } else
            {
                tmpCar.positionAt(-1, animFrames[fpsCounter][j][0], animFrames[fpsCounter][j][1], frameKeys[fpsCounter][j][frameIndex][0]);
                // A nonzero third value adds 2048 to the lane angle before mounting.
                tmpCar.applyMount(animFrames[fpsCounter][j][2] != 0 ? MathUtil.addAngle(Track.curveAt(tmpCar.segmentSlot, tmpCar.segmentPoint), 2048) : Track.curveAt(tmpCar.segmentSlot, tmpCar.segmentPoint));
            }
        }

        updateCamera(0);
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
            updateCamera(0);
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
        sequenceStep = 0;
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
            sequenceStep = 51;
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
                wreckedRacerCar2 = trafficCars[trafficIndex];
                trafficIndex++;
            }
            wreckedRacerCar2.setDirection(-1);
            placeSprite(wreckedRacerCar2, i);
            wreckedRacerCar2.updateRacer();
            applyAlpha(wreckedRacerCar2, i);
            wreckedRacerCar2.renderEffects();
            // Column 0 of an event row picks the slot the camera follows. -1 instead gives a fixed
            // camera whose position comes from columns 2 to 5.
            if(eventTable[fpsCounter][frameIndex][0] == i)
            {
                cameraYaw = wreckedRacerCar2.heading;
                snapCamera(wreckedRacerCar2, 0, 0, 0, eventTable[fpsCounter][frameIndex][1], 0);
                continue;
            }
            if(eventTable[fpsCounter][frameIndex][0] == -1)
            {
                // Column 6 times 100 over 10, so 15 gives 150.
                camZ = (eventTable[fpsCounter][frameIndex][6] * 100) / 10;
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
            selectedCar = findCarRow(carIndex);
            savedCarIndex = carIndex;
            savedPaint = carPaints[selectedCar];
            garageCursor = 0;
            return;

        case 1: // '\001'
            // Loaded only once and kept afterwards.
            if(backgroundImage4 == null)
            {
                backgroundImage4 = new Sprite2();
                backgroundImage4.load(readResource(0, false), 0);
            }
            eventTag = -1;
            hazardTag = -1;
            background.setColorClearEnable(Config.tutorial);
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
                backdrop.build();
            }
            loadSoundSet();
            return;

        case 4: // '\004'
            carParts = new int[carList.length][43];
            carStats = new int[carList.length][43];
            openResource("/carconfig", true);
            return;

        case 5: // '\005'
            startTime = 0L;
            for(int i = 0; i < carList.length; i++)
            {
                byte buf[] = readResource(RacerCar.SEGMENT_TABLE[carList[i][0]][2], false);
                carStats[i] = RacerCar.decodeSetup(buf);
                restoreStats(i);
            }

            if(gameState != 32)
            {
                setPhase(11);
                menuItems = garageMenuItems;
            } else
            {
                menuItems = garageMenuItemsShort;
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
            screenGraphics.setClip(0, 35, screenWidth, 122);
            drawMenu(screenGraphics, 0);
            if(phase == 12 || phase == 15 || gameState == 33 && garageScreen == 1)
            {
                screenGraphics.setClip(0, 163, screenWidth, backdrop.getFrameHeight(0));
                drawMenu(screenGraphics, 0);
            }
            if(phase == 16)
            {
                if(categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206)
                {
                    screenGraphics.setClip(0, 173, screenWidth, 32);
                    drawMenu(screenGraphics, 0);
                } else
                {
                    screenGraphics.setClip(0, 174 - (arrowImage.getFrameHeight(0) >> 1), screenWidth, arrowImage.getFrameHeight(0));
                    drawMenu(screenGraphics, 0);
                }
            }
            if(gameState == 33)
            {
                screenGraphics.setClip(0, 291 - (backdrop.getFrameHeight(0) >> 1) + 1, screenWidth, backdrop.getFrameHeight(0));
                drawMenu(screenGraphics, 0);
            }
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        } else
        {
            drawMenu(screenGraphics, 0);
            font.setPalette(0);
            font.drawText(screenGraphics, infoY, 10, 10, 20);
            screenGraphics.setColor(0xf7f7f2);
            screenGraphics.fillRect(0, 32, screenWidth, 1);
            screenGraphics.setColor(0x7e7c7c);
            screenGraphics.fillRect(0, 33, screenWidth, 1);
            screenGraphics.setColor(0x5c0404);
            screenGraphics.fillRect(0, 157, screenWidth, 3);
            screenGraphics.setColor(0x7c0404);
            screenGraphics.fillRect(0, 160, screenWidth, 3);
            if(gameState != 33 && needsClear)
            {
                backdrop.paintFrame(screenGraphics, 0, screenWidth, 291, 1);
                smallFont.setPalette(0);
                smallFont.drawText(screenGraphics, 207, 10, 291, 6);
                int j = 0;
                int k = 0;
                // Cells of kind 7 are left out of both counts. For example, 30 passable out of 40
                // gives 75% and a bar 240 * 30 / 40 = 180 pixels wide on a 240 screen. At least
                // one cell must be of another kind, or the division fails.
                for(int i = 0; i < bankCount; i++)
                {
                    for(int l = 0; l < levelBytes[i] - 1; l++)
                        if(cellKinds[i][l] != 7)
                        {
                            if(isPassable(i, l))
                                j++;
                            k++;
                        }

                }

                smallFont.measureStringId(207);
                smallFont.drawText(screenGraphics, new StringBuffer().append(j * 100 / k).append("%").toString(), 10 + Sprite2.stringWidth, 291, 6);
                font.setPalette(1);
                font.drawText(screenGraphics, new StringBuffer().append(money).append(" $ ").toString(), screenWidth, 291, 10);
                drawOverlay(0, 291 - (backdrop.getFrameHeight(0) >> 1) + 1, (screenWidth * j) / k, backdrop.getFrameHeight(0), 65280, 65280);
            }
        }
        if(gameState == 33)
            backdrop.paintFrame(screenGraphics, 0, screenWidth, 291, 1);
        carImage.paintFrame(screenGraphics, selectedCar, 15, 45, 0);
        if(carStates[selectedCar] == 1 && gameState != 33)
        {
            arrowSprites.drawSpriteAt(screenGraphics, 0, animTick % gears, 15, 115, 0);
            if(gameState != 33)
            {
                font.setPalette(1);
                font.drawText(screenGraphics, new StringBuffer().append(carList[selectedCar][2]).append("$").toString(), screenWidth - 2, 34, 24);
            }
        }
        drawPanel(75, 35, 160, 120, previewDistances[selectedCar], 0);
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
            int y = 163 + ((137 - menuItems.length * rowPitch) >> 1);
            font.setPalette(0);
            for(int i = 0; i < menuItems.length; i++)
            {
                if(i == garageCursor)
                {
                    fillGradientBar(screenGraphics, 0, screenWidth, y - (rowPitch >> 1) + 1, 0xff0000, 0xffffff);
                    fillGradientBar(screenGraphics, 0, screenWidth, y + (rowPitch >> 1) - 1, 0xff0000, 0xffffff);
                    font.setPalette(2);
                }
                font.drawText(screenGraphics, menuItems[i], 10, y, 6);
                font.setPalette(0);
                y += rowPitch;
            }

            if(phase != 13)
            {
                smallFont.setPalette(0);
                smallFont.drawText(screenGraphics, 3, 4, screenHeight - 4, 36);
                smallFont.drawText(screenGraphics, 4, screenWidth - 4, screenHeight - 4, 40);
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
        backdrop.paintFrame(screenGraphics, 0, screenWidth, centerY, 1);
        font.setPalette(0);
        font.drawText(screenGraphics, carList[selectedCar][3], screenWidth >> 1, centerY, 3);
        int charW = Sprite2.stringWidth;
        // The arrows sit 17 pixels outside a one-character-wide box centred on the screen.
        int leftX = (screenWidth - charW) / 2;
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % gears, leftX + 17 + charW, centerY, 0);
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % gears, leftX - 17, centerY, 1);
        if(!needsClear)
        {
            return;
        }
        needsClear = false;
        if(phase != 13)
        {
            smallFont.setPalette(0);
            if(gameState == 33)
            {
                if(carStates[selectedCar] != 0)
                    smallFont.drawText(screenGraphics, 261, 4, screenHeight - 4, 36);
                smallFont.drawText(screenGraphics, 262, screenWidth - 4, screenHeight - 4, 40);
            } else
            if(phase != 13)
            {
                if(carStates[selectedCar] == 1)
                {
                    smallFont.drawText(screenGraphics, 188, screenWidth >> 1, 201, 3);
                    smallFont.drawText(screenGraphics, 265, 4, screenHeight - 4, 36);
                } else
                if(carStates[selectedCar] == 2)
                {
                    smallFont.drawText(screenGraphics, 189, screenWidth >> 1, 201, 3);
                    smallFont.drawText(screenGraphics, 266, 4, screenHeight - 4, 36);
                }
                smallFont.drawText(screenGraphics, 262, screenWidth - 4, screenHeight - 4, 40);
            }
        }
        drawStatBars(false, upgradeTableA, 0);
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
     * A byte of -1 in fittedUpgradeA or fittedUpgradeB means no upgrade is fitted. Column 5 of the
     * item row is negated before use, so a positive value there lowers data[3..7].
     */
    private static void applyUpgrades(int data[], int carIndex)
    {
        if(fittedUpgradeA[carIndex] != -1)
            applyUpgrade(data, upgradeTableA[fittedUpgradeA[carIndex]][6], -upgradeTableA[fittedUpgradeA[carIndex]][5], upgradeTableA[fittedUpgradeA[carIndex]][3], upgradeTableA[fittedUpgradeA[carIndex]][4]);
        if(fittedUpgradeB[carIndex] != -1)
            applyUpgrade(data, upgradeTableB[fittedUpgradeB[carIndex]][6], -upgradeTableB[fittedUpgradeB[carIndex]][5], upgradeTableB[fittedUpgradeB[carIndex]][3], upgradeTableB[fittedUpgradeB[carIndex]][4]);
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
        // Mask 0xc020 acts on the highlighted item. In state 33 the choice is kept in garageScreen
        // instead of changing the phase.
        if((inputBits & 0xc020) != 0)
        {
            needsClear = true;
            switch(menuItems[garageCursor])
            {
            case 38: // '&'
            case 205: 
                if(gameState == 33)
                {
                    buttonState = 0;
                    moveSelection(gameState == 33, 0);
                    needsClear = true;
                    startStageIntro(0);
                    garageScreen = 4;
                    return;
                }
                sequenceStep = 0;
                setPhase(14);
                break;

            case 203: 
                if(gameState == 33)
                {
                    garageScreen = 1;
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
                    garageScreen = 2;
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
                sequenceStep = 0;
                setPhase(14);
                return;
            }
        }
        if((inputBits & 0x404) != 0)
        {
            needsClear = true;
            garageCursor--;
            // Moving up from the first item wraps to the last, and moving down from the last wraps
            // to the first.
            if(garageCursor < 0)
                garageCursor = menuItems.length - 1;
        } else
        if((inputBits & 0x900) != 0)
        {
            needsClear = true;
            garageCursor++;
            if(garageCursor >= menuItems.length)
                garageCursor = 0;
        }
    }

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
                if (carStates[selectedCar] != 0) {
                    activeStage = 0;
                    buttonState = 0;
                    startStageIntro(activeStage);
                    moveSelection(gameState == 33, 0);
                    needsClear = true;
                    garageScreen = 4;

                    return;
                }
                return;
            } else {
                // Type 1 asks to pay the price in column 2 of the level row. Type 2 opens the
                // category selector.
                if (carStates[selectedCar] == 1) {
                    pendingCost = carList[selectedCar][2];
                    showMessage((byte) 3, (new StringBuffer()).append(getString(291)).append('\n').append(Sprite2.colorCodes[1]).append(pendingCost).append("$ ?")
                        .toString());

                    return;
                }
                if (carStates[selectedCar] == 2) {
                    categoryIndex = 0;
                    needsClear = true;
                    setPhase(15);
                    sequenceStep = 0;

                    return;
                }
            }
        } else {
            if ((inputBits & 65536) != 0) {
                needsClear = true;
                if (gameState == 33) {
                    carIndex = savedCarIndex;
                    // findCarRow(carIndex) gives the same index as in the branch below, so
                    // writing carPaints before setting selectedCar makes no difference.
                    carPaints[findCarRow(carIndex)] = (byte) savedPaint;
                    selectedCar = findCarRow(carIndex);
                    changeState(34);
                    return;
                }
                if (carStates[selectedCar] != 2) {
                    carIndex = savedCarIndex;
                    selectedCar = findCarRow(carIndex);
                    carPaints[selectedCar] = (byte) savedPaint;
                    changeCar(0, carPaints[selectedCar]);
                }
                // -65537 is ~65536, so this clears the back bit and the next phase does not act on
                // the same press.
                inputBits &= -65537;
                setPhase(11);

                return;
            } else if ((inputBits & 4112) != 0) {
                needsClear = true;
                changeCar(-1, -1);
                if (carStates[selectedCar] == 0) {
                    // For a car of type 0, the paint index is set one past the last colour. In
                    // drawCustomize this places the frame just right of the final swatch.
                    paintIndex = paintColors[selectedCar].length;
                    selectPaint(paintIndex);

                    return;
                }
                // carPaints can hold paintColors[selectedCar].length, which is the marker the type 0
                // branch stores through selectPaint. Turn it back into 0 here so a real paint
                // index is passed on.
                if (carPaints[selectedCar] == paintColors[selectedCar].length) {
                    carPaints[selectedCar] = 0;
                }
                selectPaint(carPaints[selectedCar]);

                return;
            } else if ((inputBits & 8256) != 0) {
                needsClear = true;
                changeCar(1, -1);
                if (carStates[selectedCar] == 0) {
                    paintIndex = paintColors[selectedCar].length;
                    selectPaint(paintIndex);

                    return;
                }
                if (carPaints[selectedCar] == paintColors[selectedCar].length) {
                    carPaints[selectedCar] = 0;
                }
                selectPaint(carPaints[selectedCar]);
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
                        selectedSlot = Track.groupCount - 1;
                    }
                    if (gameState != 34 && gameState != 33) {
                        if (player != null) {
                            player.positionAt(-1, Track.groupNode[selectedSlot], Track.groupPos[selectedSlot] + 1, 3);
                        }
                        lastSelectedIndex = selectedSlot;
                        startStageIntro(activeBank);
                        break;
                    }
                    break;
                case 2:
                    if (player != null) {
                        player.applyParts(carParts[selectedCar]);
                        player.computeSegments();
                        changeCar(0, carPaints[selectedCar]);
                    }
                    loadRivalCars();
                    break;
                case 3:
                    // After this step carParts and carStats are null. restoreStats, drawStatBars
                    // and step 2 need them rebuilt before they run again.
                    for (int slot = 0; slot < carList.length; slot++) {
                        carParts[slot] = null;
                        carStats[slot] = null;
                    }
                    carParts = null;
                    carStats = null;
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
                            player.model.release();
                            player.model = null;
                        }
                        if (player.wheelModel != null) {
                            player.wheelModel.release();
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
                    if (wheelTexture != null) {
                        wheelTexture.release();
                        wheelTexture = null;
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
                        resetRival(20);
                        resetCamera();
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
        setDataBuffer(readResource(0, false));
        // The two matrices are read in file order: the first table, then the second.
        upgradeTableA = readShortMatrix();
        upgradeCountA = (short) upgradeTableA.length;
        upgradeTableB = readShortMatrix();
        upgradeCountB = (short) upgradeTableB.length;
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
        screenGraphics.fillRect(0, Layout.panelTop + offset, screenWidth, 1);
        screenGraphics.setColor(8289404);
        screenGraphics.fillRect(0, Layout.row1 + offset, screenWidth, 1);
        screenGraphics.setColor(16250866);
        screenGraphics.fillRect(0, Layout.row2 + offset, screenWidth, 1);
        screenGraphics.setColor(8289404);
        screenGraphics.fillRect(0, Layout.row3 + offset, screenWidth, 1);

        int[] bonuses = new int[statLabelsKmh.length];
        for (int slot = 0; slot < statLabelsKmh.length; slot++) {
            if (!useTable) {
                bonuses[slot] = 0;
            } else {
                // Row layout as used here: column 0 is a label frame, column 1 a price in
                // thousands, column 2 a price in hundreds, and columns 3 onward a percent bonus
                // per stat.
                bonuses[slot] = table[cursorIndex][slot + 3];
            }
        }

        // Stat values with the bonuses applied; the first stat is halved when showKmh is off
        short power = (short) (((!showKmh) ? carParts[selectedCar][0] >> 1 : carParts[selectedCar][0])
                           * (100 + ((!showKmh) ? bonuses[0] >> 1 : bonuses[0])) / 100);
        short handling = (short) (carParts[selectedCar][1] * (100 + bonuses[1]) / 100);
        // The time bonus is passed negated.
        int time = computeScore(carParts[selectedCar], -bonuses[2]);
        int speed = carParts[selectedCar][2] * (100 + bonuses[3]) / 100;
        // The division by 227 comes first and truncates. Example: 68100 / 227 = 300, then 300 *
        // 100 / 90 = 333.
        speed = speed / 227 * 100 / 90;

        int totalHeight = statLabelsKmh.length * (smallFont.getLineHeight() + smallFont.itemSpacing) - smallFont.itemSpacing;
        // Centres the stat rows in the 60 px band below row1. Example: 40 px of rows gives a 10 px
        // top gap.
        int y = Layout.row1 + 1 + (60 - totalHeight >> 1) + offset;
        drawStatsPanel(power, handling, time, speed, 4, Layout.panelWidth, y);

        if (carStates[selectedCar] != 0) {
            int[] barWidths = new int[statLabelsKmh.length];
            // The bars are full at 70 px for a power of 2500, handling of 100, a time of 4000 ms
            // and a speed of 300. At least four stats are assumed.
            barWidths[0] = 70 * carParts[selectedCar][0] / 2500;
            barWidths[1] = 70 * carParts[selectedCar][1] / 100;
            // Shorter time gives a longer bar
            barWidths[2] = 280000 / computeScore(carParts[selectedCar], 0);
            barWidths[3] = 70 * (carParts[selectedCar][2] / 227 * 100 / 90) / 300;

            for (int bar = 0; bar < statLabelsKmh.length; bar++) {
                screenGraphics.setColor(2918144);
                screenGraphics.fillRect(64, y, barWidths[bar], smallFont.getLineHeight());
                screenGraphics.setColor((bonuses[bar] > 0) ? 194597 : 16711680);
                // A positive bonus is drawn past the bar end. A negative one covers the tail it
                // removes. Example: width 70 and bonus -20 give x = 64 + 70 - 14 = 120 and width
                // 14.
                screenGraphics.fillRect(64 + barWidths[bar] + ((bonuses[bar] > 0) ? 0 : (bonuses[bar] * barWidths[bar] / 100)), y,
                    ((bonuses[bar] < 0) ? -bonuses[bar] : bonuses[bar]) * barWidths[bar] / 100, smallFont.getLineHeight());
                y += smallFont.getLineHeight() + smallFont.itemSpacing;
            }
        }
    }

    /**
     * Renders stat labels (left) and values (right); speed is shown in KM/H
     * when showKmh is set, else in MPH. Unknown cars show "?".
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
        smallFont.setPalette(1);
        for (int row = 0; row < statLabelsKmh.length; row++) {
            if (showKmh) {
                // The label frames come from statLabelsKmh or from statLabelsMph, depending on
                // showKmh.
                smallFont.drawText(screenGraphics, statLabelsKmh[row], iconX, labelY, 20);
            } else {
                smallFont.drawText(screenGraphics, statLabelsMph[row], iconX, labelY, 20);
            }
            labelY += smallFont.getLineHeight() + smallFont.itemSpacing;
        }
        smallFont.setPalette(0);
        if (carStates[selectedCar] != 0) {
            // 24 is the value of Graphics.TOP | Graphics.RIGHT, so each value ends at textX.
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(power).append(getString(301)).toString().getBytes(), textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(handling).append(" %").toString().getBytes(), textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            // Example: 31250 ms is shown as "31.25 S.".
            smallFont.drawText(screenGraphics, (new StringBuffer()).append(time / 1000).append(".").append(time / 10 % 100).append(" S.").toString(), textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            if (showKmh) {
                smallFont.drawText(screenGraphics, (new StringBuffer()).append(speed).append(" KM/H").toString(), textX, y, 24);
            } else {
                // Converts km/h to miles per hour. Example: 333 km/h gives 206 MPH.
                smallFont.drawText(screenGraphics, (new StringBuffer()).append(speed * 1000 / 1609).append(" MPH").toString(), textX, y, 24);
            }
        } else {
            smallFont.drawText(screenGraphics, "? ".getBytes(), textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            smallFont.drawText(screenGraphics, "? ".getBytes(), textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            smallFont.drawText(screenGraphics, "? ", textX, y, 24);
            y += smallFont.getLineHeight() + smallFont.itemSpacing;
            smallFont.drawText(screenGraphics, "? ", textX, y, 24);
        }
    }

    /**
     * Draws the upgrade category selector with its arrows and the stat panel.
     */
    private static void drawCarSelect2() {
        int cycle = arrowImage.getFrameCount(0);
        short[][] table = null;
        switch (categoryIds[categoryIndex]) {
            case 213:
                table = upgradeTableA;
                break;
            case 214:
                table = upgradeTableB;
                break;
            default:
                break;
        }
        drawCarPreview(293);
        bannerHeight = backdrop.getFrameHeight(0);
        int y = 162 + (bannerHeight >> 1);
        font.setPalette(0);
        backdrop.paintFrame(screenGraphics, 0, screenWidth, y, 1);
        font.setPalette(0);
        font.drawText(screenGraphics, categoryIds[categoryIndex], Layout.centerX, y, 3);
        int spriteSize = Sprite2.stringWidth;
        int top = Layout.centerX - spriteSize / 2;
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, top + 17 + spriteSize, y, 0);
        arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, top - 17, y, 1);
        // Arrows are animated every frame. The stat panel and the key labels are redrawn only
        // after needsClear has been set.
        if (!needsClear) {
            return;
        }
        needsClear = false;
        drawStatBars(false, table, 0);
        smallFont.setPalette(0);
        // table is null for any category other than 213 or 214. The check short-circuits for 215
        // and 206, so categoryIds must hold only these four ids.
        if (categoryIds[categoryIndex] != 215 && categoryIds[categoryIndex] != 206 && totalEarned < table[0][1] * 1000) {
            smallFont.drawText(screenGraphics, 186, screenWidth >> 1, 201, 3);
        } else {
            smallFont.drawText(screenGraphics, 187, screenWidth >> 1, 201, 3);
            smallFont.drawText(screenGraphics, 3, 4, screenHeight - 4, 36);
        }
        smallFont.drawText(screenGraphics, 4, screenWidth - 4, screenHeight - 4, 40);
    }

    /**
     * Draws the screen of the chosen category: the upgrade strip, the paint
     * colours or the three light sliders, with arrows and the stat panel.
     */
    private static void drawCustomize() {
        int cycle = arrowImage.getFrameCount(2);
        int arrowCycle = arrowSprites.getFrameCount(0);
        short[][] table = null;
        byte[] saveTable = null;
        byte[] bufferTable = null;
        switch (categoryIds[categoryIndex]) {
            case 213:
                table = upgradeTableA;
                saveTable = fittedUpgradeA;
                bufferTable = upgradeStatesA;
                break;
            case 214:
                table = upgradeTableB;
                saveTable = fittedUpgradeB;
                bufferTable = upgradeStatesB;
                break;
            default:
                break;
        }
        drawCarPreview(204);
        backdrop.paintFrame(screenGraphics, 0, screenWidth, 144, 1);
        font.setPalette(1);
        font.drawText(screenGraphics, categoryIds[categoryIndex], Layout.centerX, 144, 3);
        int rowY;
        if (categoryIds[categoryIndex] == 215 || categoryIds[categoryIndex] == 206) {
            rowY = 189;
        } else {
            smallFont.drawText(screenGraphics, table[cursorIndex][0], screenWidth >> 1, 174, 3);
            int spriteSize = Sprite2.stringWidth;
            int top = Layout.centerX - spriteSize / 2;
            arrowImage.drawSpriteAt(screenGraphics, 2, animTick % cycle, top + 17 + spriteSize, 174, 0);
            arrowImage.drawSpriteAt(screenGraphics, 2, animTick % cycle, top - 17, 174, 1);
            rowY = 182;
        }
        // Upgrade icons use frames 0 to 9 for the first table and 10 to 19 for the second.
        int frameOffset = categoryIds[categoryIndex] == 213 ? 0 : 10;
        miscSprite.setPalette(0);
        switch (categoryIds[categoryIndex]) {
            case 213:
            case 214: {
                int centerX;
                int slotX = centerX = screenWidth >> 1;
                int y0;
                int x;
                for (int slot = 0; slot < 10; slot++) {
                    x = slotX;
                    y0 = rowY + 16;
                    x -= cursorIndex * 32;
                    // Wrap items that scroll off either edge around to the other side
                    if (x >= screenWidth) {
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
                            miscSprite.setPalette(1);
                        }
                        miscSprite.paintFrame(screenGraphics, slot + frameOffset, x, y0, 0);
                    } else {
                        miscSprite.paintFrame(screenGraphics, slot + frameOffset, x, y0, 0);
                        if (bufferTable[slot] == 1) {
                            arrowSprites.drawSpriteAt(screenGraphics, 0, animTick % arrowCycle, x, y0 + 7, 0);
                            font.setPalette(1);
                            font.drawText(screenGraphics, (new StringBuffer()).append(table[cursorIndex][2] * 100).append("$").toString(), screenWidth, 34, 24);
                        }
                        // Marks the upgrade currently fitted. A value of -1 matches no slot.
                        if (saveTable[selectedCar] == slot) {
                            hudSprite.paintFrame(screenGraphics, 50, x, rowY + 32 - hudSprite.getFrameHeight(50), 0);
                        }
                    }
                    slotX += 32;
                }
                screenGraphics.setColor(5635840);
                screenGraphics.drawRect(centerX - 16, rowY, 32, 32);
                if (saveTable[selectedCar] != -1) {

                }
                drawStatBars(true, table, 0);
                if (phase != 13) {
                    smallFont.setPalette(0);
                    if (bufferTable[cursorIndex] == 1) {
                        smallFont.drawText(screenGraphics, 265, 4, screenHeight - 4, 36);
                    } else {
                        smallFont.drawText(screenGraphics, 267, 4, screenHeight - 4, 36);
                    }
                    smallFont.drawText(screenGraphics, 262, screenWidth - 4, screenHeight - 4, 40);
                }
                break;
            }
            case 215: {
                // Arrows sit 16 px outside the swatch row on each side.
                int half = paintColors[selectedCar].length * 32 + 32 >> 1;
                arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, (screenWidth >> 1) + half, rowY, 0);
                arrowImage.drawSpriteAt(screenGraphics, 0, animTick % cycle, (screenWidth >> 1) - half, rowY, 1);
                int startX = screenWidth - paintColors[selectedCar].length * 32 >> 1;
                for (int slot = 0; slot < paintColors[selectedCar].length; slot++) {
                    screenGraphics.setColor(paintColors[selectedCar][slot]);
                    screenGraphics.fillRect(startX + slot * 32, rowY - 16, 32, 32);
                }
                screenGraphics.setColor(5635840);
                screenGraphics.drawRect(startX + paintIndex * 32, rowY - 16, 32, 32);
                // Swatches are drawn every frame. The stat panel is drawn only after needsClear
                // has been set.
                if (!needsClear) {
                    return;
                }
                needsClear = false;
                drawStatBars(false, table, 0);
                if (phase != 13) {
                    smallFont.setPalette(0);
                    smallFont.drawText(screenGraphics, 267, 4, screenHeight - 4, 36);
                    smallFont.drawText(screenGraphics, 262, screenWidth - 4, screenHeight - 4, 40);
                }
                break;
            }
            case 206: {
                screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                screenGraphics.setColor(65280);
                // colorChannel (0 to 2) picks which of the three sliders, 26 px apart, is framed.
                int frameTop = rowY + colorChannel * 26 - 4 - 4;
                screenGraphics.drawRect((screenWidth - (screenWidth >> 1) >> 1) - 4, frameTop, (screenWidth >> 1) + 8, 22);
                arrowImage.drawSpriteAt(screenGraphics, 1, animTick % cycle, screenWidth >> 1, rowY - 26, 0);
                arrowImage.drawSpriteAt(screenGraphics, 1, animTick % cycle, screenWidth >> 1, rowY + 78 + 6, 2);
                int valueY = rowY + colorChannel * 26 + 2 + 1;
                hudSprite.drawSpriteAt(screenGraphics, 0, animTick % hudSprite.getFrameCount(0), (screenWidth - (screenWidth >> 1) >> 1) - 8 - hudSprite.getFrameWidth(38), valueY, 1);
                hudSprite.drawSpriteAt(screenGraphics, 0, animTick % hudSprite.getFrameCount(0), (screenWidth - (screenWidth >> 1) >> 1) + (screenWidth >> 1) + 8 + hudSprite.getFrameWidth(38), valueY, 0);
                fillGradient(screenGraphics, screenWidth - (screenWidth >> 1) >> 1, (screenWidth - (screenWidth >> 1) >> 1) + (screenWidth >> 1), rowY, 6, 16711680, 4194304);
                screenGraphics.setColor(16777215);
                // Each slider spans half the screen from a quarter-width start. A level of 128
                // sits at the left end and 256 at the right. Example: width 240 and level 192 give
                // 60 + 64 * 120 / 128 = 120.
                int markerX1 = (screenWidth - (screenWidth >> 1) >> 1) + (ambientLight[0] - 128) * (screenWidth >> 1) / 128;
                screenGraphics.fillRect(markerX1, rowY - 4, 3, 14);
                rowY += 26;
                fillGradient(screenGraphics, screenWidth - (screenWidth >> 1) >> 1, (screenWidth - (screenWidth >> 1) >> 1) + (screenWidth >> 1), rowY, 6, 65280, 16384);
                screenGraphics.setColor(16777215);
                int markerX2 = (screenWidth - (screenWidth >> 1) >> 1) + (ambientLight[1] - 128) * (screenWidth >> 1) / 128;
                screenGraphics.fillRect(markerX2, rowY - 4, 3, 14);
                rowY += 26;
                fillGradient(screenGraphics, screenWidth - (screenWidth >> 1) >> 1, (screenWidth - (screenWidth >> 1) >> 1) + (screenWidth >> 1), rowY, 6, 255, 64);
                screenGraphics.setColor(16777215);
                int markerX3 = (screenWidth - (screenWidth >> 1) >> 1) + (ambientLight[2] - 128) * (screenWidth >> 1) / 128;
                screenGraphics.fillRect(markerX3, rowY - 4, 3, 14);
                smallFont.drawText(screenGraphics, 267, 4, screenHeight - 4, 36);
                smallFont.drawText(screenGraphics, 262, screenWidth - 4, screenHeight - 4, 40);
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
        for (int i = 0; i < upgradeCountA; i++) {
            // Column 1 is a price in thousands. The cursor only moves over rows 0 to
            // affordableCount-1, so these are the affordable rows only if the table is in
            // ascending price order.
            if (upgradeTableA[i][1] * 1000 <= totalEarned) {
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
        // afterwards, and savedUpgradeA keeps it so back can restore it.
        restoreStats(selectedCar);
        cursorIndex = savedUpgradeA = fittedUpgradeA[selectedCar];
        fittedUpgradeA[selectedCar] = -1;
        applyUpgrades(carParts[selectedCar], selectedCar);
        fittedUpgradeA[selectedCar] = (byte) savedUpgradeA;
        if (cursorIndex < 0) {
            cursorIndex = 0;
        }
    }

    /**
     * Counts affordable entries of the second upgrade table and prepares the cursor.
     */
    private static void countAffordableB() {
        affordableCount = 0;
        for (int i = 0; i < upgradeCountB; i++) {
            if (upgradeTableB[i][1] * 1000 <= totalEarned) {
                affordableCount++;
            }
        }
        if (affordableCount == 0) {
            return;
        }

        restoreStats(selectedCar);
        // Same sequence as countAffordableA for the second table. savedUpgradeB keeps the previous
        // choice while fittedUpgradeB[selectedCar] is -1 during applyUpgrades.
        cursorIndex = savedUpgradeB = fittedUpgradeB[selectedCar];
        fittedUpgradeB[selectedCar] = -1;
        applyUpgrades(carParts[selectedCar], selectedCar);
        fittedUpgradeB[selectedCar] = (byte) savedUpgradeB;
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
                    cellX = carPaints[selectedCar];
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
                    garageScreen = 0;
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
            if (upgradeStatesA[cursorIndex] == 1) {
                // Column 2 is a price in hundreds. Example: 25 gives a cost of 2500.
                pendingCost = upgradeTableA[cursorIndex][2] * 100;
                showMessage((byte) 4, (new StringBuffer()).append(getString(292)).append('\n').append(Sprite2.colorCodes[1]).append(pendingCost).append("$ ?")
                    .toString());
                return;
            } else if (upgradeStatesA[cursorIndex] == 2) {
                // Only a value of 2 fits the row. Other values fall through and just reapply the
                // choice already stored.
                fittedUpgradeA[selectedCar] = (byte) cursorIndex;
            }
            needsClear = true;
            // Restore before applying so bonuses do not pile up on parts that already carry them.
            restoreStats(selectedCar);
            applyUpgrades(carParts[selectedCar], selectedCar);
            setPhase(15);

            return;
        } else if ((inputBits & 65536) != 0) {
            needsClear = true;
            restoreStats(selectedCar);
            // Put back the choice captured when the list was opened.
            fittedUpgradeA[selectedCar] = (byte) savedUpgradeA;
            applyUpgrades(carParts[selectedCar], selectedCar);
            if (gameState == 33) {
                garageScreen = 2;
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

  private static void handleCarInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      // State 1 asks to buy at column 2 × 100. State 2 makes the entry the chosen one for selectedCar.
      if (Display2.upgradeStatesB[Display2.cursorIndex] == 1) {
        Display2.pendingCost = Display2.upgradeTableB[Display2.cursorIndex][2] * 100;
        showMessage((byte) 4, getString(292) + '\n' + Sprite2.colorCodes[1] + Display2.pendingCost + "$ ?");
      } else {
        if (Display2.upgradeStatesB[Display2.cursorIndex] == 2)
          Display2.fittedUpgradeB[Display2.selectedCar] = (byte) Display2.cursorIndex;
        Display2.needsClear = true;
        // restoreStats runs before applyUpgrades for the same selectedCar.
        Display2.restoreStats(Display2.selectedCar);
        Display2.applyUpgrades(Display2.carParts[Display2.selectedCar], Display2.selectedCar);
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      Display2.needsClear = true;
      Display2.restoreStats(Display2.selectedCar);
      // This branch puts back the saved savedUpgradeB choice instead of the cursor entry.
      Display2.fittedUpgradeB[Display2.selectedCar] = (byte) Display2.savedUpgradeB;
      Display2.applyUpgrades(Display2.carParts[Display2.selectedCar], Display2.selectedCar);
      // In gameState 33, leaving sets garageScreen to 2 instead of changing phase.
      if (Display2.gameState == 33) {
        Display2.garageScreen = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x1010) != 0) {
      Display2.needsClear = true;
      Display2.cursorIndex--;
      // This wraps to the last entry. If affordableCount is 0, the next check holds the cursor at
      // 0.
      if (Display2.cursorIndex < 0)
        Display2.cursorIndex = Display2.affordableCount - 1;
      if (Display2.cursorIndex < 0)
        Display2.cursorIndex = 0;
    } else if ((Display2.inputBits & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.cursorIndex++;
      // With affordableCount 0, the cursor stays at 0.
      if (Display2.cursorIndex >= Display2.affordableCount)
        Display2.cursorIndex = 0;
    }
  }

  private static void handleColorInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      if (Display2.gameState == 33) {
        Display2.garageScreen = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      // This branch copies lightLevels back, dropping the channel edits. The other leaving branch
      // keeps them.
      for (int i = 0; i < Display2.ambientLight.length; i++)
        Display2.ambientLight[i] = Display2.lightLevels[i];
      if (Display2.gameState == 33) {
        Display2.garageScreen = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x404) != 0) {
      Display2.needsClear = true;
      Display2.colorChannel--;
      // The channel cycles through 0, 1 and 2 in both directions.
      if (Display2.colorChannel < 0)
        Display2.colorChannel = 2;
    } else if ((Display2.inputBits & 0x900) != 0) {
      Display2.needsClear = true;
      Display2.colorChannel++;
      if (Display2.colorChannel >= 3)
        Display2.colorChannel = 0;
    } else if ((Display2.lastHeldKeys & 0x1010) != 0) {
      // held key: darken the selected channel, not below 128
      Display2.needsClear = true;
      Display2.ambientLight[Display2.colorChannel] -= 2;
      if (Display2.ambientLight[Display2.colorChannel] < 128)
        Display2.ambientLight[Display2.colorChannel] = 128;
      // The byte cast keeps the bit pattern, so 128..255 become -128..-1. For example, 200 is
      // passed as -56.
      Marker.setColors((byte) Display2.ambientLight[0], (byte) Display2.ambientLight[1], (byte) Display2.ambientLight[2]);
    } else if ((Display2.lastHeldKeys & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.ambientLight[Display2.colorChannel] += 2;
      if (Display2.ambientLight[Display2.colorChannel] > 255)
        Display2.ambientLight[Display2.colorChannel] = 255;
      Marker.setColors((byte) Display2.ambientLight[0], (byte) Display2.ambientLight[1], (byte) Display2.ambientLight[2]);
    }
  }

  private static void handleTrackInput() {
    if ((Display2.inputBits & 0xC020) != 0) {
      if (Display2.gameState == 33) {
        Display2.garageScreen = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x10000) != 0) {
      // A delta of 0 reloads the same car with paint cellX.
      changeCar(0, Display2.cellX);
      if (Display2.gameState == 33) {
        Display2.garageScreen = 2;
      } else {
        setPhase(15);
      }
    } else if ((Display2.inputBits & 0x1010) != 0) {
      Display2.needsClear = true;
      Display2.paintIndex--;
      // The paint index wraps within the row of paintColors for the current car.
      if (Display2.paintIndex < 0)
        Display2.paintIndex = paintColors[Display2.selectedCar].length - 1;
      selectPaint(Display2.paintIndex);
    } else if ((Display2.inputBits & 0x2040) != 0) {
      Display2.needsClear = true;
      Display2.paintIndex++;
      if (Display2.paintIndex >= paintColors[Display2.selectedCar].length)
        Display2.paintIndex = 0;
      selectPaint(Display2.paintIndex);
    }
  }

  private static void dispatchInput() {
    // Category ids other than these four ignore input.
    switch (Display2.categoryIds[Display2.categoryIndex]) {
      case 206:
        handleColorInput();
        break;
      case 214:
        handleCarInput();
        break;
      case 215:
        handleTrackInput();
        break;
      case 213:
        handleOptionInput();
    }
  }

  private static boolean hasUnlockableCars() {

    Display2.t1 = 0;
    // t2 is the page number starting at 1, and this resets it to the first page.
    Display2.t2 = 1;
    for (int i = 0; i < Display2.upgradeTableA.length; i++)
      if (Display2.upgradeStatesA[i] == 0 && Display2.totalEarned >= Display2.upgradeTableA[i][1] * 1000)
        Display2.t1++;
    for (int i = 0; i < Display2.upgradeTableB.length; i++)
      if (Display2.upgradeStatesB[i] == 0 && Display2.totalEarned >= Display2.upgradeTableB[i][1] * 1000)
        Display2.t1++;
    if (Display2.t1 > 0)
      return true;
    return false;
  }

  private static boolean hasUnlockableLevels() {

    Display2.t1 = 0;
    Display2.t2 = 1;
    for (int i = 0; i < Display2.carList.length; i++)
      if (Display2.carStates[i] == 0 && Display2.totalEarned >= Display2.carList[i][1])
        Display2.t1++;
    if (Display2.t1 > 0)
      return true;
    return false;
  }

  private static void drawLevelSelect() {

    int i = 1;
    // One entry per page, so the page number minus one is the shown position.
    int j = (Display2.t2 - 1) * i;
    int k = 0;
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    Display2.screenGraphics.setColor(0);
    Display2.backdrop.paintFrame(Display2.screenGraphics, 0, Display2.screenWidth, Display2.backdrop.getFrameHeight(0) >> 1, 1);
    Display2.font.setPalette(0);
    Display2.font.drawText(Display2.screenGraphics, 180, Display2.screenWidth >> 1, Display2.backdrop.getFrameHeight(0) >> 1, 3);

    int n = Display2.screenHeight >> 2;
    // For a height of 320, the panel runs from 80 to 268, a height of 188.
    int n2 = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 28;

    drawOverlay(0, n, Display2.screenWidth, n2 - n, 4209735, 16777215);

    n += Display2.font.getLineHeight() + 8;
    String s = getString(236);
    byte[] array = s.getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth - 10);
    Display2.font.setPalette(0);
    Display2.font.drawText(Display2.screenGraphics, array, Display2.screenWidth >> 1, n, 3);
    n += 2 * Display2.font.getLineHeight();
    for (int l = 0; l < Display2.carList.length; l++)
      if (Display2.carStates[l] == 0 && Display2.totalEarned >= Display2.carList[l][1]) {
        if (k >= j && k - j < i) {
          Display2.font.setPalette(2);
          Display2.font.drawText(Display2.screenGraphics, Display2.carList[l][3], Display2.screenWidth >> 1, n, 3);
          loadSceneSet(l);
          // The addition binds tighter than the shift, giving 80 + (160 + 28) / 2 = 174 for a
          // height of 320.
          Display2.cellSprite.paintFrame(Display2.screenGraphics, 0, Display2.screenWidth >> 1, (Display2.screenHeight >> 2) + ((Display2.screenHeight >> 1) + 28 >> 1), 0);
        }
        k++;
      }

    n = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 28 - (Display2.font.getLineHeight() << 1);
    Display2.font.setPalette(0);
    array = getString(48).getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth - 10);
    Display2.font.drawText(Display2.screenGraphics, array, Display2.screenWidth >> 1, n, 3);
  }

  private static void loadSceneSet(int index) {
    // The last loaded index is cached in a byte. The resource is reread only when the index
    // changes.
    if (Display2.cellFlags == index)
      return;
    Display2.cellFlags = (byte) index;
    openResource("/misc", true);
    Display2.cellSprite.release();
    Display2.cellSprite.load(readResource(3 + index, false), 0);
    closeResource();
  }

  private static void drawTrackSelect() {
    final int n = 2;
    // With two entries per page, page t2 = 2 shows list positions 2 and 3. The counter runs across
    // both lists, so one page can mix a car and an item.
    int n2 = (Display2.t2 - 1) * n;
    int i = 0;

    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    Display2.screenGraphics.setColor(0);
    Display2.backdrop.paintFrame(Display2.screenGraphics, 0, Display2.screenWidth, Display2.backdrop.getFrameHeight(0) >> 1, 1);
    Display2.font.setPalette(0);
    Display2.font.drawText(Display2.screenGraphics, 180, Display2.screenWidth >> 1, Display2.backdrop.getFrameHeight(0) >> 1, 3);

    int n3 = Display2.screenHeight >> 2;
    int n4 = (Display2.screenHeight >> 2) + (Display2.screenHeight >> 1) + 16;

    drawOverlay(0, n3, Display2.screenWidth, n4 - n3, 4209735, 16777215);

    n3 += Display2.font.getLineHeight() << 1;
    String s = getString(237);
    byte[] array = s.getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth - 10);
    Display2.font.setPalette(0);
    Display2.font.drawText(Display2.screenGraphics, array, Display2.screenWidth >> 1, n3, 3);
    n3 += 3 * Display2.font.getLineHeight();
    for (int n5 = 0; n5 < Display2.upgradeTableA.length; n5++)
      if (Display2.upgradeStatesA[n5] == 0 && Display2.totalEarned >= Display2.upgradeTableA[n5][1] * 1000) {
        if (i >= n2 && i - n2 < n) {
          Display2.miscSprite.setPalette(0);
          Display2.miscSprite.paintFrame(Display2.screenGraphics, 0 + n5, 16, n3, 0);
          int n6 = Display2.miscSprite.getFrameWidth(0 + n5);
          array = getString(Display2.upgradeTableA[n5][0]).getBytes();
          array = Display2.font.wrapText(array, Display2.screenWidth - n6 - 12);
          Display2.font.setPalette(2);
          Display2.font.drawText(Display2.screenGraphics, array, n6 + 10 + 6, n3, 6);
          n3 += Display2.miscSprite.getFrameHeight(0 + n5) + 10;
        }
        i++;
      }
    for (int n5 = 0; n5 < Display2.upgradeTableB.length; n5++)
      if (Display2.upgradeStatesB[n5] == 0 && Display2.totalEarned >= Display2.upgradeTableB[n5][1] * 1000) {
        if (i >= n2 && i - n2 < n) {
          Display2.miscSprite.setPalette(0);
          // Item frames start at 10, so car rows past index 9 would draw item frames.
          Display2.miscSprite.paintFrame(Display2.screenGraphics, 10 + n5, 16, n3, 0);
          int n6 = Display2.miscSprite.getFrameWidth(10 + n5);
          array = getString(Display2.upgradeTableB[n5][0]).getBytes();
          array = Display2.font.wrapText(array, Display2.screenWidth - n6 - 10);
          Display2.font.setPalette(2);
          Display2.font.drawText(Display2.screenGraphics, array, n6 + 10 + 6, n3, 6);
          n3 += Display2.miscSprite.getFrameHeight(10 + n5) + 10;
        }
        i++;
      }
    Display2.font.setPalette(0);
    array = getString(49).getBytes();
    array = Display2.font.wrapText(array, Display2.screenWidth - 10);
    Display2.font.drawText(Display2.screenGraphics, array, Display2.screenWidth >> 1, n4 - (Display2.font.getLineHeight() << 1), 3);
  }

  /**
   * These conditions match hasUnlockableLevels, hasUnlockableCars and both draw lists. They only
   * turn 0 into 1, and other states stay as they are. Change all of them together.
   */
  private static void markUnlocked() {

    if (Display2.upgradeTableA == null)
      return;
    for (int i = 0; i < Display2.carList.length; i++)
      if (Display2.carStates[i] == 0 && Display2.totalEarned >= Display2.carList[i][1])
        Display2.carStates[i] = 1;
    for (int i = 0; i < Display2.upgradeTableA.length; i++)
      if (Display2.upgradeStatesA[i] == 0 && Display2.totalEarned >= Display2.upgradeTableA[i][1] * 1000)
        Display2.upgradeStatesA[i] = 1;
    for (int i = 0; i < Display2.upgradeTableB.length; i++)
      if (Display2.upgradeStatesB[i] == 0 && Display2.totalEarned >= Display2.upgradeTableB[i][1] * 1000)
        Display2.upgradeStatesB[i] = 1;
  }

  private static void drawPanel(int x, int y, int width, int height, int distance, int offsetX) {
    drawFramedPanel(x, y, width, height, distance, 4, 3, offsetX);
  }

  private static void drawFramedPanel(int x, int y, int width, int height, int distance, int aspectW, int aspectH, int unusedOffsetX) {

    Display2.screenGraphics.setClip(x, y, width, height);
    Display2.previewAngle = MathUtil.wrapAngle(MathUtil.rotate(Display2.previewAngle, 11));
    setPerspective(aspectW, aspectH);
    renderCarView(x, y, width, height, distance, -275, Display2.previewAngle, 0, true);
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  }

  private static void setPerspective(int aspectW, int aspectH) {
    // The cast to float comes before dividing, so 4/3 stays 1.333 instead of 1. Both clip planes
    // scale with Config.globalScale.
    Display2.camera.setPerspective(60.0f, (float) aspectW / aspectH, 10.0f / Config.globalScale, 5000.0f / Config.globalScale);
    Display2.focalLength = 10;
    Display2.projWidth = aspectW;
    Display2.projHeight = aspectH;
    // The shift binds looser than the multiplications, so this is (sin * focalLength * 2) << 7,
    // later divided by cos of the same angle.
    Display2.planeHeight = MathUtil.sin(341) * Display2.focalLength * 2 << 7;
    Display2.planeHeight /= MathUtil.cos(341);
    // The division is done in float so the width/height ratio is not truncated. For 4 and 3,
    // planeWidth is 4/3 of planeHeight.
    Display2.planeWidth = (int) ((float) (Display2.planeHeight * Display2.projWidth) / Display2.projHeight);
  }

  private static void renderCarView(int x, int y, int width, int height, int distance, int pitch, int carAngle, int offsetX, boolean drawCar) {

    Display2.screenGraphics.setClip(x, y, width, height);
    int eyeX = 0 + offsetX;
    // The shift binds looser than the subtraction, so the whole fixed-point sum is shifted right
    // by 12. For negative sums the arithmetic shift rounds down.
    int eyeY = -500 - MathUtil.cos(pitch) * distance >> 12;
    int eyeZ = 0 - MathUtil.sin(pitch) * distance >> 12;
    drawThickLine(Display2.screenGraphics, x, y, width, height, 0);
    setCameraTransform(1024, -275, 0, eyeX, eyeY, eyeZ);
    // The preview overwrites the player's position, angle, speed and roll. Anything reading the
    // player afterwards sees this pose.
    Display2.player.posX = 0;
    Display2.player.posY = 0;
    Display2.player.posZ = -5;
    Display2.player.displayAngle = carAngle;
    Display2.player.speed = 0;
    Display2.player.rollAngle = 0;
    if (drawCar) {
      Display2.player.renderRacer(Display2.graphics3D);
      if (Display2.carStates[Display2.selectedCar] != 0)
        Marker.renderShape(Display2.graphics3D, Display2.player.posX, Display2.player.posY, Display2.player.posZ, Display2.player.displayAngle, Display2.player.glowScaleY, Display2.player.glowScaleX);
    }
    releaseGraphics();
    Display2.screenGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
  }

  private static void selectPaint(int paint) {
    allocFileBuffer();
    // Textures load only while null. changeCar releases and nulls both of them, so the next call
    // reloads them for the new car.
    if (Display2.bodyTexture == null) {
      int bodyMesh = RacerCar.SEGMENT_TABLE[Display2.carList[Display2.selectedCar][0]][0];
      short bodyTex = SpriteInstance.spriteTable[bodyMesh][0];
      Display2.bodyTexture = new Sprite2();
      loadFileBuffer("/res/" + TextureHolder.names[bodyTex] + ".tex");
      Display2.bodyTexture.load(Display2.dataBuffer2, 0);
      Display2.player.model.renderable.texture = Display2.bodyTexture;
      closeResource();
    }
    if (Display2.wheelTexture == null) {
      int wheelMesh = RacerCar.SEGMENT_TABLE[Display2.carList[Display2.selectedCar][0]][1];
      short wheelTex = SpriteInstance.spriteTable[wheelMesh][0];
      Display2.wheelTexture = new Sprite2();
      loadFileBuffer("/res/" + TextureHolder.names[wheelTex] + ".tex");
      Display2.wheelTexture.load(Display2.dataBuffer2, 0);
      Display2.player.wheelModel.renderable.texture = Display2.wheelTexture;
      closeResource();
    }
    Display2.carPaints[Display2.selectedCar] = (byte) paint;
    Display2.paintIndex = paint;
    Display2.player.model.renderable.setFrame(paint);
    Display2.player.model.renderable.refresh();
    Display2.player.wheelModel.renderable.setFrame((paint != paintColors[Display2.selectedCar].length) ? 0 : 1);
    Display2.player.wheelModel.renderable.refresh();
    freeFileBuffer();
    collectGarbage(false);
  }

  private static void changeCar(int delta, int paint) {
    // The current meshes are disposed before the new car's meshes are loaded into the same fields.
    if (Display2.player.model != null) {
      Display2.player.model.release();
      Display2.player.model = null;
    }
    if (Display2.player.wheelModel != null) {
      Display2.player.wheelModel.release();
      Display2.player.wheelModel = null;
    }
    // Any negative result goes to the last row and any result past the end goes to 0. A delta of
    // ±1 steps around the table, but larger deltas do not wrap by remainder.
    Display2.selectedCar += delta;
    if (Display2.selectedCar < 0)
      Display2.selectedCar = Display2.carList.length - 1;
    if (Display2.selectedCar >= Display2.carList.length)
      Display2.selectedCar = 0;
    Display2.carIndex = Display2.carList[Display2.selectedCar][0];
    if (Display2.bodyTexture != null) {
      Display2.bodyTexture.release();
      Display2.bodyTexture = null;
    }
    if (Display2.wheelTexture != null) {
      Display2.wheelTexture.release();
      Display2.wheelTexture = null;
    }
    Display2.player.modelIndex = Display2.carIndex;
    String spriteName = SpriteInstance.pathFor(RacerCar.SEGMENT_TABLE[Display2.carIndex][0]);
    openResource(spriteName, true);
    Display2.player.initModels();
    closeResource();
    openResource("/meshprop", true);
    Display2.player.loadSprites();
    closeResource();
    // Passing -1 skips paint selection, so both textures stay null until selectPaint runs.
    if (paint != -1) {
      Display2.paintIndex = paint;
      Display2.carPaints[Display2.selectedCar] = (byte) (paint - 1);
      selectPaint(paint);
    }
    // Columns 7 and 8 of carStats are later passed to Marker.renderShape for the preview.
    Display2.player.glowScaleY = Display2.carStats[Display2.selectedCar][7];
    Display2.player.glowScaleX = Display2.carStats[Display2.selectedCar][8];
  }

  private static void loadRivalCars() {
    if (Display2.aiCars == null)
      return;
    for (int i = 0; i < 2; i++) {
      if (Display2.carTextures[i] != null) {
        Display2.carTextures[i].release();
        Display2.carTextures[i] = null;
      }
      if (Display2.aiCars[i].model != null) {
        Display2.aiCars[i].model.release();
        Display2.aiCars[i].model = null;
      }
      if (Display2.aiCars[i].wheelModel != null) {
        Display2.aiCars[i].wheelModel.release();
        Display2.aiCars[i].wheelModel = null;
      }
    }
    for (int i = 0; i < 2; i++) {
      // Every rival is built from carIndex, the player's current car, and rivals 2 to 4 get the
      // player's parts.
      Display2.aiCars[i].modelIndex = Display2.carIndex;
      String spriteName = SpriteInstance.pathFor(RacerCar.SEGMENT_TABLE[Display2.carIndex][0]);
      openResource(spriteName, true);
      Display2.aiCars[i].initModels(i);
      closeResource();
      openResource("/meshprop", true);
      Display2.aiCars[i].loadSprites();
      closeResource();
    }
    // the remaining rivals share the meshes of the first two
    for (int i = 2; i < 5; i++) {
      // With i & 1, rivals 2 and 4 take the meshes of rival 0 and rival 3 takes those of rival 1.
      // These are shared objects, so disposing them for 0 or 1 also affects the rival that shares
      // them.
      Display2.aiCars[i].model = Display2.aiCars[i & 1].model;
      Display2.aiCars[i].shadowModel = Display2.aiCars[i & 1].shadowModel;
      Display2.aiCars[i].wheelModel = Display2.aiCars[i & 1].wheelModel;
    }
    allocFileBuffer();
    for (int i = 0; i < 2; i++) {
      if (Display2.carTextures[i] == null) {
        int n = RacerCar.SEGMENT_TABLE[Display2.carList[Display2.selectedCar][0]][0];
        short s = SpriteInstance.spriteTable[n][0];
        Display2.carTextures[i] = new Sprite2();
        loadFileBuffer("/res/" + TextureHolder.names[s] + ".tex");
        Display2.carTextures[i].load(Display2.dataBuffer2, 0);
        closeResource();
      }
      // Only rivals 0 and 1 get a texture. Rivals 2 to 4 hold the same model objects, so they show
      // the same textures.
      Display2.aiCars[i].model.renderable.texture = Display2.carTextures[i];
      Display2.aiCars[i].model.renderable.refresh();
    }
    for (int i = 2; i < 5; i++)
      Display2.aiCars[i].applyParts(Display2.carParts[Display2.selectedCar]);
    freeFileBuffer();
  }

  static int findCarRow(int car) {
    for (int i = 0; i < Display2.carList.length; i++)
      if (Display2.carList[i][0] == car)
        return i;
    // This returns the first matching row, or -1 when the car has no row.
    return -1;
  }

  private static void startTimer() {
    Display2.timerStart = System.currentTimeMillis();
    Display2.pausedTotal = 0L;
    // A pauseStart of -1 means not paused. The checks below treat a timerStart of -1 as no timer
    // running.
    Display2.pauseStart = -1L;
  }

  private static boolean isTimerRunning() {
    if (Display2.timerStart != -1L)
      return true;
    return false;
  }

  private static void pauseTimer() {
    if (Display2.timerStart == -1L)
      return;
    // Only the first pause records a start. Repeated pauses keep the earlier time, so the paused
    // span is not shortened.
    if (Display2.pauseStart == -1L)
      Display2.pauseStart = System.currentTimeMillis();
  }

  private static void resumeTimer() {
    if (Display2.timerStart == -1L)
      return;
    if (Display2.pauseStart != -1L) {
      // The finished pause span moves into pausedTotal and the marker resets. Resuming while not
      // paused changes nothing.
      Display2.pausedTotal += System.currentTimeMillis() - Display2.pauseStart;
      Display2.pauseStart = -1L;
    }
  }

  // time run so far, without the paused spans
  private static long elapsedTime() {
    if (Display2.timerStart == -1L)
      return 0L;
    if (Display2.pauseStart == -1L)
      return System.currentTimeMillis() - Display2.timerStart - Display2.pausedTotal;
    // While paused, the open span is not yet in pausedTotal, so measuring to pauseStart freezes
    // the result at the moment of pausing.
    return Display2.pauseStart - Display2.timerStart - Display2.pausedTotal;
  }

  // seconds left of the 90 second limit
  private static int secondsLeft() {
    // Integer division truncates. At 30,200 ms elapsed this gives 59, and at 89,500 ms it gives 0.
    // The clamp keeps the value from going negative after 91,000 ms.
    int seconds = (int) ((90000L - elapsedTime()) / 1000L);
    if (seconds < 0)
      seconds = 0;
    return seconds;
  }

  private static boolean isTimeUp() {
    if (Display2.timerStart == -1L)
      return false;
    // The comparison is strict, so exactly 90,000 ms is not yet over, even though secondsLeft
    // already shows 0 from just past 89,000 ms.
    if (elapsedTime() > 90000L)
      return true;
    return false;
  }

  // entries lie end to end in glyphData; each offset marks the end of an entry plus one separator byte
  private static String tableString(int index) {
    // Offsets are read as unsigned 16-bit values, and index must be at least 1 because the entry
    // before it marks the start. Example: offsets 10 and 16 give the 5 bytes starting at 10, so
    // the separator byte at 15 is left out.
    return new String(Display2.glyphData, Display2.glyphWidths[index - 1] & 0xffff, (Display2.glyphWidths[index] & 0xffff) - (Display2.glyphWidths[index - 1] & 0xffff) - 1);
  }

  private static void drawTimerBox(Graphics graphics, int y) {
    try {
      // A failure here, such as an out-of-range table entry, is printed and the box is not drawn.
      drawTimerPanel(graphics, 30, y, 180, 20, tableString(372) + " ");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawCaption(int y, String text) {
    Display2.font.setPalette(0);
    Display2.font.drawText(Display2.screenGraphics, text.toUpperCase(), 120, y + Display2.captionOffset + 10, 3);
  }

  private static void drawTimerPanel(Graphics graphics, int x, int y, int width, int height, String text) {
    drawTimerFrame(graphics, x, y, width, height, Display2.timerTextColor, Display2.timerFillColor, Display2.timerBorderColor, text);
  }

  private static void drawTimerFrame(Graphics graphics, int x, int y, int width, int height, int textColor, int fillColor, int borderColor, String text) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    // drawRect covers width + 1 pixels, so subtracting one keeps the outline on the filled area.
    graphics.drawRect(x, y, width - 1, height - 1);
    graphics.setColor(textColor);
    // The seconds left are appended to the label on every draw.
    drawCaption(y, text + secondsLeft());
  }

  private static void drawSoftKeyPanel(Graphics graphics, int x, int y, int width, int height, int topMargin, int bottomMargin, int fillColor, int borderColor) {
    graphics.setColor(fillColor);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(borderColor);
    graphics.drawRect(x, y, width - 1, height - 1);
    try {
      // The anchors 17, 36 and 40 equal Graphics TOP|HCENTER, BOTTOM|LEFT and BOTTOM|RIGHT.
      drawLabel(tableString(373), x + width / 2, y + topMargin, 17, 0);
      drawLabel(tableString(374), x + width / 2, y + height - bottomMargin, 17, 2);
      drawLabel(tableString(371), x + 2, y + height - 2, 36, 0);
      drawLabel(tableString(375), x + width - 2, y + height - 2, 40, 0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private static void drawLabel(String text, int x, int y, int anchor, int style) {
    Display2.font.setPalette(style);
    Display2.font.drawText(Display2.screenGraphics, text.toUpperCase(), x, y, anchor);
  }


  // After the first tutorial race (combo mode 0) the bank-0 sequence goes on with its next start
  // option: the cut-scene of mode 1, which leads to the scene pages of mode 2 and the race of
  // mode 4.
  private static void advanceCareer() {
    comboMode++;
    selectStartOption();
  }

  // Restarts the chase camera's clock, so it opens at 5/4 of its base distance again
  // (updateCameraDistance).
  private static void resetCamera() {
    cameraTime = 0L;
  }

  // Starts the bank's free-roam track, as respawnPlayer and checkStageAdvance do for phase 0.
  // Without restart a track that is already playing is kept.
  private static void setMusicVolume(boolean restart) {
    if (restart || !isMusicPlaying()) {
      playMusic(carSlotCount(), Config.speed);
    }
  }

  // Load tick 9: setTrackSlots, right after, reads the backgrounds through the file buffer, which
  // the garage (selectPaint) and the last race (load tick 47) have freed.
  private static void initRenderer() {
    allocFileBuffer();
  }

  // Nothing in the code shows its job: no unset field or uncalled method ties to this call.
  private static void prepareRaceData() {
  }

  // Nothing in the code shows its job: no unset field or uncalled method ties to this call.
  private static void syncState() {
  }

  // Nothing in the code shows its job; the route's running length is built by setupRace step 3.
  private static void computeTotalLapDistance() {
  }

  // Nothing in the code shows its job (Track's item records are parsed, read by nothing, tied to none).
  private static void scanTrackObstacles() {
  }

  // Nothing in the code shows its job (Track's item records are parsed, read by nothing, tied to none).
  private static void clearTrackObstacles() {
  }

  // Nothing shows more than resetGame, just before it, does: free roam (phase 0) with its music.
  private static void openTrackSelect() {
  }

  // Phase 19 is never entered (no setPhase gives 19), so nothing shows its job.
  private static void updateInfoScreen() {
  }

  // Reached only for a scene id of 5 or more, which no table or caller gives: nothing shows its job.
  private static void finishScene() {
  }

  // Nothing in the code shows its job: no unset field or uncalled method ties to this call.
  private static void prepareBuild() {
  }

  // No code reads a record store, so nothing shows what a save holds (the record offsets go unused).
  private static void saveProgress(int slot) {
  }
}

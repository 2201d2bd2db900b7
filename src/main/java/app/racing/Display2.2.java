package app.racing;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.media.Player;

/**
 * Canvas that also runs as a Runnable. Almost all of its state is in static fields set by the
 * static block below, so every instance shares one copy.
 */
public final class Display2 extends Canvas implements Runnable, GameConstants {
	static Player[] musicPlayers;
	static byte[][] clips;
	static int[] clipLevels;
	static long[] clipTimes;
	static int mode;
	static String statusText;
	static long startTime;
	static int difficulty;
	static final int[][] levelTable;
	static final int[] BUILD_COSTS;
	static final int[][] hitTable;
	static final int hitTableSize;
	static boolean[] flags;
	static boolean allSolved;
	static final byte[][][] levelLayouts;
	static final int[] blockBoundaries;
	static final int[] iconParams;
	static final int[] highlightColor;
	static final int[] spriteIds;
	static final int[] hudMap;
	static final int[] buttonMap;
	static final int[] byteMap;
	static final int[] ciHScale;
	static final int[] panelIds;
	static final int[] extraIds;
	static int frameDelta;
	static int[] hudCounters;
	static int menuRows;
	static int menuSpacing;
	static int selectedIndex;
	static int pendingIndex;
	static int targetIndex;
	static int stageTick;
	static boolean paused;
	static boolean soundOn;
	static byte[] loadBuffer;
	static byte[] blockStates;
	static byte[] saveBuffer;
	static byte[] buffer;
	static byte[] flagsC;
	static int currentSlot;
	static int[] animFrames2;
	static Graphics screenGraphics;
	static Graphics3D graphics3D;
	static int scale;
	static Actor[] basicActors;
	static Actor[] enemyActors;
	public static GameFont currentFont;
	static int frameCount;
	static long lastFrameTime;
	static int animTick;
	static int cursorX2;
	static boolean featureEnabled;
	static boolean hasFocus;
	static boolean hasFlag;
	static boolean bossActive;
	static int hitCount;
	static boolean fireEnabled;
	static int ammo;
	static boolean jumpPressed;
	static int offsetY;
	static int scrollY;
	static int maxPlayers;
	static final int[] laneWidths;
	static int combo;
	static int bonus;
	static int cameraX2;
	static int screenOffsetY;
	static int cursorX;
	static int deaths;
	static int hits;
	static boolean godMode;
	static int currentPiece;
	static int selectedSlot;
	static int lastSelectedIndex;
	static Car activeCar;
	static int comboTimer;
	static long bestScore;
	static int dragIndex;
	static Image background2;
	static final int[] highlightColors;
	static int focusSlot;
	static boolean gameOver;
	static boolean fadeActive;
	static byte musicTrack;
	static int comboMode;
	static int hudIcon;
	static int cheatCode;
	static byte[] dataBuffer2;
	static String bannerText;
	static long bannerDuration;
	static long bannerElapsed;
	static int bannerPhase;
	static int bannerY;
	static int creditsTimer;
	static int creditsIndex;
	static int bonusTimer;
	static int bestTime;
	static int bossPhase;
	static int bossTimer;
	static byte buttonState;
	static byte blinkPhase;
	static byte litCount;
	static byte highestStage;
	static int clipLeft;
	static int bobOffset;
	static int bobDelta;
	static String errorMessage;
	static long errorMillis;
	static String highScoreName;
	static long highScoreTime;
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
	static CarModel carModel;
	static int boostLevel;
	static boolean boostReady;
	static int[] slotValues;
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
	static boolean dataLoaded;
	static int achievementIndex;
	static int achievementTimer;
	static int[][] achievementTable;
	static int achievementCount;
	static int[][] unlockTable;
	static int rewardIndex;
	static int rewardItem;
	static int rewardSprite;
	static boolean rewardShown;
	static long rewardTime;
	static boolean storeOpen;
	static byte storeRow;
	static byte storeCol;
	static boolean[] stageUnlocked;
	static boolean introShown;
	static int introStep;
	static int introTick;
	static int introFrame;
	static final int[][] trackLayout;
	static final int[] trackSegments;
	static final int[][] segmentLengths;
	static final int[][] segmentTypes;
	static final int[][][] trackProps;
	static final int[][][][] trackCurves;
	static final int[][][] trackScenes;
	static final int[][] levelPalettes;
	static final int[] levelLimits;
	static final int[] menuSprites;
	static final int[] menuSpritesAlt;
	static final int[] titleSprites;
	static final int[] pauseSprites;
	static int menuX;
	static int menuY;
	static int menuPhase;
	static int menuHover;
	static int menuPressed;
	static final int[] buttonSprites;
	static short[] fogColor;
	static short[] fogTarget;
	static int weatherType;
	static int weatherTick;
	static int weatherStep;
	static Actor playerActor;
	static byte playerLane;
	static int playerTick;
	static byte[] levelMedals;
	static Image2D skyTexture;
	static Image2D groundTexture;
	static Image2D[] textures;
	static Actor shadowActor;
	static Actor markerActor;
	static Actor[] propActors;
	static int propCount;
	static int skyColor;
	static int horizonColor;
	static int textColor;
	static long pauseStart;
	static long pausedTotal;
	static long resumeTime;
	static String pendingMessage;

	static {
		int[] trackTimes = { 27000, 25000, 28000, 39000, 31000, 28000 };
		// musicPlayers, clips, clipLevels and clipTimes are parallel arrays of six slots. The
		// local trackTimes also holds six values.
		musicPlayers = new Player[6];
		clips = new byte[6][];
		clipLevels = new int[6];
		clipTimes = new long[6];
		statusText = "";
		startTime = 0L;
		difficulty = 2;
		// Ten rows. Their count sizes loadBuffer, blockStates, saveBuffer, levelMedals and the
		// per-level record blocks. levelPalettes and levelLimits also list ten rows, but by hand,
		// so they must be kept the same length. The second and third columns rise row by row from
		// 0.
		levelTable = new int[][] { { 5, 0, 0, 194 }, { 13, 15000, 12000, 202 }, { 8, 32000, 15000, 197 },
				{ 4, 50000, 19000, 193 }, { 11, 70000, 26000, 200 }, { 7, 110000, 31000, 196 },
				{ 9, 155000, 36000, 198 }, { 6, 200000, 40000, 195 }, { 12, 250000, 47000, 201 },
				{ 10, 300000, 60000, 199 } };
		BUILD_COSTS = new int[] { 0, 1, 2, 3, 4 };
		hitTable = new int[][] { { 2, 0, 0, 1, 0, 0, 3 }, { 2, 2, 0, 1, 1, 0, 5 }, { 2, 4, 0, 1, 1, 0, 4 },
				{ 2, 6, 0, 1, 1, 0, 6 }, { 2, 8, 0, 1, 1, 0, 7 } };
		// Taken from BUILD_COSTS, not hitTable. hitTable and the five track tables also have five
		// rows, but only BUILD_COSTS' length is read. It must be assigned before flags,
		// stageUnlocked and the stage blocks are sized; Java rejects reading a blank final before
		// assignment.
		hitTableSize = BUILD_COSTS.length;
		flags = new boolean[hitTableSize];
		allSolved = false;
		levelLayouts = new byte[][][] { { { 10, 1 }, { 29, 1 }, { 7, 3 } },
				{ { 28, 2 }, { 29, 4 }, { 30, 3 }, { 31, 0 }, { 32, 0 } },
				{ { 28, 1 }, { 29, 1 }, { 30, 3 }, { 27, 4 } }, { { 27, 1 }, { 29, 2 }, { 28, 4 }, { 30, 0 } },
				{ { 3, 3 }, { 26, 2 } } };
		int[] baseColors = { 16185000, 10656903, 9073002, 13355911, 12171705 };
		blockBoundaries = new int[] { 6, 20, 6, 20, 6, 50, 6, 50, 6, 50 };
		iconParams = new int[] { 101873, 1838101, 919093, 32, 46 };
		highlightColor = new int[] { 14398601, 0, 0, 0, 0 };
		spriteIds = new int[] { 370, 369, 21, 22, 23, 24, 25 };
		hudMap = new int[] { 5, 6, 7, 8, 9, 10 };
		buttonMap = new int[] { 0, 1 };
		// Same contents as ciHScale and panelIds, but each is a separate array, so writing to one
		// leaves the other two unchanged.
		byteMap = new int[] { 370, 253, 23, 258 };
		ciHScale = new int[] { 370, 253, 23, 258 };
		panelIds = new int[] { 370, 253, 23, 258 };
		int[] spareIds = { 26, 27, 31, 29, 30 };
		extraIds = new int[] { 26, 27, 31 };
		frameDelta = 0;
		hudCounters = new int[5];
		menuRows = 7;
		menuSpacing = 20;
		// Index fields like these start at -1, which is outside any array index, unlike the 0 used
		// for counters.
		selectedIndex = -1;
		pendingIndex = -1;
		targetIndex = -1;
		stageTick = 0;
		paused = false;
		soundOn = false;
		loadBuffer = new byte[levelTable.length];
		blockStates = new byte[levelTable.length];
		saveBuffer = new byte[levelTable.length];
		// Fixed at 10. That matches levelTable.length today but is not derived from it.
		buffer = new byte[10];
		flagsC = new byte[10];
		currentSlot = -1;
		animFrames2 = new int[] { -1, 3, 4, 3, -1, 5, 6, 5 };
		screenGraphics = null;
		graphics3D = null;
		scale = 1;
		basicActors = null;
		enemyActors = null;
		currentFont = null;
		frameCount = 0;
		lastFrameTime = 0L;
		animTick = 0;
		cursorX2 = -1;
		featureEnabled = false;
		hasFocus = false;
		hasFlag = false;
		bossActive = false;
		hitCount = 0;
		fireEnabled = false;
		ammo = 0;
		jumpPressed = false;
		offsetY = 0;
		scrollY = 0;
		maxPlayers = 3;
		// Three entries, matching maxPlayers = 3.
		laneWidths = new int[] { 600, 600, 600 };
		combo = 0;
		bonus = 0;
		cameraX2 = 0;
		screenOffsetY = 0;
		cursorX = 0;
		deaths = 0;
		hits = 0;
		godMode = false;
		currentPiece = -1;
		selectedSlot = -1;
		lastSelectedIndex = -1;
		activeCar = null;
		comboTimer = 800;
		bestScore = 0L;
		dragIndex = 0;
		background2 = null;
		// Red, yellow and green as 0xRRGGBB.
		highlightColors = new int[] { 0xFF0000, 0xFFFF00, 0x00FF00 };
		focusSlot = -1;
		gameOver = false;
		fadeActive = false;
		musicTrack = -1;
		comboMode = 0;
		hudIcon = -1;
		cheatCode = 0;
		dataBuffer2 = null;
		bannerText = "";
		bannerDuration = -1L;
		bannerElapsed = 0L;
		bannerPhase = -1;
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
		clipLeft = 0;
		bobOffset = 0;
		bobDelta = 1;
		errorMessage = "";
		errorMillis = 0L;
		highScoreName = "";
		highScoreTime = 0L;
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
		slotValues = new int[23];
		// Each offset below is the previous offset plus that block's size, so changing the length
		// of levelTable or BUILD_COSTS moves every later block. With 10 levels and hitTableSize 5,
		// the blocks start at: score 24, time 34, level state 44, level flags 54, grid 64 (120
		// bytes), options 184, sound 185, level best 186, unlock 196, extra 197, stage 198, stage
		// flags 203. The record ends at 208.
		LEVEL_COUNT = levelTable.length;
		// The first 14 + LEVEL_COUNT bytes come before the score block. The score and time blocks
		// are 10 bytes each, as literals rather than values derived from LEVEL_COUNT.
		SCORE_OFFSET = 14 + LEVEL_COUNT;
		TIME_OFFSET = SCORE_OFFSET + 10;
		LEVEL_STATE_OFFSET = TIME_OFFSET + 10;
		LEVEL_STATE_SIZE = levelTable.length;
		LEVEL_FLAG_OFFSET = LEVEL_STATE_OFFSET + LEVEL_STATE_SIZE;
		LEVEL_FLAG_SIZE = levelTable.length;
		GRID_OFFSET = LEVEL_FLAG_OFFSET + LEVEL_FLAG_SIZE;
		// 12 * 5 * 2 = 120 bytes with the current five BUILD_COSTS entries.
		GRID_SIZE = 12 * hitTableSize * 2;
		OPTIONS_OFFSET = GRID_OFFSET + GRID_SIZE;
		SOUND_OFFSET = OPTIONS_OFFSET + 1;
		LEVEL_BEST_OFFSET = SOUND_OFFSET + 1;
		LEVEL_BEST_SIZE = levelTable.length;
		UNLOCK_OFFSET = LEVEL_BEST_OFFSET + LEVEL_BEST_SIZE;
		EXTRA_OFFSET = UNLOCK_OFFSET + 1;
		STAGE_OFFSET = EXTRA_OFFSET + 1;
		STAGE_SIZE = hitTableSize;
		STAGE_FLAG_OFFSET = STAGE_OFFSET + STAGE_SIZE;
		STAGE_FLAG_SIZE = hitTableSize;
		RECORD_END = STAGE_FLAG_OFFSET + STAGE_FLAG_SIZE;
		// Equals RECORD_END, 208 bytes, with nothing added after the last block.
		RECORD_SIZE = RECORD_END + 0;
		dataLoaded = false;
		achievementIndex = -1;
		achievementTimer = 0;
		achievementTable = new int[][] { { 0, 1, 0, 42, 41, 30, 0 }, { 0, 2, 1, -1, -1, -1, -1 },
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
		achievementCount = 39;
		unlockTable = new int[][] { { 116, 0, 54, 55 }, { 117, 0, 56 }, { 118, 0, 60, 61, 62 }, { 119, 0, 57, 58 },
				{ 120, 0, 59 }, { 121, 0, 63 }, { 122, 0, 64 }, { 123, 0, 65 }, { 124, 0, 66 }, { 125, 0, 67 },
				{ 126, 0, 68 }, { 127, 0, 70 }, { 128, 0, 69 }, { 129, 0, 71 }, { 130, 0, 72 }, { 131, 0, 73 },
				{ 132, 0, 75 }, { 133, 0, 77 }, { 134, 0, 76 }, { 135, 0, 74 }, { 136, 0, 78 }, { 137, 0, 79 },
				{ 138, 0, 81 }, { 139, 0, 83 }, { 140, 0, 80 }, { 141, 0, 84 }, { 142, 0, 82 }, { 143, 0, 85 },
				{ 144, 0, 86 }, { 147, 0, 87 }, { 146, 0, 89 }, { 148, 0, 88 }, { 145, 0, 91 }, { 149, 0, 90 },
				{ 150, 0, 92 }, { -1, 0, 93 }, { -1, 0, 94 }, { -1, 0, 95 }, { -1, 0, 96 }, { -1, 0, 97 },
				{ -1, 0, 103, 104 }, { -1, 0, 52, 53 }, { 116, 0, 51 } };
		rewardIndex = -1;
		rewardItem = -1;
		rewardSprite = -1;
		rewardShown = false;
		rewardTime = 0L;
		storeOpen = false;
		storeRow = -1;
		storeCol = -1;
		stageUnlocked = new boolean[hitTableSize];
		introShown = false;
		introStep = 0;
		introTick = 0;
		introFrame = 0;
		// The first column matches the row counts of segmentTypes, trackProps and trackCurves for
		// the same track: 3, 6, 5, 3, 3.
		trackLayout = new int[][] { { 3, 1 }, { 6, 3 }, { 5, 3 }, { 3, 2 }, { 3, 2 } };
		// Each value is segmentLengths[i].length - 1, because every segmentLengths row ends with a
		// 0 after that many lengths. For example, track 1 has 8 lengths and then 0.
		trackSegments = new int[] { 7, 8, 7, 5, 5 };
		segmentLengths = new int[][] { { 28, 40, 40, 30, 40, 30, 20, 0 }, { 43, 10, 10, 10, 20, 20, 20, 40, 0 },
				{ 15, 8, 10, 40, 30, 20, 20, 0 }, { 40, 30, 30, 10, 30, 0 }, { 30, 10, 20, 20, 30, 0 } };
		segmentTypes = new int[][] { { 1, 2, 4 }, { 1, 3, 3, 2, 2, 2 }, { 1, 3, 2, 2, 2 }, { 1, 2, 2 }, { 1, 2, 2 } };
		trackProps = new int[][][] { { { 23, 5, 0 }, { 23, 5, 0 }, { 23, 4, 0 } },
				{ { 25, 25, 1 }, { 25, 20, 1 }, { 25, 18, 1 }, { 23, 30, 0 }, { 24, 6, 1 }, { 24, 5, 1 } },
				{ { 2, 5, 0 }, { 2, 8, 0 }, { 2, 3, 0 }, { 2, 3, 0 }, { 2, 2, 0 } },
				{ { 13, 1, 0 }, { 13, 3, 0 }, { 13, 0, 0 } }, { { 18, 5, 0 }, { 18, 4, 0 }, { 18, 4, 0 } } };
		// Each innermost list trackCurves[i][j] has one triple per entry of segmentLengths[i],
		// counting the trailing 0. For example, track 1 has 9 triples and track 3 has 6. The third
		// value of a triple is 0, 1, 1024 or -1024.
		trackCurves = new int[][][][] { { { { 2, 100, 0 }, { 2, 120, 0 }, { 3, 120, 0 }, { 2, 120, 0 },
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
		trackScenes = new int[][][] { { { -1, 800, 23, 7, 2, 0, 4 }, { 2, 800, 0, 0, 0, 0, 40 },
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
		levelPalettes = new int[][] { { 2246064, 1823232, 13780736, 16125448 },
				{ 6381772, 4449555, 11422151, 16744491 }, { 3880778, 7968406, 16718876, 16767794 },
				{ 596444, 6076461, 12457895, 14441225 }, { 3889663, 4308280, 11747780, 11053206 },
				{ 14090752, 2631720, 402887, 16764181 }, { 4868682, 468173, 4631112, 12648459 },
				{ 4013373, 868769, 12961221, 15261185 }, { 16078080, 2105381, 15991809, 16302848 },
				{ 4212045, 1270501, 9409927, 16743989 } };
		levelLimits = new int[] { 450, 530, 450, 500, 500, 550, 500, 550, 500, 480 };
		menuSprites = new int[] { 208, 209, 210, 212 };
		menuSpritesAlt = new int[] { 208, 209, 211, 212 };
		titleSprites = new int[] { 203, 204, 205 };
		pauseSprites = new int[] { 203, 38 };
		menuX = 0;
		menuY = 0;
		menuPhase = 0;
		menuHover = -1;
		menuPressed = -1;
		buttonSprites = new int[] { 215, 206, 213, 214 };
		fogColor = new short[] { 128, 128, 128 };
		fogTarget = new short[3];
		weatherType = -1;
		weatherTick = 0;
		weatherStep = 1;
		playerActor = null;
		playerLane = -1;
		playerTick = 0;
		levelMedals = new byte[levelTable.length];
		// 99 is Image2D.RGB. The sizes 128x64 and 32x32 are powers of two, which M3G requires of
		// an image used by a Texture2D.
		skyTexture = new Image2D(99, 128, 64);
		groundTexture = new Image2D(99, 32, 32);
		textures = null;
		shadowActor = null;
		markerActor = null;
		propActors = null;
		propCount = 0;
		// Sky and horizon start with the same color. textColor, written in decimal, is 0xF8F8F8.
		skyColor = 2654368;
		horizonColor = 2654368;
		textColor = 16316664;
		pauseStart = -1L;
		pausedTotal = 0L;
		resumeTime = -1L;
		pendingMessage = null;
	}
}

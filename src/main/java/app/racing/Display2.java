package app.racing;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;

/**
 * Nearly all state is static, so every instance of this canvas reads and writes the same fields.
 * Only frameCounter belongs to each instance.
 */
public final class Display2 extends Canvas implements Runnable, GameListener {
    // 音效相关
    static int currentSfxId = -1;
    /**
     * The explicit 0 matches Java's default for an int field. The initializer only documents the
     * starting state.
     */
    static int soundState = 0;
    // 10个音效各自的时长（毫秒）
    static final int[] SFX_DURATIONS = {27000, 35000, 31000, 39000, 53000, 59000, 5000, 5000, 300, 4000};
    /**
     * Parallel per-sound tables, all with 10 slots. Player, PCM bytes, loop flag and time for
     * sound i all sit at index i. Adding an eleventh sound means growing all four arrays and
     * SFX_DURATIONS together.
     */
    static Player[] sfxPlayers = new Player[10];
    /**
     * Every row starts null, and only the outer array of 10 exists. Each row has to be assigned
     * before its length or contents are read.
     */
    static byte[][] pcmBuffers = new byte[10][];
    static int[] sfxLoopFlags = new int[10];
    /**
     * Elements start at 0. Code comparing against these times sees 0 for any sound that has never
     * had a time stored.
     */
    static long[] sfxTimes = new long[10];
    static int sfxVolume;
    static boolean soundEnabled;
    /**
     * The music tables have no initializer and start null, unlike the sound-effect tables above.
     * They must be allocated before any element is read or written.
     */
    static Player[] musicPlayers;
    static byte[][] musicData;
    static int[] musicLoopFlags;
    static long[] musicTimes;
    static int currentMusicId;
    static String resourcePath;
    static long loadStartTime;
    static int loadProgress;
    /**
     * Like the other static final tables declared without a value, this is a blank final. The
     * array reference is fixed once the class is initialised, but its elements can still be
     * written.
     */
    static final int[][] TRACK_LAYOUTS;
    static final int[] TRACK_LENGTHS;
    static int[] trackSegments;
    static byte[] trackData;
    static byte[][] trackLayers;
    static int[][] segmentPoints;
    static int[][] segmentNormals;
    static short[][] leftEdges;
    static short[][] rightEdges;
    static int[][] checkpoints;
    static int[][] startPositions;
    static int trackIndex;
    static final int[][] TRACK_COLORS;
    static final int MAX_RACERS;
    static boolean[] trackUnlocked;
    static boolean trackLoaded;
    static final byte[][][] CAR_STATS;
    static final int[] CAR_PRICES;
    static final int[] CAR_TOP_SPEEDS;
    static final int[] CAR_ACCELERATIONS;
    static final int[] CAR_HANDLING;
    static final int[] CAR_BRAKES;
    static final int[] CAR_NITRO;
    static final int[] CAR_WEIGHTS;
    static final int[] CAR_COLORS;
    static final int[] CAR_MODELS;
    static final int[] CAR_TEXTURES;
    static int selectedCar;
    static int selectedColor;
    /**
     * The only instance field; each Display2 object keeps its own count, unlike every other field
     * here.
     */
    int frameCounter;
    static int[] keyStates;
    static int keyPressed;
    static int keyReleased;
    static int keyHeld;
    static int lastKey;
    static int screenWidth;
    static int screenHeight;
    static int halfWidth;
    static int halfHeight;
    static int viewportX;
    static int viewportY;
    static int viewportWidth;
    static int viewportHeight;
    static int softKeyHeight;
    static boolean paused;
    static boolean needsRepaint;
    static byte[] saveData;
    static byte[] settingsData;
    static byte[] recordData;
    static byte[] progressData;
    static byte[] garageData;
    static int gameState;
    static int previousState;
    static int nextState;
    static int stateTimer;
    static int menuIndex;
    static int menuCount;
    static int menuScroll;
    static int[] menuItems;
    static Graphics graphics;
    // 3D渲染相关
    static Graphics3D graphics3D;
    static Camera camera;
    static Transform cameraTransform;
    static Background background;
    static Model3D playerModel;
    static Model3D[] opponentModels;
    static Model3D[] sceneryModels;
    static Model3D trackModel;
    static int cameraMode;
    static int cameraDistance;
    static int cameraHeight;
    static boolean cameraShake;
    static int shakeAmount;
    static long frameTime;
    static int fps;
    static int frameCount;
    static int playerX;
    static int playerY;
    static int playerZ;
    static int playerAngle;
    static int playerSpeed;
    static int playerSteer;
    static int playerLap;
    static int playerPosition;
    static int playerCheckpoint;
    static int playerDistance;
    static Image offscreenImage;
    static Graphics offscreenGraphics;
    static long raceStartTime;
    static int raceTime;
    static long lapStartTime;
    static long bestLapTime;
    static long lastLapTime;
    static long totalTime;
    static long pauseStartTime;
    static long pausedTime;
    static Sprite hudSprite;
    static Sprite fontSprite;
    static Sprite numberSprite;
    static Sprite iconSprite;
    static Sprite arrowSprite;
    static Image logoImage;
    static Image splashImage;
    static Sprite[] carSprites;
    static Sprite[] menuSprites;
    static int speedometerX;
    static int speedometerY;
    static int minimapX;
    static int minimapY;
    static int minimapWidth;
    static int minimapHeight;
    static int lapTextX;
    static int lapTextY;
    static int timeTextX;
    static int timeTextY;
    static int positionTextX;
    static int positionTextY;
    /**
     * Public and static, so any class can read or replace it. It stays null until something
     * assigns it.
     */
    public static GameMidlet midlet;
    static int nitroAmount;
    static int nitroMax;
    static long nitroStartTime;
    static int damage;
    static int money;
    static int reward;
    static boolean nitroActive;
    static short[] textOffsets;
    static byte[] textData;
    static int language;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    static boolean sfxEnabled;
    static boolean tutorialShown;
    static int difficulty;
    static int raceMode;
    static int lapCount;
    static int opponentCount;
    static int countdown;
    static boolean raceStarted;
    static boolean raceFinished;
    static boolean playerWon;
    static boolean newRecord;
    static int[] racerOrder;
    static int[] racerProgress;
    static byte[] racerFlags;
    static int messageTimer;
    static int messageId;
    static int messageColor;
    static boolean messageVisible;
    static int blinkTimer;
    static boolean blinkOn;
    static boolean confirmDialog;
    static boolean loadingDone;
    static int loadStep;
    static int loadTotal;
    static int loadTarget;
    static int[] scoreTable;
    static int[] timeTable;
    static Sprite softKeySprite;
    static Sprite dialogSprite;
    static Image backgroundImage;
    static Sprite titleSprite;
    static Sprite buttonSprite;
    static Sprite cursorSprite;
    static Sprite[] trackPreviewSprites;
    static TextRenderer textRenderer;
    static byte[] stringData;
    static int textScroll;
    static int textLines;
    static int textHeight;
    static String messageText;
    static int messageWidth;
    static boolean scrolling;
    static int scrollSpeed;
    static int scrollPosition;
    static byte[] resourceBuffer;
    static byte resourceType;
    static byte resourceFlags;
    static int resourceSize;
    static int[] palette;
    static int[] paletteBackup;
    static final int[] FADE_COLORS;
    static int fadeLevel;
    static int fadeStep;
    static int fadeColor;
    static int fadeTarget;
    static int transitionTimer;
    static int transitionType;
    static int transitionX;
    static int transitionY;
    static boolean transitionActive;
    static int replayIndex;
    static int replayLength;
    static int replayFrame;
    static Model3D ghostModel;
    static int ghostIndex;
    static long ghostTime;
    static int ghostFrame;
    static Image shadowImage;
    static final int[] GEAR_RATIOS;
    static int gear;
    static Racer[] racers;
    static boolean collision;
    static int collisionX;
    static int collisionY;
    static int collisionTimer;
    static int bounceX;
    static int bounceY;
    static int skidTimer;
    static int skidX;
    static int skidY;
    static int skidAngle;
    static boolean skidding;
    static byte surfaceType;
    static int roadOffset;
    static int roadCurve;
    static int roadHill;
    static int horizonY;
    static int skyOffset;
    static int sceneryOffset;
    static int segmentIndex;
    static int segmentPosition;
    /**
     * Only these two fields are private. Every other field is reachable from anywhere in the
     * package, or from anywhere at all for the public ones.
     */
    private static int frameDelay;
    private static int frameSkip;
    // 资源读取相关
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceCache;
    static InputStream resourceStream;
    static int streamPosition;
    static byte[] streamBuffer;
    static int streamLength;
    static byte[] packIndex;
    static int packCount;
    static Sprite loadingSprite;
    static Sprite progressSprite;
    static Sprite warningSprite;
    static byte loadingPhase;
    static String loadingText;
    static long lastUpdateTime;
    static long deltaTime;
    static int lightX;
    static int lightY;
    static int lightZ;
    static int ambientColor;
    static int fogColor;
    static int fogNear;
    static int fogFar;
    static int cameraYaw;
    static int cameraPitch;
    static int cameraRoll;
    static byte weatherType;
    static byte timeOfDay;
    static byte trafficLevel;
    static byte policeLevel;
    static short[][] trafficPaths;
    static int trafficCount;
    static int trafficSpawnTimer;
    static int trafficSpeed;
    static long policeTimer;
    static int policeX;
    static int policeZ;
    static int policeSpeed;
    static int policeState;
    static int wantedLevel;
    static int[] highScores;
    static String playerName;
    static long bestTime;
    static String recordHolder;
    static long recordTime;
    static int cupIndex;
    static int cupRace;
    static boolean cupMode;
    static int cupPoints;
    static byte[] cupResults;
    static int[] pointsTable;
    static int championshipRound;
    static int[][] standings;
    static int[] prizeMoney;
    static int shopIndex;
    static int shopPage;
    static int shopItemCount;
    static int upgradeSlot;
    static boolean purchaseConfirm;
    static boolean insufficientFunds;
    static MenuScreen menuScreen;
    static Sprite shopSprite;
    static int upgradeCost;
    static boolean upgradesChanged;
    static int[] upgradeLevels;
    /**
     * These key constants are blank finals. Java requires each to be assigned exactly once, in a
     * static initializer, and they cannot change at run time.
     */
    static final int KEY_UP;
    static final int KEY_DOWN;
    static final int KEY_LEFT;
    static final int KEY_RIGHT;
    static final int KEY_FIRE;
    static final int KEY_SOFT_LEFT;
    static final int KEY_SOFT_RIGHT;
    static final int KEY_NUM0;
    static final int KEY_NUM1;
    static final int KEY_NUM2;
    static final int KEY_NUM3;
    static final int KEY_NUM4;
    static final int KEY_NUM5;
    static final int KEY_NUM6;
    static final int KEY_NUM7;
    static final int KEY_NUM8;
    static final int KEY_NUM9;
    static final int KEY_STAR;
    static final int KEY_POUND;
    static final int KEY_CLEAR;
    static final int KEY_ANY;
    static boolean keyLocked;
    static int keyRepeat;
    /**
     * The public key-code fields start at 0, which is the value read until they are assigned. Two
     * unassigned codes therefore compare equal to each other.
     */
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static int middleSoftKey;
    public static int clearKey;
    public static int upKeyCode;
    public static int downKeyCode;
    public static int leftKeyCode;
    public static int rightKeyCode;
    public static int fireKeyCode;
    public static int backKeyCode;
    public static int menuKeyCode;
    public static int selectKeyCode;
    public static int starKeyCode;
    public static int poundKeyCode;
    public static int volumeUpKeyCode;
    public static int volumeDownKeyCode;
    public static int callKeyCode;
    static int touchX;
    static int touchY;
    static int[][] touchAreas;
    static int touchAreaCount;
    static int[][] buttonAreas;
    static int pressedButton;
    static int dragStartX;
    static int dragStartY;
    static boolean touchActive;
    static long touchTime;
    static boolean touchReleased;
    static byte tiltX;
    static byte tiltY;
    static int[] achievementProgress;
    static boolean[] achievements;
    static boolean achievementShown;
    static int achievementId;
    static int achievementTimer;
    static int statRaces;
    static int statWins;
    static int statCrashes;
    static final int[][] ACHIEVEMENT_GOALS;
    static final int[] ACHIEVEMENT_REWARDS;
    static final int[][] AI_SPEEDS;
    static final int[][] AI_SKILLS;
    static final int[][][] AI_PATHS;
    static final int[][][][] SCENERY_LAYOUTS;
    static final int[][][] SCENERY_TYPES;
    static final int[][] SCENERY_SIZES;
    static final int[] SCENERY_COLORS;
    static int[][] sceneryPositions;
    static int[][] sceneryStates;
    static int sceneryCount;
    static final int[] SKY_COLORS;
    static final int[] ROAD_COLORS;
    static final int[] GRASS_COLORS;
    static final int[] LINE_COLORS;
    static int skyColor;
    static int roadColor;
    static int grassColor;
    static int lineColor;
    static int rumbleColor;
    static int roadWidth;
    static int laneCount;
    static int lineWidth;
    static int rumbleWidth;
    static final int[] RUMBLE_COLORS;
    static short vertexCount;
    static short triangleCount;
    static short[][] vertices;
    static short indexCount;
    static short[][] texCoords;
    static short[] indices;
    static byte meshFlags;
    static short[] normals;
    static int meshId;
    static int meshCount;
    static int textureCount;
    static Sprite effectSprite;
    static byte effectType;
    static int effectTimer;
    static byte[] effectData;
    static Image2D roadTexture;
    static Image2D skyTexture;
    static Image2D[] carTextures;
    static Sprite smokeSprite;
    static Sprite sparkSprite;
    static Sprite[] particleSprites;
    static int particleCount;
    static int particleIndex;
    static int particleX;
    static int particleY;
    static long startupTime;
    static long sessionTime;
    static long playTime;
    static String versionText;
}

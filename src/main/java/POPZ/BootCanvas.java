/*
 * Runs a full-screen game canvas on its own loop. run asks for a repaint at least every 76 ms, and
 * each paint increments frame and calls the one screen routine for the current state, which both
 * draws that screen and reads this frame's keys. Screens change through changeState, which starts
 * or stops sounds, picks menus and clears input and frame, while menus nest through a small stack
 * of state, menu and row. A level is built one step per frame on the level title screen from
 * archives read through a chunk offset table, and each gameplay frame then runs scripts, entity
 * updates, the camera and drawWorld in that order. Almost all state lives in static fields shared
 * with Entity, Sprite and Countdown, and key events that arrive between paints are latched into
 * the next frame's input by advanceKeyState.
 */
package POPZ;

import SellaNia.Countdown;
import SellaNia.CountdownListener;
import SellaNia.GloftGLMH;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

// BootCanvas covers first the canvas lifecycle, the screen-state machine and the per-frame loop,
// then the camera, menus, level loading, HUD, archives, scripts, input, sounds and text scenes.
// Used here, declared further down:
//   private static void updateCamera(int flags)
//   private static void initSprites() throws Exception
//   private static void drawLoadingScreen() throws Exception
//   private static void drawMainMenu()
//   private static void drawTitleScreen()
//   private static void drawSplash()
//   private static void drawIntroScreen()
//   private static void drawRecordsScreen()
//   private static void drawHelpPages()
//   private static void drawHelpScreen()
//   private static void handleOptions()
//   private static void updateGame()
//   private static void drawWorld()
//   private static void resetStats()
//   private static void updateResults()
//   private static void updateLevelTitle()
//   private static void updateEffect()
//   private static void stopSounds()
//   private static void drawTextScene()
//   private static void advanceKeyState()
//   private static boolean hasRunningScripts()
//   public static void resetInput()
//   public static boolean isAnyHeld(int key)
//   static String getString(int group, int index)
//   public static void playSoundLoop(int id)
//   private static void playSoundWithCount(int id, int count)
//   private static byte readByte(byte[] data, int offset)
//   static void drawTextLine(Graphics graphics, String text, int x, int y, int anchor)
final class BootCanvas extends Canvas implements Runnable, PlayerListener, CountdownListener {
    /**
     * Big font sheet: loadSpriteSheets builds three image sets per frame for it (plain, tinted and
     * grey), and menus switch its palette between 0, 1 and 2 to pick normal, highlighted or locked
     * text.
     */
    static Sprite mainSprite;
    /**
     * Body font sheet, loaded right after mainSprite from the same archive; descriptions, dialogue
     * pages and Countdown lines are drawn with it.
     */
    static Sprite secondSprite;
    /**
     * UI sheet parsed at loading step 31 from archive "/2" and built at step 38; panels, arrows,
     * bottom plates, HUD parts and the dialogue portrait are all frames of it.
     */
    static Sprite overlaySprite = null;
    static Sprite effectSprite = null;
    /**
     * The two tile sheets of the current stage, chosen through layerSheetIds and drawn cell by
     * cell in drawTile; resetGame and dispose drop them.
     */
    private static Sprite[] tileLayers = new Sprite[2];
    /**
     * Per-level sprite sheets by slot 0..60, filled during loading steps 20..92; resetGame nulls
     * every slot, so getSprite returns null for any slot not loaded for this level.
     */
    public static Sprite[] sprites;
    /**
     * Full-screen menu art from loadAssets; startStage and changeState(9) drop it so loading has
     * the memory, and the menu screens reload it when they find it null.
     */
    private static Image menuBackground;
    /**
     * Logo image taken from sheet 3 in loadAssets; it is dropped together with menuBackground.
     */
    private static Image titleLogo;
    /**
     * Seeded from the clock in the constructor and used only through randomRange.
     */
    private static Random random;
    /**
     * Points at the paint target only while renderScreen runs; every drawing helper uses it, and
     * it is set back to null when the frame ends.
     */
    private static Graphics graphics;
    /**
     * Gameplay frames left during which input is thrown away; updateLevelTitle and
     * resetLevel(false) set it to 2, and showNotify only opens the in-game menu once it is 0.
     */
    static int inputDelay = 2;
    /**
     * Read and cleared only in paint: while it is non-null, the next paint drops it and, outside
     * states 1, 9, 15 and 26, restarts frame at 0.
     */
    static Image bckgrdImg2 = null;
    /**
     * Incremented on every paint like frame, but changeState never resets it.
     */
    public static int lastFrame = 0;
    /**
     * Current screen, dispatched in renderScreen; state 11 makes run leave its loop and end the
     * program.
     */
    public static int state;
    /**
     * State that was current before the last changeState call; popState and the direct writes of
     * state 11 leave it unchanged.
     */
    public static int lastState;
    /** Frame counter; also drives loading steps and blinking. */
    public static int frame;
    /**
     * Set at the start of each pass in run and again on resume; the frame wait and the play-time
     * count both measure from it.
     */
    public static long startTime;
    /**
     * Milliseconds since startTime, refreshed while run waits out the rest of the frame.
     */
    public static long frameTime;
    /**
     * Time of the previous loop pass in run, used to notice a stall of more than 2500 ms; 0 means
     * no pass has been timed yet.
     */
    static long lastPause = 0L;
    /**
     * Set by hideNotify and cleared by showNotify; while it is set, run makes no repaint.
     */
    public static boolean paused;
    /** Camera left edge in map pixels. */
    public static int scrollX;
    /** Camera top edge in map pixels. */
    public static int scrollY;
    /** Camera target X. */
    public static int displayX;
    /** Camera target Y. */
    public static int displayY;
    /** Camera X step of the current frame. */
    public static int scrollStepX;
    /** Camera Y step of the current frame. */
    public static int scrollStepY;
    /** Forced camera target X for the next frame; 0 when unused. */
    public static int forcedTargetX;
    /** Forced camera target Y for the next frame; 0 when unused. */
    public static int forcedTargetY;
    /** Camera limits in map pixels; 0 disables a limit. */
    public static int limitLeft;
    public static int limitRight;
    public static int limitTop;
    public static int limitBottom;
    /**
     * Horizontal step cap for the camera: it grows by one per frame while the focus keeps moving,
     * up to speedLimit, and drops to half of it when the focus stands still.
     */
    public static int cameraSpeed;
    /**
     * trackX of the focus on the previous camera update, compared to tell whether the focus moved.
     */
    public static int lastTrackX;
    /**
     * Autoscroll line in map pixels with 8 fraction bits; clouds and flying enemies respawn
     * relative to autoScrollY >> 8.
     */
    public static int autoScrollY;
    /**
     * Added to autoScrollY on each camera update while type4Phase is 0; -1024 with 8 fraction bits
     * moves the line up 4 pixels per frame.
     */
    public static int autoScrollStep = -1024;
    /**
     * Screen centre in map pixels, scrollX + 120, written at the end of updateCamera.
     */
    public static int viewCenterX;
    /**
     * Vertical reference point, scrollY + 152, which is 8 pixels above the true centre of the
     * 320-pixel view.
     */
    public static int viewCenterY;
    /**
     * Set while a script has the camera; updateCamera then computes no target or step, but the map
     * edge clamps and shake still apply.
     */
    public static boolean cameraLocked;
    /** Camera bounds [left, top, right, bottom] in map pixels. */
    public static int[] cameraBounds = new int[4];
    /**
     * Camera flag bits passed to updateCamera: 1 for the normal per-frame update, 2 to jump
     * straight to the target and clear the limits, 4 to keep following horizontally while the
     * focus is still.
     */
    public static int cameraFlagLow = 1;
    public static int cameraFlagMid = 2;
    public static int cameraFlagHigh = 4;
    /**
     * While set, cameraSpeed is held at its cap; updateCamera clears it once the focus has moved
     * and left the view horizontally.
     */
    public static boolean cameraSnap = false;
    /**
     * Character the camera follows this frame: the companion while Entity.rightPlayerActive is
     * set, otherwise the player.
     */
    public static Entity focusEntity;
    /**
     * Frames left during which the vertical camera step is capped at 7 instead of 28; a forced
     * vertical target sets it to 10 when the player's fallState is 0.
     */
    public static int cappedStepFrames;
    /**
     * Actor whose cameraTarget or bounds steer the camera, set by setFocusActor and cleared by
     * clearFocusActor, resetGame and jump updates.
     */
    public static Entity targetEntity;
    /** Undo stack of (old value, index) pairs for tiles changed by plotRecorded. */
    static int[] undoStack = new int[500];
    /**
     * Index of the top int of undoStack; -1 means empty, and each plot pushes two ints.
     */
    static int undoTop = -1;
    /** Remaining screen shake strength. */
    static int shakeStrength;
    /**
     * Chooses between a constant shake that flips sign each frame and one that decays by 1 per
     * frame.
     */
    static boolean steadyShake;
    /**
     * Set while the yes/no box is shown; it blocks cursor movement and the bottom labels until
     * confirmed or cancelled.
     */
    private static boolean confirmOpen;
    private static Image splashImage;
    private static Sprite assetSprite;
    /**
     * Page of the records screen, 0..4; it keeps its value between visits.
     */
    private static int recordsPage = 0;
    /**
     * Help topic chosen in menu 7: 0 shows 13 pages from string 50, 1 shows 8 pages from string
     * 63.
     */
    static int helpTopic = 0;
    /**
     * Stage type per stage 0..10. Types 1, 2 and 3 pick background chunks 1, 2 and 3 at loading
     * step 89, type 0 picks chunk 0, and type 4 skips the background and tile layers and uses the
     * repeated collision pattern, statues, clouds, gauge and flying enemies instead.
     */
    static final int[] levelTypes = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    /**
     * Stage index 0..10; updateResults raises it to 11 after the last stage, which the results and
     * text screens treat as finished.
     */
    public static int stage;
    /**
     * Number of rows in the stage list (menu 2), set before the list opens: 11 in mode 1 or with
     * framesLoaded, otherwise the furthest stage reached plus one, at most 11.
     */
    public static int stageRows;
    /**
     * Set outside the shown methods; hasRunningScripts clears it whenever no script runs, and
     * resetScript uses it to lock the camera, set the letterbox and zero both characters'
     * positions and velocities.
     */
    public static boolean debugMode;
    /**
     * Set by changeState for states 12, 13, 16, 17 and 21 and cleared for all others.
     */
    public static boolean loops;
    /**
     * Frames left for the edge strips drawn by drawEdgeFade; drawWorld lowers it by one per frame.
     */
    public static byte edgeFade;
    public static int backgroundX;
    /**
     * Set during updateGame when some object reports isStealthed while the player is in state 93.
     */
    public static boolean stealthed;
    /**
     * Toggled by key combo 2 in the in-game menu; while set, the 0x800 key (code 42 in keyToFlag)
     * cycles Entity.pulseIndex or toggles hitboxes.
     */
    public static boolean debugKeys;
    /**
     * Phase of a type 4 stage: 0 lets the autoscroll line move, 1 draws snow and holds back full
     * updates and the in-game menu, and 2 is set when the title card closes and the boss
     * activates.
     */
    public static int type4Phase;
    /**
     * 0 when unused; from 1 it counts frames of the exit walk, and state 15 follows at 50.
     */
    public static int exitTimer;
    private static Image edgeFadeImage;
    /**
     * The two cloud entities of a type 4 stage, created on first draw and dropped on reset.
     */
    public static Entity[] clouds;
    /**
     * Statue layer offsets, recomputed each frame on type 4 stages and reset to 36 and 24 with the
     * level.
     */
    public static int statueX1 = 36;
    public static int statueX2 = 24;
    /**
     * stats[2] holds elapsed milliseconds, and stats[3] is shown against Entity.totalCoins.
     */
    public static int[] stats = new int[5];
    /**
     * Score tables indexed by difficulty 0..2: a base per stage, points per coin, and time bonuses
     * for finishing under 180, 300 or 600 seconds.
     */
    private static final int[] baseScores = {200, 300, 500};
    private static final int[] scoreMultipliers = {50, 100, 150};
    private static final int[] bonusUnder180 = {150, 200, 300};
    private static final int[] bonusUnder300 = {100, 150, 200};
    private static final int[] bonusUnder600 = {50, 100, 150};
    /**
     * Animation shown on the level title screen: -1 forces a new pick on the next frame,
     * titleAnimFrame is the frame within it and titleAnimTick counts ticks within that frame.
     */
    static int titleAnim = -1;
    static int titleAnimFrame = 0;
    static int titleAnimTick = 0;
    /**
     * Scroll position of the level description; changeState(9) starts it at 93 so the text first
     * appears 107 pixels down the 95-pixel box and scrolls upward.
     */
    static int descriptionScroll = 0;
    /**
     * Campaign difficulty 0..2, used to index the score tables, the save layout and the boss
     * health tables.
     */
    public static int difficulty = 0;
    /**
     * Index into menuItems and menuTitles of the menu on screen; menu 2 is the stage list, which
     * is drawn differently.
     */
    private static int currentMenu = 0;
    /**
     * Highlighted row; the records and help screens reuse it as their scroll position and page.
     */
    public static int selectedRow;
    /**
     * Set when a locked item (5, 6, 7 or 36) is chosen; the menu then shows a Countdown panel
     * until back clears it or select quits.
     */
    public static boolean menuChanged;
    // menu id -> ids of the items shown in that menu
    private static int[][] menuItems = {{1, 2, 5, 36, 7, 6, 8, 9, 10}, {1, 14, 8, 10}, {12}, {4, 3, 5, 36, 7, 6, 8, 9, 10},
            {31, 32, 33}, {26, 89, 82}, {26, 89}, {48, 49}, {37, 38}};
    /**
     * Title string id per menu, -1 for none; menu 1 (the in-game menu) shows no title.
     */
    private static int[] menuTitles = {0, -1, 5, 0, 81, 6, 6, 8, 36};
    /**
     * Menu navigation stack of eight levels, with state, menu and row pushed together; stackTop is
     * -1 when empty.
     */
    private static int[] stateStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] rowStack = new int[8];
    private static int stackTop = -1;
    /**
     * Read when a difficulty is chosen: when set, the stage list opens directly instead of the
     * reset prompt or a new game; picking item 2 or 3 clears it.
     */
    static boolean confirmShown = false;
    // playMode: 0 = campaign, 1 and 2 = bonus modes with their own records
    static int playMode = 0;
    /**
     * Music setting, saved in byte 2 of saveData as 0 for on and 1 for off.
     */
    static boolean musicOn = true;
    /**
     * Seconds per stage, compared against stats[2] / 1000.
     */
    static final int[] levelTimes = {210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510};
    /**
     * Letterbox bar height wanted and shown, in pixels per bar; 160 per bar covers the whole
     * 320-pixel screen, and drawLetterbox moves the shown height 20 pixels per frame toward the
     * target.
     */
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Entity hudPortrait;
    public static Entity exitEntity;
    public static Entity hudMarker;
    public static Entity type4Icon;
    /**
     * Health cap; it starts at 52, rises by 12 per upgrade, and as a byte it wraps negative above
     * 127.
     */
    public static byte maxHealth = 52;
    /**
     * Points of the health bar still to fill during an upgrade; drawHud draws up to maxHealth -
     * healthGain and counts it down by one per frame.
     */
    public static int healthGain;
    /**
     * Points of a pending loss animation; drawHud counts it down by one per frame.
     */
    public static int healthLoss;
    /**
     * Positive while a boss fight runs: the boss track plays and the boss-style health bars show.
     */
    public static int bossFight;
    /**
     * Frames left of the character-switch intro drawn by drawHud; while positive the camera
     * centres on the active character and full updates stop.
     */
    public static int switchTimer;
    /**
     * X of the sliding character name in the switch intro, set to 300 at switchTimer 27 and moved
     * 30 pixels left on the frames that slide.
     */
    public static int switchTextX;
    public static Entity upgradeEffect;
    /**
     * Progress of the upgrade effect: 0..3 count finished steps, 88 marks the beam drawing into
     * the health bar.
     */
    public static int upgradeStage;
    public static Entity gauge;
    public static Entity gaugeArrow;
    /**
     * Height in pixels of the red gauge fill on type 4 stages, starting at 50.
     */
    public static int gaugeLevel;
    /**
     * Frames the gauge arrow has been shown; from 6 it is parked off screen.
     */
    public static int gaugeArrowTicks;
    /**
     * Tile sheet ids from archive "/18", three entries per stage of which the first two are used;
     * -1 marks a slot without a sheet.
     */
    static byte[] layerSheetIds = {4, 5, -1, 4, 5, -1, -1, -1, -1, 4, 5, -1, 2, 3, -1, 0, 1, -1, 2, 3, -1, -1, -1, -1, 0, 1, -1,
            6, 7, -1, 6, 7, -1};
    /**
     * Palette per tile layer, in the same three-per-stage layout as layerSheetIds.
     */
    static byte[] layerPalettes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    /**
     * Map indices of the first 11 columns and 15 rows of a type 4 map, used by getTile to repeat
     * that block.
     */
    private static int[][] type4Cells;
    /**
     * Created from the first record of entity kind 0 or 37 in loadEntities; most camera, HUD and
     * input code expects it to be set.
     */
    public static Entity player;
    /**
     * First entity of kind 13 found by loadEntities; the HUD, camera and aiming line read it.
     */
    public static Entity companion;
    public static Entity boss;
    public static Entity shadow;
    /**
     * Capacity of the object, draw and free-index arrays and of the saved slot data.
     */
    public static int maxObjects = 600;
    /**
     * Level entities; removed entries leave null holes that are reused through freeIndices.
     */
    public static Entity[] objects = new Entity[maxObjects];
    /**
     * High-water mark of objects; it only grows until clearEntities, so loops over it skip nulls.
     */
    public static int objectCount;
    /**
     * Recomputed each gameplay frame as the number of active kind 27 and 34 entities with hp above
     * 0.
     */
    public static int activeCount;
    /**
     * Entities of this frame in draw order, rebuilt by renderEntities through insertEntity.
     */
    public static Entity[] drawList = new Entity[maxObjects];
    public static int drawCount;
    /**
     * Stack of freed indices into objects, reused by addEntity with the last freed first.
     */
    public static int[] freeIndices = new int[maxObjects];
    public static int freeIndexCount = 0;
    /**
     * Script-spawned actors, kept apart from objects so findEntityById does not see them; at most
     * 10, and extra ones are not kept.
     */
    public static int maxPending = 10;
    public static Entity[] pending = new Entity[maxPending];
    public static int pendingCount;
    // 14 bytes per entity: animation, frame, x, y, state, flags
    public static byte[] objectData = new byte[maxObjects * 14];
    /**
     * Per level slot: -99 once removeEntity took that entity out, so a restore skips the record.
     */
    public static byte[] removedFlags = new byte[maxObjects];
    /**
     * The twenty kind 41 entities of a type 4 stage, created on first update and recycled above
     * the autoscroll line.
     */
    public static Entity[] flyingEnemies;
    /**
     * Chunk 0 of the level archive: count-prefixed records of little-endian shorts, read by
     * scanRecords and loadEntities.
     */
    private static byte[] mapData;
    /**
     * Chunk of archive "/4" used as background, chosen by stage type at loading step 89.
     */
    private static byte backgroundEntry;
    static Sprite backgroundSprite;
    /**
     * Level archive per stage; chunks 1, 4, 6, 7 and 9 hold the map and chunks 0 and 10 the entity
     * records and scripts.
     */
    private static String[] levelFiles = {"/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15"};
    /**
     * Per sprite slot, 1 when some record of the level needs that sheet; filled by scanRecords
     * before the sprite loading steps.
     */
    private static int[] spritesToLoad = new int[61];
    /**
     * Save values loaded with each level: alpha sets maxHealth and upgradeStage in
     * applyPlayerSettings, and both are written back per difficulty and stage on the results
     * screen.
     */
    public static int alpha = 0;
    public static int beta = 0;
    /** Map width in tiles. */
    private static int mapColumns;
    /**
     * Map height in tiles, read together with mapColumns from the chunk after each map layer.
     */
    private static int mapRows;
    /** Map width in pixels. */
    public static int mapPixelWidth;
    /** Map height in pixels. */
    private static int mapPixelHeight;
    /**
     * Tile ids per cell of the two drawing layers, with 255 for an empty cell.
     */
    private static byte[][] layerData = new byte[2][];
    /**
     * Two flip bits per cell of each layer, four cells per byte.
     */
    private static byte[][] layerFlags = new byte[2][];
    /**
     * One collision byte per cell, indexed x + y * mapColumns; plotRecorded, plotPixel and setTile
     * write it.
     */
    private static byte[] collisionMap;
    /**
     * Pixel width of the background frame, used for parallax; updateLevelTitle measures it on
     * normal stages.
     */
    private static int backgroundWidth;
    /**
     * 256 table entries covering a full circle, read from "/19" on the first loading frame.
     */
    static int[] sinTable;
    /**
     * String tables by number: 0 holds interface text, 1 the version and credits text, 2 level
     * names and descriptions, 3 banners and title cards, 5 + stage the current level's dialogue.
     */
    private static String[][] texts = new String[16][];
    /**
     * Language code from string 91 of table 0; formatNumber and the level title read it.
     */
    static String language;
    /**
     * Separator choices for formatNumber: space, comma or dot.
     */
    static int separatorSpace = 0;
    static int separatorComma = 1;
    static int separatorDot = 2;
    /** 当前打开的资源文件名. */
    private static String resourceName;
    /**
     * 资源文件输入流.
     */
    private static InputStream resourceStream;
    /**
     * 输入流当前读取位置.
     */
    private static int resourceOffset;
    /**
     * 资源条目总数.
     */
    private static short entryCount;
    /**
     * 当前chunk中各条目的偏移表.
     */
    private static int[] chunkOffsets;
    /**
     * chunk的数量.
     */
    private static short chunkTotal;
    /**
     * 每个chunk的起始条目索引.
     */
    private static short[] chunkStarts;
    /**
     * 当前所在chunk的索引.
     */
    private static int currentChunk;
    /**
     * 跳过字节时使用的缓冲区.
     */
    private static byte[] chunkBuffer;
    /**
     * When set, every stage row is open in the stage list and mode 2 needs no cleared stages; key
     * combo 0 toggles it.
     */
    public static boolean framesLoaded = false;
    /**
     * Per script, per track, the track bytes copied by parseScripts with the offset of its first
     * frame block appended as two bytes.
     */
    public static byte[][][] scriptTracks;
    /**
     * 脚本ID.
     */
    public static short[] scriptIds;
    /**
     * 各个脚本的状态值.
     */
    public static short[] scriptStates;
    /**
     * Per script and track, the offset of the next frame block to read in scriptTracks.
     */
    public static int[][] trackOffsets;
    /**
     * When set, updateScripts does nothing and hasRunningScripts reports false.
     */
    public static boolean scriptsDisabled;
    /**
     * Set by the back key during a script; updateGame then runs all scripts to their end without
     * drawing and clears it.
     */
    public static boolean cutsceneSkipped;
    /**
     * Index of the script to start when the current one finishes; -1 for none, -2 when a second
     * script was started meanwhile.
     */
    public static int chainedScript;
    /**
     * Script event flag: when it holds 308, the next script to end opens the results screen.
     */
    public static int pendingScript;
    /**
     * Argument byte counts of the command codes from 100 on, indexed by code - 100.
     */
    static final int[] commandArgBytes = {6, 2, 2, 0, 2, 6, 2, 2};
    /**
     * The save record, 512 bytes. Byte 2 holds the music flag, 3 the last difficulty, 4 and 5 the
     * unlock flags of difficulties 1 and 2, 6 + d the furthest stage, 9 + d the stage to continue,
     * 12 + d alpha, 15 + 11d + s beta, 48 + 22d + 2s the best score, 114 + 2s and 147 + 2s the
     * mode 1 score and time, 136 + s the coin flag, 169 + 2s the coin total, 191 + 22d + 2s the
     * best coins, and 257 and 259 mode 2's best seconds and coins.
     */
    static byte[] saveData = new byte[512];
    /**
     * Input bit sets in keyToFlag's layout. pressedKeys, heldKeys and releasedKeys describe the
     * current frame, while newPresses, nextHeld and newReleases collect key events until
     * advanceKeyState moves them over.
     */
    static int pressedKeys;
    static int newPresses;
    static int dragX;
    static int nextHeld;
    static int heldKeys;
    /**
     * Frames the current held set has lasted; advanceKeyState restarts it when the set changes.
     */
    static int holdFrames;
    static int releasedKeys;
    static int newReleases;
    /**
     * Frames since the last frame with a press, counting from 1 on that frame.
     */
    static int framesSincePress;
    /**
     * The last four pressed masks, oldest first, compared with scoreRules by checkCheatKey.
     */
    static int[] touchZones;
    /**
     * Key combinations, each four pressed masks in keyToFlag's bit layout; checkCheatKey returns
     * the index of the row matched.
     */
    static final int[][] scoreRules = {{2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}};
    /**
     * Y of the scrolling text in drawTitleScreen, reset to 280 on entering states 6 and 20.
     */
    private static int creditsY;
    /**
     * Raw data of the 37 sounds from archive "/20"; players are created from it on demand.
     */
    public static byte[][] soundData = new byte[37][];
    /**
     * Four players, one per slot from playerSlot, with the sound id each last loaded.
     */
    public static Player[] players;
    public static int[] playerSounds;
    /**
     * Sound id remembered over a suspend; -1 for none.
     */
    public static int suspendedSound = -1;
    public static boolean hintsEnabled = true;
    public static boolean soundEnabled = true;
    /**
     * Sound started last by playSoundImpl, -1 after a stop or the end of media.
     */
    public static int lastSoundId = -1;
    private static Entity dialogEntity;
    /**
     * Kind of text scene: 0, 4, 5 and 7 show one message, 8 the title card, 1, 2 and 3 paged
     * dialogue whose end leads to menu, play or results.
     */
    public static int textMode;
    /**
     * Current dialogue page and number of pages; page equals pageCount once the scene is done.
     */
    public static int page;
    public static int pageCount;
    public static String[] messages = new String[15];
    public static int[] pagePositions = new int[15];
    /**
     * First line shown on the current page, in steps of 5; drawTitleCard uses it as its frame
     * counter.
     */
    static int messageCount;
    /**
     * Characters revealed so far on the current view of the page.
     */
    static int shownChars;
    /**
     * Key mask that also closes a one-message text scene and keeps input alive across leaving
     * state 21; changeState(21) resets it to 0.
     */
    static int textSceneKey = 0;
    /**
     * Copied from the body font's textEnded when a page completes; it turns the dialogue text to
     * palette 1.
     */
    public static boolean textEnded;
    public static boolean fadeOn;
    public static int fadeOffset;
    public static int fadeColor;
    /**
     * 240 x 24 pixels, one strip of screen rows, shared by fillPixelRect, drawGradientBox and
     * drawCircleMask.
     */
    static int[] pixelBuffer = new int[5760];
    /**
     * Snow flake positions of a type 4 stage, ten of each.
     */
    static int[] snowX;
    static int[] snowY;

    /**
     * Starts in state 0, so the first paint loads the font sheets and sounds; Countdown gets this
     * canvas as its listener and a duration of 15.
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
     * Style 2 sets steadyShake and every other style clears it. The flag keeps its value after
     * the line is drawn.
     */
    public final void drawText(Graphics graphics, int x, int y, byte style, String text, int lineWidth) {
        switch (style) {
            case 2: {
                steadyShake = true;
                break;
            }
            default: {
                steadyShake = false;
            }
        }
        // lineWidth is handed on as drawTextLine's anchor argument.
        drawTextLine(graphics, text, x, y, lineWidth);
    }

    /**
     * Countdown's lines are drawn in the body font, whose height fits the 15-pixel line step set
     * in the constructor. The last argument is the Graphics anchor Countdown passes.
     */
    static void drawTextLine(Graphics graphics, String text, int x, int y, int anchor) {
        secondSprite.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Only "BR" maps to 1, and "SP" or any other value maps to 0. GloftGLMH.languageCode must not be
     * null, since equals is called on it.
     */
    public final byte getLocale() {
        if (GloftGLMH.languageCode.equals("SP")) {
            return 0;
        }
        if (GloftGLMH.languageCode.equals("BR")) {
            return 1;
        }
        return 0;
    }

    /**
     * The early return makes repeated hide events harmless. lastSoundId is read before stopSounds
     * runs and stored in suspendedSound only after it, so showNotify knows which sound was playing at
     * suspend time.
     */
    protected final void hideNotify() {
        // Countdown.resume runs on every hide, before the repeated-call check, so it is not tied
        // to the paused flag.
        Countdown.resume();
        if (paused) {
            return;
        }
        paused = true;
        suspendedSound = -1;
        int soundId = lastSoundId;
        stopSounds();
        suspendedSound = soundId;
    }

    protected final void showNotify() {
        if (!BootCanvas.hasRunningScripts()) {
            // Countdown is paused again on show unless a script is running; resetScript and
            // stopScript resume and pause it while scenes play.
            Countdown.pause();
        }
        if (!paused) {
            return;
        }
        // States 1, 9, 15 and 26 time their own steps by frame and keep it; every other screen
        // restarts at frame 0.
        if (state != 1 && state != 9 && state != 15 && state != 26) {
            frame = 0;
        }
        // Gameplay that was suspended mid-level goes through the loading screen. suspendedSound is
        // copied around changeState so the remembered sound survives the switch. changeState(8)
        // from state 14 later restarts the level music from it.
        if (state == 8 && (!BootCanvas.hasRunningScripts() || !debugMode) && inputDelay == 0 && type4Phase != 1 && exitTimer < 1) {
            selectedRow = 0;
            int savedCopy = suspendedSound;
            changeState(14);
            suspendedSound = savedCopy;
        }
        // Restarting startTime keeps the suspend gap out of the play-time count in run.
        startTime = System.currentTimeMillis();
        paused = false;
        // Only a remembered sound 0 is restarted directly here; a level track waits for the return
        // from the in-game menu.
        if (suspendedSound == 0) {
            playSoundWithCount(0, 1);
            suspendedSound = -1;
        }
        resetInput();
    }

    public final void paint(Graphics graphics) {
        if (bckgrdImg2 != null) {
            bckgrdImg2 = null;
            if (state != 1 && state != 9 && state != 15 && state != 26) {
                frame = 0;
            }
        }
        renderScreen(graphics);
    }

    /**
     * Each paint publishes the target to graphics and Entity.drawGraphics, advances both frame
     * counters, runs the single handler of the current state and then rotates input with
     * advanceKeyState. States 3, 7, 10, 11, 16, 19, 22 and 25 have no handler and draw nothing. An
     * exception ends the frame early, and then advanceKeyState is not called for it.
     */
    private static void renderScreen(Graphics target) {
        try {
            graphics = target;
            Entity.drawGraphics = target;
            ++frame;
            ++lastFrame;
            switch (state) {
                case 0: {
                    BootCanvas.initSprites();
                    break;
                }
                case 1: {
                    BootCanvas.drawLoadingScreen();
                    break;
                }
                case 2: {
                    BootCanvas.drawMainMenu();
                    break;
                }
                case 4: {
                    BootCanvas.drawRecordsScreen();
                    break;
                }
                case 5: {
                    BootCanvas.drawHelpPages();
                    break;
                }
                case 6: 
                case 20: {
                    BootCanvas.drawTitleScreen();
                    break;
                }
                case 8: {
                    // inputDelay counts down frames during which input is discarded before each
                    // game update. It starts at 2.
                    if (inputDelay > 0) {
                        BootCanvas.resetInput();
                    }
                    BootCanvas.updateGame();
                    if (inputDelay <= 0) break;
                    --inputDelay;
                    break;
                }
                case 9: {
                    BootCanvas.updateLevelTitle();
                    break;
                }
                case 12: 
                case 13: {
                    // States 12 and 13 last one frame: sounds stop and state 11 makes run leave
                    // its loop.
                    BootCanvas.stopSounds();
                    state = 11;
                    break;
                }
                case 14: {
                    BootCanvas.handleOptions();
                    break;
                }
                case 15: {
                    BootCanvas.updateResults();
                    break;
                }
                case 17: {
                    BootCanvas.drawWorld();
                    BootCanvas.updateEffect();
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
                    // Hints and sound both take their setting from GloftGLMH.soundOn before the
                    // intro starts.
                    soundEnabled = hintsEnabled = GloftGLMH.soundOn;
                    BootCanvas.changeState(18);
                    break;
                }
                case 24: {
                    BootCanvas.drawTitleScreen();
                    break;
                }
                case 26: {
                    BootCanvas.drawSplash();
                    break;
                }
                case 27: {
                    BootCanvas.drawHelpScreen();
                }
            }
            // Cleared so no helper can draw between frames.
            graphics = null;
            BootCanvas.advanceKeyState();
            return;
        }
        catch (Exception ex) {
            return;
        }
    }

    /**
     * Chooses the looping track. A positive bossFight overrides the level and plays track 7.
     * Otherwise stage selects the track: 0, 3, 5 and 8 play track 1, while 1, 4, 6 and 9 play
     * track 3. 2 and 7 play track 2, and any other value falls back to track 1.
     */
    public static void playStageMusic() {
        if (bossFight > 0) {
            playSoundLoop(7);
            return;
        }
        switch (stage) {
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
     * The entry work for the new state runs while BootCanvas.state still holds the old one, which
     * several branches test; frame, lastState and state are only updated at the end. The parameter
     * hides the field, so the field is always named through the class.
     */
    public static void changeState(int state) {
        if (state == 21) {
            textSceneKey = 0;
        }
        if (state == 9) {
            descriptionScroll = 93;
            BootCanvas.stopSounds();
        } else if (state == 12 || state == 13) {
            BootCanvas.stopSounds();
            BootCanvas.playSoundWithCount(5, 1);
        } else if (state == 15) {
            BootCanvas.stopSounds();
            BootCanvas.playSoundWithCount(6, 1);
        } else if ((state == 8 || state == 21) && BootCanvas.state == 9) {
            BootCanvas.playStageMusic();
        } else if (state == 8 && lastState == 17) {
            state = 17;
        }
        if (state == 6 || state == 20) {
            // The text starts at the bottom of the 280-pixel area and drawTitleScreen scrolls it
            // up.
            creditsY = 280;
        }
        if (state == 6) {
            // Put the MIDlet version in place of the "X.X.X" marker
            String text = BootCanvas.getString(1, 0);
            String appProperty = BootController.game.getAppProperty("MIDlet-Version");
            int indexOf;
            // The result is written back into texts[1][0], so later visits to state 6 find no
            // marker and leave the text as it is.
            if ((indexOf = text.indexOf("X.X.X")) != -1) {
                texts[1][0] = new StringBuffer().append(text.substring(0, indexOf)).append(" ").append(appProperty).append(text.substring(indexOf + 5)).toString();
            }
        }
        if (state == 2) {
            // The main menu becomes menu 3, whose first item resumes play, when the saved stage
            // for the last difficulty (byte 9 + byte 3) is between 1 and 10; otherwise it is menu
            // 0.
            currentMenu = BootCanvas.readByte(saveData, 9 + BootCanvas.readByte(saveData, 3)) != 0 && BootCanvas.readByte(saveData, 9 + BootCanvas.readByte(saveData, 3)) < 11 ? 3 : 0;
            selectedRow = 1;
            // Coming back from screens opened out of the menu only requests sound 0, which
            // playSoundImpl leaves running if it already plays; states 19, 20 and 30 leave sound
            // alone; from anywhere else all sounds stop first.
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
        // The in-game menu silences the level and shows menu 1.
        if (state == 14) {
            BootCanvas.stopSounds();
        }
        if (state == 14) {
            currentMenu = 1;
        }
        // Entering the level title clears the stats and drops both menu images to leave memory for
        // loading.
        if (state == 9) {
            BootCanvas.resetStats();
            titleLogo = null;
            menuBackground = null;
        }
        loops = false;
        // These are the states in which loops is set.
        if (state == 21 || state == 13 || state == 12 || state == 17 || state == 16) {
            loops = true;
        }
        // suspendedSound is cleared here so the resumed music starts only once.
        if (state == 8 && suspendedSound >= 0 && BootCanvas.state == 14) {
            BootCanvas.playStageMusic();
            suspendedSound = -1;
        }
        // Input is kept only when the text scene is left while its textSceneKey is held; every
        // other switch clears it, so the key that caused the switch does not act on the new
        // screen.
        if (BootCanvas.state != 21 || !BootCanvas.isAnyHeld(textSceneKey)) {
            BootCanvas.resetInput();
        }
        frame = 0;
        lastState = BootCanvas.state;
        BootCanvas.state = state;
    }

    /**
     * Loop thread until state 11. Each pass handles stalls, calls gc when free memory drops below
     * 200000 bytes, requests a repaint and then yields until at least 76 ms have passed since
     * startTime.
     */
    public final void run() {
        setFullScreenMode(true);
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
            // While paused, a pass only refreshes lastPause and checks memory: no repaint, sleep
            // or timing happens.
            if (paused) continue;
            startTime = System.currentTimeMillis();
            repaint();
            try {
                Thread.sleep(10L);
            }
            catch (Exception exception) {
                // Ignore interruption while yielding through the game loop
            }
            while (true) {
                frameTime = System.currentTimeMillis() - startTime;
                // A non-positive frameTime also ends the wait, so a clock that steps backwards
                // does not hold the loop.
                if (frameTime <= 0L || frameTime >= 76L) break;
                Thread.yield();
            }
            long now = System.currentTimeMillis();
            // Accumulates real play time in milliseconds, outside debug mode only. For example, a
            // 76 ms frame adds 76 to stats[2]. Gaps of a second or more are skipped.
            if (state != 8 || debugMode || now <= startTime || now - startTime >= 1000L) continue;
            stats[2] = (int)(stats[2] + (now - startTime));
        }
        // Reached once state 11 is set, by a quit item, the expired Countdown or the one-frame
        // states 12 and 13.
        BootController.instance.destroy();
    }

    /**
     * Called by BootController.destroy once the display is back with the hub. The static state
     * outlives the canvas, so sounds, sprites, images, texts, level and script data are let go;
     * with closePlayers set the sound players are closed as well.
     */
    static void dispose(boolean closePlayers) {
        BootCanvas.stopSounds();
        if (closePlayers && players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].close();
                    players[i] = null;
                }
            }
        }
        for (int i = 0; i < soundData.length; i++) {
            soundData[i] = null;
        }
        mainSprite = null;
        secondSprite = null;
        overlaySprite = null;
        backgroundSprite = null;
        sprites = null;
        tileLayers[0] = null;
        tileLayers[1] = null;
        menuBackground = null;
        titleLogo = null;
        splashImage = null;
        for (int i = 0; i < texts.length; i++) {
            BootCanvas.clearStrings(i);
        }
        // Disposes each object and clears player, companion, focusEntity and the pending list.
        BootCanvas.clearEntities();
        mapData = null;
        BootCanvas.clearMap();
        BootCanvas.releaseScripts();
        try {
            BootCanvas.closeStream();
        }
        catch (Exception exception) {
            // Nothing is left to read from it
        }
        System.gc();
    }

    private static void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private static void resetLevel() {
        // stage must be 0 to 10 to index levelTypes. Type 4 (levels 2 and 7) clips entities to
        // a window 240 pixels wide around the screen centre, spanning rows 210 to 300.
        if (levelTypes[stage] == 4) {
            Entity.clipEnabled = true;
            Entity.clipLeft = mapPixelWidth / 2 - 120;
            Entity.clipRight = mapPixelWidth / 2 + 120;
            Entity.clipTop = 210;
            Entity.clipBottom = 300;
            // The position is stored with 8 fraction bits. For example, posY 100 becomes 25600.
            autoScrollY = player.posY << 8;
        }
        // Scroll, targets and steps start at 0, and the update with cameraFlagMid then moves the
        // view straight onto the player's target, so the level does not open with a pan.
        scrollY = 0;
        scrollX = 0;
        displayY = 0;
        displayX = 0;
        scrollStepY = 0;
        scrollStepX = 0;
        cameraLocked = false;
        cameraSpeed = 0;
        BootCanvas.updateCamera(cameraFlagMid);
    }

	/**
	 * Runs once per frame. It picks the target first, then steps the scroll toward it, then
	 * applies the map edges, then the min/max limits, then shake; each later stage overrides the
	 * earlier ones. The cameraFlagMid bit jumps straight to the target and clears the limits.
	 * The cameraFlagHigh bit makes the camera follow horizontally even when the actor is not
	 * moving.
	 */
	private static void updateCamera(int flags) {
		// frozen pins the vertical axis to Entity.scrollAnchor after the step and skips the
		// vertical target rules.
		boolean frozen = Entity.isScrollLocked();
		// autoScrollY moves on every stage while type4Phase is 0, though only type 4 code reads
		// it.
		if(type4Phase == 0) {
			autoScrollY += autoScrollStep;
		}
		// A jump update also resets the player's state and drops the focus actor and both forced
		// targets.
		if((flags & cameraFlagMid) != 0) {
			player.resetState();
			targetEntity = null;
			forcedTargetY = 0;
			forcedTargetX = 0;
		}
		if(Entity.rightPlayerActive) {
			focusEntity = companion;
		} else {
			focusEntity = player;
		}
		
		// Both caps start at 28 pixels per frame; a kind 34 target halves speedLimit to 14 and
		// cappedStepFrames lowers stepLimit to 7.
		int speedLimit = 28;
		int stepLimit = 28;
		
		// When cameraLocked is set, no target or step is computed, but the map clamps below still apply.
		if(!cameraLocked) {
			int noneA = 0, lockX = 0, lockY = 0;
			// fastFlag marks actions during which the camera keeps following horizontally even
			// when the focus has no speedX; it is only read in the step stage below.
			int fastFlag = focusEntity == player && (focusEntity.state == 30 || focusEntity.state == 31 || focusEntity.state == 32
					|| (Entity.targetEntity != null && Entity.targetEntity.kind == 34 && Entity.targetEntity.hp > 0 && Entity.targetEntity.isActive() && Entity.targetEntity.counter <= 180)
					|| focusEntity.state == 52 || focusEntity.state == 53 || focusEntity.state == 54 || focusEntity.state == 37 || focusEntity.state == 38
					|| focusEntity.state == 128 || focusEntity.state == 175 || focusEntity.state == 98 || focusEntity.state == 99 || focusEntity.state == 100
					|| focusEntity.state == 185 || focusEntity.state == 183 || focusEntity.state == 101 || (focusEntity.state >= 56 && focusEntity.state <= 63) || focusEntity.state == 65 || focusEntity.kind == 37
					|| (focusEntity.attached != null && focusEntity.attached.kind == 47)) || (focusEntity == companion && (focusEntity.state == 9 || focusEntity.state == 19 || focusEntity.state == 20
					|| focusEntity.state == 22 || focusEntity.state == 23 || focusEntity.state == 24 || focusEntity.state == 25 || focusEntity.state == 33 || focusEntity.state == 34 || focusEntity.state == 35)) ? 1 : 0;
			
			if(targetEntity != null && targetEntity.cameraTarget != null) { // If camera has focus
				switch(targetEntity.focusMode) {
				case 0:
					// Example: a target at x 500 with cameraTarget[2] 440 gives displayX =
					// focus.posX + 60, so the view keeps the same offset from the focus that the
					// camera point has from the target.
					displayX = focusEntity.posX - (targetEntity.cameraTarget[2] - targetEntity.posX);
					displayY = focusEntity.posY - (targetEntity.cameraTarget[3] - targetEntity.posY);
					fastFlag = 1;
					lockY = 1;
					lockX = 1;
					break;
				// Mode 2 applies the offset per axis only when it is above 1; an offset of exactly
				// 1 freezes that axis at its previous target, and 0 or below leaves the axis to
				// the normal rules.
				case 2:
					int dx = targetEntity.cameraTarget[2] - targetEntity.posX;
					int dy = targetEntity.cameraTarget[3] - targetEntity.posY;
					if(dx == 1) {
						lockX = 1;
					} else if(dx > 1) {
						displayX = focusEntity.posX - dx;
						lockX = 1;
					}
					if(dy == 1) {
						lockY = 1;
					} else if(dy > 1) {
						displayY = focusEntity.posY - dy;
						lockY = 1;
					}
					break;
				}
			}
			
			if(frozen) {
				lockY = 1;
			}
			
			// A forced target lasts one update and is cleared as soon as it is used.
			if(forcedTargetX != 0) {
				displayX = forcedTargetX;
				forcedTargetX = 0;
			} else if(lockX == 0) {
				if(shadow != null && shadow.status == 1 && shadow.isActive()) {
					// With the shadow active, the view centres on the midpoint of the shadow and
					// the focus.
					displayX = (shadow.posX + focusEntity.posX) / 2 - 120;
				} else if(focusEntity == player && (focusEntity.state == 30 || focusEntity.state == 31 || focusEntity.state == 32
						|| (focusEntity.state >= 56 && focusEntity.state <= 63) || (focusEntity.state >= 71 && focusEntity.state <= 78)
						|| (focusEntity.state >= 137 && focusEntity.state <= 140) || focusEntity.state == 142 || focusEntity.state == 133
						|| focusEntity.state == 134 || focusEntity.state == 65 || focusEntity.state == 37 || focusEntity.state == 38
						|| focusEntity.state == 128 || focusEntity.state == 175 || focusEntity.kind == 37)) {
					displayX = focusEntity.posX - 120;
				} else if(focusEntity.attached != null && focusEntity.attached.kind == 47) {
					displayX = focusEntity.posX - 120 + (focusEntity.facingLeft ? -24 : 24);
				} else if(Entity.targetEntity != null && Entity.targetEntity.kind == 34 && Entity.targetEntity.hp > 0 && Entity.targetEntity.isActive() && Entity.targetEntity.counter <= 180) {
					// Example: focus at 400 and target at 560 give (400 + 560 - 240) / 2 = 360,
					// which puts their midpoint 480 in the middle of the 240-pixel view.
					displayX = (focusEntity.posX + Entity.targetEntity.posX - 240) / 2;
					speedLimit = 14;
				} else {
					// By default the view leads in the facing direction: facing right at x 600
					// gives displayX 540, leaving the focus 60 pixels from the left edge, and
					// facing left puts it 180 pixels from the left.
					displayX = companion != null && (companion.state == 15 || companion.state == 9 || companion.state == 14
							|| companion.state == 13 || companion.state == 21 || companion.state == 27) ? (focusEntity.posX + companion.posX - 240) / 2
							: (focusEntity.facingLeft ? focusEntity.posX - 180 : focusEntity.posX - 60);
				}
			}
			
			if(forcedTargetY != 0) {
				displayY = forcedTargetY;
				forcedTargetY = 0;
				// A forced vertical target while the player's fallState is 0 slows the vertical
				// step to 7 for the next 10 frames.
				if(focusEntity == player && focusEntity.fallState == 0) {
					cappedStepFrames = 10;
				}
			} else if(lockY == 0) {
				// The focus box is refreshed before the vertical rules because the 48-pixel margin
				// check below reads box[1] and box[3].
				if(levelTypes[stage] != 4 && !focusEntity.grounded && (!hasRunningScripts() || !debugMode)) focusEntity.updateBox();
				if(focusEntity.state == 52) {
					displayY = focusEntity.posY - 160;
				} else if(focusEntity.state == 112 || focusEntity.state == 113 || focusEntity.state == 12 || (focusEntity.state >= 7 && focusEntity.state <= 11)
						|| focusEntity.attached != null && focusEntity.attached.kind == 47) {
					displayY = focusEntity.posY - 213;
				} else if(companion != null && (companion.state == 15 || companion.state == 9 || companion.state == 14
						|| companion.state == 13 || companion.state == 21 || companion.state == 27)) {
					// While the companion is in one of these states, the view is centred
					// vertically on the midpoint of the two characters.
					displayY = (focusEntity.posY + companion.posY - 320) / 2;
				} else if((focusEntity.state >= 71 && focusEntity.state <= 78) || (focusEntity.state >= 137 && focusEntity.state <= 140)
						|| focusEntity.state == 142 || focusEntity.state == 133 || focusEntity.state == 134) {
					displayY = focusEntity.posY - 160;
				} else if(focusEntity == companion && focusEntity.state == 42) {
					displayY = focusEntity.posY - 160;
				} else if(focusEntity == player && (focusEntity.state == 164 || focusEntity.state == 165)) {
					// In these player states only a 96-pixel margin above and below the focus box
					// moves the target.
					if(focusEntity.box[1] < (displayY + 96)) {
						displayY = focusEntity.box[1] - 96;
					} else if(focusEntity.box[3] > (displayY + 320 - 96)) {
						displayY = focusEntity.box[3] + 96 - 320;
					}
				} else if(levelTypes[stage] == 4 || (!focusEntity.grounded && (flags & cameraFlagMid) == 0)) {
				} else {
					// A grounded focus sits 230 pixels below the top of the view, 90 above the
					// bottom.
					displayY = focusEntity.posY - 230;
				}
				// The focus box has to stay at least 48 pixels inside the top and bottom of the
				// view; for example a box top at 100 with displayY 80 pulls displayY to 52.
				if(focusEntity != companion || focusEntity.state != 42) {
					if(focusEntity.box[1] < (displayY + 48)) {
						displayY = focusEntity.box[1] - 48;
					} else if(focusEntity.box[3] > (displayY + 320 - 48)) {
						displayY = focusEntity.box[3] + 48 - 320;
					}
				}
			}
			
			// Each axis takes the first clamp that applies, so a bounds box smaller than 240 by
			// 320 ends with the view against its left or top edge.
			if(targetEntity != null && targetEntity.bounds != null && targetEntity.focusMode == 1) { // Keep camera inside the focus bounds
				int bx1 = targetEntity.bounds[0];
				int by1 = targetEntity.bounds[1];
				int bx2 = targetEntity.bounds[2];
				int by2 = targetEntity.bounds[3];
				if(displayX < bx1) {
					displayX = bx1;
				} else if(displayX + 240 > bx2){
					displayX = bx2 - 240;
				}
				if(displayY < by1) {
					displayY = by1;
				} else if(displayY + 320 > by2){
					displayY = by2 - 320;
				}
			}
			
			// cameraSnap ends once the focus has moved and is outside the current view
			// horizontally.
			if(cameraSnap && lastTrackX != focusEntity.trackX && (focusEntity.trackX < scrollX || focusEntity.trackX > scrollX + 240)) {
				cameraSnap = false;
			}
			
			// Speed climbs by one per frame while trackX keeps changing and falls back to half the
			// cap when it does not.
			if(cameraSnap) {
				cameraSpeed = speedLimit;
			} else if(lastTrackX != focusEntity.trackX) {
				if(cameraSpeed < speedLimit) cameraSpeed++;
			} else {
				cameraSpeed = speedLimit / 2;
			}
			
			// These player states force a step cap of 15 whatever the ramp reached.
			if(player.state == 60 || player.state == 57 || player.state == 58 || player.state == 59 || player.state == 62 || player.state == 63
					|| player.state == 56 || player.state == 61) cameraSpeed = 15;
			lastTrackX = focusEntity.trackX;

			// A jump sets the view on the target at once and leaves no step for this frame.
			if((flags & cameraFlagMid) != 0) {
				scrollX = displayX;
				scrollY = displayY;
				scrollStepX = 0;
				scrollStepY = 0;
				// With limitBottom 320, the limit check further down holds scrollY at 0 on type 4
				// stages, except while switchTimer runs or scripts run.
				if(levelTypes[stage] == 4) {
					limitLeft = 0;
					limitRight = 0;
					limitTop = 0;
					limitBottom = 320;
				} else {
					limitBottom = 0;
					limitRight = 0;
					limitTop = 0;
					limitLeft = 0;
				}
			} else {
				// The horizontal step is 0 when nothing asks the camera to follow; type 4 stages
				// jump straight to the target, and other stages move half the remaining distance,
				// capped by cameraSpeed.
				if((focusEntity.speedX == 0 && (flags & cameraFlagHigh) == 0 && fastFlag == 0 && !cameraSnap)
						&& (companion == null || companion.state != 15 && companion.state != 9 && companion.state != 14
						&& companion.state != 13 && companion.state != 21 && companion.state != 27)) {
					scrollStepX = 0;
				} else if(levelTypes[stage] == 4) {
					scrollStepX = displayX - scrollX;
				} else {
					scrollStepX = clampStep(displayX - scrollX, cameraSpeed);
				}
				if(cappedStepFrames > 0) {
					stepLimit = 7;
					cappedStepFrames--;
				}
				// The vertical step always moves half the distance, capped at 28, or at 7 while
				// cappedStepFrames runs.
				scrollStepY = clampStep(displayY - scrollY, stepLimit);
				scrollX += scrollStepX;
				scrollY += scrollStepY;		
			}
			
			// Pinned view: the bottom of the screen sits at Entity.scrollAnchor's y.
			if(frozen) {
				displayY = Entity.scrollAnchor.posY - 320;
				scrollY = displayY;
			}
		}
		
		// Entity.centerCamera overrides everything above by centring on the focus; the map clamps
		// below still apply to it.
		if(Entity.centerCamera) {
			scrollX = focusEntity.posX - 120;
			scrollY = focusEntity.posY - 160;
		}
		
		// The map clamps zero the step, so scrollStepX and scrollStepY report only movement that actually
		// happened.
		if(scrollX < 0) {
			scrollX = 0;
			scrollStepX = 0;
		} else if(scrollX > mapPixelWidth - 240) {
			scrollX = mapPixelWidth - 240;
			scrollStepX = 0;
		}
		if(scrollY < 0) {
			scrollY = 0;
			scrollStepY = 0;
		} else if(scrollY > mapPixelHeight - 320) {
			scrollY = mapPixelHeight - 320;
			scrollStepY = 0;
		}
		
		// While switchTimer is positive, the camera centres on the actor horizontally and the
		// min/max limits are skipped. The limits are also skipped while scripts run.
		if(switchTimer > 0) {
			scrollX = focusEntity.posX - 120;
			scrollY = displayY;
			scrollStepX = 0;
		} else if(!hasRunningScripts())  {
			if(limitLeft > 0 && scrollX < limitLeft) {
				scrollX = limitLeft;
				scrollStepX = 0;
			} else if(limitRight > 0 && (scrollX > limitRight - 240)) {
				scrollX = limitRight - 240;
				scrollStepX = 0;
			}
			if(limitTop > 0 && scrollY < limitTop) {
				scrollY = limitTop;
				scrollStepY = 0;
			} else if(limitBottom > 0 && (scrollY > limitBottom - 320)) {
				scrollY = limitBottom - 320;
				scrollStepY = 0;
			}
		}
		
		if(state == 21) {
			scrollStepX = 0;
			scrollStepY = 0;
		}
		
		// Shake is added after all clamps, so it can push the view past the map edges. With
		// steadyShake, the strength stays constant and flips sign each frame. Otherwise it
		// decays by 1 per frame, so 3 gives -3, +2, -1.
		if(shakeStrength > 0) {
			if(steadyShake) scrollY += (frame % 2 >= 1) ? shakeStrength : -shakeStrength; // Screen shake
			else {
				scrollY += ((shakeStrength & 1) != 0) ? -shakeStrength : shakeStrength; // Fading shake
				shakeStrength--;
			}
		}
		
		// Published for the entity code: bounds as left, top, right, bottom, and the centre point
		// with its 8-pixel upward offset.
		cameraBounds[0] = scrollX;
		cameraBounds[1] = scrollY;
		cameraBounds[2] = scrollX + 240;
		cameraBounds[3] = scrollY + 320;
		viewCenterX = scrollX + 120;
		viewCenterY = scrollY + 152;
	}
	
	/**
	 * Half the remaining distance, truncated toward zero and capped at ±limit. Example: delta 100
	 * with limit 28 gives 28, delta 9 gives 4, and delta 1 gives 0, so a view can settle one pixel
	 * short of its target.
	 */
	private static int clampStep(int delta, int limit) {
		int step;
		if((step = delta / 2) > limit) {
			step = limit;
		} else if(step < -limit) {
			step = -limit;
		}
		return step;
	}
	
	/**
	 * In mode 1 the focus bounds are walled off in the collision map with SOLID lines two tiles
	 * thick, one tile inside and one outside each edge, and every change is recorded for
	 * clearFocusActor. Pixel bounds are divided into 24-pixel tiles, so a left bound of 480 walls
	 * columns 20 and 19. A zero x edge or y edge skips that pair of walls.
	 */
	public static void setFocusActor(Entity actor) {
		targetEntity = actor;
		if(targetEntity.focusMode == 1) { // Block the tiles along the focus bounds
			int x1 = targetEntity.bounds[0] / 24;
			int y1 = targetEntity.bounds[1] / 24;
			int x2 = targetEntity.bounds[2] / 24;
			int y2 = targetEntity.bounds[3] / 24;
			if(x1 != 0 && x2 != 0) for(int j = y1; j < y2; j++) {
				plotRecorded(x1, j, Entity.SOLID);
				plotRecorded(x1 - 1, j, Entity.SOLID);
				plotRecorded(x2, j, Entity.SOLID);
				plotRecorded(x2 + 1, j, Entity.SOLID);
			}
			if(y1 != 0 && y2 != 0) for(int j = x1; j < x2; j++) {
				plotRecorded(j, y1, Entity.SOLID);
				plotRecorded(j, y1 - 1, Entity.SOLID);
				plotRecorded(j, y2, Entity.SOLID);
				plotRecorded(j, y2 + 1, Entity.SOLID);
			}
		}
	}
	
	/**
	 * Focus mode 1 walls placed by setFocusActor are undone here. targetEntity must not be null.
	 */
	public static void clearFocusActor() {
		if(targetEntity.focusMode == 1) {
			restoreUndo();
		}
		targetEntity = null;
	}
	
	/**
	 * Only the upper end of the index is checked; each call pushes two ints, so the 500-int stack
	 * holds 250 plots before restoreUndo empties it.
	 */
	static void plotRecorded(int x, int y, int value) {
		int index;
		if((index = x + y * mapColumns) >= collisionMap.length) return;
		undoStack[++undoTop] = collisionMap[index];
		undoStack[++undoTop] = index;
		collisionMap[index] = (byte)value;
	}
	
	/**
	 * Pops (index, old value) pairs in reverse order, so a tile plotted more than once ends at the
	 * value it had before the first plot. Leaves undoTop at -1.
	 */
	private static void restoreUndo() {
		while(undoTop > 0) {
			int index = undoStack[undoTop--];
			collisionMap[index] = (byte)undoStack[undoTop--];
		}
	}
	
	/**
	 * Writes like plotRecorded but leaves no undo entry, so restoreUndo does not put the cell
	 * back.
	 */
	static void plotPixel(int x, int y, int value) {
		int index;
		if((index = x + y * mapColumns) >= collisionMap.length) return;
		collisionMap[index] = (byte)value;
	}
	
	/**
	 * The sign of amount is dropped; the direction of each jolt comes from updateCamera.
	 */
	static void setShake(int amount, boolean flag) {
		steadyShake = flag;
		shakeStrength = Math.abs(amount);
	}
	
	/**
	 * Bottom corner labels drawn over their backdrop plates, unless the confirm box is open.
	 */
	private static void showMessage(String rightLabel, String leftLabel) {
		showMessageTimed(rightLabel, leftLabel, true);
	}
	
	private static void showMessageTimed(String rightLabel, String leftLabel, boolean withPlates) {
		showMessageFull(rightLabel, leftLabel, withPlates, false);
	}
	
	/**
	 * Unless force is set, nothing is drawn while confirmOpen is on. leftLabel goes to the bottom-left corner
	 * and rightLabel to the bottom-right; withPlates draws the backdrop frames first.
	 */
	private static void showMessageFull(String rightLabel, String leftLabel, boolean withPlates, boolean force) {
		if(confirmOpen && !force) return;
		mainSprite.palette = 0;
		
		if(leftLabel != null && leftLabel != "") {
			// Plates 18 and 19 sit at the bottom-left (0, 320) and bottom-right (240, 320)
			// corners, and the labels use anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) at y
			// 321.
			if(withPlates) overlaySprite.drawFrame(graphics, 18, 0, 0, 320, 0, 0, 0);
			mainSprite.drawString(graphics, leftLabel, 1, 321, 36);
		}
		
		if(rightLabel != null && rightLabel != "") {
			if(withPlates) overlaySprite.drawFrame(graphics, 19, 0, 240, 320, 0, 0, 0);
			mainSprite.drawString(graphics, rightLabel, 236, 321, 40);
		}
	}
	
	/**
	 * The prompt depends on the highlighted item: item 15 and the reset items 31, 32, 33 and 82
	 * have their own strings, and every other item gets string 16.
	 */
	private static void drawConfirmBox() {
		String title = getString(0, 16);
		// selectedRow must stay below the length of the current menuItems row, and rows hold from
		// 1 to 9 entries.
		if(menuItems[currentMenu][selectedRow] == 15) title = getString(0, 29);
		else if(menuItems[currentMenu][selectedRow] == 82 || menuItems[currentMenu][selectedRow] == 31
				|| menuItems[currentMenu][selectedRow] == 32 || menuItems[currentMenu][selectedRow] == 33) title = getString(0, 46);
		int lines;
		if((lines = mainSprite.lineCount(title, 230)) > 2) { // Grow the box for the extra lines
			// Example: a four-line prompt with a 15-pixel line height adds 30 pixels, so the box
			// runs from y 114 to 204 instead of 130 to 190.
			int height = (lines - 2) * mainSprite.lineHeight();
			graphics.setClip(0, 130 - height / 2 - 1, 240, 60 + height);
			graphics.setColor(0);
			graphics.fillRect(0, 130 - height / 2 - 1, 239, 60 - 1 + height);
			graphics.setColor(0xffffff);
			graphics.drawRect(0, 130 - height / 2 - 1, 239, 60 - 1 + height);
		} else {
			graphics.setClip(0, 130, 240, 60);
			graphics.setColor(0);
			graphics.fillRect(0, 130, 239, 60 - 1);
			graphics.setColor(0xffffff);
			graphics.drawRect(0, 130, 239, 60 - 1);
		}
		
		// Draw text for level
		mainSprite.drawWrappedText(graphics, title, 120, 160, 230, 3);
		
		// Passing force draws both labels even though confirmOpen is on.
		graphics.setClip(0, 280, 240, 40);
		showMessageFull(getString(0, 18), getString(0, 17), true, true);
	}
	
	/**
	 * Runs one loading step per frame, keyed on frame, so the progress bar (out of 50)
	 * redraws between steps. Strings load at step 16, before anything reads them. The archive
	 * opened at 31 is closed at 37, before the images are built at 38.
	 */
	private static void drawLoadingScreen() throws Exception {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		try {
		// The logo is loaded once and stays until frame 50; a failed load is printed and the
		// screen carries on.
		if(splashImage == null) splashImage = ImageLoader.loadImage("/logo.png");
		} catch (Exception e) {e.printStackTrace();}
		graphics.setColor(0xffffff);
		graphics.fillRect(0, 0, 240, 320);
		
		// frame doubles as progress, so frame 25 fills half the bar and shows 50%.
		drawProgressBar(frame, 50);
		
		if(frame == 1) {
			// saveRecords(false) copies an existing record into saveData and leaves saveData zero
			// otherwise, so music defaults to on.
			saveRecords(false);
			musicOn = readByte(saveData, 2) == 0;
			loadSinTable();
		} else if(frame == 16) {
			loadStrings(3);
			loadStrings(0);
			loadStrings(1);
			loadStrings(2);
			language = getString(0, 91);
		} else if(frame == 31) {
			openArchive("/2");
			overlaySprite = loadSprite(0);
		} else if(frame == 35) { // Nothing to load on this step
		} else if(frame == 36) {
		} else if(frame == 37) {
			closeStream();
		} else if(frame == 38) {
			overlaySprite.loadImages(0, 0, -1, -1);
			overlaySprite.build();
		} else if(frame == 39) {
		} else if(frame == 40) {
			// The dialogue entity needs overlaySprite, built two steps earlier.
			createTextScene();
		} else if(frame >= 50) {
			splashImage = null;
			changeState(26);
		}
		System.gc();
	}
	
	/**
	 * Three cards of 50 frames each, at least 3.8 seconds apiece at 76 ms per frame, and then
	 * state 23.
	 */
	private static void drawSplash() {
		graphics.setClip(0, 0, 240, 320);
		try {
		if(splashImage == null) splashImage = ImageLoader.loadImage("/u.png");
		} catch (Exception e) {e.printStackTrace();}
		
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		if(frame < 50) {
			graphics.drawImage(splashImage, 120, 160, 3);
			secondSprite.drawLabel(graphics, getString(0, 42), 120, 240, 3);
		} else if(frame < 100) {
			secondSprite.drawLabel(graphics, getString(0, 43), 120, 160, 3);
		} else if(frame < 150) {
			secondSprite.drawLabel(graphics, getString(0, 44), 120, 160, 3);
		} else {
			changeState(23);
			splashImage = null;
		}
	}
	
	/**
	 * index picks the image row from sprite 2. The slot in sprite 3 is cleared after titleLogo
	 * takes it, so only the static field keeps that image.
	 */
	private static void loadAssets(int index) {
		try {
			openArchive("/1");
			assetSprite = loadSprite(2);
			assetSprite.loadImages(index, 0, -1, -1);
			menuBackground = assetSprite.frameImages[index][0];
			assetSprite = loadSprite(3);
			assetSprite.loadImages(0, 0, -1, -1);
			titleLogo = assetSprite.frameImages[0][0];
			assetSprite.frameImages[0][0] = null;
			assetSprite = null;
			closeStream();
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * The first menu screen: menu art and logo, a cursor band at y 169, a prompt blinking 5 frames
	 * on and 5 off, and fire opens the main menu.
	 */
	private static void drawIntroScreen() {
		graphics.setClip(0, 0, 240, 320);
		if(menuBackground == null) loadAssets(0);
		graphics.drawImage(menuBackground, 0, 0, 0);
		graphics.drawImage(titleLogo, 120, 15, 17);
		drawCursorAt(169, 0);
		mainSprite.palette = 1;
		if(frame % 10 < 5) mainSprite.drawString(graphics, getString(0, 11), 120, 160, 17);
	    secondSprite.drawLabel(graphics, getString(0, 45), 120, 300, 3);

		if(isKeyPressed(Entity.KEY_FIRE)) changeState(2);
	}
	
	/**
	 * Expects menuBackground to be loaded already by drawIntroScreen. recordsPage pages 0 to 4
	 * wrap around.
	 */
	private static void drawRecordsScreen() {
		graphics.setClip(0, 0, 240, 320);
		int padding = 3;

		graphics.drawImage(menuBackground, 0, 0, 0);
		// 0xb0000000 lays black at alpha 176 over the art to dim it.
		fillPixelRect(graphics, 0, 0, 240, 320, 0xb0000000);
		overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
		
		mainSprite.palette = 1;
		mainSprite.drawString(graphics, getString(0, 7), 240 / 2, 10, 17);
		mainSprite.palette = 0;
		
		// Page 3 shows its heading and then the same score table as pages 0..2, read from offset
		// 48 + 3 * 22 = 114, which is where mode 1 keeps its best score per stage.
		if(recordsPage == 3) {
			mainSprite.drawString(graphics, getString(0, 37), 240 / 2, 72, 3);
		} else if(recordsPage == 4) {
			mainSprite.drawString(graphics, getString(0, 38), 240 / 2, 72, 3);
		} else {
			mainSprite.drawWrappedText(graphics, getString(0, 31 + recordsPage), 240 / 2, 72, 160 / 2 + 77, 3);
		}
		overlaySprite.drawFrame(graphics, 20, frame % overlaySprite.frameCount(20), 15, 70, 0, 0, 0);
		overlaySprite.drawFrame(graphics, 21, frame % overlaySprite.frameCount(21), 225, 70, 0, 0, 0);
		
		if(recordsPage == 4) {
			short time = readShort(saveData, 257);
			// Seconds are shown as m:ss, so 75 gives 1:15 and 65 gives 1:05.
			String text = time / 60 + ":";
			int seconds = time % 60;
			if(seconds < 10) text += "0";
			text += seconds;
			mainSprite.drawString(graphics, getString(0, 75), 3, 150, 20);
			mainSprite.drawString(graphics, text, 240 - padding, 150, 24);
			mainSprite.drawString(graphics, getString(0, 72), 3, 171, 20);
			mainSprite.drawString(graphics, "" + readShort(saveData, 259), 240 - padding, 171, 24);
		} else {
			int offY = 0;
			int offX = 0;
			// Seven rows from selectedRow, which runs 0..4, so row 4 shows stages 5..11.
			for(int i = 0; i < 7; i++) {
				mainSprite.drawString(graphics, menuLabel(2, 0) + " " + (selectedRow + i + 1), 18, 117 + i * 21, 20);
				short amount = readShort(saveData, 48 + recordsPage * 11 * 2 + (selectedRow + i) * 2);
				mainSprite.drawString(graphics, formatNumber(amount), 240 - 18, 117 + i * 21, 24);
			}
			if(selectedRow > 0) overlaySprite.drawFrame(graphics, 22, frame % overlaySprite.frameCount(22), 120, 107, 0, 0, 0); // Up arrow
			if(selectedRow < 4) overlaySprite.drawFrame(graphics, 23, frame % overlaySprite.frameCount(23), 120, 269, 0, 0, 0); // Down arrow
		}
		showMessage(getString(0, 20), "");
		
		if(isKeyPressed(Entity.KEY_UP)) {
			// Up and down do nothing on page 4, which has no list.
			if(selectedRow <= 0 || recordsPage >= 4) return;
			selectedRow--;
		} else if(isKeyPressed(Entity.KEY_DOWN)) {
			if(selectedRow >= 4 || recordsPage >= 4) return;
			selectedRow++;
		} else if(isKeyPressed(Entity.KEY_RIGHT)) {
			recordsPage++;
			if(recordsPage > 4) {
				recordsPage = 0;
				return;
			}
		} else if(isKeyPressed(Entity.KEY_LEFT)) {
			recordsPage--;
			if(recordsPage < 0) {
				recordsPage = 4;
				return;
			}
		} else if(isKeyPressed(131072)) {
			popState();
		}
	}

	private static void drawHelpPages() {
		// Rows wrap at both ends, and string ids run from 50 or 63 plus selectedRow.
		int helpPages = (helpTopic == 0) ? 13 : 8;
		String pageText = getString(0, ((helpTopic == 0) ? 50 : 63) + selectedRow);
		graphics.setClip(0, 0, 240, 320);
		// Reached from the in-game menu (lastState 14), or with no menu art loaded, the page sits
		// on plain black.
		if (lastState == 14 || menuBackground == null) {
			graphics.setColor(0x000000); /* Black background */
			graphics.fillRect(0, 0, 240, 320);
		} else {
			graphics.drawImage(menuBackground, 0, 0, 0);
			fillPixelRect(graphics, 0, 0, 240, 320, 0xb0000000); /* Dim it out */
		}
		overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
		mainSprite.palette = 1;
		mainSprite.drawString(graphics, getString(0, 8), 120, 10, Graphics.TOP | Graphics.HCENTER);

		int textLines = secondSprite.lineCount(pageText, 230);
		// The box is centred on y 160: with 4 lines of height 15 it starts at 160 - 75 / 2 = 123
		// and is 4 * 15 + 31 = 91 pixels tall.
		int boxY = 160 - (textLines + 1) * secondSprite.lineHeight() / 2;
		int boxH = textLines * secondSprite.lineHeight() + 31;
		fillPixelRect(graphics, 0, boxY - 5, 240, boxH, 0x80000000);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY - 7, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY - 6, 240, 1);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY + 13, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY + 14, 240, 1);
		graphics.setColor(0x4dd3ea);
		graphics.fillRect(0, boxY + boxH - 6, 240, 1);
		graphics.setColor(0x3274c2);
		graphics.fillRect(0, boxY + boxH - 5, 240, 1);
		// Heading one pixel above the top line, then the body 22 pixels below it.
		boxY--;
		secondSprite.palette = 1;
		secondSprite.drawLabel(graphics, getString(0, (helpTopic == 0) ? 48 : 49), 120, boxY,
				Graphics.TOP | Graphics.HCENTER);
		boxY += 22;
		secondSprite.palette = 0;
		secondSprite.drawWrappedText(graphics, pageText, 120, boxY, 230, Graphics.TOP | Graphics.HCENTER);
		secondSprite.drawLabel(graphics, (selectedRow + 1) + "/" + helpPages,
				120, 271, Graphics.TOP | Graphics.HCENTER);
		overlaySprite.drawFrame(graphics, 20, frame % overlaySprite.frameCount(20),
				88, 275, 0, 0, 0);
		overlaySprite.drawFrame(graphics, 21, frame % overlaySprite.frameCount(21),
				152, 275, 0, 0, 0);
		showMessage(getString(0, 20), "");
		if (isKeyPressed(0x20000)) {
			popState();
		} else if (isKeyPressed(Entity.KEY_LEFT)) {
			selectedRow--;
			if (selectedRow < 0) selectedRow = helpPages - 1;
		} else if (isKeyPressed(Entity.KEY_RIGHT)) {
			selectedRow++;
			if (selectedRow >= helpPages) selectedRow = 0;
		}
	}

	private static void drawHelpScreen() {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0); /* Black background */
		graphics.fillRect(0, 0, 240, 320);
		mainSprite.drawLabel(graphics, getString(0, 71), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
		showMessage("", getString(0, 19));
		// 0x50020 combines the bits of key codes -6, -5 and 53 in keyToFlag; any of them leaves
		// for the main menu.
		if (isKeyPressed(0x50020)) changeState(2);
	}

	/**
	 * In-game menu (state 14). It takes the same key combos as the main menu, and combo 2 also
	 * toggles debugKeys.
	 */
	private static void handleOptions() {
		int keys = checkCheatKey();
		if (keys == 0) {
			framesLoaded = !framesLoaded;
		} else if (keys == 1) {
			Entity.cheatMode = !Entity.cheatMode;
		} else if (keys == 2) {
			debugKeys = !debugKeys;
		}
		// Redraws only while frame is 1. Any key input resets it after this frame's draw.
		if (frame == 1) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0); /* Black background */
			graphics.fillRect(0, 0, 240, 320);
			overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);
			mainSprite.palette = 0;
			drawMenu(currentMenu, 120);
			if (confirmOpen) drawConfirmBox();
		}

		if (hasKeyInput()) {
			frame = 0;
		}

		if (!confirmOpen) {
			// Cursor movement waits while the confirm box is open.
			moveSelection(menuItems[currentMenu].length);
		}

		handleInput(currentMenu);
	}

	/**
	 * Builds drawList each frame from living objects or those flagged 0x10 or 0x100, from pending
	 * script actors while scripts run, and from the player unless flag 0x80 hides it. It then
	 * draws them and adds the kind 65 markers, the aiming line, the fade overlay, health bars and
	 * the banner bar in that order, so later parts sit on top.
	 */
	private static void renderEntities() {
		setClip(0, 0, 240, 320);
		/* Rebuild the sorted draw list */
		drawCount = 0;
		for (int i = 0; i < objectCount; i++) {
			Entity e;
			if (objects[i] != null
					&& ((e = objects[i]).isAlive() || (e.flags & 0x10) != 0 || (e.flags & 0x100) != 0)) {
				insertEntity(e);
			}
		}
		if (hasRunningScripts()) {
			for (int i = 0; i < pendingCount; i++) {
				Entity e;
				if ((pending[i] != null) && (e = pending[i]).isAlive()
						&& ((e.flags & 0x80) == 0)) {
					insertEntity(e);
				}
			}
		}
		if ((player.flags & 0x80) == 0) {
			insertEntity(player);
		}

		for (int i = 0; i < drawCount; i++) {
			// While fading, only entries with sortOrder above -1 are drawn here. The loop after the
			// overlay covers the rest, and the player and kinds 27, 53 and 34 are drawn a second time in
			// the same frame.
			if ((!fadeOn) || (drawList[i].sortOrder > -1)) {
				Entity e = drawList[i];
				e.drawInStage();
				if ((e.child != null) && e.child.isAlive() && ((e.child.flags & 0x80) == 0)) {
					e.child.drawInStage();
				}
			}
		}

		Entity whichPlayer = player;
		if (Entity.rightPlayerActive) whichPlayer = companion;
		// Kind 65 owners that are not alive and lie below the active character draw frame 44 of
		// sheet 6 at y 300 while the character is within their stacked height above them; that
		// height is frame 3's, plus frame 2's times segments, plus frame 4's.
		for (int i = 0; i < objectCount; i++) {
			if ((objects[i] != null) && (objects[i].kind == 65)
					&& (objects[i].owner == objects[i]) && (objects[i].variant != -1)
					&& (whichPlayer.posY < objects[i].posY)) {
				if (!objects[i].isAlive()) {
					int bounds[] = new int[4];
					objects[i].sprite.getBounds(bounds, 3, 0, 0, 0, 0, 0);
					int barHeight = 0;
					barHeight += bounds[3] - bounds[1];
					objects[i].sprite.getBounds(bounds, 2, 0, 0, 0, 0, 0);
					barHeight += (bounds[3] - bounds[1]) * objects[i].segments;
					objects[i].sprite.getBounds(bounds, 4, 0, 0, 0, 0, 0);
					barHeight += bounds[3] - bounds[1];

					if (whichPlayer.posY > objects[i].posY - barHeight) {
						sprites[6].drawFrame(graphics, 44, objects[i].variant, objects[i].posX - scrollX, 300, 0, 0, 0);
					}
				}
			}
		}
		/* Aiming line with dots along its arc */
		if ((companion != null) && (companion.state >= 46) && (companion.state <= 50)) {
			graphics.setColor(0xffffff);
			graphics.drawLine(
					Entity.lineX1 - scrollX, Entity.lineY1 - scrollY, Entity.lineX2 - scrollX, Entity.lineY2 - scrollY);
			// Dots run from 8 pixels past the start toward lineX2, 16 pixels apart, in whichever
			// direction the line goes.
			boolean drawLeftToRight = Entity.lineX2 - Entity.lineX1 > 0;
			for (int x = Entity.lineX1 + ((drawLeftToRight) ? 8 : -8);
					(drawLeftToRight && (x < Entity.lineX2))
							|| ((!drawLeftToRight) && (x > Entity.lineX2));
					x += (drawLeftToRight) ? 16 : -16) {
				int y;
				// Each dot's y offset is dx * cos / sin of the aim angle, computed doubled and
				// then rounded half away from zero; for example dx 8 at 45 degrees gives 16 and
				// then 8.
				if ((y = 2 * (x - Entity.lineX1) * cos(Entity.aimAngle) / sin(Entity.aimAngle)
								* (drawLeftToRight ? 1 : -1))
						>= 0) {
					y = (y + 1) / 2; /* positive */
				} else {
					y = (y - 1) / 2; /* negative */
				}

				int laserY = Entity.lineY1 - y;
				companion.sprite.drawFrame(graphics, 53, Entity.animIndex, x - scrollX, laserY - scrollY, 0, 0, 0);
			}
			// Entity.animIndex advances once per frame and is shared by every dot, so all dots
			// show the same animation frame.
			Entity.animIndex++;
			if (Entity.animIndex >= companion.sprite.frameCount(53)) {
				Entity.animIndex = 0;
			}
		}

		/* Fade screen */
		if (Entity.fadeTimer > 0) {
			Entity.fadeTimer--;
			// startFade is called only on the tick that brings fadeTimer to zero, and only while
			// the fade is held fully opaque (offset 0).
			if ((Entity.fadeTimer == 0) && fadeOn && (fadeOffset == 0)) {
				startFade(10, 1, 0);
			}
		}
		if (fadeOn) {
			// Positive fadeOffset counts down, so alpha rises; negative counts up, so alpha
			// falls. Example: offset 5 gives 5*255/10 = 127, giving 0x7F000000 | fadeColor.
			// fadeColor is the RGB part and has to fit in the low 24 bits.
			int overlayColor = ((fadeOffset >= 0) ? 10 - fadeOffset : -fadeOffset);
			overlayColor = overlayColor * 0xff / 10;
			/* Alpha in the top byte, colour below */
			overlayColor = (overlayColor * 0x1000000) | fadeColor;
			fillPixelRect(graphics, 0, 0, 240, 320, overlayColor);
			if (fadeOffset > 0) {
				fadeOffset--;
			} else if (fadeOffset < 0) {
				fadeOffset++;
				if (fadeOffset == 0) fadeOn = false;
			}
			/* Redraw some entities above the fade */
			for (int i = 0; i < drawCount; i++) {
				// The skip test keeps this pass to the entries the first pass left out plus the
				// player and kinds 27, 53 and 34.
				if ((drawList[i].sortOrder > -1) && (drawList[i] != player)
						&& (drawList[i].kind != 27) && (drawList[i].kind != 53)
						&& (drawList[i].kind != 34)) {
					continue;
				}

				Entity e = drawList[i];
				e.drawInStage();
				if ((e.child != null) && e.child.isAlive() && ((e.child.flags & 0x80) == 0)) {
					e.child.drawInStage();
				}
			}
		}

		/* Draw object health bars */
		for (int i = 0; i < objectCount; i++) {
			Entity e;
			if ((e = objects[i]) != null) {
				// Bars go to live active kinds 27, 53, 61 and 72, to kind 34 variant 1 and kind 46
				// variant 5, and during a boss fight also to kind 34 variant 0 and to variant 1
				// while its timer runs; drawHealthBar then returns without drawing for kinds 27
				// and 53.
				if (((e.kind == 27) || (e.kind == 53)
							|| ((e.kind == 34) && (e.variant == 1))
							|| ((e.kind == 46) && (e.variant == 5))
							|| (e.kind == 61) || (e.kind == 72))
						&& e.active && (e.hp > 0)) {
					drawHealthBar(e);
				} else if ((e.kind == 34) && (e.variant == 0) && (bossFight > 0) && (e.hp > 0)) {
					drawHealthBar(e);
				} else if ((e.kind == 34) && (e.variant == 1) && (bossFight > 0) && (e.hp > 0) &&
									(e.timer > 0)) {
					drawHealthBar(e);
				}
			}
		}

		// The banner bar is 40 pixels wide, centred between player and target 22 pixels above the
		// target's box, or above the carrier or the player when there is no target; bannerTime
		// above 39 shows a full bar because drawScrollBar caps it.
		if ((Entity.bannerTime > 0) && !hasRunningScripts()) {
			int barx;
			int bary;
			if (Entity.targetEntity != null) {
				barx = (player.posX + Entity.targetEntity.posX) / 2;
				bary = Entity.targetEntity.box[1] - 22;
				if (Entity.targetEntity.kind == 46) {
					barx = (player.box[0] + player.box[2]) / 2;
					bary = player.box[1] - 22;
				}
			} else if (player.carrier != null) {
				barx = player.carrier.posX;
				bary = player.carrier.box[1] - 22;
			} else {
				barx = player.posX;
				bary = player.box[1] - 22;
			}
			drawScrollBar(graphics, barx - scrollX, bary - scrollY, 40, Entity.bannerTime, 0);
		}
	}

	/* Insert into the draw list, ordered by depth or by sort order depending on the stage type */
	private static void insertEntity(Entity objectToAdd) {
		int i;
		for (i = 0; i < drawCount; i++) {
			if (levelTypes[stage] == 4) {
				// On type 4 a kind 41 in state 3 or above goes before everything already listed;
				// other entries go before the first one at equal or greater depth, except that
				// kinds 37 and 61 pass over kind 41 entries in state 3 or above.
				if ((objectToAdd.kind == 41) && (objectToAdd.state >= 3)) break;
				else if (drawList[i].depth >= objectToAdd.depth
							&& (((objectToAdd.kind != 37) && (objectToAdd.kind != 61))
									|| (drawList[i].kind != 41)
									|| (drawList[i].state < 3))) {
						break;
				}
			} else {
				// The strict > places a new entry after every entry with the same sortOrder, so
				// equal orders keep the order of insertion.
				if (drawList[i].sortOrder > objectToAdd.sortOrder) break;
			}
		}
		/* Shift others up */
		for (int c = drawCount; c > i; c--) {
			drawList[c] = drawList[c - 1];
		}
		/* Add this object */
		drawList[i] = objectToAdd;
		drawCount++;
	}

	/**
	 * Picks targets and then updates the actors. The target is re-picked unless it is a kind 34 or
	 * a kind 46 variant 2, or unless there is one and the player is in state 124, 125 or 126.
	 * Entity.targetEntity becomes the nearest living kind 27 or 53 in range between 20 above and
	 * 100 below the player, and Entity.focusEntity the first living kind 38, except on type 4
	 * stages.
	 */
	private static void updateTargets() {
		if
			(((Entity.targetEntity == null)
				|| (!((Entity.targetEntity.kind == 46) && (Entity.targetEntity.variant == 2))
					&& (Entity.targetEntity.kind != 34)))
				&& ((Entity.targetEntity == null)
					|| ((player.state != 124) && (player.state != 125)
						&& (player.state != 126)))) {
			Entity.targetEntity = null;
			Entity.focusEntity = null;
			for (int i = 0; (i < objectCount); i++) {
				if (((Entity.focusEntity == null) & (levelTypes[stage] != 4))
					&& (objects[i] != null) && (objects[i].kind == 38)
						&& objects[i].isAlive()) {
					Entity.focusEntity = objects[i];
				}
				if ((objects[i] != null) && ((objects[i].kind == 27) || (objects[i].kind == 53))
						&& objects[i].isAlive()
						&& (objects[i].posY < player.posY + 100)
						&& (objects[i].posY > player.posY - 20)
						&& objects[i].isInRange()) {
					/* Keep the nearest one */
					if (Entity.targetEntity == null) {
						Entity.targetEntity = objects[i];
					} else {
						Entity.targetEntity.updateDistance();
						objects[i].updateDistance();
						if (objects[i].distance < Entity.targetEntity.distance) {
							Entity.targetEntity = objects[i];
						}
					}
				}
			}
		}

		player.update();
		if (player.carrier != null) player.carrier.update();
		if (player.child != null) player.child.update();
		for (int i = 0; i < objectCount; i++) {
			// An object runs when it has no flag 0x100 and has either been hit fewer than twice
			// without flag 0x20 or carries flag 0x10; kind 15 runs in every case, and kind 46
			// variant 5 runs until its third hit.
			if ((objects[i] != null)
						&& ((objects[i].flags & 0x100) == 0)
						&& (((objects[i].hitCount < 2) && ((objects[i].flags & 0x20) == 0))
								|| ((objects[i].flags & 0x10) != 0))
					|| (objects[i] != null) && (objects[i].kind == 15)
					|| (objects[i] != null) && (objects[i].kind == 46)
							&& (objects[i].variant == 5) && (objects[i].hitCount < 3)) {
				objects[i].update();
				if ((objects[i] != null) && (objects[i].child != null)) {
					objects[i].child.update();
				}
			}
		}
	}

	/**
	 * Used while full updates are held back (debugMode, switch intro or type4Phase 1) and while a
	 * skipped cutscene is run through. It updates only the listed kinds, so most actors stay
	 * still, and Entity.clearDead then drops the removed ones.
	 */
	private static void updateEntities() {
		for (int i = 0; (i < objectCount); i++) {
			if ((objects[i] != null)
						&& ((objects[i].flags & 0x100) == 0)
						&& (((objects[i].hitCount < 2) && ((objects[i].flags & 0x20) == 0))
								|| ((objects[i].flags & 0x10) != 0))) {
				if ((objects[i].kind == 30)
						|| (objects[i].kind == 47)
						|| (objects[i].kind == 50)
						|| (objects[i].kind == 55)
						|| (objects[i].kind == 56)
						|| (objects[i].kind == 65)
						|| (objects[i].kind == 66)
						|| ((objects[i].kind == 2)
								&& (objects[i].carrier != null)
								&& (objects[i].carrier.kind == 65))
						|| (objects[i].kind == 29)
						|| (objects[i].kind == 57)
						|| (objects[i].kind == 3)
						|| ((objects[i].kind == 68) && (objects[i].state == 5))
						|| (objects[i].kind == 53)
							&& ((objects[i].state == 26)
									|| (objects[i].state == 12)
									|| (objects[i].state == 19)
									|| (objects[i].state == 20)
									|| (objects[i].state == 21)
									|| (objects[i].state == 27))
						|| ((objects[i].kind == 46) && (objects[i].variant == 7))) {
					if ((objects[i].kind == 65) && cutsceneSkipped) {
						continue;
					}
					objects[i].update();
				}
				// A kind 53 in one of the listed states with hp at or below 0 has update() run
				// twice in this pass.
				if ((objects[i] != null) &&
							(((objects[i].kind == 53) || (objects[i].kind == 27))
										&& (objects[i].hp <= 0)
									|| (objects[i].kind == 75))) {
					objects[i].update();
				}
			}
		}
		Entity.clearDead();
	}

	/**
	 * One gameplay frame. It counts enemies, runs scripts, updates actors (all of them, or only
	 * the scripted subset while scripts or the switch intro hold the game), runs a skipped
	 * cutscene to its end, moves the camera and draws, then handles the exit walk and the in-game
	 * menu key. An exception is printed and ends only this frame.
	 */
	private static void updateGame() {
		try {
			// 0x800 is the bit keyToFlag gives key code 42; it works only while debugKeys is set.
			if (debugKeys && isKeyPressed(0x800)) {
				if ((boss != null) && boss.isAlive()) {
					Entity.pulseIndex++;
					if (Entity.pulseIndex > 2) {
						Entity.pulseIndex = 0;
					}
				} else {
					Entity.showHitbox = !Entity.showHitbox;
				}
			}
			// activeCount is reused as the number of active kind 27 and 34 entities with hp above 0.
			activeCount = 0;
			stealthed = false;
			for (int i = 0; (i < objectCount); i++) {
				Entity e;
				if ((e = objects[i]) != null) {
					// Any stealthed object seen while the player is in state 93 sets stealthed,
					// and a zero targetId becomes -1.
					if ((e.isStealthed()) && (player.state == 93)) {
						stealthed = true;
						if (e.targetId == 0) e.targetId = -1;
					}
					/* Count active living enemies */
					if (((e.kind == 27) || (e.kind == 34))
									&& e.active && (e.hp > 0)) {
						activeCount++;
					}
				}
			}

			if (playMode == 2) {
				Entity.updateSurvival();
			}
			if (hasRunningScripts()) updateScripts();
			// Full updates need debugMode off, no switch intro and type4Phase other than 1.
			if (!debugMode && (switchTimer == 0) && (type4Phase != 1)) {
				updateTargets();
				Entity.updateAI();
				Entity.frameTick++;
				if ((playMode == 1)
						&& (stats[2] / 1000 > levelTimes[stage])) {
					/* Time's up! */
					changeState(12);
				}
			} else {
				updateEntities();
			}
			Entity.clearDead();
			/* Run all scripts and wait for them to finish */
			if (cutsceneSkipped) {
				// Scripts and entities are stepped with no drawing until every script has ended,
				// so the scene finishes within this one frame.
				while (hasRunningScripts() && cutsceneSkipped) {
					updateScripts();
					updateEntities();
				}
				cutsceneSkipped = false;
				resetInput();
			}
			updateEnemies();

			updateCamera(cameraFlagLow);

			drawWorld();

			if (type4Phase == 1) {
				drawSnow();
			}

			// During the exit walk the player moves to the map's horizontal centre, halving the
			// gap each frame: a gap of 100 goes 50, 25, 13, 7 and stops at 4, within the 5-pixel
			// tolerance.
			if (exitTimer >= 1) {
				/* Move player to center */
				if (Math.abs(player.posX - mapPixelWidth / 2) > 5) {
					player.posX += (mapPixelWidth / 2 - player.posX) / 2;
				}
				// Once started, exitTimer counts frames. The state change comes when it
				// reaches 50.
				exitTimer++;
				if (exitTimer >= 50) {
					changeState(15);
					return;
				}
			}
			// Opening state 14 is blocked in debug mode, while type4Phase is 1 and during the exit
			// countdown. The level list restarts at the first row.
			if (isKeyPressed(0x40000) && !debugMode && (type4Phase != 1)
					&& (exitTimer < 1)) {
				selectedRow = 0;
				changeState(14);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Puts together a gameplay frame: background and tiles (or the type 4 backdrop), clouds,
	 * entities, banners, projectiles and shots, HUD and mode 1 timer, letterbox, then the script
	 * footer and edge fade on top.
	 */
	private static void drawWorld() {
		Graphics savedGraphics = graphics;
		/* Parallax offset of the background layer */
		backgroundX = -(backgroundWidth - 240) * scrollX / (mapPixelWidth - 240);
		if (levelTypes[stage] == 4) {
			// Type 4 ignores the map width, centres the background and moves it at a third of the
			// scroll speed.
			backgroundX = -(backgroundWidth / 24 * 24) / 2 - scrollX / 3;
		}
		if (levelTypes[stage] != 4) {
			/* Draw background */
			graphics.setClip(0, 0, 240, 320);
			if (backgroundSprite != null) {
				backgroundSprite.drawFrameAt(graphics, 0, true, backgroundX, 0, 0);
			}
			drawMap(scrollX, scrollY);
		}
		drawStageBackdrop();
		graphics = savedGraphics;

		drawClouds();
		renderEntities();
		if (Entity.bossLocked) drawBottomBanner(0);

		if ((Entity.bossPhase == 2) && Entity.rightPlayerActive && (switchTimer == 0)
				&& (player.state == 182)) {
			drawDialogBox(1);
		}

		Entity.updateProjectiles();
		Entity.drawShot();

		/* Level timer */
		if (!hasRunningScripts() || !debugMode) {
			// In state 21 with textMode 2 the HUD is left out as well.
			if ((state != 21) || (textMode != 2)) {
				drawHud();
				if (playMode == 1) {
					// stats[2] is in milliseconds. The label clamps at "00 : 00" once the limit
					// is reached, while time-up in updateGame fires only when the whole seconds
					// exceed the limit. Example: limit 210 fires at 211000.
					int secondsRemaining = levelTimes[stage] - stats[2] / 1000;
					String label = "00 : 00";
					if (secondsRemaining > 0) {
						label = formatTime(secondsRemaining);
					}
					mainSprite.palette = 0;
					mainSprite.drawString(graphics, label, 200, 30, Graphics.HCENTER | Graphics.VCENTER);
				}
			}
		}
		drawLetterbox();

		if (hasRunningScripts() && debugMode) {
			showMessageTimed(getString(0, 22), "", false);
		}
		if (hasRunningScripts()) drawFooter();
		if (edgeFade > 0) {
			drawEdgeFade();
			edgeFade--;
		}
	}

	/**
	 * drawWorld leaves out the HUD, and with it the demo time, while a cutscene runs; the time
	 * stays on screen through this footer.
	 */
	private static void drawFooter() {
		drawBottomBar();
	}

	private static void drawEdgeFade() {
		/* Gradient strips sliding in from the four screen edges */
		if (edgeFadeImage == null) {
			// 6400 is 20 x 320. Each row is the same 20-pixel ramp of one fixed colour whose alpha
			// falls from 255 at x 0 to 13 at x 19, built once and copied down.
			int pixels[] = new int[6400];
			for (int y = 0; y < 320; y++) {
				if (y == 0) {
					for (int x = 0; x < 20; x++) {
						pixels[x + y * 20] = (255 - 255 * x / 20 & 0xff) << 24
								| (197 - 0 * x / 20 & 0xff) << 16
								| (0 - 0 * x / 20 & 0xff) << 8
								| 0 - 0 * x / 20 & 0xff;
					}
				} else {
					System.arraycopy(pixels, 0, pixels, y * 20, 20);
				}
			}
			edgeFadeImage = Image.createRGBImage(pixels, 20, 320, true);
		}
		// Transforms 0, 2, 5 and 7 give left, mirrored right, and rotated top and bottom strips.
		// Strips sit edgeFade-20 in from each edge, so they slide back out as drawWorld decrements
		// edgeFade each frame.
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 320, 0, edgeFade - 20, 0, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 320, 2, 240 - edgeFade, 0, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 240, 5, 0, edgeFade - 20, 0);
		graphics.drawRegion(edgeFadeImage, 0, 0, 20, 240, 7, 0, 320 - edgeFade, 0);
	}

	private static void drawStageBackdrop() {
		if (levelTypes[stage] == 4) {
			Sprite statueSprite = sprites[30];
			sprites[30].scaleY = 100;
			statueSprite.scaleX = 100;
			// Both offsets run from +18 and +12 at x=0 to -18 and -12 at x=mapPixelWidth, so the two
			// layers shift at different rates.
			statueX1 = -18 * (player.posX - mapPixelWidth / 2) / (mapPixelWidth / 2);
			statueX2 = -12 * (player.posX - mapPixelWidth / 2) / (mapPixelWidth / 2);
			// The flat fill and both statue layers cover y 157 down, the same band drawClouds
			// clips to.
			graphics.setColor(0x637475);
			graphics.fillRect(0, 157, 240, 163);
			statueSprite.drawFrame(graphics, 1, statueX1, 157, 0, 0, 0);
			statueSprite.drawFrame(graphics, 2, statueX2, 157, 0, 0, 0);
		}
	}

    /**
     * On type 4 stages two cloud entities are created once and moved back to about 260 pixels
     * above the autoscroll line once their y passes 48 pixels above it.
     */
    private static void drawClouds() {
        if (levelTypes[stage] == 4) {
            if (clouds == null) {
                clouds = new Entity[2];
                for (int idx = 0; idx < clouds.length; idx++) {
                    clouds[idx] = new Entity();
                    clouds[idx].sprite = getSprite(30);
                    clouds[idx].kind = 43;
                    clouds[idx].setAnimation(0);
                    // Starting heights: cloud 0 about 260 pixels above the line and cloud 1 about
                    // 130 above it, each moved up by up to 6 more.
                    clouds[idx].posY = (autoScrollY >> 8) + (-260 + randomRange(-6, 0) - -(260 * idx) / 2);
                    clouds[idx].posX = randomRange(0, mapPixelWidth);
                    clouds[idx].posZ = 260;
                }
            }
            graphics.setClip(0, 157, 240, 163);
            for (int idx = 0; idx < clouds.length; idx++) {
                if (clouds[idx].posY > (autoScrollY >> 8) - 48) {
                    clouds[idx].posY = (autoScrollY >> 8) + (-260) + randomRange(-6, 0);
                    clouds[idx].posX = randomRange(0, mapPixelWidth / 2);
                    clouds[idx].posZ = 260;
                }
                clouds[idx].draw(scrollX, scrollY);
                // repeat narrow clouds across the screen width
                if (clouds[idx].width < 300) {
                    int baseX = clouds[idx].posX;
                    for (int step = 1; step < (300 / clouds[idx].width) + 1; step++) {
                        clouds[idx].posX = baseX + 240 * step;
                        clouds[idx].draw(scrollX, scrollY);
                        clouds[idx].posX = baseX + -240 * step;
                        clouds[idx].draw(scrollX, scrollY);
                    }
                    clouds[idx].posX = baseX;
                }
            }
        }
    }

    /**
     * On type 4 stages, twenty kind 41 entities start stacked upward from the player 24..71 pixels
     * apart, each placed off screen either left (x -144..-1) or right (x 288..431), and are added
     * to objects so they update and draw like the rest.
     */
    private static void updateEnemies() {
        if (levelTypes[stage] == 4) {
            if (flyingEnemies == null) {
                flyingEnemies = new Entity[20];
                int y = player.posY;
                for (int idx = 0; idx < flyingEnemies.length; idx++) {
                    y -= randomRange(24, 72);

                    flyingEnemies[idx] = new Entity();
                    flyingEnemies[idx].targetIndex = -1;
                    flyingEnemies[idx].state = 0;
                    flyingEnemies[idx].kind = 41;
                    flyingEnemies[idx].sprite = getSprite(28);
                    flyingEnemies[idx].setAnimation(randomRange(6, 8));
                    flyingEnemies[idx].speed = 0;
                    if (randomRange(0, 2) == 0) {
                        flyingEnemies[idx].posX = randomRange(-144, 0);
                    } else {
                        flyingEnemies[idx].posX = randomRange(288, 432);
                    }

                    flyingEnemies[idx].posZ = 260;
                    flyingEnemies[idx].posY = y;

                    addEntity(flyingEnemies[idx]);
                }
            }
            // recycle the first enemy that has scrolled past, placing it above the previous one
            for (int idx = 0; idx < flyingEnemies.length; idx++) {
                // The break means at most one enemy is recycled per frame, stacked above the one
                // before it in the array.
                if (flyingEnemies[idx].posY > (autoScrollY >> 8) - 48) {
                    int prev = idx - 1;
                    if (prev < 0) {
                        prev = flyingEnemies.length - 1;
                    }

                    flyingEnemies[idx].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0) {
                        flyingEnemies[idx].posX = randomRange(-144, 0);
                    } else {
                        flyingEnemies[idx].posX = randomRange(288, 432);
                    }
                    flyingEnemies[idx].posY = flyingEnemies[prev].posY - randomRange(24, 72);
                    break;
                }
            }
        }
    }

    /**
     * Adds one to a counter of stats, for example stats[1] on each checkpoint restore.
     */
    public static void incrementStat(int index) {
        stats[index]++;
    }

    private static void resetStats() {
        for (int idx = 0; idx < 5; idx++) {
            stats[idx] = 0;
        }
    }

    /**
     * Frame 1 tears the level down and updates the save records; every frame then draws the
     * results, revealing one row every 10 frames, and handles continue or back.
     */
    private static void updateResults() {
        if (frame == 1) {
            resetGame();
            // Base plus both counters times the multiplier, plus a time bonus. On difficulty 0
            // with stats[0] = 10, stats[3] = 4 and 150 s, that is 200 + 500 + 200 + 150 =
            // 1050. The drawn total further down adds the same terms, so it matches once every row
            // is shown.
            int score = baseScores[difficulty] + stats[0] * scoreMultipliers[difficulty]
                    + stats[3] * scoreMultipliers[difficulty];
            int secs = stats[2] / 1000;
            int timeBonus = 0;
            if (secs < 180) {
                timeBonus = bonusUnder180[difficulty];
            } else if (secs < 300) {
                timeBonus = bonusUnder300[difficulty];
            } else if (secs < 600) {
                timeBonus = bonusUnder600[difficulty];
            }
            score += timeBonus;

            int idx;
            // Mode 2 keeps its longest survival time and most coins at offsets 257 and 259, each
            // improved on its own.
            if (playMode == 2) {
                short savedSecs = 0;
                short savedCoins = 0;

                savedSecs = readShort(saveData, 257);
                savedCoins = readShort(saveData, 259);

                int secsValue = stats[2] / 1000;
                int coinsValue = stats[0];

                if (secsValue > savedSecs) {
                    writeShort(saveData, 257, (short) secsValue);
                }
                if (coinsValue > savedCoins) {
                    writeShort(saveData, 259, (short) coinsValue);
                }
                saveRecords(true);
            } else if (playMode == 1) {
                // Mode 1 keeps the best score at 114 + 2 * stage and the fastest time at 147 + 2 *
                // stage, where 0 means no time yet; the time counted is capped at the stage limit.
                idx = 114 + stage * 2;
                if (score > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) score);
                }
                int secsValue = stats[2] / 1000;
                if (secsValue > levelTimes[stage]) {
                    secsValue = levelTimes[stage];
                }

                idx = 147 + stage * 2;

                short bestSecs;
                bestSecs = readShort(saveData, idx);
                if ((bestSecs == 0) || secsValue < bestSecs) {
                    writeShort(saveData, idx, (short) secsValue);
                }
                saveRecords(true);
            } else {
                idx = 48 + difficulty * 11 * 2 + stage * 2;
                if (score > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) score);
                }

                // The level's coin total is stored every time, so later percentages can be
                // computed against it.
                writeShort(saveData, 169 + stage * 2, (short) Entity.totalCoins);
                idx = 191 + difficulty * 11 * 2 + stage * 2;
                int bestCoins;
                if ((bestCoins = stats[3]) > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) bestCoins);
                }

                // 80% coin collection marks the stage in byte 136 + stage, and that flag is what
                // opens it in mode 1 stage select. Integer division means 8 of 10 gives 80 and
                // passes, while 7 of 9 gives 77 and fails. A stage without coins counts as
                // collected.
                if (Entity.totalCoins == 0 || (bestCoins * 100 / Entity.totalCoins) >= 80) {
                    writeByte(saveData, 136 + stage, 1);
                }
                // alpha and beta are stored so the next load of this difficulty and stage starts
                // from them.
                writeByte(saveData, 12 + difficulty, (byte) alpha);
                writeByte(saveData, 15 + difficulty * 11 + stage, (byte) beta);

                // The stage advances on frame 1, so the rest of this screen and the continue key
                // already see the next stage.
                ++stage;

                // Bytes 3 and 9 + difficulty record where the campaign continues; 6 + difficulty
                // keeps the furthest stage reached, which sets how many rows the stage list shows.
                writeByte(saveData, 3, difficulty);
                writeByte(saveData, 9 + difficulty, stage);
                if (readByte(saveData, 6 + difficulty) < stage) {
                    writeByte(saveData, 6 + difficulty, stage);
                }
                // Finishing the last stage on difficulty 0 sets byte 4 and on difficulty 1 sets
                // byte 5; those bytes unlock difficulties 1 and 2 in the menu.
                if (stage >= 11) {
                    if (difficulty == 0) {
                        writeByte(saveData, 4, 1);
                    } else if (difficulty == 1) {
                        writeByte(saveData, 5, 1);
                    } 
                }
                saveRecords(true);
            }
        }

        if (menuBackground == null) {
            loadAssets(0);
        }
        graphics.drawImage(menuBackground, 0, 0, 0);
        fillPixelRect(graphics, 0, 0, 240, 320, 0xB0000000);
        overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        if (playMode == 2) {
            mainSprite.palette = 0;
            int score = 0;
            int coinsTotal = stats[0];

            // The mode 2 total is 50 per coin plus 10 per second, so 12 coins and 95 seconds give
            // 600 + 950 = 1550.
            if (frame > 0) {
                mainSprite.drawString(graphics, getString(0, 72), 15, 120, Graphics.LEFT | Graphics.VCENTER);
                mainSprite.drawString(graphics, "" + coinsTotal, 225, 120, Graphics.RIGHT | Graphics.VCENTER);
                score = 0 + coinsTotal * scoreMultipliers[0];
            }

            if (frame > 10) {
                mainSprite.drawString(graphics, getString(0, 75), 15, 140, Graphics.LEFT | Graphics.VCENTER);

                int secs = stats[2] / 1000;
                String text = secs / 60 + ":";
                int rest = secs % 60;
                if (rest < 10) {
                    text += "0";
                }
                mainSprite.drawString(graphics, text + rest, 226, 140, Graphics.RIGHT | Graphics.VCENTER);

                score += secs * 10;
            }

            mainSprite.drawString(graphics, getString(0, 77), 15, 200, Graphics.LEFT | Graphics.VCENTER);
            mainSprite.drawString(graphics, "" + formatNumber((long) score), 225, 200, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            mainSprite.palette = 0;

            for (int idx = 0; idx < 4; idx++) {
                if (frame > 10 * idx) {
                    mainSprite.drawString(graphics, getString(0, 72 + idx), 15, 20 * idx + 100, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            int score = baseScores[difficulty];

            int coinsTotal = stats[0];
            if (frame > 0) {
                mainSprite.drawString(graphics, "" + coinsTotal, 225, 20 * 0 + 100, Graphics.RIGHT | Graphics.VCENTER);
                score += coinsTotal * scoreMultipliers[difficulty];
            }

            // stats[1] is listed but adds nothing to the total.
            if (frame > 10) {
                mainSprite.drawString(graphics, "" + stats[1], 225, 20 * 1 + 100, Graphics.RIGHT | Graphics.VCENTER);
            }

            if (frame > 20) {
                int coinsCount = stats[3];
                mainSprite.drawString(graphics, "" + coinsCount + "/" + Entity.totalCoins, 225, 20 * 2 + 100,
                        Graphics.RIGHT | Graphics.VCENTER);
                score += coinsCount * scoreMultipliers[difficulty];
            }

            if (frame > 30) {
                int secs = stats[2] / 1000;
                int bonus = 0;
                if (secs < 180) {
                    bonus = bonusUnder180[difficulty];
                } else if (secs < 300) {
                    bonus = bonusUnder300[difficulty];
                } else if (secs < 600) {
                    bonus = bonusUnder600[difficulty];
                }

                String text = secs / 60 + ":";
                int rest = secs % 60;
                if (rest < 10) {
                    text += "0";
                }
                mainSprite.drawString(graphics, text + rest, 226, 20 * 3 + 100, Graphics.RIGHT | Graphics.VCENTER);
                score += bonus;
            }

            mainSprite.drawString(graphics, getString(0, 77), 15, 220, Graphics.LEFT | Graphics.VCENTER);
            mainSprite.drawString(graphics, "" + formatNumber((long) score), 225, 220, Graphics.RIGHT | Graphics.VCENTER);
        }

        // Mode 1, mode 2 and a finished campaign show one label; a campaign with stages left shows
        // a second label for continuing.
        if (playMode == 1 || playMode == 2 || (playMode == 0 && stage >= 11)) {
            showMessage(getString(0, 78), "");
        } else {
            showMessage(getString(0, 78), getString(0, 19));
        }

        if (playMode == 1 || playMode == 2) {
            if (isKeyPressed(131072)) {
                changeState(2);
                return;
            }
        } else {
            // 327712 (codes -6, -5 and 53) continues to the next stage only while stages remain.
            if (isKeyPressed(327712)) {
                if (stage < 11) {
                    changeState(9);
                    return;
                }
            } else if (isKeyPressed(131072)) {
                selectedRow = 0;
                changeState(2);
            }
        }
    }

    /**
     * Fills a two-pixel bar across the screen at y 280 and prints the percentage; 12 of 50 fills
     * 57 pixels and shows 24%.
     */
    private static void drawProgressBar(int current, int total) {
        graphics.setClip(0, 280, 240, 40);

        graphics.setColor(0x484848);
        graphics.fillRect(0, 280, 240, 2);

        if (current > 0) {
            graphics.setColor(0xFF0000);
            graphics.fillRect(0, 280, current * 240 / total, 2);
        }

        mainSprite.drawString(graphics, "" + (current * 100 / total) + "%", 120, 290, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Level intro drawn each frame of the loading. Frames up to 96 show progress, and frames
     * 99..110 run a sprite in from x 270 to 133 (on type 4 a sprite rises from y 340 to 249). From
     * frame 111 the sprite idles at the centre and the prompt blinks.
     */
    private static void drawLevelTitle() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        if (frame <= 96) {
            drawProgressBar(frame, 96);
        } else {
            if (frame > 111 && frame % 10 < 5) {
                mainSprite.drawString(graphics, getString(0, 11), 120, 290, Graphics.HCENTER | Graphics.TOP);
            }
        }

        graphics.setClip(0, 0, 240, 320);

        if (frame < 99) {
            titleAnim = -1;
            titleAnimFrame = 0;
            titleAnimTick = 0;
        } else if (frame < 111) {
            if (levelTypes[stage] == 4) {
                int y = 340 - 100 * (frame - 99) / 12;
                if (titleAnim == -1 || titleAnimFrame >= sprites[24].frameCount(titleAnim)) {
                    titleAnim = 0;
                    titleAnimFrame = 0;
                    titleAnimTick = 0;
                }
                sprites[24].drawFrame(graphics, titleAnim, titleAnimFrame, 120, y, 0, 0, 0);

                titleAnimTick++;
                if (titleAnimTick >= sprites[24].frameDuration(titleAnim, titleAnimFrame)) {
                    titleAnimFrame++;
                    titleAnimTick = 0;
                }
            } else {
                int x = 270 - 150 * (frame - 99) / 12;

                if (titleAnim == -1 || titleAnimFrame >= sprites[0].frameCount(titleAnim)) {
                    titleAnim = 2;
                    titleAnimFrame = 0;
                    titleAnimTick = 0;
                }
                sprites[0].drawFrame(graphics, titleAnim, titleAnimFrame, x, 280, 1, 0, 0);

                titleAnimTick++;
                if (titleAnimTick >= sprites[0].frameDuration(titleAnim, titleAnimFrame)) {
                    titleAnimFrame++;
                    titleAnimTick = 0;
                }
                if (frame == 110) {
                    titleAnim = -1;
                    titleAnimFrame = 0;
                    titleAnimTick = 0;
                }
            }
        } else {
            if (levelTypes[stage] == 4) {
                if (titleAnim == -1 || titleAnimFrame >= sprites[24].frameCount(titleAnim)) {
                    titleAnim = 0;
                    titleAnimFrame = 0;
                    titleAnimTick = 0;
                }
                sprites[24].drawFrame(graphics, titleAnim, titleAnimFrame, 120, 240, 0, 0, 0);

                titleAnimTick++;
                if (titleAnimTick >= sprites[24].frameDuration(titleAnim, titleAnimFrame)) {
                    titleAnimFrame++;
                    titleAnimTick = 0;
                }
            } else {
                if (titleAnim == -1 || titleAnimFrame >= sprites[0].frameCount(titleAnim)) {
                    // 0x00a0 plus 0..2 picks one of three idle animations at random each time the
                    // last one ends.
                    titleAnim = 0x00a0 + randomRange(0, 3);
                    titleAnimFrame = 0;
                    titleAnimTick = 0;
                }
                sprites[0].drawFrame(graphics, titleAnim, titleAnimFrame, 120, 280, 1, 0, 0);

                titleAnimTick++;
                if (titleAnimTick >= sprites[0].frameDuration(titleAnim, titleAnimFrame)) {
                    titleAnimFrame++;
                    titleAnimTick = 0;
                }
            }
        }

        if (playMode == 2) {
            mainSprite.palette = 0;
            mainSprite.drawString(graphics, getString(0, 38), 120, 13, Graphics.HCENTER | Graphics.TOP);

            graphics.setClip(0, 105, 240, 95);
            secondSprite.palette = 0;

            String text = getString(2, 22);

            // The value returned by drawText is compared with 95; when larger, the text scrolls
            // one pixel per frame once loading is done and starts over after scrolling past its
            // height plus the 95-pixel box.
            int width = secondSprite.drawText(graphics, text, 120, 200 - descriptionScroll, 230, -1, -1, Graphics.HCENTER
                    | Graphics.TOP, 0);
            if (frame > 96) {
                if (width > 95) {
                    descriptionScroll++;
                }
            }
            if (descriptionScroll > secondSprite.textHeight(text, 230) + 95) {
                descriptionScroll = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            mainSprite.palette = 0;
            mainSprite.drawString(graphics, "" + getString(0, 12) + " " + (stage + 1), 120, 3, Graphics.HCENTER
                    | Graphics.TOP);
            // Table 2 holds level names at 0..10, descriptions at 11..21 and the mode 2
            // description at 22.
            mainSprite.drawString(graphics, getString(2, 0 + stage), 120, 23, Graphics.HCENTER | Graphics.TOP);

            if (playMode == 0) {
                secondSprite.palette = 1;
                // When language is "FR", a space is put before the colon.
                secondSprite.drawString(graphics, getString(0, 81) + (language.equals("FR") == true ? " " : "")
                        + ":", 15, 62, Graphics.LEFT | Graphics.TOP);
                secondSprite.palette = 0;
                secondSprite.drawString(graphics,
                        getString(0, 31 + difficulty),
                        225, 62, Graphics.RIGHT | Graphics.TOP);
            }

            graphics.setClip(0, 105, 240, 95);
            secondSprite.palette = 0;

            String text = getString(2, 11 + stage);

            // scroll the level description when it is taller than the text box
            int width = secondSprite.drawText(graphics, text, 120, 200 - descriptionScroll, 230, -1, -1, Graphics.HCENTER
                    | Graphics.TOP, 0);
            if (frame > 96) {
                if (width > 95) {
                    descriptionScroll++;
                }
            }
            if (descriptionScroll > secondSprite.textHeight(text, 230) + 95) {
                descriptionScroll = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * One loading step per frame through loadLevelStep(frame). Once it reports done, above frame
     * 95, a fire press after frame 111 resets the round and starts play with a two-frame input
     * delay.
     */
    private static void updateLevelTitle() {
        drawLevelTitle();

        if (loadLevelStep(frame)) {
            if (isKeyPressed(Entity.KEY_FIRE)) {
                if (frame > 111) {
                    // Clearing the checkpoint flag makes a later restore start the level from
                    // scratch.
                    writeShort(Entity.saveData, 0, (short) 0);

                    resetScores();
                    resetRound();
                    resetTimers();
                    resetPlayer();
                    // Each level starts with a fresh letterboxHeight and a zero letterboxTarget.
                    letterboxHeight = 160;
                    letterboxTarget = 0;

                    if (levelTypes[stage] != 4) {
                        int[] bounds = new int[4];
                        // Level width comes from the frame bounds as right minus left. Type 4
                        // stages skip this and keep the earlier backgroundWidth.
                        backgroundSprite.getBounds(bounds, 0, 0, -1, 0, 0, 0);
                        backgroundWidth = bounds[2] - bounds[0];
                    }

                    inputDelay = 2;

                    changeState(8);
                }
            }
        }

        System.gc();
    }

    private static void drawMainMenu() {
        int choice;
        // A combo result of 0 toggles framesLoaded and 1 toggles Entity.cheatMode. Each repeat
        // flips the setting back.
        if ((choice = checkCheatKey()) == 0) {
            framesLoaded = !framesLoaded;
        } else if (choice == 1) {
            Entity.cheatMode = !Entity.cheatMode;
        }
        
        graphics.setClip(0, 0, 240, 320);

        if (menuBackground == null) {
            loadAssets(0);
        }
        graphics.drawImage(menuBackground, 0, 0, 0);
        fillPixelRect(graphics, 0, 0, 240, 320, 0xB0000000);
        overlaySprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        mainSprite.palette = 0;

        drawMenu(currentMenu, 120);

        mainSprite.palette = 0;
        // A locked choice covers the list with a Countdown panel and empty corner labels; the
        // cursor does not move while it shows.
        if (menuChanged) {
            Countdown.drawPanel(graphics, 1, 20, 238, 280, 30, 150, 0xAF2E17, 0, true);
            showMessageTimed("", "", false);
        } else if (confirmOpen) {
            drawConfirmBox();
        } else {
            // The stage list (menu 2) shows stageRows entries. Every other menu shows its full row
            // in menuItems.
            moveSelection(currentMenu == 2 ? stageRows : menuItems[currentMenu].length);
        }
        handleInput(currentMenu);
    }

    /**
     * Saves state, menu and row and opens the new level at row 0; the stack holds eight levels.
     */
    private static void pushState() {
        stackTop++;
        stateStack[stackTop] = state;
        menuStack[stackTop] = currentMenu;
        rowStack[stackTop] = selectedRow;
        selectedRow = 0;
    }

    private static void popState() {
        state = stateStack[stackTop];
        currentMenu = menuStack[stackTop];
        selectedRow = rowStack[stackTop];
        stackTop--;

        // Restarting frame makes the restored screen replay its intro from frame 0.
        frame = 0;
    }

    /**
     * Menu actions for this frame, checked in order: the locked-item panel, then the confirm box,
     * then back (0x20000, key code -7), then select (327712, codes -6, -5 and 53 in keyToFlag).
     */
    private static void handleInput(int row) {
        if (menuChanged) {
            if (isKeyPressed(131072)) {
                menuChanged = false;
                frame = 0;
                return;
            } else if (isKeyPressed(327712)) {
                stopSounds();
                state = 11;
                return;
            }
        } else if (confirmOpen) {
            if (isKeyPressed(131072)) {
                confirmOpen = false;
                frame = 0;
                return;
            } else if (isKeyPressed(262144)) {
                playSoundOnce(19);
                confirmOpen = false;
                if (menuItems[row][selectedRow] == 10) {
                    state = 11;
                    return;
                } else if (menuItems[row][selectedRow] == 15) {
                    resetLevel(false);
                    return;
                } else if (menuItems[row][selectedRow] == 0) {
                    resetGame();
                    changeState(2);
                    return;
                } else if (menuItems[row][selectedRow] == 82) {
                    resetSave();
                    return;
                } else if (menuItems[row][selectedRow] == 31
                        || menuItems[row][selectedRow] == 32
                        || menuItems[row][selectedRow] == 33) {
                    // popState leaves the difficulty menu before the progress of that difficulty
                    // is cleared and stage 0 starts.
                    popState();

                    // clear the progress saved for this difficulty
                    writeByte(saveData, 6 + difficulty, 0);
                    writeByte(saveData, 9 + difficulty, 0);
                    writeByte(saveData, 12 + difficulty, 0);
                    for (int index = 0; index < 11; index++) {
                        writeByte(saveData, 15 + difficulty * 11 + index, 0);
                        writeShort(saveData, 191 + difficulty * 11 * 2 + index * 2,
                                (short) 0);
                    }
                    saveRecords(true);

                    startStage(0);
                    return;
                }
            }
        } else {
            if (isKeyPressed(131072)) {
                // Back from these menus returns one level; back from the in-game menu (1) resumes
                // play with its music.
                if (row == 2 || row == 7 || row == 5 || row == 6 || row == 4 || row == 8) {
                    popState();

                    if (row == 5) {
                        // After the options menu the main menu is worked out again from the save,
                        // since item 82 may have wiped it.
                        if (readByte(saveData, 9 + readByte(saveData, 3)) == 0
                                || readByte(saveData, 9 + readByte(saveData, 3)) >= 11) {
                            currentMenu = 0;
                        } else {
                            currentMenu = 3;
                            return;
                        }
                    } else if (row == 6) {
                        return;
                    }
                } else if (row == 1) {
                    changeState(8);
                    playStageMusic();
                    return;
                }
            } else {
                if (isKeyPressed(327712)) {
                    // In mode 1 a stage is selectable only once its coin flag is set, unless
                    // framesLoaded is on.
                    if (row == 2) {
                        if (playMode == 1 && readByte(saveData, 136 + selectedRow) == 0
                                && !framesLoaded) {
                            return;
                        }
                        playSoundOnce(19);
                        int savedRow = selectedRow;
                        // Two pops unwind the stage list and the menu pushed before it, so the
                        // menu stack is back where it was when a stage starts.
                        popState();
                        popState();
                        startStage(savedRow);
                        return;
                    } else {
                        switch (menuItems[row][selectedRow]) {
                            case 0:
                                confirmOpen = true;
                                break;

                            case 1:
                                stopSounds();
                                state = 11;
                                break;

                            case 3:
                            case 2:
                                // Items 2 and 3 open the difficulty menu for a campaign.
                                pushState();
                                selectedRow = 0;
                                currentMenu = 4;
                                playMode = 0;
                                confirmShown = false;
                                break;

                            case 4: 
                                playMode = 0;
                                // Item 4 resumes the campaign at the saved difficulty and stage.
                                difficulty = readByte(saveData, 3);
                                startStage(readByte(saveData, 9 + difficulty));
                                break;

                            case 5:
                                // Items 5, 6, 7 and 36 are the locked entries drawMenu marks with
                                // a lock; choosing one shows the panel.
                                menuChanged = true;
                                break;

                            case 6:
                                menuChanged = true;
                                break;

                            case 7:
                                menuChanged = true;
                                break;

                            case 8:
                                pushState();
                                selectedRow = 0;
                                currentMenu = 7;
                                break;

                            case 9:
                                pushState();
                                changeState(6);
                                break;

                            case 10:
                                confirmOpen = true;
                                break;

                            case 14:
                                if (!hasRunningScripts()) {
                                    Countdown.pause();
                                }
                                changeState(8);
                                playStageMusic();
                                break;

                            case 15:
                                confirmOpen = true;
                                break;

                            case 26:
                                // Sound and effects always flip together. Turning them back on
                                // restarts the track matching the current state.
                                soundEnabled = !soundEnabled;
                                hintsEnabled = !hintsEnabled;
                                frame = 0;
                                if (!soundEnabled) {
                                    stopSounds();
                                    lastSoundId = -1;
                                } else {
                                    if (state == 2) {
                                        playSoundWithCount(0, 1);
                                    } else {
                                        playSoundWithLoop(36, 1);
                                    }
                                }
                                break;

                            case 31:
                            case 32:
                            case 33:
                                // Rows of menu 4 map straight onto difficulties 0..2; difficulties
                                // 1 and 2 stay locked until bytes 4 and 5 are set.
                                difficulty = selectedRow;
                                if (difficulty == 1 && readByte(saveData, 4) == 0) {
                                    return;
                                } else if (difficulty == 2 && readByte(saveData, 5) == 0) {
                                    return;
                                } else if (confirmShown) {
                                    if (framesLoaded) {
                                        stageRows = 11;
                                    } else {
                                        // The list shows one row past the furthest stage reached:
                                        // furthest 3 gives 4 rows, at most 11.
                                        stageRows = readByte(saveData, 6 + difficulty) + 1; 
                                        if (stageRows > 11) {
                                            stageRows = 11;
                                        }
                                    }

                                    pushState();
                                    selectedRow = 0;
                                    currentMenu = 2;
                                } else {
                                    // With earlier progress on this difficulty the confirm box
                                    // asks first (handled above); otherwise stage 0 starts at
                                    // once.
                                    if (readByte(saveData, 6 + difficulty) > 0) {
                                        confirmOpen = true;
                                        break;
                                    } else {
                                        popState();

                                        startStage(0);
                                    }
                                }
                                break;

                            case 36:
                                menuChanged = true;
                                break;

                            case 37:
                                playMode = 1;
                                stageRows = 11;
                                pushState();
                                selectedRow = 0;
                                currentMenu = 2;
                                break;

                            case 38:
                                playMode = 2;
                                // Mode 2 opens only once allStagesCleared holds.
                                if (allStagesCleared()) {
                                    popState();
                                    startStage(0);
                                } else {
                                    return;
                                }
                                break;

                            case 48:
                            case 49:
                                helpTopic = selectedRow;

                                pushState();
                                changeState(5);
                                selectedRow = 0;
                                break;

                            case 82:
                                confirmOpen = true;
                                break;

                            case 89:
                                musicOn = !musicOn;
                                frame = 0;
                                // Byte 2 stores 0 for music on and 1 for off, the same rule the
                                // loading screen reads.
                                writeByte(saveData, 2, (byte) (musicOn == true ? 0 : 1));
                                saveRecords(true);
                                break;

                            default:
                                break;
                        }
                        playSoundOnce(19);
                    }
                }
            }

        }
    }

    /**
     * Drops the menu images to free memory for loading and opens the level title for the given
     * stage.
     */
    private static void startStage(int newStage) {
        titleLogo = null;
        menuBackground = null;
        stage = newStage;
        changeState(9);
    }

    /**
     * State 0 handler: both font sheets and every sound are loaded within the first frame, before
     * the loading screen starts its steps.
     */
    private static void initSprites() throws Exception {
        sprites = new Sprite[61];
        loadSpriteSheets();
        loadSounds();
        changeState(1);
    }

    private static void drawLetterbox() {
        if (letterboxTarget != letterboxHeight) {
            int diff = letterboxTarget - letterboxHeight;
            // Bars move 20 pixels per frame and snap once closer than that: from 160 toward 35
            // they go 140, 120, ..., 40 and then 35.
            if (diff <= -20 || diff >= 20) letterboxHeight += (diff > 0) ? 20 : -20;
            else letterboxHeight = letterboxTarget;
        }
        graphics.setClip(0, 0, 240, 320);
        if (letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, letterboxHeight);
            graphics.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
    }

    /**
     * Builds the four HUD entities on overlaySprite at fixed screen positions and a fresh upgrade
     * effect; the gauge parts are dropped so drawGauge builds them again.
     */
    private static void createHud() {
        hudPortrait = null;
        hudPortrait = new Entity();
        hudPortrait.sprite = overlaySprite;
        hudPortrait.setAnimation(7);
        hudPortrait.posX = 0;
        hudPortrait.posY = 0;
        exitEntity = null;
        exitEntity = new Entity();
        exitEntity.sprite = overlaySprite;
        exitEntity.setAnimation(8);
        exitEntity.posX = 96;
        exitEntity.posY = 80;
        hudMarker = null;
        hudMarker = new Entity();
        hudMarker.sprite = overlaySprite;
        hudMarker.setAnimation(14);
        hudMarker.posX = 273;
        hudMarker.posY = 278;
        type4Icon = null;
        type4Icon = new Entity();
        type4Icon.sprite = overlaySprite;
        type4Icon.setAnimation(13);
        type4Icon.posX = 176;
        type4Icon.posY = 259;
        initUpgradeEffect();
        gauge = null;
        gaugeArrow = null;
    }

    private static void drawHud() {
        if (exitTimer >= 1) return;
        graphics.setClip(0, 0, 240, 320);
        int offset = 0;
        boolean showCompanion;
        if (switchTimer > 0) {
            if (switchTimer == 27) switchTextX = 300;
            // switchTimer counts down from 27 and holds at 7; only the skip below sets it to 6,
            // after which it runs down to 0 and the intro ends.
            if (switchTimer != 7) switchTimer--;
            if (Entity.rightPlayerActive) {
                exitEntity.setAnimation(9);
                if (switchTimer > 7) hudMarker.posX -= 4;
            } else {
                exitEntity.setAnimation(8);
                if (switchTimer > 7) hudMarker.posX += 4;
            }
            int panelY;
            // The switch panel sits 160 pixels above the active character's screen y, and moves to
            // y 80 when that is above 15.
            if ((panelY = (Entity.rightPlayerActive ? companion.posY : player.posY) - 160 - scrollY) < 15) panelY = 80;
            drawTextBox(0, panelY, 240, 60);
            if (switchTimer > 20 || switchTimer < 7) switchTextX -= 30;
            drawText(graphics, getString(0, Entity.rightPlayerActive ? 79 : 80), switchTextX, panelY + 23, 17);
            if (switchTimer <= 20 && switchTimer >= 7) {
                if (frame % 10 < 5) drawTextBox(graphics, getString(0, 41), 120, 220, 240, 17);
            }
            if (switchTimer == 17) {
                if (Entity.rightPlayerActive) hudPortrait.setAnimation(12);
                else hudPortrait.setAnimation(7);
            }
            // offset slides the portrait and bars: 0 at switchTimer 27, falling 5 per frame to -50
            // at 17, then rising back to 0 by 7.
            if (switchTimer > 17) offset = (switchTimer - 27) * 5;
            else if (switchTimer > 7) offset = (switchTimer - 7) * -5;
            else offset = 0;
            // a key press skips the intro
            if (switchTimer < 22 && switchTimer > 6 && isKeyPressed(Entity.KEY_FIRE)) {
                switchTimer = 6;
                if (Entity.rightPlayerActive) hudPortrait.setAnimation(12);
                else hudPortrait.setAnimation(7);
            }
            // Until switchTimer reaches 17 the bars still show the character being switched away
            // from; after that they show the new one.
            showCompanion = switchTimer >= 17 ? !Entity.rightPlayerActive : Entity.rightPlayerActive;
        } else {
            showCompanion = Entity.rightPlayerActive;
            if (Entity.rightPlayerActive) {
                hudMarker.posX = 197;
                hudMarker.posY = 278;
            } else {
                hudMarker.posX = 273;
                hudMarker.posY = 278;
            }
        }
        hudPortrait.posY += offset;
        hudPortrait.animate(0, 0);
        hudPortrait.paint();
        hudPortrait.posY -= offset;
        hudMarker.animate(0, 0);
        hudMarker.paint();
        if (showCompanion) {
            graphics.setColor(15289387);
            // Companion bar: 71 pixels for 150 hp, so hp 75 draws 35.
            graphics.fillRect(45, 20 + offset, companion.hp * 71 / 150, 1);
            graphics.setColor(16751710);
            graphics.fillRect(45, 20 + offset + 1, companion.hp * 71 / 150, 1);
            graphics.setColor(9188641);
            graphics.fillRect(45, 20 + offset + 2, companion.hp * 71 / 150, 1);
            graphics.setColor(14896935);
            graphics.fillRect(45, 20 + offset + 3, companion.hp * 71 / 150, 1);
        } else {
            if (maxHealth > 52) {
                // The cap marker is drawn at the larger of maxHealth - healthGain and maxHealth -
                // 12, at 1.41 pixels per point plus 25; maxHealth 64 with no gain puts it at x
                // 115.
                int markerX = (maxHealth - healthGain > maxHealth - 12 ? maxHealth - healthGain : maxHealth - 12) * 141 / 100 + 25;
                overlaySprite.drawFrame(graphics, 19, markerX, 15 + offset, 0, 0, 0);
            }
            graphics.setColor(16744576);
            // The underlay covers hp plus armor at 1.41 pixels per point, 73 pixels for 52; the
            // four coloured lines on top show hp alone, so armor shows as bare underlay past them.
            graphics.fillRect(48, 21 + offset, (player.hp + player.armor) * 141 / 100, 4);
            if (healthGain > 0) {
                graphics.setColor(15289387);
                // During a gain the bar grows one unit per frame from player health up to
                // maxHealth as healthGain counts down.
                graphics.fillRect(48, 21 + offset, (maxHealth - healthGain) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (maxHealth - healthGain) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (maxHealth - healthGain) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (maxHealth - healthGain) * 141 / 100, 1);
                healthGain--;
            } else if (healthLoss > 0) {
                // During a loss the lines start healthLoss points short of hp and grow back to it
                // one point per frame.
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, (player.hp - healthLoss) * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, (player.hp - healthLoss) * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, (player.hp - healthLoss) * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, (player.hp - healthLoss) * 141 / 100, 1);
                healthLoss--;
            } else {
                graphics.setColor(15289387);
                graphics.fillRect(48, 21 + offset, player.hp * 141 / 100, 1);
                graphics.setColor(16751710);
                graphics.fillRect(48, 21 + offset + 1, player.hp * 141 / 100, 1);
                graphics.setColor(9188641);
                graphics.fillRect(48, 21 + offset + 2, player.hp * 141 / 100, 1);
                graphics.setColor(14896935);
                graphics.fillRect(48, 21 + offset + 3, player.hp * 141 / 100, 1);
            }
        }
        drawGauge();
        if (state == 8) {
            // The frame at the bottom corner shows only during gameplay (state 8), not in text
            // scenes.
            overlaySprite.drawFrame(graphics, 15, 20, 320, 0, 0, 0);
        }
        if (levelTypes[stage] != 4) {
            if (playMode != 2) {
                graphics.setClip(0, 0, 240, 320);
                // Coin count of this level; stage types other than 4 show it outside mode 2.
                drawText(graphics, new StringBuffer().append("").append(stats[3]).toString(), 85, 25 + offset, 20);
            }
        } else {
            if (boss == null) {
                type4Icon.animate(0, 0);
                type4Icon.paint();
            }
        }
        drawBottomBar();
    }

    private static void drawBottomBar() {
        drawBottomBar(280);
    }

    /**
     * Draws the Countdown line at y. It starts Countdown on first use, and once Countdown reports
     * expired, sounds stop and state 11 ends the loop.
     */
    private static void drawBottomBar(int y) {
        if (!SellaNia.Countdown.isRunning()) {
            SellaNia.Countdown.start();
            SellaNia.Countdown.resume();
        } else {
            if (SellaNia.Countdown.isExpired()) {
                handleCountdownEnd();
                state = 11;
            }
        }
        SellaNia.Countdown.drawLabel(graphics, 0, y, 240, 19, 2, 2, 11480599, 0);
    }

    /**
     * The demo time is up: the sounds stop before state 11 ends the loop.
     */
    private static void handleCountdownEnd() {
        stopSounds();
    }

    // One line in the big font, as the HUD coin count and the character-switch name use it.
    private static void drawText(Graphics g, String text, int x, int y, int anchor) {
        mainSprite.drawString(g, text, x, y, anchor);
    }

    // Text wrapped to width in the big font.
    private static void drawTextBox(Graphics g, String text, int x, int y, int width, int anchor) {
        mainSprite.drawWrappedText(g, text, x, y, width, anchor);
    }

    private static void initUpgradeEffect() {
        upgradeEffect = new Entity();
        upgradeEffect.sprite = getSprite(27);
    }

    /**
     * Step of the upgrade effect (state 17), pinned to the screen centre. Example with
     * upgradeStage 2: animation 2 ends, so animation 8 starts and the stage becomes 3. When 8
     * ends, maxHealth rises and the stage becomes 88, and the beam draws until healthGain reaches
     * 0. The stage then returns to 0, so animation 3 starts, and when it ends play resumes.
     */
    private static void updateEffect() {
        upgradeEffect.posX = 120 + scrollX;
        upgradeEffect.posY = 160 + scrollY;
        upgradeEffect.updatePosition();
        switch (upgradeEffect.animation) {
            case 0:
            case 1:
            case 2:
                if (upgradeEffect.isAnimationDone()) {
                    upgradeEffect.setAnimation(6 + upgradeStage);
                    upgradeStage++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (upgradeEffect.isAnimationDone()) {
                    changeState(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (upgradeEffect.isAnimationDone()) {
                    if (upgradeStage == 3) {
                        maxHealth += 12;
                        // Example: the raise to 64 with hp 40 gives healthGain 24, which drawHud
                        // fills one point per frame.
                        healthGain = maxHealth - player.hp;
                        upgradeStage = 88;
                        return;
                    }
                    // stage 88: draw the beam into the health bar until the gain animation ends
                    if (upgradeStage == 88) {
                        graphics.setColor(16305415);
                        graphics.drawLine(upgradeEffect.hotspot[0] - scrollX, upgradeEffect.hotspot[1] - scrollY, 46 + (maxHealth - healthGain) * 141 / 100, 23);
                        graphics.setColor(15963916);
                        graphics.drawLine(upgradeEffect.hotspot[0] - 1 - scrollX, upgradeEffect.hotspot[1] - scrollY, 45 + (maxHealth - healthGain) * 141 / 100, 23);
                        graphics.drawLine(upgradeEffect.hotspot[0] + 1 - scrollX, upgradeEffect.hotspot[1] - scrollY, 47 + (maxHealth - healthGain) * 141 / 100, 23);
                        if (healthGain <= 0) {
                            player.hp = maxHealth;
                            upgradeStage = 0;
                            return;
                        }
                        break;
                    }
                    // After any other stage the effect moves on to animation 3 + upgradeStage;
                    // animations 3..5 switch to state 8 when done.
                    upgradeEffect.setAnimation(3 + upgradeStage);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Boss-style bar 200 pixels wide at y 295, or at y 255 for kind 72 variant 1, scaled against
     * the kind's health table for the difficulty; hp 30 of 400 fills 15 pixels, and a positive hp
     * never rounds down to an empty bar.
     */
    private static void drawHealthBar(Entity entity) {
        int barX = 0;
        int barWidth = 0;
        int barHeight = 0;
        int maxValue = 0;
        int barY = 0;
        if (entity.kind == 27) return;
        if (entity.kind == 53) return;
        if (entity.kind == 34) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (entity.variant == 0) maxValue = Entity.type34Health[difficulty];
            else maxValue = Entity.type34AltHealth[difficulty];
            barY = 295;
        } else if (entity.kind == 46 && entity.variant == 5) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            maxValue = Entity.type46Health[difficulty];
            barY = 295;
        } else if (entity.kind == 61) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (levelTypes[stage] == 4) maxValue = Entity.type61Health[0];
            else maxValue = Entity.type61Health[1];
            barY = 295;
        } else if (entity.kind == 72) {
            if (entity.variant != 1) return;
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            maxValue = Entity.type72Health[difficulty];
            barY = 255;
        }
        graphics.setColor(16777215);
        graphics.drawRect(barX, barY, barWidth + 1, barHeight);
        // green above half, blinking red below
        if (entity.hp > maxValue >> 1) {
            graphics.setColor(65280);
        } else {
            graphics.setColor(frame % 2 == 0 ? 16711680 : 16777215);
        }
        int fillWidth;
        if ((fillWidth = entity.hp * barWidth / maxValue) == 0 && entity.hp > 0) fillWidth = 1;
        graphics.fillRect(barX + 1, barY + 1, fillWidth, barHeight - 1);
    }

    private static void drawGauge() {
        if (levelTypes[stage] == 4 && boss == null) {
            // Gauge and arrow are built on first use; createHud clears them so a new level rebuilds
            // them.
            if (gauge == null) {
                gauge = new Entity();
                gauge.sprite = overlaySprite;
                gauge.setAnimation(0);
                gauge.posX = 220;
                gauge.posY = 200;
                gaugeLevel = 50;
            }
            if (gaugeArrow == null) {
                gaugeArrow = new Entity();
                gaugeArrow.sprite = getSprite(18);
                gaugeArrow.setAnimation(3);
            }
            graphics.setClip(0, 0, 240, 320);
            gauge.animate(0, 0);
            gauge.paint();
            graphics.setColor(16711680);
            // The red fill rises from y 196 by gaugeLevel pixels inside the 101-pixel frame.
            graphics.fillRect(223, 196 - gaugeLevel, 3, gaugeLevel);
            graphics.setColor(16777215);
            graphics.drawRect(222, 95, 4, 101);
            gaugeArrow.animate(0, 0);
            gaugeArrow.paint();
            gaugeArrowTicks++;
            // After six frames the arrow is parked at y 480, below the 320-pixel screen.
            if (gaugeArrowTicks < 6) return;
            gaugeArrow.posY = 480;
        }
    }

    /**
     * Runs loading steps 0..3 (frames 14..17). Step 0 opens "/18" and parses both sheets, step 1
     * closes the archive, and step 2 builds the images with each layer's palette, so tileLayers
     * must not be drawn before step 2. Type 4 stages skip steps 0 and 2.
     */
    private static void loadTileLayers(int step) throws Exception {
        if (levelTypes[stage] == 4) {
            if (step == 0 || step == 2) return;
        }
        if (step == 0) {
            openArchive("/18");
            // Three entries per stage: stage 4 reads entries 12 and 13, which are sheets 2 and 3.
            tileLayers[0] = loadSprite(layerSheetIds[stage * 3 + 0]);
            tileLayers[1] = loadSprite(layerSheetIds[stage * 3 + 1]);
        } else {
            if (step == 1) {
                closeStream();
            } else {
                if (step == 2) {
                    byte palette0 = layerPalettes[stage * 3 + 0];
                    tileLayers[0].palette = palette0;
                    tileLayers[0].loadImages(palette0, 0, -1, -1);
                    tileLayers[0].build();
                    byte palette1 = layerPalettes[stage * 3 + 1];
                    tileLayers[1].palette = palette1;
                    tileLayers[1].loadImages(palette1, 0, -1, -1);
                    tileLayers[1].build();
                }
            }
        }
        System.gc();
    }

    private static void cleanupCode() {
        System.gc();
    }

    /**
     * Draws every 24-pixel cell that touches the 240 x 320 view, column by column. A negative
     * viewY is moved down a tile for the division and back, so -10 gives first row -1 and a first
     * screen row at -14, because integer division rounds toward zero.
     */
    private static void drawMap(int viewX, int viewY) {
        if (viewY < 0) viewY -= 24;
        int firstCol = viewX / 24;
        int firstRow = viewY / 24;
        int lastCol = (viewX + 240 - 1) / 24;
        int lastRow = (viewY + 320 - 1) / 24;
        setClip(0, 0, 240, 320);
        if (viewY < 0) viewY += 24;
        int screenX = firstCol * 24 - viewX;
        for (int col = firstCol; col <= lastCol; col++) {
            int screenY = firstRow * 24 - viewY;
            for (int row = firstRow; row <= lastRow; row++) {
                drawTile(graphics, screenX, screenY, col + row * mapColumns);
                screenY += 24;
            }
            screenX += 24;
        }
    }

    private static void drawTile(Graphics graphics2, int screenX, int screenY, int tileIndex) {
        for (int layer = 0; layer < 2; layer++) {
            // Cells outside a layer's data are skipped, so a view running past the map leaves
            // those cells undrawn.
            if (tileIndex < 0 || tileIndex >= layerData[layer].length) {
                continue;
            }
            // 255 marks an empty cell
            if ((layerData[layer][tileIndex] & 0xff) == 255) continue;
            int transform = 0;
            int tile = layerData[layer][tileIndex] & 0xff;
            // two flip bits per tile, four tiles per byte
            int packed = layerFlags[layer][tileIndex >> 2] & 0xff;
            int flip;
            // The first cell of each byte uses the top two bits: cell 5 reads byte 1 shifted by (3
            // - 1) << 1 = 4. Bit 0 of the pair sets transform 1 and bit 1 adds 2.
            if ((flip = packed >> (3 - (tileIndex & 3) << 1) & 3) != 0) {
                if ((flip & 1) != 0) transform = 1;
                if ((flip & 2) != 0) transform |= 2;
            }
            tileLayers[layer].drawTransformed(graphics2, tile, screenX, screenY, transform);
        }
    }

    public static void addEntity(Entity entity) {
        // -98 marks an entity added at run time with no level slot; removeEntity records removal
        // only for entities with a real slot.
        entity.slot = -98;
        // Freed indices below objectCount are filled first, the most recently freed first.
        if (freeIndexCount > 0) {
            objects[freeIndices[--freeIndexCount]] = entity;
            return;
        }
        // With all 600 in use, the entity is not added.
        if (objectCount >= maxObjects) return;
        objects[objectCount++] = entity;
    }

    public static void removeEntity(Entity entity) {
        if (entity == null) return;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] == entity) {
                if (entity.slot != -98) removedFlags[entity.slot] = -99;
                objects[i].dispose();
                objects[i] = null;
                // objectCount is not reduced, so loops still scan up to objectCount and must skip
                // null entries.
                freeIndices[freeIndexCount++] = i;
                return;
            }
        }
    }

    /**
     * The player is checked first; pending script actors are not searched here, since getPending
     * looks those up.
     */
    public static Entity findEntityById(int id) {
        if (player != null && player.id == id) return player;
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null && objects[i].id == id) return objects[i];
        }
        return null;
    }

    private static void addPending(Entity entity) {
        if (pendingCount >= maxPending) return;
        pending[pendingCount++] = entity;
    }

    private static void clearPending() {
        for (int i = 0; i < pendingCount; i++) {
            pending[i] = null;
        }
        pendingCount = 0;
    }

    private static Entity getPending(int id) {
        for (int i = 0; i < pendingCount; i++) {
            if (pending[i] != null && pending[i].id == id) {
                return pending[i];
            }
        }
        return null;
    }

    /**
     * Fourteen bytes per slot: animation and frame as bytes, x and y as shorts at +2 and +4, state
     * and flags as ints at +6 and +10, all little-endian. A kind 42 on animation 19 is switched to
     * 20 on the live entity before saving, and a kind 66 in state 5 on animation 0 is saved as
     * state 6 with flag 0x10 added.
     */
    public static void saveEntity(Entity entity, int index) {
        if (entity.kind == 42 && entity.animation == 19) entity.setAnimation(20);
        objectData[index * 14] = (byte) entity.animation;
        objectData[index * 14 + 1] = (byte) entity.frame;
        writeShort(objectData, index * 14 + 2, (short) entity.posX);
        writeShort(objectData, index * 14 + 4, (short) entity.posY);
        if (entity.kind == 66 && entity.state == 5 && entity.animation == 0) {
            writeInt(objectData, index * 14 + 6, 6);
            writeInt(objectData, index * 14 + 10, entity.flags | 0x10);
        } else {
            writeInt(objectData, index * 14 + 6, entity.state);
            writeInt(objectData, index * 14 + 10, entity.flags);
        }
    }

    /**
     * Reads a slot back. A kind 56 saved in state 4 becomes state 1, variant 1, with flag 0x10,
     * and keeps the animation refreshState gives it instead of the saved one.
     */
    private static void restoreEntity(Entity entity, int index) {
        entity.posX = readShort(objectData, index * 14 + 2);
        entity.posY = readShort(objectData, index * 14 + 4);
        entity.state = readInt(objectData, index * 14 + 6);
        entity.flags = readInt(objectData, index * 14 + 10);
        if (entity.kind == 56 && entity.state == 4) {
            entity.state = 1;
            entity.variant = 1;
            entity.flags |= 0x10;
            entity.refreshState();
            return;
        }
        entity.animation = objectData[index * 14];
        entity.frame = objectData[index * 14 + 1];
    }

    private static void loadEntities(boolean restore) {
        // Builds the level's entities from mapData. Without restore it also saves each one's
        // starting slot data; with restore it puts each back from objectData and leaves out those
        // removeEntity flagged.
        Entity.activeCount = 0;
        if (playMode != 1 && playMode != 2) {
            // A restored save supplies the range when its first short is nonzero; otherwise
            // saveData holds one alpha per difficulty at 12 and 11 beta bytes per
            // difficulty from 15, one per level (levelTypes has 11 entries).
            if (restore && readShort(Entity.saveData, 0) != 0) {
                alpha = readByte(Entity.saveData, 16);
                beta = readByte(Entity.saveData, 17);
            } else {
                alpha = readByte(saveData, 12 + difficulty);
                beta = readByte(saveData, 15 + difficulty * 11 + stage);
            }
        } else {
            alpha = 0;
            beta = 255;
        }
        Entity.lockedTarget = null;
        short[] record = new short[20];
        int pos = 0;
        Entity.resetAll();
        if (!restore) {
            for (int i = 0; i < maxObjects; i++) {
                removedFlags[i] = 0;
            }
        }
        int slot = 0;
        Entity.eventCount = 0;
        // Fifty exit entries are reserved before the records fill them.
        Entity.reserveExits(50);
        // each record: a count byte, then that many little-endian shorts
        while (pos < mapData.length) {
            int count = mapData[pos++];
            // The marker check needs two bytes left; a shorter tail is read as an ordinary record.
            if (pos < mapData.length - 1) {
                short marker;
                // Records whose first short is 77, 70, 28 or 80 are consumed as a whole (count
                // shorts) and never become entities; 77 is handed to Entity.loadExit first.
                if ((marker = (short) ((mapData[pos] & 0xff) + (mapData[pos + 1] << 8))) == 77) {
                    pos += 2;
                    Entity.loadExit(mapData, pos);
                    // The marker short was already skipped, so count - 1 shorts remain.
                    pos += (count - 1) << 1;
                    continue;
                }
                if (marker == 70) {
                    pos += count << 1;
                    continue;
                }
                if (marker == 28) {
                    pos += count << 1;
                    continue;
                }
                if (marker == 80) {
                    pos += count << 1;
                    continue;
                }
            }
            for (int i = 0; i < count; i++) {
                record[i] = (short) ((mapData[pos++] & 0xff) + (mapData[pos++] << 8));
            }
            Entity entity = null;
            short kind;
            // Kind 0 records are filtered by record[4]: in mode 2 those with 0 are dropped, in
            // other modes those with 1. Mode 2 keeps no kinds other than 0 and 57.
            if ((kind = record[0]) == 0 && ((playMode == 2) ? record[4] == 0 : record[4] == 1) || (playMode == 2 && kind != 0 && kind != 57)) {
                continue;
            }
            try {
                entity = new Entity(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (entity.kind != 0) {
                // Slots count only records with a nonzero type, including type 37, so the same
                // level data always yields the same slot numbers and objectData positions.
                entity.slot = (slot++);
                if (!restore) {
                    saveEntity(entity, slot - 1);
                } else {
                    // On restore, a record that removeEntity marked -99 in removedFlags is skipped,
                    // so it is neither re-added nor becomes the player.
                    if (removedFlags[slot - 1] == -99) continue;
                    else if (!(entity.kind == 65 && entity.animation == 0)) {
                        restoreEntity(entity, slot - 1);
                    }
                }
            }
            if (entity.kind != 0 && entity.kind != 37) {
                if (entity.kind == 13 && companion == null) {
                    companion = entity;
                }
                addEntity(entity);
                // addEntity marked the entity -98; the record's real slot is written back so
                // removeEntity can flag it.
                objects[objectCount - 1].slot = (slot - 1);
            } else {
                if (player == null) {
                    player = entity;
                }
            }
        }
        Entity.finishLoading();
    }

    private static void clearEntities() {
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] != null) {
                objects[i].dispose();
                objects[i] = null;
            }
        }
        objectCount = 0;
        freeIndexCount = 0;
        player = null;
        companion = null;
        focusEntity = null;
        clearPending();
    }

	/**
	 * Parses both font sheets from archive "/1" and turns each frame of the big font into three
	 * images.
	 */
	private static void loadSpriteSheets() throws Exception {
		openArchive("/1");

		mainSprite = loadSprite(0);
		mainSprite.origin = -3;
		int[] tintedPixels = new int[1000];
		int[] greyPixels = new int[1000];
		mainSprite.frameImages = new Image[3][mainSprite.frameTotal];

		// Each frame gets a normal, a tinted and a grey variant; the blue channel carries the opacity
		for(int frame = 0; frame < mainSprite.frameTotal; ++frame) {
			byte width = mainSprite.frameWidths[frame];
			byte height = mainSprite.frameHeights[frame];
			int[] pixels = mainSprite.getFramePixels(frame, 0);

			for(int px = 0; px < width * height; ++px) {
				int red = pixels[px] >> 16 & 255;
				int green = pixels[px] >> 8 & 255;
				int blue = pixels[px] & 255;
				// Example: an opaque black pixel (blue 0, so opacity 255) gives 255 - 0 = 255 on
				// every channel and comes out white at full opacity.
				int opacity = 255 - blue;
				int newRed = 255 - (red + opacity - 255) * 255 / opacity;
				int newGreen = 255 - (green + opacity - 255) * 255 / opacity;
				int newBlue = 255 - (blue + opacity - 255) * 255 / opacity;
				if (newRed < 0) {
					newRed = 0;
				} else if (newRed > 255) {
					newRed = 255;
				}

				if (newGreen < 0) {
					newGreen = 0;
				} else if (newGreen > 255) {
					newGreen = 255;
				}

				if (newBlue < 0) {
					newBlue = 0;
				} else if (newBlue > 255) {
					newBlue = 255;
				}

				pixels[px] = opacity << 24 | newRed << 16 | newGreen << 8 | newBlue;
				// The tinted copy swaps red and blue and cuts green to three quarters when it is
				// below 208.
				int tintRed = newBlue;
				int tintGreen = newGreen;
				if (newGreen < 208) {
					tintGreen = tintGreen * 3 >> 2;
				}

				tintedPixels[px] = opacity << 24 | tintRed << 16 | tintGreen << 8 | newRed;
				int grey = (newRed + newGreen + newBlue) / 3;
				greyPixels[px] = opacity << 24 | grey << 16 | grey << 8 | grey;
			}

			// pixels from getFramePixels is overwritten in place, while tintedPixels and
			// greyPixels are shared by every frame, so a frame may hold at most 1000 pixels.
			mainSprite.frameImages[0][frame] = Image.createRGBImage(pixels, width, height, true);
			mainSprite.frameImages[1][frame] = Image.createRGBImage(tintedPixels, width, height, true);
			mainSprite.frameImages[2][frame] = Image.createRGBImage(greyPixels, width, height, true);
		}

		secondSprite = loadSprite(1);
		secondSprite.origin = -1;
		mainSprite.setBank(2);
		Sprite.setScale(2, 30);
		closeStream();
	}

	/**
	 * Chunk 0 of the level archive becomes mapData, the record list, and chunk 10 the script
	 * table.
	 */
	private static void loadScript(int level) throws Exception {
		openArchive(levelFiles[level]);
		byte[] script = readChunk(0);
		byte[] scriptTable = readChunk(10);
		closeStream();
		mapData = script;
		parseScripts(scriptTable);
	}

	/**
	 * Walks the same count-prefixed records as loadEntities, without the marker handling, and
	 * flags each sheet that a record's first short maps to through Entity.spriteSlots.
	 */
	private static void scanRecords() {
		for(int i = 0; i < 61; ++i) {
			spritesToLoad[i] = 0;
		}

		short[] args = new short[20];
		int pos = 0;

		while(pos < mapData.length) {
			byte argCount = mapData[pos++];

			for(int arg = 0; arg < argCount; ++arg) {
				args[arg] = (short)((mapData[pos++] & 255) + (mapData[pos++] << 8));
			}

			if (args[0] < Entity.spriteSlots.length && Entity.spriteSlots[args[0]] != -1) {
				spritesToLoad[Entity.spriteSlots[args[0]]] = 1;
			}
		}
	}

	// Performs one loading step; returns true once every step has been done
	private static boolean loadLevelStep(int step) {
		// Steps: 11 strings, 13 map, 14..17 tile layers, 18 scripts, 19 opens "/3" and scans
		// records, 20..80 sheets 0..60 (index 40 resets Entity instead), 83..85 fixed sheets, 88
		// closes, 89 background from "/4", 90 and 92 build sheets 7 and 29, 94 snow, 95 entities.
		// Frames 0..10 and the gaps only run gc, and any step above 95 reports done.
		System.gc();

		try {
			if (step == 11) {
				loadStrings(5 + stage);
			} else if (step != 12) {
				if (step == 13) {
					loadMap(stage);
				} else if (step < 18) {
					loadTileLayers(step - 14);
				} else if (step == 18) {
					loadScript(stage);
				} else if (step == 19) {
					openArchive("/3");
					scanRecords();
				} else if (step < 81) {
					int index = step - 20;
					if (index == 40) {
						Entity.resetEntity();
					} else if (spritesToLoad[index] == 1 || playMode == 2) {
						// Mode 2 loads only sheets 0, 6, 16, 21, 25, 29, 39 and 44, but loads
						// those whether or not a record flagged them.
						if (playMode == 2 && index != 0 && index != 21 && index != 16 && index != 39 && index != 25 && index != 44 && index != 29 && index != 6) {
							return false;
						}

						sprites[index] = loadSprite(index);
						if (index == 0) {
							sprites[index].initSegment(0, 0, 36);
							sprites[index].loadImages(0, 36, -1, -1);
							sprites[index].build();
						} else if (index != 46 && index != 50) {
							// Sheets 29, 7, 30, 27, 3 and 57 are only parsed here and get their
							// images at steps 83..92, while 46 and 50 get initSegment and build
							// without image loading.
							if (index != 29 && index != 7 && index != 30 && index != 27 && index != 3 && index != 57) {
								if (index == 60) {
									// Sheet 60 is parsed but returns before any image is built.
									return false;
								}

								if (index == 39) {
									sprites[index].loadImages(0, 0, -1, -1);
								} else {
									for(int segment = 0; segment < sprites[index].segmentCount; ++segment) {
										sprites[index].loadImages(segment, 0, -1, -1);
									}
								}

								sprites[index].build();
							}
						} else {
							sprites[index].initSegment(0, 0, -1);
							sprites[index].build();
						}
					}
				} else if (step != 81 && step != 82) {
					if (step == 83) {
						sprites[3] = loadSprite(3);
						sprites[57] = loadSprite(57);
						sprites[3].initSegment(0, 0, -1);
						sprites[57].initSegment(0, 0, 27);
						sprites[57].loadImages(0, 27, -1, -1);
						sprites[3].build();
						sprites[57].build();
					} else if (step == 84) {
						sprites[27] = loadSprite(27);
						sprites[27].loadImages(0, 0, -1, -1);
						sprites[27].build();
					} else if (step == 85) {
						// Only type 4 stages need sheet 30, which draws the statues and clouds.
						if (levelTypes[stage] == 4) {
							sprites[30] = loadSprite(30);
							sprites[30].loadImages(0, 0, -1, -1);
							sprites[30].build();
						}
					} else if (step != 86 && step != 87) {
						if (step == 88) {
							closeStream();
						} else if (step == 89) {
							openArchive("/4");
							// backgroundEntry picks the background chunk from "/4" by stage type. Type
							// 4 loads none.
							if (levelTypes[stage] != 4) {
								if (levelTypes[stage] == 1) {
									backgroundEntry = 1;
								} else if (levelTypes[stage] == 2) {
									backgroundEntry = 2;
								} else if (levelTypes[stage] == 3) {
									backgroundEntry = 3;
								} else {
									backgroundEntry = 0;
								}

								backgroundSprite = loadSprite(backgroundEntry);
								if (backgroundSprite != null) {
									// Stage 3 starts its background from frame 1.
									int firstFrame = stage == 3 ? 1 : 0;
									backgroundSprite.loadImages(firstFrame, 0, -1, -1);
									backgroundSprite.build();
									backgroundSprite.startFrame = firstFrame;
								}
							}

							closeStream();
						} else if (step == 90) {
							if (sprites[7] != null) {
								sprites[7].loadImages(0, 0, -1, -1);
								sprites[7].build();
							}
						} else if (step != 91) {
							if (step == 92) {
								if (sprites[29] != null) {
									sprites[29].loadImages(0, 0, -1, -1);
									sprites[29].build();
								}
							} else if (step == 93) {
								if (levelTypes[stage] != 4) {
								}
							} else if (step == 94) {
								if (levelTypes[stage] == 4) {
									createSnowFlakes();
								}
							} else if (step == 95) {
								loadEntities(false);
							} else if (step > 95) {
								return true;
							}
						}
					}
				}
			}

			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Tears down everything a level built: entities, map, scripts, sheets, level strings (tables
	 * 5..15), HUD, type 4 extras, sounds and the camera, boss and fade state. It runs when results
	 * open, when the confirm box returns to the menu and after the final text scene.
	 */
	private static void resetGame() {
		Entity.clearEntityState();
		clearEntities();
		mapData = null;
		Entity.freeExits();
		releaseScripts();
		resetMapState();
		clearMap();
		edgeFade = 0;
		shakeStrength = 0;
		Entity.targetEntity = null;
		activeCount = 0;
		targetEntity = null;
		forcedTargetY = 0;
		forcedTargetX = 0;
		bossFight = 0;
		Entity.triggerActive = false;
		pendingScript = -1;
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
		Entity.eventActive = false;
		Entity.eventCount = 0;
		Entity.eventTimer = 0;
		Entity.eventStep = 0;
		Entity.eventValue = 0;
		if (backgroundSprite != null) {
			backgroundSprite = null;
		}

		stopSounds();
		tileLayers[0] = null;
		tileLayers[1] = null;
		if (hudPortrait != null) {
			hudPortrait.owner = null;
			hudPortrait = null;
		}

		for(int i = 0; i < 61; ++i) {
			if (sprites[i] != null) {
				sprites[i] = null;
			}
		}

		scrollStepX = 0;
		scrollStepY = 0;

		for(int i = 0; i < maxObjects; ++i) {
			if (drawList[i] != null) {
				drawList[i].owner = null;
				drawList[i] = null;
			}
		}

		for(int i = 5; i < 16; ++i) {
			unloadStrings(i);
		}

		if (focusEntity != null) {
			focusEntity.owner = null;
		}

		focusEntity = null;
		upgradeEffect = null;
		if (clouds != null) {
			for(int i = 0; i < clouds.length; ++i) {
				clouds[i] = null;
			}

			clouds = null;
		}

		Entity.stateBuffer = null;
		gauge = null;
		statueX1 = 36;
		statueX2 = 24;
		if (flyingEnemies != null) {
			for(int i = 0; i < flyingEnemies.length; ++i) {
				flyingEnemies[i] = null;
			}

			flyingEnemies = null;
		}

		Entity.finishedFlag = false;
		switchTimer = 0;
		exitTimer = 0;
		type4Phase = 0;
		boss = null;
		Entity.stateIndex = -1;
		shadow = null;
		System.gc();
	}

	/**
	 * The tiles go with clearMap; the snow of a type 4 stage goes here.
	 */
	private static void resetMapState() {
		clearSnowFlakes();
	}

	/**
	 * Restarts the current level without reloading sheets. With restoreSave the entities come back
	 * from objectData and the player from the checkpoint in Entity.saveData; otherwise entities
	 * are rebuilt from mapData and the map is reloaded from its archive. Either way the round
	 * state is reset, and play resumes in state 8 with the stage music.
	 */
	private static void resetLevel(boolean restoreSave) {
		if (!restoreSave && levelTypes[stage] != 4) {
			inputDelay = 2;
		}

		Entity.finishedFlag = false;
		stopFade();
		clearEntities();
		loadEntities(restoreSave);
		if (!restoreSave) {
			clearMap();
			System.gc();

			try {
				loadMap(stage);
			} catch (Exception e) {
			}
		}

		if (restoreSave) {
			// Each restore counts in stats[1], which the results screen lists.
			incrementStat(1);
			// Save layout, as 16-bit little-endian values: flag at offset 0, position at 2/4/6,
			// facing at 8, stats[0] at 10, stats[3] at 12, and stats[2] in thousands at
			// 14. A zero flag means there is no checkpoint to restore.
			if (readShort(Entity.saveData, 0) != 0) {
				player.posX = readShort(Entity.saveData, 2);
				player.posY = readShort(Entity.saveData, 4);
				player.posZ = readShort(Entity.saveData, 6);
				player.initState();
				player.setState(0);
				player.facingLeft = readShort(Entity.saveData, 8) == 1;
				stats[0] = readShort(Entity.saveData, 10);
				stats[3] = readShort(Entity.saveData, 12);
				stats[2] = readShort(Entity.saveData, 14) * 1000;
			} else {
				resetStats();
				player.facingLeft = false;
			}
		} else {
			resetStats();
			writeShort(Entity.saveData, 0, (short)0);
		}

		applyPlayerSettings();
		Entity.eventActive = false;
		Entity.eventCount = 0;
		Entity.eventTimer = 0;
		Entity.eventStep = 0;
		Entity.eventValue = 0;
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
		resetScriptState();
		resetLevel();
		createHud();
		resetEffects();
		edgeFade = 0;
		shakeStrength = 0;
		Entity.targetEntity = null;
		activeCount = 0;
		targetEntity = null;
		forcedTargetY = 0;
		forcedTargetX = 0;
		bossFight = 0;
		Entity.triggerActive = false;
		pendingScript = -1;
		if (clouds != null) {
			for(int i = 0; i < clouds.length; ++i) {
				clouds[i] = null;
			}

			clouds = null;
		}

		Entity.stateBuffer = null;
		gauge = null;
		statueX1 = 36;
		statueX2 = 24;
		if (flyingEnemies != null) {
			for(int i = 0; i < flyingEnemies.length; ++i) {
				flyingEnemies[i] = null;
			}

			flyingEnemies = null;
		}

		Entity.updateEntities();
		switchTimer = 0;
		exitTimer = 0;
		letterboxTarget = 0;
		type4Phase = 0;
		boss = null;
		Entity.stateIndex = -1;
		shadow = null;
		changeState(8);
		playStageMusic();
	}

	/**
	 * A restarted level opens behind the same letterbox as a fresh start in updateLevelTitle.
	 */
	private static void resetEffects() {
		letterboxHeight = 160;
	}

	/*
	 * updateLevelTitle starts a freshly loaded level through resetScores, resetRound, resetTimers and
	 * resetPlayer in this order. Together they do what resetLevel(boolean) does after its loading.
	 */
	private static void resetScores() {
		resetStats();
	}

	private static void resetRound() {
		limitLeft = 0;
		limitRight = 0;
		limitTop = 0;
		limitBottom = 0;
		resetScriptState();
		createHud();
	}

	private static void resetTimers() {
		Entity.eventActive = false;
		Entity.eventCount = 0;
		Entity.eventTimer = 0;
		Entity.eventStep = 0;
		Entity.eventValue = 0;
	}

	private static void resetPlayer() {
		applyPlayerSettings();
		resetLevel();
	}

	private static void applyPlayerSettings() {
		if (playMode == 2) {
			maxHealth = 88;
		} else {
			// Each 3 steps of alpha add 12, e.g. alpha 7 gives 52+24 = 76 with upgradeStage 1.
			// maxHealth is a byte, so alpha above 20 pushes it past 127 and it wraps negative.
			maxHealth = (byte)(52 + 12 * (alpha / 3));
		}

		upgradeStage = alpha % 3;
		// Every round starts at full health.
		player.hp = maxHealth;
		healthGain = 0;
		healthLoss = 0;
		Entity.showingHelpFlag = false;
		Entity.targetSprite = null;
		Entity.pageCurrent = 0;
		Entity.pageCountEntity = 0;
		Entity.charIndex = 0;
		Entity.textVisible = false;
		Entity.shakingFlag = false;
	}

	private static byte[] readMapData(int chunk) throws Exception {
		byte[] data = readChunk(chunk);
		seekChunk(chunk + 1);
		mapColumns = readUnsignedShort();
		// mapColumns/mapRows are overwritten on every call, so after loadMap they hold the
		// dimensions read from chunk 8. getTile and setTile index collisionMap with those values,
		// so the call order in loadMap matters.
		mapRows = readUnsignedShort();
		return data;
	}

	private static byte[] readRawData(int chunk) throws Exception {
		return readChunk(chunk);
	}

	/**
	 * Chunks 1, 4 and 7 are the collision map and the two tile layers, each followed by a chunk
	 * with its width and height; chunks 6 and 9 are the flip bits of layers 0 and 1.
	 */
	private static void loadMap(int level) throws Exception {
		openArchive(levelFiles[level]);
		collisionMap = readMapData(1);
		layerData[0] = readMapData(4);
		layerFlags[0] = readRawData(6);
		layerData[1] = readMapData(7);
		layerFlags[1] = readRawData(9);
		mapPixelWidth = mapColumns * 24;
		if (levelTypes[level] == 4) {
			// Type 4 maps are 288 pixels wide for the camera, 48 more than the view.
			mapPixelWidth = 288;
			// getTile repeats the first 11 columns and 15 rows of a type 4 map.
			type4Cells = new int[11][15];
			for(int column = 0; column < 11; ++column) {
				for(int row = 0; row < 15; ++row) {
					type4Cells[column][row] = column + row * mapColumns;
				}
			}
		}

		mapPixelHeight = mapRows * 24;
		closeStream();

		for(int i = 0; i < collisionMap.length; ++i) {
			// Collision cells read as -1 are turned into 0.
			if (collisionMap[i] == -1) {
				collisionMap[i] = 0;
			}
		}

		// A fresh map leaves nothing for restoreUndo to put back.
		undoTop = -1;
	}

	private static void clearMap() {
		layerData[0] = null;
		layerData[1] = null;
		layerFlags[0] = null;
		layerFlags[1] = null;
		collisionMap = null;
	}

	/**
	 * Outside the columns or below the last row everything reads SOLID, and rows above the top do
	 * too except on type 4, where they read 0. On type 4, x 13 and y 20 read the cell at column 2,
	 * row 5 of the block.
	 */
	public static int getTile(int x, int y) {
		if (x >= 0 && x < mapColumns && y < mapRows) {
			if (levelTypes[stage] == 4) {
				if (y < 0) {
					return 0;
				}
			} else if (y < 0) {
				return Entity.SOLID;
			}

			// Stage type 4 repeats an 11x15 pattern through type4Cells instead of indexing the
			// whole map.
			if (levelTypes[stage] == 4) {
				int column = x % 11;
				int row = y % 15;
				return collisionMap[type4Cells[column][row]];
			}

			return collisionMap[x + y * mapColumns];
		} else {
			return Entity.SOLID;
		}
	}

	/**
	 * Writes outside the map are ignored.
	 */
	public static void setTile(int x, int y, int tile) {
		if (x >= 0 && y >= 0 && x < mapColumns && y < mapRows) {
			collisionMap[x + y * mapColumns] = (byte)tile;
		}
	}

	/**
	 * 256 little-endian ints from chunk 0 of "/19", one per 360/256 degrees.
	 */
	private static void loadSinTable() throws Exception {
		openArchive("/19");
		seekChunk(0);
		sinTable = new int[256];

		for(int i = 0; i < 256; ++i) {
			sinTable[i] = readInt();
		}

		closeStream();
	}

	/**
	 * Degrees go to a 256-step table: 90 gives index 64, 180 gives 128, and negative angles are
	 * brought into range first.
	 */
	public static int sin(int angle) {
		while(angle < 0) {
			angle += 360;
		}

		return sinTable[angle % 360 * 256 / 360];
	}

	/**
	 * Finds the first i below 64 with table[i] >= value >= table[i + 1] and returns (i + 1) * 90 /
	 * 64 degrees, so i 31 gives 45. It returns -1 when value is outside 0..256 or no pair matches.
	 */
	public static int arcSin(int value) {
		if (value <= 256 && value >= 0) {
			for(int i = 0; i < 64; ++i) {
				if (sinTable[i] >= value && sinTable[i + 1] <= value) {
					return (i + 1) * 90 / 64;
				}
			}

			return -1;
		} else {
			return -1;
		}
	}

	public static int cos(int angle) {
		return sin(90 - angle);
	}

	/**
	 * Returns min up to max - 1: (24, 72) gives 24..71 and (-144, 0) gives -144..-1; equal bounds
	 * return max.
	 */
	public static int randomRange(int min, int max) {
		if (max != min) {
			int value;
			if ((value = random.nextInt()) < 0) {
				value *= -1;
			}

			return min + value % (max - min);
		} else {
			return max;
		}
	}

	// Integer approximation of the length of the vector (dx, dy)
	public static int approxDistance(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		} else {
			if (dx < 0) {
				dx = -dx;
			}

			if (dy < 0) {
				dy = -dy;
			}

			int smaller = dx > dy ? dy : dx;
			return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 3);
		}
	}

	/**
	 * Reads the chunk from whichever archive is open at the time.
	 */
	static Sprite loadSprite(int chunk) throws Exception {
		Sprite sprite = new Sprite();
		sprite.load(readChunk(chunk), 0);
		return sprite;
	}

	public static Sprite getSprite(int index) {
		return sprites[index];
	}

	private static void loadStrings(int table) throws Exception {
		// Only savedLanguage 0 or 1 opens a string archive. Any other value reads the chunk from
		// whatever stream is currently open.
		switch(GloftGLMH.savedLanguage) {
		case 0:
			openArchive("/16");
			break;
		case 1:
			openArchive("/17");
			break;
		default:
			break;
		}

		byte[] data = readChunk(table);
		closeStream();
		parseStrings(table, data);
	}

	private static void unloadStrings(int table) {
		clearStrings(table);
	}

	/**
	 * Chunk layout: a 4-byte little-endian count, then count 2-byte lengths, then the entries back
	 * to back. Each entry gets a 2-byte big-endian length in front so DataInputStream.readUTF
	 * decodes it as modified UTF-8. A failure part way leaves the table with null entries after
	 * the last decoded one.
	 */
	private static void parseStrings(int table, byte[] data) {
		if (data == null) {
			return;
		}

		try {
			InputStream input = new ByteArrayInputStream(data);
			DataInputStream reader = new DataInputStream(input);
			DataInputStream entryReader = null;
			int count = reader.read() & 255 | (reader.read() & 255) << 8 | (reader.read() & 255) << 16 | (reader.read() & 255) << 24;
			short[] lengths = new short[count];

			for(int i = 0; i < count; ++i) {
				lengths[i] = (short)(reader.read() & 255 | (reader.read() & 255) << 8);
			}

			texts[table] = new String[count];

			// Each entry is prefixed with its length so that readUTF can decode it
			for(int i = 0; i < count; ++i) {
				short length;
				byte[] text = new byte[length = lengths[i]];
				byte[] utf = new byte[length + 2];
				reader.read(text, 0, length);
				utf[0] = (byte)(text.length >> 8);
				utf[1] = (byte)text.length;
				System.arraycopy(text, 0, utf, 2, text.length);
				input = new ByteArrayInputStream(utf);
				entryReader = new DataInputStream(input);
				texts[table][i] = entryReader.readUTF();
			}

			reader.close();
			input.close();
			entryReader.close();
		} catch (Exception e) {
		}
	}

	private static void clearStrings(int table) {
		texts[table] = null;
	}

	static String getString(int table, int index) {
		return texts[table][index];
	}

	// Groups the digits in threes with the separator used by the current language
	private static String formatNumber(long value) {
		boolean nonNegative = value >= 0L;
		String digits = String.valueOf(Math.abs(value));
		boolean groupLongOnly = false;
		int separator = separatorSpace;
		// language must be set before any number is formatted.
		if (language.equals("EN")) {
			separator = separatorComma;
		} else if (language.equals("DE") || language.equals("GE") || language.equals("IT")) {
			separator = separatorDot;
		} else if (language.equals("SP")) {
			groupLongOnly = true;
		} else if (language.equals("FR")) {
			groupLongOnly = true;
		} else if (!language.equals("PT") && !language.equals("PL")) {
			if (!language.equals("BR") && !language.equals("PT-BR")) {
				if (language.equals("RU")) {
					groupLongOnly = true;
				} else if (language.equals("TR")) {
					separator = separatorDot;
				} else if (language.equals("CZ")) {
					groupLongOnly = true;
				}
			} else {
				separator = separatorDot;
			}
		}

		String result;
		if (groupLongOnly && digits.length() < 5) {
			result = digits;
		} else {
			result = "";

			// Groups are taken from the right, three digits at a time, so the leftmost group may
			// be shorter.
			for(int end = digits.length(); end > 0; end -= 3) {
				String separatorText = " ";
				if (separator == separatorDot) {
					separatorText = ".";
				} else if (separator == separatorComma) {
					separatorText = ",";
				}

				if (!groupLongOnly || groupLongOnly && digits.length() >= 5) {
					if (end != digits.length()) {
						result = new StringBuffer().append(separatorText).append(result).toString();
					}

					result = new StringBuffer().append(digits.substring(end - 3 < 0 ? 0 : end - 3, end)).append(result).toString();
				}
			}
		}

		if (!nonNegative) {
			result = new StringBuffer().append("- ").append(result).toString();
		}

		return result;
	}

	/**
	 * Writers store little-endian and return the offset just past what they wrote.
	 */
	static int writeByte(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte)value;
		return offset;
	}

	static int writeShort(byte[] buffer, int offset, short value) {
		buffer[offset++] = (byte)(value & 255);
		buffer[offset++] = (byte)(value >>> 8 & 255);
		return offset;
	}

	private static int writeInt(byte[] buffer, int offset, int value) {
		buffer[offset++] = (byte)(value & 255);
		buffer[offset++] = (byte)(value >>> 8 & 255);
		buffer[offset++] = (byte)(value >>> 16 & 255);
		buffer[offset++] = (byte)(value >>> 24 & 255);
		return offset;
	}

	private static byte readByte(byte[] buffer, int offset) {
		return buffer[offset];
	}

	/**
	 * The result is sign-extended, so a stored 40000 reads back as -25536.
	 */
	private static short readShort(byte[] buffer, int offset) {
		return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
	}

	private static int readInt(byte[] buffer, int offset) {
		return buffer[offset++] & 255 | (buffer[offset++] & 255) << 8 | (buffer[offset++] & 255) << 16 | (buffer[offset] & 255) << 24;
	}

    /**
     * 打开资源文件.
     *
     * @param archiveName 资源文件名
     * @throws Exception the exception
     */
    private static void openArchive(String archiveName)
            throws Exception {
        // closeStream keeps resourceName, so opening the same name again returns here with no
        // stream, and seekChunk reopens it when resourceStream is null.
        if (resourceName != null && archiveName.compareTo(resourceName) == 0) {
            // 一致的文件名, 直接返回
            return;
        }
		/* 1.关闭资源文件, 执行清除工作 */
        if (resourceStream != null) {
            closeStream();
        }
		/* 2.初始化资源信息 */
        resourceName = archiveName;
        resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName));
        // 获取条目总数
        entryCount = (short) readUnsignedShort();
        // 获取 chunk 块的数量
        chunkTotal = (short) readUnsignedShort();
        chunkStarts = new short[chunkTotal];
        for (int i = 0; i < chunkTotal; i++) {
            // 读取每段chunk中的起始条目.
            chunkStarts[i] = (short) readUnsignedShort();
        }
        currentChunk = 0;
        // The offset table of chunk 0 follows the header directly in the stream.
        loadChunk();
    }

    /**
     * 读取当前chunk的偏移表.
     * @throws Exception
     */
    private static void loadChunk() throws Exception {
        int entries;
        // The last chunk runs to the total entry count. Example: entryCount 10 with chunkStarts
        // {0, 6} gives 6 entries in chunk 0 and 4 in chunk 1.
        if (currentChunk == chunkTotal - 1) {
            entries = entryCount - chunkStarts[currentChunk];
        } else {
            entries = chunkStarts[currentChunk + 1] - chunkStarts[currentChunk];
        }
        // One offset more than there are entries, so each entry's size is the next offset minus
        // its own.
        chunkOffsets = new int[entries + 1];
        for (int i = 0; i < entries + 1; i++) {
            chunkOffsets[i] = readInt();
        }
    }

    /**
     * Close resource file.
     *
     * @throws Exception the exception
     */
    private static void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        resourceOffset = 0;
        // 垃圾回收
        System.gc();
    }

    /**
     * 找到指定条目所在的chunk文件并移动到该条目的位置, 返回该条目的大小.
     *
     * @param pos 条目索引
     * @return 条目的大小
     * @throws Exception the exception
     */
    private static int seekChunk(int pos) throws Exception {
        int chunk;
        // Walks down to the last chunk whose first entry is at or below pos; with starts {0, 6},
        // entry 7 is in chunk 1 at local index 1.
        for (chunk = chunkTotal - 1; chunk >= 0; chunk--) {
            if (chunkStarts[chunk] <= pos) {
                break;
            }
        }
        // 一个数据文件分成多个chunk文件, 第0个chunk为资源文件本身, 其余为 "名称.序号"
        if (currentChunk != chunk) {
            currentChunk = chunk;
            closeStream();
            // Offsets in chunk 0 count from the start of the file, so the reopened stream must
            // read past the header again to bring resourceOffset back in line; the offset table then
            // follows in loadChunk.
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName));
                // 跳过文件头: 条目总数
                readUnsignedShort();
                // 获取 chunk 块的数量
                readUnsignedShort();
                for (int i = 0; i < chunkTotal; i++) {
                    // 读取每段chunk中的起始条目.
                    readUnsignedShort();
                }
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName + "." + currentChunk));
            }
            loadChunk();
        } else if (resourceStream == null) {
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName));
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName + "." + currentChunk));
            }
        }
        // 条目在当前chunk中的索引
        int result = pos - chunkStarts[currentChunk];
        // 获取存储的指定块的起始点
        int startOffset = chunkOffsets[result];
        // 该资源块的大小
        int resourceSize = chunkOffsets[result + 1] - chunkOffsets[result] - 1;
        // 移动到指定的开始位置
        seekTo(startOffset);
        // Each entry starts with one byte that is read and dropped here, which is why the size
        // above subtracts 1.
        readByte();
        return resourceSize;
    }

    /**
     * 读取指定条目的数据.
     *
     * @param pos 条目索引
     * @return 读取的数据, 大小为负时返回 null
     * @throws Exception the exception
     */
    private static byte[] readChunk(int pos) throws Exception {
        int size = seekChunk(pos);
        if (size < 0) {
            return null;
        }
        byte[] chunkData = new byte[size];
        readFully(chunkData, 0, chunkData.length);
        return chunkData;
    }

    /**
     * Seek to stpos.
     *
     * @param pos the pos
     * @throws Exception the exception
     */
    private static void seekTo(int pos) throws Exception {
        if (resourceOffset == pos) {
            return;
        }
        // The stream can only move forward, so a backward seek reopens the current chunk
        // (closeStream resets resourceOffset to 0) and skips from the start.
        if (resourceOffset > pos) {
            closeStream();
            if (currentChunk == 0) {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName));
            } else {
                resourceStream = resourceName.getClass().getResourceAsStream(BootController.resolvePath(resourceName + "." + currentChunk));
            }
        } else {
            pos -= resourceOffset;
        }
        skipBytes(pos);
    }

    /**
     * Skip bytes.
     *
     * @param count the bytes to skip
     * @throws Exception the exception
     */
    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        // Skipping reads through one shared 256-byte buffer so that resourceOffset is updated by
        // readFully. Example: 600 bytes are read as 256, 256 and 88.
        if (chunkBuffer == null) {
            chunkBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(chunkBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(chunkBuffer, 0, count);
        }
    }

    /**
     * 读取一个字节.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readByte() throws Exception {
        // Only a byte actually read moves resourceOffset; -1 at the end of the stream does not.
        int result = resourceStream.read();
        if (result >= 0) {
            resourceOffset++;
        }
        return result;
    }

    /**
     * 读取short数据, 低位 - 高位排列.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readUnsignedShort() throws Exception {
        int short0 = readByte();
        int short1 = readByte();
        return (short0 & 0xff) | ((short1 & 0xff) << 8);
    }

    /**
     * 读取一个int数据, 低位 - 高位排列.
     *
     * @return the int
     * @throws Exception the exception
     */
    private static int readInt() throws Exception {
        int short0 = readByte();
        int short1 = readByte();
        int short2 = readByte();
        int short3 = readByte();
        return (short0 & 0xff) | ((short1 & 0xff) << 8) | (((short2 & 0xff) << 16) | ((short3 & 0xff) << 24));
    }

    /**
     * 读取指定数量的数据.
     *
     * @param data        the b
     * @param off         the off
     * @param requestSize the len
     * @return the int
     * @throws Exception the exception
     */
    private static int readFully(byte[] data, int off, int requestSize) throws Exception {
        int readSize;
        int offset = off;
        int remainSize = requestSize;

        while (remainSize > 0) {
            readSize = resourceStream.read(data, offset, remainSize);
            remainSize -= readSize;
            offset += readSize;
        }
        // resourceOffset moves by the requested count, not by what read returned.
        resourceOffset += requestSize;
        return requestSize;
    }

    private static String menuLabel(int row, int label) {
        return getString(0, menuItems[row][label]);
    }

    /**
     * Minutes and seconds, each padded to two digits: 75 gives 01:15, and 0 gives --:--, which
     * mode 1 uses for a stage with no best time yet.
     */
    private static String formatTime(int seconds) {
        if (seconds == 0) {
            return "--:--";
        }
        int mins = seconds / 60;
        int secs = seconds % 60;
        return (mins < 10 ? "0" : "") + mins + ":" + (secs < 10 ? "0" : "") + secs;
    }

    /**
     * 菜单绘制.
     *
     * @param col 菜单索引
     * @param x   文本中心横坐标
     */
    private static void drawMenu(int col, int x) {
        if (menuTitles[col] != -1) {
            mainSprite.palette = 1;
            mainSprite.drawString(graphics, getString(0, menuTitles[col]), 120, 10, 17);
        }
        // 菜单起始Y, 由菜单条目数决定
        int rowTop = 160 - ((col == 2 ? stageRows : menuItems[col].length) * 21 / 2) + 15;
        if (col == 2) {
            rowTop += 10;
        }
        if (col == 2) { //关卡列表
            int showCol = 0;
            int detailLines = 2;
            if (playMode == 1) {
                detailLines = 4;
            }

            // 选中条目的详情框高度
            int detailHeight = 21 + detailLines * 15 + 6;
            int hintTopY = 177 - detailHeight / 2;

            // 上下方可显示的条目数
            int rowsAbove = (hintTopY - 80) / 21;
            // With the 57-pixel box, (149 - 80) / 21 = 3 rows fit above and (275 - 206) / 21 = 3
            // below.
            int rowsBelow = (275 - (hintTopY + detailHeight)) / 21;

            // Clamp to the rows that exist above and below the selection so no level outside
            // 0..stageRows-1 is drawn.
            int rowsAboveShown = selectedRow < rowsAbove ? selectedRow : rowsAbove;
            int rowsBelowShown = stageRows - selectedRow - 1 < rowsBelow ?
                    stageRows - selectedRow - 1 : rowsBelow;

            drawCursorBox(hintTopY);
            String itemDescStr = menuLabel(col, 0) + " " + (selectedRow + 1);
            // In playMode 1 a zero byte at 136 + row marks the level as locked and grey (palette
            // 2).
            if (playMode == 1 && readByte(saveData, 136 + selectedRow) == 0) {
                mainSprite.palette = 0x02;
            } else {
                mainSprite.palette = 0x01;
            }
            mainSprite.drawString(graphics, itemDescStr, x, hintTopY, 3);

            drawGradientBox(graphics, 20, hintTopY + 9, 100, detailLines * 15 + 4, 0, 0xaa000000, 0);
            drawGradientBox(graphics, 120, hintTopY + 9, 100, detailLines * 15 + 4, 0xaa000000, 0x000000, 0);
            if (playMode == 1) {
                secondSprite.palette = 0;
                secondSprite.drawString(graphics, getString(2, showCol + selectedRow), 120, hintTopY + 21 - 3, 3);
                secondSprite.palette = 1;
                // In mode 1 the second line shows string 88 for a locked stage, and otherwise 84
                // when a best time is stored and 85 when not.
                if (readByte(saveData, 136 + selectedRow) == 0) {
                    secondSprite.drawString(graphics, getString(0, 88), 120, hintTopY + 21 + 15 - 3, 3);
                } else {
                    secondSprite.drawString(graphics,
                            getString(0, 84 + (readShort(saveData, 147 + (selectedRow << 1)) > 0 ? 0 : 1)),
                            120, hintTopY + 21 + 15 - 3, 3);
                }

                secondSprite.palette = 0;
                secondSprite.drawString(graphics, getString(0, 86), 80, hintTopY + 21 + 30 - 3, 3);
                secondSprite.drawString(graphics, formatTime(levelTimes[selectedRow]), 180, hintTopY + 21 + 30 - 3, 3);

                secondSprite.drawString(graphics, getString(0, 87), 80, hintTopY + 21 + 45 - 3, 3);
                secondSprite.drawString(graphics, formatTime(readShort(saveData, 147 + (selectedRow << 1))), 180, hintTopY + 21 + 45 - 3, 3);
            } else {
                secondSprite.palette = 0;
                secondSprite.drawString(graphics, getString(2, showCol + selectedRow), 120, hintTopY + 21 - 3, 3);
                secondSprite.palette = 1;
                // Stages below the furthest reached show string 84, the rest 85.
                secondSprite.drawString(graphics, getString(0, 84 + (selectedRow < readByte(saveData, 6 + difficulty) ?
                        0 : 1)), 80, hintTopY + 21 + 15 - 3, 3);
                //完成百分比
                int completePercent = 0;
                // Completion is the best coin count against the stored total, so 7 of 10 shows
                // 70%; stages not reached yet, or with no stored total, show 0%.
                if (selectedRow < readByte(saveData, 6 + difficulty)) {
                    if (readShort(saveData, 169 + (selectedRow << 1)) > 0) {
                        completePercent = readShort(saveData, 191 + difficulty * 11 * 2 + (selectedRow << 1))
                                * 100 / readShort(saveData, 169 + (selectedRow << 1));
                    }
                }
                secondSprite.palette = 0;
                secondSprite.drawString(graphics, completePercent + "%", 188, hintTopY + 21 + 15 - 3, 6);
                overlaySprite.drawFrame(graphics, 10, 0, 178, hintTopY + 21 + 15 - 3 + 1, 0, 0, 0);
            }
            // 详情框底部分割线
            drawGradientBox(graphics, 120, hintTopY + detailLines * 15 + 13, 100, 1, 0xaae6b335, 0x00e6b335, 0);
            drawGradientBox(graphics, 20, hintTopY + detailLines * 15 + 13, 100, 1, 0x00e6b335, 0xaae6b335, 0);

            // 选中条目上方的条目
            int i = selectedRow - 1;
            while (rowsAboveShown > 0) {
                String menuTitleStr = menuLabel(col, 0) + " " + (i + 1);
                if (playMode == 1 && readByte(saveData, 136 + i) == 0) {
                    mainSprite.palette = 0x02;
                } else {
                    mainSprite.palette = 0;
                }
                mainSprite.drawString(graphics, menuTitleStr, x, hintTopY - 21 * (selectedRow - i + 1), 3);
                rowsAboveShown--;
                i--;
            }

            // 选中条目下方的条目
            i = selectedRow + 1;
            while (rowsBelowShown > 0) {
                String menuTitleStr = menuLabel(col, 0) + " " + (i + 1);
                if (playMode == 1 && readByte(saveData, 136 + i) == 0) {
                    mainSprite.palette = 0x02;
                } else {
                    mainSprite.palette = 0;
                }
                mainSprite.drawString(graphics, menuTitleStr, x, hintTopY + detailHeight + 21 * (i - selectedRow), 3);
                rowsBelowShown--;
                i++;
            }

            // 上下滚动箭头
            if (selectedRow > 0) {
                overlaySprite.drawFrame(graphics, 22, frame % overlaySprite.frameCount(22), 120, hintTopY - 21, 0, 0, 0);
            }
            if (selectedRow < (stageRows - 1)) {
                overlaySprite.drawFrame(graphics, 23, frame % overlaySprite.frameCount(23), 120, hintTopY + detailHeight, 0, 0, 0);
            }

        } else {
            int rowOfyy = -1;
            int indexOfShow = 0;
            // rowOfyy and indexOfShow both follow pp, one row per item.
            for (int pp = 0; pp < menuItems[col].length; pp++) {
                rowOfyy++;
                int xOfCenter = x;
                String itemDescStr;
                if (selectedRow == indexOfShow) {
                    drawCursorAt(rowTop, rowOfyy);
                }
                itemDescStr = menuLabel(col, pp);
                if (col == 8) {
                    if (pp != 1) {
                        mainSprite.palette = selectedRow == pp ? 1 : 0;
                    } else {
                        if (!allStagesCleared()) {
                            mainSprite.palette = 2;
                        } else {
                            mainSprite.palette = selectedRow == pp ? 1 : 0;
                        }
                    }
                } else if (col == 4) {
                    // In menu 4, rows 1 and 2 stay grey until bytes 4 and 5 are set.
                    if (pp > 0 && readByte(saveData, 4 + pp - 1) == 0) {
                        mainSprite.palette = 2;
                    } else {
                        mainSprite.palette = selectedRow == pp ? 1 : 0;
                    }
                } else {
                    mainSprite.palette = selectedRow == pp ? 1 : 0;
                }
                // Item 1 is drawn in palette 1 whether or not it is selected.
                if (menuItems[col][pp] == 1) {
                    mainSprite.palette = 1;
                }
                if (menuItems[col][pp] == 5
                        || menuItems[col][pp] == 7
                        || menuItems[col][pp] == 36
                        || menuItems[col][pp] == 6) {
                    mainSprite.palette = 0x02;
                }
                // 开关选项: 附加开/关状态文本
                if (menuItems[col][pp] == 26) {
                    mainSprite.drawString(graphics, itemDescStr + ": " +
                            (soundEnabled ? getString(0, 24) : getString(0, 25)),
                            xOfCenter, rowTop + 21 * rowOfyy, 3);
                } else if (menuItems[col][pp] == 89) {
                    mainSprite.drawString(graphics, itemDescStr + ": " +
                            (musicOn ? getString(0, 24) : getString(0, 25)),
                            xOfCenter, rowTop + 21 * rowOfyy, 3);
                } else {
                    mainSprite.drawString(graphics, itemDescStr, xOfCenter, rowTop + 21 * rowOfyy, 3);
                    if (menuItems[col][pp] == 5
                            || menuItems[col][pp] == 7
                            || menuItems[col][pp] == 36
                            || menuItems[col][pp] == 6) {
                        //小锁图标绘制
                        Countdown.drawLock(graphics, 220, rowTop + 21 * rowOfyy - 8, 240, 320);
                    }
                }
                indexOfShow++;
            }

            // 选中条目的说明文本.
            if (col == 8) {
                if (selectedRow != 1 || !allStagesCleared()) {
                    secondSprite.palette = 0;
                    secondSprite.drawWrappedText(graphics, getString(0, 39 + selectedRow), 120, 248, 230, 3);
                }
            } else if (col == 4) {
                if (selectedRow > 0 && readByte(saveData, 4 + selectedRow - 1) == 0) {
                    secondSprite.palette = 0;
                    secondSprite.drawWrappedText(graphics, getString(0, 34 + selectedRow - 1), 120, 248, 230, 3);
                }
            }
        }
        // The bottom labels follow. Locked rows show only the right label, options rows 0 and 1
        // add string 21 on the left, and every other menu pairs its right label (empty for menus 0
        // and 3) with string 90 on the left.
        if (menuChanged) {
            return;
        }
        String unlockHint;
        if (col == 4) {
            if (selectedRow > 0 && readByte(saveData, 4 + selectedRow - 1) == 0) {
                showMessage(getString(0, 20), "");
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 8) {
            if (selectedRow != 1 || allStagesCleared()) {
                unlockHint = getString(0, 20);
            } else {
                showMessage(getString(0, 20), "");
                return;
            }
        } else if (col == 2) {
            if (playMode == 1 && readByte(saveData, 136 + selectedRow) == 0 && !framesLoaded) {
                showMessage(getString(0, 20), "");
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 5 || col == 6) {
            if (selectedRow < 2) {
                showMessage(getString(0, 20), getString(0, 21));
                return;
            }
            unlockHint = getString(0, 20);
        } else if (col == 1 || col == 7 || col == 5 || col == 6) {
            unlockHint = getString(0, 20);
        } else {
            unlockHint = "";
        }
        showMessage(unlockHint, getString(0, 90));
    }

    /**
     * Cursor move.
     *
     * @param itemNums the item nums
     */
    private static void moveSelection(int itemNums) {
        if (itemNums <= 0) {
            return;
        }
        //向上移动一格, 循环选择
        if (isKeyPressed(Entity.KEY_UP)) {
            //关卡列表到顶时不再移动
            if (currentMenu == 2 && selectedRow <= 0) {
                return;
            }
            // Adding itemNums - 1 and taking the remainder steps back one with wrap-around, so row
            // 0 of 9 goes to 8.
            selectedRow = selectedRow + (itemNums - 1);
            selectedRow = selectedRow % itemNums;
            playSoundOnce(36);
            //向下移动一格, 循环选择
        } else if (isKeyPressed(Entity.KEY_DOWN)) {
            //关卡列表到底时不再移动
            if (currentMenu == 2 && selectedRow >= stageRows - 1) {
                return;
            }
            selectedRow++;
            selectedRow = selectedRow % itemNums;
            playSoundOnce(36);
        }
    }

    /**
     * Draw cursor.
     *
     * @param y the y
     */
    private static void drawCursorBox(int y) {
        // Two mirrored halves 100 pixels wide meet at x 120; each is most opaque at the centre and
        // fades out toward its outer end, with thin lines above and below, 20 pixels tall around
        // y.
        drawGradientBox(graphics, 120, y - 10 - 1, 100, 20, 0xaace1800, 0x00ce1800, 0);
        drawGradientBox(graphics, 20, y - 10 - 1, 100, 20, 0x00ce1800, 0xaace1800, 0);
        drawGradientBox(graphics, 120, y - 10 - 2, 100, 1, 0xaae6b335, 0x00e6b335, 0);
        drawGradientBox(graphics, 20, y - 10 - 2, 100, 1, 0x00e6b335, 0xaae6b335, 0);
        drawGradientBox(graphics, 120, y + 10 - 1, 100, 1, 0xaae6b335, 0x00e6b335, 0);
        drawGradientBox(graphics, 20, y + 10 - 1, 100, 1, 0x00e6b335, 0xaae6b335, 0);
    }

    /**
     * Draw cursor.
     *
     * @param baseY the base y
     * @param index the index
     */
    private static void drawCursorAt(int baseY, int index) {
        // Menu rows are 21 pixels apart from baseY.
        drawCursorBox(baseY + 21 * index);
    }

    /**
     * Each stage needs a stored coin total at 169 + 2i and, on at least one difficulty, a best
     * coin count at 191, 213 or 235 + 2i that reaches that total; framesLoaded skips the check.
     */
    private static boolean allStagesCleared() {
        if (framesLoaded) {
            return true;
        }
        for (int i = 0; i < 11; i++) {
            short best;
            if ((best = readShort(saveData, 169 + i * 2)) == 0) {
                return false;
            }
            if (readShort(saveData, 191 + i * 2) < best
                    && readShort(saveData, 213 + i * 2) < best
                    && readShort(saveData, 235 + i * 2) < best) {
                return false;
            }
        }
        return true;
    }

    /**
     * Table layout: a count byte, then per script an id short, a track-count byte and two skipped
     * bytes. Each track has an opcode byte and one more byte, an actor id short when the opcode is
     * 2 or 3, a block-count short, and then its blocks. A block is a frame index short, a
     * command-count byte and the commands.
     */
    private static void parseScripts(byte[] data) {
        if (data == null) {
            return;
        }
        int pos = 0;
        int i = data[pos];
        pos++;
        short total = (short) i;
        scriptTracks = new byte[total][][];
        scriptIds = new short[total];
        trackOffsets = new int[total][];
        for (int j = 0; j < total; j++) {
            scriptIds[j] = (short) (((data[pos] & 0xff)) + (((data[pos + 1] & 0xff) << 8)));
            pos += 2;
            byte frame_size = data[pos++];
            pos += 2;
            scriptTracks[j] = new byte[frame_size][];
            trackOffsets[j] = new int[frame_size];
            for (int k = 0; k < frame_size; k++) {
                int frame_i = pos;
                byte opcode = data[pos++];
                pos++;
                switch (opcode) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short child_size = (short) (((data[pos] & 0xff)) + (((data[pos + 1] & 0xff) << 8)));
                pos += 2;
                int cpos = pos;
                for (int p = 0; p < child_size; p++) {
                    pos += 2;
                    byte cop = data[pos++];
                    for (int m = 0; m < cop; m++) {
                        byte cc = data[pos++];
                        // Codes of 100 and above get their argument length from commandArgLength;
                        // below 100 the switch gives a fixed length, and any code not listed has
                        // no argument bytes.
                        if (cc >= 100) {
                            pos += commandArgLength(cc);
                        } else {
                            // 按指令跳过其参数
                            switch (cc) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41:
                                    pos += 2;
                                // 11, 12, 21, 31 and 41 fall through the case below, taking 4
                                // bytes in all; 25 and 22 take 2.
                                case 25:
                                case 22:
                                    pos += 2;
                                    break;
                                case 23:
                                case 24:
                                case 43:
                                case 44:
                                    pos += 4;
                                    break;
                                case 34:
                                case 35:
                                case 36:
                                    // 34..36 carry an id plus 1..3 shorts: 4, 6 and 8 bytes;
                                    // 37..39 carry 1..3 shorts.
                                    pos += (((cc - 34) % 3 + 1) << 1) + 2;
                                    break;
                                case 37:
                                case 38:
                                case 39:
                                    pos += ((cc - 34) % 3 + 1) << 1;
                                    break;
                                case 32:
                                case 42:
                                    pos++;
                                    break;
                            }
                        }
                    }
                }
                // 内存拷贝
                int size = pos - frame_i;
                // The copy keeps the frame header and children. Two extra bytes at the end hold
                // the offset of the child data (low byte first), so resetScriptState can rewind
                // trackOffsets without reparsing.
                scriptTracks[j][k] = new byte[size + 2]; // 末尾两字节存储子数据的起始偏移
                // Offset of the first block within the copied track; for opcode 2 the header is 1
                // + 1 + 2 + 2 = 6 bytes, so blocks start at 6.
                trackOffsets[j][k] = cpos - frame_i;
                System.arraycopy(data, frame_i, scriptTracks[j][k], 0, size);
                scriptTracks[j][k][size] = (byte) (trackOffsets[j][k] & 0xff);
                scriptTracks[j][k][size + 1] = (byte) ((trackOffsets[j][k] >> 8) & 0xff);
            }
        }
        scriptStates = new short[total];
        resetScriptState();
    }

    /**
     * Every script becomes idle (-1) and each track is rewound to its first block from the two
     * bytes parseScripts appended.
     */
    private static void resetScriptState() {
        scriptsDisabled = false;
        chainedScript = -1;
        if (scriptStates != null) {
            for (int p = 0; p < scriptStates.length; p++) {
                scriptStates[p] = -1;
            }
        }
        if (scriptIds != null) {
            for (int p = 0; p < scriptIds.length; p++) {
                byte[][] tracks = scriptTracks[p];
                for (int i = 0; i < tracks.length; i++) {
                    byte[] track = tracks[i];
                    trackOffsets[p][i] = (track[track.length - 2] & 0xff) + ((track[track.length - 1] << 8) & 0xff);
                }
            }
        }
    }

    private static void releaseScripts() {
        scriptTracks = null;
        scriptIds = null;
        scriptStates = null;
        trackOffsets = null;
    }

    /**
     * Starts script pos at elapsed frame 0; the debugMode branch locks the camera, sets the
     * letterbox to 35 and zeroes both characters' positions and velocities for the scene.
     */
    public static void resetScript(int pos) {
        Countdown.resume();
        if (BootCanvas.debugMode) {
            BootCanvas.cameraLocked = true;
            BootCanvas.letterboxTarget = 35;
            resetInput();
            player.vx = player.posX = 0;
            player.vy = player.posY = 0;
            companion.vx = companion.posX = 0;
            companion.vy = companion.posY = 0;
        }
        scriptStates[pos] = 0;
        // Starting a different script while another is active marks chainedScript as -2.
        if (chainedScript >= 0 && pos != chainedScript) {
            chainedScript = -2;
        }
        Entity.animTick = 0;
    }

    private static void stopScript(int pos) {
        Countdown.pause();
        boolean allEnd = true;
        // -2 marks a finished script, distinct from idle -1; both count as not running.
        scriptStates[pos] = -2;
        for (int j = 0; j < scriptStates.length; j++) {
            if (scriptStates[j] >= 0) {
                allEnd = false;
            }
        }
        // cameraLocked and letterboxTarget are cleared only once no script is in a running state.
        if (allEnd) {
            BootCanvas.cameraLocked = false;
            BootCanvas.letterboxTarget = 0;
        }
        clearPending();
        // When pendingScript holds 308, the end of any script opens the results screen and clears
        // it.
        if (pendingScript == 308) {
            pendingScript = -1;
            changeState(15);
        }
    }

    public static int indexOfScript(int id) {
        for (int i = 0; i < scriptIds.length; i++) {
            if (scriptIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Checks for running scripts.
     * @return true, if successful
     */
    private static boolean hasRunningScripts() {
        // While scriptsDisabled is set, scripts count as not running no matter what their states are;
        // debugMode is cleared on both false paths.
        if (scriptsDisabled) {
            BootCanvas.debugMode = false;
            return false;
        }
        final short[] states = BootCanvas.scriptStates;

        if (states != null) {
            for (int i = 0; i < states.length; i++) {
                if (states[i] >= 0) {
                    // 脚本状态值大于等于0, 即脚本正在运行
                    return true;
                }
            }
        }
        BootCanvas.debugMode = false;
        return false;
    }

    // Advances every running script by one frame.
    private static void updateScripts() {
        // While scriptsDisabled is set, no script advances and the camera deltas keep their previous
        // values.
        if (scriptsDisabled) return;
        scrollStepX = 0;
        scrollStepY = 0;
        Entity entity = null;
        // Pressing this key marks the cutscene as skipped, which blocks chaining into chainedScript
        // below.
        if (isKeyPressed(131072)) {
            cutsceneSkipped = true;
        }
        for (int si = 0; si < scriptIds.length; si++) {
            if (scriptStates[si] >= 0) {
                boolean finished = true;
                byte[][] script = scriptTracks[si];
                // elapsed is the frame number before this update; resetScript starts it at 0.
                int elapsed = scriptStates[si]++;
                for (int ai = 0; ai < script.length; ai++) {
                    Entity actor = null;
                    byte[] anim = script[ai];
                    // A track is live while its offset has not reached the two trailing offset
                    // bytes.
                    if (trackOffsets[si][ai] < anim.length - 2) {
                        int opType;
                        switch (opType = anim[0]) {
                            // Opcode 2 drives an existing entity by id. Opcode 3 spawns a hidden
                            // spare entity keyed by spawn id, script and track, so the same actor
                            // is found again on later frames: spawn id 5 in script 2, track 3
                            // gives 327680 + 512 + 3. Opcode 1 has no actor and moves the camera.
                            case 2:
                                actor = findEntityById((anim[2] & 0xFF) + ((anim[3] & 0xFF) << 8));
                                break;
                            case 3: {
                                short spawnId;
                                int ownerKey;
                                if ((actor = getPending(ownerKey = ((spawnId = (short) ((anim[2] & 0xFF) + ((anim[3] & 0xFF) << 8))) << 16) + (si << 8) + ai)) == null) {
                                    player.spawnSpare(0, spawnId, 0, 200);
                                    actor = Entity.spare;
                                    Entity.spare = null;
                                    actor.id = ownerKey;
                                    actor.visible = false;
                                    addPending(actor);
                                }
                                break;
                            }
                        }
                        if (actor != null) actor.alive = true;

                        int opPos = trackOffsets[si][ai];
                        int endX = 0, endY = 0;
                        short endAlpha = 0;
                        short endFrame = -1, alphaFrame = -1;
                        // Each block starts with its frame index; the offset stays on a block
                        // until elapsed reaches that frame, and movement and alpha commands aim to
                        // land on it.
                        short frameIdx = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                        opPos += 2;
                        byte commandCount = anim[opPos++];
                        for (int i = 0; i < commandCount; i++) {
                            byte opCode;
                            if ((opCode = anim[opPos++]) >= 100) {
                                opPos += executeCommand(opCode, anim, opPos, elapsed, frameIdx);
                                continue;
                            }
                            switch (opCode) {
                                case 11:
                                case 12:
                                case 21:
                                case 31:
                                case 41: {
                                    int posX = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                                    opPos += 2;
                                    int posY = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                                    opPos += 2;
                                    // Position commands set their goal while the block is still
                                    // ahead or current; 21 keeps the actor's own coordinate when
                                    // the value is negative, and 12 treats the point as the centre
                                    // of the view.
                                    if (elapsed <= frameIdx) {
                                        endX = posX;
                                        endY = posY;
                                        if (opCode == 21) {
                                            if (posX < 0) {
                                                endX = actor.posX;
                                            }
                                            if (posY < 0) {
                                                endY = actor.posY;
                                            }
                                        }
                                        if (opCode == 12) {
                                            endX -= (240 >> 1);
                                            endY -= (320 >> 1);
                                        }
                                        // Camera targets are clamped to the map. With mapPixelWidth
                                        // 480, endX stays within 0..240.
                                        if (opCode == 11 || opCode == 12) {
                                            if (endX < 0) {
                                                endX = 0;
                                            } else if (endX > mapPixelWidth - 240) {
                                                endX = mapPixelWidth - 240;
                                            }
                                            if (endY < 0) {
                                                endY = 0;
                                            } else if (endY > mapPixelHeight - 320) {
                                                endY = mapPixelHeight - 320;
                                            }
                                        }
                                        endFrame = frameIdx;
                                    }
                                    // A spawned actor is placed at once at the start of its first
                                    // block.
                                    if (opType == 3 && elapsed == 0 && frameIdx == 0) {
                                        actor.posX = posX;
                                        actor.posY = posY;
                                    }
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    // Animation changes apply once the block's frame is reached;
                                    // 32 and 42 carry a byte and 22 a short, and a negative byte
                                    // is read as 128..255.
                                    if (frameIdx <= elapsed) {
                                        int animIdx = anim[opPos];
                                        if (opCode == 22) {
                                            animIdx = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                                        }
                                        if (animIdx < 0) {
                                            animIdx += 256;
                                        }
                                        actor.setAnimation(animIdx);
                                    }
                                    if (opCode == 22) {
                                        opPos += 2;
                                    } else {
                                        ++opPos;
                                    }
                                    continue;
                                case 23:
                                case 43:
                                    if (frameIdx <= elapsed) {
                                        int mask = (anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8) + ((anim[opPos + 2] & 0xFF) << 16) + ((anim[opPos + 3] & 0xFF) << 24);
                                        // Only the high 16 bits of the mask change flags, and flag
                                        // bit 0 then sets visible: mask 0x00010000 sets flag 1 and
                                        // shows the actor.
                                        actor.flags |= mask >> 16;
                                        actor.visible = (actor.flags & 1) != 0;
                                    }
                                    opPos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (frameIdx <= elapsed) {
                                        int mask = (anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8) + ((anim[opPos + 2] & 0xFF) << 16) + ((anim[opPos + 3] & 0xFF) << 24);
                                        actor.flags &= (~(mask >> 16));
                                        actor.visible = (actor.flags & 1) != 0;
                                    }
                                    opPos += 4;
                                    continue;
                                case 25: {
                                    short alphaValue = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                                    opPos += 2;
                                    if (elapsed <= frameIdx) {
                                        endAlpha = alphaValue;
                                        alphaFrame = frameIdx;
                                    }
                                    continue;
                                }
                                case 34:
                                case 35:
                                case 36: {
                                    int target = (anim[opPos++] & 0xFF) + ((anim[opPos++] & 0xFF) << 8);
                                    entity = findEntityById(target);
                                    break;
                                }
                                case 37:
                                case 38:
                                case 39:
                                    break;
                                default:
                                    continue;
                            }
                            // Commands 34..39 carry one to three 16-bit arguments.
                            int numArgs = (opCode - 34) % 3 + 1;
                            int option = -1;
                            if (numArgs >= 1) {
                                option = (anim[opPos++] & 0xFF) + ((anim[opPos++] & 0xFF) << 8);
                            }
                            if (numArgs >= 2) {
                                ++opPos;
                                ++opPos;
                            }
                            if (numArgs >= 3) {
                                ++opPos;
                                ++opPos;
                            }
                            // With a target id (34..36) the command ends here; 37..39 hand option
                            // to applyHudOption on the block's own frame.
                            if (entity != null) entity = null;
                            else if (elapsed == frameIdx) applyHudOption(option, numArgs);
                        }

                        // Once its frame is reached the offset moves past the block, so the next
                        // update reads the following block; a block still ahead is read again next
                        // frame.
                        if (elapsed == frameIdx) {
                            trackOffsets[si][ai] = opPos;
                        } else if (frameIdx < elapsed) {
                            trackOffsets[si][ai] = opPos;
                        }
                        if (trackOffsets[si][ai] < anim.length - 2) {
                            finished = false;
                        } else if (opType == 3) {
                            removeEntity(actor);
                        }
                        int tmpX, tmpY;
                        if (endFrame >= 0) {
                            // Remaining frames include the current one, so 100 pixels over 4
                            // frames moves 25 each frame and lands exactly on endFrame.
                            int remainingFrames = endFrame - elapsed + 1;
                            if (opType == 1) {
                                // The per-frame camera step is also kept in scrollStepX and
                                // scrollStepY, which are reset to 0 at the top of each update.
                                scrollStepX = (tmpX = (endX - scrollX) / remainingFrames);
                                scrollX += tmpX;
                                scrollStepY = (tmpY = (endY - scrollY) / remainingFrames);
                                scrollY += tmpY;
                            } else if (actor != null) {
                                actor.posX += (endX - actor.posX) / remainingFrames;
                                actor.posY += (endY - actor.posY) / remainingFrames;
                                actor.refresh();
                            }
                        }
                        if (alphaFrame >= 0 && actor != null) {
                            // Alpha moves by the same rule toward endAlpha and is copied into the
                            // sheet's opacity and tint.
                            actor.alpha += (endAlpha - actor.alpha) / (alphaFrame - elapsed + 1);
                            actor.sprite.opacity = actor.sprite.tint = actor.alpha;
                            actor.alphaLast = actor.alphaTarget = actor.alpha;
                            actor.refresh();
                        }
                    }
                }
                if (finished) {
                    stopScript(si);
                    if (chainedScript >= 0 && !cutsceneSkipped) {
                        resetScript(chainedScript);
                        script = scriptTracks[chainedScript];
                        for (int ai = 0; ai < script.length; ai++) {
                            // resetScript only sets the state, so the chained script's tracks are
                            // rewound here from their trailing offset bytes.
                            byte[] anim;
                            trackOffsets[chainedScript][ai] = ((anim = script[ai])[anim.length - 2] & 0xFF) + ((anim[anim.length - 1] & 0xFF) << 8);
                        }
                    }
                }
            }
        }
    }

    private static void applyHudOption(int option, int argCount) {
        // One-argument commands change nothing. Two-argument commands map options 0..2 to letterbox
        // targets and option 3 to state 15. Three-argument commands are ignored.
        if (argCount == 1) return;
        else if (argCount == 2) {
            switch (option) {
                case 0:
                    letterboxTarget = 160;
                    break;
                case 1:
                    letterboxTarget = 35;
                    break;
                case 2:
                    letterboxTarget = 0;
                    break;
                case 3:
                    changeState(15);
                    break;
            }
        }
    }

    // Number of argument bytes taken by a command code from 100 on.
    private static int commandArgLength(int code) {
        // Code 100 takes 6 bytes, 101 and 102 take 2, 103 none, 104 2, 105 6, and 106 and 107 2
        // each.
        return commandArgBytes[code - 0x64];
    }

    // Runs a command code from 100 on when its frame is reached; returns its argument length.
    private static int executeCommand(int cmd, byte[] buf, int n, int elapsed, int blockFrame) {
        int argLength = commandArgLength(cmd);
        // Commands on other frames still report their length, so the caller keeps its place in the
        // track.
        if (elapsed != blockFrame) {
            return argLength;
        }
        int opValue;
        switch (cmd) {
            // Moves the entity with the given id to (px, py).
            case 100:
                opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int px = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int py = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                findEntityById(opValue).moveTo(px, py);
                break;
            case 101:
                opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                // A chainedScript of -2 blocks chaining, and the command then clears it to -1.
                if (chainedScript != -2) {
                    chainedScript = indexOfScript(opValue);
                    break;
                }
                chainedScript = -1;
                break;
            case 102:
                // A negative id stops all sound; ids below 18 go through playSoundLoop and the
                // rest through playSoundOnce.
                if ((opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8))) < 0) {
                    stopSounds();
                    break;
                }
                if (opValue < 18) {
                    playSoundLoop(opValue);
                    break;
                }
                playSoundOnce(opValue);
                break;
            case 103:
                stopSounds();
                break;
            case 104:
                // Steady shake of the given strength, which the camera applies each frame.
                setShake((short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8)), true);
                break;
            case 105:
                int hintIdx = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int hintPrimaryId = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int hintSecondaryId = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                // Index 1 loads a title card (mode 8) from table 3, and any other index a dialogue
                // (mode 2) from the level's table 5 + stage; a loaded text opens state 21.
                if (hintIdx == 1) {
                    if (loadText(8, 3, hintPrimaryId, hintSecondaryId)) {
                        cutsceneSkipped = false;
                        changeState(21);
                    }
                    break;
                }
                if (loadText(2, 5 + stage, hintPrimaryId, hintSecondaryId)) {
                    cutsceneSkipped = false;
                    changeState(21);
                }
                break;
        }
        return argLength;
    }

    // Clears the save data but keeps its first two bytes.
    private static void resetSave() {
        int curMusicType = readByte(saveData, 0), cheatXorKey = readByte(saveData, 1);
        saveData = new byte[512];
        writeByte(saveData, 0, (byte) curMusicType);
        writeByte(saveData, 1, (byte) cheatXorKey);
        saveRecords(true);
        musicOn = true;
    }

    /**
     * Single-record store. Reading copies record 1 into saveData when it exists and leaves
     * saveData as it is otherwise; saving adds the record the first time and overwrites it later.
     * On failure the store is closed if it was opened and nothing is reported.
     */
    public static void saveRecords(boolean isSaving) {
        RecordStore recordstore = null;
        try {
            if ((recordstore = RecordStore.openRecordStore("/pop.sav", true)).getNumRecords() <= 0) {
                if (!isSaving) {
                    recordstore.closeRecordStore();
                    return;
                }
                recordstore.addRecord(saveData, 0, 512);
            } else if (isSaving) {
                recordstore.setRecord(1, saveData, 0, 512);
            } else {
                recordstore.getRecord(1, saveData, 0);
            }
            recordstore.closeRecordStore();
            return;
        } catch (Exception e) {
            try {
                if (recordstore != null) {
                    recordstore.closeRecordStore();
                }
            } catch (Exception closeExc) {
                // The store could not be closed
            }
            return;
        }
    }

    // Maps a device key code to its input bit.
    private static int keyToFlag(int n) {
        switch (n) {
            case -7:
                return 0x20000;
            case -6:
                return 0x40000;
            case -5:
                return 0x10000;
            case -4:
                return 0x2000;
            case -3:
                return 0x1000;
            case -2:
                return 0x8000;
            case -1:
                return 0x4000;
            case 35:
                return 0x400;
            case 42:
                return 0x800;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 0x10;
            case 53:
                return 0x20;
            case 54:
                return 0x40;
            case 55:
                return 0x80;
            case 56:
                return 0x100;
            case 57:
                return 0x200;
            default:
                return 0;
        }
    }

    // Returns the index of the key sequence just completed, or -1.
    private static int checkCheatKey() {
        // Each frame with a press shifts pressedKeys into the four-entry history and compares it
        // with every scoreRules row; a match clears the history so the same presses cannot match
        // twice.
        int cmpIdx;
        if (touchZones == null) {
            touchZones = new int[scoreRules[0].length];
        }
        if (hasKeyInput()) {
            for (cmpIdx = 0; cmpIdx < touchZones.length - 1; ++cmpIdx) {
                touchZones[cmpIdx] = touchZones[cmpIdx + 1];
            }
            touchZones[touchZones.length - 1] = pressedKeys;
            for (cmpIdx = 0; cmpIdx < scoreRules.length; ++cmpIdx) {
                boolean equal = true;
                for (int i = 0; i < scoreRules[cmpIdx].length; ++i) {
                    if (touchZones[i] != scoreRules[cmpIdx][i]) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    touchZones = null;
                    return cmpIdx;
                }
            }
        }
        return -1;
    }

    /**
     * Runs once after each frame. Presses and releases latched since the last call become this
     * frame's pressedKeys and releasedKeys, and held keys follow nextHeld. holdFrames restarts at
     * 0 when the held set changes, and framesSincePress restarts at 1 after a press.
     */
    private static void advanceKeyState() {
        if (pressedKeys != 0) {
            framesSincePress = 0;
        }
        ++framesSincePress;
        if (heldKeys != nextHeld) {
            holdFrames = -1;
        }
        if (heldKeys != 0) {
            ++holdFrames;
        }
        heldKeys = nextHeld;
        pressedKeys = newPresses;
        releasedKeys = newReleases;
        newPresses = 0;
        newReleases = 0;
    }

    protected final void keyPressed(int keyCode) {
        newPresses |= keyToFlag(keyCode);
        // During play, while the player is of kind 0xB1 or the exit walk runs, every bit but
        // 0x40000 is cleared from all input sets (-262145 is ~0x40000), and nothing is added to
        // the held sets.
        if (state == 0x8 && player != null && player.kind == 0xB1 || state == 0x8 && exitTimer >= 1) {
            clearInput(-262145);
            return;
        }
        // Presses also enter heldKeys at once, so a key pressed and released between two frames
        // still reads as held for a frame.
        heldKeys |= newPresses;
        nextHeld |= newPresses;
    }

    protected final void keyReleased(int keyCode) {
        newReleases |= keyToFlag(keyCode);
        // Only the next-frame set is cleared, so heldKeys still shows the key until
        // advanceKeyState runs.
        nextHeld &= ~newReleases;
    }

    public static boolean isAnyHeld(int mask) {
        if ((heldKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int mask) {
        if ((releasedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasKeyInput() {
        return pressedKeys != 0;
    }

    public static void resetInput() {
        dragX = nextHeld = heldKeys = newPresses = pressedKeys = releasedKeys = newReleases = 0;
        // Resetting input also drops the entity spawnSpare left in Entity.spare.
        Entity.clearSpare();
    }

    /**
     * Removes the mask bits from every input set, dragX included.
     */
    public static void clearInput(int mask) {
        nextHeld &= ~mask;
        heldKeys &= ~mask;
        pressedKeys &= ~mask;
        releasedKeys &= ~mask;
        newPresses &= ~mask;
        newReleases &= ~mask;
        dragX &= ~mask;
    }

    /**
     * Serves three states. State 6 scrolls the version and credits text over the dimmed menu art,
     * state 20 scrolls a fixed literal text and moves on to the level title on 0x40000, and state
     * 24 shows that text centred and opens state 27 on select.
     */
    private static void drawTitleScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (state == 6 && menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, 0);
            fillPixelRect(graphics, 0, 0, 240, 320, -1342177280);
        }
        graphics.setClip(0, 0, 240, 280);
        String info = "222";
        if (state == 6) {
            info = getString(1, 0);
        }
        if (state == 0x18) {
            secondSprite.drawString(graphics, info, 120, 160, 3);
        } else {
            secondSprite.drawString(graphics, info, 120, creditsY, 17);
            // The text climbs one pixel per frame and starts over from 280 once its bottom is 6
            // pixels above the top.
            --creditsY;
            if (secondSprite.textHeight(info, 240) + creditsY < -6) {
                creditsY = 280;
            }
        }
        graphics.setClip(0, 0, 240, 320);

        showMessage(state == 0x18 ? "" : getString(0, 20), state == 6 ? "" : getString(0, 19));
        if (isKeyPressed(262144) && state == 20) {
            changeState(9);
            return;
        }
        if (isKeyPressed(327712) && state == 0x18) {
            changeState(27);
            return;
        }
        // Holding fire or up skips the down speed-up and the back key; down adds 5 pixels to the
        // climb.
        if (isAnyHeld(Entity.KEY_FIRE)) {
            return;
        }
        if (isAnyHeld(Entity.KEY_UP)) {
            return;
        }
        if (isAnyHeld(Entity.KEY_DOWN)) {
            creditsY -= 5;
            return;
        }
        if (isKeyPressed(131072) && state != 0x18) {
            popState();
        }
    }

    // Player slot used for a sound id, or -1.
    private static int playerSlot(int soundId) {
        // Ids 0..7, 24, 27 and 36 share slot 0; the other slots group the remaining ids, and any
        // id not listed gets -1.
        int slot;
        switch (soundId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 24:
            case 0x1B:
            case 36:
                slot = 0;
                break;
            case 18:
            case 21:
            case 31:
            case 33:
                slot = 1;
                break;
            case 19:
            case 22:
            case 25:
            case 26:
            case 34:
            case 35:
                slot = 2;
                break;
            case 20:
            case 23:
            case 29:
            case 30:
            case 32:
                slot = 3;
                break;
            default:
                slot = -1;
                break;
        }
        return slot;
    }

    private static void loadSounds() {
        // Sound and hints both start enabled only when GloftGLMH.soundOn is set.
        soundEnabled = hintsEnabled = GloftGLMH.soundOn;
        players = new Player[4];
        playerSounds = new int[4];
        int i = 0;
        while (i < 4) {
            players[i] = null;
            playerSounds[i] = -1;
            i++;
        }
        try {
            openArchive("/20");
            System.out.println("loading sounds");
            i = 0;
            while (i < 37) {
                // All 37 sounds are read into memory; players are created on demand in playSound.
                soundData[i] = readChunk(i);
                i++;
            }
            closeSoundArchive();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }

    /**
     * Every sound is in soundData once read, so the archive is closed like the other loaders do.
     */
    private static void closeSoundArchive() throws Exception {
        closeStream();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            // End of media or a stop clears lastSoundId so isPlaying reports false.
            if (event == "endOfMedia" || event == "stopped") {
                lastSoundId = -1;
            }
            return;
        } catch (Exception playerExc) {
            return;
        }
    }

    // Creates the player for a sound, choosing the format from the data header.
    private static void playSound(int soundId) {
        // Builds a new player for the sound's slot unless that slot already holds this sound; the
        // data header picks WAV or MIDI, and anything else is played as AMR.
        try {
            if (soundId == -1) {
                return;
            }
            int slot = playerSlot(soundId);
            if (playerSounds[slot] == soundId && playerSounds[slot] != -1) {
                return;
            }
            if (players[slot] != null) {
                players[slot].close();
                players[slot] = null;
            }
            if (soundData[soundId][0] == 82 && soundData[soundId][1] == 73 && soundData[soundId][2] == 70 && soundData[soundId][3] == 70) {
                System.out.println("init WAV");
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/x-wav");
            } else if (soundData[soundId][0] == 77 && soundData[soundId][1] == 84 && soundData[soundId][2] == 104 && soundData[soundId][3] == 100) {
                System.out.println("init MIDI");
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/midi");
            } else {
                players[slot] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/amr");
            }
            players[slot].realize();
            // Events come back to the canvas BootController holds, through playerUpdate.
            players[slot].addPlayerListener(BootController.canvas);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isPlaying() {
        boolean isPlaying;
        int slot = playerSlot(lastSoundId);
        // Only looping sounds (ids below 18) count as playing.
        if (lastSoundId != -1 && slot != -1 && lastSoundId < 18) {
            isPlaying = players[slot].getState() == Player.STARTED;
        } else {
            isPlaying = false;
        }
        return isPlaying;
    }

	private static void playSoundImpl(int soundId, int loopCount) {
		  // these sound ids are never played
		  if (soundId == 19 || soundId == 26 || soundId == 23 || soundId == 24) {
		    return;
		  }
		  int group = playerSlot(soundId);
		  if (group == -1) {
		    return;
		  }
		  /* only if setting allows */
		  if (soundId == -1 || !soundEnabled) {
		    return;
		  }
		  // While a sound below 18 is playing, ids from 18 up are not started; otherwise every
		  // player stops before the new one starts, so a single sound plays at a time.
		  if (isPlaying() && soundId >= 18) {
		    return;
		  }
		  /* same sound already running on this player -> don't restart it */
		  if (players[group] != null
				&& players[group].getState() == Player.STARTED 
				&& soundId == playerSounds[group]) {
		    return;
		  }
		  stopAllPlayers();
		  playSound(soundId);
			  try {
				    // A new player is in REALIZED and gets prefetched; a reused one was rewound to
				    // media time 0 by stopAllPlayers.
				    if (players[group].getState() == Player.REALIZED) {
				    	players[group].prefetch();
					}
				    players[group].setLoopCount(loopCount);
				    players[group].start();
			      System.out.println("Player NRo " + group + "     Sound ID " + soundId);
				  playerSounds[group] = soundId;
				  lastSoundId = soundId;
			} catch (Exception e) {
		  }
	}
	
	public static void playSoundOnce(int soundId) {
		playSoundIfEnabled(soundId);
	}
	
	public static void playSoundWithLoop(int soundId, int loopCount) {
		  playSoundImpl(soundId, loopCount);
	}
	
	public static void playSoundLoop(int soundId) {
	  playSoundIfEnabled(soundId);
	}
	
	private static void playSoundWithCount(int soundId, int loopCount) {
	  playSoundImpl(soundId, loopCount);
	}
	
	private static void playSoundIfEnabled(int soundId)
	  {
	    // Sound 21 is muted while Entity.suppressSound is set; everything else plays once.
	    if(soundId == 21 && Entity.suppressSound)
	    {
	      return;
	    }
	    playSoundImpl(soundId, 1);
	  }
	
	private static void stopSounds() {
	  stopAllPlayers();
	}
	
	/**
	 * Stops each started player, deallocates prefetched ones and rewinds them all; the players
	 * stay in their slots for reuse.
	 */
	private static void stopAllPlayers() {
	  try {
	      for (int i = 0; i < 4; i++) {
	        if (players[i] != null) {
	          if (players[i].getState() == Player.STARTED) {
	            players[i].stop();
	          }
	          if (players[i].getState() == Player.PREFETCHED) {
	            players[i].deallocate();
	          }
	          players[i].setMediaTime(0L);
	        }
	  }
	    lastSoundId = -1;
	  } catch (Exception e) {
	  }
	}

	/**
	 * Modes 0, 4, 5 and 7 take one message, and 8 takes two (the title card's labels). Every other
	 * mode takes a page range from startIndex to endIndex. endIndex -1 means there is nothing to
	 * show.
	 */
	public static boolean loadText(int mode, int langIndex, int startIndex, int endIndex)
	{
	    if(endIndex == -1)
	    {
	      return false;
	    }
	    textMode = mode;
	    if(mode == 0 || mode == 4 || mode == 5 || mode == 7)
	    {
	      messages[0] = getString(langIndex, startIndex);
	    } else
	    if(mode == 8)
	    {
	      messages[0] = getString(langIndex, startIndex);
	      messages[1] = getString(langIndex, endIndex);
	    } else
	    {
	      if(endIndex < startIndex)
	      {
	        endIndex = startIndex;
	      }
	      // One label slot per page, so a range of more than 15 entries overruns messages and
	      // pagePositions.
	      pageCount = (endIndex - startIndex) + 1;
	      for(int j = 0; j < pageCount; j++)
	      {
	        // the first character of each entry is the box position, the rest is the text
	        String entry = getString(langIndex, startIndex + j);
	        // The first character gives the box position: an entry "2Hello" gives position 2, a
	        // box at the top, and the text "Hello".
	        pagePositions[j] = entry.charAt(0) - 48;
	        messages[j] = entry.substring(1, entry.length()).trim();
	      }
	     page = 0;
	    }
	    messageCount = 0;
	    shownChars = 1;
	    scrollStepX = 0;
	    scrollStepY = 0;
	    return true;
	  }

	  private static void createTextScene()
	  {
	    dialogEntity = new Entity();
	    dialogEntity.sprite = overlaySprite;
	    dialogEntity.frame = 0;
	  }
	
	  /**
	   * Black box with a two-line border; the side borders show only when it is narrower than the
	   * screen, and the Countdown line is drawn just below it.
	   */
	  private static void drawTextBox(int x, int y, int width, int height)
	  {
	    drawBottomBar(y + height + 1);
	    graphics.setColor(0);// bg box color
	    graphics.fillRect(x, y, width, height);
		
	    graphics.setColor(5100522);// outer border, light blue
	    graphics.drawLine(x, y - 2, x + width, y - 2);
	    graphics.drawLine(x, y + height + 1, x + width, y + height + 1);
	    if (width < 240) {
	      graphics.drawLine(x - 2, y, x - 2, y + height);
	      graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
	    }
	    
	    graphics.setColor(3306690);// inner border, dark blue
	    graphics.drawLine(x, y - 1, x + width, y - 1);
	    graphics.drawLine(x, y + height, x + width, y + height);
	    if (width < 240) {
			graphics.drawLine(x - 1, y, x - 1, y + height);
			graphics.drawLine(x + width, y, x + width, y + height);
		}
	  }

	/**
	 * A text scene is shown over the level as it stood when the scene began, so the level is
	 * drawn first; drawWorld itself leaves the HUD out under a title card.
	 */
	private static void drawSceneBackdrop() {
		drawWorld();
	}

	private static void drawTextScene() {
		int boxY = 0;
		graphics.setClip(0, 0, 240, 320);
		drawSceneBackdrop();
		switch (textMode) {
		case 0:
		case 4:
		case 5:
			// Modes 4 and 5 use a 240-pixel box from y 60. Mode 0 starts at y 240 with a box at
			// least 60 tall, moved up so it ends by y 317.
			int y = ((textMode == 4) || (textMode == 5) ? 60 : 240);
			int height = secondSprite.textHeight(messages[0], 240) + 4;
			if (height < 60) {
				height = 60;
			}
			if (y + height > 317) {
				y = 317 - height;
			}
			if ((textMode == 4) || (textMode == 5)) {
				drawTextBox(0, y, 240, 240);
			} else {
				drawTextBox(0, y, 240, height);
				overlaySprite.drawFrame(graphics, 24, frame
						% overlaySprite.frameCount(24), 240 - 8, y + height - 8, 0, 0,
						0);
			}
			if ((textMode == 4) || (textMode == 5)) {
				secondSprite.drawWrappedText(graphics, messages[0], 120, y + 120, 230, 3);
			} else {
				secondSprite.drawWrappedText(graphics, messages[0], 240 / 2, y + height / 2, 230, 3);
			}
			// Fire or a held textSceneKey closes the message: mode 5 goes to results, the others
			// back to play.
			if (isKeyPressed(Entity.KEY_FIRE) || isAnyHeld(textSceneKey)) {
				if (textMode == 5) {
					changeState(15);
				} else {
					changeState(8);
				}
			}
			break;
		case 8:
			drawTitleCard();
			break;

		case 1:
		case 2:
		case 3:
			graphics.setClip(0, 0, 240, 320);
			// Position 1 puts the box at the bottom (y 198); positions 2 and 3 put it at the top
			// with different portrait animations.
			if (pagePositions[page] == 1) {
				boxY = 198; // show text area at bottom of screen
				dialogEntity.setAnimation(8);
			} else if (pagePositions[page] == 2) {
				boxY = 10; // show text area at top of screen
				dialogEntity.setAnimation(9);
			} else if (pagePositions[page] == 3) {
				boxY = 10;
				dialogEntity.setAnimation(2);
			}
			drawTextBox(0, boxY, 240, 80);
			dialogEntity.posY = boxY + 0;
			dialogEntity.draw(0, 0);
			if (textEnded && messageCount > 0) {
				secondSprite.palette = 1;
			} else {
				secondSprite.palette = 0;
			}
			secondSprite.lineSpacing = 4;
			// Five lines per view from line messageCount, with shownChars characters revealed.
			secondSprite.drawTextPage(graphics, messages[page], 50, boxY + 4, 185, messageCount, 5, shownChars, 20);
			secondSprite.lineSpacing = 3;
			showMessageTimed(getString(0, 22), getString(0, 19), false);
			// Select first completes the typing of the view, and a second press turns to the next
			// view or page.
			if (isKeyPressed(327712)) {
				int pageDone = 0;
				int lineLimit = secondSprite.visibleChars(messages[page], 185,messageCount, 5);
				if (shownChars < lineLimit) {
					shownChars = lineLimit;
				} else {
					pageDone = 1;
					textEnded = secondSprite.textEnded;
				}
				if (pageDone != 0) {
					messageCount += 5;
					int pageLines = secondSprite.lineCount(messages[page],185);
					if ((pageLines > 5)
							&& (messageCount / 5 <= ((pageLines + 5 - 1) / 5) - 1)) {
						// With more than 5 lines the page scrolls 5 lines at a time before
						// advancing; for 12 lines the last offset kept is (12+4)/5-1 = 2 blocks,
						// so messageCount 5 and 10 stay and 15 moves on.
						pageDone = 0;
					}
				}
				if (pageDone != 0) {
					if (page < pageCount) {
						page++;
					}
					messageCount = 0;
					shownChars = 1;
				}
			} else if (isKeyPressed(131072)) {
				page = pageCount;
				textEnded = false;
			} else if (shownChars < secondSprite.visibleChars(messages[page], 185, messageCount, 5)) {
				// The text types three characters per frame.
				shownChars += 3;
			}
			if (page == pageCount) {
				if (textMode == 1) {
					// After the final stage (stage 11) the closing dialogue tears down the game
					// and returns to the main menu.
					if (stage == 11) {
						stage = 0;
						resetGame();
						changeState(2); 
					} else {
						changeState(8);
					}
				} else if (textMode == 3) {
					changeState(15);
				} else {
					changeState(8);
				}
			}
			break;
		}
	}
	
	private static void drawBottomBanner(int index)
	{
	    String text = getString(3, index);
	    // Height is the wrapped lines plus 10: two lines of 15 give a 40-pixel strip from y 280.
	    int bgHeight = ((secondSprite.lineCount(text, 200) * secondSprite.lineHeight()) + 10);
	    fillPixelRect(graphics, 0, 320 - bgHeight, 240, bgHeight, 0x80000000);
	    secondSprite.palette = 0;
	    secondSprite.drawWrappedText(graphics, text, 240 / 2, 320 - (bgHeight / 2), 200, 3);
	    graphics.setColor(3306690);// upper line, dark blue
	    graphics.fillRect(0, 320 - bgHeight - 2, 240, 1);
	    graphics.setColor(5100522);// line under it, light blue
	    graphics.fillRect(0, 320 - bgHeight - 1, 240, 1);
	}
	
	private static void drawDialogBox(int index)
	  {
	    // Strip from y 40 to 110 with a portrait frame at the left and the text wrapped to 170
	    // pixels around x 145.
	    String text = getString(3, index);
	    fillPixelRect(graphics, 0, 40, 240, 70, 0x80000000);
	    overlaySprite.drawFrameAt(graphics, 8, true, 10, 35, 0);
	    secondSprite.palette = 0;
	    secondSprite.drawWrappedText(graphics, text, 145, 75, 170, 3);
	    graphics.setColor(3306690);// upper and lower border, dark blue
	    graphics.fillRect(0, 38, 240, 1);
	    graphics.fillRect(0, 108, 240, 1);
	    graphics.setColor(5100522);// light blue
	    graphics.fillRect(0, 39, 240, 1);
	    graphics.fillRect(0, 109, 240, 1);
	  }

		/**
		 * offset counts frames: startFade(10, 1, 0) starts at -10, so renderEntities fades the
		 * overlay out over 10 frames and then turns fadeOn off, while a positive offset fades in
		 * and holds opaque at 0.
		 */
		static void startFade(int offset, int direction, int color) {
			fadeOn = true;
			fadeOffset = offset;
			fadeColor = color;
			// Direction 1 starts the fade the other way.
			if (direction == 1)
				fadeOffset *= -1;
		}

		private static void stopFade()
		  {
		    fadeOn = false;
		    fadeOffset = 0;
		  }

		/**
		 * Draws in strips of up to 24 rows from the 240 x 24 buffer, so w may be at most 240.
		 */
		private static void fillPixelRect(Graphics g, int x, int y, int w, int h, int color) {
		  // Fill buffer with the specified color
		  for (int i = 0; i < pixelBuffer.length; i++) {
		    pixelBuffer[i] = color;
		  }
		
		  // Set clipping rectangle and draw on screen
		  g.setClip(x, y, w, h);
		  int tempY = y;
		
		  while (tempY < y + h) {
		    // Draw buffer to screen, only inside the clip: MicroEmulator's drawRGB ignores the clip
		    // and throws past the screen's edge
			g.drawRGB(pixelBuffer, 0, 240, x, tempY, w, Math.min(24, y + h - tempY), true);
		    tempY += 24;
		  }
		
		  // Reset the clipping rectangle
		  g.setClip(0, 0, 240, 320);
		}

		/**
		 * Alpha and colour move linearly from color1 to color2: across w when mode is not 1, where
		 * j 50 of w 100 takes alpha 170 down to 85, and down h when mode is 1.
		 */
		private static void drawGradientBox(Graphics g, int x, int y, int w, int h, int color1,
				int color2, int mode) {
			int t;
			int temp_a = 0;
			int temp_r = 0;
			int temp_g = 0;
			int temp_b = 0;
			
			int a1 = color1 >> 24 & 255;
			int r1 = color1 >> 16 & 255;
			int g1 = color1 >> 8  & 255;
			int b1 = color1       & 255;
			
			int a2 = color2 >> 24 & 255;
			int r2 = color2 >> 16 & 255;
			int g2 = color2 >> 8  & 255;
			int b2 = color2       & 255;

			// Set clipping rectangle and draw on screen
			g.setClip(x, y, w, h);

			// Y increment
			t = y;

			while (t < y + h) {
				// Vertical interpolation
				if (mode == 1) {
					for (int i = 0; i < 24; i++) {
						temp_a = a1 - (((a1 - a2) * (i + t - y)) / h);
						temp_r = r1 - (((r1 - r2) * (i + t - y)) / h);
						temp_g = g1 - (((g1 - g2) * (i + t - y)) / h);
						temp_b = b1 - (((b1 - b2) * (i + t - y)) / h);

						// Add each value to buffer
						for (int j = 0; j < 240; j++) {
							pixelBuffer[j + (i * 240)] = ((temp_a & 0xff) << 24)
									| ((temp_r & 0xff) << 16) | ((temp_g & 0xff) << 8) 
									| (temp_b & 0xff);
						}
					}
					// Horizontal interpolation
				} else {
					// Fill the rows of this strip
					for (int i = 0; (i < 24)
							&& ((h <= 24) || (t + 24 <= y + h) || (i <= t
									- y - h)); i++) {

						// Interpolate color across X axis on the first row
						if (i == 0) {
							for (int j = 0; j < 240; j++) {
								temp_a = a1 - (((a1 - a2) * j) / w);
								temp_r = r1 - (((r1 - r2) * j) / w);
								temp_g = g1 - (((g1 - g2) * j) / w);
								temp_b = b1 - (((b1 - b2) * j) / w);

								// Store resulting value
								pixelBuffer[j + (i * 240)] = ((temp_a & 0xff) << 24)
										| ((temp_r & 0xff) << 16)
										| ((temp_g & 0xff) << 8)
										| (temp_b & 0xff);
							}
							// If not on the first line, copy the first line
							// instead of calculating it
						} else {
							System.arraycopy(pixelBuffer, 0, pixelBuffer, i
									* 240, 240);
						}
					}
				}

				// Increment Y and draw cached buffer to screen, only inside the clip (see fillPixelRect)
				g.drawRGB(pixelBuffer, 0, 240, x, t, w, Math.min(24, y + h - t), true);
				t += 24;
			}
			// Reset the clipping rectangle
			g.setClip(0, 0, 240, 320);
		}

		/**
		 * Pixels inside the ellipse get color; those outside get 0x00FFFFFF, which has alpha 0 and
		 * draws nothing. For a 4 x 4 flake the test reduces to (dx - 2)^2 + (dy - 2)^2 <= 4, so
		 * (0, 2) is inside and (0, 0) is not.
		 */
		static void drawCircleMask(Graphics g, int x, int y, int w, int h, int color)
		  {
		    // Set clipping rectangle and draw on screen
		    g.setClip(x, y, w, h);
		
		    // Add the ellipse to the buffer
		    for (int dy = 0; dy < h; dy++) {
		      for (int dx = 0; dx < w; dx++) {
		   if(dx < 240 && dy < 24)
		        {
		          if (((dx - w / 2) * (dx - w / 2) * (h / 2) * (h / 2))
		              + ((dy - h / 2) * (dy - h / 2) * (w / 2) * (w / 2)) <= (w / 2)
		              * (w / 2) * (h / 2) * (h / 2)) {
		            pixelBuffer[dx + (dy * 240)] = color;
		          } else {
		            pixelBuffer[dx + (dy * 240)] = 0xFFFFFF;
		          }
		       }
		      }
		    }
		
		    // Draw buffer to screen, not past its bottom (see fillPixelRect)
		    g.drawRGB(pixelBuffer, 0, 240, x, y, w, Math.min(h, 320 - y), true);
		
		    // Reset the clipping rectangle
		    g.setClip(0, 0, 240, 320);
		  }
	
	/**
	 * value is capped at h - 1. Mode 1 draws a vertical box centred on y and fills it from the
	 * bottom; any other mode draws a horizontal box centred on x and fills it from the left.
	 */
	static void drawScrollBar(Graphics g, int x, int y, int h, int value, int mode) {
		// Reset the clipping rectangle
		g.setClip(0, 0, 240, 320);

		if (value > h - 1) {
		  value = h - 1;
		}

		if (mode == 1) {
			// Draw an empty box
			g.setColor(0xFFFFFF);
			g.drawRect(x, y - h / 2, 5, h);

			// Draw bar based on value
			g.setColor(0xFF0000);
			g.fillRect(x + 1, y + h / 2 - value, 4, value);
		} else {
		  	
			// draw an empty box
			g.setColor(0xFFFFFF);
			g.drawRect(x - (h / 2), y, h, 5);

			// Draw bar based on value
			g.setColor(0xFF0000);
		    g.fillRect((x - (h / 2)) + 1, y + 1, value, 4);			
		}
	}
	
	/**
	 * A bar 2w wide centred on x, drawn as w nested rectangles from the outside in, so its colour
	 * moves from the outer to the inner value; the marker sits value / 10 pixels right of centre,
	 * 25 for value 250.
	 */
	static void drawProgressBar(Graphics g, int x, int y, int w, int value) {
		// outline
		g.setColor(0x55000A);
		g.fillRect(x - w - 1, y - 1, (w * 2) + 2, 9);

		// draw a bar
		for (int n = 0; n < w; n++) {
			// set color
			g.setColor((236 + (19 * n / w) << 16) + (21 + (225 * n / w) << 8)
					+ (0 + (243 * n / w)));
			g.fillRect(x - w + n, y, (w * 2) - (n * 2), 7);
		}

		// draw marker at the current value
		g.setColor(0x552E00);
		g.fillRect(x + (value / 10) - 2, y - 3, 5, 13);
		g.setColor(0xFFFF8A);
		g.fillRect(x + (value / 10) - 1, y - 2, 3, 11);
		g.setColor(0xffffff);
		g.fillRect(x + (value / 10) - 0, y - 1, 1, 9);
	}
	
	/**
	 * Ten flakes in columns 25 pixels apart, starting at random heights 20..255.
	 */
	private static void createSnowFlakes() {
		if (levelTypes[stage] != 4) {
			return;
		}

		snowX = new int[10];
		snowY = new int[10];
		for (int n = 0; n < 10; n++) {
			snowX[n] = n * 25;
			snowY[n] = randomRange(20, 256);
		}
	}

	private static void clearSnowFlakes() {
		snowX = null;
		snowY = null;
	}

	/**
	 * The ten flakes fall 4 pixels a frame down the screen and start again at the top once they
	 * are past the bottom. They exist on type 4 stages only.
	 */
	private static void drawSnow() {
		if (snowX == null) {
			return;
		}
		for (int n = 0; n < 10; n++) {
			snowY[n] += 4;
			if (snowY[n] > 320) {
				snowY[n] = 0;
			}
			// 0xffffffff is opaque white.
			drawCircleMask(graphics, snowX[n], snowY[n], 4, 4, 0xffffffff);
		}
	}

	/**
	 * messageCount is the card's tick. For 8 frames the band flashes white every other frame; the
	 * first label then slides in from x -120 to 120 in 40-pixel steps over 6 frames, and the
	 * second from 360 to 120.
	 */
	private static void drawTitleCard() {
		letterboxTarget=70;
		int ax = -120, bx = 360;
		if (messageCount < 8) {
			// flash
			messageCount++;
			if (messageCount % 2 < 1) {
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 70, 240, 180);
			}
		} else if (messageCount < 14) {
			// slide the first label in from the left
			messageCount++;
			ax = -120 + ((messageCount - 8) * 40);
		} else if (messageCount < 20) {
			// slide the second label in from the right
			ax = 240 / 2;
			messageCount++;
			bx = 360 - ((messageCount - 14) * 40);
		} else {
			ax = bx = 240 / 2;
		}
		mainSprite.drawLabel(graphics, messages[0], ax, 35, 3);
		mainSprite.drawLabel(graphics, messages[1], bx, 285, 3);
		
		graphics.setColor(0);
		graphics.fillRect(0, 296, 240, 24);
		showMessageTimed(getString(0, 4), "", false);
		// Back closes the card. Normal stages return to play with a 35-pixel letterbox; type 4
		// stages clear the letterbox, set type4Phase 2 and activate the boss while staying in
		// state 21.
		if (isKeyPressed(131072)) {
			if (levelTypes[stage] != 4) {
				letterboxTarget=35;
				changeState(8);
			} else {
				letterboxTarget = 0;
				type4Phase = 2;
				boss.activate();
				resetInput();
			}
		}
	}
}

/*
 * Runs a whole game on one full-screen MIDP Canvas. A thread in run() asks for a repaint about
 * every 35 ms and waits until paint has drawn; renderFrame then hands the frame to one
 * update-and-draw routine chosen by screenId, and screens move on through changeScreen. All state
 * lives in static fields shared by those routines: camera, actor pools, tile layers, texts, sound,
 * the save buffer and the key masks. Resources are LZMA-packed files opened by loadResource and
 * read by entry through seekTo and readChunk. A level is loaded one step per frame by runLoadStep
 * on screen 9 before startLevel builds it. Key events are gathered into bit masks by keyPressed
 * and keyReleased and latched by updateInput at the end of each frame, so the isKey tests see the
 * presses of the frame before.
 */
package SOFD;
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
import javax.microedition.rms.RecordStore;

/**
 * Serves both as the display and as the body of the game thread. The constructor registers it with
 * Countdown, and hideNotify, showNotify, pause, resume and updateGame drive that countdown in
 * pairs.
 */
final class BootCanvas extends Canvas implements Runnable, CountdownListener {
   /**
    * Bitmap font sprite used for every string. It is loaded from entry 0 of "/1" at loading tick
    * 2, so anything that draws text before then has no font.
    */
   static Sprite font;
   private static Sprite bgSprite;
   private static Sprite layer2Sprite;
   private static Sprite layer1Sprite;
   private static Sprite layer1SpriteB;
   /**
    * One slot per sprite page, 52 in all, created on screen 0. Slots 17, 31 and 33 are filled
    * during boot and kept by unloadAll. The others are filled per level by runLoadStep and cleared
    * again by unloadAll.
    */
   public static Sprite[] sprites;
   private static Image backgroundImage;
   private static Image backgroundImage2;
   /**
    * Seeded from the clock in the constructor and read through randomRange.
    */
   public static Random random;
   /**
    * Holds the Graphics of the current paint call only while renderFrame runs and is nulled
    * afterwards. The small drawing wrappers below therefore work only from inside a frame.
    */
   public static Graphics graphics;
   // the run loop waits for this to turn true after each repaint
   public static boolean frameDrawn;
   /**
    * 1 when the last frame took 27 ms or more and 0 below, from (frameDelta + 8) / 35 capped at 1.
    * A frameDelta of 35 gives 43 / 35 = 1; 20 gives 28 / 35 = 0. Passed to Actor.applyMode for
    * dead actors that still need redrawing.
    */
   static int mode;
   /**
    * frameDelta scaled so that a full 35 ms frame is 256: 35 gives 256, and 17 gives 4352 / 35 =
    * 124.
    */
   static int menuSelection;
   /**
    * Milliseconds since the previous frame, capped at 35, so a long stall moves the timers that
    * use it by no more than one normal frame.
    */
   static int frameDelta;
   /**
    * Filled at load step 14 with one ARGB value in all 19200 = 120 x 160 entries, then turned into
    * backdropImage with alpha enabled.
    */
   public static int[] backdropPixels;
   public static Image backdropImage;
   static Image cachedImage = null;
   /**
    * Reused as the intro banner's state: cameraX2 is the x of the four banner lines and cameraY2
    * counts the frames they hold in the middle.
    */
   public static int cameraX2 = -100;
   public static int cameraY2 = 80;
   public static boolean introDone = false;

   /**
    * Two colours per bar menu kind: entry kind * 2 for the middle ring, and kind * 2 + 1 for the
    * rings one pixel inside and outside it.
    */
   public static final int[] barColors = new int[]{-16711936, -16733696, -16261377, -16759862};

   /**
    * Three groups of ten values, one group per ring offset -1, 0 and +1. Each group is five x,y
    * points whose last point equals its first, and drawBarMenu draws point j to point j + 1 for j
    * 0 to 3, closing a diamond.
    */
   public static int[] barLines = new int[]{73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
   /**
    * Four x,y points where the piece slots of the bar menu are drawn, in the order the pieces
    * fill.
    */
   public static int[] barSlots = new int[]{64, 120, 120, 64, 176, 120, 120, 176};
   public static boolean inCombat = false;
   /**
    * Vertical offset of the top HUD: -41 hides it above the screen and 0 shows it fully.
    * updateFadeState moves it 5 px per frame.
    */
   public static int hudOffsetY = -41;
   /**
    * Milliseconds since the player left a combat state. The HUD stays down until this reaches
    * 4000.
    */
   public static int frameCounter = 0;
   /**
    * Spacing in pixels of the divider lines drawProgressBar2 draws across a bar.
    */
   public static int animSpeed = 5;
   /**
    * Current energy, drawn one pixel per unit. startLevel and a four-piece bar reward refill it to
    * maxEnergy.
    */
   public static int energy = 60;
   /**
    * Capped at 120 by drawBarMenu and written at save offset 64. Both the HUD frame and the bar
    * width scale with it.
    */
   public static int maxEnergy = 60;
   /**
    * Pieces gathered toward the next energy raise. endEvent adds one for event 10, and in
    * drawBarMenu the fourth piece raises maxEnergy by 10.
    */
   public static int energyPieces = 0;
   public static int health = 60;
   public static int maxHealth = 60;
   public static int healthPieces = 0;
   /**
    * Currency spent on the upgrade screen, kept as a four-byte value at save offset 76.
    */
   public static int budget = 0;
   public static long lowEnergyTimer = 0L;
   /**
    * Frames since the bar menu opened. The reward is applied when it reaches 5, and the exit
    * prompt appears once it passes 10.
    */
   private static int barMenuTicks;
   /**
    * 0 for the energy bar menu and 1 for the health one, set by endEvent from event 10 or 11.
    */
   private static int barMenuKind;
   /**
    * Set once the four-piece reward has been granted, so later frames neither repeat it nor fall
    * back to adding 10.
    */
   private static boolean barRewarded;
   /**
    * Curtain animation state for drawCurtain. curtainState 0 starts, 1 slides the halves in, 2
    * shakes them and 3 waits for a key; curtainFrame and curtainOffset drive the motion.
    */
   private static int curtainFrame = 0;
   private static int curtainState = 0;
   private static int curtainOffset = 5;
   /**
    * Selects the routine renderFrame calls each frame. 11 ends the run loop, and a value without a
    * case only latches input.
    */
   public static int screenId;
   /**
    * The screen left by the last changeScreen. drawHelpScreen goes back to it, and the sound rules
    * in changeScreen and run() test it.
    */
   public static int previousScreen;
   public static int screenTick; // current loading step
   /**
    * How long the last frame took from its start to after paint; it shortens the sleep that
    * follows.
    */
   public static long frameDuration;
   /**
    * Start time of the current frame; elapsedTime2 keeps the previous one.
    */
   public static long elapsedTime;
   public static long elapsedTime2;
   /**
    * Milliseconds between two frame starts, capped at 700. renderFrame reduces it further to
    * frameDelta.
    */
   public static int elapsed;
   /**
    * Set at loading tick 17 from the application properties.
    */
   public static boolean censoredFlag = false;
   public static boolean paused;
   /**
    * Frame counter shared by the event animations. Wipes, banners and pulses each reset it and
    * advance it; it starts at -1.
    */
   static int eventFrame = -1;
   static int eventX;
   static int eventY;
   /**
    * Centre of the ring drawn by updateRingAnimation, in screen pixels.
    */
   public static int ringX = 120;
   public static int ringY = 160;
   /**
    * -1 also switches playTransition off until something sets fadeLevel to 0 or above again.
    */
   public static int fadeLevel = 0; // transition progress, negative when idle
   /**
    * Indexed 0 to 2 by the wipe type drawScreenWipe receives. barEdgeColors uses the same index
    * for the side columns.
    */
   static final int[] barFillColors = new int[]{16744192, 255, '\uff00'};
   static final int[] barEdgeColors = new int[]{16760187, 8355839, 8388479};
   /**
    * Frames since the speaker panel opened. drawResultPanel grows the panel over its first five.
    */
   public static int panelFrame = 0;
   /**
    * Five ARGB colours for drawRings, two rings per colour.
    */
   static final int[] colorTable3 = new int[]{-297151236, -297479947, -582956048, -868497173, -1153907488};
   /**
    * Top-left of the view in world pixels; the view is 240 x 320.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Where updateCamera steers the view. cameraStepX and cameraStepY are the per-frame moves
    * toward it, computed by smoothStep.
    */
   public static int cameraTargetX;
   public static int cameraTargetY;
   public static int cameraStepX;
   public static int cameraStepY;
   /**
    * Room limits used by clampCameraToLimits and snapCameraToFocus, in world pixels. A value of 0
    * counts as no limit there.
    */
   public static int cameraMinX;
   public static int cameraMaxX;
   public static int cameraMinY;
   public static int cameraMaxY;
   /**
    * Largest horizontal camera step per frame; updateCamera sets it to 14 every frame.
    */
   public static int maxCameraStepX;
   /**
    * While this is 1, updateCamera skips the scripted pan steps.
    */
   public static int cursorY = 0;
   public static int cameraStepMode = 0;
   public static int cameraStepModePrev = 0;
   /**
    * Set by startScript and cleared by finishAction. While it is set, updateCamera leaves cameraX
    * and cameraY to the scripts.
    */
   public static boolean scriptCamera;
   /**
    * x1, y1, x2, y2 of the view in world pixels, refreshed by storeCameraBounds.
    */
   public static int[] cameraBounds = new int[4];
   /**
    * When set, the horizontal step keeps easing even while the player stands still.
    */
   public static boolean keepCameraStep = false;
   /**
    * Set when the view reaches past focusRoom's bounds; the four side flags record which edges.
    */
   public static boolean pastFocusBounds;
   public static boolean pastFocusLeft;
   public static boolean pastFocusRight;
   public static boolean pastFocusTop;
   public static boolean pastFocusBottom;
   /**
    * Set when the view had to jump into a new room. It locks both axes in updateCamera until the
    * view is inside the room again.
    */
   public static boolean cameraFrozen;
   /**
    * True from the setFocusActor call that changed rooms until updateActors has handled the
    * change; updateCamera also snaps on it.
    */
   public static boolean focusChanged;
   public static boolean rightSoftPressed;
   /**
    * How the camera treats activeActorId: 0 and 3 lock x, 1 eases y with a larger step, and 4 and
    * above snap one axis chosen by autoFire.
    */
   public static int focusCameraMode;
   /**
    * Read and cleared by updateCamera on level 9, locking both axes for that frame.
    */
   public static boolean anyKeyPressed;
   /**
    * Id of the actor the camera holds on instead of the player, or -1. Restored from save offset
    * 797 on levels 6 and 9.
    */
   public static int activeActorId = -1;
   /**
    * Restored from save offset 815 when level 9 resumes with a chain.
    */
   public static int lastSelect = -1;
   /**
    * For focus camera modes 4 and above: true snaps cameraX to its target, false snaps cameraY.
    */
   public static boolean autoFire = true;
   /**
    * World y that the player's top is measured against for vertical tracking; cameraTargetY is
    * kept 100 above it.
    */
   public static int cameraTrackY;
   public static int cameraTrackEdge = -1;
   /**
    * Camera mode that updateGame passes to updateCamera on the next frame instead of 2, after
    * which it goes back to -1. Set by setFocusActor and finishAction.
    */
   public static int pendingCameraMode = -1;
   /**
    * 1 asks updateCamera to snap once after a script. 0 makes mode 1 place the camera at once
    * instead of easing it.
    */
   public static int easeToTarget;
   public static final int[] panEase = new int[]{4, 12, 12, 1, 4, 4};
   /**
    * The room actor whose bounds array (x1, y1, x2, y2) holds the camera; previousFocusRoom is the
    * room before the last change.
    */
   public static Actor focusRoom;
   public static Actor previousFocusRoom;
   /**
    * Pending writes into collisionMap, pushed as value then index; mapWriteTop is the top slot.
    */
   static int[] mapWriteQueue = new int[500];
   /**
    * -1 when empty. loadLevelMaps resets it, and loadLevelData drains the queue once the actors
    * are built.
    */
   static int mapWriteTop = -1;
   static int shakeY; // vertical shake counter
   static int shakeX; // horizontal shake counter
   /**
    * True while a yes/no popup covers a menu; handleMenuInput then reads only the confirm and
    * cancel keys.
    */
   private static boolean confirmOpen;
   /**
    * While set, drawMessage keeps what is under the message bar instead of filling it black.
    */
   private static boolean canContinue = false;
   private static Image logoImage;
   /**
    * Index into texts of the block of interface strings. loadResources keeps it at 0, and every
    * getText call for interface text uses it.
    */
   public static int languageIndex = 0;
   private static Sprite sourceSprite;
   /**
    * Picks the text drawPopup shows: 0 to 3 a level-up of that kind, 4 no budget, 5 already at the
    * limit, 6 and 7 the menu confirmations.
    */
   public static int popupType;
   /**
    * Unit, 0 or 1, shown on the upgrade screen; upgradeKind is the row, 0 to 3, under the cursor.
    */
   public static int upgradeUnit;
   public static int upgradeKind;
   /**
    * Frame counter for menu and upgrade animations. It also paces how fast the budget pours into
    * an upgrade.
    */
   public static int animFrame = 0;
   /**
    * Amount already paid toward the next level, eight slots at unit * 4 + kind, saved at offsets
    * 48 to 63.
    */
   public static int[] upgradePaid = new int[8];
   /**
    * Budget moved on this frame of a held purchase. It grows by one every fifth frame while the
    * key stays down.
    */
   public static int pourAmount;
   /**
    * The second twelve entries repeat the first twelve, so index i and i + 12 give the same cost.
    */
   public static final int[] upgradeCosts = new int[]{500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000, 500, 1000, 2500, 500, 1000, 3000, 500, 1000, 2500, 800, 2500, 2000};
   /**
    * True while an upgrade popup covers the screen; movement keys are ignored until it is
    * dismissed.
    */
   public static boolean upgradePopupOpen;
   /**
    * Six row colours each for the empty and the filled part of an upgrade bar; drawSegmentRow
    * draws one line per colour.
    */
   public static final int[] labelColors = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   public static final int[] highlightColors = new int[]{12910828, 16711935, 16742911, 16735231, 16711935, 14221567};
   /**
    * Set when the upgrade screen was opened from the curtain. Leaving it then goes through
    * resetAfterGame instead of back to play.
    */
   private static boolean upgradeFromGameOver;
   /**
    * Level type by levelIndex. Type 2 levels scroll on their own through the group actors; type 3
    * levels use auxActorA and auxActorB and a flat vertical camera target.
    */
   static final int[] levelTypes = new int[]{0, 0, 0, 0, 3, 0, 2, 0, 0, 3, 0, 3, 2, 2, 2};
   /**
    * Current level, used to index most level tables and saved at offset 14.
    */
   public static int levelIndex;
   /**
    * Highest level unlocked on the map. Only resetAfterGame raises it, and it is saved at offset
    * 15; the map cheat can swap it for 10 and back.
    */
   public static int maxLevelReached = 0;
   public static boolean levelCleared;
   public static boolean bossDefeated;
   /**
    * Three clouds of four ints each, laid out as spawnClouds describes. driftData uses the same
    * layout in world space.
    */
   public static int[] cloudData = new int[12];
   public static int[] driftData = new int[12];
   /**
    * Copied from the focus room's slot. -1 hides layer 2, and -2 drops the far background (black
    * fill on ordinary levels, simply skipped on type 3). -3 does both, and any other value shifts
    * layer 2's y in paintGame.
    */
   public static int backgroundMode = 0;
   /**
    * Fill row colours of the loading bar.
    */
   public static final int[] hpColors = new int[]{15488768, 16746240, 16760953, -19877, 16746240, 16736768};
   /**
    * Chooses which loading tip, text 74 + tipIndex, is shown; changeScreen(9) picks it.
    */
   private static int tipIndex;
   /**
    * Set once runLoadStep reports the last step. The loading screen then waits for any key.
    */
   public static boolean loadingDone;
   /**
    * Bar height in pixels that updateLetterbox moves letterboxHeight toward, 20 px per frame. 160
    * covers the whole screen from both sides.
    */
   public static int letterboxTarget;
   public static int letterboxHeight;
   /**
    * Frames the bars hold before they start moving; see updateLetterbox.
    */
   public static int letterboxDelay = 2;
   /**
    * Forces one frame of the combat HUD in updateFadeState, which then clears it.
    */
   public static boolean forceUpdate = false;
   /**
    * Keeps flag 4096 on the player and bossActor2 in paintObjects. Set by startEvent for events 13
    * and 16 and by opcode 107.
    */
   public static boolean highlightMode = false;
   /**
    * Set while an event started by startEvent runs. Menus, the HUD and most keys are held off
    * while it is set.
    */
   public static boolean eventActive = false;
   public static boolean showStatus = false;
   /**
    * Wipe colour index drawScreenWipe uses for event 3.
    */
   public static int eventWipeType;
   /**
    * Text of the open dialog, or null when none. A non-null value also hides the god mode label,
    * and a closing wipe with one pending starts event 14.
    */
   public static String dialogText;
   public static String speakerName;
   /**
    * Y of the text drawFooter draws; footerHeight is that panel's height.
    */
   public static int footerY;
   /**
    * Screen point the speaker panel grows from: the script actor's position minus the camera.
    */
   public static int panelStartX;
   public static int panelStartY;
   public static int footerHeight;
   /**
    * Speaker index from opcode 111 or 116. Values 0 to 2 also draw a portrait from sprites[42] and
    * narrow the text to 175 px.
    */
   public static int currentUnit;
   public static int hasIcon;
   /**
    * First wrapped line shown in a dialog panel; textLinesLeft counts the lines not yet paged
    * past.
    */
   public static int textFirstLine;
   public static int textLinesLeft;
   /**
    * The running event number, or -1 when none. paintGame and endEvent choose their behaviour by
    * it.
    */
   public static int currentEvent;
   /**
    * Actor tied to the running event. startEvent sets flag 0x1000 on it, and endEvent unregisters
    * it.
    */
   public static Actor currentEntity;
   /**
    * One entry per object rectangle; 1 makes paintGame draw that rectangle. paintObjects sets it
    * from typeId 41 actors through their mapIndex.
    */
   public static int[] objectStates = new int[80];
   /**
    * Five ints per object, for up to 80 objects: x, y, width, height and a kind that
    * setTriggerFlag also writes.
    */
   public static int[] objectRects = new int[400];
   public static int objectCount;
   public static int[] mapObjects = new int[60];
   public static int actorCount = 0;
   /**
    * Actors added through addActor, kept sorted by layer and ticked by tickActors. Such actors
    * carry flag 0x8000, which keeps them out of the paint list.
    */
   public static Actor[] actorList = new Actor[40];
   /**
    * Background row colours of segmented bars, shared by the loading bar and the boss bar.
    */
   public static final int[] gradientPalette = new int[]{2631720, 6710886, 10066329, 9276813, 4737096, 3750201};
   /**
    * Fill colours of the boss bar: Mid at two thirds of its width or more, Low from one third,
    * High below that.
    */
   public static final int[] gradientPaletteMid = new int[]{41472, 63488, 4783944, 6029147, 33617920, 41472};
   public static final int[] gradientPaletteLow = new int[]{15305728, 13930240, 15269753, 14942043, 13930240, 15305728};
   public static final int[] gradientPaletteHigh = new int[]{15466503, 16720128, 16747129, 16740443, 16720128, 16711684};
   /**
    * Per-mille factors that scale each segment of drawRandomStrokes: 300 makes a segment 0.3 of
    * stepScale.
    */
   private static int[] jitterTable = new int[]{300, 350, 400, 500, 600, 700, 800, 900, 1000, 1200};
   /**
    * Stroke colours picked at random by drawRandomStrokes.
    */
   private static int[] colorTable2 = new int[]{16711680, 16777215, 11010064};
   /**
    * The built background tile atlas, a grid of 20 x 20 tiles read by drawBgTile.
    */
   private static Image bgAtlas;
   /**
    * Four sprite ids per level or map row: background, layer 2, layer 1 and layer 1B. loadAsset
    * reads them as animData[index * 4 + type].
    */
   static byte[] animData = new byte[]{1, 2, 3, 4, 1, 2, 3, 4, 5, 6, 7, 8, 5, 6, 7, 8, 5, 6, 7, 8, 1, 2, 15, 16, 1, 2, 15, 16, 9, 10, 11, 12, 9, 10, 11, 12, 9, 10, 11, 12, 1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 15, 16, 9, 10, 11, 12};
   /**
    * Image set per entry of animData, in the same layout; loadAsset types 5 to 8 read it.
    */
   static byte[] animFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   /**
    * 260 x 340 ring buffer of pre-drawn background tiles; bufferGraphics draws into it.
    */
   private static Image backBuffer;
   private static Graphics bufferGraphics;
   /**
    * Makes refreshTiles redraw the whole visible window into the back buffer on its next call.
    */
   private static boolean fullRedraw;
   /**
    * Tile window the back buffer held after the last refreshTiles, used to find newly exposed
    * columns and rows.
    */
   private static int prevTileX1;
   private static int prevTileY1;
   private static int prevTileX2;
   private static int prevTileY2;
   /**
    * The player actor, built from the first type-0 level record. Most camera and HUD code reads it
    * without a null check during play.
    */
   public static Actor player;
   /**
    * Script focus target passed to Actor.setFocus by startScript; resetLevel clears it.
    */
   public static Actor boss;
   /**
    * Built from the first and second type-69 records. They are updated and painted only on type 3
    * levels.
    */
   public static Actor auxActorA;
   public static Actor auxActorB;
   /**
    * First registered actor with subType 28; it shares the highlight flag with the player.
    */
   public static Actor bossActor2;
   /**
    * activeActors, freeSlots, actorIdSlots and bufferSize are sized from this during class
    * initialisation. Assigning a new value later does not resize them.
    */
   public static int maxActors = 550;
   /**
    * Capacity of paintList; enemySlots is the capacity of updateList.
    */
   public static int actorSlots = 150;
   public static int enemySlots = 200;
   /**
    * Registered actors. Slots freed by unregisterActor are nulled and reused through freeSlots, so
    * the array has holes.
    */
   public static Actor[] activeActors = new Actor[maxActors];
   public static int activeActorCount;
   /**
    * Actors to draw this frame, sorted by sortY; paintCount entries are in use.
    */
   public static Actor[] paintList = new Actor[actorSlots];
   public static int paintCount;
   /**
    * Actors picked for update this frame by shouldRenderOver; updateCount entries are in use.
    */
   public static Actor[] updateList = new Actor[enemySlots];
   public static int updateCount;
   /**
    * Stack of freed indexes into activeActors; freeSlotCount is its top.
    */
   public static int[] freeSlots = new int[maxActors];
   public static int freeSlotCount = 0;
   /**
    * Capacity of cineActors, the temporary actors created by type-3 scripts.
    */
   public static int maxCineActors = 20;
   public static Actor[] cineActors = new Actor[maxCineActors];
   public static int cineActorCount;
   /**
    * One byte per level record, loaded from save offset 1065. -99 marks a record whose actor is
    * gone.
    */
   public static byte[] actorIdSlots = new byte[maxActors];
   /**
    * Fields of the level record being parsed, at most 20.
    */
   static short[] recordFields = new short[20];
   /**
    * Raw records of the current level, from entry 0 of its level file.
    */
   public static byte[] levelRecords;
   /**
    * Level file per levelIndex; mapFiles gives the background file for the same index.
    */
   private static String[] levelFiles = new String[]{"/3", "/14", "/15", "/16", "/17", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12"};
   /**
    * One flag per sprite page, set by markRequiredPages and read by load steps 18 to 69.
    */
   private static int[] pagesNeeded = new int[52];
   /**
    * Ten stages of 30 ids each, read from save offsets 110 to 709. The row for levelIndex becomes
    * recycledIds.
    */
   public static short[][] stageLayout = new short[10][30];
   /**
    * Ids of level records that must not spawn again. unregisterActor appends to it for actors with
    * flag 512.
    */
   public static short[] recycledIds;
   public static int recycledIdCount;
   /**
    * Count of recycled ids per stage, read from save offsets 90 to 109.
    */
   public static short[] rowLimits = new short[10];
   /**
    * Set by Continue when the saved level was not cleared. Load step 78 then restores saved
    * positions instead of a fresh spawn.
    */
   private static boolean pendingReload;
   /**
    * Set together with pendingReload; on levels 0, 4 and 9 it lets the level music start when the
    * game screen opens.
    */
   private static boolean returnToMenu;
   /**
    * Width and height in tiles of the last map header read; readTileMap overwrites them on every
    * call.
    */
   public static int mapWidth;
   public static int mapHeight;
   /**
    * World size in pixels of the last map loaded, used to clamp the camera.
    */
   public static int worldWidth;
   public static int worldHeight;
   /**
    * Layer 2 tile indexes, one byte per tile, with 255 meaning empty; layer2Flags holds two flip
    * bits per tile.
    */
   private static byte[] layer2Tiles;
   private static byte[] layer2Flags;
   /**
    * One byte per tile of the current level, read by getCollisionTile; bytes of -1 are turned into
    * 0 on load.
    */
   private static byte[] collisionMap;
   /**
    * Far background tiles, drawn into the back buffer; bgFlags holds their flip bits.
    */
   private static byte[] bgTiles;
   private static byte[] bgFlags;
   private static byte[] layer1Tiles;
   private static byte[] layer1Flags;
   private static byte[] layer1TilesB;
   private static byte[] layer1FlagsB;
   /**
    * Tile sizes of the background and of layer 2, copied from their map headers.
    */
   public static int bgWidth;
   public static int layer2Width;
   public static int bgHeight;
   public static int layer2Height;
   /**
    * Background map file per index. loadLevelMaps reads it with a levelIndex or with a cursorRow.
    */
   private static final String[] mapFiles = new String[]{"/3", "/3", "/14", "/15", "/14", "/17", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12"};
   /**
    * 256 samples covering 360 degrees, read from "/25"; lookupSin maps degrees onto them.
    */
   static int[] sinTable;
   /**
    * Integer lists read from "/26" at loading tick 37.
    */
   public static int[][] customObjects;
   /**
    * String blocks of the chosen language: block 0 for the interface, block 1 + levelIndex for the
    * level being played.
    */
   private static String[][] texts;
   /**
    * Ids in block 0 whose "#SK" marker loadText replaces.
    */
   public static final int[] softKeyTextIds = new int[]{34, 60, 72, 73, 76, 74};
   /**
    * Packed file of the chosen language, fixed by the first loadText call.
    */
   public static String languageFile;
   public static boolean textsLoaded = false;
   /**
    * Name of the packed file open in resourceStream; loadResource does nothing when asked for the
    * same name again.
    */
   private static String resourceName;
   private static InputStream resourceStream;
   /**
    * Bytes read from the start of the open file or split part; seekToOffset relies on it.
    */
   private static int streamPos;
   /**
    * Number of entries in the packed file; regionCount and regionStarts split the entries into
    * parts.
    */
   private static short totalEntries;
   /**
    * Start offsets of the loaded part's entries plus one closing offset, so entry n spans
    * entryOffsets[n] to entryOffsets[n + 1].
    */
   private static int[] entryOffsets;
   private static short regionCount;
   private static short[] regionStarts;
   /**
    * Index of the part whose offsets are in entryOffsets.
    */
   private static int loadedRegion;
   /**
    * 256-byte scratch array for skipBytes, made on first use.
    */
   private static byte[] skipBuffer;
   /**
    * Compressed input of the LZMA decoder; rcInputEnd is the index past which readRangeCoderByte
    * returns 255.
    */
   static byte[] rcInput;
   static int rcInputEnd;
   /**
    * Range and code of the range decoder, held in longs as unsigned 32-bit values.
    */
   static long rcRange;
   static long rcCode;
   /**
    * Decoded bytes. openCompressedResource wraps them in a stream and then drops the field.
    */
   static byte[] lzmaOutput;
   static int rcInputPos;
   /**
    * Adaptive 11-bit probabilities of the decoder, where 1024 means even odds.
    */
   private static short[] lzmaProbs;
   /**
    * Which row of menuItems the menus use: 0 for the main menu, 1 for the pause menu.
    */
   private static int currentMenu = 0;
   public static int menuCursor;
   /**
    * Item ids per menu. Each id is both the text index of its label and the action handleMenuInput
    * runs.
    */
   private static byte[][] menuItems = new byte[][]{{3, 2, 8, 9, 10, 11}, {3, 14, 9, 11}, {3, 2, 8, 9, 10, 11}};
   /**
    * Frames left of the sparkle beside the main menu arrow; cursorLeft says which side it is on.
    */
   static int bonusCount;
   static boolean cursorLeft;
   /**
    * Scripts per action. Each is a copy of its bytes plus two trailing bytes holding the offset of
    * its first op.
    */
   public static byte[][][] actionScripts;
   /**
    * Script-file id per action, searched by indexOfActionId.
    */
   public static short[] actionIds;
   /**
    * Tick of each action: -1 idle, -2 finished, 0 and above running. runScript advances it.
    */
   public static short[] actionTimers;
   /**
    * Current op offset inside each script.
    */
   public static int[][] scriptPositions;
   /**
    * While set, updateInactiveActions runs nothing. Event 5 sets it every frame, and endEvent
    * clears it.
    */
   public static boolean actionsBlocked;
   /**
    * Makes updateGame run all pending actions to their end within one frame; set by the skip key.
    */
   public static boolean flushActions;
   /**
    * Whether the skip key may end the pending actions; opcode 115 and the arrow prompt clear it.
    */
   public static boolean skipAllowed = true;
   /**
    * Set by opcode 117 for a screen wipe. wipeStage 0 and 1 draw an opening wipe under the actors;
    * higher stages draw the boss overlay.
    */
   public static boolean wipeActive = false;
   public static int wipeStage = -1;
   public static int wipeParam = 0;
   /**
    * Up to three actions that loop in the background. activeIds holds their indexes and
    * activeStates the mode runScript receives.
    */
   public static int activeCount;
   public static int[] activeIds = new int[3];
   public static byte[] activeStates = new byte[3];
   /**
    * False while an event, a script or the bar menu holds play; it also decides whether updateGame
    * pauses or resumes the countdown and whether the HUD shows.
    */
   public static boolean gameplayRunning = true;
   /**
    * Operand byte count for opcodes 100 to 121, indexed by opcode - 100. loadScripts and executeOp
    * both skip operands by it.
    */
   static final int[] gotoOffsets = new int[]{6, 2, 3, 0, 2, 1, 1, 4, 4, 0, 0, 8, 1, 0, 4, 0, 4, 2, 0, 0, 1, 0};
   /**
    * Index 0 to 4 of the arrow prompt. It picks both the frame in arrowFrames and the key mask in
    * hitMasks.
    */
   static int arrowFrame = 0;
   static boolean arrowActive = false;
   static boolean arrowDone = false;
   static int arrowTargetX = 0;
   static int arrowTargetY = 0;
   static final int[] hitMasks = new int[]{327712, 4112, 8256, 16388, 33024};
   static final int[] arrowFrames = new int[]{25, 22, 28, 31, 19};
   /**
    * Set by opcode 101 to end the running action at its next check, even if scripts remain.
    */
   static boolean forceFinishAction;
   /**
    * 1065 + 550 + 64 = 1679 bytes: fixed fields up to offset 1064, one byte per actor id slot,
    * then spare bytes.
    */
   static final int bufferSize = 1065 + maxActors + 64;
   /**
    * The save image read and written by saveRecord; every field sits at a fixed offset in
    * little-endian order.
    */
   static byte[] bufferData = new byte[bufferSize];
   public static boolean saveLoaded = false;
   /**
    * Keys pressed during the previous frame, the set isKeyPressed tests.
    */
   static int keysPrev;
   /**
    * Keys pressed since the last updateInput; keysUp collects releases the same way.
    */
   static int keysDown;
   /**
    * Keys currently held; keysHeldPrev is the copy isKeyHeld tests.
    */
   static int keysHeld;
   static int keysHeldPrev;
   /**
    * Frames the held set has stayed the same, or -1 right after it changed.
    */
   static int holdFrames;
   static int keysUpPrev;
   static int keysUp;
   /**
    * Last non-empty press set; framesSincePress counts the frames since it, for isKeyTapped.
    */
   static int lastPressKeys;
   static int framesSincePress;
   /**
    * Position reached in cheatSequence; any other key resets it.
    */
   static int cheatIndex = 0;
   static boolean cheatDone = false;
   /**
    * Four key masks to press in order on the main menu; finishing the sequence sets cheatDone.
    */
   static final int[] cheatSequence = new int[]{2, 1, 1, 32};
   /**
    * Thirty falling streaks for updateSnow. Per entry: x in accentValues, y in accentOffsets, y
    * speed in accentFlags, x speed in accentLayers and colour index in accentKinds.
    */
   static short[] accentValues = new short[30];
   static byte[] accentKinds = new byte[30];
   static short[] accentOffsets = new short[30];
   static byte[] accentFlags = new byte[30];
   static byte[] accentLayers = new byte[30];
   static boolean accentOn = false;
   /**
    * How many of the 30 streaks updateSnow draws.
    */
   static int accentSlots = 20;
   static boolean accentHidden = false;
   static boolean accentLocked = false;
   static int accentCount;
   static boolean accentPaused = false;
   /**
    * Two ARGB fills used for the flash in updateSnow.
    */
   static final int[] accentSeeds = new int[]{-1996488705, -1426063361};
   public static final int[] accentMasks = new int[]{-1428431909, -1145324613, 2004318071};
   /**
    * Arc size drawRotor computes for each ring; menuScroll and menuWidth are its phase counters in
    * degrees.
    */
   public static int menuX = 70;
   public static int menuY = 70;
   public static int menuScroll = 0;
   public static int menuWidth = 180;
   public static int[] menuColors = new int[]{872414976, 1728052992, -1711276288};
   /**
    * Frame counter of the world map. It drives map parallax and the marker animation.
    */
   public static int fadeCounter = 0;
   /**
    * State of the map transition; see drawWorldMap.
    */
   public static int mapState = 0;
   /**
    * Frames since the map transition reached state 2; tickTransition paces its loading by it.
    */
   public static int introTimer = 0;
   private static int savedMaxLevel = 0;
   private static boolean hasCheat = false;
   /**
    * Map row 10 to 13. Subtracting 10 gives the index into menuLayouts and menuMasks.
    */
   public static int cursorRow = 10;
   /**
    * First map entry of each row. Row r covers levelThresholds[r - 10] up to the next entry minus
    * 1, so row 10 holds entries 0 and 1.
    */
   public static final int[] levelThresholds = new int[]{0, 2, 5, 7, 10, 13};
   /**
    * Selected entry on the world map, 0 to 9.
    */
   public static int mapLevel;
   /**
    * x,y pairs per map entry, giving where drawWorldMap puts the marker relative to 120, 239.
    */
   public static final byte[] menuData = new byte[]{-67, -4, 35, -6, -79, -7, -16, -13, 50, -4, -79, -3, 50, -5, -59, -5, 7, 4, 70, -2};
   /**
    * Per row, the point indexes of menuMasks where that row's entries sit.
    */
   public static final byte[][] menuLayouts = new byte[][]{{4, 12, 18}, {3, 8, 13, 18}, {3, 13, 18}, {5, 10, 15, 18}};
   /**
    * Per row, x,y offsets from 120, 235 of the dots of the map path.
    */
   private static final byte[][] menuMasks = new byte[][]{{-118, 1, -105, -6, -91, -9, -77, -6, -67, -4, -52, 3, -38, -1, -27, -9, -14, -9, -3, -2,
         10, 1, 23, -5, 35, -6, 54, 0, 67, 0, 77, -8, 88, -15, 101, -14, 113, -10},
         {-118, 1, -105, -6, -91, -9, -79, -7, -52, 3, -64, -1, -38, -1, -27, -9, -16, -13, -3, -2, 10, 1, 24,
         -1, 37, -4, 50, -4, 66, -3, 77, -8, 89, -2, 101, 3, 114, 5},
         {-118, -6, -105, 1, -91, 4, -79, -2, -64, -4, -52, -8, -38, -4, -27, 4, -16, 4, -3, -3, 10, -6, 24, -4,
         37, -1, 50, -5, 66, -2, 77, 3, 89, -3, 101, -8, 114, -10},
         {-119, -10, -106, -8, -94, -3, -82, 3, -71, -2, -59, -5, -42, -1, -29, -4, -15, -6, -2, -3, 7, 4, 22, 4,
         33, -4, 47, -8, 59, -4, 70, -2, 86, 4, 100, 1, 113, -6}};
   /**
    * Path point lit while the marker travels; clockPhase is the point it is travelling to.
    */
   private static int clockTicks = 0;
   private static int clockPhase = 0;
   /**
    * 2 when the marker is idle, 0 while it walks toward clockPhase, and 1 after it has crossed
    * into a new row.
    */
   private static int clockDivider = 2;
   /**
    * True when the marker walks backward.
    */
   private static boolean clockRunning;
   /**
    * Y of the scrolling text in paintMenu.
    */
   private static int creditsScrollY;
   /**
    * The single sound player; stopSound closes it before any new one is created.
    */
   private static Player musicPlayer;
   /**
    * Whether sound may play. Cleared at the end of boot loading and set again by startGame when
    * GloftGLMH.soundOn is set.
    */
   public static boolean musicReady = true;
   /**
    * Index of the last sound started. resumeSound holds one to restart after the canvas was
    * hidden.
    */
   private static int currentSound;
   private static int resumeSound = -1;
   /**
    * Frames run() waits before restarting resumeSound.
    */
   private static int resumeDelay;
   /**
    * Sound ids below this play as MIDI and the rest as WAV.
    */
   private static int midiLimit;
   /**
    * Raw sound data per id, from entries 0 to 9 of "/27".
    */
   private static byte[][] soundData = new byte[10][];
   /**
    * Images buildIcons makes for the current level.
    */
   public static Image[] frameImages;
   // Set when the game thread starts; dispose clears it, so the module is disposed once.
   static boolean started;

   static {
      // With ten sound slots, every loaded sound id is below midiLimit and plays as MIDI.
      midiLimit = 10;
   }

   /**
    * Starts on screen 0, so the first frame allocates the sprite slots; previousScreen -1 means no
    * earlier screen.
    */
   BootCanvas() {
      this.setFullScreenMode(true);
      paused = false;
      random = new Random(System.currentTimeMillis());
      screenId = 0;
      previousScreen = -1;
      screenTick = 0;
      Countdown.setListener(this);
      Countdown.setDuration(15);
   }

   /**
    * Platform paint entry: drops cachedImage, then draws the frame.
    */
   public final void paint(Graphics g) {
      if (cachedImage != null) {
         cachedImage = null;
      }

      this.renderFrame(g);
   }

   /**
    * Draws one frame for the current screen and then latches input. frameDrawn is set after the
    * catch, so an exception inside a screen still releases the run loop that waits for it.
    */
   private void renderFrame(Graphics g) {
      try {
         graphics = g;
         // screenTick counts frames since the last changeScreen. Screens key their steps and
         // blinking on it, and because it is raised before dispatch, loading steps start at 1.
         ++screenTick;
         // elapsed 50 gives frameDelta 35, mode 1 and menuSelection 256; elapsed 10 gives 10, 0
         // and 73.
         frameDelta = Math.min(elapsed, 35);
         mode = (frameDelta + 8) / 35;
         mode = Math.min(mode, 1);
         menuSelection = (frameDelta << 8) / 35;
         switch(screenId) {
         case 0:
            initSprites();
            break;
         case 1:
            loadResources();
            break;
         case 2:
            drawMenuScreen();
            break;
         case 5:
            drawHelpScreen();
            break;
         case 6:
         case 20:
            paintMenu();
            break;
         case 8:
            // Actors draw through their own static Graphics, handed the current one before the
            // game update.
            Actor.graphics = graphics;
            updateGame();
            // The game screen and the pause menu both end by painting the top pixel row black.
            g.setColor(0);
            g.fillRect(0, 0, 240, 1);
            break;
         case 9:
            updateLoading();
            break;
         case 12:
            drawGameOverPanel();
            break;
         case 14:
            Countdown.resume();
            drawPauseMenu();
            // The clip is reset to the full 240x320 screen, because drawPauseMenu may leave a
            // narrower one.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 1);
            break;
         case 15:
            paintTransition();
            // The curtain is drawn only once letterboxTarget has reached letterboxHeight exactly.
            if (letterboxTarget == letterboxHeight) {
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
            initNewSave();
            break;
         case 31:
            updateUpgradeScreen();
            break;
         case 32:
            drawBarMenu(barMenuKind);
            break;
         case 33:
            drawIntroScreen();
            break;
         default:
            break;
         }

         // graphics is nulled before updateInput, so keys collected during this frame become
         // visible to the next one.
         graphics = null;
         updateInput();
      } catch (Exception e) {
         e.printStackTrace();
      }

      frameDrawn = true;
   }

   /**
    * Starts the banner once: it resets the position and sets introDone, which drawIntroBanner then
    * treats as its running flag.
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
      // Traced: x moves from -100 by 4 for 55 frames to 120, cameraY2 then counts 80 down to -1
      // over 81 frames, and x moves on to 340 in 55 more frames. introDone then turns false and
      // drawing stops.
      if (introDone && cameraX2 < 340) {
         if (cameraX2 < 120) {
            cameraX2 += 4;
         } else if (cameraY2 < 0) {
            cameraX2 += 4;
         } else {
            --cameraY2;
         }

         g.setClip(0, 0, 240, 320);
         font.colorIndex = 0;
         font.drawString(g, getText(languageIndex, 118), cameraX2, y, 17);
         font.drawString(g, getText(languageIndex, 119), cameraX2, y + 15, 17);
         font.drawString(g, getText(languageIndex, 120), cameraX2, y + 30, 17);
         font.drawString(g, getText(languageIndex, 121), cameraX2, y + 45, 17);
         introDone = true;
      } else {
         introDone = false;
      }

   }

   /**
    * Player states 11, 16 to 33 and 38 to 51, or forceUpdate, count as combat. Combat slides the
    * HUD in and zeroes frameCounter. Outside combat the HUD stays until frameCounter passes 4000
    * ms and then slides up 5 px per frame to -41, taking about 9 frames. A HUD already at -41
    * stays hidden without counting.
    */
   private static void updateFadeState() {
      if (player.state != 11 && (player.state < 16 || player.state > 33) && (player.state < 38 || player.state > 51) && !forceUpdate) {
         inCombat = false;
      } else {
         inCombat = true;
         frameCounter = 0;
         forceUpdate = false;
      }

      if (inCombat && hudOffsetY < 0) {
         hudOffsetY += 5;
         if (hudOffsetY > 0) {
            hudOffsetY = 0;
         }
      }

      if (!inCombat && hudOffsetY > -41) {
         frameCounter += frameDelta;
         if (frameCounter < 4000) {
            if (hudOffsetY < 0) {
               hudOffsetY += 5;
               if (hudOffsetY > 0) {
                  hudOffsetY = 0;
               }
            }
         } else {
            hudOffsetY += -5;
         }

         if (hudOffsetY < -41) {
            hudOffsetY = -41;
         }
      }

   }

   // Draws each digit as a sprite frame; right-aligned at x unless leftAligned is set.
   private static int drawNumber(int value, int x, int y, boolean leftAligned) {
      // Digits come from frames 2 + digit of sprites[33], 6 px apart, and the return value is the
      // width drawn. Right-aligned 1234 at x 170 starts at 146 and returns 24.
      String text = value + "";
      int length = text.length();
      int offset = 0;
      if (!leftAligned) {
         x -= 6 * length;
      }

      for(int index = 0; index < length; ++index) {
         int digit = text.charAt(index) - 48;
         sprites[33].drawFrame(graphics, 2 + digit, offset + x, y, 0, 0, 0);
         offset += 6;
      }

      return offset;
   }

   /**
    * width is the bar length in pixels; width * 60 / 60 equals width. The border colour fills the
    * whole bar, the fill colour its inside, and dividers follow every animSpeed px. Width 60 with
    * animSpeed 5 draws 12 dividers at x, x + 5 up to x + 55; width 0 draws none.
    */
   private static void drawProgressBar2(int borderColor, int fillColor, int x, int y, int height, int width) {
      setDrawColor(borderColor);
      fillRect(x, y, width * 60 / 60, height);
      setDrawColor(fillColor);
      fillRect(x + 1, y + 1, width * 60 / 60 - 2, height - 2);
      setDrawColor(borderColor);
      if (width > 0) {
         for(int step = 0; step <= (width * 60 / 60 - 2) / animSpeed; ++step) {
            drawLine(x + step * animSpeed, y, x + step * animSpeed, y + height - 1);
         }
      }

   }

    /**
     * Every part adds hudOffsetY, so the panel slides as one piece. Energy sits at y 10, health at
     * y 20, the budget digits at y 29, and frame 20 + Actor.selectedUnit shows the unit icon.
     */
    private static void drawTimerHud() {
        sprites[33].drawFrame(graphics, 0, 0, hudOffsetY, 0, 0, 0);
        setDrawColor(0xf0b040);
        // Bar widths are one pixel per unit, so the 120 cap on maxEnergy and maxHealth limits them
        // to 120 px from x = 65.
        drawRect(51, 8 + hudOffsetY, 14 + (maxEnergy * 60 / 60), 8);
        setDrawColor(0x000000);
        fillRect(65, 9 + hudOffsetY, maxEnergy * 60 / 60, 7);
        drawProgressBar2(0x189818, 0x00f800, 65, 10 + hudOffsetY, 5, energy);
        setDrawColor(0x803800);
        drawRect(65, 17 + hudOffsetY, maxEnergy * 60 / 60, 1);
        setDrawColor(0xf0b040);
        drawRect(51, 18 + hudOffsetY, 14 + (maxHealth * 60 / 60), 8);
        setDrawColor(0x000000);
        fillRect(65, 19 + hudOffsetY, maxHealth * 60 / 60, 7);
        setDrawColor(0x2088a0);
        fillRect(65, 20 + hudOffsetY, health * 60 / 60, 5);
        setDrawColor(0x38d8f0);
        fillRect(66, 21 + hudOffsetY, (health * 60 / 60) - 2, 3);
        drawProgressBar2(0x2088a0, 0x38d8f0, 65, 20 + hudOffsetY, 5, health);
        sprites[33].drawFrame(graphics, 1, 0, 0 + hudOffsetY, 0, 0, 0);
        drawNumber(budget, 67, 29 + hudOffsetY, true);
        sprites[33].drawFrame(graphics, 20 + Actor.selectedUnit, -1, hudOffsetY, 0, 0, 0);
        // lowEnergyTimer drains by frameDelta per frame, and keys are cleared on the frame it runs out.
        // While it runs, an icon blinks 70 px above the player, switching every two ticks.
        if (lowEnergyTimer > 0) {
            lowEnergyTimer -= frameDelta;
            if (lowEnergyTimer <= 0) {
                clearKeys();
            }
            sprites[33].drawAnimFrame(graphics, 4, (screenTick % 4 < 2)
                    ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 70, 0, 0, 0);
        }
    }

    /**
     * Draws the bottom corner icons at y 307. The left one is hidden while Actor.mode is 2 or play
     * is held by gameplayRunning; the right one is always drawn.
     */
    private static void drawFooterButtons() {
        if (Actor.mode == 2) {
            sprites[16].drawAnimFrame(graphics, 13, (screenTick % 4) >> 1, 170, 250, 1, 0, 0);
        }
        if (Actor.mode != 2 && gameplayRunning) {
            sprites[33].drawFrame(graphics, 35, 10, 307, 0, 0, 0);
        }
        sprites[33].drawFrame(graphics, 36, 230, 307, 0, 0, 0);
        if (hasAffordableUpgrade() || Actor.mode == 2) {
            // screenTick % 8 gives 0 to 7 rings, so the stack grows and restarts every eight ticks.
            drawRings(screenTick % 8, 220, 297, 20, 20);
        }
    }

    /**
     * Screen 32, opened by endEvent after event 10 (energy, i 0) or 11 (health, i 1). The world is
     * drawn frozen behind a panel with four piece slots; the count and the reward are handled
     * here, and any key leaves once the prompt shows.
     */
    private static void drawBarMenu(int i) {
        paintGame();
        setDrawColor(0xdd000000);
        setClipRect(19, 30, 202, 252);
        fillRect(19, 30, 202, 252);
        sprites[33].drawFrame(graphics, 25, 119, 166, 0, 0, 0);
        setDrawColor(0xef7204);
        drawLine(20, 50, 20, 262);
        drawLine(219, 31, 219, 262);
        //update
        int t = i == 0 ? energyPieces : healthPieces;
        if (barRewarded) {
            t = 4;
        }
        barMenuTicks++;
        // Applied once on the fifth tick. With four pieces the maximum grows by 10 (60 becomes 70,
        // capped at 120), the bar refills and the pieces reset. With fewer, current energy gains
        // 10, and health gains 10 only when Actor.hasFourthUnit is set.
        if (!barRewarded && barMenuTicks == 5) {
            if (i == 0) {
                if (t == 4) {
                    energyPieces = 0;
                    maxEnergy += 10;
                    if (maxEnergy > 120) {
                        maxEnergy = 120;
                    }
                    energy = maxEnergy;
                    barRewarded = true;
                } else {
                    energy += 10;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                }
            } else if (i == 1) {
                if (t == 4) {
                    healthPieces = 0;
                    maxHealth += 10;
                    if (maxHealth > 120) {
                        maxHealth = 120;
                    }
                    health = maxHealth;
                    barRewarded = true;
                } else {
                    if (Actor.hasFourthUnit) {
                        health += 10;
                    }
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                }
            }
        }
        for (int i2 = -1; i2 <= 1; i2++) {
            // The middle ring (i2 0) takes the first colour of the pair and the rings one pixel
            // inside and out take the second.
            setDrawColor(barColors[(i2 == 0 ? 0 : 1) + (i * 2)]);
            drawArcShape(55 + i2, 55 + i2, (65 - i2) << 1, (65 - i2) << 1, 0, 360);
            drawRect(74 + i2, 74 + i2, (46 - i2) << 1, (46 - i2) << 1);
            drawArcShape(74 + i2, 74 + i2, (46 - i2) << 1, (46 - i2) << 1, 0, 360);
            for (int j2 = 0; j2 < 4; j2++) {
                // (i2 + 1) * 10 selects the point group of this ring offset in barLines.
                drawLine(barLines[j2 * 2 + ((i2 + 1) * 10)], barLines[j2 * 2 + 1 + ((i2 + 1) * 10)], barLines[j2 * 2 + 2 + ((i2 + 1) * 10)], barLines[j2 * 2 + 3 + ((i2 + 1) * 10)]);
                sprites[33].drawFrame(graphics, 50, barSlots[j2 * 2], barSlots[j2 * 2 + 1], 0, 0, 0);
                if (j2 < t) {
                    sprites[31].colorIndex = 0;
                    sprites[31].drawAnimFrame(graphics, i == 0 ? 1 : 3, 0, barSlots[j2 * 2], barSlots[j2 * 2 + 1], 0, 0, 0);
                }
            }
        }
        String s;
        font.colorIndex = 5;

        if (t < 4) {

            // '#' becomes character 52 - t, and character 52 is '4', so with one piece collected
            // the text shows 3, the pieces still missing.
            s = getText(languageIndex, 63 + i).replace('#', (char) (52 - t));

        } else {
            s = getText(languageIndex, 65 + i);
        }

        font.drawString(graphics, s, 120,
                195, 17, 180, 0, -1);

        if (barMenuTicks > 10) {
            if (screenTick % 10 < 5) {
                font.drawString(graphics, getText(languageIndex, 12),
                        120, 262, 17,
                        180, 0, -1);
            }
            // Leaving resets barRewarded for the next visit and sets gameplayRunning, which
            // drawFooterButtons checks.
            if (anyKeyPressed()) {
                screenId = 8;
                barRewarded = false;
                gameplayRunning = true;

                playCurrentSound();
            }
        }
    }

    /**
     * Called when the canvas is hidden. It stops the countdown through Countdown.resume, remembers
     * a sound that was still playing so showNotify can restart it, stops sound and pauses the
     * loop.
     */
    protected final void hideNotify() {
        Countdown.resume();
        if (currentSound >= 0) {
            if (musicPlayer != null) {

                if (musicPlayer.getState() == Player.STARTED) {

                    resumeSound = currentSound;
                }

            }
        }
        stopSound();

        paused = true;
    }

    /**
     * Called when the canvas is shown again. It restarts the countdown through Countdown.pause and
     * unpauses the loop.
     */
    protected final void showNotify() {
        Countdown.pause();
        paused = false;
        // Loading screens 0, 1, 9 and 15 count their steps with screenTick, so only other screens
        // restart it.
        if (screenId != 0 && screenId != 1 && screenId != 9 && screenId != 15) {
            screenTick = 0;
        }
        // Returning to screen 8 without eventActive opens screen 14 instead, which stops sound, so
        // no delayed restart is scheduled there.
        if (screenId == 8) {
            if (!eventActive) {

                menuCursor = 0;
                changeScreen(14);
            }
        }
        if (resumeSound >= 0) {
            if (screenId != 14) {
                resumeDelay = 3;
            }

        }

        clearKeys();
    }

    // Screen 15: the game stays painted while the letterbox closes; drawCurtain paints it once
    // the bars have met.
    private static void paintTransition() {
        if (letterboxTarget != letterboxHeight) {
            paintGame();
        }
    }

    /**
     * Screen 15 once the bars have met. The two halves of frames 5 and 6 slide in from the top and
     * bottom, shake, and then wait for a confirm key.
     */
    private static void drawCurtain() {
        paintGame();
        paintPanel(0, 0, 240, 320);
        showMessage("", getText(languageIndex, 19));
        setClipRect(0, 5, 240, 285);
        if (curtainState == 0) {
            curtainState = 1;
        } else if (curtainState == 2) {
            if (curtainFrame == 0) {
                curtainState = 3;
            }
            // shake around the middle while the counter runs down
            int z = curtainFrame / 2;
            // The shake offset is half the counter, with its sign flipping on parity: frame 15
            // gives +7, 14 gives -7, 13 gives +6, down to 0.
            if (curtainFrame % 2 == 0) {
                z = -z;
            }
            sprites[37].drawFrame(graphics, 5, 120, 160 + z, 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 120, 160 + z, 0, 0, 0);
            curtainFrame--;
        } else if (curtainState == 1) {
            sprites[37].drawFrame(graphics, 5, 120, 0 + curtainOffset, 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 120, 320 - curtainOffset, 0, 0, 0);
            curtainFrame++;
            if (0 + curtainOffset >= 160) {
                curtainFrame = 15;
                curtainState = 2;
            } else {
                // Traced from offset 5: the halves stand at 5, 10, 20, 35, 55, 80, 110, 145 and
                // 185, each step adding curtainFrame * 5. The frame drawn at 185 is past 160, so
                // the shake starts with curtainFrame 15.
                curtainOffset += curtainFrame * 5;
            }
        } else {
            sprites[37].drawFrame(graphics, 5, 120, 160, 0, 0, 0);
            sprites[37].drawFrame(graphics, 6, 120, 160, 0, 0, 0);
        }
        // 327712 is 262144 | 65536 | 32, the bits keyToMask gives codes -6, -5 and 53, so any one
        // of them confirms.
        if (isKeyPressed(327712)) {
            if (curtainState == 3) {
                curtainFrame = 0;
                curtainState = 0;
                curtainOffset = 5;
                // The upgrade screen opens when any kind for either unit is still below its limit;
                // otherwise the game ends through resetAfterGame.
                if (selectFirstAffordable()) {

                    changeScreen(31);
                    upgradeFromGameOver = true;

                } else {

                    resetAfterGame();
                }
            }
        }
    }

    /**
     * Sets mapLevel to the finished level, or the next one when cleared, and raises cursorRow
     * until its row contains mapLevel. Clearing level 4 gives mapLevel 5; from row 10 the
     * thresholds 2 and 5 are passed, and threshold 7 stops it at row 12.
     */
    private static void updateLevelProgress(boolean cleared) {
        mapLevel = levelIndex + (cleared ? 1 : 0);
        // Reaching level 10 wraps mapLevel to 0 and fixes the rank at 10.
        if ((levelIndex + (cleared ? 1 : 0)) == 10) {
            mapLevel = 0;
            cursorRow = 10;
            return;
        }
        // cursorRow indexes levelThresholds from 10, so it must be at least 9 here. The loop
        // stops only at a threshold above mapLevel.
        while (levelThresholds[cursorRow - 10 + 1] <= mapLevel) {
            cursorRow++;
        }
    }

    /**
     * Switches to screen scr and applies the sound, menu and flag changes that each screen needs.
     * It ends by resetting screenTick, recording previousScreen and clearing the keys, so the new
     * screen never sees the key that led there.
     */
    public static void changeScreen(int scr) {
        if (scr == 9) {
            stopSound();
            // Level 0 always shows tip 0; other levels get 0 to 6 from randomRange(0, 7).
            tipIndex = (levelIndex == 0) ? 0 : randomRange(0, 7);
        } else if (scr == 12) {
            stopSound();

            playSoundOnce(-1);

        } else if (scr == 15) {
            stopSound();

            playSoundOnce(-1);
            // The bars close from 1 to 160 before drawCurtain appears.
            letterboxHeight = 1;
            letterboxTarget = 160;
        } else if (scr == 8) {
            // Leaving the loading screen starts the level music. On levels 0, 4 and 9 this happens
            // only when a saved game was reloaded.
            if (screenId == 9) {
                if ((levelIndex == 4 || levelIndex == 9) || levelIndex == 0) {
                    if (returnToMenu) {
                        playCurrentSound();
                    }
                } else {
                    playCurrentSound();
                }

                returnToMenu = false;
            }
        }
        // The intro text on screen 20 scrolls from y 240 on map row 11, with the map stripes fully
        // shown (fadeLevel 12).
        if (scr == 20) {
            mapLevel = 0;
            fadeCounter = 0;
            creditsScrollY = 240;
            cursorRow = 11;
            fadeLevel = 12;
        }
        if (scr == 19 || scr == 20) {
            currentMenu = 0;
            mapState = 2;
            introTimer = 0;
            fadeLevel = 12;
            initBackBuffer();
        }
        // Credits: the text scrolls from y 280, and "X.X.X" in text 31 is replaced by the MIDlet
        // version, or "0.0.0" without one. The result is stored as entry 30, which paintMenu
        // draws.
        if (scr == 6) {
            stopSound();
            creditsScrollY = 280;
            String s = getText(languageIndex, 31);
            playSoundOnce(7);
            String app = BootController.game.getAppProperty("MIDlet-Version");
            if (app == null) {
                app = "0.0.0";
            }
            // put the MIDlet version into the credits text
            int i = s.indexOf("X.X.X");
            if (i != -1) {
                texts[languageIndex][30] = s.substring(0, i) + " " + app + s.substring(i + 5);
            }
            mapState = 0;
        }
        // The main menu opens on item 1. Music keeps playing when coming from the help, credits,
        // splash or map screens, and restarts from elsewhere.
        if (scr == 2) {
            currentMenu = 0;
            menuCursor = 1;

            switch (screenId) {
                case 2:
                    menuCursor = 1;

                    break;
                case 3:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;

                default:
                    stopSound();
                    break;
            }
            if (!(screenId == 5 || screenId == 6 || screenId == 18 || screenId == 19)
                    || (screenId == 19 && previousScreen == 2)) {
                startSound(0, 1);
            } else if (screenId == 6) {
                stopSound();
            }
        }
        if (scr == 14) {
            currentMenu = 1;
            menuCursor = 0;
        }
        if (scr == 14 || scr == 7) {
            stopSound();
        }
        if (scr == 9) {
            backgroundImage = null;
        }
        bossDefeated = false;
        // bossDefeated is true only for screens 12, 13, 14, 15, 31 and 32.
        if ((scr == 13) || (scr == 12) || (scr == 14) || scr == 31 || scr == 15 || scr == 32) {
            bossDefeated = true;
        }

        if (scr == 8) {
            if (screenId == 14 || screenId == 12) {
                playCurrentSound();
            }
        }
        if (scr == 31) {
            upgradeUnit = Actor.selectedUnit;
        }
        // Screen routines see screenTick start from 1 on their first frame.
        screenTick = 0;
        previousScreen = screenId;
        screenId = scr;
        clearKeys();
    }

    /**
     * Game loop: one repaint per turn, waiting for paint, then a sleep that keeps turns about 35
     * ms apart. The loop ends when screenId becomes 11.
     */
    public final void run() {
        started = true;
        while (screenId != 11) {
            elapsedTime = System.currentTimeMillis();
            elapsed = (int) (elapsedTime - elapsedTime2);
            // A long gap, such as after the canvas was hidden, counts as at most 700 ms.
            if (elapsed > 700) {
                elapsed = 700;
            }
            elapsedTime2 = elapsedTime;

            if (!paused) {
                // Delayed sound restarts only outside screens 14 and 8 (or on 8 while eventActive is
                // set), and not on screen 5 reached from 14.
                if ((screenId != 14 && screenId != 8) || (screenId == 8 && eventActive)) {
                    if (screenId != 5 || previousScreen != 14) {
                        // resumeDelay drops by one per frame here, and the frame it reaches 0
                        // restarts resumeSound.
                        if (resumeDelay > 0) {
                            // restart the interrupted sound once the delay runs out
                            while (--resumeDelay == 0) {
                                playSoundOnce(resumeSound);
                            }
                        }
                    }
                }

                // frameDrawn is cleared before repaint so the loop sleeps 10 ms at a time until
                // renderFrame has really run.
                frameDrawn = false;
                repaint();
                while (!frameDrawn) {
                    try {

                        Thread.sleep(10L);
                    } catch (Exception ignored) {
                    }
                }

            }
            // Clamping elapsedTime to the current time keeps frameDuration from going negative if
            // the clock steps back.
            elapsedTime = Math.min(elapsedTime, System.currentTimeMillis());
            frameDuration = System.currentTimeMillis() - elapsedTime;
            boolean busy = hasPendingActions();

            try {
                // Sleeps the rest of a 35 ms frame, or 46 ms while scripts are pending, and at
                // least 1 ms. A 20 ms frame sleeps 15; a 40 ms frame sleeps 1.
                Thread.sleep(Math.max(1L, (busy ? 46 : 35) - frameDuration));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When dispose has already run, started is false and destroy is not called a second time.
        if (started) BootController.instance.destroy();
    }


    /**
     * Counterpart of hideNotify's handling for callers outside the canvas: restarts the countdown
     * through Countdown.pause and lets the loop run.
     */
    public static void resume() {
        Countdown.pause();

        if (paused) {
            paused = false;
        }
    }

    /**
     * Stops the countdown through Countdown.resume and pauses the loop.
     */
    public static void pause() {
        Countdown.resume();
        paused = true;
    }

    /**
     * Ends the module once the hub has taken the display back: with stopLoop the game loop ends at
     * its next turn; the sound stops and the level, the sprites and the images are released.
     */
    static void dispose(boolean stopLoop) {
        // Clearing started first makes run() skip destroy when the loop ends after this call.
        started = false;
        if (stopLoop) {
            screenId = 11;
        }
        stopSound();
        unloadAll();
        sprites = null;
        font = null;
        backgroundImage = null;
        backgroundImage2 = null;
        backBuffer = null;
        bufferGraphics = null;
    }

    /**
     * These wrappers forward to graphics, so they are valid only while renderFrame holds it;
     * applyClip and setClipRect do the same thing.
     */
    private static void applyClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    private static void setDrawColor(int c) {
        graphics.setColor(c);
    }

    public static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Image img, int x, int y, int a) {
        graphics.drawImage(img, x, y, a);
    }

    public static void fillArcShape(int x, int y, int w, int h, int s, int e) {
        graphics.fillArc(x, y, w, h, s, e);
    }

    public static void drawArcShape(int x, int y, int w, int h, int s, int e) {
        graphics.drawArc(x, y, w, h, s, e);
    }

    /**
     * Event 14: the dialog banner stays while dialogText is set. In Actor.mode 2 the 131072 key
     * closes it and opens the upgrade screen. Once the dialog is gone the event ends, and mode 1
     * starts animation 60 and moves to mode 2.
     */
    private static void updateIntro2() {
        if (dialogText != null) {
            drawTitleBanner(0);

            eventFrame++;
            if (Actor.mode == 2) {
                if (isKeyPressed(131072)) {
                    Actor.mode = 0;
                    dialogText = null;
                    endEvent();
                    changeScreen(31);
                    return;
                }
            }
        } else {
            endEvent();
            if (Actor.mode == 1) {
                Actor.startAnimation(languageIndex, 60, true);
                Actor.mode = 2;

            }
        }
    }

    /**
     * Darkens the screen and draws coloured columns rising from the event point (eventX, eventY)
     * in world coordinates. The columns grow, pulse, narrow to a line and vanish, and the last
     * phase then triggers the follow-up.
     */
    private static void drawScreenWipe(int transitionTypePrimary, boolean closing, int extraFrames) {
        setDrawColor(0x88000000);
        fillRect(0, 0, 240, 320);
        int centerX = eventX - cameraX + 0;
        int baseY = eventY - cameraY + 0;
        // An opening wipe stands still while eventActive is set; a closing wipe always advances.
        if (closing || !eventActive) {
            eventFrame++;
        }
        // Phases by eventFrame: up to 8 the columns grow, up to 32 + extraFrames they pulse,
        // up to 56 + 2 * extraFrames they narrow, up to 64 + 2 * extraFrames a 2 px line remains,
        // and after that the wipe finishes.
        if (eventFrame <= 8) {
            // the columns grow up from the base point
            int height = ((baseY << 8) / 8) * eventFrame >> 8;
            setDrawColor(barFillColors[transitionTypePrimary]);
            // The height is baseY * eventFrame / 8 in 8.8 fixed point; baseY 160 at frame 4
            // gives 80.
            fillRect(centerX - 15, baseY - height, 30, height);
            setDrawColor(barEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - 16, baseY - height, 16, height);
            fillRect(centerX + 15, baseY - height, 16, height);
        } else if (eventFrame <= 32 + extraFrames) {
            // the columns pulse while the wipe holds
            int phase = (eventFrame - 8 + extraFrames - 1) % 8;
            if (phase > 3) {
                phase = 7 - phase;
            }
            int shrink = (3840 * phase / 24) >> 8;
            int edgeShrink = (2048 * phase / 24) >> 8;
            setDrawColor(barFillColors[transitionTypePrimary]);
            fillRect(centerX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
            setDrawColor(barEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
            fillRect(centerX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
        } else if (eventFrame <= 56 + (extraFrames * 2)) {
            // With extraFrames 0, step runs 0 to 23. At 23, shrink is 3680 >> 8 = 14, leaving a
            // centre 2 px wide, and edgeShrink is 7, leaving 2 px edges.
            int step = eventFrame - 32 - 1 + extraFrames * 2;
            int shrink = (3840 * step / 24) >> 8;
            int edgeShrink = (2048 * step / 24) >> 8;
            setDrawColor(barFillColors[transitionTypePrimary]);
            fillRect(centerX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
            setDrawColor(barEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
            fillRect(centerX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
        } else if (eventFrame <= 64 + (extraFrames * 2)) {
            int height = (eventFrame - 56 + extraFrames * 2) * ((baseY << 8) / 8) >> 8;
            setDrawColor(barFillColors[transitionTypePrimary]);
            fillRect(centerX - 1, 0, 2, baseY - height);
        } else {
            playCurrentSound();
            // Closing with a message pending clears eventActive and the player's 0x1000 flag before
            // startEvent(14). Closing without one ends the level, and an opening wipe only resets
            // the wipe state.
            if (closing) {
                if (dialogText != null) {
                    eventActive = false;
                    player.flags &= ~0x1000;
                    startEvent(14);
                } else {
                    endEvent();
                }
            } else {
                wipeActive = false;
                wipeStage = -1;
                wipeParam = 0;
            }
        }
    }

    /**
     * Dark panel with an outline inset one pixel on the sides and two horizontal rule lines below
     * the top edge.
     */
    private static void drawPanel(int x, int y, int w, int h) {
        setDrawColor(0xdd000000);
        fillRect(x, y, w, h);
        setDrawColor(0xef9340);
        drawRect(x + 1, y, w - 3, h);
        setDrawColor(0x954002);
        drawLine(x, y + 1, x + w - 1, y + 1);
        setDrawColor(0x400802);
        drawLine(x, y + 3, x + w - 1, y + 3);

    }

    /**
     * Title banner for event 14. For the first eight frames after i a panel grows from the screen
     * centre: step 4 gives a 120 x 16 panel at 60, 80. After that a full 240 x 70 banner shows
     * three lines per page.
     */
    private static void drawTitleBanner(int i) {
        int step = eventFrame - i;
        if (step <= 8) {
            drawPanel(120 - (15 * step), 160 - (20 * step), (15 * step) * 2, 4 * step);
        } else {
            drawPanel(0 + 0, 0 + 0, 240, 70);
            sprites[33].drawFrame(graphics, 23, 0 + 0, 0 + 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 0 + 0 + (240), 0 + 0, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 0 + 0 + (40 - 1), 0 + 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 24, 0 + 0 + (240 - 40 + 1), 0 + 0, 1, 0, 0);

            font.colorIndex = 5;
            font.drawString(graphics, dialogText, 0 + (240 / 16),
                    0 + 10, 20, 180,
                    textFirstLine, 3);

            sprites[33].drawAnimFrame(graphics, 6, (screenTick % 6) >> 1, 232, 0 + 0 + (240 / 4) - 5, 0, 0, 0);
            // A confirm turns the page by three lines. On the last page the dialog closes, except
            // in Actor.mode 2, where updateIntro2's key closes it.
            if (isKeyPressed(327712)) {
                if (textLinesLeft > 3) {
                    textLinesLeft -= 3;
                    textFirstLine += 3;
                } else if (Actor.mode != 2) {
                    dialogText = null;
                    clearKeys();
                }
            }
        }
        if (Actor.mode != 2) {
            showMessage("", getText(languageIndex, 19));
        }
    }

    /**
     * Speaker panel for event 5. For five frames it grows from panelStart toward 120, 35; after
     * that it shows the speaker name and two text lines per page, and a confirm turns the page or
     * ends the event.
     */
    private static void drawResultPanel() {
        int i = panelFrame;
        applyClip(0, 0, 240, 320);
        if (i <= 4) {
            // the panel grows from its start point into place
            int cx = panelStartX + ((120 - panelStartX)) * i / 5;
            int cy = panelStartY + ((35 - panelStartY)) * i / 5;
            int gx = 24 * i;
            int gy = 7 * i;
            drawPanel(cx - gx,
                    cy - (gy),
                    gx * 2, gy * 2);
        } else {
            boolean gear = (currentUnit != -1) && currentUnit <= 2;
            drawPanel(0, 0, 240, 70);
            sprites[33].drawFrame(graphics, 24, 0, 0, 0, 0, 0);
            sprites[33].drawFrame(graphics, 23, 0 + 240, 0 + 3, 1, 0, 0);
            sprites[33].drawFrame(graphics, 24, 0 + 240, 0, 1, 0, 0);

            if (hasIcon == 0) {
                if (gear) {
                    sprites[42].drawFrame(graphics, currentUnit, 3, 10, 0, 0, 0);
                }

                font.drawString(graphics, speakerName, (gear) ? 55 : 5, 10 + 0, 20);
                font.colorIndex = 5;

                font.drawString(graphics, dialogText, (gear) ? 55 : 5, 23 + 0, 20, (gear) ? 175 : 180, textFirstLine, 2);
            } else {
                if (gear) {
                    sprites[42].drawFrame(graphics, currentUnit, 240 - 3, 10, 1, 0, 0);
                }
                font.drawString(graphics, speakerName, 5, 10 + 0, 20);
                font.colorIndex = 5;
                font.drawString(graphics, dialogText, 5, 23 + 0, 20, (gear) ? 175 : 180, textFirstLine, 2);
            }

            sprites[33].drawAnimFrame(graphics, 6, (screenTick % 6) >> 1, 0 + (hasIcon == 0 ? 230 : 190), 0 + (240 / 4) - 5, 0, 0, 0);

        }
        panelFrame++;
        // On the pause screen the panel is drawn but does not page.
        if (screenId != 14) {
            if (isKeyPressed(327712)) {
                if (textLinesLeft > 2) {
                    textLinesLeft -= 2;
                    textFirstLine += 2;
                } else {
                    dialogText = null;
                    endEvent();
                    clearKeys();
                }
            }
        }
    }

    /**
     * Panel footerHeight tall, ending 2 px above the bottom, with dialogText centred at footerY.
     */
    public static void drawFooter() {
        int trueFooterH = footerHeight;
        int y = 320 - (trueFooterH) - 2;


        drawPanel(0, y, 240, trueFooterH);

        sprites[33].drawFrame(graphics, 23, 0 + 0, 0 + y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, 0 + 0 + (240), 0 + y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 0 + 0 + (40 - 1), 0 + y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, 0 + 0 + (240 - 40 + 1), 0 + y, 1, 0, 0);

        font.colorIndex = 5;
        font.drawString(graphics, dialogText, 0 + (240 / 2),
                0 + footerY, 3, 180,
                0, -1);

    }

    static void drawRings(int n, int cx, int cy, int innerSize, int arcRange) {
        for (int i = 0; i < n; i++) {
            // Each ring is 1 px larger on every side than the last, and the colour changes every
            // two rings, so n = 7 reads colorTable3[3].
            setDrawColor(colorTable3[i >> 1]);
            drawArcShape(0 + cx - i, 0 + cy - i, innerSize + (2 * i), arcRange + 2 * i, 0, 360);
        }
    }

    /**
     * Event 2: a black disc grows 30 px per frame around ringX, ringY while the player keeps
     * ticking, with a ring of 20 random yellow sparks at a third of the radius. The colour keeps
     * only an alpha byte of (60928 - 54 * fadeLevel) >> 8: 231 after the first step and 187 at
     * 240. After that the player's move finishes.
     */
    private static void updateRingAnimation() {
        if (fadeLevel < 240) {
            fadeLevel += 30;
            // the fill darkens as the ring grows
            int color = (60928 - 54 * fadeLevel) << 16 & ~0xffffff;
            setDrawColor(color);
            fillArcShape(ringX - 0 - fadeLevel, ringY - 0 - fadeLevel, 0 + 2 * fadeLevel, 0 + 2 * fadeLevel, 0, 360);
            player.tick();
            int sparkRadius = fadeLevel / 3;
            for (int i = 0; i < 20; i++) {
                int x2 = sparkRadius + randomRange(0, sparkRadius >> 2);
                setDrawColor(0xffffdc42);
                fillArcShape(ringX - x2,
                        ringY - x2, x2 * 2, x2 * 2, 360 * i / 20 + 9,
                        2);
            }
        } else {
            player.finishMove();
        }
    }

  /**
   * Charge effect before an attack. While fadeLevel is at most 240 it grows by step and a disc and
   * sparks shrink toward the centre; types 0 to 2 draw the disc and types 3 and 4 only the sparks.
   * The first call past 240 performs the attack of the type and sets fadeLevel to -1, which turns
   * the effect off.
   */
  private static void playTransition(int type, int centerX, int centerY,
      int step) {
    if (fadeLevel < 0) {
      return;
    }
    if (fadeLevel <= 240) {
      fadeLevel += step;
      // With step 80 from 0 the radius goes 160, 80, 0.
      int inset = 240 - fadeLevel;
      int fillColor = 60928 - 54 * fadeLevel << 16 & ~0xffffff;
      setDrawColor(fillColor);
      int left = centerX - inset;
      int top = centerY - inset;
      int width = 0 + 2 * inset;
      int height = 0 + 2 * inset;
      if (type < 0 || type > 2) {
      } else {
        fillArcShape(left, top, width, height, 0, 360);
      }

      int ringBase = inset >> 2;
      if (type == 4 || type == 1) {
        setDrawColor(0x59c0ff);
      } else {
        setDrawColor(0xffdc42);
      }
      setClipRect(0, 0, 240, 320);
      for (int ring = 0; ring < 20; ++ring) {
        int ringRadius = ringBase + randomRange(0, ringBase >> 1);
        fillArcShape(centerX - ringRadius, centerY - ringRadius,
            ringRadius * 2, ringRadius * 2, 360 * ring / 20 + 9, 2);
      }
      setClipRect(0, 0, 240, 320);
    } else {
      if (type != 0) {
        // Type 1 fires one projectile from player state 44. The previous shot moves to slot 3 and
        // is put into state 21 if it was still in states 18 to 20.
        if (type == 1) {
          if (player.state == 44) {
            if (Actor.projectiles == null) {
              Actor.projectiles = new Actor[4];
            }
            if (Actor.projectiles[0] != null) {
              Actor.projectiles[3] = Actor.projectiles[0];
              Actor.projectiles[0] = null;
              if (Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19
                  || Actor.projectiles[3].state == 20) {
                Actor.projectiles[3].setState(21);
              }
            }
            Actor.projectiles[0] = player.spawn(39, 17, 17,
                !player.facingLeft ? 10 : -10, -48, 302, false);
            Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
            Actor.projectiles[0].start();
          }
          endEvent();
        } else if (type == 2) {
          player.spawn(39, 17, 67,
              player.facingLeft ? -30 : 30, -30, 302, false);
          endEvent();
        } else if (type == 3) {
          // Type 3 spends ammo and, on success, spawns Actor.shardCount shards, each marked 0x1000
          // and numbered by slot.
          if (Actor.useAmmo(Actor.ammoCosts[Actor.weaponSlots[Actor.currentSlot]])) {
            Actor.attackKind = 0;
            Actor.attackStage = 2;
            player.setAction(24);
            Actor.shardCount = Actor.shardCounts[Actor.weaponSlots[0]];
            Actor.shards = new Actor[Actor.shardCount];
            for (int index = 0; index < Actor.shardCount; ++index) {
              Actor.shards[index] = player.spawn(39, 17, 35, 0, -22, 302,
                  false);
              Actor.shards[index].flags |= 0x1000;
              Actor.shards[index].slot = index;
              Actor.shards[index].variant = 600;
              Actor.shards[index].counter = 0;
              Actor.shards[index].weaponType = Actor.weaponSlots[Actor.currentSlot];
              Actor.shards[index].phase = 0;
              Actor.shards[index].start();
            }
          }
          if (currentEvent != 14) {
            endEvent();
          }
        } else if (type == 4) {
          // Type 4 fires three projectiles for weapon 1 and one for other weapons, each flagged
          // 0x10 and sent left or right by facing.
          Actor.attackKind = 1;
          Actor.attackStage = 2;
          if (Actor.useAmmo(Actor.ammoCosts[Actor.weaponSlots[Actor.currentSlot]])) {
            player.setAction(32);
            if (Actor.projectiles == null) {
              Actor.projectiles = new Actor[4];
            }
            if (Actor.projectiles[0] != null) {
              Actor.projectiles[3] = Actor.projectiles[0];
              if (Actor.projectiles[3].state == 18 || Actor.projectiles[3].state == 19
                  || Actor.projectiles[3].state == 20) {
                Actor.projectiles[3].setState(21);
              }
            }
            if (Actor.weaponSlots[Actor.currentSlot] == 1) {
              int offsetX = !player.facingLeft ? 10 : -10;
              Actor.projectiles[0] = player.spawn(39, 17,
                  16, offsetX, -50, 302, false);
              Actor.projectiles[1] = player.spawn(39, 17,
                  16, -offsetX, -70, 302, false);
              Actor.projectiles[2] = player.spawn(39, 17,
                  16, -offsetX, -30, 302, false);
              for (int index = 0; index < 3; ++index) {
                Actor.projectiles[index].flags |= 0x10;
                Actor.projectiles[index].speedX = Actor.projectiles[index].facingLeft
                    ? -2560
                    : 2560;
                Actor.projectiles[index].start();
              }
            } else {
              Actor.projectiles[0] = player.spawn(39, 17,
                  Actor.weaponSlots[Actor.currentSlot] == 2 ? 17 : 16,
                  player.facingLeft ? -10 : 10, -50, 302, false);
              Actor.projectiles[0].flags |= 0x10;
              Actor.projectiles[0].speedX = Actor.projectiles[0].facingLeft ? -2560 : 2560;
              Actor.projectiles[0].start();
            }
          }
          endEvent();
        }
      } else {
        endEvent();
      }
      fadeLevel = -1;
    }
  }

  /**
   * Spark radius shrinks as Actor.chargeTime grows: 100 at 0 and 50 at 225. Type 1 is drawn in
   * blue and anything else in yellow.
   */
  private static void drawSunburst(int type, int centerX, int centerY) {
    int radiusBase = 100 * (450 - Actor.chargeTime) / 450;
    int color;
    if (type == 1) {
      color = 0x59c0ff;
    } else {
      color = 0xffdc42;
    }
    graphics.setColor(color);
    for (int ray = 0; ray < 20; ++ray) {
      int radius = radiusBase + randomRange(0, radiusBase >> 1);
      fillArcShape(centerX - radius, centerY - radius, radius * 2, radius * 2,
          360 * ray / 20 + 9, 2);
    }
  }

  /**
   * Puts the camera back at 0, 0 and snaps it onto the player through updateCamera(1). A focus
   * actor on a type 2 level or on level 9 keeps the camera where it is.
   */
  private static void clearPathFlags() {
    if (activeActorId != -1 && levelTypes[levelIndex] == 2) {
      return;
    }
    if (activeActorId != -1 && levelIndex == 9) {
      return;
    }
    cameraY = 0;
    cameraX = 0;
    cameraTargetY = 0;
    cameraTargetX = 0;
    cameraStepY = 0;
    cameraStepX = 0;
    scriptCamera = false;
    maxCameraStepX = 0;
    updateCamera(1);
  }

  /**
   * Moves the camera once per frame. Mode bit 1 aims straight at the player and either jumps or
   * eases there; without it the target tracks the player with locks, pans and smoothing. Room
   * bounds, focus actors, scripts and shakes override in that order. While scripts are pending
   * only the shake and world clamp run.
   */
  private static void updateCamera(int mode) {
    int pendingFlag = 0;
    if (hasPendingActions()) {
      pendingFlag = 1;
    }
    if (player == null) {
      return;
    }
    pastFocusBounds = false;
    pastFocusLeft = false;
    pastFocusRight = false;
    pastFocusBottom = false;
    pastFocusTop = false;
    // Room-edge checks apply only when no actor holds the camera and no scripts run.
    if (activeActorId == -1 && pendingFlag == 0 && focusRoom != null) {
      if (cameraX + 240 > focusRoom.bounds[2]) {
        pastFocusRight = true;
        pastFocusBounds = true;
      }
      if (cameraX < focusRoom.bounds[0]) {
        pastFocusLeft = true;
        pastFocusBounds = true;
      }
      if (cameraY + 320 > focusRoom.bounds[3]) {
        pastFocusBottom = true;
        pastFocusBounds = true;
      }
      if (cameraY < focusRoom.bounds[1]) {
        pastFocusTop = true;
        pastFocusBounds = true;
      }
    }
    if (pastFocusBounds) {
      if (focusChanged) {
        // After a room change the camera enters from the side the player came from. Moving or
        // facing left puts it at the room's right edge, cameraMaxX - 240; otherwise it goes to
        // cameraMinX.
        cameraTargetY = player.posY - 248;
        if (!pastFocusTop && !pastFocusBottom) {
          if (player.speedX < 0 || player.speedX == 0 && player.facingLeft) {
            cameraTargetX = cameraMaxX - 240;
          } else {
            cameraTargetX = cameraMinX;
          }
        } else if (pastFocusTop) {
          cameraTargetY = cameraMinY;
        } else {
          cameraTargetY = cameraMaxY - 320;
        }
        cameraFrozen = true;
      } else if (shakeY == 0) {
        cameraTargetY = player.posY - 248;
      }
      cameraTrackY = cameraTargetY + 100;
      if (pastFocusLeft || pastFocusRight) {
        cameraX = cameraTargetX;
      }
      if (pastFocusTop || pastFocusBottom) {
        cameraY = cameraTargetY;
      }
      if (shakeY > 0 || shakeX > 0) {
      } else {
        snapCameraToFocus();
      }
    } else {
      cameraFrozen = false;
    }
    if (!scriptCamera && pendingFlag == 0) {
      int lockX = 0;
      int lockY = 0;
      if (cameraFrozen) {
        lockX = 1;
        lockY = 1;
      }
      // A focus actor always locks y, and locks x in modes 0 and 3, or in modes 4 and above with
      // autoFire.
      if (activeActorId != -1) {
        if (focusCameraMode == 0 || focusCameraMode == 3
            || focusCameraMode >= 4 && autoFire) {
          lockX = 1;
        }
        lockY = 1;
      }
      if (levelIndex == 9) {
        if (activeActorId != -1 && focusCameraMode >= 4 && autoFire) {
          lockX = 1;
          lockY = 0;
        }
        if (activeActorId != -1 && focusCameraMode >= 4 && (!autoFire || anyKeyPressed)) {
          lockX = 1;
          lockY = 1;
          anyKeyPressed = false;
        }
      }
      if (lockX == 0) {
        // Facing left puts the player at screen x 160, facing right at 80, leaving more room
        // ahead.
        cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
        cameraStepModePrev = cameraStepMode;
        cameraStepMode = 0;
        // cameraStepMode is 2 while the camera is short of the target and for one frame after reaching
        // it, then 1. It stays 0 while stunned or during an event. A value of 1, or 0 right after
        // 1, zeroes the horizontal step further down.
        if (!player.stunned && Actor.activeEvent == null) {
          if (Math.abs(cameraTargetX - cameraX) > 0) {
            cameraStepMode = 2;
          } else if (cameraStepModePrev != 2) {
            cameraStepMode = 1;
          } else {
            cameraStepMode = 2;
          }
        }
      }
      if (lockY == 0) {
        cameraTrackEdge = -1;
        player.updateBounds();
        // cameraTrackEdge 0 means the player's top has reached cameraTrackY; 1 means posY is 90 or more below
        // it. Between the two the Y target stays put. It is re-aimed only when the player moves or
        // is blocked toward that edge, and cameraTargetY stays 100 above cameraTrackY.
        if (player.bounds[1] <= cameraTrackY) {
          cameraTrackEdge = 0;
        }
        if (player.posY >= cameraTrackY + 90) {
          cameraTrackEdge = 1;
        }
        if ((player.speedY < 0 || player.isBlocked(true) || Actor.activeEvent != null
            || player.clinging) && cameraTrackEdge == 0
            || (player.speedY > 0 || player.isBlocked(false) || Actor.activeEvent != null
                || player.clinging) && cameraTrackEdge == 1) {
          if (cameraTrackEdge == 0) {
            cameraTrackY = player.bounds[1];
          } else {
            cameraTrackY = player.bounds[3] - 90;
          }
          cameraTargetY = cameraTrackY - 100;
        }
      }
      maxCameraStepX = 14;
      // Direct placement, taken when mode bit 1 is set, except while a focus actor holds a type 2
      // level or level 9.
      if ((mode & 1) != 0 && (activeActorId == -1 || levelTypes[levelIndex] != 2)
          && (activeActorId == -1 || levelIndex != 9)) {
        cameraTargetX = player.facingLeft ? player.posX - 160 : player.posX - 80;
        if (cameraTargetX < 0) {
          cameraTargetX = 0;
        }
        if (levelTypes[levelIndex] == 3 && levelIndex != 9) {
          cameraTargetY = 0;
        } else {
          // posY - 248 puts the player 248 px down the 320 px view.
          cameraTargetY = player.posY - 248;
        }
        // The vertical target is held between 0 and worldHeight minus the view height.
        if (cameraTargetY + 320 > worldHeight) {
          cameraTargetY = worldHeight - 320;
        }
        if (cameraTargetY < 0) {
          cameraTargetY = 0;
        }
        // easeToTarget 0 jumps at once; otherwise both axes ease, y with a larger limit of 32.
        if (easeToTarget == 0) {
          cameraY = cameraTargetY;
          cameraX = cameraTargetX;
          cameraStepY = 0;
          cameraStepX = 0;
        } else {
          cameraStepX = smoothStep(cameraStepX, cameraTargetX - cameraX, maxCameraStepX, 2);
          cameraStepY = smoothStep(cameraStepY, cameraTargetY - cameraY, 32, 2);
        }
        cameraTrackY = cameraTargetY + 100;
      } else {
        // Scripted pan in steps. Step 1 swings toward the player and, once within 40 px, settles
        // on the facing target. Step 3 returns to the facing target at speed 2. Any other step
        // ends the pan.
        if (Actor.panning && cursorY != 1 && activeActorId == -1) {
          if (Actor.panStep == 1) {
            int target;
            if (Math.abs((target = player.facingLeft ? player.posX - 160
                : player.posX - 80) - cameraX) < 40) {
              if (cameraTargetX != target) {
                cameraTargetX = target;
                Actor.panSpeed = 0;
              } else {
                ++Actor.panStep;
                Actor.panning = false;
              }
            } else if (Math.abs(cameraX - player.posX + 120) > 2) {
              cameraTargetX = player.posX - 120;
              Actor.panSpeed = 1;
            } else {
              ++Actor.panStep;
              Actor.panning = false;
            }
          } else if (Actor.panStep == 3) {
            int target = player.facingLeft ? player.posX - 160
                : player.posX - 80;
            if (Math.abs(cameraX - target) > 2) {
              cameraTargetX = target;
              Actor.panSpeed = 2;
            } else {
              ++Actor.panStep;
              Actor.panStep = 0;
              Actor.panning = false;
            }
          } else {
            Actor.panStep = 0;
            Actor.panning = false;
          }
        }
        // A still player with nothing else moving stops horizontal scrolling at once.
        if (player.speedX == 0 && (mode & 4) == 0
            && Actor.activeEvent == null && !player.clinging
            && activeActorId == -1 && !keepCameraStep
            && !Actor.panning && (player.stance != 1
                || Actor.stageId != 2 || Actor.eventId != 70)) {
          cameraStepX = 0;
        } else if (Actor.panning && activeActorId == -1) {
          // panEase[panSpeed] is the limit and panEase[panSpeed + 3] the rate, so the
          // table needs at least six entries.
          cameraStepX = smoothStep(cameraStepX, cameraTargetX - cameraX,
              panEase[Actor.panSpeed], panEase[Actor.panSpeed + 3]);
        } else if (cameraStepMode == 2) {
          cameraStepX = smoothStep(cameraStepX, cameraTargetX - cameraX,
              12, 2);
        } else {
          cameraStepX = smoothStep(cameraStepX, cameraTargetX - cameraX,
              maxCameraStepX, 2);
        }
        if (cameraStepMode == 1 || cameraStepMode == 0 && cameraStepModePrev == 1) {
          cameraStepX = 0;
        }
        cameraStepY = smoothStep(cameraStepY, cameraTargetY - cameraY, 32, 2);
        // Focus mode 1 follows faster vertically, with limit 40 and rate 15.
        if (activeActorId != -1 && focusCameraMode == 1) {
          cameraStepY = smoothStep(cameraStepY, cameraTargetY - cameraY,
              40, 15);
        }
        // cameraFrozen or lockScroll freezes horizontal movement; vertical movement always applies.
        if (!cameraFrozen && !Actor.lockScroll) {
          cameraX += cameraStepX;
        }
        cameraY += cameraStepY;
        // In modes 4 and above one axis snaps to its target: x with autoFire, y without.
        if (activeActorId != -1 && focusCameraMode >= 4) {
          if (autoFire) {
            cameraX = cameraTargetX;
          } else {
            cameraY = cameraTargetY;
          }
        }
      }
    }
    // A centred cutscene places the player at the middle of the view, 120, 160.
    if (Actor.cutscene && Actor.cutsceneCentered) {
      cameraX = player.posX - 120;
      cameraY = player.posY - 160;
    }
    if (pendingFlag != 0) {
      applyCameraShake();
      return;
    }
    // Without mode bit 1, on a fallback frame or after a focus change, the camera is clamped and
    // shaken at once. easeToTarget is then cleared.
    if ((mode & 1) == 0 || easeToTarget == 1
        || focusChanged) {
      snapCameraToFocus();
      easeToTarget = 0;
    }
    storeCameraBounds();
  }

  /**
   * Copies the view rectangle as x1, y1, x2, y2 for code that tests overlap with it.
   */
  private static void storeCameraBounds() {
    cameraBounds[0] = cameraX;
    cameraBounds[1] = cameraY;
    cameraBounds[2] = cameraX + 240;
    cameraBounds[3] = cameraY + 320;
  }

  /**
   * Keeps the view inside the room limits, with 0 meaning unset. cameraMaxX 800 caps cameraX at
   * 560, and the minimum is checked before the maximum on each axis.
   */
  private static void clampCameraToLimits() {
    if (cameraMinX > 0 && cameraX < cameraMinX) {
      cameraX = cameraMinX;
    } else if (cameraMaxX > 0 && cameraX > cameraMaxX - 240) {
      cameraX = cameraMaxX - 240;
    }
    if (cameraMinY > 0 && cameraY < cameraMinY) {
      cameraY = cameraMinY;
      return;
    }
    if (cameraMaxY > 0 && cameraY > cameraMaxY - 320) {
      cameraY = cameraMaxY - 320;
    }
  }

  /**
   * After clamping and shaking, a player within 80 px of the room's left limit and moving right
   * pins the view to cameraMinX. The mirrored case pins it to cameraMaxX - 240. Neither applies
   * while an actor holds the camera or a vertical shake runs.
   */
  private static void snapCameraToFocus() {
    clampCameraToLimits();
    applyCameraShake();
    if (player.posX - 80 <= cameraMinX && player.speedX > 0 && activeActorId == -1 && shakeY <= 0) {
      cameraX = cameraMinX;
      return;
    }
    if (player.posX + 80 > cameraMaxX && player.speedX < 0 && activeActorId == -1 && shakeY <= 0) {
      cameraX = cameraMaxX - 240;
    }
  }

  /**
   * The horizontal offset is half the counter rounded up, with its sign flipping on parity. A
   * counter of 6 gives +3, -3, +2, -2, +1, -1 over six frames. Vertical amplitude is capped at 10.
   * The result stays within 0 to worldWidth - 240 and 0 to worldHeight - 320.
   */
  private static void applyCameraShake() {
    int half;
    if (shakeX > 0) {
      int offset = (half = shakeX / 2) + shakeX % 2;
      if ((shakeX & 1) != 0) {
        offset = -offset;
      }
      cameraX += offset;
      --shakeX;
    }
    if (shakeY > 0) {
      if ((half = shakeY / 2) > 10) {
        half = 10;
      }
      int offset = half + shakeY % 2;
      if ((shakeY & 1) != 0) {
        offset = -offset;
      }
      cameraY += offset;
      --shakeY;
    }
    if (cameraX < 0) {
      cameraX = 0;
    } else if (cameraX > worldWidth - 240) {
      cameraX = worldWidth - 240;
    }
    if (cameraY < 0) {
      cameraY = 0;
    } else if (cameraY > worldHeight - 320) {
      cameraY = worldHeight - 320;
    }
  }

  /**
   * Returns the next step toward a target delta. The step ramps by rate from current, is never
   * larger than half the delta and is capped at limit. Current 4, delta 30, limit 14, rate 2 gives
   * 6; current 10, delta 8 gives 4; delta 0 gives 0.
   */
  private static int smoothStep(int current, int delta, int limit, int rate) {
    int next;
    if (delta < 0) {
      next = current - rate;
    } else {
      next = current + rate;
    }
    int step = delta / 2;
    if (Math.abs(next) < Math.abs(step)) {
      step = next;
    }
    if (step > limit) {
      step = limit;
    } else if (step < -limit) {
      step = -limit;
    }
    return step;
  }

  /**
   * focusChanged is true only on the call that switches actors; the previous actor is kept in
   * previousFocusRoom.
   */
  public static void setFocusActor(Actor actor) {
    // Opening the bars from 160 to 0 and pending camera mode 1 make the next frames reveal the new
    // room with the camera placed on the player. variant 4 rooms set accentHidden, which lets
    // updateSnow draw.
    focusChanged = false;
    if (focusRoom == actor) {
      return;
    }
    letterboxHeight = 160;
    letterboxTarget = 0;
    previousFocusRoom = focusRoom;
    focusRoom = actor;
    focusChanged = true;
    accentHidden = focusRoom.variant == 4;
    backgroundMode = actor.slot;
    pendingCameraMode = 1;
    actor.updateBounds();
  }

  /**
   * Pops (index, value) pairs with the index on top. Entries sit at 1 to mapWriteTop, so slot 0 is
   * never read. With mapWriteTop 4, mapWriteQueue[3] is written at mapWriteQueue[4], then
   * mapWriteQueue[1] at mapWriteQueue[2].
   */
  private static void flushWriteQueue() {
    while (mapWriteTop > 0) {
      int index = mapWriteQueue[mapWriteTop--];
      collisionMap[index] = (byte) mapWriteQueue[mapWriteTop--];
    }
  }

  /**
   * Starts a vertical shake of |amount| frames, but only when none is running; a running shake is
   * not extended.
   */
  static void shakeVertically(int amount) {
    if (shakeY <= 0) {
      if (amount > 0) {
        shakeY = amount;
        return;
      } else {
        shakeY = -amount;
        return;
      }
    }
  }

  /**
   * dx is rounded down to an even count first: 7 gives 6, and -7 gives -8 and a count of 8. Either
   * axis starts only when it is not already shaking.
   */
  static void shakeCamera(int dx, int dy) {
    int even = dx >> 1 << 1;
    if (shakeX <= 0) {
      if (even > 0) {
        shakeX = even;
      } else {
        shakeX = -even;
      }
    }
    if (shakeY <= 0) {
      if (dy > 0) {
        shakeY = dy;
        return;
      } else {
        shakeY = -dy;
        return;
      }
    }
  }

  /**
   * Draws the soft-key bar: second is the left label and first the right one.
   */
  static void showMessage(String first, String second) {
    drawMessage(first, second, false);
  }

  /**
   * Bottom message bar at y 300 to 319. Unless bare, it fills black (skipped while canContinue is
   * set) and draws an outline and corner pieces. The left label sits at x 18 and the right one
   * ends at x 222, moved to 2 and 237 on screen 33.
   */
  private static void drawMessage(String first, String second, boolean bare) {
    String secondText = second;
    String firstText = first;
    if (!bare) {
      setClipRect(0, 300, 240, 20);
      if (!canContinue) {
        setDrawColor(0);
        fillRect(0, 300, 240, 20);
      }
      setDrawColor(0xef7204);
      drawRect(0, 300, 239, 18);
      sprites[33].drawFrame(graphics, 24, 1, 300, 0, 0, 0);
      sprites[33].drawFrame(graphics, 24, 241, 300, 1, 0, 0);
    }
    font.colorIndex = 0;
    if (secondText != null && secondText != "") {
      if (screenId == 33) {
        font.drawString(graphics, secondText, 2, 305, 20);
      } else {
        font.drawString(graphics, secondText, 18, 305, 20);
      }
    }
    if (firstText != null && firstText != "") {
      if (screenId == 33) {
        font.drawString(graphics, firstText, 237, 305, 24);
        return;
      }
      font.drawString(graphics, firstText, 222, 305, 24);
    }
  }

  /**
   * Modal popup: dims the whole screen, draws a 100 px panel from y 100, centres the text chosen
   * by popupType at y 150 and shows the confirm and cancel labels.
   */
  private static void drawPopup() {
    setDrawColor(0x88000000);
    setClipRect(0, 0, 240, 320);
    fillRect(0, 0, 240, 320);
    drawPanel(0, 100, 240, 100);
    sprites[33].drawFrame(graphics, 23, 0, 100, 0, 0, 0);
    sprites[33].drawFrame(graphics, 23, 242, 100, 1, 0, 0);
    sprites[33].drawFrame(graphics, 24, 0, 100, 0, 0, 0);
    sprites[33].drawFrame(graphics, 24, 242, 100, 1, 0, 0);
    font.colorIndex = 5;
    switch (popupType) {
      case 0:
      case 1:
      case 2:
      case 3: {
        // Texts 90 to 93 belong to kinds 0 to 3.
        String label = getText(languageIndex, 90 + popupType);
        // Adding 48 ('0') to level + 1 prints level 0 as "1"; one character covers levels up to 8.
        // For popupType 1, text 94 + level - upgradeUnit is appended.
        int level = getUpgradeLevel(upgradeKind, upgradeUnit);
        if (popupType == 1) {
          label = new StringBuffer().append(label).append(" ")
              .append(getText(languageIndex, 94 + level - upgradeUnit))
              .toString();
        }
        // '#' is replaced by the level digit
        String shown = label.replace('#', (char) (level + 1 + 48));
        font.drawString(graphics, shown, 120, 150, 3, 210, 0, -1);
        break;
      }
      case 4: {
        font.drawString(graphics, getText(languageIndex, 89), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 5: {
        font.drawString(graphics, getText(languageIndex, 98), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 6: {
        font.drawString(graphics, getText(languageIndex, 16), 120, 150, 3, 210, 0, -1);
        break;
      }
      case 7: {
        font.drawString(graphics, getText(languageIndex, 40), 120, 150, 3, 210, 0, -1);
        break;
      }
    }
    showMessage(getText(languageIndex, 18), getText(languageIndex, 17));
  }

  /**
   * Runs one stage per call, chosen by screenTick out of 47 steps: title at 2, sounds 7, menu 12,
   * background 17, record 22, text 27, sine table 32, level data 37, and screen 23 from 47 on.
   * Most ticks without a stage run a garbage collection.
   */
  private static void loadResources() throws Exception {
    setClipRect(0, 0, 240, 320);
    setDrawColor(0xffffff);
    fillRect(0, 0, 240, 320);
    try {
      // The logo loads on tick 1 and is drawn centred on 120, 160 (anchor 3) on every tick that
      // follows.
      if (screenTick == 1 && logoImage == null) {
        logoImage = ImageLoader.loadImage("/logo.png");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    if (logoImage != null) drawImage(logoImage, 120, 160, 3);
    // The bar shows screenTick out of 47; tick 10 draws 25 px and 21%.
    drawLoadingBar(screenTick, 47);
    if (screenTick == 2) {
      loadTitleScreen();
      return;
    }
    if (screenTick == 7) {
      loadSounds();
      return;
    }
    if (screenTick == 12) {
      loadMenuScreen();
      return;
    }
    if (screenTick == 17) {
      loadBackground();
      String appProperty;
      // "GL-Censored" equal to "true" sets the flag. Without that property, "BLOOD" equal to "0"
      // sets it.
      if ((appProperty = BootController.game
          .getAppProperty("GL-Censored")) != null) {
        censoredFlag = appProperty.trim()
            .toLowerCase().compareTo("true") == 0;
        return;
      }
      String appProperty1;
      if ((appProperty1 = BootController.game
          .getAppProperty("BLOOD")) != null) {
        censoredFlag = appProperty1
            .trim().toLowerCase().compareTo("0") == 0;
        return;
      }
    } else {
      if (screenTick == 22) {
        saveRecord(false);
        return;
      }
      if (screenTick == 27) {
        // A missing code and the codes SP, BR and EN all use interface block 0.
        if (GloftGLMH.languageCode == null || GloftGLMH.languageCode.equals("SP")
            || GloftGLMH.languageCode.equals("BR")
            || GloftGLMH.languageCode.equals("EN")) {
          languageIndex = 0;
        }
        loadText(languageIndex);
        return;
      }
      if (screenTick == 32) {
        loadSinTable();
        return;
      }
      if (screenTick == 37) {
        readCustomObjectsData();
        return;
      }
      // Tick 42 does nothing. Ticks 43 to 46 fall through to a garbage collection, and tick 47
      // ends boot loading.
      if (screenTick == 42) {
        return;
      }
      if (screenTick >= 47) {
        logoImage = null;
        changeScreen(23);
        musicReady = false;
        return;
      }
      System.gc();
    }
  }

  /**
   * Builds a full-screen image from "/1": sprite 1 frame index into backgroundImage, or sprite 2
   * frame 0 into backgroundImage2. The sprite itself is then dropped and only the image is kept.
   * Errors are printed and leave the image unchanged.
   */
  private static void loadLevelImage(int index, boolean primary) {
    try {
      loadResource("/1");
      if (primary) {
        sourceSprite = loadSprite(1);
        sourceSprite.buildFrames(index, 0, -1, -1);
        backgroundImage = sourceSprite.frames[index][0];
      } else {
        sourceSprite = loadSprite(2);
        sourceSprite.buildFrames(0, 0, -1, -1);
        backgroundImage2 = sourceSprite.frames[0][0];
      }
      sourceSprite.frames[0][0] = null;
      sourceSprite = null;
      closeStream();
      return;
    } catch (Exception ex) {
      ex.printStackTrace();
      return;
    }
  }

  /**
   * Music starts only when GloftGLMH.soundOn is set; screen 18 is shown either way.
   */
  private static void startGame() {
    if (GloftGLMH.soundOn) {
      musicReady = true;
      startSound(0, 1);
      resetIntro();
    } else {
      musicReady = false;
    }
    changeScreen(18);
  }

   /**
    * Starts a fresh save: the buffer is zeroed, the counters reset and the defaults written.
    * Offset 36 is levelB for unit 0 and starts at 1, matching getUpgradeLevel's minus one. The
    * buffer is then stored and read back into play state.
    */
   private static void initNewSave() {
      mapLevel = 0;
      cursorRow = 10;
      levelIndex = 0;
      maxLevelReached = 0;
      // The intro story screen takes effect on the next frame, after the save below is written.
      changeScreen(20);
      for(int index = 0; index < bufferData.length; ++index) {
         writeByte(bufferData, index, 0);
      }

      resetCounters();
      writeShort(bufferData, 36, (short)1);
      writeShort(bufferData, 64, (short)maxEnergy);
      writeShort(bufferData, 66, (short)energy);
      writeShort(bufferData, 68, (short)energyPieces);
      writeShort(bufferData, 70, (short)maxHealth);
      writeShort(bufferData, 72, (short)health);
      writeShort(bufferData, 74, (short)healthPieces);
      saveRecord(true);
      readActorState();
      Actor.frozen = false;
      Actor.hidden = false;
      Actor.invulnerable = false;
   }

   /**
    * Screen 12, drawn over the frozen world. The 131072 key ends the module through screen 11; the
    * 262144 key ends the game through resetAfterGame.
    */
   private static void drawGameOverPanel() {
      paintGame();
      setClipRect(0, 0, 240, 320);
      paintPanel(20, 20, 200, 248);
      font.colorIndex = 2;
      if (screenId == 12) {
         Countdown.resume();
         sprites[37].drawAnimFrame(graphics, 2, 0, 120, 140, 0, 0, 0);
      }

      font.colorIndex = 0;
      font.drawString(graphics, getText(languageIndex, 29), 120, 192, 3, 180, 0, -1);
      showMessage(getText(languageIndex, 18), getText(languageIndex, 17));
      if (isKeyPressed(131072)) {
         changeScreen(11);
      } else if (isKeyPressed(262144)) {
         playSoundOnce(-1);
         resetAfterGame();
      }

   }

   /**
    * Help pages: text 34 + menuCursor, four pages cycled by the 262144 key. The 131072 key goes
    * back to previousScreen, with the cursor put back on the first pause item or the second main
    * item.
    */
   private static void drawHelpScreen() {
      setClipRect(0, 0, 240, 320);
      paintPanel(0, 0, 240, 320);
      font.colorIndex = 1;
      font.drawString(graphics, getText(languageIndex, 9), 120, 5, 17);
      font.colorIndex = 0;
      font.drawString(graphics, getText(languageIndex, 34 + menuCursor), 120, 165, 3, 180, 0, -1);
      showMessage(getText(languageIndex, 20), getText(languageIndex, 19));
      font.drawString(graphics, new StringBuffer().append(menuCursor + 1).append("/").append(4).toString(), 120, 305, 17, 180, 0, -1);
      if (isKeyPressed(262144)) {
         menuCursor = ++menuCursor % 4;
         playSoundOnce(-1);
      }

      if (isKeyPressed(131072)) {
         changeScreen(previousScreen);
         if (currentMenu == 1) {
            menuCursor = 0;
         } else {
            menuCursor = 1;
         }
      }

   }

   /**
    * Screen 33 shows the Countdown panel. A confirm key ends the module through screen 11; the
    * 131072 key returns to the main menu.
    */
   private static void drawIntroScreen() {
      Countdown.drawPanel(graphics, 0, 0, 240, 320, 20, 80, 0, 16777215, true);
      if (isKeyPressed(327712)) {
         changeScreen(11);
      }

      if (isKeyPressed(131072)) {
         changeScreen(2);
         menuCursor = 1;
      }

   }

   /**
    * Frame of a looping animation by counter value. Kind 0 repeats 0, 0, 1, 2, 2 over 5 values.
    * Kind 1 holds 0 for 10 values, then 1 to 4, over 14. Kind 2 steps 0 to 3 every 4 values over
    * 16, and other kinds give 0.
    */
   public static int getFrameIndex(int value, int kind) {
      if (kind == 0) {
         int frame;
         if ((frame = value % 5) <= 1) {
            return 0;
         }

         if (frame <= 2) {
            return 1;
         }

         return 2;
      } else {
         if (kind != 1) {
            if (kind == 2) {
               int frame;
               if ((frame = value % 16) <= 3) {
                  return 0;
               }

               if (frame > 3 && frame < 8) {
                  return 1;
               }

               if (frame >= 8 && frame < 12) {
                  return 2;
               }

               if (frame >= 12 && frame < 17) {
                  return 3;
               }
            }

            return 0;
         }

         int frame;
         if ((frame = value % 14) <= 9) {
            return 0;
         }

         if (frame <= 10) {
            return 1;
         }

         if (frame <= 11) {
            return 2;
         }

         if (frame <= 12) {
            return 3;
         }

         return 4;
      }
   }

   /**
    * Shown level of an upgrade kind for a unit. Unit 0's kind 1 is stored one higher (initNewSave
    * writes 1), so one is subtracted to start it at 0.
    */
   private static int getUpgradeLevel(int kind, int unit) {
      int level = 0;
      switch(kind) {
         case 0:
            level = Actor.levelA[unit];
            break;
         case 1:
            if (unit == 0) {
               level = Actor.levelB[unit] - 1;
            } else {
               level = Actor.levelB[unit];
            }
            break;
         case 2:
            level = Actor.levelC[unit];
            break;
         case 3:
            level = Actor.levelD[unit];
      }

      return level;
   }

   /**
    * Limits are 3 levels for kinds 0 to 2 (stored 4 for unit 0's kind 1) and 2 for kind 3; unknown
    * kinds cannot be upgraded.
    */
   private static boolean canUpgrade(int kind, int unit) {
      switch(kind) {
         case 0:
            return Actor.levelA[unit] < 3;
         case 1:
            if (unit == 0) {
               return Actor.levelB[unit] < 4;
            } else {
               return Actor.levelB[unit] < 3;
            }
         case 2:
            return Actor.levelC[unit] < 3;
         case 3:
            return Actor.levelD[unit] < 2;
         default:
            return false;
      }
   }

   /**
    * Always applies to the unit in upgradeUnit, not a passed-in unit.
    */
   private static void incrementUpgrade(int kind) {
      switch(kind) {
         case 0:
            ++Actor.levelA[upgradeUnit];
            break;
         case 1:
            ++Actor.levelB[upgradeUnit];
            break;
         case 2:
            ++Actor.levelC[upgradeUnit];
            break;
         case 3:
            ++Actor.levelD[upgradeUnit];
      }

   }

   /**
    * Upgrade backdrop: the world (unless opened from the curtain), a dark panel, the unit picture
    * (animated once Actor.unlockedThree) and the unit label, frame 20 or 21.
    */
   private static void drawUpgradePanel(int unit) {
      if (!upgradeFromGameOver) {
         paintGame();
      }

      setDrawColor(-587202560);
      fillRect(19, 31, 203, 250);
      if (Actor.unlockedThree) {
         sprites[33].drawAnimFrame(graphics, 0, getFrameIndex(animFrame, 0), 120, 167, 0, 0, 0);
      } else {
         sprites[33].drawFrame(graphics, 28, 120, 167, 0, 0, 0);
      }

      if (unit == 0) {
         sprites[33].drawFrame(graphics, 20, 92, 45, 0, 0, 0);
      } else {
         sprites[33].drawFrame(graphics, 21, 92, 45, 0, 0, 0);
      }

      setDrawColor(15692292);
      drawLine(20, 40, 20, 254);
      drawLine(220, 40, 220, 254);
   }

   /**
    * Lists the upgrade rows for upgradeUnit, 32 px apart from y 104, with arrows on the row under
    * the cursor. Row 3 appears only with Actor.unlockedFour. Then the budget, a blinking hint and
    * the popup or soft keys follow.
    */
   private static void drawUpgradeScreen() {
      drawUpgradePanel(upgradeUnit);

      for(int kind = 0; kind < 4; ++kind) {
         if (Actor.unlockedFour || kind != 3) {
            int unaffordable = !canUpgrade(kind, upgradeUnit) ? 1 : 0;
            int level = getUpgradeLevel(kind, upgradeUnit);
            // Unit 0, kind 1 at level 2 reads costIndex 5, which is 3000. A row at its limit would
            // read one entry too far, so unaffordable backs it up by one.
            int costIndex = upgradeUnit * 12 + kind * 3 + level;
            drawUnitRow(getText(languageIndex, 83 + kind), getUpgradeLevel(kind, upgradeUnit), upgradePaid[kind + upgradeUnit * 4], upgradeCosts[costIndex + (unaffordable != 0 ? -1 : 0)], 45, 104 + 32 * kind, 150, labelColors, highlightColors);
            if (upgradeKind == kind) {
               sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(screenTick, 1), 32, 108 + kind * 32, 0, 0, 0);
               sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(screenTick, 1), 208, 108 + kind * 32, 1, 0, 0);
            }
         }
      }

      sprites[31].drawAnimFrame(graphics, 9, 0, 190, 232, 0, 0, 0);
      drawNumber(budget, 170, 222, false);
      font.colorIndex = 5;
      if (animFrame % 9 <= 5 && !upgradePopupOpen) {
         font.drawString(graphics, getText(languageIndex, 88), 120, 252, 3, 180, 0, -1);
      }

      ++animFrame;
      if (upgradePopupOpen) {
         drawPopup();
         showMessage("", getText(languageIndex, 19));
      } else {
         showMessage(getText(languageIndex, 20), "");
      }

   }

   /**
    * Draws "label" and text 87 with the level plus one, then "current / max" right-aligned at x +
    * width, then a bar filled width * current / max. Width 150 with 250 of 1000 paid fills 37 px.
    */
   private static void drawUnitRow(String label, int row, int current, int max, int x, int y, int width, int[] colors, int[] colors2) {
      font.colorIndex = 5;
      font.drawString(graphics, new StringBuffer().append(label).append(" ").append(getText(languageIndex, 87)).append(row + 1).toString(), x - 1, y - 14, 20);
      int numberWidth = drawNumber(max, x + width, y - 12, false);
      numberWidth += 6;
      sprites[33].drawFrame(graphics, 22, x + width - numberWidth, y - 12, 0, 0, 0);
      drawNumber(current, x + width - numberWidth, y - 12, false);
      drawSegmentedPanel(x, y, width, width * current / max, colors, colors2);
   }

   /**
    * True when the budget covers the rest of any kind's next level for the selected unit, after
    * what is already in upgradePaid.
    */
   private static boolean hasAffordableUpgrade() {
      for(int kind = 0; kind < 4; ++kind) {
         if (canUpgrade(kind, Actor.selectedUnit)) {
            int level = getUpgradeLevel(kind, Actor.selectedUnit);
            int index = Actor.selectedUnit * 12 + kind * 3 + level;
            int cost = upgradeCosts[index];
            if (budget >= cost - upgradePaid[Actor.selectedUnit * 4 + kind]) {
               return true;
            }
         }
      }

      return false;
   }

   private static void updateUpgradeScreen() {
      // With upgradeFromGameOver set, the panel skips painting the world, so the screen is cleared to
      // black first.
      if (upgradeFromGameOver) {
         graphics.setColor(0);
         fillRect(0, 0, 240, 320);
      }

      drawUpgradeScreen();
      if (!upgradePopupOpen) {
         // The unit switch works only once Actor.unlockedThree is set.
         if (Actor.unlockedThree && isKeyPressed(12368)) {
            if (upgradeUnit == 0) {
               upgradeUnit = 1;
            } else {
               upgradeUnit = 0;
            }
         }

         // Moving up from row 0 wraps to row 3, or to row 2 while the fourth row is locked.
         if (isKeyPressed(16388)) {
            --upgradeKind;
            if (upgradeKind < 0) {
               upgradeKind = 3;
               if (!Actor.unlockedFour) {
                  --upgradeKind;
               }
            }
         } else if (isKeyPressed(33024)) {
            ++upgradeKind;
            if (upgradeKind > (Actor.unlockedFour ? 3 : 2)) {
               upgradeKind = 0;
            }
         }
      }

      // The purchase key either stays held or, with Actor.rapidFire, is tapped twice within five
      // frames.
      if ((isKeyHeld(65568) || Actor.rapidFire && isKeyTapped(65568)) && !upgradePopupOpen) {
         if (!canUpgrade(upgradeKind, upgradeUnit)) {
            // popupType 5 selects the maxed-out popup.
            upgradePopupOpen = true;
            popupType = 5;
            clearKeys();
            return;
         }

         // A budget of zero or less opens the no-budget popup at once.
         if (budget > 0) {
            int leveledUp = 0;
            // Costs are laid out as 12 entries per unit and 3 per kind, indexed by the current
            // level. For example, unit 1, kind 2, level 1 gives 12 + 6 + 1 = 19. Progress already
            // paid sits in upgradePaid at unit * 4 + kind.
            int costIndex = getUpgradeLevel(upgradeKind, upgradeUnit) + upgradeUnit * 12 + upgradeKind * 3;
            if (!Actor.rapidFire || !isKeyTapped(65568) || upgradePaid[upgradeUnit * 4 + upgradeKind] + budget < upgradeCosts[costIndex]) {
               // Budget is poured in gradually while the key is held
               if (animFrame % 5 == 0) {
                  ++pourAmount;
               }

               // Spending is capped at the remaining budget. popupType 4 selects the out-of-budget
               // popup.
               if (budget - pourAmount <= 0) {
                  pourAmount = budget;
                  upgradePopupOpen = true;
                  popupType = 4;
               }

               // Once paid plus poured reaches the cost, the pour is trimmed to the exact
               // remainder so no budget is lost to overshoot. popupType is then set to the kind
               // that levelled up.
               if (upgradePaid[upgradeUnit * 4 + upgradeKind] + pourAmount >= upgradeCosts[costIndex]) {
                  pourAmount = upgradeCosts[costIndex] - upgradePaid[upgradeUnit * 4 + upgradeKind];
                  incrementUpgrade(upgradeKind);
                  leveledUp = 1;
                  upgradePopupOpen = true;
                  popupType = upgradeKind;
               }

               budget -= pourAmount;
               upgradePaid[upgradeUnit * 4 + upgradeKind] += pourAmount;
               if (leveledUp != 0 && canUpgrade(upgradeKind, upgradeUnit)) {
                  upgradePaid[upgradeUnit * 4 + upgradeKind] = 0;
               }

               sprites[17].colorIndex = 2;
               applyClip(0, 0, 240, 320);
               sprites[17].drawAnimFrame(graphics, 26, animFrame % 7, 35, 108 + upgradeKind * 32, 0, 0, 0);
               sprites[17].drawAnimFrame(graphics, 26, animFrame % 7, 205, 108 + upgradeKind * 32, 0, 0, 0);
            } else {
               // Quick purchase: pay the whole remaining cost at once
               pourAmount = upgradeCosts[costIndex] - upgradePaid[upgradeUnit * 4 + upgradeKind];
               incrementUpgrade(upgradeKind);
               upgradePopupOpen = true;
               popupType = upgradeKind;
               budget -= pourAmount;
               if (!canUpgrade(upgradeKind, upgradeUnit)) {
                  upgradePaid[upgradeUnit * 4 + upgradeKind] = upgradeCosts[costIndex];
               } else {
                  upgradePaid[upgradeUnit * 4 + upgradeKind] = 0;
               }
               return;
            }
         } else {
            pourAmount = 0;
            upgradePopupOpen = true;
            popupType = 4;
            clearKeys();
         }
      } else {
         pourAmount = 0;
      }

      if (isKeyPressed(327712) && upgradePopupOpen) {
         upgradePopupOpen = false;
         clearKeys();
      }

      if (isKeyPressed(131072) && !upgradePopupOpen) {
         Countdown.pause();
         if (upgradeFromGameOver) {
            resetAfterGame();
            upgradeFromGameOver = false;
         } else {
            changeScreen(8);
            Actor.selectedUnit = upgradeUnit;
            upgradePopupOpen = false;
            clearKeys();
         }
      }
   }

   /**
    * Picks the first unit, 0 then 1, with any kind below its limit. Budget is not checked.
    */
   private static boolean selectFirstAffordable() {
      for(int unit = 0; unit < 2; ++unit) {
         for(int kind = 0; kind < 4; ++kind) {
            if (canUpgrade(kind, unit)) {
               upgradeUnit = unit;
               return true;
            }
         }
      }

      return false;
   }

   private static void drawPanelFrame(int x, int y, int width, int height, int right) {
      setClipRect(0, 0, 240, 320);
      setDrawColor(-587202560);
      fillRect(x, y, width, height);
      setDrawColor(15692292);
      drawRect(x - 1, y - 1, width + 1, height + 1);
      sprites[33].drawFrame(graphics, 24, x, y, 0, 0, 0);
      sprites[33].drawFrame(graphics, 24, right, y, 1, 0, 0);
      sprites[33].drawFrame(graphics, 24, x, y + height - 3, 0, 0, 0);
      sprites[33].drawFrame(graphics, 24, right, y + height - 3, 1, 0, 0);
      sprites[33].drawFrame(graphics, 23, x, y + 2, 0, 0, 0);
      sprites[33].drawFrame(graphics, 23, x + width, y + height - 3, 3, 0, 0);
   }

   private static void drawPauseMenu() {
      paintObjects();
      paintGame();
      drawPanelFrame(53, 60, 134, 157, 187);
      drawMenuItems(1, 120, 78);
      if (confirmOpen) {
         popupType = 6;
         drawPopup();
      }

      handleMenuInput(1);
      // Selection moves only while no popup is shown. popupType 6 picks the popup drawn after
      // saving.
      if (!confirmOpen) {
         moveSelection(menuItems[1].length, false);
      }

   }

   private static void drawSegmentedPanel(int x, int y, int width, int height, int[] colors, int[] colors2) {
      setDrawColor(0);
      fillRect(x, y + 1, width + 1, 9);
      setDrawColor(9794829);
      drawLine(x, y, x + width, y);
      drawLine(x - 1, y + 1, x - 1, y + 7 + 1);
      drawLine(x + width + 1, y + 1, x + width + 1, y + 7 + 1);
      drawLine(x, y + 7 + 2, x + width, y + 7 + 2);
      drawSegmentRow(x + 1, y + 2, width - 2, colors);
      if (height > 2) {
         drawSegmentRow(x + 1, y + 2, height - 2, colors2);
      }

   }

   private static void drawSegmentRow(int x, int y, int width, int[] colors) {
      for(int index = 0; index < colors.length; ++index) {
         setDrawColor(colors[index]);
         drawLine(x, y + index, x + width, y + index);
      }

   }

   /**
    * auxPositionSaved is mirrored to byte 710 before saveRecord, so the saved copy shows no game in
    * progress.
    */
   private static void resetAfterGame() {
      // Ends a run: progress flags are cleared, the save is written, everything is unloaded and
      // the world map opens on the next level's row.
      Actor.auxPositionSaved = false;
      writeByte(bufferData, 710, Actor.auxPositionSaved ? 1 : 0);
      // maxLevelReached only grows.
      if (maxLevelReached < levelIndex + 1) {
         maxLevelReached = levelIndex + 1;
      }

      Actor.stageFlags[2] = 0;
      Actor.stageFlags[1] = 0;
      Actor.stageFlags[0] = 0;
      levelCleared = true;
      Actor.resetAll();
      saveRecord(true);
      unloadAll();
      updateLevelProgress(true);
      changeScreen(19);
   }

   /**
    * Rebuilds the paint list from the registered actors, then adds the script actors, the player
    * and the auxiliary actors, and draws all except highlighted ones and typeId 41, which
    * paintGame handles.
    */
   private static void paintObjects() {
      applyClip(0, 0, 240, 320);
      // The paint list and bossDefeated are rebuilt from scratch every frame.
      paintCount = 0;
      bossDefeated = false;

      for(int index = 0; index < activeActorCount; ++index) {
         // Flag 1024 marks actors kept after unregisterActor; they are neither drawn nor counted.
         if (activeActors[index] != null && (activeActors[index].flags & 1024) == 0) {
            Actor actor;
            if ((actor = activeActors[index]).isAlive()) {
               if (actor.typeId == 41) {
                  // objectStates marks each typeId 41 actor's tile: 1 while alive, 0 once dead.
                  objectStates[actor.mapIndex] = 1;
                  if ((actor.flags & 4096) != 0) {
                     player.flags |= 4096;
                     bossActor2.flags |= 4096;
                     bossDefeated = true;
                  }
               }

               // Flag 0x8000 marks actors from addActor, which tickActors owns. The excluded
               // typeIds are never put on the paint list here.
               if (actor.typeId != 22 && actor.typeId != 49 && actor.typeId != 20 && (actor.flags & 0x8000) == 0 && actor.typeId != 40 && actor.typeId != 23 && actor.typeId != 59) {
                  addToPaintList(actor);
               }
            } else if (actor.typeId == 41) {
               objectStates[actor.mapIndex] = 0;
            } else if (actor.needsRedraw) {
               // Dead actors that still need a redraw get this frame's mode.
               actor.applyMode(mode);
            }
         }
      }

      // Flag 4096 stays on the player and bossActor2 only while a live, flagged typeId 41 actor
      // was seen this frame, or while highlightMode is on.
      if (!bossDefeated && !highlightMode) {
         player.flags &= -4097;
         if (bossActor2 != null) {
            bossActor2.flags &= -4097;
         }
      }

      if (hasPendingActions()) {
         for(int index = 0; index < cineActorCount; ++index) {
            Actor actor;
            if (cineActors[index] != null && ((actor = cineActors[index]).flags & 128) == 0) {
               addToPaintList(actor);
            }
         }
      }

      if ((player.flags & 128) == 0) {
         addToPaintList(player);
      }

      if (3 == levelTypes[levelIndex]) {
         if (auxActorA != null && (auxActorA.flags & 128) == 0) {
            addToPaintList(auxActorA);
         }

         if (auxActorB != null && (auxActorB.flags & 128) == 0) {
            addToPaintList(auxActorB);
         }
      }

      for(int index = 0; index < paintCount; ++index) {
         Actor actor;
         if ((actor = paintList[index]) != null && (actor.flags & 4096) == 0 && actor.typeId != 41) {
            actor.drawSelf();
         }
      }

   }

   // Inserts the actor into the paint list, keeping it ordered by sortY
   private static void addToPaintList(Actor actor) {
      int index;
      // paintCount is the paint-list length here. Because the comparison is <=, a new actor goes
      // after any with equal sortY, so ties paint in the order they were added.
      for(index = 0; index < paintCount && paintList[index].sortY <= actor.sortY; ++index) {
      }

      // On overflow the list is only printed, and the insertion below still runs.
      if (paintCount >= actorSlots) {
         for(int slot = 0; slot < actorSlots; ++slot) {
            System.out.println(new StringBuffer().append("paint out of bound: ").append(paintList[slot].typeId).toString());
         }
      }

      for(int index2 = paintCount; index2 > index; --index2) {
         paintList[index2] = paintList[index2 - 1];
      }

      paintList[index] = actor;
      ++paintCount;
   }

   /**
    * On overflow the list is only printed; the actor is still stored at updateCount.
    */
   private static void addToUpdateList(Actor actor) {
      if (updateCount >= enemySlots) {
         for(int index = 0; index < enemySlots; ++index) {
            System.out.println(new StringBuffer().append("update out of bound: ").append(updateList[index].typeId).toString());
         }
      }

      updateList[updateCount++] = actor;
   }

   /**
    * Decides whether an actor takes part in this frame's update; updateActors calls it for every
    * registered actor. Flag 32 excludes and flag 16 includes. The player and its link are always
    * in. Other actors are in by typeId rules, or when their layer is below a priority by typeId,
    * default 2. A typeId 33 on layer 3 is in; on layer 5 it is out.
    */
   private static boolean shouldRenderOver(Actor actor) {
      int priority = 2;
      if ((actor.flags & 32) != 0) {
         return false;
      }

      if ((actor.flags & 16) != 0) {
         return true;
      }

      if (actor != player && actor != player.linked) {
         if (actor == bossActor2) {
            return true;
         }

         // An actor outside focusRoom's group renders over only for typeId 2 kinds 3 or 13, or
         // typeId 39 variant 58.
         if (focusRoom != null && actor.groupData != null && !Actor.sameGroup(focusRoom.groupData, actor.groupData)) {
            if (actor.typeId != 2 || actor.kind() != 3 && actor.kind() != 13) {
               if (actor.typeId == 39 && actor.variant == 58) {
                  return true;
               }

               return false;
            }

            return true;
         }

         if (focusRoom == null && actor.typeId == 22) {
            return true;
         }

         // frameTable is read at frame - 1, so frame must be at least 1 whenever a table is
         // set.
         if (actor.typeId == 81 && (actor.subType == 101 || actor.frameTable != null && actor.frameTable[actor.frame - 1] > 0 && actor.frameTable[actor.frame - 1] <= 7)) {
            return true;
         }

         if (actor.typeId != 40 && actor.typeId != 49) {
            if (actor.typeId == 33) {
               priority = 4;
            } else if (actor.typeId == 41) {
               priority = 3;
            } else if (actor.typeId == 42) {
               priority = 14;
            } else if (actor.typeId == 78) {
               priority = 14;
            } else if (actor.typeId == 72) {
               priority = 6;
            } else if (actor.typeId == 74) {
               priority = 3;
            } else if (actor.typeId == 45) {
               priority = 4;
            } else if (actor.targetA == null && actor.targetB == null) {
               if (actor.typeId == 14) {
                  priority = 4;
               } else if (actor.typeId == 10) {
                  priority = 4;
               } else if (actor.typeId == 89) {
                  priority = 3;
               } else if (actor.typeId == 50) {
                  priority = 3;
               } else if (actor.typeId == 95) {
                  priority = 3;
               } else if (actor.typeId == 79) {
                  priority = 3;
               }
            } else {
               priority = 6;
            }
         } else {
            priority = 7;
            if (actor.typeId == 49) {
               if (Actor.inSameGroup(actor.groupData, player.groupData)) {
                  return true;
               }
            }
         }

         if (actor.layer < priority) {
            return true;
         }

         return false;
      }

      return true;
   }

   /**
    * Runs the AI step of every typeId 22 actor other than the current room.
    */
   public static void updateSpecialObjects() {
      for(int index = 0; index < activeActorCount; ++index) {
         Actor actor;
         if ((actor = activeActors[index]) != null && actor.typeId == 22) {
            // Scanning stops once an update sets focusChanged, so the remaining typeId 22 actors
            // miss their AI step this frame. focusRoom is never updated here.
            if (focusRoom != actor) {
               actor.updateAi();
               if (focusChanged) {
                  break;
               }
            }
         }
      }
   }

    /**
     * Updates the player first, handles a room change, then updates the actors shouldRenderOver
     * picks, then the auxiliary or group actors by level type, then the countdown timer of Actor.
     * A dead player in action 12 stops the pass after its own update.
     */
    private static void updateActors() {
        player.update();
        if (player.life == 0 && player.action == 12) {
            return;
        }
        if (Actor.playerTarget != null && Actor.playerTarget.typeId == 33 && player.landed) {
            Actor.playerTarget.timer = 0;
        }
        // On a room change: typeId 74 actors linked to the new room are switched on with flag 0x10
        // and others off with 0x20. Expired actors inside the new room come back, while those in
        // the old room are deactivated. Off-screen live actors are deactivated, and slot -1
        // leftovers are unregistered.
        if (focusChanged) {
            for (int i = 0; i < activeActorCount; i++) {
                Actor actor;
                if ((actor = activeActors[i]) != null) {
                    if (actor.typeId == 74) {
                        if (actor.linked == null && actor.linkId != -1) {
                            actor.linked = findActorById(actor.linkId);
                        }
                        if (actor.linked != null) {
                            if (actor.linked == focusRoom) {
                                actor.flags |= 0x10;
                                actor.flags &= ~0x20;
                                actor.setAnimation(0);
                            } else {
                                actor.flags &= ~0x10;
                                actor.flags |= 0x20;
                            }
                        }
                    }
                    if (actor.isExpired()) {
                        if (focusRoom != null && Actor.overlaps(actor.bounds, focusRoom.bounds)) {
                            actor.flags &= ~0x400;
                            if (actor.typeId == 5) {
                                actor.respawn();
                            }
                        } else if (previousFocusRoom != null && Actor.overlaps(actor.bounds, previousFocusRoom.bounds)) {
                            actor.setActive(false);
                        }
                        if (activeActors[i] != null) {
                            activeActors[i].setParent(null);
                        }
                    } else if (actor.isOffscreen()) {
                        if ((activeActors[i].typeId != 11 || activeActors[i].variant != 1) && actor.life != 0) {
                            actor.setActive(false);
                        }
                    } else if (actor != null && actor.slot == -1 && actor.typeId != 8 && actor.typeId != 84
                            && actor.typeId != 85 && actor.typeId != -103
                            && (actor.typeId != 39 || actor.action != 29)) {
                        if (actor.typeId == 73) {
                            removeActor(actor);
                        }
                        unregisterActor(actor);
                    }
                }
            }
            focusChanged = false;
        }
        for (int i = 0; i < activeActorCount; i++) {
            Actor actor;
            if ((actor = activeActors[i]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int i = 0; i < activeActorCount; i++) {
            Actor actor;
            // typeId 0 is skipped since the player was already updated, and typeId 23 updates at
            // once instead of being queued.
            if ((actor = activeActors[i]) != null && actor.typeId != 0 && shouldRenderOver(actor)) {
                if (actor.typeId == 23) {
                    actor.update();
                } else {
                    addToUpdateList(actor);
                }
            }
        }
        for (int i = 0; i < updateCount; i++) {
            Actor actor;
            // Group members update separately below, and typeId 22 waits while a room change is
            // pending.
            if ((actor = updateList[i]) != null && Actor.group[0] != actor && Actor.group[1] != actor
                    && Actor.group[2] != actor && (!focusChanged || actor.typeId != 22)) {
                actor.update();
                if (actor != null && actor.attachedActor != null && !actor.attachedActor.updated) {
                    actor.attachedActor.update();
                }
            }
        }
        if (3 == levelTypes[levelIndex] && auxActorA != null && auxActorB != null) {
            auxActorA.update();
            auxActorB.update();
        } else if (2 == levelTypes[levelIndex] && !eventActive) {
            // auto-scrolling level: the group members decide the scroll speed
            Actor.scrollSpeed = -512;
            Actor.scrollBlock = 0;
            for (int i = 0; i < 3; i++) {
                if (Actor.group[i] != null) {
                    Actor.group[i].adjustScroll();
                }
            }
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.scrollBlock == 0) {
                if (Actor.canScroll()) {
                    if (Actor.scrollSpeed > -768) {
                        if (Actor.scrollAccel == 0) {
                            Actor.scrollAccel++;
                        }
                        Actor.scrollSpeed += -128 * Actor.scrollAccel;
                    } else {
                        Actor.scrollSpeed = -768;
                        Actor.scrollAccel = 0;
                    }
                } else if (Actor.scrollSpeed != 0) {
                    Actor.scrollSpeed = -512;
                }
            }
            for (int i = 0; i < 3; i++) {
                if (Actor.group[i] != null) {
                    Actor.group[i].update();
                }
            }
        }
        if (Actor.countdownActive && Actor.countdownId != -1) {
            Actor.countdownTicks++;
            if (Actor.countdownTicks >= Actor.countdownLength) {
                Actor.onCountdownEnd();
            }
        }
    }

    /**
     * Screen 8, one frame of play: countdown, cheats, scripts or actor updates, painting, menu
     * keys, then the camera. The camera uses a pending mode once or mode 2.
     */
    private static void updateGame() {
        if (!Countdown.isRunning()) {
            // The countdown starts with 91 minutes the first time play runs, and its expiry ends
            // the module through screen 11.
            Countdown.startWithMinutes(91);
        }
        if (Countdown.isExpired()) {
            changeScreen(11);
        }
        // Countdown.pause() restarts the demo clock and Countdown.resume() stops it.
        if (gameplayRunning) {
            Countdown.pause();
        } else {
            Countdown.resume();
        }
        // The toggle works only after cheatDone. Turning god mode on sets budget to 50000, and
        // turning it off also clears superAttack.
        if (isKeyPressed(2048) && cheatDone) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                budget = 50000;
            } else {
                Actor.godMode = false;
                Actor.invincible = false;
            }
            if (!Actor.godMode) {
                Actor.superAttack = false;
            }
        }
        if (Actor.godMode && isKeyPressed(1024)) {
            Actor.superAttack = !Actor.superAttack;
        }
        if (currentEvent == 5) {
            actionsBlocked = true;
        }
        // Pending scripts replace the normal update; only the cutscene actor still moves.
        if (hasPendingActions()) {
            updateInactiveActions();
            if (Actor.cutsceneActor != null) {
                Actor.cutsceneActor.update();
            }
        } else {
            if (activeCount > 0) {
                updateActiveActions();
            }
            updateActors();
        }
        if (flushActions) {
            while (hasPendingActions()) {
                updateInactiveActions();
            }
            flushActions = false;
        }
        paintGame();
        // The 262144 key opens the pause menu and the 131072 key the upgrade screen, but only
        // outside events and scripts.
        if (isKeyPressed(262144) && !eventActive && !hasPendingActions()) {
            menuCursor = 0;
            changeScreen(14);
            return;
        }
        if (isKeyPressed(131072) && !eventActive && !hasPendingActions()) {
            Countdown.resume();
            changeScreen(31);
            return;
        }
        if (Actor.godMode && dialogText == null) {
            font.colorIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (pendingCameraMode != -1) {
            updateCamera(pendingCameraMode);
            pendingCameraMode = -1;
            return;
        }
        updateCamera(2);
    }

    /**
     * Returns index unchanged, so the cloud layer is its slot number.
     */
    private static int depthOf(int index) {
        return index / 1;
    }

    // Each cloud uses four entries: x (8.8 fixed point), y, frame (negative when free), x speed.
    private static void spawnClouds(boolean initial) {
        // Refills free cloud slots. Cloud i sits at y 40 + 20 * i to 20 px below that and moves
        // left -(16 << i) per frame in 1/256 px: -16, -32 or -64. The first placement is anywhere
        // from -60 to 299; later ones start off the right edge at 300 to 539.
        for (int i = 0; i < 3; i++) {
            if (cloudData[i * 4 + 2] < 0) {
                int layer = depthOf(i);
                int baseY = 40 + layer * 60 / 3;
                cloudData[i * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    cloudData[i * 4 + 0] = randomRange(-60, 300) << 8;
                } else {
                    cloudData[i * 4 + 0] = 240 + randomRange(60, 240) << 8;
                }
                cloudData[i * 4 + 1] = randomRange(baseY, baseY + 20);
                cloudData[i * 4 + 3] = -(16 << layer);
            }
        }
    }

    /**
     * Frees all three clouds and places them anywhere across the screen.
     */
    private static void resetClouds() {
        for (int i = 0; i < 3; i++) {
            cloudData[i * 4 + 2] = -1;
            spawnClouds(true);
        }
    }

    /**
     * Drift pieces exist only on levels 0 and 1. Each is drawn in world space and moves left until
     * it leaves -60 to 480 across or -80 to 320 down, relative to the camera; its slot is then
     * freed and refilled.
     */
    private static void drawDrift() {
        if (!isMenuMode()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (driftData[i * 4 + 2] >= 0) {
                sprites[Actor.spriteSlots[24]].colorIndex = 0;
                sprites[Actor.spriteSlots[24]].drawFrame(graphics, driftData[i * 4 + 2],
                        (driftData[i * 4 + 0] >> 8) - cameraX, driftData[i * 4 + 1] - cameraY, 0, 0, 0);
                if (screenId != 14 && screenId != 31) {
                    driftData[i * 4 + 0] += driftData[i * 4 + 3];
                    if ((driftData[i * 4 + 0] >> 8) - cameraX < -60 || (driftData[i * 4 + 0] >> 8) - cameraX > 480
                            || driftData[i * 4 + 1] - cameraY < -80 || driftData[i * 4 + 1] - cameraY > 320) {
                        driftData[i * 4 + 2] = -1;
                    }
                }
            } else {
                spawnDrift(false);
            }
        }
    }

    // The clouds of spawnClouds, drawn like the drift but in screen space. They stay frozen on
    // screens 14 and 31; one that leaves the screen on the left is freed and respawns.
    private static void drawScenery() {
        for (int i = 0; i < 3; i++) {
            if (cloudData[i * 4 + 2] >= 0) {
                sprites[Actor.spriteSlots[24]].colorIndex = 0;
                sprites[Actor.spriteSlots[24]].drawFrame(graphics, cloudData[i * 4 + 2],
                        cloudData[i * 4 + 0] >> 8, cloudData[i * 4 + 1], 0, 0, 0);
                if (screenId != 14 && screenId != 31) {
                    cloudData[i * 4 + 0] += cloudData[i * 4 + 3];
                    if ((cloudData[i * 4 + 0] >> 8) < -60) {
                        cloudData[i * 4 + 2] = -1;
                    }
                }
            } else {
                spawnClouds(false);
            }
        }
    }

    /**
     * Places free drift slots relative to the camera, 240 to 289 px below its top, moving left by
     * 64 to 255 per frame in 1/256 px. The first placement spans -60 to 299 across; later ones
     * start 300 to 539 to the right.
     */
    private static void spawnDrift(boolean initial) {
        for (int i = 0; i < 3; i++) {
            if (driftData[i * 4 + 2] < 0) {
                driftData[i * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    driftData[i * 4 + 0] = randomRange(-60, 300) + cameraX << 8;
                } else {
                    driftData[i * 4 + 0] = 240 + randomRange(60, 240) + cameraX << 8;
                }
                driftData[i * 4 + 1] = randomRange(240, 290) + cameraY;
                driftData[i * 4 + 3] = -randomRange(64, 256);
            }
        }
    }

    /**
     * Draws the game world in layers: far background from the back buffer, layer 2, clouds, layer
     * 1, an opening wipe, the actors, the object rectangles, then effects, weather, dialogs, bars,
     * the HUD and the boss bar.
     */
    private static void paintGame() {
        int bgX;
        int bgY;
        if (Actor.autoScroll) {
            // Parallax: the background moves at 1/64 of the camera x and layer 2 at 1/8, wrapping
            // at layer2Width * 20. For example, cameraX 640 gives 10 and 80.
            refreshTiles(cameraX + Actor.autoScrollOffset >> 6, 20, true);
            drawTileLayer((cameraX + Actor.autoScrollOffset >> 3) % (layer2Width * 20), 20, 2);
            bgX = cameraX + Actor.autoScrollOffset % 240;
            bgY = cameraY;
            drawTileLayer(bgX, bgY, 1);
        } else if (levelTypes[levelIndex] == 3) {
            if (backgroundMode != -2) {
                refreshTiles(cameraX >> 6, 20, true);
            }
            if (backgroundMode != -1) {
                drawTileLayer((cameraX >> 3) % (layer2Width * 20), 20, 2);
            }
            if (levelIndex == 9) {
                applyClip(0, 0, 240, 320);
                drawScenery();
                drawTileLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            } else {
                drawTileLayer(cameraX, cameraY < 0 ? 0 : cameraY, 1);
            }
        } else {
            if (backgroundMode != -3 && backgroundMode != -2) {
                // The far background scrolls in proportion to the map: with bgWidth 25 and
                // mapWidth 61, cameraX 480 maps to 480 * 12 / 48 = 120.
                refreshTiles(cameraX * (bgWidth - 13) / (mapWidth - 13),
                        cameraY * (bgHeight - 17) / (mapHeight - 17), true);
            } else {
                setDrawColor(0);
                fillRect(0, 0, 240, 320);
            }
            if (backgroundMode != -1 && backgroundMode != -3) {
                drawTileLayer((cameraX >> 3) % (layer2Width * 20),
                        (cameraY + backgroundMode) * (layer2Height - 16) / (mapHeight - 16), 2);
            }
            drawScenery();
            bgX = cameraX;
            if (cameraY < 0) {
                bgY = 0;
            } else {
                bgY = cameraY;
            }
            drawTileLayer(bgX, bgY, 1);
        }
        if (wipeActive && wipeStage <= 1) {
            drawScreenWipe(2 - wipeStage, false, wipeParam);
        }
        paintObjects();
        if (wipeActive && wipeStage > 1) {
            Actor.boss.drawOverlay();
        }
        // Rectangles marked 1 in objectStates are drawn by drawActor.
        for (int index = 0; index < objectCount; index++) {
            if (objectStates[index] == 1) {
                drawActor(index, cameraX, cameraY);
            }
        }
        setClipRect(0, 0, 240, 320);
        if (eventActive && (currentEvent == 9 || currentEvent == 12)) {
            drawPulse(Actor.markerFrame, currentEvent, (Actor.markerLeft + Actor.markerRight >> 1) - cameraX,
                    Actor.markerTop + 120 - cameraY);
        }
        // Player actions 25 and 33 charge attacks 3 and 4 while no script, menu or dialog is open.
        if (!hasPendingActions() && !Actor.menuOpen && !Actor.dialogOpen) {
            if (player.action == 25) {
                playTransition(3, player.posX - cameraX, player.posY - cameraY - 30, 80);
            } else if (player.action == 33) {
                playTransition(4, player.posX - cameraX + (player.facingLeft ? -40 : 40), player.posY - cameraY - 50, 80);
            }
        }
        if (eventActive) {
            // Events 6 to 8 charge types 0 to 2 beside the player.
            if (currentEvent >= 6 && currentEvent <= 8) {
                playTransition(currentEvent - 6, player.posX - cameraX + (player.facingLeft ? -20 : 20), player.posY - cameraY - 55, 40);
            } else if (currentEvent == 13) {
                Actor.boss.drawOverlay();
            } else if (currentEvent == 3) {
                drawScreenWipe(eventWipeType, true, 0);
            } else if (currentEvent == 1) {
                Actor.drawDialog();
            } else if (currentEvent == 2) {
                updateRingAnimation();
            } else if (currentEvent == 10) {
                drawScreenWipe(2, true, 0);
            } else if (currentEvent == 11) {
                drawScreenWipe(1, true, 0);
            }
        }
        if (Actor.comboTimer > 0) {
            drawSunburst(Actor.comboCount, player.posX - cameraX, player.posY - cameraY + 0 - 80);
        }
        for (int index = 0; index < paintCount; index++) {
            Actor actor;
            if ((actor = paintList[index]) == null) {
                System.out.println("null actor in s_paintActors");
                continue;
            }
            if ((actor.flags & 0x1000) != 0 && actor.typeId != 41) {
                actor.drawHighlight();
            }
            if (actor.effect != null) {
                actor.effect.draw();
            }
        }
        drawDrift();
        updateSnow();
        Countdown.drawLabel(BootCanvas.graphics, 0, 40, 240, 12, 0, 0, 0, 0);
        if (eventActive && currentEvent == 14) {
            applyClip(0, 0, 240, 320);
            updateIntro2();
        }
        updateLetterbox();
        if (currentEvent == 5 && eventActive) {
            drawResultPanel();
        }
        // Event 18 ends the level: it saves, ends the event (which needs the player), unloads and
        // clears actionIds. The rest of this paint pass still runs afterwards.
        if (eventActive && currentEvent == 18) {
            levelCleared = true;
            BootCanvas.energy = maxEnergy;
            Actor.finishLevel();
            saveRecord(true);
            endEvent();
            unloadAll();
            actionIds = null;
            changeScreen(6);
        }
        if (hasPendingActions()) {
            drawMessage(currentEvent != 17 && skipAllowed ? getText(languageIndex, 22) : "",
                    currentEvent == 5 ? getText(languageIndex, 19) : "", true);
        }
        if (player != null && player.life == 1 && screenId != 15 && !eventActive && screenId == 8) {
            player.drawWarning();
        }
        // The HUD shows when no script, dialog, bars or event is active on screen 8, or whenever
        // Actor.hudMode is 2.
        if (!hasPendingActions() && dialogText == null && letterboxHeight <= 0 && !eventActive && screenId == 8
                || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && gameplayRunning) {
                updateFadeState();
                drawTimerHud();
            }
            drawFooterButtons();
        }
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0) {
            drawHealthBar(Actor.boss.hitPoints, Actor.bossMaxHitPoints);
        }
    }

    /**
     * Panel with corner pieces on both top corners and decorations 39 px in from each side.
     */
    static final void paintPanel(int x, int y, int width, int height) {
        drawPanel(x, y, width, height - 1);
        sprites[33].drawFrame(graphics, 23, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, x + width - 39, y, 1, 0, 0);
    }

    /**
     * Bar 120 px wide at 60, 265 with the percentage below: 10 of 47 fills 25 px and shows 21%.
     */
    private static void drawLoadingBar(int current, int total) {
        drawSegmentedPanel(60, 265, 120, current * 120 / total, gradientPalette, hpColors);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(current * 100 / total).append("%").toString(),
                    120, 280, 17);
        }
    }

    /**
     * Loading screen: panel, spinner, tip, and the bar until screenTick passes total, then the
     * blinking key prompt.
     */
    private static void drawLoadingScreen(boolean showPrompt, int total) {
        setClipRect(0, 0, 240, 320);
        paintPanel(0, 0, 240, 320);
        Actor.drawSpinner(120, 160, 120, 160, 60, 50, screenTick * 5);
        font.colorIndex = 5;
        if (levelIndex != 16) {
            String tip = getText(languageIndex, 74 + tipIndex);
            font.drawString(graphics, tip, 120, 20, 17, 180, 0, -1);
        }
        // While the bar is still showing, loadingDone is cleared every frame. It therefore holds
        // only the result of this frame's runLoadStep until screenTick passes total.
        if (screenTick <= total) {
            drawLoadingBar(screenTick, total);
            loadingDone = false;
            return;
        }
        // blinking "press a key" prompt once loading is done
        if (screenTick % 10 < 5 && showPrompt) {
            font.drawString(graphics, getText(languageIndex, 12), 120, 265, 17);
        }
    }

    /**
     * Screen 9: loading runs one runLoadStep per frame over 79 steps, starting at step 1. Once
     * done, any key starts the level with the bars fully closed.
     */
    private static void updateLoading() {
        drawLoadingScreen(true, 79);
        if (!loadingDone && runLoadStep(screenTick)) {
            loadingDone = true;
        }
        if (loadingDone && anyKeyPressed()) {
            startLevel();
            letterboxHeight = 160;
            letterboxTarget = 0;
            changeScreen(8);
            letterboxDelay = 2;
        }
    }

    /**
     * Menu keys for menu (0 main, 1 pause). A confirm runs the item's action, or opens a question
     * for the items that need one. With a question open, 262144 answers yes and 131072 no.
     */
    private static void handleMenuInput(int menu) {
        if (confirmOpen) {
            if (!isKeyPressed(131072)) {
                if (isKeyPressed(262144)) {
                    if (menuItems[menu][menuCursor] != 15) {
                        playSoundOnce(-1);
                    }
                    confirmOpen = false;
                    // Yes answers: 11 ends the module, 15 ends the game, 0 unloads and returns to
                    // the main menu, and 1 starts a new save.
                    if (menuItems[menu][menuCursor] == 11) {
                        screenId = 11;
                    } else if (menuItems[menu][menuCursor] == 15) {
                        resetAfterGame();
                    } else if (menuItems[menu][menuCursor] == 0) {
                        unloadAll();
                        changeScreen(2);
                        menuCursor = 1;
                    } else if (menuItems[menu][menuCursor] == 1) {
                        initNewSave();
                    }
                    clearKeys();
                    return;
                }
                return;
            }
            confirmOpen = false;
            screenTick = 0;
            menuCursor = 1;
            popupType = 0;
        } else {
            if (isKeyPressed(131072)) {
                if (menu == 1) {
                    changeScreen(8);
                    return;
                }
                return;
            }
            if (!isKeyPressed(327712)) {
                return;
            }
            switch (menuItems[menu][menuCursor]) {
                case 0:
                    confirmOpen = true;
                    break;
                case 1:
                    // A new game asks first when the save at offset 16 holds progress.
                    if (readShortAt(bufferData, 16) > 0) {
                        confirmOpen = true;
                        popupType = 7;
                        break;
                    }
                    changeScreen(20);
                    break;
                case 2:
                    changeScreen(9);
                    break;
                case 3:
                    changeScreen(11);
                    break;
                case 4:
                    backgroundImage = null;
                    // Continue reads the level and the unlocked maximum from the save. A cleared
                    // level moves on to the next one as a fresh load. An uncleared one reloads its
                    // saved state (pendingReload).
                    levelIndex = readByteAt(bufferData, 14);
                    maxLevelReached = readByteAt(bufferData, 15);
                    levelCleared = readShortAt(bufferData, 24) == 1;
                    pendingReload = true;
                    returnToMenu = true;
                    if (levelCleared && levelIndex < 10) {
                        levelIndex++;
                        pendingReload = false;
                        returnToMenu = false;
                    }
                    if (readShortAt(bufferData, 16) > 0) {
                        readGameSettings();
                    } else {
                        resetCounters();
                    }
                    changeScreen(9);
                    break;
                case 5:
                    levelIndex = readByteAt(bufferData, 14);
                    for (int j = 0; j < 3; j++) {
                        Actor.stageFlags[j] = 0;
                    }
                    if (readShortAt(bufferData, 16) > 0) {
                        readGameSettings();
                    } else {
                        resetCounters();
                    }
                    cursorRow = 10;
                    updateLevelProgress(levelCleared);
                    if (hasCheat) {
                        maxLevelReached = 10;
                    } else {
                        maxLevelReached = readByteAt(bufferData, 15);
                    }
                    changeScreen(19);
                    break;
                case 8:
                    changeScreen(33);
                    break;
                case 9:
                    menuCursor = 0;
                    playSoundOnce(-1);
                    changeScreen(5);
                    break;
                case 10:
                    changeScreen(6);
                    break;
                case 11:
                    prepareReset();
                    confirmOpen = true;
                    popupType = 6;
                    break;
                case 14:
                    changeScreen(8);
                    break;
                case 15:
                    confirmOpen = true;
                    break;
                default:
                    break;
            }
            // Items 14 and 8 play no click.
            if (menuItems[menu][menuCursor] != 14 && menuItems[menu][menuCursor] != 8) {
                playSoundOnce(-1);
            }
        }
        clearKeys();
    }

    // No code shows what item 11 prepares before its question: left empty.
    private static void prepareReset() {
    }

    /**
     * Screen 0: allocates the 52 sprite slots and moves straight on to boot loading.
     */
    private static void initSprites() throws Exception {
        sprites = new Sprite[52];
        changeScreen(1);
    }

    // Moves the cinematic bars towards their target height and draws them.
    private static void updateLetterbox() {
        // Bars wait while letterboxDelay counts 2, 1, 0, so three frames, then move 20 px per
        // frame; a distance under 20 snaps. From 160 to 0 that is 8 frames of movement. Once the
        // bars are gone the delay resets to 2.
        if ((letterboxDelay < 0 || eventActive) && letterboxTarget != letterboxHeight) {
            int diff;
            if ((diff = letterboxTarget - letterboxHeight) > -20 && diff < 20) {
                letterboxHeight = letterboxTarget;
            } else {
                letterboxHeight += diff > 0 ? 20 : -20;
            }
        }
        if (letterboxHeight > 0) {
            letterboxDelay--;
            applyClip(0, 0, 240, 320);
            setDrawColor(-587202560);
            fillRect(0, 0, 240, letterboxHeight);
            fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
            return;
        }
        letterboxDelay = 2;
    }

    /**
     * Every call stops gameplay. Event 18 replaces any running event; other events are ignored
     * while one runs.
     */
    public static void startEvent(int eventType) {
        gameplayRunning = false;
        if (eventType == 18) {
            eventActive = true;
            BootCanvas.currentEvent = eventType;
        }
        if (eventActive) {
            return;
        }
        eventActive = true;
        BootCanvas.currentEvent = eventType;
        // eventFrame is reset only when no wipe is active.
        if (!wipeActive) {
            eventFrame = 0;
        }
        if (currentEntity != null) {
            currentEntity.flags |= 0x1000;
        }
        if (eventType == 13 || eventType == 16) {
            // Events 13 and 16 give ten stars one angle each in their own 36-degree sector (i * 36
            // up to i * 36 + 17) with speeds 5 to 14, and highlight the player and bossActor2.
            for (int i = 0; i < 10; i++) {
                Actor.starAngles[i] = randomRange(i * 36, i * 36 + 18);
                Actor.starSpeeds[i] = randomRange(5, 15);
            }
            player.flags |= 0x1000;
            bossActor2.flags |= 0x1000;
            highlightMode = true;
        }
    }

    /**
     * Ends the running event and restores play. Events 10 and 11 instead add a piece and switch
     * straight to the bar menu by setting screenId, without changeScreen, so screenTick and the
     * keys are kept.
     */
    public static void endEvent() {
        eventActive = false;
        if (currentEvent != 5) {
            gameplayRunning = true;
        }
        if (currentEvent == 10 || currentEvent == 11) {
            screenId = 32;
            if (currentEvent == 10) {
                energyPieces++;
                barMenuKind = 0;
            } else {
                healthPieces++;
                barMenuKind = 1;
            }
            barMenuTicks = 0;
            barRewarded = false;
            gameplayRunning = false;
        }
        currentEvent = -1;
        if (currentEntity != null) {
            unregisterActor(currentEntity);
            currentEntity = null;
        }
        if (currentEvent != 5) {
            player.flags &= ~0x1000;
            highlightMode = false;
        }
        dialogText = null;
        actionsBlocked = false;
    }

    // Trigger records are five entries long; the fifth holds the enabled flag.
    public static void setTriggerFlag(int index, boolean enabled) {
        objectRects[index * 5 + 4] = enabled ? 1 : 0;
    }

    /**
     * Eighty records of five entries each mean objectRects needs at least 400 entries.
     */
    private static void clearTriggerFlags() {
        for (int i = 0; i < 80; i++) {
            objectRects[i * 5 + 4] = 0;
        }
    }

    /**
     * Draws object actorId if its rectangle meets the view. Kind 0 is a filled rectangle cut at
     * the screen's left and top edges. Kind 1 is sprites[29] offset by 70, kind 2 sprites[36], and
     * other kinds sprites[36] mirrored 40 px to the right.
     */
    private static void drawActor(int actorId, int cameraX, int cameraY) {
        setDrawColor(0xfe000000);
        // objectRects holds five ints per actor: x, y, width, height and type.
        int x = objectRects[actorId * 5 + 0];
        int y = objectRects[actorId * 5 + 1];
        int width = objectRects[actorId * 5 + 2];
        int height = objectRects[actorId * 5 + 3];
        int type = objectRects[actorId * 5 + 4];

        if ((x + width) < cameraX || (y + height) < cameraY
                || x > cameraX + 240 || y > cameraY + 320) {
            return;
        }

        if ((x -= cameraX) < 0 && type == 0) {
            width += x;
            x = 0;
        }
        if ((y -= cameraY) < 0 && type == 0) {
            height += y;
            y = 0;
        }

        if (type == 0) {
            fillRect(x, y, width, height);
        } else if (type == 1) {
            sprites[29].drawFrame(graphics, 0, x + 70, y + 70, 0, 0, 0);
        } else if (type == 2) {
            sprites[36].drawFrame(graphics, 0, x, y, 0, 0, 0);
        } else {
            sprites[36].drawFrame(graphics, 0, x + 40, y, 1, 0, 0);
        }
    }

    /**
     * Updates the layer-sorted actorList in order, each active actor followed by its active,
     * visible attached actor.
     */
    private static void tickActors() {
        int i = 0;
        while (i < actorCount) {
            if (actorList[i] != null
                    && actorList[i].isActive()) {
                actorList[i].update();
                if (actorList[i].attachedActor != null
                        && actorList[i].attachedActor.isActive()
                        && (actorList[i].attachedActor.flags & 128) == 0) {
                    actorList[i].attachedActor.update();
                }
            }
            i++;
        }
    }

    /**
     * Inserts before the first actor with an equal or higher layer, so among equal layers the
     * newest comes first. Flag 0x8000 keeps the actor out of paintObjects.
     */
    public static void addActor(Actor actorToAdd) {
        actorToAdd.flags |= 32768;
        int slot;
        for (slot = 0; slot < actorCount
                && actorList[slot] != null
                && actorList[slot].layer < actorToAdd.layer; slot++)
            ;
        int i = actorCount;
        while (i > slot) {
            actorList[i] = actorList[i - 1];
            i--;
        }
        actorList[slot] = actorToAdd;
        actorCount++;
    }

    /**
     * Removes the first matching entry and closes the gap; an actor not in the list only loses
     * flag 0x8000.
     */
    public static void removeActor(Actor actorToRemove) {
        actorToRemove.flags &= -32769;
        for (int i = 0; i < actorCount; i++) {
            if (actorList[i] != actorToRemove) {
                continue;
            }
            for (int j = i; j < actorCount - 1; j++) {
                actorList[j] = actorList[j + 1];
            }
            actorList[actorCount - 1] = null;
            actorCount--;
            return;
        }
    }

    private static void clearActors() {
        for (int i = 0; i < actorCount; i++) {
            actorList[i] = null;
        }
        actorCount = 0;
    }

    /**
     * Event pulse for events 9 and 12. Type 9 grows with eventFrame and type 12 shrinks from 25.
     * At radius 10 the disc is 280 px wide with alpha 88, blue or red by mode and type. Mode 1
     * shifts it by Actor's marker offset.
     */
    private static void drawPulse(int mode, int type, int x, int y) {
        // eventFrame counts frames of the pulse. The first frame draws nothing, and frame 25
        // ends the level.
        eventFrame++;
        int radius = 0;
        if (type == 9) {
            radius = eventFrame;
        } else {
            radius = 25 - eventFrame;
        }
        if ((type == 9 && mode == 1)
                || (type == 12 && mode == 1)) {
            x += Actor.markerOffsetX;
            y += Actor.markerOffsetY;
        }
        int bgIndex = 0;
        if ((type == 9 && mode == 0)
                || (type == 12 && mode == 1)) {
            bgIndex = 1;
        }
        if (eventFrame == 1) {
            return;
        }
        if (eventFrame < 25) {
            int size = radius * 700 / 25;
            int alpha = radius * 221 / 25;
            setDrawColor(alpha << 24 | (bgIndex == 1 ? 0x0000ff : 0xff0000));
            fillArcShape(x - (size >> 1), y - (size >> 1),
                    size, size, 0, 360);
        } else {
            endEvent();
        }
    }

    /**
     * Draws a dashed line from startX, startY along angle in 6-unit steps of the sine table, in
     * 8.8 fixed point, until y reaches endY. With style 0 the first step whose fixed-point y
     * reaches markerY draws an animated marker instead of a dash.
     */
    public static void drawProgressBar(int startX, int startY, int endY, int angle, int style, int markerY) {
        int stepX = 6 * lookupCos(angle);
        int stepY = 6 * lookupSin(angle);
        int fixedX = startX << 8;
        boolean markerDrawn = false;

        int fixedY;
        int nextX;
        int nextY;
        for (fixedY = startY << 8; fixedY < endY << 8; fixedY = nextY) {
            nextX = fixedX + stepX;
            nextY = fixedY + stepY;
            int x1 = fixedX >> 8;
            int y1 = fixedY >> 8;
            int x2 = x1;
            int y2 = y1 + 4;
            boolean drawMarker = false;
            if (style == 0 && fixedY >= markerY && !markerDrawn) {
                drawMarker = true;
            }

            if (drawMarker) {
                int markerFrame = screenTick % 14;
                if (markerFrame <= 9) {
                    sprites[24].drawAnimFrame(graphics, 14, 0, x1, y1 + 3, 0, 0, 0);
                } else {
                    sprites[24].drawAnimFrame(graphics, 14, markerFrame - 9, x1, y1 + 3, 0, 0, 0);
                }

                ++nextY;
                markerDrawn = true;
            } else {
                setDrawColor(0xffffff);
                drawLine(x1, y1, x2, y2);
                setDrawColor(0xc6c6c6);
                drawLine(x1 - 2, y1 + 2, x2 - 2, y2 + 2);
                drawLine(x1 + 1, y1 + 2, x2 + 1, y2 + 2);
                setDrawColor(0x747474);
                drawLine(x1 - 1, y1, x2 - 1, y2);
                setDrawColor(0x646464);
                drawLine(x1 - 3, y1 + 2, x2 - 3, y2 + 2);
                drawLine(x1 + 2, y1 + 2, x2 + 2, y2 + 2);
            }

            fixedX = nextX;
        }

    }

    /**
     * Boss bar 170 px wide, since 11141120 is 170 << 16: value 50 of 100 gives 85. A full bar is
     * set to 170 exactly because rounding can fall short; max 3 at 3 gives 169 otherwise.
     */
    private static void drawHealthBar(int value, int max) {
        if (letterboxHeight > 0) {
            return;
        }
        int width = value * (11141120 / max) >> 16;
        if (value == max) {
            width = 170;
        }
        int[] colors = gradientPaletteHigh;
        if (width >= 113) {
            colors = gradientPaletteMid;
        } else if (width >= 56) {
            colors = gradientPaletteLow;
        }
        drawSegmentedPanel(35, 255, 170, width, gradientPalette, colors);
    }

    /**
     * Three random zigzag strokes down from start to start + length around x center, clipped to
     * rows 0 to 320. Nothing is drawn when the range misses the screen or center is outside 1 to
     * 240.
     */
    public static void drawRandomStrokes(int start, int length, int center) {
        int end = start + length;
        if (start > 320 || end < 0 || center <= 0 || center > 240) {
            return;
        }
        if (start < 0) {
            start = 0;
        }
        if (end > 320) {
            end = 320;
        }

        for (int stroke = 0; stroke < 3; ++stroke) {
            setDrawColor(colorTable2[randomRange(0, 3)]);
            int direction = randomRange(0, 2);
            int stepScale = randomRange(5, 7);
            int amplitude = randomRange(2, 4);
            int pos = start;
            int offset = center - randomRange(0, 3);
            int nextPos = start;
            int roll;
            int nextOffset;
            if (direction == 0) {
                while (pos < end - 5 || nextPos < end - 5) {
                    nextPos = pos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    nextOffset = center - amplitude + randomRange(-1, 2);
                    drawLine(offset, pos, nextOffset, nextPos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(nextOffset, nextPos, nextOffset, nextPos + 1);
                        ++nextPos;
                    }

                    pos = nextPos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    offset = center + amplitude + randomRange(-1, 2);
                    drawLine(nextOffset, nextPos, offset, pos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(offset, pos, offset, pos + 1);
                        ++pos;
                    }
                }
            } else {
                while (pos < end - 5 || nextPos < end - 5) {
                    nextPos = pos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    nextOffset = center + amplitude + randomRange(-1, 2);
                    drawLine(offset, pos, nextOffset, nextPos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(nextOffset, nextPos, nextOffset, nextPos + 1);
                        ++nextPos;
                    }

                    pos = nextPos + stepScale * jitterTable[randomRange(0, 10)] / 1000;
                    offset = center - amplitude + randomRange(-1, 2);
                    drawLine(nextOffset, nextPos, offset, pos);
                    roll = randomRange(0, 4);
                    if (roll == 0) {
                        drawLine(offset, pos, offset, pos + 1);
                        ++pos;
                    }
                }
            }
        }

    }

    /**
     * One step of loading a level's layer sprites by type. 0 opens "/24" and loads the background
     * sprite, 1 to 3 load the layer sprites, and 4 makes the back buffer and closes the file. 5 to
     * 8 build each sprite's image set from animFlags, with set 1 forced for index 11 on screen 20.
     */
    private static void loadAsset(int type, int index) throws Exception {
        if (type == 0) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            System.gc();
            loadResource("/24");
            bgSprite = loadSprite(animData[index * 4 + 0]);
        } else if (type == 1) {
            layer2Sprite = loadSprite(animData[index * 4 + 1]);
        } else if (type == 2) {
            layer1Sprite = loadSprite(animData[index * 4 + 2]);
        } else if (type == 3) {
            layer1SpriteB = loadSprite(animData[index * 4 + 3]);
        } else if (type == 4) {
            initBackBuffer();
            closeStream();
        } else if (type == 5) {
            byte frame = animFlags[index * 4 + 0];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            bgSprite.imageSet = frame;
            bgSprite.buildFrames(frame, 0, -1, -1);
            bgSprite.freeRawData();
            // Only the built bgAtlas is kept, and bgSprite is dropped so its sprite can be
            // collected. Type 5 therefore needs type 0 to have run first.
            bgAtlas = bgSprite.frames[frame][0];
            bgSprite = null;
        } else if (type == 6) {
            byte frame = animFlags[index * 4 + 1];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            layer2Sprite.imageSet = frame;
            layer2Sprite.buildFrames(frame, 0, -1, -1);
            layer2Sprite.freeRawData();
        } else if (type == 7) {
            byte frame = animFlags[index * 4 + 2];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            layer1Sprite.imageSet = frame;
            layer1Sprite.buildFrames(frame, 0, -1, -1);
            layer1Sprite.freeRawData();
        } else if (type == 8) {
            byte frame = animFlags[index * 4 + 3];
            if (screenId == 20 && index == 11) {
                frame = 1;
            }
            layer1SpriteB.imageSet = frame;
            layer1SpriteB.buildFrames(frame, 0, -1, -1);
            layer1SpriteB.freeRawData();
        }
    }

    /**
     * Drops the tile atlas so it can be collected.
     */
    private static void clearBackdrop() {
        bgAtlas = null;
    }

    /**
     * 260 x 340 holds 13 x 17 tiles of 20 px, one tile more than the 240 x 320 view in each
     * direction, so a view between tile edges still fits.
     */
    private static void initBackBuffer() {
        if (backBuffer == null) {
            backBuffer = ImageLoader.createBlankImage(260, 340);
        }
        if (bufferGraphics == null) {
            bufferGraphics = backBuffer.getGraphics();
        }
        fullRedraw = true;
    }

    /**
     * Brings the back buffer up to date for a view at cameraX, cameraY and draws it. Only newly
     * exposed columns and rows are redrawn unless the window jumped.
     */
    private static void refreshTiles(int cameraX, int cameraY, boolean allowOverflow) {
        if (cameraY < 0) {
            // Java division rounds toward zero, so y -5 would give tile 0; shifting by 20 first
            // gives -25 / 20 = -1, the tile that really holds it.
            cameraY -= 20;
        }

        int redrawTileX1 = cameraX / 20;
        int redrawTileX2 = (cameraX + 240 - 1) / 20;
        int redrawTileY1 = cameraY / 20;
        int redrawTileY2 = (cameraY + 320 - 1) / 20;
        if (cameraY < 0) {
            cameraY += 20;
        }

        int tileX1;
        if (redrawTileX1 < 0) {
            tileX1 = redrawTileX1 = 0;
        } else {
            tileX1 = redrawTileX1;
            if (redrawTileX1 > bgWidth - 1 && !allowOverflow) {
                redrawTileX1 = bgWidth - 1;
            }
        }
        int tileX2 = redrawTileX2;

        if (redrawTileY1 < 0) {
            redrawTileY1 = 0;
        } else if (redrawTileY1 > bgHeight - 1) {
            redrawTileY1 = bgHeight - 1;
        }

        // prevTileX1/prevTileX2 hold the previous first and last tile column, and
        // prevTileY1/prevTileY2 the previous first and last row. If the old and new windows don't
        // overlap, everything is redrawn. Otherwise only the newly exposed columns are drawn, and
        // tileX1/tileX2 are narrowed so the row pass below doesn't draw those columns twice.
        if (!fullRedraw && (redrawTileX1 != prevTileX1 || redrawTileX2 != prevTileX2)) {
            if (redrawTileX2 < prevTileX1 || redrawTileX1 > prevTileX2) {
                fullRedraw = true;
            } else if (redrawTileX1 < prevTileX1) {
                tileX1 = prevTileX1;
                redrawTiles(redrawTileX1, redrawTileY1, prevTileX1 - 1, redrawTileY2);
            } else if (redrawTileX2 > prevTileX2) {
                tileX2 = prevTileX2;
                redrawTiles(prevTileX2 + 1, redrawTileY1, redrawTileX2, redrawTileY2);
            }
        }

        if (!fullRedraw && (redrawTileY1 != prevTileY1 || redrawTileY2 != prevTileY2)) {
            if (redrawTileY2 < prevTileY1 || redrawTileY1 > prevTileY2) {
                fullRedraw = true;
            } else if (redrawTileY1 < prevTileY1) {
                redrawTiles(tileX1, redrawTileY1, tileX2, prevTileY1 - 1);
            } else if (redrawTileY2 > prevTileY2) {
                redrawTiles(tileX1, prevTileY2 + 1, tileX2, redrawTileY2);
            }
        }

        if (fullRedraw) {
            fullRedraw = false;
            redrawTiles(redrawTileX1, redrawTileY1, redrawTileX2, redrawTileY2);
        }

        prevTileX1 = redrawTileX1;
        prevTileY1 = redrawTileY1;
        prevTileX2 = redrawTileX2;
        prevTileY2 = redrawTileY2;
        drawWrappedMap(cameraX, cameraY);
    }

    private static void redrawTiles(int startTileX, int startTileY, int endTileX, int endTileY) {
        for (int j = startTileY; j <= endTileY; ++j) {
            // 13 and 17 are the tile counts of the 260x340 ring buffer, so map tile (i, j) always
            // lands in the same buffer cell. Only the map x index wraps on bgWidth; j is used as
            // is.
            int tileY = j % 17;
            int mapY = j;
            for (int i = startTileX; i <= endTileX; ++i) {
                int tileX = i % 13;
                drawBgTile(bufferGraphics, tileX * 20, tileY * 20, i % bgWidth + mapY * bgWidth);
            }
        }
    }

    /**
     * Draws the visible tiles of layer 1 or 2 straight to the screen, one 20 px column at a time,
     * with the same negative-y handling as refreshTiles.
     */
    private static void drawTileLayer(int cameraX, int cameraY, int layerId) {
        if (cameraY < 0) {
            cameraY -= 20;
        }
        int startTileX = cameraX / 20;
        int startTileY = cameraY / 20;
        int endTileX = (cameraX + 240 - 1) / 20;
        int endTileY = (cameraY + 320 - 1) / 20;

        applyClip(0, 0, 240, 320);
        if (cameraY < 0) {
            cameraY += 20;
        }
        int drawX = startTileX * 20 - cameraX;

        for (int i = startTileX; i <= endTileX; ++i) {
            int drawY = startTileY * 20 - cameraY + 0;
            int mapX = i;
            // Layer 2 wraps columns on layer2Width width and layer 1 on mapWidth width. Layer 1
            // draws two overlay maps, and layer 0 draws nothing.
            if (layerId == 2 && i >= layer2Width) {
                mapX = i % layer2Width;
            } else if (layerId == 1 && i >= mapWidth) {
                mapX = i % mapWidth;
            }

            for (int j = startTileY; j <= endTileY; ++j) {
                if (layerId == 1) {
                    drawLayerTile(graphics, layer1Tiles, layer1Flags, layer1Sprite, drawX, drawY, mapX + j * mapWidth);
                    drawLayerTile(graphics, layer1TilesB, layer1FlagsB, layer1SpriteB, drawX, drawY, mapX + j * mapWidth);
                } else if (layerId != 0) {
                    drawLayerTile(graphics, layer2Tiles, layer2Flags, layer2Sprite, drawX, drawY, mapX + j * layer2Width);
                }
                drawY += 20;
            }
            drawX += 20;
        }

    }

    /**
     * Clips to the screen rectangle and draws the back buffer shifted so buffer point x, y lands
     * at screenX, screenY.
     */
    private static void drawMapPart(int x, int y, int cropWidth, int cropHeight, int screenX, int screenY) {
        applyClip(screenX, screenY, cropWidth, cropHeight);
        drawImage(backBuffer, screenX - x, screenY - y, 0);
    }

    /**
     * Draws the ring buffer to the screen in one to four pieces, depending on where the view wraps
     * past the buffer edges. cameraX 250 gives cropX1 250 and cropX2 230: 10 px from buffer x 250,
     * then 230 px from buffer x 0 at screen x 10.
     */
    private static void drawWrappedMap(int cameraX, int cameraY) {
        if (cameraY < 0) {
            // A negative y is moved into 0 to 339: -20 becomes 320.
            cameraY = cameraY % 340 + 340;
        }

        int cropX1 = cameraX % 260;
        int cropY1 = cameraY % 340;
        int cropX2 = (cameraX + 240) % 260;
        int cropY2 = (cameraY + 320) % 340;

        if (cropX2 > cropX1) {
            if (cropY2 > cropY1) {
                drawMapPart(cropX1, cropY1, 240, 320, 0, 0);
            } else {
                drawMapPart(cropX1, cropY1, 240, 320 - cropY2, 0, 0);
                drawMapPart(cropX1, 0, 240, cropY2, 0, 320 - cropY2);
            }
        } else if (cropY2 > cropY1) {
            drawMapPart(cropX1, cropY1, 240 - cropX2, 320, 0, 0);
            drawMapPart(0, cropY1, cropX2, 320, 240 - cropX2, 0);
        } else {
            drawMapPart(cropX1, cropY1, 240 - cropX2, 320 - cropY2, 0, 0);
            drawMapPart(cropX1, 0, 240 - cropX2, cropY2, 0, 320 - cropY2);
            drawMapPart(0, cropY1, cropX2, 320 - cropY2, 240 - cropX2, 0);
            drawMapPart(0, 0, cropX2, cropY2, 240 - cropX2, 320 - cropY2);
        }

    }

    /**
     * Each flag byte holds two bits for four tiles, the first tile in the top bits: tile 6 uses
     * byte 1 shifted by 2. The transform values are the MIDP Sprite ones: 2 mirrors horizontally,
     * 1 flips vertically and 3 does both.
     */
    private static void drawBgTile(Graphics graphics, int drawX, int drawY, int tileIndex) {
        if ((bgTiles[tileIndex] & 255) == 255) {
            return;
        }

        int transform = 0;
        int tile = bgTiles[tileIndex] & 255;
        int flagByte = bgFlags[tileIndex >> 2];
        int flip = flagByte & 255;
        int flip2 = flip >> (3 - (tileIndex & 3)) * 2 & 3;
        if (flip2 != 0) {
            if ((flip2 & 1) != 0) {
                transform = 2;
            }
            if ((flip2 & 2) != 0) {
                transform |= 1;
            }
        }

        // bgAtlas is a grid of 20x20 tiles read left to right. With a 100-pixel-wide
        // image, tile 7 sits at x = 140 % 100 = 40, y = 140 / 100 * 20 = 20. An index byte of 255
        // means no tile was drawn.
        int sourceX = tile * 20 % bgAtlas.getWidth();
        int sourceY = tile * 20 / bgAtlas.getWidth() * 20;
        graphics.drawRegion(bgAtlas, sourceX, sourceY, 20, 20, transform, drawX, drawY, 20);
    }

    /**
     * Same flip decoding as drawBgTile, using per-tile images; an index outside the table is
     * printed and sets screenId 11.
     */
    private static void drawLayerTile(Graphics graphics, byte[] tileIndexTable, byte[] tileFlagTable, Sprite sprite, int drawX, int drawY, int tileIndex) {
        if (tileIndex < 0 || tileIndex >= tileIndexTable.length) {
            System.out.println("invalid bottom map index : " + tileIndex);
            screenId = 11;
        }
        if ((tileIndexTable[tileIndex] & 255) == 255) {
            return;
        }

        int transform = 0;
        int tile = tileIndexTable[tileIndex] & 255;
        int flagByte = tileFlagTable[tileIndex >> 2];
        int flip = flagByte & 255;
        int flip2 = flip >> (3 - (tileIndex & 3)) * 2 & 3;
        if (flip2 != 0) {
            if ((flip2 & 1) != 0) {
                transform = 2;
            }
            if ((flip2 & 2) != 0) {
                transform |= 1;
            }
        }
        // Layer tiles are drawn from separate per-tile images in the sprite's current image set,
        // not from an atlas.
        graphics.drawRegion(sprite.frames[sprite.imageSet][tile], 0, 0, 20, 20, transform, drawX, drawY, 20);
    }

    /**
     * Reuses a freed slot when there is one, otherwise appends. When the pool is full the actors
     * are only printed and the new actor is not stored. slotIndex -98 marks it as having no id
     * slot.
     */
    public static void registerActor(Actor actorToRegister) {
        actorToRegister.slotIndex = -98;
        if (freeSlotCount > 0) {
            activeActors[freeSlots[--freeSlotCount]] = actorToRegister;
        } else if (activeActorCount >= maxActors) {
            System.out.println("s_actors_num exceed maxnum" + maxActors);
            for (int i = 0; i < activeActorCount; i++) {
                System.out.println(i + " actor == " + activeActors[i].typeId + "   anim: " + activeActors[i].anim);
            }
        } else {
            activeActors[activeActorCount++] = actorToRegister;
        }
    }

    /**
     * Clears the actor's links, then removes it from every pool and shared list. Actors with flag
     * 8192 are only marked 1024 and stay registered. Flag 512 records the id so the level record
     * does not respawn, and an id slot is marked -99.
     */
    public static void unregisterActor(Actor actorToUnregister) {
        if (actorToUnregister == null) {
            return;
        }
        actorToUnregister.setLink(null);
        actorToUnregister.target = null;
        actorToUnregister.source = null;
        actorToUnregister.leader = null;
        actorToUnregister.follower = null;
        actorToUnregister.holder = null;
        actorToUnregister.held = null;
        actorToUnregister.trigger = null;
        actorToUnregister.pathNode = null;
        if ((actorToUnregister.flags & 8192) != 0) {
            actorToUnregister.flags |= 1024;
            return;
        }
        if (Actor.focusActor == actorToUnregister) {
            Actor.focusActor = null;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            if (activeActors[i] == actorToUnregister) {
                if (actorToUnregister.slotIndex != -98) {
                    actorIdSlots[actorToUnregister.slotIndex] = -99;
                }
                if ((activeActors[i].flags & 512) != 0) {
                    recycledIds[recycledIdCount++] = (short) activeActors[i].id;
                }
                activeActors[i].destroy();
                activeActors[i] = null;
                // The slot is nulled, not compacted, and its index is pushed onto the free stack
                // in freeSlots. activeActorCount never shrinks here, so loops over activeActors
                // must skip nulls.
                freeSlots[freeSlotCount++] = i;
                break;
            }
        }
        for (int i = 0; i < updateCount; ++i) {
            if (updateList[i] == actorToUnregister) {
                updateList[i] = null;
                break;
            }
        }
        if (Actor.trackedActors != null) {
            for (int i = 0; i < Actor.trackedActors.length; ++i) {
                if (Actor.trackedActors[i] == actorToUnregister) {
                    Actor.trackedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.sharedActors != null) {
            for (int i = 0; i < Actor.sharedActors.length; ++i) {
                if (Actor.sharedActors[i] == actorToUnregister) {
                    Actor.sharedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.watchedActors != null) {
            for (int i = 0; i < Actor.watchedActors.length; ++i) {
                if (Actor.watchedActors[i] == actorToUnregister) {
                    Actor.watchedActors[i] = null;
                    break;
                }
            }
        }
        if (Actor.currentTarget == actorToUnregister) {
            Actor.currentTarget = null;
        }
    }

    /**
     * First registered actor whose parent is the given actor, or null.
     */
    public static Actor findChildActor(Actor actorToFind) {
        if (actorToFind == null) {
            return null;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            if (activeActors[i] != null && activeActors[i].parent == actorToFind) {
                return activeActors[i];
            }
        }
        return null;
    }

    /**
     * Looks up the player first, then the registered actors, then the two auxiliary actors.
     */
    public static Actor findActorById(int actorId) {
        if (player != null && player.id == actorId) {
            return player;
        }
        for (int i = 0; i < activeActorCount; ++i) {
            if (activeActors[i] != null && activeActors[i].id == actorId) {
                return activeActors[i];
            }
        }
        if (auxActorA != null && actorId == auxActorA.id) {
            return auxActorA;
        }
        if (auxActorB != null && actorId == auxActorB.id) {
            return auxActorB;
        }
        return null;
    }

    /**
     * Full lists print a message and drop the actor.
     */
    private static void addCineActor(Actor actorToAdd) {
        if (cineActorCount >= maxCineActors) {
            System.out.print("s_cine_actors_num exceed maxnum" + maxCineActors);
            return;
        }
        cineActors[cineActorCount++] = actorToAdd;
    }

    private static void clearCineActors() {
        for (int i = 0; i < cineActorCount; ++i) {
            cineActors[i] = null;
        }
        cineActorCount = 0;
    }

    private static Actor findCineActorById(int actorId) {
        for (int i = 0; i < cineActorCount; ++i) {
            if (cineActors[i] != null && cineActors[i].id == actorId) {
                return cineActors[i];
            }
        }
        return null;
    }

    /**
     * Each carried actor takes 18 bytes: anim, frame, x and y as shorts, then state, flags and
     * timer as ints, all little-endian.
     */
    public static void saveActor(Actor actorToSave, int slotIndex) {
        Actor.saveBuffer[slotIndex * 18 + 0] = (byte) actorToSave.anim;
        Actor.saveBuffer[slotIndex * 18 + 1] = (byte) actorToSave.frame;
        writeShort(Actor.saveBuffer, slotIndex * 18 + 2, (short) actorToSave.posX);
        writeShort(Actor.saveBuffer, slotIndex * 18 + 4, (short) actorToSave.posY);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 6, actorToSave.state);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 10, actorToSave.flags);
        writeInt(Actor.saveBuffer, slotIndex * 18 + 14, actorToSave.timer);
    }

    /**
     * Reads the same 18-byte layout saveActor writes.
     */
    private static void loadActor(Actor actorToLoad, int slotIndex) {
        actorToLoad.anim = Actor.saveBuffer[slotIndex * 18 + 0];
        actorToLoad.frame = Actor.saveBuffer[slotIndex * 18 + 1];
        actorToLoad.posX = readShortAt(Actor.saveBuffer, slotIndex * 18 + 2);
        actorToLoad.posY = readShortAt(Actor.saveBuffer, slotIndex * 18 + 4);
        actorToLoad.state = readIntAt(Actor.saveBuffer, slotIndex * 18 + 6);
        actorToLoad.flags = readIntAt(Actor.saveBuffer, slotIndex * 18 + 10);
        actorToLoad.timer = readIntAt(Actor.saveBuffer, slotIndex * 18 + 14);
    }

   /**
    * Fourteen shorts, 28 bytes, of the chain head and the chain counters; chainActive is stored as
    * 0 or 1.
    */
   public static void saveActorState(Actor actor) {
      writeShort(Actor.headState, 0, (short) actor.action);
      writeShort(Actor.headState, 2, (short) actor.actionTimer);
      writeShort(Actor.headState, 4, (short) actor.facing);
      writeShort(Actor.headState, 6, (short) actor.offsetY);
      writeShort(Actor.headState, 8, (short) actor.speed);
      writeShort(Actor.headState, 10, (short) actor.targetX);
      writeShort(Actor.headState, 12, (short) actor.targetY);
      writeShort(Actor.headState, 14, (short) Actor.chainCounter);
      writeShort(Actor.headState, 16, (short) Actor.chainTimer);
      writeShort(Actor.headState, 18, (short) Actor.chainDirection);
      writeShort(Actor.headState, 20, (short) Actor.chainSpeed);
      writeShort(Actor.headState, 22, (short) Actor.chainLength);
      writeShort(Actor.headState, 24, (short) (Actor.chainActive? 1 : 0));
      writeShort(Actor.headState, 26, (short) Actor.chainDelay);
   }

   /**
    * Inverse of saveActorState, field for field.
    */
   private static void loadActorState(Actor actor) {
      actor.action = readShortAt(Actor.headState, 0);
      actor.actionTimer = readShortAt(Actor.headState, 2);
      actor.facing = readShortAt(Actor.headState, 4);
      actor.offsetY = readShortAt(Actor.headState, 6);
      actor.speed = readShortAt(Actor.headState, 8);
      actor.targetX = readShortAt(Actor.headState, 10);
      actor.targetY = readShortAt(Actor.headState, 12);
      Actor.chainCounter = readShortAt(Actor.headState, 14);
      Actor.chainTimer = readShortAt(Actor.headState, 16);
      Actor.chainDirection = readShortAt(Actor.headState, 18);
      Actor.chainSpeed = readShortAt(Actor.headState, 20);
      Actor.chainLength = readShortAt(Actor.headState, 22);
      Actor.chainActive = readShortAt(Actor.headState, 24) == 1;
      Actor.chainDelay = readShortAt(Actor.headState, 26);
   }

   // each chain segment occupies 20 bytes in the segment buffer
   public static void saveActorSlot(Actor actor, int slot) {
      writeShort(Actor.segmentStates, slot * 20 + 0, (short) actor.posX);
      writeShort(Actor.segmentStates, slot * 20 + 2, (short) actor.posY);
      // speedX and speedY are cast to short before being stored, so only their low 16 bits
      // survive the round trip, sign-extended when read back as ints.
      writeInt(Actor.segmentStates, slot * 20 + 4, (short) actor.speedX);
      writeInt(Actor.segmentStates, slot * 20 + 8, (short) actor.speedY);
      writeInt(Actor.segmentStates, slot * 20 + 12, actor.moveState);
      writeInt(Actor.segmentStates, slot * 20 + 16, actor.flags);
   }

   /**
    * Reads the 20-byte slot saveActorSlot writes.
    */
   private static void loadActorSlot(Actor actor, int slot) {
      actor.posX = readShortAt(Actor.segmentStates, slot * 20 + 0);
      actor.posY = readShortAt(Actor.segmentStates, slot * 20 + 2);
      actor.speedX = readIntAt(Actor.segmentStates, slot * 20 + 4);
      actor.speedY = readIntAt(Actor.segmentStates, slot * 20 + 8);
      actor.moveState = readIntAt(Actor.segmentStates, slot * 20 + 12);
      actor.flags = readIntAt(Actor.segmentStates, slot * 20 + 16);
   }

   /**
    * Record types that are dropped on restore once their id slot is marked -99.
    */
   private static boolean isSpecialTile(int type) {
      return type == 35 || type == 23 || type == 48 || type == 82;
   }

   /**
    * Walks the level records and builds their actors. Every record advances spawnCount, even
    * recycled or skipped ones, so spawn indexes follow record order. Type 0 becomes the player,
    * type 69 the auxiliary actors, and the rest are registered and activated.
    */
   private static void loadLevelData(boolean restoring) {
      int pos = 0;
      if(!restoring) {
         for(int slot = 0; slot < maxActors; ++slot) {
            actorIdSlots[slot] = 0;
         }
      }

      int spawnCount = 0;

      while(pos < levelRecords.length) {
         // each record: a field count followed by little-endian 16-bit fields
         byte fieldCount = levelRecords[pos++];
         int recordStart = pos;

         int idx;
         for(idx = 0; idx < fieldCount; ++idx) {
            recordFields[idx] = (short)((levelRecords[pos++] & 255) + (levelRecords[pos++] << 8));
         }

         boolean removed = false;

         for(idx = 0; idx < recycledIdCount; ++idx) {
            if(recycledIds[idx] == recordFields[1]) {
               removed = true;
               break;
            }
         }

         if(removed) {
            ++spawnCount;
         } else {
            Actor actor = null;
            short type;
            if((type = recordFields[0]) != 0) {
               int spawnIndex = spawnCount++;
               if(!restoring) {
                  actor = new Actor(recordFields, recordStart, fieldCount);
                  actor.spawnIndex = spawnIndex;
               } else {
                  if(actorIdSlots[spawnCount - 1] == -99 && isSpecialTile(type)) {
                     continue;
                  }

                  actorIdSlots[spawnCount - 1] = 0;
                  actor = new Actor(recordFields, recordStart, fieldCount);
                  actor.spawnIndex = spawnIndex;
               }
            }

            if(type == 0) {
               if(player == null) {
                  player = new Actor(recordFields, recordStart, fieldCount);
               }
            } else if(type == 69) {
               if(auxActorA == null) {
                  auxActorA = new Actor(recordFields, recordStart, fieldCount);
               } else if(auxActorB == null) {
                  auxActorB = new Actor(recordFields, recordStart, fieldCount);
               }
            } else {
               registerActor(actor);
               if(actor.subType == 28 && bossActor2 == null) {
                  bossActor2 = actor;
               }

               activeActors[activeActorCount - 1].spawnIndex = spawnCount - 1;
               actor.activate();
            }
         }
      }

      flushWriteQueue();
   }

   /**
    * Drops every registered actor and all actor references, resets events and the camera, and
    * leaves the pools empty for the next level.
    */
   private static void resetLevel() {
      for(int i = 0; i < activeActorCount; ++i) {
         if(activeActors[i] != null) {
            activeActors[i].release();
            activeActors[i] = null;
         }
      }

      clearActorPools();
      resetEffects();
      Actor.activeTarget = null;
      Actor.lastTarget = null;
      activeActorCount = 0;
      freeSlotCount = 0;
      objectCount = 0;
      player = null;
      auxActorA = null;
      auxActorB = null;
      boss = null;
      focusRoom = null;
      bossActor2 = null;
      Actor.heldActor = null;
      Actor.mountActor = null;
      Actor.contactActor = null;
      activeActorId = -1;
      cameraFrozen = false;
      resetView();
   }

   // Ends whatever event, wipe or dialog was running, so the next level starts without them.
   private static void resetEffects() {
      eventActive = false;
      currentEvent = -1;
      highlightMode = false;
      gameplayRunning = true;
      actionsBlocked = false;
      wipeActive = false;
      wipeStage = -1;
      wipeParam = 0;
      dialogText = null;
      currentEntity = null;
      clearTriggerFlags();
   }

   // Camera back to the top left with no limits, step, shake, focus change or pending mode, so the
   // next level's camera starts from its player.
   private static void resetView() {
      cameraX = 0;
      cameraY = 0;
      cameraTargetX = 0;
      cameraTargetY = 0;
      cameraStepX = 0;
      cameraStepY = 0;
      cameraMinX = 0;
      cameraMaxX = 0;
      cameraMinY = 0;
      cameraMaxY = 0;
      shakeY = 0;
      shakeX = 0;
      pendingCameraMode = -1;
      easeToTarget = 0;
      focusChanged = false;
   }

   /**
    * Boot tick 2: the font is the first entry of "/1".
    */
   private static void loadTitleScreen() throws Exception {
      loadResource("/1");
      font = loadSprite(0);
      closeStream();
   }

   /**
    * Boot tick 12: HUD page 33 and prebuilt page 31 from "/2". The file stays open for
    * loadBackground.
    */
   private static void loadMenuScreen() throws Exception {
      loadResource("/2");
      sprites[33] = loadSprite(33);
      sprites[31] = loadSprite(31);
      sprites[31].buildFrames(0, 0, -1, -1);
      sprites[31].freeRawData();
   }

   /**
    * Boot tick 17: page 17 from the still-open "/2", then the file is closed.
    */
   private static void loadBackground() throws Exception {
      sprites[17] = loadSprite(17);
      closeStream();
   }

   /**
    * Entry 0 of the level file holds the actor records and entry 1 the scripts.
    */
   private static void loadStage(int stage) throws Exception {
      loadResource(levelFiles[stage]);
      byte[] levelBytes = readChunk(0);
      byte[] scriptBytes = readChunk(1);
      closeStream();
      levelRecords = levelBytes;
      loadScripts(scriptBytes);
   }

   /**
    * Marks every sprite page this level needs: pages for the record types present, pages all
    * levels use, pages per level and pages that other pages depend on.
    */
   private static void markRequiredPages() {
      for(int page = 0; page < 52; ++page) {
         pagesNeeded[page] = 0;
      }

      short[] fields = new short[20];
      int pos = 0;

      while(pos < levelRecords.length) {
         byte fieldCount = levelRecords[pos++];

         for(int idx = 0; idx < fieldCount; ++idx) {
            fields[idx] = (short)((levelRecords[pos++] & 255) + (levelRecords[pos++] << 8));
         }

         if(fields[0] < Actor.typeToSpritePage.length && Actor.typeToSpritePage[fields[0]] != -1) {
            pagesNeeded[Actor.typeToSpritePage[fields[0]]] = 1;
         }

         if(fields[0] == 42 || fields[0] == 78) {
            markPage(18);
            if(fields[0] == 78) {
               markPage(44);
            }
         } else if(fields[0] == 41) {
            markPage(29);
            markPage(30);
            markPage(36);
         } else if(fields[0] == 38) {
            markPage(20);
         }
      }

      markPage(17);
      markPage(50);
      if(levelIndex <= 1) {
         markPage(22);
      }

      markPage(31);
      markPage(37);
      markPage(16);
      markPage(38);
      markPage(51);
      markPage(42);
      if(levelIndex <= 1) {
         markPage(23);
      }

      if(levelIndex == 0) {
         markPage(35);
         markPage(49);
         markPage(13);
      } else if(levelIndex == 6) {
         markPage(48);
         markPage(49);
         markPage(13);
         markPage(14);
         markPage(11);
      } else if(levelIndex == 8) {
         markPage(48);
         markPage(49);
         markPage(13);
      } else if(levelIndex == 9) {
         markPage(48);
         markPage(49);
      } else if(levelIndex == 4) {
         markPage(49);
      }

      markPage(38);
      if(pagesNeeded[Actor.typeToSpritePage[14]] == 1) {
         markPage(25);
      }

      if(pagesNeeded[Actor.typeToSpritePage[73]] == 1 || pagesNeeded[Actor.typeToSpritePage[83]] == 1 || levelIndex != 4 && levelIndex != 6) {
         markPage(19);
      }

      if(pagesNeeded[Actor.typeToSpritePage[13]] == 1) {
         markPage(11);
      }

      if(pagesNeeded[Actor.typeToSpritePage[90]] == 1) {
         markPage(14);
      }

      if(pagesNeeded[Actor.typeToSpritePage[90]] == 1 || pagesNeeded[Actor.typeToSpritePage[92]] == 1) {
         markPage(15);
      }

      if(pagesNeeded[Actor.typeToSpritePage[83]] == 1) {
         markPage(19);
         markPage(44);
      }

      markPage(3);
   }

   /**
    * Negative pages are ignored, so a -1 in Actor.typeToSpritePage means no page.
    */
   private static void markPage(int page) {
      if(page >= 0) {
         pagesNeeded[page] = 1;
      }

   }

   // performs one step of the level loading sequence; returns true once all steps are done
   private static boolean runLoadStep(int step) {
      try {
         System.out.println(step);
         // Step 1 drops the map image and loads the level's text block; levels 8 and 9 hide layer
         // 2.
         if(step == 1) {
            backgroundImage2 = null;
            levelCleared = false;
            if(GloftGLMH.languageCode == null || GloftGLMH.languageCode.equals("SP") || GloftGLMH.languageCode.equals("BR") || GloftGLMH.languageCode.equals("EN")) {
               loadText(1 + levelIndex);
            }

            if(levelIndex == 8 || levelIndex == 9) {
               backgroundMode = -1;
            }

            return false;
         } else if(step == 3) {
            loadCommonData();
            return false;
         } else if(step < 14) {
            int assetIndex;
            // Steps 4 to 12 run loadAsset types 0 to 8; steps 2 and 13 reach types with no action.
            loadAsset(assetIndex = step - 4, levelIndex);
            return false;
         } else if(step < 15) {
            // Step 14 loads the level maps and a 120 x 160 backdrop of one colour.
            loadLevelMaps(levelIndex, true);
            backdropPixels = new int[19200];

            for(int pixel = 0; pixel < 19200; ++pixel) {
               backdropPixels[pixel] = 1712008019;
            }

            backdropImage = Image.createRGBImage(backdropPixels, 120, 160, true);
            return false;
         } else if(step == 15) {
            loadStage(levelIndex);
            return false;
         } else if(step == 17) {
            loadResource("/2");
            markRequiredPages();
            return false;
         } else if(step < 70 && step > 17) {
            // Steps 18 to 69 map to pages 0 to 51, one page per step, for the 52 entries of
            // pagesNeeded.
            int page = step - 18;
            if(pagesNeeded[page] == 1) {
               // Pages 31 and 17 were loaded at boot and are not reloaded.
               if(31 != page && 17 != page) {
                  sprites[page] = loadSprite(page);
               }

               if(page == 20) {
                  Sprite.setPaletteColor(sprites[page], 0, 16768066);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 30) {
                  // Page 30's pixels are built into page 29's frames, and page 30 is then dropped.
                  sprites[29].buildFramesFrom(sprites[page], 0, 0, -1, -1);
                  sprites[29].freeRawData();
                  sprites[page] = null;
               } else if(page == 36) {
                  Sprite.setPaletteColor(sprites[page], 0, 0);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 22) {
                  Sprite.setPaletteColor(sprites[page], 0, 16777215);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 38) {
                  Sprite.blendPaletteColor(sprites[page], 0, 221);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 50) {
                  Sprite.setPaletteColor(sprites[page], 0, -16736257);
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               } else if(page == 6 && levelIndex == 0) {
                  sprites[page].paletteCount = 10;
                  sprites[page].rebuildPalettes();
               } else if(page == 24 || page == 28 || page == 27 || page == 25) {
                  sprites[page].buildFrames(0, 0, -1, -1);
                  sprites[page].freeRawData();
               }
            }

            return false;
         } else if(step == 70) {
            closeStream();
            buildIcons();
            return false;
         } else if(step != 75 && step != 76 && step != 77) {
            if(step == 78) {
               // Step 78 reads the save tables and either restores the saved level state or spawns
               // the level fresh. Steps 71 to 77 and step 16 do nothing, and step 79 and later
               // report completion.
               readHeaderTables();
               if(pendingReload) {
                  loadLevelState(true);
                  readActorState();
                  finishLevelLoad();
                  pendingReload = false;
               } else {
                  loadLevelData(false);
               }

               return false;
            } else if(step <= 78) {
               return false;
            } else {
               return true;
            }
         } else {
            return false;
         }
      } catch (Exception ex) {
         ex.printStackTrace();
         return false;
      }
   }

   /**
    * Releases every level resource: actors, records, scripts, maps, layer sprites, all sprite
    * pages except 17, 31 and 33, the image cache and the level text blocks. The number of text
    * blocks follows the language, 10 or 12.
    */
   private static void unloadAll() {
      resetLevel();
      levelRecords = null;
      accentOn = false;
      Actor.releaseStatics();
      freeLevelCaches();
      releaseScripts();
      freeLevelBuffers();
      clearLevelMaps();
      layer2Sprite = null;
      layer1Sprite = null;
      layer1SpriteB = null;
      bgSprite = null;
      backdropPixels = null;
      backdropImage = null;

      int i;
      for(i = 0; i < 52; ++i) {
         if(i != 33 && i != 31 && i != 17) {
            sprites[i] = null;
         }
      }

      if(Sprite.imageCache != null) {
         for(i = 0; i < Sprite.imageCache.length; ++i) {
            Sprite.imageCache[i] = null;
         }

         Sprite.imageCache = null;
      }

      if(GloftGLMH.languageCode != null) {
         if(GloftGLMH.languageCode.equals("SP")) {
            for(i = 1; i < 11; ++i) {
               unloadText(i);
            }
         } else if(GloftGLMH.languageCode.equals("BR")) {
            for(i = 1; i < 11; ++i) {
               unloadText(i);
            }
         } else if(GloftGLMH.languageCode.equals("EN")) {
            for(i = 1; i < 13; ++i) {
               unloadText(i);
            }
         }
      } else {
         for(i = 1; i < 13; ++i) {
            unloadText(i);
         }
      }

   }

   // Level objects unloadAll does not drop itself: the tile atlas and the listed and cinematic
   // actors.
   private static void freeLevelCaches() {
      clearBackdrop();
      clearActors();
      clearCineActors();
   }

   // The icon images buildIcons makes for each level.
   private static void freeLevelBuffers() {
      frameImages = null;
   }

   // No code shows what load step 3 loads: left empty.
   private static void loadCommonData() {
   }

   // No code shows what load step 78 finishes after a restore: left empty.
   private static void finishLevelLoad() {
   }

   /**
    * Empties the paint, update and script actor lists, detaching each actor's sprite.
    */
   private static void clearActorPools() {
      int i;
      for(i = 0; i < actorSlots; ++i) {
         if(paintList[i] != null) {
            paintList[i].sprite = null;
            paintList[i] = null;
         }
      }

      paintCount = 0;
      updateCount = 0;

      for(i = 0; i < enemySlots; ++i) {
         if(updateList[i] != null) {
            updateList[i].sprite = null;
            updateList[i] = null;
         }
      }

      cineActorCount = 0;

      for(i = 0; i < maxCineActors; ++i) {
         if(cineActors[i] != null) {
            cineActors[i].sprite = null;
            cineActors[i] = null;
         }
      }

   }

   /**
    * Reads the level tables from the save: 10 counts at offset 90, 10 x 30 ids at 110 up to 709,
    * and one id-slot byte per actor from 1065.
    */
   private static void readHeaderTables() {
      for(int i = 0; i < 10; ++i) {
         rowLimits[i] = readShortAt(bufferData, 90 + 2 * i);
      }

      recycledIdCount = rowLimits[levelIndex];

      for(int stage = 0; stage < 10; ++stage) {
         for(int entry = 0; entry < 30; ++entry) {
            stageLayout[stage][entry] = readShortAt(bufferData, 110 + stage * 30 * 2 + entry * 2);
         }
      }

      // recycledIds shares the stage row, so ids added later land in the save table itself.
      recycledIds = stageLayout[levelIndex];

      for(int slot = 0; slot < maxActors; ++slot) {
         actorIdSlots[slot] = readByteAt(bufferData, 1065 + slot);
      }

   }

   /**
    * Start values of a new game: 60 energy and health, no pieces and no budget.
    */
   private static void resetCounters() {
      energy = 60;
      maxEnergy = 60;
      health = 60;
      maxHealth = 60;
      energyPieces = 0;
      healthPieces = 0;
      budget = 0;
   }

   /**
    * Applies the saved player state: position at 18 and 20, facing at 22, cleared at 24, state at
    * 26 and status at 28. Level 4 also restores both auxiliary actors from 711 to 718.
    */
   private static void readActorState() {
      if(levelIndex == 4) {
         Actor.auxPositionSaved = readByteAt(bufferData, 710) == 1;
         if(auxActorA != null && Actor.auxPositionSaved) {
            auxActorB.posX = auxActorA.posX = readShortAt(bufferData, 711);
            auxActorB.posY = auxActorA.posY = readShortAt(bufferData, 713);
            auxActorB.moveState = auxActorA.moveState = readIntAt(bufferData, 715);
         }
      }

      if(player != null) {
         player.posX = readShortAt(bufferData, 18);
         player.posY = readShortAt(bufferData, 20);
         player.facingLeft = readShortAt(bufferData, 22) == 1;
         levelCleared = readShortAt(bufferData, 24) == 1;
         // Levels 6 and 9 put the player back 20 px higher than saved.
         if(levelIndex == 6) {
            player.posY -= 20;
         }

         if(levelIndex == 9) {
            player.posY -= 20;
         }
      }

      // A save without progress (offset 16, written at a level's end) has no settings yet.
      if (readShortAt(bufferData, 16) > 0) {
         readGameSettings();
      } else {
         resetCounters();
      }
      Actor.savedStatus = readShortAt(bufferData, 28);
      if(player != null) {
         short savedState = readShortAt(bufferData, 26);
         player.restoreState(savedState);
      }

      for(int i = 0; i < 3; ++i) {
         Actor.stageFlags[i] = readByteAt(bufferData, 740 + i);
      }

   }

   /**
    * Reads upgrades and counters: levels at 32 to 47 as two shorts per kind, paid amounts at 48 to
    * 63, bars at 64 to 75, budget at 76 and event flags at 719 to 729.
    */
   private static void readGameSettings() {
      Actor.savedCounter = readShortAt(bufferData, 30);

      for(int i = 0; i < 2; ++i) {
         Actor.levelA[i] = readShortAt(bufferData, 32 + 2 * i);
         Actor.levelB[i] = readShortAt(bufferData, 36 + 2 * i);
         Actor.levelC[i] = readShortAt(bufferData, 40 + 2 * i);
         Actor.levelD[i] = readShortAt(bufferData, 44 + 2 * i);
      }

      maxEnergy = readShortAt(bufferData, 64);
      energy = readShortAt(bufferData, 66);
      energyPieces = readShortAt(bufferData, 68);
      maxHealth = readShortAt(bufferData, 70);
      health = readShortAt(bufferData, 72);
      healthPieces = readShortAt(bufferData, 74);
      budget = readIntAt(bufferData, 76);

      for(int slot = 0; slot < 8; ++slot) {
         upgradePaid[slot] = readShortAt(bufferData, 48 + slot * 2);
      }

      Actor.eventFlag0 = readByteAt(bufferData, 719) == 1;
      Actor.eventFlag1 = readByteAt(bufferData, 720) == 1;
      Actor.eventFlag2 = readByteAt(bufferData, 721) == 1;
      Actor.eventFlag3 = readByteAt(bufferData, 722) == 1;
      Actor.eventFlag4 = readByteAt(bufferData, 723) == 1;
      Actor.eventFlag5 = readByteAt(bufferData, 724) == 1;
      Actor.eventFlag6 = readByteAt(bufferData, 725) == 1;
      Actor.eventFlag7 = readByteAt(bufferData, 726) == 1;
      Actor.eventFlag8 = readByteAt(bufferData, 727) == 1;
      Actor.eventFlag9 = readByteAt(bufferData, 728) == 1;
      Actor.eventFlag10 = readByteAt(bufferData, 729) == 1;
   }

   /**
    * Restores the level-specific save parts and spawns the actors. Level 6 restores carried actors
    * and the focused room at 730 to 802. Level 9 restores the chain at 803 to 1064. The stage
    * flags at 740 follow, then loadLevelData.
    */
   private static void loadLevelState(boolean restoring) {
      int i;
      if(levelIndex == 6 && restoring) {
         for(i = 0; i < 3; ++i) {
            Actor.carriedIds[i] = readShortAt(bufferData, 730 + i * 2);
         }

         for(i = 0; i < 54; ++i) {
            Actor.roomStates[i] = readByteAt(bufferData, 743 + i);
         }
      }

      if(levelIndex == 9 && restoring) {
         Actor.chainHeadId = readShortAt(bufferData, 803);
         Actor.chainEatenId = readShortAt(bufferData, 805);
         Actor.chainTargetId = readShortAt(bufferData, 807);
         Actor.chainAttachMode = readShortAt(bufferData, 809);
         if(Actor.chainHeadId != 0) {
            cameraTargetX = readShortAt(bufferData, 811);
            cameraTargetY = readShortAt(bufferData, 813);
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraBounds[0] = cameraX;
            cameraBounds[2] = cameraX + 240;
            cameraBounds[1] = cameraY;
            cameraBounds[3] = cameraY + 320;
            lastSelect = readShortAt(bufferData, 815);
         }

         for(i = 0; i < 220; ++i) {
            Actor.segmentStates[i] = readByteAt(bufferData, 845 + i);
         }

         for(i = 0; i < Actor.headState.length; ++i) {
            Actor.headState[i] = readByteAt(bufferData, 817 + i);
         }
      }

      for(i = 0; i < 3; ++i) {
         Actor.stageFlags[i] = readByteAt(bufferData, 740 + i);
      }

      if(pendingReload) {
         loadLevelData(false);
      } else {
         loadLevelData(restoring);
      }

      int index;
      if(levelIndex == 6 && restoring) {
         activeActorId = readShortAt(bufferData, 797);

         Actor actor;
         int slot;
         for(index = 0; index < activeActorCount; ++index) {
            actor = activeActors[index];

            for(slot = 0; slot < 3; ++slot) {
               if(Actor.carriedIds[slot] != -1 && Actor.carriedIds[slot] == actor.id) {
                  Actor.carriedActors[slot] = actor;
                  loadActor(Actor.carriedActors[slot], slot);
               }
            }

            if(activeActorId != -1) {
               if(activeActorId == actor.id) {
                  actor.flags |= 16;
                  actor.flags &= -33;
               }

               if(actor.parentId == activeActorId) {
                  // The focused child is placed at saved top + saved offset, with the view's top 2
                  // px above. Its old height difference goes into offsetY, and focus camera mode 4
                  // takes over.
                  short savedTop = readShortAt(bufferData, 799);
                  int newY = savedTop + readShortAt(bufferData, 801);
                  int[] bounds = cameraBounds;
                  int viewTop = savedTop - 2;
                  cameraY = viewTop;
                  cameraTargetY = viewTop;
                  bounds[1] = viewTop;
                  actor.offsetY = actor.posY - newY;
                  actor.posY = newY;
                  cameraBounds[3] = cameraY + 320;
                  actor.flags |= 16;
                  actor.flags &= -33;
                  focusCameraMode = 4;
               }
            }
         }

         for(index = 0; index < 3; ++index) {
            if(Actor.carriedIds[index] == -1) {
               Actor.carriedActors[index] = null;
            }
         }
      }

      if(levelIndex == 9 && restoring) {
         activeActorId = readShortAt(bufferData, 797);

         Actor actor;
         for(index = 0; index < activeActorCount; ++index) {
            actor = activeActors[index];
            if(Actor.chainHeadId == actor.id) {
               Actor.createChain();
               Actor.chainSegments[0] = actor;
               loadActorSlot(Actor.chainSegments[0], 0);
            }

            if(activeActorId != -1 && activeActorId == actor.id) {
               actor.flags |= 16;
               actor.flags &= -33;
            }
         }

         if(Actor.chainSegments != null) {
            loadActorState(Actor.chainSegments[0]);
            Actor.chainSegments[0].attachMode = Actor.chainAttachMode;
            Actor.chainSegments[0].applyAttachMode();

            // Segments 1 to 10 come from slots 1 to 10, and each of segments 0 to 9 then turns
            // toward the segment after it.
            for(i = 1; i < 11; ++i) {
               loadActorSlot(Actor.chainSegments[i], i);
            }

            for(i = 0; i < 10; ++i) {
               Actor.chainSegments[i].followTo(Actor.chainSegments[i + 1].posX, Actor.chainSegments[i + 1].posY);
            }

            if(Actor.chainAttachMode == 1) {
               Actor.chainSegments[0].attachedActor = findActorById(Actor.chainTargetId);
            } else {
               unregisterActor(findActorById(Actor.chainEatenId));
            }

            if(Actor.chainSegments[0].attachedActor != null) {
               Actor.chainSegments[0].attachedActor.flags |= 16;
               Actor.chainSegments[0].attachedActor.flags &= -33;
            }
         }
      }

   }

    /**
     * Builds the loaded level: clears state, spawns actors from the records and the save, refills
     * energy, rewinds scripts, places the camera and opens screen 8 with no bars.
     */
    private static void startLevel() {
        resetLevel();
        Actor.resetAll();
        Actor.clearList();
        clearPathFlags();
        clearActors();
        readHeaderTables();
        loadLevelState(true);
        readActorState();
        energy = maxEnergy;
        initScriptOffsets();
        resetCamera();
        letterboxHeight = 0;
        letterboxTarget = 0;
        changeScreen(8);
    }

    // Level start: the camera jumps to the player, and the clouds and the drift are placed around
    // it.
    private static void resetCamera() {
        // Places the camera on the player at once, then scatters clouds and drift around the view.
        updateCamera(1);
        storeCameraBounds();
        resetClouds();
        for (int i = 0; i < 3; i++) {
            driftData[i * 4 + 2] = -1;
        }
        spawnDrift(true);
    }

    /**
     * Entry mapID+1 begins with two 16-bit values that overwrite mapWidth and
     * mapHeight. Callers copy them before the next call.
     */
    private static byte[] readTileMap(int mapID) throws Exception {
        byte[] result = readChunk(mapID);
        seekTo(mapID + 1);
        mapWidth = readShortIntel();
        mapHeight = readShortIntel();
        return result;
    }

    /**
     * Flag entries have no header of their own.
     */
    private static byte[] readFlagMap(int mapID) throws Exception {
        return readChunk(mapID);
    }

    /**
     * Loads the tile layers from the background file and the level file. flag true reads a level's
     * entries and its collision map; false reads the world map's entries for a map row.
     */
    private static void loadLevelMaps(int i, boolean flag) throws Exception {
        loadResource(mapFiles[i]);
        layer2Tiles = readTileMap(!flag ? 6 : 11);
        layer2Flags = readFlagMap(!flag ? 8 : 13);
        // Copied now because the next readTileMap call overwrites them.
        layer2Width = mapWidth;
        layer2Height = mapHeight;
        bgTiles = readTileMap(!flag ? 9 : 14);
        bgFlags = readFlagMap(!flag ? 11 : 16);
        bgWidth = mapWidth;
        bgHeight = mapHeight;
        closeStream();
        loadResource(levelFiles[i]);
        if (flag) {
            collisionMap = readTileMap(2);
        }
        layer1Tiles = readTileMap(flag ? 5 : 0);
        layer1Flags = readFlagMap(flag ? 7 : 2);
        layer1TilesB = readTileMap(flag ? 8 : 3);
        layer1FlagsB = readFlagMap(flag ? 10 : 5);
        // The dimensions from the last header read, layer1TilesB's entry, are scaled by 20, so 12 gives
        // 240.
        worldWidth = mapWidth * 20;
        worldHeight = mapHeight * 20;
        closeStream();
        if (flag) {
            for (int j = 0; j < collisionMap.length; j++) {
                if (collisionMap[j] == -1) {
                    collisionMap[j] = 0;
                }
            }
        }
        mapWriteTop = -1;
    }

    private static void clearLevelMaps() {
        layer2Tiles = null;
        layer2Flags = null;
        layer1Tiles = null;
        layer1Flags = null;
        layer1TilesB = null;
        layer1FlagsB = null;
        collisionMap = null;
        bgTiles = null;
        bgFlags = null;
    }

    /**
     * collisionMap is row-major, with mapWidth columns taken from the last header read.
     * Outside the map the result is 24, or 0 in level type 2. A row above the top but within the
     * width gives 0 in level type 3 and 24 otherwise.
     */
    public static int getCollisionTile(int i, int i1) {
        if (i >= 0 && i < mapWidth && i1 < mapHeight) {
            if (levelTypes[levelIndex] == 3) {
                if (i1 < 0) {
                    return 0;
                }
            } else if (i1 < 0) {
                return 24;
            }
            return collisionMap[i + i1 * mapWidth];
        }
        if (levelTypes[levelIndex] == 2) {
            return 0;
        }
        return 24;
    }

    /**
     * Writes outside the map are ignored.
     */
    public static void setCollisionTile(int i, int i1, int j) {
        if (i >= 0 && i1 >= 0 && i < mapWidth && i1 < mapHeight) {
            collisionMap[i + i1 * mapWidth] = (byte) j;
            return;
        }
    }

    /**
     * Reads 256 little-endian ints from entry 0 of "/25".
     */
    private static void loadSinTable() throws Exception {
        loadResource("/25");
        seekTo(0);
        sinTable = new int[256];
        for (int i = 0; i < 256; i++) {
            sinTable[i] = readIntIntel();
        }
        closeStream();
    }

    /**
     * Entry 0 of "/26" is big-endian through DataInputStream: a count, then per object a length
     * and that many ints.
     */
    private static void readCustomObjectsData() throws Exception {
        loadResource("/26");
        byte[] byte_data = readChunk(0);
        closeStream();
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byte_data);
        final DataInputStream d;
        final int count;
        customObjects = new int[count = (d = new DataInputStream(byteArrayInputStream)).readInt()][];
        for (int i = 0; i < customObjects.length; i++) {
            final int len;
            int k = len = d.readInt();
            customObjects[i] = new int[len];
            for (int o = 0; o < k; o++) {
                customObjects[i][o] = d.readInt();
            }
        }
    }

    /**
     * Integer distance approximation: larger * 1007 + smaller * 441, minus larger * 40 when larger
     * < 16 * smaller, divided by 1024 with rounding. 4 and 3 give 5351 - 160 = 5191, and (5191 +
     * 512) >> 10 = 5.
     */
    public static int hypotAccurate(int i, int j) {
        if (i < 0) {
            i = -i;
        }
        if (j < 0) {
            j = -j;
        }
        if (i < j) {
            final int k = i;
            i = j;
            j = k;
        }
        int dist = i * 1007 + j * 441;
        if (i < (j << 4)) {
            dist -= 40 * i;
        }
        return dist + 512 >> 10;
    }

    /**
     * Maps degrees onto 256 samples: 90 reads index 64, and -90 is moved to 270 first.
     */
    public static int lookupSin(int angle) {
        while (angle < 0){
            angle += 360;
        }
        return sinTable[(angle % 360) * 256 / 360];
    }

    /**
     * Cosine as the sine of 90 - angle.
     */
    public static int lookupCos(int angle) {
        return lookupSin(90 - angle);
    }

    /**
     * Returns m1 up to m2 - 1; randomRange(0, 7) gives 0 to 6. Equal bounds return m2.
     */
    public static int randomRange(int m1, int m2) {
        if (m2 != m1) {
            int l;
            if ((l = random.nextInt()) < 0) {
                l *= -1;
            }
            return m1 + l % (m2 - m1);
        } else {
            return m2;
        }
    }

    /**
     * Cheaper distance: a + b - min / 2 - min / 4 + min / 8 with shifts. 10 and 10 give 20 - 5 - 2
     * + 1 = 14; 3 and 4 give 6.
     */
    public static int hypotApprox(int p1, int p2){
        if (p1 != 0 || p2 != 0) {
            if (p1 < 0) {
                p1 = -p1;
            }
            if (p2 < 0) {
                p2 = -p2;
            }
            int p = p1 > p2 ? p2 : p1;
            return p1 + p2 - (p >> 1) - (p >> 2) + (p >> 3);
        } else {
            return 0;
        }
    }

    /**
     * Sprite data is entry idx of the open packed file.
     */
    private static Sprite loadSprite(int idx) throws Exception {
        final Sprite sprite;
        (sprite = new Sprite()).load(readChunk(idx), 0);
        return sprite;
    }

    /**
     * No bounds or null check: a page not loaded for this level returns null.
     */
    public static Sprite getSprite(final int spriteId) {
        return sprites[spriteId];
    }

    private static void loadText(int block) throws Exception {
        // The language file and the texts array size are chosen only on the first call. A null
        // GloftGLMH.languageCode selects "/22" with 13 slots.
        if (!textsLoaded) {
            if (GloftGLMH.languageCode != null) {
                if (GloftGLMH.languageCode.equalsIgnoreCase("SP")) {
                    languageFile = "/20";
                    texts = new String[11][];
                } else if (GloftGLMH.languageCode.equalsIgnoreCase("BR")) {
                    languageFile = "/21";
                    texts = new String[11][];
                } else if (GloftGLMH.languageCode.equalsIgnoreCase("EN")) {
                    languageFile = "/22";
                    texts = new String[13][];
                }
            } else {
                languageFile = "/22";
                texts = new String[13][];
            }
            textsLoaded = true;
        }
        loadResource(languageFile);
        byte[] data = readChunk(block);
        closeStream();
        parseStrings(block, data);
        // entry 32 holds the key name that replaces "#SK" in the listed texts
        final String s = texts[0][32];
        for (int i = 0; i < softKeyTextIds.length; i++) {
            final int index = softKeyTextIds[i];
            texts[0][index] = replaceText(texts[0][index], "#SK", s);
        }
        texts[0][32] = null;
    }

    /**
     * Frees the string block of that index.
     */
    private static void unloadText(int i) {
        clearStrings(i);
    }

    /**
     * Block data skips a 6-byte header, then a short count and that many UTF strings, each
     * upper-cased and trimmed. Read errors are dropped silently.
     */
    private static void parseStrings(final int block, final byte[] data) {
        if (data == null) {
            return;
        }
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
            final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
            dataInputStream.skip(6L);
            final short n = dataInputStream.readShort();
            texts[block] = new String[n];
            for (int i = 0; i < n; i++) {
                texts[block][i] = dataInputStream.readUTF().toUpperCase().trim();
            }
            dataInputStream.close();
            byteArrayInputStream.close();
        } catch (Exception ex) {
        }
    }

    private static void clearStrings(final int n) {
        texts[n] = null;
    }

    /**
     * Direct lookup by block and index, without checks.
     */
    static String getText(final int n, final int index) {
        return texts[n][index];
    }

    /**
     * Each writer stores little-endian and returns the offset after the value: writeShort of
     * 0x1234 at 10 stores 0x34, 0x12 and returns 12.
     */
    static int writeByte(final byte[] array, int i, final int n) {
        array[i++] = (byte) n;
        return i;
    }

    static int writeShort(final byte[] array, int i, final short n) {
        array[i++] = (byte) (n & 0xFF);
        array[i++] = (byte) (n >>> 8 & 0xFF);
        return i;
    }

    static int writeInt(final byte[] array, int i, final int n) {
        array[i++] = (byte) (n & 0xFF);
        array[i++] = (byte) (n >>> 8 & 0xFF);
        array[i++] = (byte) (n >>> 16 & 0xFF);
        array[i++] = (byte) (n >>> 24 & 0xFF);
        return i;
    }

    static byte readByteAt(final byte[] array, final int n) {
        return array[n];
    }

    /**
     * The result is sign-extended: bytes 0xFF, 0xFF read back as -1.
     */
    private static short readShortAt(final byte[] array, int i) {
        return (short) ((array[i++] & 0xFF) | (array[i] & 0xFF) << 8);
    }

    /**
     * Little-endian int from four bytes.
     */
    private static int readIntAt(final byte[] array, int n) {
        return (array[n++] & 0xFF) | (array[n++] & 0xFF) << 8 | (array[n++] & 0xFF) << 16 | (array[n] & 0xFF) << 24;
    }

    /**
     * Opens a packed file and reads its header: entry count, part count, the first entry of each
     * part, then part 0's offset table. The same name already open is kept as it is.
     */
    private static void loadResource(final String s) throws Exception {
        if (resourceName != null && s.compareTo(resourceName) == 0) {
            return;
        }
        if (resourceStream != null) {
            closeStream();
        }
        resourceName = s;
        resourceStream = openCompressedResource(resourceName);
        totalEntries = (short) readShortIntel();
        regionCount = (short) readShortIntel();
        regionStarts = new short[regionCount];
        for (int i = 0; i < regionCount; i++) {
            regionStarts[i] = (short) readShortIntel();
        }
        loadedRegion = 0;
        loadTable();
    }

    /**
     * The last part runs to totalEntries. With starts 0 and 40 and 60 entries, part 0 reads 41
     * offsets and part 1 reads 21.
     */
    private static void loadTable() throws Exception {
        int currentOffsetTableItems;
        if (loadedRegion == regionCount - 1) {
            currentOffsetTableItems = totalEntries - regionStarts[loadedRegion];
        } else {
            currentOffsetTableItems = regionStarts[loadedRegion + 1] - regionStarts[loadedRegion];
        }
        entryOffsets = new int[currentOffsetTableItems + 1];
        for (int i = 0; i < currentOffsetTableItems + 1; i++) {
            entryOffsets[i] = readIntIntel();
        }
    }

    /**
     * Closes the open part and resets streamPos to 0.
     */
    private static void closeStream() throws Exception {
        if (resourceStream != null) {
            resourceStream.close();
            resourceStream = null;
        }
        streamPos = 0;
    }

    // Positions the stream at the given entry (switching to the split file "name.N" that holds it)
    // and returns the entry's size.
    private static int seekTo(int wantedPos) throws Exception {
        // The part is the last one whose first entry is not above wantedPos. With starts 0 and 40,
        // entry 45 is entry 5 of part 1, read from "name.1".
        int currentRegion;
        for (currentRegion = regionCount - 1; currentRegion >= 0 && regionStarts[currentRegion] > wantedPos; --currentRegion) {
        }
        int entry;
        if (loadedRegion != currentRegion) {
            loadedRegion = currentRegion;
            closeStream();
            if (loadedRegion == 0) {
                resourceStream = openCompressedResource(resourceName);
                // Region 0 begins with the header. Reading past it reaches the offset table and
                // keeps streamPos counting from the file start.
                readShortIntel();
                readShortIntel();
                for (int i = 0; i < regionCount; ++i) {
                    readShortIntel();
                }
            } else {
                resourceStream = openCompressedResource(resourceName + "." + loadedRegion);
            }
            loadTable();
        } else if (resourceStream == null) {
            if (loadedRegion == 0) {
                resourceStream = openCompressedResource(resourceName);
            } else {
                resourceStream = openCompressedResource(resourceName + "." + loadedRegion);
            }
        }
        entry = wantedPos - regionStarts[loadedRegion];
        final int entryOffset = entryOffsets[entry];
        // Each entry begins with one byte that is skipped below, hence the -1. Offsets 100 and 150
        // give 49 data bytes. Equal offsets give -1, which readChunk turns into null.
        final int resourceSize = entryOffsets[entry + 1] - entryOffsets[entry] - 1;
        seekToOffset(entryOffset);
        readByte();
        return resourceSize;
    }

    /**
     * An empty entry returns null.
     */
    private static byte[] readChunk(int id) throws Exception {
        int resourceSize;
        if ((resourceSize = seekTo(id)) < 0) {
            return null;
        }
        final byte[] array;
        readFully(array = new byte[resourceSize], 0, array.length);
        return array;
    }

    /**
     * Moving forward skips the difference; moving back reopens the part and skips from its start,
     * because the stream cannot rewind.
     */
    private static void seekToOffset(int wantedPos) throws Exception {
        if (streamPos == wantedPos) {
            return;
        }
        if (streamPos > wantedPos) {
            closeStream();
            if (loadedRegion == 0) {
                resourceStream = openCompressedResource(resourceName);
            } else {
                resourceStream = openCompressedResource(resourceName + "." + loadedRegion);
            }
        } else {
            wantedPos -= streamPos;
        }
        skipBytes(wantedPos);
    }

    /**
     * Skips by reading into the 256-byte scratch array, so streamPos stays in step.
     */
    private static void skipBytes(int count) throws Exception {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        while (count > 256) {
            readFully(skipBuffer, 0, 256);
            count -= 256;
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    /**
     * streamPos advances only when a byte was read. At end of stream -1 is returned.
     */
    private static int readByte() throws Exception {
        final int read = resourceStream.read();
        if (read >= 0) {
            ++streamPos;
        }
        return read;
    }

    /**
     * Little-endian 16-bit value from two reads.
     */
    private static int readShortIntel() throws Exception {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8;
    }

    /**
     * Little-endian 32-bit value from four reads.
     */
    private static int readIntIntel() throws Exception {
        return readByte() & 0xFF | (readByte() & 0xFF) << 8 | ((readByte() & 0xFF) << 16 | (readByte() & 0xFF) << 24);
    }

    /**
     * Reads until len bytes have arrived, however many calls that takes.
     */
    private static int readFully(final byte[] b, int off, int len) throws Exception {
        int readNow;
        int total = (readNow = 0);
        for (int pos = off, remaining = len; total < len; total += readNow) {
            readNow = resourceStream.read(b, pos, remaining);
            remaining -= readNow;
            pos += readNow;
        }
        // streamPos must stay the absolute offset, because seekToOffset depends on it.
        streamPos += len;
        return len;
    }

    /**
     * Past the end of input the decoder reads 255 bytes instead of failing.
     */
    private static int readRangeCoderByte() {
        if (rcInputPos == rcInputEnd) {
            return 255;
        }
        return rcInput[rcInputPos++] & 0xFF;
    }

    /**
     * The range starts at the full 32 bits and the code takes the first five input bytes.
     */
    private static void initRangeDecoder(final byte[] input, final int length) {
        rcInput = input;
        rcInputEnd = length;
        rcInputPos = 0;
        rcCode = 0L;
        rcRange = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rcCode = rcCode << 8 | readRangeCoderByte();
        }
    }

    // Range decoder: decodes one bit with the adaptive probability at index n.
    private static int decodeBit(final int n) {
        // The bound splits the range by the 11-bit probability. A 0 bit raises the probability by
        // a 1/32 step toward 2048 and a 1 bit lowers it. The range is renormalised with a new byte
        // whenever it drops below 2^24.
        final long bound = (rcRange >> 11) * lzmaProbs[n];
        if (rcCode < bound) {
            rcRange = bound;
            final int delta = 2048 - lzmaProbs[n];
            lzmaProbs[n] += delta >> 5;
            if (rcRange < 16777216L) {
                rcCode = (rcCode << 8 | readRangeCoderByte());
                rcRange <<= 8;
            }
            return 0;
        }
        rcRange -= bound;
        rcCode -= bound;
        lzmaProbs[n] -= lzmaProbs[n] >> 5;
        if (rcRange < 16777216L) {
            rcCode = (rcCode << 8 | readRangeCoderByte());
            rcRange <<= 8;
        }
        return 1;
    }

    /**
     * Decodes a literal after a match, guided by the byte at the match distance. Each bit uses the
     * context of the match bit until the two differ, and the rest decode as a plain literal.
     */
    private static int literal(final int n, byte matchByte) {
        int symbol = 1;
        do {
            final int matchBit = matchByte >> 7 & 0x1;
            matchByte <<= 1;
            final int bit = decodeBit(n + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1 | bit);
            if (matchBit != bit) {
                while (symbol < 256) {
                    symbol = (symbol << 1 | decodeBit(n + symbol));
                }
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    /**
     * Eight bits through a 256-leaf tree; the result is the byte plus 256, which callers mask.
     */
    private static int decodeLiteral(final int n) {
        int symbol = 1;
        while (symbol < 256) {
            symbol = (symbol << 1 | decodeBit(n + symbol));
        }
        return symbol;
    }

    /**
     * numBits bits from most significant down; the returned value has the leading 1 removed.
     */
    private static int decodeBitTree(final int n, final int numBits) {
        int symbol = 1;
        for (int i = numBits; i > 0; --i) {
            symbol = (symbol << 1) + decodeBit(n + symbol);
        }
        return symbol - (1 << numBits);
    }

    /**
     * Length codes: 0 to 7 and 8 to 15 from small trees per position state, and 16 to 271 from an
     * 8-bit tree.
     */
    private static int decodeLength(final int n, final int posState) {
        if (decodeBit(n + 0) == 0) {
            return decodeBitTree(n + 2 + (posState << 3), 3);
        }
        if (decodeBit(n + 1) == 0) {
            return 8 + decodeBitTree(n + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(n + 258, 8);
    }

    /**
     * Bits least significant first, for the low bits of distances.
     */
    private static int decodeReverseBitTree(final int n, final int numBits) {
        int index = 1;
        int symbol = 0;
        for (int i = 0; i < numBits; ++i) {
            final int bit;
            index = (index << 1) + (bit = decodeBit(n + index));
            symbol |= bit << i;
        }
        return symbol;
    }

    /**
     * Bits coded at even odds with no probability, for the middle bits of large distances.
     */
    private static int decodeDirectBits(final int numBits) {
        long range = rcRange;
        long code = rcCode;
        int result = 0;
        for (int i = numBits; i > 0; --i) {
            range >>= 1;
            result <<= 1;
            if (code >= range) {
                code -= range;
                result |= 1;
            }
            if (range < 16777216L) {
                range <<= 8;
                code = (code << 8 | readRangeCoderByte());
            }
        }
        rcRange = range;
        rcCode = code;
        return result;
    }

    // LZMA decoder: unpacks the compressed data into lzmaOutput.
    private static void lzmaDecode(final int bufferSize, final int lc, final int lp, final int pb, final byte[] array, final int outSize) {
        final int length = array.length;
        final int probCount = 1846 + (768 << lc + lp);
        final short[] probs = lzmaProbs;
        int state = 0;
        int prevWasMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        final int posMask = (1 << pb) - 1;
        final int literalPosMask = (1 << lp) - 1;
        if (bufferSize < probCount * 2) {
            return;
        }
        for (int i = 0; i < probCount; ++i) {
            probs[i] = 1024;
        }
        initRangeDecoder(array, length);
        while (outPos < outSize) {
            final int posState = outPos & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                final int literalIndex = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
                if (state < 4) {
                    state = 0;
                }
                else if (state < 10) {
                    state -= 3;
                }
                else {
                    state -= 6;
                }
                if (prevWasMatch != 0) {
                    prevByte = literal(literalIndex, lzmaOutput[outPos - rep0]) & 0xFF;
                    prevWasMatch = 0;
                }
                else {
                    prevByte = decodeLiteral(literalIndex) & 0xFF;
                }
                lzmaOutput[outPos++] = (byte) prevByte;
                continue;
            }
            prevWasMatch = 1;
            int len;
            if (decodeBit(192 + state) == 1) {
                if (decodeBit(204 + state) == 0) {
                    if (decodeBit(240 + (state << 4) + posState) == 0) {
                        state = state < 7 ? 9 : 11;
                        prevByte = lzmaOutput[outPos - rep0] & 0xFF;
                        lzmaOutput[outPos++] = (byte) prevByte;
                        continue;
                    }
                }
                else {
                    int distance;
                    if (decodeBit(216 + state) == 0) {
                        distance = rep1;
                    }
                    else {
                        if (decodeBit(228 + state) == 0) {
                            distance = rep2;
                        }
                        else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                state = state < 7 ? 8 : 11;
            }
            else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                state = state < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int posSlot;
                if ((posSlot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    final int numDirectBits = (posSlot >> 1) - 1;
                    final int base = (2 | posSlot & 1) << numDirectBits;
                    if (posSlot < 14) {
                        rep0 = base + decodeReverseBitTree(688 + base - posSlot - 1, numDirectBits);
                    }
                    else {
                        rep0 = base + (decodeDirectBits(numDirectBits - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                }
                else {
                    rep0 = posSlot;
                }
                rep0++;
            }
            len += 2;
            do {
                prevByte = lzmaOutput[outPos - rep0] & 0xFF;
                lzmaOutput[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    // Reads the 13-byte LZMA header (properties and unpacked size) and decodes the rest.
    private static void lzmaUnpack(final byte[] array) throws Exception {
        final byte[] header = new byte[13];
        final byte[] body = new byte[array.length - 13];
        System.arraycopy(array, 0, header, 0, 13);
        System.arraycopy(array, 13, body, 0, body.length);
        final int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = (header[i] & 0xFF);
        }
        int outSize = 0;
        for (int j = 0; j < 4; j++) {
            outSize += (header[j + 5] & 0xFF) << (j << 3);
        }
        int properties = props[0];
        int pb = 0;
        while (properties >= 45) {
            properties -= 45;
            ++pb;
        }
        int lp = 0;
        while (properties >= 9) {
            properties -= 9;
            ++lp;
        }
        final int lc = properties;
        final int probCount = 1846 + (768 << lc + lp);
        lzmaOutput = new byte[outSize];
        lzmaProbs = new short[probCount];
        lzmaDecode(probCount * 2, lc, lp, pb, body, outSize);
        // Only lzmaOutput is kept. The probabilities and the input reference are dropped.
        lzmaProbs = null;
        rcInput = null;
    }

    private static InputStream openCompressedResource(final String s) {
        try {
            final InputStream resourceAsStream = s.getClass().getResourceAsStream(BootController.resolvePath(s));
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte[] array = new byte[dataInputStream.readInt()];
            dataInputStream.readFully(array);
            dataInputStream.close();
            lzmaUnpack(array);
            final InputStream byteArrayInputStream = new ByteArrayInputStream(lzmaOutput);
            lzmaOutput = null;
            return byteArrayInputStream;
        } catch (Exception ex) {
            return null;
        }
    }

    private static void drawMenuScreen() {
        checkCheatSequence();
        setClipRect(0, 0, 240, 320);
        if (backgroundImage == null) {
            loadLevelImage(0, true);
        }
        drawImage(backgroundImage, 0, 0, 0);
        if (cheatDone) {
            font.colorIndex = 0;
            font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        if (cheatDone) {
            graphics.setColor(0xffffff);
            graphics.drawString("level :" + levelIndex, 0, 10, 0);
            if (isKeyPressed(1)) {
                levelIndex++;
            }
            if (levelIndex > 10) {
                levelIndex = 0;
            }
            if (isKeyPressed(2048)) {
                backgroundImage = null;
                changeScreen(9);
            }
        }
        font.colorIndex = 0;
        drawSelectedItem(currentMenu, 120, 245);
        font.colorIndex = 0;
        if (confirmOpen) {
            drawPopup();
        } else {
            moveSelection(menuItems[currentMenu].length, true);
        }
        handleMenuInput(currentMenu);
    }

    private static String getItemLabel(int menu, int item) {
        return getText(languageIndex, menuItems[menu][item]);
    }

    private static void drawMenuItems(int menu, int x, int y) {
        int row = 0;
        for (int item = 0; item < menuItems[menu].length; item++) {
            if (menu == 1 && menuItems[menu][item] == 3) {
                font.colorIndex = menuCursor == item ? 2 : 4;
            }
            int itemX = x;
            String label = getItemLabel(menu, item);
            if (menu == 1) {
                font.colorIndex = menuCursor == item ? 2 : 5;
            } else {
                font.colorIndex = menuCursor == item ? 4 : 5;
            }
            if (menuItems[menu][item] == 8) {
                font.drawString(graphics, label + ": " + (musicReady ? getText(languageIndex, 25) : getText(languageIndex, 26)), itemX, 35 * row + y, 3);
            } else {
                font.drawString(graphics, label, itemX, 35 * row + y, 3);
            }
            if (menuCursor == item && menu == 1) {
                sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(animFrame, 1), 50, 78 + item * 35, 0, 0, 0);
                sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(animFrame, 1), 190, 78 + item * 35, 1, 0, 0);
            }
            row++;
        }
        animFrame++;
        showMessage(menu == 1 ? getText(languageIndex, 20) : "", getText(languageIndex, 23));
    }

    private static void drawSelectedItem(int menu, int x, int y) {
        setDrawColor(0);
        fillRect(0, 300, 240, 20);
        String label = getItemLabel(menu, menuCursor);
        if (menuItems[menu][menuCursor] == 8) {
            label = label + ": " + (musicReady ? getText(languageIndex, 25) : getText(languageIndex, 26));
        }
        font.colorIndex = 0;
        if (menuItems[menu][menuCursor] == 8) {
            font.colorIndex = 6;
            Countdown.drawLock(graphics, x + 60, y - 10, 240, 320);
        } else if (menuItems[menu][menuCursor] == 3) {
            font.colorIndex = 2;
        } else {
            font.colorIndex = 0;
        }
        font.drawString(graphics, label, x, y, 3);
        int half = font.stringWidth(label) / 2;
        sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(animFrame, 1), 120 + half + 16, 242, 0, 0, 0);
        sprites[33].drawAnimFrame(graphics, 1, getFrameIndex(animFrame, 1), 120 - half - 16, 242, 1, 0, 0);
        if (bonusCount > 0) {
            sprites[17].colorIndex = 2;
            applyClip(0, 0, 240, 320);
            sprites[17].drawAnimFrame(graphics, 26, animFrame % 7, cursorLeft ? 120 - half - 16 : 120 + half + 16, 242, 0, 0, 0);
            bonusCount--;
        }
        animFrame++;
        canContinue = true;
        showMessage(menu == 1 ? getText(languageIndex, 20) : "", getText(languageIndex, 23));
        canContinue = false;
    }

    private static void moveSelection(int count, boolean bonus) {
        if (count <= 0) {
            return;
        }
        if (isKeyPressed(bonus ? 4112 : 16388)) {
            playSoundOnce(-1);
            menuCursor += count - 1;
            menuCursor %= count;
            if ((currentMenu == 0 || currentMenu == 2) && bonus) {
                bonusCount = 7;
                cursorLeft = true;
                animFrame = 0;
                return;
            }
        } else if (isKeyPressed(bonus ? 8256 : 33024)) {
            if (bonus) {
                bonusCount = 7;
                cursorLeft = false;
                animFrame = 0;
            }
            playSoundOnce(-1);
            menuCursor++;
            menuCursor %= count;
        }
    }

    private static void loadScripts(byte[] data) {
        int pos = 0;
        pos++;
        short count;
        actionScripts = new byte[(count = data[0])][][];
        actionIds = new short[count];
        scriptPositions = new int[count][];
        for (int actionIdx = 0; actionIdx < count; actionIdx++) {
            int actionId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
            actionIds[actionIdx] = (short) actionId;
            pos += 2;
            byte scriptCount = data[pos++];
            pos++;
            pos++;
            actionScripts[actionIdx] = new byte[scriptCount][];
            scriptPositions[actionIdx] = new int[scriptCount];
            for (int scriptIdx = 0; scriptIdx < scriptCount; scriptIdx++) {
                int scriptStart = pos;
                byte scriptType = data[pos++];
                pos++;
                switch (scriptType) {
                    case 2:
                        pos += 2;
                        break;
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                short opCount = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                int opsStart = pos;
                for (int op = 0; op < opCount; op++) {
                    pos += 2;
                    byte argCount = data[pos++];
                    for (int arg = 0; arg < argCount; arg++) {
                        byte opcode = data[pos++];
                        if (opcode >= 100) {
                            pos += getBranchOffset(opcode);
                            continue;
                        }
                        switch (opcode) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41:
                                pos += 2;
                                pos += 2;
                                break;
                            case 34:
                            case 35:
                            case 36:
                                pos += 2 + (((opcode - 34) % 3 + 1) << 1);
                                break;
                            case 37:
                            case 38:
                            case 39:
                                pos += ((opcode - 34) % 3 + 1) << 1;
                                break;
                            case 22:
                            case 32:
                            case 42:
                                pos++;
                                break;
                            case 23:
                            case 24:
                            case 43:
                            case 44:
                                pos += 4;
                                break;
                            default:
                                break;
                        }
                    }
                }
                int length = pos - scriptStart;
                // the two extra bytes keep the offset of the first op, used to rewind the script
                byte[] slot = new byte[length + 2];
                slot[length] = (byte) ((opsStart - scriptStart) & 0xff);
                slot[length + 1] = (byte) (((opsStart - scriptStart) >> 8) & 0xff);
                actionScripts[actionIdx][scriptIdx] = slot;
                scriptPositions[actionIdx][scriptIdx] = opsStart - scriptStart;
                System.arraycopy(data, scriptStart, actionScripts[actionIdx][scriptIdx], 0, length);
            }
        }
        actionTimers = new short[count];
        initScriptOffsets();
    }

    private static void initScriptOffsets() {
        actionsBlocked = false;
        for (int i = 0; i < actionTimers.length; i++) {
            actionTimers[i] = -1;
        }
        for (int i = 0; i < actionIds.length; i++) {
            byte[][] scripts = actionScripts[i];
            for (int j = 0; j < scripts.length; j++) {
                byte[] script = scripts[j];
                scriptPositions[i][j] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] << 8) & 0xff);
            }
        }
    }

    private static void releaseScripts() {
        actionScripts = null;
        actionIds = null;
        actionTimers = null;
        scriptPositions = null;
    }

    public static void startScript(int index) {
        gameplayRunning = false;
        scriptCamera = true;
        actionTimers[index] = 0;
        letterboxTarget = 35;
        clearKeys();
        Actor.waitTimer = 0;
        Actor.setFocus(boss);
    }

    public static void clearActionTimer(int index) {
        actionTimers[index] = 0;
    }

    public static void suspendAction(int index) {
        actionTimers[index] = -2;
        byte[][] scripts = actionScripts[index];
        for (int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
            byte[] script = scripts[scriptIdx];
            scriptPositions[index][scriptIdx] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] << 8) & 0xff);
        }
    }

    private static void resumeAction(int index) {
        actionTimers[index] = 0;
        byte[][] scripts = actionScripts[index];
        for (int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
            byte[] script = scripts[scriptIdx];
            scriptPositions[index][scriptIdx] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] << 8) & 0xff);
        }
    }

    /**
     * Ends an action: timer -2, scroll reset except on screen 15, and endEvent unless the scene is
     * 17 or 18.
     */
    private static void finishAction(int index) {
        gameplayRunning = true;
        scriptCamera = false;
        actionTimers[index] = -2;
        if (screenId != 15) {
            letterboxTarget = 0;
        }
        // pendingCameraMode is set only for actions outside the active list.
        if (!isActive(index)) {
            pendingCameraMode = 1;
        }
        if (levelIndex != 9 && levelIndex != 4 && levelIndex != 1) {
            easeToTarget = 1;
        }
        skipAllowed = true;
        wipeActive = false;
        wipeStage = -1;
        clearCineActors();
        if (currentEvent != 17 && currentEvent != 18) {
            endEvent();
        }
    }

    public static int indexOfActionId(int id) {
        for (int i = 0; i < actionIds.length; i++) {
            if (actionIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * actionsBlocked pauses every action outside the active list. The 131072 key lifts it only once
     * skipAllowed is set.
     */
    private static void updateInactiveActions() {
        if (isKeyPressed(131072) && skipAllowed) {
            flushActions = true;
            actionsBlocked = false;
            clearKeys();
        }
        if (actionsBlocked) {
            return;
        }
        for (int i = 0; i < actionIds.length; i++) {
            boolean found = false;
            for (int j = 0; j < activeCount; j++) {
                if (i == activeIds[j]) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                runScript(i, 1);
            }
        }
    }

    private static void updateActiveActions() {
        for (int i = 0; i < activeCount; i++) {
            runScript(activeIds[i], activeStates[i]);
        }
    }

    private static boolean isActive(int index) {
        boolean found = false;
        for (int i = 0; i < activeCount; i++) {
            if (index == activeIds[i]) {
                found = true;
                break;
            }
        }
        return found;
    }

    public static boolean hasPendingActions() {
        if (actionTimers == null) {
            return false;
        }
        for (int i = 0; i < actionTimers.length; i++) {
            if (actionTimers[i] >= 0) {
                boolean found = false;
                for (int j = 0; j < activeCount; j++) {
                    if (i == activeIds[j]) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void runScript(int index, int mode) {
        Actor target = null;
        if (actionTimers[index] >= 0) {
            if (Actor.slowMode) {
                Actor.slowCounter++;
                if (arrowActive && anyKeyPressed()) {
                    if (!arrowDone && player.linked != null) {
                        if (isKeyPressed(hitMasks[arrowFrame])) {
                            arrowDone = true;
                        }
                        unregisterActor(player.linked);
                        player.linked = null;
                    }
                    Actor.clearTemp();
                }
                if ((Actor.slowCounter + 1) % Actor.slowDivisor != 1) {
                    return;
                }
            }
            byte scriptType;
            int allDone = 1;
            byte cmdCount;
            byte cmd;
            byte[][] scripts = actionScripts[index];
            short tick = actionTimers[index]++;
            for (int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
                Actor actor = null;
                byte[] script = scripts[scriptIdx];
                if (scriptPositions[index][scriptIdx] < script.length - 2) {
                    short endTick;
                    short startTick;
                    switch (scriptType = script[0]) {
                        case 2: {
                            int actorId;
                            actor = findActorById(actorId = (script[2] & 0xff) + ((script[3] & 0xff) << 8));
                            break;
                        }
                        case 3: {
                            short spawnX;
                            int actorId;
                            if ((actor = findCineActorById(actorId = ((spawnX = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8))) << 16) + (index << 8) + scriptIdx)) == null) {
                                player.spawn(-2, spawnX, 0, 0, 0, 200, false);
                                (actor = Actor.tempActor).id = actorId;
                                actor.enabled = false;
                                actor.flags &= -2;
                                addCineActor(actor);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    int pos = scriptPositions[index][scriptIdx];
                    int targetX = 0;
                    int targetY = 0;
                    int argCount = 0;
                    int argValue = 0;
                    endTick = -1;
                    startTick = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                    pos += 2;
                    cmdCount = script[pos++];
                    for (int cmdIdx = 0; cmdIdx < cmdCount; cmdIdx++) {
                        if ((cmd = script[pos++]) >= 100) {
                            pos += executeOp(cmd, script, pos, tick, startTick, actor);
                            continue;
                        }
                        switch (cmd) {
                            case 11:
                            case 12:
                            case 21:
                            case 31:
                            case 41: {
                                short x = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                pos += 2;
                                short y = (short) ((script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8));
                                pos += 2;
                                if (tick <= startTick) {
                                    targetX = x;
                                    targetY = y;
                                    if (cmd == 12) {
                                        targetX -= 120;
                                        targetY -= 160;
                                    }
                                    // Targets from 11 and 12 are held inside 0 to worldWidth -
                                    // 240 across and 0 to worldHeight - 320 down.
                                    if (cmd == 11 || cmd == 12) {
                                        if (targetX < 0) {
                                            targetX = 0;
                                        } else if (targetX > worldWidth - 240) {
                                            targetX = worldWidth - 240;
                                        }
                                        if (targetY < 0) {
                                            targetY = 0;
                                        } else if (targetY > worldHeight - 320) {
                                            targetY = worldHeight - 320;
                                        }
                                    }
                                    endTick = startTick;
                                }
                                if (scriptType == 3 && tick == 0 && startTick == 0) {
                                    actor.posX = x;
                                    actor.posY = y;
                                    continue;
                                }
                                continue;
                            }
                            case 34:
                            case 35:
                            case 36:
                                int targetId = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                pos += 2;
                                target = findActorById(targetId);
                            // fallthrough
                            case 37:
                            case 38:
                            case 39:
                                argCount = (cmd - 34) % 3 + 1;
                                argValue = -1;
                                if (argCount >= 1) {
                                    argValue = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8);
                                    pos += 2;
                                }
                                if (argCount >= 2) {
                                    pos += 2;
                                }
                                if (argCount >= 3) {
                                    pos += 2;
                                }
                                if (target != null) {
                                    target = null;
                                } else if (startTick == tick) {
                                    applyEffect(argValue, argCount);
                                }
                                continue;
                            case 22:
                            case 32:
                            case 42:
                                if (startTick <= tick) {
                                    int frame;
                                    if ((frame = script[pos]) < 0) {
                                        frame += 256;
                                    }
                                    actor.setFrame(frame);
                                }
                                pos++;
                                continue;
                            case 23:
                            case 43:
                                if (startTick <= tick) {
                                    int flags;
                                    if (((flags = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24)) & 1) != 0) {
                                        flags |= 0x10000;
                                    }
                                    actor.flags |= flags >> 16;
                                    actor.enabled = (actor.flags & 1) != 0;
                                }
                                pos += 4;
                                continue;
                            case 24:
                            case 44:
                                if (startTick <= tick) {
                                    int flags;
                                    if (((flags = (script[pos] & 0xff) + ((script[pos + 1] & 0xff) << 8) + ((script[pos + 2] & 0xff) << 16) + ((script[pos + 3] & 0xff) << 24)) & 1) != 0) {
                                        flags |= 0x10000;
                                    }
                                    actor.flags &= ~(flags >> 16);
                                }
                                actor.enabled = (actor.flags & 1) != 0;
                                pos += 4;
                                continue;
                            default:
                                continue;
                        }
                    }
                    if (startTick == tick) {
                        scriptPositions[index][scriptIdx] = pos;
                    } else if (startTick < tick) {
                        scriptPositions[index][scriptIdx] = pos;
                    }
                    if (scriptPositions[index][scriptIdx] < script.length - 2) {
                        allDone = 0;
                    } else if (scriptType == 3) {
                        unregisterActor(actor);
                    }
                    if (endTick >= 0) {
                        if (scriptType == 1) {
                            cameraX += (targetX - cameraX) / (endTick - tick + 1);
                            cameraY += (targetY - cameraY) / (endTick - tick + 1);
                            storeCameraBounds();
                        } else {
                            actor.posX += (targetX - actor.posX) / (endTick - tick + 1);
                            actor.posY += (targetY - actor.posY) / (endTick - tick + 1);
                            actor.animate();
                            if (actor.typeId == 8 && actor.linked != null) {
                                actor.linked.linkX = actor.posX + 0;
                                actor.linked.linkY = actor.posY + 0;
                                actor.linked.posX = actor.posX;
                                actor.linked.posY = actor.posY;
                            }
                        }
                    }
                }
            }
            if (allDone != 0 || forceFinishAction) {
                forceFinishAction = false;
                // Mode 0 loops the action by rewinding it to tick 0. Mode 1 ends it through
                // finishAction. forceFinishAction forces this point at once, even when scripts remain.
                if (mode == 0) {
                    resumeAction(index);
                    return;
                }
                finishAction(index);
                if (arrowActive) {
                    arrowActive = false;
                    skipAllowed = false;
                    Actor.clearTemp();
                    unregisterActor(player.linked);
                    player.linked = null;
                    // A matched press starts the action with id arrowTargetX and takes a fifth of
                    // the boss hp (100 becomes 80). A miss starts arrowTargetY and cuts energy
                    // by a third (60 becomes 40). Boss hp at 0 or below is set back to 1.
                    if (arrowDone) {
                        startScript(indexOfActionId(arrowTargetX));
                        Actor.boss.hitPoints -= Actor.boss.hitPoints / 5;
                        if (Actor.boss.hitPoints <= 0) {
                            Actor.boss.hitPoints = 1;
                            return;
                        }
                    } else {
                        startScript(indexOfActionId(arrowTargetY));
                        BootCanvas.energy -= BootCanvas.energy / 3;
                    }
                }
            }
        }
    }

    private static void applyEffect(int value, int count) {
        if (count == 1) {
            return;
        }
        if (count == 2) {
            switch (value) {
                case 0:
                    letterboxHeight = 160;
                    letterboxTarget = 35;
                    return;
                case 1:
                    letterboxTarget = 35;
                    return;
                case 2:
                    letterboxTarget = 0;
                    return;
                case 3:
                    changeScreen(15);
                    break;
                default:
                    break;
            }
        }
    }

    private static int getBranchOffset(int opcode) {
        return gotoOffsets[opcode - 100];
    }

    // Runs one script opcode when stage matches target; returns the offset to the next opcode.
    private static int executeOp(int opcode, byte[] data, int ip, int stage, int target, Actor actor) {
        int next = getBranchOffset(opcode);
        if (stage != target) return next;
        switch (opcode) {
            case 100:
                short aid = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                short y = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                short x = (short)((data[ip++] & 0xFF) + ((data[ip] & 0xFF) << 8));
                Actor t = findActorById(aid);
                t.moveTo(y, x);
                break;
            case 106:
                int i = data[ip++] & 0xFF;
                if (actor.isActive()) actor.setState(i);
                else actor.pendingState = i;
                break;
            case 101:
                short o = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                forceFinishAction = true;
                startScript(indexOfActionId(o));
                break;
            case 102:
                short id = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                byte ch = data[ip++];
                if (ch == 0) ch = -1;
                startSound(id, ch);
                break;
            case 103:
                stopSound();
                break;
            case 105:
                int b = data[ip++] & 0xFF;
                if (b == 0) Actor.stopEffects();
                else Actor.startEffects(b, 0);
                break;
            case 104:
                short s = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                shakeVertically(s);
                break;
            case 107:
                int mask = (data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8)
                        + ((data[ip++] & 0xFF) << 16) + ((data[ip++] & 0xFF) << 24);
                actor.flags |= mask;
                // highlightMode is set only when the mask is exactly 4096. A mask that has 4096 plus
                // other bits sets the flags but leaves highlightMode alone.
                if (mask == 4096) {
                    highlightMode = true;
                }
                break;
            case 108:
                mask = (data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8)
                        + ((data[ip++] & 0xFF) << 16) + ((data[ip++] & 0xFF) << 24);
                actor.flags &= ~mask;
                break;
            case 109:
                actor.effect.visible = true;
                actor.effect.alpha = 0x88;
                break;
            case 110:
                actor.effect.visible = false;
                break;
            case 112:
                int prio;
                if ((prio = data[ip++] & 0xFF) == 0xFF)
                    actor.effect.stop();
                else
                    actor.effect.start(prio, 10);
                break;
            case 111:
            case 116:
                int dialogId = data[ip++] & 0xFF;
                int lang = data[ip++] & 0xFF;
                int unit = data[ip++] & 0xFF;
                int have = data[ip++] & 0xFF;
                int dx, dy;
                if (opcode == 111) {
                    dx = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                    dy = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                } else {
                    actor.updateBounds();
                    dx = actor.posX;
                    dy = actor.bounds[1];
                }
                if (dialogText == null) {
                    dialogText = BootCanvas.getText(dialogId, lang);
                    speakerName = BootCanvas.getText(languageIndex, unit + 99);
                    panelFrame = 0;
                    currentUnit = unit;
                    hasIcon = have;
                    boolean flag = currentUnit != -1 && currentUnit <= 2;
                    font.colorIndex = 5;
                    String s2 = '}' + dialogText;
                    textLinesLeft = font.setText(s2, flag ? 175 : 180);
                    textFirstLine = 0;
                    BootCanvas.panelStartX = dx - BootCanvas.cameraX;
                    BootCanvas.panelStartY = dy - BootCanvas.cameraY;
                    BootCanvas.startEvent(5);
                }
                break;
            case 113:
                unregisterActor(actor);
                break;
            case 114:
                BootCanvas.arrowFrame = randomRange(0,5);
                BootCanvas.player.showAt(BootCanvas.arrowFrames[BootCanvas.arrowFrame], BootCanvas.cameraX + 120, BootCanvas.cameraY + 160);
                BootCanvas.arrowTargetX = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                BootCanvas.arrowTargetY = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                BootCanvas.arrowActive = true;
                BootCanvas.arrowDone = false;
                break;
            case 115:
                BootCanvas.skipAllowed = false;
                break;
            case 117:
                BootCanvas.wipeActive = true;
                BootCanvas.wipeStage = data[ip++] & 0xFF;
                BootCanvas.eventX = actor.posX;
                BootCanvas.eventY = actor.posY;
                BootCanvas.eventFrame = 0;
                BootCanvas.wipeParam = data[ip++] & 0xFF;
                break;
            case 119:
                startEvent(17);
                Sprite.enabled = false;
                break;
            case 121:
                startEvent(18);
                break;
            case 120:
                actor.aiMode = data[ip++] & 0xFF;
                break;
        }

        return next;
    }

    public static void saveRecord(boolean write) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("/dvseed.sav", true);
            if (store.getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }

                store.addRecord(BootCanvas.bufferData, 0, bufferSize);
            } else if (write) {
                store.setRecord(1, BootCanvas.bufferData, 0, bufferSize);
            } else {
                store.getRecord(1, BootCanvas.bufferData, 0);
                BootCanvas.saveLoaded = true;
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.toString();
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception closeExc) {
                // The store could not be closed
            }
        }
    }

    private static void drawSplash() {
        setClipRect(0, 0, 240, 320);
        if (backgroundImage == null) BootCanvas.loadLevelImage(0, true);
        drawImage(backgroundImage, 0, 0, 0);
        font.colorIndex = 0;

        // The prompt blinks: it is drawn when screenTick % 10 is 6 to 9, which is 4 ticks out of
        // every 10.
        if (screenTick % 10 > 5) {
            font.drawString(graphics, BootCanvas.getText(languageIndex, 12), 120, 300, 17);
        }

        if (anyKeyPressed()) {
            changeScreen(2);
            menuCursor = 1;
        }
    }

    // Maps a key code to its bit in the key masks.
    private static int keyToMask(int key) {
        switch (key) {
            case -7:
                return 131072;
            case -6:
                return 262144;
            case -5:
                return 65536;
            case -4:
                return 8192;
            case -3:
                return 4096;
            case -2:
                return 32768;
            case -1:
                return 16384;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    private static boolean checkCheatSequence() {
        if (isKeyPressed(cheatSequence[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                playSoundOnce(-1);
                clearKeys();
                cheatDone = true;
                return true;
            }

            return false;
        } else {
            if (anyKeyPressed()) cheatIndex = 0;
            return false;
        }
    }

    // Latches this frame's key state and measures how long a key was held.
    private static void updateInput() {
        // keysPrev still holds last frame's presses here. A non-empty set is remembered in
        // lastPressKeys, and framesSincePress restarts so the age of that press can be measured.
        if (keysPrev != 0) {
            lastPressKeys = keysPrev;
            framesSincePress = 0;
        }
        if (keysUpPrev != 0)
            holdFrames = -1;

        framesSincePress++;
        if (keysHeldPrev != keysHeld || keysHeldPrev == 0) {
            if (player != null && (player.state == 5 || player.state == 6) && holdFrames >= 0) {
                if (holdFrames <= 2) {
                    Actor.shortPress = true;
                } else {
                    Actor.shortPress = false;
                }
            }
            holdFrames = -1;
        }
        if (keysHeldPrev != 0)
            holdFrames++;
        keysHeldPrev = keysHeld;
        keysPrev = keysDown;

        keysUpPrev = keysUp;

        keysDown = 0;
        keysUp = 0;
    }

    protected final void keyPressed(int key) {
        keysDown |= keyToMask(key);
        // The key also goes into keysHeldPrev, so isKeyHeld reports it at once, before the next
        // updateInput.
        keysHeldPrev |= keysDown;
        keysHeld |= keysDown;
    }

    protected final void keyReleased(int key) {
        keysUp |= keyToMask(key);
        // Released keys leave both held sets at once. keysUp keeps them for one frame as
        // keysUpPrev.
        BootCanvas.keysHeld &= ~keysUp;
        BootCanvas.keysHeldPrev &= ~keysUp;
    }

    public static boolean isKeyHeld(int keyMask) {
        return (BootCanvas.keysHeldPrev & keyMask) != 0;
    }

    public static boolean isKeyPressed(int keyMask) {
        return (BootCanvas.keysPrev & keyMask) != 0;
    }

    private static boolean isKeyTapped(int keyMask) {
        // This is true when the same key combination as the previous press comes again while
        // framesSincePress is under 5.
        return (BootCanvas.keysPrev & keyMask) != 0 &&
                BootCanvas.keysPrev == BootCanvas.lastPressKeys && BootCanvas.framesSincePress < 5;
    }

    private static boolean anyKeyPressed() {
        return BootCanvas.keysPrev != 0;
    }

    public static void clearKeys() {
        keysHeld = 0;
        keysHeldPrev = 0;
        keysPrev = 0;
        keysUpPrev = 0;
        keysDown = 0;
        keysUp = 0;
    }

    private static void updateSnow() {
        if (!isGameMode() || currentEvent == 1) return;

        if (!accentHidden) return;

        if (!accentOn) {
            for (int i = 0; i < 30; ++i) {
                accentValues[i] = (short) (i * 8);
                accentOffsets[i] = (short) (randomRange(0, 100) * 320 / 100);
                accentFlags[i] = (byte) (10 + randomRange(0, 8));
                accentLayers[i] = (byte) (7 + randomRange(0, 6));
                accentKinds[i] = (byte) randomRange(0, 3);
            }

            accentOn = true;
        }

        setDrawColor(-1428431909);

        for (int i = 0; i < accentSlots; ++i) {
            if (screenId != 14 && screenId != 31) {
                accentOffsets[i] += accentFlags[i];
                accentValues[i] -= accentLayers[i];

                while (accentOffsets[i] < 0) accentOffsets[i] += 320;
                while (accentOffsets[i] > 320) accentOffsets[i] -= 320;
                while (accentValues[i] > 240) accentValues[i] -= 240;
                while (accentValues[i] < 0) accentValues[i] += 240;
            }

            setDrawColor(accentMasks[accentKinds[i]]);
            drawLine(accentValues[i], accentOffsets[i], accentValues[i] - 7, accentOffsets[i] +
                    13);
        }

        int i = randomRange(0, 500);
        if (i == 40 && !accentLocked) {
            accentLocked = true;
            accentCount = 0;
            accentPaused = randomRange(0, 3) == 0;
        }

        if (accentLocked && screenId != 14) {
            int n = accentCount++;

            if (accentPaused) {
                setDrawColor(BootCanvas.accentSeeds[0]);
                fillRect(0, 0, 240, 320);
            } else if (n <= 1) {
                setDrawColor(accentSeeds[n]);
                fillRect(0, 0, 240, 320);
                return;
            }

            accentLocked = false;
        }
    }

    public static void drawRotor(boolean bool, int n) {
        int ring = 0;
        int startAngle = 0;
        setDrawColor(872414976);
        int phase;

        if (n == 0) {
            while (ring < 3) {
                phase = (menuScroll + ring * (180 / 12)) % 180;
                if (bool) {
                    if (phase < 90) {
                        menuX = 70 * phase / 90;
                        startAngle = 270;
                    } else {
                        menuX = 70 * (180 - phase) / 90;
                        startAngle = 90;
                    }
                } else {
                    if (phase < 90) {
                        menuX = 70 * phase / 90;
                        startAngle = 90;
                    } else {
                        menuX = 70 * (180 - phase) / 90;
                        startAngle = 270;
                    }
                }
                setDrawColor(menuColors[ring]);
                drawArcShape(player.posX - menuX / 2 - BootCanvas.cameraX, player.posY - 30 - 35 - cameraY, menuX,
                        70, startAngle, 180);
                drawArcShape(player.posX - menuX / 2 + 1 - BootCanvas.cameraX, player.posY - 30 - 35 - cameraY, menuX,
                        70, startAngle, 180);
                ring++;
            }
            menuScroll = (menuScroll + 3) % 180;
        } else if (n == 1) {
            while (ring < 3) {
                phase = (menuWidth + ring * (180 / 12)) % 180;
                if (bool) {
                    if (phase < 90) {
                        menuY = 70 * phase / 90;
                        startAngle = 180;
                    } else {
                        menuY = 70 * (180 - phase) / 90;
                        startAngle = 0;
                    }
                } else {
                    if (phase < 90) {
                        menuY = 70 * phase / 90;
                        startAngle = 0;
                    } else {
                        menuY = 70 * (180 - phase) / 90;
                        startAngle = 180;
                    }
                }
                setDrawColor(menuColors[ring]);
                drawArcShape(player.posX - 35 - BootCanvas.cameraX, player.posY - 30 - menuY / 2 - cameraY, 70,
                        menuY, startAngle, 180);
                drawArcShape(player.posX - 35 - BootCanvas.cameraX, player.posY - 30 - menuY / 2 + 1 - cameraY, 70,
                        menuY, startAngle, 180);
                ring++;
            }
            menuWidth = (menuWidth + 4) % 180;
        } else if (n == 888) {
            if (menuWidth == 0 || menuWidth == 180 || lookupCos(menuWidth) == 0) {
                menuWidth = (menuWidth + 1) % 45;
                return;
            }
            int radius = 8960 / lookupCos(menuWidth);
            int offset = 35 * lookupSin(menuWidth) * lookupCos(45) / lookupCos(menuWidth) >> 8;
            System.out.println("r2  " + radius);
            System.out.println("r3  " + offset);
            if (bool) {
                drawArcShape(player.posX + offset - radius - BootCanvas.cameraX, player.posY - 30 + offset - radius - cameraY,
                        radius * 2, radius * 2, 135 - menuWidth, menuWidth * 2);
            } else {
                drawArcShape(player.posX - offset - radius - BootCanvas.cameraX, player.posY - 30 - offset - radius - cameraY,
                        radius * 2, radius * 2, 315 - menuWidth, menuWidth * 2);
            }
            menuWidth = (menuWidth + 1) % 45;
        }
    }

    private static boolean isMenuMode() {
        return BootCanvas.levelIndex == 0 || BootCanvas.levelIndex == 1;
    }

    private static boolean isGameMode() {
        return BootCanvas.levelIndex == 2 || BootCanvas.levelIndex == 3;
    }

    private static void drawPixelLine(int n, int n2) {
        try {
            loadAsset(n2, n);
        } catch (Exception ex) {
        }
    }

    private static void drawStripes(int n, int n2, int n3) {
        if (n2 > 10) n2 = 10;

        for (int i = 0; i < n; ++i) {
            if (i % 2 == 0) {
                drawLine(0, i + n3, n2 * 24, i + n3);
            } else {
                drawLine(240 - n2 * 24, i + n3, 240, i + n3);
            }
        }
    }

    private static void drawFrameBox(int x, int y, int w, int h, boolean filled, int borderColor, int fillColor) {
        if (filled) {
            setDrawColor(fillColor);
            fillRect(x, y, w + 1, h + 2);
        }

        setDrawColor(borderColor);
        drawLine(x, y, x + w, y);
        drawLine(x - 1, y + 1, x - 1, y + 1 + h);
        drawLine(x, y + h + 2, x + w, y + h + 2);
        drawLine(x + w + 1, y + 1, x + w + 1, y + 1 + h);
    }

    private static void drawWorldMap(boolean onMap) {
        if (BootCanvas.mapState != 2) {
            // For mapLevel 7 to 9 all layers scroll with fadeCounter. Otherwise the back
            // layers move at 1/8 and 1/4 of that speed.
            if (BootCanvas.mapLevel >= 7 && BootCanvas.mapLevel <= 9) {
                refreshTiles(BootCanvas.fadeCounter, 0, true);
                drawTileLayer(BootCanvas.fadeCounter, 0, 2);
                drawTileLayer(BootCanvas.fadeCounter, 0, 1);
            } else {
                refreshTiles(BootCanvas.fadeCounter >> 3, 0, true);
                drawTileLayer(BootCanvas.fadeCounter >> 2, 0, 2);
                drawTileLayer(BootCanvas.fadeCounter, 0, 1);
            }
            // Key bit 2048 is '*'. After the cheat, it toggles maxLevelReached to 10 and back, keeping
            // the previous value in savedMaxLevel.
            if (isKeyPressed(2048) && onMap && cheatDone) {
                hasCheat = !hasCheat;
                if (hasCheat) {
                    BootCanvas.savedMaxLevel = BootCanvas.maxLevelReached;
                    BootCanvas.maxLevelReached = 10;
                } else {
                    BootCanvas.maxLevelReached = BootCanvas.savedMaxLevel;
                }
            }
        }

        if (!onMap && BootCanvas.mapState < 2) {
            setDrawColor(1426063360);
            fillRect(0, 0, 240, 320);
        }
        setDrawColor(0);
        fillRect(0, 0, 240, 72);
        if (!onMap) {
            fillRect(0, 226, 240, 107);
        } else {
            fillRect(0, 193, 240, 140);
        }
        if (BootCanvas.backgroundImage2 == null) {
            BootCanvas.loadLevelImage(0, false);
        }
        BootCanvas.drawImage(BootCanvas.backgroundImage2, 65, 5, 0);
        BootCanvas.sprites[33].drawFrame(BootCanvas.graphics, !onMap ? 38 : (37 + (BootCanvas.maxLevelReached == 0 ?
                0 : (BootCanvas.screenTick % 6 >> 1))), 120, 160, 0, 0, 0);
        if (onMap) {
            BootCanvas.font.colorIndex = 5;
            BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, 46) +
                    " " + (BootCanvas.mapLevel + 1), 120, 264, 3);
        }
        BootCanvas.font.colorIndex = 2;
        BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, !onMap ? 44 : (47 +
                BootCanvas.mapLevel)), 120, !onMap ? 275 : 290, 3);
        // mapState is a small state machine. 1 grows the stripes until fadeLevel reaches 11 and
        // then moves to 2 with fadeLevel at 12. 2 shows the spinner, 3 shrinks the stripes back to
        // 0, and 0 is idle.
        if (BootCanvas.mapState == 1) {
            drawStripes(onMap ? 123 : 162, BootCanvas.fadeLevel, 71);
            ++BootCanvas.fadeLevel;
            if (BootCanvas.fadeLevel >= 11) {
                BootCanvas.fadeLevel = 12;
                BootCanvas.mapState = 2;
                BootCanvas.introTimer = 0;
            }
        } else if (BootCanvas.mapState == 3) {
            --BootCanvas.fadeLevel;
            drawStripes(onMap ? 123 : 162, BootCanvas.fadeLevel, 71);
            if (BootCanvas.fadeLevel <= 0) BootCanvas.mapState = 0;
        } else if (BootCanvas.mapState == 2 || (BootCanvas.mapState == 1 && BootCanvas.fadeLevel >= 9)) {
            fillRect(0, 71, 240, 123 + (onMap ? 0 : 33));
            Actor.drawSpinner(120, onMap ? 120 : 145, 120, onMap ? 120 : 145, 40, 35,
                            3 * BootCanvas.screenTick);
            BootCanvas.font.colorIndex = 5;
            BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, 28), 120,
                    180 + (onMap ? 0 : 25), 17);
        }
        if (onMap) {
            byte sfx = -1;
            int kind = BootCanvas.cursorRow - 10;
            byte[] levels = BootCanvas.menuLayouts[kind];
            byte[] sfxy = BootCanvas.menuMasks[kind];
            // sfx is read only while maxLevelReached is below the next threshold. Then maxLevelReached -
            // levelThresholds[kind] must be a valid index into levels.
            if (BootCanvas.levelThresholds[kind + 1] - 1 >= BootCanvas.maxLevelReached) {
                sfx = levels[BootCanvas.maxLevelReached - BootCanvas.levelThresholds[kind]];
            }
            int point = 0;
            if (BootCanvas.maxLevelReached != 10 && kind == 0) {
                point = 4;
            }
            // menuMasks rows hold x,y pairs, so there are length >> 1 points. Drawing stops at
            // point sfx when sfx is positive. For kind 0 the first 4 points are skipped unless
            // maxLevelReached is 10.
            for (; point < sfxy.length >> 1 && (sfx <= 0 || point < sfx); point++) {
                int px = 120 + sfxy[point << 1];
                int py = 235 + sfxy[(point << 1) + 1];
                if (BootCanvas.clockDivider != 2 && BootCanvas.clockTicks == point) {
                    drawFrameBox(px - 2, py - 2, 4, 4, true, 15395562, 15480832);
                } else {
                    drawFrameBox(px - 1, py - 1, 2, 2, true, 13079364, 4196354);
                }
            }
            for (int step = 0; step < levels.length - 1; step++) {
                BootCanvas.sprites[33].drawFrame(BootCanvas.graphics, 40, 120 + sfxy[levels[step] << 1],
                        235 + sfxy[(levels[step] << 1) + 1], 0, 0, 0);
            }
            if (BootCanvas.clockDivider == 2) {
                BootCanvas.sprites[33].drawAnimFrame(BootCanvas.graphics, 2, BootCanvas.fadeCounter % 8, 120 + BootCanvas.menuData[(BootCanvas.mapLevel << 1)], (239 + BootCanvas.menuData[(BootCanvas.mapLevel << 1) +
                        1]) - 4, 0, 0, 0);
            }
        }
        // The counter advances only when idle or on the non-onMap screen, which also drives the
        // parallax above.
        if (BootCanvas.mapState == 0 || !onMap) ++BootCanvas.fadeCounter;
    }

    private static void updateCursorPath() {
        int offset = 0;
        int row = BootCanvas.cursorRow - 10;
        int index = 0;
        while (index < row) {
            // Row sizes are 2, 3, 2, then 3 for every later row. For example, cursorRow 12 gives
            // an offset of 2 + 3 = 5, so mapLevel 6 is column 1.
            offset += index == 0 ? 2 : index == 2 ? 2 : 3;
            index++;
        }
        int column = BootCanvas.mapLevel - offset;
        BootCanvas.clockTicks = BootCanvas.menuLayouts[row][column];
        if (column == 0 && BootCanvas.clockRunning) {
            BootCanvas.clockPhase = 0;
        } else {
            if (BootCanvas.clockRunning) {
                BootCanvas.clockPhase = BootCanvas.menuLayouts[row][column - 1];
            } else {
                BootCanvas.clockPhase = BootCanvas.menuLayouts[row][column + 1];
            }
        }
    }

    // Steps the cursor one entry back or forward, wrapping the row between 10 and 13
    private static void moveCursor(boolean backwards) {
        if (backwards) {
            mapLevel--;
            // levelThresholds is indexed from row 10, and the forward check reads the following
            // entry, so the table needs one entry more than there are rows.
            if (mapLevel < levelThresholds[cursorRow - 10]) {
                cursorRow--;
                if (cursorRow < 10) {
                    cursorRow = 13;
                }
                mapState = 1;
                // When maxLevelReached is 10 the count wraps from 0 to 9. Otherwise it stops at row 10
                // with count 0, and mapState 0 reports that no step was taken.
                if (mapLevel < 0) {
                    if (maxLevelReached == 10) {
                        mapLevel = 9;
                        return;
                    }
                    cursorRow = 10;
                    mapLevel = 0;
                    mapState = 0;
                    return;
                }
            }
        } else {
            mapLevel++;
            if (mapLevel >= levelThresholds[cursorRow - 10 + 1]) {
                cursorRow++;
                if (cursorRow > 13) {
                    cursorRow = 10;
                }
                mapState = 1;
                // When maxLevelReached is 10 the count wraps from 9 to 0. Otherwise it stops at row 13
                // with count 9.
                if (mapLevel >= 10) {
                    if (maxLevelReached == 10) {
                        mapLevel = 0;
                        return;
                    }
                    cursorRow = 13;
                    mapLevel = 9;
                    mapState = 0;
                }
            }
        }
    }

    private static void updateMenu() {
        drawWorldMap(true);
        // The soft-key labels are hidden while the transition (mapState 2) runs.
        if (mapState != 2) {
            showMessage(getText(languageIndex, 20), getText(languageIndex, 19));
        }
        if (clockDivider == 2)
            ;
        else {
            if (clockRunning) clockTicks--; else clockTicks++;
            if (clockTicks == clockPhase) {
                clockDivider++;
                if (clockDivider == 1) {
                    if (clockRunning) moveCursor(true); else moveCursor(false);
                    if (mapState == 1) {
                        if (clockRunning) {
                            int length = menuLayouts[cursorRow - 10].length;
                            clockPhase = menuLayouts[cursorRow - 10][length - 2];
                            clockTicks = menuLayouts[cursorRow - 10][length - 1];
                        } else { clockTicks = 0; clockPhase = menuLayouts[cursorRow - 10][0]; }
                    } else clockDivider = 2;
                }
            }
        }

        if (clockDivider == 0) return;
        if (mapState == 0) {
            if (isKeyPressed(8256)) {
                // Forward is refused once the count has reached maxLevelReached.
                if (maxLevelReached <= mapLevel) return;
                clockDivider = 0; clockRunning = false; updateCursorPath();
            } else if (isKeyPressed(4112)) {
                // Backward from zero is allowed only in wrap mode, where maxLevelReached is 10.
                if (mapLevel != 0 || maxLevelReached == 10) {
                    clockRunning = true; clockDivider = 0; updateCursorPath();
                } else return;
            }
            if (isKeyPressed(327712)) { levelIndex = mapLevel; changeScreen(9);
                // Clears auxPositionSaved and stores it as byte 0 or 1 at offset 710 of bufferData.
                Actor.auxPositionSaved = false; writeByte(bufferData, 710, Actor.auxPositionSaved ? 1 : 0); }
            else if (isKeyPressed(131072)) { changeScreen(2); }
        }
        tickTransition();
    }

    private static void tickTransition() {
        if (mapState == 2) {
            try {
                if (introTimer >= 3) drawPixelLine(cursorRow, introTimer - 3);
                if (introTimer == 11) { loadLevelMaps(cursorRow, false); }
            } catch (Exception e) { e.printStackTrace(); }
            if (introTimer == 12) { fadeCounter = 0; mapState = 3; introTimer = 0; return; }
            introTimer++;
        }
    }

    private static void paintMenu() {
        setClipRect(0, 0, 240, 320);
        if (screenId == 6) { paintPanel(0, 0, 240, 320); }
        else { drawWorldMap(false); tickTransition(); }

        if (screenId == 6) setClipRect(0, 10, 240, 280); else setClipRect(0, 80, 240, 165);
        String text;
        if (screenId == 20) text = getText(languageIndex, 45); else text = getText(languageIndex, 30);

        font.colorIndex = screenId != 6 ? 0 : 5;
        if (mapState == 0) {
            if (font.drawString(graphics, text, 120, creditsScrollY, 17, 180, 0, -1) < 0) creditsScrollY = screenId == 20 ? 240 : 280; else creditsScrollY--;
        }

        String leftLabel; String rightLabel;
        if (previousScreen == 8) { leftLabel = getText(languageIndex, 22); rightLabel = ""; }
        else { leftLabel = getText(languageIndex, 20); rightLabel = screenId == 6 ? "" : getText(languageIndex, 19); }
        showMessage(leftLabel, rightLabel);

        if (isKeyPressed(262144) && screenId == 20) { changeScreen(19); cursorRow = 10; }
        if (isKeyHeld(65568) || isKeyHeld(33024)) creditsScrollY -= 4;
        else if (isKeyPressed(131072)) { changeScreen(2); cursorRow = 10; }
    }

    private static void loadSounds() {
        try {
            loadResource("/27");
            for (int index = 0; index < 10; index++) {
                byte[] data;
                if ((data = readChunk(index)) != null) soundData[index] = data;
            }
            closeStream();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void startSound(int soundId, int loopCount) {
        if (soundId == -1) return;
        if (!musicReady) return;
        if (soundData[soundId] == null) return;
        // A sound already playing is not restarted.
        if (soundId == currentSound && musicPlayer != null && musicPlayer.getState() == Player.STARTED) return;
        switch (currentSound) {
            case 0:
            case 1:
            case 7:
                if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) return;
                break;
            default:
                break;
        }
        currentSound = soundId;
        stopSound();

        try {
            InputStream stream;
            (stream = new ByteArrayInputStream(soundData[soundId])).reset();
            if (soundId < midiLimit) musicPlayer = Manager.createPlayer(stream, "audio/midi");
            else musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            musicPlayer.realize();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Player player;
        if ((player = musicPlayer) == null) return;

        try {
            player.setLoopCount(loopCount);
            player.start();
            resumeSound = -1;
        } catch (Exception e) { ErrorLog.log(e, "play"); e.printStackTrace(); }
    }

    public static void playSoundOnce(int soundId) {
        startSound(soundId, 1);
    }

    public static void stopSound() {
        try {
            if (musicPlayer == null) return;
            // The player is stopped and deallocated before it is closed, and any error during
            // release is ignored.
            if (musicPlayer.getState() == Player.STARTED) musicPlayer.stop();
            if (musicPlayer.getState() == Player.PREFETCHED) musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception e) { }
    }

    private static int soundForMenu(int index) {
        if (Actor.clampedLeft != null) return 7;
        switch (index) {
            case -1:  return 0;
            case 5:
            case 6:
            case 0:
            case 1:
                return 1;
            case 2:
            case 3:
            case 4:
            case 16:
                return -1;
            case 9:
            case 8:
            case 7:
                return -1;
            case 10:
                return 7;
            default:
                return -1;
        }
    }

    public static void playCurrentSound() {
        startSound(soundForMenu(levelIndex), 1);
    }

    private static void buildIcons() {
        frameImages = new Image[11];
        if (levelIndex <= 1 || levelIndex <= 6 && levelIndex >= 5) {
            int[] pixels = new int[4114];
            int[] smallPixels = new int[1533];
            drawGradientBox(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 0x009FFF);
            frameImages[0] = Image.createRGBImage(pixels, 34, 121, true);
            drawGradientBox(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 0x32BEF7);
            frameImages[2] = Image.createRGBImage(pixels, 34, 121, true);
            drawGradientBox(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x009FFF);
            frameImages[1] = Image.createRGBImage(smallPixels, 21, 73, true);
            drawGradientBox(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x32BEF7);
            frameImages[3] = Image.createRGBImage(smallPixels, 21, 73, true);
        }

        if (levelIndex > 1 && levelIndex < 4 || levelIndex >= 5 && levelIndex < 9) {
            int[] pixels = new int[2040];
            drawGradientBox(0, 0, 0, 101, 0, 250, 20, 0, pixels, 20, 0x01F3F9);
            frameImages[4] = Image.createRGBImage(pixels, 20, 102, true);
            pixels = new int[1632];
            drawGradientBox(0, 0, 0, 101, 0, 250, 16, 0, pixels, 16, 0x01F3F9);
            frameImages[5] = Image.createRGBImage(pixels, 16, 102, true);
            pixels = new int[1224];
            drawGradientBox(0, 0, 0, 101, 0, 250, 12, 0, pixels, 12, 0x01F3F9);
            frameImages[6] = Image.createRGBImage(pixels, 12, 102, true);
            pixels = new int[918];
            drawGradientBox(0, 0, 0, 101, 0, 250, 9, 0, pixels, 9, 0x01F3F9);
            frameImages[7] = Image.createRGBImage(pixels, 9, 102, true);
            pixels = new int[612];
            drawGradientBox(0, 0, 0, 101, 0, 250, 6, 0, pixels, 6, 0x01F3F9);
            frameImages[8] = Image.createRGBImage(pixels, 6, 102, true);
            pixels = new int[408];
            drawGradientBox(0, 0, 0, 101, 0, 250, 4, 0, pixels, 4, 0x01F3F9);
            frameImages[9] = Image.createRGBImage(pixels, 4, 102, true);
            pixels = new int[204];
            drawGradientBox(0, 0, 0, 101, 0, 250, 2, 0, pixels, 2, 0x01F3F9);
            frameImages[10] = Image.createRGBImage(pixels, 2, 102, true);
        }
    }

    // Fills an ARGB pixel buffer with one colour whose alpha runs from alphaStart to alphaEnd:
    // a vertical band when x1 == x2, otherwise columns along the line from (x1, y1) to (x2, y2)
    private static void drawGradientBox(int x1, int y1, int x2, int y2, int alphaStart, int alphaEnd, int sizeStart, int sizeEnd, int[] pixels, int scanLength, int color) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int dSize = sizeEnd - sizeStart;
        if (dx == 0) {
            int rowStart = y1 * scanLength + x1;
            int alpha = alphaStart << 8;
            int alphaStep = ((alphaEnd << 8) - alpha) / dy;

            for (int row = 0; row < dy; row++) {
                int pos = rowStart;

                int col;
                for (col = 0; col < 4; col++) {
                    pixels[pos++] = (alpha / 5 * (col + 1) & '\uFF00') << 16 | color;
                }

                int solid = (alpha & '\uFF00') << 16 | color;

                for (; col < sizeStart - 4; col++) {
                    pixels[pos++] = solid;
                }

                for (; col < sizeStart; col++) {
                    pixels[pos++] = (alpha / 5 * (sizeStart - col) & '\uFF00') << 16 | color;
                }

                if (row > dy * 2 / 3) alpha -= 2 * alphaStep; else alpha += alphaStep;
                rowStart += scanLength;
            }
        } else {
            int yStep = (dy << 8) / dx;
            int sizeStep = (dSize << 8) / dx;
            int columnStart = y1 * scanLength + x1;
            int startOffset = 0;
            int alpha = alphaStart << 8;
            int alphaStep = ((alphaEnd << 8) - alpha) / dx;

            for (int column = 0; column < dx; column++) {
                int columnAlpha = alpha;
                if (column == 0) columnAlpha = alphaEnd << 8;

                int pos = columnStart;
                int pixel = color | (columnAlpha << 16 & -16777216);
                int height = (sizeStart << 8) + sizeStep * column >> 8;

                for (int k = 0; k < height; k++) {
                    pixels[pos] = pixel;
                    pos += scanLength;
                }

                alpha += alphaStep;
                columnStart = x1 + column + ((y1 << 8) + yStep * column >> 8) * scanLength;
            }
        }
    }

    // 24.8 fixed-point multiply, rounded
    static int fixedMul(int a, int b) {
        return (int)((long)a * b + 128L >> 8);
    }

    // Replaces every occurrence of target in text with replacement; returns text itself when there is none
    private static String replaceText(String text, String target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int targetLength = target.length();
        int[] positions = new int[15];

        for (int found = 0; (positions[found] = buffer.toString().indexOf(target)) != -1; found++) {
            for (int k = 0; k < targetLength; k++) {
                buffer.deleteCharAt(positions[found]);
            }
        }

        for (int index = 0; positions[index] != -1; index++) {
            buffer.insert(positions[index], replacement).toString();
            if (positions[index + 1] != -1) positions[index + 1] = positions[index + 1] + replacement.length() * (index + 1);
        }

        if (positions[0] != -1) return buffer.toString(); else return text;
    }

    public final void drawText(Graphics g, int x, int y, byte style, String text, int anchor) {
        try {
            font.colorIndex = 0;
            if (style == 3) font.drawString(g, text, x, y, anchor);
            else if (style == 4) font.drawString(g, text, x, y, anchor);
            else if (style == 2) {
                font.colorIndex = 2;
                if (screenTick % 6 == 0 || screenTick % 6 == 1 || screenTick % 6 == 2) font.drawString(g, text, x, y + 60, anchor);
            } else if (style == 6) {
                font.colorIndex = 2;
                if (screenTick % 6 == 0 || screenTick % 6 == 1 || screenTick % 6 == 2) font.drawString(g, text, x, y + 60, anchor);
            } else font.drawString(g, text, x, y, anchor);
        } catch (Exception e) { }
    }

    public final byte getLocale() {
        String code;
        // A missing or unknown code falls back to 0, the same as SP.
        if ((code = GloftGLMH.languageCode) == null || code.equals("SP")) return 0;
        else if (code.equals("BR")) return 1;
        else if (code.equals("EN")) return 2;
        else return 0;
    }
}

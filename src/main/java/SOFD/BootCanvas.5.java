package SOFD;

import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Main game canvas: per-frame actor updates, world painting, loading screens,
 * menu input and scripted events.
 */
final class BootCanvas extends Canvas implements Runnable, GameListener {
    static Sprite font;
    public static Sprite[] sprites;
    private static Image bg1;
    private static Image bg2;
    public static Graphics graphics;
    public static boolean fastMode;
    static int mode;
    static int menuSelection;
    public static Image backdropImage;
    public static int cameraX2 = -100;
    public static final int[] colorPalette = {-16711936, -16733696, -16261377, -16759862};
    public static int frameCounter;
    public static int lives = 5;
    public static int timeLeft = 60;
    public static int timeLimit = 60;
    public static int winCount = 0;
    public static int hudY = 60;
    public static int loseCount = 0;
    public static int score = 0;
    private static int animTick;
    private static int resultType;
    private static boolean barMaxed;
    public static int screenId;
    public static int lastKey2;
    public static int stateTimer;
    public static int elapsed;
    static int selectedItem = -1;
    static int cineFrame;
    static int cineCounter;
    public static int cursor;
    static final int[] indexTable;
    public static int cameraX;
    public static int cameraY;
    public static int hitCount;
    public static int combo;
    public static int jumpCount;
    public static int intensity;
    public static int cursorX;
    public static int cursorY;
    public static int gemTotal;
    public static boolean musicOn;
    public static boolean hintVisible;
    public static boolean clampedLeft;
    public static boolean clampedBottom;
    public static boolean cameraChanged;
    public static int cameraMode;
    public static int activeActorId;
    public static int regionIndex;
    public static int pendingCameraMode;
    public static Actor playerActor;
    public static Actor bossActor;
    static int[] scoreHistory;
    private static boolean confirmOpen;
    private static boolean canContinue;
    private static Image backgroundImage3;
    public static int languageIndex;
    private static Sprite currentResource;
    public static int dialogType;
    public static int animFrame;
    private static boolean confirmPending;
    static final int[] levelTypes;
    public static int levelIndex;
    public static int enemyAlive;
    public static boolean levelCleared;
    public static boolean hasVibrate;
    public static int[] cloudData;
    public static int[] driftData;
    public static int backgroundMode;
    public static final int[] barColors;
    private static int tipIndex;
    public static boolean loadingDone;
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static int letterboxDelay;
    public static boolean forceUpdate;
    public static boolean cutsceneMode;
    public static boolean eventActive;
    public static int wipeType;
    public static String titleText;
    public static int footerHeight;
    public static int currentUnit;
    public static int rageTimer;
    public static int eventType;
    public static Actor currentEntity;
    public static int[] objectStates;
    public static int[] triggerData;
    public static int objectCount;
    public static Actor[] actorList;
    public static final int[] barShades;
    static byte[] buffer;
    private static Image backBufferImage;
    private static Graphics backBufferGraphics;
    public static Actor player;
    public static Actor boss;
    public static Actor auxActorA;
    public static Actor auxActorB;
    public static Actor bossActor2;
    public static Actor[] activeActors;
    public static int activeActorCount;
    public static Actor[] paintList;
    public static int paintCount;
    public static Actor[] updateList;
    public static int updateCount;
    private static boolean pendingReload;
    private static boolean returnToMenu;
    public static int mapWidth;
    public static int mapHeight;
    public static int backgroundWidth;
    public static int layerWidth;
    public static int backgroundHeight;
    public static int layerHeight;
    private static String[][] textTable;
    public static int menuItem;
    private static byte[][] menuItems;
    public static short[] stateData;
    public static boolean eventBlocking;
    public static boolean flushActions;
    public static boolean skipAllowed;
    public static boolean wipeActive;
    public static int wipeStage;
    public static int wipeParam;
    public static int activeCount;
    public static boolean demoRunning;
    static byte[] saveData;
    static int keysDown;
    static int keysHeldPrev;
    static int holdFrames;
    static int keysUpPrev;
    static boolean cheatDone;
    private static boolean hasCheat;
    public static int startDelay;

    private static void updateActors() {
        player.update();
        // A dead player in action 12 stops the whole frame. No other actor, scroll or countdown
        // updates.
        if (player.life == 0 && player.action == 12) {
            return;
        }
        if (Actor.target != null && Actor.target.type == 33 && player.landed) {
            Actor.target.timer = 0;
        }
        if (cameraChanged) {
            for (int i = 0; i < activeActorCount; i++) {
                Actor actor;
                if ((actor = activeActors[i]) != null) {
                    if (actor.type == 74) {
                        // The link is resolved lazily from its id. -1 means no link, and a lookup
                        // that fails is retried on the next camera change.
                        if (actor.linked == null && actor.linkId != -1) {
                            actor.linked = findActorById(actor.linkId);
                        }
                        if (actor.linked != null) {
                            // Flags 0x10 and 0x20 are kept mutually exclusive: 0x10 when linked to
                            // the player actor, 0x20 otherwise.
                            if (actor.linked == playerActor) {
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
                        if (playerActor != null && Actor.overlaps(actor.bounds, playerActor.bounds)) {
                            actor.flags &= ~0x400;
                            if (actor.type == 5) {
                                actor.respawn();
                            }
                        } else if (bossActor != null && Actor.overlaps(actor.bounds, bossActor.bounds)) {
                            actor.setActive(false);
                        }
                        // The slot is read again instead of using actor, so the detach applies to
                        // whatever the slot holds after respawn or setActive.
                        if (activeActors[i] != null) {
                            activeActors[i].setParent(null);
                        }
                    } else if (actor.isOffscreen()) {
                        // Off-screen actors are deactivated unless they are type 11 variant 1 or
                        // already have zero life.
                        if ((activeActors[i].type != 11 || activeActors[i].variant() != 1) && actor.life != 0) {
                            actor.setActive(false);
                        }
                    } else if (actor != null && actor.slot == -1 && actor.type != 8 && actor.type != 84
                            && actor.type != 85 && actor.type != -103
                            && (actor.type != 39 || actor.action != 29)) {
                        if (actor.type == 73) {
                            removeActor(actor);
                        }
                        unregisterActor(actor);
                    }
                }
            }
            cameraChanged = false;
        }
        // Clearing updated first lets the attached-actor check below judge only what has happened
        // this frame.
        for (int i = 0; i < activeActorCount; i++) {
            Actor actor;
            if ((actor = activeActors[i]) != null) {
                actor.updated = false;
            }
        }
        updateCount = 0;
        for (int i = 0; i < activeActorCount; i++) {
            Actor actor;
            if ((actor = activeActors[i]) != null && actor.type != 0 && isInUpdateRange(actor)) {
                // Type 23 updates at once, during collection, ahead of every actor in the update
                // list.
                if (actor.type == 23) {
                    actor.update();
                } else {
                    addToUpdateList(actor);
                }
            }
        }
        for (int i = 0; i < updateCount; i++) {
            Actor actor;
            // Group members are skipped here. In this method they are updated only in the
            // auto-scroll branch below.
            if ((actor = updateList[i]) != null && Actor.group[0] != actor && Actor.group[1] != actor
                    && Actor.group[2] != actor && (!cameraChanged || actor.type != 22)) {
                actor.update();
                if (actor != null && actor.attached != null && !actor.attached.updated) {
                    actor.attached.update();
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
            // A negative speed scrolls forward. Group members can slow or stop the scroll but
            // never reverse it.
            if (Actor.scrollSpeed >= 0) {
                Actor.scrollSpeed = 0;
            }
            if (Actor.scrollBlock == 0) {
                if (Actor.canScroll()) {
                    if (Actor.scrollSpeed > -768) {
                        if (Actor.scrollAccel == 0) {
                            Actor.scrollAccel++;
                        }
                        // A new speed is rebuilt from -512 every frame, so this adds one step of
                        // -128 per unit of scrollAccel. With scrollAccel 1, -512 becomes -640.
                        // Raising a zero scrollAccel to 1 keeps the step from being zero.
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
        // The countdown runs only while it is active and has an id other than -1. ticks is not
        // reset here.
        if (Actor.countdownActive && Actor.countdownId != -1) {
            Actor.countdownTicks++;
            if (Actor.countdownTicks >= Actor.countdownLength) {
                Actor.onCountdownEnd();
            }
        }
    }

    private static void updateGame() {
        if (!SellaNia.Demo.isRunning()) {
            SellaNia.Demo.start(91);
        }
        if (SellaNia.Demo.isOver()) {
            changeScreen(11);
        }
        if (demoRunning) {
            SellaNia.Demo.resume();
        } else {
            SellaNia.Demo.pause();
        }
        // The toggle works only after cheatDone. Turning god mode on sets score to 50000, and
        // turning it off also clears superAttack.
        if (isKeyPressed(2048) && cheatDone) {
            if (!Actor.godMode) {
                Actor.godMode = true;
                Actor.invincible = true;
                score = 50000;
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
        if (eventType == 5) {
            eventBlocking = true;
        }
        // While actions are pending, the normal actor pass is skipped entirely and only the
        // cutscene actor advances.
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
        // flushActions drains every pending action within a single frame.
        if (flushActions) {
            while (hasPendingActions()) {
                updateInactiveActions();
            }
            flushActions = false;
        }
        // The frame is painted before the pause and menu keys are read. Both keys are ignored
        // during events or pending actions.
        paintGame();
        if (isKeyPressed(262144) && !eventActive && !hasPendingActions()) {
            menuItem = 0;
            changeScreen(14);
            // Returning here skips the camera update for this frame.
            return;
        }
        if (isKeyPressed(131072) && !eventActive && !hasPendingActions()) {
            SellaNia.Demo.pause();
            changeScreen(31);
            return;
        }
        if (Actor.godMode && titleText == null) {
            font.palette = 0;
            font.drawString(graphics, "is GOD MODULE!", 237, 20, 9);
        }
        // A pending camera mode is used for one frame only; after that the camera falls back to
        // mode 2.
        if (pendingCameraMode != -1) {
            updateCamera(pendingCameraMode);
            pendingCameraMode = -1;
            return;
        }
        updateCamera(2);
    }

    /**
     * This returns the index unchanged, so each cloud slot is its own layer, 0 to 2.
     */
    private static int depthOf(int index) {
        return index / 1;
    }

    // Each cloud uses four entries: x (8.8 fixed point), y, frame (negative when free), x speed.
    private static void spawnClouds(boolean initial) {
        for (int i = 0; i < 3; i++) {
            if (cloudData[i * 4 + 2] < 0) {
                int layer = depthOf(i);
                // Layers 0 to 2 give base rows 40, 60 and 80. Speeds of 16, 32 and 64 in 8.8 fixed
                // point mean 1/16, 1/8 and 1/4 pixel per frame leftward.
                int baseY = 40 + layer * 60 / 3;
                cloudData[i * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    cloudData[i * 4 + 0] = randomRange(-60, 300) << 8;
                } else {
                    // The shift applies to the whole sum, because + binds tighter than <<, so a
                    // respawned cloud starts 300 to 480 pixels in, past the right edge.
                    cloudData[i * 4 + 0] = 240 + randomRange(60, 240) << 8;
                }
                cloudData[i * 4 + 1] = randomRange(baseY, baseY + 20);
                cloudData[i * 4 + 3] = -(16 << layer);
            }
        }
    }

    private static void resetClouds() {
        // Each cloud is freed and then immediately re-placed with initial positions. All three end
        // up respawned.
        for (int i = 0; i < 3; i++) {
            cloudData[i * 4 + 2] = -1;
            spawnClouds(true);
        }
    }

    private static void drawDrift() {
        if (!foregroundEnabled()) {
            return;
        }
        for (int i = 0; i < 3; i++) {
            if (driftData[i * 4 + 2] >= 0) {
                sprites[Actor.spriteSlots[24]].palette = 0;
                sprites[Actor.spriteSlots[24]].drawFrame(graphics, driftData[i * 4 + 2],
                        (driftData[i * 4 + 0] >> 8) - cameraX, driftData[i * 4 + 1] - cameraY, 0, 0, 0);
                // Drift stays frozen on screens 14 and 31.
                if (screenId != 14 && screenId != 31) {
                    driftData[i * 4 + 0] += driftData[i * 4 + 3];
                    // An entry is freed once it leaves -60..480 horizontally or -80..320
                    // vertically relative to the camera.
                    if ((driftData[i * 4 + 0] >> 8) - cameraX < -60 || (driftData[i * 4 + 0] >> 8) - cameraX > 480
                            || driftData[i * 4 + 1] - cameraY < -80 || driftData[i * 4 + 1] - cameraY > 320) {
                        driftData[i * 4 + 2] = -1;
                    }
                }
            } else {
                // Any free entry respawns every free entry past the right edge.
                spawnDrift(false);
            }
        }
    }

    private static void spawnDrift(boolean initial) {
        for (int i = 0; i < 3; i++) {
            if (driftData[i * 4 + 2] < 0) {
                driftData[i * 4 + 2] = randomRange(0, 2);
                if (initial) {
                    // The shift covers cameraX as well, so drift positions are world coordinates
                    // in 8.8 fixed point. Clouds, by contrast, stay in screen space.
                    driftData[i * 4 + 0] = randomRange(-60, 300) + cameraX << 8;
                } else {
                    driftData[i * 4 + 0] = 240 + randomRange(60, 240) + cameraX << 8;
                }
                driftData[i * 4 + 1] = randomRange(240, 290) + cameraY;
                // Speeds of 64 to 256 in 8.8 fixed point mean 1/4 to 1 pixel per frame leftward.
                driftData[i * 4 + 3] = -randomRange(64, 256);
            }
        }
    }

    private static void paintGame() {
        int bgX;
        int bgY;
        if (Actor.autoScroll) {
            // Parallax: the background moves at 1/64 of the camera x and layer 2 at 1/8, wrapping
            // at layerWidth * 20. For example, cameraX 640 gives 10 and 80.
            drawBackground(cameraX + Actor.autoScrollOffset >> 6, 20, true);
            drawTileLayer((cameraX + Actor.autoScrollOffset >> 3) % (layerWidth * 20), 20, 2);
            // % binds tighter than +, so only the scroll offset wraps at 240, not the camera
            // position.
            bgX = cameraX + Actor.autoScrollOffset % 240;
            bgY = cameraY;
            drawTileLayer(bgX, bgY, 1);
        } else if (levelTypes[levelIndex] == 3) {
            // backgroundMode -2 hides the background and -1 hides layer 2. In the default branch,
            // -3 hides both and the screen is filled black instead.
            if (backgroundMode != -2) {
                drawBackground(cameraX >> 6, 20, true);
            }
            if (backgroundMode != -1) {
                drawTileLayer((cameraX >> 3) % (layerWidth * 20), 20, 2);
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
                // This maps the camera's range over the map onto the background's range. It
                // divides by mapWidth - 13 and mapHeight - 17, so neither may be zero. A
                // background twice as wide as the map's span scrolls at double speed.
                drawBackground(cameraX * (backgroundWidth - 13) / (mapWidth - 13),
                        cameraY * (backgroundHeight - 17) / (mapHeight - 17), true);
            } else {
                setDrawColor(0);
                fillRect(0, 0, 240, 320);
            }
            if (backgroundMode != -1 && backgroundMode != -3) {
                drawTileLayer((cameraX >> 3) % (layerWidth * 20),
                        (cameraY + backgroundMode) * (layerHeight - 16) / (mapHeight - 16), 2);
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
        // Wipe stages 0 and 1 draw beneath the objects. Later stages draw over them through the
        // boss overlay, which needs Actor.boss set.
        if (wipeActive && wipeStage <= 1) {
            drawScreenWipe(2 - wipeStage, false, wipeParam);
        }
        paintObjects();
        if (wipeActive && wipeStage > 1) {
            Actor.boss.drawOverlay();
        }
        for (int index = 0; index < objectCount; index++) {
            if (objectStates[index] == 1) {
                drawActor(index, cameraX, cameraY);
            }
        }
        setClipRect(0, 0, 240, 320);
        if (eventActive && (eventType == 9 || eventType == 12)) {
            drawPulse(Actor.markerFrame, eventType, (Actor.markerLeft + Actor.markerRight >> 1) - cameraX,
                    Actor.markerTop + 120 - cameraY);
        }
        if (!hasPendingActions() && !Actor.menuOpen && !Actor.dialogOpen) {
            if (player.action == 25) {
                drawIcon(3, player.x - cameraX, player.y - cameraY - 30, 80);
            } else if (player.action == 33) {
                drawIcon(4, player.x - cameraX + (player.facingLeft ? -40 : 40), player.y - cameraY - 50, 80);
            }
        }
        if (eventActive) {
            if (eventType >= 6 && eventType <= 8) {
                drawIcon(eventType - 6, player.x - cameraX + (player.facingLeft ? -20 : 20), player.y - cameraY - 55, 40);
            } else if (eventType == 13) {
                Actor.boss.drawOverlay();
            } else if (eventType == 3) {
                drawScreenWipe(wipeType, true, 0);
            } else if (eventType == 1) {
                Actor.drawDialog();
            } else if (eventType == 2) {
                updateRingAnimation();
            } else if (eventType == 10) {
                drawScreenWipe(2, true, 0);
            } else if (eventType == 11) {
                drawScreenWipe(1, true, 0);
            }
        }
        if (Actor.comboTimer > 0) {
            drawSunburst(Actor.comboCount, player.x - cameraX, player.y - cameraY + 0 - 80);
        }
        for (int index = 0; index < paintCount; index++) {
            Actor actor;
            if ((actor = paintList[index]) == null) {
                System.out.println("null actor in s_paintActors");
                continue;
            }
            if ((actor.flags & 0x1000) != 0 && actor.type != 41) {
                actor.drawHighlight();
            }
            if (actor.effect != null) {
                actor.effect.draw();
            }
        }
        drawDrift();
        drawOverlays();
        SellaNia.Demo.paint(BootCanvas.graphics, 0, 40, 240, 12, 0, 0, 0, 0);
        if (eventActive && eventType == 14) {
            applyClip(0, 0, 240, 320);
            updateIntro2();
        }
        updateLetterbox();
        if (eventType == 5 && eventActive) {
            drawResultPanel();
        }
        // Event 18 ends the level: it saves, unloads, clears stateData and ends the event. The
        // rest of this paint pass still runs afterwards.
        if (eventActive && eventType == 18) {
            levelCleared = true;
            BootCanvas.timeLeft = timeLimit;
            Actor.finishLevel();
            saveGame(true);
            unloadAll();
            stateData = null;
            changeScreen(6);
            endEvent();
        }
        if (hasPendingActions()) {
            drawSoftkeys(eventType != 17 && skipAllowed ? getText(languageIndex, 22) : "",
                    eventType == 5 ? getText(languageIndex, 19) : "", true);
        }
        if (player != null && player.life == 1 && screenId != 15 && !eventActive && screenId == 8) {
            player.drawWarning();
        }
        // hudMode 2 forces the HUD on in every state. The status bars appear only when hudMode is
        // not 2 and the demo is running.
        if (!hasPendingActions() && titleText == null && letterboxHeight <= 0 && !eventActive && screenId == 8
                || Actor.hudMode == 2) {
            if (Actor.hudMode != 2 && demoRunning) {
                updateFadeState();
                drawStatusBars();
            }
            drawHud();
        }
        // The boss health bar is hidden while the boss has flag 0x80 or 0x20 set.
        if (Actor.boss != null && (Actor.boss.flags & 0x80) == 0 && (Actor.boss.flags & 0x20) == 0) {
            drawHealthBar(Actor.boss.hitPoints, Actor.bossMaxHitPoints);
        }
    }

    static final void drawPanel(int x, int y, int width, int height) {
        // The body is drawn one pixel short. Frame 23 caps both corners, mirrored on the right,
        // and frame 24 sits 39 pixels in from each edge.
        drawPanelBody(x, y, width, height - 1);
        sprites[33].drawFrame(graphics, 23, x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 23, x + width, y, 1, 0, 0);
        sprites[33].drawFrame(graphics, 24, 39 + x, y, 0, 0, 0);
        sprites[33].drawFrame(graphics, 24, x + width - 39, y, 1, 0, 0);
    }

    private static void drawLoadingBar(int current, int total) {
        // The bar is 120 pixels wide and total must be nonzero. With current 40 and total 79 it
        // fills 60 pixels and reads 50%, because integer division truncates.
        drawGradientBar(60, 265, 120, current * 120 / total, barShades, barColors);
        if (font != null) {
            font.drawString(graphics, new StringBuffer().append("").append(current * 100 / total).append("%").toString(),
                    120, 280, 17);
        }
    }

    private static void drawLoadingScreen(boolean showPrompt, int total) {
        setClipRect(0, 0, 240, 320);
        drawPanel(0, 0, 240, 320);
        Actor.drawBurst(120, 160, 120, 160, 60, 50, stateTimer * 5);
        font.palette = 5;
        if (levelIndex != 16) {
            String tip = getText(languageIndex, 74 + tipIndex);
            font.drawWrapped(graphics, tip, 120, 20, 17, 180, 0, -1);
        }
        // While the bar is still showing, loadingDone is cleared every frame. It therefore holds
        // only the result of this frame's runLoadStep until stateTimer passes total.
        if (stateTimer <= total) {
            drawLoadingBar(stateTimer, total);
            loadingDone = false;
            return;
        }
        // blinking "press a key" prompt once loading is done
        if (stateTimer % 10 < 5 && showPrompt) {
            font.drawString(graphics, getText(languageIndex, 12), 120, 265, 17);
        }
    }

    private static void updateLoading() {
        drawLoadingScreen(true, 79);
        if (!loadingDone && runLoadStep(stateTimer)) {
            loadingDone = true;
        }
        if (loadingDone && anyKeyPressed()) {
            startLevel();
            // The level opens with the bars fully closed, 160 each way on a 320-pixel screen, and
            // they open after the delay.
            letterboxHeight = 160;
            letterboxTarget = 0;
            changeScreen(8);
            letterboxDelay = 2;
        }
    }

    private static void handleMenuInput(int menu) {
        // In the confirm dialog, 131072 cancels and resets the dialog. 262144 confirms the pending
        // item's action.
        if (confirmOpen) {
            if (!isKeyPressed(131072)) {
                if (isKeyPressed(262144)) {
                    if (menuItems[menu][menuItem] != 15) {
                        playSoundOnce(-1);
                    }
                    confirmOpen = false;
                    if (menuItems[menu][menuItem] == 11) {
                        // screenId is assigned directly here, not through changeScreen.
                        screenId = 11;
                    } else if (menuItems[menu][menuItem] == 15) {
                        resetGame();
                    } else if (menuItems[menu][menuItem] == 0) {
                        unloadAll();
                        changeScreen(2);
                        menuItem = 1;
                    } else if (menuItems[menu][menuItem] == 1) {
                        initGame2();
                    }
                    clearKeys();
                    return;
                }
                return;
            }
            confirmOpen = false;
            stateTimer = 0;
            menuItem = 1;
            dialogType = 0;
        } else {
            // Outside the dialog, 131072 only returns to play from menu 1.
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
            switch (menuItems[menu][menuItem]) {
                case 0:
                    confirmOpen = true;
                    break;
                case 1:
                    // A positive value at offset 16 means progress already exists, so a
                    // confirmation with dialog 7 is asked first.
                    if (readShortAt(saveData, 16) > 0) {
                        confirmOpen = true;
                        dialogType = 7;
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
                    bg1 = null;
                    levelIndex = readByteAt(saveData, 14);
                    enemyAlive = readByteAt(saveData, 15);
                    levelCleared = readShortAt(saveData, 24) == 1;
                    pendingReload = true;
                    returnToMenu = true;
                    // After a cleared level below index 10, continuing moves to the next level
                    // without reloading.
                    if (levelCleared && levelIndex < 10) {
                        levelIndex++;
                        pendingReload = false;
                        returnToMenu = false;
                    }
                    if (readShortAt(saveData, 16) > 0) {
                        readGameSettings();
                    } else {
                        resetCounters();
                    }
                    changeScreen(9);
                    break;
                case 5:
                    levelIndex = readByteAt(saveData, 14);
                    for (int j = 0; j < 3; j++) {
                        Actor.collected[j] = 0;
                    }
                    if (readShortAt(saveData, 16) > 0) {
                        readGameSettings();
                    } else {
                        resetCounters();
                    }
                    startDelay = 10;
                    updateLevelProgress(levelCleared);
                    // hasCheat replaces the saved value at offset 15 with 10.
                    if (hasCheat) {
                        enemyAlive = 10;
                    } else {
                        enemyAlive = readByteAt(saveData, 15);
                    }
                    changeScreen(19);
                    break;
                case 8:
                    changeScreen(33);
                    break;
                case 9:
                    menuItem = 0;
                    playSoundOnce(-1);
                    changeScreen(5);
                    break;
                case 10:
                    changeScreen(6);
                    break;
                case 11:
                    prepareReset();
                    confirmOpen = true;
                    dialogType = 6;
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
            // Every selection plays the sound except items 14 and 8, including those that open a
            // confirmation.
            if (menuItems[menu][menuItem] != 14 && menuItems[menu][menuItem] != 8) {
                playSoundOnce(-1);
            }
        }
        clearKeys();
    }

    private static void initSprites() throws Exception {
        sprites = new Sprite[52];
        changeScreen(1);
    }

    // Moves the cinematic bars towards their target height and draws them.
    private static void updateLetterbox() {
        // Bars move only after letterboxDelay has gone negative or while an event runs. From a
        // delay of 2, the first step comes on the fourth frame; 160 then reaches 0 in eight steps
        // of 20.
        if ((letterboxDelay < 0 || eventActive) && letterboxTarget != letterboxHeight) {
            int diff;
            // A gap smaller than one 20-pixel step snaps straight to the target, so the height
            // never overshoots.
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

    public static void startEvent(int eventType) {
        demoRunning = false;
        // Event 18 takes over even while another event runs; every other event is ignored until
        // the current one ends.
        if (eventType == 18) {
            eventActive = true;
            BootCanvas.eventType = eventType;
        }
        if (eventActive) {
            return;
        }
        eventActive = true;
        BootCanvas.eventType = eventType;
        // selectedItem is reset only when no wipe is active.
        if (!wipeActive) {
            selectedItem = 0;
        }
        if (currentEntity != null) {
            currentEntity.flags |= 0x1000;
        }
        if (eventType == 13 || eventType == 16) {
            for (int i = 0; i < 10; i++) {
                // Ten 36-degree sectors cover the full circle, and each star falls in the first
                // half of its sector. Both player and bossActor2 must be set.
                Actor.starAngles[i] = randomRange(i * 36, i * 36 + 18);
                Actor.starSpeeds[i] = randomRange(5, 15);
            }
            player.flags |= 0x1000;
            bossActor2.flags |= 0x1000;
            cutsceneMode = true;
        }
    }

    public static void endEvent() {
        eventActive = false;
        if (eventType != 5) {
            demoRunning = true;
        }
        // Events 10 and 11 count a win or a loss, switch to the result screen 32 and keep the demo
        // paused.
        if (eventType == 10 || eventType == 11) {
            screenId = 32;
            if (eventType == 10) {
                winCount++;
                resultType = 0;
            } else {
                loseCount++;
                resultType = 1;
            }
            animTick = 0;
            barMaxed = false;
            demoRunning = false;
        }
        eventType = -1;
        if (currentEntity != null) {
            unregisterActor(currentEntity);
            currentEntity = null;
        }
        if (eventType != 5) {
            player.flags &= ~0x1000;
            cutsceneMode = false;
        }
        titleText = null;
        eventBlocking = false;
    }

    // Trigger records are five entries long; the fifth holds the enabled flag.
    public static void setTriggerFlag(int index, boolean enabled) {
        triggerData[index * 5 + 4] = enabled ? 1 : 0;
    }

    /**
     * Eighty records of five entries each mean triggerData needs at least 400 entries.
     */
    private static void clearTriggerFlags() {
        for (int i = 0; i < 80; i++) {
            triggerData[i * 5 + 4] = 0;
        }
    }
}

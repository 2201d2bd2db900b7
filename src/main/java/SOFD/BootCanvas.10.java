package SOFD;
import SellaNia.GameListener;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class BootCanvas extends Canvas implements Runnable, GameListener {
    static Sprite font;
    public static Sprite[] sprites;
    private static Image backgroundImage;
    private static Image backgroundImage2;
    public static Graphics graphics;
    static int mode;
    public static Image overlayImage;
    public static int cameraX2 = -100;
    public static int[] digitPositions = new int[] {
            73, 120, 120, 73, 167, 120, 120, 167, 73,
            120, 74, 120, 120, 74, 166, 120, 120, 166,
            74, 120, 75, 120, 120, 75, 165, 120, 120,
            165, 75, 120
    };
    public static int counter;
    public static int animSpeed = 5;
    public static int timeLimit = 60;
    public static int screenId;
    public static int animTick2;
    public static long frameDuration;
    public static long lastFrameTime;
    public static int elapsed;
    public static boolean censoredFlag = false;
    static int selectedItem = -1;
    static int cineFrame;
    static int cineCounter;
    public static int fadeLevel;
    public static int cursor;
    static final int[] colorTable;
    public static int cameraX;
    public static int cameraY;
    public static int amount;
    public static boolean musicOn;
    public static boolean soundOn;
    public static boolean highlighted;
    public static boolean clampedLeft;
    public static boolean clampedRight;
    public static boolean paused;
    public static final int[] buttonMasks;
    public static Actor playerActor;
    private static Image batteryImage;
    public static int languageIndex;
    private static Sprite currentResource;
    public static int delayA;
    public static int levelIndex;
    public static int enemyAlive;
    public static boolean debugMode;
    public static String titleText;
    public static String helpText;
    public static int titleX;
    public static int titleY;
    public static int currentUnit;
    public static int hasIcon;
    public static int speedTimer;
    public static int textOffset;
    public static int currentScene;
    public static Actor currentEntity;
    public static Actor[] actorList;
    private static Image backBufferImage;
    private static Graphics bufferGraphics;
    public static Actor player;
    public static Actor boss;
    public static Actor[] actorPool;
    private static InputStream resourceStream;
    public static int bonusKind;
    public static boolean confirmed;
    public static boolean animDone;
    public static int focusIndex;
    public static int bonusParamB;
    static int arrowFrame;
    static boolean arrowActive;
    static boolean arrowDone;
    static int arrowTargetX;
    static int arrowTargetY;
    static final int[] arrowFrames;
    static boolean scriptPending;
    static final int bufferSize;
    static byte[] bufferData;
    public static boolean saveLoaded;
    static int prevPressed;
    static int pressedKeys;
    static int heldKeys;
    static int prevHeld;
    static int holdFrames;
    static int relPressed;
    static int relHeld;
    static int pressTimer;
    static int animTick3;
    static int cheatIndex;
    static boolean cheatDone;
    static final int[] cheatSequence;
    static short[] accentValues;
    static byte[] accentKinds;
    static short[] accentOffsets;
    static byte[] accentFlags;
    static byte[] accentLayers;
    static boolean accentOn;
    static int accentSlots;
    static boolean accentHidden;
    static boolean accentLocked;
    static int accentCount;
    static boolean accentPaused;
    static final int[] accentSeeds;
    public static final int[] accentMasks;
    public static int menuX;
    public static int menuY;
    public static int menuScroll;
    public static int width;
    public static int[] menuColors;
    public static int fadeCounter;
    public static int bitCount;
    public static int introTimer;
    private static int menuSeed;
    private static boolean hasCheat;
    public static int cursorRow;
    public static final int[] levelThresholds;
    public static int creditsEarned;
    public static final byte[] menuData;
    public static final byte[][] menuLayouts;
    private static final byte[][] menuMasks;
    private static int clockTicks;
    private static int clockPhase;
    private static int clockDivider;
    private static boolean clockRunning;

    // Runs one script opcode when stage matches target; returns the offset to the next opcode.
    private static int executeOp(int opcode, byte[] data, int ip, int stage, int target, Actor actor) {
        // The offset to the next opcode is computed before the stage check, so opcodes for another
        // stage are still skipped over correctly.
        int next = getBranchOffset(opcode);
        if (stage != target) return next;
        switch (opcode) {
            case 100:
                // Operands are little-endian 16-bit values cast to short, so they are signed:
                // bytes 0x10 0x27 give 10000, and bytes 0xFF 0xFF give -1.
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
                scriptPending = true;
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
                // This is a little-endian 32-bit mask. For example, bytes 00 10 00 00 give 4096.
                int mask = (data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8)
                        + ((data[ip++] & 0xFF) << 16) + ((data[ip++] & 0xFF) << 24);
                actor.flags |= mask;
                // debugMode is set only when the mask is exactly 4096. A mask that has 4096 plus
                // other bits sets the flags but leaves debugMode alone.
                if (mask == 4096) {
                    debugMode = true;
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
                // Opcode 111 reads an explicit position from four more bytes. Opcode 116 reads
                // none and takes the actor's x and bounds[1] instead.
                if (opcode == 111) {
                    dx = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                    dy = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                } else {
                    actor.updateBounds();
                    dx = actor.posX;
                    dy = actor.bounds[1];
                }
                // A dialog opcode is ignored while a title is already showing. Its operands are
                // still skipped, because the caller advances by the precomputed offset.
                if (titleText == null) {
                    titleText = BootCanvas.getText(dialogId, lang);
                    helpText = BootCanvas.getText(languageIndex, unit + 99);
                    cursor = 0;
                    currentUnit = unit;
                    hasIcon = have;
                    boolean flag = currentUnit != -1 && currentUnit <= 2;
                    font.style = 5;
                    String s2 = '}' + titleText;
                    font.setText(s2, flag ? 175 : 180);
                    speedTimer = 0;
                    // Dialog coordinates are in world space. Subtracting the camera turns them
                    // into screen space.
                    titleX = dx - BootCanvas.cameraX;
                    titleY = dy - BootCanvas.cameraY;
                    BootCanvas.startLevel(5);
                }
                break;
            case 113:
                unregisterActor(actor);
                break;
            case 114:
                BootCanvas.arrowFrame = randomRange(0,5);
                // cameraX + 120 and cameraY + 160 are the centre of the 240x320 screen in world
                // coordinates.
                BootCanvas.player.showAt(BootCanvas.arrowFrames[BootCanvas.arrowFrame], BootCanvas.cameraX + 120, BootCanvas.cameraY + 160);
                BootCanvas.arrowTargetX = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                BootCanvas.arrowTargetY = (short)((data[ip++] & 0xFF) + ((data[ip++] & 0xFF) << 8));
                BootCanvas.arrowActive = true;
                BootCanvas.arrowDone = false;
                break;
            case 115:
                BootCanvas.confirmed = false;
                break;
            case 117:
                BootCanvas.animDone = true;
                BootCanvas.focusIndex = data[ip++] & 0xFF;
                BootCanvas.cineFrame = actor.posX;
                BootCanvas.cineCounter = actor.posY;
                BootCanvas.selectedItem = 0;
                BootCanvas.bonusParamB = data[ip++] & 0xFF;
                break;
            case 119:
                startLevel(17);
                Sprite.enabled = false;
                break;
            case 121:
                startLevel(18);
                break;
            case 120:
                actor.aiMode = data[ip++] & 0xFF;
                break;
        }

        return next;
    }

    public static void saveRecord(boolean write) {
        try {
            // The store is created if it does not exist, so a first read finds zero records and
            // returns without loading.
            RecordStore store = RecordStore.openRecordStore("/dvseed.sav", true);
            if (store.getNumRecords() <= 0) {
                if (!write) {
                    store.closeRecordStore();
                    return;
                }

                // The first write adds the record. In a new record store the first id is 1, which
                // the later setRecord and getRecord calls rely on.
                store.addRecord(BootCanvas.bufferData, 0, bufferSize);
            } else if (write) {
                store.setRecord(1, BootCanvas.bufferData, 0, bufferSize);
            } else {
                // bufferData must be large enough for the stored record. saveLoaded is set only
                // after a successful read.
                store.getRecord(1, BootCanvas.bufferData, 0);
                BootCanvas.saveLoaded = true;
            }

            store.closeRecordStore();
        } catch (Exception ex) {
            ex.toString();
        }
    }

    private static void drawSplash() {
        setClipRect(0, 0, 240, 320);
        if (backgroundImage == null) BootCanvas.loadLevelImage(0, true);
        drawImage(backgroundImage, 0, 0, 0);
        font.style = 0;

        // The prompt blinks: it is drawn when animTick2 % 10 is 6 to 9, which is 4 ticks out of
        // every 10.
        if (animTick2 % 10 > 5) {
            font.drawString(graphics, BootCanvas.getText(languageIndex, 12), 120, 300, 17);
        }

        if (anyKeyPressed()) {
            changeScreen(2);
            bonusKind = 1;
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
        // Each frame can advance at most one step. A wrong key resets to the start, and that wrong
        // key is not counted as the first step.
        if (isKeyPressed(cheatSequence[cheatIndex])) {
            cheatIndex++;
            if (cheatIndex == cheatSequence.length) {
                cheatIndex = 0;
                playSoundOnce(-1);
                // Keys are cleared so the final key of the sequence does not also act in this
                // frame.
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
        // prevPressed still holds last frame's presses here. A non-empty set is remembered in
        // pressTimer, and animTick3 restarts so the age of that press can be measured.
        if (prevPressed != 0) {
            pressTimer = prevPressed;
            animTick3 = 0;
        }
        if (relPressed != 0)
            holdFrames = -1;

        animTick3++;
        // The held set changed, or nothing is held, so the current hold has ended. While the
        // player is in state 5 or 6, a hold of 0 to 2 frames counts as a short press.
        if (prevHeld != heldKeys || prevHeld == 0) {
            if (player != null && (player.state == 5 || player.state == 6) && holdFrames >= 0) {
                if (holdFrames <= 2) {
                    Actor.shortPress = true;
                } else {
                    Actor.shortPress = false;
                }
            }
            holdFrames = -1;
        }
        if (prevHeld != 0)
            holdFrames++;
        prevHeld = heldKeys;
        // Presses gathered by keyPressed since the last frame become visible to isKeyPressed for
        // exactly one frame. The accumulators are then cleared.
        prevPressed = pressedKeys;

        relPressed = relHeld;

        pressedKeys = 0;
        relHeld = 0;
    }

    protected final void keyPressed(int key) {
        pressedKeys |= keyToMask(key);
        // The key also goes into prevHeld, so isKeyHeld reports it at once, before the next
        // updateInput.
        prevHeld |= pressedKeys;
        heldKeys |= pressedKeys;
    }

    protected final void keyReleased(int key) {
        relHeld |= keyToMask(key);
        // Released keys leave both held sets at once. relHeld keeps them for one frame as
        // relPressed.
        BootCanvas.heldKeys &= ~relHeld;
        BootCanvas.prevHeld &= ~relHeld;
    }

    public static boolean isKeyHeld(int keyMask) {
        return (BootCanvas.prevHeld & keyMask) != 0;
    }

    public static boolean isKeyPressed(int keyMask) {
        return (BootCanvas.prevPressed & keyMask) != 0;
    }

    private static boolean isKeyTapped(int keyMask) {
        // This is true when the same key combination as the previous press comes again while
        // animTick3 is under 5. animTick3 counts frames since that earlier press.
        return (BootCanvas.prevPressed & keyMask) != 0 &&
                BootCanvas.prevPressed == BootCanvas.pressTimer && BootCanvas.animTick3 < 5;
    }

    private static boolean anyKeyPressed() {
        return BootCanvas.prevPressed != 0;
    }

    public static void clearKeys() {
        heldKeys = 0;
        prevHeld = 0;
        prevPressed = 0;
        relPressed = 0;
        pressedKeys = 0;
        relHeld = 0;
    }

    private static void updateSnow() {
        // Streaks are drawn only in game modes 2 and 3, outside scene 1, and while accentHidden is
        // set.
        if (!isGameMode() || currentScene == 1) return;

        if (!accentHidden) return;

        // The first 30 slots are seeded once. accentValues is the x position, spread 8 pixels
        // apart, and accentOffsets is the y position.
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
            // On screens 14 and 31 the streaks stop moving but are still drawn.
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

        // On screen 14 a pending flash is cancelled without drawing. Otherwise a paused flash
        // fills for one frame, and a normal flash fills with seeds 0 and 1 over two frames before
        // it unlocks.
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
                // The three rings are offset by 180 / 12 = 15 phase steps. The ring width rises to
                // 70 at phase 90 and falls back. For example, phase 45 and phase 135 both give 35.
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
                // The ring centre is 30 above the player. 65 is that 30 plus half of the 70 ring
                // height. Each arc is drawn twice, 1 pixel apart, to make it thicker.
                drawArcShape(player.posX - menuX / 2 - BootCanvas.cameraX, player.posY - 30 - 35 - cameraY, menuX,
                        70, startAngle, 180);
                drawArcShape(player.posX - menuX / 2 + 1 - BootCanvas.cameraX, player.posY - 30 - 35 - cameraY, menuX,
                        70, startAngle, 180);
                ring++;
            }
            menuScroll = (menuScroll + 3) % 180;
        } else if (n == 1) {
            while (ring < 3) {
                phase = (width + ring * (180 / 12)) % 180;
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
            width = (width + 4) % 180;
        } else if (n == 888) {
            // Cosine values of 0 are skipped, because radius and offset both divide by
            // lookupCos(width).
            if (width == 0 || width == 180 || lookupCos(width) == 0) {
                width = (width + 1) % 45;
                return;
            }
            // 8960 is 35 << 8, which matches the >> 8 on the offset line. Both scale a 35-pixel
            // base by the lookup's fixed-point factor.
            int radius = 8960 / lookupCos(width);
            int offset = 35 * lookupSin(width) * lookupCos(45) / lookupCos(width) >> 8;
            System.out.println("r2  " + radius);
            System.out.println("r3  " + offset);
            if (bool) {
                drawArcShape(player.posX + offset - radius - BootCanvas.cameraX, player.posY - 30 + offset - radius - cameraY,
                        radius * 2, radius * 2, 135 - width, width * 2);
            } else {
                drawArcShape(player.posX - offset - radius - BootCanvas.cameraX, player.posY - 30 - offset - radius - cameraY,
                        radius * 2, radius * 2, 315 - width, width * 2);
            }
            width = (width + 1) % 45;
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
        // n2 is capped at 10 so a stripe reaches at most 10 * 24 = 240 pixels, the full screen
        // width. Even rows grow from the left and odd rows from the right.
        if (n2 > 10) n2 = 10;

        for (int i = 0; i < n; ++i) {
            if (i % 2 == 0) {
                drawLine(0, i + n3, n2 * 24, i + n3);
            } else {
                drawLine(240 - n2 * 24, i + n3, 240, i + n3);
            }
        }
    }

    /**
     * The border leaves the four corner pixels open. It spans x-1..x+w+1 horizontally and y..y+h+2
     * vertically.
     */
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

    private static void drawLevelSelect(boolean bool) {
        if (BootCanvas.bitCount != 2) {
            // For creditsEarned 7 to 9 all layers scroll with fadeCounter. Otherwise the back
            // layers move at 1/8 and 1/4 of that speed.
            if (BootCanvas.creditsEarned >= 7 && BootCanvas.creditsEarned <= 9) {
                refreshTiles(BootCanvas.fadeCounter, 0, true);
                drawTileLayer(BootCanvas.fadeCounter, 0, 2);
                drawTileLayer(BootCanvas.fadeCounter, 0, 1);
            } else {
                refreshTiles(BootCanvas.fadeCounter >> 3, 0, true);
                drawTileLayer(BootCanvas.fadeCounter >> 2, 0, 2);
                drawTileLayer(BootCanvas.fadeCounter, 0, 1);
            }
            // Key bit 2048 is '*'. After the cheat, it toggles enemyAlive to 10 and back, keeping
            // the previous value in menuSeed.
            if (isKeyPressed(2048) && bool && cheatDone) {
                hasCheat = !hasCheat;
                if (hasCheat) {
                    BootCanvas.menuSeed = BootCanvas.enemyAlive;
                    BootCanvas.enemyAlive = 10;
                } else {
                    BootCanvas.enemyAlive = BootCanvas.menuSeed;
                }
            }
        }

        if (!bool && BootCanvas.bitCount < 2) {
            setDrawColor(1426063360);
            fillRect(0, 0, 240, 320);
        }
        setDrawColor(0);
        fillRect(0, 0, 240, 72);
        if (!bool) {
            fillRect(0, 226, 240, 107);
        } else {
            fillRect(0, 193, 240, 140);
        }
        if (BootCanvas.backgroundImage2 == null) {
            BootCanvas.loadLevelImage(0, false);
        }
        BootCanvas.drawImage(BootCanvas.backgroundImage2, 65, 5, 0);
        BootCanvas.sprites[33].drawFrame(BootCanvas.graphics, !bool ? 38 : (37 + (BootCanvas.enemyAlive == 0 ?
                0 : (BootCanvas.animTick2 % 6 >> 1))), 120, 160, 0, 0, 0);
        if (bool) {
            BootCanvas.font.style = 5;
            BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, 46) +
                    " " + (BootCanvas.creditsEarned + 1), 120, 264, 3);
        }
        BootCanvas.font.style = 2;
        BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, !bool ? 44 : (47 +
                BootCanvas.creditsEarned)), 120, !bool ? 275 : 290, 3);
        // bitCount is a small state machine. 1 grows the stripes until fadeLevel reaches 11 and
        // then moves to 2 with fadeLevel at 12. 2 shows the spinner, 3 shrinks the stripes back to
        // 0, and 0 is idle.
        if (BootCanvas.bitCount == 1) {
            drawStripes(bool ? 123 : 162, BootCanvas.fadeLevel, 71);
            ++BootCanvas.fadeLevel;
            if (BootCanvas.fadeLevel >= 11) {
                BootCanvas.fadeLevel = 12;
                BootCanvas.bitCount = 2;
                BootCanvas.introTimer = 0;
            }
        } else if (BootCanvas.bitCount == 3) {
            --BootCanvas.fadeLevel;
            drawStripes(bool ? 123 : 162, BootCanvas.fadeLevel, 71);
            if (BootCanvas.fadeLevel <= 0) BootCanvas.bitCount = 0;
        } else if (BootCanvas.bitCount == 2 || (BootCanvas.bitCount == 1 && BootCanvas.fadeLevel >= 9)) {
            fillRect(0, 71, 240, 123 + (bool ? 0 : 33));
            Actor.drawSpinner(120, bool ? 120 : 145, 120, bool ? 120 : 145, 40, 35,
                            3 * BootCanvas.animTick2);
            BootCanvas.font.style = 5;
            BootCanvas.font.drawString(BootCanvas.graphics, BootCanvas.getText(BootCanvas.languageIndex, 28), 120,
                    180 + (bool ? 0 : 25), 17);
        }
        if (bool) {
            byte sfx = -1;
            int kind = BootCanvas.cursorRow - 10;
            // cursorRow must be at least 10. kind indexes menuLayouts, menuMasks and
            // levelThresholds[kind + 1].
            byte[] levels = BootCanvas.menuLayouts[kind];
            byte[] sfxy = BootCanvas.menuMasks[kind];
            // sfx is read only while enemyAlive is below the next threshold. Then enemyAlive -
            // levelThresholds[kind] must be a valid index into levels.
            if (BootCanvas.levelThresholds[kind + 1] - 1 >= BootCanvas.enemyAlive) {
                sfx = levels[BootCanvas.enemyAlive - BootCanvas.levelThresholds[kind]];
            }
            int point = 0;
            if (BootCanvas.enemyAlive != 10 && kind == 0) {
                point = 4;
            }
            // menuMasks rows hold x,y pairs, so there are length >> 1 points. Drawing stops at
            // point sfx when sfx is positive. For kind 0 the first 4 points are skipped unless
            // enemyAlive is 10.
            for (; point < sfxy.length >> 1 && (sfx <= 0 || point < sfx); point++) {
                int px = 120 + sfxy[point << 1];
                int py = 235 + sfxy[(point << 1) + 1];
                if (BootCanvas.clockDivider != 2 && BootCanvas.clockTicks == point) {
                    drawFrameBox(px - 2, py - 2, 4, 4, true, 15395562, 15480832);
                } else {
                    drawFrameBox(px - 1, py - 1, 2, 2, true, 13079364, 4196354);
                }
            }
            // The last entry of levels gets no marker.
            for (int step = 0; step < levels.length - 1; step++) {
                BootCanvas.sprites[33].drawFrame(BootCanvas.graphics, 40, 120 + sfxy[levels[step] << 1],
                        235 + sfxy[(levels[step] << 1) + 1], 0, 0, 0);
            }
            if (BootCanvas.clockDivider == 2) {
                BootCanvas.sprites[33].drawAnimFrame(BootCanvas.graphics, 2, BootCanvas.fadeCounter % 8, 120 + BootCanvas.menuData[(BootCanvas.creditsEarned << 1)], (239 + BootCanvas.menuData[(BootCanvas.creditsEarned << 1) +
                        1]) - 4, 0, 0, 0);
            }
        }
        // The counter advances only when idle or on the non-bool screen, which also drives the
        // parallax above.
        if (BootCanvas.bitCount == 0 || !bool) ++BootCanvas.fadeCounter;
    }

    private static void updateCursorPath() {
        int offset = 0;
        int row = BootCanvas.cursorRow - 10;
        int index = 0;
        while (index < row) {
            // Row sizes are 2, 3, 2, then 3 for every later row. For example, cursorRow 12 gives
            // an offset of 2 + 3 = 5, so creditsEarned 6 is column 1.
            offset += index == 0 ? 2 : index == 2 ? 2 : 3;
            index++;
        }
        int column = BootCanvas.creditsEarned - offset;
        BootCanvas.clockTicks = BootCanvas.menuLayouts[row][column];
        // When the clock runs, the phase comes from the previous entry, or 0 at column 0.
        // Otherwise it reads column + 1, so that entry must exist.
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
}

package app.boot;

import SellaNia.GameListener;
import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {

    static Sprite hudSprite;
    static Sprite bodyFont;
    private static Sprite[] cachedSprites = new Sprite[2];
    private static Image backgroundImage2;
    private static Random random;
    private static Graphics graphics;
    public static int cameraMode;
    public static int menuCursor2;
    public static long startTime;
    static long lastTickMillis = 0L;
    public static int scrollX;
    public static int scrollY;
    public static int currentTextIndex;
    public static int cameraX;
    public static int hitCounter;
    public static int spawnCounter;
    public static int minY;
    public static int cursorRow;
    public static int bannerTarget;
    public static boolean cameraSnap = false;
    static int iconAnimIdx;
    static boolean isTransitioning;
    private static Image logoImage;
    private static Sprite menuSprite;
    static final int[] stageTypes = new int[]{0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    public static int stage;
    public static boolean debugMode;
    public static boolean gameOver;
    public static boolean keyHeld;
    public static int continuesLeft;
    private static Image overlayImage;
    public static int gridWidth = 36;
    public static int gridHeight = 24;
    public static int[] counters = new int[5];
    static int menuIndex = -1;
    private static int[][] menuItems = {{1, 2, 5, 36, 7, 6, 8, 9, 10}, {1, 14, 8, 10}, {12}, {4, 3, 5, 36, 7, 6, 8, 9, 10},
            {31, 32, 33}, {26, 89, 82}, {26, 89}, {48, 49}, {37, 38}};
    static boolean gameOver2 = false;
    static boolean musicOn = true;
    public static int bannerOffsetY;
    public static Entity buttonB;
    public static int cursorStep;
    public static int bossHeight;
    public static int bossTimer;
    public static int coins;
    public static int maxY;
    public static int cameraPos;
    static byte[] frameLinks = {4, 5, -1, 4, 5, -1, -1, -1, -1, 4, 5, -1, 2, 3, -1, 0, 1, -1, 2, 3, -1, -1, -1, -1, 0, 1, -1, 6, 7, -1, 6, 7, -1};
    static byte[] unlockFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static Entity player;
    public static int mapWidth2;
    private static int mapHeight2;
    static String currentText;
    public static byte[][][] frameData;
    public static short[] scriptIds;
    public static short[] scriptStates;
    public static int[][] scriptOffsets;
    public static boolean scriptsDirty;
    public static boolean cutsceneActive;
    public static int activeScript;
    static final int[] frameDelayTable = {6, 2, 2, 0, 2, 6, 2, 2};
    static byte[] saveData = new byte[512];
    static int keysPressedNow;
    static int keysDownThisFrame;
    static int keysMask;
    static int keysHeldNext;
    static int keysHeld;
    static int holdFrames;
    static int keysReleasedNow;
    static int keysReleasedThisFrame;
    static int frameStreak;
    static int[] keyHistory;
    static final int[][] comboPatterns = new int[][]{
            {2, 1, 1, 64}, {128, 16, 1, 512}, {64, 128, 8, 2048}
    };
    private static int creditsY;
    public static byte[][] soundData = new byte[37][];
    public static Player[] players;
    public static int[] playerSounds;
    public static boolean hintsEnabled = true;
    public static boolean musicEnabled = true;
    public static int lastSoundId = -1;

    // Advances every running script by one frame.
    private static void updateScripts() {
        // While scriptsDirty is set, no script advances and the camera deltas keep their previous
        // values.
        if (scriptsDirty) return;
        currentTextIndex = 0;
        cameraX = 0;
        Entity entity = null;
        // Pressing this key marks the cutscene as skipped, which blocks chaining into activeScript
        // below.
        if (isKeyPressed(131072)) {
            cutsceneActive = true;
        }
        for (int si = 0; si < scriptIds.length; si++) {
            if (scriptStates[si] >= 0) {
                boolean finished = true;
                byte[][] script = frameData[si];
                // elapsed is the frame count before this update, so the first update of a script
                // sees 0.
                int elapsed = scriptStates[si]++;
                for (int ai = 0; ai < script.length; ai++) {
                    Entity actor = null;
                    byte[] anim = script[ai];
                    // The last two bytes of every track hold its restart offset, so commands
                    // remain only while the read offset is below length - 2.
                    if (scriptOffsets[si][ai] < anim.length - 2) {
                        int opType;
                        switch (opType = anim[0]) {
                            case 2:
                                actor = findSpriteById((anim[2] & 0xFF) + ((anim[3] & 0xFF) << 8));
                                break;
                            case 3: {
                                short spawnId;
                                int ownerKey;
                                // The key packs spawnId << 16, script << 8 and track, so a spawn
                                // is reused on later frames; for example spawnId 5, script 2,
                                // track 3 gives 327680 + 512 + 3 = 328195. Script and track
                                // indexes must stay below 256 or keys collide.
                                if ((actor = findPendingById(ownerKey = ((spawnId = (short) ((anim[2] & 0xFF) + ((anim[3] & 0xFF) << 8))) << 16) + (si << 8) + ai)) == null) {
                                    player.setPose(0, spawnId, 0, 200);
                                    // The new actor is taken from Entity.spare and the slot is
                                    // cleared so the same entity is not handed out twice.
                                    actor = Entity.spare;
                                    Entity.spare = null;
                                    actor.spawnKey = ownerKey;
                                    actor.visible = false;
                                    addPending(actor);
                                }
                                break;
                            }
                        }
                        if (actor != null) actor.alive = true;

                        int opPos = scriptOffsets[si][ai];
                        int endX = 0, endY = 0;
                        short endAlpha = 0;
                        short endFrame = -1, alphaFrame = -1;
                        // Each block starts with a little-endian 16-bit frame number, then a
                        // one-byte command count.
                        short frameIdx = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                        opPos += 2;
                        byte commandCount = anim[opPos++];
                        for (int i = 0; i < commandCount; i++) {
                            byte opCode;
                            // A signed byte can only reach 127, so this path covers codes 100 to
                            // 127. executeCommand returns the argument length, so the offset skips
                            // the arguments even when the command does not run.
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
                                    // Targets are recorded only while the block's frame is still
                                    // ahead or current. The movement itself is spread over the
                                    // remaining frames further down.
                                    if (elapsed <= frameIdx) {
                                        endX = posX;
                                        endY = posY;
                                        if (opCode == 21) {
                                            // For command 21, a negative coordinate keeps the
                                            // actor's current value on that axis.
                                            if (posX < 0) {
                                                endX = actor.x;
                                            }
                                            if (posY < 0) {
                                                endY = actor.y;
                                            }
                                        }
                                        if (opCode == 12) {
                                            // Command 12 centres the 240x320 screen on the point,
                                            // so half the screen is subtracted: 120 and 160.
                                            endX -= (240 >> 1);
                                            endY -= (320 >> 1);
                                        }
                                        // Camera targets are clamped to the map. With mapWidth2
                                        // 480, endX stays within 0..240.
                                        if (opCode == 11 || opCode == 12) {
                                            if (endX < 0) {
                                                endX = 0;
                                            } else if (endX > mapWidth2 - 240) {
                                                endX = mapWidth2 - 240;
                                            }
                                            if (endY < 0) {
                                                endY = 0;
                                            } else if (endY > mapHeight2 - 320) {
                                                endY = mapHeight2 - 320;
                                            }
                                        }
                                        endFrame = frameIdx;
                                    }
                                    // A spawned actor whose first block is frame 0 is placed at
                                    // its position at once instead of sliding in from 0,0.
                                    if (opType == 3 && elapsed == 0 && frameIdx == 0) {
                                        actor.x = posX;
                                        actor.y = posY;
                                    }
                                    continue;
                                }
                                case 22:
                                case 32:
                                case 42:
                                    // State changes fire on every update once their frame is
                                    // reached, not only on the exact frame.
                                    if (frameIdx <= elapsed) {
                                        int animIdx = anim[opPos];
                                        if (opCode == 22) {
                                            animIdx = (short) ((anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8));
                                        }
                                        // A one-byte index read as negative is lifted back into
                                        // 0..255.
                                        if (animIdx < 0) {
                                            animIdx += 256;
                                        }
                                        actor.setAnim(animIdx);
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
                                        int mask = (anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8) + (anim[opPos + 2] & 0xFF) << 16 + ((anim[opPos + 3] & 0xFF) << 24);
                                        actor.flags |= mask >> 16;
                                        actor.visible = (actor.flags & 1) != 0;
                                    }
                                    // All four argument bytes are skipped whether or not the
                                    // command fired, which keeps the stream aligned.
                                    opPos += 4;
                                    continue;
                                case 24:
                                case 44:
                                    if (frameIdx <= elapsed) {
                                        int mask = (anim[opPos] & 0xFF) + ((anim[opPos + 1] & 0xFF) << 8) + (anim[opPos + 2] & 0xFF) << 16 + ((anim[opPos + 3] & 0xFF) << 24);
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
                                    // Commands 34 to 36 name a target entity and then fall through
                                    // to the shared argument reading below.
                                    int target = (anim[opPos++] & 0xFF) + ((anim[opPos++] & 0xFF) << 8);
                                    entity = findSpriteById(target);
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
                            int stageId = -1;
                            if (numArgs >= 1) {
                                stageId = (anim[opPos++] & 0xFF) + ((anim[opPos++] & 0xFF) << 8);
                            }
                            if (numArgs >= 2) {
                                ++opPos;
                                ++opPos;
                            }
                            if (numArgs >= 3) {
                                ++opPos;
                                ++opPos;
                            }
                            // When a target entity was found, the command does nothing and the
                            // entity is cleared for the next command. Otherwise the HUD option is
                            // applied on the exact frame only.
                            if (entity != null) entity = null;
                            else if (elapsed == frameIdx) applyHudOption(stageId, numArgs);
                        }

                        // The offset moves past this block once its frame is reached or passed.
                        // Before that, the same block is read again on the next update.
                        if (elapsed == frameIdx) {
                            scriptOffsets[si][ai] = opPos;
                        } else if (frameIdx < elapsed) {
                            scriptOffsets[si][ai] = opPos;
                        }
                        // A spawned actor is removed as soon as its track runs out of commands.
                        if (scriptOffsets[si][ai] < anim.length - 2) {
                            finished = false;
                        } else if (opType == 3) {
                            removeSprite(actor);
                        }
                        int tmpX, tmpY;
                        if (endFrame >= 0) {
                            // Each update moves 1/remainingFrames of the remaining distance, so
                            // the target is hit exactly on endFrame. For example, 30 pixels from
                            // frame 0 to 2 gives 10, 10, 10. remainingFrames is at least 1 because
                            // targets are only recorded while elapsed <= frameIdx.
                            int remainingFrames = endFrame - elapsed + 1;
                            if (opType == 1) {
                                // The per-frame camera step is also kept in currentTextIndex and
                                // cameraX, which are reset to 0 at the top of each update.
                                currentTextIndex = (tmpX = (endX - scrollX) / remainingFrames);
                                scrollX += tmpX;
                                cameraX = (tmpY = (endY - scrollY) / remainingFrames);
                                scrollY += tmpY;
                            } else if (actor != null) {
                                actor.x += (endX - actor.x) / remainingFrames;
                                actor.y += (endY - actor.y) / remainingFrames;
                                actor.refresh();
                            }
                        }
                        if (alphaFrame >= 0 && actor != null) {
                            // Alpha is interpolated the same way as position and copied into every
                            // alpha field, so none of them lag behind.
                            actor.alpha += (endAlpha - actor.alpha) / (alphaFrame - elapsed + 1);
                            actor.sprite.opacity = actor.sprite.tint = actor.alpha;
                            actor.alphaLast = actor.alphaTarget = actor.alpha;
                            actor.refresh();
                        }
                    }
                }
                // A script ends only when all of its tracks are exhausted.
                if (finished) {
                    stopScript(si);
                    // A follow-up script chosen by command 101 starts only when the skip key was
                    // not pressed this update. Its tracks restart from the offsets stored in their
                    // last two bytes.
                    if (activeScript >= 0 && !cutsceneActive) {
                        resetScript(activeScript);
                        script = frameData[si];
                        for (int ai = 0; ai < script.length; ai++) {
                            byte[] anim;
                            scriptOffsets[si][ai] = ((anim = script[ai])[anim.length - 2] & 0xFF) + ((anim[anim.length - 1] & 0xFF) << 8);
                        }
                    }
                }
            }
        }
    }

    private static void applyHudOption(int option, int mode) {
        // One-argument commands change nothing. Two-argument commands map options 0..2 to banner
        // offsets and option 3 to state 15. Three-argument commands are ignored.
        if (mode == 1) return;
        else if (mode == 2) {
            switch (option) {
                case 0:
                    bannerOffsetY = 160;
                    break;
                case 1:
                    bannerOffsetY = 35;
                    break;
                case 2:
                    bannerOffsetY = 0;
                    break;
                case 3:
                    changeState(15);
                    break;
            }
        }
    }

    // Number of argument bytes taken by a command code from 100 on.
    private static int getFrameDelay(int idx) {
        // The table is indexed from code 100, so only codes 100..107 are valid.
        return frameDelayTable[idx - 0x64];
    }

    // Runs a command code from 100 on when its frame is reached; returns its argument length.
    private static int executeCommand(int cmd, byte[] buf, int n, int elapsed, int delay) {
        int elapsed2 = getFrameDelay(cmd);
        // A command runs only on the exact frame of its block. On every other update only its
        // length is returned, so it fires once.
        if (elapsed != delay) {
            return elapsed2;
        }
        int opValue;
        Entity slot;
        switch (cmd) {
            case 100:
                opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int px = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int py = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                (slot = findSpriteById(opValue)).moveTo(px, py);
                break;
            case 101:
                opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                // An activeScript of -2 blocks chaining, and the command then clears it to -1.
                if (activeScript != -2) {
                    activeScript = indexOfScript(opValue);
                    break;
                }
                activeScript = -1;
                break;
            case 102:
                // A negative id stops all sounds, ids below 18 loop, and the rest play once.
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
                setShake(opValue = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8)), true);
                break;
            case 105:
                int hintIdx = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int hintPrimaryId = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                n += 2;
                int hintSecondaryId = (short) ((buf[n] & 0xFF) + ((buf[n + 1] & 0xFF) << 8));
                if (hintIdx == 1) {
                    if (loadText(8, 3, hintPrimaryId, hintSecondaryId)) {
                        cutsceneActive = false;
                        changeState(21);
                    }
                    break;
                }
                // Any hint type other than 1 reads its text from a group that depends on the
                // current stage.
                if (loadText(2, 5 + stage, hintPrimaryId, hintSecondaryId)) {
                    cutsceneActive = false;
                    changeState(21);
                }
                break;
        }
        return elapsed2;
    }

    // Clears the save data but keeps its first two bytes.
    private static void resetSave() {
        // Bytes 0 and 1 survive a reset, and the cleared data is written back at once.
        int curMusicType = readByte(saveData, 0), cheatXorKey = readByte(saveData, 1);
        saveData = new byte[512];
        writeByte(saveData, 0, (byte) curMusicType);
        writeByte(saveData, 1, (byte) cheatXorKey);
        saveRecords(true);
        musicOn = true;
    }

    public static void saveRecords(boolean isSaving) {
        try {
            RecordStore recordstore;
            // The store holds one 512-byte record. The first save adds it; a load from an empty
            // store leaves saveData as it was. Any exception leaves memory unchanged.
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
            return;
        }
    }

    // Maps a device key code to its input bit.
    private static int keyToFlag(int n) {
        // Number keys 0..9 map to bits 0x1..0x200, '#' to 0x400 and '*' to 0x800. The negative
        // device codes take the higher bits; any other key yields 0 and is ignored.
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
        int cmpIdx;
        if (keyHistory == null) {
            keyHistory = new int[comboPatterns[0].length];
        }
        // The window of the last four masks shifts only on frames with a new press. The whole mask
        // is stored, so pressing two keys together never matches a single-key step.
        if (hasKeyInput()) {
            for (cmpIdx = 0; cmpIdx < keyHistory.length - 1; ++cmpIdx) {
                keyHistory[cmpIdx] = keyHistory[cmpIdx + 1];
            }
            keyHistory[keyHistory.length - 1] = keysPressedNow;
            for (cmpIdx = 0; cmpIdx < comboPatterns.length; ++cmpIdx) {
                boolean equal = true;
                for (int i = 0; i < comboPatterns[cmpIdx].length; ++i) {
                    if (keyHistory[i] != comboPatterns[cmpIdx][i]) {
                        equal = false;
                        break;
                    }
                }
                if (equal) {
                    // A match empties the history, so the same presses cannot trigger twice.
                    keyHistory = null;
                    return cmpIdx;
                }
            }
        }
        return -1;
    }

    private static void advanceKeyState() {
        if (keysPressedNow != 0) {
            frameStreak = 0;
        }
        ++frameStreak;
        // holdFrames drops to -1 when the held set changes and is then incremented, so it counts
        // frames the current set has stayed unchanged, starting at 0.
        if (keysHeld != keysHeldNext) {
            holdFrames = -1;
        }
        if (keysHeld != 0) {
            ++holdFrames;
        }
        // Presses and releases gathered since the last frame become visible here and the
        // accumulators restart. The isKey queries therefore see one stable set per frame.
        keysHeld = keysHeldNext;
        keysPressedNow = keysDownThisFrame;
        keysReleasedNow = keysReleasedThisFrame;
        keysDownThisFrame = 0;
        keysReleasedThisFrame = 0;
    }

    protected final void keyPressed(int keyCode) {
        keysDownThisFrame |= keyToFlag(keyCode);
        // In mode 8 under these conditions a press is discarded. -262145 is ~0x40000, so every bit
        // except 0x40000 is cleared.
        if (cameraMode == 0x8 && player != null && player.type == 0xB1 || cameraMode == 0x8 && continuesLeft >= 1) {
            clearInput(-262145);
            return;
        }
        // Held bits are set at once so a press counts as held before the next frame update.
        keysHeld |= keysDownThisFrame;
        keysHeldNext |= keysDownThisFrame;
    }

    protected final void keyReleased(int keyCode) {
        keysReleasedThisFrame |= keyToFlag(keyCode);
        // Only the next-frame set is cleared, so keysHeld still shows the key until
        // advanceKeyState runs.
        keysHeldNext &= ~keysReleasedThisFrame;
    }

    public static boolean isAnyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyPressed(int mask) {
        if ((keysPressedNow & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isKeyReleased(int mask) {
        if ((keysReleasedNow & mask) != 0) {
            return true;
        }
        return false;
    }

    private static boolean hasKeyInput() {
        return keysPressedNow != 0;
    }

    public static void resetInput() {
        keysMask = keysHeldNext = keysHeld = keysDownThisFrame = keysPressedNow = keysReleasedNow = keysReleasedThisFrame = 0;
        // Resetting input also resets the entity pool.
        Entity.resetPool();
    }

    public static void clearInput(int mask) {
        keysHeldNext &= ~mask;
        keysHeld &= ~mask;
        keysPressedNow &= ~mask;
        keysReleasedNow &= ~mask;
        keysDownThisFrame &= ~mask;
        keysReleasedThisFrame &= ~mask;
        keysMask &= ~mask;
    }

    private static void drawTitleScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (cameraMode == 6 && backgroundImage2 != null) {
            graphics.drawImage(backgroundImage2, 0, 0, 0);
            fillPixelRect(graphics, 0, 0, 240, 320, -1342177280);
        }
        graphics.setClip(0, 0, 240, 280);
        String info = "222";
        if (cameraMode == 6) {
            info = getString(1, 0);
        }
        if (cameraMode == 0x18) {
            bodyFont.drawString(graphics, info, 120, 160, 3);
        } else {
            bodyFont.drawString(graphics, info, 120, creditsY, 17);
            // Credits scroll up one pixel per frame and wrap back to 280 once the whole text is
            // more than 6 pixels above the top.
            --creditsY;
            if (bodyFont.measureString(info, 240) + creditsY < -6) {
                creditsY = 280;
            }
        }
        graphics.setClip(0, 0, 240, 320);

        showMessage(cameraMode == 0x18 ? "" : getString(0, 20), cameraMode == 6 ? "" : getString(0, 19));
        if (isKeyPressed(262144) && cameraMode == 20) {
            changeState(9);
            return;
        }
        if (isKeyPressed(327712) && cameraMode == 0x18) {
            changeState(27);
            return;
        }
        // While any of these keys is held, the back key below is not handled.
        if (isAnyHeld(65568)) {
            return;
        }
        if (isAnyHeld(16388)) {
            return;
        }
        // Holding these keys scrolls the credits 5 extra pixels per frame.
        if (isAnyHeld(33024)) {
            creditsY -= 5;
            return;
        }
        if (isKeyPressed(131072) && cameraMode != 0x18) {
            popState();
        }
    }

    // Player slot used for a sound id, or -1.
    private static int getScreenGroup(int n) {
        // There are four player slots. Sounds that share a slot replace each other, and ids not
        // listed give -1.
        int n2;
        switch (n) {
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
                n2 = 0;
                break;
            case 18:
            case 21:
            case 31:
            case 33:
                n2 = 1;
                break;
            case 19:
            case 22:
            case 25:
            case 26:
            case 34:
            case 35:
                n2 = 2;
                break;
            case 20:
            case 23:
            case 29:
            case 30:
            case 32:
                n2 = 3;
                break;
            default:
                n2 = -1;
                break;
        }
        return n2;
    }

    private static void loadSounds() {
        // Music and hints both start enabled only when GloftGLMH.running is set.
        musicEnabled = hintsEnabled = GloftGLMH.running;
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
            // All 37 chunks are read in order. An exception stops loading, so later entries stay
            // null, and it is only logged.
            while (i < 37) {
                soundData[i] = readChunk(i);
                i++;
            }
            loadSoundTable();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        System.gc();
    }

    public final void playerUpdate(Player player, String event, Object data) {
        try {
            // When playback ends or stops, lastSoundId is cleared so isPlaying reports false.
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
        try {
            if (soundId == -1) {
                return;
            }
            int screenGroup = getScreenGroup(soundId);
            // Asking for the sound already loaded in its slot does not recreate the player.
            if (playerSounds[screenGroup] == soundId && playerSounds[screenGroup] != -1) {
                return;
            }
            // The slot's old player is closed before a new one is created, so each slot holds at
            // most one player.
            if (players[screenGroup] != null) {
                players[screenGroup].close();
                players[screenGroup] = null;
            }
            // The first four bytes choose the content type: the WAV signature, then the MIDI
            // signature, and anything else is treated as AMR.
            if (soundData[soundId][0] == 82 && soundData[soundId][1] == 73 && soundData[soundId][2] == 70 && soundData[soundId][3] == 70) {
                System.out.println("init WAV");
                players[screenGroup] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/x-wav");
            } else if (soundData[soundId][0] == 77 && soundData[soundId][1] == 84 && soundData[soundId][2] == 104 && soundData[soundId][3] == 100) {
                System.out.println("init MIDI");
                players[screenGroup] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/midi");
            } else {
                players[screenGroup] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), "audio/amr");
            }
            players[screenGroup].realize();
            players[screenGroup].addPlayerListener(AppContext.listener);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isPlaying() {
        boolean isPlaying;
        int screenGroup = getScreenGroup(lastSoundId);
        // Only looping sounds (ids below 18) count as playing. 400 is Player.STARTED.
        if (lastSoundId != -1 && screenGroup != -1 && lastSoundId < 18) {
            Player p;
            isPlaying = (p = players[screenGroup]).getState() == 400;
        } else {
            isPlaying = false;
        }
        return isPlaying;
    }
}

package SOFD;

import SellaNia.Countdown;
import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Menu screen drawing and menu input, plus loading and running the action scripts that move
// the camera and the actors. The helpers called here are declared in the other sections of
// this class.
final class BootCanvas extends Canvas implements Runnable, GameListener {

    static Sprite font;
    public static Sprite[] sprites;

    private static Image backgroundImage;
    public static Graphics graphics;
    public static boolean fastMode;
    public static int[] actionOffsets;
    public static Image backdropImage;
    static Image cachedImage = null;
    public static int frameCounter;
    public static int timeLimit = 60;
    public static int lives = 0;
    public static int screenId;
    public static int animTick2;
    public static long elapsedTime2;
    public static int elapsed2;
    public static boolean censoredFlag = false;
    public static boolean keyLocked;
    static int cineFrame;
    static int cineCounter;
    public static int flashTimer;

    static final int[] barFillColors;
    static final int[] barEdgeColors;
    static final int[] colorTable3;
    public static int cameraX;
    public static int cameraY;
    public static int coinCount;
    public static int combo;
    public static int jumpCount;
    public static int bossHp;
    public static boolean boolSel;

    public static boolean musicOn;
    public static boolean clampedLeft;
    public static boolean clampedBottom;
    public static boolean flagP2;
    public static int fallbackStage;
    public static int fallbackLevel;
    static int lastAction;
    private static boolean hasSaved;
    private static boolean canContinue;
    private static Image backgroundImage3;
    public static int languageIndex;
    public static int animFrame;
    public static int frameDivisor;
    public static boolean busy;
    public static final int[] highlightColors;
    public static int levelIndex;
    public static int scrollX;
    public static int jumpHeight;
    public static int footerY;
    public static int dx;
    public static int dy;
    public static int footerHeight;
    public static int currentUnit;
    public static int currentScene;
    public static Actor currentEntity;

    public static Actor[] actorList;
    static byte[] animFlags;
    private static Graphics bufferGraphics;
    public static Actor player;
    public static Actor boss;

    public static int creditHeight;
    public static int creditWidth;

    private static String[][] textTable;
    private static int currentMenu;
    public static int bonusKind;

    private static byte[][] levelData2;
    static int bonusCount;
    static boolean cursorLeft;

    public static byte[][][] actionScripts;
    public static short[] actionIds;
    public static short[] actionTimers;
    public static int[][] scriptPositions;
    public static boolean fogEnabled;
    public static boolean flipX;
    public static boolean confirmed;
    public static boolean animDone;
    public static int focusIndex;
    public static int activeCount;
    public static int[] activeIds;
    public static byte[] activeStates;
    public static boolean hasFourthUnit;

    static final int[] gotoOffsets;
    static int arrowFrame;
    static boolean arrowActive;
    static boolean arrowDone;
    static int arrowTargetX;
    static int arrowTargetY;

    static final int[] hitMasks;

    static boolean cheatPending;
    static boolean cheatDone;

    public static int bitCount;
    public static boolean musicReady;

    /**
     * The menu background is loaded on the first draw and kept until cleared.
     */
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
        // With the cheat on, the 1 key steps levelIndex through 0 to 10 and wraps to 0. The 2048
        // key drops the background so it reloads, then goes to screen 9.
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
        // While the save popup is shown the selection does not move.
        if (hasSaved) {
            drawPopup();
        } else {
            moveSelection(levelData2[currentMenu].length, true);
        }
        handleInput(currentMenu);
    }

    private static String getItemLabel(int menu, int item) {
        return getText(languageIndex, levelData2[menu][item]);
    }

    private static void drawMenuItems(int menu, int x, int y) {
        int row = 0;
        for (int item = 0; item < levelData2[menu].length; item++) {
            if (menu == 1 && levelData2[menu][item] == 3) {
                font.colorIndex = bonusKind == item ? 2 : 4;
            }
            int itemX = x;
            String label = getItemLabel(menu, item);
            if (menu == 1) {
                font.colorIndex = bonusKind == item ? 2 : 5;
            } else {
                font.colorIndex = bonusKind == item ? 4 : 5;
            }
            // Item text id 8 gets on or off text appended, chosen by musicReady.
            if (levelData2[menu][item] == 8) {
                font.drawString(graphics, label + ": " + (musicReady ? getText(languageIndex, 25) : getText(languageIndex, 26)), itemX, 35 * row + y, 3);
            } else {
                // Rows are 35 pixels apart, starting at y.
                font.drawString(graphics, label, itemX, 35 * row + y, 3);
            }
            if (bonusKind == item && menu == 1) {
                sprites[33].drawFrame(graphics, 1, getFrameIndex(animFrame, 1), 50, 78 + item * 35, 0, 0, 0);
                sprites[33].drawFrame(graphics, 1, getFrameIndex(animFrame, 1), 190, 78 + item * 35, 1, 0, 0);
            }
            row++;
        }
        animFrame++;
        showMessage(menu == 1 ? getText(languageIndex, 20) : "", getText(languageIndex, 23));
    }

    private static void drawSelectedItem(int menu, int x, int y) {
        setDrawColor(0);
        // Clears the bottom 20-pixel strip before drawing.
        fillRect(0, 300, 240, 20);
        String label = getItemLabel(menu, bonusKind);
        if (levelData2[menu][bonusKind] == 8) {
            label = label + ": " + (musicReady ? getText(languageIndex, 25) : getText(languageIndex, 26));
        }
        font.colorIndex = 0;
        if (levelData2[menu][bonusKind] == 8) {
            font.colorIndex = 6;
            Countdown.drawLock(graphics, x + 60, y - 10, 240, 320);
        } else if (levelData2[menu][bonusKind] == 3) {
            font.colorIndex = 2;
        } else {
            font.colorIndex = 0;
        }
        font.drawString(graphics, label, x, y, 3);
        // The arrows sit 16 pixels outside each end of the label, which is centred on x 120.
        int half = font.stringWidth(label) / 2;
        sprites[33].drawFrame(graphics, 1, getFrameIndex(animFrame, 1), 120 + half + 16, 242, 0, 0, 0);
        sprites[33].drawFrame(graphics, 1, getFrameIndex(animFrame, 1), 120 - half - 16, 242, 1, 0, 0);
        // bonusCount drops by one per drawn frame, so a move plays a 7-frame highlight on the side
        // given by cursorLeft.
        if (bonusCount > 0) {
            sprites[17].colorIndex = 2;
            applyClip(0, 0, 240, 320);
            sprites[17].drawFrame(graphics, 26, animFrame % 7, cursorLeft ? 120 - half - 16 : 120 + half + 16, 242, 0, 0, 0);
            bonusCount--;
        }
        animFrame++;
        // canContinue is true only for the duration of this showMessage call.
        canContinue = true;
        showMessage(menu == 1 ? getText(languageIndex, 20) : "", getText(languageIndex, 23));
        canContinue = false;
    }

    private static void moveSelection(int count, boolean bonus) {
        // An empty menu leaves the selection alone.
        if (count <= 0) {
            return;
        }
        if (isKeyPressed(bonus ? 4112 : 16388)) {
            playSoundOnce(-1);
            // Adding count - 1 and taking the remainder steps back one with wrap. Example: count
            // 4, item 0 goes to 3.
            bonusKind += count - 1;
            bonusKind %= count;
            // Moving back starts the highlight only in menus 0 and 2. Moving forward starts it in
            // any menu when bonus is set.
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
            bonusKind++;
            bonusKind %= count;
        }
    }

    /**
     * Reads a little-endian blob: a count byte, then per action a 2-byte id, a script count byte,
     * two unused bytes and its scripts. A script is a type byte, a skipped byte, two more bytes
     * for types 2 and 3, a 2-byte keyframe count, then keyframes. Each keyframe is a 2-byte start
     * tick, a command count and the commands. Count bytes are signed, so only 0 to 127 are usable.
     */
    private static void loadScripts(byte[] rawData) {
        byte[] data = rawData;
        int pos = 0;
        pos++;
        short count;
        actionScripts = new byte[(count = (short) data[0])][][];
        actionIds = new short[count];
        scriptPositions = new int[count][];
        for (int actorIdx = 0; actorIdx < count; actorIdx++) {
            int actionId = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8);
            actionIds[actorIdx] = (short) actionId;
            pos += 2;
            byte scriptCount = data[pos++];
            pos++;
            pos++;
            actionScripts[actorIdx] = new byte[scriptCount][];
            scriptPositions[actorIdx] = new int[scriptCount];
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
                        // Opcodes are signed bytes, so only 100 to 127 reach the gotoOffsets
                        // table, at indices 0 to 27.
                        if (opcode >= 100) {
                            pos += getBranchOffset(opcode);
                            continue;
                        }
                        // These skip widths must match what runScript consumes for each command,
                        // or every later script in the blob is cut at the wrong place.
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
                                // Example: 35 skips 2 + 4 = 6 bytes, a target id plus two
                                // arguments. Commands 37 to 39 skip their arguments only, 2, 4 or
                                // 6 bytes.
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
                actionScripts[actorIdx][scriptIdx] = slot;
                scriptPositions[actorIdx][scriptIdx] = opsStart - scriptStart;
                // Only the script bytes are copied; the two trailing bytes written above stay past
                // length.
                System.arraycopy(data, scriptStart, actionScripts[actorIdx][scriptIdx], 0, length);
            }
        }
        actionTimers = new short[count];
        initScriptOffsets();
    }

    private static void initScriptOffsets() {
        fogEnabled = false;
        // -1 keeps every action from running until startScript sets its timer to 0.
        for (int i = 0; i < actionTimers.length; i++) {
            actionTimers[i] = -1;
        }
        // Each script is rewound to its first keyframe from the offset kept in its trailing two
        // bytes.
        for (int i = 0; i < actionIds.length; i++) {
            byte[][] scripts = actionScripts[i];
            for (int j = 0; j < scripts.length; j++) {
                byte[] script = scripts[j];
                scriptPositions[i][j] = (script[script.length - 2] & 0xff) + ((script[script.length - 1] << 8) & 0xff);
            }
        }
    }

    /**
     * Afterwards only hasPendingActions copes with the null tables; loadScripts must run before
     * any other script call.
     */
    private static void releaseScripts() {
        actionScripts = (byte[][][]) null;
        actionIds = null;
        actionTimers = null;
        scriptPositions = (int[][]) null;
    }

    /**
     * index must be a valid action index. Setting the timer to 0 makes runScript play the action
     * from its first tick, with focus on the boss.
     */
    public static void startScript(int index) {
        hasFourthUnit = false;
        boolSel = true;
        actionTimers[index] = 0;
        scrollX = 35;
        clearKeys();
        Actor.waitTimer = 0;
        Actor.setFocus(boss);
    }

    public static void clearActionTimer(int index) {
        actionTimers[index] = 0;
    }

    /**
     * Rewinds the positions like resumeAction, but -2 keeps the action from running until its
     * timer is set to 0 again.
     */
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
     * Ends an action: timer -2, scroll reset except on screen 15, and endLevel unless the scene is
     * 17 or 18.
     */
    private static void finishAction(int index) {
        hasFourthUnit = true;
        boolSel = false;
        actionTimers[index] = -2;
        if (screenId != 15) {
            scrollX = 0;
        }
        // fallbackStage is set only for actions outside the active list.
        if (!isActive(index)) {
            fallbackStage = 1;
        }
        if (levelIndex != 9 && levelIndex != 4 && levelIndex != 1) {
            fallbackLevel = 1;
        }
        confirmed = true;
        animDone = false;
        focusIndex = -1;
        clearCineActors();
        if (currentScene != 17 && currentScene != 18) {
            endLevel();
        }
    }

    /**
     * Returns -1 when no action has this id.
     */
    public static int indexOfActionId(int id) {
        for (int i = 0; i < actionIds.length; i++) {
            if (actionIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * fogEnabled pauses every action outside the active list. The 131072 key lifts it only once
     * confirmed is set.
     */
    private static void updateInactiveActions() {
        if (isKeyPressed(131072) && confirmed) {
            flipX = true;
            fogEnabled = false;
            clearKeys();
        }
        if (fogEnabled) {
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
            // Actions in the active list are skipped here; updateActiveActions runs them with
            // their own mode.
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

    /**
     * True when a running action is outside the active list. It is false once releaseScripts has
     * cleared the tables.
     */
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
                // Any key press in slow mode removes the linked arrow actor. Only that first press
                // is checked against hitMasks[arrowFrame], and arrowDone records a match.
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
                // In slow mode a step runs only when slowCounter is a multiple of slowDivisor (for
                // a divisor of 2 or more). Example: with divisor 3 it runs on counts 3, 6 and 9.
                if ((Actor.slowCounter + 1) % Actor.slowDivisor != 1) {
                    return;
                }
            }
            byte scriptType;
            int allDone = 1;
            byte cmdCount;
            byte cmd;
            byte[][] scripts = actionScripts[index];
            // tick is the value before the increment, so the first run of an action sees tick 0.
            // Timers are -1 after initScriptOffsets and -2 after suspend or finish; only values of
            // 0 and up execute.
            short tick = actionTimers[index]++;
            for (int scriptIdx = 0; scriptIdx < scripts.length; scriptIdx++) {
                Actor actor = null;
                byte[] script = scripts[scriptIdx];
                if (scriptPositions[index][scriptIdx] < script.length - 2) {
                    short endTick;
                    short startTick;
                    // Type 2 drives an existing actor whose id is in bytes 2 and 3, and type 3 a
                    // cinematic actor made on demand. Type 1 moves the camera; types other than 2
                    // and 3 get no actor.
                    switch (scriptType = script[0]) {
                        case 2: {
                            int actorId;
                            actor = findActorById(actorId = (script[2] & 0xff) + ((script[3] & 0xff) << 8));
                            break;
                        }
                        case 3: {
                            short spawnX;
                            int actorId;
                            // A cinematic actor's id packs the spawn value, the action index and
                            // the script slot, so each slot owns one actor. Example: spawn 5,
                            // index 2, slot 1 gives 5*65536 + 2*256 + 1 = 328193. It is made once,
                            // disabled and with flag bit 0 cleared.
                            if ((actor = findCineActorById(actorId = ((spawnX = (short) ((script[2] & 0xff) + ((script[3] & 0xff) << 8))) << 16) + (index << 8) + scriptIdx)) == null) {
                                player.spawnChild(-2, spawnX, 0, 0, 0, 200, false);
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
                                    // Command 12 gives a point to centre on, so half the 240 by
                                    // 320 screen is taken off. Example: x 500 becomes 380.
                                    if (cmd == 12) {
                                        targetX -= 120;
                                        targetY -= 160;
                                    }
                                    // Targets from 11 and 12 are held inside 0 to creditHeight -
                                    // 240 across and 0 to creditWidth - 320 down.
                                    if (cmd == 11 || cmd == 12) {
                                        if (targetX < 0) {
                                            targetX = 0;
                                        } else if (targetX > creditHeight - 240) {
                                            targetX = creditHeight - 240;
                                        }
                                        if (targetY < 0) {
                                            targetY = 0;
                                        } else if (targetY > creditWidth - 320) {
                                            targetY = creditWidth - 320;
                                        }
                                    }
                                    endTick = startTick;
                                }
                                // A type 3 actor whose keyframe starts at tick 0 is placed at the
                                // point directly instead of moving there.
                                if (scriptType == 3 && tick == 0 && startTick == 0) {
                                    actor.x = x;
                                    actor.y = y;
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
                                // Commands 34 to 39 carry one to three 2-byte arguments, (cmd -
                                // 34) % 3 + 1 of them; 35 and 38 carry two. Only the first is
                                // used, and the rest are skipped to keep pos aligned.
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
                                // When the 34 to 36 form found its actor, no effect runs and
                                // target is cleared for the next command. Otherwise the effect
                                // fires on the keyframe's start tick only.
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
                                    // The frame byte is read unsigned, 0 to 255.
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
                                    // The 32-bit little-endian word keeps its flag bits in the
                                    // upper half, and bit 0 of the low half is copied into bit 16
                                    // first. Example: 0x00040001 becomes 0x00050001 and sets actor
                                    // flag bits 0 and 2.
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
                                    // Clears the same upper-half bits that the set command would
                                    // set.
                                    actor.flags &= ~(flags >> 16);
                                }
                                // enabled is resynced with flag bit 0 even before the start tick.
                                actor.enabled = (actor.flags & 1) != 0;
                                pos += 4;
                                continue;
                            default:
                                continue;
                        }
                    }
                    // A keyframe is left only once its start tick is reached. Before that the same
                    // keyframe is read again each tick and keeps interpolating toward it.
                    if (startTick == tick) {
                        scriptPositions[index][scriptIdx] = pos;
                    } else if (startTick < tick) {
                        scriptPositions[index][scriptIdx] = pos;
                    }
                    // The last two bytes of every script hold the rewind offset, so a position of
                    // length - 2 means the script has run out. A finished type 3 script removes
                    // its own actor.
                    if (scriptPositions[index][scriptIdx] < script.length - 2) {
                        allDone = 0;
                    } else if (scriptType == 3) {
                        unregisterActor(actor);
                    }
                    if (endTick >= 0) {
                        if (scriptType == 1) {
                            // Each tick covers 1/(endTick - tick + 1) of the remaining distance,
                            // so the last step divides by 1 and lands exactly on the target.
                            // Example: cameraX 0, target 300, endTick 2: ticks 0, 1 and 2 each
                            // move 100.
                            cameraX += (targetX - cameraX) / (endTick - tick + 1);
                            cameraY += (targetY - cameraY) / (endTick - tick + 1);
                            storeCameraBounds();
                        } else {
                            actor.x += (targetX - actor.x) / (endTick - tick + 1);
                            actor.y += (targetY - actor.y) / (endTick - tick + 1);
                            actor.animate();
                            if (actor.type == 8 && actor.linked != null) {
                                actor.linked.linkX = actor.x + 0;
                                actor.linked.linkY = actor.y + 0;
                                actor.linked.x = actor.x;
                                actor.linked.y = actor.y;
                            }
                        }
                    }
                }
            }
            if (allDone != 0 || cheatPending) {
                cheatPending = false;
                // Mode 0 loops the action by rewinding it to tick 0. Mode 1 ends it through
                // finishAction. cheatPending forces this point at once, even when scripts remain.
                if (mode == 0) {
                    resumeAction(index);
                    return;
                }
                finishAction(index);
                if (arrowActive) {
                    arrowActive = false;
                    confirmed = false;
                    Actor.clearTemp();
                    unregisterActor(player.linked);
                    player.linked = null;
                    // A matched press starts the action with id arrowTargetX and takes a fifth of
                    // the boss hp (100 becomes 80). A miss starts arrowTargetY and cuts timeLimit
                    // by a third (60 becomes 40). Boss hp at 0 or below is set back to 1.
                    if (arrowDone) {
                        startScript(indexOfActionId(arrowTargetX));
                        Actor.bossActor.hp -= Actor.bossActor.hp / 5;
                        if (Actor.bossActor.hp <= 0) {
                            Actor.bossActor.hp = 1;
                            return;
                        }
                    } else {
                        startScript(indexOfActionId(arrowTargetY));
                        BootCanvas.timeLimit -= BootCanvas.timeLimit / 3;
                    }
                }
            }
        }
    }

    /**
     * Only two-argument effects do anything. One- and three-argument forms and unknown values are
     * ignored.
     */
    private static void applyEffect(int value, int count) {
        if (count == 1) {
            return;
        }
        if (count == 2) {
            switch (value) {
                case 0:
                    jumpHeight = 160;
                    scrollX = 35;
                    return;
                case 1:
                    scrollX = 35;
                    return;
                case 2:
                    scrollX = 0;
                    return;
                case 3:
                    changeScreen(15);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * opcode must be 100 or more; the result is a byte count to skip.
     */
    private static int getBranchOffset(int opcode) {
        return gotoOffsets[opcode - 100];
    }

}

package app.racing;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Display2 extends Canvas implements Runnable, ScreenLayout {

    // Music (MIDI) playback state
    static int pendingKey = -1;

    static int frameTick = 0;

    static final int[] LEVEL_TIMES = {
            27000, 35000, 31000, 39000, 53000,
            59000, 5000, 5000, 300, 4000
    };

    static Player[] sounds = new Player[10];

    static byte[][] soundData = new byte[10][];

    static int[] musicLoops = new int[10];

    static long[] soundStartTimes = new long[10];

    static int currentMusic;

    static boolean menuActive;

    // sound effect manager: use wav
    static Player[] musicPlayers;

    static byte[][] clips;

    static int[] clipLevels;

    static long[] clipTimes;

    static int mode;

    static long startTime;

    static int difficulty;

    static final int[] lookupTable;

    static int[] scratchValues;

    static final int[] valueTable;

    static final int[] frameIds;

    static final int[] damageTable;

    static final int[] menuItemsE;

    static final int[] buttonIds;

    static final int[] angleTable;

    static final int[] actionCosts;

    static final int[] menuItemsI;

    static int gameState;

    static int phase;

    static int bonusCount;

    static int spareValue;

    static int cameraY;

    static int spareCount;

    static int spareIndex;

    static boolean flagD;

    static int spareOffset;

    static int spareState;

    static Graphics screenGraphics;

    static int spareMode;

    static Image backgroundImage;

    static Graphics bufferGraphics;

    static long frameStartTime;

    static long idleMillis;

    static long elapsedTime;

    static Sprite2 font;

    static Sprite2 smallFont;

    static Sprite2 arrowSprites;

    static Image cursorImage;

    static int drawY;

    static int columnCount;

    static int animFrame;

    static int animSpeed;

    static int animTimer;

    static int comboCount;

    static int alignFlags;

    static int itemX;

    static int gravity;

    static int friction;

    static int knockback;

    static boolean needsClear;

    static boolean needsBgClear;

    static boolean fullScreen;

    static int clipX;

    static int clipY;

    static int bannerHeight;

    static int screenWidth2;

    static int screenHeight;

    static boolean featureEnabled;

    static boolean hasFocus;

    static boolean bossActive;

    static int[] menuItems;

    static int[] rankTable;

    static byte[] inputBuffer;

    static boolean hitActive;

    static boolean dirty2;

    static boolean aimEnabled;

    static int lineCount;

    static int carIndex;

    static int[] pathX;

    static int[] pathY;

    static Sprite2 backgroundImage4;

    static Sprite2 backdrop;

    static boolean jumpPressed;

    static int currentPiece;

    static int spareTimer;

    static int comboMode;

    static int hudIcon;

    static int inputBits;

    static int activeBank;

    static int bossPhase;

    static int bossTimer;

    private static void readCanvasSize() {
        screenWidth2 = ((Displayable) GameLoader.canvas).getWidth();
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

        if (sounds[index] == null) {
            // nothing allocated yet
        } else {
            try {
                sounds[index].stop();
                sounds[index].deallocate();
                sounds[index].close();
                sounds[index] = null;
            } catch (Exception e) {
                sounds[index] = null;
            }
        }

        collectGarbage(false);
    }

    private static void releaseAllMusic() {
        // hudIcon is reset to -1 on every release-all.
        hudIcon = -1;

        for (int i = 0; i < sounds.length; i++) {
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

        if (sounds[index] != null) {
            return true;
        }

        try {
            if (Config.testBuild) {
                for (int i = 0; i < sounds.length; i++) {
                    if (sounds[i] != null) {
                        try {
                            sounds[i].stop();
                            sounds[i].deallocate();
                            sounds[i].close();
                            sounds[i] = null;
                        } catch (Exception e) {
                            sounds[i] = null;
                        }
                    }
                }
            }

            sounds[index] = Manager.createPlayer(
                    new ByteArrayInputStream(soundData[index]),
                    "audio/midi");
            // Prefetching here means start() later does not have to acquire the media.
            sounds[index].prefetch();

            return true;
        } catch (Exception e) {
            // sounds[index] can be non-null here only when prefetch failed after creation. stop()
            // has its own catch so that deallocate and close still run.
            if (sounds[index] != null) {
                try {
                    sounds[index].stop();
                } catch (Exception e2) {
                }

                sounds[index].deallocate();
                sounds[index].close();
                sounds[index] = null;
            }

            collectGarbage(false);

            return false;
        }
    }

    private static boolean drawPlayerIcon(int index, int loopCount) {
        // Returns false without touching playback in states 20 and 21. In every other state all
        // music stops first. Returns true with nothing started when music is off or the index is
        // negative.
        if (gameState != 20 && gameState != 21) {
            stopAllMusic();

            if (hitActive) {
                return false;
            }

            if (!featureEnabled || index < 0) {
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
                    sounds[index].setLoopCount(-1);
                } else {
                    sounds[index].setLoopCount(loopCount);
                }

                musicLoops[index] = loopCount;

                ((VolumeControl) ((Controllable) sounds[index]).getControl("VolumeControl"))
                        .setLevel(Config.maxSpeed);
                sounds[index].setMediaTime(0L);
                sounds[index].start();

                currentMusic = index;
                soundStartTimes[index] = frameStartTime;
            } catch (Exception e) {
                pendingKey = index;
                frameTick = loopCount;

                return false;
            }

            pendingKey = -1;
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
            for (int i = 0; i < sounds.length; i++) {
                if (sounds[i] == null) {
                    continue;
                }

                sounds[i].stop();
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

        if (sounds[currentMusic] == null) {
            return;
        }

        try {
            // A track that has already finished is forgotten rather than stopped, so resumeMusic
            // will not restart it.
            if (isMusicPlaying()) {
                sounds[currentMusic].stop();
            } else {
                currentMusic = -1;
            }
        } catch (Exception e) {
            currentMusic = -1;
        }
    }

    private static void resumeMusic() {
        if (!featureEnabled) {
            return;
        }

        if (currentMusic < 0) {
            return;
        }

        if (sounds[currentMusic] == null) {
            return;
        }

        try {
            // The same length rule as in drawPlayerIcon: the player is rebuilt before resuming.
            // The index is kept because createMidiPlayer clears currentMusic.
            if (LEVEL_TIMES[currentMusic] > Config.distance) {
                int index = currentMusic;

                releasePlayer(index, false);
                createMidiPlayer(index);

                currentMusic = index;
            }

            sounds[currentMusic].start();
        } catch (Exception e) {
            currentMusic = -1;
        }
    }

    private static boolean isMusicPlaying() {
        if (currentMusic < 0) {
            return false;
        }

        if (Config.hints) {
            // 400 is Player.STARTED.
            if (sounds[currentMusic].getState() == 400) {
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
        mode = -1;
    }

    private static void loadSfx(int index) {
        if (clips[index] == null) {
            clips[index] = readResource(index, false);
        }

        // Unlike music, a WAV player is always built at load time.
        createWavPlayer(index);

        clipLevels[index] = -1;
    }

    private static void releaseSfx(int index) {
        releaseSfxPlayer(index, true);
    }

    private static void releaseSfxPlayer(int index, boolean deallocData) {
        if (deallocData) {
            clips[index] = null;
        }

        if (musicPlayers[index] == null) {
            // nothing allocated yet
        } else {
            try {
                musicPlayers[index].stop();
                musicPlayers[index].deallocate();
                musicPlayers[index].close();
                musicPlayers[index] = null;
            } catch (Exception e) {
                musicPlayers[index] = null;
            }
        }

        collectGarbage(false);
    }

    private static void releaseAllSfx() {
        for (int i = 0; i < musicPlayers.length; i++) {
            releaseSfx(i);
        }
    }

    private static boolean createWavPlayer(int index) {
        mode = -1;

        if (musicPlayers[index] != null) {
            return true;
        }

        try {
            if (Config.testBuild) {
                for (int i = 0; i < musicPlayers.length; i++) {
                    if (musicPlayers[i] != null) {
                        try {
                            musicPlayers[i].stop();
                            musicPlayers[i].deallocate();
                            musicPlayers[i].close();
                            musicPlayers[i] = null;
                        } catch (Exception e) {
                            musicPlayers[i] = null;
                        }
                    }
                }
            }

            musicPlayers[index] = Manager.createPlayer(
                    new ByteArrayInputStream(clips[index]),
                    "audio/wav");
            musicPlayers[index].prefetch();

            return true;
        } catch (Exception e) {
            if (musicPlayers[index] != null) {
                try {
                    musicPlayers[index].stop();
                } catch (Exception e2) {
                }

                musicPlayers[index].deallocate();
                musicPlayers[index].close();
                musicPlayers[index] = null;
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

        if (hitActive) {
            return false;
        }

        if (!hasFocus || index < 0) {
            return true;
        }

        stopAllSfx();

        if (!createWavPlayer(index)) {
            return false;
        }

        try {
            if (loopCount == 0) {
                musicPlayers[index].setLoopCount(-1);
            } else {
                musicPlayers[index].setLoopCount(loopCount);
            }

            clipLevels[index] = loopCount;

            ((VolumeControl) ((Controllable) musicPlayers[index]).getControl("VolumeControl"))
                    .setLevel(Config.maxSpeed);
            musicPlayers[index].setMediaTime(0L);
            musicPlayers[index].start();

            // mode and clipTimes are set only after a successful start. createWavPlayer resets
            // mode to -1 beforehand.
            mode = index;
            clipTimes[index] = frameStartTime;
        } catch (Exception e) {
        }

        return true;
    }

    private static boolean stopAllSfx() {
        try {
            for (int i = 0; i < musicPlayers.length; i++) {
                if (musicPlayers[i] == null) {
                    continue;
                }

                musicPlayers[i].stop();
                mode = -1;
                clipLevels[i] = -1;
            }

            return true;
        } catch (Exception e) {
            mode = -1;
            e.printStackTrace();

            collectGarbage(false);

            return false;
        }
    }

    private static boolean isSfxPlaying() {
        if (mode < 0) {
            return false;
        }

        // Only a player in the STARTED state (400) counts as playing.
        if (musicPlayers[mode].getState() == 400) {
            return true;
        }

        return false;
    }

    // Switches to a new game/menu state. Stashes the previous state in cameraY,
    // flags a full repaint, resets the timers and, for state 28, also resets the
    // phase. Returns the new state.
    private static int changeState(int newState) {
        pendingKey = -1;

        // The previous state is kept in cameraY.
        cameraY = gameState;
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

        pendingKey = -1;
        // The previous phase is kept in bonusCount.
        bonusCount = phase;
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
    private static int initMenu(int kind, int startFrame) {
        pendingKey = -1;

        stopAllMusic();

        animFrame = startFrame;
        menuItems = null;
        animSpeed = 0;
        // drawY and columnCount are the left and right soft key string ids. Any value of 0 or less
        // hides that key.
        drawY = 267;
        columnCount = 262;
        animTimer = 1;
        // comboCount is the header string id, and -1 means no header.
        comboCount = -1;
        alignFlags = 6;
        itemX = screenWidth2 >> 1;
        gravity = -1;
        fullScreen = true;
        elapsedTime = 0L;
        startTime = 0L;
        bannerHeight = lineCount;

        int verticalOffset = 0;

        switch (kind) {
        case 4:
            menuItems = damageTable;
            columnCount = -1;
            animTimer = 1;
            comboCount = 29;
            itemX = screenWidth2 >> 1;
            alignFlags = 3;

            break;

        case 5:
            menuItems = menuItemsE;
            columnCount = -1;
            animTimer = 1;
            alignFlags = 3;
            comboCount = 248;

            break;

        case 7:
            animFrame = startFrame;
            menuItems = frameIds;
            columnCount = -1;
            bannerHeight = backdrop.getFrameHeight(0);
            clipX = 0;
            clipY = screenWidth2;
            itemX = screenWidth2 - 17;
            // Subtraction binds before the shift. With screenHeight 320 and bannerHeight 20 this
            // gives (320 - 150) >> 1 = 85. Because gravity is set here, the automatic centring
            // below is skipped.
            gravity = screenHeight - (int) (7.5D * bannerHeight) >> 1;
            alignFlags = 10;
            pendingKey = 0;
            startTime = 0L;

            if (isMusicPlaying() || hitActive) {
                if (currentMusic != 0) {
                    if (!hitActive) {
                        stopAllMusic();
                    }
                }
            }

            resetScratch();

            bonusCount = -1;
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
            drawY = 371;
            columnCount = 262;
            comboCount = 177;

            if (currentMusic == 0) {
                stopAllMusic();
            }

            itemX = screenWidth2 >> 1;
            alignFlags = 3;

            break;

        case 9:
            if (currentMusic == 0) {
                stopAllMusic();
            }

            dirty2 = true;
            animTimer = 1;
            animSpeed = 1;
            // Text wraps at three quarters of the width, for example 180 px on a 240-px screen.
            clipY = screenWidth2 - (screenWidth2 >> 2);
            inputBuffer = font.wrapText(getString(animFrame).getBytes(), clipY);
            friction = Sprite2.defaultSpacing;

            break;

        case 11:
            menuItems = menuItemsE;
            comboCount = difficulty;
            // This reads friction before it is recomputed below, so the offset comes from the
            // previous layout, such as the text spacing set in state 9.
            verticalOffset = friction;
            alignFlags = 3;

            // Coming from states 7 or 8 the game frame is painted into the buffer. Otherwise the
            // menu is laid out as an overlay box with 10-px margins.
            if (gameState != 7 && gameState != 8) {
                animTimer = 3;
                bannerHeight = font.getItemHeight();
                clipX = 10;
                clipY = screenWidth2 - 2 * clipX;
            } else {
                paintScreen(bufferGraphics, 0);
            }

            break;

        case 23:
            dirty2 = true;

            if (phase == 6 || phase == 7 || phase == 5) {
                if (aimEnabled || canStartRace() && comboMode == 0) {
                    menuItems = actionCosts;
                } else {
                    menuItems = angleTable;
                }
            } else {
                menuItems = buttonIds;
            }

            animTimer = 3;
            bannerHeight = font.getItemHeight();

            if (isMusicPlaying() && currentMusic < 8) {
                stopAllMusic();
            }

            alignFlags = 3;
            clipX = 10;
            itemX = screenWidth2 >> 1;
            clipY = screenWidth2 - 2 * clipX;

            break;

        case 30:
            menuItems = damageTable;
            animTimer = 1;
            itemX = 17;
            comboCount = 29;

            break;

        case 38:
            menuItems = menuItemsI;
            animTimer = 3;
            bannerHeight = font.getItemHeight();
            alignFlags = 3;
            clipX = 10;
            itemX = screenWidth2 >> 1;
            clipY = screenWidth2 - 2 * clipX;

            break;

        default:
            break;
        }

        if (menuItems != null) {
            int spacing = font.itemSpacing;

            // friction is one row pitch. knockback is the block height without a trailing gap.
            // With bannerHeight 16, spacing 4 and 5 items: friction 20, knockback 96, and on a
            // 320-px screen gravity = 112.
            friction = bannerHeight + spacing;
            animSpeed = menuItems.length;
            knockback = friction * animSpeed - spacing;

            if (gravity == -1) {
                gravity = (screenHeight - knockback) / 2 + verticalOffset;
            }

            // Flag 2 moves gravity from the block's top to the middle of the first row, e.g. 112
            // becomes 120. drawMenuItem centres its highlight on that y.
            if ((alignFlags & 2) != 0) {
                gravity += bannerHeight / 2;
            }

            if ((alignFlags & 0x20) != 0) {
                gravity += bannerHeight;
            }

            // Must run after menuItems and animSpeed are final. rankTable needs at least animSpeed
            // entries.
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
            if (animFrame > 0) {
                animFrame--;
            } else {
                animFrame = animSpeed - 1;
            }

            fullScreen = true;
        }

        if ((inputBits & 0x900) != 0) {
            if (animFrame < animSpeed - 1) {
                animFrame++;
            } else {
                animFrame = 0;
            }

            fullScreen = true;
        }
    }

    // Paints the shared background image.
    private static void drawBackground() {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image is pinned to the screen's
        // top-left corner.
        screenGraphics.drawImage(backgroundImage, 0, 0, 20);
    }

    // Redraws the menu screen when a redraw is pending: the background for the
    // current animTimer mode (black fill, image or overlay box), the optional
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
            screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
        }

        // animTimer picks the backdrop: 0 is a black fill, 1 is the background image, 3 is the
        // game with an overlay box.
        if (mustClearScreen && animTimer == 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, screenWidth2, screenHeight);
        }

        if (mustClearScreen && animTimer == 1) {
            drawBackground();
        }

        if (mustClearScreen && animTimer == 3) {
            drawHeader();
        }

        if (mustClearScreen || fullScreen) {
            needsClear = false;
            fullScreen = false;

            // The header sits two rows above gravity.
            if (comboCount >= 0) {
                font.selectBank(0);

                byte[] headerData = font.wrapText(getString(comboCount).getBytes(), screenWidth2 - 10);

                font.drawWrapped(screenGraphics, headerData, itemX, gravity - 2 * friction, alignFlags);
            }

            drawSoftKeys();

            for (int i = 0; i < animSpeed; i++) {
                int palette = 0;

                if (i == animFrame) {
                    palette = 2;
                }

                // Item 370 is always drawn in palette 2, whether selected or not.
                if (menuItems[i] == 370) {
                    palette = 2;
                }

                // With a header, items move down one row, except for headers 29, 248 and 22, which
                // keep rows starting at gravity.
                if (comboCount == 29 || comboCount == 248 || comboCount == 22 || comboCount == 29) {
                    drawMenuItem(i, itemX, gravity + i * friction, alignFlags, font, palette);
                } else if (comboCount >= 0) {
                    drawMenuItem(i, itemX, gravity + (i + 1) * friction, alignFlags, font, palette);
                } else {
                    drawMenuItem(i, itemX, gravity + i * friction, alignFlags, font, palette);
                }
            }
        }
    }

    // Draws the sliding menu: the selected item moves left by 5 px per frame down
    // to its pathX target, the others move right by 8 px per frame up to itemX.
    private static void drawIntro() {
        drawBackground();

        font.selectBank(1);
        font.drawChar(screenGraphics, 32, 10, screenHeight >> 4, 6);

        // pathY holds each item's current x and pathX the selected item's target x. The selected
        // item slides left 5 px per frame; from itemX 200 to 120 takes 16 frames. The others
        // return at 8 px per frame. A disabled selected item does not slide.
        for (int i = 0; i < animSpeed; i++) {
            if (i == animFrame && !isItemDisabled(i)) {
                pathY[i] -= 5;

                if (pathY[i] < pathX[i]) {
                    pathY[i] = pathX[i];
                }
            } else {
                pathY[i] += 8;

                if (pathY[i] > itemX) {
                    pathY[i] = itemX;
                }
            }

            int palette = 0;

            if (i != animFrame) {
                backdrop.drawSprite(screenGraphics, 0, 0, gravity + i * friction, 0);
            }

            if (menuItems[i] == 370) {
                palette = 2;
            }

            if (menuItems[i] == 21 || menuItems[i] == 22) {
                palette = 3;
            }

            drawMenuItem(i, pathY[i], gravity + i * friction, alignFlags, font, palette);

            // Items 21 and 22 get palette 3 and the cursor image, offset 5 px right and 7 px up
            // from the label.
            if (menuItems[i] == 21 || menuItems[i] == 22) {
                screenGraphics.drawImage(
                        cursorImage,
                        pathY[i] + 5,
                        gravity + i * friction - 7,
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
            screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
        }

        if (mustClearScreen) {
            drawBackground();
        }

        if (mustClearScreen || fullScreen) {
            needsClear = false;
            fullScreen = false;

            if (comboCount >= 0) {
                font.selectBank(1);
                font.drawChar(screenGraphics, comboCount, 10, gravity - 2 * friction, 6);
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
            // rows for other headers. With friction 20, 4 items and header 29 it is 150 px, giving
            // boxY 85 on a 320-px screen.
            int boxHeight = 10 + friction * animSpeed;

            if (comboCount == 29 || comboCount == 248 || comboCount == 22 || comboCount == 29) {
                boxHeight += 3 * friction;
            } else if (comboCount >= 0) {
                boxHeight += 4 * friction;
            }

            int boxY = (screenHeight - boxHeight) / 2;

            drawSoftKeys();
            drawOverlay(0, boxY, screenWidth2, boxHeight);
        }
    }

    private static void drawMenuItem(int index, int x, int y, int align, Sprite2 font2, int palBank) {
        if (index == animFrame && !isItemDisabled(index)) {
            // On the image backdrop the row band is clipped and the bank-1 backdrop is repainted
            // there first. The clip is reset afterwards so later items are not cut off.
            if (animTimer == 1) {
                screenGraphics.setClip(0, y - (friction >> 1), screenWidth2, friction);

                backgroundImage4.selectBank(1);
                backgroundImage4.drawSprite(screenGraphics, 0, 0, 0, 0);
            }

            // Two 1-px gradient lines mark the top and bottom edges of the selected row.
            fillGradientBar(screenGraphics, 0, screenWidth2, y - (friction >> 1) + 1, 16711680, 16777215);
            fillGradientBar(screenGraphics, 0, screenWidth2, y + (friction >> 1) - 1, 16711680, 16777215);

            if (animTimer == 1) {
                screenGraphics.setClip(0, 0, screenWidth2, screenHeight);
            }
        }

        int icon = menuItems[index];

        // bit 0x1000 marks a disabled item; it keeps the current palette
        if ((icon & 4096) != 0) {
            // A disabled item keeps whichever font bank was last selected, so its colour depends
            // on the item drawn before it.
            icon ^= 4096;
        } else {
            font2.selectBank(palBank);
        }

        // A non-negative rankTable entry is a string id appended to the label, such as the on/off
        // suffix.
        if (rankTable[index] >= 0) {
            font2.drawLabel(
                    screenGraphics,
                    new StringBuffer().append(getString(icon)).append(getString(rankTable[index])).toString(),
                    x,
                    y,
                    align);
        } else {
            font2.drawChar(screenGraphics, icon, x, y, align);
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

    // Draws the left (drawY) and right (columnCount) soft key labels at the bottom
    // corners; nothing is drawn in state 9. The left label is hidden while the
    // selected item is disabled.
    private static void drawCommands() {
        if (gameState == 9) {
            return;
        }

        smallFont.selectBank(0);

        if (Config.debugMode) {
            arrowSprites.setMode(1);

            if (drawY > 0 && !isItemDisabled(animFrame)) {
                // 36 and 40 combine the Graphics BOTTOM flag with LEFT and RIGHT, placing the
                // labels 4 px in from the bottom corners.
                smallFont.drawChar(screenGraphics, drawY, 4, screenHeight - 4, 36);
            }

            if (columnCount > 0) {
                smallFont.drawChar(screenGraphics, columnCount, screenWidth2 - 4, screenHeight - 4, 40);
            }

            return;
        }

        if (drawY > 0 && !isItemDisabled(animFrame)) {
            smallFont.drawChar(screenGraphics, drawY, 4, screenHeight - 4, 36);
        }

        if (columnCount > 0) {
            smallFont.drawChar(screenGraphics, columnCount, screenWidth2 - 4, screenHeight - 4, 40);
        }
    }

    // Refreshes the "on/off" overlay strings for any menu items that display
    // feature/focus/flag/boss toggles, so the labels match current settings.
    private static void updateToggleIcons() {
        // 34 and 35 are the on and off suffix ids. Every other item gets -1, so no suffix is
        // drawn.
        for (int i = 0; i < animSpeed; i++) {
            if (menuItems[i] == 26) {
                rankTable[i] = featureEnabled ? 34 : 35;
            } else if (menuItems[i] == 27) {
                rankTable[i] = hasFocus ? 34 : 35;
            } else if (menuItems[i] == 28) {
                rankTable[i] = flagD ? 34 : 35;
            } else if (menuItems[i] == 31) {
                rankTable[i] = bossActive ? 34 : 35;
            } else {
                rankTable[i] = -1;
            }
        }
    }

    // Flips the toggle on the currently selected menu item (feature/focus/flag/
    // boss) and updates its on/off label. In state 8 the first two toggles also
    // start track 8 if no music is playing. Forces a redraw.
    private static void toggleOption() {
        if (menuItems[animFrame] == 26) {
            featureEnabled = !featureEnabled;
            rankTable[animFrame] = featureEnabled ? 34 : 35;

            // In state 8, switching the first two toggles plays track 8 once as a preview when
            // nothing is playing. Turning music off makes that call return without playing.
            if (gameState == 8) {
                if (!isMusicPlaying()) {
                    drawPlayerIcon(8, 1);
                }

                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[animFrame] == 27) {
            hasFocus = !hasFocus;
            rankTable[animFrame] = hasFocus ? 34 : 35;

            if (gameState == 8) {
                if (!isMusicPlaying()) {
                    drawPlayerIcon(8, 1);
                }

                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[animFrame] == 28) {
            flagD = !flagD;
            rankTable[animFrame] = flagD ? 34 : 35;

            if (gameState == 8) {
                needsClear = true;
            }

            fullScreen = true;
        } else if (menuItems[animFrame] == 31) {
            bossActive = !bossActive;
            rankTable[animFrame] = bossActive ? 34 : 35;

            if (gameState == 8) {
                needsClear = true;
            }

            fullScreen = true;
        }
    }

}

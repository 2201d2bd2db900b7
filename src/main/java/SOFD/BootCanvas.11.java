package SOFD;

import SellaNia.GameListener;
import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class BootCanvas extends Canvas implements Runnable, GameListener {
    static FontRenderer font;
    public static Graphics graphics;
    public static boolean inCombat = false;
    public static int frameCounter;
    public static int stepCount = 5;
    public static int tickRate = 60;
    public static int screenId;
    public static int lastKey2;
    public static int animTick2;
    static final int[] paletteTable;
    public static boolean gamePaused;
    public static boolean screenDirty;
    public static boolean keyLocked;
    public static final int[] buttonMasks;
    public static int languageIndex;
    public static int levelIndex;
    public static int enemyAlive;
    public static int menuIndex;
    public static int selectedItem;
    public static int scrollOffset;
    public static int scrollTarget;
    public static Actor[] actorList;
    private static Image backBufferImage;
    private static Image bannerImage;
    private static Graphics bufferGraphics;
    public static int actorTotal;
    public static int actorCount;
    public static int actorIndex;
    private static InputStream resourceStream;
    static byte[] bufferData;
    public static int fadeCounter;
    public static int bitCount;
    public static int introTimer;
    public static int cursorRow;
    public static final int[] cursorThresholds;
    public static int creditsEarned;
    public static final byte[][] menuLayouts;
    private static int clockTicks;
    private static int clockPhase;
    private static int clockDivider;
    private static boolean clockRunning;
    private static int clockValue;

    // audio
    private static Player musicPlayer;
    public static boolean musicReady;
    private static int currentSound;
    private static int loopCounter;
    private static int midiLimit;
    private static byte[][] soundData;

    public static Image[] frameImages;

    // Steps the cursor one entry back or forward, wrapping the row between 10 and 13
    private static void moveCursor(boolean backwards) {
        if (backwards) {
            creditsEarned--;
            // cursorThresholds is indexed from row 10, and the forward check reads the following
            // entry, so the table needs one entry more than there are rows.
            if (creditsEarned < cursorThresholds[cursorRow - 10]) {
                cursorRow--;
                if (cursorRow < 10) {
                    cursorRow = 13;
                }
                bitCount = 1;
                // When enemyAlive is 10 the count wraps from 0 to 9. Otherwise it stops at row 10
                // with count 0, and bitCount 0 reports that no step was taken.
                if (creditsEarned < 0) {
                    if (enemyAlive == 10) {
                        creditsEarned = 9;
                        return;
                    }
                    cursorRow = 10;
                    creditsEarned = 0;
                    bitCount = 0;
                    return;
                }
            }
        } else {
            creditsEarned++;
            if (creditsEarned >= cursorThresholds[cursorRow - 10 + 1]) {
                cursorRow++;
                if (cursorRow > 13) {
                    cursorRow = 10;
                }
                bitCount = 1;
                // When enemyAlive is 10 the count wraps from 9 to 0. Otherwise it stops at row 13
                // with count 9.
                if (creditsEarned >= 10) {
                    if (enemyAlive == 10) {
                        creditsEarned = 0;
                        return;
                    }
                    cursorRow = 13;
                    creditsEarned = 9;
                    bitCount = 0;
                }
            }
        }
    }

    private static void updateMenu() {
        drawResultScreen(true);
        // The soft-key labels are hidden while the transition (bitCount 2) runs.
        if (bitCount != 2) {
            showMessage(getText(languageIndex, 20), getText(languageIndex, 19));
        }
        // clockDivider 2 means no movement is running. Phases 0 and 1 count clockTicks toward
        // clockPhase.
        if (clockDivider == 2)
            ;
        else {
            if (clockRunning) clockTicks--; else clockTicks++;
            if (clockTicks == clockPhase) {
                clockDivider++;
                if (clockDivider == 1) {
                    if (clockRunning) moveCursor(true); else moveCursor(false);
                    // After a row change the second leg runs over that row's layout: backwards
                    // from its last byte down to the second-to-last, forwards from 0 up to its
                    // first byte. Without a row change the movement ends.
                    if (bitCount == 1) {
                        if (clockRunning) {
                            int length = menuLayouts[cursorRow - 10].length;
                            clockPhase = menuLayouts[cursorRow - 10][length - 2];
                            clockTicks = menuLayouts[cursorRow - 10][length - 1];
                        } else { clockTicks = 0; clockPhase = menuLayouts[cursorRow - 10][0]; }
                    } else clockDivider = 2;
                }
            }
        }

        // Keys are ignored while the first leg of a movement is still counting.
        if (clockDivider == 0) return;
        if (bitCount == 0) {
            if (isKeyPressed(8256)) {
                // Forward is refused once the count has reached enemyAlive.
                if (enemyAlive <= creditsEarned) return;
                clockDivider = 0; clockRunning = false; updateCursorPath();
            } else if (isKeyPressed(4112)) {
                // Backward from zero is allowed only in wrap mode, where enemyAlive is 10.
                if (creditsEarned != 0 || enemyAlive == 10) {
                    clockRunning = true; clockDivider = 0; updateCursorPath();
                } else return;
            }
            if (isKeyPressed(327712)) { levelIndex = creditsEarned; changeScreen(9);
                // Clears cheatPending and stores it as byte 0 or 1 at offset 710 of bufferData.
                Actor.cheatPending = false; writeByte(bufferData, 710, (int) (byte) (Actor.cheatPending ? 1 : 0)); }
            else if (isKeyPressed(131072)) { changeScreen(2); }
        }
        tickTransition();
    }

    private static void tickTransition() {
        if (bitCount == 2) {
            try {
                if (introTimer >= 3) drawPixelLine(cursorRow, introTimer - 3);
                if (introTimer == 11) { loadLevel(cursorRow, false); }
            } catch (Exception e) { e.printStackTrace(); }
            if (introTimer == 12) { fadeCounter = 0; bitCount = 3; introTimer = 0; return; }
            introTimer++;
        }
    }

    private static void paintMenu() {
        setClipRect(0, 0, 240, 320);
        if (screenId == 6) { paintPanel(0, 0, 240, 320); }
        else { drawResultScreen(false); tickTransition(); }

        if (screenId == 6) setClipRect(0, 10, 240, 280); else setClipRect(0, 80, 240, 165);
        String text;
        if (screenId == 20) text = getText(languageIndex, 45); else text = getText(languageIndex, 30);

        font.colorMode = screenId != 6 ? 0 : 5;
        if (bitCount == 0) {
            // A negative result means the text has scrolled out, so it restarts at 240 or 280
            // depending on the screen.
            if (font.drawScrolling(graphics, text, 120, clockValue, 17, 180, 0, -1) < 0) clockValue = screenId == 20 ? 240 : 280; else clockValue--;
        }

        String leftLabel; String rightLabel;
        if (lastKey2 == 8) { leftLabel = getText(languageIndex, 22); rightLabel = ""; }
        else { leftLabel = getText(languageIndex, 20); rightLabel = screenId == 6 ? "" : getText(languageIndex, 19); }
        showMessage(leftLabel, rightLabel);

        if (isKeyPressed(262144) && screenId == 20) { changeScreen(19); cursorRow = 10; }
        // Holding either key scrolls 4 more pixels per frame. Back is read only when neither key
        // is held.
        if (isKeyHeld(65568) || isKeyHeld(33024)) clockValue -= 4;
        else if (isKeyPressed(131072)) { changeScreen(2); cursorRow = 10; }
    }

    private static void loadSounds() {
        try {
            loadResource("/27");
            for (int index = 0; index < 10; index++) {
                byte[] data;
                // A missing chunk leaves its slot null, and startSound skips null slots.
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
        // State 400 is the MMAPI STARTED state, so a sound already playing is not restarted.
        if (soundId == currentSound && musicPlayer != null && musicPlayer.getState() == 400) return;
        // A playing sound 0, 1 or 7 is never cut off by another sound.
        switch (currentSound) {
            case 0:
            case 1:
            case 7:
                if (musicPlayer != null && musicPlayer.getState() == 400) return;
                currentSound = soundId;
                break;
            default:
                break;
        }
        stopSound();

        try {
            InputStream stream;
            (stream = new ByteArrayInputStream(soundData[soundId])).reset();
            // Ids below midiLimit are played as MIDI, the rest as WAV.
            if (soundId < midiLimit) musicPlayer = Manager.createPlayer(stream, "audio/midi");
            else musicPlayer = Manager.createPlayer(stream, "audio/x-wav");
            musicPlayer.realize();
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Player player;
        // If creation failed, there is no player and nothing is started.
        if ((player = musicPlayer) == null) return;

        try {
            player.setLoopCount(loopCount);
            player.start();
            loopCounter = -1;
        } catch (Exception e) { ErrorLog.log(e, "play"); e.printStackTrace(); }
    }

    public static void playSoundOnce(int soundId) {
        startSound(soundId, 1);
    }

    public static void stopSound() {
        try {
            if (musicPlayer == null) return;
            // State 300 is PREFETCHED. The player is stopped and deallocated before it is closed,
            // and any error during release is ignored.
            if (musicPlayer.getState() == 400) musicPlayer.stop();
            if (musicPlayer.getState() == 300) musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception e) { }
    }

    private static int soundForMenu(int index) {
        // A non-null clampedLeft forces sound 7 whatever the index.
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
            // -1 means no sound, and startSound ignores it.
            default:
                return -1;
        }
    }

    public static void playCurrentSound() {
        startSound(soundForMenu(levelIndex), 1);
    }

    private static void buildIcons() {
        frameImages = new Image[11];
        // Levels 1 and below and levels 5 to 6 get frames 0 to 3. Levels 2, 3 and 5 to 8 get
        // frames 4 to 10. So 5 and 6 get both sets, and 4 gets none.
        if (levelIndex <= 1 || levelIndex <= 6 && levelIndex >= 5) {
            int[] pixels = new int[4114];
            int[] smallPixels = new int[1533];
            drawGradientBox(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 0x009FFF);
            // 4114 is 34 wide by 121 tall, and the small buffer is 21 by 73, which is 1533.
            frameImages[0] = Image.createRGBImage(pixels, 34, 121, true);
            // Same geometry as the previous call, so the same pixels are overwritten and only the
            // colour differs.
            drawGradientBox(0, 0, 34, 74, 128, 6, 38, 53, pixels, 34, 0x32BEF7);
            frameImages[2] = Image.createRGBImage(pixels, 34, 121, true);
            drawGradientBox(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x009FFF);
            frameImages[1] = Image.createRGBImage(smallPixels, 21, 73, true);
            drawGradientBox(0, 0, 21, 49, 81, 3, 26, 30, smallPixels, 21, 0x32BEF7);
            frameImages[3] = Image.createRGBImage(smallPixels, 21, 73, true);
        }

        if (levelIndex > 1 && levelIndex < 4 || levelIndex >= 5 && levelIndex < 9) {
            // Each strip is 102 rows tall, with sizes running from 20 × 102 = 2040 down to 2 × 102
            // = 204.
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
        // A zero dx draws a vertical band instead, and dy must then be nonzero because it divides
        // the alpha step.
        if (dx == 0) {
            int rowStart = y1 * scanLength + x1;
            int alpha = alphaStart << 8;
            int alphaStep = ((alphaEnd << 8) - alpha) / dy;

            for (int row = 0; row < dy; row++) {
                int pos = rowStart;

                int col;
                for (col = 0; col < 4; col++) {
                    // Alpha is carried shifted left by 8, so masking with 0xFF00 and shifting 16
                    // more puts it in the top byte of the ARGB word. The first four columns fade
                    // in at 1/5 to 4/5 of the row alpha.
                    pixels[pos++] = (alpha / 5 * (col + 1) & '\uFF00') << 16 | color;
                }

                int solid = (alpha & '\uFF00') << 16 | color;

                for (; col < sizeStart - 4; col++) {
                    pixels[pos++] = solid;
                }

                // The last four columns fade back out, mirroring the left edge.
                for (; col < sizeStart; col++) {
                    pixels[pos++] = (alpha / 5 * (sizeStart - col) & '\uFF00') << 16 | color;
                }

                // Alpha climbs for the first two thirds of the rows, then falls at twice the step.
                if (row > dy * 2 / 3) alpha -= 2 * alphaStep; else alpha += alphaStep;
                rowStart += scanLength;
            }
        } else {
            // Slopes are kept in 24.8 fixed point, so dx must be nonzero here. Each column's top
            // row and height come from multiplying these steps by the column index.
            int yStep = (dy << 8) / dx;
            int sizeStep = (dSize << 8) / dx;
            int columnStart = y1 * scanLength + x1;
            int startOffset = 0;
            int alpha = alphaStart << 8;
            int alphaStep = ((alphaEnd << 8) - alpha) / dx;

            for (int column = 0; column < dx; column++) {
                int columnAlpha = alpha;
                // The first column always takes the end alpha instead of the start alpha.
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
        // The long product cannot overflow, and adding 128 rounds half up. Example: 1.5 (384)
        // times 2.0 (512) gives 196608, plus 128, shifted right by 8 is 768, which is 3.0.
        return (int)((long)a * b + 128L >> 8);
    }

    // Replaces every occurrence of target in text with replacement; returns text itself when there is none
    private static String replaceText(String text, String target, String replacement) {
        StringBuffer buffer = new StringBuffer(text);
        int targetLength = target.length();
        // Holds up to 14 match positions plus the -1 that ends the list.
        int[] positions = new int[15];

        // Each match is cut out before the next search, so every recorded position is measured in
        // the text with all earlier matches already removed.
        for (int found = 0; (positions[found] = buffer.toString().indexOf(target)) != -1; found++) {
            for (int k = 0; k < targetLength; k++) {
                buffer.deleteCharAt(positions[found]);
            }
        }

        for (int index = 0; positions[index] != -1; index++) {
            buffer.insert(positions[index], replacement).toString();
            // Moves the next position past the replacements already inserted before it. Example:
            // "a%b%c" with "%" replaced by "XY" records 1 and 2. After inserting at 1, the 2
            // becomes 4, giving "aXYbXYc".
            if (positions[index + 1] != -1) positions[index + 1] = positions[index + 1] + replacement.length() * (index + 1);
        }

        if (positions[0] != -1) return buffer.toString(); else return text;
    }

    public final void drawText(Graphics g, int x, int y, byte style, String text, int anchor) {
        try {
            font.colorMode = 0;
            if (style == 3) font.drawString(g, text, x, y, anchor);
            else if (style == 4) font.drawString(g, text, x, y, anchor);
            else if (style == 2) {
                font.colorMode = 2;
                // Styles 2 and 6 blink: they are drawn in colour mode 2, 60 px lower, on three
                // frames of every six.
                if (animTick2 % 6 == 0 || animTick2 % 6 == 1 || animTick2 % 6 == 2) font.drawString(g, text, x, y + 60, anchor);
            } else if (style == 6) {
                font.colorMode = 2;
                if (animTick2 % 6 == 0 || animTick2 % 6 == 1 || animTick2 % 6 == 2) font.drawString(g, text, x, y + 60, anchor);
            } else font.drawString(g, text, x, y, anchor);
        } catch (Exception e) { }
    }

    public final byte getLocale() {
        String code;
        // Unknown codes fall back to 0, the same as SP.
        if ((code = GloftGLMH.lastUrl).equals("SP")) return 0;
        else if (code.equals("BR")) return 1;
        else if (code.equals("EN")) return 2;
        else return 0;
    }
}

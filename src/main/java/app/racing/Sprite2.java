package app.racing;

import SellaNia.SpriteSheet;

import javax.microedition.lcdui.Graphics;

/**
 * The racing module's sprites, scroll layers and bitmap fonts, read from the one sprite layout
 * (see SpriteSheet). Each bank is a whole PNG sheet once loaded, so the build and free calls have
 * nothing left to do.
 * <p>
 * Where the game asks for part i of f (getModuleX/Y, widthAt/heightAt, drawSpriteAt,
 * getFrameCount(f)), f is an animation and part i its i-th frame; a point such as a gauge needle
 * pivot is the dx, dy of that frame. rowStarts and rowData list the same entries for Track's
 * scroll layers: rowData has 4 bytes per entry (frame low byte, frame high byte, duration, 0) and
 * rowStarts[a] is the first entry of animation a.
 * <p>
 * A font has one frame per glyph, all as tall as a line. Its char map is /font entry 4
 * (sharedFontData): the glyph frame of each ISO-8859-1 code, 0xFF for none. The codes in
 * colorCodes switch the palette for the rest of the text.
 * <p>
 * Frame draw flags: bit 0 mirrors left-right, bit 1 top-bottom, bit 2 turns a quarter, all about
 * the draw point. Text anchors are those of Graphics.drawString, 0 meaning TOP | LEFT.
 */
public class Sprite2 extends SpriteSheet {

    /**
     * Char map shared by every font, set before the fonts are loaded.
     */
    static byte[] sharedFontData;
    /**
     * Scratch pixels for decodeRow, allocated once by Display2.
     */
    static int[] pixelBuffer;
    static Sprite2 sharedSprite;
    /**
     * Written into a text, code i draws what follows in palette i.
     */
    static String[] colorCodes = new String[]{"\u0001", "\u0002", "\u0003", "\u0004"};
    /**
     * Width of the widest line of the text last drawn or measured.
     */
    static int stringWidth;

    /**
     * Gap between lines of text, added to getLineHeight for each line.
     */
    int itemSpacing = 2;
    int[] rowStarts;
    byte[] rowData;

    /**
     * lcdui.game.Sprite transform for each combination of the three draw flag bits.
     */
    private static final int[] TRANSFORMS = new int[]{0, 2, 1, 3, 5, 7, 4, 6};

    Sprite2() {
    }

    static void reset() {
        sharedFontData = null;
        sharedSprite = null;
        stringWidth = 0;
        lineHeight = 0;
    }

    void load(byte[] data, int offset) {
        loadFrames(data, offset);
        charMap = sharedFontData;
        int entries = 0;
        rowStarts = new int[animFrames.length];

        for (int a = 0; a < animFrames.length; a++) {
            rowStarts[a] = entries;
            entries += animFrames[a].length;
        }

        rowData = new byte[entries << 2];

        for (int a = 0; a < animFrames.length; a++) {
            for (int i = 0; i < animFrames[a].length; i++) {
                int idx = (rowStarts[a] + i) << 2;
                rowData[idx] = (byte) animFrames[a][i];
                rowData[idx + 1] = (byte) (animFrames[a][i] >> 8);
                rowData[idx + 2] = animDurations[a][i];
            }
        }
    }

    void build() {
    }

    void freeRawData() {
    }

    void freeTempData() {
    }

    void release() {
        bankImages = null;
        frameRects = null;
        animFrames = null;
        animDurations = null;
        rowStarts = null;
        rowData = null;
    }

    void setPalette(int p) {
        palette = p;
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        drawSheetFrame(g, palette, frame, x, y, TRANSFORMS[flags & 7], 0);
    }

    /**
     * Draws frame i of animation anim.
     */
    void drawSpriteAt(Graphics g, int anim, int i, int x, int y, int flags) {
        paintFrame(g, animFrames[anim][i], x, y, flags);
    }

    int getFrameWidth(int frame) {
        return frameRects[frame][2];
    }

    int getFrameHeight(int frame) {
        return frameRects[frame][3];
    }

    int getFrameCount() {
        return frameRects.length;
    }

    int getFrameCount(int anim) {
        return animFrames[anim].length;
    }

    int getModuleX(int anim, int i) {
        return frameRects[animFrames[anim][i]][4];
    }

    int getModuleY(int anim, int i) {
        return frameRects[animFrames[anim][i]][5];
    }

    int widthAt(int anim, int i) {
        return frameRects[animFrames[anim][i]][2];
    }

    int heightAt(int anim, int i) {
        return frameRects[animFrames[anim][i]][3];
    }

    /**
     * Writes the pixels of frame in the current palette into dst, row by row: r, g, b and, with
     * alpha, a. The last argument is false at every caller and changes nothing.
     */
    void decodeRow(byte[] dst, int frame, boolean alpha, boolean unused) {
        short[] f = frameRects[frame];
        int count = f[2] * f[3];
        int[] pixels = pixelBuffer != null && pixelBuffer.length >= count ? pixelBuffer : new int[count];
        bankImages[palette].getRGB(pixels, 0, f[2], f[0], f[1], f[2], f[3]);

        for (int i = 0, o = 0; i < count; i++) {
            dst[o++] = (byte) (pixels[i] >> 16);
            dst[o++] = (byte) (pixels[i] >> 8);
            dst[o++] = (byte) pixels[i];
            if (alpha) {
                dst[o++] = (byte) (pixels[i] >>> 24);
            }
        }
    }

    int getLineHeight() {
        return frameRects[0][3];
    }

    /**
     * Advance of one digit.
     */
    int getCharWidth() {
        return frameRects[glyph('0', false)][2] + charSpacing;
    }

    /**
     * Sets stringWidth to the width of text id, drawing nothing.
     */
    void measureStringId(int id) {
        stringWidth = widest(Display2.getString(id));
    }

    /**
     * Text id of the current language; a negative id (none set, such as Display2.hudW before any
     * pointer) draws nothing.
     */
    void drawText(Graphics g, int id, int x, int y, int anchor) {
        if (id >= 0) {
            drawLines(g, Display2.getString(id), x, y, anchor);
        }
    }

    void drawText(Graphics g, byte[] text, int x, int y, int anchor) {
        drawLines(g, new String(text), x, y, anchor);
    }

    public void drawText(Graphics g, String text, int x, int y, int anchor) {
        drawLines(g, text, x, y, anchor);
    }

    /**
     * Lines split at '\n', each getLineHeight + itemSpacing below the last: the vertical anchor
     * places the whole block, the horizontal one each line. Sets stringWidth to the widest line
     * and lineHeight to the block's height.
     */
    public void drawLines(Graphics g, String text, int x, int y, int anchor) {
        int pitch = getLineHeight() + itemSpacing;
        int height = countLines(text) * pitch - itemSpacing;
        stringWidth = widest(text);
        lineHeight = height + itemSpacing;

        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }

        int saved = palette;

        for (int start = 0; start <= text.length(); y += pitch) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            String line = text.substring(start, end);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= stringWidth(line) >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= stringWidth(line);
            }

            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (c > 0 && c <= colorCodes.length) {
                    palette = c - 1;
                    continue;
                }

                int f = glyph(c, false);
                if (f >= 0) {
                    drawSheetFrame(g, palette, f, lx, y, 0, Graphics.TOP | Graphics.LEFT);
                    lx += frameRects[f][2] + charSpacing;
                }
            }

            start = end + 1;
        }

        palette = saved;
    }

    public byte[] wrapText(byte[] text, int width) {
        return wrapText(text, new int[]{width});
    }

    /**
     * Puts line breaks at spaces so that line k is no wider than widths[k] (the last width for
     * the lines after it), unless it is a single word. Sets lineHeight to the wrapped height.
     */
    byte[] wrapText(byte[] text, int[] widths) {
        StringBuffer out = new StringBuffer(new String(text));
        int lineStart = 0;
        int lastSpace = -1;
        int line = 0;

        for (int i = 0; i < out.length(); i++) {
            char c = out.charAt(i);

            if (c == '\n') {
                lineStart = i + 1;
                lastSpace = -1;
                line++;
            } else if (c == ' ') {
                lastSpace = i;
            }

            if (lastSpace > lineStart
                    && stringWidth(out.toString().substring(lineStart, i + 1)) > widths[line < widths.length ? line : widths.length - 1]) {
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
                line++;
            }
        }

        String s = out.toString();
        lineHeight = countLines(s) * (getLineHeight() + itemSpacing);
        return s.getBytes();
    }

    private int widest(String text) {
        int w = 0;

        for (int start = 0; start <= text.length(); ) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }

            w = Math.max(w, stringWidth(text.substring(start, end)));
            start = end + 1;
        }

        return w;
    }
}

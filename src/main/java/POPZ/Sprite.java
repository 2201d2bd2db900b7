package POPZ;

import SellaNia.SpriteSheet;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A POPZ sprite, tile layer or bitmap font: an archive entry in the one sprite layout that
 * SellaNia.SpriteSheet reads (colour banks of PNG sheets, frames, animations).
 * frameImages[bank][frame] holds frames cut out of their bank's sheet by loadImages/initSegment
 * (the canvas also fills it itself for the big font); a frame without its own image is drawn from
 * the bank's sheet. The tile-layer transforms are Graphics.drawRegion's: 1 flips vertically, 2
 * mirrors, 3 does both, which is what the two flip bits of a map cell give.
 * A font has one frame per glyph, all as tall as a line, for the ISO-8859-1 codes 32..126 and
 * 160..255 in that order (tools/gen/Sheets.LATIN1).
 */
final class Sprite extends SpriteSheet {

    /** Frame images by colour bank, then frame. */
    Image[][] frameImages;
    int frameTotal;
    byte[] frameWidths;
    byte[] frameHeights;
    /** Number of colour banks. */
    int segmentCount;
    /** Vertical offset of drawn glyphs from the text's draw point. */
    int origin;
    /** Extra pixels between text lines. */
    int lineSpacing = 3;
    int startFrame;
    /** Drawing scale in percent; the canvas only sets 100, and frames are drawn unscaled. */
    int scaleX = 100;
    int scaleY = 100;
    /** Set by scripts from an actor's alpha; drawing does not blend. */
    int opacity;
    int tint;
    /** Set by drawTextPage: the page drawn reaches the last line of the text. */
    boolean textEnded;

    Sprite() {
        // A font's glyph frames are cut tight to their ink.
        charSpacing = 1;
    }

    /** Kept from the canvas's one setScale call; nothing in POPZ reads them back. */
    static int scaleStep;
    static int scaleLimit;

    void load(byte[] data, int offset) {
        // An empty entry is a sprite without banks, frames or animations.
        if (offset >= data.length) {
            data = new byte[5];
            offset = 0;
        }
        loadFrames(data, offset);
        segmentCount = bankImages.length;
        frameTotal = frameRects.length;
        frameWidths = new byte[frameTotal];
        frameHeights = new byte[frameTotal];
        for (int f = 0; f < frameTotal; f++) {
            frameWidths[f] = (byte) frameRects[f][2];
            frameHeights[f] = (byte) frameRects[f][3];
        }
    }

    /** Cuts the frames of a bank from first to the last out of its sheet. */
    void loadImages(int bank, int first, int unusedA, int unusedB) {
        initSegment(bank, first, -1);
    }

    /** Cuts the frames first..last-1 of a bank (last -1: to the end) out of its sheet. */
    void initSegment(int bank, int first, int last) {
        if (last < 0 || last > frameTotal) {
            last = frameTotal;
        }
        if (frameImages == null) {
            frameImages = new Image[bankImages.length > 0 ? bankImages.length : 1][];
        }
        if (bank >= frameImages.length) {
            Image[][] grown = new Image[bank + 1][];
            System.arraycopy(frameImages, 0, grown, 0, frameImages.length);
            frameImages = grown;
        }
        if (frameImages[bank] == null) {
            frameImages[bank] = new Image[frameTotal];
        }
        Image sheet = bankImages.length > 0 ? bankImages[sheetBank(bank)] : null;
        for (int f = first; f < last && sheet != null; f++) {
            short[] r = frameRects[f];
            if (frameImages[bank][f] == null && r[2] > 0 && r[3] > 0) {
                frameImages[bank][f] = Image.createImage(sheet, r[0], r[1], r[2], r[3], 0);
            }
        }
    }

    /** Lets go of the sheet of every bank whose frames all have their own image. */
    void build() {
        for (int b = 0; frameImages != null && b < frameImages.length && b < bankImages.length; b++) {
            boolean whole = frameImages[b] != null;
            for (int f = 0; whole && f < frameTotal; f++) {
                whole = frameImages[b][f] != null || frameRects[f][2] <= 0 || frameRects[f][3] <= 0;
            }
            if (whole) {
                bankImages[b] = null;
            }
        }
    }

    /** The sprite now has the colour banks 0..bank. */
    void setBank(int bank) {
        segmentCount = bank + 1;
    }

    static void setScale(int step, int limit) {
        scaleStep = step;
        scaleLimit = limit;
    }

    /**
     * The frame's ARGB pixels (w*h ints) as stored in the bank's sheet. The canvas builds the big
     * font's three banks from them, reading each pixel as ink on paper: 255 - blue is the opacity
     * (so no pixel may have blue 255) and red, green are 255 - the colour.
     */
    int[] getFramePixels(int frame, int bank) {
        short[] r = frameRects[frame];
        int[] pixels = new int[r[2] * r[3]];
        bankImages[sheetBank(bank)].getRGB(pixels, 0, r[2], r[0], r[1], r[2], r[3]);
        return pixels;
    }

    /** A bank with a sheet: the bank itself when it has one, else bank 0. */
    private int sheetBank(int bank) {
        return bank < bankImages.length && bankImages[bank] != null ? bank : 0;
    }

    /** Frames of the bank are drawn from their own image when built, else from the bank's sheet. */
    public void drawSheetFrame(Graphics g, int bank, int frame, int x, int y, int transform, int anchor) {
        Image image = null;
        if (frameImages != null) {
            if (bank < frameImages.length && frameImages[bank] != null) {
                image = frameImages[bank][frame];
            }
            // A bank without sheet or image of the frame borrows the image of another bank.
            for (int b = 0; image == null && b < frameImages.length
                    && (bank >= bankImages.length || bankImages[bank] == null); b++) {
                if (frameImages[b] != null) {
                    image = frameImages[b][frame];
                }
            }
        }
        if (image == null) {
            super.drawSheetFrame(g, sheetBank(bank), frame, x, y, transform, anchor);
            return;
        }
        int[] box = new int[4];
        frameBox(box, frame, x, y, transform, anchor);
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, box[0], box[1],
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame of animation anim at x+offX, y+offY in the palette bank. Flag 1 mirrors the frame,
     * flag 2 flips it vertically.
     */
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int offX, int offY) {
        int transform = ((flags & 1) != 0 ? 2 : 0) | ((flags & 2) != 0 ? 1 : 0);
        drawSheetFrame(g, palette, animFrames[anim][frame], x + offX, y + offY, transform, 0);
    }

    /** Draws a sheet frame at x+offX, y+offY from its own offset, turned by transform. */
    void drawFrame(Graphics g, int frame, int x, int y, int transform, int offX, int offY) {
        drawSheetFrame(g, palette, frame, x + offX, y + offY, transform, 0);
    }

    /** Draws a sheet frame with its top-left at x, y (topLeft), or from its own offset. */
    void drawFrameAt(Graphics g, int frame, boolean topLeft, int x, int y, int transform) {
        drawSheetFrame(g, palette, frame, x, y, transform, topLeft ? Graphics.TOP | Graphics.LEFT : 0);
    }

    /** Draws a map tile with its top-left at x, y. */
    void drawTransformed(Graphics g, int tile, int x, int y, int transform) {
        drawSheetFrame(g, palette, tile, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /** Left, top, right, bottom of a sheet frame drawn as drawFrame(g, frame, x, y, ...) draws it. */
    void getBounds(int[] out, int frame, int x, int y, int transform, int offX, int offY) {
        frameBox(out, frame, x + offX, y + offY, transform, 0);
        out[2] += out[0];
        out[3] += out[1];
    }

    int frameCount(int anim) {
        return animFrames[anim].length;
    }

    int frameDuration(int anim, int frame) {
        return animDurations[anim][frame] & 0xFF;
    }

    // ---- Text ----

    /** One line; anchor as for Graphics.drawString, 0 being TOP|LEFT. */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        mapGlyphs();
        drawText(g, text, x, y + origin, anchor);
    }

    /** Lines split at '\n', placed together as one block by the anchor. */
    void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        Vector lines = new Vector();
        int start = 0;
        for (int end = text.indexOf('\n'); end >= 0; end = text.indexOf('\n', start)) {
            lines.addElement(text.substring(start, end));
            start = end + 1;
        }
        lines.addElement(text.substring(start));
        drawLines(g, lines, 0, lines.size(), -1, x, y, anchor);
    }

    /** Text wrapped to width, placed as one block by the anchor. */
    void drawWrappedText(Graphics g, String text, int x, int y, int width, int anchor) {
        drawText(g, text, x, y, width, -1, -1, anchor, 0);
    }

    /**
     * Text wrapped to width: maxLines lines from firstLine (-1: all) and at most maxChars characters
     * of them (0: all), placed as one block by the anchor. Returns the block's height.
     */
    int drawText(Graphics g, String text, int x, int y, int width, int firstLine, int maxLines, int anchor,
            int maxChars) {
        Vector lines = wrap(text, width);
        int first = firstLine < 0 ? 0 : Math.min(firstLine, lines.size());
        int count = maxLines < 0 ? lines.size() - first : Math.min(maxLines, lines.size() - first);
        return drawLines(g, lines, first, count, maxChars > 0 ? maxChars : -1, x, y, anchor);
    }

    /** One page of a typewriter text, its first chars characters (at least 1); sets textEnded. */
    void drawTextPage(Graphics g, String text, int x, int y, int width, int firstLine, int maxLines, int chars,
            int anchor) {
        textEnded = firstLine + maxLines >= lineCount(text, width);
        drawText(g, text, x, y, width, firstLine, maxLines, anchor, chars);
    }

    /** Characters on the page of maxLines lines from firstLine. */
    int visibleChars(String text, int width, int firstLine, int maxLines) {
        Vector lines = wrap(text, width);
        int chars = 0;
        for (int i = firstLine; i < firstLine + maxLines && i < lines.size(); i++) {
            chars += ((String) lines.elementAt(i)).length();
        }
        return chars;
    }

    int lineCount(String text, int width) {
        return wrap(text, width).size();
    }

    int textHeight(String text, int width) {
        return blockHeight(lineCount(text, width));
    }

    int lineHeight() {
        return frameRects[0][3] + lineSpacing;
    }

    private int blockHeight(int lines) {
        return lines > 0 ? lines * lineHeight() - lineSpacing : 0;
    }

    /** Draws count lines from first, at most maxChars characters (-1: all); returns the height. */
    private int drawLines(Graphics g, Vector lines, int first, int count, int maxChars, int x, int y, int anchor) {
        mapGlyphs();
        int height = blockHeight(count);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= height;
        }
        anchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
        for (int i = first; i < first + count && maxChars != 0; i++, y += lineHeight()) {
            String line = (String) lines.elementAt(i);
            if (maxChars > 0 && line.length() > maxChars) {
                line = line.substring(0, maxChars);
            }
            if (maxChars > 0) {
                maxChars -= line.length();
            }
            drawText(g, line, x, y + origin, anchor);
        }
        return height;
    }

    /** The text's lines: split at '\n', and at spaces where a line would be wider than width. */
    private Vector wrap(String text, int width) {
        mapGlyphs();
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String para = text.substring(start, end < 0 ? text.length() : end);
            int lineStart = 0;
            int lastSpace = -1;
            for (int i = 0; i <= para.length(); i++) {
                if (i == para.length() || para.charAt(i) == ' ') {
                    if (lastSpace >= lineStart && stringWidth(para.substring(lineStart, i)) > width) {
                        lines.addElement(para.substring(lineStart, lastSpace));
                        lineStart = lastSpace + 1;
                    }
                    lastSpace = i;
                }
            }
            lines.addElement(para.substring(lineStart));
            if (end < 0) {
                return lines;
            }
            start = end + 1;
        }
    }

    /** Glyph frames in the ISO-8859-1 order of a font: codes 32..126, then 160..255. */
    private void mapGlyphs() {
        if (charMap != null) {
            return;
        }
        charMap = new byte[256];
        for (int c = 0; c < 256; c++) {
            int f = c < 32 || (c > 126 && c < 160) ? -1 : c < 127 ? c - 32 : c - 65;
            charMap[c] = (byte) (f < frameTotal ? f : -1);
        }
    }
}

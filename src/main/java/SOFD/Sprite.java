package SOFD;

import SellaNia.SpriteSheet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite page of the game, also the font: one entry of the packed files /1, /2 and /24 in the
 * sprite layout SellaNia.SpriteSheet reads. A font entry carries 256 more bytes after the layout:
 * the glyph frame of each ISO-8859-1 code (0xFF for none). A bank of the layout is one palette;
 * colorIndex picks the palette the next draw uses, bank 0 when the page has no such bank. The
 * canvas's transforms are bit 0 mirrored, bit 1 flipped upside down (3 is rotated by 180).
 */
final class Sprite extends SpriteSheet {
    // Images made from palettes; the canvas drops them with the level.
    static Image[] imageCache;
    // Actors advance their animations only while this is set; script op 119 clears it.
    static boolean enabled = true;

    // frames[set][i] is frame i cut out of palette set by buildFrames.
    Image[][] frames;
    int colorIndex;
    int imageSet;
    int paletteCount;

    // The text setText or the last wrapped draw prepared, and its lines.
    private String preparedText;
    private int preparedWidth;
    private String[] preparedLines;

    void load(byte[] data, int offset) {
        if (data == null) {
            return;
        }
        int end = loadFrames(data, offset);
        if (data.length - end >= 256) {
            charMap = new byte[256];
            System.arraycopy(data, end, charMap, 0, 256);
        }
        paletteCount = bankImages.length;
        frames = new Image[paletteCount][];
    }

    /**
     * Cuts frames first..last (-1: to the end) of palette set into frames[set]; the last argument
     * is -1 in every call.
     */
    void buildFrames(int set, int first, int last, int unused) {
        if (frameRects == null) {
            return;
        }
        if (set >= frames.length) {
            Image[][] grown = new Image[set + 1][];
            System.arraycopy(frames, 0, grown, 0, frames.length);
            frames = grown;
        }
        Image sheet = bankImages[set < bankImages.length && bankImages[set] != null ? set : 0];
        if (last < 0) {
            last = frameRects.length - 1;
        }
        if (frames[set] == null) {
            frames[set] = new Image[frameRects.length];
        }
        for (int f = first; f <= last; f++) {
            short[] r = frameRects[f];
            if (r[2] > 0 && r[3] > 0) {
                frames[set][f] = Image.createImage(sheet, r[0], r[1], r[2], r[3], 0);
            }
        }
    }

    /** Builds this page's frames out of the sheets of src (this page's own boxes, or src's). */
    void buildFramesFrom(Sprite src, int set, int first, int last, int unused) {
        bankImages = src.bankImages;
        if (frameRects == null) {
            frameRects = src.frameRects;
            animFrames = src.animFrames;
            animDurations = src.animDurations;
        }
        if (frames == null) {
            frames = new Image[bankImages.length][];
        }
        buildFrames(set, first, last, unused);
    }

    /** Drops the sheet of every palette whose frames are built; they draw from frames then. */
    void freeRawData() {
        for (int b = 0; b < bankImages.length && b < frames.length; b++) {
            if (frames[b] != null) {
                bankImages[b] = null;
            }
        }
    }

    /**
     * Makes paletteCount palettes: the ones the page has stay, each further one is palette 0
     * darkened by another step, down to black at the last.
     */
    void rebuildPalettes() {
        Image[] old = bankImages;
        bankImages = new Image[paletteCount];
        for (int p = 0; p < paletteCount; p++) {
            if (p < old.length) {
                bankImages[p] = old[p];
            } else {
                int[] px = pixels(old[0]);
                for (int i = 0; i < px.length; i++) {
                    int c = px[i];
                    int r = (c >> 16 & 0xFF) * (paletteCount - 1 - p) / (paletteCount - 1);
                    int g = (c >> 8 & 0xFF) * (paletteCount - 1 - p) / (paletteCount - 1);
                    int b = (c & 0xFF) * (paletteCount - 1 - p) / (paletteCount - 1);
                    px[i] = c & 0xFF000000 | r << 16 | g << 8 | b;
                }
                bankImages[p] = image(px, old[0].getWidth(), old[0].getHeight());
            }
        }
        Image[][] built = new Image[paletteCount][];
        System.arraycopy(frames, 0, built, 0, Math.min(frames.length, paletteCount));
        frames = built;
    }

    /** Gives every visible pixel of the palette the colour rgb. */
    static void setPaletteColor(Sprite s, int palette, int rgb) {
        int[] px = pixels(s.bankImages[palette]);
        for (int i = 0; i < px.length; i++) {
            if (px[i] >>> 24 != 0) {
                px[i] = px[i] & 0xFF000000 | rgb & 0xFFFFFF;
            }
        }
        s.bankImages[palette] = image(px, s.bankImages[palette].getWidth(), s.bankImages[palette].getHeight());
    }

    /** Gives every visible pixel of the palette the opacity alpha (0..255). */
    static void blendPaletteColor(Sprite s, int palette, int alpha) {
        int[] px = pixels(s.bankImages[palette]);
        for (int i = 0; i < px.length; i++) {
            if (px[i] >>> 24 != 0) {
                px[i] = alpha << 24 | px[i] & 0xFFFFFF;
            }
        }
        s.bankImages[palette] = image(px, s.bankImages[palette].getWidth(), s.bankImages[palette].getHeight());
    }

    private static int[] pixels(Image img) {
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }

    private static Image image(int[] px, int w, int h) {
        Image img = Image.createRGBImage(px, w, h, true);
        int n = imageCache == null ? 0 : imageCache.length;
        Image[] grown = new Image[n + 1];
        if (n > 0) {
            System.arraycopy(imageCache, 0, grown, 0, n);
        }
        grown[n] = img;
        imageCache = grown;
        return img;
    }

    private int bank() {
        return colorIndex < bankImages.length || colorIndex < frames.length && frames[colorIndex] != null
                ? colorIndex : 0;
    }

    /** Draws frame at x,y (its own offset from the draw point), moved by offX, offY. */
    void drawFrame(Graphics g, int frame, int x, int y, int transform, int offX, int offY) {
        if (frameRects == null || frame < 0 || frame >= frameRects.length) {
            return;
        }
        // bit 0 mirrors and bit 1 flips: TRANS_MIRROR is 2 and TRANS_MIRROR_ROT180 1
        int t = (transform & 1) << 1 | (transform & 2) >> 1;
        int b = bank();
        x += offX;
        y += offY;
        if (b < frames.length && frames[b] != null && frames[b][frame] != null) {
            int[] box = new int[4];
            frameBox(box, frame, x, y, t, 0);
            g.drawRegion(frames[b][frame], 0, 0, frameRects[frame][2], frameRects[frame][3], t, box[0], box[1],
                    Graphics.TOP | Graphics.LEFT);
        } else if (b < bankImages.length && bankImages[b] != null) {
            drawSheetFrame(g, b, frame, x, y, t, 0);
        }
    }

    /** Draws frame number frame of animation anim (wrapping past its end). */
    void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int transform, int offX, int offY) {
        if (animFrames == null || anim < 0 || anim >= animFrames.length || animFrames[anim].length == 0) {
            return;
        }
        drawFrame(g, animFrames[anim][frame % animFrames[anim].length], x, y, transform, offX, offY);
    }

    /** One line; anchor as for Graphics.drawString (RIGHT wins over HCENTER). */
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            anchor &= ~Graphics.HCENTER;
        }
        palette = bank();
        drawText(g, text, x, y, anchor);
    }

    /**
     * The text wrapped at width: maxLines lines (-1: all) from line firstLine, the block placed by
     * the vertical anchor and each line by the horizontal one. Returns the y below the block, which
     * is negative once the text has scrolled off the top.
     */
    int drawString(Graphics g, String text, int x, int y, int anchor, int width, int firstLine, int maxLines) {
        if (text == null) {
            return y;
        }
        String[] lines = wrap(text, width);
        int step = frameRects[0][3];
        int count = lines.length - firstLine;
        if (maxLines >= 0 && maxLines < count) {
            count = maxLines;
        }
        if (count < 0) {
            count = 0;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * step / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= count * step;
        }
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int i = 0; i < count; i++) {
            drawString(g, lines[firstLine + i], x, y + i * step, anchor);
        }
        return y + count * step;
    }

    /**
     * Prepares a dialog text (it starts with '}', which is not drawn) wrapped at width, and
     * returns its number of lines.
     */
    int setText(String text, int width) {
        if (text.length() > 0 && text.charAt(0) == '}') {
            text = text.substring(1);
        }
        return wrap(text, width).length;
    }

    private String[] wrap(String text, int width) {
        if (!text.equals(preparedText) || width != preparedWidth) {
            String wrapped = new String(wrapText(text.getBytes(), width));
            int n = 1;
            for (int i = wrapped.indexOf('\n'); i >= 0; i = wrapped.indexOf('\n', i + 1)) {
                n++;
            }
            preparedLines = new String[n];
            int start = 0;
            for (int i = 0; i < n; i++) {
                int end = wrapped.indexOf('\n', start);
                if (end < 0) {
                    end = wrapped.length();
                }
                preparedLines[i] = wrapped.substring(start, end);
                start = end + 1;
            }
            preparedText = text;
            preparedWidth = width;
        }
        return preparedLines;
    }
}

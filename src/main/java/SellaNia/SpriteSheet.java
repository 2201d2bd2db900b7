package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite, or a bitmap font, read from the one sprite layout of the hub and the modules (made by
 * tools/gen/Sheets.java), all little-endian:
 * <pre>
 * u8 banks;   banks x (u32 length, PNG bytes)        one sheet per colour bank (palette)
 * u16 frames; frames x (s16 x, y, w, h, dx, dy)      box in the sheet; its top-left from the draw point
 * u16 anims;  anims x (u16 n; n x (u16 frame, u8 duration))
 * </pre>
 * A font has one frame per glyph, all as tall as a line; charMap gives the glyph frame of each
 * ISO-8859-1 code (0xFF = none), and paintNumber uses frames 0..9 as the digits. The module sprite
 * classes extend this class.
 */
public class SpriteSheet
{
    /** Height of the text last measured by prepareText. */
    public static int lineHeight;

    /** The sheet of each bank. */
    public Image[] bankImages;

    /** Per frame: x, y, w, h of its box in the sheet, then dx, dy of the box from the draw point. */
    public short[][] frameRects;

    /** Per animation: its frames, and how long each is shown. */
    public short[][] animFrames;
    public byte[][] animDurations;

    /** The bank that paintFrame and the text methods draw from. */
    public int palette;

    /** Glyph frame of each ISO-8859-1 code, 0xFF for none. */
    public byte[] charMap;

    /** Extra pixels after each glyph. */
    public int charSpacing;

    /** Reads a sprite at offset and returns the offset just past it. */
    public int loadFrames(byte[] data, int offset)
    {
        bankImages = new Image[data[offset++] & 0xFF];

        for (int b = 0; b < bankImages.length; b++)
        {
            int length = readShort(data, offset) & 0xFFFF | readShort(data, offset + 2) << 16;
            bankImages[b] = Image.createImage(data, offset + 4, length);
            offset += 4 + length;
        }

        frameRects = new short[readShort(data, offset) & 0xFFFF][6];
        offset += 2;

        for (int f = 0; f < frameRects.length; f++)
        {
            for (int i = 0; i < 6; i++, offset += 2)
                frameRects[f][i] = readShort(data, offset);
        }

        int anims = readShort(data, offset) & 0xFFFF;
        offset += 2;
        animFrames = new short[anims][];
        animDurations = new byte[anims][];

        for (int a = 0; a < anims; a++)
        {
            int n = readShort(data, offset) & 0xFFFF;
            offset += 2;
            animFrames[a] = new short[n];
            animDurations[a] = new byte[n];

            for (int i = 0; i < n; i++, offset += 3)
            {
                animFrames[a][i] = readShort(data, offset);
                animDurations[a][i] = data[offset + 2];
            }
        }

        return offset;
    }

    private static short readShort(byte[] data, int offset)
    {
        return (short)((data[offset] & 0xFF) | (data[offset + 1] << 8));
    }

    /**
     * The banks' sheets are whole images once loaded, so a bank's frames need no building.
     */
    public void setRegion(int bank, int first, int last, int flags)
    {
    }

    /**
     * Puts into box the left, top, width and height of the frame drawn at x,y, turned by transform
     * (a javax.microedition.lcdui.game.Sprite TRANS_ value). Anchor 0 keeps the frame's own offset
     * from the draw point; on each axis where the anchor has a bit (LEFT, HCENTER, RIGHT / TOP,
     * VCENTER, BOTTOM), the box is placed at x or y as Graphics places an image.
     */
    public void frameBox(int[] box, int frame, int x, int y, int transform, int anchor)
    {
        short[] f = frameRects[frame];
        // Left, top, right, bottom around the draw point, turned as drawRegion turns the region.
        int[] c = { f[4], f[5], f[4] + f[2], f[5] + f[3] };
        boolean swap = (transform & 4) != 0;

        if (swap)
            c = new int[] { c[1], c[0], c[3], c[2] };
        if ((transform & (swap ? 1 : 2)) != 0)
            c = new int[] { -c[2], c[1], -c[0], c[3] };
        if ((transform & (swap ? 2 : 1)) != 0)
            c = new int[] { c[0], -c[3], c[2], -c[1] };

        box[2] = c[2] - c[0];
        box[3] = c[3] - c[1];
        box[0] = place(x, c[0], box[2], anchor, Graphics.LEFT, Graphics.HCENTER, Graphics.RIGHT);
        box[1] = place(y, c[1], box[3], anchor, Graphics.TOP, Graphics.VCENTER,
            Graphics.BOTTOM | Graphics.BASELINE);
    }

    private static int place(int at, int offset, int size, int anchor, int start, int center, int end)
    {
        if ((anchor & start) != 0)
            return at;
        if ((anchor & center) != 0)
            return at - size / 2;
        if ((anchor & end) != 0)
            return at - size;
        return at + offset;
    }

    /** Draws frame of bank at x,y, turned by transform and placed by anchor as in frameBox. */
    public void drawSheetFrame(Graphics g, int bank, int frame, int x, int y, int transform, int anchor)
    {
        short[] f = frameRects[frame];
        int[] box = new int[4];
        frameBox(box, frame, x, y, transform, anchor);
        g.drawRegion(bankImages[bank], f[0], f[1], f[2], f[3], transform, box[0], box[1],
            Graphics.TOP | Graphics.LEFT);
    }

    /** Draws frame of the palette bank at (x + offX, y + offY), placed by anchor as in frameBox. */
    public void paintFrame(Graphics g, int frame, int x, int y, int anchor, int offX, int offY)
    {
        drawSheetFrame(g, palette, frame, x + offX, y + offY, 0, anchor);
    }

    /** frameBox of paintFrame's arguments, in 8.8 fixed point. */
    public void calcFrameRect(int[] rect, int frame, int x, int y, int anchor, int offX, int offY)
    {
        frameBox(rect, frame, x + offX, y + offY, 0, anchor);

        for (int i = 0; i < 4; i++)
            rect[i] <<= 8;
    }

    /** One line of text; anchor as for Graphics.drawString, 0 being TOP|LEFT. */
    public void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        drawGlyphs(g, text, false, x, y, anchor);
    }

    /** The digits of n, from frames 0..9. */
    public void paintNumber(Graphics g, int n, int x, int y, int anchor)
    {
        drawGlyphs(g, Integer.toString(n), true, x, y, anchor);
    }

    /**
     * Lines split at '\n': the vertical anchor places the whole block, the horizontal one each line.
     */
    public void drawLines(Graphics g, String text, int x, int y, int anchor)
    {
        int step = frameRects[0][3];
        int height = countLines(text) * step;

        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;

        anchor = (anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;

        for (int start = 0; start <= text.length(); y += step)
        {
            int end = text.indexOf('\n', start);

            if (end < 0)
                end = text.length();

            drawGlyphs(g, text.substring(start, end), false, x, y, anchor);
            start = end + 1;
        }
    }

    /**
     * Returns the text (bytes in the platform charset) with line breaks put at spaces, so that no
     * line is wider than width pixels unless it is a single word.
     */
    public byte[] wrapText(byte[] text, int width)
    {
        String s = new String(text);
        StringBuffer out = new StringBuffer();
        int lineStart = 0;
        int lastSpace = -1;

        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            out.append(c);

            if (c == '\n')
            {
                lineStart = out.length();
                lastSpace = -1;
            }
            else if (c == ' ')
            {
                lastSpace = out.length() - 1;
            }
            else if (lastSpace >= 0
                && textWidth(out.toString().substring(lineStart), false) > width)
            {
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }

        return out.toString().getBytes();
    }

    /** Sets lineHeight to the height of the text's lines. */
    public void prepareText(String text)
    {
        lineHeight = countLines(text) * frameRects[0][3];
    }

    protected static int countLines(String text)
    {
        int lines = 1;

        for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
            lines++;

        return lines;
    }

    protected int glyph(char c, boolean digits)
    {
        if (digits)
            return c - '0';

        return c < 256 && charMap[c] != -1 ? charMap[c] & 0xFF : -1;
    }

    /** Width of one line of text in pixels. */
    public int stringWidth(String text)
    {
        return textWidth(text, false);
    }

    private int textWidth(String text, boolean digits)
    {
        int width = 0;

        for (int i = 0; i < text.length(); i++)
        {
            int f = glyph(text.charAt(i), digits);

            if (f >= 0)
                width += frameRects[f][2] + charSpacing;
        }

        return width > 0 ? width - charSpacing : 0;
    }

    private void drawGlyphs(Graphics g, String text, boolean digits, int x, int y, int anchor)
    {
        int width = textWidth(text, digits);
        int height = frameRects[0][3];

        if ((anchor & Graphics.HCENTER) != 0)
            x -= width / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= width;

        if ((anchor & Graphics.VCENTER) != 0)
            y -= height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= height;

        for (int i = 0; i < text.length(); i++)
        {
            int f = glyph(text.charAt(i), digits);

            if (f < 0)
                continue;

            drawSheetFrame(g, palette, f, x, y, 0, Graphics.TOP | Graphics.LEFT);
            x += frameRects[f][2] + charSpacing;
        }
    }
}

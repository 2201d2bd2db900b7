import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import javax.imageio.ImageIO;

/**
 * Helpers shared by the Gen* data generators. An instance is one sprite in the layout that
 * SellaNia.SpriteSheet reads, all little-endian:
 *   u8 banks;   banks x (u32 length, PNG bytes)            one sheet per colour bank (palette)
 *   u16 frames; frames x (s16 x, y, w, h, dx, dy)          box in the sheet; its top-left from the draw point
 *   u16 anims;  anims x (u16 n; n x (u16 frame, u8 duration))
 * Placeholder art is flat boxes (boxes, box); fonts are glyphs rendered from a java.awt font (font,
 * charMap). AWT runs headless (set when this class loads).
 */
public class Sheets {

    /** Printable ISO-8859-1: 32..126 and 160..255. */
    public static final String LATIN1;
    static {
        System.setProperty("java.awt.headless", "true");
        StringBuilder s = new StringBuilder();
        for (char c = 32; c < 256; c++)
            if (c < 127 || c >= 160)
                s.append(c);
        LATIN1 = s.toString();
    }

    public final ArrayList<byte[]> banks = new ArrayList<>();
    public final ArrayList<int[]> frames = new ArrayList<>();
    public final ArrayList<int[]> anims = new ArrayList<>();

    public Sheets bank(byte[] png) { banks.add(png); return this; }

    public Sheets frame(int x, int y, int w, int h, int dx, int dy) {
        frames.add(new int[] { x, y, w, h, dx, dy });
        return this;
    }

    /** One animation from (frame, duration) pairs. */
    public Sheets anim(int... frameDurationPairs) { anims.add(frameDurationPairs); return this; }

    /** The sprite in the layout above. */
    public byte[] bytes() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u8(o, banks.size());
        for (byte[] png : banks) {
            u32(o, png.length);
            o.writeBytes(png);
        }
        u16(o, frames.size());
        for (int[] f : frames)
            for (int v : f)
                u16(o, v);
        u16(o, anims.size());
        for (int[] a : anims) {
            u16(o, a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                u16(o, a[i]);
                u8(o, a[i + 1]);
            }
        }
        return o.toByteArray();
    }

    /**
     * One bank with a flat box per frame, stacked down the sheet. Each spec is {w, h, dx, dy, rgb}.
     */
    public static Sheets boxes(int[]... spec) {
        int w = 1, h = 0;
        for (int[] s : spec) {
            w = Math.max(w, s[0]);
            h += s[1];
        }
        BufferedImage img = new BufferedImage(w, Math.max(h, 1), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Sheets sheet = new Sheets();
        int y = 0;
        for (int[] s : spec) {
            g.setColor(new Color(s[4]));
            g.fillRect(0, y, s[0], s[1]);
            sheet.frame(0, y, s[0], s[1], s[2], s[3]);
            y += s[1];
        }
        g.dispose();
        return sheet.bank(png(img));
    }

    /** A flat single-colour PNG box. */
    public static byte[] box(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        return png(img);
    }

    public static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            ImageIO.write(img, "png", o);
            return o.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A bitmap font: frame i is the glyph of chars.charAt(i) (see charMap), all frames as tall as
     * the font (ascent + descent), dx = dy = 0, one bank per colour in rgbs. Glyphs are drawn
     * without antialiasing. A frame is the glyph's advance wide, or with tight its inked columns
     * only (blank glyphs such as the space keep their advance).
     */
    public static Sheets font(Font font, String chars, boolean tight, int... rgbs) {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent(), cell = 1;
        for (int i = 0; i < chars.length(); i++)
            cell = Math.max(cell, fm.charWidth(chars.charAt(i)) + 2);
        pg.dispose();

        int cols = 16, rows = (chars.length() + cols - 1) / cols;
        BufferedImage img = new BufferedImage(cols * cell, rows * h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        Sheets sheet = new Sheets();
        for (int i = 0; i < chars.length(); i++) {
            int x = (i % cols) * cell, y = (i / cols) * h;
            g.drawString(String.valueOf(chars.charAt(i)), x, y + fm.getAscent());
            int left = x, w = fm.charWidth(chars.charAt(i));
            if (tight) {
                int first = -1, last = -1;
                for (int cx = x; cx < x + cell; cx++)
                    for (int cy = y; cy < y + h; cy++)
                        if ((img.getRGB(cx, cy) >>> 24) != 0) {
                            if (first < 0)
                                first = cx;
                            last = cx;
                        }
                if (first >= 0) {
                    left = first;
                    w = last - first + 1;
                }
            }
            sheet.frame(left, y, Math.max(w, 1), h, 0, 0);
        }
        g.dispose();
        for (int rgb : rgbs) {
            BufferedImage bank = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int x = 0; x < img.getWidth(); x++)
                for (int y = 0; y < img.getHeight(); y++)
                    bank.setRGB(x, y, img.getRGB(x, y) & 0xFF000000 | rgb & 0xFFFFFF);
            sheet.bank(png(bank));
        }
        return sheet;
    }

    /** 256 bytes: the frame of each ISO-8859-1 code in a font made from chars, 0xFF for none. */
    public static byte[] charMap(String chars) {
        byte[] map = new byte[256];
        java.util.Arrays.fill(map, (byte) 0xFF);
        for (int i = 0; i < chars.length(); i++)
            map[chars.charAt(i) & 0xFF] = (byte) i;
        return map;
    }

    public static void u8(ByteArrayOutputStream o, int v) { o.write(v); }

    public static void u16(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

    public static void u32(ByteArrayOutputStream o, int v) { u16(o, v); u16(o, v >> 16); }

    /**
     * The hub's and NSR3's container: u16 N = records + 1, N x u32 offsets (the first 0) from the
     * end of the table, then the records.
     */
    public static byte[] pack(byte[]... records) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        u16(o, records.length + 1);
        int offset = 0;
        u32(o, 0);
        for (byte[] r : records)
            u32(o, offset += r.length);
        for (byte[] r : records)
            o.writeBytes(r);
        return o.toByteArray();
    }

    /** Writes dir/name, making the directories. */
    public static void write(String dir, String name, byte[] data) {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

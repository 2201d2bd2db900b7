import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Makes NSR3's data (resource folder /NSR3): the packs Display2.openResource reads (u16 N, N x u32
 * offsets from the end of the header, entry i = [off i, off i+1)), the length-prefixed files
 * Display2.loadFileBuffer reads (u16 length + bytes) and the plain PNGs. Sprites are in the one
 * sprite layout (Sheets); the layouts of the other entries are those written at the top of the
 * class that reads them (Track, SpriteInstance, RacerCar, TextureHolder). Placeholder art is flat
 * boxes; the fonts, the speedometer's digits and the start lights' labels are glyphs of java.awt
 * fonts.
 * Run: javac -d target/gen tools/gen/*.java && java -cp target/gen GenNsr3 src/main/resources
 */
public class GenNsr3 {

    static final int W = 240, H = 320;
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFD040, ORANGE = 0xFF7020, GREY = 0x909090;

    public static void main(String[] args) {
        String out = args[0] + "/NSR3";
        Font bold = new Font(Font.SANS_SERIF, Font.BOLD, 12), small = new Font(Font.SANS_SERIF, Font.BOLD, 10);

        Sheets.write(out, "font", Sheets.pack(
            Sheets.font(bold, Sheets.LATIN1, true, WHITE, YELLOW, ORANGE, GREY).bytes(),   // font
            Sheets.font(small, Sheets.LATIN1, true, WHITE, YELLOW, ORANGE, GREY).bytes(),  // smallFont
            Sheets.font(small, Sheets.LATIN1, true, YELLOW, WHITE, ORANGE, GREY).bytes(),  // bulletSprite (HUD labels)
            Sheets.font(bold, Sheets.LATIN1, true, WHITE, YELLOW, ORANGE, GREY).bytes(),   // bodyFont (HUD values)
            Sheets.charMap(Sheets.LATIN1)));                                             // glyph of each code
        for (int l = 0; l < 2; l++)
            Sheets.write(out, "TEXT_" + (l + 1), texts(l));

        Sheets.write(out, "menu", Sheets.pack(                 // bank 1 of the background: loading screens, menu cursor
            sheet(new int[][] { { W, H, 0, 0 } }, null, null, new int[] { 0x102848 }, new int[] { 0x481010 }),
            sheet(new int[][] { { W, 22, 0, -11 } }, null, null, new int[] { 0x8C1C1C }),          // banner bar
            sheet(new int[][] { { 8, 8, 0, 0 } }, null, null, new int[] { GREY }),                 // button areas
            sheet(new int[][] { { 12, 12, -6, -6 }, { 10, 10, -5, -5 }, { 8, 8, -4, -4 },         // "new" blink
                    { 10, 16, 2, -8 }, { 10, 16, -12, -8 } }, null, anims(new int[] { 0, 1, 2 }), // help arrows
                new int[] { 0x30D030, 0x30D030, 0x30D030, YELLOW, YELLOW }, new int[] { ORANGE }),
            // arrows beside a choice: 0 left-right, 1 up-down, 2 left-right (drawn mirrored for the other side)
            sheet(new int[][] { { 10, 18, 0, -9 }, { 8, 14, 1, -7 }, { 14, 10, -7, -12 }, { 12, 8, -6, -11 } },
                null, anims(new int[] { 0, 1 }, new int[] { 2, 3 }, new int[] { 0, 1 }), new int[] { YELLOW }),
            sheet(new int[][] { { 80, 6, 4, -30 }, { 80, 6, 4, -30 }, { 64, 64, 0, 0 }, { W, 20, 0, -20 },
                    { 1, 1, 0, 0 }, { 100, 8, -50, 0 }, { 100, 8, -50, 0 }, { 24, 24, -12, -12 },
                    { 24, 24, -12, -12 }, { 24, 24, -12, -12 }, { 24, 24, -12, -12 }, { 1, 1, 2, 2 } },
                // boost bar (0 empty, 1 full), minimap frame, status bar, progress bar (5, 6), turn arrows (7..10);
                // animations 0 the boost bar's place, 2 the minimap's
                null, anims(new int[] { 0 }, new int[] { 0 }, new int[] { 11 }),
                new int[] { 0x303030, 0x20A0FF, ~0x5070A0, 0x0A1428, 0, 0x303030, 0x30D030, YELLOW, YELLOW,
                    YELLOW, ORANGE, 0 }),
            gauge(bold)));

        Sheets.write(out, "misc", Sheets.pack(upgradeTables(),
            sheet(spec(20, 28, 28, -14, -14), null, null, new int[] { 0x3070C0, 0xC07030 }, new int[] { GREY }),
            sheet(spec(10, 56, 56, 0, 0), null, null, new int[] { 0xC03030, 0x30A0C0, 0xC0C030, 0x30C060, 0xA030C0,
                0xE08020, 0x6060E0, 0xE04080, 0x20C0A0, 0xA0A0A0 }),
            carPictures(0), carPictures(1), carPictures(2), carPictures(3), carPictures(4), carPictures(5),
            carPictures(6), carPictures(7), carPictures(8), carPictures(9)));

        byte[][] pngs = new byte[18][];
        pngs[0] = Sheets.box(64, 128, 0xC0C0C0);                                                   // 2D particles
        pngs[1] = hud();
        pngs[2] = sheet(spec(4, 60, 60, -30, -30), new String[] { "3", "2", "1", "GO" },
            new Font(Font.SANS_SERIF, Font.BOLD, 36), new int[] { 0xE02020, 0xE07020, 0xE0D020, 0x20C040 });
        int[] regionColours = { 0xE0C080, 0xC04040, 0x808890, 0x4060A0, 0x40A060 };
        int[] pictureEntry = { 3, 5, 4, 6, 7 };                    // Display2.bankInfo[bank][6]
        for (int b = 0; b < 5; b++) {
            pngs[pictureEntry[b]] = sheet(new int[][] { { 120, 90, -130, -200 } }, null, null,
                new int[] { regionColours[b] });
            pngs[8 + b] = sheet(new int[][] { { 220, 150, 10, 0 }, { 1, 1, 10, 0 }, { 1, 1, 230, 0 } }, null,
                anims(new int[] { 1, 2 }), new int[] { 0x284020, 0, 0 });
            pngs[13 + b] = sheet(new int[][] { { W, 36, 0, 0 } }, null, null, new int[] { regionColours[b] });
        }
        Sheets.write(out, "pngs", Sheets.pack(pngs));

        Sheets.write(out, "sound", Sheets.pack(new byte[10][0]));   // MIDI: a player that fails is skipped
        Sheets.write(out, "sfx", Sheets.pack(new byte[6][0]));      // WAV, likewise

        byte[] track = Track.file();
        byte[][] trackData = new byte[5][];
        for (int b = 0; b < 5; b++) {
            trackData[b] = Track.header(b);
            Sheets.write(out, "track_0" + (b + 1), Sheets.pack(new byte[0], new byte[0], track));  // entry bankInfo[b][0] = 2
        }
        Sheets.write(out, "track_data", Sheets.pack(trackData));

        byte[][] carconfig = new byte[14][];
        for (int car = 0; car < 14; car++)
            carconfig[car] = carConfig(car);
        Sheets.write(out, "carconfig", Sheets.pack(carconfig));
        meshes(out);

        Sheets.write(out, "res/lock.png", Sheets.box(14, 14, 0xE0B000));
        Sheets.write(out, "res/splash_press_any_key.png", Sheets.box(W, H, 0x301010));
        Sheets.write(out, "res/arrows.png", lengthPrefixed(Sheets.box(32, 32, 0x20E020)));
        String[] banks = { "beach", "chinatown", "industrial", "downtown", "latino" };
        for (int b = 0; b < 5; b++) {
            tex(out, "road_" + banks[b], sheet(new int[][] { { 32, 32, 0, 0 } }, null, null, new int[] { 0x505058 }));
            tex(out, "wall_" + banks[b], sheet(new int[][] { { 32, 32, 0, 0 } }, null, null, new int[] { 0xA0A0A8 }));
            tex(out, "bg_" + banks[b] + "_sky", sheet(new int[][] { { 480, 60, 0, 0 } }, null, null,
                new int[] { regionColours[b] }));
            tex(out, "bg_" + banks[b], sheet(new int[][] { { 480, 40, 0, 0 } }, null, null, new int[] { 0x283040 }));
        }
        for (int i = 0; i < 8; i++)
            tex(out, "fx" + i, sheet(spec(8, 16, 16, 0, 0), null, null, new int[] { 0xFFA040 }));
        // every car texture TextureHolder names; the meshes use car0..car13 for the bodies (a bank per
        // paint), car14 for the wheels
        for (int i = 0; i < 20; i++)
            tex(out, "car" + i, sheet(new int[][] { { 32, 32, 0, 0 } }, null, null, new int[] { 0xC02020 },
                new int[] { 0x2040C0 }, new int[] { 0xE0E0E0 }, new int[] { 0x202020 }, new int[] { GREY }));
    }

    // ---------------------------------------------------------------------------------------------
    // Packs and files

    static byte[] lengthPrefixed(byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u16(o, data.length);
        o.writeBytes(data);
        return o.toByteArray();
    }

    /** /res/name.tex: u16 length + sprite data (TextureHolder, Display2.loadFileBuffer: at most 32 KB). */
    static void tex(String out, String name, byte[] sprite) {
        Sheets.write(out, "res/" + name + ".tex", lengthPrefixed(sprite));
    }

    // ---------------------------------------------------------------------------------------------
    // Sprites

    /** n frames of w x h, each dx, dy from the draw point. */
    static int[][] spec(int n, int w, int h, int dx, int dy) {
        int[][] s = new int[n][];
        for (int i = 0; i < n; i++)
            s[i] = new int[] { w, h, dx, dy };
        return s;
    }

    /** Each animation lists its frames, shown one tick each. */
    static int[][] anims(int[]... frames) {
        return frames;
    }

    /**
     * One sprite: the frames (w, h, dx, dy) stacked down the sheet, one bank per colour list (frame i
     * takes colours[i], or the last colour). A frame with a label is that text drawn in black on a
     * box of the colour, a negative colour ~rgb a 2-pixel outline (a window frame), else a flat box.
     */
    static byte[] sheet(int[][] frames, String[] labels, int[][] anims, int[]... banks) {
        return sheet(frames, labels, null, anims, banks);
    }

    static byte[] sheet(int[][] frames, String[] labels, Font font, int[] colours) {
        return sheet(frames, labels, font, null, colours);
    }

    static byte[] sheet(int[][] frames, String[] labels, Font font, int[][] anims, int[]... banks) {
        Sheets s = new Sheets();
        int w = 1, h = 0;
        for (int[] f : frames) {
            s.frame(0, h, f[0], f[1], f[2], f[3]);
            w = Math.max(w, f[0]);
            h += f[1];
        }
        for (int[] colours : banks) {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            int y = 0;
            for (int i = 0; i < frames.length; i++) {
                int rgb = colours[Math.min(i, colours.length - 1)];
                g.setColor(new Color(rgb < 0 ? ~rgb : rgb));
                if (rgb < 0) {
                    g.fillRect(0, y, frames[i][0], 2);
                    g.fillRect(0, y + frames[i][1] - 2, frames[i][0], 2);
                    g.fillRect(0, y, 2, frames[i][1]);
                    g.fillRect(frames[i][0] - 2, y, 2, frames[i][1]);
                } else if (labels != null && labels[i] != null) {
                    g.fillRect(0, y, frames[i][0], frames[i][1]);
                    g.setColor(Color.BLACK);
                    g.setFont(font);
                    FontMetrics fm = g.getFontMetrics();
                    g.drawString(labels[i], (frames[i][0] - fm.stringWidth(labels[i])) / 2,
                        y + (frames[i][1] + fm.getAscent() - fm.getDescent()) / 2);
                } else {
                    g.fillRect(0, y, frames[i][0], frames[i][1]);
                }
                y += frames[i][1];
            }
            g.dispose();
            s.bank(Sheets.png(img));
        }
        if (anims != null)
            for (int[] a : anims) {
                int[] pairs = new int[a.length * 2];
                for (int i = 0; i < a.length; i++) {
                    pairs[2 * i] = a[i];
                    pairs[2 * i + 1] = 1;
                }
                s.anim(pairs);
            }
        return s.bytes();
    }

    /**
     * The speedometer, drawn at the screen's bottom-right corner (the loading gauge at its own
     * point): frame 1 the dial, 5..14 the digits 0..9 (glyphs); animations 0 the needle's pivot,
     * 1 the label row, 2..4 the hundreds, tens and units digit.
     */
    static byte[] gauge(Font font) {
        int[][] f = { { 1, 1, 0, 0 }, { 70, 70, -72, -92 }, { 1, 1, 0, 0 }, { 1, 1, 0, 0 }, { 1, 1, 0, 0 },
            null, null, null, null, null, null, null, null, null, null,
            { 1, 1, -37, -57 }, { 1, 1, -37, -82 }, { 1, 1, -55, -45 }, { 1, 1, -43, -45 }, { 1, 1, -31, -45 } };
        String[] labels = new String[f.length];
        for (int d = 0; d < 10; d++) {
            f[5 + d] = new int[] { 10, 14, 0, 0 };
            labels[5 + d] = String.valueOf(d);
        }
        int[] dial = new int[f.length], boost = new int[f.length];
        Arrays.fill(dial, 0x203050);
        Arrays.fill(boost, 0x502030);
        for (int d = 5; d < 15; d++)
            dial[d] = boost[d] = WHITE;
        return sheet(f, labels, font, anims(new int[] { 15 }, new int[] { 16 }, new int[] { 17 }, new int[] { 18 },
            new int[] { 19 }), dial, boost);
    }

    /**
     * The HUD and map icons: 0..2 cars on the map (item, rival, opponent), 7..15 the player's
     * heading on the map, 23/30 an open event, 25/51 a locked one, 31..33 the rank over an
     * opponent, 37 the goal, 38 the map's selector arrow, 39..41 and 44..46 checkpoints to come
     * and passed, 50 an event done; 18 and 52 only give sizes.
     */
    static byte[] hud() {
        int[][] f = spec(53, 6, 6, -3, -3);
        int[] c = new int[53];
        Arrays.fill(c, GREY);
        for (int i = 7; i <= 15; i++) {
            f[i] = new int[] { 8, 8, -4, -4 };
            c[i] = WHITE;
        }
        c[0] = 0x30D030;
        c[1] = 0xE02020;
        c[2] = ORANGE;
        f[18] = new int[] { 10, 10, -5, -5 };
        for (int i : new int[] { 23, 25, 30, 51 })
            f[i] = new int[] { 10, 10, -5, -5 };
        c[23] = 0x30A0FF;
        c[30] = YELLOW;
        c[25] = 0xE06060;
        c[51] = 0x804040;
        for (int i = 31; i <= 33; i++) {
            f[i] = new int[] { 12, 12, -6, -14 };
            c[i] = new int[] { YELLOW, 0xC0C0C0, 0xC08040 }[i - 31];
        }
        f[37] = new int[] { 8, 8, -4, -4 };
        c[37] = WHITE;
        f[38] = new int[] { 8, 12, 0, -6 };
        c[38] = YELLOW;
        for (int i = 0; i < 3; i++) {
            f[39 + i] = f[44 + i] = new int[] { 8, 8, -4, -4 };
            c[39 + i] = 0x20E0E0;
            c[44 + i] = 0x207070;
        }
        f[50] = new int[] { 8, 8, -4, -4 };
        c[50] = 0x30D030;
        f[52] = new int[] { 16, 16, -8, -8 };
        return sheet(f, null, anims(new int[] { 38, 38 }), c);
    }

    /** The picture of an unlocked car on the news pages (/misc 3 + car row). */
    static byte[] carPictures(int car) {
        return sheet(new int[][] { { 80, 40, -40, -20 } }, null, null, new int[] { 0x606060 + car * 0x101008 });
    }

    // ---------------------------------------------------------------------------------------------
    // Garage tables

    /**
     * /misc entry 0: the two upgrade tables (Display2.loadGameData): each s32 rows, each row s32 n +
     * n u16: label text id, price in thousands (unlock), price in hundreds (buy), percent bonus of
     * power, handling, 0-100 time and top speed (columns 3..6).
     */
    static byte[] upgradeTables() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int t = 0; t < 2; t++) {
            Sheets.u32(o, 10);
            for (int r = 0; r < 10; r++) {
                int[] row = { 310 + 10 * t + r, 2 * (r + 1), 10 + 5 * r, t == 0 ? 2 + r : 0, t == 1 ? 2 + r : 0,
                    t == 0 ? 1 + r / 2 : 0, t == 0 ? 1 + r / 2 : 1 + r / 3 };
                Sheets.u32(o, row.length);
                for (int v : row)
                    Sheets.u16(o, v);
            }
        }
        return o.toByteArray();
    }

    /**
     * /carconfig entry of car (RacerCar's layout, 43 s32): cars 0..2 traffic, 3 the rival, 4..13 the
     * garage's cars, better with the row they have in Display2.carList.
     */
    static byte[] carConfig(int car) {
        int[] garageRow = { -1, -1, -1, -1, 3, 0, 7, 5, 2, 6, 9, 4, 8, 1 };
        int level = garageRow[car] < 0 ? (car == 3 ? 8 : 0) : garageRow[car];
        int kmh = car < 3 ? 120 : 190 + 10 * level, top = kmh * 204;
        int[] t = new int[43];
        t[0] = 1200 + 120 * level;
        t[1] = 60 + 3 * level;
        t[2] = top;
        int[] share = { 35, 55, 72, 88, 100 }, time = { 2400, 2400, 2800, 3400, 4400 };
        for (int g = 0; g < 5; g++) {
            t[3 + g] = time[g] - 80 * level;
            t[8 + g] = top * share[g] / 100;
            t[13 + g] = 30;
            t[18 + g] = 2600 - 150 * g;
            t[23 + g] = 3600 - 200 * g;
            t[28 + g] = 700;
            t[33 + g] = 8;
            t[38 + g] = 15;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int v : t)
            Sheets.u32(o, v);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Meshes

    /**
     * /meshes (SpriteInstance.pathFor) and /meshprop, entry = mesh number: 0 the track's block,
     * 92..98 Track's fixed meshes, 99 + 2 car a car's body and 100 + 2 car its wheels.
     */
    static void meshes(String out) {
        byte[][] mesh = new byte[127][0], prop = new byte[127][0];
        mesh[0] = box(0xFFFF, 200, 200, 300);
        prop[0] = props(0, new int[][] { { 0, 0, 300 }, { 100, 100, 300 } }, new int[][] { { 0, 0, 300 } });
        for (int m = 92; m <= 98; m++)
            mesh[m] = box(10 + (m & 7), 60, 60, 60);
        prop[92] = props(1, new int[][] { { 0, 0, 0 } });
        prop[95] = props(1, new int[][] { { 0, 0, 0 } });
        prop[97] = props(1, null, null, null, null, null, new int[][] { { -200, 0, 0 }, { 0, 0, 0 }, { 200, 0, 0 } });
        for (int car = 0; car < 14; car++) {
            mesh[99 + 2 * car] = box(18 + car, 110, 60, 40);
            mesh[100 + 2 * car] = box(32, 100, 64, 20);
            prop[99 + 2 * car] = props(4, 0, new int[][] { { -50, 25, 0 }, { -50, -25, 0 } },
                new int[][] { { 50, 25, 0 }, { 50, -25, 0 } });
        }
        Sheets.write(out, "meshes", Sheets.pack(mesh));
        Sheets.write(out, "meshprop", Sheets.pack(prop));
    }

    /**
     * A mesh (SpriteInstance's layout): the four sides and the top of a box l x w x h standing on
     * z = 0, one strip of 4 vertices each, in texture tex (0xFFFF none).
     */
    static byte[] box(int tex, int l, int w, int h) {
        int x = l / 2, y = w / 2;
        int[][] quads = {
            { -x, -y, 0, x, -y, 0, -x, -y, h, x, -y, h }, { x, y, 0, -x, y, 0, x, y, h, -x, y, h },
            { x, -y, 0, x, y, 0, x, -y, h, x, y, h }, { -x, y, 0, -x, -y, 0, -x, y, h, -x, -y, h },
            { -x, -y, h, x, -y, h, -x, y, h, x, y, h } };
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u16(o, tex);
        Sheets.u16(o, 20);
        int[] uv = { 0, 255, 255, 255, 0, 0, 255, 0 };
        for (int[] q : quads)
            for (int v = 0; v < 4; v++) {
                for (int k = 0; k < 3; k++)
                    Sheets.u16(o, q[3 * v + k]);
                Sheets.u8(o, uv[2 * v]);
                Sheets.u8(o, uv[2 * v + 1]);
            }
        Sheets.u16(o, 5);
        for (int s = 0; s < 5; s++)
            Sheets.u16(o, 4);
        return o.toByteArray();
    }

    /**
     * A /meshprop entry: flags, the attach points of kinds 0, 1, ... (null = none), then empty
     * part groups (a car body has four: Display2.applyCarUpgrades reads group 3, its upgrades).
     */
    static byte[] props(int flags, int[][]... kinds) {
        return props(0, flags, kinds);
    }

    static byte[] props(int groups, int flags, int[][]... kinds) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u16(o, flags);
        Sheets.u8(o, kinds.length);
        for (int[][] points : kinds) {
            Sheets.u8(o, points == null ? 0 : points.length);
            if (points != null)
                for (int[] p : points)
                    for (int v : p)
                        Sheets.u16(o, v);
        }
        Sheets.u8(o, groups);
        for (int g = 0; g < groups; g++)
            Sheets.u8(o, 0);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------------------------------------
    // Texts

    /** Text ids Display2 reads: id, language 0 (BR), language 1 (SP). */
    static final String[][] TEXTS = {
        { "0", "NAO", "NO" }, { "1", "SIM", "SI" },
        { "3", "ESCOLHER", "ELEGIR" }, { "4", "VOLTAR", "VOLVER" },
        { "5", "PORTUGUES", "PORTUGUES" }, { "6", "ESPANOL", "ESPANOL" }, { "7", "ENGLISH", "ENGLISH" },
        { "8", "FRANCAIS", "FRANCAIS" }, { "9", "DEUTSCH", "DEUTSCH" }, { "10", "ITALIANO", "ITALIANO" },
        { "11", "PORTUGUES", "PORTUGUES" }, { "12", "ESPANOL", "ESPANOL" },
        { "17", "CORRIDA DE RUA", "CARRERA CALLEJERA" },
        { "18", "APERTE UMA TECLA", "PULSA UNA TECLA" }, { "19", "APERTE 5", "PULSA 5" },
        { "20", "CORRER", "CORRER" }, { "21", "CARREIRA", "CARRERA" }, { "22", "OPCOES", "OPCIONES" },
        { "23", "AJUDA", "AYUDA" }, { "24", "CREDITOS", "CREDITOS" }, { "25", "SAIR", "SALIR" },
        { "26", "MUSICA:", "MUSICA:" }, { "27", "EFEITOS:", "EFECTOS:" }, { "28", "VIBRAR:", "VIBRAR:" },
        { "29", "IDIOMA", "IDIOMA" }, { "31", "ACELERAR SOZINHO:", "AUTOACELERAR:" },
        { "32", "MENU PRINCIPAL", "MENU PRINCIPAL" }, { "34", " SIM", " SI" }, { "35", " NAO", " NO" },
        { "36", "NOVO EVENTO EM:", "NUEVO EVENTO EN:" }, { "37", "GARAGEM", "GARAJE" },
        { "38", "EVENTOS", "EVENTOS" }, { "39", "MOEDAS", "MONEDAS" }, { "41", "VOLTA", "VUELTA" },
        { "42", "SETOR", "SECTOR" }, { "43", "PONTOS", "PUNTOS" }, { "44", "ITENS", "OBJETOS" },
        { "48", "VA A GARAGEM PARA COMPRAR.", "VE AL GARAJE PARA COMPRAR." },
        { "49", "VA A GARAGEM PARA INSTALAR.", "VE AL GARAJE PARA INSTALAR." },
        { "50", "CHEGUE ANTES DO TEMPO ACABAR.", "LLEGA ANTES DE QUE ACABE EL TIEMPO." },
        { "98", "JUNTE TODOS OS PONTOS.", "REUNE TODOS LOS PUNTOS." },
        { "99", "PEGUE TODOS OS ITENS.", "RECOGE TODOS LOS OBJETOS." },
        { "100", "CHEGUE EM PRIMEIRO.", "LLEGA EL PRIMERO." },
        { "101", "DERRUBE OS ALVOS.", "DERRIBA LOS BLANCOS." },
        { "102", "FUJA DA POLICIA.", "ESCAPA DE LA POLICIA." },
        { "103", "CORRIDA DE DEMONSTRACAO: TERMINE ENTRE OS TRES PRIMEIROS.",
            "CARRERA DE DEMOSTRACION: TERMINA ENTRE LOS TRES PRIMEROS." },
        { "104", "5 ACELERA, 8 FREIA, 4 E 6 VIRAM, 2 DA O TURBO.",
            "5 ACELERA, 8 FRENA, 4 Y 6 GIRAN, 2 DA EL TURBO." },
        { "105", "PREPARE-SE", "PREPARATE" },
        { "106", "BEM-VINDO A CIDADE.", "BIENVENIDO A LA CIUDAD." },
        { "107", "GANHE CORRIDAS PARA GANHAR DINHEIRO.", "GANA CARRERAS PARA GANAR DINERO." },
        { "108", "UMA NOVA REGIAO FOI ABERTA.", "SE HA ABIERTO UNA NUEVA REGION." },
        { "109", "USE O MAPA PARA ESCOLHER EVENTOS.", "USA EL MAPA PARA ELEGIR EVENTOS." },
        { "110", "BOA SORTE!", "BUENA SUERTE!" },
        { "111", "PRAIA", "PLAYA" }, { "112", "BAIRRO CHINES", "BARRIO CHINO" },
        { "113", "ZONA INDUSTRIAL", "ZONA INDUSTRIAL" }, { "114", "CENTRO", "CENTRO" },
        { "115", "BAIRRO LATINO", "BARRIO LATINO" },
        { "151", "VOCE VENCEU EM TODAS AS REGIOES.", "HAS GANADO EN TODAS LAS REGIONES." },
        { "152", "A CIDADE E SUA.", "LA CIUDAD ES TUYA." },
        { "153", "A PRAIA FOI A PRIMEIRA.", "LA PLAYA FUE LA PRIMERA." },
        { "154", "DEPOIS VEIO O CENTRO.", "DESPUES VINO EL CENTRO." },
        { "155", "A ZONA INDUSTRIAL CAIU.", "CAYO LA ZONA INDUSTRIAL." },
        { "156", "O BAIRRO CHINES TAMBEM.", "TAMBIEN EL BARRIO CHINO." },
        { "157", "OBRIGADO POR JOGAR!", "GRACIAS POR JUGAR!" },
        { "159", "EVENTO PERDIDO", "EVENTO PERDIDO" }, { "160", "TENTE DE NOVO.", "INTENTALO DE NUEVO." },
        { "162", "EVENTO VENCIDO", "EVENTO GANADO" }, { "163", "1O LUGAR", "1ER PUESTO" },
        { "164", "2O LUGAR", "2O PUESTO" }, { "165", "3O LUGAR", "3ER PUESTO" },
        { "166", "CONCLUIDO", "COMPLETADO" }, { "167", "BONUS", "BONO" }, { "168", "SALTOS", "SALTOS" },
        { "169", "DERRAPAGENS", "DERRAPES" }, { "170", "BATIDAS", "CHOQUES" }, { "171", "DANOS", "DANOS" },
        { "172", "TOTAL", "TOTAL" },
        { "177", "BLOQUEADO", "BLOQUEADO" },
        { "178", "CONTROLE", "CONTROL" }, { "180", "NOVIDADES", "NOVEDADES" },
        { "181", "REBOQUE", "GRUA" }, { "182", "SEU CARRO FOI REBOCADO.", "TU COCHE FUE REMOLCADO." },
        { "183", "O REBOQUE TEM UM CUSTO.", "LA GRUA TIENE UN COSTE." }, { "184", "CUSTO:", "COSTE:" },
        { "185", "DINHEIRO INSUFICIENTE", "DINERO INSUFICIENTE" },
        { "186", "SEM MELHORIAS AQUI", "SIN MEJORAS AQUI" },
        { "187", "ESCOLHA UMA CATEGORIA", "ELIGE UNA CATEGORIA" },
        { "188", "CARRO A VENDA", "COCHE EN VENTA" }, { "189", "CARRO SEU", "COCHE TUYO" },
        { "190", "COMECAR O EVENTO?", "EMPEZAR EL EVENTO?" },
        { "191", "COMECAR A CORRIDA?", "EMPEZAR LA CARRERA?" }, { "192", "IR PARA ", "IR A " },
        { "193", "LINCE", "LINCE" }, { "194", "CORVO", "CUERVO" }, { "195", "TOURO", "TORO" },
        { "196", "RAIO", "RAYO" }, { "197", "VIBORA", "VIBORA" }, { "198", "TUFAO", "TIFON" },
        { "199", "FALCAO", "HALCON" }, { "200", "COBRA", "COBRA" }, { "201", "ZEBRA", "CEBRA" },
        { "202", "PUMA", "PUMA" },
        { "203", "CARROS", "COCHES" }, { "204", "MELHORIAS", "MEJORAS" }, { "205", "EVENTOS", "EVENTOS" },
        { "206", "NEON", "NEON" }, { "207", "PROGRESSO:", "PROGRESO:" },
        { "208", "POTENCIA", "POTENCIA" }, { "209", "CONTROLE", "MANEJO" }, { "210", "0-100 KM/H", "0-100 KM/H" },
        { "211", "0-60 MPH", "0-60 MPH" }, { "212", "VELOCIDADE", "VELOCIDAD" },
        { "213", "MOTOR", "MOTOR" }, { "214", "PNEUS", "RUEDAS" }, { "215", "PINTURA", "PINTURA" },
        { "236", "NOVOS CARROS A VENDA:", "NUEVOS COCHES EN VENTA:" },
        { "237", "NOVAS MELHORIAS:", "NUEVAS MEJORAS:" }, { "238", "NOVA REGIAO:", "NUEVA REGION:" },
        { "241", "AJUDA 1/7: NO MENU, 2 E 8 ESCOLHEM E 5 CONFIRMA.",
            "AYUDA 1/7: EN EL MENU, 2 Y 8 ELIGEN Y 5 CONFIRMA." },
        { "242", "AJUDA 2/7: NA GARAGEM, 4 E 6 TROCAM DE CARRO.",
            "AYUDA 2/7: EN EL GARAJE, 4 Y 6 CAMBIAN DE COCHE." },
        { "243", "AJUDA 3/7: NO MAPA, 4 E 6 ESCOLHEM O EVENTO.",
            "AYUDA 3/7: EN EL MAPA, 4 Y 6 ELIGEN EL EVENTO." },
        { "244", "AJUDA 4/7: 5 ACELERA E 8 FREIA.", "AYUDA 4/7: 5 ACELERA Y 8 FRENA." },
        { "245", "AJUDA 5/7: 4 E 6 VIRAM, 1 E 3 VIRAM MAIS.",
            "AYUDA 5/7: 4 Y 6 GIRAN, 1 Y 3 GIRAN MAS." },
        { "246", "AJUDA 6/7: 2 DA O TURBO E 0 PULA.", "AYUDA 6/7: 2 DA EL TURBO Y 0 SALTA." },
        { "247", "AJUDA 7/7: A TECLA ESQUERDA PAUSA O JOGO.",
            "AYUDA 7/7: LA TECLA IZQUIERDA PAUSA EL JUEGO." },
        { "248", "ATIVAR SOM?", "ACTIVAR SONIDO?" },
        { "253", "CONTINUAR", "CONTINUAR" }, { "255", "ABANDONAR EVENTO", "ABANDONAR EVENTO" },
        { "256", "REINICIAR", "REINICIAR" }, { "257", "IR PARA A GARAGEM", "IR AL GARAJE" },
        { "258", "SAIR", "SALIR" },
        { "261", "OK", "OK" }, { "262", "VOLTAR", "VOLVER" }, { "263", "PULAR", "SALTAR" },
        { "264", "MAPA", "MAPA" }, { "265", "COMPRAR", "COMPRAR" }, { "266", "ESCOLHER", "ELEGIR" },
        { "267", "OK", "OK" },
        { "274", "DICA: SEGURE 5 NA LARGADA PARA SAIR COM TURBO.",
            "CONSEJO: MANTEN 5 EN LA SALIDA PARA SALIR CON TURBO." },
        { "275", "DICA: FREIE ANTES DAS CURVAS.", "CONSEJO: FRENA ANTES DE LAS CURVAS." },
        { "276", "DICA: O TURBO SE RECARREGA SOZINHO.", "CONSEJO: EL TURBO SE RECARGA SOLO." },
        { "277", "DICA: O MINIMAPA MOSTRA O CAMINHO.", "CONSEJO: EL MINIMAPA MUESTRA EL CAMINO." },
        { "278", "DICA: AS SETAS INDICAM A PROXIMA CURVA.", "CONSEJO: LAS FLECHAS INDICAN LA SIGUIENTE CURVA." },
        { "279", "DICA: BATER NOS MUROS FAZ PERDER VELOCIDADE.", "CONSEJO: CHOCAR CON LOS MUROS FRENA." },
        { "280", "DICA: PASSE POR TODOS OS PONTOS DE CONTROLE.", "CONSEJO: PASA POR TODOS LOS CONTROLES." },
        { "281", "DICA: MELHORE O CARRO NA GARAGEM.", "CONSEJO: MEJORA EL COCHE EN EL GARAJE." },
        { "282", "DICA: 1 E 3 FAZEM CURVAS FECHADAS.", "CONSEJO: 1 Y 3 HACEN CURVAS CERRADAS." },
        { "283", "DICA: CUIDADO COM O TRANSITO.", "CONSEJO: CUIDADO CON EL TRAFICO." },
        { "284", "DICA: TERMINE ENTRE OS TRES PRIMEIROS.", "CONSEJO: TERMINA ENTRE LOS TRES PRIMEROS." },
        { "285", "DICA: 0 FAZ O CARRO PULAR.", "CONSEJO: 0 HACE SALTAR EL COCHE." },
        { "286", "DICA: A TECLA DIREITA MOSTRA O MAPA.", "CONSEJO: LA TECLA DERECHA MUESTRA EL MAPA." },
        { "287", "ABANDONAR O EVENTO?", "ABANDONAR EL EVENTO?" }, { "288", "IR PARA A GARAGEM?", "IR AL GARAJE?" },
        { "289", "SAIR DO JOGO?", "SALIR DEL JUEGO?" }, { "290", "REINICIAR?", "REINICIAR?" },
        { "291", "COMPRAR ESTE CARRO POR", "COMPRAR ESTE COCHE POR" },
        { "292", "COMPRAR ESTA MELHORIA POR", "COMPRAR ESTA MEJORA POR" },
        { "293", "MELHORIAS", "MEJORAS" },
        { "294", "APERTE 5 PARA COMECAR O EVENTO", "PULSA 5 PARA EMPEZAR EL EVENTO" },
        { "301", " CV", " CV" },
        { "303", "CORRIDA DE RUA", "CARRERA CALLEJERA" }, { "304", "VERSAO ", "VERSION " },
        { "305", "", "" }, { "306", "PROGRAMACAO", "PROGRAMACION" }, { "307", "EQUIPE DO PROJETO", "EQUIPO DEL PROYECTO" },
        { "308", "", "" }, { "360", "ARTE", "ARTE" }, { "361", "EQUIPE DO PROJETO", "EQUIPO DEL PROYECTO" },
        { "362", "", "" }, { "363", "SOM", "SONIDO" }, { "364", "EQUIPE DO PROJETO", "EQUIPO DEL PROYECTO" },
        { "365", "", "" }, { "366", "OBRIGADO POR JOGAR", "GRACIAS POR JUGAR" }, { "367", "", "" },
        { "369", "JOGAR DEMO", "JUGAR DEMO" }, { "370", "COMPRAR JOGO", "COMPRAR JUEGO" },
        { "371", "COMPRAR", "COMPRAR" }, { "372", "DEMO:", "DEMO:" },
        { "373", "GOSTOU? COMPRE O JOGO", "TE GUSTA? COMPRA EL JUEGO" },
        { "374", "E CORRA EM TODA A CIDADE", "Y CORRE POR TODA LA CIUDAD" }, { "375", "VOLTAR", "VOLVER" },
    };

    /** Pages of the story scenes, in turn. */
    static final String[][] STORY = {
        { "CHEGUE NA FRENTE DOS RIVAIS.", "VOCE TEM UM NOVO DESAFIO.", "SIGA AS SETAS ATE A CHEGADA.",
            "NAO BATA NO TRANSITO.", "O TEMPO ESTA CORRENDO." },
        { "LLEGA ANTES QUE LOS RIVALES.", "TIENES UN NUEVO DESAFIO.", "SIGUE LAS FLECHAS HASTA LA META.",
            "NO CHOQUES CON EL TRAFICO.", "EL TIEMPO CORRE." } };

    static final String[][] UPGRADE = { { "MOTOR", "PNEUS" }, { "MOTOR", "RUEDAS" } };


    /**
     * /TEXT_1 (language 0, chosen when the hub's language is BR) and /TEXT_2 (the other, SP): entry
     * 0 the strings, each followed by a 0 byte; entry 1 u16 count and, per string, the u16 offset
     * just past its 0 byte. ASCII only: Display2 decodes them in the phone's own charset.
     */
    static byte[] texts(int language) {
        String[] t = new String[376];
        Arrays.fill(t, "");
        for (String[] e : TEXTS)
            t[Integer.parseInt(e[0])] = e[1 + language];
        String[][] chapter = { { "CAPITULO ", "EVENTO ", "CORRIDA " }, { "CAPITULO ", "EVENTO ", "CARRERA " } };
        for (int i = 116; i <= 150; i++)                // titles of the story scenes
            t[i] = chapter[language][0] + (i - 115);
        for (int i = 51; i <= 104; i++)                 // their pages, unless written above
            if (t[i].isEmpty())
                t[i] = STORY[language][i % STORY[language].length];
        for (int b = 0; b < 5; b++)                     // event names, two per bank
            for (int e = 0; e < 2; e++)
                t[216 + 2 * b + e] = chapter[language][2] + (char) ('A' + e) + " - " + t[111 + b];
        for (int i = 0; i < 20; i++)                    // upgrade names: engine parts, then tyres
            t[310 + i] = (i < 10 ? UPGRADE[language][0] : UPGRADE[language][1]) + " " + (i % 10 + 1);
        ByteArrayOutputStream text = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
        Sheets.u16(index, t.length);
        for (String s : t) {
            text.writeBytes(s.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            text.write(0);
            Sheets.u16(index, text.size());
        }
        return Sheets.pack(text.toByteArray(), index.toByteArray());
    }

    // ---------------------------------------------------------------------------------------------
    // The track

    /**
     * The track of every bank (Track.parseTrack's layout, see TrackTest): a 4 x 4 grid of junctions
     * 2000 apart (junction c, r is number 4r + c, at 2000c, 2000r), joined by straight sections 400
     * wide: horizontal section 3r + c runs from junction (c, r) to (c + 1, r) along +x, vertical
     * section 12 + 3c + r from (c, r) to (c, r + 1) along +y; two dead ends, section 24 leaving
     * junction 7 along +x and section 25 reaching junction 8 from -x. 26 sections of 17 rows
     * (20 for the dead ends), 100 apart. Race 0 runs two laps round the square of junctions 5, 6,
     * 10, 9 from section 4, race 1 two laps round junctions 0, 1, 5, 4 from section 0.
     */
    static final class Track {
        static final int D = 2000, HALF = 200, ROWS = (D - 2 * HALF) / 100 + 1;
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        final ArrayList<int[]> sections = new ArrayList<>();   // x0, y0, stepX, stepY, rows

        void u8(int v) { o.write(v); }
        void u16(int v) { Sheets.u16(o, v); }
        void s32(int v) { Sheets.u32(o, v); }

        void add(int x0, int y0, int stepX, int stepY, int rows) {
            sections.add(new int[] { x0, y0, stepX, stepY, rows });
        }

        /** First-edge vertex (right of the way the section runs) of row r; second = first + left * 400. */
        int[] corner(int s, int row, int edge) {
            int[] q = sections.get(s);
            int x = q[0] + row * q[2], y = q[1] + row * q[3];
            // left of the heading: (-stepY, stepX) scaled to 2 * HALF
            int lx = -Integer.signum(q[3]) * 2 * HALF, ly = Integer.signum(q[2]) * 2 * HALF;
            return edge == 0 ? new int[] { x, y, 0 } : new int[] { x + lx, y + ly, 0 };
        }

        static byte[] file() {
            Track t = new Track();
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 3; c++)
                    t.add(D * c + HALF, D * r - HALF, 100, 0, ROWS);
            for (int c = 0; c < 4; c++)
                for (int r = 0; r < 3; r++)
                    t.add(D * c + HALF, D * r + HALF, 0, 100, ROWS);
            t.add(D * 3 + HALF, D - HALF, 100, 0, 20);
            t.add(-HALF - 1900, 2 * D - HALF, 100, 0, 20);

            t.u16(t.sections.size());
            for (int s = 0; s < t.sections.size(); s++) {
                t.u16(1);
                t.u16(0);
            }
            for (int s = 0; s < t.sections.size(); s++) {
                int[] q = t.sections.get(s);
                t.u16(q[4]);
                for (int row = 0; row < q[4]; row++) {
                    int[] a = t.corner(s, row, 0), b = t.corner(s, row, 1);
                    t.u16(row == 0 ? 0 : 100);
                    t.s32(a[0]);
                    t.s32(a[1]);
                    t.u16(0);
                    t.u16(row == 0 ? 0 : 100);
                    t.u16(b[0] - a[0]);
                    t.u16(b[1] - a[1]);
                    t.u16(0);
                }
                int heading = q[2] != 0 ? 0 : 1024;
                for (int row = 0; row < q[4]; row++)
                    t.u16(heading - 1024 & 4095);        // stored a quarter turn off (MathUtil.wrap)
            }

            t.u16(16);
            for (int r = 0; r < 4; r++)
                for (int c = 0; c < 4; c++) {
                    ArrayList<int[]> links = new ArrayList<>();   // section, end
                    if (c > 0) links.add(new int[] { 3 * r + c - 1, 1 });
                    if (c < 3) links.add(new int[] { 3 * r + c, 0 });
                    if (r > 0) links.add(new int[] { 12 + 3 * c + r - 1, 1 });
                    if (r < 3) links.add(new int[] { 12 + 3 * c + r, 0 });
                    if (c == 3 && r == 1) links.add(new int[] { 24, 0 });
                    if (c == 0 && r == 2) links.add(new int[] { 25, 1 });
                    t.u16(links.size());
                    for (int[] l : links) {
                        t.u16(l[0]);
                        t.u8(l[1]);
                    }
                    t.s32(D * c);
                    t.s32(D * r);
                    for (int[] l : links) {
                        int row = l[1] == 0 ? 0 : t.sections.get(l[0])[4] - 1;
                        for (int edge = 0; edge < 2; edge++)
                            for (int v : t.corner(l[0], row, edge))
                                t.s32(v);
                    }
                }

            // objects (Track.loadObjects): a block at four corners of the grid, each seen from one row
            t.u16(4);
            int[][] blocks = { { D / 2, D / 2, 4, 13 }, { 3 * D / 2, D / 2, 5, 13 }, { 3 * D / 2, 3 * D / 2, 8, 13 }, { D / 2, 3 * D / 2, 7, 13 } };
            for (int[] k : blocks) {
                t.u8(0);
                t.u16(1);
                t.s32(k[0]);
                t.s32(k[1]);
                t.u16(0);
                t.u16(0);
                t.u16(0);
                t.u16(1);
                t.u16(k[2]);
                t.u16(0);
                t.u16(k[3]);
            }

            // sections (Track.loadSections): no items; two race groups
            t.u16(0xFFFF);
            t.u8(1);
            t.race(4, new int[] { 6, 10, 9, 5 }, new int[][] { { 19, 13 }, { 16, 13 } }, 3);
            t.race(0, new int[] { 1, 5, 4, 0 }, new int[][] { { 15, 13 }, { 12, 13 } }, 2);
            return t.o.toByteArray();
        }

        /**
         * A race (kind, side, mode = opponents; start and finish on section, rows 4 and 14;
         * checkpoints; no pickups; the route junctions; 2 laps, sections shown = route length; no
         * triggers).
         */
        void race(int section, int[] route, int[][] checkpoints, int opponents) {
            u8(0);
            u8(0);
            u8(opponents);
            u8(section);
            u16(4);
            u8(section);
            u16(14);
            u8(checkpoints.length - 1);
            for (int[] c : checkpoints) {
                u8(c[0]);
                u16(c[1]);
            }
            u8(0xFF);
            u8(route.length - 1);
            for (int j : route)
                u8(j);
            u8(1);
            u8(route.length);
            u8(0xFF);
        }

        /**
         * /track_data entry of bank (Track.readSegmentData): region name id, the events (one per
         * race group: kind 0 = race, map position of the start, reward and its step per place,
         * name id, 0), then the map's world box: left x, right x, top y.
         */
        static byte[] header(int bank) {
            Track t = new Track();
            t.s32(111 + bank);
            t.u8(1);
            int[][] starts = { { D + 600, D }, { 600, 0 } };
            for (int e = 0; e < 2; e++) {
                t.u8(0);
                t.s32(starts[e][0]);
                t.s32(starts[e][1]);
                t.u16(1000 + 500 * e);
                t.u16(200);
                t.s32(216 + 2 * bank + e);
                t.s32(0);
            }
            t.s32(-2600);
            t.s32(11700);
            t.s32(9500);
            return t.o.toByteArray();
        }
    }
}

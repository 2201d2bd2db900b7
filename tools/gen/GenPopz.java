import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Makes POPZ's data (resource folder /POPZ): the archives /1../20 that POPZ.BootCanvas reads,
 * /logo.png and /u.png.
 * An archive (BootCanvas.openArchive) is, little-endian: u16 entries, u16 files (1 here), u16 first
 * entry of each file (0), (entries + 1) x u32 offsets from the start of the file, then the
 * entries, each one skipped byte followed by its payload.
 * /1 fonts, menu background, title logo; /2 the HUD/menu sprite; /3 the 61 object sprites;
 * /4 the background layers; /5../15 stages 0..10 (one plain stage, stage 1 with the companion);
 * /16, /17 the string tables (SP, BR); /18 the tile sprites; /19 the sine table; /20 the 37 sounds (empty).
 * Run: javac -d target/gen tools/gen/*.java && java -cp target/gen GenPopz src/main/resources
 */
public class GenPopz {

    public static void main(String[] args) throws IOException {
        String out = args[0] + "/POPZ";

        Sheets.write(out, "1", archive(bigFont(), Sheets.font(new Font(Font.SANS_SERIF, Font.PLAIN, 11),
                Sheets.LATIN1, true, 0xFFFFFF, 0xFFD040, 0x909090).bytes(),
            Sheets.boxes(new int[] { 240, 320, 0, 0, 0x1C2C48 }).bytes(),             // menu background
            Sheets.boxes(new int[] { 200, 60, -100, 0, 0xD07020 }).bytes()));         // title logo
        Sheets.write(out, "2", archive(ui()));

        byte[][] objects = new byte[61][];
        for (int i = 0; i < 61; i++)
            objects[i] = object(i);
        Sheets.write(out, "3", archive(objects));

        byte[][] layers = new byte[4][];
        for (int t = 0; t < 4; t++)                                                  // stage types 0..3
            layers[t] = banks(new int[][] { { 360, 320, 0, 0, 0x304870 + t * 0x101000 } },
                new int[][] { { 360, 320, 0, 0, 0x402850 } });
        Sheets.write(out, "4", archive(layers));

        for (int s = 0; s < 11; s++)                                                 // stages 2, 7: type 4
            Sheets.write(out, String.valueOf(5 + s), stage(s == 2 || s == 7 ? TYPE4 : s == 1 ? STAGE1 : RECORDS));

        Sheets.write(out, "16", strings(SP));
        Sheets.write(out, "17", strings(BR));

        byte[][] tiles = new byte[8][];
        for (int i = 0; i < 8; i++)
            tiles[i] = banks(tileBoxes(i % 2 == 0 ? 0x5A4636 : 0x8A6A40, 0x3C8C3C),
                tileBoxes(0x46465A, 0x3C6C8C));                                      // bank 1: stage 3
        Sheets.write(out, "18", archive(tiles));

        ByteArrayOutputStream sine = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++)
            Sheets.u32(sine, (int) Math.round(Math.sin(i * Math.PI / 128) * SINE_ONE));
        Sheets.write(out, "19", archive(sine.toByteArray()));

        Sheets.write(out, "20", archive(new byte[37][0]));
        Sheets.write(out, "logo.png", Sheets.box(120, 60, 0xD07020));
        Sheets.write(out, "u.png", Sheets.box(120, 80, 0x2060C0));
    }

    /** Value of sin(90 degrees) in the sine table. */
    static final int SINE_ONE = 256;

    /** One archive of one file holding the entries. */
    static byte[] archive(byte[]... entries) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u16(o, entries.length);
        Sheets.u16(o, 1);
        Sheets.u16(o, 0);
        int offset = 6 + (entries.length + 1) * 4;
        Sheets.u32(o, offset);
        for (byte[] e : entries)
            Sheets.u32(o, offset += 1 + e.length);
        for (byte[] e : entries) {
            o.write(0);
            o.writeBytes(e);
        }
        return o.toByteArray();
    }

    /**
     * The big font. BootCanvas makes its three colour banks itself from bank 0 read as ink on
     * paper: the blue channel is 255 - opacity (never 255) and red, green are 255 - colour. The
     * glyphs come out light blue, palette 1 swaps red and blue (orange) and palette 2 is grey.
     */
    static byte[] bigFont() throws IOException {
        Sheets font = Sheets.font(new Font(Font.SANS_SERIF, Font.BOLD, 13), Sheets.LATIN1, true, 0xFFFFFF);
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(font.banks.get(0)));
        for (int x = 0; x < img.getWidth(); x++)
            for (int y = 0; y < img.getHeight(); y++)
                img.setRGB(x, y, (img.getRGB(x, y) >>> 24) != 0 ? 0xFFA53700 : 0xFFFEFEFE);
        font.banks.set(0, Sheets.png(img));
        return font.bytes();
    }

    /** A sprite of one bank per colour set, each set given as Sheets.boxes specs. */
    static byte[] banks(int[][]... sets) {
        Sheets s = Sheets.boxes(sets[0]);
        for (int i = 1; i < sets.length; i++)
            s.bank(Sheets.boxes(sets[i]).banks.get(0));
        return s.bytes();
    }

    /** Tiles 0 ground, 1 ground top, 2 wall, 3 platform, 4 door: 24x24 from the top-left. */
    static int[][] tileBoxes(int ground, int top) {
        return new int[][] { { 24, 24, 0, 0, ground }, { 24, 24, 0, 0, top }, { 24, 24, 0, 0, ground - 0x101010 },
            { 24, 24, 0, 0, top + 0x202020 }, { 24, 24, 0, 0, 0x201008 } };
    }

    /**
     * The HUD and menu sprite (/2), one frame per use. Animation a shows frame a, except 7 (the
     * player portrait, frame 1) and 19 (the right soft key plate, frame 25).
     */
    static byte[] ui() {
        int[][] f = new int[26][];
        for (int i = 0; i < f.length; i++)
            f[i] = new int[] { 4, 4, 0, 0, 0x808080 };                                // unused
        f[0] = new int[] { 12, 110, -4, -108, 0x606060 };                             // type 4 gauge
        f[1] = new int[] { 44, 44, 0, 0, 0x3060C0 };                                  // HUD portrait
        f[12] = new int[] { 44, 44, 0, 0, 0xC04080 };                                 // companion's
        f[2] = new int[] { 40, 72, 4, 4, 0x808080 };                                  // dialogue portraits
        f[8] = new int[] { 40, 72, 4, 4, 0x3060C0 };
        f[9] = new int[] { 40, 72, 4, 4, 0xC04080 };
        f[10] = new int[] { 10, 10, 0, -5, 0xF0C020 };                                // coin icon
        f[13] = new int[] { 24, 24, 0, 0, 0x40A0A0 };                                 // type 4 icon
        f[14] = new int[] { 16, 16, -76, -18, 0xE0E0E0 };                             // HUD marker
        f[15] = new int[] { 16, 16, -8, -18, 0x909090 };                              // HUD soft key
        f[17] = new int[] { 240, 36, 0, 0, 0x2A3A60 };                                // menu title band
        f[18] = new int[] { 84, 20, 0, -20, 0x2A3A60 };                               // soft key plates
        f[25] = new int[] { 84, 20, -84, -20, 0x2A3A60 };
        f[19] = new int[] { 3, 10, -1, 0, 0xFFFFFF };                                 // max health mark
        f[20] = new int[] { 10, 14, -5, -7, 0xF0A020 };                               // arrows
        f[21] = f[20];
        f[22] = new int[] { 14, 10, -7, -10, 0xF0A020 };
        f[23] = new int[] { 14, 10, -7, 0, 0xF0A020 };
        f[24] = new int[] { 8, 8, -4, -4, 0xF0A020 };                                 // more text
        Sheets s = Sheets.boxes(f);
        for (int a = 0; a < 25; a++)
            s.anim(a == 7 ? 1 : a == 19 ? 25 : a, 1);
        return s.bytes();
    }

    /**
     * Object sprite slot (/3): flat boxes standing on the draw point, and ANIMS animations so that
     * any animation an object picks exists. Characters (Entity: the player 0, companion 1, enemies)
     * have the frames stand, run, jump, attack (reaching ahead), hurt, down for Entity's
     * animations 0, 2 (also the stage title's), 3, 4, 5, 6; the stage title's idle animations
     * 160..162 step between stand and run; 53 is a dot (the companion's aim and shot). The coin
     * (3) is a small box; the upgrade effect (27) plays each animation for 8 frames.
     */
    static byte[] object(int slot) {
        int[] c = SIZES[slot] != null ? SIZES[slot] : new int[] { 24, 32, 0x808080 };
        int w = c[0], h = c[1], rgb = c[2];
        Sheets s = Sheets.boxes(new int[] { w, h, -w / 2, -h, rgb }, new int[] { w, h - 2, -w / 2, -h + 2, rgb + 0x202020 },
            new int[] { w, h - 6, -w / 2, -h, rgb }, new int[] { w + 24, h, -w / 2, -h, rgb + 0x204000 },
            new int[] { w, h, -w / 2, -h, 0xE02020 }, new int[] { h, w / 2, -h / 2, -w / 2, rgb - 0x202020 },
            new int[] { 6, 6, -3, -3, 0xFFF060 });
        for (int a = 0; a < ANIMS; a++)
            if (slot == 27)
                s.anim(0, 8);
            else if (c.length > 3)
                s.anim(a == 2 || a >= 160 ? new int[] { 0, 2, 1, 2 } : new int[] { a > 2 && a < 7 ? a - 1 : a == 53 ? 6 : 0, 1 });
            else
                s.anim(0, 1);
        return s.bytes();
    }

    static final int ANIMS = 200;

    /** Width, height and colour of the slots' boxes; a fourth number marks a character. */
    static final int[][] SIZES = new int[61][];
    static {
        SIZES[0] = new int[] { 20, 36, 0x3060C0, 1 };                                // player
        SIZES[1] = new int[] { 18, 32, 0xC04080, 1 };                                // companion
        SIZES[16] = new int[] { 24, 28, 0x903020, 1 };                               // enemies 27, 53
        SIZES[21] = new int[] { 28, 32, 0x702090, 1 };
        SIZES[3] = new int[] { 12, 12, 0xF0C020 };                                   // coin
        SIZES[27] = new int[] { 30, 30, 0xF0E040 };                                  // upgrade effect
        SIZES[24] = new int[] { 20, 36, 0x3090C0, 1 };                               // type 4: player
        SIZES[28] = new int[] { 24, 16, 0x906030, 1 };                               // enemies
    }

    /** Map size in 24-pixel tiles, and the row whose top the floor is. */
    static final int W = 30, H = 20, FLOOR = 13;

    /**
     * The stage archive, entries as BootCanvas.loadScript and loadMap read them: 0 the object
     * records, 1 collision (20 solid), 2/5/8 the map size (u16 w, h), 3 unused, 4/7 tile layers 0
     * (behind) and 1 (ground) as tile numbers (0xFF none), 6/9 their flip bits (none), 10 the
     * scripts. The map is a floor with three blocks to jump on and pillars behind; it is taller
     * than the screen so that the camera, resting 230 pixels above the player, never meets the
     * bottom edge (a screen shake there would draw rows past the map). On type 4 stages the
     * player is kind 37 (whose sprite, 24, the stage title shows) and a type 4 enemy (41) has the
     * canvas load the sprite (28) of the enemies it sends.
     */
    static byte[] stage(int[][] objects) {
        byte[] solid = new byte[W * H], back = new byte[W * H], ground = new byte[W * H];
        java.util.Arrays.fill(back, (byte) 0xFF);
        java.util.Arrays.fill(ground, (byte) 0xFF);
        for (int x = 0; x < W; x++)
            for (int y = FLOOR; y < H; y++) {
                solid[x + y * W] = 20;
                ground[x + y * W] = (byte) (y == FLOOR ? 1 : 0);
            }
        int[][] blocks = { { 11, 1, 1 }, { 14, 2, 4 }, { 21, 1, 2 } };                // x, height, length
        for (int[] b : blocks)
            for (int x = b[0]; x < b[0] + b[2]; x++)
                for (int y = FLOOR - b[1]; y < FLOOR; y++) {
                    solid[x + y * W] = 20;
                    ground[x + y * W] = (byte) (y == FLOOR - b[1] ? 3 : 0);
                }
        for (int x = 4; x < W - 4; x += 8)
            for (int y = 5; y < FLOOR; y++)
                back[x + y * W] = 2;
        for (int x = EXIT; x < EXIT + 2; x++)                                         // the exit door
            for (int y = FLOOR - 2; y < FLOOR; y++)
                back[x + y * W] = 4;
        byte[] size = { W, 0, H, 0 }, flips = new byte[(W * H + 3) / 4];

        ByteArrayOutputStream records = new ByteArrayOutputStream();
        for (int[] r : objects) {
            Sheets.u8(records, r.length);
            for (int v : r)
                Sheets.u16(records, v);
        }
        return archive(records.toByteArray(), solid, size, new byte[0], back, size, flips, ground, size, flips,
            scripts());
    }

    /** The column of the exit door's left half. */
    static final int EXIT = W - 3;

    /**
     * The object records of entry 0, u8 count, count x s16, as Entity reads them: kind, x (middle),
     * y (under the feet), variant, mode, id; a level exit is 77, left, top, right, bottom. The
     * player (0) on a trigger (44) of script 1, coins (3), two enemies (27, 53) and the exit at
     * the door.
     */
    static final int[][] RECORDS = {
        { 0, 48, FLOOR * 24, 0, 0, 0 }, { 44, 48, FLOOR * 24, 0, 0, 1 },
        { 3, 120, FLOOR * 24 - 10, 0, 0, 0 }, { 3, 11 * 24 + 12, (FLOOR - 1) * 24 - 10, 0, 0, 0 },
        { 3, 16 * 24, (FLOOR - 2) * 24 - 10, 0, 0, 0 }, { 3, 22 * 24, (FLOOR - 1) * 24 - 10, 0, 0, 0 },
        { 27, 9 * 24, FLOOR * 24, 0, 0, 1 }, { 53, 24 * 24, FLOOR * 24, 0, 0, 2 },
        { 77, EXIT * 24, (FLOOR - 2) * 24, EXIT * 24 + 48, FLOOR * 24 },
    };

    static final int[][] TYPE4 = plus(new int[] { 41, 120, (FLOOR - 4) * 24, 0, 0, 0 });
    static {
        TYPE4[0] = new int[] { 37, 48, FLOOR * 24, 0, 0, 0 };
    }

    /** Stage 1: the companion (13) stands a little ahead of the player. */
    static final int[][] STAGE1 = plus(new int[] { 13, 168, FLOOR * 24, 0, 0, 0 });

    /** RECORDS with one more record at the end. */
    static int[][] plus(int[] record) {
        int[][] r = java.util.Arrays.copyOf(RECORDS, RECORDS.length + 1);
        r[RECORDS.length] = record;
        return r;
    }

    /**
     * The script table (BootCanvas.parseScripts): u8 scripts; each u16 id, u8 tracks, 2 unused;
     * each track u8 type (1 camera), u8 unused, u16 blocks; each block u16 frame, u8 commands,
     * commands. Script 1 opens the stage's dialogue pages 0..2 (command 105, type 2); the
     * trigger under the player starts it as the stage begins, and its end starts the demo clock
     * (BootCanvas.stopScript), which the HUD's first frame started stopped.
     */
    static byte[] scripts() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u8(o, 1);
        Sheets.u16(o, 1);
        Sheets.u8(o, 1);
        Sheets.u16(o, 0);
        Sheets.u8(o, 1);
        Sheets.u8(o, 0);
        Sheets.u16(o, 1);
        Sheets.u16(o, 0);
        Sheets.u8(o, 1);
        Sheets.u8(o, 105);
        Sheets.u16(o, 2);
        Sheets.u16(o, 0);
        Sheets.u16(o, 2);
        return o.toByteArray();
    }

    /**
     * A string archive: entry t is table t, u32 count, count x u16 byte length, then the strings
     * in modified UTF-8 (read with readUTF).
     */
    static byte[] strings(String[][] tables) throws IOException {
        byte[][] entries = new byte[tables.length][];
        for (int t = 0; t < tables.length; t++) {
            ByteArrayOutputStream o = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
            Sheets.u32(o, tables[t].length);
            for (String s : tables[t]) {
                ByteArrayOutputStream utf = new ByteArrayOutputStream();
                new DataOutputStream(utf).writeUTF(s);
                Sheets.u16(o, utf.size() - 2);
                body.write(utf.toByteArray(), 2, utf.size() - 2);
            }
            o.writeBytes(body.toByteArray());
            entries[t] = o.toByteArray();
        }
        return archive(entries);
    }

    /**
     * BootCanvas's string tables 0..15 of one language: 0 labels by id, 1 the about text, 2 stage
     * names, descriptions and the survival description, 3 banners and title cards, 4 unused, 5..15
     * the dialogue pages of each stage ("Dtext", D the box position).
     */
    static String[][] texts(String[] labels, String about, String[] names, String description,
            String survival, String[] cards, String[] dialogue) {
        String[][] t = new String[16][];
        t[0] = labels;
        t[1] = new String[] { about };
        t[2] = new String[23];
        for (int s = 0; s < 11; s++) {
            t[2][s] = names[s];
            t[2][11 + s] = description;
        }
        t[2][22] = survival;
        t[3] = cards;
        t[4] = new String[0];
        for (int s = 5; s < 16; s++)
            t[s] = dialogue;
        return t;
    }

    static final String[][] SP = texts(new String[] {
             "MEN\u00da PRINCIPAL", "JUEGO COMPLETO", "NUEVA PARTIDA", "NUEVA PARTIDA", "CONTINUAR",
             "ELEGIR NIVEL", "OPCIONES", "R\u00c9CORDS", "AYUDA", "ACERCA DE", "SALIR", "PULSA 5 PARA JUGAR",
             "NIVEL", "", "REANUDAR", "REINICIAR NIVEL", "\u00bfSALIR DEL JUEGO?", "S\u00cd", "NO", "SEGUIR",
             "ATR\u00c1S", "CAMBIAR", "SALTAR", "", "S\u00cd", "NO", "SONIDO", "", "",
             "\u00bfREINICIAR EL NIVEL?", "", "F\u00c1CIL", "NORMAL", "DIF\u00cdCIL",
             "TERMINA EL JUEGO EN F\u00c1CIL PARA DESBLOQUEAR.",
             "TERMINA EL JUEGO EN NORMAL PARA DESBLOQUEAR.", "MODOS EXTRA", "CONTRARRELOJ", "SUPERVIVENCIA",
             "SUPERA CADA NIVEL ANTES DE QUE ACABE EL TIEMPO.", "TERMINA TODOS LOS NIVELES PARA DESBLOQUEAR.",
             "PULSA 5 PARA SALTAR", "PRESENTA", "UNA AVENTURA DE PLATAFORMAS", "\u00a1PREP\u00c1RATE!",
             "VERSI\u00d3N DE PRUEBA", "SE BORRAR\u00c1 TU PROGRESO. \u00bfSEGUIR?", "", "CONTROLES",
             "C\u00d3MO JUGAR", "4 Y 6, O IZQUIERDA Y DERECHA: CAMINAR.", "2, O ARRIBA: SALTAR.",
             "5, O EL CENTRO: ATACAR.", "TECLA DERECHA: CAMBIAR ENTRE EL H\u00c9ROE Y LA COMPA\u00d1ERA.",
             "TECLA IZQUIERDA: PAUSA.", "EN LA PAUSA PUEDES SEGUIR, VER LA AYUDA O SALIR.",
             "5: PASAR LAS P\u00c1GINAS DE UN DI\u00c1LOGO.", "TECLA DERECHA: SALTAR UN DI\u00c1LOGO.",
             "LA COMPA\u00d1ERA APUNTA CON 5; 2 Y 8, O ARRIBA Y ABAJO, MUEVEN LA MIRA; 5 DE NUEVO DISPARA.",
             "SI UN ENEMIGO TE TOCA, PIERDES VIDA.",
             "LAS MONEDAS SUMAN PUNTOS AL FINAL DEL NIVEL.", "ABAJO VES LOS SEGUNDOS QUE QUEDAN DE PRUEBA.",
             "\u00a1BUENA SUERTE!", "LLEGA A LA PUERTA DEL FINAL DE CADA NIVEL.",
             "RECOGE LAS MONEDAS POR EL CAMINO.", "LOS ENEMIGOS TE PERSIGUEN CUANDO TE VEN.",
             "AT\u00c1CALOS ANTES DE QUE TE TOQUEN.", "LA BARRA DE ARRIBA MUESTRA TU VIDA.",
             "SI TE QUEDAS SIN VIDA, SE ACABA LA PARTIDA.", "TU PROGRESO SE GUARDA AL TERMINAR CADA NIVEL.",
             "ELIGE CONTINUAR PARA SEGUIR DONDE LO DEJASTE.", "AYUDA", "ENEMIGOS", "REINTENTOS", "MONEDAS",
             "TIEMPO", "", "TOTAL", "MEN\u00da", "COMPA\u00d1ERA", "H\u00c9ROE", "DIFICULTAD", "", "",
             "COMPLETADO", "PENDIENTE", "L\u00cdMITE", "R\u00c9CORD", "BLOQUEADO", "", "ELEGIR", "SP",
        }, "POPZ - VERSI\u00d3N X.X.X", new String[] {
             "LA ENTRADA", "EL PATIO", "LA TORRE", "LOS S\u00d3TANOS", "EL JARD\u00cdN", "LAS MURALLAS",
             "EL PUENTE", "LA CIMA", "LAS CUEVAS", "EL PALACIO", "EL TRONO",
        }, "RECOGE LAS MONEDAS, ESQUIVA A LOS ENEMIGOS Y BUSCA LA SALIDA.",
        "AGUANTA TODO LO QUE PUEDAS Y RECOGE MONEDAS.", new String[] {
             "\u00a1DERROTA AL GUARDI\u00c1N PARA SEGUIR!", "\u00a1AY\u00daDAME!", "NIVEL 1", "LA ENTRADA",
        }, new String[] {
             "1\u00a1Hola! Soy el guardi\u00e1n de la entrada.",
             "1Recoge las monedas y llega a la puerta del final.", "2\u00a1Cuidado con los enemigos!",
        });

    static final String[][] BR = texts(new String[] {
             "MENU PRINCIPAL", "JOGO COMPLETO", "NOVO JOGO", "NOVO JOGO", "CONTINUAR", "ESCOLHER FASE",
             "OP\u00c7\u00d5ES", "RECORDES", "AJUDA", "SOBRE", "SAIR", "APERTE 5 PARA JOGAR", "FASE", "",
             "RETOMAR", "REINICIAR FASE", "SAIR DO JOGO?", "SIM", "N\u00c3O", "AVAN\u00c7AR", "VOLTAR",
             "MUDAR", "PULAR", "", "SIM", "N\u00c3O", "SOM", "", "", "REINICIAR A FASE?", "", "F\u00c1CIL",
             "NORMAL", "DIF\u00cdCIL", "TERMINE O JOGO NO F\u00c1CIL PARA LIBERAR.",
             "TERMINE O JOGO NO NORMAL PARA LIBERAR.", "MODOS EXTRAS", "CONTRA O TEMPO", "SOBREVIV\u00caNCIA",
             "PASSE CADA FASE ANTES QUE O TEMPO ACABE.", "TERMINE TODAS AS FASES PARA LIBERAR.",
             "APERTE 5 PARA PULAR", "APRESENTA", "UMA AVENTURA DE PLATAFORMA", "PREPARE-SE!",
             "VERS\u00c3O DE DEMONSTRA\u00c7\u00c3O", "SEU PROGRESSO SER\u00c1 APAGADO. CONTINUAR?", "",
             "CONTROLES", "COMO JOGAR", "4 E 6, OU ESQUERDA E DIREITA: ANDAR.", "2, OU CIMA: PULAR.",
             "5, OU O CENTRO: ATACAR.", "TECLA DIREITA: TROCAR ENTRE O HER\u00d3I E A COMPANHEIRA.",
             "TECLA ESQUERDA: PAUSA.",
             "NA PAUSA VOC\u00ca PODE CONTINUAR, VER A AJUDA OU SAIR.",
             "5: PASSAR AS P\u00c1GINAS DE UM DI\u00c1LOGO.", "TECLA DIREITA: PULAR UM DI\u00c1LOGO.",
             "A COMPANHEIRA MIRA COM 5; 2 E 8, OU CIMA E BAIXO, MOVEM A MIRA; 5 DE NOVO ATIRA.",
             "SE UM INIMIGO TOCAR EM VOC\u00ca, VOC\u00ca PERDE VIDA.",
             "AS MOEDAS D\u00c3O PONTOS NO FIM DA FASE.",
             "EMBAIXO VOC\u00ca V\u00ca OS SEGUNDOS QUE RESTAM DA DEMONSTRA\u00c7\u00c3O.", "BOA SORTE!",
             "CHEGUE \u00c0 PORTA DO FIM DE CADA FASE.", "PEGUE AS MOEDAS PELO CAMINHO.",
             "OS INIMIGOS PERSEGUEM VOC\u00ca QUANDO O VEEM.", "ATAQUE-OS ANTES QUE TOQUEM EM VOC\u00ca.",
             "A BARRA EM CIMA MOSTRA SUA VIDA.", "SE SUA VIDA ACABAR, O JOGO TERMINA.",
             "SEU PROGRESSO \u00c9 SALVO AO FIM DE CADA FASE.",
             "ESCOLHA CONTINUAR PARA SEGUIR DE ONDE PAROU.", "AJUDA", "INIMIGOS", "TENTATIVAS", "MOEDAS",
             "TEMPO", "", "TOTAL", "MENU", "COMPANHEIRA", "HER\u00d3I", "DIFICULDADE", "", "",
             "CONCLU\u00cdDA", "PENDENTE", "LIMITE", "RECORDE", "BLOQUEADA", "", "ESCOLHER", "BR",
        }, "POPZ - VERS\u00c3O X.X.X", new String[] {
             "A ENTRADA", "O P\u00c1TIO", "A TORRE", "OS POR\u00d5ES", "O JARDIM", "AS MURALHAS", "A PONTE",
             "O TOPO", "AS CAVERNAS", "O PAL\u00c1CIO", "O TRONO",
        }, "PEGUE AS MOEDAS, DESVIE DOS INIMIGOS E ENCONTRE A SA\u00cdDA.",
        "AGUENTE O QUANTO PUDER E PEGUE MOEDAS.", new String[] {
             "DERROTE O GUARDI\u00c3O PARA SEGUIR!", "AJUDE-ME!", "FASE 1", "A ENTRADA",
        }, new String[] {
             "1Ol\u00e1! Eu sou o guardi\u00e3o da entrada.",
             "1Pegue as moedas e chegue \u00e0 porta do final.", "2Cuidado com os inimigos!",
        });
}

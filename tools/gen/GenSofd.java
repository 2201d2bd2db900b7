import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Makes SOFD's data (resource folder /SOFD): the packed files /1, /2, /24 (sprites), /20, /21,
 * /22 (texts), /25 (sine table), /26 (custom objects), /27 (sounds), the level and map files
 * that SOFD.BootCanvas's tables name (/3 .. /17), and /logo.png.
 * A packed file is a big-endian int length, then an LZMA "alone" stream (made by
 * tools/gen/lzma_alone.py, so python3 must be on the PATH) of: u16 entries, u16 1 (regions),
 * u16 0, (entries + 1) x u32 offsets from the start, then each entry as one pad byte and its
 * bytes (a null entry takes no bytes: equal offsets). All of it little-endian.
 * Run from the repository root:
 *   javac -d target/gen tools/gen/*.java && java -cp target/gen GenSofd src/main/resources
 */
public class GenSofd {

    static String out;

    public static void main(String[] args) {
        out = args[0] + "/SOFD";
        texts();
        sine();
        pack("26", be(0));                                     // no custom objects
        sounds();
        sprites();
        levels();
        Sheets.write(out, "logo.png", Sheets.box(120, 60, 0x3060C0));
    }

    // ---------------------------------------------------------------------------------------
    // Packing

    /** Writes the packed file name from its entries (null = an empty entry). */
    static void pack(String name, byte[]... entries) {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        Sheets.u16(raw, entries.length);
        Sheets.u16(raw, 1);
        Sheets.u16(raw, 0);
        int offset = 6 + 4 * (entries.length + 1);
        Sheets.u32(raw, offset);
        for (byte[] e : entries)
            Sheets.u32(raw, offset += e == null ? 0 : 1 + e.length);
        for (byte[] e : entries)
            if (e != null) {
                raw.write(0);
                raw.writeBytes(e);
            }
        byte[] lzma = lzma(raw.toByteArray());
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(be(lzma.length));
        file.writeBytes(lzma);
        Sheets.write(out, name, file.toByteArray());
    }

    static byte[] lzma(byte[] raw) {
        try {
            Process p = new ProcessBuilder("python3", "tools/gen/lzma_alone.py").start();
            try (OutputStream in = p.getOutputStream()) {
                in.write(raw);
            }
            byte[] packed;
            try (InputStream o = p.getInputStream()) {
                packed = o.readAllBytes();
            }
            if (p.waitFor() != 0)
                throw new IOException("lzma_alone.py failed");
            return packed;
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] be(int v) {
        return new byte[] { (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v };
    }

    // ---------------------------------------------------------------------------------------
    // Texts: entry n is block n: 6 bytes the code skips, a big-endian short count, then the
    // strings in DataOutputStream.writeUTF form. Block 0 holds the interface, block 1 + l the
    // texts of level l (dialogs). The code upper-cases and trims them; "#SK" in 34, 60, 72-74 and
    // 76 becomes text 32, "X.X.X" in 31 the MIDlet-Version, "#" in 63-64 and 90-93 a digit.

    /** Block 0 by id, in English, Spanish and Brazilian Portuguese. */
    static final String[][] UI = {
        { "MAIN MENU", "MEN\u00da PRINCIPAL", "MENU PRINCIPAL" },                        // 0
        { "NEW GAME", "NUEVA PARTIDA", "NOVO JOGO" },
        { "PLAY", "JUGAR", "JOGAR" },
        { "MORE GAMES", "M\u00c1S JUEGOS", "MAIS JOGOS" },
        { "CONTINUE", "CONTINUAR", "CONTINUAR" },
        { "WORLD MAP", "MAPA", "MAPA" },                                                // 5
        { "OPTIONS", "OPCIONES", "OP\u00c7\u00d5ES" },
        { "SAVE", "GUARDAR", "SALVAR" },
        { "SOUND", "SONIDO", "SOM" },
        { "HELP", "AYUDA", "AJUDA" },
        { "CREDITS", "CR\u00c9DITOS", "CR\u00c9DITOS" },                                // 10
        { "EXIT", "SALIR", "SAIR" },
        { "PRESS ANY KEY", "PULSA UNA TECLA", "APERTE UMA TECLA" },
        { "PAUSE", "PAUSA", "PAUSA" },
        { "RESUME", "SEGUIR", "VOLTAR AO JOGO" },
        { "RESTART", "REINICIAR", "REINICIAR" },                                        // 15
        { "QUIT THE GAME?", "\u00bfSALIR DEL JUEGO?", "SAIR DO JOGO?" },
        { "YES", "S\u00cd", "SIM" },
        { "NO", "NO", "N\u00c3O" },
        { "OK", "OK", "OK" },
        { "BACK", "ATR\u00c1S", "VOLTAR" },                                             // 20
        { "MENU", "MEN\u00da", "MENU" },
        { "SKIP", "SALTAR", "PULAR" },
        { "SELECT", "ELEGIR", "ESCOLHER" },
        { "CONTINUE", "CONTINUAR", "CONTINUAR" },
        { "ON", "S\u00cd", "SIM" },                                                     // 25
        { "OFF", "NO", "N\u00c3O" },
        { "LOADING", "CARGANDO", "CARREGANDO" },
        { "LOADING MAP...", "CARGANDO MAPA...", "CARREGANDO MAPA..." },
        { "YOU WERE DEFEATED. TRY AGAIN?", "HAS CA\u00cdDO. \u00bfOTRA VEZ?", "VOC\u00ca CAIU. TENTAR DE NOVO?" },
        { "CREDITS", "CR\u00c9DITOS", "CR\u00c9DITOS" },                                // 30
        { "SOFD DEMO VERSION X.X.X. GAME: SOFD TEAM. ART: PLACEHOLDER BOXES. THANKS FOR PLAYING!",
          "DEMO DE SOFD VERSI\u00d3N X.X.X. JUEGO: EQUIPO SOFD. ARTE: CAJAS PROVISIONALES. \u00a1GRACIAS POR JUGAR!",
          "DEMO DE SOFD VERS\u00c3O X.X.X. JOGO: EQUIPE SOFD. ARTE: CAIXAS PROVIS\u00d3RIAS. OBRIGADO POR JOGAR!" },
        { "5", "5", "5" },
        { "", "", "" },
        { "MOVE WITH 4 AND 6, JUMP WITH 2. ATTACK WITH #SK.",
          "MU\u00c9VETE CON 4 Y 6, SALTA CON 2. ATACA CON #SK.",
          "ANDE COM 4 E 6, PULE COM 2. ATAQUE COM #SK." },
        { "HOLD 5 TO CHARGE YOUR WEAPON, LET GO TO FIRE. IT USES THE GREEN BAR.",          // 35
          "MANT\u00c9N 5 PARA CARGAR EL ARMA Y SU\u00c9LTALO PARA DISPARAR. GASTA LA BARRA VERDE.",
          "SEGURE 5 PARA CARREGAR A ARMA E SOLTE PARA ATIRAR. ELA GASTA A BARRA VERDE." },
        { "THE GREEN BAR IS YOUR WEAPON'S ENERGY, THE BLUE BAR YOUR HEALTH. FOES PAY COINS.",
          "LA BARRA VERDE ES LA ENERG\u00cdA DEL ARMA, LA AZUL TU SALUD. LOS ENEMIGOS DAN MONEDAS.",
          "A BARRA VERDE \u00c9 A ENERGIA DA ARMA, A AZUL SUA SA\u00daDE. INIMIGOS D\u00c3O MOEDAS." },
        { "LEFT SOFT KEY: PAUSE. RIGHT SOFT KEY: UPGRADES.",
          "TECLA IZQUIERDA: PAUSA. TECLA DERECHA: MEJORAS.",
          "TECLA ESQUERDA: PAUSA. TECLA DIREITA: MELHORIAS." },
        { "", "", "" },
        { "", "", "" },
        { "START A NEW GAME? YOUR PROGRESS WILL BE LOST.",                               // 40
          "\u00bfEMPEZAR DE NUEVO? SE PERDER\u00c1 TU PROGRESO.",
          "COME\u00c7AR DE NOVO? SEU PROGRESSO SER\u00c1 PERDIDO." },
        { "", "", "" },
        { "", "", "" },
        { "", "", "" },
        { "THE STORY", "LA HISTORIA", "A HIST\u00d3RIA" },
        { "DARK TIMES HAVE COME. TEN LANDS WAIT FOR A HERO. PRESS OK TO SEE THE MAP.",   // 45
          "LLEGAN TIEMPOS OSCUROS. DIEZ TIERRAS ESPERAN A UN H\u00c9ROE. PULSA OK PARA VER EL MAPA.",
          "CHEGARAM TEMPOS SOMBRIOS. DEZ TERRAS ESPERAM UM HER\u00d3I. APERTE OK PARA VER O MAPA." },
        { "LEVEL", "NIVEL", "FASE" },
        { "THE GATE", "LA PUERTA", "O PORT\u00c3O" },
        { "THE FIELDS", "LOS CAMPOS", "OS CAMPOS" },
        { "THE RIVER", "EL R\u00cdO", "O RIO" },
        { "THE CAVES", "LAS CUEVAS", "AS CAVERNAS" },                                   // 50
        { "THE TOWER", "LA TORRE", "A TORRE" },
        { "THE BRIDGE", "EL PUENTE", "A PONTE" },
        { "THE RUINS", "LAS RUINAS", "AS RU\u00cdNAS" },
        { "THE FORGE", "LA FORJA", "A FORJA" },
        { "THE PEAK", "LA CIMA", "O PICO" },                                            // 55
        { "THE KEEP", "EL TORRE\u00d3N", "A FORTALEZA" },
        { "THE END", "EL FINAL", "O FIM" },
        { "", "", "" },
        { "", "", "" },
        { "PRESS #SK", "PULSA #SK", "APERTE #SK" },                                      // 60
        { "", "", "" },
        { "", "", "" },
        { "# MORE PIECES RAISE YOUR CLOCK.", "# PIEZAS M\u00c1S AMPL\u00cdAN TU RELOJ.", "MAIS # PE\u00c7AS AUMENTAM SEU REL\u00d3GIO." },
        { "# MORE PIECES RAISE YOUR HEALTH.", "# PIEZAS M\u00c1S AMPL\u00cdAN TU SALUD.", "MAIS # PE\u00c7AS AUMENTAM SUA SA\u00daDE." },
        { "YOUR CLOCK GREW!", "\u00a1TU RELOJ CRECI\u00d3!", "SEU REL\u00d3GIO CRESCEU!" },  // 65
        { "YOUR HEALTH GREW!", "\u00a1TU SALUD CRECI\u00d3!", "SUA SA\u00daDE CRESCEU!" },
        { "", "", "" },
        { "", "", "" },
        { "", "", "" },
        { "", "", "" },                                                                 // 70
        { "", "", "" },
        { "HOLD #SK TO CHARGE.", "MANT\u00c9N #SK PARA CARGAR.", "SEGURE #SK PARA CARREGAR." },
        { "TAP #SK QUICKLY.", "PULSA #SK R\u00c1PIDO.", "APERTE #SK R\u00c1PIDO." },
        { "TIP: ATTACK WITH #SK.", "CONSEJO: ATACA CON #SK.", "DICA: ATAQUE COM #SK." },
        { "TIP: PIECES RAISE YOUR BARS.", "CONSEJO: LAS PIEZAS AMPL\u00cdAN TUS BARRAS.",  // 75
          "DICA: AS PE\u00c7AS AUMENTAM SUAS BARRAS." },
        { "TIP: HOLD #SK TO CHARGE.", "CONSEJO: MANT\u00c9N #SK PARA CARGAR.", "DICA: SEGURE #SK PARA CARREGAR." },
        { "TIP: COINS BUY UPGRADES.", "CONSEJO: LAS MONEDAS COMPRAN MEJORAS.", "DICA: MOEDAS COMPRAM MELHORIAS." },
        { "TIP: THE CLOCK AT THE TOP IS THE DEMO'S TIME.", "CONSEJO: EL TIEMPO ARRIBA ES EL DE LA DEMO.",
          "DICA: O TEMPO NO ALTO \u00c9 O DA DEMO." },
        { "TIP: PAUSE WITH THE LEFT SOFT KEY.", "CONSEJO: PAUSA CON LA TECLA IZQUIERDA.",
          "DICA: PAUSE COM A TECLA ESQUERDA." },
        { "TIP: JUMP WITH 2.", "CONSEJO: SALTA CON 2.", "DICA: PULE COM 2." },            // 80
        { "", "", "" },
        { "", "", "" },
        { "POWER", "FUERZA", "FOR\u00c7A" },
        { "SPEED", "VELOCIDAD", "VELOCIDADE" },
        { "ARMOR", "ARMADURA", "ARMADURA" },                                             // 85
        { "SPECIAL", "ESPECIAL", "ESPECIAL" },
        { "LV", "NV", "NV" },
        { "HOLD 5 TO BUY", "MANT\u00c9N 5 PARA COMPRAR", "SEGURE 5 PARA COMPRAR" },
        { "NOT ENOUGH COINS.", "NO TIENES MONEDAS.", "MOEDAS INSUFICIENTES." },
        { "LEVEL # REACHED!", "\u00a1NIVEL # ALCANZADO!", "N\u00cdVEL # ALCAN\u00c7ADO!" },  // 90
        { "LEVEL #:", "NIVEL #:", "N\u00cdVEL #:" },
        { "LEVEL # REACHED!", "\u00a1NIVEL # ALCANZADO!", "N\u00cdVEL # ALCAN\u00c7ADO!" },
        { "LEVEL # REACHED!", "\u00a1NIVEL # ALCANZADO!", "N\u00cdVEL # ALCAN\u00c7ADO!" },
        { "STRONGER HITS", "GOLPES M\u00c1S FUERTES", "GOLPES MAIS FORTES" },
        { "FASTER STEPS", "PASOS M\u00c1S R\u00c1PIDOS", "PASSOS MAIS R\u00c1PIDOS" },    // 95
        { "HARDER SKIN", "PIEL M\u00c1S DURA", "PELE MAIS DURA" },
        { "A NEW MOVE", "UN GOLPE NUEVO", "UM GOLPE NOVO" },
        { "ALREADY AT THE TOP LEVEL.", "YA EST\u00c1 AL M\u00c1XIMO.", "J\u00c1 EST\u00c1 NO M\u00c1XIMO." },
        { "HERO", "H\u00c9ROE", "HER\u00d3I" },
        { "GUIDE", "GU\u00cdA", "GUIA" },                                                // 100
        { "FOE", "ENEMIGO", "INIMIGO" },
    };

    /** Ids 102..117 have no reader in the module; 118..121 are the splash banner. */
    static final String[][] BANNER = {
        { "SOFD", "SOFD", "SOFD" },
        { "AN ACTION DEMO", "UNA DEMO DE ACCI\u00d3N", "UMA DEMO DE A\u00c7\u00c3O" },
        { "TEN LANDS", "DIEZ TIERRAS", "DEZ TERRAS" },
        { "ONE HERO", "UN H\u00c9ROE", "UM HER\u00d3I" },
    };

    /** Level texts (block 1 + level): dialog 0 and 1 of each level. */
    static String[][] levelTexts(int level, int lang) {
        String[][] t = {
            { "WELCOME, HERO. THE GATE IS OPEN AND THE GUARDS ARE AWAKE. WALK RIGHT, JUMP OVER THE"
                + " GAPS AND STRIKE ANY FOE IN YOUR WAY. REACH THE FLAG AT THE END TO CLEAR THE LAND.",
              "BIENVENIDO, H\u00c9ROE. LA PUERTA EST\u00c1 ABIERTA Y LOS GUARDIAS DESPIERTOS. CAMINA A"
                + " LA DERECHA, SALTA LOS HUECOS Y GOLPEA A CADA ENEMIGO. LLEGA A LA BANDERA DEL FINAL.",
              "BEM-VINDO, HER\u00d3I. O PORT\u00c3O EST\u00c1 ABERTO E OS GUARDAS ACORDADOS. ANDE PARA A"
                + " DIREITA, PULE OS BURACOS E ATAQUE CADA INIMIGO. CHEGUE \u00c0 BANDEIRA DO FINAL." },
            { "WELL DONE! THE LAND IS CLEAR.", "\u00a1BIEN HECHO! LA TIERRA EST\u00c1 LIBRE.",
              "MUITO BEM! A TERRA EST\u00c1 LIVRE." },
        };
        String[][] r = new String[t.length][];
        for (int i = 0; i < t.length; i++)
            r[i] = new String[] { t[i][lang] };
        return r;
    }

    static void texts() {
        // /20 is read for "SP" (11 blocks), /21 for "BR" (11), /22 for "EN" or none (13).
        String[] names = { "22", "20", "21" };
        int[] blocks = { 13, 11, 11 };
        for (int lang = 0; lang < 3; lang++) {
            byte[][] entries = new byte[blocks[lang]][];
            ArrayList<String> ui = new ArrayList<>();
            for (String[] s : UI)
                ui.add(s[lang]);
            while (ui.size() < 118)
                ui.add("");
            for (String[] s : BANNER)
                ui.add(s[lang]);
            entries[0] = block(ui.toArray(new String[0]));
            for (int b = 1; b < entries.length; b++) {
                String[][] t = levelTexts(b - 1, lang);
                String[] s = new String[t.length];
                for (int i = 0; i < s.length; i++)
                    s[i] = t[i][0];
                entries[b] = block(s);
            }
            pack(names[lang], entries);
        }
    }

    static byte[] block(String[] strings) {
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(o);
            d.write(new byte[6]);
            d.writeShort(strings.length);
            for (String s : strings)
                d.writeUTF(s);
            return o.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Sine table (/25 entry 0): 256 little-endian ints over one turn, 256 = 1.0.

    static void sine() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int i = 0; i < 256; i++)
            Sheets.u32(o, (int) Math.round(256 * Math.sin(2 * Math.PI * i / 256)));
        pack("25", o.toByteArray());
    }

    // ---------------------------------------------------------------------------------------
    // Sounds (/27 entries 0..9, all played as MIDI): a short tune each.

    static void sounds() {
        byte[][] e = new byte[10][];
        for (int i = 0; i < 10; i++)
            e[i] = midi(60 + i, i == 0 || i == 1 ? 8 : 2);
        pack("27", e);
    }

    /** A type-0 MIDI file: notes up from note, count of them, an eighth each. */
    static byte[] midi(int note, int count) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            int n = note + (i * 5) % 12;
            track.writeBytes(new byte[] { 0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0 });
        }
        track.writeBytes(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96 });
        o.writeBytes(new byte[] { 'M', 'T', 'r', 'k' });
        o.writeBytes(be(track.size()));
        o.writeBytes(track.toByteArray());
        return o.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Sprites, in the one layout of Sheets (SellaNia.SpriteSheet). Placeholder art: flat boxes.

    /** Colours of the font's banks, by Sprite.colorIndex 0..6. */
    static final int[] FONT_COLOURS = { 0xFFFFFF, 0xFFD040, 0xFF8020, 0x80C0FF, 0xFFFF00, 0xF0F0F0, 0xA0A0A0 };

    /** The font: a glyph frame per ISO-8859-1 character of Sheets.LATIN1, then its charMap. */
    static byte[] font() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(Sheets.font(new Font(Font.SANS_SERIF, Font.BOLD, 11), Sheets.LATIN1, false,
            FONT_COLOURS).bytes());
        o.writeBytes(Sheets.charMap(Sheets.LATIN1));
        return o.toByteArray();
    }

    /** A sprite of boxes {w, h, dx, dy, rgb} (Sheets.boxes) in banks copies, with animations. */
    static byte[] page(int banks, int[][] boxes, int[]... anims) {
        Sheets s = Sheets.boxes(boxes);
        for (int b = 1; b < banks; b++)
            s.bank(s.banks.get(0));
        for (int[] a : anims)
            s.anim(a);
        return s.bytes();
    }

    /** One frame covering a whole image of w x h in colour rgb, in banks copies. */
    static byte[] picture(int banks, int w, int h, int rgb) {
        return page(banks, new int[][] { { w, h, 0, 0, rgb } });
    }

    /** n frames of w x h, anchored at their bottom centre, in colours cycling through rgbs. */
    static int[][] boxes(int n, int w, int h, int... rgbs) {
        int[][] b = new int[n][];
        for (int i = 0; i < n; i++)
            b[i] = new int[] { w, h, -w / 2, -h, rgbs[i % rgbs.length] };
        return b;
    }

    /** n animations, animation a showing frames a*len .. a*len+len-1 (modulo frames), 2 ticks each. */
    static int[][] anims(int n, int len, int frames) {
        int[][] a = new int[n][];
        for (int i = 0; i < n; i++) {
            a[i] = new int[2 * len];
            for (int k = 0; k < len; k++) {
                a[i][2 * k] = (i * len + k) % frames;
                a[i][2 * k + 1] = 2;
            }
        }
        return a;
    }

    /**
     * Page 33, the interface: 0 HUD panel, 1 HUD portrait, 2..11 the digits (6 px), 20/21 the
     * units, 22 '/', 23/24 panel corners, 25 and 28 the bar and upgrade centres, 35/36 soft-key
     * marks, 37..39 world-map marks, 40 a path dot, 50 a piece slot; animations 0 (3 frames),
     * 1 (arrows, 5), 2 (map cursor, 8), 4 (2), 6 (3).
     */
    static byte[] interfacePage() {
        int[][] f = boxes(56, 10, 10, 0xE0A030, 0x30A0E0);
        f[0] = new int[] { 50, 38, 0, 0, 0x302010 };
        f[1] = new int[] { 40, 30, 4, 4, 0xC08040 };
        Sheets digits = Sheets.font(new Font(Font.MONOSPACED, Font.BOLD, 10), "0123456789/", false, 0xFFFFFF);
        f[20] = new int[] { 24, 24, 0, 0, 0x40C040 };
        f[21] = new int[] { 24, 24, 0, 0, 0x4040C0 };
        f[23] = new int[] { 8, 8, 0, 0, 0xEF7204 };
        f[24] = new int[] { 8, 8, 0, 0, 0xEF7204 };
        f[25] = new int[] { 40, 40, -20, -20, 0x805020 };
        f[28] = new int[] { 40, 40, -20, -20, 0x805020 };
        f[35] = new int[] { 8, 8, -4, -4, 0x40FF40 };
        f[36] = new int[] { 8, 8, -4, -4, 0xFF4040 };
        for (int i = 37; i <= 39; i++)
            f[i] = new int[] { 12, 12, -6, -6, 0xFFFFFF - (i - 37) * 0x303030 };
        f[40] = new int[] { 6, 6, -3, -3, 0xFFE040 };
        f[50] = new int[] { 20, 20, -10, -10, 0x604020 };
        for (int i = 41; i < 49; i++)
            f[i] = new int[] { 10, 14, -5, -14, 0xFF0000 + (i - 41) * 0x2000 };      // map cursor
        for (int i = 51; i < 56; i++)
            f[i] = new int[] { 8, 8, -4, -4, 0xFFC000 - (i - 51) * 0x1800 };          // arrows
        Sheets s = Sheets.boxes(f);
        // The digits and '/' come from the rendered font, placed beside the boxes.
        int x0 = 0;
        for (int[] b : f)
            x0 = Math.max(x0, b[0]);
        java.awt.image.BufferedImage sheet = toImage(s.banks.get(0)), glyphs = toImage(digits.banks.get(0));
        java.awt.image.BufferedImage both = new java.awt.image.BufferedImage(x0 + glyphs.getWidth(),
            Math.max(sheet.getHeight(), glyphs.getHeight()), java.awt.image.BufferedImage.TYPE_INT_ARGB);
        both.getGraphics().drawImage(sheet, 0, 0, null);
        both.getGraphics().drawImage(glyphs, x0, 0, null);
        s.banks.set(0, Sheets.png(both));
        for (int d = 0; d < 11; d++) {
            int[] g = digits.frames.get(d);
            s.frames.set(d < 10 ? 2 + d : 22, new int[] { x0 + g[0], g[1], Math.min(g[2], 6), g[3], 0, 0 });
        }
        s.anim(3, 2, 4, 2, 5, 2);
        s.anim(51, 2, 52, 2, 53, 2, 54, 2, 55, 2);
        s.anim(41, 1, 42, 1, 43, 1, 44, 1, 45, 1, 46, 1, 47, 1, 48, 1);
        s.anim(6, 2, 7, 2);
        s.anim(8, 2, 9, 2);
        s.anim(10, 2, 11, 2, 12, 2);
        s.anim(13, 2, 14, 2, 15, 2);
        return s.bytes();
    }

    static java.awt.image.BufferedImage toImage(byte[] png) {
        try {
            return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(png));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static void sprites() {
        // /1: 0 the font, 1 the menu and splash background, 2 the world-map title picture.
        pack("1", font(), picture(1, 240, 320, 0x203050), picture(1, 110, 60, 0x805030));

        // /2: sprite pages 0..51. A page is 64 boxes with 32 animations of 4 frames; 33 is the
        // interface and 37 the curtain (frames 5, 6: the two halves).
        byte[][] pages = new byte[52][];
        for (int p = 0; p < 52; p++) {
            int rgb = 0x404040 + (p * 0x2F4F6F & 0x7F7F7F);
            pages[p] = page(1, boxes(64, 16, 24, rgb, rgb ^ 0x602000), anims(32, 4, 64));
        }
        int[][] curtain = boxes(64, 16, 24, 0x602020);
        curtain[5] = new int[] { 240, 160, -120, -160, 0x602020 };
        curtain[6] = new int[] { 240, 160, -120, 0, 0x602020 };
        pages[37] = page(1, curtain, anims(32, 4, 64));
        pages[33] = interfacePage();
        // Actor's pages (Actor.typeToSpritePage): 3 the player, 4 the walking foes, 17 shots and
        // shards; 38 the clouds and drift (Actor.spriteSlots[24]); 42 the dialog portraits.
        pages[3] = page(1, boxes(64, 24, 56, 0x30C0F0, 0x2090D0), anims(32, 4, 64));
        pages[4] = page(1, boxes(64, 24, 32, 0xD03030, 0xA02020), anims(32, 4, 64));
        int[][] shots = boxes(64, 10, 10, 0xFFE040, 0xFFA020);
        for (int[] b : shots)
            b[3] = -5;
        pages[17] = page(1, shots, anims(40, 4, 64));
        pages[38] = page(1, boxes(64, 48, 16, 0xF0F0F0), anims(32, 4, 64));
        int[][] faces = boxes(64, 40, 40, 0xC08050, 0x5080C0, 0x80C050);
        for (int[] b : faces)
            b[2] = b[3] = 0;
        pages[42] = page(1, faces, anims(32, 4, 64));
        pack("2", pages);

        // /24: per level and world-map row, the background atlas and three tile sets
        // (BootCanvas.animData), each in 2 image sets (entries 5..8 are also drawn in set 1). Every
        // byte of a tile map names a tile (255 none), so all 255 tile numbers exist.
        byte[][] tiles = new byte[17][];
        for (int e = 1; e <= 16; e++) {
            if (e == 13 || e == 14)
                continue;
            int kind = (e - 1) % 4, tint = (e - 1) / 4 * 0x101008;
            tiles[e] = kind == 0 ? atlas(0x6090D0 + tint, 0x80B0E0 + tint) : tileSet(kind, tint);
        }
        pack("24", tiles);
    }

    /** 16 x 16 tiles of 20 x 20 in two colours, checkered by rows of 16. */
    static byte[] tileSheet(int a, int b) {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(320, 320,
            java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        for (int t = 0; t < 256; t++) {
            g.setColor(new java.awt.Color((t + t / 16) % 2 == 0 ? a : b));
            g.fillRect(t % 16 * 20, t / 16 * 20, 20, 20);
        }
        return Sheets.png(img);
    }

    /** A background atlas: one frame, the whole 320 x 320 sheet of 256 tiles; 2 image sets. */
    static byte[] atlas(int a, int b) {
        byte[] png = tileSheet(a, b);
        return new Sheets().bank(png).bank(png).frame(0, 0, 320, 320, 0, 0).bytes();
    }

    /** Tiles 0..255 of 20 x 20, 2 image sets: kind 1 far hills, 2 ground, 3 decor. */
    static byte[] tileSet(int kind, int tint) {
        int[][] rgb = { {}, { 0x407050, 0x306040 }, { 0x50A030, 0x806040 }, { 0xE0E0E0, 0xD02020 } };
        byte[] png = tileSheet(rgb[kind][0] + tint & 0xFFFFFF, rgb[kind][1] + tint & 0xFFFFFF);
        Sheets s = new Sheets().bank(png).bank(png);
        for (int t = 0; t < 256; t++)
            s.frame(t % 16 * 20, t / 16 * 20, 20, 20, 0, 0);
        return s.bytes();
    }

    // ---------------------------------------------------------------------------------------
    // Levels and the world map (BootCanvas.loadLevelMaps and loadStage). A level reads entries
    // 0 (actor records), 1 (scripts), 2 (collision), 5/7 (layer-1 tiles and flags A), 8/10
    // (B) of its level file, and 11/13 (layer 2), 14/16 (background) of its map file; world-map
    // row r (10..13) reads 0/2, 3/5 of its level file and 6/8, 9/11 of its map file. A tile map
    // is one byte per tile, row-major (255 none); its width and height (u16 each) begin the
    // next entry. A flag map holds 2 bits per tile, first tile in the top bits.

    /** BootCanvas.levelFiles and mapFiles: the level and map file of each index. */
    static final String[] LEVEL_FILES = { "3", "14", "15", "16", "17", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
    static final String[] MAP_FILES = { "3", "3", "14", "15", "14", "17", "5", "6", "7", "8", "9", "10", "11", "12" };

    /** Level size in tiles: at least 12 x 16, width not 13, height not 16 or 17. */
    static final int W = 48, H = 18;

    /** World-map size: the map screens show 16 rows from the top. */
    static final int MAP_W = 12, MAP_H = 16;

    static void levels() {
        java.util.TreeMap<String, byte[][]> files = new java.util.TreeMap<>();
        for (String f : LEVEL_FILES)
            files.put(f, new byte[17][]);
        for (int l = 0; l <= 10; l++) {
            byte[][] lf = files.get(LEVEL_FILES[l]), mf = files.get(MAP_FILES[l]);
            byte[] collision = collision(l);
            lf[0] = records(l);
            lf[1] = scripts(l);
            lf[2] = collision;
            lf[3] = dims(W, H);
            lf[5] = ground(collision);
            lf[6] = dims(W, H);
            lf[7] = flags(W, H);
            lf[8] = decor(l);
            lf[9] = dims(W, H);
            lf[10] = flags(W, H);
            mf[11] = hills();
            mf[12] = dims(W, H);
            mf[13] = flags(W, H);
            mf[14] = sky(W, H);
            mf[15] = dims(W, H);
            mf[16] = flags(W, H);
        }
        // World-map rows 10..13. Row 10 shares /9 with level 10: its entries 0..11 are also that
        // level's, so only what the map alone reads is set here (any byte is a tile).
        for (int r = 10; r <= 13; r++) {
            byte[][] lf = files.get(LEVEL_FILES[r]), mf = files.get(MAP_FILES[r]);
            boolean shared = lf[0] != null;
            int w0 = shared ? Math.min(MAP_W, lf[0].length / MAP_H) : MAP_W;
            if (!shared) {
                lf[0] = fill(MAP_W * MAP_H, 255);
                lf[1] = dims(MAP_W, MAP_H);
                lf[2] = flags(MAP_W, MAP_H);
                lf[5] = flags(MAP_W, MAP_H);
                mf[8] = flags(MAP_W, MAP_H);
                mf[11] = flags(MAP_W, MAP_H);
            }
            lf[3] = mapDecor(w0, r);
            lf[4] = dims(w0, MAP_H);
            mf[6] = mapHills();
            if (!shared) {
                mf[7] = dims(MAP_W, MAP_H);
                mf[9] = sky(MAP_W, MAP_H);
                mf[10] = dims(MAP_W, MAP_H);
            } else {
                // Level 10's layer-1 flags A and B and its size hold the map's dims and tiles.
                // The map's tile entries 3 and 6 begin with level 10's sizes (any byte is a tile).
                System.arraycopy(dims(W, H), 0, lf[3], 0, 4);
                System.arraycopy(dims(W, H), 0, mf[6], 0, 4);
                System.arraycopy(dims(MAP_W, MAP_H), 0, lf[7], 0, 4);
                System.arraycopy(dims(MAP_W, MAP_H), 0, lf[10], 0, 4);
                lf[9] = concat(lf[9], sky(MAP_W, MAP_H));
            }
        }
        for (java.util.Map.Entry<String, byte[][]> f : files.entrySet()) {
            byte[][] e = f.getValue();
            int n = e.length;
            while (n > 0 && e[n - 1] == null)
                n--;
            pack(f.getKey(), java.util.Arrays.copyOf(e, n));
        }
    }

    static byte[] dims(int w, int h) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        Sheets.u16(o, w);
        Sheets.u16(o, h);
        return o.toByteArray();
    }

    static byte[] fill(int n, int v) {
        byte[] b = new byte[n];
        java.util.Arrays.fill(b, (byte) v);
        return b;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static byte[] flags(int w, int h) {
        return new byte[(w * h + 3) / 4];
    }

    /** Collision map values (Actor's meaning): empty and solid. */
    static final int AIR = 0, SOLID = 24;

    /** Rows from the ground row down are solid, except a gap; two ledges to jump on. */
    static final int GROUND = 15;

    static byte[] collision(int level) {
        byte[] c = new byte[W * H];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                boolean gap = x >= 22 && x <= 23;
                boolean ledge = y == 11 && (x >= 12 && x <= 15 || x >= 30 && x <= 33);
                c[x + y * W] = (byte) ((y >= GROUND && !gap) || ledge || x == 0 || x == W - 1 ? SOLID : AIR);
            }
        return c;
    }

    /** Layer 1 A: a ground tile on every solid cell (0 on top, 1 below). */
    static byte[] ground(byte[] collision) {
        byte[] t = fill(W * H, 255);
        for (int i = 0; i < t.length; i++)
            if (collision[i] != AIR)
                t[i] = (byte) (i >= W && collision[i - W] != AIR ? 1 : 0);
        return t;
    }

    /** Layer 1 B: a flag (two tiles) near the end of the level. */
    static byte[] decor(int level) {
        byte[] t = fill(W * H, 255);
        t[(W - 4) + (GROUND - 1) * W] = 16;
        t[(W - 4) + (GROUND - 2) * W] = 17;
        return t;
    }

    /** Layer 2: far hills along rows 10..14, every fourth column empty. */
    static byte[] hills() {
        byte[] t = fill(W * H, 255);
        for (int y = 10; y < 15; y++)
            for (int x = 0; x < W; x++)
                if (x % 4 != 3 && y >= 10 + (x % 4))
                    t[x + y * W] = (byte) (y == 10 + (x % 4) ? 0 : 1);
        return t;
    }

    /** Background: a sky of atlas tiles 0 (top half) and 17 (lower half). */
    static byte[] sky(int w, int h) {
        byte[] t = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                t[x + y * w] = (byte) (y < h / 2 ? 0 : 17);
        return t;
    }

    /** World map layer 1 B: the row's marks in the lower part. */
    static byte[] mapDecor(int w, int row) {
        byte[] t = fill(w * MAP_H, 255);
        for (int x = 0; x < w; x += 3)
            t[x + 13 * w] = (byte) (row * 2);
        return t;
    }

    /** World map layer 2: hills along the bottom rows. */
    static byte[] mapHills() {
        byte[] t = fill(MAP_W * MAP_H, 255);
        for (int y = 12; y < MAP_H; y++)
            for (int x = 0; x < MAP_W; x++)
                t[x + y * MAP_W] = (byte) (y == 12 ? 0 : 1);
        return t;
    }

    /**
     * Actor records: [byte n][n x i16] with Actor's fields 0 type, 1 id, 2 x, 3 y (bottom), 4/5
     * box, 6 flags, 7 hit points, 8 walk speed (negative: facing left), 9 contact damage, 10
     * variant, 11 subType, 12 layer, 13 slot, 14 linkId, 15 parentId, 16 group, 17 param (type
     * 23, a trigger: the id of the action it starts). Every level: the player (type 0), two
     * walking foes (type 2; the second, past the gap, hits harder), a trigger for the opening
     * dialog (action 1) and one at the flag for the end (action 2).
     */
    static byte[] records(int level) {
        int floor = GROUND * 20;
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        record(o, 0, 1, 60, floor);
        record(o, 23, 10, 150, floor, 40, 80, 1, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 1);
        record(o, 2, 20, 330, floor, 24, 32, 1, 3, 256, 10, 0, 0, 0, 0, -1, -1, 0, 0);
        record(o, 2, 21, 760, floor, 24, 32, 1, 3, -256, 20, 0, 0, 0, 0, -1, -1, 0, 0);
        record(o, 23, 11, (W - 4) * 20, floor, 40, 100, 1, 0, 0, 0, 0, 0, 0, 0, -1, -1, 0, 2);
        // Level 9 restores a chain at its start (BootCanvas.loadLevelState): a foe heading one.
        if (level == 9)
            record(o, 10, 30, 600, 200, 24, 24, 1, 5, 0, 10, 0, 0, 0, 0, -1, -1, 0, 1);
        return o.toByteArray();
    }

    static void record(ByteArrayOutputStream o, int... fields) {
        o.write(fields.length);
        for (int f : fields)
            Sheets.u16(o, f);
    }

    /**
     * Scripts (BootCanvas.loadScripts): byte actions; per action u16 id, byte scripts, 2 bytes;
     * per script byte type (1: the camera), 1 byte, u16 keyframes; per keyframe u16 tick, byte
     * commands, the commands. Action 1: the opening dialog (op 111: text block 1 + level, text 0,
     * (level 10, which only the cheat reaches, has no block in /20 and /21: it uses block 1),
     * speaker 1, no icon, at x, y). Action 2: the closing dialog (text 1), then the end of the
     * level (op 121) once it is read.
     */
    static byte[] scripts(int level) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(2);
        for (int action = 1; action <= 2; action++) {
            Sheets.u16(o, action);
            o.write(1);
            o.write(0);
            o.write(0);
            o.write(1);                                   // a camera script
            o.write(0);
            Sheets.u16(o, 2);                             // two keyframes
            Sheets.u16(o, 0);
            o.write(1);
            o.writeBytes(new byte[] { 111, (byte) (level < 10 ? 1 + level : 1), (byte) (action - 1), (byte) (2 - action), 0 });
            Sheets.u16(o, 120);
            Sheets.u16(o, 200);
            Sheets.u16(o, 1);
            o.write(action == 2 ? 1 : 0);
            if (action == 2)
                o.write(121);
        }
        return o.toByteArray();
    }

}

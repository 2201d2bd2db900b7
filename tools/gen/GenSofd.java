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
        { "PRESS 8 TO SWITCH WEAPON. A WEAPON USES AMMO.",                               // 35
          "PULSA 8 PARA CAMBIAR DE ARMA. EL ARMA GASTA MUNICI\u00d3N.",
          "APERTE 8 PARA TROCAR DE ARMA. A ARMA GASTA MUNI\u00c7\u00c3O." },
        { "THE GREEN BAR IS YOUR CLOCK, THE BLUE BAR YOUR HEALTH.",
          "LA BARRA VERDE ES TU RELOJ, LA AZUL TU SALUD.",
          "A BARRA VERDE \u00c9 SEU REL\u00d3GIO, A AZUL SUA SA\u00daDE." },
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
        { "TIP: WATCH YOUR CLOCK.", "CONSEJO: VIGILA TU RELOJ.", "DICA: OLHE SEU REL\u00d3GIO." },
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
        { "HOLD #SK TO BUY", "MANT\u00c9N #SK PARA COMPRAR", "SEGURE #SK PARA COMPRAR" },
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

    static void sprites() {
    }

    static void levels() {
    }
}

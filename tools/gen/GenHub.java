/*
 * Writes the hub's resource files under the folder given as the first argument. Each image entry
 * is either flat coloured boxes from Sheets.boxes or Sheets.box, or glyph sheets from Sheets.font,
 * and most multi-entry files go through Sheets.pack. Each TEXTS row becomes a string blob plus an
 * offset index, stored side by side in d4. Each CHEP row becomes a plain newline-separated file
 * named after its first cell. The writes share nothing but the output path, so their order does
 * not matter.
 */
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Makes the hub's data (resource root): /d1../d4 in GameScreen's container, /bk1, /bks,
 * /logo_brand.png, /lock.png and Countdown's /chep_SP, /chep_BR, /chep_EN.
 * Run: javac -d target/gen tools/gen/*.java && java -cp target/gen GenHub src/main/resources
 */
public class GenHub {

    /** GameScreen's texts by id (0 = SP, 1 = BR); "" where GameScreen reads no text. */
    static final String[][] TEXTS = {
        {
            "\u00bfACTIVAR SONIDO?", "S\u00cd", "NO", "ATR\u00c1S", "ELEGIR", "COMPRAR", "SALIR",
            "CARGANDO...", "ESPERE...", "PULSA 5\nPARA ENTRAR", "", "PULSA 5\nPARA JUGAR", "",
            "PULSA 5\nPARA COMPRAR", "", "ELIGE UN JUEGO", "M\u00c1S JUEGOS",
            "DESCARGA M\u00c1S\nJUEGOS DE TU\nOPERADOR", "CONTINUAR", "MEN\u00da PRINCIPAL",
            "ACERCA DE", "SALIR", "IDIOMA", "S\u00cd", "NO", "\u00bfSALIR?", "\nVERSI\u00d3N ",
            "\nDE PRUEBA", "JUEGA # SEGUNDOS\nGRATIS", "PROBAR", "COMPRAR",
            "FIN DE LA DEMO\nDE #", "\u00bfQUIERES EL JUEGO\nCOMPLETO?", "INICIANDO", "MEN\u00da", "",
            "UNA CARRERA A TODA VELOCIDAD.", "ESTE JUEGO NO EST\u00c1 INCLUIDO.",
            "AVENTURA DE PLATAFORMAS.", "ACCI\u00d3N Y ESTRATEGIA.", "",
            "NSR3", "BLB2", "POPZ", "SOFD",
        },
        {
            "ATIVAR SOM?", "SIM", "N\u00c3O", "VOLTAR", "ESCOLHER", "COMPRAR", "SAIR",
            "CARREGANDO...", "AGUARDE...", "APERTE 5\nPARA ENTRAR", "", "APERTE 5\nPARA JOGAR", "",
            "APERTE 5\nPARA COMPRAR", "", "ESCOLHA UM JOGO", "MAIS JOGOS",
            "BAIXE MAIS\nJOGOS DA SUA\nOPERADORA", "CONTINUAR", "MENU PRINCIPAL",
            "SOBRE", "SAIR", "IDIOMA", "SIM", "N\u00c3O", "SAIR?", "\nVERS\u00c3O ",
            "\nDE DEMONSTRA\u00c7\u00c3O", "JOGUE # SEGUNDOS\nGR\u00c1TIS", "TESTAR", "COMPRAR",
            "FIM DA DEMO\nDE #", "QUER O JOGO\nCOMPLETO?", "INICIANDO", "MENU", "",
            "UMA CORRIDA EM ALTA VELOCIDADE.", "ESTE JOGO N\u00c3O EST\u00c1 INCLU\u00cdDO.",
            "AVENTURA DE PLATAFORMA.", "A\u00c7\u00c3O E ESTRAT\u00c9GIA.", "",
            "NSR3", "BLB2", "POPZ", "SOFD",
        },
    };

    /** Countdown's lines: 0 timer prefix, 1-6 and 7-8 the panel, 11-12 its soft hints. */
    static final String[][] CHEP = {
        { "SP", "TIEMPO: ", "VERSI\u00d3N DE PRUEBA", "", "EL JUEGO COMPLETO", "TIENE M\u00c1S NIVELES",
          "Y NO TIENE L\u00cdMITE", "DE TIEMPO.", "\u00bfCOMPRAR EL", "JUEGO COMPLETO?", "", "",
          "COMPRAR", "VOLVER" },
        { "BR", "TEMPO: ", "VERS\u00c3O DEMO", "", "O JOGO COMPLETO", "TEM MAIS FASES",
          "E N\u00c3O TEM LIMITE", "DE TEMPO.", "COMPRAR O", "JOGO COMPLETO?", "", "",
          "COMPRAR", "VOLTAR" },
        { "EN", "TIME: ", "DEMO VERSION", "", "THE FULL GAME", "HAS MORE LEVELS",
          "AND NO TIME", "LIMIT.", "BUY THE", "FULL GAME?", "", "",
          "BUY", "BACK" },
    };

    public static void main(String[] args) {
        // With no argument this throws ArrayIndexOutOfBoundsException before any file is written.
        String out = args[0];

        // d1 holds four entries in this order: logo, character map, font, softkey bar. The readers
        // index by position, so inserting an entry shifts every later one.
        Sheets.write(out, "d1", Sheets.pack(
            Sheets.boxes(new int[] { 160, 40, -80, -20, 0xE06010 }).bytes(),       // logo
            Sheets.charMap(Sheets.LATIN1),
            Sheets.font(new Font(Font.SANS_SERIF, Font.BOLD, 12), Sheets.LATIN1, true,
                0xFFFFFF, 0xFFD040).bytes(),                                       // palettes 0, 1
            Sheets.boxes(new int[] { 160, 20, 0, -20, 0x0A1428 }).bytes()));       // softkey bar

        // The digits font is built only from "0123456789", so only those ten glyphs exist in that
        // entry.
        Sheets.write(out, "d2", Sheets.pack(
            Sheets.boxes(new int[] { 16, 20, 0, -10, 0xF0A020 },                   // arrows
                new int[] { 16, 20, 0, -10, 0xF0A020 }).bytes(),
            Sheets.font(new Font(Font.SANS_SERIF, Font.BOLD, 13), "0123456789", false,
                0xFFFFFF).bytes(),                                                 // digits
            Sheets.boxes(new int[] { 24, 24, -4, -12, 0x406090 },                  // radio off, on
                new int[] { 24, 24, -4, -12, 0xE08020 }).bytes(),
            Sheets.boxes(new int[] { 200, 24, -100, -12, 0x284878 },               // row, selected row
                new int[] { 200, 24, -100, -12, 0xE08020 },
                new int[] { 220, 8, -110, -8, 0x5070A0 },                          // box top cap
                new int[] { 220, 10, -110, 0, 0x102040 },                          // box body tile
                new int[] { 220, 8, -110, 0, 0x5070A0 }).bytes(),                  // box bottom cap
            Sheets.boxes(new int[] { 180, 1, -90, -1, 0xFFFFFF },                  // band top cap
                new int[] { 180, 1, -90, 0, 0xB03020 },                            // band tile
                new int[] { 180, 1, -90, 0, 0xFFFFFF }).bytes()));                 // band bottom cap

        // One colour per hub game, in the same order as the last four TEXTS strings.
        int[] pictures = { 0xC03030, 0x808080, 0x30A040, 0x3060C0 };               // NSR3 BLB2 POPZ SOFD
        byte[][] d3 = new byte[4][];
        for (int i = 0; i < 4; i++)
            d3[i] = Sheets.boxes(new int[] { 180, 100, -90, -50, pictures[i] }).bytes();
        Sheets.write(out, "d3", Sheets.pack(d3));

        // For language l, d4 entry 2l is the text blob and entry 2l + 1 its index, so SP is
        // entries 0 and 1 and BR is entries 2 and 3.
        byte[][] d4 = new byte[4][];
        for (int l = 0; l < 2; l++) {
            ByteArrayOutputStream texts = new ByteArrayOutputStream(), index = new ByteArrayOutputStream();
            // The index opens with the string count, followed by one u16 offset per string.
            Sheets.u16(index, TEXTS[l].length);
            for (String s : TEXTS[l]) {
                texts.writeBytes(s.getBytes(StandardCharsets.ISO_8859_1));
                // This 0 byte ends each string. An empty string is just this byte, so its offset
                // is one past the previous one.
                texts.write(0);
                Sheets.u16(index, texts.size());
            }
            d4[2 * l] = texts.toByteArray();
            d4[2 * l + 1] = index.toByteArray();
        }
        Sheets.write(out, "d4", Sheets.pack(d4));

        // These four are single images written straight to their files, not packed.
        Sheets.write(out, "bk1", Sheets.box(240, 320, 0x183060));
        Sheets.write(out, "bks", Sheets.box(240, 320, 0x104830));
        Sheets.write(out, "logo_brand.png", Sheets.box(160, 80, 0x2060C0));
        Sheets.write(out, "lock.png", Sheets.box(16, 16, 0xE0B000));

        // c[0] only names the file ("chep_SP" and so on) and is not written into it.
        for (String[] c : CHEP) {
            StringBuilder s = new StringBuilder();
            for (int i = 1; i < c.length; i++)
                s.append(c[i]).append('\n');
            Sheets.write(out, "chep_" + c[0], s.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}

/*
 * Runs a full-screen front end that lets the player pick a language and one of four games, then
 * starts that game through the midlet or opens a URL and quits. A thread calls repaint and
 * serviceRepaints about every 66 ms, and each paint first runs updateState, which dispatches on
 * state to one screen method. That method reads edge-detected key bits and draws into the midlet's
 * off-screen 240x320 image, which paint then copies to the display, rotated when the canvas is
 * wider than tall. The screens run in order: logo animation, brand and carrier logos, language
 * choice (kept in a record store), title, staged loading, main list, options carousel, a yes/no
 * toggle and countdowns. Resources come from packed files that loadDataFile and readRecord split
 * into records, then into SpriteSheets and a zero-terminated text table read by getText.
 * needsRedraw ties it together: setState raises it, a screen repaints fully and clears it, and
 * later frames redraw only what animates.
 */
package SellaNia;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens draw only through graphics into screenImage, never into the Graphics given to paint, so
 * anything a frame does not redraw stays as the previous frame left it in the buffer.
 */
public final class GameScreen extends Canvas implements Runnable
{
    /**
     * Picks the sliderSprite palette in drawScrollbar: true gives palette 1, false palette 0.
     */
    static boolean showBar = false;
    /**
     * Backing for the softkey labels, loaded once from record 3 of /d1 by loadBackgroundSprite;
     * drawLeftSoftkey and drawRightSoftkey need it loaded first.
     */
    SpriteSheet backgroundSprite = null;
    
    /**
     * Chooses frame 1 instead of 0 of backgroundSprite behind the left softkey label.
     */
    static boolean drawnOnce = false;
    /**
     * Chooses frame 1 instead of 0 of backgroundSprite behind the right softkey label.
     */
    static boolean flipped = false;

    /**
     * Source of the off-screen buffer and its Graphics, and target of the game start calls,
     * openFullVersionUrl and quit.
     */
    GloftGLMH midlet;

    /**
     * Set by setState and showNotify; a screen that sees it true paints its whole picture and
     * clears it, otherwise it repaints only its moving parts over the kept buffer.
     */
    boolean needsRedraw;

    /**
     * Graphics of screenImage; clip changes made through it persist between calls, so most drawing
     * methods set their own clip first.
     */
    Graphics graphics;

    Image screenImage;
    
    //para cada a tela principal definimos uma sprite, que contem todas as suas imagens 

    SpriteSheet textSprite;
    /**
     * Arrow frames 0 (left) and 1 (right) for the options carousel, from record 0 of /d2 during
     * loading.
     */
    SpriteSheet arrowSprite;
    /**
     * Digits beside the main list rows, from record 1 of /d2 during loading.
     */
    SpriteSheet numberSprite;
    /**
     * Frame 1 marks the selected row and frame 0 the others, in the main list and the toggle;
     * record 2 of /d2.
     */
    SpriteSheet radioSprite;
    /**
     * Frames 0 and 1 mark unselected and selected rows in drawMenu; frames 2, 3 and 4 are the top,
     * repeated middle and bottom of the box in drawFrameBox.
     */
    SpriteSheet checkSprite;
    /**
     * Three frames (start, repeated middle, end) of the blinking bar behind prompt text; its sizes
     * feed initMetrics.
     */
    SpriteSheet sliderSprite;
    /**
     * One sprite per game entry, drawn in the options carousel; released when the launch countdown
     * starts.
     */
    SpriteSheet[] characterSprites;

    // Language codes
    //
    static String[] languageCodes = { "SP", "BR" };

    // Indica qual linguagem esta setada no pacote, i.e. SP para espanhol e BR para portugues BR
    static int languageIndex;

    // Indexa os itens do menu principal
    int menuIndex;

    // hieraquia de telas

    static final int STATE_TITLESCREEN = 0;
    /**
     * State values are not contiguous; state 1 (the logo animation, the start value) and 15 (the
     * URL countdown) have no named constant.
     */
    static final int STATE_CARREGANDO = 6;
    static final int STATE_MENUPRINCIPAL = 2;
    static final int STATE_OPTIONSMENU = 3;
    static final int STATE_CONTINUATION = 4;
    static final int STATE_COUNT_DOWN = 5;
    static final int STATE_SUBMENU = 11;
    static final int STATE_TOGGLE = 9;
    static final int STATE_TELAINICIAL = 17;
    static final int STATE_LANGUAGE_REQUEST = 13;
    static final int STATE_CARRIER_LOGO = 16;
    /**
     * Starts at 1 so the first frames run playLogoAnimation.
     */
    int state = 1;
    /**
     * Per-screen counter reset by setState; each screen uses it as its own animation step, load
     * stage or blink phase.
     */
    int frameCounter = 0;

    /**
     * Time at which the previous frame's wait ended; run measures the 66 ms frame period from
     * here.
     */
    long lastFrameTime = System.currentTimeMillis();

    /**
     * Ends run's frame loop at the next check; run then handles pendingAction and finished.
     */
    boolean exitRequested = false;

    /**
     * -1 means no URL is pending; updateQuitCountdown stores menuIndex here and run passes it to
     * openFullVersionUrl after the loop.
     */
    static int pendingAction = -1;

    /**
     * When true after the frame loop, run calls midlet.quit; opening a URL also sets it.
     */
    static boolean finished = false;

    int recordCount;		// od u2 - indica a quantidade de elementos em recordOffsets
    /**
     * In streaming mode, the first record not yet read; readRecord can only move forward from it.
     */
    int nextRecord;		// od u2
    /**
     * recordCount boundaries: record i spans recordOffsets[i] up to recordOffsets[i + 1], so the
     * file holds recordCount - 1 records.
     */
    int[] recordOffsets;	// od u 4
    /**
     * Preloaded records, one array per record; a slot stays null when its size is zero.
     */
    byte[][] recordData;	// od bytes
    /**
     * Stays open only in streaming mode; preloading closes it once every record is read.
     */
    InputStream dataStream;

    /**
     * Text of the current language: strings each followed by a zero byte.
     */
    private byte[] textBytes;
    /**
     * Entry i is the position just past the terminator of string i, read as unsigned 16 bits.
     */
    private short[] textOffsets;

    /**
     * heldKeys as the previous frame saw it, so a key held across frames counts as pressed once.
     */
    int prevKeys;
    /**
     * Bits that are in heldKeys this frame but were not in it last frame.
     */
    int pressedKeys;
    /**
     * Set by the key callbacks; keyPressed and keyRepeated replace the whole mask, so only the
     * latest key is tracked.
     */
    int heldKeys;

    /**
     * Keys released before any frame saw them; updateState clears them from heldKeys after one
     * frame.
     */
    int releasedKeys;
    /**
     * While positive, keyPressed and keyRepeated ignore keys; keyReleased still runs.
     */
    int inputLocked;

    /**
     * /bks, loaded on first use by drawSecondBackground and dropped when run ends.
     */
    Image secondaryImage;

    /**
     * /bk1, loaded on first use by drawBackgroundImage and then kept.
     */
    private Image backgroundImage;

    /**
     * Vertical offset of slider frame 0, which setScrollClip adds to the clip top.
     */
    int scrollOffset;
    /**
     * Height of slider frame 1, the step drawScrollbar uses when tiling it.
     */
    int itemSpacing;
    /**
     * Width of slider frame 1, used as the clip width in setScrollClip.
     */
    int itemWidth;
    /**
     * Height of slider frame 2, added to the clip height so the end piece is not cut.
     */
    int itemHeight;
    /**
     * Makes initMetrics measure the slider frames only on its first call.
     */
    boolean metricsReady = false;

    /**
     * -1 before the first animation frame; playLogoAnimation reports the end when it reaches 77.
     */
    int animStep = -1;
    /**
     * One color per wave band, indexed by band in drawWaves; eight entries match the most bands
     * drawn, eight.
     */
    int[] waveColors = {
        0x9F4310,
        0x9B690D,
        0xDB8A4F,
        0xEA5918,
        0xF7CE40,
        0xF3CF70,

        // White
        0xffffff,
        0xffffff
        
    };
    
    /**
     * 8 bands times 20 rows times 2 insets (left, right), filled by initWaves in the order
     * drawWaves reads them.
     */
    int[] waveOffsets = new int[20 * 8 * 2];

    /**
     * Record 0 of /d1; painted by the logo animation, the main list title, the toggle screen and
     * the splash.
     */
    private SpriteSheet logoSprite;
    /**
     * Source of the random part of each wave inset.
     */
    private Random random = new Random();

    /**
     * Frames shown by showBrandLogo; it is never reset here, so a later call returns true at once.
     */
    private int logoFrame = 0;
    private Image logoImage;
    
    /**
     * Frames shown by showCarrierLogo; like logoFrame it only counts up.
     */
    private int carrierFrame = 0;
    private Image carrierLogo;

    /**
     * selectTexts, languagePrompts, languageNames and backLabels are parallel to languageCodes and
     * indexed by languageIndex, so the language screen can speak each language before its text
     * table is loaded.
     */
    String[] selectTexts =  { "SELECCIONE", "SELECIONE", };
    String[] languagePrompts =  { "SELECCIONAR IDIOMA", "SELECIONE IDIOMA" };
    String[] languageNames = {
        "ESPA\u00d1OL", "PORTUGU\u00caS BR",

    };
    String[] backLabels =  { "ATR\u00c1S", "VOLTAR" };

    /**
     * Number of game entries; the main list and carousel have MENU_COUNT + 1 positions, and
     * position MENU_COUNT is the extra entry.
     */
    private static final int MENU_COUNT = 4;

    private static final int MAIN_TITLE_BASELINE = 25;

    private static final int MAIN_SUB_TITLE_Y = 60;

    /**
     * Row i of the main list sits at y = 100 + 40 * i, so its five rows span y 100 to 260.
     */
    private static final int MAIN_MENU_Y = 100;
    private static final int MAIN_MENU_SPACING = 40;

    private static final int MAIN_NUMBER_X = 20;
    private static final int MAIN_NUMBER_Y = MAIN_MENU_Y;

    private static final int MAIN_TEXT_X = 40;
    /**
     * MAIN_MAXTEXT_X and MAIN_MAXTEXT_WIDTH bound the clip that long row texts scroll inside: x 36
     * to 221.
     */
    private static final int MAIN_MAXTEXT_X = 36;
    private static final int MAIN_MAXTEXT_WIDTH = 185;

    private static final int MAIN_RADIO_X = 16; 


    /**
     * Per-row state for scrolling long texts: current x, step of +1 or -1, and the left turning
     * point.
     */
    private int[] scrollX = new int[MENU_COUNT];
    private int[] scrollDir = new int[MENU_COUNT];
    private int[] scrollLimit = new int[MENU_COUNT];

    /**
     * Highlighted row in the sub-menu list; it wraps at both ends.
     */
    private int selectedIndex;
    /**
     * inSubMenu, inLanguage and inAbout pick what STATE_SUBMENU shows, checked in that order.
     */
    private boolean inSubMenu;
    private boolean inAbout;
    private boolean inLanguage;
    /**
     * Text index of the list header, or -1 for no header.
     */
    private int headerIndex;
    /**
     * State that the sub-menu goes back to; it also chooses which item list the sub-menu shows.
     */
    private int returnState;

    /**
     * List now shown in STATE_SUBMENU: one of the three arrays below.
     */
    private int[] currentMenu;
    /**
     * Each value is a text index for the row label and also the action code that updateSubMenu
     * switches on after confirm.
     */
    private int[] mainMenuItems =
    {
        18,
        19,
        22,
        20,
        21
    };

    /**
     * List used when the sub-menu was opened from the main list.
     */
    private int[] settingsMenuItems =
    {
        18, 
        22, 
        20, 
        21 
    };

    /**
     * Confirmation list; 23 ends the program and 24 returns to the previous list.
     */
    private int[] exitMenuItems =
    {
         23, 
        24, 
    };

    /**
     * Makes the confirmation list open with its second row selected; reset to true whenever
     * another list is shown.
     */
    private boolean firstFrame = true;

    /**
     * Set to 1 by a left or right key and counted down in drawOptionsMenu, so the carousel moves
     * one frame after the key.
     */
    private int leftTimer;
    private int rightTimer;

    /**
     * The top of the band behind the arrows.
     */
    private static final int OPT_MENU_START_Y = 122;
    /**
     * Band of the options screen, from y 122 to 158, behind the arrows and the prompt bar, redrawn
     * each frame.
     */
    private static final int OPT_MENU_HEIGHT = 37;

    private static final int OPT_TOGGLE_RADIO_X = 16;
    private static final int OPT_TOGGLE_1ST_Y = 235;
    private static final int OPT_TOGGLE_2ND_Y = 280;

    /**
     * 0 selects the first toggle row, 1 the second; it starts and is reset at 1.
     */
    private int yesNoIndex = 1;
    /**
     * Number written into the toggle text for each game entry.
     */
    private int[] sliderValues =  { 90, 90, 90, 90 };

    GameScreen(GloftGLMH midlet)
    {
        // setFullScreenMode comes first so getWidth and getHeight describe the whole screen.
        setFullScreenMode(true);
        this.midlet = midlet;
        // The buffer and its Graphics come from the midlet and must be set before the thread
        // starts painting.
        graphics = midlet.screenGraphics;
        screenImage = midlet.screenBuffer;
        needsRedraw = true;
        // The canvas is made current before its thread starts, so the first repaint reaches a
        // shown canvas.
        Display.getDisplay(midlet).setCurrent(this);
        new Thread(this).start();
    }

    protected final void hideNotify()
    {
        // While hidden, no full redraw is requested; showNotify raises the flag again.
        needsRedraw = false;
        // Hiding the main list or the options carousel moves to the sub-menu list and remembers
        // the screen to return to.
        if ( state == STATE_MENUPRINCIPAL ) 
        {
            returnState = state;
            setState(STATE_SUBMENU);
        }

        if ( state == STATE_OPTIONSMENU ) 
        {
            returnState = state;
            setState(STATE_SUBMENU);
        }

        if (state == STATE_MENUPRINCIPAL)
        {
            frameCounter = 0;
            selectedIndex = 0;
        }
    }

    protected final void showNotify()
    {
        needsRedraw = true;
        firstFrame = true;
    }

    public final void run()
    {
        //Loop principal da Engine
        while (!exitRequested)
        {
            // serviceRepaints makes the pending paint, and with it updateState, finish before the
            // wait.
            repaint();

            serviceRepaints();

            try
            {
                // Yields until 66 ms have passed since the last frame, about 15 frames per second;
                // a frame that took 20 ms waits the other 46.
                while (System.currentTimeMillis() - lastFrameTime > 0 &&
                        System.currentTimeMillis() - lastFrameTime < 66)
                    Thread.yield();
            }
            catch (Exception e)
            {
            }

            lastFrameTime = System.currentTimeMillis();
        }

        // After the loop: a pending URL is opened first, then a finished program quits.
        if (pendingAction > -1)
        {
            midlet.openFullVersionUrl(pendingAction);
            finished = true;
        }

        if (finished)
            midlet.quit();

        // Drop the large sprite and image references so they can be collected.
        textSprite = null;
        arrowSprite = null;
        numberSprite = null;
        characterSprites = null;
        radioSprite = null;
        checkSprite = null;
        sliderSprite = null;
        secondaryImage = null;
        System.gc();
    }

    protected final void paint(Graphics g)
    {    	
    	// Game logic runs inside paint, so the copy below shows what this frame just drew.
    	updateState();
    	
        // Without a buffer from the midlet nothing is copied, but the update above has still run.
        if (screenImage == null || graphics == null)
            return;

        // No emulador, se o width e major que a altura, a tela está em landscape.
        if ( getWidth () > getHeight () )
        {
            // Landscape: the 240x320 buffer is copied rotated into a 320x240 area.
            g.setClip(0, 0, 320, 240);
            g.drawRegion(
                screenImage,
                0,
                0,
                240,
                320,
                6, // rotacao de 270 graus
                0,
                0,
                0
            );
        }
        else
        {
            g.setClip(0, 0, 240, 320);
            g.drawImage(
                screenImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT
            );
        }
    }

    private void updateState()
    {
        try
        {
            // Example: heldKeys 0x20 and prevKeys 0 give pressedKeys 0x20; next frame prevKeys is
            // 0x20, so a held key gives 0.
            pressedKeys = (~prevKeys) & heldKeys;
            prevKeys = heldKeys;
            // Keys noted in releasedKeys were counted once by this frame and are cleared now.
            heldKeys &= ~releasedKeys;
            releasedKeys = 0;

            switch (state)
            {
                case STATE_TITLESCREEN:
                    drawTitleMenu();
                break;

                case 1:
                    if (playLogoAnimation())
                    {
                        setState(STATE_TELAINICIAL);
                    }
                    else
                    {
                        return;
                    }
                break;

                case STATE_MENUPRINCIPAL:
                    updateMainMenu();
                break;

                case STATE_OPTIONSMENU:
                    updateOptionsMenu();
                break;

                case STATE_CONTINUATION:
                    updateSplash();
                return;

                case STATE_LANGUAGE_REQUEST:
                    // A negative savedLanguage means no stored language, so the player is asked.
                    // Otherwise the stored index is applied without asking.
                    if ( GloftGLMH.savedLanguage < 0 )
                    {
                        handleLanguageSelect();
                    }
                    else
                    {
                        languageIndex = GloftGLMH.savedLanguage;
                        GloftGLMH.languageCode = languageCodes[languageIndex];
                        loadLanguageData();
                        setState(STATE_TITLESCREEN);
                    }
                break;

                case STATE_COUNT_DOWN:
                    updateExitCountdown();
                break;

                case STATE_CARREGANDO:
                    drawLoadingScreen();
                break;

                case STATE_SUBMENU:
                    updateSubMenu();
                break;

                case STATE_TOGGLE:
                    updateOptionsToggle();
                break;

                case 15:
                    updateQuitCountdown();
                break;

                // Once the carrier logo ends, fonts, texts (in language 0 until one is chosen),
                // frame, slider and softkey sprites are loaded and the stored language is read
                // before asking for it.
                case STATE_CARRIER_LOGO:
                    if (showCarrierLogo(50))
                    {
                        loadMenuResources();
                        loadLanguageData();
                        loadFrameSprite();
                        loadGaugeSprite();
                        loadBackgroundSprite();

                        syncLanguageRecord(false);

                        setState(STATE_LANGUAGE_REQUEST);
                    }
                    else
                    {
                        return;
                    }
                break;

                case STATE_TELAINICIAL:
                    if (showBrandLogo(50))
                    {
                        setState( STATE_CARRIER_LOGO );
                    }
                    else
                    {
                        return;
                    }
                break;

                default:
                break;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Every change of screen raises needsRedraw and resets frameCounter, so the new screen's first
     * frame paints in full.
     */
    final void setState(int newState)
    {
        needsRedraw = true;
        frameCounter = 0;
        state = newState;
    }

    /**
     * Reads a packed resource: a 2-byte little-endian count, then count 4-byte little-endian
     * offsets, then the data. Offsets 0, 10, 25 give a count of 3 and two records of 10 and 15
     * bytes. With preload every record is read and the stream closed; otherwise the stream stays
     * open at the data for readRecord to read records in order.
     */
    private void loadDataFile(String path, boolean preload)
    {
        // Any earlier file's stream and tables are released first.
        closeDataStream();

        try
        {
            dataStream = "a".getClass().getResourceAsStream(path);

            // Le os 2 primerios bytes
            recordCount = dataStream.read() & 0xFF;
            recordCount += (dataStream.read() & 0xFF) << 8;

            recordOffsets = new int[recordCount];

            // Le os offsets
            for (int i = 0; i < recordCount; i++)
            {
                recordOffsets[i] = dataStream.read() & 0xFF;
                recordOffsets[i] += (dataStream.read() & 0xFF) << 8;
                recordOffsets[i] += (dataStream.read() & 0xFF) << 16;
                recordOffsets[i] += (dataStream.read() & 0xFF) << 24;
            }

            if (preload)
            {
                recordData = new byte[recordCount][];

                // Stops at recordCount - 1 because the last offset only marks the end of the last
                // record.
                for (int i = 0; i < recordCount - 1; i++)
                {
                    int size = recordOffsets[i + 1] - recordOffsets[i];

                    // Zero-sized records are not read, and their slot stays null.
                    if (size > 0)
                    {
                        recordData[i] = new byte[size];
                        dataStream.read(recordData[i]);
                    }
                }

                dataStream.close();
                dataStream = null;
                System.gc();
            }
            else
            {
                // Streaming mode: the stream sits at the first record.
                nextRecord = 0;
            }
        }
        catch (Exception e)
        {
        }

        System.gc();
    }

    /**
     * Closes any open stream and drops the tables, leaving recordCount at 0 so readRecord and
     * clearRecord reject every index.
     */
    private void closeDataStream()
    {
        if (dataStream != null)
        {
            try
            {
                dataStream.close();
                dataStream = null;
            }
            catch (Exception e)
            {
            }
        }

        recordOffsets = null;
        recordData = null;
        recordCount = 0;
        System.gc();
    }

    /**
     * Drops one preloaded record so that only the caller's reference to it remains; out-of-range
     * indexes do nothing.
     */
    private void clearRecord(int index)
    {
        if(index < 0 || index >= recordCount - 1 || recordData == null)
            return;
        recordData[index] = null;
    }

    /**
     * Returns record index, or null when it is out of range or empty. Preloaded records come from
     * memory, as a fresh copy when copy is true; streamed records are read from the stream.
     */
    private byte[] readRecord(int index, boolean copy)
    {
        if (index < 0 || index >= recordCount - 1)
            return null;

        int size = recordOffsets[index + 1] - recordOffsets[index];
        if (size == 0)
            return null;

        if (recordData != null)
        {
            if (copy)
            {
                byte[] data = new byte[size];
                System.arraycopy(recordData[index], 0, data, 0, size);
                return data;
            }
            else
            {
                return recordData[index];
            }
        }

        byte[] data = null;

        try
        {
                // A stream cannot go back, so a record before the next unread one gives null.
                if(index < nextRecord)
                        return null;    

            // Hora do skip!
            int skip = recordOffsets[index] - recordOffsets[nextRecord];
            if (skip > 0 ) dataStream.skip(skip);

            data = new byte[size];

            dataStream.read(data);
            // Later streamed reads must ask for a record after this one.
            nextRecord = index + 1;
        }
        catch (Exception e) {
        }

        System.gc();
        return data;
    }

    /**
     * With an offsets table (2-byte count, then 2-byte little-endian end positions) the ends are
     * read from it. Otherwise they are found by scanning for zero bytes: "AB\0C\0" gives ends 3
     * and 5.
     */
    private void buildTextTable(byte[] texts, byte[] offsets)
    {
        textBytes = texts;
        int count;

        if (offsets != null)
        {
            count = (offsets[0] & 0xFF) | ((offsets[1] & 0xFF) << 8);
            textOffsets = new short[count];
            int index = 2;

            for (int i = 0; i < count; i++)
            {
                textOffsets[i] = (short)((offsets[index++] & 0xFF)
                + ((offsets[index++] & 0xFF) << 8));
            }
        }
        else
        {
            count = 0;

            for (int i = 0; i < textBytes.length; i++)
            {
                if (textBytes[i] == 0)
                    count++;
            }

            textOffsets = new short[count];
            int index = 0;

            for (int i = 0; i < textBytes.length; i++)
            {
                if (textBytes[i] == 0)
                {
                    textOffsets[index++] = (short)(i + 1);
                }
            }
        }
    }

    /**
     * Text and its offset table sit in consecutive records of /d4: language 1 uses records 2 and
     * 3.
     */
    private void loadLanguageData()
    {
        loadDataFile("/d4", true);
        buildTextTable(readRecord(languageIndex << 1, false),
            readRecord((languageIndex << 1) + 1, false));
        clearRecord(languageIndex << 1);
        clearRecord((languageIndex << 1)+1);
        closeDataStream();
    }

    /**
     * Builds the text font from record 1 (character map) and record 2 (frames) of /d1.
     */
    private void loadMenuResources()
    {
        loadDataFile("/d1", true);
        textSprite = new SpriteSheet();
        textSprite.charMap = readRecord(1, false);
        textSprite.loadFrames(readRecord(2, false), 0);
        textSprite.charSpacing = 4;
        textSprite.setRegion(0, 0, -1, -1);
        textSprite.setRegion(1, 0, -1, -1);
        closeDataStream();
    }

    /**
     * A string runs from the previous end (0 for the first) to one byte before its own end,
     * leaving out the zero. With ends 3 and 5 over "AB\0C\0", entry 0 is "AB" and entry 1 is "C";
     * an out-of-range index gives "".
     */
    private String getText(int index)
    {
        if (index < 0 || index >= textOffsets.length)
            return "";

        int start = (index == 0 ? 0 : (textOffsets[index - 1] & 0xFFFF));
        int size = ((textOffsets[index] & 0xFFFF) - start) - 1;

        if (size == 0)
            return "";

        try
        {
            return new String(textBytes, start, size, "ISO-8859-1");
        }
        catch (Exception e)
        {
            return "00";
        }
    }

    // Metodo chamado pela API toda vez que o usuario
    // pressiona uma tecla do device..
    
    protected final void keyPressed(int keyCode)
    {
        // While input is locked, presses are dropped.
        if ( inputLocked > 0 )
            return;

        heldKeys = mapKeyCode ( keyCode );
    }

    // Metodo chamado pela API toda vez que o usuario
    // mantem uma tecla do device pressionada..
    
    protected final void keyRepeated(int keyCode)
    {
        if (inputLocked > 0)
            return;

        // Repeats set the same bit as a press; pressedKeys only sees it again once it has been
        // cleared.
        heldKeys = mapKeyCode ( keyCode );
    }

    // Metodo chamado pela API toda vez que o usuario
    // solta uma tecla do device..
    
    protected final void keyReleased( int keyCode )
    {
        // Work with the mapped bit from here on, not the raw code.
        keyCode = mapKeyCode ( keyCode );

        // A key that at least one frame has seen is cleared normally. A key released before any
        // frame ran keeps its bit in heldKeys, so the tap still registers once on the next frame;
        // the bit is also noted in releasedKeys, which clears it after that frame.
        if ( ( prevKeys & keyCode ) != 0 )
        {
            heldKeys &= ~keyCode;
        }
        else
        {
            releasedKeys |= keyCode;
        }
    }

    // Converte o codigo da tecla em um bit da mascara de teclas
    //
    private static int mapKeyCode ( int keyCode )
    {
        // Negative codes are folded onto positive ones, so -7 and 7 give the same bit.
        if (keyCode < 0)
            keyCode = -keyCode;

        // Each code gets one bit; unknown codes give 0. The screens test combined masks: 0x900 is
        // code 2 or KEY_NUM8, 0x404 code 1 or KEY_NUM2, 0x1010 code 3 or KEY_NUM4, 0x2040 code 4
        // or KEY_NUM6, 0x14020 code 5, code 6 or KEY_NUM5, and 0x8000 code 7.
        switch (keyCode)
        {
            case 0:
                return 0;

            case 1:
                return 0x400;

            case 2:
                return 0x800;

            case 3:
                return 0x1000;

            case 4:
                return 0x2000;

            case 5:
                return 0x4000;

            case 6:
                return 0x10000;

            case 7:
                return 0x8000;

            case KEY_POUND:
                return 0x40000;

            case KEY_STAR:
                return 0x20000;

            case KEY_NUM0:
                return 0x1;

            case KEY_NUM1:
                return 0x2;

            case KEY_NUM2:
                return 0x4;

            case KEY_NUM3:
                return 0x8;

            case KEY_NUM4:
                return 0x10;

            case KEY_NUM5:
                return 0x20;

            case KEY_NUM6:
                return 0x40;

            case KEY_NUM7:
                return 0x80;

            case KEY_NUM8:
                return 0x100;

            case KEY_NUM9:
                return 0x200;
        }

        return 0;
    }

    /**
     * Keeps the chosen language as a single byte in the first record of the "jb" store, which is
     * created if absent. With set true it overwrites that record, or adds one when the store is
     * empty. With set false it copies the byte into GloftGLMH.savedLanguage.
     */
    private boolean syncLanguageRecord(boolean set)
    {
        // Persiste a informacao no record store.
        RecordStore recordStore = null;
        // Declared outside the try so that finally can destroy and close whatever was opened.
        RecordEnumeration records = null;

        try
        {
            recordStore = RecordStore.openRecordStore("jb", true);

            // The first enumerated record, whatever its id, holds the language.
            records = recordStore.enumerateRecords(null, null, false);
            if(set)
            {
                try
                {
                    byte[] tmp = new byte[1];
                    tmp[0] = (byte)GloftGLMH.savedLanguage;
                    // An existing record is overwritten and never added to, so the store keeps a
                    // single language record.
                    if(records.hasNextElement())
                        recordStore.setRecord(records.nextRecordId(),tmp,0,tmp.length);
                    else
                        recordStore.addRecord(tmp,0,tmp.length);

                    return true;
                }
                catch(Exception ex )
                {
                    // A failed write is still reported as true.
                    records.reset();
                    return true;
                }
            }
            else
            {
                try
                {
                    // On an empty store nextRecordId throws InvalidRecordIDException. savedLanguage
                    // is then left as it was and the method returns false.
                    byte[] savedLanguage = recordStore.getRecord(records.nextRecordId());
                    // Only the first byte is read; its value is stored as is, without checking it
                    // against languageCodes.
                    GloftGLMH.savedLanguage = savedLanguage[0];
                    return true;
                }
                catch (InvalidRecordIDException ex)
                {
                    records.reset();
                }
            }
        }
        catch (RecordStoreException rse)
        {
        }
        catch (Exception e)
        {
        }
        finally
        {
            // Runs on every path, including the early returns.
            if (records != null) records.destroy();

            if (recordStore != null)
            {
                try
                {
                    recordStore.closeRecordStore();
                }
                catch (RecordStoreException ex)
                {
                }
            }
            System.gc();
        }

        return false;
    }

    /**
     * Right softkey showing text 34.
     */
    private void drawSoftkeyHint()
    {
        drawRightSoftkey ( getText ( 34 ) );
    }
    
    /**
     * Draws the left softkey: the backing at the bottom-left corner, then the label 5 pixels in
     * from the bottom-left.
     */
    private void drawLeftSoftkey(String str)
    {
        graphics.setClip(0, 0, 240, 320);

        textSprite.palette = 0;

        backgroundSprite.paintFrame(
            graphics,
            boolToInt(drawnOnce),
            0,
            320,
            Graphics.BOTTOM | Graphics.LEFT,
            0,
            0
        );

        textSprite.drawText(graphics, str, 5, 320 - 5, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Draws the right softkey label 5 pixels in from the bottom-right corner, over its backing
     * frame.
     */
    private void drawRightSoftkey(String str)
    {
        graphics.setClip(0, 0, 240, 320);

        textSprite.palette = 0;

        backgroundSprite.paintFrame(
            graphics,
            boolToInt(flipped),
            240,
            320,
            Graphics.HCENTER,
            0,
            0
        );

        textSprite.drawText(graphics, str, 240 - 5, 320 - 5,
            Graphics.BOTTOM | Graphics.RIGHT);
    }

    private static int boolToInt ( boolean value )
    {
        return value? 1: 0;
    }
    
    private void drawBackground()
    {
        drawBackgroundImage(true);
    }
    
    /**
     * Draws /bk1 centered on the 240x320 buffer, loading it on first use; with clip false the
     * caller's clip limits what is redrawn, which restores only a strip of screen.
     */
    private void drawBackgroundImage(boolean clip)
    {
        try
        {
            if (backgroundImage == null)
                backgroundImage = Image.createImage("/bk1");

            if (clip)
                graphics.setClip(0, 0, 240, 320);

            graphics.drawImage(backgroundImage, 120, 160,
                Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception x)
        {
        }
    }

    /**
     * Same as drawBackgroundImage but with /bks; a failed load only skips the drawing.
     */
    private void drawSecondBackground(boolean clip)
    {
        try
        {
            if (secondaryImage == null)
                secondaryImage = Image.createImage("/bks");

            if (clip)
                graphics.setClip(0, 0, 240, 320);

            graphics.drawImage(secondaryImage, 120, 160,
                Graphics.HCENTER | Graphics.VCENTER);
        }
        catch (Exception x)
        {
        }
    }

    /**
     * Redraws the background within whatever clip is set.
     */
    private void drawBackgroundNoClip()
    {
        drawBackgroundImage(false);
    }

    /**
     * Draws an outlined bar with text 8 above it; the fill line covers 166 * value / maximum
     * pixels, so 3 of 6 ends at x 120. Values above maximum are capped; callers pass a maximum of
     * 6.
     */
    private void drawProgressBar(int value, int maximum)
    {
        if (value > maximum)
            value = maximum;

        graphics.setColor(0xFF0052DE);
        graphics.drawRect(36, 170, 168, 2);
        graphics.setColor(-1);
        graphics.drawLine(
            37,
            170 + 1,
            37 + ((168 - 2) * value) / maximum,
            170 + 1
        );

        textSprite.palette = 0;
        textSprite.drawLines(
            graphics,
            getText(8),
            120,
            160,
            Graphics.HCENTER | Graphics.VCENTER
        );
    }

    /**
     * Turns text indexes into strings; a negative header index means no header.
     */
    private void drawMenuFromIds(int[] ids, int selected, int header)
    {
        String[] strings = new String[ids.length];

        for (int i = 0; i < ids.length; i++)
            strings[i] = getText(ids[i]);

        drawMenu(strings, selected, header >= 0 ? getText(header) : null);
    }

    /**
     * Box height is 30 per option plus 30, with 24 more and rows 15 lower when there is a header.
     * Two options without a header: 90 pixels from y 115, rows at 145 and 175. With a header: 114
     * pixels from y 103, header at 118, rows at 160 and 190.
     */
    private void drawMenu(String[] options, int selected, String header)
    {
        int bgHeight = (options.length + 1) * 30;
        int textY = 160 - (bgHeight >> 1) + 30;

        if (header != null)
        {
            bgHeight += 24;
            textY += 15;
        }

        // Background and box are drawn only on a full redraw; the rows are drawn on every call
        // over them.
        if (needsRedraw)
        {
            drawBackground();
            drawFrameBox(160 - (bgHeight >> 1), bgHeight);
        }

        textSprite.palette = 0;

        if (header != null)
        {
            textSprite.drawText(
                graphics,
                header,
                120,
                160 - (bgHeight >> 1) + 15,
                Graphics.HCENTER | Graphics.TOP
            );
        }

        for (int i = 0; i < options.length; i++)
        {
            checkSprite.paintFrame(
                graphics,
                (i == selected ? 1 : 0),
                120,
                textY + (30 * i),
                Graphics.HCENTER | Graphics.VCENTER,
                0,
                0
            );

            textSprite.drawText(
                graphics,
                options[i],
                120,
                (textY + (30 * i)) - 2,
                Graphics.HCENTER | Graphics.VCENTER
            );
        }
    }

    /**
     * Draws frame 2 as a cap ending at top, tiles frame 3 down by its own height until it reaches
     * top + height, and closes with frame 4. The last tile can go past the requested height by up
     * to one tile.
     */
    private void drawFrameBox(int top, int height)
    {
        graphics.setClip(0, 0, 240, 320);

        checkSprite.paintFrame(
            graphics,
            2,
            120,
            top,
            Graphics.HCENTER | Graphics.BOTTOM,
            0,
            0
        );

        int y = top;
        int[] rect = new int[4];
        // Values from calcFrameRect are shifted right by 8 before use as pixels.
        checkSprite.calcFrameRect(rect, 3, 0, 0, 0, 0, 0);

        int stepSize = rect[3] >> 8;

        while (y < top + height)
        {
            checkSprite.paintFrame(
                graphics,
                3,
                120,
                y,
                Graphics.HCENTER | Graphics.TOP,
                0,
                0
            );
            y += stepSize;
        }

        checkSprite.paintFrame(
            graphics,
            4,
            120,
            y,
            Graphics.HCENTER | Graphics.TOP,
            0,
            0
        );
    }

    /**
     * Limits drawing to the bar area: centered on x 120, itemWidth wide, from top + scrollOffset
     * down for height + itemHeight + |scrollOffset|.
     */
    private void setScrollClip(int top, int height)
    {
        initMetrics();

        graphics.setClip(
            120 - (itemWidth / 2),
            top + scrollOffset,
            itemWidth,
            (height + itemHeight) + Math.abs(scrollOffset)
        );
    }

    /**
     * Draws the prompt bar centered on x 120: frame 0 at top, frame 1 repeated every itemSpacing
     * pixels until top + height, then frame 2.
     */
    private void drawScrollbar(int top, int height, boolean fill)
    {
        initMetrics();

        sliderSprite.palette = fill ? 1 : 0;

        sliderSprite.paintFrame(
            graphics,
            0,
            120,
            top,
            0,
            0,
            0
        );

        int y = top;

        while (y < top + height)
        {
            sliderSprite.paintFrame(
                graphics,
                1,
                120,
                y,
                0,
                0,
                0
            );

            y += itemSpacing;
        }

        sliderSprite.paintFrame(
            graphics,
            2,
            120,
            y,
            0,
            0,
            0
        );
    }

    /**
     * Reads the slider frame sizes once and caches them in the fields it sets.
     */
    private void initMetrics()
    {
        if (!metricsReady)
        {
            int[] rect = new int[4];
            sliderSprite.calcFrameRect(rect, 0, 0, 0, 0, 0, 0);
            scrollOffset = rect[1] >> 8;

            sliderSprite.calcFrameRect(rect, 1, 0, 0, 0, 0, 0);
            itemSpacing = rect[3] >> 8;
            itemWidth = Math.abs(rect[0] >> 8) + (rect[2] >> 8);

            sliderSprite.calcFrameRect(rect, 2, 0, 0, 0, 0, 0);
            itemHeight = rect[3] >> 8;

            metricsReady = true;
        }
    }

    //Animacao do logotipo
    private boolean playLogoAnimation()
    {
        // Steps advance one per frame from -1: the first call and step 10 load the logo and clear
        // the screen white. Steps 11 to 18 grow eight colored bands, step 19 shows the logo, and
        // step 77 ends it, about 5 seconds at 66 ms a frame.
        if (animStep == 10 || frameCounter == 0)
            loadLogoSprite();

        animStep++;

        if (animStep == 10 || frameCounter == 0)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);
            frameCounter++;
        }

        if (animStep == 10) initWaves();

        // Rows 140 to 179 are cleared each step, so the bands, drawn at rows 150 to 169, never
        // overlap the previous step.
        if (animStep >= 11 && animStep <= 19)
        {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 140, 240, 40);
        }
        // Steps 11 to 14 draw 2, 4, 6 and 8 bands with amplitudes 14, 10, 6 and 2, so the bands
        // shrink inward.
        if (animStep >= 11 && animStep <= 14)
        {
            int amount = (animStep - 10) * 2;
            drawWaves(amount, (9 - amount) * 2);
        }

        // Steps 15 to 18 draw 2, 4, 6 and 8 bands with amplitude equal to that count, making them
        // widen again.
        if (animStep >= 15 && animStep <= 18)
        {
            int amount = (animStep - 14) * 2;
            drawWaves(amount, amount);
        }

        if (animStep == 19 && logoSprite != null)
            logoSprite.paintFrame(graphics, 0, 120, 160, 0, 0, 0);

        if (animStep == 77)
            return true;

        return false;
    }

    /**
     * Gives band i, row j two insets of 0 to 49 random pixels + 20 * i + (j - 10) squared. Row 10
     * of band 0 gets only the random part; row 0 gets at least 100, so the bands taper toward
     * their ends.
     */
    private void initWaves()
    {
        int index = 0;

        for (int i = 0; i < 8; i++)
        {
            for (int j = 0; j < 20; j++)
            {
                int offset = (j - 10);

                if (offset < 0)
                offset = -offset;

                offset *= offset;

                waveOffsets[index++] =
                Math.abs(random.nextInt() % 50) + i * 20 + offset;

                waveOffsets[index++] =
                Math.abs(random.nextInt() % 50) + i * 20 + offset;
            }
        }
    }

    /**
     * Band i, row j is a line at y 150 + j from its left inset minus 10 * amplitude to 240 minus
     * its right inset plus 10 * amplitude. Rows where the ends cross are skipped.
     */
    private void drawWaves(int waveCount, int amplitude)
    {
        int offset = 0;

        for (int i = 0; i < waveCount; i++)
        {
            graphics.setColor(waveColors[i]);

            for (int j = 0; j < 20; j++)
            {
                int left = waveOffsets[offset++] - amplitude * 10;
                int right = 240 - waveOffsets[offset++] + amplitude * 10;

                if (left < right)
                    graphics.drawLine(left, 150 + j, right, 150 + j);
            }
        }
    }

    /**
     * Paints the logo on a white screen on the first call only, since the buffer keeps it. Returns
     * true once frames calls have passed (50 is about 3.3 s) and frees the image.
     */
    private boolean showBrandLogo(int frames)
    {
        if (logoFrame == 0)
        {
            try
            {
                if (logoImage == null)
                    logoImage = Image.createImage("/logo_brand.png");

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, 240, 320);
                graphics.drawImage(
                    logoImage,
                    120,
                    160,
                    Graphics.HCENTER | Graphics.VCENTER
                );
            }
            catch (Exception x)
            {
            }
        }
        logoFrame++;
        if (logoFrame < frames)
            return false;

        logoImage = null;

        return true;
    }
    
    
    /**
     * Shows the image named after the CARRIER property for frames calls. With no property, a blank
     * one or "NA" it returns true at once. A load failure shows nothing but still counts the
     * frames.
     */
    private boolean showCarrierLogo(int frames)
    {
        if (carrierFrame == 0)
        {
            try
            {
                String carrier;
              
                if (carrierLogo == null)
                {
                    carrier = ((MIDlet)GloftGLMH.instance).getAppProperty("CARRIER");
                    if ( carrier == null || carrier.trim().equals("") || carrier.equals("NA") )
                        return true;
                    carrierLogo = Image.createImage("/carrier_logo_" + carrier + ".png");
                    
                }
                
                graphics.setClip(0, 0, 240, 320);

                graphics.drawImage(
                    carrierLogo,
                    120,
                    160,
                    Graphics.HCENTER | Graphics.VCENTER
                );
            }
            catch (Exception x)
            {
            }
        }

        carrierFrame++;
        if (carrierFrame < frames)
            return false;

        carrierLogo = null;
        
        return true;
    }

    /**
     * Language screen for first start: draw, then read keys.
     */
    private void handleLanguageSelect()
    {
        drawLanguageSelect();
        handleLanguageInput();
    }

    //Cria o menu de selecao de idioma
    private void drawLanguageSelect()
    {
        // Drawn only when needed; the prompt, the select label and the back label follow the
        // highlighted language, so they change while browsing.
        if (needsRedraw)
        {
            drawMenu(languageNames, languageIndex, languagePrompts[languageIndex]);

            graphics.setClip(0, 0, 240, 320);
            textSprite.palette = 0;
            drawLeftSoftkey(selectTexts[languageIndex]);
            
            // Back is offered only when the screen was reached from the sub-menu.
            if(state != STATE_LANGUAGE_REQUEST)
                drawRightSoftkey(backLabels[languageIndex]);
          
            needsRedraw = false;
        }
    }

    //Usa o input para selecionar idiomas
    private void handleLanguageInput()
    {
        // Moves the highlight with wrap-around: with two languages, index 1 plus one becomes 0.
        if ((pressedKeys & 0x900) != 0)
        {
            languageIndex++;
            languageIndex %= languageCodes.length;

            needsRedraw = true;
        }
        else if ((pressedKeys & 0x404) != 0)
        {
            languageIndex--;

            if (languageIndex < 0)
                languageIndex = languageCodes.length - 1;

            needsRedraw = true;
        }
        else if ((pressedKeys & 0x8000) != 0)
        {
           // Leaves the sub-menu's language view without saving; on the first-start screen it only
           // redraws.
           inLanguage = false;
           needsRedraw = true;
        }

        else if ((pressedKeys & 0x14020) != 0 )
        {
            // Confirm stores the choice, writes it to the record store and reloads the text table
            // in that language.
            GloftGLMH.savedLanguage = languageIndex;
            GloftGLMH.languageCode = languageCodes[languageIndex];

            syncLanguageRecord(true);

            // On first start the title follows; from the sub-menu the list is shown again.
            if(state != STATE_SUBMENU)
                setState(STATE_TITLESCREEN);
            else 
            {
                inLanguage = false;
                needsRedraw = true;
            }
            loadLanguageData();
        }
    }


    /**
     * Title screen: text 0 over the background and two softkeys; either softkey starts loading.
     */
    private void drawTitleMenu()
    {
        if (needsRedraw)
        {
            drawBackgroundImage(true);
            textSprite.palette = 0;
            textSprite.drawText
            (
                graphics,
                getText(0),
                120,
                160,
                Graphics.HCENTER |
                Graphics.TOP
            );
        }

        textSprite.palette = 0;

        // Softkeys are drawn every frame over the title background.
        drawLeftSoftkey(getText(1));
        drawRightSoftkey(getText(2));

        if ((pressedKeys & 0x8000) != 0 ||
            (pressedKeys & 0x10000) != 0)
        {
            // Both keys leave the title. GloftGLMH.soundOn records which one was used, and is true
            // only for code 6.
            GloftGLMH.soundOn = (pressedKeys &
                0x10000) != 0;

            setState(STATE_CARREGANDO);
        }
    }

    /**
     * Loads one stage per frame so the bar can move between stages: frame 4 fills 4 * 46 / 8 = 23
     * of 46 pixels. Stages open /d2 for arrows, digits and radios, then /d3 for the four game
     * sprites, and stage 7 opens the main list.
     */
    private void drawLoadingScreen()
    {
        if (needsRedraw)
        {
            drawBackgroundImage(true);
            needsRedraw = false;
        }

        if (textSprite != null && frameCounter <= 7)
        {
            textSprite.palette = 0;
            textSprite.drawText(
                graphics,
                getText(7),
                120,
                268,
                Graphics.HCENTER | Graphics.TOP
            );

            graphics.setColor(0xFF005CFE);
            graphics.fillRect(97, 288, 46, 5);
            graphics.setColor(-1);
            graphics.fillRect(98, 289, (frameCounter * 46) / 8, 3);
        }

        // frameCounter is increased here, not by setState, so each frame runs the next stage once.
        switch (frameCounter++)
        {
            case 0:
                loadDataFile("/d2", true);
            break;

            case 1:
                arrowSprite = new SpriteSheet();
                arrowSprite.loadFrames(readRecord(0, false), 0);
                numberSprite = new SpriteSheet();
                numberSprite.loadFrames(readRecord(1, false), 0);
                radioSprite = new SpriteSheet();
                radioSprite.loadFrames(readRecord(2, false), 0);
            break;

            case 2:
                closeDataStream();
            break;

            case 3:
                loadDataFile("/d3", true);
            break;

            case 4:
                characterSprites = new SpriteSheet[4];

                for (int i = 0; i < 4; i++)
                {
                    characterSprites[i] = new SpriteSheet();
                    characterSprites[i].loadFrames(readRecord(i, false),
                        0);
                    characterSprites[i].setRegion(0, 0, -1, -1);
                }

            break;

            case 5:
                closeDataStream();
            break;

            case 6:
                System.gc();
            break;

            case 7:
                setState(STATE_MENUPRINCIPAL);
            break;
        }
    }

    /**
     * Main list: draw, then move the highlight over positions 0 to MENU_COUNT with wrap-around.
     * Confirm opens the options carousel on that entry; code 7 opens the sub-menu.
     */
    private void updateMainMenu()
    {
        drawMainMenu();

        if ((pressedKeys & 0x404) != 0)
        {
            menuIndex--;

            if (menuIndex < 0)
                menuIndex = MENU_COUNT;
        }
        else if ((pressedKeys & 0x900) != 0)
        {
            menuIndex++;

            if (menuIndex >= MENU_COUNT + 1)
                menuIndex = 0;
        }

        if ((pressedKeys & 0x14020) != 0)
        {
            setState(STATE_OPTIONSMENU);
        }
        else if ((pressedKeys & 0x8000) != 0  )
        {
            returnState = STATE_MENUPRINCIPAL;
            setState(STATE_SUBMENU);
        }
        else
        {
            // frameCounter cycles 0 to 8 here; the softkeys are drawn only when no key left the
            // screen.
            frameCounter++;

            if ( frameCounter > 8 )
                frameCounter = 0;
            if(state != STATE_SUBMENU)
            {
                drawLeftSoftkey(getText(4));
                drawSoftkeyHint();
            }
        }
    }

    /**
     * A full redraw also puts the highlight back on row 0 and restarts the scroll of long texts.
     */
    private void drawMainMenu()
    {
        if (needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);
            frameCounter = 0;

            menuIndex = 0;

            drawBackground();
            needsRedraw = false;

            // Each long text starts moving left and turns at x -5.
            for (int i = 0; i < scrollDir.length; i++)
            {
                scrollDir[i] = -1;
                scrollLimit[i] = -5;
            }

            //desenha a logo do jogo

            logoSprite.paintFrame(
                graphics,
                0,
                120,
                MAIN_TITLE_BASELINE,
                0,
                0,
                0
            );

            textSprite.palette = 1;

            // Text 15 has its line breaks removed, is rewrapped to 230 and drawn under the logo.
            byte[] textBytes = getText(15).replace('\n',
                ' ').getBytes();

            byte[] newTextBytes = textSprite.wrapText(textBytes,
                230);

            String text = new String(newTextBytes);

            textSprite.drawLines(
                graphics,
                text,
                120,
                MAIN_SUB_TITLE_Y,
                Graphics.HCENTER
            );
        }

        graphics.setClip(0, 0, 240, 320);

        // Radio and digit for each row; the selected row's radio uses frame 1.
        for (int i = 0; i < MENU_COUNT + 1; i++)
        {
            radioSprite.paintFrame(
                graphics,
                (menuIndex== i? 1: 0),
                MAIN_RADIO_X,
                (MAIN_MENU_Y + (MAIN_MENU_SPACING * i)) + 7,
                0,
                0,
                0
            );

            numberSprite.paintNumber(
                graphics,
                i,
                MAIN_NUMBER_X,
                MAIN_NUMBER_Y + (MAIN_MENU_SPACING * i),
                0
            );
        }

        textSprite.palette = 0;

        // Rows 0 to 3 show texts 41 to 44; row 4 shows text 16.
        for (int i = 0; i < MENU_COUNT + 1; i++)
        {
            if (i != 4 )
            {
                String str = getText(40 + i + 1).replace('\n', ' ');

                // Texts of 25 characters or fewer are drawn still; longer ones scroll inside a
                // clip.
                if ( str.length() <= 25 )
                {
                    textSprite.drawLines(
                        graphics,
                        str,
                        MAIN_TEXT_X,
                        MAIN_MENU_Y + (MAIN_MENU_SPACING * i),
                        Graphics.TOP | Graphics.LEFT
                    );
                }
                else
                {
                    // The radio is redrawn inside the clip to cover the text left by the previous
                    // frame.
                    graphics.setClip(
                        MAIN_MAXTEXT_X,
                        (MAIN_MENU_Y - 4 + (MAIN_MENU_SPACING * i)) + 1,
                        MAIN_MAXTEXT_WIDTH,
                        (MAIN_MENU_SPACING - 1) - 10
                    );

                    radioSprite.paintFrame(
                        graphics,
                        (menuIndex == i? 1: 0),
                        MAIN_RADIO_X,
                        (MAIN_MENU_Y + (MAIN_MENU_SPACING * i)) + 7,
                        0,
                        0,
                        0
                    );

                    textSprite.drawLines(
                        graphics,
                        str,
                        scrollX[i],
                        MAIN_MENU_Y + (MAIN_MENU_SPACING * i),
                        Graphics.TOP | Graphics.LEFT
                    );

                    graphics.setClip(0, 0, 240, 320);
                    // Moves 1 pixel a frame and turns at x -5 or x 45; with steps of 1, each
                    // turning point is reached exactly.
                    scrollX[i] += scrollDir[i];

                    if (scrollX[i] == scrollLimit[i] ||
                        scrollX[i] == MAIN_TEXT_X + 5)
                    {
                        scrollDir[i] = -scrollDir[i];
                    }
                }
            }
            else
            {
                textSprite.drawLines
                (
                    graphics,
                    getText(16),
                    MAIN_TEXT_X,
                    MAIN_MENU_Y + (MAIN_MENU_SPACING * i),
                    Graphics.TOP | Graphics.LEFT
                );
            }
        }
    }

    /**
     * Sub-menu, reached by the main list, the carousel or hiding the canvas, can show the
     * confirmation list, the language choice, the about text, or a list chosen by returnState.
     */
    private void updateSubMenu()
    {
        if (inSubMenu)
        {
            // Pairs with firstFrame being set again below: the confirmation list always opens on
            // its second row, 24.
            if (firstFrame)
            {
                selectedIndex = 1;
                firstFrame = false;
            }
            currentMenu = exitMenuItems;
            headerIndex = 25;
        }
        else if (inLanguage)
        {
            drawLanguageSelect();
            handleLanguageInput();
            return;
        }
        else if (inAbout)
        {
            drawAboutScreen();
            return;
        }
        else
        {
            // The main list gets settingsMenuItems and the carousel gets mainMenuItems, which also
            // has entry 19 to go back to the main list.
            switch (returnState)
            {
                case STATE_MENUPRINCIPAL:
                    currentMenu = settingsMenuItems;
                break;

                case STATE_OPTIONSMENU:
                    currentMenu = mainMenuItems;
                break;
            }
            headerIndex = -1;
            firstFrame = true;
        }

        if (needsRedraw)
        {
            drawMenuFromIds(
                currentMenu,
                selectedIndex,
                headerIndex
            );

            drawLeftSoftkey(getText(4));
            drawRightSoftkey(getText(3));
            needsRedraw = false;
        }

        if ((pressedKeys & 0x900) != 0)
        {
            if (selectedIndex == currentMenu.length - 1)
                selectedIndex = 0;
            else
                selectedIndex++;

            needsRedraw = true;
        }

        if ((pressedKeys & 0x404) != 0)
        {
            if (selectedIndex == 0)
                selectedIndex = currentMenu.length - 1;
            else
                selectedIndex--;

            needsRedraw = true;
        }

        // Code 7 leaves the confirmation list for the earlier list, or else the sub-menu itself.
        if ((pressedKeys & 0x8000) != 0)
        {
            if (inSubMenu)
            {
                inSubMenu = false;
                selectedIndex = 0;
            }
            else
            {
                setState(returnState);
            }

            needsRedraw = true;
        }

        // Each row's text index picks its action.
        if ((pressedKeys & 0x14020) != 0)
        {
            switch (currentMenu[selectedIndex])
            {
                case 18:
                    setState(returnState);
                break;

                case 24:
                    inSubMenu = false;
                break;

                case 22:
                    inLanguage = true;
                break;

                case 20:
                    inAbout = true;
                break;

                case 21:
                    inSubMenu = true;
                break;

                case 19:
                    setState(STATE_MENUPRINCIPAL);
                break;

                // Ends the frame loop and makes run quit the midlet.
                case 23:
                    exitRequested = true;
                    finished = true;
                break;
            }

            // Each confirm resets the highlight, which the confirmation list then moves to row 1
            // on its first frame.
            frameCounter = 0;
            selectedIndex = 0;

            needsRedraw = true;
        }
    }

    /**
     * Text 41, text 26, the MIDlet-Version property and text 27, centered; code 7 goes back to the
     * list.
     */
    private void drawAboutScreen()
    {
        if (needsRedraw)
        {
            needsRedraw = false;
            drawBackground();

            textSprite.palette = 0;
            textSprite.drawLines(
                graphics,
                getText(41) + getText(26)
                + ((MIDlet)GloftGLMH.instance).getAppProperty("MIDlet-Version")
                + getText(27),
                120,
                160,
                Graphics.HCENTER | Graphics.VCENTER
            );

            frameCounter = 0;
        }

        drawRightSoftkey(getText(3));

        if ((pressedKeys & 0x8000) != 0)
        {
            needsRedraw = true;
            frameCounter = 0;
            inAbout = false;
        }
    }

    /**
     * Carousel of the game entries and the extra entry: side keys move it, confirm opens the
     * toggle for a game or the URL countdown for the extra entry, and code 7 opens the sub-menu.
     * frameCounter cycles 0 to 7 and drives the blinking and arrows.
     */
    private void updateOptionsMenu()
    {
        drawOptionsMenu();

        System.gc();

        // 0x1010 moves left and 0x2040 right; the move happens in drawOptionsMenu on the next
        // frame.
        if ((pressedKeys & 0x1010) != 0)
        {
            leftTimer = 1;
            rightTimer = 0;
        }
        else if ((pressedKeys & 0x2040) != 0)
        {
            leftTimer = 0;
            rightTimer = 1;
        }

        frameCounter++;
        frameCounter &= 7;

        if ((pressedKeys & 0x8000) != 0)
        {
            returnState = STATE_OPTIONSMENU;
            setState(STATE_SUBMENU);
            return;
        }

        if (menuIndex == MENU_COUNT && (pressedKeys & 0x14020) != 0)
        {
            setState(15);
        }
        else if ((pressedKeys & 0x14020) != 0)
        {
            setState(STATE_TOGGLE);
            needsRedraw = true;
        }
    }

    private void drawOptionsMenu()
    {
        // A timer of 1 reaches 0 here, so the index moves once and wraps between 0 and MENU_COUNT.
        if (leftTimer > 0)
        {
            leftTimer--;

            if (leftTimer == 0) // 1 => 0
            {
                menuIndex--;

                if (menuIndex < 0)
                    menuIndex = MENU_COUNT;

                needsRedraw = true;
            }
        }

        if (rightTimer > 0)
        {
            rightTimer--;

            if (rightTimer == 0) // 1 => 0
            {
                menuIndex++;

                if (menuIndex > MENU_COUNT)
                    menuIndex = 0;

                needsRedraw = true;
            }
        }

        // Full redraw: /bk1 behind game entries and /bks behind the extra entry.
        if (needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);

            frameCounter = 0;

            if (menuIndex < MENU_COUNT)
                drawBackground();
            else
                drawSecondBackground(false);

            if (logoSprite == null)
                loadLogoSprite();
        }
        else
        {
            // Otherwise only the arrow band is restored from the background, then redrawn below.
            if (menuIndex < MENU_COUNT)
            {
                graphics.setClip(
                    0,
                    OPT_MENU_START_Y,
                    240,
                    OPT_MENU_HEIGHT
                );

                drawBackgroundImage(false);
            }
            else
            {
                // For the extra entry, both 29-pixel arrow strips and the bar area are restored
                // from /bks.
                graphics.setClip(
                    0,
                    OPT_MENU_START_Y,
                    29,
                    OPT_MENU_HEIGHT
                );

                drawSecondBackground(false);

                graphics.setClip(
                    240 - 29,
                    OPT_MENU_START_Y,
                    29,
                    OPT_MENU_HEIGHT
                );

                drawSecondBackground(false);
                setScrollClip(242, 177);
                drawSecondBackground(false);
            }
        }
  
        graphics.setClip( 0, 0, 240, 320 );
    
        if (menuIndex == MENU_COUNT)
        {
            if ( needsRedraw )
            {
                textSprite.palette = 0;
                textSprite.drawLines(
                    graphics,
                    getText(17),
                    120,
                    160,
                    Graphics.HCENTER | Graphics.VCENTER
                );
                needsRedraw = false;
            }

            // Frames 0 to 3 of each 8 draw the bar with text 9, and the next frames wipe it, so
            // the prompt blinks.
            if (frameCounter < 4)
            {
                textSprite.prepareText(getText(9));

                drawScrollbar(242, 36, showBar);
                textSprite.palette = 0;
                textSprite.drawLines(
                    graphics,
                    getText(9),
                    120,
                    245,
                    Graphics.HCENTER | Graphics.TOP
                );
            }
        }
        else
        {
            if(needsRedraw)
            {
                textSprite.palette = 0;

                // Texts 36 to 39 describe the game entries, rewrapped to 230.
                String fullText = getText(35 + menuIndex + 1).replace('\n', ' ');
                byte[] byteArray = fullText.getBytes();
                byteArray = textSprite.wrapText(byteArray, 230);
                // Convert back to String and draw.
                //
                fullText = new String(byteArray);
                textSprite.drawLines(graphics, fullText, 120, 265, Graphics.HCENTER | Graphics.VCENTER);
            }
            else 
            {
                // The game sprite shows from the frame after a full redraw; the bar with text 11
                // blinks over it.
                characterSprites[menuIndex].paintFrame(graphics, 0, 120, 140, 0, 0, 0);
                if ( frameCounter < 4 ) 
                {
                    textSprite.prepareText(getText(11));

                    int yPos = OPT_MENU_START_Y + 1;

                    setScrollClip(yPos, 36);
                    drawScrollbar(yPos, 36, showBar);

                    textSprite.palette = 0;
                    textSprite.drawLines(
                        graphics,
                        getText(11),
                        120,
                        yPos + 3,
                        Graphics.HCENTER | Graphics.TOP
                    );
                } 
            }
        }

        if ( state != STATE_CONTINUATION ) 
        {
            // Arrow offset |3 - frameCounter| + 2 gives 5, 4, 3, 2, 3, 4, 5, 6 across the 8
            // frames, so the arrows bob.
            int sliderPos = 3 - frameCounter;

            if ( sliderPos < 0 ) 
                sliderPos = -sliderPos;

            sliderPos += 2;
            graphics.setClip( 0, OPT_MENU_START_Y, 29, OPT_MENU_HEIGHT );

            arrowSprite.paintFrame (graphics, 0, sliderPos, 140, 0, 0, 0);

            graphics.setClip( 240 - 29, OPT_MENU_START_Y, 29, OPT_MENU_HEIGHT);
            arrowSprite.paintFrame (graphics, 1, (240 - 23) - sliderPos, 140, 0, 0, 0);

        }

        if ( state != STATE_SUBMENU ) 
        {
            graphics.setClip( 0, 0, 240, 320 );
            drawLeftSoftkey(getText(4));
            drawSoftkeyHint();
        }
        
        if ( needsRedraw )
        {
            needsRedraw = false;
        }
    }
    
    /**
     * Yes/no choice for a game entry: the first row starts the launch countdown, the second the
     * URL countdown. Up/down keys switch rows; code 7 goes back to the carousel.
     */
    private void updateOptionsToggle()
    {
        drawToggleMenu();

        if ((pressedKeys & 0x8000) != 0)
        {
            setState(STATE_OPTIONSMENU);
            yesNoIndex = 1;
        }
        else if ((pressedKeys & 0x14020) != 0)
        {
            if (yesNoIndex == 0)
                setState(STATE_COUNT_DOWN);
            else
                setState(15);
        }
        else if ((pressedKeys & 0x404) != 0 || (pressedKeys & 0x900) != 0)
        {
            needsRedraw = true;
            yesNoIndex ^= 1;
        }
    }
    
    /**
     * Text 28 is shown with its '#' replaced by the entry's number and the entry name on the next
     * line. "Play #" with 90 becomes "Play 90". Text 28 must hold a '#', since deleteCharAt at
     * index -1 would throw.
     */
    private void drawToggleMenu()
    {
        if (needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);

            drawBackground();

            logoSprite.paintFrame( graphics, 0, 120, 25, 0, 0, 0);

            textSprite.palette = 0;
            drawLeftSoftkey(getText(4));
            drawRightSoftkey(getText(3));

            String text = getText(28);

            int valueIndex = text.indexOf("#");

            StringBuffer buffer = new StringBuffer(text);

            buffer.deleteCharAt(valueIndex).insert(valueIndex, sliderValues[menuIndex]);
            buffer.append("\n").append(getText(40 + menuIndex + 1));

            textSprite.drawLines( graphics, buffer.toString(), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }

        // Radios and row labels are drawn every frame so the highlight follows yesNoIndex without
        // a full redraw.
        radioSprite.paintFrame (graphics, yesNoIndex == 0 ? 1 : 0, OPT_TOGGLE_RADIO_X, OPT_TOGGLE_1ST_Y, 0, 0, 0);
        radioSprite.paintFrame (graphics, yesNoIndex == 1 ? 1 : 0, OPT_TOGGLE_RADIO_X, OPT_TOGGLE_2ND_Y, 0, 0, 0);

        textSprite.palette = 0;
        textSprite.drawText(graphics, getText(29), 120, OPT_TOGGLE_1ST_Y, 3);
        textSprite.drawText(graphics, getText(30), 120, OPT_TOGGLE_2ND_Y, 3);
    }
    
    /**
     * Launch countdown for game entry menuIndex. Each frame advances the bar and sleeps 500 ms.
     * The first frame releases the game sprites; once frameCounter passes 5, the start method for
     * that entry is called.
     */
    private void updateExitCountdown()
    {
        if (needsRedraw)
        {
            graphics.setClip(0, 0, 240, 320);
            drawBackground();
            needsRedraw = false;
        }

        // frameCounter goes 0, 1, ... 5, so the bar fills over six frames.
        drawProgressBar(frameCounter++, 6);

        textSprite.palette = 0;

        textSprite.drawLines(graphics, getText(33), 120, 40, Graphics.HCENTER | Graphics.TOP );

        if (frameCounter == 1)
        {
            characterSprites = null;
            System.gc();
        }

        if (frameCounter > 5)
        {
            GloftGLMH.lastGame = menuIndex;

            try
            {
                // Entries 0 to 3 select the four start methods; the toggle leads here only for
                // those entries.
                switch ( menuIndex + 1 ) 
                {
                    case 1:  midlet.startNsr();
                    break;
                    
                    case 2:  midlet.startBlb();
                    break;
                    
                    case 3:  midlet.startPopz();
                    break;
                    
                    case 4:  midlet.startSofd();
                    break;
                }
            }
            catch (Exception e)
            {
            }
        }
        else
        {
            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Continuation screen: loads any resources still missing, then shows text 31 with '#' replaced
     * by the entry name. Text 32 and a blinking prompt with text 13 follow. Confirm or
     * GloftGLMH.ready goes to the URL countdown; code 7 quits.
     */
    private void updateSplash()
    {
        if ( textSprite == null )
        {
            loadBackgroundSprite();
            loadLanguageData();
            loadMenuResources();
        }

        if ( logoSprite == null )
        {
            loadLogoSprite();
        }

        if ( sliderSprite == null )
        {
            loadGaugeSprite();
        }
        
        if ( GloftGLMH.ready )
        {
            setState(15);
            return;
        }

        if (needsRedraw)
        {
            frameCounter = 0;
            needsRedraw = false;
        }

        // The full picture is drawn only on the first of every 8 frames.
        if (frameCounter == 0)
        {
            graphics.setClip(0, 0, 240, 320);

            drawBackgroundNoClip();
            logoSprite.paintFrame(
                graphics,
                0,
                120,
                25,
                0,
                0,
                0
            );

            textSprite.palette = 0;
            textSprite.drawLines(
                graphics,
                getText(32),
                120,
                180,
                Graphics.HCENTER | Graphics.VCENTER
            );

            String text = getText(31);
            int selectionIndex = text.indexOf('#');

            StringBuffer buffer = new StringBuffer(text);

            buffer.deleteCharAt(selectionIndex).insert(
                selectionIndex,
                getText(40 + menuIndex + 1)
            );

            textSprite.drawLines(
                graphics,
                buffer.toString(),
                120,
                140,
                Graphics.HCENTER | Graphics.VCENTER
            );

            drawLeftSoftkey(getText(5));
            drawRightSoftkey(getText(6));
        }

        textSprite.prepareText(getText(13));

        // Bar height is 1.5 lines, truncated: a line height of 14 gives 21.
        int scrollHeight = (int)(
            (SpriteSheet.lineHeight * 1.5)
        );

        // Frame 1 wipes the bar and frame 4 draws it again, so the prompt blinks.
        if (frameCounter == 1)
        {
            setScrollClip(223, scrollHeight + 1);
            drawBackgroundNoClip();
        }

        if (frameCounter == 4)
        {
            setScrollClip(223, scrollHeight);
            drawScrollbar(
                223,
                scrollHeight,
                showBar
            );

            textSprite.palette = 0;
            textSprite.drawLines(
                graphics,
                getText(13),
                120,
                228,
                Graphics.HCENTER | Graphics.TOP
            );
        }

        frameCounter++;
        frameCounter &= 7;

        if ((pressedKeys & 0x8000) != 0)
        {
            exitRequested = true;
            finished = true;
        }
        else if ((pressedKeys & 0x14020) != 0)
        {
            setState(15);
        }
    }

    /**
     * URL countdown. frameCounter rises by 2 per frame, so the bar shows 0, 2, 4 and 6 of 6 over
     * four frames with three 500 ms sleeps. Then menuIndex becomes pendingAction and the frame
     * loop ends, so run opens the URL and quits.
     */
    private void updateQuitCountdown()
    {
        if (needsRedraw)
        {
            frameCounter = 0;
            needsRedraw = false;
            graphics.setClip(0, 0, 240, 320);
            drawBackground();
        }

        drawProgressBar(frameCounter++, 6);

        if (frameCounter > 5)
        {
            pendingAction = menuIndex;
            exitRequested = true;
        }
        else
        {
            frameCounter++;

            try
            {
                Thread.sleep(500);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reloads the logo from record 0 of /d1 every time it is called, with no null check.
     */
    private void loadLogoSprite()
    {
        loadDataFile("/d1", true);
        logoSprite = new SpriteSheet();
        logoSprite.loadFrames(readRecord(0, false), 0);
        closeDataStream();
    }

    /**
     * The menu box sprite, record 3 of /d2, loaded only if not already present.
     */
    private void loadFrameSprite()
    {
        if (checkSprite == null)
        {
            loadDataFile("/d2", true);
            checkSprite = new SpriteSheet();
            checkSprite.loadFrames(readRecord(3, false), 0);
            closeDataStream();
        }
    }

    /**
     * The slider sprite, record 4 of /d2, loaded only once.
     */
    private void loadGaugeSprite()
    {
        if (sliderSprite == null)
        {
            loadDataFile("/d2", true);
            sliderSprite = new SpriteSheet();
            sliderSprite.loadFrames(readRecord(4, false), 0);
            closeDataStream();
        }
    }
    
    /**
     * Softkey backing, record 3 of /d1; like the other loaders it reads the whole file and closes
     * it.
     */
    private void loadBackgroundSprite()
    {
        if(backgroundSprite == null)
        {
            loadDataFile("/d1",true);
            backgroundSprite = new SpriteSheet();
            backgroundSprite.loadFrames(readRecord(3, false), 0);
            closeDataStream();
        }
    }
}

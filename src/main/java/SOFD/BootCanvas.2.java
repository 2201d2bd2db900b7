package SOFD;

import SellaNia.Countdown;
import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

// Main game canvas: screen flow, HUD and panel drawing, and the frame loop.
final class BootCanvas extends Canvas implements Runnable, GameListener {
    static Sprite font;

    public static Sprite[] sprites;

    private static Image backgroundImage;
    public static Graphics bufferGfx;

    // the run loop waits for this to turn true after each repaint
    public static boolean fastMode;

    static int frameTicks;
    static int frameCost;

    public static int cameraX2 = -100;

    public static final int[] barColors = {0xFF00FF00, 0xFF00AA00, 0xFF07DEFF, 0xFF0043CA};

    /**
     * Three groups of 10 values, one per i2 pass in drawBarMenu.
     */
    public static int[] barLines = {73, 120, 120, 73, 167, 120, 120, 167, 73, 120, 74, 120, 120, 74, 166, 120, 120, 166, 74, 120, 75, 120, 120, 75, 165, 120, 120, 165, 75, 120};
    /**
     * Four x,y positions for the piece slots.
     */
    public static int[] barSlots = {64, 120, 120, 64, 176, 120, 120, 176};

    public static int hudOffsetY = -41;
    public static int fx;
    public static int animSpeed = 5;
    public static int clock = 60;
    public static int maxTime = 60;
    public static int clockPieces = 0;
    public static int health = 60;
    public static int maxHealth = 60;
    public static int healthPieces = 0;
    public static int ammo = 0;
    public static long useTimer = 0L;
    private static int barMenuTicks;
    private static boolean barUpgraded;
    private static int curtainFrame = 0;
    private static int curtainState = 0;
    private static int curtainOffset = 5;
    public static int screen;
    public static int previousScreen;
    public static int animTick;
    public static long frameWorkTime;
    public static long frameStart;
    public static long lastFrameStart;

    public static int elapsed;
    public static boolean paused;
    static int transitionFrame = -1;
    static int transitionX;
    static int transitionY;
    public static int ringX;
    public static int ringY;
    public static int ringRadius;
    static final int[] wipeColors;
    static final int[] wipeEdgeColors;
    public static int cursor;
    static final int[] ringColors;
    public static int cameraX;
    public static int cameraY;
    public static int cameraLimitX;
    public static int cameraLimitY;
    public static boolean settingFlag;
    public static int menuValue;
    public static final int[] tableValues;
    private static Image backgroundImage5;
    public static int language;
    public static int savedUnit;
    private static boolean unitSelectOpened;
    public static int levelIndex;
    public static boolean overlayScreen;
    private static int shakeOffset;
    public static int scrollX;
    public static int jumpHeight;
    public static boolean fastMode2;
    public static String message;
    public static String messageTitle;
    public static int footerY;
    public static int panelStartX;
    public static int panelStartY;
    public static int footerHeight;
    public static int currentUnit;
    public static int hasIcon;
    public static int textScroll;
    public static int textRemaining;
    public static Actor[] actors;
    private static Image overlayImage;
    private static Graphics overlayGfx;
    public static Actor player;
    private static boolean returnToMenu;
    private static String[][] texts;
    private static int currentMenu;
    public static int bonusKind;
    public static boolean wipeActive;
    public static int wipeTarget;
    public static int wipeStep;
    public static boolean barMenuDone;
    public static int progressTimer;
    public static int menuCursor;
    public static int menuScroll;
    public static int progressRank;
    public static final int[] rankThresholds;
    public static int progressLevel;
    private static int scrollStart;
    private static Player musicPlayer;
    private static int currentSound;
    private static int resumeSound;
    private static int resumeDelay;

    private static void drawTimerHud() {
        sprites[33].draw(bufferGfx, 0, 0, hudOffsetY, 0, 0, 0);
        setDrawColor(0xf0b040);
        // Bar widths are one pixel per unit, so the 120 cap on maxTime and maxHealth limits them
        // to 120 px from x = 65.
        drawRect(51, 8 + hudOffsetY, 14 + (maxTime * 60 / 60), 8);
        setDrawColor(0x000000);
        fillRect(65, 9 + hudOffsetY, maxTime * 60 / 60, 7);
        drawProgressBar2(0x189818, 0x00f800, 65, 10 + hudOffsetY, 5, clock);
        setDrawColor(0x803800);
        drawRect(65, 17 + hudOffsetY, maxTime * 60 / 60, 1);
        setDrawColor(0xf0b040);
        drawRect(51, 18 + hudOffsetY, 14 + (maxHealth * 60 / 60), 8);
        setDrawColor(0x000000);
        fillRect(65, 19 + hudOffsetY, maxHealth * 60 / 60, 7);
        setDrawColor(0x2088a0);
        fillRect(65, 20 + hudOffsetY, health * 60 / 60, 5);
        setDrawColor(0x38d8f0);
        fillRect(66, 21 + hudOffsetY, (health * 60 / 60) - 2, 3);
        drawProgressBar2(0x2088a0, 0x38d8f0, 65, 20 + hudOffsetY, 5, health);
        sprites[33].draw(bufferGfx, 1, 0, 0 + hudOffsetY, 0, 0, 0);
        drawNumber(ammo, 67, 29 + hudOffsetY, true);
        sprites[33].draw(bufferGfx, 20 + Actor.unit, -1, hudOffsetY, 0, 0, 0);
        // useTimer drains by frameCost per frame, and keys are cleared on the frame it runs out.
        // While it runs, an icon blinks 70 px above the player, switching every two ticks.
        if (useTimer > 0) {
            useTimer -= frameCost;
            if (useTimer <= 0) {
                clearKeys();
            }
            sprites[33].draw(bufferGfx, 4, (animTick % 4 < 2)
                    ? 0 : 1, player.posX - cameraX, player.posY - cameraY - 70, 0, 0, 0);
        }
    }

    private static void drawFooterButtons() {
        if (Actor.mode == 2) {
            sprites[16].draw(bufferGfx, 13, (animTick % 4) >> 1, 170, 250, 1, 0, 0);
        }
        if (Actor.mode != 2 && barMenuDone) {
            sprites[33].draw(bufferGfx, 35, 10, 307, 0, 0, 0);
        }
        sprites[33].draw(bufferGfx, 36, 230, 307, 0, 0, 0);
        if (hasAffordableUpgrade() || Actor.mode == 2) {
            // animTick % 8 gives 0 to 7 rings, so the stack grows and restarts every eight ticks.
            drawRings(animTick % 8, 220, 297, 20, 20);
        }
    }

    private static void drawBarMenu(int i) {
        paintWorld();
        setDrawColor(0xdd000000);
        setClipRect(19, 30, 202, 252);
        fillRect(19, 30, 202, 252);
        sprites[33].draw(bufferGfx, 25, 119, 166, 0, 0, 0);
        setDrawColor(0xef7204);
        drawLine(20, 50, 20, 262);
        drawLine(219, 31, 219, 262);
        //update
        int t = i == 0 ? clockPieces : healthPieces;
        // After an upgrade the pieces are already reset to 0, so t is forced to 4 to keep all four
        // slots filled while the menu stays open.
        if (barUpgraded) {
            t = 4;
        }
        barMenuTicks++;
        // The reward is applied once, on the fifth tick. i is 0 for the clock bar and 1 for the
        // health bar.
        if (!barUpgraded && barMenuTicks == 5) {
            if (i == 0) {
                // Four pieces raise the maximum by 10 (capped at 120) and refill the bar. Fewer
                // pieces only add 10, up to the current maximum.
                if (t == 4) {
                    clockPieces = 0;
                    maxTime += 10;
                    if (maxTime > 120) {
                        maxTime = 120;
                    }
                    clock = maxTime;
                    barUpgraded = true;
                } else {
                    clock += 10;
                    if (clock > maxTime) {
                        clock = maxTime;
                    }
                }
            } else if (i == 1) {
                if (t == 4) {
                    healthPieces = 0;
                    maxHealth += 10;
                    if (maxHealth > 120) {
                        maxHealth = 120;
                    }
                    health = maxHealth;
                    barUpgraded = true;
                } else {
                    // The partial health refill needs Actor.hasFourthUnit; the clamp runs either
                    // way.
                    if (Actor.hasFourthUnit) {
                        health += 10;
                    }
                    if (health > maxHealth) {
                        health = maxHealth;
                    }
                }
            }
        }
        for (int i2 = -1; i2 <= 1; i2++) {
            // Indices 0 and 1 hold the clock colours, 2 and 3 the health colours. The middle pass
            // (i2 == 0) uses the first of each pair.
            setDrawColor(barColors[(i2 == 0 ? 0 : 1) + (i * 2)]);
            drawArcShape(55 + i2, 55 + i2, (65 - i2) << 1, (65 - i2) << 1, 0, 360);
            drawRect(74 + i2, 74 + i2, (46 - i2) << 1, (46 - i2) << 1);
            drawArcShape(74 + i2, 74 + i2, (46 - i2) << 1, (46 - i2) << 1, 0, 360);
            for (int j2 = 0; j2 < 4; j2++) {
                // Each pass reads its own 10 barLines entries, starting at (i2 + 1) * 10. These
                // are five x,y points whose last repeats the first, so four lines close the
                // outline.
                drawLine(barLines[j2 * 2 + ((i2 + 1) * 10)], barLines[j2 * 2 + 1 + ((i2 + 1) * 10)], barLines[j2 * 2 + 2 + ((i2 + 1) * 10)], barLines[j2 * 2 + 3 + ((i2 + 1) * 10)]);
                sprites[33].draw(bufferGfx, 50, barSlots[j2 * 2], barSlots[j2 * 2 + 1], 0, 0, 0);
                if (j2 < t) {
                    sprites[31].anchor = 0;
                    sprites[31].draw(bufferGfx, i == 0 ? 1 : 3, 0, barSlots[j2 * 2], barSlots[j2 * 2 + 1], 0, 0, 0);
                }
            }
        }
        String s;
        font.anchor = 5;

        if (t < 4) {

            // '#' becomes the digit for the pieces still missing: char 52 is '4', so t = 1 gives
            // '3'.
            s = getText(language, 63 + i).replace('#', (char) (52 - t));

        } else {
            s = getText(language, 65 + i);
        }

        font.drawString(bufferGfx, s, 120,
                195, 17, 180, 0, -1);

        // Input waits until tick 11, so the menu cannot close before the reward on tick 5 has been
        // applied.
        if (barMenuTicks > 10) {
            if (animTick % 10 < 5) {
                font.drawString(bufferGfx, getText(language, 12),
                        120, 262, 17,
                        180, 0, -1);
            }
            // Leaving resets barUpgraded for the next visit and sets barMenuDone, which
            // drawFooterButtons checks.
            if (anyKeyPressed()) {
                screen = 8;
                barUpgraded = false;
                barMenuDone = true;

                playCurrentSound();
            }
        }
    }

    protected final void hideNotify() {
        Countdown.resume();
        // Only a sound that was actually playing is remembered; showNotify schedules its restart.
        if (currentSound >= 0) {
            if (musicPlayer != null) {

                if (musicPlayer.getState() == Player.STARTED) {

                    resumeSound = currentSound;
                }

            }
        }
        stopSound();

        paused = true;
    }

    protected final void showNotify() {
        Countdown.pause();
        paused = false;
        // Screens 0, 1, 9 and 15 keep their animation tick across the interruption; all others
        // restart it.
        if (screen != 0 && screen != 1 && screen != 9 && screen != 15) {
            animTick = 0;
        }
        // Returning to screen 8 without fastMode2 opens screen 14 instead, which stops sound, so
        // no delayed restart is scheduled there.
        if (screen == 8) {
            if (!fastMode2) {

                bonusKind = 0;
                changeScreen(14);
            }
        }
        if (resumeSound >= 0) {
            if (screen != 14) {
                resumeDelay = 3;
            }

        }

        clearKeys();
    }

    private static void drawCurtain() {
        paintWorld();
        paintPanel(0, 0, 240, 320);
        showMessage("", getText(language, 19));
        setClipRect(0, 5, 240, 285);
        // States: 0 starts, 1 slides the halves toward each other, 2 shakes them, and 3 holds them
        // closed and waits for a key.
        if (curtainState == 0) {
            curtainState = 1;
        } else if (curtainState == 2) {
            // State 3 is set when the counter reaches zero, but that frame still draws with z = 0
            // and leaves curtainFrame at -1. From 15 down, z runs 7, -7, 6, -6 and so on to 0.
            if (curtainFrame == 0) {
                curtainState = 3;
            }
            // shake around the middle while the counter runs down
            int z = curtainFrame / 2;
            if (curtainFrame % 2 == 0) {
                z = -z;
            }
            sprites[37].draw(bufferGfx, 5, 120, 160 + z, 0, 0, 0);
            sprites[37].draw(bufferGfx, 6, 120, 160 + z, 0, 0, 0);
            curtainFrame--;
        } else if (curtainState == 1) {
            sprites[37].draw(bufferGfx, 5, 120, 0 + curtainOffset, 0, 0, 0);
            sprites[37].draw(bufferGfx, 6, 120, 320 - curtainOffset, 0, 0, 0);
            curtainFrame++;
            if (0 + curtainOffset >= 160) {
                curtainFrame = 15;
                curtainState = 2;
            } else {
                // The step grows by 5 each frame, so the offsets run 5, 10, 20, 35, 55, 80, 110,
                // 145, 185. The halves are drawn at 185 once before the shake starts with
                // curtainFrame at 15.
                curtainOffset += curtainFrame * 5;
            }
        } else {
            sprites[37].draw(bufferGfx, 5, 120, 160, 0, 0, 0);
            sprites[37].draw(bufferGfx, 6, 120, 160, 0, 0, 0);
        }
        if (isKeyPressed(327712)) {
            // The key counts only once the curtain is closed. The reset lets the next call start
            // the slide again.
            if (curtainState == 3) {
                curtainFrame = 0;
                curtainState = 0;
                curtainOffset = 5;
                if (selectFirstAffordable()) {

                    changeScreen(31);
                    unitSelectOpened = true;

                } else {

                    resetAfterGame();
                }
            }
        }
    }

    private static void updateLevelProgress(boolean cleared) {
        progressLevel = levelIndex + (cleared ? 1 : 0);
        // Reaching level 10 wraps progressLevel to 0 and fixes the rank at 10.
        if ((levelIndex + (cleared ? 1 : 0)) == 10) {
            progressLevel = 0;
            progressRank = 10;
            return;
        }
        // progressRank indexes rankThresholds from 10, so it must be at least 9 here. The loop
        // stops only at a threshold above progressLevel.
        while (rankThresholds[progressRank - 10 + 1] <= progressLevel) {
            progressRank++;
        }
    }

    public static void changeScreen(int scr) {
        if (scr == 9) {
            stopSound();
            shakeOffset = (levelIndex == 0) ? 0 : randomRange(0, 7);
        } else if (scr == 12) {
            stopSound();

            playSoundOnce(-1);

        } else if (scr == 15) {
            stopSound();

            playSoundOnce(-1);
            jumpHeight = 1;
            scrollX = 160;
        } else if (scr == 8) {
            if (screen == 9) {
                // On levels 0, 4 and 9, music resumes from screen 9 only when returnToMenu is set;
                // the flag is cleared either way.
                if ((levelIndex == 4 || levelIndex == 9) || levelIndex == 0) {
                    if (returnToMenu) {
                        playCurrentSound();
                    }
                } else {
                    playCurrentSound();
                }

                returnToMenu = false;
            }
        }
        if (scr == 20) {
            progressLevel = 0;
            progressTimer = 0;
            scrollStart = 240;
            progressRank = 11;
            ringRadius = 12;
        }
        if (scr == 19 || scr == 20) {
            currentMenu = 0;
            menuCursor = 2;
            menuScroll = 0;
            ringRadius = 12;
            initBackBuffer();
        }
        if (scr == 6) {
            stopSound();
            scrollStart = 280;
            String s = getText(language, 31);
            playSoundOnce(7);
            String app = ((MIDlet) AppContext.midlet).getAppProperty("MIDlet-Version");
            // A missing MIDlet-Version property shows as 0.0.0.
            if (app == null) {
                app = "0.0.0";
            }
            // put the MIDlet version into the credits text
            int i = s.indexOf("X.X.X");
            if (i != -1) {
                // Replaces the five-character placeholder; text without X.X.X is left unchanged.
                texts[language][30] = s.substring(0, i) + " " + app + s.substring(i + 5);
            }
            menuCursor = 0;
        }
        if (scr == 2) {
            currentMenu = 0;
            bonusKind = 1;

            switch (screen) {
                case 2:
                    bonusKind = 1;

                    break;
                case 3:
                case 5:
                case 6:
                case 7:
                case 18:
                case 19:
                case 20:
                case 30:
                    break;

                default:
                    stopSound();
                    break;
            }
            // Menu music starts unless coming from 5, 6, 18 or 19, though 19 reached from 2 still
            // starts it. Coming from 6 stops the sound instead.
            if (!(screen == 5 || screen == 6 || screen == 18 || screen == 19)
                    || (screen == 19 && previousScreen == 2)) {
                startSound(0, 1);
            } else if (screen == 6) {
                stopSound();
            }
        }
        if (scr == 14) {
            currentMenu = 1;
            bonusKind = 0;
        }
        if (scr == 14 || scr == 7) {
            stopSound();
        }
        if (scr == 9) {
            backgroundImage = null;
        }
        overlayScreen = false;
        // overlayScreen is true only for screens 12, 13, 14, 15, 31 and 32.
        if ((scr == 13) || (scr == 12) || (scr == 14) || scr == 31 || scr == 15 || scr == 32) {
            overlayScreen = true;
        }

        if (scr == 8) {
            if (screen == 14 || screen == 12) {
                playCurrentSound();
            }
        }
        if (scr == 31) {
            savedUnit = Actor.unit;
        }
        animTick = 0;
        // Both assignments come last so every check above still sees the screen being left in
        // screen; moving them up would change which sound and setup branches run.
        previousScreen = screen;
        screen = scr;
        clearKeys();
    }

    public final void run() {
        while (screen != 11) {
            frameStart = System.currentTimeMillis();
            elapsed = (int) (frameStart - lastFrameStart);
            // Caps the measured gap at 700 ms so one stalled frame cannot feed a huge step into
            // elapsed.
            if (elapsed > 700) {
                elapsed = 700;
            }
            lastFrameStart = frameStart;

            if (!paused) {
                // Delayed sound restarts only outside screens 14 and 8 (or on 8 while fastMode2 is
                // set), and not on screen 5 reached from 14.
                if ((screen != 14 && screen != 8) || (screen == 8 && fastMode2)) {
                    if (screen != 5 || previousScreen != 14) {
                        // resumeDelay drops by one each frame. On the frame it reaches zero the
                        // sound plays once, and the loop test then decrements it again to -1,
                        // which the > 0 check skips from then on.
                        if (resumeDelay > 0) {
                            // restart the interrupted sound once the delay runs out
                            while (--resumeDelay == 0) {
                                playSoundOnce(resumeSound);
                            }
                        }
                    }
                }

                fastMode = false;
                repaint();
                while (!fastMode) {
                    try {

                        Thread.sleep(10L);
                    } catch (Exception ignored) {
                    }
                }

            }
            // Clamping frameStart to the current time keeps frameWorkTime from going negative if
            // the clock steps back.
            frameStart = Math.min(frameStart, System.currentTimeMillis());
            frameWorkTime = System.currentTimeMillis() - frameStart;
            boolean busy = hasPendingActions();

            try {
                // Pads each frame to 35 ms, or 46 ms while actions are pending. For example, 20 ms
                // of work at the 35 ms target sleeps 15 ms, and an overrun still sleeps 1 ms.
                Thread.sleep(Math.max(1L, (busy ? 46 : 35) - frameWorkTime));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        AppContext.canvas.shutdown();
    }


    public static void resume() {
        Countdown.pause();

        if (paused) {
            paused = false;
        }
    }

    public static void pause() {
        Countdown.resume();
        paused = true;
    }

    private static void applyClip(int x, int y, int w, int h) {
        bufferGfx.setClip(x, y, w, h);
    }

    public static void setClipRect(int x, int y, int w, int h) {
        bufferGfx.setClip(x, y, w, h);
    }

    private static void setDrawColor(int c) {
        bufferGfx.setColor(c);
    }

    public static void fillRect(int x, int y, int w, int h) {
        bufferGfx.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h) {
        bufferGfx.drawRect(x, y, w, h);
    }

    public static void drawLine(int x1, int y1, int x2, int y2) {
        bufferGfx.drawLine(x1, y1, x2, y2);
    }

    public static void drawImage(Image img, int x, int y, int a) {
        bufferGfx.drawImage(img, x, y, a);
    }

    public static void fillArcShape(int x, int y, int w, int h, int s, int e) {
        bufferGfx.fillArc(x, y, w, h, s, e);
    }

    public static void drawArcShape(int x, int y, int w, int h, int s, int e) {
        bufferGfx.drawArc(x, y, w, h, s, e);
    }

    private static void updateIntro2() {
        if (message != null) {
            drawTitleBanner(0);

            transitionFrame++;
            // In mode 2 this key skips the rest: it clears the message, ends the level and opens
            // unit selection.
            if (Actor.mode == 2) {
                if (isKeyPressed(131072)) {
                    Actor.mode = 0;
                    message = null;
                    endLevel();
                    changeScreen(31);
                    return;
                }
            }
        } else {
            // Moving from mode 1 to mode 2 makes the follow-up animation start only once.
            endLevel();
            if (Actor.mode == 1) {
                Actor.startAnimation(language, 60, true);
                Actor.mode = 2;

            }
        }
    }

    private static void drawScreenWipe(int transitionTypePrimary, boolean closing, int extraFrames) {
        setDrawColor(0x88000000);
        fillRect(0, 0, 240, 320);
        int centerX = transitionX - cameraX + 0;
        int baseY = transitionY - cameraY + 0;
        // An opening wipe stands still while fastMode2 is set; a closing wipe always advances.
        if (closing || !fastMode2) {
            transitionFrame++;
        }
        // Phases by transitionFrame: up to 8 the columns grow, up to 32 + extraFrames they pulse,
        // up to 56 + 2 * extraFrames they narrow, up to 64 + 2 * extraFrames a 2 px line remains,
        // and after that the wipe finishes.
        if (transitionFrame <= 8) {
            // the columns grow up from the base point
            int height = ((baseY << 8) / 8) * transitionFrame >> 8;
            setDrawColor(wipeColors[transitionTypePrimary]);
            // The height is baseY * transitionFrame / 8 in 8.8 fixed point; baseY 160 at frame 4
            // gives 80.
            fillRect(centerX - 15, baseY - height, 30, height);
            setDrawColor(wipeEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - 16, baseY - height, 16, height);
            fillRect(centerX + 15, baseY - height, 16, height);
        } else if (transitionFrame <= 32 + extraFrames) {
            // the columns pulse while the wipe holds
            int phase = (transitionFrame - 8 + extraFrames - 1) % 8;
            // Folds 0..7 into 0, 1, 2, 3, 3, 2, 1, 0.
            if (phase > 3) {
                phase = 7 - phase;
            }
            int shrink = (3840 * phase / 24) >> 8;
            int edgeShrink = (2048 * phase / 24) >> 8;
            setDrawColor(wipeColors[transitionTypePrimary]);
            fillRect(centerX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
            setDrawColor(wipeEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
            fillRect(centerX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
        } else if (transitionFrame <= 56 + (extraFrames * 2)) {
            int step = transitionFrame - 32 - 1 + extraFrames * 2;
            // Step 23 gives shrink 14 and edgeShrink 7, leaving a 2 px core and 2 px edges.
            int shrink = (3840 * step / 24) >> 8;
            int edgeShrink = (2048 * step / 24) >> 8;
            setDrawColor(wipeColors[transitionTypePrimary]);
            fillRect(centerX - 15 + shrink, 0, (15 - shrink) * 2, baseY);
            setDrawColor(wipeEdgeColors[transitionTypePrimary]);
            fillRect(centerX - 15 - (8 - edgeShrink) * 2 + shrink, 0, (8 - edgeShrink) * 2, baseY);
            fillRect(centerX + 15 - shrink, 0, (8 - edgeShrink) * 2, baseY);
        } else if (transitionFrame <= 64 + (extraFrames * 2)) {
            int height = (transitionFrame - 56 + extraFrames * 2) * ((baseY << 8) / 8) >> 8;
            setDrawColor(wipeColors[transitionTypePrimary]);
            fillRect(centerX - 1, 0, 2, baseY - height);
        } else {
            playCurrentSound();
            // Closing with a message pending clears fastMode2 and the player's 0x1000 flag before
            // startLevel(14). Closing without one ends the level, and an opening wipe only resets
            // the wipe state.
            if (closing) {
                if (message != null) {
                    fastMode2 = false;
                    player.flags &= ~0x1000;
                    startLevel(14);
                } else {
                    endLevel();
                }
            } else {
                wipeActive = false;
                wipeTarget = -1;
                wipeStep = 0;
            }
        }
    }

    private static void drawPanel(int x, int y, int w, int h) {
        setDrawColor(0xdd000000);
        fillRect(x, y, w, h);
        setDrawColor(0xef9340);
        drawRect(x + 1, y, w - 3, h);
        setDrawColor(0x954002);
        drawLine(x, y + 1, x + w - 1, y + 1);
        setDrawColor(0x400802);
        drawLine(x, y + 3, x + w - 1, y + 3);

    }

    private static void drawTitleBanner(int i) {
        int step = transitionFrame - i;
        // Up to step 8 the panel grows around (120, 160); step 8 gives 240 x 32 at the top left
        // before the full 240 x 70 banner appears.
        if (step <= 8) {
            drawPanel(120 - (15 * step), 160 - (20 * step), (15 * step) * 2, 4 * step);
        } else {
            drawPanel(0 + 0, 0 + 0, 240, 70);
            sprites[33].draw(bufferGfx, 23, 0 + 0, 0 + 0, 0, 0, 0);
            sprites[33].draw(bufferGfx, 23, 0 + 0 + (240), 0 + 0, 1, 0, 0);
            sprites[33].draw(bufferGfx, 24, 0 + 0 + (40 - 1), 0 + 0, 0, 0, 0);
            sprites[33].draw(bufferGfx, 24, 0 + 0 + (240 - 40 + 1), 0 + 0, 1, 0, 0);

            font.anchor = 5;
            font.drawString(bufferGfx, message, 0 + (240 / 16),
                    0 + 10, 20, 180,
                    textScroll, 3);

            sprites[33].draw(bufferGfx, 6, (animTick % 6) >> 1, 232, 0 + 0 + (240 / 4) - 5, 0, 0, 0);
            if (isKeyPressed(327712)) {
                // Each press scrolls three lines. When three or fewer remain the message closes,
                // except in mode 2, where updateIntro2 handles its own skip key.
                if (textRemaining > 3) {
                    textRemaining -= 3;
                    textScroll += 3;
                } else if (Actor.mode != 2) {
                    message = null;
                    clearKeys();
                }
            }
        }
        if (Actor.mode != 2) {
            showMessage("", getText(language, 19));
        }
    }

    private static void drawResultPanel() {
        int i = cursor; //frame
        applyClip(0, 0, 240, 320);
        // Frames 0 to 4 move the panel from (panelStartX, panelStartY) toward (120, 35), growing
        // it by 48 x 14 px per frame. The full 240 x 70 panel follows from frame 5.
        if (i <= 4) {
            // the panel grows from its start point into place
            int cx = panelStartX + ((120 - panelStartX)) * i / 5;
            int cy = panelStartY + ((35 - panelStartY)) * i / 5;
            int gx = 24 * i;
            int gy = 7 * i;
            drawPanel(cx - gx,
                    cy - (gy),
                    gx * 2, gy * 2);
        } else {
            // Units 0 to 2 get an icon. With hasIcon 0 it sits on the left and pushes the text to
            // x = 55; otherwise it sits at the right edge. Either way the text narrows to 175 px.
            boolean gear = (currentUnit != -1) && currentUnit <= 2;
            drawPanel(0, 0, 240, 70);
            sprites[33].draw(bufferGfx, 24, 0, 0, 0, 0, 0);
            sprites[33].draw(bufferGfx, 23, 0 + 240, 0 + 3, 1, 0, 0);
            sprites[33].draw(bufferGfx, 24, 0 + 240, 0, 1, 0, 0);

            if (hasIcon == 0) {
                if (gear) {
                    sprites[42].draw(bufferGfx, currentUnit, 3, 10, 0, 0, 0);
                }

                font.drawString(bufferGfx, messageTitle, (gear) ? 55 : 5, 10 + 0, 20);
                font.anchor = 5;

                font.drawString(bufferGfx, message, (gear) ? 55 : 5, 23 + 0, 20, (gear) ? 175 : 180, textScroll, 2);
            } else {
                if (gear) {
                    sprites[42].draw(bufferGfx, currentUnit, 240 - 3, 10, 1, 0, 0);
                }
                font.drawString(bufferGfx, messageTitle, 5, 10 + 0, 20);
                font.anchor = 5;
                font.drawString(bufferGfx, message, 5, 23 + 0, 20, (gear) ? 175 : 180, textScroll, 2);
            }

            sprites[33].draw(bufferGfx, 6, (animTick % 6) >> 1, 0 + (hasIcon == 0 ? 230 : 190), 0 + (240 / 4) - 5, 0, 0, 0);

        }
        cursor++;
        // On screen 14 the panel ignores keys. Elsewhere each press scrolls two lines, and the
        // last press closes the message and ends the level.
        if (screen != 14) {
            if (isKeyPressed(327712)) {
                if (textRemaining > 2) {
                    textRemaining -= 2;
                    textScroll += 2;
                } else {
                    message = null;
                    endLevel();
                    clearKeys();
                }
            }
        }
    }

    public static void drawFooter() {
        int trueFooterH = footerHeight;
        // The footer sits 2 px above the bottom edge, so footerHeight 40 puts it at y = 278.
        int y = 320 - (trueFooterH) - 2;


        drawPanel(0, y, 240, trueFooterH);

        sprites[33].draw(bufferGfx, 23, 0 + 0, 0 + y, 0, 0, 0);
        sprites[33].draw(bufferGfx, 23, 0 + 0 + (240), 0 + y, 1, 0, 0);
        sprites[33].draw(bufferGfx, 24, 0 + 0 + (40 - 1), 0 + y, 0, 0, 0);
        sprites[33].draw(bufferGfx, 24, 0 + 0 + (240 - 40 + 1), 0 + y, 1, 0, 0);

        font.anchor = 5;
        font.drawString(bufferGfx, message, 0 + (240 / 2),
                0 + footerY, 3, 180,
                0, -1);

    }

    static void drawRings(int n, int cx, int cy, int innerSize, int arcRange) {
        for (int i = 0; i < n; i++) {
            // Each ring is 1 px larger on every side than the last, and the colour changes every
            // two rings, so n = 7 reads ringColors[3].
            setDrawColor(ringColors[i >> 1]);
            drawArcShape(0 + cx - i, 0 + cy - i, innerSize + (2 * i), arcRange + 2 * i, 0, 360);
        }
    }

    private static void updateRingAnimation() {
        if (ringRadius < 240) {
            // Starting from 12, the ring is drawn at 42, 72, ..., 252, and the next call finishes
            // the move.
            ringRadius += 30;
            // the fill darkens as the ring grows
            int color = (60928 - 54 * ringRadius) << 16 & ~0xffffff;
            // Only bits 8 to 15 of the value reach the top byte: radius 42 gives 0xE5000000 and
            // radius 252 gives 0xB8000000.
            setDrawColor(color);
            fillArcShape(ringX - 0 - ringRadius, ringY - 0 - ringRadius, 0 + 2 * ringRadius, 0 + 2 * ringRadius, 0, 360);
            player.tick();
            // Twenty 2-degree sparks sit 18 degrees apart, starting at 9 degrees. They lie at a
            // third of the radius plus randomRange(0, sparkRadius >> 2).
            int sparkRadius = ringRadius / 3;
            for (int i = 0; i < 20; i++) {
                int x2 = sparkRadius + randomRange(0, sparkRadius >> 2);
                setDrawColor(0xffffdc42);
                fillArcShape(ringX - x2,
                        ringY - x2, x2 * 2, x2 * 2, 360 * i / 20 + 9,
                        2);
            }
        } else {
            player.finishMove();
        }
    }
}

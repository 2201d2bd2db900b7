package app.boot;

import SellaNia.Countdown;
import SellaNia.GameListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
    static Sprite titleFont;
    static Sprite bodyFont;
    static Sprite backgroundSprite = null;
    public static Sprite[] sprites;
    private static Image backgroundImage2;
    private static Graphics graphics;
    static int lineSpacing = 2;
    public static int cameraMode;
    public static int menuCursor2;
    public static int animFrame2;
    public static long startTime;
    public static long lastTime;
    public static boolean paused;
    public static int scrollX;
    public static int scrollY;
    public static int displayX;
    public static int displayY;
    public static int currentTextIndex;
    public static int cameraPos;
    public static int bannerOffset = -1024;
    public static int spawnCounter;
    public static int hitCounter;
    public static boolean busy;
    public static int flagSoundOn = 1;
    public static int flagSoundLooping = 2;
    public static int flagSoundOnce = 4;
    public static int fadeAmount;
    static int lastSelection = -1;
    static int menuIndex;
    static boolean isTransitioning;
    private static boolean confirmShown;
    private static Image iconImage;
    static int bonusCount = 0;
    /**
     * One entry per stage, 0 to 10. Type 4 stages use the cloud and enemy drawing above and a
     * different title animation.
     */
    static final int[] stageTypes = new int[] {
            0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3
    };
    public static int stage;
    public static int fxCounter;
    public static boolean debugMode;
    public static Entity[] clouds;
    /**
     * counters[2] holds elapsed milliseconds, and counters[3] is shown against Entity.totalCoins.
     */
    public static int[] counters = new int[5];
    private static final int[] baseScoreTable = new int[] {
            200, 300, 500
    };
    private static final int[] multiplierTable = new int[] {
            50, 100, 150
    };
    private static final int[] shortTimeBonus = new int[] {
            150, 200, 300
    };
    private static final int[] hpLevels = new int[] {
            100, 150, 200
    };
    private static final int[] longTimeBonus = new int[] {
            50, 100, 150
    };
    static int animIndex = -1;
    static int animFrame = 0;
    static int animTick = 0;
    static int bannerOffsetY = 0;

    public static int difficulty = 0;
    private static int levelIndex = 0;
    public static int selectedRow;
    public static boolean showingHelp;
    // menu id -> ids of the items shown in that menu
    private static int[][] levelTable = new int[][] {
            {1, 2, 5, 36, 7, 6, 8, 9, 10},
            {1, 14, 8, 10},
            {12},
            {4, 3, 5, 36, 7, 6, 8, 9, 10},
            {31, 32, 33},
            {26, 89, 82},
            {26, 89},
            {48, 49},
            {37, 38},
    };

    private static int[] sceneStack = new int[8];
    private static int[] menuStack = new int[8];
    private static int[] selectionStack = new int[8];
    private static int stackTop = -1;
    static boolean gameOver2 = false; 

    // resultMode: 0 = campaign, 1 and 2 = bonus modes with their own records
    static int resultMode = 0; 
    static boolean musicOn = true; 
    /**
     * Seconds per stage, compared against counters[2] / 1000.
     */
    static final int[] levelTimeLimits = new int[] {
            210, 240, 130, 320, 310, 300, 330, 210, 450, 300, 510
    };
    public static int coins;
    public static int bonusTimer;
    public static byte settingsByte = 52;
    public static int stageScore;
    public static int stageFlags;
    static byte[] slotFlags = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0
    };
    public static Entity player;
    public static int spawnIndex;
    public static Entity[] enemies;
    static Sprite backgroundSprite2;
    public static int alpha = 0;
    public static int beta = 0;
    public static int fieldWidth;
    private static int maxLevelWidth;
    private static String[][] stringTables = new String[16][];
    static String currentText;
    public static boolean unlockedAll = false;
    /**
     * Save layout as used here. Byte 2 is the music flag and byte 3 the last difficulty played.
     * Bytes 4 and 5 unlock difficulties 1 and 2. Bytes 6-8 hold the furthest stage, 9-11 the
     * current stage and 12-14 alpha, each per difficulty. Bytes 15-47 hold beta for 3x11 stages.
     * Shorts from 48 hold campaign scores and shorts from 114 bonus-mode scores. Bytes 136-146
     * hold coin flags, shorts from 147 best times and shorts from 169 coin totals. Shorts from 191
     * hold best coin counts, and shorts 257 and 259 hold the mode 2 records.
     */
    static byte[] saveData = new byte[512];
    static int saveLength;
    public static boolean effectsOn = true;
    public static boolean soundOn = true;
    public static int lastSoundId = -1;

    private static void drawClouds() {
        if (stageTypes[stage] == 4) {
            if (clouds == null) {
                clouds = new Entity[2];
                for (int idx = 0; idx < clouds.length; idx++) {
                    clouds[idx] = new Entity();
                    clouds[idx].sprite = getSprite(30);
                    clouds[idx].animSet = 43;
                    clouds[idx].setAnimation(0);
                    // The subtraction of a negative adds 130 per cloud. Cloud 0 starts about 260
                    // above the camera and cloud 1 about 130 above.
                    clouds[idx].posY = (cameraPos >> 8) + (-260 + randomRange(-6, 0) - -(260 * idx) / 2);
                    clouds[idx].posX = randomRange(0, fieldWidth);
                    clouds[idx].posZ = 260;
                }
            }
            graphics.setClip(0, 157, 240, 163);
            for (int idx = 0; idx < clouds.length; idx++) {
                // A cloud more than 48 below the camera line is recycled 260 above it.
                if (clouds[idx].posY > (cameraPos >> 8) - 48) {
                    clouds[idx].posY = (cameraPos >> 8) + (-260) + randomRange(-6, 0);
                    clouds[idx].posX = randomRange(0, fieldWidth / 2);
                    clouds[idx].posZ = 260;
                }
                clouds[idx].draw(scrollX, scrollY);
                // repeat narrow clouds across the screen width
                if (clouds[idx].width < 300) {
                    int baseX = clouds[idx].posX;
                    for (int step = 1; step < (300 / clouds[idx].width) + 1; step++) {
                        clouds[idx].posX = baseX + 240 * step;
                        clouds[idx].draw(scrollX, scrollY);
                        clouds[idx].posX = baseX + -240 * step;
                        clouds[idx].draw(scrollX, scrollY);
                    }
                    clouds[idx].posX = baseX;
                }
            }
        }
    }

    private static void updateEnemies() {
        if (stageTypes[stage] == 4) {
            if (enemies == null) {
                enemies = new Entity[20];
                // Enemies are stacked upward from the player with 24 to 72 between them. Each one
                // is placed either left of 0 or right of 288.
                int x = player.posY;
                for (int idx = 0; idx < enemies.length; idx++) {
                    x -= randomRange(24, 72);

                    enemies[idx] = new Entity();
                    enemies[idx].targetIndex = -1;
                    enemies[idx].state = 0;
                    enemies[idx].animSet = 41;
                    enemies[idx].sprite = getSprite(28);
                    enemies[idx].setAnimation(randomRange(6, 8));
                    enemies[idx].speed = 0;
                    if (randomRange(0, 2) == 0) {
                        enemies[idx].posX = randomRange(-144, 0);
                    } else {
                        enemies[idx].posX = randomRange(288, 432);
                    }

                    enemies[idx].posZ = 260;
                    enemies[idx].posY = x;

                    addSprite(enemies[idx]);
                }
            }
            // recycle the first enemy that has scrolled past, placing it above the previous one
            for (int idx = 0; idx < enemies.length; idx++) {
                if (enemies[idx].posY > (cameraPos >> 8) - 48) {
                    int prev = idx - 1;
                    if (prev < 0) {
                        prev = enemies.length - 1;
                    }

                    enemies[idx].setAnimation(randomRange(6, 8));
                    if (randomRange(0, 2) == 0) {
                        enemies[idx].posX = randomRange(-144, 0);
                    } else {
                        enemies[idx].posX = randomRange(288, 432);
                    }
                    enemies[idx].posY = enemies[prev].posY - randomRange(24, 72);
                    break;
                }
            }
        }
    }

    /**
     * index must be 0 to 4.
     */
    public static void incrementStat(int index) {
        counters[index]++;
    }

    private static void resetStats() {
        for (int idx = 0; idx < 5; idx++) {
            counters[idx] = 0;
        }
    }

    private static void updateResults() {
        // Records are written only on the first results frame, so they are stored once per visit.
        // Every later frame only draws.
        if (animFrame2 == 1) {
            resetGame();
            // Base plus both counters times the multiplier, plus a time bonus. On difficulty 0
            // with counters[0] = 10, counters[3] = 4 and 150 s, that is 200 + 500 + 200 + 150 =
            // 1050. The drawn total further down adds the same terms, so it matches once every row
            // is shown.
            int score = baseScoreTable[difficulty] + counters[0] * multiplierTable[difficulty]
                    + counters[3] * multiplierTable[difficulty];
            int secs = counters[2] / 1000;
            int timeBonus = 0;
            // Tiers are under 180 s, under 300 s and under 600 s. Ten minutes or more earns no
            // time bonus.
            if (secs < 180) {
                timeBonus = shortTimeBonus[difficulty];
            } else if (secs < 300) {
                timeBonus = hpLevels[difficulty];
            } else if (secs < 600) {
                timeBonus = longTimeBonus[difficulty];
            }
            score += timeBonus;

            int idx;
            if (resultMode == 2) {
                short savedSecs = 0;
                short savedCoins = 0;

                savedSecs = readShort(saveData, 257);
                savedCoins = readShort(saveData, 259);

                int secsValue = counters[2] / 1000;
                int coinsValue = counters[0];

                // Mode 2 keeps the highest time and highest coin count, the opposite of mode 1,
                // which keeps the lowest time.
                if (secsValue > savedSecs) {
                    writeShort(saveData, 257, (short) secsValue);
                }
                if (coinsValue > savedCoins) {
                    writeShort(saveData, 259, (short) coinsValue);
                }
            } else if (resultMode == 1) {
                idx = 114 + stage * 2;
                if (score > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) score);
                }
                int secsValue = counters[2] / 1000;
                // The time is capped at the stage limit before comparing. A stored 0 means no
                // record yet, so the first run is always kept and afterwards only a lower time
                // replaces it.
                if (secsValue > levelTimeLimits[stage]) {
                    secsValue = levelTimeLimits[stage];
                }

                idx = 147 + stage * 2;

                short bestSecs;
                bestSecs = readShort(saveData, idx);
                if ((bestSecs == 0) || secsValue < bestSecs) {
                    writeShort(saveData, idx, (short) secsValue);
                }
            } else {
                // One short per stage and 11 stages per difficulty gives 22 bytes per difficulty.
                // Difficulty 1, stage 3 is 48 + 22 + 6 = 76, and the table ends at 113, just
                // before the bonus table at 114.
                idx = 48 + difficulty * 11 * 2 + stage * 2;
                if (score > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) score);
                }

                writeShort(saveData, 169 + stage * 2, (short) Entity.totalCoins);
                idx = 191 + difficulty * 11 * 2 + stage * 2;
                int bestCoins;
                if ((bestCoins = counters[3]) > readShort(saveData, idx)) {
                    writeShort(saveData, idx, (short) bestCoins);
                }

                // 80% coin collection marks the stage in byte 136 + stage, and that flag is what
                // opens it in mode 1 stage select. Integer division means 8 of 10 gives 80 and
                // passes, while 7 of 9 gives 77 and fails.
                if ((bestCoins * 100 / Entity.totalCoins) >= 80) {
                    writeByte(saveData, 136 + stage, 1);
                }
                writeByte(saveData, 12 + difficulty, (byte) alpha);
                writeByte(saveData, 15 + difficulty * 11 + stage, (byte) beta);

                // The stage advances only after every per-stage record above is written under the
                // finished stage. Bytes 9 and 6 below then store the next stage to play.
                ++stage;

                writeByte(saveData, 3, difficulty);
                writeByte(saveData, 9 + difficulty, stage);
                if (readByte(saveData, 6 + difficulty) < stage) {
                    writeByte(saveData, 6 + difficulty, stage);
                }
                // Finishing all 11 stages on difficulty 0 sets byte 4 and on difficulty 1 sets
                // byte 5. These are the flags that unlock difficulties 1 and 2 in the menu.
                if (stage >= 11) {
                    if (difficulty == 0) {
                        writeByte(saveData, 4, 1);
                    } else if (difficulty == 1) {
                        writeByte(saveData, 5, 1);
                    } 
                }
                saveRecords(true);
            }
        }

        if (backgroundImage2 == null) {
            loadAssets(0);
        }
        graphics.drawImage(backgroundImage2, 0, 0, 0);
        fillPixelRect(graphics, 0, 0, 240, 320, 0xB0000000);
        backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        if (resultMode == 2) {
            titleFont.style = 0;
            int score = 0;
            int coinsTotal = counters[0];

            if (animFrame2 > 0) {
                titleFont.drawString(graphics, getString(0, 72), 15, 120, Graphics.LEFT | Graphics.VCENTER);
                titleFont.drawString(graphics, "" + coinsTotal, 225, 120, Graphics.RIGHT | Graphics.VCENTER);
                // Mode 2 shows coins x 50 plus seconds x 10. For 12 coins in 95 s that is 600 +
                // 950 = 1550.
                score = 0 + coinsTotal * multiplierTable[0];
            }

            if (animFrame2 > 10) {
                titleFont.drawString(graphics, getString(0, 75), 15, 140, Graphics.LEFT | Graphics.VCENTER);

                int secs = counters[2] / 1000;
                int timeTenths = secs * 10;
                // Formats m:ss with a leading zero on seconds, so 65 s shows as "1:05".
                String text = secs / 60 + ":";
                int rest = secs % 60;
                if (rest < 10) {
                    text += "0";
                }
                titleFont.drawString(graphics, text + rest, 226, 140, Graphics.RIGHT | Graphics.VCENTER);

                score += timeTenths;
            }

            titleFont.drawString(graphics, getString(0, 77), 15, 200, Graphics.LEFT | Graphics.VCENTER);
            titleFont.drawString(graphics, "" + formatNumber((long) score), 225, 200, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            titleFont.style = 0;

            // Labels appear one every 10 frames at y 100, 120, 140 and 160. The values appear on
            // the same schedule, and the total grows as each one shows.
            for (int idx = 0; idx < 4; idx++) {
                if (animFrame2 > 10 * idx) {
                    titleFont.drawString(graphics, getString(0, 72 + idx), 15, 20 * idx + 100, Graphics.LEFT | Graphics.VCENTER);
                }
            }

            int score = baseScoreTable[difficulty];

            int coinsTotal = counters[0];
            if (animFrame2 > 0) {
                titleFont.drawString(graphics, "" + coinsTotal, 225, 20 * 0 + 100, Graphics.RIGHT | Graphics.VCENTER);
                score += coinsTotal * multiplierTable[difficulty];
            }

            if (animFrame2 > 10) {
                int hits = counters[1];
                titleFont.drawString(graphics, "" + hits, 225, 20 * 1 + 100, Graphics.RIGHT | Graphics.VCENTER);
            }

            if (animFrame2 > 20) {
                int coinsCount = counters[3];
                titleFont.drawString(graphics, "" + coinsCount + "/" + Entity.totalCoins, 225, 20 * 2 + 100,
                        Graphics.RIGHT | Graphics.VCENTER);
                score += coinsCount * multiplierTable[difficulty];
            }

            if (animFrame2 > 30) {
                int secs = counters[2] / 1000;
                int bonus = 0;
                if (secs < 180) {
                    bonus = shortTimeBonus[difficulty];
                } else if (secs < 300) {
                    bonus = hpLevels[difficulty];
                } else if (secs < 600) {
                    bonus = longTimeBonus[difficulty];
                }

                String text = secs / 60 + ":";
                int rest = secs % 60;
                if (rest < 10) {
                    text += "0";
                }
                titleFont.drawString(graphics, text + rest, 226, 20 * 3 + 100, Graphics.RIGHT | Graphics.VCENTER);
                score += bonus;
            }

            titleFont.drawString(graphics, getString(0, 77), 15, 220, Graphics.LEFT | Graphics.VCENTER);
            titleFont.drawString(graphics, "" + formatNumber((long) score), 225, 220, Graphics.RIGHT | Graphics.VCENTER);
        }

        // Bonus modes and the campaign after the last stage have no next stage, so only one prompt
        // is shown.
        if (resultMode == 1 || resultMode == 2 || (resultMode == 0 && stage >= 11)) {
            showMessage(getString(0, 78), "");
        } else {
            showMessage(getString(0, 78), getString(0, 19));
        }

        if (resultMode == 1 || resultMode == 2) {
            if (isKeyPressed(131072)) {
                changeState(2);
                return;
            }
        } else {
            if (isKeyPressed(327712)) {
                // After the last campaign stage, stage is already 11, so this key does nothing
                // there.
                if (stage < 11) {
                    changeState(9);
                    return;
                }
            } else if (isKeyPressed(131072)) {
                selectedRow = 0;
                changeState(2);
            }
        }
    }

    private static void drawProgressBar(int current, int total) {
        graphics.setClip(0, 280, 240, 40);

        graphics.setColor(0x484848);
        graphics.fillRect(0, 280, 240, 2);

        if (current > 0) {
            graphics.setColor(0xFF0000);
            // Fill width scales to 240 pixels, so 48 of 96 gives 120 px and 50%. total must be
            // positive.
            graphics.fillRect(0, 280, current * 240 / total, 2);
        }

        titleFont.drawString(graphics, "" + (current * 100 / total) + "%", 120, 290, Graphics.HCENTER | Graphics.TOP);
    }

    private static void drawLevelTitle() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);

        backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        // Title timeline: frames up to 96 show the loading bar and 99 to 110 slide the character
        // in. From 111 the character idles and the prompt blinks 5 frames on and 5 off.
        if (animFrame2 <= 96) {
            drawProgressBar(animFrame2, 96);
        } else {
            if (animFrame2 > 111 && animFrame2 % 10 < 5) {
                titleFont.drawString(graphics, getString(0, 11), 120, 290, Graphics.HCENTER | Graphics.TOP);
            }
        }

        graphics.setClip(0, 0, 240, 320);

        if (animFrame2 < 99) {
            animIndex = -1;
            animFrame = 0;
            animTick = 0;
        } else if (animFrame2 < 111) {
            if (stageTypes[stage] == 4) {
                int x = 0;
                // Rises from y 340 to 249 over 12 frames: at frame 110 it is 340 - 1100 / 12 =
                // 249.
                int y = 340 - 100 * (animFrame2 - 99) / 12;
                // Restarts the animation once its last frame has played.
                if (animIndex == -1 || animFrame >= sprites[24].frameCount(animIndex)) {
                    animIndex = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[24].drawFrame(graphics, animIndex, animFrame, 120, y, 0, 0, 0);

                animTick++;
                if (animTick >= sprites[24].frameDuration(animIndex, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
            } else {
                // Slides from x 270 to 133 over the same 12 frames.
                int x = 270 - 150 * (animFrame2 - 99) / 12;
                int y = 0;

                if (animIndex == -1 || animFrame >= sprites[0].frameCount(animIndex)) {
                    animIndex = 2;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[0].drawFrame(graphics, animIndex, animFrame, x, 280, 1, 0, 0);

                animTick++;
                if (animTick >= sprites[0].frameDuration(animIndex, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
                // Cleared on the last slide frame, so the idle branch picks a fresh random
                // animation at once.
                if (animFrame2 == 110) {
                    animIndex = -1;
                    animFrame = 0;
                    animTick = 0;
                }
            }
        } else {
            if (stageTypes[stage] == 4) {
                if (animIndex == -1 || animFrame >= sprites[24].frameCount(animIndex)) {
                    animIndex = 0;
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[24].drawFrame(graphics, animIndex, animFrame, 120, 240, 0, 0, 0);

                animTick++;
                if (animTick >= sprites[24].frameDuration(animIndex, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
            } else {
                if (animIndex == -1 || animFrame >= sprites[0].frameCount(animIndex)) {
                    animIndex = 0x00a0 + randomRange(0, 3);
                    animFrame = 0;
                    animTick = 0;
                }
                sprites[0].drawFrame(graphics, animIndex, animFrame, 120, 280, 1, 0, 0);

                animTick++;
                if (animTick >= sprites[0].frameDuration(animIndex, animFrame)) {
                    animFrame++;
                    animTick = 0;
                }
            }
        }

        if (resultMode == 2) {
            titleFont.style = 0;
            titleFont.drawString(graphics, getString(0, 38), 120, 13, Graphics.HCENTER | Graphics.TOP);

            graphics.setClip(0, 105, 240, 95);
            bodyFont.style = 0;

            String text = getString(2, 22);

            int width = bodyFont.drawText(graphics, text, 120, 200 - bannerOffsetY, 230, -1, -1, Graphics.HCENTER
                    | Graphics.TOP, 0);
            // Text scrolls only after loading, and only when drawText reports more than the 95
            // pixel box. It wraps once the whole text has passed, after its height plus 95 pixels.
            if (animFrame2 > 96) {
                if (width > 95) {
                    bannerOffsetY++;
                }
            }
            if (bannerOffsetY > bodyFont.textHeight(text, 230) + 95) {
                bannerOffsetY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        } else {
            titleFont.style = 0;
            titleFont.drawString(graphics, "" + getString(0, 12) + " " + (stage + 1), 120, 3, Graphics.HCENTER
                    | Graphics.TOP);
            titleFont.drawString(graphics, getString(2, 0 + stage), 120, 23, Graphics.HCENTER | Graphics.TOP);

            if (resultMode == 0) {
                bodyFont.style = 1;
                // When currentText is "FR", a space is put before the colon.
                bodyFont.drawString(graphics, getString(0, 81) + (currentText.equals("FR") == true ? " " : "")
                        + ":", 15, 62, Graphics.LEFT | Graphics.TOP);
                bodyFont.style = 0;
                bodyFont.drawString(graphics,
                        getString(0, 31 + difficulty),
                        225, 62, Graphics.RIGHT | Graphics.TOP);
            }

            graphics.setClip(0, 105, 240, 95);
            bodyFont.style = 0;

            String text = getString(2, 11 + stage);

            // scroll the level description when it is taller than the text box
            int width = bodyFont.drawText(graphics, text, 120, 200 - bannerOffsetY, 230, -1, -1, Graphics.HCENTER
                    | Graphics.TOP, 0);
            if (animFrame2 > 96) {
                if (width > 95) {
                    bannerOffsetY++;
                }
            }
            if (bannerOffsetY > bodyFont.textHeight(text, 230) + 95) {
                bannerOffsetY = 0;
            }
            graphics.setClip(0, 0, 240, 320);
        }
    }

    private static void finishLevel() {
        drawLevelTitle();

        if (canAdvance(animFrame2)) {
            if (isKeyPressed(65568)) {
                // Starting is allowed only from frame 112, once the prompt is showing.
                if (animFrame2 > 111) {
                    writeShort(Entity.stateBuffer, 0, (short) 0);

                    resetScores();
                    resetRound();
                    resetTimers();
                    resetPlayer();
                    // Each level starts with a fresh bonusTimer and zero coins.
                    bonusTimer = 160;
                    coins = 0;

                    if (stageTypes[stage] != 4) {
                        int[] bounds = new int[4];
                        // Level width comes from the frame bounds as right minus left. Type 4
                        // stages skip this and keep the earlier maxLevelWidth.
                        backgroundSprite2.getBounds(bounds, 0, 0, -1, 0, 0, 0);
                        maxLevelWidth = bounds[2] - bounds[0];
                    }

                    lineSpacing = 2;

                    changeState(8);
                }
            }
        }

        System.gc();
    }

    private static void drawMainMenu() {
        int choice;
        // A combo result of 0 toggles unlockedAll and 1 toggles Entity.cheatMode. Each repeat
        // flips the setting back.
        if ((choice = checkCombo()) == 0) {
            unlockedAll = !unlockedAll;
        } else if (choice == 1) {
            Entity.cheatMode = !Entity.cheatMode;
        }
        
        graphics.setClip(0, 0, 240, 320);

        if (backgroundImage2 == null) {
            loadAssets(0);
        }
        graphics.drawImage(backgroundImage2, 0, 0, 0);
        fillPixelRect(graphics, 0, 0, 240, 320, 0xB0000000);
        backgroundSprite.drawFrame(graphics, 17, 0, 0, 0, 0, 0, 0);

        titleFont.style = 0;

        drawMenu(levelIndex, 120);

        titleFont.style = 0;
        if (showingHelp) {
            Countdown.drawPanel(graphics, 1, 20, 238, 280, 30, 150, 0xAF2E17, 0, true);
            showMessageTimed("", "", false);
        } else if (confirmShown) {
            drawSelectScreen();
        } else {
            // The stage list (menu 2) shows fxCounter entries. Every other menu shows its full row
            // in levelTable.
            moveSelection(levelIndex == 2 ? fxCounter : levelTable[levelIndex].length);
        }
        handleInput(levelIndex);
    }

    /**
     * Saves scene, menu and selection on stacks of depth 8. Every push needs a matching popState.
     */
    private static void pushState() {
        stackTop++;
        sceneStack[stackTop] = cameraMode;
        menuStack[stackTop] = levelIndex;
        selectionStack[stackTop] = selectedRow;
        selectedRow = 0;
    }

    private static void popState() {
        cameraMode = sceneStack[stackTop];
        levelIndex = menuStack[stackTop];
        selectedRow = selectionStack[stackTop];
        stackTop--;

        // Restarting animFrame2 makes the restored screen replay its intro from frame 0.
        animFrame2 = 0;
    }

    private static void handleInput(int row) {
        if (showingHelp) {
            if (isKeyPressed(131072)) {
                showingHelp = false;
                animFrame2 = 0;
                return;
            } else if (isKeyPressed(327712)) {
                stopSounds();
                cameraMode = 11;
                return;
            }
        } else if (confirmShown) {
            if (isKeyPressed(131072)) {
                confirmShown = false;
                animFrame2 = 0;
                return;
            } else if (isKeyPressed(262144)) {
                playSoundOnce(19);
                confirmShown = false;
                if (levelTable[row][selectedRow] == 10) {
                    cameraMode = 11;
                    return;
                } else if (levelTable[row][selectedRow] == 15) {
                    resetLevel(false);
                    return;
                } else if (levelTable[row][selectedRow] == 0) {
                    resetGame();
                    changeState(2);
                    return;
                } else if (levelTable[row][selectedRow] == 82) {
                    resetSave();
                    return;
                } else if (levelTable[row][selectedRow] == 31
                        || levelTable[row][selectedRow] == 32
                        || levelTable[row][selectedRow] == 33) {
                    popState();

                    // clear the progress saved for this difficulty
                    writeByte(saveData, 6 + difficulty, 0);
                    writeByte(saveData, 9 + difficulty, 0);
                    writeByte(saveData, 12 + difficulty, 0);
                    for (int index = 0; index < 11; index++) {
                        writeByte(saveData, 15 + difficulty * 11 + index, 0);
                        writeShort(saveData, 191 + difficulty * 11 * 2 + index * 2,
                                (short) 0);
                    }
                    saveRecords(true);

                    enterStage(0);
                    return;
                }
            }
        } else {
            if (isKeyPressed(131072)) {
                if (row == 2 || row == 7 || row == 5 || row == 6 || row == 4 || row == 8) {
                    popState();

                    if (row == 5) {
                        // Back from menu 5 goes to menu 0 when the last difficulty has no stage in
                        // progress (0, or 11 and above). Otherwise it goes to menu 3, which offers
                        // item 4 to continue.
                        if (readByte(saveData, 9 + readByte(saveData, 3)) == 0
                                || readByte(saveData, 9 + readByte(saveData, 3)) >= 11) {
                            levelIndex = 0;
                        } else {
                            levelIndex = 3;
                            return;
                        }
                    } else if (row == 6) {
                        return;
                    }
                } else if (row == 1) {
                    changeState(8);
                    advanceScreen();
                    return;
                }
            } else {
                if (isKeyPressed(327712)) {
                    // In mode 1 a stage is selectable only once its coin flag is set, unless
                    // unlockedAll is on.
                    if (row == 2) {
                        if (resultMode == 1 && readByte(saveData, 136 + selectedRow) == 0
                                && !unlockedAll) {
                            return;
                        }
                        playSoundOnce(19);
                        // Kept before popping, because popState restores the selectedRow of the
                        // outer menu.
                        int savedRow = selectedRow;
                        // Two pops unwind the stage list and the menu that opened it, returning to
                        // the menu before both.
                        popState();
                        popState();
                        enterStage(savedRow);
                        return;
                    } else {
                        switch (levelTable[row][selectedRow]) {
                            case 0:
                                confirmShown = true;
                                break;

                            case 1:
                                stopSounds();
                                cameraMode = 11;
                                break;

                            case 2:
                                pushState();
                                selectedRow = 0;
                                levelIndex = 4;
                                resultMode = 0;
                                gameOver2 = false;
                                break;

                            case 4: 
                                resultMode = 0;
                                difficulty = readByte(saveData, 3);
                                enterStage(readByte(saveData, 9 + difficulty));
                                break;

                            case 5:
                                showingHelp = true;
                                break;

                            case 6:
                                showingHelp = true;
                                break;

                            case 7:
                                showingHelp = true;
                                break;

                            case 8:
                                pushState();
                                selectedRow = 0;
                                levelIndex = 7;
                                break;

                            case 9:
                                pushState();
                                changeState(6);
                                break;

                            case 10:
                                confirmShown = true;
                                break;

                            case 14:
                                if (!hasRunningScripts()) {
                                    Countdown.pause();
                                }
                                changeState(8);
                                advanceScreen();
                                break;

                            case 15:
                                confirmShown = true;
                                break;

                            case 26:
                                // Sound and effects always flip together. Turning them back on
                                // restarts the track matching the current camera mode.
                                soundOn = !soundOn;
                                effectsOn = !effectsOn;
                                animFrame2 = 0;
                                if (!soundOn) {
                                    stopSounds();
                                    lastSoundId = -1;
                                } else {
                                    if (cameraMode == 2) {
                                        playSoundWithCount(0, 1);
                                    } else {
                                        playSoundWithLoop(36, 1);
                                    }
                                }
                                break;

                            case 31:
                            case 32:
                            case 33:
                                difficulty = selectedRow;
                                // Difficulties 1 and 2 stay locked until bytes 4 and 5 are set. A
                                // locked pick returns without the select sound.
                                if (difficulty == 1 && readByte(saveData, 4) == 0) {
                                    return;
                                } else if (difficulty == 2 && readByte(saveData, 5) == 0) {
                                    return;
                                } else if (gameOver2) {
                                    if (unlockedAll) {
                                        fxCounter = 11;
                                    } else {
                                        // Lists stages up to one past the furthest reached, capped
                                        // at 11. A furthest value of 3 lists 4 stages.
                                        fxCounter = readByte(saveData, 6 + difficulty) + 1; 
                                        if (fxCounter > 11) {
                                            fxCounter = 11;
                                        }
                                    }

                                    pushState();
                                    selectedRow = 0;
                                    levelIndex = 2;
                                } else {
                                    // With saved progress on this difficulty, a confirmation is
                                    // shown first, because confirming wipes that progress.
                                    if (readByte(saveData, 6 + difficulty) > 0) {
                                        confirmShown = true;
                                        break;
                                    } else {
                                        popState();

                                        enterStage(0);
                                    }
                                }
                                break;

                            case 36:
                                showingHelp = true;
                                break;

                            case 37:
                                resultMode = 1;
                                fxCounter = 11;
                                pushState();
                                selectedRow = 0;
                                levelIndex = 2;
                                break;

                            case 38:
                                resultMode = 2;
                                if (checkCombo2()) {
                                    popState();
                                    enterStage(0);
                                } else {
                                    return;
                                }
                                break;

                            case 48:
                            case 49:
                                bonusCount = selectedRow;

                                pushState();
                                changeState(5);
                                selectedRow = 0;
                                break;

                            case 82:
                                confirmShown = true;
                                break;

                            case 89:
                                musicOn = !musicOn;
                                animFrame2 = 0;
                                // Inverted on purpose: 0 is stored when music is on and 1 when it
                                // is off.
                                writeByte(saveData, 2, (byte) (musicOn == true ? 0 : 1));
                                saveRecords(true);
                                break;

                            default:
                                break;
                        }
                        // Reached only by items that did not return early, so blocked choices stay
                        // silent.
                        playSoundOnce(19);
                    }
                }
            }

        }
    }

}

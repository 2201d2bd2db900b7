package app.boot;

import SellaNia.Countdown.GameListener;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

final class BootCanvas extends Canvas implements Runnable, PlayerListener, GameListener {
    static SpriteSheet activeSheet;
    static SpriteSheet hudSprites = null;
    private static SpriteSheet[] tileLayers = new SpriteSheet[2];
    public static SpriteSheet[] spriteSheets;
    private static Image backgroundImage;
    private static Image overlayImage;
    private static Random random;
    private static Graphics g;
    static Image cachedImage = null;
    public static int gameState;
    public static int frameCount;
    public static long timestamp;
    public static boolean suspended;
    public static int cameraX;
    public static int cameraY;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int scrollSpeedX;
    public static int scrollSpeedY;
    public static int shakeTimer;
    public static int lastKeyCode = -1024;
    public static int keyState;
    public static boolean levelLoaded;
    public static int[] keyBuffer = new int[4];
    public static int scrollStep = 2;
    public static int scrollLimit = 4;
    public static Entity focusedEntity;
    static boolean redrawNeeded;
    private static boolean initialized;
    private static SpriteSheet fontSheet;
    static int menuIndex = 0;
    static final int[] levelTypes = {0, 0, 4, 0, 1, 2, 1, 4, 2, 3, 3};
    public static int levelIndex;
    public static int subState;
    public static int nextState;
    public static int prevState;
    public static int hudSuppressed;
    public static int gridWidth = 36;
    public static int gridHeight = 24;
    public static int[] stats = new int[5];
    static int selectedItem = -1;
    static int menuScroll = 0;
    static int menuCount = 0;
    static int menuTimer = 0;
    public static int difficulty = 0;
    static int playMode = 0;
    public static int letterboxTarget;
    public static int letterboxHeight;
    public static Entity hudPortrait;
    public static Entity hudBanner;
    public static Entity hudMarker;
    public static Entity hudBossIcon;
    public static byte maxHealth = 52;
    public static int healthGainAnim;
    public static int healthLossAnim;
    public static int introTimer;
    public static int introTextX;
    public static Entity effectEntity;
    public static int effectStage;
    public static Entity bossGauge;
    public static Entity bossGaugeArrow;
    public static int bossGaugeLevel;
    public static int bossGaugeTicks;
    static byte[] layerSheetIds = {4, 5, -1, 4, 5, -1, -1, -1, -1, 4, 5, -1, 2, 3, -1, 0, 1, -1, 2, 3, -1, -1, -1, -1, 0, 1, -1,
            6, 7, -1, 6, 7, -1};
    static byte[] layerPalettes = {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0};
    public static Entity player;
    public static Entity boss;
    public static Entity specialEntity;
    public static int maxEntities = 600;
    public static Entity[] entities = new Entity[maxEntities];
    public static int entityCount;
    public static int[] freeSlots = new int[maxEntities];
    public static int freeSlotCount = 0;
    public static int maxPending = 10;
    public static Entity[] pendingEntities = new Entity[maxPending];
    public static int pendingCount;
    // 14 bytes per entity: animation, frame, x, y, state, flags
    public static byte[] saveBuffer = new byte[maxEntities * 14];
    public static byte[] removedFlags = new byte[maxEntities];
    private static byte[] levelData;
    public static int rangeMin = 0;
    public static int rangeMax = 0;
    private static int mapWidth;
    private static byte[][] tileMap = new byte[2][];
    private static byte[][] tileFlags = new byte[2][];
    static byte[] saveData = new byte[512];
    static int loadStep;
    public static boolean resultShown;

    private static void setView(int newLevel) {
        overlayImage = null;
        backgroundImage = null;
        levelIndex = newLevel;
        changeState(9);
    }

    private static void initSprites() throws Exception {
        spriteSheets = new SpriteSheet[61];
        loadSpriteTable();
        initTables();
        changeState(1);
    }

    private static void os_input() {
        // The letterbox eases by at most 20 px per frame; from 0 to 50 it goes 20, 40, 50.
        if (letterboxTarget != letterboxHeight) {
            int diff = letterboxTarget - letterboxHeight;
            if (diff <= -20 || diff >= 20) letterboxHeight += (diff > 0) ? 20 : -20;
            else letterboxHeight = letterboxTarget;
        }
        g.setClip(0, 0, 240, 320);
        if (letterboxHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, letterboxHeight);
            g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
        }
    }

    private static void os_flush() {
        hudPortrait = null;
        hudPortrait = new Entity();
        hudPortrait.sprite = hudSprites;
        hudPortrait.setAnimation(7);
        hudPortrait.posX = 0;
        hudPortrait.posY = 0;
        hudBanner = null;
        hudBanner = new Entity();
        hudBanner.sprite = hudSprites;
        hudBanner.setAnimation(8);
        hudBanner.posX = 96;
        hudBanner.posY = 80;
        hudMarker = null;
        hudMarker = new Entity();
        hudMarker.sprite = hudSprites;
        hudMarker.setAnimation(14);
        hudMarker.posX = 273;
        hudMarker.posY = 278;
        hudBossIcon = null;
        hudBossIcon = new Entity();
        hudBossIcon.sprite = hudSprites;
        hudBossIcon.setAnimation(13);
        hudBossIcon.posX = 176;
        hudBossIcon.posY = 259;
        initCursor();
        bossGauge = null;
        bossGaugeArrow = null;
    }

    private static void os_draw() {
        if (hudSuppressed >= 1) return;
        g.setClip(0, 0, 240, 320);
        int offset = 0;
        boolean showBoss;
        if (introTimer > 0) {
            if (introTimer == 27) introTextX = 300;
            // introTimer counts down from 27 and holds at 7; only the skip below sets it to 6,
            // after which it runs down to 0 and the intro ends.
            if (introTimer != 7) introTimer--;
            if (Entity.bossTurn) {
                hudBanner.setAnimation(9);
                if (introTimer > 7) hudMarker.posX -= 4;
            } else {
                hudBanner.setAnimation(8);
                if (introTimer > 7) hudMarker.posX += 4;
            }
            int panelY;
            // The panel follows the active character's screen y minus 160; when that is under 15
            // it is placed at y 80.
            if ((panelY = (Entity.bossTurn ? boss.posY : player.posY) - 160 - cameraY) < 15) panelY = 80;
            drawPanel(0, panelY, 240, 60);
            if (introTimer > 20 || introTimer < 7) introTextX -= 30;
            drawText(g, getString(0, Entity.bossTurn ? 79 : 80), introTextX, panelY + 23, 17);
            if (introTimer <= 20 && introTimer >= 7) {
                if (frameCount % 10 < 5) drawTextBox(g, getString(0, 41), 120, 220, 240, 17);
            }
            if (introTimer == 17) {
                if (Entity.bossTurn) hudPortrait.setAnimation(12);
                else hudPortrait.setAnimation(7);
            }
            // The HUD slides up and back: timer 27..18 gives offset 0..-45, 17..8 gives -50..-5,
            // then 0.
            if (introTimer > 17) offset = (introTimer - 27) * 5;
            else if (introTimer > 7) offset = (introTimer - 7) * -5;
            else offset = 0;
            // a key press skips the intro
            if (introTimer < 22 && introTimer > 6 && isKeyPressed(65568)) {
                introTimer = 6;
                if (Entity.bossTurn) hudPortrait.setAnimation(12);
                else hudPortrait.setAnimation(7);
            }
            // The displayed side flips at timer 17, in step with the portrait change above.
            showBoss = introTimer >= 17 ? !Entity.bossTurn : Entity.bossTurn;
        } else {
            showBoss = Entity.bossTurn;
            if (Entity.bossTurn) {
                hudMarker.posX = 197;
                hudMarker.posY = 278;
            } else {
                hudMarker.posX = 273;
                hudMarker.posY = 278;
            }
        }
        hudPortrait.posY += offset;
        hudPortrait.animate(0, 0);
        hudPortrait.paint();
        hudPortrait.posY -= offset;
        hudMarker.animate(0, 0);
        hudMarker.paint();
        if (showBoss) {
            g.setColor(15289387);
            // Boss bar width is health * 71 / 150, so 150 health gives the full 71 px.
            g.fillRect(45, 20 + offset, boss.health * 71 / 150, 1);
            g.setColor(16751710);
            g.fillRect(45, 20 + offset + 1, boss.health * 71 / 150, 1);
            g.setColor(9188641);
            g.fillRect(45, 20 + offset + 2, boss.health * 71 / 150, 1);
            g.setColor(14896935);
            g.fillRect(45, 20 + offset + 3, boss.health * 71 / 150, 1);
        } else {
            if (maxHealth > 52) {
                // The marker sits at the larger of the growing bar value and maxHealth - 12,
                // scaled like the bar; with maxHealth 64 it starts at unit 52, x = 52 * 141 / 100
                // + 25 = 98.
                int markerX = (maxHealth - healthGainAnim > maxHealth - 12 ? maxHealth - healthGainAnim : maxHealth - 12) * 141 / 100 + 25;
                hudSprites.drawFrame(g, 19, markerX, 15 + offset, 0, 0, 0);
            }
            g.setColor(16744576);
            // Health plus armor is drawn first as a 4-px backing; the four 1-px colored rows over
            // it show health alone.
            g.fillRect(48, 21 + offset, (player.health + player.armor) * 141 / 100, 4);
            if (healthGainAnim > 0) {
                g.setColor(15289387);
                // During a gain the bar grows one unit per frame from player health up to
                // maxHealth as healthGainAnim counts down.
                g.fillRect(48, 21 + offset, (maxHealth - healthGainAnim) * 141 / 100, 1);
                g.setColor(16751710);
                g.fillRect(48, 21 + offset + 1, (maxHealth - healthGainAnim) * 141 / 100, 1);
                g.setColor(9188641);
                g.fillRect(48, 21 + offset + 2, (maxHealth - healthGainAnim) * 141 / 100, 1);
                g.setColor(14896935);
                g.fillRect(48, 21 + offset + 3, (maxHealth - healthGainAnim) * 141 / 100, 1);
                healthGainAnim--;
            } else if (healthLossAnim > 0) {
                g.setColor(15289387);
                g.fillRect(48, 21 + offset, (player.health - healthLossAnim) * 141 / 100, 1);
                g.setColor(16751710);
                g.fillRect(48, 21 + offset + 1, (player.health - healthLossAnim) * 141 / 100, 1);
                g.setColor(9188641);
                g.fillRect(48, 21 + offset + 2, (player.health - healthLossAnim) * 141 / 100, 1);
                g.setColor(14896935);
                g.fillRect(48, 21 + offset + 3, (player.health - healthLossAnim) * 141 / 100, 1);
                healthLossAnim--;
            } else {
                g.setColor(15289387);
                // Player bar width is health * 141 / 100, so 52 health gives 73 px.
                g.fillRect(48, 21 + offset, player.health * 141 / 100, 1);
                g.setColor(16751710);
                g.fillRect(48, 21 + offset + 1, player.health * 141 / 100, 1);
                g.setColor(9188641);
                g.fillRect(48, 21 + offset + 2, player.health * 141 / 100, 1);
                g.setColor(14896935);
                g.fillRect(48, 21 + offset + 3, player.health * 141 / 100, 1);
            }
        }
        initBossBar();
        if (gameState == 8) {
            hudSprites.drawFrame(g, 15, 20, 320, 0, 0, 0);
        }
        if (levelTypes[levelIndex] != 4) {
            if (playMode != 2) {
                g.setClip(0, 0, 240, 320);
                drawText(g, new StringBuffer().append("").append(stats[3]).toString(), 85, 25 + offset, 20);
            }
        } else {
            if (specialEntity == null) {
                hudBossIcon.animate(0, 0);
                hudBossIcon.paint();
            }
        }
        drawBottomBar();
    }

    private static void drawBottomBar() {
        drawBottomBar(280);
    }

    private static void drawBottomBar(int y) {
        // The first call starts the countdown; once it has expired every later call ends it and
        // sets state 11.
        if (!SellaNia.Countdown.isRunning()) {
            SellaNia.Countdown.start();
            SellaNia.Countdown.resume();
        } else {
            if (SellaNia.Countdown.isExpired()) {
                handleCountdownEnd();
                gameState = 11;
            }
        }
        SellaNia.Countdown.drawLabel(g, 0, y, 240, 19, 2, 2, 11480599, 0);
    }

    private static void initCursor() {
        effectEntity = new Entity();
        effectEntity.sprite = getSpriteSheet(27);
    }

    private static void updateEffect() {
        effectEntity.posX = 120 + cameraX;
        effectEntity.posY = 160 + cameraY;
        effectEntity.updatePosition();
        switch (effectEntity.animation) {
            case 0:
            case 1:
            case 2:
                if (effectEntity.isAnimationDone()) {
                    effectEntity.setAnimation(6 + effectStage);
                    effectStage++;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
                if (effectEntity.isAnimationDone()) {
                    changeState(8);
                }
                break;
            case 6:
            case 7:
            case 8:
                if (effectEntity.isAnimationDone()) {
                    if (effectStage == 3) {
                        // Stage 3 raises maxHealth by 12 and animates the whole gap from current
                        // health; 88 is the stage that keeps the beam drawn until the animation
                        // ends.
                        maxHealth += 12;
                        healthGainAnim = maxHealth - player.health;
                        effectStage = 88;
                        return;
                    }
                    // stage 88: draw the beam into the health bar until the gain animation ends
                    if (effectStage == 88) {
                        g.setColor(16305415);
                        // The beam ends at the tip of the growing bar, two px left of the bar's
                        // right edge at x 48.
                        g.drawLine(effectEntity.hotspot[0] - cameraX, effectEntity.hotspot[1] - cameraY, 46 + (maxHealth - healthGainAnim) * 141 / 100, 23);
                        g.setColor(15963916);
                        g.drawLine(effectEntity.hotspot[0] - 1 - cameraX, effectEntity.hotspot[1] - cameraY, 45 + (maxHealth - healthGainAnim) * 141 / 100, 23);
                        g.drawLine(effectEntity.hotspot[0] + 1 - cameraX, effectEntity.hotspot[1] - cameraY, 47 + (maxHealth - healthGainAnim) * 141 / 100, 23);
                        if (healthGainAnim <= 0) {
                            player.health = maxHealth;
                            effectStage = 0;
                            return;
                        }
                        break;
                    }
                    // After any other stage the effect moves on to animation 3 + effectStage;
                    // animations 3..5 switch to state 8 when done.
                    effectEntity.setAnimation(3 + effectStage);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private static void drawHealthBar(Entity entity) {
        int barX = 0;
        int barWidth = 0;
        int barHeight = 0;
        int maxValue = 0;
        int barY = 0;
        // Types 27 and 53 get no bar; type 72 gets one only for variant 1.
        if (entity.type == 27) return;
        if (entity.type == 53) return;
        if (entity.type == 34) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            if (entity.variant == 0) maxValue = Entity.type34Health[difficulty];
            else maxValue = Entity.type34AltHealth[difficulty];
            barY = 295;
        } else if (entity.type == 46 && entity.variant == 5) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            maxValue = Entity.type46Health[difficulty];
            barY = 295;
        } else if (entity.type == 61) {
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            // Type 61 takes its maximum by level type, not by difficulty.
            if (levelTypes[levelIndex] == 4) maxValue = Entity.type61Health[0];
            else maxValue = Entity.type61Health[1];
            barY = 295;
        } else if (entity.type == 72) {
            if (entity.variant != 1) return;
            barWidth = 200;
            barHeight = 5;
            barX = 20;
            maxValue = Entity.type72Health[difficulty];
            barY = 255;
        }
        g.setColor(16777215);
        g.drawRect(barX, barY, barWidth + 1, barHeight);
        // green above half, blinking red below
        if (entity.health > maxValue >> 1) {
            g.setColor(65280);
        } else {
            g.setColor(frameCount % 2 == 0 ? 16711680 : 16777215);
        }
        int fillWidth;
        // A living entity always shows at least 1 px; for health 1, max 300 and width 200 the fill
        // would otherwise be 0.
        if ((fillWidth = entity.health * barWidth / maxValue) == 0 && entity.health > 0) fillWidth = 1;
        g.fillRect(barX + 1, barY + 1, fillWidth, barHeight - 1);
    }

    private static void initBossBar() {
        if (levelTypes[levelIndex] == 4 && specialEntity == null) {
            // Gauge and arrow are built on first use; os_flush clears them so a new level rebuilds
            // them.
            if (bossGauge == null) {
                bossGauge = new Entity();
                bossGauge.sprite = hudSprites;
                bossGauge.setAnimation(0);
                bossGauge.posX = 220;
                bossGauge.posY = 200;
                bossGaugeLevel = 50;
            }
            if (bossGaugeArrow == null) {
                bossGaugeArrow = new Entity();
                bossGaugeArrow.sprite = getSpriteSheet(18);
                bossGaugeArrow.setAnimation(3);
            }
            g.setClip(0, 0, 240, 320);
            bossGauge.animate(0, 0);
            bossGauge.paint();
            g.setColor(16711680);
            // The red column grows upward from y 196; the frame from 95 to 196 fits levels up to
            // 100.
            g.fillRect(223, 196 - bossGaugeLevel, 3, bossGaugeLevel);
            g.setColor(16777215);
            g.drawRect(222, 95, 4, 101);
            bossGaugeArrow.animate(0, 0);
            bossGaugeArrow.paint();
            bossGaugeTicks++;
            // The arrow is shown for the first six frames, then parked at y 480, below the 320-px
            // screen.
            if (bossGaugeTicks < 6) return;
            bossGaugeArrow.posY = 480;
        }
    }

    private static void initSound(int step) throws Exception {
        // Level type 4 loads no tile layers, so it runs step 1 only.
        if (levelTypes[levelIndex] == 4) {
            if (step == 0 || step == 2) return;
        }
        if (step == 0) {
            startSound("/18");
            // layerSheetIds and layerPalettes hold three entries per level; only the first two are
            // used here.
            tileLayers[0] = loadSpriteSheet(layerSheetIds[levelIndex * 3 + 0]);
            tileLayers[1] = loadSpriteSheet(layerSheetIds[levelIndex * 3 + 1]);
        } else {
            if (step == 1) {
                setSound();
            } else {
                // Step 2 depends on step 0 having loaded tileLayers for the same level.
                if (step == 2) {
                    byte palette0 = layerPalettes[levelIndex * 3 + 0];
                    tileLayers[0].palette = palette0;
                    tileLayers[0].applyPalette(palette0, 0, -1, -1);
                    tileLayers[0].rebuild();
                    byte palette1 = layerPalettes[levelIndex * 3 + 1];
                    tileLayers[1].palette = palette1;
                    tileLayers[1].applyPalette(palette1, 0, -1, -1);
                    tileLayers[1].rebuild();
                }
            }
        }
        // Runs after every step so each load stage starts with free memory.
        System.gc();
    }

    private static void cleanupCode() {
        System.gc();
    }

    private static void drawMap(int viewX, int viewY) {
        // Division truncates toward zero, so a negative viewY is pulled down one tile first to
        // make the row round downward; for viewY -10 the first row becomes -34 / 24 = -1 instead
        // of 0. It is restored before screen offsets are computed.
        if (viewY < 0) viewY -= 24;
        int firstCol = viewX / 24;
        int firstRow = viewY / 24;
        // A 240x320 view covers 10 or 11 columns and 14 or 15 rows of 24-px tiles.
        int lastCol = (viewX + 240 - 1) / 24;
        int lastRow = (viewY + 320 - 1) / 24;
        clearClip(0, 0, 240, 320);
        if (viewY < 0) viewY += 24;
        int screenX = firstCol * 24 - viewX;
        for (int col = firstCol; col <= lastCol; col++) {
            int screenY = firstRow * 24 - viewY;
            for (int row = firstRow; row <= lastRow; row++) {
                drawTile(g, screenX, screenY, col + row * mapWidth);
                screenY += 24;
            }
            screenX += 24;
        }
    }

    private static void drawTile(Graphics graphics2, int screenX, int screenY, int tileIndex) {
        for (int layer = 0; layer < 2; layer++) {
            if (tileIndex < 0 || tileIndex >= tileMap[layer].length) {
                gameState = 11;
            }
            // 255 marks an empty cell
            if ((tileMap[layer][tileIndex] & 0xff) == 255) continue;
            int transform = 0;
            int tile = tileMap[layer][tileIndex] & 0xff;
            // two flip bits per tile, four tiles per byte
            int packed = tileFlags[layer][tileIndex >> 2] & 0xff;
            int flip;
            // The shift is (3 - (tileIndex & 3)) * 2 because minus binds tighter than <<, so the
            // first tile of each byte sits in the top two bits; for tileIndex 5 that is byte 1,
            // shift 4.
            if ((flip = packed >> (3 - (tileIndex & 3) << 1) & 3) != 0) {
                if ((flip & 1) != 0) transform = 1;
                if ((flip & 2) != 0) transform |= 2;
            }
            tileLayers[layer].drawTransformed(graphics2, tile, screenX, screenY, transform);
        }
    }

    public static void addSprite(Entity entMgr) {
        // -98 marks an entity added at run time with no level slot; removeSprite records removal
        // only for entities with a real slot.
        entMgr.slot = -98;
        // Freed indices are reused before the table grows; when the table is full and no index is
        // free, the entity is silently dropped.
        if (freeSlotCount > 0) {
            entities[freeSlots[--freeSlotCount]] = entMgr;
            return;
        }
        if (entityCount >= maxEntities) return;
        entities[entityCount++] = entMgr;
    }

    public static void removeSprite(Entity entMgr) {
        if (entMgr == null) return;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] == entMgr) {
                if (entMgr.slot != -98) removedFlags[entMgr.slot] = -99;
                entities[i].dispose();
                entities[i] = null;
                // entityCount is not reduced, so loops still scan up to entityCount and must skip
                // null entries.
                freeSlots[freeSlotCount++] = i;
                return;
            }
        }
    }

    public static Entity getSprite(int id) {
        // Returns null when no entity has the id.
        if (player != null && player.id == id) return player;
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null && entities[i].id == id) return entities[i];
        }
        return null;
    }

    private static void addPending(Entity entity) {
        // Entities beyond maxPending are dropped.
        if (pendingCount >= maxPending) return;
        pendingEntities[pendingCount++] = entity;
    }

    private static void clearPending() {
        for (int i = 0; i < pendingCount; i++) {
            // Entries are cleared so pending entities are not kept referenced.
            pendingEntities[i] = null;
        }
        pendingCount = 0;
    }

    private static Entity getPending(int id) {
        for (int i = 0; i < pendingCount; i++) {
            if (pendingEntities[i] != null && pendingEntities[i].id == id) {
                return pendingEntities[i];
            }
        }
        return null;
    }

    public static void saveSprite(Entity entityMgr, int index) {
        // A type-42 entity at animation 19 is switched to 20 before saving, so a reload never
        // resumes at 19.
        if (entityMgr.type == 42 && entityMgr.animation == 19) entityMgr.setAnimation(20);
        saveBuffer[index * 14] = (byte) entityMgr.animation;
        saveBuffer[index * 14 + 1] = (byte) entityMgr.frame;
        // Positions are stored as shorts, so coordinates outside -32768..32767 do not survive a
        // round trip.
        writeShort(saveBuffer, index * 14 + 2, (short) entityMgr.posX);
        writeShort(saveBuffer, index * 14 + 4, (short) entityMgr.posY);
        // A type-66 entity in state 5 at animation 0 is saved as state 6 with flag 0x10 set.
        if (entityMgr.type == 66 && entityMgr.state == 5 && entityMgr.animation == 0) {
            writeInt(saveBuffer, index * 14 + 6, 6);
            writeInt(saveBuffer, index * 14 + 10, entityMgr.flags | 0x10);
        } else {
            writeInt(saveBuffer, index * 14 + 6, entityMgr.state);
            writeInt(saveBuffer, index * 14 + 10, entityMgr.flags);
        }
    }

    private static void loadSprite(Entity entity, int index) {
        entity.posX = readShort(saveBuffer, index * 14 + 2);
        entity.posY = readShort(saveBuffer, index * 14 + 4);
        entity.state = readInt(saveBuffer, index * 14 + 6);
        entity.flags = readInt(saveBuffer, index * 14 + 10);
        // A saved type-56 entity in state 4 comes back as state 1, variant 1 with flag 0x10, and
        // keeps the animation set by refreshState rather than the saved one.
        if (entity.type == 56 && entity.state == 4) {
            entity.state = 1;
            entity.variant = 1;
            entity.flags |= 0x10;
            entity.refreshState();
            return;
        }
        entity.animation = saveBuffer[index * 14];
        entity.frame = saveBuffer[index * 14 + 1];
    }

    private static void loadSprites(boolean restore) {
        Entity.activeCount = 0;
        if (playMode != 1 && playMode != 2) {
            // A restored save supplies the range when its first short is nonzero; otherwise
            // saveData holds one rangeMin per difficulty at 12 and 11 rangeMax bytes per
            // difficulty from 15, one per level (levelTypes has 11 entries).
            if (restore && readShort(Entity.saveState, 0) != 0) {
                rangeMin = readByte(Entity.saveState, 16);
                rangeMax = readByte(Entity.saveState, 17);
            } else {
                rangeMin = readByte(saveData, 12 + difficulty);
                rangeMax = readByte(saveData, 15 + difficulty * 11 + levelIndex);
            }
        } else {
            // Play modes 1 and 2 use the full 0..255 range.
            rangeMin = 0;
            rangeMax = 255;
        }
        Entity.lockedTarget = null;
        short[] record = new short[20];
        int pos = 0;
        Entity.resetAll();
        // removedFlags is kept on restore so earlier removals still apply.
        if (!restore) {
            for (int i = 0; i < maxEntities; i++) {
                removedFlags[i] = 0;
            }
        }
        int slot = 0;
        Entity.eventCount = 0;
        Entity.reserve(50);
        // each record: a count byte, then that many little-endian shorts
        while (pos < levelData.length) {
            int count = levelData[pos++];
            if (pos < levelData.length - 1) {
                short marker;
                // Records whose first short is 77, 70, 28 or 80 are consumed as a whole (count
                // shorts) and never become entities; 77 is handed to Entity.loadMarkers first.
                if ((marker = (short) ((levelData[pos] & 0xff) + (levelData[pos + 1] << 8))) == 77) {
                    pos += 2;
                    Entity.loadMarkers(levelData, pos);
                    pos += (count - 1) << 1;
                    continue;
                }
                if (marker == 70) {
                    pos += count << 1;
                    continue;
                }
                if (marker == 28) {
                    pos += count << 1;
                    continue;
                }
                if (marker == 80) {
                    pos += count << 1;
                    continue;
                }
            }
            for (int i = 0; i < count; i++) {
                record[i] = (short) ((levelData[pos++] & 0xff) + (levelData[pos++] << 8));
            }
            Entity entity = null;
            short kind;
            // && binds tighter than ||: kind-0 records are dropped when record[4] is 1 (or 0 in
            // play mode 2), and play mode 2 also drops every kind except 0 and 57.
            if ((kind = record[0]) == 0 && ((playMode == 2) ? record[4] == 0 : record[4] == 1) || (playMode == 2 && kind != 0 && kind != 57)) {
                continue;
            }
            try {
                entity = new Entity(record);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (entity.type != 0) {
                // Slots count only records with a nonzero type, including type 37, so the same
                // level data always yields the same slot numbers and saveBuffer positions.
                entity.slot = (slot++);
                if (!restore) {
                    saveSprite(entity, slot - 1);
                } else {
                    // On restore, a record whose saved animation byte is -99 is skipped, so it is
                    // neither re-added nor becomes the player.
                    if (saveBuffer[(slot - 1) * 14] == -99) continue;
                    else if (!(entity.type == 65 && entity.animation == 0)) {
                        loadSprite(entity, slot - 1);
                    }
                }
            }
            // Types 0 and 37 are never put in the entity table; the first of them becomes player,
            // which is why getSprite checks player separately.
            if (entity.type != 0 && entity.type != 37) {
                // Only the first type-13 entity becomes boss.
                if (entity.type == 13 && boss == null) {
                    boss = entity;
                }
                addSprite(entity);
                entities[entityCount - 1].slot = (slot - 1);
            } else {
                if (player == null) {
                    player = entity;
                }
            }
        }
        Entity.finishLoading();
    }

    private static void clearPendingSprites() {
        for (int i = 0; i < entityCount; i++) {
            if (entities[i] != null) {
                entities[i].dispose();
                entities[i] = null;
            }
        }
        entityCount = 0;
        // Freed indices refer to the cleared table, so they are discarded with it.
        freeSlotCount = 0;
        player = null;
        boss = null;
        focusedEntity = null;
        flushEntities();
    }
}

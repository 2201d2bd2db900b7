package POPZ;

import javax.microedition.lcdui.Graphics;

/**
 * An object of a POPZ stage: the player (kind 0, or 37 on type 4 stages), the companion (13),
 * enemies and bosses (27, 53, 34, 46, 61, 72, and 41 on type 4 stages), coins (3), checkpoints
 * (42), clouds (43) and the canvas's HUD pieces. Positions are map pixels: posX is the middle of
 * the body and posY the row just under its feet. The stage's tiles come from BootCanvas.getTile
 * (24-pixel tiles, 20 solid), the keys from BootCanvas.isAnyHeld/isKeyPressed.
 *
 * A level object record (BootCanvas.loadEntities) is at least six shorts:
 * kind, x, y, variant, mode (kinds 0 and 37: 0 campaign start, 1 survival start), id (for scripts).
 * A record whose first short is 77 is a level exit: 77, left, top, right, bottom in map pixels.
 * Kind 44 is a script trigger: the first touch of the character played starts the script whose
 * id the record gives (nothing else starts the stage's scripts).
 *
 * Animations of the player, companion and enemies: 0 stand, 2 run, 3 jump or fall, 4 attack,
 * 5 hurt, 6 down. A checkpoint plays 19 when touched, then 20. The companion's aim dots and its
 * shot are its animation 53.
 *
 * The right soft key switches the character played between the player and the companion; the
 * companion aims (states 46..50) and shoots instead of striking.
 */
final class Entity {

    static Graphics drawGraphics;
    /** Type 4 stages draw entities only inside this window (left/right map x, top/bottom screen y). */
    static boolean clipEnabled;
    static int clipLeft;
    static int clipRight;
    static int clipTop;
    static int clipBottom;
    /** The companion is the character played. */
    static boolean rightPlayerActive;
    static Entity targetEntity;
    static Entity focusEntity;
    static Entity lockedTarget;
    static Entity scrollAnchor;
    /** The entity spawnSpare made last. */
    static Entity spare;
    /** The player loses no health. */
    static boolean cheatMode;
    /**
     * The checkpoint, little-endian shorts: flag (1 = saved) at 0, x 2, y 4, z 6, facing left 8,
     * stats[0] 10, stats[3] 12, seconds 14; bytes alpha 16, beta 17.
     */
    static byte[] saveData = new byte[18];
    static byte[] stateBuffer;
    static Sprite targetSprite;
    static boolean bossLocked;
    static boolean centerCamera;
    static boolean eventActive;
    static boolean finishedFlag;
    static boolean shakingFlag;
    /** Entities draw their box. */
    static boolean showHitbox;
    static boolean showingHelpFlag;
    static boolean suppressSound;
    static boolean textVisible;
    static boolean triggerActive;
    static int activeCount;
    static int aimAngle;
    static int animIndex;
    static int animTick;
    static int bannerTime;
    static int bossPhase;
    static int charIndex;
    /** Survival: enemies sent in so far. */
    static int eventCount;
    static int eventStep;
    /** Survival: frames since the last enemy was sent in. */
    static int eventTimer;
    static int eventValue;
    static int frameTick;
    static int lineX1;
    static int lineX2;
    static int lineY1;
    static int lineY2;
    static int pageCountEntity;
    static int pageCurrent;
    static int pulseIndex;
    static int fadeTimer;
    static int stateIndex;
    /** Coins in the level's records. */
    static int totalCoins;

    /** Sprite slot (BootCanvas.sprites) of each kind, -1 for none. */
    static int[] spriteSlots = {
            0, -1, -1, 3, -1, -1, -1, -1, -1, -1,       // 0 player, 3 coin
            -1, -1, -1, 1, -1, -1, -1, -1, -1, -1,      // 13 companion
            -1, -1, -1, -1, -1, -1, -1, 16, -1, -1,     // 27 enemy
            -1, -1, -1, -1, 39, -1, -1, 24, -1, -1,     // 34 boss, 37 player on type 4 stages
            -1, 28, 10, 30, -1, -1, 44, -1, -1, -1,     // 41 type 4 enemy, 42 checkpoint, 43 cloud, 46
            -1, -1, -1, 21, -1, -1, -1, -1, -1, -1,     // 53 enemy
            -1, 8, -1, -1, -1, -1, -1, -1, -1, -1,      // 61 (boss on type 4 stages)
            -1, -1, 9, -1, -1, -1, -1, -1, -1, -1};     // 72
    /** Most health by difficulty. */
    static int[] type34Health = {120, 160, 200};
    static int[] type34AltHealth = {80, 110, 140};
    static int[] type46Health = {100, 130, 160};
    static int[] type72Health = {60, 80, 100};
    /** Most health of kind 61: [0] on type 4 stages, [1] elsewhere. */
    static int[] type61Health = {150, 100};

    static final int SOLID = 20;
    private static final int GRAVITY = 2;
    private static final int MAX_FALL = 16;
    private static final int RUN_SPEED = 6;
    private static final int JUMP_SPEED = 15;
    private static final int ATTACK_FRAMES = 5;
    private static final int ATTACK_REACH = 24;
    private static final int ATTACK_DAMAGE = 10;
    private static final int HURT_FRAMES = 20;
    private static final int KNOCKED_FRAMES = 6;
    private static final int DOWN_FRAMES = 15;
    // Keys (BootCanvas.keyToFlag): left and 4, right and 6, up and 2, down and 8, fire and 5, the
    // right soft key.
    static final int KEY_LEFT = 4112;
    static final int KEY_RIGHT = 8256;
    static final int KEY_UP = 16388;
    static final int KEY_DOWN = 33024;
    static final int KEY_FIRE = 65568;
    private static final int KEY_SWITCH = 0x20000;
    // States of the player, companion and enemies.
    private static final int STAND = 0;
    private static final int RUN = 1;
    private static final int AIR = 2;
    private static final int ATTACK = 3;
    private static final int HURT = 4;
    private static final int DOWN = 5;
    private static final int[] STATE_ANIMS = {0, 2, 3, 4, 5, 6};
    // The companion's aim: states 46..50 point it 30..150 degrees from straight up, in 30-degree
    // steps, along a line AIM_LENGTH pixels long; its shot flies SHOT_SPEED pixels a frame.
    private static final int AIM_UP = 46;
    private static final int AIM_DOWN = 50;
    private static final int AIM_LENGTH = 96;
    private static final int SHOT_SPEED = 12;

    /** The companion's shot in flight, or null. */
    private static Entity shot;

    /** Level exits: left, top, right, bottom per exit. */
    private static int[] exits;
    private static int exitCount;

    int kind;
    int hp;
    int posX;
    int posY;
    int posZ;
    int vx;
    int vy;
    int state;
    int variant;
    /** 1 drawn, 0x10 kept when no longer alive, 0x20 not updated, 0x80 not drawn, 0x100 drawn only. */
    int flags;
    int animation;
    /** Frame within the animation. */
    int frame;
    int id;
    int slot;
    Sprite sprite;
    /** Left, top, right, bottom of the body in map pixels. */
    int[] box = new int[4];
    int[] bounds;
    int[] cameraTarget;
    int focusMode;
    /** Middle of the frame shown, in map pixels. */
    int[] hotspot = new int[2];
    Entity attached;
    Entity carrier;
    Entity child;
    Entity owner;
    boolean active;
    boolean alive = true;
    boolean facingLeft;
    boolean grounded;
    boolean visible = true;
    int alpha;
    int alphaLast;
    int alphaTarget;
    int armor;
    int counter;
    int depth;
    int distance;
    int fallState;
    int hitCount;
    int segments;
    int sortOrder;
    int speed;
    int speedX;
    int status;
    int targetId;
    int targetIndex;
    int timer;
    int trackX;
    /** Width of the animation's first frame. */
    int width = 1;

    private int bodyWidth = 20;
    private int bodyHeight = 40;
    private int tick;
    private int animatedAt = -1;
    private boolean animationDone;
    private int hurtTimer;
    private int attackTimer;
    private int downTimer;
    private int lastY;

    Entity() {
        flags = 1;
        hp = 1;
    }

    Entity(short[] rec) {
        this();
        kind = rec[0];
        posX = rec[1];
        posY = rec[2];
        variant = rec[3];
        id = rec[5];
        sprite = spriteOf(kind);
        hp = mostHealth();
        speed = kind == 41 ? 0 : kind == 53 ? 4 : kind == 27 || kind == 34 ? 3 : 2;
        if (kind == 3) {
            totalCoins++;
        }
        // On a type 4 stage kind 61 is the boss the title card starts.
        if (kind == 61 && BootCanvas.levelTypes[BootCanvas.stage] == 4) {
            BootCanvas.boss = this;
        }
        measureBody();
        setAnimation(0);
        updateBox();
    }

    private static Sprite spriteOf(int kind) {
        return kind < spriteSlots.length && spriteSlots[kind] >= 0 ? BootCanvas.getSprite(spriteSlots[kind]) : null;
    }

    private int mostHealth() {
        int difficulty = BootCanvas.difficulty;
        switch (kind) {
            case 0:
            case 37:
                return BootCanvas.maxHealth;
            case 13:
                return 150;
            case 27:
                return 20;
            case 53:
                return 30;
            case 34:
                return variant == 0 ? type34Health[difficulty] : type34AltHealth[difficulty];
            case 46:
                return type46Health[difficulty];
            case 61:
                return type61Health[BootCanvas.levelTypes[BootCanvas.stage] == 4 ? 0 : 1];
            case 72:
                return type72Health[difficulty];
            default:
                return 1;
        }
    }

    private boolean isFoe() {
        return kind == 27 || kind == 53 || kind == 34 || kind == 46 || kind == 61 || kind == 72 || kind == 41;
    }

    private int contactDamage() {
        return kind == 34 || kind == 61 ? 10 : kind == 46 || kind == 72 || kind == 53 ? 6 : 4;
    }

    /** The body is the box of the sprite's first frame, kept even so that posX is its middle. */
    private void measureBody() {
        if (sprite == null || sprite.frameTotal == 0) {
            return;
        }
        int f = sprite.animFrames.length > 0 && sprite.animFrames[0].length > 0 ? sprite.animFrames[0][0] : 0;
        int[] b = new int[4];
        sprite.getBounds(b, f, 0, 0, 0, 0, 0);
        if (b[2] > b[0] && b[3] > b[1]) {
            bodyWidth = (b[2] - b[0] + 1) & ~1;
            bodyHeight = b[3] - b[1];
        }
    }

    // ---- Tiles ----

    private static int tile(int px) {
        return px >= 0 ? px / 24 : (px - 23) / 24;
    }

    /** A solid tile in the tile row, between the pixel columns left and right. */
    private static boolean solidRow(int row, int left, int right) {
        for (int col = tile(left); col <= tile(right); col++) {
            if (BootCanvas.getTile(col, row) == SOLID) {
                return true;
            }
        }
        return false;
    }

    /** A solid tile in the tile column, between the pixel rows top and bottom. */
    private static boolean solidColumn(int col, int top, int bottom) {
        for (int row = tile(top); row <= tile(bottom); row++) {
            if (BootCanvas.getTile(col, row) == SOLID) {
                return true;
            }
        }
        return false;
    }

    /** Moves by vx and falls under gravity, stopped by solid tiles; sets grounded. */
    private void move() {
        int half = bodyWidth / 2;
        if (vx != 0) {
            int x = posX + vx;
            int edge = tile(vx > 0 ? x + half - 1 : x - half);
            if (edge != tile(vx > 0 ? posX + half - 1 : posX - half)
                    && solidColumn(edge, posY - bodyHeight, posY - 1)) {
                x = vx > 0 ? edge * 24 - half : (edge + 1) * 24 + half;
                vx = 0;
            }
            posX = x;
        }
        vy += GRAVITY;
        if (vy > MAX_FALL) {
            vy = MAX_FALL;
        }
        int y = posY + vy;
        if (vy > 0) {
            int row = tile(y - 1);
            if (row != tile(posY - 1) && solidRow(row, posX - half, posX + half - 1)) {
                y = row * 24;
            }
        } else if (vy < 0) {
            int row = tile(y - bodyHeight);
            if (row != tile(posY - bodyHeight) && solidRow(row, posX - half, posX + half - 1)) {
                y = (row + 1) * 24 + bodyHeight;
                vy = 0;
            }
        }
        posY = y;
        grounded = vy >= 0 && solidRow(tile(posY), posX - half, posX + half - 1);
        if (grounded) {
            vy = 0;
        }
    }

    // ---- Update ----

    /** The character played. */
    private static Entity hero() {
        return rightPlayerActive && BootCanvas.companion != null ? BootCanvas.companion : BootCanvas.player;
    }

    /** One frame of the entity's own behaviour. */
    void update() {
        if (this == hero()) {
            control();
        } else if (kind == 41) {
            fly();
        } else if (isFoe()) {
            chase();
        } else if (this == BootCanvas.player || this == BootCanvas.companion) {
            vx = 0;
            move();
        } else if (kind == 42 && animation == 19 && animationDone) {
            setAnimation(20);
        }
        trackX = posX;
        speedX = vx;
        depth = posY;
        lastY = posY;
        updateBox();
    }

    /** The character played: runs, jumps and attacks by the keys. */
    private void control() {
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        if (attackTimer > 0) {
            attackTimer--;
        }
        if (state == DOWN) {
            vx = 0;
            move();
            if (++downTimer == DOWN_FRAMES) {
                BootCanvas.changeState(13);
            }
            return;
        }
        if (state >= AIM_UP && state <= AIM_DOWN) {
            aim();
            return;
        }
        if (hurtTimer <= HURT_FRAMES - KNOCKED_FRAMES && BootCanvas.exitTimer < 1) {
            boolean left = BootCanvas.isAnyHeld(KEY_LEFT);
            boolean right = BootCanvas.isAnyHeld(KEY_RIGHT);
            vx = left == right ? 0 : left ? -RUN_SPEED : RUN_SPEED;
            if (vx != 0) {
                facingLeft = vx < 0;
            }
            if (grounded && BootCanvas.isKeyPressed(KEY_UP)) {
                vy = -JUMP_SPEED;
            }
            if (attackTimer == 0 && BootCanvas.isKeyPressed(KEY_FIRE)) {
                // The companion aims ahead instead; the press is used up.
                if (kind == 13) {
                    BootCanvas.clearInput(KEY_FIRE);
                    setState(AIM_UP + 2);
                    aim();
                    return;
                }
                attackTimer = ATTACK_FRAMES;
            }
        } else if (BootCanvas.exitTimer >= 1) {
            vx = 0;
        }
        move();
        enter(hurtTimer > HURT_FRAMES - KNOCKED_FRAMES ? HURT : attackTimer > 0 ? ATTACK
                : !grounded ? AIR : vx != 0 ? RUN : STAND);
    }

    /**
     * The companion aiming: up and down turn the aim a step, left and right turn it about, fire
     * shoots along it and ends the aim. The line starts at the middle of the body.
     */
    private void aim() {
        vx = 0;
        move();
        if (BootCanvas.isKeyPressed(KEY_FIRE)) {
            shot = new Entity();
            shot.sprite = sprite;
            shot.setAnimation(53);
            shot.posX = lineX1;
            shot.posY = lineY1;
            shot.vx = (lineX2 - lineX1) * SHOT_SPEED / AIM_LENGTH;
            shot.vy = (lineY2 - lineY1) * SHOT_SPEED / AIM_LENGTH;
            setState(STAND);
            return;
        }
        if (BootCanvas.isKeyPressed(KEY_UP) && state > AIM_UP) {
            setState(state - 1);
        } else if (BootCanvas.isKeyPressed(KEY_DOWN) && state < AIM_DOWN) {
            setState(state + 1);
        }
        if (BootCanvas.isKeyPressed(KEY_LEFT | KEY_RIGHT)) {
            facingLeft = BootCanvas.isKeyPressed(KEY_LEFT);
        }
        aimAngle = (state - AIM_UP + 1) * 30;
        lineX1 = posX;
        lineY1 = posY - bodyHeight / 2;
        lineX2 = lineX1 + (facingLeft ? -AIM_LENGTH : AIM_LENGTH) * BootCanvas.sin(aimAngle) / BootCanvas.sin(90);
        lineY2 = lineY1 - AIM_LENGTH * BootCanvas.cos(aimAngle) / BootCanvas.sin(90);
    }

    /** An enemy: wakes when the character played comes near, then walks at it, not off ledges. */
    private void chase() {
        if (state == DOWN) {
            vx = 0;
            move();
            if (++downTimer >= DOWN_FRAMES) {
                alive = false;
            }
            return;
        }
        Entity hero = hero();
        int dx = hero.posX - posX;
        if (!active && Math.abs(dx) < 200 && Math.abs(hero.posY - posY) < 160) {
            activate();
            // A boss turns the boss music on.
            if (kind == 34 && BootCanvas.bossFight == 0) {
                BootCanvas.bossFight = 1;
                BootCanvas.playStageMusic();
            }
        }
        if (hurtTimer > 0) {
            hurtTimer--;
            vx = vx * 3 / 4;
        } else if (active) {
            facingLeft = dx < 0;
            vx = Math.abs(dx) <= speed ? 0 : facingLeft ? -speed : speed;
            int ahead = facingLeft ? box[0] - 1 : box[2] + 1;
            if (grounded && BootCanvas.getTile(tile(ahead), tile(posY)) != SOLID) {
                vx = 0;
            }
        }
        move();
        enter(hurtTimer > 0 ? HURT : vx != 0 ? RUN : STAND);
    }

    /**
     * A type 4 enemy flies across from the side it was put on. Beaten, it drops below the view, where
     * the canvas puts it back above, and it comes again.
     */
    private void fly() {
        if (state == DOWN) {
            if (posY < lastY) {
                state = STAND;
                hp = 1;
                hurtTimer = 0;
                speed = 0;
            } else {
                posY += 8;
                return;
            }
        }
        if (speed == 0) {
            speed = BootCanvas.randomRange(2, 5);
            facingLeft = posX > BootCanvas.mapPixelWidth / 2;
        }
        if (posX < -144 || posX > BootCanvas.mapPixelWidth + 144) {
            facingLeft = posX > 0;
        }
        posX += facingLeft ? -speed : speed;
    }

    /** Sets the state and its animation when the state changes. */
    private void enter(int newState) {
        if (newState != state) {
            setState(newState);
        }
    }

    /** Takes a blow from the character played. */
    private void struck(Entity by) {
        hp -= ATTACK_DAMAGE;
        hurtTimer = ATTACK_FRAMES + 1;
        vx = by.posX < posX ? 6 : -6;
        if (hp > 0) {
            return;
        }
        hp = 0;
        downTimer = 0;
        state = DOWN;
        if (kind != 41) {
            setAnimation(STATE_ANIMS[DOWN]);
        }
        BootCanvas.incrementStat(0);
        if (kind == 34 && BootCanvas.bossFight > 0) {
            BootCanvas.bossFight = 0;
            BootCanvas.playStageMusic();
        }
    }

    /** The character played loses health to an enemy; at none it goes down and the game is over. */
    private void hurt(int amount, Entity by) {
        if (cheatMode || hurtTimer > 0 || state == DOWN) {
            return;
        }
        hp -= amount;
        if (hp <= 0) {
            hp = 0;
            downTimer = 0;
            setState(DOWN);
            return;
        }
        hurtTimer = HURT_FRAMES;
        attackTimer = 0;
        vx = by.posX > posX ? -RUN_SPEED : RUN_SPEED;
        vy = -8;
        setState(HURT);
    }

    private static boolean overlap(int[] a, int l, int t, int r, int b) {
        return a[0] < r && l < a[2] && a[1] < b && t < a[3];
    }

    /**
     * Once a frame, after every entity moved: the blows of the character played, enemies touching
     * it, coins, checkpoints and level exits.
     */
    static void updateAI() {
        Entity hero = hero();
        if (hero == null) {
            return;
        }
        hero.updateBox();
        int[] body = hero.box;
        boolean striking = hero.state == ATTACK;
        int reachLeft = hero.facingLeft ? body[0] - ATTACK_REACH : hero.posX;
        int reachRight = hero.facingLeft ? hero.posX : body[2] + ATTACK_REACH;
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            Entity e = BootCanvas.objects[i];
            if (e == null || e == hero || !e.alive) {
                continue;
            }
            e.updateBox();
            if (e.isFoe()) {
                if (e.state == DOWN) {
                    continue;
                }
                if (striking && e.hurtTimer == 0 && overlap(e.box, reachLeft, body[1], reachRight, body[3])) {
                    e.struck(hero);
                } else if (overlap(e.box, body[0], body[1], body[2], body[3])) {
                    hero.hurt(e.contactDamage(), e);
                }
            } else if (!overlap(e.box, body[0], body[1], body[2], body[3])) {
                continue;
            } else if (e.kind == 3) {
                e.alive = false;
                BootCanvas.incrementStat(3);
            } else if (e.kind == 42 && e.animation != 19 && e.animation != 20) {
                e.setAnimation(19);
                saveCheckpoint();
            } else if (e.kind == 44 && BootCanvas.indexOfScript(e.id) >= 0) {
                e.alive = false;
                BootCanvas.resetScript(BootCanvas.indexOfScript(e.id));
            }
        }
        for (int i = 0; i < exitCount && BootCanvas.exitTimer < 1; i += 4) {
            if (overlap(body, exits[i], exits[i + 1], exits[i + 2], exits[i + 3])) {
                BootCanvas.exitTimer = 1;
            }
        }
        // The switch, unless the key skipped a script this frame; the canvas plays its intro while
        // switchTimer counts down from 27.
        if (BootCanvas.companion != null && hero.state != DOWN && BootCanvas.isKeyPressed(KEY_SWITCH)
                && !BootCanvas.cutsceneSkipped) {
            hero.resetState();
            rightPlayerActive = !rightPlayerActive;
            BootCanvas.switchTimer = 27;
        }
    }

    /** Keeps the player's place and counters, and the state of every level object. */
    private static void saveCheckpoint() {
        Entity p = BootCanvas.player;
        BootCanvas.writeShort(saveData, 0, (short) 1);
        BootCanvas.writeShort(saveData, 2, (short) p.posX);
        BootCanvas.writeShort(saveData, 4, (short) p.posY);
        BootCanvas.writeShort(saveData, 6, (short) p.posZ);
        BootCanvas.writeShort(saveData, 8, (short) (p.facingLeft ? 1 : 0));
        BootCanvas.writeShort(saveData, 10, (short) BootCanvas.stats[0]);
        BootCanvas.writeShort(saveData, 12, (short) BootCanvas.stats[3]);
        BootCanvas.writeShort(saveData, 14, (short) (BootCanvas.stats[2] / 1000));
        BootCanvas.writeByte(saveData, 16, BootCanvas.alpha);
        BootCanvas.writeByte(saveData, 17, BootCanvas.beta);
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            Entity e = BootCanvas.objects[i];
            if (e != null && e.slot >= 0) {
                BootCanvas.saveEntity(e, e.slot);
            }
        }
    }

    /** Survival: while fewer than three enemies are about, one comes in at an edge of the view every 100 frames. */
    static void updateSurvival() {
        if (++eventTimer < 100) {
            return;
        }
        eventTimer = 0;
        int foes = 0;
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            Entity e = BootCanvas.objects[i];
            if (e != null && e.alive && e.isFoe()) {
                foes++;
            }
        }
        if (foes >= 3) {
            return;
        }
        short[] rec = new short[6];
        rec[0] = (short) (eventCount++ % 2 == 0 ? 27 : 53);
        rec[1] = (short) (BootCanvas.scrollX + (BootCanvas.randomRange(0, 2) == 0 ? 12 : 228));
        rec[2] = (short) (BootCanvas.player.posY - 48);
        BootCanvas.addEntity(new Entity(rec));
    }

    /** Takes entities that are no longer alive off the table. */
    static void clearDead() {
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            Entity e = BootCanvas.objects[i];
            if (e != null && !e.alive && (e.flags & 0x10) == 0) {
                BootCanvas.removeEntity(e);
            }
        }
    }

    /**
     * The companion's shot flies on. It ends on a solid tile, out of view, or in the first enemy
     * it meets, which takes a blow.
     */
    static void updateProjectiles() {
        if (shot == null) {
            return;
        }
        int x = shot.posX += shot.vx;
        int y = shot.posY += shot.vy;
        if (BootCanvas.getTile(tile(x), tile(y)) == SOLID || x < BootCanvas.scrollX || x > BootCanvas.scrollX + 240
                || y < BootCanvas.scrollY || y > BootCanvas.scrollY + 320) {
            shot = null;
            return;
        }
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            Entity e = BootCanvas.objects[i];
            if (e != null && e.alive && e.isFoe() && e.state != DOWN && overlap(e.box, x, y, x + 1, y + 1)) {
                e.struck(shot);
                shot = null;
                return;
            }
        }
    }

    /** Draws the companion's shot. */
    static void drawShot() {
        if (shot != null) {
            shot.draw(BootCanvas.scrollX, BootCanvas.scrollY);
        }
    }

    // ---- Loading and resets ----

    /** Before a level's records are read. */
    static void resetAll() {
        resetEntity();
        totalCoins = 0;
        clipEnabled = false;
        exitCount = 0;
    }

    /** Room for n level exits. */
    static void reserveExits(int n) {
        exits = new int[n * 4];
        exitCount = 0;
    }

    /** A level exit record: left, top, right, bottom from pos. */
    static void loadExit(byte[] data, int pos) {
        if (exits == null || exitCount >= exits.length) {
            return;
        }
        for (int i = 0; i < 4; i++, pos += 2) {
            exits[exitCount++] = (short) ((data[pos] & 0xff) + (data[pos + 1] << 8));
        }
    }

    /** After a level's records are read. */
    static void finishLoading() {
        updateEntities();
    }

    /** Brings every entity's box up to its place. */
    static void updateEntities() {
        if (BootCanvas.player != null) {
            BootCanvas.player.updateBox();
        }
        for (int i = 0; i < BootCanvas.objectCount; i++) {
            if (BootCanvas.objects[i] != null) {
                BootCanvas.objects[i].updateBox();
            }
        }
    }

    /** Forgets the entities a level singled out. */
    static void resetEntity() {
        targetEntity = null;
        focusEntity = null;
        lockedTarget = null;
        scrollAnchor = null;
        spare = null;
        shot = null;
        rightPlayerActive = false;
        centerCamera = false;
        bannerTime = 0;
        fadeTimer = 0;
    }

    static void clearEntityState() {
        resetEntity();
    }

    static void freeExits() {
        exits = null;
        exitCount = 0;
    }

    /** Drops an entity that spawnSpare made and nobody took. */
    static void clearSpare() {
        spare = null;
    }

    static boolean isScrollLocked() {
        return scrollAnchor != null;
    }

    // ---- Script and canvas calls ----

    /** Makes an entity of kind where this one stands, hidden, into spare (for a script). */
    void spawnSpare(int variant, int kind, int state, int sortOrder) {
        Entity e = new Entity();
        e.kind = kind;
        e.variant = variant;
        e.state = state;
        e.sortOrder = sortOrder;
        e.flags = 0;
        e.visible = false;
        e.sprite = spriteOf(kind);
        e.hp = e.mostHealth();
        e.posX = posX;
        e.posY = posY;
        e.measureBody();
        e.setAnimation(0);
        e.updateBox();
        spare = e;
    }

    void moveTo(int x, int y) {
        posX = x;
        posY = y;
        vx = 0;
        vy = 0;
        updateBox();
    }

    void setAnimation(int anim) {
        animation = anim;
        frame = 0;
        tick = 0;
        animationDone = false;
        if (hasAnimation()) {
            width = Math.max(1, sprite.frameRects[sprite.animFrames[anim][0]][2]);
        }
    }

    void setState(int newState) {
        state = newState;
        refreshState();
    }

    /** Shows the animation of the state. */
    void refreshState() {
        setAnimation(state >= 0 && state < STATE_ANIMS.length ? STATE_ANIMS[state] : 0);
    }

    /** Stands still with no blow, hurt or fall under way. */
    void initState() {
        vx = 0;
        vy = 0;
        hurtTimer = 0;
        attackTimer = 0;
        downTimer = 0;
    }

    void resetState() {
        initState();
        setState(STAND);
    }

    void updateBox() {
        int half = bodyWidth / 2;
        box[0] = posX - half;
        box[1] = posY - bodyHeight;
        box[2] = posX + half;
        box[3] = posY;
    }

    void refresh() {
        updateBox();
    }

    void updateDistance() {
        distance = BootCanvas.approxDistance(posX - BootCanvas.player.posX, posY - BootCanvas.player.posY);
    }

    /** Close enough across to be fought. */
    boolean isInRange() {
        return Math.abs(posX - hero().posX) < 160;
    }

    boolean isAlive() {
        return alive;
    }

    boolean isActive() {
        return active && alive;
    }

    /** An enemy that has not noticed the character played yet. */
    boolean isStealthed() {
        return isFoe() && !active;
    }

    boolean isAnimationDone() {
        return animationDone;
    }

    void activate() {
        active = true;
    }

    void dispose() {
        alive = false;
        owner = null;
        child = null;
        carrier = null;
        attached = null;
        if (targetEntity == this) {
            targetEntity = null;
        }
    }

    // ---- Drawing ----

    private boolean hasAnimation() {
        return sprite != null && animation >= 0 && animation < sprite.animFrames.length
                && sprite.animFrames[animation].length > 0;
    }

    /** Moves the animation on by one frame's tick, at most once per rendered frame. */
    private void advance() {
        if (animatedAt == BootCanvas.lastFrame || !hasAnimation()) {
            return;
        }
        animatedAt = BootCanvas.lastFrame;
        if (frame >= sprite.frameCount(animation)) {
            frame = 0;
        }
        if (++tick >= sprite.frameDuration(animation, frame)) {
            tick = 0;
            if (++frame >= sprite.frameCount(animation)) {
                frame = 0;
                animationDone = true;
            }
        }
    }

    /** Draws the frame shown at the screen point x, y; facing left mirrors it. */
    private void render(int x, int y) {
        if (hasAnimation() && frame < sprite.frameCount(animation)) {
            sprite.drawFrame(drawGraphics, animation, frame, x, y, facingLeft ? 1 : 0, 0, 0);
        }
    }

    /** Draws the entity in the stage, less the camera. */
    void drawInStage() {
        if ((flags & 1) == 0) {
            return;
        }
        advance();
        Graphics g = drawGraphics;
        int x = posX - BootCanvas.scrollX;
        int y = posY - BootCanvas.scrollY;
        if (clipEnabled) {
            g.setClip(clipLeft - BootCanvas.scrollX, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
        render(x, y);
        if (showHitbox) {
            g.setColor(0xFF0000);
            g.drawRect(box[0] - BootCanvas.scrollX, box[1] - BootCanvas.scrollY, box[2] - box[0], box[3] - box[1]);
        }
        if (clipEnabled) {
            g.setClip(0, 0, 240, 320);
        }
    }

    /** Draws the entity at its place less the offset. */
    void draw(int offsetX, int offsetY) {
        advance();
        render(posX - offsetX, posY - offsetY);
    }

    /** A HUD piece: moves by dx, dy and moves its animation on. */
    void animate(int dx, int dy) {
        posX += dx;
        posY += dy;
        advance();
    }

    /** A HUD piece: draws it at its place on the screen. */
    void paint() {
        render(posX, posY);
    }

    /** Moves the animation on, draws it in the stage and sets hotspot to the middle of its frame. */
    void updatePosition() {
        advance();
        render(posX - BootCanvas.scrollX, posY - BootCanvas.scrollY);
        hotspot[0] = posX;
        hotspot[1] = posY;
        if (hasAnimation() && frame < sprite.frameCount(animation)) {
            int[] b = new int[4];
            sprite.getBounds(b, sprite.animFrames[animation][frame], posX, posY, facingLeft ? 2 : 0, 0, 0);
            hotspot[0] = (b[0] + b[2]) / 2;
            hotspot[1] = (b[1] + b[3]) / 2;
        }
    }
}

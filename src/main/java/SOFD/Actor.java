package SOFD;

import javax.microedition.lcdui.Graphics;

/**
 * Every object of a level: the player, enemies and bosses, projectiles and shards, the linked
 * chain, rooms (type 22), script triggers (type 23), object rectangles (type 41) and cinematic
 * actors (negative types). Positions are world pixels: posX is the centre of the actor's box and
 * posY its bottom; speeds are 1/256 pixel per frame. Collision is the canvas's collision map read
 * through getCollisionTile, 20-pixel tiles, where any value but 0 is solid.
 *
 * A level record is [byte n][n x i16 LE]; the fields, each with its value when the record is too
 * short: 0 type, 1 id, 2 x, 3 y, 4 box width (20), 5 box height (20), 6 flags (1), 7 hit points
 * (0: cannot be hit), 8 walk speed, negative to start facing left (0), 9 damage to the player on
 * contact (0), 10 variant (0), 11 subType (0; 28 is the boss), 12 layer (0), 13 slot (0; a room's
 * background mode), 14 linkId (-1), 15 parentId (-1), 16 group (0: none), 17 param (0; type 23:
 * id of the action it starts, type 41: kind of its rectangle, any other type: more than 0 heads a
 * chain).
 *
 * The player's health is the canvas's health (of maxHealth), its weapon energy (of
 * maxEnergy) and the currency budget.
 */
final class Actor {
    static Graphics graphics;

    // the selected unit picks the weapon slot; weapons 0 shards, 1 three shots, 2 one big shot
    static int selectedUnit;
    static int currentSlot;
    static int[] weaponSlots = new int[]{0, 1};
    static int[] ammoCosts = new int[]{10, 15, 20};
    static int[] shardCounts = new int[]{4, 6, 8};
    // upgrade levels of the two units per kind; unit 0's kind-1 level starts at 1 (save offset 36)
    static int[] levelA = new int[2];
    static int[] levelB = new int[2];
    static int[] levelC = new int[2];
    static int[] levelD = new int[2];
    static boolean unlockedThree;
    static boolean unlockedFour;
    static boolean hasFourthUnit;
    static boolean rapidFire;

    static boolean godMode;
    static boolean invincible;
    static boolean invulnerable;
    static boolean superAttack;
    static boolean frozen;
    static boolean hidden;
    static boolean shortPress;

    // charging: comboTimer counts frames held, chargeTime milliseconds up to 450, comboCount the kind
    static int comboTimer;
    static int comboCount;
    static int chargeTime;
    static int attackKind;
    static int attackStage;
    static Actor[] projectiles;
    static Actor[] shards;
    static int shardCount;

    static Actor boss;
    static int bossMaxHitPoints = 1;
    static Actor tempActor;
    static Actor playerTarget;
    static Actor focusActor;
    static Actor cutsceneActor;
    static Actor currentTarget;
    static Actor activeTarget;
    static Actor lastTarget;
    static Actor contactActor;
    static Actor heldActor;
    static Actor mountActor;
    static Actor[] group = new Actor[3];
    static Actor[] carriedActors = new Actor[3];
    static short[] carriedIds = new short[]{-1, -1, -1};
    static Actor[] trackedActors;
    static Actor[] sharedActors;
    static Actor[] watchedActors;
    static Object activeEvent;
    static Object clampedLeft;

    static int mode;
    static boolean dialogOpen;
    static boolean menuOpen;
    static boolean cutscene;
    static boolean cutsceneCentered;
    static boolean lockScroll;
    static boolean panning;
    static int panStep;
    static int panSpeed;
    static int hudMode;
    static int eventId;
    static int stageId;
    static int waitTimer;
    static int markerFrame;
    static int markerLeft;
    static int markerRight;
    static int markerTop;
    static int markerOffsetX;
    static int markerOffsetY;

    static boolean slowMode;
    static int slowCounter;
    static int slowDivisor = 2;
    static boolean countdownActive;
    static int countdownId = -1;
    static int countdownLength;
    static int countdownTicks;

    static boolean autoScroll;
    static int autoScrollOffset;
    static int scrollSpeed;
    static int scrollBlock;
    static int scrollAccel;

    // the chain: segments 1..10 trail the head, chainLength pixels apart
    static Actor[] chainSegments;
    static boolean chainActive;
    static int chainHeadId;
    static int chainEatenId;
    static int chainTargetId;
    static int chainAttachMode;
    static int chainCounter;
    static int chainTimer;
    static int chainDirection;
    static int chainSpeed;
    static int chainLength;
    static int chainDelay;
    static byte[] headState = new byte[28];
    static byte[] segmentStates = new byte[220];

    // what the save keeps between levels
    static boolean auxPositionSaved;
    static boolean eventFlag0, eventFlag1, eventFlag2, eventFlag3, eventFlag4, eventFlag5, eventFlag6,
            eventFlag7, eventFlag8, eventFlag9, eventFlag10;
    static int savedCounter;
    static int savedStatus;
    static byte[] stageFlags = new byte[3];
    static byte[] roomStates = new byte[54];
    static byte[] saveBuffer = new byte[54];
    static int[] starAngles = new int[10];
    static int[] starSpeeds = new int[10];

    // slot 24: the page of the drift and the clouds (translucent page 38)
    static int[] spriteSlots = new int[25];
    static int[] typeToSpritePage = new int[100];

    static {
        for (int i = 0; i < typeToSpritePage.length; i++) {
            typeToSpritePage[i] = -1;
        }
        // type, page: the player 3, its aux actors 49, shots and shards 17
        int[] pages = new int[]{0, 3, 69, 49, 39, 17, 2, 4, 5, 5, 8, 6, 10, 7, 11, 8, 13, 9, 14, 10, 33, 12,
                42, 13, 45, 21, 50, 26, 72, 27, 73, 34, 74, 39, 78, 40, 79, 41, 81, 43, 83, 45, 84, 46, 85, 47,
                89, 0, 90, 1, 92, 2, 95, 32};
        for (int i = 0; i < pages.length; i += 2) {
            typeToSpritePage[pages[i]] = pages[i + 1];
        }
        spriteSlots[24] = 38;
        levelB[0] = 1;
    }

    private static final int GRAVITY = 128;
    private static final int MAX_FALL = 2560;
    private static final int WALK = 768;
    private static final int JUMP = -2304;
    private static final int KEY_LEFT = 4112;
    private static final int KEY_RIGHT = 8256;
    private static final int KEY_JUMP = 16388;
    private static final int KEY_FIRE = 65568;
    private static final int ANIM_WALK = 1;
    private static final int ANIM_JUMP = 2;
    private static final int ANIM_FALL = 3;
    private static final int ANIM_ATTACK = 4;
    private static final int ANIM_HURT = 5;
    private static final int ACTION_DEAD = 12;

    int typeId;
    int id;
    int posX;
    int posY;
    int[] bounds = new int[4];
    int flags = 1;
    boolean enabled = true;
    int variant;
    int subType;
    int layer;
    int sortY;
    int slot;
    int slotIndex = -99;
    int spawnIndex;
    int linkId = -1;
    int parentId = -1;
    int mapIndex;
    int[] groupData;
    int[] frameTable;
    Sprite sprite;
    Effect effect;

    int life = 1;
    int hitPoints;
    int state;
    int pendingState = -1;
    int action;
    int actionTimer;
    int aiMode;
    int anim;
    int frame;
    int timer;
    boolean facingLeft;
    int facing;
    int speed;
    int speedX;
    int speedY;
    boolean landed;
    boolean stunned;
    boolean clinging;
    int stance;
    boolean updated;
    boolean needsRedraw;
    int moveState;
    int offsetY;
    int targetX;
    int targetY;
    int attachMode;
    int counter;
    int phase;
    int weaponType;
    int linkX;
    int linkY;

    Actor linked;
    Actor attachedActor;
    Actor parent;
    Actor target;
    Actor source;
    Actor leader;
    Actor follower;
    Actor holder;
    Actor held;
    Actor trigger;
    Actor pathNode;
    Actor targetA;
    Actor targetB;

    private int boxW = 20;
    private int boxH = 20;
    private int damage;
    private int maxHitPoints;
    private int param;
    private int subX;
    private int subY;
    private int animTime;
    private boolean animEnded;
    private int hurtTimer;
    private int blinkTimer;
    private int spawnX;
    private int spawnY;
    private boolean spawnLeft;
    private int spawnFlags;
    private int parentX;
    private int parentY;
    private int lastX;

    /** An actor from one level record; fields[0] is its type and fields[1] its id. */
    Actor(short[] fields, int recordStart, byte fieldCount) {
        typeId = fields[0];
        id = fields[1];
        posX = field(fields, fieldCount, 2, 0);
        posY = field(fields, fieldCount, 3, 0);
        boxW = field(fields, fieldCount, 4, 20);
        boxH = field(fields, fieldCount, 5, 20);
        flags = field(fields, fieldCount, 6, 1) & 0xFFFF;
        hitPoints = maxHitPoints = field(fields, fieldCount, 7, 0);
        speed = field(fields, fieldCount, 8, 0);
        damage = field(fields, fieldCount, 9, 0);
        variant = field(fields, fieldCount, 10, 0);
        subType = field(fields, fieldCount, 11, 0);
        layer = field(fields, fieldCount, 12, 0);
        slot = field(fields, fieldCount, 13, 0);
        linkId = field(fields, fieldCount, 14, -1);
        parentId = field(fields, fieldCount, 15, -1);
        int groupId = field(fields, fieldCount, 16, 0);
        param = field(fields, fieldCount, 17, 0);
        if (groupId != 0) {
            groupData = new int[]{groupId};
        }
        facingLeft = speed < 0;
        speed = Math.abs(speed);
        enabled = (flags & 1) != 0;
        sortY = typeId == 0 ? 250 : layer;
        effect = new Effect(this);
        if (BootCanvas.sprites != null && typeId >= 0 && typeId < typeToSpritePage.length
                && typeToSpritePage[typeId] >= 0) {
            sprite = BootCanvas.getSprite(typeToSpritePage[typeId]);
        }
        if (typeId == 0) {
            life = 2;
            if (boxW == 20 && boxH == 20) {
                boxW = 24;
                boxH = 56;
            }
        } else if (typeId == 41) {
            // its rectangle is drawn by the canvas while it lives
            mapIndex = BootCanvas.objectCount++;
            BootCanvas.objectRects[mapIndex * 5] = posX - boxW / 2;
            BootCanvas.objectRects[mapIndex * 5 + 1] = posY - boxH;
            BootCanvas.objectRects[mapIndex * 5 + 2] = boxW;
            BootCanvas.objectRects[mapIndex * 5 + 3] = boxH;
            BootCanvas.objectRects[mapIndex * 5 + 4] = param;
        }
        spawnX = posX;
        spawnY = posY;
        spawnLeft = facingLeft;
        spawnFlags = flags;
        updateBounds();
    }

    private Actor(int type) {
        typeId = type;
        effect = new Effect(this);
    }

    private static int field(short[] fields, int count, int index, int absent) {
        return index < count ? fields[index] : absent;
    }

    /** Runs once the canvas has registered the actor. */
    void activate() {
        slotIndex = spawnIndex;
        if (parentId != -1) {
            setParent(BootCanvas.findActorById(parentId));
        }
        if (subType == 28) {
            boss = this;
            bossMaxHitPoints = hitPoints > 0 ? hitPoints : 1;
        }
        if (param > 0 && typeId != 23 && typeId != 41) {
            createChain();
            chainSegments[0] = this;
            chainHeadId = id;
            for (int i = 1; i < chainSegments.length; i++) {
                chainSegments[i].posX = posX;
                chainSegments[i].posY = posY;
            }
            applyAttachMode();
        }
    }

    /** Drops the actor when its level is reset. */
    void release() {
        sprite = null;
        linked = null;
        attachedActor = null;
        parent = null;
    }

    /** Runs when the canvas unregisters the actor. */
    void destroy() {
        if (chainSegments != null && chainSegments[0] == this) {
            for (int i = 1; i < chainSegments.length; i++) {
                BootCanvas.unregisterActor(chainSegments[i]);
            }
            chainSegments = null;
            chainActive = false;
        }
        if (boss == this && life > 0) {
            boss = null;
        }
        attachedActor = null;
        parent = null;
    }

    boolean isActive() {
        return enabled && (flags & 1024) == 0;
    }

    /** Alive, or still playing its death. */
    boolean isAlive() {
        return life > 0 || action == ACTION_DEAD && timer > 0;
    }

    /** Put away, out of its room; the canvas brings it back when a room it overlaps takes focus. */
    boolean isExpired() {
        return (flags & 1024) != 0;
    }

    /** Outside the room in focus (or the view, without one). */
    boolean isOffscreen() {
        updateBounds();
        return !overlaps(bounds, BootCanvas.focusRoom != null ? BootCanvas.focusRoom.bounds
                : BootCanvas.cameraBounds);
    }

    void setActive(boolean active) {
        if (active) {
            flags &= ~1024;
        } else {
            flags |= 1024;
            speedX = 0;
        }
    }

    /** Back at its start, whole. */
    void respawn() {
        posX = spawnX;
        posY = spawnY;
        facingLeft = spawnLeft;
        flags = spawnFlags;
        hitPoints = maxHitPoints;
        life = 1;
        speedX = speedY = 0;
        needsRedraw = false;
        setState(0);
        setAction(0);
        updateBounds();
    }

    /** A dead actor waiting to go: the canvas calls this from its paint list. */
    void applyMode(int mode) {
        needsRedraw = false;
        BootCanvas.unregisterActor(this);
    }

    void setParent(Actor a) {
        parent = a;
        if (a != null) {
            parentX = a.posX;
            parentY = a.posY;
        }
    }

    void setLink(Actor a) {
        linked = a;
    }

    void setState(int s) {
        state = s;
        timer = 0;
    }

    /** An action is also the animation of that number in the actor's page. */
    void setAction(int a) {
        action = a;
        actionTimer = 0;
        setAnimation(a);
    }

    void setAnimation(int a) {
        anim = a;
        frame = 0;
        animTime = 0;
        animEnded = false;
    }

    /** Shows frame f of the page itself, out of any animation. */
    void setFrame(int f) {
        anim = -1;
        frame = f;
    }

    /** Restores the player's saved state; 0, or a save of another level, starts it at its record. */
    void restoreState(short s) {
        if (s == 0 || BootCanvas.bufferData[14] != BootCanvas.levelIndex) {
            posX = spawnX;
            posY = spawnY;
            facingLeft = spawnLeft;
            setState(0);
        } else {
            setState(s);
        }
        speedX = speedY = 0;
        updateBounds();
    }

    /** Scripts move the actor (op 100). */
    void moveTo(int x, int y) {
        posX = x;
        posY = y;
        subX = subY = 0;
        updateBounds();
    }

    int kind() {
        return subType;
    }

    void updateBounds() {
        bounds[0] = posX - boxW / 2;
        bounds[1] = posY - boxH;
        bounds[2] = bounds[0] + boxW;
        bounds[3] = posY;
    }

    /** Solid ground under the feet (down) or a solid ceiling over the head (up). */
    boolean isBlocked(boolean up) {
        updateBounds();
        return up ? solidRow(bounds[1] - 1) : solidRow(posY);
    }

    static boolean overlaps(int[] a, int[] b) {
        return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
    }

    /** Both first groups are the same. */
    static boolean sameGroup(int[] a, int[] b) {
        return a != null && b != null && a[0] == b[0];
    }

    /** The groups share one. */
    static boolean inSameGroup(int[] a, int[] b) {
        if (a == null || b == null) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i] == b[j]) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- update ----

    void update() {
        updated = true;
        if ((flags & 1024) != 0) {
            return;
        }
        if (pendingState >= 0 && isActive()) {
            setState(pendingState);
            pendingState = -1;
        }
        if (this == BootCanvas.player) {
            updatePlayer();
            return;
        }
        if (parent != null) {
            posX += parent.posX - parentX;
            posY += parent.posY - parentY;
            parentX = parent.posX;
            parentY = parent.posY;
        }
        if (life == 0) {
            if (timer > 0 && --timer == 0) {
                if (typeId == 5) {
                    flags |= 1024;
                } else {
                    needsRedraw = true;
                }
            }
            animate();
            return;
        }
        if (typeId == 39) {
            updateShot();
        } else if (typeId == 23) {
            updateTrigger();
        } else if (typeId == 33) {
            lastX = posX;
            if (speedX == 0) {
                speedX = facingLeft ? -speed : speed;
            }
            move(false);
            if (speedX == 0) {
                facingLeft = !facingLeft;
            }
        } else if (typeId != 22 && enabled) {
            updateWalker();
        }
        if (chainSegments != null && chainSegments[0] == this) {
            updateChain();
        }
        animate();
        updateBounds();
    }

    /** Rooms: the one the player walks into takes the camera's focus and limits. */
    void updateAi() {
        Actor p = BootCanvas.player;
        updateBounds();
        // where rooms overlap, the room in focus keeps it
        if (p == null || !enabled || !holds(p)
                || BootCanvas.focusRoom != null && BootCanvas.focusRoom.holds(p)) {
            return;
        }
        BootCanvas.setFocusActor(this);
        BootCanvas.cameraMinX = bounds[0];
        BootCanvas.cameraMaxX = bounds[2];
        BootCanvas.cameraMinY = bounds[1];
        BootCanvas.cameraMaxY = bounds[3];
        p.groupData = groupData;
    }

    private boolean holds(Actor p) {
        return p.posX >= bounds[0] && p.posX < bounds[2] && p.posY > bounds[1] && p.posY <= bounds[3];
    }

    private void updatePlayer() {
        if (life == 0) {
            speedX = 0;
            move(true);
            animate();
            updateBounds();
            // the death has played: the game-over letterbox
            if (timer > 0 && --timer == 0) {
                BootCanvas.changeScreen(15);
            }
            return;
        }
        currentSlot = selectedUnit < weaponSlots.length ? selectedUnit : 0;
        if (hurtTimer > 0 && --hurtTimer == 0) {
            stunned = false;
            setState(0);
        }
        if (invulnerable && ++blinkTimer > 45) {
            invulnerable = false;
        }
        if (action == 24 || action == 25 || action == 32 || action == 33) {
            // casting: the canvas fires on 25 and 33; the cast animations end it
            speedX = 0;
            if (++actionTimer > 20) {
                attackStage = 0;
                setAction(0);
            }
        } else if (!frozen && !stunned) {
            readControls();
        }
        int platformX = playerTarget != null ? playerTarget.posX - playerTarget.lastX : 0;
        posX += platformX;
        int oldBottom = posY;
        move(true);
        landOnPlatform(oldBottom);
        if (landed) {
            if (state == 5 || state == 6) {
                setState(speedX == 0 ? 0 : 1);
            }
        } else if (speedY >= 0 && state != 6 && state != 11 && state != 16) {
            setState(6);
        }
        updateBounds();
        // getCollisionTile floors the map but in type 2 levels: reaching the world's bottom is a fall
        if (BootCanvas.health <= 0 || posY >= BootCanvas.worldHeight) {
            die();
        } else {
            life = BootCanvas.health * 4 <= BootCanvas.maxHealth ? 1 : 2;
        }
        if (boss != null && boss.groupData != null && groupData != null) {
            if (sameGroup(boss.groupData, groupData)) {
                boss.flags &= ~0x20;
            } else {
                boss.flags |= 0x20;
            }
        }
        if (autoScroll) {
            autoScrollOffset -= scrollSpeed >> 8;
        }
        pickAnimation();
        animate();
        BootCanvas.updateSpecialObjects();
    }

    private void readControls() {
        boolean attacking = state == 16;
        if (BootCanvas.isKeyHeld(KEY_LEFT) && !attacking) {
            speedX = -WALK;
            facingLeft = true;
        } else if (BootCanvas.isKeyHeld(KEY_RIGHT) && !attacking) {
            speedX = WALK;
            facingLeft = false;
        } else {
            speedX = 0;
        }
        if (landed && state != 5 && BootCanvas.isKeyPressed(KEY_JUMP)) {
            speedY = JUMP;
            landed = false;
            playerTarget = null;
            shortPress = false;
            setState(5);
        }
        // a tap (the canvas measures it in states 5 and 6) makes a low jump
        if (state == 5 && shortPress && speedY < 0) {
            speedY /= 2;
            shortPress = false;
        }
        if (attacking) {
            if (++actionTimer == 3) {
                int reach = facingLeft ? bounds[0] - 30 : bounds[2];
                hitAll(new int[]{reach, bounds[1], reach + 30, bounds[3] - 10}, 1 + levelA[selectedUnit & 1]);
            }
            if (actionTimer >= 12) {
                setState(landed ? 0 : 6);
            }
        } else if (BootCanvas.isKeyPressed(KEY_FIRE)) {
            setState(16);
            setAction(ANIM_ATTACK);
            attackStage = 0;
        } else if (BootCanvas.isKeyHeld(KEY_FIRE)) {
            // holding fire charges the weapon of the current slot
            comboTimer++;
            comboCount = weaponSlots[currentSlot] == 0 ? 0 : 1;
            attackStage = 1;
            if (chargeTime < 450) {
                chargeTime += BootCanvas.frameDelta;
            }
        } else if (comboTimer > 0) {
            if (chargeTime >= 450) {
                // the canvas grows its ring from fadeLevel 0 and fires the weapon at its end
                setAction(comboCount == 0 ? 25 : 33);
                BootCanvas.fadeLevel = 0;
            } else {
                attackStage = 0;
            }
            comboTimer = 0;
            chargeTime = 0;
        }
        int walking = speedX == 0 ? 0 : 1;
        if (state != 16 && state != 5 && state != 6 && landed && state != walking) {
            setState(walking);
        }
    }

    private void pickAnimation() {
        if (action == 24 || action == 25 || action == 32 || action == 33 || life == 0) {
            return;
        }
        int a = state == 16 ? ANIM_ATTACK : state == 11 ? ANIM_HURT : state == 5 ? ANIM_JUMP
                : state == 6 ? ANIM_FALL : state == 1 ? ANIM_WALK : 0;
        if (a != action) {
            setAction(a);
        }
    }

    private void landOnPlatform(int oldBottom) {
        if (speedY < 0) {
            playerTarget = null;
            return;
        }
        for (int i = 0; i < BootCanvas.activeActorCount; i++) {
            Actor a = BootCanvas.activeActors[i];
            if (a != null && a.typeId == 33 && (a.flags & 1024) == 0 && posX >= a.bounds[0] && posX < a.bounds[2]
                    && oldBottom <= a.bounds[1] && posY >= a.bounds[1]) {
                posY = a.bounds[1];
                speedY = 0;
                subY = 0;
                landed = true;
                playerTarget = a;
                return;
            }
        }
        if (!landed) {
            playerTarget = null;
        }
    }

    /** The player loses health; nothing while invincible (god mode) or blinking after a hit. */
    private void hurt(int amount, int fromX) {
        if (invincible || invulnerable || life == 0) {
            return;
        }
        BootCanvas.health -= amount;
        BootCanvas.forceUpdate = true;
        if (BootCanvas.health <= 0) {
            BootCanvas.health = 0;
            die();
            return;
        }
        setState(11);
        stunned = true;
        hurtTimer = 15;
        invulnerable = true;
        blinkTimer = 0;
        speedX = fromX > posX ? -512 : 512;
        speedY = -768;
        comboTimer = 0;
        chargeTime = 0;
    }

    private void die() {
        if (life == 0) {
            return;
        }
        life = 0;
        speedX = 0;
        stunned = false;
        setAction(ACTION_DEAD);
        timer = this == BootCanvas.player ? 30 : 20;
        if (this == BootCanvas.player) {
            return;
        }
        // what the player earns; type 5 is put away when its death has played, to come back
        BootCanvas.budget += 50 * maxHitPoints;
        BootCanvas.forceUpdate = true;
        if (this == boss) {
            flags |= 0x80;
        }
        if (chainSegments != null && chainSegments[0] == this) {
            chainActive = false;
        }
    }

    /** An enemy (any actor with hit points) takes a hit from the player's side. */
    private void takeHit(int amount, int fromX) {
        if (hitPoints <= 0 || life == 0 || hurtTimer > 0) {
            return;
        }
        lastTarget = this;
        hitPoints -= superAttack ? amount * 10 : amount;
        if (hitPoints <= 0) {
            hitPoints = 0;
            die();
            return;
        }
        hurtTimer = 8;
        stunned = true;
        speedX = fromX > posX ? -512 : 512;
    }

    private static boolean hittable(Actor a) {
        return a != null && a != BootCanvas.player && a.hitPoints > 0 && a.life > 0 && (a.flags & 1024) == 0;
    }

    /** Hits every hittable actor overlapping box; returns whether one was hit. */
    private boolean hitAll(int[] box, int amount) {
        boolean hit = false;
        for (int i = 0; i < BootCanvas.activeActorCount; i++) {
            Actor a = BootCanvas.activeActors[i];
            if (hittable(a) && a != this && a.typeId != 39) {
                a.updateBounds();
                if (overlaps(box, a.bounds)) {
                    a.takeHit(amount, posX);
                    hit = true;
                }
            }
        }
        return hit;
    }

    /** Enemies walk their speed, turning at walls and ledges, and hurt the player they touch. */
    private void updateWalker() {
        if (hurtTimer > 0) {
            if (--hurtTimer == 0) {
                stunned = false;
                speedX = 0;
            }
            move(speed != 0);
        } else if (speed != 0 && aiMode == 0) {
            speedX = facingLeft ? -speed : speed;
            move(true);
            updateBounds();
            if (speedX == 0 || landed && !solid(facingLeft ? bounds[0] - 1 : bounds[2], posY)) {
                facingLeft = !facingLeft;
            }
        }
        updateBounds();
        Actor p = BootCanvas.player;
        if (damage > 0 && p != null && overlaps(bounds, p.bounds)) {
            contactActor = this;
            p.hurt(damage, posX);
        }
    }

    /** Shots fly their speed until they hit a wall or an enemy; shards circle the player. */
    private void updateShot() {
        if (state == 21) {
            if (++timer > 6) {
                BootCanvas.unregisterActor(this);
            }
            return;
        }
        if (state < 18) {
            // an effect: its animation once
            if (animEnded || ++timer > 60) {
                BootCanvas.unregisterActor(this);
            }
            return;
        }
        int amount = 1 + levelB[selectedUnit & 1];
        if (variant == 600) {
            Actor p = BootCanvas.player;
            int angle = phase + slot * 360 / (shardCount > 0 ? shardCount : 1) + counter * 12;
            int r = counter * 4 < 40 ? counter * 4 : 40;
            posX = p.posX + (r * BootCanvas.lookupCos(angle) >> 8);
            posY = p.posY - 22 + (r * BootCanvas.lookupSin(angle) >> 8);
            amount = 1 + levelC[selectedUnit & 1];
            if (++counter > 40) {
                setState(21);
            }
        } else {
            posX += speedX >> 8;
            posY += speedY >> 8;
            if (solid(posX, posY) || posX < BootCanvas.cameraX - 60 || posX > BootCanvas.cameraX + 300) {
                setState(21);
            }
        }
        updateBounds();
        if (hitAll(bounds, amount) && variant != 600) {
            setState(21);
        }
    }

    /** Starts its action when the player steps in, once. */
    private void updateTrigger() {
        Actor p = BootCanvas.player;
        if (!enabled || p == null || !overlaps(bounds, p.bounds)) {
            return;
        }
        int index = BootCanvas.indexOfActionId(param);
        BootCanvas.unregisterActor(this);
        if (index >= 0) {
            BootCanvas.startScript(index);
        }
    }

    /** Shots and shards begin to fly. */
    void start() {
        setState(18);
        counter = 0;
    }

    /** Event 2: the player stays in its animation while the ring grows round it. */
    void tick() {
        speedX = 0;
        animate();
    }

    /** The ring has grown: its event ends. */
    void finishMove() {
        BootCanvas.endEvent();
        setState(0);
    }

    // ---- collision ----

    private static int tile(int px) {
        return px >= 0 ? px / 20 : (px - 19) / 20;
    }

    private static boolean solid(int px, int py) {
        return BootCanvas.getCollisionTile(tile(px), tile(py)) != 0;
    }

    /** A solid tile in pixel row py across the box. */
    private boolean solidRow(int py) {
        for (int px = bounds[0]; ; px += 20) {
            if (px > bounds[2] - 1) {
                px = bounds[2] - 1;
            }
            if (solid(px, py)) {
                return true;
            }
            if (px == bounds[2] - 1) {
                return false;
            }
        }
    }

    /** A solid tile in pixel column px down the box. */
    private boolean solidColumn(int px) {
        for (int py = bounds[1]; ; py += 20) {
            if (py > bounds[3] - 1) {
                py = bounds[3] - 1;
            }
            if (solid(px, py)) {
                return true;
            }
            if (py == bounds[3] - 1) {
                return false;
            }
        }
    }

    /** Moves by the speeds (gravity adding to speedY), stopping at solid tiles; sets landed. */
    private void move(boolean gravity) {
        updateBounds();
        int v = subX + speedX;
        int step = v >> 8;
        subX = v & 255;
        if (step != 0) {
            posX += step;
            updateBounds();
            int edge = step > 0 ? bounds[2] - 1 : bounds[0];
            if (solidColumn(edge)) {
                posX += step > 0 ? tile(edge) * 20 - bounds[2] : (tile(edge) + 1) * 20 - bounds[0];
                speedX = 0;
                subX = 0;
                updateBounds();
            }
        }
        if (gravity) {
            speedY = Math.min(speedY + GRAVITY, MAX_FALL);
        }
        v = subY + speedY;
        step = v >> 8;
        subY = v & 255;
        if (step != 0) {
            posY += step;
            updateBounds();
            if (step > 0 && solidRow(posY - 1)) {
                posY = tile(posY - 1) * 20;
                speedY = 0;
            } else if (step < 0 && solidRow(bounds[1])) {
                posY = (tile(bounds[1]) + 1) * 20 + boxH;
                speedY = 0;
            }
            updateBounds();
        }
        landed = speedY >= 0 && solidRow(posY);
        if (landed) {
            speedY = 0;
            subY = 0;
        }
    }

    // ---- the chain ----

    /** Makes the ten segments that trail a chain head (entry 0, set by the caller). */
    static void createChain() {
        if (chainSegments != null) {
            return;
        }
        chainSegments = new Actor[11];
        for (int i = 1; i < 11; i++) {
            Actor s = new Actor(-103);
            s.slot = -1;
            s.moveState = i;
            s.sortY = 240 - i;
            s.updateBounds();
            BootCanvas.registerActor(s);
            chainSegments[i] = s;
        }
    }

    /** The head heads for the player, eats the enemies it meets and carries what it holds. */
    private void updateChain() {
        // it moves while the player is in its room; a saved state of zeros takes the start values
        Actor p = BootCanvas.player;
        chainActive = p != null && (groupData == null || sameGroup(groupData, p.groupData));
        if (chainLength <= 0 || chainSpeed <= 0) {
            chainLength = 12;
            chainSpeed = 2;
            chainDelay = 20;
        }
        if (chainActive) {
            if (++chainTimer >= chainDelay) {
                chainTimer = 0;
                targetX = p.posX;
                targetY = p.posY - 20;
            }
            int dx = targetX - posX;
            int dy = targetY - posY;
            int dist = BootCanvas.hypotApprox(dx, dy);
            if (dist > chainSpeed) {
                posX += dx * chainSpeed / dist;
                posY += dy * chainSpeed / dist;
            }
            chainDirection = dx < 0 ? -1 : 1;
            facingLeft = dx < 0;
            facing = facingLeft ? 1 : 0;
            updateBounds();
            for (int i = 0; i < BootCanvas.activeActorCount; i++) {
                Actor a = BootCanvas.activeActors[i];
                if (hittable(a) && a != this && a != attachedActor && a.typeId != -103 && overlaps(bounds, a.bounds)) {
                    chainEatenId = a.id;
                    chainCounter++;
                    BootCanvas.unregisterActor(a);
                }
            }
        }
        chainAttachMode = attachMode;
        applyAttachMode();
        for (int i = 1; i < chainSegments.length; i++) {
            Actor s = chainSegments[i];
            if (s.sprite == null) {
                s.sprite = sprite;
                s.damage = damage;
                s.setAnimation(ANIM_WALK);
            }
            s.followTo(chainSegments[i - 1].posX, chainSegments[i - 1].posY);
        }
    }

    /** Mode 1 carries the attached actor at the head; any other mode holds nothing. */
    void applyAttachMode() {
        if (attachMode == 1 && attachedActor != null) {
            chainTargetId = attachedActor.id;
            attachedActor.posX = posX;
            attachedActor.posY = posY;
            attachedActor.updateBounds();
        } else if (attachMode != 1) {
            attachedActor = null;
        }
    }

    /** A segment keeps within chainLength of the point and faces it. */
    void followTo(int x, int y) {
        int dx = x - posX;
        int dy = y - posY;
        int dist = BootCanvas.hypotApprox(dx, dy);
        if (dist > chainLength) {
            posX = x - dx * chainLength / dist;
            posY = y - dy * chainLength / dist;
        }
        if (dx != 0) {
            facingLeft = dx < 0;
        }
        updateBounds();
    }

    // ---- animation and spawning ----

    /** Advances the animation by the durations of its page (frozen while Sprite.enabled is off). */
    void animate() {
        if (!Sprite.enabled || sprite == null || sprite.animFrames == null || anim < 0) {
            return;
        }
        int a = anim < sprite.animFrames.length ? anim : 0;
        if (a >= sprite.animFrames.length || sprite.animFrames[a].length == 0) {
            return;
        }
        int n = sprite.animFrames[a].length;
        if (frame >= n) {
            frame = 0;
        }
        if (++animTime >= sprite.animDurations[a][frame]) {
            animTime = 0;
            if (++frame >= n) {
                frame = 0;
                animEnded = true;
            }
        }
    }

    /**
     * A new actor of type at (dx, dy) from this one, facing as it does, drawn from animation anim
     * of sprite page, painted at depth; attach makes it this actor's attached actor. Cinematic
     * (negative) types are left to the caller; the others are registered. The result is also left
     * in tempActor.
     */
    Actor spawn(int type, int page, int anim, int dx, int dy, int depth, boolean attach) {
        Actor a = new Actor(type);
        if (page >= 0 && BootCanvas.sprites != null && page < BootCanvas.sprites.length) {
            a.sprite = BootCanvas.sprites[page];
        }
        a.posX = posX + dx;
        a.posY = posY + dy;
        a.facingLeft = facingLeft;
        a.sortY = depth;
        a.slot = -1;
        a.source = this;
        a.setAction(anim);
        a.updateBounds();
        if (type >= 0) {
            BootCanvas.registerActor(a);
        }
        if (attach) {
            attachedActor = a;
        }
        tempActor = a;
        return a;
    }

    /** The quick-time arrow (op 114): frame of page 16 at world x,y, while the script runs slowly. */
    void showAt(int frame, int x, int y) {
        Actor arrow = spawn(-2, 16, 0, x - posX, y - posY, 400, false);
        arrow.setFrame(frame);
        BootCanvas.registerActor(arrow);
        linked = arrow;
        slowMode = true;
        slowDivisor = 3;
        slowCounter = 0;
    }

    /** Ends the quick-time slow motion. */
    static void clearTemp() {
        tempActor = null;
        slowMode = false;
        slowCounter = 0;
    }

    // ---- drawing ----

    void drawSelf() {
        if (graphics == null || sprite == null || this == BootCanvas.player && (hidden || invulnerable
                && (BootCanvas.screenTick & 2) != 0)) {
            return;
        }
        int x = posX - BootCanvas.cameraX;
        int y = posY - BootCanvas.cameraY;
        int t = facingLeft ? 1 : 0;
        if (anim < 0) {
            sprite.drawFrame(graphics, frame, x, y, t, 0, 0);
        } else if (sprite.animFrames != null) {
            sprite.drawAnimFrame(graphics, anim < sprite.animFrames.length ? anim : 0, frame, x, y, t, 0, 0);
        }
    }

    /** Drawn over the scene in its page's second palette. */
    void drawHighlight() {
        if (sprite == null) {
            return;
        }
        int c = sprite.colorIndex;
        sprite.colorIndex = 1;
        drawSelf();
        sprite.colorIndex = c;
    }

    /** The boss over a screen wipe; in the star events its ten stars fly out of it. */
    void drawOverlay() {
        drawSelf();
        if (graphics == null || !BootCanvas.highlightMode) {
            return;
        }
        int x = posX - BootCanvas.cameraX;
        int y = posY - boxH / 2 - BootCanvas.cameraY;
        graphics.setColor(0xffffdc42);
        for (int i = 0; i < 10; i++) {
            int r = BootCanvas.eventFrame * starSpeeds[i];
            graphics.fillArc(x + (r * BootCanvas.lookupCos(starAngles[i]) >> 8) - 2,
                    y + (r * BootCanvas.lookupSin(starAngles[i]) >> 8) - 2, 5, 5, 0, 360);
        }
    }

    /** The player's health is low: the screen edge blinks red. */
    void drawWarning() {
        if (graphics != null && (BootCanvas.screenTick & 4) != 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xff0000);
            graphics.drawRect(0, 0, 239, 319);
            graphics.drawRect(1, 1, 237, 317);
        }
    }

    /** Event 1: the dialog text in the footer panel, closed by a confirm key. */
    static void drawDialog() {
        dialogOpen = true;
        if (BootCanvas.dialogText != null) {
            BootCanvas.footerHeight = 40;
            BootCanvas.footerY = 298;
            BootCanvas.drawFooter();
        }
        if (BootCanvas.isKeyPressed(327712)) {
            dialogOpen = false;
            BootCanvas.endEvent();
            BootCanvas.clearKeys();
        }
    }

    /** Eight spokes turning by angle, from radius r1 around (x1,y1) to r2 around (x2,y2). */
    static void drawSpinner(int x1, int y1, int x2, int y2, int r1, int r2, int angle) {
        Graphics g = BootCanvas.graphics;
        for (int i = 0; i < 8; i++) {
            int a = angle + i * 45;
            int c = BootCanvas.lookupCos(a);
            int s = BootCanvas.lookupSin(a);
            g.setColor(0x1f1f1f * (i + 1) & 0xffffff);
            g.drawLine(x1 + (r1 * c >> 8), y1 + (r1 * s >> 8), x2 + (r2 * c >> 8), y2 + (r2 * s >> 8));
        }
    }

    /** Shows text id of block as the event-14 banner (shown when show is set). */
    static void startAnimation(int block, int id, boolean show) {
        BootCanvas.dialogText = BootCanvas.getText(block, id);
        BootCanvas.font.colorIndex = 5;
        BootCanvas.textLinesLeft = BootCanvas.font.setText(BootCanvas.dialogText, 180);
        BootCanvas.textFirstLine = 0;
        if (show) {
            BootCanvas.startEvent(14);
        }
    }

    /** Script op 105: the camera's cutscene, centred on the player in mode 1. */
    static void startEffects(int kind, int unused) {
        cutscene = true;
        cutsceneCentered = kind == 1;
    }

    static void stopEffects() {
        cutscene = false;
        cutsceneCentered = false;
    }

    /** The actor the scripts run about; it keeps updating while they do. */
    static void setFocus(Actor a) {
        focusActor = a;
        cutsceneActor = a;
    }

    /** Weapons spend the energy bar; short of it, the warning icon shows over the player. */
    static boolean useAmmo(int cost) {
        if (BootCanvas.energy >= cost) {
            BootCanvas.energy -= cost;
            BootCanvas.forceUpdate = true;
            return true;
        }
        BootCanvas.lowEnergyTimer = 1000;
        return false;
    }

    /** Auto-scroll levels move on while the player lives. */
    static boolean canScroll() {
        return BootCanvas.player != null && BootCanvas.player.life > 0;
    }

    /** A group member of an auto-scroll level left behind holds the scroll back. */
    void adjustScroll() {
        if (life == 0) {
            return;
        }
        int behind = posX - BootCanvas.cameraX;
        if (behind < 20) {
            scrollBlock = 1;
        } else if (behind < 60) {
            scrollSpeed += 256;
        }
    }

    /** The level's countdown ran out: the player dies. */
    static void onCountdownEnd() {
        countdownActive = false;
        countdownTicks = 0;
        if (BootCanvas.player != null) {
            BootCanvas.health = 0;
            BootCanvas.player.die();
        }
    }

    // ---- level lifetime ----

    /** Runtime state of a level back to its start (the saved state is read after). */
    static void resetAll() {
        projectiles = null;
        shards = null;
        shardCount = 0;
        boss = null;
        bossMaxHitPoints = 1;
        tempActor = null;
        playerTarget = null;
        focusActor = null;
        cutsceneActor = null;
        currentTarget = null;
        chainSegments = null;
        chainActive = false;
        chainTimer = 0;
        chainLength = 0;
        comboTimer = 0;
        chargeTime = 0;
        attackStage = 0;
        invulnerable = false;
        mode = 0;
        dialogOpen = false;
        menuOpen = false;
        cutscene = false;
        cutsceneCentered = false;
        lockScroll = false;
        panning = false;
        slowMode = false;
        slowCounter = 0;
        slowDivisor = 2;
        countdownActive = false;
        countdownTicks = 0;
        autoScroll = BootCanvas.levelTypes[BootCanvas.levelIndex] == 2;
        autoScrollOffset = 0;
        scrollSpeed = 0;
        scrollBlock = 0;
        scrollAccel = 0;
        Sprite.enabled = true;
        for (int i = 0; i < 3; i++) {
            carriedIds[i] = -1;
        }
    }

    /** Empties the level's actor lists. */
    static void clearList() {
        for (int i = 0; i < 3; i++) {
            group[i] = null;
            carriedActors[i] = null;
        }
        trackedActors = null;
        sharedActors = null;
        watchedActors = null;
    }

    /** Lets go of everything the level held. */
    static void releaseStatics() {
        resetAll();
        clearList();
        activeTarget = null;
        lastTarget = null;
        contactActor = null;
        heldActor = null;
        mountActor = null;
        activeEvent = null;
        clampedLeft = null;
    }

    /**
     * Event 18: writes the level's progress into the canvas's save record (saved right after).
     * Offsets as the canvas reads them back: 14 level, 15 furthest level, 16 progress, 18-28
     * player, 30-47 counters and upgrade levels, 48-77 upgrade progress and bars, 90-709 removed
     * ids, 710-718 aux actors, 719-742 flags, 743-796 rooms, 797-1064 focus and chain, 1065 on
     * actor slots.
     */
    static void finishLevel() {
        byte[] b = BootCanvas.bufferData;
        int level = BootCanvas.levelIndex;
        Actor p = BootCanvas.player;
        BootCanvas.writeByte(b, 14, level);
        BootCanvas.writeByte(b, 15, BootCanvas.maxLevelReached);
        BootCanvas.writeShort(b, 16, (short) 1);
        if (p != null) {
            BootCanvas.writeShort(b, 18, (short) p.posX);
            BootCanvas.writeShort(b, 20, (short) p.posY);
            BootCanvas.writeShort(b, 22, (short) (p.facingLeft ? 1 : 0));
        }
        BootCanvas.writeShort(b, 24, (short) (BootCanvas.levelCleared ? 1 : 0));
        // a cleared level starts over from its records
        BootCanvas.writeShort(b, 26, (short) (BootCanvas.levelCleared || p == null ? 0 : p.state));
        BootCanvas.writeShort(b, 28, (short) savedStatus);
        BootCanvas.writeShort(b, 30, (short) savedCounter);
        for (int i = 0; i < 2; i++) {
            BootCanvas.writeShort(b, 32 + 2 * i, (short) levelA[i]);
            BootCanvas.writeShort(b, 36 + 2 * i, (short) levelB[i]);
            BootCanvas.writeShort(b, 40 + 2 * i, (short) levelC[i]);
            BootCanvas.writeShort(b, 44 + 2 * i, (short) levelD[i]);
        }
        for (int i = 0; i < 8; i++) {
            BootCanvas.writeShort(b, 48 + 2 * i, (short) BootCanvas.upgradePaid[i]);
        }
        BootCanvas.writeShort(b, 64, (short) BootCanvas.maxEnergy);
        BootCanvas.writeShort(b, 66, (short) BootCanvas.energy);
        BootCanvas.writeShort(b, 68, (short) BootCanvas.energyPieces);
        BootCanvas.writeShort(b, 70, (short) BootCanvas.maxHealth);
        BootCanvas.writeShort(b, 72, (short) BootCanvas.health);
        BootCanvas.writeShort(b, 74, (short) BootCanvas.healthPieces);
        BootCanvas.writeInt(b, 76, BootCanvas.budget);
        BootCanvas.rowLimits[level] = (short) BootCanvas.recycledIdCount;
        for (int i = 0; i < 10; i++) {
            BootCanvas.writeShort(b, 90 + 2 * i, BootCanvas.rowLimits[i]);
            for (int j = 0; j < 30; j++) {
                BootCanvas.writeShort(b, 110 + i * 60 + j * 2, BootCanvas.stageLayout[i][j]);
            }
        }
        BootCanvas.writeByte(b, 710, auxPositionSaved ? 1 : 0);
        if (BootCanvas.auxActorA != null) {
            BootCanvas.writeShort(b, 711, (short) BootCanvas.auxActorA.posX);
            BootCanvas.writeShort(b, 713, (short) BootCanvas.auxActorA.posY);
            BootCanvas.writeInt(b, 715, BootCanvas.auxActorA.moveState);
        }
        boolean[] events = new boolean[]{eventFlag0, eventFlag1, eventFlag2, eventFlag3, eventFlag4, eventFlag5,
                eventFlag6, eventFlag7, eventFlag8, eventFlag9, eventFlag10};
        for (int i = 0; i < 11; i++) {
            BootCanvas.writeByte(b, 719 + i, events[i] ? 1 : 0);
        }
        for (int i = 0; i < 3; i++) {
            BootCanvas.writeShort(b, 730 + 2 * i, carriedIds[i]);
            BootCanvas.writeByte(b, 740 + i, stageFlags[i]);
            if (carriedActors[i] != null) {
                BootCanvas.saveActor(carriedActors[i], i);
            }
        }
        System.arraycopy(roomStates, 0, b, 743, 54);
        BootCanvas.writeShort(b, 797, (short) BootCanvas.activeActorId);
        BootCanvas.writeShort(b, 803, (short) (chainSegments != null ? chainHeadId : 0));
        BootCanvas.writeShort(b, 805, (short) chainEatenId);
        BootCanvas.writeShort(b, 807, (short) chainTargetId);
        BootCanvas.writeShort(b, 809, (short) chainAttachMode);
        BootCanvas.writeShort(b, 811, (short) BootCanvas.cameraX);
        BootCanvas.writeShort(b, 813, (short) BootCanvas.cameraY);
        BootCanvas.writeShort(b, 815, (short) BootCanvas.lastSelect);
        if (chainSegments != null) {
            BootCanvas.saveActorState(chainSegments[0]);
            for (int i = 0; i < 11; i++) {
                BootCanvas.saveActorSlot(chainSegments[i], i);
            }
        }
        System.arraycopy(headState, 0, b, 817, 28);
        System.arraycopy(segmentStates, 0, b, 845, 220);
        System.arraycopy(BootCanvas.actorIdSlots, 0, b, 1065, BootCanvas.maxActors);
    }
}

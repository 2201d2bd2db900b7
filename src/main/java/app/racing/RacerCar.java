package app.racing;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * One car of a race: the player's car (kind 1), an opponent (2), a traffic car (3) or the rival
 * (4). Display2 drives the player through steer, move, collide and animate, the others through
 * move and collide, and cut-scenes through setDirection, steerTowardLane, setLaneOffset,
 * updateRacer and renderEffects. The car finds itself on the road through Track: a car is on row
 * segmentPoint of section segmentSlot, or on junction nodeCode (-1 on a section); mirrored means
 * it drives toward row 0.
 *
 * Units: positions are world units (the car is about 110 long and 60 wide); angles 4096 per turn,
 * 0 along +x and 1024 along +y; speed is 204 units per km/h (100 km/h = 20430, the garage's
 * figure), and one update moves a car speed * frameDelta / 32768 units. Lanes are measured across
 * the road as Track.lateralOffset does: 0 on a row's first-edge vertex, Track.defaultSpeed (3400)
 * on its second-edge vertex.
 *
 * /carconfig (a pack read through Display2.openResource): entry SEGMENT_TABLE[car][2] is one car's
 * table of 43 little-endian signed 32-bit ints (172 bytes), the row decodeSetup returns and the
 * garage shows and upgrades:
 *    0      power (garage bar full at 2500; weight in car-to-car pushes)
 *    1      handling 0..100 (speed kept when scraping a wall)
 *    2      top speed
 *    3..7   gear i: milliseconds to climb from the end speed of gear i-1 (0 for gear 0) to its own
 *    8..12  gear i: end speed
 *    13..17 per gear: grip, percent of the gap between travel and heading closed per update
 *    18..22 per gear: steering, angle units per second
 *    23..27 per gear: steering with the hard-steer key, angle units per second
 *    28..32 per gear: drift, extra angle units per second the car swings out while sliding
 *    33..37 per gear: grip while sliding, percent per update
 *    38..42 per gear: speed lost per update while sliding, per mille
 * Display2 also reads columns 7 and 8 as the underglow size of the garage preview.
 */
final class RacerCar {

    static final int PLAYER = 1;
    static final int OPPONENT = 2;
    static final int TRAFFIC = 3;
    static final int RIVAL = 4;

    // Actions, as Display2.updateRaceLoop sets them from the keys. 4, 128 and 256 stay set from
    // one update to the next; the others are cleared before every update.
    static final int STEER_LEFT = 1;
    static final int STEER_RIGHT = 2;
    static final int ACCELERATE = 4;
    static final int BRAKE = 8;
    static final int HARD_STEER = 16;
    static final int BOOST = 32;
    static final int REVERSE = 64;
    static final int JUMP = 256;

    // State bits in flags (setFlags, addState); the other bits Display2 sets are kept but mean
    // nothing to the car. Display2 clears SMOKING when it puts a disabled car back on the road.
    static final int SMOKING = 64;
    static final int BLINKING = 256;

    /**
     * [car] = {body mesh, wheel mesh, /carconfig entry}. Cars 0 to 2 are the traffic cars, 3 the
     * rival and 4 to 13 the cars of Display2.carList. Mesh numbers follow the fixed track meshes
     * 92 to 98.
     */
    static int[][] SEGMENT_TABLE = new int[14][3];
    /** The chase camera's distance behind the car. */
    static int baseCameraDistance = 800;
    /** Half the chase distance; Display2 doubles it for the camera of a cut-scene. */
    static int halfChaseDistance;
    /** The camera's height above the car it follows. */
    static int cameraHeight = 200;
    /** The AI car the rival chases, -1 for the player. */
    static int focusTarget = -1;
    /** The player's last checkpoint passed in this lap, -1 for none. */
    static int lastCheckpoint = -1;
    /** The fly-over camera's distance. */
    static int viewDistance = 600;
    /** With this set the player's car accelerates without the accelerate key. */
    static boolean autoAccelerate;
    /**
     * The route of the current event, filled when first asked for: routeMap[j] is the section the
     * route leaves junction j by, routeEnds[j] the junction's place in the route, -1 off it.
     */
    static int[] routeMap;
    static int[] routeEnds;
    private static int routePiece = -1;
    private static int finishCount;

    private static final int SPEED_PER_KMH = 204;
    private static final int GRAVITY = 6;
    private static final int JUMP_SPEED = 45;
    private static final int REACH = 110;
    private static final int LOOK_ROWS = 4;
    private static final int BRAKING = 25000;
    private static final int REVERSING = 8000;
    private static final int REVERSE_TOP = 30 * SPEED_PER_KMH;
    private static final int BOOST_TIME = 2000;
    private static final int BOOST_BURN = 250;
    private static final int FULL_TANK = 1000000;
    private static final int TRAIL = 12;
    private static final int TRAIL_STEP = 60;
    private static final int BLINK_TIME = 2000;

    private static Transform transform = new Transform();
    private static Appearance trailAppearance;
    private static VertexBuffer trailVertices;
    private static short[] trailPositions;

    final int kind;
    int modelIndex;
    int segmentSlot;
    int segmentPoint;
    int nodeCode = -1;
    boolean mirrored;
    int posX;
    int posY;
    int posZ;
    /** The way the car's body points. */
    int heading;
    /** The way along the road the car should go, at its row. */
    int angle;
    /** The body's angle as drawn, -2048..2047. */
    int displayAngle;
    /** The way the car moves. */
    int velocityAngle;
    /** heading and velocityAngle smoothed for the chase camera, without wrapping. */
    int headingSmooth;
    int velocitySmooth;
    /** The point the camera follows: x, y and z. */
    int followX;
    int followY;
    int followZ;
    int speed;
    int speedKmh;
    int vertVel;
    int rollAngle;
    int rollRate;
    int rollPrev;
    int pitchAngle;
    /** Heading change of this update, its smoothed value, its change, and the previous change. */
    int yawRateA;
    int yawRateB;
    int yawAccel;
    int yawPrev;
    int sideVelocity;
    /** Slide phase: 0 none, 1 building up, 2 held, 3 recovering. */
    int slideMode;
    int slideRate;
    /** Milliseconds spent in the slide phase. */
    int slideTotal;
    /** Milliseconds a slide takes to build up. */
    int slideBuildTime = 400;
    /** Milliseconds a slide takes to recover. */
    int slideRecoverTime = 600;
    /** Milliseconds the current boost lasts. */
    int boostTime;
    int boostFuel;
    /** The boost gauge, 0..1000000, following boostFuel. */
    int boostMax;
    /** Updates of the boost's kick left; the camera shakes with it. */
    int boostCooldown;
    /** 4 in the update the car lands; the camera then bumps. */
    int bounceTimer;
    int health;
    int flags;
    /** The rival's mode: 0 waiting, 1 chasing, 2 wrecked and leaving. */
    int aiMode;
    /** An opponent's way of driving: 0 racing, 1 leading, 2 keeping with the player. */
    int behavior;
    int startDelay;
    /** The section the car is on when both its ends are junctions, else -1. */
    int linkedSegment = -1;
    /** On a junction, the section the car leaves it by; -1 on a section. */
    int targetSegment = -1;
    /** The lane the car steers to, -1 once reached. */
    int targetLane = -1;
    int progress;
    /** Cars ahead of this one. */
    int position;
    int currentLap;
    /** Route junctions passed in this lap. */
    int currentSection;
    int markersPassed;
    /** Checkpoints of the event. */
    int segmentCount;
    /** Underglow size of the garage preview. */
    int glowScaleY;
    int glowScaleX;
    boolean active;
    boolean alive;
    boolean crashed;
    boolean disabled;
    boolean frozen;
    boolean finished;
    /** Out of the race: finished or wrecked. */
    boolean finishedFlag;
    /** Stopped by braking, by the road's edge or by a block: the brake key then engages reverse. */
    boolean halted;
    boolean reversed;
    boolean accelerating;
    boolean inAir;
    boolean drifting;
    boolean boostActive;
    /** The rival is on the road, and on the map. */
    boolean bossActive;
    CarMesh model;
    CarMesh wheelModel;
    Sprite shadowModel;
    ParticleEmitter2 particleA;
    ParticleEmitter2 particlesB;
    ParticleEmitter2 trailEmitter;
    ParticleEmitter2 sideObject;
    ParticleEmitter2[] billboardWheels;
    ParticleEmitter2[] billboardSides;
    ParticleEmitter2 billboardA;
    ParticleEmitter2 billboardB;
    int[][] trailX;
    int[][] trailY;
    short[][] trailZ;
    RacerCar lastAttacker;

    private int[] stats;
    private final int[] gearTop = new int[5];
    private final int[] gearAccel = new int[5];
    private int topSpeed;
    private int actions;
    private int paint;
    private int lane;
    private int holdLane;
    private int cruise;
    private int stateTimer;
    private int target = -1;
    private boolean autopilot;
    private int travel;
    private int fromSection = -1;
    private int sparkTimer;
    private int scrapeTimer;
    private int scrapeSide;
    private int finishRank;
    /** An opponent's pace, percent of its top speed. */
    private int skill = 90;
    private boolean effectsDone;
    private int trailHead;
    private int trailLastX;
    private int trailLastY;
    private boolean trailOn;
    private int trailCount;
    private SpriteInstance[] upgrades;

    static {
        for (int car = 0; car < 14; car++) {
            SEGMENT_TABLE[car][0] = 99 + 2 * car;
            SEGMENT_TABLE[car][1] = 100 + 2 * car;
            SEGMENT_TABLE[car][2] = car;
        }
    }

    RacerCar(int kind, int car) {
        this.kind = kind;
        modelIndex = car;
        active = kind != OPPONENT;
        alive = kind == PLAYER;
    }

    // ----------------------------------------------------------------------------------------
    // Set-up and models

    /**
     * Reads the car's /carconfig entry.
     */
    void readTrackData(byte[] carconfig) {
        stats = decodeSetup(carconfig);
        computeSegments();
    }

    static int[] decodeSetup(byte[] data) {
        int[] row = new int[43];
        for (int i = 0; i < 43; i++) {
            row[i] = (data[4 * i] & 255) | (data[4 * i + 1] & 255) << 8 | (data[4 * i + 2] & 255) << 16 | data[4 * i + 3] << 24;
        }
        return row;
    }

    /**
     * Takes a garage row (decodeSetup's layout, upgrades applied) as the car's table.
     */
    void applyParts(int[] parts) {
        System.arraycopy(parts, 0, stats, 0, 43);
    }

    /**
     * Works out the acceleration of each gear, per second, from the table.
     */
    void computeSegments() {
        int from = 0;
        for (int i = 0; i < 5; i++) {
            gearTop[i] = stats[8 + i];
            gearAccel[i] = stats[3 + i] > 0 ? (gearTop[i] - from) * 1000 / stats[3 + i] : 0;
            from = gearTop[i];
        }
        topSpeed = stats[2];
    }

    void setSkin(int paint) {
        this.paint = paint;
        if (model != null && model.renderable != null) {
            model.renderable.setFrame(paint);
            model.renderable.refresh();
        }
    }

    void setup() {
        trailX = new int[2][TRAIL];
        trailY = new int[2][TRAIL];
        trailZ = new short[2][TRAIL];
        if (kind == PLAYER) {
            halfChaseDistance = baseCameraDistance >> 1;
        }
        reset();
    }

    /**
     * Reads the body and wheel meshes from the mesh pack Display2 has open.
     */
    void initModels() {
        model = new CarMesh(SEGMENT_TABLE[modelIndex][0]);
        wheelModel = new CarMesh(SEGMENT_TABLE[modelIndex][1]);
        shadowModel = new Sprite(Sprite.QUAD_NORMAL, 70, 120, 0);
        shadowModel.setBounds(0, 0, 0, 0, 0, 0);
        shadowModel.build();
        shadowModel.setAppearance(CompositingMode.ALPHA, PolygonMode.CULL_NONE, false, true, false);
        shadowModel.setDefaultColor(0x60000000);
        setSkin(paint);
    }

    /**
     * An opponent's meshes; slot picks its paint, so the two opponents that own meshes differ.
     */
    void initModels(int slot) {
        paint = slot + 1;
        initModels();
    }

    /**
     * Applies the meshes' /meshprop entries; /meshprop must be open.
     */
    void loadSprites() {
        model.mesh.setProperties(Display2.readResource(model.id, false));
        wheelModel.mesh.setProperties(Display2.readResource(wheelModel.id, false));
    }

    /**
     * Fits upgrade part i of the body: the mesh SpriteInstance.modelParts[body][3][i], read from
     * its pack, drawn with the car.
     */
    void applyUpgrade(int i) {
        int[] parts = SpriteInstance.modelParts[model.id][3];
        if (upgrades == null || upgrades.length != parts.length) {
            upgrades = new SpriteInstance[parts.length];
        }
        Display2.openResource(SpriteInstance.pathFor(parts[i]), false);
        upgrades[i] = new SpriteInstance();
        upgrades[i].setData(parts[i], Display2.readResource(parts[i], false));
        Display2.closeResource();
    }

    /**
     * The particle effects of the car: smoke when hurt (kind 0), sparks on hits (1), boost flames
     * (3), and for the player tyre smoke drawn in 2D (2), wall sparks on each side (4) and exhaust
     * puffs.
     */
    void createEffects() {
        switch (kind) {
            case PLAYER:
                particleA = effect(0);
                sideObject = effect(1);
                trailEmitter = boostFlame();
                billboardWheels = new ParticleEmitter2[] {effect(2), effect(2)};
                billboardSides = new ParticleEmitter2[] {effect(4), effect(4)};
                billboardA = effect(0);
                billboardB = effect(0);
                break;
            case OPPONENT:
                particleA = effect(0);
                break;
            case TRAFFIC:
                particlesB = effect(1);
                break;
            default:
                trailEmitter = boostFlame();
                break;
        }
    }

    private static ParticleEmitter2 effect(int kind) {
        ParticleEmitter2 e = new ParticleEmitter2(kind);
        e.reset(8);
        e.stopped = true;
        return e;
    }

    private static ParticleEmitter2 boostFlame() {
        ParticleEmitter2 e = effect(3);
        e.setColor(0, 255, 90, 170, 255);
        e.setColor(1, 255, 255, 255, 255);
        return e;
    }

    /**
     * Stops effect slot 0..3 of the player: the two tyre smokes, then the two wall sparks.
     */
    void clearSlot(int slot) {
        ParticleEmitter2[] set = slot < 2 ? billboardWheels : billboardSides;
        if (set != null && set[slot & 1] != null) {
            set[slot & 1].reset(8);
            set[slot & 1].stopped = true;
        }
    }

    // ----------------------------------------------------------------------------------------
    // State

    /**
     * Puts the car back to a standstill where Track stands (Display2 moves Track there first):
     * nothing pressed, full health, no race progress.
     */
    void reset() {
        nodeCode = Track.activeBody;
        segmentSlot = Track.segIndex;
        segmentPoint = Track.position;
        if (Track.segments == null) {
            // No track is loaded (the garage builds the player before any race): nowhere to stand.
        } else {
            posX = Track.centerX(segmentPoint);
            posY = Track.centerY(segmentPoint);
            if (nodeCode == -1) {
                posZ = Track.midZ(segmentSlot, segmentPoint);
                mirrored = false;
                face(roadAngle());
            } else {
                face(heading);
            }
        }
        lane = holdLane = Track.defaultSpeed >> 1;
        speed = speedKmh = 0;
        actions = 0;
        flags = 0;
        stateTimer = 0;
        target = -1;
        targetLane = -1;
        targetSegment = -1;
        health = 100;
        crashed = disabled = frozen = finished = finishedFlag = false;
        halted = reversed = accelerating = inAir = drifting = boostActive = false;
        vertVel = slideMode = slideTotal = slideRate = sideVelocity = 0;
        boostTime = boostCooldown = bounceTimer = 0;
        rollAngle = rollRate = rollPrev = pitchAngle = 0;
        yawRateA = yawRateB = yawAccel = yawPrev = 0;
        startDelay = kind == OPPONENT ? MathUtil.randomRange(0, 600) : 0;
        alive = kind == PLAYER;
        lastAttacker = null;
        clearRace();
    }

    private void clearRace() {
        currentLap = currentSection = markersPassed = progress = 0;
        finished = finishedFlag = false;
    }

    /**
     * Readies the player for the event Display2 has chosen: progress cleared, held until the start.
     */
    void prepareStart() {
        clearRace();
        frozen = true;
        finishCount = 0;
        lastCheckpoint = -1;
        routeMap = null;
        segmentCount = Track.subCount[Display2.currentPiece];
        boostFuel = boostMax = 0;
        boostActive = false;
        actions = 0;
    }

    void setFlags(int flags) {
        this.flags = flags;
        armBlink();
    }

    void addState(int bits) {
        flags |= bits;
        armBlink();
    }

    /**
     * Blinking set without a time lasts BLINK_TIME.
     */
    private void armBlink() {
        if ((flags & BLINKING) != 0 && stateTimer <= 0) {
            stateTimer = BLINK_TIME;
        }
    }

    /**
     * Starts the blinking spell: for ms milliseconds the car blinks and passes through cars.
     */
    void setTimer(int ms) {
        stateTimer = ms;
        flags |= BLINKING;
    }

    /**
     * target is what the car touches (see tryCollide); -1 forgets it.
     */
    void setTarget(int target) {
        this.target = target;
    }

    void addAction(int bits) {
        actions |= bits;
    }

    void clearAction(int bits) {
        actions &= ~bits;
    }

    boolean hasAction(int bits) {
        return (actions & bits) != 0;
    }

    /**
     * Hands the car to the autopilot for the coming update: it keeps its lane and ignores the
     * keys. Display2 does so every update after the finish (-1) and in cut-scenes.
     */
    void setDirection(int dir) {
        autopilot = dir == -1;
    }

    void decelerate(int amount) {
        speed -= speed * amount / 100;
    }

    void jump() {
        if (!inAir) {
            inAir = true;
            vertVel = JUMP_SPEED;
        }
    }

    int getRpm() {
        if (speed <= 0) {
            return 800;
        }
        int gear = gearOf(speed);
        int low = gear == 0 ? 0 : gearTop[gear - 1];
        int span = gearTop[gear] - low;
        return span <= 0 ? 5200 : 1500 + 3700 * (speed - low) / span;
    }

    private int gearOf(int v) {
        int g = 0;
        while (g < 4 && v >= gearTop[g]) {
            g++;
        }
        return g;
    }

    // ----------------------------------------------------------------------------------------
    // Placement

    /**
     * Puts the car on the grid of the event: row of section, facing the route's first junction,
     * in the lane of its grid slot. The player's lane is the other one from the first opponent's.
     */
    void placeAt(int section, int row, int gridSlot) {
        int piece = Display2.currentPiece;
        boolean back = Track.tailCount[piece] > 0 ? Track.neighbours[section][0] == Track.tailIds[piece][0]
                : Track.groupEdge[piece] == section && Track.groupPosB[piece] < row;
        put(-1, section, row, Track.defaultSpeed * ((gridSlot + kind & 1) == 0 ? 1 : 3) >> 2, back);
        targetLane = lane;
        speed = speedKmh = 0;
        skill = 84 + 3 * gridSlot;
    }

    /**
     * Puts the car on row of section (or on junction when it is not -1) in lane key 1..5 across
     * the road, facing up the section.
     */
    void positionAt(int junction, int section, int row, int key) {
        put(junction, section, row, laneOf(key), false);
        speed = 0;
        alive = true;
    }

    /**
     * Places a traffic car of a cut-scene, driving toward row 0 when back is set.
     */
    void placeNearPlayer(int section, int row, boolean back) {
        put(-1, section, row, Track.defaultSpeed * (back ? 3 : 1) >> 2, back);
        speed = cruise = 50 * SPEED_PER_KMH;
        alive = true;
    }

    /**
     * Turns the car to angle, as a cut-scene mounts it on the road.
     */
    void applyMount(int angle) {
        face(angle);
        fresh();
    }

    private void put(int junction, int section, int row, int lane, boolean back) {
        nodeCode = junction;
        segmentSlot = section;
        segmentPoint = row;
        mirrored = back;
        this.lane = holdLane = lane;
        targetLane = -1;
        targetSegment = -1;
        if (junction == -1) {
            posX = laneX(section, row, lane);
            posY = laneY(section, row, lane);
            posZ = Track.midZ(section, row);
        } else {
            posX = Track.segments[junction].posX;
            posY = Track.segments[junction].posY;
        }
        inAir = false;
        vertVel = 0;
        face(roadAngle());
    }

    private void face(int a) {
        heading = velocityAngle = travel = angle = MathUtil.wrapAngle(a);
        displayAngle = MathUtil.normalizeAngle(a);
        headingSmooth = velocitySmooth = heading;
        followX = posX;
        followY = posY;
        followZ = posZ;
    }

    /**
     * Turns the player round on its row, in the middle of the road, at a standstill.
     */
    void respawn() {
        int junction = nodeCode;
        if (junction != -1) {
            mirrored = Track.neighbours[segmentSlot][1] == junction;
        } else {
            mirrored = !mirrored;
        }
        put(-1, segmentSlot, segmentPoint, Track.defaultSpeed >> 1, mirrored);
        speed = 0;
        halted = reversed = crashed = false;
    }

    /**
     * Brings a traffic car (or the rival) onto car's section 1200 to 2500 ahead of or behind it
     * (the rival behind), driving either way in the lane of its side. Nothing comes when the
     * section is too short.
     */
    void spawnNear(RacerCar car) {
        int section = car.segmentSlot;
        boolean ahead = kind == RIVAL ? false : MathUtil.randomRange(0, 2) == 0;
        boolean forward = car.mirrored ? !ahead : ahead;
        int away = MathUtil.randomRange(1200, 2500);
        Track.setPosition(-1, section, car.segmentPoint);
        int row = Track.nearestIndex(car.segmentPoint, away, forward);
        if (row == -999999 && kind != RIVAL) {
            row = Track.nearestIndex(car.segmentPoint, away, !forward);
        }
        Track.setPosition(car.nodeCode, car.segmentSlot, car.segmentPoint);
        if (row == -999999 || !Track.segmentEnabled[section] && Display2.currentPiece != -1) {
            return;
        }
        boolean back = kind == RIVAL ? car.mirrored : MathUtil.randomRange(0, 2) == 0;
        put(-1, section, row, Track.defaultSpeed * (back ? 3 : 1) >> 2, back);
        targetLane = lane;
        cruise = MathUtil.randomRange(40, 70) * SPEED_PER_KMH;
        speed = cruise;
        alive = true;
        disabled = finishedFlag = false;
        health = 100;
    }

    /**
     * Milliseconds before the first traffic car of a race comes.
     */
    static int randomDelay() {
        return MathUtil.randomRange(3000, 6000);
    }

    /**
     * Milliseconds between two traffic cars.
     */
    static int nextSpawnDelay() {
        return MathUtil.randomRange(1500, 4000);
    }

    // ----------------------------------------------------------------------------------------
    // The route

    /**
     * The section the route leaves junction node by (which 0), or reaches it by (which 1); -1 when
     * the junction is not on the route. After the last junction comes the finish section.
     */
    static int segmentForNode(int node, byte which) {
        int k = nodeIndex(node);
        if (k == -1) {
            return -1;
        }
        int piece = Display2.currentPiece;
        if (which == 0) {
            return routeMap[node];
        }
        return k == 0 ? Track.groupNode[piece] : Track.findLink(Track.tailIds[piece][k - 1], node);
    }

    /**
     * The place of junction node in the current route, -1 if it is not on it.
     */
    static int nodeIndex(int node) {
        if (node < 0 || Display2.currentPiece == -1) {
            return -1;
        }
        if (routeMap == null || routePiece != Display2.currentPiece) {
            int piece = Display2.currentPiece;
            routePiece = piece;
            routeMap = new int[Track.trackSegmentCount];
            routeEnds = new int[Track.trackSegmentCount];
            for (int j = 0; j < routeMap.length; j++) {
                routeMap[j] = routeEnds[j] = -1;
            }
            int n = Track.tailCount[piece];
            for (int k = 0; k < n; k++) {
                int j = Track.tailIds[piece][k];
                routeEnds[j] = k;
                routeMap[j] = k + 1 < n ? Track.findLink(j, Track.tailIds[piece][k + 1]) : Track.groupEdge[piece];
            }
        }
        return routeEnds[node];
    }

    // ----------------------------------------------------------------------------------------
    // Driving

    /**
     * The player's steering, from the actions of this update.
     */
    void steer() {
        if (frozen || disabled) {
            return;
        }
        int dt = Display2.frameDelta;
        int band = gearOf(speed < 0 ? -speed : speed);
        int turn = hasAction(STEER_LEFT) ? 1 : hasAction(STEER_RIGHT) ? -1 : 0;
        boolean hard = hasAction(HARD_STEER);
        int rate = stats[(hard ? 23 : 18) + band] * dt / 1000;
        int v = speed < 0 ? -speed : speed;
        // Steering bites fully from 20 km/h.
        if (v < 20 * SPEED_PER_KMH) {
            rate = rate * v / (20 * SPEED_PER_KMH);
        }
        if (drifting) {
            rate += stats[28 + band] * dt / 1000;
        }
        heading = MathUtil.wrapAngle(heading + turn * rate);
        // A hard turn above 50 km/h starts a drift; letting go of it lets the car recover.
        if (hard && turn != 0 && speedKmh > 50 && !inAir) {
            if (!drifting || slideMode == 3) {
                drifting = true;
                slideMode = 1;
                slideTotal = 0;
            }
        } else if (drifting && slideMode != 3) {
            slideMode = 3;
            slideTotal = 0;
        }
        if (drifting) {
            slideTotal += dt;
            if (slideMode == 1 && slideTotal >= slideBuildTime) {
                slideMode = 2;
                slideTotal = 0;
            } else if (slideMode == 3 && slideTotal >= slideRecoverTime) {
                slideMode = 0;
                slideTotal = 0;
                drifting = false;
            }
        }
    }

    void move() {
        effectsDone = false;
        int dt = Display2.frameDelta;
        switch (kind) {
            case PLAYER:
                if (frozen) {
                    return;
                }
                if (autopilot) {
                    coast(dt);
                } else {
                    throttle(dt);
                }
                break;
            case OPPONENT:
                if (!active) {
                    return;
                }
                if (startDelay > 0) {
                    startDelay -= dt;
                    return;
                }
                updatePhysics();
                break;
            case TRAFFIC:
                if (!alive) {
                    return;
                }
                updatePhysics();
                break;
            default:
                if (!rivalAround(dt)) {
                    return;
                }
                updatePhysics();
                break;
        }
        updateRacer();
        if (racing()) {
            progress = computeProgress();
            if (kind == PLAYER) {
                Display2.scanNextCorner();
            }
        }
        if (kind != PLAYER) {
            renderEffects();
        }
    }

    /**
     * The rival waits out Display2.rivalTimer, then comes up behind the player and chases it;
     * once wrecked it drops back and leaves. Returns whether it is on the road.
     */
    private boolean rivalAround(int dt) {
        if (!active) {
            return false;
        }
        if (!alive) {
            Display2.rivalTimer -= dt;
            if (Display2.rivalTimer <= 0 && Display2.phase == 0) {
                spawnNear(Display2.player);
                if (alive) {
                    aiMode = 1;
                    bossActive = true;
                }
            }
            return false;
        }
        RacerCar prey = focusTarget == -1 ? Display2.player : Display2.aiCars[focusTarget];
        int gap = dist(prey);
        if (aiMode == 2 && (gap > (Config.vsync ? 7500 : 4500) || speed == 0)) {
            alive = bossActive = false;
            aiMode = 0;
            Display2.rivalTimer = 30000;
            return false;
        }
        cruise = aiMode == 1 ? topSpeed : topSpeed >> 2;
        return true;
    }

    /**
     * Automatic driving: keeps the lane, takes the route's exits (or any open one), and holds a
     * speed fit for the car's role and the bend ahead.
     */
    void updatePhysics() {
        int dt = Display2.frameDelta;
        autoSteer();
        int want;
        if (disabled) {
            want = 0;
        } else if (kind == OPPONENT) {
            int pct = behavior == 1 ? 97 : skill;
            if (Display2.player != null && racing()) {
                pct += progress < Display2.player.progress ? 6 : progress > Display2.player.progress ? -6 : 0;
            }
            want = topSpeed * pct / 100;
            if (behavior == 2 && Display2.player != null) {
                want = Display2.player.speed + (dist(Display2.player) > 600 ? 10 * SPEED_PER_KMH : 0);
            }
            if (finished) {
                want = want * 60 / 100;
            }
        } else if (kind == PLAYER) {
            want = topSpeed * 80 / 100;
        } else {
            want = cruise;
        }
        // Slow down for the bend ahead: half speed for a quarter turn.
        int bend = bendAhead();
        want -= want * (bend < 1024 ? bend : 1024) / 2048;
        // A slower car just ahead in the lane: racers change lanes, traffic follows it; a car
        // coming the other way is not followed.
        RacerCar slow = carAhead();
        if (slow != null) {
            if (kind != TRAFFIC && targetLane == -1) {
                targetLane = holdLane < Track.defaultSpeed >> 1 ? Track.defaultSpeed * 3 >> 2 : Track.defaultSpeed >> 2;
            } else if (want > slow.speed && Math.abs(MathUtil.normalizeAngle(slow.heading - heading)) < 1024) {
                want = slow.speed;
            }
        }
        if (speed < want) {
            speed += accelerationAt(speed) * dt / 1000;
            if (speed > want) {
                speed = want;
            }
        } else {
            speed -= Math.min(speed - want, BRAKING * dt / 1000);
        }
    }

    /**
     * The player's pedals: reverse, then braking (to a stop, where the brake key next engages
     * reverse), then accelerating through the gears (the accelerate key drives a stopped car on;
     * autoAccelerate waits for it), else rolling out. Boost burns its fuel.
     */
    private void throttle(int dt) {
        int before = speed;
        if (disabled) {
            coast(dt);
        } else if (hasAction(REVERSE)) {
            speed = Math.max(speed - REVERSING * dt / 1000, -REVERSE_TOP);
        } else if (speed < 0) {
            speed = Math.min(speed + BRAKING * dt / 1000, 0);
        } else if (hasAction(BRAKE)) {
            speed -= BRAKING * dt / 1000;
            if (speed <= 0) {
                speed = 0;
                halted = true;
            }
        } else if (hasAction(ACCELERATE) || autoAccelerate && !halted) {
            halted = false;
            speed += accelerationAt(speed) * dt / 1000;
            int cap = boostActive ? topSpeed * 5 / 4 : topSpeed;
            if (speed > cap) {
                speed -= Math.min(speed - cap, BRAKING * dt / 1000);
            }
        } else {
            coast(dt);
        }
        if (reversed && speed == 0 && !hasAction(REVERSE)) {
            reversed = false;
        }
        accelerating = speed > before;
        if (hasAction(BOOST) && !boostActive && boostFuel > 0) {
            boostActive = true;
            boostTime = BOOST_TIME;
            boostCooldown = 20;
        }
        if (boostActive) {
            boostTime -= dt;
            boostFuel -= BOOST_BURN * dt;
            if (boostCooldown > 0) {
                boostCooldown--;
            }
            if (boostTime <= 0 || boostFuel <= 0) {
                boostActive = false;
                boostTime = 0;
                if (boostFuel < 0) {
                    boostFuel = 0;
                }
            }
        }
        boostMax += (boostFuel - boostMax) >> 2;
    }

    private void coast(int dt) {
        int loss = (4000 + (speed < 0 ? -speed : speed) / 4) * dt / 1000;
        if (speed > 0) {
            speed = speed > loss ? speed - loss : 0;
        } else if (speed < 0) {
            speed = -speed > loss ? speed + loss : 0;
        }
    }

    /**
     * Speed gained per second at speed v: the gear's, plus the boost's.
     */
    private int accelerationAt(int v) {
        int a = gearAccel[gearOf(v < 0 ? 0 : v)];
        return boostActive ? a + (a >> 1) + 4000 : a;
    }

    /**
     * Moves the car by its speed along velocityAngle and finds it on the road again. The road's
     * edge stops it: it slides along the edge when it can, else bounces off.
     */
    void updateRacer() {
        effectsDone = false;
        int dt = Display2.frameDelta;
        boolean scripted = autopilot;
        if (autopilot) {
            autoSteer();
            autopilot = false;
        }
        if (bounceTimer > 0) {
            bounceTimer--;
        }
        if (kind != PLAYER || scripted) {
            velocityAngle = heading;
        } else {
            int band = gearOf(speed < 0 ? -speed : speed);
            int grip = stats[(drifting ? 33 : 13) + band];
            int gap = MathUtil.normalizeAngle(heading - velocityAngle);
            slideRate = gap * grip / 100;
            velocityAngle = MathUtil.wrapAngle(velocityAngle + slideRate);
            if (drifting) {
                speed -= speed * stats[38 + band] / 1000;
                boostFuel = Math.min(FULL_TANK, boostFuel + (sideVelocity < 0 ? -sideVelocity : sideVelocity) * dt / 50);
            }
        }
        sideVelocity = speed * MathUtil.sin(heading - velocityAngle) >> 12;
        int d = speed * dt >> 15;
        travel = velocityAngle;
        if (d != 0 && !moveTo(posX + (d * MathUtil.cos(velocityAngle) >> 12), posY + (d * MathUtil.sin(velocityAngle) >> 12))) {
            hitEdge(d);
        }
        fresh();
        int ground = nodeCode == -1 ? Track.offsetFromTrack(posX, posY) : Track.midZ(segmentSlot, segmentPoint);
        if (ground == -999999) {
            ground = posZ;
        }
        if (inAir) {
            // A pick from Track leaves the car in the air without lift: the ramp throws it for about
            // Track.pickTimer updates.
            if (vertVel == 0 && posZ <= ground && kind == PLAYER) {
                vertVel = GRAVITY * Track.pickTimer / 2;
            }
            vertVel -= GRAVITY;
            posZ += vertVel;
            if (posZ <= ground) {
                land(ground);
            }
        } else {
            posZ = ground;
        }
        speedKmh = (speed < 0 ? -speed : speed) / SPEED_PER_KMH;
        if (crashed && speedKmh > 20) {
            crashed = false;
        }
        linkedSegment = nodeCode != -1 || Track.neighbours[segmentSlot][0] != -1 && Track.neighbours[segmentSlot][1] != -1 ? segmentSlot : -1;
    }

    private void land(int ground) {
        posZ = ground;
        inAir = false;
        vertVel = 0;
        bounceTimer = 4;
        clearAction(JUMP);
        if (kind == PLAYER && Track.pickTimer > 0) {
            Track.releaseItem();
        }
    }

    /**
     * Off the road: the part of the move along the road is kept, the car scrapes along the edge
     * and loses speed by its handling; head-on it bounces back and stops.
     */
    private void hitEdge(int d) {
        int road = roadAngle();
        int off = MathUtil.normalizeAngle(velocityAngle - road);
        if (off > 1024 || off < -1024) {
            road = MathUtil.wrapAngle(road + 2048);
            off = MathUtil.normalizeAngle(velocityAngle - road);
        }
        int along = d * MathUtil.cos(off) >> 12;
        if (along != 0 && moveTo(posX + (along * MathUtil.cos(road) >> 12), posY + (along * MathUtil.sin(road) >> 12))) {
            speed = (speed * MathUtil.cos(off) >> 12) * (300 + stats[1]) / 400;
            // Half the angle, rounded up, so that the car comes off a small angle too.
            heading = MathUtil.wrapAngle(heading - (off - off / 2));
            velocityAngle = MathUtil.wrapAngle(road);
            scrapeTimer = 4;
            scrapeSide = off > 0 ? 0 : 1;
        } else {
            crashed = speedKmh > 40;
            speed = -speed / 4;
            halted = true;
            sparkTimer = 6;
        }
    }

    /**
     * Moves the car to (x, y) if that is on the road, and keeps its place on the road, its lane
     * and its race progress up to date.
     */
    private boolean moveTo(int x, int y) {
        Track.setPosition(nodeCode, segmentSlot, segmentPoint);
        if (!Track.findOnTrack(x, y, true)) {
            return false;
        }
        int prevNode = nodeCode;
        int prevSection = segmentSlot;
        int prevRow = segmentPoint;
        posX = x;
        posY = y;
        nodeCode = Track.activeBody;
        if (nodeCode != -1) {
            if (prevNode == -1) {
                fromSection = prevSection;
                targetSegment = -1;
                if (racing()) {
                    targetSegment = segmentForNode(nodeCode, (byte) 0);
                }
            }
            return true;
        }
        segmentSlot = Track.segIndex;
        segmentPoint = Track.position;
        if (prevNode != -1) {
            boolean back = Track.neighbours[segmentSlot][1] == prevNode;
            if (back != mirrored) {
                holdLane = Track.defaultSpeed - holdLane;
                if (targetLane != -1) {
                    targetLane = Track.defaultSpeed - targetLane;
                }
            }
            mirrored = back;
            targetSegment = -1;
            if (racing()) {
                passJunction(prevNode);
            }
        }
        lane = Track.lateralOffset(Track.hitPos, x, y);
        if (racing()) {
            int before = prevSection == segmentSlot && prevNode == -1 ? prevRow : mirrored ? Track.segmentSizes[segmentSlot] - 1 : 0;
            crossLines(before);
        }
        return true;
    }

    /**
     * The autopilot: aims at the lane a few rows ahead, or through the junction ahead onto the
     * section it chose.
     */
    private void autoSteer() {
        int keep = targetLane != -1 ? targetLane : holdLane;
        int aimX;
        int aimY;
        if (nodeCode == -1) {
            int size = Track.segmentSizes[segmentSlot];
            int ahead = mirrored ? segmentPoint - LOOK_ROWS : segmentPoint + LOOK_ROWS;
            int junction = Track.neighbours[segmentSlot][mirrored ? 0 : 1];
            if ((ahead < 0 || ahead >= size) && junction != -1) {
                if (targetSegment == -1) {
                    targetSegment = chooseExit(junction);
                }
                int exit = targetSegment;
                boolean back = Track.neighbours[exit][1] == junction;
                int row = back ? Track.segmentSizes[exit] - 2 : 1;
                int l = back != mirrored ? Track.defaultSpeed - keep : keep;
                aimX = laneX(exit, row, l);
                aimY = laneY(exit, row, l);
            } else {
                ahead = ahead < 0 ? 0 : ahead >= size ? size - 1 : ahead;
                if (kind == TRAFFIC && junction == -1 && ahead == (mirrored ? 0 : size - 1) && segmentPoint == ahead) {
                    // A dead end: traffic leaves the road.
                    alive = false;
                }
                aimX = laneX(segmentSlot, ahead, keep);
                aimY = laneY(segmentSlot, ahead, keep);
            }
            if (targetLane != -1 && Math.abs(lane - targetLane) < 150) {
                holdLane = targetLane;
                targetLane = -1;
            }
        } else {
            if (targetSegment == -1) {
                targetSegment = chooseExit(nodeCode);
            }
            int exit = targetSegment;
            boolean back = Track.neighbours[exit][1] == nodeCode;
            int row = back ? Math.max(0, Track.segmentSizes[exit] - 1 - LOOK_ROWS) : Math.min(LOOK_ROWS, Track.segmentSizes[exit] - 1);
            int l = back != mirrored ? Track.defaultSpeed - keep : keep;
            aimX = laneX(exit, row, l);
            aimY = laneY(exit, row, l);
        }
        int want = MathUtil.atan2(aimX - posX, aimY - posY);
        int turn = MathUtil.normalizeAngle(want - heading);
        int rate = 90 * Display2.frameDelta / 66;
        heading = MathUtil.wrapAngle(heading + (turn > rate ? rate : turn < -rate ? -rate : turn));
    }

    /**
     * The section to leave junction by: the route's for a racing opponent, the one toward its prey
     * for the rival, else any open one but the way the car came.
     */
    private int chooseExit(int junction) {
        TrackSegment j = Track.segments[junction];
        if (kind == OPPONENT && racing()) {
            int next = segmentForNode(junction, (byte) 0);
            if (next != -1) {
                return next;
            }
        }
        int best = -1;
        int bestGap = Integer.MAX_VALUE;
        int start = MathUtil.randomRange(0, j.linkCount);
        for (int i = 0; i < j.linkCount; i++) {
            int s = j.links[(start + i) % j.linkCount];
            if (s == segmentSlot || !Track.segmentEnabled[s] && Display2.currentPiece != -1) {
                continue;
            }
            if (kind != RIVAL) {
                return s;
            }
            RacerCar prey = focusTarget == -1 ? Display2.player : Display2.aiCars[focusTarget];
            int row = Track.neighbours[s][0] == junction ? Track.segmentSizes[s] - 1 : 0;
            int gap = Math.abs(Track.midX(s, row) - prey.posX) + Math.abs(Track.midY(s, row) - prey.posY);
            if (gap < bestGap) {
                bestGap = gap;
                best = s;
            }
        }
        return best != -1 ? best : segmentSlot;
    }

    /**
     * The slowest car in play less than 500 ahead and within a car's width of this car's line.
     */
    private RacerCar carAhead() {
        RacerCar found = null;
        for (int i = -2; i < 10; i++) {
            RacerCar o = i == -2 ? Display2.player : i == -1 ? Display2.boss : Display2.trafficCars[i];
            found = slower(o, found);
        }
        for (int i = 0; i < Display2.maxPlayers; i++) {
            found = slower(Display2.aiCars[i], found);
        }
        return found;
    }

    private RacerCar slower(RacerCar o, RacerCar found) {
        if (o == null || o == this || !o.inPlay() || o.speed >= speed || found != null && found.speed <= o.speed) {
            return found;
        }
        int dx = o.posX - posX;
        int dy = o.posY - posY;
        if (dx > 500 || dx < -500 || dy > 500 || dy < -500) {
            return found;
        }
        int along = dx * MathUtil.cos(heading) + dy * MathUtil.sin(heading) >> 12;
        int across = dy * MathUtil.cos(heading) - dx * MathUtil.sin(heading) >> 12;
        return along > 0 && along < 500 && across > -90 && across < 90 ? o : found;
    }

    /**
     * How much the road turns from the car's row to 3 * LOOK_ROWS rows ahead, 0..2048.
     */
    private int bendAhead() {
        if (nodeCode != -1) {
            return 0;
        }
        int size = Track.segmentSizes[segmentSlot];
        int far = mirrored ? segmentPoint - 3 * LOOK_ROWS : segmentPoint + 3 * LOOK_ROWS;
        far = far < 0 ? 0 : far >= size ? size - 1 : far;
        int b = MathUtil.normalizeAngle(rowAngle(segmentSlot, far) - rowAngle(segmentSlot, segmentPoint));
        return b < 0 ? -b : b;
    }

    /**
     * Works out mirrored from the way the car points, on a section; Track asks for it before
     * drawing what lies ahead of the player.
     */
    void fresh() {
        if (nodeCode == -1) {
            int up = rowAngle(segmentSlot, segmentPoint);
            int d = MathUtil.normalizeAngle(heading - up);
            if (kind == PLAYER) {
                mirrored = d > 1024 || d < -1024;
            }
            angle = MathUtil.wrapAngle(up + (mirrored ? 2048 : 0));
        }
    }

    private int roadAngle() {
        if (nodeCode != -1) {
            return heading;
        }
        return MathUtil.wrapAngle(rowAngle(segmentSlot, segmentPoint) + (mirrored ? 2048 : 0));
    }

    /**
     * The direction of rising rows at row r, from the road's own points.
     */
    private static int rowAngle(int s, int r) {
        int a = r;
        int b = r + 1;
        if (b >= Track.segmentSizes[s]) {
            a = r - 1;
            b = r;
        }
        return MathUtil.atan2(Track.midX(s, b) - Track.midX(s, a), Track.midY(s, b) - Track.midY(s, a));
    }

    private static int laneX(int s, int r, int lane) {
        int a = Track.blendX(s, 8, r);
        return a + (int) ((long) (Track.blendX(s, 0, r) - a) * lane / Track.defaultSpeed);
    }

    private static int laneY(int s, int r, int lane) {
        int a = Track.blendY(s, 8, r);
        return a + (int) ((long) (Track.blendY(s, 0, r) - a) * lane / Track.defaultSpeed);
    }

    /**
     * Lane key 1..5 across the road, 3 in the middle.
     */
    private static int laneOf(int key) {
        return Track.defaultSpeed * (2 * key - 1) / 10;
    }

    /**
     * The cut-scene's lane key 1..5 the car moves over to.
     */
    void steerTowardLane(int key) {
        targetLane = laneOf(key);
    }

    /**
     * The cut-scene's speed for this moment: its key frames give km/h-like figures times 227.
     */
    void setLaneOffset(int offset) {
        speed = offset;
    }

    // ----------------------------------------------------------------------------------------
    // Race progress

    private static boolean racing() {
        return Display2.phase == 6 && Display2.currentPiece != -1;
    }

    /**
     * A car that went through the route junction it was heading for, onto another section, has
     * passed it.
     */
    private void passJunction(int junction) {
        int piece = Display2.currentPiece;
        if (segmentSlot != fromSection && currentSection < Track.tailCount[piece] && junction == Track.tailIds[piece][currentSection]) {
            currentSection++;
        }
    }

    /**
     * Checkpoints, then the finish line, crossed in the driving direction since row before.
     */
    private void crossLines(int before) {
        int piece = Display2.currentPiece;
        if (markersPassed < Track.subCount[piece] && Track.subIds[piece][markersPassed] == segmentSlot
                && crosses(before, Track.subPos[piece][markersPassed])) {
            markersPassed++;
            if (kind == PLAYER) {
                lastCheckpoint = markersPassed - 1;
            }
        }
        if (!finished && segmentSlot == Track.groupEdge[piece] && currentSection >= Track.tailCount[piece]
                && markersPassed >= Track.subCount[piece] && crosses(before, Track.groupPosB[piece])) {
            if (currentLap < Track.groupEndA[piece]) {
                currentLap++;
                currentSection = 0;
                markersPassed = 0;
                if (kind == PLAYER) {
                    lastCheckpoint = -1;
                }
            } else {
                finished = finishedFlag = true;
                finishRank = finishCount++;
                if (kind == PLAYER) {
                    progress = computeProgress();
                    Display2.scanNextCorner();
                    if (Display2.isLevelAvailable()) {
                        Display2.adjustResource(Display2.raceReward, true);
                    }
                    Display2.setPhase(7);
                }
            }
        }
    }

    private boolean crosses(int before, int line) {
        return mirrored ? before > line && segmentPoint <= line : before < line && segmentPoint >= line;
    }

    /**
     * Laps, then route junctions passed, then checkpoints; cars that finished rank by arrival.
     * Cars on one stretch tie, and Display2.compareProgress sorts them by where they stand.
     */
    int computeProgress() {
        if (Display2.currentPiece == -1) {
            return 0;
        }
        int stretch = currentLap * (Track.tailCount[Display2.currentPiece] + 1) + currentSection;
        return (stretch << 8) + markersPassed + (finished ? 128 - finishRank : 0);
    }

    // ----------------------------------------------------------------------------------------
    // Collisions

    /**
     * The player also picks up, touches the event's blocks and triggers, and hits placed objects.
     */
    void collide() {
        if (!inPlay()) {
            return;
        }
        if (kind == PLAYER) {
            if (Track.itemTotal > 0) {
                Track.updateItems();
            }
            if (Display2.hudMode == 3 && Display2.currentPiece != -1 && Track.drawPositions != null) {
                Track.checkItemPick();
            }
            if (Display2.triggers != null && racing()) {
                Display2.updateTriggers();
            }
            for (int i = 0; i < Track.visibleCount; i++) {
                BaseEffect o = Track.objects[Track.visibleSprites[i]];
                if (o instanceof SpriteInstance && ((SpriteInstance) o).isLive() && overlapsSprite(this, (SpriteInstance) o, 1600)) {
                    int away = MathUtil.atan2(posX - ((SpriteInstance) o).posX, posY - ((SpriteInstance) o).posY);
                    if ((MathUtil.normalizeAngle(away - velocityAngle) > 1024 || MathUtil.normalizeAngle(away - velocityAngle) < -1024) && speed > 0) {
                        crashed = speedKmh > 40;
                        speed = -speed / 4;
                        halted = true;
                        sparkTimer = 6;
                    }
                }
            }
        }
        if ((flags & BLINKING) != 0) {
            return;
        }
        hit(Display2.player);
        if (Display2.aiCars != null) {
            for (int i = 0; i < Display2.maxPlayers; i++) {
                hit(Display2.aiCars[i]);
            }
            for (int i = 0; i < 10; i++) {
                hit(Display2.trafficCars[i]);
            }
            hit(Display2.boss);
        }
    }

    private boolean inPlay() {
        switch (kind) {
            case PLAYER:
                return true;
            case OPPONENT:
                return active;
            case TRAFFIC:
                return alive;
            default:
                return active && alive;
        }
    }

    /**
     * Two touching cars are pushed apart, and the one running into the other passes on part of its
     * speed and damages it.
     */
    private void hit(RacerCar o) {
        if (o == this || o == null || !o.inPlay() || (o.flags & BLINKING) != 0) {
            return;
        }
        int dx = o.posX - posX;
        int dy = o.posY - posY;
        if (dx >= REACH || dx <= -REACH || dy >= REACH || dy <= -REACH || Math.abs(o.posZ - posZ) > 80) {
            return;
        }
        int d = (int) Math.sqrt(dx * dx + dy * dy);
        if (d >= REACH) {
            return;
        }
        if (d == 0) {
            dx = d = 1;
        }
        int push = (REACH - d) / 2 + 1;
        moveTo(posX - dx * push / d, posY - dy * push / d);
        o.moveTo(o.posX + dx * push / d, o.posY + dy * push / d);
        int toward = MathUtil.atan2(dx, dy);
        int closing = (speed * MathUtil.cos(velocityAngle - toward) - o.speed * MathUtil.cos(o.velocityAngle - toward)) >> 12;
        if (closing <= 0) {
            return;
        }
        int share = stats[0] * 100 / (stats[0] + o.stats[0] + 1);
        speed -= closing * (100 - share) / 100;
        o.speed += closing * share / 200;
        sparkTimer = o.sparkTimer = 6;
        o.hurt(this, closing / SPEED_PER_KMH >> 2);
        hurt(o, closing / SPEED_PER_KMH >> 3);
        if (closing > 40 * SPEED_PER_KMH) {
            o.crashed = true;
        }
    }

    /**
     * Opponents and the rival lose health; at 0 they are wrecked, and a wreck the player caused
     * counts in the events that count them.
     */
    private void hurt(RacerCar by, int damage) {
        if ((kind != OPPONENT && kind != RIVAL) || disabled || damage <= 0) {
            return;
        }
        lastAttacker = by;
        health -= damage;
        if (health <= 0) {
            health = 0;
            disabled = finishedFlag = true;
            flags |= SMOKING;
            if (kind == RIVAL) {
                aiMode = 2;
            }
            if (by == Display2.player && racing()
                    && (Display2.currentTrackCell() == 3 || Display2.hudMode == 1 || Display2.hudMode == 4)) {
                Display2.currentValue++;
            }
        }
    }

    /**
     * Whether car reaches sprite s: their distance along x plus along y is below radius / 8.
     */
    static boolean overlapsSprite(RacerCar car, SpriteInstance s, int radius) {
        return Math.abs(car.posX - s.posX) + Math.abs(car.posY - s.posY) < radius >> 3;
    }

    /**
     * True once when the car comes to touch s (s stands where no touched sprite stood before).
     */
    boolean tryCollide(SpriteInstance s, int radius) {
        if (!overlapsSprite(this, s, radius)) {
            return false;
        }
        int key = s.posX * 31 + s.posY;
        if (key == target) {
            return false;
        }
        target = key;
        return true;
    }

    // ----------------------------------------------------------------------------------------
    // What the car looks like

    void animate() {
        renderEffects();
    }

    /**
     * Brings the car's look up to date once per update: body angles, the camera's point, skid
     * marks, and the particle effects.
     */
    void renderEffects() {
        if (effectsDone) {
            return;
        }
        effectsDone = true;
        int dt = Display2.frameDelta;
        displayAngle = MathUtil.normalizeAngle(heading + MathUtil.normalizeAngle(velocityAngle - travel));
        yawRateA = MathUtil.normalizeAngle(heading - headingSmooth);
        yawAccel = yawRateA - yawPrev;
        yawPrev = yawRateA;
        yawRateB = (yawRateB * 3 + yawRateA) >> 2;
        headingSmooth += yawRateA >> 1;
        velocitySmooth += MathUtil.normalizeAngle(velocityAngle - velocitySmooth) >> 1;
        followX = posX;
        followY = posY;
        followZ += (posZ - followZ) >> 1;
        rollPrev = rollAngle;
        if (!inAir) {
            int lean = -yawRateB * speedKmh >> 4;
            lean = lean > 200 ? 200 : lean < -200 ? -200 : lean;
            rollAngle += (lean - rollAngle) >> 2;
        }
        rollRate = rollAngle - rollPrev;
        pitchAngle += ((inAir ? -4 * vertVel : accelerating ? -40 : 0) - pitchAngle) >> 2;
        if (stateTimer > 0) {
            stateTimer -= dt;
            if (stateTimer <= 0) {
                flags &= ~BLINKING;
            }
        }
        if (sparkTimer > 0) {
            sparkTimer--;
        }
        if (scrapeTimer > 0) {
            scrapeTimer--;
        }
        if (disabled) {
            flags |= SMOKING;
        }
        if (trailX != null) {
            addSkid();
        }
        boolean skidding = !inAir && (drifting || hasAction(BRAKE) && speedKmh > 40);
        run(particleA, (flags & SMOKING) != 0 || crashed || health < 30, 0, 0, 30);
        run(particlesB, sparkTimer > 0, 50, 0, 20);
        run(sideObject, sparkTimer > 0, 50, 0, 20);
        run(trailEmitter, boostActive, -60, 0, 20);
        if (billboardWheels != null) {
            run(billboardWheels[0], skidding, -45, 28, 0);
            run(billboardWheels[1], skidding, -45, -28, 0);
            run(billboardSides[0], scrapeTimer > 0 && scrapeSide == 0, 0, 35, 10);
            run(billboardSides[1], scrapeTimer > 0 && scrapeSide == 1, 0, -35, 10);
            run(billboardA, accelerating && speedKmh < 60, -58, 12, 10);
            run(billboardB, accelerating && speedKmh < 60, -58, -12, 10);
        }
    }

    /**
     * Places effect e at (x, y, z) in the car's frame, lets it emit while on, and steps it.
     */
    private void run(ParticleEmitter2 e, boolean on, int x, int y, int z) {
        if (e == null) {
            return;
        }
        e.setOffset(posX, posY, posZ, x, y, z);
        e.setRotation(displayAngle, 0, 0, 2048, 128);
        e.stopped = !on;
        e.update();
    }

    /**
     * Skid marks of the two rear wheels: a point every TRAIL_STEP while the tyres slide; z of
     * Short.MIN_VALUE starts a new mark.
     */
    private void addSkid() {
        boolean on = !inAir && (drifting || hasAction(BRAKE) && speedKmh > 40 || scrapeTimer > 0);
        if (!on) {
            trailOn = false;
            return;
        }
        if (trailOn && Math.abs(posX - trailLastX) + Math.abs(posY - trailLastY) < TRAIL_STEP) {
            return;
        }
        int c = MathUtil.cos(displayAngle);
        int s = MathUtil.sin(displayAngle);
        for (int w = 0; w < 2; w++) {
            int side = w == 0 ? 28 : -28;
            trailX[w][trailHead] = posX + (-45 * c - side * s >> 12);
            trailY[w][trailHead] = posY + (-45 * s + side * c >> 12);
            trailZ[w][trailHead] = trailOn ? (short) (posZ + 2) : Short.MIN_VALUE;
        }
        trailHead = (trailHead + 1) % TRAIL;
        if (trailCount < TRAIL) {
            trailCount++;
        }
        trailLastX = posX;
        trailLastY = posY;
        trailOn = true;
    }

    /**
     * The body, wheels, shadow, fitted parts and 3D effects. A blinking car shows every other
     * tenth of a second.
     */
    void renderRacer(Graphics3D g3d) {
        if (kind == OPPONENT ? !active && !alive : !alive) {
            return;
        }
        if ((flags & BLINKING) != 0 && (stateTimer / 100 & 1) != 0) {
            return;
        }
        if (model != null) {
            model.render(g3d, posX, posY, posZ, displayAngle, rollAngle, pitchAngle);
        }
        if (wheelModel != null) {
            wheelModel.render(g3d, posX, posY, posZ, displayAngle, rollAngle, pitchAngle);
        }
        if (shadowModel != null && !inAir) {
            place(posX, posY, posZ + 2, displayAngle, 0, 0);
            transform.postRotate(90.0F, 0.0F, 1.0F, 0.0F);
            shadowModel.render(g3d, transform);
        }
        if (upgrades != null) {
            for (int i = 0; i < upgrades.length; i++) {
                if (upgrades[i] != null) {
                    upgrades[i].setPlacement(posX, posY, posZ, displayAngle, rollAngle, pitchAngle);
                    upgrades[i].render(g3d);
                }
            }
        }
        draw(particleA, g3d);
        draw(particlesB, g3d);
        draw(sideObject, g3d);
        draw(trailEmitter, g3d);
        if (billboardSides != null) {
            draw(billboardSides[0], g3d);
            draw(billboardSides[1], g3d);
            draw(billboardA, g3d);
            draw(billboardB, g3d);
        }
    }

    private static void draw(ParticleEmitter2 e, Graphics3D g3d) {
        if (e != null) {
            e.render(g3d);
        }
    }

    private static void place(int x, int y, int z, int angle, int pitch, int roll) {
        transform.setIdentity();
        transform.postTranslate(x / Config.globalScale, y / Config.globalScale, z / Config.globalScale);
        transform.postRotate(angle / 11.37F, 0.0F, 0.0F, 1.0F);
        if (pitch != 0) {
            transform.postRotate(-pitch / 11.37F, 0.0F, 1.0F, 0.0F);
        }
        if (roll != 0) {
            transform.postRotate(roll / 11.37F, 1.0F, 0.0F, 0.0F);
        }
    }

    /**
     * The rival's marker: the track's arrow floating over it, pointing its way.
     */
    void renderSprites(Graphics3D g3d) {
        if (!alive || aiMode != 1 || Track.arrowSprite == null) {
            return;
        }
        Track.arrowSprite.x = posX;
        Track.arrowSprite.y = posY;
        Track.arrowSprite.z = posZ;
        Track.arrowSprite.angle = heading;
        Track.arrowSprite.render(g3d);
    }

    /**
     * The skid marks: a dark quad 12 wide over each stretch between two points of a mark.
     */
    void renderTrail(Graphics3D g3d) {
        if (trailX == null) {
            return;
        }
        if (trailAppearance == null) {
            trailAppearance = new Appearance();
            CompositingMode blend = new CompositingMode();
            blend.setBlending(CompositingMode.ALPHA);
            PolygonMode both = new PolygonMode();
            both.setCulling(PolygonMode.CULL_NONE);
            trailAppearance.setCompositingMode(blend);
            trailAppearance.setPolygonMode(both);
            trailVertices = new VertexBuffer();
            trailVertices.setDefaultColor(0x70101010);
            trailPositions = new short[2 * TRAIL * 4 * 3];
        }
        int n = 0;
        for (int w = 0; w < 2; w++) {
            for (int k = TRAIL - trailCount + 1; k < TRAIL; k++) {
                int i = (trailHead + k) % TRAIL;
                int p = (trailHead + k - 1) % TRAIL;
                // A mark's first point has no stretch before it; marks left far behind are not drawn.
                if (trailZ[w][i] == Short.MIN_VALUE || Math.abs(trailX[w][i] - posX) + Math.abs(trailY[w][i] - posY) > 8000) {
                    continue;
                }
                int a = MathUtil.atan2(trailX[w][i] - trailX[w][p], trailY[w][i] - trailY[w][p]) + 1024;
                int sx = 6 * MathUtil.cos(a) >> 12;
                int sy = 6 * MathUtil.sin(a) >> 12;
                int z = trailZ[w][i] - posZ;
                n = corner(n, trailX[w][p] + sx, trailY[w][p] + sy, z);
                n = corner(n, trailX[w][p] - sx, trailY[w][p] - sy, z);
                n = corner(n, trailX[w][i] + sx, trailY[w][i] + sy, z);
                n = corner(n, trailX[w][i] - sx, trailY[w][i] - sy, z);
            }
        }
        if (n == 0) {
            return;
        }
        int quads = n / 12;
        VertexArray positions = new VertexArray(quads * 4, 3, 2);
        positions.set(0, quads * 4, trailPositions);
        trailVertices.setPositions(positions, 1.0F / Config.globalScale, null);
        int[] strips = new int[quads];
        for (int q = 0; q < quads; q++) {
            strips[q] = 4;
        }
        place(posX, posY, posZ, 0, 0, 0);
        g3d.render(trailVertices, new TriangleStripArray(0, strips), trailAppearance, transform);
    }

    private int corner(int n, int x, int y, int z) {
        trailPositions[n++] = (short) (x - posX);
        trailPositions[n++] = (short) (y - posY);
        trailPositions[n++] = (short) z;
        return n;
    }

    private int dist(RacerCar o) {
        return Math.abs(o.posX - posX) + Math.abs(o.posY - posY);
    }
}

package app.racing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import org.junit.jupiter.api.Test;

/**
 * A two-lap race on a generated square loop, run by Display2's own set-up and race updates: the
 * player's car (driven by held keys) against one opponent that follows the route, with the ranks
 * and laps the program keeps.
 */
class RaceTest {

    // Junction centres at the corners of a square of side L; roads W wide, rows STEP apart.
    static final int L = 4000, W = 800, H = W / 2, STEP = 200, ROWS = (L - W) / STEP + 1;
    static final int FIRE = 0x4000, LEFT = 0x1000, RIGHT = 0x2000, UP = 0x400, DOWN = 0x800;

    @Test
    void playerAndOpponentDriveTheRouteWhileRanksAndLapsFollow() throws Exception {
        RacerCar player = startRace();
        RacerCar rival = Display2.aiCars[0];
        assertEquals(1, Display2.maxPlayers);
        assertEquals(8, player.segmentPoint);
        assertEquals(10, rival.segmentPoint);
        // The opponent starts ahead on the grid: same stretch of the route, so placed by position.
        assertEquals(1, player.position);
        assertEquals(0, rival.position);
        rival.startDelay = 3000;

        int startX = player.posX;
        int corner = 0;
        int[] cornerX = {L, L, 0, 0};
        int[] cornerY = {0, L, L, 0};
        boolean passedWaiting = false;
        boolean rivalOnSecondLeg = false;
        boolean lapAtLine = false;
        int frames = 0;
        while (Display2.phase == 6) {
            assertTrue(++frames < 4000, "the race ends");
            if (Math.abs(player.posX - cornerX[corner]) + Math.abs(player.posY - cornerY[corner]) < 700) {
                corner = (corner + 1) % 4;
            }
            int lap = player.currentLap;
            frame(FIRE | toward(player, cornerX[corner], cornerY[corner]));
            if (frames == 45) {
                assertTrue(player.speedKmh > 60, "accelerates: " + player.speedKmh);
                assertTrue(player.posX > startX + 1000, "drives up the first road");
            }
            if (rival.startDelay > 0 && player.position == 0) {
                passedWaiting = true;
                assertEquals(1, rival.position);
            }
            if (rival.segmentSlot == 1 && rival.nodeCode == -1 && rival.currentSection == 1) {
                rivalOnSecondLeg = true;
            }
            if (player.progress != rival.progress) {
                assertEquals(player.progress > rival.progress ? 0 : 1, player.position);
                assertEquals(player.progress > rival.progress ? 1 : 0, rival.position);
            }
            if (player.currentLap != lap) {
                assertEquals(0, player.segmentSlot);
                assertEquals(1, player.currentLap);
                assertEquals(0, player.currentSection);
                lapAtLine = true;
            }
        }
        assertTrue(passedWaiting, "the player overtakes the waiting opponent");
        assertTrue(rivalOnSecondLeg, "the opponent follows the route");
        assertTrue(lapAtLine, "a lap counts at the line");
        assertEquals(7, Display2.phase);
        assertTrue(player.finished);
        assertEquals(4, player.currentSection);
        assertEquals(1, player.currentLap);
        assertEquals(0, player.position);
        // After the line the car is taken over and slows down.
        int speed = player.speed;
        for (int i = 0; i < 10; i++) {
            frame(0);
        }
        assertTrue(player.speed < speed / 2);
    }

    /**
     * Stopped by the wall of the first junction (it leads only on to the left), the player's car
     * backs off with 8 and drives round the corner with 5 and the arrows; braked to a stop, it
     * drives on with 2.
     */
    @Test
    void aStoppedCarDrivesOnWithTheRacesKeys() throws Exception {
        RacerCar player = startRace();
        Display2.aiCars[0].startDelay = 100000;
        for (int f = 0; player.nodeCode == -1 || !player.halted; f++) {
            assertTrue(f < 200, "the car runs into the junction's wall");
            frame(FIRE);
        }
        frames(10, 0);
        assertEquals(0, player.speed);
        int x = player.posX;
        frames(10, DOWN);
        assertTrue(player.reversed && player.posX < x - 20, "8 backs off");
        for (int f = 0; player.segmentSlot != 1 || player.speedKmh < 40; f++) {
            assertTrue(f < 200, "the car takes the corner");
            frame(FIRE | toward(player, L, L / 2));
        }
        assertEquals(1, player.currentSection);
        frames(40, DOWN);
        assertEquals(0, player.speed);
        frame(UP);
        frames(10, 0);
        assertTrue(player.speedKmh > 10, "2 drives on: " + player.speedKmh);
    }

    /**
     * Display2's set-up of the race on the loop, with the cars as Display2.loadCarConfig builds
     * them, then the countdown; returns the player's car at the start.
     */
    static RacerCar startRace() throws Exception {
        byte[] track = track();
        Track.readPos = 0;
        Track.loadTrack(track);
        Track.loadSections(track);
        Display2.activeBank = 0;
        Display2.cellKinds = new byte[][] {{4}};
        Display2.collisionMap = new short[5][12];
        Display2.eventRewards = new short[][] {{1000}};
        Display2.rewardSteps = new short[][] {{200}};
        Display2.frameDelta = 66;
        Display2.frameCount = 66;
        Display2.gameState = 22;
        MathUtil.spriteBanks(1);
        // The track's arrow, without its picture: a plain JVM has no phone resources.
        ArrowSprite.initialized = true;
        ArrowSprite.vertexBuffer = new VertexBuffer();
        Track.arrowSprite = new ArrowSprite(0, 0, 0);
        Track.arrowSprite.vertexArrays = new VertexArray[4];
        Track.setPosition(-1, 0, 8);

        byte[] setup = carconfig();
        Display2.player = car(1, 4, setup);
        Display2.player.initModels();
        Display2.boss = car(4, 3, setup);
        Display2.aiCars = new RacerCar[5];
        for (int i = 0; i < 5; i++) {
            Display2.aiCars[i] = car(2, 4, setup);
        }
        Display2.trafficCars = new RacerCar[10];
        for (int i = 0; i < 10; i++) {
            Display2.trafficCars[i] = car(3, 0, setup);
        }
        Display2.activeCar = Display2.player;
        Display2.selectedSlot = 0;

        call("setupRace", 0, true);
        assertEquals(5, Display2.phase);
        // The countdown, revving all along.
        for (int f = 0; Display2.phase == 5; f++) {
            assertTrue(f < 500, "countdown ends");
            frame(FIRE);
        }
        assertEquals(6, Display2.phase);
        return Display2.player;
    }

    /** The arrow key that turns car toward (x, y), if any. */
    static int toward(RacerCar car, int x, int y) {
        int turn = MathUtil.normalizeAngle(MathUtil.atan2(x - car.posX, y - car.posY) - car.heading);
        return turn > 40 ? LEFT : turn < -40 ? RIGHT : 0;
    }

    /** Holds keys for the given number of updates. */
    static void frames(int n, int held) throws Exception {
        for (int i = 0; i < n; i++) {
            frame(held);
        }
    }

    static void frame(int held) throws Exception {
        // as Display2.updateKeys: inputBits holds the keys pressed since the last update
        Display2.inputBits = held & ~Display2.lastHeldKeys;
        Display2.lastHeldKeys = held;
        call("updateGame2");
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : Display2.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static RacerCar car(int kind, int car, byte[] setup) {
        RacerCar c = new RacerCar(kind, car);
        c.readTrackData(setup);
        c.setup();
        return c;
    }

    /** One /carconfig entry: 0-140 km/h through five gears. */
    static byte[] carconfig() {
        int[] row = new int[43];
        int[] head = {1200, 70, 28560, 800, 900, 1000, 1300, 2000, 6000, 11000, 16000, 22000, 28560};
        System.arraycopy(head, 0, row, 0, head.length);
        for (int i = 0; i < 5; i++) {
            row[13 + i] = 60;
            row[18 + i] = 2400;
            row[23 + i] = 3200;
            row[28 + i] = 600;
            row[33 + i] = 15;
            row[38 + i] = 8;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int v : row) {
            le(out, v, 4);
        }
        return out.toByteArray();
    }

    /**
     * Four straight sections round a square, rows every STEP, the first edge on the right of rising
     * rows; four junctions at the corners; one group: a two-lap race starting and finishing at row
     * 8 of section 0, route J1, J2, J3, J0, two cars.
     */
    static byte[] track() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, 4, 2);
        for (int s = 0; s < 4; s++) {
            le(out, 1, 2);
            le(out, 0, 2);
        }
        // per section: origin, direction of rising rows, and the right-hand side
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        int[][] starts = {{H, 0}, {L, H}, {L - H, L}, {0, L - H}};
        // per section: its start junction's centre, then the first- and second-edge vertices of
        // row 0 and of the last row
        int[][][] corners = new int[4][5][];
        for (int s = 0; s < 4; s++) {
            int dx = dirs[s][0], dy = dirs[s][1], last = STEP * (ROWS - 1);
            int x0 = starts[s][0], y0 = starts[s][1];
            corners[s][0] = new int[] {x0 - dx * H, y0 - dy * H};
            corners[s][1] = new int[] {x0 + dy * H, y0 - dx * H};
            corners[s][2] = new int[] {x0 - dy * H, y0 + dx * H};
            corners[s][3] = new int[] {x0 + dx * last + dy * H, y0 + dy * last - dx * H};
            corners[s][4] = new int[] {x0 + dx * last - dy * H, y0 + dy * last + dx * H};
        }
        for (int s = 0; s < 4; s++) {
            le(out, ROWS, 2);
            int dx = dirs[s][0], dy = dirs[s][1];
            for (int r = 0; r < ROWS; r++) {
                int cx = starts[s][0] + dx * STEP * r, cy = starts[s][1] + dy * STEP * r;
                le(out, r == 0 ? 0 : STEP, 2);
                le(out, cx + dy * H, 4);
                le(out, cy - dx * H, 4);
                le(out, 0, 2);
                le(out, r == 0 ? 0 : STEP, 2);
                le(out, -dy * W, 2);
                le(out, dx * W, 2);
                le(out, 0, 2);
            }
            // Track turns the stored heading by a quarter (MathUtil.wrap(a, 1024)).
            for (int r = 0; r < ROWS; r++) {
                le(out, s * 1024 + 3072 & 4095, 2);
            }
        }
        le(out, 4, 2);
        for (int j = 0; j < 4; j++) {
            int in = (j + 3) % 4, outSection = j;
            le(out, 2, 2);
            le(out, outSection, 2);
            out.write(0);
            le(out, in, 2);
            out.write(1);
            le(out, corners[outSection][0][0], 4);
            le(out, corners[outSection][0][1], 4);
            // the edge vertices of each linked section's end
            for (int[] v : new int[][] {corners[outSection][1], corners[outSection][2], corners[in][3], corners[in][4]}) {
                le(out, v[0], 4);
                le(out, v[1], 4);
                le(out, 0, 4);
            }
        }
        // loadSections: no items; one group
        le(out, 0xFFFF, 2);
        out.write(0);
        int[] group = {0, 9, 1, 0};
        for (int b : group) {
            out.write(b);
        }
        le(out, 8, 2);
        out.write(0);
        le(out, 8, 2);
        out.write(0xFF);
        out.write(0xFF);
        out.write(3);
        int[] tails = {1, 2, 3, 0};
        for (int t : tails) {
            out.write(t);
        }
        out.write(1);
        out.write(4);
        out.write(0xFF);
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int v, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(v >> 8 * i);
        }
    }
}

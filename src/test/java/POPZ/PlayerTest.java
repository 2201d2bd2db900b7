package POPZ;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * The player of a POPZ stage, as BootCanvas and Entity run it: the canvas reads a stage's object
 * records (loadEntities), starts the level (resetPlayer), and plays frames as updateGame does
 * before drawing (keys, updateTargets, Entity.updateAI, Entity.clearDead, the camera). Keys go in
 * through the canvas's keyPressed/keyReleased. Nothing is drawn, so no phone is needed: the stage
 * is a small collision map made here, and the objects have no sprites.
 */
class PlayerTest {

    private static final int RIGHT = -4;

    @Test
    void walksOnTheFloorFallsOffTheLedgeAndIsHurtByAnEnemy() throws Exception {
        call("clearEntities");
        // 20 x 14 tiles: a ledge whose top is y 192 under columns 0..5, the floor at y 288.
        byte[] tiles = new byte[20 * 14];
        for (int x = 0; x < 20; x++) {
            tiles[x + 12 * 20] = 20;
            if (x < 6) {
                tiles[x + 8 * 20] = 20;
            }
        }
        set("collisionMap", tiles);
        set("mapColumns", 20);
        set("mapRows", 14);
        set("mapPixelHeight", 14 * 24);
        BootCanvas.mapPixelWidth = 20 * 24;
        BootCanvas.stage = 0;
        BootCanvas.sprites = new Sprite[61];
        // Records: the player (kind 0) on the ledge, an enemy (kind 27) at the far end of the floor.
        set("mapData", records(new int[] {0, 36, 192, 0, 0, 0}, new int[] {27, 456, 288, 0, 0, 1}));
        call("loadEntities", Boolean.FALSE);
        call("resetPlayer");
        Entity player = BootCanvas.player;
        assertEquals(52, player.hp);

        BootCanvas canvas = newCanvas();
        canvas.keyPressed(RIGHT);
        for (int i = 1; i <= 10; i++) {
            frame();
            assertEquals(36 + 6 * i, player.posX, "runs right while the key is held");
            assertEquals(192, player.posY, "stands on the ledge");
        }
        int frames = 0;
        while (player.posY == 192) {
            frame();
            assertTrue(++frames < 20, "walks off the ledge");
        }
        assertTrue(player.box[0] >= 144 && player.box[0] < 150, "falls on the first frame its body is off the ledge");
        frames = 0;
        while (!player.grounded) {
            frame();
            assertTrue(++frames < 20, "falls and lands");
        }
        assertEquals(288, player.posY, "lands on the floor");

        frames = 0;
        while (player.hp == 52) {
            frame();
            assertTrue(++frames < 60, "meets the enemy");
        }
        assertEquals(48, player.hp, "an enemy's touch takes 4");
        canvas.keyReleased(RIGHT);
    }

    @Test
    void aFlyingEnemyPutBackAboveTheViewFallsToABlowAgain() throws Exception {
        call("clearEntities");
        set("collisionMap", new byte[20 * 14]);
        set("mapColumns", 20);
        set("mapRows", 14);
        BootCanvas.mapPixelWidth = 20 * 24;
        BootCanvas.stage = 0;
        BootCanvas.sprites = new Sprite[61];
        set("random", new java.util.Random());
        // The player (kind 0) and a type 4 stage's flying enemy (kind 41) within its reach.
        set("mapData", records(new int[] {0, 240, 192, 0, 0, 0}, new int[] {41, 250, 192, 0, 0, 1}));
        call("loadEntities", Boolean.FALSE);
        call("resetPlayer");
        Entity player = BootCanvas.player;
        Entity enemy = BootCanvas.objects[0];
        for (int blow = 1; blow <= 2; blow++) {
            enemy.posX = 250;
            enemy.posY = 192;
            player.setState(3);
            Entity.updateAI();
            assertEquals(5, enemy.state, "blow " + blow + " beats it");
            enemy.update();
            assertEquals(200, enemy.posY, "it drops");
            // The canvas puts it back above the view, where it flies again.
            enemy.posY = -100;
            enemy.update();
            assertEquals(0, enemy.state);
        }
    }

    @Test
    void aViewShakenAboveTheMapsTopLeavesTheGameRunning() throws Exception {
        // drawMap asks for row -1 there, a tile index below 0.
        set("layerData", new byte[][] {new byte[4], new byte[4]});
        BootCanvas.state = 8;
        call("drawTile", null, 0, 0, -1);
        assertEquals(8, BootCanvas.state);
    }

    /** One gameplay frame of BootCanvas.updateGame, up to the drawing. */
    private static void frame() throws Exception {
        call("advanceKeyState");
        call("updateTargets");
        Entity.updateAI();
        Entity.clearDead();
        call("updateCamera", Integer.valueOf(BootCanvas.cameraFlagLow));
    }

    /** The stage's object records: u8 count, count x s16 LE. */
    private static byte[] records(int[]... recs) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (int[] r : recs) {
            o.write(r.length);
            for (int v : r) {
                o.write(v);
                o.write(v >> 8);
            }
        }
        return o.toByteArray();
    }

    /** The canvas only to take keys: made without its constructor, which needs the phone's display. */
    private static BootCanvas newCanvas() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        return (BootCanvas) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, BootCanvas.class);
    }

    private static void set(String name, Object value) throws Exception {
        Field f = BootCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void call(String name, Object... args) throws Exception {
        for (Method m : BootCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}

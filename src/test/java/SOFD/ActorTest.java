package SOFD;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/**
 * Play without the phone: the canvas's own record loader builds the actors of a tiny level (a
 * 12 x 8 tile map whose bottom two rows are solid; level type 0, so below the map is solid too),
 * and the canvas's actor pass runs the frames, with keys held and pressed as the canvas latches
 * them.
 */
class ActorTest {

    private static final int RIGHT = 8192, FIRE = 65536;

    @Test
    void playerFallsLandsWalksAndHitsAnEnemy() throws Exception {
        // the player (type 0, id 1) at x 60 with its feet at y 40; an enemy (type 2, id 7) 20 x 30
        // standing at x 100 on the floor (y 120) with 3 hit points and contact damage 10
        load(-1, new short[]{0, 1, 60, 40}, new short[]{2, 7, 100, 120, 20, 30, 1, 3, 0, 10});
        Actor player = BootCanvas.player;
        Actor enemy = BootCanvas.findActorById(7);

        frames(30);
        assertTrue(player.landed);
        assertEquals(120, player.posY);

        BootCanvas.keysHeldPrev = RIGHT;
        frames(5);
        BootCanvas.keysHeldPrev = 0;
        assertEquals(75, player.posX);

        BootCanvas.keysPrev = FIRE;
        frames(1);
        BootCanvas.keysPrev = 0;
        frames(5);
        assertEquals(2, enemy.hitPoints);
        assertEquals(60, BootCanvas.health);
    }

    @Test
    void aPlayerWhoFallsInAGapDiesAtTheWorldsBottom() throws Exception {
        load(1, new short[]{0, 1, 60, 40});
        frames(30);
        assertEquals(160, BootCanvas.player.posY);
        assertEquals(0, BootCanvas.player.life);
    }

    /** A fresh level whose floor has a gap at columns 2 * pair and 2 * pair + 1 (none if -1). */
    private static void load(int pair, short[]... records) throws Exception {
        Method reset = BootCanvas.class.getDeclaredMethod("resetLevel");
        reset.setAccessible(true);
        reset.invoke(null);
        byte[] map = new byte[12 * 8];
        for (int i = 12 * 6; i < map.length; i++) {
            map[i] = (byte) (i % 12 / 2 == pair ? 0 : 24);
        }
        Field f = BootCanvas.class.getDeclaredField("collisionMap");
        f.setAccessible(true);
        f.set(null, map);
        BootCanvas.mapWidth = 12;
        BootCanvas.mapHeight = 8;
        BootCanvas.worldHeight = 160;
        BootCanvas.levelIndex = 0;
        BootCanvas.levelRecords = records(records);
        Method load = BootCanvas.class.getDeclaredMethod("loadLevelData", boolean.class);
        load.setAccessible(true);
        load.invoke(null, false);
    }

    private static void frames(int n) throws Exception {
        Method update = BootCanvas.class.getDeclaredMethod("updateActors");
        update.setAccessible(true);
        for (int i = 0; i < n; i++) {
            update.invoke(null);
        }
    }

    /** Level records as the canvas reads them: [byte n][n x i16 LE]. */
    private static byte[] records(short[]... records) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (short[] r : records) {
            out.write(r.length);
            for (short v : r) {
                out.write(v);
                out.write(v >> 8);
            }
        }
        return out.toByteArray();
    }
}

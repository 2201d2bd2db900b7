package app.racing;

import java.util.Random;

import javax.microedition.m3g.Transform;

/**
 * Fixed-point helpers. Angles are 4096 per turn, heading 0 along +x and 1024 along +y; sin and cos
 * return 4096 for 1.0.
 * <p>
 * The camera is passed as 17 values in one order everywhere: focal distance, the width and height
 * of the view plane at that distance (x128), the view width and height in pixels, then view,
 * up and side unit vectors (x4096) and the camera position.
 */
public final class MathUtil {

    static Transform tempTransform = new Transform();
    static Transform identity = new Transform();
    static Transform scratch = new Transform();
    /**
     * Screen offset of the point last projected from the view centre, y up.
     */
    static int projectedX;
    static int projectedY;
    static int projectionOffsetY;
    /**
     * World point last placed by applyCamera.
     */
    static int outX;
    static int outY;
    static int outZ;

    /**
     * sin of 0..1024 (a quarter turn).
     */
    private static final short[] SIN = new short[1025];
    private static Random random = new Random();

    static {
        for (int i = 0; i <= 1024; i++) {
            SIN[i] = (short) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    static int sin(int a) {
        a &= 4095;
        if (a < 1024) {
            return SIN[a];
        } else if (a < 2048) {
            return SIN[2048 - a];
        } else if (a < 3072) {
            return -SIN[a - 2048];
        }
        return -SIN[4096 - a];
    }

    static int cos(int a) {
        return sin(a + 1024);
    }

    /**
     * Heading 0..4095 of the direction (dx, dy).
     */
    static int atan2(int dx, int dy) {
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        if (ax == 0 && ay == 0) {
            return 0;
        }
        // The angle in the first octant, 0..512, is the largest whose tangent is within
        // min / max.
        long lo = ax < ay ? ax : ay;
        long hi = ax < ay ? ay : ax;
        int a = 0;
        for (int step = 256; step > 0; step >>= 1) {
            if ((long) SIN[a + step] * hi <= lo * SIN[1024 - a - step]) {
                a += step;
            }
        }
        if (ax < ay) {
            a = 1024 - a;
        }
        if (dx < 0) {
            a = 2048 - a;
        }
        return dy < 0 ? 4096 - a & 4095 : a;
    }

    static int angle(int dx, int dy) {
        return atan2(dx, dy);
    }

    /**
     * The same angle in -2048..2047.
     */
    static int normalizeAngle(int a) {
        return (a + 2048 & 4095) - 2048;
    }

    static int wrapAngle(int a) {
        return a & 4095;
    }

    static int addAngle(int a, int b) {
        return a + b & 4095;
    }

    /**
     * Signed shortest turn from b to a, -2048..2047.
     */
    static int angleDiff(int a, int b) {
        return normalizeAngle(a - b);
    }

    /**
     * Turns cur pct percent of the way to target along the shorter arc.
     */
    static int approachAngle(int cur, int target, int pct) {
        return wrapAngle(cur + angleDiff(target, cur) * pct / 100);
    }

    /**
     * Track headings are stored a quarter turn off the game's: heading = stored + offset.
     */
    static int wrap(int a, int offset) {
        return a + offset & 4095;
    }

    /**
     * Moves a pct percent of the way to b.
     */
    static int approach(int a, int b, int pct) {
        return a + (b - a) * pct / 100;
    }

    /**
     * Mix of a and b with b weighted w/32.
     */
    static int blend(int a, int b, int w) {
        return a * (32 - w) + b * w >> 5;
    }

    static int getInterpolationStep(int cur, int target, int div) {
        return cur + (target - cur) / div;
    }

    /**
     * lo <= result < hi; lo when hi <= lo.
     */
    static int randomRange(int lo, int hi) {
        return hi > lo ? lo + (random.nextInt() >>> 1) % (hi - lo) : lo;
    }

    static int randomInt(int lo, int hi) {
        return randomRange(lo, hi);
    }

    static int rotate(int a, int b) {
        return a + b;
    }

    /**
     * Product of two values with 4096 for 1.0.
     */
    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int toFixed(int a) {
        return a << 12;
    }

    /**
     * Perspective projection of the world point (x, y, z): sets projectedX and projectedY, in
     * pixels from the view centre, y up. A point at or behind the camera gives 0, 0.
     */
    static void project(int focal, int planeW, int planeH, int w, int h, int viewX, int viewY, int viewZ, int upX, int upY, int upZ, int sideX, int sideY, int sideZ, int camX, int camY, int camZ, int x, int y, int z) {
        long dx = x - camX;
        long dy = y - camY;
        long dz = z - camZ;
        long depth = dx * viewX + dy * viewY + dz * viewZ;

        if (depth <= 0) {
            projectedX = 0;
            projectedY = 0;
            return;
        }

        long side = dx * sideX + dy * sideY + dz * sideZ;
        long up = dx * upX + dy * upY + dz * upZ;
        projectedX = (int) (side * focal * w * 128 / (depth * planeW));
        projectedY = (int) (up * focal * h * 128 / (depth * planeH));
    }

    /**
     * The world point that shows at pixel (sx, sy) from the view centre (y up), on the plane
     * the view distance ahead of the camera: sets outX, outY, outZ.
     */
    static void applyCamera(int focal, int planeW, int planeH, int w, int h, int viewX, int viewY, int viewZ, int upX, int upY, int upZ, int sideX, int sideY, int sideZ, int camX, int camY, int camZ, int sx, int sy) {
        long depth = Config.vsync ? 7500 : 4500;
        long side = (long) sx * planeW * depth / ((long) focal * w * 128);
        long up = (long) sy * planeH * depth / ((long) focal * h * 128);
        outX = camX + (int) (depth * viewX + side * sideX + up * upX >> 12);
        outY = camY + (int) (depth * viewY + side * sideY + up * upY >> 12);
        outZ = camZ + (int) (depth * viewZ + side * sideZ + up * upZ >> 12);
    }

    /**
     * Projects (x, y, z) for the camera and keeps its screen height in projectionOffsetY.
     */
    static void setProjection(int focal, int planeW, int planeH, int w, int h, int viewX, int viewY, int viewZ, int upX, int upY, int upZ, int sideX, int sideY, int sideZ, int camX, int camY, int camZ, int x, int y, int z) {
        project(focal, planeW, planeH, w, h, viewX, viewY, viewZ, upX, upY, upZ, sideX, sideY, sideZ, camX, camY, camZ, x, y, z);
        projectionOffsetY = projectedY;
    }

    /**
     * Seeds the random source.
     */
    static void spriteBanks(int seed) {
        random = new Random(seed);
    }

    static void reset() {
        tempTransform.setIdentity();
        identity.setIdentity();
        scratch.setIdentity();
    }
}

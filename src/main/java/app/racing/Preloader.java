package app.racing;

/**
 * Fills in the ParticleEmitters made while a track loads, a few per frame: first their textures,
 * then their geometry, then their texture frames. Each step returns -1 while emitters are left
 * and the number of emitters once all are done.
 */
final class Preloader {

    private static int next;

    static void begin() {
        next = 0;
    }

    static void clear() {
        next = 0;
    }

    static int stepTextures(int count) {
        return step(0, count);
    }

    static int stepMeshes(int count) {
        return step(1, count);
    }

    static int stepAnimations(int count) {
        return step(2, count);
    }

    private static int step(int kind, int count) {
        int done = ParticleEmitter.step(kind, next, count);
        next += count;
        return done;
    }
}

package app.racing;

/**
 * Made once, when the map screen's sprites are loaded. Nothing of the level is kept in it: the
 * level tables live in Display2 and Track.
 */
final class Level {

    Level() {
    }

    static void init() {
        // Nothing in the code shows its job.
    }
}

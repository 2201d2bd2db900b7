package app.racing;

/**
 * Counters that start-up clears.
 */
final class AppContext {

    static int[] counters = new int[2];
}

package app.racing;

/**
 * Called as a stage starts loading, before the game data is read.
 */
final class StageSetup {

    static void init() {
        // Nothing in the code shows its job.
    }
}

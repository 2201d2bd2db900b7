package app.racing;

/**
 * Called as a stage starts loading, before the game data is read; the stage needs nothing set up
 * beyond what Display2's loading steps do.
 */
final class StageSetup {

    static void init() {
    }
}

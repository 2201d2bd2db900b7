package app.racing;

/**
 * Called when a race's resources are unloaded, right after Track.unloadTrack.
 */
final class Props {

    static void unload() {
        // Nothing in the code shows its job.
    }
}

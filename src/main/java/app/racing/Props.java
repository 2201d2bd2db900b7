package app.racing;

/**
 * Called when a race's resources are unloaded; the track's props are unloaded with the track
 * (Track.unloadTrack), so nothing is left here.
 */
final class Props {

    static void unload() {
    }
}

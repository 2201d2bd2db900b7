package app.racing;

/**
 * Shared settings read across the game.
 */
public final class Config {
    static boolean musicEnabled = true;
    static boolean soundEnabled = true;
    static boolean vibrationEnabled = true;
    static boolean debugMode = false;
    static boolean cheats = false;
    static boolean fullscreen = true;
    static boolean paused = false;
    static boolean showFps = false;
    static boolean logging = false;
    static boolean vsync = true;
    static boolean networkEnabled = false;
    static boolean demoMode = false;
    static boolean tutorial = false;
    static int level = 0;
    static boolean accelerometer = true;
    static int difficulty = 4;
    static int lives = 10;
    /**
     * World coordinates are divided by this before going into M3G transforms.
     */
    static float globalScale = 1.0F;
    static boolean hints = true;
    static boolean testBuild = false;
    /**
     * Computed once at class load from testBuild; changing testBuild later leaves it unchanged.
     */
    static boolean lowQuality = !testBuild;
    static int maxSpeed = 100;
    static int speed = 3;
    static boolean aiEnabled = false;
    static int distance = 1000;
    /**
     * Returning from a pause goes straight back to the game instead of the pause menu.
     */
    static boolean noPauseMenu = false;
    static boolean useDirectGraphics = false;
    /**
     * Back-face culling on the road and its edge strips; off draws both faces.
     */
    static boolean flipCulling = false;
    /**
     * Tints the placed objects that carry flag 64.
     */
    static boolean showMarkers = false;
    /**
     * Fixed 66 ms update steps run at most this many times per frame; must be at least 1.
     */
    static int maxUpdates = 4;
    /**
     * 1 stops all sound effects when the race starts.
     */
    static int soundMode = 0;

}

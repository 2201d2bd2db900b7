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

}

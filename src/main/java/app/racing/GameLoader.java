/*
 * Ties the midlet lifecycle to the game canvas. The constructor stores the midlet statically,
 * creates the Display2 canvas, shows it between two 1250 ms sleeps and starts it on its own
 * thread. resume shows it again in the same way and restores game state only if paused. pause
 * pauses the game and then notifies the midlet, and destroy restarts the midlet and drops the
 * reference.
 */
package app.racing;

import SellaNia.GameModule;
import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameLoader implements GameModule {

    static GameLoader instance;
    static Display2 canvas = null;
    static Display display = null;
    public static GloftGLMH midlet;

    public GameLoader(GloftGLMH midlet) {
        this.midlet = midlet;
        instance = this;
        canvas = new Display2();

        try {
            Thread.sleep(1250L);
        } catch (Exception ex) {
        }

        Display.getDisplay(this.midlet).setCurrent(canvas);

        try {
            Thread.sleep(1250L);
        } catch (Exception ignored) {
        }

        (new Thread(canvas)).start();
    }

    public final void resume() {
        display = Display.getDisplay(midlet);

        try {
            Thread.sleep(1250L);
        } catch (Exception ex) {
        }

        display.setCurrent(canvas);

        try {
            Thread.sleep(1250L);
        } catch (Exception ex) {
        }

        // Game state resumes only when Display2.gamePaused is set.
        if (Display2.gamePaused) {
            Display2.resumeGame();
        }

    }

    public final void pause() {
        Display2.pauseGame();
        ((MIDlet) midlet).notifyPaused();
    }

    public final void destroy() {
        midlet.restart();
        midlet = null;
        System.gc();
    }

    public static String resourcePath(String path) {
        // "/a.png" and "a.png" both become "/NSR3/a.png".
        return path.indexOf("/") == 0 ? "/NSR3" + path : "/NSR3/" + path;
    }
}

package SOFD;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The effect an actor's scripts show and hide (ops 109, 110) and pulse (op 112): a shadow of
 * opacity alpha under the actor while visible, and a ring that grows out of it every duration
 * frames while started, in the colour its priority picks.
 */
final class Effect {
    boolean visible;
    int alpha;

    private final Actor owner;
    private boolean running;
    private int priority;
    private int duration;
    private int timer;

    Effect(Actor owner) {
        this.owner = owner;
    }

    void start(int priority, int duration) {
        this.priority = priority;
        this.duration = duration;
        timer = 0;
        running = true;
    }

    void stop() {
        running = false;
    }

    void draw() {
        Graphics g = Actor.graphics;
        if (g == null || !visible && !running) {
            return;
        }
        int x = owner.posX - BootCanvas.cameraX;
        int y = owner.posY - BootCanvas.cameraY;
        if (visible) {
            fillShadow(g, alpha << 24, x - 16, y - 4, 32, 8);
        }
        if (running) {
            int r = 8 + (timer % duration) * 4;
            g.setColor(BootCanvas.colorTable3[priority % BootCanvas.colorTable3.length]);
            g.drawArc(x - r, y - 30 - r, r * 2, r * 2, 0, 360);
            timer++;
        }
    }

    private static void fillShadow(Graphics g, int argb, int x, int y, int w, int h) {
        int[] buf = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int dx = (2 * i + 1 - w) * h;
                int dy = (2 * j + 1 - h) * w;
                if (dx * dx + dy * dy <= w * w * h * h) {
                    buf[j * w + i] = argb;
                }
            }
        }
        g.drawImage(Image.createRGBImage(buf, w, h, true), x, y, 0);
    }
}

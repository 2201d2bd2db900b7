package SOFD;

import javax.microedition.lcdui.Graphics;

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
        int x = owner.posX - BootCanvas.playerHp;
        int y = owner.posY - BootCanvas.playerMaxHp;
        if (visible) {
            g.setColor(alpha << 24);
            g.fillArc(x - 16, y - 4, 32, 8, 0, 360);
        }
        if (running) {
            int r = 8 + (timer % duration) * 4;
            g.setColor(BootCanvas.colorTable3[priority % BootCanvas.colorTable3.length]);
            g.drawArc(x - r, y - 30 - r, r * 2, r * 2, 0, 360);
            timer++;
        }
    }
}

/*
 * Mutable state for one pooled particle, moved and drawn by ParticleEmitter2. Scales use 4096 for
 * 1.0. Velocity and acceleration are sine/cosine products, and the emitter shifts them right by 12
 * when moving the particle.
 */
package app.racing;

public final class Particle {

    public static int idCounter = 0;

    public short life;
    public short ticks;
    public int x;
    public int y;
    public short z;
    public int heading;
    public int velX;
    public int velY;
    public int velZ;
    public int accX;
    public int accY;
    public int accZ;
    public short frame;
    public int scaleX;
    public int scaleY;
    public int scaleZ;
    public int color;
    public boolean active;

    public Particle() {
        // Starting below zero makes the first update see the particle as dead (-1 - 1 = -2), so it
        // can be spawned at once.
        this.life = -1;
        this.ticks = 1;
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.heading = 0;
        this.velX = 0;
        this.velY = 0;
        this.velZ = 0;
        this.accX = 0;
        this.accY = 0;
        this.accZ = 0;
        this.frame = 0;
        // 4096 is drawn as scale 1.0, since the emitter divides by 4096.0F.
        this.scaleX = 4096;
        this.scaleY = 4096;
        this.scaleZ = 4096;
        this.color = 0;
        this.active = false;
    }

    public final void setPosition(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = (short) z;
    }

    public final void setVelocity(int speed, int heading, int pitch) {
        this.heading = heading;
        // x and y follow the heading only; pitch sets z alone and does not shorten x and y.
        this.velX = speed * MathUtil.cos(heading);
        this.velY = speed * MathUtil.sin(heading);
        this.velZ = speed * MathUtil.sin(pitch);
    }

    public final void setAcceleration(int amount, int heading, int pitch) {
        this.accX = amount * MathUtil.cos(heading);
        this.accY = amount * MathUtil.sin(heading);
        this.accZ = amount * MathUtil.sin(pitch);
    }
}

/*
 * Runs a pool of 20 particles for one of five effect kinds, taking the spawn schedule and render
 * layers from the presets table. Each update first calls advance, which sets this tick's spawn
 * budget from the frame counter and clears dirty. It then steps each of the first activeCount
 * particles: dead ones are reborn within the budget and living ones animate, and both set dirty.
 * render draws only when dirty was set, using layers[layerIndex] or, for kind 2, a 2D sprite on
 * Display2's screen graphics. activeCount starts at 0, so nothing runs until reset gives a count.
 */
package app.racing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class ParticleEmitter2 {

    /**
     * Allocated once in the constructor; only indexes below activeCount are stepped or drawn.
     */
    private Particle[] particles;
    private short activeCount;
    public short type;
    public int posX, posY, posZ;
    public int offsetX, offsetY, offsetZ;
    /**
     * World position of the anchor after applyTransform, tracked only for kind 2; the prev fields
     * hold the previous value so particles can follow its motion.
     */
    public int animX, animY, animZ;
    public int prevX, prevY, prevZ;
    /**
     * Angles in units of about 11.37 per degree, so 1024 is roughly 90 degrees.
     */
    public short angleZ, angleY, angleX;
    public short baseAngle, baseOffset;
    /**
     * Loaded from presets. spawnMask wraps the frame counter into a cycle, and spawning opens when
     * the phase reaches spawnPeriod. At most spawnLimit births happen per cycle, and at least
     * minSpawn once the last phase arrives.
     */
    public short minSpawn;
    public short spawnLimit;
    public short spawnMask;
    public short spawnPeriod;
    /**
     * Births so far in this cycle; spawnBudget is this tick's allowance and burstSpent how much of
     * it has been used.
     */
    private short spawnedTotal;
    private short spawnBudget;
    private short burstSpent;
    private boolean spawning;
    private short frameIndex;
    public short layerCount;
    public short layerIndex;
    public ParticleEmitter[] layers;

    public Image image;
    public Transform transform;
    /**
     * Scratch buffer shared by all emitters; it holds whatever the most recent Transform.get
     * wrote.
     */
    public static float[] matrix;

    public boolean stopped;
    /**
     * Set during update when any particle animated or respawned. render draws nothing otherwise,
     * and advance clears it before the particles are stepped.
     */
    public boolean dirty;
    public int[] colors;

    // Per type: layer count, a pair of values per layer, then minSpawn, spawnLimit, spawnMask, spawnPeriod.
    public static int[][] presets;

    public ParticleEmitter2(int kind) {
        this.particles = new Particle[20];
        this.activeCount = 0;
        this.type = 0;
        this.posX = 0;
        this.posY = 0;
        this.posZ = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.offsetZ = 0;
        this.animX = 0;
        this.animY = 0;
        this.animZ = 0;
        this.prevX = 0;
        this.prevY = 0;
        this.prevZ = 0;
        this.angleZ = 1024;
        this.angleY = 0;
        this.angleX = 0;
        this.baseAngle = 1024;
        this.baseOffset = 0;
        this.spawnedTotal = 0;
        this.spawnBudget = 0;
        this.burstSpent = 0;
        this.spawning = false;
        this.frameIndex = 0;
        this.layerCount = 1;
        this.layerIndex = 0;
        this.layers = null;
        this.image = null;
        this.transform = new Transform();
        this.stopped = false;
        this.dirty = false;
        this.colors = null;

        // kind must be 0..4, since presets has five rows.
        switch (kind) {
            case 0 -> {
            }
            case 1, 4 -> {
                this.colors = new int[2];
                // Kinds 1 and 4 start with two fixed colors and kind 3 with two zero slots. Kinds
                // 0 and 2 have no array, so setColor needs a kind of 1, 3 or 4.
                this.colors[0] = -256;
                this.colors[1] = -14848;
            }
            case 2 -> {
                // Kind 2 draws this image; if it is null, the particles are not drawn.
                this.image = Display2.backgroundImage2;
            }
            case 3 -> this.colors = new int[2];
        }

        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = new Particle();
        }

        // Row layout example: kind 1's {1, 6, -1, 3, 4, 3, 2} gives one layer built from (6, -1),
        // then minSpawn 3, spawnLimit 4, spawnMask 3 and spawnPeriod 2.
        this.layerCount = (short) presets[kind][0];
        this.layers = new ParticleEmitter[this.layerCount];

        int index;
        for (index = 0; index < this.layerCount; ++index) {
            this.layers[index] = new ParticleEmitter(presets[kind][1 + 2 * index + 0], presets[kind][1 + 2 * index + 1]);
        }

        // Skips the count and the layer pairs: with 3 layers the spawn values start at index 7.
        index = 1 + this.layerCount * 2;
        this.minSpawn = (short) presets[kind][index + 0];
        this.spawnLimit = (short) presets[kind][index + 1];
        this.spawnMask = (short) presets[kind][index + 2];
        this.spawnPeriod = (short) presets[kind][index + 3];
        this.type = (short) kind;
    }

    /**
     * After this the pool and layers are gone, so the emitter cannot be updated or drawn.
     */
    public final void release() {
        this.image = null;
        this.colors = null;

        for (int i = 0; i < this.particles.length; ++i) {
            this.particles[i] = null;
        }

        this.particles = null;

        for (int i = 0; i < this.layerCount; ++i) {
            this.layers[i].release();
            this.layers[i] = null;
        }

        this.layers = null;
    }

    public final void setRotation(int angleZ, int angleY, int angleX, int baseAngle, int baseOffset) {
        this.angleZ = (short) angleZ;
        this.angleY = (short) angleY;
        this.angleX = (short) angleX;
        this.baseAngle = (short) baseAngle;
        this.baseOffset = (short) baseOffset;
    }

    public final void setOffset(int posX, int posY, int posZ, int offsetX, int offsetY, int offsetZ) {
        this.posX = posX;
        this.posY = posY;
        this.posZ = posZ;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
    }

    public final void setColor(int slot, int alpha, int red, int green, int blue) {
        // Each part is masked to 8 bits and packed as ARGB, so (255, 255, 0, 0) gives 0xFFFF0000.
        this.colors[slot] = (alpha & 255) << 24 | (red & 255) << 16 | (green & 255) << 8 | blue & 255;
    }

    /**
     * Translates to the position, rotates about Z, then by the negated Y angle, then about X, and
     * last translates by the offset in that rotated frame. A zero angle skips its rotation.
     */
    private void applyTransform() {
        this.transform.setIdentity();
        this.transform.postTranslate(this.posX, this.posY, this.posZ);

        if (this.angleZ != 0) {
            this.transform.postRotate((float) this.angleZ / 11.37F, 0.0F, 0.0F, 1.0F);
        }

        if (this.angleY != 0) {
            this.transform.postRotate(-((float) this.angleY / 11.37F), 0.0F, 1.0F, 0.0F);
        }

        if (this.angleX != 0) {
            this.transform.postRotate((float) this.angleX / 11.37F, 1.0F, 0.0F, 0.0F);
        }

        this.transform.postTranslate(this.offsetX, this.offsetY, this.offsetZ);
        // Transform.get fills a row-major 4x4 array, so entries 3, 7 and 11 are the anchor's world
        // translation.
        if (this.type == 2) {
            this.prevX = this.animX;
            this.prevY = this.animY;
            this.prevZ = this.animZ;
            this.transform.get(matrix);
            this.animX = (int) matrix[3];
            this.animY = (int) matrix[7];
            this.animZ = (int) matrix[11];
        }
    }

    public final void update() {
        // advance must run first, because it sets the spawn budget and clears dirty before the
        // particles are stepped.
        this.advance();

        // activeCount must not exceed 20, the pool size.
        for (int i = 0; i < this.activeCount; ++i) {
            this.updateParticle(this.particles[i]);
        }
    }

    public final void render(Graphics3D g3d) {
        // dirty reflects the latest update, so nothing is drawn when no particle animated or
        // respawned.
        if (this.dirty) {
            for (int i = 0; i < this.activeCount; ++i) {
                if (this.particles[i].active) {
                    this.renderParticle(this.particles[i], g3d);
                }
            }

        }
    }

    /**
     * Every pooled particle is marked inactive but keeps its life value, and the spawn cycle
     * restarts at phase 0.
     */
    public final void reset(int count) {
        this.activeCount = (short) count;

        for (int i = 0; i < this.particles.length; ++i) {
            deactivate(this.particles[i]);
        }

        this.frameIndex = 0;
        this.spawning = false;
        this.frameIndex = 0;
        this.spawnedTotal = 0;
        this.dirty = false;
    }

    private void advance() {
        // phase cycles over 0..spawnMask. For kind 1 (mask 3, period 2), phases 0 and 1 give no
        // budget, phase 2 starts a fresh cycle, and phases 2 and 3 draw a random budget up to the
        // births left in the cycle.
        int phase = this.frameIndex & this.spawnMask;
        this.burstSpent = 0;
        // The budget is zeroed every tick, so before spawnPeriod a still-set spawning flag is
        // switched off by updateParticle at the first dead particle.
        this.spawnBudget = 0;
        if (!this.stopped) {
            if (phase >= this.spawnPeriod) {
                if (phase == this.spawnPeriod) {
                    this.spawnedTotal = 0;
                    this.spawning = true;
                }

                int remaining;
                if ((remaining = this.spawnLimit - this.spawnedTotal) > 0) {
                    this.spawning = true;
                    this.spawnBudget = (short) MathUtil.randomRange(0, remaining);
                    // On the cycle's last phase the budget tops up to minSpawn; for example,
                    // minSpawn 3 with 1 birth so far gives a budget of 2.
                    if (phase == this.spawnMask && this.spawnedTotal < this.minSpawn) {
                        this.spawnBudget = (short) (this.minSpawn - this.spawnedTotal);
                    }
                }
            }
        } else {
            // A stopped emitter spawns nothing, but its living particles still animate.
            this.spawning = false;
        }

        // dirty here still comes from the previous update, so the transform is refreshed while
        // spawning or while particles were alive.
        if (this.spawning || this.dirty) {
            this.applyTransform();
        }

        ++this.frameIndex;
        // Cleared before the particles are stepped, so render sees only this tick's activity.
        this.dirty = false;
    }

    private void spawn(Particle particle) {
        // Each update subtracts ticks from life, so ticks decides how long a particle lives.
        particle.life = 64;
        int scale;
        int speed;
        switch (this.type) {
            case 0:
                particle.setPosition(0, 0, 0);
                // Kind 0 stays at the origin. With ticks 6 it animates for 10 updates (64 - 60 =
                // 4), and life goes negative on the 11th.
                particle.ticks = 6;
                break;
            case 1:
            case 4:
                particle.setPosition(0, 0, 10 - MathUtil.randomRange(0, 20));
                speed = MathUtil.randomRange(20, 25);
                // Heading spreads up to 128 units (about 11 degrees) either side of baseAngle, and
                // pitch up to 256 either side of baseOffset.
                particle.setVelocity(speed, this.baseAngle + 128 - MathUtil.randomRange(0, 256), this.baseOffset + 256 - MathUtil.randomRange(0, 512));
                particle.setAcceleration(MathUtil.randomRange(0, 1), 0, 2048 - MathUtil.randomRange(0, 1024));
                // Faster particles die sooner: speed 22 gives ticks 11, so life 64 lasts 5
                // animated updates (64 - 55 = 9) and goes negative on the 6th.
                particle.ticks = (short) (speed >> 1);
                particle.scaleX = 4096;
                particle.scaleY = 4096 * MathUtil.randomRange(3, 4);
                particle.scaleZ = 4096;
                // The random value shifted right by 2 picks a slot: 0 to 3 give slot 0 and 4 to 7
                // give slot 1.
                particle.color = this.colors[MathUtil.randomRange(0, 8) >> 2];
                break;
            case 2:
                // Kind 2 spawns at the anchor's world position captured in applyTransform and
                // heads along the emitter's own angles.
                particle.setPosition(this.animX, this.animY, this.animZ);
                speed = MathUtil.randomRange(3, 8);
                particle.setVelocity(speed, this.baseAngle + this.angleZ, this.baseOffset + this.angleY);
                particle.setAcceleration(MathUtil.randomRange(0, 1), 0, 1024);
                particle.ticks = (short) speed;
                // Starting size is a whole multiple of 4096, the base scale.
                scale = MathUtil.randomRange(1, 3) * 4096;
                particle.scaleX = scale;
                particle.scaleY = scale;
                particle.scaleZ = scale;
                break;
            case 3:
                // Kind 3 spawns across y -200..200 and z 0..200, and every particle moves one way
                // with no acceleration.
                particle.setPosition(0, 200 - MathUtil.randomRange(0, 400), MathUtil.randomRange(0, 200));
                speed = MathUtil.randomRange(20, 25);
                particle.setVelocity(speed, this.baseAngle, this.baseOffset);
                particle.setAcceleration(0, 0, 0);
                particle.ticks = (short) (speed >> 1);
                particle.scaleX = 4096;
                particle.scaleY = 4096 * MathUtil.randomRange(3, 4);
                particle.scaleZ = 4096;
                particle.color = this.colors[MathUtil.randomRange(0, 8) >> 2];
                break;
            default:
                break;
        }

        particle.frame = 0;
        particle.active = true;
    }

    /**
     * Life, not the active flag, picks the branch. A dead particle is reborn only while both the
     * tick's budget and the cycle limit allow; once either is used up, spawning stays off until
     * advance sets it again.
     */
    private void updateParticle(Particle particle) {
        particle.life -= particle.ticks;
        if (particle.life < 0) {
            deactivate(particle);
            if (this.burstSpent >= this.spawnBudget || this.spawnedTotal >= this.spawnLimit) {
                this.spawning = false;
            }

            if (this.spawning) {
                this.dirty = true;
                this.spawn(particle);
                ++this.spawnedTotal;
                ++this.burstSpent;
            }

        } else {
            this.dirty = true;
            this.animate(particle);
        }
    }

    private void renderParticle(Particle particle, Graphics3D g3d) {
        if (!particle.active) {
            return;
        }
        // layerIndex must be below layerCount: kind 0 has three layers and the other kinds one.
        ParticleEmitter layer = this.layers[this.layerIndex];

        switch (this.type) {
            case 0 -> {
                // Kind 0 is drawn at the emitter's own position, not the particle's. It then turns
                // by the difference between the emitter heading and the atan2 direction to the
                // camera.
                this.transform.get(matrix);
                layer.transform.setIdentity();
                layer.transform.postTranslate(matrix[3] / Config.globalScale, matrix[7] / Config.globalScale, matrix[11] / Config.globalScale);
                int dx = Display2.cameraPosX - (int) matrix[3];
                int dy = Display2.cameraPosY - (int) matrix[7];
                int turn = MathUtil.normalizeAngle(MathUtil.normalizeAngle(this.baseAngle + this.angleZ) + 4096 - MathUtil.atan2(dx, dy));
                layer.transform.postRotate((float) (this.baseAngle + this.angleZ) / 11.37F, 0.0F, 0.0F, 1.0F);
                // 90.06157 is 1024 / 11.37, a quarter turn about Y.
                layer.transform.postRotate(90.06157F, 0.0F, 1.0F, 0.0F);
                if (turn != 0) {
                    layer.transform.postRotate((float) turn / 11.37F, 0.0F, 0.0F, 1.0F);
                }

                // Returns early, so the shared scale, color and render steps below do not run; the
                // particle frame goes to the layer instead.
                layer.render(g3d, 0, particle.frame);
                return;
            }
            case 1, 4 -> {
                // Combines the emitter transform with the particle offset and reads the world
                // translation. It then rebuilds the transform from that point divided by
                // Config.globalScale, keeping only the heading rotation.
                layer.transform.set(this.transform);
                layer.transform.postTranslate(particle.x, particle.y, particle.z);
                layer.transform.get(matrix);
                layer.transform.setIdentity();
                layer.transform.postTranslate(matrix[3] / Config.globalScale, matrix[7] / Config.globalScale, matrix[11] / Config.globalScale);
                layer.transform.postRotate((float) (this.angleZ + particle.heading - 1024) / 11.37F, 0.0F, 0.0F, 1.0F);
            }
            case 2 -> {
                // Projects through Display2's camera vectors; MathUtil.projectedX and projectedY
                // carry the result into the 2D draw.
                MathUtil.project(Display2.focalLength, Display2.planeWidth, Display2.planeHeight, Display2.projWidth, Display2.projHeight, Display2.viewDirX, Display2.viewDirY, Display2.viewDirZ, Display2.upDirX, Display2.upDirY, Display2.upDirZ, Display2.sideDirX, Display2.sideDirY, Display2.sideDirZ, Display2.cameraPosX, Display2.cameraPosY, Display2.cameraPosZ, particle.x, particle.y, particle.z);
                if (this.image != null) {
                    // frame picks a 32-pixel cell from a two-column sheet: frame 1 is (32, 0) and
                    // frame 2 is (0, 32). Screen y grows downward, so projectedY is subtracted.
                    Display2.screenGraphics.drawRegion(this.image, (particle.frame & 1) * 32, (particle.frame >> 1) * 32, 32, 32, 0, (Display2.screenWidth >> 1) + MathUtil.projectedX, Display2.viewTop + (Display2.viewHeight >> 1) - MathUtil.projectedY, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }
            case 3 -> {
                layer.transform.set(this.transform);
                layer.transform.postTranslate(particle.x, particle.y, particle.z);
                layer.transform.get(matrix);
                layer.transform.setIdentity();
                layer.transform.postTranslate(matrix[3] / Config.globalScale, matrix[7] / Config.globalScale, matrix[11] / Config.globalScale);
                int dx = Display2.cameraPosX - (int) matrix[3];
                int dy = Display2.cameraPosY - (int) matrix[7];
                int turn = MathUtil.normalizeAngle(MathUtil.normalizeAngle(this.angleZ + particle.heading) + 4096 - MathUtil.atan2(dx, dy));
                layer.transform.postRotate((float) (this.angleZ + particle.heading - 1024) / 11.37F, 0.0F, 0.0F, 1.0F);

                if (turn != 0) {
                    // Kind 3 also tilts about Y by the angle between its heading and the direction
                    // to the camera.
                    layer.transform.postRotate(-((float) turn / 11.37F), 0.0F, 1.0F, 0.0F);
                }
            }
            default -> {
                return;
            }
        }
        // Fixed-point scales with 4096 as 1.0, so 16384 draws at four times size.
        layer.transform.postScale((float) particle.scaleX / 4096.0F, (float) particle.scaleY / 4096.0F, (float) particle.scaleZ / 4096.0F);
        layer.material.setColor(particle.color);
        layer.render(g3d);
    }

    private static void deactivate(Particle particle) {
        particle.active = false;
    }

    /**
     * Each branch moves a value toward its target by (64 - life)/64, so the change grows as the
     * particle ages.
     */
    private void animate(Particle particle) {
        int scale = 0;
        int stretch = 0;
        switch (this.type) {
            case 0:
                // The frame runs 0..3 over the lifetime: life 54 gives 40 >> 6 = 0, and life 10
                // gives 216 >> 6 = 3.
                particle.frame = (short) (4 * (64 - particle.life) >> 6);
                return;
            case 1:
            case 4:
                if (this.type == 4) {
                    // Length grows toward 20 × 4096 for kind 4 and 17 × 4096 for kind 1. Example:
                    // scaleY 12288 at life 54 adds 57344 × 10 >> 6 = 8960, giving 21248.
                    stretch = (81920 - particle.scaleY) * (64 - particle.life) >> 6;
                } else {
                    stretch = (69632 - particle.scaleY) * (64 - particle.life) >> 6;
                }
                particle.scaleX = 4096;
                particle.scaleY += stretch;
                particle.scaleZ = 4096;
                particle.velX += particle.accX;
                particle.velY += particle.accY;
                particle.velZ += particle.accZ;
                // The shift by 12 divides out the 4096 factor carried by the sine/cosine-based
                // velocity.
                particle.x += particle.velX >> 12;
                particle.y += particle.velY >> 12;
                particle.z += particle.velZ >> 12;
                return;
            case 2:
                // Grows evenly toward 12288, three times the base size, while the frame runs 0..2
                // to pick the sprite cell.
                scale = particle.scaleX + ((12288 - particle.scaleX) * (64 - particle.life) >> 6);
                particle.scaleX = scale;
                particle.scaleY = scale;
                particle.scaleZ = scale;
                particle.frame = (short) (3 * (64 - particle.life) >> 6);
                particle.velX += particle.accX;
                particle.velY += particle.accY;
                particle.velZ += particle.accZ;
                particle.x += particle.velX >> 12;
                particle.y += particle.velY >> 12;
                particle.z += particle.velZ >> 12;
                // Particles also take 7/8 of the anchor's last movement, so they trail a moving
                // emitter.
                particle.x += 7 * (this.animX - this.prevX) >> 3;
                particle.y += 7 * (this.animY - this.prevY) >> 3;
                particle.z += 7 * (this.animZ - this.prevZ) >> 3;
                return;
            case 3:
                // Kind 3 stretches toward 14 × 4096.
                stretch = (57344 - particle.scaleY) * (64 - particle.life) >> 6;
                particle.scaleX = 4096;
                particle.scaleY += stretch;
                particle.scaleZ = 4096;
                particle.velX += particle.accX;
                particle.velY += particle.accY;
                particle.velZ += particle.accZ;
                particle.x += particle.velX >> 12;
                particle.y += particle.velY >> 12;
                particle.z += particle.velZ >> 12;
            default:
        }
    }

    static {
        matrix = new float[16];
        presets = new int[][]{{3, 3, 6, 4, 6, 5, 6, 1, 1, 1, 0}, {1, 6, -1, 3, 4, 3, 2}, {1, 1, 4, 7, 10, 3, 0}, {1, 7, -1, 3, 4, 3, 0}, {1, 6, -1, 3, 4, 3, 2}};
    }
}

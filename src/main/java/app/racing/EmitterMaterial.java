package app.racing;

import javax.microedition.m3g.VertexBuffer;

/**
 * Colour of a ParticleEmitter: the default vertex colour of its quad, alpha included.
 */
final class EmitterMaterial {

    VertexBuffer vertices;
    int color = -1;

    void setColor(int argb) {
        color = argb;
        if (vertices != null) {
            vertices.setDefaultColor(argb);
        }
    }
}

package app.racing;

import javax.microedition.m3g.Graphics3D;

/**
 * One mesh of a car (its body or its wheels): the entry of the open mesh pack whose index is the
 * mesh number, with the paint it is drawn in. RacerCar builds it while the car's mesh pack is open
 * and places it every time the car is drawn.
 */
final class CarMesh {
    /**
     * The mesh number: the entry read from the mesh pack and the row of the SpriteInstance tables
     * (modelParts, spriteTable) that describe it.
     */
    int id;
    CarMeshData mesh;
    CarSkin renderable;

    /**
     * Reads entry id of the resource Display2 has open, so the car's mesh pack must be open.
     */
    CarMesh(int id) {
        this.id = id;
        mesh = new CarMeshData(id, Display2.readResource(id, false));
        renderable = new CarSkin();
    }

    /**
     * Turned by angle about z, then by aboutX about x and aboutY about y, as SpriteInstance places
     * its meshes; 4096 units per turn.
     */
    void render(Graphics3D g3d, int x, int y, int z, int angle, int aboutX, int aboutY) {
        if (mesh == null) {
            return;
        }
        mesh.shape.setPlacement(x, y, z, angle, aboutX, aboutY);
        mesh.shape.render(g3d);
    }

    /**
     * Drops the mesh and its paint; the texture sheet belongs to Display2, which releases it.
     */
    void release() {
        // Rivals share their meshes, so a mesh may be released more than once.
        mesh = null;
        if (renderable != null) {
            renderable.texture = null;
            renderable = null;
        }
    }
}

package app.racing;

/**
 * The geometry of a car mesh. The mesh-pack entry is parsed by SpriteInstance, the class every
 * placed mesh of the game uses; the raw entry is kept until prepare, because the properties read
 * later from /meshprop are applied together with it, as Track does for its fixed meshes.
 */
final class CarMeshData {
    final SpriteInstance shape;
    private final int id;
    private byte[] data;

    CarMeshData(int id, byte[] data) {
        this.id = id;
        this.data = data;
        shape = new SpriteInstance();
        shape.setData(id, data);
    }

    /**
     * props is the mesh's /meshprop entry. After prepare the raw entry is gone and props are no
     * longer taken.
     */
    void setProperties(byte[] props) {
        if (data != null) {
            shape.setData(id, data);
            shape.setExtraData(id, props);
        }
    }

    /**
     * Called once every preload step has run: the raw entry is no longer needed.
     */
    void prepare() {
        data = null;
    }
}

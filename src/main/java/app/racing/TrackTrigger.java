package app.racing;

import javax.microedition.m3g.Graphics3D;

/**
 * An event on the road for the race in progress, at a row of a section (the track file's extra
 * entries: section, row, flag B = type, flag A = value). It fires once, when the car first stands
 * within a row of it: type 0 is a ramp (the car jumps), type 1 a slow patch (the car loses value),
 * type 2 a boost pad (value ms of boost). Each type is drawn with one of the fixed meshes 93 to 95.
 */
final class TrackTrigger {

    private final int section;
    private final int row;
    private final int type;
    private final int value;
    private boolean fired;

    TrackTrigger(int section, int row, int type, int value) {
        this.section = section;
        this.row = row;
        this.type = type;
        this.value = value;
    }

    void check(RacerCar car) {
        if (fired || car.nodeCode != -1 || car.segmentSlot != section
                || car.segmentPoint < row - 1 || car.segmentPoint > row + 1) {
            return;
        }

        fired = true;

        if (type == 0) {
            car.jump();
        } else if (type == 1) {
            car.decelerate(value);
        } else if (type == 2) {
            car.boostTime = value;
        }
    }

    void render(Graphics3D g3d) {
        SpriteInstance mesh = type == 0 ? Track.mesh93 : type == 1 ? Track.mesh94 : Track.mesh95;

        if (mesh != null) {
            mesh.setPlacement(Track.midX(section, row), Track.midY(section, row), Track.midZ(section, row), Track.segmentAngles[section][row], 0, 0);
            mesh.render(g3d);
        }
    }
}

/*
 * Base effect whose layout, parameter, data and start hooks do nothing and which reports zero
 * count, zero level and inactive; only the kind byte and visible flag hold state.
 */
package app.racing;

public class BaseEffect {
    byte kind = 0;
    boolean visible = true;

    BaseEffect(int kind) {
        this.kind = (byte) kind;
    }

    public void setLayout(int left, int top, int width, int height, int flags, int mode, int value) {
    }

    public void setParam(int value) {
    }

    public void setData(int id, byte[] data) {
    }

    public void onStart() {
    }

    public int getCount() {
        return 0;
    }

    public int getDelay() {
        // 7500 when Config.vsync is set, otherwise 4500.
        return Config.vsync ? 7500 : 4500;
    }

    public boolean isActive() {
        return false;
    }

    public int getLevel() {
        return 0;
    }
}

/*
 * A mutable pair of a CompConvert handle and a state code, both public and both 0 until CompPool
 * sets them.
 */
package comp.pool;

public class CompSlot {
    public int handle;
    public int state;

    // ===== Getter / Setter =====

    public int getHandle() {
        return handle;
    }

    public int getState() {
        return state;
    }

    public void setHandle(int value) {
        handle = value;
    }

    public void setState(int value) {
        state = value;
    }
}

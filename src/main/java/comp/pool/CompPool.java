/*
 * A process-wide pool of compressor effect instances, each held in a CompSlot as a CompConvert
 * handle plus an integer state that binds it to a caller-chosen key. allocate must run first to
 * fill the list. assign then binds or frees keys, updateParams and process act on every slot whose
 * state equals the key, and release deinitialises the handles and empties the list. State -1 marks
 * a free slot, and -2 marks the extra slot, which reserving never picks.
 */
package comp.pool;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import app.pitch.SpatialLog;

import jp.co.draratro.hes.spatial.av.tool.plugin.local.comp.CompConvert;

public final class CompPool {

    public final List slots = new ArrayList<>();

    // ===== Singleton =====
    public abstract static class Holder {
        public static final CompPool INSTANCE = new CompPool();

        public static CompPool getInstance() {
            return INSTANCE;
        }
    }

    public static CompPool shared() {
        return CompPool.Holder.getInstance();
    }

    /**
     * Slots whose init failed keep handle -1 and are skipped here, as they are in release and
     * process.
     */
    public void clearBuffers() {
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;

            int handle = slot.getHandle();
            if (handle != -1) {
                CompConvert.getInstance().clearCompBuffer(handle);
            }
        }
    }

    public void resetStates() {
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;
            // Frees every bound slot but leaves the -2 slot as it is.
            if (slot.getState() != -2) {
                slot.setState(-1);
            }
        }
    }

    public void release() {
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;

            int handle = slot.getHandle();
            if (handle != -1) {
               CompConvert.getInstance().effectDeinit(handle);
            }
        }
        // Emptying the list lets allocate build a fresh set. Calling allocate again without
        // release instead appends another eleven slots.
        slots.clear();
    }

    public void allocate() {
        // Ten assignable slots start free (-1); one extra slot is kept at -2
        for (int i = 0; i < 10; i++) {
            int handle = CompConvert.getInstance().effectInit();
            // A failed init is only logged, and the slot is still added with handle -1.
            if (handle == -1) {
                SpatialLog.error("compInit() can not get instance");
            }

            CompSlot slot = new CompSlot();
            slot.setHandle(handle);
            slot.setState(-1);
            slots.add(slot);
        }

        int handle = CompConvert.getInstance().effectInit();
        if (handle == -1) {
            SpatialLog.error("compInit() can not get instance");
        }

        CompSlot slot = new CompSlot();
        slot.setHandle(handle);
        slot.setState(-2);
        slots.add(slot);
    }

    public void assign(int state, boolean reserve) {
        boolean isExist = false;

        // With reserve false, every slot already holding the key goes back to -1. With reserve
        // true, this loop only records that the key is bound, so reserving the same key a second
        // time takes no new slot.
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;

            if (state == slot.getState()) {
                if (!reserve) {
                    slot.setState(-1);
                }
                isExist = true;
            }
        }

        // Example: with slots [-1, -1, ..., -2], assign(7, true) sets the first slot to 7. If all
        // ten slots are bound, the key stays unbound and nothing is reported.
        if (reserve && !isExist) {
            for (Object obj : slots) {
                CompSlot slot = (CompSlot) obj;

                if (slot.getState() == -1) {
                    slot.setState(state);
                    break;
                }
            }
        }
    }

    public void updateParams(int state, int index, float value1, float value2) {
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;
            int handle = slot.getHandle();

            if (slot.getState() == state) {
                CompConvert.getInstance().compUpdateParams(handle, index, value1, value2);
            }
        }
    }

    public void process(int state, ByteBuffer input, ByteBuffer output) {
        for (Object obj : slots) {
            CompSlot slot = (CompSlot) obj;

            if (slot.getState() == state) {
                int handle = slot.getHandle();

                if (handle != -1) {
                    CompConvert.getInstance().compProcess(handle, input, output);
                }
            }
        }
    }
}

package pan;

import app.mixer.Mixer;
import jp.co.draratro.hes.spatial.av.tool.plugin.local.equalizer.EqualizerConvert;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The playback EQ: a pool of ten equalizer instances, each held by at most one track id (-1 when
 * free), like the compressor pool. setPlaybackEq stores a track's preset, which resetEngines
 * assigns and pushes here before playback.
 */
public final class PanController {
    private static final PanController INSTANCE = new PanController();
    private static final int SLOTS = 10;

    private final int[] handles = new int[SLOTS];
    private final int[] owners = new int[SLOTS];

    private PanController() {
        for (int i = 0; i < SLOTS; i++) {
            handles[i] = EqualizerConvert.getInstance().effectInit();
            owners[i] = -1;
        }
    }

    public static PanController getInstance() {
        return INSTANCE;
    }

    /** Frees every slot. */
    public synchronized void resetStates() {
        java.util.Arrays.fill(owners, -1);
    }

    public synchronized void clearBuffers() {
        for (int handle : handles) {
            if (handle != -1) {
                EqualizerConvert.getInstance().clearEqualizerBuffer(handle);
            }
        }
    }

    /** With reserve, gives the track a free slot unless it holds one; without, frees its slots. */
    public synchronized void assign(int trackId, boolean reserve) {
        List<Integer> held = slotsOf(trackId);
        if (!reserve) {
            for (int slot : held) {
                owners[slot] = -1;
            }
        } else if (held.isEmpty()) {
            for (int i = 0; i < SLOTS; i++) {
                if (owners[i] == -1) {
                    owners[i] = trackId;
                    return;
                }
            }
        }
    }

    public synchronized void updateOrder(int trackId, int preset) {
        for (int slot : slotsOf(trackId)) {
            if (handles[slot] != -1) {
                EqualizerConvert.getInstance().equalizerUpdateParams(handles[slot], preset);
            }
        }
    }

    /** Runs the track's equalizer over the samples in place; a track without a slot is left as it is. */
    public synchronized void process(int trackId, float[] data) {
        for (int slot : slotsOf(trackId)) {
            if (handles[slot] == -1) {
                continue;
            }
            ByteBuffer[] io = Mixer.getInstance().buffers(data.length);
            io[0].asFloatBuffer().put(data);
            EqualizerConvert.getInstance().equalizerProcess(handles[slot], io[0], io[1]);
            io[1].asFloatBuffer().get(data);
        }
    }

    private List<Integer> slotsOf(int trackId) {
        List<Integer> held = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            if (owners[i] == trackId) {
                held.add(i);
            }
        }
        return held;
    }
}

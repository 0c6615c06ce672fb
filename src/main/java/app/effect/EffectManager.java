package app.effect;

import android.content.Context;

import app.mixer.Mixer;
import app.pitch.NativeLibLoader;
import app.pitch.SpatialLog;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import jp.co.draratro.hes.spatial.av.tool.plugin.local.pitch.PitchConvert;

/**
 * Pitch correction per track over PitchConvert: a pitch instance for a track with correction on,
 * a no-pitch instance (same latency, no correction) for one with it off. PitchConvert's library
 * comes only through NativeLibLoader; when it cannot be loaded, configuring a track fails with
 * that reason, and the engine plays without correction (latency 0, audio passed through).
 */
public final class EffectManager {
    private static final String TAG = "EffectManager";
    private static final EffectManager INSTANCE = new EffectManager();

    private final Map<Integer, int[]> instances = new HashMap<>();
    private Context context;
    private boolean tried;
    private String failure;

    public static EffectManager getInstance() {
        return INSTANCE;
    }

    /** The app context NativeLibLoader reads the library from. */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Loads the pitch library on first need; false when it is not there. */
    public synchronized boolean isAvailable() {
        if (!tried) {
            tried = true;
            try {
                NativeLibLoader.loadLibrary(context);
            } catch (RuntimeException | LinkageError e) {
                failure = "Pitch correction is unavailable: libPitch could not be loaded (" + e.getMessage() + ")";
                SpatialLog.error(TAG, failure);
            }
        }
        return failure == null;
    }

    private void requireLibrary() {
        if (!isAvailable()) {
            throw new IllegalStateException(failure);
        }
    }

    /** The track's correction latency in ms; 0 without an instance. */
    public synchronized int findEffect(int trackId) {
        int[] instance = instances.get(trackId);
        if (instance == null) {
            return 0;
        }
        PitchConvert pitch = PitchConvert.getInstance();
        return instance[1] == 1 ? pitch.getLatency(instance[0]) : pitch.getNoPitchLatency(instance[0]);
    }

    /** Clears the buffers of every instance. */
    public synchronized void reset() {
        for (int[] instance : instances.values()) {
            if (instance[1] == 1) {
                PitchConvert.getInstance().clearPitchBuffer(instance[0]);
            } else {
                PitchConvert.getInstance().clearNoPitchBuffer(instance[0]);
            }
        }
    }

    /** Releases every instance. */
    public synchronized void clearAll() {
        for (int[] instance : instances.values()) {
            deinit(instance);
        }
        instances.clear();
    }

    private static void deinit(int[] instance) {
        if (instance[1] == 1) {
            PitchConvert.getInstance().effectDeinit(instance[0]);
        } else {
            PitchConvert.getInstance().effectNoPitchDeinit(instance[0]);
        }
    }

    /** Stops correcting: with no instances, process passes audio through. */
    public synchronized void stop() {
        clearAll();
    }

    /** Gives the track an instance: with correction when pitchOn, a no-pitch one otherwise. */
    public synchronized void configureTrack(int trackId, boolean enabled, boolean pitchOn) {
        requireLibrary();
        int[] old = instances.remove(trackId);
        if (old != null) {
            deinit(old);
        }
        if (enabled) {
            PitchConvert pitch = PitchConvert.getInstance();
            instances.put(trackId, new int[] {pitchOn ? pitch.effectInit() : pitch.effectNoPitchInit(), pitchOn ? 1 : 0});
        }
    }

    /** Sets the scale (key, scale, reference frequency) and the track's speed and depth (0-100). */
    public synchronized void setPosition(int trackId, int key, int scale, int freq, int speed, int depth) {
        requireLibrary();
        int[] instance = instances.get(trackId);
        if (instance != null && instance[1] == 1) {
            PitchConvert.getInstance().pitchUpdateParams(instance[0], 0, scale * 12 + key, depth / 100f, speed, freq);
        }
    }

    /** Runs the track's instance over the samples in place; without one they pass unchanged. */
    public synchronized void process(int trackId, float[] data) {
        int[] instance = instances.get(trackId);
        if (instance == null) {
            return;
        }
        ByteBuffer[] io = Mixer.getInstance().buffers(data.length);
        io[0].asFloatBuffer().put(data);
        if (instance[1] == 1) {
            PitchConvert.getInstance().pitchProcess(instance[0], io[0], io[1], data.length);
        } else {
            PitchConvert.getInstance().pitchNoProcess(instance[0], io[0], io[1]);
        }
        io[1].asFloatBuffer().get(data);
    }
}

package app.audio.session;

import app.mixer.Mixer;
import jp.co.draratro.hes.spatial.av.tool.plugin.local.reverb.ReverbConvert;

import java.nio.ByteBuffer;

/**
 * The playback reverb: one reverb instance fed by the tracks' sends. Its preset is the one
 * setPlaybackReverb gives; preset 0 is no reverb.
 */
public final class AudioSession {
    private static final AudioSession INSTANCE = new AudioSession();

    private int handle = -1;

    public static AudioSession getInstance() {
        return INSTANCE;
    }

    private int handle() {
        if (handle == -1) {
            handle = ReverbConvert.getInstance().effectInit();
        }
        return handle;
    }

    /** Applies a preset to the reverb. */
    public synchronized void updateTrack(int preset) {
        ReverbConvert.getInstance().reverbUpdateParams(handle(), preset);
    }

    /** Drops the reverb's tail and applies the preset again for a new playback. */
    public synchronized void release(int preset) {
        ReverbConvert.getInstance().clearReverbBuffer(handle());
        ReverbConvert.getInstance().reverbUpdateParams(handle(), preset);
    }

    /** Drops the reverb's tail before a new read session. */
    public synchronized void reset() {
        ReverbConvert.getInstance().clearReverbBuffer(handle());
    }

    /**
     * Replaces the send samples with the reverb's output for them. False, leaving them as they
     * are, for preset 0 (no reverb) or a failed run.
     */
    public synchronized boolean process(int preset, float[] sends) {
        if (preset <= 0) {
            return false;
        }
        ByteBuffer[] io = Mixer.getInstance().buffers(sends.length);
        io[0].asFloatBuffer().put(sends);
        if (ReverbConvert.getInstance().reverbProcess(handle(), io[0], io[1], sends.length * 4) != 0) {
            return false;
        }
        io[1].asFloatBuffer().get(sends);
        return true;
    }
}

package app.mixer;

import app.audio.session.AudioSession;
import app.audio2.AudioMixer;
import app.audio2.AudioProcessor;
import app.audio2.AudioRenderer;
import app.audio2.AudioTrack2;
import app.audio3.DataSource;
import app.audio3.FrameInfo;
import app.effect.EffectManager;
import comp.pool.CompPool;
import pan.PanController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * The effect chain of the playback graph, working in place on interleaved float samples. A track's
 * mix goes through pitch correction, EQ and its compressor, and feeds the reverb send with its
 * post-gain output times the track's send level. The project's mix goes through the master
 * compressor (pool state -2, while the mix compressor is on) and gets the reverb of the sends of
 * its frame added at the wet level. The project's frames are read in order and post-processed in
 * the same order, so the sends of each frame wait in a queue until the project's mix of that frame
 * arrives.
 */
public final class Mixer implements MixerNode {
    private static final Mixer INSTANCE = new Mixer();

    private final Deque<Map<DataSource, float[]>> sendFrames = new ArrayDeque<>();
    private final ThreadLocal<ByteBuffer[]> buffers = new ThreadLocal<>();
    private long nextFrame = -1;

    public static Mixer getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void requestFrame(AudioRenderer renderer, FrameInfo frameInfo) {
        if (!(renderer instanceof AudioMixer)) {
            return;
        }
        // A project frame that does not follow the previous one (seek, restart) starts with empty
        // effect buffers and no sends left from before.
        if (frameInfo.getTimestamp() != nextFrame) {
            sendFrames.clear();
            CompPool.shared().clearBuffers();
            PanController.getInstance().clearBuffers();
        }
        nextFrame = frameInfo.getTimestamp() + frameInfo.getObjectCount();
        sendFrames.addLast(new HashMap<>());
    }

    @Override
    public void submitRendered(DataSource renderer, float[] data, float volume) {
        if (data == null || data.length == 0) {
            return;
        }
        if (renderer instanceof AudioProcessor) {
            AudioTrack2 track = ((AudioProcessor) renderer).getMixSettings();
            int trackId = track.getTrackId();
            EffectManager.getInstance().process(trackId, data);
            PanController.getInstance().process(trackId, data);
            compress(trackId, data);
            if (track.getReverbSend() > 0f) {
                float[] send = new float[data.length];
                float level = volume * track.getReverbSend();
                for (int i = 0; i < data.length; i++) {
                    send[i] = data[i] * level;
                }
                synchronized (this) {
                    Map<DataSource, float[]> frame = sendFrames.peekLast();
                    if (frame != null) {
                        // The last read of a track in a frame is the one the mix keeps.
                        frame.put(renderer, send);
                    }
                }
            }
        } else if (renderer instanceof AudioMixer) {
            AudioMixer mixer = (AudioMixer) renderer;
            if (mixer.isEnabled()) {
                compress(-2, data);
            }
            Map<DataSource, float[]> frame;
            synchronized (this) {
                frame = sendFrames.pollFirst();
            }
            if (frame == null || frame.isEmpty()) {
                return;
            }
            float[] sends = new float[data.length];
            boolean fed = false;
            for (float[] send : frame.values()) {
                // A send in another layout than the project's output (13-channel objects before
                // rendering) has no place in it.
                if (send.length == data.length) {
                    for (int i = 0; i < send.length; i++) {
                        sends[i] += send[i];
                    }
                    fed = true;
                }
            }
            if (fed && AudioSession.getInstance().process(mixer.getSessionId(), sends)) {
                float wet = (float) mixer.getPlaybackRate();
                for (int i = 0; i < data.length; i++) {
                    data[i] += sends[i] * wet;
                }
            }
        }
    }

    /** Runs the compressor slot held by this pool state over the samples, if one holds it. */
    private void compress(int state, float[] data) {
        ByteBuffer[] io = buffers(data.length);
        io[0].asFloatBuffer().put(data);
        // The output starts as a copy of the input, so a state without a slot leaves it unchanged.
        io[1].asFloatBuffer().put(data);
        CompPool.shared().process(state, io[0], io[1]);
        io[1].asFloatBuffer().get(data);
    }

    /** Direct little-endian input and output buffers of this thread, sized for the sample count. */
    public ByteBuffer[] buffers(int samples) {
        ByteBuffer[] io = buffers.get();
        if (io == null || io[0].capacity() != samples * 4) {
            io = new ByteBuffer[] {
                    ByteBuffer.allocateDirect(samples * 4).order(ByteOrder.LITTLE_ENDIAN),
                    ByteBuffer.allocateDirect(samples * 4).order(ByteOrder.LITTLE_ENDIAN)
            };
            buffers.set(io);
        }
        io[0].clear();
        io[1].clear();
        return io;
    }
}

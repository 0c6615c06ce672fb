/*
 * Provides the shared base for renderers that act both as a data source and as a mixer node, and
 * holds the mixing code they share. Frame requests and rendered output go straight to the Mixer
 * singleton. mixInputs removes empty sample blocks, checks each block's length against its channel
 * count, sizes the output from the longest block, then either copies a single block or mixes
 * several in Utility.playDataMix. applyGain scales an array in place through Utility.playDataGain.
 * The direct buffers and mixData are kept between calls and are reallocated only when a size
 * changes, so every call overwrites the array that mixInputs returned before.
 */
package app.audio2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import app.audio.format.ChannelLayout;

import app.audio3.AmbisonicsConverter;
import app.audio3.AudioFileCache;
import app.audio3.DataSource;
import app.audio3.FrameInfo;
import app.audio3.SampleBlock;

import app.pitch.SpatialLog;

import jp.co.draratro.hes.spatial.av.tool.plugin.local.utility.Utility;

import app.mixer.Mixer;
import app.mixer.MixerNode;

public abstract class AudioRenderer implements DataSource, MixerNode {
    public final float minGain = 1.0f;
    public final float maxGain = 5.0f;
    /**
     * Created in the constructor as a CopyOnWriteArrayList, so iterating it while another thread
     * adds to it sees a snapshot instead of throwing.
     */
    public List<DataSource> pending;
    public boolean prepared;

    public TrackType trackType;
    public float scale;
    public AudioFileCache renderContext;
    /**
     * Holds the output of mixInputs and is returned to the caller directly, so the next mix
     * overwrites the data the caller holds.
     */
    public float[] mixData;
    /**
     * Direct little-endian float buffers for applyGain; each is reallocated only when the float
     * count changes.
     */
    public FloatBuffer inputBuffer;
    public FloatBuffer outputBuffer;
    /**
     * One direct buffer per input block of a multi-block mix, indexed in list order.
     */
    public FloatBuffer[] inputBuffers;
    public FloatBuffer mixBuffer;
    public RenderListener listener;

    public enum TrackType {
        TRACK, TAKE;

        /**
         * Builds a new array on each call, so a caller may change it without affecting later
         * callers.
         */
        public static TrackType[] allTypes() {
            return new TrackType[] {
                 TRACK, TAKE
            };
        }

    }

    public interface RenderListener {
        void onRender();
    }

    public AudioRenderer() {
        pending = new CopyOnWriteArrayList<>();
        scale = 1.0f;
    }

    @Override
    public abstract float[] readSamples(FrameInfo frameInfo, AmbisonicsConverter converter);

    @Override
    public synchronized long getDuration() {
        return 0L;
    }

    @Override
    public abstract long getSize();

    @Override
    public void requestFrame(AudioRenderer renderer, FrameInfo frameInfo) {
        Mixer.getInstance().requestFrame(renderer, frameInfo);
    }

    @Override
    public void submitRendered(DataSource renderer, float[] rendered, float volume) {
        Mixer.getInstance().submitRendered(renderer, rendered, volume);
    }

    public synchronized void clearPending() {
        pending.clear();
    }


    public void applyGain(float[] inputData, float gain) {
        // Four bytes per float, e.g. 1024 floats need 4096 bytes.
        int byteSize = inputData.length * 4;

        // A FloatBuffer view's capacity counts floats, so it is compared directly with
        // inputData.length.
        if (this.inputBuffer == null || inputData.length != this.inputBuffer.capacity()) {
            this.inputBuffer = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        }
        if (this.outputBuffer == null || inputData.length != this.outputBuffer.capacity()) {
            this.outputBuffer = ByteBuffer.allocateDirect(byteSize).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
        }

        // put advances the position, so it is reset to 0 first; the array then fills the buffer to
        // exactly its capacity.
        inputBuffer.position(0);
        inputBuffer.put(inputData);
        outputBuffer.position(0);
        // The 2 passed here is the channel count; get then copies the result back into inputData,
        // so the gain is applied in place.
        Utility.getInstance().playDataGain(this.inputBuffer, this.outputBuffer, 2, gain);
        this.outputBuffer.get(inputData);
    }

    /**
     * The list is raw and is changed in place: blocks with null or empty samples are removed from
     * the caller's own list.
     */
    public float[] mixInputs(List inputData, float gain, ChannelLayout channels) {
        long startTime = System.currentTimeMillis();

        // フィルタ
        inputData.removeIf((Predicate<SampleBlock>) data -> {
            return data.getSamples() == null || (data.getSamples().length == 0);
        });

        // Compact blocks need a multiple of 13 samples, FOA or IAMF blocks a multiple of 4, and
        // any others a multiple of 2; e.g. a compact block of 1000 samples leaves a remainder of
        // 12, so the whole mix returns an empty array.
        for (SampleBlock innerData : (List<SampleBlock>)inputData) {
            if (innerData.isCompact()) {
                if ((innerData.getSamples().length % 13) != 0) {
                    SpatialLog.error("ProjectPlayItem", " UnmixData length error for 13ch audio " + innerData.getSamples().length);
                    return new float[0];
                }
            } else if ((channels == ChannelLayout.FOA) || (channels == ChannelLayout.IAMF)) {
                if ((innerData.getSamples().length % 4) != 0) {
                    SpatialLog.error("ProjectPlayItem", " UnmixData length error for 4ch audio " + innerData.getSamples().length);
                    return new float[0];
                }
            } else if ((innerData.getSamples().length % 2) != 0) {
                SpatialLog.error("ProjectPlayItem", " UnmixData length error for 2ch audio" + innerData.getSamples().length);
                return new float[0];
            }
        }

        int length = 0;
        // If any block is compact, the length is the largest getCapacity of all blocks; otherwise
        // it is the largest sample count, e.g. blocks of 960 and 1920 give 1920.
        if (inputData.stream().anyMatch((Predicate<SampleBlock>) SampleBlock::isCompact)) {
            for (SampleBlock innerData : (List<SampleBlock>)inputData) {
                length = Math.max(length, innerData.getCapacity());
            }
        } else {
            for (SampleBlock innerData : (List<SampleBlock>)inputData) {
                length = Math.max(length, innerData.getSamples().length);
            }
        }
        // Reached when every block was filtered out, which leaves length at 0.
        if (length == 0) {
            return new float[0];
        } else {

            SpatialLog.debug("ProjectPlayItem", " ProjectPlayItem dataList size:" + inputData.size() + " length " + length +  " gain " + gain);

            if ((this.mixData == null) || (this.mixData.length != length)) {
                SpatialLog.debug("ProjectPlayItem", " mMixData new length:" + length);
                this.mixData = new float[length];
            }
            int size = inputData.size();

            if (size == 1) {
                SampleBlock data = (SampleBlock) inputData.get(0);

                SpatialLog.error("ProjectPlayItem", " mixData " + this.mixData.length + " data " + data.getSamples().length);
                // With one block there is nothing to mix, so its samples are copied to the front
                // of mixData.
                System.arraycopy(data.getSamples(), 0, this.mixData, 0, data.getSamples().length);

                // A gain of 1.0 leaves the samples unchanged, so the gain pass is skipped.
                if (gain != 1.0f) {
                    applyGain(this.mixData, gain);
                }

            } else if (size > 1) {
                // Tells playDataMix which inputs are compact blocks.
                boolean[] is13chAudio = new boolean[size];

                if ((this.inputBuffers == null) || (this.inputBuffers.length != size)) {
                    this.inputBuffers = new FloatBuffer[size];
                }

                for (int i=0; i<size; i++) {
                    SampleBlock sampleBlock = (SampleBlock)inputData.get(i);
                    // A buffer is reallocated only when this input's sample count differs from the
                    // buffer's capacity.
                    if ((this.inputBuffers[i] == null) || (sampleBlock.getSamples().length != this.inputBuffers[i].capacity())) {
                        this.inputBuffers[i] = ByteBuffer.allocateDirect(sampleBlock.getSamples().length * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                    }
                    this.inputBuffers[i].position(0);
                    this.inputBuffers[i].put(sampleBlock.getSamples());

                    is13chAudio[i] = sampleBlock.isCompact();
                }

                // A new direct buffer already starts at position 0, so only a reused buffer needs
                // its position reset.
                if ((this.mixBuffer == null) || (this.mixData.length != this.mixBuffer.capacity()))  {
                    this.mixBuffer = ByteBuffer.allocateDirect(this.mixData.length * 4).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
                } else {
                    this.mixBuffer.position(0);
                }

                Utility.getInstance().playDataMix(this.inputBuffers, this.mixBuffer, gain, is13chAudio);
                // Copies mixData.length floats, that is the computed length, out of the mix
                // buffer.
                this.mixBuffer.get(this.mixData);
            }

            long endTime = System.currentTimeMillis();
            SpatialLog.debug("ProjectPlayItem", " ProjectPlayItem mix data:" + (endTime - startTime));

            return this.mixData;
        }
    }

    public void setListener(RenderListener listener) {
        this.listener = listener;
    }

    public void setRenderContext(AudioFileCache context) {
        this.renderContext = context;
    }
}

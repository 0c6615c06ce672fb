/*
 * Reads the audio of one take for a requested frame and returns it as interleaved float samples.
 * readSamples calls readBlockData, which returns an empty array when the take is silent. Otherwise
 * computeBlocks maps the frame's time window onto the take's trimmed ranges, and decodeBlocks
 * reads those ranges from the file into a reused byte buffer through the render context.
 * Four-channel data bound for stereo or binaural output goes through the ambisonics converter;
 * otherwise mono is doubled into two channels and other layouts are copied as read. channelCount
 * records the channels of the last output and decides hasSpatialData, and the returned array is
 * the floatData field itself, so the next read may overwrite it.
 */
package app.audio2;

import android.content.res.Resources;

import app.audio.format.ChannelLayout;
import app.audio3.AmbisonicFlip;
import app.audio3.AmbisonicsConverter;
import app.audio3.AudioFileCache;
import app.audio3.FrameInfo;
import app.pitch.AudioMath;
import app.pitch.SpatialLog;
import app.pitch.WaveFileReader;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TakePlayItem extends AudioRenderer {

    public static String TAG = "v";

    public AudioTrack2 track;

    public ChannelLayout channelLayout = ChannelLayout.STEREO;

    public AudioTake take;

    /**
     * Raw bytes for one frame, reused while the frame's byte size stays the same.
     */
    public byte[] blockBytes;

    /**
     * Float output returned to callers; reallocated only when the needed length changes.
     */
    public float[] floatData;

    public TakePlayItem() {
        this.trackType = TrackType.TAKE;
    }

    // Splits the requested window into the trimmed ranges of the take that it overlaps
    public final List<FrameRange> computeBlocks(AudioTake take, int position, int fileSize, int offset) {
        List<FrameRange> result = new ArrayList();
        SpatialLog.debug(TAG + take.getTakeId(), "takeblock position" + position + " startTimeLength " + take.getStartTrimmedTimes().length + " endTimeLength " + take.getEndTrimmedTimes().length + " startTrackMs " + take.getStartTrackMs());
        if (take.getStartTrimmedTimes().length != 0 && take.getEndTrimmedTimes().length != 0) {
            SpatialLog.debug(TAG + take.getTakeId(), " startTrackMs " + take.getStartTrackMs() + "endpos=" + take.getEndTrimmedTimes()[0]);
            // Nothing is returned when the window ends at or before the take's start, or begins at
            // or after its end as given by getSize.
            if (((long) position) + ((long) offset) <= take.getStartTrackMs() || ((long) position) >= getSize()) {
                return result;
            }
            long timeEnd = ((long) position) + ((long) offset);
            long a = (long) position;
            int startframe = -1;
            int endObjectOffset = 0;
            int userStartTime = 0;
            for (int i = 0; i < take.getStartTrimmedTimes().length; i++) {
                long ad = take.getStartTrackMs() + take.getEndTrimmedTimes()[i];
                long cd = take.getStartTrackMs() + take.getStartTrimmedTimes()[i];
                // endObjectOffset is where the overlap starts inside the window, startframe is its
                // length and userStartTime is where it starts inside the take.
                if (timeEnd > cd && a < ad) {
                    // The cases are: range inside the window, range running past the window's end,
                    // window inside the range, and range starting before the window; every
                    // overlapping range falls into one of them.
                    if (a <= cd && timeEnd >= ad) {
                        endObjectOffset = (int) (cd - a);
                        startframe = (int) (ad - cd);
                        userStartTime = (int) (cd - take.getStartTrackMs());
                    } else if (a <= cd && timeEnd < ad) {
                        endObjectOffset = (int) (cd - a);
                        startframe = (int) (timeEnd - cd);
                        userStartTime = (int) (cd - take.getStartTrackMs());
                    } else if (a >= cd && timeEnd <= ad) {
                        userStartTime = (int) (a - take.getStartTrackMs());
                        startframe = offset;
                        endObjectOffset = 0;
                    } else if (a <= ad && timeEnd > ad) {
                        userStartTime = (int) (a - take.getStartTrackMs());
                        startframe = (int) (ad - a);
                        endObjectOffset = 0;
                    }
                    result.add(new FrameRange(endObjectOffset, startframe, userStartTime, offset, fileSize));
                }
            }
        }
        return result;
    }

    @Override
    public boolean hasSpatialData() {
        // Only a thirteen-channel output counts as spatial; channelCount is 0 after configure
        // until a decode sets it.
        return this.channelCount == ChannelLayout.THIRTEEN.getChannelCount();
    }

    @Override
    public long getDuration() {
        // The start of the first trimmed range on the track timeline, or 0 when there is no take
        // or no range.
        if (this.take == null || this.take.getStartTrimmedTimes() == null || this.take.getStartTrimmedTimes().length == 0) {
            return 0;
        }
        return this.take.getStartTrimmedTimes()[0] + this.take.getStartTrackMs();
    }

    @Override
    public float[] readSamples(FrameInfo result, AmbisonicsConverter ambisonics) {
        long currentMs = System.currentTimeMillis();
        requestFrame(this, result);
        float[] res = readBlockData(result, ambisonics);
        submitRendered(this, res, 1.0f);
        SpatialLog.debug("ProjectPlayItem takePlayItem readData " + (System.currentTimeMillis() - currentMs));
        return res;
    }

    @Override
    public long getSize() {
        // Requires a take. With no trimmed ranges the size is 0; otherwise it is the end of the
        // last range on the track timeline.
        if (this.take.getStartTrimmedTimes() == null || this.take.getStartTrimmedTimes().length == 0 || this.take.getEndTrimmedTimes() == null || this.take.getEndTrimmedTimes().length == 0) {
            return 0;
        }
        long[] endTimes = this.take.getEndTrimmedTimes();
        return endTimes[endTimes.length - 1] + this.take.getStartTrackMs();
    }

    public void configure(AudioTrack2 track, AudioTake take, AudioFileCache renderContext, ChannelLayout channelLayout) {
        this.track = track;
        this.take = take;
        this.renderContext = renderContext;
        this.channelLayout = channelLayout;
        // Resetting channelCount makes hasSpatialData false until the new take has been decoded.
        this.channelCount = 0;
    }

    public int channelCount;

    public final float[] readBlockData(FrameInfo result, AmbisonicsConverter ambisonics) {
        SpatialLog.debug(TAG + this.take.getTakeId(), " takeMute " + this.take.isMuted() + " takeGain " + this.take.getGain() + " trackMute " + this.track.isMuted() + " trackGain " + this.track.getGain());
        // A soloed track plays regardless of mutes and gains; otherwise both track and take must
        // be unmuted with non-zero gain.
        if (this.track.isSoloed() || (!this.track.isMuted() && this.track.getGain() != 0.0f && !this.take.isMuted() && this.take.getGain() != 0.0f)) {
            File file = this.take.getFile();
            if (file.exists()) {
                try {
                    // This value goes to computeBlocks, and decodeBlocks uses it as the channel
                    // count.
                    int fileSize = this.renderContext.getFileSize(file);
                    List<FrameRange> blockparam = computeBlocks(this.take, (int) result.getTimestamp(), fileSize, result.getObjectCount());
                    SpatialLog.debug(TAG, " blockparam size " + blockparam.size());
                    if (blockparam.size() == 0) {
                        SpatialLog.debug(TAG + this.take.getTakeId(), " result.size = " + blockparam.size());
                        return new float[0];
                    }
                    return decodeBlocks(file, result, blockparam, fileSize, ambisonics);
                } catch (IOException e) {
                    SpatialLog.error(TAG + this.take.getTakeId(), "file read error", e);
                    return new float[0];
                }
            }
            SpatialLog.debug(TAG + this.take.getTakeId(), " readRealFile file not found");
            // A missing file is only an error when the take is audible; a silent take never
            // touches the file.
            throw new Resources.NotFoundException("File not found");
        }
        SpatialLog.debug(TAG, "readBlockData defaultoutarrary");
        return new float[0];
    }

    public final float[] decodeBlocks(File file, FrameInfo position, List<FrameRange> cds, int numChannels, AmbisonicsConverter ambisonics) {
        long currentMs = System.currentTimeMillis();
        // One frame of bytes for the given channel count; a single full-length range fills all of
        // it, so clearing is needed only when ranges can leave gaps.
        int cntDataSize = (int) AudioMath.msToByteCount(position.getObjectCount(), numChannels);
        if (this.blockBytes == null || this.blockBytes.length != cntDataSize) {
            this.blockBytes = new byte[cntDataSize];
        }
        // With more than one range, the buffer is zeroed up front and no further clearing happens
        // in the loop.
        int headerBytes = cds.size() > 1 ? 1 : 0;
        int offset;
        if (headerBytes != 0) {
            Arrays.fill(this.blockBytes, (byte) 0);
        }
        // The WAV header size is read once per file name and kept in the render context's cacheMap
        // for later reads.
        if (this.renderContext.cacheMap.get(file.getName()) != null) {
            offset = ((Integer) this.renderContext.cacheMap.get(file.getName())).intValue();
        } else {
            offset = WaveFileReader.headerSize(file);
            this.renderContext.cacheMap.put(file.getName(), Integer.valueOf(offset));
        }
        long headerOffset = (long) offset;
        int effectiveHeaderBytes = headerBytes;
        for (FrameRange param : cds) {
            // A partial block leaves gaps, so the buffer is cleared once before the first such read
            if (!(effectiveHeaderBytes != 0 || param.getEndFrame() == this.blockBytes.length)) {
                Arrays.fill(this.blockBytes, (byte) 0);
                effectiveHeaderBytes = 1;
            }
            // The file offset is the range's position in the take plus the header size. A read
            // gives at most what is left in the cache window, so it is repeated until the range is whole.
            int bytesRead = 0;
            int n;
            while (bytesRead < param.getEndFrame() && (n = this.renderContext.read(file, ((long) param.getDuration()) + headerOffset + bytesRead, param.getStartFrame() + bytesRead, param.getEndFrame() - bytesRead, this.blockBytes, this.take.getTakeId())) > 0) {
                bytesRead += n;
            }
            SpatialLog.debug(TAG + this.take.getTakeId(), "getFileRangeData result:" + bytesRead);
        }
        SpatialLog.debug("ProjectPlayItem", "ReadTask run time: " + (System.currentTimeMillis() - currentMs) + " " + cds.size() + " mBlockByte " + this.blockBytes.length + " length " + cntDataSize);
        ByteBuffer byteBuffer = ByteBuffer.wrap(this.blockBytes).order(ByteOrder.LITTLE_ENDIAN);
        // The flip is done in place on the raw bytes, before any conversion.
        if (this.track.isReverbEnabled() && AmbisonicsConverter.isFourChannel(numChannels)) {
            AmbisonicFlip.negateChannels(byteBuffer);
        }
        if (AmbisonicsConverter.isFourChannel(numChannels) && (this.channelLayout == ChannelLayout.STEREO || this.channelLayout == ChannelLayout.BINAURAL)) {
            int binauralByteLength = ambisonics.getOutputSize(this.blockBytes.length);
            if (this.floatData == null || this.floatData.length != binauralByteLength) {
                this.floatData = new float[binauralByteLength];
            }
            // On failure floatData becomes empty, so the next conversion allocates it again.
            if (ambisonics.convert(this.take, this.track.getReverbLevel(), byteBuffer, FloatBuffer.wrap(this.floatData))) {
                this.channelCount = ambisonics.getChannelCount();
                return this.floatData;
            }
            this.floatData = new float[0];
            return this.floatData;
        }
        FloatBuffer byteBuffer2 = byteBuffer.asFloatBuffer();
        // Mono samples are written twice, as left and right; for example, 480 samples become 960
        // interleaved values.
        if (numChannels == ChannelLayout.MONO.getChannelCount()) {
            if (this.floatData == null || this.floatData.length != byteBuffer2.limit() * 2) {
                this.floatData = new float[(byteBuffer2.limit() * 2)];
            }
            for (int index = 0; index < this.floatData.length; index += 2) {
                float sample = byteBuffer2.get();
                this.floatData[index] = sample;
                this.floatData[index + 1] = sample;
            }
            this.channelCount = ChannelLayout.STEREO.getChannelCount();
        } else {
            // Other layouts are copied as read and keep numChannels as their channel count,
            // including four-channel data when the output is neither stereo nor binaural.
            if (this.floatData == null || this.floatData.length != byteBuffer2.limit()) {
                this.floatData = new float[byteBuffer2.limit()];
            }
            byteBuffer2.get(this.floatData);
            this.channelCount = numChannels;
        }
        return this.floatData;
    }

}

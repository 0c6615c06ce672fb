/*
 * Exports the selected tracks to audio files on a background thread, as one mixdown, as one file
 * per track, or as a single soloed track. startExport chooses the tracks and hands off to
 * runExport. runExport opens an AmbisonicsConverter, builds an AudioMixer or per-track
 * AudioProcessor writers, and calls exportToFile for each output. exportToFile sends IAMF output
 * to writeIamf and every other layout to writeWavFile; both pull float chunks from the renderer
 * through the shared frameSource and processedSamples position. writtenSamples and totalSamples
 * span all files of a run, so progress covers the whole export, and cancel() sets a flag that
 * checkCancelled turns into an exception handled in runExport.
 */
package app.audio.wav;

import android.content.Context;

import app.audio.bext.BextChunk2;

import app.audio.format.ChannelLayout;
import app.audio.format.PcmEncoding;
import app.audio.format.SampleRate;

import app.audio2.AudioMixer;
import app.audio2.AudioProcessor;
import app.audio2.AudioRenderer;
import app.audio2.AudioTrack2;

import app.audio3.AmbisonicsConverter;
import app.audio3.AudioFileCache;
import app.audio3.FrameInfo;
import app.audio3.PlayItemRegistry;
import app.audio3.SpatialAudioManager;

import app.pitch.BackgroundExecutor;
import app.pitch.MainHandler;
import app.pitch.SpatialLog;

import talmenia.AudioStatusSource;
import talmenia.ChannelWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

public class AudioExporter {
    public static final String TAG = AudioExporter.class.getSimpleName();

    public final Context context;
    public final SpatialAudioManager exportSettings;
    public final List<AudioTrack2> tracks;
    public final AudioFileCache renderState;
    /**
     * Read position within the renderer being written. It advances by the frame source's object
     * count after each chunk, exportToFile resets it to zero before every file, and the chunk
     * loops stop once it reaches the renderer's size.
     */
    public final AtomicLong processedSamples = new AtomicLong(0);
    public final FrameInfo frameSource;
    public ChannelLayout channelFormat = ChannelLayout.STEREO;
    public PcmEncoding sampleFormat;
    /**
     * Checked at the top of each chunk loop, where true ends the write with false; exportToFile
     * clears it before every file.
     */
    public boolean cancelled;
    /**
     * Set from any thread by cancel(). checkCancelled consumes it, so one request raises at most
     * one ExportCancelledException.
     */
    public final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Sum of the sizes of files already finished in this run, added to the in-file position when
     * progress is computed; startExport resets it.
     */
    public long writtenSamples;
    /**
     * Denominator for progress: the mixer's size, a single track writer's size, or the sum over
     * all per-track writers.
     */
    public long totalSamples;
    public ProgressListener progressListener;
    public ResultListener resultListener;


    /**
     * Takes the track list from the settings here, and startExport later filters it by id. The
     * frame source's object count of 512 is the step by which each read advances processedSamples.
     */
    public AudioExporter(final Context context, SpatialAudioManager exportSettings) {
        this.context = context;
        this.exportSettings = exportSettings;
        this.tracks = exportSettings.getSources();
        this.frameSource = new FrameInfo();
        this.frameSource.setObjectCount(512);
        this.renderState = new AudioFileCache();
    }

    public void cancel() {
        cancelRequested.set(true);
    }

    /**
     * compareAndSet clears the flag while testing it, so a later export on the same instance does
     * not see a request that has already been handled.
     */
    public final void checkCancelled() {
        if (cancelRequested.compareAndSet(true, false)) {
            throw new ExportCancelledException("Cancelled export");
        }
    }

    /**
     * Returns a nonzero count only for STEREO and BINAURAL. writeFrames uses it as the number of
     * leading frames to drop from the first non-empty chunk, and zero turns the drop off for every
     * other layout.
     */
    public static int channelLayoutCode(ChannelLayout channelFormat) {
        switch (channelFormat) {
            case STEREO:
                return 0x1B6;
            case BINAURAL:
                return 0x220;
            default:
                return 0;
        }
    }

    /**
     * Renders produce floats, so this converts little-endian float PCM to the target encoding at
     * unity gain; writeFrames calls it only when the chosen encoding is not float.
     */
    public final byte[] convertToFormat(byte[] samples, PcmEncoding sampleFormat) {
        return app.pitch.PcmConverter.convertPcm(samples, PcmEncoding.PCM_FLOAT, sampleFormat, 1.0f, ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Used only for MONO exports, whose render is stereo. The data stays in float encoding, so any
     * format conversion happens afterwards in writeFrames.
     */
    public final byte[] toMono(byte[] decodedData, int currentChannelCount) {
        final PcmConverter converter = new PcmConverter();
        final int expectedChannelCount = ChannelLayout.STEREO.getChannelCount();
        return converter.convertChannels(PcmEncoding.PCM_FLOAT, decodedData, PcmEncoding.PCM_FLOAT.getBitDepth(), expectedChannelCount, currentChannelCount);
    }

    /**
     * Returns at once: the export runs on the background executor, progress is posted to the main
     * handler, and the result listener is called from the background thread. bytesPerSample is the
     * code that toSampleFormat maps.
     */
    public void startExport(
            final List<String> trackIds,
            final String path,
            final List<String> fileNames,
            final boolean isTrackWrite,
            final boolean isWAV,
            final ChannelLayout channelFormat,
            final int bytesPerSample,
            final float gain,
            final int exportSampleRate,
            final int exportQuality,

            final ResultListener resultListener) {
        SpatialLog.debug(TAG, "start export");
        this.channelFormat = channelFormat;
        this.resultListener = resultListener;
        this.writtenSamples = 0;
        // A cancel left over from an earlier run would otherwise abort this one at its first
        // check.
        cancelRequested.set(false);
        // The filtered list keeps the order of the settings' sources, not the order of trackIds,
        // and per-track mode pairs fileNames with this order by index.
        final List<AudioTrack2> selectedTracks = tracks.stream()
                .filter(t -> trackIds.contains(t.getTrackId()))
                .collect(Collectors.toList());

        BackgroundExecutor.getInstance().execute(() -> runExport(bytesPerSample, isWAV, selectedTracks, path, isTrackWrite, fileNames, gain));
    }

    /** The layout the engine renders the export in: a mono export is rendered in stereo (Ambisonics decoded to 2 channels) and writeFrames averages it. */
    private ChannelLayout renderLayout() {
        return channelFormat == ChannelLayout.MONO ? ChannelLayout.STEREO : channelFormat;
    }

    /**
     * Builds a mixer over the selected tracks in the render layout. It copies the session, rate,
     * enabled state and 3D position from the settings' mixer when there is one, and releases the
     * mixer in finally even when a cancel throws through exportToFile.
     */
    public final boolean exportMixdown(String path, List<AudioTrack2> selectedTracks, float gain, AmbisonicsConverter converter) {
        final AudioMixer mixdown = new AudioMixer(context, renderState, renderLayout(), selectedTracks);
        try {
            // Apply mixer settings before export
            final AudioMixer mixer = exportSettings.getMixer();
            if (mixer != null) {
                mixdown.setSessionAndRate(mixer.getSessionId(), mixer.getPlaybackRate());
                mixdown.setEnabled(mixer.isEnabled());
                mixdown.setPosition(mixer.getPositionX(), mixer.getPositionY(), mixer.getPositionZ());
            }
            // Engines are reset before the gain is set, and totalSamples comes from this mixer so
            // that progress runs over the mixdown length.
            mixdown.resetEngines();
            mixdown.setVolume(gain);
            totalSamples = mixdown.getSize();
            mixdown.setListener(new ExporterCallback(this));
            return exportToFile(path, mixdown, converter);
        } finally {
            mixdown.release();
        }
    }

    /**
     * Maps the caller's code to an encoding: 0 gives PCM_16, 1 gives PCM_24 and 2 gives PCM_FLOAT.
     * Any other value gives null, which runExport reports as a failed export without writing
     * anything.
     */
    public final PcmEncoding toSampleFormat(final int bytesPerSample) {
        if (bytesPerSample == 0) {
            return PcmEncoding.PCM_16;
        }
        if (bytesPerSample == 1) {
            return PcmEncoding.PCM_24;
        }
        if (bytesPerSample == 2) {
            return PcmEncoding.PCM_FLOAT;
        }
        return null;
    }

    /**
     * Gets a player-kind track item from the shared registry, binds it to this exporter's render
     * state, loads the track's takes and attaches a callback; the caller solos the track
     * afterwards.
     */
    public final AudioProcessor createTrackWriter(AudioTrack2 track) {
        final AudioProcessor trackWriter = (AudioProcessor) PlayItemRegistry.getInstance().getOrCreateItem(AudioRenderer.TrackType.TRACK, PlayItemRegistry.PlayItemKind.PLAYER);
        trackWriter.setRenderContext(renderState);
        // The registry reuses writers, so each gets the export's layout before its takes are loaded.
        trackWriter.setChannelMode(renderLayout());
        trackWriter.loadItems(track, PlayItemRegistry.PlayItemKind.PLAYER);
        trackWriter.setListener(new ExporterCallback(this));
        return trackWriter;
    }

    /**
     * Only FOA counts as ambisonic. A format outside the listed cases throws, and inside
     * writeWavFile that exception is caught and the write returns false.
     */
    public final boolean isAmbisonic() {
        switch (channelFormat) {
            case FOA:
                return true;
            case MONO:
            case STEREO:
            case BINAURAL:
            case MULTI_7_1_4:
            case IAMF:
                return false;
            default:
                throw new IllegalStateException("Unsupported export channel format: " + channelFormat);
        }
    }

    /**
     * Runs on the background thread. Each converter open is paired with a close, and each solo
     * with an unsolo, in finally blocks, so both are undone even when a write is cancelled.
     */
    public final void runExport(int bytesPerSample, boolean isWAV, List<AudioTrack2> selectedTracks, String path, boolean isTrackWrite, List<String> fileNames, float gain) {
        boolean result;
        String currentPath = path;

        try {
            sampleFormat = toSampleFormat(bytesPerSample);
            if (sampleFormat == null) {
                SpatialLog.error(TAG, "Bit type is null");
                notifyResult(false);
                return;
            }

            AmbisonicsConverter converter = new AmbisonicsConverter(renderLayout());
            // isWAV exports only the first selected track, soloed, to path itself; an empty
            // selection reports false without touching the file.
            if (isWAV) {
                if (selectedTracks.isEmpty()) {
                    result = false;
                } else {
                    final AudioTrack2 track = selectedTracks.get(0);
                    converter.open(Collections.singletonList(track));
                    try {
                        final AudioProcessor trackWriter = createTrackWriter(track);
                        track.setSoloed(true);
                        totalSamples = trackWriter.getSize();
                        result = exportToFile(path, trackWriter, converter);
                    } finally {
                        track.setSoloed(false);
                        converter.close();
                    }
                }
            } else if (isTrackWrite) {
                totalSamples = 0;
                converter.open(selectedTracks);
                try {
                    final List<AudioProcessor> trackWriters = new ArrayList<>();
                    for (final AudioTrack2 track : selectedTracks) {
                        final AudioProcessor trackWriter = createTrackWriter(track);
                        track.setSoloed(true);
                        trackWriters.add(trackWriter);
                        totalSamples += trackWriter.getSize();
                    }
                    result = true;
                    for (int i = 0; i < trackWriters.size(); i++) {
                        final AudioProcessor trackWriter = trackWriters.get(i);
                        currentPath = new File(path, fileNames.get(i) + ".wav").getAbsolutePath();
                        if (!exportToFile(currentPath, trackWriter, converter)) {
                            result = false;
                            break;
                        }
                    }
                } finally {
                    converter.close();
                    for (AudioTrack2 track : selectedTracks) {
                        track.setSoloed(false);
                    }
                }
            } else {
                // A cancel requested before the mixdown starts is caught here, before the
                // converter is opened.
                checkCancelled();
                converter.open(selectedTracks);
                try {
                    // Every listed layout takes the same mixdown path; only a layout missing from
                    // this list is rejected.
                    switch (channelFormat) {
                        case STEREO:
                        case FOA:
                        case BINAURAL:
                        case MONO:
                        case MULTI_7_1_4:
                        case IAMF: {
                            result = exportMixdown(path, selectedTracks, gain, converter);
                            break;
                        }
                        default: {
                            SpatialLog.error(TAG, "Unsupported format: " + channelFormat.toString());
                            result = false;
                            break;
                        }
                    }
                } finally {
                    converter.close();
                }
            }
            // A request that arrives after the last chunk still counts: the finished file is
            // deleted and false is reported.
            checkCancelled();
        } catch (ExportCancelledException ex) {
            SpatialLog.debug(TAG, ex.getMessage());
            try {
                // Only the file being written is removed; files written earlier are left in place.
                Files.deleteIfExists(Paths.get(currentPath));
            } catch (IOException ex2) {
                SpatialLog.warn(TAG, "Failed to delete the exported file: " + ex2.getMessage());
            }
            // A cancelled export reports false to the result listener: its file is gone.
            notifyResult(false);
            return;
        }

        SpatialLog.debug(TAG, "write data result : " + result);
        notifyResult(result);
    }

    /**
     * Posted to the main thread by the write loops, which check progressListener before posting.
     * IAMF encoding scales progress to 90, and reportComplete then posts 100.
     */
    public final void reportIamfProgress(int percent) { progressListener.onProgress(percent); }
    public final void reportComplete() { progressListener.onProgress(100); }
    public final void reportPcmProgress(int percent) { progressListener.onProgress(percent); }

    /**
     * Pulls float chunks from the renderer until processedSamples reaches expectedByteLength,
     * trims and converts each chunk, and passes the bytes to the WAV writer's listener.
     */
    public final boolean writeFrames(int sampleRate, int channelCount, long expectedByteLength, AudioRenderer audio, AmbisonicsConverter converter, int objectCount, int expectedChannelCount, AudioStatusSource.DecodeStatus listener) {
        int bytesRead = 0;
        // Values per second, sampleRate times channelCount; in FOA the chunk length is derived
        // from it.
        final long bytesPerSecond = (long) sampleRate * channelCount;
        final int channelUsageMask = channelLayoutCode(channelFormat);
        int remainingMaskCount = 0;
        boolean readMask = false;
        while (processedSamples.get() < expectedByteLength) {
            if (cancelled) return false;
            checkCancelled();
            frameSource.setTimestamp(processedSamples.get());
            final float[] decodedChunk = audio.readSamples(frameSource, converter);
            int bytesWritten;
            boolean isTransformed = channelFormat == ChannelLayout.FOA;
            final int decodedLength;
            // In FOA each chunk is cut to the expected length, treating the step as milliseconds.
            // With a 48000 Hz rate, 4 channels and a step of 512, 512 × 192000 / 1000 gives 98304
            // floats. The last step is capped by what remains, and a shorter chunk is logged and
            // used as it is.
            if (isTransformed) {
                final long expectedBytesRead = Math.min(expectedByteLength - bytesRead, objectCount);
                final int expectedBytes = (int) (expectedBytesRead * bytesPerSecond / 1000);
                if (decodedChunk.length < expectedBytes) {
                    SpatialLog.warn(TAG, "PCM data shorter than expected: actual=" + decodedChunk.length + ", expected=" + expectedBytes);
                    decodedLength = decodedChunk.length;
                } else {
                    decodedLength = expectedBytes;
                }
            } else {
                decodedLength = decodedChunk.length;
            }
            // The drop count is fixed once, at the first non-empty chunk, and only when the layout
            // code is nonzero and the converter reports finished.
            if (!readMask && decodedLength > 0) {
                readMask = true;
                remainingMaskCount = channelUsageMask > 0 && converter.isFinished() ? channelUsageMask : 0;
            }

            // Skip leading frames
            final int channelCountToSkip;
            // Leading frames are dropped across as many chunks as needed. With 100 frames left to
            // drop, 2 channels and 1024 floats, the chunk has 512 frames: 100 frames (200 floats)
            // are dropped, 824 floats are written, and 0 remain to drop.
            if (remainingMaskCount > 0 && decodedLength > 0) {
                final int frameCount = decodedLength / expectedChannelCount;
                channelCountToSkip = Math.min(remainingMaskCount, frameCount);
                remainingMaskCount -= channelCountToSkip;
            } else {
                channelCountToSkip = 0;
            }
            // bytesWritten counts floats; the buffer is sized in bytes and filled little-endian
            // from the offset just after the dropped frames.
            bytesWritten = Math.max(0, decodedLength - channelCountToSkip * expectedChannelCount);
            final ByteBuffer bytes = ByteBuffer.allocate(bytesWritten * Float.BYTES).order(ByteOrder.LITTLE_ENDIAN);
            bytes.asFloatBuffer().put(decodedChunk, channelCountToSkip * expectedChannelCount, bytesWritten);
            byte[] outputBytes = bytes.array();
            // Mono reduction happens before format conversion, so toMono always receives float
            // data.
            if (channelFormat == ChannelLayout.MONO) {
                outputBytes = toMono(outputBytes, expectedChannelCount);
            }
            final PcmEncoding sampleFormat = this.sampleFormat;
            if (sampleFormat != PcmEncoding.PCM_FLOAT) {
                outputBytes = convertToFormat(outputBytes, sampleFormat);
            }

            // The listener takes the bytes for the file. processedSamples then advances by one
            // full step whether or not the chunk was full.
            listener.onBytes(outputBytes);
            processedSamples.addAndGet(objectCount);
            bytesRead += objectCount;
            if (progressListener != null) {
                // Progress covers the whole run: with totalSamples 20480, writtenSamples 10240 and
                // 5120 read in this file, (5120 + 10240) × 100 / 20480 gives 75.
                int progress = (int) ((bytesRead + writtenSamples) * 100 / totalSamples);
                MainHandler.getInstance().post(() -> reportPcmProgress(progress));
            }
        }
        return true;
    }

    public final void notifyResult(boolean result) {
        if (resultListener != null) {
            resultListener.result(result);
        }
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * runExport calls it at most once per run, with false for a bad sample code, a cancel or a
     * failed write.
     */
    public interface ResultListener {
        void result(boolean result);
    }

    /**
     * Writes an IAMF file in two passes. Chunks are encoded into a temporary file in the app
     * cache, then the final file is built from the encoder's descriptors, that payload and the
     * last flushed frame. The temporary file is deleted in finally on every path, including early
     * false returns and a cancellation exception.
     */
    public final boolean writeIamf(final String path, AudioRenderer audio, AmbisonicsConverter converter) {
        final IamfEncoderWrapper iamf = IamfEncoderWrapper.create();
        if (iamf == null) return false;

        File tmpFile = null;
        try {
            tmpFile = File.createTempFile("frame_data", ".iamf", context.getCacheDir());
            final long bytesPerFrame = audio.getSize();
            try (FileChannel frameChannel = FileChannel.open(tmpFile.toPath(), StandardOpenOption.WRITE)) {
                // Chunk lengths use 48 kHz and FOA's channel count, with the same millisecond
                // arithmetic as writeFrames.
                final long bytesPerSecond = (long) SampleRate.RATE_48k.getHertz() * ChannelLayout.FOA.getChannelCount();
                final int objectCount = frameSource.getObjectCount();
                int totalFrameCount = 0;
                while (processedSamples.get() < bytesPerFrame) {
                    if (cancelled) return false;
                    checkCancelled();

                    frameSource.setTimestamp(processedSamples.get());
                    final float[] buffer = audio.readSamples(frameSource, converter);
                    final long bytesRead = Math.min(bytesPerFrame - totalFrameCount, objectCount);
                    int adjustedBufferSize =  (int) (bytesRead * bytesPerSecond / 1000);
                    if (buffer.length < adjustedBufferSize) {
                        SpatialLog.warn(TAG, "PCM data shorter than expected: actual=" + buffer.length + ", expected=" + adjustedBufferSize);
                        adjustedBufferSize = buffer.length;
                    }
                    // A null from the encoder ends the write with false.
                    final ByteBuffer encoded = iamf.encode(buffer, adjustedBufferSize);
                    if (encoded == null) return false;

                    // FileChannel.write may write only part of a buffer, so the call repeats until
                    // the encoded frame is drained.
                    while (encoded.hasRemaining()) {
                        frameChannel.write(encoded);
                    }
                    processedSamples.addAndGet(objectCount);
                    totalFrameCount += objectCount;
                    if (progressListener != null) {
                        // Encoding progress is scaled to 90 so that the final write step can
                        // finish at 100.
                        int progress = (int) ((totalFrameCount + writtenSamples) * 90 / totalSamples);
                        MainHandler.getInstance().post(() -> reportIamfProgress(progress));
                    }
                }
            }

            // Finalize the encoding
            final ByteBuffer lastFrame = iamf.encodeRemaining();
            if (lastFrame == null) {
                return false;
            }
            final ByteBuffer iamfData = iamf.readDescriptors();
            if (iamfData == null) {
                return false;
            }
            // Opened without CREATE, so the file must already exist; exportToFile creates it
            // beforehand.
            try (final FileChannel output = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                iamf.writeFileWithPayload(output, iamfData, tmpFile.toPath(), lastFrame);
            }
            if (progressListener != null) {
                MainHandler.getInstance().post(this::reportComplete);
            }
            // Adds this renderer's size so that progress for any later file starts from it.
            writtenSamples += bytesPerFrame;
            return true;
        } catch (final IOException e) {
            SpatialLog.error(TAG, "IAMF file write error", e);
            return false;
        } finally {
            if (tmpFile != null && !tmpFile.delete()) {
                SpatialLog.warn(TAG, "Failed to delete the temporary file");
            }
        }
    }
    /**
     * Makes sure the output file exists, resets the read position and the cancelled flag for this
     * file, then picks the IAMF or WAV writer by channelFormat. Cancellation exceptions from
     * either writer propagate to runExport.
     */
    public final boolean exportToFile(final String path, final AudioRenderer audio, final AmbisonicsConverter converter) {
        final File file = new File(path);
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    SpatialLog.error(TAG, "can't create file: " + file.getName());
                    return false;
                }
            } catch (final IOException ex) {
                SpatialLog.error(TAG, "can't create file: " + file.getName());
                return false;
            }
        }

        processedSamples.set(0);
        cancelled = false;
        if (channelFormat == ChannelLayout.IAMF) {
            return writeIamf(path, audio, converter);
        }

        return writeWavFile(path, audio, converter);
    }

    /**
     * Builds the WAV header from the default sample rate, the chosen encoding and the channel
     * count, then lets WaveFileExporter drive writeFrames, which streams chunks into the channel.
     */
    public final boolean writeWavFile(final String path, final AudioRenderer audio, final AmbisonicsConverter converter) {
        final int expectedChannelCount = frameSource.getObjectCount();
        try (FileChannel fileChannel = FileChannel.open(Paths.get(path), StandardOpenOption.WRITE, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)){
            // The header follows the data: in FOA a track with no 4-channel take comes from the engine in stereo.
            final boolean stereoTrack = channelFormat == ChannelLayout.FOA && audio instanceof AudioProcessor
                    && ((AudioProcessor) audio).getMixSettings().getTakes().stream().noneMatch(take -> converter.converters.containsKey(take));
            final int channelCount = stereoTrack ? ChannelLayout.STEREO.getChannelCount() : channelFormat.getChannelCount();
            // MONO still renders stereo, so writeFrames gets stereo's count for its chunk
            // arithmetic while the header keeps the mono count.
            final int expectedChannelCount1 = channelFormat == ChannelLayout.MONO ? ChannelLayout.STEREO.getChannelCount() : channelCount;
            final int sampleRate = SampleRate.getDefault().getHertz();
            final short bitsPerSample = (short) sampleFormat.getBitDepth();
            // WAVE format tag 3 marks IEEE float samples, and 1 marks integer PCM.
            final short audioFormat = (short) (sampleFormat == PcmEncoding.PCM_FLOAT ? 3 : 1);
            final WaveFileHeader header = new WaveFileHeader(0, (short) channelCount, sampleRate, bitsPerSample, audioFormat);
            // A track that falls back to stereo is written without ambisonic marking.
            final boolean isAmbisonic = isAmbisonic() && !stereoTrack;
            final ChannelWriter writer = new ChannelWriter(fileChannel);
            final AudioStatusSource audioStatusSource = new AudioStatusSource(header, isAmbisonic, writer);
            final BextChunk2 bext = BextChunk2.createDefault();
            final long expectedByteLength = audio.getSize();
            // Passes the render channel count, this file's size as the end position, the frame
            // source's step of 512 as objectCount, and the header channel count as writeFrames'
            // expectedChannelCount.
            if (WaveFileExporter.writeWavFile(audioStatusSource, bext, listener -> writeFrames(sampleRate, expectedChannelCount1, expectedByteLength, audio, converter, expectedChannelCount, channelCount, listener))) {
                writtenSamples += expectedByteLength;
                return true;
            }
            return false;
        } catch (final ExportCancelledException ex) {
            throw ex;
        } catch (final Exception ex) {
            SpatialLog.error(ex.getMessage());
            return false;
        }
    }
}

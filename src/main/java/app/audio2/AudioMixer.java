/*
 * Mixes all tracks of a project into one frame of float samples. Each read rebuilds the list of
 * per-track player items. decodeTracks then runs one ThreadManager task for each item that
 * overlaps the requested frame and waits on a latch until every task has put its block into
 * pendingChunks. The blocks are sorted by count and the empty ones dropped. The rest are mixed,
 * converted to the output channel layout when any item carries spatial data, optionally made
 * binaural, handed to submitRendered and scaled by the volume. readSamples does all of this in one
 * call, while readTrack stops after collecting the blocks and postProcess finishes the mix; when
 * Settings.enabled is set, decoding runs ahead by the latency in Settings.mode, and the static
 * Settings fields carry state from one call to the next.
 */
package app.audio2;

import android.content.Context;

import app.audio.format.ChannelLayout;
import app.audio.format.Settings;
import app.audio3.AmbisonicsConverter;
import app.audio3.AudioFileCache;
import app.audio3.DataSource;
import app.audio3.FrameInfo;
import app.audio3.MessageException;
import app.audio3.PlayItemRegistry;
import app.audio3.PlayItemRegistry.PlayItemKind;
import app.audio3.SampleBlock;
import app.audio3.SpatialRenderer;
import app.audio3.ThreadManager;
import app.audio3.VirtualizerProcessor;
import app.pitch.AudioMath;
import app.pitch.SpatialLog;

import app.effect.EffectManager;
import pan.PanController;
import app.audio.session.AudioSession;
import comp.pool.CompPool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class AudioMixer extends AudioRenderer {
    public static String TAG = "s";

    /**
     * The constructor replaces this default list with the one passed in; getSize, prepareTracks,
     * resetEngines and finish each use it.
     */
    public List<AudioTrack2> tracks = new CopyOnWriteArrayList();
    public ChannelLayout channelLayout;

    /**
     * When set, prepareTracks appends it to the pending items after the track players, so it is
     * decoded and mixed like a track.
     */
    public WavRenderer extraTrack;
    public boolean enabled;
    public int offsetMs;
    /**
     * Applied by applyGain after submitRendered has been called on the mix; at exactly 1.0 the
     * gain step is skipped.
     */
    public float volume = 1.0f;

    /**
     * Blocks decoded for the current frame. BufferCollector adds to it while decodeTracks waits,
     * decodeTracks first empties it after marking each old block not busy, and readTrack hands its
     * contents to a ReadResult before clearing it.
     */
    public List<SampleBlock> pendingChunks = new CopyOnWriteArrayList();
    public final VirtualizerProcessor spatializer;
    /**
     * Built lazily for the current layout on the first spatial frame; setChannelLayout drops it
     * when the layout changes, so the next spatial frame builds a new one.
     */
    public SpatialRenderer channelConverter;
    public double playbackRate;
    /**
     * A value above 0 is released through AudioSession in resetEngines.
     */
    public int sessionId;
    /**
     * The three position fields are passed to EffectManager.setPosition by resetEngines for each
     * track whose band index is not 2.
     */
    public int positionX;
    public int positionY;
    public int positionZ;

    /**
     * Carries the decoded blocks from readTrack to postProcess. The blocks stay busy until
     * postProcess frees them, and position is the frame the caller asked for, not the shifted copy
     * used when decoding ahead.
     */
    public static class ReadResult {
        public final List<SampleBlock> blocks;
        public final boolean hasSpatial;
        public final FrameInfo position;

        public ReadResult(List<SampleBlock> list, boolean hasSpatial, FrameInfo position) {
            this.blocks = list;
            this.hasSpatial = hasSpatial;
            this.position = position;
        }
    }

    // Collects decoded buffers into the pending chunks and releases the latch once per task
    class BufferCollector implements ThreadManager.BufferListener {
        final CountDownLatch latch;
        final AudioMixer mixer;

        BufferCollector(AudioMixer mixer, CountDownLatch latch) {
            this.mixer = mixer;
            this.latch = latch;
        }

        @Override
        public void onBuffer(float[] samples, int sampleCount, boolean status) {
            try {
                SampleBlock block = ThreadManager.getInstance().obtainBuffer(samples, sampleCount, status);
                // The block is added before the countdown, so it is already in the list when the
                // waiting thread resumes.
                AudioMixer.getPendingChunks(this.mixer).add(block);
            } finally {
                // Counting down in finally means decodeTracks is released even when obtaining the
                // buffer or adding it throws.
                this.latch.countDown();
            }
        }
    }

    /**
     * Orders blocks by ascending getCount; readTrack sorts pendingChunks with it before the empty
     * blocks are removed.
     */
    class BlockCountComparator implements Comparator<SampleBlock> {

        @Override
        public int compare(SampleBlock obj, SampleBlock obj2) {
            return compareBlocks(obj, obj2);
        }

        public int compareBlocks(SampleBlock s1, SampleBlock s2) {
            return s1.getCount() - s2.getCount();
        }
    }

    public AudioMixer(Context context, AudioFileCache cache, ChannelLayout layout, List<AudioTrack2> list) {
        this.renderContext = cache;
        this.channelLayout = layout;
        this.tracks = list;
        this.spatializer = new VirtualizerProcessor(context);
    }

    /**
     * Rebuilds the pending list from scratch on each read: it clears the list, resets the
     * registry's PLAYER items and creates one player for each track that has takes.
     * Settings.active ends true only when such a track has a band index other than 2. When
     * Settings.mode is 0, the first band-0 track's effect lookup fills it. Settings.timestamp is
     * zeroed whenever Settings.enabled is off, so a later enable starts its look-ahead from 0.
     */
    public synchronized void prepareTracks() {
        clearPending();
        Settings.active = false;
        PlayItemRegistry.getInstance().resetItems(PlayItemKind.PLAYER);
        if (!Settings.enabled) {
            Settings.timestamp = 0;
        }
        for (AudioTrack2 track : this.tracks) {
            if (!track.getTakes().isEmpty()) {
                if (track.getBandIndex() != 2) {
                    Settings.active = true;
                }
                if (Settings.mode == 0 && track.getBandIndex() == 0) {
                    Settings.mode = EffectManager.getInstance().findEffect(track.getTrackId());
                }
                // The registry may return null; that track is then left out of the mix for this
                // frame.
                AudioProcessor item = (AudioProcessor) PlayItemRegistry.getInstance().getOrCreateItem(TrackType.TRACK, PlayItemKind.PLAYER);
                if (item != null) {
                    item.setRenderContext(this.renderContext);
                    item.setChannelMode(this.channelLayout);
                    item.loadItems(track, PlayItemKind.PLAYER);
                    item.setListener(this.listener);
                    this.pending.add(item);
                }
            }
        }
        if (this.extraTrack != null) {
            this.pending.add(this.extraTrack);
        }
    }

    /**
     * Drops zero-length blocks and clears their busy flag so they can be used again; non-empty
     * blocks are kept untouched.
     */
    public static void removeEmptyChunks(Collection<SampleBlock> chunks) {
        chunks.removeIf(s -> {
            if (s.getSamples().length != 0) {
                return false;
            }
            s.setBusy(false);
            return true;
        });
    }

    public static List getPendingChunks(AudioMixer mixer) {
        return mixer.pendingChunks;
    }

    /**
     * The window reaches one frame before and one frame after the requested frame, clamped at 0.
     * For example, with timestamp 1000 and object count 480 it spans 520 to 1960, so an item
     * counts when getSize exceeds 520 and getDuration is below 1960.
     */
    public final boolean overlaps(DataSource item, FrameInfo position) {
        long prev = position.getObjectCount();
        long pos = Math.max(0, position.getTimestamp() - prev);
        return item.getSize() > pos && item.getDuration() < (position.getTimestamp() + position.getObjectCount()) + prev;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Finishes a ReadResult from readTrack by mixing its blocks at unit gain in the current
     * layout. It then marks every block not busy, because these blocks are no longer in
     * pendingChunks, where the next decode would free them.
     */
    public float[] postProcess(ReadResult result) {
        long currentTimeMillis = System.currentTimeMillis();
        float[] mixed = mixInputs(result.blocks, 1.0f, this.channelLayout);
        for (SampleBlock b : result.blocks) {
            b.setBusy(false);
        }
        if (mixed.length == 0) {
            // Nothing sounds in this frame (a gap between takes, everything muted): it plays as
            // silence of the frame's length in the player's 2-channel output, so later audio keeps
            // its time, and goes through the effect chain like any frame, so the reverb sends of
            // later frames stay with their own frame.
            mixed = new float[result.position.getSampleCount()];
        } else if (result.hasSpatial) {
            if (this.channelConverter == null) {
                this.channelConverter = new SpatialRenderer(this.channelLayout);
            }
            mixed = this.channelConverter.render(mixed);
            if (this.channelLayout == ChannelLayout.BINAURAL) {
                try {
                    // The flag is true once the frame's end reaches getSize, the mix's total
                    // length.
                    mixed = this.spatializer.process(mixed, (result.position.getTimestamp() + ((long) result.position.getObjectCount())) >= getSize());
                } catch (MessageException e) {
                    SpatialLog.error(TAG, "Audio conversion error", e);
                    // On a conversion failure the frame comes back empty and is neither submitted
                    // nor scaled.
                    return new float[0];
                }
            }
        }
        submitRendered(this, mixed, 1.0f);
        if (this.volume != 1.0f) {
            applyGain(mixed, this.volume);
        }
        SpatialLog.debug(TAG, " postProcessPhase time:" + (System.currentTimeMillis() - currentTimeMillis) + " mixData:" + mixed.length);
        return mixed;
    }

    /**
     * Decodes each pending item that overlaps the frame in parallel and returns only when every
     * one has reported back. The index given to each task is the item's place in the full pending
     * list, not in the filtered one.
     */
    public final void decodeTracks(FrameInfo position, AmbisonicsConverter ambisonics) {
        for (SampleBlock s : this.pendingChunks) {
            s.setBusy(false);
        }
        this.pendingChunks.clear();
        List<DataSource> allItems = new ArrayList();
        List<Integer> allIndices = new ArrayList();
        for (int index = 0; index < this.pending.size(); index++) {
            DataSource playItem = this.pending.get(index);
            if (overlaps(playItem, position)) {
                allItems.add(playItem);
                allIndices.add(Integer.valueOf(index));
            }
        }
        if (!allItems.isEmpty()) {
            // One count per task; each BufferCollector counts down once, so the wait ends after
            // the last block arrives.
            CountDownLatch latch = new CountDownLatch(allItems.size());
            int submitted = 0;
            try {
                for (int index = 0; index < allItems.size(); index++) {
                    DataSource item = allItems.get(index);
                    int k = allIndices.get(index);
                    ThreadManager instance = ThreadManager.getInstance();
                    ThreadManager.getInstance().execute(instance.obtainTask(item, new BufferCollector(this, latch), position, k, ambisonics));
                    submitted++;
                }
            } finally {
                // Release the latch for every task that was never submitted
                for (; submitted < allItems.size(); submitted++) {
                    latch.countDown();
                }
                // Waiting here even after a failed submit keeps tasks that are already running
                // from adding to pendingChunks after this method returns; an exception thrown by
                // execute still propagates once the wait ends.
                awaitUninterruptibly(latch);
            }
        }
    }

    /**
     * Keeps waiting through interrupts until the latch reaches zero, then restores the thread's
     * interrupt flag so callers still see that an interrupt happened.
     */
    public static void awaitUninterruptibly(CountDownLatch latch) {
        boolean interrupted = false;
        while (true) {
            try {
                latch.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * First half of a split read: decodes and collects the blocks for the frame but does no
     * mixing. postProcess must be called with the result to mix the blocks and free them.
     */
    public synchronized ReadResult readTrack(FrameInfo result, AmbisonicsConverter ambisonics) {
        long currentTime = System.currentTimeMillis();
        requestFrame(this, result);
        prepareTracks();
        decode:
        {
            if (Settings.enabled) {
                FrameInfo position = result.clone();
                // limit is where decoding runs, Settings.timestamp ahead of the frame; mark is the
                // frame shifted by the latency in Settings.mode.
                long limit = position.getTimestamp() + Settings.timestamp;
                long mark = position.getTimestamp() + Settings.mode;
                long objectCount = result.getObjectCount();
                long numBytes = AudioMath.msToSampleCount(position.getObjectCount(), 2);
                // Decode ahead frame by frame until the latency mark is passed, then trim the block headers
                if (limit < mark) {
                    // For example, with timestamp 0, Settings.timestamp 0, mode 1000 and 480
                    // objects per frame, the frames at 0, 480 and 960 are decoded. After the
                    // third, limit reaches 1440, which passes 1000, so the blocks are trimmed and
                    // Settings.timestamp is left at 960 for later calls.
                    while (true) {
                        decodeTracks(position, ambisonics);
                        limit += objectCount;
                        if (limit > mark) {
                            trimPitchHeaders(position, mark, numBytes);
                            break decode;
                        }
                        Settings.timestamp += objectCount;
                        position.setTimestamp(limit);
                    }
                }
                // Once limit has caught up with mark, both branches decode the frame at limit,
                // Settings.timestamp ahead of the request.
                if (result.getTimestamp() + objectCount > getSize()) {
                    position.setTimestamp(limit);
                    decodeTracks(position, ambisonics);
                } else {
                    position.setTimestamp(limit);
                    decodeTracks(position, ambisonics);
                }
            } else {
                decodeTracks(result, ambisonics);
            }
        }
        // Throws IllegalArgumentException for the 7.1.4 layout when no pending item carries
        // spatial data, before any block is handed out.
        validateFormat(this.channelLayout);
        this.pendingChunks.sort(new BlockCountComparator());
        removeEmptyChunks(this.pendingChunks);
        // A copy is returned so that clearing pendingChunks for the next decode leaves the result
        // intact.
        List<SampleBlock> result2 = new ArrayList(this.pendingChunks);
        this.pendingChunks.clear();
        // This is the same test hasSpatialData makes.
        boolean hasSpatial = false;
        for (DataSource track : this.pending) {
            if (track.hasSpatialData()) {
                hasSpatial = true;
                break;
            }
        }
        SpatialLog.debug(TAG, " readTrackPhase time:" + (System.currentTimeMillis() - currentTime) + " size:" + result2.size());
        return new ReadResult(result2, hasSpatial, result);
    }

    public double getPlaybackRate() {
        return this.playbackRate;
    }

    /**
     * Returns the shared volume, pan and effect engines to a clean state and registers every track
     * with them again. Settings.mode is zeroed so the next prepareTracks looks up the latency
     * again.
     */
    public void resetEngines() {
        if (this.sessionId > 0) {
            AudioSession.getInstance().release(this.sessionId);
        }
        CompPool volume = CompPool.shared();
        volume.resetStates();
        volume.clearBuffers();
        PanController panner = PanController.getInstance();
        panner.resetStates();
        panner.clearBuffers();
        EffectManager effects = EffectManager.getInstance();
        // Without the pitch library, playback goes on without pitch correction.
        boolean pitch = effects.isAvailable();
        effects.reset();
        effects.clearAll();
        effects.stop();
        Settings.mode = 0;
        for (AudioTrack2 track : this.tracks) {
            volume.assign(track.getTrackId(), true);
            volume.updateParams(track.getTrackId(), track.getChannelIndex(), 0.0f, 0.0f);
            panner.assign(track.getTrackId(), true);
            panner.updateOrder(track.getTrackId(), track.getOrder());
            if (pitch) {
                // The last flag and the position call apply only to tracks whose band index is not
                // 2, the same split prepareTracks uses for Settings.active.
                effects.configureTrack(track.getTrackId(), true, track.getBandIndex() != 2);
                if (track.getBandIndex() != 2) {
                    effects.setPosition(track.getTrackId(), this.positionX, this.positionY, this.positionZ, track.getTrimStart(), track.getTrimEnd());
                }
            }
        }
    }

    public void setChannelLayout(ChannelLayout value) {
        // Comparing first keeps a converter that already matches the layout.
        if (this.channelLayout != value) {
            this.channelConverter = null;
        }
        this.channelLayout = value;
    }

    public void setExtraTrack(WavRenderer value) {
        this.extraTrack = value;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public void setOffsetMs(int value) {
        this.offsetMs = value;
    }

    public void setVolume(float value) {
        this.volume = value;
    }

    public void setPosition(int x, int y, int z) {
        this.positionX = x;
        this.positionY = y;
        this.positionZ = z;
    }

    public void setSessionAndRate(int session, double rate) {
        this.sessionId = session;
        this.playbackRate = rate;
    }

    /**
     * Opens the ambisonics converter for the current tracks, resets the spatializer and releases
     * all buffers held by ThreadManager.
     */
    public void finish(AmbisonicsConverter ambisonics) {
        ambisonics.open(this.tracks);
        this.spatializer.reset();
        ThreadManager.getInstance().releaseAllBuffers();
    }

    public ChannelLayout getChannelLayout() {
        return this.channelLayout;
    }

    public int getOffsetMs() {
        return this.offsetMs;
    }

    public float getVolume() {
        return this.volume;
    }

    public int getPositionZ() {
        return this.positionZ;
    }

    public int getPositionX() {
        return this.positionX;
    }

    public int getPositionY() {
        return this.positionY;
    }

    public int getSessionId() {
        return this.sessionId;
    }

    @Override
    public boolean hasSpatialData() {
        for (DataSource track : this.pending) {
            if (track.hasSpatialData()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized float[] readSamples(FrameInfo result, AmbisonicsConverter ambisonics) {
        SpatialLog.debug(TAG, " readData");
        long currentTime = System.currentTimeMillis();
        requestFrame(this, result);
        prepareTracks();
        // Releases every ThreadManager buffer before this read's tasks run.
        ThreadManager.getInstance().releaseAllBuffers();
        decode:
        {
            if (Settings.enabled) {
                FrameInfo position = result.clone();
                long limit = position.getTimestamp() + Settings.timestamp;
                long mark = position.getTimestamp() + Settings.mode;
                long objectCount = (long) result.getObjectCount();
                long numBytes = AudioMath.msToSampleCount(position.getObjectCount(), 2);
                SpatialLog.debug("PitchUpdate", " position " + limit + " offset_start " + Settings.timestamp + " latency " + Settings.mode);
                // Decode ahead frame by frame until the latency mark is passed, then trim the block headers
                if (limit < mark) {
                    while (true) {
                        decodeTracks(position, ambisonics);
                        limit += objectCount;
                        if (limit > mark) {
                            trimPitchHeaders(position, mark, numBytes);
                            break decode;
                        }
                        Settings.timestamp += objectCount;
                        position.setTimestamp(limit);
                    }
                }
                if (result.getTimestamp() + objectCount > getSize()) {
                    position.setTimestamp(limit);
                    decodeTracks(position, ambisonics);
                } else {
                    position.setTimestamp(limit);
                    decodeTracks(position, ambisonics);
                }
            } else {
                decodeTracks(result, ambisonics);
            }
        }
        validateFormat(this.channelLayout);
        this.pendingChunks.sort(new Comparator<SampleBlock>() {
            public int compareBlocks(SampleBlock s1, SampleBlock s2) {
                return s1.getCount() - s2.getCount();
            }

            @Override
            public int compare(SampleBlock obj, SampleBlock obj2) {
                return compareBlocks(obj, obj2);
            }
        });
        removeEmptyChunks(this.pendingChunks);
        SpatialLog.debug(TAG, " ProjectPlayItem cacheRunnable time:" + (System.currentTimeMillis() - currentTime) + " child size " + this.pendingChunks.size());
        float[] res = mixInputs(this.pendingChunks, 1.0f, this.channelLayout);
        if (res.length == 0) {
            return new float[0];
        }
        // Unlike readTrack, the spatial test runs here after mixing, by asking the pending items
        // through hasSpatialData.
        if (hasSpatialData()) {
            if (this.channelConverter == null) {
                this.channelConverter = new SpatialRenderer(this.channelLayout);
            }
            res = this.channelConverter.render(res);
            if (this.channelLayout == ChannelLayout.BINAURAL) {
                try {
                    res = this.spatializer.process(res, (result.getTimestamp() + ((long) result.getObjectCount())) >= getSize());
                } catch (MessageException e) {
                    SpatialLog.error(TAG, "Audio conversion error", e);
                    return new float[0];
                }
            }
        }
        submitRendered(this, res, 1.0f);
        if (this.volume != 1.0f) {
            applyGain(res, this.volume);
        }
        SpatialLog.debug(TAG, " ProjectPlayItem mix run time:" + (System.currentTimeMillis() - currentTime) + " size:" + this.pending.size() + " mixData:" + res.length);
        return res;
    }

    @Override
    public synchronized long getSize() {
        long latestTrackDuration;
        AudioProcessor item;
        PlayItemRegistry.getInstance().resetItems(PlayItemKind.PLAYERTIME);
        long currentSize = 0;
        for (AudioTrack2 track : this.tracks) {
            if (track.getTakes().size() != 0) {
                item = (AudioProcessor) PlayItemRegistry.getInstance().getOrCreateItem(TrackType.TRACK, PlayItemKind.PLAYERTIME);
                item.loadItems(track, PlayItemKind.PLAYERTIME);
                item.setChannelMode(this.channelLayout);
                latestTrackDuration = item.getSize();
                if (latestTrackDuration <= currentSize) {
                    latestTrackDuration = currentSize;
                }
                currentSize = latestTrackDuration;
            }
        }
        return currentSize;
    }

    /**
     * Only MULTI_7_1_4 requires spatial data; every other layout passes.
     */
    public final void validateFormat(ChannelLayout fmt) {
        if (!hasSpatialData()) {
            switch (fmt) {
                case MULTI_7_1_4:
                    throw new IllegalArgumentException("No spatial audio data for exporting format " + fmt.toString());
                default:
                    return;
            }
        }
    }

    public void release() {
        this.spatializer.release();
    }

    // Replaces each non-empty block with its trailing (latency % frame) part, ending at numBytes
    public final void trimPitchHeaders(FrameInfo position, long timestamp, long numBytes) {
        // The kept length comes from msToSampleCount of the remainder of Settings.mode divided by
        // the frame's object count. For example, a mode of 1000 with 480 objects leaves 40
        // objects' worth. If the remainder is 0, blocks are untouched. A block too short for the
        // range is logged and left unchanged.
        int length = (int) position.getObjectCount();
        for (SampleBlock s : this.pendingChunks) {
            if (s.getSamples().length != 0) {
                SpatialLog.logFloats("pitch head " + position.getTimestamp(), s.getSamples());
                int cnt_size = (int) AudioMath.msToSampleCount(Settings.mode % ((long) length), 2);
                if (cnt_size > 0) {
                    float[] cntData = new float[cnt_size];
                    int startPosition = (int) (numBytes - ((long) cntData.length));
                    SpatialLog.debug("pitch", " no use data " + startPosition);
                    // Checking both ends keeps arraycopy from throwing when a block is shorter
                    // than one frame or the kept part is longer than numBytes.
                    if (startPosition < 0 || startPosition + cntData.length > s.getSamples().length) {
                        SpatialLog.error("pitch", "cutTrackHeaderData: out-of-bounds startPosition=" + startPosition + " dataByteSize=" + cntData.length + " dataLength=" + s.getSamples().length);
                    } else {
                        System.arraycopy(s.getSamples(), startPosition, cntData, 0, cntData.length);
                        s.copySamples(cntData);
                    }
                }
            }
        }
    }
}

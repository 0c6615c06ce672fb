/*
 * Streams audio from an AudioMixer to an AudioTrack through three stages: a per-session read
 * thread pulls blocks from the mixer, a single post-processing executor turns each into float PCM
 * and queues it, and a WriteHandler on its own HandlerThread drains the queue into the track with
 * non-blocking writes. Every restart, seek and stop bumps a shared generation counter under lock.
 * Each thread, task, queued message and listener compares its captured copy against that counter,
 * so work from an older session drops out. Playback begins paused in a prebuffering state; once
 * eight blocks or the final block are queued, the track is played and an AV-sync gate thread waits
 * on the track timestamp before releasing runnables deferred with runWhenReady. End of play is
 * detected from periodic position callbacks, backed by delayed handler polls near the end and a
 * forced play-over after reading finishes.
 */
package app.audio3;

import android.content.Context;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.audio2.AudioMixer;
import app.audio2.AudioRenderer;

import app.audio.format.ChannelLayout;
import app.audio.format.Settings;

import app.audio.session.AudioSession;

import audio.input.AndroidRecorder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import app.pitch.AudioMath;
import app.pitch.MainHandler;
import app.pitch.SpatialLog;

/**
 * Implements TimestampSource by exposing the track's current AudioTimestamp. Callers drive it with
 * prepare, playWhenReady, seek and stop, and call release last because release shuts down the
 * executor and both handler threads.
 */
public final class AudioPlayer implements TimestampSource
{

    private static String TAG = "w";

    /**
     * Guards generation, state changes, the queue handoff, writeScheduled and the position
     * callbacks. Where pendingLock is also needed, the shown code takes it inside this lock and
     * never the other way round.
     */
    private final Object lock = new Object();
    /**
     * Volatile because the read loop and WriteHandler read it without holding lock.
     */
    private volatile PlayerState state;
    private Context context;
    /**
     * Set once the track head passes half its buffer. While it is false and prebuffering is off,
     * the read loop asks for a write whenever blocks are queued.
     */
    private boolean playbackStarted;
    /**
     * True from startPlayback or a playing seek until writeChunk has queued eight blocks or the
     * final one. While it is true the track stays paused and WriteHandler does not reschedule
     * itself.
     */
    private volatile boolean prebuffering;
    private HandlerThread audioThread;
    private WriteHandler writeHandler;
    private HandlerThread notificationThread;
    /**
     * Keeps at most one MSG_WRITE_BUFFER outstanding; scheduleWriteDelayed sets it, and the
     * handler, seek or stop clears it.
     */
    private boolean writeScheduled;
    /**
     * Task of the newest read session; onReadDone compares against it to drop play-over callbacks
     * from older sessions.
     */
    private ReadTask readTask = new ReadTask(0, null);

    private volatile Thread syncThread;

    private AudioTrackPlayer audioTrackPlayer;
    
    /**
     * Wall-clock estimate, in milliseconds, of when frame zero played. It is taken on the eleventh
     * periodic callback of a session and reset to zero by startPlayback.
     */
    private long completedPosition;

    private AudioMixer source;

    private AudioFileCache audioEffects;
    /**
     * Recycles PcmBlocks; start, seek and stop pass cacheQueue to its processQueue.
     */
    private BlockPool bufferPool;

    /**
     * Next position to read, in the units of getDuration. Seek sets it, stop zeroes it, and each
     * read advances it by the cursor's object count.
     */
    private AtomicLong readPosition = new AtomicLong(0);
    /**
     * Holds up to 32 post-processed blocks between the executor and WriteHandler; any block
     * removed by the handler goes back to bufferPool.
     */
    private volatile LinkedBlockingQueue cacheQueue = new LinkedBlockingQueue(32);

    /**
     * Template cursor cloned for every read so the read thread never mutates the shared one.
     */
    private FrameInfo bufferCursor;
    /**
     * Index of the next block; startReadThread resets it to zero, and writeChunk stores it on each
     * block.
     */
    private volatile int writeIndex;

    /**
     * Position that the track head counts from; getCurrentPosition adds the played time to it.
     */
    private long seekOffset;
    private volatile PlaybackThread readThread;
    /**
     * Session counter bumped by cancelPending and startReadThread. Messages carry it, cast to int,
     * in arg1.
     */
    private volatile long generation;

    private AudioRenderer.RenderListener cacheListener;

    private boolean useDurationOverride = false;
    private long durationOverride = 0;
    /**
     * Retry count for MSG_PLAYPOSITION_CHECKOVER polls; checkPosition resets it to zero.
     */
    private int checkOverCount = 0;
    private long lastPlayPosition = 0;
    /**
     * Set by notifyPlayOver and cleared by stop; MSG_FORCE_PLAY_OVER is skipped while it is true,
     * so play-over is not reported twice in a session.
     */
    private volatile boolean seeking = false;
    private AudioTrack.OnPlaybackPositionUpdateListener positionListener;
    /**
     * Periodic callbacks seen since the last startPlayback.
     */
    private int periodicTicks;
    private AudioTrack.OnPlaybackPositionUpdateListener defaultListener;
    /**
     * Starts two HandlerThreads: AudioTrackThread runs WriteHandler, and AudioNotification
     * receives the track's position callbacks. Listeners are installed for generation 0, and state
     * stays UNINIT until a play call.
     */
    public AudioPlayer(Context context,AudioMixer playItem)
    {
        this.context = context;
        source = playItem;
        bufferPool = new BlockPool();
        audioTrackPlayer = new AudioTrackPlayer(this.context);
        audioEffects = new AudioFileCache();

        audioThread = new HandlerThread("AudioTrackThread");
        audioThread.start();
        writeHandler = new WriteHandler(this,audioThread.getLooper());

        notificationThread =  new HandlerThread("AudioNotification");
        notificationThread.start();
        Handler audioHandler = new Handler(notificationThread.getLooper());
        audioTrackPlayer.setHandler(audioHandler);
        setupListeners();
        initState();
    }

    // Single-threaded executor for post-processing of read blocks
    private final ExecutorService postProcExecutor = Executors.newSingleThreadExecutor(r -> {
        // A single thread means chunks are post-processed and offered to the queue in the order
        // writeData submits them.
        Thread t = new Thread(r, "PostProcThread");
        t.setPriority(Thread.MAX_PRIORITY - 1);
        return t;
    });

    /**
     * Per-session record holding three things: the generation the session began with, the previous
     * read thread to join before reading, and the latest post-processing future, which writeData
     * waits on before submitting the next job.
     */
    private static final class ReadTask {
        final long readGeneration;
        Thread readThreadRef;
        volatile Future pendingFuture;

        ReadTask(long readGeneration, Thread readThreadRef) {
            this.readGeneration = readGeneration;
            this.readThreadRef = readThreadRef;
        }
    }
    // Runnables deferred until the A/V sync gate opens
    private final Object pendingLock = new Object();
    /**
     * False until the current session's gate flushes; it is reset every time a session is
     * cancelled.
     */
    private boolean runnablesFlushed = false;
    private final List<Runnable> pendingRunnables = new ArrayList<>();

    /**
     * Generation of the AV-sync gate, separate from generation; interruptReadThread advances it on
     * every start, seek and stop.
     */
    private final AtomicLong seekGeneration = new AtomicLong(0);

    /**
     * Queues r until the current session's gate flushes, then runs later ones at once on the
     * caller's thread, outside pendingLock. startPlayback and stop discard queued runnables, while
     * a seek keeps them for the next gate.
     */
    public void runWhenReady(Runnable r) {
        synchronized (pendingLock) {
            if (!runnablesFlushed) {
                pendingRunnables.add(r);
                return;
            }
        }
        r.run();
    }
    /**
     * Called from readLoop just before source.finish, so each read session starts with zeroed
     * static Settings fields and a reset AudioSession singleton; every other user of those statics
     * sees the reset too.
     */
    private void resetNativeState() {
        // Reset the renderer's global state before a new read session
        Settings.mode = 0;
        Settings.timestamp = 0L;
        AudioSession.getInstance().reset();
    }

    /**
     * Blocks until the job finishes, retrying get after interrupts and restoring the interrupt
     * flag at the end. A failed job is logged, not rethrown, and null returns at once.
     */
    private static void waitFor(Future future) {
        if (future == null) {
            return;
        }
        boolean interrupted = false;
        while (true) {
            try {
                future.get();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            } catch (ExecutionException e) {
                SpatialLog.error(TAG, " Playback post-processing failed", e.getCause());
                break;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Waits until thread is dead, deferring interrupts until then and re-setting the flag
     * afterwards. Null, or the calling thread itself, is skipped so a thread never joins itself.
     */
    private static void joinThread(Thread thread) {
        boolean current = Thread.currentThread() == thread;
        boolean interrupted = false;
        if (thread != null && !current) {
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Installs fresh position and binaural listeners that capture the generation current at
     * install time. Once generation moves on, the position callbacks return without acting, which
     * is why startReadThread calls this again after bumping it.
     */
    private void setupListeners() {

        final long generationAtStart = generation;

        audioTrackPlayer.setPositionListener(new AudioTrack.OnPlaybackPositionUpdateListener() {

            @Override
            public void onMarkerReached(AudioTrack audioTrack) {
                synchronized (lock) {
                    if (generationAtStart != generation) {
                        return;
                    }
                    SpatialLog.debug(TAG, " onMarkerReached");
                    // A marker is forwarded only once the reported position has reached the
                    // duration.
                    if (getCurrentPosition() >= getDuration()) {
                        if (positionListener != null) {
                            positionListener.onMarkerReached(audioTrack);
                        }
                    }
                }
            }

            // Runs under lock on the notification thread while PLAYING and detects the end in two
            // stages. Within 5 of the duration it finishes at once; within 60 it hands off to
            // delayed check-over polls on the write handler.
            private void checkPosition(AudioTrack audioTrack) {
                long currentPosition = getCurrentPosition();
                SpatialLog.debug(TAG, " onPeriodicNotification " + state +
                        " audiotrack :" + audioTrack.getPlayState() +
                        " position:" + currentPosition + " total:" + getDuration());
                if (state == PlayerState.PLAYING) {

                    // The tick is compared before the increment below, so the estimate comes on
                    // the eleventh callback. Played frames converted to milliseconds are
                    // subtracted from wall time; for example, 10,000 ms wall time with 10 ms of
                    // frames played gives 9,990.
                    if(periodicTicks == 10) {
                        AudioTimestamp at = getTimestamp();
                        if (at != null) {
                            completedPosition = System.currentTimeMillis() - at.framePosition / AndroidRecorder.FRAMES_PER_MILLISECOND;

                        }
                    }

                    periodicTicks++;
                    // Within 5 of the end counts as finished: the listener and play-over callbacks
                    // fire, then stop releases the track.
                    if (currentPosition + 5 >= getDuration()) {
                        if (positionListener != null) {
                            positionListener.onPeriodicNotification(audioTrack);
                        }
                        notifyPlayOver(getDuration());

                        SpatialLog.debug(TAG, " player player over currentPosition:" + currentPosition + " totalTime:" + source.getSize());
                        stop();

                    }else{
                        if(!playbackStarted){
                            // The first time the head passes half the track buffer, playback
                            // counts as started, and readLoop stops nudging the write handler
                            // itself.
                            if(audioTrackPlayer.getHeadPosition() > (audioTrackPlayer.getBufferSize() / 2)) {
                                playbackStarted = true;
                                SpatialLog.debug(TAG, " mPlayerState:" + playbackStarted);
                            }
                        }


                        SpatialLog.debug(TAG, " sendMessage " + Thread.currentThread().getName());

                        // Near the end, a check-over poll is scheduled 30 ms later with its retry
                        // count reset; the message carries the track and the current generation.
                        if (currentPosition >= getDuration() - 60) {
                            SpatialLog.debug(TAG, " MSG_PLAYPOSITION_CHECKOVER currentPosition:" + currentPosition + " state:" + state);
                            checkOverCount = 0;
                            Message msg = createMessage(WriteHandler.MSG_PLAYPOSITION_CHECKOVER, audioTrack);
                            writeHandler.sendMessageDelayed(msg, 30);
                        }
                    }
                }

            }

            @Override
            public void onPeriodicNotification(final AudioTrack audioTrack) {
                synchronized (lock) {
                    if (generationAtStart != generation) {
                        return;
                    }else {
                        // A null or uninitialised track is ignored, so checkPosition always has a
                        // usable track.
                        if (audioTrack == null) {
                            return;
                        }
                        if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                            return;
                        }
                        checkPosition(audioTrack);
                    }
                }
            }
        });


        // Every binaural readiness callback, whatever its value, reaches stop through onSyncDone.
        audioTrackPlayer.setBinauralListener(ready -> {

            onSyncDone(ready);
        });
    }
    /**
     * A negative head position returns the seek offset alone. Otherwise the head value times 8
     * goes through AudioMath.bytesToMs and is added to seekOffset, capped at getDuration.
     */
    public long getCurrentPosition()
    {

        int headPosition = audioTrackPlayer.getHeadPosition();

        if (headPosition < 0) {
            return seekOffset;
        }

        long cursor = seekOffset + AudioMath.bytesToMs(headPosition * 8);
        if (cursor > getDuration()) {
            cursor = getDuration();
        }
        return cursor;
    }
    public long getCompletedPosition(){
        return completedPosition;
    }
    public long getSeekOffset()
    {
        return seekOffset;
    }
    /**
     * With the override on, the larger value wins: size 9,000 with override 10,000 gives 10,000,
     * while size 12,000 still gives 12,000.
     */
    public long getDuration()
    {
        long size = source.getSize();

        if (useDurationOverride)
            return Math.max(size, durationOverride);

        return size;
    }

    private void initState()
    {
        state = PlayerState.UNINIT;
        bufferCursor = new FrameInfo();
        // This object count of 32 is also how far readPosition advances per read.
        bufferCursor.setObjectCount(32);
    }


    /**
     * Both callers hold lock. Bumping generation turns the previous session's chunks and messages
     * stale. The old read thread is handed to the new task so the new thread joins it before
     * touching the mixer, and listeners are reinstalled to match.
     */
    private void startReadThread() {
        final long readGeneration;
        final ReadTask task;
        writeIndex = 0;
        readGeneration = ++generation;
        task = new ReadTask(readGeneration, readThread);
        readTask = task;
        setupListeners();

        readThread = new PlaybackThread(() -> readLoop(task), "PlayerRead");
        readThread.state = PlaybackThread.ThreadState.RUNNING;
        readThread.setPriority(Thread.MAX_PRIORITY - 1);
        readThread.start();
    }

    /**
     * Advances seekGeneration and interrupts the AV-sync gate thread, which then exits without
     * flushing; the read thread itself is stopped by cancelPending.
     */
    private void interruptReadThread() {
        seekGeneration.incrementAndGet();
        if (syncThread != null) {
            syncThread.interrupt();
            syncThread = null;
        }
    }

    public boolean isAudioTrackPlaying(){
        return audioTrackPlayer.isPrepared() && audioTrackPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    private void onSyncDone(boolean synced) {
        stop();
    }

    /**
     * Body of each PlayerRead thread. It joins the previous read thread, gives up if a newer
     * session began meanwhile, picks binaural or stereo layout from the track, then reads block by
     * block. It stops at the end, on STOP, on an interrupt, or when a newer generation appears.
     */
    private void readLoop(ReadTask task) {
        Thread currentThread = Thread.currentThread();
        Thread previousThread = task.readThreadRef;
        task.readThreadRef = null;
        joinThread(previousThread);
        if (task.readGeneration != generation || currentThread.isInterrupted()) {
            return;
        }

        SpatialLog.debug("VideoEditor", " AsyncThread:"+(currentThread.getId()));
        ChannelLayout rendererMode = audioTrackPlayer.prefersBinaural()
                ? ChannelLayout.BINAURAL
                : ChannelLayout.STEREO;
        source.setChannelLayout(rendererMode);
        AmbisonicsConverter ambisonics = new AmbisonicsConverter(source.getChannelLayout());
        try {
            resetNativeState();
            source.finish(ambisonics);
            while (task.readGeneration == generation && !currentThread.isInterrupted()) {
                // Reaching the end breaks the loop only once the last post-processing job is done.
                // Until then the loop spins, because writeData returns at once past the end.
                if (readPosition.get() >= getDuration()) {
                    boolean pipelineIdle = task.pendingFuture == null || task.pendingFuture.isDone();
                    if (pipelineIdle) {

                        SpatialLog.debug("VideoEditor", " stopReadThread currentPosition:" + readPosition.get() + " totalTime:" + getDuration()+ " cacheRemaining:" + cacheQueue.size());
                        synchronized (lock) {
                            // Guarded so a replaced session schedules nothing. The handler also
                            // drops the message if generation changes later, or if seeking shows
                            // play-over was already reported.
                            if (task.readGeneration == generation) {
                                // Force play-over after 1.5 seconds
                                writeHandler.sendMessageDelayed(
                                        createMessage(WriteHandler.MSG_FORCE_PLAY_OVER, null),
                                        1500);
                            }
                        }
                        break;
                    }
                    // Reading is done but post-processing is still running; keep waiting
                }
                if (state == PlayerState.STOP) {
                    SpatialLog.debug("VideoEditor", " stop");
                    break;
                }

                // Blocks are read only in READY or PLAYING; in other states, such as INITING or
                // PAUSE, the loop spins without reading.
                if (state == PlayerState.READY || state == PlayerState.PLAYING) {
                    // Until playback counts as started, each pass asks for an immediate write
                    // while blocks are queued; scheduleWriteDelayed ignores the request if a write
                    // is already pending.
                    if (!playbackStarted && !prebuffering && cacheQueue.size() > 0) {
                        SpatialLog.debug("VideoEditor", " send init data message " + cacheQueue.size());
                        synchronized (lock) {
                            if (task.readGeneration == generation) {
                                scheduleWriteDelayed(0);
                            }
                        }
                    }

                    writeData(ambisonics, task);

                    synchronized (lock) {
                        // Only the current session advances writeIndex, so a replaced thread
                        // cannot disturb the reset count of the new one.
                        if (task.readGeneration == generation) {
                            writeIndex++;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            SpatialLog.debug(TAG, " Playback read interrupted");
        } catch (ExecutionException e) {
            SpatialLog.error(TAG, " Playback post-processing failed", e.getCause());
            synchronized (lock) {
                if (task.readGeneration == generation) {
                    stop();
                }
            }
        } finally {
            // However the loop ended, the last submitted job is awaited before the converter is
            // closed.
            waitFor(task.pendingFuture);
            ambisonics.close();
        }
    }

    /** Runs on the main thread after play-over and notifies the listener if the task is still current. */
    private void onReadDone(ReadTask task) {
        // Every startReadThread replaces readTask, so a play-over posted before a restart does not
        // reach the listener.
        synchronized (lock) {
            if (task == readTask && cacheListener != null)
                cacheListener.onRender();
        }
    }


    /**
     * Runs on the post-processing executor. It converts one read ticket to samples, copies them
     * into a pooled block tagged with the read index, and offers it to the bounded queue. Offers
     * retry every 5 ms outside lock so WriteHandler can drain meanwhile. An empty result is
     * skipped, and a block that never gets queued, because of a session change or interrupt, goes
     * back to the pool.
     */
    private void writeChunk(AudioMixer.ReadResult ticket, int index, ReadTask task, boolean isLastBlock) {
        float[] block = source.postProcess(ticket);
        if (block == null || block.length <= 0) {
            return;
        }
        PcmBlock slot = bufferPool.acquireBlock();
        boolean queued = false;
        try {
            slot.setChannels(index);
            // The pooled sample array is reused when its length matches and replaced otherwise.
            if (slot.getSamples() == null || slot.getSamples().length != block.length) {
                slot.setSamples(new float[block.length]);
            }
            System.arraycopy(block, 0, slot.getSamples(), 0, block.length);
            while(!Thread.currentThread().isInterrupted()) {
                synchronized (lock) {
                    if (task.readGeneration != generation) {
                        return;
                    }
                    if (cacheQueue.offer(slot)) {
                        queued = true;
                        break;
                    }
                }
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            SpatialLog.debug(TAG, " mCacheQueue exception " + e.getMessage());
            Thread.currentThread().interrupt();
        } finally {
            if (!queued) {
                bufferPool.releaseBlock(slot);
            }
            synchronized (lock) {
                if (queued && task.readGeneration == generation) {
                    // Playback starts at eight queued blocks, or earlier on the last block of a
                    // short source: a source fitting in three blocks starts on the third. The gate
                    // is timed from just before play().
                    if (prebuffering && (isLastBlock || cacheQueue.size() >= 8)) {
                        SpatialLog.debug(TAG, " prebuffer ready queue:" + cacheQueue.size() + " isLastBlock:" + isLastBlock);
                        long fadeStartNanos = System.nanoTime();
                        audioTrackPlayer.play();
                        prebuffering = false;
                        startAvSync(fadeStartNanos);
                    }
                    // Once prebuffering is over, each queued block asks for a write; an already
                    // pending write absorbs the request.
                    if (!prebuffering) {
                        scheduleWriteDelayed(0);
                    }
                }
            }
        }
    }

    /**
     * Reads one block at readPosition, then waits for the previous block's post-processing before
     * submitting this one. Reading block N+1 therefore overlaps post-processing of block N, with
     * at most one job in flight. The cursor and index are snapshotted under lock so a concurrent
     * seek cannot mix positions within one read.
     */
    private void writeData(AmbisonicsConverter ambisonics, ReadTask readTask) throws InterruptedException, ExecutionException {
        final boolean isLastBlock;
        final FrameInfo cursor;
        final int index;

        synchronized (lock) {
            if (readTask.readGeneration != generation) {
                return;
            }
            cursor = bufferCursor.clone();
            cursor.setTimestamp(readPosition.get());
            index = writeIndex;
        }

        if (cursor.getTimestamp() >= getDuration()) return;

        long st = System.currentTimeMillis();
        SpatialLog.debug(TAG, " write start index:" + writeIndex + " position:" + readPosition.get() + " mQueue :" + cacheQueue.size());

        // With duration 1,000, timestamp 970 and object count 32, the sum is 1,002, so this is the
        // last block.
        isLastBlock = cursor.getTimestamp() + cursor.getObjectCount() >= getDuration();

        final AudioMixer.ReadResult ticket = source.readTrack(cursor, ambisonics);
        try {
            // A session change or interrupt during the read abandons the ticket; the catch below
            // marks its sample blocks not busy before rethrowing.
            if (readTask.readGeneration != generation || Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("Playback read canceled");
            }

            if (readTask.pendingFuture != null) {
                readTask.pendingFuture.get();
            }

            readTask.pendingFuture = postProcExecutor.submit(() -> {
                writeChunk(ticket, index, readTask, isLastBlock);
            });


            SpatialLog.debug(TAG, " read data pipelined:" + (System.currentTimeMillis() - st));

            synchronized (lock) {
                // The advance is skipped if a seek or stop has already reset readPosition under a
                // newer generation.
                if (readTask.readGeneration == generation) {
                    readPosition.addAndGet(bufferCursor.getObjectCount());
                }
            }
            SpatialLog.debug(TAG, " read mCurrentReadPosition = " + readPosition + " index:" + writeIndex);
        } catch (InterruptedException | ExecutionException e) {
            if (ticket != null) {
                for (SampleBlock c : ticket.blocks) {
                    c.setBusy(false);
                }
            }
            throw e;
        }
    }


    /**
     * In PLAYING, a live RUNNING read thread means nothing to do, and a restart happens only if
     * the track is not playing or the read thread is marked STOP. PAUSE and READY always restart.
     * STOP and UNINIT restart from seekOffset, recreating a released track, unless seekOffset is
     * at or past the end. INITING does nothing.
     */
    public void playWhenReady(boolean play)
    {
        synchronized (lock) {
            SpatialLog.debug(TAG, "playWhenReady play "+play+" status:"+state+" " +
                    ""+getCurrentPosition());
            if (state == PlayerState.PLAYING) {
                if (readThread != null && readThread.isAlive()
                        && readThread.state == PlaybackThread.ThreadState.RUNNING) {
                    // Async pipeline is still alive; no need to restart.
                    return;
                }
                SpatialLog.debug(TAG, "playing but audiotrackplayer is not play");
                if(audioTrackPlayer.getPlayState() != AudioTrack.PLAYSTATE_PLAYING ||
                        (readThread != null && readThread.state == PlaybackThread.ThreadState.STOP)){
                    startPlayback();
                    return;
                }

            } else if (state == PlayerState.PAUSE || state == PlayerState.READY) {
                SpatialLog.debug(TAG, "play mPlayerState :" + playbackStarted);

                startPlayback();

            } else if (state == PlayerState.STOP || state == PlayerState.UNINIT) {
                SpatialLog.debug(TAG,"playerWhenReady");

                if (seekOffset < getDuration()) {
                    if(audioTrackPlayer != null && audioTrackPlayer.isReleased() ){
                        SpatialLog.debug(TAG," reInitPlayer");
                        audioTrackPlayer.recreate();
                    }


                    startPlayback();
                } else {
                    // At or past the end, play-over is reported, the player stops, and the
                    // listener gets a periodic callback with a null track.
                    SpatialLog.debug(TAG, " drag seekbar position stop");
                    notifyPlayOver(seekOffset);
                    stop();
                    if (positionListener != null) {
                        positionListener.onPeriodicNotification(null);
                    }
                }
            }
        }
    }

    private void setReadState(PlaybackThread.ThreadState threadState) {

        if(readThread != null) {
            if (readThread.state != threadState) {
                readThread.state = threadState;
            }
        }
    }

 
    /**
     * INITING is visible only between here and startPlayback setting PLAYING, while
     * startReadThread runs.
     */
    private void initAndRead()
    {

        this.state = PlayerState.INITING;

        startReadThread();
    }
    /**
     * Cancels pending work and passes queued blocks to processQueue. It then drops handler
     * messages, resets the per-session counters and discards deferred runnables before starting a
     * new read thread and setting PLAYING.
     */
    private void startPlayback() {
        synchronized (lock) {
            cancelPending();
            bufferPool.processQueue(cacheQueue);
            writeHandler.removeCallbacksAndMessages(null);
            writeScheduled = false;
            SpatialLog.debug(TAG, "play");
            periodicTicks = 0;
            completedPosition = 0;
            if (positionListener == null)
                positionListener = defaultListener;
            playbackStarted = false;
            // The track is started and, if it reports playing, paused and flushed at once. It
            // stays empty and paused until writeChunk's prebuffer check calls play() again.
            audioTrackPlayer.play();

            if (audioTrackPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrackPlayer.pause();
                audioTrackPlayer.flush();
            }
            prebuffering = true;
            synchronized (pendingLock) {
                runnablesFlushed = false;
                pendingRunnables.clear();
                interruptReadThread();
            }
            initAndRead();
            state = PlayerState.PLAYING;
        }
    }


    @Override
    public AudioTimestamp getTimestamp() {
        return audioTrackPlayer.getCurrentTimestamp();
    }
    /**
     * Marks seeking so a later forced play-over is skipped, and posts onReadDone to the main
     * thread with the task current now. It then calls the position listener's onMarkerReached with
     * a null track.
     */
    private void notifyPlayOver(long time) {
        seeking = true;
        // Capture the current task so the posted callback can detect stale invocations.
        final ReadTask task = readTask;
        MainHandler.getInstance().post(() -> onReadDone(task));
        if (positionListener != null)
            positionListener.onMarkerReached(null);
    }
    /**
     * Resets the mixer's engines every time, then restarts playback only from READY or PAUSE; from
     * any other state it does nothing more.
     */
    public void prepare(boolean play)
    {
        source.resetEngines();
        SpatialLog.debug("player", "prepare force "+play);
        if (state == PlayerState.READY)
        {

            startPlayback();
            return;

        }
        if(state == PlayerState.STOP || state == PlayerState.UNINIT)
        {

            return;
        }

        if(state == PlayerState.PAUSE)
        {

            startPlayback();
        }

    }
    
    /**
     * Clears positionListener before stopping so later callbacks find it null. After the executor
     * shuts down, a further read session's job submission is rejected, so release must be the last
     * call.
     */
    public void release()
    {
        positionListener = null;
        stop();
        if (audioEffects != null)
            audioEffects.clearEntries();
        postProcExecutor.shutdown();
        audioThread.quitSafely();
        notificationThread.quitSafely();
    }


    /**
     * Starts the AVSyncGate thread for the current seekGeneration. It polls the track every 2 ms,
     * for at most 300 ms after play start, until the timestamp shows at least a twentieth of a
     * second of frames (2,400 at 48,000 Hz). It then sleeps until frame zero's time plus 50 ms and
     * flushes the deferred runnables. Without a sample rate or usable timestamp it flushes at
     * once; a newer seekGeneration makes it exit without flushing.
     */
    private void startAvSync(final long playStartNanos) {
        // A seek increments seekGeneration, which makes this gate discard itself.
        final long avSyncGeneration = seekGeneration.get();

        syncThread = new Thread(() -> {
            if (Thread.currentThread().isInterrupted() || avSyncGeneration != seekGeneration.get()) {
                return;
            }

            int sampleRate = audioTrackPlayer.getSampleRate();
            long startNs = Long.MIN_VALUE;
            if (sampleRate > 0) {
                final long minSyncFrames = sampleRate / 20;
                final long maxWaitNs = 300_000_000L;
                final long outputBufferNs = 50_000_000L;
                AudioTimestamp ts = null;
                long framePosition = 0;
                // Wait up to 300 ms after play start for a usable timestamp
                while (System.nanoTime() - playStartNanos < maxWaitNs
                        && avSyncGeneration == seekGeneration.get()
                        && !Thread.currentThread().isInterrupted()) {
                    synchronized (lock) {
                        if (avSyncGeneration != seekGeneration.get()
                                || Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        ts = getTimestamp();
                    }
                    if (ts != null) {
                        framePosition = ts.framePosition;
                        if (framePosition >= minSyncFrames) {
                            break;
                        }
                    }
                    try {
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                if (ts != null && framePosition >= minSyncFrames) {
                    // With 2,400 frames at 48,000 Hz, framePosNs is 50,000,000, so startNs equals
                    // the timestamp's nanoTime: frame zero 50 ms earlier plus the 50 ms margin.
                    long framePosNs = framePosition * 1_000_000_000L / sampleRate;
                    startNs = ts.nanoTime - framePosNs + outputBufferNs;
                }
            }

            if (startNs != Long.MIN_VALUE) {
                long startTargetNs = startNs;

                long nowNs = System.nanoTime();
                while (startTargetNs - nowNs > 0
                        && avSyncGeneration == seekGeneration.get()
                        && !Thread.currentThread().isInterrupted()) {
                    long waitNanos = startTargetNs - nowNs;
                    try {
                        // Sleeps in millisecond and nanosecond parts and rereads the clock,
                        // looping until the target passes or the gate is superseded.
                        Thread.sleep(waitNanos / 1_000_000L, (int) (waitNanos % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    nowNs = System.nanoTime();
                }
            }

            if (!Thread.currentThread().isInterrupted()) {
                flushPending(avSyncGeneration);
            }
        }, "AVSyncGate");
        syncThread.start();
    }

    /**
     * Only the gate of the newest seekGeneration may flush. It marks runnables as flushed, so
     * runWhenReady runs later ones directly, and runs the copied list after releasing pendingLock.
     */
    private void flushPending(long flushGeneration) {
        final List<Runnable> toRun;
        synchronized (pendingLock) {
            // Skip if a newer generation started while the gate was waiting.
            if (flushGeneration != seekGeneration.get()) return;
            runnablesFlushed = true;
            toRun = new ArrayList<>(pendingRunnables);
            pendingRunnables.clear();
        }
        for (Runnable r : toRun) r.run();
    }
    /**
     * If the handler's looper has quit, sendMessageDelayed returns false, and the flag is cleared
     * so a later call can try again.
     */
    private void scheduleWriteDelayed(long delayMs) {
        synchronized (lock) {
            if (writeScheduled) {
                return;
            }
            writeScheduled = true;
            if (!writeHandler.sendMessageDelayed(createMessage(WriteHandler.MSG_WRITE_BUFFER, null), delayMs)) {
                writeScheduled = false;
                SpatialLog.error(TAG, " Unable to schedule playback write");
            }
        }
    }

    /**
     * handleMessage compares arg1 against the same int cast, so the check stays consistent even
     * once generation exceeds the int range.
     */
    private Message createMessage(int what, Object object) {
        Message msg = writeHandler.obtainMessage(what, object);
        msg.arg1 = (int) generation;
        return msg;
    }

    private void setWriteScheduled(boolean scheduled) {
        synchronized (lock) {
            writeScheduled = scheduled;
        }
    }

    /**
     * Cancels the session and moves seekOffset and readPosition to position, dropping queued
     * blocks and messages. When STOP or UNINIT, it only stores the offset and reports play-over
     * for a positive position at or past the end. Otherwise the track is paused and flushed.
     * Within range, reading restarts in prebuffering mode only if the player was PLAYING, so any
     * other state keeps the offset for the next startPlayback; past the end, play-over is reported
     * and the player stops.
     */
    public void seek(long position)
    {
        synchronized (lock) {
            boolean playing = (this.state == PlayerState.PLAYING);
            cancelPending();

            this.seekOffset = position;
            readPosition.set(position);
            bufferPool.processQueue(cacheQueue);
            setWriteScheduled(false);
            this.prebuffering = false;

            writeHandler.removeCallbacksAndMessages(null);

            if (this.state == PlayerState.UNINIT || this.state == PlayerState.STOP) {
                if (position > 0 && position >= getDuration()) {
                    notifyPlayOver(position);
                }
                return;
            }

            audioTrackPlayer.pause();
            audioTrackPlayer.flush();

            if (position < getDuration()) {
                if (playing) {
                    prebuffering = true;
                    startReadThread();
                }
            } else {
                notifyPlayOver(position);
                stop();
            }
        }
    }
    
    /**
     * Receives onRender through onReadDone on the main thread when play-over is reported for the
     * current task.
     */
    public void setListener(AudioRenderer.RenderListener rendererListener)
    {
        cacheListener = rendererListener;
    }
    
    /**
     * The override can only lengthen the duration, because getDuration takes the larger of it and
     * the mixer's size.
     */
    public void setDurationOverride(boolean override, int length)
    {
        useDurationOverride = override;
        durationOverride = length;
    }
    
    /**
     * Clears the session's queue, messages, read position, seekOffset and deferred runnables, and
     * leaves state at STOP from any state. Only an active player (not UNINIT, INITING or already
     * STOP) marks its read thread STOP and touches the track.
     */
    public void stop() {
        synchronized (lock) {
            SpatialLog.debug(TAG, " stop");
            cancelPending();

            writeHandler.removeCallbacksAndMessages(null);
            seeking = false;
            readPosition.set(0);
            bufferPool.processQueue(cacheQueue);
            setWriteScheduled(false);
            this.prebuffering = false;
            synchronized (pendingLock) {
                runnablesFlushed = false;
                pendingRunnables.clear();
                interruptReadThread();
            }

            SpatialLog.debug("player", "stop thread:" + Thread.currentThread().getName());

            if (state != PlayerState.UNINIT && state != PlayerState.INITING && state != PlayerState.STOP) {
                state = PlayerState.STOP;
                setReadState(PlaybackThread.ThreadState.STOP);

                // The track is stopped when it is currently playing, and released whenever it
                // is prepared. playWhenReady recreates it when isReleased reports true.
                if (audioTrackPlayer != null && audioTrackPlayer.isPrepared()) {
                    if (audioTrackPlayer.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        audioTrackPlayer.stop();
                    }
                    audioTrackPlayer.release();
                }
            } else {
                state = PlayerState.STOP;
            }
            seekOffset = 0;
            playbackStarted = false;
        }
    }

    /**
     * Bumps generation, which turns every thread, in-flight chunk, message and listener of the
     * session stale. It then resets the gate and marks and interrupts the read thread without
     * waiting; the next read thread joins it instead. Deferred runnables are kept.
     */
    private void cancelPending() {
        generation++;
        synchronized (pendingLock) {
            runnablesFlushed = false;
            interruptReadThread();
        }
        if(readThread != null) {
            readThread.state = PlaybackThread.ThreadState.STOP;
            readThread.interrupt();
        }
    }
    /**
     * Runs on AudioTrackThread and makes the class's only write calls into the track. It holds the
     * player weakly, so messages for a collected player are ignored, and it reaches player fields
     * through small accessors.
     */
    private static class WriteHandler extends Handler
    {
        private static final int MSG_WRITE_BUFFER = 1;
        private static final int MSG_PLAYPOSITION_CHECKOVER = 2;
        private static final int MSG_FORCE_PLAY_OVER = 3;

        private long lastWriteTime=0;
        private WeakReference ownerRef;
        public WriteHandler(AudioPlayer player, Looper looper)
        {
            super(looper);
            ownerRef = new WeakReference(player);

        }

        /**
         * Writes the head block from its saved offset without blocking. A partial write, such as
         * 1,024 of 4,096 samples, saves the new offset, keeps the block at the head and asks for a
         * retry after 5 ms. A full write or an error result removes the block and returns it to
         * the pool. A block without samples stops the player.
         */
        private long writeBuffer()
        {
            AudioPlayer player = (AudioPlayer) ownerRef.get();

            if(player != null) {
                synchronized (getLock(player)) {
                    PcmBlock chunk = (PcmBlock) getCacheQueue(player).peek();
                    if (chunk != null) {
                        boolean retain = false;
                        try {
                            float[] bytes = chunk.getSamples();
                            if(bytes != null) {
                                SpatialLog.debug(getTag(), " audiotrack write:" + chunk.getChannels() + "header:" + getAudioTrack(player).getHeadPosition());
                                int position = chunk.getFrames();
                                int remaining = bytes.length - position;
                                int result = getAudioTrack(player).write(bytes, position, remaining, AudioTrack.WRITE_NON_BLOCKING);
                                if (result < 0){
                                    SpatialLog.error(getTag(), " AudioTrack write failed: " + result);
                                } else {
                                    position += result;
                                    if (position < bytes.length) {
                                        chunk.setFrames(position);
                                        retain = true;
                                    }
                                }
                                SpatialLog.debug(getTag(), "read mQueue.size runtime:" + (System.currentTimeMillis() - lastWriteTime) + " bytes length:" + bytes.length + " result "+ result);
                                return retain ? 5 : 0;
                            }else{
                                SpatialLog.error(getTag(), " bytes is null audiotrack stop");
                                player.stop();
                                return 0;
                            }
                        } finally {
                            if (!retain) {
                                getCacheQueue(player).poll();
                                getBufferPool(player).releaseBlock(chunk);
                            }
                        }
                    } else {
                        SpatialLog.debug(getTag(), " is not data");
                    }
                }
            }
            
            return 0;
        }

        @Override
        public void handleMessage(Message msg)
        {

            AudioPlayer player = (AudioPlayer) ownerRef.get();

            if(player != null) {
                synchronized (getLock(player)) {
                    // Messages from an older session are dropped here.
                    if (msg.arg1 != (int) getGeneration(player)) {
                        return;
                    }
                    SpatialLog.debug(getTag(), " sendMessage handle " + Thread.currentThread().getName() + " cache size:" + getCacheQueue((AudioPlayer) ownerRef.get()).size());

                    if (getState(player) == PlayerState.PLAYING) {
                        switch (msg.what) {
                            case MSG_WRITE_BUFFER: {
                                // If writing stopped the player, generation has changed and
                                // nothing is rescheduled. Otherwise the flag is cleared and the
                                // next write is posted while blocks remain and prebuffering is
                                // off.
                                long generationAtStart = getGeneration(player);
                                long nextDelay = 0;
                                try{
                                    nextDelay = writeBuffer();
                                } finally {
                                    if (generationAtStart == getGeneration(player)) {
                                        setWriteScheduled(player, false);
                                        if (!getCacheQueue(player).isEmpty() && !isPrebuffering(player)) {
                                            scheduleWrite(player, nextDelay);
                                        }
                                    }
                                }
                                break;
                            }
                            case MSG_PLAYPOSITION_CHECKOVER:
                            {
                                // Re-polls every 30 ms and finishes within 5 of the end. After 11
                                // resends, with the count running 0 through 10, it finishes anyway
                                // if still within 60 of the end.
                                long st = getCurrentPosition((AudioPlayer) ownerRef.get());
                                if (getState((AudioPlayer)ownerRef.get()) == PlayerState.PLAYING) {

                                    if (st + 5 >= ((AudioPlayer)ownerRef.get()).getDuration()) {
                                        if (getPositionListener((AudioPlayer)ownerRef.get()) != null) {
                                            getPositionListener((AudioPlayer)ownerRef.get()).onPeriodicNotification((AudioTrack) msg.obj);
                                        }
                                        finishAt((AudioPlayer)ownerRef.get(), ((AudioPlayer)ownerRef.get()).getDuration());
                                        SpatialLog.debug(getTag(), " player player over currentPosition:" + st + " totalTime:" + getSource((AudioPlayer)ownerRef.get()).getSize());
                                        ((AudioPlayer)ownerRef.get()).stop();
                                        return;
                                    }
                                    SpatialLog.debug(getTag(), " currentPosition:" + st + getLastPlayPosition((AudioPlayer)ownerRef.get()));
                                    if (getCheckOverCount((AudioPlayer)ownerRef.get()) <= 10) {
                                        setCheckOverCount((AudioPlayer)ownerRef.get(), getCheckOverCount((AudioPlayer)ownerRef.get()) + 1);
                                        Message msg2 = createMessage(player, MSG_PLAYPOSITION_CHECKOVER, msg.obj);
                                        getWriteHandler((AudioPlayer)ownerRef.get()).sendMessageDelayed(msg2, 30);
                                    }
                                    else if (st >= ((AudioPlayer)ownerRef.get()).getDuration() - 60) {
                                        finishAt((AudioPlayer)ownerRef.get(), ((AudioPlayer)ownerRef.get()).getDuration());
                                        SpatialLog.debug(getTag(), " player player over currentPosition:" + st + " totalTime:" + getSource((AudioPlayer) ownerRef.get()).getSize());
                                        ((AudioPlayer)ownerRef.get()).stop();
                                    }
                                    setLastPlayPosition((AudioPlayer)ownerRef.get(), ((AudioPlayer)ownerRef.get()).getDuration());
                                }
                                break;
                            }


                            // Sent by readLoop 1.5 s after the final job completes; it finishes
                            // the session only while PLAYING and only if play-over was not already
                            // reported.
                            case MSG_FORCE_PLAY_OVER: {
                                // Force play-over unless it has already been notified.
                                if (!isSeeking((AudioPlayer)ownerRef.get())) {
                                    if (getState((AudioPlayer)ownerRef.get()) == PlayerState.PLAYING) {
                                        long st = ((AudioPlayer)ownerRef.get()).getCurrentPosition();
                                        SpatialLog.debug(getTag(), " MSG_FORCE_PLAY_OVER: forcing playOver position:" + st + " total:" + ((AudioPlayer)ownerRef.get()).getDuration());
                                        finishAt((AudioPlayer)ownerRef.get(), ((AudioPlayer)ownerRef.get()).getDuration());
                                        ((AudioPlayer)ownerRef.get()).stop();
                                    }
                                }
                                break;
                            }
                        }
                    } else {
                        // Not playing: clear the flag so a later write can be scheduled again.
                        if (msg.what == MSG_WRITE_BUFFER) {
                            setWriteScheduled(player, false);
                        }
                        return;
                    }
                    // lastWriteTime only feeds the interval figure in the write log.
                    lastWriteTime = System.currentTimeMillis();
                }
            }
        }

        private long getLastPlayPosition(AudioPlayer audioPlayer) {
            return audioPlayer.lastPlayPosition;
        }

        private Message createMessage(AudioPlayer player, int msgPlayposition, Object o) {
            return player.createMessage(msgPlayposition, o);
        }

        private void setCheckOverCount(AudioPlayer audioPlayer, int checkOverCount) {
            audioPlayer.checkOverCount = checkOverCount;
        }

        private int getCheckOverCount(AudioPlayer audioPlayer) {
            return audioPlayer.checkOverCount;
        }

        private void setLastPlayPosition(AudioPlayer audioPlayer, long duration) {
            audioPlayer.lastPlayPosition = duration;
        }

        private AudioTrack.OnPlaybackPositionUpdateListener getPositionListener(AudioPlayer audioPlayer) {
            return audioPlayer.positionListener;
        }

        private AudioMixer getSource(AudioPlayer player) {
            return player.source;
        }

        private void finishAt(AudioPlayer audioPlayer, long duration) {
            audioPlayer.notifyPlayOver(duration);
        }

        private boolean isSeeking(AudioPlayer audioPlayer) {
            return audioPlayer.seeking;
        }

        private long getGeneration(AudioPlayer audioPlayer) {
            return audioPlayer.generation;
        }

        private WriteHandler getWriteHandler(AudioPlayer player) {
            return player.writeHandler;
        }

        private AudioTrackPlayer getAudioTrack(AudioPlayer player) {
            return player.audioTrackPlayer;
        }

        private LinkedBlockingQueue getCacheQueue(AudioPlayer player) {
            return player.cacheQueue;
        }

        private BlockPool getBufferPool(AudioPlayer audioPlayer) {
            return audioPlayer.bufferPool;
        }

        private long getCurrentPosition(AudioPlayer audioPlayer) {
            return audioPlayer.getCurrentPosition();
        }

        private PlayerState getState(AudioPlayer audioPlayer) {
            return audioPlayer.state;
        }

        private Object getLock(AudioPlayer audioPlayer) {
            return audioPlayer.lock;
        }

        private String getTag() {
            return TAG;
        }

        private boolean isPrebuffering(AudioPlayer audioPlayer) {
            return audioPlayer.prebuffering;
        }

        private void setWriteScheduled(AudioPlayer audioPlayer, boolean writeScheduled) {
            audioPlayer.setWriteScheduled(writeScheduled);
        }

        private void scheduleWrite(AudioPlayer audioPlayer, long delayMillis) {
            audioPlayer.scheduleWriteDelayed(delayMillis);
        }
    }
}

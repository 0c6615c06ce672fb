/*
 * Process-wide pools of reusable CacheRunnable tasks and SampleBlock buffers, plus a cached thread
 * pool that runs the tasks. Both pools take the first non-busy entry under the instance lock and
 * grow by one when none is free, and nothing here removes entries. Buffers are freed only all
 * together, through releaseAllBuffers.
 */
package app.audio3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ThreadManager {
    public static final ThreadManager INSTANCE = new ThreadManager();
    public ExecutorService executor = Executors.newCachedThreadPool();
    public volatile List<CacheRunnable> tasks = new ArrayList<>();
    public volatile List<SampleBlock> buffers = new ArrayList<>();

    public static ThreadManager getInstance() {
        return INSTANCE;
    }

    /**
     * Sets busy again outside the lock before submitting; tasks from obtainTask are already marked
     * busy.
     */
    public void execute(CacheRunnable task) {
        task.busy = true;
        executor.execute(task);
    }

    public synchronized CacheRunnable obtainTask(DataSource iSource, BufferListener iBufferListener, FrameInfo latencyInfo, int i, AmbisonicsConverter iBandPass) {
        CacheRunnable task = null;
        Iterator iterator = tasks.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            CacheRunnable next = (CacheRunnable) iterator.next();
            if (!next.busy) {
                task = next;
                break;
            }
        }
        if (task == null) {
            task = new CacheRunnable();
            tasks.add(task);
        }
        // The task is marked busy under the pool lock, so a second call before execute cannot return
        // the same instance.
        task.busy = true;
        task.configure(iSource, iBufferListener, latencyInfo, i, iBandPass);
        return task;
    }

    /**
     * Copies the samples into the buffer, so the caller may reuse pcmBlock afterwards; an existing
     * array of the same length is reused, and any other length is reallocated.
     */
    public synchronized SampleBlock obtainBuffer(float[] pcmBlock, int channelCount, boolean singleChannel) {
        SampleBlock buffer = null;
        Iterator iterator = buffers.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            SampleBlock next = (SampleBlock) iterator.next();
            if (!next.isBusy()) {
                buffer = next;
                break;
            }
        }
        if (buffer == null) {
            buffer = new SampleBlock();
            buffers.add(buffer);
        }

        buffer.copySamples(pcmBlock);
        buffer.setCount(channelCount);
        buffer.setBusy(true);
        buffer.setCompact(singleChannel);
        return buffer;
    }

    /**
     * Marks every buffer free at once, so later obtainBuffer calls reuse them in list order.
     */
    public synchronized void releaseAllBuffers() {
        Iterator it = buffers.iterator();
        while (it.hasNext()) {
            ((SampleBlock) it.next()).setBusy(false);
        }
    }

    public interface BufferListener {
        void onBuffer(float[] pcmData, int limit, boolean returnBuffer);
    }
}

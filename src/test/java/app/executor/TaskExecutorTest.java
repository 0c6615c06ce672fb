/*
 * Checks TaskExecutor with Step tasks that block on a shared latch, log their name with the
 * running thread's name, and record any cancel call. The first test queues two tasks behind the
 * latch and releases it. The logged thread names show both tasks ran on one thread in submission
 * order, and finished tasks stay counted until removeTask drops them. The second test frees the
 * latch from another thread 200 ms into shutdown, and expects shutdown to cancel the tracked task,
 * wait for it to log, clear the count and refuse later submits.
 */
package app.executor;

import errors.TaskTerminatedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    /** Records its run; cancel() marks it. */
    static final class Step implements CancellableTask {
        final String name;
        final List<String> log;
        final CountDownLatch release;
        final AtomicBoolean cancelled = new AtomicBoolean();

        Step(String name, List<String> log, CountDownLatch release) {
            this.name = name;
            this.log = log;
            this.release = release;
        }

        @Override
        public Object call() throws Exception {
            // The 10-second timeout keeps a test that never counts down from hanging; the result
            // is ignored, so the task logs either way.
            release.await(10, TimeUnit.SECONDS);
            log.add(name + "@" + Thread.currentThread().getName());
            return name;
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // Cancel only records the call and does not stop call(), so the test can see the
            // executor asked for cancellation while the task still runs to the end.
            cancelled.set(true);
            return true;
        }
    }

    @Test
    public void runsTasksInOrderOnOneThreadAndTracksThemUntilRemoved() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        Step a = new Step("a", log, release);
        Future first = executor.submit(a);
        Future second = executor.submit(new Step("b", log, release));
        // Both tasks are tracked while the first is still blocked on the latch.
        assertEquals(2, executor.pendingCount());
        release.countDown();
        assertEquals("a", first.get(10, TimeUnit.SECONDS));
        assertEquals("b", second.get(10, TimeUnit.SECONDS));
        assertEquals(2, log.size());
        assertTrue(log.get(0).startsWith("a@"));
        // substring(2) drops the "a@" or "b@" prefix, leaving the thread names, which must be
        // equal.
        assertEquals(log.get(0).substring(2), log.get(1).substring(2));
        executor.removeTask(a);
        // Removing the finished task lowers the count from 2 to 1; completion alone did not remove
        // it.
        assertEquals(1, executor.pendingCount());
        executor.shutdown();
    }

    @Test
    public void shutdownCancelsTrackedTasksAndRefusesNewOnes() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        List<String> log = new CopyOnWriteArrayList<>();
        CountDownLatch release = new CountDownLatch(1);
        Step running = new Step("running", log, release);
        executor.submit(running);
        Thread releaser = new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            release.countDown();
        });
        releaser.start();
        // The task is still blocked here, so shutdown meets a running task that only ends when the
        // releaser counts down.
        executor.shutdown();
        assertTrue(running.cancelled.get());
        assertEquals(0, executor.pendingCount());
        // The single log entry shows shutdown returned only after the running task finished.
        assertEquals(1, log.size());
        assertThrows(TaskTerminatedException.class, () -> executor.submit(new Step("late", log, release)));
    }
}

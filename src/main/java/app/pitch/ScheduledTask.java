/*
 * Runs an action repeatedly on a Handler's thread at fixed-rate times on the uptime clock.
 * schedule converts the delay and period to milliseconds, wraps them in a PeriodicRunnable and
 * starts it. Each run performs the action and then reposts itself for the next slot. This
 * continues until cancel clears the started flag and removes the pending post.
 */
package app.pitch;

import android.os.Handler;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ScheduledTask {
    public final PeriodicRunnable task;

    public static class PeriodicRunnable implements Runnable {
        public final Runnable action;
        public final Handler handler;
        /**
         * Absolute uptimeMillis of the next planned run. It advances only by whole periods, so
         * runs stay on the grid set by start.
         */
        public long nextTime;
        public final long periodMs;
        public final AtomicBoolean started = new AtomicBoolean(false);

        public PeriodicRunnable(Handler handler, Runnable action, long periodMs) {
            this.handler = handler;
            this.action = action;
            this.periodMs = periodMs;
        }

        /**
         * Calling start twice without cancel throws, but after cancel the same runnable may be
         * started again.
         */
        public void start(long delayMs) {
            if (!this.started.compareAndSet(false, true)) {
                throw new IllegalStateException("Already started");
            }
            long uptimeMillis = SystemClock.uptimeMillis() + delayMs;
            this.nextTime = uptimeMillis;
            this.handler.postAtTime(this, uptimeMillis);
        }

        public void cancel() {
            if (!this.started.compareAndSet(true, false)) {
                return;
            }
            this.handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // A run already taken off the queue when cancel happened sees started as false and
            // does nothing.
            if (this.started.get()) {
                this.action.run();
                // Checked again because the action itself may have called cancel.
                if (this.started.get()) {
                    long now = SystemClock.uptimeMillis();
                    // Skips missed slots. With nextTime 1000, period 100 and now 1350, the loop
                    // stops at 1400, so late runs are not replayed in a burst.
                    do {
                        this.nextTime += this.periodMs;
                    } while (this.nextTime <= now);
                    this.handler.postAtTime(this, this.nextTime);
                }
            }
        }
    }

    public ScheduledTask(PeriodicRunnable periodicRunnable) {
        this.task = periodicRunnable;
    }

    /**
     * Starts the task at once, and the returned ScheduledTask only offers cancel.
     */
    public static ScheduledTask schedule(Handler handler, Runnable action, long delay, long period, TimeUnit timeUnit) {
        PeriodicRunnable runnable = new PeriodicRunnable(handler, action, timeUnit.toMillis(period));
        ScheduledTask scheduledTask = new ScheduledTask(runnable);
        runnable.start(timeUnit.toMillis(delay));
        return scheduledTask;
    }

    public void cancel() {
        this.task.cancel();
    }
}

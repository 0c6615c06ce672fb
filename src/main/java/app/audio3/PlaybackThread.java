/*
 * A named Thread with a volatile run state that other threads can read and set.
 */
package app.audio3;

public class PlaybackThread extends Thread {
    public volatile ThreadState state;

    public PlaybackThread(Runnable runnable, String name) {
        super(runnable, name);
    }

    public enum ThreadState {RUNNING, STOP}
}

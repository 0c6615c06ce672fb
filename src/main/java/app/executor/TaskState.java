/*
 * Names a task's lifecycle stages, and all() returns a fresh array of the four.
 */
package app.executor;

public enum TaskState {

    READY,
    QUEUED,
    RUNNING,
    DONE;

    private TaskState() {
    }

    public static TaskState[] all() {
        return new TaskState[]{READY, QUEUED, RUNNING, DONE};
    }
}

package app.loader;

/** Provides list of states for a task. */
public enum TaskState {
  /** The task is ready to be run. */
  READY,
  /** The task was enqueued to run. */
  QUEUED,
  /** The task is currently running. */
  RUNNING,
  /** The task has been cancelled. */
  CANCELLED,
  /** The task is finished. */
  DONE
}

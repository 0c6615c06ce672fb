package loaderapi;

/** Makes the tasks of one resource. */
public interface LoaderTaskFactory {
    LoaderTask createTask(TaskType taskType);
}

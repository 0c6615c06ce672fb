package loaderapi;

/** What a task fetches: the resource's file, or only its metadata. */
public enum TaskType {
    DOWNLOAD_DATA,
    DOWNLOAD_METADATA
}

package api;

/** Told how many bytes of a transfer are done, of how many. */
public interface ProgressListener {
    void onProgress(long downloaded, long total);
}

/*
 * Holds the collaborators of one file download. download() streams the response body into the
 * item's file while hashing it, and caches the hex SHA-256 in downloadedHash. computeHash returns
 * that cached value, or else hashes the file already on disk, so calling download() first spares a
 * second read. isComplete only checks that the file exists.
 */
package app.loader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import api.ProgressListener;
import encoding.HexEncoder;
import errors.DataStreamException;
import errors.DownloadException;
import errors.TaskCancelledException;
import impl.DownloadItem;
import impl.ResourceMetadata;
import impl.TempStorage;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the file the metadata names into its temporary file, past the HTTP cache. A temp file
 * left by an earlier attempt counts as complete: the caller's hash check decides if it is whole.
 */
public class DownloadSession {

    public final DataLoader dataLoader;
    public final StateTracker stateTracker;
    public final ResourceMetadata metadata;
    public final StreamUtils fileStore;
    public final TempStorage storage;
    public final DownloadItem item;
    /** The SHA-256 (hex) of what download() wrote, taken while writing it; null before. */
    public String downloadedHash;

    public DownloadSession(DataLoader dataLoader, StateTracker stateTracker, ResourceMetadata metadata,
                           StreamUtils fileStore, TempStorage storage, DownloadItem item) {
        this.dataLoader = dataLoader;
        this.stateTracker = stateTracker;
        this.metadata = metadata;
        this.fileStore = fileStore;
        this.storage = storage;
        this.item = item;
    }

    /**
     * True for any regular file, including an empty or partly written one.
     */
    public boolean isComplete() {
        return item.getFile().isFile();
    }

    /** SHA-256 of the temp file as hex, or null when there is none. */
    public String computeHash() {
        // Once download() has succeeded, the file is not read again.
        if (downloadedHash != null) {
            return downloadedHash;
        }
        FileInputStream input = null;
        try {
            MessageDigest digest = sha256();
            input = fileStore.openInput(item.getFile());
            fileStore.digest(digest, input);
            return HexEncoder.encode(digest.digest());
        } catch (FileNotFoundException e) {
            return null;
        } finally {
            fileStore.closeQuietly(input);
        }
    }

    public void download(ProgressListener progress) {
        File file = item.getFile();
        FileOutputStream output = null;
        // Try-with-resources closes the response on every path, before the finally block below
        // runs.
        try (Response response = dataLoader.loadWithoutClient(metadata.getFileUrl(), null, null)) {
            if (!response.isSuccessful()) {
                throw new DownloadException("File request failed with HTTP " + response.code() + ".");
            }
            ResponseBody body = response.body();
            output = fileStore.openOutput(file, false);
            MessageDigest digest = sha256();
            // Hashing during the copy avoids reading the bytes back. With OkHttp, contentLength is
            // -1 when the server sends no length.
            fileStore.copyAndDigest(digest, body.byteStream(), output, 0, body.contentLength(), progress);
            // Set only after a complete copy; a failed download leaves the field as it was.
            downloadedHash = HexEncoder.encode(digest.digest());
        } catch (IOException | DataStreamException e) {
            // A read that fails because cancel() stopped the request is reported as a cancel
            // rather than as a download failure.
            if (stateTracker.currentState() == TaskState.CANCELLED) {
                throw new TaskCancelledException("Task got cancelled.");
            }
            // A DataStreamException passes through unchanged; an IOException is wrapped.
            throw e instanceof DataStreamException ? (DataStreamException) e
                    : new DownloadException("File request failed. Check getCause() for details.", e);
        } finally {
            fileStore.closeQuietly(output);
        }
    }

    /**
     * Java requires every platform to provide SHA-256, so this catch is not expected to run.
     */
    public static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new DownloadException("Unexpected error. Check getCause() for details.", e);
        }
    }
}

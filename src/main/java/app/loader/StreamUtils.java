/*
 * Streams bytes from an input through a message digest and, optionally, into an output, reporting
 * progress as it goes. Between reads it polls a shared StateTracker and aborts when the state is
 * CANCELLED. IO and digest errors are logged and rethrown as DataStreamException. Callers open the
 * streams with the helper methods, and copyAndDigest closes neither stream, so closeQuietly is
 * left to the caller.
 */
package app.loader;

import api.ProgressListener;
import errors.DataStreamException;
import errors.TaskCancelledException;
import dataloader.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

public class StreamUtils {
  public static final String TAG = "j";

  public final StateTracker stateTracker;

  public StreamUtils(StateTracker stateTracker) {
    this.stateTracker = stateTracker;
  }

  public long digest(MessageDigest messageDigest, InputStream inputStream) {
    // The count starts from zero, and there is no output or listener, so the return value is the
    // number of bytes read.
    return copyAndDigest(messageDigest, inputStream, null, 0, 0, null);
  }

  /**
   * downloaded is the starting count, so resuming at 1000 and reading 500 more bytes returns 1500.
   */
  public long copyAndDigest(
      MessageDigest messageDigest,
      InputStream inputStream,
      OutputStream outputStream,
      long downloaded,
      long totalSizeBytes,
      ProgressListener progressListener)
      throws DataStreamException {
    byte[] buffer = new byte[8192];
    int bytes;

    try {
      // A read may fill only part of the buffer, so each later step uses only the first bytes
      // entries.
      while ((bytes = inputStream.read(buffer)) != -1) {
        // Cancellation is checked after each read, so it is seen at most one buffer late, and the
        // bytes just read are neither digested nor written.
        TaskState taskState = stateTracker.currentState();
        if (taskState == TaskState.CANCELLED) {
          Logger.getInstance()
              .debug(TAG, "Task got cancelled while reading file/network stream.");
          throw new TaskCancelledException(
              "Task got cancelled.");
        }

        downloaded += bytes;

        if (progressListener != null) {
          long total = totalSizeBytes;
          // With an unknown total, total equals the running count, so the listener receives pairs
          // such as (8192, 8192) and this debug line is logged on every chunk.
          if (totalSizeBytes <= 0) {
            Logger.getInstance()
                .debug(
                    TAG,
                    "Total size of the download is unknown. Progress updates will always be 100%.");
            total = downloaded;
          }
          progressListener.onProgress(downloaded, total);
        }
        // The digest is updated before the write, so if the write throws, the digest already
        // includes that chunk.
        messageDigest.update(buffer, 0, bytes);
        if (outputStream != null) {
          outputStream.write(buffer, 0, bytes);
        }
      }
    } catch (IOException e) {
      Logger.getInstance().debug(TAG, "Error occurred while file/network stream IO.");
      Logger.getInstance()
          .warn(
              TAG, "Error occurred while file/network stream IO. Details: %s", e.toString());
      throw new DataStreamException(
          "Data stream IO error. Check getCause() for details.", e);
    } catch (IllegalArgumentException e) {
      Logger.getInstance().debug(TAG, "Error occurred while calculating message digest.");
      Logger.getInstance()
          .error(
              TAG,
              "Error occurred while calculating message digest: %s",
              e.toString());
      throw new DataStreamException(
          "Unexpected error. Check getCause() for details.", e);
    }

    return downloaded;
  }

  public FileInputStream openInput(File from) throws FileNotFoundException {
    return new FileInputStream(from);
  }

  public FileOutputStream openOutput(File path, boolean append) throws FileNotFoundException {
    return new FileOutputStream(path, append);
  }

  /**
   * A null argument is a no-op, and close failures are logged and swallowed so that cleanup code
   * can go on.
   */
  public void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException ignore) {
      Logger.getInstance()
          .warn(
              TAG,
              "Ignoring error while closing data stream. Details: %s",
              ignore.toString());
    }
  }
}

/*
 * Holds the outcome of a download: the local file, which may be null, and its metadata JSON, both
 * fixed at construction. getFileKey reads the whole file into memory and decodes it with
 * Encoding.CHARSET. Open and read failures become TimeoutException2 with the cause attached, and
 * the stream is always closed. toString renders both fields as indented JSON.
 */
package app.download;

import app.errors.TimeoutException2;
import dataloader.LocalResource;
import dataloader.Logger;
import loaderapi.Encoding;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the result of a download request
 */
public class DownloadResult implements LocalResource {
    public static final String TAG = "a";
    public final File file;
    public final JSONObject metadata;
    public DownloadResult(File file, JSONObject metadata) {
        this.file = file;
        this.metadata = metadata;
    }

    /**
     * Returns the downloaded file.
     */
    @Override
    public File getFile() {
        return file;
    }
    /** Reads the whole downloaded file into a string. */
    @Override
    public String getFileKey() {
        // A result without a file yields null plus a warning rather than an exception.
        if (file == null) {
            Logger.getInstance().warn(TAG, "No downloaded data.");
            return null;
        }

        // Read the file contents as text.
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The file is copied in 1024-byte chunks until read returns -1, so the whole content
            // is held in memory at once.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = in.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            // Decoding by charset name can throw UnsupportedEncodingException, which is an
            // IOException and is therefore handled by the second catch.
            return byteArrayOutputStream.toString(Encoding.CHARSET.name());
        } catch (FileNotFoundException e) {
            Logger.getInstance().warn(TAG, "Failed to open the downloaded file.");
            Logger.getInstance().debugf(TAG,"Failed to open the downloaded file: [%s], Error: %s",
                    file.getAbsolutePath(), e.toString());
            // FileNotFoundException must be caught before IOException because it is a subclass of
            // it; both cases end in TimeoutException2.
            throw new TimeoutException2("Failed to open the downloaded file. Check getCause() for details.", e);
        } catch (IOException e) {

            Logger.getInstance().warn(TAG, "Failed to read the downloaded file. ");
            Logger.getInstance().debugf(TAG,"Failed to read the downloaded file. [%s], Error: %s",
                    file.getAbsolutePath(), e.toString());
            throw new TimeoutException2("Failed to read the downloaded file. Check getCause() for details.", e);
        } finally {
            // Runs after the return value is built and also after a throw, so the stream is
            // released on every path.
            closeQuietly(in);
        }
    }

    /** Closes the stream and logs a failure to close it. */
    public final void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            // A close failure is only logged, so it never replaces the returned text or the
            // exception already in flight.
            Logger.getInstance().debugf(TAG, "Failed to close input stream. Details: %s", e.toString());
        }
    }

    @Override
    public String toString() {

        try {
            JSONObject obj = new JSONObject();
            // A null file is written as the string "null" instead of a JSON null.
            obj.put("downloaded_file_path", file != null ? file.getAbsolutePath() : "null");
            // With org.json, putting a null value removes the key, so null metadata leaves the
            // "metadata" field out.
            obj.put("metadata", metadata);
            // The JSON is pretty-printed with an indent of four spaces.
            return obj.toString(4);
        } catch (JSONException e) {
            Logger.getInstance().debugf(TAG, "Failed to make JSON string. Error: %s", e.toString());
            // Falls back to the default Object representation so that toString never throws.
            return super.toString();
        }
    }
}

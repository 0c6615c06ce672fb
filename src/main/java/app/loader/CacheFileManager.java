/*
 * Maps download URLs to cache file locations, checks cached files against a SHA-256 digest, and
 * installs freshly downloaded files into the download directory. A download task asks
 * getFileForUrl for the target file, hashes it with computeFileHash, compares the result with
 * hashesMatch, and after a verified download calls commitDownload to move the temp file in. Stream
 * work goes through the StreamUtils instance passed in by the task. Failures surface either as
 * DownloadException or, when hashing, as a null result that the caller treats as a cache miss.
 */
package app.loader;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import dataloader.Logger;
import encoding.HexEncoder;
import errors.DownloadException;
import utils.FileUtils;

/**
 * Class that handles file IO logic. It does the following:
 * - Boolean hashesMatch(expected, actual)
 * - File/dir rearrangement before and after downloads
 * - Compute file hash
 */
public class CacheFileManager {

    public static final String TAG = "c";

    /**
     * Supplies the open, digest and quiet-close operations; computeFileHash relies on digest
     * returning the number of bytes it read.
     */
    public final StreamUtils fileStore;

    public CacheFileManager(StreamUtils fileStore) {
        this.fileStore = fileStore;
    }

    public File getFileForUrl(File downloadDir, String fileUrlString) {
        URL fileUrl;
        try {
            fileUrl = new URL(fileUrlString);
        } catch (MalformedURLException ex) {
            Logger.getInstance().warn(TAG, "Download file url present in metadata list file is invalid.");
            Logger.getInstance().debug(TAG, "Download file url[%s] present in metadata list file is invalid. Details: %s", fileUrlString, ex);
            throw new DownloadException("Metadata has invalid file url to download from. Please check metadata list file. Check getCause() for details.", ex);
        }

        String filePath = fileUrl.getPath();

        if (TextUtils.isEmpty(filePath)) {
            Logger.getInstance().warn(TAG, "Download file url present in metadata list file has no path.");
            Logger.getInstance().debug(TAG, "Download file url[%s] present in metadata list file has no path.", fileUrlString);
            throw new DownloadException("Metadata has invalid file url to download from. Please check metadata list file.");

        }

        String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(fileName)) {
            Logger.getInstance().warn(TAG, "Download file url present in metadata list file has no filename.");
            Logger.getInstance().debug(TAG, "Download file url[%s] present in metadata list file has no filename.", fileUrlString);
            throw new DownloadException("Metadata has invalid file url to download from. Please check metadata list file.");

        }

        return new File(downloadDir, fileName);
    }

    /**
     * Returns null rather than throwing when the file is absent or was read short, so callers can
     * treat both cases as a missing cache. NoSuchAlgorithmException from MessageDigest.getInstance
     * goes up to the caller.
     */
    public String computeFileHash(File cacheFile) throws NoSuchAlgorithmException {
        MessageDigest digestAlgorithm = MessageDigest.getInstance("SHA-256");
        FileInputStream input = null;
        long totalReadSize;
        try {
            input = fileStore.openInput(cacheFile);
            totalReadSize = fileStore.digest(digestAlgorithm, input);
        } catch (FileNotFoundException e) {
            Logger.getInstance().debug(TAG, "Cache file[%s] did not exist.", cacheFile.getAbsolutePath());
            return null;
        } finally {
            // Runs on every path, including the early null return for a missing file.
            fileStore.closeQuietly(input);
        }

        // A byte count that differs from the file's length means the digest does not cover the
        // whole file. The file is deleted so the next lookup sees it as missing and downloads
        // again.
        long expectedReadSize = cacheFile.length();
        if (totalReadSize != expectedReadSize) {
            Logger.getInstance().warnf(TAG, "Ignoring error occurred while reading cache file. totalReadLength[%d] != totalDataSize[%d]", totalReadSize, expectedReadSize);
            if (!FileUtils.delete(cacheFile)) {
                Logger.getInstance().warn(TAG, "Error while deleting corrupted file. Ignored.");
                Logger.getInstance().debug(TAG, "Error while deleting corrupted file[%s].", cacheFile.getAbsolutePath());
            }
            return null;
        }

        return HexEncoder.encode(digestAlgorithm.digest());
    }

    /**
     * Order matters: the whole download directory is wiped first, which also removes any previous
     * cache file, then it is recreated, and only then is the temp file moved in. Wiping after the
     * move would delete the new file. Failures to clean up or to create the directory are only
     * logged, but a failed move throws DownloadException.
     */
    public void commitDownload(File downloadDir, File cacheFile, File tempFile) {
        if (!FileUtils.deleteRecursively(downloadDir)){
            Logger.getInstance().warn(TAG, "Failed to clean up old files from resource download dir. Will retry on next download.");
            Logger.getInstance().debug(TAG, "Failed to clean up old files from resource download dir: %s", downloadDir.toString());
        }

        if (!FileUtils.mkdirs(downloadDir)) {
            Logger.getInstance().warnf(TAG, "Failed to create resource download dir: [%s].", downloadDir.getAbsolutePath());
        }

        Logger.getInstance().verbose(TAG, "Renaming downloaded resource from[%s] to [%s].", tempFile.getAbsolutePath(), cacheFile.getAbsolutePath());
        if (!FileUtils.move(tempFile, cacheFile)) {
            Logger.getInstance().warn(TAG, "Error in moving downloaded file to download directory.");
            Logger.getInstance().verbose(TAG, "Error in moving downloaded file[%s] to download directory[%s]", tempFile.getAbsolutePath(), downloadDir.getAbsolutePath());
            throw new DownloadException("Failed to save downloaded file to download directory. Please make sure that the download dir is writable.");
        }
    }

    /**
     * The comparison ignores case, so upper-case and lower-case hex strings of the same digest
     * match. expected must be non-null; the task checks the metadata digest for emptiness before
     * calling this.
     */
    public boolean hashesMatch(String expected, String actual) {
        return expected.equalsIgnoreCase(actual);
    }
}

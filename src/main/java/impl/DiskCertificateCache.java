/*
 * Keeps certificates on disk as raw bytes, one file per URL, and parses them back into X.509
 * certificates on read. put writes the bytes under a name made from the SHA-256 hex digest of the
 * URL, get reads and parses that same file, and clear deletes the whole group folder. The three
 * cache methods synchronize on the instance, so through one cache object a read never overlaps a
 * write or a clear. Read and write failures are only logged: get then answers null and put returns
 * normally, so callers fall back to fetching.
 */
package impl;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import dataloader.Logger;
import encoding.HexEncoder;
import loaderapi.Encoding;
import utils.FileUtils;

/**
 * A group's certificates in the app's cache dir (dataloader-certificates/{group}/), one file per
 * url, named by the SHA-256 of the url.
 */
public class DiskCertificateCache implements CertificateCache {
    public static final String TAG = "k";
    /**
     * Not created by the constructor; put makes it on demand.
     */
    public final File directory;

    public DiskCertificateCache(Context context, String groupName) {
        this.directory = new File(new File(context.getCacheDir(), "dataloader-certificates"), groupName);
    }

    public final File fileFor(URL url) {
        try {
            // Hashing turns a URL of any length into a fixed-length file name. The same URL text
            // always maps to the same file, but two spellings of one address map to two files.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.toString().getBytes(Encoding.CHARSET));
            return new File(directory, HexEncoder.encode(hash) + ".crt");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized X509Certificate get(URL url) {
        File file = fileFor(url);
        // A missing file, or a folder at that path, is a cache miss rather than an error.
        if (!file.isFile()) {
            return null;
        }
        try {
            return parse(Files.readAllBytes(file.toPath()));
        } catch (IOException | CertificateException e) {
            // A file that can't be read or parsed counts as a miss, so the caller refetches. The
            // file stays until put overwrites it or clear removes the folder.
            Logger.getInstance().warn(TAG, "Ignoring unreadable cached certificate[%s]: %s", file, e);
            return null;
        }
    }

    @Override
    public synchronized void put(URL url, byte[] certificate) {
        File file = fileFor(url);
        try {
            // clear may have removed the folder, so it is made again before each write.
            FileUtils.mkdirs(directory);
            // With no options, Files.write creates or truncates the file, replacing any
            // certificate kept earlier for this URL.
            Files.write(file.toPath(), certificate);
        } catch (IOException e) {
            Logger.getInstance().warn(TAG, "Could not keep certificate[%s]: %s", file, e);
        }
    }

    @Override
    public synchronized boolean clear() {
        return FileUtils.deleteRecursively(directory);
    }

    /**
     * Shared with ResourceMetadata, so freshly fetched bytes and cached bytes are parsed the same
     * way.
     */
    public static X509Certificate parse(byte[] certificate) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
    }
}

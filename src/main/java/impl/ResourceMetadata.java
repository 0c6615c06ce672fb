/*
 * Fetches a signed metadata list, checks that the holder of a certificate's key signed it, and
 * keeps the first entry's file URL, digest and properties. The constructor does all the work: it
 * downloads the envelope, decodes both Base64 fields, gets a certificate through certificate (disk
 * cache first, network second), checks the signature with verify, and only then parses the list.
 * Every network read goes through fetch. Fetch turns HTTP failures into DownloadException, and an
 * I/O failure of a cancelled task into TaskCancelledException. Malformed JSON or Base64 and crypto
 * failures also surface as DownloadException, so a constructed object always comes from a list
 * whose signature matched.
 */
package impl;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;

import app.loader.DataLoader;
import app.loader.LoaderGroupBuilder;
import app.loader.StateTracker;
import app.loader.TaskState;
import dataloader.Logger;
import errors.DownloadException;
import errors.TaskCancelledException;
import loaderapi.Encoding;
import loaderapi.LoaderConfig;
import loaderapi.ResourceLocation;
import okhttp3.CacheControl;
import okhttp3.Response;
import policy.CacheUpdateCheckPolicy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A resource's latest metadata, fetched from its list url and checked against the certificate
 * at the request's certificate url. The list is a JSON envelope
 * {"list": base64(JSON array), "signature": base64(SHA-256 signature of those bytes)}, signed with
 * the certificate's key; the array's first entry is {"url", "digest" (SHA-256, hex), "properties"}.
 * The certificate (PEM or DER) is kept in the group's certificate cache while it is valid.
 */
public class ResourceMetadata {
    public static final String TAG = "m";

    /**
     * fileUrl and digest are null when the list has no first object entry or that entry lacks the
     * key. properties is never null.
     */
    public final String fileUrl;
    public final String digest;
    public final JSONObject properties;

    public ResourceMetadata(LoaderGroupBuilder loaderGroup, StateTracker stateTracker, DataLoader dataLoader,
                            LoaderConfig config, ResourceLocation location, String userAgent, URL certificateUrl,
                            CacheControl cacheControl) {
        // A CacheControl given by the caller wins. Only when none is given does the ALWAYS policy
        // force a network fetch that bypasses the HTTP cache.
        if (cacheControl == null && config.getCacheUpdateCheckPolicy() == CacheUpdateCheckPolicy.ALWAYS) {
            cacheControl = CacheControl.FORCE_NETWORK;
        }
        Logger.getInstance().debug(TAG, "Fetching metadata list[%s] as [%s].", location.getListUrl(), userAgent);
        try {
            // The envelope is parsed before the certificate is requested, so a malformed envelope
            // fails without a certificate fetch.
            JSONObject envelope = new JSONObject(new String(fetch(dataLoader, stateTracker, location.getListUrl(), cacheControl), Encoding.CHARSET));
            // Invalid Base64 throws IllegalArgumentException, which the malformed-list catch below
            // reports.
            byte[] list = Base64.getDecoder().decode(envelope.getString("list"));
            byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
            X509Certificate certificate = certificate(loaderGroup.getCertificateCache(), dataLoader, stateTracker, certificateUrl);
            // The signature covers the decoded list bytes exactly as received, and is checked
            // before those bytes are parsed.
            if (!verify(certificate.getPublicKey(), list, signature)) {
                throw new DownloadException("Metadata list signature does not match the certificate. Please check metadata list file.");
            }
            // Only entry 0 is read. An empty array, or a first element that isn't an object, gives
            // a null entry rather than an error.
            JSONObject entry = new JSONArray(new String(list, Encoding.CHARSET)).optJSONObject(0);
            fileUrl = entry == null ? null : entry.optString("url", null);
            digest = entry == null ? null : entry.optString("digest", null);
            JSONObject found = entry == null ? null : entry.optJSONObject("properties");
            // A missing properties object becomes an empty one, so getProperties callers need no
            // null check.
            properties = found == null ? new JSONObject() : found;
        } catch (JSONException | IllegalArgumentException e) {
            throw new DownloadException("Metadata list is malformed. Please check metadata list file.", e);
        } catch (GeneralSecurityException e) {
            throw new DownloadException("Metadata list could not be checked against the certificate.", e);
        }
    }

    /** The certificate kept for the url while it is valid, else the one fetched from it. */
    public static X509Certificate certificate(CertificateCache cache, DataLoader dataLoader, StateTracker stateTracker, URL url)
            throws GeneralSecurityException {
        // The cache answers null on a miss or an unreadable file, and either case falls through to
        // the network.
        X509Certificate certificate = cache.get(url);
        if (certificate != null) {
            try {
                certificate.checkValidity();
                return certificate;
            } catch (GeneralSecurityException e) {
                Logger.getInstance().debug(TAG, "Cached certificate[%s] is no longer valid.", url);
            }
        }
        // A null CacheControl leaves the HTTP client's default caching in place.
        byte[] bytes = fetch(dataLoader, stateTracker, url.toString(), null);
        certificate = DiskCertificateCache.parse(bytes);
        // Validity is checked before put, so an out-of-date fetched certificate throws and is
        // never stored.
        certificate.checkValidity();
        cache.put(url, bytes);
        return certificate;
    }

    public static boolean verify(PublicKey key, byte[] data, byte[] signature) throws GeneralSecurityException {
        String algorithm = key.getAlgorithm();
        // The name is built from the key's algorithm: an RSA key gives SHA256withRSA and an EC key
        // gives SHA256withECDSA. An algorithm with no matching name throws
        // NoSuchAlgorithmException, which is a GeneralSecurityException.
        Signature verifier = Signature.getInstance("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm));
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** The body of a successful GET; a cancelled task's failed request is its cancellation. */
    public static byte[] fetch(DataLoader dataLoader, StateTracker stateTracker, String url, CacheControl cacheControl) {
        // try-with-resources closes the response on every path, including the exceptions below.
        try (Response response = dataLoader.load(url, null, cacheControl)) {
            if (!response.isSuccessful()) {
                throw new DownloadException("Request to [" + url + "] failed with HTTP " + response.code() + ".");
            }
            // The whole body is read into memory.
            return response.body().bytes();
        } catch (IOException e) {
            // The state is checked only when an IOException occurs. A non-2xx response is a
            // DownloadException even for a cancelled task.
            if (stateTracker.currentState() == TaskState.CANCELLED) {
                throw new TaskCancelledException("Task got cancelled.");
            }
            throw new DownloadException("Request to [" + url + "] failed. Check getCause() for details.", e);
        }
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getDigest() {
        return digest;
    }

    public JSONObject getProperties() {
        return properties;
    }
}

package impl;

import java.net.URL;
import java.security.cert.X509Certificate;

/** Keeps the certificates that metadata lists are checked against, by their url. */
public interface CertificateCache {

    /** The certificate kept for the url, or null. */
    X509Certificate get(URL url);

    /** Keeps a certificate (PEM or DER bytes) for the url. */
    void put(URL url, byte[] certificate);

    /** Forgets every certificate; true when all are gone. */
    boolean clear();
}

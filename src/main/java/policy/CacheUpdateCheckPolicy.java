package policy;

/** When the metadata list kept in the HTTP cache is checked against the server. */
public enum CacheUpdateCheckPolicy {
    /** Only once the cached list has expired, as the server's cache headers say. */
    ON_EXPIRY,
    /** On every request. */
    ALWAYS
}

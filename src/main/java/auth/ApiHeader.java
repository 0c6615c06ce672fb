/*
 * Contract for an API header that reports its header name.
 */
package auth;

public interface ApiHeader {
    String getType();
}

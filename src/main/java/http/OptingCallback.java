package http;

/** Common type of the callbacks a request reports to (StatusCallback, DataCallback). */
public interface OptingCallback {
}

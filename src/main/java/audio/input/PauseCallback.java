package audio.input;

/**
 * Told when a mic switch cuts an active recording short.
 */
public interface PauseCallback {
    void onPause();
}

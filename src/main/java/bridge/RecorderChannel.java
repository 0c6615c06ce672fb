package bridge;

/**
 * What the recorder hands back to the channel.
 */
public interface RecorderChannel {
    /** Receives the recording timestamp that stopping a recording answers. */
    interface TimestampCallback {
        void onTimestamp(long timestamp);
    }
}

package app.audio.wav;

/**
 * Receives progress rates; AudioConverter calls it on the main thread with a percentage.
 */
public interface ProgressListener {
  /**
   * Call when receives the latest progress rate
   * @param progressRate updated progress rate
   */
  void onProgress(int progressRate);
}

package app.audio3;

/**
 * Told the new state whenever the player's routing switches to or from a binaural device.
 */
public interface BinauralListener {
    void onBinauralChanged(boolean prefersBinaural);
}

package app.audio2;

import java.io.File;

/**
 * Source of the audio file of a take.
 */
public interface AudioSource {
    File getFile();
    /**
     * Read by AudioTake.isSourceManaged and, through it, by AudioTrack2.allTakesManaged.
     */
    boolean isManaged();
}

/*
 * Names the output file encodings, pairing the display name that toString returns with the file
 * extension used for it.
 */
package app.audio.format;

public enum FileEncoding {
    ENCODING_AAC_LC("AAC-LC", ".aac"),
    ENCODING_FLAC("FLAC", ".flac"),
    ENCODING_MP3("MP3", ".mp3"),
    /**
     * All four PCM variants use ".wav", so the extension alone cannot identify which of them
     * produced a file.
     */
    ENCODING_PCM_16BIT("PCM(16bit)", ".wav"),
    ENCODING_PCM_24BIT("PCM(24bit)", ".wav"),
    ENCODING_PCM_32BIT("PCM(32bit)", ".wav"),
    ENCODING_PCM_FLOAT("PCM(FLOAT)", ".wav"),
    ENCODING_AIFF("AIFF", ".aiff");

    /**
     * Builds a fresh array in declaration order on each call, so callers can reorder or change it
     * without affecting other callers.
     */
    public static FileEncoding[] getAll() {
        return new FileEncoding[]{
                ENCODING_AAC_LC,
                ENCODING_FLAC,
                ENCODING_MP3,
                ENCODING_PCM_16BIT,
                ENCODING_PCM_24BIT,
                ENCODING_PCM_32BIT,
                ENCODING_PCM_FLOAT,
                ENCODING_AIFF
        };
    }

    public final String displayName;
    public final String fileExtension;

    FileEncoding(String displayName, String fileExtension) {
        this.displayName = displayName;
        this.fileExtension = fileExtension;
    }

    @Override
    public String toString() {
        return displayName;
    }
}

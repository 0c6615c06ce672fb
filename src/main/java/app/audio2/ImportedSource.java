/*
 * Wraps a plain File as an AudioSource that always reports not managed and prints with an "
 * (imported)" suffix.
 */
package app.audio2;

import java.io.File;

/**
 * An imported audio file; {@link #isManaged()} is always false.
 */
public final class ImportedSource implements AudioSource {

    public final File file;

    public ImportedSource(File file) {
        this.file = file;
    }

    @Override
    public File getFile() {
        return file;
    }

    @Override
    public boolean isManaged() {
        return false;
    }

    @Override
    public String toString() {
        return getFile() + " (imported)";
    }
}

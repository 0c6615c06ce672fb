/*
 * Pairs a recorded audio file with the MicType that recorded it: getFile returns the file,
 * isManaged asks the MicType, and toString prints the file followed by the recording mic type.
 */
package app.audio2;

import kotlin.jvm.internal.Intrinsics;

import audio.input.MicType;

import java.io.File;

public final class SourceTarget implements AudioSource {

    public final File file;

    public final MicType micType;

    public SourceTarget(File file, MicType micType) {
        // Both arguments are null-checked with their parameter names before being stored.
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(micType, "micType");
        this.file = file;
        this.micType = micType;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public boolean isManaged() {
        // The answer comes from the MicType alone.
        return this.micType.isManaged();
    }

    @Override
    public String toString() {
        File file = getFile();
        MicType micType = this.micType;
        return file + " (recorded by " + micType + ")";
    }
}

/*
 * A VoiceRecorder that records nothing and keeps no state, with one shared INSTANCE for all
 * callers. Every method returns at once: negotiateConfig returns null, applyConfig returns its
 * argument unchanged and getTimestamp returns 0.
 */
package audio.input;

import java.io.File;

import app.audio3.TimestampSource;
import kotlin.jvm.internal.Intrinsics;

public final class NoOpRecorder implements VoiceRecorder {
    public static final NoOpRecorder INSTANCE = new NoOpRecorder();

    @Override // audio.input.VoiceRecorder
    public void addLevelListener(LevelListener listener) {
    }

    @Override // audio.input.VoiceRecorder
    public void addRestartListener(RestartListener listener) {
    }

    @Override // audio.input.VoiceRecorder
    public void startFileRecording(File file, TimestampSource player) {
        // The arguments are still null-checked even though they are unused.
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(player, "player");
    }

    @Override // audio.input.VoiceRecorder
    public void startMonitoring() {
    }

    @Override // audio.input.VoiceRecorder
    public RecordingFileConfig negotiateConfig(RecordingFileConfig expectedSettings) {
        Intrinsics.checkNotNullParameter(expectedSettings, "expectedSettings");
        return null;
    }

    @Override // audio.input.VoiceRecorder
    public void stopMonitoring() {
    }

    @Override // audio.input.VoiceRecorder
    public RecordingFileConfig applyConfig(RecordingFileConfig expectedSettings) {
        Intrinsics.checkNotNullParameter(expectedSettings, "expectedSettings");
        return expectedSettings;
    }

    @Override // audio.input.VoiceRecorder
    public void addSampleListener(SampleListener listener) {
    }

    @Override // audio.input.VoiceRecorder
    public void stopCapture() {
    }

    @Override // audio.input.VoiceRecorder
    public long getTimestamp() {
        return 0L;
    }

    @Override // audio.input.VoiceRecorder
    public void release() {
    }
}

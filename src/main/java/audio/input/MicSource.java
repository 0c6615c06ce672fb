/*
 * Contract for a microphone that opens asynchronously into a VoiceRecorder.
 */
package audio.input;

import java.util.concurrent.CompletableFuture;

public interface MicSource {
    CompletableFuture<VoiceRecorder> open();
}

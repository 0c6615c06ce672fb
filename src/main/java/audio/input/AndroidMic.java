/*
 * Wraps one Android input device as a MicSource whose open() returns an already-completed future
 * holding a new AndroidRecorder bound to that device and the stored Context. Equality and hashing
 * go by the device alone, so two wrappers around the same device compare equal whatever their
 * Context.
 */
package audio.input;

import android.content.Context;
import android.media.AudioDeviceInfo;

import java.util.concurrent.CompletableFuture;

import kotlin.jvm.internal.Intrinsics;

public final class AndroidMic implements MicSource {

    public final AudioDeviceInfo device;
    public final Context context;

    /**
     * Both arguments are required; a null fails at once through the Kotlin parameter check.
     */
    public AndroidMic(AudioDeviceInfo device, Context context) {
        Intrinsics.checkNotNullParameter(device, "audioDeviceInfo");
        Intrinsics.checkNotNullParameter(context, "context");
        this.device = device;
        this.context = context;
    }

    @Override // audio.input.MicSource
    public CompletableFuture<VoiceRecorder> open() {
        // Each call builds a fresh recorder and nothing is cached, so opening twice gives two
        // separate recorders over the same device.
        CompletableFuture<VoiceRecorder> completedFuture = CompletableFuture.completedFuture(new AndroidRecorder(this.context, this.device));
        Intrinsics.checkNotNullExpressionValue(completedFuture, "completedFuture(...)");
        return completedFuture;
    }

    public final AudioDeviceInfo getDevice() {
        return this.device;
    }

    @Override // java.lang.Object
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof AndroidMic)) {
            return false;
        }
        // Devices are compared with AudioDeviceInfo equality, and hashCode below uses the same
        // device, which keeps the two consistent.
        return Intrinsics.areEqual(((AndroidMic) obj).device, this.device);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.device.hashCode();
    }

    @Override // java.lang.Object
    public String toString() {
        return "AndroidMic{id=" + this.device.getId() + "}";
    }
}

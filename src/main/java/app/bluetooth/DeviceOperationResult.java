/*
 * Immutable pairing of a device id with a single-argument callback. Both constructor arguments are
 * null-checked, so neither getter returns null, and the public final fields can also be read
 * directly.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceOperationResult {

    public final String deviceId;

    public final Function1 result;

    public DeviceOperationResult(final String deviceId, final Function1 result) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(result, "result");
        this.deviceId = deviceId;
        this.result = result;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final Function1 getResult() {
        return this.result;
    }
}

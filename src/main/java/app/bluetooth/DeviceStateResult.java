/*
 * Holds a device id together with a one-argument callback, both final and public. The constructor
 * rejects null for either argument, so both getters always return non-null values.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class DeviceStateResult {

    public final String deviceId;

    public final Function1 result;

    public DeviceStateResult(final String deviceId, final Function1 result) {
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

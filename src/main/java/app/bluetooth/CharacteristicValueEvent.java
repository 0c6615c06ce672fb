/*
 * Immutable holder that pairs device, service and characteristic identifiers with a one-argument
 * callback stored in result. All four constructor arguments are checked for null before
 * assignment, so none of the getters can return null. Because the fields are public and final,
 * they can be read directly and cannot be reassigned after construction.
 */
package app.bluetooth;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CharacteristicValueEvent {

    public final String deviceId;

    public final String characteristicId;

    public final String serviceId;

    public final Function1 result;

    public CharacteristicValueEvent(final String deviceId, final String characteristicId, final String serviceId, final Function1 result) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(characteristicId, "characteristicId");
        Intrinsics.checkNotNullParameter(serviceId, "serviceId");
        Intrinsics.checkNotNullParameter(result, "result");
        this.deviceId = deviceId;
        this.characteristicId = characteristicId;
        this.serviceId = serviceId;
        this.result = result;
    }

    public final String getCharacteristicId() {
        return this.characteristicId;
    }

    public final String getDeviceId() {
        return this.deviceId;
    }

    public final Function1 getResult() {
        return this.result;
    }

    public final String getServiceId() {
        return this.serviceId;
    }
}

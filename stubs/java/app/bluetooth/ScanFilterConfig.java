// Stand-in for a pigeon message class of the third-party BLE plugin (universal_ble, pub.dev, not on Maven):
// the scan filter (codec tag 132): device name prefixes, service UUIDs and manufacturer data filters,
// in that order in its list form.
package app.bluetooth;

import java.util.Arrays;
import java.util.List;

public final class ScanFilterConfig {
    public static final Companion Companion = new Companion();

    private final List<String> deviceNames;
    private final List<String> serviceUuids;
    private final List<ServiceDataFilter> serviceDataFilters;

    public ScanFilterConfig(List<String> deviceNames, List<String> serviceUuids, List<ServiceDataFilter> serviceDataFilters) {
        this.deviceNames = deviceNames;
        this.serviceUuids = serviceUuids;
        this.serviceDataFilters = serviceDataFilters;
    }

    public List<String> getDeviceNames() {
        return deviceNames;
    }

    public List<String> getServiceUuids() {
        return serviceUuids;
    }

    public List<ServiceDataFilter> getServiceDataFilters() {
        return serviceDataFilters;
    }

    public List<Object> toList() {
        return Arrays.asList(deviceNames, serviceUuids, serviceDataFilters);
    }

    public static final class Companion {
        private Companion() {
        }

        @SuppressWarnings("unchecked")
        public ScanFilterConfig fromList(List<?> list) {
            return new ScanFilterConfig((List<String>) list.get(0), (List<String>) list.get(1), (List<ServiceDataFilter>) list.get(2));
        }
    }
}

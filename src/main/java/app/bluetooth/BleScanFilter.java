/*
 * Decides whether a scanned device passes a filter configuration, with matches as the entry point.
 * With no config, or with a config whose name, UUID and data lists are all empty, every device
 * passes. Otherwise a device passes if any non-empty criterion matches, checked in this order:
 * name prefix, service UUID, then masked manufacturer data. The config and the separate
 * serviceUuids list are set through the setters.
 */
package app.bluetooth;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class BleScanFilter {

    /**
     * Expected service UUIDs; this list starts empty, and while it is empty matchesServiceUuids
     * accepts every device.
     */
    public List serviceUuids;

    public ScanFilterConfig filter;

    public final void setServiceUuids(final List serviceUuids) {
        Intrinsics.checkNotNullParameter(serviceUuids, "<set-?>");
        this.serviceUuids = serviceUuids;
    }

    public final void setFilter(final ScanFilterConfig filter) {
        this.filter = filter;
    }

    public BleScanFilter() {
        super();
        this.serviceUuids = CollectionsKt.emptyList();
    }

    /**
     * The UUID branch runs only when the config's serviceUuids list is non-empty, but the
     * comparison uses this object's serviceUuids field, which setServiceUuids fills separately.
     */
    public final boolean matches(final String name, final List manufacturerDataList, final UUID[] serviceUuids) {
        Intrinsics.checkNotNullParameter(manufacturerDataList, "manufacturerDataList");
        Intrinsics.checkNotNullParameter(serviceUuids, "serviceUuids");
        ScanFilterConfig config = this.filter;
        if (config == null) {
            return true;
        } else {
            boolean noDeviceNames = config.getDeviceNames().isEmpty();
            boolean noServiceUuids = config.getServiceUuids().isEmpty();
            boolean noDataFilters = config.getServiceDataFilters().isEmpty();
            if (noDeviceNames && noServiceUuids && noDataFilters) {
                return true;
            } else if (!noDeviceNames && this.matchesDeviceName(config, name)) {
                return true;
            } else if (!noServiceUuids && this.matchesServiceUuids(serviceUuids)) {
                return true;
            } else {
                return !noDataFilters && this.matchesManufacturerData(config, manufacturerDataList);
            }
        }
    }

    public final boolean matchesDeviceName(ScanFilterConfig config, String name) {
        // Null patterns are dropped first, so a list holding only nulls accepts any name.
        List deviceNames = CollectionsKt.filterNotNull(config.getDeviceNames());
        if (deviceNames.isEmpty()) {
            return true;
        } else if (name != null && name.length() != 0) {
            if (deviceNames.isEmpty()) {
                return false;
            } else {
                Iterator iterator = deviceNames.iterator();
                parentLoop:
                while (true) {
                    if (iterator.hasNext()) {
                        String pattern = (String) iterator.next();
                        String scanDeviceName = name;
                        // This is a case-sensitive prefix match: pattern "Sens" accepts "Sensor-1"
                        // but not "MySensor" or "sensor".
                        if (!scanDeviceName.startsWith(pattern)) {
                            continue parentLoop;
                        }

                        return true;
                    }

                    return false;
                }
            }
        } else {
            return false;
        }
    }

    public final boolean matchesServiceUuids(UUID[] uuids) {
        if (this.serviceUuids.isEmpty()) {
            return true;
        } else if (uuids.length == 0) {
            return false;
        } else if (this.serviceUuids.isEmpty()) {
            return false;
        } else {
            Iterator iterator = this.serviceUuids.iterator();

            while (iterator.hasNext()) {
                UUID expectedUuid = (UUID) iterator.next();
                // One shared UUID is enough; the device need not advertise every expected UUID.
                if (ArraysKt.contains(uuids, expectedUuid)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final boolean matchesManufacturerData(ScanFilterConfig config, List manufacturerDataList) {
        // The filters come from the config's serviceDataFilters, but each is compared with the
        // manufacturer data entries. An entry and a filter are paired only when their ids are
        // equal.
        List dataFilters = CollectionsKt.filterNotNull(config.getServiceDataFilters());
        if (dataFilters.isEmpty()) {
            return true;
        } else if (manufacturerDataList.isEmpty()) {
            return false;
        } else if (manufacturerDataList.isEmpty()) {
            return false;
        } else {
            Iterator dataIterator = manufacturerDataList.iterator();

            while (dataIterator.hasNext()) {
                ManufacturerFilter manufacturerData = (ManufacturerFilter) dataIterator.next();
                if (dataFilters.isEmpty()) {
                    continue;
                }

                Iterator filterIterator = (Iterator) dataFilters.iterator();

                while (filterIterator.hasNext()) {
                    ServiceDataFilter serviceDataFilter = (ServiceDataFilter) filterIterator.next();
                    if (manufacturerData.getId() != serviceDataFilter.getId()) {
                        continue;
                    }

                    // The first id match whose masked bytes agree accepts the device. A failing
                    // filter lets the loops go on to the remaining filters and entries.
                    if (this.matchesMaskedData(serviceDataFilter.getData(), manufacturerData.getData(), serviceDataFilter.getMask())) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public final boolean matchesMaskedData(byte[] data, byte[] deviceData, byte[] mask) {
        // A filter without data bytes accepts any payload that carries its id.
        if (data == null) {
            return true;
        } else if (data.length > deviceData.length) {
            return false;
        } else {
            byte[] effectiveMask;
            if (mask == null) {
                // With no mask every byte is -1 (0xFF), so every bit of each byte must match
                // exactly.
                effectiveMask = new byte[data.length];
                int length = data.length;

                for (int i = 0; i < length; ++i) {
                    effectiveMask[i] = -1;
                }
            } else {
                effectiveMask = mask;
            }

            // A supplied mask must be exactly as long as the data; any other length rejects the
            // device.
            if (data.length != effectiveMask.length) {
                return false;
            } else {
                Iterable indices = (Iterable) ArraysKt.getIndices(data);
                boolean allMatch;
                if (!(indices instanceof Collection) || !((Collection) indices).isEmpty()) {
                    Iterator iterator = indices.iterator();

                    while (true) {
                        if (!iterator.hasNext()) {
                            allMatch = true;
                            break;
                        }

                        int index = ((IntIterator) iterator).nextInt();
                        byte dataByte = data[index];
                        byte maskByte = effectiveMask[index];
                        byte deviceByte = deviceData[index];
                        // Bytes are compared only on the mask's set bits. For example, data 0x12
                        // with mask 0xF0 and device byte 0x1F gives 0x10 on both sides, so the
                        // byte matches. An empty data array gives the loop nothing to check, so it
                        // matches.
                        if ((byte) (dataByte & maskByte) != (byte) (deviceByte & maskByte)) {
                            allMatch = false;
                            break;
                        }
                    }
                } else {
                    allMatch = true;
                }

                return allMatch;
            }
        }
    }
}

// Stand-in for a pigeon message class of the third-party BLE plugin (universal_ble, pub.dev, not on Maven):
// a manufacturer data filter (codec tag 133): company id, data and optional mask, in that order in its list form.
package app.bluetooth;

import java.util.Arrays;
import java.util.List;

public final class ServiceDataFilter {
    public static final Companion Companion = new Companion();

    private final long id;
    private final byte[] data;
    private final byte[] mask;

    public ServiceDataFilter(long id, byte[] data, byte[] mask) {
        this.id = id;
        this.data = data;
        this.mask = mask;
    }

    public long getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getMask() {
        return mask;
    }

    public List<Object> toList() {
        return Arrays.asList(id, data, mask);
    }

    public static final class Companion {
        private Companion() {
        }

        public ServiceDataFilter fromList(List<?> list) {
            return new ServiceDataFilter(((Number) list.get(0)).longValue(), (byte[]) list.get(1), (byte[]) list.get(2));
        }
    }
}

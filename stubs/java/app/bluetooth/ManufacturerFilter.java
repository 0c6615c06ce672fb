// Stand-in for a pigeon message class of the third-party BLE plugin (universal_ble, pub.dev, not on Maven):
// a scanned device's manufacturer data (codec tag 134): company id and data, in that order in its list form.
package app.bluetooth;

import java.util.Arrays;
import java.util.List;

public final class ManufacturerFilter {
    public static final Companion Companion = new Companion();

    private final long id;
    private final byte[] data;

    public ManufacturerFilter(long id, byte[] data) {
        this.id = id;
        this.data = data;
    }

    public long getId() {
        return id;
    }

    public byte[] getData() {
        return data;
    }

    public List<Object> toList() {
        return Arrays.asList(id, data);
    }

    public static final class Companion {
        private Companion() {
        }

        public ManufacturerFilter fromList(List<?> list) {
            return new ManufacturerFilter(((Number) list.get(0)).longValue(), (byte[]) list.get(1));
        }
    }
}

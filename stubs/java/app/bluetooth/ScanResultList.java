// Stand-in for a pigeon message class of the third-party BLE plugin (universal_ble, pub.dev, not on Maven):
// a scan result list (codec tag 129). The code only moves it through BleMessageCodec, so it keeps its fields in their list form.
package app.bluetooth;

import java.util.List;

public final class ScanResultList {
    public static final Companion Companion = new Companion();

    private final List<Object> fields;

    private ScanResultList(List<Object> fields) {
        this.fields = fields;
    }

    public List<Object> toList() {
        return fields;
    }

    public static final class Companion {
        private Companion() {
        }

        @SuppressWarnings("unchecked")
        public ScanResultList fromList(List<?> list) {
            return new ScanResultList((List<Object>) list);
        }
    }
}

// Stand-in for a pigeon message class of the third-party BLE plugin (universal_ble, pub.dev, not on Maven):
// a list of discovered services (codec tag 130). The code only moves it through BleMessageCodec, so it keeps its fields in their list form.
package app.bluetooth;

import java.util.List;

public final class BleServiceList {
    public static final Companion Companion = new Companion();

    private final List<Object> fields;

    private BleServiceList(List<Object> fields) {
        this.fields = fields;
    }

    public List<Object> toList() {
        return fields;
    }

    public static final class Companion {
        private Companion() {
        }

        @SuppressWarnings("unchecked")
        public BleServiceList fromList(List<?> list) {
            return new BleServiceList((List<Object>) list);
        }
    }
}

/*
 * Exercises the BLE message codec with a scan-filter round trip, and BleScanFilter's matching
 * rules. A filter with nothing set accepts a device that has no name, data or UUIDs. Once set, a
 * device is accepted when its name, one of its advertised service UUIDs, or its masked data under
 * the filter's id fits. The last test pins matchesMaskedData's length and null rules directly.
 */
package app.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;
import org.junit.Test;

public class BleScanFilterTest {
    private static final UUID HEART = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");

    @Test
    public void codecCarriesTheFilterAndItsNestedMessagesBothWays() {
        BleMessageCodec codec = new BleMessageCodec();
        // ServiceDataFilter takes an id, the data to compare and a mask; the round trip shows
        // nested messages survive encoding.
        ScanFilterConfig sent = new ScanFilterConfig(List.of("Mic"), List.of(),
                List.of(new ServiceDataFilter(0x4C, new byte[] {0x12}, new byte[] {(byte) 0xF0})));
        ScanFilterConfig got = (ScanFilterConfig) codec.decodeMessage(codec.encodeMessage(sent));
        assertEquals(List.of("Mic"), got.getDeviceNames());
        ServiceDataFilter filter = got.getServiceDataFilters().get(0);
        assertEquals(0x4C, filter.getId());
        assertArrayEquals(new byte[] {(byte) 0xF0}, filter.getMask());
        // A tagged value whose body is not a list decodes to null.
        assertNull(codec.decodeMessage(ByteBuffer.wrap(new byte[] {(byte) 132, 0})));
    }

    @Test
    public void aDeviceMatchesAnyNonEmptyCriterion() {
        BleScanFilter scan = new BleScanFilter();
        assertTrue(scan.matches(null, List.of(), new UUID[0]));

        scan.setFilter(new ScanFilterConfig(List.of("Mic"), List.of(HEART.toString()),
                List.of(new ServiceDataFilter(0x4C, new byte[] {0x12}, new byte[] {(byte) 0xF0}))));
        scan.setServiceUuids(List.of(HEART));
        // The name "Mic One" passes for the configured "Mic", so the name test is not exact
        // equality.
        assertTrue(scan.matches("Mic One", List.of(), new UUID[0]));
        // Neither the name nor the battery UUID fits any criterion.
        assertFalse(scan.matches("Other", List.of(), new UUID[] {BATTERY}));
        // One matching UUID in the array is enough, whatever its position.
        assertTrue(scan.matches(null, List.of(), new UUID[] {BATTERY, HEART}));
        // Only the masked bits of the first data.length bytes count, and only for the same id.
        assertTrue(scan.matches(null, List.of(new ManufacturerFilter(0x4C, new byte[] {0x1F, 0x55})), new UUID[0]));
        // The bytes would match, but id 0x4D differs from the filter's 0x4C.
        assertFalse(scan.matches(null, List.of(new ManufacturerFilter(0x4D, new byte[] {0x1F})), new UUID[0]));
        // 0x2F & 0xF0 = 0x20, which is not 0x10.
        assertFalse(scan.matches(null, List.of(new ManufacturerFilter(0x4C, new byte[] {0x2F})), new UUID[0]));
    }

    @Test
    public void maskedDataNeedsAMaskAsLongAsTheData() {
        BleScanFilter scan = new BleScanFilter();
        // With a null mask, the device data needs only to start with the filter data.
        assertTrue(scan.matchesMaskedData(new byte[] {1, 2}, new byte[] {1, 2, 3}, null));
        // A mask shorter than the data fails even though the bytes are equal.
        assertFalse(scan.matchesMaskedData(new byte[] {1, 2}, new byte[] {1, 2}, new byte[] {-1}));
        // Device data shorter than the filter data fails.
        assertFalse(scan.matchesMaskedData(new byte[] {1, 2}, new byte[] {1}, null));
        // Null filter data with empty device data passes.
        assertTrue(scan.matchesMaskedData(null, new byte[0], null));
    }
}

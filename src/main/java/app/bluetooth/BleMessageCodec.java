/*
 * Extends the standard message codec so that six scan and filter types can cross the channel.
 * Writing puts a one-byte type marker on the stream, then the object's toList form through the
 * normal list encoding. Reading maps the marker back to a type and rebuilds the object with the
 * matching Companion.fromList. Values of any other type fall through to the standard codec in both
 * directions.
 */
package app.bluetooth;

import io.flutter.plugin.common.StandardMessageCodec;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class BleMessageCodec extends StandardMessageCodec {

    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // Marker bytes arrive as signed bytes, so the values 129 to 134 written by writeValue are
        // read as -127 to -122; for example, 129 is 0x81, which a Java byte holds as -127.
        if (type == -127) {
            // The payload after the marker is decoded by the standard codec, and anything that is
            // not a List yields null rather than an exception.
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return ScanResultList.Companion.fromList(list);
            }
            return null;
        } else if (type == -126) {
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return BleServiceList.Companion.fromList(list);
            }
            return null;
        } else if (type == -125) {
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return ScanFilterList.Companion.fromList(list);
            }
            return null;
        } else if (type == -124) {
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return ScanFilterConfig.Companion.fromList(list);
            }
            return null;
        } else if (type == -123) {
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return ServiceDataFilter.Companion.fromList(list);
            }
            return null;
        } else if (type == -122) {
            Object value = readValue(buffer);
            List list;
            if (value instanceof List) {
                list = (List) value;
            } else {
                list = null;
            }

            if (list != null) {
                return ManufacturerFilter.Companion.fromList(list);
            }
            return null;
        } else {
            // Any other marker goes to the standard codec, which handles the built-in value types.
            return super.readValueOfType(type, buffer);
        }
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        Intrinsics.checkNotNullParameter(stream, "stream");
        List list;
        if (value instanceof ScanResultList) {
            // The marker must come first, because readValueOfType picks the decoder from it before
            // reading the payload. Each marker here pairs with one reader branch, 129 with -127
            // through 134 with -122.
            stream.write(129);
            list = ((ScanResultList) value).toList();
            // The recursive call sends the plain list to the superclass, and any element of one of
            // these six types is again written with its own marker.
            this.writeValue(stream, list);
        } else if (value instanceof BleServiceList) {
            stream.write(130);
            list = ((BleServiceList) value).toList();
            this.writeValue(stream, list);
        } else if (value instanceof ScanFilterList) {
            stream.write(131);
            list = ((ScanFilterList) value).toList();
            this.writeValue(stream, list);
        } else if (value instanceof ScanFilterConfig) {
            stream.write(132);
            list = ((ScanFilterConfig) value).toList();
            this.writeValue(stream, list);
        } else if (value instanceof ServiceDataFilter) {
            stream.write(133);
            list = ((ServiceDataFilter) value).toList();
            this.writeValue(stream, list);
        } else if (value instanceof ManufacturerFilter) {
            stream.write(134);
            list = ((ManufacturerFilter) value).toList();
            this.writeValue(stream, list);
        } else {
            super.writeValue(stream, value);
        }
    }

}

/*
 * Extends Flutter's standard codec with two message types. writeValue writes tag 129 for a
 * ToggleMessage or 130 for an IsEnabledMessage, followed by the message's list, and
 * readValueOfType turns those tags back into messages; all other values use the standard encoding.
 */
package unnamed;

import io.flutter.plugin.common.StandardMessageCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public class ThumbnailMessageCodec extends StandardMessageCodec {

    @Override
    public Object readValueOfType(byte type, ByteBuffer buffer) {
        switch (type) {
            // Tags must match those written in writeValue. 129 is written as 0x81 and read back as the
            // signed byte -127, which (byte) 129 also equals.
            case (byte) 129:
                // Reads the nested list that follows the tag; anything other than a list yields
                // null instead of a message.
                Object toggleValue = readValue(buffer);
                return toggleValue instanceof List<?>
                        ? ToggleMessage.Companion.fromList((List<?>) toggleValue)
                        : null;
            case (byte) 130:
                Object enabledValue = readValue(buffer);
                return enabledValue instanceof List<?>
                        ? IsEnabledMessage.Companion.fromList((List<?>) enabledValue)
                        : null;
            default:
                return super.readValueOfType(type, buffer);
        }
    }

    @Override
    public void writeValue(ByteArrayOutputStream stream, Object value) {
        // Checked before delegating, because the standard codec does not accept these classes.
        if (value instanceof ToggleMessage) {
            stream.write(129);
            writeValue(stream, ((ToggleMessage) value).toList());
            return;
        }

        if (value instanceof IsEnabledMessage) {
            stream.write(130);
            writeValue(stream, ((IsEnabledMessage) value).toList());
            return;
        }

        super.writeValue(stream, value);
    }
}

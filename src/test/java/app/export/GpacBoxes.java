/*
 * Splits a file into its top-level boxes, each an Object pair of the type text and payload bytes,
 * and joins their types into one line.
 */
package app.export;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the boxes of the GPAC engine stand-in's container: [u32 size][type][payload]. */
final class GpacBoxes {
    private GpacBoxes() {
    }

    static List<Object[]> read(File file) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        List<Object[]> boxes = new ArrayList<>();
        // Stops once fewer than 8 bytes remain, so trailing bytes too short for a header are
        // skipped.
        while (data.remaining() >= 8) {
            int size = data.getInt(data.position());
            String type = new String(data.array(), data.position() + 4, 4);
            // The size counts the 8-byte header, so a size of 20 gives a 12-byte payload.
            boxes.add(new Object[]{type, Arrays.copyOfRange(data.array(), data.position() + 8, data.position() + size)});
            data.position(data.position() + size);
        }
        return boxes;
    }

    static String types(List<Object[]> boxes) {
        StringBuilder types = new StringBuilder();
        for (Object[] box : boxes) {
            // The separator is left out before the first type, so the line has no leading space.
            types.append(types.length() == 0 ? "" : " ").append(box[0]);
        }
        return types.toString();
    }
}

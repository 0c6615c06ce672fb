/*
 * Extracts a WAV file's header bytes, meaning everything up to and including the data chunk's ID
 * and size field, so headerSize gives the offset where sample data starts. A read failure or a
 * missing data chunk returns an empty array, which makes headerSize 0.
 */
package app.pitch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

public abstract class WaveFileReader {

    public static final String logTag = "n";

    public static byte[] readWaveHeader(File file) {
        if (file == null) {
            throw new NullPointerException();
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Only the bytes from one read of at most 200 are searched, so a data chunk starting
            // later is not found.
            byte[] wav = new byte[200];
            int bytesRead = fis.read(wav);
            if (bytesRead < 1) {
                SpatialLog.debug(logTag, "can not read wave header");
                return new byte[0];
            }
            // ISO-8859-1 maps each byte to exactly one char, so the string index equals the byte
            // offset.
            int dataIndex = new String(wav, "iso-8859-1").indexOf("data");
            if (dataIndex < 0) {
                SpatialLog.debug(logTag, "can not find wave data chunk");
                return new byte[0];
            }
            // Adds the 4-byte "data" ID and the 4-byte size field. With the ID at offset 36, the
            // header is 44 bytes long.
            byte[] wavSubData = Arrays.copyOfRange(wav, 0, dataIndex + 8);
            return wavSubData;
        } catch (IOException e) {
            SpatialLog.error(logTag, e.getMessage() + "file read exception", e);
        } catch (Exception e) {
            SpatialLog.error(logTag, e.getMessage(), e);
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only after an exception has been logged.
        return new byte[0];
    }

    public static int headerSize(File file) {
        return readWaveHeader(file).length;
    }
}

/*
 * Writes BWF files through WaveFileExporter into temporary files and checks their bytes at fixed
 * offsets. It covers the chunk order, the fixed-width bext text fields, the pad byte after an
 * odd-length data chunk, the rejection of an over-long originator, and the zero RIFF size left
 * when the data writer reports failure. A second test checks that the IAMF wrapper rejects a bad
 * sample count and returns an empty remainder when nothing is buffered. The write helper opens the
 * file with WRITE only, so each file must already exist, which TemporaryFolder.newFile ensures.
 */
package app.audio.wav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.audio.bext.BextChunk2;
import app.audio.bext.BwfDataException;

import com.draratro.spatialsound.iamfencoder.IamfEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import talmenia.AudioStatusSource;
import talmenia.ChannelWriter;

/** The rules of the export's file writers: the BWF sequence and its bext fields, the IAMF wrapper's checks. */
@RunWith(RobolectricTestRunner.class)
public class ExportFileRulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds a 16-bit mono 48 kHz header with a data size of 0, wraps the channel for the exporter
     * and returns the exporter's success flag. The channel is closed on return, so the tests read
     * the file only after this call.
     */
    private boolean write(File file, BextChunk2 bext, EventFilter data) throws Exception {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.WRITE)) {
            WaveFileHeader header = new WaveFileHeader(0, (short) 1, 48000, (short) 16, (short) 1);
            return WaveFileExporter.writeWavFile(new AudioStatusSource(header, false, new ChannelWriter(channel)), bext, data);
        }
    }

    @Test
    public void bextFieldsAreFixedWidthAndAnOddDataChunkIsPadded() throws Exception {
        File file = folder.newFile("a.wav");
        BextChunk2 bext = new BextChunk2("take 1", "me", "ref", LocalDateTime.of(2024, 5, 6, 1, 2, 3), "");
        assertTrue(write(file, bext, out -> {
            out.onBytes(new byte[] {1, 2, 3});
            return true;
        }));
        // The offsets follow from the sizes below. The bext header starts at 12 + 24 = 36 and its
        // fields at 44. The data header starts at 36 + 610 = 646, so the three sample bytes sit at
        // 654, 655 and 656, and the pad byte makes the length 658.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF(12) fmt(8+16) bext(8+602) data(8+3) pad(1)
        assertEquals(12 + 24 + 610 + 11 + 1, wav.limit());
        assertEquals(wav.limit() - 8, wav.getInt(4));
        assertEquals("bext", new String(wav.array(), 36, 4));
        assertEquals(602, wav.getInt(40));
        // The description field is 256 bytes wide and zero-filled after its text. The originator
        // follows at 256 and the reference at 288, which makes each of them 32 bytes. The date and
        // time run on without a separator from 320, giving 10 + 8 = 18 characters.
        assertEquals("take 1", new String(wav.array(), 44, 6));
        assertEquals(0, wav.get(44 + 6));
        assertEquals("me", new String(wav.array(), 44 + 256, 2));
        assertEquals("ref", new String(wav.array(), 44 + 288, 3));
        assertEquals("2024-05-0601:02:03", new String(wav.array(), 44 + 320, 18));
        assertEquals("data", new String(wav.array(), 646, 4));
        assertEquals(3, wav.getInt(650));
        assertEquals(3, wav.get(656));

        // This originator is 35 characters, over the 32 bytes its field holds.
        BextChunk2 tooLong = new BextChunk2("d", "an originator over thirty-two chars", "", LocalDateTime.now(), "");
        assertThrows(BwfDataException.class, () -> write(folder.newFile("b.wav"), tooLong, out -> true));
        // A data writer that fails leaves the file unfinished.
        File failed = folder.newFile("c.wav");
        assertFalse(write(failed, BextChunk2.createDefault(), out -> false));
        // The RIFF size at offset 4 stays 0 when the data writer returns false.
        assertEquals(0, ByteBuffer.wrap(Files.readAllBytes(failed.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
    }

    @Test
    public void iamfWrapperChecksItsInputAndGivesAnEmptyRemainder() {
        IamfEncoderWrapper wrapper = IamfEncoderWrapper.create();
        // encode checks its count against the array, here 5 against 4 elements, and throws. The
        // raw encoder, by contrast, reports an empty buffer through an error code rather than an
        // exception.
        assertThrows(IndexOutOfBoundsException.class, () -> wrapper.encode(new float[4], 5));
        assertEquals(IamfEncoder.EncoderError.INVALID_ARGUMENT, wrapper.encoder.encode(ByteBuffer.allocate(0)).getCode());
        // Nothing buffered: the remainder is empty, not a failure.
        assertEquals(0, wrapper.encodeRemaining().remaining());
    }
}

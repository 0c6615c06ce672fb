/*
 * Checks the WAV header reader and writer, WavFileWriter's size bookkeeping and duration cap, and
 * PCM resampling, channel mapping and format conversion. The files come from Wavs in a temporary
 * folder. The header test reads a file that has an extra LIST chunk before data, then compares the
 * header written back against the first 44 bytes of a canonical file made from the same PCM.
 * Reading and writing must therefore agree on the 44-byte layout whatever other chunks the source
 * held.
 */
package app.audio.wav;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import app.audio.format.ChannelCount;
import app.audio.format.FileEncoding;
import app.audio.format.PcmEncoding;
import app.audio.format.SampleRate;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the recorders, converter and exporters share: headers, PCM conversion, the writer's cap. */
@RunWith(RobolectricTestRunner.class)
public class WavLibraryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void headerRoundTripsAndFindsDataAfterOtherChunks() throws Exception {
        // Six 16-bit samples make 12 bytes, three stereo frames.
        byte[] pcm = Wavs.pcm16(1, 2, 3, 4, 5, 6);
        File file = Wavs.write(folder.newFile("a.wav"), 1, 2, 44100, 16, pcm, true);
        WaveFileHeader read = WaveFileHeader.readFromFile(file);
        assertEquals(1, read.getAudioFormat());
        assertEquals(2, read.getChannels());
        assertEquals(44100, read.getSampleRate());
        // The byte rate is 44100 * 2 * 16 / 8 = 176400 and the block align is 2 channels * 2 bytes
        // = 4.
        assertEquals(176400, read.getByteRate());
        assertEquals(4, read.getBlockAlign());
        assertEquals(16, read.getBitsPerSample());
        assertEquals(pcm.length, read.getDataSize());
        // The data starts after the 44-byte layout plus the 18-byte LIST chunk (an 8-byte header
        // and a 10-byte payload), so the reader skips chunks it does not use.
        assertEquals(44 + 18, read.getDataOffset());

        // The written header must match a file that has no LIST chunk, so the extra chunk does not
        // carry over into toBytes.
        read.setDataSizeWithPadding(pcm.length);
        byte[] written = read.toBytes();
        byte[] canonical = Files.readAllBytes(Wavs.write(folder.newFile("b.wav"), 1, 2, 44100, 16, pcm, false).toPath());
        assertArrayEquals(Arrays.copyOf(canonical, 44), written);
        // The constructor takes the data size, channels, rate, bits and format, and yields the
        // same 44 bytes.
        assertArrayEquals(written, new WaveFileHeader(pcm.length, (short) 2, 44100, (short) 16, (short) 1).toBytes());
    }

    @Test
    public void writerKeepsSizesCurrentAndStopsAtItsDurationLimit() throws Exception {
        File file = folder.newFile("rec.wav");
        try (WavFileWriter writer = new WavFileWriter(file, FileEncoding.ENCODING_PCM_16BIT, ChannelCount.getMono(), SampleRate.RATE_48k)) {
            // The first 40 frames fit under the cap. The second write adds only 8 of its 40
            // frames, for 48 in all, and the third adds nothing, giving 96 data bytes.
            writer.setDurationLimit(1); // 48 frames of 16-bit mono
            writer.writeSamples(new float[40]);
            float[] more = new float[40];
            Arrays.fill(more, 0.5f);
            writer.writeSamples(more);
            writer.writeSamples(more);
        }
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 96, wav.limit());
        // The RIFF size (36 + data) and the data size reflect the capped length, not the 120
        // frames offered.
        assertEquals(36 + 96, wav.getInt(4));
        assertEquals(96, wav.getInt(40));
        // Byte 44 + 80 is frame 40, the first frame of the second write, and 0.5 scales to 16384.
        assertEquals(16384, wav.getShort(44 + 80));
        assertEquals(48000, WaveFileHeader.readFromFile(file).getSampleRate());
    }

    @Test
    public void resamplesByInterpolationAndMapsChannels() {
        // The ramp holds 441 frames, 10 ms at 44.1 kHz, with sample i equal to i * 50.
        short[] ramp = new short[441];
        for (int i = 0; i < ramp.length; i++) {
            ramp[i] = (short) (i * 50);
        }
        ByteBuffer src = ByteBuffer.allocate(ramp.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        src.asShortBuffer().put(ramp);
        ByteBuffer out = ByteBuffer.wrap(PcmConverter.resample(src, 44100, 48000, 1, PcmEncoding.PCM_16)).order(ByteOrder.LITTLE_ENDIAN);
        // 441 * 48000 / 44100 gives 480 output frames.
        assertEquals(480 * 2, out.limit());
        assertEquals(459, out.getShort(10 * 2)); // frame 10 lies at 9.1875: 459.375 truncated
        // Frame 479 maps to 479 * 44100 / 48000 ≈ 440.08, so source sample 440 is used with no
        // later neighbour: 440 * 50 = 22000.
        assertEquals(22000, out.getShort(479 * 2)); // the last frame pairs with itself
        // At equal rates the source's own backing array comes back rather than a copy.
        assertSame(src.array(), PcmConverter.resample(src, 48000, 48000, 1, PcmEncoding.PCM_16));

        PcmConverter converter = new PcmConverter();
        // Stereo to mono averages each pair: (100 + 300) / 2 = 200 and (-100 + -200) / 2 = -150.
        // Mono to stereo repeats each sample in both channels.
        assertArrayEquals(Wavs.pcm16(200, -150), converter.convertChannels(PcmEncoding.PCM_16, Wavs.pcm16(100, 300, -100, -200), 16, 2, 1));
        assertArrayEquals(Wavs.pcmFloat(0.25f, 0.25f, -1f, -1f), converter.convertChannels(PcmEncoding.PCM_FLOAT, Wavs.pcmFloat(0.25f, -1f), 32, 1, 2));

        // The class name is fully qualified because this package has its own PcmConverter.
        // Conversion from 16-bit scales by 32768, so -32768 becomes -1 and 16384 becomes 0.5.
        byte[] floats = app.pitch.PcmConverter.convertPcm(Wavs.pcm16(-32768, 16384), PcmEncoding.PCM_16, PcmEncoding.PCM_FLOAT, 1f, ByteOrder.LITTLE_ENDIAN);
        assertArrayEquals(Wavs.pcmFloat(-1f, 0.5f), floats);
        // On the way back, 2.0 clamps to 32767 and -0.5 becomes -16384.
        assertArrayEquals(Wavs.pcm16(32767, -16384), app.pitch.PcmConverter.convertPcm(Wavs.pcmFloat(2f, -0.5f), PcmEncoding.PCM_FLOAT, PcmEncoding.PCM_16, 1f, ByteOrder.LITTLE_ENDIAN));
    }
}

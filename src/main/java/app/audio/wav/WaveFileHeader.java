/*
 * Models the header of a RIFF/WAVE file: the RIFF and WAVE ids, the fmt chunk fields, an optional
 * fact chunk and the id and size of the data chunk. readFromFile parses an existing file chunk by
 * chunk into these public fields and records where the sample data starts. The five-argument
 * constructor fills in a plain header for writing. writeTo and toBytes serialize the fields back
 * in file order, and getHeaderSize must agree with what writeTo emits because toBytes allocates
 * exactly that many bytes. byteRate and blockAlign change only when updateByteRate and
 * updateBlockAlign are called after the fields they read.
 */
package app.audio.wav;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.pitch.SpatialLog;

public class WaveFileHeader {
    public String riffId = "RIFF";
    public int riffSize;
    public String waveId = "WAVE";
    public String fmtId = "fmt ";
    /**
     * This is the size of the fmt chunk body. A value of 16 covers the fields from audioFormat to
     * bitsPerSample, and a larger value means extraData follows them.
     */
    public int fmtSize = 0x10;
    public short audioFormat;
    public short channels;
    public int sampleRate;
    public int byteRate;
    public short blockAlign;
    public short bitsPerSample;
    public byte[] extraData;
    public String factId;
    public int factSize;
    public byte[] factData;
    public String dataId = "data";
    public int dataSize = 0;
    /**
     * This is the offset of the first sample byte. The default 4 * 11 = 44 is the header size with
     * a 16-byte fmt chunk, no fact chunk and the data chunk header; readFromFile replaces it with
     * the real position.
     */
    public long dataOffset = Integer.BYTES * 11L;

    /**
     * dataSize is the byte length of the samples. riffSize counts everything after the RIFF size
     * field, which is the remaining 36 bytes of this header layout plus the data. Channels, rate
     * and bit depth are set before updateByteRate and updateBlockAlign read them; for example,
     * 44100 Hz 16-bit stereo gives byteRate 176400 and blockAlign 4.
     */
    public WaveFileHeader(int dataSize, short channels, int dataSampleRate, short bitsPerSample, short audioFormat) {
        this.setRiffSize(dataSize + 36);
        this.setFmtSize(16);
        this.setAudioFormat(audioFormat);
        this.setChannels(channels);
        this.setSampleRate(dataSampleRate);
        this.setBitsPerSample(bitsPerSample);
        this.updateByteRate();
        this.updateBlockAlign();
        this.setDataSize(dataSize);

    }

    /**
     * Leaves every field at its default; readFromFile starts from this and fills fields as it
     * meets their chunks.
     */
    public WaveFileHeader() {
    }

    public void setWaveId(String waveId) {
        this.waveId = waveId;
    }

    public void setRiffId(String riffId) {
        this.riffId = riffId;
    }

    public void setRiffSize(int riffSize) {
        this.riffSize = riffSize;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }




    /**
     * The buffer is sized by getHeaderSize and set little-endian, the byte order RIFF uses for its
     * integers.
     */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(getHeaderSize()).order(ByteOrder.LITTLE_ENDIAN);
        writeTo(buffer);
        return buffer.array();
    }

    public void updateBlockAlign() {
        // bytes per frame: channels * bits per sample / 8
        this.blockAlign = (short) ((this.channels * this.bitsPerSample) / 8);

    }

    public void updateByteRate() {

        // Example: 48000 Hz, 24-bit mono gives 48000 * 24 * 1 / 8 = 144000 bytes per second.
        this.byteRate = this.sampleRate * this.bitsPerSample * this.channels / 8;
    }

    /**
     * Sets riffSize together with dataSize, deriving it from the current header size, so extraData
     * and any fact chunk must be set before calling this. For a 44-byte header and 1000 data
     * bytes, riffSize becomes 1036.
     */
    public void setDataSizeWithPadding(int dataSize) {
        this.dataSize = dataSize;
        this.riffSize = getHeaderSize() - 8 + dataSize;
    }

    /**
     * The caller must supply a little-endian buffer with at least getHeaderSize() bytes remaining.
     * Ids are written as the bytes of their strings, so each needs four one-byte characters to
     * keep the layout.
     */
    public void writeTo(ByteBuffer buffer) {
        buffer.put(this.riffId.getBytes(StandardCharsets.UTF_8));
        buffer.putInt(this.riffSize);
        buffer.put(this.waveId.getBytes(StandardCharsets.UTF_8));
        buffer.put(this.fmtId.getBytes(StandardCharsets.UTF_8));
        buffer.putInt(this.fmtSize);
        buffer.putShort(this.audioFormat);
        buffer.putShort(this.channels);
        buffer.putInt(this.sampleRate);
        buffer.putInt(this.byteRate);
        buffer.putShort(this.blockAlign);
        buffer.putShort(this.bitsPerSample);

        if (this.extraData != null) {
            buffer.put(this.extraData);
        }

        // The fact chunk is written only when factId is non-empty, and in that case factData must
        // be set.
        if (!(TextUtils.isEmpty(factId))) {
            buffer.put(this.factId.getBytes(StandardCharsets.UTF_8));
            buffer.putInt(factSize);
            buffer.put(this.factData);

        }
        buffer.put(this.dataId.getBytes(StandardCharsets.UTF_8));
        buffer.putInt(dataSize);
    }

    public short getAudioFormat() {
        return audioFormat;
    }

    public short getBitsPerSample() {
        return bitsPerSample;
    }

    public short getBlockAlign() {
        return blockAlign;
    }

    public int getByteRate() {
        return byteRate;
    }

    public short getChannels() {
        return channels;
    }

    public int getDataSize() {
        return dataSize;
    }



    /**
     * This is the position of the data chunk's size field, which writeTo puts in the last four
     * bytes of the header; for a 44-byte header it is 40.
     */
    public long getDataSizeOffset() {
        return getHeaderSize() - getIdLength();
    }

    public long getDataOffset() {
        return dataOffset;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * 36 covers the RIFF id, RIFF size, WAVE id, fmt id, fmt size and the 16-byte fmt body. The
     * fact chunk adds its id, a size field and factSize bytes, and the data chunk header adds 8. A
     * header with neither extraData nor fact is therefore 44 bytes.
     */
    public int getHeaderSize() {
        int headerSize = 36;
        if (extraData != null) {
            headerSize += extraData.length;
        }
        if (!TextUtils.isEmpty(factId)) {
            headerSize += factId.length();
            headerSize += Integer.BYTES;
            headerSize += factSize;
        }
        headerSize += dataId.length();
        headerSize += Integer.BYTES;
        return headerSize;

    }

    /**
     * After the 12-byte RIFF preamble, chunks are read until the end of the file. For each one,
     * the four-byte id and size are read, the chunk is handled by its id, and the file pointer
     * moves to the chunk's end. Reaching the end of the file while reading a chunk id returns the
     * header built so far. Any IOException is logged and rethrown.
     */
    public static WaveFileHeader readFromFile(File srcFile) throws IOException {
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(srcFile, "r");) {
            WaveFileHeader wavFile = new WaveFileHeader();
            byte[] buffer = new byte[Short.BYTES];
            byte[] buffer4 = new byte[Integer.BYTES];
            readFully(randomAccessFile, buffer4);
            wavFile.setRiffId(app.pitch.PcmConverter.bytesToString(buffer4));
            readFully(randomAccessFile, buffer4);

            wavFile.setRiffSize(app.pitch.PcmConverter.readInt32(buffer4));
            readFully(randomAccessFile, buffer4);
            wavFile.setWaveId(app.pitch.PcmConverter.bytesToString(buffer4));
            while (true) {
                //get Chunk Id
                int offset = 0;
                // A short read is retried for the rest of the id; end of file here is the normal
                // way out of the outer loop.
                while (offset < Integer.BYTES) {
                    int temp = randomAccessFile.read(buffer4, offset, Integer.BYTES - offset);
                    if (temp == -1) {
                        return wavFile;
                    }
                    offset += temp;
                }

                String chunkId = app.pitch.PcmConverter.bytesToString(buffer4);
                readFully(randomAccessFile, buffer4);
                int chunkDataSize = app.pitch.PcmConverter.readInt32(buffer4);
                // The size field is unsigned in the file, so seeking uses its unsigned long value
                // while the setters keep the raw int.
                long readChunkDataSize = chunkDataSize & 0xFFFFFFFFL;
                switch (chunkId) {
                    case "fmt ":
                        wavFile.setFmtId(chunkId);
                        wavFile.setFmtSize(chunkDataSize);
                        readFully(randomAccessFile, buffer);
                        wavFile.setAudioFormat(app.pitch.PcmConverter.readInt16(buffer));
                        readFully(randomAccessFile, buffer);
                        wavFile.setChannels(app.pitch.PcmConverter.readInt16(buffer));
                        readFully(randomAccessFile, buffer4);
                        wavFile.setSampleRate(app.pitch.PcmConverter.readInt32(buffer4));
                        readFully(randomAccessFile, buffer4);
                        wavFile.setByteRate(app.pitch.PcmConverter.readInt32(buffer4));
                        readFully(randomAccessFile, buffer);
                        wavFile.setBlockAlign(app.pitch.PcmConverter.readInt16(buffer));
                        readFully(randomAccessFile, buffer);
                        wavFile.setBitsPerSample(app.pitch.PcmConverter.readInt16(buffer));
                        // Bytes of the fmt chunk beyond its 16 standard ones are kept as extraData
                        // after checking that the file still holds them. A chunk of 16 bytes or
                        // fewer yields no extraData.
                        int extraDataSize = chunkDataSize - 16;
                        if (extraDataSize > 0) {
                            long remaining = randomAccessFile.length() - randomAccessFile.getFilePointer();
                            if (extraDataSize > remaining) {
                                throw new IOException("can't read expected bytes[expect=" + extraDataSize + ",available=" + remaining);
                            }
                            byte[] extraData = new byte[extraDataSize];
                            readFully(randomAccessFile, extraData);
                            wavFile.setExtraData(extraData);
                        }
                        break;
                    case "data":
                        wavFile.setDataId(chunkId);
                        wavFile.setDataSize(chunkDataSize);
                        long currentPos = randomAccessFile.getFilePointer();
                        // Records where the sample bytes start and then seeks past them, so chunks
                        // after the data chunk are still read.
                        wavFile.dataOffset = currentPos;
                        currentPos += readChunkDataSize;
                        randomAccessFile.seek(currentPos);
                        break;
                    case "fact":
                        wavFile.setFactId(chunkId);
                        wavFile.setFactSize(chunkDataSize);
                        // Only the first four bytes of the fact body are stored.
                        byte[] factData = new byte[Integer.BYTES];
                        readFully(randomAccessFile, factData);
                        wavFile.setFactData(factData);
                        // the fact data already read belongs to this chunk
                        currentPos = randomAccessFile.getFilePointer() + readChunkDataSize - factData.length;
                        randomAccessFile.seek(currentPos);
                        break;
                    default:
                        // Unknown chunks are logged and skipped by their declared size.
                        SpatialLog.debug("Unknown chunk id: \"" + chunkId + "\"." + readChunkDataSize + " bytes will be Skipped.");
                        currentPos = randomAccessFile.getFilePointer() + readChunkDataSize;
                        randomAccessFile.seek(currentPos);
                        break;

                }
            }
        } catch (IOException ex) {
            SpatialLog.error("build WaveFileHeader failed", ex);
            // The caught exception is not attached as a cause; only its message is carried.
            throw new IOException("build WaveFileHeader failed:" + ex.getMessage());


        }

    }

    /**
     * Byte length of a chunk id, used to step back from the end of the header to the data size
     * field.
     */
    public static long getIdLength() {
        return 4L;
    }

    /**
     * Relies on a single read call filling the whole buffer; a short read or end of file (-1)
     * throws.
     */
    public static void readFully(RandomAccessFile raf, byte[] buffer) throws IOException {
        int read = raf.read(buffer);
        if (read != buffer.length) {
            throw new IOException("can't read expected bytes[expect=" + buffer.length + ",actual=" + read);

        }
    }

    /**
     * Keeps the caller's array itself, unlike setFactData, which stores a copy.
     */
    public final void setExtraData(byte[] extraData) {
        this.extraData = extraData;
    }

    public void setFactData(byte[] factData) {
        this.factData = Arrays.copyOf(factData, factData.length);

    }

    public void setFactSize(int factSize) {
        this.factSize = factSize;
    }

    public void setFactId(String factId) {
        this.factId = factId;
    }

    public void setAudioFormat(short audioFormat) {
        this.audioFormat = audioFormat;
    }

    public void setBitsPerSample(short bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public void setBlockAlign(short blockAlign) {
        this.blockAlign = blockAlign;
    }

    public void setByteRate(int byteRate) {
        this.byteRate = byteRate;
    }

    public void setChannels(short channels) {
        this.channels = channels;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public void setDataSize(int dataSize) {
        this.dataSize = dataSize;
    }

    public void setFmtId(String fmtId) {
        this.fmtId = fmtId;
    }

    public void setFmtSize(int fmtSize) {
        this.fmtSize = fmtSize;
    }


}

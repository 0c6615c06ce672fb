package app.audio3;

import android.content.Context;

import com.draratro.spatialsound.virtualizer.Virtualizer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.pitch.SpatialLog;

/**
 * 13ch float 입력을 1024 프레임 단위로 2ch float로 변환 + 남은 프레임 버퍼링.
 * - 입력: 13ch interleaved float32 LE 샘플 (프레임 = 52바이트)
 * - 출력: 2ch interleaved float32 LE 샘플 (프레임 = 8바이트)
 * - outputBytes : process() 출력 버퍼
 * - inputBytes  : 프레임 데이터 (1024프레임 * 13ch * 4바이트 = 53248바이트)
 */
public final class VirtualizerProcessor {
    public static final Companion Companion = new Companion();
    public static final String TAG = VirtualizerProcessor.class.getSimpleName();
    public static final ByteBuffer EMPTY_BUFFER =
            ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN);
    public static final Virtualizer.EQBandParam[] EQ_BANDS = {
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.HIGHBOOST, 600.0f, 0.45f, -8.0f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.PEAK, 1200.0f, 4.0f, 0.8f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.DIP, 2500.0f, 2.0f, 1.9f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.PEAK, 4600.0f, 3.5f, 7.2f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.PEAK, 7000.0f, 4.0f, 1.2f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.DIP, 9000.0f, 5.0f, 7.7f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.PEAK, 12150.0f, 2.5f, 8.2f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.HIGHBOOST, 22000.0f, 0.7f, -9.0f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.THRU, 0.0f, 1.0f, 0.0f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.THRU, 0.0f, 1.0f, 0.0f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.THRU, 0.0f, 1.0f, 0.0f),
            new Virtualizer.EQBandParam(Virtualizer.EqualizerType.THRU, 0.0f, 1.0f, 0.0f)
    };
    public final Virtualizer virtualizer;
    public final byte[] inputBytes;
    public final byte[] outputBytes;
    public final ByteBuffer outputBuffer;
    // process() 가 이전 호출에서 남긴 미처리 프레임 (float32 LE)
    public ByteBuffer pending;
    public VirtualizerProcessor(Context context) {
        Virtualizer virtualizer = new Virtualizer(context);

        this.virtualizer = virtualizer;
        pending = EMPTY_BUFFER;

        final int n = 1024;
        // Both arrays are reused for every full chunk; processChunk copies out of outputBytes
        // before the next call overwrites it.
        inputBytes = new byte[n * 52];
        outputBytes = new byte[n * 8];
        outputBuffer = ByteBuffer.wrap(outputBytes).order(ByteOrder.LITTLE_ENDIAN);

        if (!virtualizer.open()) {
            SpatialLog.error(TAG, "Failed to open virtualizer");
            throw new IllegalStateException("Failed to open virtualizer");
        } else {
            int result = virtualizer.setEQParams(EQ_BANDS);
            if (result != 0) {
                throw new IllegalStateException("Failed to set EQ params to virtualizer: " + Virtualizer.Companion.getErrorDescription(result) + " (" + result + ")");
            }
        }
    }

    public final void release() {
        if (!virtualizer.close()) {
            SpatialLog.warn(TAG, "Failed to close virtualizer");
        }
        // Dropping pending keeps leftover frames out of any later stream.
        pending = EMPTY_BUFFER;
    }

    /**
     * pcm13ch를 1024 프레임 단위로 처리해서 2ch LE float 배열 반환.
     * 1024 프레임에 못 미치는 나머지 프레임은 pending에 보관해서 다음 호출에 이어 처리.
     *
     * @param pcm13ch  13ch interleaved float32 LE 샘플 (프레임 = 52바이트)
     * @param isLast 스트림 마지막인 경우 true
     * @return 2ch interleaved float32 LE 샘플 (프레임 = 8바이트)
     */
    public final float[] process(float[] pcm13ch, boolean isLast) throws MessageException {
        // 이번 호출분 데이터를 13ch 기준 float[] → ByteBuffer LE로 변환
        ByteBuffer thisPcm = ByteBuffer.allocate(pcm13ch.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        // asFloatBuffer is a view, so this fills thisPcm while its own position stays at 0 and all
        // bytes remain readable.
        thisPcm.asFloatBuffer().put(pcm13ch);

        // 이전 잔여분(pending) + 이번 입력분 합치기
        ByteBuffer buffer = ByteBuffer.allocate(pending.remaining() + thisPcm.remaining()).order(ByteOrder.LITTLE_ENDIAN);
        if (pending.remaining() > 0) {
            // put consumes pending; pending is replaced on every path below.
            buffer.put(pending);
        }
        buffer.put(thisPcm);
        ((Buffer) buffer).flip();

        // 이번 호출분 전체 프레임 수 — 마지막 호출이면 나머지 전부 포함
        int totalFrames = buffer.remaining() / 52;
        // 300 pending plus 2000 new frames make 2300. Not last: 2 chunks, 4096 floats out, 252
        // frames kept. Last: 4600 floats out, the 252 handled as a final short chunk.
        int maxOutputFrames = isLast ? totalFrames : (totalFrames / 1024) * 1024;
        float[] result = new float[maxOutputFrames * 2];

        int inputFrameIdx = 0;
        int outputOffset = 0;

        while (totalFrames - inputFrameIdx >= 1024) {
            processChunk(buffer, inputFrameIdx, result, outputOffset);
            outputOffset += 1024 * 2;
            inputFrameIdx += 1024;
        }

        int remaining = totalFrames - inputFrameIdx;
        if (remaining > 0) {
            if (isLast) {
                processLastChunk(buffer, inputFrameIdx, remaining, result, outputOffset);
                pending = EMPTY_BUFFER;
            } else {
                // Leftovers go into a fresh buffer, since buffer is rebuilt on each call.
                pending = ByteBuffer.allocate(remaining * 52).order(ByteOrder.LITTLE_ENDIAN);
                ((Buffer) buffer).position(inputFrameIdx * 52);
                pending.put(buffer);
                ((Buffer) pending).flip();
            }
        } else {
            pending = EMPTY_BUFFER;
        }

        return result;
    }

    public final void processChunk(ByteBuffer byteBuffer, int inputFrameIdx, float[] result, int outputOffset) throws MessageException {
        // 1. 입출력 버퍼 준비
        ((Buffer) outputBuffer).clear();
        ((Buffer) byteBuffer).position(inputFrameIdx * 52);
        // Reads exactly one 1024-frame chunk; the loop in process only calls this while that many
        // frames remain.
        byteBuffer.get(inputBytes, 0, 1024 * 52);

        // 2. Virtualizer 처리
        int status = virtualizer.process(inputBytes, outputBytes);
        if (status != 0) {
            throw new MessageException("Virtualizer couldn't process a chunk: " + Virtualizer.Companion.getErrorDescription(status));
        }

        // 3. outputBytes(LE, float32 2ch) → result 필요한 자리만큼 읽어서 저장
        int count = 1024 * 2;
        // Guards against writing past the end of result.
        if (outputOffset + count > result.length)
            throw new MessageException("process1024Chunk: output out-of-bounds — outputOffset=" + outputOffset + " count=" + count + " size=" + result.length);
        // outputBuffer was cleared, so the float view starts at the first output byte.
        outputBuffer.asFloatBuffer().get(result, outputOffset, count);
    }

    /**
     * 1024 프레임에 못 미치는 마지막 남은 프레임 처리
     */
    public final void processLastChunk(ByteBuffer byteBuffer, int inputFrameIdx, int remaining, float[] result, int outputOffset) throws MessageException {
        // 1. 실제 데이터 복사 (연결용 버퍼)
        int n = remaining * 52;
        byte[] dataBytes = new byte[n];
        ((Buffer) byteBuffer).position(inputFrameIdx * 52);
        byteBuffer.get(dataBytes, 0, n);

        // 2. Virtualizer 처리
        byte[] chunkOutput = new byte[remaining * 8];
        // setLastData is called before process for this chunk; the buffers here are sized to the
        // remaining frames, not 1024.
        virtualizer.setLastData();
        int status = virtualizer.process(dataBytes, chunkOutput);
        if (status != 0) {
            throw new MessageException("Virtualizer couldn't process the last chunk: " + Virtualizer.Companion.getErrorDescription(status));
        }

        // 3. chunkOutput(LE, float32 2ch) → result 필요한 자리만큼 읽어서 저장
        int count = remaining * 2;
        if (outputOffset + count > result.length)
            throw new MessageException("processLastChunk: output out-of-bounds — outputOffset=" + outputOffset + " count=" + count + " size=" + result.length);
        ByteBuffer.wrap(chunkOutput).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(result, outputOffset, count);
    }

    public final void reset() {
        // A failed reset is only logged; pending is cleared regardless.
        boolean result = virtualizer.reset();
        if (!result) {
            SpatialLog.error(TAG, "Failed to reset virtualizer");
        }
        pending = EMPTY_BUFFER;
    }

    public static final class Companion {
        public Companion() {
        }
    }

}

package j0;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Format;
import androidx.media3.common.Metadata;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.BaseRenderer;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.metadata.MetadataDecoderFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.extractor.metadata.MetadataDecoder;
import androidx.media3.extractor.metadata.MetadataInputBuffer;

/**
 * A renderer for metadata.
 */
public final class c_2 extends BaseRenderer implements Handler.Callback {

  // Factory for decoders of the supported formats.
  public final MetadataDecoderFactory C;
  // Receiver of the decoded metadata.
  public final b_2 D;
  // Handler on the output thread, or null to output on the calling thread.
  public final Handler E;
  // Whether metadata is output as soon as it is decoded.
  public final boolean G;
  // Input buffer shared by all decode calls.
  public final MetadataInputBuffer F;

  // Decoder for the current stream.
  public MetadataDecoder H;
  // Whether the input stream has ended.
  public boolean I;
  // Whether all metadata has been output.
  public boolean J;
  // Subsample offset taken from the last read format.
  public long K;
  // Decoded metadata waiting to be output.
  public Metadata L;
  // Offset of the current stream, or -9223372036854775807L if not set.
  public long M;

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which metadata should be output or
   *     {@code null} to output on the calling thread.
   */
  public c_2(b_2 output, Looper outputLooper) {
    this(output, outputLooper, MetadataDecoderFactory.DEFAULT);
  }

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which metadata should be output or
   *     {@code null} to output on the calling thread.
   * @param decoderFactory A factory from which to obtain decoders.
   */
  public c_2(
          b_2 output,
          Looper outputLooper,
          MetadataDecoderFactory decoderFactory) {
    this(output, outputLooper, decoderFactory, /* outputMetadataEarly= */false);
  }

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which metadata should be output or
   *     {@code null} to output on the calling thread.
   * @param decoderFactory A factory from which to obtain decoders.
   * @param outputMetadataEarly Whether to output metadata as it is loaded, rather than when its
   *     presentation time is reached.
   */
  public c_2(
          b_2 output,
          Looper outputLooper,
          MetadataDecoderFactory decoderFactory,
          boolean outputMetadataEarly) {
    // The value 5 is passed to the base renderer as is.
    super(5);
    this.D = checkNotNull(output);
    this.E = outputLooper == null ? null : Util.createHandler(outputLooper, this);
    this.C = checkNotNull(decoderFactory);
    this.G = outputMetadataEarly;
    F = new MetadataInputBuffer();
    // The offset stays unset until onStreamChanged supplies one, and x0 requires it to be set.
    M = -9223372036854775807L;
  }

  @Override
  public int supportsFormat(Format format) {
    if (C.supportsFormat(format)) {
      // A format is supported only if the factory can build a decoder for it. The reported level
      // then also depends on whether format.cryptoType is zero.
      return RendererCapabilities.create(format.cryptoType == 0 ? 4 : 2);
    } else {
      return RendererCapabilities.create(0);
    }
  }

  @Override
  public String getName() {
    return "MetadataRenderer";
  }

  @Override
  public boolean isEnded() {
    return J;
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public void render(long positionUs, long elapsedRealtimeUs) {
    // Each pass reads at most one buffer and outputs at most one pending item. The loop repeats
    // until a pass outputs nothing, which drains every item whose time has been reached.
    boolean continueInvoking = true;
    while (continueInvoking) {
      B0();
      continueInvoking = A0(positionUs);
    }
  }

  @Override
  public void onPositionReset(long positionUs, boolean joining, boolean mayRenderStartOfStream) {
    // Pending metadata is dropped and both end flags are cleared, so reading resumes from the new
    // position.
    L = null;
    I = false;
    J = false;
  }

  @Override
  public void onStreamChanged(
          Format[] formats,
          long startPositionUs,
          long offsetUs,
          MediaSource.MediaPeriodId mediaPeriodId) {
    // L.presentationTimeUs is relative to the old offset, so it is rebased before M is overwritten. For example,
    // 500 + 1000 - 1200 = 300 when the offset moves from 1000 to 1200.
    H = C.createDecoder(formats[0]);
    Metadata metadata = L;
    if (metadata != null) {
      L = metadata.copyWithPresentationTimeUs((metadata.presentationTimeUs + M) - offsetUs);
    }
    M = offsetUs;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        z0((Metadata) msg.obj);
        return true;
      default:
        // Only code 1, posted by y0, is expected here.
        throw new IllegalStateException();
    }
  }

  @Override
  public void onDisabled() {
    L = null;
    H = null;
    // After onDisabled, x0 cannot be called until onStreamChanged sets a new offset.
    M = -9223372036854775807L;
  }

  public final boolean A0(long positionUs) {
    boolean outputMetadata = false;
    // Metadata is output early when G is set, otherwise once the stream-relative position reaches
    // its time.
    if (L != null && (G || L.presentationTimeUs <= x0(positionUs))) {
      y0(L);
      L = null;
      outputMetadata = true;
    }
    // J becomes true only after the last pending item has been output, not as soon as input ends.
    if (I && L == null) {
      J = true;
    }
    return outputMetadata;
  }

  public final void B0() {
    // At most one decoded item is held at a time. No more input is read until it has been output.
    if (I || L != null) {
      return;
    }
    // The buffer is shared with w0, so it must be cleared before every read.
    F.clear();
    FormatHolder formatHolder = getFormatHolder();
    int result = readSource(formatHolder, F, 0);
    // A -5 result carries a new format in formatHolder; a -4 result fills the buffer.
    if (result == -5) {
      Format format = checkNotNull(formatHolder.format);
      K = format.subsampleOffsetUs;
    } else if (result == -4) {
      if (F.isEndOfStream()) {
        I = true;
      } else if (F.timeUs >= getLastResetPositionUs()) {
        F.subsampleOffsetUs = K;
        F.flip();
        Metadata metadata = Util.castNonNull(H).decode(F);
        if (metadata != null) {
          List entries = new ArrayList<>(metadata.length());
          w0(metadata, entries);
          // If unwrapping leaves no entries, nothing is kept pending and the next pass reads
          // again.
          if (!entries.isEmpty()) {
            // The time is stored relative to M, in the same way A0 compares it.
            L = new Metadata(x0(F.timeUs), entries);
          }
        }
      }
    }
  }

  // Unwraps entries that carry metadata of another supported format; other entries are kept as they are.
  public final void w0(Metadata metadata, List decodedEntries) {
    for (int i = 0; i < metadata.length(); i++) {
      Format wrappedMetadataFormat = metadata.get(i).getWrappedMetadataFormat();
      if (wrappedMetadataFormat != null && C.supportsFormat(wrappedMetadataFormat)) {
        MetadataDecoder wrappedMetadataDecoder = C.createDecoder(wrappedMetadataFormat);
        byte[] wrappedMetadataBytes =
                checkNotNull(metadata.get(i).getWrappedMetadataBytes());
        // This reuses the shared input buffer and overwrites the outer data, which the caller has
        // already decoded.
        F.clear();
        F.ensureSpaceForWrite(wrappedMetadataBytes.length);
        Util.castNonNull(F.data).put(wrappedMetadataBytes);
        F.flip();
        Metadata innerMetadata = wrappedMetadataDecoder.decode(F);
        if (innerMetadata != null) {
          w0(innerMetadata, decodedEntries);
        }
      } else {
        decodedEntries.add(metadata.get(i));
      }
    }
  }

  public final long x0(long timeUs) {
    // Both the time and the offset must be set. For example, a time of 1500000 with M = 1000000
    // gives 500000.
    checkState(timeUs != -9223372036854775807L);
    checkState(M != -9223372036854775807L);
    return timeUs - M;
  }

  public final void y0(Metadata metadata) {
    if (E != null) {
      // Code 1 matches the only case that handleMessage accepts.
      E.obtainMessage(1, metadata).sendToTarget();
    } else {
      z0(metadata);
    }
  }

  public final void z0(Metadata metadata) {
    D.z(metadata);
  }
}

package j0;

import F1.o_2;

import S.u_2;

import V.O_2;

import Z.C0_2;
import Z.f1_2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import p0.D_2;

/**
 * A renderer for metadata.
 */
public final class c_2 extends Z.b_2 implements Handler.Callback {

  // Factory for decoders of the supported formats.
  public final j0.a_2 C;
  // Receiver of the decoded metadata.
  public final b_2 D;
  // Handler on the output thread, or null to output on the calling thread.
  public final Handler E;
  // Whether metadata is output as soon as it is decoded.
  public final boolean G;
  // Input buffer shared by all decode calls.
  public final G0.b_2 F;

  // Decoder for the current stream.
  public G0.a_2 H;
  // Whether the input stream has ended.
  public boolean I;
  // Whether all metadata has been output.
  public boolean J;
  // Subsample offset taken from the last read format.
  public long K;
  // Decoded metadata waiting to be output.
  public u_2 L;
  // Offset of the current stream, or -9223372036854775807L if not set.
  public long M;

  /**
   * @param output The output.
   * @param outputLooper The looper associated with the thread on which metadata should be output or
   *     {@code null} to output on the calling thread.
   */
  public c_2(b_2 output, Looper outputLooper) {
    this(output, outputLooper, j0.a_2.a);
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
          j0.a_2 decoderFactory) {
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
          j0.a_2 decoderFactory,
          boolean outputMetadataEarly) {
    // The value 5 is passed to the base renderer as is.
    super(5);
    this.D = o_2.q(output);
    this.E = outputLooper == null ? null : O_2.y(outputLooper, this);
    this.C = o_2.q(decoderFactory);
    this.G = outputMetadataEarly;
    F = new G0.b_2();
    // The offset stays unset until r0 supplies one, and x0 requires it to be set.
    M = -9223372036854775807L;
  }

  @Override
  public int b(S.o_2 format) {
    if (C.b(format)) {
      // A format is supported only if the factory can build a decoder for it. The reported level
      // then also depends on whether format.P is zero.
      return f1_2.F(format.P == 0 ? 4 : 2);
    } else {
      return f1_2.F(0);
    }
  }

  @Override
  public String getName() {
    return "MetadataRenderer";
  }

  @Override
  public boolean d() {
    return J;
  }

  @Override
  public boolean i() {
    return true;
  }

  @Override
  public void j(long positionUs, long elapsedRealtimeUs) {
    // Each pass reads at most one buffer and outputs at most one pending item. The loop repeats
    // until a pass outputs nothing, which drains every item whose time has been reached.
    boolean continueInvoking = true;
    while (continueInvoking) {
      B0();
      continueInvoking = A0(positionUs);
    }
  }

  @Override
  public void l0(long positionUs, boolean joining, boolean mayRenderStartOfStream) {
    // Pending metadata is dropped and both end flags are cleared, so reading resumes from the new
    // position.
    L = null;
    I = false;
    J = false;
  }

  @Override
  public void r0(
          S.o_2[] formats,
          long startPositionUs,
          long offsetUs,
          D_2.b_2 mediaPeriodId) {
    // L.b is relative to the old offset, so it is rebased before M is overwritten. For example,
    // 500 + 1000 - 1200 = 300 when the offset moves from 1000 to 1200.
    H = C.a(formats[0]);
    u_2 metadata = L;
    if (metadata != null) {
      L = metadata.c((metadata.b + M) - offsetUs);
    }
    M = offsetUs;
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 1:
        z0((u_2) msg.obj);
        return true;
      default:
        // Only code 1, posted by y0, is expected here.
        throw new IllegalStateException();
    }
  }

  @Override
  public void i0() {
    L = null;
    H = null;
    // After i0, x0 cannot be called until r0 sets a new offset.
    M = -9223372036854775807L;
  }

  public final boolean A0(long positionUs) {
    boolean outputMetadata = false;
    // Metadata is output early when G is set, otherwise once the stream-relative position reaches
    // its time.
    if (L != null && (G || L.b <= x0(positionUs))) {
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
    F.j();
    C0_2 formatHolder = Z();
    int result = t0(formatHolder, F, 0);
    // A -5 result carries a new format in formatHolder; a -4 result fills the buffer.
    if (result == -5) {
      S.o_2 format = o_2.q(formatHolder.b);
      K = format.t;
    } else if (result == -4) {
      if (F.m()) {
        I = true;
      } else if (F.p >= b0()) {
        F.t = K;
        F.u();
        u_2 metadata = O_2.i(H).a(F);
        if (metadata != null) {
          List entries = new ArrayList<>(metadata.j());
          w0(metadata, entries);
          // If unwrapping leaves no entries, nothing is kept pending and the next pass reads
          // again.
          if (!entries.isEmpty()) {
            // The time is stored relative to M, in the same way A0 compares it.
            L = new u_2(x0(F.p), entries);
          }
        }
      }
    }
  }

  // Unwraps entries that carry metadata of another supported format; other entries are kept as they are.
  public final void w0(u_2 metadata, List decodedEntries) {
    for (int i = 0; i < metadata.j(); i++) {
      S.o_2 wrappedMetadataFormat = metadata.e(i).a();
      if (wrappedMetadataFormat != null && C.b(wrappedMetadataFormat)) {
        G0.a_2 wrappedMetadataDecoder = C.a(wrappedMetadataFormat);
        byte[] wrappedMetadataBytes =
                o_2.q(metadata.e(i).c());
        // This reuses the shared input buffer and overwrites the outer data, which the caller has
        // already decoded.
        F.j();
        F.t(wrappedMetadataBytes.length);
        O_2.i(F.n).put(wrappedMetadataBytes);
        F.u();
        u_2 innerMetadata = wrappedMetadataDecoder.a(F);
        if (innerMetadata != null) {
          w0(innerMetadata, decodedEntries);
        }
      } else {
        decodedEntries.add(metadata.e(i));
      }
    }
  }

  public final long x0(long timeUs) {
    // Both the time and the offset must be set. For example, a time of 1500000 with M = 1000000
    // gives 500000.
    o_2.v(timeUs != -9223372036854775807L);
    o_2.v(M != -9223372036854775807L);
    return timeUs - M;
  }

  public final void y0(u_2 metadata) {
    if (E != null) {
      // Code 1 matches the only case that handleMessage accepts.
      E.obtainMessage(1, metadata).sendToTarget();
    } else {
      z0(metadata);
    }
  }

  public final void z0(u_2 metadata) {
    D.z(metadata);
  }
}

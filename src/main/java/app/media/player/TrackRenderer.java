/*
 * Renderer contract in which most methods name the media period they act on. enable takes a
 * RenderRequest together with a mapped track and samples, while prepare, disable and release take
 * the period. writeSample pushes one sample with its format, source and presentation time, and
 * canReuse and isSupported judge a RenderRequest.
 */
package app.media.player;

import S.C_2;
import p0.D_2;
import p0.m0_2;
import s0.q_2;

public interface TrackRenderer {
    void enable(RenderRequest renderRequest,
                m0_2 mappedTrack,
                q_2[] samples);

    void prepare(a0.B0_2 streams);

    void release(a0.B0_2 streams);

    void disable(a0.B0_2 streams);

    long getReadPositionUs(a0.B0_2 streams);

    boolean canReuse(RenderRequest renderRequest);

    boolean isReady(a0.B0_2 period);

    boolean isSupported(RenderRequest renderRequest);

    t0.b_2 getTimeline(a0.B0_2 mediaPeriodId);

    boolean writeSample(a0.B0_2 period,
                        C_2 format,
                        D_2.b_2 writerSamplesSource,
                        long presentationTimeUs);

    /**
     * Immutable bundle of the values passed to a renderer: period, format, drmSession value, start
     * and offset positions, speed, two flags, and a window start and end.
     */
    final class RenderRequest {
        public final a0.B0_2 mediaPeriodId;
        public final C_2 format;
        public final D_2.b_2 drmSession;
        public final long startPositionUs;
        public final long offsetUs;
        public final float playbackSpeed;
        public final boolean isLastChunk;
        public final boolean skipFlag;
        public final long windowStartUs;
        public final long windowEndUs;

        /**
         * Each argument is stored in the field of the same name, except oformat, which becomes
         * format.
         */
        public RenderRequest(a0.B0_2 mediaPeriodId,
                             C_2 oformat,
                             D_2.b_2 drmSession,
                             long startPositionUs,
                             long offsetUs,
                             float playbackSpeed,
                             boolean isLastChunk,
                             boolean skipFlag,
                             long windowStartUs,
                             long windowEndUs) {
            this.mediaPeriodId = mediaPeriodId;
            this.format = oformat;
            this.drmSession = drmSession;
            this.startPositionUs = startPositionUs;
            this.offsetUs = offsetUs;
            this.isLastChunk = isLastChunk;
            this.skipFlag = skipFlag;
            this.windowStartUs = windowStartUs;
            this.windowEndUs = windowEndUs;
            this.playbackSpeed = playbackSpeed;
        }
    }
}

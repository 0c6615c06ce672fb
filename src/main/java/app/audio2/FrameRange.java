package app.audio2;

import app.pitch.AudioMath;

public class FrameRange {

    public int startFrame;
    public int endFrame;
    public long duration;
    public int repeatCount;


    /**
     * Every argument is converted by AudioMath.msToByteCount with bytesPerFrame. Only duration
     * stays long; the others are narrowed to int.
     */
    public FrameRange(int startFrame, int endFrame, int duration, int repeatCount, int bytesPerFrame) {
        this.startFrame = (int)AudioMath.msToByteCount(startFrame, bytesPerFrame);
        this.endFrame = (int)AudioMath.msToByteCount(endFrame, bytesPerFrame);
        this.duration = AudioMath.msToByteCount(duration, bytesPerFrame);
        this.repeatCount = (int)AudioMath.msToByteCount(repeatCount, bytesPerFrame);
    }



    public int getStartFrame() {
        return startFrame;
    }

    public long getDuration() {
        return duration;
    }

    public int getEndFrame() {
        return endFrame;
    }
}

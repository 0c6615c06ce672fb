package app.audio2;

import app.pitch.AudioMath;

public class FrameRange {

    public int startFrame;
    public int endFrame;
    public long duration;
    public int repeatCount;


    /**
     * Every argument is converted by AudioMath.byteCountAt192k with bytesPerFrame. Only duration
     * stays long; the others are narrowed to int.
     */
    public FrameRange(int startFrame, int endFrame, int duration, int repeatCount, int bytesPerFrame) {
        this.startFrame = (int)AudioMath.byteCountAt192k(startFrame, bytesPerFrame);
        this.endFrame = (int)AudioMath.byteCountAt192k(endFrame, bytesPerFrame);
        this.duration = AudioMath.byteCountAt192k(duration, bytesPerFrame);
        this.repeatCount = (int)AudioMath.byteCountAt192k(repeatCount, bytesPerFrame);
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

/*
 * Mutable PCM buffer record whose busy flag drives reuse in BlockPool.
 */
package app.audio3;

public class PcmBlock {
    public float[] samples;
    public int channels;
    public int frames;
    /**
     * Volatile so that a busy check on one thread sees a release written on another; the pool's
     * lock covers acquire and release themselves.
     */
    public volatile boolean busy;

    public float[] getSamples() {
        return samples;
    }

    public int getChannels() {
        return channels;
    }

    public int getFrames() {
        return frames;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setSamples(float[] samples) {
        this.samples = samples;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public void setFrames(int frames) {
        this.frames = frames;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }
}

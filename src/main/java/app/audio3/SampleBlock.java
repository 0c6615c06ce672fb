/*
 * Reusable float buffer with a count and a busy flag, pooled by ThreadManager.obtainBuffer.
 */
package app.audio3;

public class SampleBlock {
    public float[] samples;
    public int count;
    public boolean busy;
    public boolean compact;

    /**
     * Compact blocks report their array length; others report length * 13 / 2 with integer
     * division, so 2048 samples give 13312 and 3 give 19. This throws if samples was never set.
     */
    public int getCapacity() {
        if (this.compact) {
            return this.samples.length;
        }
        return (this.samples.length * 13) / 2;
    }

    public float[] getSamples() {
        return this.samples;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isBusy() {
        return this.busy;
    }

    public boolean isCompact() {
        return this.compact;
    }

    /**
     * Reuses the existing array when the lengths match, so anyone still holding that array sees it
     * overwritten.
     */
    public void copySamples(float[] pcmData) {
        int packet = pcmData.length;
        if (this.samples == null || this.samples.length != packet) {
            this.samples = new float[packet];
        }
        System.arraycopy(pcmData, 0, this.samples, 0, packet);
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }
}

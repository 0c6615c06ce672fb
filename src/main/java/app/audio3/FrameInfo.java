/*
 * Holds per-frame metadata plus a sample array whose size comes from the object count and is
 * allocated lazily on read.
 */
package app.audio3;

public class FrameInfo {
    public long timestamp;
    public float[] samples;
    public int flags;
    public float[] scratch = new float[0];
    public int layoutId;
    public int objectCount;

    /**
     * Copies only the timestamp, layout id and object count; flags and samples stay at their
     * defaults, so the copy allocates its own samples on its first getSamples.
     */
    @Override
    public FrameInfo clone() {
        FrameInfo info = new FrameInfo();
        info.setTimestamp(getTimestamp());
        info.setLayoutId(getLayoutId());
        info.setObjectCount(getObjectCount());
        return info;
    }

    public int getLayoutId() {
        return this.layoutId;
    }

    public int getObjectCount() {
        return this.objectCount;
    }

    public float[] getSamples() {
        // Reallocates whenever the length differs from objectCount * 96 (for example, 13 objects
        // give 1248 floats), so changing the object count drops earlier contents, and a count of 0
        // gives an empty array.
        if (this.samples == null || this.samples.length != getSampleCount()) {
            this.samples = new float[getSampleCount()];
        }
        return this.samples;
    }

    public int getSampleCount() {
        return getObjectCount() * 96;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public int getFlags() {
        return this.flags;
    }

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}

package app.audio3;

/**
 * Reads float samples for a FrameInfo, given an AmbisonicsConverter, and reports size, duration
 * and spatial data.
 */
public interface DataSource {
    long getSize();
    boolean hasSpatialData();
    float[] readSamples(FrameInfo entry, AmbisonicsConverter converter);
    public long getDuration();
}

package app.audio2;

import com.draratro.spatialsound.renderer.Renderer;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Object layouts the spatial renderer takes its input in. SPATIAL13 is the 13-object layout of
 * the 13-channel takes and of decoded Ambisonics: eight objects around the listener at ear level,
 * four raised by 45 degrees between them, one overhead (azimuth counter-clockwise from the front,
 * in degrees). The native stand-ins (stubs/native) place channels by the same table.
 */
public enum SpatialLayout {
    SPATIAL13(new float[][] {
            {0, 0}, {45, 0}, {90, 0}, {135, 0}, {180, 0}, {225, 0}, {270, 0}, {315, 0},
            {45, 45}, {135, 45}, {225, 45}, {315, 45},
            {0, 90}
    });

    /** Azimuth and elevation of each object, by object id; every object is at radius 1. */
    public final float[][] positions;

    SpatialLayout(float[][] positions) {
        this.positions = positions;
    }

    public Stream<Renderer.ObjectMeta> objectMetadata() {
        return IntStream.range(0, positions.length).mapToObj(id ->
                new Renderer.ObjectMeta(id, new Renderer.Coordinate(positions[id][0], positions[id][1], 1f)));
    }
}

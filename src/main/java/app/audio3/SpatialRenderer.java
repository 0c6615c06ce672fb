/*
 * Renders object-interleaved float PCM to a speaker layout through the native Renderer at 48 kHz.
 * The constructor configures the renderer and allocates one direct input buffer per layout object
 * plus one output buffer. render splits the input into chunks of up to 2048 frames, deinterleaves
 * each chunk into the object buffers with feedObjects, and appends each rendered chunk to the
 * result.
 */
package app.audio3;

import com.draratro.spatialsound.renderer.Renderer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

import app.audio.format.ChannelLayout;
import app.audio2.SpatialLayout;
import app.pitch.SpatialLog;

public final class SpatialRenderer {
    public final FloatBuffer outputBuffer;
    public final int channelCount;
    public final Renderer renderer;
    public final Renderer.ObjectData[] objects;
    public final int objectCount;

    public SpatialRenderer(ChannelLayout channelLayout) {
        this.renderer = new Renderer();
        Renderer.SpeakerLayout speakerLayout = toSpeakerLayout(channelLayout);
        int configStatus = renderer.configure(
                speakerLayout,
                48000
        );
        if (configStatus != 0) {
            throw new RuntimeException("Renderer#configure failed: " + configStatus);
        }
        this.channelCount = speakerLayout.getChannelCount();
        objects = SpatialLayout.SPATIAL13.objectMetadata().map(it -> {
            // 8192 bytes hold 2048 floats, the most that render feeds each object per pass; the
            // output buffer likewise holds 2048 frames of channelCount samples.
            return new Renderer.ObjectData(it, ByteBuffer.allocateDirect(8192 * 1).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer());
        }).toArray(Renderer.ObjectData[]::new);
        objectCount = objects.length;
        outputBuffer = ByteBuffer.allocateDirect(8192 * channelCount).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer();
    }

    public static Renderer.SpeakerLayout toSpeakerLayout(ChannelLayout format) {
        switch (format) {
            case STEREO:
                return Renderer.SpeakerLayout.STEREO;
            case MULTI_7_1_4:
                return Renderer.SpeakerLayout.SEVEN_POINT_ONE_POINT_FOUR;
            case BINAURAL:
                return Renderer.SpeakerLayout.THIRTEEN;
        }
        throw new IllegalArgumentException("Unsupported format: " + format.toString());
    }

    /**
     * Round-robin deinterleave: sample i goes to object i % count, so with 3 objects s0, s1, s2
     * and s3 go to objects 0, 1, 2 and 0.
     */
    public static void feedObjects(FloatBuffer samples, Renderer.ObjectData[] objects) {
        int count = objects.length;
        int index = 0;
        while (samples.hasRemaining()) {
            objects[index].getInputPcm().put(samples.get());
            index++;
            index %= count;
        }
    }

    /**
     * With 13 objects and stereo output, 39000 input samples give 6000 output samples: the first
     * pass takes 26624 (2048 frames, 4096 out) and the second takes 12376 (952 frames, 1904 out).
     * A nonzero status returns an empty array, which drops the earlier chunks.
     */
    public float[] render(float[] input) {
        FloatBuffer output = FloatBuffer.allocate(input.length * channelCount / objectCount);
        FloatBuffer readBuffer = FloatBuffer.wrap(input);
        while(readBuffer.hasRemaining()) {
            int limit = 2048 * objectCount;
            int writableCount = Math.min(readBuffer.remaining(), limit);
            ((Buffer) readBuffer).limit(readBuffer.position() + writableCount);
            Arrays.stream(objects).forEach(it -> {
                ((Buffer) it.getInputPcm()).clear();
            });
            feedObjects(readBuffer, objects);
            Arrays.stream(objects).forEach(it -> {
                ((Buffer) it.getInputPcm()).flip();
            });
            ((Buffer) readBuffer).limit(readBuffer.capacity());

            ((Buffer) outputBuffer).clear();
            int result = renderer.process(
                    objects,
                    outputBuffer,
                    writableCount / objectCount
            );
            if (result != 0) {
                SpatialLog.error( "Rendering failed: " + result);
                return new float[]{};
            }
            ((Buffer) outputBuffer).limit(writableCount * channelCount / objectCount);
            output.put(outputBuffer);
        }
        return output.array();
    }
}

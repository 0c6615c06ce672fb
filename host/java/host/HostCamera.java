package host;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.util.SizeF;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's cameras and video encoder, described to Robolectric's shadows as a phone has them:
 * a back logical camera "0" (24 mm equivalent) over a wide "2" (24 mm) and a tele "3" (72 mm)
 * physical camera, a back ultra-wide "4" (13 mm) and a front camera "1" (26 mm, fixed focus), with
 * the characteristics the app reads; and one AVC encoder. Two shadows stand in for what the
 * hardware does between them, which Robolectric leaves out: {@link Encoder} gives an encoder an
 * input surface, and {@link CaptureSession} makes a repeating request produce frames at the
 * request's frame rate while the main looper runs. Each frame written to an encoder's input
 * surface is one line of text (frame number, camera, zoom ratio), queued with the sensor time as
 * its presentation time; the encoder passes it through as its output sample. Installed with
 * {@code @Config(shadows = {HostCamera.Encoder.class, HostCamera.CaptureSession.class})} and
 * {@link #install(Context)} (HostSession and the tests).
 */
public final class HostCamera {
    private HostCamera() {
    }

    /** Input surfaces and the encoders they feed. */
    private static final Map<Surface, MediaCodec> ENCODER_INPUTS = Collections.synchronizedMap(new WeakHashMap<>());

    public static void install(Context context) {
        CameraManager manager = context.getSystemService(CameraManager.class);
        boolean back = true;
        shadowOf(manager).addCamera("0", camera(back, 5.0f, new SizeF(7.2f, 5.4f), 10.0f, "2\u00003\u0000"));
        shadowOf(manager).addCamera("1", camera(!back, 3.6f, new SizeF(4.8f, 3.6f), 4.0f, null));
        shadowOf(manager).addCamera("2", camera(back, 5.0f, new SizeF(7.2f, 5.4f), 8.0f, null));
        shadowOf(manager).addCamera("3", camera(back, 8.32f, new SizeF(4.0f, 3.0f), 3.0f, null));
        shadowOf(manager).addCamera("4", camera(back, 1.5f, new SizeF(4.0f, 3.0f), 2.0f, null));

        MediaFormat avc = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 2160);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(avc).setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
    }

    private static CameraCharacteristics camera(boolean back, float focalLength, SizeF sensor, float maxZoom, String physicalIds) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, back ? CameraMetadata.LENS_FACING_BACK : CameraMetadata.LENS_FACING_FRONT);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, physicalIds == null
                ? new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE}
                : new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA});
        if (physicalIds != null) {
            shadow.set(CameraCharacteristics.LOGICAL_MULTI_CAMERA_PHYSICAL_IDS, physicalIds.getBytes(StandardCharsets.UTF_8));
        }
        shadow.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{focalLength});
        shadow.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, sensor);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, back ? 90 : 270);
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1.0f, maxZoom));
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, back ? 1 : 0);
        shadow.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, back ? 10.0f : 0.0f);
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, back
                ? new int[]{CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO}
                : new int[]{CameraMetadata.CONTROL_AF_MODE_OFF});
        shadow.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, back
                ? new int[]{CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON}
                : new int[]{CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF});
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = back
                ? new Range[]{new Range<>(15, 30), new Range<>(30, 30), new Range<>(60, 60)}
                : new Range[]{new Range<>(15, 30), new Range<>(30, 30)};
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        if (back) {
            sizes.addOutputSize(new Size(3840, 2160));
        }
        sizes.addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(640, 480));
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }

    /**
     * Does what the display does for a platform view shown on screen: each TextureView in it gets a
     * SurfaceTexture of the screen's size.
     */
    public static void show(View view) {
        if (view instanceof TextureView && ((TextureView) view).getSurfaceTextureListener() != null) {
            ((TextureView) view).getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1080, 1920);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** MediaCodec with an input surface: what is drawn into it becomes the encoder's input. */
    @Implements(MediaCodec.class)
    public static class Encoder extends ShadowMediaCodec {
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            Surface surface = new Surface(new SurfaceTexture(false));
            ENCODER_INPUTS.put(surface, codec);
            return surface;
        }

        /** The end of the surface's stream comes out after the frames before it, as an empty end-of-stream buffer. */
        @Implementation
        protected void signalEndOfInputStream() {
            int index = codec.dequeueInputBuffer(0);
            if (index >= 0) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
        }
    }

    /** A capture session whose repeating request produces frames, as a camera's sensor does. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class CaptureSession extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;
        private Runnable frames;
        private long frameNumber;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            stopFrames();
            Handler target = handler != null ? handler : new Handler(Looper.getMainLooper());
            Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            long periodMs = 1000 / (fps == null ? 30 : fps.getUpper());
            frames = new Runnable() {
                @Override
                public void run() {
                    if (frames != this) {
                        return;
                    }
                    capture(request, callback);
                    target.postDelayed(this, periodMs);
                }
            };
            target.postDelayed(frames, periodMs);
            return 1;
        }

        @Implementation
        @Override
        protected void close() {
            stopFrames();
            super.close();
        }

        private void stopFrames() {
            frames = null;
        }

        private void capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
            long timestampNs = SystemClock.elapsedRealtimeNanos();
            long number = frameNumber++;
            if (callback != null) {
                callback.onCaptureStarted(session, request, timestampNs, number);
            }
            Float zoom = request.get(CaptureRequest.CONTROL_ZOOM_RATIO);
            String cameraId = session.getDevice().getId();
            for (Surface surface : request.getTargets()) {
                MediaCodec encoder = ENCODER_INPUTS.get(surface);
                if (encoder != null) {
                    byte[] frame = String.format(Locale.ROOT, "frame %d camera %s zoom %.2f%n", number, cameraId, zoom == null ? 1.0f : zoom)
                            .getBytes(StandardCharsets.US_ASCII);
                    queue(encoder, frame, timestampNs / 1000);
                }
            }
            if (callback != null) {
                callback.onCaptureCompleted(session, request, TotalCaptureResultBuilder.newBuilder()
                        .set(CaptureResult.SENSOR_TIMESTAMP, timestampNs).build());
            }
        }

        /** An encoder with no free input buffer drops the frame, as a full surface queue does. */
        private static void queue(MediaCodec encoder, byte[] frame, long presentationTimeUs) {
            int index = encoder.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer input = encoder.getInputBuffer(index);
            input.put(frame);
            encoder.queueInputBuffer(index, 0, frame.length, presentationTimeUs, 0);
        }
    }
}

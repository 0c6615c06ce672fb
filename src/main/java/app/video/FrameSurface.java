package app.video;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.view.Surface;

/**
 * The surface a decoder renders into: a SurfaceTexture on the renderer's OES texture. awaitFrame
 * waits for the next decoded frame and latches it; drawFrame draws it into the current EGL surface,
 * turned upright and fitted, keeping its aspect, into the output size.
 */
public class FrameSurface implements SurfaceTexture.OnFrameAvailableListener {
    private final TextureRenderer renderer;
    private final SurfaceTexture surfaceTexture;
    private final Surface surface;
    private final float[] stMatrix = new float[16];
    private final Object frameLock = new Object();
    private boolean frameAvailable;
    private int inputWidth;
    private int inputHeight;
    private int outputWidth;
    private int outputHeight;

    public FrameSurface(TextureRenderer renderer) {
        this.renderer = renderer;
        surfaceTexture = new SurfaceTexture(renderer.getTextureId());
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }

    /** The decoded (stored) size and the encoder's output size. */
    public void setDimensions(int inWidth, int inHeight, int outWidth, int outHeight) {
        inputWidth = inWidth;
        inputHeight = inHeight;
        outputWidth = outWidth;
        outputHeight = outHeight;
        surfaceTexture.setDefaultBufferSize(inWidth, inHeight);
    }

    public Surface getSurface() {
        return surface;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture texture) {
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /** Waits up to timeoutMs for a frame; true once one arrived, which is then latched into the texture. */
    public boolean awaitFrame(long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (frameLock) {
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                frameLock.wait(left);
            }
            frameAvailable = false;
        }
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(stMatrix);
        return true;
    }

    /**
     * Draws the latched frame. rotationDeg is the input's display rotation; with swapDimensions the
     * output is stored a quarter turn back (its file says 90 degrees), so the frame is turned by
     * rotationDeg less 90.
     */
    public void drawFrame(int rotationDeg, boolean swapDimensions) {
        renderer.draw(positionMatrix(rotationDeg, swapDimensions, inputWidth, inputHeight, outputWidth, outputHeight),
                stMatrix);
    }

    /** The quad's matrix: a scale that fits the turned input into the output, after the turn. */
    static float[] positionMatrix(int rotationDeg, boolean swapDimensions, int inWidth, int inHeight,
                                  int outWidth, int outHeight) {
        int turn = ((rotationDeg - (swapDimensions ? 90 : 0)) % 360 + 360) % 360;
        boolean quarter = turn == 90 || turn == 270;
        float inAspect = quarter ? (float) inHeight / inWidth : (float) inWidth / inHeight;
        float outAspect = (float) outWidth / outHeight;
        float scaleX = inAspect < outAspect ? inAspect / outAspect : 1f;
        float scaleY = inAspect > outAspect ? outAspect / inAspect : 1f;
        float[] scale = new float[16];
        Matrix.setIdentityM(scale, 0);
        Matrix.scaleM(scale, 0, scaleX, scaleY, 1f);
        float[] rotation = new float[16];
        // The display rotation turns the picture clockwise; GL's positive angle turns it counter-clockwise.
        Matrix.setRotateM(rotation, 0, -turn, 0f, 0f, 1f);
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, scale, 0, rotation, 0);
        return result;
    }

    public void release() {
        surface.release();
        surfaceTexture.release();
    }
}

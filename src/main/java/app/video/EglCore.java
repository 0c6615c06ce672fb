/*
 * Sets up an EGL14 display, a GLES2 context and a window surface on an encoder's input Surface,
 * and fails with IllegalStateException when any step fails. The caller then calls makeCurrent
 * before drawing, sets each frame's time with setPresentationTime, and sends it with swapBuffers.
 * release undoes the setup in reverse order.
 */
package app.video;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * An EGL14 GLES2 context drawing into an encoder's input surface (a recordable window surface).
 * Frames are drawn after makeCurrent, stamped with setPresentationTime and sent with swapBuffers.
 */
public class EglCore {
    /**
     * Config attribute key for Android's recordable flag, set to 1 so the chosen config can feed a
     * video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public EglCore(Surface encoderInput) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY) {
            throw new IllegalStateException("No EGL display");
        }
        int[] version = new int[2];
        // The major and minor versions are written into slots 0 and 1 of the same array.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // Only one matching config is asked for; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IllegalStateException("No recordable EGL config");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT means the context shares objects with no other context.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            throw new IllegalStateException("eglCreateContext failed: " + EGL14.eglGetError());
        }
        surface = EGL14.eglCreateWindowSurface(display, configs[0], encoderInput, new int[]{EGL14.EGL_NONE}, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new IllegalStateException("eglCreateWindowSurface failed: " + EGL14.eglGetError());
        }
    }

    public void makeCurrent() {
        // The context and surface are bound to the calling thread only, so drawing must happen on
        // that thread.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new IllegalStateException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    /** The time the encoder gives the next swapped frame, in nanoseconds. */
    public void setPresentationTime(long nanoseconds) {
        // Applies to the next swapBuffers, so call it before the swap.
        EGLExt.eglPresentationTimeANDROID(display, surface, nanoseconds);
    }

    public boolean swapBuffers() {
        // Failure is reported by returning false, not by throwing.
        return EGL14.eglSwapBuffers(display, surface);
    }

    public void release() {
        // A null display means release already ran, so calling it again does nothing.
        if (display == null) {
            return;
        }
        // The context is unbound first so that the surface and context can be destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
        display = null;
        context = null;
        surface = null;
    }
}

package app.video;

import android.opengl.GLES20;

/** How the re-encoder's texture is sampled when a frame is scaled. */
public enum Interpolation {
    BILINEAR(GLES20.GL_LINEAR);

    /** The GL texture filter used for minification and magnification. */
    public final int glFilter;

    Interpolation(int glFilter) {
        this.glFilter = glFilter;
    }

    /** The constant named by value, in any letter case; BILINEAR for any other value. */
    public static Interpolation fromString(String value) {
        for (Interpolation interpolation : values()) {
            if (interpolation.name().equalsIgnoreCase(value)) {
                return interpolation;
            }
        }
        return BILINEAR;
    }
}

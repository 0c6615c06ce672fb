/*
 * Holds one GLES 2.0 program and one external texture for drawing a decoded frame. The constructor
 * only fills a direct vertex buffer, so it needs no GL context. init() must run before
 * getTextureId() or draw(), because both depend on the program, the attribute and uniform
 * locations, and the texture id that init() stores. draw() reads one interleaved buffer twice, at
 * different start offsets. release() deletes what init() made and zeroes the ids, so calling it a
 * second time does nothing.
 */
package app.video;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the external (OES) texture a decoder renders into as a full-viewport quad, through a
 * position matrix (rotation and scale) and the SurfaceTexture's texture matrix, sampled with the
 * chosen Interpolation. init() and draw() run on the thread whose EGL context is current.
 */
public class TextureRenderer {
    /**
     * Each vertex position is multiplied by uMVPMatrix. Each texture coordinate is transformed by
     * uSTMatrix, and only its xy is passed on to the fragment shader.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVPMatrix;\n"
                    + "uniform mat4 uSTMatrix;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "  gl_Position = uMVPMatrix * aPosition;\n"
                    + "  vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * The extension line must come first because samplerExternalOES is defined by
     * GL_OES_EGL_image_external. sTexture is never set, so it keeps its default of unit 0, which
     * matches glActiveTexture(GL_TEXTURE0) in draw().
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
                    + "precision mediump float;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "uniform samplerExternalOES sTexture;\n"
                    + "void main() {\n"
                    + "  gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
                    + "}\n";
    /** x, y, u, v of a triangle strip covering the viewport. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };

    private final Interpolation interpolation;
    /**
     * This is a direct buffer in native byte order, because the GLES20 attribute pointers read
     * vertex data from native memory.
     */
    private final FloatBuffer quad;
    /**
     * These stay 0 until init() runs. release() uses 0 to mean that nothing is held.
     */
    private int program;
    private int textureId;
    private int mvpLocation;
    private int stLocation;
    private int positionLocation;
    private int textureCoordLocation;

    public TextureRenderer(Interpolation interpolation) {
        this.interpolation = interpolation;
        // 16 floats at 4 bytes each gives a 64-byte buffer.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // The position is rewound after put() so that reads start at the first x.
        quad.put(QUAD).position(0);
    }

    public void init() {
        program = GLES20.glCreateProgram();
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // Deleting a shader after linking only flags it; GL frees it once the program it is
        // attached to is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Program link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // The locations are looked up once after linking and reused by every draw().
        mvpLocation = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        stLocation = GLES20.glGetUniformLocation(program, "uSTMatrix");
        positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
        textureCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The same interpolation filter is used both for shrinking and for enlarging.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, interpolation.glFilter);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, interpolation.glFilter);
        // External OES textures allow only clamp-to-edge wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getTextureId() {
        return textureId;
    }

    /** Clears the viewport to black and draws the texture through both matrices. */
    public void draw(float[] mvpMatrix, float[] stMatrix) {
        // The viewport is cleared to black first, so any area the quad leaves uncovered (when
        // mvpMatrix scales it down) shows black.
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // The stride is 16 bytes, which is 4 floats per vertex. Starting at float 0 reads x,y.
        // Starting at float 2 reads u,v, so the second vertex's u is at float 6.
        quad.position(0);
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(positionLocation);
        quad.position(2);
        GLES20.glVertexAttribPointer(textureCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(textureCoordLocation);
        // Both matrices are 16-float column-major arrays. GLES 2.0 requires transpose to be false.
        GLES20.glUniformMatrix4fv(mvpLocation, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(stLocation, 1, false, stMatrix, 0);
        // Four strip vertices make the two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        // glFinish blocks until GL has finished the draw, so the frame is complete when draw()
        // returns.
        GLES20.glFinish();
    }

    public void release() {
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }

    /**
     * Returns the compiled shader handle. It throws with the GL info log when compilation fails.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

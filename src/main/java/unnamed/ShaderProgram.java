/*
 * Compiles and links a vertex and a fragment shader, binds the three vertex attributes to fixed
 * locations before linking, and caches the matrix and UV-rectangle uniform locations. Each uniform
 * setter first makes this program current through GlRenderer.useProgram, because GLES uniform
 * calls apply to whichever program is in use. A caller makes the program current with begin, sets
 * the matrix, and points the attributes at one interleaved FloatBuffer with setVertices.
 * Afterwards it calls disableAttributes and end.
 */
package unnamed;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.Buffer;
import java.nio.FloatBuffer;

/**
 * A linked GLES 2 program for the batch's vertices: 9 floats each (x, y, z, u, v, r, g, b, a),
 * 36 bytes apart. The attributes are bound to locations 0, 1 and 2 before linking.
 */
public class ShaderProgram {
    public static final int POSITION = 0;
    public static final int TEX_COORD = 1;
    public static final int COLOR = 2;
    /**
     * 9 floats of 4 bytes each: the byte distance from one vertex to the next, shared by all three
     * attributes.
     */
    public static final int STRIDE = 36;
    public int program;
    public int matrixLocation;
    public int uvRectLocation;

    public ShaderProgram(String vertexSource, String fragmentSource) {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        // Bindings take effect only at link time, so they must come before glLinkProgram; the
        // locations then equal POSITION, TEX_COORD and COLOR without a lookup.
        GLES20.glBindAttribLocation(program, POSITION, "a_position");
        GLES20.glBindAttribLocation(program, TEX_COORD, "a_texCoord");
        GLES20.glBindAttribLocation(program, COLOR, "a_color");
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged and the object is still built; the uniform lookups below
        // then give -1, which glUniform calls ignore.
        if (status[0] == 0) {
            Log.e("AS Shader", "link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        matrixLocation = GLES20.glGetUniformLocation(program, "u_matrix");
        uvRectLocation = GLES20.glGetUniformLocation(program, "u_uvRect");
        GlRenderer.useProgram(program);
        // Points the u_texture sampler at texture unit 0, once, while this program is current.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0);
        setUvRect(0.0F, 0.0F, 1.0F, 1.0F);
    }

    /**
     * Returns the shader name even when compilation failed, after logging its info log, so the
     * failure surfaces again as a link failure.
     */
    public static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("AS Shader", "compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public void begin() {
        GlRenderer.useProgram(program);
    }

    public void end() {
        // Program 0 leaves no program in use.
        GlRenderer.useProgram(0);
    }

    public void setMatrix(Matrix4 matrix) {
        GlRenderer.useProgram(program);
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, matrix.values, 0);
    }

    /** Maps the vertex UVs into the rectangle u, v, width, height; 0, 0, 1, 1 leaves them as they are. */
    public void setUvRect(float u, float v, float width, float height) {
        GlRenderer.useProgram(program);
        GLES20.glUniform4f(uvRectLocation, u, v, width, height);
    }

    public void setVertices(FloatBuffer vertices) {
        setAttribute(POSITION, 3, vertices, 0);
        setAttribute(TEX_COORD, 2, vertices, 3);
        setAttribute(COLOR, 4, vertices, 5);
    }

    /**
     * For a FloatBuffer the position counts floats, so offsets 0, 3 and 5 start at bytes 0, 12 and
     * 20 of each 36-byte vertex, and the second vertex's colour is read at byte 56. setVertices
     * leaves the buffer positioned at 5, so code that fills it afterwards must reset the position.
     */
    public void setAttribute(int location, int size, FloatBuffer vertices, int offset) {
        ((Buffer) vertices).position(offset);
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(location);
    }

    /**
     * Undoes the enables made in setAttribute; without it the three arrays stay enabled for
     * whatever draws next.
     */
    public void disableAttributes() {
        GLES20.glDisableVertexAttribArray(POSITION);
        GLES20.glDisableVertexAttribArray(TEX_COORD);
        GLES20.glDisableVertexAttribArray(COLOR);
    }
}

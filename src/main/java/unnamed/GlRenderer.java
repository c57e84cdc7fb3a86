/*
 * One shader pair draws textured, tinted quads: the vertex shader maps a_texCoord into the texture
 * area u_uvRect, offset in xy and size in zw, and the fragment shader multiplies the texel by the
 * vertex colour. useProgram caches the bound program id so repeated binds skip the GL call. That
 * cache must match the real GL state, which is why init resets it for each new context.
 */
package unnamed;

import android.opengl.GLES20;

/** The engine's GLES 2 shaders and the program in use on the render thread. */
public class GlRenderer {
    /**
     * For example u_uvRect (0.5, 0, 0.25, 0.5) maps texture corner (1, 1) to (0.75, 0.5).
     */
    public static final String VERTEX_SHADER = "uniform mat4 u_matrix;\n"
            + "uniform vec4 u_uvRect;\n"
            + "attribute vec3 a_position;\n"
            + "attribute vec2 a_texCoord;\n"
            + "attribute vec4 a_color;\n"
            + "varying vec2 v_texCoord;\n"
            + "varying vec4 v_color;\n"
            + "void main() {\n"
            + "  gl_Position = u_matrix * vec4(a_position, 1.0);\n"
            + "  v_texCoord = u_uvRect.xy + a_texCoord * u_uvRect.zw;\n"
            + "  v_color = a_color;\n"
            + "}\n";
    public static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "uniform sampler2D u_texture;\n"
            + "varying vec2 v_texCoord;\n"
            + "varying vec4 v_color;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(u_texture, v_texCoord) * v_color;\n"
            + "}\n";
    /**
     * 0 means none bound, so the first useProgram after init always calls GL.
     */
    public static int currentProgram = 0;

    /** A new GL context has no program in use. */
    public static void init() {
        currentProgram = 0;
    }

    public static ShaderProgram createShader() {
        return new ShaderProgram(VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public static void useProgram(int program) {
        // Must run on the thread that owns the GL context; the static cache is shared by all
        // callers.
        if (currentProgram != program) {
            GLES20.glUseProgram(program);
            currentProgram = program;
        }
    }
}

/*
 * Holds a 4x4 float matrix and fills it with identity, orthographic or perspective projections in
 * the layout OpenGL reads.
 */
package unnamed;

/**
 * A 4x4 matrix in column-major order, as OpenGL takes it.
 */
public class Matrix4 {
    public static final Matrix4 IDENTITY = new Matrix4();
    /**
     * values[4*c+r] is row r of column c, so values[12], [13] and [14] hold the translation.
     */
    public final float[] values = new float[16];

    public Matrix4() {
        setIdentity();
    }

    public Matrix4(Matrix4 other) {
        System.arraycopy(other.values, 0, values, 0, 16);
    }

    public void setIdentity() {
        java.util.Arrays.fill(values, 0.0F);
        values[0] = values[5] = values[10] = values[15] = 1.0F;
    }

    /** Sets an orthographic projection of the box to the -1..1 cube, as glOrtho. */
    public void ortho(float left, float right, float bottom, float top, float near, float far) {
        setIdentity();
        // Example: left 0 and right 800 give scale 2/800 and offset -1, so x 0 maps to -1 and x
        // 800 to 1.
        values[0] = 2.0F / (right - left);
        values[5] = 2.0F / (top - bottom);
        values[10] = -2.0F / (far - near);
        values[12] = -(right + left) / (right - left);
        values[13] = -(top + bottom) / (top - bottom);
        values[14] = -(far + near) / (far - near);
    }

    /** Sets a perspective projection of the frustum, as glFrustum. */
    public void frustum(float left, float right, float bottom, float top, float near, float far) {
        // Cleared rather than set to identity because values[15] must stay 0.
        java.util.Arrays.fill(values, 0.0F);
        values[0] = 2.0F * near / (right - left);
        values[5] = 2.0F * near / (top - bottom);
        values[8] = (right + left) / (right - left);
        values[9] = (top + bottom) / (top - bottom);
        values[10] = -(far + near) / (far - near);
        // Puts -z into w, which makes the later divide by w perform the perspective.
        values[11] = -1.0F;
        values[14] = -2.0F * far * near / (far - near);
    }
}

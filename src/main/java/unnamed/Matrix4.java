package unnamed;

/**
 * A 4x4 matrix in column-major order, as OpenGL takes it.
 */
public class Matrix4 {
    public final float[] values = new float[16];
}

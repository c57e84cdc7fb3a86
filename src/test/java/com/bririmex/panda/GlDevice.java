/*
 * Shadows GLES20 under Robolectric so that asking for GL_MAX_TEXTURE_SIZE writes 8192 into the
 * caller's array at the given offset. Every other query leaves the array untouched.
 */
package com.bririmex.panda;

import android.opengl.GLES20;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/** The host's GPU: Robolectric answers no GL query, so this reports a device's texture size limit. */
@Implements(GLES20.class)
public class GlDevice extends ShadowGLES20 {
    @Implementation
    protected static void glGetIntegerv(int name, int[] params, int offset) {
        if (name == GLES20.GL_MAX_TEXTURE_SIZE) {
            params[offset] = 8192;
        }
    }
}

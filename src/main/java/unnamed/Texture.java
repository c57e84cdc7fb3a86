/*
 * Decodes an asset into a bitmap on the calling thread, then queues the texture under the engine's
 * frameLock. The render thread later calls upload, which creates the GL texture, sets filtering
 * and wrapping, frees the bitmap and marks the texture loaded. Width and height come from the
 * bitmap at construction and remain after it is freed. Filtering is read only in upload, so
 * setSmoothing must come before the upload to have effect.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import java.io.InputStream;

/**
 * A standalone image: decoded when made, queued in EngineCore.pendingPictures and uploaded by
 * drawFrame on the render thread, after which it is loaded. A missing file stays unloaded.
 */
public class Texture {
    public Bitmap bitmap;
    public int width;
    public int height;
    public int[] textureIds = new int[1];
    public boolean loaded = false;
    public boolean smoothing = true;

    /**
     * Leaves bitmap null and queues nothing, so upload returns at once and the texture never
     * becomes loaded.
     */
    public Texture() {
    }

    public Texture(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap == null) {
            return;
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        EngineCore engine = EngineCore.instance;
        // The list is drained by the render thread, so it is changed only while frameLock is held;
        // the unlock in finally keeps the lock from staying held if add throws.
        engine.frameLock.lock();
        try {
            engine.pendingPictures.add(this);
        } finally {
            engine.frameLock.unlock();
        }
    }

    /** A name without an extension is resolved as EngineCore.resolveAssetName does. */
    public Texture(String path) {
        this(decode(EngineCore.resolveAssetName(path)));
    }

    public static Bitmap decode(String file) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the asset's pixel size instead of scaling it by screen density,
            // and ARGB_8888 keeps full colour and alpha.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream stream = EngineCore.instance.activity.getAssets().open(file)) {
                return BitmapFactory.decodeStream(stream, null, options);
            }
        } catch (Exception e) {
            EngineCore.logError("Core", "Picture '" + file + "' not found.");
            return null;
        }
    }

    public boolean isReady() {
        return loaded;
    }

    /** Smoothing filters linearly when scaled; without it the nearest pixel is taken. */
    public void setSmoothing(boolean smoothing) {
        this.smoothing = smoothing;
    }

    public void upload() {
        // bitmap is null both before a successful decode and after an upload, so a second upload
        // does nothing.
        if (bitmap == null) {
            return;
        }
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        int filter = smoothing ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // GLES 2 repeats only power-of-two sizes; other sizes must clamp.
        boolean powerOfTwo = (width & width - 1) == 0 && (height & height - 1) == 0;
        // 256 & 255 is 0, so a 256 × 256 image repeats, while 300 & 299 is 256, so an image 300
        // wide clamps on both axes.
        int wrap = powerOfTwo ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        // The pixels now live in GL, so the bitmap's memory is released at once and this texture
        // cannot be uploaded again.
        bitmap.recycle();
        bitmap = null;
        loaded = true;
    }
}

/*
 * Wraps a TypedArray obtained from a context's styled attributes and forwards reads to it by
 * index. Whoever calls obtainStyledAttributes must call recycle when done, and after that neither
 * object may be read.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A thin wrapper over the framework's TypedArray.
 */
public class TintTypedArray {
    public final TypedArray wrapped;

    public TintTypedArray(TypedArray wrapped) {
        this.wrapped = wrapped;
    }

    public static TintTypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs, int defStyleAttr, int defStyleRes) {
        return new TintTypedArray(context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes));
    }

    /**
     * Gives out the same underlying array, so recycling it recycles this wrapper too.
     */
    public TypedArray getWrappedTypeArray() {
        return wrapped;
    }

    /** The drawable when the attribute names a resource, else null. */
    public Drawable getDrawableIfKnown(int index) {
        // getResourceId answers 0 when the attribute is unset or holds a plain value rather than a
        // reference, so such attributes give null instead of whatever getDrawable would build.
        return wrapped.getResourceId(index, 0) != 0 ? wrapped.getDrawable(index) : null;
    }

    public Drawable getDrawable(int index) {
        return wrapped.getDrawable(index);
    }

    public boolean hasValue(int index) {
        return wrapped.hasValue(index);
    }

    public int getInt(int index, int defValue) {
        return wrapped.getInt(index, defValue);
    }

    public ColorStateList getColorStateList(int index) {
        return wrapped.getColorStateList(index);
    }

    public void recycle() {
        wrapped.recycle();
    }
}

/*
 * Static view helpers: the layout direction, a version-gated save of attribute data, and a new
 * ViewAnimation over a view.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

/**
 * View helpers for the library-style pieces.
 */
public class ViewCompat {
    public static int getLayoutDirection(View view) {
        // Answers the resolved direction, LAYOUT_DIRECTION_LTR or LAYOUT_DIRECTION_RTL.
        return view.getLayoutDirection();
    }

    /** Keeps the attributes for the view inspector; before Android 10 there is none. */
    public static void saveAttributeDataForStyleable(View view, Context context, int[] styleable, AttributeSet attrs, TypedArray values, int defStyleAttr, int defStyleRes) {
        // Q is API 29; the method does not exist before that, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.saveAttributeDataForStyleable(context, styleable, attrs, values, defStyleAttr, defStyleRes);
        }
    }

    public static ViewAnimation animate(View view) {
        return new ViewAnimation(view);
    }
}

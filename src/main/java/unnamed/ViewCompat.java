package unnamed;

import android.view.View;

/**
 * View helpers for the library-style pieces.
 */
public class ViewCompat {
    public static int getLayoutDirection(View view) {
        return view.getLayoutDirection();
    }
}

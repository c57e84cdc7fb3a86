package unnamed;

import android.view.View;

/**
 * Hears a ViewAnimation; a cancelled animation gives onAnimationCancel, then onAnimationEnd.
 */
public interface ViewAnimationListener {
    void onAnimationStart(View view);

    void onAnimationEnd(View view);

    void onAnimationCancel(View view);
}

/*
 * Chains property changes onto the view's animator, each setter returning this. It adapts the
 * framework Animator callbacks to an androidx ViewPropertyAnimatorListener by passing the animated
 * view instead of the Animator.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import androidx.core.view.ViewPropertyAnimatorListener;

/**
 * An animation of a view's properties over the view's own View.animate().
 */
public class ViewAnimation {
    public final View view;
    /**
     * Taken once from view.animate(), which hands out the view's own animator, so two
     * ViewAnimation objects for one view drive the same animation.
     */
    public final ViewPropertyAnimator animator;

    public ViewAnimation(View view) {
        this.view = view;
        this.animator = view.animate();
    }

    public ViewAnimation alpha(float value) {
        animator.alpha(value);
        return this;
    }

    public ViewAnimation setDuration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ViewAnimation setListener(final ViewPropertyAnimatorListener listener) {
        // Replaces any listener set on that animator before; repeat callbacks are not forwarded,
        // and each forwarded callback calls listener without a null check.
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onAnimationStart(view);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onAnimationEnd(view);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onAnimationCancel(view);
            }
        });
        return this;
    }

    public void cancel() {
        // Stops the animation where it is, leaving the properties at their current values.
        animator.cancel();
    }
}

/*
 * Base view group for bar-style containers that fade themselves in and out, lay children out from
 * either edge, and consume all touch and hover events. animateVisibility builds an alpha animation
 * and hands it to the shared VisibilityListener, which stores it in the animator field and applies
 * the target visibility when it ends. setVisibility and any new animateVisibility call cancel a
 * running fade. While animator is non-null, getAnimatedVisibility reports the pending target
 * instead of the current visibility.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.ActionMenuView;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.bririmex.panda.R;

public abstract class AnimatedViewGroup extends ViewGroup {
	/**
	 * Tracks one fade at a time; cancelled stops a superseded animation's end callback from
	 * overwriting the visibility that replaced it.
	 */
	public class VisibilityListener implements ViewPropertyAnimatorListener {

		public boolean cancelled;
		public int targetVisibility;

		public VisibilityListener() {

			cancelled = false;
		}

		public VisibilityListener attach(ViewAnimation animator, int visibility) {

			AnimatedViewGroup.this.animator = animator;
			this.targetVisibility = visibility;
			return this;
		}

		@Override
		public void onAnimationCancel(View view) {

			cancelled = true;
		}

		@Override
		public void onAnimationEnd(View view) {

			if (cancelled)
				return;

			animator = null;
			AnimatedViewGroup.super.setVisibility(targetVisibility);
		}

		@Override
		public void onAnimationStart(View view) {

			// Keeps the view visible for the whole fade, even when fading out toward GONE or
			// INVISIBLE.
			AnimatedViewGroup.super.setVisibility(View.VISIBLE);
			cancelled = false;
		}
	}

	public ContentDelegate contentDelegate;
	public final Context context;

	public final VisibilityListener callback = new VisibilityListener();

	public boolean eatingTouch, eatingHover;
	public ViewAnimation animator;
	public int contentHeight;

	public ActionMenuView menuView;

	public AnimatedViewGroup(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnimatedViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedValue value = new TypedValue();
		Resources.Theme theme = context.getTheme();
		Context ctxt;
		// The context field uses barPopupTheme when the theme defines a non-zero resource for it;
		// otherwise it is the context passed in.
		if (theme.resolveAttribute(R.attr.barPopupTheme, value, true) && value.resourceId != 0)
			ctxt = new ContextThemeWrapper(context, value.resourceId);
		else
			ctxt = context;

		this.context = ctxt;
	}

	/**
	 * Measures the child within at most width pixels, passing availableHeight straight through as
	 * its height spec, and returns the width left over, never below zero: width 300, child 120 and
	 * padding 8 give 172.
	 */
	public int measureChildWidth(View view, int width, int availableHeight, int padding) {
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
		view.measure(childWidthSpec, availableHeight);
		return Math.max(0, width - view.getMeasuredWidth() - padding);
	}

	public static int offsetPosition(int value, int offset, boolean right) {

		return right ? value - offset : value + offset;
	}

	public int layoutChild(View child, int position, int top, int availableHeight, boolean right) {

		int childWidth = child.getMeasuredWidth();
		int childHeight = child.getMeasuredHeight();
		// Centres the child vertically in the band starting at top: a band 56 high and a child 24
		// high give an offset of 16.
		int vcenter = top + (availableHeight - childHeight) / 2;
		if (right) {
			int left = position - childWidth;
			child.layout(left, vcenter, position, vcenter + childHeight);
		} else {
			int childRight = position + childWidth;
			child.layout(position, vcenter, childRight, vcenter + childHeight);
		}
		// Returns a signed advance so callers can add it to the cursor either way: at position
		// 400, an 80-wide right-aligned child spans 320 to 400 and returns -80.
		if (right) {
			return -childWidth;
		} else {
			return childWidth;
		}
	}

	public abstract void setContentHeight(int h);

	public ViewAnimation animateVisibility(int visibility, long duration) {
		if (animator != null) {
			animator.cancel();
		}
		final ViewAnimation a;
		if (visibility == View.VISIBLE) {
			// Fading in from hidden starts fully transparent; fading out keeps the current alpha.
			if (getVisibility() != View.VISIBLE) {
				setAlpha(0.f);
			}
			a = ViewCompat.animate(this);
			a.alpha(1.f);
		} else {
			a = ViewCompat.animate(this);
			a.alpha(0.f);
		}
		a.setDuration(duration);
		callback.attach(a, visibility);
		a.setListener(callback);
		return a;
	}

	public int getAnimatedVisibility() {

		if (animator != null)
			return callback.targetVisibility;
		else
			return getVisibility();
	}

	public int getContentHeight() {
		return contentHeight;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		// Re-reads contentHeight through barStyle, falling back to 0, for the new configuration.
		TypedArray a = getContext().obtainStyledAttributes(null, R.styleable.AnimatedViewGroup, R.attr.barStyle, 0);
		int h = a.getLayoutDimension(R.styleable.AnimatedViewGroup_contentHeight, 0);
		a.recycle();

		setContentHeight(h);

		if (contentDelegate != null)
			contentDelegate.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onHoverEvent(MotionEvent ev) {

		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_HOVER_ENTER)
			eatingHover = false;

		// Once the enter event goes unhandled, later hover events skip super until exit or cancel;
		// always returning true consumes them.
		if (!eatingHover) {

			boolean handled = super.onHoverEvent(ev);
			if ((action == MotionEvent.ACTION_HOVER_ENTER) && !handled)
				eatingHover = true;
		}

		if ((action == MotionEvent.ACTION_HOVER_EXIT) || (action == MotionEvent.ACTION_CANCEL))
			eatingHover = false;

		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		int action = ev.getActionMasked();

		if (action == MotionEvent.ACTION_DOWN)
			eatingTouch = false;

		// Same rule for touch: an unhandled down makes the rest of the gesture bypass super until
		// up or cancel.
		if (!eatingTouch) {

			boolean handled = super.onTouchEvent(ev);
			if ((action == MotionEvent.ACTION_DOWN) && !handled)
				eatingTouch = true;
		}

		if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL))
			eatingTouch = false;

		return true;
	}

	@Override
	public void setVisibility(int visibility) {

		// Only an actual change cancels the running fade, so its end callback cannot undo this
		// value.
		if (visibility != getVisibility()) {
			if (animator != null) {
				animator.cancel();
			}
			super.setVisibility(visibility);
		}
	}
}

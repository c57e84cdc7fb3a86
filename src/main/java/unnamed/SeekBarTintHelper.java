/*
 * Gives a SeekBar a tintable tick-mark drawable. loadFromAttributes reads the thumb, the tick mark
 * and the tick tint list and mode from the style, then applyTint tints a mutated wrapper of the
 * mark. drawTickMarks paints max + 1 evenly spaced marks across the padded width. The state
 * methods keep the mark's drawable state in step with the bar.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.graphics.drawable.DrawableCompat;

import com.bririmex.panda.R;

public class SeekBarTintHelper extends ProgressBarHelper {
    public final SeekBar seekBar;
    /**
     * The current mark; applyTint may replace it with its tinted wrapper.
     */
    public Drawable tickMark;

    public ColorStateList tintList = null;
    public PorterDuff.Mode tintMode = null;
    /**
     * Set only when the matching attribute is present, so applyTint leaves an untinted mark alone.
     */
    public boolean hasTintList = false;
    public boolean hasTintMode = false;

    public SeekBarTintHelper(SeekBar view) {
        super(view);
        this.seekBar = view;
    }

    @Override
    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        super.loadFromAttributes(attrs, defStyleAttr);

        TintTypedArray raw = TintTypedArray.obtainStyledAttributes(seekBar.getContext(), attrs, R.styleable.SeekBarTintHelper, defStyleAttr, 0);
        ViewCompat.saveAttributeDataForStyleable(seekBar, seekBar.getContext(), R.styleable.SeekBarTintHelper, attrs, raw.getWrappedTypeArray(), defStyleAttr, 0);

        Drawable thumb = raw.getDrawableIfKnown(R.styleable.SeekBarTintHelper_android_thumb);
        if (null != thumb) {
            seekBar.setThumb(thumb);
        }

        // setTickMark runs applyTint before the tint attributes below are read; the applyTint at
        // the end applies them.
        setTickMark(raw.getDrawable(R.styleable.SeekBarTintHelper_tickMark));

        int id = R.styleable.SeekBarTintHelper_tickMarkTintMode;
        if (raw.hasValue(id)) {
            // The raw int is converted with the previous tintMode passed as the fallback.
            tintMode = PorterDuffCompat.parseTintMode(raw.getInt(id, -1), tintMode);
            hasTintMode = true;
        }
        id = R.styleable.SeekBarTintHelper_tickMarkTint;
        if (raw.hasValue(id)) {
            tintList = raw.getColorStateList(id);
            hasTintList = true;
        }
        raw.recycle();

        applyTint();
    }

    public final void applyTint() {
        if (tickMark != null && (hasTintList || hasTintMode)) {
            // mutate keeps the tint from reaching other drawables that share this one's state; the
            // wrapper replaces tickMark.
            tickMark = DrawableCompat.wrap(tickMark.mutate());
            if (hasTintList) {
                DrawableCompat.setTintList(tickMark, tintList);
            }
            if (hasTintMode) {
                DrawableCompat.setTintMode(tickMark, tintMode);
            }
            if (tickMark.isStateful()) {
                tickMark.setState(seekBar.getDrawableState());
            }
        }
    }

    public void drawTickMarks(Canvas canvas) {
        if (tickMark != null) {
            int max = seekBar.getMax();
            // Marks are drawn only when max is 2 or more, at each of the max + 1 positions from 0
            // to max.
            if (max > 1) {
                int width = tickMark.getIntrinsicWidth();
                int height = tickMark.getIntrinsicHeight();
                // An intrinsic size of -1 gives a half-extent of 1, so the mark is 2 × 2.
                int halfWidth = width >= 0 ? width / 2 : 1;
                int halfHeight = height >= 0 ? height / 2 : 1;
                tickMark.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);

                // E.g. width 200 with padding 10 on each side and max 4 gives a spacing of 45,
                // with marks at x = 10, 55, 100, 145 and 190.
                float spacing = (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / (float) max;
                // The translations add up across the loop, so the canvas is restored to the saved
                // count afterwards.
                int savedState = canvas.save();
                canvas.translate(seekBar.getPaddingLeft(), seekBar.getHeight() / 2);

                for (int i = 0; i <= max; ++i) {
                    tickMark.draw(canvas);
                    canvas.translate(spacing, 0.0F);
                }
                canvas.restoreToCount(savedState);
            }

        }
    }

    public void updateDrawableState() {
        Drawable mark = tickMark;
        // Invalidates only when setState reports a change.
        if (mark != null && mark.isStateful() && mark.setState(seekBar.getDrawableState())) {
            seekBar.invalidateDrawable(mark);
        }
    }

    public void jumpTickMarkState() {
        Drawable mark = tickMark;
        if (mark != null) {
            mark.jumpToCurrentState();
        }
    }

    public void setTickMark(Drawable mark) {
        // Detaches the old mark from the SeekBar before it is replaced.
        if (tickMark != null) {
            tickMark.setCallback(null);
        }

        tickMark = mark;
        if (mark != null) {
            mark.setCallback(seekBar);
            DrawableCompat.setLayoutDirection(mark, ViewCompat.getLayoutDirection(seekBar));
            if (mark.isStateful()) {
                mark.setState(seekBar.getDrawableState());
            }
            applyTint();
        }

        seekBar.invalidate();

    }
}

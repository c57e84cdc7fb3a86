/*
 * Checks that SeekBarTintHelper reads the tick mark drawable and its tint attributes, then draws
 * one mark for each step across the track. A stub Canvas sums translate offsets and, on each
 * drawRect, records that offset together with the paint's tint color and blend mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.SeekBar;
import com.bririmex.panda.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeekBarTintHelperTest {
    @Test
    public void drawsMaxPlusOneTintedMarksSpacedOverTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Attributes are built in code, so the tint color and mode under test are known exactly.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tickMark, "@drawable/tick_mark")
                .addAttribute(R.attr.tickMarkTint, "#ffff0000")
                .addAttribute(R.attr.tickMarkTintMode, "screen")
                .build();
        SeekBar seekBar = new SeekBar(activity);
        SeekBarTintHelper helper = new SeekBarTintHelper(seekBar);
        helper.loadFromAttributes(attrs, 0);
        // Max 4 gives five marks; 220 wide less 10 of padding on each side leaves 200, split into
        // 4 gaps of 50, so the marks fall at 10, 60, 110, 160 and 210.
        seekBar.setMax(4);
        seekBar.setPadding(10, 0, 10, 0);
        seekBar.layout(0, 0, 220, 40);

        List<String> marks = new ArrayList<>();
        helper.drawTickMarks(new Canvas() {
            // The offset accumulates across translate calls, so each drawRect records where that
            // mark sits.
            float x;

            @Override
            public void translate(float dx, float dy) {
                x += dx;
            }

            @Override
            public void drawRect(RectF rect, Paint paint) {
                // The tint is read back from the paint as a BlendModeColorFilter; its color is
                // logged as hex and its mode as the BlendMode name.
                BlendModeColorFilter tint = (BlendModeColorFilter) paint.getColorFilter();
                marks.add((int) x + " " + Integer.toHexString(tint.getColor()) + " " + tint.getMode());
            }
        });
        String tint = " ffff0000 " + BlendMode.SCREEN;
        assertEquals(List.of("10" + tint, "60" + tint, "110" + tint, "160" + tint, "210" + tint), marks);
    }
}

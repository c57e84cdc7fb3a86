/*
 * Exercises the fade-driven visibility of AnimatedViewGroup through Bar, a minimal subclass placed
 * in a real activity. Robolectric's main looper is idled for a set time to advance the fade
 * animator's clock. The tests check the alpha, visibility and animator left by a finished fade, a
 * cancelled fade, and the content height read from the theme.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.ContextThemeWrapper;
import android.view.View;
import com.bririmex.panda.R;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AnimatedViewGroupTest {
    private AnimatedViewGroup bar;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme wrapper supplies the styled attribute that the content height is read from.
        bar = new Bar(new ContextThemeWrapper(activity, R.style.BarTheme));
        activity.setContentView(bar);
        // Idling runs the pending attach and layout work before any test starts a fade.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void fadingOutEndsAtAlphaZeroAndGone() {
        bar.animateVisibility(View.GONE, 100);
        // The target visibility is reported at once, while the fade has only just begun.
        assertEquals(View.GONE, bar.getAnimatedVisibility());
        // 300 ms is well past the 100 ms duration; a finished fade leaves alpha 0, the view GONE,
        // and no animator held.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(0f, bar.getAlpha(), 0f);
        assertEquals(View.GONE, bar.getVisibility());
        assertNull(bar.animator);
    }

    @Test
    public void setVisibilityDuringAFadeCancelsIt() {
        bar.animateVisibility(View.GONE, 100);
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        // A direct setVisibility 40 ms into the 100 ms fade must stop it, or the fade's end would
        // later replace INVISIBLE with GONE.
        bar.setVisibility(View.INVISIBLE);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void theContentHeightComesFromTheStyledAttribute() {
        // A configuration change makes the view read its content height from the theme again and
        // pass it to setContentHeight.
        bar.onConfigurationChanged(new Configuration());
        assertEquals(48, bar.getContentHeight());
    }

    /**
     * Bar stores the height passed to it unchanged and has no children to lay out.
     */
    static class Bar extends AnimatedViewGroup {
        Bar(Context context) {
            super(context, null);
        }

        @Override
        public void setContentHeight(int height) {
            contentHeight = height;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }
    }
}

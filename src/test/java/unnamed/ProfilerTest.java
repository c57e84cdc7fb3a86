/*
 * Tests the button type Profiler. Its press state lives in the shared Profiler.defaults, which the
 * touch helper updates the way EngineCore.handleTouch would. A click counts only when the button
 * was drawn during the current frame and was both pressed and released inside its bounds. Each
 * click is reported once. A second test checks that a label ending in a space is drawn in full.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfilerTest {
    private final EngineCore engine = new EngineCore(Robolectric.buildActivity(ScoreRankingTest.Host.class).get(), null);

    // As EngineCore.handleTouch: the touch moves to x, y, then the buttons track it.
    private void touch(int x, int y) {
        engine.touchPoint.x = x;
        engine.touchPoint.y = y;
        Profiler.defaults.onTouch();
    }

    // The last touch was the release point; then no finger is down.
    private boolean releaseClicks(Profiler button) {
        // A position of -1, -1 means no finger is down, so the previous touch stands as the
        // release point.
        engine.touchPoint.x = -1;
        engine.touchPoint.y = -1;
        // isClicked is read before onRelease, since the release resets the shared press state.
        boolean clicked = button.isClicked();
        Profiler.defaults.onRelease();
        return clicked;
    }

    @Test
    public void clicksOnlyWhenPressedAndReleasedInsideAButtonDrawnThisFrame() {
        Profiler button = new Profiler(" ", 1);
        // No skin: the shared default skins may come from another test's atlas.
        button.setSkin(null);
        button.setBounds(10, 10, 50, 50);
        // Clearing old touches and then starting a new frame before draw marks the button as drawn
        // in this frame.
        Profiler.defaults.onRelease();
        Profiler.defaults.onFrame();
        button.draw();
        touch(20, 20);
        touch(30, 30);
        // Pressed at 20, 20 and released at 30, 30, both inside the bounds, so this counts as a
        // click.
        assertTrue(releaseClicks(button));
        // The click was already reported, so asking again gives false.
        assertFalse(button.isClicked());
        touch(20, 20);
        // Moving out to 100, 20 before the release cancels the press.
        touch(100, 20);
        assertFalse(releaseClicks(button));
        touch(100, 20);
        // A press that starts outside does not click, even when the finger then moves inside.
        touch(20, 20);
        assertFalse(releaseClicks(button));
        // A new frame with no draw leaves the button undrawn this frame, so even a press and
        // release inside it do not click.
        Profiler.defaults.onFrame();
        touch(20, 20);
        assertFalse(releaseClicks(button));
    }

    @Test
    public void aLabelEndingInASpaceIsDrawnWhole() {
        ArrayList<String> lines = new ArrayList<String>();
        // Each glyph is 10 wide, so "Play " measures 50 and fits the 300-wide bounds;
        // drawTextAligned logs every line it is given.
        new EngineCore(Robolectric.buildActivity(ScoreRankingTest.Host.class).get(), null) {
            public Sprite findGlyph(char ch) {
                Sprite glyph = new Sprite();
                glyph.rect.width = 10;
                return glyph;
            }

            public void drawTextAligned(String text, int x, int y, int width, int height, int align) {
                lines.add(text);
            }
        };
        Profiler button = new Profiler("Play ", 1);
        button.setSkin(null);
        button.setBounds(0, 0, 300, 100);
        button.draw();
        // A single line, with its trailing space kept, shows the label was neither cut nor split.
        assertEquals("[Play ]", lines.toString());
    }
}

/*
 * Shows the rating dialog on a fresh GameHost and presses its buttons. Five stars open the store
 * page, one star opens a feedback page, later only closes, and zero stars close without any page.
 * The RATE_ANSWERED pref is set to 1 for every answer except the zero-star one.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import unnamed.EngineCore;
import unnamed.RateDialog;
import unnamed.SocialMedia;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    GameHost host;
    RateDialog dialog;

    @Before
    public void setUp() {
        host = new GameHost();
        RateDialog.showRatingDialog();
        // Idling the main looper lets the dialog show before it is read as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (RateDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Sets the stars, presses rate, checks that the dialog closed and answers the activity it
     * started, or null if there was none.
     */
    Intent pressRate(int stars) {
        dialog.ratingBar.setRating(stars);
        dialog.rateButton.performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(host.app).getNextStartedActivity();
    }

    int answered() {
        return EngineCore.instance.getPrefInt(SocialMedia.RATE_ANSWERED, 0);
    }

    @Test
    public void highStarsOpenTheStoreRating() {
        Intent intent = pressRate(5);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store link names the app's package, com.bririmex.panda.
        assertEquals("market://details?id=com.bririmex.panda", intent.getDataString());
        assertEquals(1, answered());
    }

    @Test
    public void lowStarsOpenTheFeedbackPage() {
        Intent intent = pressRate(1);
        // Only the start and end of the feedback link are checked, so the app value in between can
        // change.
        assertTrue(intent.getDataString().startsWith("https://vendor.example/index.php?page=feedback&app="));
        assertTrue(intent.getDataString().endsWith("&platform=Android"));
        assertEquals(1, answered());
    }

    @Test
    public void laterMarksThePromptAnswered() {
        dialog.laterButton.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, answered());
    }

    @Test
    public void withNoStarsTheRightButtonOnlyCloses() {
        // With no stars, rate starts no activity and leaves the answer at 0.
        assertNull(pressRate(0));
        assertEquals(0, answered());
    }
}

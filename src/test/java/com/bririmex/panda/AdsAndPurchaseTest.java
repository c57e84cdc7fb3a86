/*
 * Drives the game through ads and the unlock purchase under Robolectric, using the level and tap
 * helpers inherited from Player and the host's frames. The ad network and billing service report
 * their results only in the log. The tests therefore read the first log line of each tag to detect
 * a missing interstitial or an unpaid purchase.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndPurchaseTest extends Player {
    @Test
    public void continueRunsTheInterstitialAndTheNextLevelFollows() {
        openLevel(game.desertPlayButton, 0);
        winLevel();
        tap(game.continueButton);
        // No interstitial is filled, so the ad state is already inactive after the tap; one more
        // frame starts the next level, index 1.
        assertFalse(engine.adManager.state.active);
        assertEquals("no interstitial fill for " + engine.adManager.interstitialUnit, ShadowLog.getLogsForTag("AdNetwork").get(0).msg);
        host.frame();
        assertEquals(PLAYING, game.state);
        assertEquals(1, game.currentLevel);
    }

    @Test
    public void aPendingRewardShowsThePromoScreenAndCancelGoesOn() {
        openLevel(game.desertPlayButton, 0);
        host.tap(game.cancelPauseButton.getRect().centerX(), game.cancelPauseButton.getRect().centerY());
        // The ad state appears only some frames after the pause cancel, so frames run until it
        // exists before the reward flag can be set on it.
        while (engine.adManager.state == null) {
            host.frame();
        }
        // With a reward pending, the transition ends on the promo screen instead of the map.
        engine.adManager.state.rewardPending = true;
        host.settle();
        assertEquals(PROMO, game.state);
        tap(game.cancelButton);
        assertEquals(MAP, game.state);
    }

    @Test
    public void theRemoveAdsPanelStartsAPurchaseThatStaysUnpaid() {
        tap(game.bonusPanelButton);
        assertEquals("purchase of unlock not completed", ShadowLog.getLogsForTag("BillingService").get(0).msg);
        host.frame();
        assertEquals(MENU, game.state);
        assertTrue(drawn(game.bonusPanelButton));
        assertFalse(engine.isHeadless());
    }

    @Test
    public void aPaidUnlockTakesTheAdsAway() {
        // Ads are synced on first, so the banner is shown before the purchase.
        engine.syncAdState(true);
        assertFalse(engine.adManager.bannerHidden);
        assertTrue(drawn(game.bonusPanelButton));
        engine.socialExtras.billing.markPaid("unlock");
        // Back from the store's purchase screen.
        host.controller.pause().resume();
        // One frame after the resume is enough for the paid unlock to hide the banner and the
        // remove-ads button.
        host.frame();
        assertTrue(engine.adManager.bannerHidden);
        assertFalse(drawn(game.bonusPanelButton));
        openLevel(game.desertPlayButton, 0);
        tap(game.cancelPauseButton);
        assertEquals(MAP, game.state);
        // With the unlock paid, leaving a level creates no ad state at all.
        assertNull(engine.adManager.state);
    }
}

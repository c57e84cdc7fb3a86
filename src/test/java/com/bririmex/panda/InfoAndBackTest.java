/*
 * Checks the info screen reached from the main menu, and the back key. Every test starts with the
 * how-to flag cleared in prefs. Page links are read back from the next activity that Robolectric
 * records as started. The back-key test walks the state numbers down from a level's result screen
 * to the menu.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import unnamed.EngineCore;
import unnamed.Profiler;
import unnamed.SocialMedia;

@RunWith(RobolectricTestRunner.class)
public class InfoAndBackTest extends MenuTestBase {
    @Before
    public void setUp() {
        // With the flag at 0, play leads to the world select rather than the how-to world, which
        // the back-key walk through states 1 and 2 relies on.
        EngineCore.instance.putPrefInt("start_with_how_to", 0);
    }

    /**
     * Taps the button and answers the data string of the VIEW intent it started. If the tap
     * started no activity, the intent is null and the test errors on getAction.
     */
    String pageOpenedBy(Profiler button) {
        host.tap(button);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void theInfoScreenShowsTheBuildText() {
        open(game.infoButton);
        assertEquals(6, game.state);
        assertEquals("1.0 (1)", game.panelTexture);
    }

    @Test
    public void theSocialButtonsAndPrivacyOpenTheirPages() {
        open(game.infoButton);
        assertTrue(pageOpenedBy(game.facebookButton).startsWith("https://www.facebook.com/sharer/sharer.php?u="));
        assertEquals(SocialMedia.PAGES + "youtube", pageOpenedBy(game.youtubeButton));
        assertEquals(SocialMedia.PAGES + "instagram", pageOpenedBy(game.instagramButton));
        assertEquals(SocialMedia.PAGES + "twitter", pageOpenedBy(game.twitterButton));
        assertTrue(pageOpenedBy(game.privacyButton).endsWith("#PrivacyPolicy"));
    }

    @Test
    public void theConsentButtonShowsOnlyWhenConsentIsRequiredAndOpensTheForm() {
        open(game.infoButton);
        // Before consent is required, the button's drawn frame differs from
        // Profiler.defaults.frame, so it was not drawn. One frame after the flag is set, it
        // matches.
        assertNotEquals(Profiler.defaults.frame, game.consentButton.drawnFrame);
        EngineCore.instance.adManager.network.consentRequired = true;
        host.frame();
        assertEquals(Profiler.defaults.frame, game.consentButton.drawnFrame);
        host.tap(game.consentButton);
        // The tap is checked only through the AdNetwork log tag, by a message containing "consent
        // form".
        assertTrue(ShadowLog.getLogsForTag("AdNetwork").stream().anyMatch(log -> log.msg.contains("consent form")));
    }

    @Test
    public void theBackKeyLeadsOneScreenBackFromEachScreen() {
        host.back();
        assertEquals(0, game.state);
        open(game.infoButton);
        host.back();
        assertEquals(0, game.state);

        // Gives forest levels 0 to 2 a score of 1 before the map opens, so level button 3 can be
        // opened.
        for (int level = 0; level < 3; level++) {
            game.scores.submitScore(0, level, 1);
        }
        open(game.playButton);
        open(game.woodPlayButton);
        open(game.levelButtons[3]);
        assertEquals(3, game.state);
        host.back();
        assertEquals(2, game.state);
        open(game.levelButtons[3]);
        // finishLevel(false, 0) goes straight to state 4 with no flight. From there each back
        // press steps one screen down, through 2, 1 and 0.
        game.finishLevel(false, 0);
        assertEquals(4, game.state);
        int[] expected = {2, 1, 0};
        for (int state : expected) {
            host.back();
            assertEquals(state, game.state);
        }
    }
}

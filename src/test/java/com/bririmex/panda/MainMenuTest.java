/*
 * Checks the main menu's buttons on a freshly launched game: play on the first start and after the
 * how-to, the sound toggle and whether its choice survives a second GameHost, share, exit and more
 * games. Outgoing pages and the share chooser are read from the next activity Robolectric records
 * as started for the app.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.EngineCore;
import unnamed.SocialMedia;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest extends MenuTestBase {
    @Test
    public void playOpensTheHowToWorldOnTheFirstStart() {
        open(game.playButton);
        assertEquals(3, game.state);
        assertEquals(-4, game.currentWorld);
        // Reading with a default of 1 shows that the flag was written as 0, not just left unset.
        assertEquals(0, EngineCore.instance.getPrefInt("start_with_how_to", 1));
    }

    @Test
    public void playOpensTheWorldSelectOnceTheHowToWasShown() {
        EngineCore.instance.putPrefInt("start_with_how_to", 0);
        open(game.playButton);
        // With the flag already 0, play goes to state 1 instead of the how-to world.
        assertEquals(1, game.state);
    }

    @Test
    public void theSoundButtonTogglesSoundAndTheChoiceIsKept() {
        host.tap(game.soundButton);
        assertFalse(game.soundEnabled);
        assertSame(EngineCore.instance.findImage("sound_off"), game.soundButton.icon);
        assertFalse(game.menuMusic.playing);
        // The choice is stored as 0 under "sound" in the engine's settings preferences, where a
        // later start reads it.
        assertEquals(0, host.app.getSharedPreferences(EngineCore.instance.settingsName, 0).getInt("sound", 1));

        // A second GameHost in the same test reads those preferences, so it starts muted. One tap
        // brings sound and menu music back.
        GameHost again = new GameHost();
        again.runUntilLoaded(30000);
        assertFalse(again.game.soundEnabled);
        again.tap(again.game.soundButton);
        assertTrue(again.game.soundEnabled);
        assertTrue(again.game.menuMusic.playing);
    }

    @Test
    public void shareOffersAScreenshotThroughAChooser() {
        host.tap(game.shareButton);
        host.frame();
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is offered through a content URI of the app's provider, not a file path.
        assertEquals("content://com.bririmex.panda.provider/images/screen2share.png", uri.toString());
    }

    @Test
    public void exitFadesOutAndLeavesTheApp() {
        host.tap(game.cancelSettingsButton);
        host.run(300);
        // After 300 ms the fade is still running and the task is still in front. Only once settle
        // runs it to its end is the task moved back.
        assertFalse(shadowOf(host.app).isTaskMovedToBack());
        host.settle();
        assertTrue(shadowOf(host.app).isTaskMovedToBack());
    }

    @Test
    public void moreGamesOpensTheStore() {
        host.tap(game.moreGamesButton);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The store page is built from SocialMedia.PAGES with the suffix "games".
        assertEquals(SocialMedia.PAGES + "games", intent.getDataString());
    }
}

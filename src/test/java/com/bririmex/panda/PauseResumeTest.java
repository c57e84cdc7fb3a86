package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest extends Player {
    @Test
    public void theMusicPausesAndResumesWithTheGame() {
        MediaPlayer music = game.menuMusic.player;
        assertTrue(music.isPlaying());
        host.controller.pause().stop();
        assertFalse(music.isPlaying());
        host.controller.start().resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void aFlightInProgressGoesBackToPlacing() {
        openLevel(game.desertPlayButton, 0);
        launch();
        host.run(300);
        assertFalse(game.levelManager.isEditMode());
        host.controller.pause().stop();
        host.controller.start().resume();
        host.frame();
        assertTrue(game.levelManager.isEditMode());
        assertEquals(PLAYING, game.state);
    }
}

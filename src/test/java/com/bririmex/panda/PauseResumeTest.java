/*
 * Runs the activity lifecycle through the host's controller and checks what carries over. Menu
 * music stops with pause and stop and plays again with start and resume. The engine's two listener
 * hooks hear every step in a fixed order. A melon in flight goes back to placing.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.ActivityListener;
import unnamed.LifecycleListener;

@RunWith(RobolectricTestRunner.class)
public class PauseResumeTest extends Player {
    @Test
    public void theMusicPausesAndResumesWithTheGame() {
        // The MediaPlayer is taken before the pause, so the same object is checked after resume.
        MediaPlayer music = game.menuMusic.player;
        assertTrue(music.isPlaying());
        host.controller.pause().stop();
        assertFalse(music.isPlaying());
        host.controller.start().resume();
        assertTrue(music.isPlaying());
    }

    @Test
    public void theEngineListenersHearEachStepAndTheGameGoesOn() {
        ArrayList<String> heard = new ArrayList<String>();
        host.app.engine.activityListener = new ActivityListener() {
            public void onResume() {
                heard.add("activity resume");
            }

            public void onStop() {
                heard.add("activity stop");
            }

            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add("activity result");
            }
        };
        host.app.engine.lifecycleListener = new LifecycleListener() {
            public void onPause() {
                heard.add("pause");
            }

            public void onResume() {
                heard.add("resume");
            }

            public void onStop() {
                heard.add("stop");
            }

            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                heard.add("result");
            }
        };
        MediaPlayer music = game.menuMusic.player;
        host.controller.pause().stop();
        host.controller.start().resume();
        // Surface creation and a direct activity result are driven by hand. handleActivityResult
        // answers false for request 1 with result 0 and no data.
        host.view.onSurfaceCreated(null, null);
        assertFalse(host.app.engine.handleActivityResult(1, 0, null));
        assertTrue(music.isPlaying());
        // The expected string fixes both which listener hears each step and the order. Pause
        // reaches only the lifecycle listener; on stop, resume and result, the activity listener
        // hears first.
        assertEquals("[pause, activity stop, stop, activity resume, resume, activity resume, activity result, result]", heard.toString());
    }

    @Test
    public void aFlightInProgressGoesBackToPlacing() {
        // Opens desert level 0, places its items and pulls the stored shot. After 300 ms the level
        // is out of placing mode.
        openLevel(game.desertPlayButton, 0);
        launch();
        host.run(300);
        assertFalse(game.levelManager.isEditMode());
        host.controller.pause().stop();
        host.controller.start().resume();
        // One frame after the pause and resume, the flight is dropped back to placing, but the
        // game stays in state PLAYING.
        host.frame();
        assertTrue(game.levelManager.isEditMode());
        assertEquals(PLAYING, game.state);
    }
}

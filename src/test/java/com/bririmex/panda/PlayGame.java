/*
 * Launches the game in a GameHost with Robolectric's log sent to standard output. It runs the game
 * for play.millis ms (5000 if that system property is unset) and prints the final state.
 */
package com.bririmex.panda;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command (see README): launches App as the launcher would, plays the GL thread's part for
 * a few seconds and prints what the engine logs. Not a test; the plain test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
    @Test
    public void play() {
        ShadowLog.stream = System.out;
        GameHost host = new GameHost();
        host.runUntilLoaded(30000);
        host.run(Long.getLong("play.millis", 5000));
        System.out.println("Game state after the run: " + host.game.state);
    }
}

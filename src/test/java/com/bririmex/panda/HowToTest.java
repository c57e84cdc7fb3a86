/*
 * Plays the first-start how-to world end to end through a LevelPlayer. Play from the menu enters
 * world -4, and each of its two levels is checked for its hand hint animations and then won. The
 * last win must land in world 0, level 0, state 3.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HowToTest extends PlayerTest {
    /**
     * Wins the loaded level with its required items and stored shot, and waits up to 15 s for
     * state 5. It then lets the result screen run for a second and continues into the next level.
     */
    void winAndContinue() {
        player.placeSolution(false);
        player.launch(level.startAngle, level.startPower);
        assertTrue(player.waitForState(5, 15000));
        player.host.run(1000);
        player.tap(game.continueButton);
        player.enter();
    }

    @Test
    public void theFirstPlayShowsTheHandHintsOnBothHowToLevelsThenOpensTheFirstForestLevel() {
        player.host.run(500);
        player.tap(game.playButton);
        player.enter();
        assertEquals(-4, game.currentWorld);
        assertEquals(0, game.currentLevel);
        assertTrue(level.pullHandAnim.isRunning());
        player.openToolbar();
        winAndContinue();

        assertEquals(-4, game.currentWorld);
        assertEquals(1, game.currentLevel);
        assertTrue(level.panelHandAnim.isRunning());
        player.openToolbar();
        // The drag hint is checked only after the toolbar has opened; the panel hint is checked
        // before.
        assertTrue(level.dragHandAnim.isRunning());
        winAndContinue();

        assertEquals(0, game.currentWorld);
        assertEquals(0, game.currentLevel);
        assertEquals(3, game.state);
    }
}

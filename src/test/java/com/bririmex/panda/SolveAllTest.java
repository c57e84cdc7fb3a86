/*
 * Drives the game's automatic solve-all run and checks how it ends: with the loaded tuning every
 * shipped level is won and the run returns to the world select, and with the launch speed at zero
 * every level is logged and listed in an alert. solveAll is the shared driver; it keeps frames
 * going until the run stops. The last two tests work on one level directly: they step through its
 * stored solutions and search for a pump tap. The game, host and level manager all come from
 * MenuTestBase.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import unnamed.GameLevel;
import unnamed.IntPoint;

@RunWith(RobolectricTestRunner.class)
public class SolveAllTest extends MenuTestBase {
    /**
     * The solve-all run, started once the game has every world's level count (loading queues the
     * reads that give them). Frames go on while the run moves on: ten seconds on one level fail
     * the test, however slow the machine.
     */
    void solveAll() {
        // World 3 is the last of the four worlds counted in the failure test, so a non-zero count
        // there is taken as the sign that every world's count has been read.
        host.runWhile(() -> game.levelManager.getLevelCount(3) == 0, 10000);
        game.startSolveAll();
        // Each pass copies the current world and level into locals, so the lambda compares against
        // where the run stood when the pass began; the pass ends once solving stops or either
        // value changes.
        while (game.solving) {
            int world = game.currentWorld;
            int level = game.currentLevel;
            assertTrue("The run stood still at world " + world + ", level " + level,
                    host.runWhile(() -> game.solving && game.currentWorld == world && game.currentLevel == level, 10000));
        }
        // settle lets the transition that follows the run finish before the tests read the state.
        host.settle();
    }

    @Test
    public void theSolveAllRunWinsEveryShippedLevelAndEndsOnTheWorldSelect() {
        solveAll();
        // State 1 is the state the grid test reaches after cancelling a level grid, the world
        // select.
        assertEquals(1, game.state);
        assertEquals("", game.failureLog);
        assertFalse(ShadowToast.showedToast("Level not available"));
    }

    @Test
    public void aLevelNotWonIsLoggedAndListedInTheFinalAlert() {
        // With no launch speed no shot can reach a goal, so every level of every world must fail.
        game.levelManager.getTuning().launchSpeed = 0.0f;
        solveAll();
        String expected = "";
        // Sixteen levels in world 0 and three in each of the others give 25 entries; each is
        // one-based and ends in a space, from "[W 1, L 1] " to "[W 4, L 3] ".
        int[] counts = {16, 3, 3, 3};
        for (int world = 0; world < counts.length; world++) {
            for (int level = 0; level < counts[world]; level++) {
                expected += "[W " + (world + 1) + ", L " + (level + 1) + "] ";
            }
        }
        assertEquals(expected, game.failureLog);
        // The alert shows the same log as the failure field, behind the "Level not solved: "
        // prefix.
        assertEquals("Level not solved: " + expected, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void thePreviousAndNextSolutionButtonsStepThroughTheSolutions() {
        GameLevel level = game.levelManager;
        // This level must yield more than one solution, or stepping and wrapping could not be
        // observed.
        level.loadLevel(0, 2);
        level.placeAllItems();
        level.restart(false, false);
        // The test reads the size of levelBuilder after this call as the number of solutions.
        level.computeSolution(true, false);
        int count = level.levelBuilder.size();
        assertTrue(count > 1);
        // From index 0, next gives 1; two steps back from 1 give 0 and then wrap to count - 1, and
        // each selected solution must still win the level.
        level.nextSolution();
        assertEquals(1, level.targetIndex);
        assertTrue(level.isLevelWon());
        level.prevSolution();
        level.prevSolution();
        assertEquals(count - 1, level.targetIndex);
        assertTrue(level.isLevelWon());
        // lookup maps the current angle and power to an (x, y) slot in solutions, and that slot
        // must hold the same pair.
        IntPoint stored = level.levelBuilder.lookup(level.startAngle, level.startPower);
        assertEquals(Arrays.asList(level.startAngle, level.startPower), level.levelBuilder.solutions.get(stored.x).get(stored.y));
    }

    @Test
    public void aPumpTapTheStoredShotNeedsIsFoundAndRecorded() {
        GameLevel level = game.levelManager;
        level.loadLevel(0, 0);
        // keepPumpLevel reduces the level to a pump, and the test gets that pump item back.
        GameLevel.LevelItem pump = LevelPlayer.keepPumpLevel(level);
        level.restart(false, false);
        level.startAngle = 320;
        level.startPower = 15;
        // The stored shot of angle 320 and power 15 only wins with a pump tap, so a win plus
        // exactly one recorded tap shows the search found the tap and kept it.
        level.computeSolution(false, true);
        assertTrue(level.isLevelWon());
        assertEquals(1, pump.taps.size());
    }
}

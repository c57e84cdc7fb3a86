/*
 * Plays forest levels through a LevelPlayer to check the launcher pull and the win and loss
 * screens. launchSpeed reads the start velocity a held pull sets. win and lose play a whole level
 * to its result state, and starsShown counts the active star emitters. Saved stars are read
 * through a fresh ScoreRanking loaded from storage, not the game's own.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.PhysicsEngine;
import unnamed.ScoreRanking;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndResultTest extends PlayerTest {
    /**
     * Pulls without releasing and answers the start speed. The direction check turns the velocity
     * back into degrees with atan2(-x, y) plus 360. For a 300-degree pull, atan2 gives about -60,
     * and adding 360 gives 300 again, within 1 degree.
     */
    float launchSpeed(float angle, float power) {
        player.pull(angle, power);
        PhysicsEngine.Vec2 velocity = level.physics.startVel;
        assertEquals(angle, Math.toDegrees(Math.atan2(-velocity.x, velocity.y)) + 360.0, 1.0);
        return velocity.length();
    }

    void win(int world, int number, boolean optional) {
        player.open(world, number);
        player.placeSolution(optional);
        player.launch(level.startAngle, level.startPower);
        assertTrue(player.waitForState(5, 20000));
        player.host.run(1000);
    }

    /** The stars that grew on the result screen, each with its burst. */
    int starsShown() {
        int count = 0;
        for (boolean shown : game.emitterActive) {
            count += shown ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pullingTheLauncherSetsAngleAndCappedPowerShowsTheTrailAndReleasingLaunches() {
        player.open(0, 6);
        float half = launchSpeed(300, 50);
        float full = launchSpeed(300, 100);
        float over = launchSpeed(300, 150);
        // Speed follows the pull linearly: a 50 percent pull gives half the full speed, within 2
        // percent. 150 percent is capped to the full speed, within 1.
        assertEquals(full, 2 * half, full * 0.02f);
        assertEquals(full, over, 1.0f);
        // The tenth aim-trail point exists while the pull is held, and the level stays in placing
        // mode until release.
        assertNotNull(level.ghostTrailB[9]);
        assertTrue(level.isEditMode());

        player.release();
        assertFalse(level.isEditMode());
        player.host.run(300);
        // After 300 ms of flight, the position at the current simulation time lies right of the
        // start position.
        assertTrue(level.physics.getPositionAt(level, (float) level.simTime).x > level.startPos.x);
    }

    @Test
    public void aWinShowsAndSavesTheStarsAndContinueOpensTheNextLevelNowUnlocked() {
        win(0, 0, false);
        // Level 0 won with only the required items shows 3 stars, and the same 3 are stored.
        assertEquals(3, starsShown());
        ScoreRanking saved = new ScoreRanking();
        saved.loadAllScores();
        assertEquals(3, saved.getScoreAt(0, 0));
        player.tap(game.continueButton);
        player.enter();
        assertEquals(1, game.currentLevel);
        // Back on the map (state 2), one frame refreshes the level buttons: the win opened level 1
        // but not level 2.
        game.setState(2);
        player.host.frame();
        assertTrue(game.levelButtons[1].clickable);
        assertFalse(game.levelButtons[2].clickable);
    }

    @Test
    public void usingOptionalItemsGivesFewerStarsAndRestartReplaysTheLevel() {
        // Placing the optional items on level 12 costs a star: 2 are shown and 2 are stored.
        win(0, 12, true);
        assertEquals(2, starsShown());
        assertEquals(2, game.scores.getScoreAt(0, 12));
        player.tap(game.restartButton);
        assertEquals(3, game.state);
        assertEquals(12, game.currentLevel);
        assertTrue(level.isEditMode());
    }

    /** Plays a losing shot; answers whether the melon burst and whether it left the screen. */
    String lose(float angle, float power) {
        player.open(0, 3);
        player.launch(angle, power);
        assertTrue(player.waitForState(4, 15000));
        assertFalse(level.physics.hasReachedGoal());
        // Joins both flags as text, so one assert checks the pair. For example, "true false" means
        // burstStart was set and stopOnHit is false.
        return (level.burstStart > 0) + " " + level.physics.stopOnHit;
    }

    @Test
    public void aSpikeEndsTheRunWithTheFailureScreenAndRestartReplaysTheLevel() {
        // On level 3, angle 280 at power 60 ends in a burst. After restart, the same shot must
        // fail again within 5 s.
        assertEquals("true false", lose(280, 60));
        player.host.run(1000);
        player.tap(game.restartButton);
        assertEquals(3, game.state);
        assertEquals(3, game.currentLevel);
        assertTrue(level.isEditMode());
        player.launch(280, 60);
        assertTrue(player.waitForState(4, 5000));
    }

    @Test
    public void leavingTheScreenEndsTheRunWithTheFailureScreen() {
        assertEquals("false true", lose(60, 100));
    }

    @Test
    public void stoppingShortEndsTheRunWithTheFailureScreen() {
        assertEquals("false false", lose(280, 10));
    }
}

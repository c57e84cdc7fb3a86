/*
 * Plays two items in flight. A pump on a rebuilt first forest level, tapped once, pushes the melon
 * to the panda. A balloon on level 1 lifts the melon.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.GameLevel;
import unnamed.Vector2;

@RunWith(RobolectricTestRunner.class)
public class PumpAndBalloonTest extends PlayerTest {
    GameLevel.LevelItem pumpLevel() {
        player.open(0, 0);
        GameLevel.LevelItem pump = LevelPlayer.keepPumpLevel(level);
        // The rebuilt layout is entered as enter does, skipping the intro again, with 100 ms for
        // it to take effect.
        game.openLevelSelect();
        player.host.run(100);
        return pump;
    }

    @Test
    public void tappingThePumpDuringTheFlightPushesTheMelonToThePanda() {
        GameLevel.LevelItem pump = pumpLevel();
        player.launch(320, 15);
        // Frames run until the melon touches a surface, and only then is the pump tapped. Exactly
        // one tap must be recorded, and a win must follow within 5 s.
        while (!level.physics.isTouchingSurface()) {
            player.host.frame();
        }
        Vector2 centre = player.centre(pump);
        player.host.tap((int) centre.x, (int) centre.y);
        assertEquals(1, pump.taps.size());
        assertTrue(player.waitForState(5, 5000));
    }

    @Test
    public void aBalloonLiftsTheMelon() {
        player.open(0, 1);
        player.placeSolution(false);
        player.launch(level.startAngle, level.startPower);
        float lowest = Float.MAX_VALUE;
        float highest = -Float.MAX_VALUE;
        // The y position is sampled only while the melon rides a balloon. The spread of those
        // samples must exceed one cell, and the flight must end in state 5.
        while (game.state == 3) {
            player.host.frame();
            if (level.melonOnBalloon) {
                float y = level.physics.getPositionAt(level, (float) level.simTime).y;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        assertTrue(highest > lowest + level.getCellSize());
        assertEquals(5, game.state);
    }
}

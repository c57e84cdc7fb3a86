package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.GameLevel;
import unnamed.Vector2;

@RunWith(RobolectricTestRunner.class)
public class PumpAndBalloonTest extends PlayerTest {
    /** The first forest level with only its ground, launcher and panda (moved to x 9), and a pump at x 4. */
    GameLevel.LevelItem pumpLevel() {
        player.open(0, 0);
        ArrayList<GameLevel.LevelItem> items = new ArrayList<GameLevel.LevelItem>();
        for (GameLevel.LevelItem item : level.items) {
            if (item.type == 0 || item.type == 1 || item.type == 14) {
                items.add(item);
            }
            if (item.type == 14) {
                item.x = 9.0f;
            }
        }
        GameLevel.LevelItem pump = level.new LevelItem(4, 0, 0, 10, false, false);
        items.add(items.size() - 1, pump);
        level.items = items;
        level.placeAllItems();
        game.openLevelSelect();
        player.host.run(100);
        return pump;
    }

    @Test
    public void tappingThePumpDuringTheFlightPushesTheMelonToThePanda() {
        GameLevel.LevelItem pump = pumpLevel();
        player.launch(320, 15);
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
        while (game.state == 3) {
            player.host.frame();
            if (level.hasMelon) {
                float y = level.physics.getPositionAt(level, (float) level.simTime).y;
                lowest = Math.min(lowest, y);
                highest = Math.max(highest, y);
            }
        }
        assertTrue(highest > lowest + level.getCellSize());
        assertEquals(5, game.state);
    }
}

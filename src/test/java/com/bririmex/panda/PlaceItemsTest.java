/*
 * Drags the one user item of type 4 on forest level 6 to check placing: where a drop snaps, where
 * a blocked or off-screen drop ends up, how the toolbar count follows, and how rotate turns a
 * placed item. Each test opens the level with its toolbar open first.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.FloatRect;
import unnamed.GameLevel;
import unnamed.Vector2;

@RunWith(RobolectricTestRunner.class)
public class PlaceItemsTest extends PlayerTest {
    GameLevel.LevelItem plank;

    @Before
    public void setUp() {
        player.open(0, 6);
        plank = player.userItem(4);
    }

    /**
     * Type-4 items left in the toolbar: 1 before placing, 0 once the plank is placed.
     */
    int count() {
        return level.itemCounts.get(4);
    }

    @Test
    public void anItemDraggedFromTheToolbarSnapsToAHalfCellAndDroppedOnTheToolbarGoesBack() {
        assertEquals(1, count());
        // Cell 8.3 snaps to 8.5 and 0.1 to 0.0, the nearest half cells.
        player.place(4, 8.3f, 0.1f);
        assertTrue(plank.placed);
        assertEquals(8.5f, plank.x, 0.0f);
        assertEquals(0.0f, plank.y, 0.0f);
        assertEquals(0, count());

        Vector2 from = player.centre(plank);
        // A drop on the centre of the toolbar area takes the plank off the level and raises the
        // count back to 1.
        Vector2 to = level.toolArea.getCenter();
        player.host.drag((int) from.x, (int) from.y, (int) to.x, (int) to.y, 5);
        player.host.frame();
        assertFalse(plank.placed);
        assertEquals(1, count());
    }

    @Test
    public void aDropOnAnotherItemOrOffTheScreenMovesTheItemToAFreeSpot() {
        // The drop at cell (12.1, 1.1) must not stay at (12, 1). The plank's rect, shrunk by 0.2
        // of its height, must then cross no type-2 item, so touching edges pass.
        player.place(4, 12.1f, 1.1f);
        assertTrue(plank.placed);
        assertFalse(plank.x == 12.0f && plank.y == 1.0f);
        FloatRect rect = level.getItemRect(plank);
        rect.inset(rect.height * 0.2f);
        for (GameLevel.LevelItem other : level.items) {
            if (other != plank && other.type == 2) {
                assertFalse(level.getItemRect(other).intersects(rect));
            }
        }

        Vector2 from = player.centre(plank);
        // A drop 2 px short of the right edge leaves the whole rect on screen, with its right edge
        // less than one width inside it.
        player.host.drag((int) from.x, (int) from.y, GameHost.WIDTH - 2, (int) from.y, 5);
        player.host.frame();
        rect = level.getItemRect(plank);
        assertTrue(rect.getMaxX() <= GameHost.WIDTH);
        assertTrue(rect.getMaxX() > GameHost.WIDTH - rect.width);
    }

    @Test
    public void theRotateButtonTurnsThePlacedItem() {
        player.place(4, 8.1f, 0.1f);
        player.tap(player.game.rotateButton);
        // Each tap takes 45 degrees off the angle, wrapping below 0: the first tap reads 315, the
        // second 270.
        assertEquals(315, plank.angle);
        player.tap(player.game.rotateButton);
        assertEquals(270, plank.angle);
    }
}

/*
 * Walks the menu from Play through the world select into each world's level grid, and from there
 * into a level, checking the game's state number at each step. The states are 0 after leaving the
 * world select, 1 on the world select, 2 on a level grid, and 3 once a level has opened. Each test
 * starts on the world select, because setUp opens Play after writing the how-to preference.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import unnamed.EngineCore;
import unnamed.Profiler;

@RunWith(RobolectricTestRunner.class)
public class WorldAndLevelGridTest extends MenuTestBase {
    @Before
    public void setUp() {
        EngineCore.instance.putPrefInt("start_with_how_to", 0);
        open(game.playButton);
    }

    @Test
    public void eachWorldOpensItsLevelGridAndCancelGoesBack() {
        // The buttons must be in world order 0 to 3, since the loop checks currentWorld against
        // the array index.
        Profiler[] worlds = {game.woodPlayButton, game.desertPlayButton, game.winterPlayButton, game.seaPreview};
        for (int world = 0; world < 4; world++) {
            open(worlds[world]);
            assertEquals(2, game.state);
            assertEquals(world, game.currentWorld);
            assertEquals(game.levelManager.getLevelCount(world), game.levelCount);
            // Cancelling returns each pass to the world select, so the next world button can be
            // tapped from the same state.
            open(game.cancelWorldButton);
            assertEquals(1, game.state);
        }
        open(game.cancelLevelButton);
        assertEquals(0, game.state);
    }

    @Test
    public void theGridShowsFifteenLevelsAPageWithTheirStarsAndLocksThosePastTheHighestWon() {
        // Stars on levels 0 and 1 make level 1 the highest won, so indices 0 to 2 are clickable
        // (the won levels plus the next one) and index 3 onward is locked.
        game.scores.submitScore(0, 0, 3);
        game.scores.submitScore(0, 1, 1);
        open(game.woodPlayButton);
        // A button drawn during the current frame stores that frame's number, so all fifteen must
        // match the shared counter.
        int frame = Profiler.defaults.frame;
        for (int i = 0; i < 15; i++) {
            assertEquals(frame, game.levelButtons[i].drawnFrame);
            assertEquals(i + 1, game.levelButtons[i].getNumber());
            assertEquals(i <= 2, game.levelButtons[i].clickable);
        }
        assertArrayEquals(new int[] {3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, game.levelStars);
        // Tapping a locked button leaves the game on the grid.
        open(game.levelButtons[3]);
        assertEquals(2, game.state);
    }

    @Test
    public void theNextPageOpensByTheArrowAndByALongSwipeButNotByAShortOne() {
        open(game.woodPlayButton);
        int y = game.cancelWorldButton.getRect().centerY();
        // A drag of a tenth of the screen width is too short to turn the page; a quarter is long
        // enough, moving the offset to 15 so the first button shows level 16.
        host.drag(800, y, 800 - GameHost.WIDTH / 10, y, 5);
        host.settle();
        assertEquals(0, game.pageOffset);
        host.drag(800, y, 800 - GameHost.WIDTH / 4, y, 5);
        host.settle();
        assertEquals(15, game.pageOffset);
        assertEquals(16, game.levelButtons[0].getNumber());
        // The wood world has 16 levels, so the second page is its last and the next arrow is
        // disabled.
        assertFalse(game.nextLevelButton.isEnabled());

        open(game.previousLevelButton);
        assertEquals(0, game.pageOffset);
        open(game.nextLevelButton);
        assertEquals(15, game.pageOffset);
    }

    @Test
    public void aLevelOpensAfterTheFade() {
        open(game.woodPlayButton);
        host.tap(game.levelButtons[0]);
        // After 500 ms the fade is still running and the state is still 2; settle lets it finish
        // and the level open.
        host.run(500);
        assertEquals(2, game.state);
        host.settle();
        assertEquals(3, game.state);
        assertEquals(0, game.currentWorld);
        assertEquals(0, game.currentLevel);
        assertTrue(game.levelManager.isEditMode());
    }
}

/*
 * Runs GameLevel headless, over an engine that returns blank sprites and records sound calls. The
 * first test loads every shipped level, places its items, fires its stored shot through the
 * physics, and checks that the level is won. The second checks that the roll sound is looped and
 * stopped only when the roll state changes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ProgressBar;
import com.bririmex.core.ASView;
import com.bririmex.panda.App;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameLevelTest {
    ArrayList<String> sounds = new ArrayList<String>();
    GameLevel game;

    @Before
    public void setUp() {
        // The host activity is built but never set up, so the game view and load bar are assigned
        // by hand.
        ScoreRankingTest.Host host = Robolectric.buildActivity(ScoreRankingTest.Host.class).get();
        EngineCore engine = new EngineCore(host, null) {
            public Sprite findImageInLayer(String name, int layer) {
                return new Sprite();
            }

            public Sprite findImage(String name) {
                return new Sprite();
            }

            public void loadLayer(String filename, int layer) {
            }

            public int loadSound(String name) {
                // Only the roll sound gets an id, 7; every other sound gets -1, so a 7 in the log
                // shows it was the roll sound that was looped or stopped.
                return name.equals("sounds/roll.mp3") ? 7 : -1;
            }

            public void setSoundLooping(int soundId, boolean looping) {
                sounds.add("loop " + soundId);
            }

            public void stopSound(int soundId) {
                sounds.add("stop " + soundId);
            }
        };
        host.gameView = new ASView(host, engine);
        host.loadBar = new ProgressBar(host);
        game = new GameLevel(new App());
    }

    @Test
    public void everyShippedLevelIsWonByItsStoredShot() {
        // World -4 has two levels and is tested along with worlds 0 to 3; each world's count is
        // also checked against levelCount once its levels are loaded.
        int[] worlds = {-4, 0, 1, 2, 3};
        int[] counts = {2, 16, 3, 3, 3};
        for (int w = 0; w < worlds.length; w++) {
            for (int level = 0; level < counts[w]; level++) {
                assertTrue(game.loadLevel(worlds[w], level));
                game.placeAllItems();
                game.restart(false, false);
                // The rider starts from the level's stored position, angle and power with the
                // tuning's pull and launch values, and the simulation is reset before it is
                // advanced.
                game.physics.initRider(game.startPos.x, game.startPos.y, game.startAngle, game.startPower, game.getTuning().maxPull, game.getTuning().launchSpeed);
                game.resetSimulation();
                game.physics.advanceTo(game, 60000.0f);
                assertTrue("world " + worlds[w] + " level " + level, game.isLevelWon());
            }
            assertEquals(counts[w], game.levelCount);
        }
    }

    @Test
    public void theRollSoundLoopsOnceWhileTheMelonSlides() {
        sounds.clear();
        // Two calls with 3 give a single loop and two with -1 a single stop, so a repeated call of
        // the same kind sends nothing new.
        game.updateRollSound(3);
        game.updateRollSound(3);
        game.updateRollSound(-1);
        game.updateRollSound(-1);
        assertEquals("[loop 7, stop 7]", sounds.toString());
    }
}

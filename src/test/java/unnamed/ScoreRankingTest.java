/*
 * Checks that ScoreRanking keeps the best stars for each level in the preferences and reports
 * totals and achievements to engine.storage.games. Host is a minimal AdCallbacks activity that
 * other tests reuse to build engines.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScoreRankingTest {
    public static class Host extends AdCallbacks {
        public GameBridge createInstance() {
            return null;
        }

        public void onConfigure() {
        }

        public boolean isLandscape() {
            return false;
        }
    }

    @Test
    public void keepsTheBestStarsInThePreferencesAndSubmitsThem() {
        EngineCore engine = new EngineCore(Robolectric.buildActivity(Host.class).get(), null);
        // The storage is connected before any score is submitted, so submissions reach the games
        // record.
        engine.storage.connect();
        ScoreRanking ranking = new ScoreRanking();
        ranking.submitScore(0, 4, 2);
        // A lower result after a better one is ignored, so level 4 keeps 2 stars; the loaded list
        // fills the earlier levels with 0.
        ranking.submitScore(0, 4, 1);
        ScoreRanking loaded = new ScoreRanking();
        loaded.loadAllScores();
        assertEquals(Arrays.asList(0, 0, 0, 0, 2), loaded.forestScores);
        assertTrue(loaded.seaScores.isEmpty());
        // The total is 2, the best result, not 3, the sum of both submissions.
        assertEquals(2L, (long) engine.storage.games.scores.get(ranking.totalScoreKey));
        // Winning level index 4, the fifth forest level, grants the five achievement but not the
        // ten one.
        assertTrue(engine.storage.games.achievements.contains(ranking.forestFiveAchievementId));
        assertFalse(engine.storage.games.achievements.contains(ranking.forestTenAchievementId));
    }
}

/*
 * Checks the game-services link through the engine storage's PlayGames. The leaderboard and
 * achievement buttons log their views under the PlayGames tag. Winning the fifth forest level
 * submits the forest and total scores and unlocks exactly one achievement.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import services.PlayGames;
import unnamed.ScoreRanking;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends Player {
    @Test
    public void theLeaderboardAndAchievementsButtonsOpenTheirViews() {
        // Storage has to be ready for the buttons to reach PlayGames.
        assertTrue(engine.isStorageReady());
        tap(game.leaderboardButton);
        tap(game.achievementsButton);
        // Log entries come in tap order: index 0 from the leaderboard tap, index 1 from the
        // achievements tap.
        assertEquals("leaderboard " + game.scores.totalScoreKey + " of Local player: null", ShadowLog.getLogsForTag("PlayGames").get(0).msg);
        assertEquals("achievements of Local player: []", ShadowLog.getLogsForTag("PlayGames").get(1).msg);
    }

    @Test
    public void aWonFifthLevelSubmitsTheScoresAndUnlocksItsAchievement() {
        ScoreRanking scores = game.scores;
        // The first four forest levels won earlier.
        for (int level = 0; level < 4; level++) {
            scores.submitScore(0, level, 1);
        }
        PlayGames games = engine.storage.games;
        // With no achievements before the win, the set afterwards must hold only the fifth-level
        // one.
        assertTrue(games.achievements.isEmpty());
        openLevel(game.woodPlayButton, 4);
        winLevel();
        assertTrue(scores.getScoreAt(0, 4) > 0);
        // Submitted scores are kept as Long values, hence Long.valueOf for equals to match.
        assertEquals(Long.valueOf(scores.getCategoryScore(0)), games.scores.get(scores.forestScoreKey));
        assertEquals(Long.valueOf(scores.getTotalScore()), games.scores.get(scores.totalScoreKey));
        assertEquals(Collections.singleton(scores.forestFiveAchievementId), games.achievements);
    }
}

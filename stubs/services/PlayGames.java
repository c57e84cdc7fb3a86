/*
 * Stand-in for Play Games (not served here): it signs in a local player, keeps the best submitted
 * score per leaderboard and the unlocked achievements, and its "show" calls log what they would show.
 */
package services;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;

public class PlayGames {
    public String player = null;
    public final HashMap<String, Long> scores = new HashMap<>();
    public final HashSet<String> achievements = new HashSet<>();

    public void signIn() {
        player = "Local player";
    }

    public boolean isSignedIn() {
        return player != null;
    }

    public void submitScore(String leaderboardId, long score) {
        Long best = scores.get(leaderboardId);
        if (best == null || score > best) {
            scores.put(leaderboardId, score);
        }
    }

    public void unlockAchievement(String achievementId) {
        achievements.add(achievementId);
    }

    public void showLeaderboard(String leaderboardId) {
        Log.i("PlayGames", "leaderboard " + leaderboardId + " of " + player + ": " + scores.get(leaderboardId));
    }

    public void showAchievements() {
        Log.i("PlayGames", "achievements of " + player + ": " + achievements);
    }
}

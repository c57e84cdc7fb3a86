/*
 * Wraps the Play Games client. Every score, achievement and screen call first checks sign-in and
 * does nothing otherwise. Sign-in is retried on resume and after the sign-in activity returns OK.
 * No call is queued for later, so anything sent while signed out is lost; submitScore at least
 * answers false.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;

import services.PlayGames;

/** Play Games: sign-in, leaderboard scores, achievements and their screens. */
public class StorageManager {
    /**
     * Request code that onActivityResult recognises as the sign-in screen's result.
     */
    public static final int SIGN_IN_REQUEST = 9001;

    public PlayGames games = new PlayGames();

    public boolean isReady() {
        return games.isSignedIn();
    }

    public void connect() {
        games.signIn();
    }

    public void onResume() {
        if (!isReady()) {
            connect();
        }
    }

    /** Submits a leaderboard score; false when not signed in. */
    public boolean submitScore(String leaderboardId, long score) {
        if (!isReady()) {
            return false;
        }
        games.submitScore(leaderboardId, score);
        return true;
    }

    /** Unlocks an achievement. */
    public void unlockAchievement(String achievementId) {
        if (isReady()) {
            games.unlockAchievement(achievementId);
        }
    }

    /** Shows a leaderboard. */
    public void showLeaderboard(String leaderboardId, boolean show) {
        // With show false nothing happens, even when signed in.
        if (isReady() && show) {
            games.showLeaderboard(leaderboardId);
        }
    }

    /** Shows the achievements. */
    public void showUi() {
        if (isReady()) {
            games.showAchievements();
        }
    }

    /**
     * Answers true for the sign-in request code whatever its result, so the caller treats it as
     * handled, and only RESULT_OK triggers another sign-in; other codes are left to the caller
     * with false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != SIGN_IN_REQUEST) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            connect();
        }
        return true;
    }
}

/*
 * Abstract callback surface between the game and the Android host, covering ads, rewards, input,
 * surface and lifecycle events. The abstract methods must be implemented by every subclass; all
 * others are empty defaults, so a subclass overrides only the events it needs.
 */
package unnamed;

import com.google.android.gms.ads.AdRequest;

public abstract class GameBridge extends AdCallbacks {

	public abstract boolean isAdReady();

	public abstract boolean isRewardReady();

	public abstract void onTouch();

	public abstract void onScreenshotSaved(String path);

	public abstract void onGamePause();

	public abstract void onSurfaceSize(int width, int height);

	public abstract void onGameKey(int downKey, int upKey);

	public abstract void drawFrame();

	public abstract void onRewardedAdClosed(int nextScreenId);

	public abstract void showNextScreen(int screenId);

	public abstract void loadGame();

	public abstract void onGameStart();

	public abstract void onGameResume();

	public abstract void onUploadResult(String message, int code);

	/**
	 * Empty by default, so events logged through here are dropped unless a subclass overrides it.
	 */
	public void logEvent(String tag, String name, String text, long duration) {

	}

	public void onAdClosed() {

	}

	public void onAdShown() {

	}

	public void onBannerLoaded() {

	}

	public void onError(String text) {

	}

	public void onGameOver() {

	}

	public void onInterstitialClosed() {

	}

	public void onMessage(String text) {

	}

	public void onRateRequested() {

	}

	public void onRewardGranted() {

	}

	public void onTilt(float x, float y, float z) {

	}

	public void onTrackingEvent(int type, String label) {

	}

	public void onTokenReceived(String token) {

	}

	/**
	 * The default adds nothing, leaving the ad request builder as the caller configured it.
	 */
	public void configureAdRequest(AdRequest.Builder builder) {

	}

	public void resumeAds() {

	}

	public void onSurfaceCreated() {

	}

	public void onBack() {

	}

	public void onBegin3d() {

	}

	public void onDraw3d() {

	}

	public void onCustomAction() {

	}
}

/*
 * Holds one banner and one interstitial from AdNetwork, plus the AdState the engine reads to draw
 * an interstitial's countdown. load builds a request the game can adjust, loads the interstitial
 * on the calling thread and creates the banner once on the layout's UI thread, then reapplies the
 * last wanted visibility. showInterstitial always replaces state, then either shows the loaded ad,
 * whose close finishes that state, or asks for a new load. While paused, load does nothing until
 * resume.
 */
package unnamed;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;

import services.AdNetwork;

/**
 * Banner and interstitial ads from the ad network. While an interstitial is requested, state is
 * active and the engine draws its countdown; the next screen follows when it finishes.
 */
public class AdManager {

    public static class AdState {
        public boolean active = false;
        public boolean rewardPending = false;
        /**
         * Set by showInterstitial from the engine clock and the requested wait.
         */
        public long startTime = 0L;
        public long duration = 0L;

        public void finish() {
            active = false;
        }
    }

    public AdNetwork network = new AdNetwork();
    /**
     * null until the first showInterstitial, and again after destroy.
     */
    public AdState state = null;
    public String bannerUnit;
    public String interstitialUnit;
    public ViewGroup layout = null;
    public View bannerView = null;
    /**
     * The wanted visibility; it is kept even with no banner, so a banner that arrives later starts
     * in this state.
     */
    public boolean bannerHidden = true;
    /**
     * True only between a successful interstitial load and the next showInterstitial.
     */
    public boolean interstitialLoaded = false;
    public boolean paused = false;

    public AdManager(String bannerUnit, String interstitialUnit) {
        this.bannerUnit = bannerUnit;
        this.interstitialUnit = interstitialUnit;
    }

    public void init(ViewGroup layout, int layoutMode) {
        this.layout = layout;
        updateLayout(layout, layoutMode);
    }

    /** Runs on the ad load thread; views are changed on the UI thread. */
    public void load() {
        if (paused) {
            return;
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        EngineCore.instance.getGameEngine().configureAdRequest(builder);
        final AdRequest request = builder.build();
        interstitialLoaded = network.loadInterstitial(interstitialUnit, request);
        // The banner is made only once, and with an empty unit no banner is requested.
        if (bannerView == null && bannerUnit.length() > 0) {
            // Views may only be made and added on the UI thread, so the banner work is posted to
            // the layout.
            layout.post(new Runnable() {
                @Override
                public void run() {
                    bannerView = network.loadBanner(layout.getContext(), bannerUnit, request);
                    if (bannerView != null) {
                        layout.addView(bannerView);
                        // Applies the visibility chosen before the banner existed.
                        setBannerHidden(bannerHidden);
                    }
                }
            });
        }
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        if (bannerView != null) {
            layout.removeView(bannerView);
            bannerView = null;
        }
        state = null;
    }

    public boolean isBannerLoaded() {
        return bannerView != null;
    }

    public void setBannerHidden(final boolean hidden) {
        bannerHidden = hidden;
        if (bannerView != null) {
            bannerView.post(new Runnable() {
                @Override
                public void run() {
                    // Reads hidden, not bannerHidden, so each post applies its own call's value
                    // and posts run in order, leaving the last call's value.
                    bannerView.setVisibility(hidden ? View.GONE : View.VISIBLE);
                }
            });
        }
    }

    public int getBannerHeight() {
        // A missing or hidden banner takes no room; the height is also 0 until the banner has been
        // laid out.
        return bannerView == null || bannerHidden ? 0 : bannerView.getHeight();
    }

    /** Layout mode 0 puts the banner at the top, any other at the bottom. */
    public void updateLayout(ViewGroup layout, int layoutMode) {
        if (bannerView != null) {
            // Mode 0 gives CENTER_HORIZONTAL | TOP and mode 1 gives CENTER_HORIZONTAL | BOTTOM.
            int gravity = Gravity.CENTER_HORIZONTAL | (layoutMode == 0 ? Gravity.TOP : Gravity.BOTTOM);
            bannerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity));
        }
    }

    /** Starts the countdown of wait ms; a loaded interstitial is shown and ends it when closed. */
    public void showInterstitial(int wait) {
        AdState next = new AdState();
        next.active = true;
        next.duration = wait;
        next.startTime = EngineCore.instance.nowMillisLong();
        // Replacing state drops any earlier countdown; only this new state is wired to the ad's
        // close.
        state = next;
        if (interstitialLoaded) {
            // Cleared before showing, so each loaded interstitial is shown at most once.
            interstitialLoaded = false;
            network.showInterstitial(interstitialUnit, new Runnable() {
                @Override
                public void run() {
                    // Finishes this call's state even if a later call has since replaced state.
                    next.finish();
                }
            });
        } else {
            // With nothing loaded the state stays active with no ad to finish it, and a new load
            // is requested.
            load();
        }
    }
}

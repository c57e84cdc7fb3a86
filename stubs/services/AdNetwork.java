/*
 * Stand-in for the ad network behind AdManager (its SDK is not served): it never fills a request,
 * so no banner or interstitial is ever shown, and it asks for no consent.
 */
package services;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;

public class AdNetwork {
    public boolean consentRequired = false;

    /** Returns the banner view, or null when there is no fill. */
    public View loadBanner(Context context, String unitId, AdRequest request) {
        Log.i("AdNetwork", "no banner fill for " + unitId);
        return null;
    }

    /** Returns whether an interstitial is ready to show. */
    public boolean loadInterstitial(String unitId, AdRequest request) {
        Log.i("AdNetwork", "no interstitial fill for " + unitId);
        return false;
    }

    public void showInterstitial(String unitId, Runnable onClosed) {
        onClosed.run();
    }

    public void showConsentForm(Context context) {
        Log.i("AdNetwork", "would show the consent form");
    }
}

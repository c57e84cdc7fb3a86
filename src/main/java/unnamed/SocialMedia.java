/*
 * Opens web pages, store pages and the share sheet through intents started on the engine's
 * activity. It records in busy that one was opened, so that isBusy can tell while the game has
 * lost focus to it. Store rating picks a store app's URL scheme from the engine's store type. If
 * that intent cannot start, it falls back to the Play Store web page, which getShareText also
 * gives. Whether the rating prompt was answered is kept as an int preference in the engine.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

/** The studio's pages, the store pages, rating, and sharing the game, on Android intents. */
public class SocialMedia {
    public static final String PAGES = "https://studio.example/index.php?page=";
    public static final String RATE_ANSWERED = "as_core_rate_answered";

    /**
     * Set by open and openShareSheet after a successful start and cleared only by init.
     */
    public boolean busy = false;

    public void init() {
        busy = false;
    }

    /** True while a page this class opened has the screen. */
    public boolean isBusy() {
        // Both conditions are needed: busy stays true after the page is closed, so the missing
        // window focus is what limits the answer to the time the page is on screen.
        return busy && !EngineCore.instance.getActivity().hasWindowFocus();
    }

    public static boolean open(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the browser or store app run in its own task rather than on the game's
            // back stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            EngineCore.instance.getActivity().startActivity(intent);
            if (EngineCore.instance.socialMedia != null) {
                EngineCore.instance.socialMedia.busy = true;
            }
            return true;
        } catch (Exception e) {
            EngineCore.report(e);
            return false;
        }
    }

    public static String packageName() {
        return EngineCore.instance.getActivity().getPackageName();
    }

    public static String storeUrl() {
        // Store types 1, 4 and 5 get their own store app's scheme; every other value, unknown ones
        // included, uses the market scheme.
        switch (EngineCore.instance.getStoreType()) {
            case 1:
                return "amzn://apps/android?p=" + packageName();
            case 4:
                return "appmarket://details?id=" + packageName();
            case 5:
                return "samsungapps://ProductDetail/" + packageName();
            default:
                return "market://details?id=" + packageName();
        }
    }

    public static String getShareText() {
        return "https://play.google.com/store/apps/details?id=" + packageName();
    }

    public static void share() {
        // The share text is URL-encoded because it is itself a URL passed as the u parameter.
        open("https://www.facebook.com/sharer/sharer.php?u=" + Uri.encode(getShareText()));
    }

    public static void openYoutube() {
        open(PAGES + "youtube");
    }

    public static void openInstagram() {
        open(PAGES + "instagram");
    }

    public static void openTwitter() {
        open(PAGES + "twitter");
    }

    public static void markRatePromptAnswered() {
        // Any nonzero value stops openStore from showing the rating dialog again, since openStore
        // only compares with 0.
        EngineCore.instance.putPrefInt(RATE_ANSWERED, 1);
    }

    public static void openStoreRating() {
        // When no app takes the store scheme, the game's web page is opened instead.
        if (!open(storeUrl())) {
            open(getShareText());
        }
    }

    /** Shares the game through the system's share sheet. */
    public void openShareSheet() {
        // createChooser shows the system picker every time instead of a remembered default app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getShareText());
        try {
            EngineCore.instance.getActivity().startActivity(Intent.createChooser(intent, "Share"));
            busy = true;
        } catch (Exception e) {
            EngineCore.report(e);
        }
    }

    /** The studio's games in the store, the rating prompt (until answered), or the game's page. */
    public void openStore(boolean moreGames, boolean rating) {
        // moreGames wins over rating. With rating and no stored answer, the dialog is shown.
        // Otherwise, rating false included, the store page opens.
        if (moreGames) {
            open(PAGES + "games");
        } else if (rating && EngineCore.instance.getPrefInt(RATE_ANSWERED, 0) == 0) {
            RateDialog.showRatingDialog();
        } else {
            openStoreRating();
        }
    }
}

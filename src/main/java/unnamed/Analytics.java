package unnamed;

import android.util.Log;

/** Usage tracking; this one writes what it tracks to the log. */
public class Analytics {
    public String store = "";
    public String screen = "";

    public void setStore(AdCallbacks activity, String store) {
        this.store = store;
        Log.i("Analytics", "store " + store + " for " + activity.getPackageName());
    }

    public void logEvent(String name, String category, String action, long value) {
        Log.i("Analytics", name + " [" + category + "/" + action + "] " + value + " on " + screen);
    }

    public void setScreen(AdCallbacks activity, String screen) {
        this.screen = screen;
        Log.i("Analytics", "screen " + screen);
    }
}

/*
 * Logs each reported exception with its thread name, prefixed by the engine's settingsName once
 * attach has run.
 */
package unnamed;

import android.util.Log;

/** Receives every exception EngineCore reports and logs it; the caller carries on. */
public class CrashHandler {
    public EngineCore engine;

    public void attach(EngineCore engine) {
        this.engine = engine;
    }

    public void uncaughtException(Thread thread, Throwable error) {
        // Before attach the prefix is empty.
        String app = engine != null ? engine.settingsName : "";
        Log.e("AS Crash", app + " exception on thread " + thread.getName(), error);
    }
}

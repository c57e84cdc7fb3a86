/*
 * Static access to one shared logger that prefixes tags and writes debug lines through
 * android.util.Log.
 */
package unnamed;

import android.util.Log;

/**
 * The work library's logger: tags carry a common prefix, messages go to the debug log.
 */
public class Logger {
    public static final String TAG_PREFIX = "WM-";
    public static final Logger INSTANCE = new Logger();

    public static String tagWithPrefix(String tag) {
        // Example: tag "Work" becomes "WM-Work".
        return TAG_PREFIX + tag;
    }

    public static Logger get() {
        return INSTANCE;
    }

    /** Logs a debug message. */
    public void debug(String tag, String message) {
        Log.d(tag, message);
    }
}

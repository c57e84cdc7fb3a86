/*
 * Implemented by content that must react when the device configuration changes.
 */
package unnamed;

import android.content.res.Configuration;

/**
 * Content of a bar view that is told when the configuration changes.
 */
public interface ContentDelegate {
    void onConfigurationChanged(Configuration newConfig);
}

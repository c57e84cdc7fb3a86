/*
 * Callbacks an add-on gets as the host activity pauses, resumes, stops or returns an activity
 * result.
 */
package unnamed;

import android.content.Intent;

/** Lifecycle events for an add-on; EngineCore holds a field of this type that nothing sets. */
public interface LifecycleListener {

    void onPause();

    void onResume();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

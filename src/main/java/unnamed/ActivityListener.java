/*
 * Callbacks an add-on implements to follow the host Activity's resume, stop and results.
 */
package unnamed;

import android.content.Intent;

/** Activity events for an add-on; EngineCore holds a field of this type that nothing sets. */
public interface ActivityListener {

    void onResume();

    void onStop();

    void onActivityResult(int requestCode, int resultCode, Intent data);
}

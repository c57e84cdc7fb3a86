/*
 * Holds the progress bar that subclasses read XML attributes into; the base loadFromAttributes
 * reads nothing, so only an override applies any attribute.
 */
package unnamed;

import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Base of the helpers that read a progress bar's attributes from XML; the base reads none.
 */
public class ProgressBarHelper {
    public final ProgressBar progressBar;

    public ProgressBarHelper(ProgressBar view) {
        this.progressBar = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
    }
}

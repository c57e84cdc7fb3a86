package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * Exposes the back-press dispatcher alongside the inherited lifecycle.
 */
public interface BackPressedOwner extends LifecycleOwner {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}

/*
 * Implementations receive the store, named events and screen changes; the activity is passed for
 * those that need a context.
 */
package unnamed;

/** Usage tracking: the store, events and screens. */
public interface Analytics {

    void setStore(AdCallbacks activity, String store);

    void logEvent(String name, String category, String action, long value);

    void setScreen(AdCallbacks activity, String screen);
}

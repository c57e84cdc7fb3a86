/*
 * Each call becomes one info line under the Analytics tag; the activity arguments go unused.
 */
package unnamed;

/**
 * The game's analytics: store, events and screens go to the engine log.
 */
public class AppHandler implements Analytics {

    @Override
    public void setStore(AdCallbacks activity, String store) {
        EngineCore.logInfo("Analytics", "store " + store);
    }

    @Override
    public void logEvent(String name, String category, String action, long value) {
        // For example logEvent("win", "level", "end", 3) logs "event win (level, end) 3".
        EngineCore.logInfo("Analytics", "event " + name + " (" + category + ", " + action + ") " + value);
    }

    @Override
    public void setScreen(AdCallbacks activity, String name) {
        EngineCore.logInfo("Analytics", "screen " + name);
    }
}

/*
 * Both methods are empty, so calling them, in any order, changes nothing.
 */
package unnamed;

/**
 * The engine's own saved data, loaded at start and saved when the game stops. The game keeps all
 * it saves in the preferences, so the store holds no entries.
 */
public class DataStore {
    public void load() {
    }

    public void save() {
    }
}

package com.bririmex.panda;

import org.junit.After;
import unnamed.GameLevel;
import unnamed.Profiler;

/** Base of the tests that play levels through App. */
public abstract class PlayerTest {
    LevelPlayer player = new LevelPlayer();
    App game = player.game;
    GameLevel level = player.level;

    @After
    public void tearDown() {
        // App sets the shared button skins from its atlas; later tests build engines without one.
        Profiler.defaults.setSkin(null);
        Profiler.defaults.setActiveSkin(null);
    }
}

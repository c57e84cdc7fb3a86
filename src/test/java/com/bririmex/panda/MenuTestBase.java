package com.bririmex.panda;

import org.junit.After;
import org.junit.Before;
import unnamed.Profiler;

/** The game launched and loaded on the main menu, for the tests that use its screens. */
public abstract class MenuTestBase {
    GameHost host;
    App game;

    @Before
    public void launch() {
        host = new GameHost();
        host.runUntilLoaded(30000);
        game = host.game;
    }

    @After
    public void tearDown() {
        // App sets the shared button skins from its atlas; later tests build engines without one.
        Profiler.defaults.setSkin(null);
        Profiler.defaults.setActiveSkin(null);
    }

    /** A tap on the button, then frames until its fade or page slide is over. */
    void open(Profiler button) {
        host.tap(button);
        host.settle();
    }
}

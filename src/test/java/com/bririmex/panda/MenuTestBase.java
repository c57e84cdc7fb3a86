/*
 * Starts a new GameHost before every test, runs it until loading ends (at most 30 s) and keeps its
 * App. open taps a button and settles the host, which is how tests move between menu screens.
 */
package com.bririmex.panda;

import org.junit.Before;
import unnamed.Profiler;

/** The game launched and loaded on the main menu, for the tests that use its screens. */
public abstract class MenuTestBase {
    GameHost host;
    App game;

    @Before
    public void startApp() {
        host = new GameHost();
        host.runUntilLoaded(30000);
        game = host.game;
    }

    /** A tap on the button, then frames until its fade or page slide is over. */
    void open(Profiler button) {
        host.tap(button);
        host.settle();
    }
}

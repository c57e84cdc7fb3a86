/*
 * Extends MenuTestBase with a player who has already seen the how-to: the how-to flag is cleared
 * after startup and 300 ms are run. Taps first check that the button was drawn this frame.
 * openLevel goes from the menu through world and level buttons, and winLevel places every item and
 * launches the stored shot.
 */
package com.bririmex.panda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import unnamed.EngineCore;
import unnamed.GameLevel;
import unnamed.Profiler;

/** A returning player on the main menu, who plays the game through App with taps and drags. */
public abstract class Player extends MenuTestBase {
    static final int MENU = 0, MAP = 2, PLAYING = 3, WON = 5, PROMO = 7;
    EngineCore engine;

    @Before
    public void startGame() {
        engine = host.app.engine;
        // Played before: the first press of play opens the world select rather than the how-to world.
        engine.putPrefInt("start_with_how_to", 0);
        host.run(300);
    }

    boolean drawn(Profiler button) {
        // A button counts as drawn when its drawnFrame equals Profiler.defaults.frame, so it was
        // drawn on the latest frame.
        return button.drawnFrame == Profiler.defaults.frame;
    }

    /** Taps a button on screen, then waits for the screen change and interstitial it starts. */
    void tap(Profiler button) {
        assertTrue(drawn(button));
        open(button);
    }

    /** From the menu, opens a level of a world and waits for its intro to end. */
    void openLevel(Profiler world, int level) {
        tap(game.playButton);
        tap(world);
        tap(game.levelButtons[level]);
        // Runs at most 500 frames, until the state is PLAYING and the intro has ended. It does not
        // fail if that never happens.
        for (int i = 0; i < 500 && (game.state != PLAYING || game.levelManager.introPlaying); i++) {
            host.frame();
        }
    }

    /** Sets the level's items on their stored spots and pulls the launcher to the stored shot. */
    void launch() {
        GameLevel level = game.levelManager;
        // placeAllItems sets the items on their stored spots without any drag; one frame shows
        // them before the pull.
        level.placeAllItems();
        host.frame();
        // A LevelPlayer on the same host supplies the pull and release. Its constructor runs
        // runUntilLoaded again on the already loaded host.
        new LevelPlayer(host).launch(level.startAngle, level.startPower);
    }

    void winLevel() {
        launch();
        // Allows at most 1000 frames of flight before WON is asserted. The 500 ms afterwards let
        // the result screen run.
        for (int i = 0; i < 1000 && game.state == PLAYING; i++) {
            host.frame();
        }
        assertEquals(WON, game.state);
        host.run(500);
    }
}

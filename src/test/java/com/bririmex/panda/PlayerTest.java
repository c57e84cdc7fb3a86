/*
 * Every test instance builds a new LevelPlayer, which means a new GameHost run until loaded, and
 * keeps its App and level.
 */
package com.bririmex.panda;

import unnamed.GameLevel;

/** Base of the tests that play levels through App. */
public abstract class PlayerTest {
    LevelPlayer player = new LevelPlayer();
    App game = player.game;
    GameLevel level = player.level;
}

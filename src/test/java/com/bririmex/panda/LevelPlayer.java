/*
 * Drives a loaded game the way a finger would. Every action is a touch sent to GameHost at a point
 * computed from the level's own rects, cell size and zoom, followed by frames so the game reacts.
 * The constructor runs the host until loading ends. open and enter bring a level to state 3, place
 * and placeSolution fill in the toolbar items, and pull, release and launch work the launcher,
 * with lastX and lastY carrying the finger from pull to release.
 */
package com.bririmex.panda;

import android.view.MotionEvent;
import java.util.ArrayList;
import unnamed.FloatRect;
import unnamed.GameLevel;
import unnamed.IntRect;
import unnamed.Profiler;
import unnamed.Vector2;

/** A player on a GameHost: opens levels and plays them with taps and drags at the game's own screen positions. */
public class LevelPlayer {
    public final GameHost host;
    public final App game;
    public final GameLevel level;

    public LevelPlayer() {
        this(new GameHost());
    }

    /** A player of the game started on the host. */
    public LevelPlayer(GameHost host) {
        this.host = host;
        host.runUntilLoaded(30000);
        game = host.game;
        level = game.levelManager;
    }

    /** Opens a level as the world map's level button does, then plays it as {@link #enter} does and opens the toolbar. */
    public void open(int world, int number) {
        // Repeats by hand the steps of the map's level button: the world first, then the map
        // state, then the scheduled load.
        game.pendingWorld = world;
        game.setState(2);
        game.scheduleLevelLoad(number);
        enter();
        openToolbar();
    }

    /** Waits for the level being loaded and skips its intro as the stop button does. */
    public void enter() {
        // The wait's result is not checked here; callers that need state 3 assert it themselves.
        waitForState(3, 5000);
        game.openLevelSelect();
        host.run(100);
    }

    public void openToolbar() {
        // The 300 ms of frames let the toolbar open before any item is dragged from its slots.
        tap(game.nextTransitionButton);
        host.run(300);
    }

    public boolean waitForState(int state, long millis) {
        return host.runWhile(() -> game.state != state, millis);
    }

    /**
     * Turns the loaded first forest level into one that only a pump tap wins: its ground, launcher
     * and panda (moved to x 9) are kept and a pump is put at x 4; answers the pump.
     */
    public static GameLevel.LevelItem keepPumpLevel(GameLevel level) {
        // Only items of types 0, 1 and 14 go into the new list. The type-14 item is moved after it
        // is added, and the list holds the same object, so the move shows.
        ArrayList<GameLevel.LevelItem> items = new ArrayList<GameLevel.LevelItem>();
        for (GameLevel.LevelItem item : level.items) {
            if (item.type == 0 || item.type == 1 || item.type == 14) {
                items.add(item);
            }
            if (item.type == 14) {
                item.x = 9.0f;
            }
        }
        // A new item at cell (4, 0), angle 0, type 10.
        GameLevel.LevelItem pump = level.new LevelItem(4, 0, 0, 10, false, false);
        items.add(pump);
        level.items = items;
        // The list is replaced first and then laid out, so only the kept items and the pump are
        // placed.
        level.placeAllItems();
        return pump;
    }

    /** The first user item of the type. */
    public GameLevel.LevelItem userItem(int type) {
        for (GameLevel.LevelItem item : level.items) {
            if (item.userItem && item.type == type) {
                return item;
            }
        }
        // Null when the level has no user item of that type.
        return null;
    }

    public Vector2 centre(GameLevel.LevelItem item) {
        return level.getItemRect(item).getCenter();
    }

    /** The screen point of a cell position, where an item dragged from the toolbar puts its corner. */
    public Vector2 cell(float x, float y) {
        // Cell units times the cell size give world coordinates, which worldToScreen turns into
        // screen pixels in place. For example, cell (8.3, 0.1) with a cell size of 40 starts as
        // (332, 4).
        Vector2 point = new Vector2(x * level.getCellSize(), y * level.getCellSize());
        level.worldToScreen(point);
        return point;
    }

    /** Pans the level by the distance with a finger dragged across the empty sky. */
    public void pan(int distance) {
        // The drag is centred on the middle of the screen at height 40. pan(-400) starts at
        // WIDTH/2 + 200 and ends at WIDTH/2 - 200.
        int x = GameHost.WIDTH / 2 - distance / 2;
        host.drag(x, 40, x + distance, 40, 5);
        host.frame();
    }

    /** Drags an item of the type from its toolbar slot to the cell position. */
    public void place(int type, float x, float y) {
        // Starts at the centre of the type's toolbar slot, so the toolbar has to be open, as open
        // leaves it.
        Vector2 from = level.itemBounds.get(type).getCenter();
        Vector2 to = cell(x, y);
        host.drag((int) from.x, (int) from.y, (int) to.x, (int) to.y, 5);
        host.frame();
    }

    /** Places the user items, optional ones too if asked, at their solution positions (the level file's) and turns them. */
    public void placeSolution(boolean optional) {
        // Positions are copied before any drag, because placing changes an item's own x, y and
        // angle. The copies truncate them to whole cells.
        ArrayList<GameLevel.LevelItem> items = new ArrayList<GameLevel.LevelItem>();
        for (GameLevel.LevelItem item : level.items) {
            if (item.userItem && (optional || !item.optional)) {
                items.add(level.new LevelItem((int) item.x, (int) item.y, item.angle, item.type, true, false));
            }
        }
        // The view is panned by -400 for the placing and back by 400 afterwards, so the launch
        // that follows sees the same view as before.
        pan(-400);
        for (GameLevel.LevelItem target : items) {
            // Aims 0.1 into the cell, so the snap lands on the whole-cell solution spot.
            place(target.type, target.x + 0.1f, target.y + 0.1f);
            // hoverItem indexes the item just dropped. Rotate taps repeat until its angle equals
            // the stored one; each tap is a 45-degree step in PlaceItemsTest.
            while (level.items.get(level.hoverItem).angle != target.angle) {
                tap(game.rotateButton);
            }
        }
        pan(400);
    }

    /** Pulls the launcher for the angle and power (percent of the longest pull) and lets go. */
    public void launch(float angle, float power) {
        pull(angle, power);
        release();
    }

    /** Where the finger pulling the launcher is. */
    int lastX, lastY;

    public void release() {
        // Lifts the finger at the point pull stored, so it has to follow a pull.
        host.touch(MotionEvent.ACTION_UP, lastX, lastY);
    }

    /** Pulls the launcher and holds it. */
    public void pull(float angle, float power) {
        FloatRect start = level.getItemRect(level.startItem);
        // The finger goes down at the launcher rect's horizontal centre, a quarter of its height
        // below its top.
        int anchorX = (int) (start.x + start.width / 2.0f);
        int anchorY = (int) (start.y + start.height / 4.0f);
        // Power is a percentage of the tuning's maxPull, scaled by zoom. For example, 50 percent
        // of a maxPull of 200 at zoom 1 is 100 px; at 300 degrees, sin is -0.87 and cos is 0.5, so
        // the end lies 87 px left of and 50 px below the anchor.
        float length = power / 100.0f * level.getTuning().maxPull * level.zoomFactor;
        double radians = Math.toRadians(angle);
        lastX = anchorX + (int) Math.round(Math.sin(radians) * length);
        lastY = anchorY + (int) Math.round(Math.cos(radians) * length);
        host.touch(MotionEvent.ACTION_DOWN, anchorX, anchorY);
        // Five equal ACTION_MOVE steps; the fifth lands exactly on lastX, lastY, since (d * 5) / 5
        // is d.
        for (int i = 1; i <= 5; i++) {
            host.touch(MotionEvent.ACTION_MOVE, anchorX + (lastX - anchorX) * i / 5, anchorY + (lastY - anchorY) * i / 5);
        }
    }

    /** Taps the middle of the rect's part on the screen. */
    public void tap(IntRect rect) {
        // x is the middle of the rect's part clipped to 0..WIDTH, so a button partly off screen is
        // still hit. For example, a rect from -100 to 300 is tapped at 150. y is not clipped.
        host.tap((Math.max(rect.x, 0) + Math.min(rect.right(), GameHost.WIDTH)) / 2, rect.centerY());
    }

    public void tap(Profiler button) {
        tap(button.getRect());
    }
}

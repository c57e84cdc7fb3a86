/*
 * Builds and resumes the activity, then calls the view's surface callbacks itself with null GL
 * objects and a 1280 × 720 size. Each frame draws once, then advances the main looper by 16 ms and
 * also sleeps 16 ms of real time. Code timed by the looper clock and code timed by System.nanoTime
 * both see time pass. The higher calls, such as tap, settle and runUntilLoaded, are built from
 * frame and from conditions read off the engine and the game.
 */
package com.bririmex.panda;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.bririmex.core.ASView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import unnamed.IntRect;
import unnamed.Profiler;

/**
 * The host's part under Robolectric, which runs no GL thread: the launcher starts App, and this
 * plays the GL thread (surface created and changed, then frames) and lets the main thread's queued
 * work run between frames. Taps and drags are delivered to the activity as a player's fingers.
 */
public class GameHost {
    /**
     * The surface size passed to onSurfaceChanged.
     */
    public static final int WIDTH = 1280, HEIGHT = 720;

    public final ActivityController<App> controller;
    public final App app;
    /** The game: the second App that the activity makes with createInstance(). */
    public final App game;
    public final ASView view;

    public GameHost() {
        // The device plays every music file as a track of a minute, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // setup runs create, start and resume and makes the activity visible before the surface
        // callbacks below.
        controller = Robolectric.buildActivity(App.class).setup();
        app = controller.get();
        game = (App) app.engine.getGameEngine();
        view = app.getGameView();
        // No GL context exists here, so the view gets null GL and config objects.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, WIDTH, HEIGHT);
    }

    /** One frame on the GL thread, then about a frame's time of the main thread's work. */
    public void frame() {
        view.onDrawFrame(null);
        // Advances Robolectric's main looper clock and runs what falls due in those 16 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        try {
            // Real time must pass as well, because run and runWhile measure with System.nanoTime.
            Thread.sleep(16);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    /** Frames for the given time. */
    public void run(long millis) {
        // The frame count depends on real time: each frame sleeps at least 16 ms, so 300 ms gives
        // 19 frames at most.
        long end = System.nanoTime() + millis * 1000000L;
        while (System.nanoTime() < end) {
            frame();
        }
    }

    /** Frames while the condition holds, at most the given time; answers whether it ended. */
    public boolean runWhile(BooleanSupplier condition, long millis) {
        long end = System.nanoTime() + millis * 1000000L;
        while (condition.getAsBoolean() && System.nanoTime() < end) {
            frame();
        }
        // The condition is read again after the loop, so true means it no longer holds, even when
        // the time ran out at the same moment.
        return !condition.getAsBoolean();
    }

    /** Frames until the game has loaded, at most the given time; answers whether it did. */
    public boolean runUntilLoaded(long millis) {
        runWhile(() -> !app.engine.appLoaded, millis);
        // One extra frame runs even when loading timed out, and the answer is read after it.
        frame();
        return app.engine.appLoaded;
    }

    /** Frames until no fade or page slide runs (at most ten seconds), and one more. */
    public void settle() {
        // -1 in transitionStart and pendingTransitionTime means no transition is running or
        // queued; a showing interstitial also keeps this waiting.
        runWhile(() -> game.transitionStart != -1 || game.pendingTransitionTime != -1 || app.engine.interstitialShowing, 10000);
        frame();
    }

    public void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        app.dispatchTouchEvent(event);
        // Returns the event to the pool once the activity has dispatched it.
        event.recycle();
        frame();
    }

    /** A finger down and up at one point, with frames between. */
    public void tap(int x, int y) {
        // Each touch already runs its own frame, so a tap runs four frames in all.
        touch(MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** A finger down at one point, moved in steps to another, and lifted there. */
    public void drag(int fromX, int fromY, int toX, int toY, int steps) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        for (int i = 1; i <= steps; i++) {
            // Integer steps: from 0 to 100 in 3 steps gives 33, 66 and 100, so the last move
            // always lands exactly on the target.
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, fromY + (toY - fromY) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    /** A tap at the centre of a button's rect. */
    public void tap(Profiler button) {
        IntRect rect = button.getRect();
        tap(rect.centerX(), rect.centerY());
    }

    /** The back key pressed and released, then frames until the screen has settled. */
    public void back() {
        // Sent as a down and up pair, the way a key press arrives from a device.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        settle();
    }
}

/*
 * Hosts the GL ES 2 surface and is its own renderer, passing surface creation, size changes and
 * every frame to EngineCore. Other threads hand work to the render thread through queueEvent,
 * which keeps runnables in a locked list. onDrawFrame drains that list with runEvents before
 * engine.drawCycle, so queued work runs after the previous frame and before the next draw. The
 * engine's resume and stop switch between continuous rendering and rendering only on request.
 */
package com.bririmex.core;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import unnamed.EngineCore;

/**
 * The game's GL ES 2 view. Its renderer drives the engine; queued events run on the render thread
 * at the start of the next frame.
 */
public class ASView extends GLSurfaceView implements GLSurfaceView.Renderer {
    public final EngineCore engine;
    public final ArrayList<Runnable> events = new ArrayList<>();

    public ASView(Context context, EngineCore engine) {
        super(context);
        this.engine = engine;
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    /**
     * This replaces GLSurfaceView's own queue and never calls it, so every event waits in events
     * until the next onDrawFrame.
     */
    @Override
    public void queueEvent(Runnable event) {
        synchronized (events) {
            events.add(event);
        }
    }

    public void runEvents() {
        // Copying and clearing under the lock, then running outside it, lets other threads keep
        // queueing while events run; an event queued by a running event waits for the following
        // frame.
        Runnable[] pending;
        synchronized (events) {
            pending = events.toArray(new Runnable[0]);
            events.clear();
        }
        for (Runnable event : pending) {
            event.run();
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        engine.onSurfaceCreated(gl, config);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        engine.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        runEvents();
        engine.drawCycle();
    }

    public void onEngineResume() {
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * In RENDERMODE_WHEN_DIRTY frames are drawn only on request, so queued events can wait until
     * the next requested frame.
     */
    public void onEngineStop() {
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Keeps the GL context, and so the loaded textures, while an ad's activity pauses this one. */
    public void setRenderingPaused(boolean paused) {
        setPreserveEGLContextOnPause(paused);
    }

    public void applyFullscreen() {
        setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}

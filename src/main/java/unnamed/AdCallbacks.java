/*
 * Builds the screen as one FrameLayout stack: the GL view, then the splash, a load bar along the
 * bottom and the ad layout, so later children draw over earlier ones. onCreate hands the
 * subclass's GameBridge to a new EngineCore, gives that engine to an ASView, and starts the game.
 * The loading thread reports progress and completion here, and both are posted to the UI thread
 * before any view changes. Touches become engine touch codes, the back key becomes key 1, and
 * lifecycle callbacks go to the view and then the engine.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bririmex.core.ASView;

import java.io.InputStream;

/**
 * The Activity that hosts the engine: it makes the game, shows the GL view with the splash and
 * the ad layout over it, and passes touches, keys and lifecycle events to the engine.
 */
public abstract class AdCallbacks extends Activity {
    public EngineCore engine;
    public ASView gameView;
    public FrameLayout root;
    public FrameLayout adLayout;
    public ImageView splash;
    public ProgressBar loadBar;

    /**
     * Called once from onCreate; its result is passed straight into the EngineCore constructor.
     */
    public abstract GameBridge createInstance();

    /** Sets the engine up before loading; runs inside initGame. */
    public abstract void onConfigure();

    /**
     * onCreate fixes the orientation from this answer before any view is made.
     */
    public abstract boolean isLandscape();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(isLandscape() ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Lets the window draw into the cutout on the short edges; isCutoutAware reads this
            // same attribute back, so the two must stay in step.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The engine needs the activity and the game, and the view needs the engine, so this order
        // is fixed.
        engine = new EngineCore(this, createInstance());
        gameView = new ASView(this, engine);
        adLayout = new FrameLayout(this);
        splash = new ImageView(this);
        loadBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root = new FrameLayout(this);
        // Add order is draw order: the ad layout comes last so banners stay above the splash and
        // the game.
        root.addView(gameView);
        root.addView(splash);
        root.addView(loadBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        root.addView(adLayout);
        setContentView(root);
        // The engine starts only after every view exists and the content view is set.
        engine.initGame();
        engine.updateDisplayAsync();
    }

    public ASView getGameView() {
        return gameView;
    }

    public void queueEvent(Runnable event) {
        gameView.queueEvent(event);
    }

    public ViewGroup getAdLayout() {
        return adLayout;
    }

    /**
     * Decodes on the calling thread; a missing or unreadable asset is reported and leaves the
     * splash empty.
     */
    public void showSplash(String file) {
        try (InputStream stream = getAssets().open(file)) {
            splash.setImageBitmap(BitmapFactory.decodeStream(stream));
        } catch (Exception e) {
            EngineCore.report(e);
        }
    }

    /** Called on the loading thread. */
    public void setLoadProgress(final int count, final int max) {
        // The bar is a view, so it changes only on the UI thread; count and max are final so the
        // runnable can capture them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadBar.setMax(max);
                loadBar.setProgress(count);
            }
        });
    }

    /**
     * Pushes the engine's current counter and maximum to the bar.
     */
    public void onLoadCounterMaxChanged() {
        setLoadProgress(engine.loadCounter, engine.loadCounterMax);
    }

    /** Called on the loading thread once the game has loaded: the splash goes. */
    public void onAppLoaded() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                root.removeView(splash);
                root.removeView(loadBar);
            }
        });
    }

    /**
     * True only on Android P and later while the short-edges mode set in onCreate is still in
     * place.
     */
    public boolean isCutoutAware() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    /** The age check is done: the ads may load now. Posted, since the ad manager is made after the check. */
    public void notifyDone() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                engine.startAdLoadThread();
            }
        });
    }

    public boolean isConsentRequired() {
        // False while the engine has no ad manager.
        return engine.adManager != null && engine.adManager.network.consentRequired;
    }

    public void showConsentForm() {
        // Needs an existing ad manager, so call it only when isConsentRequired returns true.
        engine.adManager.network.showConsentForm(this);
    }

    /** Down 0, up 1, move 2; a further pointer's down and up count as down and up, a cancel as up. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked strips the pointer bits, and getActionIndex names the pointer that went
        // down or up.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        if (action == MotionEvent.ACTION_MOVE) {
            // A move reports every pointer still down, each with its own id; two fingers moving
            // give two code 2 touches.
            for (int i = 0; i < event.getPointerCount(); i++) {
                engine.enqueueTouch((int) event.getX(i), (int) event.getY(i), 2, event.getPointerId(i));
            }
        } else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            // Coordinates are truncated to whole pixels.
            engine.enqueueTouch((int) event.getX(index), (int) event.getY(index), 0, event.getPointerId(index));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_CANCEL) {
            engine.enqueueTouch((int) event.getX(index), (int) event.getY(index), 1, event.getPointerId(index));
        }
        // Every event is consumed, even actions such as hover that queue nothing.
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key keeps its default behaviour.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Returning true skips the default back action, so the key does not finish the activity.
        engine.onKeyDown(1);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        engine.onKeyUp(1);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView must be paused and resumed with its activity; the engine is told after the
        // view.
        gameView.onPause();
        engine.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.onResume();
        engine.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        engine.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        engine.onStop();
    }

    @Override
    protected void onDestroy() {
        // The engine is torn down before the activity's own destroy runs.
        engine.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of activities started by the engine or its add-ons go on to the engine.
        engine.handleActivityResult(requestCode, resultCode, data);
    }
}

/*
 * Runs an Android OpenGL ES 2 game engine. It owns the frame loop, a batching quad renderer,
 * sprite atlases parsed from text files stored beside their images, bitmap-font text and digit
 * drawing, a touch queue, lifecycle forwarding, banner and interstitial ad layout, analytics
 * events and SharedPreferences settings. The host constructs it, calls initGame (which runs
 * loadSettings and so allocateAtlas), then the GL callbacks onSurfaceCreated and onSurfaceChanged,
 * and then drawCycle once per frame on the render thread. onSurfaceCreated starts startAppLoading
 * on a separate thread, and until loading finishes drawFrame only clears the screen. glLock and
 * frameLock are one lock that loading, lifecycle callbacks and frame drawing each hold while
 * running game code, so these never overlap; touches arrive on the UI thread through enqueueTouch
 * and are replayed on the render thread by flushCommands under commandLock.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.DisplayCutout;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bririmex.core.ASView;
import com.bririmex.panda.R;
import com.google.android.gms.common.images.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class EngineCore {
    /**
     * Set by the constructor when the launching intent carries a "monkey" extra containing "true".
     * It turns logging on in isLogging and stops exitApp from moving the task to the back.
     */
    public static boolean monkeyMode;
    /**
     * The most recently constructed engine. Static helpers such as randomInt, assetExists and the
     * logging methods read it, so they need a constructed engine; isLogging survives a missing one
     * only because it catches the failure.
     */
    public static EngineCore instance;
    /**
     * When this set holds any name, assetExists answers relative names from the set alone instead
     * of opening the asset.
     */
    public static HashSet<String> assetNames = new HashSet<>();
    public static CrashHandler crashHandler = new CrashHandler();
    public AudioManager audio;
    public FrameTimer frameTimer;
    /**
     * Per layer, 1024 sprite slots filled in order by parseAtlasLine. Only the first
     * atlasCounts[layer] entries of a layer are valid, and lookups never read past that count.
     */
    public Sprite[][] atlas;
    public int[] atlasCounts;
    /**
     * Decoded layer images waiting for upload. loadImageLayer stores them here under frameLock,
     * and drawFrame uploads and clears them on the render thread, where the GL context is current.
     */
    public Bitmap[] pendingBitmaps;
    /**
     * GL texture name of each layer, -1 until uploadTexture generates one; uploadTexture deletes
     * the old name only when it is above 0.
     */
    public int[] textureIds;
    /**
     * Multiplier on glyph size used by drawText, measureText and the wrapping code.
     * computeTextScale sets it, and drawWrappedText and fitFontSize restore the earlier value when
     * done.
     */
    public float textScale;
    public int digitHeight;
    public ActivityListener activityListener;
    /**
     * Milliseconds between the starts of the last two frames. It is never negative, because
     * drawFrame turns the drop that follows a clock restart into 0.
     */
    public double frameDelta;
    public LifecycleListener lifecycleListener;
    public double lastFrameTime;
    public ShaderProgram shaderProgram;
    public Texture loadingTexture;
    /**
     * Held while game code runs: in drawFrame, during loading, and around the pause, resume and
     * start callbacks. It is reentrant, so drawFrame can lock it again while drawCycle already
     * holds it as frameLock.
     */
    public final ReentrantLock glLock = new ReentrantLock();
    /**
     * The same object as glLock under a second name. drawCycle's tryLock on it therefore fails
     * whenever any glLock holder is active, and loadImageLayer's lock on it waits for a running
     * frame.
     */
    public final ReentrantLock frameLock = glLock;
    public String settingsName = "Core";
    public boolean premium = false;
    public boolean safeAreaEnabled = false;
    /**
     * Set by requestPause and consumed at the start of the next loaded frame, which calls
     * resumeFromAd.
     */
    public boolean adResumeRequested = false;
    /**
     * 0 by default. loadSettings sets 1, 4 or 5 from system_config.txt, and initGame forces any
     * other value back to 0. Several ad and purchase paths act only for 0.
     */
    public int storeType = 0;
    /**
     * 0 is portrait, 1 landscape and 2 both, as applied by applyOrientation; setSafeArea also
     * reads the values 0 and 1.
     */
    public int orientation = 0;
    public DataStore dataStore = new DataStore();
    /**
     * 0 puts the banner at the top, and drawFrame then shifts all content down by bannerHeight;
     * any other value draws the banner at the bottom. getRenderHeight subtracts the banner for
     * modes 0 and 1.
     */
    public int layoutMode = 0;
    public String adUnitA = "";
    public String adUnitB = "";
    public AdManager adManager = null;
    /**
     * Banner height in window pixels, 0 while hidden. It shrinks getRenderHeight and, in layout
     * mode 0, offsets the content.
     */
    public int bannerHeight = 0;
    public Texture bannerTexture = new Texture();
    /**
     * Starts off-screen at (-10, -10) so hit tests fail until loadImageLayer or setBannerHeight
     * sizes it; both rebuild it in a 320:50 ratio.
     */
    public IntRect bannerRect = new IntRect(-10, -10, 1, 1);
    /**
     * True while the current press started on the drawn fallback banner and has stayed inside
     * bannerRect.
     */
    public boolean bannerPressed = false;
    /**
     * Controls whether drawFrame paints the banner area and whether presses on it are tracked.
     */
    public boolean showBanner = false;
    /**
     * Tells syncAdState whether to show or hide the banner; a positive setBannerHeight sets it.
     */
    public boolean bannerEnabled = false;
    public boolean tabletMode = false;
    public AdCallbacks activity = null;
    public SocialExtras socialExtras = null;
    public StorageManager storage = new StorageManager();
    public boolean signInDisabled = false;
    public SocialMedia socialMedia = null;
    public Analytics analytics = null;
    /**
     * The last screen name sent to analytics. setScreenName skips a name equal to it, ignoring
     * case.
     */
    public String currentScreen = "";
    public GameBridge gameEngine = null;
    public MenuScreen menu = null;
    public String menuFile = "";
    /**
     * Window size minus the safe insets, set by resizeWindow; getRenderHeight also subtracts the
     * banner.
     */
    public int renderWidth = 600;
    public int renderHeight = 800;
    public int windowWidth = 600;
    public int windowHeight = 800;
    public QuadBatch batch = null;
    /**
     * Set when a layer bitmap waits in pendingBitmaps. drawFrame uploads all of them at the start
     * of the next frame.
     */
    public boolean layersPending = false;
    public GrowableArray<Texture> pendingPictures = new GrowableArray<>(Texture.class);
    public GrowableArray<Component> musicTracks = new GrowableArray<>(Component.class);
    /**
     * Current touch in content coordinates, or -1 when there is none. countTouches treats any x of
     * 0 or less as no touch.
     */
    public IntPoint touchPoint = new IntPoint(-1, -1);
    public IntPoint touchStart = new IntPoint();
    public int lastTouchId = -1;
    public boolean multiTouch = false;
    public int maxTextureSize = 0;
    /**
     * Height of the space glyph (code 32), taken by loadGlyphs. Text drawing stops when it is
     * below 1, and computeTextScale divides by it.
     */
    public int fontSize = 12;
    public int fontSpacing = 0;
    public boolean underlineText = false;
    /**
     * Glyphs for character codes 0 to 254, indexed by code and filled by loadGlyphs. Missing codes
     * hold an empty sprite, whose zero width makes findGlyph use the space instead.
     */
    public Sprite[] asciiGlyphs = new Sprite[256];
    /**
     * Glyphs for codes above 255, keyed by code, taken from layer sprites whose names parse to
     * such a number.
     */
    public HashMap<Integer, Sprite> extendedGlyphs = new HashMap<>();
    /**
     * Digits 0 to 9 at their own index and the separator at index 10, as read by drawNumber; index
     * 11 is loaded too.
     */
    public Sprite[] digitGlyphs = new Sprite[12];
    public Sprite systemLine = new Sprite();
    /**
     * Clock reading at the start of the current frame, from nowMillis.
     */
    public double frameTimeMs = 0.0;
    /**
     * Base of the engine clock; 0 means the next elapsedNanos call restarts the clock at 0.
     * onSurfaceCreated and onResume clear it.
     */
    public long startNanos = 0L;
    /**
     * Frames counted since fpsWindowStart, capped at 100000; drawFrame turns the count into fps
     * about once per second.
     */
    public int frameCounter = 0;
    public int fps = 30;
    public double fpsWindowStart = 0.0;
    /**
     * Quads appended and batches drawn during the last drawCycle; both are reset at its start.
     */
    public int quadCount = 0;
    public int flushCount = 0;
    /**
     * renderFrame returns at once unless this is set.
     */
    public boolean enable3d = false;
    /**
     * onResume and onStart return early until onSurfaceCreated or onSurfaceChanged sets this.
     */
    public boolean surfaceReady = false;
    /**
     * Raised by countLoad for each asset read, sound load and texture upload, and reported
     * together with loadCounterMax as loading progress.
     */
    public int loadCounter = 0;
    public int loadCounterMax = 0;
    /**
     * False from surface creation until startAppLoading finishes; while it is false, drawFrame
     * clears the screen and returns.
     */
    public boolean appLoaded = false;
    public Matrix4 viewMatrix;
    public Matrix4 projectionMatrix;
    /**
     * Number of valid entries in commandQueue, guarded by commandLock.
     */
    public int commandCount;
    /**
     * Touch events written by enqueueTouch on the UI thread. flushCommands copies them into
     * renderCommands under the lock and processes the copies after releasing it.
     */
    public DrawCommand[] commandQueue;
    public DrawCommand[] renderCommands;
    public final Object commandLock;
    /**
     * inSampleSize used when decoding layer images; 2 halves both width and height. uploadTexture
     * multiplies the decoded width by it so atlas coordinates stay in full-size pixels.
     */
    public int sampleSize;
    public SeededRandom random;
    public int lastSurfaceHeight;
    /**
     * drawCycle repeats drawFrame while a frame sets this; drawFrame sets it when a layer upload
     * is still pending after drawing.
     */
    public boolean redrawRequested;
    /**
     * Consumed by saveScreenshot after the frame loop. While it is set, drawFrame leaves out the
     * banner so the banner is not captured.
     */
    public boolean screenshotRequested;
    public boolean shareScreenshot;
    /**
     * Latch for the interstitial. It is set when showInterstitial runs or an ad overlay is active,
     * and cleared by the first frame without an active overlay, which then changes the screen.
     */
    public boolean interstitialShowing;
    /**
     * Screen id passed to showNextScreen or onRewardedAdClosed once the interstitial ends.
     */
    public int nextScreenId;
    /**
     * Render size last reported to gameEngine.onSurfaceSize; the starting value of -1 forces a
     * report on the first loaded frame.
     */
    public int lastRenderWidth;
    public int lastRenderHeight;
    /**
     * Safe insets in window pixels. The batch offset shifts content by left and top, resizeWindow
     * subtracts all four from the window size, and drawFrame fills them with the bar colors.
     */
    public int safeLeft;
    public int safeTop;
    public int safeRight;
    public int safeBottom;
    public Color topBarColor;
    public Color bottomBarColor;
    public Color leftBarColor;
    public Color rightBarColor;
    /**
     * One shared 1 by 1 sprite that loadLayerImage returns for every name it cannot find, created
     * on the first miss.
     */
    public Sprite fallbackImage;
    /**
     * When true, asset reads first look for a same-named file under the app's external files
     * directory.
     */
    public boolean externalStorage;
    /**
     * Perspective used by renderFrame: vertical field of view in degrees, then the near and far
     * clip distances.
     */
    public float fieldOfView;
    public float nearPlane;
    public float farPlane;

    /**
     * Preallocates both 300-entry touch buffers and the quad batch, records itself as instance,
     * and reads the monkey flag from the launching intent. No GL objects are created here;
     * onSurfaceCreated does that.
     */
    public EngineCore(AdCallbacks activity, GameBridge gameEngine) {
        Matrix4 identity = Matrix4.IDENTITY;
        viewMatrix = new Matrix4(identity);
        projectionMatrix = new Matrix4(identity);
        commandCount = 0;
        commandQueue = new DrawCommand[300];
        renderCommands = new DrawCommand[300];
        commandLock = new Object();
        sampleSize = 1;
        random = new SeededRandom();
        lastSurfaceHeight = 0;
        redrawRequested = true;
        screenshotRequested = false;
        shareScreenshot = true;
        interstitialShowing = false;
        nextScreenId = 0;
        lastRenderWidth = -1;
        lastRenderHeight = -1;
        safeLeft = 0;
        safeTop = 0;
        safeRight = 0;
        safeBottom = 0;
        topBarColor = new Color(0, 0, 0);
        bottomBarColor = new Color(0, 0, 0);
        leftBarColor = new Color(0, 0, 0);
        rightBarColor = new Color(0, 0, 0);
        fallbackImage = null;
        externalStorage = false;
        fieldOfView = 65.0F;
        nearPlane = 0.1F;
        farPlane = 50.0F;
        // Set before the first log call, because the static logging helpers reach the activity
        // through instance.
        instance = this;
        logInfo("Core", "************ WELCOME TO NORDHEIM ************");
        this.activity = activity;
        this.gameEngine = gameEngine;
        settingsName = "Core";
        // All 300 entries exist up front, so enqueueTouch and flushCommands only overwrite fields
        // and never allocate per event.
        for (int i = 0; i < 300; i++) {
            commandQueue[i] = new DrawCommand();
            renderCommands[i] = new DrawCommand();
        }
        batch = new QuadBatch();
        EngineCore.monkeyMode = false;
        try {
            // Any failure here, such as a missing intent, leaves monkeyMode false; in monkey mode
            // the repeating version toast starts.
            Bundle extras = this.activity.getIntent().getExtras();
            if (extras != null && extras.containsKey("monkey") && extras.getString("monkey").contains("true")) {
                EngineCore.monkeyMode = true;
                showVersionToast();
            }
        } catch (Exception e) {
            logDebug("Core", "Can not check for monkey");
        }
    }

    public static String intText(int value) {
        return String.valueOf(value);
    }

    /**
     * Logging is on in monkey mode. Otherwise it follows the debug_logging boolean resource, and
     * any failure to read it, including having no engine yet, turns logging off.
     */
    public static boolean isLogging() {
        if (isMonkeyMode()) {
            return true;
        }
        try {
            return instance.getActivity().getResources().getBoolean(R.bool.debug_logging);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isMonkeyMode() {
        return monkeyMode;
    }

    /**
     * All three random helpers share the engine's SeededRandom, which onSurfaceCreated reseeds
     * from the wall clock.
     */
    public static int randomInt(int max) {
        return instance.random.nextIntBelow(max);
    }

    public static int randomRange(int min, int max) {
        return instance.random.nextIntInRange(min, max);
    }

    public static float randomFloat() {
        return instance.random.nextFloat();
    }

    /**
     * Passes a caught exception to the shared crash handler as if it were uncaught on the current
     * thread; a null exception or a null handler is ignored.
     */
    public static void report(Exception e) {
        if (e != null) {
            CrashHandler handler = EngineCore.crashHandler;
            if (handler != null) {
                handler.uncaughtException(Thread.currentThread(), e);
            }
        }
    }

    /**
     * Info messages go out at verbose level, with the tag prefixed by "AS ".
     */
    public static void logInfo(String tag, String message) {
        if (isLogging()) {
            logVerbose(tag, message);
        }
    }

    public static float sin(float value) {
        return (float) Math.sin(value);
    }

    public static void logDebug(String tag, String message) {
        if (isLogging()) {
            Log.d("AS " + tag, message);
        }
    }

    public static void logError(String tag, String message) {
        if (isLogging()) {
            Log.e("AS " + tag, message);
        }
    }

    public static void logWarning(String tag, String message) {
        if (isLogging()) {
            Log.w("AS " + tag, message);
        }
    }

    /**
     * Checks in this order: a path starting with "/" on the file system, then the assetNames set
     * when it is non-empty, then an attempt to open the asset. A failed open means false; a stream
     * that does open is only closed.
     */
    public static boolean assetExists(String name) {
        try {
            if (name.startsWith("/")) {
                return new File(name).exists();
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            if (assetNames.size() > 0) {
                return assetNames.contains(name);
            }
        } catch (Exception e) {
            report(e);
        }
        InputStream stream;
        try {
            stream = instance.activity.getAssets().open(name);
            if (stream == null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public static void logVerbose(String tag, String message) {
        if (isLogging()) {
            Log.v("AS " + tag, message);
        }
    }

    public static CrashHandler getCrashHandler() {
        return crashHandler;
    }

    /**
     * A name with a dot anywhere in it is returned unchanged. Otherwise each extension below is
     * tried in the listed order and the first existing file wins, so "bg" with both bg.webp and
     * bg.png present resolves to bg.webp. With no match, the bare name comes back.
     */
    public static String resolveAssetName(String filename) {
        if (filename.contains(".")) {
            return filename;
        }
        try {
            if (assetExists(filename + ".webp")) {
                return filename + ".webp";
            }
            if (assetExists(filename + ".png")) {
                return filename + ".png";
            }
            if (assetExists(filename + ".jpg")) {
                return filename + ".jpg";
            }
            if (assetExists(filename + ".txt")) {
                return filename + ".txt";
            }
            if (assetExists(filename + ".ogg")) {
                return filename + ".ogg";
            }
            if (assetExists(filename + ".as3d")) {
                return filename + ".as3d";
            }
            if (assetExists(filename + ".wav")) {
                return filename + ".wav";
            }
            if (assetExists(filename + ".mp3")) {
                return filename + ".mp3";
            }
            if (assetExists(filename + ".dat")) {
                return filename + ".dat";
            }
            if (assetExists(filename + ".txt")) {
                return filename + ".txt";
            }
            if (assetExists(filename + ".glsl")) {
                return filename + ".glsl";
            }
        } catch (Exception e) {
            logError("Core", "Error while getting assets list");
        }
        return filename;
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }

    /** Dates are encoded as (year - 2000) * 10000 + month * 100 + day. */
    public int daysBetween(int firstDate, int secondDate) {
        long days;
        try {
            // Integer division and remainder split the code: 100110 gives year 2010, month 1 and
            // day 10, and 100115 gives day 15 of the same month, so the result is 5.
            int firstYear = firstDate / 10000 + 2000;
            int firstMonth = firstDate % 10000 / 100;
            int firstDay = firstDate % 100;
            int secondYear = secondDate / 10000 + 2000;
            int secondMonth = secondDate % 10000 / 100;
            int secondDay = secondDate % 100;
            Calendar first = Calendar.getInstance();
            // Calendar months start at 0, so month 1 becomes 0. The time-of-day fields keep the
            // current time, which is the same for both calendars up to a few milliseconds.
            first.set(firstYear, firstMonth - 1, firstDay);
            Calendar second = Calendar.getInstance();
            second.set(secondYear, secondMonth - 1, secondDay);
            // Dividing by 86400000, the milliseconds in a day, and rounding absorbs the hour that
            // a daylight-saving change adds or removes. The absolute value makes the argument
            // order irrelevant, and any exception is reported and yields 0.
            days = Math.round(Math.abs(first.getTimeInMillis() - second.getTimeInMillis()) / 86400000.0);
        } catch (Exception e) {
            report(e);
            return 0;
        }
        return (int) days;
    }

    /**
     * reportStore runs on its own thread instead of the caller's.
     */
    public void startAdLoadThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                EngineCore.this.reportStore();
            }
        }).start();
    }

    /**
     * Runs on the GL thread when a new context exists. It sets GL state, loads the optional menu,
     * builds the shader, batch and white texture, starts the background app load, and then marks
     * the surface ready.
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Frames drawn before startAppLoading finishes only clear the screen.
        appLoaded = false;
        random.setSeed((int) currentTimeMillisLong());
        Thread.currentThread().setName("ASCore");
        int[] value = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, value, 0);
        logInfo("Core", "GL_MAX_TEXTURE_SIZE " + String.valueOf(value[0]));
        maxTextureSize = value[0];
        // A device below 2048 gets a fatal error dialog whose OK button leaves the app; setup
        // still continues in the meantime.
        if (value[0] < 2048) {
            showFatalError("Unsupported texture size");
        }
        GLES20.glClearDepthf(1.0F);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDisable(GLES20.GL_DITHER);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_ALPHA);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The second blend function replaces the first, so straight alpha stays in effect until
        // drawFrame selects premultiplied blending with setBlend(true).
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_ALPHA);
        GlRenderer.init();
        // An empty menu file ends setup here, before the shader, batch, white texture and loading
        // thread are created.
        if (menuFile.length() > 0) {
            String menuText = readAssetText(menuFile);
            if (menuText.length() == 0) {
                logError("Core", "menu file empty");
                return;
            }
            menu = new MenuScreen();
            menu.load(menuText);
            menu.setSize(getRenderWidth(), getRenderHeight());
        }
        // Viewport and projection start at the render size with y growing downward (top 0, bottom
        // renderHeight); resetViewport, called shortly after, switches them to the whole window.
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        batch.setClip(0, 0, renderWidth, renderHeight);
        projectionMatrix.setIdentity();
        projectionMatrix.ortho(0.0F, renderWidth, renderHeight, 0.0F, 0.0F, 1.0F);
        // The shader must exist before batch.init, which keeps it for all drawing.
        shaderProgram = GlRenderer.createShader();
        resetViewport();
        batch.init(shaderProgram);
        // A 16 by 16 opaque white texture. bindLoadingTexture draws solid rectangles with it,
        // tinted by the batch color.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(-1);
        loadingTexture = new Texture(bitmap);
        logInfo("Core", "add app loading to queue");
        try {
            // Loading runs on a separate thread. It blocks on glLock while
            // gameEngine.onSurfaceCreated holds the lock, and drawCycle skips frames while loading
            // holds it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EngineCore.this.startAppLoading();
                    } catch (Exception e) {
                        EngineCore.report(e);
                    }
                }
            }).start();
            glLock.lock();
            try {
                gameEngine.onSurfaceCreated();
            } catch (Exception e) {
                report(e);
            } finally {
                glLock.unlock();
            }
        } catch (Exception e) {
            report(e);
        }
        ActivityListener listener = activityListener;
        if (listener != null) {
            listener.onResume();
        }
        // Restarting the clock makes this first reading 0, so lastFrameTime starts at 0.
        startNanos = 0L;
        lastFrameTime = nowMillis();
        surfaceReady = true;
        activity.getGameView().onEngineResume();
    }

    /** Queues a touch event from the UI thread for processing on the render thread. */
    public void enqueueTouch(int x, int y, int action, int pointerId) {
        // Events from pointers other than 0 are dropped unless setMultiTouch(true) was called.
        if (!multiTouch && pointerId != 0) {
            return;
        }
        // The lock is shared with flushCommands, which drains the queue on the render thread.
        synchronized (commandLock) {
            int count = commandCount;
            if (count > 0) {
                DrawCommand[] queue = commandQueue;
                // An event with the same action and pointer as the last queued one only moves that
                // entry, so several moves of one finger between frames collapse into one: three
                // moves for pointer 0 leave a single entry at the latest position. The count does
                // not change.
                if (queue[count - 1].action == action && queue[count - 1].pointerId == pointerId) {
                    queue[count - 1].posX = x;
                    queue[count - 1].posY = y;
                    count--;
                    queue[count].pointerId = pointerId;
                    return;
                }
            }
            // The queue keeps at most 299 entries. Once it is full, each new event overwrites the
            // last entry, action included, and the count stays the same.
            if (count + 1 < 300) {
                DrawCommand[] queue = commandQueue;
                queue[count].action = action;
                queue[count].posX = x;
                queue[count].posY = y;
                queue[count].pointerId = pointerId;
                count++;
                commandCount = count;
            } else {
                DrawCommand[] queue = commandQueue;
                queue[count - 1].action = action;
                queue[count - 1].posX = x;
                queue[count - 1].posY = y;
                count--;
                queue[count].pointerId = pointerId;
            }
        }
    }

    /**
     * Falls back to "en" if the default locale cannot be read.
     */
    public String getLanguage() {
        try {
            return Locale.getDefault().getLanguage();
        } catch (Exception e) {
            logDebug("Core", "Can not get default language.");
            return "en";
        }
    }

    /**
     * Reports the build's store to analytics, choosing by store type first and then by the
     * instant-app check, and then loads ads and applies the banner state. It returns before doing
     * anything when isHeadless is true; otherwise it expects the adManager that initGame creates.
     */
    public void reportStore() {
        if (isHeadless()) {
            return;
        }
        if (analytics != null) {
            String store = "Unknow";
            try {
                if (getStoreType() == 1) {
                    store = "Amazon";
                } else if (getStoreType() == 5) {
                    store = "Samsung";
                } else if (getStoreType() == 4) {
                    store = "Huawei";
                } else if (isInstantApp()) {
                    store = "PlayInstant";
                    logInfo("Core", "Instant Version");
                } else {
                    store = "Play";
                    logInfo("Core", "Play Version");
                }
            } catch (Exception e) {
                report(e);
            }
            analytics.setStore(activity, store);
        }
        adManager.load();
        syncAdState(bannerEnabled);
    }

    public void shareGame() {
        SocialMedia.share();
    }

    /**
     * Each layer gets 1024 sprite slots and a texture id of -1. The memory estimate assumes 2048
     * by 2048 RGBA pixels per layer, so one layer needs 16 MB; if the heap limit is below the
     * estimate, sampleSize becomes 2 and decoded layers hold a quarter of the pixels.
     */
    public void allocateAtlas(int count) {
        atlas = new Sprite[count][1024];
        atlasCounts = new int[count];
        pendingBitmaps = new Bitmap[count];
        textureIds = new int[count];
        for (int i = 0; i < count; i++) {
            textureIds[i] = -1;
            pendingBitmaps[i] = null;
            atlasCounts[i] = 0;
        }
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            logInfo("Core", "Max Memory " + String.valueOf(maxMemory / 1024L / 1024L) + "MB");
            long neededMemory = count * 2048 * 2048 * 4;
            logInfo("Core", "Needed Memory " + String.valueOf(neededMemory / 1024L / 1024L) + "MB");
            if (neededMemory > maxMemory) {
                sampleSize = 2;
            }
            logInfo("Core", "Engine set InSampleSize to " + String.valueOf(sampleSize));
        } catch (Exception e) {}
    }

    public int getLastTouchId() {
        return lastTouchId;
    }

    public void openInstagram() {
        SocialMedia.openInstagram();
    }

    /**
     * The host is told so it can show loading progress against the new maximum.
     */
    public void setLoadCounterMax(int max) {
        this.loadCounterMax = max;
        activity.onLoadCounterMaxChanged();
    }

    /**
     * Each release step has its own try, so one failure does not skip the others.
     */
    public void onDestroy() {
        try {
            AdManager ads = this.adManager;
            if (ads != null) {
                ads.destroy();
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            SocialExtras extras = this.socialExtras;
            if (extras != null) {
                extras.release();
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            logInfo("Core", "bye bye");
        } catch (Exception e) {}
    }

    public int getTouchStartX() {
        return touchStart.x;
    }

    public void showBuildInfo() {
        BuildInfo.showInfo();
    }

    public void setMultiTouch(boolean enabled) {
        multiTouch = enabled;
    }

    /**
     * Returns total device memory in bytes from ActivityManager, or -1 when it cannot be read.
     */
    public long getTotalMemory() {
        try {
            ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(info);
            return info.totalMem;
        } catch (Exception e) {
            Log.e("Core", "Can't get device mem info");
            return -1L;
        }
    }

    public int getTouchStartY() {
        return touchStart.y;
    }

    public void openTwitter() {
        SocialMedia.openTwitter();
    }

    public void setSettingsName(String name) {
        settingsName = name;
    }

    /**
     * Quads already batched are drawn first, because blending applies when the batch is flushed;
     * without the flush they would draw with the new mode. true selects premultiplied alpha, false
     * straight alpha.
     */
    public void setBlend(boolean premultiplied) {
        if (batch.isReady()) {
            batch.flush();
        }
        if (premultiplied) {
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        }
    }

    public int getTouchX() {
        return touchPoint.x;
    }

    public void openYoutube() {
        SocialMedia.openYoutube();
    }

    public void setDigitGlyph(Sprite image, int index) {
        Sprite[] glyphs = this.digitGlyphs;
        glyphs[index] = image;
        // A glyph 1 pixel high or less, such as the fallback image for a missing name, does not
        // change digitHeight.
        if (glyphs[index].getHeight() > 1) {
            digitHeight = this.digitGlyphs[index].getHeight();
        }
    }

    /**
     * The optional 3D pass ends the 2D batch, installs a perspective projection with the render
     * aspect ratio, lets the game draw, and then restores the orthographic 2D state. For a 600 by
     * 800 render size the aspect is 0.75.
     */
    public void renderFrame() {
        if (!enable3d) {
            return;
        }
        frameTimer.begin();
        gameEngine.onBegin3d();
        // The batch must be flushed and ended before the game changes the projection and GL state.
        batch.finish();
        projectionMatrix.setIdentity();
        setPerspective(fieldOfView, (float) renderWidth / renderHeight, nearPlane, farPlane);
        viewMatrix.setIdentity();
        gameEngine.onDraw3d();
        frameTimer.end();
        // resetDrawState restarts the batch, so 2D drawing can continue in the same frame.
        resetDrawState();
        resetViewport();
    }

    /**
     * The pointer index is ignored, because only one touch point is tracked.
     */
    public int getTouchX(int pointer) {
        return getTouchX();
    }

    public void onBackPressed() {
        GameBridge game = gameEngine;
        if (game != null) {
            game.onBack();
        }
    }

    /**
     * Limits both rectangles to the window width, then draws the fallback banner image, treated as
     * 320 by 50, inside bannerRect with its aspect ratio kept. Nothing is drawn while the banner
     * texture is missing or not yet uploaded.
     */
    public void layoutBanner(IntRect area) {
        IntRect rect = this.bannerRect;
        int width = rect.width;
        int maxWidth = windowWidth;
        if (width > maxWidth) {
            rect.width = maxWidth;
        }
        if (area.width > maxWidth) {
            area.width = maxWidth;
        }
        Texture texture = this.bannerTexture;
        if (texture == null) {
            return;
        }
        if (!texture.isReady()) {
            return;
        }
        Texture banner = this.bannerTexture;
        banner.height = 50;
        banner.width = 320;
        drawPictureInRect(banner, this.bannerRect);
    }

    public int getTouchY() {
        return touchPoint.y;
    }

    /**
     * Pauses the ads first. Then the game pauses under glLock, so it cannot stop in the middle of
     * a frame, then each music track (a failing track is skipped), and last the lifecycle
     * listener.
     */
    public void onPause() {
        try {
            AdManager ads = this.adManager;
            if (ads != null) {
                ads.pause();
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            if (gameEngine != null) {
                glLock.lock();
                try {
                    gameEngine.onGamePause();
                } catch (Exception e) {
                    report(e);
                } finally {
                    glLock.unlock();
                }
            }
        } catch (Exception e) {
            report(e);
        }
        int i = 0;
        try {
            while (true) {
                GrowableArray<Component> list = musicTracks;
                if (i >= list.size) {
                    break;
                }
                try {
                    list.items[i].onPause();
                } catch (Exception e) {}
                i++;
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            LifecycleListener listener = lifecycleListener;
            if (listener == null) {
                return;
            }
            listener.onPause();
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * The parameters come in top, left, right, bottom order. With safeAreaEnabled, the left or top
     * inset is replaced so the content keeps a 16:9 ratio: a 2400 by 1080 landscape window gets
     * contentWidth 1920 and safeLeft 2400 - 1921 = 479, and a 1080 by 2400 portrait window gets
     * safeTop 479 the same way.
     */
    public final void setSafeArea(int top, int left, int right, int bottom) {
        safeLeft = left;
        safeTop = top;
        safeRight = right;
        safeBottom = bottom;
        if (safeAreaEnabled) {
            int currentOrientation = orientation;
            if (currentOrientation == 1) {
                int contentWidth = (int) (windowHeight / 9.0F * 16.0F);
                safeLeft = windowWidth - (contentWidth + 1);
            } else if (currentOrientation == 0) {
                int contentHeight = (int) (windowWidth / 9.0F * 16.0F);
                safeTop = windowHeight - (contentHeight + 1);
            }
        }
        // Portrait with a top inset asks the game view for fullscreen.
        if (orientation == 0 && safeTop > 0) {
            activity.getGameView().applyFullscreen();
        }
        int width = windowWidth;
        int height = windowHeight;
        // Zeroing the stored size keeps resizeWindow from returning early on an unchanged size, so
        // the render size is recomputed with the new insets.
        windowWidth = 0;
        windowHeight = 0;
        resizeWindow(width, height);
        // Ad layout follows, since the banner position depends on the insets.
        updateAdState();
    }

    /**
     * Fits the whole picture into the box with its aspect ratio kept and centers it on both axes.
     */
    public float drawPictureCentered(Texture image, float x, float y, float width, float height) {
        return drawPictureCentered(image, x, y, width, height, 0.0F);
    }

    public int getTouchY(int pointer) {
        return getTouchY();
    }

    /**
     * Updates the purchase helper only where canPurchase allows it.
     */
    public void updateInterstitial() {
        if (!canPurchase()) {
            return;
        }
        SocialExtras extras = this.socialExtras;
        if (extras != null) {
            extras.update();
        }
    }

    public boolean submitLeaderboardScore(String key, long value) {
        return storage.submitScore(key, value);
    }

    public float drawPictureCentered(Texture image, float x, float y, float width, float height, float angle) {
        return drawPictureAligned(image, x, y, width, height, 1, 1, angle);
    }

    /**
     * Reports 1 while a touch is held with x above 0, and 0 otherwise; a touch at x = 0 counts as
     * none.
     */
    public int countTouches() {
        if (touchPoint.x > 0) {
            return 1;
        }
        return 0;
    }

    public SocialExtras getSocialExtras() {
        return socialExtras;
    }

    public void setOrientation(int screenOrientation) {
        orientation = screenOrientation;
    }

    /**
     * The rectangle's x and y are used as the top-left corner of the box the picture is fitted
     * into.
     */
    public float drawPictureInRect(Texture image, IntRect rect) {
        return drawPictureCentered(image, rect.x, rect.y, rect.width, rect.height, 0.0F);
    }

    public void installInstantApp() {
        if (!isInstantApp()) {}
    }

    public void stopSound(int soundId) {
        setSoundLooping(soundId, false);
    }

    /**
     * Returns at once when the size is unchanged. Example: a 1080 by 2400 window with safeTop 100
     * and safeBottom 50 gives renderHeight 2250. The menu is resized under glLock so it does not
     * change during a frame.
     */
    public void resizeWindow(int width, int height) {
        if (windowHeight == height && windowWidth == width) {
            return;
        }
        windowWidth = width;
        windowHeight = height;
        renderHeight = height - (safeTop + safeBottom);
        renderWidth = width - (safeLeft + safeRight);
        glLock.lock();
        try {
            MenuScreen menuScreen = menu;
            if (menuScreen != null) {
                menuScreen.setSize(getRenderWidth(), getRenderHeight());
            }
        } catch (Exception e) {
            report(e);
        } finally {
            glLock.unlock();
        }
    }

    public float drawPictureInRectF(Texture image, FloatRect rect) {
        return drawPictureCentered(image, rect.x, rect.y, rect.width, rect.height, 0.0F);
    }

    /**
     * The audio call is posted through activity.queueEvent, so it runs later on whatever thread
     * the host uses for queued events; true starts the sound and false stops it.
     */
    public void setSoundLooping(final int soundId, final boolean looping) {
        if (audio != null) {
            activity.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (looping) {
                        EngineCore.this.audio.start(soundId);
                    } else {
                        EngineCore.this.audio.stop(soundId);
                    }
                }
            });
        }
    }

    /**
     * The extension is resolved first, so "logo" can match logo.webp or logo.png.
     */
    public void showSplash(String name) {
        String file = resolveAssetName(name);
        if (assetExists(file)) {
            activity.showSplash(file);
        } else {
            logError("Core", "SplashScreenImage does't exist");
        }
    }

    public float drawTextureFit(Sprite image, float x, float y, float width, float height) {
        return drawTextureFit(image, x, y, width, height, 0.0F);
    }

    /**
     * Draws one frame. It uploads waiting textures, advances the clock and fps, and runs input,
     * menu, the 3D pass and game drawing under glLock. It then draws the banner area, the
     * safe-area bars and the interstitial overlay, and switches screens when an interstitial has
     * just ended.
     */
    public final void drawFrame() {
        // The clear runs even while the app loads, so a loading frame is blank.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (!appLoaded) {
            logInfo("Core", "skip while loading app!");
            return;
        }
        if (adResumeRequested) {
            resumeFromAd();
        }
        // Layer bitmaps decoded on other threads are uploaded here, where the GL context is
        // current. Passing true for updateImages recomputes the UVs of the layer's sprites from
        // the real texture size.
        if (layersPending) {
            int i = 0;
            while (true) {
                Bitmap[] bitmaps = pendingBitmaps;
                if (i >= bitmaps.length) {
                    break;
                }
                if (bitmaps[i] != null) {
                    uploadTexture(bitmaps[i], i, true);
                    pendingBitmaps[i] = null;
                }
                i++;
            }
            layersPending = false;
        }
        // Pictures queued in pendingPictures are uploaded here on the render thread, and then the
        // list is emptied.
        if (pendingPictures.size > 0) {
            int i = 0;
            GrowableArray<Texture> pictures;
            while (true) {
                pictures = pendingPictures;
                if (i >= pictures.size) {
                    break;
                }
                pictures.items[i].upload();
                i++;
            }
            pictures.clear();
        }
        resetViewport();
        viewMatrix.setIdentity();
        double now = nowMillis();
        frameTimeMs = now;
        // After a clock restart, such as the reset in onResume, now can be below lastFrameTime;
        // the delta is then 0 instead of negative.
        if ((frameDelta = now - lastFrameTime) < 0.0) {
            frameDelta = 0.0;
        }
        lastFrameTime = now;
        // Once more than one second has passed, fps becomes frames divided by seconds: 45 frames
        // in 1.5 s give 30. The count and the window then start again.
        double seconds = (now - fpsWindowStart) / 1000.0;
        if (seconds > 1.0) {
            double frames = this.frameCounter;
            if ((fps = (int) (frames / seconds)) < 0) {
                fps = 1;
            }
            this.frameCounter = 0;
            fpsWindowStart = now;
        }
        int frames = this.frameCounter;
        // The counter stops at 100000, so it cannot overflow if fps is not recomputed for a long
        // time.
        if (frames < 100000) {
            this.frameCounter = frames + 1;
        }
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        batch.begin();
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        shaderProgram.setMatrix(projectionMatrix);
        // Layer 0 is bound as the default texture for the frame.
        batch.bindTexture(textureIds[0]);
        // In layout mode 0 with ads, content starts below the top banner as well as the safe top
        // inset.
        if (layoutMode == 0 && !isHeadless()) {
            batch.setOffset(new IntPoint(safeLeft, this.bannerHeight + safeTop));
        } else {
            batch.setOffset(new IntPoint(safeLeft, safeTop));
        }
        // Game, menu and input code run only while glLock is held, so lifecycle callbacks on other
        // threads wait for the frame to finish.
        glLock.lock();
        try {
            int width = getRenderWidth();
            int height = getRenderHeight();
            // onSurfaceSize is only called when the render size differs from the last frame.
            // lastRenderWidth starts at -1, so the first loaded frame always calls it.
            if (width != lastRenderWidth || height != lastRenderHeight) {
                gameEngine.onSurfaceSize(width, height);
                logInfo("Core", "update render size");
                lastRenderWidth = width;
                lastRenderHeight = height;
            }
            // Queued touches are handled before the menu and the game update, so this frame
            // already reflects them.
            flushCommands();
            MenuScreen menuScreen = menu;
            if (menuScreen != null) {
                menuScreen.update();
            }
            renderFrame();
            // Game drawing uses premultiplied blending, whatever state the 3D pass left behind.
            setBlend(true);
            Profiler.defaults.onFrame();
            gameEngine.drawFrame();
            MenuScreen overlay = menu;
            if (overlay != null) {
                overlay.draw();
            }
        } catch (Exception e) {
            report(e);
        } finally {
            glLock.unlock();
        }
        // The banner, bars and overlay below are placed in window coordinates, without the content
        // offset.
        batch.setOffset(new IntPoint(0, 0));
        setColorBytes(0, 0, 0);
        // The banner area is skipped while a screenshot is pending, so saveScreenshot, which reads
        // this frame after the loop, does not capture it.
        if (!isHeadless() && showBanner && !screenshotRequested) {
            AdManager ads = this.adManager;
            // The placeholder banner image is drawn only when no real banner has loaded.
            boolean drawFallback = ads == null || !ads.isBannerLoaded();
            IntRect rect = this.bannerRect;
            rect.x = 0;
            rect.y = 0;
            // Non-zero layout modes draw the banner at the bottom, above safeBottom: window height
            // 2400, bannerHeight 150 and safeBottom 50 give rect.y 2200. The rectangle is centered
            // horizontally.
            if (layoutMode != 0) {
                int width = windowWidth;
                rect.x = width / 2 - rect.width / 2;
                int height = windowHeight;
                int banner = this.bannerHeight;
                int bottom = safeBottom;
                rect.y = height - (banner + bottom);
                drawRect(0.0F, height - (bottom + banner), width, banner);
                setColorRGB(1.0F, 1.0F, 1.0F);
                if (drawFallback) {
                    layoutBanner(this.bannerRect);
                }
            } else {
                // Mode 0 puts the banner strip directly under the safe top inset.
                int width = windowWidth;
                rect.x = width / 2 - rect.width / 2;
                rect.y = safeTop;
                drawRect(0.0F, rect.y, width, this.bannerHeight);
                setColorRGB(1.0F, 1.0F, 1.0F);
                if (drawFallback) {
                    layoutBanner(this.bannerRect);
                }
            }
        }
        // A layer queued during this frame, for example by the game's draw code, is hidden behind
        // black and triggers another pass, which uploads the layer at its start.
        if (layersPending) {
            setColorRGB(0.0F, 0.0F, 0.0F);
            drawRect(0.0F, 0.0F, renderWidth, renderHeight);
            redrawRequested = true;
        }
        // The four safe-area bars are drawn last, each in its own color, covering anything drawn
        // into the insets.
        setColorFrom(topBarColor);
        drawRect(0.0F, 0.0F, windowWidth, safeTop);
        setColorFrom(leftBarColor);
        drawRect(0.0F, 0.0F, safeLeft, windowHeight);
        setColorFrom(bottomBarColor);
        int height = windowHeight;
        int bottom = safeBottom;
        drawRect(0.0F, height - bottom, windowWidth, bottom);
        setColorFrom(rightBarColor);
        int width = windowWidth;
        int right = safeRight;
        drawRect(width - right, 0.0F, right, windowHeight);
        AdManager.AdState state;
        boolean interstitialActive;
        // While an ad overlay is active, the whole window is blacked out and a progress bar is
        // shown, and the frame counts as interstitial time.
        if (this.adManager != null && !isHeadless() && (state = this.adManager.state) != null && state.active) {
            float progress;
            if (state.startTime > 0L) {
                long now2 = nowMillisLong();
                AdManager.AdState current = this.adManager.state;
                // Progress is elapsed time over duration, sped up by 1.3 and clamped to 1. With a
                // duration of 2000 ms and 1000 ms elapsed it is 0.65, and the bar is full at about
                // 77 percent of the duration. Past the full duration the state is finished and its
                // start time cleared.
                float elapsed = (float) (now2 - current.startTime) / current.duration;
                if (elapsed > 1.0F) {
                    current.finish();
                    this.adManager.state.startTime = 0L;
                }
                progress = clampFloat(0.0F, elapsed * 1.3F, 1.0F);
            } else {
                // Without a start time, the bar shows as full.
                progress = 1.0F;
            }
            setColorRGB(0.0F, 0.0F, 0.0F);
            drawRect(0.0F, 0.0F, windowWidth, windowHeight);
            if (this.adManager.state.duration > 1) {
                // The bar is sized from the smaller render side. For 600 by 800, unit is 100 and
                // the bar is 400 by 25, centered at left 100 and top 387.5. A gray track, a green
                // fill and a translucent white highlight on the upper half are drawn in that
                // order.
                int unit = minInt(getRenderWidth(), getRenderHeight()) / 6;
                int barWidth = unit * 4;
                int barHeight = unit / 4;
                setColorRGB(0.5F, 0.5F, 0.5F);
                float left = (renderWidth - barWidth) / 2.0F;
                float top = (renderHeight - barHeight) / 2.0F;
                float barWidthF = barWidth;
                float barHeightF = barHeight;
                drawRect(left, top, barWidthF, barHeightF);
                setColorRGB(0.0F, 0.8F, 0.0F);
                drawRect((renderWidth - barWidth) / 2.0F, (renderHeight - barHeight) / 2.0F, progress * barWidthF, barHeightF);
                setColorRGBA(1.0F, 1.0F, 1.0F, 0.3F);
                drawRect((renderWidth - barWidth) / 2.0F, (renderHeight - barHeight) / 2.0F, barWidthF, barHeightF / 2.0F);
            }
            resetColor();
            interstitialActive = true;
        } else {
            interstitialActive = false;
        }
        if (interstitialActive) {
            interstitialShowing = true;
        }
        // The first frame without an active overlay after interstitialShowing was set ends the
        // interstitial: the UI thread refreshes the cutout, fullscreen and banner state, and the
        // game changes screen.
        if (interstitialShowing && !interstitialActive) {
            interstitialShowing = false;
            try {
                EngineCore.instance.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EngineCore.this.updateDisplayCutout();
                            EngineCore engine = EngineCore.this;
                            if (engine.orientation == 0 && engine.safeTop > 0) {
                                engine.activity.getGameView().applyFullscreen();
                            }
                            EngineCore.this.syncAdState(EngineCore.this.bannerEnabled);
                        } catch (Exception e) {
                            EngineCore.report(e);
                        }
                    }
                });
            } catch (Exception e) {
                report(e);
            }
            glLock.lock();
            try {
                AdManager.AdState closedState;
                // A pending reward takes the place of the screen change: onRewardedAdClosed runs
                // instead of showNextScreen. The flag is cleared so the reward is delivered once.
                if (this.adManager != null && !isHeadless() && (closedState = this.adManager.state) != null && closedState.rewardPending) {
                    closedState.rewardPending = false;
                    gameEngine.onRewardedAdClosed(nextScreenId);
                    // Category 3 with action 29 logs the event "App_InterstitialInApp".
                    EngineCore.instance.sendEvent(3, 29);
                    setColorRGB(0.0F, 0.0F, 0.0F);
                    drawRect(0.0F, 0.0F, windowWidth, windowHeight);
                } else {
                    // A normal close moves to the screen stored by showInterstitial.
                    gameEngine.showNextScreen(nextScreenId);
                }
            } catch (Exception e) {
                report(e);
            } finally {
                glLock.unlock();
            }
            logInfo("Core", "next Screen");
        }
        // Ends the batch, drawing the remaining quads.
        batch.finish();
        nowMillis();
    }

    /**
     * Ads count as blocked when the ad-block check reports active or the social media helper is
     * busy. A check that fails is reported, and the next check is tried.
     */
    public boolean isAdBlocking() {
        try {
            if (AdBlockCheck.isActive()) {
                return true;
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            SocialMedia social = socialMedia;
            if (social != null) {
                return social.isBusy();
            }
        } catch (Exception e) {
            report(e);
        }
        return false;
    }

    public void computeTextScale(int size) {
        textScale = 1.0F;
        int baseSize = fontSize;
        if (baseSize >= 1 && size >= 1) {
            textScale = (float) (size * 2) / baseSize;
        }
    }

    public float drawTextureFit(Sprite image, float x, float y, float width, float height, float angle) {
        return drawTextureAligned(image, x, y, width, height, 1, 1, angle);
    }

    /**
     * Copies the queue under commandLock and handles the copies after releasing it, so the UI
     * thread never waits for game code. An exception in one event stops the rest of this batch,
     * and those events are lost because the queue was already emptied.
     */
    public final void flushCommands() {
        int count;
        int i;
        synchronized (commandLock) {
            count = commandCount;
            i = 0;
            for (int j = 0; j < commandCount; j++) {
                renderCommands[j].copyFrom(commandQueue[j]);
            }
            commandCount = 0;
        }
        while (i < count) {
            try {
                DrawCommand[] commands = renderCommands;
                handleTouch(commands[i].posX, commands[i].posY, commands[i].action, commands[i].pointerId);
                i++;
                continue;
            } catch (Exception e) {
                report(e);
            }
            break;
        }
    }

    public void sendEvent(int category, int action) {
        sendEvent(category, action, "", 0L);
    }

    public float drawTextureFit(Sprite image, IntRect rect) {
        return drawTextureFit(image, rect.x, rect.y, rect.width, rect.height, 0.0F);
    }

    /**
     * Returns false for every store type.
     */
    public boolean isInstantApp() {
        if (getStoreType() != 0) {}
        return false;
    }

    public void sendEvent(int category, int action, String label) {
        sendEvent(category, action, label, 0L);
    }

    public void drawPictureRegionRaw(Texture image, float x, float y, float width, float height) {
        drawPictureRegionRaw(image, x, y, width, height, 0.0F);
    }

    /**
     * Builds the event name from category, action and label, joined by "_" with empty parts
     * skipped: (2, 1) gives "SocialMedia_Share", and (5, 1, "x") gives "Screenshot_Share_x".
     * Unknown codes add nothing, and when the whole name is empty no event is sent. Without
     * analytics nothing happens, and errors are only logged.
     */
    public void sendEvent(int category, int action, String label, long value) {
        try {
            if (analytics == null) {
                return;
            }
            String actionName = "";
            String categoryName;
            switch (category) {
                case 1:
                    categoryName = "Game";
                    break;
                case 2:
                    categoryName = "SocialMedia";
                    break;
                case 3:
                    categoryName = "App";
                    break;
                case 4:
                    categoryName = "TurnBasedGame";
                    break;
                case 5:
                    categoryName = "Screenshot";
                    break;
                case 6:
                    categoryName = "RewardAd";
                    break;
                case 7:
                    categoryName = "Payment";
                    break;
                case 8:
                    categoryName = "Promotion";
                    break;
                case 9:
                    categoryName = "MultiplayerGame";
                    break;
                case 10:
                    categoryName = "InterstitialAd";
                    break;
                case 11:
                    categoryName = "BannerAd";
                    break;
                default:
                    categoryName = "";
                    break;
            }
            switch (action) {
                case 1:
                    actionName = "Share";
                    break;
                case 2:
                    actionName = "Done";
                    break;
                case 3:
                    actionName = "Homepage";
                    break;
                case 4:
                    actionName = "MoreGames";
                    break;
                case 5:
                    actionName = "RateApp";
                    break;
                case 6:
                    actionName = "InAppBanner";
                    break;
                case 7:
                    actionName = "Start";
                    break;
                case 8:
                    actionName = "StartAuto";
                    break;
                case 9:
                    actionName = "Join";
                    break;
                case 10:
                    actionName = "JoinAuto";
                    break;
                case 11:
                    actionName = "Turn";
                    break;
                case 12:
                    actionName = "About";
                    break;
                case 13:
                    actionName = "Policy";
                    break;
                case 14:
                    actionName = "Terms";
                    break;
                case 15:
                    actionName = "Cookies";
                    break;
                case 16:
                    actionName = "Hint";
                    break;
                case 17:
                    actionName = "Ask";
                    break;
                case 18:
                    actionName = "Show";
                    break;
                case 19:
                    actionName = "Earn";
                    break;
                case 20:
                    actionName = "Store";
                    break;
                case 21:
                    actionName = "Pay";
                    break;
                case 22:
                    actionName = "Payed";
                    break;
                case 23:
                    actionName = "Rest";
                    break;
                case 24:
                    actionName = "Market";
                    break;
                case 25:
                    actionName = "OpenLink";
                    break;
                case 26:
                    actionName = "AskForInstall";
                    break;
                case 27:
                    actionName = "InstallInstant";
                    break;
                case 28:
                    actionName = "InterstitialDlg";
                    break;
                case 29:
                    actionName = "InterstitialInApp";
                    break;
                default:
                    break;
            }
            String eventName;
            if (actionName.length() > 0) {
                eventName = (categoryName.length() > 0 ? categoryName + "_" : categoryName) + actionName;
            } else {
                eventName = categoryName;
            }
            if (label.length() > 0) {
                if (eventName.length() > 0) {
                    eventName = eventName + "_";
                }
                eventName = eventName + label;
            }
            if (eventName.length() > 0) {
                analytics.logEvent(eventName, categoryName, actionName, value);
                logInfo("Core", "Event: " + eventName + " =  " + String.valueOf(value));
            }
        } catch (Exception e) {
            logError("Core", "send Event Error");
        }
    }

    /**
     * Draws the whole texture stretched into the box and rotated by angle; unloaded textures are
     * skipped.
     */
    public void drawPictureRegionRaw(Texture image, float x, float y, float width, float height, float angle) {
        if (!image.loaded) {
            return;
        }
        batch.bindTexture(image.textureIds[0]);
        batch.setUv(0.0F, 0.0F, 1.0F, 1.0F);
        batch.drawQuad(x, y, width, height, angle);
    }

    /**
     * Purchases are offered only for store type 0, and only when isHeadless is false and the
     * purchase helper exists and reports itself available.
     */
    public boolean canPurchase() {
        if (isHeadless()) {
            return false;
        }
        if (getStoreType() != 0) {
            return false;
        }
        SocialExtras extras = this.socialExtras;
        if (extras != null) {
            return extras.isAvailable();
        }
        return false;
    }

    /**
     * Screen codes 1 to 16 map to fixed names, and any other code maps to "Unknow_" plus the
     * number; setScreenName drops repeats.
     */
    public void trackScreen(int screen) {
        switch (screen) {
            case 1:
                setScreenName("Main");
                break;
            case 2:
                setScreenName("Pause");
                break;
            case 3:
                setScreenName("Finish");
                break;
            case 4:
                setScreenName("Highscore");
                break;
            case 5:
                setScreenName("GameOver");
                break;
            case 6:
                setScreenName("Help");
                break;
            case 7:
                setScreenName("Easy");
                break;
            case 8:
                setScreenName("Medium");
                break;
            case 9:
                setScreenName("Hard");
                break;
            case 10:
                setScreenName("Levels");
                break;
            case 11:
                setScreenName("Game");
                break;
            case 12:
                setScreenName("Settings");
                break;
            case 13:
                setScreenName("Loading");
                break;
            case 14:
                setScreenName("Achievements");
                break;
            case 15:
                setScreenName("Interstitial");
                break;
            case 16:
                setScreenName("About");
                break;
            default:
                setScreenName("Unknow_" + String.valueOf(screen));
                break;
        }
    }

    public void drawPicture(Texture image, int x, int y, int width, int height) {
        drawPictureRegion(image, x, y, width, height, 0.0F);
    }

    /** True for premium builds or when the full version has been unlocked. */
    public boolean isHeadless() {
        if (premium) {
            return true;
        }
        // A non-zero store type gives false here without asking the purchase helper. Banner
        // drawing, interstitials and touch offsets treat a true result as no ads.
        if (getStoreType() != 0) {
            return false;
        }
        SocialExtras extras = this.socialExtras;
        if (extras != null) {
            return extras.isUnlocked();
        }
        return false;
    }

    public void setSoundVolume(int soundId, int percent) {
        AudioManager sounds = audio;
        if (sounds != null) {
            sounds.setVolume(soundId, percent);
        }
    }

    /**
     * Draws the whole picture stretched to the given box; null or unloaded pictures draw nothing.
     */
    public void drawPictureRegion(Texture image, int x, int y, int width, int height, float angle) {
        if (image == null) {
            return;
        }
        if (!image.loaded) {
            return;
        }
        batch.bindTexture(image.textureIds[0]);
        batch.setUv(0.0F, 0.0F, 1.0F, 1.0F);
        batch.drawQuad(x, y, width, height, angle);
    }

    public boolean isScreenshotRequested() {
        return screenshotRequested;
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public final void startAppLoading() {
        logInfo("Core", "start app loading");
        // The lock is held through the load and start hooks, so drawCycle skips every frame until
        // loading ends. appLoaded is set only after the unlock, and until then drawFrame clears
        // the screen and draws nothing.
        glLock.lock();
        try {
            Profiler.defaults.reset();
            // Resetting loadCounter here makes the progress from countLoad start again at 1 for
            // this load.
            loadCounter = 0;
            gameEngine.loadGame();
            logInfo("Core", "App setup: " + loadCounter + " files loaded");
            int max = this.loadCounterMax;
            // Every asset read during loadGame raises loadCounter through countLoad. A mismatch
            // with loadCounterMax is only logged, but the loading progress shown through
            // setLoadProgress is off by the difference.
            if (max > 0 && max != loadCounter) {
                logInfo("Core", "LoadCounter(" + loadCounter + ") doesn't match LoadCounterMax(" + this.loadCounterMax + ")!");
            }
            // The game's start hook runs while the lock is still held and before appLoaded is set,
            // so the first drawn frame comes after it.
            gameEngine.onGameStart();
        } catch (Exception e) {
            report(e);
        } finally {
            glLock.unlock();
        }
        logInfo("Core", "App loaded");
        appLoaded = true;
        activity.onAppLoaded();
    }

    public void drawPictureIn(Texture image, IntRect rect) {
        drawPictureRegion(image, rect.x, rect.y, rect.width, rect.height, 0.0F);
    }

    public boolean isTabletMode() {
        return tabletMode;
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    /**
     * Reads the store type from system_config.txt after lowercasing it. A text longer than 3
     * characters is matched against the store names in the order shown, and the first match wins.
     * Afterwards a single atlas layer is allocated, whatever the config says.
     */
    public void loadSettings() {
        storeType = 0;
        try {
            if (assetExists("system_config.txt")) {
                String config = readAssetText("system_config.txt").toLowerCase();
                if (config.length() > 3) {
                    if (config.contains("huawei")) {
                        storeType = 4;
                    } else if (config.contains("samsung")) {
                        storeType = 5;
                    } else if (config.contains("amazon")) {
                        storeType = 1;
                    }
                }
            }
        } catch (Exception e) {
            logError("Core", "Error while reading system config");
        }
        allocateAtlas(1);
    }

    public void drawTexture(Sprite image, float x, float y, float width, float height) {
        drawTextureQuad(image, x, y, width, height, 0.0F);
    }

    /**
     * Looks up the digit names across all layers. A missing name logs an error and returns the
     * 1-pixel fallback, which setDigitGlyph stores without changing digitHeight.
     */
    public void loadDigitGlyphs() {
        setDigitGlyph(findImage("n0"), 0);
        setDigitGlyph(findImage("n1"), 1);
        setDigitGlyph(findImage("n2"), 2);
        setDigitGlyph(findImage("n3"), 3);
        setDigitGlyph(findImage("n4"), 4);
        setDigitGlyph(findImage("n5"), 5);
        setDigitGlyph(findImage("n6"), 6);
        setDigitGlyph(findImage("n7"), 7);
        setDigitGlyph(findImage("n8"), 8);
        setDigitGlyph(findImage("n9"), 9);
        setDigitGlyph(findImage("n10"), 10);
        setDigitGlyph(findImage("n11"), 11);
    }

    /**
     * Counts as one load even when the file is missing. Sources are tried in order: a file under
     * the external files directory when externalStorage is set, then a file at the resolved path,
     * then the packaged asset. A missing file or an IO error gives an empty array.
     */
    public byte[] readAssetBytes(String filename) {
        countLoad();
        String file = resolveAssetName(filename);
        if (!assetExists(file)) {
            logError("Core", "File '" + file + "' not found.");
            return new byte[0];
        }
        try {
            boolean external = externalStorage;
            InputStream stream = null;
            if (external) {
                File externalFile = new File(new File(activity.getExternalFilesDir(null).getAbsolutePath()), file);
                if (externalFile.exists()) {
                    stream = new FileInputStream(externalFile);
                    logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                }
            }
            if (stream == null) {
                File localFile = new File(file);
                if (localFile.exists()) {
                    stream = new FileInputStream(localFile);
                }
            }
            if (stream == null) {
                stream = activity.getAssets().open(file);
            }
            if (stream == null) {
                logError("Core", "Can not load file '" + file + "'");
                return new byte[0];
            }
            // The buffer is sized by available() and filled with a single read.
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return buffer;
        } catch (IOException e) {
            report(e);
            return new byte[0];
        }
    }

    /**
     * Logs "SocialMedia_Share" after opening the share sheet.
     */
    public void openShareSheet() {
        SocialMedia social = socialMedia;
        if (social != null) {
            social.openShareSheet();
            sendEvent(2, 1);
        }
    }

    public void drawTextureRotated(Sprite image, float x, float y, float width, float height, float angle) {
        drawTextureQuad(image, x, y, width, height, angle);
    }

    /**
     * Layer sprites named by a decimal character code become glyphs, so "65" is drawn for 'A'.
     * Codes 0 to 254 fill asciiGlyphs, with an empty sprite where none exists, and codes above 255
     * go to extendedGlyphs.
     */
    public void loadGlyphs(int layer) {
        for (int i = 0; i < 255; i++) {
            Sprite glyph = loadLayerImage(String.valueOf(i), layer, false);
            if (glyph != null) {
                asciiGlyphs[i] = glyph;
            } else {
                asciiGlyphs[i] = new Sprite();
            }
        }
        GrowableArray<String> names = listLayerNames(layer);
        for (int i = 0; i < names.size; i++) {
            try {
                // Names that are not numbers throw here and are skipped.
                int code = Integer.parseInt(names.items[i]);
                if (code > 255) {
                    Sprite glyph = loadLayerImage(names.items[i], layer, false);
                    if (glyph != null) {
                        extendedGlyphs.put(code, glyph);
                    }
                }
            } catch (Exception e) {}
        }
        // The space glyph's height becomes the base font size, and the text scale resets to 1.
        fontSize = asciiGlyphs[32].rect.height;
        textScale = 1.0F;
        digitGlyphs[0] = loadLayerImage("n0", layer, false);
        digitGlyphs[1] = loadLayerImage("n1", layer, false);
        digitGlyphs[2] = loadLayerImage("n2", layer, false);
        digitGlyphs[3] = loadLayerImage("n3", layer, false);
        digitGlyphs[4] = loadLayerImage("n4", layer, false);
        digitGlyphs[5] = loadLayerImage("n5", layer, false);
        digitGlyphs[6] = loadLayerImage("n6", layer, false);
        digitGlyphs[7] = loadLayerImage("n7", layer, false);
        digitGlyphs[8] = loadLayerImage("n8", layer, false);
        digitGlyphs[9] = loadLayerImage("n9", layer, false);
        digitGlyphs[10] = loadLayerImage("n10", layer, false);
        digitGlyphs[11] = loadLayerImage("n11", layer, false);
        // digitHeight comes from the "n0" sprite. If that sprite is missing, this is the
        // fallback's height of 1, and drawNumber still draws.
        digitHeight = digitGlyphs[0].getHeight();
    }

    /**
     * Uses the same lookup as readAssetBytes but without the plain-file step. The bytes are
     * decoded with the platform default charset, and a missing file or IO error gives "".
     */
    public String readAssetText(String filename) {
        countLoad();
        String file = resolveAssetName(filename);
        if (!assetExists(file)) {
            logError("Core", "File '" + file + "' not found.");
            return "";
        }
        try {
            boolean external = externalStorage;
            InputStream stream = null;
            if (external) {
                File externalFile = new File(new File(activity.getExternalFilesDir(null).getAbsolutePath()), file);
                logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                if (externalFile.exists()) {
                    stream = new FileInputStream(externalFile);
                    logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                }
            }
            if (stream == null) {
                stream = activity.getAssets().open(file);
            }
            if (stream == null) {
                logError("Core", "Can not load file '" + file + "'");
                return "";
            }
            byte[] buffer = new byte[stream.available()];
            stream.read(buffer);
            stream.close();
            return new String(buffer);
        } catch (IOException e) {
            report(e);
            return "";
        }
    }

    /**
     * Runs after the last frame pass of drawCycle and reads pixels back before the frame is shown.
     * It captures the window without the safe insets, writes a PNG into the cache, and then either
     * shares it or hands the path to the game.
     */
    @SuppressLint("SetWorldReadable")
    public final void saveScreenshot() {
        if (!screenshotRequested) {
            return;
        }
        screenshotRequested = false;
        File imageDir;
        File imageFile;
        try {
            int left = safeLeft;
            int right = safeRight;
            // glReadPixels counts rows from the bottom, so y is safeBottom. Example: a 1080 by
            // 2400 window with safeTop 100 and safeBottom 50 captures 1080 by 2250 pixels starting
            // 50 rows above the bottom. A null capture fails at compress and ends in the catch.
            Bitmap bitmap = captureScreen(left, safeBottom, windowWidth - (left + right), windowHeight - (safeTop + safeBottom));
            imageDir = new File(activity.getCacheDir(), "images");
            imageDir.mkdirs();
            // The same file name is reused, so each screenshot replaces the previous one.
            imageFile = new File(imageDir, "screen2share.png");
            if (imageFile.exists()) {
                imageFile.delete();
            }
            FileOutputStream stream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
            stream.close();
        } catch (Exception e) {
            report(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        try {
            // The file and its directory are made readable by all; failures are only logged.
            if (!imageFile.setReadable(true, false)) {
                logError("Core", "can not change screenshot permission");
            }
            if (!imageDir.setReadable(true, false)) {
                logError("Core", "can not change images dir permission");
            }
        } catch (Exception e) {
            report(e);
            showToast("Can not create screenshot for sharing :-(");
            return;
        }
        // Without sharing, the game receives the saved path, and the event "Screenshot_Share" is
        // still logged.
        if (!shareScreenshot) {
            gameEngine.onScreenshotSaved(imageFile.getAbsolutePath());
            sendEvent(5, 1);
            return;
        }
        try {
            // The content URI comes from a FileProvider whose authority is the package name plus
            // ".provider".
            Uri uri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", imageFile);
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/png");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_TEXT, SocialMedia.getShareText());
            activity.startActivity(Intent.createChooser(intent, "Share photo"));
        } catch (Exception e) {
            showToast("Can not load screenshot for sharing :-(");
            report(e);
            return;
        }
        sendEvent(5, 1);
    }

    public void drawTexture(Sprite image, int x, int y, int width, int height) {
        drawTextureQuad(image, x, y, width, height, 0.0F);
    }

    /**
     * Searches every layer and logs a miss. It never returns null, because misses get the shared
     * fallback sprite.
     */
    public Sprite findImage(String name) {
        return loadLayerImage(name, -1, true);
    }

    /**
     * Moves the ad views to the current layout and, when the banner is enabled, adopts its height.
     */
    public void updateAdState() {
        if (adManager != null && !isHeadless()) {
            adManager.updateLayout(activity.getAdLayout(), layoutMode);
            if (bannerEnabled) {
                setBannerHeight(adManager.getBannerHeight());
            }
        }
    }

    public void requestScreenshotShare() {
        requestScreenshot(true);
    }

    /**
     * Scales uniformly by the smaller of width/imageWidth and height/imageHeight, then places the
     * result by alignX and alignY: 0 start, 1 center, 2 end. A 320 by 50 picture in a 640 by 200
     * box gets scale 2 and size 640 by 100, and centered vertically its top is y + 50. Returns the
     * scale, or 1 when nothing is drawn.
     */
    public float drawPictureAligned(Texture image, float x, float y, float width, float height, int alignX, int alignY, float angle) {
        if (image == null) {
            return 1.0F;
        }
        if (!image.loaded) {
            return 1.0F;
        }
        int imageWidth = image.width;
        float scale = width / imageWidth;
        int imageHeight = image.height;
        float scaleY = height / imageHeight;
        if (scale > scaleY) {
            scale = scaleY;
        }
        float targetWidth = imageWidth * scale;
        float targetHeight = imageHeight * scale;
        float left = alignX != 0 ? x + (alignX != 2 ? (width - targetWidth) / 2.0F : width - targetWidth) : x;
        float top = alignY != 0 ? y + (alignY != 2 ? (height - targetHeight) / 2.0F : height - targetHeight) : y;
        batch.bindTexture(image.textureIds[0]);
        batch.setUv(0.0F, 0.0F, 1.0F, 1.0F);
        batch.drawQuad(left, top, targetWidth, targetHeight, angle);
        return scale;
    }

    public Sprite findImageInLayer(String name, int layer) {
        return loadLayerImage(name, layer, true);
    }

    public void resetColor() {
        batch.setColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Takes effect after the frame loop of the next drawCycle; share false hands the file to the
     * game instead of sharing it.
     */
    public void requestScreenshot(boolean share) {
        screenshotRequested = true;
        shareScreenshot = share;
    }

    /**
     * Same fitting as drawPictureAligned but for an atlas sprite: sizes come from the sprite
     * rectangle, the texture from its layer and the UVs from the sprite.
     */
    public float drawTextureAligned(Sprite image, float x, float y, float width, float height, int alignX, int alignY, float angle) {
        if (image == null) {
            return 1.0F;
        }
        IntRect rect = image.rect;
        int imageWidth = rect.width;
        float scale = width / imageWidth;
        int imageHeight = rect.height;
        float scaleY = height / imageHeight;
        if (scale > scaleY) {
            scale = scaleY;
        }
        float targetWidth = imageWidth * scale;
        float targetHeight = imageHeight * scale;
        float left = alignX != 0 ? x + (alignX != 2 ? (width - targetWidth) / 2.0F : width - targetWidth) : x;
        float top = alignY != 0 ? y + (alignY != 2 ? (height - targetHeight) / 2.0F : height - targetHeight) : y;
        batch.bindTexture(textureIds[image.layer]);
        batch.setUv(image.u, image.v, image.uvWidth, image.uvHeight);
        batch.drawQuad(left, top, targetWidth, targetHeight, angle);
        return scale;
    }

    /**
     * Lookups ignore case. Layer -1 searches every layer in order and returns the first match, and
     * a layer from 0 up searches only that layer. Any other layer, or no match, returns the shared
     * fallback.
     */
    public Sprite loadLayerImage(String name, int layer, boolean logMissing) {
        if (name == null) {
            name = "return_tmp_img";
        }
        if (layer == -1) {
            int i = 0;
            while (true) {
                Sprite[][] layers = atlas;
                if (i >= layers.length) {
                    break;
                }
                if (layers[i] != null) {
                    for (int j = 0; j < atlasCounts[i]; j++) {
                        Sprite[][] images = atlas;
                        if (images[i][j] != null && images[i][j].name != null && images[i][j].name.equalsIgnoreCase(name)) {
                            return atlas[i][j];
                        }
                    }
                }
                i++;
            }
        } else if (layer >= 0) {
            Sprite[][] layers = atlas;
            if (layer < layers.length && layers[layer] != null) {
                for (int j = 0; j < atlasCounts[layer]; j++) {
                    Sprite[][] images = atlas;
                    if (images[layer][j] != null && images[layer][j].name != null && images[layer][j].name.equalsIgnoreCase(name)) {
                        return atlas[layer][j];
                    }
                }
            }
        }
        // The fallback is a 1 by 1 sprite on layer 0 with atlasSize 10000. It is built once and
        // shared by every miss, so a change made to it shows everywhere it was returned.
        if (fallbackImage == null) {
            Sprite fallback = new Sprite();
            fallbackImage = fallback;
            fallback.uvWidth = 1.0F;
            fallback.uvHeight = 1.0F;
            fallback.layer = 0;
            IntRect rect = fallback.rect;
            rect.width = 1;
            rect.height = 1;
            fallback.atlasSize = 10000;
            fallback.updateUv();
        }
        if (logMissing) {
            logError("Core", "Image '" + name + "' not found");
        }
        return fallbackImage;
    }

    /**
     * 1 requests landscape, 2 any orientation the user allows, and every other value portrait.
     */
    public void applyOrientation() {
        int screenOrientation = orientation;
        if (screenOrientation == 1) {
            logInfo("Core", "ScreenOrientation LANDSCAPE");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (screenOrientation == 2) {
            logInfo("Core", "ScreenOrientation PORTRAIT_AND_LANDSCAPE");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        } else {
            logInfo("Core", "ScreenOrientation PORTRAIT");
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void showStorageUi() {
        storage.showUi();
    }

    /**
     * Draws an atlas sprite stretched to the box; unlike drawTextureAligned, it does not accept
     * null.
     */
    public void drawTextureQuad(Sprite image, float x, float y, float width, float height, float angle) {
        batch.bindTexture(textureIds[image.layer]);
        batch.setUv(image.u, image.v, image.uvWidth, image.uvHeight);
        batch.drawQuad(x, y, width, height, angle);
    }

    /**
     * Loads into layer 0 and defers the upload to the next frame.
     */
    public void loadLayerDefault(String filename) {
        loadImageLayer(filename, 0, true);
    }

    /**
     * Flushes first so queued quads keep the old offset. Drawing then covers the whole window:
     * viewport, clip and an orthographic projection with y growing downward, all in window pixels.
     * The content offset in the batch adds the safe insets and, in layout mode 0 with ads, the
     * banner.
     */
    public void resetViewport() {
        if (batch.isReady()) {
            batch.flush();
        }
        if (layoutMode == 0 && !isHeadless()) {
            batch.setOffset(new IntPoint(safeLeft, bannerHeight + safeTop));
        } else {
            batch.setOffset(new IntPoint(safeLeft, safeTop));
        }
        GLES20.glViewport(0, 0, windowWidth, windowHeight);
        batch.setClip(0, 0, windowWidth, windowHeight);
        projectionMatrix.setIdentity();
        projectionMatrix.ortho(0.0F, windowWidth, windowHeight, 0.0F, 0.0F, 1.0F);
        ShaderProgram shader = this.shaderProgram;
        if (shader != null) {
            shader.setMatrix(projectionMatrix);
        }
    }

    /**
     * Shows the version name and code, a fixed tag and the build time. The CountDownTimer ticks
     * every 3 seconds for 30 seconds and shows a long toast each tick, keeping the text on screen;
     * the constructor calls this only in monkey mode.
     */
    public void showVersionToast() {
        String text = "";
        String message;
        try {
            PackageInfo packageInfo = instance.getActivity().getPackageManager()
                    .getPackageInfo(instance.getActivity().getApplicationInfo().packageName, 0);
            text = "Version: " + packageInfo.versionName + "\n";
            text = text + "Code: " + packageInfo.versionCode + "\n";
            text = text + "Tag: 54fb1f78\n";
            long buildTime = BuildInfo.Dates.getBuildTime(instance.getActivity());
            if (buildTime > 1L) {
                text = text + "Build: " + BuildInfo.Dates.format("yyyy_MM_dd_HH_mm_ss", buildTime);
                BuildInfo.Dates.format("yyyy", buildTime);
            }
            message = text;
        } catch (Exception e) {
            message = text;
        }
        final String toastText = message;
        new CountDownTimer(30000L, 3000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                Toast.makeText(EngineCore.this.activity, toastText, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {}
        }.start();
    }

    public String getVersionText() {
        return BuildInfo.getVersionText(false);
    }

    public int drawNumber(int value, int x, int y, int width, int height, int align) {
        return drawNumber(value, x, y, width, height, align, 0);
    }

    /**
     * Loads into the given layer and defers the upload.
     */
    public void loadLayer(String filename, int layer) {
        loadImageLayer(filename, layer, true);
    }

    /**
     * Returns early until the surface exists. Restarting the clock makes the next frame delta 0
     * instead of the time spent paused. Each step has its own try, and the game resumes last,
     * under glLock.
     */
    public void onResume() {
        if (!surfaceReady) {
            return;
        }
        logInfo("Core", "Welcome back");
        startNanos = 0L;
        try {
            SocialExtras extras = this.socialExtras;
            if (extras != null) {
                extras.onResume();
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            AdManager ads = this.adManager;
            if (ads != null) {
                ads.resume();
            }
        } catch (Exception e) {
            report(e);
        }
        resumeActivity: {
            try {
                ActivityListener listener = activityListener;
                if (listener == null) {
                    break resumeActivity;
                }
                listener.onResume();
            } catch (Exception e) {
                report(e);
                break resumeActivity;
            }
        }
        try {
            activity.getGameView().onEngineResume();
        } catch (Exception e) {
            report(e);
        }
        int i = 0;
        try {
            while (true) {
                GrowableArray<Component> list = musicTracks;
                if (i >= list.size) {
                    break;
                }
                try {
                    list.items[i].onResume();
                } catch (Exception e) {
                    report(e);
                }
                i++;
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            storage.onResume();
        } catch (Exception e) {
            report(e);
        }
        resumeLifecycle: {
            try {
                LifecycleListener listener = lifecycleListener;
                if (listener == null) {
                    break resumeLifecycle;
                }
                listener.onResume();
            } catch (Exception e) {
                report(e);
                break resumeLifecycle;
            }
        }
        try {
            if (gameEngine != null) {
                glLock.lock();
                try {
                    gameEngine.onGameResume();
                } catch (Exception e) {
                    report(e);
                } finally {
                    glLock.unlock();
                }
            }
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Shows a simple dialog on the UI thread unless the activity is finishing.
     */
    public void showAlert(final String title, final String message) {
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!EngineCore.instance.getActivity().isFinishing()) {
                        new AlertDialog.Builder(EngineCore.instance.getActivity()).setTitle(title).setMessage(message)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                    }
                } catch (Exception e) {
                    EngineCore.report(e);
                }
            }
        });
    }

    /** Draws a number with the digit glyphs; fractionDigits adds a separator (glyph 10) before the last digits. */
    public int drawNumber(int value, int x, int y, int width, int height, int align, int fractionDigits) {
        // digitHeight stays 0 until a digit glyph taller than 1 pixel is set. Until then nothing
        // is drawn and 0 is returned.
        if (digitHeight <= 0) {
            return 0;
        }
        // Negative values are drawn as 0.
        if (value < 0) {
            value = 0;
        }
        // Glyphs are scaled to the requested height: digitHeight 40 and height 20 give scale 0.5.
        float scale = (float) height / digitHeight;
        int totalWidth;
        // The width pass reserves room for a separator and for fractionDigits zeros, then adds
        // every digit of the value. Drawing is anchored at the right end of that total.
        if (fractionDigits > 0) {
            totalWidth = (int) (digitGlyphs[10].getWidth() * scale);
            int counted = 0;
            while (fractionDigits > counted) {
                counted++;
                totalWidth = (int) (totalWidth + digitGlyphs[0].getWidth() * scale);
            }
        } else {
            totalWidth = 0;
        }
        int rest = value;
        do {
            int digit = rest % 10;
            totalWidth = (int) (totalWidth + digitGlyphs[digit].getWidth() * scale);
            rest /= 10;
        } while (rest > 0);
        int shift;
        // Align 1 centers within width and 2 right-aligns: width 200 and a total of 80 shift x by
        // 60 or 120. Any other align keeps x.
        if (align == 1) {
            shift = width / 2 - totalWidth / 2;
            x += shift;
        } else if (align == 2) {
            shift = width - totalWidth;
            x += shift;
        }
        int right = x + totalWidth;
        int digits = 0;
        boolean separatorDrawn = false;
        // Digits are drawn right to left. Once fractionDigits digits are out, the separator goes
        // in front of the next one, so 1234 with 2 gives 12, then the separator, then 34.
        do {
            int digit = value % 10;
            digits++;
            if (digits > fractionDigits && fractionDigits > 0 && !separatorDrawn) {
                int separatorWidth = (int) (digitGlyphs[10].getWidth() * scale);
                right -= separatorWidth;
                drawTexture(digitGlyphs[10], right, y, separatorWidth, height);
                separatorDrawn = true;
            }
            int digitWidth = (int) (digitGlyphs[digit].getWidth() * scale);
            right -= digitWidth;
            drawTexture(digitGlyphs[digit], right, y, digitWidth, height);
            value /= 10;
        } while (value > 0);
        // A value with no more digits than fractionDigits is padded: 5 with 2 draws 5, one padding
        // 0, the separator and a leading 0, reading 0, separator, 05.
        if (fractionDigits > 0 && digits <= fractionDigits && !separatorDrawn) {
            for (; digits < fractionDigits; digits++) {
                int zeroWidth = (int) (digitGlyphs[0].getWidth() * scale);
                right -= zeroWidth;
                drawTexture(digitGlyphs[0], right, y, zeroWidth, height);
            }
            int separatorWidth = (int) (digitGlyphs[10].getWidth() * scale);
            int separatorLeft = right - separatorWidth;
            drawTexture(digitGlyphs[10], separatorLeft, y, separatorWidth, height);
            int zeroWidth = (int) (digitGlyphs[0].getWidth() * scale);
            drawTexture(digitGlyphs[0], separatorLeft - zeroWidth, y, zeroWidth, height);
        }
        // The returned width includes the reserved separator and zeros even when they were not
        // drawn.
        return totalWidth;
    }

    /**
     * Decodes a layer image from external storage (when enabled) or from the assets, without
     * density scaling, as ARGB_8888 at sampleSize. With deferUpload the bitmap waits for
     * drawFrame, and the atlas is parsed assuming size 2048, which the upload later replaces with
     * the real width. Otherwise the upload happens here, which needs the GL thread.
     */
    public void loadImageLayer(String name, int layer, boolean deferUpload) {
        String file = resolveAssetName(name);
        if (!assetExists(file)) {
            logError("Core", "Image layer '" + file + "' not found.");
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inDither = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        if (externalStorage) {
            bitmap = null;
            try {
                File externalFile = new File(new File(activity.getExternalFilesDir(null).getAbsolutePath()), file);
                if (externalFile.exists()) {
                    bitmap = BitmapFactory.decodeFile(externalFile.getAbsolutePath(), options);
                    if (bitmap != null) {
                        logInfo("Core", "use external file " + externalFile.getAbsolutePath());
                    }
                } else {
                    bitmap = null;
                }
            } catch (Exception e) {
                logError("Core", "Error while loading external file" + e.getMessage());
            }
        } else {
            bitmap = null;
        }
        if (bitmap == null) {
            // The stream closes automatically after decoding; a failure is reported and ends the
            // load.
            try (InputStream stream = activity.getAssets().open(file)) {
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception e) {
                report(e);
                logError("Core", "Error while loading external file" + e.getMessage());
                return;
            }
        }
        if (bitmap == null) {
            logError("Core", "Could not load layer '" + file + "'.");
            return;
        }
        int textureSize = 2048;
        if (deferUpload) {
            frameLock.lock();
            try {
                pendingBitmaps[layer] = bitmap;
                layersPending = true;
            } catch (Exception e) {
                report(e);
            } finally {
                frameLock.unlock();
            }
        } else {
            textureSize = uploadTexture(bitmap, layer, deferUpload);
        }
        // The atlas text is found from the unresolved name: name.txt if it exists, else namec.txt.
        if (assetExists(name + ".txt")) {
            parseAtlas(readAssetText(name + ".txt"), layer, textureSize);
        } else {
            parseAtlas(readAssetText(name + "c.txt"), layer, textureSize);
        }
        // Layer 0 also holds the font, the system line and the fallback banner. Glyphs load from
        // it, system_line is trimmed by 4 pixels on each side, and bannerRect is sized 320:50 at
        // the current banner height, or 320 by 50 when no banner height applies.
        if (layer == 0) {
            loadGlyphs(0);
            Sprite line = findImageInLayer("system_line", layer);
            systemLine = line;
            IntRect rect = line.rect;
            rect.x += 4;
            rect.width -= 8;
            line.updateUv();
            bannerTexture = new Texture("as_banner");
            float height = getSafeTopHeight();
            if (height <= 1.0) {
                height = 50.0F;
            }
            // Example: a banner height of 100 gives a 640 by 100 rectangle.
            bannerRect = new IntRect(0, 0, (int) (height / 50 * 320), (int) height);
        }
    }

    public void setPremium(boolean value) {
        premium = value;
    }

    /**
     * Draws one quad with a position and texture coordinate per corner, using the whole picture
     * texture.
     */
    public void drawPicturePatch(Texture image, float topLeftX, float topLeftY, float topLeftU, float topLeftV,
            float bottomLeftX, float bottomLeftY, float bottomLeftU, float bottomLeftV, float bottomRightX,
            float bottomRightY, float bottomRightU, float bottomRightV, float topRightX, float topRightY,
            float topRightU, float topRightV) {
        if (!image.loaded) {
            return;
        }
        batch.bindTexture(image.textureIds[0]);
        batch.drawQuadPoints(topLeftX, topLeftY, topLeftU, topLeftV, bottomLeftX, bottomLeftY, bottomLeftU,
                bottomLeftV, bottomRightX, bottomRightY, bottomRightU, bottomRightV, topRightX, topRightY,
                topRightU, topRightV);
    }

    /**
     * Needs the GL thread. The returned size is the decoded width times sampleSize: a 1024-wide
     * bitmap decoded at sampleSize 2 reports 2048, so atlas pixel coordinates keep their full-size
     * meaning. A missing bitmap or a size below 10 returns 1.
     */
    public final int uploadTexture(Bitmap bitmap, int layer, boolean updateImages) {
        countLoad();
        if (bitmap == null) {
            logError("Core", "The texture data empty");
            return 1;
        }
        int[] ids = textureIds;
        // Initial ids are -1, so only a texture generated earlier for this layer is deleted.
        if (ids[layer] > 0) {
            GLES20.glDeleteTextures(1, ids, layer);
        }
        GLES20.glGenTextures(1, textureIds, layer);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[layer]);
        int size = bitmap.getWidth() * sampleSize;
        if (size < 10) {
            logError("Core", "The texture is empty");
            return 1;
        }
        int i = 0;
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // Mipmaps allow trilinear minification. Layer 0 clamps at the edges; other layers repeat.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        if (layer == 0) {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        } else {
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
        }
        // With updateImages, every sprite of the layer takes the new size and recomputes its UVs.
        if (updateImages) {
            for (; i < atlasCounts[layer]; i++) {
                Sprite[][] images = atlas;
                images[layer][i].atlasSize = size;
                images[layer][i].updateUv();
            }
        }
        // The bitmap is recycled, so callers must not use it afterwards.
        bitmap.recycle();
        pendingBitmaps[layer] = null;
        return size;
    }

    public int getSafeBottom() {
        return safeBottom;
    }

    /**
     * The dialog cannot be cancelled, and its OK button calls exitApp.
     */
    public void showFatalError(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!EngineCore.instance.getActivity().isFinishing()) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(EngineCore.this.activity,
                            android.R.style.Theme_DeviceDefault_Light_NoActionBar);
                    AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                    builder.setTitle("Sorry :-(");
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EngineCore.this.exitApp();
                        }
                    });
                    builder.show();
                }
            }
        });
    }

    /**
     * Each array holds the x, y, u and v of one corner.
     */
    public void drawPicturePatchArrays(Texture image, float[] topLeft, float[] bottomLeft, float[] bottomRight, float[] topRight) {
        drawPicturePatch(image, topLeft[0], topLeft[1], topLeft[2], topLeft[3], bottomLeft[0], bottomLeft[1],
                bottomLeft[2], bottomLeft[3], bottomRight[0], bottomRight[1], bottomRight[2], bottomRight[3],
                topRight[0], topRight[1], topRight[2], topRight[3]);
    }

    /** Parses an atlas description: one image per line, fields separated by spaces and '='. */
    public void parseAtlas(String text, int layer, int atlasSize) {
        // Normalizes the text before handing each line to parseAtlasLine: a run of spaces becomes
        // one ';', '=' and '\r' are dropped, and '\n' ends the line. "hero = 10 20 32 48" becomes
        // "hero;10;20;32;48", because '=' does not end the run of spaces. Resetting the count
        // first makes a reparse replace the layer's sprites.
        int length = text.length();
        atlasCounts[layer] = 0;
        String line = "";
        int inSeparator = 0;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            if (ch != '\n') {
                if (ch != '\r') {
                    if (ch != ' ') {
                        if (ch != '=') {
                            line = line + ch;
                            inSeparator = 0;
                        }
                    } else if (inSeparator == 0) {
                        line = line + ";";
                        inSeparator = 1;
                    }
                }
            } else {
                parseAtlasLine(line, layer, atlasSize);
                line = "";
            }
        }
        // A last line without a trailing newline is parsed here.
        parseAtlasLine(line, layer, atlasSize);
    }

    public int getSafeTop() {
        return safeTop;
    }

    /**
     * The game view stops rendering first. An interstitial is requested only when nothing blocks
     * ads, an ad manager exists and isHeadless is false.
     */
    public void showInterstitial(int screenId, boolean immediate) {
        int delay = 1;
        setRenderingPaused(true);
        nextScreenId = screenId;
        // interstitialShowing is set even when no ad is shown, so the next frame drawFrame runs
        // passes screenId to showNextScreen. immediate waits 1 ms instead of 1000 ms.
        interstitialShowing = true;
        if (!isAdBlocking() && adManager != null && !isHeadless()) {
            int wait = !immediate ? 1000 : delay;
            adManager.showInterstitial(wait);
        }
    }

    /**
     * Maps the sprite's atlas region onto four arbitrary corners, given as top-left, bottom-left,
     * bottom-right and top-right.
     */
    public void perspectiveWrap(Sprite image, float topLeftX, float topLeftY, float bottomLeftX, float bottomLeftY,
            float bottomRightX, float bottomRightY, float topRightX, float topRightY) {
        if (image == null) {
            return;
        }
        batch.bindTexture(textureIds[image.layer]);
        QuadBatch quads = batch;
        float u = image.u;
        float v = image.v;
        float uvHeight = image.uvHeight;
        float uvWidth = image.uvWidth;
        quads.drawQuadPoints(topLeftX, topLeftY, u, v, bottomLeftX, bottomLeftY, u, v + uvHeight, bottomRightX,
                bottomRightY, u + uvWidth, v + uvHeight, topRightX, topRightY, u + uvWidth, v);
    }

    public int getPrefInt(String key, int defaultValue) {
        return getPrefIntOr(key, defaultValue, false);
    }

    /**
     * Writes to the preferences file named settingsName; apply saves in the background.
     */
    public void putPrefInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = activity.getSharedPreferences(settingsName, Context.MODE_PRIVATE).edit();
            editor.putInt(key, value);
            editor.apply();
        } catch (Exception e) {
            report(e);
        }
    }

    /**
     * Opens the store page and logs "SocialMedia_InAppBanner". Tapping the fallback banner leads
     * here.
     */
    public void showRatePrompt() {
        SocialMedia social = socialMedia;
        if (social != null) {
            social.openStore(false, true);
            sendEvent(2, 6);
        }
    }

    /**
     * y is the baseline, and glyph tops sit at y minus 0.8 of the line height. With fontSize 30
     * and textScale 1, lines are 30 high, tops are at y - 24, and the underline lies at y with
     * thickness 2. The cursor advances by each scaled glyph width plus fontSpacing, truncated to
     * whole pixels.
     */
    public void drawText(String text, int x, int y) {
        int size = fontSize;
        if (size < 1) {
            return;
        }
        float height = (int) (size * textScale);
        int top = (int) (y - getFontHeight());
        int cursor = x;
        for (int i = 0; i < text.length(); i++) {
            Sprite glyph = findGlyph(text.charAt(i));
            if (glyph != null) {
                batch.bindTexture(textureIds[glyph.layer]);
                float glyphWidth = glyph.rect.width * textScale;
                batch.setUv(glyph.u, glyph.v, glyph.uvWidth, glyph.uvHeight);
                QuadBatch quads = batch;
                float left = cursor;
                quads.drawQuad(left, top, glyphWidth, height, 0.0F);
                cursor = (int) (left + (glyphWidth + fontSpacing));
            }
        }
        if (underlineText) {
            int thickness = (int) maxFloat(1.0F, height / 12.0F);
            instance.drawRect(x, top + (int) (height * 0.8F), cursor - x, thickness);
        }
    }

    /**
     * With writeIfMissing, a missing key is first stored with the default. The read then returns
     * the stored value, or the default if there is none.
     */
    public int getPrefIntOr(String key, int defaultValue, boolean writeIfMissing) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if (!prefs.contains(key) && writeIfMissing) {
                putPrefInt(key, defaultValue);
            }
            return prefs.getInt(key, defaultValue);
        } catch (Exception e) {
            report(e);
            return defaultValue;
        }
    }

    public void putPrefString(String key, DataBuffer value) {
        try {
            SharedPreferences.Editor editor = activity.getSharedPreferences(settingsName, Context.MODE_PRIVATE).edit();
            editor.putString(key, value.serialize());
            editor.apply();
        } catch (Exception e) {
            report(e);
        }
    }

    public void showLeaderboard(String key, boolean value) {
        storage.showLeaderboard(key, value);
    }

    /**
     * The text's vertical middle lands on the box's center line because y + height/2 +
     * textHeight/2 is passed as the baseline. Align 0 is left, 2 is right, and anything else is
     * centered.
     */
    public void drawTextAligned(String text, int x, int y, int width, int height, int align) {
        IntRect size = measureText(text);
        if (align == 0) {
            drawText(text, x, y + height / 2 + size.height / 2);
        } else if (align == 2) {
            drawText(text, x + width - size.width, y + height / 2 + size.height / 2);
        } else {
            drawText(text, x + width / 2 - size.width / 2, y + height / 2 + size.height / 2);
        }
    }

    public DataBuffer getPrefString(String key, DataBuffer defaultValue) {
        return getPrefStringOr(key, defaultValue, false);
    }

    /**
     * Modes 0 and 1 reserve the banner inside the render area: renderHeight 2250 with bannerHeight
     * 150 gives 2100. syncAdState sets bannerHeight to 0 when the banner is hidden.
     */
    public int getRenderHeight() {
        int mode = layoutMode;
        if (mode != 0 && mode != 1) {
            return renderHeight;
        }
        return renderHeight - bannerHeight;
    }

    public void onCustomAction() {
        GameBridge game = gameEngine;
        if (game != null) {
            game.onCustomAction();
        }
    }

    /**
     * Height taken by the top banner, or 0 when isHeadless is true.
     */
    public int getSafeTopHeight() {
        if (isHeadless()) {
            return 0;
        }
        return bannerHeight;
    }

    public void drawWrappedText(String text, int x, int y, int width, int height, int align, int valign, float fontScale) {
        // Boxes narrower or lower than 1 pixel draw nothing.
        if (width >= 1 && height >= 1) {
            float oldScale = this.textScale;
            // A positive fontScale is taken as the size; 0 or less asks fitFontSize for the
            // largest size that fits. Either way, computeTextScale then derives textScale from
            // that size.
            if (fontScale > 0.0F) {
                this.textScale = fontScale;
            } else {
                fontScale = fitFontSize(text, x, y, width, height);
            }
            computeTextScale((int) fontScale);
            int lineY = (int) (y - (getFontBaseLine() - getFontHeight()));
            List<String> lines = new ArrayList<>();
            int lineHeight = (int) (fontSize * this.textScale);
            String line = "";
            String word = "";
            int totalHeight = lineHeight;
            int lineWidth = 0;
            int breakIndex = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                Sprite glyph = findGlyph(text.charAt(i));
                if (glyph != null) {
                    lineWidth += (int) (glyph.rect.width * this.textScale) + fontSpacing;
                    // When a glyph overflows the width, the current line is closed and scanning
                    // restarts after the last space or newline, so the partial word moves to the
                    // next line.
                    if (lineWidth > width) {
                        totalHeight += lineHeight;
                        lines.add(line);
                        line = "";
                        word = "";
                        // restart after the last word break
                        i = breakIndex;
                        lineWidth = 0;
                    } else {
                        word = word + ch;
                        if (ch == ' ') {
                            line = line + word;
                            word = "";
                            breakIndex = i;
                        } else if (ch == '\n') {
                            lines.add(line + word);
                            line = "";
                            word = "";
                            breakIndex = i;
                            totalHeight += lineHeight;
                            lineWidth = 0;
                        }
                        // Scanning stops once the lines exceed the box height.
                        if (totalHeight > height) {
                            break;
                        }
                    }
                }
            }
            if (line.length() + word.length() > 0) {
                lines.add(line + word);
            }
            int textHeight = lines.size() * lineHeight;
            int shift;
            // valign 1 centers the block and 2 aligns it to the bottom; other values keep it at
            // the top.
            if (valign == 2) {
                shift = height - textHeight;
                lineY += shift;
            } else if (valign == 1) {
                shift = (height - textHeight) / 2;
                lineY += shift;
            }
            for (int i = 0; i < lines.size(); i++) {
                drawTextAligned(lines.get(i), x, lineY, width, lineHeight, align);
                lineY += lineHeight;
            }
            // The caller's text scale is restored.
            this.textScale = oldScale;
            return;
        }
    }

    /**
     * The stored string, or the serialized default, is parsed into a new buffer. On failure, the
     * default object itself is returned.
     */
    public DataBuffer getPrefStringOr(String key, DataBuffer defaultValue, boolean writeIfMissing) {
        try {
            SharedPreferences prefs = activity.getSharedPreferences(settingsName, Context.MODE_PRIVATE);
            if (!prefs.contains(key) && writeIfMissing) {
                putPrefString(key, defaultValue);
            }
            DataBuffer result = new DataBuffer();
            result.parse(prefs.getString(key, defaultValue.serialize()));
            return result;
        } catch (Exception e) {
            report(e);
            return defaultValue;
        }
    }

    public int getRenderWidth() {
        return renderWidth;
    }

    /**
     * Opens the store page and logs "SocialMedia_Store".
     */
    public void showAdBanner() {
        SocialMedia social = socialMedia;
        if (social != null) {
            social.openStore(true, false);
            sendEvent(2, 20);
        }
    }

    /** Parses one atlas line "name;x;y;width;height" into an image of the given layer. */
    public void parseAtlasLine(String line, int layer, int atlasSize) {
        // Empty lines add nothing.
        int length = line.length();
        if (length <= 0) {
            return;
        }
        // The extra ';' terminates the last field. Fields are name, x, y, width and height, and
        // later fields are ignored, so "hero;10;20;32;48" gives a sprite "hero" at (10, 20) sized
        // 32 by 48. A non-numeric coordinate throws NumberFormatException out through parseAtlas.
        String text = line + ";";
        int count = length + 1;
        Sprite image = new Sprite();
        image.atlasSize = atlasSize;
        image.layer = layer;
        String field = "";
        int fieldIndex = 0;
        for (int i = 0; i < count; i++) {
            char ch = text.charAt(i);
            if (ch != ';') {
                field = field + ch;
            } else {
                if (fieldIndex != 0) {
                    if (fieldIndex != 1) {
                        if (fieldIndex != 2) {
                            if (fieldIndex != 3) {
                                if (fieldIndex == 4) {
                                    image.rect.height = Integer.parseInt(field);
                                }
                            } else {
                                image.rect.width = Integer.parseInt(field);
                            }
                        } else {
                            image.rect.y = Integer.parseInt(field);
                        }
                    } else {
                        image.rect.x = Integer.parseInt(field);
                    }
                } else {
                    image.name = field;
                }
                fieldIndex++;
                field = "";
            }
        }
        // Only lines with at least five fields add a sprite. A layer holds at most the 1024 slots
        // that allocateAtlas made.
        if (fieldIndex >= 5) {
            image.updateUv();
            Sprite[] images = atlas[layer];
            int[] counts = atlasCounts;
            images[counts[layer]] = image;
            counts[layer]++;
        }
    }

    public void drawWrappedTextInRect(String text, IntRect rect, int align, int valign, int fontSize) {
        drawWrappedText(text, rect.x, rect.y, rect.width, rect.height, align, valign, fontSize);
    }

    /**
     * Counts as one load step; the audio manager must exist, which initGame ensures.
     */
    public int loadSound(String name) {
        countLoad();
        return audio.load(name);
    }

    /**
     * Toasts go through the UI thread and use the application context.
     */
    public void showToast(final String text) {
        try {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(EngineCore.this.activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        EngineCore.report(e);
                    }
                }
            });
        } catch (Exception e) {
            report(e);
        }
    }

    public GameBridge getGameEngine() {
        return gameEngine;
    }

    /**
     * Moves the task to the back instead of finishing. Under monkey testing it does nothing, so
     * the test keeps running.
     */
    public void exitApp() {
        if (!ActivityManager.isUserAMonkey() && !isMonkeyMode()) {
            activity.moveTaskToBack(true);
        }
    }

    /**
     * Showing the banner adopts its height, which shifts or shrinks the content area. Hiding sets
     * the height to 0 and gives that space back.
     */
    public final void syncAdState(boolean visible) {
        if (adManager != null) {
            if (visible && !isHeadless()) {
                adManager.setBannerHidden(false);
                setBannerHeight(adManager.getBannerHeight());
            } else {
                adManager.setBannerHidden(true);
                setBannerHeight(0);
            }
        }
    }

    /**
     * fov is in degrees, and the factor is pi/360, which converts to radians and halves in one
     * step. For fov 65 and near 0.1, the half-height at the near plane is 0.1 times tan 32.5
     * degrees, about 0.0637, and the half-width for aspect 0.75 is about 0.0478.
     */
    public void setPerspective(float fov, float aspect, float zNear, float zFar) {
        double degrees = fov;
        float halfHeight = zNear * (float) Math.tan(degrees * 0.008726646259971648);
        float negHalfHeight = -halfHeight;
        projectionMatrix.frustum(negHalfHeight * aspect, halfHeight * aspect, negHalfHeight, halfHeight, zNear, zFar);
    }

    /**
     * A solid rectangle in the current batch color, drawn with the white texture.
     */
    public void drawRect(float x, float y, float width, float height) {
        drawRectColored(x, y, width, height, 0.0F);
    }

    public void setAdUnits(String first, String second) {
        adUnitA = first;
        adUnitB = second;
    }

    /**
     * Returns early until the surface exists. Otherwise it resumes all sounds and runs the game's
     * start hook under glLock, on every start.
     */
    public void onStart() {
        if (!surfaceReady) {
            return;
        }
        try {
            audio.resumeAll();
        } catch (Exception e) {
            report(e);
        }
        try {
            if (gameEngine != null) {
                glLock.lock();
                try {
                    gameEngine.onGameStart();
                } catch (Exception e) {
                    report(e);
                } finally {
                    glLock.unlock();
                }
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            if (ActivityManager.isUserAMonkey() || isMonkeyMode()) {
                Toast.makeText(activity, "Start Monkey test", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {}
    }

    /**
     * A message of 3 characters or fewer falls back to the default install text. The positive
     * button logs "App_InstallInstant", and "App_AskForInstall" is logged after the dialog step,
     * even when the activity was finishing and no dialog was shown.
     */
    public void showInstallDialog(final String message) {
        instance.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!EngineCore.instance.getActivity().isFinishing()) {
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(EngineCore.this.getActivity(),
                                android.R.style.Theme_DeviceDefault_Light_Dialog);
                        AlertDialog.Builder builder = new AlertDialog.Builder(wrapper);
                        builder.setTitle(R.string.install_title);
                        if (message.length() > 3) {
                            builder.setMessage(message);
                        } else {
                            builder.setMessage(R.string.install_message);
                        }
                        try {
                            builder.setIcon(EngineCore.this.getActivity().getPackageManager()
                                    .getApplicationIcon(EngineCore.this.getActivity().getApplicationContext().getPackageName()));
                        } catch (Exception e) {}
                        builder.setPositiveButton(R.string.install_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    EngineCore.this.installInstantApp();
                                    dialog.cancel();
                                    EngineCore.this.sendEvent(3, 27);
                                } catch (Exception e) {
                                    EngineCore.report(e);
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    dialog.cancel();
                                } catch (Exception e) {
                                    EngineCore.report(e);
                                }
                            }
                        });
                        builder.show();
                    }
                    EngineCore.this.sendEvent(3, 26);
                } catch (Exception e) {
                    Log.e("Core", "error while showing the install dialog", e);
                    EngineCore.report(e);
                }
            }
        });
    }

    /**
     * Solid drawing uses straight alpha, and premultiplied blending is restored afterwards. Each
     * setBlend flushes, so every solid rectangle is its own draw call.
     */
    public void drawRectColored(float x, float y, float width, float height, float angle) {
        setBlend(false);
        bindLoadingTexture();
        batch.drawQuad(x, y, width, height, angle);
        setBlend(true);
    }

    /**
     * All four channels get the same value, which under premultiplied blending fades the drawing
     * toward transparent; 0.5 draws at half opacity.
     */
    public void setAlpha(float alpha) {
        batch.setColor(alpha, alpha, alpha, alpha);
    }

    /**
     * Stops the view and the sounds, pauses the tracks and the game, informs the listeners, and
     * saves the data store.
     */
    public void onStop() {
        try {
            activity.getGameView().onEngineStop();
            audio.pauseAll();
        } catch (Exception e) {
            report(e);
        }
        int i = 0;
        try {
            while (true) {
                GrowableArray<Component> list = musicTracks;
                if (i >= list.size) {
                    break;
                }
                try {
                    list.items[i].onPause();
                } catch (Exception e) {}
                i++;
            }
        } catch (Exception e) {
            report(e);
        }
        try {
            if (gameEngine != null) {
                glLock.lock();
                try {
                    gameEngine.onGamePause();
                } catch (Exception e) {
                    report(e);
                } finally {
                    glLock.unlock();
                }
            }
        } catch (Exception e) {
            report(e);
        }
        stopActivity: {
            try {
                ActivityListener listener = activityListener;
                if (listener == null) {
                    break stopActivity;
                }
                listener.onStop();
            } catch (Exception e) {
                report(e);
                break stopActivity;
            }
        }
        // The data store is saved after the game and its music tracks have paused.
        try {
            DataStore store = dataStore;
            if (store != null) {
                store.save();
            }
        } catch (Exception e) {
            report(e);
        }
        stopLifecycle: {
            try {
                LifecycleListener listener = lifecycleListener;
                if (listener == null) {
                    break stopLifecycle;
                }
                listener.onStop();
            } catch (Exception e) {
                report(e);
                break stopLifecycle;
            }
        }
        logInfo("Core", "bye");
    }

    /**
     * Fills any four-cornered shape with the current color; corners 1, 2, 4 and 2, 4, 3 form its
     * two triangles.
     */
    public void drawQuadColored(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4) {
        setBlend(false);
        bindLoadingTexture();
        batch.drawQuadPoints(x1, y1, 0.0F, 0.0F, x2, y2, 0.0F, 1.0F, x3, y3, 1.0F, 1.0F, x4, y4, 0.0F, 0.0F);
        setBlend(true);
    }

    public void setAlphaByte(int value) {
        setAlpha(value / 255.0F);
    }

    /**
     * Playback is posted through activity.queueEvent and runs later.
     */
    public void playSound(final int soundId) {
        if (audio != null) {
            activity.queueEvent(new Runnable() {
                @Override
                public void run() {
                    EngineCore.this.audio.play(soundId);
                }
            });
        }
    }

    /**
     * Only the shader's UV rect is set here. The batch keeps its last UVs, which on an all-white
     * texture still sample white.
     */
    public void bindLoadingTexture() {
        Texture texture = this.loadingTexture;
        if (texture == null) {
            return;
        }
        if (!texture.loaded) {
            return;
        }
        batch.bindTexture(texture.textureIds[0]);
        shaderProgram.setUvRect(0.0F, 0.0F, 1.0F, 1.0F);
    }

    public void drawRectF(FloatRect rect) {
        drawRect(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * A positive height marks the banner as enabled. bannerRect keeps the 320:50 ratio, with 50
     * used for heights of 1 or less, so a height of 100 gives 640 by 100.
     */
    public void setBannerHeight(int height) {
        this.bannerHeight = height;
        if (height > 0) {
            bannerEnabled = true;
        }
        float size = height;
        if (size <= 1.0) {
            size = 50.0F;
        }
        bannerRect = new IntRect(0, 0, (int) (size / 50 * 320), (int) size);
    }

    public int getStoreType() {
        return storeType;
    }

    /**
     * The negative safe insets cancel that part of the batch offset, so the rectangle starts at
     * the window's left edge; in layout mode 0 with ads it still starts below the banner.
     */
    public void drawFullScreenRect() {
        drawRect(-safeLeft, -safeTop, windowWidth, windowHeight);
    }

    public void setLayoutMode(int mode) {
        layoutMode = mode;
    }

    /**
     * Width is the sum of scaled glyph widths plus spacing, matching how drawText advances, and
     * height is one scaled line. A null text or a font size below 1 gives an empty rectangle.
     */
    public IntRect measureText(String text) {
        int size = fontSize;
        if (size >= 1 && text != null) {
            float baseSize = size;
            try {
                int height = (int) (baseSize * textScale);
                int width = 0;
                for (int i = 0; i < text.length(); i++) {
                    Sprite glyph = findGlyph(text.charAt(i));
                    if (glyph != null) {
                        width += (int) (glyph.rect.width * textScale) + fontSpacing;
                    }
                }
                return new IntRect(0, 0, width, height);
            } catch (Exception e) {
                report(e);
                return new IntRect();
            }
        }
        return new IntRect();
    }

    /**
     * The ascent used to place text: 0.8 of the scaled line height.
     */
    public float getFontHeight() {
        return fontSize * textScale * 0.8F;
    }

    public void setColorRGB(float red, float green, float blue) {
        batch.setColor(red, green, blue, 1.0F);
    }

    /** Finds the largest font size at which the text fits into the box. */
    public int fitFontSize(String text, int x, int y, int width, int height) {
        // Tries sizes downward from height/2 - 1 and returns the first whose wrapped text fits the
        // box. For height 40 the first size tried is 19, giving lines about 38 pixels tall.
        // Returns 1 when no larger size fits, and an exception stops the search at the current
        // size.
        float oldScale = this.textScale;
        int size = height / 2;
        search: while (size > 1) {
            size--;
            try {
                computeTextScale(size);
                if (size == 10) {
                    logInfo("Core", "Test");
                }
                int lineHeight = (int) (fontSize * this.textScale);
                int totalHeight = lineHeight;
                int i = 0;
                int lineWidth = 0;
                int breakIndex = 0;
                while (true) {
                    if (i < text.length()) {
                        char ch = text.charAt(i);
                        Sprite glyph = findGlyph(text.charAt(i));
                        if (glyph == null) {
                            i++;
                            continue;
                        }
                        lineWidth += (int) (glyph.rect.width * this.textScale) + fontSpacing;
                        // The overflow and break rules match drawWrappedText, so the size found
                        // here wraps the same way when drawn.
                        if (lineWidth > width) {
                            totalHeight += lineHeight;
                            i = breakIndex;
                            lineWidth = 0;
                        }
                        if (ch == ' ') {
                            breakIndex = i;
                        } else if (ch == '\n') {
                            totalHeight += lineHeight;
                            breakIndex = i;
                            lineWidth = 0;
                        }
                        if (totalHeight <= height) {
                            i++;
                            continue;
                        }
                    }
                    if (totalHeight <= height) {
                        break;
                    }
                    // The text needs more height than the box has, so the next smaller size is
                    // tried.
                    continue search;
                }
            } catch (Exception e) {
                report(e);
            }
            break;
        }
        // textScale is restored; the caller applies the returned size itself.
        this.textScale = oldScale;
        return size;
    }

    public float getFontBaseLine() {
        return fontSize * textScale;
    }

    public int getMaxTextureSize() {
        return maxTextureSize;
    }

    public void setColorRGBA(float red, float green, float blue, float alpha) {
        batch.setColor(red, green, blue, alpha);
    }

    public long nowMillisLong() {
        return (long) nowMillis();
    }

    public void notifyEvent(int id, String payload) {
        GameBridge game = gameEngine;
        if (game != null) {
            game.onTrackingEvent(id, payload);
        }
    }

    /**
     * Milliseconds, as computed in drawFrame.
     */
    public double getFrameDelta() {
        return frameDelta;
    }

    /** The clock at the start of the current frame, in whole milliseconds. */
    public long getFrameTimeMs() {
        return (long) frameTimeMs;
    }

    public void setColorBytes(int red, int green, int blue) {
        batch.setColor(red / 255.0F, green / 255.0F, blue / 255.0F, 1.0F);
    }

    /**
     * Milliseconds since the engine clock started, with a fractional part.
     */
    public double nowMillis() {
        return elapsedNanos() / 1E06;
    }

    public boolean isStorageReady() {
        return storage.isReady();
    }

    public void setColorBytesA(int red, int green, int blue, int alpha) {
        batch.setColor(red / 255.0F, green / 255.0F, blue / 255.0F, alpha / 255.0F);
    }

    public void unlockAchievement(String value) {
        storage.unlockAchievement(value);
    }

    /**
     * Restores the 2D state after the 3D pass: no depth test or culling, an orthographic window
     * projection, layer 0 bound, the batch restarted and the color set to opaque white.
     */
    public void resetDrawState() {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        projectionMatrix.setIdentity();
        projectionMatrix.ortho(0.0F, windowWidth, windowHeight, 0.0F, 0.0F, 1.0F);
        shaderProgram.setMatrix(projectionMatrix);
        viewMatrix.setIdentity();
        batch.bindTexture(textureIds[0]);
        batch.begin();
        setColorRGBA(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Codes above 255 come from extendedGlyphs and fall back to the space; codes 0 to 255 index
     * asciiGlyphs directly. A glyph narrower than 1 pixel becomes the space, and a null entry is
     * logged and returned, which text drawing skips.
     */
    public Sprite findGlyph(char ch) {
        Sprite glyph;
        if (ch < '\0') {
            glyph = asciiGlyphs[32];
        } else if (ch > '\u00ff') {
            glyph = extendedGlyphs.get((int) ch);
            if (glyph == null) {
                glyph = asciiGlyphs[32];
                logDebug("Core", "missing ex char image '" + ch + "' [" + String.valueOf((int) ch) + "]");
            }
        } else {
            glyph = asciiGlyphs[ch];
        }
        if (glyph != null) {
            if (glyph.rect.width < 1) {
                glyph = asciiGlyphs[32];
            }
        } else {
            logDebug("Core", "missing char image '" + ch + "' [" + String.valueOf((int) ch) + "]");
        }
        return glyph;
    }

    public void setColorFrom(Color color) {
        batch.setColor(color.red, color.green, color.blue, color.alpha);
    }

    /**
     * The cutout is read on the UI thread.
     */
    public void updateDisplayAsync() {
        try {
            instance.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EngineCore.this.updateDisplayCutout();
                    } catch (Exception e) {
                        EngineCore.report(e);
                    }
                }
            });
        } catch (Exception e) {
            report(e);
        }
    }

    public AdCallbacks getActivity() {
        return activity;
    }

    /**
     * The first call after startNanos is cleared returns 0 and starts the clock; later calls
     * return nanoseconds since then.
     */
    public final long elapsedNanos() {
        long nanoTime = System.nanoTime();
        long start = this.startNanos;
        if (start == 0L) {
            this.startNanos = nanoTime;
            return 0L;
        }
        return nanoTime - start;
    }

    /**
     * currentScreen changes right away, but the analytics call is posted to the game view's
     * handler. A name equal to the last one, ignoring case, is not sent.
     */
    public void setScreenName(final String name) {
        try {
            if (analytics == null) {
                return;
            }
            if (!currentScreen.equalsIgnoreCase(name)) {
                currentScreen = name;
                activity.getGameView().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            EngineCore engine = EngineCore.this;
                            engine.analytics.setScreen(engine.activity, name);
                            EngineCore.logInfo("Core", "Page: " + name);
                        } catch (Exception e) {
                            EngineCore.logError("Core", "Error: while setting screen name");
                        }
                    }
                });
            }
        } catch (Exception e) {
            logError("Core", "Error while setting screen name");
        }
    }

    /**
     * Needs API 28 and a host that opts in. The cutout's safe insets go to setSafeArea only when
     * they differ from the current ones, which avoids a needless resize and ad relayout. A missing
     * window, insets or cutout leaves everything unchanged.
     */
    public final void updateDisplayCutout() {
        AdCallbacks host = this.activity;
        if (host == null) {
            return;
        }
        if (host.isCutoutAware() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                if (this.activity.getWindow() == null) {
                    return;
                }
                if (this.activity.getWindow().getDecorView().getRootWindowInsets() == null) {
                    return;
                }
                DisplayCutout displayCutout = this.activity.getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                if (displayCutout == null) {
                    return;
                }
                int safeInsetTop = displayCutout.getSafeInsetTop();
                int safeInsetBottom = displayCutout.getSafeInsetBottom();
                int safeInsetLeft = displayCutout.getSafeInsetLeft();
                int safeInsetRight = displayCutout.getSafeInsetRight();
                logInfo("Core",
                        "safe area left:" + safeInsetLeft + ", top:" + safeInsetTop + ", right:" + safeInsetRight
                        + ", bottom:" + safeInsetBottom);
                if (safeInsetTop != safeTop || safeInsetBottom != safeBottom || safeInsetLeft != safeLeft || safeInsetRight != safeRight) {
                    setSafeArea(safeInsetTop, safeInsetLeft, safeInsetRight, safeInsetBottom);
                }
            } catch (Exception e) {
                logError("Core", "can't get display cutouts.");
            }
        }
    }

    public void markRedraw() {
        redrawRequested = true;
    }

    /**
     * The storage helper gets the result first and ends the dispatch if it handles it. Otherwise
     * both listeners see the result and false is returned.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (storage.onActivityResult(requestCode, resultCode, data)) {
                return true;
            }
        } catch (Exception e) {
            report(e);
        }
        activityResult: {
            try {
                ActivityListener listener = activityListener;
                if (listener == null) {
                    break activityResult;
                }
                listener.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                report(e);
                break activityResult;
            }
        }
        try {
            LifecycleListener listener = lifecycleListener;
            if (listener == null) {
                return false;
            }
            listener.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            report(e);
        }
        return false;
    }

    public void setAnalytics(Analytics tracker) {
        analytics = tracker;
    }

    /**
     * The next loaded frame calls resumeFromAd.
     */
    public void requestPause() {
        adResumeRequested = true;
    }

    /**
     * Reads the framebuffer rectangle as RGBA bytes, flips the rows because GL returns the bottom
     * row first, and swaps two channel bytes to get Android's ARGB. Two int arrays of width times
     * height are needed, about 19 MB for 1080 by 2250. A GL exception gives null.
     */
    public Bitmap captureScreen(int x, int y, int width, int height) throws OutOfMemoryError {
        int pixelCount = width * height;
        int[] source = new int[pixelCount];
        int[] flipped = new int[pixelCount];
        IntBuffer buffer = IntBuffer.wrap(source);
        ((Buffer) buffer).position(0);
        try {
            GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
            for (int row = 0; row < height; row++) {
                int sourceOffset = row * width;
                int targetOffset = (height - row - 1) * width;
                for (int column = 0; column < width; column++) {
                    // Bits 24-31 and 8-15 stay in place while bits 0-7 and 16-23 trade places, so
                    // 0xFF0000FF becomes 0xFFFF0000, opaque red.
                    int pixel = source[sourceOffset + column];
                    // RGBA from GL to ARGB: swap the red and blue channels
                    flipped[targetOffset + column] = pixel & ~0xff00ff | pixel << 16 & 0xff0000 | pixel >> 16 & 0xff;
                }
            }
        } catch (Exception e) {
            return null;
        }
        return Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the names of the sprites in one layer, in atlas order; an invalid layer gives an
     * empty list.
     */
    public GrowableArray<String> listLayerNames(int layer) {
        GrowableArray<String> names = new GrowableArray<>(String.class);
        if (layer >= 0 && layer < atlas.length) {
            for (int i = 0; i < atlasCounts[layer]; i++) {
                Sprite[][] images = atlas;
                if (i < images[layer].length && images[layer][i] != null) {
                    names.add(images[layer][i].name);
                }
            }
        }
        return names;
    }

    /**
     * Clears the counters, draws one or more frame passes, then takes a requested screenshot from
     * the finished frame. Returns false only when the frame was skipped.
     */
    public boolean drawCycle() {
        quadCount = 0;
        flushCount = 0;
        // Uses tryLock instead of lock. While another thread holds glLock (for example
        // startAppLoading during gameEngine.loadGame), the frame is skipped and false is returned
        // instead of blocking the render thread.
        if (!frameLock.tryLock()) {
            logInfo("Core", "skip frame");
            return false;
        }
        try {
            // Set once so the loop runs at least one pass; drawFrame sets it again when another
            // pass is needed.
            redrawRequested = true;
            while (redrawRequested) {
                redrawRequested = false;
                drawFrame();
            }
            saveScreenshot();
        } catch (Exception e) {
            report(e);
        } finally {
            frameLock.unlock();
        }
        return true;
    }

    public void setUnderlineText(boolean underline) {
        this.underlineText = underline;
    }

    /**
     * When isHeadless is true, the banner is switched off and hidden; otherwise only the request
     * is cleared.
     */
    public void resumeFromAd() {
        adResumeRequested = false;
        try {
            if (isHeadless()) {
                bannerEnabled = false;
                showBanner = false;
                syncAdState(false);
            }
        } catch (Exception e) {
            report(e);
        }
    }

    public long currentTimeMillisLong() {
        return System.currentTimeMillis();
    }

    public int getSampleSize() {
        return sampleSize;
    }

    public void onKeyDown(int keyCode) {
        // -1 means no key. Keys are ignored while an ad overlay is active. This method passes the
        // code as the first argument of onGameKey; onKeyUp passes it as the second.
        if (keyCode != -1) {
            AdManager ads = this.adManager;
            if (ads != null) {
                AdManager.AdState state = ads.state;
                if (state != null && state.active) {
                    return;
                }
            }
            GameBridge game = gameEngine;
            if (game != null) {
                game.onGameKey(keyCode, -1);
            }
        }
    }

    public void setFullscreen(boolean fullscreen) {
        logInfo("Core", "Do not use setFullscreen");
    }

    public boolean isExternal() {
        return externalStorage;
    }

    public double currentTimeSeconds() {
        return System.currentTimeMillis() / 1000.0;
    }

    /**
     * Reports progress as count of maximum, for example 12 of 40.
     */
    public void countLoad() {
        int count = ++loadCounter;
        activity.setLoadProgress(count, loadCounterMax);
    }

    /**
     * Same ad check as onKeyDown, but the key is passed in the released position of onGameKey.
     */
    public void onKeyUp(int keyCode) {
        if (keyCode != -1) {
            AdManager ads = this.adManager;
            if (ads != null) {
                AdManager.AdState state = ads.state;
                if (state != null && state.active) {
                    return;
                }
            }
            GameBridge game = gameEngine;
            if (game != null) {
                game.onGameKey(-1, keyCode);
            }
        }
    }

    /**
     * Only 1, 2 and 4 are accepted, and other values are ignored. The value applies to later layer
     * decodes and overrides the memory-based choice made by allocateAtlas.
     */
    public void setSampleSize(int size) {
        if (size != 1 && size != 2 && size != 4) {
            return;
        }
        sampleSize = size;
        logInfo("Core", "App set InSampleSize to " + String.valueOf(sampleSize));
    }

    /**
     * Sets the game view's paused flag, if the view exists.
     */
    public void setRenderingPaused(boolean paused) {
        if (activity.getGameView() != null) {
            activity.getGameView().setRenderingPaused(paused);
        }
    }

    /** Returns today's date as (year - 2000) * 10000 + month * 100 + day. */
    public int getDateCode() {
        // Calendar fields 1, 2 and 5 are year, month (starting at 0, hence +1) and day of month,
        // and years before 2000 count as 0. Example: year 2010, month index 2 and day 15 give
        // 100315.
        Calendar now = Calendar.getInstance();
        return maxInt(0, now.get(1) - 2000) * 10000 + (now.get(2) + 1) * 100 + now.get(5);
    }

    /**
     * Startup before the surface exists: audio, the frame timer and store settings first, then the
     * crash handler and the game's configure hook, then the social helpers, saved data,
     * orientation, ads and sign-in.
     */
    public void initGame() {
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getActivity().getApplicationInfo().packageName, 0);
            if (applicationInfo != null) {
                packageManager.getApplicationLabel(applicationInfo).toString().length();
            }
        } catch (Exception e) {
            Log.e("Core", "Can't get app name");
        }
        ImageManager.create(activity);
        audio = new AudioManager(activity);
        frameTimer = new FrameTimer();
        // loadSettings sets storeType and allocates the atlas, which the reset loop below needs.
        loadSettings();
        String systemName;
        switch (getStoreType()) {
            case 0:
                systemName = "System ANDROID";
                break;
            case 1:
                systemName = "System AMAZON";
                break;
            case 4:
                systemName = "System HUAWEI";
                break;
            case 5:
                systemName = "System SAMSUNG";
                break;
            // An unknown store type is treated as 0.
            default:
                storeType = 0;
                systemName = "System UNKNOWN force ANDROID";
                break;
        }
        logInfo("Core", systemName);
        CrashHandler handler = EngineCore.crashHandler;
        if (handler != null) {
            handler.attach(this);
        }
        // Anything the game changes on the engine here, such as premium, settingsName, the ad
        // units or the layout mode, is in effect for the steps below.
        gameEngine.onConfigure();
        // a known test device runs as premium while logging is enabled
        if (isLogging() && Settings.Secure.getString(instance.getActivity().getContentResolver(), "android_id")
                .equalsIgnoreCase("TEST_DEVICE_ID")) {
            setPremium(true);
        }
        logInfo("Core", "Settings '" + settingsName + "'");
        // The purchase helper exists only for store type 0 without premium.
        if (storeType == 0 && !premium) {
            socialExtras = new SocialExtras();
            socialExtras.init(this);
        }
        logInfo("Core", "Init social media");
        socialMedia = new SocialMedia();
        socialMedia.init();
        dataStore.load();
        // Clears the atlas counts and the queued bitmaps.
        int i = 0;
        while (true) {
            int[] counts = atlasCounts;
            if (i >= counts.length) {
                break;
            }
            counts[i] = 0;
            pendingBitmaps[i] = null;
            i++;
        }
        layersPending = false;
        // uptimeMillis is used here; onSurfaceCreated later replaces it with the engine clock.
        lastFrameTime = SystemClock.uptimeMillis();
        applyOrientation();
        // Every non-premium build gets an ad manager, including one unlocked through the purchase
        // helper; only builds where isHeadless is false run the age check.
        if (!premium) {
            if (isHeadless()) {
                logInfo("Core", "Version UNLOCK_APPED");
            } else {
                logInfo("Core", "Version FREE");
                try {
                    AgeGateDialog.checkAge();
                } catch (Exception e) {
                    report(e);
                }
            }
            this.adManager = new AdManager(adUnitA, adUnitB);
        } else {
            logInfo("Core", "Version PREMIUM");
        }
        // Sign-in is skipped when signInDisabled was set.
        if (!signInDisabled) {
            storage.connect();
        }
        AdManager ads = this.adManager;
        if (ads != null) {
            ads.init(activity.getAdLayout(), layoutMode);
            syncAdState(bannerEnabled);
        }
    }

    /**
     * Called with the new surface size. Zeroing the stored size makes resizeWindow recompute the
     * render size even when the size has not changed. The ad layout refreshes on the UI thread
     * when the height changed, for example after a rotation.
     */
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        logInfo("Core", "Screen size  " + String.valueOf(width) + " x " + String.valueOf(height));
        glLock.lock();
        try {
            resetViewport();
            windowWidth = 0;
            windowHeight = 0;
            resizeWindow(width, height);
            surfaceReady = true;
        } catch (Exception e) {
            report(e);
        } finally {
            glLock.unlock();
        }
        // Viewport and projection are set to the render size here; each frame's resetViewport
        // switches them back to the whole window.
        GLES20.glViewport(0, 0, renderWidth, renderHeight);
        batch.setClip(0, 0, renderWidth, renderHeight);
        projectionMatrix.setIdentity();
        projectionMatrix.ortho(0.0F, renderWidth, renderHeight, 0.0F, 0.0F, 1.0F);
        if (lastSurfaceHeight != height) {
            lastSurfaceHeight = height;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EngineCore.this.updateAdState();
                }
            });
        }
    }

    /** Processes a queued touch event; action 0 is down, 1 is up and 2 is move. */
    public void handleTouch(int x, int y, int action, int pointerId) {
        // While an ad overlay is active, touches are dropped and the press start is cleared.
        AdManager ads = this.adManager;
        if (ads != null) {
            AdManager.AdState state = ads.state;
            if (state != null && state.active) {
                IntPoint start = touchStart;
                start.x = -1;
                start.y = -1;
                Profiler.defaults.onRelease();
                return;
            }
        }
        lastTouchId = pointerId;
        handled: {
            // For action 1 (up), the point is converted to content coordinates, the menu and the
            // game see the release, a press that began and ended on the fallback banner opens the
            // rate prompt, and then both points are cleared. Example: raw (500, 300) with safeTop
            // 100 and bannerHeight 150 in mode 0 gives (500, 50).
            if (action != 0) {
                if (action == 1) {
                    IntPoint point = touchPoint;
                    point.x = x - safeLeft;
                    if (y >= 0) {
                        point.y = y - safeTop;
                        if (layoutMode == 0 && !isHeadless()) {
                            touchPoint.y -= bannerHeight;
                        }
                    }
                    MenuScreen menuScreen = menu;
                    if (menuScreen != null) {
                        menuScreen.onTouch(x, y);
                    }
                    if (countTouches() > 0) {
                        Profiler.defaults.onTouch();
                    }
                    gameEngine.onTouch();
                    // bannerRect is in window coordinates, so the raw position is tested.
                    if (bannerPressed && !isHeadless() && bannerRect.contains(x, y)) {
                        showRatePrompt();
                    }
                    IntPoint released = touchPoint;
                    released.x = -1;
                    released.y = -1;
                    IntPoint start = touchStart;
                    start.x = -1;
                    start.y = -1;
                    bannerPressed = false;
                    MenuScreen overlay = menu;
                    if (overlay != null) {
                        overlay.onRelease();
                    }
                    // Leaving the block still runs the tail below, so gameEngine.onTouch is called
                    // a second time with the cleared point, and the tail then clears the start and
                    // signals the release.
                    break handled;
                }
                // Any action other than down, up or move goes straight to the tail.
                if (action != 2) {
                    break handled;
                }
            } else {
                // The down branch records whether the press hits the fallback banner and stores
                // the start point in content coordinates; the start point is converted only when x
                // is above 0.
                nowMillisLong();
                bannerPressed = false;
                // bannerPressed marks a press on the fallback banner, which is only drawn
                // while no real banner is loaded.
                if (!isHeadless() && showBanner) {
                    AdManager bannerAds = this.adManager;
                    if (bannerAds == null || !bannerAds.isBannerLoaded()) {
                        bannerPressed = bannerRect.contains(x, y);
                    }
                }
                IntPoint start = touchStart;
                start.x = x;
                start.y = y;
                if (x > 0) {
                    start.x = x - safeLeft;
                    if (y >= 0) {
                        start.y = y - safeTop;
                        if (layoutMode == 0 && !isHeadless()) {
                            touchStart.y -= bannerHeight;
                        }
                    }
                }
            }
            // For down and move, the point is first stored raw. A banner press then checks whether
            // the finger is still inside the banner; otherwise the menu gets the raw position.
            IntPoint point = touchPoint;
            point.x = x;
            point.y = y;
            if (bannerPressed) {
                bannerPressed = bannerRect.contains(x, y);
            } else {
                MenuScreen menuScreen = menu;
                if (menuScreen != null) {
                    menuScreen.onTouch(x, y);
                }
            }
        }
        // The game sees content coordinates; a point with x of 0 or less stays unconverted.
        IntPoint point = touchPoint;
        if (point.x > 0) {
            point.x = x - safeLeft;
            if (y >= 0) {
                point.y = y - safeTop;
                if (layoutMode == 0 && !isHeadless()) {
                    touchPoint.y -= bannerHeight;
                }
            }
        }
        if (countTouches() > 0) {
            Profiler.defaults.onTouch();
        }
        gameEngine.onTouch();
        // Once the point is cleared, the start point is cleared too.
        if (touchPoint.x == -1) {
            IntPoint start = touchStart;
            start.x = -1;
            start.y = -1;
            Profiler.defaults.onRelease();
        }
    }

    public ASView getAdView() {
        return activity.getGameView();
    }

    /**
     * Multiplies by pi/180.
     */
    public static float degToRad(float degrees) {
        return degrees * 0.017453292F;
    }

    /**
     * Multiplies by 180/pi.
     */
    public static double radToDeg(double radians) {
        return radians * 57.295779513;
    }

    public static float absFloat(float value) {
        return value < 0.0F ? -value : value;
    }

    public static int absInt(int value) {
        return value < 0 ? -value : value;
    }

    public static double maxDouble(double first, double second) {
        return !(first > second) ? second : first;
    }

    public static double minDouble(double first, double second) {
        return first > second ? second : first;
    }

    public static float clampFloat(float min, float value, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static float maxFloat(float first, float second) {
        return !(first > second) ? second : first;
    }

    public static int clampInt(int min, int value, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static int maxInt(int first, int second) {
        return first <= second ? second : first;
    }

    public static float minFloat(float first, float second) {
        return !(first < second) ? second : first;
    }

    public static int minInt(int first, int second) {
        return first >= second ? second : first;
    }

    /**
     * amount 0 gives from and 1 gives to; values outside 0 to 1 extrapolate.
     */
    public static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    public void onTouchNoop(int value) {}

    public boolean supportsAds() {
        return true;
    }

    public boolean isHeadlessFlag() {
        return false;
    }

    /**
     * Collects textured, colored quads in one client-side vertex buffer and draws them as
     * triangles in groups. Each quad is 6 vertices of 9 floats (x, y, z, u, v, r, g, b, a), 216
     * bytes, so the 6912-byte buffer holds 32 quads; a group is drawn when it reaches 31 quads,
     * when the texture changes, or on flush and finish. Callers must set a color after begin,
     * because begin marks the color unset and drawing is skipped until one is set.
     */
    public class QuadBatch {
        public FloatBuffer vertexBuffer;
        public ShaderProgram shader = null;
        /**
         * Texture requested by bindTexture; the GL binding changes only when a quad is drawn with
         * it.
         */
        public int texture = -1;
        /**
         * Texture coordinates applied by the next drawRotatedQuad, set through setUv.
         */
        public float uMin = 0.0F;
        public float vMin = 0.0F;
        public float uMax = 1.0F;
        public float vMax = 1.0F;
        /**
         * Texture actually bound in GL; -1 forces a bind at the first quad.
         */
        public int boundTexture = -1;
        /**
         * A negative alpha means no color is set, and quads are then dropped without notice.
         */
        public float colorR = -1.0F;
        public float colorG = -1.0F;
        public float colorB = -1.0F;
        public float colorA = -1.0F;
        /**
         * Added to every vertex; drawFrame and resetViewport use it for the safe insets and the
         * top banner.
         */
        public IntPoint offset = new IntPoint(0, 0);
        /**
         * Quads lying wholly outside this rectangle are dropped before they reach the buffer.
         */
        public FloatRect clip = new FloatRect();
        public int count = 0;

        /**
         * Vertices come from client memory, so no array buffer may stay bound.
         */
        public void begin() {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            shader.begin();
            boundTexture = -1;
            count = 0;
            colorR = -1.0F;
            colorG = -1.0F;
            colorB = -1.0F;
            colorA = -1.0F;
        }

        public void bindTexture(int textureId) {
            texture = textureId;
        }

        public void drawQuad(float x, float y, float width, float height, float angle) {
            drawRotatedQuad(x, y, width, height, angle, 4);
        }

        public void drawQuadPoints(float x1, float y1, float u1, float v1, float x2, float y2, float u2, float v2,
                float x3, float y3, float u3, float v3, float x4, float y4, float u4, float v4) {
            if (colorA < 0.0F) {
                return;
            }
            // A texture change first draws what was batched with the previous texture.
            if (boundTexture != texture) {
                flush();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture = texture);
            }
            float[][] quad = {{x1, y1, 0.0F, u1, v1}, {x2, y2, 0.0F, u2, v2}, {x3, y3, 0.0F, u3, v3},
                    {x4, y4, 0.0F, u4, v4}};
            // Only x and y get the offset; u and v are used as given.
            for (int i = 0; i < 4; i++) {
                float[] vertex = quad[i];
                float vertexX = vertex[0];
                IntPoint shift = offset;
                vertex[0] = vertexX + shift.x;
                quad[i][1] += shift.y;
            }
            appendQuad(quad);
        }

        public final void appendQuad(float[][] quad) {
            // Culls by bounding box against the clip, whose width and height fields are read as
            // right and bottom edges, matching the x + width that setClip passes.
            float minX = quad[0][0];
            float maxX = quad[0][0];
            float minY = quad[0][1];
            float maxY = quad[0][1];
            for (int i = 1; i < quad.length; i++) {
                if (minX > quad[i][0]) {
                    minX = quad[i][0];
                }
                if (maxX < quad[i][0]) {
                    maxX = quad[i][0];
                }
                if (minY > quad[i][1]) {
                    minY = quad[i][1];
                }
                if (maxY < quad[i][1]) {
                    maxY = quad[i][1];
                }
            }
            FloatRect bounds = clip;
            if (!(maxX < bounds.x) && !(minX > bounds.width) && !(minY > bounds.height) && !(maxY < bounds.y)) {
                float[] color = {colorR, colorG, colorB, colorA};
                // Two triangles per quad, from corners 0, 1, 3 and 1, 3, 2; in drawRotatedQuad's
                // corner order these are bottom-left, top-left, bottom-right and top-left,
                // bottom-right, top-right.
                vertexBuffer.put(quad[0]);
                vertexBuffer.put(color);
                vertexBuffer.put(quad[1]);
                vertexBuffer.put(color);
                vertexBuffer.put(quad[3]);
                vertexBuffer.put(color);
                vertexBuffer.put(quad[1]);
                vertexBuffer.put(color);
                vertexBuffer.put(quad[3]);
                vertexBuffer.put(color);
                vertexBuffer.put(quad[2]);
                vertexBuffer.put(color);
                // Drawing at 31 quads keeps the buffer from passing its 32-quad capacity.
                if (++count + 1 >= 32) {
                    flush();
                }
                // Counts only quads that passed the clip.
                EngineCore.this.quadCount++;
            }
        }

        /** Draws a textured quad rotated by angle degrees around the pivot selected by pivotMode. */
        public void drawRotatedQuad(float x, float y, float width, float height, float angle, int pivotMode) {
            if (colorA < 0.0F) {
                return;
            }
            if (boundTexture != texture) {
                flush();
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, boundTexture = texture);
            }
            IntPoint shift = offset;
            float left = x + shift.x;
            float top = y + shift.y;
            float right = left + width;
            float bottom = top + height;
            // Corners go bottom-left, top-left, top-right, bottom-right, with v growing downward.
            float[][] quad = new float[4][];
            quad[0] = new float[]{left, bottom, 0.0F, uMin, vMax};
            quad[1] = new float[]{left, top, 0.0F, uMin, vMin};
            quad[2] = new float[]{right, top, 0.0F, uMax, vMin};
            quad[3] = new float[]{right, bottom, 0.0F, uMax, vMax};
            // pivotMode picks the rotation center: 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right, and anything else (drawQuad passes 4) the center. Angles are in
            // degrees, and with y growing downward positive values turn clockwise: a 10 by 10 quad
            // at the origin turned 90 degrees about (5, 5) moves its bottom-left corner (0, 10) to
            // (0, 0).
            if (angle != 0.0F) {
                float pivotX = 0.0F;
                float pivotY = height;
                if (pivotMode != 0) {
                    if (pivotMode != 1) {
                        if (pivotMode != 2) {
                            if (pivotMode != 3) {
                                pivotY /= 2.0F;
                                pivotX = width / 2.0F;
                            } else {
                                pivotX = width;
                            }
                        }
                    } else {
                        pivotX = width;
                        pivotY = 0.0F;
                    }
                } else {
                    pivotY = 0.0F;
                }
                float centerX = pivotX + left;
                float centerY = pivotY + top;
                float radians = EngineCore.degToRad(angle);
                float sinValue = EngineCore.sin(radians);
                float cosValue = EngineCore.cos(radians);
                for (int i = 0; i < 4; i++) {
                    float rotatedX = (quad[i][0] - centerX) * cosValue - (quad[i][1] - centerY) * sinValue + centerX;
                    float rotatedY = (quad[i][0] - centerX) * sinValue + (quad[i][1] - centerY) * cosValue + centerY;
                    quad[i][0] = rotatedX;
                    quad[i][1] = rotatedY;
                }
            }
            appendQuad(quad);
        }

        /**
         * Draws count times 6 vertices, with the count capped at 32 to stay inside the buffer. The
         * buffer position rewinds even when nothing was pending.
         */
        public final void flush() {
            int pending = count;
            if (pending != 0) {
                count = EngineCore.minInt(pending, 32);
                shader.setVertices(vertexBuffer);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count * 6);
                count = 0;
                EngineCore.this.flushCount++;
            }
            ((Buffer) vertexBuffer).position(0);
        }

        public void setColor(float red, float green, float blue, float alpha) {
            colorR = red;
            colorG = green;
            colorB = blue;
            colorA = alpha;
        }

        public void init(ShaderProgram program) {
            shader = program;
            // 6912 bytes hold 32 quads of 216 bytes each; GL needs a direct buffer in native byte
            // order.
            ByteBuffer buffer = ByteBuffer.allocateDirect(6912);
            buffer.order(ByteOrder.nativeOrder());
            ((Buffer) (vertexBuffer = buffer.asFloatBuffer())).position(0);
            boundTexture = -1;
        }

        /**
         * True once init has created the buffer; callers skip flushing before then.
         */
        public boolean isReady() {
            return vertexBuffer != null;
        }

        public void setOffset(IntPoint point) {
            offset = point;
        }

        /**
         * Stores the left, top, right and bottom edges.
         */
        public void setClip(int x, int y, int width, int height) {
            clip.set(x, y, x + width, y + height);
        }

        /**
         * width and height are extents, converted here to end coordinates.
         */
        public void setUv(float u, float v, float width, float height) {
            uMin = u;
            vMin = v;
            uMax = u + width;
            vMax = v + height;
        }

        /**
         * Draws the remaining quads and releases the shader's attributes; begin must run again
         * before the next draw.
         */
        public void finish() {
            flush();
            shader.disableAttributes();
            shader.end();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /** One queued touch event: its position, its action and its pointer id. */
    public class DrawCommand {
        public int posX;
        public int posY;
        public int action;
        public int pointerId;

        public void copyFrom(DrawCommand other) {
            posX = other.posX;
            posY = other.posY;
            action = other.action;
            pointerId = other.pointerId;
        }
    }
}

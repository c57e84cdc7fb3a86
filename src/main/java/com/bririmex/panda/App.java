/*
 * Runs a level-based game's screens on top of the engine: a main menu, a world chooser, a paged
 * level grid, the level itself, win and fail result screens, an info page and an offer page, all
 * selected by the int field state. The engine calls loadGame once to build buttons, textures,
 * sounds and particle emitters, then calls onSurfaceSize, drawFrame and onTouch. setState
 * recomputes every button rectangle from the screen size and runs per-screen setup, so it only
 * works after loadGame and must run again after each size change. Most screen changes go through a
 * 1500 ms swirl transition: scheduleAction or scheduleLevelLoad store pendingAction and
 * transitionStart, and drawFrame darkens, runs the action at full darkness and then reveals while
 * it scales the music. Level loading is asynchronous: applyLevelSelection asks the GameLevel to
 * load, and onLevelLoaded switches to the playing state. The same chain, with screenshots and
 * onUploadResult, drives the solve-all run through advanceSolver.
 */
package com.bririmex.panda;

import unnamed.AppHandler;
import unnamed.EngineCore;
import unnamed.Color;
import unnamed.Component;
import unnamed.FloatRect;
import unnamed.GameBridge;
import unnamed.GameLevel;
import unnamed.IntRect;
import unnamed.ParticleEmitter;
import unnamed.Profiler;
import unnamed.Scene;
import unnamed.ScoreRanking;
import unnamed.Sprite;
import unnamed.Texture;

public class App extends GameBridge {
    /**
     * Values of state that drawFrame, setState, onGameKey and handleButtonInput switch on.
     * pendingAction also carries these numbers, beside its negative codes -1, -2 and -3.
     */
    private static final int STATE_MENU = 0;
    private static final int STATE_SELECT_WORLD = 1;
    private static final int STATE_WORLD_MAP = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_RESULT_FAIL = 4;
    private static final int STATE_RESULT_WIN = 5;
    private static final int STATE_CONSENT = 6;
    private static final int STATE_DIFFICULTY_PICK = 7;

    // level page
    private static final int ROW_COUNT = 3;
    /**
     * The level grid shows ROW_COUNT rows of COL_COUNT buttons, so LEVELS_PER_PAGE is 15;
     * pageOffset is kept at a multiple of it.
     */
    private static final int COL_COUNT = 5;
    private static final int LEVELS_PER_PAGE = ROW_COUNT * COL_COUNT;

    /**
     * Static, so these flags outlive an instance made by createInstance. onConfigure sets
     * sessionStarted on devices reporting between 1 and 1000 MB of memory, and loadGame reads it
     * to lower the sample size.
     */
    public static boolean adShownThisSession;
    public static boolean sessionStarted;
    public static boolean skipAnimations;

    public Profiler woodPlayButton;
    public Profiler shareButton;
    public Profiler desertPlayButton;
    public Profiler infoButton;
    public Profiler winterPlayButton;
    public Profiler continueButton;
    public Profiler seaPlayButton;
    public Component menuMusic;
    public Profiler woodPreview;
    public Component forestMusic;
    public Profiler desertPreview;
    public Component seaMusic;
    public Profiler winterPreview;
    public Component winterMusic;
    public Profiler seaPreview;
    public Component desertMusic;
    public Profiler dailyChallengeButton;
    public Profiler cancelLevelButton;
    public Profiler leaderboardButton;
    public Profiler achievementsButton;
    public Profiler cancelMenuButton;
    public Profiler facebookButton;
    public Profiler youtubeButton;
    public Profiler instagramButton;
    public Profiler twitterButton;
    public Texture bodyImage;
    public Texture headerLogo;
    public Profiler nextLevelButton;
    public Profiler previousLevelButton;
    public Profiler cancelWorldButton;
    public Sprite titleSkin;
    public Profiler consentButton;
    public Texture blendImage;
    public Profiler privacyButton;
    public Texture nextLevelWoodImage;
    public Profiler cancelPauseButton;
    public Texture nextLevelDesertImage;
    public Profiler cancelSettingsButton;
    public Texture nextLevelSnowImage;
    public Profiler cancelButton;
    public Texture nextLevelSeaImage;
    public Profiler overlayButton;
    public Sprite buttonSkin;
    public Sprite buttonActiveSkin;
    public Sprite buttonInactiveSkin;
    public Texture starsMidImage;
    public Profiler pageBackButton;
    public Texture starsMidOffImage;
    public Profiler startButton;
    public Profiler pageForwardButton;
    public Profiler menuButton;
    public Profiler worldTabButton;
    public Profiler backButton;
    public int margin;
    public Profiler nextButton;
    public Profiler stopButton;
    public Profiler howToButton;
    public Profiler toggleButton;
    public Profiler replayButton;
    public Profiler undoButton;
    public Profiler restartButton;
    public Profiler nextTransitionButton;
    public Profiler rotateButton;
    public Profiler playButton;
    public Sprite nextIcon;
    public Profiler soundButton;
    public Texture interstitialImage;
    public Sprite cancelIcon;
    public Profiler bonusPanelButton;
    /**
     * Set by onRewardedAdClosed. The offer screen's cancel button returns to this state, or
     * reloads selectedLevel when the value is -1.
     */
    public int pendingScreen;
    public Texture lockImage;
    public Profiler moreGamesButton;

    public int screenWidth = 0;
    public int screenHeight = 0;
    /**
     * flipped is the toolbar side drawLevelSelect shows. flipStartTime is nonzero only while its
     * 250 ms flip animation runs, and is cleared when the animation ends.
     */
    public boolean flipped = false;
    public double flipStartTime = 0.0;
    public IntRect bodyRect = new IntRect();
    public IntRect headerRect = new IntRect();
    /**
     * Text drawn in the info page panel; setState fills it with the engine's version text on
     * entering STATE_CONSENT.
     */
    public String panelTexture = "";
    /**
     * Read by onLevelLoaded: when either flag is set, the loaded level is filled, solved and
     * frozen instead of played, and both flags are cleared afterwards.
     */
    public boolean levelLoadRequested = false;
    public boolean levelSkipRequested = false;
    public boolean autoPlay = false;
    public int state = 0;
    public Scene gameView = new Scene();
    /**
     * World in use: 0 to 3 are the four themed worlds, -1 none, -2 the world opened by
     * dailyChallengeButton, -3 the info page and -4 the short world started by startTutorial.
     * setState copies pendingWorld into currentWorld, so world choices take effect on the next
     * state change.
     */
    public int currentWorld = -1;
    public int pendingWorld = -1;
    public int winSoundId = -1;
    public int loseSoundId = -1;
    public Profiler[] levelButtons = new Profiler[LEVELS_PER_PAGE];
    public int[] levelStars = new int[LEVELS_PER_PAGE];
    /**
     * Start time of a level grid page slide, or -1 when none runs; while it is set, onTouch
     * ignores all input.
     */
    public double pendingTransitionTime = -1.0;
    public boolean scrollForward = true;
    /**
     * Hold the touch x positions at the start and at the latest point of a drag; -1 means no drag
     * is being tracked.
     */
    public int dragStartY = -1;
    public int dragEndY = -1;
    /**
     * Index of the first level on the shown page. setState and drawLevelGrid keep it a multiple of
     * LEVELS_PER_PAGE.
     */
    public int pageOffset = 0;
    public int levelCount = 45;
    /**
     * Filled score count of the current world from getFilledCount; drawLevelGrid makes levels up
     * to index highestUnlocked + 1 playable.
     */
    public int highestUnlocked = -1;
    /**
     * One particle emitter per result star position. emitterActive keeps drawStarBurst from
     * starting an emitter twice until finishLevel clears the flags.
     */
    public ParticleEmitter[] particleEmitters = new ParticleEmitter[3];
    public boolean[] emitterActive = new boolean[3];
    /**
     * 0 means the result star animation restarts on the next frame, -1 that it has finished, and
     * any other value is its start time.
     */
    public double starBurstStart = 0.0;
    public Texture[] tailImages = new Texture[3];
    /**
     * Stars of the last solved level, read by drawResultStars to choose one, two or three stars.
     */
    public int solveStars = -1;
    public boolean soundEnabled = true;
    public int fadeInSoundId = -1;
    public int fadeOutSoundId = -1;
    public int clickSoundId = -1;
    public int starSoundId = -1;
    /**
     * Start of the swirl transition, or -1 when none runs; onTouch ignores input while it is set.
     */
    public double transitionStart = -1.0;
    /**
     * -2 means no action, -1 loads selectedLevel, -3 exits the app. Other values are states, or
     * with actionImmediate an id for showInterstitial. actionDelayed marks that the first
     * full-dark frame has passed.
     */
    public int pendingAction = -2;
    public boolean actionDelayed = false;
    public boolean actionImmediate = false;
    public GameLevel levelManager = null;
    public int currentLevel = 0;
    public int selectedLevel = 0;
    public ScoreRanking scores = new ScoreRanking();
    /**
     * Cache key of loadLevelStars; -1 forces the stars to be read again.
     */
    public int firstVisibleLevel = -1;
    public boolean solving = false;
    /**
     * failureLog collects the levels the solve-all run could not solve; solveStartTime times the
     * whole run.
     */
    public String failureLog = "";
    public long solveStartTime = 0L;

    /**
     * Starts the swirl transition towards state i; drawFrame applies it at full darkness. A call
     * while a transition runs replaces the pending action and restarts the clock.
     */
    public void scheduleAction(int i) {
        pendingAction = i;
        transitionStart = EngineCore.instance.nowMillis();
        actionImmediate = false;
        actionDelayed = false;
        playFadeOut();
    }

    /**
     * The flag is set after scheduleAction has cleared it, so drawFrame hands the value to
     * showInterstitial instead of calling setState.
     */
    public void scheduleImmediateAction(int i) {
        scheduleAction(i);
        actionImmediate = true;
    }

    /**
     * Ends a level: it stops the star emitters and zeroes starBurstStart so that drawResultStars
     * starts its animation anew. Only a solved level submits its score, and the win or lose sound
     * comes from setState.
     */
    public void finishLevel(boolean solved, int stars) {
        // release particle system
        for (int i = 0; i < 3; i++) {
            particleEmitters[i].stop();
            emitterActive[i] = false;
        }
        starBurstStart = 0;

        if (!solved) {
            setState(STATE_RESULT_FAIL);
        } else {
            scores.submitScore(currentWorld, currentLevel, stars);
            setState(STATE_RESULT_WIN);
            // Set after setState; drawResultStars reads it from the next frame on.
            solveStars = stars;
        }

        EngineCore.instance.markRedraw();
    }

    @Override
    public void drawFrame() {
        // Each state has one draw routine: STATE_PLAYING draws through drawLevelSelect and
        // STATE_RESULT_FAIL through drawGameplay. The transition overlay is drawn on top
        // afterwards.
        switch (state) {
            case STATE_SELECT_WORLD:
                drawWorldPreviews();
                break;
            case STATE_WORLD_MAP:
                drawLevelGrid();
                break;
            case STATE_PLAYING:
                drawLevelSelect();
                break;
            case STATE_RESULT_FAIL:
                drawGameplay();
                break;
            case STATE_RESULT_WIN:
                drawWinScreen();
                break;
            case STATE_CONSENT:
                drawHeader();
                break;
            case STATE_DIFFICULTY_PICK:
                drawSettingsOverlay();
                break;
            default:
                drawMainMenu();
                break;
        }

        // p runs from 0 to 1 over 1500 ms and is doubled. During the first 750 ms fade is p and
        // the screen darkens; during the last 750 ms fade is 2 - p and the screen reveals. At 1200
        // ms p is 0.8, doubled 1.6, so fade is 0.4.
        if ((int) transitionStart != -1) {
            // check system time
            double now = EngineCore.instance.nowMillis();

            // Guards against a clock that went backwards, which would make p negative.
            if (now < transitionStart) {
                transitionStart = now;
            }

            float p = (float) (now - transitionStart) / 1500;
            float fade = 1;

            if (p > 1) {
                // Ends the transition and restores full music volume; p is held at 1, so this
                // frame is drawn fully revealed.
                transitionStart = -1;
                setVolumeFull();
                p = 1;
            } else if (p < 0) {
                p = 0;
            }

            p = p * 2;

            if (p > 1) {
                float fadeIn = 2 - p;

                if (pendingAction != -2) {
                    // the first frame at full darkness only marks the action, the next one runs it
                    if (!actionDelayed) {
                        actionDelayed = true;
                    } else {
                        // Level sounds stop before any action changes the screen.
                        levelManager.stopSounds();
                        if (pendingAction == -3) {
                            EngineCore.instance.exitApp();
                            fade = fadeIn;
                        } else if (!actionImmediate) {
                            if (pendingAction == -1) {
                                // The level loads asynchronously. fade keeps its start value 1, so
                                // this frame is drawn fully dark, and clearing transitionStart
                                // ends the transition without a reveal half.
                                applyLevelSelection();

                                // complete transition for level selection
                                transitionStart = -1;
                            } else {
                                setState(pendingAction);
                                fade = fadeIn;
                            }
                            playFadeIn();
                        } else { // open interstitial screen from level
                            // With actionImmediate, the pending value goes to showInterstitial
                            // instead of changing state here.
                            EngineCore.instance.showInterstitial(pendingAction, true);
                            fade = fadeIn;
                        }
                        // Clears the action so that the remaining frames only reveal.
                        pendingAction = -2;
                        actionDelayed = false;
                    }
                } else {
                    fade = fadeIn;
                }
            } else {
                fade = p;
            }

            // Music drops as the screen darkens: fade 0.4 gives 60 percent, which
            // updateMusicVolume halves to a volume of 30.
            updateMusicVolume(100 - (int) (fade * 100));

            drawSwirl(fade);
        }
    }

    public void clearFlipped() {
        if (!flipped) {
            return;
        }
        flipped = false;
    }

    public boolean isResultScreen() {
        return state == STATE_RESULT_FAIL;
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public boolean isSpecialWorld() {
        return currentWorld == -4;
    }

    @Override
    public void showNextScreen(int screenId) {
        // If a transition is running, its start moves back to 750 ms ago, its darkest point, so
        // the reveal half plays from here. screenId -1 loads the selected level; any other value
        // is a state.
        if (transitionStart > 0) {
            transitionStart = EngineCore.instance.nowMillis() - 750;
            playFadeIn();
        }

        if (screenId == -1) {
            applyLevelSelection();
        } else {
            setState(screenId);
        }
    }

    /**
     * Callback of loadAsync. If loading fails, a toast is shown and the current screen stays.
     */
    public void onLevelLoaded(boolean loaded) {
        if (!loaded) {
            EngineCore.instance.showToast("Level not available");
            return;
        }
        // restart, resetFlip and setState(STATE_PLAYING) are the same steps that openLevelSelect
        // and the restart button use.
        levelManager.restart(false, autoPlay);
        resetFlip();
        setState(STATE_PLAYING);
        menuButton.setEnabled(false);
        // A normal load unfreezes the level for play. A load flagged by levelLoadRequested or
        // levelSkipRequested places every item, computes a solution and leaves the level paused
        // and frozen, and the solve-all run relies on this.
        if (!levelLoadRequested && !levelSkipRequested) {
            levelManager.setFrozen(false);
        } else {
            levelManager.placeAllItems();
            levelManager.computeSolution(false, levelLoadRequested);
            levelManager.skipIntro();
            levelManager.setPaused(true);
            levelManager.setFrozen(true);

            // In the solve-all run both outcomes end in saveScreenshot, whose chain through
            // onScreenshotSaved and onUploadResult calls advanceSolver. An unsolved level in world
            // 1 at index 6 is logged as [W 2, L 7] and the run goes on.
            if (solving) {
                if (levelManager.isLevelWon()) {
                    saveScreenshot();
                } else {
                    failureLog += "[W " + EngineCore.intText(currentWorld + 1) + ", L " + EngineCore.intText(currentLevel + 1) + "] ";
                    EngineCore.logInfo("Game", "Level not solved");
                    EngineCore.instance.showToast("Level not solved");
                    saveScreenshot();
                }
            }
            levelLoadRequested = false;
            levelSkipRequested = false;
        }
    }

    @Override
    public boolean isAdReady() {
        // Ads count as ready on every screen except the main menu.
        return state != STATE_MENU;
    }

    /**
     * The game offers no rewarded ad.
     */
    @Override
    public boolean isRewardReady() {
        return false;
    }

    /**
     * Nothing to pause: the engine pauses the music and sounds itself.
     */
    @Override
    public void onGamePause() {
    }

    /**
     * Callback of a level-count load for world -2 with a single level; no screen uses it.
     */
    public void onSingleLevelLoaded() {
    }

    /**
     * Copies selectedLevel into currentLevel and starts the asynchronous load, whose result
     * arrives in onLevelLoaded. currentWorld changes here only for the special world; other worlds
     * load with currentWorld as it stands.
     */
    public void applyLevelSelection() {
        if (currentLevel != selectedLevel) {
            currentLevel = selectedLevel;
        }

        // Sonderfall
        if (pendingWorld == -4) {
            currentWorld = -4;

            // nur level 1 und 2 erlauben
            if (isSpecialWorld() && currentLevel > 1) {
                pendingWorld = 0;
                currentWorld = 0;
                levelCount = levelManager.getLevelCount(0);
                currentLevel = 0;
            }
        }

        levelManager.loadAsync(currentWorld, currentLevel);
    }

    /**
     * Fills levelStars for the page whose first level index is level, and does nothing when that
     * page is already loaded. Slot i gets 0 when i exceeds highestUnlocked, otherwise the stored
     * score of level + i.
     */
    public void loadLevelStars(int level) {
        if (firstVisibleLevel == level) {
            return;
        }
        firstVisibleLevel = level;

        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            if (i > highestUnlocked) {
                levelStars[i] = 0;
            } else {
                levelStars[i] = scores.getScoreAt(currentWorld, level + i);
            }
        }
    }

    /**
     * Like the other play helpers, plays a sound id preloaded in loadGame only while soundEnabled
     * is set.
     */
    public void playClick() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(clickSoundId);
    }

    @Override
    public void onTouch() {
        // Touches are ignored during a page slide and during a swirl transition. Inside a level,
        // the GameLevel gets the first claim on input.
        if (pendingTransitionTime != -1) {
            return;
        }
        if (transitionStart != -1) {
            return;
        }
        if (state == STATE_PLAYING && levelManager.handleInput()) {
            return;
        }
        // While a finger is down, only the drag is tracked and the shared button defaults record
        // the touch. The release then decides between a page swipe and a button click.
        if (EngineCore.instance.countTouches() > 0) {
            dragEndY = EngineCore.instance.getTouchX();
            Profiler.defaults.trackTouch();

            if (dragStartY == -1) {
                dragStartY = dragEndY;
            }
        } else {
            boolean handled = false;
            if (state == STATE_WORLD_MAP) {
                // Swipe distance as a share of screen width: from 800 to 500 on a 1000 px screen
                // gives 0.3, above 0.2, so the next page slides in if nextLevelButton is enabled.
                // A swipe toward a page that does not exist falls back to button handling.
                float delta = (float) (dragStartY - dragEndY) / screenWidth;

                if (delta > 0.2) {
                    handled = true;
                    if (nextLevelButton.isEnabled()) {
                        pendingTransitionTime = EngineCore.instance.nowMillis();
                        scrollForward = true;
                    } else {
                        handled = false;
                    }
                } else if (delta < -0.2) {
                    handled = true;
                    if (this.previousLevelButton.isEnabled()) {
                        pendingTransitionTime = EngineCore.instance.nowMillis();
                        scrollForward = false;
                    } else {
                        handled = false;
                    }
                }
            }
            if (!handled) {
                handleButtonInput();
            }
            // Reset so that the next touch starts a new drag.
            dragStartY = -1;
            dragEndY = -1;
        }
    }

    public void playFadeIn() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(fadeInSoundId);
    }

    /**
     * Only upKey == 1 acts. It leads one screen back from the current state.
     */
    @Override
    public void onGameKey(int downKey, int upKey) {
        if (upKey == -1) {
            return;
        }

        if (upKey != 1) {
            return;
        }

        switch (state) {
            // On the menu the key only runs setState again for the same screen.
            case STATE_MENU:
                setState(STATE_MENU);
                playClick();
                break;
            case STATE_SELECT_WORLD:
                scheduleAction(STATE_MENU);
                playClick();
                break;
            case STATE_WORLD_MAP:
                scheduleAction(STATE_SELECT_WORLD);
                playClick();
                break;
            // Leaving a level: the special world returns to the chooser, the first three levels of
            // world 0 fade to the map, and other levels go through the interstitial route.
            case STATE_PLAYING:
                levelManager.stopSounds();
                if (currentWorld == -4) {
                    scheduleAction(STATE_SELECT_WORLD);
                } else if (isTutorialLevel()) {
                    scheduleAction(STATE_WORLD_MAP);
                } else {
                    scheduleImmediateAction(STATE_WORLD_MAP);
                }
                playClick();
                break;
            case STATE_RESULT_FAIL:
            case STATE_RESULT_WIN:
                // Result screens route like the level, except that the first world 0 levels also
                // take the interstitial route.
                if (currentWorld == -4) {
                    scheduleAction(STATE_SELECT_WORLD);
                } else {
                    scheduleImmediateAction(STATE_WORLD_MAP);
                }
                playClick();
                break;
            case STATE_CONSENT:
                scheduleAction(STATE_MENU);
                playClick();
                break;
            default:
                break;
        }
    }

    public void playFadeOut() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(fadeOutSoundId);
    }

    public void playLose() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(loseSoundId);
    }

    @Override
    public void onUploadResult(String message, int code) {
        // Only messages containing "successfully" advance the solver. onScreenshotSaved reports such a message.
        if (message.contains("successfully")) {
            menuButton.setEnabled(false);
            advanceSolver();
        }
    }

    public void playStar() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(starSoundId);
    }

    /**
     * Cancels any transition or page slide, so neither continues after a resume, and reloads the
     * sound preference. loadGame also calls it to set these values first.
     */
    @Override
    public void onGameResume() {
        transitionStart = -1;
        pendingAction = -2;
        pendingTransitionTime = -1;

        // The stored sound preference defaults to 1, which means on.
        soundEnabled = EngineCore.instance.getPrefInt("sound", 1) == 1;
        setVolumeFull();
    }

    public void playWin() {
        if (!soundEnabled) {
            return;
        }
        EngineCore.instance.playSound(winSoundId);
    }

    public void resetFlip() {
        flipped = false;
        flipStartTime = 0.0;
    }

    /**
     * Switches the screen and recomputes every button rectangle from screenWidth and screenHeight.
     * It then runs the entry work of the new state: world theme, level count and page for the map,
     * theme and input reset for the level, result sounds and tracking. onSurfaceSize and the sound
     * and autoplay toggles call it with the current state just to lay out again.
     */
    public void setState(int newState) {
        // Nothing to lay out before loadGame has created the buttons.
        if (stopButton == null) {
            return;
        }
        // Result screens keep the level's current action; every other state clears it.
        if (newState != STATE_RESULT_WIN && newState != STATE_RESULT_FAIL) {
            levelManager.clearAction();
        }
        gameView.resetTimer();

        // pendingWorld takes effect here, so the world buttons set it before scheduleAction, and
        // the map entered when the transition ends uses it.
        if (pendingWorld != currentWorld) {
            currentWorld = pendingWorld;
        }
        int oldState = state;
        state = newState;
        // Toolbar row of nine cells, each a sixth of the height, centred. On 1920 by 1080,
        // cellSize is 180 and start is (1920 - 1620) / 2 = 150.
        int cellSize = screenHeight / 6;
        int start = (screenWidth - cellSize * 9) / 2;
        replayButton.setBounds(start, 0, cellSize, cellSize);
        undoButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        toggleButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        pageForwardButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        pageForwardButton.setBounds(0, 0, cellSize, cellSize);
        pageBackButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        startButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        backButton.setBounds(start += cellSize, 0, cellSize, cellSize);
        nextButton.setBounds(start += cellSize * 2, 0, cellSize, cellSize);
        menuButton.setBounds(screenWidth - cellSize, screenHeight - cellSize, cellSize, cellSize);
        stopButton.setBounds(0, 0, cellSize, cellSize);
        cancelPauseButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);

        cancelSettingsButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);

        // nextTransitionButtonSize is two cells. bonusPanelButton sits in the bottom left corner,
        // lowered by a fifth of a cell, and uses that fifth as padding.
        int nextTransitionButtonSize = 2 * cellSize;
        int marginX2 = (int) (0.2f * cellSize);
        bonusPanelButton.setBounds(0, screenHeight - nextTransitionButtonSize + marginX2, nextTransitionButtonSize, nextTransitionButtonSize);
        bonusPanelButton.setPadding(marginX2);

        worldTabButton.setBounds(screenWidth - cellSize, (screenHeight - cellSize) / 2, cellSize, cellSize);

        cancelButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);

        cancelMenuButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);
        howToButton.setBounds(0, 0, cellSize, cellSize);

        // update header and body button matrix
        int tileBase = EngineCore.minInt(screenHeight / 2, screenWidth / 9);
        int gap = (screenWidth - tileBase * 8) / 7;
        int dy;
        dy = (int) (tileBase * 0.1);
        headerRect.set(gap, screenHeight - 2 * tileBase + dy, 2 * tileBase, 2 * tileBase);
        int boxX = gap + 2 * tileBase + gap;

        // The offer page stacks the four box buttons in the bottom right corner instead, in units
        // of a third of the height left above a two-cell button. overlayButton is centred between
        // the side columns, at most 95 percent of the height.
        if (state == STATE_DIFFICULTY_PICK) {
            int value = (screenHeight - nextTransitionButtonSize) / 3;

            instagramButton.setBounds(screenWidth - value, screenHeight - 3 * value, value, value);
            twitterButton.setBounds(screenWidth - (int) (1.5f * value), screenHeight - 2 * value, value, value);
            facebookButton.setBounds(screenWidth - value, screenHeight - value, value, value);
            youtubeButton.setBounds(screenWidth - 2 * value, screenHeight - value, value, value);

            int xDown = EngineCore.maxInt(nextTransitionButtonSize, 2 * value);
            int di = EngineCore.minInt((int) (screenHeight * 0.95f), screenWidth - 2 * xDown);
            overlayButton.setBounds((screenWidth - di) / 2, screenHeight - di, di, di);

            // bonusPanelButton moves again here, to 1.5 units wide, centred in the space left of
            // overlayButton.
            marginX2 = (int) (2 * value * 0.75f);
            bonusPanelButton.setBounds((overlayButton.getRect().x - marginX2) / 2, screenHeight - value - marginX2, marginX2, marginX2);
        } else {
            facebookButton.setBounds(boxX, screenHeight - tileBase + dy, tileBase, tileBase);
            boxX += gap + tileBase;
            instagramButton.setBounds(boxX, screenHeight - tileBase + dy, tileBase, tileBase);
            boxX += gap + tileBase;
            twitterButton.setBounds(boxX, screenHeight - tileBase + dy, tileBase, tileBase);
            boxX += gap + tileBase;
            youtubeButton.setBounds(boxX, screenHeight - tileBase + dy, tileBase, tileBase);

            bodyRect.set(boxX + gap + tileBase, screenHeight - 2 * tileBase, 2 * tileBase, 2 * tileBase);
            headerRect.inset(dy);
            facebookButton.setPadding(dy);
            twitterButton.setPadding(dy);
            instagramButton.setPadding(dy);
            youtubeButton.setPadding(dy);
        }

        // Two text links under the toolbar row and above bodyRect. iconSize is a third of a cell
        // or a sixth of the free height, whichever is smaller, with one empty line between the
        // links.
        int iconSize = EngineCore.minInt(cellSize / 3, (int) ((bodyRect.y - cellSize) / 6.0f));
        int top = cellSize + (bodyRect.y - iconSize * 3 - cellSize) / 2;
        consentButton.setBounds(bodyRect.x, top, bodyRect.width, iconSize);
        privacyButton.setBounds(bodyRect.x, top + iconSize * 2, bodyRect.width, iconSize);

        if (soundEnabled) {
            soundButton.setIcon(EngineCore.instance.findImage("sound_on"));
        } else {
            soundButton.setIcon(EngineCore.instance.findImage("sound_off"));
        }

        // Menu: a two-cell play button in the centre and a row of one-cell buttons centred in the
        // space below it.
        playButton.setBounds(screenWidth / 2 - cellSize, screenHeight / 2 - cellSize, nextTransitionButtonSize, nextTransitionButtonSize);

        int ds = 2 * cellSize;
        // topRow is the top of a one-cell row halfway between upperRow and the bottom edge: with
        // height 1080 and cellSize 180, upperRow is 720 and topRow is 720 + (1080 - 900) / 2 =
        // 810.
        int upperRow = screenHeight / 2 + cellSize;
        int topRow = (screenHeight - (upperRow + cellSize)) / 2;
        topRow += upperRow;

        soundButton.setBounds(screenWidth / 2 - (int) (2.5f * cellSize), topRow, cellSize, cellSize);
        // shareButton moves per screen; the win screen places it again further down, beside
        // restartButton.
        if (state == STATE_MENU) {
            shareButton.setBounds(screenWidth / 2 - (int) (0.5f * cellSize), topRow, cellSize, cellSize);
        } else if (state == STATE_SELECT_WORLD) {
            shareButton.setBounds(screenWidth - cellSize, screenHeight - cellSize, cellSize, cellSize);
        } else if (state == STATE_WORLD_MAP) {
            shareButton.setBounds((screenWidth - cellSize) / 2, screenHeight - cellSize, cellSize, cellSize);
        } else if (state == STATE_DIFFICULTY_PICK) {
            shareButton.setBounds(0, 0, cellSize, cellSize);
        }
        infoButton.setBounds(screenWidth / 2 + (int) (1.5f * cellSize), topRow, cellSize, cellSize);

        leaderboardButton.setBounds(screenWidth - cellSize, screenHeight - ds, cellSize, cellSize);
        achievementsButton.setBounds(screenWidth - ds, screenHeight - ds, cellSize, cellSize);

        moreGamesButton.setBounds(screenWidth - ds, screenHeight - cellSize, ds, cellSize);

        // continueButton shares playButton's rectangle. restartButton sits over it too, except on
        // the win screen, where restart and share take the row.
        continueButton.setRect(playButton.getRect());
        if (state == STATE_RESULT_WIN) {
            restartButton.setBounds(screenWidth / 2 - (int) (1.5 * cellSize), topRow, cellSize, cellSize);
            shareButton.setBounds(screenWidth / 2 + (int) (0.5 * cellSize), topRow, cellSize, cellSize);
        } else {
            restartButton.setRect(continueButton.getRect());
        }

        // Level grid of 5 by 3 buttons inside the screen minus one cell on each side and 1.5 cells
        // of height. On 1920 by 1080: area 1560 by 810, levelSize min(260, 202) = 202, paddingX
        // 550 / 6 = 91, paddingY 204 / 4 = 51, startX 93 + 180 = 273 and startY 51 + 90 = 141.
        int buttonsWidthTotal = screenWidth - cellSize * 2;
        int buttonsHeightTotal = (int) (screenHeight - 1.5 * cellSize);
        int levelButtonSizeBase = 15;
        int buttonsPerRow = 5;
        int buttonsPerCol = levelButtonSizeBase / buttonsPerRow;
        int levelSize = EngineCore.minInt(buttonsWidthTotal / 6, buttonsHeightTotal / 4);
        int unusedWidth = buttonsWidthTotal - buttonsPerRow * levelSize;
        int paddingX = unusedWidth / (buttonsPerRow + 1);
        int unusedHeight = buttonsHeightTotal - buttonsPerCol * levelSize;
        int paddingY = unusedHeight / (buttonsPerCol + 1);
        int startX = (unusedWidth - (buttonsPerRow - 1) * paddingX) / 2;
        int startY = (unusedHeight - (buttonsPerCol - 1) * paddingY) / 2;

        startX += cellSize;
        startY += cellSize / 2;

        // Number text is inset by a quarter of the button on two sides and a third on the other
        // two.
        int templevelSizeForText = levelSize / 4;
        int levelSizeForText = levelSize / 3;

        for (int i = 0; i < levelButtonSizeBase; i++) {
            int x = startX + (i % buttonsPerRow) * (levelSize + paddingX);
            int y = startY + (i / buttonsPerRow) * (levelSize + paddingY);
            levelButtons[i].setBounds(x, y, levelSize, levelSize);
            levelButtons[i].setTextInsets(templevelSizeForText, templevelSizeForText, levelSizeForText, levelSizeForText);
            levelButtons[i].setNumberVisible(true);
        }

        cancelWorldButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);

        topRow = startY + ((levelSize + paddingY) * buttonsPerCol - paddingY) / 2 - cellSize / 2;

        nextLevelButton.setBounds(startX + (levelSize + paddingX) * buttonsPerRow - paddingX, topRow, cellSize, cellSize);
        previousLevelButton.setBounds(startX - cellSize, topRow, cellSize, cellSize);

        nextLevelButton.setBounds(screenWidth - cellSize, screenHeight - cellSize, cellSize, cellSize);
        previousLevelButton.setBounds(0, screenHeight - cellSize, cellSize, cellSize);

        // Resets the shared button defaults, which onTouch feeds through trackTouch.
        Profiler.defaults.reset();

        menuButton.setEnabled(false);

        // World chooser: four previews, each a third of the height, in a 2 by 2 grid around the
        // centre. Each has a play button half its size that overhangs its bottom right corner by a
        // quarter. On 1920 by 1080, previewSize is 360, previewGap is min(120, 400) = 120, and
        // woodPreview starts at 540, 30.
        int previewSize = screenHeight / 3;
        int playButtonSize = previewSize / 2;
        int playButtonShift = playButtonSize / 2;
        int centerX = screenWidth / 2;
        int centerY = screenHeight / 2 - playButtonSize / 2;
        int previewsWidth = 2 * previewSize;
        int previewGap = EngineCore.minInt((screenHeight - 2 * previewSize) / 3, (screenWidth - previewsWidth) / 3);
        int paddingForPreviewFromCenter = previewGap / 2;

        woodPreview.setBounds(centerX - paddingForPreviewFromCenter - previewSize, centerY - paddingForPreviewFromCenter - previewSize, previewSize, previewSize);
        woodPlayButton.setBounds(woodPreview.getRect().x + woodPreview.getRect().width - playButtonSize + playButtonShift, woodPreview.getRect().y + woodPreview.getRect().height - playButtonSize + playButtonShift, playButtonSize, playButtonSize);
        desertPreview.setBounds(centerX + paddingForPreviewFromCenter, centerY - paddingForPreviewFromCenter - previewSize, previewSize, previewSize);
        desertPlayButton.setBounds(desertPreview.getRect().x + desertPreview.getRect().width - playButtonSize + playButtonShift, desertPreview.getRect().y + desertPreview.getRect().height - playButtonSize + playButtonShift, playButtonSize, playButtonSize);
        winterPreview.setBounds(centerX - paddingForPreviewFromCenter - previewSize, centerY + paddingForPreviewFromCenter, previewSize, previewSize);
        winterPlayButton.setBounds(winterPreview.getRect().x + winterPreview.getRect().width - playButtonSize + playButtonShift, winterPreview.getRect().y + winterPreview.getRect().height - playButtonSize + playButtonShift, playButtonSize, playButtonSize);
        seaPreview.setBounds(centerX + paddingForPreviewFromCenter, centerY + paddingForPreviewFromCenter, previewSize, previewSize);
        seaPlayButton.setBounds(seaPreview.getRect().x + seaPreview.getRect().width - playButtonSize + playButtonShift, seaPreview.getRect().y + seaPreview.getRect().height - playButtonSize + playButtonShift, playButtonSize, playButtonSize);
        dailyChallengeButton.setBounds(0, screenHeight - cellSize, cellSize, cellSize);
        cancelLevelButton.setBounds(screenWidth - cellSize, 0, cellSize, cellSize);

        // The menu and the chooser have no current world, which also makes drawBackground use the
        // scene.
        if (state == STATE_MENU || state == STATE_SELECT_WORLD) {
            currentWorld = -1;
        }

        // Entering the map loads the world's level count and filled count. Coming from the
        // chooser, it opens the page holding the first unfilled level; otherwise it opens the page
        // of currentLevel. With 17 filled, pageOffset is 18 - 18 % 15 = 15.
        if (state == STATE_WORLD_MAP) {
            pendingTransitionTime = -1;

            levelManager.applyWorldTheme(currentWorld);

            levelCount = levelManager.getLevelCount(currentWorld);
            highestUnlocked = scores.getFilledCount(currentWorld);
            if (oldState == STATE_SELECT_WORLD) {
                pageOffset = 0;
                if (highestUnlocked + 1 >= LEVELS_PER_PAGE) {
                    pageOffset = highestUnlocked + 1;
                    pageOffset = pageOffset - pageOffset % LEVELS_PER_PAGE;
                }
            } else if (currentLevel >= LEVELS_PER_PAGE) {
                pageOffset = currentLevel;
                pageOffset = pageOffset - pageOffset % LEVELS_PER_PAGE;
            }

            firstVisibleLevel = -1;

            // check 0 levels
            if (levelCount <= 0) {
                // A world without levels goes back to the chooser. The nested setState does the
                // full layout, and the return skips the tracking of this call.
                setState(STATE_SELECT_WORLD);
                EngineCore.instance.showToast("No levels available");
                currentWorld = -1;
                levelManager.applyWorldTheme(currentWorld);
                return;
            }
        } else if (state == STATE_PLAYING) {
            levelManager.applyTheme();
            levelManager.resetInput();
        } else if (state == STATE_CONSENT) {
            currentWorld = -3;
            panelTexture = EngineCore.instance.getVersionText();
            levelManager.applyWorldTheme(currentWorld);
        } else if (state == STATE_DIFFICULTY_PICK) {
            levelManager.applyWorldTheme(-5);
        }

        // Continue needs a next level, except in the special world. Win and lose sounds play only
        // on entering a result screen, not on later layout passes.
        if (newState == STATE_RESULT_WIN) {
            continueButton.setEnabled(currentLevel + 1 < levelCount);

            // continue button is always enabled in the special world
            if (isSpecialWorld()) {
                continueButton.setEnabled(true);
            }

            if (oldState != STATE_RESULT_WIN) {
                playWin();
            }
        } else if (newState == STATE_RESULT_FAIL && oldState != STATE_RESULT_FAIL) {
            playLose();
        }

        // Reports each screen to the engine's tracking, the chooser by name and the others by
        // number.
        switch (state) {
            case STATE_SELECT_WORLD:
                EngineCore.instance.setScreenName("Worlds");
                break;
            case STATE_WORLD_MAP:
                EngineCore.instance.trackScreen(10);
                break;
            case STATE_PLAYING:
                EngineCore.instance.trackScreen(11);
                break;
            case STATE_RESULT_FAIL:
                EngineCore.instance.trackScreen(5);
                break;
            case STATE_RESULT_WIN:
                EngineCore.instance.trackScreen(3);
                break;
            case STATE_CONSENT:
                EngineCore.instance.trackScreen(16);
                break;
            case STATE_DIFFICULTY_PICK:
                EngineCore.instance.trackScreen(15);
                break;
            default:
                EngineCore.instance.trackScreen(1);
                break;
        }
    }

    /**
     * One-time setup that the engine calls before the first frame. It creates every button from
     * its image name or text, the textures, music, sound ids, particle emitters and the GameLevel.
     * It then loads scores, applies onGameResume and enters the menu. setState returns early until
     * stopButton exists, so layout only works from here on.
     */
    @Override
    public void loadGame() {
        // On devices whose maximum texture size is under 5000, the sample size drops to 2 when
        // sessionStarted is already set, either by onConfigure for low memory or by an earlier
        // loadGame. Otherwise this call only sets the flag.
        if (EngineCore.instance.getMaxTextureSize() < 5000) {
            if (sessionStarted) {
                EngineCore.instance.setSampleSize(2);
                adShownThisSession = true;
            } else {
                sessionStarted = true;
            }
        }

        EngineCore.instance.loadLayerDefault("layer1");
        EngineCore.instance.loadLayer("font", 1);
        EngineCore.instance.loadGlyphs(1);
        EngineCore.instance.loadDigitGlyphs();
        EngineCore.instance.loadLayer("worlds/previews", 2);
        EngineCore.instance.loadLayer("items/dust", 7);

        // The GameLevel receives this object; onLevelLoaded is its loadAsync callback.
        levelManager = new GameLevel(this);
        // A single blank sprite serves as the icon of every button created from it.
        Sprite emptyButton = new Sprite();

        stopButton = new Profiler("stop");
        toggleButton = new Profiler(emptyButton);
        replayButton = new Profiler("replay");
        undoButton = new Profiler(emptyButton);
        restartButton = new Profiler("replay");
        nextTransitionButton = new Profiler("next");

        rotateButton = new Profiler("rotate");
        nextIcon = EngineCore.instance.findImage("next");
        cancelIcon = EngineCore.instance.findImage("cancel");

        flipped = false;

        howToButton = new Profiler("how_to");
        playButton = new Profiler("play");
        continueButton = new Profiler("continue");
        soundButton = new Profiler("sound_on");
        bonusPanelButton = new Profiler(" ", 1);
        lockImage = new Texture("lock.webp");
        moreGamesButton = new Profiler("more_games");
        shareButton = new Profiler("share");
        infoButton = new Profiler("info");
        leaderboardButton = new Profiler("leaderboard");
        achievementsButton = new Profiler("achievements");
        cancelPauseButton = new Profiler("cancel");
        cancelSettingsButton = new Profiler("cancel");
        pageBackButton = new Profiler(emptyButton);
        menuButton = new Profiler(emptyButton);
        startButton = new Profiler(emptyButton);
        pageForwardButton = new Profiler(emptyButton);
        worldTabButton = new Profiler(emptyButton);
        backButton = new Profiler("back");
        nextButton = new Profiler("next");

        titleSkin = EngineCore.instance.findImage("title");

        woodPlayButton = new Profiler("play");
        desertPlayButton = new Profiler("play");
        winterPlayButton = new Profiler("play");
        seaPlayButton = new Profiler("play");
        dailyChallengeButton = new Profiler("sd");
        cancelLevelButton = new Profiler("cancel");
        cancelMenuButton = new Profiler("cancel");
        facebookButton = new Profiler("box_facebook");
        youtubeButton = new Profiler("box_youtube");
        instagramButton = new Profiler("box_insta");
        twitterButton = new Profiler("box_twitter");
        bodyImage = new Texture("box_bmvi.webp");
        headerLogo = new Texture("box_asgard.webp");
        consentButton = new Profiler("Update Consent", 2);
        privacyButton = new Profiler("Privacy Policy", 2);

        woodPreview = new Profiler("preview_wood");
        desertPreview = new Profiler("preview_desert");
        winterPreview = new Profiler("preview_winter");
        seaPreview = new Profiler("preview_sea");
        blendImage = new Texture("blend.webp");
        nextLevelWoodImage = new Texture("worlds/next_level_wood.webp");
        nextLevelDesertImage = new Texture("worlds/next_level_desert.webp");
        nextLevelSnowImage = new Texture("worlds/next_level_snow.webp");
        nextLevelSeaImage = new Texture("worlds/next_level_sea.webp");
        // Level buttons start with numbers 1 to 15; drawLevelGrid renumbers them for the page
        // shown.
        for (int i = 0; i < LEVELS_PER_PAGE; i++) {
            levelButtons[i] = new Profiler(i + 1);
        }

        nextLevelButton = new Profiler("next");
        previousLevelButton = new Profiler("back");
        cancelWorldButton = new Profiler("cancel");

        buttonSkin = EngineCore.instance.findImage("button");
        buttonActiveSkin = EngineCore.instance.findImage("button_active");
        buttonInactiveSkin = EngineCore.instance.findImage("button_inactive");
        cancelButton = new Profiler("Cancel");
        overlayButton = new Profiler(" ", 1);

        // default skins
        Profiler.Defaults defaults = Profiler.defaults;
        defaults.setSkin(buttonSkin);
        defaults.setActiveSkin(buttonActiveSkin);
        defaults.setShadow(true);

        // Previews, text links and the two panel buttons are drawn without the default skin.
        woodPreview.setSkin(null);
        desertPreview.setSkin(null);
        winterPreview.setSkin(null);
        seaPreview.setSkin(null);
        consentButton.setSkin(null);
        privacyButton.setSkin(null);

        moreGamesButton.setSkin(EngineCore.instance.findImage("button_long"));
        moreGamesButton.setActiveSkin(EngineCore.instance.findImage("button_long_active"));
        bonusPanelButton.setSkin(null);
        overlayButton.setSkin(null);

        gameView.initialize(levelManager);
        gameView.onInit();

        // create particle system for stars
        for (int i = 0; i < 3; i++) {
            particleEmitters[i] = new ParticleEmitter();
            // Sizes scale with the render width here; drawStarBurst resizes each emitter to its
            // star before starting it.
            particleEmitters[i].setSize(EngineCore.instance.getRenderWidth() / 10);
            particleEmitters[i].setLength(EngineCore.instance.getRenderWidth() / 5);
            particleEmitters[i].setDuration(500);
            particleEmitters[i].setImageByName("partikel_2");
            particleEmitters[i].setColor(new Color(252, 248, 10));
            particleEmitters[i].setCount(25);
            particleEmitters[i].setLoop(false);
            emitterActive[i] = false;
        }
        starBurstStart = 0;

        starsMidImage = new Texture("stars/stars_mid.webp");
        starsMidOffImage = new Texture("stars/stars_mid_off.webp");

        tailImages[0] = new Texture("stars/tail_left.webp");
        tailImages[1] = new Texture("stars/tail_mid.webp");
        tailImages[2] = new Texture("stars/tail_right.webp");

        menuMusic = new Component("background_sound/menu.mp3", false);
        forestMusic = new Component("background_sound/forest.mp3", false);
        seaMusic = new Component("background_sound/sea.mp3", false);
        winterMusic = new Component("background_sound/winter.mp3", false);
        desertMusic = new Component("background_sound/desert.mp3", false);

        fadeOutSoundId = EngineCore.instance.loadSound("sounds/fadeout.mp3");
        fadeInSoundId = EngineCore.instance.loadSound("sounds/fadein.mp3");
        clickSoundId = EngineCore.instance.loadSound("sounds/click.mp3");
        starSoundId = EngineCore.instance.loadSound("sounds/star.mp3");
        winSoundId = EngineCore.instance.loadSound("sounds/win.mp3");
        loseSoundId = EngineCore.instance.loadSound("sounds/lose.mp3");

        // Per-sound volumes stay fixed for the whole session.
        EngineCore.instance.setSoundVolume(fadeOutSoundId, 10);
        EngineCore.instance.setSoundVolume(fadeInSoundId, 10);
        EngineCore.instance.setSoundVolume(loseSoundId, 30);
        EngineCore.instance.setSoundVolume(winSoundId, 85);
        EngineCore.instance.setSoundVolume(starSoundId, 40);
        EngineCore.instance.setSoundVolume(clickSoundId, 25);
        interstitialImage = new Texture("interstitial.webp");
        scores.loadAllScores();

        // init all values that are handled by onGameResume
        onGameResume();

        setState(STATE_MENU);

        // A language containing de switches both link texts and the more-games icon.
        if (EngineCore.instance.getLanguage().contains("de")) {
            consentButton.setText("Dateneinstellungen");
            privacyButton.setText("Datenschutzbestimmungen");
            moreGamesButton.setIcon(EngineCore.instance.findImage("more_games_de"));
        }

        onReady();
    }

    /**
     * Starts the flip animation only from the unflipped side.
     */
    public void markFlipStart() {
        if (flipped) {
            return;
        }
        flipStartTime = EngineCore.instance.nowMillis();
    }

    /**
     * Starts the run that loads every level of worlds 0 to 3 in turn. currentLevel -1 makes the
     * first advanceSolver step land on level 0.
     */
    public void startSolveAll() {
        // mark as running
        solving = true;
        failureLog = "";
        currentWorld = 0;
        currentLevel = -1;
        // Frame time taken here and again at the end gives the duration that advanceSolver logs.
        solveStartTime = EngineCore.instance.getFrameTimeMs();
        advanceSolver();
    }

    @Override
    public void onScreenshotSaved(String path) {
        // No upload happens; the fixed message contains successfully, so onUploadResult moves the
        // solver on.
        onUploadResult("successfully (skip upload)", 0);
    }

    /**
     * Steps the solve-all run one level forward: through every level of worlds 0 to 3, in order.
     * currentLevel starts at -1, so the first step loads world 0, level 0. The next step is
     * triggered through onUploadResult once onLevelLoaded has handled the level.
     */
    public void advanceSolver() {
        if (!solving) {
            return;
        }

        // getLevelCount gives the number of levels of the world.
        if (currentLevel + 1 < levelManager.getLevelCount(currentWorld)) {
            // Example: with 45 levels, index 44 moves on to level 0 of the next world. After the
            // last level of world 3, the run stops, shows any failures in an alert and returns to
            // the chooser.
            currentLevel++;
        } else {
            currentLevel = 0;
            if (currentWorld < 3) {
                currentWorld++;
            } else {
                // finished
                solving = false;

                EngineCore.logInfo("Solver", "solve and upload all in " + (EngineCore.instance.getFrameTimeMs() - solveStartTime) + " ms");
                if (failureLog.length() > 0) {
                    EngineCore.instance.showAlert("Error", "Level not solved: " + failureLog);
                }
                setState(STATE_SELECT_WORLD);
                return;
            }
        }

        // levelLoadRequested makes onLevelLoaded solve and freeze the level instead of starting
        // play.
        pendingWorld = currentWorld;
        selectedLevel = currentLevel;
        levelSkipRequested = false;
        levelLoadRequested = true;
        applyLevelSelection();
    }

    @Override
    public void onRewardedAdClosed(int nextScreenId) {
        // The closed ad leads to the offer screen; its cancel button later continues to
        // nextScreenId.
        pendingScreen = nextScreenId;
        setState(STATE_DIFFICULTY_PICK);
    }

    /**
     * Opens the special world -4 at level 0 through the transition; applyLevelSelection then sets
     * currentWorld.
     */
    public final void startTutorial() {
        levelCount = levelManager.getLevelCount(-4);
        pendingWorld = -4;
        currentLevel = 0;
        scheduleLevelLoad(0);
    }

    /**
     * Restarts the loaded level and shows it in the playing state with the intro skipped.
     */
    public void openLevelSelect() {
        levelManager.restart(false, autoPlay);
        resetFlip();
        setState(STATE_PLAYING);
        levelManager.skipIntro();
    }

    @Override
    public void onSurfaceSize(int width, int height) {
        // Ignored until loadGame has built levelManager. margin is a sixth of the width, capped at
        // 256: a width of 1920 gives 320, which is capped to 256. setState(state) then lays
        // everything out again.
        if (levelManager == null) {
            return;
        }
        screenWidth = width;
        screenHeight = height;

        margin = width / 6;

        // big screen => less margin
        if (margin > 256) {
            margin = 256;
        }

        setState(state);
        levelManager.setScreenSize(width, height);
    }

    public void setVolumeFull() {
        updateMusicVolume(100);
    }

    @Override
    public void onGameStart() {
        // On start, an open level outside edit mode is restarted.
        if (state == STATE_PLAYING && !levelManager.isEditMode()) {
            openLevelSelect();
        }
    }

    /**
     * volumePercent is clamped to 0..100 and halved, so full volume is 50. It is called every frame during
     * a transition.
     */
    public void updateMusicVolume(int volumePercent) {
        int clampedPercent = EngineCore.clampInt(0, volumePercent, 100);
        int volume = (int) (clampedPercent * 0.5);

        if (!soundEnabled) {
            forestMusic.stop();
            seaMusic.stop();
            winterMusic.stop();
            desertMusic.stop();
            menuMusic.stop();
            return;
        }

        // Map, level and result screens play the current world's track, and every other screen
        // plays the menu track. A world outside 1 to 3, the special world included, falls to the
        // forest track.
        boolean insideWorld = state == STATE_WORLD_MAP || state == STATE_PLAYING || state == STATE_RESULT_FAIL || state == STATE_RESULT_WIN;

        if (!insideWorld) {
            forestMusic.stop();
            seaMusic.stop();
            winterMusic.stop();
            desertMusic.stop();
            menuMusic.play();
            menuMusic.setVolume(volume);
        } else {
            menuMusic.stop();

            switch (currentWorld) {
                default:
                case 0:
                    forestMusic.play();
                    forestMusic.setVolume(volume);

                    seaMusic.stop();
                    winterMusic.stop();
                    desertMusic.stop();
                    break;
                case 1:
                    forestMusic.stop();
                    seaMusic.stop();
                    winterMusic.stop();

                    desertMusic.play();
                    desertMusic.setVolume(volume);
                    break;
                case 2:
                    forestMusic.stop();
                    seaMusic.stop();
                    winterMusic.play();
                    winterMusic.setVolume(volume);

                    desertMusic.stop();
                    break;
                case 3:
                    forestMusic.stop();
                    seaMusic.play();
                    seaMusic.setVolume(volume);

                    winterMusic.stop();
                    desertMusic.stop();
                    break;
            }
        }
    }

    /**
     * The first three levels of world 0. Leaving or continuing from them skips the interstitial
     * route.
     */
    public boolean isTutorialLevel() {
        return currentWorld == 0 && currentLevel < 3;
    }

    public void saveScreenshot() {
        EngineCore.instance.requestScreenshot(false);
    }

    /**
     * Called on touch release when no swipe took the touch. Each screen has its own block, and
     * within a block only the first clicked button in else-if order acts.
     */
    public final void handleButtonInput() {
        if (state == STATE_PLAYING || state == STATE_RESULT_WIN || state == STATE_RESULT_FAIL) {
            if (restartButton.isClicked()) {
                levelManager.restart(false, autoPlay);
                resetFlip();
                setState(STATE_PLAYING);
                levelManager.skipIntro();
                playClick();
            } else if (continueButton.isClicked()) {
                // Outside the first three world 0 levels and the special world, continue loads the
                // next level through the interstitial route.
                if (!isTutorialLevel() && !isSpecialWorld()) {
                    scheduleLevelLoadImmediate(currentLevel + 1);
                } else {
                    scheduleLevelLoad(currentLevel + 1);
                }
                playClick();
            } else if (stopButton.isClicked()) {
                // stopButton restarts the level and then unpauses it, leaving a frozen solve view.
                openLevelSelect();
                levelManager.setPaused(false);
                playClick();
            } else if (replayButton.isClicked()) {
                levelManager.restart(true, autoPlay);
                resetFlip();
                setState(STATE_PLAYING);
                levelManager.skipIntro();
                playClick();
            } else if (cancelPauseButton.isClicked()) {
                // Same routing as the back handling in onGameKey for the playing state.
                levelManager.stopSounds();
                if (currentWorld == -4) {
                    scheduleAction(STATE_SELECT_WORLD);
                } else if (isTutorialLevel()) {
                    scheduleAction(STATE_WORLD_MAP);
                } else {
                    scheduleImmediateAction(STATE_WORLD_MAP);
                }
                playClick();
            } else if (menuButton.isClicked()) {
                // menuButton takes a screenshot. Through onScreenshotSaved, this also advances the
                // solve-all run while one is active.
                menuButton.setPressed(false);
                saveScreenshot();
                playClick();
            } else if (pageForwardButton.isClicked()) {
                // pageForwardButton and pageBackButton reload the current selection with one of
                // the two flags, so onLevelLoaded shows it solved and frozen. computeSolution
                // receives true as its second argument only for the forward button.
                levelLoadRequested = true;
                applyLevelSelection();
                playClick();
            } else if (pageBackButton.isClicked()) {
                levelSkipRequested = true;
                applyLevelSelection();
                playClick();
            } else if (startButton.isClicked()) {
                // startButton computes a solution; backButton and nextButton step through
                // solutions.
                setState(STATE_PLAYING);
                levelManager.computeSolution(true, false);
                playClick();
            } else if (backButton.isClicked()) {
                setState(STATE_PLAYING);
                levelManager.prevSolution();
                playClick();
            } else if (nextButton.isClicked()) {
                setState(STATE_PLAYING);
                levelManager.nextSolution();
                playClick();
            } else if (toggleButton.isClicked()) {
                // Each later restart reads the autoplay flag; setState(state) only lays out again.
                autoPlay = !autoPlay;
                setState(state);
                playClick();
            } else if (undoButton.isClicked()) {
                levelManager.togglePause();
                playClick();
            } else if (nextTransitionButton.isClicked()) {
                flipStartTime = EngineCore.instance.nowMillis();
                playClick();
            } else if (rotateButton.isClicked()) {
                levelManager.rotateSelectedItem();
                playClick();
            } else if (shareButton.isClicked()) {
                playClick();
                EngineCore.instance.requestScreenshotShare();
            }
        }
        if (state == STATE_SELECT_WORLD) {
            // Each preview and its play button pick the same world. The choice is stored in
            // pendingWorld, and setState applies it when the transition ends. dailyChallengeButton
            // opens world -2 at its first page.
            if (woodPlayButton.isClicked() || woodPreview.isClicked()) {
                pendingWorld = 0;
                scheduleAction(STATE_WORLD_MAP);
                playClick();
            } else if (desertPlayButton.isClicked() || desertPreview.isClicked()) {
                pendingWorld = 1;
                scheduleAction(STATE_WORLD_MAP);
                playClick();
            } else if (winterPlayButton.isClicked() || winterPreview.isClicked()) {
                pendingWorld = 2;
                scheduleAction(STATE_WORLD_MAP);
                playClick();
            } else if (seaPlayButton.isClicked() || seaPreview.isClicked()) {
                pendingWorld = 3;
                scheduleAction(STATE_WORLD_MAP);
                playClick();
            } else if (dailyChallengeButton.isClicked()) {
                pendingWorld = -2;
                pageOffset = 0;
                scheduleAction(STATE_WORLD_MAP);
                playClick();
            } else if (cancelLevelButton.isClicked()) {
                scheduleAction(STATE_MENU);
                playClick();
            } else if (howToButton.isClicked()) {
                startTutorial();
                playClick();
            } else if (shareButton.isClicked()) {
                playClick();
                EngineCore.instance.requestScreenshotShare();
            } else if (worldTabButton.isClicked()) {
                playClick();
                // worldTabButton starts the solve-all run.
                startSolveAll();
            }
        }
        if (state == STATE_CONSENT) {
            if (cancelMenuButton.isClicked()) {
                scheduleAction(STATE_MENU);
                playClick();
            } else if (facebookButton.isClicked()) {
                playClick();
                EngineCore.instance.shareGame();
            } else if (youtubeButton.isClicked()) {
                playClick();
                EngineCore.instance.openYoutube();
            } else if (instagramButton.isClicked()) {
                playClick();
                EngineCore.instance.openInstagram();
            } else if (twitterButton.isClicked()) {
                playClick();
                EngineCore.instance.openTwitter();
            } else if (consentButton.isClicked()) {
                playClick();
                EngineCore.instance.getActivity().showConsentForm();
            } else if (privacyButton.isClicked()) {
                playClick();
                EngineCore.instance.showBuildInfo();
            }
        }
        if (state == STATE_MENU) {
            if (playButton.isClicked()) {
                // The first press of play opens the special world and clears the stored flag;
                // later presses go to the chooser.
                if (EngineCore.instance.getPrefInt("start_with_how_to", 1) == 1) {
                    EngineCore.instance.putPrefInt("start_with_how_to", 0);
                    startTutorial();
                } else {
                    scheduleAction(STATE_SELECT_WORLD);
                }
                playClick();
            } else if (soundButton.isClicked()) {
                // One click plays before the toggle and one after, so exactly one is heard
                // whichever way the sound is switched.
                playClick();
                soundEnabled = !soundEnabled;
                playClick();

                if (soundEnabled) {
                    EngineCore.instance.putPrefInt("sound", 1);
                } else {
                    EngineCore.instance.putPrefInt("sound", 0);
                }
                setVolumeFull();
                // setState(state) swaps the sound icon to match.
                setState(state);
            } else if (shareButton.isClicked()) {
                playClick();
                EngineCore.instance.requestScreenshotShare();
            } else if (infoButton.isClicked()) {
                scheduleAction(STATE_CONSENT);
                playClick();
            } else if (cancelSettingsButton.isClicked()) {
                playClick();
                // cancelSettingsButton is drawn only where ads are supported; scheduleSettings
                // exits the app after the fade.
                scheduleSettings();
            } else if (bonusPanelButton.isClicked()) {
                // The bonus panel acts only when purchases are possible.
                if (EngineCore.instance.canPurchase()) {
                    EngineCore.instance.updateInterstitial();
                    playClick();
                }
            } else if (moreGamesButton.isClicked()) {
                EngineCore.instance.showAdBanner();
                playClick();
            } else if (leaderboardButton.isClicked()) {
                if (EngineCore.instance.isStorageReady()) {
                    EngineCore.instance.showLeaderboard(scores.getTotalScoreKey(), true);
                    playClick();
                }
            } else if (achievementsButton.isClicked()) {
                if (EngineCore.instance.isStorageReady()) {
                    EngineCore.instance.showStorageUi();
                    playClick();
                }
            }
        }
        if (state == STATE_WORLD_MAP) {
            if (cancelWorldButton.isClicked()) {
                pendingWorld = -1;
                scheduleAction(STATE_SELECT_WORLD);
                playClick();
            } else if (nextLevelButton.isClicked()) {
                pendingTransitionTime = EngineCore.instance.nowMillis();
                scrollForward = true;
                playClick();
            } else if (previousLevelButton.isClicked()) {
                pendingTransitionTime = EngineCore.instance.nowMillis();
                scrollForward = false;
                playClick();
            } else if (shareButton.isClicked()) {
                playClick();
                EngineCore.instance.requestScreenshotShare();
            }
            for (int i = 0; i < LEVELS_PER_PAGE; i++) {
                // A level button stores its shown number, so number - 1 is the level index to
                // load. drawLevelGrid makes locked buttons unclickable.
                if (levelButtons[i].isClicked()) {
                    playClick();
                    scheduleLevelLoad(levelButtons[i].getNumber() - 1);
                }
            }
        }
        if (state == STATE_DIFFICULTY_PICK) {
            if (cancelButton.isClicked()) {
                // pendingScreen -1 reloads the selected level. Any other value is the state to
                // return to.
                if (pendingScreen == -1) {
                    // The offer screen's cancel continues to where onRewardedAdClosed pointed.
                    scheduleLevelLoad(selectedLevel);
                } else {
                    scheduleAction(pendingScreen);
                }
                playClick();
            } else if (overlayButton.isClicked()) {
                EngineCore.instance.showAdBanner();
                playClick();
            } else if (bonusPanelButton.isClicked()) {
                if (EngineCore.instance.canPurchase()) {
                    playClick();
                    EngineCore.instance.updateInterstitial();
                }
            } else if (facebookButton.isClicked()) {
                playClick();
                EngineCore.instance.shareGame();
            } else if (youtubeButton.isClicked()) {
                playClick();
                EngineCore.instance.openYoutube();
            } else if (instagramButton.isClicked()) {
                playClick();
                EngineCore.instance.openInstagram();
            } else if (twitterButton.isClicked()) {
                playClick();
                EngineCore.instance.openTwitter();
            } else if (shareButton.isClicked()) {
                playClick();
                EngineCore.instance.openShareSheet();
            }
        }
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    /**
     * Draws the info page: background and title, the box and link buttons, two framed images with
     * the animated character over the left one, and panelTexture outlined in the space between
     * them.
     */
    public void drawHeader() {
        clearFrame();
        IntRect titleRect = computeTitleRect();

        cancelMenuButton.draw();
        facebookButton.draw();
        twitterButton.draw();
        instagramButton.draw();
        youtubeButton.draw();
        EngineCore.instance.setUnderlineText(true);

        // The consent link is drawn only when the activity reports consent as required.
        if (EngineCore.instance.getActivity().isConsentRequired()) {
            consentButton.draw();
        }

        privacyButton.draw();
        EngineCore.instance.setUnderlineText(false);
        EngineCore.instance.drawPictureIn(headerLogo, headerRect);
        // di is 15 percent of the header height and insets the character drawn over headerLogo.
        int di = (int) (0.15f * headerRect.height);
        gameView.drawPanda(headerRect.x + 1.2f * di, headerRect.y + di - 0.74f * headerRect.height, headerRect.width - 2 * di, headerRect.height - 2 * di, true);

        EngineCore.instance.drawPictureIn(bodyImage, bodyRect);
        // Text box between the two images, below the title and above the box buttons, inset by a
        // quarter margin.
        IntRect rect = IntRect.fromEdges(headerRect.right(), titleRect.bottom(), bodyRect.left(), facebookButton.getRect().top());

        rect.inset(margin / 4);
        EngineCore.instance.setColorBytes(0, 0, 0);

        // Outline: four black copies offset by 1 px, or by 2 px on screens at least 1000 wide,
        // then the text itself on top.
        int im = (screenWidth < 1000) ? 1 : 2;
        EngineCore.instance.drawWrappedText(panelTexture, rect.x - im, rect.y - im, rect.width, rect.height, 0, 1, 0f);
        EngineCore.instance.drawWrappedText(panelTexture, rect.x + im, rect.y - im, rect.width, rect.height, 0, 1, 0f);
        EngineCore.instance.drawWrappedText(panelTexture, rect.x + im, rect.y + im, rect.width, rect.height, 0, 1, 0f);
        EngineCore.instance.drawWrappedText(panelTexture, rect.x - im, rect.y + im, rect.width, rect.height, 0, 1, 0f);
        EngineCore.instance.resetColor();

        EngineCore.instance.drawWrappedTextInRect(panelTexture, rect, 0, 1, 0);
    }

    /**
     * Passes the corners in the order 1, 2, 4, 3. Callers give two inner and two outer corners and
     * still get them in order around the quad.
     */
    public void drawQuad(float[] vertex1, float[] vertex2, float[] vertex3, float[] vertex4) {
        EngineCore.instance.drawQuadColored(vertex1[0], vertex1[1], vertex2[0], vertex2[1], vertex4[0], vertex4[1], vertex3[0], vertex3[1]);
    }

    /**
     * Draws the transition mask, from reached 0 (clear) to 1 (dark). A black frame fills the space
     * between an inner square of half-width r and an outer square of five times the larger screen
     * side, both rotated about the centre. The character texture goes in the inner square.
     */
    public void drawSwirl(float reached) {
        // reached 0 gives fade 1, r equal to the outer size and a 180 degree turn. reached 0.5
        // gives fade 0.35, fTop 0.1225 and a turn of about 22 degrees. reached 1 gives fTop 0, r
        // at 0.3 of the smaller side and no turn.
        float fade = (1 - reached) * 1.3f - 0.3f;
        float fTop = EngineCore.clampFloat(0, fade, 1);
        fTop = fTop * fTop;
        float x0 = screenWidth / 2f;
        float y0 = screenHeight / 2f;
        float rHalf = EngineCore.maxInt(screenWidth, screenHeight) * 5;
        float r = EngineCore.lerp(EngineCore.minInt(screenWidth, screenHeight) * 0.3f, rHalf, fTop);
        float phi = EngineCore.degToRad(fTop * 180);
        float sI = EngineCore.sin(phi);
        float cI = EngineCore.cos(phi);
        // Corners 0 to 3 belong to the inner square and 4 to 7 to the outer one, in the same
        // order, with texture coordinates for the inner square.
        float[][] originQuad = new float[][]{
                // vec4(x,y, u,v)
                {x0 - r, y0 + r, 0, 1},
                {x0 - r, y0 - r, 0, 0},
                {x0 + r, y0 - r, 1, 0},
                {x0 + r, y0 + r, 1, 1},
                {x0 - rHalf, y0 + rHalf, 0, 1},
                {x0 - rHalf, y0 - rHalf, 0, 0},
                {x0 + rHalf, y0 - rHalf, 1, 0},
                {x0 + rHalf, y0 + rHalf, 1, 1}
        };

        // rotate all corners around the screen center
        for (int i = 0; i < 8; i++) {
            float x1 = originQuad[i][0] - x0;
            float y1 = originQuad[i][1] - y0;
            originQuad[i][0] = x1 * cI - y1 * sI + x0;
            originQuad[i][1] = x1 * sI + y1 * cI + y0;
        }

        EngineCore.instance.setColorBytes(0, 0, 0);

        // Quad i joins inner edge i to i + 1 with the matching outer edge, and the four quads form
        // the black frame.
        for (int i = 0; i < 4; i++) {
            drawQuad(originQuad[i], originQuad[(i + 1) % 4],
                    originQuad[i + 4], originQuad[(i + 1) % 4 + 4]
            );
        }

        // Past reached of about 0.885, fade drops under -0.15: the whole screen is filled black
        // and the full texture goes on top. Before that, the mask texture is drawn while the black
        // colour is still set.
        if (fade < -0.15f) {
            EngineCore.instance.drawFullScreenRect();
            EngineCore.instance.resetColor();

            EngineCore.instance.drawPicturePatchArrays(
                    levelManager.getPandaTexture(),
                    originQuad[0],
                    originQuad[1],
                    originQuad[2],
                    originQuad[3]
            );
        } else {
            EngineCore.instance.drawPicturePatchArrays(levelManager.getPandaMask(),
                    originQuad[0],
                    originQuad[1],
                    originQuad[2],
                    originQuad[3]
            );
            EngineCore.instance.resetColor();
        }
    }

    /**
     * Draws the playing level with its toolbar. The toolbar flips between two sides over 250 ms:
     * alpha falls from 1 to 0 when leaving the start side and rises from 0 to 1 when flipping
     * back. At 100 ms into a flip from the start side, alpha is 1 - 0.4 = 0.6.
     */
    public void drawLevelSelect() {
        // draw level
        levelManager.draw(true);

        float alpha;
        if (flipped) {
            nextTransitionButton.setIcon(cancelIcon);
            alpha = 0;
        } else {
            nextTransitionButton.setIcon(nextIcon);
            alpha = 1;
        }

        if (flipStartTime > 0) {
            double h = EngineCore.instance.nowMillis() - flipStartTime;
            alpha = (float) (h / 250);

            // At the end, the side swaps and alpha settles at the value of the new side.
            if (alpha > 1) {
                alpha = flipped ? 1 : 0;
                flipped = !flipped;
                flipStartTime = 0;
            } else if (!flipped) {
                alpha = 1 - alpha;
            }
        }

        // draw bottom menu
        levelManager.drawToolbar(nextTransitionButton, rotateButton, alpha);
        if (!levelManager.isEditMode()) {
            stopButton.draw();
        }

        cancelPauseButton.draw();
        onFrameEnd();
    }

    /**
     * Result screen backdrop: a tinted full-screen blend image and the world's square picture,
     * centred in the left half at the bottom. The level number is drawn with a 1 px black outline
     * at a per-world offset inside the picture, except in the special world.
     */
    public void drawWorldBackground() {
        int squareSize = EngineCore.minInt(screenWidth / 2, screenHeight);
        int cx = (int) (screenWidth * 0.25f);
        int cy = (int) (screenHeight - squareSize / 2f);
        Texture nextLevelImage;
        int cx2;
        int cy2;

        if (currentWorld == 1) {
            nextLevelImage = nextLevelDesertImage;

            cx2 = (int) (-0.15f * squareSize);
            cy2 = (int) (0.35f * squareSize);
            EngineCore.instance.setColorBytes(247, 222, 179);
        } else if (currentWorld == 2) {
            nextLevelImage = nextLevelSnowImage;
            EngineCore.instance.setColorBytes(168, 208, 163);

            cy2 = (int) (0.3f * squareSize);
            cx2 = (int) (-0.1f * squareSize);
        } else if (currentWorld == 3) { // Meer
            nextLevelImage = nextLevelSeaImage;

            cx2 = (int) (0.05f * squareSize);
            cy2 = (int) (0.3f * squareSize);
            EngineCore.instance.setColorBytes(247, 222, 179);
        } else {
            cx2 = (int) (-0.08f * squareSize);
            nextLevelImage = nextLevelWoodImage;
            EngineCore.instance.setColorBytes(168, 208, 163);
            cy2 = (int) (0.1f * squareSize);
        }

        EngineCore.instance.drawPicture(blendImage, 0, 0, screenWidth, screenHeight);

        EngineCore.instance.resetColor();
        EngineCore.instance.drawPicture(nextLevelImage, cx - squareSize / 2, cy - squareSize / 2, squareSize, squareSize);

        if (currentWorld == -4) {
            return;
        }

        int mazeScale = (int) (squareSize * 0.18f);
        int level = currentLevel + 1;

        EngineCore.instance.setColorBytes(0, 0, 0);

        // Number box two mazeScale wide and 80 percent of mazeScale high, drawn four times in
        // black before the plain copy.
        EngineCore.instance.drawNumber(level, cx + cx2 - mazeScale / 2 - 1, cy + cy2 - mazeScale - 1, 2 * mazeScale, mazeScale - (int) (0.2f * mazeScale), 1);
        EngineCore.instance.drawNumber(level, cx + cx2 - mazeScale / 2 - 1, cy + cy2 - mazeScale + 1, 2 * mazeScale, mazeScale - (int) (0.2f * mazeScale), 1);
        EngineCore.instance.drawNumber(level, cx + cx2 - mazeScale / 2 + 1, cy + cy2 - mazeScale + 1, 2 * mazeScale, mazeScale - (int) (0.2f * mazeScale), 1);
        EngineCore.instance.drawNumber(level, cx + cx2 - mazeScale / 2 + 1, cy + cy2 - mazeScale - 1, 2 * mazeScale, mazeScale - (int) (0.2f * mazeScale), 1);

        EngineCore.instance.resetColor();

        EngineCore.instance.drawNumber(level, cx + cx2 - mazeScale / 2, cy + cy2 - mazeScale,
                2 * mazeScale, mazeScale - (int) (0.2f * mazeScale), 1);
    }

    public void drawWinScreen() {
        // draw level
        levelManager.draw(false);
        drawWorldBackground();
        drawResultStars();
        levelManager.drawPanda();
        levelManager.drawMelon();

        // Buttons are left out while a screenshot is pending, so the captured image shows only the
        // level and its stars.
        if (!EngineCore.instance.isScreenshotRequested()) {
            // draw bottom menu
            restartButton.draw();
            cancelPauseButton.draw();
            shareButton.draw();

            continueButton.draw();
            onFrameEnd();
        }
    }

    /**
     * Fail screen: the level, the backdrop with the level number, the character, and cancel and
     * restart buttons.
     */
    public void drawGameplay() {
        // draw level
        levelManager.draw(false);
        drawWorldBackground();
        levelManager.drawPanda();
        // draw bottom menu
        cancelPauseButton.draw();
        restartButton.draw();

        onFrameEnd();
    }

    /**
     * Offer screen: three item pictures, the bonus panel with the character, and an animated lock
     * when purchases are possible, plus the box buttons and the overlay image.
     */
    public void drawSettingsOverlay() {
        clearFrame();

        int posX = twitterButton.getRect().width;
        EngineCore.instance.drawPicture(levelManager.getItemTexture(2, 0, 0), screenWidth - posX / 2, screenHeight - 2 * posX, posX, posX);

        IntRect rect = bonusPanelButton.getRect();
        EngineCore.instance.drawPicture(levelManager.getItemTexture(2, 1, 0), rect.centerX() - posX, screenHeight - posX, posX, posX);
        EngineCore.instance.drawPicture(levelManager.getItemTexture(2, 3, 0), rect.centerX(), screenHeight - posX, posX, posX);

        if (EngineCore.instance.canPurchase()) {
            bonusPanelButton.draw();

            levelManager.startEating();
            levelManager.drawPandaIdle(rect.x, rect.y, rect.width, rect.height, true);

            int dValue = (int) (0.16f * rect.width);
            // Triangle wave over 1500 ms, centred and scaled to -0.125..0.125, so the last lock
            // argument swings between 7.5 and 12.5. At 750 ms it reaches 12.5, and at 375 ms it is
            // 10.
            float ftime = (float) EngineCore.instance.nowMillis() % 1500 / 1500;
            // ease animation value
            ftime = 2 * ftime;
            if (ftime > 1) {
                ftime = 1 - (ftime - 1);
            }
            ftime = (ftime - 0.5f) * 0.25f;

            EngineCore.instance.setColorBytes(50, 50, 50);
            int padding = (int) (0.3f * rect.width);

            EngineCore.instance.drawRect(rect.centerX() - 0.8f * padding, rect.centerY() + 0.8f * padding, padding, padding);
            EngineCore.instance.resetColor();

            EngineCore.instance.drawPictureRegion(lockImage,
                    rect.x + dValue - (int) (0.05f * dValue),
                    rect.y + (int) (2.9f * dValue),
                    rect.width - 2 * dValue,
                    rect.height - 2 * dValue,
                    10 + ftime * 20
            );
        } else {
            // default background
            levelManager.drawPandaIdle(rect.x, rect.y, rect.width, rect.height, true);
        }

        facebookButton.draw();
        twitterButton.draw();
        instagramButton.draw();
        youtubeButton.draw();

        shareButton.draw();
        cancelButton.draw();

        EngineCore.instance.drawPictureIn(interstitialImage, overlayButton.getRect());
        overlayButton.draw();
    }

    /**
     * Draws a button and three overlapping stars at its bottom right, placed right to left with 40
     * percent overlap. Positions at or above starCount are drawn off: with 2, the rightmost star
     * is off.
     */
    public void drawStars(int starCount, Profiler button) {
        button.draw();
        EngineCore.instance.resetColor();

        int pad = (int) (button.getRect().width * 0.4f);
        int cx = button.getRect().right();
        int cy = button.getRect().bottom();
        int size = pad;
        int x = cx - size;
        int y = cy - size;
        for (int j = 2; j >= 0; j--) {
            boolean off = (j >= starCount);
            drawStar(x, y, size, off);
            x -= (int) (size * 0.4f);
        }
    }

    /**
     * Draws the current page of level buttons with their stars, the page arrows and the cancel and
     * share buttons, and animates a page slide when one is pending.
     */
    public void drawLevelGrid() {
        int offset = pageOffset;

        float p = -1;
        int xShift;
        int count;

        // handle transition
        if (pendingTransitionTime > 0) {
            // check system time
            double now = EngineCore.instance.getFrameTimeMs();

            if (now < pendingTransitionTime) {
                pendingTransitionTime = now;
            }
            // The slide lasts 1000 ms. Its first half moves the old page off screen, to the left
            // when scrolling forward; the second half shows the new page's buttons one by one. At
            // 300 ms forward, time is -0.6 and xShift is -0.6 of the width; at 700 ms, count is
            // 0.4 times 15 = 6.
            float time = (float) (now - pendingTransitionTime) / 1000;

            if (time > 1) {
                // At the end, pageOffset moves one page, and this frame draws the full new page.
                pendingTransitionTime = -1;

                if (scrollForward) {
                    pageOffset += LEVELS_PER_PAGE;
                } else {
                    pageOffset -= LEVELS_PER_PAGE;
                }
                offset = pageOffset;
                time = 0;
            } else if (time < 0) {
                time = 0;
            }

            if (pendingTransitionTime > 0) {
                time *= 2;

                if (time < 1) {
                    if (scrollForward) {
                        time *= -1;
                    }
                    p = time;

                    xShift = (int) (screenWidth * p);
                    count = LEVELS_PER_PAGE;
                } else {
                    // second half: the buttons of the new page appear one after another
                    count = (int) ((time - 1) * LEVELS_PER_PAGE);

                    if (scrollForward) {
                        offset += LEVELS_PER_PAGE;

                        // When the new page holds fewer levels than count, the start moves back
                        // 1000 ms, so the next frame ends the slide.
                        if (offset + count > levelCount) {
                            pendingTransitionTime -= 1000;
                        }
                        xShift = 0;
                    } else {
                        offset -= LEVELS_PER_PAGE;
                        xShift = 0;
                        p = 1;
                    }
                }
            } else {
                count = LEVELS_PER_PAGE;
                xShift = 0;
                p = 0;
            }
        } else {
            count = LEVELS_PER_PAGE;
            xShift = 0;
            p = 0;
        }

        // The background scrolls one unit per page, plus the slide fraction p.
        float backgroundOffset = -(pageOffset / LEVELS_PER_PAGE) + p;
        drawBackground(backgroundOffset);

        // Levels up to index highestUnlocked + 1 are playable, and the one at that index blinks by
        // taking the inactive skin on odd seconds. With highestUnlocked 4, levels 1 to 6 are open
        // and level 6 blinks.
        int start = EngineCore.maxInt(highestUnlocked, -1) + 1;
        loadLevelStars(offset);

        for (int i = 0; i < count; i++) {
            int index = i;
            if (offset + index >= levelCount) {
                break;
            }
            levelButtons[i].setNumber(offset + index + 1);

            if (offset + index > start) {
                levelButtons[i].setSkin(buttonInactiveSkin);
                levelButtons[i].setClickable(false);
            } else {
                levelButtons[i].setSkin(buttonSkin);

                // the next playable level blinks
                if (offset + index + 1 > start && EngineCore.instance.getFrameTimeMs() / 1000 % 2 == 1) {
                    levelButtons[i].setSkin(buttonInactiveSkin);
                }

                levelButtons[i].setClickable(true);
            }

            // xShift is added to the button rectangle only for drawing and then removed, so touch
            // areas stay in place.
            levelButtons[i].getRect().x += xShift;
            drawStars(levelStars[i], levelButtons[i]);
            levelButtons[i].getRect().x -= xShift;
        }

        // Both arrows are disabled unless there is a page in that direction. onTouch checks
        // these flags before accepting a swipe.
        previousLevelButton.setEnabled(false);
        nextLevelButton.setEnabled(false);

        if (offset + LEVELS_PER_PAGE < levelCount) {
            nextLevelButton.setEnabled(true);
            nextLevelButton.draw();
        }

        if (offset > 0) {
            previousLevelButton.setEnabled(true);
            previousLevelButton.draw();
        }

        cancelWorldButton.draw();

        shareButton.draw();
    }

    /**
     * Draws the menu: title, main buttons, the bonus panel with its animated lock when purchases
     * are possible, the leaderboard and achievement buttons when storage is ready, and the total
     * score.
     */
    public void drawMainMenu() {
        clearFrame();

        computeTitleRect();

        playButton.draw();
        soundButton.draw();
        shareButton.draw();
        infoButton.draw();
        moreGamesButton.draw();

        if (EngineCore.instance.canPurchase()) {
            bonusPanelButton.draw();
            IntRect rect = bonusPanelButton.getRect();

            levelManager.startEating();
            levelManager.drawPandaIdle(rect.x, rect.y, rect.width, rect.height, true);

            int dValue = (int) (0.16f * rect.width);
            float ftime = (float) EngineCore.instance.nowMillis() % 1500 / 1500;
            // ease animation value
            ftime = 2 * ftime;
            if (ftime > 1) {
                ftime = 1 - (ftime - 1);
            }
            ftime = (ftime - 0.5f) * 0.25f;

            EngineCore.instance.setColorBytes(50, 50, 50);
            int padding = (int) (0.3f * rect.width);

            EngineCore.instance.drawRect(rect.centerX() - 0.8f * padding, rect.centerY() + 0.8f * padding, padding, padding);
            EngineCore.instance.resetColor();

            EngineCore.instance.drawPictureRegion(lockImage,
                    rect.x + dValue - (int) (0.05f * dValue),
                    rect.y + (int) (2.9f * dValue),
                    rect.width - 2 * dValue,
                    rect.height - 2 * dValue,
                    10 + ftime * 20
            );
        }

        if (EngineCore.instance.isStorageReady()) {
            leaderboardButton.draw();
            achievementsButton.draw();
        }

        if (EngineCore.instance.supportsAds()) {
            cancelSettingsButton.draw();
        }

        // Total score: a star at the top left with the score beside it, both sized from the share
        // button.
        float size = shareButton.getRect().width * 0.6f;
        float stepsFromCenter = 0.1f * size;

        drawStar(stepsFromCenter, stepsFromCenter, size, false);

        drawNumberBadge(scores.getTotalScore(), (int) (stepsFromCenter + size), (int) (stepsFromCenter + 1.2f * stepsFromCenter), screenWidth, (int) (size - 2 * stepsFromCenter), 0);
    }

    public void clearFrame() {
        drawBackground(0);
    }

    /**
     * Worlds -1 and -2 draw the scene object, in its menu form only on the menu; other worlds draw
     * the world background at offset v.
     */
    public void drawBackground(float v) {
        if (currentWorld != -1 && currentWorld != -2) {
            levelManager.drawBackground(v);
        } else {
            gameView.draw(state == STATE_MENU);
        }
        EngineCore.instance.resetColor();
    }

    @Override
    public GameBridge createInstance() {
        return new App();
    }

    /**
     * Draws a star, on or off, with a 1 px black outline made of four offset copies under the
     * plain one.
     */
    public void drawStar(float x, float y, float size, boolean off) {
        Texture img = starsMidImage;

        if (off) {
            img = starsMidOffImage;
        }
        EngineCore.instance.setColorBytes(0, 0, 0);
        EngineCore.instance.drawPictureRegionRaw(img, x - 1, y - 1, size, size);
        EngineCore.instance.drawPictureRegionRaw(img, x - 1, y + 1, size, size);
        EngineCore.instance.drawPictureRegionRaw(img, x + 1, y + 1, size, size);
        EngineCore.instance.drawPictureRegionRaw(img, x + 1, y - 1, size, size);

        EngineCore.instance.resetColor();
        EngineCore.instance.drawPictureRegionRaw(img, x, y, size, size);
    }

    /**
     * Draws a number with the same four-copy black outline that drawStar uses.
     */
    public void drawNumberBadge(int iValue, int x, int y, int targetWidth, int height, int align) {
        EngineCore.instance.setColorBytes(0, 0, 0);
        EngineCore.instance.drawNumber(iValue, x - 1, y - 1, targetWidth, height, align);
        EngineCore.instance.drawNumber(iValue, x + 1, y - 1, targetWidth, height, align);
        EngineCore.instance.drawNumber(iValue, x + 1, y + 1, targetWidth, height, align);
        EngineCore.instance.drawNumber(iValue, x - 1, y + 1, targetWidth, height, align);

        EngineCore.instance.resetColor();
        EngineCore.instance.drawNumber(iValue, x, y, targetWidth, height, align);
    }

    /**
     * Draws result star i (0 left, 1 middle, 2 right) with its tail image. When resetEmitters is
     * set, the star's emitter starts once, sized to the star, with a star sound, and renders while
     * it runs.
     */
    public void drawStarBurst(float centerX, float centerY, float size, int i, boolean wideSpacing, boolean resetEmitters) {
        float x = centerX - size / 2;
        float y = centerY - size * 1.5f;
        float h = size * 2;
        float shift;
        float addX = 0;
        float addY;
        int index = 0;

        // wideSpacing selects the wider spacing used for three stars.
        if (!wideSpacing) {
            shift = size * 0.7f;
        } else {
            shift = size;
        }

        switch (i) {
            case 0:
                addX = size * 0.296875f;
                addY = size * 0.1875f;
                x -= shift;
                break;
            case 1:
                y -= size * 0.3f;
                addY = size * 0.17578125f;
                // The middle star sits 0.3 of its size higher and gets a longer tail.
                index = 1;
                h += size * 0.3f;
                break;
            case 2:
                addX = -0.24609375f * size;
                addY = size * 0.18359375f;
                x += shift;
                index = 2;
                break;
            default:
                addY = 0;
                break;
        }

        if (resetEmitters) {
            if (!emitterActive[index]) {
                emitterActive[index] = true;
                particleEmitters[index].setSize((int) (size * 0.4f));
                particleEmitters[index].setLength((int) (size * 1.5f));
                particleEmitters[index].start(x + size / 2, y + size / 2);
                playStar();
            }
            if (particleEmitters[index].isRunning()) {
                particleEmitters[index].render();
            }
            EngineCore.instance.resetColor();
        }

        EngineCore.instance.drawPictureRegionRaw(tailImages[index], x + addX, y + addY, size, h);
        EngineCore.instance.drawPictureRegionRaw(starsMidImage, x, y, size, size);
    }

    /**
     * Stars grow one after another over 750 ms: starTimeI runs from 0 to 4 and each star takes one
     * unit. At 400 ms starTimeI is 2.13, so stars 1 and 2 are full and star 3 is at 13 percent.
     */
    public void drawResultStars() {
        FloatRect box = levelManager.getPandaRect();
        float size = 0.6f * box.width;
        float x = box.getCenterX();
        float y = box.getCenterY();

        x -= size * 0.2f;
        y -= size * 0.2f;

        float starTimeN = 1;

        if (starBurstStart >= 0) {
            double now = EngineCore.instance.nowMillis();

            if (starBurstStart == 0 || now < starBurstStart) {
                starBurstStart = now;
            }
            starTimeN = (float) (now - starBurstStart) / 750;

            if (starTimeN > 1) {
                starBurstStart = -1;
            }
        }

        float starTimeI = EngineCore.clampFloat(0, starTimeN, 1);
        starTimeI = starTimeI * 4;

        boolean star1Grown = (starTimeI > 1);
        boolean star2Grown = (starTimeI > 2);
        boolean star3Grown = (starTimeI > 3);

        float size1 = size * EngineCore.clampFloat(0, starTimeI, 1);
        float size2 = size * EngineCore.clampFloat(0, starTimeI - 1, 1);
        float size3 = size * EngineCore.clampFloat(0, starTimeI - 2, 1);

        // One star uses the middle position, two stars use left and right at narrow spacing, and
        // three use all positions at wide spacing.
        if (solveStars == 1) {
            drawStarBurst(x, y, size1, 1, false, star1Grown);
        } else if (solveStars == 2) {
            drawStarBurst(x, y, size1, 0, false, star1Grown);
            drawStarBurst(x, y, size2, 2, false, star2Grown);
        } else if (solveStars == 3) {
            drawStarBurst(x, y, size1, 0, true, star1Grown);
            drawStarBurst(x, y, size2, 1, true, star2Grown);
            drawStarBurst(x, y, size3, 2, true, star3Grown);
        }
    }

    /**
     * Title box between the side margins, from the top down to playButton, inset by a quarter of
     * its height. It draws the title and returns the box for the info page layout.
     */
    public IntRect computeTitleRect() {
        IntRect rect = new IntRect(margin, 0, screenWidth - 2 * margin, playButton.getRect().y);
        rect.inset((int) (rect.height * 0.25f));
        EngineCore.instance.drawTextureFit(titleSkin, rect);
        return rect;
    }

    // star and collected score below a world preview
    public void drawWorldScore(IntRect rect, int world) {
        // The star is a quarter of the preview width, at its bottom left corner, with the world's
        // score to its right.
        float x = rect.x;
        float bottom = rect.bottom();
        float size = rect.width * 0.25f;
        float pad = 0.05f * size;
        float starX = x + pad;
        float starY = bottom - size - pad;
        drawStar(starX, starY, size, false);
        float step = 0.1f * size;
        int textWidth = (int) (rect.width * 0.75f - size);
        drawNumberBadge(scores.getCategoryScore(world), (int) (starX + size), (int) (starY + step * 1.2f), textWidth, (int) (size - 2 * step), 0);
    }

    /**
     * Draws the chooser: the four previews with their play buttons, cancel, tutorial and share
     * buttons, and each world's score.
     */
    public void drawWorldPreviews() {
        clearFrame();
        desertPreview.draw();
        woodPreview.draw();
        winterPreview.draw();
        seaPreview.draw();
        woodPlayButton.draw();
        desertPlayButton.draw();
        winterPlayButton.draw();
        seaPlayButton.draw();
        cancelLevelButton.draw();
        howToButton.draw();
        shareButton.draw();
        drawWorldScore(desertPreview.getRect(), 1);
        drawWorldScore(woodPreview.getRect(), 0);
        drawWorldScore(winterPreview.getRect(), 2);
        drawWorldScore(seaPreview.getRect(), 3);
    }

    @Override
    public void onConfigure() {
        EngineCore.instance.setLoadCounterMax(178);
        EngineCore.instance.showSplash("animations/panda_wiggle/1.webp");
        EngineCore.instance.setMultiTouch(true);
        EngineCore.instance.setSettingsName("ASPanda");
        EngineCore.instance.setOrientation(1);
        EngineCore.instance.setFullscreen(true);
        EngineCore.instance.setLayoutMode(0);
        EngineCore.instance.setAnalytics(new AppHandler());
        EngineCore.instance.allocateAtlas(8);
        // total memory in MB
        long memory = EngineCore.instance.getTotalMemory() / 1048576L;
        // Memory over 1 MB and under 1000 MB marks the device so that loadGame lowers the sample
        // size.
        if (memory > 1L && memory < 1000L) {
            sessionStarted = true;
        }
        EngineCore.instance.setPremium(false);
        EngineCore.instance.setAdUnits("", "ca-app-pub-0000000000000000/0000000000");
    }

    /**
     * Sets up like scheduleAction, but pendingAction -3 makes drawFrame exit the app at full
     * darkness.
     */
    public void scheduleSettings() {
        pendingAction = -3;
        transitionStart = EngineCore.instance.nowMillis();
        actionImmediate = false;
        actionDelayed = false;
        playFadeOut();
    }

    /**
     * Fades out, then drawFrame calls applyLevelSelection to load level at the darkest point.
     */
    public void scheduleLevelLoad(int level) {
        selectedLevel = level;
        pendingAction = -1;
        transitionStart = EngineCore.instance.nowMillis();
        actionImmediate = false;
        actionDelayed = false;
        playFadeOut();
    }

    /**
     * Same load, but through the interstitial route in drawFrame.
     */
    public void scheduleLevelLoadImmediate(int level) {
        scheduleLevelLoad(level);
        actionImmediate = true;
    }

    @Override
    public boolean isLandscape() {
        return true;
    }

    /**
     * Empty hook called at the end of loadGame.
     */
    public void onReady() {
    }

    /**
     * Empty hook called after the level, result and fail screens are drawn.
     */
    public void onFrameEnd() {
    }
}

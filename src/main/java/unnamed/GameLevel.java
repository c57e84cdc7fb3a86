/*
 * Holds one puzzle level and runs it from loading to the end of a run. loadAsync queues loadLevel,
 * which reads a world file into the LevelItem list and builds level-layer physics. handleInput
 * lets the player drag user items from the toolbar and pull the launcher, rebuilding user-layer
 * physics and resetting the shot as it goes. Each draw call runs updateCamera first, which lays
 * out, steps PhysicsEngine and moves the camera, then draws background, items, melon, panda and
 * intro effects. Positions are grid cells on items, world pixels of getCellSize() per cell offset
 * by one cell, and screen pixels through zoomFactor, a y flip and panX/panY.
 */
package unnamed;

import com.bririmex.panda.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Touch, Tuning and LevelItem below are inner classes, so each instance belongs to a GameLevel;
 * the shown code creates them only inside this class.
 */
public class GameLevel {
	public App app;
	
	/**
	 * Holds the solutions that computeSolution fills and playSolution replays; loadLevel clears it
	 * for every new level.
	 */
	public LevelBuilder levelBuilder = new LevelBuilder();
	public int width = 0;
	public int height = 0;
	/**
	 * Indexed by item type 0 to 33, like soundIds. Slots the constructor never assigns stay null;
	 * getItemTexture falls back to this array, and drawItemLayer skips a null texture.
	 */
	public Texture[] itemSprites = new Texture[34];
	public Texture[] boxSprites = new Texture[4];
	public Texture[] plankSprites = new Texture[2];
	public Texture[] spikeSprites = new Texture[3];
	public Texture[] pyramidMidSprites = new Texture[3];
	public Texture[] stoneBoxSprites = new Texture[4];
	public Texture[] iceBoxSprites = new Texture[4];
	public Texture[] presentSprites1 = new Texture[4];
	public Texture[] presentSprites2 = new Texture[2];
	public Texture[] presentSprites3 = new Texture[2];
	public Texture[] bucketSprites = new Texture[3];
	/**
	 * Points at one of the four layers created below; selectScene switches it by reference only.
	 */
	public Layer currentBackground = null;
	public Layer desertBackground = new DesertBackground();
	public Layer forestBackground = new BackgroundWood();
	public Layer snowBackground = new SnowScene();
	public Layer seaBackground = new SeaScene();
	public PalmTree launcher = new PalmTree();
	/**
	 * Set in updateCamera to half the melon's world x, so the rolling melon turns as it travels
	 * sideways.
	 */
	public float rollAngle = 0.0f;
	public Texture melon;
	public Texture melonHands;
	public Texture melonOpen;
	public Texture melonLight;
	public Texture[] melonPieces = new Texture[4];
	/**
	 * Engine time at which the losing burst began; 0 means no burst. draw stamps it, drawExplosion
	 * reads it and resetSimulation clears it.
	 */
	public double burstStart = 0.0;
	public SeededRandom random = new SeededRandom();
	/**
	 * Pump indices whose animation finished in drawItemLayer; stepSimulation switches their
	 * surfaces off and empties the list.
	 */
	public ArrayList<Integer> pendingIndices = new ArrayList<>();
	public Texture dropSprite;
	public Texture starSprite;
	public Texture[] pumpFrames = new Texture[9];
	public Texture[] balloonFrames = new Texture[7];
	public boolean isForest = false;
	public Texture[] springFrames = new Texture[10];
	public Texture[] spring2Frames = new Texture[8];
	/**
	 * Screen anchor of a launcher pull; x of -1 means no pull has started.
	 */
	public IntPoint pointerPos = new IntPoint(-1, -1);
	/**
	 * Grip offset from the dragged item's box corner, so the item does not jump to the finger.
	 */
	public Vector2 dragOffset = new Vector2(0.0f, 0.0f);
	/**
	 * Current pull in world units, capped at tuning.maxPull; a pull that scales to at least one
	 * pixel makes the trail visible.
	 */
	public PhysicsEngine.Vec2 pullVector = null;
	/**
	 * Launch point: the start item's world position plus 1.5 cells right and 3 cells up. Start
	 * item at grid (2, 0) with 256-pixel cells gives (768, 256) plus (384, 768) = (1152, 1024).
	 */
	public Vector2 startPos = new Vector2();
	public boolean touchActive = false;
	public Sprite handOpen;
	public Sprite handClose;

	public Sprite dustSprites[] = new Sprite[9];
	public float timeOffset = 0.0f;
	/**
	 * Melon position in view space (scaled and y-flipped, no pan); panX/panY added to it give the
	 * screen point used for the melon, launcher stem and hands.
	 */
	public PhysicsEngine.Vec2 viewOffset = null;
	public boolean melonOnBalloon = false;
	/**
	 * Recomputed every stepSimulation from physics.finished() or win.
	 */
	public boolean finished = false;
	public boolean win = false;
	/**
	 * Latches once draw has started the end reaction, so eat or cry is set only once per finish.
	 */
	public boolean ended = false;
	/**
	 * Hides the melon in drawMelon; the intro sets and clears it, and drawExplosion sets it when
	 * the burst is over.
	 */
	public boolean melonHidden = false;
	/**
	 * Scaled clock captured once per frame in updateCamera; pump, spring, pop and balloon
	 * animations measure against it.
	 */
	public double now = 0.0;

	/**
	 * Ten trail samples at 100 ms steps; A is the level's own shot shown in the special world, B
	 * the player's shot. A null entry marks where the trail stops.
	 */
	public PhysicsEngine.Vec2[] ghostTrailA = new PhysicsEngine.Vec2[10];
	public PhysicsEngine.Vec2[] ghostTrailB = new PhysicsEngine.Vec2[10];

	/**
	 * Largest raw x and y read from the level, adjusted when loadLevel shifts or widens the level.
	 */
	public IntPoint gridSize = new IntPoint(0, 0);
	public Tuning tuning = new Tuning();
	public ArrayList<LevelItem> items;
	public int levelIndex = -1;
	public ArrayList<Touch> balloonPops = new ArrayList<>();
	public PhysicsEngine physics = new PhysicsEngine();
	/**
	 * Panda animation: 1 wiggle, 2 scratch, 3 eat, 4 cry, 5 melon at the mouth, -1 none.
	 */
	public int actionState = -1;
	public boolean keepPlaying = true;
	public double actionStart = -1.0;

	/**
	 * Screen rectangle of the toolbar panel, rewritten by drawToolbar every frame and hit-tested
	 * by handleInput.
	 */
	public FloatRect toolArea = new FloatRect();

	public int toolbarGrabWidth = 0;
	/**
	 * Locks the current touch to the toolbar or an item drag until all fingers lift; handlePinch
	 * ignores touches while it is set.
	 */
	public boolean dragLocked = false;
	public int levelCount;
	/**
	 * Unplaced count per user-item type. Keys are created in loadLevel only, so the key set and
	 * thus the toolbar slots stay fixed for the level.
	 */
	public HashMap<Integer, Integer> itemCounts;
	public HashMap<Integer, Integer> levelCounts = new HashMap<>();
	/**
	 * Screen rectangle of each type's toolbar slot, written by drawToolbar and tested by
	 * handleInput.
	 */
	public HashMap<Integer, FloatRect> itemBounds;
	public LevelItem startItem = null;
	public int startPower = 0;
	public int startAngle = 0;
	/**
	 * Set while the player's pull is within 5 degrees and 5 power points of the level's own shot;
	 * the release then launches that exact shot.
	 */
	public boolean snapToStart = false;
	/**
	 * Screen box of the panda item, copied by drawItemLayer each frame and used by drawMelon and
	 * drawPanda.
	 */
	public FloatRect pandaBox = new FloatRect();
	public LevelItem groundItem = null;
	/**
	 * Scene index passed to selectScene; 0 also enables tree scaling in updateCamera.
	 */
	public int levelType;
	public boolean replaying = false;
	/**
	 * Multiplier for getTime; restart sets 0.1 for slow motion and 1 otherwise.
	 */
	public double timeScale = 1.0;

	public Texture[] scratchFrames = new Texture[12];
	public Texture[] wiggleFrames = new Texture[12];
	public Texture[] eatFrames = new Texture[7];
	public Texture[] cryFrames = new Texture[4];
	public double idleTimer = 0.0;
	public double rankTime = 0.0;
	/**
	 * After initNoiseTable, table k holds values 0 to k+1; getVariant reads table count-2.
	 */
	public int[][][] noiseTable = new int[5][20][20];
	public Curve pullHandAnim = new Curve();
	public Curve dragHandAnim = new Curve();
	public Curve panelHandAnim = new Curve();
	/**
	 * Screen translation applied after zoom and the y flip.
	 */
	public float panX;
	public float panY;
	public boolean zooming;
	public float savedPanX;
	public float savedPanY;
	public float savedZoom;
	/**
	 * Pointer id to last screen position, maintained by handlePinch.
	 */
	public Map<Integer, IntPoint> touchPoints = new HashMap<>();
	/**
	 * pinching means a zoom/pan gesture is running; pinchEnded turns a single remaining finger
	 * into a one-finger pan.
	 */
	public boolean pinching = false;
	public boolean pinchEnded = false;
	/**
	 * World point under the pinch centre when the pinch began; updatePinchPan keeps it under the
	 * fingers.
	 */
	public Vector2 touchPos = new Vector2();
	public Vector2 prevTouchPos = new Vector2();
	/**
	 * Finger distance of the previous frame, the base for the zoom ratio.
	 */
	public double pinchDist = 0.0;
	/**
	 * End-of-run close-up target, set once when the rank timer starts.
	 */
	public float targetZoom;
	public float targetPanX;
	public float targetPanY;
	/**
	 * Start and end of the intro zoom and pan, planned in startIntro and interpolated in
	 * updateIntro.
	 */
	public float introStartZoom;
	public float introEndZoom;
	public float introStartPanX;
	public float introStartPanY;
	public float introEndPanX;
	public float introEndPanY;
	/**
	 * Temporary vector shared by projection helpers; any call may overwrite it, so values must be
	 * read out before the next such call.
	 */
	public Vector2 scratch = new Vector2();
	/**
	 * zoomFactor is the live zoom; fitZoom shows the whole content; maxZoom is the closest zoom,
	 * set in updateLayout.
	 */
	public float zoomFactor = 1.0f;
	public float fitZoom = 1.0f;
	public float maxZoom = 1.0f;
	/**
	 * World coordinates of the content's right and top extremes, used by clampCamera.
	 */
	public float contentMaxX = 0.0f;
	public float contentMaxY = 0.0f;
	/**
	 * Content extent in pixels; 1 means not measured yet, which makes updateLayout measure it.
	 */
	public float contentWidth = 1.0f;
	public float contentHeight = 1.0f;
	/**
	 * -1 restarts the run clock: updateCamera then sets it to the current getTime and zeroes
	 * simTime, and stepSimulation does nothing while it is negative.
	 */
	public double lastFrameTime = -1.0;
	public boolean paused = false;
	public boolean frozen = false;
	/**
	 * needsRebuild makes the next updateCamera call updateLayout; needsFit additionally resets to
	 * the fit view and starts the intro.
	 */
	public boolean needsRebuild = true;
	public boolean needsFit = true;
	public boolean editMode = true;
	public boolean dragging = false;
	/**
	 * simTime is scaled milliseconds since lastFrameTime, forced to 0 in edit mode; prevSimTime is
	 * the previous frame's value, and the two bound the window in which replayed taps fire.
	 */
	public double prevSimTime = 0.0;
	public double simTime = 0.0;
	public Curve introCurve = new Curve();
	public float introValue = 0.0f;
	public float introZoomProgress = 0.0f;
	public float introPhase = 0.0f;
	public boolean introPlaying = false;
	public float introFade = 0.0f;
	public boolean introSkipped = false;
	/**
	 * 0 to 1 during intro phase 1; drawItemLayer turns it into the highest grid row allowed to
	 * appear.
	 */
	public float revealProgress = 0.0f;
	/**
	 * Result of the last moveItem check; lastValidPos is the last position that passed it.
	 */
	public boolean placementValid = true;
	public Vector2 lastValidPos = new Vector2();
	/**
	 * Positions in items, not ids; they stay valid because items are only sorted and appended
	 * during loadLevel and merely flagged afterwards.
	 */
	public int draggedItem = -1;
	public int hoverItem = -1;
	public int targetIndex = -1;
	/**
	 * One-shot request that makes the next loadLevel skip over the level's bytes instead of
	 * loading it.
	 */
	public boolean skipNext = false;

	/**
	 * Grid position of the first user item in the special world; the tutorial drag hand and the
	 * faint target copy use it.
	 */
	public float ghostX;
	public float ghostY;
	/**
	 * Sound handle per item type, -1 where none is loaded.
	 */
	public int[] soundIds = new int[34];
	public int sndBalloon = -1;
	public int sndPump = -1;
	public int sndRoll = -1;
	public boolean rolling = false;
	public int sndLoop = -1;
	public int sndSad = -1;
	public int sndEat = -1;
	public int sndPopup = -1;
	public int sndStart = -1;
	/**
	 * Wall-clock time of the last popup sound, for the 50 ms limit.
	 */
	public long lastPopupTime = -1L;
	public Sprite editorEdge;
	public Sprite editorEdgeCorner;
	public Texture pandaMask;
	public Sprite buttonActive;
	
	public GameLevel(App app) {
		// Fills the variant tables that getItemTexture reads through getVariant.
		initNoiseTable();
		this.app = app;
		// pullVector and viewOffset are created once here and then changed in place by input,
		// camera and drawing code.
		pullVector = PhysicsEngine.makePoint(0.0f, 0.0f);
		launcher.loadResources();
		viewOffset = PhysicsEngine.makePoint(0.0f, 0.0f);
		forestBackground.load();
		forestBackground.init();
		// Each background is loaded, initialised and set to variant 0 up front, so selectScene
		// only swaps references later; desert is the starting scene.
		forestBackground.setVariant(0);
		desertBackground.load();
		desertBackground.init();
		desertBackground.setVariant(0);
		snowBackground.load();
		snowBackground.init();
		snowBackground.setVariant(0);
		seaBackground.load();
		seaBackground.init();
		seaBackground.setVariant(0);
		currentBackground = desertBackground;
		// The edge and corner images frame the toolbar panel in drawToolbar.
		editorEdge = EngineCore.instance.findImage("editor_edge");
		editorEdgeCorner = EngineCore.instance.findImage("editor_edge_corner");
		editorEdge.setEdgeInset(3);
		editorEdgeCorner.setEdgeInset(3);
		for (int i = 0; i < 9; i++) {
			int frame = i + 1;
			// frames 5 and 6 reuse the image of frame 4
			int file = frame != 5 && frame != 6 ? frame : 4;
			pumpFrames[i] = new Texture("animations/pump/" + EngineCore.intText(file) + ".webp");
		}
		// Frame i of each sequence comes from file i+1; these array lengths are what the clampInt
		// frame calculations in drawItems, drawItemLayer and drawPandaAt use as their range.
		for (int i = 0; i < 7; i++) {
			balloonFrames[i] = new Texture("animations/ballon/" + EngineCore.intText(i + 1) + ".webp");
		}
		for (int i = 0; i < 10; i++) {
			springFrames[i] = new Texture("animations/spring/" + EngineCore.intText(i + 1) + ".webp");
		}
		for (int i = 0; i < 8; i++) {
			spring2Frames[i] = new Texture("animations/spring2/" + EngineCore.intText(i + 1) + ".webp");
		}
		for (int i = 0; i < 12; i++) {
			scratchFrames[i] = new Texture("animations/panda_scratch/" + EngineCore.intText(i + 1) + ".webp");
		}
		for (int i = 0; i < 12; i++) {
			wiggleFrames[i] = new Texture("animations/panda_wiggle/" + EngineCore.intText(i + 1) + ".webp");
		}
		for (int i = 0; i < 4; i++) {
			cryFrames[i] = new Texture("animations/panda_cry/" + EngineCore.intText(i + 1) + ".webp");
		}
		pandaMask = new Texture("panda_mask.webp");
		// Only three eating images exist; the seven slots play them as 1, 2, 3, 2, 1, 3, 2 across
		// one second in drawPandaAt.
		eatFrames[0] = new Texture("animations/panda_eat/1.webp");
		eatFrames[1] = new Texture("animations/panda_eat/2.webp");
		eatFrames[2] = new Texture("animations/panda_eat/3.webp");
		eatFrames[3] = eatFrames[1];
		eatFrames[4] = eatFrames[0];
		eatFrames[5] = eatFrames[2];
		eatFrames[6] = eatFrames[1];
		// Variant arrays for the present types; getItemTexture picks among them by grid position.
		presentSprites1[0] = new Texture("items/present1_1.webp");
		presentSprites1[1] = new Texture("items/present1_2.webp");
		presentSprites1[2] = new Texture("items/present1_3.webp");
		presentSprites1[3] = new Texture("items/present1_4.webp");
		presentSprites2[0] = new Texture("items/present2_1.webp");
		presentSprites2[1] = new Texture("items/present2_2.webp");
		presentSprites3[0] = new Texture("items/present3_1.webp");
		presentSprites3[1] = new Texture("items/present3_2.webp");
		iceBoxSprites[0] = new Texture("items/ice_box1.webp");
		iceBoxSprites[1] = new Texture("items/ice_box2.webp");
		iceBoxSprites[2] = new Texture("items/ice_box3.webp");
		iceBoxSprites[3] = new Texture("items/ice_box4.webp");
		// itemSprites holds the default looks. Variant types are overridden in getItemTexture, and
		// type 1 is drawn by launcher.
		itemSprites[9] = balloonFrames[0];
		itemSprites[6] = new Texture("items/booster.webp");
		itemSprites[8] = new Texture("items/bouncer.webp");
		itemSprites[14] = scratchFrames[0];
		itemSprites[10] = pumpFrames[0];
		itemSprites[1] = null;
		itemSprites[7] = springFrames[0];
		itemSprites[16] = new Texture("items/pyramid_left_1.webp");
		itemSprites[17] = new Texture("items/pyramid_right_1.webp");
		itemSprites[19] = new Texture("items/pyramid_top.webp");
		itemSprites[20] = new Texture("items/candy.webp");
		itemSprites[22] = new Texture("items/pole.webp");
		itemSprites[23] = presentSprites1[0];
		itemSprites[24] = presentSprites2[0];
		itemSprites[25] = presentSprites3[0];
		boxSprites[0] = new Texture("items/box1.webp");
		boxSprites[1] = new Texture("items/box2.webp");
		boxSprites[2] = new Texture("items/box3.webp");
		boxSprites[3] = new Texture("items/box4.webp");
		plankSprites[0] = new Texture("items/plank1.webp");
		plankSprites[1] = new Texture("items/plank2.webp");
		spikeSprites[0] = new Texture("items/spike1.webp");
		spikeSprites[1] = new Texture("items/spike2.webp");
		spikeSprites[2] = new Texture("items/spike3.webp");
		pyramidMidSprites[0] = new Texture("items/pyramid_mid_1.webp");
		pyramidMidSprites[1] = new Texture("items/pyramid_mid_2.webp");
		pyramidMidSprites[2] = new Texture("items/pyramid_mid_3.webp");
		stoneBoxSprites[0] = new Texture("items/stone_box1.webp");
		stoneBoxSprites[1] = new Texture("items/stone_box2.webp");
		stoneBoxSprites[2] = new Texture("items/stone_box3.webp");
		stoneBoxSprites[3] = new Texture("items/stone_box4.webp");
		melon = new Texture("animations/melon/melon.webp");
		melonHands = new Texture("animations/melon/hands.webp");
		melonOpen = new Texture("animations/melon/melon_open.webp");
		melonLight = new Texture("animations/melon/melon_light.webp");
		melonPieces[0] = new Texture("animations/melon/melon_piece_1.webp");
		melonPieces[1] = new Texture("animations/melon/melon_piece_2.webp");
		melonPieces[2] = new Texture("animations/melon/melon_piece_3.webp");
		melonPieces[3] = new Texture("animations/melon/melon_piece_4.webp");
		buttonActive = EngineCore.instance.findImage("button_active");
		dropSprite = new Texture("animations/panda_cry/drop.webp");
		starSprite = new Texture("particel_star.webp");
		bucketSprites[0] = new Texture("items/bucket_blue.webp");
		bucketSprites[1] = new Texture("items/bucket_green.webp");
		bucketSprites[2] = new Texture("items/bucket_red.webp");
		itemSprites[26] = new Texture("items/umbrella.webp");
		itemSprites[27] = new Texture("items/shovel.webp");
		itemSprites[28] = bucketSprites[0];
		itemSprites[29] = new Texture("items/sandcastle_1.webp");
		itemSprites[30] = new Texture("items/sandcastle_2.webp");
		itemSprites[31] = new Texture("items/sandcastle_3.webp");
		itemSprites[32] = new Texture("items/sandcastle_4.webp");
		itemSprites[33] = new Texture("items/ball.webp");
		// dust1 to dust9 are the nine frames drawDust steps through as its cloud grows.
		for (int i = 0; i < 9; i++) {
			dustSprites[i] = EngineCore.instance.findImage("dust" + EngineCore.intText(i + 1));
		}
		// Fills soundIds and the named sound handles that the play methods pass to the engine.
		loadSounds();
		handOpen = EngineCore.instance.findImage("hand_open");
		handClose = EngineCore.instance.findImage("hand_close");
		// draw and drawToolbar show the closed hand when getPhase returns 1 and the open hand
		// otherwise, and stop drawing the pull hand from phase 3.
		pullHandAnim.addKey(0, 0.0f, 0);
		pullHandAnim.addKey(500, 0.0f, 1);
		pullHandAnim.addKey(500, 0.0f, 1);
		pullHandAnim.addKey(1000, 1.0f, 2);
		pullHandAnim.addKey(500, 1.0f, 3);
		pullHandAnim.addKey(500, 1.0f, 3);
		dragHandAnim.addKey(0, 0.0f, 0);
		dragHandAnim.addKey(500, 0.0f, 1);
		dragHandAnim.addKey(500, 0.0f, 1);
		dragHandAnim.addKey(1000, 1.0f, 2);
		dragHandAnim.addKey(500, 1.0f, 3);
		dragHandAnim.addKey(500, 1.0f, 3);
		panelHandAnim.addKey(0, 0.0f, 0);
		panelHandAnim.addKey(500, 0.0f, 1);
		panelHandAnim.addKey(1000, 0.0f, 0);
		introCurve.addKey(0, 0.0f, 0);
		introCurve.addKey(750, 1.0f, 0);
		introCurve.addKey(1, 0.0f, 1);
		introCurve.addKey(1500, 1.0f, 1);
		introCurve.addKey(250, 1.0f, 1);
		introCurve.addKey(1, 0.0f, 2);
		introCurve.addKey(750, 1.0f, 2);
		introCurve.addKey(1, 0.0f, 3);
		introCurve.addKey(500, 1.0f, 3);
		// Each call queues a count-only load (level -1) that stores how many levels the world file
		// holds in levelCounts; the worlds are the how-to file (-4) and the four scene files (0 to
		// 3) mapped in loadLevel.
		preloadWorld(-4);
		preloadWorld(0);
		preloadWorld(1);
		preloadWorld(2);
		preloadWorld(3);
	}

	/**
	 * Types with several looks pick one by level index and grid position. Others use the
	 * itemSprites entry, which is null for type 1 (drawn by launcher) and for slots never
	 * filled.
	 */
	public Texture getItemTexture(int type, int x, int y) {
		// Example with levelIndex 2 and a type-2 box at grid (3, 1): getVariant(2, 4, 3, 1) uses
		// row |5 × 7916| % 20 = 0 and column |3 × 7319| % 20 = 17, so the box gets
		// boxSprites[noiseTable[2][0][17]]. The same level and position give the same look on
		// every frame, and each count passed matches its array's length.
		switch (type) {
			case 2:
				return boxSprites[getVariant(levelIndex, 4, x, y)];
			case 4:
				return plankSprites[getVariant(levelIndex, 2, x, y)];
			case 7:
				// Forest spring frames are used only when loadLevel set isForest, that is for the
				// how-to and forest files.
				if (isForest) {
					return springFrames[0];
				}
				return spring2Frames[0];
			case 11:
				return spikeSprites[getVariant(levelIndex, 3, x, y)];
			case 15:
				return stoneBoxSprites[getVariant(levelIndex, 4, x, y)];
			case 18:
				return pyramidMidSprites[getVariant(levelIndex, 3, x, y)];
			case 21:
				return iceBoxSprites[getVariant(levelIndex, 4, x, y)];
			case 23:
				return presentSprites1[getVariant(levelIndex, 4, x, y)];
			case 24:
				return presentSprites2[getVariant(levelIndex, 2, x, y)];
			case 25:
				return presentSprites3[getVariant(levelIndex, 2, x, y)];
			case 28:
				return bucketSprites[getVariant(levelIndex, 3, x, y)];
			default:
				return itemSprites[type];
		}
	}

	// snaps the item to the half-cell grid and reports whether the spot is free
	public boolean snapItemTo(LevelItem item, float x, float y) {
		// Negative coordinates are rejected before the item is touched, so it keeps its position
		// and placementValid keeps its old value.
		if (x < 0.0f) {
			return false;
		}
		if (y < 0.0f) {
			return false;
		}
		item.x = x;
		item.y = y;
		// Rounds to the nearest half cell: 3.3 leaves a rest of about 0.3, above 0.25, giving 3.5;
		// 3.2 gives 3.0.
		float restX = x % 0.5f;
		item.x = x - restX;
		if (restX > 0.25f) {
			item.x += 0.5f;
		}
		float restY = y % 0.5f;
		item.y = y - restY;
		if (restY > 0.25f) {
			item.y += 0.5f;
		}
		// moveItem runs the screen and overlap checks and sets placementValid, which becomes the
		// result.
		moveItem(item, item.x, item.y);
		return placementValid;
	}

	/**
	 * World coordinates are one cell larger than grid × cell on both axes: grid (2, 0) maps to
	 * (768, 256). Physics shapes and startPos use this offset, and worldToScreen adds the same
	 * cell when projecting getItemRect's grid × cell boxes, so both land on the same screen spot.
	 */
	public Vector2 getItemPosition(LevelItem item) {
		float gridX = item.x + 1.0f;
		float gridY = item.y + 1.0f;
		float x = gridX * getCellSize();
		float y = gridY * getCellSize();
		return new Vector2(x, y);
	}

	// searches outward from the current spot for the nearest free position
	public void findFreePosition(LevelItem item) {
		float x = item.x;
		float y = item.y;
		if (snapItemTo(item, x, y)) {
			return;
		}
		// Rings grow by half a cell for 24 steps, up to 12 cells out; each ring tries left, right,
		// below, above, then the four diagonals, and the first free spot wins. When none is free,
		// the item stays where the last call that passed the non-negative check put it, with
		// placementValid false.
		for (int i = 1; i < 25; i++) {
			float distance = i * 0.5f;
			float left = x - distance;
			if (snapItemTo(item, left, y)) {
				return;
			}
			float right = x + distance;
			if (snapItemTo(item, right, y)) {
				return;
			}
			float below = y - distance;
			if (snapItemTo(item, x, below)) {
				return;
			}
			float above = distance + y;
			if (snapItemTo(item, x, above)) {
				return;
			}
			if (snapItemTo(item, left, below)) {
				return;
			}
			if (snapItemTo(item, left, above)) {
				return;
			}
			if (snapItemTo(item, right, below)) {
				return;
			}
			if (snapItemTo(item, right, above)) {
				return;
			}
		}
	}

	// screen rectangle of an item
	public FloatRect getItemRect(LevelItem item) {
		// Sizes below are world pixels (size and cell are both getCellSize(), 256); left and top
		// are grid × cell without the one-cell offset, which worldToScreen adds.
		int cellSize = getCellSize();
		float cell = cellSize;
		float left = item.x * cell;
		float top = item.y * cell;
		int size = getCellSize();
		FloatRect rect = new FloatRect(0.0f, 0.0f, 0.0f, 0.0f);
		switch (item.type) {
			// -2 is the spacer item loadLevel appends; it still gets a one-cell box so layout can
			// measure it.
			case -2:
			case 2:
			case 3:
			case 10:
			case 15:
			case 21:
			case 23:
			case 28:
				{
					float side = size;
					rect.set(left, top, side, side);
					break;
				}
			// Type -1 covers the whole content, contentWidth by contentHeight from the origin.
			case -1:
				rect.set(0.0f, 0.0f, contentWidth, contentHeight);
				break;
			// Ground is a strip one cell high and 100 cells long, one cell below the origin,
			// independent of the item's own position.
			case 0:
				rect.set(cell, -getCellSize(), getCellSize() * 100, getCellSize());
				break;
			case 1:
				rect.set(left, top, size * 3, size * 4);
				break;
			case 4:
			case 5:
				{
					float side = size;
					rect.set(left, top, side, side / 2.0f);
					break;
				}
			case 6:
				{
					float boosterTop = top + getCellSize() / 4.0f;
					float side = size;
					rect.set(left, boosterTop, side, side / 2.0f);
					break;
				}
			case 7:
				{
					// The spring box turns about a point half a cell below its top; dx is always
					// 0, so only the dy term moves the corner. Angle 90 gives sin 1 and cos 0, dy
					// 128, so left becomes left − 128 and top becomes top − 128. Angles of 0 or
					// less leave it unturned.
					int angle = item.angle;
					if (angle > 0) {
						float radians = EngineCore.degToRad(angle);
						float sin = EngineCore.sin(radians);
						float cos = EngineCore.cos(radians);
						float pivotY = top - size / 2.0f;
						float dx = left - left;
						float dy = top - pivotY;
						left = (int) (cos * dx - sin * dy + left);
						top = (int) (sin * dx + cos * dy + pivotY);
					}
					rect.set(left, top, size, size * 2);
					break;
				}
			case 8:
			case 11:
			case 12:
			case 13:
			case 24:
				{
					float side = size * 2;
					rect.set(left, top, side, side / 2.0f);
					break;
				}
			case 9:
				{
					float side = size;
					rect.set(left, top, side, 2.0f * side);
					break;
				}
			case 14:
				{
					float side = size * 2;
					rect.set(left, top, side, side);
					break;
				}
			case 16:
			case 17:
			case 18:
			case 19:
			case 22:
				rect.set(left, top, size * 2, size);
				break;
			case 20:
				rect.set(left, top, size, size * 3);
				break;
			case 25:
				{
					float side = size * 2;
					rect.set(left, top, side / 2.0f, side);
					break;
				}
			case 26:
				{
					float side = size * 4;
					rect.set(left, top, side, side);
					break;
				}
			case 27:
				rect.set(left, top, size * 2, size);
				break;
			case 29:
			case 32:
				{
					// The negative inset widens these boxes: at 256 the inset is −25, so the box
					// starts 25 further left and measures 562 by 306.
					int inset = -(int) (size * 0.1f);
					int inset2 = inset * 2;
					rect.set(left + inset, top, size * 2 - inset2, size - inset2);
					break;
				}
			case 30:
				{
					float side = size;
					// At 256 the inset is −51, giving a box of 358 by 539.
					int inset = -(int) (0.2f * side);
					int inset2 = inset * 2;
					rect.set(left + inset, top, size - inset2, (int) (side * 1.71f) - inset2);
					break;
				}
			case 31:
				{
					// At 256 the inset is −51 and the square side 358.
					int inset = -(int) (size * 0.2f);
					float side = size - inset * 2;
					rect.set(left + inset, top, side, side);
					break;
				}
			case 33:
				{
					float side = size;
					rect.set(left, top + (int) (0.25f * side), side, side);
					break;
				}
			default:
				break;
		}
		// A negative inset of 0.5% of a cell grows the box slightly, and y moves up by the height
		// because world y grows upwards. After both corners pass through worldToScreen, which
		// flips y, the height is screenY minus the second corner's y; the result is in screen
		// pixels at the current zoom and pan.
		rect.inset(-cellSize * 0.005f);
		rect.y += rect.height;
		float minY = rect.getMinY();
		float minX = rect.getMinX();
		float maxY = rect.getMaxY();
		float maxX = rect.getMaxX();
		scratch.x = minX;
		scratch.y = minY;
		worldToScreen(scratch);
		float screenX = scratch.x;
		float screenY = scratch.y;
		scratch.x = maxX;
		scratch.y = maxY;
		worldToScreen(scratch);
		rect.set(screenX, screenY, scratch.x - screenX, screenY - scratch.y);
		return rect;
	}

	public void computeSolution(boolean exhaustive, boolean precomputed) {
		ArrayList<LevelItem> items = this.items;
		// No items or no start item leaves levelBuilder and the view unchanged.
		if (items == null) {
			return;
		}
		if (items.size() == 0) {
			return;
		}
		LevelItem start = startItem;
		if (start == null) {
			return;
		}
		Vector2 pos = getItemPosition(start);
		startPos.x = pos.x + getCellSize() * 1.5f;
		startPos.y = pos.y + getCellSize() * 3;
		int x = (int) startPos.x;
		int y = (int) startPos.y;
		// precomputed loads solutions with compute, otherwise solve runs with the exhaustive flag.
		// A plain solve then plays the solution matching the level's own start angle and power;
		// both other modes show solution 0.
		if (precomputed) {
			levelBuilder.compute(this, x, y, startAngle, startPower);
		} else {
			levelBuilder.solve(this, x, y, exhaustive, startAngle, startPower);
		}
		if (!exhaustive && !precomputed) {
			playSolutionFor(startAngle, startPower);
		} else {
			showSolution(0);
		}
	}

	// prepares the zoom from the whole level towards the start item
	public void startIntro() {
		float fit = fitZoom;
		introStartZoom = fit;
		// The intro ends halfway between fit and maximum zoom: fitZoom 0.5 and maxZoom 1.5 give
		// 1.0.
		introEndZoom = fit + (maxZoom - fit) / 2.0f;
		introStartPanX = panX;
		introStartPanY = panY;
		// The end zoom is applied before getItemRect, which projects with it; after centring and
		// clamping, the end pan is recorded and the start values restored for updateIntro to
		// interpolate between.
		zoomFactor = introEndZoom;
		LevelItem start = startItem;
		if (start != null) {
			FloatRect rect = getItemRect(start);
			viewOffset.x = rect.x + rect.width / 2.0f;
			viewOffset.y = rect.y + rect.height / 2.0f;
		} else {
			viewOffset.x = 0.0f;
			viewOffset.y = 0.0f;
		}
		// With pan at 0, as updateLayout leaves it before calling this, the start item's centre
		// lands in the middle of the screen.
		panX = -viewOffset.x + width / 2.0f;
		panY = -viewOffset.y + height / 2.0f;
		clampCamera(true, false);
		introEndPanX = panX;
		introEndPanY = panY;
		panX = introStartPanX;
		panY = introStartPanY;
		zoomFactor = introStartZoom;
		// A skipped intro jumps straight to the end view. Otherwise melonHidden is set, which keeps
		// drawMelon from drawing the melon while the intro runs.
		if (introSkipped) {
			introCurve.stop();
			introPlaying = false;
			panX = introEndPanX;
			panY = introEndPanY;
			zoomFactor = introEndZoom;
		} else {
			introCurve.start();
			introFade = 1.0f;
			introPlaying = true;
			melonHidden = true;
		}
	}

	public float clampedLerp(float from, float to, float amount) {
		// The amount is clamped first, so 1.3 from 0 to 100 gives 100 and −0.2 gives 0; camera and
		// intro interpolation stop exactly at their targets.
		return from + EngineCore.clampFloat(0.0f, amount, 1.0f) * (to - from);
	}

	public void setAction(int action, boolean loop) {
		// Once drawMelon has put the panda into state 5, only the eating action 3 can replace it.
		// actionStart is the base for drawPandaAt's one-second animation, and loop decides whether
		// it repeats or clears.
		if (actionState == 5 && action != 3) {
			return;
		}
		actionStart = EngineCore.instance.nowMillis();
		actionState = action;
		keepPlaying = loop;
	}

	public int getLevelCount(int world) {
		// Returns 0 until the queued preload for that world has stored its count.
		if (levelCounts.containsKey(world)) {
			return levelCounts.get(world).intValue();
		}
		return 0;
	}

	public void playIdleAction() {
		// A random one-shot of wiggle (1) or scratch (2); draw calls this every five seconds while
		// the run is not finished.
		if (EngineCore.randomInt(2) == 0) {
			setAction(1, false);
		} else {
			setAction(2, false);
		}
	}

	public void applyTheme() {
		selectScene(levelType);
		// Desert levels (levelType 1) use levelIndex + 5, so desert level 0 gets background
		// variant 5; other types use levelIndex directly.
		int offset = levelType == 1 ? 5 : 0;
		currentBackground.setVariant(levelIndex + offset);
	}

	public void beginPinch(float x, float y) {
		// Stores the world point under the pinch centre; updatePinchPan later shifts the pan so
		// this point follows the fingers.
		pinching = true;
		touchPos.x = x;
		touchPos.y = y;
		screenToWorld(touchPos);
	}

	public void applyWorldTheme(int world) {
		// World -1 changes nothing; other worlds get their scene and a fixed background variant,
		// with unlisted worlds taking the default variant.
		if (world == -1) {
			return;
		}
		selectScene(world);
		switch (world) {
			case -5:
				currentBackground.setVariant(1989);
				break;
			case -3:
				currentBackground.setVariant(2105);
				break;
			case 1:
				currentBackground.setVariant(3);
				break;
			case 2:
				currentBackground.setVariant(1620);
				break;
			case 3:
				currentBackground.setVariant(1896);
				break;
			default:
				currentBackground.setVariant(1988);
				break;
		}
	}

	public void clearAction() {
		actionState = -1;
	}

	// loads on the GL thread; a negative level only reads the level count of the world
	public boolean loadAsync(final int world, final int level) {
		// The load runs later on the view's event queue, so this returns false at once; results
		// arrive through app.onLevelLoaded or, for count-only loads, through levelCounts.
		// loadLevel rewrites items and the other level fields from that queue.
		EngineCore.instance.getAdView().queueEvent(new Runnable() {
			@Override
			public void run() {
				long start = EngineCore.instance.nowMillisLong();
				boolean loaded = GameLevel.this.loadLevel(world, level);
				// Negative level means a count-only preload: its count is stored per world, and
				// world -2 with exactly one level notifies the app.
				if (level < 0) {
					GameLevel.this.levelCounts.put(world, GameLevel.this.levelCount);
					if (world == -2) {
						if (GameLevel.this.levelCount == 1) {
							GameLevel.this.app.onSingleLevelLoaded();
						}
					}
				} else {
					GameLevel.this.app.onLevelLoaded(loaded);
				}
				EngineCore.logDebug("Game", "loading time: " + (EngineCore.instance.nowMillisLong() - start) + " ms ");
			}
		});
		return false;
	}

	public void stopSounds() {
		// Stops every per-type sound and six named handles; sndPopup and sndStart are not stopped
		// here.
		for (int i = 0; i < 34; i++) {
			EngineCore.instance.stopSound(soundIds[i]);
		}
		EngineCore.instance.stopSound(sndBalloon);
		EngineCore.instance.stopSound(sndPump);
		EngineCore.instance.stopSound(sndRoll);
		EngineCore.instance.stopSound(sndLoop);
		EngineCore.instance.stopSound(sndSad);
		EngineCore.instance.stopSound(sndEat);
	}

	public void preloadWorld(int world) {
		loadAsync(world, -1);
	}

	public double getTime() {
		// Scaled engine time: at timeScale 0.1, one real second advances this clock by 100 ms,
		// slowing physics, taps and animations that read now.
		return EngineCore.instance.nowMillis() * timeScale;
	}

	public boolean loadLevel(int world, int level) {
		levelCount = 0;
		isForest = false;
		LevelReader reader;
		// Worlds -4 and 0 set isForest, which selects the forest spring frames; any other world
		// number has no file and fails.
		switch (world) {
			case -4:
				isForest = true;
				reader = new LevelReader(EngineCore.instance.readAssetBytes("levels/howto.dat"));
				break;
			case 0:
				isForest = true;
				reader = new LevelReader(EngineCore.instance.readAssetBytes("levels/forest.dat"));
				break;
			case 1:
				reader = new LevelReader(EngineCore.instance.readAssetBytes("levels/desert.dat"));
				break;
			case 2:
				reader = new LevelReader(EngineCore.instance.readAssetBytes("levels/snow.dat"));
				break;
			case 3:
				reader = new LevelReader(EngineCore.instance.readAssetBytes("levels/sea.dat"));
				break;
			default:
				reader = null;
				break;
		}
		if (reader == null) {
			return false;
		}
		if (reader.size() == 0) {
			return false;
		}
		// File layout: int version, int settings length and the settings string, int level count,
		// then one int byte offset per level; each level's data starts at its offset.
		int version = reader.readInt();
		int settingsLength = reader.readInt();
		if (reader.readString().length() != settingsLength) {
			EngineCore.logWarning("Game", "Setting size mismatch");
		}
		// Here levelCount holds the number of levels in the file, not items. loadAsync stores it
		// per world for getLevelCount.
		levelCount = reader.readInt();
		ArrayList<Integer> offsets = new ArrayList<>();
		for (int i = 0; i < levelCount; i++) {
			offsets.add(Integer.valueOf(reader.readInt()));
		}
		// A negative level stops after the offset table. Only levelCount and isForest have changed
		// by then, and the loaded items stay untouched.
		if (level < 0) {
			return false;
		}
		if (offsets.size() <= level) {
			return false;
		}
		levelIndex = level;
		int offset = offsets.get(level);
		reader.seek(offset);
		// skipNext clears itself, skips this level's bytes up to the next offset or to the end for
		// the last level, and returns true without touching items or layout.
		if (skipNext) {
			skipNext = false;
			int remaining = reader.size() - offset;
			reader.skip(levelIndex + 1 < offsets.size() ? offsets.get(levelIndex + 1).intValue() - offset : remaining);
			return true;
		}
		// From here the previous level is dropped: fresh collections, no start or ground item, no
		// solutions, and a 1 × 1 content size that makes updateLayout remeasure.
		items = new ArrayList<>();
		itemCounts = new HashMap<>();
		itemBounds = new HashMap<>();
		startItem = null;
		groundItem = null;
		hoverItem = -1;
		levelBuilder.clear();
		gridSize.x = 0;
		gridSize.y = 0;
		contentWidth = 1.0f;
		contentHeight = 1.0f;
		startPower = 0;
		startAngle = 0;
		// From version 3 a level type byte is stored, but it survives only for world -2; other
		// worlds use their own number as the type, and the how-to world is forced to 0.
		if (version > 2) {
			levelType = reader.readByte();
			if (world != -2) {
				levelType = world;
			}
		} else {
			levelType = 0;
		}
		if (world == -4) {
			levelType = 0;
		}
		// Item record: bytes x, y, angle in 5-degree units (9 means 45°) and type, a flags byte
		// from version 4, a power byte only for the start item, then a count byte and count × 4
		// bytes that are skipped.
		int count = reader.readInt();
		int minX = 1000;
		for (int i = 0; i < count; i++) {
			byte x = reader.readByte();
			byte y = reader.readByte();
			int angle = reader.readByte() * 5;
			int type = normalizeType(reader.readByte());
			boolean userItem;
			boolean optional;
			if (version > 3) {
				// Flag 1 makes a user item, flag 2 an optional user item, any other value neither.
				byte flags = reader.readByte();
				userItem = flags == 1;
				if (flags == 2) {
					userItem = true;
					optional = true;
				} else {
					optional = false;
				}
			} else {
				userItem = false;
				optional = false;
			}
			// The ground strip does not count towards minX, since its box ignores its own x.
			if (type != 0) {
				minX = EngineCore.minInt(minX, x);
			}
			gridSize.x = EngineCore.maxInt(gridSize.x, x);
			gridSize.y = EngineCore.maxInt(gridSize.y, y);
			LevelItem item = new LevelItem(x, y, angle, type, userItem, optional);
			item.inFront = drawsInFront(item.type);
			items.add(item);
			// Each user-item type gets a counter and a slot rectangle the first time it appears;
			// these keys are the toolbar slots.
			if (userItem) {
				if (itemCounts.containsKey(item.type)) {
					itemCounts.put(item.type, itemCounts.get(item.type).intValue() + 1);
				} else {
					itemCounts.put(item.type, 1);
					itemBounds.put(item.type, new FloatRect());
				}
			}
			// The start item consumes its power byte here; startAngle and startPower are the
			// level's own shot, used by snapToStart and playSolutionFor.
			if (type == 1) {
				startPower = reader.readByte();
				startAngle = item.angle;
				startItem = item;
			} else if (type != 14 && type == 0) {
				groundItem = item;
			}
			reader.skip(reader.readByte() * 4);
		}
		try {
			// Order: type 14 goes last, user items after level items, higher rows before lower
			// ones, types 30 and 31 after the rest of their row, then left to right. Physics ids,
			// drag indices and pump taps are positions in this sorted list, so it must keep this
			// order once buildPhysics has run.
			Collections.sort(items, new Comparator<LevelItem>() {
				@Override
				public int compare(LevelItem first, LevelItem second) {
					if (first.type == 14) {
						return 1;
					}
					if (second.type == 14) {
						return -1;
					}
					boolean firstUser = first.userItem;
					boolean secondUser = second.userItem;
					if (firstUser != secondUser) {
						if (firstUser) {
							return 1;
						}
						if (secondUser) {
							return -1;
						}
					}
					float firstY = first.y;
					float secondY = second.y;
					if ((int) firstY != (int) secondY) {
						if ((int) firstY > (int) secondY) {
							return -1;
						}
						return 1;
					}
					if (first.sortOrder() < second.sortOrder()) {
						return -1;
					}
					if (first.sortOrder() > second.sortOrder()) {
						return 1;
					}
					float firstX = first.x;
					float secondX = second.x;
					if (firstX > secondX) {
						return 1;
					}
					if (firstX < secondX) {
						return -1;
					}
					return 0;
				}
			});
		} catch (Exception e) {
			EngineCore.report(e);
		}
		// Shifts everything so the leftmost non-ground item sits at x 0: minX 3 moves all items 3
		// cells left and lowers gridSize.x by 3.
		if (minX > 0) {
			EngineCore.logDebug("Game", "remove left space");
			shiftItems(-minX);
			gridSize.x -= minX;
		}
		LevelItem start = startItem;
		// A start item closer than 2 cells to the left edge pushes the whole level 2 cells right.
		if (start != null && start.x < 2) {
			EngineCore.logDebug("Game", "move start a little bit away from display border");
			shiftItems(2);
			gridSize.x += 2;
		}
		// Levels narrower than a width derived from their height are widened: gridSize.y 5 gives
		// (int)(9 / 9 × 20) + 1 = 21, and results under 12 become 12. A 15-wide level is shifted 3
		// cells right to centre it, and a type -2 spacer at x 21 makes the measured extent reach
		// the new width.
		int minWidth = EngineCore.maxInt((int) ((gridSize.y + 4) / 9.0f * 20.0f) + 1, 12);
		int gridWidth = gridSize.x;
		if (gridWidth < minWidth) {
			shiftItems(EngineCore.maxInt(minWidth - gridWidth, 0) / 2);
			items.add(new LevelItem(minWidth, 0, 0, -2, false, false));
			EngineCore.logDebug("Game", "add dummy item");
			gridSize.x = minWidth;
		}
		// In the special world the first user item in sorted order defines ghostX and ghostY.
		if (app.isSpecialWorld()) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).userItem) {
					ghostX = items.get(i).x;
					ghostY = items.get(i).y;
					break;
				}
			}
		}
		// Only the level layer is built now; user items get bodies when placed, through
		// buildPhysics(true). The flags below make the next updateCamera lay out, fit and start
		// the intro.
		buildPhysics(false);
		lastFrameTime = -1.0;
		editMode = true;
		needsRebuild = true;
		needsFit = true;
		dragging = false;
		return true;
	}

	public void togglePause() {
		paused ^= true;
	}

	public int getVariant(int seed, int count, int x, int y) {
		// Counts 2 to 4 read tables 0 to 2; other counts give 0, a valid index for any array.
		// Neighbouring positions land on different rows: x + seed of 1 gives 7916 % 20 = 16, of 2
		// gives 15832 % 20 = 12.
		if (count > 1 && count < 5) {
			int row = EngineCore.absInt((x + seed) * 7916) % 20;
			int column = EngineCore.absInt((y + seed) * 7319) % 20;
			return noiseTable[count - 2][row][column];
		}
		return 0;
	}

	// rebuilds the physics bodies of either the level items or the placed user items
	public void buildPhysics(boolean userLayer) {
		// Only the chosen layer's lines are cleared and rebuilt, so rebuilding user items after a
		// drag keeps the level bodies. Thickness is the ball radius, 126 at 256 per cell.
		balloonPops.clear();
		physics.clearLines(userLayer);
		physics.setThickness(getBallRadius());
		for (int i = 0; i < items.size(); i++) {
			LevelItem item = items.get(i);
			boolean userItem = item.userItem;
			// Level items always get bodies, user items only while placed. Each body gets the
			// item's list index i as its id, the same index removeItem, triggerItem, playItemSound
			// and setSurfaceActive use.
			if (userLayer == userItem && (!userItem || item.placed)) {
				Vector2 pos = getItemPosition(item);
				float x = pos.x;
				float y = pos.y;
				int cellSize = getCellSize();
				float cell = cellSize;
				float half = cell / 2.0f;
				// centerX and centerY are the middle of the item's first cell; shapes two cells
				// wide are passed a point half a cell further right, the middle of their
				// footprint.
				float centerX = x + half;
				float centerY = y + half;
				float angle = item.angle;
				switch (item.type) {
					case 0:
						{
							// Ground is one line at a height of one cell, independent of the
							// item's own position.
							physics.addSimpleLine(cellSize * -100, getCellSize(), cellSize * 200, getCellSize(), 1, 0, i, item.userItem);
							break;
						}
					case 1:
						{
							// The rider starts at the same point as startPos: 1.5 cells right and
							// 3 cells up from the start item.
							float startX = x + getCellSize() * 1.5f;
							float startY = y + getCellSize() * 3;
							physics.initRider(startX, startY, item.angle, item.power, getTuning().maxPull, getTuning().launchSpeed);
							break;
						}
					case 2:
					case 3:
					case 15:
					case 21:
					case 23:
					case 28:
						physics.addRectShape(x, y, cell, cell, 2, angle, centerX, centerY, i, item.userItem);
						break;
					case 4:
					case 5:
						{
							float pivotY = y + cell / 4.0f;
							physics.addRectShape(x, y, cell, cellSize / 2, 2, angle, centerX, pivotY, i, item.userItem);
							break;
						}
					case 6:
						{
							// The booster body is 95% of a cell (243 at 256) wide and half that
							// tall, raised a quarter cell as in getItemRect.
							float boosterY = y + getCellSize() / 4;
							double scaled = cellSize;
							int boosterSize = (int) (scaled * 0.95);
							float boosterWidth = boosterSize;
							physics.addRectShape(x, boosterY, boosterWidth, boosterSize / 2, 7, angle, centerX, boosterY + boosterWidth / 4.0f, i, item.userItem);
							break;
						}
					case 7:
						{
							float inset = cell * 0.1f;
							float inset2 = inset * 2.0f;
							physics.addRectShape(x + inset, y + inset, cell - inset2, 0.7f * cell - inset2, 4, angle, centerX, centerY, i, item.userItem);
							break;
						}
					case 8:
						physics.addRectShape(x, y, cellSize * 2, cell - cell * 0.2f, 5, angle, centerX + half, centerY, i, item.userItem);
						break;
					case 9:
						physics.addRectShape(x, y, cell, cellSize * 2, 8, angle, centerX, centerY + half, i, item.userItem);
						break;
					case 10:
						{
							// A pump is a solid cell plus a zone registered through addBoostZone
							// at half-cell height, sized four cells by one.
							physics.addRectShape(x, y, cell, cell, 2, angle, centerX, centerY, i, item.userItem);
							float halfCell = cellSize / 2;
							float pumpY = y + halfCell;
							physics.addBoostZone(x + cell, pumpY, x + halfCell, pumpY, cellSize * 4, cell, angle, i, item.userItem);
							break;
						}
					case 11:
					case 12:
					case 13:
						{
							// Spike bodies are inset by 30% of a cell vertically and 15%
							// horizontally, so they are smaller than the drawn 2 × 1 image.
							float inset = 0.3f * cell;
							float pivotX = centerX + half;
							float halfInset = inset / 2.0f;
							physics.addRectShape(x + halfInset, y + inset, cellSize * 2 - halfInset * 2.0f, cell - inset * 2.0f, 6, angle, pivotX, centerY, i, item.userItem);
							break;
						}
					case 14:
						{
							float size = cellSize * 2;
							physics.addRectShape(x, y, size, size * 0.85f, 3, angle, centerX, centerY, i, item.userItem);
							PhysicsEngine.makePoint(centerX, centerY);
							break;
						}
					case 16:
						physics.addTriangleShape(x, y, cellSize * 2, cell, 2, angle, centerX + half, centerY, i, true, false, item.userItem);
						break;
					case 17:
						physics.addTriangleShape(x, y, cellSize * 2, cell, 2, angle, centerX + half, centerY, i, false, true, item.userItem);
						break;
					case 18:
					case 24:
						physics.addRectShape(x, y, cellSize * 2, cell, 2, angle, centerX + half, centerY, i, item.userItem);
						break;
					case 19:
						physics.addTriangleShape(x, y, cellSize * 2, cell, 2, angle, centerX + half, centerY, i, true, true, item.userItem);
						break;
					case 20:
						physics.addBumpShape(x, y, cell, cellSize * 3, 2, angle, centerX, y + 1.5f * cell, i, item.userItem);
						break;
					case 22:
						{
							float poleY = y + (int) (0.3f * cell);
							physics.addRectShape(x, poleY, cellSize * 2, cellSize / 2, 2, angle, centerX + half, cell / 4.0f + poleY, i, item.userItem);
							break;
						}
					case 25:
						physics.addRectShape(x, y, cell, cellSize * 2, 2, angle, centerX, centerY + half, i, item.userItem);
						break;
					case 26:
						{
							float size = cellSize * 4;
							physics.addMushroomShape(x, y, size, size, 2, angle, i, item.userItem);
							break;
						}
					case 27:
						physics.addBoltShape(x, y, cellSize * 2, cell, 2, angle, centerX + half, centerY, i, item.userItem);
						break;
					case 29:
					case 32:
						{
							float inset = 0.1f * cell;
							float inset2 = inset * 2.0f;
							physics.addRectShape(x - inset, y, cellSize * 2 + inset2, cell + inset2, 2, angle, centerX + half, centerY, i, item.userItem);
							break;
						}
					case 30:
						{
							float inset = 0.1f * cell;
							float inset2 = inset * 2.0f;
							physics.addPointerShape(x - inset, y, cell + inset2, 1.9f * cell + inset2, 2, angle, centerX, centerY, i, item.userItem);
							break;
						}
					case 31:
						{
							float inset = 0.17f * cell;
							float side = cell + inset * 2.0f;
							physics.addRectShape(x - inset, y, side, side, 2, angle, centerX, centerY, i, item.userItem);
							break;
						}
					case 33:
						physics.addPentagonShape(x, y, cell, cell, 5, angle, centerX, centerY, i, item.userItem);
						break;
					default:
						break;
				}
			}
		}
		// prepareLines finishes the layer and is timed for the debug log.
		long start = EngineCore.instance.nowMillisLong();
		physics.prepareLines(this, userLayer);
		EngineCore.logDebug("Game", "calc time: " + (EngineCore.instance.nowMillisLong() - start) + " ms ");
	}

	// recounts the user items still waiting in the toolbar
	public void updateItemCounts() {
		// Values are reset by replacing existing keys only, which a HashMap allows during
		// iteration. The lookup in the second loop always finds a key, because loadLevel created
		// one for every user type.
		for (Map.Entry<Integer, Integer> entry : itemCounts.entrySet()) {
			itemCounts.put(entry.getKey(), 0);
		}
		for (int i = 0; i < items.size(); i++) {
			LevelItem item = items.get(i);
			if (item.userItem && !item.placed) {
				itemCounts.put(item.type, itemCounts.get(item.type).intValue() + 1);
			}
		}
	}

	public void worldToScreen(Vector2 point) {
		// Adds the one-cell offset, scales, flips y against the screen height, then pans. World
		// (0, 0) at zoom 0.5, height 1080 and no pan lands at (128, 952).
		point.x += getCellSize();
		point.y += getCellSize();
		point.x *= zoomFactor;
		point.y *= zoomFactor;
		point.y = height - point.y;
		point.x += panX;
		point.y += panY;
	}

	public void updatePinchPan(float x, float y) {
		// Projects the saved world point at the current zoom and moves the pan 90% of the way to
		// put it under the new pinch centre, keeping zoom changes anchored on the fingers.
		prevTouchPos.x = touchPos.x;
		prevTouchPos.y = touchPos.y;
		worldToScreen(prevTouchPos);
		float oldPanX = panX;
		float newPanX = x - prevTouchPos.x + oldPanX;
		float newPanY = panY + (y - prevTouchPos.y);
		panX = clampedLerp(oldPanX, newPanX, 0.9f);
		panY = clampedLerp(panY, newPanY, 0.9f);
	}

	public void worldToView(PhysicsEngine.Vec2 point) {
		// Scales and flips without the cell offset or pan; used for physics positions, which
		// already carry the offset from getItemPosition. Callers add panX and panY to reach the
		// screen.
		point.x *= zoomFactor;
		point.y *= zoomFactor;
		point.y = height - point.y;
	}

	public void selectScene(int world) {
		// World numbers without a scene keep the current background; the launcher mode is set
		// either way.
		if (world == -5 || world == -4 || world == -3 || world == 0) {
			currentBackground = forestBackground;
		} else if (world == 1) {
			currentBackground = desertBackground;
		} else if (world == 2) {
			currentBackground = snowBackground;
		} else if (world == 3) {
			currentBackground = seaBackground;
		}
		launcher.setMode(world);
	}

	public void screenToWorld(Vector2 point) {
		// Reverses worldToScreen step by step: screen (128, 952) at zoom 0.5, height 1080 and no
		// pan returns (0, 0).
		point.x -= panX;
		point.y -= panY;
		point.y = height - point.y;
		point.x /= zoomFactor;
		point.y /= zoomFactor;
		point.x -= getCellSize();
		point.y -= getCellSize();
	}

	public void onItemCollected(int index) {
		// Collecting and breaking both only deactivate the item, so list indices stay valid.
		removeItem(index);
	}

	public void shiftItems(int dx) {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).x += dx;
		}
	}

	public void onItemBroken(int index) {
		removeItem(index);
	}

	// moves the item and checks that it stays on screen and overlaps nothing
	public void moveItem(LevelItem item, float x, float y) {
		// lastValidPos records only positions that passed the previous check, so it keeps the last
		// good spot while the item is dragged over blocked areas.
		if (placementValid) {
			lastValidPos.x = item.x;
			lastValidPos.y = item.y;
		}
		item.x = x;
		item.y = y;
		FloatRect rect = getItemRect(item);
		placementValid = true;
		// Only the left and right screen edges are checked.
		if (rect.x < 0.0f) {
			placementValid = false;
			return;
		}
		if (rect.getMaxX() > width) {
			placementValid = false;
			return;
		}
		// The box shrinks by 20% of its shorter side before the overlap test, so neighbours may
		// touch: a 256 × 128 box shrinks by 25.6. Unplaced user items, inactive items, the spacer
		// and the dragged item itself are ignored.
		rect.inset(EngineCore.minFloat(rect.width, rect.height) * 0.2f);
		for (int i = 0; i < items.size(); i++) {
			LevelItem other = items.get(i);
			if ((!other.userItem || other.placed) && other.active && other.type != -2 && i != draggedItem && getItemRect(other).intersects(rect)) {
				placementValid = false;
				break;
			}
		}
	}

	public boolean isSoundEnabled() {
		return app.isSoundEnabled();
	}

	public void nextSolution() {
		int next = targetIndex + 1;
		// Wraps around: with three solutions, index 2 moves to 0.
		showSolution(next >= levelBuilder.size() ? 0 : next);
	}

	public void triggerItem(int index) {
		if (index >= 0 && index < items.size()) {
			// Stamps animStart on the scaled clock; drawItemLayer compares it with now to play
			// pump and spring frames.
			items.get(index).animStart = getTime();
		}
	}

	public Texture getPandaTexture() {
		return wiggleFrames[0];
	}

	public boolean isEditMode() {
		return editMode;
	}

	public Texture getPandaMask() {
		return pandaMask;
	}

	public FloatRect getPandaRect() {
		return pandaBox;
	}

	public PhysicsEngine getPhysics() {
		return physics;
	}

	public void placeAllItems() {
		for (int i = 0; i < items.size(); i++) {
			// Places required user items only, then rebuilds both physics layers.
			if (items.get(i).userItem && !items.get(i).optional) {
				items.get(i).placed = true;
			}
		}
		buildPhysics(false);
		buildPhysics(true);
	}

	public void restart(boolean replay, boolean slowMotion) {
		setFrozen(false);
		stopSounds();
		resetInput();
		replaying = replay;
		introSkipped = false;
		timeScale = 1.0;
		if (slowMotion) {
			// Slow motion runs getTime at one tenth speed.
			timeScale = 0.10000000149011612;
		}
		resetSimulation();
		zooming = false;
		lastFrameTime = -1.0;
		needsRebuild = true;
		needsFit = true;
		win = false;
		snapToStart = false;
		pointerPos.x = -1;
		pointerPos.y = -1;
		panY = 0.0f;
		panX = 0.0f;
		pullHandAnim.stop();
		dragHandAnim.stop();
		panelHandAnim.stop();
		physics.clearIdHistory();
		physics.setStopOnHit(false);
		touchActive = false;
		// appearTime -1 lets the intro reveal each item again.
		for (LevelItem item : items) {
			item.appearTime = -1.0;
		}
		introCurve.stop();
		introPlaying = false;
		// A normal restart returns to edit mode with the launch point recomputed and the rider
		// reset; a replay stays out of edit mode and zooms in at once.
		if (!replay) {
			editMode = true;
			Vector2 pos = getItemPosition(startItem);
			startPos.x = pos.x + getCellSize() * 1.5f;
			startPos.y = pos.y + getCellSize() * 3;
			resetStart();
			resetSimulation();
		} else {
			editMode = false;
			zooming = true;
		}
	}

	public void playBalloonSound() {
		if (editMode) {
			return;
		}
		if (!app.isSoundEnabled()) {
			return;
		}
		EngineCore.instance.playSound(sndBalloon);
	}

	public void addPop(float x, float y) {
		playBalloonSound();
		// The position is in world units and the time on the scaled clock; drawItems plays the pop
		// frames over 150 ms from it.
		balloonPops.add(new Touch(x, y, getTime()));
	}

	public void setLoopSound(boolean on) {
		if (!app.isSoundEnabled()) {
			return;
		}
		if (on) {
			EngineCore.instance.setSoundLooping(sndLoop, true);
		} else {
			EngineCore.instance.stopSound(sndLoop);
		}
	}

	// recomputes the level extent and the zoom that fits it on screen
	public void updateLayout() {
		float oldZoom = zoomFactor;
		zoomFactor = 1.0f;
		fitZoom = 1.0f;
		contentMaxX = 0.0f;
		contentMaxY = 0.0f;
		// The content is measured only while it is still the 1 × 1 placeholder from loadLevel, at
		// zoom 1 through getItemRect and skipping the ground; a margin of one cell plus 2 (258) is
		// added.
		if (contentWidth <= 1.0f || contentHeight <= 1.0f) {
			float maxX = 0.0f;
			float maxY = 0.0f;
			for (int i = 0; i < items.size(); i++) {
				LevelItem item = items.get(i);
				if (item.type != 0) {
					FloatRect rect = getItemRect(item);
					if (i == 0) {
						maxX = rect.x + rect.width;
						maxY = rect.y + rect.height;
					} else {
						maxX = EngineCore.maxFloat(maxX, rect.x + rect.width);
						maxY = EngineCore.maxFloat(maxY, rect.y + rect.height);
					}
				}
			}
			float margin = getCellSize() + 2;
			contentWidth = maxX + margin;
			contentHeight = maxY + margin;
		}
		// fitZoom fits the whole content: 1920 × 1080 with content 5000 × 2500 gives min(0.384,
		// 0.432) = 0.384.
		float fit = fitZoom = EngineCore.minFloat(width / contentWidth, height / contentHeight);
		zoomFactor = oldZoom;
		contentMaxX = 0.0f;
		float oldPanX = panX;
		// The right edge (at least the screen width) and the highest top (at most 0) are found at
		// fit zoom with no pan and converted to world units for clampCamera. Zoom and panX are
		// restored afterwards; panY stays 0.
		zoomFactor = fit;
		panX = 0.0f;
		panY = 0.0f;
		contentMaxY = 0.0f;
		for (int i = 0; i < items.size(); i++) {
			LevelItem item = items.get(i);
			if (item.type != 0) {
				FloatRect rect = getItemRect(item);
				contentMaxX = EngineCore.maxFloat(contentMaxX, rect.x + rect.width);
				contentMaxY = EngineCore.minFloat(contentMaxY, rect.y);
			}
		}
		float maxX = contentMaxX;
		int screenWidth = width;
		if (maxX < screenWidth) {
			contentMaxX = screenWidth;
		}
		scratch.x = contentMaxX;
		scratch.y = contentMaxY;
		screenToWorld(scratch);
		contentMaxX = scratch.x;
		contentMaxY = scratch.y;
		zoomFactor = oldZoom;
		panX = oldPanX;
		if (needsFit) {
			needsFit = false;
			panX = 0.0f;
			panY = 0.0f;
			zoomFactor = fitZoom;
			// The first layout after a load or restart resets to the fit view and limits zoom so
			// 19 cells span the width: 1920 / (256 × 19) ≈ 0.395, or fitZoom if that is larger.
			// startIntro then plans the opening zoom.
			maxZoom = EngineCore.maxFloat((float) width / (getCellSize() * 19), fitZoom);
			startIntro();
		}
	}

	public void playEatSound() {
		if (editMode) {
			return;
		}
		if (!app.isSoundEnabled()) {
			return;
		}
		EngineCore.instance.setSoundLooping(sndEat, true);
	}

	// samples the predicted flight path in steps of 100 ms
	public void computeTrail(boolean primary) {
		// Physics is advanced to 1000 ms, then sampled at 0, 100, … 900. A positive
		// getLastEventSeconds result is compared directly with these times and samples from it on
		// become null: a value of 350 keeps the first four points. drawTrail stops at the first
		// null.
		physics.advanceTo(this, 1000.0f);
		float hitTime = physics.getLastEventSeconds(this);
		for (int i = 0; i < 10; i++) {
			float time = i * 100.0f;
			PhysicsEngine.Vec2 point = null;
			if (hitTime <= 0.0f || hitTime > time) {
				point = physics.getPositionAt(this, time).copy();
			}
			if (primary) {
				ghostTrailA[i] = point;
			} else {
				ghostTrailB[i] = point;
			}
		}
	}

	public void playPopupSound() {
		if (!app.isSoundEnabled()) {
			return;
		}
		long currentTime = EngineCore.instance.currentTimeMillisLong();
		long last = lastPopupTime;
		// at most one popup sound every 50 ms
		if (last <= currentTime && last + 50L > currentTime) {
			return;
		}
		lastPopupTime = currentTime;
		EngineCore.instance.playSound(sndPopup);
	}

	public void playSadSound() {
		if (editMode) {
			return;
		}
		if (!app.isSoundEnabled()) {
			return;
		}
		EngineCore.instance.setSoundLooping(sndSad, true);
	}

	// fixed-seed shuffled tables that pick texture variants by grid position
	public void initNoiseTable() {
		SeededRandom rng = new SeededRandom();
		rng.setSeed(1989);
		for (int table = 0; table < 5; table++) {
			// Table k starts as 0 to k+1 repeating in row-major order, so table 0 has 200 zeros
			// and 200 ones, and table 1 has 134 zeros and 133 each of 1 and 2.
			int value = 0;
			for (int row = 0; row < 20; row++) {
				int column = 0;
				while (column < 20) {
					noiseTable[table][row][column] = value % (table + 2);
					column++;
					value++;
				}
			}
			// The swaps move values around but keep those counts; the fixed seed builds the same
			// tables on every start, so level looks do not change between sessions.
			for (int swap = 0; swap < 10000; swap++) {
				int row1 = EngineCore.clampInt(0, rng.nextIntBelow(20), 19);
				int row2 = EngineCore.clampInt(0, rng.nextIntBelow(20), 19);
				int column1 = EngineCore.clampInt(0, rng.nextIntBelow(20), 19);
				int column2 = EngineCore.clampInt(0, rng.nextIntBelow(20), 19);
				int temp = noiseTable[table][row1][column1];
				noiseTable[table][row1][column1] = noiseTable[table][row2][column2];
				noiseTable[table][row2][column2] = temp;
			}
		}
	}

	/**
	 * Phase 0 fades the curtain out, phase 1 reveals rows through revealProgress, phase 2 zooms
	 * towards the start, and phase 3 holds the end view. When the curve stops, melonHidden is cleared
	 * so the melon shows.
	 */
	public void updateIntro() {
		if (!introPlaying) {
			return;
		}
		float value = introCurve.getValue();
		int phase = introCurve.getPhase();
		introValue = value;
		introPhase = phase;
		// When the curve stops, introPlaying becomes false here and the view keeps its last
		// interpolated values.
		if (!(introPlaying = introCurve.isRunning())) {
			melonHidden = false;
			return;
		}
		revealProgress = 0.0f;
		float zoomProgress;
		if (phase == 0) {
			// The fade can only decrease: value 0.25 gives fade 0.75 and music volume 25, rising
			// to 100 as value reaches 1.
			float fade = introFade = EngineCore.minFloat(1.0f - value, introFade);
			app.updateMusicVolume(100 - (int) (fade * 100.0f));
			introZoomProgress = 0.0f;
			zoomProgress = 0.0f;
		} else if (phase == 1) {
			app.updateMusicVolume(100);
			revealProgress = value;
			introZoomProgress = 0.0f;
			zoomProgress = 0.0f;
		} else if (phase == 2) {
			app.updateMusicVolume(100);
			revealProgress = 1.0f;
			// Zoom progress only moves forward, even if the curve value drops.
			zoomProgress = EngineCore.maxFloat(introZoomProgress, value);
			introZoomProgress = zoomProgress;
		} else if (phase == 3) {
			app.updateMusicVolume(100);
			revealProgress = 1.0f;
			introZoomProgress = 1.0f;
			zoomProgress = 1.0f;
		} else {
			zoomProgress = 0.0f;
		}
		// Zoom and pan follow the y of Vector2.quadBezier rather than the raw progress, which
		// eases the movement.
		float eased = Vector2.quadBezier(new Vector2(0.0f, 0.0f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), zoomProgress).y;
		zoomFactor = clampedLerp(introStartZoom, introEndZoom, eased);
		panX = clampedLerp(introStartPanX, introEndPanX, eased);
		panY = clampedLerp(introStartPanY, introEndPanY, eased);
	}

	public void draw(boolean full) {
		if (physics == null) {
			return;
		}
		// updateCamera comes first; it lays out, steps the simulation and places the camera, so
		// everything drawn after uses this frame's zoom and pan.
		updateCamera();
		currentBackground.draw();
		drawItems();
		if (finished) {
			// A reached goal plays the eating sound and loops eating; otherwise the sad sound and
			// crying loop start, and if the ride ended, burstStart is stamped for drawExplosion.
			if (!ended) {
				ended = true;
				rankTime = -1.0;
				if (physics.hasReachedGoal()) {
					playEatSound();
					setAction(3, true);
				} else {
					playSadSound();
					setAction(4, true);
					if (physics.isRideEnded() && burstStart <= 0.0) {
						burstStart = EngineCore.instance.nowMillis();
					}
				}
			}
		} else {
			// While running, ended is cleared for the next finish and an idle action plays once
			// more than 5 s have passed; idleTimer starts at 0, so the first one comes at once.
			ended = false;
			if (!introPlaying) {
				melonHidden = false;
			}
			double time = EngineCore.instance.nowMillis();
			if (time - idleTimer > 5000.0) {
				idleTimer = time;
				playIdleAction();
			}
		}
		EngineCore.instance.onTouchNoop(3);
		// Tutorial hands: level 0 shows the pull hand at once, level 1 only after an item is
		// placed. Hand size is a twentieth of the height, 54 at 1080.
		if (app.isSpecialWorld() && !introPlaying) {
			boolean itemPlaced = false;
			if (levelIndex == 1) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).placed) {
						itemPlaced = true;
						break;
					}
				}
			}
			int handSize = height / 20;
			if (levelIndex == 0 || itemPlaced) {
				if (editMode && !touchActive) {
					if (!pullHandAnim.isRunning()) {
						pullHandAnim.start();
					}
					float value = pullHandAnim.getValue();
					int phase = pullHandAnim.getPhase();
					if (phase < 3) {
						// The pull hand moves from the melon left by three hand sizes and down by
						// one (level 1) or three (level 0) as the curve value goes from 0 to 1.
						float directionY = levelIndex == 1 ? 1.0f : 3.0f;
						float viewX = viewOffset.x + panX;
						float handF = handSize;
						float handX = viewX - 3.0f * handF * value;
						float handY = viewOffset.y + panY + directionY * handF * value;
						float handDouble = handSize * 2;
						if (phase == 1) {
							EngineCore.instance.drawTexture(handClose, handX - handF, handY - handF, handDouble, handDouble);
						} else {
							EngineCore.instance.drawTexture(handOpen, handX - handF, handY - handF, handDouble, handDouble);
						}
					}
				} else {
					pullHandAnim.stop();
				}
			}
			// While physics reports surface contact, a hand blinks on the first pump, closed on
			// even seconds and open on odd ones.
			if (physics.isTouchingSurface()) {
				for (int i = 0; i < items.size(); i++) {
					if (items.get(i).type == 10) {
						Vector2 center = getItemRect(items.get(i)).getCenter();
						float handF = handSize;
						float handY = center.y - handF;
						float handDouble = handSize * 2;
						if (EngineCore.instance.currentTimeMillisLong() / 1000L % 2L == 0L) {
							EngineCore.instance.drawTexture(handClose, center.x - handF, handY, handDouble, handDouble);
							break;
						}
						EngineCore.instance.drawTexture(handOpen, center.x - handF, handY, handDouble, handDouble);
						break;
					}
				}
			}
		}
		// Swirl and dust come last so they cover the items during the intro.
		if (introPlaying) {
			float fade = introFade;
			if (fade > 0.0f) {
				app.drawSwirl(fade);
			}
			drawIntroDust();
		}
	}

	public void playPumpSound() {
		if (editMode) {
			return;
		}
		if (!app.isSoundEnabled()) {
			return;
		}
		EngineCore.instance.playSound(sndPump);
	}

	// dust clouds shown while items appear during the intro
	public void drawIntroDust() {
		double time = EngineCore.instance.nowMillis();
		if (!App.skipAnimations) {
			for (LevelItem item : items) {
				// Items whose reveal has not started, with a negative appearTime, get no dust.
				if (item.appearTime < 0.0) {
					continue;
				}
				FloatRect rect = getItemRect(item);
				// Each cloud lasts (seed × 0.3 + 1) × 500 ms; afterwards appearTime 0 makes
				// progress far above 1, so the cloud stays gone.
				float progress = (float) (time - item.appearTime) / ((item.seed * 0.3f + 1.0f) * 500.0f);
				if (progress > 1.0f) {
					item.appearTime = 0.0;
					continue;
				}
				if (progress < 0.0f) {
					progress = 0.0f;
				}
				float centerX = rect.getCenterX();
				float centerY = rect.getCenterY();
				float size = EngineCore.minFloat(rect.width, rect.height) * 1.5f;
				float radius = EngineCore.lerp(size, 1.2f * size, progress);
				// revealed takes drawDust's result; a popup sound plays when it changes, which is
				// when the cloud gets thick enough for drawItemLayer to show the item.
				if (item.revealed != (item.revealed = drawDust(centerX, centerY, radius, progress, item.seed))) {
					playPopupSound();
				}
			}
		}
		// In phase 3 one cloud covers the melon; the melon shows once that cloud reaches its
		// fourth frame, with one popup sound at the switch.
		if (introPhase == 3.0f) {
			if (drawDust(viewOffset.x + panX, viewOffset.y + panY, getCellSize() * zoomFactor, introValue, 0.5f)) {
				if (melonHidden) {
					playPopupSound();
				}
				melonHidden = false;
			} else {
				melonHidden = true;
			}
		}
		EngineCore.instance.resetColor();
	}

	// returns true once the cloud is dense enough to hide what is behind it
	public boolean drawDust(float x, float y, float radius, float progress, float seed) {
		// seed varies the size by up to 20% either way, the starting rotation and the spin
		// direction. Alpha stays 1 until progress 0.5 and falls to 0 at 1; frame is (int)(9 ×
		// progress) clamped to 0..8, so the result turns true at progress 1/3.
		float size = radius * (EngineCore.lerp(-0.2f, 0.2f, seed) + 1.0f);
		float rotation = 360.0f * seed + 45.0f * progress;
		float angle = seed > 0.5f ? rotation * -1.0f : rotation;
		float alpha = EngineCore.clampFloat(0.0f, EngineCore.lerp(2.0f, 0.0f, progress), 1.0f);
		float brightness = EngineCore.lerp(0.75f, 1.0f, seed) * alpha;
		EngineCore.instance.setColorRGBA(brightness, brightness, brightness, alpha);
		int frame = EngineCore.clampInt(0, (int) EngineCore.lerp(0.0f, 9.0f, progress), 8);
		float diameter = size * 2.0f;
		EngineCore.instance.drawTextureRotated(dustSprites[frame], x - size, y - size, diameter, diameter, angle);
		return frame >= 3;
	}

	public void playItemSound(int index) {
		if (editMode) {
			return;
		}
		if (!app.isSoundEnabled()) {
			return;
		}
		if (index >= 0 && index < items.size()) {
			int type = items.get(index).type;
			// Negative types such as the spacer have no sound slot.
			if (type < 0) {
				return;
			}
			EngineCore.instance.playSound(soundIds[type]);
		}
	}

	// item toolbar on the left edge, its buttons and the tutorial hands
	public void drawToolbar(Profiler panelButton, Profiler rotateButton, float panelOffset) {
		if (introPlaying) {
			return;
		}
		toolbarGrabWidth = 0;
		// While hidden, the tool area is parked off-screen and toolbarGrabWidth is 0, so touches can
		// neither hit it nor lock to it.
		toolArea.set(-100.0f, -100.0f, 1.0f, 1.0f);
		if (!editMode) {
			return;
		}
		if (dragging) {
			return;
		}
		// Without user types nothing is drawn, so the division by itemCounts.size() below never
		// sees 0.
		if (itemCounts.size() == 0) {
			return;
		}
		// The panel is a fifth of the height wide and four times that tall, centred vertically:
		// 216 × 864 at y 108 on a 1080 screen. panelOffset 1 slides it fully off to the left.
		int panelWidth = height / 5;
		int panelHeight = panelWidth * 4;
		float panelX = -panelWidth * panelOffset;
		EngineCore.instance.setColorBytesA(0, 0, 0, 200);
		FloatRect area = toolArea;
		float panelY = (height - panelHeight) / 2.0f;
		float panelWidthF = panelWidth;
		float panelHeightF = panelHeight;
		area.set(panelX, panelY, panelWidthF, panelHeightF);
		EngineCore.instance.drawRectF(toolArea);
		EngineCore.instance.resetColor();
		// Slot size is the smaller of 80% of the panel width and an equal share of its height: 172
		// for two types on a 216 × 864 panel.
		int slotSize = EngineCore.minInt((int) (0.8f * panelWidthF), panelHeight / itemCounts.size());
		float slot = slotSize;
		float slotY = toolArea.y;
		float edgeSize = panelWidthF / 10.0f;
		float edgeHalf = edgeSize / 2.0f;
		float topEdgeY = slotY - edgeHalf;
		int padding = (int) (0.2f * slot);
		EngineCore.instance.drawTexture(editorEdge, panelX, topEdgeY, panelWidthF, edgeSize);
		float bottomEdgeY = slotY + panelHeightF - edgeHalf;
		EngineCore.instance.drawTextureRotated(editorEdge, panelX, bottomEdgeY, panelWidthF, edgeSize, 180.0f);
		EngineCore.instance.drawTextureRotated(editorEdge, panelX - panelWidthF, slotY + panelHeightF / 2.0f - edgeHalf, panelHeightF, edgeSize, 90.0f);
		float panelRight = panelWidthF + panelX;
		float cornerX = panelRight - edgeHalf;
		EngineCore.instance.drawTexture(editorEdgeCorner, cornerX, topEdgeY, edgeSize, edgeSize);
		EngineCore.instance.drawTextureRotated(editorEdgeCorner, cornerX, bottomEdgeY, edgeSize, edgeSize, 90.0f);
		// Slots follow the map's iteration order; each slot's rectangle is written into itemBounds
		// every frame for handleInput, and types with none left are drawn faded.
		for (Map.Entry<Integer, Integer> entry : itemCounts.entrySet()) {
			Integer type = entry.getKey();
			Integer count = entry.getValue();
			Texture texture = getItemTexture(type, 0, 0);
			FloatRect bounds = itemBounds.get(type);
			float pad = padding;
			float inner = slot - pad * 2.0f;
			bounds.set(panelX + pad, slotY + pad, inner, inner);
			if (count.intValue() == 0) {
				EngineCore.instance.setAlphaByte(75);
			}
			EngineCore.instance.drawPictureInRectF(texture, bounds);
			EngineCore.instance.resetColor();
			int half = slotSize / 2;
			EngineCore.instance.drawNumber(count.intValue(), (int) panelX + half, (int) slotY + half, half, half, 1, 0);
			slotY += slot;
		}
		EngineCore.instance.resetColor();
		int buttonSize = panelWidth / 2;
		int buttonHalf = buttonSize / 2;
		panelButton.setBounds((int) (panelRight - buttonHalf), (height - buttonSize) / 2, buttonSize, buttonSize);
		panelButton.draw();
		// Half the button width becomes the left-edge zone that locks touches to the toolbar in
		// handleInput.
		toolbarGrabWidth = buttonHalf;
		int dragged = draggedItem;
		// A dragged item counts as hovered, so the rotate button follows it.
		if (dragged != -1) {
			hoverItem = dragged;
		}
		int hover = hoverItem;
		// The rotate button sits beside the hovered item at 40% of its larger side, moved left
		// when it would pass the right edge and below when it would go above the top; only
		// rotatable types get one, and only with the panel fully open.
		if (hover >= 0 && hover < items.size() && panelOffset <= 0.0f) {
			LevelItem item = items.get(hoverItem);
			if (getRotationStep(item.type) > 0) {
				FloatRect rect = getItemRect(item);
				int offset = (int) (EngineCore.maxFloat(rect.width, rect.height) * 0.4f);
				int centerX = (int) (rect.x + rect.width / 2.0f);
				int centerY = (int) (rect.y + rect.height / 2.0f);
				int rightX = centerX + offset;
				int buttonX = rightX + buttonSize > width ? centerX - offset - buttonSize : rightX;
				int buttonY = centerY - offset - buttonSize;
				rotateButton.setBounds(buttonX, buttonY < 0 ? centerY + offset : buttonY, buttonSize, buttonSize);
				rotateButton.draw();
			}
		}
		if (app.isSpecialWorld() && levelIndex == 1 && !introPlaying) {
			int handSize = height / 20;
			int remaining = 0;
			// In the tutorial level the drag hand moves from each slot centre to the ghost target,
			// carrying the item image from phase 1.
			for (Map.Entry<Integer, Integer> entry : itemCounts.entrySet()) {
				Integer type = entry.getKey();
				remaining = entry.getValue().intValue();
				if (panelOffset < 1.0f && !touchActive && remaining > 0) {
					if (!dragHandAnim.isRunning()) {
						dragHandAnim.start();
					}
					float value = dragHandAnim.getValue();
					int phase = dragHandAnim.getPhase();
					if (phase <= 3) {
						FloatRect bounds = itemBounds.get(type);
						LevelItem userItem = null;
						for (int i = 0; i < items.size(); i++) {
							LevelItem candidate = items.get(i);
							if (candidate.userItem) {
								userItem = candidate;
								break;
							}
						}
						if (userItem != null) {
							// The first user item is moved to the ghost spot only to measure the
							// target box, then put back.
							float oldX = userItem.x;
							float oldY = userItem.y;
							userItem.x = ghostX;
							userItem.y = ghostY;
							FloatRect target = getItemRect(userItem);
							userItem.x = oldX;
							userItem.y = oldY;
							float handX = EngineCore.lerp(bounds.getCenterX(), target.getCenterX(), value);
							float handY = EngineCore.lerp(bounds.getCenterY(), target.getCenterY(), value);
							if (phase >= 1) {
								Texture texture = getItemTexture(userItem.type, 0, 0);
								float targetWidth = target.width;
								float targetHeight = target.height;
								EngineCore.instance.drawPictureRegionRaw(texture, handX - targetWidth / 2.0f, handY - targetHeight / 2.0f, targetWidth, targetHeight);
							}
							if (phase < 3) {
								float handF = handSize;
								float handDouble = handSize * 2;
								if (phase == 1) {
									EngineCore.instance.drawTexture(handClose, handX - handF, handY - handF, handDouble, handDouble);
								} else {
									EngineCore.instance.drawTexture(handOpen, handX - handF, handY - handF, handDouble, handDouble);
								}
							}
						}
					}
				} else {
					dragHandAnim.stop();
				}
			}
			// remaining holds the count of the last type iterated; with the panel closed and items
			// left, a hand taps the panel button.
			if (panelOffset >= 1.0f) {
				if (remaining > 0) {
					if (!panelHandAnim.isRunning()) {
						panelHandAnim.start();
					}
					panelHandAnim.getValue();
					int phase = panelHandAnim.getPhase();
					int handX = panelButton.getRect().x - handSize / 2;
					int handY = panelButton.getRect().y;
					int handDouble = handSize * 2;
					if (phase == 1) {
						EngineCore.instance.drawTexture(handClose, handX, handY - handSize, handDouble, handDouble);
					} else {
						EngineCore.instance.drawTexture(handOpen, handX, handY - handSize, handDouble, handDouble);
					}
				} else {
					panelHandAnim.stop();
				}
			}
		}
	}

	public void playStartSound() {
		if (!app.isSoundEnabled()) {
			return;
		}
		EngineCore.instance.playSound(sndStart);
	}

	public final void drawItems() {
		float radius = getBallRadius() * zoomFactor;
		boolean tutorial = app.isSpecialWorld();
		// Tutorial trail: level 0 shows it at once, level 1 once a placed item sits within one
		// cell horizontally and 0.1 vertically of the ghost spot. While an item is dragged, a
		// faint copy at alpha byte 5 marks the target.
		if (tutorial) {
			int level = levelIndex;
			boolean showTrail = level == 0;
			if (level == 1) {
				for (int i = 0; i < items.size(); i++) {
					LevelItem item = items.get(i);
					if (item.placed && EngineCore.absFloat(item.x - ghostX) <= 1.0f && EngineCore.absFloat(item.y - ghostY) <= 0.1f) {
						showTrail = true;
						break;
					}
					int dragged = draggedItem;
					if (dragged != -1) {
						LevelItem draggedEntry = items.get(dragged);
						float oldX = draggedEntry.x;
						float oldY = draggedEntry.y;
						draggedEntry.x = ghostX;
						draggedEntry.y = ghostY;
						FloatRect rect = getItemRect(draggedEntry);
						draggedEntry.x = oldX;
						draggedEntry.y = oldY;
						EngineCore.instance.setAlphaByte(5);
						EngineCore.instance.drawPictureRegionRaw(getItemTexture(draggedEntry.type, 0, 0), rect.x, rect.y, rect.width, rect.height);
						EngineCore.instance.resetColor();
					}
				}
			}
			if (editMode && showTrail) {
				PhysicsEngine.Vec2 pull = pullVector;
				float pullX = pull.x;
				float zoom = zoomFactor;
				float pullY = pull.y * zoom * 2.5f;
				// The trail appears only once the scaled pull reaches a whole pixel on some axis:
				// pull (0.5, 0) at zoom 0.4 scales to 0.5, truncates to 0 and draws nothing.
				if ((int) (pullX * zoom * 2.5f) != 0 || (int) pullY != 0) {
					EngineCore.instance.setColorBytesA(150, 150, 150, 150);
					drawTrail(true);
					EngineCore.instance.resetColor();
				}
			}
		}
		// Back items, then the melon, then front items; a balloon-carried melon is drawn after
		// both layers so it hangs in front of everything.
		drawItemLayer(false);
		if (melonOnBalloon) {
			drawItemLayer(true);
		}
		if (app.isPlaying() || app.isResultScreen()) {
			drawMelon();
		}
		if (!melonOnBalloon) {
			drawItemLayer(true);
		}
		EngineCore.instance.resetColor();
		for (int i = 0; i < balloonPops.size(); i++) {
			Touch touch = balloonPops.get(i);
			scratch.x = touch.x;
			scratch.y = touch.y;
			worldToScreen(scratch);
			float x = scratch.x;
			float y = scratch.y;
			// Pops run for 150 ms of now; frame (int)(6 × progress) is clamped to 1..6, so the
			// first balloon image is not used and every pop frame is drawn at 1.56 ball radii.
			double progress = (now - touch.time) / 150.0;
			if (progress >= 0.0 && progress <= 1.0) {
				Texture[] frames = balloonFrames;
				double lastFrame = frames.length - 1;
				int frame = EngineCore.clampInt(1, (int) (lastFrame * progress), frames.length - 1);
				float size;
				if (frame > 0) {
					size = 1.56f * radius;
				} else {
					size = radius;
				}
				float doubleSize = size * 2.0f;
				EngineCore.instance.drawPictureRegionRaw(balloonFrames[frame], x - doubleSize, y - size, doubleSize, size * 4.0f);
			}
		}
	}

	public void stepSimulation() {
		float time = (float) simTime;
		// Waits until updateCamera has started the run clock.
		if (lastFrameTime < 0.0) {
			return;
		}
		boolean edit = editMode;
		float step = 0.0f;
		float simulated = edit ? 0.0f : time;
		// Physics is advanced to at least 1000 ms even in edit mode, and during a run to simTime
		// plus timeOffset when that is later.
		physics.advanceTo(this, EngineCore.maxFloat(1000.0f, simulated + timeOffset));
		if (replaying) {
			// replays the recorded pump taps
			for (int i = 0; i < items.size(); i++) {
				LevelItem item = items.get(i);
				if (item.type == 10) {
					for (int j = 0; j < item.taps.size(); j++) {
						double tapTime = item.taps.get(j).doubleValue();
						double offset = timeOffset;
						double shifted = tapTime - offset;
						// A tap fires once, in the frame whose window (prevSimTime, simTime]
						// contains its shifted time: a tap at 1200 with offset 0 fires when the
						// window is 1180 to 1210.
						if (prevSimTime < shifted && shifted <= simTime) {
							physics.setSurfaceActive(i, true);
							item.animStart = getTime();
						}
					}
				}
			}
		}
		// elapsed is scaled time since the run clock started, not since the previous frame; step
		// stays 0 in edit mode or when frozen.
		float elapsed = (float) (getTime() - lastFrameTime);
		if (!editMode && !frozen) {
			step = elapsed;
		}
		if (app.isPlaying()) {
			physics.processEvents(this, step);
		}
		// win, set by drawMelon, ends the run like physics.finished() does.
		finished = physics.finished() || win;
		boolean wasOnBalloon = melonOnBalloon;
		boolean onBalloon = physics.isAttached();
		melonOnBalloon = onBalloon;
		// The loop sound changes only when the melon attaches to or leaves a balloon.
		if (wasOnBalloon != onBalloon) {
			setLoopSound(onBalloon);
		}
		if (finished) {
			updateRollSound(-1);
		}
		// Pump surfaces whose animation ended in the previous drawItemLayer pass are switched off
		// after the physics step.
		for (int i = 0; i < pendingIndices.size(); i++) {
			physics.setSurfaceActive(pendingIndices.get(i).intValue(), false);
		}
		pendingIndices.clear();
	}

	public final void drawItemLayer(boolean front) {
		// In headless mode with a solution selected, every user item is marked placed so all of
		// them draw.
		boolean showAll = EngineCore.instance.isHeadlessFlag() && targetIndex != -1;
		int revealRow;
		double time;
		if (introPlaying) {
			// During the intro revealRow rises from -1 to gridSize.y + 10 and items above it are
			// skipped: gridSize.y 10 at revealProgress 0.5 gives (int) 9.5 = 9, so rows up to 9
			// show. Outside the intro it is -2 and nothing is skipped.
			revealRow = (int) EngineCore.lerp(-1.0f, gridSize.y + 10, revealProgress);
			time = EngineCore.instance.nowMillis();
		} else {
			time = 0.0;
			revealRow = -2;
		}
		for (int i = 0; i < items.size(); i++) {
			LevelItem item = items.get(i);
			if (item.userItem) {
				if (showAll) {
					item.placed = true;
				} else if (!item.placed) {
					continue;
				}
			}
			int type = item.type;
			if (type != 0 && item.active && type != -2) {
				if (introPlaying) {
					if (revealRow < item.y && revealRow != -2) {
						continue;
					}
					// The first time an item is reached its appearTime is stamped and it stays
					// hidden until its dust cloud is dense; with skipAnimations it shows at once
					// with a popup sound.
					if (item.appearTime < 0.0) {
						item.appearTime = time;
						if (!App.skipAnimations) {
							item.revealed = false;
						} else {
							item.revealed = true;
							playPopupSound();
						}
					}
					if (!item.revealed) {
						continue;
					}
				}
				boolean inFront = item.inFront;
				// In edit mode placed user items go to the front layer, above level items.
				if (editMode && item.placed) {
					inFront = true;
				}
				if (inFront == front) {
					FloatRect rect = getItemRect(item);
					int itemType = item.type;
					// The start item is drawn by the launcher, anchored at its box and the melon's
					// screen position.
					if (itemType == 1) {
						float x = viewOffset.x + panX;
						float y = viewOffset.y + panY;
						float left = rect.x;
						float rectWidth = rect.width;
						float top = rect.y;
						float rectHeight = rect.height;
						launcher.drawStem(left, top, rectWidth, rectHeight, left + rectWidth / 2.0f, top + rectHeight / 2.0f, x, y, editMode);
					} else if (itemType == 14) {
						// pandaBox is updated even when the panda is not drawn, since drawMelon
						// tests the melon against it.
						pandaBox.copyFrom(rect);
						if (app.isPlaying()) {
							drawPandaAt(rect.x, rect.y, rect.width, rect.height, true);
						}
					} else {
						Texture texture;
						// User items take their variant from their list index, so their look stays
						// fixed while they move; level items use their grid position.
						if (item.userItem) {
							int variant = i % 10;
							texture = getItemTexture(itemType, variant, i % 3 + variant);
						} else {
							texture = getItemTexture(itemType, (int) item.x, (int) item.y);
						}
						if (texture != null) {
							float rotation = 360 - item.angle;
							int kind = item.type;
							if (kind == 1) {
								rotation = 0.0f;
							} else if (kind == 10) {
								double start = item.animStart;
								if (start > 0.0) {
									// The pump plays 9 frames in 500 ms: progress 0.5 shows frame
									// (int)(8 × 0.5) = 4. When done, animStart returns to 0 and
									// the index is queued for stepSimulation to switch off its
									// surface.
									float progress = (float) ((now - start) / 500.0);
									if (progress > 1.0) {
										item.animStart = 0.0;
										pendingIndices.add(Integer.valueOf(i));
									} else if (progress > 0.0f) {
										Texture[] frames = pumpFrames;
										int frame = EngineCore.clampInt(0, (int) ((frames.length - 1) * progress), frames.length - 1);
										texture = pumpFrames[frame];
									}
								}
							} else if (kind == 7) {
								double start = item.animStart;
								if (start > 0.0) {
									// Springs animate for 250 ms with the forest or the other
									// frame set.
									float progress = (float) ((now - start) / 250.0);
									if (progress > 1.0) {
										item.animStart = 0.0;
									} else if (progress > 0.0f) {
										if (isForest) {
											Texture[] frames = springFrames;
											int frame = EngineCore.clampInt(0, (int) ((frames.length - 1) * progress), frames.length - 1);
											texture = springFrames[frame];
										} else {
											Texture[] frames = spring2Frames;
											int frame = EngineCore.clampInt(0, (int) ((frames.length - 1) * progress), frames.length - 1);
											texture = spring2Frames[frame];
										}
									}
								}
							}
							// A dragged item on a blocked spot is tinted red.
							if (i == draggedItem && !placementValid) {
								EngineCore.instance.setColorBytes(255, 0, 0);
							}
							EngineCore.instance.drawPictureRegionRaw(texture, rect.x, rect.y, rect.width, rect.height, rotation);
							EngineCore.instance.resetColor();
						}
					}
				}
			}
		}
	}

	public final void updateCamera() {
		if (items == null) {
			return;
		}
		// Each frame: layout if flagged, clock, simTime, simulation step, then camera placement.
		// zooming pins the zoom at maxZoom for the run.
		boolean rebuild = needsRebuild;
		boolean keepInside = true;
		if (rebuild) {
			needsRebuild = false;
			updateLayout();
		}
		if (zooming) {
			zoomFactor = maxZoom;
		}
		double time = getTime();
		now = time;
		// A negative lastFrameTime starts the run clock at this frame.
		if (lastFrameTime < 0.0) {
			lastFrameTime = time;
			simTime = 0.0;
		}
		// Frozen keeps the clock at 0, holding the simulation at its start and showing the fit
		// view.
		if (frozen) {
			lastFrameTime = 0.0;
			zoomFactor = fitZoom;
			panY = 0.0f;
			time = 0.0;
		}
		double previous = prevSimTime = simTime;
		simTime = time - lastFrameTime;
		// After the finish, simTime cannot advance past the physics final time.
		if (finished) {
			simTime = EngineCore.minDouble(previous, physics.getFinalTime(this));
		}
		if (editMode) {
			simTime = 0.0;
		}
		float simTimeF = (float) simTime;
		stepSimulation();
		PhysicsEngine.Vec2 position = physics.getPositionAt(this, simTimeF);
		rollAngle = position.x * 0.5f;
		// The intro only advances in edit mode.
		if (editMode) {
			updateIntro();
		}
		worldToView(position);
		if (editMode) {
			viewOffset.x = position.x;
			viewOffset.y = position.y;
		} else {
			// When a run ends without a burst, the camera eases over one second to a close view of
			// the goal point, then the rank is computed once.
			if (finished && !physics.isRideEnded()) {
				float progress;
				if (rankTime > 0.0) {
					double currentMillis = EngineCore.instance.currentTimeMillisLong();
					float elapsed = (float) ((currentMillis - rankTime) / 1000.0);
					if (elapsed <= 1.0f) {
						progress = EngineCore.clampFloat(0.0f, elapsed, 1.0f);
					} else {
						rankTime = 0.0;
						// Rank 3 for using no more than the required items, 2 for up to half the
						// optional ones as well, 1 for more, 0 when the goal was missed. With 4
						// user items of which 2 optional: 2 used gives 3, 3 gives 2, 4 gives 1.
						int used = 0;
						int userItems = 0;
						int optionalItems = 0;
						for (int i = 0; i < items.size(); i++) {
							LevelItem item = items.get(i);
							if (item.userItem) {
								userItems++;
							}
							if (item.optional) {
								optionalItems++;
							}
							if (item.placed) {
								used++;
							}
						}
						int required = userItems - optionalItems;
						int rank;
						if (used <= required) {
							rank = 3;
						} else if (used <= userItems - optionalItems / 2) {
							rank = 2;
						} else {
							rank = 1;
						}
						if (!physics.hasReachedGoal()) {
							rank = 0;
						}
						EngineCore.logDebug("Game",
								"calc rank: used:" + used + " userItems:" + userItems + " optinalItems:" + optionalItems + "  ranks:" + userItems
								+ "," + (userItems - optionalItems / 2) + "," + required + " => rank " + rank);
						// finishLevel runs once, because rankTime was set to 0 just before and
						// this branch needs it above 0.
						app.finishLevel(physics.hasReachedGoal(), rank);
						progress = 1.0f;
					}
				} else {
					progress = 0.0f;
				}
				// rankTime -1, left by resetSimulation, triggers this setup once: it saves the
				// view, zooms so 6 cells fill the height (1080 / 1536 ≈ 0.70) and places the goal
				// point at 80% of the width, one cell above the bottom.
				if (rankTime < 0.0) {
					// zoom towards the place where the melon stopped
					rankTime = EngineCore.instance.currentTimeMillisLong();
					savedPanX = panX;
					savedPanY = panY;
					savedZoom = zoomFactor;
					zoomFactor = targetZoom = height / (getCellSize() * 6.0f);
					PhysicsEngine.Vec2 end = physics.findGoalPoint();
					worldToView(end);
					panX = -end.x + width * 0.8f;
					panY = -end.y + height - getCellSize() * zoomFactor;
					clampCamera(false, true);
					targetPanX = panX;
					targetPanY = panY;
				}
				float clamped = EngineCore.clampFloat(0.0f, rankTime == 0.0 ? 1.0f : progress, 1.0f);
				float eased = Vector2.quadBezier(new Vector2(0.0f, 0.0f), new Vector2(1.0f, 1.0f), new Vector2(0.0f, 1.0f), clamped).y;
				panX = clampedLerp(savedPanX, targetPanX, eased);
				panY = clampedLerp(savedPanY, targetPanY, eased);
				zoomFactor = clampedLerp(savedZoom, targetZoom, eased);
				PhysicsEngine.Vec2 current = physics.getPositionAt(this, simTimeF);
				worldToView(current);
				viewOffset.x = current.x;
				viewOffset.y = current.y;
			} else {
				// During a run the pan moves cameraSmoothing (10%) of the way towards centring the
				// melon each frame, and viewOffset moves halfway towards the melon.
				float targetX = -position.x + width / 2.0f;
				float targetY = -position.y + height / 2.0f;
				float smoothing = tuning.cameraSmoothing * 1.0f;
				panX = clampedLerp(panX, targetX, smoothing);
				panY = clampedLerp(panY, targetY, smoothing);
				viewOffset.x = clampedLerp(viewOffset.x, position.x, 0.5f);
				viewOffset.y = clampedLerp(viewOffset.y, position.y, 0.5f);
			}
			keepInside = false;
		}
		FloatRect bounds = new FloatRect(0.0f, 0.0f, contentWidth, contentHeight);
		float zoom = zoomFactor;
		bounds.x = (int) (bounds.x * zoom);
		float scaledY = bounds.y = (int) (bounds.y * zoom);
		bounds.width = (int) (bounds.width * zoom);
		float scaledHeight = bounds.height = (int) (bounds.height * zoom);
		bounds.y = (height - scaledY) - scaledHeight;
		// Edit mode also keeps the content top inside the screen; once the run is finished the
		// close-up is no longer clamped.
		if (!finished) {
			clampCamera(keepInside, false);
		}
		LevelItem ground = groundItem;
		// The background follows the ground strip's screen box and the zoom; for levelType 0 trees
		// scale with level height: gridSize.y 12 gives 1.5, anything under 8 gives 1.
		if (ground != null) {
			FloatRect rect = getItemRect(ground);
			float groundX = rect.x;
			float groundY = rect.y;
			float scale = zoomFactor * 5.0f;
			if (levelType == 0) {
				float treeScale = EngineCore.maxInt(gridSize.y, 8) * 0.125f;
				currentBackground.setScale(treeScale);
			}
			currentBackground.setView(scale, groundX, groundY, width, panY);
		}
	}

	public void drawMelon() {
		// melonHidden hides the melon. It is set during the intro and once the burst has finished.
		if (melonHidden) {
			return;
		}
		if (introPlaying && introPhase < 3.0f) {
			return;
		}
		float radius = getBallRadius() * zoomFactor;
		// viewOffset plus pan is the melon's screen centre.
		float x = viewOffset.x + panX;
		float y = viewOffset.y + panY;
		if (melonOnBalloon) {
			float cell = getCellSize() * zoomFactor;
			// Balloon sway is a triangle wave of 1500 ms between −0.125 and 0.125: now 0 gives
			// −0.125, 750 gives 0.125. The balloon tilts by −50 × sway degrees and the melon hangs
			// 1.5 cells below, shifted sideways by sway × cell.
			float swing = (float) now % 1500.0f / 1500.0f * 2.0f;
			float sway = ((swing > 1.0f ? 1.0f - (swing - 1.0f) : swing) - 0.5f) * 0.25f;
			if (finished) {
				sway = 0.0f;
			}
			float halfCell = cell / 2.0f;
			EngineCore.instance.drawPictureRegionRaw(itemSprites[9], x - halfCell, y - halfCell, cell, cell * 2.0f, 50.0f * -sway);
			float offset = cell * sway;
			x += offset;
			y = y + 1.5f * cell - EngineCore.absFloat(offset) * 0.5f;
		}
		EngineCore.instance.resetColor();
		// In edit mode the player's own trail (B) is drawn under the melon.
		if (editMode) {
			PhysicsEngine.Vec2 pull = pullVector;
			float pullX = pull.x;
			float zoom = zoomFactor;
			float pullY = pull.y * zoom * 2.5f;
			if ((int) (pullX * zoom * 2.5f) != 0 || (int) pullY != 0) {
				drawTrail(false);
			}
		}
		// The melon rolls only outside edit mode.
		float rotation = editMode ? 0.0f : rollAngle;
		float size = radius * 1.0f;
		float left = x - size;
		float top = y - size;
		float diameter = size * 2.0f;
		if (!drawExplosion(left, top, diameter)) {
			// While eating (action 3) an open melon with wobbling hands replaces the rolling
			// melon.
			if (actionState == 3) {
				float swing = (float) now % 1500.0f / 1500.0f * 2.0f;
				float wobble = ((swing > 1.0f ? 1.0f - (swing - 1.0f) : swing) - 0.5f) * 0.25f;
				EngineCore.instance.drawPictureRegionRaw(melonOpen, left, top, diameter, diameter, wobble * 10.0f);
				EngineCore.instance.drawPictureRegionRaw(melonHands, left, top, diameter, diameter, wobble * 20.0f);
			} else {
				EngineCore.instance.drawPictureRegionRaw(melon, left, top, diameter, diameter, rotation);
				EngineCore.instance.drawPictureRegionRaw(melonLight, left, top, diameter, diameter);
				// The mouth point is 10% left of the panda box's centre and 35% of its height
				// lower; within half the box width, actionState is set straight to 5, bypassing
				// setAction.
				if (pandaBox.contains(x, y)) {
					FloatRect box = pandaBox;
					float boxX = box.x;
					float boxWidth = box.width;
					float boxY = box.y;
					float boxHeight = box.height;
					float dx = boxX + boxWidth / 2.0f - 0.1f * boxWidth - x;
					float dy = boxY + boxHeight / 2.0f + boxHeight * 0.35f - y;
					float reach = boxWidth / 2.0f;
					// the melon is close to the panda's mouth
					if (dx * dx + dy * dy < reach * reach) {
						actionState = 5;
						EngineCore.instance.drawPictureRegionRaw(melonHands, left, top, diameter, diameter, -(dx / boxWidth) * 90.0f);
					}
				}
			}
		}
		if (!editMode) {
			// Leaving the screen horizontally loses the run. A balloon-carried melon for which
			// physics.isOffScreen(10 cells) holds wins it.
			if (!(x + diameter < 0.0f) && !(width < x - diameter)) {
				if (melonOnBalloon && physics.isOffScreen(getCellSize() * 10)) {
					win = true;
				}
			} else {
				physics.setStopOnHit(true);
			}
		}
	}

	public void prevSolution() {
		int previous = targetIndex - 1;
		showSolution(previous < 0 ? levelBuilder.size() - 1 : previous);
	}

	// flying melon pieces after the melon burst
	public final boolean drawExplosion(float x, float y, float size) {
		if (editMode) {
			return false;
		}
		// burstStart 0 means no burst, so the melon is drawn normally.
		double start = burstStart;
		if (start > 0.0) {
			// Reseeding from burstStart every frame repeats the same random numbers, so each piece
			// keeps its own path across frames.
			int seed = (int) ((long) start % 1000L);
			random.setSeed(seed);
			float progress = (float) (EngineCore.instance.nowMillis() - burstStart) / 1500.0f;
			// The melon itself is hidden after 30% (450 ms). After 1500 ms the pieces stop moving
			// and melonHidden hides the melon.
			if (progress > 0.3f) {
				physics.clearRideEnded();
			}
			if (progress > 1.0) {
				melonHidden = true;
				progress = 1.0f;
			} else if (progress < 0.0f) {
				progress = 0.0f;
			}
			float half = size / 2.0f;
			for (int i = 0; i < 4; i++) {
				// Each piece's distance scales with progress × 1000 px in its own random
				// direction, and it drops 500 px × progress while spinning; alpha (1 − progress) ×
				// 1.4 stays full until about 29% and reaches 0 at the end.
				float distance = (random.nextFloat() + 1.0f) * progress * 1000.0f;
				float dx = (random.nextFloat() - 0.5f) * distance;
				float dy = (random.nextFloat() - 0.5f) * distance;
				float spin = (random.nextFloat() + 0.5f) * progress * 690.0f;
				float alpha = EngineCore.clampFloat(0.0f, (1.0f - progress) * 1.4f, 1.0f);
				EngineCore.instance.setAlpha(alpha);
				EngineCore.instance.drawPictureRegionRaw(melonPieces[i], x + dx - half, y + dy - half + 500.0f * progress, size, size, spin);
			}
			EngineCore.instance.resetColor();
			return true;
		}
		return false;
	}

	// two-finger zoom and one-finger panning in edit mode
	public boolean handlePinch() {
		if (!editMode) {
			return false;
		}
		if (dragLocked) {
			return false;
		}
		// touchPoints follows the engine's pointers: the last reported pointer is updated or added
		// while a touch is down and removed when none is.
		if (EngineCore.instance.countTouches() > 0) {
			int touchX = EngineCore.instance.getTouchX();
			int touchY = EngineCore.instance.getTouchY();
			int pointerId = EngineCore.instance.getLastTouchId();
			IntPoint point = touchPoints.get(pointerId);
			if (point != null) {
				point.x = touchX;
				point.y = touchY;
			} else {
				touchPoints.put(pointerId, new IntPoint(touchX, touchY));
			}
		} else {
			int pointerId = EngineCore.instance.getLastTouchId();
			if (touchPoints.containsKey(pointerId)) {
				touchPoints.remove(Integer.valueOf(pointerId));
			}
		}
		int count = 0;
		int firstX = 0;
		int firstY = 0;
		int secondX = 0;
		int secondY = 0;
		// Only the first two entries in map order form the pinch pair.
		for (Map.Entry<Integer, IntPoint> entry : touchPoints.entrySet()) {
			if (count == 0) {
				firstX = entry.getValue().x;
				firstY = entry.getValue().y;
			} else {
				secondX = entry.getValue().x;
				secondY = entry.getValue().y;
			}
			if (++count < 2) {
				continue;
			}
			if (pinchEnded) {
				pinchEnded = false;
				pinching = false;
			}
			break;
		}
		// One finger left after a pinch, or after handleInput set pinchEnded, is treated as two
		// identical points, which pans without zooming.
		if (count == 1) {
			if (pinching && !pinchEnded) {
				pinching = false;
				pinchEnded = true;
			}
			if (pinchEnded) {
				secondX = firstX;
				secondY = firstY;
				count = 2;
			}
		}
		if (count >= 2) {
			float centerX = firstX + (secondX - firstX) / 2.0f;
			float centerY = firstY + (secondY - firstY) / 2.0f;
			int dx = firstX - secondX;
			int dy = firstY - secondY;
			double distance = Math.sqrt(dx * dx + dy * dy);
			if (!pinching) {
				beginPinch(centerX, centerY);
				pinchDist = distance;
			} else {
				double lastDistance = pinchDist;
				if (lastDistance > 0.0) {
					pinchDist = distance;
					double zoom = zoomFactor;
					// Zoom scales by the distance ratio within fitZoom..maxZoom: fingers moving
					// from 200 to 220 px apart at zoom 0.5 give 0.55.
					zoomFactor = EngineCore.clampFloat(fitZoom, (float) (zoom * (distance / lastDistance)), maxZoom);
				}
				updatePinchPan(centerX, centerY);
			}
			return true;
		}
		// All fingers up clears both gesture flags.
		if (touchPoints.size() == 0) {
			pinching = false;
			pinchEnded = false;
		}
		return pinching;
	}

	public void drawBackground(float offset) {
		// Draws the current background with its own scale, independent of the level camera,
		// scrolled horizontally by offset × window width.
		float size = getCellSize() * 0.75f;
		float scale = EngineCore.instance.getWindowWidth() / 2265.0f;
		currentBackground.setScale(1.0f);
		currentBackground.setView(1080.0f / size * 0.35f * scale, EngineCore.instance.getWindowWidth() * offset, height, width, 0.0f);
		currentBackground.draw();
	}

	public void resetSimulation() {
		launcher.resetAnimations();
		balloonPops.clear();
		physics.reset(this);
		// Recorded taps survive while replaying so stepSimulation can fire them again; otherwise a
		// new run starts with none.
		for (LevelItem item : items) {
			item.active = true;
			if (!replaying) {
				item.taps.clear();
			}
		}
		clearAction();
		// rankTime -1 arms the end-of-run close-up, and burstStart 0 removes any burst.
		rankTime = -1.0;
		burstStart = 0.0;
		ended = false;
		melonHidden = false;
		finished = false;
		dragLocked = false;
	}

	public void drawPanda() {
		FloatRect box = pandaBox;
		drawPandaAt(box.x, box.y, box.width, box.height, true);
	}

	public void resetInput() {
		pointerPos.x = -1;
		pointerPos.y = -1;
		dragOffset.x = 0.0f;
		dragOffset.y = 0.0f;
		draggedItem = -1;
		pinchEnded = false;
		dragging = false;
		dragLocked = false;
	}

	public void drawPandaAt(float x, float y, float w, float h, boolean withBorder) {
		Texture texture = getPandaTexture();
		if (withBorder) {
			// The border adds 13/74 of the width on each side: a 74-wide box is drawn 100 wide.
			float border = w / 74.0f * 13.0f;
			x -= border;
			y -= border;
			float border2 = border * 2.0f;
			w += border2;
			h += border2;
		}
		float progress;
		boolean eating;
		if (actionState >= 0) {
			double time = EngineCore.instance.nowMillis();
			// If the clock went back, the animation restarts from now.
			if (time < actionStart) {
				actionStart = time;
			}
			int action = actionState;
			// Each action spreads its frames over one second: eating (7 frames) at progress 0.5
			// shows frame (int)(3.5 − 1) = 2. Past one second a looping action restarts and a
			// one-shot clears.
			if (action == 1) {
				progress = (float) ((time - actionStart) / 1000.0);
				Texture[] frames = wiggleFrames;
				int frame = EngineCore.clampInt(0, (int) (frames.length * progress - 1.0f), frames.length - 1);
				texture = wiggleFrames[frame];
				eating = false;
			} else if (action == 2) {
				progress = (float) ((time - actionStart) / 1000.0);
				Texture[] frames = scratchFrames;
				int frame = EngineCore.clampInt(0, (int) (frames.length * progress - 1.0f), frames.length - 1);
				texture = scratchFrames[frame];
				eating = false;
			} else if (action == 3) {
				progress = (float) ((time - actionStart) / 1000.0);
				Texture[] frames = eatFrames;
				int frame = EngineCore.clampInt(0, (int) (frames.length * progress - 1.0f), frames.length - 1);
				texture = eatFrames[frame];
				eating = true;
			} else if (action == 4) {
				progress = (float) ((time - actionStart) / 1000.0);
				Texture[] frames = cryFrames;
				int frame = EngineCore.clampInt(0, (int) (frames.length * progress - 1.0f), frames.length - 1);
				texture = cryFrames[frame];
				eating = false;
			} else {
				// State 5 holds the first eating frame; other states keep the base image.
				texture = action == 5 ? eatFrames[0] : texture;
				progress = 0.0f;
				eating = false;
			}
			if (progress > 1.0) {
				if (keepPlaying) {
					actionStart = time;
				} else {
					clearAction();
				}
			}
		} else {
			progress = 0.0f;
			eating = false;
		}
		float offsetY = 0.075f * h;
		// After a win, eight stars turn around the panda in alternating directions and grow over
		// the first second after rankTime; with rankTime -1 they are full size.
		if (eating && finished) {
			int starSize = (int) (1.75f * w);
			for (int i = 0; i < 8; i++) {
				double base = EngineCore.instance.nowMillis() * 0.01;
				double index = i;
				float angle = (float) (base + index * 25.0) % 360.0f;
				// Alpha rises with the angle and folds back above 0.4: angle 45 gives 0.4, angle
				// 60 about 0.27.
				float alpha = EngineCore.absFloat(4.0f * angle % 360.0f / 360.0f) * 0.4f * 2.0f;
				if (alpha > 0.4f) {
					alpha = 0.4f - (alpha - 0.4f);
				}
				EngineCore.instance.setAlpha(alpha);
				if (i % 2 == 0) {
					angle = -angle;
				}
				float centerX = x + w / 2.0f;
				float centerY = y + offsetY + h / 2.0f;
				double currentMillis = EngineCore.instance.currentTimeMillisLong();
				float grow = EngineCore.clampFloat(0.0f, (float) ((currentMillis - rankTime) / 1000.0), 1.0f);
				if (rankTime == -1.0) {
					grow = 1.0f;
				}
				float starF = (int) (starSize * grow);
				float starHalf = starF / 2.0f;
				EngineCore.instance.drawPictureRegionRaw(starSprite, centerX - starHalf, centerY - starHalf, starF, starF, angle);
			}
			EngineCore.instance.resetColor();
		}
		EngineCore.instance.drawPictureRegionRaw(texture, x, y + offsetY, w, h);
		if (actionState == 4) {
			// tears falling alternately from both eyes
			float dropSize = w / 20.0f;
			float rightX = x + 0.57f * w;
			float rightY = h * 0.49f + y;
			float leftX = x + 0.28f * w;
			float leftY = y + w * 0.5f;
			boolean left = true;
			for (int i = 0; i < 6; i++) {
				while (progress > 1.0f) {
					progress -= 1.0f;
				}
				float fall = progress * dropSize * 5.0f;
				float drop = progress * progress * dropSize * 10.0f;
				float angle = EngineCore.clampFloat(0.0f, 120.0f * progress, 90.0f) + 90.0f;
				EngineCore.instance.setAlpha(1.0f - progress);
				if (left) {
					float negativeSize = -dropSize;
					EngineCore.instance.drawPictureRegionRaw(dropSprite, leftX - fall, leftY + drop, negativeSize / 2.0f, negativeSize, -angle);
				} else {
					EngineCore.instance.drawPictureRegionRaw(dropSprite, rightX + fall, rightY + drop, dropSize / 2.0f, dropSize, angle + 180.0f);
				}
				left = !left;
				progress += 1.0f / 6;
			}
			EngineCore.instance.resetColor();
		}
	}

	public void resetStart() {
		// The rider sits at startPos with zero angle and power, so no shot is pending until the
		// player pulls again.
		physics.initRider(startPos.x, startPos.y, 0.0f, 0.0f, 0.0f, 0.0f);
		pullVector.x = 0.0f;
		pullVector.y = 0.0f;
		dragging = false;
		resetSimulation();
	}

	public void drawPandaIdle(float x, float y, float w, float h, boolean withBorder) {
		int savedState = actionState;
		// actionState is saved and restored around the call, so the base image is drawn without
		// disturbing the running action.
		actionState = -1;
		drawPandaAt(x, y, w, h, withBorder);
		actionState = savedState;
	}

	public void rotateSelectedItem() {
		int index = hoverItem;
		if (index >= 0 && index < items.size()) {
			LevelItem item = items.get(hoverItem);
			// Turns by the type's rotation step, wrapping below 0: angle 0 becomes 315. Type 9 has
			// step 0 and keeps its angle. The user layer is rebuilt and the shot reset.
			int angle = item.angle - getRotationStep(item.type);
			item.angle = angle;
			if (angle < 0) {
				angle += 360;
				item.angle = angle;
			}
			buildPhysics(true);
			resetStart();
		}
	}

	public void drawTrail(boolean primary) {
		PhysicsEngine.Vec2[] trail = ghostTrailB;
		if (primary) {
			trail = ghostTrailA;
		}
		// Dots shrink linearly from a third of four radii towards a twelfth: at radius 126 and
		// zoom 1 they go from 168 down by 12.6 per dot.
		float size = getBallRadius() * zoomFactor * 4.0f;
		float startSize = size / 3.0f;
		float step = (startSize - size / 12.0f) / 10.0f;
		for (int i = 0; i < 10 && trail[i] != null; i++) {
			float dotSize = startSize - i * step;
			PhysicsEngine.Vec2 point = trail[i].copy();
			worldToView(point);
			float dotX = (int) panX + point.x;
			float half = dotSize / 2.0f;
			EngineCore.instance.drawTexture(buttonActive, dotX - half, (int) panY + point.y - half, dotSize, dotSize);
		}
		// resetSimulation runs after every trail draw, which also clears balloonPops and the panda
		// action.
		resetSimulation();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
	}

	public void clampCamera(boolean clampTop, boolean free) {
		// panY is kept ≥ 0 and, unless free, panX ≤ 0 and the projected right edge of the content
		// at or past the screen's right; clampTop also pulls the content's top edge up to the
		// screen top.
		if (panY < 0.0f) {
			panY = 0.0f;
		}
		if (panX > 0.0f && !free) {
			panX = 0.0f;
		}
		scratch.x = contentMaxX;
		scratch.y = contentMaxY;
		worldToScreen(scratch);
		int right = (int) scratch.x;
		int top = (int) scratch.y;
		int screenWidth = width;
		if (right < screenWidth && !free) {
			panX += screenWidth - right;
		}
		if (top > 0 && clampTop) {
			panY -= top;
		}
	}

	public void showSolution(int index) {
		playSolution(index, 0);
	}

	public void startEating() {
		// Only takes effect while some panda action is active, and also clears finished.
		if (actionState != -1) {
			actionState = 3;
			finished = false;
		}
	}

	public void playSolution(int index, int variant) {
		ArrayList<LevelItem> items = this.items;
		if (items == null) {
			return;
		}
		if (items.size() == 0) {
			return;
		}
		if (startItem == null) {
			return;
		}
		// Out-of-range indices change nothing. Otherwise levelBuilder replays that solution and
		// variant from the launch point, edit mode ends and the run clock restarts; appearTime 0
		// and introSkipped keep the intro from running again.
		if (index >= 0 && index < levelBuilder.size()) {
			targetIndex = index;
			Vector2 pos = getItemPosition(startItem);
			startPos.x = pos.x + getCellSize() * 1.5f;
			startPos.y = pos.y + getCellSize() * 3;
			int x = (int) startPos.x;
			int y = (int) startPos.y;
			levelBuilder.play(this, x, y, index, variant);
			replaying = true;
			editMode = false;
			lastFrameTime = -1.0;
			launcher.resetAndSnapOffset();
			touchPoints.clear();
			for (LevelItem item : this.items) {
				item.appearTime = 0.0;
			}
			introSkipped = true;
		}
	}

	public int getBallRadius() {
		// At 256 per cell this is 126.
		return getCellSize() / 2 - 2;
	}

	public void recordTap(int index, float time) {
		double tapTime = time;
		double scale = timeScale;
		LevelItem item = items.get(index);
		// The tap time is divided by timeScale before storing: 50 ms on the slow-motion clock
		// (0.1) is stored as 500, and animStart takes the same value through a float cast.
		double stored = item.animStart = (float) (tapTime / scale);
		item.taps.add(Double.valueOf(stored));
	}

	public void removeItem(int index) {
		if (index >= 0 && index < items.size()) {
			// Deactivates rather than removes, so every stored index stays valid.
			items.get(index).active = false;
		}
	}

	public void playSolutionFor(int angle, int power) {
		ArrayList<LevelItem> items = this.items;
		if (items == null) {
			return;
		}
		if (items.size() == 0) {
			return;
		}
		if (startItem == null) {
			return;
		}
		// lookup gives a solution index in x and its variant in y.
		IntPoint solution = levelBuilder.lookup(angle, power);
		playSolution(solution.x, solution.y);
	}

	public void loadSounds() {
		for (int i = 0; i < 34; i++) {
			// -1 marks no sound, which type 9 keeps; most types share the bouncer sound, types 11
			// to 13 the spike sound, and types 15 to 33 the bouncer sound.
			soundIds[i] = -1;
		}
		int bounceSound = EngineCore.instance.loadSound("sounds/bouncer.mp3");
		int spikeSound = EngineCore.instance.loadSound("sounds/spike.mp3");
		sndPump = EngineCore.instance.loadSound("sounds/pump.mp3");
		sndBalloon = EngineCore.instance.loadSound("sounds/balloon_ex.mp3");
		sndRoll = EngineCore.instance.loadSound("sounds/roll.mp3");
		sndLoop = -1;
		sndSad = EngineCore.instance.loadSound("sounds/sad.mp3");
		sndEat = EngineCore.instance.loadSound("sounds/eating.mp3");
		sndPopup = EngineCore.instance.loadSound("sounds/popup.mp3");
		sndStart = EngineCore.instance.loadSound("sounds/start.mp3");
		EngineCore.instance.setSoundVolume(sndEat, 25);
		EngineCore.instance.setSoundVolume(sndPump, 35);
		EngineCore.instance.setSoundVolume(sndPopup, 50);
		EngineCore.instance.setSoundVolume(sndStart, 50);
		soundIds[0] = bounceSound;
		soundIds[1] = bounceSound;
		soundIds[2] = bounceSound;
		soundIds[3] = bounceSound;
		soundIds[4] = bounceSound;
		soundIds[5] = bounceSound;
		soundIds[6] = EngineCore.instance.loadSound("sounds/booster.mp3");
		soundIds[7] = EngineCore.instance.loadSound("sounds/spring.mp3");
		soundIds[8] = bounceSound;
		// Type 10 loads start.mp3 as its own handle at volume 40, separate from sndStart.
		soundIds[10] = EngineCore.instance.loadSound("sounds/start.mp3");
		EngineCore.instance.setSoundVolume(soundIds[10], 40);
		soundIds[11] = spikeSound;
		soundIds[12] = spikeSound;
		soundIds[13] = spikeSound;
		soundIds[14] = EngineCore.instance.loadSound("sounds/happy.mp3");
		EngineCore.instance.setSoundVolume(soundIds[14], 85);
		soundIds[5] = bounceSound;
		for (int i = 15; i < 34; i++) {
			soundIds[i] = bounceSound;
		}
	}

	public Tuning getTuning() {
		return tuning;
	}

	// touch handling: placing items, pulling the start and tapping pumps
	public boolean handleInput() {
		if (physics == null) {
			return false;
		}
		if (introPlaying) {
			return false;
		}
		// touchActive hides the tutorial hands while a finger is down.
		touchActive = EngineCore.instance.countTouches() > 0;
		// A touch starting within toolbarGrabWidth of the left edge locks input to the toolbar.
		// toolbarGrabWidth is half a button, or 0 when the toolbar is hidden.
		if (EngineCore.instance.countTouches() > 0 && !dragging && EngineCore.instance.getTouchX(0) <= toolbarGrabWidth) {
			dragLocked = true;
		}
		// A pinch or pan cancels any pull in progress.
		if (handlePinch()) {
			resetStart();
			pointerPos.x = -1;
			pointerPos.y = -1;
		} else if (EngineCore.instance.countTouches() > 0) {
			int touchX = EngineCore.instance.getTouchX(0);
			int touchY = EngineCore.instance.getTouchY(0);
			FloatRect area = toolArea;
			float x = touchX;
			float y = touchY;
			// Outside the toolbar and not locked to it, a touch first tries to grab a placed user
			// item, then the launcher.
			if (!area.contains(x, y) && !dragLocked) {
				if (startItem != null && editMode) {
					for (int i = 0; i < items.size(); i++) {
						LevelItem item = items.get(i);
						if (item.userItem && item.placed) {
							FloatRect rect = getItemRect(items.get(i));
							// A quarter of the width is accepted beyond the box diagonally, so
							// small items are easier to grab.
							float margin = rect.width / 4.0f;
							if (rect.contains(x, y)
									|| rect.contains(x - margin, y - margin)
									|| rect.contains(x - margin, y + margin)
									|| rect.contains(margin + x, y - margin)
									|| rect.contains(margin + x, y + margin)) {
								draggedItem = i;
								dragLocked = true;
								// The grip point is kept relative to the box's bottom-left, so the
								// item does not jump to the finger.
								dragOffset.x = x - rect.x;
								dragOffset.y = y - (rect.y + rect.height);
								playPopupSound();
								return true;
							}
						}
					}
					Vector2 pos = getItemPosition(startItem);
					startPos.x = pos.x + getCellSize() * 1.5f;
					startPos.y = pos.y + getCellSize() * 3;
					int startX = (int) startPos.x;
					int startY = (int) startPos.y;
					FloatRect startRect = getItemRect(startItem);
					IntPoint pointer = pointerPos;
					int pointerX = pointer.x;
					// A pull must start on the launcher box; its anchor is the box centre
					// horizontally and a quarter down. A touch elsewhere sets pinchEnded, so
					// handlePinch pans with one finger on the next frame.
					if (pointerX == -1) {
						if (startRect.contains(x, y)) {
							pointerPos.x = (int) (startRect.x + startRect.width / 2.0f);
							pointerPos.y = (int) (startRect.y + startRect.height / 4.0f);
						} else {
							pinchEnded = true;
						}
					} else {
						PhysicsEngine.Vec2 pull = pullVector;
						float zoom = zoomFactor;
						// The pull is in world units, screen distance divided by zoom, with y
						// flipped to point up, and is capped at maxPull (512).
						pull.x = (pointerX - touchX) / zoom;
						pull.y = -(pointer.y - touchY) / zoom;
						if (!dragging) {
							dragging = true;
							app.clearFlipped();
						}
						float length = pullVector.length();
						if (length > getTuning().maxPull) {
							pullVector.normalize();
							pullVector.x *= getTuning().maxPull;
							pullVector.y *= getTuning().maxPull;
							length = pullVector.length();
						}
						PhysicsEngine.Vec2 direction = PhysicsEngine.makePoint(pullVector.x, pullVector.y);
						direction.normalize();
						// Launch angle is atan2(−x, y) in degrees mapped to 0..360, power the
						// percentage of maxPull: pull (0, 256) gives angle 0 and power 50, pull
						// (−512, 0) gives angle 90 and power 100.
						float degrees = (float) EngineCore.radToDeg(Math.atan2(-direction.x, direction.y));
						float launchAngle = degrees < 0.0f ? degrees + 360.0f : degrees;
						float power = length / getTuning().maxPull * 100.0f;
						snapToStart = false;
						if (EngineCore.absFloat(startAngle - launchAngle) < 5.0f && EngineCore.absFloat(startPower - power) < 5.0f) {
							snapToStart = true;
						}
						// The special world also computes trail A for the level's own shot, the
						// guide drawn in drawItems.
						if (app.isSpecialWorld()) {
							physics.initRider(startX, startY, startAngle, startPower, getTuning().maxPull, getTuning().launchSpeed);
							resetSimulation();
							computeTrail(true);
						}
						physics.initRider(startX, startY, launchAngle, power, getTuning().maxPull, getTuning().launchSpeed);
						resetSimulation();
						computeTrail(false);
					}
				} else {
					// Outside edit mode the touch is only stored, for a pump tap on release.
					pointerPos.x = touchX;
					pointerPos.y = touchY;
					pinchEnded = true;
				}
			} else {
				pointerPos.x = touchX;
				pointerPos.y = touchY;
				if (!dragLocked) {
					// A touch on a toolbar slot takes the first unplaced user item of that type,
					// marks it placed and parks it at -1000 until the drag moves it.
					for (Map.Entry<Integer, FloatRect> entry : itemBounds.entrySet()) {
						Integer type = entry.getKey();
						if (entry.getValue().contains(x, y)) {
							draggedItem = -1;
							for (int i = 0; i < items.size(); i++) {
								LevelItem item = items.get(i);
								if (item.userItem && !item.placed && item.type == type.intValue()) {
									draggedItem = i;
									item.placed = true;
									item.x = -1000.0f;
									item.y = -1000.0f;
									item.angle = 0;
									dragOffset.x = 0.0f;
									dragOffset.y = 0.0f;
									updateItemCounts();
									playPopupSound();
									break;
								}
							}
						}
					}
				} else {
					int dragged = draggedItem;
					if (dragged != -1) {
						LevelItem item = items.get(dragged);
						// Over the toolbar the dragged item is parked off-screen and the spot
						// counts as valid.
						if (toolArea.contains(pointerPos.x, pointerPos.y)) {
							item.x = -1000.0f;
							item.y = -1000.0f;
							placementValid = true;
						} else {
							scratch.x = x - dragOffset.x;
							scratch.y = y - dragOffset.y;
							screenToWorld(scratch);
							// The finger position minus the grip offset becomes a grid position,
							// clamped to at least 0.
							moveItem(item, EngineCore.maxFloat(0.0f, scratch.x / getCellSize()), EngineCore.maxFloat(0.0f, scratch.y / getCellSize()));
							EngineCore.logDebug("Game",
									"move item = " + draggedItem + " to " + scratch.x + ", " + scratch.y + " (" + item.x + ", "
									+ item.y + ")");
						}
					}
				}
				dragLocked = true;
			}
		} else {
			// Release after a drag or toolbar touch: the item snaps to the nearest free spot, goes
			// back to the toolbar if released over it, counts and user bodies are rebuilt and the
			// shot is reset.
			if (dragLocked) {
				app.markFlipStart();
				dragLocked = false;
				int dragged = draggedItem;
				if (dragged != -1) {
					LevelItem item = items.get(dragged);
					findFreePosition(item);
					if (toolArea.contains(pointerPos.x, pointerPos.y)) {
						item.placed = false;
					}
					playPopupSound();
				}
				updateItemCounts();
				buildPhysics(true);
				resetStart();
			} else if (editMode && pointerPos.x != -1) {
				if (snapToStart) {
					EngineCore.logDebug("Game", "Snap to default start");
					int startX = (int) startPos.x;
					int startY = (int) startPos.y;
					physics.initRider(startX, startY, startAngle, startPower, getTuning().maxPull, getTuning().launchSpeed);
				}
				resetSimulation();
				editMode = false;
				lastFrameTime = -1.0;
				launcher.resetAndSnapOffset();
				touchPoints.clear();
				zooming = true;
				playStartSound();
			} else if (!replaying) {
				// tap on the nearest pump
				float bestDistance = -1.0f;
				int bestIndex = -1;
				for (int i = 0; i < items.size(); i++) {
					LevelItem item = items.get(i);
					if (item.type == 10) {
						FloatRect rect = getItemRect(item);
						// A pump accepts taps within one scaled cell around it and only while its
						// animation is idle (animStart ≤ 1); the nearest one wins and the tap's
						// simTime is recorded for replays.
						rect.inset(-getCellSize() * zoomFactor);
						if (rect.contains(pointerPos.x, pointerPos.y) && item.animStart <= 1.0) {
							float distance = pointerPos.distanceTo(rect.getCenter());
							if (bestIndex == -1 || distance < bestDistance) {
								bestIndex = i;
								bestDistance = distance;
							}
						}
					}
				}
				if (bestIndex != -1) {
					LevelItem item = items.get(bestIndex);
					physics.setSurfaceActive(bestIndex, true);
					item.animStart = getTime();
					item.taps.add(Double.valueOf(simTime));
					playPumpSound();
				}
			}
			// Every release clears the pointer and drag state.
			pointerPos.x = -1;
			pointerPos.y = -1;
			dragOffset.x = 0.0f;
			dragOffset.y = 0.0f;
			draggedItem = -1;
			pinchEnded = false;
			dragging = false;
		}
		return false;
	}

	public void setFrozen(boolean frozen) {
		this.frozen = frozen;
	}

	public void setScreenSize(int width, int height) {
		this.width = width;
		this.height = height;
		// A new size makes the next updateCamera redo the layout.
		needsRebuild = true;
	}

	public boolean isLevelWon() {
		return physics.hasReachedGoal();
	}

	public void skipIntro() {
		introSkipped = true;
	}

	public int getRotationStep(int type) {
		// Type 9 cannot rotate; every other type turns in 45-degree steps.
		if (type == 9) {
			return 0;
		}
		return 45;
	}

	// maps item types that share behaviour onto one type
	public int normalizeType(int type) {
		// Applied while items are read, so types 3, 5, 12 and 13 are stored as 2, 4, 11 and 11.
		if (type == 3) {
			return 2;
		}
		if (type == 5) {
			return 4;
		}
		if (type == 12) {
			return 11;
		}
		if (type == 13) {
			return 11;
		}
		return type;
	}

	public int getCellSize() {
		// Fixed world size of one grid cell; item boxes, ball radius and zoom limits all derive
		// from it.
		return 256;
	}

	// physics repeats the latest slide event every frame, so the loop is switched only on changes
	public void updateRollSound(int lineId) {
		// A negative lineId means no sliding contact and stops the loop.
		if (lineId >= 0 && !rolling) {
			EngineCore.instance.setSoundLooping(sndRoll, true);
		} else if (lineId < 0 && rolling) {
			EngineCore.instance.stopSound(sndRoll);
		}
		rolling = lineId >= 0;
	}

	public final boolean drawsInFront(int type) {
		// Types 0, 1, 6 to 9, 14 and all negative types stay in the back layer, which drawItems
		// draws before the melon.
		switch (type) {
			case 2:
			case 3:
			case 4:
			case 5:
			case 10:
			case 11:
			case 12:
			case 13:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
				return true;
			default:
				return false;
		}
	}

	/**
	 * A balloon pop: world position and scaled-clock time from addPop.
	 */
	public class Touch {
		public float x;
		public float y;
		public double time;

		public Touch(float x, float y, double time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}
	}

	/**
	 * Shared with the physics through getTuning; here maxPull caps the pull and is passed with
	 * launchSpeed to initRider, and cameraSmoothing sets the run camera's follow rate.
	 */
	public class Tuning {
		public float maxPull = 512.0f;
		public float launchSpeed = 350.0f;
		public float gravity = 9.0f;
		public float lineFriction = 10.0f;
		public float speedBoost = 45.0f;
		public float bouncePush = 45.0f;
		public float launchBoost = 40.0f;
		public float fanForce = 50.0f;
		public float climbSpeed = 50.0f;
		public float mountSpeed = 75.0f;
		public float slidePower = 100.0f;
		public float crawlDecay = 5.0f;
		public float bounceDamping = 25.0f;
		public float maxSlideSpeed = 100.0f;
		public float mountAngle = 45.0f;
		public float airResistance = 35.0f;
		public float edgeFriction = 10.0f;
		public float mountedFrictionScale = 100.0f;
		public float cameraSmoothing = 0.1f;
		public float timeScale = 0.1f;
		public float triggerDelay = 50.0f;
	}

	/**
	 * One item in grid units; taps holds pump tap times for replays, animStart and appearTime
	 * drive its animation and intro reveal, and seed varies its dust cloud.
	 */
	public class LevelItem {
		public boolean revealed;
		public ArrayList<Double> taps = new ArrayList<>();
		public float x;
		public float y;
		public int angle;
		public int type;
		public int power;
		public boolean active;
		public double animStart;
		public boolean inFront;
		public boolean userItem;
		public boolean optional;
		public boolean placed;
		public double appearTime;
		public float seed;

		public LevelItem(int x, int y, int angle, int type, boolean userItem, boolean optional) {
			this.x = x;
			this.y = y;
			this.angle = angle;
			this.type = type;
			power = 0;
			active = true;
			animStart = 0.0;
			inFront = false;
			this.userItem = userItem;
			this.optional = optional;
			// An optional item is a user item as well.
			if (optional) {
				this.userItem = true;
			}
			placed = false;
			appearTime = -1.0;
			// A random seed per item, read by drawIntroDust for the cloud's duration, size and
			// spin.
			seed = EngineCore.randomFloat();
		}

		/**
		 * Types 30 and 31 sort after the other items of their row.
		 */
		public int sortOrder() {
			int itemType = type;
			if (itemType != 30 && itemType != 31) {
				return 0;
			}
			return 1;
		}
	}
	
}

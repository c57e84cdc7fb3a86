/*
 * Draws an animated main-menu scene in layers: a solid fill, a rotated backdrop texture, three
 * layers of rotating star tiles, decoration sprites placed on a 30 by 14 unit grid, a panda drawn
 * through GameLevel, and a black bar along the bottom. initialize must run before draw, because it
 * stores the level and loads the backdrop, the star image and the decorations. draw recomputes
 * scale and margins from the render size each frame. computeBounds, anchorX and anchorY turn unit
 * coordinates into pixels with those values, so they use the latest draw. animateBackground
 * reseeds the shared random generator every frame.
 */
package unnamed;

import java.util.ArrayList;

public class Scene
{
	/**
	 * Pixels per unit, recomputed in each draw.
	 */
	public float scale = 10.0f;

	public int screenWidth = 800;
	public int screenHeight = 600;

	/**
	 * Leftover pixels after fitting the 30x14 grid. Right and bottom hold the whole leftover; left
	 * and top hold half of it.
	 */
	public float rightMargin = 0, bottomMargin = 0, leftMargin = 0, topMargin = 0;

	public GameLevel level;

	public double angle;

	/**
	 * Time in milliseconds of the last idle-action trigger.
	 */
	public double lastTime = 0;

	public Texture backdrop;
	public Sprite starsTexture;

	/**
	 * flipX and flipY act as anchor codes for anchorX and anchorY: 2 adds the right or bottom
	 * margin, 0 the left or top margin, and other values add none.
	 */
	public class Decoration
	{
		public Decoration(Sprite t, float xpos, float ypos, float width, float height, int fx, int fy)
		{
			texture = t;
			x = xpos;
			y = ypos;
			this.width = width;
			this.height = height;
			flipX = fx;
			flipY = fy;
		}

		public Sprite texture;
		public float x, y;
		public float width, height;
		public int flipX, flipY;
	}

	public ArrayList<Decoration> decorations;

	public void addDecoration(Sprite t, float xpos, float ypos, float w, float h, int fx, int fy)
	{
		decorations.add(new Decoration(t, xpos, ypos, w, h, fx, fy));
	}

	/**
	 * Uses x anchor 0 (left margin) and y anchor 1 (no vertical margin).
	 */
	public void addNamedDecoration(String image, float xpos, float ypos, float w, float h)
	{
		Sprite t = EngineCore.instance.findImage(image);

		addDecoration(t, xpos, ypos, w, h, 0, 1);
	}

	public ParticleSystem particles = new ParticleSystem();

	public Scene()
	{
		decorations = new ArrayList<Decoration>();
		random = new SeededRandom();
	}

	public SeededRandom random;

	public void refreshStars()
	{
		// particles are only reset on new year's eve (date code ending in 1231)
		final int dateCode = EngineCore.instance.getDateCode();

		boolean stars = false;

		if( dateCode % 10000 == 1231) {
			stars = true;
		}

		if( stars) {
			particles.reset();
		}
	}

	public void draw(boolean isGameReadyForDraw)
	{
		screenWidth = EngineCore.instance.getRenderWidth();
		screenHeight = EngineCore.instance.getRenderHeight();

		// Example: 1920x1080 gives min(64, 77.1) = 64 pixels per unit, so 30 units span the full
		// width.
		scale = EngineCore.minFloat(screenWidth / 30.0f, screenHeight / 14.0f);

		// clear background

		EngineCore.instance.setColorBytes(50, 50, 100);
		EngineCore.instance.setColorBytes(11, 39, 49);

		EngineCore.instance.drawRect(0.0f, 0.0f, screenWidth, screenHeight);
		EngineCore.instance.resetColor();

		{
		    EngineCore.instance.setColorBytes(74, 175, 196);
			// The backdrop is drawn as a square as wide as the screen, centred vertically and
			// rotated 90 degrees.
			EngineCore.instance.drawPictureRegion(backdrop, 0, (screenHeight - screenWidth) / 2, screenWidth, screenWidth, 90.0f);
		}

		{
			// The star pattern rotates about a point centred horizontally, 30 units below the
			// bottom edge.
			animateBackground( screenWidth / 2, screenHeight + scale * 30);
		}

		refreshStars();

		// Example at 1920x1080 with scale 64: right margin 0, bottom margin 1080-896 = 184, top
		// margin 92.
		float rightMissing = screenWidth - toPixels(30.0f);
		float bottomMissing = screenHeight - toPixels(14.0f);

		rightMargin = rightMissing;
		bottomMargin = bottomMissing;
		leftMargin = rightMissing / 2.0f;
		topMargin = bottomMissing / 2.0f;

		// draw scene decoration textures
		{
			EngineCore.instance.resetColor();

			EngineCore.instance.setColorBytes((int)(255 * 0.015f), (int)(255 * 0.08f), (int)(255 * 0.10f));

			for(int i=0;i<decorations.size();i++) {
				Decoration d = decorations.get(i);

				FloatRect area = computeBounds(d.x, d.y, d.width, d.height, d.flipX, d.flipY);

				// For named decorations (flipX 0, flipY 1), this gives alignment values fx 1 and
				// fy 2.
				int fx = d.flipX == 2 ? 2 : ( d.flipX == 1 ? 0 : 1);
				int fy = d.flipY == 2 ? 0 : ( d.flipY == 1 ? 2 : 1);

				EngineCore.instance.drawTextureAligned(d.texture, area.x, area.y, area.width, area.height, fx, fy, 0);
			}
		}

		{
			// The panda is 2x2 units at unit x 21.1, on the bottom row.
			FloatRect area = computeBounds(21.1f, 0.0f, 2.0f, 2.0f, 0, 1);

			drawPanda( area.x, area.y, area.width, area.height, !isGameReadyForDraw);
		}

		// The bar is a quarter unit high and overhangs the left, right and bottom edges by a few
		// pixels.
		int barH = (int)(scale / 4.0f);

		EngineCore.instance.setColorBytes(0,0,0);

		EngineCore.instance.drawRect(-5, screenHeight - barH, screenWidth + 10, barH + 5);
	}

	public void drawPanda(float x, float y, float w, float h, boolean idle)
	{
		double frameTime = EngineCore.instance.nowMillis();

		// If the clock goes backwards, the baseline is reset so the next trigger comes five
		// seconds from now.
		if( frameTime < lastTime) {
			lastTime = frameTime;
		}

		// trigger an idle animation every five seconds
		if( frameTime - lastTime > 5000) {
			lastTime = frameTime;

			level.playIdleAction();
		}

		// The idle pose is drawn until the game reports it is ready to draw.
		if( idle) {
			level.drawPandaIdle(x, y, w, h, true);
		} else {
			level.drawPandaAt(x, y, w, h, true);
		}
	}

	// draws a grid of star sprites around (cx, cy), rotated by rotation degrees
	public void drawTiledPattern(float cx, float cy, float scale, float alpha, float rotation, boolean rotate)
	{
		final float radians = EngineCore.degToRad(rotation);
		final float s = EngineCore.sin(radians);
		final float c = EngineCore.cos(radians);

		// (cx/scale+1)*scale works out to cx+scale, so the grid is a square reaching min(cx,
		// cy)+scale from the centre in each direction, stepped by scale.
		float starSide = scale / 2.0f;
		float side = EngineCore.minFloat( (cx / scale + 1.0f) * scale, (cy / scale + 1.0f) * scale);
		float x0 = cx - side;
		float y0 = cy - side;

		for(float x=x0;x<cx + side; x += scale) {
			for(float y=y0;y<cy + side; y += scale) {
				// Alpha wanders by up to ±0.25 per tile, clamped to 0..1. Because the parameter is
				// reassigned, each tile starts from the previous tile's value.
				alpha = EngineCore.clampFloat(0.0f, alpha + (random.nextIntBelow(1000) / 1000.0f - 0.5f) * 0.5f, 1.0f);

				EngineCore.instance.setAlpha(alpha);

				// Rotates each grid point about (cx, cy) by the given angle.
				float xc = x - cx, yc = y - cy;

				float fx = xc * c - yc * s + cx;
				float fy = xc * s + yc * c + cy;

				if( rotate) {
					// The rotated layer adds a random quarter turn plus 45 degrees per tile. The
					// other branch offsets by half the tile size instead.
					float r = rotation + 90 * random.nextIntInRange(0,3) + 45;

					EngineCore.instance.drawTextureRotated(starsTexture, fx, fy, scale, scale, r);
				} else {
					EngineCore.instance.drawTextureRotated(starsTexture, fx - starSide, fy - starSide, scale, scale, rotation);
				}
			}
		}
	}

	public float smoothedAngle = 0;

	public void animateBackground(float wx, float wy)
	{
		// Reseeding every frame makes the random sequence, and so the tile alphas and turns, the
		// same each frame.
		random.setSeed(19890109);

		double frameDelta = EngineCore.instance.getFrameDelta();

		// Frame gaps over 100 ms are clamped to 30, so the angle does not jump after a stall.
		if( frameDelta > 100) {
			EngineCore.logInfo("TAG", " block frameTime: " + frameDelta);

			frameDelta = 30;
		}

		// Example: a 16 ms frame adds 0.0016 degrees.
		angle += frameDelta / 10000.0f;

		// Wraps past 400 to keep the angle bounded.
		if( angle > 400) {
			angle -= 360;
		}

		float angleStarsInPage = (float)angle;

	    smoothedAngle = EngineCore.lerp(smoothedAngle, angleStarsInPage, 0.8f);

	    angleStarsInPage = smoothedAngle;

		angleStarsInPage %= 360;

		// Three layers with tiles of width screenWidth/7, /8 and /9. The last two use half the
		// alpha, and only the third turns each tile.
		int scale = 7;

		float alpha = 200 / 256.0f;

		drawTiledPattern( wx, wy, screenWidth / (float)scale, alpha, angleStarsInPage, false);

		alpha /= 2;

		drawTiledPattern( wx, wy, screenWidth / (float)(scale + 1), alpha, angleStarsInPage, false);

		drawTiledPattern( wx, wy, screenWidth / (float)(scale + 2), alpha, angleStarsInPage, true);
	}

	/**
	 * The level is stored before the onInit hook runs, so subclasses can use it there. Decoration
	 * positions and sizes are in grid units.
	 */
	public void initialize(GameLevel level)
	{
		this.level = level;

		onInit();

		backdrop = new Texture("worlds/main_menu_blend.webp");

		starsTexture = EngineCore.instance.findImage("stars");

	   	addNamedDecoration("tree1", 0*3.0f, 0.0f*1.0f, 7.0f, 12.0f);
	   	addNamedDecoration("treetop2", -2.0f, 9.0f*1.0f, 12.0f, 10.0f);
	   	addNamedDecoration("tree5", 24.0f, 0.0f, 7.0f, 12.0f);
	   	addNamedDecoration("treetop1", 21.0f, 7.5f, 12.0f, 10.0f);

	   	addNamedDecoration("plant_small_1", -1.0f, 0.0f, 4.0f, 2.0f);
	   	addNamedDecoration("plant_big_1", 4.0f, 0.0f, 5.0f, 3.0f);
	   	addNamedDecoration("plant_small_3", 6.0f, 0.0f, 4.0f, 2.0f);
	   	addNamedDecoration("plant_small_6", 8.0f, 0.0f, 4.0f, 2.0f);
	   	addNamedDecoration("plant_small_4", 11.5f, 0.0f, 4.0f, 2.0f);

	   	addNamedDecoration("plant_big_2", 13.0f, 0.0f, 5.0f, 5.0f);

	   	addNamedDecoration("plant_small_5", 17.0f, -0.5f, 4.0f, 2.0f);

	   	addNamedDecoration("plant_small_1", 23.0f, 0.0f, 4.0f, 2.0f);
	   	addNamedDecoration("plant_small_2", 28.0f, 0.0f, 4.0f, 2.0f);

		particles.init();
	}

	/**
	 * Example: (21.1, 0, 2, 2, 0, 1) at scale 64 gives x = 1350.4 + leftMargin, y = screenHeight -
	 * 128, w = h = 128. Subtracting h turns the bottom edge into the top-left corner.
	 */
	public FloatRect computeBounds(float x, float y, float width, float height, int xAnchor, int yAnchor)
	{
		float ax = anchorX(x, xAnchor);
		float ay = anchorY(y, yAnchor);

		float w = toPixels(width);
		float h = toPixels(height);

		ay -= h;

		return(new FloatRect(ax, ay, w, h));
	}

	public void resetTimer()
	{
		lastTime = EngineCore.instance.nowMillis();
	}

	// game level scale factor

	public float toPixels(float p)
	{
		return(p * scale);
	}

	/**
	 * Anchor 2 adds the right margin, 0 adds the left margin, and any other value adds none.
	 */
	public float anchorX(float x, int anchor)
	{
		float computed = scale * x;

		if( anchor == 2) {
			computed += rightMargin;
		} else if( anchor == 0) {
			computed += leftMargin;
		}

		return(computed);
	}

	/**
	 * Unit y counts upward from the bottom of the screen.
	 */
	public float anchorY(float y, int anchor)
	{
		float computed = screenHeight - scale * y;

		if( anchor == 2) {
			computed -= bottomMargin;
		} else if( anchor == 0) {
			computed -= topMargin;
		}

		return(computed);
	}

	/**
	 * Subclass hook, called in initialize before any assets load.
	 */
	public void onInit() {}
}

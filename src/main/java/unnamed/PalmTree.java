/*
 * Draws a plant-like figure as a stem strip bent along a cubic Bezier curve with a head sprite at
 * its end, or, in mode 2, a snowman body with a three-piece arm reaching towards an end point.
 * loadResources must run before any drawing, because it builds the spring curves, looks up the
 * sprites and picks the stem and head through setMode. drawStem walks the curve and calls
 * drawSegment for each step; drawSegment keeps the previous segment's outer edge in
 * prevX1..prevY2, so each quad joins the one before it. offset, lastOffset and the two curves
 * carry the spring animation between frames, and resetAndSnapOffset restarts it.
 */
package unnamed;

public class PalmTree {
	/**
	 * Edge endpoints of the last segment passed to drawSegment; the next drawn quad uses them as
	 * its far side.
	 */
	public float prevX1, prevY1, prevX2, prevY2;

	public Sprite stipeSmooth, palmBottom,
	palmTop, flower;

	public Texture bodyTexture, armTexture;

	public Curve stemCurve, headCurve;

	/**
	 * Number of curve steps in drawStem; setMode sets it to 10 or 20, and the loop draws one fewer
	 * quad than this.
	 */
	public int segmentCount = 20;

	/**
	 * End point relative to the drawing origin, recorded while the figure is being moved;
	 * lastOffset holds its value at the last resetAndSnapOffset.
	 */
	public Vector2 offset, lastOffset;

	public int mode = 0;

	public Sprite stem, head;

	public PalmTree() {
		stem = null;
		head = null;
		offset = new Vector2(0, 0);
		lastOffset = new Vector2(0, 0);
		stemCurve = new Curve();
		headCurve = new Curve();

		prevX1 = 0;
		prevY1 = 0;
		prevX2 = 0;
		prevY2 = 0;
	}

	public void loadResources() {
		// Spring-like settle; a key's time is its delay after the previous key. The value
		// overshoots to 1.3 after 80 ms, swings through 0.7, 1.1 and 0.9, and rests at 1.0 after
		// 450 ms. headCurve repeats the shape with half the delays (224 ms).
		stemCurve.addKey(0, 0);
		stemCurve.addKey((int) (100*0.8f), 1.3f);
		stemCurve.addKey((int) (100*0.85f), 0.7f);
		stemCurve.addKey((int) (100*0.9f), 1.1f);
		stemCurve.addKey((int) (100*0.95f), 0.9f);
		stemCurve.addKey((int) (100*1.0f), 1.0f);

		headCurve.addKey(0, 0);
		headCurve.addKey((int) (50*0.8f), 1.3f);
		headCurve.addKey((int) (50*0.85f), 0.7f);
		headCurve.addKey((int) (50*0.9f), 1.1f);
		headCurve.addKey((int) (50*0.95f), 0.9f);
		headCurve.addKey((int) (50*1.0f), 1.0f);

		// The stem sprites get an edge inset of 3, and the head sprites get none.
		stipeSmooth = EngineCore.instance.findImage("stipe_smooth");
		stipeSmooth.setEdgeInset(3);
		flower = EngineCore.instance.findImage("flower");
		palmBottom = EngineCore.instance.findImage("palm_bottom");
		palmBottom.setEdgeInset(3);
		palmTop = EngineCore.instance.findImage("palm_top");
		setMode(0);
		bodyTexture = new Texture("items/snowman.webp");
		armTexture = new Texture("items/snowman_arm_small.webp");
	}

	/**
	 * Restarts both spring curves and records the current offset as the spring's starting point.
	 */
	public void resetAndSnapOffset() {
		stemCurve.start();
		headCurve.start();
		lastOffset.x = offset.x;
		lastOffset.y = offset.y;
	}

	public void resetAnimations() {
		stemCurve.start();
		headCurve.start();
	}

	/**
	 * Modes 1 and 3 pick the palm sprites with 10 segments; every other mode picks the smooth
	 * stipe and the flower with 20. Mode 2 also makes drawStem hand off to drawSnowman.
	 */
	public void setMode(int mode) {
		this.mode = mode;
		if (mode == 1 || mode == 3) {
			stem = palmBottom;
			head = palmTop;
			segmentCount = 10;
		} else {
			stem = stipeSmooth;
			head = flower;
			segmentCount = 20;
		}
	}

	/**
	 * Builds a quad edge across center, reaching width along normal on each side, so the strip is
	 * twice width across. With doDraw false it only stores the edge, which primes the first quad.
	 */
	public void drawSegment(final Vector2 center, final Vector2 normal, final float width, boolean doDraw) {
		final float x1 = center.x - normal.x*width;
		final float y1 = center.y - normal.y*width;
		final float x2 = center.x + normal.x*width;
		final float y2 = center.y + normal.y*width;
		if (doDraw) {
			EngineCore.instance.perspectiveWrap(stem, x1,y1,prevX1,prevY1,prevX2,prevY2,x2,y2);
		}
		prevX1 = x1;
		prevY1 = y1;
		prevX2 = x2;
		prevY2 = y2;
	}

	public void drawStem(float x, float y, final float width, float height, float cx, float cy, float endX, float endY, final boolean moved) {
		EngineCore.instance.resetColor();
		if (mode == 2) {
			drawSnowman(x, y, width, height, cx, cy, endX, endY, moved);
			return;
		}

		// The stem starts at the bottom middle of the box, and its first control point lies
		// straight above that at 60% of the height.
		final Vector2 startCoords = new Vector2(x + width/2, y + height);
		final Vector2 control1 = new Vector2(x + width/2, y + height*0.6f);
		final Vector2 endCoords = new Vector2(endX, endY);
		final Vector2 control2 = new Vector2(cx, cy);

		// The stem tapers linearly from a tenth of the box width to a fiftieth; a width of 100
		// gives 10 down to 2.
		final float startWidth = width/10.0f;
		final float endWidth = startWidth/5f;

		// While the figure is being moved, the end follows the pointer directly, and the offset is
		// saved for later springing.
		if (moved) {
			offset.x = endX - x;
			offset.y = endY - y;
		} else {
			endCoords.x = width/2;
			endCoords.y = 0.25f*height;
			// while the curve runs, the head springs from the last snapped offset towards the current one
			if (stemCurve.isRunning()) {
				final float p = stemCurve.getValue();
				// At p = 0 the end sits at x + offset.x; as p rises it adds p times (width/2 −
				// lastOffset.x). The y axis works the same way with 0.25·height.
				endCoords.x = x + offset.x + (endCoords.x - lastOffset.x)*p;
				endCoords.y = y + offset.y + (endCoords.y - lastOffset.y)*p;
			} else {
				endCoords.x += x;
				endCoords.y += y;
			}
		}

		final float increment = 1.0f/segmentCount;
		Vector2 normal = new Vector2(-1, 0);
		Vector2 last = startCoords;
		// Primes the previous edge at the start with a horizontal normal, so the first drawn quad
		// has a flat base.
		drawSegment(startCoords, normal, startWidth, false);

		for (int i = 0; i < segmentCount; i++) {
			// t runs from 0 to (n−1)/n and never reaches 1. With 20 segments, the last sample is
			// at t = 0.95.
			final float t = i*increment;
			final Vector2 current = Vector2.cubicBezier(startCoords, control1, endCoords, control2, t);

			if (i > 0) {
				// The normal is the step direction (last − current) turned 90°, so each edge is
				// perpendicular to the curve.
				normal.x = -(last.y - current.y);
				normal.y = last.x - current.x;
				normal.normalize();
				drawSegment(current, normal, EngineCore.lerp(startWidth, endWidth, t), true);
			}
			last = current;
		}
		float thickness = width/1.5f;
		// The head is as thick as two-thirds of the box width, and its length keeps the sprite's
		// aspect ratio. A width of 60 and a 200×100 sprite give 40 × 80, centred on the end point.
		float length = (float) head.getWidth()/head.getHeight()*thickness;
		EngineCore.instance.drawTexture(head, endCoords.x - length/2, endCoords.y - thickness/2, length, thickness);

		EngineCore.instance.resetColor();
	}

	public void drawSnowman(final float x, final float y, final float width, final float height, final float cx, final float cy, final float endX, final float endY, final boolean moved) {
		float widthScale = 1.7600001f;
		float newWidth = width*widthScale;
		// The body is drawn 1.32 times taller and then shifted up so its bottom stays at y +
		// height. A height of 100 gives newHeight 132 and newY = y − 32.
		float newHeight = height*1.2f*1.1f;
		float newX = x;
		float newY = y+(height-newHeight);

		Vector2 bodyCenter = new Vector2(newX+newWidth/2, newY+newHeight*0.7f);
		Vector2 end = new Vector2(endX, endY);
		if (moved) {
			offset.x = endX-x;
			offset.y = endY-newY;
		} else {
			end.x = newWidth/2;
			end.y = 0.25f*newHeight;
			if (headCurve.isRunning()) {
				offset.x = endX-x;
				offset.y = endY-newY;
				end.x = endX;
				end.y = endY;
			} else {
				end.x = x+offset.x;
				end.y = newY+offset.y;
			}
		}

		EngineCore.instance.resetColor();

		EngineCore.instance.drawPictureRegionRaw(bodyTexture, newX, newY, newWidth, newHeight);

		// A unit vector from the body centre to the arm's end; (wx, wy) is this vector turned 90°
		// and scaled to half the arm's thickness.
		Vector2 direction = new Vector2(end.x-bodyCenter.x, end.y-bodyCenter.y);
		direction.normalize();
		float wingScalar = 0.7f;
		float tailScalar = 1.2f;
		float halfWidth = newWidth*0.1f;

		float wx = direction.y*halfWidth;
		float wy = -direction.x*halfWidth;

		float tx = direction.x*halfWidth*tailScalar;
		float ty = direction.y*halfWidth*tailScalar;

		float wingX = -direction.x*halfWidth*wingScalar;
		float wingY = -direction.y*halfWidth*wingScalar;

		float shoulderScalar = 0.8f;
		float shoulderX = direction.x*halfWidth*shoulderScalar;
		float shoulderY = direction.y*halfWidth*shoulderScalar;

		float backWing = 0.3f;
		float tailWing = 0.0f;

		// the arm is three textured quads chained from the body centre out to the end point
		EngineCore.instance.drawPicturePatch(armTexture, bodyCenter.x+wx+shoulderX, bodyCenter.y+wy+shoulderY, 0.8f, 1.0f,
		   bodyCenter.x-wx+shoulderX, bodyCenter.y-wy+shoulderY, 0.8f, 0.0f,
		   bodyCenter.x-wx, bodyCenter.y-wy, 1.0f, 0.0f,
		   bodyCenter.x+wx, bodyCenter.y+wy, 1.0f, 1.0f);

		// The texture's u coordinate runs from 1.0 at the body through 0.8 at the shoulder and 0.3
		// just before the end to 0.0 at the tip. The tip reaches 1.2 half-widths past end.
		EngineCore.instance.drawPicturePatch(armTexture, end.x+wx+wingX, end.y+wy+wingY, backWing, 1.0f,
		   end.x-wx+wingX, end.y-wy+wingY, backWing, 0.0f,
		   bodyCenter.x-wx+shoulderX, bodyCenter.y-wy+shoulderY, 0.8f, 0.0f,
		   bodyCenter.x+wx+shoulderX, bodyCenter.y+wy+shoulderY, 0.8f, 1.0f);

		EngineCore.instance.drawPicturePatch(armTexture, end.x+wx+tx, end.y+wy+ty, tailWing, 1.0f,
		   end.x-wx+tx, end.y-wy+ty, tailWing, 0.0f,
		   end.x-wx+wingX, end.y-wy+wingY, backWing, 0.0f,
		   end.x+wx+wingX, end.y+wy+wingY, backWing, 1.0f);
	}
}

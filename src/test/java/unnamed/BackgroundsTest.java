/*
 * Checks the drawing of the desert and sea backgrounds and the palm tree against RecordingEngine.
 * This engine returns sprites of a fixed size, serves a clock the test sets, and logs every
 * drawTexture and perspectiveWrap call as a string. The tests compare those strings exactly, so
 * the log format and Java's float-to-string output are part of each expectation. setUp builds a
 * new engine for every test, so the log and the clock always start empty.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundsTest {
    /** Atlas images of a given size, a settable clock, and a record of the drawn sprites. */
    static class RecordingEngine extends EngineCore {
        /**
         * now is returned by nowMillis; alpha keeps the last setAlpha value for the perspective
         * log; headWidth and headHeight size only the "flower" sprite.
         */
        double now = 0;
        float alpha = 1;
        int headWidth = 100;
        int headHeight = 100;
        ArrayList<String> draws = new ArrayList<String>();

        RecordingEngine() {
            super(null, null);
            // The batch is given a shader before any scene draws through the engine.
            batch.init(GlRenderer.createShader());
        }

        @Override
        public Sprite findImageInLayer(String name, int layer) {
            Sprite sprite = new Sprite();
            sprite.name = name;
            // Every image except "flower" is 200 by 100, so draws of other sprites have fixed,
            // known sizes.
            sprite.rect = name.equals("flower") ? new IntRect(0, 0, headWidth, headHeight) : new IntRect(0, 0, 200, 100);
            return sprite;
        }

        @Override
        public Sprite findImage(String name) {
            return findImageInLayer(name, -1);
        }

        @Override
        public void loadLayer(String filename, int layer) {
        }

        @Override
        public double nowMillis() {
            return now;
        }

        @Override
        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        @Override
        public void drawTexture(Sprite image, float x, float y, float width, float height) {
            // Logged as "name x y width height", for example "ground_color -10.0 <baseY> 1300.0
            // 720.0".
            draws.add(image.name + " " + x + " " + y + " " + width + " " + height);
        }

        @Override
        public void perspectiveWrap(Sprite image, float topLeftX, float topLeftY, float bottomLeftX, float bottomLeftY,
                float bottomRightX, float bottomRightY, float topRightX, float topRightY) {
            // Only the name and the current alpha are logged; the corner positions are left out of
            // the log.
            draws.add(image.name + " at alpha " + alpha);
        }

        /**
         * Render and window size are fixed at 1280 by 720, matching the view width passed to
         * setView.
         */
        @Override
        public int getRenderHeight() {
            return 720;
        }

        @Override
        public int getWindowWidth() {
            return 1280;
        }

        @Override
        public int getWindowHeight() {
            return 720;
        }
    }

    RecordingEngine engine;

    @Before
    public void setUp() {
        engine = new RecordingEngine();
    }

    @Test
    public void desertKeepsItsLayoutAndFillsTheGroundFromTheHorizon() {
        DesertBackground desert = new DesertBackground();
        desert.load();
        desert.init();
        desert.setVariant(3);
        desert.setView(1.0f, -500.0f, 600.0f, 1280.0f, 0.0f);
        desert.draw();
        // The first draw's log is copied so a second draw can be compared to it; the two must be
        // identical, so the layout is fixed once the variant is set and does not change from frame
        // to frame.
        ArrayList<String> first = new ArrayList<String>(engine.draws);
        engine.draws.clear();
        desert.draw();
        assertEquals(first, engine.draws);
        assertTrue(desert.baseY < 600.0f);
        // The clouds' lower bound lies above the ground layer by its own parallax-based shift.
        assertTrue(desert.minY < desert.baseY);
        // The ground runs from x -10 with width 1300, so it reaches 10 pixels past each side of
        // the 1280 window, and it is 720 high, the render height, starting at the horizon.
        assertTrue(first.contains("ground_color -10.0 " + desert.baseY + " 1300.0 720.0"));
    }

    @Test
    public void seaReflectionIsDrawnAtAlpha150Of255() {
        SeaScene sea = new SeaScene();
        sea.load();
        sea.init();
        sea.setVariant(1896);
        sea.setView(1.0f, 0.0f, 600.0f, 1280.0f, 0.0f);
        sea.draw();
        // The string is built from the same float division, 150 / 255.0f, so it matches the logged
        // value to the last digit.
        assertTrue(engine.draws.contains("sun_reflection_2 at alpha " + 150 / 255.0f));
    }

    @Test
    public void palmHeadTallerThanWideKeepsItsAspect() {
        engine.headHeight = 200;
        PalmTree palm = new PalmTree();
        palm.loadResources();
        // Scaling the 100 by 200 head to 30 wide keeps its 1:2 aspect, giving a height of 60.
        palm.drawStem(0, 0, 90, 300, 0, 0, 45, 75, false);
        // thickness 60, so the 100x200 head is drawn 30 wide
        assertTrue(engine.draws.contains("flower 30.0 45.0 30.0 60.0"));
    }

    @Test
    public void palmSpringRunsForTheSumOfItsKeyDelays() {
        PalmTree palm = new PalmTree();
        palm.loadResources();
        // With the clock at 0 the spring restarts; at 80 ms it reads 1.3, it is still running at
        // 449 and stopped by 451 at 1.0, which places its total key delays at 450 ms.
        palm.resetAndSnapOffset();
        engine.now = 80;
        assertEquals(1.3f, palm.stemCurve.getValue(), 0.0001f);
        engine.now = 449;
        assertTrue(palm.stemCurve.isRunning());
        engine.now = 451;
        assertFalse(palm.stemCurve.isRunning());
        assertEquals(1.0f, palm.stemCurve.getValue(), 0.0001f);
    }
}

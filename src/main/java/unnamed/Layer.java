/*
 * Draws a scrolling world backdrop each frame: draw() runs the update hook, fills the sky, tints
 * the background image above the ground line, fills below it, and then draws every sub-layer. A
 * subclass's init() builds the rows through addLayer, which opens a row, and addSprite or
 * addCluster, which always fill the most recently added row, so the calls must come in that order.
 * setVariant and setView supply the seed and view that drawSubLayer turns into pixel positions.
 * drawSubLayer also sets layerParallax, yOffset and layerOffset, so the updateLayer, drawLayer and
 * drawOverlay hooks can read the current row.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Base of the world backgrounds: rows of sprites and clusters (sub-layers) scrolled with parallax.
 * Sub-layers are added front to back and drawn back to front. load() loads the world's atlas and
 * init() adds the sub-layers.
 */
public abstract class Layer {
    /**
     * One row's settings as addLayer stored them, with its clusters in the order added; when
     * randomOrder is off, drawSubLayer cycles through them in that order.
     */
    public class SubLayer {
        public int yOffset;
        public float scale;
        public boolean randomFlip;
        public int color;
        public boolean randomOrder;
        public int minGap;
        public int maxGap;
        public float parallax;
        public boolean overlay;
        public int id;
        public ArrayList<Cluster> clusters = new ArrayList<Cluster>();
    }

    public ArrayList<SubLayer> layers = new ArrayList<SubLayer>();
    /**
     * Shared by setVariant and every row; drawSubLayer reseeds it before each row, so numbers
     * drawn inside randomize never shift a row's layout.
     */
    public SeededRandom random = new SeededRandom();
    public int variant = 0;

    /**
     * Sky fill, tint of the blend image over the sky and land, and fill below the ground line. A
     * null colour is not drawn.
     */
    public Color mainColor;
    public Color overlayColor;
    public Color accentColor;
    public Sprite background;
    public boolean customBackground = false;

    /**
     * Multiplied with viewScale and each row's own scale to give the pixels-per-unit factor used
     * by drawSubLayer.
     */
    public float layerScale = 1;
    public float viewScale = 1;
    public float viewX = 0;
    public float viewY = 0;
    public float viewWidth = 0;

    /**
     * The sub-layer being drawn: its parallax, its y offset in pixels and its ground line, which
     * updateLayer may move.
     */
    public float layerParallax;
    public float yOffset;
    public float layerOffset;

    public abstract void load();

    public abstract void init();

    public void update() {
    }

    public void randomize(int seed) {
    }

    public void updateLayer(int id, float scale, float x, float y) {
    }

    public void drawLayer(int id, float scale, float x, float y) {
    }

    public void drawOverlay(float scale, float x, float y) {
    }

    /**
     * yOffset moves the row's ground line down, color tints it (0..255 grey), the gaps between its
     * items are random in minGap..maxGap, and parallax is its share of the horizontal scroll.
     * overlay draws drawOverlay in front of the row.
     */
    public void addLayer(int yOffset, float scale, boolean randomFlip, int color, boolean randomOrder, int minGap, int maxGap, float parallax, boolean overlay, int id) {
        SubLayer layer = new SubLayer();
        layer.yOffset = yOffset;
        layer.scale = scale;
        layer.randomFlip = randomFlip;
        layer.color = color;
        layer.randomOrder = randomOrder;
        layer.minGap = minGap;
        layer.maxGap = maxGap;
        layer.parallax = parallax;
        layer.overlay = overlay;
        layer.id = id;
        layers.add(layer);
    }

    /**
     * Same as above with id -1, which is the id the hooks then receive for that row.
     */
    public void addLayer(int yOffset, float scale, boolean randomFlip, int color, boolean randomOrder, int minGap, int maxGap, float parallax, boolean overlay) {
        addLayer(yOffset, scale, randomFlip, color, randomOrder, minGap, maxGap, parallax, overlay, -1);
    }

    /**
     * Wraps the sprite in a one-element cluster at offset 0,0 and scale 1.
     */
    public void addSprite(Sprite sprite, int width, int height) {
        Cluster cluster = new Cluster();
        cluster.addElement(new Element(sprite, width, height), 0, 0, 1.0f);
        addCluster(cluster);
    }

    public void addCluster(Cluster cluster) {
        // Precondition: addLayer has run; with no rows, get(-1) throws IndexOutOfBoundsException.
        layers.get(layers.size() - 1).clusters.add(cluster);
    }

    /**
     * The seed picks the layout of every row and is passed to randomize.
     */
    public void setVariant(int seed) {
        // Kept because drawSubLayer reseeds from it for every row on every frame.
        variant = seed;
        random.setSeed(seed);
        randomize(seed);
    }

    public void setScale(float scale) {
        layerScale = scale;
    }

    /**
     * x is the scroll position of a row with parallax 1 and groundY the screen y of the ground
     * line, in pixels; scale is pixels per sprite unit.
     */
    public void setView(float scale, float x, float groundY, float width, float panY) {
        viewScale = scale;
        viewX = x;
        viewY = groundY;
        viewWidth = width;
    }

    public void draw() {
        update();
        int height = EngineCore.instance.getRenderHeight();
        // The sky fill covers the whole render height first; the background and the ground fill
        // are drawn over it.
        fill(mainColor, 0, height);
        if (!customBackground && overlayColor != null) {
            EngineCore.instance.setColorRGBA(overlayColor.red, overlayColor.green, overlayColor.blue, overlayColor.alpha);
            EngineCore.instance.drawTexture(background, 0, 0, viewWidth, viewY);
            EngineCore.instance.resetColor();
        }
        // Ground fill from the ground line down to the bottom of the render area.
        fill(accentColor, viewY, height - viewY);
        // Runs from the last index down, so the row at index 0 is drawn last and lands on top.
        for (int i = layers.size() - 1; i >= 0; i--) {
            drawSubLayer(i);
        }
    }

    public void fill(Color color, float y, float height) {
        if (color != null) {
            EngineCore.instance.setColorRGBA(color.red, color.green, color.blue, color.alpha);
            EngineCore.instance.drawRect(0, y, viewWidth, height);
            EngineCore.instance.resetColor();
        }
    }

    /**
     * The row is laid out from two view widths left of its scroll position with a generator seeded
     * by the variant and the row, so it keeps its layout from frame to frame.
     */
    public void drawSubLayer(int index) {
        SubLayer layer = layers.get(index);
        // Example: viewScale 2, layerScale 1 and a row scale of 0.5 give pixels 1.
        float pixels = viewScale * layerScale * layer.scale;
        float x = viewX * layer.parallax;
        layerParallax = layer.parallax;
        // The row's offset is in sprite units, so it scales with the view; its ground line sits
        // that many pixels below viewY.
        yOffset = layer.yOffset * pixels;
        layerOffset = viewY + yOffset;
        // Both hooks run before the row's grey tint is set.
        updateLayer(layer.id, pixels, x, layerOffset);
        drawLayer(layer.id, pixels, x, layerOffset);
        EngineCore.instance.setColorBytes(layer.color, layer.color, layer.color);
        random.setSeed(variant + index * 7919);
        // Lets clusters start up to 256 sprite units past either edge, so wide clusters that are
        // partly on screen are still drawn. Example with pixels 1, viewWidth 800 and x 500: the
        // cursor starts at -1100 and the loop stops once it reaches 1056.
        float margin = 256 * pixels;
        float cursor = x - 2 * viewWidth;
        // An empty row draws nothing, which also keeps nextIntBelow(0) and i % 0 from being
        // reached.
        for (int i = 0; !layer.clusters.isEmpty() && cursor < viewWidth + margin; i++) {
            int count = layer.clusters.size();
            Cluster cluster = layer.clusters.get(layer.randomOrder ? random.nextIntBelow(count) : i % count);
            // The flip and the gap are drawn from the generator before the visibility test, so
            // skipped clusters use up the same numbers and the visible ones keep their layout as
            // the view scrolls.
            boolean mirror = layer.randomFlip && random.nextIntBelow(2) == 1;
            float advance = (cluster.spread + random.nextIntInRange(layer.minGap, layer.maxGap)) * pixels;
            // Skips clusters that end more than the margin left of the screen.
            if (cursor + cluster.spread * pixels + margin >= 0) {
                drawCluster(cluster, cursor, layerOffset, pixels, mirror);
            }
            // At least one pixel per step, so a zero or negative spread plus gap cannot stall the
            // loop.
            cursor += EngineCore.maxFloat(advance, 1);
        }
        EngineCore.instance.resetColor();
        if (layer.overlay) {
            drawOverlay(pixels, x, layerOffset);
        }
    }

    /**
     * A mirrored cluster is turned around its spread.
     */
    public void drawCluster(Cluster cluster, float x, float y, float pixels, boolean mirror) {
        for (Element element : cluster.elements) {
            float width = element.sprite.getWidth() * element.scale * pixels;
            float height = element.sprite.getHeight() * element.scale * pixels;
            float left = x + element.x * pixels;
            if (mirror) {
                // Reflects the element's span within the cluster's spread, using the element's
                // stored width; example: spread 100, x 10, width 20, scale 1 gives a left edge 70
                // units in.
                left = x + (cluster.spread - element.x - element.width * element.scale) * pixels;
            }
            // The element's foot; drawing from bottom - height makes it stand on the line.
            float bottom = y + element.y * pixels;
            // A flipped element in a mirrored cluster comes out unflipped; otherwise a flip draws
            // from the right edge with a negative width.
            if (element.flipped != mirror) {
                EngineCore.instance.drawTexture(element.sprite, left + width, bottom - height, -width, height);
            } else {
                EngineCore.instance.drawTexture(element.sprite, left, bottom - height, width, height);
            }
        }
    }
}

/*
 * Sets up a snowy parallax scene and animates a snowflake overlay. init resets the wave timer and
 * speeds, then stacks ground, snow, signpost, tree and hut layers from image layer 5, which load
 * fills from worlds/snow. update turns elapsed time into waveFactor and one sine per slot in
 * waveSines. drawOverlay reads both, so its drift and sway advance only as update runs. Each tile
 * goes through drawFlake, which draws two snowflake copies swaying by different sine slots.
 */
package unnamed;

import com.bririmex.panda.App;

/**
 * Winter world whose drawOverlay tiles the whole window with swaying snowflake pairs.
 */
public class SnowScene extends Layer {
    /**
     * Number of sine slots; flake ids wrap onto them modulo this.
     */
    private final int NUM_LAYERS = 30;

    public Sprite snowflakeSprite;
    public float[] waveSpeeds;
    /**
     * Time elapsed since timeBase, in units of 10 seconds; drives both the overlay's downward
     * drift and its sideways sway.
     */
    public float waveFactor;
    public Color[] rainbowColors;
    /**
     * One sine per slot, refreshed by update from waveFactor and that slot's speed.
     */
    public float[] waveSines;
    /**
     * Start time in milliseconds; -1 means unset, so update restarts the clock.
     */
    public double timeBase;

    public SnowScene() {
        waveSines = new float[NUM_LAYERS];
        waveSpeeds = new float[NUM_LAYERS];
        rainbowColors = new Color[19];
    }

    @Override
    public void drawOverlay(float scale, float x, float y) {
        EngineCore.instance.resetColor();

        // Tiles are four times as wide as they are tall, e.g. 750 × 187.5 at scale 1. scale must
        // be positive for the loops to advance.
        float tileWidth = scale * 750.0f;
        float tileHeight = tileWidth / 4.0f;
        // The grid drifts down one tile height for each unit of waveFactor; the passes that go
        // upward from startY keep the top covered.
        float startY = y + waveFactor * tileHeight;

        // Limits reach one tile past the window, so the partly visible last column and row are
        // drawn.
        float maxX = EngineCore.instance.getWindowWidth() + tileWidth;
        float maxY = EngineCore.instance.getWindowHeight() + tileHeight;
        // Sways the whole grid sideways by up to 10% of the tile width.
        float xWave = EngineCore.sin(waveFactor) * tileWidth * 0.1f;

        // Tiles are drawn outward from (x, startY) in all four directions
        float currentX = x;
        int iFlake = 0;
        while (currentX < maxX) {
            float currentY = startY;
            int jFlake = 0;
            while (currentY < maxY) {
                // Each pass builds ids as row × 10 + column plus its own offset (0, 5, 7 or 3), so
                // neighbouring tiles in a pass get different ids.
                int flakeId = (jFlake * 10) + iFlake + 0;
                drawFlake(currentX + xWave, currentY, tileWidth, tileHeight, flakeId);
                currentY += tileHeight;
                jFlake++;
            }
            currentX += tileWidth;
            iFlake++;
        }

        // Second pass: the same columns as the first, for the rows above startY.
        float currentX2 = x;
        int iFlake2 = 0;
        while (currentX2 < maxX) {
            float currentY2 = startY - tileHeight;
            int jFlake2 = 0;
            // This loop goes upward from the row above startY until the tile's bottom edge leaves
            // the top.
            while (currentY2 + tileHeight > 0.0f) {
                int flakeId2 = (jFlake2 * 10) + iFlake2 + 5;
                drawFlake(currentX2 + xWave, currentY2, tileWidth, tileHeight, flakeId2);
                currentY2 -= tileHeight;
                jFlake2++;
            }
            currentX2 += tileWidth;
            iFlake2++;
        }
        // This loop starts one column left of x and goes left and upward.
        float currentX3 = x - tileWidth;
        int iFlake3 = 0;

        while (currentX3 + tileWidth > 0.0f) {
            float currentY3 = startY - tileHeight;
            int jFlake3 = 0;
            while (currentY3 + tileHeight > 0.0f) {
                int flakeId3 = (jFlake3 * 10) + iFlake3 + 7;
                drawFlake(currentX3 + xWave, currentY3, tileWidth, tileHeight, flakeId3);
                currentY3 -= tileHeight;
                jFlake3++;
            }
            currentX3 -= tileWidth;
            iFlake3++;
        }

        // Fourth pass: columns left of x, for rows from startY downward.
        float currentX4 = x - tileWidth;
        int iFlake4 = 0;

        // Stops once a column's right edge is at or left of 0.
        while (currentX4 + tileWidth > 0.0f) {
            float currentY4 = startY;
            int jFlake4 = 0;
            while (currentY4 < maxY) {
                int flakeId4 = (jFlake4 * 10) + iFlake4 + 3;
                drawFlake(currentX4 + xWave, currentY4, tileWidth, tileHeight, flakeId4);
                currentY4 += tileHeight;
                jFlake4++;
            }
            currentX4 -= tileWidth;
            iFlake4++;
        }

        EngineCore.instance.resetColor();
    }

    @Override
    public void init() {
        initWaves();
        accentColor = new Color(0xFF, 0xFF, 0xFF);
        overlayColor = new Color(0xFF, 0xFF, 0xFF);

        Sprite[] iceGrounds = {
                EngineCore.instance.findImageInLayer("ice_ground1", 5),
                EngineCore.instance.findImageInLayer("ice_ground2", 5),
                EngineCore.instance.findImageInLayer("ice_ground3", 5)
        };
        for (int i = 0; i < 3; i++) {
            iceGrounds[i].setEdgeInset(3);
        }

        Sprite[] treeBlurs = {
                EngineCore.instance.findImageInLayer("tree1_blur", 5),
                EngineCore.instance.findImageInLayer("tree2_blur", 5),
                EngineCore.instance.findImageInLayer("tree3_blur", 5),
                EngineCore.instance.findImageInLayer("tree4_blur", 5),
                EngineCore.instance.findImageInLayer("tree5_blur", 5)
        };
        Sprite[] trees = {
                EngineCore.instance.findImageInLayer("tree1", 5),
                EngineCore.instance.findImageInLayer("tree2", 5),
                EngineCore.instance.findImageInLayer("tree3", 5),
                EngineCore.instance.findImageInLayer("tree4", 5),
                EngineCore.instance.findImageInLayer("tree5", 5)
        };

        Cluster[] treeClusters = new Cluster[5];
        Cluster[] treeBlurClusters = new Cluster[5];
        for (int i = 0; i < 5; i++) {
            treeClusters[i] = new Cluster();
            treeBlurClusters[i] = new Cluster();

            // Trees at indices 3 and 4 get vertical offsets of 15 and 12, and their blurred copies
            // 5 more.
            int offsetY = i == 3
                    ? 15
                    : i == 4 ? 12 : 0;
            // Trees enter their clusters at 90% of their width.
            treeClusters[i].addElement(new Element(trees[i], (int) (trees[i].getWidth() * 0.9f), trees[i].getHeight()), 0, offsetY, 1.0f);
            treeBlurClusters[i].addElement(new Element(treeBlurs[i], (int) (treeBlurs[i].getWidth() * 0.9f), treeBlurs[i].getHeight()), 0, offsetY + 5, 1.0f);
        }

        Sprite signpostSprite = EngineCore.instance.findImageInLayer("signpost", 5);
        Sprite signpostBlurSprite = EngineCore.instance.findImageInLayer("signpost_blur", 5);
        Sprite winterHutBlurSprite = EngineCore.instance.findImageInLayer("winter_hut_blur", 5);

        Sprite snow1 = EngineCore.instance.findImageInLayer("snow1", 5);
        Sprite snow2 = EngineCore.instance.findImageInLayer("snow2", 5);
        Sprite snow1Blur = EngineCore.instance.findImageInLayer("snow1_blur", 5);
        Sprite snow2Blur = EngineCore.instance.findImageInLayer("snow2_blur", 5);
        snow1.setEdgeInset(1);
        snow2.setEdgeInset(1);
        snow1Blur.setEdgeInset(1);
        snow2Blur.setEdgeInset(1);

        // True only when App.adShownThisSession and App.sessionStarted are both false. It is
        // passed to a single addLayer call, the 0.5-size tree-blur layer.
        boolean showSnowflakes = !App.adShownThisSession;
        if (App.sessionStarted) {
            showSnowflakes = false;
        }

        addLayer(256, 0.2f, false, 255, false, 0, 0, 1.0f, false);
        for (int i = 0; i < 3; i++) {
            addSprite(iceGrounds[i], iceGrounds[i].getWidth(), iceGrounds[i].getHeight());
        }

        addLayer(0, 0.29f, true, 255, true, 0, 0, 1.0f, false);
        addSprite(snow1, snow1.getWidth(), snow1.getHeight());
        addSprite(snow2, snow2.getWidth(), snow2.getHeight());

        addLayer(0, 0.9f, false, 255, true, signpostSprite.getWidth() * 10, signpostSprite.getWidth() * 66, 1.0f, true);
        addSprite(signpostSprite, signpostSprite.getWidth(), signpostSprite.getHeight());

        int treeWidth1 = (int) (trees[0].getWidth() * 0.7f);
        addLayer(10, 1.2f, false, 255, true, treeWidth1 / 2, treeWidth1 * 4, 1.0f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeClusters[i]);
        }

        addLayer(0, 1.0f, false, 255, true, 0, (int) (trees[0].getWidth() * 1.5f) * 2, 0.9f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(50, 0.5f, false, 255, true, signpostBlurSprite.getWidth() * 10, signpostBlurSprite.getWidth() * 50, 0.85f, false);
        addSprite(signpostBlurSprite, signpostBlurSprite.getWidth(), signpostBlurSprite.getHeight());
        addLayer(0, 0.25f, true, 255, true, 0, 0, 0.8f, false);

        addSprite(snow1Blur, snow1Blur.getWidth(), snow1Blur.getHeight());
        addSprite(snow2Blur, snow2Blur.getWidth(), snow2Blur.getHeight());
        addLayer(50, 0.6f, false, 255, true, 0, winterHutBlurSprite.getWidth() * 50, 0.8f, false);
        addSprite(winterHutBlurSprite, winterHutBlurSprite.getWidth(), winterHutBlurSprite.getHeight());

        addLayer(0, 0.8f, false, 255, true, 0, (int) (trees[0].getWidth() * 0.2f) * 2, 0.75f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(0, 0.5f, false, 255, true, 0, (int) (trees[0].getWidth() * 0.15f) * 2, 0.7f, showSnowflakes);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(0, 0.475f, false, 255, true, 0, (int) (trees[0].getWidth() * 0.15f) * 2, 0.5f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(0, 0.45f, false, 255, true, 0, (int) (trees[0].getWidth() * 0.15f), 0.3f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(0, 0.2f, false, 255, true, 0, (int) (trees[0].getWidth() * 0.15f), 0.2f, false);
        for (int i = 0; i < 5; i++) {
            addCluster(treeBlurClusters[i]);
        }

        addLayer(0, 0.1f, true, 255, true, 0, 10, 0.0f, false);

        addSprite(snow1Blur, snow1Blur.getWidth(), snow1Blur.getHeight());
        addSprite(snow2Blur, snow2Blur.getWidth(), snow2Blur.getHeight());
    }

    @Override
    public void load() {
        EngineCore.instance.loadLayer("worlds/snow", 5);
        background = EngineCore.instance.findImageInLayer("background_blend", 5);
        // Snowflakes come from findImage, not from image layer 5 like the other lookups.
        snowflakeSprite = EngineCore.instance.findImage("snowflakes");
    }

    @Override
    public void update() {
        double currentTime = EngineCore.instance.nowMillis();

        // Restarts the clock on the first update after initWaves, or if the clock runs backwards.
        if (timeBase < 0.0 || timeBase > currentTime) {
            timeBase = currentTime;
        }

        // E.g. 15000 ms elapsed gives 1.5.
        waveFactor = (float) ((currentTime - timeBase) / 10000.0);

        for (int i = 0; i < NUM_LAYERS; i++) {
            waveSines[i] = EngineCore.sin(waveFactor * waveSpeeds[i]);
        }
    }

    public void drawFlake(float x, float y, float width, float height, int flakeIndex) {
        // Sway is 1% of the tile width. The second copy reads the slot 15 ahead, wrapping at 30,
        // so id 20 uses slots 20 and 5.
        float xOffset1 = (waveSines[flakeIndex % NUM_LAYERS] * width) * 0.01f;
        float xOffset2 = (waveSines[(flakeIndex + 15) % NUM_LAYERS] * width) * 0.01f;
        EngineCore.instance.drawTexture(snowflakeSprite, x + xOffset1, y, width, height);
        EngineCore.instance.drawTextureRotated(snowflakeSprite, x + xOffset2, y, width, height, 180.0f);
    }

    public void initWaves() {
        timeBase = -1.0;
        waveFactor = 0.0f;

        for (int i = 0; i < NUM_LAYERS; i++) {
            // Each speed is 0.5 plus twice r, e.g. 5.5 for r = 2.5.
            float r = EngineCore.randomFloat() * 5.0f;
            waveSpeeds[i] = 2.0f * r + 0.5f;
        }

        // Exactly 19 colours fill the 19-slot array built in the constructor.
        int colorIndex = 0;
        rainbowColors[colorIndex++] = new Color("#FF0000");
        rainbowColors[colorIndex++] = new Color("#FF7F00");
        rainbowColors[colorIndex++] = new Color("#FFD400");
        rainbowColors[colorIndex++] = new Color("#FFFF00");
        rainbowColors[colorIndex++] = new Color("#BFFF00");
        rainbowColors[colorIndex++] = new Color("#6AFF00");
        rainbowColors[colorIndex++] = new Color("#00EAFF");
        rainbowColors[colorIndex++] = new Color("#0095FF");
        rainbowColors[colorIndex++] = new Color("#EDB9B9");
        rainbowColors[colorIndex++] = new Color("#E7E9B9");
        rainbowColors[colorIndex++] = new Color("#B9EDE0");
        rainbowColors[colorIndex++] = new Color("#B9D7ED");
        rainbowColors[colorIndex++] = new Color("#DCB9ED");
        rainbowColors[colorIndex++] = new Color("#8F2323");
        rainbowColors[colorIndex++] = new Color("#8F6A23");
        rainbowColors[colorIndex++] = new Color("#4F8F23");
        rainbowColors[colorIndex++] = new Color("#23628F");
        rainbowColors[colorIndex++] = new Color("#6B238F");
        rainbowColors[colorIndex++] = new Color("#737373");
    }
}

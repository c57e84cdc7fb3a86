/*
 * Builds and animates a seaside parallax scene. init stacks the scenery layers and tags each with
 * a trailing index. load fetches the sky, sun and sand images. drawLayer and updateLayer both
 * branch on that index. updateLayer records water-line heights in layerOffsets: layer 5 sets
 * baseOffset, layer 6 sets currentOffset, and layers 1001 to 1004 combine the two through
 * EngineCore.lerp. drawLayer for index 1 paints the sky, the time-animated wave bands between
 * neighbouring layerOffsets entries, the sun and its reflection. Those bands read what updateLayer
 * wrote, and they need waveTexture and the wave timer that init prepares.
 */
package unnamed;

public class SeaScene extends Layer {
    /**
     * Size of the random wave speed table; drawWaves takes one speed per band from its start.
     */
    private final int NUM_LAYERS = 30;

    /**
     * Copied from layer 5's layerOffset in updateLayer and passed as the second argument to every
     * lerp there.
     */
    public float baseOffset;
    /**
     * Layer 6's offset after its per-update shift; the first argument to every lerp in
     * updateLayer.
     */
    public float currentOffset;
    /**
     * Scales the alpha byte of the layer with index 3: 0.95 × 255 truncates to 242.
     */
    public float alphaFactor = 0.95f;
    /**
     * updateLayer divides this back out of a layer's parallax, so values built as multiples of it
     * become plain lerp factors.
     */
    public float parallaxFactor = 0.15f;
    /**
     * Multiplier for the scenery layers' size argument, e.g. 2.0 × 0.5 = 1.0 for the nearest boat
     * and island layer.
     */
    public float scale = 2.0f;

    public Sprite backgroundSprite;
    public Sprite sandSprite;
    public Sprite sunSprite;
    public Sprite sunReflectionSprite;

    public Texture waveTexture;

    /**
     * Start of the wave clock in milliseconds; -1 marks it unset so the next drawWaves restarts
     * the clock.
     */
    public double lastTime;

    /**
     * Time elapsed since lastTime, in units of 10 seconds, recomputed on each drawWaves call.
     */
    public float timeStep;
    public float[] waveSpeeds;
    /**
     * Six water-line heights: slot 0 from layer 5, slots 1 to 4 from layers 1001 to 1004, slot 5
     * from layer 6. drawWaves fills the five bands between neighbouring slots.
     */
    public float[] layerOffsets;
    /**
     * Set by randomize; mirrors the sun and flips the side the reflection extends to.
     */
    public boolean sunOnLeft;

    public SeaScene() {
        baseOffset = 0.0f;
        currentOffset = 0.0f;
        sunOnLeft = false;
        layerOffsets = new float[6];
        waveSpeeds = new float[NUM_LAYERS];
    }

    @Override
    public void init() {
        // Runs first, so the wave timer and speed table are reset before any layer is added.
        initWaveSpeeds();
        overlayColor = new Color(50, 50, 50, 50);
        mainColor = new Color(0x83, 0x8f, 0xf1);
        accentColor = new Color(0xED, 0xB3, 0x6C);
        waveTexture = new Texture("worlds/wave.webp");
        waveTexture.setSmoothing(false);

        // Each lookup names an image in image layer 6, which load fills from worlds/sea.
        Sprite sand1 = EngineCore.instance.findImageInLayer("sand1", 6);
        Sprite sand2 = EngineCore.instance.findImageInLayer("sand2", 6);
        sand1.setEdgeInset(1);
        sand2.setEdgeInset(1);

        Sprite[] clouds = {
                EngineCore.instance.findImageInLayer("cloud_1", 6),
                EngineCore.instance.findImageInLayer("cloud_2", 6),
                EngineCore.instance.findImageInLayer("cloud_3", 6),
                EngineCore.instance.findImageInLayer("cloud_4", 6)
        };

        Sprite[] boats = {
                EngineCore.instance.findImageInLayer("boat1", 6),
                EngineCore.instance.findImageInLayer("boat2", 6)
        };

        Sprite[] islands = {
                EngineCore.instance.findImageInLayer("island1", 6),
                EngineCore.instance.findImageInLayer("island2", 6),
                EngineCore.instance.findImageInLayer("island3", 6)
        };

        // Each cluster holds one island element, offset vertically by half the image height.
        Cluster[] islandClusters = new Cluster[3];
        for (int i = 0; i < 3; i++) {
            islandClusters[i] = new Cluster();
            islandClusters[i].addElement(new Element(islands[i], islands[i].getWidth(), islands[i].getHeight()), 0, islands[i].getHeight() / 2, 1.0f);
        }

        Sprite[] boatBlurs = {
                EngineCore.instance.findImageInLayer("boat1_blur", 6),
                EngineCore.instance.findImageInLayer("boat2_blur", 6)
        };

        Sprite[] islandBlurs = {
                EngineCore.instance.findImageInLayer("island1_blur", 6),
                EngineCore.instance.findImageInLayer("island2_blur", 6),
                EngineCore.instance.findImageInLayer("island3_blur", 6)
        };
        
        Cluster[] islandBlurClusters = new Cluster[3];
        for (int i = 0; i < 3; i++) {
            islandBlurClusters[i] = new Cluster();
            islandBlurClusters[i].addElement(new Element(islandBlurs[i], islandBlurs[i].getWidth(), islandBlurs[i].getHeight()), 0, islandBlurs[i].getHeight() / 2, 1.0f);
        }

        Sprite[] grounds = {
                EngineCore.instance.findImageInLayer("ground1", 6),
                EngineCore.instance.findImageInLayer("ground2", 6),
                EngineCore.instance.findImageInLayer("ground3", 6)
        };

        for (int i = 0; i < 3; i++) {
            grounds[i].setEdgeInset(3);
        }

        // The trailing argument matches the layerIndex values tested in drawLayer and updateLayer;
        // with 0, updateLayer changes nothing for this layer.
        addLayer(256, 0.2f, false, 255, false, 0, 0, 1.0f, false, 0);
        for (int i = 0; i < 3; i++) {
            addSprite(grounds[i], grounds[i].getWidth(), grounds[i].getHeight());
        }
        // The sand sprites are registered at 70% of their width, here and again for the layer with
        // index 3.
        addLayer(-6, 0.89f, false, 255, true, 0, 0, 1.0f, false);
        addSprite(sand1, (int) (sand1.getWidth() * 0.7f), sand1.getHeight());
        addSprite(sand2, (int) (sand2.getWidth() * 0.7f), sand2.getHeight());

        // Index 2 gets no sprites; drawLayer paints sandSprite across the window for it, and
        // updateLayer skips both 2 and 3.
        addLayer(256, 0.2f, false, 255, false, 0, 0, 1.0f, false, 2);
        addLayer(-40, 0.9f, false, (int) (alphaFactor * 255.0f), true, 0, 0, 1.0f, false, 3);
        addSprite(sand1, (int) (sand1.getWidth() * 0.7f), sand1.getHeight());
        addSprite(sand2, (int) (sand2.getWidth() * 0.7f), sand2.getHeight());

        // With parallaxFactor 0.15 these are 0.06, 0.0225, 0.0015 and 0.00015.
        float[] parallax = {
                parallaxFactor * 0.4f,
                parallaxFactor * 0.15f,
                parallaxFactor * 0.01f,
                parallaxFactor * 0.001f
        };

        // The four boat and island layers shrink in size and parallax with distance. Layers 1001
        // to 1004 below repeat these same arguments.
        addLayer(0, scale * 0.5f, false, 255, true, 600, 2000, parallax[0], false);
        for (int i = 0; i < 2; i++) {
            addSprite(boats[i], boats[i].getWidth(), boats[i].getHeight());
        }
        for (int i = 0; i < 3; i++) {
            addCluster(islandClusters[i]);
        }

        addLayer(0, scale * 0.5f, false, 255, true, 1000, 2000, parallax[1], false);
        for (int i = 0; i < 2; i++) {
            addSprite(boatBlurs[i], boatBlurs[i].getWidth(), boatBlurs[i].getHeight());
        }
        for (int i = 0; i < 3; i++) {
            addCluster(islandBlurClusters[i]);
        }

        addLayer(0, scale * 0.2f, false, 255, true, 1000, 2500, parallax[2], false);
        for (int i = 0; i < 3; i++) {
            addCluster(islandBlurClusters[i]);
        }

        addLayer(0, scale * 0.1f, false, 255, true, 5000, 10000, parallax[3], false);
        for (int i = 0; i < 3; i++) {
            addCluster(islandBlurClusters[i]);
        }

        // All three cloud layers carry index 4, so updateLayer gives them the special offset
        // formula. Their parallax divided by parallaxFactor gives factors of about 0.2, 0.06 and
        // 0.03.
        addLayer(0, scale * 0.4f, false, 255, true, 300, 800, parallaxFactor * 0.2f, false, 4);
        for (int i = 0; i < 4; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }

        addLayer(0, scale * 0.35f, false, 255, true, 300, 800, parallaxFactor * 0.06f, false, 4);
        for (int i = 0; i < 4; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }

        addLayer(0, scale * 0.3f, false, 255, true, 500, 1000, parallaxFactor * 0.03f, false, 4);
        for (int i = 0; i < 4; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }

        // Layers 1001..1004 only record the water line heights used for the wave bands
        addLayer(0, 0.1f, false, 255, false, 0, 0, 0.0f, false, 1);
        // Repeats the first boat and island layer's arguments. Its factor after division is about
        // 0.4, and its result is stored in layerOffsets[1].
        addLayer(0, scale * 0.5f, false, 255, true, 600, 2000, parallax[0], false, 1001);
        // Factors after division are about 0.15, 0.01 and 0.001 for 1002 to 1004, filling
        // layerOffsets[2] to [4].
        addLayer(0, scale * 0.5f, false, 255, true, 1000, 2000, parallax[1], false, 1002);
        addLayer(0, scale * 0.2f, false, 255, true, 1000, 2500, parallax[2], false, 1003);
        addLayer(0, scale * 0.1f, false, 255, true, 5000, 10000, parallax[3], false, 1004);

        // In updateLayer, layer 5's offset becomes baseOffset and layerOffsets[0].
        addLayer(0, 0.1f, false, 255, false, 0, 0, 1.0f, false, 5);
        // With 0.5 as its layerParallax, layer 6 moves by scale × 8000 × 0.5 per update, e.g. 64
        // units at scale 0.016. The result becomes currentOffset and layerOffsets[5].
        addLayer(0, 0.1f, false, 255, false, 0, 0, 0.5f, false, 6);
    }

    @Override
    public void load() {
        customBackground = true;
        // Loads image layer 6 from worlds/sea, where every findImageInLayer lookup in this class
        // searches.
        EngineCore.instance.loadLayer("worlds/sea", 6);

        background = EngineCore.instance.findImageInLayer("background", 6);
        background.setEdgeInset(3);

        // A second lookup of the same image name, drawn as the sky for index 1; only the
        // background field gets an edge inset.
        backgroundSprite = EngineCore.instance.findImageInLayer("background", 6);

        sunSprite = EngineCore.instance.findImageInLayer("sun", 6);
        sunReflectionSprite = EngineCore.instance.findImageInLayer("sun_reflection_2", 6);

        sandSprite = EngineCore.instance.findImageInLayer("sand", 6);
        sandSprite.setEdgeInset(3);
    }

    @Override
    public void randomize(int seed) {
        random.nextIntBelow(2000);
        // The sun goes on the left only when this draw is above 50, e.g. for 51 but not for 50.
        sunOnLeft = random.nextIntBelow(100) > 50;
    }

    @Override
    public void drawLayer(int layerIndex, float scale, float scrollX, float yPosition) {
        float displayWidth;
        float viewPortShift;

        // Index 3 paints a window-wide sand strip, one window height tall, starting one unit above
        // yPosition.
        if (layerIndex == 3) {
            float x = 0.0f;
            displayWidth = EngineCore.instance.getWindowWidth();
            viewPortShift = yPosition - 1.0f;
            EngineCore.instance.drawTexture(sandSprite, x, viewPortShift, displayWidth, EngineCore.instance.getWindowHeight());
        } else {
            if (layerIndex == 2) {
                EngineCore.instance.resetColor();

                float x = 0.0f;
                displayWidth = EngineCore.instance.getWindowWidth();
                // Index 2's strip starts scale × 300 above yPosition, e.g. 300 units up at scale
                // 1.
                viewPortShift = scale * 300.f;
                viewPortShift = yPosition - viewPortShift;
                EngineCore.instance.drawTexture(sandSprite, x, viewPortShift, displayWidth, EngineCore.instance.getWindowHeight());
            } else {
                if (layerIndex == 1) {
                    EngineCore.instance.resetColor();
                    displayWidth = EngineCore.instance.getWindowWidth();
                    // The sky is scale × 7500 tall and ends exactly at yPosition. It overhangs the
                    // window by one unit on each side.
                    float viewPortHeight = scale * 500.0f * 15.0f;
                    viewPortShift = yPosition - viewPortHeight;

                    EngineCore.instance.drawTexture(backgroundSprite, -1.0f, viewPortShift, displayWidth + 2.0f, viewPortHeight);
                    // The sun and reflection are drawn after the water, so they sit on top of it.
                    this.drawWaves(-1.0f, yPosition, displayWidth + 2.0f, EngineCore.instance.getWindowHeight());

                    // sunX is 0.2 of the width. At width 1000: sunX = 200, sunWidth = 800, and the
                    // unmirrored sun spans -200 to 600.
                    float sunX = displayWidth / 2.0f - 1.0f * displayWidth * 0.3f;
                    float sunWidth = displayWidth * 0.8f;
                    // Height keeps the sprite's aspect ratio, and both branches put the sun's
                    // bottom edge at yPosition.
                    float sunHeight = sunWidth / sunSprite.getWidth() * sunSprite.getHeight();

                    // A negative width mirrors the sun horizontally
                    if (sunOnLeft) {
                        // Starting at sunX + sunWidth/2 with width -sunWidth covers the same span
                        // as the other branch, from 600 back to -200.
                        EngineCore.instance.drawTexture(sunSprite, sunX + sunWidth * 0.5f, yPosition - sunHeight, -sunWidth, sunHeight);
                    } else {
                        EngineCore.instance.drawTexture(sunSprite, sunX - (sunWidth * 0.5f), yPosition - sunHeight, sunWidth, sunHeight);
                    }

                    // The reflection is a fifth of the sun's width, centred 11% of the sun's width
                    // to the sun's side of sunX. At width 1000 it is 160 wide and centred at 288,
                    // or at 112 when mirrored.
                    float reflectionWidth = sunWidth * 0.2f;
                    float sunCenterX = sunX;
                    if (sunOnLeft) {
                        sunCenterX -= sunWidth * 0.11f;
                    } else {
                        sunCenterX += sunWidth * 0.11f;
                    }

                    sunReflectionSprite.getWidth();
                    sunReflectionSprite.getHeight();
                    // Alpha 150 applies to the reflection draw; resetColor afterwards clears it
                    // for later draws.
                    EngineCore.instance.setAlphaByte(150);
                    float reflectionDirection;
                    if (sunOnLeft) {
                        reflectionDirection = -1.0f;
                    } else {
                        reflectionDirection = 1.0f;
                    }
                    // Shifting by half the width against reflectionDirection centres the quad on
                    // sunCenterX: 288 - 80 = 208 spanning to 368, or 112 + 80 = 192 spanning back
                    // to 32.
                    float reflectionX = sunCenterX - reflectionWidth / 2.0f * reflectionDirection;
                    // Reflection stretches from the horizon down to the first water line
                    EngineCore.instance.perspectiveWrap(sunReflectionSprite,
                            reflectionX,
                            yPosition,
                            reflectionX,
                            layerOffsets[1],
                            reflectionX + (reflectionDirection * reflectionWidth),
                            layerOffsets[1],
                            reflectionX + (reflectionDirection * reflectionWidth),
                            yPosition);
                    EngineCore.instance.resetColor();
                }
            }
        }
    }

    @Override
    public void updateLayer(int layerIndex, float scale, float scrollX, float yPosition) {
        // Indices 0, 2 and 3 are not touched here.
        if (layerIndex != 3) {
            if (layerIndex != 2) {
                if (layerIndex != 0) {
                    if (layerIndex != 5 && layerIndex != 6) {
                        float speedMultiplier = layerParallax;
                        // Only parallax strictly between 0 and 1 is rescaled: 0.06 / 0.15 gives
                        // 0.4, while 0 and 1.0 pass through unchanged.
                        if (0.0f < speedMultiplier && speedMultiplier < 1.0f) {
                            speedMultiplier /= parallaxFactor;
                        }
                        // Depends on the latest currentOffset and baseOffset, which the updates of
                        // layers 6 and 5 set.
                        float lerped = EngineCore.lerp(currentOffset, baseOffset, speedMultiplier);

                        layerOffset = lerped;
                        // Indices 1001 to 1004 save their result into layerOffsets[1] to [4], read
                        // by drawWaves and by the sun reflection.
                        if (layerIndex > 1000) {
                            layerOffsets[layerIndex - 1000] = lerped;
                        }

                        // Cloud layers (index 4) overwrite the stored offset with EngineCore.lerp
                        // of currentOffset and currentOffset - baseOffset.
                        if (4 == layerIndex) {
                            layerOffset = EngineCore.lerp(currentOffset, currentOffset - baseOffset, speedMultiplier);
                        }
                    } else if (layerIndex == 5) {
                        baseOffset = layerOffset;
                        layerOffsets[0] = layerOffset;
                    } else {
                        // The speed term reduces to scale × 8000 × (1 - layerParallax). At
                        // scale 0.016 and layerParallax 0 the layer moves up 128 units, and it
                        // stops once layerParallax reaches 1.
                        layerOffset = layerOffset - ((scale * 500.0f * 20.0f) * 0.3f + scale * 500.0f * 20.0f * 0.5f) * (1.0f - layerParallax);
                        currentOffset = layerOffset;
                        layerOffsets[5] = layerOffset;
                    }
                }
            }
        }
    }

    /**
     * Fills the whole area with the sea colour, then draws one textured band over each gap between
     * neighbouring layerOffsets entries, five in all.
     */
    public void drawWaves(float xStart, float yStart, float displayWidth, float displayHeight) {
        EngineCore.instance.setColorBytes(101, 188, 226);
        EngineCore.instance.drawRect(xStart, yStart, displayWidth, displayHeight);
        EngineCore.instance.resetColor();

        double currentTime = EngineCore.instance.nowMillis();

        // Restarts the clock on first use (lastTime is -1 after initWaveSpeeds) or if the clock
        // runs backwards, giving a timeStep of 0.
        if (lastTime < 0.0 || lastTime > currentTime) {
            lastTime = currentTime;
        }

        // E.g. 25000 ms elapsed gives 2.5.
        timeStep = (float) ((currentTime - lastTime) / 10000.0);

        // The u span is width / 1000, e.g. 2.0 across a 2000-unit band.
        float widthRatio = displayWidth / 1000.0f;
        for (int i = 0; i < layerOffsets.length - 1; i++) {
            float topLayerY = layerOffsets[i];
            float bottomLayerY = layerOffsets[i + 1];

            // Each band sways sideways by up to 1% of widthRatio at its own speed, while every
            // band scrolls v at timeStep / 7.5.
            drawWaveSegment(xStart, topLayerY, displayWidth, bottomLayerY - topLayerY,
                    widthRatio,
                    1.0f,
                    EngineCore.sin(timeStep * waveSpeeds[i]) * widthRatio * 0.01f,
                    timeStep / 7.5f
            );
        }

        EngineCore.instance.resetColor();
    }

    /**
     * Maps texture coordinates from (uOffset, vOffset) to (uOffset + uSize, vOffset + vSize) onto
     * the screen rectangle. Corners are passed top-left, bottom-left, bottom-right, top-right.
     */
    public void drawWaveSegment(float x, float y, float width, float height, float uSize, float vSize, float uOffset, float vOffset) {
        float leftX = x;
        float rightX = x + width;
        float topY = y;
        float bottomY = y + height;

        EngineCore.instance.drawPicturePatch(
                waveTexture,
                leftX, topY,
                uOffset, vOffset,
                leftX, bottomY,
                uOffset, vSize + vOffset,
                rightX, bottomY,
                uSize + uOffset, vSize + vOffset,
                rightX, topY,
                uSize + uOffset, vOffset
        );
    }

    public void initWaveSpeeds() {
        // A value of -1 makes drawWaves restart its clock on its next call.
        lastTime = -1.0;
        timeStep = 0.0f;

        for (int i = 0; i < NUM_LAYERS; i++) {
            // Speeds start at 0.5 and grow with r; e.g. a randomFloat result of 0.5 gives r = 2.5
            // and a speed of 5.5.
            float r = EngineCore.randomFloat() * 5.0f;
            waveSpeeds[i] = 2.0f * r + 0.5f;
        }
    }
}

/*
 * Builds and animates a forest backdrop out of stacked parallax rows, glowing fireflies and a
 * field of faint star sprites. load reads the "worlds/wood" images into layer 3 and creates the
 * fireflies; init fills the rows from that layer's images; update moves each firefly and
 * recomputes its pulsing brightness; drawOverlay tiles the fireflies across the screen; drawLayer
 * paints a dark blend box and the stars, for layer 1 only. The fireflies array and lastTime carry
 * state between frames, and grassSeed fixes the star pattern so it repeats on every frame until
 * randomize changes it.
 */
package unnamed;

import com.bririmex.panda.App;

public class BackgroundWood extends Layer {
    /**
     * One firefly: a position inside the width by height box, a velocity per axis of 0.1 to 1.0 in
     * either sign, a timer in ms until a new direction is picked (0 or less means pick now), a
     * pulse period and phase in ms, and a brightness from 0 to 1.
     */
    public class Firefly {
        public float posX;
        public float posY;
        public float velX;
        public float velY;
        public float timer;
        public float period;
        public float phase;
        public float brightness;
    }

    /**
     * Allocated once by initFireflies with 10 or 80 entries; later calls keep that length and
     * replace the entries.
     */
    public Firefly [] fireflies;                    // store firefly info
    public Sprite fireflyImage;                // image used for fireflies
    public Sprite starImage;                   // image used for grass stars

    /**
     * drawGrass reseeds random with this on every call, so the same stars come back each frame;
     * the fireflies take nothing from it.
     */
    public int grassSeed = 0;                  // random numbers will be seeded with this (predictable random)

    // firefly parameters
    public int width = 1500;                    // width of the area in which fireflies can appear
    public int height = 200;                    // height of the area in which fireflies can appear
    public int minSpeed = 100;                 // min firefly speed
    public int maxSpeed = 1000;                // max firefly speed
    public int minDelay = 5000;                // min delay time before choosing new direction
    public int maxDelay = 10000;               // max delay time before choosing new direction
    /**
     * minPeriod and maxPeriod bound the brightness cycle period, in ms.
     */
    public int minPeriod = 10000;              // min flash cycle time
    public int maxPeriod = 15000;              // max flash cycle time
    public double lastTime = 0;                // previous update time, for calculating deltaTime
    /**
     * Read only by drawGrass, which reseeds it before each use.
     */
    public SeededRandom random = new SeededRandom();


    /**
     * x is the horizontal scroll position; the firefly box repeats every width * scale pixels.
     * Example: scale 0.5 gives offset 750, so x = 100 is walked back to -650 and copies are drawn
     * at -650, 100, 850 and so on until x reaches the render width.
     */
    @Override public void drawOverlay(float scale, float x, float y) {
        int renderWidth = EngineCore.instance.getRenderWidth();

        float offset = (width * scale);       // pixel offset per image
        float fireflySize = (20 * scale);     // size of each firefly

        // keep x inside allowed range
        while (x > 0)
            x -= offset;

        // draw fireflies
        while (x < renderWidth)
        {
            // draw each individual image
            for(int i=0; i<fireflies.length; ++i)
            {
                // set color and alpha-value
                final float brightness = fireflies[i].brightness;
                // RGB and alpha are all scaled by brightness, so a brightness of 0.5 gives (122,
                // 125, 33, 127): dim fireflies are both darker and more transparent, and 0 hides
                // them.
                EngineCore.instance.setColorBytesA((int)(245 * brightness), (int)(250 * brightness), (int)(66 * brightness), (int)(brightness * 255));

                // calculate x and y, draw image
                float fx = (x + fireflies[i].posX * scale);
                // posY is subtracted, so larger values place a firefly higher above the baseline
                // y.
                float fy = (y - fireflies[i].posY * scale);

                if (fx + fireflySize >= 0 || fx <= renderWidth)
                    EngineCore.instance.drawTexture(fireflyImage, fx, fy, fireflySize, fireflySize);
            }

            x += offset;
        }

        // reset color states and alpha states
        EngineCore.instance.resetColor();
    }





    /**
     * Each addLayer call opens a new row, and the addSprite and addCluster calls after it fill
     * that row, so reordering these statements changes which images land in which row and the
     * order the rows are built in.
     */
    @Override public void init() {
        mainColor = new Color(0x19, 0x22, 0x11);

        // add tiled layers
        Sprite ground1 = EngineCore.instance.findImageInLayer("ground1", 3);
        Sprite ground2 = EngineCore.instance.findImageInLayer("ground2", 3);
        Sprite ground3 = EngineCore.instance.findImageInLayer("ground3", 3);
        // The ground tiles get the same edge inset of 3 that load gives to the background image.
        ground1.setEdgeInset(3);
        ground2.setEdgeInset(3);
        ground3.setEdgeInset(3);

        Sprite treetop1 = EngineCore.instance.findImageInLayer("treetop1", 3);
        Sprite treetop2 = EngineCore.instance.findImageInLayer("treetop2", 3);
        Sprite treetop3 = EngineCore.instance.findImageInLayer("treetop3", 3);
        Sprite treetopLong = EngineCore.instance.findImageInLayer("treetop_long", 3);

        EngineCore.instance.findImageInLayer("treetop1_blur", 3);
        EngineCore.instance.findImageInLayer("treetop2_blur", 3);
        EngineCore.instance.findImageInLayer("treetop3_blur", 3);
        Sprite treetopLongBlur = EngineCore.instance.findImageInLayer("treetop_long_blur", 3);

        Sprite tree1 = EngineCore.instance.findImageInLayer("tree1", 3);
        Sprite tree2 = EngineCore.instance.findImageInLayer("tree2", 3);
        Sprite tree3 = EngineCore.instance.findImageInLayer("tree3", 3);
        Sprite tree4 = EngineCore.instance.findImageInLayer("tree4", 3);
        Sprite tree5 = EngineCore.instance.findImageInLayer("tree5", 3);
        Sprite tree6 = EngineCore.instance.findImageInLayer("tree6", 3);

        Sprite tree1Blur = EngineCore.instance.findImageInLayer("tree1_blur", 3);
        Sprite tree2Blur = EngineCore.instance.findImageInLayer("tree2_blur", 3);
        Sprite tree3Blur = EngineCore.instance.findImageInLayer("tree3_blur", 3);
        Sprite tree4Blur = EngineCore.instance.findImageInLayer("tree4_blur", 3);
        Sprite tree5Blur = EngineCore.instance.findImageInLayer("tree5_blur", 3);
        Sprite tree6Blur = EngineCore.instance.findImageInLayer("tree6_blur", 3);

        Sprite plants1 = EngineCore.instance.findImageInLayer("plant_big_1", 3);
        Sprite plants2 = EngineCore.instance.findImageInLayer("plant_big_2", 3);
        Sprite plantsSmall1 = EngineCore.instance.findImageInLayer("plant_small_1", 3);
        Sprite plantsSmall2 = EngineCore.instance.findImageInLayer("plant_small_2", 3);
        Sprite plantsSmall3 = EngineCore.instance.findImageInLayer("plant_small_3", 3);
        Sprite plantsSmall4 = EngineCore.instance.findImageInLayer("plant_small_4", 3);
        Sprite plantsSmall5 = EngineCore.instance.findImageInLayer("plant_small_5", 3);
        Sprite plantsSmall6 = EngineCore.instance.findImageInLayer("plant_small_6", 3);

        int color = 0;
        float rowScale = 0;

        //ground
        color = 255;
        rowScale = 0.2f;
        Sprite [] groundArray = {ground1, ground2, ground3};
        // The ground row is the only one built with the ten-argument form of addLayer.
        addLayer(256, rowScale, false, color, false, 0, 0, 1, false, 1);
        for (Sprite groundRect: groundArray){
            addSprite(groundRect, groundRect.getWidth(), groundRect.getHeight());
        }

        //tall grass
        color = 255;
        rowScale = 0.8f;
        addLayer(35, rowScale, false, color, false, 0, 0, 1, false);
        addSprite(EngineCore.instance.findImage("grass"), 870, 75);

        //mid short grass
        color = 255;
        rowScale = 0.6f;
        addLayer(25, rowScale, false, color, false, 0, 0, 1, false);
        addSprite(EngineCore.instance.findImage("grass_big"), 720, 160);

        //plants
        color = 255;
        float plantSize = 0.3f;

        // spread is 20% of tree1's width and spread2 twice that; for a 500 px wide tree they are
        // 100 and 200, and they are passed into the tree rows and the blurred rows (as -spread/2
        // and -spread there).
        int spread = (int)(tree1.getWidth() * 0.2f);
        int spread2 = spread * 2;

        //trees
        rowScale = 1;

        //top
        addLayer(0, rowScale, true, color, false, 0, spread2, 1, false);
        // Six clusters, each a trunk at 90% of its image width plus a treetop placed at a negative
        // offset with its own scale of 0.65 to 0.8, so the crown sits up and to the left of the
        // trunk.
        Cluster [] trees = {new Cluster(),new Cluster(),new Cluster(),new Cluster(),new Cluster(),new Cluster()};
        trees[0].addElement(new Element(tree1, (int)(tree1.getWidth() * 0.9f), tree1.getHeight()),0,0,1);
        trees[1].addElement(new Element(tree2, (int)(tree2.getWidth() * 0.9f), tree2.getHeight()),0,0,1);
        trees[2].addElement(new Element(tree3, (int)(tree3.getWidth() * 0.9f), tree3.getHeight()),0,0,1);
        trees[3].addElement(new Element(tree4, (int)(tree4.getWidth() * 0.9f), tree4.getHeight()),0,0,1);
        trees[4].addElement(new Element(tree5, (int)(tree5.getWidth() * 0.9f), tree5.getHeight()),0,0,1);
        trees[5].addElement(new Element(tree6, (int)(tree6.getWidth() * 0.9f), tree6.getHeight()),0,0,1);

        float sizeMod = 0.7f;
        trees[0].addElement(new Element(treetop1),-120, -250,sizeMod);
        trees[1].addElement(new Element(treetop3),-50, -280,0.65f);
        trees[2].addElement(new Element(treetop2),-150, -250,0.75f);
        trees[3].addElement(new Element(treetop1),-120, -300,sizeMod);
        trees[4].addElement(new Element(treetop2),-100, -255,0.8f);
        trees[5].addElement(new Element(treetop2),-100, -280,0.75f);
        // Each cluster's spread is cut to 80% here, after its elements are added and before
        // addCluster registers it.
        for(int i=0; i < 6; ++i) {
            trees[i].spread = (int)(trees[i].spread * 0.8f);
        }



        addCluster(trees[0]);
        addCluster(trees[1]);
        addCluster(trees[2]);
        addCluster(trees[3]);
        addCluster(trees[4]);
        addCluster(trees[5]);

        rowScale = 1.5f;
        addLayer(-190, rowScale, false, color, false, 0, 0, 1, false);
        addSprite(treetopLong, (int)(treetopLong.getWidth() * 0.8f), treetopLong.getHeight());

        //bottom big
        rowScale = 1;
        addLayer(0, rowScale, false, 255, true, 0, 0, 1, true);

        //bottom small
        rowScale = 0.85f;
        addLayer(0, rowScale, false, 255, true, 0, 0, 1, false);
        Sprite [] plantsSprite = {plants1, plants2, plantsSmall1, plantsSmall2, plantsSmall3, plantsSmall4, plantsSmall5, plantsSmall6};
        // Plant sprites take 30% of their image width but keep their full height in this row; the
        // row at the next "bottom small" block reuses the same array at 60%.
        plantSize = 0.3f;
        for (Sprite item: plantsSprite){
            addSprite(item, (int)(item.getWidth() * plantSize),item.getHeight());
        }



        //blur

        //treepos
        rowScale = 0.80f;
        // The blurred rows from here on mirror the sharp ones but use a smaller final factor (0.95
        // down to 0.9) and, in most of them, a colour value of 150 or 0 instead of 255.
        addLayer(-275, rowScale, true, 150, true, 0, 0, .95f, false);
        addSprite(treetopLongBlur, (int)(treetopLongBlur.getWidth() * 0.70f), treetopLongBlur.getHeight());

        //top
        addLayer(0, rowScale, false, 150, false, -spread/2, spread2, .95f, false);
        Sprite [] spriteBlurArray = {tree1Blur,tree2Blur,tree3Blur, tree4Blur, tree5Blur, tree6Blur};
        for (Sprite blurSprite: spriteBlurArray){
            addSprite(blurSprite, (int)(blurSprite.getWidth() * 0.9f), blurSprite.getHeight());
        }

        //far plants blur
        addLayer(0, rowScale, false, 255, true, 0, 0, 0.95f, true);

        //bottom small
        rowScale = 1;
        addLayer(0, rowScale, false, 150, true, 0, 0, 0.925f, false);
        for (Sprite item: plantsSprite){
            addSprite(item, (int)(item.getWidth() * 0.6f),item.getHeight());
        }

        rowScale = 0.60f;
        addLayer(-275, rowScale, true, 0, true, 0, 0, 0.9f, false);
        addSprite(treetopLongBlur, (int)(treetopLongBlur.getWidth() * 0.70f), treetopLongBlur.getHeight());

        addLayer(0, rowScale, false, 0, false, -spread, 0, .9f, false);
        for (Sprite blurSprite: spriteBlurArray){
            addSprite(blurSprite, (int)(blurSprite.getWidth() * 0.70f), blurSprite.getHeight());
        }



    }


    /**
     * Loads layer 3 from "worlds/wood"; every findImageInLayer lookup here and in init reads from
     * that layer, and the firefly array is created at the end.
     */
    @Override public void load() {
        EngineCore.instance.loadLayer("worlds/wood", 3);
        background = EngineCore.instance.findImageInLayer("background_blend", 3);
        background.setEdgeInset(3);

        // get resources from tile set layer
        fireflyImage = EngineCore.instance.findImageInLayer("firefly", 3);
        starImage = EngineCore.instance.findImage("stars");

        initFireflies();
    }

    /**
     * A new seed changes only the star pattern drawn by drawGrass; the fireflies are re-created
     * from the engine's random functions, so their positions do not follow the seed.
     */
    @Override public void randomize(int seed){
        grassSeed = seed;

        initFireflies();
    }

    @Override public void drawLayer(int layer, float scale, float x, float y) {
        //draw foreground
        if (layer == 1)
        {

            // calculate some settings
            float offset = y - scale * 10 * 350;
            int height = (int)(EngineCore.instance.getRenderHeight() * 2.5f);
            int width = EngineCore.instance.getRenderWidth();

            int top = (int)(offset - height);

            // blend box over tiles

            EngineCore.instance.setColorBytes(0x1e,0x1e,0x1e);
            // The background is anchored at top + height, which equals offset, and drawn with a
            // negative height, stretched across the full render width.
            EngineCore.instance.drawTexture(background, 0, top + height, width, -height);

            EngineCore.instance.drawTexture(background, 0, top + height, width, -height);
            // When top is below the top of the screen, the texture does not reach it, so a solid
            // rectangle fills from y = -2 down to top, overlapping two pixels above the edge.
            if (top > 0){
                EngineCore.instance.drawRect(0,-2,width,top + 2);
            }

            // The stars start 10% of the box height above the box bottom.
            float middle = offset - height * 0.1f;

             drawGrass(middle);

            EngineCore.instance.resetColor();
        }
    }


    @Override public void update() {
        // calculate delta time
        double now = EngineCore.instance.nowMillis();
        // A clock that stands still or goes backward gives a delta of 0, so fireflies never move
        // backward in time.
        float deltaTime = (now > lastTime)?(float)(now - lastTime):0;
        lastTime = now;

        // create some constant values to make calculations quicker
        float speed = (deltaTime / 200);
        float quarter;

        for(int i=0; i<fireflies.length; i++)
        {
            Firefly p = fireflies[i];
            p.timer -= deltaTime;

            // reduce life time, if p is free: reset it to a new position and direction
            if( (p.posX < 0 && p.velX < 0) || (p.posX > width && p.velX > 0) || (p.posY < 0 && p.velY < 0) || (p.posY > height && p.velY > 0) )
            {
                p.timer = -1;   // reset to free
                if (p.posY > (int)(height * 1.2f)){
                    p.posX = 0 + EngineCore.randomInt(width);       // position x
                    p.posY = 0 + EngineCore.randomInt(height);      // position y
                    EngineCore.logInfo("BackgroundWood", "reset firefly it was out of range");
                }

            }

            if( p.timer <= 0 )
            {
                // p is free, pick a new velocity
                p.velX = EngineCore.randomRange(minSpeed, maxSpeed) / (maxSpeed/1f);
                p.velY = EngineCore.randomRange(minSpeed, maxSpeed)/ (maxSpeed/1f);
                // is x or y negative
                if( EngineCore.randomInt(100) % 2 == 0){
                    p.velX *= -1;
                }
                p.timer = EngineCore.randomRange(minDelay,maxDelay);

                // is x or y negative
                if( EngineCore.randomInt(100) % 2 == 0){
                    p.velY *= -1;
                }
            }

            // move p in a direction
            p.posX += (p.velX * speed);
            p.posY += (p.velY * speed);

            // update brightness
            quarter = p.period / 4f;
            // Adding the per-firefly phase to the shared clock puts each one at a different point
            // of its cycle.
            float v = (float)((p.phase + now) % p.period);

            p.brightness = 1;

            // at start?
            if(v < quarter)
            {
                p.brightness = v / quarter;
            }
            // at end?
            else if(v > 2 * quarter)
            {
                p.brightness = 1 - (v - 2*quarter) / (quarter);
            }

            p.brightness = EngineCore.clampFloat(0, p.brightness, 1);
        }
    }

    /**
     * step is a tenth of the render width (100 for a 1000 px screen). Rows run upward from offset
     * - 10 in steps of step until y falls to -2 * step; each row draws ten small stars of size
     * step and five large ones of size 1.5 * step, each with an alpha from 0.2 to 1.0 and a random
     * rotation. The random values are taken in a fixed order after reseeding, so changing the loop
     * bounds or the number of nextFloat calls changes the whole pattern.
     */
    public void drawGrass(float offset){

        int maxWidth = EngineCore.instance.getRenderWidth();
        EngineCore.instance.getRenderHeight();
        int step = maxWidth/10;

        EngineCore.instance.resetColor();
        random.setSeed(grassSeed);

        for (float y = (offset - 10); y > (-step*2); y -= step){
            //draw line of small sprites
            for (int x = 0; x < maxWidth; x+=(step)) {
                float alpha = (0.19999999f) + ((0.80f) * random.nextFloat());
                EngineCore.instance.setAlpha(alpha);
                EngineCore.instance.drawTextureRotated(starImage, x, y-(step), step, step, random.nextFloat() * 360.f);
            }
            //draw line of big sprites
            for (int x = 0; x < maxWidth; x+=(step*2)) {
                float alpha = (0.19999999f) + ((0.80f) * random.nextFloat());
                EngineCore.instance.setAlpha(alpha);
                EngineCore.instance.drawTextureRotated(starImage, x, y-(step)*1.75f, step*1.5f, step*1.5f, random.nextFloat() * 360.f);
            }

        }



        EngineCore.instance.resetColor();
    }



    /**
     * The array length is chosen only on the first call: 10 when App.adShownThisSession or
     * App.sessionStarted is true, otherwise 80. Each call then replaces every entry with a fresh
     * firefly at a random point inside the box.
     */
    public void initFireflies(){
        if (fireflies == null){
            if (App.adShownThisSession || App.sessionStarted){
                fireflies = new Firefly[10];
            }
            else {
                fireflies = new Firefly[80];
            }
        }

        for (int i = 0; i < fireflies.length; i++) {
            Firefly p = new Firefly();
            // Uses the EngineCore random functions, not the seeded random field, so positions do
            // not follow grassSeed.
            p.posX = 0 + EngineCore.randomInt(width);       // position x
            p.posY = 0 + EngineCore.randomInt(height);      // position y
            p.period = EngineCore.randomRange(minPeriod, maxPeriod);    // period time (they're made to flash)
            // The phase is 0% to 99% of the period, in whole percent.
            p.phase = (EngineCore.randomInt(100)/100f)  * p.period; // phase (delta time, gives a more or less random start value)
            // A timer of -1 makes the first update give the firefly a velocity.
            p.timer = -1;                                             // -1: free, otherwise it has a life (value higher than 0)
            fireflies[i] = p;
        }
    }
}

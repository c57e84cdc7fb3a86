/*
 * Builds and animates a layered desert backdrop. load reads the desert image set into slot 4 and
 * fetches the backdrop and ground-colour sprites. init then looks sprites up in that slot and
 * builds fixed and seeded-random clusters of dunes, palms and pyramids. It registers layers with
 * addLayer, each followed by the addSprite or addCluster calls for it. While updating, the type 5
 * layer records startY, and the type 6 layer sets minY and baseY. Other layers, except types 0 and
 * 2, place themselves between those values, and drawLayer paints the ground colour for type 1.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Parallax desert scene. init stacks sprite layers and cluster groups, and updateLayer moves
 * each layer vertically according to the final type argument given to addLayer.
 */
public class DesertBackground extends Layer {
    
    /**
     * Set in load with a 16 px edge inset, and stretched across the window by drawLayer for the
     * type 1 layer.
     */
    public Sprite groundSprite;
    
    /**
     * Scales every parallax rate below 1 in init, both the parallax table and the cloud rates.
     * updateLayer also divides layerParallax values inside (0, 1) by it, so changing it alters
     * both the stored rates and that division.
     */
    public float parallaxFactor = 0.15f;
    
    /**
     * Multiplier for most layer scale arguments in init; e.g. the nearest dune layer gets zoom *
     * 0.4 = 0.8.
     */
    public float zoom = 2.0f;
    
    /**
     * Written by the type 5 layer from its layerOffset and read by every layer taking the
     * interpolation branch, type 4 included.
     */
    public float startY = 0.0f;
    
    /**
     * Written by the type 6 layer after its shift; the interpolation branch of updateLayer starts
     * from it.
     */
    public float baseY = 0.0f;
    
    /**
     * Written only by the type 6 layer and read only by type 4 layers, the clouds.
     */
    public float minY = 0.0f;
    
    @Override
    public void init() {
        overlayColor = new Color(75, 75, 75, 75);
        mainColor = new Color(49, 113, 195);
        accentColor = new Color(237, 179, 108);
        
        Sprite dunes[] = {
                EngineCore.instance.findImageInLayer("dune_1", 4),
                EngineCore.instance.findImageInLayer("dune_2", 4),
                EngineCore.instance.findImageInLayer("dune_3", 4)
        };
        // One single-element cluster per dune sprite comes first, each element 90% of its sprite's
        // width, e.g. 900 px for a 1000 px sprite. addDuneGroups then appends its random groups
        // after these.
        ArrayList<Cluster> duneClusters = new ArrayList<>();
        for (int i = 0; i < dunes.length; i++) {
            duneClusters.add(new Cluster());
            duneClusters.get(duneClusters.size() - 1).addElement(new Element(dunes[i], (int) (dunes[i].getWidth() * 0.9f), dunes[i].getHeight()), 0, 0, 1.0f);
        }
        addDuneGroups(duneClusters, dunes);
        // Shifts the dune layers left by 10% of the first dune's width, e.g. -100 for a 1000 px
        // sprite; the cast truncates before negation.
        int mapXOffset = - (int) (dunes[0].getWidth() * 0.1f);
        
        Sprite palms[] = {
                EngineCore.instance.findImageInLayer("palm_1", 4),
                EngineCore.instance.findImageInLayer("palm_2", 4),
                EngineCore.instance.findImageInLayer("palm_3", 4),
                EngineCore.instance.findImageInLayer("obelisk", 4)
        };
        ArrayList<Cluster> palmClusters = new ArrayList<>();
        for (int i = 0; i < palms.length; i++) {
            palmClusters.add(new Cluster());
            palmClusters.get(palmClusters.size() - 1).addElement(new Element(palms[i], (int) (palms[i].getWidth() * 0.9f), palms[i].getHeight()), 0, 0, 1.0f);
        }
        // Five more obelisk-only clusters are appended, so the four fixed sprites give nine single
        // clusters, six of them obelisks, ahead of the groups from addPalmGroups.
        for (int i = 0; i < 5; i++) {
            palmClusters.add(new Cluster());
            palmClusters.get(palmClusters.size() - 1).addElement(new Element(palms[3], (int) (palms[3].getWidth() * 0.9f), palms[3].getHeight()), 0, 0, 1.0f);
        }
        addPalmGroups(palmClusters, palms);
        
        Sprite pyramids[] = {
                EngineCore.instance.findImageInLayer("pyramid_background_1", 4),
                EngineCore.instance.findImageInLayer("pyramid_background_2", 4)
        };
        // Each pyramid element's width is its sprite width plus the width of pyramids[0], e.g. two
        // 600 px sprites give 1200 px elements.
        int pyramidOverlap = pyramids[0].getWidth();
        ArrayList<Cluster> pyramidClusters = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            pyramidClusters.add(new Cluster());
            pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[i], pyramids[i].getWidth() + pyramidOverlap, pyramids[i].getHeight()), 0, 0, 1.0f);
        }
        // The last three clusters combine both pyramids at fixed x offsets (250; 700 then 400;
        // 450), added in that order rather than sorted by position.
        pyramidClusters.add(new Cluster());
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[0], pyramids[0].getWidth() + pyramidOverlap, pyramids[0].getHeight()), 0, 0, 1.0f);
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[1], pyramids[1].getWidth(), pyramids[1].getHeight()), 250, 0, 1.0f);
        pyramidClusters.add(new Cluster());
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[1], pyramids[1].getWidth() + pyramidOverlap, pyramids[1].getHeight()), 0, 0, 1.0f);
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[1], pyramids[1].getWidth(), pyramids[1].getHeight()), 700, 0, 1.0f);
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[0], pyramids[0].getWidth() + pyramidOverlap, pyramids[0].getHeight()), 400, 0, 1.0f);
        pyramidClusters.add(new Cluster());
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[1], pyramids[1].getWidth() + pyramidOverlap, pyramids[1].getHeight()), 0, 0, 1.0f);
        pyramidClusters.get(pyramidClusters.size() - 1).addElement(new Element(pyramids[0], pyramids[0].getWidth() + pyramidOverlap, pyramids[0].getHeight()), 450, 0, 1.0f);
        
        Sprite clouds[] = {
                EngineCore.instance.findImageInLayer("cloud_1", 4),
                EngineCore.instance.findImageInLayer("cloud_2", 4),
                EngineCore.instance.findImageInLayer("cloud_3", 4),
                EngineCore.instance.findImageInLayer("cloud_4", 4)
        };
        
        Sprite ground[] = {
                EngineCore.instance.findImageInLayer("ground1", 4),
                EngineCore.instance.findImageInLayer("ground2", 4),
                EngineCore.instance.findImageInLayer("ground3", 4)
        };
        for (int i = 0; i < 3; i++) {
            ground[i].setEdgeInset(3);
        }
        
        // With parallaxFactor 0.15 the table is 1.0, 0.0375, 0.0225, 0.0015 and 0.00015; index 0
        // stays unscaled for the nearest dune layer.
        float parallax[] = {
                1.0f,
                parallaxFactor * 0.25f,
                parallaxFactor * 0.15f,
                parallaxFactor * 0.01f,
                parallaxFactor * 0.001f
        };
        
        // Build layers
        addLayer(256, 0.2f, false, 255, false, 0, 0, 1.0f, false, 0);
    
        // Ground
        for (int i = 0; i < ground.length; i++) {
            addSprite(ground[i], ground[i].getWidth(), ground[i].getHeight());
        }
        // parallax[0] is exactly 1.0, so updateLayer uses it without dividing by parallaxFactor.
        addLayer(0, zoom * 0.4f, true, 255, false, mapXOffset, 0, parallax[0], false);
        for (Cluster cluster : duneClusters) {
            addCluster(cluster);
        }
        addLayer(25, zoom * 0.35f, false, 255, true, 200, 1750, parallax[1], false);
        for (Cluster cluster : palmClusters) {
            addCluster(cluster);
        }
        // The dune and palm cluster lists are each reused by several layers, at different scales
        // and parallax rates.
        addLayer(12, zoom * 0.25f, false, 255, false, mapXOffset, 0, parallax[2], false);
        for (Cluster cluster : duneClusters) {
            addCluster(cluster);
        }
        addLayer(25, zoom * 0.2f, false, 255, true, 200, 1750, parallax[3], false);
        for (Cluster cluster : palmClusters) {
            addCluster(cluster);
        }
    
        // Clouds
        addLayer(0, zoom * 0.4f, false, 255, true, 300, 800, parallaxFactor * 0.2f, false, 4);
        // All three cloud layers are type 4, so updateLayer positions them from minY rather than
        // baseY; each holds all four cloud sprites.
        for (int i = 0; i < clouds.length; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }
        addLayer(0, zoom * 0.35f, false, 255, true, 300, 800, parallaxFactor * 0.06f, false, 4);
        for (int i = 0; i < clouds.length; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }
        addLayer(0, zoom * 0.3f, false, 255, true, 500, 1000, parallaxFactor * 0.03f, false, 4);
        for (int i = 0; i < clouds.length; i++) {
            addSprite(clouds[i], clouds[i].getWidth(), clouds[i].getHeight());
        }
        // Pyramids
        addLayer(12, 0.8f, false, 255, false, 0, 1000, parallax[4], false);
        // This pyramid layer uses a fixed scale of 0.8 rather than a zoom multiple, and shares
        // parallax[4] with the far dune layer after it.
        for (Cluster cluster : pyramidClusters) {
            addCluster(cluster);
        }
        addLayer(12, zoom * 0.1f, false, 255, false, mapXOffset, 0, parallax[4], false);
        for (Cluster cluster : duneClusters) {
            addCluster(cluster);
        }
        
        // Ground colour layer, drawn by drawLayer
        addLayer(0, 0.8f, false, 255, false, 0, 0, 0.0f, false, 1);
        
        // Type 0 with parallax 0, so updateLayer leaves these offsets unchanged.
        addLayer(0, 0.8f, true, 255, false, 0, 0, 0.0f, false, 0);
    
        addLayer(0, 0.8f, true, 255, false, 0, 0, 0.0f, false, 0);
        
        // The type 5 branch only copies layerOffset into startY, so its parallax of 1.0 is not
        // read there.
        addLayer(0, 1.0f, false, 255, false, 0, 0, 1.0f, false, 5);
        
        // Type 6 selects the update branch that sets layerOffset, minY and baseY.
        addLayer(0, 0.1f, false, 255, false, 0, 0, 0.5f, false, 6);
    }
    
    @Override
    public void load() {
        // Loads the layer that every findImageInLayer call with index 4 reads from, including
        // those in init.
        EngineCore.instance.loadLayer("worlds/desert", 4);
        background = EngineCore.instance.findImageInLayer("background_blend", 4);
        groundSprite = EngineCore.instance.findImageInLayer("ground_color", 4);
        // Both sprites are fetched after loadLayer, because findImageInLayer reads slot 4.
        groundSprite.setEdgeInset(16);
        background.setEdgeInset(3);
    }
    
    @Override
    public void drawLayer(int type, float scale, float x, float y) {
        // Only the type 1 layer draws here. It fills from layerOffset down and reaches 10 px past
        // each window edge to hide seams.
        if (type == 1) {
            EngineCore.instance.drawTexture(groundSprite, -10.0f, layerOffset,
                    EngineCore.instance.getWindowWidth() + 20, EngineCore.instance.getWindowHeight());
        }
    }
    
    @Override
    public void updateLayer(int type, float scale, float x, float y) {
        // Types 0 and 2 keep whatever layerOffset they already have.
        if (type == 0) {
        } else if (type == 2) {
        } else if (type == 5 || type == 6) {
            if (type == 5) {
                // Saved for the interpolation branch and the type 4 placement to read.
                startY = layerOffset;
            } else {
                float speed = 500.f * scale * 20.0f;
                // Example: scale 0.1 gives speed 1000, so minY is layerOffset minus 800 * (1 -
                // layerParallax), or 400 less at layerParallax 0.5. It uses the offset from before
                // the shift below.
                minY = layerOffset - (speed * 0.5f + speed * 0.3f) * (1.0f - layerParallax);
                // Example: scale 0.1 gives speed 400. The shift is then 200 * (1 -
                // layerParallax), or 100 at layerParallax 0.5, and none at layerParallax 1.
                speed = 200.f * scale * 20.0f;
                // The shift changes this layer's own offset, and the result is kept as baseY.
                layerOffset = layerOffset - (speed * 0.2f + speed * 0.3f) * (1.0f - layerParallax);
                baseY = layerOffset;
            }
        } else {
            float speedMultiplier = layerParallax;
            // Inside (0, 1) layerParallax is divided by parallaxFactor, e.g. 0.03 becomes 0.2. Exactly
            // 0 and 1 are left as they are.
            if (0.0f < layerParallax && layerParallax < 1.0f) {
                speedMultiplier /= parallaxFactor;
            }
            // Interpolates from baseY toward startY by speedMultiplier, then adds the inherited
            // yOffset.
            layerOffset = EngineCore.lerp(baseY, startY, speedMultiplier);
            layerOffset += yOffset;
            // Type 4 (the cloud layers) replaces the result above, including yOffset, with a
            // position based on minY and raised by 500 * scale.
            if (4 == type) {
                float top = 500.f * scale;
                layerOffset = EngineCore.lerp(minY, minY - startY, speedMultiplier);
                layerOffset -= top;
            }
        }
    }
    
    /**
     * Appends 20 seeded groups (seed 2016) to clusters. Each group draws its element count with
     * nextIntBelow(maxElements). Each element advances x by 85% to 95% of dunes[0]'s width and
     * gets a scale from 0.5 to 1.0. The fixed seed and draw order (count, then index, step and
     * scale per element) decide the layout, so adding or reordering draws changes every later
     * group.
     */
    public void addDuneGroups(ArrayList<Cluster> clusters, Sprite dunes[]) {
        int size = dunes[0].getWidth();
        int nGroups = 20;
        int maxElements = 2;
        float overlapMax = 0.95f;
    
        SeededRandom rand = new SeededRandom();
        rand.setSeed(2016);
        
        float overlapBase = 0.85f;
    
        for (int i = 0; i < nGroups; i++) {
            int nElements = rand.nextIntBelow(maxElements);
            Cluster cluster = new Cluster();
            float offset = 0.0f;
            int lastElement = -1;
            for (int j = 0; j < nElements; j++) {
                int element = rand.nextIntBelow(3);
                float step = EngineCore.lerp(size * overlapBase, size * overlapMax, rand.nextFloat());
                float scale = EngineCore.lerp(0.5f, 1.0f, rand.nextFloat());
                // A repeat of the previous index is remapped to (element + 1 + i + j) % 3; e.g.
                // index 0 repeated at i = 0, j = 1 becomes 2.
                if (element == lastElement) {
                    element = (element + 1) % 3;
                    element = (element + i + j) % 3;
                }
                lastElement = element;
                Sprite texture = dunes[lastElement];
                // Example: a 1000 px sprite at scale 0.6 gets a (int)(1000 * 0.9 * 0.6) = 540 px
                // element at the truncated offset.
                cluster.addElement(new Element(texture, (int) (texture.getWidth() * 0.9f * scale), texture.getHeight()), (int) offset, 0, scale);
                offset += step;
            }
            clusters.add(cluster);
        }
    }
    
    /**
     * Appends 20 seeded palm groups (seed 2019) to clusters. Offset grows before each element is
     * placed, so even the first sits 20% to 80% of palms[0]'s width from the cluster start. Each
     * element gets a vertical jitter and a scale from 0.8 to 1.2. It is mirrored when a
     * nextIntBelow(100) roll exceeds 50.
     */
    public void addPalmGroups(ArrayList<Cluster> clusters, Sprite palms[]) {
        int size = palms[0].getWidth();
        int nGroups = 20;
        int maxElements = 6;
        float overlapMax = 0.8f;
        float overlapExtra = 0.1f;
            
        SeededRandom rand = new SeededRandom();
        rand.setSeed(2019);
        
        float overlapBase = 0.2f;
        
        // Local value, separate from the yOffset used in updateLayer. It is the vertical jitter limit,
        // 10% of the first palm's width.
        float yOffset = size * overlapExtra;
    
        for (int i = 0; i < nGroups; i++) {
            int nElements = rand.nextIntBelow(maxElements);
            Cluster cluster = new Cluster();
            int lastElement = -1;
            float offset = 0.0f;
            boolean lastFlipped = false;
            for (int j = 0; j < nElements; j++) {
                int element = rand.nextIntBelow(3);
                offset += EngineCore.lerp(size * overlapBase, size * overlapMax, rand.nextFloat());
                float offsetY = EngineCore.lerp(0.0f, yOffset, rand.nextFloat());
                float scale = EngineCore.lerp(0.8f, 1.2f, rand.nextFloat());
                int roll = rand.nextIntBelow(100);
                boolean flip = roll > 50;
                // Only a repeat of both index and mirroring is remapped; flip is then inverted, so
                // the new element always differs in mirroring from the one before.
                if (element == lastElement && flip == lastFlipped) {
                    element = (element + 1) % 3;
                    element = (element + i + j) % 3;
                    flip = !flip;
                }
                lastElement = element;
                lastFlipped = flip;
                Sprite texture = palms[lastElement];
                // The width here ignores scale, which goes to addElement separately.
                Element e = new Element(texture, (int) (texture.getWidth() * 0.9f), texture.getHeight());
                e.flipped = flip;
                cluster.addElement(e, (int) offset, (int) offsetY, scale);
            }
            clusters.add(cluster);
        }
    }
}

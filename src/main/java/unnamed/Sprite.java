/*
 * Stores a sprite's atlas rectangle and derives normalized UVs from it. updateUv must run again
 * after rect, atlasSize or the inset changes, and setEdgeInset does so itself.
 */
package unnamed;

/**
 * One image in an atlas layer: its pixel rectangle in the atlas and the matching UVs. An edge
 * inset set by setEdgeInset keeps the UVs that many pixels inside the rectangle, so neighbouring
 * atlas images do not bleed into tiled or stretched edges.
 */
public class Sprite {
    public String name;
    public IntRect rect = new IntRect();
    public int layer;
    public int atlasSize;
    public int edgeInset = 0;
    public float u;
    public float v;
    public float uvWidth;
    public float uvHeight;

    /**
     * For a 1024-pixel atlas, rect x 100 and width 50 with inset 1: u = 101 / 1024 ≈ 0.0986 and
     * uvWidth = 48 / 1024 = 0.046875, as the inset comes off both sides.
     */
    public void updateUv() {
        // Converting to float first keeps the divisions from being integer divisions that would
        // round to 0.
        float size = atlasSize;
        u = (rect.x + edgeInset) / size;
        v = (rect.y + edgeInset) / size;
        uvWidth = (rect.width - 2 * edgeInset) / size;
        uvHeight = (rect.height - 2 * edgeInset) / size;
    }

    /** Sets the edge inset in atlas pixels. */
    public void setEdgeInset(int inset) {
        edgeInset = inset;
        updateUv();
    }

    public int getWidth() {
        return rect.width;
    }

    public int getHeight() {
        return rect.height;
    }
}

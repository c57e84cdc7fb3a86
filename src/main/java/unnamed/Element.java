/*
 * Holds a sprite with its slot size and the place, scale and mirroring a Cluster gives it.
 */
package unnamed;

/**
 * One sprite of a Cluster. width and height are its slot, which sets how far the next item
 * starts; the sprite is drawn at its own size, mirrored when flipped.
 */
public class Element {
    public Sprite sprite;
    public int width;
    public int height;
    public boolean flipped = false;
    public int x;
    public int y;
    public float scale = 1;

    public Element(Sprite sprite, int width, int height) {
        this.sprite = sprite;
        this.width = width;
        this.height = height;
    }

    public Element(Sprite sprite) {
        // With no size given, the slot equals the sprite, so the next item starts right at its
        // edge.
        this(sprite, sprite.getWidth(), sprite.getHeight());
    }
}

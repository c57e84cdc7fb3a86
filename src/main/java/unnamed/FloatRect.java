/*
 * A mutable float rectangle for hit tests and overlaps; set is its only writer, and copyFrom and
 * inset go through it.
 */
package unnamed;

/** A rectangle: x and y are the top-left corner, screen y grows downwards. */
public class FloatRect {
    public float x;
    public float y;
    public float width;
    public float height;

    public FloatRect() {
    }

    public FloatRect(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void copyFrom(FloatRect other) {
        set(other.x, other.y, other.width, other.height);
    }

    /** Moves every side inwards by amount; a negative amount grows the rectangle. */
    public void inset(float amount) {
        set(x + amount, y + amount, width - 2 * amount, height - 2 * amount);
    }

    public boolean contains(float pointX, float pointY) {
        // Edges are inclusive, so with x 0 and width 10 the point x 10 is inside; an inset of more
        // than half the size makes a side negative and then nothing is inside.
        return pointX >= x && pointX <= x + width && pointY >= y && pointY <= y + height;
    }

    public boolean intersects(FloatRect other) {
        // Touching edges count as overlap, so rectangles at x 0 width 10 and x 10 width 5
        // intersect.
        return other.x <= x + width && x <= other.x + other.width && other.y <= y + height && y <= other.y + other.height;
    }

    public float getMinX() {
        return x;
    }

    public float getMinY() {
        return y;
    }

    public float getMaxX() {
        return x + width;
    }

    public float getMaxY() {
        return y + height;
    }

    public float getCenterX() {
        return x + width / 2;
    }

    public float getCenterY() {
        return y + height / 2;
    }

    public Vector2 getCenter() {
        return new Vector2(getCenterX(), getCenterY());
    }
}

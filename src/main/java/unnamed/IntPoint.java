/*
 * A point in whole pixels that measures its straight-line distance to a float Vector2, so (0, 0)
 * to (3, 4) gives 5.
 */
package unnamed;

public class IntPoint {
    public int x;
    public int y;

    public IntPoint() {
    }

    public IntPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public float distanceTo(Vector2 point) {
        float dx = point.x - x;
        float dy = point.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}

/*
 * A mutable integer rectangle with edge and centre accessors; fromEdges turns left, top, right and
 * bottom into position and size.
 */
package unnamed;

/** A rectangle in whole pixels: x and y are the top-left corner, screen y grows downwards. */
public class IntRect {
    public int x;
    public int y;
    public int width;
    public int height;

    public IntRect() {
    }

    public IntRect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public static IntRect fromEdges(int left, int top, int right, int bottom) {
        // For example edges 10, 20, 30, 60 give x 10, y 20, width 20 and height 40.
        return new IntRect(left, top, right - left, bottom - top);
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /** Moves every side inwards by amount; a negative amount grows the rectangle. */
    public void inset(int amount) {
        set(x + amount, y + amount, width - 2 * amount, height - 2 * amount);
    }

    public boolean contains(int pointX, int pointY) {
        // Right and bottom are exclusive, unlike FloatRect: with x 0 and width 10, pixel 9 is
        // inside and 10 is not.
        return pointX >= x && pointX < x + width && pointY >= y && pointY < y + height;
    }

    public int left() {
        return x;
    }

    public int top() {
        return y;
    }

    public int right() {
        return x + width;
    }

    public int bottom() {
        return y + height;
    }

    public int centerX() {
        // Integer division drops the half pixel for positive widths, so x 0 with width 5 gives 2.
        return x + width / 2;
    }

    public int centerY() {
        return y + height / 2;
    }
}

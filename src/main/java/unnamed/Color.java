/*
 * Stores channels as floats for GL, converted from 0–255 integers or from #RRGGBB text.
 */
package unnamed;

/** An RGBA colour with channels from 0 to 1. */
public class Color {
    public float red;
    public float green;
    public float blue;
    public float alpha;

    /** Channels from 0 to 255, opaque. */
    public Color(int red, int green, int blue) {
        this(red, green, blue, 255);
    }

    /** Channels from 0 to 255. */
    public Color(int red, int green, int blue, int alpha) {
        // For example 128 becomes about 0.502; values outside 0..255 are not clamped.
        this.red = red / 255.0F;
        this.green = green / 255.0F;
        this.blue = blue / 255.0F;
        this.alpha = alpha / 255.0F;
    }

    /** An opaque colour written "#RRGGBB". */
    public Color(String hex) {
        // The first character is skipped without being checked, and text shorter than seven
        // characters throws.
        this(Integer.parseInt(hex.substring(1, 3), 16), Integer.parseInt(hex.substring(3, 5), 16),
                Integer.parseInt(hex.substring(5, 7), 16));
    }
}

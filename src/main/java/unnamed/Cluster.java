/*
 * Collects Elements with their position and scale and widens spread to the farthest scaled slot
 * edge.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A group of elements placed together in a Layer's row. spread is its extent, the right end of
 * its widest slot.
 */
public class Cluster {
    public ArrayList<Element> elements = new ArrayList<Element>();
    public int spread = 0;

    /**
     * x and y place the element's bottom left corner, y downward, in sprite units.
     */
    public void addElement(Element element, int x, int y, float scale) {
        element.x = x;
        element.y = y;
        element.scale = scale;
        elements.add(element);
        // For example x 10 with width 20 at scale 1.5 gives 40; spread never shrinks, even when a
        // later element ends further left.
        spread = Math.max(spread, x + (int) (element.width * scale));
    }
}

/*
 * Checks Vector2's Bezier helpers at t = 0, 1 and 0.5. The second point passed is where each curve
 * ends, and the other points after the first act as control points.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Vector2Test {
    /**
     * Compares each coordinate within 1e-5, because the curve sums float products that need not
     * come out exact.
     */
    private static void assertAt(float x, float y, Vector2 v) {
        assertEquals(x, v.x, 1e-5f);
        assertEquals(y, v.y, 1e-5f);
    }

    @Test
    public void quadBezierRunsFromQ0ToQ1() {
        Vector2 q0 = new Vector2(0, 0), q1 = new Vector2(4, 0), q2 = new Vector2(2, 2);
        assertAt(0, 0, Vector2.quadBezier(q0, q1, q2, 0));
        assertAt(4, 0, Vector2.quadBezier(q0, q1, q2, 1));
        // With q2 as the control point, t = 0.5 weights q0, q2 and q1 by 1/4, 1/2 and 1/4, giving
        // (0+1+1, 0+1+0) = (2, 1).
        assertAt(2, 1, Vector2.quadBezier(q0, q1, q2, 0.5f));
    }

    @Test
    public void cubicBezierRunsFromP0ToP2() {
        Vector2 p0 = new Vector2(0, 0), p1 = new Vector2(0, 3), p2 = new Vector2(6, 0), p3 = new Vector2(6, 3);
        assertAt(0, 0, Vector2.cubicBezier(p0, p1, p2, p3, 0));
        assertAt(6, 0, Vector2.cubicBezier(p0, p1, p2, p3, 1));
        // At t = 0.5, p0 and p2 weigh 1/8 each and the controls p1 and p3 weigh 3/8 each: x =
        // (18+6)/8 = 3 and y = (9+9)/8 = 2.25.
        assertAt(3, 2.25f, Vector2.cubicBezier(p0, p1, p2, p3, 0.5f));
    }
}

/*
 * Mutable 2D float vector with linear interpolation, two Bezier evaluators built from repeated
 * lerps, a dot product, length, and in-place normalisation.
 */
package unnamed;

public class Vector2
{
	public float x;
	public float y;

	public Vector2()
	{
		x = 0;
		y = 0;
	}

	public Vector2(float x, float y)
	{
		this.x = x;
		this.y = y;
	}

	/**
	 * Q2 is the middle control point; the curve runs from Q0 at t=0 to Q1 at t=1.
	 */
	static public Vector2 quadBezier(Vector2 Q0, Vector2 Q1, Vector2 Q2, float t)
	{
		Vector2 P0 = lerp(Q0, Q2, t);
		Vector2 P1 = lerp(Q2, Q1, t);
		return(lerp(P0, P1, t));
	}

	/**
	 * Control order is P0, P1, P3, P2, so the curve ends at P2.
	 */
	static public Vector2 cubicBezier(Vector2 P0, Vector2 P1, Vector2 P2, Vector2 P3, float t)
	{
		Vector2 Q0 = lerp(P0, P1, t);
		Vector2 Q1 = lerp(P1, P3, t);
		Vector2 Q2 = lerp(P3, P2, t);

		Q0 = lerp(Q0, Q1, t);
		Q2 = lerp(Q1, Q2, t);

		return(lerp(Q0, Q2, t));
	}

	/**
	 * t is not clamped.
	 */
	static public Vector2 lerp(Vector2 A, Vector2 B, float t)
	{
		return(new Vector2(A.x + t*(B.x - A.x), A.y + t*(B.y - A.y)));
	}

	public float dot(Vector2 v)
	{
		return(x*v.x + y*v.y);
	}

	public float length()
	{
		return((float)Math.sqrt(dot(this)));
	}

	/**
	 * A zero vector stays zero instead of being divided by zero.
	 */
	public void normalize()
	{
		float norm = length();

		if( norm > 0) {
			norm = 1.0f / norm;

			x *= norm;
			y *= norm;
		} else {
			x = 0.0f;
			y = 0.0f;
		}
	}
}

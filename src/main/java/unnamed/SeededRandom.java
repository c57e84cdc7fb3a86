/*
 * Seeded integer generator: next mixes the seed with shifts, xors and a multiply, keeps the result
 * as the new state and returns it modulo 32769, which nextFloat divides by 32769.
 */
package unnamed;

public class SeededRandom {
	public int seed = 0;

	public SeededRandom() {

		if (EngineCore.instance != null)
			setSeed((int) EngineCore.instance.currentTimeSeconds());
	}

	public int next() {
		seed = seed ^ (seed >> 16);
		seed = seed ^ 0x3D;
		seed = seed + (seed << 3);
		seed = seed ^ (seed >> 4);
		seed = seed * 0x27D4EB2D;
		seed = seed ^ (seed >> 15);
		if (seed < 0)
			seed = -seed;

		return seed % 32769;
	}

	public int nextIntBelow(int max) {

		return (int) (nextFloat() * max);
	}

	public int nextIntInRange(int min, int max) {

		// Includes both ends: min 2 and max 5 can yield 5.
		return min + (int) (nextFloat() * (max - min + 1));
	}

	public float nextFloat() {

		return next() / 32769.0f;
	}

	public void setSeed(int seed) {

		this.seed = seed;
	}
}

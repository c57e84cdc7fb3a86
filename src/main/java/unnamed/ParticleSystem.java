/*
 * Records when the particles were last started; init and reset both stamp the current wall-clock
 * time, and -1 means never.
 */
package unnamed;

/**
 * The menu scene's particles. Scene sets them up once and restarts them on new year's eve; nothing
 * draws them.
 */
public class ParticleSystem {
	public long startTime = -1;

	public void init() {
		reset();
	}

	public void reset() {
		startTime = System.currentTimeMillis();
	}
}

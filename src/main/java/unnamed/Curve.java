/*
 * start records the engine time, and getElapsed, getValue and getPhase all read that same clock
 * against it. Each read scans the keys from the first.
 */
package unnamed;

import java.util.ArrayList;

/**
 * A keyframe timeline on the engine clock. A key's time is its delay after the previous key; the
 * value moves linearly from key to key and the phase is the last reached key's.
 */
public class Curve {
	public class Key {
		public int time;
		public float value;
		public int phase;
	}

	public ArrayList<Key> keys = new ArrayList<Key>();
	public int duration = 0;
	public double startTime = -1;

	public void addKey(int delay, float value) {
		addKey(delay, value, 0);
	}

	public void addKey(int delay, float value, int phase) {
		// Keys store their time from the start, so delays 100 then 50 give key times 100 and 150
		// and a duration of 150.
		duration += delay;
		Key key = new Key();
		key.time = duration;
		key.value = value;
		key.phase = phase;
		keys.add(key);
	}

	public void start() {
		startTime = EngineCore.instance.nowMillis();
	}

	public void stop() {
		startTime = -1;
	}

	public boolean isRunning() {
		return startTime >= 0 && getElapsed() < duration;
	}

	public float getValue() {
		double time = getElapsed();
		int next = getNextKey(time);
		// Before the first key the first key's value holds, and after the last the last key's;
		// with keys 100→0 and 150→1, 125 ms gives next 1 and a value of 0.5.
		if (next == 0 || next == keys.size()) {
			return keys.isEmpty() ? 0 : keys.get(next == 0 ? 0 : next - 1).value;
		}
		Key from = keys.get(next - 1);
		Key to = keys.get(next);
		// Here from.time ≤ time < to.time, so the divisor is never zero, even when zero delays
		// give keys the same time.
		return EngineCore.lerp(from.value, to.value, (float) ((time - from.time) / (to.time - from.time)));
	}

	public int getPhase() {
		int next = getNextKey(getElapsed());
		// Before the first key, the first key's phase is reported.
		return keys.isEmpty() ? 0 : keys.get(next == 0 ? 0 : next - 1).phase;
	}

	/**
	 * A stopped or never started curve counts as finished.
	 */
	public double getElapsed() {
		// A non-negative startTime means started; a stopped curve reports duration and so reads
		// its last key.
		return startTime < 0 ? duration : EngineCore.instance.nowMillis() - startTime;
	}

	/**
	 * Index of the first key not yet reached, or the key count once all are reached.
	 */
	public int getNextKey(double time) {
		int next = 0;
		while (next < keys.size() && keys.get(next).time <= time) {
			next++;
		}
		return next;
	}
}

/*
 * Searches for shots that win a level by replaying them in the physics engine. solve and compute
 * reset the stores and call search, which runs one shot through run and, when the shot loses,
 * branches on pump taps. Each win is filed under its collapsed path in paths, and the parallel
 * list solutions holds that path's shots. lookup and play then pick and replay a stored shot, so a
 * solve or compute must have run first.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Finds winning shots with PhysicsEngine's run API. A solution is one path (the line groups hit, in
 * order); its variants are the shots that take it, each stored as angle, power and then the pump
 * decisions: one entry per pump check of the run, the pump's surface to tap it or -1 to let it be.
 */
public class LevelBuilder {
	/**
	 * paths.get(i) and solutions.get(i) belong together; every append adds to both.
	 */
	public ArrayList<ArrayList<Integer>> paths = new ArrayList<>();
	public ArrayList<ArrayList<ArrayList<Integer>>> solutions = new ArrayList<>();

	public void clear() {
		paths.clear();
		solutions.clear();
	}

	public int size() {
		return solutions.size();
	}

	// the stored shot, with the first pump taps that win it; kept untapped when none do
	public void compute(GameLevel level, int x, int y, int angle, int power) {
		clear();
		ArrayList<Integer> shot = new ArrayList<>();
		shot.add(angle);
		shot.add(power);
		// When the shot loses, nothing has been stored, so it is kept alone under an empty path
		// and index 0, variant 0 can still replay it.
		if (!search(level, x, y, shot, 0, false)) {
			paths.add(new ArrayList<Integer>());
			solutions.add(new ArrayList<ArrayList<Integer>>());
			solutions.get(0).add(shot);
		}
	}

	// Angles in steps of 5 and powers in steps of 5 outward from the given shot; a plain solve stops
	// at the first winning shot, an exhaustive one tries every shot and every tap sequence.
	public void solve(GameLevel level, int x, int y, boolean exhaustive, int angle, int power) {
		clear();
		boolean found = false;
		for (int powerStep = 0; powerStep < 40 && (exhaustive || !found); powerStep++) {
			// Offsets run 0, -5, +5, -10, +10 and so on to -100; powers outside 5..100 skip the
			// angle loop.
			int shotPower = power + (powerStep % 2 == 0 ? 5 : -5) * ((powerStep + 1) / 2);
			for (int angleStep = 0; angleStep < 72 && shotPower >= 5 && shotPower <= 100 && (exhaustive || !found); angleStep++) {
				ArrayList<Integer> shot = new ArrayList<>();
				// The same pattern over 72 steps, 0 to -180, reaches every multiple of 5 on the
				// circle; adding 360 before % turns a result like 10-15 into 355.
				shot.add((angle + (angleStep % 2 == 0 ? 5 : -5) * ((angleStep + 1) / 2) + 360) % 360);
				shot.add(shotPower);
				found |= search(level, x, y, shot, 0, exhaustive);
			}
		}
	}

	// the solution and variant whose shot lies nearest to the given angle and power
	public IntPoint lookup(int angle, int power) {
		IntPoint best = new IntPoint(0, 0);
		int bestDistance = Integer.MAX_VALUE;
		for (int i = 0; i < solutions.size(); i++) {
			for (int j = 0; j < solutions.get(i).size(); j++) {
				ArrayList<Integer> shot = solutions.get(i).get(j);
				// Circular angle gap plus power gap; example: shot angle 350 against 10 gives turn
				// 340, so only 20 degrees count. With no solutions the answer stays 0,0.
				int turn = EngineCore.absInt(shot.get(0) - angle) % 360;
				int distance = EngineCore.minInt(turn, 360 - turn) + EngineCore.absInt(shot.get(1) - power);
				if (distance < bestDistance) {
					bestDistance = distance;
					best.x = i;
					best.y = j;
				}
			}
		}
		return best;
	}

	public void play(GameLevel level, int x, int y, int index, int variant) {
		run(level, x, y, solutions.get(index).get(variant));
	}

	// Runs the shot; if it is not won, taps each pump the run passed by, at its first check of each
	// visit, and searches on, up to three taps.
	private boolean search(GameLevel level, int x, int y, ArrayList<Integer> shot, int taps, boolean exhaustive) {
		PhysicsEngine physics = level.getPhysics();
		if (run(level, x, y, shot)) {
			ArrayList<Integer> path = new ArrayList<>();
			// Consecutive repeats collapse, so history 3,3,5,5,3 becomes path 3,5,3.
			for (int id : physics.getLineIdHistory()) {
				if (path.isEmpty() || path.get(path.size() - 1) != id) {
					path.add(id);
				}
			}
			// indexOf compares lists by content, so shots that take the same path share one entry.
			int index = paths.indexOf(path);
			if (index < 0) {
				index = paths.size();
				paths.add(path);
				solutions.add(new ArrayList<ArrayList<Integer>>());
			}
			solutions.get(index).add(shot);
			return true;
		}
		ArrayList<Integer> checks = physics.getRecentIds();
		boolean found = false;
		// taps limits the recursion to three taps per shot.
		for (int i = 0; i < checks.size() && taps < 3 && (exhaustive || !found); i++) {
			// Boxed ids need equals; the test keeps only the first check of each run of checks on
			// the same pump.
			if (i == 0 || !checks.get(i).equals(checks.get(i - 1))) {
				// The new shot keeps all earlier decisions, adds -1 for each check before i and
				// taps at check i.
				ArrayList<Integer> next = new ArrayList<>(shot);
				for (int j = 0; j < i; j++) {
					next.add(-1);
				}
				next.add(checks.get(i));
				found |= search(level, x, y, next, taps + 1, exhaustive);
			}
		}
		return found;
	}

	// sets the shot up as GameLevel does and simulates it to its end, recording its pump taps
	private boolean run(GameLevel level, int x, int y, ArrayList<Integer> shot) {
		PhysicsEngine physics = level.getPhysics();
		for (GameLevel.LevelItem item : level.items) {
			// Clears taps left by the previous run so every replay starts alike.
			item.taps.clear();
		}
		physics.initRider(x, y, shot.get(0), shot.get(1), level.getTuning().maxPull, level.getTuning().launchSpeed);
		level.resetSimulation();
		physics.clearIdHistory();
		// A copy of the decisions after angle and power, one per pump check, in order.
		physics.setExpectedIds(new ArrayList<>(shot.subList(2, shot.size())));
		physics.beginRun(false, true);
		// The win is read only after endRun.
		physics.advanceTo(level, 60000.0f);
		physics.endRun();
		return level.isLevelWon();
	}
}

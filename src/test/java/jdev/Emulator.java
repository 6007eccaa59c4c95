package jdev;

import org.microemu.app.Headless;

/** Starts CatMID once in MicroEmulator without a window, and drives it through its keys. */
final class Emulator {
	private static boolean started;

	static synchronized CatMID start() {
		if (!started) {
			started = true;
			// The system class loader gives the MIDlet and the tests the same classes, so
			// CatMID.instance read here is the MIDlet's own.
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID" });
		}
		// This wait runs on every call, not just the first, until both the instance and its game
		// exist.
		waitFor(new Check() {
			public boolean ok() {
				return CatMID.instance != null && CatMID.instance.game != null;
			}
		});
		return CatMID.instance;
	}

	/** Starts a new game from the start menu the way a player does, or keeps the one running. */
	static Game2 newGame() {
		final Game2 game = start().game;
		waitFor(new Check() {
			public boolean ok() {
				// Mode 100 is the start menu. Mode 0 with a map loaded is a game already running.
				return ScreenUtil.screenMode == 100 || ScreenUtil.screenMode == 0 && game.tileMap != null;
			}
		});
		if (ScreenUtil.screenMode == 100) {
			pressUntil(-5, new Check() {
				public boolean ok() {
					return ScreenUtil.screenMode != 100;
				}
			});
			// the start map's first-entry scene plays before the hero can move
			waitFor(new Check() {
				public boolean ok() {
					return game.tileData[0] != null && game.tileData[0][0] == 2 && game.autoWalk.position == 0 && MessageBox.lines == null;
				}
			});
		}
		waitFor(new Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 0 && game.tileMap != null && !game.busy;
			}
		});
		return game;
	}

	static void press(int key) {
		ScreenUtil s = CatMID.instance.screenUtil;
		s.keyPressed(key);
		s.keyReleased(key);
		// The pause after release gives the game loop frames to act before the next press or
		// check.
		ScreenUtil.sleep(200);
	}

	static void hold(int key, int ms) {
		ScreenUtil s = CatMID.instance.screenUtil;
		s.keyPressed(key);
		ScreenUtil.sleep(ms);
		s.keyReleased(key);
		ScreenUtil.sleep(200);
	}

	/** Presses the key again and again until the check holds. */
	static void pressUntil(int key, Check done) {
		// The 30 s limit is longer than waitFor's 20 s, because every press costs at least 200 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end) {
				dumpGameThread();
				// An AssertionError makes JUnit report a failure, after the game thread's stack
				// has been printed.
				throw new AssertionError("timed out");
			}
			press(key);
		}
	}

	/** Waits for a box to open, then answers it with the key until it closes. */
	static void answerBox(int key) {
		waitFor(new Check() {
			public boolean ok() {
				return MessageBox.lines != null;
			}
		});
		pressUntil(key, new Check() {
			public boolean ok() {
				return MessageBox.lines == null;
			}
		});
	}

	/** The first visible unit on the map that runs the script. */
	static Unit unit(Game2 game, int script) {
		for (int i = 0; i < game.units.size(); i++) {
			Unit u = (Unit) game.units.elementAt(i);
			if (u.state[8] == script && u.state[7] >= 0) {
				return u;
			}
		}
		throw new AssertionError("no unit with script " + script);
	}

	/**
	 * This array is indexed by walking direction: -2 down, -4 right, -1 up, -3 left.
	 */
	private static final int[] WALK_KEYS = { -2, -4, -1, -3 };

	/** Puts the hero on a free tile beside the unit, facing it, and walks him into it. */
	static Unit talkTo(final Game2 game, int script) {
		return talkTo(game, script, 0);
	}

	/** The same, trying the sides from firstDir on (the walking direction: 0 down, 1 right, 2 up, 3 left). */
	static Unit talkTo(final Game2 game, int script, int firstDir) {
		// a map just entered fades in and runs its entry scripts first
		waitFor(new Check() {
			public boolean ok() {
				return !game.busy;
			}
		});
		// Half a second more after busy clears, before the unit is looked up.
		ScreenUtil.sleep(500);
		Unit u = unit(game, script);
		for (int i = 0; i < 4; i++) {
			int dir = (firstDir + i) % 4;
			// This is the tile one step back from the unit along dir, so walking dir from it leads
			// into the unit.
			int col = u.state[0] - Game2.directionOffsets[dir][0], row = u.state[1] - Game2.directionOffsets[dir][1];
			short[] p = new short[2];
			game.tileToPixel(col, row, p);
			// A side is used only if findUnit returns null for a 12 by 12 box at that tile's
			// pixel.
			if (game.findUnit(p[0], p[1], 12, 12, game.player, true, null, 3) == null) {
				game.actorController.spawnActor(1, 0, (byte) col, (byte) row);
				game.player.setAction(dir, dir, 0);
				// walks on until the person answers (a box opens) or for most of a second
				ScreenUtil s = CatMID.instance.screenUtil;
				s.keyPressed(WALK_KEYS[dir]);
				// At most 16 × 50 ms = 800 ms.
				for (int t = 0; t < 16 && MessageBox.lines == null; t++) {
					ScreenUtil.sleep(50);
				}
				s.keyReleased(WALK_KEYS[dir]);
				ScreenUtil.sleep(200);
				return u;
			}
		}
		throw new AssertionError("no free tile beside script " + script);
	}

	/** Whether MessageCanvas is showing an offer (its private lines are set for the request). */
	static boolean offerOpen(MessageCanvas canvas) {
		try {
			// Reflection is needed because the field is private. Any failure becomes a test
			// failure.
			java.lang.reflect.Field lines = MessageCanvas.class.getDeclaredField("lines");
			lines.setAccessible(true);
			return lines.get(canvas) != null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Answers the next offer with the key (-6 sends, -7 cancels), then leaves the result screen
	 * with a key. The canvas can miss a press, so each is repeated until it is taken.
	 */
	static Thread answerOffer(final Game2 game, final int key) {
		final MessageCanvas canvas = MessageCanvas.getInstance(game.screenUtil, game);
		// This is cleared so the wait below sees only the session of the next offer.
		canvas.session = null;
		Thread t = new Thread() {
			public void run() {
				Emulator.waitFor(new Emulator.Check() {
					public boolean ok() {
						return canvas.session != null && offerOpen(canvas);
					}
				});
				do {
					canvas.keyPressed(key);
					ScreenUtil.sleep(150);
				} while (offerOpen(canvas) && (key == -7 || NetworkSession.getState() == 0));
				Emulator.waitFor(new Emulator.Check() {
					public boolean ok() {
						// A state of 4 or above counts as the result screen being up.
						return !offerOpen(canvas) || NetworkSession.getState() >= 4;
					}
				});
				while (offerOpen(canvas)) {
					canvas.keyPressed(-5);
					ScreenUtil.sleep(150);
				}
			}
		};
		t.start();
		return t;
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(Check check) {
		// The limit is 20 s, polled every 50 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				dumpGameThread();
				throw new AssertionError("timed out");
			}
			ScreenUtil.sleep(50);
		}
	}

	/** What the game thread is doing, for a test that timed out. */
	static void dumpGameThread() {
		java.util.Map traces = Thread.getAllStackTraces();
		for (java.util.Iterator it = traces.keySet().iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			StackTraceElement[] trace = (StackTraceElement[]) traces.get(t);
			StringBuffer sb = new StringBuffer();
			// Only the first 12 frames of each thread are kept, and only threads showing
			// jdev.Game2 are printed.
			for (int i = 0; i < trace.length && i < 12; i++) {
				sb.append("\n    at ").append(trace[i]);
			}
			if (sb.toString().indexOf("jdev.Game2") >= 0) {
				System.out.println("game thread " + t.getName() + ":" + sb);
			}
		}
	}
}

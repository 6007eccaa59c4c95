package jdev;

import org.microemu.app.Headless;

/** Starts CatMID once in MicroEmulator without a window, and drives it through its keys. */
final class Emulator {
	private static boolean started;

	static synchronized CatMID start() {
		if (!started) {
			started = true;
			Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "jdev.CatMID" });
		}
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
				return ScreenUtil.screenMode == 100 || ScreenUtil.screenMode == 0 && game.tileMap != null;
			}
		});
		if (ScreenUtil.screenMode == 100) {
			press(-5);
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
		ScreenUtil.sleep(200);
	}

	static void hold(int key, int ms) {
		ScreenUtil s = CatMID.instance.screenUtil;
		s.keyPressed(key);
		ScreenUtil.sleep(ms);
		s.keyReleased(key);
		ScreenUtil.sleep(200);
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			ScreenUtil.sleep(50);
		}
	}
}

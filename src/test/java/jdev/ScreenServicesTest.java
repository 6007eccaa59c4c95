/*
 * Exercises three engine services through ordinary game objects: a unit loading its stats from a
 * table row, MessageBox wrapping text by pixel width, and SaveMenu writing and reading the shared
 * record.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The engine services, through the first-commit code that uses them. */
public class ScreenServicesTest {
	@Test
	public void loadStatsReadsACreatureRow() {
		Game2 game = Emulator.newGame();
		Unit slime = new Unit(game);
		slime.allocate(true);
		slime.setup(2, 2, game.screenUtil.spriteFrames[7], game.screenUtil.spriteFlags[7], 0, 7);
		slime.loadStats(2, 1, 0, false);
		// tableA row 1: 40 HP growing 8% a level, sight 4, aggression 1, pattern "0%1"
		assertEquals(40 + 40 * 8 * 2 / 100, slime.stats[5]);
		assertEquals(slime.stats[5], slime.stats[3]);
		assertEquals(4, slime.state[20]);
		assertEquals(1, slime.state[24]);
		assertArrayEquals(new byte[] { 1, 3, 6, 0, 12 }, slime.extras[0]);
	}

	@Test
	public void messageBoxWrapsByWidthLeavingOutColourCodes() throws Exception {
		final Game2 game = Emulator.newGame();
		ScreenUtil s = game.screenUtil;
		// Counts how many of the wide character fit in the screen width less 36 pixels. The two
		// strings below differ only by one more wide character, so the wrap must fall right after
		// the '*'.
		int perLine = (ScreenUtil.screenWidth - 36) / s.font.charWidth('字');
		StringBuffer fits = new StringBuffer("&1");
		for (int i = 0; i < perLine; i++) {
			fits.append('字');
		}
		assertEquals(1, show(game, fits.toString() + "*").length);
		assertEquals(2, show(game, fits.toString() + "*字").length);
	}

	/**
	 * MessageBox.show does not return until the box is dismissed, so it runs on its own thread.
	 * The lines are captured as soon as they are set, because boxClosed elsewhere treats null
	 * lines as a closed box; the box is then dismissed with -7 presses.
	 */
	private static String[] show(final Game2 game, final String text) throws Exception {
		Thread box = new Thread() {
			public void run() {
				MessageBox.getInstance(game).show(text, null, 0);
			}
		};
		box.start();
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return MessageBox.lines != null;
			}
		});
		String[] lines = MessageBox.lines;
		// pressed again while the game loop, which also reads keys, takes a press before the box
		for (int n = 0; n < 25 && box.isAlive(); n++) {
			Emulator.press(-7);
		}
		MessageBox.getInstance(game).clear();
		assertFalse(box.isAlive());
		return lines;
	}

	@Test
	public void sharedRecordRoundTrip() {
		Game2 game = Emulator.newGame();
		ScreenUtil s = game.screenUtil;
		SaveMenu menu = new SaveMenu(game);
		s.settingFlag = false;
		SaveMenu.labels[0] = game.texts[82];
		s.sharedData = new byte[] { 3, 1, 4 };
		s.optionValues[0] = 7;
		// Saves one set of values, overwrites every field, then loads and expects the saved values
		// back.
		menu.save();
		s.settingFlag = true;
		SaveMenu.labels[0] = game.texts[81];
		s.sharedData = new byte[0];
		s.optionValues[0] = 0;
		menu.load();
		assertFalse(s.settingFlag);
		assertEquals(game.texts[82], SaveMenu.labels[0]);
		assertArrayEquals(new byte[] { 3, 1, 4 }, s.sharedData);
		assertEquals(7, s.optionValues[0]);
		// Saves the overwritten values so that the stored record no longer holds this test's
		// values, then rebinds the shared data.
		s.settingFlag = true;
		SaveMenu.labels[0] = game.texts[81];
		s.sharedData = new byte[0];
		s.optionValues[0] = 0;
		menu.save();
		game.bindShared();
	}
}

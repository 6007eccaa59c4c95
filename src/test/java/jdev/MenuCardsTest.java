/*
 * Drives the in-game menus with key presses and checks the hero data each action changes. The
 * tests run in name order because Emulator.newGame keeps the game already running, so each test
 * starts from where the last one left it.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu cards, opened from the world with the left soft key and used with their keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuCardsTest {
	/**
	 * Waits until the mode read through setState(0, 0, false) equals the one wanted, with one
	 * panel open for modes 6 and above and none below.
	 */
	private static void toMode(final Game2 game, final int mode) {
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == mode && game.panels.size() == (mode < 6 ? 0 : 1);
			}
		});
	}

	@Test
	public void a_equippingArmourAddsItsBonus() {
		Game2 game = Emulator.newGame();
		BattleScreen hero = game.player;
		hero.addItem(5, 0, 1);
		hero.addItem(23, 2, 1);
		// The baselines let the bonuses be checked as differences: the first equip must add 10 to
		// stats[5] and 2 to stats[12].
		int hp = hero.stats[5], defence = hero.stats[12];
		Emulator.press(-6);
		toMode(game, 6);
		Emulator.press(57);
		toMode(game, 7);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.answerBox(-5);
		assertEquals(6, hero.gridSlots[2][0]);
		assertEquals(1, hero.inventoryEntries.size());
		assertEquals(hp + 10, hero.stats[5]);
		assertEquals(defence + 2, hero.stats[12]);

		// a piece upgraded twice gains 40% on every stat, as its detail view shows: 26 life, 6 defence
		Emulator.press(53);
		Emulator.press(53);
		Emulator.answerBox(-5);
		// With two upgrades the 26 life and 6 defence replace the earlier 10 and 2, giving the
		// totals of +36 and +8 over the baseline.
		assertEquals(24, hero.gridSlots[2][0]);
		assertEquals(hp + 36, hero.stats[5]);
		assertEquals(defence + 8, hero.stats[12]);
	}

	@Test
	public void b_upgradingASkillSpendsPointsAndItCanBeSlotted() {
		Game2 game = Emulator.newGame();
		BattleScreen hero = game.player;
		// Three points are given, and the two presses spend two of them: combo falls to 1 while
		// entries[0][1] reaches 2.
		hero.combo = 3;
		Emulator.press(57);
		toMode(game, 8);
		Emulator.press(53);
		Emulator.press(53);
		assertEquals(2, hero.entries[0][1]);
		assertEquals(1, hero.combo);
		Emulator.press(-4);
		Emulator.press(53);
		Emulator.press(-4);
		Emulator.press(53);
		assertEquals(0, hero.slotIndexes[1]);
		assertEquals(-1, hero.slotIndexes[0]);
	}

	@Test
	public void c_optionRowTwoTogglesTheSetting() {
		final Game2 game = Emulator.newGame();
		// Backs out of any menu a previous test left open, until the mode reads 0.
		Emulator.pressUntil(-7, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 0;
			}
		});
		Emulator.press(-6);
		toMode(game, 6);
		Emulator.press(55);
		toMode(game, 10);
		// Read before the toggle so the check holds whichever way the flag started.
		boolean setting = game.screenUtil.settingFlag;
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(53);
		assertEquals(!setting, game.screenUtil.settingFlag);
		// Moving back up two rows and confirming must close the menu and return to mode 0 with no
		// panel.
		Emulator.press(-1);
		Emulator.press(-1);
		Emulator.press(53);
		toMode(game, 0);
	}
}

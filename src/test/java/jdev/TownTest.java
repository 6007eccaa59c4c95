/*
 * Drives town 1's card panels and save point with key presses. openShop talks to a script,
 * confirms its box and returns the open CardPanel, leave presses -7 until the panel closes, and
 * key 53 steps through a panel's choices. Run in name order, a_toTown first takes the guide to map
 * 1, where the later tests find the shop, the forge and the save point. Each test checks the gold
 * and item records that the panel changed.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Town 1: the shop, the forge and the save point, reached the way a player does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TownTest {
	/**
	 * Waits for slot 0 to read 11 with exactly one panel before casting the first panel to
	 * CardPanel.
	 */
	private static CardPanel openShop(final Game2 game, int script) {
		Emulator.talkTo(game, script);
		Emulator.answerBox(-5);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 11 && game.panels.size() == 1;
			}
		});
		return (CardPanel) game.panels.elementAt(0);
	}

	private static void leave(final Game2 game) {
		Emulator.pressUntil(-7, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 0;
			}
		});
	}

	@Test
	public void a_toTown() {
		final Game2 game = Emulator.newGame();
		Emulator.talkTo(game, 3);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return game.setState(2, 0, false) == 1 && !game.busy && MessageBox.lines == null;
			}
		});
	}

	@Test
	public void b_buyingAndSellingMoveGoldAndItems() {
		Game2 game = Emulator.newGame();
		BattleScreen hero = game.player;
		hero.score = 1000;
		CardPanel shop = openShop(game, 2);
		Emulator.press(53);
		// The price is read from the first entry after the first 53 press; two more presses and a
		// -5 answer confirm the purchase.
		int price = shop.calcValue(shop.entries[0], 0);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.answerBox(-5);
		assertEquals(1000 - price, hero.score);
		assertEquals(1, hero.inventoryEntries.size());
		assertEquals(0, ((byte[]) hero.inventoryEntries.elementAt(0))[0]);

		Emulator.press(-7);
		Emulator.press(-7);
		Emulator.press(-2);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.answerBox(-5);
		// Selling back returns half the price by integer division (150 gives 75) and empties the
		// inventory.
		assertEquals(1000 - price + price / 2, hero.score);
		assertEquals(0, hero.inventoryEntries.size());
		leave(game);
	}

	@Test
	public void c_forgingUpgradesTheEquippedWeaponWithMaterials() {
		Game2 game = Emulator.newGame();
		BattleScreen hero = game.player;
		hero.score = 1000;
		// Gives 3 of material 0 and 1 of material 4, which the upgrade uses up, so both records
		// fall to 0.
		hero.addItem(0, 5, 3);
		hero.addItem(4, 5, 1);
		CardPanel forge = openShop(game, 3);
		Emulator.press(53);
		// Entry 9 upgrades the equipped weapon in gridSlots[0][0] from 9 to 10 for half the listed
		// price.
		assertEquals(9, forge.entries[0][0]);
		int price = forge.calcValue(forge.entries[0], 0);
		Emulator.press(53);
		Emulator.press(53);
		Emulator.answerBox(-5);
		assertEquals(10, hero.gridSlots[0][0]);
		assertEquals(0, hero.itemRecords[0 + 7][2]);
		assertEquals(0, hero.itemRecords[4 + 7][2]);
		assertEquals(1000 - price / 2, hero.score);
		leave(game);
	}

	@Test
	public void d_aSavedGameLoadsBackEqual() {
		final Game2 game = Emulator.newGame();
		BattleScreen hero = game.player;
		hero.score = 4321;
		hero.addItem(121, 6, 2);
		Emulator.talkTo(game, 4);
		int col = hero.state[0], row = hero.state[1], hp = hero.stats[5];
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 5;
			}
		});
		// one tap of Down, still held when the menu first reads it, picks the second slot
		Emulator.hold(-2, 100);
		Emulator.press(53);
		Emulator.answerBox(-5);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 0;
			}
		});
		// Saving to the second slot leaves labels[0] at texts[81] and sets labels[1] to texts[83].
		assertEquals(game.texts[81], SaveMenu.labels[0]);
		assertEquals(game.texts[83], SaveMenu.labels[1]);

		// Changes the score and an item count and spawns an actor after the save, so values that
		// come back prove the slot was read.
		hero.score = 0;
		hero.itemRecords[0][2] = 0;
		game.actorController.spawnActor(1, 0, (byte) 3, (byte) 10);
		// Reaches the load screen through the menu keys, then picks the second slot the same way
		// as when saving.
		Emulator.press(-6);
		Emulator.press(55);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(-2);
		Emulator.press(53);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 5;
			}
		});
		Emulator.hold(-2, 100);
		Emulator.press(53);
		Emulator.answerBox(-5);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				// Also waits for frames, because the load replaces game.player with a new object,
				// as the next assertion checks.
				return ScreenUtil.screenMode == 0 && game.setState(0, 0, false) == 0 && game.player.frames != null;
			}
		});
		BattleScreen loaded = game.player;
		assertTrue(loaded != hero);
		assertEquals(1, game.setState(2, 0, false));
		assertEquals(4321, loaded.score);
		assertEquals(2, loaded.itemRecords[0][2]);
		assertEquals(col, loaded.state[0]);
		assertEquals(row, loaded.state[1]);
		assertEquals(hp, loaded.stats[5]);
		// After the load the game holds 9 units and the player's overlay is set again.
		assertEquals(game.units.size(), 9);
		assertNotNull(loaded.overlay);
	}
}

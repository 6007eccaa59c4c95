package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Fighting on the start map, with the monsters held still (game.scripted) while the hero acts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
	private Game2 game;

	@Before
	public void still() {
		// newGame keeps the game already running, so units, exp, items and HP carry over between
		// tests. That is why the methods run in name order.
		game = Emulator.newGame();
		// The monsters are held only while this flag is set. Test f0 clears it and sets it again.
		game.scripted = true;
	}

	/** Puts the hero tiles away from the slime on its left, facing it. */
	private Unit faceSlime(int tiles) {
		// a monster still dying from the last test would credit its exp later
		// and a slime killed before comes back after a while
		final Unit[] found = new Unit[1];
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				found[0] = null;
				// Any unit with state[10] at 5 fails the check and the wait repeats. Because the
				// loop runs backwards, the lowest-index match is the one kept.
				for (int i = game.units.size() - 1; i >= 0; i--) {
					Unit u = (Unit) game.units.elementAt(i);
					if (u.state[10] == 5) {
						return false;
					}
					if (u.state[8] == 2 && u.state[7] >= 0 && u.stats[3] > 0) {
						found[0] = u;
					}
				}
				return found[0] != null;
			}
		});
		Unit slime = found[0];
		game.actorController.spawnActor(1, 0, (byte) (slime.state[0] - tiles), slime.state[1]);
		// Direction 1 is right in the walking order (0 down, 1 right, 2 up, 3 left), so the hero
		// turns toward the slime on his right.
		game.player.setAction(1, 1, 0);
		return slime;
	}

	@Test
	public void a_meleeHitTakesTheDamageItComputes() {
		final Unit slime = faceSlime(1);
		// The slime starts at full HP, so its first drop below max is the hit being measured.
		slime.stats[3] = slime.stats[5];
		Emulator.pressUntil(53, new Emulator.Check() {
			public boolean ok() {
				return slime.stats[3] < slime.stats[5];
			}
		});
		// HP is floored at 0. For example, 30 max less 8 leaves 22, and 30 max less 40 leaves 0.
		assertEquals(Math.max(0, slime.stats[5] - slime.stats[13]), slime.stats[3]);
		assertTrue(slime.popups.size() > 0);
	}

	@Test
	public void b_skillMissileHitsAndFinishes() {
		final Unit slime = faceSlime(3);
		final int hp = slime.stats[3];
		final int mp = game.player.stats[4];
		Emulator.press(49);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				// MP falls by exactly 5 on the cast. Waiting for that first keeps the cast apart
				// from the later hit.
				return game.player.stats[4] == mp - 5;
			}
		});
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				// The projectile list must also be empty, so the missile has ended and has not
				// just struck.
				return slime.stats[3] < hp && game.actorController.projectiles.size() == 0;
			}
		});
		assertEquals(0, game.player.entries[0][4]);
	}

	private int wealth() {
		BattleScreen hero = game.player;
		// This sum rises if a pickup adds score, a new inventory entry or an item count.
		int sum = hero.score + hero.inventoryEntries.size();
		for (int i = 0; i < hero.itemRecords.length; i++) {
			sum += hero.itemRecords[i][2];
		}
		return sum;
	}

	@Test
	public void c_killCreditsExpAndADropThatIsPickedUp() {
		final Unit slime = faceSlime(1);
		final int wealth = wealth();
		int level = game.player.state[5], exp = game.player.progress[0], threshold = game.player.progress[1];
		Emulator.pressUntil(53, new Emulator.Check() {
			public boolean ok() {
				return slime.state[7] < 0;
			}
		});
		// If the kill raised the level, exp restarted after the old threshold. For example, 90 of
		// 100 before and 2 after gives 2 + 100 - 90 = 12.
		int gained = game.player.state[5] == level ? game.player.progress[0] - exp : game.player.progress[0] + threshold - exp;
		assertEquals(12, gained);
		// the slime's drop falls on its own tile (a rare kill scatters more around it)
		game.actorController.spawnActor(1, 0, slime.state[0], slime.state[1]);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return wealth() > wealth;
			}
		});
	}

	@Test
	public void d_levelUpGrowsTheHero() {
		BattleScreen hero = game.player;
		int level = hero.state[5], hp = hero.stats[5], points = hero.combo;
		// This adds exactly the exp still missing, for example 60 when the hero has 40 of 100.
		hero.addProgress(hero.progress[1] - hero.progress[0], true);
		assertEquals(level + 1, hero.state[5]);
		assertEquals(hp + hero.levelTable[hero.profession][0], hero.stats[5]);
		assertEquals(points + 1, hero.combo);
		assertEquals(0, hero.progress[0]);
	}

	@Test
	public void e_onePressOfTheQuickSlotKeyUsesOnePotion() {
		final BattleScreen hero = game.player;
		// away from where the slimes died, so no dropped potion is picked up
		game.actorController.spawnActor(1, 0, (byte) 9, (byte) 8);
		// Record 0 holds two potions, and slot 4 points at it. HP 10 leaves room to heal.
		hero.itemRecords[0][2] = 2;
		hero.slotIndexes[4] = 0;
		hero.stats[3] = 10;
		// held for several frames, as a player's press is
		Emulator.hold(35, 300);
		assertEquals(1, hero.itemRecords[0][2]);
		// The heal is 30% of max HP using integer division. With 100 max, 10 becomes 40.
		assertEquals(10 + hero.stats[5] * 30 / 100, hero.stats[3]);
	}

	@Test
	public void f0_aSlimeThatWasHitStrikesBackOnItsOwn() {
		final BattleScreen hero = game.player;
		hero.stats[3] = hero.stats[5];
		// a slime that cannot get past the hero gives up after a while, so he hits it again
		for (int n = 0; hero.stats[3] == hero.stats[5]; n++) {
			assertTrue(n < 30);
			// The monsters are held again each round, because the last round let them loose.
			game.scripted = true;
			Unit slime = faceSlime(1);
			slime.stats[3] = slime.stats[5];
			// a slime still on its way when it was held may be out of reach: then the next round
			for (int t = 0; t < 5 && slime.stats[3] == slime.stats[5]; t++) {
				Emulator.press(53);
			}
			// the monsters' own AI runs in the frame loop from here on
			game.scripted = false;
			for (int t = 0; t < 60 && hero.stats[3] == hero.stats[5]; t++) {
				ScreenUtil.sleep(50);
			}
		}
		// Exactly one hit was taken.
		assertEquals(hero.stats[5] - hero.stats[13], hero.stats[3]);
		// Full HP is restored for the tests that follow.
		hero.stats[3] = hero.stats[5];
	}

	@Test
	public void f_deathOnTheStartMapRespawnsAtItsStartWithExpLoss() {
		final BattleScreen hero = game.player;
		hero.progress[0] = 50;
		final int threshold = hero.progress[1];
		// what a lethal hit does (Unit.attackTargets): no HP left, and the hurt action
		hero.stats[3] = 0;
		hero.setAction(hero.state[9], hero.state[9], 8);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return hero.stats[3] == hero.stats[5];
			}
		});
		int lost = 50 - hero.progress[0];
		// The loss must be 6 to 10 percent of the threshold. With a threshold of 200, that is 12
		// to 20.
		assertTrue(lost >= threshold * 6 / 100 && lost <= threshold * 10 / 100);
		short[] start = new short[2];
		// The hero respawns at the pixel position of tile (9, 8).
		game.tileToPixel(9, 8, start);
		assertEquals(start[0], hero.stats[0]);
		assertEquals(start[1], hero.stats[1]);
	}

	@Test
	public void g_deathInTheFieldRefusesTheReviveAndRespawnsInTown() throws Exception {
		// The world runs unheld so the talk can move the hero to map 2.
		game.scripted = false;
		Emulator.talkTo(game, 12);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return game.setState(2, 0, false) == 2 && !game.busy && MessageBox.lines == null;
			}
		});
		game.scripted = true;
		final BattleScreen hero = game.player;
		hero.progress[0] = 50;
		final int threshold = hero.progress[1];
		// The answer thread starts before the death, so it is already waiting when the offer
		// opens.
		Thread offer = Emulator.answerOffer(game, -6);
		// Right is down as the hero dies and is let go on the offer, where this canvas never hears it
		game.screenUtil.keyPressed(-4);
		hero.stats[3] = 0;
		hero.setAction(hero.state[9], hero.state[9], 8);
		// join has a timeout. If the thread is still running, the wait below times out instead.
		offer.join(20000);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return game.setState(2, 0, false) == 1 && hero.stats[3] == hero.stats[5];
			}
		});
		int lost = 50 - hero.progress[0];
		assertTrue(lost >= threshold * 6 / 100 && lost <= threshold * 10 / 100);
		ScreenUtil.sleep(1000);
		assertEquals(26, hero.state[0]);
		assertEquals(14, hero.state[1]);
	}
}

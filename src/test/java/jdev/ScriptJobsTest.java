/*
 * Plays map scripts through the emulator. Emulator.talkTo brings the hero to the unit that runs a
 * script, pressUntil presses a key until a Check passes, and boxClosed adds the condition that no
 * MessageBox is open. The checks read game.setState(i, 0, false) as a current value, with slot 2
 * holding the hero's map, and tileData[0][n] as the progress of script n. Offers are answered by a
 * thread from Emulator.answerOffer, started before the talk and joined once the script has asked.
 */
package jdev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The script jobs of the shipped maps, run the way a player reaches them: the hero walks into
 * the person and answers the boxes. The tests follow one game from the start map to town 1 and
 * back, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptJobsTest {
	/**
	 * Checking MessageBox.lines for null first keeps a check from passing while a box is still
	 * waiting for a key.
	 */
	private static Emulator.Check boxClosed(final Game2 game, final Emulator.Check then) {
		return new Emulator.Check() {
			public boolean ok() {
				return MessageBox.lines == null && then.ok();
			}
		};
	}

	/** Talks to the guide that runs the script and says yes, until the hero stands on the map. */
	private static void takeGuide(final Game2 game, int script, final int map) {
		Emulator.talkTo(game, script);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.setState(2, 0, false) == map && !game.busy;
			}
		}));
	}

	@Test
	public void a_chiefOffersTheQuestAndRewardsItsCompletion() {
		final Game2 game = Emulator.newGame();
		assertEquals(1, game.setState(5, 0, false));
		Unit chief = Emulator.talkTo(game, 1);
		// Script 1 moves tileData[0][1] to 2 once the quest is taken and to 3 once it is rewarded.
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.tileData[0][1] == 2 && game.panels.size() == 0;
			}
		}));
		assertEquals(1, game.quests[0][0]);
		short[][] marker = game.screenUtil.spriteFrames[game.spriteIds[1][1]];
		// While the quest is open, the chief carries the second frame of the marker sprite as the
		// very same array. After the reward, overlay is null.
		assertSame(marker[1], chief.overlay);

		Unit slime = Emulator.unit(game, 2);
		// Runs the slime's script 2 directly three times. This moves quests[0][0] from 1 to 2 and
		// leaves stats[2] at 200.
		for (int i = 0; i < 3; i++) {
			game.scriptRunner.runScript(game.scripts[2], 2, 0, 0, game.scriptVars[2], slime);
		}
		assertEquals(2, game.quests[0][0]);
		assertEquals(200, slime.stats[2]);

		int gold = game.player.score, exp = game.player.progress[0];
		Emulator.talkTo(game, 1);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.tileData[0][1] == 3;
			}
		}));
		// The reward adds 200 to score and 60 to progress, and sets itemRecords[0][2] to 3.
		assertEquals(gold + 200, game.player.score);
		assertEquals(exp + 60, game.player.progress[0]);
		assertEquals(3, game.player.itemRecords[0][2]);
		assertNull(chief.overlay);
	}

	@Test
	public void b_veteranCutsceneMovesPeopleAndHidesHimself() {
		final Game2 game = Emulator.newGame();
		final int strength = game.player.stats[7];
		// a player walking left from the start meets him from the right, and stops off the tile centre
		Unit veteran = Emulator.talkTo(game, 7, 3);
		// the last box waits with the camera where the scene panned it, on (4,8)
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				// Waits for the last box and for stats[7] to have risen, so the camera is checked
				// while the scene still holds it.
				return MessageBox.lines != null && game.player.stats[7] > strength;
			}
		});
		// The camera centres on tile (4,8) with 16-pixel tiles: 4*16+8 = 72 and 8*16+8 = 136.
		assertEquals(4 * 16 + 8, game.cursorX);
		assertEquals(8 * 16 + 8, game.cursorY);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.tileData[0][7] == 2;
			}
		}));
		// After the scene the veteran's state[7] is -1 and he stands at (5,8). The player is moved
		// to (4,9), and the unit of script 11 to (5,9).
		assertEquals(-1, veteran.state[7]);
		assertEquals(5, veteran.state[2]);
		assertEquals(8, veteran.state[3]);
		assertEquals(2, veteran.state[5]);
		assertEquals(4, game.player.state[0]);
		assertEquals(9, game.player.state[1]);
		assertEquals(strength + 1, game.player.stats[7]);
		Unit newcomer = Emulator.unit(game, 11);
		assertEquals(12, newcomer.state[13]);
		assertEquals(5, newcomer.state[0]);
		assertEquals(9, newcomer.state[1]);
		// The scene ends with no projectiles left and the camera no longer following.
		assertEquals(0, game.actorController.projectiles.size());
		assertEquals(false, game.camera.following);
	}

	@Test
	public void c_wolfPatrolsItsWaypoints() {
		Game2 game = Emulator.newGame();
		Unit wolf = Emulator.unit(game, 8);
		assertArrayEquals(new byte[] { 17, 3, 21, 3, 21, 6 }, wolf.buffer);
		assertEquals(1, wolf.state[29]);
	}

	@Test
	public void d_gatheringHerbsThenTradingThemForAPotion() {
		final Game2 game = Emulator.newGame();
		final int before = game.player.itemRecords[3 + 7][2];
		final Unit herb = Emulator.talkTo(game, 10);
		// No leaves the herb where it is, and nothing is gathered
		Emulator.answerBox(-7);
		assertTrue(herb.state[7] >= 0);
		assertEquals(before, game.player.itemRecords[3 + 7][2]);
		Emulator.talkTo(game, 10);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				// Gathering runs while player.state[10] is 2 and ends when it returns to 0; only a
				// lower bound of three more herbs is checked.
				return game.player.state[10] == 2;
			}
		});
		Emulator.waitFor(boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.player.state[10] == 0;
			}
		}));
		int herbs = game.player.itemRecords[3 + 7][2];
		assertTrue(herbs >= before + 3);
		Emulator.talkTo(game, 9);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.player.itemRecords[3][2] == 1;
			}
		}));
		// The potion trade takes 2 herbs and sets itemRecords[3][2] to 1.
		assertEquals(herbs - 2, game.player.itemRecords[3 + 7][2]);
	}

	@Test
	public void e_guideTakesTheHeroToTown() {
		final Game2 game = Emulator.newGame();
		takeGuide(game, 3, 1);
		// Guide 3 leaves the hero at (26,14) on map 1 and sets towns[0][3] to 1.
		assertEquals(26, game.player.state[0]);
		assertEquals(14, game.player.state[1]);
		assertEquals(1, game.player.towns[0][3]);
	}

	@Test
	public void f_merchantAndSmithOpenTheShopAndTheForge() {
		final Game2 game = Emulator.newGame();
		Emulator.talkTo(game, 2);
		// Slot 0 reading 11 with one panel means the card panel is open. Its mode is 0 for the
		// merchant and 1 for the smith, and -7 presses leave until slot 0 is back to 0.
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 11 && game.panels.size() == 1;
			}
		});
		assertEquals(0, ((CardPanel) game.panels.elementAt(0)).mode);
		Emulator.pressUntil(-7, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 0;
			}
		});
		Emulator.talkTo(game, 3);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 11 && game.panels.size() == 1;
			}
		});
		assertEquals(1, ((CardPanel) game.panels.elementAt(0)).mode);
		Emulator.pressUntil(-7, new Emulator.Check() {
			public boolean ok() {
				return game.setState(0, 0, false) == 0;
			}
		});
	}

	@Test
	public void g_savePointOpensTheSaveMenuAndRefills() {
		final Game2 game = Emulator.newGame();
		// Drops stats[3] to 1 so that the refill to stats[5] is visible; screenMode 5 is where the
		// save menu is open.
		game.player.stats[3] = 1;
		Emulator.talkTo(game, 4);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 5;
			}
		});
		Emulator.pressUntil(-7, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return ScreenUtil.screenMode == 0 && game.player.state[48] > 0;
			}
		}));
		assertEquals(game.player.stats[5], game.player.stats[3]);
	}

	@Test
	public void h_classChangeWithoutTheGoldIsRefused() throws Exception {
		final Game2 game = Emulator.newGame();
		// The -7 answer thread starts before the talk, so it is already waiting when the script
		// makes its offer.
		Thread offer = Emulator.answerOffer(game, -7);
		Emulator.talkTo(game, 6);
		Emulator.waitFor(new Emulator.Check() {
			public boolean ok() {
				return game.screenUtil.choice == 0 && ScreenUtil.screenMode == 0 && MessageBox.lines == null;
			}
		});
		// Moves the choice down one before confirming, which leads to promptFlags[1] being set to
		// 1.
		Emulator.press(-2);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.promptFlags[1] == 1;
			}
		}));
		offer.join(10000);
		// the trainer then says the gold is short, unless that box was already answered
		ScreenUtil.sleep(500);
		Emulator.pressUntil(-5, boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return true;
			}
		}));
		// With the offer refused, the profession stays 0.
		assertEquals(0, game.player.profession);
	}

	@Test
	public void i_firstTownTravelWaitsForThePayment() throws Exception {
		final Game2 game = Emulator.newGame();
		Thread offer = Emulator.answerOffer(game, -6);
		Emulator.talkTo(game, 5);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return MessageCanvas.getInstance(game.screenUtil, game).session != null;
			}
		});
		offer.join(10000);
		Emulator.waitFor(boxClosed(game, new Emulator.Check() {
			public boolean ok() {
				return game.scriptActive == false;
			}
		}));
		// After the -6 answer and the end of the script, the map slot reads 1 and introFlags[0] is
		// 0.
		assertEquals(1, game.setState(2, 0, false));
		assertEquals(0, game.screenUtil.introFlags[0]);
	}

	@Test
	public void j_skillResetWaitsForThePayment() throws Exception {
		final Game2 game = Emulator.newGame();
		// Sets entries[0][1] to 2 so that a reset would change it. The refused offer leaves it and
		// the score untouched, and the last line puts it back to 1 for the tests that follow.
		game.player.entries[0][1] = 2;
		int points = game.player.score;
		Thread offer = Emulator.answerOffer(game, -7);
		Emulator.talkTo(game, 7);
		Emulator.pressUntil(-5, new Emulator.Check() {
			public boolean ok() {
				return MessageCanvas.getInstance(game.screenUtil, game).session != null;
			}
		});
		offer.join(10000);
		assertEquals(2, game.player.entries[0][1]);
		assertEquals(points, game.player.score);
		game.player.entries[0][1] = 1;
	}

	@Test
	public void z_guidesLeadOnToTheNextTownAndBack() {
		final Game2 game = Emulator.newGame();
		// 北风镇's other guide leads on to 白石村, and entering it opens its entry at every teleporter
		takeGuide(game, 9, 9);
		// Guide 9 lands the hero on map 9 at (6,18) and marks towns[1][3]; guide 8 then brings the
		// hero to map 0 at (9,8).
		assertEquals(6, game.player.state[0]);
		assertEquals(18, game.player.state[1]);
		assertEquals(1, game.player.towns[1][3]);
		takeGuide(game, 8, 0);
		assertEquals(9, game.player.state[0]);
		assertEquals(8, game.player.state[1]);
	}
}

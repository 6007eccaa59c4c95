/*
 * Tests the offer that appears when the hero levels up while state[5] is 5. A thread from
 * Emulator.answerOffer answers the prompt with a key, and BillingService.answerPaid sets whether
 * charge reports a payment. Each test joins that thread for up to five seconds before it checks
 * level, progress, gold and flags.
 */
package jdev;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import billing.BillingService;

/** The level cap gate (offer 8) asked the way the game asks it, at a level-up past level 5. */
public class PaymentTest {
	private static BattleScreen atTheCap(Game2 game) {
		BattleScreen hero = game.player;
		hero.state[5] = 5;
		game.promptFlags[4] = 0;
		game.screenUtil.flags[2] = 0;
		return hero;
	}

	@After
	public void unpaid() {
		// The paid flag is static in BillingService, so a paid answer left set would make charge
		// succeed in the next test.
		BillingService.answerPaid(false);
	}

	@Test
	public void unpaidOfferHoldsTheLevelCap() throws Exception {
		Game2 game = Emulator.newGame();
		BattleScreen hero = atTheCap(game);
		int gold = hero.score;
		Thread t = Emulator.answerOffer(game, -6);
		// Adds exactly the progress still missing, so the level-up fires on this call; for
		// example, it adds 70 when progress[0] is 30 and progress[1] is 100.
		hero.addProgress(hero.progress[1] - hero.progress[0], true);
		t.join(5000);
		assertEquals(5, hero.state[5]);
		// Unpaid, the level is held and progress stops one short of the threshold.
		assertEquals(hero.progress[1] - 1, hero.progress[0]);
		assertEquals(gold, hero.score);
		assertEquals(1, game.promptFlags[4]);
		assertEquals(0, game.screenUtil.flags[2]);
	}

	@Test
	public void cancelledOfferSendsNothing() throws Exception {
		Game2 game = Emulator.newGame();
		BattleScreen hero = atTheCap(game);
		BillingService.answerPaid(true);
		Thread t = Emulator.answerOffer(game, -7);
		hero.addProgress(hero.progress[1] - hero.progress[0], true);
		t.join(5000);
		assertEquals(5, hero.state[5]);
		assertEquals(0, game.screenUtil.flags[2]);
	}

	@Test
	public void paidOfferLiftsTheCapAndGivesTheGold() throws Exception {
		Game2 game = Emulator.newGame();
		BattleScreen hero = atTheCap(game);
		int gold = hero.score;
		BillingService.answerPaid(true);
		Thread t = Emulator.answerOffer(game, -6);
		hero.addProgress(hero.progress[1] - hero.progress[0], true);
		t.join(5000);
		// Paid, the level passes 5, score gains 2000 and flags[2] is set; the last line clears
		// that flag again.
		assertEquals(6, hero.state[5]);
		assertEquals(gold + 2000, hero.score);
		assertEquals(1, game.screenUtil.flags[2]);
		game.screenUtil.flags[2] = 0;
	}
}

/*
 * Runs against a freshly started game: checks the state a new game begins in, and that a hero held
 * walking up stops at a blocked tile.
 */
package jdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {
	@Test
	public void newGameStartsOnMapZeroWithLevelOneHero() {
		Game2 game = Emulator.newGame();
		assertEquals(0, game.setState(2, 0, false));
		assertEquals(1, game.player.state[5]);
		assertEquals(100, game.player.stats[5]);
		assertEquals(game.player.stats[5], game.player.stats[3]);
	}

	@Test
	public void walkingIntoAWallStopsTheHero() {
		Game2 game = Emulator.newGame();
		game.actorController.spawnActor(1, 0, (byte) 9, (byte) 8);
		// Four seconds of key -1 (up among Emulator's walk keys) brings him to the blocked tile;
		// one more second must leave his y unchanged.
		Emulator.hold(-1, 4000);
		int y = game.player.stats[1];
		Emulator.hold(-1, 1000);
		assertEquals(y, game.player.stats[1]);
		int col = game.player.state[0], row = game.player.state[1] - 1;
		int t = game.tileMap[row][col] >> game.tileShifts[1] & game.tileMasks[0];
		assertTrue((game.tileFlags[2 * t - 1] & 0xF) != 0);
		assertTrue(game.player.stats[1] - 6 >= (row + 1) * game.tileSize[0]);
	}
}

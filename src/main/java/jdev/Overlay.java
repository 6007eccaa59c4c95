package jdev;

/**
 * The small state holders Game2 hands to the units and scripts: the camera target (camera), the
 * hit shake of the view (hud), the charge target marker (targetMarker) and the scripted
 * auto-walk that letterboxes the screen and keeps the view on the walking hero (autoWalk).
 */
final class Overlay {
	private Game2 game;
	byte targetX, targetY;
	boolean following;
	int state, index;
	boolean busy;
	boolean visible;
	boolean enabled;
	int position;

	Overlay(Game2 game) {
		this.game = game;
	}

	/** A unit that moves while a script drives the NPCs is kept in view. */
	final void addUnit(Unit unit) {
		step(unit);
	}

	/** Keeps the view centred on the unit. */
	final void step(Unit unit) {
		// The view moves at once. The next frame() sets the cursor again from camera or hero.
		game.cursorX = unit.stats[0];
		game.cursorY = unit.stats[1];
		game.moveCursor(game.cursorX, game.cursorY, false, false);
	}
}

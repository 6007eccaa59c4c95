package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * A skill's missile or a scripted effect. It moves and animates each frame, hits through its
 * source's attackTargets, and ends with attributes[3] < 0 so that ActorController can reuse it.
 */
final class Projectile {
	/** [0] frame, [1] animation, [2] kind, [3] frames left (negative when finished). */
	byte[] attributes = new byte[4];
	short[] position = new short[2];
	private Game2 game;
	private short[][] frames;
	private int heading;
	private Unit source;

	Projectile(Game2 game) {
		this.game = game;
	}

	/**
	 * kind is the skill kind 10-18 for a cast (duration is then the skill id), or the effect kind
	 * for an effect a script places (source null), which plays its animation once where it stands.
	 */
	final void init(int x, int y, short[][] frames, int flags, int kind, int heading, int duration, Unit source, int id) {
		this.frames = frames;
		this.heading = heading;
		this.source = source;
		position[0] = (short) x;
		position[1] = (short) y;
		attributes[0] = 0;
		// A cast uses its heading as the animation row when the sprite has that row; otherwise row
		// 0 is used.
		attributes[1] = (byte) (source != null && frames.length > heading ? heading : 0);
		attributes[2] = (byte) kind;
		// A scripted effect lasts at most its animation's length. A channel lasts 8 frames, every
		// other cast 12.
		attributes[3] = (byte) (source == null ? Math.min(duration, frames[attributes[1]].length) : kind == 13 ? 8 : 12);
	}

	final void update() {
		if (attributes[3] < 0) {
			return;
		}
		short[] anim = frames[attributes[1]];
		attributes[0] = (byte) ((attributes[0] + 1) % anim.length);
		if (source != null) {
			int kind = attributes[2];
			if (kind == 13 || kind == 16) {
				// a channel (13) and a charge (16) stay on their caster
				position[0] = source.stats[0];
				position[1] = source.stats[1];
			} else {
				// 8 px a frame: a 12-frame missile covers 96 px, six 16 px tiles.
				position[0] += Game2.directionOffsets[heading][0] * 8;
				position[1] += Game2.directionOffsets[heading][1] * 8;
			}
			short[] r = new short[4];
			game.screenUtil.getSpriteBounds(position[0], position[1], anim[attributes[0]], r, -1);
			source.attackTargets(r, kind);
			// A channel that reaches its last frame while its caster has counts left runs another
			// pass of 8 frames.
			if (kind == 13 && attributes[3] == 0 && source.state[42] > 0) {
				// each pass of a channel uses up one of its caster's counts
				source.state[42]--;
				attributes[3] = 8;
			}
			// A charge ends once its caster's state[10] leaves 12 and 13. 0 here becomes -1 below,
			// finishing it this frame.
			if (kind == 16 && source.state[10] != 12 && source.state[10] != 13) {
				attributes[3] = 0;
			}
		}
		attributes[3]--;
	}

	final void paint(Graphics g) {
		if (attributes[3] >= 0) {
			game.screenUtil.drawSprite(g, frames[attributes[1]], position[0] + game.viewRect[6],
					position[1] + game.viewRect[7], attributes[0], -1, null);
			g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		}
	}
}

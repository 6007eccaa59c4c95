/*
 * Represents one actor on the tile map, either heavy (49 state bytes, skills, effects and popups)
 * or light (14 state bytes), with most values packed into the stats and state arrays. allocate
 * sizes the arrays, setup places the unit and reads its sprite box, and loadStats fills its level,
 * table values and item bonuses. With a negative phase, update advances the animation and runs the
 * action code in state[10]; setAction chains one action to the next by picking the animation row
 * state[7]. loadSprite reads frame speed and boxes, and attackTargets applies hits to the game's
 * visible units. save and load write and read the same fields in the same order.
 */
package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
	/**
	 * Script table passed to runScript by update when the unit has no script id of its own
	 * (state[8] is 0 or less).
	 */
	private static int[] seeds = { 273678753, 689963808, -1991245422 };
	/**
	 * Index 0 and 1 hold the pixel position, and 2 is a countdown that calls reset when it reaches
	 * zero. Damage subtracts from 3, which reset restores from 5 (and 4 from 6). 5..9 take
	 * levelTable and item-flag bonuses, and 13 holds the last damage taken.
	 */
	protected short[] stats;
	/**
	 * Index 0..1 hold the current tile, 2..3 the tile given to setup, 6 the frame within the row
	 * and 7 the animation row (negative hides the unit). 8 is the script id, 9 the move direction,
	 * 10 the action code and 11 the facing; 13 is compared with 1 for player-only behaviour and
	 * copied into a target's 41 when it is hit.
	 */
	protected byte[] state;
	/**
	 * Animation pacing counter, wrapped at 126 and cleared each time a frame advances.
	 */
	private byte tick;
	protected Game2 game;
	private ScriptRunner scriptRunner;
	private ActorController actorController;
	/**
	 * Last result of isVisible; a change sets the value 2 in game.dirtyFlags.
	 */
	protected boolean inView;
	/**
	 * Animation rows of frame ids; null for spriteless units, which skip the animation, blocking
	 * and body-box logic.
	 */
	protected short[][] frames;
	/**
	 * Optional second frame list drawn by paintOverlay at the same frame index; a longer overlay
	 * lengthens the animation cycle in update.
	 */
	protected short[] overlay;
	/**
	 * Bits 0..3 give a default animation pace, bits 4..9 the kind checked throughout, and bits
	 * 16..23 and 24..31 are passed to findUnit.
	 */
	protected int info;
	/**
	 * Heavy units only: one six-byte row per skill id holding category, level, scaled value, skill
	 * table column 1, the scaled value again, and column 8.
	 */
	protected byte[][] entries;
	/**
	 * One row per pattern id from field 20 of tableA: a level byte followed by index and info
	 * pairs read from tableB.
	 */
	protected byte[][] extras;
	protected Vector pending;
	/**
	 * Heavy units only: short triples {amount, remaining ticks, factor} added by attackTargets,
	 * counted down in update and drawn above the sprite.
	 */
	protected Vector popups;
	protected byte[] buffer;
	/**
	 * Queue of tile pairs that the walk action (code 1) heads for, each removed once reached.
	 */
	protected Vector path;
	/**
	 * Multiplier on the animation pace, taken from frame data by loadSprite mode 0 and reset to 1
	 * by setAction and by every loadSprite call.
	 */
	private byte speed;
	/**
	 * Hit box offsets from the pixel position, filled by loadSprite mode 1 and cleared on every
	 * loadSprite call.
	 */
	protected byte[] attackRange;
	/**
	 * Body box offsets used by intersects, filled by loadSprite mode 2 and left unchanged when a
	 * frame has no body box.
	 */
	protected byte[] bounds;
	/**
	 * Height of the first frame's bounds, measured in setup; popups and effects are drawn this far
	 * above the unit.
	 */
	protected short spriteHeight;
	protected short spriteWidth;
	/**
	 * Heavy units only. Index 0 raises a target's critical chance and 1 lowers the attacker's hit
	 * chance. 2 and 6 are percent chances to start a target's 9 and 10 timers, 3 reflects a share
	 * of damage taken, 4 returns a share of damage dealt, and 8..10 are timers.
	 */
	protected byte[] effects;
	/**
	 * Set when an attack, hit or death animation cycle completes in update.
	 */
	protected boolean acted;
	/**
	 * When true during a walk by a kind above 1, and game.hasMoves holds, the unit is added to
	 * game.hud.
	 */
	protected boolean engaged;
	protected boolean locked;
	protected int spriteIndex;
	/**
	 * True when allocated heavy; it is saved first so that load can size the arrays before reading
	 * them.
	 */
	private boolean isHero;
	/**
	 * After a melee miss this is set, so the next melee strike that would land is also turned
	 * away, which clears it again.
	 */
	private boolean skipNext;

	{
		skipNext = false;
	}

	/**
	 * Only path and the two four-byte boxes are made here, so allocate or load must run before
	 * setup or any use of stats and state.
	 */
	public Unit(Game2 game) {
		this.game = game;
		scriptRunner = game.scriptRunner;
		actorController = game.actorController;
		path = new Vector();
		attackRange = new byte[4];
		bounds = new byte[4];
		speed = 1;
	}

	/**
	 * Heavy units get 15 stats, 49 state bytes and the skill, popup, pending and effect storage;
	 * light units get only 3 stats and 14 state bytes. The rest of the class tells the two apart
	 * by state.length > 14.
	 */
	final void allocate(boolean heavy) {
		if (heavy) {
			entries = new byte[15][6];
			stats = new short[15];
			state = new byte[49];
			pending = new Vector();
			popups = new Vector();
			effects = new byte[12];
		} else {
			stats = new short[3];
			state = new byte[14];
		}
		// Starts without an animation row, so paint skips the unit and isBlocked reports true
		// until setAction picks a row.
		state[7] = -1;
	}

	/**
	 * Reports the unit as out of play when it shows no row, when it is in action 5 (the death
	 * sequence update enters once stats[3] reaches zero), or, if needFullView is set, when its
	 * kind is 15 or above.
	 */
	final boolean isBlocked(boolean needFullView) {
		if (state[7] < 0)
			return true;
		if (state[10] == 5)
			return true;
		if (needFullView) {
			// Kind is bits 4..9 of info; for example, info 0x35 gives kind 3.
			int kind = info >> 4 & 0x3f;
			if (kind >= 15)
				return true;
		}
		return false;
	}

	/**
	 * Tests the unit's body box, offset from its position, against a rectangle given as left, top,
	 * right, bottom.
	 */
	final boolean intersects(short[] viewport) {
		int left = bounds[0];
		int top = bounds[1];
		int right = bounds[2];
		int bottom = bounds[3];
		// Spriteless units use half a tile plus two pixels each way, so a tileSize[10] of 16 gives
		// -10..10; sprite units that are blocked never intersect.
		if (frames == null) {
			left = -((game.tileSize[10] >> 1) + 2);
			top = -((game.tileSize[11] >> 1) + 2);
			right = (game.tileSize[10] >> 1) + 2;
			bottom = (game.tileSize[11] >> 1) + 2;
		} else if (isBlocked(false))
			return false;
		// The box offsets are added to the point tileAt returns for the pixel position in
		// stats[0..1].
		short[] pixelPos = game.tileAt(stats[0], stats[1], null, false);
		return ScreenUtil.intersects(viewport, 
			new short[] {
				(short) (pixelPos[0] + left), 
				(short) (pixelPos[1] + top),
				(short) (pixelPos[0] + right), 
				(short) (pixelPos[1] + bottom) 
			});
	}

	/**
	 * Stores direction, action code and facing, then sets the row state[7] to the facing plus an
	 * offset chosen by the action. For example, action 5 with facing 2 gives row 10. Most codes
	 * also restart the frame in state[6]; codes 10 and 11 use the fixed rows 40 and 41 and keep
	 * it.
	 */
	final void setAction(int dir, int currentDir, int actionCode) {
		state[9] = (byte) dir;
		state[10] = (byte) actionCode;
		state[11] = (byte) currentDir;
		// attackTargets skips a target whose state[41] equals the attacker's state[13]; clearing
		// it here lets the same side strike the unit again.
		if (state.length > 14)
			state[41] = -1;
		speed = 1;
		// Spriteless units only record the action and stay hidden.
		if (frames == null) {
			state[7] = -1;
			return;
		}
		switch (state[10]) {
		case 0:
		case 7:
			state[12] = 0;
			state[6] = 0;
			state[7] = (byte) currentDir;
			break;
		case 1:
			state[6] = 0;
			// Action 1 shifted left by two adds 4, so walking uses rows 4..7.
			state[7] = (byte) (currentDir + (state[10] << 2));
			break;
		case 2:
			state[6] = 0;
			state[7] = (byte) (currentDir + 54);
			break;
		case 3:
			state[6] = 0;
			// When state[13] is 1, combo attacks start at row 20 and set
			// game.player.pendingAdvance; otherwise they start at row 12. Each step of state[12]
			// moves four rows, so facing 2 with state[12] at 1 gives row 26.
			if (state[13] == 1) {
				game.player.pendingAdvance = true;
				state[7] = (byte) (currentDir + 20 + (state[12] << 2));
			} else
				state[7] = (byte) (currentDir + 12 + (state[12] << 2));
			break;
		case 5:
			state[6] = 0;
			state[7] = (byte) (currentDir + 8);
			break;
		case 6:
			state[6] = 0;
			if (state[13] == 1)
				state[7] = (byte) (currentDir + 16);
			else
				state[7] = (byte) (currentDir + 12);
			break;
		case 8:
			state[6] = 0;
			state[7] = (byte) (currentDir + 8);
			break;
		case 9:
			state[6] = 0;
			state[7] = (byte) (currentDir + 12);
			break;
		case 10:
			state[7] = 40;
			break;
		case 11:
			state[7] = 41;
			break;
		case 12:
			state[6] = 0;
			state[7] = (byte) (currentDir + 42);
			break;
		case 13:
			state[6] = 0;
			state[7] = (byte) (currentDir + 46);
			break;
		case 14:
			state[6] = 0;
			state[7] = (byte) (currentDir + 50);
			break;
		default:
			state[12] = 0;
			state[6] = 0;
			state[7] = (byte) currentDir;
		}
	}

	/**
	 * Fills a sprite unit's level, the bytes read from tableA row index, and its stats; kind 50
	 * and spriteless units are left untouched.
	 */
	final void loadStats(int level, int index, int gain, boolean shift) {
		int kind = info >> 4 & 0x3f;
		if (frames != null && kind != 50) {
			state[5] = (byte) level;
			// With shift set, it only raises stats[5..9] by the levelTable entry times gain times
			// index (entry 3, gain 2, index 1 adds 6), refills stats[3..4] and returns. If the
			// level is over 99, it is capped and nothing is added.
			if (shift) {
				if (state[5] > 99) {
					state[5] = 99;
					return;
				}
				for (int i = 0; i < 5; i++) {
					stats[i + 5] += (short) (game.player.levelTable[game.player.profession][i] * gain * index);
				}
				stats[3] = stats[5];
				stats[4] = stats[6];
				return;
			}
			// A level of zero or less is derived from the player's level plus random(5) - 1 and
			// clamped to 1..99; if random returns 3, a player level of 10 gives 12.
			if (state[5] <= 0) {
				state[5] = game.player.state[5];
				state[5] += game.random(5) - 1;
				if (state[5] < 1) {
					state[5] = 1;
				} else if (state[5] > 99) {
					state[5] = 99;
				}
			}
			// Fields 21 and 22 are the pace multiplier and step distance used by update; their
			// bases are kept in 31 and 32 so that timers and reset can restore them.
			state[20] = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, 10, 0, null, false);
			state[21] = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, 11, 0, null, false);
			state[31] = state[21];
			state[22] = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, 12, 0, null, false);
			state[32] = state[22];
			state[30] = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, 21, 0, null, false);
			for (int i = 0; i < 6; i++) {
				state[i + 14] = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, i + 13, 0, null, false);
			}
			// field 2 packs four decimal digits into state[23..26]
			short rawField = (short) ScreenUtil.readTable(game.screenUtil.tableA, index, 2, 0, null, false);
			// For example, 1234 gives 1, 2, 3, 4 in state[23..26]; computeDirection later reads
			// state[23], and state[24] is copied to state[39].
			for (int i = 0, divisor = 1000; i < 4; i++, divisor /= 10) {
				state[i + 23] = (byte) (rawField / divisor);
				rawField -= state[i + 23] * divisor;
			}
			state[39] = state[24];
			String[] fields = { "" };
			String[] ids;
			ScreenUtil.readTable(game.screenUtil.tableA, index, 20, 0, fields, false);
			// Field 20 holds "ids%levels", each side a '/'-separated list; levels[k] belongs to
			// patternIds[k], so both lists must be the same length.
			if (!fields[0].equals("")) {
				fields = ScreenUtil.split(fields[0], '%');
				String[] patternIds = ScreenUtil.split(fields[0], '/');
				String[] levels = ScreenUtil.split(fields[1], '/');
				String[] idxStr = { "" };
				String[] infoStr = { "" };
				extras = new byte[patternIds.length][];
				for (int k = 0; k < patternIds.length; k++) {
					ScreenUtil.readTable(game.screenUtil.tableB, Integer.parseInt(patternIds[k]), 0, 0, idxStr, false);
					ScreenUtil.readTable(game.screenUtil.tableB, Integer.parseInt(patternIds[k]), 1, 0, infoStr, false);
					idxStr = ScreenUtil.split(idxStr[0], '/');
					infoStr = ScreenUtil.split(infoStr[0], '/');
					extras[k] = new byte[1 + (idxStr.length << 1)];
					extras[k][0] = (byte) Integer.parseInt(levels[k]);
					for (int c = 0; c < idxStr.length; c++) {
						extras[k][1 + (c << 1)] = (byte) Integer.parseInt(idxStr[c]);
						extras[k][1 + (c << 1) + 1] = (byte) Integer.parseInt(infoStr[c]);
					}
				}
			}
			fields[0] = "";
			ScreenUtil.readTable(game.screenUtil.tableA, index, 22, 0, fields, false);
			// Field 22 uses the same ids%levels form for skills. Ids 15 and 16 set effects[2] and
			// effects[6] directly, and any other id fills its entries row.
			if (!fields[0].equals("")) {
				fields = ScreenUtil.split(fields[0], '%');
				ids = ScreenUtil.split(fields[0], '/');
				String[] levels = ScreenUtil.split(fields[1], '/');
				for (int k = 0; k < ids.length; k++) {
					byte id = (byte) Integer.parseInt(ids[k]);
					if (id == 15) {
						effects[2] = (byte) Integer.parseInt(levels[k]);
					} else if (id == 16) {
						effects[6] = (byte) Integer.parseInt(levels[k]);
					} else {
						entries[id][0] = ActorController.getSkillCategory(id);
						entries[id][1] = (byte) Integer.parseInt(levels[k]);
						ActorController.addStatBonus(this, id);
						entries[id][3] = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, id, 1, 0, null, false);
						entries[id][5] = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, id, 8, 0, null, false);
						byte baseStat = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, id, 4, 0, null, false);
						// The value is base + base*(level-1)*growth/2/100 in integer steps; base
						// 20, level 3 and growth 50 give 20 + 2000/2/100 = 30.
						entries[id][4] = entries[id][2] = (byte) (baseStat
								+ baseStat * (entries[id][1] - 1) * entries[id][5] / 2 / 100);
						actorController.applyBonus(this, id, 1);
					}
				}
			}
			byte comp = (byte) ScreenUtil.readTable(game.screenUtil.tableA, index, 23, 0, null, false);
			// Columns 3..7 grow by comp percent per level: base 40, comp 5 and level 10 give 40 +
			// 40*5*10/100 = 60, and columns 8 and 9 follow the same rule.
			for (int k = 0; k < 5; k++) {
				stats[k + 5] = (short) ScreenUtil.readTable(game.screenUtil.tableA, index, k + 3, 0, null, false);
				stats[k + 5] += stats[k + 5] * comp * state[5] / 100;
			}
			stats[10] = (short) ScreenUtil.readTable(game.screenUtil.tableA, index, 8, 0, null, false);
			stats[10] += stats[10] * comp * state[5] / 100;
			stats[12] = (short) ScreenUtil.readTable(game.screenUtil.tableA, index, 9, 0, null, false);
			stats[12] += stats[12] * comp * state[5] / 100;
			// When state[13] is 1, the player's item ids in state[14..19] are copied into
			// gridSlots, and each id in range is marked in discoveredFlags.
			if (state[13] == 1) {
				for (int k = 0; k < game.player.gridSlots.length; k++) {
					game.player.gridSlots[k][0] = game.player.state[k + 14];
					game.player.gridSlots[k][1] = 0;
					game.player.gridSlots[k][2] = 1;
					game.player.gridSlots[k][3] = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
							game.player.state[k + 14] - 1, 1, 0, null, false);
					if (game.player.state[k + 14] > 0
							&& game.player.state[k + 14] - 1 < game.player.discoveredFlags.length) {
						game.player.discoveredFlags[game.player.state[k + 14] - 1] = 1;
					}
				}
				// matching levels on the items in slots 1..3 give a 25% bonus
				int combo = 0;
				if (state[15] != 0 && game.getSetId(state[15]) > 0
						&& game.getSetId(state[15]) == game.getSetId(state[16])
						&& game.getSetId(state[15]) == game.getSetId(state[17])) {
					combo = 25;
				}
				// Each non-empty slot adds its item table values, each raised by
				// gridSlots[k][1]*20 percent.
				for (int k = 0; k < 6; k++) {
					if (state[k + 14] != 0) {
						int bonus = game.player.gridSlots[k][1] * 20;
						byte flags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, state[k + 14] - 1, 2, 0, null,
								false);
						byte base;
						short val;
						// Slot 0 adds column 6 to stats[10] and sets stats[11] from column 7; the
						// other slots add column 7 to stats[12], plus the combo percent.
						if (k != 0) {
							val = (short) ((base = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
									state[k + 14] - 1, 7, 0, null, false)) + base * bonus / 100);
							stats[12] += val + val * combo / 100;
						} else {
							val = (short) ((base = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
									state[k + 14] - 1, 6, 0, null, false)) + base * bonus / 100);
							stats[10] += val;
							val = (short) ((base = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
									state[k + 14] - 1, 7, 0, null, false)) + base * bonus / 100);
							stats[11] = val;
						}
						byte column = 0;
						// Each set bit of flags column 2 takes the next value from column 3 on, so
						// the data columns are packed. Flags 0b101 read column 3 into stats[5] and
						// column 4 into stats[7].
						if (flags > 0) {
							for (int bit = 0; bit < 5; bit++) {
								if ((flags >> bit & 1) == 1) {
									short value = (short) ((base = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
											state[k + 14] - 1, column + 3, 0, null, false)) + base * bonus / 100);
									if (k > 0 && k < 4 && value > 0) {
										value += value * combo / 100;
									}
									stats[bit + 5] += value;
									column++;
								}
							}
						}
						// Column 8 flags fill effects from column 9 in the same packed way, but
						// only for slots 0, 4 and 5, or for any slot when the combo is active.
						if ((flags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, state[k + 14] - 1, 8, 0, null,
								false)) > 0 && (k == 0 || k == 4 || k == 5 || combo > 0)) {
							column = 0;
							for (int bit = 0; bit < 8; bit++) {
								if ((flags >> bit & 1) == 1) {
									short value = (short) ((base = (byte) ScreenUtil.readTable(game.screenUtil.itemData,
											state[k + 14] - 1, column + 9, 0, null, false)) + base * bonus / 100);
									effects[bit] += value;
									column++;
								}
							}
						}
					}
				}
			} else {
				// Non-player units get stats[11] as 20 percent of stats[10], so 50 gives 10.
				stats[11] = (short) (stats[10] * 20 / 100);
			}
			// This value is passed to player.addProgress when the unit's death sequence ends.
			stats[14] = (short) ScreenUtil.readTable(game.screenUtil.tableA, index, 19, 0, null, false);
			stats[3] = stats[5];
			stats[4] = stats[6];
		}
	}

	/**
	 * Records tile (x, y) in state[0..1] and state[2..3] and converts it to a pixel position in
	 * stats. Sprite units also store their frames, load the body box of row 0, frame 0, and
	 * measure their size from the first frame's bounds.
	 */
	final void setup(int x, int y, short[][] spriteFrames, int infoFlags,
			int scriptId, int idx) {
		state[0] = state[2] = (byte) x;
		state[1] = state[3] = (byte) y;
		// Heavy units clear the target tile in state[27..28] that the walk action of kinds above 1
		// heads for.
		if (state.length > 14) {
			state[27] = -1;
			state[28] = -1;
			isHero = true;
		} else {
			isHero = false;
		}
		inView = false;
		overlay = null;
		game.tileToPixel(state[2], state[3], stats);
		state[8] = (byte) scriptId;
		// The unit stays hidden until a setAction call picks a row.
		state[7] = -1;
		this.spriteIndex = -1;
		if (spriteFrames != null) {
			this.info = infoFlags;
			this.frames = spriteFrames;
			this.spriteIndex = idx;
			loadSprite(0, 0, 2);
			short[] projRect = new short[4];
			short[] frame = frames[0];
			game.screenUtil.getSpriteBounds(x, y, frame[0], projRect, -1);
			spriteWidth = (short) (projRect[2] - projRect[0]);
			spriteHeight = (short) (projRect[3] - projRect[1]);
		}
		stats[2] = 0;
		acted = false;
		engaged = false;
		locked = false;
	}

	/**
	 * Modes below 2 order units by pixel y; other modes use row*100 + 100 - column, so tile (3, 5)
	 * gives 597. Lower rows get larger keys, and within a row, smaller columns do.
	 */
	final int sortKey(int mode) {
		if (mode < 2) {
			return stats[1];
		}
		return state[1] * 100 + 100 - state[0];
	}

	/**
	 * Spriteless units are tested by tile against viewRect[2..5] with a margin of one tile. Sprite
	 * units showing a row are tested by their current frame rectangle, offset by viewRect[6..7].
	 */
	final boolean isVisible(short[] viewport) {
		boolean visible = state[7] >= 0 || frames == null;
		if (visible) {
			if (frames == null) {
				visible = state[0] >= game.viewRect[2] - 1
						&& state[0] < game.viewRect[4] + 1
						&& state[1] >= game.viewRect[3] - 1
						&& state[1] < game.viewRect[5] + 1;
			} else {
				short[] frameRect = new short[4];
				int px = stats[0] + game.viewRect[6];
				int py = stats[1] + game.viewRect[7];
				try {
					short[] frame = frames[state[7]];
					// The frame index is clamped because a longer overlay lets state[6] run past
					// the end of the row.
					int frameIdx = Math.min(state[6], frame.length - 1);
					game.screenUtil.getSpriteBounds(px, py, frame[frameIdx], frameRect, -1);
				} catch (Exception e) {
					// an invalid frame leaves the rectangle empty
				}
				visible = ScreenUtil.intersects(viewport, frameRect);
			}
		}
		// Only a change of visibility marks the display dirty.
		if (inView != visible) {
			game.dirtyFlags |= 2;
			inView = visible;
		}
		return visible;
	}

	final void paint(Graphics g, short[] viewport) {
		// A hidden unit draws nothing.
		if (state[7] < 0)
			return;
		int px = stats[0] + game.viewRect[6];
		int py = stats[1] + game.viewRect[7];
		game.screenUtil.drawSprite(g, frames[state[7]], px, py,
				Math.min(state[6], frames[state[7]].length - 1), -1, viewport);
		if (state.length > 14) {
			// state[43] is a flash countdown drawn from the end of its frame list. state[45]
			// values 4 and 5 pick animations 0 and 1 of sprite set 1; other values pick that
			// animation of set 0.
			if (state[43] > 0) {
				byte spriteIdx = 0;
				byte animIdx = state[45];
				if (state[45] == 4) {
					spriteIdx = 1;
					animIdx = 0;
				} else if (state[45] == 5) {
					spriteIdx = 1;
					animIdx = 1;
				}
				game.screenUtil.drawSprite(
						g,
						game.screenUtil.spriteFrames[game.spriteIds[0][spriteIdx]][animIdx],
						px, py - 5,
						game.screenUtil.spriteFrames[game.spriteIds[0][spriteIdx]][animIdx].length
								- state[43], -1, viewport);
			}
			if (popups != null) {
				for (int i = 0; i < popups.size(); i++) {
					short[] popup = (short[]) popups.elementAt(i);
					// A popup whose third value is 2 uses tableW and the rest use tableV, drawn at
					// a frame of 6 minus the ticks left.
					if (popup[2] == 2) {
						game.screenUtil.drawNumber(g, game.screenUtil.tableW, px, py - spriteHeight, 6 - popup[1],
								String.valueOf(popup[0]), viewport);
					} else {
						game.screenUtil.drawNumber(g, game.screenUtil.tableV, px, py - spriteHeight, 6 - popup[1],
								String.valueOf(popup[0]), viewport);
					}
				}
			}
			// The countdowns 46 (from 7, drawn in the facing's row), 47 (from 9) and 48 (from 5)
			// each play their sprite forward as they fall.
			if (state[46] > 0) {
				game.screenUtil.drawSprite(g,
						game.screenUtil.spriteFrames[game.spriteIds[0][2]][state[11]],
						px, py - spriteHeight / 3, 7 - state[46], -1, viewport);
			}
			if (state[47] > 0) {
				game.screenUtil.drawSprite(g,
						game.screenUtil.spriteFrames[game.spriteIds[0][1]][2],
						px, py, 9 - state[47], -1, viewport);
			}
			if (state[48] > 0) {
				game.screenUtil.drawSprite(g,
						game.screenUtil.spriteFrames[game.spriteIds[1][9]][1],
						px, py, 5 - state[48], -1, viewport);
			}
			if (effects != null && effects[9] > 0) {
				game.screenUtil.drawSprite(g,
						game.screenUtil.spriteFrames[game.spriteIds[1][2]][0],
						px, py - spriteHeight, game.frameCounter[0], -1,
						viewport);
			}
		}
	}

	final void paintOverlay(Graphics g, short[] viewport) {
		if (overlay != null) {
			game.screenUtil.drawSprite(g, overlay, stats[0] + game.viewRect[6],
					stats[1] + game.viewRect[7],
					Math.min(state[6], overlay.length - 1), -1,
					viewport);
		}
	}

	/**
	 * Non-final and empty here; update calls it each frame for units whose state[13] is 1, unless
	 * the game is paused or effects[9] is active.
	 */
	void onTurnStart(int phase, boolean locked) {
	}

	/**
	 * Non-final and empty here; update calls it every frame of actions 10, 11 and 13 with the kind
	 * and action code.
	 */
	void onCommand(int scriptId, byte cmdId) {
	}

	/**
	 * Runs the unit's own script at phase 2 if it has one, then returns the unit to action 0.
	 */
	void finishAction() {
		if (state[8] > 0) {
			ScriptRunner runner = game.scriptRunner;
			int[] table = game.scripts[state[8]];
			runner.runScript(table, 2,
					game.setScene(-1, state[8], 0, false),
					game.setScene(-1, 0, 0, false), game.scriptVars[state[8]], this);
		}
		setAction(state[9], state[11], 0);
		// setAction with code 0 picks a visible row, so the unit is hidden afterwards.
		state[7] = -1;
	}

	/**
	 * Reads fields in the exact order save writes them. The saved flag decides whether allocate
	 * makes heavy arrays, and state is filled to whatever length allocate chose.
	 */
	final void load(DataInputStream in) throws IOException {
		isHero = in.readBoolean();
		allocate(isHero);
		// stats and overlay are replaced by what loadArray returns, discarding the arrays allocate
		// just made.
		stats = (short[]) ScreenUtil.loadArray(in, 0, 2);
		overlay = (short[]) ScreenUtil.loadArray(in, 0, 2);
		in.read(state);
		in.read(attackRange);
		in.read(bounds);
		spriteHeight = in.readShort();
		spriteWidth = in.readShort();
		spriteIndex = in.readInt();
		info = in.readInt();
		if (state.length > 14) {
			in.read(effects);
			int count = in.readInt();
			// entries is rebuilt with the saved row count rather than the 15 rows allocate made.
			entries = new byte[count][6];
			for (int i = 0; i < count; i++) {
				in.read(entries[i]);
			}
		}

	}

	/**
	 * Heavy units also write effects and the entries rows after the shared fields, matching the
	 * state.length test in load.
	 */
	final void save(DataOutputStream out) throws IOException {
		out.writeBoolean(isHero);
		ScreenUtil.saveArray(out, stats, 2);
		ScreenUtil.saveArray(out, overlay, 2);
		out.write(state);
		out.write(attackRange);
		out.write(bounds);
		out.writeShort(spriteHeight);
		out.writeShort(spriteWidth);
		out.writeInt(spriteIndex);
		out.writeInt(info);
		if (state.length > 14) {
			out.write(effects);
			out.writeInt(entries.length);
			for (int i = 0; i < entries.length; i++) {
				out.write(entries[i]);
			}
		}

	}

	// Fills dirCache with facing candidates toward the target; dirCache[4] is the facing to use.
	final void computeDirection(byte[] dirCache, int targetX, int targetY) {
		// The target offset is stretched ten times before conversion to a tile, so a small pixel
		// offset still lands in a neighbouring tile; a unit at 100 with a target at 103 gives 130.
		int vecX = stats[0] + (targetX - stats[0]) * 10;
		int vecY = stats[1] + (targetY - stats[1]) * 10;
		short[] tile = game.tileAt(vecX, vecY, null, true);
		int dx = tile[0] - state[0];
		int dy = tile[1] - state[1];
		// The dominant axis sets dirCache[0] (0 for +y, 2 for -y, 1 for +x, 3 for -x), dirCache[3]
		// to the opposite and dirCache[1..2] to the side pair.
		if (Math.abs(dy) > Math.abs(dx)) {
			if (dy > 0) {
				dirCache[0] = 0;
				dirCache[4] = 0;
				dirCache[3] = 2;
			} else {
				dirCache[0] = 2;
				dirCache[4] = 2;
				dirCache[3] = 0;
			}
			if (dx > 0) {
				dirCache[1] = 1;
				dirCache[2] = 3;
				// state[23] values 2 and 3 turn the chosen facing sideways in some quadrants; with
				// 2, moving up and to the right faces 1.
				if (state[23] == 2) {
					if (dirCache[0] == 2) {
						dirCache[4] = 1;
					}
				} else if (state[23] == 3 && dirCache[0] == 2) {
					dirCache[4] = 1;
				}
			} else {
				dirCache[1] = 3;
				dirCache[2] = 1;
				if (state[23] == 2) {
					if (dirCache[0] == 0 && dx < 0) {
						dirCache[4] = 3;
					}
				} else if (state[23] == 3 && dirCache[0] == 0) {
					dirCache[4] = 3;
				}
			}
		} else {
			if (dx > 0) {
				dirCache[0] = 1;
				dirCache[4] = 1;
				dirCache[3] = 3;
			} else {
				dirCache[0] = 3;
				dirCache[4] = 3;
				dirCache[3] = 1;
			}
			if (dy > 0) {
				dirCache[1] = 0;
				dirCache[2] = 2;
				if (state[23] == 2 && dirCache[0] == 1) {
					dirCache[4] = 0;
				}
			} else {
				dirCache[1] = 2;
				dirCache[2] = 0;
				if (state[23] == 2 && dirCache[0] == 3 && dy < 0) {
					dirCache[4] = 2;
				}
			}
		}
	}

	/**
	 * Kinds 2..14 form tier 1 and all other kinds tier 0; attackTargets never lets a unit hit one
	 * of its own tier.
	 */
	private int getTier() {
		int kind = info >> 4 & 0x3f;
		if (kind > 1 && kind < 15) {
			return 1;
		}
		return 0;
	}

	/**
	 * With phase >= 0, it only runs a script and returns its result: the unit's own table if
	 * state[8] > 0, otherwise seeds. Sprite units of kind 0 or less return false. With a negative
	 * phase, it animates, runs the state[10] action and ticks stats[2].
	 */
	final boolean update(int phase, int loopIndex) {
		int kind = info >> 4 & 0x3f;
		if (phase >= 0) {
			if (kind <= 0 && frames != null) {
				return false;
			}
			if (state[8] > 0) {
				return game.scriptRunner.runScript(
						game.scripts[state[8]],
						phase, game.setScene(-1, state[8], 0, false),
						game.setScene(-1, 0, 0, false),
						game.scriptVars[state[8]],
						this);
			}
			return game.scriptRunner.runScript(seeds, phase, 1,
					game.setScene(-1, 0, 0, false),
					game.scriptVars[0], this);
		}
		boolean turnStarted = false;
		int bounced = 0;
		if (state[7] >= 0 && frames != null) {
			tick++;
			tick %= 126;
			// The default pace comes from info bits 0..3; units other than kind 50 replace it with
			// state[21] times speed.
			int speedLimit = info & 0xf;
			if (kind != 50) {
				if (state[43] > 0) {
					state[43]--;
					if (state[45] == 4) {
						if (state[43] == 3) {
							game.hud.state = 3;
							game.hud.index = 0;
						}
						if (state[43] <= 0) {
							game.effectFlag = false;
						}
					}
				}
				if (state[47] > 0) {
					state[47]--;
				}
				if (state[48] > 0) {
					state[48]--;
				}
				// The timers effects[8..10] fall every other frameCounter tick. effects[8] halves
				// the pace multiplier and effects[10] doubles it (a base of 4 becomes 2 or 8), and
				// both base values come back when any timer runs out.
				if (game.frameCounter[0] % 2 == 0) {
					for (int i = 0; i < 3; i++) {
						if (effects[i + 8] > 0) {
							if (i == 0) {
								state[21] = (byte) (state[31] / 2);
								state[22] = state[32];
							} else if (i == 2) {
								state[21] = (byte) (state[31] << 1);
								state[22] = state[32];
							}
							effects[i + 8]--;
							if (effects[i + 8] <= 0) {
								state[21] = state[31];
								state[22] = state[32];
							}
						}
					}
				}
				if (popups != null && popups.size() != 0) {
					for (int i = 0; i < popups.size(); i++) {
						short[] popup = (short[]) popups.elementAt(i);
						if (popup[1] > 0) {
							popup[1]--;
						}
					}
					for (int i = 0; i < popups.size(); i++) {
						if (((short[]) popups.elementAt(i))[1] <= 0) {
							popups.removeElementAt(i);
						}
					}
				}
				speedLimit = state[21] * speed;
			}
			// A pace below 2 advances every update; a pace of 3 advances on every third one.
			// Passing the end of the longer of row and overlay wraps to frame 0 and sets bounced,
			// which marks the end of one animation cycle for the action.
			if (speedLimit < 2 || tick % speedLimit == 0) {
				tick = 0;
				int frameCount = frames[state[7]].length;
				if (overlay != null && frameCount < overlay.length) {
					frameCount = overlay.length;
				}
				if (state[6] + 1 < frameCount) {
					state[6]++;
					if (overlay != null && state[6] == (overlay.length << 1) / 3) {
					}
				} else {
					state[6] = 0;
					bounced = 1;
				}
				loadSprite(state[7], state[6], 0);
				game.dirtyFlags |= 1;
				turnStarted = true;
			}
		}
		switch (state[10]) {
		case 0:
			if (state[4] > 0) {
				state[4]--;
			}
			if (bounced != 0 && kind > 1) {
				scriptRunner.updateMonster(this, 0, 0, kind);
			}
			break;
		// Heads for the head of path, or for kinds above 1 the tile in state[27..28]. Coming
		// within state[22] pixels on both axes drops the waypoint; otherwise computeDirection
		// turns the unit and the row becomes the facing plus 4.
		case 1:
			if (frames != null) {
				byte turnFlags = 0;
				byte[] dirs = new byte[5];
				short[] target = new short[2];
				int done = 0;
				if (path != null && path.size() > 0) {
					byte[] entry = (byte[]) path.firstElement();
					game.tileToPixel(entry[0], entry[1], target);
					if (Math.abs(stats[0] - target[0]) <= state[22]
							&& Math.abs(stats[1] - target[1]) <= state[22]) {
						path.removeElement(entry);
					} else {
						computeDirection(dirs, target[0], target[1]);
						state[9] = dirs[0];
						state[7] = (byte) (dirs[4] + 4);
						state[11] = (byte) (state[7] % 4);
						game.scriptRunner.checkStuck(this);
					}
					if (path.size() == 0) {
						if (kind == 1) {
							setAction(state[9] % 4, state[11], 0);
						}
						turnFlags = 1;
						state[40] = 0;
					}
				} else if (kind > 1) {
					// A unit of kind above 1 with no target tile stops walking and reports to
					// updateMonster instead of moving.
					if (state[27] == -1 || state[28] == -1) {
						setAction(state[9] % 4, state[11], 0);
						scriptRunner.updateMonster(this, 1, 1, kind);
						game.dirtyFlags |= 2;
						return false;
					}
					game.tileToPixel(state[27], state[28], target);
					if (Math.abs(stats[0] - target[0]) <= state[22]
							&& Math.abs(stats[1] - target[1]) <= state[22]) {
						if (kind > 1) {
							state[27] = -1;
							state[28] = -1;
							turnFlags = 1;
							state[40] = 0;
						}
					} else {
						computeDirection(dirs, target[0], target[1]);
						state[9] = dirs[0];
						state[7] = (byte) (dirs[4] + 4);
						state[11] = (byte) (state[7] % 4);
						game.scriptRunner.checkStuck(this);
					}
				}
				// The next position is state[22] pixels along state[9]; findUnit reports a unit
				// already there.
				short[] dest = game.nextPosition(stats[0], stats[1], state[22], state[9]);
				short nx = dest[0];
				short ny = dest[1];
				Unit occupant;
				if ((occupant = game.findUnit(nx, ny, info >> 16 & 0xff,
						info >>> 24, this, true, null, 3)) != null && occupant != this) {
					// Kind 1 gives up the frame (returns true) at a spriteless occupant, or when
					// the occupant's phase-4 script returns true. Other kinds report a blocking
					// sprite unit through updateMonster with the value 2 in turnFlags.
					if (kind == 1) {
						if (occupant.frames == null)
							return true;
						if (occupant.update(4, 0))
							return true;
					} else if (occupant.frames != null) {
						turnFlags |= 2;
						done = 1;
						scriptRunner.updateMonster(this, 1, turnFlags, kind);
					}
					if (occupant.frames == null) {
						occupant = null;
					}
				} else if (occupant != null) {
					if (kind > 1) {
						turnFlags |= 2;
						done = 1;
						scriptRunner.updateMonster(this, 1, turnFlags, kind);
					} else if (game.player.selectedIndex >= 0) {
						step(state[22] / 2, game.player.selectedIndex);
						game.player.selectedIndex = -1;
					}
				}
				// Spriteless occupants were cleared above, so only sprite units block the move;
				// the tile in state[0..1] follows the new pixel position.
				if (occupant == null) {
					stats[0] = nx;
					stats[1] = ny;
					short[] cell = game.tileAt(stats[0], stats[1], null, true);
					state[0] = (byte) cell[0];
					state[1] = (byte) cell[1];
					game.dirtyFlags |= 2;
				}
				if (kind > 1) {
					if (engaged && game.hasMoves) {
						game.hud.addUnit(this);
					}
					if (state[6] % 2 == 0 && done == 0) {
						scriptRunner.updateMonster(this, 1, turnFlags, kind);
					}
				}
			}
			break;
		case 2:
			turnStarted = false;
			// Each cycle spends one player.mode and calls gatherMaterial, repeating until mode is
			// 0.
			if (bounced != 0) {
				if (game.player.mode <= 0) {
					setAction(state[9], state[11], 0);
					break;
				}
				game.player.mode--;
				game.player.gatherMaterial();
				setAction(state[9], state[11], 2);
			}
			break;
		case 3:
			turnStarted = false;
			// Only frames with a hit box (loadSprite mode 1 returns 2) strike; on a fresh frame
			// the unit also nudges one pixel forward.
			if (state[6] != 0 && (loadSprite(state[7], state[6], 1) >> 1 & 1) == 1) {
				short[] hitRect = new short[4];
				if (tick == 0) {
					step(1, state[9]);
				}
				hitRect[0] = (short) (attackRange[0] + stats[0]);
				hitRect[1] = (short) (attackRange[1] + stats[1]);
				hitRect[2] = (short) (attackRange[2] + stats[0]);
				hitRect[3] = (short) (attackRange[3] + stats[1]);
				attackTargets(hitRect, 3);
			}
			if (bounced != 0) {
				if (kind > 1) {
					scriptRunner.updateMonster(this, 3, 0, kind);
				} else {
					// Rows 32..35 clear pendingAdvance and set state[12] to 4; the attack repeats
					// while state[12] is non-zero and pendingAdvance is clear.
					if (state[7] >= 32 && state[7] <= 35) {
						game.player.pendingAdvance = false;
						state[12] = 4;
					}
					if (state[12] != 0 && !game.player.pendingAdvance) {
						setAction(state[9], state[11], 3);
					} else {
						setAction(state[9], state[11], 0);
					}
				}
				acted = true;
			}
			break;
		case 4:
			if (bounced != 0 && kind > 1) {
				scriptRunner.updateMonster(this, 4, 0, kind);
			}
			break;
		case 5:
			if (state[6] == 1) {
				// The knockback direction is the facing turned halfway round, so 3 gives 1 and 0
				// gives 2.
				step(4, state[11] % 4 + 2 > 3 ? (byte) (state[11] % 4 - 2)
						: (byte) (state[11] % 4 + 2));
			}
			turnStarted = false;
			// state[46] starts at 7 when action 8 ends with stats[3] at zero. At zero, non-player
			// units outside a pause spawn drops, grant stats[14] progress and mark every dirty
			// flag.
			state[46]--;
			if (state[46] <= 0) {
				effects[9] = 0;
				finishAction();
				if (state[13] != 1 && !game.paused) {
					actorController.spawnDrops(this);
					game.player.addProgress(stats[14], false);
					game.dirtyFlags = 127;
				}
			}
			acted = true;
			break;
		case 6:
			turnStarted = false;
			// Fires the projectile for skill state[44] once per cycle, then holds in action 9
			// while state[42] > 0.
			if (bounced != 0) {
				actorController.launchProjectile(stats[0], stats[1], state[9],
						entries[state[44]][3], state[44], this);
				if (state[42] > 0) {
					setAction(state[9], state[11], 9);
				} else {
					setAction(state[9], state[11], 0);
				}
			}
			break;
		case 7:
			if (state[4] > 0) {
				state[4]--;
			}
			if (bounced != 0 && kind > 1) {
				scriptRunner.updateMonster(this, 7, 0, kind);
			}
			break;
		case 8:
			turnStarted = false;
			// Knocks the unit back two pixels on frame 1 and one on later fresh frames, opposite
			// its facing.
			if (state[6] != 0 && bounced == 0 && tick == 0) {
				byte attackDir = state[11] % 4 + 2 > 3 ? (byte) (state[11] % 4 - 2)
						: (byte) (state[11] % 4 + 2);
				if (state[6] == 1) {
					step(2, attackDir);
				} else {
					step(1, attackDir);
				}
			}
			if (bounced != 0) {
				state[43] = 0;
				state[45] = 0;
				// A unit whose stats[3] has reached zero goes into the death action with a
				// seven-step countdown.
				if (stats[3] <= 0) {
					state[46] = 7;
					setAction(state[9], state[11], 5);
				} else if (effects[9] <= 0) {
					setAction(state[9], state[11], 0);
					if (kind > 1) {
						scriptRunner.updateMonster(this, 8, 0, kind);
					}
				} else {
					setAction(state[9], state[11], 0);
				}
				acted = true;
			}
			break;
		case 9:
			turnStarted = false;
			if (bounced != 0 && state[42] <= 0) {
				setAction(state[9], state[11], 0);
			}
			break;
		case 10:
		case 11:
			turnStarted = false;
			// Repeats the animation state[42] more times, then restores pace and step and returns
			// to action 0.
			if (bounced != 0) {
				if (state[42] <= 0) {
					setAction(state[9], state[11], 0);
					state[21] = state[31];
					state[22] = state[32];
				} else {
					state[42]--;
				}
			}
			onCommand(kind, state[10]);
			break;
		case 12:
			turnStarted = false;
			if (bounced != 0) {
				// A pace multiplier of 0 makes frames advance on every update; hud.busy stays set
				// until action 13 ends.
				state[21] = 0;
				actorController.launchProjectile(stats[0], stats[1], state[9],
						entries[state[44]][3], state[44], this);
				game.hud.busy = true;
				setAction(state[9], state[11], 13);
			}
			break;
		case 13:
			turnStarted = false;
			if (state[42] <= 0) {
				setAction(state[9], state[11], 14);
				game.hud.busy = false;
			} else {
				state[42]--;
			}
			// The step distance grows by 2 every update of this action and is restored in action
			// 14.
			state[22] += 2;
			onCommand(kind, state[10]);
			break;
		case 14:
			if (bounced != 0) {
				state[42] = 0;
				state[21] = state[31];
				state[22] = state[32];
				actorController.stepActor(this, state[9]);
				setAction(state[9], state[11], 0);
				game.dirtyFlags |= 1;
			}
			break;
		default:
			break;
		}
		// effects is read here, so this check is reached only by heavy units once state[13] is 1.
		if (state[13] == 1 && !game.paused && effects[9] <= 0) {
			onTurnStart(loopIndex, turnStarted);
		}
		// A positive stats[2] counts down one per update, and reset runs when it reaches zero.
		if (stats[2] > 0) {
			stats[2]--;
			if (stats[2] <= 0) {
				reset();
			}
		}
		return false;
	}

	/**
	 * Checks each visible unit against rect and applies hit, damage and reactions. attackType 3 is
	 * the melee strike from update; other types take damage from skill state[44].
	 */
	final void attackTargets(short[] rect, int attackType) {
		byte[] targetDirs = new byte[5];
		for (int i = 0; i < game.visibleUnits.size(); i++) {
			Unit target;
			if ((target = (Unit) game.visibleUnits.elementAt(i)).isBlocked(true)) {
				continue;
			}
			// Skips same-tier units and units this side has struck since their last setAction.
			if (getTier() == target.getTier() || target.state[41] == state[13]) {
				continue;
			}
			if (target.intersects(rect)) {
				// factor 0 is a miss, 10 a normal hit, more a critical hit
				short factor = 0;
				int hitChance;
				// The hit chance is accuracy times 100 over the target's, minus target.effects[1],
				// with a floor of 50; 30 against 40 gives 75. A roll within 75/16 +
				// target.effects[0] = 4 + effects[0] is critical, and a target under effects[9] is
				// always hit.
				if ((hitChance = stats[8] * 100 / target.stats[8] - target.effects[1]) < 50) {
					hitChance = 50;
				}
				int roll;
				if ((roll = game.random(100)) <= hitChance
						|| target.effects[9] > 0) {
					factor = 10;
					if (roll <= hitChance / 16 + target.effects[0]) {
						factor = (short) (game.baseValues[1] + (entries[2][1] - 1) * 5);
					}
				}
				if (attackType == 3) {
					if (factor == 0 || skipNext) {
						target.state[43] = 5;
						target.state[45] = 5;
						if (skipNext) {
							skipNext = false;
						} else {
							skipNext = true;
						}
						continue;
					}
					// Damage is stats[7] + 2*(stats[10] + random(stats[11]+1)) - target.stats[12],
					// plus 10 percent per combo step, times factor/10. Values 5, 10, 2 and 4 give
					// 25; state[12] at 2 gives 30, and factor 15 gives 45.
					target.stats[13] = (short) (stats[7] + (stats[10] + game.random(stats[11] + 1) << 1)
							- target.stats[12]);
					target.stats[13] += target.stats[13] * state[12] * 10 / 100;
					target.stats[13] = (short) (target.stats[13] * factor / 10);
					if (target.stats[13] < 0) {
						target.stats[13] = 0;
					}
					// effects[4] returns that percent of the damage dealt to stats[3], capped at
					// stats[5].
					if (effects[4] > 0) {
						stats[3] += target.stats[13] * effects[4] / 100;
						if (stats[3] > stats[5]) {
							stats[3] = stats[5];
						}
					}
				} else {
					byte attIdx = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, state[44], 2, 0, null, false);
					// Skill damage is (base + base*(level-1)*growth/100) times (category stat +
					// 2*stats[10] + stats[11]) / 10, less target.stats[12]; the hit factor is not
					// applied.
					target.stats[13] = (short) ((attIdx + attIdx * (entries[state[44]][1] - 1)
							* entries[state[44]][5] / 100)
							* (stats[7 + entries[state[44]][0] - 1] + ((stats[10] << 1) + stats[11])) / 10
							- target.stats[12]);
				}
				if (target.stats[13] < 0) {
					target.stats[13] = 0;
				}
				if (target.state[39] == 1) {
					target.state[39] = 2;
				}
				// Unless the target is in action 10, 11 or 13, it turns to face the attacker and
				// enters action 8, and the attacker's effects[2] and effects[6] may start its
				// timers 9 and 10.
				if (target.state[10] != 10 && target.state[10] != 11 && target.state[10] != 13) {
					target.computeDirection(targetDirs, stats[0], stats[1]);
					target.setAction(targetDirs[4], targetDirs[4], 8);
					if (effects[2] > 0 && game.random(100) < effects[2]) {
						target.effects[9] = game.baseValues[2];
					}
					if (effects[6] > 0 && game.random(100) < effects[6]) {
						target.effects[10] = game.baseValues[0];
					}
					target.state[42] = 0;
				}
				// target.effects[3] reflects that percent of the damage onto the attacker, who
				// enters action 8 if that empties its stats[3].
				if (target.effects[3] > 0) {
					stats[3] -= target.stats[13] * target.effects[3] / 100;
					if (stats[3] <= 0) {
						stats[3] = 0;
						state[42] = 0;
						setAction(state[9], state[11], 8);
					}
				}
				target.stats[3] -= target.stats[13];
				if (target.stats[3] <= 0) {
					target.stats[3] = 0;
					target.state[42] = 0;
					target.setAction(targetDirs[4], targetDirs[4], 8);
				}
				// Targets with state[13] above 1 fill player.barValues the first time a bar is
				// shown, and later refresh it for the same state[13] only.
				if (target.state[13] > 1) {
					if (!game.barShown) {
						game.barShown = true;
						game.player.effectTimer = 30;
						game.player.barValues[0] = target.stats[5];
						game.player.barValues[1] = target.stats[3];
						game.player.barValues[2] = target.state[5];
						game.player.barValues[3] = target.state[13];
						game.player.barValues[4] = target.state[24];
					} else if (target.state[13] == game.player.barValues[3]) {
						game.player.effectTimer = 30;
						game.player.barValues[1] = target.stats[3];
					}
				}
				target.state[41] = state[13];
				// The popup starts with ticks equal to the last frame index of tableV's element 1
				// and keeps the hit factor.
				short[] po = { target.stats[13],
						(short) (((short[]) game.screenUtil.tableV.elementAt(1)).length - 1),
						factor };
				target.popups.addElement(po);
				if (attackType == 3) {
					// A critical melee hit while no effect is running gets the long flash kind 4,
					// which drives game.hud and effectFlag in update; other hits get a random
					// kind.
					if (!game.effectFlag && factor > 10) {
						game.effectFlag = true;
						target.state[43] = 5;
						target.state[45] = 4;
					} else {
						target.state[43] = 4;
						target.state[45] = (byte) game.random(4);
					}
				} else if (attackType == 10) {
					target.state[43] = 4;
					target.state[45] = (byte) game.random(4);
					game.hud.state = 3;
					game.hud.index = 0;
				} else if (attackType == 13) {
					target.state[43] = 4;
					target.state[45] = (byte) game.random(4);
				}
				if (state[13] == 1) {
					target.state[43]++;
				}
			}
		}
	}

	/**
	 * Decodes the frame's packed info. Mode 0 sets speed from bits 26..29 and returns 1, mode 1
	 * loads a hit box from bits 13..25 and returns 2, and mode 2 loads a body box from bits 0..12
	 * and returns 4. A box lookup that yields 0 returns 0, as does any other mode or a frame that
	 * decodes to -1.
	 */
	final int loadSprite(int index, int frameIdx, int infoFlag) {
		// Clearing here means a frame without a hit box never keeps the previous frame's box.
		attackRange[3] = attackRange[2] = attackRange[1] = attackRange[0] = 0;
		speed = 1;
		int frameInfo = game.screenUtil.decodeIndex(frames[index][frameIdx]);
		if (frameInfo != -1) {
			int flag = 0;
			switch (infoFlag) {
			case 0:
				speed = (byte) (frameInfo >> 26 & 0xf);
				return 1;
			case 1:
				int hitbox = game.screenUtil.lookupValue(frameInfo >> 13 & 0x1fff);
				if (hitbox != 0) {
					// Each byte is stored offset by 128, so 0x70 gives -16 and 0x90 gives 16.
					attackRange[0] = (byte) ((byte) (hitbox >>> 24) - 128);
					attackRange[1] = (byte) ((byte) (hitbox >> 16) - 128);
					attackRange[2] = (byte) ((byte) (hitbox >> 8) - 128);
					attackRange[3] = (byte) ((byte) hitbox - 128);
					flag = 2;
				}
				return flag;
			case 2:
				int bodyBox = game.screenUtil.lookupValue(frameInfo & 0x1fff);
				if (bodyBox != 0) {
					bounds[0] = (byte) ((byte) (bodyBox >>> 24) - 128);
					bounds[1] = (byte) ((byte) (bodyBox >> 16) - 128);
					bounds[2] = (byte) ((byte) (bodyBox >> 8) - 128);
					bounds[3] = (byte) ((byte) bodyBox - 128);
					flag = 4;
				}
				return flag;
			}
			return flag;
		}
		return 0;
	}

	/**
	 * Moves distance pixels in direction when ScreenUtil.isBlocked is false and findUnit reports
	 * nothing there, keeping the tile in state[0..1] in step.
	 */
	private void step(int distance, int direction) {
		short[] dest;
		if (ScreenUtil.isBlocked()) {
			return;
		}
		short nx = (dest = game.nextPosition(stats[0], stats[1], distance, direction))[0];
		short ny = dest[1];
		Unit occupant;
		if ((occupant = game.findUnit(nx, ny, info >> 16 & 0xff,
				info >>> 24, this, true, null, 3)) == null) {
			stats[0] = nx;
			stats[1] = ny;
			short[] cell = game.tileAt(stats[0], stats[1], null, true);
			state[0] = (byte) cell[0];
			state[1] = (byte) cell[1];
		}
	}

	/**
	 * Restores stats[3..4] from their bases and clears the queues, timers 8..11, flash and pace
	 * changes, then returns to action 0; it uses heavy-only storage.
	 */
	void reset() {
		stats[3] = stats[5];
		stats[4] = stats[6];
		engaged = false;
		path.removeAllElements();
		pending.removeAllElements();
		popups.removeAllElements();
		for (int i = 0; i < 4; i++) {
			effects[i + 8] = 0;
		}
		state[43] = 0;
		state[21] = state[31];
		state[22] = state[32];
		setAction(state[9], state[11], 0);
		game.dirtyFlags |= 2;
	}
	
}

/*
 * Runs compiled game scripts and drives monster behaviour. Each script is an int array where every
 * word packs a trigger type, an option code, an opcode and its operands into bit fields.
 * runTrigger chooses the map or menu script, and runScript decodes each matching word and acts on
 * the shared game state. changeMap, endTurn and animateMove advance whole frames synchronously, so
 * a script can animate before it returns. The monster half keeps its state in each Unit's state
 * array: updateMonster chooses a mode, pickMoveDirection and randomStep set a target tile,
 * processPath runs queued attack steps, and resetMonster and checkStuck return a unit to its idle
 * mode.
 */
package jdev;

import java.util.Vector;

public final class ScriptRunner {
	/**
	 * Taken from game.screenUtil once, in the constructor, so a later reassignment of that field
	 * is not seen here.
	 */
	private ScreenUtil assets;
	private Game2 game;

	/**
	 * game.screenUtil must already be set when this runs, because it is read only here.
	 */
	public ScriptRunner(Game2 game) {
		this.game = game;
		assets = game.screenUtil;
	}
	
	/**
	 * Runs the commands of a compiled script whose trigger type matches.
	 *	 
	 * @param script
	 *            The compiled code to execute
	 * @param cmdType
	 *            The trigger type of the commands to run
	 * @param optionCode
	 *            The trigger condition to match; 7 runs nothing
	 * @param optionStr
	 *            The alternative trigger condition, used by commands that
	 *            ask for it
	 * @param source
	 *            The strings the commands refer to
	 * @param tile
	 *            The unit the script belongs to, or null
	 * 
	 * @return boolean True if a command of trigger type 4 was matched.
	 */
	final boolean runScript(int[] script, int cmdType, int optionCode, int optionStr, String[] source, Unit tile) {
		// Both early exits return false before any word is read, so neither runs any command nor
		// touches the player.
		if (script == null || optionCode == 7) return false;
		boolean matchedCmd = false;
		// Words are handled in array order and every matching word runs. Only a map change (opcode
		// 1) stops the scan early.
		for (int i = 0; i < script.length; i++) {
			/*
			 * Execute command if matches target command type by code
			 */
			if (((script[i] >> 28) & 0xf) == cmdType) {
				// An option code of 0 matches any caller. Otherwise bit 27 decides whether it must
				// equal optionCode (bit clear) or optionStr (bit set).
				int trgOptionCode = (script[i] >> 24) & 7;
				/* Allow trigger if matches option code or if trigger is any */
				if (trgOptionCode == 0
						|| (((script[i] >> 27) & 1) == 0 ? trgOptionCode == optionCode
								: trgOptionCode == optionStr)) {
					// The player is reset to an idle action only when it has no queued path and
					// state[10] is not 2. The refresh and the true result happen for every matched
					// word of trigger 4, not once per call.
					if (cmdType == 4) {
						if (game.player.path.size() == 0 && game.player.state[10] != 2) {
							game.player.setAction(game.player.state[9], game.player.state[11], 0);
						}
						assets.refresh();
						matchedCmd = true;
					}
					// The opcode is a 4-bit field, so values 12 and 15 reach the default branch
					// and do nothing.
					switch ((script[i] >> 20) & 0xf) {
					/*--- 0 show text */
					case 0: {
						// The string index has 6 bits, so it only reaches source entries 0 to 63.
						final int indexStr = (script[i] >> 14) & 0x3f;
						final int imgIndex = (script[i] >> 10) & 0xf;
						final int impactIndex = script[i] & 0xf;
						// The unit's action depends on which side it stands of the player:
						// stats[0] is the horizontal pixel position, the same value animateMove
						// uses as a target x.
						if (impactIndex != 0 && tile != null) {
							if (game.player.stats[0] > tile.stats[0]) {
								tile.setAction(1, 1, tile.state[10]);
							} else {
								tile.setAction(0, 0, tile.state[10]);
							}
						}
						// Each line after the split is shown in its own message box, in order.
						String[] msg = ScreenUtil.split(source[indexStr], '\n');
						// Image indexes 1 and 2 parse per-line prefixes, and 3 shows every line
						// with style 4. Any other index shows nothing, but the box is still
						// cleared below.
						switch (imgIndex) {
						case 1:
						case 2:
							for (int line = 0; line < msg.length; line++) {
								short[] template = null;
								// Each line must be non-empty, because its first character is read
								// before any check.
								final char firstChar = msg[line].charAt(0);
								int lvl = 0;
								int index = 0;
								// Only lines starting with '@' or '^' reach the show call, so
								// plain lines are skipped in this branch. Example "@051Bob:Hi":
								// the two digits give index 5, the next digit gives lvl 1, and
								// "Bob:Hi" remains.
								if (firstChar == '@' || firstChar == '^') {
									msg[line] = msg[line].substring(1);
									if (firstChar == '@') {
										index = Integer.parseInt(msg[line].substring(0, 2));
										msg[line] = msg[line].substring(2);
										lvl = Integer.parseInt(msg[line].substring(0, 1));
										msg[line] = msg[line].substring(1);
										if (lvl > 0) {
											int spriteSlot = 0;
											// Picks the first spawn entry whose tile type has 40
											// in bits 4-9; if none does, spriteSlot stays 0 and the first
											// entry is used.
											for (int j = 0; j < game.spriteIds[1].length; j++) {
												final short tileType = game.spriteIds[1][j];
												final int typeCode = assets.spriteFlags[tileType];
												if (((typeCode >> 4) & 0x3f) == 40) {
													spriteSlot = j;
													break;
												}
											}
											// A lvl of 1 to 9 selects frame set 0 to 8 of the
											// chosen sprite. With lvl 0 the template stays null
											// and the box shows no picture.
											template = assets.spriteFrames[game.spriteIds[1][spriteSlot]][lvl - 1];
										}
									}
									// A '$' may follow the '@' fields or stand right after '^'.
									// Example "$3xText": "3x" fails to parse, so the single digit
									// gives a limit of 3 and "xText" remains.
									if (msg[line].charAt(0) == '$') {
										msg[line] = msg[line].substring(1);
										String reward = msg[line].substring(0, 2);
										byte lvlLimit;
										try {
											lvlLimit = (byte) Integer.parseInt(reward);
											msg[line] = msg[line].substring(2);
										} catch (Exception e) {
											lvlLimit = (byte) Integer.parseInt(msg[line].substring(0, 1));
											msg[line] = msg[line].substring(1);
										}
										// Units are matched on state[13], the slot that opcode 5
										// fills with an event index. The cursor glides to the
										// first matching unit and the scan stops. A limit of 0
										// never glides.
										for (int n = 0; n < game.units.size(); n++) {
											Unit u = (Unit) game.units.elementAt(n);
											if (lvl > 0 && index == u.state[13]) {
												MessageBox.getInstance(game);
												MessageBox.getInstance(game);
											}
											if (lvlLimit != 0 && u.state[13] == lvlLimit) {
												animateMove(game.cursorX, game.cursorY, u.stats[0], u.stats[1], 8);
												break;
											}
										}
									}
									/* Text before a colon is the speaker's name */
									for (int pos = 0; pos < msg[line].length(); pos++) {
										final char chr = msg[line].charAt(pos);
										if (chr == ':') {
											MessageBox.getInstance(game).title = msg[line].substring(0, pos);
											msg[line] = msg[line].substring(pos + 1);
											break;
										}
									}
									MessageBox.getInstance(game).show(msg[line], template, imgIndex);
								}
							}
							break;
						case 3:
							for (int line = 0; line < msg.length; line++) {
								MessageBox.getInstance(game).show(msg[line], null, 4);
							}
							break;
						default:
							break;
						}
						// The box is cleared once per show-text word, after all its lines,
						// whatever the image index.
						MessageBox.getInstance(game).clear();
						break;
					}
					
					/*--- 1 change map */
					case 1: {
						// The fields are an 8-bit map file, 5-bit tile coordinates (0 to 31) and a
						// 2-bit tileset. The return skips the rest of the script and yields true
						// whatever the trigger type.
						final int mapFileIndex = (script[i] >> 12) & 0xff;
						final int targetX = (script[i] >> 7) & 0x1f;
						final int targetY = (script[i] >> 2) & 0x1f;
						final int mapTileset = script[i] & 3;
						changeMap(mapFileIndex, targetX, targetY, mapTileset);
						return true; // Change map in motion, so exit here
					}
					
					/*--- 2 story value */
					case 2: {
						// The value has 20 bits, but a unit keeps it as a short, so values above
						// 32767 wrap. Without a unit, the identity comparison sends map scripts to
						// register 5 and all others to register 4.
						final int val = script[i] & 0xfffff;
						if (tile != null) {
							tile.stats[2] = (short) val;
						} else {
							if (script == game.scripts[0]) {
								game.setState(5, val, true);
							} else {
								game.setState(4, val, true);
							}
						}
						break;
					}
					
					/*--- 3 change state */
					case 3: {
						// The fields are an 8-bit map, an 8-bit index and a 4-bit value, passed
						// straight to setScene.
						final int map = (script[i] >> 12) & 0xff;
						final int index = (script[i] >> 4) & 0xff;
						final int value = script[i] & 0xf;
						game.setScene(map, index, value, true);
						break;
					}
					
					/*--- 4 special ops */
					case 4:
						// The sub-operation sits in bits 17-19, below the opcode.
						switch ((script[i] >> 17) & 7) {
						/* Copy to script string */
						case 0: {
							// tile must be non-null here. Each line becomes one byte, and
							// updateMonster reads the bytes as x,y waypoint pairs. Setting
							// state[29] to 1 puts the unit in the waypoint mode of updateMonster.
							final int strIndex = (script[i] >> 12) & 0x1f;
							final String[] topicKey = ScreenUtil.split(source[strIndex], '\n');
							tile.buffer = new byte[topicKey.length];
							for (int k = 0; k < tile.buffer.length; k++) {
								tile.buffer[k] = (byte) Integer.parseInt(topicKey[k]);
							}
							tile.state[29] = 1;
							break;
						}
						/* Copy to map param */
						case 1: {
							// Here y comes from bits 12-16, above x in bits 6-11, which is the
							// reverse of the other opcodes. The panels are dropped and the screen
							// phase is set to 4 after the resume tile is stored.
							final int mapParamX = (script[i] >> 6) & 0x3f;
							final int mapParamY = (script[i] >> 12) & 0x1f;
							game.setState(0, 11, true);
							game.resumeX = (byte) mapParamX;
							game.resumeY = (byte) mapParamY;
							game.panels.removeAllElements();
							game.panels.trimToSize();
							assets.phase = 4;
							break;
						}
						
						/* Travel to a selected door */
						case 2: {
							// The menu blocks until a choice is made, and a negative choice skips
							// everything. A destination whose fourth field is 0 only shows a
							// message.
							assets.showMenu(ScreenUtil.split(assets.texts[9], '\n'), 0, -1, -1, true);
							byte destinationDoor = (byte) assets.choice; // Destination door index
							if (destinationDoor >= 0) {
								if (game.player.towns[destinationDoor][3] == 0) {
									MessageBox.getInstance(game).show(game.texts[92], null, 2);
								} else {
									if (MessageBox.getInstance(game).confirm(game.texts[71] + ScreenUtil.split(assets.texts[9], '\n')[destinationDoor] + "?", 0)) {
										boolean transit = true;
										// The unlock request is made only while introFlags[0] is
										// 0, and success sets it to 1, so after that the travel
										// needs no further request.
										if (assets.introFlags[0] == 0) {
											if (game.requestUnlock(5, " IF13", 1, -1)) {
												assets.introFlags[0] = 1;
											} else {
												transit = false;
											}
										}
										if (transit) {
											// The destination fields are passed in the order map
											// file, x, y, tileset, which matches opcode 1.
											changeMap(game.player.towns[destinationDoor][0], game.player.towns[destinationDoor][1],
												game.player.towns[destinationDoor][2], game.player.towns[destinationDoor][3]);
											game.actorController.launchProjectile(game.player.stats[0], game.player.stats[1], 0, 20, 80, null);
										}
									}
								}
							}
							break;
						}
						case 3: {
							// A cancelled menu gives a negative choice, and the short-circuit then
							// skips the confirm box.
							String[] elements = {game.texts[43], game.texts[44], game.texts[45]};
							assets.showMenu(elements, 0, -1, -1, true);
							byte choice = (byte) assets.choice;
							// Choice 0-2 maps to text entries 43-45, which name the three professions
							// of the menu.
							if (choice >= 0 && MessageBox.getInstance(game).confirm(game.texts[73] + game.texts[choice + 43] + "?", 0)) {
								if (game.player.profession != choice) {
									// The unlock prompt appears only once, because promptFlags[1]
									// is set before the request. Example: with a score of 6000 a
									// successful unlock raises it to 16000, the change costs
									// 15000, and 1000 is left.
									if (game.player.score < 15000 && game.promptFlags[1] == 0) {
										game.promptFlags[1] = 1;
										if (game.requestUnlock(3, " IF4", 1, -1)) {
											game.player.score += 10000;
										}
									}
									if (game.player.score >= 15000) {
										game.player.score -= 15000;
										byte lvl = game.player.state[5];
										// The first loadStats call runs under the old profession
										// with -1, and the second under the new one with 1, so the
										// assignment must stay between them.
										game.player.loadStats(1, lvl - 1, -1, true);
										game.player.profession = choice;
										game.player.loadStats(lvl, lvl - 1, 1, true);
										MessageBox.getInstance(game).show(game.texts[89] + game.texts[choice + 43], null, 2);
									} else {
										MessageBox.getInstance(game).show(game.texts[85], null, 2);
									}
								} else {
									MessageBox.getInstance(game).show(game.texts[74] + game.texts[choice + 43], null, 2);
								}
							}
							break;
						}
						case 4:
							// The refund only happens when both the confirm and the unlock
							// succeed, because && short-circuits. Each entry adds the sum 1 + 2 +
							// ... + n of its count, so a count of 3 refunds 6.
							if (MessageBox.getInstance(game).confirm(game.texts[72], 0) && game.requestUnlock(6, " IF11", 1, -1)) {
								int sum = 0;
								for (int j = 0; j < game.player.entries.length; j++) {
									for (int k2 = game.player.entries[j][1]; k2 > 0; k2--) {
										sum += k2;
									}
								}
								game.player.score += sum;
								// All four slots are removed through applyBonus with -1 before
								// being marked empty, and only then are the counts zeroed.
								for (int j = 0; j < 4; j++) {
									game.actorController.applyBonus(game.player, game.player.slotIndexes[j], -1);
									game.player.slotIndexes[j] = -1;
								}
								for (int j = 0; j < game.player.entries.length; j++) {
									game.player.entries[j][1] = 0;
								}
								MessageBox.getInstance(game).show(game.texts[90], null, 2);
							}
							break;
						
						case 5: {
							// The target is a 6-bit tile in each axis, converted to pixels.
							// game.scripted stays true during the glide, so units updated in those
							// frames take the cutscene branch of updateMonster.
							final int destX = (script[i] >> 6) & 0x3f;
							final int destY = script[i] & 0x3f;
							short[] dest = new short[2];
							game.tileToPixel(destX, destY, dest);
							game.scripted = true;
							animateMove(game.cursorX, game.cursorY, dest[0], dest[1], 8);
							game.scripted = false;
							break;
						}
						
						case 6: {
							// Walk mode 2 runs steps times 10 frames; at 50 ms of sleep each,
							// steps 3 takes at least 1.5 s. Modes 1 and 0 turn autowalk on or off,
							// and a non-zero steps waits for the position to reach 40 or 0.
							final int walkMode = (script[i] >> 12) & 0x1f;
							final int steps = (script[i] >> 6) & 0x3f;
							if (walkMode == 2) {
								for (int j = 0; j < (steps * 10); j++) {
									endTurn(true);
								}
							} else if (walkMode == 1) {
								// Start autowalk
								game.autoWalk.enabled = true;
								game.autoWalk.position = 0;
								if (steps != 0) {
									// endTurn(true) never calls autoWalk.step, so the loop ends
									// only when something else updated in each frame moves the
									// position to 40.
									while (game.autoWalk.position < 40) {
										endTurn(true);
									}
								}
							} else {
								game.autoWalk.enabled = false;
								if (steps != 0) {
									while (game.autoWalk.position > 0) {
										endTurn(true);
									}
								}
							}
							break;
						}

						case 7:
							// The save menu is optional, but the three copies below run whether or
							// not the player saved.
							if (MessageBox.getInstance(game).confirm(assets.getString(4, 9), 0)) {
								assets.saveMenu = new SaveMenu(game);
								assets.saveMenu.runMenu(true);
								assets.saveMenu = null;
							}
							game.player.stats[3] = game.player.stats[5];
							game.player.stats[4] = game.player.stats[6];
							game.player.state[48] = 5;
							break;

						default:
							break;
						}
						break;
				
					/*--- 5 place event */
					case 5:
						// Without a unit the word does nothing. state[13] takes the event index,
						// which the '$' prefix of show text later searches for.
						if (tile != null) {
							final int eventIndex = (script[i] >> 14) & 0x3f;
							final int indexStr = (script[i] >> 8) & 0x3f;
							final int angle = (script[i] >> 2) & 0x3f;
							int code = script[i] & 3;
							tile.state[13] = (byte) eventIndex;
							tile.loadStats(indexStr, angle, 0, false);
							tile.setAction(code, code, 0);
						}
						break;
					
					/*--- 6 modify entry */
					case 6: {
						// The value field is stored with an offset of 500, so raw values 0 to 1023
						// give -500 to 523. Example: raw 510 gives +10. Mod type 4 replaces the
						// entry with ten times the value.
						int entry = (script[i] >> 13) & 0x7f;
						final int modValue = ((script[i] >> 3) & 0x3ff) - 500;
						final int modType = script[i] & 7;
						if (modType == 4) {
							entry = modValue * 10;
						}
						game.player.addItem(entry, modType, modValue);
						break;
					}
						
					/*--- 7 modify statistic */
					case 7: {
						// The 14-bit value is stored with an offset of 8000, giving -8000 to 8383.
						// Example: raw 8100 adds 100. Targets above 3 are ignored.
						final int statTarget = (script[i] >> 14) & 0x3f;
						final int statValue = (script[i] & 0x3fff) - 8000;
						if(statTarget == 0) {
							game.player.addProgress(statValue, false);
							game.dirtyFlags = 127;
							assets.refresh();
						} else if(statTarget == 1) {
							game.player.score += statValue;
						} else if(statTarget == 2) {
							game.player.stats[7] += statValue;
						} else if(statTarget == 3) {
							game.player.stats[8] += statValue;
						}
						break;
					}
					
					case 8: {
						// Register 2 is the current map, whose updates also reset matching
						// units.
						final int currentMap = game.setState(2, 0, false);
						// The fields are a 10-bit map, a 5-bit field and a 5-bit value. A value of
						// 0 leaves the stored byte unchanged, but matching units on the current
						// map are still reset.
						final int map = (script[i] >> 10) & 0x3ff;
						final int field = script[i] & 0x1f;
						final int value = (script[i] >> 5) & 0x1f;
						if (game.tileData[map] != null) {
							if (value > 0) {
								game.tileData[map][field] = (byte) value;
							}
							if (map == currentMap) {
								for (int n = 0; n < game.units.size(); n++) {
									Unit u = (Unit) game.units.elementAt(n);
									if (u.state[8] == field) {
										// A negative state[7] makes updateMonster return at once,
										// so these units stop acting.
										u.state[7] = -1;
									}
								}
							}
						}
						break;
					}
					
					case 9: {
						// The fields are a 5-bit actor id, a 3-bit action and two 6-bit arguments,
						// handed to the actor controller.
						final int actorId = (script[i] >> 15) & 0x1f;
						final int action = (script[i] >> 12) & 7;
						final int arg1 = (script[i] >> 6) & 0x3f;
						final int arg2 = script[i] & 0x3f;
						game.actorController.executeAction(actorId, action, (byte) arg1, (byte) arg2);
						break;
					}
					
					/* Conditions: trigger type 9 runs on success, 10 on failure */
					case 10: {
						// The branch calls rescan the whole script for trigger 9 or 10, including
						// words before this one, and their results are ignored. A map change
						// inside them ends only the inner call, and this loop goes on.
						final int type = (script[i] >> 16) & 0xf;
						final int quest = (script[i] >> 11) & 0x1f;
						final int value = (script[i] >> 3) & 0xff;
						final int kind = script[i] & 7;
						switch(type) {
							case 2:
								if(value == 1) {
									// A value of 1 succeeds when the quest state is 1 or 2; any
									// other value must equal the state.
									if (game.quests[quest][0] != value && game.quests[quest][0] != 2) {
										runScript(script, 10, optionCode, optionStr, source, tile);
									} else {
										game.scriptRunner.runScript(script, 9, optionCode, optionStr, source, tile);
									}
								} else {
									if (game.quests[quest][0] == value) {
										game.scriptRunner.runScript(script, 9, optionCode, optionStr, source, tile);
									} else {
										runScript(script, 10, optionCode, optionStr, source, tile);
									}
								}
								break;
							case 4:
								// When quest field 1 is neither 1 nor 3, success means field 4 has
								// reached field 3. Otherwise the player must meet the requirement
								// with field 3 as the amount.
								if(game.quests[quest][1] != 1 && game.quests[quest][1] != 3) {
									if (game.quests[quest][4] >= game.quests[quest][3]) {
										runScript(script, 9, optionCode, optionStr, source, tile);
									} else {
										runScript(script, 10, optionCode, optionStr, source, tile);
									}
								} else {
									if (game.player.meetsRequirement(kind, value, game.quests[quest][3])) {
										runScript(script, 9, optionCode, optionStr, source, tile);
									} else {
										runScript(script, 10, optionCode, optionStr, source, tile);
									}
								}
								break;
							default:
								game.actorController.handleEvent(tile, type, quest, value, kind);
								break;
						}	
						break;
					}
					
					case 11: {
						final int indexStr = (script[i] >> 15) & 0x1f;
						final int kind = (script[i] >> 12) & 7;
						final int itemId = (script[i] >> 5) & 0x7f;
						final int count = script[i] & 0x1f;
						// This reads as (count > 0 && !meets) || !confirm. A failed requirement
						// runs the failure branch without showing the prompt, and a count of 0
						// skips the requirement.
						if (count > 0 && !game.player.meetsRequirement(kind, itemId, count)
								|| !MessageBox.getInstance(game).confirm(source[indexStr], 0)) {
							runScript(script, 10, optionCode, optionStr, source, tile);
						} else {
							runScript(script, 9, optionCode, optionStr, source, tile);
						}
						break;
					}
					
					case 13: {
						// The action has only 2 bits here, while opcode 9 gives it 3.
						final int actorId = (script[i] >> 14) & 0x3f;
						final int action = (script[i] >> 12) & 3;
						final int arg1 = (script[i] >> 6) & 0x3f;
						final int arg2 = script[i] & 0x3f;
						game.actorController.spawnActor(actorId, action, (byte) arg1, (byte) arg2);
						break;
					}
					
					case 14: {
						// tile must be non-null. A cycle of 7 only disables the unit by setting
						// state[7] to -1.
						final int cycle = (script[i] >> 17) & 7;
						final int effectIndex = (script[i] >> 5) & 0xfff;
						final int aniSpeed = script[i] & 0x1f;
						if (cycle == 7) {
							tile.state[7] = -1;
							break;
						}
						if (tile.state[7] > -1 && MessageBox.getInstance(game).confirm(game.texts[80], 0)) {
							byte[] facing = new byte[5];
							game.player.computeDirection(facing, tile.stats[0], tile.stats[1]);
							// The mode is 3 plus a random draw bounded by cycle + 1. The 12-bit
							// effect index and the 5-bit speed are stored on the player before it
							// turns toward the unit.
							game.player.mode = (byte) (game.random(cycle + 1) + 3);
							game.player.typeMask = (short) effectIndex;
							game.player.chance = (byte) aniSpeed;
							game.player.setAction(facing[0], facing[0], 2);
						}
						break;
					}
					
					default:
						break;
					}
				}
			}
		}
		return matchedCmd;
	}
	
	/**
	 * Runs the scripts of the given trigger type, either those of the map or
	 * those of the menu.
	 */
	public final void runTrigger(int trigger, boolean mapScript) {
		// Register 1 is read without changing it. Map scripts compare against the scene value and
		// then this register, using game.scriptVars[0] as strings. Menu scripts use the register
		// for both codes.
		int staticCode = game.setState(1, 0, false);
		if (mapScript) {
			// When no map scripts are loaded, nothing runs.
			if (game.scripts != null) {
				runScript(game.scripts[0], trigger, game.setScene(-1, 0, 0, false), staticCode, game.scriptVars[0], null);
				return;
			}
 		} else {
 			runScript(assets.scriptCode, trigger, staticCode, staticCode, assets.texts, null);
 		}
	}
	
	/**
	 * Trigger 3 runs on the old map's scripts before setMap replaces them. game.busy is set here
	 * and never cleared in this class.
	 */
	final void changeMap(int mapFileIndex, int targetX, int targetY, int mapTileset) {
		runTrigger(3, true);
		game.updateUnits(3, 0);
		game.busy = true;
		game.setMap(mapFileIndex, targetX, targetY, mapTileset, false);
		short[] dest = new short[2];
		// The cursor lands one tile past the target, in the player's facing direction taken from
		// directionOffsets by state[9].
		game.tileToPixel(targetX + Game2.directionOffsets[game.player.state[9]][0], targetY + Game2.directionOffsets[game.player.state[9]][1], dest);
		game.cursorX = dest[0];
		game.cursorY = dest[1];
		game.moveCursor(game.cursorX, game.cursorY, false, false);
		// The old map's visible units are dropped before the player is placed.
		game.visibleUnits.removeAllElements();
		game.placeUnit(game.player);
		game.dirtyFlags = 127;
	}
	
	/**
	 * Advances one whole frame and blocks for it: the player then all units update, the screen
	 * refreshes, and the cursor is redrawn or autowalk steps unless the game is blocked. The
	 * visible list is then rebuilt with the player first.
	 */
	final void endTurn(boolean drawPlayer) {
		game.player.update(-1, 0);
		game.updateUnits(-1, 0);
		game.refresh();
		if(drawPlayer)
			game.moveCursor(game.cursorX, game.cursorY, false, false);
		else if(!game.blocked)
			game.autoWalk.step(game.player);
		game.visibleUnits.removeAllElements();
		game.placeUnit(game.player);
		for(int i = 0; i < game.units.size(); i++) {
			game.placeUnit((Unit)game.units.elementAt(i));
		}
		// The frame counter grows by one per call, and bit 0 of dirtyFlags is marked before the
		// repaint and the 50 ms sleep.
		game.frameCounter[0]++;
		game.dirtyFlags |= 1;
		assets.refresh();
		ScreenUtil.sleep(50);
	}
	
	/* Moves the cursor toward the destination in steps of 8 */
	private void animateMove(short xSrc, short ySrc, short xDest, short yDest, int wait) {
		int deltaX = 0;
		if(Math.abs(xDest - xSrc) > 0)
			deltaX = (xDest - xSrc) / Math.abs(xDest - xSrc) << 3;
		int deltaY = 0;
		if(Math.abs(yDest - ySrc) > 0)
			deltaY = (yDest - ySrc) / Math.abs(yDest - ySrc) << 3;
		int x = xSrc;
		int y = ySrc;
		// Runs until both axes reach the destination; a remainder under 8 is snapped in the last
		// frame.
		while((Math.abs(x - xDest) > 0 && deltaX != 0) || (Math.abs(y - yDest) > 0 && deltaY != 0)) {
			if(Math.abs(x - xDest) >= Math.abs(deltaX)) {
				x += deltaX;
			} else {
				x = xDest;
			}
			if(Math.abs(y - yDest) >= Math.abs(deltaY)) {
				y += deltaY;
			} else {
				y = yDest;
			}
			
			game.cursorX = (short) x;
			game.cursorY = (short) y;
			endTurn(true);
		}
		// After the last frame the screen is repainted once more and then waits 200 ms.
		assets.refresh();
		ScreenUtil.sleep(200);
	}
	
	/**
	 * Nothing happens for a unit with no frames, for monItem 50, or for a unit disabled through a
	 * negative state[7]. monItem 0 just idles the unit.
	 */
	public final void updateMonster(Unit entity, int target, int phase, int monItem) {
		if (entity.frames == null || monItem == 50 || entity.state[7] < 0) {
			return;
		}
		byte[] facing = new byte[5];
		switch (monItem) {

		case 0:
			entity.setAction(entity.state[9], entity.state[11], 0);
			return;

		default:
			// During scripted glides units take no AI step. An odd phase also drops their target
			// and path.
			if (game.scripted) {
				// For cutscenes only
				if ((phase & 1) != 0) {
					entity.state[27] = -1;
					entity.state[28] = -1;
					entity.path.removeAllElements();
					entity.setAction(entity.state[9], entity.state[11], 0);
				}
				return;
			}
			// The AI only runs for units in view whose effects[9] is not positive.
			if (entity.inView && entity.effects[9] <= 0) {
				// The distance is counted in tiles across both axes. Example: unit (5,7) and
				// player (8,5) give 3 + 2 = 5. Player state[10] 11 forces 50, which fails every
				// range check unless state[20] exceeds 49.
				int distance = Math.abs(Math.abs(entity.state[0] - game.player.state[0])
						+ Math.abs(entity.state[1] - game.player.state[1]));
				if (game.player.state[10] == 11) {
					distance = 50;
				}
				
				// state[38] is a delay counter that processPath sets. While it is positive it
				// drops by one per call, and the unit idles or steps away instead of choosing a
				// new action.
				if (entity.state[38] > 0) {
					entity.state[38]--;
					if (game.random(10) >= 6) {
						entity.setAction(entity.state[11], entity.state[11], 0);
						return;
					}
					if (distance < entity.state[20] + 1) {
						pickMoveDirection(entity, distance, 0);
					}
					return;
				}
				
				// Monster AI
				switch (entity.state[29]) {
				/* Random AI for monsters */
				case 0:
					/* Attack player if adjacent or within min range. */
					if (distance < entity.state[20] && entity.state[39] >= 2) {
						entity.state[29] = 3;
						clearPath(entity);
						return;
					}
					if (distance < entity.state[20] + 1 && entity.state[39] >= 2) {
						entity.state[29] = 2;
						entity.state[4] = entity.state[30];
						entity.computeDirection(facing, game.player.stats[0],
								game.player.stats[1]);
						entity.setAction(facing[4], facing[4], 4);
						clearPath(entity);
						return;
					}
					
					/* Simple pick target to move within range. */
					if (entity.state[4] < 1 && (target == 0 || target == 7)) {
						if(entity.state[23] != 3) {
							entity.state[21] = (byte) (entity.state[31] + 1);
							entity.state[22] = (byte) (entity.state[32] - 1);
						}

						entity.state[27] = (byte) (game.random(entity.state[20] << 1)
								+ entity.state[2] - entity.state[20]);
						entity.state[28] = (byte) (game.random(entity.state[20] << 1)
								+ entity.state[3] - entity.state[20]);
						/* Move toward randomly selected target */
						if (entity.state[27] >= 0
								&& entity.state[27] < game.tileMap[0].length - 1
								&& entity.state[28] >= 0
								&& entity.state[28] < game.tileMap.length - 1) {
							moveSteer(entity, entity.state[27], entity.state[28]);
							return;
						}
						entity.state[4] = (byte) (game.random(5) + 5);
						entity.setAction(entity.state[9], entity.state[11], 0);
						return;
					}
					/* Turn around on touch */
					if (target == 0) {
						// The facing in state[11] goes up by one and may then drop by two, a net
						// turn of -1. -1 wraps to 3, and % 4 keeps larger values such as 4 at 0 to
						// 3 for setAction.
						if (game.random(10) <= 2 && entity.state[23] != 3) {
							entity.state[11]++;
							if (game.random(10) >= 5) {
								entity.state[11] -= 2;
								if (entity.state[11] == -1) {
									entity.state[11] = 3;
								}
							}
							entity.setAction(entity.state[11] % 4, entity.state[11] % 4, 7);
							return;
						}
						break;
					}
					if (target == 1 && (phase & 3) != 0) {
						entity.state[27] = -1;
						entity.state[28] = -1;
						entity.state[4] = (byte) (game.random(10) + 5);
						entity.setAction(entity.state[11], entity.state[11], 0);
						return;
					}
					break;
				
				/* Seek specified target */
				case 1:
					if (distance < entity.state[20] && entity.state[39] >= 2) {
						entity.state[29] = 3;
						clearPath(entity);
						return;
					}
					if (distance < entity.state[20] + 1 && entity.state[39] >= 2) {
						entity.state[29] = 2;
						entity.state[4] = entity.state[30];
						entity.computeDirection(facing, game.player.stats[0],
								game.player.stats[1]);
						entity.setAction(facing[4], facing[4], 4);
						clearPath(entity);
						return;
					}
					
					if (entity.state[4] < 1 && (target == 0 || target == 7)) {
						/* Pick random entry from entity topic key */
						if(entity.buffer != null) {
							// The buffer holds x,y pairs, so the random pair index is bounded by
							// half its length. Units sharing a non-zero group in state[36] take
							// the same index and head for the same waypoint.
							entity.state[37] = (byte) game.random(entity.buffer.length / 2);
							/* Synchronize monster groups. */
							if (entity.state[36] != 0) {
								for (int n = 0; n < game.units.size(); n++) {
									Unit u = (Unit) game.units.elementAt(n);
									if (u.state[36] == entity.state[36]) {
										u.state[37] = entity.state[37];
									}
								}
							}
							/* Set monster to move to a single waypoint */
							pathfindTo(entity,
									entity.buffer[entity.state[37] << 1],
									entity.buffer[(entity.state[37] << 1) + 1]);
							return;
						}
						break;
					}
					if (target == 0) {
						/* Turn around on touch */
						if (game.random(10) <= 2 && entity.state[23] != 3) {
							entity.state[11]++;
							if (game.random(10) >= 5) {
								entity.state[11] -= 2;
								if (entity.state[11] == -1) {
									entity.state[11] = 3;
								}
							}
							entity.setAction(entity.state[11] % 4, entity.state[11] % 4, 7);
							return;
						}
						break;
					}
					if (target == 1 && (phase & 3) != 0) {
						entity.path.removeAllElements();
						entity.state[4] = (byte) (game.random(10) + 5);
						entity.setAction(entity.state[9], entity.state[11], 0);
						return;
					}
					break;
				
				case 2:
					// The wind-up ends in mode 3 once the player comes closer or once state[4]
					// counts below 0 at range. A player beyond range + 1 resets the unit.
					entity.state[21] = entity.state[31];
					entity.state[22] = entity.state[32];
					if (distance < entity.state[20]) {
						entity.state[29] = 3;
						clearPath(entity);
						return;
					}
					if (distance < entity.state[20] + 1) {
						entity.state[4]--;
						if (entity.state[4] < 0) {
							entity.state[29] = 3;
							clearPath(entity);
							return;
						}
						break;
					}
					resetMonster(entity);
					return;

				case 3:
					// One queued step runs on every call in this mode, before any new choice. A
					// phase with bits 0-1 set clears state[40] and lets movement be chosen again.
					processPath(entity);

					if (distance < entity.state[20] + 1) {
						if ((phase & 3) != 0) {
							entity.state[40] = 0;
						}
						if (entity.pending != null && entity.pending.size() == 0) {
							/* Auto decide spell strategy */
							short[] playerRange = {
									(short) (game.player.stats[0] + game.player.bounds[0]),
									(short) (game.player.stats[1] + game.player.bounds[1]),
									(short) (game.player.stats[0] + game.player.bounds[2]),
									(short) (game.player.stats[1] + game.player.bounds[3]) };
							short[] spellRange = new short[4];
							int bestScore = 0;
							int chosen = -1;
							int pick = game.random(10);
							// A state[40] of 1 means a move is in progress, so no attack is chosen
							// and the unit keeps moving.
							if (entity.state[40] != 1) {
								// Among usable spells the one with the highest score wins: a base
								// per kind plus the length of its entry; pick must not exceed the
								// spell's chance in extras[spell][0].
								if (entity.state[38] <= 0) {
									for (int spell = 0; spell < entity.extras.length; spell++) {
										int score;
										switch (entity.extras[spell][1]) {
										case 3:
											if (distance <= 2 && (entity.loadSprite(12, 0, 1) >> 1 & 1) == 1) {
												spellRange[0] = (short) (entity.attackRange[0] + entity.stats[0]);
												spellRange[1] = (short) (entity.attackRange[1] + entity.stats[1]);
												spellRange[2] = (short) (entity.attackRange[2] + entity.stats[0]);
												spellRange[3] = (short) (entity.attackRange[3] + entity.stats[1]);
												if (ScreenUtil.intersects(playerRange, spellRange)
														&& pick <= entity.extras[spell][0]
														&& (score = 1 + entity.extras[spell].length) > bestScore) {
													chosen = spell;
													bestScore = score;
												}
											}
											break;
										case 4:
											if (distance <= 2 && (entity.loadSprite(16, 0, 1) >> 1 & 1) == 1) {
												spellRange[0] = (short) (entity.attackRange[0] + entity.stats[0]);
												spellRange[1] = (short) (entity.attackRange[1] + entity.stats[1]);
												spellRange[2] = (short) (entity.attackRange[2] + entity.stats[0]);
												spellRange[3] = (short) (entity.attackRange[3] + entity.stats[1]);
												if (ScreenUtil.intersects(playerRange, spellRange)
														&& pick <= entity.extras[spell][0]
														&& (score = 2 + entity.extras[spell].length) > bestScore) {
													chosen = spell;
													bestScore = score;
												}
											}
											break;
										case 5:
										case 7:
											/* Buff healing cycle state */
											if (entity.entries[1][4] < entity.entries[1][2]) {
												entity.entries[1][4]++;
											}
											if (entity.entries[6][4] < entity.entries[6][2]) {
												entity.entries[6][4]++;
											}
											if ((entity.extras[spell][1] == 5
													&& entity.entries[1][4] >= entity.entries[1][2]
													|| entity.extras[spell][1] == 7
													&& entity.entries[0][4] >= entity.entries[0][2])
													&& (Math.abs(entity.stats[0] - game.player.stats[0]) <= 20
													|| Math.abs(entity.stats[1] - game.player.stats[1]) <= 20)
													&& pick <= entity.extras[spell][0]
													&& (score = 3 + entity.extras[spell].length) > bestScore) {
												chosen = spell;
												bestScore = score;
											}
											break;
										case 6:
											if (entity.entries[3][4] >= entity.entries[3][2]) {
												short x = entity.stats[0];
												int y = entity.stats[1] - entity.spriteHeight / 2;
												// The test box is the sprite, centred half a height
												// above stats[1], grown by 15 pixels on every side.
												spellRange = new short[] {
														(short) (x + (-(entity.spriteWidth / 2) - 15)),
														(short) (y + (-entity.spriteHeight / 2 - 15)),
														(short) (x + (entity.spriteWidth / 2 + 15)),
														(short) (y + (entity.spriteHeight / 2 + 15)) };
												if (distance <= 2 && ScreenUtil.intersects(playerRange, spellRange)
														&& pick <= entity.extras[spell][0]
														&& (score = 4 + entity.extras[spell].length) > bestScore) {
													chosen = spell;
													bestScore = score;
												}
											}
											break;
										case 8:
											if (entity.entries[12][4] < entity.entries[12][2]) {
												entity.entries[12][4]++;
											}
											if (entity.entries[12][4] >= entity.entries[12][2]
													&& (Math.abs(entity.stats[0] - game.player.stats[0]) <= 30
													|| Math.abs(entity.stats[1] - game.player.stats[1]) <= 30)
													&& distance > 2 && distance < 6
													&& pick <= entity.extras[spell][0]
													&& (score = 3 + entity.extras[spell].length) > bestScore) {
												chosen = spell;
												bestScore = score;
											}
											break;
										case 9:
											if (entity.entries[14][4] >= entity.entries[14][2]
													&& (Math.abs(entity.stats[0] - game.player.stats[0]) <= 50
													|| Math.abs(entity.stats[1] - game.player.stats[1]) <= 50)
													&& distance > 0 && distance < 7
													&& pick <= entity.extras[spell][0]
													&& (score = 4 + entity.extras[spell].length) > bestScore) {
												chosen = spell;
												bestScore = score;
											}
											break;
										default:
											break;
										}
									}
								}
								// monCode is the cutoff for committing: the chosen spell is queued
								// only when random(10) is at most monCode. Target 8 also clears
								// state[40].
								int monCode;
								switch (target) {
								case 8:
									monCode = 9;
									entity.state[40] = 0;
									if (entity.state[25] == 2) {
										if (entity.state[26] == 1) {
											monCode = 5;
										} else if (distance <= 2) {
											monCode = distance;
										} else {
											monCode = 7;
										}
									}
									break;

								default:
									monCode = 9;
									if (entity.state[25] == 2) {
										if (entity.state[26] == 1) {
											monCode = 9;
										} else if (distance <= 1) {
											monCode = 3;
										} else {
											monCode = 8;
										}
									}
									break;
								}
								if (chosen >= 0) {
									if (game.random(10) <= monCode) {
										/* Queue the chosen attack's steps */
										for (int step = 0; step < entity.extras[chosen].length / 2; step++) {
											byte[] element = new byte[2];
											element[0] = entity.extras[chosen][(step << 1) + 1];
											element[1] = entity.extras[chosen][(step << 1) + 1 + 1];
											entity.pending.addElement(element);
										}
										// The first queued step runs at once rather than waiting
										// for the next call.
										processPath(entity);
										return;
									}
									pickMoveDirection(entity, distance, 1);
									return;
								}
							}
							pickMoveDirection(entity, distance, 0);
							return;
						}
						break;
					}
					// The player is out of range + 1, so the unit drops its queue and goes back to
					// wandering or waypoints.
					resetMonster(entity);
					break;

				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * Drops the unit's path and target tile.
	 */
	private static void clearPath(Unit entity) {
		entity.path.removeAllElements();
		entity.state[27] = -1;
		entity.state[28] = -1;
	}

	/**
	 * Sets a target tile in state[27] and state[28] and marks the unit moving through state[10]. A
	 * state[23] of 4 never moves. state[40] set to 1 blocks new choices until the attack mode
	 * clears it.
	 */
	private void pickMoveDirection(Unit principal, int distance,
			int phase) {
		byte[] facing = new byte[5];
		if (principal.state[23] == 4) {
			return;
		}
		if (principal.state[25] == 2) {
			if (principal.state[26] == 2) {
				if (principal.state[40] == 0) {
					/* Step away from the player */
					if (distance <= 2 && game.random(10) <= 8) {
						principal.state[40] = 1;
						byte[] fac = new byte[5];
						principal.computeDirection(fac, game.player.stats[0],
								game.player.stats[1]);
						// The reverse facing is fac[0] % 4 plus 2, wrapped. Example: 3 gives 1,
						// and 1 gives 3.
						byte dir = fac[0] % 4 + 2 > 3 ? (byte) (fac[0] % 4 - 2)
								: (byte) (fac[0] % 4 + 2);
						principal.state[27] = (byte) (principal.state[0] + Game2.directionOffsets[dir][0] * (game.random(2) + 1));
						principal.state[28] = (byte) (principal.state[1] + Game2.directionOffsets[dir][1] * (game.random(2) + 1));
						// The step-away tile is clamped into the map, since it may land outside.
						if (principal.state[27] < 0) {
							principal.state[27] = 0;
						} else if (principal.state[27] > game.tileMap[0].length - 1) {
							principal.state[27] = (byte) (game.tileMap[0].length - 1);
						}
						if (principal.state[28] < 0) {
							principal.state[28] = 0;
						} else if (principal.state[28] > game.tileMap.length - 1) {
							principal.state[28] = (byte) (game.tileMap.length - 1);
						}
						if (principal.state[10] != 1) {
							principal.setAction(dir, dir, 1);
						}
					} else if (phase == 0 && game.random(10) < 3) {
						principal.state[40] = 1;
						randomStep(principal, 2, true);
					} else if (distance >= 2 && game.random(10) < 7) {
						principal.state[27] = game.player.state[0];
						principal.state[28] = game.player.state[1];
						if (principal.state[10] != 1) {
							principal.computeDirection(facing, game.player.stats[0],
									game.player.stats[1]);
							principal.setAction(facing[0], facing[4], 1);
						    principal.state[7] = (byte) (facing[4] + 4);
						}
					}
				}
			} else 
			/* Pursue */if (principal.path.size() == 0
					&& principal.state[40] == 0) {
				/* Sidestep, then move */
				if (phase == 0 && game.random(10) < 2) {
					principal.state[40] = 1;
					randomStep(principal, 1, true);
				} else if (game.random(10) < 7) {
					principal.state[27] = game.player.state[0];
					principal.state[28] = game.player.state[1];
					if (principal.state[10] != 1) {
						principal.computeDirection(facing, game.player.stats[0],
								game.player.stats[1]);
						principal.setAction(facing[0], facing[4], 1);
					    principal.state[7] = (byte) (facing[4] + 4);
					}
				}
			}
		} else {
			// A unit with state[25] 3 switches to 2 once state[3] falls below a third of state[5],
			// using integer division. Example: with state[5] 30 the switch happens below 10.
			if (principal.state[25] == 3
					&& principal.state[3] < principal.state[5] / 3) {
				principal.state[25] = 2;
			}
			principal.state[27] = game.player.state[0];
			principal.state[28] = game.player.state[1];
			if (principal.state[10] != 1) {
				principal.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				principal.setAction(facing[0], facing[4], 1);
			    principal.state[7] = (byte) (facing[4] + 4);
			}
		}
		// state[10] becomes 1 on every path past the state[23] check, even when no new target was
		// set.
		if (principal.state[10] != 1) {
			principal.state[10] = 1;
		}
	}

	/* Picks a target tile near the player, on the side away from this unit */
	private void randomStep(Unit principal, int intensity, boolean continuous) {
		// Both axes first get a small random offset and then shift by a further random amount in
		// the same direction.
		byte baseX = (byte) (game.random(3) - 1);
		byte baseY = (byte) (game.random(3) - 1);
		byte dx;
		byte dy;
		if (game.random(2) == 1) {
			dx = (byte) (baseX + (game.random(2) + 1));
			dy = (byte) (baseY + (game.random(2) + 1));
		} else {
			dx = (byte) (baseX - (game.random(2) + 1));
			dy = (byte) (baseY - (game.random(2) + 1));
		}
		byte[] facing = new byte[5];
		principal.computeDirection(facing, game.player.stats[0],
				game.player.stats[1]);
		// Whichever facing toward the player the unit has, one axis is forced to the sign that
		// facing selects, with a size of at least intensity. The target is then relative to the
		// player's tile and clamped into the map.
		if (facing[0] == 0) {
			if (dy >= 0) {
				dy = (byte) -(game.random(2) + intensity);
			}
		} else if (facing[0] == 1) {
			if (dx >= 0) {
				dx = (byte) -(game.random(2) + intensity);
			}
		} else if (facing[0] == 2) {
			if (dy <= 0) {
				dy = (byte) (game.random(2) + intensity);
			}
		} else if (dx <= 0) {
			dx = (byte) (game.random(2) + intensity);
		}
		byte matchX = (byte) (dx + game.player.state[0]);
		byte matchY = (byte) (dy + game.player.state[1]);
		if (matchX < 0) {
			matchX = 0;
		} else if (matchX > game.tileMap[0].length - 1) {
			matchX = (byte) (game.tileMap[0].length - 1);
		}
		if (matchY < 0) {
			matchY = 0;
		} else if (matchY > game.tileMap.length - 1) {
			matchY = (byte) (game.tileMap.length - 1);
		}
		principal.state[27] = matchX;
		principal.state[28] = matchY;
		if (principal.state[10] != 1) {
			principal.state[10] = 1;
		}
	}

	/* Runs the first queued attack step of the unit */
	private void processPath(Unit entity) {
		// Step kinds 5 to 9 use entries 1, 3, 0, 12 and 14, and record that slot in state[44]. A
		// successful skill zeroes the slot's counter, which updateMonster then ticks back toward
		// its cap. The delay in state[38] is set only when the skill succeeds.
		if (entity.pending != null && entity.pending.size() > 0) {
			byte[] facing = new byte[5];
			byte[] set = (byte[]) entity.pending.firstElement();
			switch (set[0]) {
			case 0:
				entity.setAction(entity.state[9], entity.state[11], 0);
				entity.state[38] = set[1];
				break;
			case 3:
			case 4:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				entity.state[12] = 0;
				if (set[0] == 4) {
					entity.state[12] = 1;
				}
				entity.setAction(facing[4], facing[4], 3);
				entity.state[38] = set[1];
				break;
			case 5:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				if (game.actorController.useSkill(entity, entity.entries[1], facing[0])) {
					entity.entries[1][4] = 0;
					entity.state[44] = 1;
					entity.state[38] = set[1];
				}
				break;
			case 6:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				if (game.actorController.useSkill(entity, entity.entries[3], facing[4])) {
					entity.entries[3][4] = 0;
					entity.state[44] = 3;
					entity.state[38] = set[1];
				}
				break;
			case 7:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				if (game.actorController.useSkill(entity, entity.entries[0], facing[0])) {
					entity.entries[0][4] = 0;
					entity.state[44] = 0;
					entity.state[38] = set[1];
				}
				break;
			case 8:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				if (game.actorController.useSkill(entity, entity.entries[12], facing[0])) {
					entity.entries[12][4] = 0;
					entity.state[44] = 12;
					entity.state[38] = set[1];
				}
				break;
			case 9:
				entity.computeDirection(facing, game.player.stats[0],
						game.player.stats[1]);
				if (game.actorController.useSkill(entity, entity.entries[14], facing[0])) {
					entity.entries[14][4] = 0;
					entity.state[44] = 14;
					entity.state[38] = set[1];
				}
				break;
			default:
				break;
			}
			// The step is removed whether or not its skill succeeded, and unknown kinds are
			// dropped too.
			entity.pending.removeElementAt(0);
		}
	}

	/**
	 * pending and path must be non-null, since both are emptied without a check. state[39] is
	 * refilled from state[24]. Units with a waypoint buffer return to mode 1 and the others to
	 * mode 0.
	 */
	private static void resetMonster(Unit principal) {
		principal.state[38] = 0; // Reset delay alarm
		principal.pending.removeAllElements();
		principal.path.removeAllElements();
		principal.state[27] = -1;
		principal.state[28] = -1;
		principal.state[39] = principal.state[24];
		principal.state[40] = 0;
		if (principal.buffer != null) {
			principal.state[29] = 1;
			principal.state[21] = principal.state[31];
			principal.state[22] = principal.state[32];
		} else {
			principal.state[29] = 0;
			if (principal.state[23] != 3) {
				principal.state[21] = (byte) (principal.state[31] + 1);
				principal.state[22] = (byte) (principal.state[32] - 1);
			}
		}
		principal.setAction(principal.state[11], principal.state[11], 0);
	}

	/* Resets a unit that has not moved for 10 checks */
	final void checkStuck(Unit principal) {
		// The counter counts calls spent on the same tile since the last move. The tenth such call
		// resets the unit, and the counter restarts from 0.
		if (principal.state[34] == principal.state[0]
				&& principal.state[35] == principal.state[1]) {
			principal.state[33]++;
		} else {
			principal.state[33] = 0;
		}
		if (principal.state[33] >= 10) {
			resetMonster(principal);
			principal.state[40] = 0;
			principal.state[33] = 0;
		}
		principal.state[34] = principal.state[0];
		principal.state[35] = principal.state[1];
	}

	/**
	 * The two bytes are tile coordinates, converted to pixels so that computeDirection can turn
	 * the unit toward them. No target tile is stored.
	 */
	private void moveSteer(Unit entity, byte deltaX, byte deltaY) {
		if (entity.state[23] == 4) {
			return;
		}
		/* Turn to steer */
		byte[] facing = new byte[5];
		short[] steerPt = new short[2];
		game.tileToPixel(deltaX, deltaY, steerPt);
		entity.computeDirection(facing, steerPt[0], steerPt[1]);
		entity.setAction(facing[0], facing[4], 1);
		entity.state[7] = (byte) (facing[4] + 4);
	}

	/**
	 * The finder is shared. The player is routed around every unit with frames, and any other unit
	 * around the player's tile; the same tiles are cleared afterwards. Nothing happens when no
	 * finder exists.
	 */
	final void pathfindTo(Unit principal, byte deltaX, byte deltaY) {
		if (game.pathFinder != null) {
			if (principal == game.player) {
				for (int i = 0; i < game.units.size(); i++) {
					Unit u = (Unit) game.units.elementAt(i);
					if (u.frames != null) {
						game.pathFinder.setBlocked(u.state[0], u.state[1]);
					}
				}
			} else {
				game.pathFinder.setBlocked(game.player.state[0],
						game.player.state[1]);
			}
			game.pathFinder.findPath(principal.state[0], principal.state[1],
					deltaX, deltaY, Game2.directionOffsets);
			// The path is copied into a new Vector because the finder's own lists are emptied and
			// trimmed just below.
			principal.path = new Vector();
			for (int i = 0; i < game.pathFinder.path.size(); i++) {
				principal.path.addElement(game.pathFinder.path.elementAt(i));
			}
			PathFinder finder = game.pathFinder;
			finder.openList.removeAllElements();
			finder.openList.trimToSize();
			finder.closedList.removeAllElements();
			finder.closedList.trimToSize();
			finder.path.removeAllElements();
			finder.path.trimToSize();
			if (principal == game.player) {
				for (int i = 0; i < game.units.size(); i++) {
					Unit u = (Unit) game.units.elementAt(i);
					if (u.frames != null) {
						game.pathFinder.clearBlocked(u.state[0], u.state[1]);
					}
				}
			} else {
				game.pathFinder.clearBlocked(game.player.state[0],
						game.player.state[1]);
			}
			/* Destination is valid */
			if (principal.path.size() != 0) {
				moveSteer(principal, ((byte[]) principal.path.firstElement())[0],
						((byte[]) principal.path.firstElement())[1]);
				return;
			}
			principal.setAction(principal.state[9], principal.state[11], 0);
		}
	}
}

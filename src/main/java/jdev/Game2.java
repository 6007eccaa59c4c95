/*
 * Game2 keeps the whole world: the tile map, the spawned units, the hero, the drops and
 * projectiles, the registers and per-map conditions. The constructor wires the helpers, loads the
 * quests and settings and binds the shared flags. run() plays the intro, waits in the start menu,
 * then calls frame() forever. Each frame reads one key and either drives the top card panel (mode
 * 6 and up) or moves the hero, units, projectiles and drops. It then re-centres the view, rebuilds
 * the depth-sorted draw list, repaints and sleeps 50 ms. paint() is called through
 * ScreenUtil.paint and only reads what frame() left in tileMap, viewRect and visibleUnits.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The game's model and controller: the world (map, units, drops, projectiles), its registers and
 * the frame loop that runs on the game thread while ScreenUtil paints and takes keys.
 */
public final class Game2 {
	/**
	 * One {dx, dy} pair per direction: 0 is +y, 1 is +x, 2 is -y and 3 is -x. nextPosition,
	 * Projectile and PathFinder index it with a direction 0-3.
	 */
	static final byte[][] directionOffsets = { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	/** The hero's sprite in the sprite data. */
	static final int HERO = 0;
	ScreenUtil screenUtil;
	BattleScreen player;
	ActorController actorController;
	ScriptRunner scriptRunner;
	String[] texts;
	byte[][] quests;
	byte activeRow = -1;
	/**
	 * Only element 0 of panels is ticked and drawn. visibleUnits is emptied and refilled by
	 * placeUnit every frame.
	 */
	Vector panels = new Vector(), units = new Vector(), visibleUnits = new Vector();
	byte dirtyFlags;
	/**
	 * Incremented once per frame(). It paces the notice countdown (every 4th frame) and the tile
	 * object animation (one step per 4 frames).
	 */
	int[] frameCounter = new int[1];
	byte[] promptFlags = new byte[5];
	/** Tenths: slow duration, critical factor, stun duration. */
	byte[] baseValues = { 40, 15, 30 };
	int[][] tileMap;
	int[] tileShifts, tileMasks, tileFlags;
	short[][] spriteIds;
	int[][] scripts;
	String[][] scriptVars;
	/**
	 * One 32-byte condition array per map number, up to map 31. An entry stays null until the map
	 * is first entered or setScene touches it.
	 */
	byte[][] tileData = new byte[32][];
	short cursorX, cursorY;
	boolean barShown, busy;
	PathFinder pathFinder;
	/**
	 * tileSize[0] is the tile edge in pixels that every tile and pixel conversion here divides or
	 * multiplies by.
	 */
	short[] tileSize = new short[12];
	/**
	 * [2],[3] are the first visible column and row, [4],[5] the end column and row (exclusive),
	 * and [6],[7] the screen offset of the map's pixel origin.
	 */
	short[] viewRect = new short[8];
	short[] avatarImage;
	int classIndex;
	byte shopType, resumeX, resumeY, noticeState, difficulty;
	long startTime;
	int[] statArray = new int[8];
	byte[] extras = new byte[0];
	boolean pendingFinish, paused, scripted, scriptActive, npcScriptActive, hasMoves, blocked, effectFlag;
	Overlay camera, hud, targetMarker, autoWalk;
	private final java.util.Random rng = new java.util.Random();
	/** The billing service number the payment prompts send to (settings.txt). */
	private String service;

	public Game2(ScreenUtil screenUtil) {
		this.screenUtil = screenUtil;
		screenUtil.setGame(this);
		texts = ScreenUtil.readLines("/texts.txt");
		// The service is the second space-separated field of the first data line of settings.txt.
		service = ScreenUtil.split(ScreenUtil.readLines("/settings.txt")[0], ' ')[1];
		tileSize[0] = tileSize[10] = tileSize[11] = 16;
		camera = new Overlay(this);
		hud = new Overlay(this);
		targetMarker = new Overlay(this);
		autoWalk = new Overlay(this);
		scriptRunner = new ScriptRunner(this);
		// The controller must exist before reset(), which clears its drops and projectiles, so its
		// projectile vector is created right here.
		actorController = new ActorController(this);
		actorController.projectiles = new Vector();
		// the cards draw the hero inside the avatar box, parts 14 and 15 of the first card
		short[] a = screenUtil.getFramePoint(null, screenUtil.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 0, 14);
		short[] b = screenUtil.getFramePoint(null, screenUtil.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 0, 15);
		avatarImage = new short[] { a[0], a[1], b[0], b[1] };
		reset();
		player = new BattleScreen(this);
		// The settings load may replace sharedData, which is why bindShared runs after it.
		SaveMenu settings = new SaveMenu(this);
		settings.resetLabels();
		settings.load();
		bindShared();
	}

	/** After a saved game is loaded the shared data is new. */
	final void restored() {
		bindShared();
	}

	/**
	 * The unlock flags and purchase counts are kept in the shared record's data, so that a save
	 * keeps them; after a load they point at the data read.
	 */
	final void bindShared() {
		// Padding to 8 bytes keeps the flag views indexable up to 7; the bytes already there are
		// copied over.
		if (screenUtil.sharedData.length < 8) {
			byte[] d = new byte[8];
			System.arraycopy(screenUtil.sharedData, 0, d, 0, screenUtil.sharedData.length);
			screenUtil.sharedData = d;
		}
		// All three names alias one array, so a write through any of them is seen through the
		// others and saved with the shared record.
		screenUtil.flags = screenUtil.introFlags = screenUtil.itemCounts = screenUtil.sharedData;
	}

	// ---------------------------------------------------------------- start

	/** The game thread: the intro, the start menu, then one frame after another. */
	final void run() {
		// While fireEffect is set, ScreenUtil.paint draws it instead of the world; clearing it
		// afterwards hands the screen back.
		FireEffect intro = new FireEffect(screenUtil);
		screenUtil.fireEffect = intro;
		intro.setup(ScreenUtil.screenWidth, (short) 36);
		screenUtil.fireEffect = null;
		startMenu();
		while (true) {
			frame();
		}
	}

	/** Mode 100: New game or Load game, until one of them starts the game. */
	final void startMenu() {
		// ScreenUtil.paint skips the world in mode 100, so only the menu shows.
		ScreenUtil.screenMode = 100;
		while (true) {
			screenUtil.showMenu(ScreenUtil.split(screenUtil.texts[0], '\n'), 0, -1, -1, false);
			// Row 0 starts a new game. Any other row opens the load screen, and the menu returns
			// unless that load reports 1.
			if (screenUtil.choice == 0) {
				newGame();
				break;
			}
			screenUtil.saveMenu = new SaveMenu(this);
			byte result = screenUtil.saveMenu.runMenu(false);
			screenUtil.saveMenu = null;
			if (result == 1) {
				restored();
				break;
			}
		}
		// Mode 0 lets paint draw the world again and routes keys to the hero in frame().
		ScreenUtil.screenMode = 0;
		screenUtil.refresh();
	}

	final void newGame() {
		reset();
		player = new BattleScreen(this);
		player.setup(9, 8, screenUtil.spriteFrames[HERO], screenUtil.spriteFlags[HERO], 0, HERO);
		player.reset();
		// gridSlots[0][0] holds the weapon's item id + 1 (0 for none). So the call passes id + 9,
		// or 8 with no weapon, which updateSprite reads as no weapon.
		screenUtil.updateSprite(9, player.gridSlots[0][0] - 1 + 9);
		// Enters map 0 at column 9, row 8, facing direction 0. The entry fade and triggers follow
		// on the next frame.
		setMap(0, 9, 8, 0, false);
	}

	/** Clears the world; the quests start over from the data. */
	final void reset() {
		units.removeAllElements();
		visibleUnits.removeAllElements();
		panels.removeAllElements();
		actorController.drops.removeAllElements();
		actorController.projectiles.removeAllElements();
		// Each quest row needs at least five numbers. [0] is the status (1 active, 2 completed by
		// refreshTask), [3] the target and [4] the progress.
		String[] rows = ScreenUtil.readLines("/quests.txt");
		quests = new byte[rows.length][5];
		for (int i = 0; i < rows.length; i++) {
			int[] v = ScreenUtil.parseInts(rows[i], ' ');
			for (int k = 0; k < 5; k++) {
				quests[i][k] = (byte) v[k];
			}
		}
		statArray = new int[8];
		tileData = new byte[32][];
		promptFlags = new byte[5];
		activeRow = -1;
		paused = false;
	}

	// ---------------------------------------------------------------- the frame

	final void frame() {
		frameCounter[0]++;
		// noticeState starts at 9 and drops by one every 4th frame, so it lasts 36 frames. paint
		// shows the notice icon only on odd values, making it blink.
		if (noticeState > 0 && frameCounter[0] % 4 == 0) {
			// a quest was completed: its notice counts down
			noticeState--;
		}
		// setMap sets busy only for a fresh entry, so a restored map gets no fade and no entry
		// trigger.
		if (busy) {
			// a map was just entered: it fades in, then its units and its own script get their entry trigger
			busy = false;
			// The view is centred on the hero first so the fade and the entry trigger see the new
			// map's viewport.
			moveCursor(player.stats[0], player.stats[1], false, false);
			screenUtil.fade = new FireEffect(screenUtil);
			screenUtil.fade.fadeOut(0, (byte) 0);
			screenUtil.fade = null;
			updateUnits(1, 0);
			scriptRunner.runTrigger(1, true);
		}
		int mode = setState(0, 0, false);
		int key = screenUtil.pollKey();
		// A mode change empties panels through setState, so the card for the new mode is built on
		// the next frame.
		if (mode >= 6) {
			if (panels.size() == 0) {
				openPanel(mode);
			}
			// a card acts once per press
			screenUtil.clearKeys();
			((CardPanel) panels.elementAt(0)).onTick(key);
		} else {
			// Key code -6 opens the stats card (mode 6). The current mode is kept in previousState
			// so the card can return to it.
			if (key == -6) {
				screenUtil.clearKeys();
				screenUtil.previousState = mode;
				setState(0, 6, true);
			} else {
				player.update(-1, key);
			}
			updateUnits(-1, 0);
			refresh();
			// With camera.following the view centres on the centre of the camera's target tile,
			// otherwise on the hero's pixel position.
			if (camera.following) {
				short[] p = new short[2];
				tileToPixel(camera.targetX, camera.targetY, p);
				cursorX = p[0];
				cursorY = p[1];
			} else {
				cursorX = player.stats[0];
				cursorY = player.stats[1];
			}
		}
		moveCursor(cursorX, cursorY, false, false);
		visibleUnits.removeAllElements();
		placeUnit(player);
		// The hero is placed first, so on an equal sortKey he is drawn before any unit.
		for (int i = 0; i < units.size(); i++) {
			placeUnit((Unit) units.elementAt(i));
		}
		dirtyFlags |= 1;
		screenUtil.refresh();
		// This fixed sleep caps the loop at about 20 frames per second, plus the time each frame's
		// work takes.
		ScreenUtil.sleep(50);
	}

	private void openPanel(int mode) {
		CardPanel panel;
		switch (mode) {
		case 6:
			panel = new StatsPanel(this);
			break;
		case 7:
			panel = new InventoryScreen(this);
			break;
		case 8:
			panel = new DeckScreen(this);
			break;
		case 9:
			panel = new ItemListPanel(this);
			break;
		case 10:
			panel = new OptionPanel(this);
			break;
		default:
			// Every mode other than 6-10 opens the shop. Its type and class come from resumeX and
			// resumeY.
			shopType = resumeX;
			classIndex = resumeY;
			panel = new ShopScreen(this);
		}
		player.updateCooldowns(true);
		panels.addElement(panel);
	}

	/** Updates the projectiles and drops the finished ones; the hero picks up the drops he touches. */
	final void refresh() {
		Vector projectiles = actorController.projectiles;
		// Walking backwards lets removeElementAt(i) drop an entry without skipping the next one.
		for (int i = projectiles.size() - 1; i >= 0; i--) {
			Projectile p = (Projectile) projectiles.elementAt(i);
			p.update();
			if (p.attributes[3] < 0) {
				projectiles.removeElementAt(i);
			}
		}
		Vector drops = actorController.drops;
		for (int i = drops.size() - 1; i >= 0; i--) {
			short[] d = (short[]) drops.elementAt(i);
			// A drop is {item, x, y, kind}. It is picked up when it lies less than one tile from
			// the hero on both axes and addItem accepts it; otherwise it stays.
			if (Math.abs(d[1] - player.stats[0]) < tileSize[0] && Math.abs(d[2] - player.stats[1]) < tileSize[0]
					&& player.addItem(d[0], d[3], 1)) {
				drops.removeElementAt(i);
			}
		}
		// position moves in steps of 4 between 0 and 40, so the letterbox takes 10 frames to open
		// or close. paint draws bars of position/2 pixels, up to 20.
		if (autoWalk.enabled && autoWalk.position < 40) {
			autoWalk.position += 4;
		} else if (!autoWalk.enabled && autoWalk.position > 0) {
			autoWalk.position -= 4;
		}
	}

	final void updateUnits(int phase, int loop) {
		for (int i = 0; i < units.size(); i++) {
			((Unit) units.elementAt(i)).update(phase, loop);
		}
	}

	// ---------------------------------------------------------------- registers

	/** Register 0 is the game mode (a change closes the panel), 1 a condition, 2 the map, 4/5 story values. */
	final int setState(int idx, int val, boolean write) {
		if (write) {
			// Writing the value register 0 already holds keeps the open card; any other value
			// closes it.
			if (idx == 0 && statArray[0] != val) {
				panels.removeAllElements();
			}
			statArray[idx] = val;
		}
		return statArray[idx];
	}

	/** A script condition of a map; map -1 is the current one. */
	final int setScene(int map, int idx, int val, boolean write) {
		if (map < 0) {
			map = statArray[2];
		}
		// A map's condition array is created on first use. idx must be below 32, and values are
		// stored as bytes, so 200 reads back as -56.
		if (tileData[map] == null) {
			tileData[map] = new byte[32];
		}
		if (write) {
			tileData[map][idx] = (byte) val;
		}
		return tileData[map][idx];
	}

	final void refreshTask(int i) {
		// A quest moves from 1 to 2 once its progress reaches its target, e.g. progress 5 of
		// target 5. The notice restarts only when none is running.
		if (quests[i][0] == 1 && quests[i][4] >= quests[i][3]) {
			quests[i][0] = 2;
			if (noticeState == 0) {
				noticeState = 9;
			}
		}
	}

	final byte countItem(int id, boolean equipment, boolean inclEquipped) {
		if (!equipment) {
			// Plain items are counted in itemRecords[id][2]. Equipment is counted as inventory
			// entries whose first byte is id, plus, with inclEquipped, grid slots holding id + 1.
			return player.itemRecords[id][2];
		}
		int n = 0;
		for (int i = 0; i < player.inventoryEntries.size(); i++) {
			if (((byte[]) player.inventoryEntries.elementAt(i))[0] == id) {
				n++;
			}
		}
		for (int k = 0; inclEquipped && k < player.gridSlots.length; k++) {
			if (player.gridSlots[k][0] - 1 == id) {
				n++;
			}
		}
		return (byte) n;
	}

	final byte getSetId(int idPlus1) {
		// idPlus1 follows the id + 1 convention. 0 or less means no item, otherwise column 6 of
		// item row idPlus1 - 1 is read.
		return idPlus1 <= 0 ? 0 : (byte) ScreenUtil.readTable(screenUtil.itemData, idPlus1 - 1, 6, 0, null, false);
	}

	/** The payment prompt: offer id is shown on MessageCanvas, which answers whether it was paid. */
	final boolean requestUnlock(int id, String code, int count, int item) {
		return MessageCanvas.getInstance(screenUtil, this).request(id, service, code, screenUtil.getString(2, id), count, item);
	}

	final int random(int n) {
		// The unsigned shift drops the sign bit, so the result always lies in 0..n-1.
		return n <= 0 ? 0 : (rng.nextInt() >>> 1) % n;
	}

	// ---------------------------------------------------------------- the map

	/** Loads map resource /map{n}.txt; false when there is none. */
	final boolean setMap(int map, int col, int row, int dir, boolean restoring) {
		String[] lines = ScreenUtil.readLines("/map" + map + ".txt");
		if (lines == null) {
			return false;
		}
		Vector rows = new Vector(), spawns = new Vector(), scenes = new Vector();
		int[] legend = new int[128];
		scripts = new int[32][];
		scriptVars = new String[32][];
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			int sp = line.indexOf(' ');
			// The key is the text before the first space, and rest is the trimmed remainder.
			String key = sp < 0 ? line : line.substring(0, sp), rest = sp < 0 ? "" : line.substring(sp + 1).trim();
			if (key.equals("shifts")) {
				tileShifts = ScreenUtil.parseInts(rest, ' ');
			} else if (key.equals("masks")) {
				tileMasks = ScreenUtil.parseInts(rest, ' ');
			} else if (key.equals("flags")) {
				tileFlags = ScreenUtil.parseInts(rest, ' ');
			} else if (key.equals("sprites")) {
				int[] v = ScreenUtil.parseInts(rest, ' ');
				spriteIds = new short[2][];
				// The first number counts the object sprites and the remaining numbers are the
				// other list. E.g. "sprites 2 5 6 7" gives {5, 6} and {7}.
				spriteIds[0] = new short[v[0]];
				spriteIds[1] = new short[v.length - 1 - v[0]];
				for (int k = 1; k < v.length; k++) {
					if (k <= v[0]) {
						spriteIds[0][k - 1] = (short) v[k];
					} else {
						spriteIds[1][k - 1 - v[0]] = (short) v[k];
					}
				}
			} else if (key.equals("legend")) {
				// A legend line maps one character to a cell value. Characters in tile rows
				// without a legend entry become cell 0.
				legend[rest.charAt(0)] = Integer.parseInt(rest.substring(1).trim());
			} else if (key.equals("tiles")) {
				rows.addElement(rest);
			} else if (key.equals("unit")) {
				spawns.addElement(ScreenUtil.parseInts(rest, ' '));
			} else if (key.equals("scene")) {
				scenes.addElement(ScreenUtil.parseInts(rest, ' '));
			} else if (key.equals("script")) {
				int[] v = ScreenUtil.parseInts(rest.substring(0, rest.indexOf(' ')), ' ');
				String hex = rest.substring(rest.indexOf(' ') + 1).trim();
				// The slot number is the token before the first space. Each line appends the first
				// hex word after it, e.g. "script 3 1A2B" adds 0x1A2B to scripts[3].
				int cmd = (int) Long.parseLong(ScreenUtil.split(hex, ' ')[0], 16);
				scripts[v[0]] = append(scripts[v[0]], cmd);
			} else if (key.equals("text")) {
				int id = Integer.parseInt(rest.substring(0, rest.indexOf(' ')));
				String[] old = scriptVars[id] == null ? new String[0] : scriptVars[id];
				String[] s = new String[old.length + 1];
				System.arraycopy(old, 0, s, 0, old.length);
				s[old.length] = rest.substring(rest.indexOf(' ') + 1);
				scriptVars[id] = s;
			}
		}
		tileMap = new int[rows.size()][];
		for (int r = 0; r < tileMap.length; r++) {
			String s = (String) rows.elementAt(r);
			tileMap[r] = new int[s.length()];
			for (int c = 0; c < s.length(); c++) {
				tileMap[r][c] = legend[s.charAt(c)];
			}
		}
		// Register 2 is set before the first-visit check, so setScene(-1, ...) already reaches
		// this map.
		setState(2, map, true);
		if (tileData[map] == null) {
			// the first visit: the scripts' conditions start from the map's scene values
			tileData[map] = new byte[32];
			for (int i = 0; i < scenes.size(); i++) {
				int[] v = (int[]) scenes.elementAt(i);
				tileData[map][v[0]] = (byte) v[1];
			}
		}
		if (!restoring) {
			units.removeAllElements();
			for (int i = 0; i < spawns.size(); i++) {
				int[] s = (int[]) spawns.elementAt(i);
				Unit u = new Unit(this);
				short[][] frames = s[0] < 0 ? null : screenUtil.spriteFrames[s[0]];
				int info = s[0] < 0 ? 0 : screenUtil.spriteFlags[s[0]];
				// The unit kind lives in flag bits 4-9. Spawns with no sprite (number below 0) or
				// of kind 50 get allocate(false).
				u.allocate(frames != null && (info >> 4 & 0x3f) != 50);
				u.setup(s[1], s[2], frames, info, s[3], s[0]);
				u.setAction(0, 0, 0);
				units.addElement(u);
			}
		}
		if (restoring) {
			// a saved hero keeps his sprite's number but not its frames
			player.frames = screenUtil.spriteFrames[player.spriteIndex];
		}
		actorController.drops.removeAllElements();
		actorController.projectiles.removeAllElements();
		// The path grid's width is taken from the first tile row and its height from the row
		// count.
		pathFinder = new PathFinder(this, (byte) 0, (byte) 0, (byte) 0, (byte) 0, directionOffsets, tileMap[0].length,
				tileMap.length);
		pathFinder.markBlocked(tileMap);
		// A negative column leaves the hero's position and path untouched.
		if (col >= 0) {
			player.state[0] = player.state[2] = (byte) col;
			player.state[1] = player.state[3] = (byte) row;
			tileToPixel(col, row, player.stats);
			player.path.removeAllElements();
			// dir & 3 keeps any direction value within 0-3.
			player.setAction(dir & 3, dir & 3, 0);
			player.unlockTown(map);
		}
		busy = !restoring;
		return true;
	}

	private static int[] append(int[] a, int v) {
		int[] b = new int[a == null ? 1 : a.length + 1];
		if (a != null) {
			System.arraycopy(a, 0, b, 0, a.length);
		}
		b[b.length - 1] = v;
		return b;
	}

	/** The pixel anchor (the centre) of a tile, written to out[0..1]. */
	final void tileToPixel(int col, int row, short[] out) {
		// With 16-pixel tiles, column 2 maps to x = 2 * 16 + 8 = 40.
		out[0] = (short) (col * tileSize[0] + tileSize[0] / 2);
		out[1] = (short) (row * tileSize[0] + tileSize[0] / 2);
	}

	final short[] tileAt(int x, int y, short[] out, boolean toTile) {
		short[] r = new short[2];
		// E.g. x = 37 gives column 2, which is 40 as a pixel centre. The result is always a new
		// array.
		int col = x / tileSize[0], row = y / tileSize[0];
		if (toTile) {
			r[0] = (short) col;
			r[1] = (short) row;
		} else {
			tileToPixel(col, row, r);
		}
		return r;
	}

	final short[] nextPosition(int x, int y, int dist, int dir) {
		return new short[] { (short) (x + directionOffsets[dir][0] * dist), (short) (y + directionOffsets[dir][1] * dist) };
	}

	private boolean walkable(int x, int y) {
		int col = x / tileSize[0], row = y / tileSize[0];
		if (x < 0 || y < 0 || row >= tileMap.length || col >= tileMap[0].length) {
			return false;
		}
		// The tile type comes from the cell's shifted and masked bits. tileFlags holds two entries
		// per type: [2t-2] its colour and [2t-1] with low 4 bits nonzero when blocked. Type 0 is
		// never walkable.
		int t = tileMap[row][col] >> tileShifts[1] & tileMasks[0];
		return t >= 1 && (tileFlags[2 * t - 1] & 0xF) == 0;
	}

	/**
	 * What stands in the w x h box centred at (x, y): null when free, self for terrain, else the
	 * unit. Mode 2 (a charge) lets combatants through.
	 */
	final Unit findUnit(int x, int y, int w, int h, Unit self, boolean b, Object extra, int mode) {
		int hw = w / 2, hh = h / 2;
		// The four box corners are tested, with -1 on the right and bottom edges. A 16-wide box at
		// x = 24 therefore tests x 16 and 31, both in column 1.
		if (!walkable(x - hw, y - hh) || !walkable(x + hw - 1, y - hh) || !walkable(x - hw, y + hh - 1)
				|| !walkable(x + hw - 1, y + hh - 1)) {
			return self;
		}
		short[] box = { (short) (x - hw), (short) (y - hh), (short) (x + hw), (short) (y + hh) };
		// Index -1 stands for the hero, so he is checked before the spawned units.
		for (int i = -1; i < units.size(); i++) {
			Unit u = i < 0 ? player : (Unit) units.elementAt(i);
			if (u == self || u == null || u.frames == null || u.isBlocked(false) || u.stats == null) {
				continue;
			}
			int kind = u.info >> 4 & 0x3f;
			// Kinds 15 and above never block except kind 50. In mode 2, kinds 2-14 are skipped as
			// well.
			if (mode == 2 && kind > 1 && kind < 15 || kind >= 15 && kind != 50) {
				continue;
			}
			// Bits 16-23 of info hold the unit's box width and bits 24-31 its height. The unsigned
			// shift keeps the height positive.
			int uw = (u.info >> 16 & 0xff) / 2, uh = (u.info >>> 24) / 2;
			short[] other = { (short) (u.stats[0] - uw), (short) (u.stats[1] - uh), (short) (u.stats[0] + uw),
					(short) (u.stats[1] + uh) };
			if (ScreenUtil.intersects(box, other)) {
				return u;
			}
		}
		return null;
	}

	/** Adds the unit to the draw list if it is on screen, keeping the list ordered by depth. */
	final void placeUnit(Unit u) {
		if (u.stats == null || !u.isVisible(new short[] { 0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight })) {
			return;
		}
		int i = 0;
		// Using <= places a unit after those with an equal key, so ties keep their insertion
		// order.
		while (i < visibleUnits.size() && ((Unit) visibleUnits.elementAt(i)).sortKey(0) <= u.sortKey(0)) {
			i++;
		}
		visibleUnits.insertElementAt(u, i);
	}

	/** Centres the view on (x, y) within the map and records the visible tiles. */
	final void moveCursor(int x, int y, boolean a, boolean b) {
		int tw = tileSize[0];
		int mapW = tileMap[0].length * tw, mapH = tileMap.length * tw;
		int ox = ScreenUtil.screenWidth / 2 - x, oy = ScreenUtil.screenHeight / 2 - y;
		// A map narrower than the screen is centred. Otherwise the offset is clamped to [screen -
		// map, 0]: with a 240 screen and a 400 map, x = 30 gives 0 and x = 390 gives -160.
		ox = mapW <= ScreenUtil.screenWidth ? (ScreenUtil.screenWidth - mapW) / 2 : Math.min(0, Math.max(ScreenUtil.screenWidth - mapW, ox));
		oy = mapH <= ScreenUtil.screenHeight ? (ScreenUtil.screenHeight - mapH) / 2 : Math.min(0, Math.max(ScreenUtil.screenHeight - mapH, oy));
		viewRect[6] = (short) ox;
		viewRect[7] = (short) oy;
		viewRect[2] = (short) Math.max(0, -ox / tw);
		viewRect[3] = (short) Math.max(0, -oy / tw);
		// The +1 covers a partly visible tile at the right and bottom edges, capped at the map
		// size.
		viewRect[4] = (short) Math.min(tileMap[0].length, (ScreenUtil.screenWidth - ox) / tw + 1);
		viewRect[5] = (short) Math.min(tileMap.length, (ScreenUtil.screenHeight - oy) / tw + 1);
	}

	// ---------------------------------------------------------------- paint

	final void paint(Graphics g) {
		short[] view = { 0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight };
		int mode = setState(0, 0, false);
		// The world is drawn under modes below 6 and under mode 11, the shop.
		if (tileMap != null && (mode < 6 || mode == 11)) {
			int tw = tileSize[0];
			for (int r = viewRect[3]; r < viewRect[5]; r++) {
				for (int c = viewRect[2]; c < viewRect[4]; c++) {
					int cell = tileMap[r][c];
					int t = cell >> tileShifts[1] & tileMasks[0];
					int o = cell >> tileShifts[2] & tileMasks[1];
					int x = c * tw + viewRect[6], y = r * tw + viewRect[7];
					if (t > 0) {
						g.setColor(tileFlags[2 * t - 2]);
						g.fillRect(x, y, tw, tw);
					}
					if (o > 0) {
						// An object value o draws object sprite o - 1 centred in its tile,
						// stepping one frame every 4 game frames.
						screenUtil.drawSprite(g, screenUtil.spriteFrames[spriteIds[0][o - 1]][0], x + tw / 2, y + tw / 2,
								frameCounter[0] / 4, -1, null);
					}
				}
			}
			for (int i = 0; i < visibleUnits.size(); i++) {
				Unit u = (Unit) visibleUnits.elementAt(i);
				u.paint(g, view);
				u.paintOverlay(g, view);
				// A unit's paint can leave a narrower clip behind, so the full screen is restored
				// before the next draw.
				g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
			}
			for (int i = 0; i < actorController.projectiles.size(); i++) {
				((Projectile) actorController.projectiles.elementAt(i)).paint(g);
			}
			for (int i = 0; i < actorController.drops.size(); i++) {
				short[] d = (short[]) actorController.drops.elementAt(i);
				// Drop kind 4 is drawn gold, kind 5 light blue and any other kind pink, as a 6 x 6
				// square on its position.
				g.setColor(d[3] == 4 ? 0xFFD700 : d[3] == 5 ? 0x40C0FF : 0xFF60FF);
				g.fillRect(d[1] + viewRect[6] - 3, d[2] + viewRect[7] - 3, 6, 6);
			}
			int bar = autoWalk.position / 2;
			g.setColor(0);
			g.fillRect(0, 0, ScreenUtil.screenWidth, bar);
			g.fillRect(0, ScreenUtil.screenHeight - bar, ScreenUtil.screenWidth, bar);
			if (player != null) {
				player.paint(g);
			}
			if (noticeState % 2 == 1) {
				screenUtil.drawSprite(g, screenUtil.spriteFrames[spriteIds[1][1]][2], ScreenUtil.screenWidth - 12, 28, 0, -1, null);
			}
		}
		g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		// Only the top card is drawn, over the world or over the black screen.
		if (panels.size() > 0) {
			((CardPanel) panels.elementAt(0)).draw(g);
		}
		g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
	}
}

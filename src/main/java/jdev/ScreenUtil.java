package jdev;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and the engine services every screen draws and reads keys through: texts,
 * tables, sprites, menus, keys and timing. The data is read once from the resources at start.
 */
public final class ScreenUtil extends Canvas {
	static short screenWidth = 240, screenHeight = 320;
	static byte screenMode = 0;
	private Game2 game;
	Font font;
	byte lineHeight;
	Image[] images = new Image[44];
	String[] texts;
	int[] scriptCode;
	Vector itemData, materialData, skillTable, recipeData, tableA, tableB;
	Vector tableV = new Vector(), tableW = new Vector();
	short[][][] spriteFrames;
	int[] spriteFlags;
	Vector sprites = new Vector();
	short[] panelSprite, iconSprite, arrowSprite, slotSprite;
	// Frame modules {dx, dy, w, h, rgb} per frame code, and per frame its speed, body and attack box.
	private short[][][] frameModules;
	private int[] frameInfo;
	private int[] boxes;
	private int weaponSprite;
	int[] keyCodes = null;
	private int key = 0;
	private boolean released = false;
	private boolean taken = false;
	/** flags, introFlags and itemCounts are views of sharedData (Game2.bindShared). */
	byte[] flags, introFlags, itemCounts;
	byte[] sharedData = new byte[0];
	boolean settingFlag = true;
	byte[] optionValues = new byte[1];
	boolean busy = false;
	byte level, viewX, viewY;
	int choice;
	int previousState;
	byte inputMode, phase, screenState;
	int frameCount, scrollPos, scrollMax;
	SaveMenu saveMenu;
	/** The intro's fire while it plays, and the fade that follows a map change. */
	FireEffect fireEffect, fade;
	private String[] menuItems;

	public ScreenUtil() {
		// Full screen is set first, so the sizes read next are of the whole screen.
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		lineHeight = (byte) (font.getHeight() + 2);
		load();
	}

	final void setGame(Game2 game) {
		this.game = game;
	}

	protected final void sizeChanged(int w, int h) {
		screenWidth = (short) w;
		screenHeight = (short) h;
	}

	// ---------------------------------------------------------------- data

	private static String readResource(String name) {
		try {
			InputStream in = ScreenUtil.class.getResourceAsStream(name);
			if (in == null) {
				return null;
			}
			byte[] buf = new byte[4096];
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			// read returns -1 at the end, which stops the loop.
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			// Resources are read as UTF-8. A read error gives null, the same as a missing
			// resource.
			return new String(out.toByteArray(), "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	/** The data lines of a resource: comments (#) and blank lines left out, "\n" written as \n. */
	static String[] readLines(String name) {
		String text = readResource(name);
		// A missing resource gives null. loadTable and loadSprites need theirs to exist.
		if (text == null) {
			return null;
		}
		String[] all = split(text, '\n');
		Vector keep = new Vector();
		for (int i = 0; i < all.length; i++) {
			String line = all[i].trim();
			// Lines are trimmed first, so indented comments are dropped too. A '#' later in a line
			// is kept.
			if (line.length() > 0 && line.charAt(0) != '#') {
				keep.addElement(unescape(line));
			}
		}
		String[] out = new String[keep.size()];
		keep.copyInto(out);
		return out;
	}

	private static String unescape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Only backslash followed by n is translated; any other backslash stays.
			if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
				sb.append('\n');
				i++;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/** A table: two header elements, then per row its number cells and its text cells. */
	static Vector loadTable(String name) {
		String[] rows = readLines(name);
		Vector t = new Vector();
		// the two leading elements are an empty row -1, read for "no item" (id + 1 == 0)
		t.addElement(new int[0]);
		t.addElement(new String[0]);
		for (int r = 0; r < rows.length; r++) {
			String[] cells = split(rows[r], '\t');
			int[] nums = new int[cells.length];
			for (int c = 0; c < cells.length; c++) {
				cells[c] = cells[c].trim();
				// A cell that is not a number reads as 0; its text is kept.
				nums[c] = parseInt(cells[c], 0);
			}
			t.addElement(nums);
			t.addElement(cells);
		}
		return t;
	}

	static int parseInt(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * split keeps empty fields, so a doubled separator or an empty string throws
	 * NumberFormatException here.
	 */
	static int[] parseInts(String s, char sep) {
		String[] parts = split(s.trim(), sep);
		int[] out = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			out[i] = Integer.parseInt(parts[i].trim());
		}
		return out;
	}

	private void load() {
		texts = readLines("/strings.txt");
		String[] code = readLines("/script.txt");
		scriptCode = new int[code == null ? 0 : code.length];
		for (int i = 0; i < scriptCode.length; i++) {
			// Parsing as a long lets eight-digit hex words through. Those above 7FFFFFFF become
			// negative ints.
			scriptCode[i] = (int) Long.parseLong(split(code[i], ' ')[0].trim(), 16);
		}
		itemData = loadTable("/items.txt");
		materialData = loadTable("/materials.txt");
		recipeData = loadTable("/recipes.txt");
		skillTable = loadTable("/skills.txt");
		tableA = loadTable("/tableA.txt");
		tableB = loadTable("/tableB.txt");
		loadSprites(readLines("/sprites.txt"));
		Image blank = Image.createImage(80, 20);
		images[43] = blank;
	}

	/**
	 * Sprite data lines: "box x1 y1 x2 y2", "frame speed body attack dx,dy,w,h,rgb ...",
	 * "sprite flags anim|anim|..." (an anim is frame numbers joined by commas, "*n" repeats it),
	 * "ui" with the sprite numbers of the sheets, and "digits" with the damage number tables.
	 */
	private void loadSprites(String[] lines) {
		Vector boxList = new Vector(), frames = new Vector(), info = new Vector(), spriteList = new Vector(),
				flagList = new Vector();
		// Box 0 is a placeholder, so box numbers in frame lines start at 1, and lookupValue(0) is
		// 0.
		boxList.addElement(new int[] { 0 });
		int[] ui = null;
		for (int i = 0; i < lines.length; i++) {
			String[] f = split(lines[i], ' ');
			if (f[0].equals("box")) {
				int v = 0;
				for (int k = 1; k < 5; k++) {
					// Each coordinate, from -128 to 127, is biased by 128 into one byte, x1 in the
					// top byte. "box 0 0 16 16" packs to 0x80809090.
					v = v << 8 | (Integer.parseInt(f[k]) + 128) & 0xff;
				}
				boxList.addElement(new int[] { v });
			} else if (f[0].equals("frame")) {
				int speed = Integer.parseInt(f[1]), body = Integer.parseInt(f[2]), attack = Integer.parseInt(f[3]);
				// Bits 26 and up hold the speed, bits 13 and up the attack box, and the low 13
				// bits the body box. An all-zero frame is stored as -1, the same as an unknown
				// code in decodeIndex.
				info.addElement(new int[] { speed == 0 && body == 0 && attack == 0 ? -1
						: speed << 26 | attack << 13 | body });
				short[][] modules = new short[f.length - 4][];
				for (int k = 4; k < f.length; k++) {
					int[] m = parseInts(f[k], ',');
					modules[k - 4] = new short[] { (short) m[0], (short) m[1], (short) m[2], (short) m[3], 0, 0 };
					// The colour is split into the high 16 bits and the low 16 bits. 0xFF8040
					// gives 0xFF and 0x8040; the latter is negative as a short, and drawSprite
					// masks it back.
					modules[k - 4][4] = (short) (m[4] >> 16);
					modules[k - 4][5] = (short) (m[4] & 0xffff);
				}
				frames.addElement(modules);
			} else if (f[0].equals("sprite")) {
				flagList.addElement(new int[] { (int) Long.parseLong(f[1], 16) });
				Vector anims = new Vector();
				String[] list = split(f[2], '|');
				for (int k = 0; k < list.length; k++) {
					String[] rep = split(list[k], '*');
					// "2,3*3" adds the same array three times. The copies are one array shared.
					int times = rep.length > 1 ? Integer.parseInt(rep[1]) : 1;
					int[] ids = parseInts(rep[0], ',');
					short[] anim = new short[ids.length];
					for (int n = 0; n < ids.length; n++) {
						anim[n] = (short) ids[n];
					}
					for (int n = 0; n < times; n++) {
						anims.addElement(anim);
					}
				}
				short[][] s = new short[anims.size()][];
				anims.copyInto(s);
				spriteList.addElement(s);
			} else if (f[0].equals("ui")) {
				ui = parseInts(f[1], ',');
			} else if (f[0].equals("digits")) {
				Vector t = f[1].equals("V") ? tableV : tableW;
				for (int k = 2; k < f.length; k++) {
					int[] v = parseInts(f[k], ',');
					short[] s = new short[v.length];
					for (int n = 0; n < v.length; n++) {
						s[n] = (short) v[n];
					}
					t.addElement(s);
				}
			}
		}
		boxes = new int[boxList.size()];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = ((int[]) boxList.elementAt(i))[0];
		}
		frameModules = new short[frames.size()][][];
		frames.copyInto(frameModules);
		frameInfo = new int[info.size()];
		for (int i = 0; i < frameInfo.length; i++) {
			frameInfo[i] = ((int[]) info.elementAt(i))[0];
		}
		spriteFrames = new short[spriteList.size()][][];
		spriteList.copyInto(spriteFrames);
		spriteFlags = new int[flagList.size()];
		for (int i = 0; i < spriteFlags.length; i++) {
			spriteFlags[i] = ((int[]) flagList.elementAt(i))[0];
		}
		// The ui line must exist and give at least six sprite numbers: panel, icon at 2, arrow at
		// 3, slot at 4, weapon sprite at 5.
		for (int i = 0; i < ui.length; i++) {
			sprites.addElement(spriteFrames[ui[i]][0]);
		}
		panelSprite = spriteFrames[ui[0]][0];
		iconSprite = spriteFrames[ui[2]][0];
		arrowSprite = spriteFrames[ui[3]][0];
		slotSprite = spriteFrames[ui[4]][0];
		weaponSprite = ui[5];
	}

	/**
	 * With out null, returns the number in the cell; otherwise writes the cell's text to out[0].
	 */
	static int readTable(Vector table, int row, int col, int sub, String[] out, boolean f) {
		int[] nums = (int[]) table.elementAt(2 + (row << 1));
		String[] cells = (String[]) table.elementAt(3 + (row << 1));
		if (out == null) {
			// A column past the row's end reads 0, or "" for text.
			return col < nums.length ? nums[col] : 0;
		}
		out[0] = col < cells.length ? cells[col] : "";
		return 0;
	}

	// ---------------------------------------------------------------- text

	/** Splits at every separator and keeps empty fields. */
	static String[] split(String text, char sep) {
		Vector parts = new Vector();
		int start = 0;
		// Every separator splits, so "a,,b" gives three fields and "" gives one empty field.
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == sep) {
				parts.addElement(text.substring(start, i));
				start = i + 1;
			}
		}
		parts.addElement(text.substring(start));
		String[] out = new String[parts.size()];
		parts.copyInto(out);
		return out;
	}

	static String textForId(String group, int idx) {
		return split(group, '\n')[idx];
	}

	final String getString(int group, int idx) {
		return textForId(texts[group], idx);
	}

	/** Width of the text as drawn, without the "&d" and "*" colour codes. */
	final int textWidth(String text) {
		return font.stringWidth(stripCodes(text));
	}

	private static String stripCodes(String text) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// "&" hides itself and the character after it; a trailing "&" stays.
			if (c == '&' && i + 1 < text.length()) {
				i++;
			} else if (c != '*') {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Breaks the text into lines no wider than width pixels, at line breaks and else between
	 * characters. With codes, "&d" and "*" take no width. Vertical text (horizontal false) is
	 * measured in character heights.
	 */
	final String[] wrapText(String text, int width, boolean codes, int unused, boolean horizontal) {
		Vector out = new Vector();
		String[] paras = split(text, '\n');
		for (int p = 0; p < paras.length; p++) {
			String para = paras[p];
			int start = 0, w = 0;
			for (int i = 0; i < para.length(); i++) {
				char c = para.charAt(i);
				int cw;
				if (codes && c == '&' && i + 1 < para.length()) {
					i++;
					continue;
				} else if (codes && c == '*') {
					continue;
				}
				cw = horizontal ? font.charWidth(c) : font.getHeight() + 2;
				// A line is broken only after at least one character, so a character wider than
				// width still gets a line of its own.
				if (w + cw > width && i > start) {
					out.addElement(para.substring(start, i));
					start = i;
					w = 0;
				}
				w += cw;
			}
			out.addElement(para.substring(start));
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	static void drawOutlinedText(String text, int x, int y, Graphics g, int rgb, int rgb2) {
		g.setColor(rgb2);
		g.drawString(text, x + 1, y, 0);
		g.drawString(text, x - 1, y, 0);
		g.drawString(text, x, y + 1, 0);
		g.drawString(text, x, y - 1, 0);
		g.setColor(rgb);
		g.drawString(text, x, y, 0);
	}

	/** Sets the colour rgb faded toward black by amount/255 (a negative amount counts as 0). */
	static void setTextStyle(Graphics g, int rgb, int amount) {
		if (amount < 0) {
			amount = -amount;
		}
		if (amount > 255) {
			amount = 255;
		}
		int r = (rgb >> 16 & 0xff) * amount / 255, gr = (rgb >> 8 & 0xff) * amount / 255, b = (rgb & 0xff) * amount / 255;
		// rgb 0 gives a grey of level amount instead of black: amount 128 gives (128, 128, 128).
		if (rgb == 0) {
			r = gr = b = amount;
		}
		g.setColor(r, gr, b);
	}

	/** Digits drawn for amounts (gold, levels), the two style arguments are always 4 and 7. */
	final void drawNumberText(Graphics g, int x, int y, String text, boolean b, int a, int c) {
		applyClip(g, null);
		drawOutlinedText(text, x, y, g, 0xFFFFFF, 0);
	}

	/**
	 * Damage numbers: glyphs element 0 holds the colour, element 1 the rise per frame.
	 */
	final void drawNumber(Graphics g, Vector glyphs, int x, int y, int frame, String text, short[] clip) {
		short[] colour = (short[]) glyphs.elementAt(0);
		short[] rise = (short[]) glyphs.elementAt(1);
		// The length of the rise table is how many frames a number shows. Past it nothing is
		// drawn.
		if (frame < 0 || frame >= rise.length) {
			return;
		}
		applyClip(g, clip);
		drawOutlinedText(text, x - font.stringWidth(text) / 2, y - rise[frame] - font.getHeight(), g,
				colour[0] << 16 | colour[1] & 0xffff, 0);
	}

	// ---------------------------------------------------------------- sprites

	int decodeIndex(int code) {
		return code >= 0 && code < frameInfo.length ? frameInfo[code] : -1;
	}

	int lookupValue(int box) {
		return box > 0 && box < boxes.length ? boxes[box] : 0;
	}

	/** Sprites and boxes draw inside the clip {x1, y1, x2, y2} they are given, else on the whole screen. */
	private static void applyClip(Graphics g, short[] clip) {
		if (clip != null) {
			g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
		}
	}

	final void drawSprite(Graphics g, short[] sprite, int x, int y, int frame, int part, short[] clip) {
		if (sprite == null || sprite.length == 0) {
			return;
		}
		applyClip(g, clip);
		// The double modulo wraps negative frames too: -1 with four frames gives 3.
		short[][] modules = frameModules[sprite[(frame % sprite.length + sprite.length) % sprite.length]];
		for (int i = 0; i < modules.length; i++) {
			short[] m = modules[i];
			// part -1 draws every module. Modules of zero width or height draw nothing.
			if ((part < 0 || part == i) && m[2] > 0 && m[3] > 0) {
				g.setColor((m[4] & 0xff) << 16 | m[5] & 0xffff);
				g.fillRect(x + m[0], y + m[1], m[2], m[3]);
			}
		}
	}

	/** The point {x, y} of one module of a frame drawn at (cx, cy). */
	final short[] getFramePoint(short[] out, short[] sprite, int cx, int cy, int frame, int part) {
		if (out == null) {
			out = new short[2];
		}
		// Unlike drawSprite, a negative frame is not wrapped here, so frame must be 0 or more.
		short[] m = frameModules[sprite[frame % sprite.length]][part];
		out[0] = (short) (cx + m[0]);
		out[1] = (short) (cy + m[1]);
		return out;
	}

	/** The rectangle {x1, y1, x2, y2} that frame code covers when drawn at (x, y). */
	final void getSpriteBounds(int x, int y, int code, short[] out, int part) {
		short[][] modules = frameModules[code];
		int x1 = Integer.MAX_VALUE, y1 = Integer.MAX_VALUE, x2 = Integer.MIN_VALUE, y2 = Integer.MIN_VALUE;
		for (int i = 0; i < modules.length; i++) {
			if (part >= 0 && part != i) {
				continue;
			}
			short[] m = modules[i];
			x1 = Math.min(x1, m[0]);
			y1 = Math.min(y1, m[1]);
			x2 = Math.max(x2, m[0] + m[2]);
			y2 = Math.max(y2, m[1] + m[3]);
		}
		// No module matched: the bounds collapse to the point (x, y).
		if (x1 > x2) {
			x1 = x2 = y1 = y2 = 0;
		}
		out[0] = (short) (x + x1);
		out[1] = (short) (y + y1);
		out[2] = (short) (x + x2);
		out[3] = (short) (y + y2);
	}

	static boolean intersects(short[] a, short[] b) {
		// The comparisons are strict, so boxes that only share an edge do not intersect.
		return a[0] < b[2] && b[0] < a[2] && a[1] < b[3] && b[1] < a[3];
	}

	/** A filled box with a light border; the style codes are not used. */
	final void drawPanel(Graphics g, int x, int y, int w, int h, int rgb, int a, int b, int c, int d, int e) {
		applyClip(g, null);
		g.setColor(rgb);
		g.fillRect(x, y, w, h);
		g.setColor(0x6b6b6b);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * Slot 9 is the hero's weapon, resId the weapon item + 9: the hero's overlay becomes the
	 * weapon sprite's animation for the item's type; no weapon clears it.
	 */
	final void updateSprite(int slot, int resId) {
		if (slot == 9 && game.player != null) {
			int type = resId < 9 ? -1 : readTable(itemData, resId - 9, 1, 0, null, false);
			short[][] weapon = spriteFrames[weaponSprite];
			game.player.overlay = type >= 0 && type < weapon.length ? weapon[type] : null;
		}
	}

	// ---------------------------------------------------------------- keys and time

	protected final void keyPressed(int code) {
		if (keyCodes != null) {
			// keyCodes holds pairs, a device code followed by the game code it becomes.
			for (int i = 0; i < keyCodes.length; i += 2) {
				if (code == keyCodes[i]) {
					code = keyCodes[i + 1];
					break;
				}
			}
		}
		key = code;
		released = false;
		taken = false;
	}

	protected final void keyReleased(int code) {
		released = true;
		// A key released after it was read is cleared. One released before it was read stays for
		// one more read.
		if (taken) {
			key = 0;
		}
	}

	/**
	 * The key pressed now, 0 for none: a direction key is given while it is held, any other key
	 * once a press; a key released before it was read is still given once.
	 */
	final int pollKey() {
		int k = key;
		taken = k != 0;
		// Codes -4 to -1 and the number keys 2, 4, 6 and 8 stay while held. Every other key is
		// cleared after one read.
		if (released || k < -4 || k > -1 && k != KEY_NUM2 && k != KEY_NUM4 && k != KEY_NUM6 && k != KEY_NUM8) {
			key = 0;
		}
		return k;
	}

	final void clearKeys() {
		key = 0;
	}

	/** A key let go while another screen is shown never reaches this one, so a held key is dropped. */
	protected final void hideNotify() {
		clearKeys();
	}

	static boolean isBlocked() {
		return false;
	}

	/** Moves value by the key: mode bit 1 horizontal keys, 2 vertical keys, 4 wraps around. */
	static int moveCursor(int value, int count, int key, int mode) {
		int step = 0;
		if ((mode & 1) != 0 && (key == -3 || key == KEY_NUM4)) {
			step = -1;
		} else if ((mode & 1) != 0 && (key == -4 || key == KEY_NUM6)) {
			step = 1;
		} else if ((mode & 2) != 0 && (key == -1 || key == KEY_NUM2)) {
			step = -1;
		} else if ((mode & 2) != 0 && (key == -2 || key == KEY_NUM8)) {
			step = 1;
		}
		value += step;
		if ((mode & 4) != 0) {
			// Wrapping: -1 with count 5 gives 4. A count of 0 or less gives 0.
			return count <= 0 ? 0 : (value % count + count) % count;
		}
		// Without wrapping the value is held between 0 and count - 1, and 0 when count is 0.
		return value < 0 ? 0 : value >= count ? Math.max(count - 1, 0) : value;
	}

	static long now() {
		return System.currentTimeMillis();
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	final void refresh() {
		repaint();
		// serviceRepaints waits for the paint, so each frame is drawn before the game thread
		// changes the state again.
		serviceRepaints();
	}

	// ---------------------------------------------------------------- menus and state

	/** A modal list; the chosen row is left in choice, negative when cancelled. */
	final void showMenu(String[] items, int first, int a, int b, boolean cancel) {
		menuItems = items;
		choice = first;
		clearKeys();
		while (true) {
			int k = pollKey();
			if (k == -6 || k == -5 || k == KEY_NUM5) {
				break;
			}
			if (k == -7 && cancel) {
				choice = -1;
				break;
			}
			if (k != 0) {
				// Mode 6 moves on the vertical keys and wraps around.
				choice = moveCursor(choice, items.length, k, 6);
				clearKeys();
			}
			refresh();
			sleep(50);
		}
		clearKeys();
		menuItems = null;
		refresh();
	}

	/**
	 * Runs row option of the option card (its labels are texts[1]): back to the game, the game's
	 * web page, the setting, loading a saved game, quitting. True closes the card.
	 */
	final boolean confirmAt(int option, int unused) {
		switch (option) {
		case 0:
			return true;
		case 1:
			new Thread(new PlatformLinkTask(this)).start();
			break;
		case 2:
			settingFlag = !settingFlag;
			// The changed setting is saved at once.
			new SaveMenu(game).save();
			break;
		case 3:
			saveMenu = new SaveMenu(game);
			byte loaded = saveMenu.runMenu(false);
			saveMenu = null;
			if (loaded == 1 && !game.paused) {
				game.restored();
				return true;
			}
			break;
		default:
			CatMID.instance.notifyDestroyed();
		}
		return false;
	}

	final void resetState() {
		clearKeys();
	}

	final void setView(int x, int y) {
		viewX = (byte) x;
		viewY = (byte) y;
	}

	final void scrollTo(int x, int y) {
		setView(x, y);
	}

	static Object loadArray(DataInputStream in, int unused, int type) throws IOException {
		// A count of -1 stands for a null array, as saveArray writes it. Type 1 is ints, anything
		// else shorts.
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		if (type == 1) {
			int[] a = new int[n];
			for (int i = 0; i < n; i++) {
				a[i] = in.readInt();
			}
			return a;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	static void saveArray(DataOutputStream out, Object array, int type) throws IOException {
		if (array == null) {
			out.writeInt(-1);
		} else if (type == 1) {
			int[] a = (int[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i]);
			}
		} else {
			short[] a = (short[]) array;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeShort(a[i]);
			}
		}
	}

	// ---------------------------------------------------------------- paint

	protected final void paint(Graphics g) {
		// Layers from the bottom: black, then the intro fire or the world, the menu, the fade, the
		// save menu, and the message box on top.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setFont(font);
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (fireEffect != null) {
			fireEffect.draw(g, 0, screenHeight / 2 - 18);
		} else if (screenMode != 100 && game != null) {
			game.paint(g);
		}
		if (menuItems != null) {
			int top = screenHeight / 2 - menuItems.length * lineHeight / 2;
			drawPanel(g, 20, top - 6, screenWidth - 40, menuItems.length * lineHeight + 12, 1248525, 17, 17, 0, 0, 2);
			for (int i = 0; i < menuItems.length; i++) {
				drawOutlinedText(menuItems[i], screenWidth / 2 - font.stringWidth(menuItems[i]) / 2, top + i * lineHeight, g,
						i == choice ? 0xFFF700 : 0xFFFEAB, 0);
			}
		}
		if (fade != null) {
			fade.drawFill(g, 0, 0, screenWidth, screenHeight);
		}
		if (screenMode == 5 && saveMenu != null) {
			saveMenu.paint(g);
		}
		if (MessageBox.lines != null && game != null) {
			MessageBox.getInstance(game).paint(g);
		}
	}
}

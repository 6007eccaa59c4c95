/*
 * Shows a modal message box and blocks until it is dismissed. run sizes the box for one of six
 * modes (0 to 5), plays that mode's opening animation, then polls keys once per frame until a
 * result is set. paint draws the box from the same fields. The static mode, lines and animOffset
 * fields carry state from run to paint, so run sets them before any drawing and clears lines and
 * animOffset when it ends. In modes 1 and 2, wrapText reveals the text two lines at a time and
 * paintLine draws only the revealed lines, reading inline colour codes.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageBox {
	private ScreenUtil	screen;
	/**
	 * Wrapped text of the box being shown; run and clear set it back to null once the box is
	 * finished or dropped.
	 */
	public static String[]	lines		= null;
	/**
	 * Layout mode of the current box, 0 to 5, which paint and paintLine switch on to choose how to
	 * draw.
	 */
	private static byte		mode		= 0;
	private String[]		options		= null;
	private short			boxWidth, boxHeight;
	private short			contentHeight;
	private short			boxY;
	/**
	 * flags holds the low bits of boxFlags: 0x1 and 0x2 enable results 1 and 2, and 0x4 makes both
	 * key groups give 4. With none of the three set, any handled key dismisses with 4. selected is
	 * the option index packed into the result.
	 */
	private byte			flags, selected;
	private short[]			icon		= null;
	/**
	 * Animation value shared with paint: in mode 4 it counts down from 250 to 0 for each revealed
	 * column, and in mode 5 it runs from 0 to 255 while fading in and from 0 to -255 while fading
	 * out.
	 */
	private static int		animOffset	= 0;
	public String			title		= "";
	/**
	 * Index of the last line revealed by wrapText; paintLine ends its visible window on this line.
	 */
	private int				lineIndex	= 0;
	private short			lineOffset	= 0;
	private short			charIndex;
	/**
	 * Lines revealed so far by wrapText; entries stay null until reached, and a null entry is
	 * where paintLine stops drawing.
	 */
	private String[]		wrapped		= null;
	private Game2			game;
	/**
	 * Growth of the mode 1 and 2 panel in percent, from 20 up to 100; paint draws the text only at
	 * 100.
	 */
	private byte			animPercent;
	private static MessageBox instance;

	private MessageBox(Game2 game) {
		this.game = game;
		this.screen = game.screenUtil;
	}

	/**
	 * Creates the instance on the first call only; later calls return the same instance and ignore
	 * their game argument.
	 */
	public static MessageBox getInstance(Game2 game) {
		if (instance == null) {
			instance = new MessageBox(game);
		}
		return instance;
	}

	public final void clear() {
		Object unused = null;
		// Does nothing while ScreenUtil reports a block; otherwise drops the text, icon and option
		// references so none of them is painted again.
		if (ScreenUtil.isBlocked()) {
			return;
		}
		this.icon = null;
		this.options = null;
		lines = null;
		this.wrapped = null;
	}

	final void show(String text, short[] iconData, int boxMode) {
		// Flags 8 set none of the low three bits, so any handled key closes the box, and bit 8
		// forces a full redraw afterwards.
		this.run(text, 8, 0, null, iconData, boxMode);
	}

	final boolean confirm(String text, int boxMode) {
		// Flags 0xb enable results 1 and 2: keys -6, -5, star and 5 give 1 and return true, while
		// -7 and -8 give 2 and return false.
		return this.run(text, 0xb, 0, null, null, boxMode) == 1 ? true : false;
	}

	/**
	 * Returns 1, 2 or 4 from the key loop, or 1 without waiting for a key in modes 4 and 5, which
	 * play out on a timer. When options are set, the selected option sits in bits 8 and up.
	 */
	private int run(String text, int boxFlags, int extra, String[] choices, short[] iconData,
			int boxMode) {
		mode = (byte) boxMode;
		this.boxWidth = (short) (ScreenUtil.screenWidth - 16);
		this.icon = iconData;
		this.flags = (byte) boxFlags;
		switch (boxMode) {
		case 0:
		case 5:
			this.boxWidth = (short) (ScreenUtil.screenWidth - 36);
			lines = this.screen.wrapText(text, this.boxWidth, true, 0, true);
			// In modes 0 and 5, contentHeight is the text height plus 3, so the max below always
			// picks contentHeight.
			this.contentHeight = (short) (lines.length * this.screen.lineHeight + 3);
			this.boxHeight = (short) Math.max(lines.length * this.screen.lineHeight,
					this.contentHeight);
			break;
		case 1:
			// Mode 1 keeps a fixed three-line panel for the reveal, while boxHeight takes the full
			// text height when that is larger.
			this.contentHeight = (short) (this.screen.lineHeight * 3);
			this.boxWidth = (short) (ScreenUtil.screenWidth - 32);
			lines = this.screen.wrapText(text, this.boxWidth, true, 0, true);
			this.boxHeight = (short) Math.max(lines.length * this.screen.lineHeight,
					this.contentHeight);
			break;
		case 2:
			this.contentHeight = (short) (this.screen.lineHeight * 3);
			this.boxWidth = (short) (ScreenUtil.screenWidth - 32);
			lines = this.screen.wrapText(text, this.boxWidth, true, 0, true);
			// Mode 2 uses the text height plus one line for the title, capped at three lines: with
			// lineHeight 12 and 5 lines, 72 is cut to 36, which contentHeight then also takes.
			this.boxHeight = (short) (lines.length * this.screen.lineHeight + this.screen.lineHeight);
			if (this.boxHeight > this.contentHeight) {
				this.boxHeight = this.contentHeight;
			}
			this.contentHeight = this.boxHeight;
			// Mode 2 always shows sprite 1 of the screen's sprite list beside the title, and falls
			// back to text 97 when no title was set.
			this.icon = (short[]) this.screen.sprites.elementAt(1);
			if (this.title.equals("")) {
				this.title = this.game.texts[97];
			}
			break;
		case 3:
			this.boxWidth = (short) (ScreenUtil.screenWidth - 16);
			lines = this.screen.wrapText(text, this.boxWidth, true, 0, true);
			this.boxHeight = (short) (lines.length * this.screen.lineHeight);
			break;
		case 4:
			// Mode 4 draws lines as vertical columns, so line length is bounded by the screen
			// height rather than its width.
			this.boxWidth = (short) (ScreenUtil.screenHeight - this.screen.lineHeight);
			lines = this.screen.wrapText(text, this.boxWidth, true, 0, false);
			this.boxHeight = (short) (lines.length * this.screen.lineHeight);
			break;
		}
		// Any soft-key flag reserves half a line at the bottom of the box for the key hints.
		if ((this.flags & 0x7) != 0) {
			this.boxHeight += this.screen.lineHeight / 2;
		}
		// Boxes taller than the screen minus 24 are cut to that height and scroll by whole lines:
		// with screenHeight 160, lineHeight 12 and boxHeight 180, scrollMax is (180 - 160 + 24) /
		// 12 = 3 and boxHeight becomes 136.
		if (this.boxHeight > ScreenUtil.screenHeight - 24) {
			this.screen.scrollMax = (this.boxHeight - ScreenUtil.screenHeight + 24) / this.screen.lineHeight;
			this.boxHeight = (short) (ScreenUtil.screenHeight - 24);
			if ((this.flags & 0x7) != 0) {
				this.screen.scrollMax += 2;
			}
		} else {
			this.screen.scrollMax = 0;
		}
		int result = 0;
		this.screen.scrollPos = 0;
		this.selected = 0;
		// The default placement aligns the box to the bottom with a 4-pixel margin; modes 1, 2 and
		// 4 override it below.
		this.boxY = (short) (ScreenUtil.screenHeight - this.boxHeight - 4);
		int key;
		switch (boxMode) {
		case 1:
			this.boxY = (short) (ScreenUtil.screenHeight - this.contentHeight - 35);
			// The update clause sleeps and the body grows animPercent, so the panel is refreshed
			// at 40, 60, 80 and 100 percent before the text reveal starts.
			for (this.animPercent = 20; this.animPercent < 100; ScreenUtil
					.sleep(10)) {
				this.animPercent = (byte) (this.animPercent + 20);
				this.screen.refresh();
			}
			// Blocks until every line has been revealed, waiting for a key between pairs of lines.
			this.wrapText(lines, this.contentHeight, this.boxWidth, this.boxY,
					boxMode);
			break;
		case 2:
			this.boxY = (short) (ScreenUtil.screenHeight / 2 - this.boxHeight / 2);
			for (this.animPercent = 20; this.animPercent < 100; ScreenUtil
					.sleep(10)) {
				this.animPercent = (byte) (this.animPercent + 20);
				this.screen.refresh();
			}
			this.wrapText(lines, this.boxHeight, this.boxWidth, this.boxY,
					boxMode);
			break;
		case 3:
			// Mode 3 bumps the save menu's scroll up to half a line and back down to 0; paint
			// shows the text only once the scroll is back at 0.
			for (this.boxY = (short) (ScreenUtil.screenHeight - ScreenUtil.screenHeight / 4); this.screen.saveMenu.scroll < this.screen.lineHeight / 2; ScreenUtil
					.sleep(10)) {
				this.screen.saveMenu.scroll++;
				this.screen.refresh();
			}
			for (; this.screen.saveMenu.scroll > 0; ScreenUtil.sleep(10)) {
				this.screen.saveMenu.scroll--;
				this.screen.refresh();
			}
			this.screen.saveMenu.scroll = 0;
			break;
		case 4:
			// Mode 4 uses boxY as half the text height, which paint adds to the screen centre to
			// place the first column.
			this.boxY = (short) (this.boxHeight / 2);
			int shown = 0;
			while (true) {
				if (shown < lines.length) {
					// Each line gets 25 frames of 20 ms while animOffset falls from 250 to 0;
					// charIndex tells paint which column is still fading in.
					animOffset = 250;
					this.charIndex = (byte) shown;
					while (animOffset > 0) {
						animOffset -= 10;
						this.screen.refresh();
						ScreenUtil.sleep(20);
					}
					++shown;
					continue;
				}
				animOffset = 0;
				// After the last column there is a short hold, then result 1 skips the key loop
				// below.
				ScreenUtil.sleep(800);
				result = 1;
				break;
			}
			break;
		case 5:
			animOffset = 0;
			// Mode 5 times its three-second display from game.startTime and needs no key.
			this.game.startTime = ScreenUtil.now();

			// fade in during the first second, fade out during the last
			while (ScreenUtil.now() - this.game.startTime < 3000L) {
				if (ScreenUtil.now() - this.game.startTime < 1000L) {
					// At 500 ms animOffset is 255 * 500 / 1000 = 127, and at 2500 ms it is -127.
					// Between 1 and 2 seconds it keeps its last fade-in value.
					animOffset = (int) (255L * (ScreenUtil.now() - this.game.startTime) / 1000L);
				} else if (ScreenUtil.now() - this.game.startTime > 2000L) {
					animOffset = -((int) (255L * (ScreenUtil.now() - this.game.startTime - 2000L) / 1000L));
				}

				this.screen.refresh();
				ScreenUtil.sleep(20);
			}
			result = 1;
			animOffset = 0;
		}
		// Pending keys are cleared first so that keys pressed before the box appeared are ignored.
		// frameCount then advances once per 50 ms frame until a result is set.
		for (this.screen.clearKeys(); result == 0; this.screen.frameCount++) {
			if ((key = this.screen.pollKey()) != 0) {
				// When the text overflows, every key also goes to the scroller, and dismiss keys
				// are still tested below.
				if (this.screen.scrollMax > 0) {
					this.screen.scrollPos = ScreenUtil.moveCursor(this.screen.scrollPos, this.screen.scrollMax, key, 2);
				}
				switch (key) {
				case -8:
				case -7:
					if ((this.flags & 0x7) == 0) {
						result = 4;
					}
					// For this key group, flag 0x2 wins over 0x4.
					if ((this.flags & 0x2) == 2) {
						result = 2;
					} else if ((this.flags & 0x4) == 4) {
						result = 4;
					}
					break;
				case -6:
				case -5:
				case Canvas.KEY_STAR:
				case Canvas.KEY_NUM5:
					if ((this.flags & 0x7) == 0) {
						result = 4;
					}
					if ((this.flags & 0x1) == 1) {
						result = 1;
					}
					// Flag 0x4 is tested last, so it overrides the 1 set by flag 0x1.
					if ((this.flags & 0x4) == 4) {
						result = 4;
					}
					break;
				}
			}
			// Keeps the game's frame counter and redraw bit moving while this loop runs.
			this.game.dirtyFlags |= 1;
			this.game.frameCounter[0]++;
			this.screen.refresh();
			ScreenUtil.sleep(50);
		}
		this.screen.clearKeys();
		this.icon = null;
		if (this.options != null) {
			// The selected option goes above the low byte: with selected 2 and result 1 the return
			// value is 0x201.
			result |= this.selected << 8;
		}
		lines = null;
		this.wrapped = null;
		this.title = "";
		this.options = null;
		animOffset = 0;
		// Bit 8 of the caller's flags requests a full redraw once the box is gone, by setting all
		// seven low dirty bits.
		if ((boxFlags & 8) != 0) {
			this.game.dirtyFlags = Byte.MAX_VALUE;
			this.screen.refresh();
		}
		return result;
	}

	/**
	 * Reveals source in order rather than wrapping it. It stores the box geometry, then waits for
	 * a key before every even line after the first. In modes 1 and 2 it copies each line into
	 * wrapped, so paintLine shows at most two new lines per key press.
	 */
	private void wrapText(String[] source, int height, int width, int y, int boxMode) {
		this.lineIndex = 0;
		this.charIndex = 0;
		this.lineOffset = 0;
		this.wrapped = null;
		this.screen.clearKeys();
		this.boxHeight = (short) height;
		this.boxWidth = (short) width;
		this.boxY = (short) y;
		// wrapped matches source in length; entries past the current line stay null.
		this.wrapped = new String[source.length];
		this.wrapped[0] = "";

		for (int line = 0; line < source.length; ++line) {
			this.charIndex = 1;
			// wait for a key after every two lines
			if (line % 2 == 0 && line > 0) {
				// Keeps counting frames and refreshing while it waits, so the box stays animated
				// until a key arrives.
				while (this.screen.pollKey() == 0) {
					this.screen.frameCount++;
					this.game.frameCounter[0]++;
					this.game.dirtyFlags |= 1;
					this.screen.refresh();
					ScreenUtil.sleep(50);
				}

				this.screen.clearKeys();
			}

			// paintLine ends its window on lineIndex, so this moves the visible lines forward.
			this.lineIndex = line;
			switch (boxMode) {
			case 1:
			case 2:
				this.wrapped[line] = source[line];
				this.screen.frameCount++;
				// lineOffset counts the revealed characters plus one per line.
				this.lineOffset += (short) (this.wrapped[line].length() + 1);
				break;
			default:
			}
		}

		this.screen.clearKeys();
	}

	/**
	 * Draws up to maxLines of the revealed lines, ending at lineIndex, one character at a time so
	 * that inline colour codes can change the colour partway through a line.
	 */
	private void paintLine(Graphics graphics, int x, int y, short[] iconData,
			int maxLines, int color) {
		byte colorCode = 0;
		int drawY = y;
		switch (mode) {
		case 1:
			// Mode 1 prints the title followed by a colon at the left and moves the text down one
			// line. Mode 2 centres the title and draws the icon 10 pixels left of it.
			if (!this.title.equals("")) {
				graphics.setColor(16767093);
				graphics.drawString(String.valueOf(this.title) + ":", 8, y, 0);
				drawY = y + this.screen.lineHeight;
			}
			break;
		case 2:
			if (iconData != null && !this.title.equals("")) {
				this.screen.drawSprite(
						graphics,
						iconData,
						ScreenUtil.screenWidth / 2 - this.screen.font.stringWidth(this.title) / 2 - 10,
						y + 3, 9, -1, null);
				graphics.setColor(16767093);
				graphics.drawString(
						this.title,
						ScreenUtil.screenWidth / 2 - this.screen.font.stringWidth(this.title) / 2, y,
						0);
				drawY = y + this.screen.lineHeight;
			}
		}
		graphics.setClip(x, y, ScreenUtil.screenWidth, this.boxHeight);
		int count;
		if ((count = this.wrapped.length) > maxLines) {
			count = maxLines;
		}

		int first;
		if ((first = this.lineIndex - count + 1) < 0) {
			first = 0;
		}
		for (int row = 0; row < count; ++row) {
			int index = (row + first) % this.wrapped.length;
			// Lines not yet revealed are null, which ends the window.
			if (this.wrapped[index] == null) {
				break;
			}
			int offsetX = 0;

			// '&' followed by a digit selects a colour, '*' resets it
			for (int pos = 0; pos < this.wrapped[index].length(); ++pos) {
				if (this.wrapped[index].charAt(pos) == '&') {
					colorCode = (byte) Integer.parseInt(this.wrapped[index].substring(
							pos + 1, pos + 2));
				} else if (this.wrapped[index].charAt(pos) == '*') {
					colorCode = 0;
				} else if (pos <= 0 || this.wrapped[index].charAt(pos - 1) != '&') {
					// When a later row starts while a colour is still active, the row is prefixed
					// with '&' and that code so the colour is kept on later paints. The current
					// character is then drawn once the loop reaches its new position two
					// characters on.
					if (pos != 0 || row == 0 || index == this.wrapped.length - 1
							|| colorCode == 0) {
						switch (colorCode) {
						case 1:
							graphics.setColor(16762112);
							break;
						case 2:
							graphics.setColor(7402495);
							break;
						default:
							graphics.setColor(color);
						}

						// Mode 2 centres each line in the box using screen.textWidth of the whole
						// line.
						if (mode == 2) {
							graphics.drawString(
									String.valueOf(this.wrapped[index].charAt(pos)),
									x + 1 + offsetX + this.boxWidth / 2 - this.screen.textWidth(this.wrapped[index])
											/ 2, drawY, 0);
						} else {
							graphics.drawString(
									String.valueOf(this.wrapped[index].charAt(pos)), x
											+ 1 + offsetX, drawY, 0);
						}

						offsetX += this.screen.font.stringWidth(String.valueOf(this.wrapped[index].charAt(pos)));
					} else {
						this.wrapped[index] = "&"
								+ colorCode
								+ this.wrapped[index];
					}
				}
			}

			drawY += this.screen.lineHeight;
		}

		graphics.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
	}

	/**
	 * Draws up to height / lineHeight lines starting at firstLine, beside an optional icon, then
	 * adds scroll arrows from the screen's scroll state; with height 50 and lineHeight 12 that is
	 * 4 lines.
	 */
	final void paintText(Graphics graphics, int x, int y, int width, int height,
			String[] text, int firstLine, short[] iconData) {
		Object unused = null;
		if (ScreenUtil.isBlocked()) {
			return;
		}
		int indent = 0;
		if (iconData != null) {
			short[] bounds = new short[4];
			// The icon is shifted by its bounds so its top-left corner lands at x, y, and the text
			// is indented by the icon's width.
			this.screen.getSpriteBounds(0, 0, iconData[0], bounds, -1);
			this.screen.drawSprite(graphics, iconData, x - bounds[0], y - bounds[1], this.screen.frameCount,
					-1, null);
			indent += bounds[2] - bounds[0];
		}

		graphics.setClip(x, y, width, height);
		int drawY = y + 1;
		int visibleLines = height / this.screen.lineHeight;

		for (int row = 0; row < visibleLines; ++row) {
			int index;
			if ((index = row + firstLine) >= text.length) {
				break;
			}

			// Lines starting with '#' have the marker dropped and use a different colour, with one
			// pixel of space added above and below.
			if (text[index].length() > 0 && text[index].charAt(0) == '#') {
				++drawY;
				ScreenUtil.drawOutlinedText(text[index].substring(1), x + indent + 1, drawY, graphics,
						16776704, 0);
				++drawY;
			} else {
				ScreenUtil.drawOutlinedText(text[index], indent + x + 1, drawY, graphics, 16776875, 0);
			}

			drawY += this.screen.lineHeight;
		}

		graphics.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		// The up arrow shows when the text is scrolled down, and the down arrow while scrollPos +
		// 1 is below scrollMax.
		if (this.screen.scrollPos > 0) {
			this.screen.drawSprite(graphics, this.screen.arrowSprite, ScreenUtil.screenWidth / 2 - 1, ScreenUtil.screenHeight - 8, 1, 6,
					null);
		}

		if (this.screen.scrollPos + 1 < this.screen.scrollMax) {
			this.screen.drawSprite(graphics, this.screen.arrowSprite, ScreenUtil.screenWidth / 2 + 8, ScreenUtil.screenHeight - 8, 1, 5,
					null);
		}
	}

	/**
	 * Draws the current box from the state set by run, switching on the static mode.
	 */
	final void paint(Graphics graphics) {
		int left = (ScreenUtil.screenWidth - this.boxWidth) / 2;
		int top = this.boxY;
		int bottom = this.boxY + this.boxHeight;
		int arrowX = ScreenUtil.screenWidth - 2;

		switch (mode) {
		case 0:
			this.screen.drawPanel(graphics, left, top, this.boxWidth, Math.min(this.contentHeight, this.boxHeight), 1248525,
					17, 16, 1, 6, 2);
			this.paintText(graphics, left + 4, top + 2, this.boxWidth, this.boxHeight,
					lines, this.screen.scrollPos, this.icon);
			break;
		case 1:
		case 2:
			// The panel grows from the centre: with screenWidth 176 and animPercent 40, halfWidth
			// is 83, the width is 166 * 40 / 100 = 66 and x is 5 + 83 - 33 = 55.
			int halfWidth = (ScreenUtil.screenWidth - 10) / 2;
			int frameY = top + (this.contentHeight / 2 - this.contentHeight / 2
					* this.animPercent / 100);
			this.screen.drawPanel(graphics, 5 + (halfWidth - halfWidth * this.animPercent / 100), frameY,
					(ScreenUtil.screenWidth - 10) * this.animPercent / 100,
					(this.contentHeight + 5) * this.animPercent / 100, 1248525, 17, 17,
					1, 6, 2);
			// Text waits until the panel is full size and wrapText has started. Mode 2 shows at
			// most two lines, or fewer if the text is shorter.
			if (this.animPercent >= 100 && this.wrapped != null) {
				if (mode == 2) {
					int count;
					if ((count = lines.length) > 2) {
						count = 2;
					}

					this.paintLine(graphics, left, top + 2, this.icon, count, 16776875);
				} else {
					this.paintLine(graphics, left + 4, top + 2, this.icon, 2, 16776875);
				}
			}

			// Moves the continue arrow in and down so it sits on the larger panel.
			arrowX -= 5;
			bottom += 2;
			break;
		case 3:
			// Mode 3 draws a divider as wide as the first line plus 8 pixels on each side, at
			// three quarters of the screen height.
			this.screen.saveMenu.drawDivider(graphics,
					ScreenUtil.screenWidth / 2 - this.screen.font.stringWidth(lines[0]) / 2 - 8,
					ScreenUtil.screenHeight - ScreenUtil.screenHeight / 4,
					ScreenUtil.screenWidth / 2 + this.screen.font.stringWidth(lines[0]) / 2 + 8);
			if (this.screen.saveMenu.scroll == 0) {
				graphics.setColor(13948116);
				graphics.drawString(
						lines[0],
						ScreenUtil.screenWidth / 2 - this.screen.font.stringWidth(lines[0]) / 2,
						ScreenUtil.screenHeight - ScreenUtil.screenHeight / 4, 0);
			}
			break;
		case 4:
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);

			// vertical text, one column per line, the newest column fading in
			for (int line = 0; line < this.charIndex + 1; ++line) {
				int charY = 0;
				if (this.charIndex == line) {
					ScreenUtil.setTextStyle(graphics, 0, animOffset);
				} else {
					graphics.setColor(0);
				}

				for (int pos = 0; pos < lines[line].length(); ++pos) {
					graphics.drawString(
							String.valueOf(lines[line].charAt(pos)),
							ScreenUtil.screenWidth / 2 + this.boxY - line * this.screen.lineHeight - this.screen.lineHeight / 2,
							charY + this.screen.lineHeight / 2, 0);
					char ch;
					// Characters from 1 to 125 advance by their width plus 2; all others advance
					// by the full font height.
					if ((ch = lines[line].charAt(pos)) > 0 && ch < 126) {
						charY += this.screen.font.charWidth(lines[line].charAt(pos)) + 2;
					} else {
						charY += this.screen.font.getHeight();
					}
				}
			}
			break;
		case 5:
			// A negative animOffset marks the fade-out phase, which uses a different base colour
			// from the fade-in.
			if (animOffset < 0) {
				ScreenUtil.setTextStyle(graphics, 16777215, animOffset);
			} else {
				ScreenUtil.setTextStyle(graphics, 0, animOffset);
			}

			for (int line = 0; line < lines.length; ++line) {
				// Lines are centred horizontally and placed 20 pixels apart, as a block centred
				// vertically on screenHeight - (screenHeight - 90) / 4, which is 143 on a
				// 160-pixel screen.
				graphics.drawString(lines[line], ScreenUtil.screenWidth / 2
						- this.screen.font.stringWidth(lines[line]) / 2, ScreenUtil.screenHeight - (
						ScreenUtil.screenHeight - 90) / 4 - lines.length * 10 + line * 20, 0);
			}

			// A bottom of -20 keeps the option list from drawing in mode 5.
			bottom = -20;
		}
		graphics.setClip(left, top, this.boxWidth, this.boxHeight);
		if (this.options != null) {
			// Options start just below the text, are clipped to the box and stop at its bottom.
			int optionY = top + (lines.length * this.screen.lineHeight + 2);
			int centerX = left + this.boxWidth / 2;

			for (int option = 0; option < this.options.length && optionY < bottom; optionY += this.screen.lineHeight, option++) {
				int halfText = this.screen.font.stringWidth(this.options[option]) / 2;
				ScreenUtil.drawOutlinedText(
						this.options[option],
						centerX - halfText,
						optionY,
						graphics,
						option == this.selected ? 9568433 : 7340168,
						13619151);
				if (option == this.selected) {
					this.screen.drawSprite(graphics, this.screen.arrowSprite, centerX - halfText - 2, optionY + this.screen.lineHeight / 2, 2, 0,
							null);
					this.screen.drawSprite(graphics, this.screen.arrowSprite, centerX + halfText + 2, optionY + this.screen.lineHeight / 2, 2, 1,
							null);
				}
			}
		}

		graphics.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
		// The continue arrow shows only when no soft-key flag is set and only in modes 0 to 3. It
		// blinks by hiding for frames 0 to 2 of every 9.
		if ((this.flags & 0x7) == 0 && this.screen.frameCount / 3 % 3 != 0 && mode < 4) {
			this.screen.drawSprite(graphics, this.screen.arrowSprite, arrowX, bottom - 1, 1, 0, null);
		}

		// Soft-key hints: flag 0x2 draws two arrow frames in the bottom-right corner and flag 0x1
		// in the bottom-left, matching the keys that give results 2 and 1.
		if ((this.flags & 0x2) == 2) {
			this.screen.drawSprite(graphics, this.screen.arrowSprite, ScreenUtil.screenWidth - 16 - 4, ScreenUtil.screenHeight - 18 - 4,
					1, 4, null);
			this.screen.drawSprite(graphics, this.screen.arrowSprite, ScreenUtil.screenWidth - 4 - 4, ScreenUtil.screenHeight - 4 - 4, 1,
					2, null);
		}

		if ((this.flags & 0x1) == 1) {
			this.screen.drawSprite(graphics, this.screen.arrowSprite, 4, ScreenUtil.screenHeight - 18 - 4, 1, 4, null);
			this.screen.drawSprite(graphics, this.screen.arrowSprite, 16, ScreenUtil.screenHeight - 4 - 4, 1, 1, null);
		}

	}
}

/*
 * Draws the framed panels, cursors and scrolling detail lists of the game's card and inventory
 * screens. It also turns item, material and recipe table rows into list entries, detail text and
 * stat changes on the player. Most positions come from ScreenUtil.getFramePoint on panelSprite
 * centred on the screen, so layout follows points stored in sprite frames. buildEntries fills
 * entries with 4-byte rows, buildDetails turns one row into the parallel lines and values arrays,
 * and drawList renders those from scrollTop. applyBonus and applyItemChange write into
 * game.player, while onBack and closeScreen leave the screen by changing game state and emptying
 * game.panels.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Holds the cursor, page and list state that the drawing methods read and the input methods
 * change; onTick and draw do nothing here and can be overridden.
 */
public class CardPanel {
    protected Game2 game;
    protected ScreenUtil renderer;
    /**
     * Static, so one value is shared by every panel instance; onBack resets it to -1.
     */
    protected static byte selectedIndex = -1;
    /**
     * Compared against tile numbers 0 to 5 in drawSlotPanel; any other value means no tile gets
     * the selection marker.
     */
    protected short focusIndex;
    protected short pageIndex;
    protected short pageStart;
    /**
     * Read by drawSlotPanel (marker only when 0, part index 14 + mode - 2) and by buildDetails,
     * where mode 3 turns a price of 1 into "0" instead of "2". buildEntries has a parameter of the
     * same name that hides this field.
     */
    protected byte mode;
    protected byte level = 0;
    /**
     * Rows of four bytes: [0] table index, [1] upgrade level, [2] count, [3] item type.
     * buildDetails and calcValue read rows in this layout, and the array is null when buildEntries
     * finds nothing.
     */
    public byte[][] entries;
    protected byte[] buffer;
    /**
     * Parallel to values: lines[i] is the label and values[i] the right-hand text of row i. values
     * keeps 20 slots while lines is cut to the real row count, so lines.length is the row count.
     */
    protected String[] lines;
    protected String[] values;
    /**
     * Number of 26-pixel rows that drawList shows at once, starting at scrollTop.
     */
    protected byte visibleCount;
    /**
     * Height that drawList centres its visible rows in.
     */
    protected short contentHeight;
    protected short scrollTop;
    /**
     * Selects which buttons drawList draws under the list and how many choices updateSubIndex
     * cycles through; 0 means no buttons and no button marker.
     */
    protected byte pageType;
    /**
     * Index of the highlighted button; drawList moves its marker 47 pixels per step, matching the
     * button spacing.
     */
    protected byte subIndex;

    /**
     * Reads game.screenUtil at once and keeps it as renderer, so the game must have created its
     * ScreenUtil before any panel is built.
     */
    public CardPanel(Game2 game) {
        this.game = game;
        renderer = game.screenUtil;
        focusIndex = 0;
        pageIndex = 0;
        pageStart = 0;
        mode = 0;
        buffer = new byte[3];
        lines = null;
        values = null;
        visibleCount = 0;
        contentHeight = 0;
        subIndex = 0;
        level = 0;
        scrollTop = 0;
        pageType = 0;
    }

    void onTick(int elapsed) {
    }

    void draw(Graphics g) {
    }

    /**
     * Draws the backdrop of a card screen around frame slot of panelSprite, then slot-specific
     * extras: a bar for slots below 5, a boxed sprite and score for slot 8, and for slots 0 and 1
     * six equipment tiles, an avatar box and the score. Bit 0 of selected stops after the
     * backdrop.
     */
    final void drawSlotPanel(Graphics g, int slot, int selected) {
        // Point 0 of the frame marks the top-left corner of the inner area; the three panels below
        // fill the screen above it and the strips to its left and right.
        short[] centerPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 0);
        renderer.drawPanel(g, 0, 0, ScreenUtil.screenWidth, centerPos[1], 11044944, 18, 18, 1, 3, -1);
        renderer.drawPanel(g, 0, centerPos[1], centerPos[0], ScreenUtil.screenHeight - centerPos[1], 11044944, 18, 18, 1, 3, -1);
        renderer.drawPanel(g, ScreenUtil.screenWidth - centerPos[0], centerPos[1], centerPos[0], ScreenUtil.screenHeight - centerPos[1], 11044944, 18, 18, 1, 3, -1);
        // Point 1 marks where the dark inner area ends; the lighter panel fills everything below
        // it, and the next call fills the dark area between points 0 and 1.
        short[] topPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 1);
        renderer.drawPanel(g, centerPos[0], topPos[1], ScreenUtil.screenWidth - (centerPos[0] << 1), ScreenUtil.screenHeight - topPos[1], 11044944, 18, 18, 1, 3, -1);
        renderer.drawPanel(g, centerPos[0], centerPos[1], ScreenUtil.screenWidth - (centerPos[0] << 1), topPos[1] - centerPos[1], 1248525, 18, 18, 1, 6, 0);
        // Callers set bit 0 to get only the framed background, without the slot sprite, tiles or
        // score.
        if ((selected & 1) != 0) {
            return;
        }
        if (slot < 5) {
            // Points 11 and 12 give the ends of a 6-pixel bar drawn 4 pixels above point 11's y.
            short[] offset1 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 11);
            short[] offset2 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 12);
            renderer.drawPanel(g, offset1[0], offset1[1] - 4, offset2[0] - offset1[0], 6, 1248525, 18, 18, 1, 6, -1);
        } else if (slot == 8) {
            short[] offset1 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 5);
            short[] offset2 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 6);
            renderer.drawPanel(g, offset1[0], offset1[1], offset2[0] - offset1[0], offset2[1] - offset1[1], 1248525, 18, 18, 0, 0, 0);
            // The sprite is centred in the box between points 5 and 6 by taking the midpoint and
            // stepping back 14 and 7 pixels; its part number follows mode, so mode 3 gives part
            // 15.
            renderer.drawSprite(g, renderer.panelSprite, offset1[0] + ((offset2[0] - offset1[0]) / 2) - 14, offset1[1] + ((offset2[1] - offset1[1]) / 2) - 7, 5, 14 + mode - 2, null);
            short[] offset3 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 2);
            game.screenUtil.drawNumberText(g, offset3[0] + 8, offset3[1] - 3, String.valueOf(game.player.score), false, 4, 7);
        }
        // The slot's own frame is drawn after the panels so it sits on top of them.
        renderer.drawSprite(g, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, -1, null);
        if (slot < 2) {
            // Bobbing offset from 1 to 3: frameCounter[0] values 0-1 give 1, 2-3 give 2, 4-5 give
            // 3, then it repeats.
            int step = (game.frameCounter[0] / 2) % 3 + 1;
            int selectX = -1;
            int selectY = -1;
            for (int i = 0; i < 6; i++) {
                // Tiles use points 16 to 21 of the frame, one per equipment slot, each 18 by 18
                // pixels centred on its point.
                short[] tileOffset = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, i + 16);
                g.setColor(3684408);
                g.drawRect(tileOffset[0] - 9, tileOffset[1] - 9, 18, 18);
                // The dark rectangle is drawn twice, once shifted by one pixel, and the light one
                // is drawn over the first, so only a dark edge shows on the bottom and right as a
                // shadow.
                g.drawRect(tileOffset[0] - 8, tileOffset[1] - 8, 18, 18);
                g.setColor(16773291);
                g.drawRect(tileOffset[0] - 9, tileOffset[1] - 9, 18, 18);
                // player.state[14 + i] holds an item index plus one, with 0 meaning empty. Each
                // item uses two icon parts, 2n and 2n + 1, so state 4 draws parts 6 and 7.
                if (game.player.state[i + 14] > 0) {
                    renderer.drawSprite(g, renderer.iconSprite, tileOffset[0] - 9, tileOffset[1] - 9, 7, (game.player.state[i + 14] - 1) << 1, null);
                    int shiftedVal = game.player.state[i + 14] - 1;
                    int quantity = (shiftedVal << 1) + 1;
                    renderer.drawSprite(g, renderer.iconSprite, tileOffset[0] - 9, tileOffset[1] - 9, 7, quantity, null);
                }
                if (i == focusIndex) {
                    // The marker is placed 6 pixels in from the tile centre and moves with step,
                    // so it bobs diagonally.
                    selectX = (tileOffset[0] - step) + 6;
                    selectY = (tileOffset[1] - step) + 6;
                }
            }
            // selectX stays -1 unless focusIndex matched a tile, so an out-of-range focusIndex
            // draws no marker; only slot 1 in mode 0 shows it.
            if (slot == 1 && selectX != -1 && selectY != -1 && mode == 0) {
                renderer.drawSprite(g, renderer.iconSprite, selectX, selectY, 5, 2, null);
            }
            // Points 14 and 15 bound the avatar box, outlined with the same shadow and highlight
            // scheme as the tiles.
            short[] offset4 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 14);
            short[] offset5 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 15);
            g.setColor(3684408);
            g.drawRect(offset4[0], offset4[1], offset5[0] - offset4[0], offset5[1] - offset4[1]);
            g.drawRect(offset4[0] + 1, offset4[1] + 1, offset5[0] - offset4[0], offset5[1] - offset4[1]);
            g.setColor(16773291);
            g.drawRect(offset4[0], offset4[1], offset5[0] - offset4[0], offset5[1] - offset4[1]);
            // The player's frame sprite is drawn 2 pixels left of the box centre and 15 pixels
            // above its bottom, using game.avatarImage.
            renderer.drawSprite(g, game.player.frames[1], (offset5[0] - ((offset5[0] - offset4[0]) / 2)) - 2, offset5[1] - 15, game.frameCounter[0] / 2, -1, game.avatarImage);
            short[] offset6 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slot, 2);
            game.screenUtil.drawNumberText(g, offset6[0] + 8, offset6[1] - 3, String.valueOf(game.player.score), false, 4, 7);
        }
    }

    final void drawArrows(Graphics g, int frame, int j, int k) {
        // Point 13 of the frame is the anchor; the left arrow sits 30 pixels left of it and the
        // right one 15 pixels right, and both move outward by step.
        short[] offset = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, frame, 13);
        int step = (game.frameCounter[0] / 2) % 3 + 1;
        renderer.drawSprite(g, renderer.iconSprite, (offset[0] - 30) - step, offset[1] - 7, 5, 0, null);
        renderer.drawSprite(g, renderer.iconSprite, offset[0] + step + 15, offset[1] - 7, 5, 1, null);
    }

    /**
     * Draws two corner pieces along the line height - 18: one at x with part part beside it, and
     * one at the x-position passed as width with part 2 beside it.
     */
    final void drawConnectors(Graphics g, int x, int width, int part, int height) {
        renderer.drawSprite(g, renderer.arrowSprite, x, height - 18, 1, 4, null);
        renderer.drawSprite(g, renderer.arrowSprite, x + 12, height - 4, 1, part, null);
        renderer.drawSprite(g, renderer.arrowSprite, width, height - 18, 1, 4, null);
        renderer.drawSprite(g, renderer.arrowSprite, width + 12, height - 4, 1, 2, null);
    }

    /**
     * Returns the vertical distance from the top point to the bottom point, both read from frames
     * of panelSprite centred on the screen. The result is negative when the bottom point lies
     * higher, and it is cut to a short.
     */
    final short slotHeight(int topFrame, int topPart, int bottomFrame, int bottomPart, boolean flag) {
        short[] top = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, topFrame, topPart);
        short[] bottom = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, bottomFrame, bottomPart);
        return (short) (bottom[1] - top[1]);
    }

    final void closeScreen(int key, int card) {
        // The key moves card over 5 positions through ScreenUtil.moveCursor; the game state is
        // then set to the result plus 6, so card 0 opens state 6.
        byte target = (byte) ScreenUtil.moveCursor(card, 5, key, 5);
        game.setState(0, target + 6, true);
        // Every panel is dropped and the emptied list's storage is released before the new state
        // draws.
        game.panels.removeAllElements();
        game.panels.trimToSize();
    }

    /**
     * Moves a cursor over a grid of the given columns and rows holding items 0..lastIndex, using the key code
     * to pick horizontal, vertical or diagonal movement; other keys leave the index unchanged
     * apart from the final clamp.
     */
    static int moveIndex(int index, int rows, int columns, int lastIndex, int key) {
        // The flat index is split into a column and a row for a grid columns wide; with columns = 6 and index
        // = 13 that gives row 2, column 1.
        int column = index % columns;
        int row = index / columns;
        switch (key) {
            case -4:
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                // Every row but the last wraps across the full width columns; the last row only holds
                // (lastIndex % columns) + 1 cells, so horizontal movement there wraps over that shorter count.
                if (row + 1 < rows) {
                    column = ScreenUtil.moveCursor(column, columns, key, 5);
                    break;
                } else {
                    // With lastIndex 13 and columns 6 the last row holds 13 % 6 + 1 = 2 cells, so
                    // left and right there wrap between columns 0 and 1.
                    column = ScreenUtil.moveCursor(column, (lastIndex % columns) + 1, key, 5);
                    break;
                }
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM8:
                // Both branches do the same vertical move; a landing cell past lastIndex in the last row
                // is caught by the clamp on return.
                if (column < (lastIndex % columns) + 1) {
                    row = ScreenUtil.moveCursor(row, rows, key, 6);
                    break;
                } else {
                    row = ScreenUtil.moveCursor(row, rows, key, 6);
                    break;
                }
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                // diagonal keys move horizontally like left/right
                int keyCode = key == Canvas.KEY_NUM7 ? -3 : -4;
                if (row + 1 < rows) {
                    column = ScreenUtil.moveCursor(column, columns, keyCode, 5);
                    break;
                } else {
                    column = ScreenUtil.moveCursor(column, (lastIndex % columns) + 1, keyCode, 5);
                    break;
                }
        }
        // The row/column pair is folded back into a flat index and clamped to the last valid index
        // lastIndex, so a move into the short final row never lands past the end.
        return (row * columns) + column > lastIndex ? lastIndex : (row * columns) + column;
    }

    /**
     * Draws a 16-pixel-wide bar whose left edge is x - 16, from y down to height, with arrow caps
     * at both ends. The thumb moves over a track of (height - y) - 47 pixels.
     */
    final void drawScrollBar(Graphics g, int x, int y, int width, int height, int currentIndex, int itemCount) {
        g.setColor(4997945);
        // Example: y 20 and height 220 give a track of 153; with currentIndex 2 of 5 items the
        // thumb sits at 20 + 18 + 153 * 2 / 4 = 114.
        int trackSize = ((height - y) - 36) - 11;
        g.setColor(1248525);
        g.fillRect(x - 16, y, 16, height - y);
        g.setColor(7037035);
        g.drawRect((x - 16) - 2, y, 18, height - y);
        g.setColor(3684408);
        g.drawRect((x - 16) - 1, y + 1, 18, (height - y) - 1);
        renderer.drawSprite(g, renderer.arrowSprite, x - 16, y, 1, 4, null);
        renderer.drawSprite(g, renderer.arrowSprite, (x - 16) + 4, y + 5, 1, 6, null);
        renderer.drawSprite(g, renderer.arrowSprite, width - 16, height - 18, 1, 4, null);
        renderer.drawSprite(g, renderer.arrowSprite, (width - 16) + 4, (height - 18) + 5, 1, 5, null);
        // One item or none leaves no range to divide over, so the thumb stays at the top. The
        // check also keeps itemCount - 1 from being zero.
        if (itemCount <= 1) {
            renderer.drawSprite(g, renderer.arrowSprite, (x - 16) + 3, y + 18, 1, 7, null);
            return;
        }
        renderer.drawSprite(g, renderer.arrowSprite, (x - 16) + 3, y + 18 + trackSize * currentIndex / (itemCount - 1), 1, 7, null);
    }

    /**
     * Leaves the panel screen unless ScreenUtil reports a block. It returns to
     * renderer.previousState, clears the shared selection and all panels, resets the renderer,
     * then updates cooldowns on a player if one exists.
     */
    final void onBack() {
        if (ScreenUtil.isBlocked()) return;
        game.setState(0, renderer.previousState, true);
        selectedIndex = -1;
        game.panels.removeAllElements();
        renderer.resetState();
        if (game.player != null) {
            game.player.updateCooldowns(false);
        }
    }

    /**
     * Fills entries for one of three lists. Mode 1 lists table items that the current class may
     * use, mode 2 lists what the player owns, and any other mode lists discovered recipes. Each
     * list counts its matches first, then allocates the array and fills it in a second pass with
     * the same test. entries is left null when nothing matches.
     */
    final void buildEntries(int mode) {
        entries = null;
        int total = 0;
        if (mode == 1) {
            // Rows run from 0 to itemData.size() / 2 - 2; both passes use the same bound so the
            // counts agree.
            for (int row = 0; row <= (game.screenUtil.itemData.size() / 2) - 2; row++) {
                int classMask = ScreenUtil.readTable(renderer.itemData, row, 12, 0, null, false);
                // Column 12 is a bit mask with one bit per class; classIndex 2 needs bit 2 set, so
                // a mask of 5 (bits 0 and 2) passes.
                if (((classMask >> game.classIndex) & 1) == 1) {
                    total++;
                }
            }
            if (total > 0) {
                entries = new byte[total][4];
                int index = 0;
                for (int row = 0; row <= (game.screenUtil.itemData.size() / 2) - 2; row++) {
                    int classMask = ScreenUtil.readTable(renderer.itemData, row, 12, 0, null, false);
                    if (((classMask >> game.classIndex) & 1) == 1) {
                        int type = ScreenUtil.readTable(renderer.itemData, row, 1, 0, null, false);
                        // Rows from 121 on are stored as offsets from 121 in both byte 0 and byte
                        // 1, and calcValue and buildDetails add the 121 back for type 10; earlier
                        // rows keep their row number with level 0.
                        if (row >= 121) {
                            entries[index][0] = (byte) (row - 121);
                            entries[index][1] = entries[index][0];
                        } else {
                            entries[index][0] = (byte) row;
                            entries[index][1] = 0;
                        }
                        entries[index][2] = 1;
                        entries[index][3] = (byte) type;
                        index++;
                    }
                }
            }
        } else if (mode == 2) {
            for (int id = 0; id < game.player.itemRecords.length; id++) {
                if (game.player.itemRecords[id][2] > 0) {
                    total++;
                }
            }
            // The array holds inventory entries first, then item records with a positive count.
            int size = total + game.player.inventoryEntries.size();
            if (size > 0) {
                entries = new byte[size][4];
                int index = 0;
                for (int n = 0; n < game.player.inventoryEntries.size(); n++) {
                    byte[] item = (byte[]) game.player.inventoryEntries.elementAt(n);
                    if (item[2] > 0) {
                        entries[index][0] = item[0];
                        entries[index][1] = item[1];
                        entries[index][2] = item[2];
                        entries[index][3] = item[3];
                        index++;
                    }
                }
                for (int id = 0; id < game.player.itemRecords.length; id++) {
                    if (game.player.itemRecords[id][2] > 0) {
                        entries[index][0] = (byte) id;
                        // Records of type 10 point to themselves; other records take material
                        // table column 1 of row id - 7, plus 7, so id 9 reads material row 2.
                        if (game.player.itemRecords[id][3] == 10) {
                            entries[index][1] = (byte) id;
                        } else {
                            entries[index][1] = (byte) (ScreenUtil.readTable(renderer.materialData, id - 7, 1, 0, null, false) + 7);
                        }
                        entries[index][2] = game.player.itemRecords[id][2];
                        entries[index][3] = game.player.itemRecords[id][3];
                        index++;
                    }
                }
            }
        } else {
            for (int recipe = 0; recipe < game.player.discoveredFlags.length; recipe++) {
                // The byte cast turns the table value into a signed byte; -1 marks a recipe row
                // with no linked item, which is never listed.
                int linked = (byte) ScreenUtil.readTable(renderer.recipeData, recipe, 0, 0, null, false);
                // A recipe is listed when it or its linked item has been discovered.
                if (linked != -1 && (game.player.discoveredFlags[recipe] == 1 || game.player.discoveredFlags[linked] == 1)) {
                    total++;
                }
            }
            if (total > 0) {
                entries = new byte[total][4];
                int index = 0;
                for (int recipe = 0; recipe < game.player.discoveredFlags.length; recipe++) {
                    int linked = (byte) ScreenUtil.readTable(renderer.recipeData, recipe, 0, 0, null, false);
                    if (linked != -1 && (game.player.discoveredFlags[recipe] == 1 || game.player.discoveredFlags[linked] == 1)) {
                        entries[index][0] = (byte) recipe;
                        byte bestLevel = 0;
                        // Byte 1 becomes the highest level of the linked item held, looking in the
                        // inventory and then the six grid slots. Grid slots store index plus one,
                        // hence the - 1, and 0 is used when the player holds none.
                        for (int n = 0; n < game.player.inventoryEntries.size(); n++) {
                            byte[] item = (byte[]) game.player.inventoryEntries.elementAt(n);
                            if (linked == item[0] && item[1] > bestLevel) {
                                bestLevel = item[1];
                            }
                        }
                        for (int slot = 0; slot < 6; slot++) {
                            if (linked == game.player.gridSlots[slot][0] - 1 && game.player.gridSlots[slot][1] > bestLevel) {
                                bestLevel = game.player.gridSlots[slot][1];
                            }
                        }
                        entries[index][1] = bestLevel;
                        entries[index][2] = 1;
                        entries[index][3] = (byte) ScreenUtil.readTable(renderer.itemData, recipe, 1, 0, null, false);
                        index++;
                    }
                }
            }
        }
    }

    /**
     * Draws the visible part of lines and values, one 26-pixel row each, then the side arrows, the
     * buttons for pageType, the button marker and the scroll arrows. lines and values must have
     * been built by buildDetails first.
     */
    final void drawList(Graphics g, int frame) {
        short[] offset = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, frame, 0);
        short y = offset[1];
        short x = offset[0];
        // Rows are centred vertically: contentHeight 200 with 6 visible rows gives (200 - 156) / 2
        // = 22, so the first row starts 32 pixels below point 0.
        int yPos = offset[1] + 10 + ((contentHeight - (visibleCount * 26)) / 2);
        // Declared outside the loop, so a colour set by a "#n" line carries over to later lines
        // that have no prefix.
        int color = 0;
        for (int row = 0; row < visibleCount; row++) {
            int listIndex = row + scrollTop;
            if (listIndex > lines.length - 1) {
                break;
            }
            int textStart = 0;
            // "#n" prefix selects the color tier of the line
            if (lines[listIndex].charAt(0) == '#') {
                // Only one digit is read after '#', and the prefix is skipped by starting the text
                // at index 2.
                color = Integer.parseInt(lines[listIndex].substring(1, 2));
                textStart = 2;
            }
            // A line starting with '&' is drawn as plain text in one fixed colour, with no boxes
            // and no value.
            if (lines[listIndex].charAt(0) == '&') {
                g.setColor(16730624);
                g.drawString(lines[listIndex].substring(1), offset[0] + 12, yPos, 0);
            } else if (listIndex == 0) {
                // The first line is the header built by buildDetails as level/index/type/name, so
                // split[0] is the level, split[1] the table index, split[2] the type and split[3]
                // the name.
                String[] split = ScreenUtil.split(lines[listIndex], '/');
                byte value = (byte) Integer.parseInt(split[0]);
                if (frame == 1) {
                    // Types 10 and up take their icon from set 8 using byte 0 of split as the
                    // index, and force label tier 6; other types use set 7 with the table index,
                    // and the level stays as the label tier.
                    if (Integer.parseInt(split[2]) >= 10) {
                        value = 6;
                        renderer.drawSprite(g, renderer.iconSprite, offset[0] + 12, yPos, 8, Integer.parseInt(split[0]) << 1, null);
                        renderer.drawSprite(g, renderer.iconSprite, offset[0] + 12, yPos, 8, (Integer.parseInt(split[0]) << 1) + 1, null);
                    } else {
                        renderer.drawSprite(g, renderer.iconSprite, offset[0] + 12, yPos, 7, Integer.parseInt(split[1]) << 1, null);
                        renderer.drawSprite(g, renderer.iconSprite, offset[0] + 12, yPos, 7, (Integer.parseInt(split[1]) << 1) + 1, null);
                    }
                } else if (frame == 2) {
                    renderer.drawSprite(g, renderer.iconSprite, (offset[0] + 12) + 10, yPos + 10, 2, Integer.parseInt(split[1]), null);
                }
                // The header label is shifted 26 pixels right to leave room for the icon, and it
                // is coloured by the level, so level 2 uses tier 2.
                drawLabelPair(g, offset[0] + 12 + 26, yPos, split[3], values[listIndex], value, color);
            } else {
                drawLabelPair(g, offset[0] + 12, yPos, lines[listIndex].substring(textStart), values[listIndex], color, color);
            }
            yPos += 26;
        }
        short[] offset2 = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, frame, 1);
        // The left and right arrows sit at mid-screen height and move outward by the same 1-3 step
        // as the other markers.
        int step = (game.frameCounter[0] / 2) % 3 + 1;
        renderer.drawSprite(g, renderer.iconSprite, (x - 10) - step, ScreenUtil.screenHeight / 2 - 7, 5, 0, null);
        renderer.drawSprite(g, renderer.iconSprite, offset2[0] + step, ScreenUtil.screenHeight / 2 - 7, 5, 1, null);
        int buttonY = offset2[1];
        int btnX = x + 6;
        // Buttons are 47 pixels apart from x + 6; pages 2, 4 and 8 draw two, page 3 draws three
        // and pages 1, 5, 6 and 7 draw one, the same counts updateSubIndex wraps over.
        switch (pageType) {
            case 1:
                drawButton(g, btnX, buttonY, game.texts[49]);
                break;
            case 2:
                drawButton(g, btnX, buttonY, game.texts[50]);
                drawButton(g, btnX + 47, buttonY, game.texts[49]);
                break;
            case 3:
                drawButton(g, btnX, buttonY, game.texts[51]);
                drawButton(g, btnX + 47, buttonY, game.texts[52]);
                drawButton(g, btnX + 94, buttonY, game.texts[49]);
                break;
            case 4:
                drawButton(g, btnX, buttonY, game.texts[51]);
                drawButton(g, btnX + 47, buttonY, game.texts[49]);
                break;
            case 5:
                drawButton(g, btnX, buttonY, game.texts[3]);
                break;
            case 6:
                drawButton(g, btnX, buttonY, game.texts[4]);
                break;
            case 7:
                drawButton(g, btnX, buttonY, game.texts[6]);
                break;
            case 8:
                drawButton(g, btnX, buttonY, game.texts[54]);
                drawButton(g, btnX + 47, buttonY, game.texts[52]);
                break;
        }
        if (pageType > 0) {
            int btnHeight = 12;
            // The marker sits 26 pixels right of the button's left edge and 12 below its top,
            // moves 47 pixels per subIndex, and bobs by 1 to 3 pixels.
            int selectX = btnX + 2 + 12 + 12 + (subIndex * 47);
            int selectY = buttonY + btnHeight;
            int tick = game.frameCounter[0] / 2;
            renderer.drawSprite(g, renderer.iconSprite, selectX + (tick % 3) + 1, selectY + (tick % 3) + 1, 5, 2, null);
        }
        renderer.drawSprite(g, renderer.arrowSprite, ScreenUtil.screenWidth - 16, ScreenUtil.screenHeight - 18, 1, 4, null);
        renderer.drawSprite(g, renderer.arrowSprite, (ScreenUtil.screenWidth - 16) + 12, ScreenUtil.screenHeight - 4, 1, 2, null);
        // The up arrow shows only when rows are hidden above, and the down arrow below only when
        // scrollTop + visibleCount is short of lines.length.
        if (scrollTop > 0) {
            renderer.drawSprite(g, renderer.arrowSprite, (ScreenUtil.screenWidth / 2) - 4, y, 1, 6, null);
        }
        if (scrollTop + visibleCount < lines.length) {
            renderer.drawSprite(g, renderer.arrowSprite, (ScreenUtil.screenWidth / 2) - 4, offset2[1] - 8, 1, 5, null);
        }
    }

    /**
     * Sets the drawing colour for a tier 0 to 8 taken from a "#n" prefix or an item level; any
     * other value keeps the default, which is the same as tier 0.
     */
    static void setTierColor(Graphics g, int i) {
        int color = 16777215;
        switch (i) {
            case 0:
                color = 16777215;
                break;
            case 1:
                color = 65324;
                break;
            case 2:
                color = 31487;
                break;
            case 3:
                color = 9124095;
                break;
            case 4:
                color = 65324;
                break;
            case 5:
                color = 16767101;
                break;
            case 6:
                color = 16730624;
                break;
            case 7:
                color = 15125827;
                break;
            case 8:
                color = 3932159;
                break;
        }
        g.setColor(color);
    }

    /**
     * Returns the base price for row b. Materials (type above 10) read column 3 of the material
     * table at b[0] - 7, and type 10 reads column 11 at b[0] + 121, ignoring indexOffset. Other
     * types scale column 11 by the upgrade level in b[1].
     */
    final short calcValue(byte[] b, int indexOffset) {
        if (b[3] > 10) {
            return (short) ScreenUtil.readTable(game.screenUtil.materialData, b[0] - 7, 3, 0, null, false);
        }
        if (b[3] == 10) {
            return (short) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + 121, 11, 0, null, false);
        }
        short base = (short) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 11, 0, null, false);
        // each upgrade level adds 20% of the base value
        return (short) (base + base * b[1] * 20 / 100);
    }

    /**
     * Builds the parallel lines and values arrays for the detail view of entry b, whose index is
     * offset by indexOffset and whose price is divided by priceDivisor. A null entry leaves both arrays null, so
     * drawing must not run until an entry is set.
     */
    final void buildDetails(byte[] b, int indexOffset, int priceDivisor) {
        lines = null;
        values = null;
        scrollTop = 0;
        if (b == null) {
            return;
        }
        // Counts the bonus columns used so far, so each set flag bit reads the next column from 3
        // on.
        byte bonusSlot = 0;
        int upgradePercent = b[1] * 20;
        // Rows are collected into a 20-slot scratch array and copied into lines at the end; values
        // keeps all 20 slots.
        String[] text = new String[20];
        values = new String[20];
        // The header row packs level, table index and type, and the name is appended below, giving
        // the level/index/type/name form that drawList splits on '/'.
        text[0] = b[1] + "/" + (b[0] + indexOffset) + "/" + b[3];
        String[] name = {""};
        byte count;
        // Type 10 rows live 121 rows further down itemData and show name, type, price, count and
        // up to two percentage bonuses.
        if (b[3] == 10) {
            ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset + 121, 0, 0, name, false);
            text[0] += "/" + name[0];
            values[0] = "";
            // Type labels start at texts[26], so type 1 uses texts[26] and type 10 uses texts[35].
            text[1] = "#5" + game.texts[26 + b[3] - 1];
            values[1] = "";
            short price = calcValue(b, indexOffset);
            text[2] = "#7" + game.texts[69];
            // priceDivisor must not be 0, or the integer division throws; price 210 with divisor 2
            // shows 105.
            values[2] = String.valueOf(price / priceDivisor);
            text[3] = "#5" + game.texts[47];
            values[3] = String.valueOf(b[2]);
            count = 4;
            // Item 0 6 has no bonus columns and shows a highlighted '&' note instead.
            if (b[0] != 6) {
                byte bonusFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset + 121, 2, 0, null, false);
                for (int bit = 0; bit < 2; bit++) {
                    if ((bonusFlags >> bit & 1) == 1) {
                        byte percent = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset + 121, bonusSlot + 3, 0, null, false);
                        if (count == 0) {
                            text[count] = "#5" + game.texts[bit + 10];
                            values[count] = percent + "%";
                        } else {
                            text[count] = "#5" + game.texts[bit + 10];
                            values[count] = percent + "%";
                        }
                        count++;
                        bonusSlot++;
                    }
                }
            } else {
                text[4] = "&" + game.texts[101];
                values[4] = "";
                count = 5;
            }
        } else if (b[3] != 11) {
            ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 0, 0, name, false);
            text[0] += "/" + name[0];
            values[0] = "";
            text[1] = "#5" + game.texts[26 + b[3] - 1];
            values[1] = "";
            short price = calcValue(b, indexOffset);
            // The price row takes its colour tier from the item level, so a level-3 item shows its
            // price in tier 3.
            text[2] = "#" + b[1] + game.texts[69];
            values[2] = String.valueOf(price / priceDivisor);
            // A table price of 1 is shown as "2", or "0" when mode is 3, instead of the divided
            // value.
            if (price == 1) {
                if (mode != 3) {
                    values[2] = "2";
                } else {
                    values[2] = "0";
                }
            }
            // Types below 5 show two values: column 6 plus its upgrade share, and that value plus
            // the scaled column 7. Example at level 1: columns 5 and 8 give 5 + 1 = 6 and 8 + 1 =
            // 9, so the rows read 6 and 15.
            if (b[3] < 5) {
                byte minBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 6, 0, null, false);
                short minValue = (short) (minBase + minBase * upgradePercent / 100);
                text[3] = "#5" + game.texts[15];
                values[3] = String.valueOf(minValue);
                byte rangeBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 7, 0, null, false);
                short rangeValue = (short) (rangeBase + rangeBase * upgradePercent / 100);
                text[4] = "#5" + game.texts[16];
                values[4] = String.valueOf(minValue + rangeValue);
                count = 5;
            } else {
                // Types 5 and up show one value from column 7, scaled by the upgrade level.
                byte defenseBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 7, 0, null, false);
                short defenseValue = (short) (defenseBase + defenseBase * upgradePercent / 100);
                text[3] = "#5" + game.texts[17];
                values[3] = String.valueOf(defenseValue);
                count = 4;
            }
            byte firstBonus = count;
            // Column 2 is a bit mask over five stats. The values are packed from column 3 in bit
            // order, so flags 0b101 read bit 0 from column 3 and bit 2 from column 4.
            byte statFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 2, 0, null, false);
            byte statSlot = 0;
            if (statFlags > 0) {
                for (int bit = 0; bit < 5; bit++) {
                    if ((statFlags >> bit & 1) == 1) {
                        byte statBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, statSlot + 3, 0, null, false);
                        short statValue = (short) (statBase + statBase * upgradePercent / 100);
                        if (count == firstBonus) {
                            text[count] = "#5" + game.texts[bit + 10];
                            values[count] = String.valueOf(statValue);
                        } else {
                            text[count] = "#5" + game.texts[bit + 10];
                            values[count] = String.valueOf(statValue);
                        }
                        count++;
                        statSlot++;
                    }
                }
            }
            byte firstRate = count;
            byte rateFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 8, 0, null, false);
            for (int bit = 0; bit < 8; bit++) {
                if ((rateFlags >> bit & 1) == 1) {
                    // count + 9 - firstRate is 9 plus the number of rates already listed, so rate
                    // values are packed from column 9 in bit order, like the stats from column 3.
                    byte rateBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, count + 9 - firstRate, 0, null, false);
                    short rateValue = (short) (rateBase + rateBase * upgradePercent / 100);
                    text[count] = "#6" + game.texts[bit + 18];
                    values[count] = rateValue + "%";
                    count++;
                }
            }
            byte[][] links;
            // Types below 8 with a recipe row get a requirements block. Its first link is an item
            // counted with countItem, the rest are materials whose index is offset by 7; each
            // value reads owned/needed.
            if (b[3] < 8 && (links = getSkillLinks(b[0] + indexOffset)) != null) {
                text[count] = "#7" + game.texts[38];
                values[count] = "";
                count++;
                for (int j = 0; j < links.length; j++) {
                    if (j == 0) {
                        ScreenUtil.readTable(game.screenUtil.itemData, links[j][0], 0, 0, name, false);
                        text[count] = "#7" + name[0];
                        values[count] = game.countItem(links[j][0], true, true) + "/"
                                + links[j][1];
                    } else {
                        ScreenUtil.readTable(game.screenUtil.materialData, links[j][0], 0, 0, name, false);
                        text[count] = "#7" + name[0];
                        values[count] = game.countItem(links[j][0] + 7, false, true) + "/"
                                + links[j][1];
                    }
                    count++;
                }
            }
            byte setId;
            // Types 5 to 7 with a positive set id in column 6 list every item within two rows
            // either side, the item itself included, that shares that id.
            if (b[3] > 4 && b[3] < 8 && (setId = (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset, 6, 0, null, false)) > 0) {
                text[count] = "#8" + game.texts[48];
                values[count] = "";
                count++;
                // list the neighbouring items that belong to the same set
                for (int offset = -2; offset < 3; offset++) {
                    if (b[0] + indexOffset + offset >= 0 && setId == (byte) ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset + offset, 6, 0, null, false)) {
                        ScreenUtil.readTable(game.screenUtil.itemData, b[0] + indexOffset + offset, 0, 0, name, false);
                        text[count] = "#8" + name[0];
                        values[count] = "";
                        count++;
                    }
                }
            }
        } else {
            // The remaining type, 11, is a material; its name comes from the material table at
            // index - 7, and it shows type, price and count.
            ScreenUtil.readTable(game.screenUtil.materialData, b[0] + indexOffset - 7, 0, 0, name, false);
            text[0] += "/" + name[0];
            values[0] = "";
            text[1] = "#5" + game.texts[26 + b[3] - 1];
            values[1] = "";
            short price = calcValue(b, indexOffset);
            text[2] = "#7" + game.texts[69];
            values[2] = String.valueOf(price / priceDivisor);
            text[3] = "#5" + game.texts[47];
            values[3] = String.valueOf(b[2]);
            count = 4;
        }
        // lines is made exactly count long, so drawList's bounds come from lines.length, not from
        // values.
        lines = new String[count];
        for (int line = 0; line < lines.length; line++) {
            lines[line] = text[line];
        }
    }

    /**
     * Draws the label in a box as wide as the text plus 8 pixels each side and 24 high. When value
     * is not empty, a 6-pixel line leads to a second box for it. Example: a 40-pixel label gives a
     * 56-pixel box, and the value box starts at x + 62 with its text at x + 70.
     */
    final void drawLabelPair(Graphics g, int x, int y, String label, String value, int labelColor, int valueColor) {
        int xPad = 8;
        int boxLeft = x;
        int boxHeight = 24;
        int txtToSep = renderer.font.stringWidth(label) + (xPad * 2);
        int panelColor = 11044944;
        renderer.drawPanel(g, boxLeft, y, txtToSep, boxHeight, panelColor, 0, 0, 1, 7, -1);
        setTierColor(g, labelColor);
        int textX = (boxLeft + xPad);
        // Text is centred on the middle of the 24-pixel box by going up half the font height from
        // y + 12.
        int textY = y + 12 - (renderer.font.getHeight() / 2);
        g.drawString(label, textX, textY, 0);
        if (value.length() > 0) {
            g.setColor(6052956);
            g.drawLine(boxLeft + txtToSep, y + 12, boxLeft + txtToSep + 6, y + 12);
            int afterGap = boxLeft + txtToSep + 6;
            renderer.drawPanel(g, boxLeft + txtToSep + 6, y, xPad + renderer.font.stringWidth(value) + xPad, boxHeight, panelColor, 0, 0, 1, 8, -1);
            setTierColor(g, valueColor);
            int valX = (afterGap + xPad);
            int valY = y + 12 - (renderer.font.getHeight() / 2);
            g.drawString(value, valX, valY, 0);
        }
    }

    /**
     * Draws nothing while ScreenUtil reports a block. Otherwise it draws frame 10 of panelSprite
     * and centres the label on x + 23 and y + 11.
     */
    private void drawButton(Graphics g, int x, int y, String label) {
        int frame = 10;
        if (ScreenUtil.isBlocked()) {
            return;
        }
        renderer.drawSprite(g, renderer.panelSprite, x, y, frame, -1, null);
        ScreenUtil.drawOutlinedText(label, (x + 23) - (renderer.font.stringWidth(label) / 2), y + 11 - (renderer.font.getHeight() / 2), g, 16769377, 8522752);
    }

    /**
     * Moves the button cursor with the key, ignoring input while blocked. One-button pages force
     * 0, pages 2, 4 and 8 wrap over two choices and page 3 over three, matching the buttons
     * drawList draws. Unknown pages leave subIndex unchanged.
     */
    final void updateSubIndex(int val) {
        if (ScreenUtil.isBlocked()) {
            return;
        }
        switch (pageType) {
            case 1:
            case 5:
            case 6:
            case 7:
                subIndex = 0;
                return;
            case 2:
            case 4:
            case 8:
                subIndex = (byte) ScreenUtil.moveCursor(subIndex, 2, val, 5);
                return;
            case 3:
                subIndex = (byte) ScreenUtil.moveCursor(subIndex, 3, val, 5);
                return;
            default:
                return;
        }
    }

    /**
     * Types up to 9 are bag items: the first element with index index and level level is removed. Other
     * types change the stack count by delta, clamped at 0.
     */
    final void applyItemChange(int index, int type, int delta, int level) {
        // For bag items delta is not used: adjustLimit is told of a change of -1 and the first
        // matching entry is removed. When no entry matches both index and level, nothing changes.
        if (type <= 9) {
            int position = 0;
            while (true) {
                if (position >= game.player.inventoryEntries.size()) {
                    break;
                }
                byte[] item = (byte[]) game.player.inventoryEntries.elementAt(position);
                if (item[0] != index) {
                    position++;
                } else if (level == item[1]) {
                    game.actorController.adjustLimit(index, type, -1, false);
                    game.player.inventoryEntries.removeElementAt(position);
                    break;
                } else {
                    position++;
                }
            }
            return;
        }
        // Removals are skipped when the count is already 0; otherwise the count changes by delta
        // as a byte and drops to 0 if it goes negative, so 3 with delta -5 ends at 0.
        if (delta >= 0 || game.player.itemRecords[index][2] > 0) {
            game.actorController.adjustLimit(index, type, delta, false);
            game.player.itemRecords[index][2] = (byte) (game.player.itemRecords[index][2] + delta);
            if (game.player.itemRecords[index][2] <= 0) {
                game.player.itemRecords[index][2] = 0;
            }
        }
    }

    /**
     * Adds (sign 1) or removes (sign -1) an item's stats, so calling with the
     * opposite sign undoes an earlier call made with the same arguments.
     */
    final void applyBonus(int itemIndex, int type, int sign, int upgradeLevel) {
        // A negative index means there is no item, so nothing is added or removed.
        if (itemIndex < 0) {
            return;
        }
        int setBonus = 0;
        // each upgrade level adds 20%, as in the detail view
        int percent = upgradeLevel * 20;
        // For armor types 5 to 7 the whole set bonus is added or removed on each call made while
        // slots 15 to 17 hold a matching set. This is on top of the item's own values below.
        if (type > 4 && type < 8) {
            // three matching set pieces in slots 15-17 add a quarter of their stats
            if (game.player.state[15] != 0 && game.getSetId(game.player.state[15]) > 0
                    && game.getSetId(game.player.state[15]) == game.getSetId(game.player.state[16])
                    && game.getSetId(game.player.state[15]) == game.getSetId(game.player.state[17])) {
                setBonus = 25;
            }
            if (setBonus > 0) {
                // Slots 15 to 17 are read through equipment[piece + 14]; a matched set adds 25% of
                // each piece's defense, stats and rates.
                for (int piece = 1; piece < 4; piece++) {
                    byte flags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, game.player.state[piece + 14] - 1, 2, 0, null, false);
                    // Each piece's level comes from gridSlots[piece][1], and each level adds 20%
                    // as elsewhere.
                    int partPercent = game.player.gridSlots[piece][1] * 20;
                    byte defenseBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, game.player.state[piece + 14] - 1, 7, 0, null, false);
                    short defenseValue = (short) (defenseBase + defenseBase * partPercent / 100);
                    // Integer division happens before sign is applied: defense 7 gives 7 * 25 /
                    // 100 = 1.
                    game.player.stats[12] += defenseValue * 25 / 100 * sign;
                    byte statSlot = 0;
                    if (flags > 0) {
                        for (int bit = 0; bit < 5; bit++) {
                            if (((flags >> bit) & 1) == 1) {
                                short statValue;
                                if ((statValue = (byte) ScreenUtil.readTable(game.screenUtil.itemData, game.player.state[piece + 14] - 1, statSlot + 3, 0, null, false)) > 0) {
                                    // Only positive stat bases are scaled by the level; zero or
                                    // negative bases are used as read before the quarter is taken.
                                    statValue += statValue * partPercent / 100;
                                }
                                game.player.stats[bit + 5] += statValue * 25 / 100 * sign;
                                statSlot++;
                            }
                        }
                    }
                    byte rateFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, game.player.state[piece + 14] - 1, 8, 0, null, false);
                    if (rateFlags > 0) {
                        byte rateSlot = 0;
                        for (int bit = 0; bit < 8; bit++) {
                            if (((rateFlags >> bit) & 1) == 1) {
                                byte rateBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, game.player.state[piece + 14] - 1, rateSlot + 9, 0, null, false);
                                short rateValue = (short) (rateBase + rateBase * partPercent / 100);
                                // Set rates are added at their full scaled value; unlike defense
                                // and stats, they are not cut to a quarter.
                                game.player.effects[bit] += rateValue * sign;
                                rateSlot++;
                            }
                        }
                    }
                }
            }
        }
        // Types below 5 add their two scaled values to stats[10] and stats[11]; other types add
        // their scaled column 7 to stats[12].
        if (type < 5) {
            byte minBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, 6, 0, null, false);
            short minValue = (short) (minBase + minBase * percent / 100);
            game.player.stats[10] += minValue * sign;
            byte rangeBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, 7, 0, null, false);
            short rangeValue = (short) (rangeBase + rangeBase * percent / 100);
            game.player.stats[11] += rangeValue * sign;
        } else {
            byte defenseBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, 7, 0, null, false);
            short defenseValue = (short) (defenseBase + defenseBase * percent / 100);
            game.player.stats[12] += defenseValue * sign;
        }
        byte statFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, 2, 0, null, false);
        byte statSlot = 0;
        if (statFlags > 0) {
            for (int bit = 0; bit < 5; bit++) {
                if (((statFlags >> bit) & 1) == 1) {
                    byte statBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, statSlot + 3, 0, null, false);
                    // Example: base 12 at level 2 gives 12 + 12 * 40 / 100 = 16, added to stats[5
                    // + bit] with sign 1 or taken away with sign -1.
                    short statValue = (short) (statBase + (short) (statBase * percent / 100));
                    game.player.stats[bit + 5] += statValue * sign;
                    statSlot++;
                }
            }
        }
        byte rateFlags;
        // The item's own rates are applied only outside types 5 to 7; for those types, rates come
        // only through the set bonus above.
        if ((type <= 4 || type >= 8) && (rateFlags = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, 8, 0, null, false)) > 0) {
            byte rateSlot = 0;
            for (int bit = 0; bit < 8; bit++) {
                if (((rateFlags >> bit) & 1) == 1) {
                    byte rateBase = (byte) ScreenUtil.readTable(game.screenUtil.itemData, itemIndex, rateSlot + 9, 0, null, false);
                    short rateValue = (short) (rateBase + rateBase * percent / 100);
                    game.player.effects[bit] += rateValue * sign;
                    rateSlot++;
                }
            }
        }
        // After the change, stats[3] and stats[4] are capped at stats[5] and stats[6]. If removing
        // an item lowers stats[5] from 100 to 90, a stats[3] of 95 drops to 90.
        if (game.player.stats[3] > game.player.stats[5]) {
            game.player.stats[3] = game.player.stats[5];
        }
        if (game.player.stats[4] > game.player.stats[6]) {
            game.player.stats[4] = game.player.stats[6];
        }
    }

    /**
     * Returns the requirements for recipe row idx, or null when its column 0 is -1. Row 0 is the
     * linked item with amount 1. Rows 1 and 2 take a material from columns 1 and 3 and an amount
     * from columns 2 and 4, and byte 2 holds column 1 of that material's own table row.
     */
    final byte[][] getSkillLinks(int idx) {
        byte[][] links = null;
        byte head;
        if ((head = (byte) ScreenUtil.readTable(renderer.recipeData, idx, 0, 0, null, false)) == -1) {
            return links;
        }
        links = new byte[3][3];
        for (int i = 0; i < links.length; i++) {
            if (i == 0) {
                byte linked = (byte) ScreenUtil.readTable(renderer.recipeData, idx, i, 0, null, false);
                links[i][0] = linked;
                links[i][1] = 1;
                links[i][2] = linked;
            } else {
                // For i = 1 the material comes from column 1 and the amount from column 2; for i =
                // 2 they come from columns 3 and 4.
                byte material = (byte) ScreenUtil.readTable(renderer.recipeData, idx, 1 + ((i - 1) << 1), 0, null, false);
                byte amount = (byte) ScreenUtil.readTable(renderer.recipeData, idx, i << 1, 0, null, false);
                links[i][0] = material;
                links[i][1] = amount;
                links[i][2] = (byte) ScreenUtil.readTable(renderer.materialData, material, 1, 0, null, false);
            }
        }
        return links;
    }

}

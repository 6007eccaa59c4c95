/*
 * Runs a shop screen. It opens on a menu (mode 0 or 1), which leads to a buy grid (mode 2), a sell
 * grid (mode 3) or an upgrade grid (mode 4); in any grid, level 1 opens a detail view. onTick
 * handles keys: it changes mode, level, pageIndex and entries, then sets the game's dirty bit so
 * that draw repaints. draw reads the same fields and resets dirtyFlags to 0 when it is done. In
 * grid modes, pageStart is the number of cells, and buffer holds the grid geometry set in the
 * constructor. Purchases and upgrades go through addEntry and applyPurchase, which update the
 * player's score, inventory and slot records.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends CardPanel {

    public ShopScreen(Game2 game) {
        super(game);
        this.renderer = game.screenUtil;

        // Cells sit 20 pixels apart. buffer[1] becomes the number of rows that fit in the slot
        // area after an 8-pixel margin. buffer[0] becomes the number of columns that fit inside
        // the frame after 28 pixels of padding; for example, a 240-wide screen with box[0] 20
        // gives (240-40-28)/20 = 8 columns.
        this.buffer[2] = 20;
        this.buffer[1] = (byte) ((slotHeight(8, 3, 8, 4, true) - 8) / this.buffer[2]);
        short[] box = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 8, 3);
        this.buffer[0] = (byte) ((ScreenUtil.screenWidth - (box[0] << 1) - 12 - 16) / this.buffer[2]);
        // Until a grid mode rebuilds it, pageStart holds player.startState as the cell count.
        // visibleCount is how many 26-pixel lines of detail text fit in the content area.
        this.pageStart = this.game.player.startState;
        this.contentHeight = (short) (slotHeight(0, 0, 0, 1, true) - 20);
        this.visibleCount = ((byte) (this.contentHeight / 26));

        // shopType picks the opening menu: 0 shows three options, 1 shows two.
        this.mode = this.game.shopType;
    }

    /**
     * Level 1 shows the detail panel for the chosen entry. Otherwise the menu or grid for the
     * current mode is drawn, recording the selected cell's position in x and y so that the
     * bouncing cursor is drawn last, over everything else.
     */
    final void draw(Graphics g) {
        if (this.level == 1) {
            drawSlotPanel(g, 1, 1);
            drawList(g, 1);
        } else {
            int x = -1;
            int y = -1;
            byte stepY = this.buffer[2];
            byte stepX = this.buffer[0];

            switch (this.mode) {
                case 0:
                case 1:
                    int len = 3;
                    int hack = 0;
                    // Mode 1 lists two labels starting at texts[6]; mode 0 lists three starting at
                    // texts[3]. Rows are 27 pixels apart inside a box 106 pixels wide, centered,
                    // with 12 pixels of padding.
                    if (this.mode == 1) {
                        len = 2;
                        hack = 3;
                    }
                    short boxX = (short) ((ScreenUtil.screenWidth - 106) / 2);
                    short boxY = (short) ((ScreenUtil.screenHeight - len * 27 - 12) / 2);
                    this.renderer.drawPanel(g, boxX, boxY, ScreenUtil.screenWidth - (boxX << 1), ScreenUtil.screenHeight - (boxY << 1), 1248525, 18, 18, 0, 0, 0);
                    for (int i = 0; i < len; i++) {
                        this.renderer.drawSprite(g, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, boxY + 8 + i * 27, 7, -1, null);
                        ScreenUtil.drawOutlinedText(this.game.texts[(3 + i + hack)], ScreenUtil.screenWidth / 2 - this.renderer.font.stringWidth(this.game.texts[3 + i + hack]) / 2, boxY + 8 + i * 27 + 3, g, 16777041, 3684408);
                        if (i == this.pageIndex) {
                            x = ScreenUtil.screenWidth / 2 + 10;
                            y = boxY + 8 + i * 27 + 8;
                        }
                    }
                    drawConnectors(g, 5, ScreenUtil.screenWidth - 16 - 4, 1, ScreenUtil.screenHeight - 4);
                    break;
                case 2:
                case 3:
                case 4:
                    drawSlotPanel(g, 8, 0);
                    short[] box2 = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 8, 3);
                    short statsTopX = box2[0];
                    short statsTopY = box2[1];
                    short[] stats = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 8, 4);
                    this.renderer.drawPanel(g, statsTopX, statsTopY, ScreenUtil.screenWidth - (statsTopX << 1), stats[1] - statsTopY, 1248525, 17, 17, 0, 0, 2);
                    // Ceiling division gives the number of rows that pageStart cells need: with 25
                    // cells and 6 columns, 25/6 = 4 plus (1+5)/6 = 1 gives 5 rows.
                    int total = (this.pageStart / stepX + ((this.pageStart % stepX + stepX - 1) / stepX));
                    // Pixels left over after whole 20-pixel cells are split in half to center the
                    // grid horizontally and vertically.
                    int remainderX = (ScreenUtil.screenWidth - (statsTopX << 1) - 12 - 16) % this.buffer[2] / 2;
                    int remainderY = (stats[1] - statsTopY - 8) % this.buffer[2] / 2;
                    // At most buffer[1] rows show at once, so cells are paged in blocks of
                    // drawRows*stepX. barStartRow is the first cell index of the block holding
                    // pageIndex: with 4 rows of 6 columns and pageIndex 30, 30/24*24 = 24, so
                    // cells 24 to 47 are shown.
                    int drawRows = total > this.buffer[1] ? this.buffer[1] : total;
                    int barStartRow = this.pageIndex / (drawRows * stepX) * (drawRows * stepX);
                    int offsetY = statsTopY + 4 + remainderY;
                    int index = 0;
                    int j = 0;
                    while (j < drawRows) {
                        for (int offsetX = 0; offsetX < stepX; offsetX++) {
                            index = barStartRow + j * stepX + offsetX;
                            // Cells stop at pageStart. The same test after the inner loop ends the
                            // row loop, so a partial last row is drawn and nothing below it.
                            if (index >= this.pageStart) {
                                break;
                            }
                            g.setColor(3684408);
                            g.drawRoundRect(statsTopX + 6 + offsetX * 20 + remainderX, offsetY, 18, 18, 5, 5);
                            // Cells past entries.length are drawn as empty frames. Entries of type
                            // above 9 take their icon from frame 8, indexed by entry[1]; others
                            // take it from frame 7, indexed by entry[0]. Each icon is two
                            // consecutive sprite parts, 2n and 2n+1.
                            if ((this.entries != null) && (index < this.entries.length)) {
                                if (this.entries[index][3] > 9) {
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, statsTopX + 6 + offsetX * 20 + remainderX, offsetY, 8, this.entries[index][1] << 1, null);
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, statsTopX + 6 + offsetX * 20 + remainderX, offsetY, 8, (this.entries[index][1] << 1) + 1, null);
                                } else {
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, statsTopX + 6 + offsetX * 20 + remainderX, offsetY, 7, this.entries[index][0] << 1, null);
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, statsTopX + 6 + offsetX * 20 + remainderX, offsetY, 7, (this.entries[index][0] << 1) + 1, null);
                                }
                            }
                            // The cursor anchor sits 12 pixels into the selected cell.
                            if (index == this.pageIndex) {
                                x = statsTopX + 6 + offsetX * 20 + remainderX + 12;
                                y = offsetY + 12;
                            }
                        }
                        if (index >= this.pageStart) {
                            break;
                        }
                        offsetY += stepY;
                        j++;
                    }
                    // The scroll bar position is the cursor's row (pageIndex divided by the column
                    // count) out of the total rows.
                    drawScrollBar(g, ScreenUtil.screenWidth - statsTopX, statsTopY, ScreenUtil.screenWidth - statsTopX, stats[1] - 1, this.pageIndex / this.buffer[0], total);
                    // the info box sits below the grid
                    statsTopY = stats[1];
                    stats = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 8, 1);
                    this.renderer.drawPanel(g, statsTopX, statsTopY + 3, ScreenUtil.screenWidth - (statsTopX << 1), stats[1] - statsTopY - 10, 1248525, 17, 17, 0, 0, 2);
                    // For upgrades, the info box shows three 20-pixel component slots spread with
                    // equal gaps: the base item with its owned/required count, then two materials,
                    // each preceded by a plus sign. A material's count uses part[0] plus 7 with
                    // countItem's second flag false, while its icon uses part[2] plus 7.
                    if (this.mode == 4) {
                        if ((this.entries != null) && (this.pageIndex < this.entries.length)) {
                            int gap = (ScreenUtil.screenWidth - (statsTopX << 1) - 60 - 30) / 2;
                            byte[][] parts = getSkillLinks(this.entries[this.pageIndex][0]);
                            for (int i = 0; i < 3; i++) {
                                short centerX = (short) (statsTopX + 15 + i * 20 + gap * i);
                                short centerY = (short) (statsTopY + 3 + (stats[1] - statsTopY - 10) / 2 - 9 - 8);
                                g.setColor(3684408);
                                g.drawRoundRect(centerX, centerY, 18, 18, 5, 5);
                                if (i == 0) {
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, centerX, centerY, 7, parts[i][0] << 1, null);
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, centerX, centerY, 7, (parts[i][0] << 1) + 1, null);
                                    // The label is centered by assuming 7 pixels per glyph: "3/5"
                                    // gives 3*7/2 = 10, so it starts at centerX-2.
                                    String text = this.game.countItem(parts[i][0], true, true) + "/" + parts[i][1];
                                    this.game.screenUtil.drawNumberText(g, centerX + 8 - text.length() * 7 / 2, centerY + 20, text, false, 4, 7);
                                } else {
                                    this.game.screenUtil.drawNumberText(g, centerX - gap / 2 - 4, centerY + 6, "+", false, 4, 7);
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, centerX, centerY, 8, parts[i][2] + 7 << 1, null);
                                    this.renderer.drawSprite(g, this.renderer.iconSprite, centerX, centerY, 8, (parts[i][2] + 7 << 1) + 1, null);
                                    String text = this.game.countItem(parts[i][0] + 7, false, true) + "/" + parts[i][1];
                                    this.game.screenUtil.drawNumberText(g, centerX + 8 - text.length() * 7 / 2, centerY + 20, text, false, 4, 7);
                                }
                            }
                        }
                    } else if ((this.entries != null) && (this.pageIndex < this.entries.length)) {
                        // The name is read from materialData at entry[0]-7 for types above 10,
                        // from itemData at entry[0]+121 for type 10, and from itemData at entry[0]
                        // otherwise. It is drawn in its tier color (tier 6 for types above 9), and
                        // the price line follows one lineHeight below.
                        int textX = ScreenUtil.screenWidth - stats[0];
                        byte[] entry = this.entries[this.pageIndex];
                        String[] name = {""};
                        // selling pays half the price
                        int divisor = 1;
                        if (this.mode == 3) {
                            divisor = 2;
                        }
                        if (entry[3] > 10) {
                            ScreenUtil.readTable(this.game.screenUtil.materialData, entry[0] - 7, 0, 0, name, false);
                        } else if (entry[3] == 10) {
                            ScreenUtil.readTable(this.game.screenUtil.itemData, entry[0] + 121, 0, 0, name, false);
                        } else {
                            ScreenUtil.readTable(this.game.screenUtil.itemData, entry[0], 0, 0, name, false);
                        }
                        short price = calcValue(entry, 0);
                        if (entry[3] > 9) {
                            CardPanel.setTierColor(g, 6);
                        } else {
                            CardPanel.setTierColor(g, entry[1]);
                        }
                        g.drawString(name[0], textX + 15, statsTopY + 5, 0);
                        CardPanel.setTierColor(g, 0);
                        // A price of 1 is not shown as a score amount. The line uses texts[103]
                        // with a fixed 2 when buying and 0 when selling, matching the onTick
                        // branch that buys such items through requestUnlock instead of with score.
                        if (price == 1) {
                            if (this.mode != 3) {
                                g.drawString(this.game.texts[69] + 2
                                        + this.game.texts[103], textX + 15, statsTopY + this.renderer.lineHeight + 5, 0);
                            } else {
                                g.drawString(this.game.texts[69] + 0
                                        + this.game.texts[103], textX + 15, statsTopY + this.renderer.lineHeight + 5, 0);
                            }
                        } else {
                            // For example, price 300 shows 300 when buying and 150 when selling.
                            g.drawString(this.game.texts[69] + (price / divisor)
                                    + this.game.texts[41], textX + 15, statsTopY + this.renderer.lineHeight + 5, 0);
                        }
                    }
                    drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
            }

            if ((x != -1) && (y != -1)) {
                // frameCounter[0]/2 % 3 + 1 cycles the offset through 1, 2 and 3, changing every
                // two frames, so the cursor bounces diagonally.
                int shift = this.game.frameCounter[0] / 2 % 3 + 1;
                this.renderer.drawSprite(g, this.renderer.iconSprite, x + shift, y + shift, 5, 2, null);
            }
        }

        // Once the flags are cleared, the next repaint waits until onTick or other code sets a bit
        // again.
        this.game.dirtyFlags = 0;
    }

    /**
     * Handles one key, with renderer.refresh called on the handled paths. Apart from the early
     * returns, the method ends by setting CardPanel.selectedIndex to 7 and setting dirty bit 1.
     */
    final void onTick(int keyCode) {
        switch (keyCode) {
            // This key steps back: from details to the grid, from buy or sell to menu 0, from
            // upgrade to menu 1, or out of a menu via onBack. The early returns skip the tail, so
            // selectedIndex stays -1 after leaving a grid.
            case -7:
                if (this.level == 1) {
                    this.level = 0;
                } else {
                    switch (this.mode) {
                        case 0:
                        case 1:
                            onBack();
                            return;
                        case 2:
                        case 3:
                            this.mode = 0;
                            this.pageIndex = 0;
                            CardPanel.selectedIndex = -1;
                            this.game.dirtyFlags |= 1;
                            this.renderer.refresh();
                            return;
                        case 4:
                            this.mode = 1;
                            this.pageIndex = 0;
                            CardPanel.selectedIndex = -1;
                            this.game.dirtyFlags |= 1;
                            this.renderer.refresh();
                            return;
                    }
                }
                this.renderer.refresh();
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                switch (this.mode) {
                    case 0:
                        switch (this.pageIndex) {
                            // In the buy grid, pageStart is the entry count plus 9, so nine empty
                            // cells trail the items. The sell grid instead sizes itself by
                            // player.startState.
                            case 0:
                                this.mode = 2;
                                this.pageIndex = 0;
                                buildEntries(1);
                                this.pageStart = (short) this.entries.length;
                                this.pageStart = (short) (this.pageStart + 9);
                                break;
                            case 1:
                                this.mode = 3;
                                this.pageIndex = 0;
                                buildEntries(2);
                                this.pageStart = this.game.player.startState;
                                break;
                            case 2:
                                onBack();
                                return;
                        }
                        break;
                    case 1:
                        switch (this.pageIndex) {
                            case 0:
                                this.mode = 4;
                                this.pageIndex = 0;
                                buildEntries(3);
                                this.pageStart = (short) this.entries.length;
                                this.pageStart = (short) (this.pageStart + 9);
                                break;
                            case 1:
                                onBack();
                                return;
                        }
                        break;
                    case 2:
                        // At level 0, the first press opens details for an occupied cell; a second
                        // press at level 1 makes the purchase.
                        if (this.level == 0) {
                            if (this.entries != null) {
                                if (this.pageIndex < this.entries.length) {
                                    this.level = 1;
                                    buildDetails(this.entries[this.pageIndex], 0, 1);
                                    this.pageType = 5;
                                }
                            }
                        } else {
                            short price;
                            // Items priced 1 are bought through requestUnlock rather than with
                            // score, and only while player.phase is below player.startState. On
                            // success, addEntry adds the item and its discovered flag is set.
                            if ((price = calcValue(this.entries[this.pageIndex], 0)) == 1) {
                                if (this.game.player.phase < this.game.player.startState) {
                                    if (this.game.requestUnlock(7, " IF10", 1, -1) && addEntry(this.entries[this.pageIndex])) {
                                        if (this.entries[this.pageIndex][0] < this.game.player.discoveredFlags.length) {
                                            this.game.player.discoveredFlags[this.entries[this.pageIndex][0]] = 1;
                                        }
                                        MessageBox.getInstance(this.game).show(this.game.texts[84], null, 2);
                                    }
                                }
                            } else {
                                // When score falls short, the player is offered a requestUnlock
                                // that adds 10000 score, once only (promptFlags[1] guards it). The
                                // price check that follows uses the updated score.
                                if ((this.game.player.score < price) && (this.game.promptFlags[1] == 0)) {
                                    this.game.promptFlags[1] = 1;
                                    if (this.game.requestUnlock(3, " IF4", 1, -1)) {
                                        this.game.player.score += 10000;
                                    }
                                }
                                if (this.game.player.score >= price) {
                                    // addEntry runs before the deduction, so a rejected item costs
                                    // nothing. Discovered flags are set only for types below 8
                                    // whose id fits the array.
                                    if (addEntry(this.entries[this.pageIndex])) {
                                        this.game.player.score -= price;
                                        if (this.entries[this.pageIndex][3] < 8) {
                                            if (this.entries[this.pageIndex][0] < this.game.player.discoveredFlags.length) {
                                                this.game.player.discoveredFlags[this.entries[this.pageIndex][0]] = 1;
                                            }
                                        }
                                        MessageBox.getInstance(this.game).show(this.game.texts[84], null, 2);
                                    }
                                } else {
                                    MessageBox.getInstance(this.game).show(this.game.texts[85], null, 2);
                                }
                            }
                        }
                        break;
                    case 3:
                        if (this.level == 0) {
                            if (this.entries != null) {
                                if (this.pageIndex < this.entries.length) {
                                    this.level = 1;
                                    buildDetails(this.entries[this.pageIndex], 0, 2);
                                    this.pageType = 6;
                                }
                            }
                        } else {
                            // Requires pageIndex to be inside entries. Selling credits half of
                            // calcValue (integer division, so 301 gives 150), passes -1 to
                            // applyItemChange and rebuilds the list. If player.phase changes
                            // across the sale the details close; otherwise they are rebuilt for
                            // whatever entry now sits at pageIndex.
                            short price = calcValue(this.entries[this.pageIndex], 0);
                            byte oldCount = this.game.player.phase;
                            this.game.player.score += price / 2;
                            applyItemChange(this.entries[this.pageIndex][0], this.entries[this.pageIndex][3], -1, this.entries[this.pageIndex][1]);
                            MessageBox.getInstance(this.game).show(this.game.texts[86] + (price / 2), null, 2);
                            buildEntries(2);
                            if (this.game.player.phase != oldCount) {
                                this.level = 0;
                            } else {
                                buildDetails(this.entries[this.pageIndex], 0, 2);
                            }
                        }
                        break;
                    case 4:
                        if (this.level == 0) {
                            if ((this.entries != null) && (this.pageIndex < this.entries.length)) {
                                this.level = 1;
                                buildDetails(this.entries[this.pageIndex], 0, 2);
                                this.pageType = 7;
                            }
                            break;
                        }
                        // Upgrading needs half the price in score, plus the required counts of the
                        // base item (comps[0]) and two materials (comps[1] and comps[2], ids
                        // offset by 7). If a requirement fails, a message reports the money
                        // shortfall (texts[85]) or the missing parts (texts[87]), and a granted
                        // requestUnlock still completes the upgrade.
                        short price = calcValue(this.entries[this.pageIndex], 0);
                        byte[][] comps = getSkillLinks(this.entries[this.pageIndex][0]);
                        if ((this.game.player.score >= price / 2)
                                && (this.game.countItem(comps[0][0], true, true) >= comps[0][1])
                                && (this.game.countItem(comps[1][0] + 7, false, true) >= comps[1][1])
                                && (this.game.countItem(comps[2][0] + 7, false, true) >= comps[2][1])) {
                            applyPurchase(comps, price);
                        } else {
                            if (this.game.player.score < price / 2) {
                                MessageBox.getInstance(this.game).show(this.game.texts[85], null, 2);
                            } else {
                                MessageBox.getInstance(this.game).show(this.game.texts[87], null, 2);
                            }
                            if (this.game.requestUnlock(1, " IF2", 1, -1)) {
                                applyPurchase(comps, price);
                            }
                        }
                }
                this.renderer.refresh();
                break;
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                switch (this.mode) {
                    case 0:
                        // Menus move the cursor over 3 or 2 options. In grid modes at level 0,
                        // pageIndex moves across a grid of buffer[0] columns, bounded by
                        // pageStart-1. At level 1, the sub-index moves and scrollTop moves within
                        // lines.length+1-visibleCount.
                        this.pageIndex = ((byte) ScreenUtil.moveCursor(this.pageIndex, 3, keyCode, 7));
                        break;
                    case 1:
                        this.pageIndex = ((byte) ScreenUtil.moveCursor(this.pageIndex, 2, keyCode, 7));
                        break;
                    case 2:
                    case 3:
                    case 4:
                        if (this.level == 0) {
                            int stepY = this.pageStart / this.buffer[0] + ((this.pageStart % this.buffer[0] + this.buffer[0] - 1) / this.buffer[0]);
                            this.pageIndex = ((short) CardPanel.moveIndex(this.pageIndex, stepY, this.buffer[0], this.pageStart - 1, keyCode));
                        } else {
                            updateSubIndex(keyCode);
                            this.scrollTop = ((byte) ScreenUtil.moveCursor(this.scrollTop, this.lines.length + 1 - this.visibleCount, keyCode, 2));
                        }
                }
                this.renderer.refresh();
                break;
            // In details, 7 and 9 move to a neighboring cell and rebuild details for it, using
            // kind 1 in buy mode and kind 2 otherwise. Landing on an empty cell past entries
            // returns to the grid.
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
                if (this.level == 1) {
                    int stepY = this.pageStart / this.buffer[0] + ((this.pageStart % this.buffer[0] + this.buffer[0] - 1) / this.buffer[0]);
                    this.pageIndex = ((short) CardPanel.moveIndex(this.pageIndex, stepY, this.buffer[0], this.pageStart - 1, keyCode));
                    if ((this.entries != null) && (this.pageIndex < this.entries.length)) {
                        if (this.mode == 2) {
                            buildDetails(this.entries[this.pageIndex], 0, 1);
                        } else {
                            buildDetails(this.entries[this.pageIndex], 0, 2);
                        }
                    } else {
                        this.level = 0;
                    }
                }
                this.renderer.refresh();
        }

        CardPanel.selectedIndex = 7;
        this.game.dirtyFlags |= 1;
    }

    /**
     * Stackable entries (type above 9) go into itemRecords keyed by id, adding entry[2] to the
     * stored count. Other entries become a new 4-byte record with count 1, appended to
     * inventoryEntries. adjustLimit must accept first, otherwise texts[39] is shown and false
     * returned. A stack that passes 99 is set to 99, texts[40] is shown and false returned, so
     * callers skip charging: 95 held plus 10 leaves 99 and returns false.
     */
    private boolean addEntry(byte[] entry) {
        if (entry[3] > 9) {
            if (this.game.actorController.adjustLimit(entry[0], 10, 1, false)) {
                this.game.player.itemRecords[entry[0]][0] = entry[0];
                this.game.player.itemRecords[entry[0]][1] = entry[1];
                this.game.player.itemRecords[entry[0]][2] = ((byte) (this.game.player.itemRecords[entry[0]][2] + entry[2]));
                this.game.player.itemRecords[entry[0]][3] = entry[3];
                if (this.game.player.itemRecords[entry[0]][2] > 99) {
                    this.game.player.itemRecords[entry[0]][2] = 99;
                    MessageBox.getInstance(this.game).show(this.game.texts[40], null, 2);
                    return false;
                }
                return true;
            }
        } else if (this.game.actorController.adjustLimit(entry[0], 1, 1, false)) {
            byte[] elem = new byte[4];
            elem[0] = entry[0];
            elem[1] = entry[1];
            elem[2] = 1;
            elem[3] = entry[3];
            this.game.player.inventoryEntries.addElement(elem);
            return true;
        }

        MessageBox.getInstance(this.game).show(this.game.texts[39], null, 2);
        return false;
    }

    /**
     * Charges half the price, floored at 0. It then searches the six gridSlots for the first one
     * holding the base item (slot ids are stored plus one) at the same tier as the upgrade. A
     * matching slot loses its old bonus, is overwritten with the upgraded item, is mirrored into
     * player.state[14+i] and gains the new bonus. Without a match, one base item is removed from
     * inventory and the upgrade is added there instead.
     */
    private void applyPurchase(byte[][] comps, short price) {
        // Nothing is charged or changed while ScreenUtil.isBlocked returns true.
        if (ScreenUtil.isBlocked()) {
            return;
        }

        this.game.player.score -= price / 2;
        if (this.game.player.score < 0) {
            this.game.player.score = 0;
        }

        boolean replaced = false;
        for (int i = 0; i < 6; i++) {
            if ((comps[0][0] == this.game.player.gridSlots[i][0] - 1)
                    && (this.game.player.gridSlots[i][1] == this.entries[this.pageIndex][1])) {
                applyBonus(this.game.player.gridSlots[i][0] - 1, this.game.player.gridSlots[i][3], -1, this.game.player.gridSlots[i][1]);
                // updateSprite runs only when the replaced item's type is below 5, with 9 and the
                // new id plus 9.
                if (this.game.player.gridSlots[i][3] < 5) {
                    this.renderer.updateSprite(9, this.entries[this.pageIndex][0] + 9);
                }
                this.game.player.gridSlots[i][0] = (byte) (this.entries[this.pageIndex][0] + 1);
                this.game.player.gridSlots[i][1] = this.entries[this.pageIndex][1];
                this.game.player.gridSlots[i][2] = 1;
                this.game.player.gridSlots[i][3] = this.entries[this.pageIndex][3];
                this.game.player.state[i + 14] = this.game.player.gridSlots[i][0];
                applyBonus(this.game.player.gridSlots[i][0] - 1, this.game.player.gridSlots[i][3], 1, this.game.player.gridSlots[i][1]);
                replaced = true;
                break;
            }
        }

        // Both materials are consumed whether or not a slot was replaced, as type 10 with ids
        // offset by 7, matching how countItem checked them in onTick.
        applyItemChange(comps[1][0] + 7, 10, -comps[1][1], 0);
        applyItemChange(comps[2][0] + 7, 10, -comps[2][1], 0);

        if (!replaced) {
            applyItemChange(comps[0][0], 0, -1, this.entries[this.pageIndex][1]);
            addEntry(this.entries[this.pageIndex]);
        }

        if (this.entries[this.pageIndex][3] < 8 && this.entries[this.pageIndex][0] < this.game.player.discoveredFlags.length) {
            this.game.player.discoveredFlags[this.entries[this.pageIndex][0]] = 1;
        }

        this.level = 0;
        // Rebuilding resets pageStart to the new entry count plus 9, as when the upgrade grid
        // first opens, and level 0 returns the view to the grid.
        buildEntries(3);
        this.pageStart = (short) this.entries.length;
        this.pageStart = (short) (this.pageStart + 9);
        MessageBox.getInstance(this.game).show(this.game.texts[88], null, 2);
    }
}

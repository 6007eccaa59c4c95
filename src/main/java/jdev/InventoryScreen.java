/*
 * Shows the player's items as a scrolling grid below an equipment area, and handles the keys that
 * move focus, open a detail view and act on the chosen item. The constructor works out the grid
 * size from panel frame points and stores it in buffer (columns, rows, step), then fills entries
 * with buildEntries(2). draw uses those sizes with pageStart (the number of slots) and pageIndex
 * (the selected slot). onTick has two levels: at level 0 it moves focusIndex in the equipment area
 * (mode 0) or pageIndex in the grid (mode 1), and at level 1 it runs the action picked by pageType
 * and subIndex. Item changes go through applyItemChange, applyBonus and applyItem, and usually end
 * with buildEntries(2) so that entries matches the player's lists again.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 物品栏界面处理
 */
public final class InventoryScreen extends CardPanel
{
    public InventoryScreen(Game2 game)
    {
        super(game);
        
        // The renderer must be set before the getFramePoint call below, which reads its
        // panelSprite.
        this.renderer = game.screenUtil;
        
        // Cell step in pixels. buffer[0] and buffer[1] are derived from it below, so it must be
        // set first.
        buffer[2] = 20;
        // Visible rows: height between frame anchors 3 and 4, minus 8 for top and bottom padding,
        // divided by the 20-pixel cell step plus the 5 pixels that draw puts between rows.
        buffer[1] = (byte)((slotHeight(1, 3, 1, 4, true) - 8) / (buffer[2] + 5));
        // Frame anchor 3 of panel 1 is the grid's top-left corner. The columns are the screen
        // width minus that margin on both sides and 12 pixels of padding, divided by the step. For
        // example, width 176 with x 10 gives (176 - 20 - 12) / 20 = 7 columns.
        short[] topLeft =
            renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 1, 3);
        buffer[0] = (byte)((ScreenUtil.screenWidth - (topLeft[0] << 1) - 12) / buffer[2]);
        
        buildEntries(2);
        // pageStart is the number of grid slots that draw lays out; draw stops at the first index
        // equal to or past it.
        pageStart = this.game.player.startState;
        contentHeight = (short)(slotHeight(1, 0, 1, 1, true) - 20);
        // The detail text area fits one line per 26 pixels, so a contentHeight of 130 gives
        // visibleCount 5, which onTick uses to bound scrollTop.
        visibleCount = (byte)(contentHeight / 26);
    }
    
    /**
     * 画面显示处理
     */
    final void draw(Graphics graphics)
    {
        // Level 1 is the detail view of one item; any other level draws the grid.
        if(level != 1)
        {
            drawSlotPanel(graphics, 1, 0);
            short[] topLeft;
            short x = (topLeft = 
                renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 1, 3))[0];
            short y = topLeft[1];
            short bottomLeft[] =
                renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 1, 4);
            // The grid box keeps the same left margin on the right side, and its height runs from
            // anchor 3 down to anchor 4.
            int w = ScreenUtil.screenWidth - (x << 1);
            int h = bottomLeft[1] - y;
            renderer.drawPanel(graphics, x, y, w, h, 0x130d0d,
                    17, 17, 0, 0, 2);
            byte step = buffer[2]; 
            byte cols = buffer[0];
            // The width and height that do not fill a whole step are split in half to center the
            // grid. For example, w 156 gives (156 - 12) % 20 / 2 = 2 pixels.
            int dx = (w - 12) % step / 2;
            int dy = (h - 8) % step / 2;
            // Rows needed for pageStart slots, rounded up. The second term is 1 when there is a
            // partial row and 0 otherwise, e.g. pageStart 23 and cols 6 gives 3 + 1 = 4 rows.
            int totalItem = pageStart / cols + ((pageStart % cols) + cols - 1) / cols;
            int firstIndex = totalItem;
            int rows = totalItem;
            // Rows actually shown are capped at buffer[1]; when the list is shorter, every row
            // fits and the row is the whole list.
            if(totalItem > buffer[1])
            {
                rows = buffer[1];
            }
            // first item index of the row containing the selection
            firstIndex = (pageIndex / (rows * cols)) * (rows * cols);
            int cellY = y + 4 + dy;
            int sx = -1;
            int sy = -1;
            int itemIdx = 0;
            // row counts the rows of the current page; cellY advances by the step plus 5 pixels of
            // spacing per row.
            for(int row = 0; row < rows; row++, cellY += step + 5)
            {
                for(int col = 0; col < cols; col++)
                {
                    itemIdx = col + row * cols + firstIndex;
                    // Columns are placed 20 pixels apart, the same as buffer[2], so the grid and
                    // the column count agree only while the step stays 20.
                    int cellX = x + 6 + col * 20 + dx;
                    // Slots at or past pageStart are not drawn, so the last page may be partial;
                    // the same test after the inner loop also ends the row loop.
                    if(itemIdx >= pageStart)
                    {
                        break;
                    }
                    graphics.setColor(0x383838);
                    graphics.drawRoundRect(cellX, cellY, 18, 18, 5, 5);
                    // entries can be shorter than pageStart, and the slots past its end stay as
                    // empty outlined cells.
                    if(entries != null && itemIdx < entries.length)
                    {
                        // Field 3 is a type code. Codes of 10 and above take their icon from frame
                        // set 8 by field 1; lower codes use frame set 7 by field 0. Each icon is
                        // two frames, 2n and 2n+1, drawn on the same spot.
                        if (entries[itemIdx][3] >= 10)
                        {
                            renderer.drawSprite(graphics, renderer.iconSprite, cellX, cellY, 8, entries[itemIdx][1] << 1, null);
                            renderer.drawSprite(graphics, renderer.iconSprite, cellX, cellY, 8, (entries[itemIdx][1] << 1) + 1, null);
                        } else
                        {
                            renderer.drawSprite(graphics, renderer.iconSprite, cellX, cellY, 7, entries[itemIdx][0] << 1, null);
                            renderer.drawSprite(graphics, renderer.iconSprite, cellX, cellY, 7, (entries[itemIdx][0] << 1) + 1, null);
                        }
                    }
                    // The cursor sits 12 pixels into the cell of the selected slot, and stays at
                    // -1 when that slot is not on this page.
                    if(itemIdx == pageIndex)
                    {
                        sx = cellX + 12;
                        sy = cellY + 12;
                    }
                }

                if(itemIdx >= pageStart)
                {
                    break;
                }
            }

            // The cursor is drawn only when the pageIndex slot is on this row and focus is on the
            // item grid (mode 1).
            if(sx != -1 && sy != -1 && mode == 1)
            {
                renderer.drawSprite(graphics, renderer.iconSprite, sx, sy, 5, 2, null);
            }
            // Up arrow whenever the selection is past the first row; the down arrow below appears
            // while a later row start exists.
            if(pageIndex >= rows * cols)
            {
                renderer.drawSprite(graphics, renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, y, 1, 6, null);
            }
            // This is the start index of the last page. For example, pageStart 50 with 24 slots
            // per page gives 48, so the down arrow shows while pageIndex is below 48.
            if(pageIndex < ((pageStart - 1) / (rows * cols)) * (rows * cols))
            {
                renderer.drawSprite(graphics, renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, bottomLeft[1] - 8, 1, 5, null);
            }
            drawArrows(graphics, 1, 13, 3);
            drawConnectors(graphics, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
        } else
        {
            drawSlotPanel(graphics, 1, 1);
            drawList(graphics, 1);
        }
        // Drawing clears the redraw flags; onTick sets bit 1 again after each key it handles.
        game.dirtyFlags = 0;
    }

    /**
     * 模式设定
     */
    private void updateMode() 
    {
        // Resetting pageType and subIndex makes each detail view open on its first option.
        pageType = 0;
        subIndex = 0;
        if(mode == 0)
        {
            // An equipment slot stores item id + 1 in field 0, as applyItem case 0 shows, so a
            // value of 0 or less is empty and the screen stays at level 0.
            if (game.player.gridSlots[focusIndex][0] > 0)
            {
                buildDetails(game.player.gridSlots[focusIndex], -1, 2);
                
                pageType = 0;
                level = 1;
            } else
            {
                level = 0;
                return;
            }
        } else
        {
            if(entries != null && pageIndex < entries.length) {
            	buildDetails(entries[pageIndex], 0, 2);
            	// pageType comes from the type code. Below 10 gives 2 (equip or discard). Exactly
            	// 10 gives 4 when the id is 6, and 3 otherwise (use, assign or discard). Above 10
            	// gives 1 (discard only). For example, type 10 with id 2 gives 3.
            	if(entries[pageIndex][3] < 10)
            	{
            		pageType = 2;
            	} else if(entries[pageIndex][3] == 10)
            	{
            		if(entries[pageIndex][0] == 6)
            		{
            			pageType = 4;
            		} else
            		{
            			pageType = 3;
            		}
            	} else
            	{
            		pageType = 1;
            	}
            	level = 1;
            	return;
            } else
            {
            	level = 0;
            }
        }
    }

    /**
     * 按键处理
     */
    final void onTick(int key)
    {
        switch(key)
        {
        default:
            break;

        // At level 0 this key leaves the screen through onBack; at deeper levels it goes back to
        // level 0.
        case -7:
            switch(level)
            {
            case 0:
                onBack();
                return;

            case 1:
                level = 0;
                renderer.refresh();
                CardPanel.selectedIndex = 3;
                game.dirtyFlags |= 1;
                return;

            default:
                CardPanel.selectedIndex = 3;
                game.dirtyFlags |= 1;
                return;
            }

        case -4:
        case -3:
        case -2:
        case -1:
        case Canvas.KEY_NUM2:
        case Canvas.KEY_NUM4:
        case Canvas.KEY_NUM6:
        case Canvas.KEY_NUM8:
            if(level == 0)
            {
                switch(mode)
                {
                case 0:
                    // From the equipment row (focusIndex 4 or more), pressing down moves focus into
                    // the item grid starting at its first slot.
                    if(focusIndex >= 4 && (key == -2 || key == Canvas.KEY_NUM8))
                    {
                        mode = 1;
                        focusIndex = 0;
                        pageIndex = 0;
                        break;
                    }
                    // Any other move stays in the equipment area and is worked out by
                    // CardPanel.moveIndex.
                    focusIndex = (short)CardPanel.moveIndex(focusIndex, 3, 2, 5, key);
                    break;

                case 1:
                    // Pressing up on the first grid row returns to equipment, landing on focusIndex
                    // 5 or 4 depending on which half of the row the cursor was in.
                    if(pageIndex < buffer[0] && (key == -1 || key == Canvas.KEY_NUM2))
                    {
                        mode = 0;
                        // The first row is split at its middle column. With 7 columns, pageIndex 3
                        // or more lands on focusIndex 5, and 0 to 2 lands on 4.
                        if(pageIndex >= buffer[0] / 2)
                        {
                            focusIndex = 5;
                        } else
                        {
                            focusIndex = 4;
                        }
                        pageIndex = 0;
                        break;
                    }
                    // This is the row count rounded up, with the same formula as draw. moveIndex
                    // then keeps pageIndex within 0 to pageStart - 1.
                    int pages = 
                        pageStart / buffer[0] + ((pageStart % buffer[0]) + buffer[0] - 1) / buffer[0];
                    pageIndex = 
                        (short)CardPanel.moveIndex(pageIndex, pages, buffer[0], pageStart - 1, key);
                    break;
                }
            } else
            {
                // At level 1 the arrow keys change the highlighted option and also scroll the
                // detail text.
                updateSubIndex(key);
                // Keeps the detail text scrollTop within the lines that do not fit in the visible
                // visibleCount.
                scrollTop = 
                    (byte)ScreenUtil.moveCursor(scrollTop, lines.length + 1 - visibleCount, key, 2);
            }
            renderer.refresh();
            break;

        case -5:
        case -6:
        case Canvas.KEY_NUM5:
            if(level == 0)
            {
                // Confirming at level 0 opens the details. updateMode leaves level at 0 when the
                // slot or entry is empty.
                updateMode();
            } else
            {
                switch(pageType)
                {
                case 1:
                    if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                    {
                        // The negated count in field 2 removes the whole stack. Rebuilding entries
                        // afterward keeps pageIndex from pointing at a removed row.
                        applyItemChange(entries[pageIndex][0], entries[pageIndex][3], 
                                -entries[pageIndex][2], entries[pageIndex][1]);
                        buildEntries(2);
                        level = 0;
                    }
                    break;

                case 3:
                    switch(subIndex)
                    {
                    case 0:
                        game.player.usePotion(entries[pageIndex][0]);
                        // One unit is used and removed. When the player's record for that id
                        // reaches 0 or less, the quick slots 4 and 5 that pointed at it are
                        // cleared.
                        applyItemChange(entries[pageIndex][0], entries[pageIndex][3], -1,
                                entries[pageIndex][1]);
                        MessageBox.getInstance(game).show(game.texts[106], null, 2);
                        if(game.player.itemRecords[entries[pageIndex][0]][2] <= 0)
                        {
                            if(entries[pageIndex][0] == game.player.slotIndexes[4])
                            {
                                game.player.slotIndexes[4] = -1;
                            }
                            if(entries[pageIndex][0] == game.player.slotIndexes[5])
                            {
                                game.player.slotIndexes[5] = -1;
                            }
                        }
                        buildEntries(2);
                        level = 0;
                        break;

                    case 1:
                        // Ids below 3 go to quick slot 4 and the others to slot 5. The two
                        // messages differ only in the string between the two texts.
                        if(entries[pageIndex][0] < 3)
                        {
                            game.player.slotIndexes[4] = entries[pageIndex][0];
                            MessageBox.getInstance(game).show(game.texts[104] + "#" + game.texts[105], null, 2);
                        } else
                        {
                            game.player.slotIndexes[5] = entries[pageIndex][0];
                            MessageBox.getInstance(game).show(game.texts[104] + "0" + game.texts[105], null, 2);
                        }
                        level = 0;
                        break;

                    case 2:
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(entries[pageIndex][0], entries[pageIndex][3], 
                                    -entries[pageIndex][2], entries[pageIndex][1]);
                            buildEntries(2);
                            level = 0;
                        }
                        break;
                    }
                    break;

                case 4:
                    switch(subIndex)
                    {
                    case 0:
                        // The prompt names the town from line lastTown of renderer.texts[9]. On
                        // confirm, one unit is used, the screen is left through onBack, the map
                        // changes to that town's stored position, and the method returns at once
                        // without the refresh and flag setting at the end.
                        if(MessageBox.getInstance(game).confirm(
                                game.texts[70] + 
                                ScreenUtil.split(renderer.texts[9], 
                                        '\n')[game.player.lastTown] + 
                                        "?", 0))
                        {
                            applyItemChange(entries[pageIndex][0], entries[pageIndex][3], -1,
                                    entries[pageIndex][1]);
                            onBack();
                            game.scriptRunner.changeMap(game.player.towns[game.player.lastTown][0], game.player.towns[game.player.lastTown][1], game.player.towns[game.player.lastTown][2], game.player.towns[game.player.lastTown][3]);
                            game.actorController.launchProjectile(game.player.stats[0], game.player.stats[1], 0, 20, 80, null);
                            return;
                        }
                        break;

                    case 1:
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(entries[pageIndex][0], entries[pageIndex][3], 
                                    -entries[pageIndex][2], entries[pageIndex][1]);
                            buildEntries(2);
                            level = 0;
                        }
                        break;
                    }
                    break;

                case 2:
                    switch(subIndex)
                    {
                    case 0:
                        String[] text = {""};
                        ScreenUtil.readTable(game.screenUtil.itemData, entries[pageIndex][0], 0, 0, text, false);
                        MessageBox.getInstance(game).show(game.texts[102] + text[0], null, 2);
                        // Type codes below 5 equip into grid slot 0. The old item's bonus is
                        // removed while it still sits in the slot, because applyBonus reads the
                        // slot's stored id + 1 minus 1. After the swap, the new item's bonus is
                        // read back from the same slot.
                        if(entries[pageIndex][3] < 5)
                        {
                            applyBonus(game.player.gridSlots[0][0] - 1, game.player.gridSlots[0][3], -1,
                                    game.player.gridSlots[0][1]);
                            renderer.updateSprite(9, entries[pageIndex][0] + 9);
                            applyItem(game.player.gridSlots[0], 1, 0, true);
                            applyItem(entries[pageIndex], 0, 0, false);
                            applyBonus(game.player.gridSlots[0][0] - 1, game.player.gridSlots[0][3], 1,
                                    game.player.gridSlots[0][1]);
                        } else
                        {
                            // Type codes of 5 and above use slot type - 4, so type 6 goes to slot
                            // 2. Here the new bonus is applied from the entry before applyItem
                            // moves it, since buildEntries inside applyItem rebuilds entries.
                            applyBonus(game.player.gridSlots[entries[pageIndex][3] - 4][0] - 1, 
                                    entries[pageIndex][3], -1, game.player.gridSlots[entries[pageIndex][3] - 4][1]);
                            applyItem(game.player.gridSlots[entries[pageIndex][3] - 4], 1,
                                    entries[pageIndex][3] - 4, true);
                            applyBonus(entries[pageIndex][0], entries[pageIndex][3], 
                                    1, entries[pageIndex][1]);
                            applyItem(entries[pageIndex], 0, entries[pageIndex][3] - 4, false);
                        }
                        level = 0;
                        break;

                    case 1: 
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(entries[pageIndex][0], entries[pageIndex][3], -entries[pageIndex][2], entries[pageIndex][1]);
                            buildEntries(2);
                            level = 0;
                        }
                        break;
                    }
                    break;
                }
            }
            
            renderer.refresh();
            break;

        case Canvas.KEY_NUM9:
            if(level == 0)
            {
                // At level 0, keys 9 and 7 pass control to a neighboring card through closeScreen.
                // In the detail view they step to the next or previous equipment slot or item, and
                // then reopen its details.
                closeScreen(-4, 1);
            } else
            {
                if(mode == 0)
                {
                    focusIndex = (byte)ScreenUtil.moveCursor(focusIndex, game.player.gridSlots.length, -4, 1);
                } else
                {
                    pageIndex = (byte)ScreenUtil.moveCursor(pageIndex, entries.length, -4, 1);
                }
                updateMode();
            }
            renderer.refresh();
            break;
            
        case Canvas.KEY_NUM7:
            if(level == 0)
            {
                closeScreen(-3, 1);
            } else
            {
                if(mode == 0)
                {
                    focusIndex = (byte)ScreenUtil.moveCursor(focusIndex, game.player.gridSlots.length, -3, 1);
                } else
                {
                    pageIndex = (byte)ScreenUtil.moveCursor(pageIndex, entries.length, -3, 1);
                }
                updateMode();
            }
            renderer.refresh();
            break;
        }

        // Every path that does not return early ends by requesting a redraw and keeping this card
        // selected.
        CardPanel.selectedIndex = 3;
        game.dirtyFlags |= 1;
    }

    /**
     * 物品模式设定等
     */
    private void applyItem(byte[] item, int mode, int slot, boolean ignoreLimit) 
    {
        // Mode 1 returns an equipped item to the inventory, and mode 0 equips an entry into
        // gridSlots[slot].
        switch(mode)
        {
        case 1:
            byte[] newItem = new byte[4];
            // Slots store id + 1, so subtracting 1 gets the id back. An empty slot gives -1 and
            // adds nothing.
            newItem[0] = (byte)(item[0] - 1);
            newItem[1] = item[1];
            // Unequipped entries always return as a single unit.
            newItem[2] = 1;
            newItem[3] = item[3];
            if(newItem[0] >= 0)
            {
                game.player.inventoryEntries.addElement(newItem);
                game.actorController.adjustLimit(newItem[0], newItem[3], newItem[2], ignoreLimit);
            }
            break;

        case 0:
            // Field 0 is stored as id + 1 so that 0 can mean empty. The same value is copied into
            // player.state at slot + 14.
            game.player.gridSlots[slot][0] = (byte)(item[0] + 1);
            game.player.gridSlots[slot][1] = item[1];
            game.player.gridSlots[slot][2] = item[2];
            game.player.gridSlots[slot][3] = item[3];
            game.player.state[slot + 14] = (byte)(item[0] + 1);
            // This removes the equipped stack from the inventory. It reads entries[pageIndex], so
            // it must run before buildEntries, which rebuilds the list and can shift indexes.
            applyItemChange(item[0], item[3], -item[2], entries[pageIndex][1]);
            buildEntries(2);
            break;
        }
    }
}

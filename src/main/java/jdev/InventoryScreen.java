package jdev;

import javax.microedition.lcdui.Graphics;

/**
 * 物品栏界面处理
 */
public final class InventoryScreen extends CardPanel
{
    public InventoryScreen(Game2 game)
    {
        super(game);
        
        this.renderer = game.renderer;
        
        // Cell step in pixels. layout[0] and layout[1] are derived from it below, so it must be
        // set first.
        layout[2] = 20;
        // Visible rows: height between frame anchors 3 and 4, minus 8 for top and bottom padding,
        // divided by the 20-pixel cell step.
        layout[1] = (byte)((slotHeight(1, 3, 1, 4, true) - 8) / layout[2]);
        short[] topLeft =
            renderer.locate(null, renderer.frameSprite, ScreenUtil.width / 2, ScreenUtil.height / 2, 1, 3);
        // Columns: screen width minus both side margins (anchor x doubled, as the panel is
        // centred) and 12 of padding, divided by the cell step.
        layout[0] = (byte)((ScreenUtil.width - (topLeft[0] << 1) - 12) / layout[2]);
        
        buildEntries(2);
        itemCount = this.game.data.itemTotal;
        slotSize = (short)(slotHeight(1, 0, 1, 1, true) - 20);
        slotsPerRow = (byte)(slotSize / 26);
    }
    
    /**
     * 画面显示处理
     */
    final void draw(Graphics graphics)
    {
        if(mode2 != 1)
        {
            drawSlotPanel(graphics, 1, 0);
            short[] topLeft;
            short x = (topLeft = 
                renderer.locate(null, renderer.frameSprite, ScreenUtil.width / 2, ScreenUtil.height / 2, 1, 3))[0];
            short y = topLeft[1];
            short bottomLeft[] =
                renderer.locate(null, renderer.frameSprite, ScreenUtil.width / 2, ScreenUtil.height / 2, 1, 4);
            int w = ScreenUtil.width - (x << 1);
            int h = bottomLeft[1] - y;
            renderer.drawPanel(graphics, x, y, w, h, 0x130d0d,
                    17, 17, 0, 0, 2);
            byte step = layout[2]; 
            byte cols = layout[0];
            // Leftover width that is not a whole cell, split in half so the grid is centred
            // horizontally; dy does the same vertically.
            int dx = (w - 12) % step / 2;
            int dy = (h - 8) % step / 2;
            // Rows needed for itemCount slots, rounded up. The second term is 1 when there is a
            // partial row and 0 otherwise, e.g. itemCount 23 and cols 6 gives 3 + 1 = 4 rows.
            int totalItem = itemCount / cols + ((itemCount % cols) + cols - 1) / cols;
            int i = totalItem;
            int j = totalItem;
            // Rows actually shown are capped at layout[1]; when the list is shorter, every row
            // fits and the page is the whole list.
            if(totalItem > layout[1])
            {
                j = layout[1];
            }
            // first item index of the page containing the selection
            i = (selected / (j * cols)) * (j * cols);
            int y1 = y + 4 + dy;
            int sx = -1;
            int sy = -1;
            int itemIdx = 0;
            // Despite its name, page counts rows within the current page; y1 advances by the step
            // plus 5 pixels of spacing per row.
            for(int page = 0; page < j; page++, y1 += step + 5)
            {
                for(int col = 0; col < cols; col++)
                {
                    itemIdx = col + page * cols + i;
                    // Columns are placed 20 pixels apart, the same as layout[2], so the grid and
                    // the column count agree only while the step stays 20.
                    int x1 = x + 6 + col * 20 + dx;
                    // Stops at the first index past the list; a partial last row simply ends
                    // early, and the outer check below ends the row loop too.
                    if(itemIdx >= itemCount)
                    {
                        break;
                    }
                    graphics.setColor(0x383838);
                    graphics.drawRoundRect(x1, y1, 18, 18, 5, 5);
                    if(items != null && itemIdx < items.length)
                    {
                        // Items with type 10 or higher draw from sprite group 8 indexed by
                        // item[1]; lower types use group 7 indexed by item[0]. Each icon is two
                        // frames, drawn at 2n and 2n+1.
                        if (items[itemIdx][3] >= 10)
                        {
                            renderer.drawSprite(graphics, renderer.itemSprite, x1, y1, 8, items[itemIdx][1] << 1, null);
                            renderer.drawSprite(graphics, renderer.itemSprite, x1, y1, 8, (items[itemIdx][1] << 1) + 1, null);
                        } else
                        {
                            renderer.drawSprite(graphics, renderer.itemSprite, x1, y1, 7, items[itemIdx][0] << 1, null);
                            renderer.drawSprite(graphics, renderer.itemSprite, x1, y1, 7, (items[itemIdx][0] << 1) + 1, null);
                        }
                    }
                    if(itemIdx == selected)
                    {
                        sx = x1 + 12;
                        sy = y1 + 12;
                    }
                }

                if(itemIdx >= itemCount)
                {
                    break;
                }
            }

            // The cursor is drawn only when the selected slot is on this page and focus is on the
            // item grid (level2 1).
            if(sx != -1 && sy != -1 && level2 == 1)
            {
                renderer.drawSprite(graphics, renderer.itemSprite, sx, sy, 5, 2, null);
            }
            // Up arrow whenever the selection is past the first page; the down arrow below appears
            // while a later page start exists.
            if(selected >= j * cols)
            {
                renderer.drawSprite(graphics, renderer.arrowSprite, ScreenUtil.width / 2 - 4, y, 1, 6, null);
            }
            if(selected < (itemCount / (j * cols)) * (j * cols))
            {
                renderer.drawSprite(graphics, renderer.arrowSprite, ScreenUtil.width / 2 - 4, bottomLeft[1] - 8, 1, 5, null);
            }
            drawArrows(graphics, 1, 13, 3);
            drawConnectors(graphics, 1, ScreenUtil.width - 16, 3, ScreenUtil.height);
        } else
        {
            drawSlotPanel(graphics, 1, 1);
            drawList(graphics, 1);
        }
        // Clears pending repaint requests after a full draw.
        game.repaintFlags = 0;
    }

    /**
     * 模式设定
     */
    private void updateMode() 
    {
        actionType = 0;
        subChoice = 0;
        if(level2 == 0)
        {
            // A positive first byte marks an occupied equipment slot; an empty slot leaves detail
            // mode off and the screen unchanged.
            if (game.data.equipment[category][0] > 0)
            {
                buildDetails(game.data.equipment[category], -1, 2);
                
                actionType = 0;
                mode2 = 1;
            } else
            {
                mode2 = 0;
                return;
            }
        } else
        {
            // Guards against a selection past the built list, e.g. after the last item was
            // removed.
            if(items != null && selected < items.length) {
            	buildDetails(items[selected], 0, 2);
            	// The item's type byte selects the action set: below 10 is equipment (2), exactly
            	// 10 is a usable item, with item id 6 getting set 4 instead of 3, and above 10 can
            	// only be discarded (1).
            	if(items[selected][3] < 10)
            	{
            		actionType = 2;
            	} else if(items[selected][3] == 10)
            	{
            		if(items[selected][0] == 6)
            		{
            			actionType = 4;
            		} else
            		{
            			actionType = 3;
            		}
            	} else
            	{
            		actionType = 1;
            	}
            	mode2 = 1;
            	return;
            } else
            {
            	mode2 = 0;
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

        case -7: // '\371'
            switch(mode2)
            {
            case 0: // '\0'
                onBack();
                return;

            case 1: // '\001'
                mode2 = 0;
                renderer.refresh();
                CardPanel.selectedIndex = 3;
                game.repaintFlags |= 1;
                return;

            default:
                CardPanel.selectedIndex = 3;
                game.repaintFlags |= 1;
                return;
            }

        case -4: // '\374'
        case -3: // '\375'
        case -2: // '\376'
        case -1: // '\377'
        case 50: // '2'
        case 52: // '4'
        case 54: // '6'
        case 56: // '8'
            if(mode2 == 0)
            {
                switch(level2)
                {
                case 0: // '\0'
                    // From the equipment row (category 4 or more), pressing down moves focus into
                    // the item grid starting at its first slot.
                    if(category >= 4 && (key == -2 || key == 56))
                    {
                        level2 = 1;
                        category = 0;
                        selected = 0;
                        break;
                    }
                    category = (short)CardPanel.moveIndex(category, 3, 2, 5, key);
                    break;

                case 1: // '\001'
                    // Pressing up on the first grid row returns to equipment, landing on category
                    // 5 or 4 depending on which half of the row the cursor was in.
                    if(selected < layout[0] && (key == -1 || key == 50))
                    {
                        level2 = 0;
                        if(selected >= layout[0] / 2)
                        {
                            category = 5;
                        } else
                        {
                            category = 4;
                        }
                        selected = 0;
                        break;
                    }
                    // Same rounded-up row count as in draw, passed as the number of rows to move
                    // over.
                    int pages = 
                        itemCount / layout[0] + ((itemCount % layout[0]) + layout[0] - 1) / layout[0];
                    selected = 
                        (short)CardPanel.moveIndex(selected, pages, layout[0], itemCount - 1, key);
                    break;
                }
            } else
            {
                updateSubIndex(key);
                // Keeps the detail text scroll within the lines that do not fit in the visible
                // slotsPerRow.
                scroll = 
                    (byte)ScreenUtil.cycle(scroll, lines.length + 1 - slotsPerRow, key, 2);
            }
            renderer.refresh();
            break;

        case -5: // '\373'
        case -6: // '\372'
        case 53: // '5'
            if(mode2 == 0)
            {
                updateMode();
            } else
            {
                switch(actionType)
                {
                case 1: // '\001'
                    if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                    {
                        // A negative count of the whole stack (item[2]) removes every unit of the
                        // item.
                        applyItemChange(items[selected][0], items[selected][3], 
                                -items[selected][2], items[selected][1]);
                        buildEntries(2);
                        mode2 = 0;
                    }
                    break;

                case 3: // '\003'
                    switch(subChoice)
                    {
                    case 0:
                        game.data.useItem(items[selected][0]);
                        applyItemChange(items[selected][0], items[selected][3], -1,
                                items[selected][1]);
                        MessageBox.getInstance(game).show(game.texts[106], null, 2);
                        // When the last unit is used, shortcuts pointing to this item are cleared
                        // so they do not refer to an item no longer held.
                        if(game.data.itemTable[items[selected][0]][2] <= 0)
                        {
                            if(items[selected][0] == game.data.shortcuts[4])
                            {
                                game.data.shortcuts[4] = -1;
                            }
                            if(items[selected][0] == game.data.shortcuts[5])
                            {
                                game.data.shortcuts[5] = -1;
                            }
                        }
                        buildEntries(2);
                        mode2 = 0;
                        break;

                    case 1: // '\001'
                        // Item ids below 3 go to shortcut slot 4, others to slot 5; the message
                        // names the matching key.
                        if(items[selected][0] < 3)
                        {
                            game.data.shortcuts[4] = items[selected][0];
                            MessageBox.getInstance(game).show(game.texts[104] + "#" + game.texts[105], null, 2);
                        } else
                        {
                            game.data.shortcuts[5] = items[selected][0];
                            MessageBox.getInstance(game).show(game.texts[104] + "0" + game.texts[105], null, 2);
                        }
                        mode2 = 0;
                        break;

                    case 2: // '\002'
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(items[selected][0], items[selected][3], 
                                    -items[selected][2], items[selected][1]);
                            buildEntries(2);
                            mode2 = 0;
                        }
                        break;
                    }
                    break;

                case 4: // '\004'
                    switch(subChoice)
                    {
                    case 0:
                        if(MessageBox.getInstance(game).confirm(
                                game.texts[70] + 
                                ScreenUtil.split(renderer.texts[9], 
                                        '\n')[game.data.placeIndex] + 
                                        "?", 0))
                        {
                            applyItemChange(items[selected][0], items[selected][3], -1,
                                    items[selected][1]);
                            // The screen is left before moving the world so that the teleport is
                            // applied outside the inventory, and the method returns to skip the
                            // refresh below.
                            onBack();
                            game.world.moveTo(game.data.places[game.data.placeIndex][0], game.data.places[game.data.placeIndex][1], game.data.places[game.data.placeIndex][2], game.data.places[game.data.placeIndex][3]);
                            game.view.place(game.data.position[0], game.data.position[1], 0, 20, 80, null);
                            return;
                        }
                        break;

                    case 1:
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(items[selected][0], items[selected][3], 
                                    -items[selected][2], items[selected][1]);
                            buildEntries(2);
                            mode2 = 0;
                        }
                        break;
                    }
                    break;

                case 2: // '\002'
                    switch(subChoice)
                    {
                    case 0:
                        String[] text = {""};
                        ScreenUtil.getItemInfo(game.renderer.itemData, items[selected][0], 0, 0, text, false);
                        MessageBox.getInstance(game).show(game.texts[102] + text[0], null, 2);
                        // Types below 5 all share equipment slot 0; other types map to slot type
                        // minus 4. The old item's bonus is removed before the swap and the new
                        // one's added after it.
                        if(items[selected][3] < 5)
                        {
                            applyBonus(game.data.equipment[0][0] - 1, items[selected][3], -1,
                                    game.data.equipment[0][1]);
                            renderer.updateIcon(9, items[selected][0] + 9);
                            // Returns the previously equipped item to the bag before the new one
                            // takes its slot.
                            applyItem(game.data.equipment[0], 1, 0, true);
                            applyItem(items[selected], 0, 0, false);
                            applyBonus(game.data.equipment[0][0] - 1, game.data.equipment[0][3], 1,
                                    game.data.equipment[0][1]);
                        } else
                        {
                            applyBonus(game.data.equipment[items[selected][3] - 4][0] - 1, 
                                    items[selected][3], -1, game.data.equipment[items[selected][3] - 4][1]);
                            applyItem(game.data.equipment[items[selected][3] - 4], 1,
                                    items[selected][3] - 4, true);
                            applyBonus(items[selected][0], items[selected][3], 
                                    1, items[selected][1]);
                            applyItem(items[selected], 0, items[selected][3] - 4, false);
                        }
                        mode2 = 0;
                        break;

                    case 1: 
                        if(MessageBox.getInstance(game).confirm(game.texts[91], 0))
                        {
                            applyItemChange(items[selected][0], items[selected][3], -items[selected][2], items[selected][1]);
                            buildEntries(2);
                            mode2 = 0;
                        }
                        break;
                    }
                    break;
                }
            }
            
            renderer.refresh();
            break;

        case 57: // '9'
            if(mode2 == 0)
            {
                closeScreen(-4, 1);
            } else
            {
                if(level2 == 0)
                {
                    category = (byte)ScreenUtil.cycle(category, game.data.equipment.length, -4, 1);
                } else
                {
                    selected = (byte)ScreenUtil.cycle(selected, items.length, -4, 1);
                }
                updateMode();
            }
            renderer.refresh();
            break;
            
        case 55: // '7'
            if(mode2 == 0)
            {
                closeScreen(-3, 1);
            } else
            {
                if(level2 == 0)
                {
                    category = (byte)ScreenUtil.cycle(category, game.data.equipment.length, -3, 1);
                } else
                {
                    selected = (byte)ScreenUtil.cycle(selected, items.length, -3, 1);
                }
                updateMode();
            }
            renderer.refresh();
            break;
        }

        CardPanel.selectedIndex = 3;
        game.repaintFlags |= 1;
    }

    /**
     * 物品模式设定等
     */
    private void applyItem(byte[] item, int param0, int param1, boolean param2) 
    {
        switch(param0)
        {
        case 1: // '\001'
            byte[] new_item = new byte[4];
            // Equipment slots store the id plus 1 so that 0 means empty; subtracting 1 recovers
            // the id, and a result below 0 means the slot was empty and nothing is added.
            new_item[0] = (byte)(item[0] - 1);
            new_item[1] = item[1];
            // Unequipped items always return as a single unit.
            new_item[2] = 1;
            new_item[3] = item[3];
            if(new_item[0] >= 0)
            {
                game.data.bag.addElement(new_item);
                game.view.notifyItem(new_item[0], new_item[3], new_item[2], param2);
            }
            break;

        case 0: // '\0'
            // Stores id plus 1, following the empty-is-zero convention, and mirrors it into
            // records at offset 14.
            game.data.equipment[param1][0] = (byte)(item[0] + 1);
            game.data.equipment[param1][1] = item[1];
            game.data.equipment[param1][2] = item[2];
            game.data.equipment[param1][3] = item[3];
            game.data.records[param1 + 14] = (byte)(item[0] + 1);
            // Takes the equipped item out of the bag, then rebuilds the list so the indexes match
            // the bag again.
            applyItemChange(item[0], item[3], -item[2], items[selected][1]);
            buildEntries(2);
            break;
        }
    }
}

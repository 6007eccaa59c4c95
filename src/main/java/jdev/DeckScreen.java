/*
 * Draws and handles keys for a skill-card screen that has three levels: a scrolling grid of 15
 * cards joined by leader lines, an info list for the focused card, and a four-slot equip picker.
 * onTick maps each key code to an action for the current level: it moves focus through neighbour
 * links read from the skill table, upgrades a card by spending combo points, or puts a card into a
 * slot, and then marks the game dirty. draw repaints the current level and clears those flags. The
 * two methods share level, focusIndex, pageIndex, subIndex, scrollTop and lines, and the player's
 * entries, slotIndexes and combo. buildInfoLines must run again whenever the focused card or its
 * level changes, or the info list goes stale.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class DeckScreen extends CardPanel {

    public DeckScreen(Game2 game) {
        super(game);
        renderer = game.screenUtil;
        // The usable list height is the height between slot parts 0 and 1 of panel frame 2, less a
        // 20 pixel margin.
        contentHeight = (short) (slotHeight(2, 0, 2, 1, true) - 20);
        // Counts how many 26-pixel rows fit. For example, a contentHeight of 130 gives 5 rows, and
        // onTick uses that count to limit scrollTop.
        visibleCount = (byte) (contentHeight / 26);
    }

    /**
     * Reads the frame points of panel frame 2, centred on the screen. Parts 3 and 4 bound the
     * list, parts 14 to 17 are the equip slots and parts 18 to 32 are the 15 cards.
     */
    final void draw(Graphics g) {
        // level is 0 for the skill grid, 1 for the selected card's info list and 2 for the
        // equip slot picker.
        if (level != 1) {
            if (level == 2) {
                // equip slot picker
                renderer.drawPanel(g, ScreenUtil.screenWidth / 2 - 56 - 5, ScreenUtil.screenHeight / 2 - 36, 122, 82, 1248525, 18, 18, 1, 6, 0);
                for (int i = 0; i < 4; i++) {
                    // The slots sit 28 pixels apart, starting 42 pixels left of centre. Slot 0 is
                    // at screenWidth/2-42 and slot 3 at screenWidth/2+42.
                    short slotX = (short) (ScreenUtil.screenWidth / 2 - 56 + 14 + i * 28);
                    short slotY = (short) (ScreenUtil.screenHeight / 2 - 36 + 8 + 10);
                    renderer.drawSprite(g, renderer.panelSprite, slotX, slotY, 5, i + 10, null);
                    // A value of -1 marks an empty slot, so only its frame is drawn.
                    if (game.player.slotIndexes[i] != -1) {
                        game.screenUtil.drawSprite(g, game.screenUtil.iconSprite, slotX, slotY, 2, game.player.slotIndexes[i], null);
                    }
                    g.setColor(16767101);
                    g.drawString(game.texts[i + 55], slotX - (renderer.font.stringWidth(game.texts[i + 55]) / 2), slotY + 15, 0);
                    if (i == pageIndex) {
                        // Gives an offset of 1, 2 or 3 that changes every two frames. Frames 0-1
                        // give 1, 2-3 give 2, 4-5 give 3, and then it repeats, so the cursor bobs.
                        int bounce = 1 + ((game.frameCounter[0] / 2) % 3);
                        renderer.drawSprite(g, renderer.iconSprite, slotX + bounce, slotY + bounce, 5, 2, null);
                    }
                }
                drawConnectors(g, 3 + ((ScreenUtil.screenWidth / 2) - 56), ((ScreenUtil.screenWidth / 2) + 56) - 18, 1, 3 + ((ScreenUtil.screenHeight / 2) + 36));
            } else {
                // skill grid, scrolled so that the selected card stays visible
                drawSlotPanel(g, 2, 0);
                short[] pointsPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, 2);
                // The combo count is right-aligned 5 pixels from the screen's right edge and
                // vertically centred on part 2.
                ScreenUtil.drawOutlinedText(game.texts[0] + game.player.combo, (ScreenUtil.screenWidth - 5) - renderer.font.stringWidth(game.texts[0] + game.player.combo), (pointsPos[1] - (renderer.lineHeight / 2)) + 2, g, 16748545, 3684408);
                // focusIndex plus 18 is the frame part of the focused card, so its y position
                // decides how far the grid scrolls.
                short selectedY = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, focusIndex + 18)[1];
                short listTop = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, 3)[1];
                short[] listBottomPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, 4);
                int viewHeight = listBottomPos[1] - listTop;
                // The full grid height runs from slot part 14 to card part 25, plus 24 pixels.
                int pageHeight = slotHeight(2, 14, 2, 25, true) + 24;
                short cursorX = -1;
                short cursorY = -1;
                int selectedOffset = selectedY - listTop;
                // Holds left, top, right and bottom edges rather than a width and height.
                // drawLeaderLine turns them into a width and height for setClip.
                short[] clipRect = {0, listTop, ScreenUtil.screenWidth, (short) (viewHeight + listTop)};
                int visibleHeight = pageHeight;
                // visibleHeight is the smaller of the grid height and the list area height.
                if (pageHeight > viewHeight) {
                    visibleHeight = viewHeight;
                }
                // Scrolls just enough to bring the focused card onto the last visible row. For
                // example, with visibleHeight 100 and selectedOffset 130, overflow is 31, and the
                // card is drawn 99 pixels below listTop.
                int overflow = selectedOffset - visibleHeight + 1;
                if (overflow < 0) {
                    overflow = 0;
                }
                // Since overflow is clamped to 0, the up arrow appears only when the grid has
                // scrolled.
                int scroll = overflow % pageHeight;
                if (scroll > 0) {
                    renderer.drawSprite(g, renderer.arrowSprite, (ScreenUtil.screenWidth / 2) - 4, listTop - 8, 1, 6, null);
                }
                // The down arrow shows while part of the grid lies below the view. With scroll 31,
                // visibleHeight 100 and pageHeight 180, 131 is less than 180, so the arrow is
                // drawn.
                if (scroll + visibleHeight < pageHeight) {
                    renderer.drawSprite(g, renderer.arrowSprite, (ScreenUtil.screenWidth / 2) - 4, listBottomPos[1] - 4, 1, 5, null);
                }
                // Lines join card parts in the grid. Each line is shifted by the same scroll and
                // clipped to the list area so it stays in line with the card icons.
                drawLeaderLine(g, 2, 18, 2, 21, scroll, clipRect);
                drawLeaderLine(g, 2, 35, 2, 29, scroll, clipRect);
                drawLeaderLine(g, 2, 34, 2, 32, scroll, clipRect);
                drawLeaderLine(g, 2, 21, 2, 22, scroll, clipRect);
                drawLeaderLine(g, 2, 21, 2, 23, scroll, clipRect);
                drawLeaderLine(g, 2, 22, 2, 24, scroll, clipRect);
                drawLeaderLine(g, 2, 23, 2, 25, scroll, clipRect);
                drawLeaderLine(g, 2, 33, 2, 34, scroll, clipRect);
                for (int i = 0; i < 15; i++) {
                    short[] cardPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, i + 18);
                    cardPos[1] = (short) (cardPos[1] - scroll);
                    renderer.drawSprite(g, renderer.iconSprite, cardPos[0], cardPos[1], 2, i, clipRect);
                    // Column 1 of a player entry is the card's level. A number is drawn only for
                    // cards above level 0.
                    if (game.player.entries[i][1] > 0) {
                        game.screenUtil.drawNumberText(g, cardPos[0] + 10, cardPos[1] + 2, game.player.entries[i][1] + "", false, 4, 7);
                    }
                    if (i == focusIndex) {
                        cursorX = cardPos[0];
                        cursorY = cardPos[1];
                    }
                }
                // The cursor is drawn only when focusIndex matched one of the 15 cards in the
                // loop above.
                if (cursorX != -1 && cursorY != -1) {
                    int bounce = 1 + ((game.frameCounter[0] / 2) % 3);
                    renderer.drawSprite(g, renderer.iconSprite, cursorX + 2 + bounce, cursorY + 2 + bounce, 5, 2, null);
                }
                // The equip slots scroll with the cards, but their skill icons are drawn with no
                // clip rectangle.
                for (int i = 0; i < 4; i++) {
                    short[] slotPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, i + 14);
                    slotPos[1] = (short) (slotPos[1] - scroll);
                    renderer.drawSprite(g, renderer.panelSprite, slotPos[0], slotPos[1], 5, i + 10, clipRect);
                    if (game.player.slotIndexes[i] >= 0) {
                        game.screenUtil.drawSprite(g, game.screenUtil.iconSprite, slotPos[0], slotPos[1], 2, game.player.slotIndexes[i], null);
                    }
                }
                // drawLeaderLine leaves the clip at the list area, so the full screen is restored
                // before the arrows and connectors are drawn outside that area.
                g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
                drawArrows(g, 2, 13, 3);
                drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
            }
        } else {
            drawSlotPanel(g, 2, 1);
            drawList(g, 2);
        }
        // Clearing the flags here pairs with onTick setting bit 0, so the screen is repainted only
        // after a key has been handled.
        game.dirtyFlags = 0;
    }

    /**
     * The parameter is a key code. The negative values are the device's soft and direction keys,
     * and the KEY_NUM constants are the numeric keypad.
     */
    final void onTick(int i) {
        switch (i) {
            case -7:
                // back
                switch (level) {
                    case 0:
                        // Returns at once, so selectedIndex and the dirty flag at the end of the
                        // method are not touched when leaving from the grid.
                        onBack();
                        return;
                    case 1:
                        level = 0;
                        break;
                    case 2:
                        // Going back from the slot picker puts the slot cursor back on the first
                        // slot for the next visit.
                        pageIndex = 0;
                        level = 1;
                        break;
                    default:
                        break;
                }
                renderer.refresh();
                break;
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM8:
            case -4:
            case -3:
            case Canvas.KEY_NUM6:
            case -2:
            case -1:
                if (level == 0) {
                    // the card's neighbours in the grid, separated by '/'
                    String[] links = {""};
                    // Reads column 6 of the focused card's row into links. An empty result leaves
                    // focus where it is.
                    ScreenUtil.readTable(renderer.skillTable, focusIndex, 6, 0, links, false);
                    if (!links[0].equals("")) {
                        // The four fields are the down, right, up and left neighbours, in that
                        // order. For example, with "5/2/0/7", pressing right moves focus to card
                        // 2.
                        String[] neighbours = ScreenUtil.split(links[0], '/');
                        switch (i) {
                            case -4:
                            case Canvas.KEY_NUM6:
                                focusIndex = (short) Integer.parseInt(neighbours[1]);
                                break;
                            case -2:
                            case Canvas.KEY_NUM8:
                                focusIndex = (short) Integer.parseInt(neighbours[0]);
                                break;
                            case -1:
                            case Canvas.KEY_NUM2:
                                focusIndex = (short) Integer.parseInt(neighbours[2]);
                                break;
                            default:
                                focusIndex = (short) Integer.parseInt(neighbours[3]);
                                break;
                        }
                    }
                } else if (level == 2) {
                    // On the slot picker, direction keys move pageIndex among the 4 slots.
                    pageIndex = (byte) ScreenUtil.moveCursor(pageIndex, 4, i, 1);
                } else {
                    updateSubIndex(i);
                    // In the info list, scrollTop stays within the range from 0 to
                    // lines.length+1-visibleCount that moveCursor allows.
                    scrollTop = (byte) ScreenUtil.moveCursor(scrollTop, (lines.length + 1) - visibleCount, i, 2);
                }
                renderer.refresh();
                break;
            case Canvas.KEY_NUM5:
            case -6:
            case -5:
                // confirm
                if (level == 0) {
                    // Opening the info list resets subIndex, so the first confirm there upgrades
                    // the card.
                    pageType = 8;
                    subIndex = 0;
                    level = 1;
                    buildInfoLines();
                } else if (level != 1) {
                    // Removes the bonus of whatever card the slot held before focusIndex replaces
                    // it, then applies the bonus of the new card.
                    game.actorController.applyBonus(game.player, game.player.slotIndexes[pageIndex], -1);
                    game.player.slotIndexes[pageIndex] = (byte) focusIndex;
                    game.actorController.applyBonus(game.player, game.player.slotIndexes[pageIndex], 1);
                    // Any other slot that already held this card is emptied and its bonus removed,
                    // so a card is equipped in at most one slot. The picker stays open afterwards.
                    for (int slot = 0; slot < 4; slot++) {
                        if (slot != pageIndex && focusIndex == game.player.slotIndexes[slot]) {
                            game.actorController.applyBonus(game.player, game.player.slotIndexes[slot], -1);
                            game.player.slotIndexes[slot] = -1;
                        }
                    }
                } else {
                    switch (subIndex) {
                        case 0: {
                            // Column 5 names a prerequisite card, and 0 means there is none. A
                            // prerequisite must be at level 4 before this card can be upgraded.
                            byte requiredSkill = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 5, 0, null, false);
                            if (requiredSkill != 0 && game.player.entries[requiredSkill][1] != 4) {
                                String[] requiredName = {""};
                                ScreenUtil.readTable(game.screenUtil.skillTable, (short) requiredSkill, 0, 0, requiredName, false);
                                MessageBox.getInstance(game).show(game.texts[95] + requiredName[0], null, 2);
                                level = 0;
                                break;
                            } else if (game.player.entries[focusIndex][1] >= 4) {
                                MessageBox.getInstance(game).show(game.texts[94], null, 2);
                                level = 0;
                                break;
                            } else {
                                // The next level costs that level in combo points. When combo is
                                // too low and promptFlags[2] is clear, a successful requestUnlock
                                // adds 5 points before the check is made again below.
                                if (game.player.combo < game.player.entries[focusIndex][1] + 1 && game.promptFlags[2] == 0) {
                                    game.promptFlags[2] = 0;
                                    if (game.requestUnlock(4, " IF5", 1, -1)) {
                                        game.player.combo += 5;
                                    }
                                }
                                if (game.player.combo < game.player.entries[focusIndex][1] + 1) {
                                    MessageBox.getInstance(game).show(game.texts[93] + (game.player.entries[focusIndex][1] + 1), null, 2);
                                    level = 0;
                                    break;
                                } else {
                                    // remove the equipped skill's effect before the level changes, then apply it again
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (focusIndex == game.player.slotIndexes[slot]) {
                                            game.actorController.applyBonus(game.player, game.player.slotIndexes[slot], -1);
                                            break;
                                        }
                                    }
                                    game.player.entries[focusIndex][1]++;
                                    for (int slot = 0; slot < 4; slot++) {
                                        if (focusIndex == game.player.slotIndexes[slot]) {
                                            game.actorController.applyBonus(game.player, game.player.slotIndexes[slot], 1);
                                            break;
                                        }
                                    }
                                    // Deducts the new level as the cost. For example, going from
                                    // level 2 to level 3 costs 3 combo points.
                                    game.player.combo -= game.player.entries[focusIndex][1];
                                    // Entry columns 2 and 4 are reset from table column 4, column
                                    // 3 from table column 1, and column 5 from table column 8.
                                    byte restored = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 4, 0, null, false);
                                    ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 8, 0, null, false);
                                    byte[] skill = game.player.entries[focusIndex];
                                    game.player.entries[focusIndex][2] = restored;
                                    skill[4] = restored;
                                    game.player.entries[focusIndex][3] = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 1, 0, null, false);
                                    game.player.entries[focusIndex][5] = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 8, 0, null, false);
                                    // The list is rebuilt so the level and the derived values
                                    // shown match the upgrade.
                                    buildInfoLines();
                                    break;
                                }
                            }
                        }
                        case 1:
                            // Only a card with at least one level can be equipped. Confirming then
                            // opens the slot picker.
                            if (game.player.entries[focusIndex][1] <= 0) {
                                MessageBox.getInstance(game).show(game.texts[96], null, 2);
                                break;
                            } else {
                                level = 2;
                                break;
                            }
                        default:
                            break;
                    }
                }
                renderer.refresh();
                break;
            case Canvas.KEY_NUM7:
                if (level == 0) {
                    // On the grid, keys 7 and 9 call closeScreen with the left and right key
                    // codes.
                    closeScreen(-3, 2);
                } else if (level == 1) {
                    // In the info list, keys 7 and 9 step focus through the 15 cards, using the
                    // left and right codes, and rebuild the list.
                    focusIndex = (byte) ScreenUtil.moveCursor(focusIndex, 15, -3, 1);
                    buildInfoLines();
                }
                renderer.refresh();
                break;
            case Canvas.KEY_NUM9:
                if (level == 0) {
                    closeScreen(-4, 2);
                } else if (level == 1) {
                    focusIndex = (byte) ScreenUtil.moveCursor(focusIndex, 15, -4, 1);
                    buildInfoLines();
                }
                renderer.refresh();
                break;
            default:
                break;
        }
        selectedIndex = 4;
        // Bit 0 asks for a repaint, and draw clears it.
        game.dirtyFlags |= 1;
    }

    /**
     * Draws a line from fromPart to toPart of panel frame 2, moved up by shift, with the clip set
     * to clip. The clip is left set when the method returns.
     */
    private void drawLeaderLine(Graphics g, int fromFrame, int fromPart, int toFrame, int toPart, int shift, short[] clip) {
        short[] from = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, fromPart);
        short fromX = from[0];
        short fromY = from[1];
        short[] to = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, toPart);
        g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        g.setColor(16754176);
        g.drawLine(fromX, fromY - shift, to[0], to[1] - shift);
    }

    /**
     * Fills lines with labels and values with the text shown beside each label, row by row. It
     * also resets scrollTop so the list opens at its top.
     */
    private void buildInfoLines() {
        lines = null;
        values = null;
        scrollTop = 0;
        byte skillCategory = ActorController.getSkillCategory((byte) focusIndex);
        byte lvl = game.player.entries[focusIndex][1];
        // Cards at level 0 show their level-1 figures. The level row below still shows the real
        // value of 0.
        if (lvl <= 0) {
            lvl = 1;
        }
        // The 20-row buffer holds at most 8 stat rows, which leaves room for at least 12 wrapped
        // description lines.
        String[] buf = new String[20];
        values = new String[20];
        // The header row packs 0, the card index, 0 and the card name from table column 0, joined
        // by '/'.
        buf[0] = "0/" + focusIndex + "/" + 0;
        String[] text = {""};
        ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 0, 0, text, false);
        buf[0] = buf[0] + "/" + text[0];
        values[0] = "";
        // Categories 4 and above all use the label for category 0.
        if (skillCategory < 4) {
            buf[1] = "#5" + game.texts[59 + ActorController.getSkillCategory((byte) focusIndex)];
        } else {
            buf[1] = "#5" + game.texts[59];
        }
        values[1] = "";
        buf[2] = ActorController.getSkillCategory((byte) focusIndex) == 5 ? "#5" + game.texts[66] : "#5" + game.texts[65];
        values[2] = "";
        buf[3] = "#5" + game.texts[46];
        values[3] = game.player.entries[focusIndex][1] + "";
        byte row = 4;
        byte baseValue = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 2, 0, null, false);
        byte growth = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 8, 0, null, false);
        // value grows by growth percent per level above the first
        short value = (short) (baseValue + (((baseValue * (lvl - 1)) * growth) / 100));
        if (skillCategory < 4) {
            buf[4] = "#5" + game.texts[63];
            values[4] = value + "";
            row = 5;
        }
        // Only cards 1 to 3 get this row. Its figure comes from game.baseValues and rises by 5
        // tenths per level.
        if (focusIndex >= 1 && focusIndex <= 3) {
            buf[row] = "#5" + game.texts[75 + focusIndex - 1];
            // stored in tenths
            short tenths = (short) (game.baseValues[focusIndex - 1] + ((lvl - 1) * 5));
            // For example, tenths of 22 shows as "2.2" and tenths of 30 shows as "3".
            if (tenths % 10 == 0) {
                values[row] = (tenths / 10) + "";
            } else {
                values[row] = (tenths / 10) + "." + (tenths % 10);
            }
            row++;
        }
        byte flatValue = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 3, 0, null, false);
        buf[row] = "#5" + game.texts[64];
        values[row] = flatValue + "";
        row++;
        byte scaledBase = (byte) ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 4, 0, null, false);
        buf[row] = "#5" + game.texts[67];
        // This figure grows at half the growth rate. With scaledBase 10, lvl 3 and growth 50, it
        // is 10 + 10*2*50/2/100 = 15.
        values[row] = (scaledBase + ((((scaledBase * (lvl - 1)) * growth) / 2) / 100)) + "";
        row++;
        ScreenUtil.readTable(game.screenUtil.skillTable, focusIndex, 7, 0, text, false);
        // The description from column 7 gets the computed value appended, followed by text 68 for
        // category 4 or "%" for category 5.
        if (skillCategory == 4) {
            text[0] = text[0] + value + game.texts[68];
        } else if (skillCategory == 5) {
            text[0] = text[0] + value + "%";
        }
        short[] listPos = renderer.getFramePoint(null, renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 2, 3);
        // The wrap width keeps the list's left margin on both sides of the screen.
        String[] wrapped = game.screenUtil.wrapText(text[0], ScreenUtil.screenWidth - (listPos[0] << 1), false, 0, true);
        for (int i = 0; i < wrapped.length; i++) {
            buf[row] = "&" + wrapped[i];
            values[row] = "";
            row++;
        }
        // Copies only the filled rows, so lines.length is the number of rows that onTick uses to
        // limit scrolling.
        lines = new String[row];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = buf[i];
        }
    }
}

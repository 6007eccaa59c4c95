/*
 * Shows a scrollable, word-wrapped description for entries of game.quests whose column 0 is 1 or
 * 2. With game.activeRow at -1 the panel is a browser: horizontal keys step through those entries
 * and wrapItemText rebuilds the text. Otherwise it opens on that one row in a detail layout, whose
 * confirm and cancel keys write a new value into column 0 and leave. wrapItemText fills lines,
 * contentHeight caps how many are drawn, and pageIndex is the first line shown; draw and onTick
 * share all three.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ItemListPanel extends CardPanel {

   public ItemListPanel(Game2 game) {
      super(game);
      this.renderer = game.screenUtil;
      // contentHeight is how many text lines fit in the frame: the slot height less 8 px of
      // padding, divided by the line height, so 108 px with 16 px lines gives 6.
      this.contentHeight = (short)((this.slotHeight(3, 3, 3, 4, true) - 8) / this.renderer.lineHeight);
      short[] layout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 3, 3);
      // scrollTop is passed to wrapItemText as the wrap width: the screen width minus both side
      // margins and 10 px, so a 240 px screen with the frame's left edge at 20 gives 190.
      this.scrollTop = (short)(ScreenUtil.screenWidth - (layout[0] << 1) - 10);

      // visibleCount is the number of rows in state 1 or 2 and is the range focusIndex moves over
      // in onTick.
      for(int i = 0; i < this.game.quests.length; ++i) {
         if(this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
            ++this.visibleCount;
         }
      }

      this.mode = this.game.activeRow;
      // In browse mode the first qualifying row is shown; if none qualifies, lines is not filled
      // here and draw shows texts[98] while lines is null.
      if(this.mode == -1) {
         for(int i = 0; i < this.game.quests.length; ++i) {
            if(this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
               this.pageStart = (short)i;
               this.wrapItemText(this.pageStart, this.scrollTop);
               break;
            }
         }
      } else {
         this.contentHeight = (short)((this.slotHeight(9, 2, 9, 3, true) - 8) / this.renderer.lineHeight);
         short[] detailLayout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 9, 2);
         this.scrollTop = (short)(ScreenUtil.screenWidth - (detailLayout[0] << 1) - 10);
         this.wrapItemText(this.mode, this.scrollTop);
      }

   }

   final void draw(Graphics g) {
      byte slotStart = 3;
      byte slotEnd = 3;
      if(this.mode != -1) {
         slotStart = 9;
         slotEnd = 2;
         this.drawSlotPanel(g, 9, 1);
      } else {
         this.drawSlotPanel(g, 3, 0);
      }

      short[] layout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slotStart, slotEnd);
      short[] lowerLayout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, slotStart, slotEnd + 1);
      short left = layout[0];
      short top = layout[1];
      this.renderer.drawPanel(g, left, top, ScreenUtil.screenWidth - (left << 1), lowerLayout[1] - top, 15844216, 17, 17, 0, 0, 2);
      byte lineSpacing = this.renderer.lineHeight;
      short pageSize = this.contentHeight;
      int lineIndex = top + 4;
      if(this.lines != null) {
         for(int i = 0; i < pageSize; ++i) {
            int idx = i + this.pageIndex;
            if(idx >= this.lines.length) {
               break;
            }

            g.setColor(4334862);
            g.drawString(this.lines[idx], left + 5, lineIndex, 0);
            lineIndex += lineSpacing;
         }
      } else {
         g.setColor(4334862);
         g.drawString(this.game.texts[98], ScreenUtil.screenWidth / 2 - this.renderer.font.stringWidth(this.game.texts[98]) / 2, lineIndex + (lowerLayout[1] - top) / 2 - this.renderer.font.getHeight() / 2, 0);
      }

      if(this.pageIndex > 0) {
         this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, top - 7, 1, 6, null);
      }

      // The down arrow appears while lines remain below the page: with 10 lines, 6 per page and
      // pageIndex 4 the sum is 10, not below 10, so none is drawn.
      if(this.lines != null && this.pageIndex + pageSize < this.lines.length) {
         this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, lowerLayout[1], 1, 5, null);
      }

      if(this.mode == -1) {
         // lb cycles through 1, 2 and 3, changing every 2 frames, so the side arrows nudge
         // outward; frame 7 gives 7/2=3, 3%3=0, plus 1 is 1.
         int lb = this.game.frameCounter[0] / 2 % 3 + 1;
         this.renderer.drawSprite(g, this.renderer.arrowSprite, left - lb, ScreenUtil.screenHeight / 2 - 7, 4, 0, null);
         this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth - left + lb, ScreenUtil.screenHeight / 2 - 7, 4, 1, null);
         this.drawArrows(g, 3, 13, 3);
         this.drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
      } else {
         // Detail mode draws two buttons 23 px inside each frame edge below the text, with
         // texts[78] and texts[79] centred on them.
         this.renderer.drawSprite(g, this.renderer.panelSprite, left + 28 - 5, lowerLayout[1] + 5, 7, -1, null);
         this.renderer.drawSprite(g, this.renderer.panelSprite, ScreenUtil.screenWidth - left - 28 + 5, lowerLayout[1] + 5, 7, -1, null);
         ScreenUtil.drawOutlinedText(this.game.texts[78], left + 28 - 5 - this.renderer.font.stringWidth(this.game.texts[78]) / 2, lowerLayout[1] + 5 + 13 - this.renderer.font.getHeight() / 2, g, 16769377, 8522752);
         ScreenUtil.drawOutlinedText(this.game.texts[79], ScreenUtil.screenWidth - left + 5 - 28 - this.renderer.font.stringWidth(this.game.texts[79]) / 2, lowerLayout[1] + 5 + 13 - this.renderer.font.getHeight() / 2, g, 16769377, 8522752);
      }

      // Clearing dirtyFlags after drawing pairs with onTick setting bit 1 again after each handled
      // key.
      this.game.dirtyFlags = 0;
   }

   final void onTick(int keyCode) {
      switch(keyCode) {
      case -7:
         // In detail mode key -7 resets the row's column 0 to 0 before closing, while the confirm
         // keys below set it to 1; both clear activeRow, so a newly built panel starts in browse
         // mode.
         if(this.mode != -1) {
            this.game.quests[this.mode][0] = 0;
         }

         this.game.activeRow = -1;
         this.onBack();
         return;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         if(this.mode != -1) {
            this.game.quests[this.mode][0] = 1;
            this.game.activeRow = -1;
            this.onBack();
            return;
         }

         this.renderer.repaint();
         break;
      case -4:
      case -3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
         if(this.mode == -1) {
            // Switching rows restarts at the top of the new text, then the focusIndex-th
            // qualifying row is found by counting: with states 0,1,2,0,1 and focusIndex 2 it is
            // row 4.
            this.pageIndex = 0;
            this.focusIndex = (byte)ScreenUtil.moveCursor(this.focusIndex, this.visibleCount, keyCode, 1);
            byte counter = 0;

            int i;
            for(i = 0; i < this.game.quests.length; ++i) {
               if(this.game.quests[i][0] == 1 || this.game.quests[i][0] == 2) {
                  if(counter == this.focusIndex) {
                     this.pageStart = (short)i;
                     this.wrapItemText(this.pageStart, this.scrollTop);
                     break;
                  }

                  ++counter;
               }
            }
         }

         this.renderer.repaint();
         break;
      case -2:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM8:
         if(this.lines != null) {
            // The range passed is the number of possible first lines, lines.length - contentHeight
            // + 1; 10 lines with 6 per page gives 5 positions.
            this.pageIndex = (byte)ScreenUtil.moveCursor(this.pageIndex, this.lines.length - this.contentHeight + 1, keyCode, 2);
         }

         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM7:
         if(this.mode == -1) {
            this.closeScreen(-3, 3);
         }

         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM9:
         if(this.mode == -1) {
            this.closeScreen(-4, 3);
         }

         this.renderer.repaint();
         break;
      default:
         break;
      }

      CardPanel.selectedIndex = 5;
      this.game.dirtyFlags |= 1;
   }

   // Splits the row's description into paragraphs and word-wraps them into display lines
   private void wrapItemText(int rowIdx, int maxWidth) {
      Vector lineBuf = new Vector();
      this.values = ScreenUtil.split(this.renderer.texts[rowIdx + 10], '\n');

      for(int i = 0; i < this.values.length; ++i) {
         // The third paragraph gets the row's progress appended
         if(i == 2 && this.game.quests[rowIdx][1] != 0) {
            if(this.game.quests[rowIdx][1] == 1) {
               // Column 1 picks the progress source: kind 1 counts item column 2 plus 7, kind 3
               // counts column 2 with both flags set, and any other kind uses stored column 4.
               // Each is shown over column 3, as in "   3/5".
               this.values[i] = this.values[i] + "   " + this.game.countItem(this.game.quests[rowIdx][2] + 7, false, false) + "/" + this.game.quests[rowIdx][3];
            } else if(this.game.quests[rowIdx][1] == 3) {
               this.values[i] = this.values[i] + "   " + this.game.countItem(this.game.quests[rowIdx][2], true, true) + "/" + this.game.quests[rowIdx][3];
            } else {
               this.values[i] = this.values[i] + "   " + this.game.quests[rowIdx][4] + "/" + this.game.quests[rowIdx][3];
            }
         }

         // Each paragraph is wrapped on its own, so every '\n' in the source text starts a new
         // display line.
         String[] wrapped = this.game.screenUtil.wrapText(this.values[i], maxWidth, false, 0, true);

         for(int j = 0; j < wrapped.length; ++j) {
            lineBuf.addElement(wrapped[j]);
         }
      }

      this.lines = new String[lineBuf.size()];

      for(int i = 0; i < lineBuf.size(); ++i) {
         this.lines[i] = (String)lineBuf.elementAt(i);
      }

      lineBuf.removeAllElements();
   }
}

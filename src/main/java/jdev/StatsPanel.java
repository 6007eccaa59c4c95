/*
 * Shows player figures in two views chosen by level: level 0 is a summary of five rows with two
 * icon/value columns each, scrolled by pageIndex, and level 1 is a longer list of labelled values
 * scrolled by focusIndex. Confirm keys open the detailed view. Key -7 steps back from it to the
 * summary, or leaves the panel from the summary. The constructor fixes the row metrics that draw
 * and onTick both rely on.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class StatsPanel extends CardPanel {

   public StatsPanel(Game2 game) {
      super(game);
      this.renderer = game.screenUtil;
      // The summary uses 12 px rows, and buffer[1] is how many fit after 8 px of padding: 68 px of
      // slot height gives 60/12 = 5.
      this.buffer[2] = 12;
      this.buffer[1] = (byte)((this.slotHeight(0, 3, 0, 4, true) - 8) / this.buffer[2]);
      this.contentHeight = (short)(this.slotHeight(0, 0, 0, 1, true) - 20);
      // Detailed rows are 26 px tall, so 140 px of content yields 5 visible rows.
      this.visibleCount = (byte)(this.contentHeight / 26);
   }

   final void draw(Graphics g) {
      int lineCount;
      short[] layout;
      int y;
      if(this.level == 1) {
         // Detailed view: one labelled value per row, scrolled by focusIndex
         this.drawSlotPanel(g, 0, 1);
         short sx = (short)(ScreenUtil.screenWidth / 2);
         short sy = (short)(ScreenUtil.screenHeight / 2);
         layout = this.renderer.getFramePoint(null, this.renderer.panelSprite, sx, sy, 0, 0);
         short slotY = layout[1];
         // Spare height below the whole rows is split to centre them after a 10 px top margin: 140
         // px with 5 rows leaves 10, so the first row sits 15 px below the frame top.
         y = layout[1] + 10 + (this.contentHeight - this.visibleCount * 26) / 2;

         for(lineCount = 0; lineCount < this.visibleCount; ++lineCount) {
            int slotIndex = lineCount + this.focusIndex;
            if(slotIndex == 0) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[42], this.game.texts[43 + this.game.player.profession], 4, 5);
            } else if(slotIndex == 1) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[46], String.valueOf(this.game.player.state[5]), 5, 5);
            } else if(slotIndex == 2) {
               // The percentage is computed in integer maths as progress[0]*100/progress[1], so 30
               // of 120 gives 25%.
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[23], this.game.player.progress[0] * 100 / this.game.player.progress[1] + "%", 5, 5);
            } else if(slotIndex == 3) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[10], this.game.player.stats[3] + "/" + this.game.player.stats[5], 5, 5);
            } else if(slotIndex == 4) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[11], this.game.player.stats[4] + "/" + this.game.player.stats[6], 5, 5);
            } else if(slotIndex < 8) {
               // Slots 5 to 7 map to texts[slot+7] and stats[slot+2], so slot 6 pairs texts[13]
               // with stats[8].
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[slotIndex + 12 - 5], String.valueOf(this.game.player.stats[slotIndex + 7 - 5]), 5, 5);
            } else if(slotIndex == 8) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[15], String.valueOf(this.game.player.stats[10]), 5, 5);
            } else if(slotIndex == 9) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[16], String.valueOf(this.game.player.stats[10] + this.game.player.stats[11]), 5, 5);
            } else if(slotIndex == 10) {
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[17], String.valueOf(this.game.player.stats[12]), 5, 5);
            } else {
               // Slots from 11 on read texts[slot+7] and effects[slot-11], so slot 12 pairs
               // texts[19] with effects[1].
               this.drawLabelPair(g, layout[0] + 12, y, this.game.texts[slotIndex + 18 - 11], this.game.player.effects[slotIndex - 11] + "%", 5, 5);
            }

            y += 26;
         }

         sx = (short)(ScreenUtil.screenWidth / 2);
         sy = (short)(ScreenUtil.screenHeight / 2);
         short[] bounds = this.renderer.getFramePoint(null, this.renderer.panelSprite, sx, sy, 0, 1);
         if(this.focusIndex > 0) {
            this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, slotY - 8, 1, 6, null);
         }

         if(this.focusIndex + this.visibleCount < 19) {
            this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, bounds[1], 1, 5, null);
         }

         this.drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 1, ScreenUtil.screenHeight);
      } else {
         // Summary view: two icon/value columns per row
         this.drawSlotPanel(g, 0, 0);
         layout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 0, 3);
         short[] lowerLayout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 0, 4);
         int left = layout[0];
         y = layout[1];
         this.renderer.drawPanel(g, left, y, ScreenUtil.screenWidth - (left << 1), lowerLayout[1] - y, 1248525, 17, 17, 0, 0, 2);
         int rowHeight = this.buffer[2];
         // rowOffset centres the rows in the leftover space: a 70 px area less 8 px of padding
         // leaves 62 % 12 = 2, so each row moves down 1 px.
         int rowOffset = (lowerLayout[1] - y - 8) % rowHeight / 2;
         lineCount = this.buffer[1];
         int yPos = y + 4;

         for(int i = 0; i < lineCount; ++i) {
            int row = i + this.pageIndex;
            if(row >= 5) {
               break;
            }

            // Each row passes row*2 to the left icon and row*2+1 to the right one, so row 3 uses 6
            // and 7.
            this.renderer.drawSprite(g, this.renderer.panelSprite, left + 6, yPos + rowOffset, 5, row << 1, null);
            this.renderer.drawSprite(g, this.renderer.panelSprite, lowerLayout[0] + 6, yPos + rowOffset, 5, (row << 1) + 1, null);
            if(row == 0) {
               this.drawButton(g, left + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[3]));
               this.drawButton(g, lowerLayout[0] + 32, yPos + rowOffset, String.valueOf(this.game.player.state[5]));
            } else if(row == 1) {
               this.drawButton(g, left + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[4]));
               this.drawButton(g, lowerLayout[0] + 32, yPos + rowOffset, this.game.player.progress[0] * 100 / this.game.player.progress[1] + "%");
            } else if(row == 2) {
               this.drawButton(g, left + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[7]));
               this.drawButton(g, lowerLayout[0] + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[8]));
            } else if(row == 3) {
               this.drawButton(g, left + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[9]));
               // By precedence only stats[11] is halved, so 40 and 15 show 47.
               this.drawButton(g, lowerLayout[0] + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[10] + this.game.player.stats[11] / 2));
            } else {
               this.drawButton(g, left + 32, yPos + rowOffset, String.valueOf(this.game.player.stats[12]));
               this.drawButton(g, lowerLayout[0] + 32, yPos + rowOffset, this.game.player.effects[0] + "%");
            }

            yPos += rowHeight;
         }

         if(this.pageIndex > 0) {
            this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, y, 1, 6, null);
         }

         // The summary has five rows in all, so the down arrow shows while rows past the current
         // page remain.
         if(this.pageIndex + lineCount < 5) {
            this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, lowerLayout[1] - 8, 1, 5, null);
         }

         this.drawArrows(g, 0, 13, 3);
         this.drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
      }

      this.game.dirtyFlags = 0;
   }

   /**
    * Draws a value through drawNumberText with fixed arguments false, 4 and 7, so every summary
    * value gets the same style.
    */
   private void drawButton(Graphics g, int x, int y, String label) {
      this.game.screenUtil.drawNumberText(g, x, y, label, false, 4, 7);
   }

   final void onTick(int keyCode) {
      switch(keyCode) {
      case -7:
         // Key -7 from the detailed view returns to the summary with its scroll reset, and from
         // the summary it leaves through onBack; any other level only updates selectedIndex and
         // the redraw flag.
         switch(this.level) {
         case 1:
            this.level = 0;
            this.focusIndex = 0;
            this.renderer.repaint();
            CardPanel.selectedIndex = 2;
            this.game.dirtyFlags |= 1;
            return;
         default:
            CardPanel.selectedIndex = 2;
            this.game.dirtyFlags |= 1;
            return;
         case 0:
            this.onBack();
            return;
         }
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         // Confirm always switches to the detailed view; focusIndex keeps its value and is reset
         // only when -7 leaves that view.
         this.level = 1;
         this.renderer.repaint();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         switch(this.level) {
         case 0:
            // The range passed is 6 minus the visible rows for the summary and 20 minus the
            // visible rows for the detailed view, so with 5 visible detailed rows focusIndex has
            // 15 positions.
            this.pageIndex = (byte)ScreenUtil.moveCursor(this.pageIndex, 6 - this.buffer[1], keyCode, 6);
            break;
         case 1:
            this.focusIndex = (byte)ScreenUtil.moveCursor(this.focusIndex, 20 - this.visibleCount, keyCode, 2);
            break;
         default:
            break;
         }

         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM7:
         this.closeScreen(-3, 0);
         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM9:
         this.closeScreen(-4, 0);
         this.renderer.repaint();
         break;
      default:
         break;
      }

      // selectedIndex is static and shared by the panels; this one writes 2, as the early returns
      // for -7 above do.
      CardPanel.selectedIndex = 2;
      this.game.dirtyFlags |= 1;
   }
}

/*
 * Draws a five-entry vertical menu that scrolls when fewer rows fit, with a bobbing cursor on the
 * selected entry, and passes confirm keys to renderer.confirmAt. The constructor sizes rows once
 * into buffer: buffer[2] is the row height and buffer[1] the number of rows shown. pageStart holds
 * the entry count and pageIndex the selection, both read by draw and onTick.
 */
package jdev;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class OptionPanel extends CardPanel {

   public OptionPanel(Game2 game) {
      super(game);
      this.renderer = game.screenUtil;
      int available = this.slotHeight(4, 3, 4, 4, true) - 8;
      this.pageStart = 5;
      // Rows share the space evenly but are never shorter than 26 px, and the visible count is
      // what fits at that height, capped at five: 100 px gives 20, raised to 26, so 3 rows; 200 px
      // gives 40 px rows and all 5.
      this.buffer[2] = (byte)(available / this.pageStart);
      if(this.buffer[2] < 26) {
         this.buffer[2] = 26;
      }

      this.buffer[1] = (byte)(available / this.buffer[2]);
      if(this.buffer[1] > this.pageStart) {
         this.buffer[1] = (byte)this.pageStart;
      }

   }

   final void draw(Graphics g) {
      this.drawSlotPanel(g, 4, 0);
      short[] layout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 3, 3);
      short[] lowerLayout = this.renderer.getFramePoint(null, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 3, 4);
      short slotY = layout[1];
      byte start = this.buffer[1];
      int selectedX = -1;
      int selectedY = -1;
      int startSlot;
      // The first visible entry trails the selection so that it sits in the last visible row: 3
      // rows with pageIndex 4 start at entry 2 and show entries 2 to 4.
      if((startSlot = this.pageIndex - start + 1) < 0) {
         startSlot = 0;
      }

      int y = slotY + 4;
      byte slotH = this.buffer[2];

      for(int s = 0; s < start; ++s) {
         int slot = (s + startSlot) % this.pageStart;
         this.renderer.drawSprite(g, this.renderer.panelSprite, ScreenUtil.screenWidth / 2, y, 6, -1, null);
         String label;
         // Entry 2 shows one of two texts depending on renderer.settingFlag; every other entry
         // takes the matching line of renderer.texts[1].
         if(slot == 2) {
            if(this.renderer.settingFlag) {
               label = this.game.texts[1];
               ScreenUtil.drawOutlinedText(label, ScreenUtil.screenWidth / 2 - this.renderer.font.stringWidth(label) / 2, y + 3, g, 16777041, 3684408);
            } else {
               label = this.game.texts[2];
               ScreenUtil.drawOutlinedText(label, ScreenUtil.screenWidth / 2 - this.renderer.font.stringWidth(label) / 2, y + 3, g, 16777041, 3684408);
            }
         } else {
            label = ScreenUtil.split(this.renderer.texts[1], '\n')[slot];
            ScreenUtil.drawOutlinedText(label, ScreenUtil.screenWidth / 2 - this.renderer.font.stringWidth(label) / 2, y + 3, g, 16777041, 3684408);
         }

         if(slot == this.pageIndex) {
            selectedX = ScreenUtil.screenWidth / 2 + 30 + 2;
            selectedY = y + 10 + 2;
         }

         y += slotH;
      }

      // The cursor is drawn only when the selected entry fell inside the drawn range.
      if(selectedX != -1 && selectedY != -1) {
         // Cursor bobs with the frame counter
         int bob = this.game.frameCounter[0] / 2 % 3 + 1;
         this.renderer.drawSprite(g, this.renderer.iconSprite, selectedX + bob, selectedY + bob, 5, 2, null);
      }

      if(startSlot > 0) {
         this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, slotY, 1, 6, null);
      }

      if(startSlot + start < this.pageStart) {
         this.renderer.drawSprite(g, this.renderer.arrowSprite, ScreenUtil.screenWidth / 2 - 4, lowerLayout[1], 1, 5, null);
      }

      this.drawArrows(g, 4, 13, 3);
      this.drawConnectors(g, 1, ScreenUtil.screenWidth - 16, 3, ScreenUtil.screenHeight);
      this.game.dirtyFlags = 0;
   }

   final void onTick(int keyCode) {
      switch(keyCode) {
      case -7:
         this.onBack();
         return;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         this.renderer.repaint();
         // confirmAt receives the selected entry, and the menu closes only when it returns true.
         if(this.renderer.confirmAt(this.pageIndex, 0)) {
            this.onBack();
            return;
         }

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
         // All eight direction keys move the same selection over the five entries.
         this.pageIndex = (byte)ScreenUtil.moveCursor(this.pageIndex, 5, keyCode, 6);
         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM7:
         this.closeScreen(-3, 4);
         this.renderer.repaint();
         break;
      case Canvas.KEY_NUM9:
         this.closeScreen(-4, 4);
         this.renderer.repaint();
         break;
      default:
         break;
      }

      CardPanel.selectedIndex = 6;
      this.game.dirtyFlags |= 1;
   }
}

/*
 * Keeps two save slots plus a shared settings record in MIDP record stores, and draws the slot
 * picker. The settings record lives in the store named storeName and holds a flag, both slot
 * labels, the shared bytes and the first option value. Each slot has its own store, named
 * storeName followed by slot number 1 or 2. runMenu polls keys and calls saveSlot or loadSlot on
 * confirm; after a successful save it renames the slot label and rewrites the settings record. A
 * slot counts as empty while its label equals game.texts[81].
 */
package jdev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveMenu {
 private ScreenUtil screenUtil;
 private Game2 game;
 private String storeName = "game";
 /**
  * Static, so every SaveMenu instance shares it; entries 0 and 1 are the labels of slots 1 and 2,
  * and both stay null until resetLabels or load fills them.
  */
 protected static String[] labels = new String[2];
 /**
  * Index of the highlighted slot, 0 or 1; the slot number used for storage is selected + 1.
  */
 private int selected;
 /**
  * Step of the slide animation after a cursor move: runMenu counts it from 0 to 5 and paint passes
  * it to getFramePoint; 0 means the slots are at rest.
  */
 private byte frame;
 /**
  * Offset that drawDivider applies to both divider lines; paint draws the slot caption only while
  * it is 0.
  */
 protected byte scroll;

public SaveMenu(Game2 g) {
 this.game = g;
 this.screenUtil = g.screenUtil;
 this.scroll = 0;
 this.selected = 0;
 }

/**
 * Both slots get the empty-marker text, and paint and runMenu detect an empty slot by comparing
 * against the same string with equals.
 */
protected final void resetLabels() {
 labels[0] = game.texts[81];
 labels[1] = game.texts[81];
 }

// Writes the shared settings record (slot labels and common data).
final boolean save() {
 // Nothing is written while ScreenUtil reports blocked, and the caller gets false.
 if (ScreenUtil.isBlocked()) return false;
 boolean saved = false;
 ByteArrayOutputStream baos = new ByteArrayOutputStream();
 DataOutputStream out = new DataOutputStream(baos);
 try {
  try {
   out.writeBoolean(this.screenUtil.settingFlag);
   out.writeUTF(labels[0]);
   out.writeUTF(labels[1]);
   // Length-prefixed so load can size the array before reading; field order here must match load
   // exactly.
   out.writeByte(this.screenUtil.sharedData.length);
   out.write(this.screenUtil.sharedData);
   out.writeByte(this.screenUtil.optionValues[0]);
   // The old store is deleted only after every field was written. A serialisation error skips the
   // delete and the write below, so the old record is kept and save reports false.
   RecordStore.deleteRecordStore(this.storeName);
  } catch(RecordStoreException e) {}
  out.close();
  byte data[] = baos.toByteArray();
  // Opened with create set to true, because the store was just deleted.
  RecordStore store = RecordStore.openRecordStore(this.storeName, true);
  try {
   store.addRecord(data, 0, data.length);
  } finally {
   store.closeRecordStore();
  }
  // Reached only after the record was added and the store closed; any exception from the stream or
  // the store leaves saved false.
  saved = true;
 } catch(Exception e) {}
 return saved;
 }

/**
 * Reads the settings record back in the order save writes it. Every record id from 1 up to
 * getNextRecordID minus one is visited, so with several records the last one read wins. Errors are
 * swallowed, and fields assigned before the error keep their new values.
 */
final void load() {
 try {
  RecordStore store = RecordStore.openRecordStore(this.storeName, true);
  int i = 1;
  for(; i < store.getNextRecordID(); i++) {
   if(store.getRecordSize(i) <= 0) continue;
   byte[] data;
   if((data = store.getRecord(i)) == null) continue;
   ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
   DataInputStream in = new DataInputStream(bais);
   try {
    this.screenUtil.settingFlag = in.readBoolean();
    labels[0] = in.readUTF();
    labels[1] = in.readUTF();
    byte s2i = in.readByte();
    this.screenUtil.sharedData = new byte[s2i];
    // Fills the freshly sized array from the in-memory stream; if the record is short, fewer bytes
    // are filled and the rest stay zero.
    in.read(this.screenUtil.sharedData);
    this.screenUtil.optionValues[0] = in.readByte();
   } catch(Exception e) {}
   in.close();
  }
  store.closeRecordStore();
 } catch(Exception e) {}
 }

/**
 * Persists the settings record, then refreshes the screen; the result of save is ignored.
 */
final void saveAll() {
 save();
 this.screenUtil.refresh();
 }

// Runs the slot selection loop; returns 0 on cancel, 1 or 2 after a slot action.
final byte runMenu(boolean saveMode) {
 // Mode is set to 5 for the loop, and the previous value is restored before each return except the
 // early return of 1 after a failed load.
 byte prevMode = ScreenUtil.screenMode;
 ScreenUtil.screenMode = 5;
 this.screenUtil.refresh();
 while(true) {
  int key;
  if((key = this.screenUtil.pollKey()) != 0) {
   switch(key) {
    // Key code -7 cancels: the cursor resets, the old mode comes back and dirtyFlags is set to 127
    // (bits 0 to 6) before returning 0.
    case -7:
     this.selected = 0;
     ScreenUtil.screenMode = prevMode;
     this.screenUtil.refresh();
     this.game.dirtyFlags = 127;
     return 0;
    case Canvas.KEY_NUM2:
    case Canvas.KEY_NUM4:
    case Canvas.KEY_NUM6:
    case Canvas.KEY_NUM8:
    case -1:
    case -2:
    case -3:
    case -4: {
     // After moveCursor picks the new index, six redraws 30 ms apart step frame from 0 to 5 for
     // the slide, about 180 ms in all.
     this.selected = ScreenUtil.moveCursor(this.selected, 2, key, 7);
     this.frame = 0;
     for(; this.frame < 6; this.frame++) {
      this.screenUtil.refresh();
      ScreenUtil.sleep(30);
     }
     // frame returns to 0 so paint draws the resting layout with the selected slot on top.
     this.frame = 0;
     this.screenUtil.refresh();
     break;
     }
    case -6:
    case -5:
    case Canvas.KEY_NUM5:
     {
     if(saveMode) {
      // Overwriting a used slot needs confirmation, and declining stays in the loop; an empty slot
      // is saved without asking.
      if(!labels[this.selected].equals(this.game.texts[81]) && !MessageBox.getInstance(this.game).confirm(this.screenUtil.getString(4, 6), 3)) break;
      // On success the label becomes texts[82 + selected] and the settings record is rewritten so
      // the slot shows as used; on failure the label is unchanged.
      if(!saveSlot(this.selected + 1)) MessageBox.getInstance(this.game).show(this.screenUtil.getString(4, 5), null, 3);
      else {
       MessageBox.getInstance(this.game).show(ScreenUtil.textForId(this.screenUtil.texts[4], 4), null, 3);
       labels[this.selected] = this.game.texts[82 + this.selected];
       save();
      }
      ScreenUtil.screenMode = prevMode;
      this.screenUtil.refresh();
      this.game.dirtyFlags = 127;
      this.selected = 0;
      // Save mode returns 2 whether or not the write succeeded.
      return 2;
     } else if(!labels[this.selected].equals(this.game.texts[81])) {
      if(MessageBox.getInstance(this.game).confirm(this.screenUtil.getString(4, 8), 3)) {
       byte result = 1;
       this.screenUtil.busy = true;
       // If loadSlot fails and the previous mode was 100, a message is shown and 2 is returned
       // after the usual cleanup; otherwise the game is paused and 1 is returned at once, skipping
       // the cleanup below.
       if(!loadSlot(this.selected + 1)) {
        if(prevMode == 100) {
         MessageBox.getInstance(this.game).show(ScreenUtil.textForId(this.screenUtil.texts[4], 2), null, 3);
         result = 2;
        } else {
         this.game.paused = true;
         return 1;
        }
       }
       this.screenUtil.busy = false;
       ScreenUtil.screenMode = prevMode;
       this.screenUtil.refresh();
       this.game.dirtyFlags = 127;
       this.selected = 0;
       // Returns 1 after a successful load, or 2 after a failed load that started from mode 100.
       return result;
      }
     } else MessageBox.getInstance(this.game).show(ScreenUtil.textForId(this.screenUtil.texts[4], 10), null, 3);
     break;
     }
    default:
     break;
   }
  }
  // The loop redraws and sleeps 50 ms on every pass, whether or not a key arrived, which is about
  // 20 passes a second.
  this.screenUtil.refresh();
  ScreenUtil.sleep(50);
 }
 }

/**
 * Clears to black, then draws slot 1 before slot 0, so slot 0 lies on top where they overlap.
 * Positions come from getFramePoint on slotSprite around the screen centre, with last argument 0
 * for the selected slot and 1 for the other.
 */
protected final void paint(Graphics g) {
 short canvasWidth = ScreenUtil.screenWidth;
 short canvasHeight = ScreenUtil.screenHeight;
 short selX = 0;
 short selY = 0;
 g.setColor(0);
 g.fillRect(0, 0, canvasWidth, canvasHeight);
 // row counts down from 1 to 0, and the loop breaks when it reaches -1.
 byte row = 1;
 while(true) {
  if(row > -1) {
   short[] pos;
   if(row == this.selected) {
    pos = this.screenUtil.getFramePoint(null, this.screenUtil.slotSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, this.frame, 0);
    // The selected slot's position is kept for the redraw after the loop.
    selX = pos[0];
    selY = pos[1];
   } else {
    pos = this.screenUtil.getFramePoint(null, this.screenUtil.slotSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, this.frame, 1);
   }
   int x = pos[0];
   int y = pos[1];
   // The 92 by 54 panel starts 2 pixels up and left of the slot, framing the 88 by 50 area that
   // the centring below uses (44 and 25 are half of that).
   this.screenUtil.drawPanel(g, x - 2, y - 2, 92, 54, 1248525, 17, 17, 0, 0, 2);
   if(!labels[row].equals(this.game.texts[81])) this.screenUtil.drawSprite(g, this.screenUtil.slotSprite, x, y, 7, 0, null);
   else {
    g.setColor(13948116);
    // Centred on x + 44 and y + 25: a string 40 pixels wide starts at x + 24.
    g.drawString(this.game.texts[81], x + 44 - this.screenUtil.font.stringWidth(this.game.texts[81]) / 2, y + 25 - this.screenUtil.font.getHeight() / 2, 0);
   }
   row--;
   continue;
  }
  break;
  }
 // Redraw the selected slot on top once the slide animation is over
 if(this.frame == 0) {
  this.screenUtil.drawPanel(g, selX - 2, selY - 2, 92, 54, 1248525, 17, 17, 0, 0, 2);
  if(!labels[this.selected].equals(this.game.texts[81])) {
   this.screenUtil.drawSprite(g, this.screenUtil.slotSprite, selX, selY, 7, 0, null);
  } else {
   g.setColor(13948116);
   g.drawString(this.game.texts[81], selX + 44 - this.screenUtil.font.stringWidth(this.game.texts[81]) / 2, selY + 25 - this.screenUtil.font.getHeight() / 2, 0);
  }
 }
 // Caption, divider and arrows are drawn only while no message box is showing, that is while
 // MessageBox.lines is null.
 if(MessageBox.lines == null) {
  // The divider spans the caption width plus 8 pixels each side, at three quarters of the screen
  // height. For example, on a 240-wide screen with a 60-pixel caption it runs from 82 to 158.
  drawDivider(g, canvasWidth / 2 - this.screenUtil.font.stringWidth(this.game.texts[82 + this.selected]) / 2 - 8, ScreenUtil.screenHeight - ScreenUtil.screenHeight / 4, canvasWidth / 2 + this.screenUtil.font.stringWidth(this.game.texts[82 + this.selected]) / 2 + 8);
  if(this.scroll == 0) {
   g.setColor(13948116);
   g.drawString(this.game.texts[82 + this.selected], canvasWidth / 2 - this.screenUtil.font.stringWidth(this.game.texts[82 + this.selected]) / 2, ScreenUtil.screenHeight - ScreenUtil.screenHeight / 4, 0);
  }
 }
 if(MessageBox.lines == null) {
  // Two arrow sprites sit in each bottom corner, at 18 and 4 pixels above the bottom edge.
  this.screenUtil.drawSprite(g, this.screenUtil.arrowSprite, 0, canvasHeight - 18, 1, 4, null);
  this.screenUtil.drawSprite(g, this.screenUtil.arrowSprite, 12, canvasHeight - 4, 1, 1, null);
  this.screenUtil.drawSprite(g, this.screenUtil.arrowSprite, canvasWidth - 16, canvasHeight - 18, 1, 4, null);
  this.screenUtil.drawSprite(g, this.screenUtil.arrowSprite, canvasWidth - 4, canvasHeight - 4, 1, 2, null);
 }
 }

/**
 * Draws two lines half a lineHeight above and below the middle of the text row starting at top,
 * and scroll moves both toward the middle. With font height 16, lineHeight 20, scroll 0 and top
 * 100, the lines fall at 98 and 118.
 */
final void drawDivider(Graphics g, int left, int top, int right) {
 int y = top + this.screenUtil.font.getHeight() / 2;
 g.setColor(13948116);
 g.drawLine(left, y - this.screenUtil.lineHeight / 2 + this.scroll, right, y - this.screenUtil.lineHeight / 2 + this.scroll);
 g.drawLine(left, y + this.screenUtil.lineHeight / 2 - this.scroll, right, y + this.screenUtil.lineHeight / 2 - this.scroll);
 }

// Writes the full game state into the record store of the given slot.
private boolean saveSlot(int slotNum) {
 boolean saved = false;
 ByteArrayOutputStream baos = new ByteArrayOutputStream();
 DataOutputStream out = new DataOutputStream(baos);
 try {
  try {
   // This order defines the slot format, and loadSlot must read it back field by field in the same
   // sequence.
   ScreenUtil.saveArray(out, this.game.statArray, 1);
   int inc = 0;
   for(; inc < this.game.tileData.length; inc++) {
    // A null tile entry is stored as length 0, which loadSlot turns back into null.
    if(this.game.tileData[inc] == null) out.writeByte(0);
    else {
     out.writeByte(this.game.tileData[inc].length);
     out.write(this.game.tileData[inc]);
    }
   }
   out.writeByte(this.game.quests.length);
   inc = 0;
   // Quest rows carry no length of their own; loadSlot reads each one back as 5 bytes.
   for(; inc < this.game.quests.length; inc++) out.write(this.game.quests[inc]);
   this.game.player.save(out);
   out.writeShort(this.game.units.size());
   inc = 0;
   // The unit count goes out as a short, then each unit writes itself; loadSlot builds one new
   // Unit per entry and calls load in the same order.
   for(; inc < this.game.units.size(); inc++) ((Unit)this.game.units.elementAt(inc)).save(out);
   // slotIndexes has no length prefix; loadSlot reads it into a 6-byte array.
   out.write(this.game.player.slotIndexes);
   out.writeByte(this.game.player.gridSlots.length);
   inc = 0;
   for(; inc < this.game.player.gridSlots.length; inc++) out.write(this.game.player.gridSlots[inc]);
   out.writeByte(this.game.player.inventoryEntries.size());
   inc = 0;
   // Inventory entries are written raw, and loadSlot reads each as 4 bytes, as it does for grid
   // slots, item records and towns.
   for(; inc < this.game.player.inventoryEntries.size(); inc++) out.write((byte[])this.game.player.inventoryEntries.elementAt(inc));
   out.writeByte(this.game.player.itemRecords.length);
   inc = 0;
   for(; inc < this.game.player.itemRecords.length; inc++) out.write(this.game.player.itemRecords[inc]);
   out.writeByte(this.game.player.discoveredFlags.length);
   out.write(this.game.player.discoveredFlags);
   ScreenUtil.saveArray(out, this.game.player.progress, 1);
   out.writeShort(this.game.player.combo);
   out.writeByte(this.game.player.startState);
   out.writeByte(this.game.player.phase);
   out.writeInt(this.game.player.score);
   out.writeByte(this.game.player.profession);
   out.writeByte(this.game.difficulty);
   out.writeByte(this.game.player.towns.length);
   inc = 0;
   for(; inc < this.game.player.towns.length; inc++) {
    out.write(this.game.player.towns[inc]);
   }
   out.writeByte(this.game.player.lastTown);
   out.writeByte(this.screenUtil.viewX);
   out.writeByte(this.screenUtil.viewY);
   out.writeByte(this.game.extras.length);
   out.write(this.game.extras);
   out.writeByte(this.screenUtil.sharedData.length);
   out.write(this.screenUtil.sharedData);
   // The int from setState(0, 0, false) is stored last; loadSlot keeps its low byte in level and
   // passes the full value to setState(0, lvl, true).
   out.writeInt(this.game.setState(0, 0, false));
   // Deleting inside the inner try means a failure to delete (for example when the store does not
   // exist yet) is swallowed and the fresh record is still written below. A write failure above
   // skips the delete and the write, so the old slot record is kept and saveSlot reports false.
   RecordStore.deleteRecordStore(this.storeName + slotNum);
  } catch(RecordStoreException e) {}
  out.close();
  byte data[] = baos.toByteArray();
  RecordStore store = RecordStore.openRecordStore(this.storeName + slotNum, true);
  try {
   store.addRecord(data, 0, data.length);
  } finally {
   store.closeRecordStore();
  }
  saved = true;
 } catch(Exception e) {}

 return saved;
 }

// Restores the game state from the given slot; only the first non-empty record is read.
private boolean loadSlot(int slotNum) {
 // Game state is reset before reading, so a failed load leaves the reset state plus any fields
 // assigned before the error.
 this.game.reset();
 boolean loaded = false;
 try {
  this.game.busy = true;
  RecordStore store = RecordStore.openRecordStore(this.storeName + slotNum, true);
  int i = 1;
  for(; i < store.getNextRecordID(); i++) {
   byte[] data;
   if(store.getRecordSize(i) <= 0 || (data = store.getRecord(i)) == null) continue;
   ByteArrayInputStream bais = new ByteArrayInputStream(data, 0, data.length);
   DataInputStream in = new DataInputStream(bais);
   try {
    this.game.statArray = (int[])ScreenUtil.loadArray(in, 0, 1);
    int pos = 0;
    for(; pos < this.game.tileData.length; pos++) {
     byte slotLen;
     if((slotLen = in.readByte()) == 0) this.game.tileData[pos] = null;
     else {
      this.game.tileData[pos] = new byte[slotLen];
      in.read(this.game.tileData[pos]);
     }
    }
    byte len = in.readByte();
    // Each quest row is 5 bytes, matching what saveSlot writes per row.
    this.game.quests = new byte[len][5];
    int quest = 0;
    for(; quest < len; quest++) in.read(this.game.quests[quest]);
    this.game.paused = false;
    this.game.player = new BattleScreen(this.game);
    this.game.player.load(in);
    // Units and the rest of the player data are read only if setMap accepts the map from
    // setState(2, 0, false); otherwise loaded stays false and the remaining bytes go unread.
    if(this.game.setMap(this.game.setState(2, 0, false), -1, -1, 0, true)) {
     short unitCount = in.readShort();
     pos = 0;
     for(; pos < unitCount; pos++) {
      Unit unit = new Unit(this.game);
      this.game.units.addElement(unit);
      ((Unit)this.game.units.elementAt(pos)).load(in);
      // A unit with a non-negative spriteIndex takes its frames from spriteFrames; a negative
      // index leaves frames as load set them.
      if(((Unit)this.game.units.elementAt(pos)).spriteIndex >= 0) ((Unit)this.game.units.elementAt(pos)).frames = this.screenUtil.spriteFrames[((Unit)this.game.units.elementAt(pos)).spriteIndex];
     }
     this.game.player.slotIndexes = new byte[6];
     in.read(this.game.player.slotIndexes);
     len = in.readByte();
     this.game.player.gridSlots = new byte[len][4];
     int slot = 0;
     for(; slot < this.game.player.gridSlots.length; slot++) in.read(this.game.player.gridSlots[slot]);
     // Updates sprite 9 from the first grid slot's first byte: a value of 1 picks sprite 9 and 2
     // picks 10. With no grid slots the index throws, and loaded stays false.
     this.screenUtil.updateSprite(9, this.game.player.gridSlots[0][0] - 1 + 9);
     len = in.readByte();
     this.game.player.inventoryEntries = new Vector(len);
     int index = 0;
     for(; index < len; index++) {
      byte[] invEntry = new byte[4];
      in.read(invEntry);
      this.game.player.inventoryEntries.addElement(invEntry);
     }
     len = in.readByte();
     this.game.player.itemRecords = new byte[len][4];
     index = 0;
     for(; index < this.game.player.itemRecords.length; index++) in.read(this.game.player.itemRecords[index]);
     len = in.readByte();
     this.game.player.discoveredFlags = new byte[len];
     in.read(this.game.player.discoveredFlags);
     this.game.player.progress = (int[])ScreenUtil.loadArray(in, 0, 1);
     this.game.player.combo = in.readShort();
     this.game.player.startState = in.readByte();
     this.game.player.phase = in.readByte();
     this.game.player.score = in.readInt();
     this.game.player.profession = in.readByte();
     this.game.difficulty = in.readByte();
     len = in.readByte();
     this.game.player.towns = new byte[len][4];
     index = 0;
     for(; index < this.game.player.towns.length; index++) {
      in.read(this.game.player.towns[index]);
     }
     this.game.player.lastTown = in.readByte();
     this.screenUtil.viewX = in.readByte();
     this.screenUtil.viewY = in.readByte();
     // The view position just read is applied at once through setView.
     this.screenUtil.setView(this.screenUtil.viewX, this.screenUtil.viewY);
     len = in.readByte();
     this.game.extras = new byte[len];
     in.read(this.game.extras);
     len = in.readByte();
     this.screenUtil.sharedData = new byte[len];
     in.read(this.screenUtil.sharedData);
     int lvl = in.readInt();
     // Only the low byte of lvl goes into level; the full int goes to setState below.
     this.screenUtil.level = ((byte)lvl);

     short[] temp = new short[2];
     // The cursor goes to the tile next to the player in direction state[9], offset by
     // directionOffsets and converted to pixels by tileToPixel.
     this.game.tileToPixel(this.game.player.state[0] + Game2.directionOffsets[this.game.player.state[9]][0], this.game.player.state[1] + Game2.directionOffsets[this.game.player.state[9]][1], temp);
     this.game.cursorX = temp[0];
     this.game.cursorY = temp[1];
     this.game.moveCursor(this.game.cursorX, this.game.cursorY, false, true);
     // visibleUnits is cleared, then filled again by placeUnit for the player and every loaded
     // unit.
     this.game.visibleUnits.removeAllElements();
     this.game.placeUnit(this.game.player);
     pos = 0;

     for(; pos < this.game.units.size(); pos++) {
      this.game.placeUnit(((Unit)this.game.units.elementAt(pos)));
     }
     // setState runs last, after the map, the player and the units are in place.
     this.game.setState(0, lvl, true);
     loaded = true;
    }
   } catch(Exception e) {}
   in.close();
   break;
  }
  store.closeRecordStore();
 } catch(Exception e) {}
 return loaded;
 }
}

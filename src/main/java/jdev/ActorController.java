/*
 * Runs units and projectiles for Game2: it launches and recycles projectiles kept ordered by their
 * second position coordinate, starts skill actions, moves units onto free tiles, scatters drops,
 * and carries out scripted actor commands and quest events. It shares the game's unit list, tile
 * map and sprite tables through the Game2 reference, and reads sprite frames and flags from the
 * game's ScreenUtil. The projectiles vector is not created here, so it must be assigned before
 * launchProjectile or executeAction action 2 runs. executeAction actions 1 and 2 block, calling
 * the script runner's endTurn in a loop until the units settle.
 */
package jdev;

import java.util.Vector;

public final class ActorController
{
  private ScreenUtil display;
  private Game2 game;
  protected Vector projectiles;
  protected Vector drops = new Vector();
  /**
   * Drop offsets indexed by the number of drops already placed: entry 0 is the unit's own tile,
   * then the four neighbours, so five drops at most.
   */
  private byte[][] directions = { { 0, 0 }, { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };

  public ActorController(Game2 game)
  {
    this.game = game;
    display = game.screenUtil;
  }

  /**
   * Chooses the first sprite in spriteIds[1] whose kind matches, falling back to slot 0. It then
   * reinitialises the first projectile with a negative attributes[3] and allocates a new one only
   * when none has finished.
   */
  protected final void launchProjectile(int x, int y, int heading, int kind, int duration, Unit source)
  {
    int spriteSlot = 0;
    int reused = 0; int index; int spriteId; Projectile projectile; for (index = 0; index < game.spriteIds[1].length; index++) {
      spriteId = game.spriteIds[1][index];
      // Bits 4 to 9 of the sprite flags hold the kind code compared with the requested kind.
      if ((display.spriteFlags[spriteId] >> 4 & 0x3F) == kind) {
        spriteSlot = index;
        break;
      }
    }
    reused = 0;
    // Reuse a finished projectile slot before allocating a new one
    for (index = 0; (index < projectiles.size()) && (reused == 0); index++) {
      projectile = (Projectile)projectiles.elementAt(index);
      if (projectile.attributes[3] < 0)
      {
        // The reused projectile gets a new position, so it is taken out and reinserted to keep the
        // list ordered; reused = 1 ends the loop before the shifted index matters.
        projectiles.removeElementAt(index);
        reused = 1;
        projectile.init(x, y, display.spriteFrames[game.spriteIds[1][spriteSlot]], display.spriteFlags[game.spriteIds[1][spriteSlot]], kind, heading, duration, source, index);
        // insertSorted silently drops the projectile if init left attributes[3] negative.
        insertSorted(projectile, true);
      }
    }
    if (reused == 0)
    {
      projectile = new Projectile(game);
      projectile.init(x, y, display.spriteFrames[game.spriteIds[1][spriteSlot]], display.spriteFlags[game.spriteIds[1][spriteSlot]], kind, heading, duration, source, projectiles.size() + 1);
      insertSorted(projectile, true);
    }
  }

  /**
   * Returns false without acting when the hero is in a town, when the unit is in a state
   * outside 0, 1, 4, 7, 8 and 11, or when state 8 is paired with a skill type other than 14, 15 or
   * 16.
   */
  public final boolean useSkill(Unit unit, byte[] skill, byte direction) {
    if (!game.player.isOutsideTown()) return false;

    if ((unit.state[10] != 0) && (unit.state[10] != 1) && (unit.state[10] != 4) && (unit.state[10] != 7) && (unit.state[10] != 11) && (unit.state[10] != 8)) {

      return false;
    }

    if ((unit.state[10] == 8) && (skill[3] != 14) && (skill[3] != 15) && (skill[3] != 16)) {

      return false;
    }

    // State 11 clears state[42] first, so skill types that don't set it leave it at zero.
    if (unit.state[10] == 11) unit.state[42] = 0;
    switch (skill[3]) {
    case 10:
    case 11:
    case 12:
    case 17:
      unit.setAction(direction, direction, 6);
      break;
    // Type 13 falls through into 18: both play action 6, but only 13 sets state[42] to 4.
    case 13:
      unit.state[42] = 4;
    case 18:
      unit.setAction(direction, direction, 6);
      break;
    case 14:
      unit.state[21] = 0;
      unit.state[22] = 0;
      unit.state[42] = 7;
      unit.state[6] = 0;
      unit.setAction(direction, direction, 10);
      break;
    case 15:
      unit.state[6] = 0;
      byte base = (byte)ScreenUtil.readTable(game.screenUtil.skillTable, 11, 2, 0, null, false);
      // The base value grows by skill[5] percent per level above 1, with integer division, and the
      // byte cast wraps results above 127. Example: base 20, skill[1] 3, skill[5] 10 gives 20 +
      // 20*2*10/100 = 24.
      unit.state[42] = (byte)(base + base * (skill[1] - 1) * skill[5] / 100);
      unit.setAction(direction, direction, 11);
      break;
    case 16:
      unit.state[22] = 10;
      unit.state[42] = 6;
      // Skill types not listed leave the unit unchanged but still return true.
      unit.setAction(direction, direction, 12);
    }

    return true;
  }

  // Inserts the projectile keeping the list ordered by its second coordinate
  private boolean insertSorted(Projectile projectile, boolean flag)
  {
    // Finished projectiles are never inserted, and the call reports false.
    if (projectile.attributes[3] < 0) return false;
    if (projectiles.size() == 0) {
      projectiles.addElement(projectile);
      return true;
    }
    short key = projectile.position[1];
    int low = 0;
    int high = projectiles.size() - 1;
    int middle = (high + low) / 2;
    // A key equal to the first element's key goes in front of it, unlike the middle search, which
    // places ties after the match.
    if (key <= ((Projectile)projectiles.elementAt(low)).position[1]) projectiles.insertElementAt(projectile, low);
    else {
      // Keys at or above the last element's key are appended after it. Example: keys 2, 5, 9 and a
      // new key 6: middle 1 holds 5, so low becomes 1, high-low reaches 1, and 6 is inserted at
      // index 2.
      if (key < ((Projectile)projectiles.elementAt(high)).position[1]) {
        // Narrows low and high until they are adjacent; on an exact match the new element goes right
        // after the matching one.
        while (high - low > 1) {
          int middleKey = ((Projectile)projectiles.elementAt(middle)).position[1];
          if (key == middleKey)
          {
            low = middle;
            break;
          }if (key > middleKey) low = middle; else
            high = middle;
          middle = (low + high) / 2;
        }
        projectiles.insertElementAt(projectile, low + 1); return true;
      }projectiles.insertElementAt(projectile, high + 1);
    }return true;
  }

  /**
   * Tries tiles at a growing distance, forward along the direction and then backward, and moves to
   * the first walkable one. Only distance 0 is tried forward, because triedForward becomes 1 after
   * the first pass.
   * If no tile fits within a screen width, the unit stays where it is.
   */
  final void stepActor(Unit unit, byte direction)
  {
    int triedForward = 0; int distance = 0;
    // The search is limited to as many tiles as fit across the screen width.
    for (distance = 0; distance < ScreenUtil.screenWidth / game.tileSize[0]; distance++) {
      byte col = (byte)(unit.state[0] + Game2.directionOffsets[direction][0] * distance);
      byte row = (byte)(unit.state[1] + Game2.directionOffsets[direction][1] * distance);
      if ((triedForward == 0) && (isWalkable(col, row, unit))) {
        unit.state[0] = col;
        unit.state[1] = row;
        // tileToPixel writes the tile's pixel position into unit.stats, so the drawn position
        // follows the new tile.
        game.tileToPixel(unit.state[0], unit.state[1], unit.stats);
        return;
      }triedForward = 1;
      col = (byte)(unit.state[0] - Game2.directionOffsets[direction][0] * distance);
      row = (byte)(unit.state[1] - Game2.directionOffsets[direction][1] * distance);
      if (isWalkable(col, row, unit)) {
        unit.state[0] = col;
        unit.state[1] = row;
        game.tileToPixel(unit.state[0], unit.state[1], unit.stats);
        return;
      }
    }
  }

  /**
   * A tile is walkable when it lies inside the map, its terrain passes the tile flags check, and
   * the unit's bounds placed at that tile overlap no other visible unit that has frames.
   */
  private boolean isWalkable(byte col, byte row, Unit unit) {
    if ((col < 0) || (col >= game.tileMap[0].length) || (row < 0) || (row >= game.tileMap.length))
    {
      return false;
    }

    // The terrain field is doubled, so terrain - 1 indexes odd entries of tileFlags. Example:
    // field 3 gives 6 and reads tileFlags[5]; a field of 0 gives terrain 0 and is rejected.
    int terrain = (game.tileMap[row][col] >> game.tileShifts[1] & game.tileMasks[0]) << 1;
    if ((terrain < 2) || ((game.tileFlags[(terrain - 1)] & 0xF) != 0)) {
      return false;
    }

    short[] pixel = new short[2];
    game.tileToPixel(col, row, pixel);

    // The unit's four bounds offsets are added to the tile's pixel origin to give the box tested
    // against the other units.
    short[] box = { (short)(pixel[0] + unit.bounds[0]), (short)(pixel[1] + unit.bounds[1]), (short)(pixel[0] + unit.bounds[2]), (short)(pixel[1] + unit.bounds[3]) };

    for (int j = 0; j < game.units.size(); j++) {
      Unit other = (Unit)game.units.elementAt(j);
      // Units out of view, the unit itself, units that don't overlap the box and units without
      // frames do not block.
      if (!other.inView) continue; if (other == unit) continue; if (!other.intersects(box)) continue; if (other.frames == null) {
        continue;
      }
      return false;
    }
    return true;
  }

  /**
   * Adds a fixed amount to one effect slot for skills 2, 4, 5, 7, 8 and 13; any other skill
   * changes nothing.
   */
  static void addStatBonus(Unit unit, byte skill)
  {
    switch (skill) {
    case 2:
      unit.effects[0] += 10; break;
    case 4:
      unit.effects[4] += 10; break;
    case 7:
      unit.effects[3] += 15; break;
    case 8:
      unit.effects[1] += 15; break;
    case 5:
      unit.effects[6] += 2; break;
    case 13:
      unit.effects[7] += 2;
    }
  }

  /**
   * Maps skill ids to categories 1 to 5 and returns 0 for ids not listed; category 5 covers the
   * same skills that addStatBonus and applyBonus handle.
   */
  static byte getSkillCategory(byte skill) {
    switch (skill) {
    case 0:
    case 1:
    case 3:
    case 6:
      return 1;
    case 9:
      return 2;
    case 12:
    case 14:
      return 3;
    case 10:
    case 11:
      return 4;
    case 2:
    case 4:
    case 5:
    case 7:
    case 8:
    case 13:
      return 5;
    }
    return 0;
  }

  // Scatters up to five drops on the tiles around the unit
  final void spawnDrops(Unit unit)
  {
    int tries = 1;
    byte placed = 0;
    short[] pixel = new short[2];
    // A unit whose state[24] is 3, or a low random(50) roll, gets six placement tries instead of
    // one.
    if (unit.state[24] == 3) tries = 6; else if (game.random(50) <= 2) tries = 6;
    for (int j = 0; (j < tries) && (placed < 5); j++) {
      // The roll picks the drop by band: up to 25 gives type 4 with an amount from state[14], up
      // to 40 uses state[15], up to 45 uses state[16], and the bands up to 85, up to 95 and above
      // use state[17], state[18] and state[19]. An empty source slot skips the try.
      int roll = game.random(100);
      // The offset moves on only after a drop is placed, so a rejected try retries the same tile.
      int col = unit.state[0] + directions[placed][0];
      int row = unit.state[1] + directions[placed][1];
      if ((col < 0) || (col >= game.tileMap[0].length) || (row < 0) || (row >= game.tileMap.length))
        continue;
      int terrain = (game.tileMap[row][col] >> game.tileShifts[1] & game.tileMasks[0]) << 1;
      int overlay = game.tileMap[row][col] >> game.tileShifts[2] & game.tileMasks[1];
      // The tile must lie inside the map, have no overlay sprite of kind 10, and pass the same
      // terrain check as isWalkable.
      if (((overlay <= 0) || ((display.spriteFlags[game.spriteIds[0][(overlay - 1)]] >> 4 & 0x3F) != 10)) && (terrain >= 2) && ((game.tileFlags[(terrain - 1)] & 0xF) == 0))
      {
        short[] drop = new short[4];
        int rarity;
        if (roll <= 25) {
          drop[3] = 4;
          // Example: state[14] of 5 and roll 24 give 5*10*24/12 + 1 = 101.
          drop[0] = (short)(unit.state[14] * 10 * roll / 12 + 1);
        } else if (roll <= 40) {
          if (unit.state[15] <= 0)
            continue;
          // Source values of 122 and above always give type 6. Below that, a second roll gives
          // type 3 up to 2, type 2 up to 8, type 1 up to 30 and type 0 otherwise.
          if (unit.state[15] < 122) {
            rarity = game.random(100);
            if (rarity <= 2)
              drop[3] = 3;
            else if (rarity <= 8)
              drop[3] = 2;
            else if (rarity <= 30) drop[3] = 1; else
              drop[3] = 0;
          } else {
            drop[3] = 6;
          }
          // Zero or less in the source slot means nothing to drop, so the stored value is the slot
          // value minus one.
          drop[0] = (short)(unit.state[15] - 1);
        } else if (roll <= 45) {
          if (unit.state[16] <= 0)
            continue;
          if (unit.state[16] < 122) {
            rarity = game.random(100);
            if (rarity <= 2)
              drop[3] = 3;
            else if (rarity <= 8)
              drop[3] = 2;
            else if (rarity <= 30) drop[3] = 1; else
              drop[3] = 0;
          } else {
            drop[3] = 6;
          }
          drop[0] = (short)(unit.state[16] - 1);
        } else if (roll <= 85) {
          if (unit.state[17] <= 0)
            continue;
          drop[3] = 5;
          drop[0] = (short)(unit.state[17] - 1);
        } else if (roll <= 95) {
          if (unit.state[18] <= 0)
            continue;
          drop[3] = 5;
          drop[0] = (short)(unit.state[18] - 1);
        } else {
          if (unit.state[19] <= 0)
            continue;
          drop[3] = 5;
          drop[0] = (short)(unit.state[19] - 1);
        }
        // Drop layout: [0] value, [1] and [2] pixel position, [3] type.
        placed = (byte)(placed + 1);
        game.tileToPixel(col, row, pixel);
        drop[1] = pixel[0];
        drop[2] = pixel[1];
        drops.addElement(drop);
      }
    }
  }

  /**
   * Keeps game.player.phase as a count checked against the capacity in startState. Kinds above 9
   * change the count only when the slot's record [2] turns from empty to filled or would fall to
   * zero or below; other kinds add one for a positive delta and subtract one otherwise, zero
   * included.
   */
  final boolean adjustLimit(int slot, int kind, int delta, boolean ignoreLimit)
  {
    if (kind > 9) {
      if (delta > 0) {
        if (game.player.itemRecords[slot][2] <= 0) { game.player.phase++; }
      }
      else if ((delta < 0) && (game.player.itemRecords[slot][2] + delta <= 0))
        game.player.phase--;
    }
    else if (delta > 0) game.player.phase++; else {
      game.player.phase--;
    }
    // Over capacity, and unless ignoreLimit is set, the unlock request is made once
    // (promptFlags[0]) while startState is below 40. Success doubles startState, for example 20 to
    // 40, and accepts the change; otherwise phase is clamped to startState and false is returned.
    if ((game.player.phase > game.player.startState) && (!ignoreLimit)) {
      if ((game.promptFlags[0] == 0) && (game.player.startState < 40)) {
        game.promptFlags[0] = 1;
        if (game.requestUnlock(2, " IF3", 1, -1)) {
          game.player.startState <<= 1;
          return true;
        }
      }
      game.player.phase = game.player.startState;
      return false;
    }
    return true;
  }

  /**
   * Applies the level-scaled bonus of a stat skill, using growth from table column 8. Example:
   * base 10, entry level 4, growth 50 gives 10 + 10*3*50/100 = 25. sign is applied after the
   * division, so a call with +1 and one with -1 cancel out.
   */
  final void applyBonus(Unit unit, int skill, int sign) {
    if ((skill == 2) || (skill == 4) || (skill == 7) || (skill == 8) || (skill == 13) || (skill == 5)) {
      byte growth = (byte)ScreenUtil.readTable(game.screenUtil.skillTable, skill, 8, 0, null, false);
      byte base = (byte)ScreenUtil.readTable(game.screenUtil.skillTable, skill, 2, 0, null, false);
      switch (skill)
      {
      case 2:
        unit.effects[0] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign; break;
      case 4:
        unit.effects[4] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign; break;
      case 7:
        unit.effects[3] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign; break;
      case 8:
        unit.effects[1] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign; break;
      case 5:
        unit.effects[11] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign; break;
      case 13:
        unit.effects[7] += (base + base * (unit.entries[skill][1] - 1) * growth / 100) * sign;
      }
    }
  }

  final void spawnActor(int actorId, int action, byte arg1, byte arg2)
  {
    Unit actor = null;
    // An id above 1 selects the first unit with frames whose state[13] equals it, and id 1 selects
    // the player; actions 2 and 3 need that actor to exist.
    if (actorId > 1) {
      for (int i = 0; i < game.units.size(); i++) {
        if ((((Unit)game.units.elementAt(i)).frames == null) || (((Unit)game.units.elementAt(i)).state[13] != actorId)) continue; actor = (Unit)game.units.elementAt(i); break;
      }
    }
    else if (actorId == 1) actor = game.player;

    switch (action) {
    case 3:
      actor.loadStats(arg1, arg2, 0, false);
      actor.setAction(0, 0, 0);
      break;
    case 2:
      // Sets the tile in both state[0..1] and state[2..3].
      actor.state[0] = (actor.state[2] = arg1);
      actor.state[1] = (actor.state[3] = arg2);

      game.tileToPixel(arg1, arg2, actor.stats);
      break;
    case 1:
      Unit spawned = new Unit(game);
      short spriteId = game.spriteIds[1][actorId];
      int flags = display.spriteFlags[spriteId];
      short[][] frames = display.spriteFrames[spriteId];
      // A sprite that has frames and is not of kind 50 is allocated with true.
      if ((frames != null) && ((flags >> 4 & 0x3F) != 50)) spawned.allocate(true); else {
        spawned.allocate(false);
      }
      spawned.setup(0, 0, frames, flags, 0, spriteId);
      game.units.addElement(spawned);
      // state[13] holds the id that later actor lookups match, and state[8] holds the key that
      // handleEvent type 0 matches.
      spawned.state[8] = arg2;
      spawned.state[13] = arg1;
      break;
    case 0:
      game.player.state[0] = arg1;
      game.player.state[1] = arg2;
      game.tileToPixel(arg1, arg2, game.player.stats);
    }
  }

  final void executeAction(int actorId, int action, byte arg1, byte arg2) {
    Unit actor = null;
    // Same actor lookup as spawnActor.
    if (actorId > 1) {
      for (int i = 0; i < game.units.size(); i++) {
        if ((((Unit)game.units.elementAt(i)).frames == null) || (((Unit)game.units.elementAt(i)).state[13] != actorId)) continue; actor = (Unit)game.units.elementAt(i); break;
      }
    }
    else if (actorId == 1) { actor = game.player; }
    switch (action)
    {
    case 1:
      game.scriptActive = true;
      if (actorId > 1) { game.npcScriptActive = true; actor.engaged = true; }
      // Keep stepping until no actor is walking or busy
      do { game.frameCounter[0] += 1;

        // Busy means some unit with frames, or the player, still has a path or is in state 1.
        int busy = 0;
        for (int k = 0; k < game.units.size(); k++) {
          if ((((Unit)game.units.elementAt(k)).frames != null) && 
            ((((Unit)game.units.elementAt(k)).path.size() != 0) || ( ((Unit)game.units.elementAt(k)).state[10] == 1) )) {
            busy = 1;
            break;
          }
        }

        if ((game.player.path.size() != 0) || 
          (game.player.state[10] == 1)) busy = 1;

        if (busy == 0) {
          for (int k = 0; k < game.units.size(); k++)
            if (((Unit)game.units.elementAt(k)).frames != null) {
              ((Unit)game.units.elementAt(k)).engaged = false;
            }
          // Sets bit 1 of dirtyFlags before the repaint.
          game.player.engaged = false; game.dirtyFlags |= 0x2;
          ScreenUtil.sleep(50);
          display.repaint();
          game.npcScriptActive = false;
          game.scriptActive = false; return;
        }

        game.scriptRunner.endTurn(false);
      }
      while (true);
    case 2:

      if (actor != null) {
        // The facing and action are saved so the actor returns to them after the scripted action.
        byte oldFacing = actor.state[9];
        byte oldAction = actor.state[10];
        game.scriptActive = true;
        actor.acted = false;

        actor.setAction(arg1, arg1, arg2);
        while (((actor.state[10] == arg2) && (!actor.acted)) || (projectiles.size() != 0)) game.scriptRunner.endTurn(true);
        game.scriptActive = false;
        actor.acted = false;
        actor.setAction(oldFacing, oldFacing, oldAction);
        ScreenUtil.sleep(20);
        display.repaint(); } break;
    case 3:
      short[] pixel = new short[2];
      game.tileToPixel(arg1, arg2, pixel);
      // Here actorId gives the projectile kind; the projectile starts at tile (arg1, arg2) with
      // duration 80 and no source unit.
      launchProjectile(pixel[0], pixel[1], 0, actorId, 80, null);
      break;
    case 4:
      if (actor != null) {
        actor.setAction(arg1, arg1, arg2);
        actor.acted = false;
        // Action 5 also sets state[46] to 7.
        if (actor.state[10] == 5) actor.state[46] = 7; 
      }
      break;
    case 5:
      game.camera.targetX = arg1;
      game.camera.targetY = arg2;
      break;
    case 6:
      // Following is on only when arg2 is 1.
      if (arg2 == 1) game.camera.following = true; else
        game.camera.following = false;
      break;
    case 7:
      // The scroll arguments are one-based, so one is subtracted from each.
      display.scrollTo(arg1 - 1, arg2 - 1);
      break;
    case 0:
      game.scriptActive = true;
      game.scriptRunner.pathfindTo(actor, arg1, arg2);
    }
  }

  final void handleEvent(Unit unit, int type, int index, int value, int extra) {
    switch (type) {
    case 3:
      // Type 3 adds value to the progress in quests[index][4] while the quest status is 1 or 2.
      if ((game.quests[index][0] == 1) || (game.quests[index][0] == 2)) {
        game.quests[index][4] += value;
        game.refreshTask(index);
      }
      break;
    case 5:
      if ((game.quests[index][0] == 1) || (game.quests[index][0] == 2)) {
        // For quest kinds 1 and 3 the marker shows frame 2 when the player meets the requirement
        // and frame 1 otherwise; other kinds show the frame that matches the status.
        if ((game.quests[index][1] == 1) || (game.quests[index][1] == 3)) {
          if (game.player.meetsRequirement(extra, value, game.quests[index][3]))
            unit.overlay = game.screenUtil.spriteFrames[game.spriteIds[1][1]][2]; else
            unit.overlay = game.screenUtil.spriteFrames[game.spriteIds[1][1]][1];
          return;
        }
        unit.overlay = game.screenUtil.spriteFrames[game.spriteIds[1][1]][game.quests[index][0]];
      }
      break;
    case 0:
      for (int i = 0; i < game.units.size(); i++) {
        // Marks the first unit with frames whose state[8] equals index; a value of 3 or more
        // removes its marker.
        if ((((Unit)game.units.elementAt(i)).frames == null) || (((Unit)game.units.elementAt(i)).state[8] != index)) continue; if (value >= 3) { ((Unit)game.units.elementAt(i)).overlay = null; return; }((Unit)game.units.elementAt(i)).overlay = game.screenUtil.spriteFrames[game.spriteIds[1][1]][value]; break; }
      break;
    case 1:
      if (value == 1) {
        game.activeRow = (byte)index;
        display.inputMode = 4;
        ItemListPanel panel;
        if (game.panels.size() == 0) {
          panel = new ItemListPanel(game);
          game.panels.addElement(panel);
        }
        // The panel loop polls keys until the panel sets activeRow back to -1.
        while (game.activeRow != -1) {
          game.frameCounter[0] += 1;
          int j = display.pollKey();
          ((ItemListPanel)game.panels.elementAt(0)).onTick(j);
          display.repaint();
          ScreenUtil.sleep(50);
        }
        if (game.quests[index][0] == 1) {
          if (game.quests[index][1] == 1) {
            // After the panel closes, the progress of an active quest is recounted from the items
            // held; kinds other than 1 and 3 reset it to 0.
            game.quests[index][4] = game.countItem(game.quests[index][2] + 7, false, false);
            game.refreshTask(index);
          } else if (game.quests[index][1] == 3) {
            game.quests[index][4] = game.countItem(game.quests[index][2], true, true);
            game.refreshTask(index);
          } else {
            game.quests[index][4] = 0;
          }
        }
        unit.overlay = game.screenUtil.spriteFrames[game.spriteIds[1][1]][game.quests[index][0]];
        // With extra 1, a quest still at status 1 shows no marker.
        if ((extra == 1) && (game.quests[index][0] == 1)) unit.overlay = null;
      }
      else {
        // Any value other than 1 is written directly as the quest status.
        game.quests[index][0] = ((byte)value);
      }break;
    }
  }
}

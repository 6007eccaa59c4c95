/*
 * Runs the player unit on the battle screen and its on-screen HUD. onTurnStart runs once per tick:
 * it counts down the status bar timer, refills skill charges from wall-clock stamps, scrolls and
 * fades queued notices, adds percentage HP/MP gains every tenth frame, and turns key codes into
 * facing, walking, skill casts or quick-slot potions. onCommand then applies movement and attack
 * hits, and paint draws bars, slot icons and the notice panel from the same fields. addItem and
 * addProgress feed inventory, score and level-ups, and both report through addMessage. slotIndexes
 * stays null until reset assigns it, and onTurnStart, paint and updateCooldowns all index it.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 1、键盘交互及系统操作处理
 *
 * 2、技能及物品使用和效果处理
 *
 * 3、游戏通知信息处理
 */
public final class BattleScreen extends Unit {
    /**
     * Holds the same object as game.screenUtil, and the code reaches it through both paths.
     */
    private ScreenUtil util;
    /**
     * One row per skill quick slot. [0] is the ScreenUtil.now() value the recharge is measured
     * from, and [1] is the elapsed time saved by updateCooldowns(true). finishAction replaces the
     * whole array with zeros.
     */
    private long[][] cooldownStamps = new long[4][2];
    protected byte[] slotIndexes;// 技能快捷0-3,物品快捷4-5
    /**
     * When true, the next press of 5 in state 3, late in the animation, steps state[12] by one and
     * clears this flag.
     */
    protected boolean pendingAdvance;
    /**
     * Each element is a byte[4] of {itemId, kind, 1, category from itemData column 1}. addItem
     * appends one entry per positive add and removes the first entry with the same id and kind on
     * a negative add.
     */
    protected Vector inventoryEntries = new Vector(); // 背包
    protected byte[][] gridSlots = new byte[6][4];
    /**
     * Rows for stackable goods. Kind 5 uses row itemId+7 tagged 11, and kind 6 uses row itemId-121
     * tagged 10. Column 2 is the count, and addItem refuses to push it past 99.
     */
    protected byte[][] itemRecords = new byte[82][4];
    protected byte startState = 10;
    protected byte phase = 0;
    /**
     * Set to 1 by addItem for a picked-up item whose category is below 8 and whose id fits in the
     * array.
     */
    protected byte[] discoveredFlags = new byte[85];
    /**
     * [0] is the amount gathered and [1] is the threshold for the next level. addProgress carries
     * any overflow past [1] into level-ups.
     */
    protected int[] progress = new int[]{0, 100};
    /**
     * A flat list of pairs: the text String at index 2i and an int[]{y, colour value} at 2i+1.
     * Every add and remove must keep the pairs together.
     */
    private Vector messages = new Vector();
    protected int score = 0; //得分
    protected short combo;
    protected short[] barValues = new short[5]; //0总值1当前值2显示的数值4显示类型
    protected byte effectTimer = 0; //状态提示对话框计时器
    protected byte selectedIndex = -1;
    protected byte profession = 0;
    protected byte lastTown = 0;
    protected byte[][] levelTable = {
            {20, 2, 4, 3, 1},
            {10, 4, 6, 8, 2},
            {6, 10, 1, 3, 10}
    };
    protected byte mode;
    protected short typeMask;
    protected byte chance;
    /**
     * Each row is {map id, tile x, tile y, flag}. unlockTown sets the flag and lastTown, and
     * finishAction passes columns 0-2 to changeMap.
     */
    protected byte[][] towns = {
            {0x01, 0x1A, 0x0E, 0},
            {0x09, 0x06, 0x12, 0},
            {0x1C, 0x0B, 0x10, 0}
    };

    /**
     * slotIndexes is not created here, so reset must run before the tick, paint or cooldown code
     * touches the quick slots.
     */
    public BattleScreen(Game2 game) {
        super(game);
        this.util = game.screenUtil;
        this.allocate(true);
    }

    /**
     * With raw false, the amount is scaled by util.flags[1]+1, so 50 with flags[1]=1 adds 100.
     * Each loop pass levels up once. For example, progress 250 with threshold 100 at state[5]=1
     * leaves 150, and the threshold becomes 100+1*10+100=210, so the loop stops. The threshold
     * uses state[5] as read before loadStats is called.
     */
    final void addProgress(int amount, boolean raw) {
        if (!raw) {
            this.progress[0] += amount * (this.util.flags[1] + 1);
        } else {
            this.progress[0] += amount;
        }
        while (this.progress[0] >= this.progress[1]) {
            // promptFlags[4] is set before requestUnlock whatever the result, so later passes and
            // later calls skip this prompt.
            if (this.util.flags[2] == 0 && this.state[5] >= 5 && this.game.promptFlags[3] == 0 && this.game.promptFlags[4] == 0) {
                this.game.promptFlags[4] = 1;
                if (this.game.requestUnlock(8, " IF12", 1, -1)) {
                    this.score += 2000;
                    this.util.flags[2] = 1;
                }
            }

            if (this.state[5] < 5 || this.util.flags[2] == 1) {
                this.progress[0] -= this.progress[1];
                this.progress[1] += this.state[5] * 10 + 100;
                this.loadStats(this.state[5] + 1, 1, 1, true);
                this.state[47] = 9;
                this.game.player.combo++;
                this.addMessage(this.game.texts[99] + this.state[5] + this.game.texts[100]);
            } else {
                // When level 5 or above is not unlocked, progress is held one short of the
                // threshold. This keeps the bar nearly full and ends the loop.
                this.progress[0] = this.progress[1] - 1;
                break;
            }
        }

    }

    /**
     * Slot 0 starts on entry 0, and slots 1-5 get -1, the empty marker that the tick, paint and
     * potion code test with >= 0 or != -1.
     */
    final void reset() {
        this.slotIndexes = new byte[6];
        this.barValues = new short[5];
        this.state[13] = 1;
        this.loadStats(1, 0, 0, false);
        this.phase = 0;
        this.slotIndexes[0] = 0;
        this.slotIndexes[1] = -1;
        this.slotIndexes[2] = -1;
        this.slotIndexes[3] = -1;
        this.slotIndexes[4] = -1;
        this.slotIndexes[5] = -1;
        this.lastTown = 0;
    }

    /**
     * Does nothing while ScreenUtil.isBlocked() is true. A map id not found in the first column of
     * towns leaves towns and lastTown unchanged.
     */
    final void unlockTown(int map) {
        int index = 0;
        if (ScreenUtil.isBlocked()) {
            return;
        }
        for(; index < this.towns.length; ++index) {
            if (map == this.towns[index][0]) {
                this.towns[index][3] = 1;
                this.lastTown = (byte)index;
                break;
            }
        }
    }

    /**
     * Refills stats[3] and stats[4] to the maxima in stats[5] and stats[6], and clears cooldowns,
     * popups and effects 8-10. It then either places the unit on tile (state[2], state[3]) when
     * setState reports nonzero and requestUnlock accepts, or takes the penalty branch below.
     */
    final void finishAction() {
        this.game.pendingFinish = false;
        this.cooldownStamps = new long[4][2];
        this.stats[3] = this.stats[5];
        this.stats[4] = this.stats[6];
        this.popups.removeAllElements();

        for(int i = 0; i < 3; ++i) {
            this.effects[i + 8] = 0;
        }

        this.state[43] = 0;
        this.state[21] = this.state[31];
        this.state[22] = this.state[32];
        this.setAction(this.state[9], this.state[11], 0);
        if (this.game.setState(2, 0, false) != 0 && this.game.requestUnlock(0, " IF1", 1, -1)) {
            this.game.tileToPixel(this.state[2], this.state[3], this.stats);
            this.state[0] = this.state[2];
            this.state[1] = this.state[3];
        } else {
            // The penalty is progress[1]*(random(5)+6)/100. For example, a threshold of 200 and a
            // random result of 2 removes 200*8/100 = 16, and the floor below stops progress at 0.
            this.progress[0] -= this.progress[1] * (this.game.random(5) + 6) / 100;
            if (this.progress[0] < 0) {
                this.progress[0] = 0;
            }

            if (this.game.setState(2, 0, false) != 0) {
                // Respawn uses the map coordinates of the town entered last (lastTown, set by
                // unlockTown).
                this.game.scriptRunner.changeMap(this.towns[this.lastTown][0], this.towns[this.lastTown][1], this.towns[this.lastTown][2], this.game.player.state[9]);
                this.game.actorController.launchProjectile(this.game.player.stats[0], this.game.player.stats[1], 0, 20, 80, null);
            } else {
                this.game.tileToPixel(9, 8, this.stats);
            }
        }
    }

    /**
     * Returns false only when adjustLimit rejects the change. Going over the 99 cap posts
     * texts[39] but still returns true, and kind 4 only adds itemId to score.
     */
    final boolean addItem(int itemId, int kind, int amount) {
        String[] name = new String[]{""};
        if (kind == 4) {
            this.score += itemId;
            this.addMessage(this.game.texts[41] + itemId);
        } else if (kind == 5) {
            // For example, kind 5 with itemId 3 uses row 10, and a stack of 98 plus 2 would reach
            // 100, so it is refused with the cap message.
            if (this.itemRecords[itemId + 7][2] + amount > 99) {
                this.addMessage(this.game.texts[39]);
            } else if (!this.game.actorController.adjustLimit(itemId + 7, 11, amount, false)) {
                this.addMessage(this.game.texts[40]);
                return false;
            } else {
                this.itemRecords[itemId + 7][0] = (byte)(itemId + 7);
                this.itemRecords[itemId + 7][1] = 0;
                this.itemRecords[itemId + 7][2] += amount;
                this.itemRecords[itemId + 7][3] = 11;
                ScreenUtil.readTable(this.game.screenUtil.materialData, itemId, 0, 0, name, false);
                if (amount < 0) {
                    this.addMessage(name[0] + amount);
                } else {
                    this.creditQuest(itemId, amount);
                    this.addMessage(name[0] + '+' + amount);
                }
            }
        } else if (kind == 6) {
            // Kind 6 ids are shifted down by 121, so id 122 lands in row 1. usePotion reads
            // itemData at row+121 and the quick slots store the row, so the two mappings must stay
            // in step.
            if (this.itemRecords[itemId - 121][2] + amount > 99) {
                this.addMessage(this.game.texts[39]);
            } else if (!this.game.actorController.adjustLimit(itemId - 121, 10, amount, false)) {
                this.addMessage(this.game.texts[40]);
                return false;
            } else {
                this.itemRecords[itemId - 121][0] = (byte)(itemId - 121);
                this.itemRecords[itemId - 121][1] = 0;
                this.itemRecords[itemId - 121][2] += amount;
                this.itemRecords[itemId - 121][3] = 10;
                ScreenUtil.readTable(this.game.screenUtil.itemData, itemId, 0, 0, name, false);
                if (amount < 0) {
                    this.addMessage(name[0] + amount);
                } else {
                    this.addMessage(name[0] + '+' + amount);
                }
            }
        } else if (!this.game.actorController.adjustLimit(itemId, 1, 1, false)) {
            this.addMessage(this.game.texts[39]);
            return false;
        } else {
            ScreenUtil.readTable(this.game.screenUtil.itemData, itemId, 0, 0, name, false);
            if (amount < 0) {
                for(int i = 0; i < this.inventoryEntries.size(); ++i) {
                    byte[] entry;
                    if (itemId == (entry = (byte[])this.inventoryEntries.elementAt(i))[0] && kind == entry[1]) {
                        this.inventoryEntries.removeElementAt(i);
                        break;
                    }
                }

                this.addMessage(name[0] + amount);
                return true;
            } else {
                byte[] entry = new byte[4];
                entry[0] = (byte)itemId;
                entry[1] = (byte)kind;
                entry[2] = 1;
                // Column 1 of the itemData row becomes the category byte, which the discovery
                // check below compares with 8.
                entry[3] = (byte)ScreenUtil.readTable(this.util.itemData, itemId, 1, 0, null, false);
                if (entry[3] < 8 && itemId < this.discoveredFlags.length) {
                    this.discoveredFlags[itemId] = 1;
                }

                this.inventoryEntries.addElement(entry);
                this.addMessage(name[0] + '+' + amount);
            }
        }

        return true;
    }

    /**
     * While the newest queued text equals texts[39], new messages are dropped. Each new pair
     * starts one lineHeight below the previous pair, measured from the panel's lower edge. For
     * example, with 2 pairs queued and lineHeight 12, the new pair starts at screenHeight-30+24.
     */
    private void addMessage(String text) {
        if (this.messages.size() > 1 && this.game.texts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
            return;
        }

        int[] entry;
        (entry = new int[2])[0] = ScreenUtil.screenHeight - 30 + this.messages.size() / 2 * this.util.lineHeight;
        entry[1] = 16777215;
        this.messages.addElement(text);
        this.messages.addElement(entry);
    }

    final void usePotion(int potion) {
        // Potions 0-2 restore HP (stats[3]) and the others restore MP (stats[4]), each by a
        // percentage of the matching maximum and capped at that maximum. For example, a 30 percent
        // potion with a max of 200 restores 60.
        byte percent = (byte)ScreenUtil.readTable(this.game.screenUtil.itemData, potion + 121, 3, 0, null, false);
        if (potion < 3) {
            this.stats[3] += this.stats[5] * percent / 100;
            if (this.stats[3] > this.stats[5]) {
                this.stats[3] = this.stats[5];
            }
        } else {
            this.stats[4] += this.stats[6] * percent / 100;
            if (this.stats[4] > this.stats[6]) {
                this.stats[4] = this.stats[6];
            }
        }

    }

    /**
     * Types 1 and 2 call countItem with different flag pairs. Any type returns false when the
     * count or score is below the required amount.
     */
    final boolean meetsRequirement(int type, int id, int amount) {
        if (type == 0) {
            // Type 0 compares the player's score against amount*100. Type 3 and above count items
            // at the id+7 offset, like kind 5 in addItem.
            if (this.game.player.score >= amount * 100) {
                return true;
            }
        } else if (type == 1) {
            if (this.game.countItem(id, true, true) >= amount) {
                return true;
            }
        } else if (type == 2) {
            if (this.game.countItem(id, false, false) >= amount) {
                return true;
            }
        } else if (this.game.countItem(id + 7, false, false) >= amount) {
            return true;
        }

        return false;
    }

    /**
     * A key of 0 means no key this tick. Timers, charges, notices and periodic gains are updated
     * before the key is handled, so they run even when the key is ignored.
     */
    final void onTurnStart(int key, boolean resetIdle) {
        int value;
        // The timer drops once per call, and game.barShown is cleared on the call that takes it
        // from 1 to 0.
        if (this.effectTimer > 0 && --this.effectTimer <= 0) {
            this.game.barShown = false;
        }

        // A slot is fully recharged once the milliseconds since its stamp reach
        // entries[..][2]*1000. For example, a cooldown of 3 becomes ready 3000 ms after the cast,
        // and [4] is then set equal to [2].
        for(value = 0; value < 4; ++value) {
            if (this.slotIndexes[value] >= 0 && this.entries[this.slotIndexes[value]][4] < this.entries[this.slotIndexes[value]][2] && ScreenUtil.now() - this.cooldownStamps[value][0] >= this.entries[this.slotIndexes[value]][2] * 1000) {
                this.entries[this.slotIndexes[value]][4] = this.entries[this.slotIndexes[value]][2];
            }
        }

        // value now holds the top of the 30-pixel notice panel. Each pair moves up 3 per tick, and
        // once it reaches this line it is removed.
        value = ScreenUtil.screenHeight - 30 - 30;

        for(int i = 0; i < this.messages.size() / 2; ++i) {
            this.game.dirtyFlags |= 1;
            int[] entry;
            if ((entry = (int[])this.messages.elementAt((i << 1) + 1))[0] > value) {
                entry[0] -= 3;
                if (entry[0] < ScreenUtil.screenHeight - 30) {
                    // Inside the panel, the colour value follows 255*(y-top)/30+140. For example,
                    // halfway up (y-top = 15) gives 127+140 = 267.
                    entry[1] = 255 * (entry[0] - value) / 30 + 140;
                }
            } else {
                // Both removals use the same index because removing the text shifts its int[] down
                // into that slot.
                this.messages.removeElementAt(i << 1);
                this.messages.removeElementAt(i << 1);
            }
        }

        // Runs on every tenth frame. HP and MP rise by effects[11] and effects[7] percent of their
        // maxima only while stats[3] is above 0, so a 5 with max 200 adds 10. Both are then
        // clamped to the maxima.
        if (this.game.frameCounter[0] % 10 == 0) {
            if (this.stats[3] > 0) {
                this.stats[3] += this.stats[5] * this.effects[11] / 100;
                this.stats[4] += this.stats[6] * this.effects[7] / 100;
            }

            if (this.stats[3] > this.stats[5]) {
                this.stats[3] = this.stats[5];
            }

            if (this.stats[4] > this.stats[6]) {
                this.stats[4] = this.stats[6];
            }
        }

        // With no key, resetIdle returns the unit to action 0 in its current facing. States 10 and
        // 11 set locked and return here, and onCommand treats locked as speed 0.
        if (key == 0) {
            this.game.dirtyFlags |= 1;
            if (resetIdle && this.state[10] != 0) {
                this.setAction(this.state[9], this.state[11], 0);
            }

            if (this.state[10] == 10 || this.state[10] == 11) {
                this.locked = true;
                return;
            }
        } else if (this.state[10] != 8 && this.state[10] != 5) {
            value = -1;
            // Each negative code and its numeric key give the same direction value from 0 to 3.
            // Any other key leaves value at -1, which skips the movement block after the switch.
            switch(key) {
                case -5:
                case Canvas.KEY_NUM5:
                    // States 0, 1 and 11 start action 3 from step 0. In state 3, once the frame
                    // index passes the last four frames of the current animation, a pending
                    // advance steps state[12], which wraps back to 0 after 4.
                    if (this.isOutsideTown()) {
                        switch(this.state[10]) {
                            case 0:
                            case 1:
                            case 11:
                                this.state[12] = 0;
                                this.state[42] = 0;
                                this.setAction(this.state[9], this.state[11], 3);
                                break;
                            case 3:
                                if (this.state[6] > this.frames[this.state[7]].length - 4) {
                                    if (this.pendingAdvance) {
                                        ++this.state[12];
                                        this.pendingAdvance = false;
                                    }

                                    if (this.state[12] > 4) {
                                        this.state[12] = 0;
                                    }
                                }
                                break;
                            default:
                                break;
                        }

                        this.game.dirtyFlags |= 1;
                    }

                    this.util.refresh();
                    break;
                case -4:
                case Canvas.KEY_NUM6:
                    if (isMenuState(this.state[10])) {
                        value = 1;
                    }
                    break;
                case -3:
                case Canvas.KEY_NUM4:
                    if (isMenuState(this.state[10])) {
                        value = 3;
                    }
                    break;
                case -2:
                case Canvas.KEY_NUM8:
                    if (isMenuState(this.state[10])) {
                        value = 0;
                    }
                    break;
                case -1:
                case Canvas.KEY_NUM2:
                    if (isMenuState(this.state[10])) {
                        value = 2;
                    }
                    break;
                // Slots 4 and 5 hold itemRecords rows. Each use applies the potion, lowers the row
                // count and the kind-10 limit by one, and empties the slot when the count reaches
                // 0.
                case Canvas.KEY_POUND:
                    if (this.slotIndexes[4] != -1) {
                        this.usePotion(this.slotIndexes[4]);
                        this.state[48] = 5;
                        --this.itemRecords[this.slotIndexes[4]][2];
                        this.game.actorController.adjustLimit(this.slotIndexes[4], 10, -1, false);
                        if (this.itemRecords[this.slotIndexes[4]][2] <= 0) {
                            this.slotIndexes[4] = -1;
                        }
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
                    break;
                case Canvas.KEY_NUM0:
                    if (this.slotIndexes[5] != -1) {
                        this.usePotion(this.slotIndexes[5]);
                        this.state[48] = 5;
                        --this.itemRecords[this.slotIndexes[5]][2];
                        this.game.actorController.adjustLimit(this.slotIndexes[5], 10, -1, false);
                        if (this.itemRecords[this.slotIndexes[5]][2] <= 0) {
                            this.slotIndexes[5] = -1;
                        }
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
                    break;
                case Canvas.KEY_NUM1:
                    // A skill fires only when all of these hold: the slot is filled, the charge is
                    // full, there is enough MP for the cost from skillCost, and castSkill accepts
                    // it. MP, the stamp and the charge change only after a successful cast.
                    if (this.slotIndexes[0] >= 0 && this.entries[this.slotIndexes[0]][4] >= this.entries[this.slotIndexes[0]][2] && this.stats[4] >= skillCost(this.slotIndexes[0]) && this.game.actorController.useSkill(this, this.entries[this.slotIndexes[0]], this.state[9])) {
                        this.state[44] = this.slotIndexes[0];
                        this.stats[4] -= skillCost(this.slotIndexes[0]);
                        this.cooldownStamps[0][0] = ScreenUtil.now();
                        this.entries[this.slotIndexes[0]][4] = 0;
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
                    break;
                // Keys 3, 7 and 9 follow the key-1 rule for slots 1, 2 and 3. Each writes its own
                // cooldownStamps row, which the recharge loop and paint read by slot.
                case Canvas.KEY_NUM3:
                    if (this.slotIndexes[1] >= 0 && this.entries[this.slotIndexes[1]][4] >= this.entries[this.slotIndexes[1]][2] && this.stats[4] >= skillCost(this.slotIndexes[1]) && this.game.actorController.useSkill(this, this.entries[this.slotIndexes[1]], this.state[9])) {
                        this.stats[4] -= skillCost(this.slotIndexes[1]);
                        this.state[44] = this.slotIndexes[1];
                        this.cooldownStamps[1][0] = ScreenUtil.now();
                        this.entries[this.slotIndexes[1]][4] = 0;
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
                    break;
                case Canvas.KEY_NUM7:
                    if (this.slotIndexes[2] >= 0 && this.entries[this.slotIndexes[2]][4] >= this.entries[this.slotIndexes[2]][2] && this.stats[4] >= skillCost(this.slotIndexes[2]) && this.game.actorController.useSkill(this, this.entries[this.slotIndexes[2]], this.state[9])) {
                        this.stats[4] -= skillCost(this.slotIndexes[2]);
                        this.state[44] = this.slotIndexes[2];
                        this.cooldownStamps[2][0] = ScreenUtil.now();
                        this.entries[this.slotIndexes[2]][4] = 0;
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
                    break;
                case Canvas.KEY_NUM9:
                    if (this.slotIndexes[3] >= 0 && this.entries[this.slotIndexes[3]][4] >= this.entries[this.slotIndexes[3]][2] && this.stats[4] >= skillCost(this.slotIndexes[3]) && this.game.actorController.useSkill(this, this.entries[this.slotIndexes[3]], this.state[9])) {
                        this.stats[4] -= skillCost(this.slotIndexes[3]);
                        this.state[44] = this.slotIndexes[3];
                        this.cooldownStamps[3][0] = ScreenUtil.now();
                        this.entries[this.slotIndexes[3]][4] = 0;
                    }

                    this.game.dirtyFlags |= 1;
                    this.util.refresh();
            }

            // A direction key clears locked. In states 10 and 11 it sets speed state[22] (2 in
            // state 10, otherwise state[32]) and turns. In other states, a new direction only
            // turns, and pressing the current direction starts action 1 at frame 1 unless it is
            // already running.
            if (value >= 0) {
                this.locked = false;
                if (this.state[10] == 10 || this.state[10] == 11) {
                    if (this.state[10] == 10) {
                        this.state[22] = 2;
                    } else {
                        this.state[22] = this.state[32];
                    }

                    this.setAction(value, value, this.state[10]);
                    this.game.dirtyFlags |= 1;
                    return;
                }

                if (this.state[9] != value) {
                    this.setAction(value, value, this.state[10]);
                    return;
                }

                if (this.state[10] != 1) {
                    this.setAction(value, value, 1);
                    this.state[6] = 1;
                    this.game.dirtyFlags |= 1;
                }
            }
        }

    }

    /**
     * These are the five action states that accept direction input in onTurnStart.
     */
    private static boolean isMenuState(byte state) {
        return (state == 0 || state == 1 || state == 10 || state == 11 || state == 2);
    }

    /**
     * The next position comes from game.nextPosition using speed state[22], or 0 while locked. A
     * unit found there by probe mode 3 blocks the step. For action 13 in context 1, a second probe
     * with mode 2 either turns the step into action 14 or clears the blocker so the unit moves. If
     * the probe returns this unit, action 13 also becomes action 14 and the unit does not move.
     */
    final void onCommand(int contextId, byte actionId) {
        Unit target = null;
        byte speed = this.state[22];
        if (this.locked) {
            speed = 0;
        }


        short[] next = this.game.nextPosition(this.stats[0], this.stats[1], speed, this.state[9]);
        short x = next[0];
        short y = next[1];
        if ((target = this.game.findUnit(x, y, this.info >> 16 & 255, this.info >>> 24, this, true, null, 3)) != null && target != this) {
            if (contextId == 1 && target.frames != null && actionId == 13) {
                target = this.game.findUnit(x, y, this.info >> 16 & 255, this.info >>> 24, this, true, null, 2);
                if (target != null) {
                    this.game.targetMarker.visible = false;
                    this.state[42] = 0;
                    this.setAction(this.state[9], this.state[11], 14);
                } else {
                    target = null;
                }
            }
        } else if (target != null && actionId == 13) {
            this.game.targetMarker.visible = false;
            this.state[42] = 0;
            this.setAction(this.state[9], this.state[11], 14);
        }

        // The hit is applied only on frames where bit 1 of loadSprite's result is set. The box is
        // attackRange offset by the position, so {-10,-5,10,5} at (100,50) gives (90,45)-(110,55).
        if ((actionId == 13 || actionId == 10) && (this.loadSprite(this.state[7], this.state[6], 1) >> 1 & 1) == 1) {
            short[] hitBox = new short[4];
            hitBox[0] = (short)(this.attackRange[0] + this.stats[0]);
            hitBox[1] = (short)(this.attackRange[1] + this.stats[1]);
            hitBox[2] = (short)(this.attackRange[2] + this.stats[0]);
            hitBox[3] = (short)(this.attackRange[3] + this.stats[1]);
            this.attackTargets(hitBox, actionId);
        }

        // Position and tile coordinates change only when nothing blocked the step, and bit 2 of
        // dirtyFlags marks the move.
        if (target == null) {
            this.stats[0] = x;
            this.stats[1] = y;
            short[] tile = this.game.tileAt(this.stats[0], this.stats[1], null, true);
            this.state[0] = (byte)tile[0];
            this.state[1] = (byte)tile[1];
            this.game.dirtyFlags |= 2;
        }

    }

    /**
     * Draws nothing until frames is set. The HUD is drawn in this order: status frame, effect bar,
     * centre ring, slot icons, experience bar, then notices.
     */
    final void paint(Graphics g) {
        if (this.frames == null) {
            return;
        }

        //英雄状态网格
        int width = 60;
        int height = 11;
        this.util.drawSprite(g, this.util.iconSprite, 5, 3, 10, 0, null);
        // Each bar covers only the missing part, to the right of the filled width. For example, HP
        // 60 of 200 gives 49*60/200 = 14, so the grey block starts at x 47 and is 35 pixels wide.
        int hpWidth = 49 * this.stats[3] / this.stats[5];
        g.setColor(4342338);
        g.fillRect(hpWidth + 33, 17, 49 - hpWidth, 3);
        int mpWidth = 49 * this.stats[4] / this.stats[6];
        g.setColor(4342338);
        g.fillRect(mpWidth + 39, 23, 49 - mpWidth, 3);

        //效果提示对话框
        if (this.effectTimer > 0) {
            // Type 3 uses a 96-pixel bar with sprites 13 and 14 instead of 60 with 11 and 12. The
            // filled part is drawn clipped from x to x+fill, and the rest is clipped from there to
            // the right end. For example, width 60 with 30 of 120 fills 15 pixels.
            if (this.barValues[4] == 3) {
                width = 96;
                height = 13;
            }
            int fillWidth = width * this.barValues[1] / this.barValues[0];
            int x = ScreenUtil.screenWidth / 2 - width / 2;
            int y = ScreenUtil.screenHeight - 50;
            short[] clip = new short[]{(short)x, (short)y, (short)(x + fillWidth), (short)(y + 13)};
            this.game.screenUtil.drawSprite(g, this.game.screenUtil.iconSprite, x, y, height, -1, clip);
            clip[0] = clip[2];
            clip[2] = (short)(ScreenUtil.screenWidth / 2 + width / 2);
            this.game.screenUtil.drawSprite(g, this.game.screenUtil.iconSprite, x, y, height + 1, -1, clip);
            g.setColor(16771328);
            g.drawLine(x, y - 1, x + width, y - 1);
            g.drawLine(x, y + 13, x + width, y + 13);
            this.game.screenUtil.drawNumberText(g, x + 25, y + 2, String.valueOf(this.barValues[2]), false, 4, 7);
        }

        //队伍正中光圈
        this.util.drawSprite(g, this.util.iconSprite, ScreenUtil.screenWidth / 2, ScreenUtil.screenHeight / 2, 0, 0, null);

        //技能及物品图标
        int i;
        for(i = 0; i < 4; ++i) {
            if (this.slotIndexes[i] >= 0) { //0-3技能
                this.game.screenUtil.drawSprite(g, this.game.screenUtil.iconSprite, 65 + i * 21, ScreenUtil.screenHeight - 11, 2, this.slotIndexes[i], null);
                if (this.entries[this.slotIndexes[i]][4] < this.entries[this.slotIndexes[i]][2]) {
                    // Converts the elapsed recharge time to degrees. For example, a 4-second
                    // cooldown after 1000 ms gives 90, so the dark arc covers the remaining 270
                    // degrees starting at 95.
                    int elapsed = (int)(ScreenUtil.now() - this.cooldownStamps[i][0]) * 360 / (this.entries[this.slotIndexes[i]][2] * 1000);
                    g.setClip(54 + i * 21 + 1, ScreenUtil.screenHeight - 20, 18, 18);
                    g.setColor(1973790);
                    g.fillArc(50 + i * 21, ScreenUtil.screenHeight - 25, 28, 28, 95, 360 - elapsed);
                }
            }
        }

        // Potion icons use frame (row<<1)+1, so row 2 shows frame 5.
        for(i = 0; i < 2; ++i) {
            if (this.slotIndexes[i + 4] >= 0) {//4,5药品
                this.util.drawSprite(g, this.util.iconSprite, 144 + i * 21, ScreenUtil.screenHeight - 21, 8, (this.slotIndexes[i + 4] << 1) + 1, null);
            }
        }

        //经验条
        int expWidth = 139 * this.progress[0] / this.progress[1];
        g.setColor(4342338);
        g.setClip(expWidth + 50, ScreenUtil.screenHeight - 28, 139 - expWidth, 2);
        g.fillRect(expWidth + 50, ScreenUtil.screenHeight - 28, 139 - expWidth, 2);

        //消息面板
        g.setClip(0, ScreenUtil.screenHeight - 30 - 30, ScreenUtil.screenWidth, 30);

        for(i = 0; i < this.messages.size() / 2; ++i) {
            int[] entry;
            if ((entry = (int[])this.messages.elementAt((i << 1) + 1))[0] > ScreenUtil.screenHeight - 30) {
                continue;
            }

            ScreenUtil.setTextStyle(g, 0, entry[1]);
            String[] line = new String[]{(String)this.messages.elementAt(i << 1)};
            g.drawString(line[0], 3, entry[0], 0);
        }

        g.setClip(0, 0, ScreenUtil.screenWidth, ScreenUtil.screenHeight);
    }

    /**
     * Map ids 1, 9 and 28 count as inside, matching the first column of towns (0x01, 0x09, 0x1C).
     */
    final boolean isOutsideTown() {
        int map;
        return (map = this.game.setState(2, 0, false)) != 1 && map != 9 && map != 28;
    }

    /**
     * Candidates are rows 0 to size/2-2 of materialData whose column-4 mask has bit typeMask set.
     * For example, with typeMask 2, a mask of 6 (binary 110) qualifies. One candidate is picked at
     * random, and one unit of it is given when game.random(10) is below chance.
     */
    final void gatherMaterial() {
        Vector candidates = new Vector();

        int index;
        int value;
        for(index = 0; index <= this.util.materialData.size() / 2 - 2; ++index) {
            if (((value = ScreenUtil.readTable(this.util.materialData, index, 4, 0, null, false)) >> this.typeMask & 1) == 1) {
                candidates.addElement(index + "");
            }
        }

        if (candidates.size() > 0) {
            index = (byte)this.game.random(candidates.size());
            if (this.game.random(10) < this.chance) {
                value = Integer.parseInt(candidates.elementAt(index).toString());
                this.addItem((byte)value, 5, 1);
            }
        }

    }

    /**
     * Quest rows 11-15 use [0] as status, [2] as target id, [3] as goal and [4] as count. The
     * first row in status 1 matching the id is credited and marked status 2 when it reaches its
     * goal. noticeState becomes 9 only if it was 0, and the search stops after that row either
     * way.
     */
    private void creditQuest(int id, int amount) {
        for(int i = 0; i < 5; ++i) {
            if (this.game.quests[i + 11][0] == 1 && id == this.game.quests[i + 11][2]) {
                this.game.quests[i + 11][4] += amount;
                if (this.game.quests[i + 11][4] >= this.game.quests[i + 11][3]) {
                    this.game.quests[i + 11][0] = 2;
                    if (this.game.noticeState == 0) {
                        this.game.noticeState = 9;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Reads column 3 of the skill's row in skillTable, narrowed to a byte. Keys 1, 3, 7 and 9
     * check this cost against MP and then subtract it.
     */
    private byte skillCost(int skill) {
        return (byte)ScreenUtil.readTable(this.game.screenUtil.skillTable, skill, 3, 0, null, false);
    }

    /**
     * Only slots still recharging are touched. true saves the elapsed time, and false moves the
     * stamp so the same elapsed time is read again. For example, a stamp at 10000 saved at 12000
     * keeps 2000, and restoring at 50000 sets the stamp to 48000.
     */
    final void updateCooldowns(boolean record) {
        for(int i = 0; i < 4; ++i) {
            if (this.slotIndexes[i] >= 0 && this.entries[this.slotIndexes[i]][4] < this.entries[this.slotIndexes[i]][2]) {
                if (record) {
                    this.cooldownStamps[i][1] = ScreenUtil.now() - this.cooldownStamps[i][0];
                } else {
                    this.cooldownStamps[i][0] = ScreenUtil.now() - this.cooldownStamps[i][1];
                }
            }
        }
    }
}

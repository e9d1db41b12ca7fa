/*
 * The player's own unit. It holds the hero's gold, experience, inventory, skill slots and timed
 * effects, and turns key presses into movement, skill casts and script triggers. giveReward is the
 * one path by which gold, stones, consumables, materials and equipment are added or removed;
 * useItem, grantStone, reset and applyStartBuild all go through it. giveReward checks room with
 * world.spawner.canAdd and reports through addMessage, and drawHud later shows that queue along
 * with the health, mana, experience and cooldown displays. onTurn handles one key per turn and
 * sets the action and facing that canAct uses to take a step. addExperience levels the unit up
 * through loadStats, and finish either revives the unit or ends the game.
 */
package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.PurchaseDialog;

/**
 * Extends Unit, which supplies state, attributes, hitPoints, statusTimers, skillTable and
 * setAction. Here state[9] is the facing direction compared with key directions, state[10] is the
 * current action code, attributes[4] and attributes[6] are current and maximum mana, and
 * hitPoints[0] and hitPoints[1] are current and maximum health.
 */
public final class PlayerState extends Unit {

   /**
    * The host's canvas, taken from host.canvas. Besides drawing, it carries the revive counter and
    * the stateB flags that the purchase and flight checks read.
    */
   private GameCanvas player;
   /**
    * Holds a DiscountDialog only long enough to call save() after a revive or a purchase, then is
    * set back to null.
    */
   private DiscountDialog task;
   /**
    * Per-slot cooldown in ticks, set to duration * 1000 / 50 when that slot's skill is cast
    * (duration 3 gives 60). onTurn makes the skill ready again once the value reads 0, and drawHud
    * turns the remaining ticks into an arc.
    */
   protected int[] cooldowns = new int[6];
   /**
    * Six skill ids, or -1 for an empty slot. Keys 1, 3, 7 and 9 cast slots 0 to 3 and the star key
    * casts slot 4.
    */
   protected byte[] skillSlots;
   /**
    * In action 3, onTurn moves the combo step state[12] forward only while this is set, then
    * clears it.
    */
   protected boolean stepped;
   protected boolean busy;
   /**
    * Equipment entries as short[11]: id, kind 0, count 1, field 1 of equipData, six zeros, then
    * field 14 of equipData. Each positive giveReward call appends exactly one entry.
    */
   protected Vector items = new Vector();
   protected short[][] itemGrid = new short[8][11];
   /**
    * Rows for consumables (row = id, category 1) and stones (row = id + stoneOffset, category 2).
    * The columns are id, category, count capped at 99, then two data fields. drawHud sums rows 0–3
    * and rows 4–7 for its two counters.
    */
   protected short[][] stock;
   /**
    * giveReward kind 7 stores materials here with category 3, using the same five-column layout as
    * stock.
    */
   protected short[][] equipment;
   protected short[][] consumables;
   protected short attackBonus;
   protected short[][] skills;
   protected short defenseBonus;
   protected short[][] relics;
   protected short magicBonus;
   /**
    * Added to a stone id to find that stone's row in stock, both in giveReward and in
    * meetsRequirement.
    */
   protected short stoneOffset;
   protected short luck;
   protected short gemBase = 8;
   protected short enchantBase = 44;
   protected short moneyLimit;
   protected short selectedSlot = 0;
   protected short[][] shopStock;
   /**
    * Index 0 is the experience gathered toward the next level and index 1 is the amount needed;
    * the constructor and reset start both at 0 of 100.
    */
   protected int[] experience;
   /**
    * A flat queue of pairs: a String, then an int[2] holding a y position and a colour, as
    * addMessage builds them.
    */
   protected Vector messages;
   /**
    * giveReward caps gold at 999999 after each change.
    */
   protected int gold;
   protected short turnCount;
   protected int[] bossBar;
   protected String notice;
   protected String title;
   /**
    * Counts down once per onTurn call; drawHud shows notice only while the value is positive.
    */
   protected byte notifyTimer;
   protected short ticksLimit;
   protected byte spawnRate;
   protected byte activeSlot;
   protected byte extraState;
   /**
    * Row of heroTable picked by selectHero; reset and applyStartBuild set it back to 0.
    */
   protected byte selectedHero;
   protected short statPoints;
   protected short[] statPointsSpent;
   protected short petStatPoints;
   protected short[] petStatPointsSpent;
   protected boolean locked;
   protected boolean hidden;
   /**
    * drawHud shows this count with a "@" mark once it is above 0, moving the number 25 pixels
    * further left for each extra digit.
    */
   protected short comboHits;
   protected byte comboTimer;
   /**
    * Starts at 10. While it still equals 10, key 0 only shows a dialog and flight stays locked.
    */
   protected short skillLevel;
   protected boolean lifeActive;
   protected short lifeTimer;
   protected boolean effectTwoActive;
   protected short effectTwoTimer;
   protected boolean effectThreeActive;
   protected short effectThreeTimer;
   protected boolean effectFourActive;
   protected short effectFourTimer;
   protected boolean effectFiveActive;
   protected short effectFiveTimer;
   protected boolean effectSixActive;
   protected short effectSixTimer;
   protected boolean effectSevenActive;
   protected short effectSevenTimer;
   protected boolean effectEightActive;
   protected short effectEightTimer;
   /**
    * Number of copies grantStone hands out per call, read through world.player.
    */
   protected byte stoneCount;
   /**
    * Stone band for grantStone: the tens digit picks the band and a ones digit other than 0 picks
    * one exact level.
    */
   protected short stoneLevel;
   protected byte mode;
   protected boolean modeLocked;
   /**
    * Each row begins with the hero id that selectHero matches; selectHero sets column 3 to 1 on
    * the row it picks.
    */
   protected byte[][] heroTable;
   Unit gatherSource;
   protected byte iconIndex;
   protected boolean introShown;
   protected boolean helpShown;
   // Free skill points; each level-up adds 5, and scripts can add more.
   protected short skillPoints;
   // While set (and the player is not locked), the companion is updated and drawn.
   protected boolean companionVisible;
   protected short npcTypeCount;
   // When set, enterStage clears it and calls reset before loading the stage.
   protected boolean pendingReset;
   protected int stageCounter;
   protected boolean eventFlag;
   protected int actionTimer;
   protected int moveTimer;
   protected int resetCount;
   // Items whose owner has this state[13] value take the player's side, as for side 1.
   protected byte teamId;
   // Feature and tutorial flags that scripts set.
   protected boolean flagZ;
   protected boolean flagAb;
   protected boolean flagR;
   protected boolean flagT;
   protected boolean flagV;
   protected boolean flagX;
   protected boolean flagAp;
   protected boolean flagAd;
   protected boolean petUnlocked;
   protected boolean flagAk;
   protected boolean flagG;


   /**
    * Sets every counter and effect flag to its starting value and takes the host canvas before
    * calling allocate(true) from Unit. Unit's constructor runs first, so any field that Unit reads
    * during it still holds its default value.
    */
   public PlayerState(GameHost host) {
      super(host);
      // Experience starts at 0 of a 100-point threshold, matching what reset restores.
      int[] progress = new int[2];
      progress[1] = 100;
      this.experience = progress;
      this.messages = new Vector();
      this.gold = 0;
      this.turnCount = 0;
      this.bossBar = new int[5];
      this.notifyTimer = 0;
      this.ticksLimit = 600;
      this.spawnRate = 50;
      this.activeSlot = -1;
      this.extraState = 0;
      this.selectedHero = 0;
      this.statPoints = 0;
      this.statPointsSpent = new short[4];
      this.petStatPoints = 0;
      this.petStatPointsSpent = new short[4];
      this.locked = false;
      this.hidden = false;
      this.comboHits = 0;
      this.comboTimer = 0;
      this.skillLevel = 10;
      this.lifeActive = false;
      this.lifeTimer = 0;
      this.effectTwoActive = false;
      this.effectTwoTimer = 0;
      this.effectThreeActive = false;
      this.effectThreeTimer = 0;
      this.effectFourActive = false;
      this.effectFourTimer = 0;
      this.effectFiveActive = false;
      this.effectFiveTimer = 0;
      this.effectSixActive = false;
      this.effectSixTimer = 0;
      this.effectSevenActive = false;
      this.effectSevenTimer = 0;
      this.effectEightActive = false;
      this.effectEightTimer = 0;
      this.mode = 0;
      this.modeLocked = false;
      // Two hero rows; selectHero matches their first bytes, 1 and 12.
      this.heroTable = new byte[][]{new byte[]{1, 5, 28, 2}, {12, 18, 13, 0}};
      this.iconIndex = 47;
      this.introShown = false;
      this.helpShown = false;
      this.player = host.canvas;
      this.moneyLimit = 32000;
      this.allocate(true);
   }

   /**
    * Adds experience and applies every level-up it earns. When raw is false the amount is
    * multiplied by stateB[1] + 1, so 50 with stateB[1] = 1 adds 100. The loop can cross several
    * levels in one call. At level L the next threshold becomes the old one plus L * L + 100. For
    * example, at level 1 with 0 of 100, gaining 250 leaves 150 of 201 at level 2.
    */
   final void addExperience(int amount, boolean raw) {
      if(!raw) {
         this.experience[0] += amount * (this.player.stateB[1] + 1);
      } else {
         this.experience[0] += amount;
      }

      while(this.experience[0] >= this.experience[1]) {
         if(this.attributes[25] < 255) {
            this.experience[0] -= this.experience[1];
            this.experience[1] = this.experience[1] + this.attributes[25] * this.attributes[25] + 100;
            // Each level raises the level by one through loadStats, which updates attributes[25]
            // before the message below reads it.
            this.loadStats(this.attributes[25] + 1, 1, true);
            this.state[47] = (byte)this.world.canvas.frameTable[this.world.spriteGroups[0][1]][1].length;
            // Each level-up also grants one pet stat point, counted on world.player.
            this.world.player.petStatPoints++;
            // Announces the level just reached, placed between texts 99 and 100.
            this.addMessage((new StringBuffer(String.valueOf(this.world.texts[99]))).append(this.attributes[25]).append(this.world.texts[100]).toString());
            continue;
         }

         // Once the level reaches 255, the experience still pending is thrown away. Because the
         // threshold is positive, the loop then ends.
         this.experience[0] = 0;
      }

   }

   /**
    * Returns the hero to a level-1 start. It zeroes every skill rank in world.player.skillTable,
    * clears all status timers, reloads level-1 stats, puts skill 0 in slot 0 and empties the rest,
    * and restores experience to 0 of 100. It also sets the four alternate appearances back to 0
    * and silently hands out starting consumables. Items, gold and stock counts are not cleared
    * here.
    */
   final void reset() {
      int index;
      for(index = 0; index < this.world.player.skillTable.length; ++index) {
         this.world.player.skillTable[index][1] = 0;
      }

      for(index = 0; index < this.statusTimers.length; ++index) {
         this.statusTimers[index] = 0;
      }

      this.attributes[12] = 0;
      this.attributes[23] = 0;
      // A fresh slot array must exist before the slot assignments below write into it.
      this.skillSlots = new byte[6];
      this.bossBar = new int[5];
      this.state[13] = 1;
      this.loadStats(1, 0, false);
      this.selectedSlot = 0;
      this.skillSlots[0] = 0;
      this.skillSlots[1] = -1;
      this.skillSlots[2] = -1;
      this.skillSlots[3] = -1;
      this.skillSlots[4] = -1;
      this.skillSlots[5] = -1;
      this.selectedHero = 0;
      this.experience[0] = 0;
      this.experience[1] = 100;
      this.player.setAlternate(0, 0);
      this.player.setAlternate(1, 0);
      this.player.setAlternate(2, 0);
      this.player.setAlternate(3, 0);
      // Starting consumables: 10 each of ids 0 and 4. If a count is already above 89, the cap
      // branch sets it to 99 instead. If canAdd refuses, the false result is ignored.
      this.giveReward(0, 6, 10, false);
      this.giveReward(4, 6, 10, false);
      this.skillOneActive = false;
      this.skillTwoActive = false;
      this.skillThreeActive = false;
      this.skillFourActive = false;
   }

   /**
    * Sets up a fixed build instead of level 1. It loads stats for level 40, fills slots 0–3 with
    * skills 4 to 7, raises the experience threshold to 10000000 and selects alternate appearance 1
    * on all four channels. Unlike reset, it leaves skill ranks and status timers unchanged and
    * gives only consumable 0.
    */
   final void applyStartBuild() {
      this.skillSlots = new byte[6];
      this.bossBar = new int[5];
      this.state[13] = 1;
      this.loadStats(40, 2, false);
      this.attributes[12] = 0;
      this.selectedSlot = 0;
      this.skillSlots[0] = 4;
      this.skillSlots[1] = 5;
      this.skillSlots[2] = 6;
      this.skillSlots[3] = 7;
      this.skillSlots[4] = -1;
      this.skillSlots[5] = -1;
      this.selectedHero = 0;
      this.experience[0] = 0;
      this.experience[1] = 10000000;
      this.player.setAlternate(0, 1);
      this.player.setAlternate(1, 1);
      this.player.setAlternate(2, 1);
      this.player.setAlternate(3, 1);
      this.giveReward(0, 6, 10, false);
   }

   /**
    * Linear search over heroTable by first byte. An id with no match leaves selectedHero and every
    * row unchanged. Only the first match is marked, because of the break.
    */
   final void selectHero(int heroId) {
      for(int index = 0; index < this.heroTable.length; ++index) {
         if(heroId == this.heroTable[index][0]) {
            this.heroTable[index][3] = 1;
            this.selectedHero = (byte)index;
            break;
         }
      }

   }

   /**
    * Runs the revive-or-lose choice. The game ends at once only when stateB[6] is nonzero, no
    * revives are left and the purchase fails. Otherwise the unit is first restored to idle with
    * full health and mana. The dialogs that follow then report a free revive, spend one stored
    * revive after a confirmation, or, after a purchase, set the stored count to 2 and save.
    */
   final void finish() {
      this.world.reviving = true;
      this.player.cancelled = false;
      // Because && short-circuits, PurchaseDialog.purchase is reached only when stateB[6] is
      // nonzero and revives is 0 or less.
      if(this.player.stateB[6] != 0 && this.player.revives <= 0 && !PurchaseDialog.purchase(MainMIDlet.instance, this.player, "Hồi sinh nhanh,bạn còn 3 lần hồi sinh nữa.", "147", "10", "01", "01", 20)) {
         Dialog.of(this.world).show("Trò chơi thất bại", null, 2);
         this.world.gameOver = true;
      } else {
         PurchaseDialog.record("01", 0);
         this.player.cancelled = false;
         // Action 0 makes the unit stand idle again, facing state[9].
         this.setAction(this.state[9], this.state[11], 0);
         this.world.reviving = false;
         this.world.player.cooldown = 200;
         if(this.player.stateB[6] == 0) {
            Dialog.of(this.world).show("Miễn phí tại chỗ sống lại.", null, 2);
         } else if(this.player.revives > 0) {
            // If the player declines here, the game is set to over even though the restore steps
            // below still run.
            if(Dialog.of(this.world).confirm((new StringBuffer("Bạn còn ")).append(this.player.revives).append(" lần sống lại, xác nhận sử dụng ?").toString(), 0)) {
               --this.player.revives;
               this.task = new DiscountDialog(this.world);
               this.task.save();
               this.task = null;
            } else {
               Dialog.of(this.world).show("Trò chơi thất bại", null, 2);
               this.world.gameOver = true;
            }
         } else {
            // This branch is reached only after a successful purchase, because the first test
            // fails in that case. The counter is then set to 2 and saved.
            this.player.revives = 2;
            this.task = new DiscountDialog(this.world);
            this.task.save();
            this.task = null;
         }

         // Clears the pending popups from before the death.
         this.popups.removeAllElements();

         // Clears status timers 8 through 14 and keeps timers 0–7.
         for(int index = 0; index < 7; ++index) {
            this.statusTimers[index + 8] = 0;
         }

         // state[75] and state[22] are copied back from state[31] and state[32], then health and
         // mana are filled to their maximums.
         this.state[43] = 0;
         this.state[75] = this.state[31];
         this.state[22] = this.state[32];
         this.hitPoints[0] = this.hitPoints[1];
         this.attributes[4] = this.attributes[6];
      }

   }

   /**
    * Adds or removes count of a thing; kind 4 is gold (id is the signed amount), 5 a stone offset
    * by the hero's stoneOffset, 6 a consumable, 7 a material, and anything else an equipment item.
    * It returns false only when spawner.canAdd refuses.
    */
   final boolean giveReward(int id, int kind, int count, boolean announce) {
      // A one-element array that readPackedValue fills with the display name. splitString on '/'
      // then keeps only the text before the first '/'.
      String[] names = new String[]{""};
      // For gold, id is the signed amount and count is not used. A negative id is reported as a
      // loss.
      if(kind == 4) {
         this.gold += id;
         if(this.gold > 999999) {
            this.gold = 999999;
         }

         if(id < 0) {
            if(announce) {
               this.addMessage((new StringBuffer("Mất ")).append(this.world.texts[41]).append(-id).toString());
            }
         } else if(announce) {
            this.addMessage((new StringBuffer(" Nhận Được ")).append(this.world.texts[41]).append(id).toString());
         }

         // Achievements 2 and 3 are rechecked after every gold change, including losses.
         this.world.checkAchievement(2, true);
         this.world.checkAchievement(3, true);
      } else if(kind == 5) {
         // A stone that would pass 99 is clamped to 99, texts[40] is announced and the call
         // returns true without asking canAdd. For example, 95 held plus 10 gives 99.
         if(this.stock[id + this.world.player.stoneOffset][2] + count > 99) {
            this.stock[id + this.world.player.stoneOffset][2] = 99;
            if(announce) {
               this.addMessage(this.world.texts[40]);
            }
         } else {
            // canAdd receives the stock row, field 2 of the stone data and the count. If it
            // refuses, the stock is not touched and the call returns false.
            if(!this.world.spawner.canAdd(id + this.world.player.stoneOffset, GameCanvas.readPackedValue(this.player.stoneData, id, 2, 0, null, false), count, false)) {
               if(announce) {
                  this.addMessage(this.world.texts[39]);
               }

               return false;
            }

            // The whole row is rewritten on every change, so a stone gained for the first time
            // gets its id, category 2 and data fields here.
            this.stock[id + this.world.player.stoneOffset][0] = (short)(id + this.world.player.stoneOffset);
            this.stock[id + this.world.player.stoneOffset][1] = 2;
            this.stock[id + this.world.player.stoneOffset][2] += count;
            this.stock[id + this.world.player.stoneOffset][3] = (short)GameCanvas.readPackedValue(this.player.stoneData, id, 2, 0, null, false);
            this.stock[id + this.world.player.stoneOffset][4] = (short)GameCanvas.readPackedValue(this.player.stoneData, id, 6, 0, null, false);
            GameCanvas.readPackedValue(this.world.canvas.stoneData, id, 0, 0, names, false);
            names[0] = GameCanvas.splitString(names[0], '/')[0];
            if(count < 0) {
               if(announce) {
                  this.addMessage((new StringBuffer("Mất ")).append(names[0]).append(" X").append(-count).toString());
               }
            } else if(announce) {
               this.addMessage((new StringBuffer(" Nhận Được ")).append(names[0]).append(" X").append(count).toString());
            }
         }
      } else if(kind == 6) {
         // Consumables use the same cap and canAdd check as stones, but the row is the id itself,
         // the category is 1 and the data fields are 1 and 14 of consumableData.
         if(this.stock[id][2] + count > 99) {
            this.stock[id][2] = 99;
            if(announce) {
               this.addMessage(this.world.texts[40]);
            }
         } else {
            if(!this.world.spawner.canAdd(id, GameCanvas.readPackedValue(this.player.consumableData, id, 1, 0, null, false), count, false)) {
               if(announce) {
                  this.addMessage(this.world.texts[39]);
               }

               return false;
            }

            this.stock[id][0] = (short)id;
            this.stock[id][1] = 1;
            this.stock[id][2] += count;
            this.stock[id][3] = (short)GameCanvas.readPackedValue(this.player.consumableData, id, 1, 0, null, false);
            this.stock[id][4] = (short)GameCanvas.readPackedValue(this.player.consumableData, id, 14, 0, null, false);
            GameCanvas.readPackedValue(this.world.canvas.consumableData, id, 0, 0, names, false);
            names[0] = GameCanvas.splitString(names[0], '/')[0];
            if(count < 0) {
               if(announce) {
                  this.addMessage((new StringBuffer("Mất ")).append(names[0]).append(" X").append(-count).toString());
               }
            } else if(announce) {
               this.addMessage((new StringBuffer(" Nhận Được ")).append(names[0]).append(" X").append(count).toString());
            }
         }
      } else if(kind == 7) {
         // Materials skip canAdd entirely; only the 99 cap can stop them.
         if(this.equipment[id][2] + count > 99) {
            this.equipment[id][2] = 99;
            if(announce) {
               this.addMessage(this.world.texts[40]);
            }
         } else {
            this.equipment[id][0] = (short)id;
            this.equipment[id][1] = 3;
            this.equipment[id][2] += count;
            this.equipment[id][3] = (short)GameCanvas.readPackedValue(this.player.materialData, id, 1, 0, null, false);
            this.equipment[id][4] = (short)GameCanvas.readPackedValue(this.player.materialData, id, 10, 0, null, false);
            GameCanvas.readPackedValue(this.world.canvas.materialData, id, 0, 0, names, false);
            names[0] = GameCanvas.splitString(names[0], '/')[0];
            if(count < 0) {
               if(announce) {
                  this.addMessage((new StringBuffer("Mất ")).append(names[0]).append(" X").append(-count).toString());
               }
            } else if(announce) {
               this.addMessage((new StringBuffer(" Nhận Được ")).append(names[0]).append(" X").append(count).toString());
            }
         }
      } else {
         // Equipment asks canAdd with a size of 1 for every item, and this is checked before
         // removals as well as additions.
         if(!this.world.spawner.canAdd(id, 1, count, false)) {
            if(announce) {
               this.addMessage(this.world.texts[39]);
            }

            return false;
         }

         GameCanvas.readPackedValue(this.world.canvas.equipData, id, 0, 0, names, false);
         names[0] = GameCanvas.splitString(names[0], '/')[0];
         // A negative count removes only the first entry whose id matches and whose entry[1]
         // equals kind, however large the count is. Entries added below store 0 in entry[1], so
         // only a kind of 0 matches them.
         if(count < 0) {
            for(int index = 0; index < this.items.size(); ++index) {
               short[] entry = (short[])this.items.elementAt(index);
               if(id == entry[0] && kind == entry[1]) {
                  this.items.removeElementAt(index);
                  break;
               }
            }

            if(announce) {
               this.addMessage((new StringBuffer("Mất ")).append(names[0]).append(" X").append(-count).toString());
            }

            return true;
         }

         // A positive call adds a single entry whatever count is; count appears only in the
         // announcement.
         short[] entry;
         (entry = new short[11])[0] = (short)id;
         entry[1] = 0;
         entry[2] = 1;
         entry[3] = (short)GameCanvas.readPackedValue(this.player.equipData, id, 1, 0, null, false);
         entry[4] = 0;
         entry[5] = 0;
         entry[6] = 0;
         entry[7] = 0;
         entry[8] = 0;
         entry[9] = 0;
         entry[10] = (short)GameCanvas.readPackedValue(this.player.equipData, id, 14, 0, null, false);
         this.items.addElement(entry);
         if(announce) {
            this.addMessage((new StringBuffer(" Nhận Được ")).append(names[0]).append(" X").append(count).toString());
         }

         // Items 40 and 41 trigger achievements 23 and 31.
         if(id == 40) {
            this.world.checkAchievement(23, true);
         }

         if(id == 41) {
            this.world.checkAchievement(31, true);
         }

         // Items 13, 175–178, 208, 223 and 227 each set one flag in world.collected, slots 0
         // through 7 in that order.
         if(id == 13) {
            this.world.collected[0] = 1;
         }

         if(id == 175) {
            this.world.collected[1] = 1;
         }

         if(id == 176) {
            this.world.collected[2] = 1;
         }

         if(id == 177) {
            this.world.collected[3] = 1;
         }

         if(id == 178) {
            this.world.collected[4] = 1;
         }

         if(id == 208) {
            this.world.collected[5] = 1;
         }

         if(id == 223) {
            this.world.collected[6] = 1;
         }

         if(id == 227) {
            this.world.collected[7] = 1;
         }

         // Achievement 32 is rechecked after every equipment gain, but not after a removal, which
         // returned earlier.
         this.world.checkAchievement(32, true);
      }

      return true;
   }

   // Messages are stored as pairs: the text, then {y position, colour}.
   private void addMessage(String text) {
      // Any new message makes the HUD visible again.
      this.world.hudHidden = false;
      // The text of the newest pair sits at size - 2. While that text equals texts[39], the
      // refusal message, any new message is dropped.
      if(this.messages.size() > 1 && this.world.texts[39].equals(this.messages.elementAt(this.messages.size() - 2).toString())) {
         return;
      }

      int[] yColour;
      (yColour = new int[2])[0] = GameCanvas.screenH - 30 + this.messages.size() / 2 * this.player.lineHeight;
      yColour[1] = 16777215;
      this.messages.addElement(text);
      this.messages.addElement(yColour);
   }

   /**
    * Applies a consumable by the type in field 1 of consumableData. Type 9 restores health and
    * type 10 restores mana, each by field 3 times 10 and capped at the maximum, so a field of 5
    * restores 50. Type 14 opens a bag. Achievements 28 and 29 are rechecked for every type, even
    * when nothing was applied. The stock count is not lowered here.
    */
   final void useItem(int id) {
      int type = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, 1, 0, null, false);
      if(type == 9) {
         int restored = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, 3, 0, null, false) * 10;
         this.hitPoints[0] += restored;
         if(this.hitPoints[0] > this.hitPoints[1]) {
            this.hitPoints[0] = this.hitPoints[1];
         }

         this.world.hpPotionsUsed++;
      } else if(type == 10) {
         int restored = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, 3, 0, null, false) * 10;
         this.attributes[4] += restored;
         if(this.attributes[4] > this.attributes[6]) {
            this.attributes[4] = this.attributes[6];
         }

         this.world.mpPotionsUsed++;
      } else if(type == 14) {
         Vector rewards = new Vector();
         String[] names = new String[]{""};

         // A bag holds up to three rewards, each as kind, id and chance.
         for(int slot = 0; slot < 3; ++slot) {
            // For a bag slot s, the fields read are s * 3 + 2 for the kind, s * 3 + 3 for the id
            // and s * 3 + 4 for the chance, so slot 1 uses fields 5, 6 and 7.
            int rewardKind = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, slot * 3 + 2, 0, null, false);
            int chance = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, slot * 3 + 4, 0, null, false);
            // A roll is drawn for every slot, even an empty one, and a reward is given only when
            // the roll is below the chance.
            int roll = this.world.random(100);
            if(rewardKind != 0 && roll < chance) {
               int rewardId = GameCanvas.readPackedValue(this.world.canvas.consumableData, id, slot * 3 + 3, 0, null, false);
               // One amount is drawn per slot and applied to the stone, consumable and material
               // rewards alike; equipment always gives 1.
               int amount = this.world.random(3) + 1;
               switch(rewardKind) {
               case 1:
                  this.giveReward(rewardId, 0, 1, false);
                  GameCanvas.readPackedValue(this.world.canvas.equipData, rewardId, 0, 0, names, false);
                  names[0] = GameCanvas.splitString(names[0], '/')[0];
                  rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(1).toString());
                  break;
               case 2:
                  Vector candidates = new Vector();

                  // Collects every stone in the band that rewardId names: the tens digits must
                  // match field 4, and a ones digit other than 0 must match exactly. For example,
                  // 30 accepts levels 30–39, while 32 accepts only 32. The index runs from 0 up to
                  // stoneData.size() / 2 - 2 inclusive.
                  for(int index = 0; index <= this.player.stoneData.size() / 2 - 2; ++index) {
                     int level;
                     if((level = GameCanvas.readPackedValue(this.player.stoneData, index, 4, 0, null, false)) / 10 == rewardId / 10) {
                        if(rewardId % 10 == 0) {
                           candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
                        } else if(level % 10 == rewardId % 10) {
                           candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
                        }
                     }
                  }

                  if(candidates.size() > 0) {
                     // Indexes are stored as strings and parsed back, and the stone id is narrowed
                     // to a byte before giveReward.
                     byte chosen = (byte)Integer.parseInt(candidates.elementAt((byte)this.world.random(candidates.size())).toString());
                     this.giveReward(chosen, 5, amount, false);
                     GameCanvas.readPackedValue(this.world.canvas.stoneData, chosen, 0, 0, names, false);
                     names[0] = GameCanvas.splitString(names[0], '/')[0];
                     rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(amount).toString());
                  }
                  break;
               case 3:
                  this.giveReward(rewardId, 6, amount, false);
                  GameCanvas.readPackedValue(this.world.canvas.consumableData, rewardId, 0, 0, names, false);
                  names[0] = GameCanvas.splitString(names[0], '/')[0];
                  rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(amount).toString());
                  break;
               case 4:
                  // The gold amount is rewardId adjusted by a random whole percent. With rewardId
                  // 500 and percent -20, integer math gives 500 - 100 = 400. The gold goes through
                  // giveReward kind 4, whose count is ignored.
                  int percent = this.world.random(41) - 20;
                  this.giveReward(rewardId + rewardId * percent / 100, 4, 0, false);
                  rewards.addElement((new StringBuffer(" Gold ")).append(rewardId + rewardId * percent / 100).toString());
                  break;
               case 5:
                  this.giveReward(rewardId, 7, amount, false);
                  GameCanvas.readPackedValue(this.world.canvas.materialData, rewardId, 0, 0, names, false);
                  names[0] = GameCanvas.splitString(names[0], '/')[0];
                  rewards.addElement((new StringBuffer()).append(names[0]).append(" X").append(amount).toString());
                  break;
               default:
                  break;
               }
            }
         }

         // Joins up to three reward texts with commas into one dialog. If nothing was won, a
         // different dialog is shown.
         if(rewards.size() > 0) {
            String second = "";
            String third = "";
            String first = rewards.elementAt(0).toString();
            if(rewards.size() > 1) {
               second = (new StringBuffer(",")).append(rewards.elementAt(1).toString()).toString();
            }

            if(rewards.size() > 2) {
               third = (new StringBuffer(",")).append(rewards.elementAt(2).toString()).toString();
            }

            Dialog.of(this.world).show((new StringBuffer("Chúc mừng nhận được ")).append(first).append(second).append(third).toString(), null, 2);
         } else {
            Dialog.of(this.world).show("Trong túi không có, cám ơn tham dự", null, 2);
         }
      }

      this.world.checkAchievement(28, true);
      this.world.checkAchievement(29, true);
   }

   /**
    * Checks whether the requirement is met: kind 0 needs gold of at least amount * 100, kinds 1
    * and 2 count the item in different ways, and any other kind counts a stone offset by
    * stoneOffset.
    */
   final boolean meetsRequirement(int kind, int itemId, int amount) {
      // Gold is compared in hundreds, so an amount of 5 needs at least 500 gold.
      if(kind == 0) {
         if(this.world.player.gold >= amount * 100) {
            return true;
         }
      } else if(kind == 1) {
         if(this.world.countItem(itemId, true, true) >= amount) {
            return true;
         }
      } else if(kind == 2) {
         if(this.world.countItem(itemId, false, false) >= amount) {
            return true;
         }
      } else if(this.world.countItem(itemId + this.world.player.stoneOffset, false, false) >= amount) {
         return true;
      }

      return false;
   }

   private static boolean isBasicSkill(int skillId) {
      return skillId >= 0 && skillId <= 4;
   }

   /**
    * Handles one key per turn: 0 means no key (only stops walking once the frame advanced), the
    * digit keys and matching game-action codes move, act or cast, and nothing is handled while
    * action 8 or 5 is running.
    */
   final void onTurn(int key, boolean frameAdvanced) {
      // The notice timer drops by one each turn, whatever key was pressed.
      if(this.notifyTimer > 0) {
         --this.notifyTimer;
      }

      // A skill is ready when its column 4 has reached column 2. Once a slot's cooldown reads 0,
      // column 4 is raised to column 2. Casting sets column 4 back to 0, which keeps the slot
      // blocked until the cooldown ends.
      for(int slot = 0; slot < 6; ++slot) {
         if(this.skillSlots[slot] >= 0 && this.skillTable[this.skillSlots[slot]][4] < this.skillTable[this.skillSlots[slot]][2] && this.cooldowns[slot] == 0) {
            this.skillTable[this.skillSlots[slot]][4] = this.skillTable[this.skillSlots[slot]][2];
         }
      }

      // With no key, bit 1 of world.dirty is set. Once the frame has advanced, any action other
      // than 0 or 12 falls back to 12 while flying and to 0 otherwise.
      if(key == 0) {
         this.world.dirty |= 1;
         if(frameAdvanced && this.state[10] != 0 && this.state[10] != 12) {
            if(ScreenRenderer.flying) {
               this.setAction(this.state[9], this.state[11], 12);
            } else {
               this.setAction(this.state[9], this.state[11], 0);
            }
         }

         // A unit still in action 11 sets blocked and returns. On its next call canAct uses a zero
         // step, so the unit stays where it is and switches to action 12.
         if(this.state[10] == 11) {
            this.blocked = true;
            return;
         }
      } else if(this.state[10] != 8 && this.state[10] != 5) {
         int direction = -1;
         int attacked = 0;
         byte duration;
         switch(key) {
         // Looks at the tile ahead, using state[22] as the step and bytes 2 and 3 of packedState
         // for the lookup. If the unit there has frames and event 7, its script is queued and
         // canvas returnState is set to 4. Otherwise the menu opens and the key also counts as an
         // attack for the combo handling below.
         case -5:
         case Canvas.KEY_NUM5:
            short[] target = this.world.stepPosition(this.attributes[0], this.attributes[1], this.state[22], this.state[9]);
            short targetX = target[0];
            short targetY = target[1];
            Unit other = this.world.findUnitAt(targetX, targetY, this.packedState >> 16 & 0xff, this.packedState >>> 24, this, true, null, 3);
            if(other != null && other != this && other.frames != null && other.hasScriptEvent(7)) {
               ScriptRunner runner = new ScriptRunner(other.state[8], 7, this.world.visitFlag(-1, other.state[8], (byte)0, false), other);
               this.world.runners.addElement(runner);
               this.world.canvas.returnState = 4;
               this.world.stateField(0, 18, true);
               break;
            }

            this.openMenu();
            attacked = 1;
            break;
         // Keys 6, 4, 8 and 2 map to directions 1, 3, 0 and 2 respectively. While statusTimers[12]
         // is positive, each key gives the opposite direction instead, so the controls are
         // mirrored. Keys only give a direction when canMove accepts the current action.
         case -4:
         case Canvas.KEY_NUM6:
            if(canMove(this.state[10])) {
               if(this.statusTimers[12] <= 0) {
                  direction = 1;
               } else {
                  direction = 3;
               }
            }
            break;
         case -3:
         case Canvas.KEY_NUM4:
            if(canMove(this.state[10])) {
               if(this.statusTimers[12] <= 0) {
                  direction = 3;
               } else {
                  direction = 1;
               }
            }
            break;
         case -2:
         case Canvas.KEY_NUM8:
            if(canMove(this.state[10])) {
               if(this.statusTimers[12] <= 0) {
                  direction = 0;
               } else {
                  direction = 2;
               }
            }
            break;
         case -1:
         case Canvas.KEY_NUM2:
            if(canMove(this.state[10])) {
               if(this.statusTimers[12] <= 0) {
                  direction = 2;
               } else {
                  direction = 0;
               }
            }
            break;
         // Cycles minimapMode through 0, 1 and 2, then rescales the minimap.
         case Canvas.KEY_POUND:
            this.world.minimapMode++;
            if(this.world.minimapMode > 2) {
               this.world.minimapMode = 0;
            }

            this.world.updateMinimapScale();
            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         // Casts slot 4 only if the slot holds a skill, that skill is ready, mana covers getCost
         // and castSkill accepts. The cast records the skill in state[44], spends the mana, sets
         // the slot's cooldown to duration * 1000 / 50 ticks and clears readiness. Keys 1, 3, 7
         // and 9 below repeat this for slots 0 to 3.
         case Canvas.KEY_STAR:
            if(this.skillSlots[4] >= 0 && this.skillTable[this.skillSlots[4]][4] >= this.skillTable[this.skillSlots[4]][2] && this.attributes[4] >= this.getCost(this.skillSlots[4]) && this.world.spawner.castSkill(this, this.skillTable[this.skillSlots[4]], this.state[9])) {
               this.state[44] = this.skillSlots[4];
               this.attributes[4] -= this.getCost(this.skillSlots[4]);
               duration = this.skillTable[this.skillSlots[4]][2];
               isBasicSkill(this.skillSlots[4]);
               this.cooldowns[4] = duration * 1000 / 50;
               this.skillTable[this.skillSlots[4]][4] = 0;
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         // Flight is refused while skillLevel is still 10. Otherwise it is free once stateB[7] is
         // 1, when stateB[6] is 0, or while already flying, and toggling calls spawner.fly. In the
         // remaining case a purchase sets stateB[7] to 1 and saves, and that key press does not
         // start flight.
         case Canvas.KEY_NUM0:
            if(this.skillLevel == 10) {
               Dialog.of(this.world).show("Chưa mở chức năng phi hành", null, 2);
            } else if(this.player.stateB[7] == 1 || this.player.stateB[6] == 0 || ScreenRenderer.flying) {
               this.world.spawner.fly(this.state[9]);
            } else if(PurchaseDialog.purchase(MainMIDlet.instance, this.player, "Lập tức mở ra chức năng phi hành, bay xuyên địa hình, tránh né quái vật, thu thập bảo rương.", "147", "10", "02", "01", 20)) {
               PurchaseDialog.record("02", 0);
               this.player.stateB[7] = 1;
               this.task = new DiscountDialog(this.world);
               this.task.save();
               this.task = null;
               Dialog.of(this.world).show(this.world.texts[104], null, 2);
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         case Canvas.KEY_NUM1:
            if(this.skillSlots[0] >= 0 && this.skillTable[this.skillSlots[0]][4] >= this.skillTable[this.skillSlots[0]][2] && this.attributes[4] >= this.getCost(this.skillSlots[0]) && this.world.spawner.castSkill(this, this.skillTable[this.skillSlots[0]], this.state[9])) {
               this.state[44] = this.skillSlots[0];
               this.attributes[4] -= this.getCost(this.skillSlots[0]);
               duration = this.skillTable[this.skillSlots[0]][2];
               isBasicSkill(this.skillSlots[0]);
               this.cooldowns[0] = duration * 1000 / 50;
               this.skillTable[this.skillSlots[0]][4] = 0;
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         case Canvas.KEY_NUM3:
            if(this.skillSlots[1] >= 0 && this.skillTable[this.skillSlots[1]][4] >= this.skillTable[this.skillSlots[1]][2] && this.attributes[4] >= this.getCost(this.skillSlots[1]) && this.world.spawner.castSkill(this, this.skillTable[this.skillSlots[1]], this.state[9])) {
               this.state[44] = this.skillSlots[1];
               this.attributes[4] -= this.getCost(this.skillSlots[1]);
               duration = this.skillTable[this.skillSlots[1]][2];
               isBasicSkill(this.skillSlots[1]);
               this.cooldowns[1] = duration * 1000 / 50;
               this.skillTable[this.skillSlots[1]][4] = 0;
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         case Canvas.KEY_NUM7:
            if(this.skillSlots[2] >= 0 && this.skillTable[this.skillSlots[2]][4] >= this.skillTable[this.skillSlots[2]][2] && this.attributes[4] >= this.getCost(this.skillSlots[2]) && this.world.spawner.castSkill(this, this.skillTable[this.skillSlots[2]], this.state[9])) {
               this.state[44] = this.skillSlots[2];
               this.attributes[4] -= this.getCost(this.skillSlots[2]);
               duration = this.skillTable[this.skillSlots[2]][2];
               isBasicSkill(this.skillSlots[2]);
               this.cooldowns[2] = duration * 1000 / 50;
               this.skillTable[this.skillSlots[2]][4] = 0;
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         case Canvas.KEY_NUM9:
            if(this.skillSlots[3] >= 0 && this.skillTable[this.skillSlots[3]][4] >= this.skillTable[this.skillSlots[3]][2] && this.attributes[4] >= this.getCost(this.skillSlots[3]) && this.world.spawner.castSkill(this, this.skillTable[this.skillSlots[3]], this.state[9])) {
               this.state[44] = this.skillSlots[3];
               this.attributes[4] -= this.getCost(this.skillSlots[3]);
               duration = this.skillTable[this.skillSlots[3]][2];
               isBasicSkill(this.skillSlots[3]);
               this.cooldowns[3] = duration * 1000 / 50;
               this.skillTable[this.skillSlots[3]][4] = 0;
            }

            this.world.dirty |= 1;
            this.player.resetInput();
            break;
         default:
            break;
         }

         // An attack from action 0 or 1 starts action 3 at combo step 0. While action 3 runs, its
         // last three frames let the step advance once per stepped flag and wrap from above 4 back
         // to 0; with 10 frames those are frames 7, 8 and 9. Actions 13 to 23 in the list only
         // reset the step during their last three frames.
         if(attacked > 0) {
            switch(this.state[10]) {
            case 0:
            case 1:
               this.state[12] = 0;
               this.state[42] = 0;
               this.setAction(this.state[9], this.state[11], 3);
               break;
            case 3:
               if(this.state[6] > this.frames[this.state[7]].length - 4) {
                  if(this.stepped) {
                     this.state[12]++;
                     this.stepped = false;
                  }

                  if(this.state[12] > 4) {
                     this.state[12] = 0;
                  }
               }
               break;
            case 13:
            case 14:
            case 15:
            case 17:
            case 18:
            case 19:
            case 21:
            case 22:
            case 23:
               if(this.state[6] > this.frames[this.state[7]].length - 4) {
                  if(this.stepped) {
                     this.stepped = false;
                  }

                  this.state[12] = 0;
               }
               break;
            default:
               break;
            }

            this.world.dirty |= 1;
         }

         // A direction other than the current facing only turns the unit and returns, so it takes
         // a second press to move. A press in the facing direction starts action 1, or action 11
         // while flying, from frame 1 unless the unit is already walking in one of these.
         if(direction >= 0) {
            this.blocked = false;
            if(this.state[9] != direction) {
               this.setAction(direction, direction, this.state[10]);
               return;
            }

            if(this.state[10] != 1 && this.state[10] != 11) {
               if(ScreenRenderer.flying) {
                  this.setAction(direction, direction, 11);
               } else {
                  this.setAction(direction, direction, 1);
               }

               this.state[6] = 1;
               this.world.dirty |= 1;
            }
         }
      }

   }

   /**
    * Only the idle and moving actions (0, 1, 11 and 12) accept a new direction.
    */
   private static boolean canMove(byte action) {
      return action == 0 || action == 1 || action == 11 || action == 12;
   }

   /**
    * Moves one step ahead unless a unit with frames blocks it. For type 1 a frameless unit, or one
    * with event 4 (whose script then starts), stops the move and makes the call return true.
    */
   final boolean canAct(int type) {
      // The normal step is twice state[22]. A pending blocked flag turns it into a zero step, so
      // the unit does not move.
      byte offset = (byte)(this.state[22] << 1);
      if(this.blocked) {
         offset = 0;
         this.setAction(this.state[9], this.state[11], 12);
         this.blocked = false;
      }

      short[] target = this.world.stepPosition(this.attributes[0], this.attributes[1], offset, this.state[9]);
      short targetX = target[0];
      short targetY = target[1];
      Unit other;
      // Uses the same unit lookup as key 5. If the only unit found is this one, it counts as no
      // obstacle.
      if((other = this.world.findUnitAt(targetX, targetY, this.packedState >> 16 & 0xff, this.packedState >>> 24, this, true, null, 3)) != null && other != this) {
         if(type == 1) {
            if(other.frames == null) {
               return true;
            }

            if(other.hasScriptEvent(4)) {
               ScriptRunner runner = new ScriptRunner(other.state[8], 4, this.world.visitFlag(-1, other.state[8], (byte)0, false), other);
               this.world.runners.addElement(runner);
               this.world.canvas.returnState = 4;
               this.world.stateField(0, 18, true);
               return true;
            }
         }

         // For any type other than 1, a unit without frames does not block. A unit with frames
         // blocks, and the call returns false without moving.
         if(other.frames == null) {
            other = null;
         }
      }

      // On a free tile the pixel position moves and the tile coordinates in state[0] and state[1]
      // are refreshed from it. Bit 2 of world.dirty then marks the move.
      if(other == null) {
         this.attributes[0] = targetX;
         this.attributes[1] = targetY;
         short[] tile = this.world.convertPosition(this.attributes[0], this.attributes[1], null, true);
         this.state[0] = (byte)tile[0];
         this.state[1] = (byte)tile[1];
         this.world.dirty |= 2;
      }

      return false;
   }

   /**
    * Draws nothing when the unit has no frames or is hidden. Otherwise it draws, in order: the
    * frame sprite, the bars, the level, the skill icons, the timer, the notice, the combo count,
    * the stock counters, the slot icons, and the first queued message.
    */
   final void drawHud(Graphics graphics) {
      if(this.frames == null) {
         return;
      }

      if(this.hidden) {
         return;
      }

      this.player.drawSprite(graphics, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, -1, null);
      short[] hpPoint = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, 0);
      // Bar widths scale linearly with the value: health and mana span 66 pixels and experience
      // 63, so 150 of 300 health fills 33. Each clip array holds x1, y1, x2, y2, with bars 7 or 3
      // pixels tall.
      int hpWidth = 66 * this.hitPoints[0] / this.hitPoints[1];
      short[] hpClip = new short[]{hpPoint[0], hpPoint[1], (short)(hpWidth + hpPoint[0]), (short)(hpPoint[1] + 7)};
      this.player.drawSprite(graphics, this.player.listC, hpPoint[0], hpPoint[1], 1, 0, hpClip);
      short[] mpPoint = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, 1);
      int mpWidth = 66 * this.attributes[4] / this.attributes[6];
      short[] mpClip = new short[]{mpPoint[0], mpPoint[1], (short)(mpWidth + mpPoint[0]), (short)(mpPoint[1] + 7)};
      this.player.drawSprite(graphics, this.player.listC, mpPoint[0], mpPoint[1], 1, 1, mpClip);
      short[] expPoint = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, 2);
      int expWidth = 63 * this.experience[0] / this.experience[1];
      short[] expClip = new short[]{expPoint[0], expPoint[1], (short)(expWidth + expPoint[0]), (short)(expPoint[1] + 3)};
      this.player.drawSprite(graphics, this.player.listC, expPoint[0], expPoint[1], 1, 2, expClip);
      short[] levelPoint = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, 12);
      short levelX = levelPoint[0];
      short levelY = levelPoint[1];
      String level = (new StringBuffer()).append(this.world.player.attributes[25]).toString();
      this.world.canvas.drawFontString(graphics, levelX, levelY, level, false, null, 6, 5);
      graphics.setColor(1827328);
      // Each active skill flag draws its icon at a fixed spot: x 12, 27, 42 or 57 and y 270.
      if(this.skillOneActive) {
         this.player.drawSprite(graphics, this.player.listC, 12, 270, 8, 3, null);
      }

      if(this.skillTwoActive) {
         this.player.drawSprite(graphics, this.player.listC, 27, 270, 8, 7, null);
      }

      if(this.skillThreeActive) {
         this.player.drawSprite(graphics, this.player.listC, 42, 270, 8, 11, null);
      }

      if(this.skillFourActive) {
         this.player.drawSprite(graphics, this.player.listC, 57, 270, 8, 18, null);
      }

      // Timer ticks run at 20 per second: 1200 ticks make a minute.
      if(this.world.scriptTimerShown) {
         int minutes;
         // Minutes and seconds are each padded to two digits. For example, 1500 ticks gives 1500 /
         // 1200 = 1 minute and 300 / 20 = 15 seconds, shown as 01:15.
         if((minutes = this.world.scriptTimer / 1200) < 10) {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 75, 20, (new StringBuffer("0")).append(minutes).toString(), false, null, 7, 15);
         } else {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 75, 20, (new StringBuffer()).append(minutes).toString(), false, null, 7, 15);
         }

         this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 44, 20, ":", false, null, 7, 15);
         int seconds;
         if((seconds = this.world.scriptTimer % 1200 / 20) < 10) {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 75 + 40, 20, (new StringBuffer("0")).append(seconds).toString(), false, null, 7, 15);
         } else {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 75 + 40, 20, (new StringBuffer()).append(seconds).toString(), false, null, 7, 15);
         }
      }

      int fontHeight = this.player.font.getHeight();
      int noticeX = GameCanvas.screenW - 66;
      // The notice is anchored at its top right at screenW - 3, with y fixed at 48.
      if(this.notifyTimer > 0) {
         graphics.setFont(this.player.font);
         GameCanvas.drawTwoToneText(this.notice, noticeX + 63, 48, graphics, 16777215, 0, Graphics.TOP | Graphics.RIGHT);
      }

      if(this.comboHits > 0) {
         this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 45, fontHeight + 60, "@", false, null, 7, 13);
         if(this.comboHits < 10) {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 45 - 25, fontHeight + 60, (new StringBuffer()).append(this.comboHits).toString(), false, null, 12, 25);
         } else if(this.comboHits < 100) {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 45 - 50, fontHeight + 60, (new StringBuffer()).append(this.comboHits).toString(), false, null, 12, 25);
         } else if(this.comboHits < 1000) {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 45 - 75, fontHeight + 60, (new StringBuffer()).append(this.comboHits).toString(), false, null, 12, 25);
         } else {
            this.world.canvas.drawFontString(graphics, GameCanvas.screenW - 45 - 100, fontHeight + 60, (new StringBuffer()).append(this.comboHits).toString(), false, null, 12, 25);
         }
      }

      // Draws two counters that sum the stock counts of rows 0–3 and 4–7. The number moves left by
      // 4 for three digits and right by 4 for one digit, so it stays roughly centred.
      for(int group = 0; group < 2; ++group) {
         short[] point = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, group + 9);
         this.player.drawSprite(graphics, this.player.listC, point[0] - 6, point[1] - 6, 9, group + 8, null);
         short total = 0;

         for(int index = 0; index < 4; ++index) {
            total += this.stock[(group << 2) + index][2];
         }

         if(total > 99) {
            this.world.canvas.drawFontString(graphics, point[0] - 4, point[1] + 2, (new StringBuffer()).append(total).toString(), false, null, 6, 4);
         } else if(total > 9) {
            this.world.canvas.drawFontString(graphics, point[0], point[1] + 2, (new StringBuffer()).append(total).toString(), false, null, 6, 4);
         } else {
            this.world.canvas.drawFontString(graphics, point[0] + 4, point[1] + 2, (new StringBuffer()).append(total).toString(), false, null, 6, 4);
         }
      }

      // Each of the six slots shows its skill icon, adds overlay frame 28 when mana is below the
      // cost, and draws an arc while the skill is not ready. The sweep is remaining * 50 * 360 /
      // (duration * 1000): duration 3 with 30 ticks left gives 180 degrees.
      for(int slot = 0; slot < 6; ++slot) {
         short[] point = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, slot + 3);
         if(this.skillSlots[slot] >= 0) {
            this.world.canvas.drawSprite(graphics, this.world.canvas.listC, point[0], point[1], 8, this.skillSlots[slot], null);
            if(this.attributes[4] < this.getCost(this.skillSlots[slot])) {
               this.world.canvas.drawSprite(graphics, this.world.canvas.listC, point[0], point[1], 8, 28, null);
            }

            if(this.skillTable[this.skillSlots[slot]][4] < this.skillTable[this.skillSlots[slot]][2]) {
               int remaining = this.cooldowns[slot];
               byte duration = this.skillTable[this.skillSlots[slot]][2];
               isBasicSkill(this.skillSlots[slot]);
               int sweep = remaining * 50 * 360 / (duration * 1000);
               // This clip limits the arc to the icon; it stays in force until the full-screen
               // reset at the end of the method.
               graphics.setClip(point[0] - 7, point[1] - 8, 15, 15);
               graphics.setColor(1973790);
               graphics.fillArc(point[0] - 9 - 4, point[1] - 11 - 4, 28, 28, 95, sweep);
            }
         }

         // Key-label frames by slot are 1, 3, 7, 9, 14 and 15.
         this.player.drawSprite(graphics, this.player.listC, point[0] - 7, point[1] - 11, 6, slot < 2?slot * 2 + 1 : (slot < 4?2 * (slot + 1) + 1 : slot + 10), null);
      }

      short[] menuPoint = this.player.getRegion(null, this.player.listC, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 0, 11);
      this.player.drawSprite(graphics, this.player.listC, menuPoint[0] - 7, menuPoint[1] - 11, 6, 0, null);
      if(!this.world.hudHidden) {
         // Only the first queued message is drawn, over a box across the bottom. Its text appears
         // only once its stored y is at or above screenH - 30.
         for(int index = 0; index < this.messages.size() / 2; ++index) {
            if(index == 0) {
               this.player.drawBox(graphics, -20, 250, GameCanvas.screenW + 40, 30, 1248525, 12, 12, 1, 8, 0);
            }

            if(index > 0) {
               break;
            }

            if(((int[])this.messages.elementAt(1))[0] <= GameCanvas.screenH - 30) {
               GameCanvas.drawOutlineText(this.messages.elementAt(0).toString(), GameCanvas.screenW / 2, 250 + (30 - this.player.font.getHeight()) / 2, graphics, 16777215, 0, Graphics.TOP | Graphics.HCENTER);
            }
         }
      }

      // Restores the full-screen clip that the cooldown arcs may have narrowed, so that later
      // drawing is not cut off.
      graphics.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
   }

   /**
    * Sets menu state 2 on world; the result is always true.
    */
   final boolean openMenu() {
      this.world.stateField(2, 0, false);
      return true;
   }

   /**
    * Grants a random stone from the band chosen by stoneLevel, using the same tens and ones
    * matching as bag rewards, with stoneCount copies and an announcement.
    */
   final void grantStone() {
      Vector candidates = new Vector();

      for(int index = 0; index <= this.player.stoneData.size() / 2 - 2; ++index) {
         int level;
         if((level = GameCanvas.readPackedValue(this.player.stoneData, index, 4, 0, null, false)) / 10 == this.stoneLevel / 10) {
            if(this.stoneLevel % 10 == 0) {
               candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
            } else if(level % 10 == this.stoneLevel % 10) {
               candidates.addElement((new StringBuffer(String.valueOf(index))).toString());
            }
         }
      }

      if(candidates.size() > 0) {
         // The chosen stone goes through giveReward kind 5 with announcement on. If no stone lies
         // in the band, nothing is granted and no message is shown.
         this.giveReward((byte)Integer.parseInt(candidates.elementAt((byte)this.world.random(candidates.size())).toString()), 5, this.world.player.stoneCount, true);
      }

   }

   /**
    * Mana cost of a skill, read from field 3 of skillData; callers compare it with attributes[4]
    * before casting and when dimming slot icons.
    */
   private short getCost(int skillId) {
      return (short)GameCanvas.readPackedValue(this.world.canvas.skillData, skillId, 3, 0, null, false);
   }

}

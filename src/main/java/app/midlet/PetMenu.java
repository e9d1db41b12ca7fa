/*
 * Runs a shop-and-arena screen whose current mode lives in the shared BaseScreen.subMode. Modes 0
 * and 1 are small option menus, 2, 3 and 4 are item grids (2 buys, 3 sells), 5 lists arena
 * challenges and 6 replays a fight. handleKey moves the cursor, switches mode and changes gold,
 * inventory and battle state, then marks engine.dirty; paint draws the current mode from those
 * same fields and clears dirty. A challenge is resolved in full when it is confirmed: runBattle
 * lets the pet and the monster act until one reaches zero HP, recording each action as a
 * text-plus-state pair in engine.battleLog. paint then reveals that log one line at a time from
 * the counters stored in it, and a key press after the replay ends, or a back press during it,
 * settles the fight through battleResult and grantRewards.
 */
package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.PurchaseDialog;

public final class PetMenu extends BaseScreen {
   /**
    * Pixel amount by which the item text in the info panel is shifted up. It is reset to 0
    * whenever the selection, the list or the mode changes, so each new item's text starts from its
    * first line.
    */
   private short messageScrollOffset;
   /**
    * Frame counter that paces the auto-scroll in paint. For the first lineHeight frames it only
    * counts, which is a pause. For the next lineHeight frames it moves the text up one pixel per
    * frame, and then it wraps back to 0.
    */
   private short messageScrollTicks;
   /**
    * Number of whole text lines that fit in the info panel. paint computes it and uses it to
    * decide whether the wrapped text overflows and needs scrolling.
    */
   private int messageVisibleLines;
   /**
    * Raw challenge lines split from texts[13], in the field layout given in the constructor. They
    * are parsed only when the screen opens in mode 5, so modes 5 and 6 depend on this array being
    * non-null.
    */
   private String[] challengeLines;
   /**
    * Field 0 of each challenge line, kept parallel to challengeLines so the list can be drawn
    * without splitting the lines again.
    */
   private String[] challengeNames;
   /**
    * Field 1 of each challenge line: the gold charged to start that fight, and also the number
    * shown beside its name.
    */
   private short[] challengeCosts;
   /**
    * The pet's current HP during a simulated fight. Every attack floors it at 0, and battleResult
    * reads it to end the fight. Like all the pet stats below, it is copied from engine.companion
    * when a challenge is confirmed.
    */
   private int petHp;
   private int petMaxHp;
   private int petAttack;
   private int petDefense;
   private int petSpeed;
   private int petEvasion;
   private int petCritRate;
   /**
    * Bitmask of learned pet battle skills. Bit n is set when skillTable[12 + n][1] is positive,
    * and petUseSkill turns bit n into skill n + 1.
    */
   private int petSkills;
   /**
    * The monster's current HP. It is filled together with monsterMaxHp from field 2 of the chosen
    * challenge line, healing can raise it again, and it is never pushed above monsterMaxHp.
    */
   private int monsterHp;
   private int monsterMaxHp;
   private int monsterAttack;
   private int monsterDefense;
   private int monsterSpeed;
   private int monsterEvasion;
   private int monsterCritRate;
   /**
    * Bitmask of monster skills from field 8 of the challenge line. Only bits 0 to 3 are ever
    * tested.
    */
   private int monsterSkills;
   /**
    * Set once the monster has used its speed-doubling skill, so that skill cannot be picked again
    * in the same fight. It is cleared when a new challenge starts.
    */
   private boolean monsterSpeedBurst;
   /**
    * Set once the monster has used its +10 evasion skill, so that skill cannot be picked again in
    * the same fight. It is cleared when a new challenge starts.
    */
   private boolean monsterEvasionBoost;
   /**
    * Starts as a one-element array so paint's messageLines.length check works before any item text
    * has been wrapped.
    */
   private String[] messageLines = {""};
   /**
    * Upper bound handed to moveSelection for the quantity dialog. When buying it is 99 minus the
    * owned count; when selling it is the owned count.
    */
   private byte quantityLimit;
   /**
    * Created only to call save() after the discount is bought, then released straight away.
    */
   private DiscountDialog discountDialog;
   /**
    * Raised by paint once the replay window has reached the end of the battle log. handleKey's
    * first branch consumes it on the next key press to settle the fight.
    */
   private boolean victoryPending;
   /**
    * Cursor shared by every mode. It indexes the menu option, grid cell, challenge or replayed
    * fight, so each mode switch resets it or keeps it in range.
    */
   private short selectedIndex;
   // 0 none, 1 buy quantity, 2 sell quantity; quantityIndex is the chosen count minus one
   private byte quantityDialog;
   private byte quantityIndex;

   /**
    * Fixes the grid at 7 columns, 2 visible rows and 20-pixel cells (gridParams[0], [1] and [2],
    * as paint reads them). It copies engine.petMenuMode into the shared subMode.
    */
   public PetMenu(GameHost context) {
      super(context);
      this.victoryPending = false;
      this.renderer = context.canvas;
      this.gridParams[2] = 20;
      this.gridParams[1] = 2;
      this.gridParams[0] = 7;
      // The assignment writes the shared static mode and tests it in one step. In every other
      // start mode the challenge arrays stay null.
      if((BaseScreen.subMode = this.engine.petMenuMode) == 5) {
         // each challenge line: name|cost|stats...|rewardType|rewardValue
         this.challengeLines = GameCanvas.splitString(this.renderer.texts[13], '\n');
         this.challengeNames = new String[this.challengeLines.length];
         this.challengeCosts = new short[this.challengeLines.length];
         // Each line is split once for the name and again for the cost. A cost field that is not
         // numeric makes parseInt throw NumberFormatException here, inside the constructor.
         for(int entry = 0; entry < this.challengeLines.length; ++entry) {
            this.challengeNames[entry] = GameCanvas.splitString(this.challengeLines[entry], '|')[0];
            this.challengeCosts[entry] = (short)Integer.parseInt(GameCanvas.splitString(this.challengeLines[entry], '|')[1]);
         }
      }
   }

   /**
    * Draws whichever subMode is current. Cursor coordinates are collected while the layout is
    * computed and drawn at the end. Modes 0 and 1 get a bouncing pointer after the switch; grid
    * modes draw a blinking frame inside their own block.
    */
   final void paint(Graphics graphics) {
      // -1 in either coordinate means no cursor cell was found, so no cursor is drawn.
      int cursorX = -1;
      int cursorY = -1;
      byte cellSize = this.gridParams[2];
      byte columns = this.gridParams[0];
      switch(BaseScreen.subMode) {
      case 0:
      case 1: {
         // Mode 0 offers three options and mode 1 offers two. The icon frame for each option is
         // option + 10.
         int optionCount = 3;
         if(BaseScreen.subMode == 1) {
            optionCount = 2;
         }

         // The panel is 106 pixels wide and centred. Its height comes from 27 pixels per option
         // plus 12: with screenH 320 and three options, panelY = (320 - 81 - 12) / 2 = 113.
         short panelX = (short)((GameCanvas.screenW - 106) / 2);
         short panelY = (short)((GameCanvas.screenH - optionCount * 27 - 12) / 2);
         this.renderer.drawBox(graphics, panelX, panelY, GameCanvas.screenW - (panelX << 1), GameCanvas.screenH - (panelY << 1) + 20, 16771517, 16, 16, 1, 5, 3);

         for(int option = 0; option < optionCount; ++option) {
            this.renderer.drawSprite(graphics, this.renderer.icons, GameCanvas.screenW / 2, panelY + 8 + option * 27 + 5, 22, option + 10, null);
            if(option == this.selectedIndex) {
               cursorX = GameCanvas.screenW / 2 + 8;
               // The cursor sits 8 pixels right of centre, level with the selected option's icon.
               cursorY = panelY + 8 + option * 27 + 10;
            }
         }

         drawMenuKey(graphics, panelX + 5, GameCanvas.screenH - panelY + 20, 3);
         break;
      }
      case 2:
      case 3:
      case 4: {
         // Layout regions 2 and 3 of the current screen give the top-left and bottom-right corners
         // of the grid area.
         this.drawFrame(graphics, BaseScreen.screenIndex, 0);
         short[] gridBounds = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
         short gridLeft = gridBounds[0];
         short gridTop = gridBounds[1];
         short[] gridEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 3);
         // Ceiling division of itemCount by columns. With 7 columns, 15 items gives 2 + (1 + 6) /
         // 7 = 3 rows, and 14 items gives 2 + 6 / 7 = 2 rows.
         int rowCount = this.itemCount / columns + (this.itemCount % columns + (columns - 1)) / columns;
         // Centres the grid across the region. The span is (columns - 1) cell steps plus 16 pixels
         // for the last cell's frame. The vertical margin is then raised by 10 pixels.
         int marginX = (gridEnd[0] - gridLeft - cellSize * (columns - 1) - 16) / 2;
         int marginY = (gridEnd[1] - gridTop - cellSize * (this.gridParams[1] - 1) - 16) / 2 - 10;
         int visibleRows = rowCount;
         if(rowCount > this.gridParams[1]) {
            visibleRows = this.gridParams[1];
         }

         // Start of the page that holds the selection; a page is visibleRows * columns cells. With
         // 14 cells per page and selectedIndex 17, pageStart = 17 / 14 * 14 = 14.
         int pageStart = this.selectedIndex / (visibleRows * columns) * (visibleRows * columns);
         int cellY = gridTop + marginY;
         int index = 0;

         for(int row = 0; row < visibleRows; ++row) {
            for(int col = 0; col < columns; ++col) {
               index = row * columns + col + pageStart;
               int cellX = gridLeft + col * cellSize + marginX;
               // Past the last item the inner loop stops, and the check after it stops the outer
               // loop too. A partly filled last row is drawn without empty frames after it.
               if(index >= this.itemCount) {
                  break;
               }

               this.renderer.drawSprite(graphics, this.renderer.sheet, cellX + 8, cellY + 8, 4, 4, null);
               if(this.rows != null && index < this.rows.length) {
                  // Field 10 of a row holds the item's icon frame.
                  this.renderer.drawSprite(graphics, this.renderer.icons, cellX + 1, cellY + 1, 9, this.rows[index][10], null);
                  // In the sell grid the owned count (field 2) is printed over the icon. Counts
                  // above 9 start 5 pixels further left so both digits fit.
                  if(BaseScreen.subMode == 3) {
                     if(this.rows[index][2] > 9) {
                        this.engine.canvas.drawFontString(graphics, cellX + 6, cellY + 7, "" + this.rows[index][2], false, null, 6, 5);
                     } else {
                        this.engine.canvas.drawFontString(graphics, cellX + 11, cellY + 7, "" + this.rows[index][2], false, null, 6, 5);
                     }
                  }
               }

               if(index == this.selectedIndex) {
                  cursorX = cellX + 8;
                  cursorY = cellY + 8;
               }
            }

            if(index >= this.itemCount) {
               break;
            }

            cellY += cellSize;
         }

         // Up arrow: shown once the selection lies past the first page.
         if(this.selectedIndex >= visibleRows * columns) {
            this.renderer.drawSprite(graphics, this.renderer.sheet, gridEnd[0] - 11, gridTop + 13, 4, 2, null);
         }

         // Down arrow: shown while the selection is before the start of the last page. With 30
         // items and 14 per page, the last page starts at 29 / 14 * 14 = 28, so indexes 0 to 27
         // show it.
         if(this.selectedIndex < (this.itemCount - 1) / (visibleRows * columns) * (visibleRows * columns)) {
            this.renderer.drawSprite(graphics, this.renderer.sheet, gridEnd[0] - 11, gridTop + 34, 4, 3, null);
         }

         if(BaseScreen.subMode == 2 || BaseScreen.subMode == 3 || BaseScreen.subMode == 4) {
            this.renderer.drawSprite(graphics, this.renderer.icons, gridLeft + 11, gridEnd[1] - 24, 21, 0, null);
            // Current gold is drawn beside the coin icon at the bottom-left of the grid area.
            this.engine.canvas.drawFontString(graphics, gridLeft + 30, gridEnd[1] - 19, this.engine.player.gold + "", false, null, 14, 6);
            if(BaseScreen.subMode == 2) {
               // In the buy grid an animated sprite cycles through 15 frames, advancing one frame
               // every two ticks.
               int frame = this.engine.ticks[0] / 2 % 15;
               this.renderer.drawSprite(graphics, this.renderer.icons, gridLeft + 101, gridEnd[1] - 24, frame + 33, -1, null);
               this.renderer.drawSprite(graphics, this.renderer.icons, gridLeft + 118, gridEnd[1] - 20, 16, 22, null);
               this.renderer.drawSprite(graphics, this.renderer.icons, gridLeft + 118, gridEnd[1] - 20, 16, 26, null);
            }
         }

         // Regions 6 and 7 give the top of the item-name line and the top of the description text.
         // Regions 4 and 5 bound the whole info panel.
         short nameTop = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 6)[1];
         short textTop = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 7)[1];
         short[] infoStart = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 4);
         short infoLeft = infoStart[0];
         short infoTop = infoStart[1];
         short[] infoEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
         this.renderer.drawSprite(graphics, this.renderer.sheet, GameCanvas.screenW / 2, infoTop, 17, -1, null);
         if(this.rows != null && this.selectedIndex < this.rows.length) {
            String label = this.getItemLabel(this.selectedIndex, 0);
            int quality = 0;
            // Row layout as read here: [0] id, [1] category (0 equipment, 1 consumable, 2 stone, 3
            // material), [3] type. Equipment and consumables take their quality from field 13 of
            // their record, and materials from field 4. Stones keep quality 0.
            if(this.rows[this.selectedIndex][1] < 2) {
               quality = GameCanvas.readPackedValue(this.rows[this.selectedIndex][1] == 0 ? this.renderer.equipData : this.renderer.consumableData, this.rows[this.selectedIndex][0], 13, 0, null, false);
            }

            if(this.rows[this.selectedIndex][1] == 3) {
               quality = GameCanvas.readPackedValue(this.renderer.materialData, this.rows[this.selectedIndex][0], 4, 0, null, false);
            }

            // Quality 0 and 1 draw the name in black. Values 2 to 6 each pick a colour. Any other
            // value leaves whatever colour was set before.
            switch(quality) {
            case 0:
            case 1:
               graphics.setColor(0);
               break;
            case 2:
               graphics.setColor(444697);
               break;
            case 3:
               graphics.setColor(5679871);
               break;
            case 4:
               graphics.setColor(12648664);
               break;
            case 5:
               graphics.setColor(16339479);
               break;
            case 6:
               graphics.setColor(16711680);
               break;
            default:
               break;
            }

            graphics.drawString(label, GameCanvas.screenW / 2, nameTop + 2, Graphics.TOP | Graphics.HCENTER);
         }

         if(BaseScreen.subMode == 2 || BaseScreen.subMode == 3) {
            if(this.rows != null && this.selectedIndex < this.rows.length) {
               graphics.setColor(0);
               // The buy price is divided by 1 + stateB[0], so it halves once the discount flag is
               // 1. The sell price is a tenth of the base. With base 250: buying costs 250, or 125
               // with the discount, and selling pays 25.
               int price = this.getItemCost(this.rows[this.selectedIndex], 0);
               if(BaseScreen.subMode == 2) {
                  price /= 1 + this.renderer.stateB[0];
               }

               if(BaseScreen.subMode == 3) {
                  price /= 10;
               }

               String priceText;
               if(price != 1) {
                  priceText = "Gi\u00e1: " + price + "\n";
               } else {
                  priceText = "Gi\u00e1: " + price + "\n";
               }

               String details = "";
               // Type 1 rows list their enchant. Field 4 is a 1-based offset from
               // player.enchantBase into the consumable table, and 0 means none.
               if(this.rows[this.selectedIndex][3] == 1) {
                  String[] enchantName = {""};
                  if(this.rows[this.selectedIndex][4] > 0) {
                     GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[this.selectedIndex][4] + this.engine.player.enchantBase - 1, 0, 0, enchantName, false);
                     enchantName[0] = GameCanvas.splitString(enchantName[0], '/')[1];
                  } else {
                     enchantName[0] = "Kh\u00f4ng";
                  }

                  details = details + "\n Ph\u1ee5 ma: " + enchantName[0];
               }

               byte slotCount;
               // Rows of type below 9 with gem slots list one gem per slot. Field 5 + slot is a
               // 1-based offset from player.gemBase into the consumable table, with 0 for an empty
               // slot.
               if(this.rows[this.selectedIndex][3] < 9 && (slotCount = this.slotCount(this.rows[this.selectedIndex][0])) > 0) {
                  for(int slot = 0; slot < slotCount; ++slot) {
                     String[] gemName = {""};
                     if(this.rows[this.selectedIndex][slot + 5] > 0) {
                        GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[this.selectedIndex][slot + 5] + this.engine.player.gemBase - 1, 0, 0, gemName, false);
                        gemName[0] = GameCanvas.splitString(gemName[0], '/')[1];
                     } else {
                        gemName[0] = "Kh\u00f4ng";
                     }

                     details = details + "\n Khe " + (slot + 1) + ":" + gemName[0];
                  }
               }

               if(this.rows[this.selectedIndex][8] > 0) {
                  String refineText = details + "\n Tinh luy\u1ec7n: +";
                  // The refine bonus is the item's stat times a level factor. Equipment type 1
                  // goes through refineBonus and is then tripled and labelled as attack, while
                  // other types use the raw level and are labelled as defense.
                  int refineBonus = GameCanvas.readPackedValue(this.renderer.equipData, this.rows[this.selectedIndex][0], 13, 0, null, false) * (this.rows[this.selectedIndex][3] == 1 ? GameHost.refineBonus(this.rows[this.selectedIndex][8]) : (int)this.rows[this.selectedIndex][8]);
                  String refineValue = refineText + (this.rows[this.selectedIndex][3] == 1 ? refineBonus * 3 : refineBonus);
                  details = refineValue + (this.rows[this.selectedIndex][3] == 1 ? "C\u00f4ng k\u00edch" : "Ph\u00f2ng ng\u1ef1 ");
               }

               // The description is the second '/' field of the item's record. Equipment whose
               // field 9 is positive uses the third field instead.
               int itemIndex = this.selectedIndex;
               String[] description = {""};
               if((BaseScreen.subMode == 2 || BaseScreen.subMode == 3 || BaseScreen.subMode == 4) && this.rows != null && itemIndex < this.rows.length) {
                  if(this.rows[itemIndex][1] == 3) {
                     GameCanvas.readPackedValue(this.renderer.materialData, this.rows[itemIndex][0], 0, 0, description, false);
                     description[0] = GameCanvas.splitString(description[0], '/')[1];
                  } else if(this.rows[itemIndex][1] == 2) {
                     // Stone records are indexed by id minus player.stoneOffset, the same offset
                     // getItemCost and getItemLabel use.
                     GameCanvas.readPackedValue(this.renderer.stoneData, this.rows[itemIndex][0] - this.engine.player.stoneOffset, 0, 0, description, false);
                     description[0] = GameCanvas.splitString(description[0], '/')[1];
                  } else if(this.rows[itemIndex][1] == 1) {
                     GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[itemIndex][0], 0, 0, description, false);
                     description[0] = GameCanvas.splitString(description[0], '/')[1];
                  } else if(this.rows[itemIndex][1] == 0) {
                     if(this.rows[itemIndex][9] > 0) {
                        GameCanvas.readPackedValue(this.renderer.equipData, this.rows[itemIndex][0], 0, 0, description, false);
                        description[0] = GameCanvas.splitString(description[0], '/')[2];
                     } else {
                        GameCanvas.readPackedValue(this.renderer.equipData, this.rows[itemIndex][0], 0, 0, description, false);
                        description[0] = GameCanvas.splitString(description[0], '/')[1];
                     }
                  }
               }

               // Price, description and details are wrapped to 20 pixels less than the panel
               // width. The clip then keeps the scrolled lines inside the text area.
               this.messageLines = this.renderer.wrapText(priceText + description[0] + details, infoEnd[0] - infoLeft - 20, false, 0, true);
               graphics.setClip(GameCanvas.screenW / 2 - (infoEnd[0] - infoLeft) / 2 + 5, textTop + 2, infoEnd[0] - infoLeft - 10, infoEnd[1] - textTop - 5);
               this.messageVisibleLines = (infoEnd[1] - textTop) / this.renderer.lineHeight;
               int lineLimit = infoEnd[1] - infoTop;
               // The starting offset is half the leftover height below the last whole line, which
               // centres the visible lines vertically.
               int lineY = (infoEnd[1] - textTop - this.renderer.lineHeight * this.messageVisibleLines) / 2;

               // The loop ends at the last wrapped line. Lines that fall below the text area are
               // still drawn but cut off by the clip.
               for(int line = 0; line < lineLimit; ++line) {
                  if(line >= this.messageLines.length) {
                     break;
                  }

                  GameCanvas.drawTwoToneText(this.messageLines[line], GameCanvas.screenW / 2 - (infoEnd[0] - infoLeft) / 2 + 10, textTop + lineY - this.messageScrollOffset, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                  lineY += this.renderer.lineHeight;
               }
            }

            // Auto-scroll runs only when the text has more lines than fit and no quantity dialog
            // is open. With lineHeight 14: ticks 1 to 14 pause, ticks 15 to 28 raise the offset by
            // one each, and tick 29 resets the counter.
            if(this.messageLines.length > this.messageVisibleLines && this.quantityDialog == 0) {
               ++this.messageScrollTicks;
               if(this.messageScrollTicks > this.renderer.lineHeight) {
                  if(this.messageScrollTicks <= this.renderer.lineHeight << 1) {
                     ++this.messageScrollOffset;
                  } else {
                     this.messageScrollTicks = 0;
                  }
               }

               // Once the offset passes the overflow height it starts over from the top. With 8
               // lines, 5 visible and lineHeight 14, that limit is 42 pixels.
               if(this.messageScrollOffset > (this.messageLines.length - this.messageVisibleLines) * this.renderer.lineHeight) {
                  this.messageScrollTicks = 0;
                  this.messageScrollOffset = 0;
               }
            }

            if(cursorX != -1 && cursorY != -1) {
               // The cursor frame alternates between sprites 11 and 12, switching every four
               // ticks.
               int blink = this.engine.ticks[0] / 4 % 2;
               this.renderer.drawSprite(graphics, this.renderer.sheet, cursorX, cursorY, blink + 11, -1, null);
            }
         }

         // Buy-quantity dialog. It shows the item icon, the chosen count between wobbling arrows,
         // the total price (unit price after the discount times the count) and current gold. It
         // uses the same formula that handleKey charges.
         if(this.quantityDialog == 1) {
            this.renderer.drawBox(graphics, GameCanvas.screenW / 2 - 56 - 5, GameCanvas.screenH / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 3);
            int iconX = GameCanvas.screenW / 2 - 56 + 25;
            int iconY = GameCanvas.screenH / 2 - 60 + 28;
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX, iconY, 4, 4, null);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX - 7, iconY - 7, 9, this.rows[this.selectedIndex][10], null);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 15, iconY - 5, 6, 13, null);
            // The arrows move 1 to 3 pixels outward, changing every two ticks, to draw attention
            // to the count.
            int arrowOffset = this.engine.ticks[0] / 2 % 3 + 1;
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX + 41 - arrowOffset, iconY, 4, 0, null);
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX + 51 + arrowOffset, iconY, 4, 1, null);
            // quantityIndex is zero-based, so the number shown is quantityIndex + 1. Two-digit
            // counts start two pixels further left.
            if(this.quantityIndex + 1 > 9) {
               this.engine.canvas.drawFontString(graphics, iconX + 42, iconY - 3, "" + (this.quantityIndex + 1), false, null, 14, 5);
            } else {
               this.engine.canvas.drawFontString(graphics, iconX + 44, iconY - 3, "" + (this.quantityIndex + 1), false, null, 14, 5);
            }

            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 5, iconY + 16, 22, 13, null);
            int unitPrice = this.getItemCost(this.rows[this.selectedIndex], 0) / (1 + this.renderer.stateB[0]);
            this.engine.canvas.drawFontString(graphics, iconX + this.renderer.font.stringWidth("Gi\u00e1: ") - 7, iconY + 20, unitPrice * (this.quantityIndex + 1) + "", false, null, 14, 6);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 5, iconY + 41, 22, 14, null);
            this.engine.canvas.drawFontString(graphics, iconX + this.renderer.font.stringWidth("Gold\uff1a") - 7, iconY + 45, this.engine.player.gold + "", false, null, 14, 6);
            drawMenuKey(graphics, GameCanvas.screenW / 2 - 56, GameCanvas.screenH / 2 + 60, 3);
         }

         // Sell-quantity dialog. It has the same layout as the buy dialog, but the total is a
         // tenth of the base cost per item times the count, which matches what handleKey pays out.
         if(this.quantityDialog == 2) {
            this.renderer.drawBox(graphics, GameCanvas.screenW / 2 - 56 - 5, GameCanvas.screenH / 2 - 60, 122, 120, 16771517, 16, 16, 1, 5, 3);
            int iconX = GameCanvas.screenW / 2 - 56 + 25;
            int iconY = GameCanvas.screenH / 2 - 60 + 28;
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX, iconY, 4, 4, null);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX - 7, iconY - 7, 9, this.rows[this.selectedIndex][10], null);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 15, iconY - 5, 6, 13, null);
            int arrowOffset = this.engine.ticks[0] / 2 % 3 + 1;
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX + 41 - arrowOffset, iconY, 4, 0, null);
            this.renderer.drawSprite(graphics, this.renderer.sheet, iconX + 51 + arrowOffset, iconY, 4, 1, null);
            if(this.quantityIndex + 1 > 9) {
               this.engine.canvas.drawFontString(graphics, iconX + 42, iconY - 3, "" + (this.quantityIndex + 1), false, null, 14, 5);
            } else {
               this.engine.canvas.drawFontString(graphics, iconX + 44, iconY - 3, "" + (this.quantityIndex + 1), false, null, 14, 5);
            }

            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 5, iconY + 16, 22, 13, null);
            int cost = this.getItemCost(this.rows[this.selectedIndex], 0);
            this.engine.canvas.drawFontString(graphics, iconX + this.renderer.font.stringWidth("Gi\u00e1: ") - 7, iconY + 20, cost / 10 * (this.quantityIndex + 1) + "", false, null, 14, 6);
            this.renderer.drawSprite(graphics, this.renderer.icons, iconX + 5, iconY + 41, 22, 14, null);
            this.engine.canvas.drawFontString(graphics, iconX + this.renderer.font.stringWidth("Gold\uff1a") - 7, iconY + 45, this.engine.player.gold + "", false, null, 14, 6);
            drawMenuKey(graphics, GameCanvas.screenW / 2 - 56, GameCanvas.screenH / 2 + 60, 3);
         }
         break;
      }
      // Challenge list: six rows at a time, each with its name and cost, plus current gold below.
      // It indexes up to firstRow + 5, so the challenge table needs at least six lines.
      case 5: {
         this.drawFrame(graphics, BaseScreen.screenIndex, 1);
         short[] listBounds = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
         short listLeft = listBounds[0];
         short listTop = listBounds[1];
         short[] listEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
         // Once the selection passes row 5, the window scrolls so the selection stays on the last
         // visible row. With selectedIndex 8, firstRow = 3 and rows 3 to 8 are shown.
         int firstRow = this.selectedIndex >= 6 ? this.selectedIndex - 6 + 1 : 0;
         GameCanvas.drawTwoToneText(" Gold ", listLeft + 105, listTop + 2, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);

         for(int row = 0; row < 6; ++row) {
            GameCanvas.drawTwoToneText(this.challengeNames[row + firstRow], listLeft + 30, listTop + 22 + row * 25, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            this.engine.canvas.drawFontString(graphics, listLeft + 105, listTop + 27 + row * 25, this.challengeCosts[row + firstRow] + "", false, null, 14, 6);
         }

         this.renderer.drawSprite(graphics, this.renderer.icons, listLeft + 98, listTop + 21 + 150, 21, 0, null);
         this.engine.canvas.drawFontString(graphics, listLeft + 115, listTop + 26 + 150, this.engine.player.gold + "", false, null, 14, 6);
         // The pointer and highlight box use the on-screen row, which is capped at 5 once the list
         // has scrolled.
         this.renderer.drawSprite(graphics, this.renderer.sheet, listLeft + 10, listTop + 31 + 25 * (this.selectedIndex >= 6 ? 5 : this.selectedIndex), 4, 1, null);
         graphics.setColor(11500362);
         graphics.drawRoundRect(listLeft + 25, listTop + 21 + 25 * (this.selectedIndex >= 6 ? 5 : this.selectedIndex), 125, this.renderer.lineHeight, 10, 10);
         if(this.selectedIndex >= 6) {
            this.renderer.drawSprite(graphics, this.renderer.sheet, (GameCanvas.screenW >> 1) - 4, listTop + 8, 4, 2, null);
         }

         // The down arrow is hidden only when the last challenge is selected.
         if(this.selectedIndex != this.challengeLines.length - 1) {
            this.renderer.drawSprite(graphics, this.renderer.sheet, (GameCanvas.screenW >> 1) - 4, listEnd[1] + 4 - 22, 4, 3, null);
         }
         break;
      }
      case 6: {
         this.drawFrame(graphics, BaseScreen.screenIndex, 1);
         short[] listBounds = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
         short listLeft = listBounds[0];
         short listTop = listBounds[1];
         short[] listEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
         // log entries come in pairs: message text, then {progress, petHp, monsterHp}
         int[] progress = (int[])this.engine.battleLog.elementAt(1);
         int firstLine = progress[0] >= 50 ? progress[0] / 10 - 5 + 1 : 0;
         // When the window reaches the last five lines it stops there and marks the replay
         // finished, which arms the settle-on-key branch in handleKey.
         if(firstLine >= this.engine.battleLog.size() / 2 - 5 && this.engine.battleLog.size() / 2 - 5 >= 0) {
            firstLine = this.engine.battleLog.size() / 2 - 5;
            this.victoryPending = true;
         }

         // A log shorter than five lines never scrolls. It counts as finished once progress / 10 +
         // 1 reaches the line count.
         if(this.engine.battleLog.size() / 2 - 5 < 0 && progress[0] / 10 + 1 >= this.engine.battleLog.size() / 2) {
            firstLine = 0;
            this.victoryPending = true;
         }

         // The loop shows at most five lines and stops early at the line count when the log is
         // shorter.
         for(int line = 0; line < 5 && (5 <= this.engine.battleLog.size() / 2 || line != this.engine.battleLog.size() / 2); ++line) {
            int[] entry = (int[])this.engine.battleLog.elementAt((line + firstLine << 1) + 1);
            // Each line is drawn only once its own entry's counter reaches its position times 10,
            // so lines appear one after another.
            if(entry[0] >= (line + firstLine) * 10) {
               GameCanvas.drawTwoToneText(this.engine.battleLog.elementAt(line + firstLine << 1).toString(), GameCanvas.screenW / 2 - (listEnd[0] - listLeft) / 2 + 6, listTop + 40 + line * 25, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            }
         }

         // The HP bars show the state stored with the newest revealed line, clamped to the last
         // line once the counter runs past the log.
         int currentLine = progress[0] / 10;
         if(currentLine >= this.engine.battleLog.size() / 2 - 1) {
            currentLine = this.engine.battleLog.size() / 2 - 1;
         }

         int[] current = (int[])this.engine.battleLog.elementAt((currentLine << 1) + 1);
         int shownPetHp = current[1];
         int shownMonsterHp = current[2];
         GameCanvas.drawTwoToneText(this.challengeNames[this.selectedIndex], listLeft + 105 - 15, listTop + 10, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
         this.renderer.drawSprite(graphics, this.renderer.icons, listLeft + 25 - 15, listTop + 15, 16, 2, null);
         // Bars are 55 pixels at full HP, scaled by integer division: 300 of 1200 HP gives 300 *
         // 55 / 1200 = 13 pixels. Both max HP values must be non-zero here.
         int monsterBar = shownMonsterHp * 55 / this.monsterMaxHp;
         graphics.setColor(0);
         graphics.drawRect(listLeft + 37 - 15, listTop + 17, 56, 4);
         graphics.setColor(16711680);
         graphics.fillRect(listLeft + 38 - 15, listTop + 18, monsterBar, 3);
         GameCanvas.drawTwoToneText("Elder Elf", listLeft + 30 - 15, listEnd[1] - 30, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
         this.renderer.drawSprite(graphics, this.renderer.icons, listLeft + 70 - 15, listEnd[1] - 25, 16, 2, null);
         int petBar = shownPetHp * 55 / this.petMaxHp;
         graphics.setColor(0);
         graphics.drawRect(listLeft + 82 - 15, listEnd[1] - 23, 56, 4);
         graphics.setColor(16711680);
         graphics.fillRect(listLeft + 83 - 15, listEnd[1] - 22, petBar, 3);
         break;
      }
      default:
         break;
      }

      // Only the option menus get the bouncing pointer here. The grid modes drew their own
      // blinking cursor earlier.
      if(cursorX != -1 && cursorY != -1 && BaseScreen.subMode < 2) {
         int bounce = this.engine.ticks[0] / 2 % 3 + 1;
         this.renderer.drawSprite(graphics, this.renderer.icons, cursorX + bounce, cursorY + bounce, 5, 2, null);
      }

      // Every full-screen mode draws the soft-key hint at region 1, mirrored from the right edge.
      // The replay uses key style 2 and the other modes use 3.
      if(BaseScreen.subMode >= 2) {
         short[] softKeyPos = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 1);
         if(BaseScreen.subMode == 6) {
            drawMenuKey(graphics, GameCanvas.screenW - softKeyPos[0], softKeyPos[1], 2);
         } else {
            drawMenuKey(graphics, GameCanvas.screenW - softKeyPos[0], softKeyPos[1], 3);
         }
      }

      // Clearing dirty marks this frame as drawn. handleKey sets bit 0 again to request the next
      // repaint.
      this.engine.dirty = 0;
   }

   /**
    * Dispatches on the key code: -7 backs out or cancels, -6, -5 and 5 confirm, the arrow codes
    * and 2, 4, 6 and 8 move, and 0 buys the discount. Branches that do not return early end by
    * setting screenIndex to 10 and requesting a repaint.
    */
   final void handleKey(int keyCode) {
      // The first key press after the replay finishes settles the fight and returns to the
      // challenge list; the key itself is spent on that.
      if(BaseScreen.subMode == 6 && this.victoryPending) {
         // The flag is cleared first so one finished replay is settled once.
         this.victoryPending = false;
         if(this.battleResult() == 1) {
            Dialog.of(this.engine).show("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i,xin h\u00e3y ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng", null, 2);
         } else {
            this.grantRewards();
         }

         // Back to the challenge list. The early return skips the screenIndex and dirty updates at
         // the end of the method.
         BaseScreen.subMode = 5;
         this.renderer.resetInput();
         return;
      }

      switch(keyCode) {
      case -7:
         // Inside a quantity dialog, -7 only closes it and resets the count, leaving the grid mode
         // unchanged.
         if(this.quantityDialog == 1) {
            this.quantityDialog = 0;
            this.quantityIndex = 0;
         } else if(this.quantityDialog == 2) {
            this.quantityDialog = 0;
            this.quantityIndex = 0;
         } else {
            switch(BaseScreen.subMode) {
            case 0:
            case 1:
            case 5:
               // Its modes are the shared subMode: the next screen opens in tab mode (0).
               BaseScreen.subMode = 0;
               this.goBack();
               return;
            // Grid modes 2 and 3 go back to menu 0, and mode 4 goes back to menu 1. Scrolling and
            // selection are reset, and screenIndex -1 with a dirty flag forces the frame to be
            // rebuilt.
            case 2:
            case 3:
               this.messageScrollOffset = 0;
               this.messageScrollTicks = 0;
               BaseScreen.subMode = 0;
               this.selectedIndex = 0;
               BaseScreen.screenIndex = -1;
               this.engine.dirty |= 1;
               this.renderer.resetInput();
               return;
            case 4:
               this.messageScrollOffset = 0;
               this.messageScrollTicks = 0;
               BaseScreen.subMode = 1;
               this.selectedIndex = 0;
               BaseScreen.screenIndex = -1;
               this.engine.dirty |= 1;
               this.renderer.resetInput();
               return;
            case 6:
               // push every log entry past the replay so the whole fight counts as shown
               for(int entry = 0; entry < this.engine.battleLog.size() / 2; ++entry) {
                  int[] state = (int[])this.engine.battleLog.elementAt((entry << 1) + 1);
                  // Adding 100000 puts every counter far past its 10-per-line threshold, so each
                  // line counts as revealed. The fight is then settled immediately, whatever the
                  // replay had reached.
                  state[0] += 100000;
               }

               if(this.battleResult() == 1) {
                  Dialog.of(this.engine).show("Khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i,xin h\u00e3y ti\u1ebfp t\u1ee5c c\u1ed1 g\u1eafng", null, 2);
               } else {
                  this.grantRewards();
               }

               BaseScreen.subMode = 5;
               this.renderer.resetInput();
               return;
            default:
               break;
            }
         }

         // Modes without a back action fall through to the shared repaint at the end.
         this.renderer.resetInput();
         break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
         switch(BaseScreen.subMode) {
         case 0:
            // Option 0 opens the buy grid from list 1 and counts it by rows.length. Option 1 opens
            // the sell grid from list 2 and takes its item count from countRows(0). Option 2
            // leaves the screen.
            switch(this.selectedIndex) {
            case 0:
               BaseScreen.subMode = 2;
               this.selectedIndex = 0;
               this.loadRows(1, 0);
               this.itemCount = (short)this.rows.length;
               break;
            case 1:
               BaseScreen.subMode = 3;
               this.selectedIndex = 0;
               this.loadRows(2, 10);
               this.itemCount = this.countRows(0);
               break;
            case 2:
               this.goBack();
               return;
            default:
               break;
            }
            break;
         case 1:
            // Menu 1 has only one list, opened as mode 4 from list 3, plus a leave option.
            switch(this.selectedIndex) {
            case 0:
               BaseScreen.subMode = 4;
               this.selectedIndex = 0;
               this.loadRows(3, 0);
               this.itemCount = (short)this.rows.length;
               break;
            case 1:
               this.goBack();
               return;
            default:
               break;
            }
            break;
         case 2:
            if(this.quantityDialog == 0) {
               // The unit price includes the discount divisor. Types below 9 are bought one at a
               // time straight away. Types 9 and above open the quantity dialog.
               int price = this.getItemCost(this.rows[this.selectedIndex], 0) / (1 + this.renderer.stateB[0]);
               if(this.rows[this.selectedIndex][3] < 9) {
                  if(this.engine.player.gold >= price) {
                     // Gold is deducted only after addRow reports success, so a failed add costs
                     // nothing.
                     if(this.addRow(this.rows[this.selectedIndex], 1)) {
                        this.engine.player.gold -= price;
                        Dialog.of(this.engine).show("Mua th\u00e0nh c\u00f4ng" + this.getItemLabel(this.selectedIndex, 0), null, 2);
                     }
                  } else {
                     Dialog.of(this.engine).show(this.engine.texts[85], null, 2);
                  }
               } else {
                  // Capped so the owned stack stays within 99: owning 95 gives a limit of 4. At 99
                  // owned the limit is 0, and a message is shown instead of the dialog.
                  this.quantityLimit = (byte)(99 - this.getOwnedCount(this.rows[this.selectedIndex][0], this.rows[this.selectedIndex][1]));
                  if(this.quantityLimit != 0) {
                     this.quantityDialog = 1;
                  } else {
                     Dialog.of(this.engine).show(this.engine.texts[40] + ", kh\u00f4ng th\u1ec3 mua", null, 2);
                  }
               }
            } else if(this.quantityDialog == 1) {
               int unitPrice = this.getItemCost(this.rows[this.selectedIndex], 0) / (1 + this.renderer.stateB[0]);
               // The total cost is the unit price times the chosen quantity. quantityIndex is
               // zero-based, so 0 means one item.
               if(this.engine.player.gold >= unitPrice * (this.quantityIndex + 1)) {
                  if(this.addRow(this.rows[this.selectedIndex], this.quantityIndex + 1)) {
                     this.engine.player.gold -= unitPrice * (this.quantityIndex + 1);
                     Dialog.of(this.engine).show("Mua th\u00e0nh c\u00f4ng" + this.getItemLabel(this.selectedIndex, 0), null, 2);
                     this.quantityDialog = 0;
                     this.quantityIndex = 0;
                  }
               } else {
                  Dialog.of(this.engine).show(this.engine.texts[85], null, 2);
                  this.quantityDialog = 0;
                  this.quantityIndex = 0;
               }
            }
            break;
         case 3:
            if(this.quantityDialog == 0) {
               if(this.rows != null && this.selectedIndex < this.rows.length) {
                  // Single items sell at a tenth of their base cost, and gold is capped at 999999.
                  // A base cost of 250 pays 25.
                  if(this.rows[this.selectedIndex][3] < 9) {
                     int cost = this.getItemCost(this.rows[this.selectedIndex], 0);
                     this.engine.player.gold += cost / 10;
                     if(this.engine.player.gold > 999999) {
                        this.engine.player.gold = 999999;
                     }

                     // Achievements 2 and 3 are checked on every sale, single or stacked.
                     this.engine.checkAchievement(2, true);
                     this.engine.checkAchievement(3, true);
                     // The quantity change is -1, and the row's remaining fields are passed along
                     // so the matching item is the one removed.
                     this.changeItem(this.rows[this.selectedIndex][0], this.rows[this.selectedIndex][3], -1, this.rows[this.selectedIndex][1], this.rows[this.selectedIndex][4], this.rows[this.selectedIndex][5], this.rows[this.selectedIndex][6], this.rows[this.selectedIndex][7], this.rows[this.selectedIndex][8], this.rows[this.selectedIndex][9]);
                     Dialog.of(this.engine).show(this.engine.texts[86] + cost / 10, null, 2);
                     // The sell list is reloaded, with its page count, because the item just sold
                     // may have left the list; the selection then stays inside it.
                     this.loadRows(2, 10);
                     this.itemCount = this.countRows(0);
                     if(this.selectedIndex >= this.itemCount) {
                        this.selectedIndex = (short)(this.itemCount - 1);
                     }
                     this.messageScrollOffset = 0;
                     this.messageScrollTicks = 0;
                  } else {
                     // The sell limit is the number owned, so the dialog cannot offer more than
                     // the stack holds.
                     this.quantityLimit = this.getOwnedCount(this.rows[this.selectedIndex][0], this.rows[this.selectedIndex][1]);
                     this.quantityDialog = 2;
                  }
               }
            } else if(this.quantityDialog == 2) {
               int cost = this.getItemCost(this.rows[this.selectedIndex], 0);
               // A stacked sale pays a tenth of the base cost per item times the count, and is
               // then capped like a single sale. After the removal the list is reloaded and the
               // selection is kept in range in the same way.
               this.engine.player.gold += cost / 10 * (this.quantityIndex + 1);
               if(this.engine.player.gold > 999999) {
                  this.engine.player.gold = 999999;
               }

               this.engine.checkAchievement(2, true);
               this.engine.checkAchievement(3, true);
               this.changeItem(this.rows[this.selectedIndex][0], this.rows[this.selectedIndex][3], -(this.quantityIndex + 1), this.rows[this.selectedIndex][1], this.rows[this.selectedIndex][4], this.rows[this.selectedIndex][5], this.rows[this.selectedIndex][6], this.rows[this.selectedIndex][7], this.rows[this.selectedIndex][8], this.rows[this.selectedIndex][9]);
               Dialog.of(this.engine).show(this.engine.texts[86] + cost / 10 * (this.quantityIndex + 1), null, 2);
               this.loadRows(2, 10);
               this.itemCount = this.countRows(0);
               if(this.selectedIndex >= this.itemCount) {
                  this.selectedIndex = (short)(this.itemCount - 1);
               }
               this.messageScrollOffset = 0;
               this.messageScrollTicks = 0;
               this.quantityDialog = 0;
               this.quantityIndex = 0;
            }
            break;
         case 5:
            // The fee is taken before the fight and is not refunded on a loss. A challenge that
            // costs more than the current gold shows a message instead.
            short cost = this.challengeCosts[this.selectedIndex];
            if(this.engine.player.gold >= cost) {
               this.engine.player.gold -= cost;
               int[] stats = new int[7];

               for(int stat = 0; stat < 7; ++stat) {
                  // Fields 2 to 8 of the challenge line are, in order, HP, attack, defense, speed,
                  // evasion, crit rate and the skill mask.
                  stats[stat] = Integer.parseInt(GameCanvas.splitString(this.challengeLines[this.selectedIndex], '|')[stat + 2]);
               }

               this.monsterHp = this.monsterMaxHp = stats[0];
               this.monsterAttack = stats[1];
               this.monsterDefense = stats[2];
               this.monsterSpeed = stats[3];
               this.monsterEvasion = stats[4];
               this.monsterCritRate = stats[5];
               this.monsterSkills = stats[6];
               this.monsterSpeedBurst = false;
               this.monsterEvasionBoost = false;
               // The pet's stats come from the companion. Attack is attributes[10] + 2 *
               // attributes[7], and defense is the sum of attributes 12, 8 and 9. Evasion and crit
               // each add attributes[8] / 28, so a value of 56 adds 2 to both.
               this.petHp = this.petMaxHp = this.engine.companion.hitPoints[1];
               this.petAttack = this.engine.companion.attributes[10] + (this.engine.companion.attributes[7] << 1);
               this.petDefense = this.engine.companion.attributes[12] + this.engine.companion.attributes[8] + this.engine.companion.attributes[9];
               this.petSpeed = this.engine.companion.attributes[8];
               this.petEvasion = this.engine.companion.statusTimers[1] + this.engine.companion.attributes[8] / 28;
               this.petCritRate = this.engine.companion.baseCrit + this.engine.companion.attributes[8] / 28 + this.engine.companion.attributes[24] / 14 + this.engine.companion.statusTimers[0];
               this.petSkills = 0;

               // one bit per learned skill in slots 12..17
               for(int skill = 0; skill < 6; ++skill) {
                  if(this.engine.player.skillTable[skill + 12][1] > 0) {
                     // Each case adds 1 << skill, so bit n of petSkills marks slot 12 + n as
                     // learned.
                     switch(skill) {
                     case 0:
                        ++this.petSkills;
                        break;
                     case 1:
                        this.petSkills += 2;
                        break;
                     case 2:
                        this.petSkills += 4;
                        break;
                     case 3:
                        this.petSkills += 8;
                        break;
                     case 4:
                        this.petSkills += 16;
                        break;
                     case 5:
                        this.petSkills += 32;
                        break;
                     default:
                        break;
                     }
                  }
               }

               // The old log and the finished flag are cleared before the simulation, and mode 6
               // is set so the replay starts from the first line. runBattle fills the whole log
               // now, and two closing lines are then added for the outcome.
               this.engine.battleLog.removeAllElements();
               this.victoryPending = false;
               BaseScreen.subMode = 6;
               this.runBattle();
               if(this.battleResult() == 1) {
                  this.logBattleMessage("Pet t\u1eed vong", this.petHp, this.monsterHp);
                  this.logBattleMessage("Pet khi\u00eau chi\u1ebfn th\u1ea5t b\u1ea1i", this.petHp, this.monsterHp);
               } else {
                  this.logBattleMessage("Ma th\u00fa t\u1eed vong", this.petHp, this.monsterHp);
                  this.logBattleMessage("Pet khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng .", this.petHp, this.monsterHp);
               }
            } else {
               Dialog.of(this.engine).show(this.engine.texts[85], null, 2);
            }
            break;
         default:
            break;
         }

         this.renderer.resetInput();
         break;
      case -4:
      case -3:
      case -2:
      case -1:
      case Canvas.KEY_NUM2:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
      case Canvas.KEY_NUM8:
         switch(BaseScreen.subMode) {
         case 0:
            // Menu moves wrap over three options in mode 0 and two in mode 1. The result is
            // narrowed to byte before it is stored back.
            this.selectedIndex = (byte)GameCanvas.moveSelection(this.selectedIndex, 3, keyCode, 2);
            break;
         case 1:
            this.selectedIndex = (byte)GameCanvas.moveSelection(this.selectedIndex, 2, keyCode, 2);
            break;
         case 2:
         case 3:
         case 4:
            // Moving in a grid resets the scroll, so the new item's text starts at its first line.
            // The move uses the row count, the column count and the last valid index.
            if(this.quantityDialog == 0) {
               this.messageScrollOffset = 0;
               this.messageScrollTicks = 0;
               int rowCount = this.itemCount / this.gridParams[0] + (this.itemCount % this.gridParams[0] + (this.gridParams[0] - 1)) / this.gridParams[0];
               this.selectedIndex = (short)BaseScreen.moveSelection(this.selectedIndex, rowCount, this.gridParams[0], this.itemCount - 1, keyCode);
            } else if(this.quantityDialog == 1) {
               // While a dialog is open, the arrows change the count instead, bounded by
               // quantityLimit.
               this.quantityIndex = (byte)GameCanvas.moveSelection(this.quantityIndex, this.quantityLimit, keyCode, 5);
            } else if(this.quantityDialog == 2) {
               this.quantityIndex = (byte)GameCanvas.moveSelection(this.quantityIndex, this.quantityLimit, keyCode, 5);
            }
            break;
         case 5:
            // The challenge cursor moves over every line of the table, not only the six shown.
            this.selectedIndex = (byte)GameCanvas.moveSelection(this.selectedIndex, this.challengeLines.length, keyCode, 2);
            break;
         default:
            break;
         }

         this.renderer.resetInput();
         break;
      case Canvas.KEY_NUM0:
         // Key 0 in the buy grid buys the half-price discount once. stateB[0] == 1 means it is
         // already owned. After a successful purchase the flag is set and saved through a
         // short-lived DiscountDialog.
         if(BaseScreen.subMode == 2) {
            if(this.renderer.stateB[0] == 1) {
               Dialog.of(this.engine).show("\u0110\u00e3 mua gi\u1ea3m gi\u00e1", null, 2);
            } else if(PurchaseDialog.purchase(MainMIDlet.instance, this.renderer, "L\u1eadp t\u1ee9c nh\u1eadn \u0111\u01b0\u1ee3c gi\u1ea3m gi\u00e1, mua trang b\u1ecb, ph\u1ee5 ma, n\u01b0\u1edbc thu\u1ed1c, tinh luy\u1ec7n th\u1ea1ch, ch\u1ec9 m\u1ea5t n\u1eeda ti\u1ec1n.", "147", "10", "07", "01", 20)) {
               PurchaseDialog.record("07", 0);
               this.renderer.stateB[0] = 1;
               this.discountDialog = new DiscountDialog(this.engine);
               this.discountDialog.save();
               this.discountDialog = null;
            }
         }

         this.renderer.resetInput();
         break;
      default:
         break;
      }

      // Every path that reaches this point leaves screenIndex at 10 and requests a repaint.
      BaseScreen.screenIndex = 10;
      this.engine.dirty |= 1;
   }

   /**
    * Returns the count field of the slot whose index equals itemId: equipment[itemId][2] for
    * category 3, otherwise stock[itemId][2]. An id outside the array returns 0, and the count is
    * narrowed to byte.
    */
   private byte getOwnedCount(int itemId, int category) {
      byte count = 0;
      if(category == 3) {
         for(int slot = 0; slot < this.engine.player.equipment.length; ++slot) {
            if(slot == itemId) {
               count = (byte)this.engine.player.equipment[slot][2];
            }
         }

         return count;
      }

      for(int slot = 0; slot < this.engine.player.stock.length; ++slot) {
         if(slot == itemId) {
            count = (byte)this.engine.player.stock[slot][2];
         }
      }

      return count;
   }

   /**
    * Base price of a row: field 27 of its record in the table of its kind (a stone's record is its
    * id less the stoneOffset).
    */
   private int getItemCost(short[] row, int unused) {
      // Categories 0, 1 and 2 pick the equipment, consumable and stone tables. Any other value
      // falls back to the material table.
      Vector table = row[1] == 0 ? this.renderer.equipData : row[1] == 1 ? this.renderer.consumableData : row[1] == 2 ? this.renderer.stoneData : this.renderer.materialData;
      return GameCanvas.readPackedValue(table, row[1] == 2 ? row[0] - this.engine.player.stoneOffset : row[0], 27, 0, null, false);
   }

   /**
    * Appends a battle message for the replay: the text, then {replay counter, pet HP, monster HP}.
    */
   private void logBattleMessage(String text, int petHp, int monsterHp) {
      this.engine.battleLog.addElement(text);
      // The counter starts at 0. paint compares it with the line's position times 10, so a new
      // line stays hidden until its counter is raised.
      this.engine.battleLog.addElement(new int[]{0, petHp, monsterHp});
   }

   /**
    * Returns the first '/' field of the item's record. Equipment gets a prefix when field 9 is
    * positive, and "+level" in front when its refine level (field 8) is positive; level 3 puts
    * "+3" before the name. Outside modes 2 to 4, or for an index past the rows, it returns "".
    */
   private String getItemLabel(int index, int unused) {
      String[] label = new String[]{""};
      if((BaseScreen.subMode == 2 || BaseScreen.subMode == 3 || BaseScreen.subMode == 4) && this.rows != null && index < this.rows.length) {
         if(this.rows[index][1] == 3) {
            GameCanvas.readPackedValue(this.renderer.materialData, this.rows[index][0], 0, 0, label, false);
            label[0] = GameCanvas.splitString(label[0], '/')[0];
         } else if(this.rows[index][1] == 2) {
            GameCanvas.readPackedValue(this.renderer.stoneData, this.rows[index][0] - this.engine.player.stoneOffset, 0, 0, label, false);
            label[0] = GameCanvas.splitString(label[0], '/')[0];
         } else if(this.rows[index][1] == 1) {
            GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[index][0], 0, 0, label, false);
            label[0] = GameCanvas.splitString(label[0], '/')[0];
         } else if(this.rows[index][1] == 0) {
            GameCanvas.readPackedValue(this.renderer.equipData, this.rows[index][0], 0, 0, label, false);
            label[0] = GameCanvas.splitString(label[0], '/')[0];
            if(this.rows[index][9] > 0) {
               label[0] = "Tr\u00e1c tuy\u1ec7t " + label[0];
            }

            if(this.rows[index][8] > 0) {
               label[0] = "+" + this.rows[index][8] + label[0];
            }
         }
      }

      return label[0];
   }

   /**
    * Simulates the whole fight in one call. The faster side acts first and ties go to the pet. A
    * side more than twice as fast acts twice per round: pet speed 50 against 20 gives pet, pet,
    * monster. Monster haste can change the order in later rounds.
    */
   private void runBattle() {
      while(this.battleResult() == 0) {
         if(this.petSpeed >= this.monsterSpeed) {
            this.petUseSkill();
            // battleResult never returns a negative value, so "<= 0" here means the fight is still
            // going.
            if(this.battleResult() <= 0) {
               if(this.petSpeed > this.monsterSpeed << 1) {
                  this.petUseSkill();
                  if(this.battleResult() > 0) {
                     return;
                  }
               }

               this.monsterUseSkill();
               if(this.battleResult() > 0) {
                  return;
               }

               // Both sides have acted and both are alive, so the next round starts. Reaching the
               // break below means one side fell mid-round.
               continue;
            }
         } else {
            this.monsterUseSkill();
            if(this.battleResult() <= 0) {
               if(this.monsterSpeed > this.petSpeed << 1) {
                  this.monsterUseSkill();
                  if(this.battleResult() > 0) {
                     return;
                  }
               }

               this.petUseSkill();
               if(this.battleResult() <= 0) {
                  continue;
               }
            }
         }

         break;
      }
   }

   /**
    * Each learned skill bit is tried from the lowest up with a 20% chance, and the first success
    * is used. With all six learned, bit 0 fires on 20% of turns, bit 1 on 16%, bit 2 on 12.8%, and
    * so on. If none fires, the pet makes a plain attack.
    */
   private void petUseSkill() {
      int skill = 0;

      for(int bit = 0; bit < 6; ++bit) {
         if((this.petSkills >> bit & 1) == 1 && this.engine.random(100) < 20) {
            skill = bit + 1;
            break;
         }
      }

      int damage;
      String critText;
      switch(skill) {
      case 0:
         // A plain attack hits with a chance of 100 minus the monster's evasion percent. Damage is
         // attack minus defense, doubled on a crit and floored at 0: attack 120 against defense 80
         // deals 40, or 80 on a crit.
         if(this.engine.random(100) < 100 - this.monsterEvasion) {
            damage = this.petAttack - this.monsterDefense;
            if(this.engine.random(100) < this.petCritRate) {
               damage <<= 1;
               critText = "B\u1ea1o k\u00edch ";
               System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
            } else {
               critText = "";
            }

            if(damage < 0) {
               damage = 0;
            }

            this.monsterHp -= damage;
            if(this.monsterHp < 0) {
               this.monsterHp = 0;
            }

            this.logBattleMessage("Pet t\u1ea5n c\u00f4ng", this.petHp, this.monsterHp);
            this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
            System.out.println("\u602a\u8840=" + this.monsterHp);
            return;
         }

         // On a miss only a message is logged, and the monster's HP stays as it was.
         this.logBattleMessage("Pet t\u1ea5n c\u00f4ng ch\u00ednh x\u00e1c ", this.petHp, this.monsterHp);
         System.out.println("Pet \u0111\u00e1nh tr\u00fang qu\u00e1i v\u1eadt");
         return;
      case 1:
         // Skills skip the evasion roll and scale the attack-defense difference by integer tenths:
         // ×1.2 here, ×1.5 for skill 2 and ×2 for skill 3. A difference of 7 gives 7 * 12 / 10 =
         // 8. Crit doubling and the floor at 0 work as for a plain attack.
         damage = (this.petAttack - this.monsterDefense) * 12 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Chime");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Chime", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         return;
      case 2:
         damage = (this.petAttack - this.monsterDefense) * 15 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Curse");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Curse", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         return;
      case 3:
         damage = (this.petAttack - this.monsterDefense) * 20 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Burst");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Burst", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         return;
      case 4:
         // Skills 4, 5 and 6 repeat the multipliers of skills 1, 2 and 3 (×1.2, ×1.5, ×2) with
         // different log text.
         damage = (this.petAttack - this.monsterDefense) * 12 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Thorn");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Thorn", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         return;
      case 5:
         damage = (this.petAttack - this.monsterDefense) * 15 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Soul");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Soul", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         return;
      case 6:
         damage = (this.petAttack - this.monsterDefense) * 20 / 10;
         System.out.println("Pet s\u1eed d\u1ee5ng Burst");
         if(this.engine.random(100) < this.petCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Pet d\u00f9ng b\u1ea1o k\u00edch ");
         } else {
            critText = "";
         }

         if(damage < 0) {
            damage = 0;
         }

         this.monsterHp -= damage;
         if(this.monsterHp < 0) {
            this.monsterHp = 0;
         }

         this.logBattleMessage("Pet s\u1eed d\u1ee5ng Burst", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u602a\u8840=" + this.monsterHp);
         break;
      default:
         break;
      }
   }

   /**
    * Bits 0 to 3 of monsterSkills map to skills 1 to 4: a doubled-attack hit, haste, a heal and an
    * evasion boost. With no skill picked, the monster makes a plain attack.
    */
   private void monsterUseSkill() {
      int skill = 0;

      // haste and evasion can only be used once per fight
      for(int bit = 0; bit < 4; ++bit) {
         if((this.monsterSkills >> bit & 1) == 1 && (bit != 1 || !this.monsterSpeedBurst) && (bit != 3 || !this.monsterEvasionBoost) && this.engine.random(100) < 20) {
            skill = bit + 1;
            break;
         }
      }

      int damage;
      String critText;
      switch(skill) {
      case 0:
         if(this.engine.random(100) < 100 - this.petEvasion) {
            // Unlike the pet's attack, a monster hit deals at least 20 before any crit: attack 50
            // against defense 80 still deals 20, or 40 on a crit.
            if((damage = this.monsterAttack - this.petDefense) < 20) {
               damage = 20;
            }

            if(this.engine.random(100) < this.monsterCritRate) {
               damage <<= 1;
               critText = "B\u1ea1o k\u00edch ";
            } else {
               critText = "";
            }

            this.petHp -= damage;
            if(this.petHp < 0) {
               this.petHp = 0;
            }

            this.logBattleMessage("Ma th\u00fa c\u00f4ng k\u00edch", this.petHp, this.monsterHp);
            this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
            System.out.println("\u5ba0\u8840=" + this.petHp);
            return;
         }

         this.logBattleMessage("Ma th\u00fa c\u00f4ng k\u00edch tr\u00ed m\u1ea1ng", this.petHp, this.monsterHp);
         System.out.println("Ma th\u00fa kh\u00f4ng \u0111\u00e1nh tr\u00fang Pet");
         return;
      case 1:
         // This skill uses twice the monster's attack against the pet's defense, skips the evasion
         // roll and keeps the 20 minimum: 2 * 90 - 100 = 80.
         if((damage = (this.monsterAttack << 1) - this.petDefense) < 20) {
            damage = 20;
         }

         System.out.println("Ma th\u00fa g\u1ea5p \u0111\u00f4i c\u00f4ng k\u00edch");
         if(this.engine.random(100) < this.monsterCritRate) {
            damage <<= 1;
            critText = "B\u1ea1o k\u00edch ";
            System.out.println("Ma th\u00fa b\u1ea1o k\u00edch");
         } else {
            critText = "";
         }

         this.petHp -= damage;
         if(this.petHp < 0) {
            this.petHp = 0;
         }

         this.logBattleMessage("Ma th\u00fa s\u1eed d\u1ee5ng \u0111\u00f2n nghi\u00eam tr\u1ecdng", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ea1o th\u00e0nh " + damage + " \u0110i\u1ec3m " + critText + "S\u00e1t Th\u01b0\u01a1ng ", this.petHp, this.monsterHp);
         System.out.println("\u5ba0\u8840=" + this.petHp);
         return;
      case 2:
         // Haste doubles the monster's speed for the rest of the fight, which can give it the
         // first move or two actions per round.
         this.monsterSpeed <<= 1;
         this.monsterSpeedBurst = true;
         this.logBattleMessage("Ma th\u00fa s\u1eed d\u1ee5ng gia t\u1ed1c", this.petHp, this.monsterHp);
         this.logBattleMessage("T\u1ed1c \u0111\u1ed9 t\u0103ng m\u1ea1nh", this.petHp, this.monsterHp);
         System.out.println("T\u1ed1c \u0111\u1ed9 ");
         return;
      case 3:
         // The heal restores a tenth of max HP, capped at max: 1200 max HP restores 120. Unlike
         // haste and evasion, it can be used repeatedly.
         this.monsterHp += this.monsterMaxHp / 10;
         if(this.monsterHp > this.monsterMaxHp) {
            this.monsterHp = this.monsterMaxHp;
         }

         this.logBattleMessage("Ma th\u00fa s\u1eed d\u1ee5ng tr\u1ecb li\u1ec7u", this.petHp, this.monsterHp);
         this.logBattleMessage("Kh\u00f4i ph\u1ee5c 10% th\u1ec3 l\u1ef1c", this.petHp, this.monsterHp);
         System.out.println("\u52a0\u8840\uff0c\u602a\u8840=" + this.monsterHp);
         return;
      case 4:
         // Evasion rises by 10 percentage points, which lowers the hit chance of the pet's later
         // plain attacks.
         this.monsterEvasion += 10;
         this.monsterEvasionBoost = true;
         this.logBattleMessage("Ma th\u00fa s\u1eed d\u1ee5ng linh x\u1ea3o", this.petHp, this.monsterHp);
         this.logBattleMessage("N\u00e9 tr\u00e1nh t\u0103ng l\u00ean", this.petHp, this.monsterHp);
         System.out.println("+Eva");
         break;
      default:
         break;
      }
   }

   /**
    * 0 means the fight continues, 1 means the pet is down and 2 means the monster is down. The
    * pet's HP is tested first.
    */
   private int battleResult() {
      return this.petHp <= 0 ? 1 : (this.monsterHp <= 0 ? 2 : 0);
   }

   /**
    * Achievement 26 is granted only for beating the last challenge in the list.
    */
   private void grantRewards() {
      // Every win counts toward arenaWins, and achievement 25 is checked on each one.
      ++this.engine.arenaWins;
      this.engine.checkAchievement(25, true);
      if(this.selectedIndex == this.challengeLines.length - 1) {
         this.engine.checkAchievement(26, true);
      }

      Vector rewards = new Vector();
      String[] name = new String[]{""};
      // Fields 9 and 10 of the challenge line give the reward type and its value.
      int rewardType = Integer.parseInt(GameCanvas.splitString(this.challengeLines[this.selectedIndex], '|')[9]);
      int rewardValue = Integer.parseInt(GameCanvas.splitString(this.challengeLines[this.selectedIndex], '|')[10]);
      // Stacked rewards (types 2, 3 and 5) give 1 to 3 items, while type 1 always gives one.
      int amount = this.engine.random(3) + 1;
      // False when the bag refuses the item.
      boolean given = true;
      switch(rewardType) {
      case 1:
         given = this.engine.player.giveReward(rewardValue, 0, 1, false);
         GameCanvas.readPackedValue(this.engine.canvas.equipData, rewardValue, 0, 0, name, false);
         name[0] = GameCanvas.splitString(name[0], '/')[0];
         rewards.addElement(name[0] + " X" + 1);
         break;
      case 2: {
         // rewardValue picks a weapon class (tens) and optionally a subtype (units)
         Vector candidates = new Vector();

         // Scans stone records 0 to size/2 - 2, comparing the tens digit of field 4 with
         // rewardValue's. A units digit of 0 accepts any match: 30 accepts 30 to 39, while 32
         // accepts only 32. With no candidates nothing is given, and given stays true.
         for(int weapon = 0; weapon <= this.renderer.stoneData.size() / 2 - 2; ++weapon) {
            int weaponClass;
            if((weaponClass = GameCanvas.readPackedValue(this.renderer.stoneData, weapon, 4, 0, null, false)) / 10 == rewardValue / 10) {
               if(rewardValue % 10 == 0) {
                  candidates.addElement(String.valueOf(weapon));
               } else if(weaponClass % 10 == rewardValue % 10) {
                  candidates.addElement(String.valueOf(weapon));
               }
            }
         }

         if(candidates.size() > 0) {
            // A random candidate is chosen and its id is parsed back from the string form it was
            // stored in.
            byte weaponId = (byte)Integer.parseInt(candidates.elementAt((byte)this.engine.random(candidates.size())).toString());
            given = this.engine.player.giveReward(weaponId, 5, amount, false);
            GameCanvas.readPackedValue(this.engine.canvas.stoneData, weaponId, 0, 0, name, false);
            name[0] = GameCanvas.splitString(name[0], '/')[0];
            rewards.addElement(name[0] + " X" + amount);
         }
         break;
      }
      case 3:
         given = this.engine.player.giveReward(rewardValue, 6, amount, false);
         GameCanvas.readPackedValue(this.engine.canvas.consumableData, rewardValue, 0, 0, name, false);
         name[0] = GameCanvas.splitString(name[0], '/')[0];
         rewards.addElement(name[0] + " X" + amount);
         break;
      case 4: {
         // Gold varies by up to ±20%: a variance from -20 to 20 turns a value of 500 into 400 to
         // 600. The same amount is granted and shown.
         int variance = this.engine.random(41) - 20;
         this.engine.player.giveReward(rewardValue + rewardValue * variance / 100, 4, 0, false);
         rewards.addElement(" Gold " + (rewardValue + rewardValue * variance / 100));
         break;
      }
      case 5:
         this.engine.player.giveReward(rewardValue, 7, amount, false);
         GameCanvas.readPackedValue(this.engine.canvas.materialData, rewardValue, 0, 0, name, false);
         name[0] = GameCanvas.splitString(name[0], '/')[0];
         rewards.addElement(name[0] + " X" + amount);
         break;
      default:
         break;
      }

      // When the bag refuses an item, a message is shown that adds a texts entry, and no reward
      // list is shown.
      if(!given) {
         Dialog.of(this.engine).show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng," + this.engine.texts[39], null, 2);
         return;
      }

      // Up to three reward entries are joined with commas into one dialog.
      if(rewards.size() > 0) {
         String second = "";
         String third = "";
         String first = rewards.elementAt(0).toString();
         if(rewards.size() > 1) {
            second = "," + rewards.elementAt(1).toString();
         }

         if(rewards.size() > 2) {
            third = "," + rewards.elementAt(2).toString();
         }

         Dialog.of(this.engine).show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng,Nh\u1eadn \u0111\u01b0\u1ee3c " + first + second + third, null, 2);
         return;
      }

      // An unknown reward type, or a stone class with no candidates, ends here with the plain
      // success message.
      Dialog.of(this.engine).show("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng", null, 2);
   }
}

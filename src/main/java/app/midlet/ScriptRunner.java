/*
 * Interprets packed integer script words from GameHost.scripts and runs the per-frame behaviour of
 * non-hero units. An instance built from a GameHost is the interpreter; instances built with the
 * four-argument constructor only carry one script's cursor, trigger kind, condition state, bound
 * actor and last result, and are passed to runScript, which decodes each word with shifts and
 * masks and changes the game, hero, canvas and units directly. A command that has to wait writes a
 * result code into the runner and stops the scan, while a script scanned to its end is removed
 * from game.runners. updateActor moves each unit through phases kept in its state array, using
 * approachTarget, pickDestination, moveTo and runNextAction to set target tiles, walk actions and
 * queued item actions. redrawFrame, moveToward, isIdle and checkTarget advance the world by one 50
 * ms frame and return false, or return true once their condition holds.
 */
package app.midlet;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import unnamed.PurchaseDialog;

/**
 * Interpreter and runner data share this one class: the fields from scriptIndex to actor describe
 * a runner, while player, game, menu, nextStage, keyMask and branchFailed belong to the
 * interpreter.
 */
public final class ScriptRunner {
   /**
    * Canvas taken from game.canvas by the interpreter constructor and null in runner objects;
    * runScript uses it for input reset, unlock bytes in stateB, returnState, key events and music.
    */
   private GameCanvas player;
   /**
    * Null in runner objects, so runScript and the AI methods must be called on an interpreter
    * built with the GameHost constructor, with the runner passed as an argument.
    */
   private GameHost game;
   /**
    * Holds a DiscountDialog only between its creation and save() in the purchase branches; it is
    * set back to null straight after.
    */
   private DiscountDialog menu;
   /**
    * Row of game.scripts this runner executes; runScript compares that row with scripts[0] by
    * identity when deciding where the command-1 and command-2 target value goes.
    */
   int scriptIndex;
   /**
    * Condition value: a word runs only when its 4-bit condition is 0 or equals this. Command 12
    * sets it to the chosen option plus 1, and 16, which no 4-bit condition can match, makes
    * runScript drop the runner.
    */
   int state;
   /**
    * Index of the next word to examine; it advances past every word the scan passes and stays on
    * the word whose command stopped the scan, so the next runScript call starts by examining that
    * word again.
    */
   int pc;
   /**
    * Trigger kind compared with bits 28-31 of each word; for kind 4 every matching word also halts
    * the hero and clears input.
    */
   private int kind;
   /**
    * Set by stopping commands: 1 and 2 for yes/no branches, 3 for a failed item requirement, 5
    * after a choice, and 6 to 12, 14 and 15 for the other stopping commands; runScript never
    * resets it.
    */
   int resultCode;
   /**
    * Unit the script belongs to, or null; command 5 acts only when it is set, command 14 reads its
    * position, and the fallback target write goes into its attributes[2].
    */
   Unit actor;
   /**
    * Stage chosen by a command-1 mode-0 word; it sits on the interpreter, so it survives between
    * runScript calls and runners until a mode-1 word passes it to enterStage.
    */
   private int nextStage;
   /**
    * Bit set built by setKeyFlag from command-10 words; command 10 sub 12 clears it again.
    */
   private int keyMask = 0;
   /**
    * Collects failures of command-4 sub-6 comparisons until a sub-6 word with value 0 turns them
    * into result 1 or 2; as an interpreter field it spans runScript calls and runners.
    */
   boolean branchFailed;

   /**
    * Interpreter constructor: binds the game and its canvas, leaving all runner fields at zero.
    */
   public ScriptRunner(GameHost game) {
      this.game = game;
      this.player = game.canvas;
   }

   /**
    * Runner constructor: game and canvas stay null, and pc starts at 0, the first word of the
    * script.
    */
   public ScriptRunner(int scriptIndex, int kind, int state, Unit actor) {
      this.scriptIndex = scriptIndex;
      this.kind = kind;
      this.state = state;
      this.actor = actor;
   }

   /**
    * Executes words of one script from runner.pc until a command stops the scan or the script
    * ends. Only words whose trigger kind equals runner.kind, and whose condition is 0 or equals
    * runner.state, run; others are skipped. A null script or state 16 drops the runner from
    * runners at once. Returns true only when a kind-4 word matched, or when a scene load
    * ends the run.
    */
   final boolean runScript(ScriptRunner runner) {
      // Checking state 16 here means no word runs once a runner reaches it, wherever its pc is;
      // both exits of this method that remove the runner leave game.runners unchanged when the
      // runner was never in it, as Vector.removeElement does.
      if (this.game.scripts[runner.scriptIndex] != null && runner.state != 16) {
         boolean handled = false;
         // Resume from the saved position; index and runner.pc are equal at the start of every
         // loop pass.
         int index = runner.pc;

         // Leaving this loop with break scan skips the pc update at the bottom, which is how a
         // stopping command keeps pc on its own word.
         scan:
         while (index < this.game.scripts[runner.scriptIndex].length) {
            // Inside step, break step moves on to the next word at once, while a plain break out
            // of the command switch falls through to the target write after it; only command 1 in
            // modes 2 and 3 and command 2 end that way.
            step: {
               // Each script word packs the trigger kind (bits 28-31), the condition (bits 24-27) and the command (bits 20-23).
               int condition;
               // Example: word 0x41A00000 has kind 4, condition 1 and command 10, so it runs only
               // for a kind-4 runner whose state is 1; a word with condition 0 would run in any
               // state.
               if ((this.game.scripts[runner.scriptIndex][index] >> 28 & 15) == runner.kind && ((condition = this.game.scripts[runner.scriptIndex][index] >> 24 & 15) == 0 || condition == runner.state)) {
                  // Whatever its command, a matching kind-4 word first stops a hero that has no
                  // queued waypoints and is not in action 2: action 12 while flying, otherwise
                  // state[75] and state[22] are restored from state[31] and state[32] and the hero
                  // idles with its stored facings.
                  if (runner.kind == 4) {
                     if (this.game.player.waypoints.size() == 0) {
                        if (this.game.player.state[10] != 2) {
                           if (ScreenRenderer.flying) {
                              this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 12);
                           } else {
                              this.game.player.state[75] = this.game.player.state[31];
                              this.game.player.state[22] = this.game.player.state[32];
                              this.game.player.setAction(this.game.player.state[9], this.game.player.state[11], 0);
                           }
                        }
                     }

                     // Pending input is dropped and the run counts as handled even when the
                     // command below later stops the scan.
                     this.player.resetInput();
                     handled = true;
                  }

                  // Command values 0 to 14 have their own cases; 15 falls to the default and the
                  // scan simply moves on.
                  switch(this.game.scripts[runner.scriptIndex][index] >> 20 & 15) {
                  // Command 0: sets dialogLine, dialogMode and dialogCount (6, 4 and 6 bits wide),
                  // resets dialogPart and stops with result 8.
                  case 0: {
                     // Example: bits 14-19 holding 5, bits 10-13 holding 2 and bits 4-9 holding 3
                     // set dialogLine 5, dialogMode 2 and dialogCount 3, and dialogPart restarts
                     // at 0.
                     int dialogLine = this.game.scripts[runner.scriptIndex][index] >> 14 & 63;
                     int dialogMode = this.game.scripts[runner.scriptIndex][index] >> 10 & 15;
                     int dialogCount = this.game.scripts[runner.scriptIndex][index] >> 4 & 63;
                     this.game.dialogLine = dialogLine;
                     this.game.dialogMode = dialogMode;
                     this.game.dialogPart = 0;
                     this.game.dialogCount = dialogCount;
                     runner.resultCode = 8;
                     break scan;
                  }
                  case 1: {
                     // Command 1, mode 0 only records nextStage for a later mode 1 word, so the two
                     // words must appear in that order.
                     int mode = this.game.scripts[runner.scriptIndex][index] >> 18 & 3;
                     // first and second are 8-bit values and third is 2 bits; in mode 1 all three
                     // go to enterStage after nextStage, and first and second also give the tile
                     // the camera target is computed from.
                     int first = this.game.scripts[runner.scriptIndex][index] >> 10 & 255;
                     int second = this.game.scripts[runner.scriptIndex][index] >> 2 & 255;
                     int third = this.game.scripts[runner.scriptIndex][index] & 3;
                     if (mode == 0) {
                        this.nextStage = first;
                        break step;
                     }

                     // Mode 1 loads a scene and places the camera one tile ahead of the hero's
                     // facing. Clearing runners drops every pending runner, this one
                     // included, because the old scene's scripts no longer apply.
                     if (mode == 1) {
                        // cameraLocked is set before the scene changes, and scrollTo is called
                        // with the computed target so the view moves there before the next frame.
                        this.game.cameraLocked = true;
                        this.game.enterStage(this.nextStage, first, second, third, false);
                        short[] screen = new short[2];
                        this.game.mapToScreen(first + GameHost.directionOffsets[this.game.player.state[9]][0], second + GameHost.directionOffsets[this.game.player.state[9]][1], screen);
                        this.game.targetX = screen[0];
                        this.game.targetY = screen[1];
                        this.game.scrollTo(this.game.targetX, this.game.targetY, false, false);
                        // The sprite list is rebuilt holding only the hero and dirty is set to 127
                        // before the runners are cleared.
                        this.game.sprites.removeAllElements();
                        this.game.insertActor(this.game.player);
                        this.game.dirty = 127;
                        this.game.runners.removeAllElements();
                        // Returning true here skips the pc update and the end-of-script check; the
                        // runner is already gone with the cleared list.
                        return true;
                     }
                     break;
                  }
                  case 2:
                     break;
                  case 3: {
                     // Command 3 passes an 8-bit stage, a 7-bit flag index and a 5-bit value to
                     // visitFlag; low bits (3 << 12) | (10 << 5) | 4 give stage 3, flag 10 and
                     // value 4, and the scan continues.
                     int stage = this.game.scripts[runner.scriptIndex][index] >> 12 & 255;
                     int flagIndex = this.game.scripts[runner.scriptIndex][index] >> 5 & 127;
                     int value = this.game.scripts[runner.scriptIndex][index] & 31;
                     this.game.visitFlag(stage, flagIndex, value, true);
                     break step;
                  }
                  case 4: {
                     // Command 4 packs a 3-bit sub-command, a 7-bit value, a 5-bit option and a
                     // delta biased by 15: low bits 0 to 31 give -15 to 16, so 12 gives -3.
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 17 & 7;
                     int value = this.game.scripts[runner.scriptIndex][index] >> 10 & 127;
                     int option = this.game.scripts[runner.scriptIndex][index] >> 5 & 31;
                     int delta = (this.game.scripts[runner.scriptIndex][index] & 31) - 15;
                     switch(sub) {
                     case 0:
                        if (option == 1) {
                           // Example: value 2 sets the countdown to 1200; option 4 clears it, and
                           // option 2 only toggles whether it is shown.
                           this.game.scriptTimer = value * 600;
                        } else if (option == 2) {
                           if (value == 0) {
                              this.game.scriptTimerShown = true;
                           } else if (value == 1) {
                              this.game.scriptTimerShown = false;
                           }
                        } else if (option == 3) {
                           // Option 3 is a branch: result 1 while scriptTimer (the script-set
                           // countdown that drawHud shows) is above 0, 2 otherwise.
                           if (this.game.scriptTimer > 0) {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 1;
                              break scan;
                           }

                           this.game.stateField(0, 18, true);
                           runner.resultCode = 2;
                           break scan;
                        } else if (option == 4) {
                           this.game.scriptTimer = 0;
                        }
                        break;
                     case 1:
                        // Sub 1 stores option and value as petMenuMode and petMenuValue, drops
                        // every stacked screen and sets returnState 4 on the canvas; the scan then
                        // continues with the next word.
                        this.game.stateField(0, 17, true);
                        this.game.petMenuMode = (byte)option;
                        this.game.petMenuValue = (byte)value;
                        this.game.screens.removeAllElements();
                        this.game.screens.trimToSize();
                        this.player.returnState = 4;
                        break;
                     case 2:
                        // Sub 2 with value 0 does nothing. Values 1 to 3 each guard an unlock: a
                        // granted unlock ends the branch with result 1, while a false return from
                        // PurchaseDialog.purchase leaves the sub switch and the scan continues
                        // with the next word.
                        if (value != 0) {
                           if (value == 1) {
                              // Already unlocked: result 1 without another purchase or save;
                              // flying is cleared only when stateB[7] is 0.
                              if (this.player.stateB[6] > 0) {
                                 if (this.player.stateB[7] == 0) {
                                    ScreenRenderer.flying = false;
                                 }

                                 this.game.stateField(0, 18, true);
                                 runner.resultCode = 1;
                                 break scan;
                              }

                              // On success the purchase is recorded, flying is cleared, stateB[6]
                              // becomes 1 and DiscountDialog.save stores it before result 1.
                              if (PurchaseDialog.purchase(MainMIDlet.instance, this.player, "K\u00edch ho\u1ea1t to\u00e0n b\u1ed9 tr\u00f2 ch\u01a1i, c\u1ea7n nh\u1eafn tin.", "147", "10", "00", "01", 40)) {
                                 PurchaseDialog.record("00", 0);
                                 ScreenRenderer.flying = false;
                                 this.player.stateB[6] = 1;
                                 this.menu = new DiscountDialog(this.game);
                                 this.menu.save();
                                 this.menu = null;
                                 this.game.stateField(0, 18, true);
                                 runner.resultCode = 1;
                                 break scan;
                              }
                           } else {
                              if (value == 2) {
                                 // When stateB[3] is already 1 the purchase is skipped, but the
                                 // record, save and result 1 below still run.
                                 if (this.player.stateB[3] != 1 && !PurchaseDialog.purchase(MainMIDlet.instance, this.player, "K\u00edch ho\u1ea1t t\u1ea5t c\u1ea3 v\u0169 kh\u00ed, c\u1ea7n nh\u1eafn tin.", "147", "10", "04", "01", 20)) {
                                    break;
                                 }

                                 PurchaseDialog.record("04", 0);
                                 this.player.stateB[3] = 1;
                                 this.menu = new DiscountDialog(this.game);
                                 this.menu.save();
                                 this.menu = null;
                                 this.game.stateField(0, 18, true);
                                 runner.resultCode = 1;
                                 break scan;
                              }

                              if (value == 3) {
                                 // The message is shown only while stateB[4] is 0, before the
                                 // purchase is offered; as for value 2, an existing unlock skips
                                 // the purchase but still records, saves and returns result 1.
                                 if (this.player.stateB[4] == 0) {
                                    Dialog.of(this.game).show("B\u1ea3o r\u01b0\u01a1ng \u0111\u00e3 kh\u00f3a ", null, 2);
                                 }

                                 if (this.player.stateB[4] != 1 && !PurchaseDialog.purchase(MainMIDlet.instance, this.player, "K\u00edch ho\u1ea1t t\u1ea5t c\u1ea3 b\u1ea3o r\u01b0\u01a1ng, c\u1ea7n nh\u1eafn tin.", "147", "10", "06", "01", 20)) {
                                    break;
                                 }

                                 PurchaseDialog.record("06", 0);
                                 this.player.stateB[4] = 1;
                                 this.menu = new DiscountDialog(this.game);
                                 this.menu.save();
                                 this.menu = null;
                                 this.game.stateField(0, 18, true);
                                 runner.resultCode = 1;
                                 break scan;
                              }

                              // Values 4 to 9 and 14 each set one hero flag, mark a stateField
                              // slot, drop the screen stack and set returnState 4 without stopping
                              // the scan; values 10 to 12 and 15 only change a single field.
                              if (value == 4) {
                                 this.game.player.flagZ = true;
                                 this.game.stateField(0, 9, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 5) {
                                 this.game.player.flagAb = true;
                                 this.game.stateField(0, 7, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 6) {
                                 this.game.player.flagR = true;
                                 this.game.stateField(0, 8, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 7) {
                                 this.game.player.flagT = true;
                                 this.game.stateField(0, 7, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 8) {
                                 this.game.player.flagV = true;
                                 this.game.stateField(0, 7, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 9) {
                                 this.game.player.flagX = true;
                                 this.game.stateField(0, 6, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                              } else if (value == 10) {
                                 this.game.player.resetCount = 0;
                              } else if (value == 11) {
                                 this.game.player.flagAp = true;
                              } else if (value == 12) {
                                 this.game.player.flagAd = true;
                              } else if (value == 13) {
                                 // Turn state 0 is moved to 1 before advancing, so
                                 // updateMinimapScale never starts from 0 here.
                                 if (this.game.minimapMode == 0) {
                                    this.game.minimapMode = 1;
                                 }

                                 this.game.updateMinimapScale();
                              } else if (value == 14) {
                                 this.game.player.giveReward(0, 7, 10, false);
                                 this.game.stateField(0, 12, true);
                                 this.game.screens.removeAllElements();
                                 this.game.screens.trimToSize();
                                 this.player.returnState = 4;
                                 this.game.player.petUnlocked = true;
                              } else if (value == 15) {
                                 this.player.flagR = true;
                              }
                           }
                        }
                        break;
                     case 3:
                        // Sub 3: value 0 sets the hero's flagAk, value 1 clears flying, and other
                        // values do nothing.
                        if (value == 0) {
                           this.game.player.flagAk = true;
                        } else if (value == 1) {
                           ScreenRenderer.flying = false;
                        }
                        break;
                     case 4:
                        // Sub 4 adds delta to visited[value][option]; the byte cast wraps, so 120
                        // plus 16 stores -120.
                        this.game.visited[value][option] = (byte)(this.game.visited[value][option] + delta);
                        break;
                     case 5:
                        // Sub 5 writes (value 0) or adds (value 1) delta to scriptSwitches; option
                        // is 1-based, so option 1 addresses slot 0.
                        if (value == 0) {
                           this.game.scriptSwitches[option - 1] = (byte)delta;
                        } else if (value == 1) {
                           this.game.scriptSwitches[option - 1] += delta;
                        }
                        break;
                     case 6:
                        // A sub-6 word with value 0 closes the test: result 2 if any earlier
                        // comparison failed, else 1; clearing branchFailed lets the next test
                        // start fresh.
                        if (value == 0) {
                           if (this.branchFailed) {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 2;
                           } else {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 1;
                           }

                           this.branchFailed = false;
                           break scan;
                        }

                        // Values 1 to 31 compare scriptSwitches[value - 1] with delta without
                        // stopping: with 5 in the slot and delta 4, option 0 passes because 5 is
                        // not below 4, while option 1 fails because 5 >= 4. Values above 31
                        // compare nothing.
                        if (value >= 1 && value <= 31) {
                           if (option == 0) {
                              if (this.game.scriptSwitches[value - 1] < delta) {
                                 this.branchFailed = true;
                              }
                           } else if (option == 1 && this.game.scriptSwitches[value - 1] >= delta) {
                              this.branchFailed = true;
                           }
                        }
                        break;
                     case 7:
                        if (option == 0) {
                           // Option 0 copies hitPoints[1] into hitPoints[0] and attributes[6] into
                           // attributes[4] before asking; a yes opens a DiscountDialog overlay and
                           // keeps the canvas state to go back to.
                           this.game.player.hitPoints[0] = this.game.player.hitPoints[1];
                           this.game.player.attributes[4] = this.game.player.attributes[6];
                           if (Dialog.of(this.game).confirm(this.player.getString(4, 9), 0)) {
                              this.player.overlay = new DiscountDialog(this.game);
                              this.player.previousState = GameCanvas.state;
                              GameCanvas.state = GameCanvas.OVERLAY;
                              this.player.dialogOpen = true;
                           }
                        } else if (option == 1) {
                           // Option 1 runs the words of kind value in script row 0 at once, nested
                           // inside this run with a throwaway runner; that runner's result code is
                           // not copied here.
                           this.startScript(value, true);
                        } else if (option == 2) {
                           // Option 2 branches on the coin count: at least value gives result 1,
                           // fewer gives result 2.
                           if (this.game.coins < value) {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 2;
                              break scan;
                           }

                           this.game.stateField(0, 18, true);
                           runner.resultCode = 1;
                           break scan;
                        }
                        break;
                     default:
                        break;
                     }
                     break step;
                  }
                  case 5:
                     // Command 5 reconfigures the bound actor: a 6-bit marker into state[13], the
                     // id commands 9 and 13 look units up by, an 11-bit stat value loaded with a
                     // 1-bit kind, and a 2-bit facing used for both facing arguments of an idle
                     // action. Without an actor the word is skipped.
                     if (runner.actor != null) {
                        int marker = this.game.scripts[runner.scriptIndex][index] >> 14 & 63;
                        int statKind = this.game.scripts[runner.scriptIndex][index] >> 13 & 1;
                        int statValue = this.game.scripts[runner.scriptIndex][index] >> 2 & 2047;
                        int facing = this.game.scripts[runner.scriptIndex][index] & 3;
                        runner.actor.state[13] = (byte)marker;
                        runner.actor.loadStats(statKind, statValue, false);
                        runner.actor.setAction(facing, facing, 0);
                     }
                     break step;
                  case 6: {
                     // Command 6 gives an item: the 2-bit sub picks the item type (0 gives 4, 1
                     // gives 0, 2 gives 6, 3 gives 5), amount is 8 bits and value is the low 10
                     // bits minus 500, so 0 to 1023 becomes -500 to 523.
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 18 & 3;
                     int amount = this.game.scripts[runner.scriptIndex][index] >> 10 & 255;
                     int value = (this.game.scripts[runner.scriptIndex][index] & 1023) - 500;
                     int itemType = 0;
                     switch(sub) {
                     case 0:
                        itemType = 4;
                        break;
                     case 1:
                        itemType = 0;
                        break;
                     case 2:
                        itemType = 6;
                        break;
                     case 3:
                        itemType = 5;
                        break;
                     case 4:
                        itemType = 7;
                        break;
                     default:
                        break;
                     }

                     if (sub == 0) {
                        // For sub 0 the amount is ten times the biased value: low bits 512 give
                        // value 12 and amount 120.
                        amount = value * 10;
                     }

                     if (!this.game.player.giveReward(amount, itemType, value, true)) {
                        // The item could not be taken, so it is dropped next to the hero.
                        short[] drop = new short[5];
                        short[] screen = new short[2];
                        // The drop position is the hero tile plus spawner.offsets[0], converted to
                        // screen coordinates. Layout: amount, screen x, screen y, type, value.
                        int dropX = this.game.player.state[0] + this.game.spawner.offsets[0][0];
                        int dropY = this.game.player.state[1] + this.game.spawner.offsets[0][1];
                        drop[0] = (short)amount;
                        drop[3] = (short)itemType;
                        drop[4] = (short)value;
                        this.game.mapToScreen(dropX, dropY, screen);
                        drop[1] = screen[0];
                        drop[2] = screen[1];
                        this.game.spawner.markers.addElement(drop);
                     }
                     break step;
                  }
                  case 7: {
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 17 & 7;
                     // Command 7 adds a 17-bit amount, up to 131071, to experience (sub 0), stat
                     // points (sub 1) or skill points (sub 2); other subs do nothing.
                     int amount = this.game.scripts[runner.scriptIndex][index] & 131071;
                     if (sub == 0) {
                        this.game.player.addExperience(amount, true);
                     } else if (sub == 1) {
                        this.game.player.statPoints += amount;
                     } else if (sub == 2) {
                        this.game.player.skillPoints += amount;
                     }
                     break step;
                  }
                  case 8: {
                     // current is the stage number read through stateField(2, 0, false) and
                     // compared with group below.
                     int current = this.game.stateField(2, 0, false);
                     int group = this.game.scripts[runner.scriptIndex][index] >> 12 & 255;
                     int entry = this.game.scripts[runner.scriptIndex][index] >> 5 & 127;
                     int value = this.game.scripts[runner.scriptIndex][index] & 31;
                     // Groups without a visited row are ignored; value 0 leaves the entry
                     // unchanged but the ally change below still applies.
                     if (this.game.visited[group] != null) {
                        if (value > 0) {
                           this.game.visited[group][entry] = (byte)value;
                        }

                        if (group == current) {
                           for(int i = 0; i < this.game.allies.size(); ++i) {
                              Unit unit;
                              // On the current stage every ally whose state[8] equals entry gets
                              // state[7] = -1, and updateActor leaves units with a negative
                              // state[7] alone.
                              if ((unit = (Unit)this.game.allies.elementAt(i)).state[8] == entry) {
                                 unit.state[7] = -1;
                              }
                           }
                        }
                     }
                     break step;
                  }
                  case 9: {
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 17 & 7;
                     // unitId 0 selects no unit, 1 the hero, and 2 to 31 the first ally with
                     // frames whose state[13] equals it; target stays null when nothing matches.
                     int unitId = this.game.scripts[runner.scriptIndex][index] >> 12 & 31;
                     int upper = this.game.scripts[runner.scriptIndex][index] >> 6 & 63;
                     int lower = this.game.scripts[runner.scriptIndex][index] & 63;
                     Unit target = null;
                     if (unitId > 1) {
                        for(int i = 0; i < this.game.allies.size(); ++i) {
                           if (((Unit)this.game.allies.elementAt(i)).frames != null && ((Unit)this.game.allies.elementAt(i)).state[13] == unitId) {
                              target = (Unit)this.game.allies.elementAt(i);
                              break;
                           }
                        }
                     } else if (unitId == 1) {
                        target = this.game.player;
                     }

                     // Sub 0 sends the target along a path to tile (upper, lower) and needs a
                     // found target; it uses game.tasks as the interpreter for moveTo, and the
                     // path work is skipped when game.pathfinder is null.
                     switch(sub) {
                     case 0: {
                        // A target whose state[13] is 1 and whose state[10] is 12 sets the hero's
                        // flagG first.
                        if (target.state[13] == 1 && target.state[10] == 12) {
                           this.game.player.flagG = true;
                        }

                        // While scriptBusy is set, updateActor returns early for every unit type
                        // except 0.
                        this.game.scriptBusy = true;
                        ScriptRunner mover = this.game.tasks;
                        byte goalY = (byte)lower;
                        byte goalX = (byte)upper;
                        if (mover.game.pathfinder != null) {
                           // Other units block the path while it is searched.
                           if (target == mover.game.player) {
                              for(int i = 0; i < mover.game.allies.size(); ++i) {
                                 Unit other;
                                 if ((other = (Unit)mover.game.allies.elementAt(i)).frames != null) {
                                    mover.game.pathfinder.block(other.state[0], other.state[1]);
                                 }
                              }
                           } else {
                              mover.game.pathfinder.block(mover.game.player.state[0], mover.game.player.state[1]);
                           }

                           mover.game.pathfinder.findPath(target.state[0], target.state[1], goalX, goalY, GameHost.directionOffsets);
                           // The path is copied into a fresh Vector before the pathfinder's lists
                           // are emptied below, so the target keeps its own waypoints.
                           target.waypoints = new Vector();

                           for(int i = 0; i < mover.game.pathfinder.path.size(); ++i) {
                              target.waypoints.addElement(mover.game.pathfinder.path.elementAt(i));
                           }

                           Camera finder = mover.game.pathfinder;
                           finder.openList.removeAllElements();
                           finder.openList.trimToSize();
                           finder.closedList.removeAllElements();
                           finder.closedList.trimToSize();
                           finder.path.removeAllElements();
                           finder.path.trimToSize();
                           // The tiles released here are chosen by the same target test as the
                           // blocked ones above, the allies for the hero and the hero for anyone
                           // else.
                           if (target == mover.game.player) {
                              for(int i = 0; i < mover.game.allies.size(); ++i) {
                                 Unit other;
                                 if ((other = (Unit)mover.game.allies.elementAt(i)).frames != null) {
                                    mover.game.pathfinder.unblock(other.state[0], other.state[1]);
                                 }
                              }
                           } else {
                              mover.game.pathfinder.unblock(mover.game.player.state[0], mover.game.player.state[1]);
                           }

                           // The first waypoint becomes the first walk step; an empty path leaves
                           // the target idle where it stands.
                           if (target.waypoints.size() != 0) {
                              mover.moveTo(target, ((short[])target.waypoints.firstElement())[0], ((short[])target.waypoints.firstElement())[1]);
                           } else {
                              target.setAction(target.state[9], target.state[11], 0);
                           }
                        }
                        break;
                     }
                     case 1:
                        // Sub 1 stops with result 10; for an ally id it also sets game.suspended,
                        // which stops redrawFrame from making the effect layer follow the hero,
                        // and marks the ally interactable.
                        this.game.scriptBusy = true;
                        if (unitId > 1) {
                           this.game.suspended = true;
                           target.interactable = true;
                        }

                        runner.resultCode = 10;
                        break scan;
                     case 2:
                        // Sub 2 starts action lower facing upper and stops with result 11;
                        // focusActor, pursueState and the false targetReached are what checkTarget
                        // polls. Without a target the scan continues.
                        if (target != null) {
                           this.game.scriptBusy = true;
                           this.game.awaitingActionEnd = true;
                           target.turnDone = false;
                           target.setAction(upper, upper, lower);
                           this.game.targetReached = false;
                           this.game.focusActor = target;
                           this.game.pursueState = lower;
                           runner.resultCode = 11;
                           break scan;
                        }
                        break;
                     case 3: {
                        // Sub 3 spawns an effect at tile (upper, lower); here unitId is passed to
                        // spawnEffect as a parameter and no unit is looked up by it.
                        short[] screen = new short[2];
                        this.game.mapToScreen(upper, lower, screen);
                        this.game.spawner.spawnEffect(screen[0], screen[1], 0, unitId, 80, null);
                        break;
                     }
                     case 4:
                        if (target != null) {
                           // Sub 4 sets the action without waiting; action 11 also turns flying
                           // on, and a target whose state[10] is 5 after setAction gets state[46]
                           // = 7 and sets Unit.defeatPlaying.
                           target.setAction(upper, upper, lower);
                           if (lower == 11) {
                              ScreenRenderer.flying = true;
                           }

                           target.turnDone = false;
                           if (target.state[10] == 5) {
                              target.state[46] = 7;
                              Unit.defeatPlaying = true;
                           }
                        }
                        break;
                     case 5:
                        // Sub 5 uses unitId as a selector: 0 sets a shake, 1 sets fadeOut, 2 hides
                        // or shows the hero with result 6, 3 sets spawning with result 9, 4 sets
                        // the canvas flagY, 5 scrolls to a tile with result 7, 6 starts or stops a
                        // long shake, and 7 writes an item slot.
                        if (unitId == 0) {
                           this.game.effects.shakeTimer = (byte)upper;
                           this.game.effects.shakePower = (byte)lower;
                        } else if (unitId == 1) {
                           if (upper == 1) {
                              this.game.effects.fadeOut = true;
                           } else {
                              this.game.effects.fadeOut = false;
                           }
                        } else if (unitId == 2) {
                           if (upper == 1) {
                              this.game.player.state[75] = this.game.player.state[31];
                              this.game.player.hidden = true;
                              this.game.effects.timed = true;
                              this.game.effects.timer = 0;
                              this.game.effects.interrupted = false;
                              runner.resultCode = 6;
                              break scan;
                           }

                           this.game.player.hidden = false;
                           this.game.effects.timed = false;
                           runner.resultCode = 6;
                           break scan;
                        } else if (unitId == 3) {
                           this.game.spawnCount = 0;
                           // Example: upper 5 allows 50 spawns; spawnCount restarts at 0 and lower
                           // 1 enables autoSpawn.
                           this.game.spawnLimit = upper * 10;
                           if (lower == 1) {
                              this.game.autoSpawn = true;
                           } else {
                              this.game.autoSpawn = false;
                           }

                           runner.resultCode = 9;
                           break scan;
                        } else if (unitId == 4) {
                           if (upper == 1) {
                              this.player.flagY = true;
                           } else {
                              this.player.flagY = false;
                           }
                        } else if (unitId == 5) {
                           short[] screen = new short[2];
                           this.game.mapToScreen(upper, lower, screen);
                           this.game.scrollGoalX = screen[0];
                           this.game.scrollGoalY = screen[1];
                           this.game.scriptBusy = true;
                           runner.resultCode = 7;
                           break scan;
                        } else if (unitId == 6) {
                           if (upper == 1) {
                              // Upper 1 sets shakeTimer to 30000 and any other value sets it to 0,
                              // while lower becomes the power either way.
                              this.game.effects.shakeTimer = 30000;
                              this.game.effects.shakePower = (byte)lower;
                           } else {
                              this.game.effects.shakeTimer = 0;
                              this.game.effects.shakePower = (byte)lower;
                           }
                        } else if (unitId == 7) {
                           // Writes item id lower into itemGrid[upper][0] and attributes[upper +
                           // 15], and the value read from equipData at index lower - 1 into
                           // itemGrid[upper][10].
                           this.game.player.itemGrid[upper][0] = (short)lower;
                           this.game.player.itemGrid[upper][10] = (short)GameCanvas.readPackedValue(this.player.equipData, lower - 1, 14, 0, null, false);
                           this.game.player.attributes[upper + 15] = (short)lower;
                        }
                        break;
                     case 6:
                        // Sub 6: id 0 sets locked from upper and hidden from lower, each true only
                        // for 1; id 1 requests exit, clears all runners and returns false at once.
                        if (unitId == 0) {
                           if (upper == 1) {
                              this.game.player.locked = true;
                           } else {
                              this.game.player.locked = false;
                           }

                           if (lower == 1) {
                              this.game.player.hidden = true;
                           } else {
                              this.game.player.hidden = false;
                           }
                        } else if (unitId == 1) {
                           this.game.exitRequested = true;
                           this.game.runners.removeAllElements();
                           return false;
                        }
                        break;
                     case 7:
                        // Track numbers are stored one higher, so 1 in upper or lower passes 0 to
                        // playMusic.
                        this.player.playMusic(upper - 1, lower - 1);
                        break;
                     default:
                        break;
                     }
                     break step;
                  }
                  case 10: {
                     // Command 10 packs a 4-bit sub, a 6-bit slot (0 to 63), an 8-bit amount and
                     // 2-bit extra; subs that end with a plain break fall to the break scan after
                     // the switch and stop, while break step continues.
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 16 & 15;
                     int slotIndex = this.game.scripts[runner.scriptIndex][index] >> 10 & 63;
                     int amount = this.game.scripts[runner.scriptIndex][index] >> 2 & 255;
                     int extra = this.game.scripts[runner.scriptIndex][index] & 3;
                     switch(sub) {
                     case 1:
                        // Sub 1 with amount 1 offers quest slot slotIndex: pendingItem is cleared,
                        // returnState 18 is set, a QuestScreen is pushed only when no screen is
                        // stacked, and the scan stops with result 12. Any other amount is stored
                        // as the slot status, slotStats[slot][0].
                        if (amount == 1) {
                           this.game.offeredQuest = (byte)slotIndex;
                           this.game.pendingItem = -1;
                           this.player.returnState = 18;
                           if (this.game.screens.size() == 0) {
                              BaseScreen.screenIndex = 5;
                              BaseScreen.subMode = 1;
                              QuestScreen screen = new QuestScreen(this.game);
                              this.game.screens.addElement(screen);
                           }

                           this.game.slotIndex = slotIndex;
                           runner.resultCode = 12;
                           break;
                        }

                        this.game.slotStats[slotIndex][0] = (byte)amount;
                        break step;
                     case 2:
                        // Sub 2 tests the slot status: amount 1 accepts status 1 or 2, any other
                        // amount needs an exact match, so amount 3 with status 3 gives result 1
                        // and with status 1 gives result 2.
                        if (amount == 1) {
                           if (this.game.slotStats[slotIndex][0] != amount && this.game.slotStats[slotIndex][0] != 2) {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 2;
                              break;
                           }

                           this.game.stateField(0, 18, true);
                           runner.resultCode = 1;
                           break;
                        }

                        if (this.game.slotStats[slotIndex][0] == amount) {
                           this.game.stateField(0, 18, true);
                           runner.resultCode = 1;
                           break;
                        }

                        this.game.stateField(0, 18, true);
                        runner.resultCode = 2;
                        break;
                     case 3:
                        // Sub 3 adds amount to the progress value slotStats[slot][4] only while
                        // the status is 1 or 2.
                        if (this.game.slotStats[slotIndex][0] != 1 && this.game.slotStats[slotIndex][0] != 2) {
                           break step;
                        }

                        this.game.slotStats[slotIndex][4] += amount;
                        break step;
                     case 4:
                        // Slot kinds other than 1 and 3 compare progress with the goal; kinds 1
                        // and 3 check the requirement (meetsRequirement) instead.
                        if (this.game.slotStats[slotIndex][1] != 1 && this.game.slotStats[slotIndex][1] != 3) {
                           // Example: progress 4 against a goal slotStats[slot][3] of 5 gives
                           // result 2, and progress 5 gives result 1.
                           if (this.game.slotStats[slotIndex][4] >= this.game.slotStats[slotIndex][3]) {
                              this.game.stateField(0, 18, true);
                              runner.resultCode = 1;
                              break;
                           }

                           this.game.stateField(0, 18, true);
                           runner.resultCode = 2;
                           break;
                        }

                        if (this.game.player.meetsRequirement(extra, amount, this.game.slotStats[slotIndex][3])) {
                           this.game.stateField(0, 18, true);
                           runner.resultCode = 1;
                           break;
                        }

                        this.game.stateField(0, 18, true);
                        runner.resultCode = 2;
                        break;
                     case 5:
                        // Sub 5 sets an effectIndex: slot 1 means the hero, other slots the first
                        // ally with frames whose state[8] equals slotIndex; amount 0 leaves it
                        // unchanged.
                        if (slotIndex == 1) {
                           if (amount > 0) {
                              this.game.player.effectIndex = (byte)amount;
                           }
                           break step;
                        }

                        for(int i = 0; i < this.game.allies.size(); ++i) {
                           Unit unit;
                           if ((unit = (Unit)this.game.allies.elementAt(i)).frames != null && unit.state[8] == slotIndex) {
                              if (amount > 0) {
                                 unit.effectIndex = (byte)amount;
                              }
                              break;
                           }
                        }
                        break step;
                     case 10:
                        // Sub 10 records the key bit and continues; sub 11 records it and stops
                        // with result 14.
                        if (slotIndex != -1) {
                           this.setKeyFlag(slotIndex, amount, extra);
                        }
                        break step;
                     case 11:
                        if (slotIndex != -1) {
                           this.setKeyFlag(slotIndex, amount, extra);
                        }

                        runner.resultCode = 14;
                        break;
                     case 12:
                        if (slotIndex != -1) {
                           this.setKeyFlag(slotIndex, amount, extra);
                        }

                        // Sub 12 clears the mask, feeds a press and then a release of the mapped
                        // key code to the canvas, passes the value read by stateField(0, 0, false)
                        // back into stateField(0, ..., true), and stops with result 15.
                        this.keyMask = 0;
                        this.player.keyPressed(mapKeyCode(slotIndex));
                        this.player.keyReleased(mapKeyCode(slotIndex));
                        this.game.stateField(0, this.game.stateField(0, 0, false), true);
                        runner.resultCode = 15;
                        break;
                     default:
                        // Subs 0, 6 to 9 and 13 to 15 go to spawner.setParam with their sub
                        // number, and the scan continues.
                        this.game.spawner.setParam(sub, slotIndex, amount);
                        break step;
                     }
                     break scan;
                  }
                  case 11: {
                     // Command 11 packs a 3-bit index into this script's dialogTable row, a 2-bit
                     // item type, an 8-bit item id and a 7-bit required count.
                     int textIndex = this.game.scripts[runner.scriptIndex][index] >> 17 & 7;
                     int itemType = this.game.scripts[runner.scriptIndex][index] >> 15 & 3;
                     int itemId = this.game.scripts[runner.scriptIndex][index] >> 7 & 255;
                     int count;
                     // A count of 0 skips the requirement check; a failed check stops with result 3
                     // before the question.
                     if ((count = this.game.scripts[runner.scriptIndex][index] & 127) > 0 && !this.game.player.meetsRequirement(itemType, itemId, count)) {
                        this.game.stateField(0, 18, true);
                        runner.resultCode = 3;
                        break scan;
                     }

                     // Yes gives result 1 and no gives result 2.
                     if (Dialog.of(this.game).confirm(this.game.dialogTable[runner.scriptIndex][textIndex], 0)) {
                        this.game.stateField(0, 18, true);
                        runner.resultCode = 1;
                        break scan;
                     }

                     this.game.stateField(0, 18, true);
                     runner.resultCode = 2;
                     break scan;
                  }
                  case 12: {
                     int textIndex = this.game.scripts[runner.scriptIndex][index] >> 14 & 63;
                     // Command 12 packs a 6-bit text index and a 6-bit multi field; any non-zero
                     // multi passes true to choose.
                     int multi = this.game.scripts[runner.scriptIndex][index] >> 8 & 63;
                     String[] lines;
                     // Example: text "Go?\nLeft\nRight" gives title "Go?" and options Left and
                     // Right; if choose returns 1, state becomes 2 so words with condition 2 run
                     // next. Text without a newline opens no dialog and keeps the state, but the
                     // scan still stops with result 5.
                     if ((lines = GameCanvas.splitString(this.game.dialogTable[runner.scriptIndex][textIndex], '\n')).length > 1) {
                        String title = lines[0];
                        String[] options = new String[lines.length - 1];

                        for(int i = 0; i < options.length; ++i) {
                           options[i] = lines[i + 1];
                        }

                        int choice;
                        if (multi == 0) {
                           choice = Dialog.of(this.game).choose(title, options, false);
                        } else {
                           choice = Dialog.of(this.game).choose(title, options, true);
                        }

                        runner.state = choice + 1;
                     }

                     this.game.stateField(0, 18, true);
                     runner.resultCode = 5;
                     break scan;
                  }
                  case 13: {
                     // Command 13 packs a 4-bit unit id looked up as in command 9 (0 none, 1 hero,
                     // otherwise by state[13]), a 2-bit sub and two 7-bit values.
                     int unitId = this.game.scripts[runner.scriptIndex][index] >> 16 & 15;
                     int sub = this.game.scripts[runner.scriptIndex][index] >> 14 & 3;
                     int upper = this.game.scripts[runner.scriptIndex][index] >> 7 & 127;
                     int lower = this.game.scripts[runner.scriptIndex][index] & 127;
                     Unit target = null;
                     if (unitId > 1) {
                        for(int i = 0; i < this.game.allies.size(); ++i) {
                           if (((Unit)this.game.allies.elementAt(i)).frames != null && ((Unit)this.game.allies.elementAt(i)).state[13] == unitId) {
                              target = (Unit)this.game.allies.elementAt(i);
                              break;
                           }
                        }
                     } else if (unitId == 1) {
                        target = this.game.player;
                     }

                     switch(sub) {
                     case 0:
                        // Sub 0 teleports the hero to tile (upper, lower) and has mapToScreen
                        // write the matching screen position into its attributes.
                        this.game.player.state[0] = (byte)upper;
                        this.game.player.state[1] = (byte)lower;
                        this.game.mapToScreen(upper, lower, this.game.player.attributes);
                        break;
                     case 1: {
                        // Sub 1 creates an ally from sprite spriteGroups[1][unitId];
                        // allocate(true) is used only when the sprite has a frame table and bits
                        // 4-9 of its offset are not 50. The new ally gets state[8] = lower,
                        // matched by commands 8 and 10, and state[13] = upper, matched by commands
                        // 9 and 13.
                        Unit spawned = new Unit(this.game);
                        short sprite = this.game.spriteGroups[1][unitId];
                        int offset = this.player.frameOffsets[sprite];
                        short[][] frameData;
                        if ((frameData = this.player.frameTable[sprite]) != null && (offset >> 4 & 63) != 50) {
                           spawned.allocate(true);
                        } else {
                           spawned.allocate(false);
                        }

                        spawned.setup(0, 0, frameData, offset, 0, sprite);
                        this.game.allies.addElement(spawned);
                        spawned.state[8] = (byte)lower;
                        spawned.state[13] = (byte)upper;
                        break;
                     }
                     case 2:
                        // Sub 2 also sets state[2] and state[3], the centre around which
                        // updateActor picks wander tiles.
                        target.state[0] = target.state[2] = (byte)upper;
                        target.state[1] = target.state[3] = (byte)lower;
                        this.game.mapToScreen(upper, lower, target.attributes);
                        break;
                     case 3:
                        // Sub 3 loads stats of kind 1 with value lower and idles the target facing
                        // upper.
                        target.loadStats(1, lower, false);
                        target.setAction(upper, upper, 0);
                        break;
                     default:
                        break;
                     }
                     break step;
                  }
                  case 14: {
                     // Command 14 packs a 3-bit count and a 12-bit stoneLevel; it needs a bound
                     // actor, since the hero turns toward the actor's position (dir[0]), stores it
                     // as gatherSource and starts action 2.
                     int count = this.game.scripts[runner.scriptIndex][index] >> 17 & 7;
                     int stoneLevel = this.game.scripts[runner.scriptIndex][index] >> 5 & 4095;
                     byte[] dir = new byte[5];
                     this.game.player.chooseDirection(dir, runner.actor.attributes[0], runner.actor.attributes[1]);
                     if (count == 0) {
                        // Count 0 picks a random count from 1 to 3.
                        this.game.player.stoneCount = (byte)(this.game.random(3) + 1);
                     } else {
                        this.game.player.stoneCount = (byte)count;
                     }

                     this.game.player.stoneLevel = (short)stoneLevel;
                     this.game.player.gatherSource = runner.actor;
                     this.game.player.setAction(dir[0], dir[0], 2);
                     break step;
                  }
                  default:
                     break step;
                  }

                  // Reached only by command 1 in modes 2 and 3 and by command 2: the low 20 bits
                  // go to the actor's attributes[2], or, without an actor, to stateField 5 for
                  // script row 0 and stateField 4 for any other row.
                  int target = this.game.scripts[runner.scriptIndex][index] & 1048575;
                  if (runner.actor != null) {
                     runner.actor.attributes[2] = (short)target;
                  } else if (this.game.scripts[runner.scriptIndex] == this.game.scripts[0]) {
                     this.game.stateField(5, target, true);
                  } else {
                     this.game.stateField(4, target, true);
                  }
               }
            }

            ++index;
            runner.pc = index;
         }

         // Only a scan that ran off the end removes the runner; a stopped scan leaves pc short of
         // the length and the runner stays queued.
         if (runner.pc == this.game.scripts[runner.scriptIndex].length) {
            this.game.runners.removeElement(runner);
            this.game.runners.size();
         }

         return handled;
      } else {
         this.game.runners.removeElement(runner);
         return false;
      }
   }

   /**
    * Runs the words of trigger kind kind in script row 0 once, with the stateField(1, 0) value as
    * the condition state. With immediate the current script table is kept, and nothing runs if it
    * is null; otherwise game.scripts is replaced by a one-row table holding the canvas's
    * mainScript, dropping any other rows. The runner is local and never added to game.runners, so
    * its pc and result code are not kept after this returns.
    */
   public final void startScript(int kind, boolean immediate) {
      int mode = this.game.stateField(1, 0, false);
      if (immediate) {
         if (this.game.scripts != null) {
            ScriptRunner runner = new ScriptRunner(0, kind, mode, null);
            this.game.stateField(0, 18, true);
            this.runScript(runner);
         }
      } else {
         this.game.scripts = new int[1][];
         this.game.scripts[0] = this.player.mainScript;
         ScriptRunner runner = new ScriptRunner(0, kind, mode, null);
         this.game.stateField(0, 18, true);
         this.runScript(runner);
      }
   }

   /**
    * Redraws one frame: stops hero timers, optionally resets state, scrolls or has the effect
    * layer follow the hero, refreshes all units, then sleeps 50 ms.
    */
   final void redrawFrame(boolean scroll, boolean keepState) {
      this.game.player.actionTimer = 0;
      this.game.player.moveTimer = 0;
      this.game.player.bossBarShown = false;
      this.game.player.update(0);
      // keepState true, which moveToward passes, updates only the hero; isIdle and checkTarget
      // pass false, so the companion (when visible and the hero not locked), the allies and the
      // projectiles also update.
      if (!keepState) {
         if (this.game.player.companionVisible && !this.game.player.locked) {
            this.game.companion.update(0);
         }

         this.game.updateAllies(0);
         this.game.updateProjectiles();
      }

      if (scroll) {
         this.game.scrollTo(this.game.targetX, this.game.targetY, false, false);
      } else if (!this.game.suspended) {
         this.game.effects.follow(this.game.player);
      }

      // The sprite list is rebuilt each frame, hero first and then every ally in list order.
      this.game.sprites.removeAllElements();
      this.game.insertActor(this.game.player);

      for(int i = 0; i < this.game.allies.size(); ++i) {
         this.game.insertActor((Unit)this.game.allies.elementAt(i));
      }

      // ticks[0] counts these frames, and the 50 ms sleep keeps this loop to at most about 20
      // frames a second.
      this.game.ticks[0]++;
      GameCanvas.sleepMs(50);
   }

   /**
    * Moves the camera target one step from (fromX, fromY) toward (toX, toY) and redraws, or
    * returns true without drawing once the points are equal. Example: from (100, 40) to (105, 40)
    * stepX is 8 but only 5 remain, so targetX snaps to 105 and targetY stays 40.
    */
   final boolean moveToward(short fromX, short fromY, short toX, short toY, int mode) {
      // Scrolls at most 8 pixels per axis towards the target.
      int stepX = 0;
      if (Math.abs(toX - fromX) > 0) {
         // The division yields the sign, 1 or -1, and the shift scales it to 8 or -8.
         stepX = (toX - fromX) / Math.abs(toX - fromX) << 3;
      }

      int stepY = 0;
      if (Math.abs(toY - fromY) > 0) {
         stepY = (toY - fromY) / Math.abs(toY - fromY) << 3;
      }

      if (stepX != 0 || stepY != 0) {
         int nextX;
         if (Math.abs(fromX - toX) >= Math.abs(stepX)) {
            nextX = fromX + stepX;
         } else {
            nextX = toX;
         }

         int nextY;
         if (Math.abs(fromY - toY) >= Math.abs(stepY)) {
            nextY = fromY + stepY;
         } else {
            nextY = toY;
         }

         this.game.targetX = (short)nextX;
         this.game.targetY = (short)nextY;
         this.redrawFrame(true, true);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Returns true only when no ally with frames has waypoints or state[10] 1 and the hero has
    * neither; otherwise it runs one full frame and returns false, so each false return has moved
    * the world on by a frame.
    */
   final boolean isIdle() {
      boolean busy = false;

      for(int i = 0; i < this.game.allies.size(); ++i) {
         Unit unit;
         if ((unit = (Unit)this.game.allies.elementAt(i)).frames != null && (unit.waypoints.size() != 0 || unit.state[10] == 1)) {
            busy = true;
            break;
         }
      }

      if (this.game.player.waypoints.size() == 0) {
         if (this.game.player.state[10] == 1) {
            busy = true;
         }
      } else {
         busy = true;
      }

      if (busy) {
         this.redrawFrame(false, false);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Polls the actor started by command 9 sub 2. The first call after that command always draws
    * one frame and returns false, because targetReached starts false; later calls return false
    * while the actor is still in pursueState with turnDone unset, and true once either changes.
    */
   final boolean checkTarget() {
      if (this.game.focusActor.state[10] == this.game.pursueState && !this.game.focusActor.turnDone || !this.game.targetReached) {
         this.game.targetReached = true;
         this.game.tasks.redrawFrame(true, false);
         return false;
      } else {
         return true;
      }
   }

   /**
    * Per-frame AI step for one unit; action and flags are tested against action numbers and bits
    * 0-1, and type picks the behaviour. Units without frames, of type 48 to 50, or with a negative
    * state[7] are left alone.
    */
   public final void updateActor(Unit unit, int action, int flags, int type) {
      if (unit.frames != null && type != 50 && type != 49 && type != 48 && unit.state[7] >= 0) {
         byte[] dir = new byte[5];
         switch(type) {
         // Type 0 simply idles with its stored facings.
         case 0:
            unit.setAction(unit.state[9], unit.state[11], 0);
            return;
         case 47: {
            // While a script is busy, type-47 units react only to flags bit 0, by dropping their
            // target tile and path and idling.
            if (this.game.scriptBusy) {
               if ((flags & 1) != 0) {
                  unit.state[27] = -1;
                  unit.state[28] = -1;
                  unit.waypoints.removeAllElements();
                  unit.setAction(unit.state[9], unit.state[11], 0);
               }

               return;
            }

            // distance is the Manhattan distance in tiles to the hero: a unit at (3, 4) with the
            // hero at (6, 8) gets 7, which is not near.
            int distance = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1]));
            boolean near = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1])) <= 6;
            if (near) {
               // state[38] is a cooldown: while positive it is decremented, and the unit idles 6
               // times in 10 (random(10) from 4 to 9) and otherwise approaches.
               if (unit.state[38] > 0) {
                  --unit.state[38];
                  if (this.game.random(10) >= 4) {
                     unit.setAction(unit.state[11], unit.state[11], 0);
                     return;
                  }

                  this.approachTarget(unit, distance, 0);
                  return;
               }

               boolean found = false;

               // Any ally within 8 tiles that is not this unit and not finished may be picked
               // while the hero is in neither action 11 nor 12; the loop does not stop at a hit,
               // so a later qualifying ally replaces an earlier one.
               for(int i = 0; i < this.game.allies.size(); ++i) {
                  Unit other = (Unit)this.game.allies.elementAt(i);
                  int gap = Math.abs(Math.abs(unit.state[0] - other.state[0]) + Math.abs(unit.state[1] - other.state[1]));
                  if (this.game.player.state[10] != 11 && this.game.player.state[10] != 12 && gap < 8 && other != unit && !other.isFinished(true)) {
                     found = true;
                     int skill = this.game.random(6);
                     // A random skill 0 to 5 is used only if the hero's skillTable row skill + 12
                     // has a positive second entry; it starts action skill + 25 (25 to 30) and a
                     // cooldown of 20.
                     if (this.game.player.skillTable[skill + 12][1] > 0) {
                        unit.chooseDirection(dir, other.attributes[0], other.attributes[1]);
                        unit.setAction(dir[4], dir[4], skill + 25);
                        this.game.focusUnit = other;
                        unit.state[38] = 20;
                     }
                  }
               }

               // With no candidate the unit approaches 3 times in 10; otherwise, and after any
               // candidate, nothing more happens in this call.
               if (!found && this.game.random(10) < 3) {
                  this.approachTarget(unit, distance, 0);
                  return;
               }
               break;
            }

            // Beyond 6 tiles the unit approaches every time.
            this.approachTarget(unit, distance, 0);
            return;
         }
         default:
            if (this.game.scriptBusy) {
               if ((flags & 1) != 0) {
                  unit.state[27] = -1;
                  unit.state[28] = -1;
                  unit.waypoints.removeAllElements();
                  unit.setAction(unit.state[9], unit.state[11], 0);
               }

               return;
            }

            // Default AI runs only for units in view whose statusTimers 9 and 11 are both at or
            // below 0.
            if (unit.inView && unit.statusTimers[9] <= 0 && unit.statusTimers[11] <= 0) {
               int distance = Math.abs(Math.abs(unit.state[0] - this.game.player.state[0]) + Math.abs(unit.state[1] - this.game.player.state[1]));
               // While the hero is in action 11 or 12, or its cooldown is positive, distance is
               // forced to 50, which fails every range check below unless state[74] is 50 or more.
               if (this.game.player.state[10] != 11) {
                  if (this.game.player.state[10] == 12 || this.game.player.cooldown > 0) {
                     distance = 50;
                  }
               } else {
                  distance = 50;
               }

               // With a cooldown running, the unit idles 4 times in 10 (random 6 to 9); otherwise
               // it approaches only when within state[74] tiles.
               if (unit.state[38] > 0) {
                  --unit.state[38];
                  if (this.game.random(10) >= 6) {
                     unit.setAction(unit.state[11], unit.state[11], 0);
                     return;
                  }

                  if (distance < unit.state[74] + 1) {
                     this.approachTarget(unit, distance, 0);
                  }

                  return;
               }

               // state[29] is the phase: 0 picks random tiles and turns, 1 only turns, 2 counts
               // state[4] down, and 3 uses queued item actions; state[74] is the range for every
               // distance test.
               switch(unit.state[29]) {
               case 0:
                  // Shared with phase 1: below state[74] with state[39] at least 2 the unit enters
                  // phase 3; at exactly state[74] it enters phase 2, copying state[30] into the
                  // countdown state[4] and facing the hero with action 4. Example: range 4 sends
                  // distance 3 to phase 3 and distance 4 to phase 2.
                  if (distance < unit.state[74] && unit.state[39] >= 2) {
                     unit.state[29] = 3;
                     resetPath(unit);
                     return;
                  }

                  if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                     unit.state[29] = 2;
                     unit.state[4] = unit.state[30];
                     unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                     unit.setAction(dir[4], dir[4], 4);
                     resetPath(unit);
                     return;
                  }

                  // Once state[4] is below 1 and the action is 0 or 7, a random tile around the
                  // centre (state[2], state[3]) is drawn: random(2r) + centre - r spans centre - r
                  // to centre + r - 1, so 7 to 12 for centre 10 and r 3.
                  if (unit.state[4] < 1 && (action == 0 || action == 7)) {
                     if (unit.state[23] != 3) {
                        unit.state[75] = (byte)(unit.state[31] + 1);
                        unit.state[22] = (byte)(unit.state[32] - 1);
                     }

                     unit.state[27] = (byte)(this.game.random(unit.state[74] << 1) + unit.state[2] - unit.state[74]);
                     unit.state[28] = (byte)(this.game.random(unit.state[74] << 1) + unit.state[3] - unit.state[74]);
                     // The tile must lie inside the map short of its last column and row; the
                     // shorter axis is then set to the current tile so the walk is straight. Out
                     // of bounds, a new rest of 5 to 9 is set and the unit idles.
                     if (unit.state[27] >= 0 && unit.state[27] < this.game.mapGrid[0].length - 1 && unit.state[28] >= 0 && unit.state[28] < this.game.mapGrid.length - 1) {
                        if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
                           unit.state[28] = unit.state[1];
                        } else {
                           unit.state[27] = unit.state[0];
                        }

                        this.moveTo(unit, unit.state[27], unit.state[28]);
                        return;
                     }

                     unit.state[4] = (byte)(this.game.random(5) + 5);
                     unit.setAction(unit.state[9], unit.state[11], 0);
                     return;
                  }

                  if (action == 0) {
                     // While idle, 3 calls in 10 turn the unit unless state[23] is 3: facing
                     // state[11] goes up by one or, half of those times, down by one, with -1
                     // wrapped to 3 and 4 reduced by % 4, so from 3 the new facing is 0 or 2.
                     if (this.game.random(10) <= 2 && unit.state[23] != 3) {
                        ++unit.state[11];
                        if (this.game.random(10) >= 5) {
                           unit.state[11] -= 2;
                           if (unit.state[11] == -1) {
                              unit.state[11] = 3;
                           }
                        }

                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                        return;
                     }
                     break;
                  }

                  // A unit in action 1 with flags bit 0 or 1 set drops its target tile, rests 5 to
                  // 14 and idles.
                  if (action == 1 && (flags & 3) != 0) {
                     unit.state[27] = -1;
                     unit.state[28] = -1;
                     unit.state[4] = (byte)(this.game.random(10) + 5);
                     unit.setAction(unit.state[11], unit.state[11], 0);
                     return;
                  }
                  break;
               case 1:
                  if (distance < unit.state[74] && unit.state[39] >= 2) {
                     unit.state[29] = 3;
                     resetPath(unit);
                     return;
                  }

                  if (distance < unit.state[74] + 1 && unit.state[39] >= 2) {
                     unit.state[29] = 2;
                     unit.state[4] = unit.state[30];
                     unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                     unit.setAction(dir[4], dir[4], 4);
                     resetPath(unit);
                     return;
                  }

                  // Phase 1 never picks wander tiles; with the rest over and action 0 or 7 it
                  // simply returns.
                  if (unit.state[4] < 1 && (action == 0 || action == 7)) {
                     return;
                  }

                  if (action == 0) {
                     if (this.game.random(10) <= 2 && unit.state[23] != 3) {
                        ++unit.state[11];
                        if (this.game.random(10) >= 5) {
                           unit.state[11] -= 2;
                           if (unit.state[11] == -1) {
                              unit.state[11] = 3;
                           }
                        }

                        unit.setAction(unit.state[11] % 4, unit.state[11] % 4, 7);
                        return;
                     }
                     break;
                  }

                  // Unlike phase 0, this clears the waypoints instead of the target tile and idles
                  // facing state[9].
                  if (action == 1 && (flags & 3) != 0) {
                     unit.waypoints.removeAllElements();
                     unit.state[4] = (byte)(this.game.random(10) + 5);
                     unit.setAction(unit.state[9], unit.state[11], 0);
                     return;
                  }
                  break;
               case 2:
                  // Phase 2 restores state[75] and state[22] from state[31] and state[32] on every
                  // call; below range it enters phase 3, at range it counts state[4] down and
                  // enters phase 3 once that drops below 0, and beyond range resetActor returns it
                  // to phase 0.
                  unit.state[75] = unit.state[31];
                  unit.state[22] = unit.state[32];
                  if (distance < unit.state[74]) {
                     unit.state[29] = 3;
                     resetPath(unit);
                     return;
                  }

                  if (distance < unit.state[74] + 1) {
                     --unit.state[4];
                     if (unit.state[4] < 0) {
                        unit.state[29] = 3;
                        resetPath(unit);
                        return;
                     }
                     break;
                  }

                  resetActor(unit);
                  return;
               case 3:
                  // Phase 3 first starts any queued item action, then, within range, picks a new
                  // one only when the queue is empty.
                  this.runNextAction(unit);
                  if (distance < unit.state[74] + 1) {
                     // Flags bit 0 or 1 clears state[40], which reopens item selection.
                     if ((flags & 3) != 0) {
                        unit.state[40] = 0;
                     }

                     if (unit.queue != null && unit.queue.size() == 0) {
                        // Pick the usable entry of the item table with the highest priority.
                        int best = 0;
                        int chosen = -1;
                        // state[40] 1 skips selection entirely, and a running cooldown state[38]
                        // skips the table scan, so chosen stays -1 and the unit approaches with
                        // mode 0.
                        if (unit.state[40] != 1) {
                           if (unit.state[38] <= 0) {
                              // Each row holds [0] kind, [1] range in tiles, [2] an alignment
                              // switch for kind 1, [3] percent chance and [4] priority. A fresh
                              // roll is made per row and a row must beat the best priority so far,
                              // so equal priorities keep the first row and priority 0 is never
                              // chosen.
                              for(int i = 0; i < unit.itemTable.length; ++i) {
                                 switch(unit.itemTable[i][0]) {
                                 case 1: {
                                    int roll = this.game.random(100);
                                    // Kind 1 with [2] at 0 needs only range and roll; with [2]
                                    // above 0 the unit must also be within 20 screen units of the
                                    // hero on at least one axis.
                                    if ((unit.itemTable[i][2] == 0 && distance <= unit.itemTable[i][1] || unit.itemTable[i][2] > 0 && (Math.abs(unit.attributes[0] - this.game.player.attributes[0]) <= 20 || Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 20) && distance <= unit.itemTable[i][1]) && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 2: {
                                    int roll = this.game.random(100);
                                    // Kinds 2, 3, 5 and 6 also need their own timers to be 0
                                    // (burn; freeze and freezeCount; light; fire), while kind 4
                                    // needs only range and roll.
                                    if (distance <= unit.itemTable[i][1] && unit.burnTime == 0 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 3: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && unit.freezeTime == 0 && unit.freezeCount == 0 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 4: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 5: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && unit.lightTime == 0 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 6: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && unit.fireTime == 0 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 7: {
                                    int roll = this.game.random(100);
                                    // Kinds 7 and 8 need healTime 0 and health below 25% or 70%:
                                    // 20 of 100 qualifies for both, 50 of 100 only for kind 8.
                                    // Kind 9 needs only healTime 0.
                                    if (distance <= unit.itemTable[i][1] && unit.healTime == 0 && unit.hitPoints[0] * 100 / unit.hitPoints[1] < 25 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 8: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && unit.healTime == 0 && unit.hitPoints[0] * 100 / unit.hitPoints[1] < 70 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 9: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && unit.healTime == 0 && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 10: {
                                    int roll = this.game.random(100);
                                    // Kinds 10 to 12 need the hero within 64 screen units on one
                                    // axis and on a given side: kind 10 with a larger y, kind 11
                                    // with a smaller x, kind 12 with a larger x.
                                    if (distance <= unit.itemTable[i][1] && Math.abs(unit.attributes[0] - this.game.player.attributes[0]) <= 64 && this.game.player.attributes[1] > unit.attributes[1] && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 11: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 64 && this.game.player.attributes[0] < unit.attributes[0] && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 case 12: {
                                    int roll = this.game.random(100);
                                    if (distance <= unit.itemTable[i][1] && Math.abs(unit.attributes[1] - this.game.player.attributes[1]) <= 64 && this.game.player.attributes[0] > unit.attributes[0] && roll < unit.itemTable[i][3] && unit.itemTable[i][4] > best) {
                                       chosen = i;
                                       best = unit.itemTable[i][4];
                                    }
                                    break;
                                 }
                                 default:
                                    break;
                                 }
                              }
                           }

                           int chance;
                           // chance is the highest random(10) roll that still uses the chosen row,
                           // so 9 always uses it and n succeeds n + 1 times in 10. Action 8 also
                           // clears state[40]; with state[25] 2 it gives 5 when state[26] is 1,
                           // the distance itself up to 2 tiles, else 7, while other actions give
                           // 9, 3 within 1 tile, else 8.
                           switch(action) {
                           case 8:
                              chance = 9;
                              unit.state[40] = 0;
                              if (unit.state[25] == 2) {
                                 if (unit.state[26] == 1) {
                                    chance = 5;
                                    break;
                                 }

                                 if (distance <= 2) {
                                    chance = distance;
                                    break;
                                 }

                                 chance = 7;
                              }
                              break;
                           default:
                              chance = 9;
                              if (unit.state[25] == 2) {
                                 if (unit.state[26] == 1) {
                                    chance = 9;
                                    break;
                                 }

                                 if (distance <= 1) {
                                    chance = 3;
                                    break;
                                 }

                                 chance = 8;
                              }
                              break;
                           }

                           // A successful roll queues a 15-byte entry and starts it at once; a
                           // failed roll approaches with mode 1, which rules out the random
                           // side-step branches in approachTarget.
                           if (chosen >= 0) {
                              if (this.game.random(10) <= chance) {
                                 // Entry layout: [0] kind, [1] row[5], [2..7] row[6..11], [8]
                                 // row[2], [9..14] row[12..17]; runNextAction takes [1] as the
                                 // cooldown and copies [2..14] into state[61..73].
                                 byte[] entry = new byte[15];
                                 entry[0] = unit.itemTable[chosen][0];
                                 entry[1] = unit.itemTable[chosen][5];
                                 entry[2] = unit.itemTable[chosen][6];
                                 entry[3] = unit.itemTable[chosen][7];
                                 entry[4] = unit.itemTable[chosen][8];
                                 entry[5] = unit.itemTable[chosen][9];
                                 entry[6] = unit.itemTable[chosen][10];
                                 entry[7] = unit.itemTable[chosen][11];
                                 entry[8] = unit.itemTable[chosen][2];
                                 entry[9] = unit.itemTable[chosen][12];
                                 entry[10] = unit.itemTable[chosen][13];
                                 entry[11] = unit.itemTable[chosen][14];
                                 entry[12] = unit.itemTable[chosen][15];
                                 entry[13] = unit.itemTable[chosen][16];
                                 entry[14] = unit.itemTable[chosen][17];
                                 unit.queue.addElement(entry);
                                 this.runNextAction(unit);
                                 return;
                              }

                              this.approachTarget(unit, distance, 1);
                              return;
                           }
                        }

                        this.approachTarget(unit, distance, 0);
                        return;
                     }
                     break;
                  }

                  // Out of range the unit returns to phase 0 through resetActor.
                  resetActor(unit);
                  break;
               default:
                  break;
               }
            }
            break;
         }
      }
   }

   /**
    * Clears the path and marks the target tile as none with -1 on both axes.
    */
   private static void resetPath(Unit unit) {
      unit.waypoints.removeAllElements();
      unit.state[27] = -1;
      unit.state[28] = -1;
   }

   /**
    * Sets a target tile (state[27], state[28]) for the unit and marks it walking with state[10] 1.
    * Units with state[23] 4 never move, and mode 1 disables the random side-step branches.
    */
   private void approachTarget(Unit unit, int distance, int mode) {
      byte[] dir = new byte[5];
      if (unit.state[23] == 4) {
         return;
      }

      // Retreat and side-step set state[40] to 1, which blocks this whole group until something
      // sets it back to 0, as resetActor, trackStuck and the phase-3 flag bits do.
      if (unit.state[25] == 2) {
         if (unit.state[26] == 2) {
            if (unit.state[40] == 0) {
               // Within 2 tiles the unit retreats 9 times in 10 (random(10) up to 8).
               if (distance <= 2 && this.game.random(10) <= 8) {
                  unit.state[40] = 1;
                  // Step away from the hero.
                  byte[] heroDir = new byte[5];
                  unit.chooseDirection(heroDir, this.game.player.attributes[0], this.game.player.attributes[1]);
                  // away is the opposite of the facing toward the hero, so 0 and 2 swap, as do 1
                  // and 3: 3 % 4 + 2 is 5, above 3, so away is 1.
                  byte away = heroDir[0] % 4 + 2 > 3 ? (byte)(heroDir[0] % 4 - 2) : (byte)(heroDir[0] % 4 + 2);
                  // The retreat tile lies one or two steps in the away direction and is clamped to
                  // the map bounds below.
                  unit.state[27] = (byte)(unit.state[0] + GameHost.directionOffsets[away][0] * (this.game.random(2) + 1));
                  unit.state[28] = (byte)(unit.state[1] + GameHost.directionOffsets[away][1] * (this.game.random(2) + 1));
                  if (unit.state[27] < 0) {
                     unit.state[27] = 0;
                  } else if (unit.state[27] > this.game.mapGrid[0].length - 1) {
                     unit.state[27] = (byte)(this.game.mapGrid[0].length - 1);
                  }

                  if (unit.state[28] < 0) {
                     unit.state[28] = 0;
                  } else if (unit.state[28] > this.game.mapGrid.length - 1) {
                     unit.state[28] = (byte)(this.game.mapGrid.length - 1);
                  }

                  if (unit.state[10] != 1) {
                     unit.setAction(away, away, 1);
                  }
               } else if (mode == 0 && this.game.random(10) < 3) {
                  unit.state[40] = 1;
                  this.pickDestination(unit, 2, true);
               } else if (distance >= 2 && this.game.random(10) < 7) {
                  unit.state[27] = this.game.player.state[0];
                  unit.state[28] = this.game.player.state[1];
                  if (unit.state[10] != 1) {
                     unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                     unit.setAction(dir[0], dir[4], 1);
                     unit.state[7] = (byte)(dir[4] + 4);
                  }
               }
            }
         } else if (unit.waypoints.size() == 0 && unit.state[40] == 0) {
            if (mode == 0 && this.game.random(10) < 2) {
               unit.state[40] = 1;
               this.pickDestination(unit, 1, true);
            } else if (this.game.random(10) < 7) {
               unit.state[27] = this.game.player.state[0];
               unit.state[28] = this.game.player.state[1];
               if (unit.state[10] != 1) {
                  unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
                  unit.setAction(dir[0], dir[4], 1);
                  unit.state[7] = (byte)(dir[4] + 4);
               }
            }
         }
      } else {
         // Units with other state[25] values always head for the hero; state[25] 3 switches to 2
         // once state[3] falls below a third of attributes[25], so below 10 for 30.
         if (unit.state[25] == 3 && unit.state[3] < unit.attributes[25] / 3) {
            unit.state[25] = 2;
         }

         unit.state[27] = this.game.player.state[0];
         unit.state[28] = this.game.player.state[1];
         if (unit.state[10] != 1) {
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[0], dir[4], 1);
            unit.state[7] = (byte)(dir[4] + 4);
         }
      }

      // The target keeps only its longer axis, so units move in straight lines: from (5, 5) toward
      // (8, 6) the target becomes (8, 5).
      if (Math.abs(unit.state[27] - unit.state[0]) > Math.abs(unit.state[28] - unit.state[1])) {
         unit.state[28] = unit.state[1];
      } else {
         unit.state[27] = unit.state[0];
      }

      // state[10] is set to 1 directly, without setAction, so the unit counts as walking even when
      // no walk action was started above.
      if (unit.state[10] != 1) {
         unit.state[10] = 1;
      }

   }

   /**
    * Picks a tile near the hero on the side given by the unit's facing toward the hero and stores
    * it as the unit's target; spread sets the smallest distance on the forced axis.
    */
   private void pickDestination(Unit unit, int spread, boolean flag) {
      // Both offsets start at -1 to 1 and are then pushed together by 1 or 2 in one direction,
      // giving -3 to 3 on each axis; for example 0 pushed up by 2 is 2.
      byte offsetX = (byte)(this.game.random(3) - 1);
      byte offsetY = (byte)(this.game.random(3) - 1);
      if (this.game.random(2) == 1) {
         offsetX = (byte)(offsetX + (this.game.random(2) + 1));
         offsetY = (byte)(offsetY + (this.game.random(2) + 1));
      } else {
         offsetX = (byte)(offsetX - (this.game.random(2) + 1));
         offsetY = (byte)(offsetY - (this.game.random(2) + 1));
      }

      byte[] dir = new byte[5];
      unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
      // The axis of dir[0] is forced to a sign, 0 negative y, 1 negative x, 2 positive y and any
      // other value positive x, with size spread or spread + 1 when the drawn offset had the wrong
      // sign or was 0.
      if (dir[0] == 0) {
         if (offsetY >= 0) {
            offsetY = (byte)(-(this.game.random(2) + spread));
         }
      } else if (dir[0] == 1) {
         if (offsetX >= 0) {
            offsetX = (byte)(-(this.game.random(2) + spread));
         }
      } else if (dir[0] == 2) {
         if (offsetY <= 0) {
            offsetY = (byte)(this.game.random(2) + spread);
         }
      } else if (offsetX <= 0) {
         offsetX = (byte)(this.game.random(2) + spread);
      }

      // The byte sum is clamped to the map, so a hero at column 1 with offset -3 gives column 0.
      byte destX = (byte)(offsetX + this.game.player.state[0]);
      byte destY = (byte)(offsetY + this.game.player.state[1]);
      if (destX < 0) {
         destX = 0;
      } else if (destX > this.game.mapGrid[0].length - 1) {
         destX = (byte)(this.game.mapGrid[0].length - 1);
      }

      if (destY < 0) {
         destY = 0;
      } else if (destY > this.game.mapGrid.length - 1) {
         destY = (byte)(this.game.mapGrid.length - 1);
      }

      unit.state[27] = destX;
      unit.state[28] = destY;
      if (unit.state[10] != 1) {
         unit.state[10] = 1;
      }

   }

   /**
    * Starts the first queued item entry, if any, and removes it: bytes [2..14] go to
    * state[61..73], then kind 0 idles, 1 and 2 start actions 32 and 33, 3 sets the unit's own
    * freezeTime to 150 and freezeCount to 10, and 4 to 12 start actions 34 to 42 facing the hero.
    * Every kind but 3 sets the cooldown state[38] from entry[1], and unknown kinds are still
    * removed.
    */
   private void runNextAction(Unit unit) {
      if (unit.queue != null && unit.queue.size() > 0) {
         byte[] dir = new byte[5];
         byte[] entry = (byte[])unit.queue.firstElement();
         unit.state[61] = entry[2];
         unit.state[62] = entry[3];
         unit.state[63] = entry[4];
         unit.state[64] = entry[5];
         unit.state[65] = entry[6];
         unit.state[66] = entry[7];
         unit.state[67] = entry[8];
         unit.state[68] = entry[9];
         unit.state[69] = entry[10];
         unit.state[70] = entry[11];
         unit.state[71] = entry[12];
         unit.state[72] = entry[13];
         unit.state[73] = entry[14];
         switch(entry[0]) {
         case 0:
            unit.setAction(unit.state[9], unit.state[11], 0);
            unit.state[38] = entry[1];
            break;
         case 1:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 32);
            unit.state[38] = entry[1];
            break;
         case 2:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 33);
            unit.state[38] = entry[1];
            break;
         case 3:
            unit.freezeTime = 150;
            unit.freezeCount = 10;
            break;
         case 4:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 34);
            unit.state[38] = entry[1];
            break;
         case 5:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 35);
            unit.state[38] = entry[1];
            break;
         case 6:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 36);
            unit.state[38] = entry[1];
            break;
         case 7:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 37);
            unit.state[38] = entry[1];
            break;
         case 8:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 38);
            unit.state[38] = entry[1];
            break;
         case 9:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 39);
            unit.state[38] = entry[1];
            break;
         case 10:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 40);
            unit.state[38] = entry[1];
            break;
         case 11:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 41);
            unit.state[38] = entry[1];
            break;
         case 12:
            unit.chooseDirection(dir, this.game.player.attributes[0], this.game.player.attributes[1]);
            unit.setAction(dir[4], dir[4], 42);
            unit.state[38] = entry[1];
            break;
         default:
            break;
         }

         unit.queue.removeElementAt(0);
      }
   }

   /**
    * Returns the unit to phase 0: clears cooldown, queue, path, target tile and state[40], reloads
    * state[39] from state[24], puts state[75] one above state[31] and state[22] one below
    * state[32] unless state[23] is 3, and idles facing state[11]. The unit's queue must not be
    * null here.
    */
   private static void resetActor(Unit unit) {
      unit.state[38] = 0;
      unit.queue.removeAllElements();
      unit.waypoints.removeAllElements();
      unit.state[27] = -1;
      unit.state[28] = -1;
      unit.state[39] = unit.state[24];
      unit.state[40] = 0;
      unit.state[29] = 0;
      if (unit.state[23] != 3) {
         unit.state[75] = (byte)(unit.state[31] + 1);
         unit.state[22] = (byte)(unit.state[32] - 1);
      }

      unit.setAction(unit.state[11], unit.state[11], 0);
   }

   /**
    * Counts calls in a row where the unit's tile equals the one recorded last time in state[34]
    * and state[35]; on the tenth such call resetActor runs and the count restarts, so a unit that
    * stays put is reset every ten calls.
    */
   final void trackStuck(Unit unit) {
      if (unit.state[34] == unit.state[0] && unit.state[35] == unit.state[1]) {
         ++unit.state[33];
      } else {
         unit.state[33] = 0;
      }

      if (unit.state[33] >= 10) {
         resetActor(unit);
         unit.state[40] = 0;
         unit.state[33] = 0;
      }

      unit.state[34] = unit.state[0];
      unit.state[35] = unit.state[1];
   }

   /**
    * Starts a walk, action 1, toward tile (tileX, tileY): the tile is converted to screen units,
    * chooseDirection fills dir, whose [0] and [4] become the two direction arguments, and state[7]
    * is set to dir[4] + 4. Units with state[23] 4 never move.
    */
   private void moveTo(Unit unit, short tileX, short tileY) {
      if (unit.state[23] == 4) {
         return;
      }
      byte[] dir = new byte[5];
      short[] screen = new short[2];
      this.game.mapToScreen(tileX, tileY, screen);
      unit.chooseDirection(dir, screen[0], screen[1]);
      unit.setAction(dir[0], dir[4], 1);
      unit.state[7] = (byte)(dir[4] + 4);
   }

   /**
    * Only key changes the mask; Java uses the low five bits of an int shift count, so key 33 sets
    * the same bit as key 1.
    */
   private void setKeyFlag(int key, int value, int extra) {
      this.keyMask |= 1 << key;
   }

   /**
    * Translates a script key number into a MIDP key code: 0-9 give the digit keys, 10 star, 11
    * pound, 12-20 fixed negative codes, and 21-25 the digits 5, 2, 8, 4 and 6 again. Any other
    * number, like 13, gives -1.
    */
   private static int mapKeyCode(int key) {
      switch(key) {
      case 0:
         return Canvas.KEY_NUM0;
      case 1:
         return Canvas.KEY_NUM1;
      case 2:
         return Canvas.KEY_NUM2;
      case 3:
         return Canvas.KEY_NUM3;
      case 4:
         return Canvas.KEY_NUM4;
      case 5:
         return Canvas.KEY_NUM5;
      case 6:
         return Canvas.KEY_NUM6;
      case 7:
         return Canvas.KEY_NUM7;
      case 8:
         return Canvas.KEY_NUM8;
      case 9:
         return Canvas.KEY_NUM9;
      case 10:
         return Canvas.KEY_STAR;
      case 11:
         return Canvas.KEY_POUND;
      case 12:
         return -5;
      case 13:
         return -1;
      case 14:
         return -2;
      case 15:
         return -3;
      case 16:
         return -4;
      case 17:
         return -8;
      case 18:
         return -9;
      case 19:
         return -6;
      case 20:
         return -7;
      case 21:
         return Canvas.KEY_NUM5;
      case 22:
         return Canvas.KEY_NUM2;
      case 23:
         return Canvas.KEY_NUM8;
      case 24:
         return Canvas.KEY_NUM4;
      case 25:
         return Canvas.KEY_NUM6;
      default:
         return -1;
      }
   }

}

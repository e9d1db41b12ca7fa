/*
 * Models one actor on the tile map (the player, companions, enemies, or a frameless map object)
 * and keeps most of its data in fixed-slot arrays: hitPoints, attributes, state and statusTimers.
 * The usual order of calls is the constructor, then allocate to size the arrays, then setup to
 * place the unit, then loadStats to fill its stats from the packed data tables. After that, update
 * runs once per game tick. It counts down timers, steps the animation and runs the logic of the
 * current action, and it switches actions through setAction. Hits are resolved by strike against
 * world.sprites, and the paint methods draw the results. readState and writeState save and restore
 * the same fields in the same order, and everything else is reached through the shared GameHost
 * and its player.
 */
package app.midlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Unit {
    /**
     * Slot 0 holds the current hit points and slot 1 the maximum; reset and loadStats copy 1 into
     * 0. Slot 2 holds the damage of the most recent hit, which strike computes before subtracting
     * it. The array exists only for full units.
     */
    protected int[] hitPoints;
    /**
     * Slots 0 and 1 hold the pixel position, and slot 2 is a countdown that calls reset when it
     * reaches zero. Slot 4 is a pool that reset refills from slot 6. Slots 10 and 11 are the
     * damage range and slot 12 is defense. Slot 14 is the experience given on defeat, slots 15 to
     * 22 the equipment ids, slot 23 the equipment attack and slot 25 the level. Light units have
     * only slots 0 to 2.
     */
    protected short[] attributes;
    /**
     * Slots 0 and 1 hold the current tile and slots 2 and 3 the start tile. Slot 6 is the frame
     * index, slot 7 the sequence (-1 for none) and slot 8 the script id. Slot 9 is the facing,
     * slot 10 the action, slot 11 the direction variant, slot 12 the combo step and slot 13 the
     * kind (1 for the player). Slot 22 is the move speed in pixels and slot 75 the frame delay.
     * There are 76 slots on full units and 14 on light ones.
     */
    protected byte[] state;
    private byte mark = 0;
    /**
     * Set to 3 by strike for a scripted attack with effect 1; update's action 8 then pushes 8
     * pixels on each animated frame. Phases 1 and 2 push five times and end at once. Phase 0 means
     * no push.
     */
    protected byte knockbackPhase = 0;
    /**
     * Set by strike to the opposite of the direction that faces the attacker, so tryMove pushes
     * the target away from the hit.
     */
    protected byte knockbackDir = 0;
    private boolean animating = false;
    protected boolean active = false;
    /**
     * Counts ticks since the last frame advance and wraps at 126. Because update sets it back to 0
     * on each advance, a test of tick % rate == 0 holds only on the tick a frame changed.
     */
    private byte tick;
    protected GameHost world;
    /**
     * Receives updateActor(unit, action, flags, type) reports from update for non-player types
     * above 1. This is how enemy logic learns that an animation ended or that movement arrived or
     * was blocked.
     */
    private ScriptRunner controller;
    /**
     * Spawns effects and areas for skill actions and is told about defeated non-player units in
     * update's action 5.
     */
    private ScreenRenderer spawner;
    /**
     * Holds the result of the last checkInView. A change sets dirty bit 2 in the world so that
     * draw lists are rebuilt.
     */
    protected boolean inView;
    /**
     * Frame sequences indexed by state[7]. A null array marks a frameless map object, which many
     * methods treat separately: it has no sequence, is tested by tile and keeps no bounds.
     */
    protected short[][] frames;
    /**
     * An optional extra sequence drawn by paintOverlay. When it is longer than the current
     * sequence, update stretches the animation cycle to its length.
     */
    protected short[] overlay;
    /**
     * Bits 0 to 3 give the default frame delay, used only for type 50. Bits 4 to 9 give the type
     * code that most branches test. Bits 16 to 23 and 24 to 31 are passed to world.findUnitAt as
     * the footprint for collision checks.
     */
    protected int packedState;
    /**
     * Rows are indexed directly by skill id. Column 1 is the learned level read throughout strike,
     * column 3 is the effect kind passed to spawnEffect by action 6, and columns 0, 2, 4 and 5
     * come from the skill data in loadStats.
     */
    protected byte[][] skillTable;
    /**
     * One 18-byte row per scripted action, built by loadStats from the unit's action string and
     * each action's own record. writeState saves it row by row.
     */
    protected byte[][] itemTable;
    /**
     * Record slot in unitData from which loadStats read this unit's stats. strike reads the
     * display name from the same slot.
     */
    protected short spriteId;
    protected Vector queue;
    /**
     * Each entry is an int[] of {damage, frames left, damageScale}. update counts the middle value
     * down and removes the entry at zero, and paintDamage chooses the digit font from the last
     * value.
     */
    protected Vector popups;
    /**
     * Queue of short[] tile pairs. update's action 1 walks toward the first pair and drops it once
     * within state[22] pixels on both axes.
     */
    protected Vector waypoints;
    /**
     * Frame-delay multiplier read from frame info by readFrameData mode 0. setAction sets it back
     * to 1 until the next frame of the new sequence is read.
     */
    private byte speedScale;
    /**
     * Hit boxes for the current frame, in groups of four offsets (left, top, right, bottom) from
     * the unit's position. readFrameData zeroes them on every call and mode 1 rebuilds the array
     * to fit the number of boxes.
     */
    private short[] hitBoxes;
    /**
     * Body box offsets x1, y1, x2, y2 from the unit's position. readFrameData mode 2 fills them
     * and hitTest uses them for framed units.
     */
    protected byte[] bounds;
    /**
     * height and width are measured in setup from the first frame of sequence 0. They place the
     * health bar, the damage numbers, the overlay and the effect sprite.
     */
    protected short height;
    protected short width;
    /**
     * Slots 0 to 7 hold passive bonuses added by equipment and sets, for example crit chance in
     * slot 0 and player evasion in slot 1. Slots 8 to 14 are timed statuses that count down on
     * even ticks. Slot 9 blocks onTurn and draws an icon, slot 11 also blocks onTurn, and slot 13
     * drains hit points.
     */
    protected short[] statusTimers;
    protected byte baseCrit;
    /**
     * Set when an action's animation has completed, or when the cycle ends while
     * world.awaitingActionEnd holds the last frame; setup clears it.
     */
    protected boolean turnDone;
    /**
     * While this is set and the world is suspended, a moving unit makes world.effects follow it.
     */
    protected boolean interactable;
    protected boolean blocked;
    /**
     * setup sets it to -1 for frameless units and to the given value for framed ones.
     */
    protected int index;
    private boolean fullData;
    /**
     * A 1-based sequence in the effect sprite group of type 52 that paintEffect plays once; 0
     * means no effect is playing.
     */
    protected byte effectIndex = 0;
    /**
     * Frame of the effect sequence. paintEffect advances it on each paint call, not on each tick.
     */
    private byte animFrame = 0;
    /**
     * While the player's value is above zero, strike skips every target for attackers whose type
     * is not 1.
     */
    protected short cooldown = 0;
    /**
     * Each stance flag pairs with an upkeep timer. update decrements the timer on even ticks, and
     * when it runs out the stance either pays its skill cost from attributes[4] and restarts at
     * 50, or switches off.
     */
    protected boolean skillOneActive = false;
    private byte skillOneTimer = 0;
    protected boolean skillTwoActive = false;
    private byte skillTwoTimer = 0;
    protected boolean skillThreeActive = false;
    private byte skillThreeTimer = 0;
    protected boolean skillFourActive = false;
    private byte skillFourTimer = 0;
    /**
     * burnTime, healTime, fireTime and lightTime are set by skill actions and count down to zero
     * on even ticks.
     */
    protected short burnTime = 0;
    /**
     * When freezeTime runs out, update zeroes freezeCount and puts the unit into action 5 facing
     * the player. Player hits on a type 36 unit lower freezeCount and trigger the same switch when
     * it reaches zero.
     */
    protected short freezeTime = 0;
    protected short freezeCount = 0;
    /**
     * Tile coordinates of the player, set by action 33 as pixel position divided by 16 and used
     * for the area spawn when that action ends.
     */
    protected short tileX;
    protected short tileY;
    /**
     * The player's position stored at frame 1 of action 35, so the effect at the end of the action
     * lands where the player stood then.
     */
    private short targetX;
    private short targetY;
    protected short healTime = 0;
    protected short fireTime = 0;
    protected short lightTime = 0;
    /**
     * Counts down in update while above zero. When type 3 reaches zero it also hides the player's
     * boss bar. paint draws a bar for type 2 units while it is positive.
     */
    protected short healthBarTime = 0;
    protected boolean bossBarShown = false;
    /**
     * While set, walking uses sequences from baseFrame instead of 4. When the path empties, a type
     * 1 unit clears it and switches to action 12.
     */
    protected boolean retreating = false;
    private byte baseFrame = 44;
    /**
     * Shared by all units. It is set when a knocked-back unit with no hit points starts its defeat
     * action and cleared when a defeat animation completes.
     */
    public static boolean defeatPlaying;

    static {
        defeatPlaying = false;
    }

    /**
     * Creates only the arrays that do not depend on the unit's size. allocate must run before
     * setup or loadStats, because both write state and attributes.
     */
    public Unit(GameHost host) {
        world = host;
        controller = host.tasks;
        spawner = host.spawner;
        waypoints = new Vector();
        hitBoxes = new short[4];
        bounds = new byte[4];
        speedScale = 1;
    }

    /**
     * Full units get the arrays for combat, skills, status and popups, while light units keep only
     * the 3 attributes and 14 state bytes that placement and animation use. Any code that reads
     * higher slots must check state.length > 14 first, as setAction, setup and paint do.
     */
    final void allocate(boolean full) {
        if (full) {
            hitPoints = new int[3];
            skillTable = new byte[45][6];
            attributes = new short[26];
            state = new byte[76];
            queue = new Vector();
            popups = new Vector();
            statusTimers = new short[15];
        } else {
            attributes = new short[3];
            state = new byte[14];
        }
        // Starting with no sequence makes isFinished return true and makes paint and checkInView
        // skip the unit until an action is set.
        state[7] = -1;
    }

    /**
     * A unit counts as finished when it has no current sequence (state[7] < 0) or is in action 5.
     * When includeHighTypes is set, type codes of 45 and above also count as finished. Type codes
     * come from bits 4..9 of packedState.
     */
    final boolean isFinished(boolean includeHighTypes) {
        if (state[7] < 0) return true;
        if (state[10] == 5) return true;
        if (includeHighTypes) {
            // For example, packedState 752 gives (752 >> 4) & 63 = 47, which is at least 45 and so
            // counts as finished.
            int type = (packedState >> 4) & 63;
            if (type >= 45) return true;
        }
        return false;
    }

    /**
     * Builds the unit's body box in the same coordinate space as hotBox and intersects the two.
     * Frameless units use half of the world header's size fields plus a margin of 2, so a header
     * width of 16 gives x offsets from -10 to 10. A framed unit that is finished is never hit.
     */
    final boolean hitTest(short[] hotBox) {
        int x1 = bounds[0];
        int y1 = bounds[1];
        int x2 = bounds[2];
        int y2 = bounds[3];
        if (frames == null) {
            int margin = 2;
            x1 = -((world.header[10] >> 1) + margin);
            y1 = -((world.header[11] >> 1) + margin);
            x2 = (world.header[10] >> 1) + margin;
            y2 = (world.header[11] >> 1) + margin;
        } else if (isFinished(false)) {
            return false;
        }
        // The body offsets are added to the converted position, so the bounds from readFrameData
        // mode 2 must already describe the current frame.
        short[] pos = world.convertPosition(attributes[0], attributes[1], null, false);
        short[] box = {(short)(pos[0] + x1), (short)(pos[1] + y1), (short)(pos[0] + x2), (short)(pos[1] + y2)};
        return GameCanvas.intersectRects(hotBox, box);
    }

    /**
     * Sets the facing (state[9]), the action (state[10]) and the direction variant (state[11]),
     * then picks the frame sequence index state[7] for that action. The index is usually the
     * direction variant plus a fixed base, so for action 1 with variant 2 the sequence is 2 + (1 <<
     * 2) = 6. Resetting state[6] to 0 restarts the animation from its first frame.
     */
    final void setAction(int facing, int variant, int action) {
        state[9] = (byte)facing;
        state[10] = (byte)action;
        state[11] = (byte)variant;
        // Full units clear the last attacker kind that strike writes to state[41], so a new action
        // starts without a recorded attacker.
        if (state.length > 14) {
            state[41] = -1;
            animating = false;
        }
        speedScale = 1;
        // A frameless unit gets no sequence, and later code reads that as finished.
        if (frames == null) {
            state[7] = -1;
            return;
        }
        switch (state[10]) {
            // Idle and action 7 also reset the combo step, so the next attack starts from step 0.
            case 0:
            case 7:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte)variant;
                break;
            case 1:
                state[6] = 0;
                // For example, variant 3 gives 3 + (1 << 2) = 7, so walking uses sequences 4 to 7.
                state[7] = (byte)(variant + (state[10] << 2));
                break;
            case 2:
                state[6] = 0;
                state[7] = (byte)(variant + 78);
                break;
            case 3:
                state[6] = 0;
                // For the player kind (state[13] == 1), the combo step in state[12] selects a
                // block of four sequences. For example, step 2 with variant 1 gives 1 + 20 + 8 =
                // 29.
                if (state[13] == 1) {
                    world.player.stepped = true;
                    state[7] = (byte)(variant + 20 + (state[12] << 2));
                } else
                    state[7] = (byte)(variant + 16 + (state[12] << 2));
                break;
            case 5:
                state[6] = 0;
                if (state[13] == 1)
                    state[7] = (byte)(variant + 16);
                else
                    state[7] = (byte)(variant + 12);
                break;
            case 6:
                state[6] = 0;
                if (state[13] == 1)
                    state[7] = (byte)(variant + 59);
                else
                    state[7] = (byte)(variant + 20);
                break;
            case 8:
                state[6] = 0;
                // The player uses a different sequence only for the continuous push of phase 3;
                // other knockbacks use variant + 8.
                if (state[13] == 1 && knockbackPhase == 3)
                    state[7] = (byte)(variant + 12);
                else
                    state[7] = (byte)(variant + 8);
                break;
            case 9:
                state[6] = 0;
                state[7] = (byte)(variant + 12);
                break;
            // Actions 11 and 12 keep state[6], so the current frame index carries into the new
            // sequence.
            case 11:
                // Action 11 uses baseFrame, 44 by default, so the sequence is variant + 44.
                state[7] = (byte)(variant + baseFrame);
                break;
            case 12:
                state[7] = (byte)(variant + 40);
                break;
            case 13:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 48);
                break;
            case 14:
                world.player.stepped = true;
                state[6] = 0;
                // Some actions use a fixed sequence and ignore the variant.
                state[7] = 52;
                break;
            case 15:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = 53;
                break;
            case 16:
                state[6] = 0;
                state[7] = 54;
                break;
            case 17:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 55);
                break;
            case 18:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 59);
                break;
            case 19:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 63);
                break;
            case 20:
                state[6] = 0;
                state[7] = 67;
                break;
            case 21:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 68);
                break;
            case 22:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = (byte)(variant + 72);
                break;
            case 23:
                world.player.stepped = true;
                state[6] = 0;
                state[7] = 76;
                break;
            case 24:
            case 31:
                state[6] = 0;
                state[7] = 77;
                break;
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
                state[6] = 0;
                state[7] = 8;
                break;
            case 32:
                // Scripted actions 32 to 42 read their sequence base from state[61]. Mode 1 in
                // state[62] uses the base itself and mode 4 adds the variant. Any other mode
                // leaves state[7] unchanged.
                state[6] = 0;
                if (state[62] == 1)
                    state[7] = state[61];
                else if (state[62] == 4) {
                    state[7] = (byte)(variant + state[61]);
                }
                break;
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
                state[6] = 0;
                if (state[62] == 1)
                    state[7] = state[61];
                else if (state[62] == 4) {
                    state[7] = (byte)(variant + state[61]);
                }
                break;
            default:
                state[12] = 0;
                state[6] = 0;
                state[7] = (byte)variant;
        }
    }

    /**
     * Fills this unit's stats from unitData record slot and from the action, skill and equipment
     * tables. Returns early for units without frames and for type 50. With levelUp set, it instead
     * raises the level value in attributes[25], capped at 255, and grants the level-up bonuses.
     */
    final void loadStats(int newLevel, int slot, boolean levelUp) {
        if (frames == null)
            return;
        if (((packedState >> 4) & 63) == 50)
            return;
        // The level is stored before the level-up branch, so a level-up past 255 ends with 255 and
        // grants nothing.
        attributes[25] = (short)newLevel;
        if (levelUp) {
            if (attributes[25] > 255) {
                attributes[25] = 255;
                return;
            }
            world.checkAchievement(16, true);
            world.checkAchievement(17, true);
            world.checkAchievement(18, true);
            world.checkAchievement(19, true);
            world.checkAchievement(20, true);
            world.checkAchievement(21, true);
            // A level-up adds 30 to the maximum hit points and 10 to attributes[6], refills both
            // pools and gives the player 5 stat points and 5 skill points.
            hitPoints[1] += 30;
            attributes[6] += 10;
            hitPoints[0] = hitPoints[1];
            attributes[4] = attributes[6];
            world.player.statPoints += 5;
            world.player.skillPoints += 5;
            return;
        }
        // A level of zero or less means the unit follows the player's level: it uses the player's
        // level plus world.random(5) - 1, kept within 1 to 255.
        if (attributes[25] <= 0) {
            attributes[25] = world.player.attributes[25];
            attributes[25] += world.random(5) - 1;
            if (attributes[25] < 1)
                attributes[25] = 1;
            else if (attributes[25] > 255)
                attributes[25] = 255;
        }
        spriteId = (short)slot;
        // Fields 11, 12 and 13 fill state[74], the frame delay in state[75] and the move speed in
        // state[22]. The copies in state[31] and state[32] are base values that update and reset
        // restore after a status has changed speed.
        state[74] = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 11, 0, null, false);
        state[75] = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 12, 0, null, false);
        state[31] = state[75];
        state[22] = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 13, 0, null, false);
        state[32] = state[22];
        state[30] = 0;
        // For the player, fields 14 to 21 are the eight equipment ids. Each is read as an unsigned
        // byte, so a value read as -1 becomes 255.
        if (state[13] == 1) {
            for (int i = 0; i < 8; i++) {
                attributes[i + 15] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, i + 14, 0, null, false);
                if (attributes[i + 15] < 0)
                    attributes[i + 15] += 256;
            }
        } else {
            state[49] = 0;
            state[14] = 50;
            attributes[15] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 3, 0, null, false);
            // Each of the four drop entries takes three fields from 14 + i * 3: the kind goes to
            // state[50 + i], the item id (unsigned) to attributes[16 + i], and the chance to
            // state[15 + i].
            for (int i = 0; i < 4; i++) {
                byte dropKind = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 14 + i * 3, 0, null, false);
                short dropItem = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 15 + i * 3, 0, null, false);
                if (dropItem < 0)
                    dropItem += 256;
                byte dropChance = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 16 + i * 3, 0, null, false);
                state[i + 50] = dropKind;
                state[i + 15] = dropChance;
                attributes[i + 16] = dropItem;
            }

        }
        // four decimal digits, most significant first
        short digits = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 1, 0, null, false);
        // For example, 1234 gives state[23] = 1, [24] = 2, [25] = 3 and [26] = 4. chooseDirection
        // tests the first digit and the boss bar shows the second.
        int divisor = 1000;
        for (int i = 0; i < 4; i++) {
            state[i + 23] = (byte)(digits / divisor);
            digits -= state[i + 23] * divisor;
            divisor /= 10;
        }
        state[39] = state[24];

        String[] text = {""};
        GameCanvas.readPackedValue(world.canvas.unitData, slot, 28, 0, text, false);
        // The action string holds five '%' parts: action ids followed by four '/' columns. Every
        // column must have at least as many entries as there are ids, or the index goes out of
        // bounds.
        if (!text[0].equals("")) {
            text = GameCanvas.splitString(text[0], '%');
            String[] actionIds = GameCanvas.splitString(text[0], '/');
            String[] firstColumn = GameCanvas.splitString(text[1], '/');
            String[] secondColumn = GameCanvas.splitString(text[2], '/');
            String[] thirdColumn = GameCanvas.splitString(text[3], '/');
            String[] fourthColumn = GameCanvas.splitString(text[4], '/');
            String[] actionInfo = {""};
            // The table is built fresh on every load, one 18-byte row per action id.
            itemTable = new byte[actionIds.length][18];
            for (int i = 0; i < actionIds.length; i++) {
                // Each action's own record is a '%' list of 14 values, which fill columns 0 and
                // 5..17.
                GameCanvas.readPackedValue(world.canvas.unitActionData, Integer.parseInt(actionIds[i]), 0, 0, actionInfo, false);
                actionInfo = GameCanvas.splitString(actionInfo[0], '%');
                itemTable[i][0] = (byte)Integer.parseInt(actionInfo[0]);
                // Columns 1 to 4 come from the unit's own lists, in the same position as the
                // action id.
                itemTable[i][1] = (byte)Integer.parseInt(firstColumn[i]);
                itemTable[i][2] = (byte)Integer.parseInt(secondColumn[i]);
                itemTable[i][3] = (byte)Integer.parseInt(thirdColumn[i]);
                itemTable[i][4] = (byte)Integer.parseInt(fourthColumn[i]);
                itemTable[i][5] = (byte)Integer.parseInt(actionInfo[1]);
                itemTable[i][6] = (byte)Integer.parseInt(actionInfo[2]);
                itemTable[i][7] = (byte)Integer.parseInt(actionInfo[3]);
                itemTable[i][8] = (byte)Integer.parseInt(actionInfo[4]);
                itemTable[i][9] = (byte)Integer.parseInt(actionInfo[5]);
                itemTable[i][10] = (byte)Integer.parseInt(actionInfo[6]);
                itemTable[i][11] = (byte)Integer.parseInt(actionInfo[7]);
                itemTable[i][12] = (byte)Integer.parseInt(actionInfo[8]);
                itemTable[i][13] = (byte)Integer.parseInt(actionInfo[9]);
                itemTable[i][14] = (byte)Integer.parseInt(actionInfo[10]);
                itemTable[i][15] = (byte)Integer.parseInt(actionInfo[11]);
                itemTable[i][16] = (byte)Integer.parseInt(actionInfo[12]);
                itemTable[i][17] = (byte)Integer.parseInt(actionInfo[13]);
            }

        }
        text[0] = "";
        GameCanvas.readPackedValue(world.canvas.unitData, slot, 29, 0, text, false);
        // Field 29 holds two '%' parts, skill ids and their levels, matched by position. The ids
        // index skillTable directly, so each must be below its 45 rows.
        if (!text[0].equals("")) {
            String[] parts = GameCanvas.splitString(text[0], '%');
            String[] skillIds = GameCanvas.splitString(parts[0], '/');
            String[] skillLevels = GameCanvas.splitString(parts[1], '/');
            for (int i = 0; i < skillIds.length; i++) {
                byte skillId = (byte)Integer.parseInt(skillIds[i]);
                skillTable[skillId][0] = ScreenRenderer.skillSlot(skillId);
                skillTable[skillId][1] = (byte)Integer.parseInt(skillLevels[i]);
                skillTable[skillId][3] = (byte)GameCanvas.readPackedValue(world.canvas.skillData, skillId, 1, 0, null, false);
                skillTable[skillId][5] = (byte)GameCanvas.readPackedValue(world.canvas.skillData, skillId, 8, 0, null, false);
                byte level = (byte)GameCanvas.readPackedValue(world.canvas.skillData, skillId, 4, 0, null, false);
                skillTable[skillId][2] = level;
                skillTable[skillId][4] = level;
            }

        }
        // Field 2 sets the maximum hit points. Fields 3 to 6 set attributes[6] to attributes[9],
        // so i = 1 writes field 3 into attributes[6].
        for (int i = 0; i < 5; i++) {
            if (i == 0)
                hitPoints[1] = GameCanvas.readPackedValue(world.canvas.unitData, slot, i + 2, 0, null, false);
            else
                attributes[i + 5] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, i + 2, 0, null, false);
        }

        // Field 7 goes to attributes[24], field 8 to the minimum damage in attributes[10] and
        // field 10 to defense in attributes[12].
        attributes[24] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 7, 0, null, false);
        attributes[10] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 8, 0, null, false);
        attributes[12] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 10, 0, null, false);
        if (state[13] == 1) {
            // Each row of the player's item grid is rebuilt from an equipment id. Columns 3 and 10
            // come from that item's equipData record, which sits at the id minus 1 because the ids
            // start at 1.
            for (int i = 0; i < world.player.itemGrid.length; i++) {
                world.player.itemGrid[i][0] = world.player.attributes[i + 15];
                world.player.itemGrid[i][1] = 0;
                world.player.itemGrid[i][2] = 1;
                world.player.itemGrid[i][3] = (short)GameCanvas.readPackedValue(world.canvas.equipData, world.player.attributes[i + 15] - 1, 1, 0, null, false);
                world.player.itemGrid[i][4] = 0;
                world.player.itemGrid[i][5] = 0;
                world.player.itemGrid[i][6] = 0;
                world.player.itemGrid[i][7] = 0;
                world.player.itemGrid[i][8] = 0;
                world.player.itemGrid[i][9] = 0;
                world.player.itemGrid[i][10] = (short)GameCanvas.readPackedValue(world.canvas.equipData, world.player.attributes[i + 15] - 1, 14, 0, null, false);
            }

            // Equipped items add their defense and attack. Bits 0 to 4 of the stat mask then pick
            // attributes[5] to attributes[9], with the values packed in order from field 3. For
            // example, mask 5 (bits 0 and 2) adds field 3 to attributes[5] and to the maximum hit
            // points, and field 4 to attributes[7].
            for (int i = 0; i < 8; i++) {
                if (attributes[i + 15] == 0)
                    continue;
                short statMask = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 2, 0, null, false);
                short defenseBonus = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 7, 0, null, false);
                attributes[12] += defenseBonus;
                short attackBonus = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 6, 0, null, false);
                attributes[23] += attackBonus;
                byte statSlot = 0;
                if (statMask > 0) {
                    for (int bit = 0; bit < 5; bit++) {
                        if ((statMask >> bit & 1) == 1) {
                            short statBonus = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, statSlot + 3, 0, null, false);
                            attributes[bit + 5] += statBonus;
                            if (bit == 0)
                                hitPoints[1] += statBonus;
                            statSlot++;
                        }
                    }
                }
                // The effect mask works the same way over 8 bits. Each set bit adds the next value
                // from field 9 onward to statusTimers slots 0 to 7, which are the passive bonuses.
                short effectMask = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 8, 0, null, false);
                if (effectMask < 0)
                    effectMask += 256;
                if (effectMask > 0) {
                    byte effectSlot = 0;
                    for (int bit = 0; bit < 8; bit++) {
                        if ((effectMask >> bit & 1) == 1) {
                            short effectBonus = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, effectSlot + 9, 0, null, false);
                            statusTimers[bit] += effectBonus;
                            effectSlot++;
                        }
                    }

                }
            }

            // up to four distinct equipment sets; a complete set grants its bonuses
            byte[] setIds = {0, 0, 0, 0};
            // For each set id not seen before, the code counts how many of the eight slots carry
            // it. If the count reaches the size given by the first item found, every piece of that
            // set adds its own set bonuses from fields 18 and 19 onward. For example, with a set
            // size of 2 and two pieces worn, both pieces' bonuses are added once.
            for (int i = 0; i < 8; i++) {
                byte setId = (byte)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 17, 0, null, false);
                byte setSize = (byte)GameCanvas.readPackedValue(world.canvas.equipData, attributes[i + 15] - 1, 16, 0, null, false);
                if (setId <= 0 || setIds[0] == setId || setIds[1] == setId || setIds[2] == setId || setIds[3] == setId)
                    continue;
                if (setIds[0] == 0)
                    setIds[0] = setId;
                else if (setIds[1] == 0)
                    setIds[1] = setId;
                else if (setIds[2] == 0)
                    setIds[2] = setId;
                else if (setIds[3] == 0)
                    setIds[3] = setId;
                byte pieces = 0;
                for (int j = 0; j < 8; j++)
                    if (GameCanvas.readPackedValue(world.canvas.equipData, attributes[j + 15] - 1, 17, 0, null, false) == setId)
                        pieces++;

                if (pieces >= setSize) {
                    for (int j = 0; j < 8; j++) {
                        if (GameCanvas.readPackedValue(world.canvas.equipData, attributes[j + 15] - 1, 17, 0, null, false) != setId)
                            continue;
                        short setMask = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[j + 15] - 1, 18, 0, null, false);
                        if (setMask < 0)
                            setMask += 256;
                        if (setMask > 0) {
                            byte bonusSlot = 0;
                            for (int bit = 0; bit < 8; bit++) {
                                if ((setMask >> bit & 1) != 1)
                                    continue;
                                short setBonus = (short)GameCanvas.readPackedValue(world.canvas.equipData, attributes[j + 15] - 1, bonusSlot + 19, 0, null, false);
                                statusTimers[bit] += setBonus;
                                bonusSlot++;
                            }
                        }
                    }
                }
            }
        } else {
            // Non-player units read their maximum damage from field 9; the player's is recomputed
            // on each hit in strike.
            attributes[11] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 9, 0, null, false);
        }
        // Field 26 is the experience granted when this unit is defeated, and field 27 the base
        // crit chance. Both pools are then refilled to their maxima.
        attributes[14] = (short)GameCanvas.readPackedValue(world.canvas.unitData, slot, 26, 0, null, false);
        baseCrit = (byte)GameCanvas.readPackedValue(world.canvas.unitData, slot, 27, 0, null, false);
        hitPoints[0] = hitPoints[1];
        attributes[4] = attributes[6];
    }

    /**
     * Places the unit on tile (col, row) and stores the script id in state[8]. The unit starts
     * with no sequence (state[7] = -1). For framed units, this also loads the bounds of the first
     * frame and measures the size from the first frame of sequence 0.
     */
    final void setup(int col, int row, short[][] frames, int packedState, int scriptId, int index) {
        // The start tile is kept in state[2] and state[3] next to the current tile, and the pixel
        // position is derived from it.
        state[0] = state[2] = (byte)col;
        state[1] = state[3] = (byte)row;
        // On full units, -1 in state[27] and state[28] means no movement target, so update's
        // action 1 for AI types goes idle and reports.
        if (state.length > 14) {
            state[27] = -1;
            state[28] = -1;
            fullData = true;
        } else {
            fullData = false;
        }
        inView = false;
        world.mapToScreen(state[2], state[3], attributes);
        state[8] = (byte)scriptId;
        state[7] = -1;
        this.index = -1;
        if (frames != null) {
            this.packedState = packedState;
            this.frames = frames;
            this.index = index;
            // Loading the bounds from the first frame of sequence 0 lets hitTest work before any
            // animation has run.
            readFrameData(0, 0, 2);
            short[] rect = new short[4];
            // Only the differences between the rect corners are used, so the origin passed here
            // does not affect width or height.
            world.canvas.frameBounds(col, row, this.frames[0][0], rect, -1);
            width = (short)(rect[2] - rect[0]);
            height = (short)(rect[3] - rect[1]);
        }
        // A zero countdown keeps update from calling reset until something sets attributes[2].
        attributes[2] = 0;
        turnDone = false;
        interactable = false;
        blocked = false;
    }

    /**
     * Returns a draw-order key. Modes below 2 use the pixel y. Other modes use tile rows: tile (3,
     * 2) gives 100 + 200 - 3 = 297, so lower rows sort later, and within a row a larger column
     * sorts earlier.
     */
    final int getDepth(int mode) {
        if (mode < 2)
            return attributes[1];
        else
            return 100 + state[1] * 100 - state[0];
    }

    /**
     * Frameless units are tested by tile against the view range in viewState[2..5], widened by one
     * tile on each side. Framed units are tested by the current frame's rect against the clip.
     * Units with no sequence are not visible.
     */
    final boolean checkInView(short[] clip) {
        boolean visible = state[7] >= 0 || frames == null;
        if (visible)
            if (frames == null)
                visible = state[0] >= world.viewState[2] - 1 && state[0] < world.viewState[4] + 1 && state[1] >= world.viewState[3] - 1 && state[1] < world.viewState[5] + 1;
            else {
                short[] rect = new short[4];
                int x = attributes[0] + world.viewState[6];
                int y = attributes[1] + world.viewState[7];
                short[] sequence = frames[state[7]];
                // Clamping to the last frame handles an overlay that runs the frame index past the
                // end of this sequence.
                int frameIndex = Math.min(state[6], sequence.length - 1);
                short frameId = sequence[frameIndex];
                world.canvas.frameBounds(x, y, frameId, rect, -1);
                visible = GameCanvas.intersectRects(clip, rect);
            }
        if (inView != visible) {
            world.dirty |= 2;
            inView = visible;
        }
        return visible;
    }

    final void paint(Graphics g, short[] clip) {
        // The companion is hidden while the player has turned it off or is locked.
        if (this == world.companion && (!world.player.companionVisible || world.player.locked))
            return;
        if (state[7] < 0)
            return;
        int x = attributes[0] + world.viewState[6];
        int y = attributes[1] + world.viewState[7];
        world.canvas.drawTileFrames(g, frames[state[7]], x, y, Math.min(state[6], frames[state[7]].length - 1), -1, clip);
        if (state.length > 14) {
            // Type 2 units show a health bar while healthBarTime is positive. For example, width
            // 30 at 50 of 100 hit points fills (29 * 50) / 100 = 14 pixels.
            if (((packedState >> 4) & 63) == 2 && healthBarTime > 0) {
                g.setColor(0);
                g.drawRect((x - width / 2), (y - height), width, 4);
                g.setColor(0xff0000);
                g.fillRect((x - width / 2) + 1, (y - height) + 1, (width - 1) * hitPoints[0] / hitPoints[1], 3);
            }
            // state[47] counts down from the sequence length, so length - state[47] plays the
            // frames forward from 0.
            if (state[47] > 0)
                world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[0][1]][1], x, y, world.canvas.frameTable[world.spriteGroups[0][1]][1].length - state[47], -1, clip);
            // Each status icon is looked up by sprite type in group 1: 54 for slot 9 drawn above
            // the head, 60 for slot 11, and 61 for slot 13. Slot 13's icon is raised 50 pixels
            // during actions 11 and 12. If no sprite of that type is found, sprite 0 is drawn.
            if (statusTimers != null && statusTimers[9] > 0) {
                int group = 0;
                for (int k = 0; k < world.spriteGroups[1].length; k++) {
                    short id = world.spriteGroups[1][k];
                    int info = world.canvas.frameOffsets[id];
                    if (((info >> 4) & 63) != 54)
                        continue;
                    group = k;
                    break;
                }

                world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][0], x, y - height, world.ticks[0], -1, clip);
            }
            if (statusTimers != null && statusTimers[11] > 0) {
                int group = 0;
                for (int k = 0; k < world.spriteGroups[1].length; k++) {
                    short id = world.spriteGroups[1][k];
                    int info = world.canvas.frameOffsets[id];
                    if (((info >> 4) & 63) != 60)
                        continue;
                    group = k;
                    break;
                }

                world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][0], x, y, world.ticks[0], -1, clip);
            }
            if (statusTimers != null && statusTimers[13] > 0) {
                int group = 0;
                for (int k = 0; k < world.spriteGroups[1].length; k++) {
                    short id = world.spriteGroups[1][k];
                    int info = world.canvas.frameOffsets[id];
                    if (((info >> 4) & 63) != 61)
                        continue;
                    group = k;
                    break;
                }

                if (state[10] == 11 || state[10] == 12)
                    world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][0], x, y - 50, world.ticks[0], -1, clip);
                else
                    world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][0], x, y, world.ticks[0], -1, clip);
            }
            // state[48] is set to the full length when strike's evasion roll succeeds, and it
            // plays forward the same way as state[47].
            if (state[48] > 0) {
                int frame = world.canvas.frameTable[world.spriteGroups[0][1]][2].length - state[48];
                world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[0][1]][2], x, y, frame, -1, clip);
            }
        }

    }

    /**
     * Draws the hit flash and the floating damage numbers, above the body so they stay in front of
     * it.
     */
    final void paintDamage(Graphics g, short[] clip) {
        if (state[7] < 0)
            return;
        int x = attributes[0] + world.viewState[6];
        int y = attributes[1] + world.viewState[7];
        if (state.length > 14) {
            if (state[43] > 0) {
                int group = 0;
                int sequence = 0;
                // state[45] picks the flash: 4 (set by strike on a critical) uses group 1,
                // sequence 0; 5 uses group 1, sequence 1; anything else uses group 0, sequence 0.
                if (state[45] == 4) {
                    group = 1;
                    sequence = 0;
                } else if (state[45] == 5) {
                    group = 1;
                    sequence = 1;
                }
                int frame = world.canvas.frameTable[world.spriteGroups[0][group]][sequence].length - state[43];
                world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[0][group]][sequence], x, y - 5, frame, -1, clip);
                // While the critical flash on a non-player unit is still at full length, before
                // update has counted it down, the player's mode is set to 10.
                if (group == 1 && this != world.player && state[43] == world.canvas.frameTable[world.spriteGroups[0][1]][0].length)
                    world.player.mode = 10;
            }
            if (popups == null)
                return;
            for (int i = 0; i < popups.size(); i++) {
                int[] popup = (int[])popups.elementAt(i);

                // popup[2] holds the multiplier damageScale from strike(). Values above 10 are
                // criticals and use the critical digit font.
                if (popup[2] > 10) {
                    // popup[1] counts down from the font sequence length, so the animation frame
                    // rises as the number ages.
                    int frame = ((short[])world.canvas.criticalDigits.elementAt(1)).length - popup[1];
                    world.canvas.drawTextSprites(g, world.canvas.criticalDigits, x, y - height / 2, frame, (new StringBuffer(String.valueOf(popup[0]))).toString(), clip);
                } else {
                    int frame = ((short[])world.canvas.damageDigits.elementAt(1)).length - popup[1];
                    world.canvas.drawTextSprites(g, world.canvas.damageDigits, x, y - height / 2, frame, (new StringBuffer(String.valueOf(popup[0]))).toString(), clip);
                }
            }

        }
    }

    final void paintOverlay(Graphics g, short[] clip) {
        if (overlay != null) {
            int x = attributes[0] + world.viewState[6];
            int y = attributes[1] + world.viewState[7];
            // The overlay is drawn at the top of the body, pushed down by half a tile height, and
            // shares the body's frame index.
            world.canvas.drawTileFrames(g, overlay, x, y - height + world.tileSize[1] / 2, Math.min(state[6], overlay.length - 1), -1, clip);
        }
    }

    /**
     * Plays the chosen effect sequence once from sprite group type 52, at the top of the body. It
     * advances one frame per call and clears effectIndex after the last frame.
     */
    final void paintEffect(Graphics g) {
        if (effectIndex > 0) {
            int group = 0;
            for (int j = 0; j < world.spriteGroups[1].length; j++) {
                short id = world.spriteGroups[1][j];
                int info = world.canvas.frameOffsets[id];
                if (((info >> 4) & 63) != 52)
                    continue;
                group = j;
                break;
            }

            world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][effectIndex - 1], attributes[0] + world.viewState[6], attributes[1] + world.viewState[7] - height, animFrame, -1, null);
            animFrame++;
            if (animFrame > world.canvas.frameTable[world.spriteGroups[1][group]][effectIndex - 1].length - 1) {
                animFrame = 0;
                effectIndex = 0;
            }
        }
    }

    /**
     * Draws the player's weapon-material sprite over the player, only during actions 0, 1, 11 and
     * 12. The sprite type comes from materialData field 3 for the current material and enchant
     * base.
     */
    final void paintItemIcon(Graphics g) {
        if (world.player.itemGrid[0][4] <= 0 || state[13] != 1)
            return;
        if (state[10] != 0 && state[10] != 1 && state[10] != 11 && state[10] != 12)
            return;
        int spriteType = GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 3, 0, null, false);
        int group = 0;
        for (int k = 0; k < world.spriteGroups[1].length; k++) {
            short id = world.spriteGroups[1][k];
            int info = world.canvas.frameOffsets[id];
            if (((info >> 4) & 63) != spriteType)
                continue;
            group = k;
            break;
        }

        int row = 0;
        // The sequence is the facing plus four times the row. Idle uses row 0 and walking row 1,
        // while walking during a retreat falls through to row 3, the same as action 11.
        switch (state[10]) {
            case 0:
                row = 0;
                break;
            case 1:
                if (!world.player.retreating) {
                    row = 1;
                    break;
                }
            case 11:
                row = 3;
                break;
            case 8:
                row = 2;
                break;
            case 12:
                row = 3;
                break;
            default:
                break;
        }
        world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][state[9] + row * 4], world.player.attributes[0] + world.viewState[6], world.player.attributes[1] + world.viewState[7], world.ticks[0] / 2, -1, null);
    }

    /**
     * Only the first active stance is shown, in the order one, two, three; it is drawn from sprite
     * group type 30 at the player's position.
     */
    final void paintBuffIcon(Graphics g) {
        if ((!world.player.skillOneActive && !world.player.skillTwoActive && !world.player.skillThreeActive) || state[13] != 1)
            return;
        int group = 0;
        for (int j = 0; j < world.spriteGroups[1].length; j++) {
            short id = world.spriteGroups[1][j];
            int info = world.canvas.frameOffsets[id];
            if (((info >> 4) & 63) != 30)
                continue;
            group = j;
            break;
        }

        int stance = 0;
        if (world.player.skillOneActive)
            stance = 0;
        else if (world.player.skillTwoActive)
            stance = 1;
        else if (world.player.skillThreeActive)
            stance = 2;
        world.canvas.drawTileFrames(g, world.canvas.frameTable[world.spriteGroups[1][group]][stance], world.player.attributes[0] + world.viewState[6], world.player.attributes[1] + world.viewState[7], world.ticks[0] / 2, -1, null);
    }

    /**
     * Hook for per-turn input. update calls it for the player kind only when no script is busy and
     * statuses 9 and 11 have run out.
     */
    void onTurn(int key, boolean frameAdvanced) {
    }

    /**
     * Hook for action 11; when it returns true, update returns at once and skips the status checks
     * at the end of the tick.
     */
    boolean canAct(int type) {
        return false;
    }

    /**
     * When the unit has a script, it queues that script in mode 2 and switches the canvas return
     * state so the script runs next. Setting state[7] to -1 after the idle action hides the unit
     * and makes isFinished true.
     */
    void finish() {
        if (state[8] > 0) {
            ScriptRunner runner = new ScriptRunner(state[8], 2, world.visitFlag(-1, state[8], 0, false), this);
            world.runners.addElement(runner);
            world.canvas.returnState = 4;
            world.stateField(0, 18, true);
        }
        setAction(state[9], state[11], 0);
        state[7] = -1;
    }

    final void readState(DataInputStream stream) throws IOException {
        fullData = stream.readBoolean();
        // allocate runs first so that the state and bounds arrays have the right size for the raw
        // reads that follow. The arrays it creates are then replaced by the saved ones.
        allocate(fullData);
        hitPoints = (int[])GameCanvas.readArray(stream, 0, 1);
        attributes = (short[])GameCanvas.readArray(stream, 0, 2);
        overlay = (short[])GameCanvas.readArray(stream, 0, 2);
        // The number of bytes read is the state length chosen by fullData, which matches what
        // writeState wrote.
        stream.read(state);
        hitBoxes = (short[])GameCanvas.readArray(stream, 0, 2);
        stream.read(bounds);
        height = stream.readShort();
        width = stream.readShort();
        index = stream.readInt();
        packedState = stream.readInt();
        if (state.length > 14) {
            // The full-unit part follows in the same order that writeState writes it. Any change
            // to one method must be made to the other.
            spriteId = stream.readShort();
            statusTimers = (short[])GameCanvas.readArray(stream, 0, 2);
            int skillCount = stream.readInt();
            skillTable = new byte[skillCount][6];
            for (int k = 0; k < skillCount; k++)
                stream.read(skillTable[k]);

            byte actionCount;
            // A count of 0 means no action table, and the one already in memory is kept.
            if ((actionCount = stream.readByte()) != 0) {
                itemTable = new byte[actionCount][];
                for (int i = 0; i < actionCount; i++) {
                    byte actionLength = stream.readByte();
                    itemTable[i] = new byte[actionLength];
                    stream.read(itemTable[i]);
                }

            }
            baseCrit = stream.readByte();
            freezeTime = stream.readShort();
            freezeCount = stream.readShort();
            burnTime = stream.readShort();
            skillOneActive = stream.readBoolean();
            skillTwoActive = stream.readBoolean();
            skillThreeActive = stream.readBoolean();
            skillFourActive = stream.readBoolean();
            // The upkeep timers are not saved; they restart as switching a stance on does.
            skillOneTimer = skillTwoTimer = skillThreeTimer = skillFourTimer = 50;
        }
    }

    /**
     * The first boolean tells readState which array sizes to allocate. The fields then follow in a
     * fixed order that readState reads back.
     */
    final void writeState(DataOutputStream stream) throws IOException {
        stream.writeBoolean(fullData);
        GameCanvas.writeArray(stream, hitPoints, 1);
        GameCanvas.writeArray(stream, attributes, 2);
        GameCanvas.writeArray(stream, overlay, 2);
        stream.write(state);
        GameCanvas.writeArray(stream, hitBoxes, 2);
        stream.write(bounds);
        stream.writeShort(height);
        stream.writeShort(width);
        stream.writeInt(index);
        stream.writeInt(packedState);
        if (state.length > 14) {
            stream.writeShort(spriteId);
            GameCanvas.writeArray(stream, statusTimers, 2);
            stream.writeInt(skillTable.length);
            for (int i = 0; i < skillTable.length; i++)
                stream.write(skillTable[i]);

            // The action table is written with a byte count per row. A count of 0 marks the table
            // as absent.
            if (itemTable != null) {
                stream.writeByte(itemTable.length);
                for (int j = 0; j < itemTable.length; j++) {
                    stream.writeByte(itemTable[j].length);
                    stream.write(itemTable[j]);
                }

            } else {
                stream.writeByte(0);
            }
            stream.writeByte(baseCrit);
            stream.writeShort(freezeTime);
            stream.writeShort(freezeCount);
            stream.writeShort(burnTime);
            stream.writeBoolean(skillOneActive);
            stream.writeBoolean(skillTwoActive);
            stream.writeBoolean(skillThreeActive);
            stream.writeBoolean(skillFourActive);
        }
    }

    /**
     * Fills target with five directions: 0 for positive dy, 2 for negative, 1 for positive dx, 3
     * for negative. Slot 0 is the main direction, 3 its opposite, 1 the secondary one, 2 that
     * one's opposite, and 4 the facing used for sprites. The vertical axis wins only when |dy| >
     * |dx|.
     */
    final void chooseDirection(byte target[], int x, int y) {
        // extend the line towards the target tenfold before converting to tiles
        int farX = (x - attributes[0]) * 10 + attributes[0];
        // For example, a pixel offset of (3, -1) becomes (30, -10), so small offsets still cross
        // into a neighbouring tile.
        int farY = (y - attributes[1]) * 10 + attributes[1];
        short[] farTile = world.convertPosition(farX, farY, null, true);
        int dx = farTile[0] - state[0];
        int dy = farTile[1] - state[1];
        if (Math.abs(dy) > Math.abs(dx)) {
            if (dy > 0) {
                target[0] = 0;
                target[4] = 0;
                target[3] = 2;
            } else {
                target[0] = 2;
                target[4] = 2;
                target[3] = 0;
            }
            if (dx > 0) {
                target[1] = 1;
                target[2] = 3;
                // Units whose first stat digit is 3 use side facings even when they move
                // vertically. For example, dx = 2, dy = -5 gives slots 0 to 3 as 2, 1, 3, 0 and
                // the facing 1.
                if (state[23] != 2) {
                    if (state[23] == 3 && target[0] == 2)
                        target[4] = 1;
                }
            } else {
                target[1] = 3;
                target[2] = 1;
                if (state[23] == 2) {
                    if (target[0] == 0) {
                    }
                } else if (state[23] == 3 && target[0] == 0) {
                    target[4] = 3;
                    return;
                }
            }
        } else {
            if (dx > 0) {
                target[0] = 1;
                target[4] = 1;
                target[3] = 3;
            } else {
                target[0] = 3;
                target[4] = 3;
                target[3] = 1;
            }
            if (dy > 0) {
                target[1] = 0;
                target[2] = 2;
            } else {
                target[1] = 2;
                target[2] = 0;
            }
        }
    }

    /**
     * Types 0, 1 and 45 and above form side 0 and every other type side 1; strike only hits units
     * on the other side.
     */
    private int side() {
        int type = (packedState >> 4) & 63;
        if (type <= 1 || type >= 45)
            return 0;
        else
            return 1;
    }

    /**
     * Returns true when the unit's script has an entry of kind eventKind, where eventKind is 1, 4
     * or 7. The condition must be 0 (any) or equal to the current variant. Kind is in bits 28..31
     * and condition in bits 24..27. Variants of 16 and above never match.
     */
    final boolean hasScriptEvent(int eventKind) {
        int type = (packedState >> 4) & 63;
        // Framed units of type 0 have no script events.
        if (type <= 0 && frames != null)
            return false;
        if (state[8] > 0) {
            int[] script = world.scripts[state[8]];
            // The variant comes from the world's visit flag for the script, so an entry's
            // condition can depend on earlier visits.
            byte variant = world.visitFlag(-1, state[8], 0, false);
            if (script != null && variant < 16) {
                boolean found = false;
                for (int k = 0; k < script.length; k++) {
                    int condition;
                    if ((script[k] >> 28 & 0xf) == eventKind && ((condition = script[k] >> 24 & 0xf) == 0 || condition == variant)
                            && (eventKind == 4 || eventKind == 7 || eventKind == 1)) {
                        found = true;
                        break;
                    }
                }
                return found;
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the unit's script at once in mode 1. If it stops before the end, the runner is queued
     * and the canvas switches to return state 4 so that it resumes. The result is runScript's own
     * return value.
     */
    final boolean runScriptEvent(int eventKind) {
        int type = (packedState >> 4) & 63;
        if (type <= 0 && frames != null)
            return false;
        if (state[8] > 0) {
            ScriptRunner runner = new ScriptRunner(state[8], 1, world.visitFlag(-1, state[8], 0, false), this);
            boolean handled = world.tasks.runScript(runner);
            if (world.scripts[state[8]] != null && runner.pc != world.scripts[state[8]].length) {
                world.runners.addElement(runner);
                world.canvas.returnState = 4;
                world.stateField(0, 18, true);
            }
            return handled;
        } else {
            return false;
        }
    }

    /**
     * Advances one game tick. It updates timers, steps the animation, and then runs the logic of
     * the current action. wrapped is true when a sequence wrapped on this tick, and most actions
     * take that as "animation finished". Most paths return false. true is returned when a push into
     * a blocking unit or a script trigger has taken over, or when canAct consumed the tick.
     */
    final boolean update(int key) {
        boolean wrapped = false;
        boolean advanced = false;
        int type = (packedState >> 4) & 63;
        // Timers and animation run only for units that have frames and a sequence. The action
        // logic below runs for every unit.
        if (state[7] >= 0 && frames != null) {
            tick++;
            tick %= 126;
            // The packed delay is used only by type 50, which also skips every timer. Other types
            // replace it further down with state[75] times speedScale.
            int delay = packedState & 15;
            if (type != 50) {
                if (state[43] > 0) {
                    state[43]--;
                    // The screen shakes on the first countdown step of a critical flash.
                    if (state[45] == 4 && state[43] == world.canvas.frameTable[world.spriteGroups[0][1]][0].length - 1) {
                        world.effects.shakeTimer = 3;
                        world.effects.shakePower = 0;
                    }
                }
                if (state[47] > 0)
                    state[47]--;
                if (state[48] > 0)
                    state[48]--;
                if (healthBarTime > 0) {
                    healthBarTime--;
                    if (healthBarTime == 0 && type == 3)
                        world.player.bossBarShown = false;
                }
                // Status 13 drains 2% of the maximum hit points every 60 ticks but never takes the
                // last point. For example, a maximum of 500 loses 10.
                if (world.ticks[0] % 60 == 0 && statusTimers[13] > 0) {
                    hitPoints[0] -= (hitPoints[1] << 1) / 100;
                    if (hitPoints[0] <= 0)
                        hitPoints[0] = 1;
                    if (((packedState >> 4) & 63) == 3)
                        world.player.bossBar[1] = hitPoints[0];
                }
                if (world.ticks[0] % 2 == 0) {
                    for (int i = 0; i < 7; i++)
                        if (statusTimers[i + 8] > 0) {
                            // Status slot 8 halves the frame delay and adds 2 to the speed. Slot
                            // 10 halves the speed. Both restore the base values when they expire.
                            // Slot 10 is processed after slot 8, so with both active a base speed
                            // of 4 ends at 2.
                            if (i == 0) {
                                state[75] = (byte)(state[31] / 2);
                                state[22] = (byte)(state[32] + 2);
                            } else if (i == 2)
                                state[22] = (byte)(state[32] / 2);
                            statusTimers[i + 8]--;
                            if (statusTimers[i + 8] <= 0 && (i == 0 || i == 2)) {
                                state[75] = state[31];
                                state[22] = state[32];
                            }
                        }

                    if (burnTime > 0) {
                        burnTime--;
                        if (burnTime <= 0)
                            burnTime = 0;
                    }
                    if (healTime > 0) {
                        healTime--;
                        if (healTime <= 0)
                            healTime = 0;
                    }
                    if (fireTime > 0) {
                        fireTime--;
                        if (fireTime <= 0)
                            fireTime = 0;
                    }
                    if (lightTime > 0) {
                        lightTime--;
                        if (lightTime <= 0)
                            lightTime = 0;
                    }
                    if (freezeTime > 0) {
                        freezeTime--;
                        if (freezeTime <= 0) {
                            freezeTime = 0;
                            freezeCount = 0;
                            byte[] directions = new byte[5];
                            chooseDirection(directions, world.player.attributes[0], world.player.attributes[1]);
                            // A unit whose freeze runs out turns to face the player and enters the
                            // defeat action.
                            setAction(directions[4], directions[4], 5);
                        }
                    }
                    if (skillOneActive) {
                        if (skillOneTimer > 0) {
                            skillOneTimer--;
                            if (skillOneTimer <= 0) {
                                // On each payment the stance pays skill record 3's field 3 from
                                // attributes[4]. Stances two, three and four use records 7, 11 and
                                // 18. A stance that cannot pay switches off.
                                if (attributes[4] >= GameCanvas.readPackedValue(world.canvas.skillData, 3, 3, 0, null, false)) {
                                    skillOneTimer = 50;
                                    attributes[4] -= GameCanvas.readPackedValue(world.canvas.skillData, 3, 3, 0, null, false);
                                } else {
                                    skillOneTimer = 0;
                                    skillOneActive = false;
                                }
                            }
                        }

                        for (int i = 0; i < world.allies.size(); i++) {
                            Unit other = (Unit)world.allies.elementAt(i);
                            int distance = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            // When the timer reaches 45, five even ticks after a payment, each
                            // ally within 12 tiles that is not finished gets an effect, unless the
                            // unit is in action 11 or 12.
                            if (state[10] != 11 && state[10] != 12 && distance < 12 && !other.isFinished(true) && skillOneTimer == 45)
                                spawner.spawnEffect(other.attributes[0], other.attributes[1], 0, 17, 17, this);
                        }

                    }
                    if (skillTwoActive) {
                        if (skillTwoTimer > 0) {
                            skillTwoTimer--;
                            if (skillTwoTimer <= 0) {
                                if (attributes[4] >= GameCanvas.readPackedValue(world.canvas.skillData, 7, 3, 0, null, false)) {
                                    skillTwoTimer = 50;
                                    attributes[4] -= GameCanvas.readPackedValue(world.canvas.skillData, 7, 3, 0, null, false);
                                } else {
                                    skillTwoTimer = 0;
                                    skillTwoActive = false;
                                }
                            }
                        }
                        for (int i = 0; i < world.allies.size(); i++) {
                            Unit other = (Unit)world.allies.elementAt(i);
                            int distance = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            if (state[10] == 11 || state[10] == 12 || distance >= 12 || other.isFinished(true) || skillTwoTimer != 45)
                                continue;
                            spawner.spawnEffect(other.attributes[0], other.attributes[1], 0, 19, 19, this);
                        }
                    }
                    if (skillThreeActive) {
                        if (skillThreeTimer > 0) {
                            skillThreeTimer--;
                            if (skillThreeTimer <= 0) {
                                if (attributes[4] >= GameCanvas.readPackedValue(world.canvas.skillData, 11, 3, 0, null, false)) {
                                    skillThreeTimer = 50;
                                    attributes[4] -= GameCanvas.readPackedValue(world.canvas.skillData, 11, 3, 0, null, false);
                                } else {
                                    skillThreeTimer = 0;
                                    skillThreeActive = false;
                                }
                            }
                        }
                        for (int i = 0; i < world.allies.size(); i++) {
                            Unit other = (Unit)world.allies.elementAt(i);
                            int distance = Math.abs(Math.abs(state[0] - other.state[0]) + Math.abs(state[1] - other.state[1]));
                            if (state[10] == 11 || state[10] == 12 || distance >= 12 || other.isFinished(true) || skillThreeTimer != 45)
                                continue;
                            spawner.spawnEffect(other.attributes[0], other.attributes[1], 0, 31, 31, this);
                        }
                    }
                    if (skillFourActive && skillFourTimer > 0) {
                        skillFourTimer--;
                        if (skillFourTimer <= 0) {
                            if (attributes[4] >= GameCanvas.readPackedValue(world.canvas.skillData, 18, 3, 0, null, false)) {
                                skillFourTimer = 50;
                                attributes[4] -= GameCanvas.readPackedValue(world.canvas.skillData, 18, 3, 0, null, false);
                            } else {
                                skillFourTimer = 0;
                                skillFourActive = false;
                            }
                        }
                    }
                }
                if (popups != null && popups.size() != 0) {
                    for (int i = 0; i < popups.size(); i++) {
                        int[] popup = (int[])popups.elementAt(i);
                        if (popup[1] > 0)
                            popup[1]--;
                    }

                    for (int i = 0; i < popups.size(); i++)
                        if (((int[])popups.elementAt(i))[1] <= 0)
                            popups.removeElementAt(i--);

                }
                // Frames advance every delay ticks. For example, state[75] = 3 with speed scale 2
                // gives one frame every 6 ticks.
                delay = state[75] * speedScale;
            }
            // After an advance tick starts again from 0, so with a delay of 6 the next frame comes
            // when tick reaches 6 again.
            if (delay < 2 || tick % delay == 0) {
                tick = 0;
                int length = frames[state[7]].length;
                // A longer overlay stretches the cycle, so the body holds its last frame until the
                // overlay finishes.
                if (overlay != null && length < overlay.length)
                    length = overlay.length;
                if (state[6] + 1 < length) {
                    state[6]++;
                    if (overlay != null && state[6] == (overlay.length << 1) / 3) {
                    }
                } else if (!world.awaitingActionEnd) {
                    state[6] = 0;
                    wrapped = true;
                } else {
                    turnDone = true;
                }
                // Frames past the body sequence, which occur during an overlay stretch, do not
                // reload speedScale.
                if (state[6] < frames[state[7]].length)
                    readFrameData(state[7], state[6], 0);
                world.dirty |= 1;
                advanced = true;
            }
        }
        switch (state[10]) {
            case 0:
                // state[4] is a per-tick countdown kept during idle and action 7.
                if (state[4] > 0)
                    state[4]--;
                if (wrapped) {
                    if (type > 1)
                        controller.updateActor(this, 0, 0, type);
                    turnDone = true;
                }
                break;
            case 1:
                if (frames != null) {
                    byte moveFlags = 0;
                    byte[] directions = new byte[5];
                    short[] goal = new short[2];
                    int reported = 0;
                    if (waypoints != null && waypoints.size() > 0) {
                        short[] waypoint = (short[])waypoints.firstElement();
                        world.mapToScreen(waypoint[0], waypoint[1], goal);
                        // A waypoint counts as reached when the unit is within one step (state[22]
                        // pixels) on both axes, which keeps fast walkers from overshooting it.
                        if (Math.abs(attributes[0] - goal[0]) <= state[22] && Math.abs(attributes[1] - goal[1]) <= state[22]) {
                            waypoints.removeElement(waypoint);
                        } else {
                            chooseDirection(directions, goal[0], goal[1]);
                            state[9] = directions[0];
                            if (retreating)
                                state[7] = (byte)(directions[4] + baseFrame);
                            else
                                state[7] = (byte)(directions[4] + 4);
                            // Keeping the variant equal to the sequence modulo 4 lets later
                            // setAction calls keep the walking direction. For example, facing 2
                            // gives sequence 6 and variant 2.
                            state[11] = (byte)(state[7] % 4);
                            world.tasks.trackStuck(this);
                        }
                        // Bit 0 of moveFlags tells the controller that the path is finished. Only
                        // a type 1 unit switches its own action here.
                        if (waypoints.size() == 0) {
                            if (type == 1) {
                                if (retreating) {
                                    retreating = false;
                                    setAction(state[9], state[11], 12);
                                } else {
                                    setAction(state[9] % 4, state[11], 0);
                                }
                            }
                            moveFlags = 1;
                            state[40] = 0;
                        }
                    } else if (type > 1) {
                        // AI units move toward the tile in state[27] and state[28]; without one
                        // they go idle, report, and leave this tick early.
                        if (state[27] == -1 || state[28] == -1) {
                            setAction(state[9] % 4, state[11], 0);
                            controller.updateActor(this, 1, 1, type);
                            world.dirty |= 2;
                            return false;
                        }
                        world.mapToScreen(state[27], state[28], goal);
                        if (Math.abs(attributes[0] - goal[0]) <= state[22] && Math.abs(attributes[1] - goal[1]) <= state[22]) {
                            if (type > 1) {
                                state[27] = -1;
                                state[28] = -1;
                                moveFlags = 1;
                                state[40] = 0;
                            }
                        } else {
                            chooseDirection(directions, goal[0], goal[1]);
                            state[9] = directions[0];
                            state[7] = (byte)(directions[4] + 4);
                            state[11] = (byte)(state[7] % 4);
                            world.tasks.trackStuck(this);
                        }
                    }
                    // The step is state[22] pixels in the facing direction, and findUnitAt tests
                    // the destination with the footprint bits from packedState.
                    short[] next = world.stepPosition(attributes[0], attributes[1], state[22], state[9]);
                    short nextX = next[0];
                    short nextY = next[1];
                    Unit blocker;
                    if ((blocker = world.findUnitAt(nextX, nextY, packedState >> 16 & 255, packedState >>> 24, this, true, null, 3)) != null && blocker != this) {
                        // For type 1, a frameless blocker stops the move and ends the tick, and a
                        // blocker with a type 4 script event starts that script instead.
                        if (type == 1) {
                            if (blocker.frames == null)
                                return true;
                            if (blocker.hasScriptEvent(4)) {
                                ScriptRunner runner = new ScriptRunner(blocker.state[8], 4, world.visitFlag(-1, blocker.state[8], 0, false), blocker);
                                world.runners.addElement(runner);
                                world.canvas.returnState = 4;
                                world.stateField(0, 18, true);
                                return true;
                            }
                        } else if (blocker.frames != null) {
                            // Bit 1 of moveFlags reports a blocked move. reported keeps the same
                            // tick from sending a second update below.
                            moveFlags |= 2;
                            reported = 1;
                            controller.updateActor(this, 1, moveFlags, type);
                        }
                        // A frameless unit found by a non-player mover does not stop the step.
                        if (blocker.frames == null)
                            blocker = null;
                    } else if (blocker != null) {
                        if (type > 1) {
                            moveFlags |= 2;
                            reported = 1;
                            controller.updateActor(this, 1, moveFlags, type);
                        } else if (world.player.activeSlot >= 0) {
                            // When the only unit found is this one, the player slides half a step
                            // in the direction held by activeSlot, and the slot is then cleared.
                            tryMove(state[22] / 2, world.player.activeSlot);
                            world.player.activeSlot = -1;
                        }
                    }
                    if (blocker == null) {
                        attributes[0] = nextX;
                        attributes[1] = nextY;
                        // The tile is recomputed from the new pixel position so that tile-based
                        // checks and getDepth follow the movement.
                        short[] tile = world.convertPosition(attributes[0], attributes[1], null, true);
                        state[0] = (byte)tile[0];
                        state[1] = (byte)tile[1];
                        world.dirty |= 2;
                    }
                    if (type > 1) {
                        if (interactable && world.suspended)
                            world.effects.follow(this);
                        // AI movers report progress on even frames, unless this tick already sent
                        // a blocked report.
                        if (state[6] % 2 == 0 && reported == 0)
                            controller.updateActor(this, 1, moveFlags, type);
                    }
                }
                break;
            case 2:
                advanced = false;
                if (wrapped) {
                    world.player.grantStone();
                    // When the gathering animation ends, the player receives the stone and the
                    // gathered object's sequence is cleared, so it counts as finished.
                    world.player.gatherSource.state[7] = -1;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 3:
                advanced = false;
                // readFrameData mode 1 returns 2 only when the frame has hit boxes, so bit 1 both
                // tests for them and loads hitBoxes. Strikes are made only on the tick the frame
                // changed, so each hit frame strikes once.
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 3);
                    }

                // When the attack ends, an AI unit reports. A player at combo step 3 with a stance
                // active chains into that stance's first combo action (13, 17 or 21). A nonzero
                // step repeats the attack. Otherwise the player goes idle and is no longer busy.
                if (wrapped) {
                    if (type > 1) {
                        controller.updateActor(this, 3, 0, type);
                    } else if (skillOneActive && state[12] == 3 && !world.player.stepped) {
                        setAction(state[9], state[11], 13);
                        world.player.busy = true;
                    } else if (skillTwoActive && state[12] == 3 && !world.player.stepped) {
                        setAction(state[9], state[11], 17);
                        world.player.busy = true;
                    } else if (skillThreeActive && state[12] == 3 && !world.player.stepped) {
                        setAction(state[9], state[11], 21);
                        world.player.busy = true;
                    } else if (state[12] != 0 && !world.player.stepped) {
                        setAction(state[9], state[11], 3);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    turnDone = true;
                }
                break;
            case 4:
                if (wrapped && type > 1)
                    controller.updateActor(this, 4, 0, type);
                break;
            case 5:
                advanced = false;
                if (wrapped) {
                    // The player holds frame 4 of the defeat sequence, while other units are
                    // cleared by finish.
                    if (state[13] == 1)
                        state[6] = 4;
                    defeatPlaying = false;
                    statusTimers[9] = 0;
                    statusTimers[11] = 0;
                    statusTimers[13] = 0;
                    healthBarTime = 0;
                    if (type == 3)
                        world.player.bossBarShown = false;
                    finish();
                    // Rewards are given only for non-player units and only when no script is
                    // running: the spawner is told, experience from attributes[14] is added, and
                    // the kill count and achievements are updated.
                    if (state[13] != 1 && !world.scriptBusy) {
                        spawner.onUnitDefeated(this);
                        world.player.addExperience(attributes[14], false);
                        world.killCount++;
                        world.checkAchievement(0, true);
                        world.checkAchievement(1, true);
                    }
                    turnDone = true;
                }
                break;
            case 6: {
                advanced = false;
                int rate;
                // At frame 2 the cast spawns the effect whose kind is column 3 of the skill in
                // state[44]; it goes to action 9 afterwards while state[42] is positive.
                if (state[6] == 2 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0))
                    spawner.spawnEffect(attributes[0], attributes[1], state[9], skillTable[state[44]][3], state[44], this);
                if (wrapped) {
                    if (state[42] > 0)
                        setAction(state[9], state[11], 9);
                    else
                        setAction(state[9], state[11], 0);
                }
                break;
            }
            case 7:
                if (state[4] > 0)
                    state[4]--;
                if (wrapped && type > 1)
                    controller.updateActor(this, 7, 0, type);
                break;
            case 8: {
                advanced = false;
                int rate;
                if (state[6] != 0 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0) && knockbackPhase > 0) {
                    switch (knockbackPhase) {
                        // Phases 1 and 2 push 40 pixels in steps of 8 on the first animated frame
                        // and then stop. Phase 3 pushes 8 pixels on every animated frame until the
                        // action ends.
                        case 1:
                            for (int step = 0; step < 5; step++)
                                tryMove(8, knockbackDir);

                            knockbackPhase = 0;
                            break;
                        case 2:
                            for (int step = 0; step < 5; step++)
                                tryMove(8, knockbackDir);

                            knockbackPhase = 0;
                            break;
                        case 3:
                            tryMove(8, knockbackDir);
                            break;
                    }
                }
                if (wrapped) {
                    knockbackPhase = 0;
                    // Hit points at zero turn the knockback into defeat. Otherwise the unit
                    // resumes its path or goes idle, and while status 9 is on it just goes idle
                    // without reporting.
                    if (hitPoints[0] <= 0) {
                        hitPoints[0] = 0;
                        state[46] = 7;
                        defeatPlaying = true;
                        setAction(state[9], state[11], 5);
                    } else if (statusTimers[9] <= 0) {
                        if (waypoints != null && waypoints.size() > 0)
                            setAction(state[9], state[11], 1);
                        else
                            setAction(state[9], state[11], 0);
                        if (type > 1)
                            controller.updateActor(this, 8, 0, type);
                    } else {
                        setAction(state[9], state[11], 0);
                    }
                    turnDone = true;
                }
                break;
            }
            case 9:
                advanced = false;
                if (wrapped && state[42] <= 0)
                    setAction(state[9], state[11], 0);
                break;
            case 11:
                // Actions 11 and 12 turn off all three of the player's stances on every tick they
                // run.
                world.player.skillOneActive = false;
                world.player.skillTwoActive = false;
                world.player.skillThreeActive = false;
                advanced = false;
                if (canAct(type))
                    return true;
                break;
            case 12:
                world.player.skillOneActive = false;
                world.player.skillTwoActive = false;
                world.player.skillThreeActive = false;
                advanced = false;
                break;
            case 13:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 13);
                    }

                if (wrapped) {
                    // Combo actions 13, 14 and 15 chain in order while stance one is active, the
                    // player is busy and has not stepped; the third returns to the basic attack.
                    if (skillOneActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 14);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                }
                break;
            case 14:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 14);
                    }

                if (wrapped) {
                    if (skillOneActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 15);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 15:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 15);
                    }

                if (wrapped) {
                    if (skillOneActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 3);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 16: {
                advanced = false;
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    // Each stance toggle switches on at frame 1 of its action. Turning one of the
                    // first three on turns the other two off, and all three upkeep timers restart
                    // at 50, so the first cost is paid after 50 even ticks.
                    skillOneActive = !skillOneActive;
                    skillTwoActive = false;
                    skillThreeActive = false;
                    skillOneTimer = 50;
                    skillTwoTimer = 50;
                    skillThreeTimer = 50;
                }
                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            }
            case 17:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 17);
                    }

                if (wrapped) {
                    if (skillTwoActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 18);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 18:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
                    // This combo move lunges 8 pixels forward on each hit frame before striking.
                    tryMove(8, state[9]);
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 18);
                    }

                }
                if (wrapped) {
                    if (skillTwoActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 19);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 19:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 19);
                    }

                if (wrapped) {
                    if (skillTwoActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 3);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 20: {
                advanced = false;
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    skillTwoActive = !skillTwoActive;
                    skillOneActive = false;
                    skillThreeActive = false;
                    skillOneTimer = 50;
                    skillTwoTimer = 50;
                    skillThreeTimer = 50;
                }
                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            }
            case 21:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 21);
                    }

                if (wrapped) {
                    if (skillThreeActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 22);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 22:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 22);
                    }

                if (wrapped) {
                    if (skillThreeActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 23);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 23:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 23);
                    }

                if (wrapped) {
                    if (skillThreeActive && !world.player.stepped && world.player.busy) {
                        setAction(state[9], state[11], 3);
                    } else {
                        setAction(state[9], state[11], 0);
                        world.player.busy = false;
                    }
                    break;
                }
                break;
            case 24: {
                advanced = false;
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    skillThreeActive = !skillThreeActive;
                    skillOneActive = false;
                    skillTwoActive = false;
                    skillOneTimer = 50;
                    skillTwoTimer = 50;
                    skillThreeTimer = 50;
                }
                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            }
            case 25:
                advanced = false;
                if (wrapped) {
                    // Action 25 casts at the unit's own position, and actions 26 to 30 cast at
                    // world.focusUnit.
                    spawner.spawnEffect(attributes[0], attributes[1], state[9], 14, 14, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 26:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.focusUnit.attributes[0], world.focusUnit.attributes[1], state[9], 15, 15, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 27:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.focusUnit.attributes[0], world.focusUnit.attributes[1], state[9], 16, 16, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 28:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.focusUnit.attributes[0], world.focusUnit.attributes[1], state[9], 17, 17, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 29:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.focusUnit.attributes[0], world.focusUnit.attributes[1], state[9], 18, 18, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 30:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.focusUnit.attributes[0], world.focusUnit.attributes[1], state[9], 19, 19, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 31: {
                advanced = false;
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    // Stance four toggles on its own and leaves the other stances as they are.
                    skillFourActive = !skillFourActive;
                    skillFourTimer = 50;
                }
                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            }
            case 32:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1) {
                    // A scripted attack lunges state[67] pixels on hit frames. When it ends it can
                    // spawn the effect in state[69], centred on the player when state[70] is 3 and
                    // on itself otherwise.
                    if (state[67] > 0)
                        tryMove(state[67], state[9]);
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 32);
                    }

                }
                if (wrapped) {
                    if (state[68] > 0)
                        spawner.spawnEffect(state[70] != 3 ? attributes[0] : world.player.attributes[0], state[70] != 3 ? attributes[1] : world.player.attributes[1], state[9], state[69], 39, this);
                    setAction(state[9], state[11], 0);
                }
                break;
            case 33: {
                advanced = false;
                short[][] position = new short[1][2];
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    // At frame 1 this marks the player's tile and shows a marker there. When the
                    // action ends, a 5 by 5 area is spawned on that tile.
                    world.player.tileX = (short)(world.player.attributes[0] / 16);
                    world.player.tileY = (short)(world.player.attributes[1] / 16);
                    world.mapToScreen(world.player.tileX, world.player.tileY, position[0]);
                    spawner.spawnEffect(position[0][0], position[0][1], 0, 35, 80, null);
                }
                if (wrapped) {
                    spawner.spawnArea(36, 5, 5, world.player.tileX, world.player.tileY, 100);
                    burnTime = 250;
                    setAction(state[9], state[11], 0);
                }
                break;
            }
            case 34:
                advanced = false;
                if (wrapped) {
                    for (int i = 0; i < 5; i++)
                        spawner.spawnEffect(attributes[0], attributes[1], state[9], state[69], i + 20, this);

                    setAction(state[9], state[11], 0);
                }
                break;
            case 35: {
                advanced = false;
                int rate;
                if (state[6] == 1 && ((rate = state[75] * speedScale) < 2 || tick % rate == 0)) {
                    ((Unit)world.player).targetX = world.player.attributes[0];
                    ((Unit)world.player).targetY = world.player.attributes[1];
                    spawner.spawnEffect(((Unit)world.player).targetX, ((Unit)world.player).targetY, 0, state[69], 80, null);
                }
                if (wrapped) {
                    spawner.spawnEffect(((Unit)world.player).targetX, ((Unit)world.player).targetY, 1, state[69], 33, this);
                    lightTime = 200;
                    setAction(state[9], state[11], 0);
                }
                break;
            }
            case 36:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(attributes[0], attributes[1], state[9], state[69], 28, this);
                    fireTime = 100;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 37:
                advanced = false;
                if (wrapped) {
                    // Heals 8% of the maximum, capped at the maximum. For example, a maximum of
                    // 500 heals 40. The boss bar then shows the new value.
                    hitPoints[0] += (hitPoints[1] << 3) / 100;
                    if (hitPoints[0] > hitPoints[1])
                        hitPoints[0] = hitPoints[1];
                    world.player.bossBar[1] = hitPoints[0];
                    healTime = 300;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 38:
                advanced = false;
                // healTime is set again on every tick of this action, and the 25% heal lands when
                // it ends.
                healTime = 80;
                if (wrapped) {
                    hitPoints[0] += (hitPoints[1] * 25) / 100;
                    if (hitPoints[0] > hitPoints[1])
                        hitPoints[0] = hitPoints[1];
                    world.player.bossBar[1] = hitPoints[0];
                    setAction(state[9], state[11], 0);
                }
                break;
            case 39:
                advanced = false;
                if (wrapped) {
                    spawner.spawnEffect(world.player.attributes[0], world.player.attributes[1], 0, state[69], 26, this);
                    healTime = 200;
                    setAction(state[9], state[11], 0);
                }
                break;
            case 40:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 40);
                    }

                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            case 41:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 41);
                    }

                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
            case 42:
                advanced = false;
                if (state[6] != 0 && (readFrameData(state[7], state[6], 1) >> 1 & 1) == 1)
                    for (int i = 0; i < hitBoxes.length / 4; i++) {
                        short[] box = new short[4];
                        box[0] = (short)(hitBoxes[i << 2] + attributes[0]);
                        box[1] = (short)(hitBoxes[(i << 2) + 1] + attributes[1]);
                        box[2] = (short)(hitBoxes[(i << 2) + 2] + attributes[0]);
                        box[3] = (short)(hitBoxes[(i << 2) + 3] + attributes[1]);
                        int rate = state[75] * speedScale;
                        if (rate < 2 || tick % rate == 0)
                            strike(box, 42);
                    }

                if (wrapped)
                    setAction(state[9], state[11], 0);
                break;
        }
        if (state[13] == 1 && !world.scriptBusy && statusTimers[9] <= 0 && statusTimers[11] <= 0)
            onTurn(key, advanced);
        // A positive attributes[2] counts down once per tick, and at zero the unit is reset to
        // full health and idle.
        if (attributes[2] > 0) {
            attributes[2]--;
            if (attributes[2] <= 0)
                reset();
        }
        return false;
    }

    /**
     * Applies the attack action with box hotBox to every unit of the other side that is live, not
     * in a protected action, and inside the box.
     */
    private void strike(short[] hotBox, int action) {
        byte[] directions = new byte[5];
        for (int j = 0; j < world.sprites.size(); j++) {
            int attackerType = (packedState >> 4) & 63;
            Unit target = (Unit)world.sprites.elementAt(j);
            // Skipped targets are units that are finished, on the same side, in one of the listed
            // protected actions (or in action 32 with state[65] set), or outside the box. While
            // the player's cooldown is positive, attackers whose type is not 1 skip every target.
            if (target.isFinished(true) || side() == target.side() || (attackerType != 1 && world.player.cooldown > 0) || target.state[10] == 11 || target.state[10] == 12 || target.state[10] == 15 || target.state[10] == 16 || target.state[10] == 19 || target.state[10] == 20 || target.state[10] == 23 || target.state[10] == 24 || target.state[10] == 31 || target.state[10] == 33 || target.state[10] == 34 || target.state[10] == 35 || target.state[10] == 36 || target.state[10] == 37 || target.state[10] == 39 || target.state[10] == 40 || target.state[10] == 41 || target.state[10] == 42 || (target.state[10] == 32 && target.state[65] == 1) || !target.hitTest(hotBox))
                continue;
            // A dodge roll happens only when state[64] is 0. The player evades with
            // statusTimers[1] plus attributes[8] / 28; others use attributes[8] minus twice the
            // player's skill 14 level, minus 15 when this unit's stance one is active.
            if (state[64] == 0) {
                int roll = world.random(100);
                int evasion;
                if (target == world.player)
                    evasion = world.player.statusTimers[1] + world.player.attributes[8] / 28;
                else
                    evasion = target.attributes[8] - (world.player.skillTable[14][1] << 1) - (skillOneActive ? 15 : 0);
                if (roll < evasion) {
                    target.state[48] = (byte)world.canvas.frameTable[world.spriteGroups[0][1]][2].length;
                    continue;
                }
            }

            // damageScale is the damage multiplier in tenths: 10 for a normal hit, 20 or more for a
            // critical. For example, base 50 with damageScale = 23 gives 115.
            short damageScale = 10;
            int critRoll = world.random(100);
            target.statusTimers[11] = 0;
            int bonus = 0;
            if (target != world.player && world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 6, 0, null, false) > 0)
                bonus = GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 6, 0, null, false);
            if (target != world.player && world.player.skillFourActive)
                bonus += ((world.companion.baseCrit + world.companion.attributes[8] / 28 + world.companion.attributes[24] / 14) + world.companion.statusTimers[0]) * world.player.skillTable[18][1] / 10;
            // Crit chance is baseCrit + attributes[8] / 28 + attributes[24] / 14 + statusTimers[0]
            // + bonus + skill 12. For example, 5 with 56 and 28 gives 5 + 2 + 2 = 9%. A crit
            // scales by 20 plus skill 17, plus skill 7 while stance two is active.
            if (critRoll < (baseCrit + attributes[8] / 28 + attributes[24] / 14) + statusTimers[0] + bonus + skillTable[12][1])
                damageScale = (short)(20 + skillTable[17][1] + (skillTwoActive ? skillTable[7][1] : 0));
            if (attackerType == 1) {
                // Player damage is recomputed on each hit. For example, attack 100 and
                // attributes[7] = 10 give a minimum of 90 + 20 = 110; with attributes[8] = 14 at
                // level 10 the maximum is 100 + 10 + 20 = 130.
                attributes[10] = (short)((attributes[23] * 9) / 10 + (attributes[7] << 1));
                attributes[11] = (short)((attributes[23] + (attributes[23] * attributes[8]) / 14 / attributes[25]) + (attributes[7] << 1));
                if (attributes[11] < 0)
                    attributes[11] = 32000;
                short damage = (short)((attributes[10] + world.random((attributes[11] - attributes[10]) + 1)) + (world.player.skillFourActive ? ((world.companion.attributes[10] + (world.companion.attributes[7] << 1)) * world.player.skillTable[18][1]) / 10 : 0));
                // Defense is reduced by 20% while the target has status 14, then by the attacker's
                // statusTimers[4] percent, and then taken off the roll. For example, 120 against
                // defense 50 with no statuses gives 70.
                target.hitPoints[2] = damage - target.attributes[12] * (100 - (target.statusTimers[14] > 0 ? 20 : 0)) / 100 * (100 - statusTimers[4]) / 100;
                if (target.hitPoints[2] < 0)
                    target.hitPoints[2] = 0;
                if (world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 4, 0, null, false) > 0) {
                    int percent = GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 4, 0, null, false);
                    target.hitPoints[2] += (target.hitPoints[2] * percent) / 100;
                }
                target.hitPoints[2] = (target.hitPoints[2] * damageScale) / 10;
            } else {
                short damage = (short)(attributes[10] + world.random((attributes[11] - attributes[10]) + 1));
                // For other attackers the roll loses 20% under their own status 14. The defense
                // sum (defense plus attributes[8] and [9]) is raised 15% while the player's stance
                // one is active, extended by the companion's share under stance four, and scaled
                // by (100 - attributes[7]) percent before it is subtracted.
                target.hitPoints[2] = (damage * (100 - (statusTimers[14] > 0 ? 20 : 0))) / 100 - (((target.attributes[12] + target.attributes[8] + target.attributes[9]) * (100 + (world.player.skillOneActive ? 15 : 0))) / 100 + (world.player.skillFourActive ? ((world.companion.attributes[12] + world.companion.attributes[8] + world.companion.attributes[9]) * world.player.skillTable[18][1]) / 10 : 0)) * (100 - attributes[7]) / 100;
                if (target.hitPoints[2] < 0)
                    target.hitPoints[2] = 0;
                target.hitPoints[2] = (target.hitPoints[2] * damageScale) / 10;
            }
            // The basic attack keeps the base damage. Scripted attacks scale it by state[63]
            // tenths. Combo moves multiply by a percentage that grows with the skill level, but
            // only while the player is not busy, and their status chance shrinks with the target's
            // attributes[24].
            if (action != 3)
                if (action == 32) {
                    target.hitPoints[2] = (target.hitPoints[2] * state[63]) / 10;
                    switch (state[66]) {
                        case 1:
                            target.knockbackPhase = 3;
                            break;

                        case 2:
                            if (world.random(100) < 30)
                                target.statusTimers[9] = 20;
                            break;

                        case 3:
                            if (world.random(100) < 30)
                                target.statusTimers[11] = 40;
                            break;

                        case 4:
                            if (world.random(100) < 30)
                                target.statusTimers[13] = 150;
                            break;

                        case 5:
                            if (world.random(100) < 30)
                                target.statusTimers[10] = 50;
                            break;

                        case 6:
                            if (world.random(100) < 30)
                                target.statusTimers[12] = 120;
                            break;
                    }
                } else if (action == 13) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (120 + world.player.skillTable[0][1] * 5)) / 100;
                        if (world.random(100) < (5 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[11] = 40;
                    }
                } else if (action == 14) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (155 + world.player.skillTable[1][1] * 10)) / 100;
                        if (world.random(100) < (8 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[11] = 40;
                    }
                } else if (action == 15) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (195 + world.player.skillTable[2][1] * 15)) / 100;
                        if (world.random(100) < (10 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[11] = 40;
                    }
                } else if (action == 17) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (125 + world.player.skillTable[4][1] * 5)) / 100;
                        if (world.random(100) < (2 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[9] = 20;
                    }
                } else if (action == 18) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (160 + world.player.skillTable[5][1] * 10)) / 100;
                        if (world.random(100) < (4 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[9] = 20;
                    }
                } else if (action == 19) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (205 + world.player.skillTable[6][1] * 15)) / 100;
                        if (world.random(100) < (6 * (100 - target.attributes[24])) / 100)
                            target.statusTimers[9] = 20;
                    }
                } else if (action == 21) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (115 + world.player.skillTable[8][1] * 5)) / 100 + (world.player.attributes[24] * 75) / 100;
                        if (world.random(100) < 2 - target.attributes[9])
                            target.statusTimers[13] = 150;
                    }
                } else if (action == 22) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (150 + world.player.skillTable[9][1] * 10)) / 100 + (world.player.attributes[24] * 150) / 100;
                        if (world.random(100) < 3 - target.attributes[9])
                            target.statusTimers[13] = 150;
                    }
                } else if (action == 23) {
                    if (!world.player.busy) {
                        target.hitPoints[2] = (target.hitPoints[2] * (195 + world.player.skillTable[10][1] * 15)) / 100 + (world.player.attributes[24] * 200) / 100;
                        if (world.random(100) < 5 - target.attributes[9])
                            target.statusTimers[13] = 150;
                    }
                } else if (action == 40) {
                    target.hitPoints[2] = (target.hitPoints[2] * state[63]) / 10;
                } else if (action == 41) {
                    target.hitPoints[2] = (target.hitPoints[2] * state[63]) / 10;
                    if (world.random(100) < 50)
                        target.statusTimers[13] = 150;
                } else if (action == 42) {
                    target.hitPoints[2] = (target.hitPoints[2] * state[63]) / 10;
                    if (world.random(100) < 50)
                        target.statusTimers[11] = 40;
                }
            if (attackerType == 1) {
                // Each player hit extends the combo for 30 ticks, and 100 hits unlock achievement
                // 33.
                world.player.comboHits++;
                world.player.comboTimer = 30;
                if (world.player.comboHits >= 100)
                    world.checkAchievement(33, true);
            }
            if (attackerType == 1 && (world.player.statusTimers[6] > 0 || world.player.skillTable[16][1] > 0) && action == 3) {
                // Basic player attacks drain a percentage of the damage from statusTimers[6] plus
                // skill 16, reduced by the target's attributes[24], and heal at least 1 point up
                // to the maximum.
                int drained = ((target.hitPoints[2] * (world.player.statusTimers[6] + world.player.skillTable[16][1])) / 100 * (100 - target.attributes[24])) / 100;
                if (drained < 1)
                    drained = 1;
                world.player.hitPoints[0] += drained;
                if (world.player.hitPoints[0] > world.player.hitPoints[1])
                    world.player.hitPoints[0] = world.player.hitPoints[1];
            }
            if (target.hitPoints[2] < 0)
                target.hitPoints[2] = 0;
            // Damage is kept within 0 to 999999.
            if (target.hitPoints[2] > 999999)
                target.hitPoints[2] = 999999;
            if (target.state[39] == 1)
                target.state[39] = 2;
            // Targets not in a combo move are turned toward the attacker and knocked back. A basic
            // attack may also give them status 9, 11 or 13, with chances from the attacker's
            // bonuses and the weapon material.
            if (target.state[10] != 13 && target.state[10] != 14 && target.state[10] != 17 && target.state[10] != 18 && target.state[10] != 21 && target.state[10] != 22) {
                target.chooseDirection(directions, attributes[0], attributes[1]);
                // knockbackDir is the opposite of the facing towards the attacker, so 0 maps to 2
                // and 3 maps to 1.
                target.knockbackDir = directions[4] % 4 + 2 > 3 ? (byte)(directions[4] % 4 - 2) : (byte)(directions[4] % 4 + 2);
                target.setAction(directions[4], directions[4], 8);
                if ((statusTimers[2] > 0 || skillTable[13][1] > 0) && action == 3 && world.random(100) < (statusTimers[2] + skillTable[13][1]) * (100 - target.attributes[24]) / 100)
                    target.statusTimers[9] = world.statusDurations[2];
                if ((statusTimers[3] > 0 || skillTable[15][1] > 0 || world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 5, 0, null, false) > 0 && attackerType == 1) && action == 3 && world.random(100) < (statusTimers[3] + skillTable[15][1] + (world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 5, 0, null, false) > 0 && attackerType == 1 ? GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 5, 0, null, false) : 0)) * (100 - target.attributes[24]) / 100)
                    target.statusTimers[11] = world.statusDurations[0];
                if ((statusTimers[5] > 0 || world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 8, 0, null, false) > 0 && attackerType == 1) && action == 3 && world.random(100) < statusTimers[5] - target.attributes[9] + (world.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 8, 0, null, false) > 0 && attackerType == 1 ? GameCanvas.readPackedValue(world.canvas.materialData, (world.player.itemGrid[0][4] + world.player.enchantBase) - 1, 8, 0, null, false) : 0))
                    target.statusTimers[13] = 150;
                target.state[42] = 0;
            }
            target.hitPoints[0] -= target.hitPoints[2];
            // A killed target enters knockback, and update's action 8 turns it into defeat when
            // that animation ends.
            if (target.hitPoints[0] <= 0) {
                target.hitPoints[0] = 0;
                target.state[42] = 0;
                target.setAction(directions[4], directions[4], 8);
            }
            // Non-player kinds fill the player's notice or boss bar. Type 2 gets a timed health
            // bar, type 3 the boss bar with its current and maximum hit points, and every kind
            // fills the level and stat entries.
            if (target.state[13] > 1) {
                String[] name = {""};
                GameCanvas.readPackedValue(world.canvas.unitData, target.spriteId, 0, 0, name, false);
                if (((target.packedState >> 4) & 63) == 2) {
                    world.player.notifyTimer = world.player.spawnRate;
                    target.healthBarTime = world.player.spawnRate;
                    world.player.notice = name[0];
                }
                if (((target.packedState >> 4) & 63) == 3) {
                    target.healthBarTime = world.player.ticksLimit;
                    world.player.bossBarShown = true;
                    world.player.bossBar[0] = target.hitPoints[1];
                    world.player.bossBar[1] = target.hitPoints[0];
                    world.player.title = name[0];
                }
                world.player.bossBar[2] = target.attributes[25];
                world.player.bossBar[3] = target.state[13];
                world.player.bossBar[4] = target.state[24];
            }

            // The attacker's kind is recorded on the target until its next setAction clears it.
            target.state[41] = state[13];
            // The popup starts at the full length of its font sequence so that paintDamage plays
            // it from frame 0.
            int[] popup = {target.hitPoints[2],
                    damageScale > 10 ? (short)((short[])world.canvas.criticalDigits.elementAt(1)).length
                    : (short)((short[])world.canvas.damageDigits.elementAt(1)).length, damageScale};
            target.popups.addElement(popup);
            if (damageScale > 10) {
                target.state[43] = (byte)world.canvas.frameTable[world.spriteGroups[0][1]][0].length;
                target.state[45] = 4;
            } else {
                target.state[43] = (byte)world.canvas.frameTable[world.spriteGroups[0][0]][0].length;
                target.state[45] = 0;
            }
            // Type 36 units take a number of player hits set by freezeCount; the last one sends
            // them into defeat facing the player.
            if (attackerType == 1 && ((target.packedState >> 4) & 63) == 36) {
                target.freezeCount--;
                if (target.freezeCount <= 0) {
                    target.freezeTime = 0;
                    target.freezeCount = 0;
                    target.chooseDirection(directions, world.player.attributes[0], world.player.attributes[1]);
                    target.setAction(directions[4], directions[4], 5);
                }
            }
        }
    }

    /**
     * Decodes one field of a frame's packed info, chosen by mode, and returns 1, 2 or 4 for that
     * field, or 0 when nothing was loaded. hitBoxes are cleared on every call, so after mode 0 or
     * 2 the old boxes are zero until mode 1 runs.
     */
    private int readFrameData(int sequence, int frame, int mode) {
        for (int k = 0; k < hitBoxes.length; k++)
            hitBoxes[k] = 0;

        int info = world.canvas.frameInfo(frames[sequence][frame]);
        if (info != -1) {
            int result = 0;
            switch (mode) {
                case 0:
                    // Bits 19 to 22 give the delay multiplier that update applies to state[75].
                    speedScale = (byte)(info >> 19 & 15);
                    result = 1;
                    break;

                case 1:
                    // Bits 8 to 18 point at the box list, and 2047 means none. The first word
                    // holds the box count in bits 27 to 31 and the first corner in two 10-bit
                    // fields biased by 512, so a stored 500 means -12.
                    int boxOffset = info >> 8 & 2047;
                    if (boxOffset == 2047)
                        boxOffset = -1;
                    int word = world.canvas.packedWord(boxOffset);
                    if (word != 0) {
                        int count = word >> 27 & 31;
                        hitBoxes = new short[count << 2];
                        int wordIndex = 1;
                        for (int i = 0; i < count; i++) {
                            hitBoxes[i << 2] = (short)((word >> 16 & 1023) - 512);
                            hitBoxes[(i << 2) + 1] = (short)((word & 1023) - 512);
                            int corner = world.canvas.packedWord(boxOffset + wordIndex++);
                            hitBoxes[(i << 2) + 2] = (short)((corner >> 16 & 1023) - 512);
                            hitBoxes[(i << 2) + 3] = (short)((corner & 1023) - 512);
                            // Reads the next box's top-left word. The index wordIndex advances by
                            // two per box, so the words are read in strict sequence after the first
                            // one.
                            word = world.canvas.packedWord(boxOffset + wordIndex++);
                        }

                        result = 2;
                    }
                    break;

                case 2:
                    // The low byte points at the bounds word, and 255 means none. Each byte is
                    // biased by 128 as an unsigned value: a stored 138 gives 10 and 120 gives -8.
                    int boundsOffset = info & 255;
                    if (boundsOffset == 255)
                        boundsOffset = -1;
                    int packed = world.canvas.packedWord(boundsOffset);
                    if (packed != 0) {
                        bounds[0] = (byte)((byte)(packed >>> 24) - 128);
                        bounds[1] = (byte)((byte)(packed >> 16) - 128);
                        bounds[2] = (byte)((byte)(packed >> 8) - 128);
                        bounds[3] = (byte)((byte)packed - 128);
                        result = 4;
                    }
                    break;
            }
            return result;
        } else {
            return 0;
        }
    }

    /**
     * Moves the unit stepCount steps in direction dir. When the destination is occupied, the unit
     * does not move.
     */
    private void tryMove(int stepCount, int dir) {
        short[] position = world.stepPosition(attributes[0], attributes[1], stepCount, dir);
        short nextX = position[0];
        short nextY = position[1];
        Unit blocker = null;
        // Any unit found at the destination cancels the whole step, so a blocked push does not
        // move at all.
        if ((blocker = world.findUnitAt(nextX, nextY, packedState >> 16 & 255, packedState >>> 24, this, true, null, 3)) == null) {
            attributes[0] = nextX;
            attributes[1] = nextY;
            short[] tile = world.convertPosition(attributes[0], attributes[1], null, true);
            state[0] = (byte)tile[0];
            state[1] = (byte)tile[1];
        }
    }

    /**
     * Brings the unit back to full health and mana, empties its path, queue and popups, clears the
     * timed statuses in slots 8 to 14, restores base speed and delay, and goes idle. It needs the
     * full-unit arrays.
     */
    void reset() {
        hitPoints[0] = hitPoints[1];
        attributes[4] = attributes[6];
        interactable = false;
        waypoints.removeAllElements();
        queue.removeAllElements();
        popups.removeAllElements();
        for (int i = 0; i < 7; i++)
            statusTimers[i + 8] = 0;

        state[43] = 0;
        state[75] = state[31];
        state[22] = state[32];
        setAction(state[9], state[11], 0);
        world.dirty |= 2;
    }

    /**
     * Steps from (x, y) by step along the major axis of the line from (x1, y1) to (x2, y2), then
     * interpolates the other coordinate on that line. The math is integer, scaled by 100. The sign
     * of step flips when the line runs towards negative values. Example: a line from (0, 0) to (10,
     * 5) with start (0, 0) and step 2 gives x = 2 and y = 1.
     */
    public static short[] projectPoint(int x1, int y1, int x2, int y2, int x, int y, int step) {
        // The longer axis takes the step, and ties go to the y axis.
        if (Math.abs(y2 - y1) < Math.abs(x2 - x1)) {
            if (x2 < x1)
                step = -step;
            x += step;
            if (y1 != y2)
                y = ((100 * (x - x2) * (y1 - y2)) / (x1 - x2) + y2 * 100) / 100;
            else
                y = y1;
        } else {
            if (y2 < y1)
                step = -step;
            y += step;
            // For example, from (0, 0) to (2, 10) with step 5, y becomes 5 and x = (100 * (5 - 10)
            // * (0 - 2)) / (0 - 10) / 100 + 2 = -1 + 2 = 1.
            if (x1 != x2)
                x = ((100 * (y - y2) * (x1 - x2)) / (y1 - y2)) / 100 + x2;
            else
                x = x1;
        }
        return (new short[] {
            (short)x, (short)y
        });
    }
}

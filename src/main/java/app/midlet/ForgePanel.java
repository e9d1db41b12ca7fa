/*
 * Runs a forge and equipment screen. paint draws the hero, a block of computed stats, a ring of
 * nine equipment slots, an inventory grid for the chosen slot, a scrolling tooltip, and whichever
 * sub-panel the panel byte selects. handleKey moves between two tabs: tab 0 walks the slot ring
 * with selected, and tab 1 walks the grid with cursor once subMode is 1. It also opens the action
 * menu that buildOptions fills and runs equip, use, discard, socket, auxiliary and refine actions
 * on the player's itemGrid, attributes, statusTimers and item list. Each action that uses up a
 * material calls changeItem first and then loadRows, because the stored choice indexes point into
 * the old items array. Both methods share the inherited tab, subMode, rows, items, rowRefs and
 * delta fields. A key press sets bit 0 of engine.dirty, and paint clears it after a full frame.
 */
package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ForgePanel extends BaseScreen {

    /**
     * Vertical pixel offset applied to every tooltip line in paint. It is reset to 0 whenever the
     * hovered slot or cell changes, so a new tooltip starts at its first line instead of in the
     * middle of the old scroll.
     */
    private short scrollPixel = 0;
    /**
     * Frame counter for the tooltip auto-scroll. Its range 1..lineHeight is the pause phase,
     * lineHeight+1..2*lineHeight is the moving phase, and the value after that resets it to 0.
     * Clearing it together with scrollPixel restarts the pause from the beginning.
     */
    private short scrollTick = 0;
    /**
     * First visible entry of the open list. Panel 2 uses it as a line index into lines, and panels
     * 5 to 7 add it to the on-screen row number to index their choice arrays. Every path that
     * opens one of these panels sets it back to 0 first.
     */
    private int listStart;
    /**
     * Wrapped text of the last tooltip or detail box drawn. handleKey reads lines.length in panel
     * 2 to bound scrolling, so the bound always comes from the most recently painted text. The
     * one-element start value keeps length reads valid before the first paint.
     */
    private String[] lines = {""};
    // refine success chance out of 10000, indexed by the current refine level
    private short[] refineChance = {10000, 8500, 7500, 5000, 3000, 1500, 300, 100, 1};
    // open sub-panel (0 none, 1 actions, 2 info, 3 sockets, 4 enchantment, 5-7 choice lists)
    private byte panel;
    /**
     * Highlighted row of panel 1, used as a position in optionIds, and of panels 5 to 7, used as
     * an index into gemChoices, auxChoices or stoneChoices. The consuming methods also read it to
     * find the stack to reduce, so it must not be reset before they run.
     */
    private byte subCursor;
    /**
     * Socket chosen in panel 3. socketGem writes the gem into field 5 + slotCursor of the item, so
     * socket 0 is field 5, socket 1 is field 6, and so on.
     */
    private byte slotCursor;
    // gem, enchantment and refine-stone stacks offered by panels 5 to 7: {id, count, index in items}
    private short[][] gemChoices;
    /**
     * Number of entries in gemChoices. When it is 0, panel 5 shows the no-material message and the
     * select key does nothing there, so gemChoices is never indexed while empty.
     */
    private short gemChoiceCount;
    /**
     * Built by handleKey when panel 4 is confirmed. Each entry holds the aux material id, its
     * stack count and its index in items.
     */
    private short[][] auxChoices;
    private short auxChoiceCount;
    /**
     * Filled by countType13Items itself, unlike the other two choice arrays, which handleKey fills
     * after counting.
     */
    private short[][] stoneChoices;
    private short stoneChoiceCount;

    /**
     * Sets the grid to 6 columns by 3 rows with a 16-pixel cell pitch.
     */
    public ForgePanel(GameHost ctx) {
        super(ctx);
        this.renderer = ctx.canvas;
        this.gridParams[2] = 16;
        this.gridParams[1] = 3;
        this.gridParams[0] = 6;
        // itemCount starts at one full page of 6 * 3 = 18 cells. Before rows are loaded the grid
        // still draws 18 empty frames and no scroll bar, because the bar needs more than 18.
        this.itemCount = (short) (this.gridParams[0] * this.gridParams[1]);
    }

    /**
     * Draws the whole forge screen: portrait, stat block, equipment ring, item grid, tooltip, and
     * whichever sub-panel is open. It also clamps the current HP and attributes[4] to their maxima. The
     * tooltip scroll state advances here, so it moves once per painted frame.
     */
    final void paint(Graphics g) {
        // Draws the frame and background for this screen. Every later region lookup passes the
        // same screenIndex, so all positions come from one layout page.
        this.drawFrame(g, screenIndex, 0);
        int selX = -1;
        int selY = -1;
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2);
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 3);
        // Only the y of this region is used; the portrait sprite is centred horizontally on the
        // screen at that height.
        final short[] avatarPos = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 4);
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 5);
        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, avatarPos[1], 17, -1, null);
        // Regions 6 and 7 bound the hero box. Both the effect and the hero are placed at the box's
        // horizontal midpoint and 10 pixels above its bottom edge.
        final short[] heroBoxStart = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 6);
        final short[] heroBoxEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 7);
        // itemGrid[0][4] is the weapon's auxiliary item, with 0 meaning none. The effect sprite is
        // chosen by matching the aux record's field 3 against bits 4 to 9 of each frameOffsets
        // entry in spriteGroups[1]. For example, an entry of 0x1A5 gives (0x1A5 >> 4) & 0x3F = 26.
        // If nothing matches, auxIdx stays 0 and the first sprite of the group is drawn.
        if (this.engine.player.itemGrid[0][4] > 0) {
            // Aux ids are stored relative to enchantBase, so id + enchantBase - 1 is the record
            // position in consumableData. The same shift is used everywhere the aux slot is read.
            final int auxId = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 3, 0, null, false);
            int auxIdx = 0;
            for (int li = 0; li < this.engine.spriteGroups[1].length; ++li) {
                final short spriteId = this.engine.spriteGroups[1][li];
                final int auxMeta = this.engine.canvas.frameOffsets[spriteId];
                if ((auxMeta >> 4 & 0x3F) == auxId) {
                    auxIdx = li;
                    break;
                }
            }
            // The x position is the midpoint between heroBoxStart and heroBoxEnd plus 4. The frame
            // advances every second tick.
            this.engine.canvas.drawTileFrames(g, this.engine.canvas.frameTable[this.engine.spriteGroups[1][auxIdx]][0], heroBoxEnd[0] - (heroBoxEnd[0] - heroBoxStart[0]) / 2 + 4, heroBoxEnd[1] - 10, this.engine.ticks[0] / 2, -1, this.engine.clipBounds);
        }
        // The hero frames are drawn after the effect at the same point and frame rate, so the hero
        // covers the effect where they overlap.
        this.renderer.drawTileFrames(g, this.engine.player.frames[0], heroBoxEnd[0] - (heroBoxEnd[0] - heroBoxStart[0]) / 2 + 4, heroBoxEnd[1] - 10, this.engine.ticks[0] / 2, -1, this.engine.clipBounds);
        // Stat previews run only in tab 1, for an inventory row whose type is below 9, which the
        // rest of the screen treats as equipment. The call runs before any stat line is drawn, so
        // the delta fields it may change are in place for this frame.
        if (tab == 1 && this.rows != null && this.cursor < this.rows.length) {
            if (this.rows[this.cursor][3] < 9) {
                this.previewStats(this.rows[this.cursor]);
            }
        }
        // Each stat line has the same layout: icon at the region point and value text 25 px right
        // and 2 px down. Font style 17 is used when the delta is positive, 18 when it is negative
        // and 14 when it is zero, and "@" is appended only when a delta is shown.
        final short[] hpB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 24);
        this.renderer.drawSprite(g, this.renderer.icons, hpB[0], hpB[1], 16, 2, null);
        // Clamps current HP to the maximum here, so any HP above the cap is cut back the next time
        // this screen paints.
        if (this.engine.player.hitPoints[0] > this.engine.player.hitPoints[1]) {
            this.engine.player.hitPoints[0] = this.engine.player.hitPoints[1];
        }
        // The shown value is the maximum plus the preview delta, not the current HP. For example,
        // hitPoints[1] = 120 with deltaHp = 15 prints "135@" in style 17.
        if (this.deltaHp > 0) {
            this.engine.canvas.drawFontString(g, hpB[0] + 25, hpB[1] + 2, new StringBuffer().append(this.engine.player.hitPoints[1] + this.deltaHp).append("@").toString(), false, null, 17, 5);
        } else if (this.deltaHp < 0) {
            this.engine.canvas.drawFontString(g, hpB[0] + 25, hpB[1] + 2, new StringBuffer().append(this.engine.player.hitPoints[1] + this.deltaHp).append("@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, hpB[0] + 25, hpB[1] + 2, new StringBuffer().append(this.engine.player.hitPoints[1]).toString(), false, null, 14, 5);
        }
        final short[] mpB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 25);
        this.renderer.drawSprite(g, this.renderer.icons, mpB[0], mpB[1], 16, 3, null);
        // attributes[4] is clamped to attributes[6], which is the value this line prints.
        // socketGem changes attributes[6] by five times a gem field, and the clamp keeps
        // attributes[4] within the new cap.
        if (this.engine.player.attributes[4] > this.engine.player.attributes[6]) {
            this.engine.player.attributes[4] = this.engine.player.attributes[6];
        }
        if (this.deltaMp > 0) {
            this.engine.canvas.drawFontString(g, mpB[0] + 25, mpB[1] + 2, new StringBuffer().append(this.engine.player.attributes[6] + this.deltaMp).append("@").toString(), false, null, 17, 5);
        } else if (this.deltaMp < 0) {
            this.engine.canvas.drawFontString(g, mpB[0] + 25, mpB[1] + 2, new StringBuffer().append(this.engine.player.attributes[6] + this.deltaMp).append("@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, mpB[0] + 25, mpB[1] + 2, new StringBuffer().append(this.engine.player.attributes[6]).toString(), false, null, 14, 5);
        }
        // Attack line. All three branches use the same formula; the only differences are the added
        // delta and the font style.
        final short[] atkB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 22);
        this.renderer.drawSprite(g, this.renderer.icons, atkB[0], atkB[1], 16, 8, null);
        if (this.deltaAtk > 0) {
            // Attack shown is attributes[23] + 2*attributes[7] + delta. A linked partner adds (attributes[10] +
            // 2*attributes[7]) * skillTable[18][1] / 10. For example, 40 + 2*10 = 60 at skill level 3 adds
            // 18.
            int totalAtk = this.engine.player.attributes[23] + (this.engine.player.attributes[7] << 1) + this.deltaAtk;
            if (this.engine.player.skillFourActive) {
                totalAtk += (this.engine.companion.attributes[10] + (this.engine.companion.attributes[7] << 1)) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, atkB[0] + 25, atkB[1] + 2, new StringBuffer().append(totalAtk).append("@").toString(), false, null, 17, 5);
        } else if (this.deltaAtk < 0) {
            int totalAtk = this.engine.player.attributes[23] + (this.engine.player.attributes[7] << 1) + this.deltaAtk;
            if (this.engine.player.skillFourActive) {
                totalAtk += (this.engine.companion.attributes[10] + (this.engine.companion.attributes[7] << 1)) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, atkB[0] + 25, atkB[1] + 2, new StringBuffer().append(totalAtk).append("@").toString(), false, null, 18, 5);
        } else {
            int totalAtk = this.engine.player.attributes[23] + (this.engine.player.attributes[7] << 1);
            if (this.engine.player.skillFourActive) {
                totalAtk += (this.engine.companion.attributes[10] + (this.engine.companion.attributes[7] << 1)) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, atkB[0] + 25, atkB[1] + 2, new StringBuffer().append(totalAtk).toString(), false, null, 14, 5);
        }
        final short[] defB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 23);
        this.renderer.drawSprite(g, this.renderer.icons, defB[0], defB[1], 16, 9, null);
        if (this.deltaDef > 0) {
            // Defence is (attributes[12] + attributes[8] + attributes[9] + delta) scaled by 115%
            // when skillOneActive, using integer division. For example, 60 + 10 + 10 = 80 gives 80
            // * 115 / 100 = 92. A linked partner then adds its own sum * skillTable[18][1] / 10,
            // which is not scaled.
            int totalDef = (this.engine.player.attributes[12] + this.engine.player.attributes[8] + this.engine.player.attributes[9] + this.deltaDef) * (100 + (this.engine.player.skillOneActive ? 15 : 0)) / 100;
            if (this.engine.player.skillFourActive) {
                totalDef += (this.engine.companion.attributes[12] + this.engine.companion.attributes[8] + this.engine.companion.attributes[9]) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, defB[0] + 25, defB[1] + 2, new StringBuffer().append(totalDef).append("@").toString(), false, null, 17, 5);
        } else if (this.deltaDef < 0) {
            int totalDef = (this.engine.player.attributes[12] + this.engine.player.attributes[8] + this.engine.player.attributes[9] + this.deltaDef) * (100 + (this.engine.player.skillOneActive ? 15 : 0)) / 100;
            if (this.engine.player.skillFourActive) {
                totalDef += (this.engine.companion.attributes[12] + this.engine.companion.attributes[8] + this.engine.companion.attributes[9]) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, defB[0] + 25, defB[1] + 2, new StringBuffer().append(totalDef).append("@").toString(), false, null, 18, 5);
        } else {
            // No-preview defence uses the same formula without the delta, so the coloured preview
            // value and this plain value differ by about the delta times the skill factor.
            int totalDef = (this.engine.player.attributes[12] + this.engine.player.attributes[8] + this.engine.player.attributes[9]) * (100 + (this.engine.player.skillOneActive ? 15 : 0)) / 100;
            if (this.engine.player.skillFourActive) {
                totalDef += (this.engine.companion.attributes[12] + this.engine.companion.attributes[8] + this.engine.companion.attributes[9]) * this.engine.player.skillTable[18][1] / 10;
            }
            this.engine.canvas.drawFontString(g, defB[0] + 25, defB[1] + 2, new StringBuffer().append(totalDef).toString(), false, null, 14, 5);
        }
        final short[] dodgeB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 28);
        this.renderer.drawSprite(g, this.renderer.icons, dodgeB[0], dodgeB[1], 16, 11, null);
        // auxDodge stays 0 unless the weapon has an aux item whose field 9 is positive. A negative
        // field is ignored rather than subtracted.
        int auxDodge = 0;
        // Fields 9, 6, 7, 5 and 8 of the auxiliary record add to dodge, crit, resistance, evasion
        // and accuracy. Each is read only when the weapon has an auxiliary item and the field is
        // positive.
        if (this.engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 9, 0, null, false) > 0) {
            auxDodge = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 9, 0, null, false);
        }
        if (this.deltaDodge > 0) {
            // Dodge is statusTimers[1] + attributes[8]/28 + delta + aux, cut to a short. For
            // example, attributes[8] = 60 gives 60/28 = 2.
            final short dodgeVal = (short) (this.engine.player.statusTimers[1] + this.engine.player.attributes[8] / 28 + this.deltaDodge + auxDodge);
            // A pad string is drawn first in the plain style, with as many '$' as the value has
            // digits: three for 100 and up, two for 10 to 99, and one otherwise (this includes
            // negative values). The coloured number followed by "$@" is then drawn over the same
            // point. For example, 37 gives 37/100 = 0 and 37/10 = 3, so the pad is "$$%".
            if (dodgeVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (dodgeVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, new StringBuffer(String.valueOf((int) dodgeVal)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaDodge < 0) {
            final short dodgeVal = (short) (this.engine.player.statusTimers[1] + this.engine.player.attributes[8] / 28 + this.deltaDodge + auxDodge);
            if (dodgeVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (dodgeVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, new StringBuffer(String.valueOf((int) dodgeVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            // The plain dodge string has no pad and ends in "%", unlike the preview form, which
            // ends in "$@".
            this.engine.canvas.drawFontString(g, dodgeB[0] + 25, dodgeB[1] + 2, new StringBuffer().append(this.engine.player.statusTimers[1] + auxDodge + this.engine.player.attributes[8] / 28).append("%").toString(), false, null, 14, 5);
        }
        final short[] hskB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 27);
        this.renderer.drawSprite(g, this.renderer.icons, hskB[0], hskB[1], 16, 16, null);
        // This line is 85 + 2 * skillTable[14][1], plus 15 when skillOneActive. For example, skill
        // level 5 with the flag set gives 85 + 10 + 15 = 110. No preview delta or aux field takes
        // part.
        this.engine.canvas.drawFontString(g, hskB[0] + 25, hskB[1] + 2, new StringBuffer().append(85 + (this.engine.player.skillTable[14][1] << 1) + (this.engine.player.skillOneActive ? 15 : 0)).append("%").toString(), false, null, 14, 5);
        final short[] critB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 26);
        this.renderer.drawSprite(g, this.renderer.icons, critB[0], critB[1], 16, 10, null);
        // auxCrit is read from field 6 of the aux record, under the same positive-only rule as the
        // dodge bonus.
        int auxCrit = 0;
        if (this.engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 6, 0, null, false) > 0) {
            auxCrit = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 6, 0, null, false);
        }
        if (this.deltaCrit > 0) {
            // Crit chance adds baseCrit, attributes[8]/28, attributes[24]/14, statusTimers[0], the
            // auxiliary bonus, the preview delta and skill 12. A linked partner adds its own base
            // terms times skillTable[18][1] / 10.
            final short critPct = (short) (this.engine.player.baseCrit + this.engine.player.attributes[8] / 28 + this.engine.player.attributes[24] / 14 + this.engine.player.statusTimers[0] + auxCrit + this.deltaCrit + (this.engine.player.skillFourActive ? (this.engine.companion.baseCrit + this.engine.companion.attributes[8] / 28 + this.engine.companion.attributes[24] / 14 + this.engine.companion.statusTimers[0]) * this.engine.player.skillTable[18][1] / 10 : 0) + this.engine.player.skillTable[12][1]);
            // Pad selection works as in the dodge block: the pad width follows critPct's digit
            // count, and the coloured value is then drawn over it.
            if (critPct / 100 > 0) {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (critPct / 10 > 0) {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, new StringBuffer(String.valueOf((int) critPct)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaCrit < 0) {
            final short critPct = (short) (this.engine.player.baseCrit + this.engine.player.attributes[8] / 28 + this.engine.player.attributes[24] / 14 + this.engine.player.statusTimers[0] + auxCrit + this.deltaCrit + (this.engine.player.skillFourActive ? (this.engine.companion.baseCrit + this.engine.companion.attributes[8] / 28 + this.engine.companion.attributes[24] / 14 + this.engine.companion.statusTimers[0]) * this.engine.player.skillTable[18][1] / 10 : 0) + this.engine.player.skillTable[12][1]);
            if (critPct / 100 > 0) {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (critPct / 10 > 0) {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, new StringBuffer(String.valueOf((int) critPct)).append("$@").toString(), false, null, 18, 5);
        } else {
            // Same crit sum without deltaCrit. It is not cut to a short here, so a very large sum
            // would print in full, whereas the preview branches wrap at the short range.
            this.engine.canvas.drawFontString(g, critB[0] + 25, critB[1] + 2, new StringBuffer(String.valueOf(this.engine.player.baseCrit + this.engine.player.attributes[8] / 28 + this.engine.player.attributes[24] / 14 + this.engine.player.statusTimers[0] + auxCrit + (this.engine.player.skillFourActive ? (this.engine.companion.baseCrit + this.engine.companion.attributes[8] / 28 + this.engine.companion.attributes[24] / 14 + this.engine.companion.statusTimers[0]) * this.engine.player.skillTable[18][1] / 10 : 0) + this.engine.player.skillTable[12][1])).append("%").toString(), false, null, 14, 5);
        }
        final short[] resB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 30);
        this.renderer.drawSprite(g, this.renderer.icons, resB[0], resB[1], 16, 15, null);
        int auxRes = 0;
        if (this.engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 7, 0, null, false) > 0) {
            auxRes = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 7, 0, null, false);
        }
        if (this.deltaRes > 0) {
            // Resistance is statusTimers[4] + delta + aux field 7. socketGem's sixth gem field
            // changes statusTimers[4], so socketed gems show up on this line.
            final short resVal = (short) (this.engine.player.statusTimers[4] + this.deltaRes + auxRes);
            if (resVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (resVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, new StringBuffer(String.valueOf((int) resVal)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaRes < 0) {
            final short resVal = (short) (this.engine.player.statusTimers[4] + this.deltaRes + auxRes);
            if (resVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (resVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, new StringBuffer(String.valueOf((int) resVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, resB[0] + 25, resB[1] + 2, new StringBuffer().append(this.engine.player.statusTimers[4] + auxRes).append("%").toString(), false, null, 14, 5);
        }
        final short[] luckB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 31);
        this.renderer.drawSprite(g, this.renderer.icons, luckB[0], luckB[1], 16, 17, null);
        if (this.deltaLuck > 0) {
            // Luck is statusTimers[2] plus skillTable[13][1]; the aux record adds nothing to this
            // line.
            final short luckVal = (short) (this.engine.player.statusTimers[2] + this.engine.player.skillTable[13][1] + this.deltaLuck);
            if (luckVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (luckVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, new StringBuffer(String.valueOf((int) luckVal)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaLuck < 0) {
            final short luckVal = (short) (this.engine.player.statusTimers[2] + this.engine.player.skillTable[13][1] + this.deltaLuck);
            if (luckVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (luckVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, new StringBuffer(String.valueOf((int) luckVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, luckB[0] + 25, luckB[1] + 2, new StringBuffer().append(this.engine.player.statusTimers[2] + this.engine.player.skillTable[13][1]).append("%").toString(), false, null, 14, 5);
        }
        final short[] evasB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 32);
        this.renderer.drawSprite(g, this.renderer.icons, evasB[0], evasB[1], 16, 18, null);
        int auxEva = 0;
        if (this.engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 5, 0, null, false) > 0) {
            auxEva = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 5, 0, null, false);
        }
        if (this.deltaEva > 0) {
            // Evasion is statusTimers[3] + skillTable[15][1] + delta + aux field 5.
            final short evasVal = (short) (this.engine.player.statusTimers[3] + this.engine.player.skillTable[15][1] + this.deltaEva + auxEva);
            if (evasVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (evasVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, new StringBuffer(String.valueOf((int) evasVal)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaEva < 0) {
            final short evasVal = (short) (this.engine.player.statusTimers[3] + this.engine.player.skillTable[15][1] + this.deltaEva + auxEva);
            if (evasVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (evasVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, new StringBuffer(String.valueOf((int) evasVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, evasB[0] + 25, evasB[1] + 2, new StringBuffer().append(this.engine.player.statusTimers[3] + this.engine.player.skillTable[15][1] + auxEva).append("%").toString(), false, null, 14, 5);
        }
        final short[] accB = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 29);
        this.renderer.drawSprite(g, this.renderer.icons, accB[0], accB[1], 16, 24, null);
        int auxAcc = 0;
        if (this.engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 8, 0, null, false) > 0) {
            auxAcc = GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[0][4] + this.engine.player.enchantBase - 1, 8, 0, null, false);
        }
        if (this.deltaAcc > 0) {
            // Accuracy is statusTimers[5] + delta + aux field 8; no skill term is added.
            final short accVal = (short) (this.engine.player.statusTimers[5] + this.deltaAcc + auxAcc);
            if (accVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (accVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, new StringBuffer(String.valueOf((int) accVal)).append("$@").toString(), false, null, 17, 5);
        } else if (this.deltaAcc < 0) {
            final short accVal = (short) (this.engine.player.statusTimers[5] + this.deltaAcc + auxAcc);
            if (accVal / 100 > 0) {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$$$%", false, null, 14, 5);
            } else if (accVal / 10 > 0) {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$$%", false, null, 14, 5);
            } else {
                this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, "$%", false, null, 14, 5);
            }
            this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, new StringBuffer(String.valueOf((int) accVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            this.engine.canvas.drawFontString(g, accB[0] + 25, accB[1] + 2, new StringBuffer().append(this.engine.player.statusTimers[5] + auxAcc).append("%").toString(), false, null, 14, 5);
        }
        // Regions 8 to 16 hold the nine slot positions. Slot 0 gets an extra icon on its left and
        // slot 8 one on its right, which frame the ring that NUM1 and NUM3 wrap around. Slot 8
        // always shows fixed icon frame 8 and never reads itemGrid.
        for (int slot = 0; slot < 9; ++slot) {
            final short[] equipSlot = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, slot + 8);
            this.renderer.drawSprite(g, this.renderer.sheet, equipSlot[0], equipSlot[1], 4, 4, null);
            if (slot == 0) {
                this.renderer.drawSprite(g, this.renderer.icons, equipSlot[0] - 22, equipSlot[1] - 7, 5, 3, null);
            }
            if (slot == 8) {
                this.renderer.drawSprite(g, this.renderer.icons, equipSlot[0] + 8, equipSlot[1] - 7, 5, 4, null);
            }
            // Remembers the selected slot's centre so the blinking marker can be drawn after all
            // slots, on top of the icons.
            if (slot == this.selected) {
                selX = equipSlot[0];
                selY = equipSlot[1];
            }
            // attributes[15 + slot] holds the equipped item id plus 1, with 0 meaning empty. The icon
            // frame comes from field 10 of that equipment entry.
            if (this.engine.player.attributes[slot + 15] > 0 && slot != 8) {
                // The icon frame comes from field 10 of the worn piece in itemGrid. The slot is
                // treated as filled by attributes[15 + slot], so the two arrays must agree for
                // each slot.
                this.renderer.drawSprite(g, this.renderer.icons, equipSlot[0] - 7, equipSlot[1] - 7, 9, this.engine.player.itemGrid[slot][10], null);
            }
            if (slot == 8) {
                this.renderer.drawSprite(g, this.renderer.icons, equipSlot[0] - 7, equipSlot[1] - 7, 9, 8, null);
            }
        }
        if (selX != -1 && selY != -1 && tab == 0 && subMode == 1) {
            // ticks/4 % 2 alternates between 0 and 1 every four ticks, switching the marker
            // between sprites 11 and 12. The marker is shown in tab 0 only after subMode becomes
            // 1.
            final int blink = this.engine.ticks[0] / 4 % 2;
            this.renderer.drawSprite(g, this.renderer.sheet, selX, selY, blink + 11, -1, null);
        }
        final short[] goldLabel = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 17);
        this.renderer.drawSprite(g, this.renderer.icons, goldLabel[0], goldLabel[1], 21, 0, null);
        // Gold is printed as a plain decimal 16 px right of its icon.
        this.engine.canvas.drawFontString(g, goldLabel[0] + 16, goldLabel[1] + 4, new StringBuffer(String.valueOf(this.engine.player.gold)).toString(), false, null, 14, 4);
        final short[] gridLayout = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 20);
        final short cellStartX = gridLayout[0];
        final short cellStartY = gridLayout[1];
        final short[] gridEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 21);
        final byte spacing = this.gridParams[2];
        final byte visCols = this.gridParams[0];
        // Centres the columns. The free width is the region width minus spacing * (cols - 1) minus
        // one 16-px cell, halved and shifted 2 px left. For example, a 120-px region gives (120 -
        // 80 - 16) / 2 - 2 = 10.
        final int gridLeft = (gridEnd[0] - cellStartX - spacing * (visCols - 1) - 16) / 2 - 2;
        final int gridTop = (gridEnd[1] - cellStartY - spacing * (this.gridParams[1] - 1) - 16) / 2;
        // Rounds up to whole rows: itemCount/cols + (itemCount%cols + cols - 1)/cols. For example,
        // 20 items in 6 columns give 3 + (2 + 5)/6 = 4 rows, while 18 items give 3 + 5/6 = 3.
        final int totalRows = this.itemCount / visCols + (this.itemCount % visCols + (visCols - 1)) / visCols;
        int visRows = totalRows;
        if (totalRows > this.gridParams[1]) {
            visRows = this.gridParams[1];
        }
        final int maxVisCells = visRows * visCols;
        // Pages are whole screens of cells; the page holding the cursor starts at cursor rounded
        // down to a multiple of 18. For example, cursor 20 gives page start 18, so cells 18 to 35
        // are drawn.
        final int pageStart = this.cursor / maxVisCells * maxVisCells;
        int rowY = cellStartY + gridTop;
        int cellIndex = 0;
        for (int row = 0; row < visRows; ++row) {
            for (int col = 0; col < visCols; ++col) {
                cellIndex = row * visCols + col + pageStart;
                final int cellX = cellStartX + col * spacing + gridLeft;
                // Stops the row at the first index past itemCount; the matching check after the
                // column loop then ends the whole grid, so a short last page draws only its real
                // cells.
                if (cellIndex >= this.itemCount) {
                    break;
                }
                this.renderer.drawSprite(g, this.renderer.sheet, cellX + 8, rowY + 8, 4, 4, null);
                // Cells below itemCount but past rows.length are drawn as empty frames. This is
                // how the 18 empty cells show before rows exist.
                if (this.rows != null && cellIndex < this.rows.length) {
                    this.renderer.drawSprite(g, this.renderer.icons, cellX + 1, rowY + 1, 9, this.rows[cellIndex][10], null);
                    // Field 2 is the stack count. Counts of 10 and more start 5 px further left so
                    // that one- and two-digit numbers end at the same edge.
                    if (this.rows[cellIndex][2] > 9) {
                        this.engine.canvas.drawFontString(g, cellX + 6, rowY + 7, new StringBuffer().append(this.rows[cellIndex][2]).toString(), false, null, 6, 5);
                    } else {
                        this.engine.canvas.drawFontString(g, cellX + 11, rowY + 7, new StringBuffer().append(this.rows[cellIndex][2]).toString(), false, null, 6, 5);
                    }
                }
                // Records the cursor cell's centre for the tab 1 marker. It overwrites any slot
                // position stored earlier, and that stored slot position is only used in tab 0.
                if (cellIndex == this.cursor) {
                    selX = cellX + 8;
                    selY = rowY + 8;
                }
            }
            if (cellIndex >= this.itemCount) {
                break;
            }
            rowY += spacing;
        }
        if (selX != -1 && selY != -1 && tab == 1 && subMode == 1) {
            final int blink = this.engine.ticks[0] / 4 % 2;
            this.renderer.drawSprite(g, this.renderer.sheet, selX, selY, blink + 11, -1, null);
        }
        final short capacity = this.itemCount;
        // The scroll bar appears only when itemCount is larger than one 18-cell page. The thumb
        // sits at 0 on the first page and at 22 on the last page, and otherwise at 22/(pageCount -
        // 1) * page. For example, 54 items give pageCount 3, so page 1 puts the thumb at 22/2 * 1
        // = 11.
        if (capacity > this.gridParams[0] * this.gridParams[1]) {
            final int pageCount = capacity / (this.gridParams[0] * this.gridParams[1]);
            int thumbOffset;
            if (pageStart / maxVisCells == 0) {
                thumbOffset = 0;
            } else if (pageStart / maxVisCells == pageCount - 1) {
                thumbOffset = 22;
            } else {
                thumbOffset = 22 / (pageCount - 1) * (pageStart / maxVisCells);
            }
            // Three layers of sprite group 12 are drawn at the same point to build the bar, and
            // the thumb frame 1 is then offset downward by thumbOffset.
            this.renderer.drawSprite(g, this.renderer.layout, gridEnd[0] - 7, gridEnd[1] - 42, 12, 2, null);
            this.renderer.drawSprite(g, this.renderer.layout, gridEnd[0] - 7, gridEnd[1] - 42, 12, 3, null);
            this.renderer.drawSprite(g, this.renderer.layout, gridEnd[0] - 7, gridEnd[1] - 42, 12, 0, null);
            this.renderer.drawSprite(g, this.renderer.layout, gridEnd[0] - 7, gridEnd[1] - 42 + thumbOffset, 12, 1, null);
        }
        final short[] tooltipBox = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 18);
        final short tooltipX = tooltipBox[0];
        final short tooltipY = tooltipBox[1];
        final short[] tooltipEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 19);
        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, tooltipY, 17, -1, null);
        // The hovered item is the grid cell in tab 1 and the ring slot in tab 0; getItemName
        // returns "" when neither holds an item.
        final String hoverName = this.getItemName(tab == 1 ? (int) this.cursor : (int) this.selected);
        int hoverRarity = 0;
        // Field 13 of the item's record chooses the tooltip text colour. In tab 1, types below 9
        // read equipData, types 9 to 14 read consumableData, and types 15 and up keep colour 0.
        if (tab == 0) {
            if (this.engine.player.attributes[15 + this.selected] > 0 && this.selected != 8) {
                hoverRarity = GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[15 + this.selected] - 1, 13, 0, null, false);
            }
        } else if (tab == 1 && this.rows != null && this.cursor < this.rows.length) {
            if (this.rows[this.cursor][3] < 15) {
                hoverRarity = GameCanvas.readPackedValue(this.rows[this.cursor][3] < 9 ? this.renderer.equipData : this.renderer.consumableData, this.rows[this.cursor][0], 13, 0, null, false);
            }
        }
        // Values 0 and 1 use black, and 2 to 6 each pick their own RGB colour. Any other value
        // leaves the colour as it was, so the name is drawn in whatever colour was set last.
        switch (hoverRarity) {
            case 0:
            case 1: {
                g.setColor(0);
                break;
            }
            case 2: {
                g.setColor(444697);
                break;
            }
            case 3: {
                g.setColor(5679871);
                break;
            }
            case 4: {
                g.setColor(12648664);
                break;
            }
            case 5: {
                g.setColor(16339479);
                break;
            }
            case 6: {
                g.setColor(16711680);
                break;
            }
            default: {
                break;
            }
        }
        if (subMode == 1) {
            g.drawString(hoverName, GameCanvas.screenW / 2, tooltipY + 2 + 2, Graphics.TOP | Graphics.HCENTER);
            // Extra tooltip lines are built only for a filled ring slot other than 8, or for an
            // existing grid row.
            if ((tab == 0 && this.engine.player.attributes[15 + this.selected] > 0 && this.selected != 8)
                    || (tab == 1 && this.rows != null && this.cursor < this.rows.length)) {
                String tooltipExtra = "";
                // Only the weapon can carry an aux item: slot 0 in tab 0, or a row of type 1 in
                // tab 1. The name shown is the second '/'-separated part of the aux record's text,
                // and the "Không" placeholder is used when the slot is empty.
                if ((tab == 0 && this.selected == 0) || (tab == 1 && this.rows[this.cursor][3] == 1)) {
                    final String[] auxName = { "" };
                    final short auxItem = (tab == 0) ? this.engine.player.itemGrid[0][4] : this.rows[this.cursor][4];
                    if (auxItem > 0) {
                        GameCanvas.readPackedValue(this.renderer.consumableData, auxItem + this.engine.player.enchantBase - 1, 0, 0, auxName, false);
                        auxName[0] = GameCanvas.splitString(auxName[0], '/')[1];
                    } else {
                        auxName[0] = "Không";
                    }
                    tooltipExtra = new StringBuffer().append(tooltipExtra).append("\n Phụ ma: ").append(auxName[0]).toString();
                }
                // slotCount takes an equipData index. Ring slots store id + 1 in attributes, so 1
                // is subtracted there, while rows already hold the raw id.
                final byte numSlots = this.slotCount(tab == 1 ? (int) this.rows[this.cursor][0] : this.engine.player.attributes[15 + this.selected] - 1);
                // Inventory rows list sockets only for equipment types below 9. Socket ids are
                // shifted by gemBase minus 1, like in socketGem.
                if ((numSlots > 0 && tab == 0) || (numSlots > 0 && tab == 1 && this.rows[this.cursor][3] < 9)) {
                    for (int slotIndex = 0; slotIndex < numSlots; ++slotIndex) {
                        final String[] slotGemName = { "" };
                        final short socketId = (tab == 0) ? this.engine.player.itemGrid[this.selected][slotIndex + 5] : this.rows[this.cursor][slotIndex + 5];
                        if (socketId > 0) {
                            GameCanvas.readPackedValue(this.renderer.consumableData, socketId + this.engine.player.gemBase - 1, 0, 0, slotGemName, false);
                            slotGemName[0] = GameCanvas.splitString(slotGemName[0], '/')[1];
                        } else {
                            slotGemName[0] = "Không";
                        }
                        tooltipExtra = new StringBuffer().append(tooltipExtra).append("\n Khe ").append(slotIndex + 1).append(":").append(slotGemName[0]).toString();
                    }
                }
                // The refine line shows field 13 times the refine level, or times
                // refineBonus(level) for the weapon, and the weapon's product is shown times 3.
                // For example, armour with field 13 = 4 at level 3 shows "+12" followed by the
                // defence label.
                if ((tab == 0 && this.engine.player.itemGrid[this.selected][8] > 0) || (tab == 1 && this.rows[this.cursor][8] > 0)) {
                    tooltipExtra = new StringBuffer().append(tooltipExtra).append("\n Tinh luyện: +").toString();
                    if (tab == 0) {
                        final int extraStat = GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[15 + this.selected] - 1, 13, 0, null, false) * ((this.selected == 0) ? GameHost.refineBonus(this.engine.player.itemGrid[this.selected][8]) : (int) this.engine.player.itemGrid[this.selected][8]);
                        tooltipExtra = new StringBuffer().append(tooltipExtra).append((this.selected == 0) ? extraStat * 3 : extraStat).toString();
                        tooltipExtra = new StringBuffer().append(tooltipExtra).append((this.selected == 0) ? "Công Kích " : "Phòng Ngự ").toString();
                    } else {
                        final int extraStat = GameCanvas.readPackedValue(this.renderer.equipData, this.rows[this.cursor][0], 13, 0, null, false) * ((this.rows[this.cursor][3] == 1) ? GameHost.refineBonus(this.rows[this.cursor][8]) : (int) this.rows[this.cursor][8]);
                        tooltipExtra = new StringBuffer().append(tooltipExtra).append((this.rows[this.cursor][3] == 1) ? extraStat * 3 : extraStat).toString();
                        tooltipExtra = new StringBuffer().append(tooltipExtra).append((this.rows[this.cursor][3] == 1) ? "Công Kích " : "Phòng Ngự ").toString();
                    }
                }
                // The tooltip body is the item's description followed by the extra lines built
                // above, each starting on a new line.
                final String tooltipText = new StringBuffer().append(this.getItemDescription(tab == 1 ? (int) this.cursor : (int) this.selected)).append(tooltipExtra).toString();
                // Wraps to the tooltip box width and keeps the result in lines, which panel 2
                // navigation also reads.
                this.lines = this.renderer.wrapText(tooltipText, tooltipEnd[0] - tooltipX, false, 0, true);
                // Clips to the lower half of the tooltip box, less 2 px, so lines scrolled above
                // or below that band are hidden while the name above stays visible.
                g.setClip(GameCanvas.screenW / 2 - (tooltipEnd[0] - tooltipX) / 2, tooltipY + (tooltipEnd[1] - tooltipY) / 2 + 1, tooltipEnd[0] - tooltipX, (tooltipEnd[1] - tooltipY) / 2 - 2);
                final int maxLines = tooltipEnd[1] - tooltipY;
                int lineY = ((tooltipEnd[1] - tooltipY) / 2 - this.renderer.lineHeight) / 2 + 2;
                // The loop also stops at lines.length, so at most every wrapped line is drawn
                // once; the clip hides those outside the band.
                for (int lineIdx = 0; lineIdx < maxLines; ++lineIdx) {
                    if (lineIdx >= this.lines.length) {
                        break;
                    }
                    // Each line's y is reduced by scrollPixel, which moves the whole block up as
                    // the scroll advances.
                    GameCanvas.drawTwoToneText(this.lines[lineIdx], GameCanvas.screenW / 2 - (tooltipEnd[0] - tooltipX) / 2 + 1, (tooltipEnd[1] + tooltipY) / 2 + lineY - this.scrollPixel, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                    lineY += this.renderer.lineHeight;
                }
                // auto-scroll long tooltips: pause, then move one pixel per frame, then wrap around
                if (this.lines.length > 1 && this.panel == 0) {
                    // The scroll pauses for lineHeight ticks, then moves one pixel per tick for
                    // another lineHeight ticks, then restarts, so each cycle moves exactly one
                    // line. For example, with lineHeight 12, ticks 13 to 24 move 12 px and tick 25
                    // resets the counter.
                    ++this.scrollTick;
                    if (this.scrollTick > this.renderer.lineHeight) {
                        if (this.scrollTick <= this.renderer.lineHeight << 1) {
                            ++this.scrollPixel;
                        } else {
                            this.scrollTick = 0;
                        }
                    }
                    // Once the offset passes the last line's top, which is (lines - 1) *
                    // lineHeight, both counters reset and the text jumps back to its first line.
                    // For example, 3 lines of 12 px reset when the offset reaches 25. The scroll
                    // runs only while no sub-panel is open.
                    if (this.scrollPixel > (this.lines.length - 1) * this.renderer.lineHeight) {
                        this.scrollTick = 0;
                        this.scrollPixel = 0;
                    }
                }
            }
        }
        // Restores the full-screen clip so that the sub-panels below are not cut to the tooltip
        // band.
        g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
        if (this.panel == 1) {
            // The menu box is 24 px per option plus one extra row. For example, three options give
            // a box 96 px high, centred vertically.
            final short h = (short) (24 * (this.optionIds.length + 1));
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 36 - 5, GameCanvas.screenH / 2 - h / 2, 82, h, 15196085, 16, 16, 1, 5, 3);
            this.drawMenuKey(g, GameCanvas.screenW / 2 - 36, GameCanvas.screenH / 2 + h / 2, 3);
            // Records the list geometry in the renderer's touch fields for this frame: left edge,
            // first row top, a second y 48 px below that, width 72 and row height 20.
            this.renderer.touchX = GameCanvas.screenW / 2 - 36;
            this.renderer.touchY = GameCanvas.screenH / 2 - h / 2 + 5;
            this.renderer.touchY2 = GameCanvas.screenH / 2 - h / 2 + 48 + 5;
            this.renderer.touchW = 72;
            this.renderer.touchRowH = 20;
            for (int oi = 0; oi < this.optionIds.length; ++oi) {
                this.renderer.drawSprite(g, this.renderer.icons, GameCanvas.screenW / 2, GameCanvas.screenH / 2 - h / 2 + 5 + 3 + oi * 24, 22, this.optionIds[oi], null);
                if (oi == this.subCursor) {
                    // Cycles 1, 2, 3 every two ticks, nudging the pointer diagonally to animate it
                    // beside the highlighted option.
                    final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
                    this.renderer.drawSprite(g, this.renderer.icons, GameCanvas.screenW / 2 + 6 + arrowPulse, GameCanvas.screenH / 2 - h / 2 + 5 + oi * 24 + arrowPulse + 10, 5, 2, null);
                }
            }
        }
        if (this.panel == 2) {
            // Detail panel: the same extra lines as the tooltip, prefixed with the item name and a
            // line break, wrapped to 142 px and drawn starting at line listStart.
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 76 - 5, GameCanvas.screenH / 2 - 72, 162, 144, 15196085, 16, 16, 1, 5, 3);
            String detailExtra = "";
            if ((tab == 0 && this.selected == 0) || (tab == 1 && this.rows[this.cursor][3] == 1)) {
                final String[] auxName = { "" };
                final short auxItem = (tab == 0) ? this.engine.player.itemGrid[0][4] : this.rows[this.cursor][4];
                if (auxItem > 0) {
                    GameCanvas.readPackedValue(this.renderer.consumableData, auxItem + this.engine.player.enchantBase - 1, 0, 0, auxName, false);
                    auxName[0] = GameCanvas.splitString(auxName[0], '/')[1];
                } else {
                    auxName[0] = "Không";
                }
                detailExtra = new StringBuffer().append(detailExtra).append("\n Phụ ma: ").append(auxName[0]).toString();
            }
            final byte slots = this.slotCount(tab == 1 ? (int) this.rows[this.cursor][0] : this.engine.player.attributes[15 + this.selected] - 1);
            if ((slots > 0 && tab == 0) || (slots > 0 && tab == 1 && this.rows[this.cursor][3] < 9)) {
                for (int slotIndex = 0; slotIndex < slots; ++slotIndex) {
                    final String[] gemName = { "" };
                    final short socketId = (tab == 0) ? this.engine.player.itemGrid[this.selected][slotIndex + 5] : this.rows[this.cursor][slotIndex + 5];
                    if (socketId > 0) {
                        GameCanvas.readPackedValue(this.renderer.consumableData, socketId + this.engine.player.gemBase - 1, 0, 0, gemName, false);
                        gemName[0] = GameCanvas.splitString(gemName[0], '/')[1];
                    } else {
                        gemName[0] = "Không";
                    }
                    detailExtra = new StringBuffer().append(detailExtra).append("\n Khe ").append(slotIndex + 1).append(":").append(gemName[0]).toString();
                }
            }
            if ((tab == 0 && this.engine.player.itemGrid[this.selected][8] > 0) || (tab == 1 && this.rows[this.cursor][8] > 0)) {
                detailExtra = new StringBuffer().append(detailExtra).append("\n Tinh luyện: +").toString();
                if (tab == 0) {
                    final int extraStat = GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[15 + this.selected] - 1, 13, 0, null, false) * ((this.selected == 0) ? GameHost.refineBonus(this.engine.player.itemGrid[this.selected][8]) : (int) this.engine.player.itemGrid[this.selected][8]);
                    detailExtra = new StringBuffer().append(detailExtra).append((this.selected == 0) ? extraStat * 3 : extraStat).toString();
                    detailExtra = new StringBuffer().append(detailExtra).append((this.selected == 0) ? "Công Kích " : "Phòng Ngự ").toString();
                } else {
                    final int extraStat = GameCanvas.readPackedValue(this.renderer.equipData, this.rows[this.cursor][0], 13, 0, null, false) * ((this.rows[this.cursor][3] == 1) ? GameHost.refineBonus(this.rows[this.cursor][8]) : (int) this.rows[this.cursor][8]);
                    detailExtra = new StringBuffer().append(detailExtra).append((this.rows[this.cursor][3] == 1) ? extraStat * 3 : extraStat).toString();
                    detailExtra = new StringBuffer().append(detailExtra).append((this.rows[this.cursor][3] == 1) ? "Công Kích " : "Phòng Ngự ").toString();
                }
            }
            final String detailText = new StringBuffer().append(this.getItemName(tab == 1 ? (int) this.cursor : (int) this.selected)).append(":\n").append(this.getItemDescription(tab == 1 ? (int) this.cursor : (int) this.selected)).append(detailExtra).toString();
            this.lines = this.renderer.wrapText(detailText, 142, false, 0, true);
            Dialog.of(this.engine).drawText(g, GameCanvas.screenW / 2 - 76 + 5, GameCanvas.screenH / 2 - 72 + 5, 162, 139, this.lines, this.listStart, null, 5912108, 13669736, false);
            // About 134 px of the box holds text. For example, lineHeight 14 gives 9 visible
            // lines. The up arrow shows when lines are hidden above and the down arrow when more
            // remain below.
            final int visLines = 134 / this.renderer.lineHeight;
            if (this.listStart > 0) {
                this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 15, 4, 2, null);
            }
            if (this.listStart + visLines < this.lines.length) {
                this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 + 2, GameCanvas.screenH / 2 + 72 - 15, 4, 3, null);
            }
            this.drawMenuKey(g, GameCanvas.screenW / 2 - 76, GameCanvas.screenH / 2 + 72, 2);
        }
        if (this.panel == 3) {
            // Socket panel: one row per socket, 24 px apart. A filled socket shows the gem's icon
            // (field 14) and the first part of its name, and an empty one shows the placeholder.
            // The description of the gem in the slotCursor socket is drawn at the bottom.
            final byte numSlots = this.slotCount(tab == 1 ? (int) this.rows[this.cursor][0] : this.engine.player.attributes[15 + this.selected] - 1);
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 72 - 5, GameCanvas.screenH / 2 - 60, 154, 120, 15196085, 16, 16, 1, 5, 3);
            this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 20, 16, -1, null);
            final short gX = (short) (GameCanvas.screenW / 2 - 72 + 20);
            for (int gi = 0; gi < numSlots; ++gi) {
                final short gY = (short) (GameCanvas.screenH / 2 - 60 + 16 + gi * 24);
                this.renderer.drawSprite(g, this.renderer.icons, gX, gY, 8, 29, null);
                final short gemId = (tab == 0) ? this.engine.player.itemGrid[this.selected][gi + 5] : this.rows[this.cursor][gi + 5];
                if (gemId > 0) {
                    final byte gemFrame = (byte) GameCanvas.readPackedValue(this.renderer.consumableData, gemId + this.engine.player.gemBase - 1, 14, 0, null, false);
                    this.renderer.drawSprite(g, this.renderer.icons, gX - 7, gY - 7, 9, gemFrame, null);
                    final String[] gemName = { "" };
                    GameCanvas.readPackedValue(this.renderer.consumableData, gemId + this.engine.player.gemBase - 1, 0, 0, gemName, false);
                    gemName[0] = GameCanvas.splitString(gemName[0], '/')[0];
                    GameCanvas.drawTwoToneText(gemName[0], gX + 20, gY - 9, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameCanvas.drawTwoToneText("Không", gX + 20, gY - 9, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                }
                // This reads the socket under slotCursor rather than the row being drawn, so the
                // bottom text always describes the highlighted socket.
                final short slotGemId = (tab == 0) ? this.engine.player.itemGrid[this.selected][5 + this.slotCursor] : this.rows[this.cursor][5 + this.slotCursor];
                if (slotGemId > 0) {
                    final String[] slotGemName = { "" };
                    GameCanvas.readPackedValue(this.renderer.consumableData, slotGemId + this.engine.player.gemBase - 1, 0, 0, slotGemName, false);
                    slotGemName[0] = GameCanvas.splitString(slotGemName[0], '/')[1];
                    GameCanvas.drawTwoToneText(slotGemName[0], GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 60 - 35, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                }
                if (gi == this.slotCursor) {
                    final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
                    this.renderer.drawSprite(g, this.renderer.icons, gX + arrowPulse, gY + arrowPulse, 5, 2, null);
                }
            }
            this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 60, 3);
        }
        if (this.panel == 4) {
            // Aux panel: one fixed row for the weapon's single aux slot. It shows the icon and the
            // first name part, with the second part as the description below, and the pointer is
            // always on that row.
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 72 - 5, GameCanvas.screenH / 2 - 36, 154, 72, 15196085, 16, 16, 1, 5, 3);
            this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2, 16, -1, null);
            final short gX = (short) (GameCanvas.screenW / 2 - 72 + 20);
            final short gY = (short) (GameCanvas.screenH / 2 - 36 + 16);
            this.renderer.drawSprite(g, this.renderer.icons, gX, gY, 8, 29, null);
            final short auxItem = (tab == 0) ? this.engine.player.itemGrid[0][4] : this.rows[this.cursor][4];
            if (auxItem > 0) {
                final byte auxFrame = (byte) GameCanvas.readPackedValue(this.renderer.consumableData, auxItem + this.engine.player.enchantBase - 1, 14, 0, null, false);
                this.renderer.drawSprite(g, this.renderer.icons, gX - 7, gY - 7, 9, auxFrame, null);
                final String[] auxName = { "" };
                GameCanvas.readPackedValue(this.renderer.consumableData, auxItem + this.engine.player.enchantBase - 1, 0, 0, auxName, false);
                auxName[0] = GameCanvas.splitString(auxName[0], '/')[0];
                GameCanvas.drawTwoToneText(auxName[0], gX + 20, gY - 9, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                GameCanvas.readPackedValue(this.renderer.consumableData, auxItem + this.engine.player.enchantBase - 1, 0, 0, auxName, false);
                auxName[0] = GameCanvas.splitString(auxName[0], '/')[1];
                GameCanvas.drawTwoToneText(auxName[0], GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 36 - 30, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
            } else {
                GameCanvas.drawTwoToneText("Không", gX + 20, gY - 9, g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            }
            final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
            this.renderer.drawSprite(g, this.renderer.icons, gX + arrowPulse, gY + arrowPulse, 5, 2, null);
            this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 36, 3);
        }
        // Panel 5 lists at most four gem stacks: on-screen row li shows entry li + listStart as
        // its name plus its count. handleKey keeps listStart at subCursor - 3 once subCursor
        // passes 2, so the highlighted entry becomes the fourth visible row.
        if (this.panel == 5) {
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 72 - 5, GameCanvas.screenH / 2 - 72, 154, 144, 15196085, 16, 16, 1, 5, 3);
            if (this.gemChoiceCount != 0) {
                this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 32, 16, -1, null);
                for (int li = 0; li < this.gemChoiceCount; ++li) {
                    if (li <= 3) {
                        final short sx = (short) (GameCanvas.screenW / 2);
                        final short sy = (short) (GameCanvas.screenH / 2 - 72 + 8 + li * 24);
                        final String[] choiceName = { "" };
                        GameCanvas.readPackedValue(this.renderer.consumableData, this.gemChoices[li + this.listStart][0], 0, 0, choiceName, false);
                        choiceName[0] = GameCanvas.splitString(choiceName[0], '/')[0];
                        GameCanvas.drawTwoToneText(new StringBuffer().append(choiceName[0]).append("   ").append(this.gemChoices[li + this.listStart][1]).toString(), sx, sy, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        // The description and pointer are drawn only on the visible row whose
                        // entry equals subCursor.
                        if (li + this.listStart == this.subCursor) {
                            final String[] choiceDesc = { "" };
                            GameCanvas.readPackedValue(this.renderer.consumableData, this.gemChoices[li + this.listStart][0], 0, 0, choiceDesc, false);
                            choiceDesc[0] = GameCanvas.splitString(choiceDesc[0], '/')[1];
                            GameCanvas.drawTwoToneText(choiceDesc[0], GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 72 - 35, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                            final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
                            this.renderer.drawSprite(g, this.renderer.icons, GameCanvas.screenW / 2 - 5 + arrowPulse, sy + 10 + arrowPulse, 5, 2, null);
                        }
                    }
                }
                // The scroll arrows follow subCursor rather than listStart: up appears whenever
                // the cursor is past the first entry, and down whenever an entry follows it.
                if (this.gemChoiceCount > 4) {
                    if (this.subCursor > 0) {
                        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 10, 4, 2, null);
                    }
                    if (1 + this.subCursor < this.gemChoiceCount) {
                        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 + 2, GameCanvas.screenH / 2 + 72 - 10, 4, 3, null);
                    }
                }
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 3);
            } else {
                GameCanvas.drawTwoToneText("Không có vật liệu ", GameCanvas.screenW / 2, GameCanvas.screenH / 2 - this.renderer.font.getHeight() / 2, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 2);
            }
        }
        if (this.panel == 6) {
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 72 - 5, GameCanvas.screenH / 2 - 72, 154, 144, 15196085, 16, 16, 1, 5, 3);
            // Records this panel's list geometry in the renderer's touch fields, with one row per
            // lineHeight + 4 px.
            this.renderer.touchX = GameCanvas.screenW / 2 - 72;
            this.renderer.touchY = GameCanvas.screenH / 2 - 72 + 4;
            this.renderer.touchW = 144;
            this.renderer.touchRowH = this.renderer.lineHeight + 4;
            if (this.auxChoiceCount != 0) {
                this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 32, 16, -1, null);
                for (int li = 0; li < this.auxChoiceCount; ++li) {
                    if (li <= 3) {
                        final short sx = (short) (GameCanvas.screenW / 2);
                        final short sy = (short) (GameCanvas.screenH / 2 - 72 + 8 + li * 24);
                        final String[] choiceName = { "" };
                        GameCanvas.readPackedValue(this.renderer.consumableData, this.auxChoices[li + this.listStart][0], 0, 0, choiceName, false);
                        choiceName[0] = GameCanvas.splitString(choiceName[0], '/')[0];
                        GameCanvas.drawTwoToneText(new StringBuffer().append(choiceName[0]).append("   ").append(this.auxChoices[li + this.listStart][1]).toString(), sx, sy, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        if (li + this.listStart == this.subCursor) {
                            final String[] choiceDesc = { "" };
                            GameCanvas.readPackedValue(this.renderer.consumableData, this.auxChoices[li + this.listStart][0], 0, 0, choiceDesc, false);
                            choiceDesc[0] = GameCanvas.splitString(choiceDesc[0], '/')[1];
                            GameCanvas.drawTwoToneText(choiceDesc[0], GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 72 - 35, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                            final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
                            this.renderer.drawSprite(g, this.renderer.icons, GameCanvas.screenW / 2 - 5 + arrowPulse, sy + 10 + arrowPulse, 5, 2, null);
                        }
                    }
                }
                if (this.auxChoiceCount > 4) {
                    if (this.subCursor > 0) {
                        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 10, 4, 2, null);
                    }
                    if (1 + this.subCursor < this.auxChoiceCount) {
                        this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2 + 2, GameCanvas.screenH / 2 + 72 - 10, 4, 3, null);
                    }
                }
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 3);
            } else {
                GameCanvas.drawTwoToneText("Không có vật liệu ", GameCanvas.screenW / 2, GameCanvas.screenH / 2 - this.renderer.font.getHeight() / 2, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 2);
            }
        }
        if (this.panel == 7) {
            // Panel 7 uses its own box colour and shows no scroll arrows; each entry is a refine
            // stone stack with its count.
            this.renderer.drawBox(g, GameCanvas.screenW / 2 - 72 - 5, GameCanvas.screenH / 2 - 72, 154, 144, 16771517, 16, 16, 1, 5, 3);
            this.renderer.touchX = GameCanvas.screenW / 2 - 72;
            this.renderer.touchY = GameCanvas.screenH / 2 - 72 + 4;
            this.renderer.touchW = 144;
            this.renderer.touchRowH = this.renderer.lineHeight + 4;
            if (this.stoneChoiceCount != 0) {
                this.renderer.drawSprite(g, this.renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 32, 16, -1, null);
                for (int li = 0; li < this.stoneChoiceCount; ++li) {
                    if (li <= 3) {
                        final short sx = (short) (GameCanvas.screenW / 2);
                        final short sy = (short) (GameCanvas.screenH / 2 - 72 + 8 + li * 24);
                        final String[] choiceName = { "" };
                        GameCanvas.readPackedValue(this.renderer.consumableData, this.stoneChoices[li + this.listStart][0], 0, 0, choiceName, false);
                        choiceName[0] = GameCanvas.splitString(choiceName[0], '/')[0];
                        GameCanvas.drawTwoToneText(new StringBuffer().append(choiceName[0]).append("   ").append(this.stoneChoices[li + this.listStart][1]).toString(), sx, sy, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                        if (li + this.listStart == this.subCursor) {
                            final String[] choiceDesc = { "" };
                            GameCanvas.readPackedValue(this.renderer.consumableData, this.stoneChoices[li + this.listStart][0], 0, 0, choiceDesc, false);
                            choiceDesc[0] = GameCanvas.splitString(choiceDesc[0], '/')[1];
                            GameCanvas.drawTwoToneText(choiceDesc[0], GameCanvas.screenW / 2, GameCanvas.screenH / 2 + 72 - 35, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                            final int arrowPulse = this.engine.ticks[0] / 2 % 3 + 1;
                            this.renderer.drawSprite(g, this.renderer.icons, GameCanvas.screenW / 2 - 5 + arrowPulse, sy + 10 + arrowPulse, 5, 2, null);
                        }
                    }
                }
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 3);
            } else {
                GameCanvas.drawTwoToneText("Không có vật liệu ", GameCanvas.screenW / 2, GameCanvas.screenH / 2 - this.renderer.font.getHeight() / 2, g, 5912108, 13669736, Graphics.TOP | Graphics.HCENTER);
                this.drawMenuKey(g, GameCanvas.screenW / 2 - 72, GameCanvas.screenH / 2 + 72, 2);
            }
        }
        // Region 1 gives the menu key's offset from the right screen edge, so the key is placed
        // relative to that edge.
        final short[] arrow = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 1);
        this.drawMenuKey(g, GameCanvas.screenW - arrow[0], arrow[1], 3);
        // Clears the repaint request that handleKey raises, after everything is drawn.
        this.engine.dirty = 0;
    }

    final void handleKey(final int key) {
        boolean changed = false;
        // Key codes are matched as raw ints. The negative codes share branches with the numeric
        // keys of the same role, such as -5, -6 and NUM5 for select.
        switch (key) {
            case Canvas.KEY_NUM1: {
                // The slot keys act only at the top level of subMode 1, with no sub-panel open.
                // This applies in either tab, and selected changes even while the grid tab is
                // active.
                if (subMode != 1 || this.panel != 0) {
                    break;
                }
                this.scrollPixel = 0;
                this.scrollTick = 0;
                if (this.selected == 0) {
                    // The slot index wraps from 0 to 8 here and from 8 to 0 under NUM3, so the
                    // nine slots form a ring.
                    this.selected = 8;
                } else {
                    this.selected = (short) (this.selected - 1);
                }
                // Reloads the grid for the new slot and recounts it. The cursor returns to 0
                // because the old position may not exist in the new list.
                this.loadRows(2, this.selected);
                this.itemCount = this.countRows(0);
                this.cursor = 0;
                changed = true;
                break;
            }
            case Canvas.KEY_NUM3: {
                if (subMode != 1 || this.panel != 0) {
                    break;
                }
                this.scrollPixel = 0;
                this.scrollTick = 0;
                if (this.selected == 8) {
                    this.selected = 0;
                } else {
                    this.selected = (short) (this.selected + 1);
                }
                this.loadRows(2, this.selected);
                this.itemCount = this.countRows(0);
                this.cursor = 0;
                changed = true;
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // The preview deltas are cleared first, so a preview from the previous hover does
                // not stay visible after a selection.
                this.deltaAcc = 0;
                this.deltaEva = 0;
                this.deltaLuck = 0;
                this.deltaRes = 0;
                this.deltaDodge = 0;
                this.deltaCrit = 0;
                this.deltaDef = 0;
                this.deltaAtk = 0;
                this.deltaMp = 0;
                this.deltaHp = 0;
                // From the ring overview, select enters subMode 1 and loads the grid rows for the
                // current slot.
                if (subMode == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    subMode = 1;
                    this.loadRows(2, this.selected);
                    this.itemCount = this.countRows(0);
                } else if (this.panel == 0) {
                    // In tab 0, only filled slots 0 to 7 open the action menu. Slot 8 and empty
                    // slots ignore the key.
                    if (tab == 0 && this.selected <= 7 && this.engine.player.attributes[15 + this.selected] > 0) {
                        this.buildOptions(this.selected);
                        this.panel = 1;
                    }
                    if (tab == 1 && this.rows != null && this.cursor < this.rows.length) {
                        this.buildOptions(this.cursor);
                        this.panel = 1;
                    }
                } else if (this.panel == 1) {
                    // Dispatches on the option id stored at the menu position, not on the position
                    // itself. For example, position 1 of {0, 4, 5} runs the refine case 4.
                    switch (this.optionIds[this.subCursor]) {
                        case 0: {
                            final String[] name = { "" };
                            GameCanvas.readPackedValue(this.engine.canvas.equipData, this.rows[this.cursor][0], 0, 0, name, false);
                            name[0] = GameCanvas.splitString(name[0], '/')[0];
                            // Field 9 marks the special grade; such names get the "Trác tuyệt "
                            // prefix before being put in the equip message.
                            if (this.rows[this.cursor][9] > 0) {
                                name[0] = new StringBuffer("Trác tuyệt ").append(name[0]).toString();
                            }
                            if (this.rows[this.cursor][3] == 1) {
                                // The replaced piece is passed to applyEquipBonus with -1 first and
                                // the new piece with 1 afterwards, so the old piece is taken out
                                // before the new one is put in.
                                this.applyEquipBonus(this.engine.player.itemGrid[0][0] - 1, -1);
                                // setAlternate receives field 15 of the new piece's record before
                                // the swap. Weapons use layer 0, and types 2, 3 and 5 below use
                                // layers 1, 3 and 2.
                                this.renderer.setAlternate(0, GameCanvas.readPackedValue(this.engine.canvas.equipData, this.rows[this.cursor][0], 15, 0, null, false));
                                // The worn piece is passed with 1 and the chosen row with 0, both
                                // for slot 0. The new bonus then reads itemGrid[0][0] after these
                                // moves, so the order of these calls matters.
                                this.moveEquip(this.engine.player.itemGrid[0], 1, 0, false);
                                this.moveEquip(this.rows[this.cursor], 0, 0, false);
                                this.applyEquipBonus(this.engine.player.itemGrid[0][0] - 1, 1);
                            } else {
                                // For other types, the target slot is type - 1; for example, a
                                // type 2 row goes to slot 1. itemGrid stores id + 1, hence the
                                // extra -1 before applyEquipBonus.
                                this.applyEquipBonus(this.engine.player.itemGrid[this.rows[this.cursor][3] - 1][0] - 1, -1);
                                if (this.rows[this.cursor][3] == 2) {
                                    this.renderer.setAlternate(1, GameCanvas.readPackedValue(this.engine.canvas.equipData, this.rows[this.cursor][0], 15, 0, null, false));
                                }
                                if (this.rows[this.cursor][3] == 3) {
                                    this.renderer.setAlternate(3, GameCanvas.readPackedValue(this.engine.canvas.equipData, this.rows[this.cursor][0], 15, 0, null, false));
                                }
                                if (this.rows[this.cursor][3] == 5) {
                                    this.renderer.setAlternate(2, GameCanvas.readPackedValue(this.engine.canvas.equipData, this.rows[this.cursor][0], 15, 0, null, false));
                                }
                                this.moveEquip(this.engine.player.itemGrid[this.rows[this.cursor][3] - 1], 1, this.rows[this.cursor][3] - 1, false);
                                // The new piece's fields are copied before moveEquip works on the
                                // row, and the bonus is then applied using the copied id.
                                final short[] newPiece = { this.rows[this.cursor][0], this.rows[this.cursor][1], this.rows[this.cursor][2], this.rows[this.cursor][3] };
                                this.moveEquip(this.rows[this.cursor], 0, this.rows[this.cursor][3] - 1, false);
                                this.applyEquipBonus(newPiece[0], 1);
                            }
                            // The confirmation message is texts[102] followed by the equipped
                            // item's name.
                            Dialog.of(this.engine).show(new StringBuffer(String.valueOf(this.engine.texts[102])).append(name[0]).toString(), null, 2);
                            this.scrollPixel = 0;
                            this.scrollTick = 0;
                            this.panel = 0;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 2: {
                            // Option 2 calls useItem on the player and then takes one unit out of
                            // the stack.
                            this.engine.player.useItem(this.rows[this.cursor][0]);
                            // Takes one unit off the used stack. The id, type and field 1 identify
                            // the entry, and the remaining fields are passed as 0.
                            this.changeItem(this.rows[this.cursor][0], this.rows[this.cursor][3], -1, this.rows[this.cursor][1], 0, 0, 0, 0, 0, 0);
                            this.loadRows(2, this.selected);
                            this.panel = 0;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 4: {
                            // Level 9 is the cap. Stopping here also keeps refineItem's lookup
                            // within refineChance's nine entries, indices 0 to 8, since panel 7
                            // can only be opened through this case.
                            final short refineLvl = (tab == 0) ? this.engine.player.itemGrid[this.selected][8] : this.rows[this.cursor][8];
                            if (refineLvl == 9) {
                                Dialog.of(this.engine).show("Tinh luyện đã đạt cấp cao nhất", null, 2);
                                break;
                            }
                            this.listStart = 0;
                            // countType13Items also fills stoneChoices, so panel 7 has its entries
                            // as soon as it opens.
                            this.stoneChoiceCount = this.countType13Items();
                            this.panel = 7;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 5: {
                            this.panel = 3;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 6: {
                            this.panel = 4;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 8: {
                            // The detail panel always opens at its first line.
                            this.listStart = 0;
                            this.panel = 2;
                            this.subCursor = 0;
                            this.resetActionFlags();
                            break;
                        }
                        case 9: {
                            // Discarding removes the whole stack by passing minus its count. Every
                            // stored field is passed as well, so that the exact entry is matched,
                            // including its sockets, aux item and refine level.
                            if (Dialog.of(this.engine).confirm(this.engine.texts[91], 0)) {
                                this.changeItem(this.rows[this.cursor][0], this.rows[this.cursor][3], -this.rows[this.cursor][2], this.rows[this.cursor][1], this.rows[this.cursor][4], this.rows[this.cursor][5], this.rows[this.cursor][6], this.rows[this.cursor][7], this.rows[this.cursor][8], this.rows[this.cursor][9]);
                                this.loadRows(2, this.selected);
                                this.panel = 0;
                                this.subCursor = 0;
                                this.resetActionFlags();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    this.deltaAcc = 0;
                    this.deltaEva = 0;
                    this.deltaLuck = 0;
                    this.deltaRes = 0;
                    this.deltaDodge = 0;
                    this.deltaCrit = 0;
                    this.deltaDef = 0;
                    this.deltaAtk = 0;
                    this.deltaMp = 0;
                    this.deltaHp = 0;
                } else if (this.panel == 3) {
                    // Confirming in the socket panel collects every type-11 stack as {id, count,
                    // index in items} and opens panel 5. The panel opens even when nothing is
                    // found, and then shows the no-material message.
                    this.listStart = 0;
                    this.gemChoiceCount = this.countType11Items();
                    if (this.gemChoiceCount > 0) {
                        this.gemChoices = new short[this.gemChoiceCount][3];
                        short idx = 0;
                        for (int i = 0; i < this.items.length; ++i) {
                            if (this.items[i][3] == 11) {
                                this.gemChoices[idx][0] = this.items[i][0];
                                this.gemChoices[idx][1] = this.items[i][2];
                                this.gemChoices[idx][2] = (short) i;
                                ++idx;
                            }
                        }
                    }
                    this.panel = 5;
                } else if (this.panel == 4) {
                    // The same collection for type-12 aux materials, opening panel 6.
                    this.listStart = 0;
                    this.auxChoiceCount = this.countType12Items();
                    if (this.auxChoiceCount > 0) {
                        this.auxChoices = new short[this.auxChoiceCount][3];
                        short idx = 0;
                        for (int i = 0; i < this.items.length; ++i) {
                            if (this.items[i][3] == 12) {
                                this.auxChoices[idx][0] = this.items[i][0];
                                this.auxChoices[idx][1] = this.items[i][2];
                                this.auxChoices[idx][2] = (short) i;
                                ++idx;
                            }
                        }
                    }
                    this.panel = 6;
                } else if (this.panel == 5) {
                    if (this.gemChoiceCount > 0) {
                        // The value stored in the socket is field 2 of the chosen material's
                        // record, not its item id. paint later reads that value shifted by gemBase
                        // - 1.
                        this.socketGem(this.cursor, GameCanvas.readPackedValue(this.renderer.consumableData, this.gemChoices[this.subCursor][0], 2, 0, null, false));
                        this.slotCursor = 0;
                        this.subCursor = 0;
                        this.panel = 0;
                    }
                } else if (this.panel == 6) {
                    if (this.auxChoiceCount > 0) {
                        // As with gems, field 2 of the chosen material becomes the aux value.
                        // paint and the tooltip shift it by enchantBase - 1 when looking up its
                        // record.
                        this.setAuxItem(this.cursor, GameCanvas.readPackedValue(this.renderer.consumableData, this.auxChoices[this.subCursor][0], 2, 0, null, false));
                        this.subCursor = 0;
                        this.panel = 0;
                    }
                } else if (this.panel == 7 && this.stoneChoiceCount > 0) {
                    // Field 2 of the chosen stone is passed as stoneKind; refineItem treats the
                    // value 2 as a refine that cannot fail.
                    this.refineItem(this.cursor, GameCanvas.readPackedValue(this.renderer.consumableData, this.stoneChoices[this.subCursor][0], 2, 0, null, false));
                    this.subCursor = 0;
                    this.panel = 0;
                }
                changed = true;
                break;
            }
            case -7: {
                this.deltaAcc = 0;
                this.deltaEva = 0;
                this.deltaLuck = 0;
                this.deltaRes = 0;
                this.deltaDodge = 0;
                this.deltaCrit = 0;
                this.deltaDef = 0;
                this.deltaAtk = 0;
                this.deltaMp = 0;
                this.deltaHp = 0;
                // Back from the grid level returns to the overview. It resets every cursor,
                // switches to tab 0, drops rows, and restores itemCount to one empty page of 18
                // cells.
                if (subMode == 1 && this.panel == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    subMode = 0;
                    this.slotCursor = 0;
                    this.subCursor = 0;
                    this.cursor = 0;
                    this.selected = 0;
                    tab = 0;
                    this.rows = null;
                    this.itemCount = (short) (this.gridParams[0] * this.gridParams[1]);
                    changed = true;
                    break;
                }
                switch (this.panel) {
                    case 0: {
                        // Back from the overview leaves the screen. The early return skips
                        // resetInput and the screenIndex and dirty updates at the end of this
                        // method.
                        this.engine.menuOpen = false;
                        this.cursor = 0;
                        this.selected = 0;
                        this.goBack();
                        return;
                    }
                    case 1: {
                        this.subCursor = 0;
                        this.resetActionFlags();
                        this.panel = 0;
                        break;
                    }
                    case 2: {
                        this.panel = 0;
                        break;
                    }
                    case 3: {
                        this.slotCursor = 0;
                        this.panel = 0;
                        break;
                    }
                    case 4: {
                        this.panel = 0;
                        break;
                    }
                    // The choice lists step back to the panel that opened them: panel 5 returns to
                    // 3 and panel 6 returns to 4. Panel 7 closes straight to the grid because it
                    // was opened from the action menu.
                    case 5: {
                        this.subCursor = 0;
                        this.panel = 3;
                        break;
                    }
                    case 6: {
                        this.subCursor = 0;
                        this.panel = 4;
                        break;
                    }
                    case 7: {
                        this.subCursor = 0;
                        this.panel = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                changed = true;
                break;
            }
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                this.deltaAcc = 0;
                this.deltaEva = 0;
                this.deltaLuck = 0;
                this.deltaRes = 0;
                this.deltaDodge = 0;
                this.deltaCrit = 0;
                this.deltaDef = 0;
                this.deltaAtk = 0;
                this.deltaMp = 0;
                this.deltaHp = 0;
                if (subMode == 0) {
                    // On the overview, the keys in this list other than -1, -2, NUM2 and NUM8
                    // switch to a neighbouring screen. -2 and NUM8 enter the grid level, and -1
                    // and NUM2 do nothing.
                    if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        this.switchScreen(key, screenIndex);
                    }
                    if (key == -2 || key == Canvas.KEY_NUM8) {
                        this.scrollPixel = 0;
                        this.scrollTick = 0;
                        subMode = 1;
                        this.loadRows(2, this.selected);
                        this.itemCount = this.countRows(0);
                    }
                } else if (this.panel == 0) {
                    this.scrollPixel = 0;
                    this.scrollTick = 0;
                    switch (tab) {
                        case 0: {
                            // In tab 0, the keys other than -2 and NUM8 move around the nine slots
                            // and reload the grid for each slot reached. -2 and NUM8 drop into the
                            // grid with the cursor at 0.
                            if (key != -2 && key != Canvas.KEY_NUM8) {
                                this.selected = (short) GameCanvas.moveSelection(this.selected, 9, key, 5);
                                this.loadRows(2, this.selected);
                                this.itemCount = this.countRows(0);
                                break;
                            }
                            tab = 1;
                            this.cursor = 0;
                            break;
                        }
                        case 1: {
                            // From the top grid row, meaning cursor below the column count, -1 or
                            // NUM2 returns to the slot ring and reloads the rows.
                            if (this.cursor < this.gridParams[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                tab = 0;
                                this.cursor = 0;
                                this.loadRows(2, this.selected);
                                this.itemCount = this.countRows(0);
                                break;
                            }
                            // Row count rounded up, as in paint; the grid move is limited to
                            // itemCount - 1.
                            final int total = this.itemCount / this.gridParams[0] + (this.itemCount % this.gridParams[0] + (this.gridParams[0] - 1)) / this.gridParams[0];
                            this.cursor = (short) BaseScreen.moveSelection(this.cursor, total, this.gridParams[0], this.itemCount - 1, key);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                } else if (this.panel == 1) {
                    this.subCursor = (byte) GameCanvas.moveSelection(this.subCursor, this.optionIds.length, key, 2);
                } else if (this.panel == 2) {
                    // The top line can take lines.length - maxVisible + 1 positions. For example,
                    // 12 lines with 9 visible give positions 0 to 3. Text that fits on one page
                    // does not scroll.
                    final int maxVisible = 134 / this.renderer.lineHeight;
                    if (this.lines.length > maxVisible) {
                        this.listStart = GameCanvas.moveSelection(this.listStart, this.lines.length - maxVisible + 1, key, 2);
                    }
                } else if (this.panel == 3) {
                    // The socket cursor ranges over the item's socket count, taken from slotCount
                    // as in paint.
                    final byte numSlots = this.slotCount(tab == 1 ? (int) this.rows[this.cursor][0] : this.engine.player.attributes[15 + this.selected] - 1);
                    this.slotCursor = (byte) GameCanvas.moveSelection(this.slotCursor, numSlots, key, 2);
                } else if (this.panel == 5) {
                    if (this.gemChoiceCount > 0) {
                        this.subCursor = (byte) GameCanvas.moveSelection(this.subCursor, this.gemChoiceCount, key, 2);
                        // Keeps a four-row window ending at the cursor once the cursor passes row
                        // 2. For example, subCursor 5 gives listStart 2, showing entries 2 to 5.
                        if (this.subCursor > 2) {
                            this.listStart = (short) (this.subCursor - 3);
                        }
                    }
                } else if (this.panel == 6) {
                    if (this.auxChoiceCount > 0) {
                        this.subCursor = (byte) GameCanvas.moveSelection(this.subCursor, this.auxChoiceCount, key, 2);
                        if (this.subCursor > 2) {
                            this.listStart = (short) (this.subCursor - 3);
                        }
                    }
                } else if (this.panel == 7 && this.stoneChoiceCount > 0) {
                    this.subCursor = (byte) GameCanvas.moveSelection(this.subCursor, this.stoneChoiceCount, key, 2);
                }
                changed = true;
                break;
            }
            default: {
                break;
            }
        }
        if (changed) {
            // Input state is reset only for keys that were handled.
            this.renderer.resetInput();
        }
        // Every key event sets screenIndex back to 1 and requests a repaint, even for keys that
        // change nothing.
        BaseScreen.screenIndex = 1;
        this.engine.dirty |= 0x1;
    }

    /**
     * Builds the display name of a ring slot (tab 0) or grid row (tab 1) from the first '/'-part
     * of its record, and returns "" when there is no item. The "Trác tuyệt " prefix is added first
     * and "+level" is put before it. For example, level 3 gives "+3Trác tuyệt " followed by the
     * base name.
     */
    private String getItemName(final int index) {
        final String[] name = { "" };
        if (tab == 0) {
            // Slot 8 never has a name, which matches paint's fixed icon for that slot.
            if (this.engine.player.attributes[index + 15] > 0 && index != 8) {
                GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[index + 15] - 1, 0, 0, name, false);
                name[0] = GameCanvas.splitString(name[0], '/')[0];
                if (this.engine.player.itemGrid[index][9] > 0) {
                    name[0] = new StringBuffer("Trác tuyệt ").append(name[0]).toString();
                }
                if (this.engine.player.itemGrid[index][8] > 0) {
                    name[0] = new StringBuffer("+").append(this.engine.player.itemGrid[index][8]).append(name[0]).toString();
                }
            }
        } else if (tab == 1 && this.rows != null && index < this.rows.length) {
            // Field 1 of a row selects the data table: 2 means special items, indexed after
            // subtracting stoneOffset. 1 means materials, and anything else means equipment.
            if (this.rows[index][1] == 2) {
                GameCanvas.readPackedValue(this.renderer.stoneData, this.rows[index][0] - this.engine.player.stoneOffset, 0, 0, name, false);
                name[0] = GameCanvas.splitString(name[0], '/')[0];
            } else if (this.rows[index][1] == 1) {
                GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[index][0], 0, 0, name, false);
                name[0] = GameCanvas.splitString(name[0], '/')[0];
            } else {
                GameCanvas.readPackedValue(this.renderer.equipData, this.rows[index][0], 0, 0, name, false);
                name[0] = GameCanvas.splitString(name[0], '/')[0];
                if (this.rows[index][9] > 0) {
                    name[0] = new StringBuffer("Trác tuyệt ").append(name[0]).toString();
                }
                if (this.rows[index][8] > 0) {
                    name[0] = new StringBuffer("+").append(this.rows[index][8]).append(name[0]).toString();
                }
            }
        }
        return name[0];
    }

    /**
     * Returns the description part of the record: part 2 for special-grade equipment (field 9 > 0)
     * and part 1 otherwise. In tab 1, rows whose field 1 is not 0, 1 or 2 get "".
     */
    private String getItemDescription(final int index) {
        final String[] desc = { "" };
        if (tab == 0) {
            if (this.engine.player.attributes[index + 15] > 0 && index != 8) {
                if (this.engine.player.itemGrid[index][9] > 0) {
                    GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[index + 15] - 1, 0, 0, desc, false);
                    desc[0] = GameCanvas.splitString(desc[0], '/')[2];
                } else {
                    GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.attributes[index + 15] - 1, 0, 0, desc, false);
                    desc[0] = GameCanvas.splitString(desc[0], '/')[1];
                }
            }
        } else if (tab == 1 && this.rows != null && index < this.rows.length) {
            if (this.rows[index][1] == 2) {
                GameCanvas.readPackedValue(this.renderer.stoneData, this.rows[index][0] - this.engine.player.stoneOffset, 0, 0, desc, false);
                desc[0] = GameCanvas.splitString(desc[0], '/')[1];
            } else if (this.rows[index][1] == 1) {
                GameCanvas.readPackedValue(this.renderer.consumableData, this.rows[index][0], 0, 0, desc, false);
                desc[0] = GameCanvas.splitString(desc[0], '/')[1];
            } else if (this.rows[index][1] == 0) {
                if (this.rows[index][9] > 0) {
                    GameCanvas.readPackedValue(this.renderer.equipData, this.rows[index][0], 0, 0, desc, false);
                    desc[0] = GameCanvas.splitString(desc[0], '/')[2];
                } else {
                    GameCanvas.readPackedValue(this.renderer.equipData, this.rows[index][0], 0, 0, desc, false);
                    desc[0] = GameCanvas.splitString(desc[0], '/')[1];
                }
            }
        }
        return desc[0];
    }

    /**
     * Sets flags in the inherited optionFlags and then lists the indices of all flags equal to 1,
     * in ascending order, as optionIds. The flags are only set here, never cleared, so
     * resetActionFlags must have run since the previous menu. Option ids: 0 equip, 2 use, 4
     * refine, 5 sockets, 6 aux, 8 details, 9 discard.
     */
    private void buildOptions(final int index) {
        byte count = 0;
        if (tab == 0) {
            if (this.engine.player.attributes[index + 15] > 0) {
                this.optionFlags[8] = 1;
                // Worn pieces in slots 5, 6 and 7 cannot be refined; every filled slot offers
                // details.
                if (index != 5 && index != 6 && index != 7) {
                    this.optionFlags[4] = 1;
                }
                if (this.slotCount(this.engine.player.attributes[index + 15] - 1) > 0) {
                    this.optionFlags[5] = 1;
                }
                if (index == 0) {
                    this.optionFlags[6] = 1;
                }
            }
        } else if (tab == 1 && this.rows != null && index < this.rows.length) {
            this.optionFlags[8] = 1;
            // Types 9, 10 and 14 get the use option. Types 11 to 13 and 15 and up get only details
            // and discard.
            if (this.rows[index][3] == 14) {
                this.optionFlags[2] = 1;
            } else if (this.rows[index][3] < 11) {
                if (this.rows[index][3] >= 9) {
                    this.optionFlags[2] = 1;
                } else {
                    // Equipment rows (type below 9) can be equipped. Types below 6 can also be
                    // refined, and only type 1 gets the aux option. For example, a type 1 row with
                    // sockets yields {0, 4, 5, 6, 8, 9}.
                    this.optionFlags[0] = 1;
                    if (this.rows[index][3] < 6) {
                        this.optionFlags[4] = 1;
                    }
                    if (this.slotCount(this.rows[index][0]) > 0) {
                        this.optionFlags[5] = 1;
                    }
                    if (this.rows[index][3] == 1) {
                        this.optionFlags[6] = 1;
                    }
                }
            }
            this.optionFlags[9] = 1;
        }
        for (int i = 0; i < this.optionFlags.length; ++i) {
            if (this.optionFlags[i] == 1) {
                ++count;
            }
        }
        this.optionIds = new byte[count];
        byte idx = 0;
        for (int j = 0; j < this.optionFlags.length; ++j) {
            if (this.optionFlags[j] == 1) {
                this.optionIds[idx] = (byte) j;
                ++idx;
            }
        }
    }

    /**
     * Counts stacks of type 12 in items and returns 0 when items is null. The caller allocates
     * auxChoices from this count.
     */
    private short countType12Items() {
        if (this.items == null) {
            return 0;
        }
        short count = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][3] == 12) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts stacks of type 11, with the same null rule; the caller sizes gemChoices from it.
     */
    private short countType11Items() {
        if (this.items == null) {
            return 0;
        }
        short count = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][3] == 11) {
                ++count;
            }
        }
        return count;
    }

    /**
     * Counts type-13 stacks and, when any are found, rebuilds stoneChoices as {id, count, index in
     * items}. When none are found, stoneChoices keeps its previous contents, but panel 7 does not
     * read it while the count is 0.
     */
    private short countType13Items() {
        if (this.items == null) {
            return 0;
        }
        short count = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i][3] == 13) {
                ++count;
            }
        }
        if (count > 0) {
            this.stoneChoices = new short[count][3];
            short idx = 0;
            for (int j = 0; j < this.items.length; ++j) {
                if (this.items[j][3] == 13) {
                    this.stoneChoices[idx][0] = this.items[j][0];
                    this.stoneChoices[idx][1] = this.items[j][2];
                    this.stoneChoices[idx][2] = (short) j;
                    ++idx;
                }
            }
        }
        return count;
    }

    /**
     * Sets the single auxiliary slot, field 4, which only the weapon has. tab 0 always writes
     * itemGrid[0]. No stats are applied here; paint reads the auxiliary bonuses straight from
     * materialData each frame.
     */
    private void setAuxItem(final int index, final int itemId) {
        // For a worn weapon, the value goes straight into itemGrid[0][4], which paint reads on
        // every frame.
        if (tab == 0) {
            this.engine.player.itemGrid[0][4] = (short) itemId;
        } else if (tab == 1) {
            this.rows[index][4] = (short) itemId;
            // Updates the stored list entry that rowRefs maps to this row as well, so the change
            // survives the loadRows call below.
            for (int i = 0; i < this.engine.player.items.size(); ++i) {
                if (this.rowRefs[index] == i) {
                    ((short[]) this.engine.player.items.elementAt(i))[4] = (short) itemId;
                }
            }
        }
        // Removes one unit of the chosen aux stack through its saved items index. This has to run
        // before loadRows replaces items.
        this.changeItem(this.items[this.auxChoices[this.subCursor][2]][0], this.items[this.auxChoices[this.subCursor][2]][3], -1, this.items[this.auxChoices[this.subCursor][2]][1], 0, 0, 0, 0, 0, 0);
        this.loadRows(2, this.selected);
    }

    private void socketGem(final int index, final int itemId) {
        // Only worn equipment (tab 0) changes stats when a gem goes in. In tab 1 the gem value is
        // only stored in the row and the list entry, with no stat change.
        if (tab == 0) {
            final short prev = this.engine.player.itemGrid[this.selected][5 + this.slotCursor];
            // A socket value of 0 means empty, so there are no old bonuses to remove.
            if (prev > 0) {
                // remove the bonuses of the gem currently in the slot
                for (int s = 0; s < 6; ++s) {
                    // Gem records keep six bonus fields at positions 3 to 8, and s walks through
                    // them. The id is shifted by gemBase minus 1 to reach the gem's record in
                    // materialData.
                    final short val = (short) GameCanvas.readPackedValue(this.engine.canvas.consumableData, prev + this.engine.player.gemBase - 1, s + 3, 0, null, false);
                    if (val != 0) {
                        // Fields 0 to 2 go to attributes[7] to attributes[9]. Field 2 also raises hitPoints[1] by
                        // five times its value, so a +4 bonus adds 20. The subtraction here must
                        // mirror the addition below exactly.
                        if (s < 3) {
                            this.engine.player.attributes[s + 7] -= val;
                            if (s == 2) {
                                this.engine.player.hitPoints[1] -= val * 5;
                            }
                        } else if (s == 3) {
                            this.engine.player.statusTimers[0] -= val;
                        } else if (s == 5) {
                            this.engine.player.statusTimers[4] -= val;
                        } else {
                            // Field 4 feeds attributes[24] and adds five times its value to attributes[6].
                            // Paint caps attributes[4] at attributes[6].
                            this.engine.player.attributes[24] -= val;
                            this.engine.player.attributes[6] -= val * 5;
                        }
                    }
                }
            }
            // The new value is stored first and then read back to look up the gem's fields. For
            // example, a first field of 2 raises attributes[7] by 2, which paint's attack line
            // doubles to +4.
            this.engine.player.itemGrid[this.selected][5 + this.slotCursor] = (short) itemId;
            for (int s = 0; s < 6; ++s) {
                final short val = (short) GameCanvas.readPackedValue(this.engine.canvas.consumableData, this.engine.player.itemGrid[this.selected][5 + this.slotCursor] + this.engine.player.gemBase - 1, s + 3, 0, null, false);
                if (val != 0) {
                    // attributes[7] to attributes[9] feed the attack and defence sums in paint.
                    // attributes[8] also adds to dodge and crit through its /28 term.
                    if (s < 3) {
                        this.engine.player.attributes[s + 7] += val;
                        if (s == 2) {
                            this.engine.player.hitPoints[1] += val * 5;
                        }
                    } else if (s == 3) {
                        // The fourth field goes to statusTimers[0], a crit term in paint, and the
                        // sixth to statusTimers[4], the resistance line.
                        this.engine.player.statusTimers[0] += val;
                    } else if (s == 5) {
                        this.engine.player.statusTimers[4] += val;
                    } else {
                        this.engine.player.attributes[24] += val;
                        this.engine.player.attributes[6] += val * 5;
                    }
                }
            }
        } else if (tab == 1) {
            // Same double write as setAuxItem: the displayed row and the stored list entry both
            // take the gem in socket 5 + slotCursor.
            this.rows[index][5 + this.slotCursor] = (short) itemId;
            for (int i = 0; i < this.engine.player.items.size(); ++i) {
                if (this.rowRefs[index] == i) {
                    ((short[]) this.engine.player.items.elementAt(i))[5 + this.slotCursor] = (short) itemId;
                }
            }
        }
        // Removes one gem using the items index saved in gemChoices. This must stay before
        // loadRows for the same reason as in refineItem.
        this.changeItem(this.items[this.gemChoices[this.subCursor][2]][0], this.items[this.gemChoices[this.subCursor][2]][3], -1, this.items[this.gemChoices[this.subCursor][2]][1], 0, 0, 0, 0, 0, 0);
        this.loadRows(2, this.selected);
    }

    /**
     * Applies one refine attempt to the selected equipped piece (tab 0) or the inventory row at
     * index (tab 1), then consumes one of the chosen stones. A stoneKind of 2 skips the roll and
     * always succeeds. Any other value rolls against refineChance at the item's current level. On
     * failure the level stays the same; the stone is still consumed.
     */
    private void refineItem(final int index, final int stoneKind) {
        int isSuccess;
        if (stoneKind == 2) {
            isSuccess = 1;
        } else {
            // The roll is compared with refineChance[level]. For example, at level 3 the chance is
            // 5000, so rolls below 5000 succeed. The level check in handleKey keeps level at 8 or
            // below.
            final int roll = this.engine.random(10000);
            short level;
            if (tab == 0) {
                level = this.engine.player.itemGrid[this.selected][8];
            } else {
                level = this.rows[index][8];
            }
            if (roll < this.refineChance[level]) {
                isSuccess = 1;
            } else {
                isSuccess = 0;
            }
        }
        if (tab == 0) {
            // isSuccess is 0 or 1, so the level rises by exactly one on success and does not
            // change on failure.
            this.engine.player.itemGrid[this.selected][8] += isSuccess;
            if (this.selected == 0 && isSuccess == 1) {
                // A successful weapon refine adds field 13 * 3 * the new level to attributes[23],
                // the base of the attack line. For example, field 13 = 5 going from level 2 to 3
                // adds 45.
                this.engine.player.attributes[23] += GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.itemGrid[this.selected][0] - 1, 13, 0, null, false) * 3 * this.engine.player.itemGrid[this.selected][8];
                // itemGrid stores equipment id + 1, so grid id 14 and row id 13 below name the
                // same record; reaching level 9 on it triggers achievement 30.
                if (this.engine.player.itemGrid[this.selected][0] == 14 && this.engine.player.itemGrid[this.selected][8] == 9) {
                    this.engine.checkAchievement(30, true);
                }
            } else if (isSuccess == 1) {
                // Non-weapon pieces add their tier value once per successful level to attributes[12],
                // which the defence line in paint sums.
                this.engine.player.attributes[12] += GameCanvas.readPackedValue(this.renderer.equipData, this.engine.player.itemGrid[this.selected][0] - 1, 13, 0, null, false);
            }
        } else if (tab == 1) {
            // In tab 1 only the level changes; no stat is applied to an unworn item.
            this.rows[index][8] += isSuccess;
            // rows is a display copy; rowRefs maps each row to its position in player.items.
            // Writing both keeps the list on screen and the stored item in step. Skipping the
            // second write would lose the refine once the list is reloaded.
            for (int i = 0; i < this.engine.player.items.size(); ++i) {
                if (this.rowRefs[index] == i) {
                    ((short[]) this.engine.player.items.elementAt(i))[8] += isSuccess;
                }
            }
            // Rows hold the raw id, so 13 here matches the grid check for 14 above.
            if (this.rows[index][0] == 13 && this.rows[index][8] == 9) {
                this.engine.checkAchievement(30, true);
            }
        }
        if (isSuccess == 0) {
            // Failure still falls through to the stone consumption below, so each attempt uses one
            // stone.
            Dialog.of(this.engine).show("Tinh luyện thất bại", null, 2);
        } else {
            Dialog.of(this.engine).show("Tinh luyện thành công ", null, 2);
        }
        // subCursor picks the stone entry, and its third field is that stone's index in items. The
        // -1 removes one unit of that stack. This must run before loadRows rebuilds items,
        // because the stored index refers to the old array.
        this.changeItem(this.items[this.stoneChoices[this.subCursor][2]][0], this.items[this.stoneChoices[this.subCursor][2]][3], -1, this.items[this.stoneChoices[this.subCursor][2]][1], 0, 0, 0, 0, 0, 0);
        this.loadRows(2, this.selected);
    }
}

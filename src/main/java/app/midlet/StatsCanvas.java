/*
 * Draws the stats screen from the player and companion data held by engine, and turns key presses
 * into attribute allocation, navigation and a paid reset. Each section asks renderer.getRegion for
 * a numbered region of the current screenIndex, centred on the screen middle, and draws an icon
 * and a value at the returned x and y. BaseScreen.subMode decides the mode: 0 is browsing and 1 is
 * attribute selection. In mode 1, statIndex picks one of four attributes, and that attribute's
 * description from texts[17] scrolls when it wraps past two lines. Each point spent is counted in
 * statPointsSpent, and the reset subtracts those counts in full.
 */
package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stats screen: shows the player's attributes, lets free points be
 * assigned to four attributes and resets all assigned points for 10000 gold.
 */
public final class StatsCanvas extends BaseScreen {

    /**
     * Holds one description per attribute, split from texts[17] at newlines. It is indexed by
     * statIndex, so it needs at least four entries.
     */
    private String[] splitDesc;
    /**
     * Holds the wrapped lines of the current description and is rebuilt on every paint in subMode
     * 1. It starts as one empty line so that its length can be read before then.
     */
    private String[] descLines;
    /**
     * Selected attribute, from 0 to 3. handleKey maps it to attributes 7, 8, 9 and 24, and paint
     * places the cursor on region statIndex + 15.
     */
    private byte statIndex;
	/**
	 * Number of pixels the description has scrolled up; it is subtracted from the y of each drawn
	 * line.
	 */
	private short scrollStartY = 0;
	/**
	 * Frame counter for one scroll cycle: the text holds still for lineHeight frames, then scrolls
	 * one pixel per frame for lineHeight frames.
	 */
	private short scrollMoveY = 0;

    /**
     * renderer is assigned before texts[17] is split, because the split reads renderer.
     */
    public StatsCanvas(GameHost context) {
        super(context);
        descLines = new String[]{""};
        this.renderer = context.canvas;
        this.splitDesc = GameCanvas.splitString(this.renderer.texts[17], '\n');
    }

    /**
     * Recomputes every value from live engine state on each call. Most blocks draw an icon at the
     * region's x (x + 5 in the first column) and the value text 25 or 37 pixels to its right.
     * Besides drawing, paint also writes back clamped values to the player.
     */
    final void paint(Graphics graphics) {
        this.drawFrame(graphics, BaseScreen.screenIndex, 0);
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 3);
        short[] region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 4);
        // Only the y of region 4 is kept; the header sprite is centred on screenW / 2.
        short headerY = region[1];
        this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
        this.renderer.drawSprite(graphics, this.renderer.sheet, GameCanvas.screenW / 2, headerY, 17, -1, null);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 6);
        short x = region[0];
        short y = region[1];
        // Saved so that the allocation icons drawn later on the points row line up with this first
        // column.
        short firstColumnX = x;
        this.renderer.drawSprite(graphics, this.renderer.icons, x + 5, y, 16, 0, null);
        this.drawValue(graphics, x + 37, y + 2, (new StringBuffer()).append(engine.player.attributes[25]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 9);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x + 5, y, 16, 1, null);
        // Integer percent of experience toward the next level; experience[1] of zero would throw
        // ArithmeticException.
        this.drawValue(graphics, x + 37, y + 2, (new StringBuffer()).append(100 * engine.player.experience[0] / engine.player.experience[1]).append("%").toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 7);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x + 5, y, 16, 2, null);
        // Bar is 35 pixels at full HP, e.g. 40/80 HP gives 17 pixels; HP above the maximum, clamped
        // only below, draws a full bar.
        int barWidth = 35 * Math.min(engine.player.hitPoints[0], engine.player.hitPoints[1]) / engine.player.hitPoints[1];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(16711680);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        // The stored HP is clamped to its maximum only after the bar is drawn, so paint changes
        // player state. The text below then shows the clamped number.
        if (engine.player.hitPoints[0] > engine.player.hitPoints[1]) {
            engine.player.hitPoints[0] = engine.player.hitPoints[1];
        }

        this.drawValue(graphics, x + 55, y + 2, (new StringBuffer()).append(engine.player.hitPoints[0]).append("/").append(engine.player.hitPoints[1]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 8);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x + 5, y, 16, 3, null);
        // Same 35-pixel bar for attributes[4] against its maximum attributes[6], which also must be nonzero.
        barWidth = 35 * Math.min(engine.player.attributes[4], engine.player.attributes[6]) / engine.player.attributes[6];
        graphics.setColor(0);
        graphics.drawRect(x + 17, y + 2, 36, 4);
        graphics.setColor(255);
        graphics.fillRect(x + 18, y + 3, barWidth, 3);
        // The same write-back clamp, applied to attributes[4] against attributes[6].
        if (engine.player.attributes[4] > engine.player.attributes[6]) {
            engine.player.attributes[4] = engine.player.attributes[6];
        }

        this.drawValue(graphics, x + 55, y + 2, (new StringBuffer()).append(engine.player.attributes[4]).append("/").append(engine.player.attributes[6]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 10);
        x = region[0];
        y = region[1];
        // From this block on, the column draws icons at x rather than x + 5 and values at x + 25.
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 4, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[7]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 11);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 5, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[8]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 12);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 6, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[9]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 13);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 7, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[24]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 19);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 8, null);
        // attributes[23] plus twice attributes[7]; when the companion bonus is active it adds the companion's share
        // scaled by skillTable[18][1] tenths, e.g. a level of 5 adds half.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[23] + (engine.player.attributes[7] << 1) + (engine.player.skillFourActive ? (engine.companion.attributes[10] + (engine.companion.attributes[7] << 1)) * engine.player.skillTable[18][1] / 10 : 0)).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 20);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 9, null);
        // Sum of three attributes raised 15 percent by the buff, then the companion share in
        // skillTable[18][1] tenths; integer division truncates each step.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append((engine.player.attributes[12] + engine.player.attributes[8] + engine.player.attributes[9]) * (100 + (engine.player.skillOneActive ? 15 : 0)) / 100 + (engine.player.skillFourActive ? (engine.companion.attributes[12] + engine.companion.attributes[8] + engine.companion.attributes[9]) * engine.player.skillTable[18][1] / 10 : 0)).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 21);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 2, null);
        // Regions 21 and 22 show the maxima, hitPoints[1] and attributes[6], as plain numbers.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.hitPoints[1]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 22);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 3, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.attributes[6]).toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 23);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 10, null);
        // A single variable is reused for each item field below and set back to 0 before each
        // lookup.
        int bonus = 0;
        // Item bonuses are read from the packed item table at field 6 for the item in
        // itemGrid[0][4], offset by enchantBase; zero means no item and negative values are ignored.
        if (engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 6, 0, null, false) > 0) {
            bonus = GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 6, 0, null, false);
        }

        // Crit percent adds one point per 28 of attributes[8] and one per 14 of attributes[24], e.g. 56 and
        // 28 give 2 plus 2.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer(String.valueOf(engine.player.baseCrit + engine.player.attributes[8] / 28 + engine.player.attributes[24] / 14 + engine.player.statusTimers[0] + bonus + (engine.player.skillFourActive ? (engine.companion.baseCrit + engine.companion.attributes[8] / 28 + engine.companion.attributes[24] / 14 + engine.companion.statusTimers[0]) * engine.player.skillTable[18][1] / 10 : 0) + engine.player.skillTable[12][1]))).append("%").toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 24);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 16, null);
        // Starts at 85 percent, adds 2 per level of skillTable[14] and 15 with the buff.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(85 + (engine.player.skillTable[14][1] << 1) + (engine.player.skillOneActive ? 15 : 0)).append("%").toString(), 14);
        // Reset here so that a missing item, or a field that is not positive, gives 0 instead of
        // the previous field's bonus.
        bonus = 0;
        if (engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 9, 0, null, false) > 0) {
            bonus = GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 9, 0, null, false);
        }

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 25);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 11, null);
        // attributes[8] / 28 is added here as well; for example, 84 adds 3.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statusTimers[1] + bonus + engine.player.attributes[8] / 28).append("%").toString(), 14);
        bonus = 0;
        if (engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 8, 0, null, false) > 0) {
            bonus = GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 8, 0, null, false);
        }

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 26);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 24, null);
        // Adds the bonus read from field 8 of the item table to statusTimers[5].
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statusTimers[5] + bonus).append("%").toString(), 14);
        bonus = 0;
        if (engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 7, 0, null, false) > 0) {
            bonus = GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 7, 0, null, false);
        }

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 27);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 15, null);
        // Adds the bonus read from field 7 of the item table to statusTimers[4].
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statusTimers[4] + bonus).append("%").toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 28);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 17, null);
        // No item field is read for this value; the level in skillTable[13][1] is added directly.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statusTimers[2] + engine.player.skillTable[13][1]).append("%").toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 29);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 18, null);
        bonus = 0;
        if (engine.player.itemGrid[0][4] > 0 && GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 5, 0, null, false) > 0) {
            bonus = GameCanvas.readPackedValue(engine.canvas.consumableData, engine.player.itemGrid[0][4] + engine.player.enchantBase - 1, 5, 0, null, false);
        }

        // Combines statusTimers[3], the level in skillTable[15][1] and the bonus from field 5 of
        // the item table.
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statusTimers[3] + engine.player.skillTable[15][1] + bonus).append("%").toString(), 14);
        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 14);
        x = region[0];
        y = region[1];
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 19, null);
        this.renderer.drawSprite(graphics, this.renderer.icons, x, y, 16, 20, null);
        this.drawValue(graphics, x + 25, y + 2, (new StringBuffer()).append(engine.player.statPoints).toString(), 14);
        // Drawn at firstColumnX + 5 on the points row, on the same y as the free-points total.
        this.renderer.drawSprite(graphics, this.renderer.icons, firstColumnX + 5, y, 16, 22, null);
        this.renderer.drawSprite(graphics, this.renderer.icons, firstColumnX + 5, y, 16, 23, null);

        // Regions 15 to 18 are the four allocation slots. Each shows sprite 13 while any free
        // points remain and sprite 14 when none are left.
        for(int i = 0; i < 4; ++i) {
            short[] slot = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, i + 15);
            if (engine.player.statPoints > 0) {
                this.renderer.drawSprite(graphics, this.renderer.icons, slot[0], slot[1], 16, 13, null);
            } else {
                this.renderer.drawSprite(graphics, this.renderer.icons, slot[0], slot[1], 16, 14, null);
            }
        }

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, this.statIndex + 15);
        short cursorX = region[0];
        short cursorY = region[1];
        // A -1 coordinate skips the cursor, and the cursor is only drawn in subMode 1.
        if (cursorX != -1 && cursorY != -1 && BaseScreen.subMode == 1) {
            // The offset cycles 1, 2, 3, changing every two ticks. For example, ticks 0–1 give 1,
            // ticks 2–3 give 2, ticks 4–5 give 3, and tick 6 gives 1 again.
            int offset = engine.ticks[0] / 2 % 3 + 1;
            this.renderer.drawSprite(graphics, this.renderer.icons, cursorX + offset, cursorY + offset, 5, 2, null);
        }

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 31);
        x = region[0];
        y = region[1];
        short[] descEnd = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 32);
        this.renderer.drawSprite(graphics, this.renderer.sheet, GameCanvas.screenW / 2, y, 17, -1, null);
        // Clips drawing to the description box, inset by 2 pixels, so lines scrolled above or
        // below it are cut off.
        graphics.setClip(x + 2, y + 2, descEnd[0] - x - 4, descEnd[1] - y - 2);
        if (BaseScreen.subMode == 1) {
            // Wraps to the box width minus 10 pixels on every paint, so a change of statIndex
            // shows on the next frame.
            this.descLines = this.renderer.wrapText(this.splitDesc[this.statIndex], descEnd[0] - x - 10, false, 0, true);
            int maxLines = descEnd[1] - y;
            // Starts the text so that two lines sit centred in the box. For example, a 40-pixel
            // box with lineHeight 12 gives (40 - 24) / 2 + 2 = 10.
            int lineY = (descEnd[1] - y - (this.renderer.lineHeight << 1)) / 2 + 2;

            for(int i = 0; i < maxLines && i < this.descLines.length; ++i) {
                // x centres the box width on screenW / 2 and adds 6, and y moves up by
                // scrollStartY.
                GameCanvas.drawTwoToneText(this.descLines[i], GameCanvas.screenW / 2 - (descEnd[0] - x) / 2 + 5 + 1, y + lineY-scrollStartY, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                lineY += this.renderer.lineHeight;
            }
            
		//处理滑动提示
			if (descLines.length > 2 && mode == 0) {
				// With lineHeight 12, frames 1–12 hold still, frames 13–24 scroll one pixel each,
				// and frame 25 sets scrollMoveY back to 0. Each cycle therefore moves the text up
				// one full line.
				scrollMoveY++;
				if (scrollMoveY > renderer.lineHeight) {
					if (scrollMoveY <= renderer.lineHeight * 2) {
						scrollStartY++;
					} else {
						scrollMoveY = 0;
					}
				}
				// Once the text has scrolled past its last two lines, both counters reset and it
				// returns to the top. For example, 5 lines with lineHeight 12 reset after 36
				// pixels.
				if (scrollStartY > (descLines.length - 2) * renderer.lineHeight) {
					scrollMoveY = 0;
					scrollStartY = 0;
				}
			}
		}

        region = this.renderer.getRegion(null, this.renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 1);
        // The x of region 1 is measured from the right edge of the screen.
        this.drawMenuKey(graphics, GameCanvas.screenW - region[0], region[1], 3);
        // Cleared after a full paint; handleKey sets bit 0 to request the next one.
        engine.dirty = 0;
    }

    /**
     * Handles both negative device key codes and number keys. Wherever the mode or the selection
     * changes, the scroll counters are zeroed so the new description starts at the top.
     */
    final void handleKey(int key) {
        switch(key) {
            // In subMode 0 this key closes the menu and leaves the screen. In subMode 1 it returns
            // to subMode 0 with the first attribute selected.
            case -7:
                if (BaseScreen.subMode != 1) {
                	scrollStartY = 0;
            		scrollMoveY = 0;
                    engine.menuOpen = false;
                    // Returns early, so the screenIndex reset and the dirty flag at the end of the
                    // method are skipped.
                    this.goBack();
                    return;
                }

                scrollStartY = 0;
        		scrollMoveY = 0;
                BaseScreen.subMode = 0;
                this.statIndex = 0;
                this.renderer.resetInput();
                break;
            // In subMode 0 these keys enter subMode 1. In subMode 1 they spend one free point on
            // the selected attribute, but only if any points are left.
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (BaseScreen.subMode == 0) {
                	scrollStartY = 0;
            		scrollMoveY = 0;
                    BaseScreen.subMode = 1;
                } else if (engine.player.statPoints > 0) {
                    // Each case raises one attribute, counts it in statPointsSpent and takes away
                    // one free point. Cases 2 and 3 also raise a maximum by 5 per point; for
                    // example, three points in case 2 add 15 to hitPoints[1].
                    switch(this.statIndex) {
                        case 0:
                            engine.player.attributes[7]++;
                            engine.player.statPointsSpent[0]++;
                            --engine.player.statPoints;
                            break;
                        case 1:
                            engine.player.attributes[8]++;
                            engine.player.statPointsSpent[1]++;
                            --engine.player.statPoints;
                            break;
                        case 2:
                            engine.player.attributes[9]++;
                            engine.player.statPointsSpent[2]++;
                            --engine.player.statPoints;
                            engine.player.hitPoints[1] += 5;
                            break;
                        case 3:
                            engine.player.attributes[24]++;
                            engine.player.statPointsSpent[3]++;
                            --engine.player.statPoints;
                            engine.player.attributes[6] += 5;
                    }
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
                // In subMode 0, keys paired with 4 and 6 switch to a neighbouring screen, keys
                // paired with 8 enter subMode 1, and keys paired with 2 do nothing. In subMode 1,
                // all these keys move the selection.
                if (BaseScreen.subMode == 0) {
                    if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        this.switchScreen(key, BaseScreen.screenIndex);
                    }

                    if (key == -2 || key == Canvas.KEY_NUM8) {
                    	scrollStartY = 0;
                		scrollMoveY = 0;
                        BaseScreen.subMode = 1;
                    }
                } else {
                	scrollStartY = 0;
            		scrollMoveY = 0;
                    // The selection is moved among the 4 attributes and cast back to byte.
                    this.statIndex = (byte)GameCanvas.moveSelection(this.statIndex, 4, key, 2);
                }

                this.renderer.resetInput();
                break;
            case Canvas.KEY_NUM0:
                // Only runs in subMode 1 and after the player confirms. Gold is checked after the
                // dialog, so a player without enough gold still sees the prompt first.
                if (BaseScreen.subMode != 0 && Dialog.of(this.engine).confirm((new StringBuffer("Xác nhận tốn 10000 vàng để tẩy điểm ? ")).toString(), 0)) {
                    if (engine.player.gold >= 10000) {
                        engine.player.gold -= 10000;
                        int refunded = 0;

                        // Reverses exactly what allocation added, including the 5-per-point
                        // maximum changes, so statPointsSpent must match every point spent.
                        for(int i = 0; i < engine.player.statPointsSpent.length; ++i) {
                            switch(i) {
                                case 0:
                                    engine.player.attributes[7] -= engine.player.statPointsSpent[i];
                                    break;
                                case 1:
                                    engine.player.attributes[8] -= engine.player.statPointsSpent[i];
                                    break;
                                case 2:
                                    engine.player.attributes[9] -= engine.player.statPointsSpent[i];
                                    engine.player.hitPoints[1] -= 5 * engine.player.statPointsSpent[i];
                                    break;
                                case 3:
                                    engine.player.attributes[24] -= engine.player.statPointsSpent[i];
                                    engine.player.attributes[6] -= 5 * engine.player.statPointsSpent[i];
                            }

                            refunded += engine.player.statPointsSpent[i];
                        }

                        // The refund returns every counted point; for example, spent counts {2, 0,
                        // 3, 1} give back 6.
                        engine.player.statPoints += refunded;

                        // The counters are zeroed only after the refund, so a second reset right
                        // after gives back nothing.
                        for(int i = 0; i < engine.player.statPointsSpent.length; ++i) {
                            engine.player.statPointsSpent[i] = 0;
                        }

                        Dialog.of(this.engine).show("Trả lại toàn bộ điểm thuộc tính, phân phối lại thuộc tính ", null, 2);
                    } else {
                        Dialog.of(this.engine).show("Gold chưa đủ", null, 2);
                    }
                }

                this.renderer.resetInput();
        }

        // Every key sets screenIndex to 0 and flags the screen for repaint.
        screenIndex = 0;
        engine.dirty |= 1;
    }

}

/*
 * Shows and edits a companion's stats and lets the player use items on it from a paged grid. Three
 * static BaseScreen values pick the view. subMode 0 is the plain stat screen. In subMode 1, tab 0
 * moves a cursor over the sync toggle and the four stat rows, and tab 1 moves a selection over the
 * item grid. The private state byte layers an action popup (1) or a scrolling description box (2)
 * over the view. handleKey changes these values, companion attributes and player point counters,
 * then sets a bit in engine.dirty. paint reads the same values, draws the whole frame from layout
 * regions and clears engine.dirty.
 */
package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Stat allocation screen: subMode 0 edits the four stat rows and the sync toggle, subMode 1 with tab
 * 1 browses an item grid, and state 0, 1 and 2 select the base view, the item action popup and the
 * detail text box.
 */
public final class StatAllocScreen extends BaseScreen {

    public StatAllocScreen(GameHost gameContext) {
        super(gameContext);
        // paint and handleKey draw and reset input through renderer, so the constructor points it
        // at the host's canvas before any frame is drawn.
        super.renderer = gameContext.canvas;
        // gridParams holds columns, visible rows and cell spacing in pixels; with 10 columns and
        // 2 rows one page shows 20 cells, which is the itemCount used before any items load.
        super.gridParams[2] = 15;
        super.gridParams[1] = 2;
        super.gridParams[0] = 10;
        super.itemCount = (short) (super.gridParams[0] * super.gridParams[1]);
    }

    /**
     * Pixel offset that the grid-view description is drawn upward by while it auto-scrolls; it is
     * zeroed whenever the selection or view changes.
     */
    private short scrollY = 0;
    /**
     * Counts paint calls for the description auto-scroll cycle; it is compared against
     * renderer.lineHeight.
     */
    private short scrollTimer = 0;
    /**
     * Index of the first wrapped line shown in the state 2 description box; the direction keys
     * move it and the detail action zeroes it.
     */
    private int detailScroll;
    /**
     * Starts as a single empty line so the length checks in paint and handleKey work before any
     * text has been wrapped.
     */
    private String[] descLines = {""};
    // popup: 0 none, 1 item actions, 2 description
    private byte state;
    /**
     * In tab 0 this is the row from 0 (sync toggle) to 4 (last stat row); in state 1 it indexes
     * optionIds instead.
     */
    private short cursorRow;
    private short topRow;
    /**
     * Passed to every loadRows call as the second argument alongside 4.
     */
    private byte panelType;

    /**
     * Draws the whole screen every call, in this order: frame, portraits, stat values, toggle and
     * stat slots, point total, the stat cursor, the item grid and its cursor, the scrollbar, the
     * selected item's text, then any popup. Popups come last so they cover the base view.
     */
    final void paint(Graphics graphics) {
        drawFrame(graphics, BaseScreen.screenIndex, 0);
        renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
        renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 3);
        // Only the y of this region is used, to place the centered title icon.
        short[] titleBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 4);
        short titleY = titleBox[1];

        renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
        renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2, titleY, 17, -1, null);

        short[] portraitLeftBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 10);
        short portraitLeftX = portraitLeftBox[0];

        short[] portraitRightBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 11);
        // Places the companion sprite halfway between the two boxes, plus 4: with the right box
        // at x 100 and the left box at x 60 it lands at 100 - 20 + 4 = 84.
        renderer.drawTileFrames(graphics, engine.companion.frames[0], portraitRightBox[0] - (portraitRightBox[0] - portraitLeftX) / 2 + 4, portraitRightBox[1] + 10, engine.ticks[0] / 2, -1, engine.clipBounds);

        short[] levelBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 12);
        renderer.drawSprite(graphics, renderer.sheet, levelBox[0], levelBox[1], 16, 0, null);
        // Unlike the values below, this number comes from the player's attributes, index 25.
        drawValue(graphics, levelBox[0] + 37, levelBox[1] + 2, engine.player.attributes[25] + "", 14);

        short[] attackBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 13);
        renderer.drawSprite(graphics, renderer.sheet, attackBox[0], attackBox[1], 16, 8, null);
        // Attack is attribute 10 plus twice attribute 7; with 12 and 5 it shows 12 + 10 = 22.
        drawValue(graphics, attackBox[0] + 30, attackBox[1] + 2, engine.companion.attributes[10] + (engine.companion.attributes[7] << 1) + "", 14);

        short[] defenceBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 14);
        renderer.drawSprite(graphics, renderer.sheet, defenceBox[0], defenceBox[1], 16, 9, null);
        // Defence sums attributes 12, 8 and 9, so points in rows 2 and 3 raise it directly.
        drawValue(graphics, defenceBox[0] + 30, defenceBox[1] + 2, engine.companion.attributes[12] + engine.companion.attributes[8] + engine.companion.attributes[9] + "", 14);

        short[] critBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 15);
        renderer.drawSprite(graphics, renderer.sheet, critBox[0], critBox[1], 16, 10, null);
        // Crit uses integer division, so agility 55 adds 55 / 28 = 1 and spirit 30 adds 30 / 14 =
        // 2. With baseCrit 5 and statusTimers[0] 0 it shows 8%.
        drawValue(graphics, critBox[0] + 30, critBox[1] + 2, engine.companion.baseCrit + (engine.companion.attributes[8] / 28) + (engine.companion.attributes[24] / 14) + engine.companion.statusTimers[0] + "%", 14);

        short[] evasionBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 16);
        renderer.drawSprite(graphics, renderer.sheet, evasionBox[0], evasionBox[1], 16, 11, null);
        // Evasion reuses the agility term of crit, added to statusTimers[1].
        drawValue(graphics, evasionBox[0] + 30, evasionBox[1] + 2, engine.companion.statusTimers[1] + (engine.companion.attributes[8] / 28) + "%", 14);

        short[] maxHpBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 17);
        renderer.drawSprite(graphics, renderer.sheet, maxHpBox[0], maxHpBox[1], 16, 2, null);
        // hitPoints[1] is the value that stat row 3 and item bonuses raise by 5 per vitality
        // point.
        drawValue(graphics, maxHpBox[0] + 20, maxHpBox[1] + 2, engine.companion.hitPoints[1] + "", 14);

        // The four rows show attributes 7, 8, 9 and 24. These are the same indices that cursor
        // rows 1 to 4 raise in handleKey and that the gold reset lowers.
        short[] strengthBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 18);
        renderer.drawSprite(graphics, renderer.sheet, strengthBox[0], strengthBox[1], 16, 4, null);
        drawValue(graphics, strengthBox[0] + 35, strengthBox[1] + 2, engine.companion.attributes[7] + "", 14);

        short[] agilityBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 19);
        renderer.drawSprite(graphics, renderer.sheet, agilityBox[0], agilityBox[1], 16, 5, null);
        drawValue(graphics, agilityBox[0] + 35, agilityBox[1] + 2, engine.companion.attributes[8] + "", 14);

        short[] vitalityBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 20);
        renderer.drawSprite(graphics, renderer.sheet, vitalityBox[0], vitalityBox[1], 16, 6, null);
        drawValue(graphics, vitalityBox[0] + 35, vitalityBox[1] + 2, engine.companion.attributes[9] + "", 14);

        short[] spiritBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 21);
        renderer.drawSprite(graphics, renderer.sheet, spiritBox[0], spiritBox[1], 16, 7, null);
        drawValue(graphics, spiritBox[0] + 35, spiritBox[1] + 2, engine.companion.attributes[24] + "", 14);

        short[] syncToggleBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 22);
        graphics.setColor(0);
        // The toggle frame follows companionVisible, which select flips on cursor row 0.
        if (!engine.player.companionVisible) {
            renderer.drawSprite(graphics, renderer.sheet, syncToggleBox[0] - 15, syncToggleBox[1], 16, 27, null);
        }
        else {
            renderer.drawSprite(graphics, renderer.sheet, syncToggleBox[0] - 15, syncToggleBox[1], 16, 28, null);
        }

        // The four stat slots show one frame while unspent points remain and another when
        // petStatPoints is 0 or less, matching when the stat rows accept points.
        for (int slot = 0; slot < 4; slot++) {
            short[] slotBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, slot + 23);
            if (engine.player.petStatPoints > 0) {
                renderer.drawSprite(graphics, renderer.sheet, slotBox[0], slotBox[1], 16, 13, null);
            }
            else {
                renderer.drawSprite(graphics, renderer.sheet, slotBox[0], slotBox[1], 16, 14, null);
            }
        }

        short[] box17 = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 27);
        renderer.drawSprite(graphics, renderer.sheet, box17[0], box17[1], 16, 22, null);
        renderer.drawSprite(graphics, renderer.sheet, box17[0], box17[1], 16, 23, null);

        short[] pointsBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 28);
        renderer.drawSprite(graphics, renderer.sheet, pointsBox[0], pointsBox[1], 16, 19, null);
        renderer.drawSprite(graphics, renderer.sheet, pointsBox[0], pointsBox[1], 16, 20, null);

        // The unspent point count is drawn over the points box; it falls as rows are raised and
        // rises when the reset refunds points.
        drawValue(graphics, pointsBox[0] + 25, pointsBox[1] + 2, engine.player.petStatPoints + "", 14);

        // Region 22 + cursorRow maps row 0 to the toggle box and rows 1 to 4 to the stat slot
        // boxes 23 to 26 drawn above.
        short[] cursorBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, cursorRow + 22);
        int cursorX = cursorBox[0];
        int cursorY = cursorBox[1];
        // A region coordinate of -1 on either axis skips the cursor, and it is drawn only in the
        // stat-editing view.
        if (cursorX != -1 && cursorY != -1 && BaseScreen.subMode == 1 && BaseScreen.tab == 0) {
            // Gives an offset of 1, 2 or 3 that changes every two ticks; at tick 10 it is 5 % 3 +
            // 1 = 3.
            int frameOffset = engine.ticks[0] / 2 % 3 + 1;
            renderer.drawSprite(graphics, renderer.sheet, cursorX + frameOffset, cursorY + frameOffset, 5, 2, null);
        }

        short[] gridBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 6);
        short gridX = gridBox[0];
        short gridY = gridBox[1];

        short[] frameBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 7);
        byte spacing = gridParams[2];
        byte cols = gridParams[0];
        // Centers the grid inside the frame. With frame x 200, grid x 40, spacing 15 and 10
        // columns: (200 - 40 - 135 - 16) / 2 - 2 = 2.
        int offsetX = (frameBox[0] - gridX - spacing * (cols - 1) - 16) / 2 - 2;
        // Same centering vertically over the visible rows; frame y 80 and grid y 40 with 2 rows
        // give (80 - 40 - 15 - 16) / 2 = 4.
        int offsetY = (frameBox[1] - gridY - spacing * (gridParams[1] - 1) - 16) / 2;
        // Ceiling division: 23 items over 10 columns give 2 + (3 + 9) / 10 = 3 rows, and 20 items
        // give 2 + 9 / 10 = 2.
        int totalRows = itemCount / cols + (itemCount % cols + (cols - 1)) / cols;
        int visibleRows = totalRows;
        if (totalRows > gridParams[1]) {
            visibleRows = gridParams[1];
        }

        // Rounds the selection down to the first cell of its page; with 20 cells per page,
        // selected 23 gives pageOffset 20, so the grid shows cells 20 to 39.
        int pageOffset = selected / (visibleRows * cols) * (visibleRows * cols);
        int rowY = gridY + offsetY;
        int cellIndex = 0;

        for (int row = 0; row < visibleRows; row++) {
            for (int col = 0; col < cols; col++) {
                // Cell numbers are absolute item indices, so rows[cellIndex] and selected can be
                // compared with them directly.
                cellIndex = row * cols + col + pageOffset;
                int colX = gridX + col * spacing + offsetX;
                // Stops the row at the last item so a short final page leaves the remaining cells
                // empty.
                if (cellIndex >= itemCount) {
                    break;
                }

                renderer.drawSprite(graphics, renderer.icons, colX + 8, rowY + 8, 4, 4, null);
                // itemCount can exceed the loaded rows, so cells past rows.length draw only the
                // empty slot background.
                if (rows != null && cellIndex < rows.length) {
                    renderer.drawSprite(graphics, renderer.sheet, colX + 1, rowY + 1, 9, rows[cellIndex][10], null);
                    // Two-digit counts start 5 pixels further left than single digits, so the text
                    // sits roughly right-aligned in the cell.
                    if (rows[cellIndex][2] > 9) {
                        engine.canvas.drawFontString(graphics, colX + 6, rowY + 7, rows[cellIndex][2] + "", false, null, 6, 5);
                    }
                    else {
                        engine.canvas.drawFontString(graphics, colX + 11, rowY + 7, rows[cellIndex][2] + "", false, null, 6, 5);
                    }
                }

                // The grid reuses cursorX and cursorY to hold the selected cell's center for the
                // grid cursor drawn after the loop.
                if (cellIndex == selected) {
                    cursorX = colX + 8;
                    cursorY = rowY + 8;
                }
            }

            // Repeats the inner stop check so no further rows are drawn once the items run out.
            if (cellIndex >= itemCount) {
                break;
            }

            rowY += spacing;
        }

        if (cursorX != -1 && cursorY != -1 && BaseScreen.subMode == 1 && BaseScreen.tab == 1) {
            // Alternates between icon frames 11 and 12 every four ticks.
            int iconFrame = engine.ticks[0] / 4 % 2;
            renderer.drawSprite(graphics, renderer.icons, cursorX, cursorY, iconFrame + 11, -1, null);
        }

        // The scrollbar appears only when items overflow one page; countRows pads itemCount to
        // whole pages, so pageCount is exact.
        if (itemCount > gridParams[0] * gridParams[1]) {
            // pageCount counts the full pages in itemCount.
            int pageCount = itemCount / (gridParams[0] * gridParams[1]);
            int thumbOffset;
            // The first page pins the thumb to the top and the last page pins it to offset 11;
            // only middle pages are interpolated.
            if (pageOffset / (visibleRows * cols) == 0) {
                thumbOffset = 0;
            }
            else if (pageOffset / (visibleRows * cols) == pageCount - 1) {
                thumbOffset = 11;
            }
            else {
                // Integer step: with 3 pages, page 1 gets 11 / 2 * 1 = 5, and with 4 pages, page 2
                // gets 11 / 3 * 2 = 6.
                thumbOffset = 11 / (pageCount - 1) * (pageOffset / (visibleRows * cols));
            }

            renderer.drawSprite(graphics, renderer.icons, frameBox[0] - 6, frameBox[1] - 33, 4, 2, null);
            renderer.drawSprite(graphics, renderer.icons, frameBox[0] - 6, frameBox[1] - 4, 4, 3, null);
            renderer.drawSprite(graphics, renderer.layout, frameBox[0] - 5, frameBox[1] - 28, 11, 0, null);
            renderer.drawSprite(graphics, renderer.layout, frameBox[0] - 4, frameBox[1] - 28 + thumbOffset, 11, 1, null);
        }

        short[] detailBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 8);
        short detailStartX = detailBox[0];
        short detailStartY = detailBox[1];

        short[] detailTextBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 9);
        int quality = 0;
        // Value 4 of the selected item's packed record, looked up by its id in rows[selected][0],
        // sets the text color. With no valid selection it stays 0.
        if (rows != null && selected < rows.length) {
            quality = GameCanvas.readPackedValue(renderer.materialData, rows[selected][0], 4, 0, null, false);
        }

        // Qualities 0 and 1 use black and 2 to 6 each set their own color. Any other value falls
        // to default and keeps whatever color is already current.
        switch (quality) {
            case 0:
            case 1: {
                graphics.setColor(0);
                break;
            }
            case 2: {
                graphics.setColor(444697);
                break;
            }
            case 3: {
                graphics.setColor(5679871);
                break;
            }
            case 4: {
                graphics.setColor(12648664);
                break;
            }
            case 5: {
                graphics.setColor(16339479);
                break;
            }
            case 6: {
                graphics.setColor(16711680);
                break;
            }
            default: {
                break;
            }
        }

        // Name and description of the selected item appear only while browsing the grid.
        if (BaseScreen.subMode == 1 && BaseScreen.tab == 1) {
            graphics.drawString((getItemName(selected)), GameCanvas.screenW / 2, detailStartY + 2, Graphics.TOP | Graphics.HCENTER);
            // The text is rewrapped every frame at the detail box width, so descLines always
            // matches the current selection.
            descLines = renderer.wrapText((getItemDescription(selected)), detailTextBox[0] - detailStartX, false, 0, true);
            // The clip starts just below the name line, so lines that scrollY pushes upward
            // disappear under it instead of overwriting the title.
            graphics.setClip(GameCanvas.screenW / 2 - (detailTextBox[0] - detailStartX) / 2, detailStartY + renderer.lineHeight + 4, detailTextBox[0] - detailStartX, detailTextBox[1] - detailStartY - renderer.lineHeight - 4);
            int maxLines = detailTextBox[1] - detailStartY;
            int lineOffset = 0;

            int descDrawIndex;
            // maxLines is the box height in pixels, so in practice descLines.length ends the loop
            // and the clip hides any line below the box.
            for (descDrawIndex = 0; descDrawIndex < maxLines && descDrawIndex < descLines.length; descDrawIndex++) {
                GameCanvas.drawTwoToneText(descLines[descDrawIndex], GameCanvas.screenW / 2 - (detailTextBox[0] - detailStartX) / 2 + 1, detailStartY + renderer.lineHeight + 4 + lineOffset - scrollY, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                lineOffset += renderer.lineHeight;
            }

            // auto-scroll the description: wait one line height, then scroll for one line height
            if (descLines.length > 1 && state == 0) {
                ++scrollTimer;
                if (scrollTimer > renderer.lineHeight) {
                    if (scrollTimer <= renderer.lineHeight << 1) {
                        ++scrollY;
                    }
                    else {
                        scrollTimer = 0;
                    }
                }

                // The cycle restarts once the last line has scrolled past the top. With 3 lines
                // and lineHeight 12 this happens when scrollY reaches 25.
                if (scrollY > (descLines.length - 1) * renderer.lineHeight) {
                    scrollTimer = 0;
                    scrollY = 0;
                }
            }
        }

        // Restores the full-screen clip before popups, which may draw outside the detail box.
        graphics.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
        if (state == 1) {
            // One 24-pixel slot per option plus one spare; the two default options give 72 pixels.
            short popupHeight = (short) (24 * (optionIds.length + 1));

            renderer.drawBox(graphics, GameCanvas.screenW / 2 - 36 - 5, GameCanvas.screenH / 2 - popupHeight / 2, 82, popupHeight, 15196085, 16, 16, 1, 5, 3);
            drawMenuKey(graphics, GameCanvas.screenW / 2 - 36, GameCanvas.screenH / 2 + popupHeight / 2, 3);

            for (int entry = 0; entry < optionIds.length; entry++) {
                // Entries are stacked 24 pixels apart from the popup top plus 8, and
                // optionIds[entry] doubles as the sprite frame of the entry's label.
                renderer.drawSprite(graphics, renderer.sheet, GameCanvas.screenW / 2, GameCanvas.screenH / 2 - popupHeight / 2 + 5 + 3 + entry * 24, 22, optionIds[entry], null);
                // cursorRow marks the highlighted entry with the same pulsing marker as the stat
                // cursor.
                if (entry == cursorRow) {
                    int frameOffset = engine.ticks[0] / 2 % 3 + 1;
                    renderer.drawSprite(graphics, renderer.sheet, GameCanvas.screenW / 2 + 6 + frameOffset, GameCanvas.screenH / 2 - popupHeight / 2 + 5 + entry * 24 + frameOffset + 10, 5, 2, null);
                }
            }
        }

        if (state == 2) {
            renderer.drawBox(graphics, GameCanvas.screenW / 2 - 76 - 5, GameCanvas.screenH / 2 - 72, 162, 144, 15196085, 16, 16, 1, 5, 3);
            // Replaces descLines with the name, a colon and a line break, then the description,
            // wrapped at 142 pixels. handleKey uses this length to bound detailScroll.
            descLines = renderer.wrapText((getItemName(selected)) + ":\n" + (getItemDescription(selected)), 142, false, 0, true);
            Dialog.of(engine).drawText(graphics, GameCanvas.screenW / 2 - 76 + 5, GameCanvas.screenH / 2 - 72 + 5, 162, 139, descLines, detailScroll, null, 5912108, 13669736, false);
            // Lines that fit in the box: with lineHeight 12, 134 / 12 = 11.
            int pageLines = 134 / renderer.lineHeight;
            if (detailScroll > 0) {
                renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 15, 4, 2, null);
            }

            // The down arrow shows while lines remain below the page; 15 lines with 11 per page
            // show it until detailScroll reaches 4.
            if (detailScroll + pageLines < descLines.length) {
                renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2 + 2, GameCanvas.screenH / 2 + 72 - 15, 4, 3, null);
            }

            drawMenuKey(graphics, GameCanvas.screenW / 2 - 76, GameCanvas.screenH / 2 + 72, 2);
        }

        short[] closeBox = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 1);
        // The close key hint is mirrored from the right edge using the region's x.
        drawMenuKey(graphics, GameCanvas.screenW - closeBox[0], closeBox[1], 3);

        // Clears the repaint request that handleKey sets.
        engine.dirty = 0;
    }

    /**
     * Routes one key code by view. Back keys unwind one level. Select keys enter the grid, edit a
     * stat or run an action. Direction keys move the active cursor. 0 asks for the paid point
     * reset.
     */
    final void handleKey(int key) {
        switch (key) {
            case -7: {
                // From the grid view with no popup, back returns to subMode 0 and drops the loaded
                // rows.
                if (BaseScreen.subMode == 1 && state == 0) {
                    scrollY = 0;
                    scrollTimer = 0;
                    BaseScreen.subMode = 0;
                    topRow = 0;
                    cursorRow = 0;
                    selected = 0;
                    BaseScreen.tab = 0;
                    rows = null;
                    // itemCount goes back to the empty one-page default of 20 so the grid drawn
                    // under subMode 0 still shows a full page.
                    itemCount = (short) (gridParams[0] * gridParams[1]);
                }
                else {
                    switch (state) {
                        case 0: {
                            // Leaving the screen returns at once, skipping resetInput and the
                            // screenIndex and dirty updates at the end of this method.
                            engine.menuOpen = false;
                            selected = 0;
                            goBack();
                            return;
                        }
                        case 1: {
                            // Closing the action menu also clears the option flags so the next
                            // menu is built fresh.
                            cursorRow = 0;
                            resetActionFlags();
                            state = 0;
                            break;
                        }
                        case 2: {
                            // Closing the description returns to the base view and leaves
                            // cursorRow as the action case set it.
                            state = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                renderer.resetInput();
                break;
            }
            case -6:
            case -5:
            case Canvas.KEY_NUM5: {
                // The unlock check comes first, so none of the select actions work until
                // petUnlocked is set.
                if (!engine.player.petUnlocked) {
                    Dialog.of(engine).show("Chức năng chưa mở ra", null, 2);
                }
                else if (BaseScreen.subMode == 0) {
                    scrollY = 0;
                    scrollTimer = 0;
                    BaseScreen.subMode = 1;
                    selected = 0;
                    // Entering the grid loads the item rows and recounts itemCount; the selection
                    // and auto-scroll restart at zero.
                    loadRows(4, panelType);
                    itemCount = countRows(0);
                }
                else if (state == 0) {
                    if (BaseScreen.tab == 0) {
                        // Row 0 is the sync toggle; it works with or without unspent points.
                        if (cursorRow == 0) {
                            engine.player.companionVisible = !engine.player.companionVisible;
                            // Turning sync on copies the player's tile (state pair) to the companion and
                            // converts it into its pixel position; turning it off leaves the companion as is.
                            if (engine.player.companionVisible) {
                                engine.companion.state[0] = engine.player.state[0];
                                engine.companion.state[1] = engine.player.state[1];
                                engine.mapToScreen(engine.companion.state[0], engine.companion.state[1], engine.companion.attributes);
                            }
                        }
                        else if (engine.player.petStatPoints > 0) {
                            switch (cursorRow) {
                                case 1: {
                                    engine.companion.attributes[7]++;
                                    engine.player.petStatPointsSpent[0]++;
                                    engine.player.petStatPoints--;
                                    break;
                                }
                                case 2: {
                                    engine.companion.attributes[8]++;
                                    engine.player.petStatPointsSpent[1]++;
                                    engine.player.petStatPoints--;
                                    break;
                                }
                                case 3: {
                                    engine.companion.attributes[9]++;
                                    engine.player.petStatPointsSpent[2]++;
                                    engine.player.petStatPoints--;
                                    // A vitality point also adds 5 max hit points, and the reset
                                    // removes the same 5 per point.
                                    engine.companion.hitPoints[1] += 5;
                                    break;
                                }
                                case 4: {
                                    engine.companion.attributes[24]++;
                                    engine.player.petStatPointsSpent[3]++;
                                    engine.player.petStatPoints--;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                    }

                    // In tab 1 a valid selection opens the action popup; on tab 0 this block is
                    // skipped.
                    if (BaseScreen.tab == 1 && rows != null && selected < rows.length) {
                        // build the item action menu from the enabled entries
                        byte entryCount = 0;
                        if (BaseScreen.tab == 1 && rows != null && selected < rows.length) {
                            // Enables the use entry (2) and the detail entry (8); optionIds then
                            // lists enabled flag indices in ascending order.
                            optionFlags[2] = 1;
                            optionFlags[8] = 1;
                        }
                        // The first pass counts the enabled flags so optionIds gets exactly one
                        // slot per entry.
                        for (int flag = 0; flag < optionFlags.length; flag++) {
                            if (optionFlags[flag] == 1) {
                                entryCount++;
                            }
                        }
                        optionIds = new byte[entryCount];
                        byte entryPos = 0;
                        // The second pass fills optionIds in flag order; with only flags 2 and 8
                        // set it becomes {2, 8}.
                        for (int flag = 0; flag < optionFlags.length; flag++) {
                            if (optionFlags[flag] == 1) {
                                optionIds[entryPos] = (byte) flag;
                                entryPos++;
                            }
                        }
                        state = 1;  //Mục đã chọn->Menu dùng vật phẩm
                    }
                }
                else if (state == 1) {
                    // The cursor row indexes optionIds, so the action is the flag number, not
                    // the row.
                    switch (optionIds[cursorRow]) {
                        // Use action: it applies the item's stat bonuses, passes -1 with the
                        // item's fields to changeItem, then reloads the rows and closes the menu.
                        case 2: {
                            for (int i = 0; i < 5; i++) {
                                // Reads values 5 to 9 of the item record. The value at i = 0
                                // matches no case and is ignored, and values at i = 1 to 4 go to
                                // attributes 7, 8, 9 and 24.
                                int v = GameCanvas.readPackedValue(engine.canvas.materialData, rows[selected][0], i + 5, 0, null, false);
                                if (v > 0) {
                                    switch (i) {
                                        case 1: {
                                            engine.companion.attributes[7] += v;
                                            break;
                                        }
                                        case 2: {
                                            engine.companion.attributes[8] += v;
                                            break;
                                        }
                                        case 3: {
                                            engine.companion.attributes[9] += v;
                                            engine.companion.hitPoints[1] += v * 5;
                                            break;
                                        }
                                        case 4: {
                                            engine.companion.attributes[24] += v;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                            }

                            // Item bonuses go straight into attributes and not petStatPointsSpent, so the
                            // gold reset never refunds them.
                            changeItem(rows[selected][0], rows[selected][3], -1, rows[selected][1], 0, 0, 0, 0, 0, 0);
                            // Rows are reloaded after changeItem so the grid reflects the changed
                            // item list.
                            loadRows(4, panelType);
                            state = 0;
                            cursorRow = 0;
                            resetActionFlags();
                            break;
                        }
                        case 8: {
                            // Opening the description starts it at its first line.
                            detailScroll = 0;
                            state = 2;  //Mục đã chọn->Menu dùng vật phẩm->Nội dung giải thích của mục đã chọn
                            cursorRow = 0;
                            resetActionFlags();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                renderer.resetInput();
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
                if (BaseScreen.subMode == 0) {
                    // In subMode 0 the two lateral key pairs switch to another screen instead of
                    // moving a cursor.
                    if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                        switchScreen(key, BaseScreen.screenIndex);
                    }

                    // The -2 / 8 key pair enters the grid from subMode 0, with the same unlock
                    // check and setup as select.
                    if (key == -2 || key == Canvas.KEY_NUM8) {
                        if (!engine.player.petUnlocked) {
                            Dialog.of(engine).show("Chức năng chưa mở ra", null, 2);
                        }
                        else {
                            scrollY = 0;
                            scrollTimer = 0;
                            BaseScreen.subMode = 1;
                            selected = 0;
                            loadRows(4, panelType);
                            itemCount = countRows(0);
                        }
                    }
                }
                else if (state == 0) {
                    // Any move in the base view restarts the description auto-scroll, so a new
                    // selection starts at its first line.
                    scrollY = 0;
                    scrollTimer = 0;
                    switch (BaseScreen.tab) {
                        case 0: {
                            // On the last stat row, -2 or 8 crosses into the item grid instead of
                            // moving the cursor.
                            if (cursorRow == 4 && (key == -2 || key == Canvas.KEY_NUM8)) {
                                BaseScreen.tab = 1;  //Mục đã chọn
                                cursorRow = 0;
                            }
                            else {
                                // Moves the cursor among the toggle and the four stat rows (5
                                // positions).
                                cursorRow = (short) GameCanvas.moveSelection(cursorRow, 5, key, 2);
                            }
                            break;
                        }
                        case 1: {
                            // In the first grid row, -1 or 2 returns to the stat rows with the
                            // cursor on row 4, mirroring the crossing from row 4.
                            if (selected < gridParams[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                BaseScreen.tab = 0;
                                selected = 0;
                                cursorRow = 4;
                                break;
                            }
                            // Same ceiling row count as paint: 23 items over 10 columns give 3
                            // rows.
                            int rowCount = itemCount / gridParams[0] + (itemCount % gridParams[0] + (gridParams[0] - 1)) / gridParams[0];
                            // The last valid index passed is itemCount - 1, so for the 23-item
                            // example the selection is bounded at 22.
                            selected = (short) BaseScreen.moveSelection(selected, rowCount, gridParams[0], itemCount - 1, key);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                else if (state == 1) {
                    // Moves among the popup entries built in optionIds.
                    cursorRow = (byte) GameCanvas.moveSelection(cursorRow, optionIds.length, key, 2);
                }
                else if (state == 2) {
                    int pageLines = 134 / renderer.lineHeight;
                    // Text that fits on one page does not scroll. Longer text allows
                    // descLines.length - pageLines + 1 positions; 15 lines with 11 per page give 5
                    // (0 to 4).
                    if (descLines.length > pageLines) {
                        detailScroll = GameCanvas.moveSelection(detailScroll, descLines.length - pageLines + 1, key, 2);
                    }
                }
                renderer.resetInput();
                break;
            }
            case Canvas.KEY_NUM0: {
                // The confirmation dialog is shown only from the grid view with no popup, because
                // && skips it otherwise.
                if (BaseScreen.subMode != 0 && state == 0 && Dialog.of(engine).confirm("Xác nhận cần 10000 vàng để tẩy điểm ?", 0)) {
                    // Without 10000 gold nothing is changed and only a message is shown.
                    if (engine.player.gold >= 10000) {
                        engine.player.gold -= 10000;
                        int totalTemp = 0;

                        int i;
                        // Each petStatPointsSpent slot reverses its stat's gains, including 5 hit
                        // points per point in slot 2, and the total returns to petStatPoints before
                        // petStatPointsSpent is cleared.
                        for (i = 0; i < engine.player.petStatPointsSpent.length; i++) {
                            switch (i) {
                                case 0: {
                                    engine.companion.attributes[7] -= engine.player.petStatPointsSpent[i];
                                    break;
                                }
                                case 1: {
                                    engine.companion.attributes[8] -= engine.player.petStatPointsSpent[i];
                                    break;
                                }
                                case 2: {
                                    engine.companion.attributes[9] -= engine.player.petStatPointsSpent[i];
                                    engine.companion.hitPoints[1] -= 5 * engine.player.petStatPointsSpent[i];
                                    break;
                                }
                                case 3: {
                                    engine.companion.attributes[24] -= engine.player.petStatPointsSpent[i];
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }

                            // Each slot's count is added up for the refund whatever its index.
                            totalTemp += engine.player.petStatPointsSpent[i];
                        }

                        // The refund goes back to petStatPoints before the spent slots are
                        // cleared, so the total of spent and unspent points is unchanged.
                        engine.player.petStatPoints += totalTemp;

                        // Zeroing the slots makes a second reset refund nothing more.
                        for (i = 0; i < engine.player.petStatPointsSpent.length; i++) {
                            engine.player.petStatPointsSpent[i] = 0;
                        }

                        Dialog.of(engine).show("Trả lại toàn bộ điểm thuộc tính, phân phối lại thuộc tính", null, 2);
                    }
                    else {
                        Dialog.of(engine).show("Vàng chưa đủ", null, 2);
                    }
                }

                renderer.resetInput();
                break;
            }
            default: {
                break;
            }
        }

        // Every key leaves screenIndex at 6 and asks for a repaint, whatever branch ran.
        BaseScreen.screenIndex = 6;
        engine.dirty |= 1;
    }

    /**
     * Reads string value 0 of the item's packed record and returns the part before the first '/';
     * "Sword/Sharp" gives "Sword". An index outside the loaded rows gives "".
     */
    private String getItemName(int itemId) {
        String[] nameContainer = {""};
        if (rows != null && itemId < rows.length) {
            GameCanvas.readPackedValue(renderer.materialData, rows[itemId][0], 0, 0, nameContainer, false);
            nameContainer[0] = GameCanvas.splitString(nameContainer[0], '/')[0];
        }
        return nameContainer[0];
    }

    /**
     * Reads the same string as getItemName and returns the part after the first '/'. "Sword/Sharp"
     * gives "Sharp", and an index outside the loaded rows gives "".
     */
    private String getItemDescription(int itemId) {
        String[] descContainer = {""};
        if (rows != null && itemId < rows.length) {
            GameCanvas.readPackedValue(renderer.materialData, rows[itemId][0], 0, 0, descContainer, false);
            descContainer[0] = GameCanvas.splitString(descContainer[0], '/')[1];
        }
        return descContainer[0];
    }

}

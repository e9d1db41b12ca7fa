/*
 * Runs an equipment exchange screen. paint draws nine category slots, a panel of player stat
 * figures, a paged item grid and, for the selected grid item, its name with up to three
 * requirement lines showing held and needed counts; over these it draws either an action popup or
 * a scrollable description box. handleKey drives a state machine over subMode (0 where left and
 * right switch screens, 1 inside the screen), tab (0 category row, 1 grid) and menuState, and
 * reloads the grid rows through loadRows(3, category) and countRows(0) whenever the category
 * changes. Choosing the exchange action, or pressing key 0 on the grid, calls tryEnhance, which
 * checks every requirement, consumes them, equips or stores the new item and may roll a bonus.
 * paint clears engine.dirty and builds descLines; handleKey sets dirty again and uses descLines to
 * bound description scrolling.
 */
package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Equipment screen: browses the nine equipment categories and the item grid of
 * the selected category, shows the player's current stats and exchanges the
 * listed requirements for the selected item.
 *
 * <p>Tab 0 is the category row, tab 1 the item grid. Menu state 0 navigates,
 * 1 shows the action popup and 2 the scrollable description box.</p>
 */
public final class EnhanceScreen extends BaseScreen {

    /** Reset whenever the selection changes. */
    private short scrollTimer = 0;

    /** First visible line in the description box. */
    private int textScroll;

    /** Word-wrapped lines of the description box. */
    private String[] descLines = new String[] { "" };

    /** Category 0–8 of the category row. */
    private short category;

    /** Menu state: 0 navigation, 1 action popup, 2 description box. */
    private byte menuState;

    /** Cursor of the action popup. */
    private byte popupIdx;

    /**
     * Set back to 0 with the rest of the selection state when back returns from the grid to
     * subMode 0.
     */
    private byte itemOffset;

    /**
     * @param ctx shared game context providing all engine references.
     */
    public EnhanceScreen(GameHost ctx) {
        // The base constructor receives the shared context; renderer is then pointed at the
        // context's canvas, which supplies the layout regions, sprite sheets and most packed item
        // tables used in this class.
        super(ctx);
        renderer = ctx.canvas;
        // item grid: 15 px cells, 2 visible rows of 10 columns
        gridParams[2] = 15;
        gridParams[1] = 2;
        gridParams[0] = 10;
        // itemCount starts as one full page of 20 empty cells (10 columns × 2 rows). Back restores
        // this same value when it leaves the grid, and countRows(0) replaces it once a category's
        // rows are loaded.
        itemCount = (short) (gridParams[0] * gridParams[1]);
    }

    // ------------------------------------------------------------------
    // Rendering
    // ------------------------------------------------------------------

    /**
     * Draws the category slots, the stat list, the item grid, the name and
     * requirement box of the selection and, depending on the menu state, the
     * action popup or the description box.
     */
    final void paint(Graphics g) {
        // The frame for the current screenIndex is drawn first so that every later sprite and
        // string lands on top of it.
        drawFrame(g, BaseScreen.screenIndex, 0);
        int markX = -1;
        int markY = -1;

        short[] posHeader;
        // getRegion resolves a numbered block of the layout around the screen centre, and its
        // first two entries are used as x and y. Blocks 2, 3 and 5 are looked up here without
        // using the result; only the y of block 4 is kept, as the header line.
        renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 2);
        renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 3);
        posHeader = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 4);
        short headerY = posHeader[1];
        renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 5);
        // Sprite 17 is drawn centred on the header line; the same sprite is drawn again later on
        // the name line of block 16.
        renderer.drawSprite(g, renderer.sheet,
                GameCanvas.screenW / 2, headerY, 17, -1, null);

        // ---- preview of the selected equipment in the item grid ----
        if (BaseScreen.tab == 1 && rows != null && menuIndex < rows.length) {
            // previewStats is only called for a grid row whose category (index 3) is below 9, the
            // range the lookup helpers treat as equipment; consumable and stone rows are not
            // previewed.
            if (rows[menuIndex][3] < 9) {
                previewStats(rows[menuIndex]);
            }
        }

        // Each stat row: a pending change is drawn with style 17 (increase)
        // or 18 (decrease), otherwise the plain value with style 14.
        short[] posHpBar;
        // Block 22 holds the first stat row. Each row draws its icon from sheet 16 and its figure
        // 25 px to the right and 2 px lower than the block position.
        posHpBar = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 22);
        short hpX = posHpBar[0], hpY = posHpBar[1];
        renderer.drawSprite(g, renderer.icons, hpX, hpY, 16, 2, null);
        // clamp current HP to the maximum
        if (engine.player.hitPoints[0] > engine.player.hitPoints[1])
            engine.player.hitPoints[0] = engine.player.hitPoints[1];
        // With a pending delta the figure is the maximum plus the delta, followed by '@'. For
        // example hitPoints[1] 120 and deltaHp −15 draws "105@" in style 18. Without a delta only
        // the plain maximum is drawn.
        if (deltaHp > 0) {
            engine.canvas.drawFontString(g, hpX + 25, hpY + 2,
                    new StringBuffer().append(engine.player.hitPoints[1] + deltaHp).append("@").toString(),
                    false, null, 17, 5);
        } else if (deltaHp < 0) {
            engine.canvas.drawFontString(g, hpX + 25, hpY + 2,
                    new StringBuffer().append(engine.player.hitPoints[1] + deltaHp).append("@").toString(),
                    false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, hpX + 25, hpY + 2,
                    new StringBuffer().append(engine.player.hitPoints[1]).toString(),
                    false, null, 14, 5);
        }

        short[] posMpBar;
        posMpBar = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 23);
        short mpX = posMpBar[0], mpY = posMpBar[1];
        renderer.drawSprite(g, renderer.icons, mpX, mpY, 16, 3, null);
        // As with HP, paint itself writes player state here: attributes[4] is lowered to
        // attributes[6] when it is larger, and the shown figure is attributes[6] plus deltaMp.
        if (engine.player.attributes[4] > engine.player.attributes[6])
            engine.player.attributes[4] = engine.player.attributes[6];
        if (deltaMp > 0) {
            engine.canvas.drawFontString(g, mpX + 25, mpY + 2,
                    new StringBuffer().append(engine.player.attributes[6] + deltaMp).append("@").toString(),
                    false, null, 17, 5);
        } else if (deltaMp < 0) {
            engine.canvas.drawFontString(g, mpX + 25, mpY + 2,
                    new StringBuffer().append(engine.player.attributes[6] + deltaMp).append("@").toString(),
                    false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, mpX + 25, mpY + 2,
                    new StringBuffer().append(engine.player.attributes[6]).toString(),
                    false, null, 14, 5);
        }

        short[] posAtkBar;
        posAtkBar = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 20);
        short atkX = posAtkBar[0], atkY = posAtkBar[1];
        renderer.drawSprite(g, renderer.icons, atkX, atkY, 16, 8, null);
        // The attack figure is attributes[23] + 2 × attributes[7] + deltaAtk. When skillFourActive
        // is set, the companion's attributes[10] + 2 × attributes[7], scaled by skillTable[18][1]
        // / 10, is added. Example: 40 + 2×5 = 50, and the companion's 10 + 2×3 = 16 at skill level
        // 5 adds 16×5/10 = 8, so 58 is shown before any delta.
        if (deltaAtk > 0) {
            engine.canvas.drawFontString(g, atkX + 25, atkY + 2,
                    new StringBuffer().append(
                            engine.player.attributes[23] + (engine.player.attributes[7] << 1) + deltaAtk + (engine.player.skillFourActive
                                    ? (engine.companion.attributes[10] + (engine.companion.attributes[7] << 1)) * engine.player.skillTable[18][1] / 10
                                    : 0)).append("@").toString(),
                    false, null, 17, 5);
        } else if (deltaAtk < 0) {
            engine.canvas.drawFontString(g, atkX + 25, atkY + 2,
                    new StringBuffer().append(
                            engine.player.attributes[23] + (engine.player.attributes[7] << 1) + deltaAtk + (engine.player.skillFourActive
                                    ? (engine.companion.attributes[10] + (engine.companion.attributes[7] << 1)) * engine.player.skillTable[18][1] / 10
                                    : 0)).append("@").toString(),
                    false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, atkX + 25, atkY + 2,
                    new StringBuffer()
                            .append(engine.player.attributes[23] + (engine.player.attributes[7] << 1)
                                    + (engine.player.skillFourActive
                                            ? (engine.companion.attributes[10] + (engine.companion.attributes[7] << 1)) * engine.player.skillTable[18][1] / 10
                                            : 0))
                            .toString(),
                    false, null, 14, 5);
        }

        short[] posDefBar;
        posDefBar = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 21);
        short defX = posDefBar[0], defY = posDefBar[1];
        renderer.drawSprite(g, renderer.icons, defX, defY, 16, 9, null);
        // Defence sums attributes[12], [8] and [9] and adds deltaDef before scaling. It is
        // multiplied by 115/100 when skillOneActive is set, then the companion's same sum, scaled
        // by skillTable[18][1] / 10, is added. Example: 30+10+10 = 50 with the skill gives
        // 50×115/100 = 57, because integer division drops the half.
        if (deltaDef > 0) {
            engine.canvas.drawFontString(g, defX + 25, defY + 2,
                    new StringBuffer().append(
                            ((engine.player.attributes[12] + engine.player.attributes[8] + engine.player.attributes[9]) + deltaDef)
                                    * (100 + (engine.player.skillOneActive ? 15 : 0)) / 100
                                    + (engine.player.skillFourActive
                                            ? (engine.companion.attributes[12] + engine.companion.attributes[8] + engine.companion.attributes[9]) * engine.player.skillTable[18][1] / 10
                                            : 0)).append("@").toString(),
                    false, null, 17, 5);
        } else if (deltaDef < 0) {
            engine.canvas.drawFontString(g, defX + 25, defY + 2,
                    new StringBuffer().append(
                            ((engine.player.attributes[12] + engine.player.attributes[8] + engine.player.attributes[9]) + deltaDef)
                                    * (100 + (engine.player.skillOneActive ? 15 : 0)) / 100
                                    + (engine.player.skillFourActive
                                            ? (engine.companion.attributes[12] + engine.companion.attributes[8] + engine.companion.attributes[9]) * engine.player.skillTable[18][1] / 10
                                            : 0)).append("@").toString(),
                    false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, defX + 25, defY + 2,
                    new StringBuffer()
                            .append((engine.player.attributes[12] + engine.player.attributes[8] + engine.player.attributes[9])
                                    * (100 + (engine.player.skillOneActive ? 15 : 0)) / 100
                                    + (engine.player.skillFourActive
                                            ? (engine.companion.attributes[12] + engine.companion.attributes[8] + engine.companion.attributes[9]) * engine.player.skillTable[18][1] / 10
                                            : 0))
                            .toString(),
                    false, null, 14, 5);
        }

        short[] posStat;
        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 26);
        short statX = posStat[0], statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 11, null);
        // Every row with an equipment extra follows this pattern. It reads fields 9, 6, 7, 5 and 8
        // of the same consumableData row for blocks 26, 24, 28, 30 and 27, first to test that the
        // value is positive and then again to keep it. Without an entry in itemGrid[0][4] the
        // extra stays 0.
        int dodgeExtra = 0;
        if (engine.player.itemGrid[0][4] > 0) {

            // The weapon bonus is read only when slot 0 holds an entry. It is offset by enchantBase
            // - 1 into the mid table, and only positive values count.
            if (GameCanvas.readPackedValue(engine.canvas.consumableData,
                    engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                    9, 0, (String[]) null, false) > 0) {
                dodgeExtra = GameCanvas.readPackedValue(engine.canvas.consumableData,
                        engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                        9, 0, (String[]) null, false);
            }
        }
        // The changed figure is statusTimers[1] + attributes[8]/28 + deltaDodge + dodgeExtra,
        // narrowed to short. Example: 4 + 84/28 (=3) + 2 + 1 gives 10.
        if (deltaDodge > 0) {
            short dodgeVal = (short) (engine.player.statusTimers[1] + engine.player.attributes[8] / 28 + deltaDodge + dodgeExtra);
            // Before the coloured figure, a run of '$' ending in '%' is drawn in the plain style
            // at the same spot, with one '$' per digit. Values of 100 or more get three, 10–99 get
            // two, and anything else gets one, including zero and negative values, whose quotient
            // is not above 0. The figure then follows with "$@" in style 17 or 18.
            if (dodgeVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (dodgeVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(dodgeVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaDodge < 0) {
            short dodgeVal = (short) (engine.player.statusTimers[1] + engine.player.attributes[8] / 28 + deltaDodge + dodgeExtra);
            if (dodgeVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (dodgeVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(dodgeVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            // Without a delta the sum is drawn directly with '%' and no '$' underlay, the same for
            // every row below.
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer().append(engine.player.statusTimers[1] + dodgeExtra + engine.player.attributes[8] / 28).append("%").toString(),
                    false, null, 14, 5);
        }

        // posStat, statX and statY are reused for each remaining row. Block 25 has neither a delta
        // nor an equipment extra.
        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 25);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 16, null);
        // This figure is 85 + 2 × skillTable[14][1], plus 15 when skillOneActive is set. For
        // example, skill level 3 gives "91%", or "106%" with the skill active.
        engine.canvas.drawFontString(g, statX + 25, statY + 2,
                new StringBuffer()
                        .append(85 + (engine.player.skillTable[14][1] << 1) + (engine.player.skillOneActive ? 15 : 0))
                        .append("%").toString(),
                false, null, 14, 5);

        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 24);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 10, null);
        int critExtra = 0;
        if (engine.player.itemGrid[0][4] > 0) {

            if (GameCanvas.readPackedValue(engine.canvas.consumableData,
                    engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                    6, 0, (String[]) null, false) > 0) {
                critExtra = GameCanvas.readPackedValue(engine.canvas.consumableData,
                        engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                        6, 0, (String[]) null, false);
            }
        }
        // Here the sum is baseCrit + attributes[8]/28 + attributes[24]/14 + statusTimers[0] +
        // critExtra + deltaCrit + skillTable[12][1]. With skillFourActive, the companion's
        // baseCrit + attributes[8]/28 + attributes[24]/14 + statusTimers[0], scaled by
        // skillTable[18][1] / 10, is added. Example: 5 + 56/28 + 28/14 + 0 + 3 + 0 + 1 = 13
        // without the companion share.
        if (deltaCrit > 0) {
            short critVal = (short) (
                    engine.player.baseCrit + engine.player.attributes[8] / 28
                            + engine.player.attributes[24] / 14
                            + engine.player.statusTimers[0]
                            + critExtra + deltaCrit
                            + (engine.player.skillFourActive
                                    ? (engine.companion.baseCrit + engine.companion.attributes[8] / 28
                                            + engine.companion.attributes[24] / 14
                                            + engine.companion.statusTimers[0])
                                            * engine.player.skillTable[18][1] / 10
                                    : 0)
                            + engine.player.skillTable[12][1]);
            if (critVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (critVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(critVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaCrit < 0) {
            short critVal = (short) (
                    engine.player.baseCrit + engine.player.attributes[8] / 28
                            + engine.player.attributes[24] / 14
                            + engine.player.statusTimers[0]
                            + critExtra + deltaCrit
                            + (engine.player.skillFourActive
                                    ? (engine.companion.baseCrit + engine.companion.attributes[8] / 28
                                            + engine.companion.attributes[24] / 14
                                            + engine.companion.statusTimers[0])
                                            * engine.player.skillTable[18][1] / 10
                                    : 0)
                            + engine.player.skillTable[12][1]);
            if (critVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (critVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(critVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer().append(
                            engine.player.baseCrit + engine.player.attributes[8] / 28
                                    + engine.player.attributes[24] / 14
                                    + engine.player.statusTimers[0]
                                    + critExtra
                                    + (engine.player.skillFourActive
                                            ? (engine.companion.baseCrit + engine.companion.attributes[8] / 28
                                                    + engine.companion.attributes[24] / 14
                                                    + engine.companion.statusTimers[0])
                                                    * engine.player.skillTable[18][1] / 10
                                            : 0)
                                    + engine.player.skillTable[12][1])
                            .append("%").toString(),
                    false, null, 14, 5);
        }

        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 28);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 15, null);
        int resExtra = 0;
        if (engine.player.itemGrid[0][4] > 0) {

            if (GameCanvas.readPackedValue(engine.canvas.consumableData,
                    engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                    7, 0, (String[]) null, false) > 0) {
                resExtra = GameCanvas.readPackedValue(engine.canvas.consumableData,
                        engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                        7, 0, (String[]) null, false);
            }
        }
        // Block 28 combines only statusTimers[4], deltaRes and the field-7 extra; for example 10 +
        // 0 + 5 shows "15%".
        if (deltaRes > 0) {
            short resVal = (short) (engine.player.statusTimers[4] + deltaRes + resExtra);
            if (resVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (resVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(resVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaRes < 0) {
            short resVal = (short) (engine.player.statusTimers[4] + deltaRes + resExtra);
            if (resVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (resVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(resVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer().append(engine.player.statusTimers[4] + resExtra).append("%").toString(),
                    false, null, 14, 5);
        }

        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 29);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 17, null);
        // Block 29 has no equipment extra: its figure is statusTimers[2] + skillTable[13][1] +
        // deltaLuck.
        if (deltaLuck > 0) {
            short luckVal = (short) (engine.player.statusTimers[2] + engine.player.skillTable[13][1] + deltaLuck);
            if (luckVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (luckVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(luckVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaLuck < 0) {
            short luckVal = (short) (engine.player.statusTimers[2] + engine.player.skillTable[13][1] + deltaLuck);
            if (luckVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (luckVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(luckVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer()
                            .append(engine.player.statusTimers[2] + engine.player.skillTable[13][1])
                            .append("%").toString(),
                    false, null, 14, 5);
        }

        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 30);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 18, null);
        int evaExtra = 0;
        if (engine.player.itemGrid[0][4] > 0) {

            if (GameCanvas.readPackedValue(engine.canvas.consumableData,
                    engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                    5, 0, (String[]) null, false) > 0) {
                evaExtra = GameCanvas.readPackedValue(engine.canvas.consumableData,
                        engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                        5, 0, (String[]) null, false);
            }
        }
        // Block 30 adds statusTimers[3], skillTable[15][1], deltaEva and the field-5 extra.
        if (deltaEva > 0) {
            short evaVal = (short) (engine.player.statusTimers[3] + engine.player.skillTable[15][1] + deltaEva + evaExtra);
            if (evaVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (evaVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(evaVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaEva < 0) {
            short evaVal = (short) (engine.player.statusTimers[3] + engine.player.skillTable[15][1] + deltaEva + evaExtra);
            if (evaVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (evaVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(evaVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer().append(engine.player.statusTimers[3] + engine.player.skillTable[15][1] + evaExtra).append("%").toString(),
                    false, null, 14, 5);
        }

        posStat = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 27);
        statX = posStat[0];
        statY = posStat[1];
        renderer.drawSprite(g, renderer.icons, statX, statY, 16, 24, null);
        int accExtra = 0;
        if (engine.player.itemGrid[0][4] > 0) {

            if (GameCanvas.readPackedValue(engine.canvas.consumableData,
                    engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                    8, 0, (String[]) null, false) > 0) {
                accExtra = GameCanvas.readPackedValue(engine.canvas.consumableData,
                        engine.player.itemGrid[0][4] + engine.player.enchantBase - 1,
                        8, 0, (String[]) null, false);
            }
        }
        // Block 27 adds statusTimers[5], deltaAcc and the field-8 extra.
        if (deltaAcc > 0) {
            short accVal = (short) (engine.player.statusTimers[5] + deltaAcc + accExtra);
            if (accVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (accVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(accVal)).append("$@").toString(), false, null, 17, 5);
        } else if (deltaAcc < 0) {
            short accVal = (short) (engine.player.statusTimers[5] + deltaAcc + accExtra);
            if (accVal / 100 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$$%", false, null, 14, 5);
            } else if (accVal / 10 > 0) {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$$%", false, null, 14, 5);
            } else {
                engine.canvas.drawFontString(g, statX + 25, statY + 2, "$%", false, null, 14, 5);
            }
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer(String.valueOf(accVal)).append("$@").toString(), false, null, 18, 5);
        } else {
            engine.canvas.drawFontString(g, statX + 25, statY + 2,
                    new StringBuffer().append(engine.player.statusTimers[5] + accExtra).append("%").toString(),
                    false, null, 14, 5);
        }

        // ---- equipment category slots (blocks 6–14) ----
        for (int i = 0; i < 9; i++) {
            short[] posSlots;
            posSlots = renderer.getRegion(null, renderer.layout,
                    GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, i + 6);

            // Every slot gets the frame sprite 4/4 and, after the checks below, icon i from sheet
            // 9, so category i always shows icon i.
            renderer.drawSprite(g, renderer.sheet, posSlots[0], posSlots[1], 4, 4, null);
            // Only the first and last slots get an extra sprite from sheet 5 (frames 3 and 4),
            // placed left of slot 0 and right of slot 8.
            if (i == 0) {

                renderer.drawSprite(g, renderer.icons, posSlots[0] - 23, posSlots[1] - 7, 5, 3, null);
            }

            if (i == 8) {

                renderer.drawSprite(g, renderer.icons, posSlots[0] + 8, posSlots[1] - 7, 5, 4, null);
            }

            // The current category's slot records the marker position. The position is kept on tab
            // 1 too, and is replaced only if the grid cell for menuIndex is drawn below.
            if (i == category) {
                markX = posSlots[0];
                markY = posSlots[1];
            }
            // category icon
            renderer.drawSprite(g, renderer.icons, posSlots[0] - 7, posSlots[1] - 7, 9, i, null);

        }
        // The category marker shows only in subMode 1 on tab 0. ticks[0]/4 % 2 swaps between sheet
        // frames 11 and 12 every four ticks: ticks 0–3 give 11 and ticks 4–7 give 12.
        if (markX != -1 && markY != -1) {
            if (BaseScreen.tab == 0 && BaseScreen.subMode == 1) {
                int frame = engine.ticks[0] / 4 % 2;
                renderer.drawSprite(g, renderer.sheet, markX, markY, frame + 11, -1, null);
            }
        }
        // ---- item grid in blocks 18–19 ----

        short[] posGrid;
        posGrid = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 18);
        short gridX = posGrid[0], gridY = posGrid[1];
        short[] posGridEnd;
        posGridEnd = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 19);
        int padX = 0;
        int padY = 0;
        int spacing = gridParams[2];
        int cols = gridParams[0];
        // margins that centre the grid inside blocks 18–19
        padX = (posGridEnd[0] - gridX - spacing * (cols - 1) - 16) / 2 - 2;
        // Example: if blocks 18 and 19 are 170 px apart in x, padX is (170 − 15×9 − 16)/2 − 2 = 7;
        // if they are 50 px apart in y, padY is (50 − 15 − 16)/2 = 9. The 16 covers the span of
        // the last cell.
        padY = (posGridEnd[1] - gridY - spacing * (gridParams[1] - 1) - 16) / 2;
        // totalRows is the ceiling of itemCount / cols. For 23 items that is 2 full rows + (3 +
        // 9)/10 = 1 partial row, so 3. At most gridParams[1] (2) of those rows are shown at a
        // time.
        int totalRows = itemCount / cols;
        int remainder = itemCount % cols;
        int partialRows = (remainder + (cols - 1)) / cols;
        totalRows += partialRows;
        int visibleRows = totalRows;
        if (totalRows > gridParams[1]) {
            visibleRows = gridParams[1];
        }
        // The grid pages in blocks of visibleRows × cols cells, and startIdx is the first index of
        // the page holding menuIndex. For example, menuIndex 21 with 20 cells per page gives 20.
        // With only 7 items a page is a single row of 10.
        int startIdx = menuIndex / (visibleRows * cols) * (visibleRows * cols);
        int cellY = gridY + padY;

        int cellIdx = 0;

        grid: for (int r = 0; r < visibleRows; r++) {
            for (int c = 0; c < cols; c++) {
                cellIdx = r * cols + c + startIdx;
                int cellX = gridX + c * spacing + padX;
                // Reaching itemCount ends the whole grid. Cells below itemCount but past
                // rows.length are drawn as empty frames.
                if (cellIdx >= itemCount) {
                    break grid;
                }
                renderer.drawSprite(g, renderer.sheet, cellX + 8, cellY + 8, 4, 4, null);

                // draw item icon for occupied cells
                if (rows != null && cellIdx < rows.length) {

                    // Column 10 of a row holds its icon frame on sheet 9; tryEnhance copies the
                    // same column into itemGrid[i][10].
                    renderer.drawSprite(g, renderer.icons, cellX + 1, cellY + 1, 9, rows[cellIdx][10], null);
                }

                // Because startIdx is computed from menuIndex, the selected cell always lies on
                // the drawn page when menuIndex is below itemCount.
                if (cellIdx == menuIndex) {
                    markX = cellX + 8;
                    markY = cellY + 8;
                }
            }
            if (cellIdx >= itemCount) {
                break;
            }
            cellY += spacing;
        }
        if (markX != -1 && markY != -1) {
            // On tab 1 the marker is drawn wherever markX and markY were last recorded, using the
            // same frame flicker as the category row.
            if (BaseScreen.tab == 1 && BaseScreen.subMode == 1) {

                int frame = engine.ticks[0] / 4 % 2;
                renderer.drawSprite(g, renderer.sheet, markX, markY, frame + 11, -1, null);
            }
        }
        // scroll arrows for the grid
        if (menuIndex >= visibleRows * cols) {
            // The up arrow appears once menuIndex is past the first page.
            renderer.drawSprite(g, renderer.sheet, posGridEnd[0] - 6, posGridEnd[1] - 28, 4, 2, null); // up
        }
        // The down arrow appears while menuIndex is before the start of the last page, (itemCount
        // − 1) / page × page. With 23 items the last page starts at 20, so index 5 shows only the
        // down arrow and index 21 only the up arrow. With exactly 20 items neither arrow shows.
        if (menuIndex < (itemCount - 1) / (visibleRows * cols) * (visibleRows * cols)) {
            renderer.drawSprite(g, renderer.sheet, posGridEnd[0] - 6, posGridEnd[1] - 8, 4, 3, null); // down
        }

        // ---- item name label (blocks 16–17) ----
        short[] posName;
        posName = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 16);
        short nameX = posName[0];
        short nameY = posName[1];
        short[] nameEnd = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 17);
        renderer.drawSprite(g, renderer.sheet,
                GameCanvas.screenW / 2, nameY, 17, -1, null);
        // On tab 0 itemTitle ignores its index and names the current category; on tab 1 it names
        // rows[menuIndex].
        String label = itemTitle(BaseScreen.tab == 1 ? menuIndex : category, false);
        int labelStyle = 0; // colour index for the label
        if (BaseScreen.tab == 0) {
            labelStyle = 0;
        } else if (BaseScreen.tab == 1 && rows != null && menuIndex < rows.length) {
            // The label colour comes from field 13 of the item's table row, the same field
            // tryEnhance reads as the grade. Rows with category 15 or more keep style 0. Values 0
            // and 1 give black, 2–6 set fixed colours, and any other value leaves the colour of
            // the previous drawing.
            if (rows[menuIndex][3] < 15) {

                labelStyle = GameCanvas.readPackedValue(
                        (rows[menuIndex][3] < 9)
                                ? renderer.equipData
                                : renderer.consumableData,
                        rows[menuIndex][0], 13, 0, (String[]) null, false);
            }
        }
        switch (labelStyle) {
            case 0:
            case 1:
                g.setColor(0);
                break;
            case 2:
                g.setColor(444697);
                break;
            case 3:
                g.setColor(5679871);
                break;
            case 4:
                g.setColor(12648664);
                break;
            case 5:
                g.setColor(16339479);
                break;
            case 6:
                g.setColor(16711680); // red
                break;
            default:
                break;
        }
        // The name and requirements are drawn only in subMode 1. Tab 0 shows just the centred
        // category name.
        if (BaseScreen.subMode == 1) {
            if (BaseScreen.tab == 0) {
                g.drawString(label, GameCanvas.screenW / 2, nameY + 1, Graphics.TOP | Graphics.HCENTER);
            }
            if (BaseScreen.tab == 1 && rows != null && menuIndex < rows.length) {
                short[][] parsed = parseRequirements(rowData[menuIndex]);
                // parsed[0..2][0]  = requirement type per line (0 = none)
                // parsed[0..2][1]  = requirement id
                // parsed[0..2][2]  = required amount
                // parsed[0..2][3]  = item category of the requirement
                // parsed[0..2][4]  = sprite index for icon
                int lineY = nameY + 1;
                // box is the name area inset by 5 px on each side, given as left, top, right,
                // bottom, and it is passed to every requirement icon and count drawn below.
                short[] box = { (short) (GameCanvas.screenW / 2 - (nameEnd[0] - nameX) / 2 + 5), nameY,
                        (short) (GameCanvas.screenW / 2 + (nameEnd[0] - nameX) / 2 - 5), nameEnd[1] };
                renderer.drawSprite(g, renderer.icons, nameEnd[0] - 45, lineY + 2, 16, 22, null);
                renderer.drawSprite(g, renderer.icons, nameEnd[0] - 45, lineY + 2, 16, 25, null);
                // Clipping g to the name area keeps the long name and requirement lines inside it;
                // the clip is restored to the whole screen after this block.
                g.setClip(GameCanvas.screenW / 2 - (nameEnd[0] - nameX) / 2, nameY, nameEnd[0] - nameX,
                        nameEnd[1] - nameY);
                g.drawString(label, nameX + 5, lineY, Graphics.TOP | Graphics.LEFT);
                // Requirement lines start one step below the name, and each step is lineHeight − 3
                // px.
                lineY = lineY + (renderer.lineHeight - 3);

                renderer.drawSprite(g, renderer.icons, nameX + 11, lineY + 1, 9, parsed[0][4], box);
                byte curVal;
                // The held count is chosen by the requirement's category (index 3): below 9 it
                // counts with both flags true, 9–15 with both false, and 16 or more adds
                // stoneOffset to the id first. tryEnhance chooses the same three lookups by
                // requirement type instead.
                if (parsed[0][3] < 9) {
                    curVal = engine.countItem(parsed[0][1], true, true);
                } else if (parsed[0][3] < 16) {
                    curVal = engine.countItem(parsed[0][1], false, false);
                } else {
                    curVal = engine.countItem(parsed[0][1] + engine.player.stoneOffset, false, false);
                }
                // The text reads held/needed; for example "2/5" means 2 counted against 5
                // required.
                String reqTxt = new StringBuffer(String.valueOf(curVal)).append("/").append(parsed[0][2]).toString();
                engine.canvas.drawFontString(g, nameX + 11 + 15, lineY + 4, reqTxt, false, box, 14, 5);

                GameCanvas.drawTwoToneText(itemName(parsed[0][3], parsed[0][1]), nameX + 11 + 40, lineY - 2,
                        g, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                // The second and third lines appear only when their type is not 0, while the first
                // line is always drawn.
                if (parsed[1][0] != 0) {
                    lineY += renderer.lineHeight - 3;
                    renderer.drawSprite(g, renderer.icons, nameX + 11, lineY + 1, 9, parsed[1][4], box);
                    if (parsed[1][3] < 9) {
                        curVal = engine.countItem(parsed[1][1], true, true);
                    } else if (parsed[1][3] < 16) {
                        curVal = engine.countItem(parsed[1][1], false, false);
                    } else {
                        curVal = engine.countItem(parsed[1][1] + engine.player.stoneOffset, false, false);
                    }
                    reqTxt = new StringBuffer(String.valueOf(curVal)).append("/").append(parsed[1][2]).toString();
                    engine.canvas.drawFontString(g, nameX + 11 + 15, lineY + 4, reqTxt, false, box, 14, 5);

                    GameCanvas.drawTwoToneText(itemName(parsed[1][3], parsed[1][1]), nameX + 11 + 40, lineY - 2, g, 5912108,
                            13669736, Graphics.TOP | Graphics.LEFT);
                }

                if (parsed[2][0] != 0) {
                    lineY += renderer.lineHeight - 3;

                    renderer.drawSprite(g, renderer.icons, nameX + 11, lineY + 1, 9, parsed[2][4], box);
                    if (parsed[2][3] < 9) {
                        curVal = engine.countItem(parsed[2][1], true, true);
                    } else if (parsed[2][3] < 16) {
                        curVal = engine.countItem(parsed[2][1], false, false);
                    } else {
                        curVal = engine.countItem(parsed[2][1] + engine.player.stoneOffset, false, false);
                    }
                    reqTxt = new StringBuffer(String.valueOf(curVal)).append("/").append(parsed[2][2]).toString();
                    engine.canvas.drawFontString(g, nameX + 11 + 15, lineY + 4, reqTxt, false, box, 14, 5);

                    GameCanvas.drawTwoToneText(itemName(parsed[2][3], parsed[2][1]), nameX + 11 + 40, lineY - 2, g, 5912108,
                            13669736, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // The clip must be restored here, or the popup, description box and back key drawn below
        // would be cut to the name area.
        g.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
        // ---- menu state 1: action popup ----
        if (menuState == 1) {
            // one row per action + one extra row
            short menuHeight = (short) (24 * (optionIds.length + 1));
            // Example: two options give a height of 24 × 3 = 72 px, so the 82 px wide box spans
            // from screenH/2 − 36 to screenH/2 + 36.
            renderer.drawBox(g,
                    GameCanvas.screenW / 2 - 36 - 5, GameCanvas.screenH / 2 - menuHeight / 2,
                    82, menuHeight,
                    15196085,
                    16, 16,
                    1, 5, 3);
            drawMenuKey(g,
                    GameCanvas.screenW / 2 - 36,
                    GameCanvas.screenH / 2 + menuHeight / 2, 3);
            // The popup's left edge, first row top, 72 px width and 20 px row height are written
            // to the renderer on every frame the popup is shown.
            renderer.touchX = GameCanvas.screenW / 2 - 36;
            renderer.touchY = GameCanvas.screenH / 2 - menuHeight / 2 + 5;
            renderer.touchW = 72;
            renderer.touchRowH = 20;
            // Each row shows frame optionIds[i] of sheet 22, so the icon is the action flag index;
            // 7 and 8 are the two actions that handleKey acts on.
            for (int i = 0; i < optionIds.length; i++) {
                renderer.drawSprite(g, renderer.icons,
                        GameCanvas.screenW / 2,
                        GameCanvas.screenH / 2 - menuHeight / 2 + 5 + 3 + i * 24,
                        22, optionIds[i], null);
                if (i == popupIdx) {

                    // sel cycles through 1, 2 and 3 every two ticks and shifts the cursor sprite
                    // diagonally by that many pixels.
                    int sel = engine.ticks[0] / 2 % 3 + 1;
                    renderer.drawSprite(g, renderer.icons,
                            GameCanvas.screenW / 2 + 6 + sel,
                            GameCanvas.screenH / 2 - menuHeight / 2 + 5 + i * 24 + sel + 10, 5, 2, null);
                }
            }
        }
        // ---- menu state 2: scrollable description box ----
        if (menuState == 2) {
            // The box is 162 × 144 px. The visible line count below uses a fixed 134 px height,
            // the same figure that handleKey uses for the scroll bound.
            short tipW = 162;
            short tipH = 144;
            renderer.drawBox(g,
                    GameCanvas.screenW / 2 - 76 - 5, GameCanvas.screenH / 2 - 72,
                    tipW, tipH,
                    15196085,
                    16, 16, 1, 5, 3);

            // build description text: item name, description and socket contents
            {
                // The text is rebuilt on every paint while the box is open, so descLines, and with
                // it the scroll bound in handleKey, always match the current selection.
                String details = "";
                // enchantment of the weapon
                if (BaseScreen.tab == 0 && category == 0 || BaseScreen.tab == 1 && rows[menuIndex][3] == 1) {
                    // The enchant line is added for the weapon category on tab 0 or for a category
                    // 1 row on tab 1, because && binds before ||. Its text is the part after '/'
                    // of consumableData row id + enchantBase − 1, or "Ko" when the id is 0.
                    String[] enchant = { "" };
                    if ((BaseScreen.tab == 0
                            ? engine.player.itemGrid[0][4]
                            : rows[menuIndex][4]) > 0) {

                        GameCanvas.readPackedValue(renderer.consumableData,
                                ((BaseScreen.tab == 0)
                                        ? engine.player.itemGrid[0][4]
                                        : rows[menuIndex][4]) + engine.player.enchantBase - 1,
                                0, 0, enchant, false);
                        enchant[0] = GameCanvas.splitString(enchant[0], '/')[1];
                    } else {
                        enchant[0] = "Ko";
                    }
                    details = new StringBuffer(String.valueOf(details)).append("\n Ph\u1ee5 ma: ").append(enchant[0]).toString();
                }
                // contents of each socket
                int slotCount;
                // slotCount receives a table id. On tab 1 that is the row's id; on tab 0 it is
                // attributes[15 + category] − 1, because the equipped ids mirrored there are one
                // higher than the table index.
                if (
                    (slotCount = slotCount((BaseScreen.tab == 1)
                        ? rows[menuIndex][0]
                        : (engine.player.attributes[15 + category] - 1))) > 0) {
                    // Socket lines are listed on tab 0 and for equipment rows (category below 9)
                    // on tab 1.
                    if ((
                            (BaseScreen.tab == 0)
                            || (BaseScreen.tab == 1 && rows[menuIndex][3] < 9))
                            ) {
                        for (int slot = 0; slot < slotCount; slot++) {
                            String[] slotStr = { "" };
                            // Socket s is read from index s + 5 of the slot or row, so the first
                            // socket uses index 5. A positive gem id is looked up in
                            // consumableData at id + gemBase − 1 and its part after '/' is shown;
                            // otherwise the line shows "Ko".
                            if ((BaseScreen.tab == 0
                                    ? engine.player.itemGrid[category][slot + 5]
                                    : rows[menuIndex][slot + 5]) > 0) {

                                GameCanvas.readPackedValue(renderer.consumableData,
                                        ((BaseScreen.tab == 0)
                                                ? engine.player.itemGrid[category][slot + 5]
                                                : rows[menuIndex][slot + 5]) + engine.player.gemBase - 1,
                                        0, 0, slotStr, false);
                                slotStr[0] = GameCanvas.splitString(slotStr[0], '/')[1];
                            } else {
                                slotStr[0] = "Ko";
                            }
                            details = new StringBuffer(String.valueOf(details)).append("\n Khe ").append(slot + 1).append(":").append(slotStr[0]).toString();
                        }
                    }
                }
                // The full text is the title, ':', a line break, the row's description part (empty
                // on tab 0), then the enchant and socket lines, all wrapped to 142 px.
                descLines = renderer.wrapText(new StringBuffer(String.valueOf(itemTitle(
                        (BaseScreen.tab == 1) ? menuIndex : category,
                        false)))
                        .append(":\n")
                        .append(itemSubtitle((BaseScreen.tab == 1)
                                ? menuIndex
                                : category))
                        .append(details).toString(),
                        142, false, 0, true);
                Dialog.of(engine).drawText(
                        g, GameCanvas.screenW / 2 - 76 + 5, GameCanvas.screenH / 2 - 72 + 5, tipW, tipH - 5, descLines,
                        textScroll, null,
                        5912108,
                        13669736, false);
                // arrows when content overflows
                int visLines = 134 / renderer.lineHeight;
                // visLines is the number of lines that fit in 134 px; a 14 px line height gives 9.
                if (textScroll > 0) {
                    renderer.drawSprite(g, renderer.sheet,
                            GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 15, 4, 2, null); // up
                }
                // The down arrow shows while lines remain below the window; for example, 12 lines
                // at scroll 2 with 9 visible gives 2 + 9 < 12.
                if (textScroll + visLines < descLines.length) {
                    renderer.drawSprite(g, renderer.sheet,
                            GameCanvas.screenW / 2 + 2, GameCanvas.screenH / 2 + 72 - 15, 4, 3, null); // down
                }
            }
            drawMenuKey(g,
                    GameCanvas.screenW / 2 - 76,
                    GameCanvas.screenH / 2 + 72, 2);
        }

        // ---- back arrow (block 1) ----
        short[] posBack;
        // The back key is placed at the mirror of block 1's x, measured from the right edge of the
        // screen.
        posBack = renderer.getRegion(null, renderer.layout,
                GameCanvas.screenW / 2, GameCanvas.screenH / 2, BaseScreen.screenIndex, 1);
        drawMenuKey(g, GameCanvas.screenW - posBack[0], posBack[1], 3);
        // Clearing dirty after a full paint pairs with handleKey setting its lowest bit once a key
        // has been processed.
        engine.dirty = 0;
    }

    // ------------------------------------------------------------------
    // Input handling
    // ------------------------------------------------------------------

    /**
     * Key map:
     * <ul>
     *   <li>-7 – back: closes the popup, leaves the grid or exits the screen</li>
     *   <li>-6, -5, 53 – select: enters the grid or opens/confirms the action popup</li>
     *   <li>-4..-1, 50, 52, 54, 56 – directional navigation</li>
     *   <li>48 – obtain the selected grid item</li>
     *   <li>49 / 51 – previous / next category</li>
     * </ul>
     */
    final void handleKey(int key) {
        // Two labels control the exit. A plain break or break keys leaves the switch and falls
        // through to renderer.resetInput(), while break handled skips that call. Every path except
        // back leaving the screen then sets screenIndex to 3 and marks the engine dirty, even for
        // keys that changed nothing.
        handled: {
            keys: switch (key) {

                // back
                case -7:
                    // Back, select and the direction keys each zero all ten pending deltas first,
                    // so a stat preview never outlives a key press. Key 0 and the category keys 1
                    // and 3 leave the deltas as they are.
                    deltaAcc = 0;
                    deltaEva = 0;
                    deltaLuck = 0;
                    deltaRes = 0;
                    deltaDodge = 0;
                    deltaCrit = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMp = 0;
                    deltaHp = 0;
                    // Inside the screen with no popup open, back returns to subMode 0 instead of
                    // leaving. Tab, category, index and rows are cleared, and itemCount goes back
                    // to a full empty page of 20.
                    if (BaseScreen.subMode == 1 && menuState == 0) {
                        scrollTimer = 0;
                        BaseScreen.subMode = 0;
                        itemOffset = 0;
                        popupIdx = 0;
                        menuIndex = 0;
                        category = 0;
                        BaseScreen.tab = 0;
                        rows = null;
                        itemCount = (short) (gridParams[0] * gridParams[1]);
                        break;
                    }
                    // menuState 0 reaches this switch only when subMode is not 1, and then back
                    // leaves the screen. From the popup or the description box, back closes it and
                    // returns to navigation.
                    switch (menuState) {
                        case 0:
                            engine.menuOpen = false;
                            menuIndex = 0;
                            category = 0;
                            // Back from plain navigation leaves the screen and returns at once.
                            // That skips the screenIndex and dirty updates at the end.
                            goBack();
                            return;
                        // Closing the popup also resets its cursor and the action flags, so the
                        // next popup starts from a fresh flag set at its first entry.
                        case 1:
                            popupIdx = 0;
                            resetActionFlags();
                            break;
                        case 2:
                            break;
                        default:
                            // Any other menuState leaves the switch without being reset to 0.
                            break keys;
                    }
                    menuState = 0;
                    break;

                // select
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    deltaAcc = 0;
                    deltaEva = 0;
                    deltaLuck = 0;
                    deltaRes = 0;
                    deltaDodge = 0;
                    deltaCrit = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMp = 0;
                    deltaHp = 0;
                    // From subMode 0, select enters the screen with the tab unchanged and loads
                    // the current category's rows; countRows(0) then sets the grid size used by
                    // paint and navigation.
                    if (BaseScreen.subMode == 0) {
                        scrollTimer = 0;
                        BaseScreen.subMode = 1;
                        loadRows(3, category);
                        itemCount = countRows(0);
                    } else if (menuState == 0) {
                        // category row → item grid
                        if (BaseScreen.tab == 0) {
                            BaseScreen.tab = 1;
                            menuIndex = 0;
                            // This break leaves the key switch, so resetInput runs at its end
                            // instead of in this case.
                            break;
                        }
                        if (BaseScreen.tab == 1 && rows != null && menuIndex < rows.length) {
                            // build the action popup from the enabled action flags
                            if (BaseScreen.tab == 1 && rows != null && menuIndex < rows.length) {
                                // Flags 7 and 8 are the two actions handled below, the exchange
                                // and the description box. Any other flag already set to 1 also
                                // gets a popup row, but choosing it does nothing.
                                optionFlags[7] = 1;
                                optionFlags[8] = 1;
                            }
                            // Example: with only flags 7 and 8 set, visCount is 2 and optionIds
                            // becomes {7, 8}, so popupIdx 0 picks the exchange.
                            byte visCount = 0;
                            for (int i = 0; i < optionFlags.length; i++) {
                                if (optionFlags[i] == 1) {
                                    visCount++;
                                }
                            }
                            // optionIds holds the indexes of the enabled flags in ascending order.
                            // popupIdx selects among them.
                            optionIds = new byte[visCount];
                            byte idx = 0;
                            for (int i = 0; i < optionFlags.length; i++) {
                                if (optionFlags[i] == 1) {
                                    optionIds[idx] = (byte) i;
                                    idx++;
                                }
                            }
                            menuState = 1;
                        }
                    } else if (menuState == 1) {
                        // 7 runs tryEnhance and returns to navigation, and 8 opens the description
                        // box at its top; both reset the popup cursor and the action flags. Any
                        // other id leaves the popup open.
                        switch (optionIds[popupIdx]) {
                            case 7:
                                tryEnhance();
                                menuState = 0;
                                popupIdx = 0;
                                resetActionFlags();
                                break;
                            case 8:
                                textScroll = 0;
                                menuState = 2;
                                popupIdx = 0;
                                resetActionFlags();
                                break;
                            default:
                                break;
                        }

                        deltaAcc = 0;
                        deltaEva = 0;
                        deltaLuck = 0;
                        deltaRes = 0;
                        deltaDodge = 0;
                        deltaCrit = 0;
                        deltaDef = 0;
                        deltaAtk = 0;
                        deltaMp = 0;
                        deltaHp = 0;
                    }
                    // resetInput is called here and the case ends with break handled, so it is not
                    // called a second time at the end of the switch.
                    renderer.resetInput();
                    break handled;

                // directional navigation
                case -4:
                case -3:
                case -2:
                case -1:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    deltaAcc = 0;
                    deltaEva = 0;
                    deltaLuck = 0;
                    deltaRes = 0;
                    deltaDodge = 0;
                    deltaCrit = 0;
                    deltaDef = 0;
                    deltaAtk = 0;
                    deltaMp = 0;
                    deltaHp = 0;
                    if (BaseScreen.subMode == 0) {
                        // In subMode 0, left and right go to switchScreen, down enters the screen
                        // the same way select does, and up does nothing.
                        if (key == -4 || key == -3 || key == Canvas.KEY_NUM4 || key == Canvas.KEY_NUM6) {
                            switchScreen(key, BaseScreen.screenIndex);
                        }
                        if (key == -2 || key == Canvas.KEY_NUM8) {
                            scrollTimer = 0;
                            BaseScreen.subMode = 1;
                            loadRows(3, category);
                            itemCount = countRows(0);
                        }
                    } else if (menuState == 0) {
                        scrollTimer = 0;
                        switch (BaseScreen.tab) {
                            case 0:
                                // On the category row, every key except down, up included, moves
                                // the category through moveSelection over 9 entries and reloads
                                // the rows. Down moves to the grid at index 0 using the rows
                                // already loaded.
                                if (key != -2 && key != Canvas.KEY_NUM8) {
                                    category = (short) GameCanvas.moveSelection(category, 9, key, 5);
                                    loadRows(3, category);
                                    itemCount = countRows(0);
                                    break;
                                }
                                BaseScreen.tab = 1;
                                menuIndex = 0;
                                break;
                            case 1: {
                                // moving up out of the first grid row returns to the category row
                                if (menuIndex < gridParams[0] && (key == -1 || key == Canvas.KEY_NUM2)) {
                                    BaseScreen.tab = 0;
                                    menuIndex = 0;
                                    // Returning to the category row reloads that category's rows
                                    // and recounts itemCount, as every category change does.
                                    loadRows(3, category);
                                    itemCount = countRows(0);
                                    break;
                                }
                                // rowCount is the ceiling of itemCount / 10; 23 items give 3 rows.
                                // moveSelection receives that row count, the column count and
                                // itemCount − 1 as the last index it may return.
                                int rowCount = itemCount / gridParams[0]
                                        + (itemCount % gridParams[0]
                                                + (gridParams[0] - 1)) / gridParams[0];
                                menuIndex = (short) BaseScreen.moveSelection(
                                        menuIndex, rowCount, gridParams[0], itemCount - 1, key);
                                break;
                            }
                            default:
                                break;
                        }

                    } else if (menuState == 1) {
                        // In the popup the cursor moves over optionIds.length entries.
                        popupIdx = (byte) GameCanvas.moveSelection(popupIdx, optionIds.length, key, 2);
                    } else if (menuState == 2) {
                        int visLines = 134 / renderer.lineHeight;
                        if (descLines.length > visLines) {
                            textScroll = GameCanvas.moveSelection(textScroll,
                                    descLines.length - visLines + 1, key, 2);
                        }
                    }
                    renderer.resetInput();
                    break handled;

                // obtain the selected item
                case Canvas.KEY_NUM0:
                    // Key 0 runs the exchange under the same conditions as opening the popup, but
                    // skips the popup; it neither resets the deltas nor calls resetInput.
                    if (BaseScreen.subMode == 1
                            && BaseScreen.tab == 1
                            && menuState == 0
                            && rows != null
                            && menuIndex < rows.length) {
                        tryEnhance();
                    }
                    break handled;

                // previous category
                case Canvas.KEY_NUM1:
                    // Keys 1 and 3 step the category with wrap-around between 0 and 8 on either
                    // tab, reload its rows and set menuIndex back to 0. The tab is kept, so on tab
                    // 1 the grid switches to the new category. Outside navigation in subMode 1
                    // these keys do nothing.
                    if (BaseScreen.subMode == 1 && menuState == 0) {
                        scrollTimer = 0;
                        if (category == 0) {
                            category = 8; // wrap to last category
                        } else {
                            category--;
                        }
                        loadRows(3, category);
                        itemCount = countRows(0);
                        menuIndex = 0;
                        break;
                    }
                    break handled;

                // next category
                case Canvas.KEY_NUM3:
                    if (BaseScreen.subMode == 1 && menuState == 0) {
                        scrollTimer = 0;
                        if (category == 8) {
                            category = 0; // wrap to first category
                        } else {
                            category++;
                        }
                        loadRows(3, category);
                        itemCount = countRows(0);
                        menuIndex = 0;
                        break;
                    }
                    break handled;

                default:
                    break handled;
            }
            renderer.resetInput();
        }
        // All handled paths end here: screenIndex becomes 3, and the lowest bit of dirty asks for
        // a repaint, which paint clears again.
        BaseScreen.screenIndex = 3;
        engine.dirty |= 1;
    }

    // ------------------------------------------------------------------
    // Item-lookup helpers
    // ------------------------------------------------------------------

    /**
     * Returns the name part of entry {@code id} from the name table of item
     * category {@code itemType}.
     */
    private String itemName(int itemType, int id) {
        String[] out = new String[] { "" };
        // The category picks the table: 16 and above use stoneData, 9–15 consumableData, and below
        // 9 equipData. In each case the text of field 0 is split on '/' and the first part is
        // kept, so "A/B" gives "A". Stone ids are used as given, without stoneOffset.
        if (itemType >= 16) {
            GameCanvas.readPackedValue(renderer.stoneData, id, 0, 0, out, false);
            out[0] = GameCanvas.splitString(out[0], '/')[0];
        } else if (itemType >= 9) {
            GameCanvas.readPackedValue(renderer.consumableData, id, 0, 0, out, false);
            out[0] = GameCanvas.splitString(out[0], '/')[0];
        } else {
            GameCanvas.readPackedValue(renderer.equipData, id, 0, 0, out, false);
            out[0] = GameCanvas.splitString(out[0], '/')[0];
        }
        return out[0];
    }

    /**
     * Expands a recipe's {type, id, amount} triples to {type, id, amount, category, icon}. Type 1
     * is equipment, 2 a stone (id without the stoneOffset), 3 a consumable; 0 is no requirement.
     */
    private short[][] parseRequirements(short[] data) {
        short[][] req = new short[3][5];
        for (int i = 0; i < 3; i++) {
            // Line i reads data[3i] to data[3i + 2], so data must hold at least nine entries.
            int type = data[i * 3];
            req[i][0] = (short) type;
            req[i][1] = data[i * 3 + 1];
            req[i][2] = data[i * 3 + 2];
            // Type 0 lines keep category and icon at 0. Stone rows keep their category in field 2
            // and their icon in field 6, while equipment and consumable rows use fields 1 and 14.
            // Example: {1,5,1, 2,3,4, 0,0,0} gives equipment id 5 × 1, stone id 3 × 4 and an empty
            // third line.
            if (type != 0) {
                Vector table = type == 1 ? renderer.equipData : type == 2 ? renderer.stoneData : renderer.consumableData;
                req[i][3] = (short) GameCanvas.readPackedValue(table, req[i][1], type == 2 ? 2 : 1, 0, (String[]) null, false);
                req[i][4] = (short) GameCanvas.readPackedValue(table, req[i][1], type == 2 ? 6 : 14, 0, (String[]) null, false);
            }
        }
        return req;
    }

    /**
     * Returns the category name on tab 0, or the name of grid item
     * {@code slotIdx} on tab 1; an empty string otherwise.
     */
    private String itemTitle(int slotIdx, boolean withPrefix) {
        String[] out = new String[] { "" };
        // On tab 0 the name depends only on the category field, not on slotIdx; a category outside
        // 0–8 returns the empty string.
        if (BaseScreen.tab == 0) {
            switch (category) {
                case 0:
                    out[0] = "V\u0169 kh\u00ed";
                    break;
                case 1:
                    out[0] = "M\u0169";
                    break;
                case 2:
                    out[0] = "Gi\u00e1p";
                    break;
                case 3:
                    out[0] = "Gi\u00e0y";
                    break;
                case 4:
                    out[0] = "Khi\u00ean";
                    break;
                case 5:
                    out[0] = "Nh\u1eabn";
                    break;
                case 6:
                    out[0] = "D\u00e2y Chuy\u1ec1n";
                    break;
                case 7:
                    out[0] = "C\u00e1nh";
                    break;
                case 8:
                    out[0] = "\u0110\u1ea1o c\u1ee5";
                    break;
                default:
                    break;
            }

        } else if (BaseScreen.tab == 1 && rows != null && slotIdx < rows.length) {
            if (rows[slotIdx][3] >= 16) {
                // Stone entries are stored offset by the player's stoneOffset, so stoneOffset is
                // subtracted to reach the name table row.
                GameCanvas.readPackedValue(renderer.stoneData, rows[slotIdx][0] - engine.player.stoneOffset, 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[0];
            } else if (rows[slotIdx][3] >= 9) {
                GameCanvas.readPackedValue(renderer.consumableData, rows[slotIdx][0], 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[0];
            } else {
                GameCanvas.readPackedValue(renderer.equipData, rows[slotIdx][0], 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[0];

                // Only equipment titles can take the prefix. tryEnhance passes its bonus flag
                // here, so stone and consumable names never get it.
                if (withPrefix) {
                    out[0] = new StringBuffer("Tr\u00e1c tuy\u1ec7t").append(out[0]).toString();
                }
            }
        }
        return out[0];
    }

    /**
     * Returns the description part of grid item {@code slotIdx} on tab 1;
     * an empty string otherwise.
     */
    private String itemSubtitle(int slotIdx) {
        String[] out = new String[] { "" };
        // The condition reduces to tab 1 with a valid index. The part after '/' of the same text
        // field is returned, using the same stoneOffset rule as itemTitle, so tab 0 yields an
        // empty string.
        if (BaseScreen.tab != 0 && BaseScreen.tab == 1 && rows != null && slotIdx < rows.length) {
            if (rows[slotIdx][3] >= 16) {
                GameCanvas.readPackedValue(renderer.stoneData, rows[slotIdx][0] - engine.player.stoneOffset, 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[1];
            } else if (rows[slotIdx][3] >= 9) {
                GameCanvas.readPackedValue(renderer.consumableData, rows[slotIdx][0], 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[1];
            } else {
                GameCanvas.readPackedValue(renderer.equipData, rows[slotIdx][0], 0, 0, out, false);
                out[0] = GameCanvas.splitString(out[0], '/')[1];
            }
        }
        return out[0];
    }

    /**
     * Exchanges the requirements of the selected grid item for the item itself.
     *
     * <p>Fails with a message when the stock of the item is full or when any
     * requirement is not met. Otherwise the requirements are consumed (an
     * equipped required item is replaced in its slot by the new one), the new
     * item may roll the bonus flag with a chance depending on its grade, and
     * the result is announced.</p>
     */
    private void tryEnhance() {
        // ---- stock of this item already full (99) → warn ----
        if (rows[menuIndex][3] > 8) {
            // Only non-equipment rows (category above 8) are capped. The stock table is indexed by
            // the row's table id, and when entry 2 is already 99 or more, texts[40] is shown and
            // nothing changes. Equipment rows skip this check.
            if (engine.player.stock[rows[menuIndex][0]][2] >= 99) {
                Dialog.of(engine).show(engine.texts[40], null, 2);
                return;
            }
        }

        // ---- all requirements must be met to proceed ----
        short[][] req = parseRequirements(rowData[menuIndex]);
        boolean canProceed = true;
        // All three lines are checked before anything is consumed, so a failure leaves the player
        // unchanged. Type 1 counts items, type 2 offsets the id by the player's stoneOffset, and
        // type 3 uses the other lookup mode. Type 0 lines are ignored.
        for (int i = 0; i < 3; i++) {
            if (req[i][0] == 1) { // item requirement
                if (engine.countItem(req[i][1], true, true) < req[i][2]) {
                    canProceed = false;
                }
            } else if (req[i][0] == 2) { // stone requirement
                if (engine.countItem(req[i][1] + engine.player.stoneOffset, false, false) < req[i][2]) {
                    canProceed = false;
                }
            } else if (req[i][0] == 3 && engine.countItem(req[i][1], false, false) < req[i][2]) {
                canProceed = false;
            }
        }
        // A failed check shows texts[87] and returns before anything is consumed.
        if (!canProceed) {
            Dialog.of(engine).show(engine.texts[87], null, 2);
            return;
        }

        // grade is field 13 of the equipment row, the field that also colours the label in paint;
        // for other categories it stays 0.
        int grade = 0;
        if (rows[menuIndex][3] < 9) {
            grade = GameCanvas.readPackedValue(renderer.equipData, rows[menuIndex][0], 13, 0, (String[]) null, false);
        }
        int equipped = 0; // 1 when the required item is equipped
        int inBag = 0; // 1 when the required item is in the bag
        boolean bonusRolled = false;
        // Grades 1–3 give a chance of 60, grade 4 gives 10, grade 5 gives 5 and grade 6 gives 1;
        // grade 0 or any other value keeps 0. Both bonus rolls below compare the chance with
        // engine.random(100).
        int chance = 0;
        // bonus chance by item grade
        switch (grade) {
            case 1:
                chance = 60;
                break;
            case 2:
                chance = 60;
                break;
            case 3:
                chance = 60;
                break;
            case 4:
                chance = 10;
                break;
            case 5:
                chance = 5;
                break;
            case 6:
                chance = 1;
                break;
            default:
                break;
        }
        // Only the first requirement is searched for in the bag and in the eight equipped slots.
        // inBag and equipped are flags, not positions.
        for (int i = 0; i < engine.player.items.size(); i++) {
            short[] m = (short[]) engine.player.items.elementAt(i);
            if (req[0][0] == 1 && req[0][1] == m[0]) {
                inBag = 1;
                break;
            }
        }
        for (int i = 0; i < 8; i++) {
            // Slots store table id + 1, so an empty slot holding 0 gives −1 and never matches.
            if (req[0][0] == 1 && req[0][1] == engine.player.itemGrid[i][0] - 1) {
                equipped = 1;
                break;
            }
        }
        // A type 1 first line with category below 9 is taken from the bag when it is found there,
        // even if it is also equipped; otherwise it is replaced in the slot where it is equipped.
        // Type 2 and type 3 lines are removed through changeItem with a negated amount, and type 2
        // adds stoneOffset to the id.
        for (int idx = 0; idx < 3; idx++) {
            if (req[idx][0] == 1) {
                if (idx == 0 && req[idx][3] < 9) {
                    if (inBag != 0) { // take it from the bag
                        for (int i = 0; i < engine.player.items.size(); i++) {
                            short[] m = (short[]) engine.player.items.elementAt(i);
                            if (req[0][0] == 1 && req[0][1] == m[0]) {
                                // The amount is passed negated, so changeItem removes the
                                // required count, together with this bag entry's extra fields.
                                changeItem(req[idx][1], req[idx][3], -req[idx][2], m[1],
                                        m[5], m[6], m[7], m[4], m[8], m[9]);
                                break;
                            }
                        }
                        // continue moves on to the next requirement, so the slot replacement below
                        // is not also performed.
                        continue;
                    }
                    if (equipped != 0) {
                        // the required item is equipped: replace it by the new item
                        for (int i = 0; i < 8; i++) {
                            if (req[0][1] == engine.player.itemGrid[i][0] - 1) {
                                // The old item's bonuses are removed with −1 before the slot is
                                // rewritten, and the new item's are added with +1 afterwards, so
                                // the player's totals never count both items.
                                applyEquipBonus(engine.player.itemGrid[i][0] - 1, -1);
                                // The slot's own category (index 3) selects which setAlternate
                                // channel receives field 15 of the new item: 1 → 0, 2 → 1, 3 → 3
                                // and 5 → 2. Other categories make no call.
                                if (engine.player.itemGrid[i][3] == 1) {
                                    renderer.setAlternate(0, GameCanvas.readPackedValue(engine.canvas.equipData,
                                            rows[menuIndex][0], 15, 0, (String[]) null, false));
                                } else if (engine.player.itemGrid[i][3] == 2) {
                                    renderer.setAlternate(1, GameCanvas.readPackedValue(engine.canvas.equipData,
                                            rows[menuIndex][0], 15, 0, (String[]) null, false));
                                } else if (engine.player.itemGrid[i][3] == 3) {
                                    renderer.setAlternate(3, GameCanvas.readPackedValue(engine.canvas.equipData,
                                            rows[menuIndex][0], 15, 0, (String[]) null, false));
                                } else if (engine.player.itemGrid[i][3] == 5) {
                                    renderer.setAlternate(2, GameCanvas.readPackedValue(engine.canvas.equipData,
                                            rows[menuIndex][0], 15, 0, (String[]) null, false));
                                }
                                // moveEquip is called on the grid row for the new item's category
                                // (category − 1, which is row 0 for category 1) before slot i is
                                // overwritten.
                                if (rows[menuIndex][3] == 1) {
                                    moveEquip(engine.player.itemGrid[0], 1, 0, true);
                                } else {
                                    moveEquip(engine.player.itemGrid[rows[menuIndex][3] - 1],
                                            1, rows[menuIndex][3] - 1, true);
                                }
                                // Slot i receives the new id + 1, fields 1 and 2 set to 0 and 1,
                                // and the new category and icon. The enchant (index 4) and the
                                // socket entries (5–8) are cleared, so the new item starts with no
                                // enchant or gems.
                                engine.player.itemGrid[i][0] = (short) (rows[menuIndex][0] + 1);
                                engine.player.itemGrid[i][1] = 0;
                                engine.player.itemGrid[i][2] = 1;
                                engine.player.itemGrid[i][3] = rows[menuIndex][3];
                                engine.player.itemGrid[i][4] = 0;
                                engine.player.itemGrid[i][5] = 0;
                                engine.player.itemGrid[i][6] = 0;
                                engine.player.itemGrid[i][7] = 0;
                                engine.player.itemGrid[i][8] = 0;
                                engine.player.itemGrid[i][10] = rows[menuIndex][10];
                                // attributes[15 + i] mirrors the slot id. The description box
                                // reads it back as attributes[15 + category] - 1.
                                engine.player.attributes[i + 15] = engine.player.itemGrid[i][0];
                                // bonus roll for the weapon slot
                                if (i == 0 && engine.random(100) < chance) {
                                    bonusRolled = true;
                                    engine.player.itemGrid[i][9] = 1;
                                    // A bonus sets itemGrid[0][9] and adds a tenth of field 6 to
                                    // attributes[23], the base of the attack figure in paint; for
                                    // example, a field 6 of 45 adds 4.
                                    engine.player.attributes[23] += GameCanvas.readPackedValue(renderer.equipData,
                                            engine.player.itemGrid[i][0] - 1, 6, 0, (String[]) null, false) / 10;
                                    short bonusMask;
                                    // Field 8 is a bit mask read into a short, and a negative
                                    // value is brought into 0–255 by adding 256, so −3 becomes
                                    // 253, with bits 0 and 2–7 set. Each set bit b adds 5 to
                                    // statusTimers[b]; entries 0–5 feed the figures of blocks 24,
                                    // 26, 29, 30, 28 and 27.
                                    if ((bonusMask = (short) GameCanvas.readPackedValue(renderer.equipData,
                                            engine.player.itemGrid[i][0] - 1, 8, 0, (String[]) null, false)) < 0) {
                                        bonusMask += 256;
                                    }
                                    if (bonusMask > 0) {
                                        for (int statId = 0; statId < 8; statId++) {
                                            if ((bonusMask >> statId & 1) == 1) {
                                                engine.player.statusTimers[statId] += 5;
                                            }
                                        }
                                    }
                                } else {
                                    engine.player.itemGrid[i][9] = 0;
                                }
                                applyEquipBonus(engine.player.itemGrid[i][0] - 1, 1);
                                // Only on this equip path, receiving table id 13 also sets
                                // collected[0] and checks achievements 24 and 32.
                                if (rows[menuIndex][0] == 13) {
                                    engine.collected[0] = 1;
                                    engine.checkAchievement(24, true);
                                    engine.checkAchievement(32, true);
                                }
                                break;
                            }
                        }
                    }
                }
            } else if (req[idx][0] == 2) {
                // Stone requirements are removed with stoneOffset added to the id, the same offset
                // the requirement check and paint's held count use.
                changeItem(req[idx][1] + engine.player.stoneOffset, req[idx][3], -req[idx][2], 0, 0, 0, 0, 0, 0, 0);
            } else if (req[idx][0] == 3) {
                changeItem(req[idx][1], req[idx][3], -req[idx][2], 0, 0, 0, 0, 0, 0, 0);
            }
        }
        // unless it replaced an equipped item, the new item goes to the bag
        if (inBag != 0 || equipped == 0) {
            // For category 1 rows the bag path rolls the bonus as well, writing index 9 of the row
            // itself before it is passed to addRow.
            if (rows[menuIndex][3] == 1 && engine.random(100) < chance) {
                bonusRolled = true;
                rows[menuIndex][9] = 1;
            }
            // This is reached when the bag supplied the first requirement or nothing equipped
            // matched it. Only a pure equipped replacement skips it: inBag 0 with equipped 1 means
            // the item is already in its slot.
            addRow(rows[menuIndex], 1);
        }
        // Afterwards the rows are reloaded, forgeCount is incremented and achievement 34 is
        // checked, whichever path placed the item and whether or not a bonus was rolled.
        loadRows(3, category);
        engine.forgeCount++;
        engine.checkAchievement(34, true);
        // itemTitle receives bonusRolled, so a bonus roll adds the prefix to the announced name.
        Dialog.of(engine).show(new StringBuffer(String.valueOf(engine.texts[88])).append(
                "Nh\u1eadn \u0110\u01b0\u1ee3c ").append(itemTitle(menuIndex, bonusRolled)).append("X1").toString(),
                null, 2);
    }
}

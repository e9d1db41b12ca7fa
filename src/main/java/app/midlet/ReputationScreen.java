/*
 * Draws the reputation (achievement) tab and handles its keys. Each paint shows a three-row window
 * of achievementNames, each with an "HT" or "CHT" marker from achievementDone, plus scroll arrows
 * and the point total. When the list has focus, it also shows a cursor and the wrapped
 * achievementTexts entry for the selection. subMode 0 means the tab strip has focus: left and
 * right keys go to switchScreen, and down or fire moves focus into the list (subMode 1). Back
 * steps out again. Every handled key except the final exit sets screenIndex to 7 and ORs 1 into
 * engine.dirty, and paint clears dirty when it finishes.
 */
package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ReputationScreen extends BaseScreen {

    public ReputationScreen(GameHost ctx) {
        super(ctx);
        renderer = ctx.canvas;
    }

    final void paint(Graphics graphics) {
        drawFrame(graphics, screenIndex, 0);
        short[] listStart;
        // Layout regions 2 and 3 of this screen give the list's top-left corner and its
        // right/bottom edges. Regions 4 and 5 below bound the description panel.
        short x = (listStart = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2))[0];
        short y = listStart[1];
        short[] listEnd = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 3);

        // first visible row once the selection passes the third entry
        int firstRow = selected >= 3 ? (selected - 3) + 1 : 0;
        // Rows read achievementNames[row + firstRow], so the arrays need at least three entries.
        // For example, selected = 5 gives firstRow = 3, so rows 3, 4 and 5 are shown and the
        // selection sits on the bottom row.
        for (int row = 0; row < 3; row++) {
            GameCanvas.drawTwoToneText(engine.achievementNames[row + firstRow], x + 5, y + 10 + row * 22, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
            GameCanvas.drawTwoToneText(engine.achievementDone[row + firstRow] == 1 ? "HT" : "CHT", listEnd[0] - 5, y + 10 + row * 22, graphics, 5912108, 13669736, Graphics.TOP | Graphics.RIGHT);
        }
        int cursorX = x + 25;
        // Once the list has scrolled, the selection is always the bottom row. For example,
        // selected = 1 puts the cursor at y + 37, and any selected of 3 or more puts it at y + 59.
        int cursorY = y + 15 + 22 * (selected >= 3 ? 2 : selected);
        if (cursorX != -1 && cursorY != -1 && subMode == 1) {
            int bounce = 1;
            // The cursor bobs through offsets 1 to 3, advancing every two ticks. For example,
            // ticks[0] = 4 gives (2 % 3) + 1 = 3. With mode other than 0, it stays at 1.
            if (mode == 0) bounce = (engine.ticks[0] / 2) % 3 + 1;
            renderer.drawSprite(graphics, renderer.sheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // The up arrow appears only when rows above are hidden. The down arrow below is hidden
        // only when the last achievement is selected.
        if (selected >= 3) {
            renderer.drawSprite(graphics, renderer.icons, (GameCanvas.screenW >> 1) - 4, y + 2, 4, 2, null);
        }
        if (selected != engine.achievementNames.length - 1) {
            renderer.drawSprite(graphics, renderer.icons, (GameCanvas.screenW >> 1) - 4, listEnd[1] - 6, 4, 3, null);
        }
        short[] descStart;
        short descX = (descStart = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 4))[0];
        short descY = descStart[1];
        short[] descEnd = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 5);

        GameCanvas.drawTwoToneText("Điểm Danh Vọng: " + engine.achievementPoints, descX + 5, descEnd[1] - renderer.lineHeight + 3, graphics, 0, 13669736, Graphics.TOP | Graphics.LEFT);

        renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2, descY, 17, -1, null);
        if (subMode == 1) {
            int height = descEnd[1] - descY;
            int lineY = descY + 5;
            String[] descLines = renderer.wrapText(engine.achievementTexts[selected], GameCanvas.screenW - ((descX + 5) << 1), false, 0, true);
            // The line count is capped by how many (lineHeight - 2)-pixel lines fit in the panel
            // height and by the number of wrapped lines.
            for (int i = 0; i < height / (renderer.lineHeight - 2) && i < descLines.length; i++) {
                GameCanvas.drawTwoToneText(descLines[i], GameCanvas.screenW / 2 - (descEnd[0] - descX) / 2 + 5 + 1, lineY, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                lineY += renderer.lineHeight - 2;
            }
        }
        short[] keyPos = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 1);
        drawMenuKey(graphics, GameCanvas.screenW - keyPos[0], keyPos[1], 2);
        engine.dirty = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            // Back first returns focus from the list to the tab strip. A second back leaves the
            // screen; the return skips the screenIndex and dirty update at the end.
            case -7:
                if (subMode == 1) {
                    subMode = 0;
                    renderer.resetInput();
                    break;
                }
                engine.menuOpen = false;
                selected = 0;
                goBack();
                return;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Fire enters the list at the first entry. Inside the list it only clears pending
                // input.
                if (subMode == 0) {
                    subMode = 1;
                    selected = 0;
                }
                renderer.resetInput();
                break;

            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                if (subMode == 0) {
                    // In tab focus, only the horizontal keys change screen. Down enters the list,
                    // and up does nothing but reset input.
                    if (keyCode == -4 || keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
                        switchScreen(keyCode, screenIndex);
                    }
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                        subMode = 1;
                        selected = 0;
                    }
                } else {
                    // Inside the list, the selection moves over every achievement; the cast to
                    // byte limits the usable list length.
                    selected = (byte) GameCanvas.moveSelection(selected, engine.achievementNames.length, keyCode, 2);
                }
                renderer.resetInput();
                break;
        }
        screenIndex = 7;
        engine.dirty |= 1;
    }

}

/*
 * Lists five options, drawn as sheet frames 23 to 27, and lets the player highlight one.
 * Confirming calls renderer.canPurchase for the highlighted index and goes back when it returns
 * true. subMode separates browsing (0), where left and right go to switchScreen, from selection
 * (1), where the cursor moves and is drawn.
 */
package app.midlet;

import javax.microedition.lcdui.Graphics;

/**
 * 选项列表场景 (Screen ID 8)。
 * 选中一项并确认后尝试购买，成功则返回。
 */
public final class OptionListScreen extends BaseScreen {
    public OptionListScreen(GameHost ctx) {
        super(ctx);
        renderer = ctx.canvas;
        final int listHeight = measureList(screenIndex, 2, screenIndex, 3, true) - 8;
        itemCount = 5;
        // Row height is an even share of the list height, raised to at least 26 so the 25-pixel
        // item boxes fit: a list height of 100 gives 20, which is raised to 26, so 100 / 26 = 3
        // visible rows.
        gridParams[2] = (byte) (listHeight / itemCount);
        if (gridParams[2] < 26) {
            gridParams[2] = 26;
        }
        gridParams[1] = (byte) (listHeight / gridParams[2]);
        if (gridParams[1] > itemCount) {
            gridParams[1] = (byte) itemCount;
        }
    }

    final void paint(Graphics g) {
        drawFrame(g, screenIndex, 0);

        short[] bounds;
        bounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 2);
        final int menuTop = bounds[1];
        short[] bottomBounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 3);

        int visibleRows = gridParams[1];
        byte rowCount = (byte) visibleRows;
        if (rowCount > visibleRows) {
            rowCount = (byte) visibleRows;
        }

        int cx = -1;
        int cy = -1;
        // Keeps the cursor on the last visible row once it passes the window: cursor 4 with 3 rows
        // skips 2 items.
        int skipCount = cursor - rowCount + 1;
        if (skipCount < 0) {
            skipCount = 0;
        }

        // 绘制选项列表
        int itemY = menuTop + 8;
        final int rowHeight = gridParams[2];
        for (int i = 0; i < rowCount; ++i) {
            final int idx = (i + skipCount) % this.itemCount;
            // 绘制选项背景
            g.setColor(11909822);
            g.fillRect(screenW / 2 - 70, itemY, 140, 25);
            renderer.drawSprite(g, renderer.sheet, screenW / 2, itemY + 6, idx + 23, -1, null);
            if (idx == cursor) {
                cx = screenW / 2 + 25;
                cy = itemY + 10 + 2;
            }
            itemY += rowHeight;
        }

        // 绘制光标闪烁
        if (cx != -1 && cy != -1) {
            // The blinking cursor appears only in selection mode, so while browsing no row looks
            // highlighted.
            if (subMode == 1) {
                final int blink = engine.ticks[0] / 2 % 3 + 1;
                renderer.drawSprite(g, renderer.sheet, cx + blink, cy + blink, 5, 2, null);
            }
        }

        // 绘制上下滚动箭头
        if (skipCount > 0) {
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, menuTop, 1, 6, null);
        }
        if (skipCount + rowCount < this.itemCount) {
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, bottomBounds[1], 1, 5, null);
        }

        bounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 1);
        drawMenuKey(g, screenW - bounds[0], bounds[1], 3);
        engine.dirty = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7:  // 返回键
                // The first back leaves selection mode and resets the cursor to the first item;
                // only a back from browsing mode clears engine.menuOpen and leaves.
                if (subMode == 1) {
                    subMode = 0;
                    cursor = 0;
                    renderer.resetInput();
                } else {
                    engine.menuOpen = false;
                    goBack();
                    return;
                }
                break;
            case -6:  // 确认键
            case -5:
            case '5':
                if (subMode == 0) {
                    subMode = 1;
                } else {
                    renderer.resetInput();
                    // canPurchase receives the highlighted index and 1; when it returns false the
                    // screen stays in selection mode.
                    if (renderer.canPurchase(cursor, 1)) {
                        goBack();
                        return;
                    }
                }
                renderer.resetInput();
                break;
            case -4:  // 方向键
            case -3:
            case -2:
            case -1:
            case '2':
            case '4':
            case '6':
            case '8':
                // Outside selection mode, left and right are forwarded to switchScreen, and the down
                // key enters selection mode.
                if (subMode == 0) {
                    if (key == -4 || key == -3 || key == '4' || key == '6') {
                        switchScreen(key, screenIndex);
                    }
                    if (key == -2 || key == '8') {
                        subMode = 1;
                    }
                } else {
                    cursor = (byte) moveSelection(cursor, 5, key, 6);
                }
                renderer.resetInput();
                break;
        }
        // Restores this screen's layout ID after each key that does not leave the screen.
        screenIndex = 8;
        engine.dirty |= 1;
    }
}

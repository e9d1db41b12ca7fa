/*
 * Shows a five-row menu of purchasable items and, on confirm, calls PurchaseDialog.purchase for
 * the highlighted row. When that call returns true, the row's reward goes to engine.player or sets
 * a flag in renderer.stateB. The constructor fixes row height and visible row count in gridParams,
 * paint scrolls the list so the cursor stays visible, and handleKey moves the cursor with
 * moveSelection. Every key except back sets bit 1 of engine.dirty, and paint clears engine.dirty
 * after drawing, so the screen repaints only after input.
 */
package app.midlet;

import javax.microedition.lcdui.Graphics;

import unnamed.PurchaseDialog;

/**
 * 付费项目场景 (Screen ID 9)。
 * 提供升级、金币、飞行、折扣卡及 4 件神器等付费项目。
 */
public final class AchievementScreen extends BaseScreen {
    /**
     * Holds a DiscountDialog only between its construction and its save() call in handleKey; it is
     * set back to null straight after, so it is null between key presses.
     */
    private DiscountDialog rewardTask;

    public AchievementScreen(GameHost context) {
        super(context);
        renderer = context.canvas;
        // Usable list height is the span that measureList reports for layout regions 2 and 3,
        // minus the 8-pixel top padding that paint adds before the first row.
        final int listHeight = measureList(screenIndex, 2, screenIndex, 3, true) - 8;
        itemCount = 5;
        gridParams[2] = 36;
        // Visible rows are the height divided by the fixed 36-pixel row height, capped at
        // itemCount: a measureList result of 150 gives 142, and 142 / 36 = 3 rows.
        gridParams[1] = (byte) (listHeight / gridParams[2]);
        if (gridParams[1] > itemCount) {
            gridParams[1] = (byte) itemCount;
        }
    }

    final void paint(Graphics g) {
        drawFrame(g, screenIndex, 0);

        // 布局获取
        short[] bounds;
        bounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 2);
        final int menuTop = bounds[1];
        short[] bottomBounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 3);

        // 计算可见行数
        int visibleRows = gridParams[1];
        byte rowCount = (byte) visibleRows;
        if (rowCount > visibleRows) {
            rowCount = (byte) visibleRows;
        }

        // Scrolls so the cursor sits on the last visible row once it passes the window: with
        // cursor 4 and 3 rows, skipCount is 2 and the rows show items 2, 3 and 4; while the cursor
        // is above the last row, the value is clamped to 0.
        int skipCount = cursor - rowCount + 1;
        if (skipCount < 0) {
            skipCount = 0;
        }

        // 绘制选项列表
        int itemY = menuTop + 8;
        final int rowHeight = gridParams[2];
        int cursorX = -1;
        int cursorY = -1;
        int i;
        for (i = 0; i < rowCount; ++i) {
            final int idx = (i + skipCount) % this.itemCount;
            g.setColor(11909822);  // 浅灰色背景
            g.fillRect(screenW / 2 - 70, itemY, 140, 25);
            // Each item's label is sheet frame idx + 28, so items 0 to 4 use frames 28 to 32.
            renderer.drawSprite(g, renderer.sheet, screenW / 2, itemY + 6, idx + 28, -1, null);
            // The cursor position is recorded only when the highlighted item is among the drawn
            // rows; otherwise both coordinates stay -1 and no cursor is drawn.
            if (idx == cursor) {
                cursorX = screenW / 2 + 25;
                cursorY = itemY + 10 + 2;
            }
            itemY += rowHeight;
        }

        // 绘制光标闪烁
        if (cursorX != -1 && cursorY != -1) {
            // ticks[0] / 2 % 3 + 1 cycles through 1, 2 and 3, nudging the cursor sprite diagonally
            // by that many pixels.
            final int blink = engine.ticks[0] / 2 % 3 + 1;
            renderer.drawSprite(g, renderer.sheet, cursorX + blink, cursorY + blink, 5, 2, null);
        }

        // 绘制上下滚动提示
        if (skipCount > 0) {
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, menuTop, 1, 6, null);
        }
        if (cursor + rowCount < this.itemCount) {
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, bottomBounds[1], 1, 5, null);
        }

        // 底部提示
        bounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 1);
        drawMenuKey(g, screenW - bounds[0], bounds[1], 3);
        // Clears the repaint flags; handleKey sets bit 1 again after the next handled key.
        engine.dirty = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            case -7:  // 返回键
                // Returns at once, so screenIndex and engine.dirty are not touched at the end of
                // the method.
                goBack();
                return;
            case -6:  // 确认键
            case -5:
            case '5':
                switch (cursor) {
                    case 0:  // 连升 5 级
                        {
                            short level = engine.player.attributes[25];
                            // The purchase is offered only below level 255, because && skips
                            // PurchaseDialog.purchase at the cap; the text and code arguments are
                            // passed through unchanged.
                            if (level < 255 && PurchaseDialog.purchase(MainMIDlet.instance, renderer,
                                    "L\u1eadp t\u1ee9c t\u0103ng l\u00ean 5 c\u1ea5p, l\u1ea7n \u0111\u1ea7u s\u1ebd t\u1eb7ng g\u1ea5p \u0111\u00f4i kinh nghi\u1ec7m. ",
                                    "147", "10", "03", "01", 20)) {
                                PurchaseDialog.record("03", 0);
                                // stateB[1] records a first purchase: the first success sets it to
                                // 1 and saves once through a short-lived DiscountDialog, and later
                                // purchases skip both steps.
                                if (renderer.stateB[1] < 1) {
                                    renderer.stateB[1] = 1;
                                    rewardTask = new DiscountDialog(engine);
                                    rewardTask.save();
                                    rewardTask = null;
                                }
                                // Each addExperience call is given experience[1] - experience[0]. It is repeated
                                // 5 times for the five levels.
                                for (int n = 0; n < 5; n++) {
                                    engine.player.addExperience(engine.player.experience[1] - engine.player.experience[0], true);
                                }
                                break;
                            }
                            // Reached when the level is already 255 or the purchase returned
                            // false; the message appears only in the first case.
                            short currentLevel = engine.player.attributes[25];
                            if (currentLevel == 255) {
                                Dialog.of(engine).show("Level \u0111\u00e3 \u0111\u1ea1t m\u1ee9c cao nh\u1ea5t ", null, 2);
                            }
                            break;
                        }
                    case 1:  // 30000 金币
                        if (PurchaseDialog.purchase(MainMIDlet.instance, renderer,
                                "L\u1eadp t\u1ee9c \u0111\u1ea1t \u0111\u01b0\u1ee3c 3 v\u1ea1n v\u00e0ng, l\u1ea7n \u0111\u1ea7u s\u1ebd t\u1eb7ng g\u1ea5p \u0111\u00f4i v\u00e0ng. ",
                                "147", "10", "04", "01", 20)) {
                            PurchaseDialog.record("04", 0);
                            if (renderer.stateB[2] < 1) {
                                renderer.stateB[2] = 1;
                                rewardTask = new DiscountDialog(engine);
                                rewardTask.save();
                                rewardTask = null;
                            }
                            // Achievements 2 and 3 are checked before the cap is applied, so they
                            // see the uncapped total: 990000 plus 30000 is checked as 1020000 and
                            // then stored as 999999.
                            engine.player.gold += 30000;
                            engine.checkAchievement(2, true);
                            engine.checkAchievement(3, true);
                            if (engine.player.gold > 999999) {
                                engine.player.gold = 999999;
                            }
                        }
                        break;
                    case 2:  // 飞行
                        // A value of 1 in stateB[7] means this item is owned, so only a message is
                        // shown and no purchase starts; a skillLevel of 10 also shows a message
                        // without a purchase.
                        if (renderer.stateB[7] == 1) {
                            Dialog.of(engine).show("\u0110\u00e3 mua Wing", null, 2);
                            break;
                        }
                        if (engine.player.skillLevel == 10) {
                            Dialog.of(engine).show("Ch\u01b0a mua Wing", null, 2);
                            break;
                        }
                        if (PurchaseDialog.purchase(MainMIDlet.instance, renderer,
                                "L\u1eadp t\u1ee9c m\u1edf ra ch\u1ee9c n\u0103ng phi h\u00e0nh, c\u00f3 th\u1ec3 bay xuy\u00ean \u0111\u1ecba h\u00ecnh, tr\u00e1nh n\u00e9 qu\u00e1i v\u1eadt, thu th\u1eadp b\u1ea3o r\u01b0\u01a1ng. ",
                                "147", "10", "02", "01", 20)) {
                            PurchaseDialog.record("02", 0);
                            // Here the flag is set and saved on every successful purchase, which
                            // can only happen while the flag is not yet 1.
                            renderer.stateB[7] = 1;
                            rewardTask = new DiscountDialog(engine);
                            rewardTask.save();
                            rewardTask = null;
                            Dialog.of(engine).show(engine.texts[104], null, 2);
                        }
                        break;
                    case 3:  // 折扣卡
                        // stateB[0] is this item's flag: a value of 1 blocks a second purchase,
                        // and a successful purchase sets it and saves.
                        if (renderer.stateB[0] == 1) {
                            Dialog.of(engine).show("\u0110\u00e3 mua gi\u1ea3m gi\u00e1", null, 2);
                            break;
                        }
                        if (PurchaseDialog.purchase(MainMIDlet.instance, renderer,
                                "L\u1eadp t\u1ee9c \u0111\u1ea1t \u0111\u01b0\u1ee3c th\u1ebb gi\u1ea3m gi\u00e1, mua trang b\u1ecb, ph\u1ee5 ma, n\u01b0\u1edbc thu\u1ed1c, tinh luy\u1ec7n th\u1ea1ch, ch\u1ec9 ph\u1ea3i tr\u1ea3 n\u1eeda ti\u1ec1n. ",
                                "147", "10", "07", "01", 20)) {
                            PurchaseDialog.record("07", 0);
                            renderer.stateB[0] = 1;
                            rewardTask = new DiscountDialog(engine);
                            rewardTask.save();
                            rewardTask = null;
                        }
                        break;
                    case 4:  // 4 件神器
                        if (PurchaseDialog.purchase(MainMIDlet.instance, renderer,
                                "L\u1eadp t\u1ee9c \u0111\u1ea1t \u0111\u01b0\u1ee3c 4 lo\u1ea1i th\u1ea7n kh\u00ed L\u00f4i C\u1ef1c.",
                                "147", "10", "08", "01", 20)) {
                            PurchaseDialog.record("08", 0);
                            // Item IDs 179 to 182 are granted one at a time, and only an item
                            // whose giveReward returns false is placed on the ground.
                            for (int n = 0; n < 4; n++) {
                                // 放不进背包的物品放到玩家所在位置的地面上
                                if (!engine.player.giveReward(n + 179, 0, 1, true)) {
                                    // A ground drop is stored as [item ID, cell x, cell y, 0, 1].
                                    // The cell comes from the player's position plus the scene
                                    // offset, converted by mapToScreen.
                                    short[] drop = new short[5];
                                    short[] cell = new short[2];
                                    // The (short) cast keeps only the low 16 bits of the player's
                                    // position before the scene offset is added.
                                    int worldX = (short) engine.player.state[0] + engine.spawner.offsets[0][0];
                                    int worldY = (short) engine.player.state[1] + engine.spawner.offsets[0][1];
                                    drop[0] = (short) (n + 179);
                                    drop[3] = 0;
                                    drop[4] = 1;
                                    engine.mapToScreen(worldX, worldY, cell);
                                    drop[1] = cell[0];
                                    drop[2] = cell[1];
                                    // The drop record is appended to spawner.markers; the array
                                    // built above is the entire record.
                                    engine.spawner.markers.addElement(drop);
                                }
                            }
                        }
                        break;
                }
                // Runs after every confirm outcome, including those that only showed a message.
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
                // moveSelection gets the item count 5 as its range, and its result is cast back to
                // byte for cursor.
                cursor = (byte) moveSelection(cursor, 5, key, 6);
                renderer.resetInput();
                break;
        }
        // Restores this screen's layout ID after every key except back, which has already
        // returned.
        screenIndex = 9;
        engine.dirty |= 1;
    }
}

/*
 * Draws the world map with a marker on the current stage and markers for slots in state 1 or 2,
 * and lets the player move a cursor between 60 map nodes. Moves follow nodeLinks, where the entry
 * for a node and a direction is the next node, and nodePositions gives each node's map offset. The
 * name of the node under the cursor is shown below the map. subMode 0 is browsing, where left and
 * right switch screens, and subMode 1 is cursor mode. When engine.pendingItem was set on entry,
 * confirming in cursor mode clears it and closes the screen instead of changing game state.
 */
package app.midlet;

import javax.microedition.lcdui.Graphics;

/**
 * 世界地图场景 (Screen ID 4)。
 * 显示世界地图，可用方向键在各地点之间移动光标。
 */
public final class WorldMapScreen extends BaseScreen {
    // 地图地点坐标 [x, y]，索引为地点 ID (60-63 为空位)
    private short[][] nodePositions;
    // 每个地点的相邻地点: [0]=下, [1]=右, [2]=上, [3]=左, 值为目标地点 ID (指向自身表示该方向不可移动)
    private byte[][] nodeLinks;
    // 各槽位对应的地点 ID (索引与 engine.slotStats 对应)
    private short[] slotNodes;
    // 当前光标位置
    private byte currentNode;
    /**
     * Kept equal to nodePositions[currentNode] by the constructor and moveToNeighbor; paint adds
     * the map origin to them.
     */
    private short cursorX, cursorY;
    // pendingItem on entry: -1, or the choice the screen was opened to make
    private byte selection;

    public WorldMapScreen(GameHost ctx) {
        super(ctx);
        renderer = ctx.canvas;
        // 各槽位对应的地点 ID
        slotNodes = new short[]{
            4, 5, 9, 11, 13,  // 0-4
            11, 17, 15, 11, 17,  // 5-9
            11, 0, 16, 27, 28,  // 10-14
            27, 33, 35, 35, 40,  // 15-19
            35, 47, 44, 48, 51,  // 20-24
            19, 24, 35, 35, 24,  // 25-29
            20, 11, 35, 12, 11,  // 30-34
            12, 26, 31, 28, 28,  // 35-39
            30, 31, 32, 39, 54,  // 40-44
            41, 38, 45, 54, 28,  // 45-49
            11, 26, 35, 35, 42,  // 50-54
            28, 28, 35, 11, 35   // 55-59
        };
        // 连接关系: [0]=下(down), [1]=右(right), [2]=上(up), [3]=左(left)
        nodeLinks = new byte[][]{
            new byte[]{0, 1, 34, 0},       // 0
            new byte[]{1, 2, 26, 0},       // 1
            new byte[]{2, 3, 15, 1},       // 2
            new byte[]{4, 3, 25, 2},       // 3
            new byte[]{4, 4, 3, 4},        // 4
            new byte[]{11, 7, 6, 18},      // 5
            new byte[]{5, 6, 6, 19},       // 6
            new byte[]{8, 7, 7, 5},        // 7
            new byte[]{9, 8, 7, 17},       // 8
            new byte[]{10, 9, 8, 16},      // 9
            new byte[]{21, 24, 9, 11},     // 10
            new byte[]{12, 10, 5, 13},     // 11
            new byte[]{20, 23, 11, 14},    // 12
            new byte[]{14, 11, 16, 29},    // 13
            new byte[]{25, 12, 13, 28},    // 14
            new byte[]{2, 25, 50, 26},     // 15
            new byte[]{13, 9, 17, 30},     // 16
            new byte[]{16, 8, 18, 32},     // 17
            new byte[]{17, 5, 19, 33},     // 18
            new byte[]{18, 6, 19, 45},     // 19
            new byte[]{20, 21, 12, 25},    // 20
            new byte[]{21, 22, 10, 20},    // 21
            new byte[]{22, 22, 23, 21},    // 22
            new byte[]{22, 23, 24, 12},    // 23
            new byte[]{23, 24, 55, 10},    // 24
            new byte[]{3, 20, 14, 15},     // 25
            new byte[]{1, 15, 27, 26},     // 26
            new byte[]{26, 28, 29, 27},    // 27
            new byte[]{28, 14, 32, 27},    // 28
            new byte[]{27, 13, 30, 29},    // 29
            new byte[]{29, 16, 31, 52},    // 30
            new byte[]{30, 32, 33, 31},    // 31
            new byte[]{28, 17, 47, 31},    // 32
            new byte[]{31, 18, 45, 34},    // 33
            new byte[]{0, 33, 41, 35},     // 34
            new byte[]{52, 34, 39, 35},    // 35
            new byte[]{54, 37, 36, 36},    // 36
            new byte[]{53, 39, 38, 36},    // 37
            new byte[]{37, 42, 40, 38},    // 38
            new byte[]{35, 41, 39, 37},    // 39
            new byte[]{38, 43, 40, 40},    // 40
            new byte[]{34, 45, 42, 39},    // 41
            new byte[]{41, 46, 43, 38},    // 42
            new byte[]{42, 48, 44, 40},    // 43
            new byte[]{43, 49, 44, 44},    // 44
            new byte[]{33, 19, 46, 41},    // 45
            new byte[]{45, 47, 46, 42},    // 46
            new byte[]{32, 47, 48, 46},    // 47
            new byte[]{47, 48, 49, 43},    // 48
            new byte[]{48, 50, 49, 44},    // 49
            new byte[]{15, 55, 51, 49},    // 50
            new byte[]{50, 58, 51, 51},    // 51
            new byte[]{52, 30, 35, 53},    // 52
            new byte[]{53, 52, 37, 54},    // 53
            new byte[]{54, 53, 36, 54},    // 54
            new byte[]{24, 56, 58, 50},    // 55
            new byte[]{56, 57, 59, 55},    // 56
            new byte[]{57, 57, 57, 56},    // 57
            new byte[]{55, 59, 58, 51},    // 58
            new byte[]{56, 59, 59, 58},    // 59
            new byte[]{-1, -1, -1, -1},    // 60
            new byte[]{-1, -1, -1, -1},    // 61
            new byte[]{-1, -1, -1, -1},    // 62
            new byte[]{-1, -1, -1, -1}     // 63
        };
        // Offsets are relative to the origin (42, 75) that paint adds, so node 0 at {42, 138} is
        // drawn at (84, 213).
        nodePositions = new short[][]{
            {42, 138}, {54, 138}, {78, 138}, {90, 138}, {90, 150},
            {102, 66}, {102, 54}, {114, 66}, {114, 78}, {114, 90},
            {114, 102}, {102, 102}, {102, 114}, {90, 102}, {90, 114},
            {78, 126}, {90, 90}, {90, 78}, {90, 66}, {90, 54},
            {102, 126}, {114, 126}, {126, 126}, {126, 114}, {126, 102},
            {90, 126}, {54, 126}, {54, 114}, {66, 114}, {54, 102},
            {54, 90}, {54, 78}, {66, 78}, {54, 66}, {42, 66},
            {31, 66}, {7, 54}, {19, 54}, {19, 42}, {31, 54},
            {19, 30}, {42, 54}, {43, 42}, {43, 30}, {43, 18},
            {54, 54}, {54, 42}, {66, 42}, {66, 30}, {66, 18},
            {78, 18}, {78, 6}, {31, 90}, {19, 90}, {7, 90},
            {126, 18}, {138, 18}, {150, 18}, {126, 6}, {138, 6},
            {-1, -1}, {-1, -1}, {-1, -1}, {-1, -1}
        };
        // The cursor starts on the player's current stage, with engine.stageId used directly as a
        // row index into nodePositions.
        currentNode = engine.stageId;
        cursorX = nodePositions[currentNode][0];
        cursorY = nodePositions[currentNode][1];
        // Copied once here and never reassigned; handleKey clears engine.pendingItem itself when
        // confirming a selection.
        selection = engine.pendingItem;
    }

    final void paint(Graphics g) {
        drawFrame(g, screenIndex, 0);

        // 预先计算布局区域
        renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 2);
        renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 3);

        final short[] bounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 2);
        final int left = bounds[0], top = bounds[1];
        final short[] panelEnd = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 3);
        final int mapX = left + 4;
        final int mapY = top + 4;
        // Clips drawing to the map panel between layout regions 2 and 3, inset by 4 at the top and
        // left, so map sprites near the edges are cut off.
        g.setClip(mapX, mapY, panelEnd[0] - left - 7, panelEnd[1] - top - 8);
        // This rectangle is passed to drawSprite for the map, the stage marker, the slot markers
        // and the cursor; the edge arrows pass null instead.
        short[] clip = {(short) (left + 3), (short) top, (short) (panelEnd[0] - 2), (short) (panelEnd[1] - 4)};

        // 绘制世界地图背景
        renderer.drawSprite(g, renderer.sheet, screenW / 2, screenH / 2, 20, 0, clip);

        // 地点坐标的原点
        final int originX = 42;
        final int originY = 75;

        // 绘制当前位置标记
        renderer.drawSprite(g, renderer.sheet, originX + nodePositions[engine.stageId][0], originY + nodePositions[engine.stageId][1], 15, 0, clip);

        // This alternates between 0 and 1 every 4 ticks of ticks[0], switching between cursor
        // sprite frames 11 and 12.
        final int cursorBlink = (engine.ticks[0] / 4) % 2;

        // 绘制光标动画
        if (subMode == 1) {
            // The cursor is drawn from the icons sheet only in cursor mode, as frame 11 or 12.
            renderer.drawSprite(g, renderer.icons, originX + cursorX, originY + cursorY, 11 + cursorBlink, -1, clip);
        }

        // 显示地点名称: below the map panel, so outside the map's clip.
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0);
        // The label follows the cursor, not the stage: it is line currentNode of texts[7], so each
        // cursor move changes it even before anything is confirmed.
        final String locationName = GameCanvas.getLine(renderer.texts[7], (int) currentNode);
        final short[] labelBounds = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 3);
        final int nameWidth = renderer.font.stringWidth(locationName);
        // Centres the name: x is screenW / 2 minus half the string width, and the top is layout
        // region 3's y.
        g.drawString(locationName, screenW / 2 - nameWidth / 2, labelBounds[1], Graphics.TOP | Graphics.LEFT);

        // 绘制状态为 1 或 2 的槽位所对应地点的标记
        for (int i = 0; i < engine.slotStats.length; i++) {
            // Only slots in state 1 or 2 get a marker. slotNodes maps the slot index to the node
            // ID where the marker is drawn.
            if (engine.slotStats[i][0] == 1 || engine.slotStats[i][0] == 2) {
                // slotNodes is indexed with the same i as slotStats, and several slots can share a
                // node: slots 3, 5 and 8 all mark node 11, so the same marker is drawn over
                // itself.
                if (slotNodes[i] != -1) {
                    int markerX = originX + nodePositions[slotNodes[i]][0];
                    int markerY = originY + nodePositions[slotNodes[i]][1];
                    renderer.drawSprite(g, renderer.sheet, markerX, markerY, 15, 1, clip);
                }
            }
        }

        // 绘制边框指示箭头
        if (subMode == 1) {
            // The four arrows around the panel move outward by 1 to 3 pixels as ticks[0] advances,
            // and they appear only in cursor mode.
            int flash = engine.ticks[0] / 2 % 3 + 1;
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, panelEnd[1] - 7 + flash, 4, 3, null);  // 下
            renderer.drawSprite(g, renderer.icons, screenW / 2 - 4, top - flash, 4, 2, null);              // 上
            renderer.drawSprite(g, renderer.icons, panelEnd[0] - 7 + flash, (panelEnd[1] + top) / 2, 4, 1, null);  // 右
            renderer.drawSprite(g, renderer.icons, left + 7 - flash, (panelEnd[1] + top) / 2, 4, 0, null);        // 左
        }

        // 底部操作提示
        if (selection != -1) {
            final short[] keyPos = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 1);
            drawMenuKey(g, screenW - keyPos[0], keyPos[1], 1);
        } else {
            final short[] keyPos = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, screenIndex, 1);
            drawMenuKey(g, screenW - keyPos[0], keyPos[1], 3);
        }

        engine.dirty = 0;
    }

    final void handleKey(int key) {
        switch (key) {
            // In cursor mode, back only leaves cursor mode when nothing is being selected. Outside
            // cursor mode, back exits the screen only when there is no selection and clears
            // engine.menuOpen. Back is ignored if a selection is pending.
            case -7:  // 返回键
                if (subMode == 1) {
                    if (selection == -1) {
                        subMode = 0;
                    }
                } else if (selection == -1) {
                    engine.menuOpen = false;
                    goBack();
                    return;
                }
                renderer.resetInput();
                break;
            case -6:  // 确认键
            case -5:
            case '5':
                if (subMode == 0) {
                    subMode = 1;
                } else if (selection != -1) {
                    // engine.pendingItem is reset to -1 before leaving, and subMode returns to
                    // browsing.
                    engine.pendingItem = -1;
                    subMode = 0;
                    goBack();
                    return;
                } else {
                    // Confirming without a selection switches to game state 11 (the quest log) and
                    // empties screens, so the quest screen is built on the next tick.
                    engine.stateField(0, 11, true);
                    // removeAllElements empties the screen stack and trimToSize releases its
                    // storage before menuOpen is set.
                    engine.screens.removeAllElements();
                    engine.screens.trimToSize();
                    engine.menuOpen = true;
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
                // Outside cursor mode, left and right are forwarded to switchScreen and the down key
                // enters cursor mode. Up does nothing here.
                if (subMode == 0) {
                    if (key == -4 || key == -3 || key == '4' || key == '6') {
                        switchScreen(key, screenIndex);
                    }
                    if (key == -2 || key == '8') {
                        subMode = 1;
                    }
                    renderer.resetInput();
                } else {
                    // Keypad '8' and key -2 move down (links column 0), '2' and -1 move up (column
                    // 2), '6' and -4 move right (column 1), and '4' and -3 move left (column 3);
                    // each check is separate, but only one matches a key.
                    if (key == -2 || key == '8') {
                        moveToNeighbor(0);  // 下
                    }
                    if (key == -1 || key == '2') {
                        moveToNeighbor(2);  // 上
                    }
                    if (key == -4 || key == '6') {
                        moveToNeighbor(1);  // 右
                    }
                    if (key == -3 || key == '4') {
                        moveToNeighbor(3);  // 左
                    }
                    renderer.resetInput();
                }
                break;
        }
        // screenIndex is reset after every key so paint keeps using layout set 4.
        screenIndex = 4;
        engine.dirty |= 1;
    }

    // 移动到邻近地点
    private void moveToNeighbor(int direction) {
        // A move replaces currentNode with the linked node, and a link back to the node itself
        // leaves the cursor in place: from node 4, down, right and left stay at 4, and only up
        // reaches 3. From node 0, up goes to 34 at {42, 66}. Every link in rows 0 to 59 points
        // into 0 to 59, so moves never reach the -1 rows 60 to 63.
        currentNode = nodeLinks[currentNode][direction];
        cursorX = nodePositions[currentNode][0];
        cursorY = nodePositions[currentNode][1];
    }
}

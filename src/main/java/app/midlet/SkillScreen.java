/*
 * Draws the skill-tree tab and runs its menus. Nineteen skill nodes sit at layout regions 4 to 22
 * and are drawn with link lines, "level/max" labels, the free skill points and a description panel
 * that scrolls itself. Input is a two-level state machine: subMode 0 gives focus to the tab strip
 * and subMode 1 to the tree. Within the tree, mode selects browsing (0), the slot-assignment
 * dialog (1), the description viewer (2) or the option menu (3). Fire on a skill builds the option
 * menu from optionFlags, whose entries lead to upgrade, slot assignment or viewing. Key 0 refunds
 * all skill levels for gold. Skill facts are read from renderer.skillData by field number through
 * GameCanvas.readPackedValue: 0 name, 5 links, 6 neighbours, 7 description, 9 max level, 10
 * prerequisites.
 */
package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SkillScreen extends BaseScreen {

    /**
     * infoScrollPos is the first wrapped line shown in the mode 2 description viewer.
     */
    private int infoScrollPos;
    /**
     * scrollTicks counts paints within one auto-scroll cycle, and scrollOffset is how many pixels
     * the description panel text has moved up. Both are zeroed whenever the selection or focus
     * changes.
     */
    private short scrollTicks;
    private short scrollOffset;
    /**
     * selectedSlot is the cursor over the five slots of the assignment dialog. It is reset to 0
     * whenever that dialog closes.
     */
    private byte selectedSlot;
    private String[] lines = new String[]{""};

    public SkillScreen(GameHost ctx) {
        super(ctx);
        renderer = ctx.canvas;
        selected = 0;
        scrollOffset = 0;
        scrollTicks = 0;
    }

    final void paint(Graphics graphics) {
        drawFrame(graphics, screenIndex, 0);
        short[] treeTopLeft;
        short treeLeft = (treeTopLeft = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 2))[0];
        short treeTop = treeTopLeft[1];
        short[] treeBottomRight;
        short treeRight = (treeBottomRight = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 3))[0];
        short treeBottom = treeBottomRight[1];
        renderer.drawSprite(graphics, renderer.sheet, treeLeft + 52, treeTop + 3, 22, 15, null);
        renderer.drawSprite(graphics, renderer.sheet, treeLeft + 108, treeTop + 3, 22, 16, null);
        renderer.drawSprite(graphics, renderer.sheet, treeLeft + 108, treeTop + 3, 22, 17, null);
        // Everything drawn into the tree area is clipped to the panel's inner rectangle, so nodes
        // and lines outside it are cut off.
        graphics.setClip(treeLeft + 4, treeTop + 4, treeRight - treeLeft - 7, treeBottom - treeTop - 8);
        String[] parts = new String[]{""};
        short[] cursorPt;
        // The cursor is placed relative to the selected skill's own region (selected + 4), shifted
        // by 58 on each axis.
        int cursorX = (cursorPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, selected + 4))[0] - 58;
        int cursorY = cursorPt[1] - 58;
        byte skillCount = 19;
        short[] firstSkillPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 4);
        // originX and originY shift every node so that skill 0 lands at the screen centre minus
        // 58. A node is drawn at skillX - originX = skillX - firstSkillPt[0] + screenW/2 - 58, so
        // for skill 0 the result is screenW/2 - 58.
        short originX = (short) ((firstSkillPt[0] - GameCanvas.screenW / 2) + 58);
        short originY = (short) ((firstSkillPt[1] - GameCanvas.screenH / 2) + 58);
        // lines from each skill to the skills it depends on
        for (int i = 0; i < skillCount; i++) {
            short[] skillPt;
            short skillX = (skillPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, i + 4))[0];
            short skillY = skillPt[1];
            // Field 5 is a '/'-separated list of skill indices. The first entry is always linked,
            // while later entries are linked only when they are not 0, and an empty field draws no
            // lines. parts is reused, so the split result is overwritten on the next iteration.
            GameCanvas.readPackedValue(renderer.skillData, i, 5, 0, parts, false);
            if (!parts[0].equals("")) {
                graphics.setColor(0);
                parts = GameCanvas.splitString(parts[0], '/');
                short[] linkPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, Integer.parseInt(parts[0]) + 4);
                graphics.drawLine(skillX - originX, skillY - originY, linkPt[0] - originX, linkPt[1] - originY);
                for (int n = 1; n < parts.length; n++) {
                    if (Integer.parseInt(parts[n]) != 0) {
                        short[] otherPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, Integer.parseInt(parts[n]) + 4);
                        graphics.drawLine(skillX - originX, skillY - originY, otherPt[0] - originX, otherPt[1] - originY);
                    }
                }
            }
        }
        for (int i = 0; i < skillCount; i++) {
            short[] skillPt;
            short skillX = (skillPt = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, i + 4))[0];
            short skillY = skillPt[1];
            // The clip array is {left, top, right, bottom} of the inner tree area. Node sprites
            // and labels use it to clip themselves, because the Graphics clip set earlier is not
            // enough for them.
            short[] clip = {(short) (treeLeft + 4), (short) (treeTop + 4), (short) (treeRight - 3), (short) (treeBottom - 4)};
            renderer.drawSprite(graphics, renderer.sheet, skillX - originX, skillY - originY, 8, 29, clip);
            renderer.drawSprite(graphics, renderer.sheet, skillX - originX, skillY - originY, 8, i, clip);
            // The label is the player's current level (skillTable[i][1]), then "/", then the
            // maximum level from field 9. The upgrade action uses the same maximum.
            String label = (new StringBuffer(String.valueOf(engine.player.skillTable[i][1]))).append("/").toString() + GameCanvas.readPackedValue(engine.canvas.skillData, i, 9, 0, null, false);
            engine.canvas.drawFontString(graphics, skillX - originX - 8, skillY - originY - 14, label, false, clip, 6, 5);
        }
        renderer.drawSprite(graphics, renderer.sheet, (GameCanvas.screenW / 2 + 15), (treeBottom - renderer.font.getHeight()) - 2, 16, 21, null);
        engine.canvas.drawFontString(graphics, GameCanvas.screenW / 2 + 15 + renderer.font.stringWidth("Điểm: "), ((treeBottom - renderer.font.getHeight()) - 2) + 1, new StringBuffer().append(engine.player.skillPoints).toString(), false, null, 14, 5);
        renderer.drawSprite(graphics, renderer.sheet, treeLeft + 15, (treeBottom - renderer.font.getHeight()) - 2, 16, 22, null);
        renderer.drawSprite(graphics, renderer.sheet, treeLeft + 15, (treeBottom - renderer.font.getHeight()) - 2, 16, 23, null);

        short[] descTopLeft;
        short descLeft = (descTopLeft = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 23))[0];
        short descTop = descTopLeft[1];
        short[] descBottomRight = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 24);
        renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2, descTop, 17, -1, null);
        // The description panel gets its own clip so that scrolled lines disappear at its edges.
        // This replaces the tree clip.
        graphics.setClip(descLeft + 2, descTop + 2, descBottomRight[0] - descLeft - 4, descBottomRight[1] - descTop - 8);
        String title = (new StringBuffer(String.valueOf(""))).append(getSkillName(selected)).append(":").toString();
        GameCanvas.readPackedValue(renderer.skillData, selected, 7, 0, parts, false);
        String text = title + parts[0];
        renderer.font.stringWidth(text);
        if (subMode == 1) {
            // The text is re-wrapped on every paint to the panel width minus 10. The result is
            // kept in lines.
            lines = renderer.wrapText(text, descBottomRight[0] - descLeft - 10, false, 0, true);
            int height = descBottomRight[1] - descTop;
            // The first line starts so that a two-line block is centred vertically in the panel,
            // plus 2 pixels.
            int lineY = (descTop + (descBottomRight[1] - descTop - (renderer.lineHeight << 1)) / 2) + 2;
            for (int i = 0; i < height && i < lines.length; i++) {
                GameCanvas.drawTwoToneText(lines[i], GameCanvas.screenW / 2 - (descBottomRight[0] - descLeft) / 2 + 5 + 1, lineY - scrollOffset, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                lineY += renderer.lineHeight;
            }
            // slowly scroll descriptions longer than two lines
            if (lines.length > 2 && mode == 0) {
                scrollTicks++;
                if (scrollTicks > renderer.lineHeight) {
                    if (scrollTicks <= renderer.lineHeight << 1) {
                        scrollOffset++;
                    } else {
                        scrollTicks = 0;
                    }
                }
                if (scrollOffset > (lines.length - 2) * renderer.lineHeight) {
                    scrollTicks = 0;
                    scrollOffset = 0;
                }
            }
        }

        if (cursorX != -1 && cursorY != -1 && subMode == 1) {
            int bounce = 1;
            if (mode == 0) bounce = (engine.ticks[0] / 2) % 3 + 1;
            renderer.drawSprite(graphics, renderer.sheet, cursorX + bounce, cursorY + bounce, 5, 2, null);
        }
        // The full-screen clip is restored before the dialogs so that they are not cut by the
        // description clip.
        graphics.setClip(0, 0, GameCanvas.screenW, GameCanvas.screenH);
        // slot assignment dialog
        if (mode == 1) {
            // The assignment dialog shows five slots 24 pixels apart. Each slot is labelled by
            // texts[55 + slot] and overlays its assigned skill unless skillSlots holds -1 (empty).
            renderer.drawBox(graphics, (GameCanvas.screenW / 2 - 72 - 5), GameCanvas.screenH / 2 - 36, 154, 72, 15196085, 16, 16, 1, 5, 3);
            for (int slot = 0; slot < 5; slot++) {
                short slotX = (short) ((GameCanvas.screenW / 2 - 72 + 24) + slot * 24);
                short slotY = (short) ((GameCanvas.screenH / 2 - 36 + 8) + 10);
                renderer.drawSprite(graphics, renderer.sheet, slotX, slotY, 8, 29, null);
                if (engine.player.skillSlots[slot] != -1) {
                    engine.canvas.drawSprite(graphics, engine.canvas.sheet, slotX, slotY, 8, engine.player.skillSlots[slot], null);
                }
                GameCanvas.drawTwoToneText(engine.texts[slot + 55], slotX - renderer.font.stringWidth(engine.texts[slot + 55]) / 2, slotY + 15, graphics, 5912108, 13669736, Graphics.TOP | Graphics.LEFT);
                if (slot == selectedSlot) {
                    int bounce = (engine.ticks[0] / 2) % 3 + 1;
                    renderer.drawSprite(graphics, renderer.sheet, slotX + bounce, slotY + bounce, 5, 2, null);
                }
            }
            drawMenuKey(graphics, (GameCanvas.screenW / 2 - 72), GameCanvas.screenH / 2 + 36, 3);
        }
        // skill description dialog
        if (mode == 2) {
            renderer.drawBox(graphics, (GameCanvas.screenW / 2 - 76 - 5), GameCanvas.screenH / 2 - 72, 162, 144, 15196085, 16, 16, 1, 5, 3);
            GameCanvas.readPackedValue(renderer.skillData, selected, 7, 0, parts, false);
            // The viewer wraps "name:\n" plus the field 7 description to 142 pixels and draws from
            // infoScrollPos. handleKey builds the same wrapped text so that its scroll limit
            // matches.
            String[] info = renderer.wrapText(((new StringBuffer(String.valueOf(getSkillName(selected)))).append(":\n").toString()) + parts[0], 142, false, 0, true);
            Dialog.of(engine).drawText(graphics, GameCanvas.screenW / 2 - 76 + 5, GameCanvas.screenH / 2 - 72 + 5, 162, 139, info, infoScrollPos, null, 5912108, 13669736, false);
            // This is the number of lines that fit in the 134-pixel text area. The arrows and the
            // clamp in handleKey both use it, so they must stay the same.
            int visibleLines = 134 / renderer.lineHeight;
            if (infoScrollPos > 0) {
                renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2 - 10, GameCanvas.screenH / 2 + 72 - 15, 4, 2, null);
            }
            // The down arrow appears while lines remain below the last visible one.
            if (infoScrollPos + visibleLines < info.length) {
                renderer.drawSprite(graphics, renderer.icons, GameCanvas.screenW / 2 - 10 + 12, GameCanvas.screenH / 2 + 72 - 15, 4, 3, null);
            }
            drawMenuKey(graphics, (GameCanvas.screenW / 2 - 76), GameCanvas.screenH / 2 + 72, 2);
        }

        // option menu
        if (mode == 3) {
            int rowHeight = 24;
            // The box is one 24-pixel row per option plus one extra row, centred vertically. For
            // two options the box is 72 pixels tall.
            short boxHeight = (short) (24 * (optionIds.length + 1));
            renderer.drawBox(graphics, (GameCanvas.screenW / 2 - 36 - 5), GameCanvas.screenH / 2 - boxHeight / 2, 82, boxHeight, 15196085, 16, 16, 1, 5, 3);
            drawMenuKey(graphics, GameCanvas.screenW / 2 - 36, (GameCanvas.screenH / 2 + boxHeight / 2), 3);
            // The menu's left edge, first-row top, width and row height are stored on the renderer
            // as touchX, touchY, touchW and touchRowH while the menu is drawn.
            renderer.touchX = GameCanvas.screenW / 2 - 36;
            renderer.touchY = (GameCanvas.screenH / 2 - boxHeight / 2 + 24) + 5;
            renderer.touchW = 72;
            renderer.touchRowH = rowHeight - 4;
            for (int item = 0; item < optionIds.length; item++) {
                // Each row draws the sprite whose frame number is the option id, so ids 1, 3 and 8
                // pick their own images.
                renderer.drawSprite(graphics, renderer.sheet, GameCanvas.screenW / 2, (GameCanvas.screenH / 2 - boxHeight / 2 + 5 + 3) + item * rowHeight, 22, optionIds[item], null);
                if (item == menuIndex) {
                    int bounce = (engine.ticks[0] / 2) % 3 + 1;
                    renderer.drawSprite(graphics, renderer.sheet, GameCanvas.screenW / 2 + 5 + bounce + 1, (GameCanvas.screenH / 2 - boxHeight / 2 + 5 + item * rowHeight + 10) + bounce, 5, 2, null);
                }
            }
        }

        short[] keyPos = renderer.getRegion(null, renderer.layout, GameCanvas.screenW / 2, GameCanvas.screenH / 2, screenIndex, 1);
        drawMenuKey(graphics, GameCanvas.screenW - keyPos[0], keyPos[1], 3);
        // Clearing the dirty flag after painting means that only the next handleKey (which ORs in
        // 1) asks for another paint.
        engine.dirty = 0;
    }

    final void handleKey(int keyCode) {
        switch (keyCode) {
            // Back first leaves tree browsing for the tab strip and resets the selection and
            // scroll. Otherwise it acts by mode: mode 0 exits the screen, and the return skips the
            // update at the end. Modes 1 to 3 close their dialog back to browsing, and only the
            // option menu clears its flags.
            case -7:
                if (subMode == 1 && mode == 0) {
                    subMode = 0;
                    scrollOffset = 0;
                    scrollTicks = 0;
                    selected = 0;
                } else {
                    switch (mode) {
                        case 0:
                            engine.menuOpen = false;
                            scrollOffset = 0;
                            scrollTicks = 0;
                            selected = 0;
                            goBack();
                            return;
                        case 1:
                            selectedSlot = 0;
                            mode = 0;
                            break;
                        case 3:
                            menuIndex = 0;
                            resetActionFlags();
                            mode = 0;
                            break;
                        case 2:
                            mode = 0;
                            break;
                    }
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
                // In tab focus, the horizontal keys change screen and down enters the tree. Up
                // does nothing here.
                if (subMode == 0) {
                    if (keyCode == -4 || keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM6) {
                        switchScreen(keyCode, screenIndex);
                    }
                    if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                        scrollOffset = 0;
                        scrollTicks = 0;
                        subMode = 1;
                    }
                } else if (mode == 0) {
                    scrollOffset = 0;
                    scrollTicks = 0;
                    // neighbouring skills in each direction
                    String[] neighbours = {""};
                    GameCanvas.readPackedValue(renderer.skillData, selected, 6, 0, neighbours, false);
                    if (!neighbours[0].equals("")) {
                        String[] split = GameCanvas.splitString(neighbours[0], '/');
                        if (keyCode == -2 || keyCode == Canvas.KEY_NUM8) {
                            selected = (short) Integer.parseInt(split[0]);
                        } else if (keyCode == -4 || keyCode == Canvas.KEY_NUM6) {
                            selected = (short) Integer.parseInt(split[1]);
                        } else if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                            selected = (short) Integer.parseInt(split[2]);
                        } else {
                            selected = (short) Integer.parseInt(split[3]);
                        }
                    }
                } else if (mode == 1) {
                    // The slot cursor moves over five positions, matching the five slots the
                    // dialog draws.
                    selectedSlot = (byte) GameCanvas.moveSelection(selectedSlot, 5, keyCode, 1);
                } else if (mode == 2) {
                    String[] description = {""};
                    GameCanvas.readPackedValue(renderer.skillData, selected, 7, 0, description, false);
                    String[] info = renderer.wrapText(((new StringBuffer(String.valueOf(getSkillName(selected)))).append(":\n").toString()) + description[0], 142, false, 0, true);
                    int visibleLines = 134 / renderer.lineHeight;
                    // Scrolling is allowed only when the text is taller than the view, over
                    // info.length - visibleLines + 1 positions. With 10 lines and 5 visible lines,
                    // infoScrollPos ranges from 0 to 5, so the last line ends at the bottom.
                    if (info.length > visibleLines)
                        infoScrollPos = GameCanvas.moveSelection(infoScrollPos, info.length - visibleLines + 1, keyCode, 2);
                } else if (mode == 3) {
                    menuIndex = (byte) GameCanvas.moveSelection(menuIndex, optionIds.length, keyCode, 2);
                }
                renderer.resetInput();
                break;

            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                // Fire in tab focus enters the tree, keeping the current selection.
                if (subMode == 0) {
                    scrollOffset = 0;
                    scrollTicks = 0;
                    subMode = 1;
                } else if (mode == 0) {
                    // optionFlags lists which menu entries to build. Upgrade (1) and view (8) are
                    // always set. Assign (3) is set only for skills whose type is not 1. The flags
                    // are not cleared here, so an earlier skill can leave 3 set.
                    optionFlags[1] = 1;
                    if (SkillInfo.getType((byte) selected) != 1) {
                        optionFlags[3] = 1;
                    }
                    optionFlags[8] = 1;
                    int count = 0;
                    for (int i = 0; i < optionFlags.length; i++) {
                        if (optionFlags[i] == 1) {
                            count++;
                        }
                    }
                    // optionIds holds the indices of the set flags in ascending order, and the
                    // switch below uses those indices.
                    optionIds = new byte[count];
                    int index = 0;
                    for (int i = 0; i < optionFlags.length; i++) {
                        if (optionFlags[i] == 1) {
                            optionIds[index] = (byte) i;
                            index++;
                        }
                    }
                    mode = 3;
                } else if (mode == 1) {
                    // The chosen slot takes the selected skill, and any other of the six
                    // skillSlots entries holding that skill is cleared to -1, so a skill occupies
                    // at most one slot.
                    engine.player.skillSlots[selectedSlot] = (byte) selected;
                    for (int i = 0; i < 6; i++) {
                        if ((i != selectedSlot) && (selected == engine.player.skillSlots[i])) {
                            engine.player.skillSlots[i] = -1;
                        }
                    }
                    selectedSlot = 0;
                    mode = 0;
                } else if (mode == 3) {
                    // optionIds maps the menu row to an option id: 1 is upgrade, 3 is assign and 8
                    // is view. Each option ends by calling resetActionFlags.
                    switch (optionIds[menuIndex]) {
                        case 1: { // upgrade
                            String[] requirement = {""};
                            // Field 10 holds up to three '%'-separated "skill/level" pairs, and a
                            // skill index of -1 means no requirement. The upgrade is refused if
                            // any listed skill is below its required level.
                            GameCanvas.readPackedValue(renderer.skillData, selected, 10, 0, requirement, false);
                            byte maxLevel = (byte) GameCanvas.readPackedValue(engine.canvas.skillData, selected, 9, 0, null, false);
                            // up to three "skill/level" prerequisites separated by '%'
                            String[] prerequisites = GameCanvas.splitString(requirement[0], '%');
                            boolean unlocked = true;
                            String[] first = GameCanvas.splitString(prerequisites[0], '/');
                            if (Integer.parseInt(first[0]) != -1 && engine.player.skillTable[Integer.parseInt(first[0])][1] < Integer.parseInt(first[1])) {
                                unlocked = false;
                            }
                            if (prerequisites.length > 1) {
                                String[] second = GameCanvas.splitString(prerequisites[1], '/');
                                if (Integer.parseInt(second[0]) != -1 && engine.player.skillTable[Integer.parseInt(second[0])][1] < Integer.parseInt(second[1])) {
                                    unlocked = false;
                                }
                            }
                            if (prerequisites.length > 2) {
                                String[] third = GameCanvas.splitString(prerequisites[2], '/');
                                if (Integer.parseInt(third[0]) != -1 && engine.player.skillTable[Integer.parseInt(third[0])][1] < Integer.parseInt(third[1])) {
                                    unlocked = false;
                                }
                            }
                            // An upgrade also needs the level to be below the field 9 maximum and
                            // at least one free point. On success, the level rises by one, one
                            // point is spent and fields 1, 8 and 4 are copied into table columns
                            // 3, 5, 2 and 4 (field 4 goes into both 2 and 4). Each outcome shows
                            // its own message and returns to browsing.
                            if (unlocked) {
                                if (engine.player.skillTable[selected][1] < maxLevel) {
                                    if (engine.player.skillPoints >= 1) {
                                        engine.player.skillTable[selected][1]++;
                                        engine.player.skillPoints -= 1;
                                        engine.player.skillTable[selected][3] = (byte) GameCanvas.readPackedValue(engine.canvas.skillData, selected, 1, 0, null, false);
                                        engine.player.skillTable[selected][5] = (byte) GameCanvas.readPackedValue(engine.canvas.skillData, selected, 8, 0, null, false);
                                        byte value = (byte) GameCanvas.readPackedValue(engine.canvas.skillData, selected, 4, 0, null, false);
                                        engine.player.skillTable[selected][2] = value;
                                        engine.player.skillTable[selected][4] = value;
                                    } else {
                                        Dialog.of(engine).show(engine.texts[93] + "1", null, 2);
                                    }
                                } else {
                                    Dialog.of(engine).show(engine.texts[94], null, 2);
                                }
                            } else {
                                Dialog.of(engine).show("Cần thành thạo kĩ năng trước", null, 2);
                            }
                            mode = 0;
                            resetActionFlags();
                            break;
                        }
                        case 3: // assign to a slot
                            // Only a skill with at least one level can be put in a slot. If it has
                            // one, the slot dialog opens with the cursor kept from its last close
                            // (always 0).
                            if (engine.player.skillTable[selected][1] > 0) {
                                menuIndex = 0;
                                mode = 1;
                            } else {
                                Dialog.of(engine).show(engine.texts[96], null, 2);
                            }
                            resetActionFlags();
                            break;
                        case 8: // view
                            // The viewer always opens scrolled to its top.
                            infoScrollPos = 0;
                            menuIndex = 0;
                            mode = 2;
                            resetActionFlags();
                            break;
                    }
                }
                renderer.resetInput();
                break;
            case Canvas.KEY_NUM0:
                // The reset works only while browsing the tree with no dialog open, and only after
                // the player confirms.
                if (subMode != 0) {
                    if (mode == 0) {
                        if (Dialog.of(engine).confirm("Xác nhận cần 10000 Gold để reset điểm ?", 0)) {
                            if (engine.player.gold >= 10000) {
                                engine.player.gold -= 10000;
                                // The refund is the sum of all levels. For example, levels 3, 2
                                // and 0 return 5 points. All levels are then zeroed, all six slots
                                // are emptied and the four active-skill flags are cleared.
                                int total = 0;
                                for (int i = 0; i < engine.player.skillTable.length; i++) {
                                    total += engine.player.skillTable[i][1];
                                }
                                engine.player.skillPoints += total;
                                for (int i = 0; i < engine.player.skillTable.length; i++) {
                                    engine.player.skillTable[i][1] = 0;
                                }
                                for (int i = 0; i < 6; i++) {
                                    engine.player.skillSlots[i] = -1;
                                }
                                engine.player.skillOneActive = false;
                                engine.player.skillTwoActive = false;
                                engine.player.skillThreeActive = false;
                                engine.player.skillFourActive = false;
                                Dialog.of(engine).show(engine.texts[90], null, 2);
                            } else {
                                Dialog.of(engine).show("Gold chưa đủ", null, 2);
                            }
                        }
                    }
                }
                renderer.resetInput();
                break;
        }
        // Every path except the exit marks this screen as index 2 and requests a repaint.
        screenIndex = 2;
        engine.dirty |= 1;
    }

    /**
     * A skill's name is field 0 of its packed data.
     */
    private String getSkillName(int i) {
        String[] name = {""};
        GameCanvas.readPackedValue(renderer.skillData, i, 0, 0, name, false);
        return name[0];
    }

}

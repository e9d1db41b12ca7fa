package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of the eleven menu screens. GameHost opens screen N in game state 6 + N (PetMenu, 10, in
 * state 17), keeps it as screens[0], calls handleKey every tick and paint in render while
 * screenIndex is not -1.
 *
 * <p>Item rows have 11 fields: [0] id (a stone's id is offset by the player's stoneOffset, as in
 * stock), [1] kind (0 equipment, 1 consumable, 2 stone, 3 material), [2] count, [3] type,
 * [4] enchantment, [5..7] gem sockets, [8] refine level, [9] bonus flag, [10] icon. Rows are
 * display copies; the methods below change the player's own items, itemGrid, stock and
 * equipment.</p>
 */
abstract class BaseScreen {

    /** Open screen, 0..10 or -1 for none; also the screen's layout group. */
    static byte screenIndex = -1;
    /** 0 tab mode (left/right switch screens), 1 selection mode; PetMenu's modes 0..6. */
    static byte subMode;
    /** Focus inside selection mode: 0 the upper row, 1 the item grid. */
    static byte tab;

    GameHost engine;
    GameCanvas renderer;
    int screenW, screenH;
    /** Grid or list: {columns, visible rows, cell spacing or row height}. */
    byte[] gridParams = new byte[3];
    /** Cells or entries shown. */
    short itemCount;
    short[][] rows;
    /** ForgePanel: the stock rows (references) with a count; rowRefs: index in player.items or -1. */
    short[][] items;
    short[] rowRefs;
    /** Per recipe row: {type, id, amount} of up to three requirements. */
    short[][] rowData;
    short cursor, selected, menuIndex;
    /** Open popup, 0 = none. */
    byte mode;
    /** Actions offered in a popup, and their indexes in ascending order. */
    byte[] optionFlags = new byte[10];
    byte[] optionIds;
    /** Change of the ten shown stats if the previewed row were equipped. */
    int deltaHp, deltaMp, deltaAtk, deltaDef, deltaDodge, deltaCrit, deltaRes, deltaLuck, deltaEva, deltaAcc;

    BaseScreen(GameHost ctx) {
        engine = ctx;
        renderer = ctx.canvas;
        screenW = GameCanvas.screenW;
        screenH = GameCanvas.screenH;
    }

    abstract void paint(Graphics g);

    abstract void handleKey(int key);

    /** Closes the menu: back to the canvas's return state with the world repainted; the key is used up. */
    void goBack() {
        renderer.resetInput();
        engine.screens.removeAllElements();
        engine.screens.trimToSize();
        engine.stateField(0, engine.canvas.returnState, true);
        screenIndex = -1;
        engine.dirty |= 3;
    }

    /** Left or right in tab mode: opens the neighbouring screen of the ring 0..9 (states 6..15). */
    void switchScreen(int key, int index) {
        engine.stateField(0, 6 + (index + (key == -3 || key == '4' ? 9 : 1)) % 10, true);
        engine.screens.removeAllElements();
        engine.screens.trimToSize();
    }

    /** Background and the boxes of layout group id. */
    void drawFrame(Graphics g, int id, int variant) {
        g.setColor(variant == 0 ? 15196085 : 16771517);
        g.fillRect(0, 0, screenW, screenH);
        renderer.drawSprite(g, renderer.layout, screenW / 2, screenH / 2, id, -1, null);
    }

    /** Soft-key hints: mask 1 confirm (sheet group 13 part 0) at x, mask 2 back (part 1) at screenW - x. */
    void drawMenuKey(Graphics g, int x, int y, int mask) {
        if ((mask & 1) != 0) {
            renderer.drawSprite(g, renderer.sheet, x, y, 13, 0, null);
        }
        if ((mask & 2) != 0) {
            renderer.drawSprite(g, renderer.sheet, screenW - x, y, 13, 1, null);
        }
    }

    /** Distance from layout part (a, pa) to part (b, pb), vertical or horizontal. */
    int measureList(int a, int pa, int b, int pb, boolean vertical) {
        short[] p = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, a, pa);
        short[] q = renderer.getRegion(null, renderer.layout, screenW / 2, screenH / 2, b, pb);
        return vertical ? q[1] - p[1] : q[0] - p[0];
    }

    static int moveSelection(int value, int count, int key, int mode) {
        return GameCanvas.moveSelection(value, count, key, mode);
    }

    /** Grid cursor: +-1 on left/right, +-cols on up/down; down from above the last row may end on last. */
    static int moveSelection(int index, int rowCount, int cols, int last, int key) {
        int i = index + (key == -3 || key == '4' ? -1 : key == -4 || key == '6' ? 1
                : key == -1 || key == '2' ? -cols : key == -2 || key == '8' ? cols : 0);
        if (i > last && index / cols < rowCount - 1) {
            i = last;
        }
        return i < 0 || i > last ? index : i;
    }

    void resetActionFlags() {
        for (int i = 0; i < optionFlags.length; i++) {
            optionFlags[i] = 0;
        }
    }

    /**
     * Rebuilds rows. Source 1: the shop's stock. 2: the player's things; filter 0..7 equipment of
     * type filter + 1, 8 consumables and stones, 10 everything (also fills items and rowRefs).
     * 3: recipes of category filter (0..7 equipment type filter + 1, 8 consumables and stones),
     * with rowData. 4: the materials.
     */
    void loadRows(int source, int filter) {
        PlayerState p = engine.player;
        Vector v = new Vector();
        Vector d = new Vector();
        if (source == 1) {
            for (int i = 0; i < p.shopStock.length; i++) {
                short[] s = p.shopStock[i];
                if (s[0] != 0) {
                    short[] r = new short[11];
                    r[0] = (short) (s[0] == 2 ? s[1] + p.stoneOffset : s[1]);
                    r[1] = (short) (s[0] == 1 ? 0 : s[0] == 2 ? 2 : 1);
                    r[2] = s[2];
                    r[3] = s[3];
                    r[10] = s[4];
                    v.addElement(r);
                }
            }
        } else if (source == 3) {
            Vector[] tables = {renderer.equipData, renderer.consumableData, renderer.stoneData};
            for (int k = filter < 8 ? 0 : 1; k < (filter < 8 ? 1 : 3); k++) {
                for (int i = 0; i < tables[k].size() / 2 - 1; i++) {
                    String[] s = {""};
                    GameCanvas.readPackedValue(tables[k], i, 28, 0, s, false);
                    int type = GameCanvas.readPackedValue(tables[k], i, k == 2 ? 2 : 1, 0, null, false);
                    if (s[0].length() > 0 && (k > 0 || type == filter + 1)) {
                        short[] r = new short[11];
                        r[0] = (short) (k == 2 ? i + p.stoneOffset : i);
                        r[1] = (short) k;
                        r[2] = 1;
                        r[3] = (short) type;
                        r[10] = (short) GameCanvas.readPackedValue(tables[k], i, k == 2 ? 6 : 14, 0, null, false);
                        String[] q = GameCanvas.splitString(s[0], '%');
                        short[] req = new short[9];
                        for (int j = 0; j < 9 && j / 3 < q.length; j++) {
                            req[j] = (short) Integer.parseInt(GameCanvas.splitString(q[j / 3], '/')[j % 3]);
                        }
                        v.addElement(r);
                        d.addElement(req);
                    }
                }
            }
            rowData = new short[d.size()][];
            d.copyInto(rowData);
        } else {
            if (source == 2) {
                for (int i = 0; i < p.items.size(); i++) {
                    short[] e = (short[]) p.items.elementAt(i);
                    if (filter == 10 || e[3] == filter + 1) {
                        short[] r = new short[11];
                        System.arraycopy(e, 0, r, 0, 11);
                        v.addElement(r);
                        d.addElement(new Integer(i));
                    }
                }
                Vector s = new Vector();
                for (int i = 0; i < p.stock.length; i++) {
                    if (p.stock[i][2] > 0) {
                        s.addElement(p.stock[i]);
                    }
                }
                items = new short[s.size()][];
                s.copyInto(items);
            }
            if (source == 4 || filter >= 8) {
                addStacks(v, source == 4 ? p.equipment : p.stock);
            }
            if (filter == 10) {
                addStacks(v, p.equipment);
            }
            if (source == 2) {
                rowRefs = new short[v.size()];
                for (int i = 0; i < rowRefs.length; i++) {
                    rowRefs[i] = (short) (i < d.size() ? ((Integer) d.elementAt(i)).intValue() : -1);
                }
            }
        }
        rows = new short[v.size()][];
        v.copyInto(rows);
    }

    /** Rows of the stacks of t (stock or equipment) that hold something. */
    private static void addStacks(Vector v, short[][] t) {
        for (int i = 0; i < t.length; i++) {
            if (t[i][2] > 0) {
                short[] r = new short[11];
                System.arraycopy(t[i], 0, r, 0, 4);
                r[10] = t[i][4];
                v.addElement(r);
            }
        }
    }

    /** Cells for the loaded rows: whole pages of the grid, at least one. */
    short countRows(int flag) {
        int page = gridParams[0] * gridParams[1];
        return (short) (rows.length <= page ? page : (rows.length + page - 1) / page * page);
    }

    /**
     * Adds n (or removes -n) of an item to the player's things: materials (kind 3) and types above
     * 8 are stacks; equipment rows leave player.items one by one, matched on id and fields 4..9.
     */
    void changeItem(int id, int type, int n, int kind, int f4, int f5, int f6, int f7, int f8, int f9) {
        PlayerState p = engine.player;
        if (kind == 3) {
            p.equipment[id][2] += n;
        } else if (type > 8) {
            p.stock[id][2] += n;
        } else {
            for (int i = 0; i < p.items.size() && n < 0; i++) {
                short[] e = (short[]) p.items.elementAt(i);
                if (e[0] == id && e[4] == f4 && e[5] == f5 && e[6] == f6 && e[7] == f7 && e[8] == f8 && e[9] == f9) {
                    p.items.removeElementAt(i--);
                    n++;
                }
            }
        }
    }

    /** Gives n of the row's item; false when the bag refuses it. Equipment keeps the row's fields 4..9. */
    boolean addRow(short[] row, int n) {
        PlayerState p = engine.player;
        if (row[1] == 0) {
            for (; n > 0; n--) {
                if (!p.giveReward(row[0], 0, 1, false)) {
                    return false;
                }
                System.arraycopy(row, 4, (short[]) p.items.lastElement(), 4, 6);
            }
            return true;
        }
        return p.giveReward(row[1] == 2 ? row[0] - p.stoneOffset : row[0], row[1] == 1 ? 6 : row[1] == 2 ? 5 : 7, n, false);
    }

    /**
     * dir 1: the equipped piece of slot (row = itemGrid[slot]) leaves the slot, into the bag
     * unless drop. dir 0: the bag piece equal to row goes into slot, and rows is reloaded for it.
     */
    void moveEquip(short[] row, int dir, int slot, boolean drop) {
        PlayerState p = engine.player;
        short[] g = p.itemGrid[slot];
        if (dir == 1) {
            if (g[0] > 0 && !drop) {
                short[] e = new short[11];
                System.arraycopy(g, 0, e, 0, 11);
                e[0]--;
                p.items.addElement(e);
            }
            for (int i = 0; i < 11; i++) {
                g[i] = 0;
            }
        } else {
            for (int i = 0; i < p.items.size(); i++) {
                short[] e = (short[]) p.items.elementAt(i);
                int k = 3;
                while (k < 10 && e[k] == row[k]) {
                    k++;
                }
                if (e[0] == row[0] && k == 10) {
                    p.items.removeElementAt(i);
                    break;
                }
            }
            System.arraycopy(row, 0, g, 0, 11);
            g[0]++;
            g[1] = 0;
            g[2] = 1;
            loadRows(2, slot);
        }
        p.attributes[15 + slot] = g[0];
    }

    /**
     * Adds (sign 1) or removes (sign -1) what equipment record rec gives: its stats, attack,
     * defence and effects, the refine and gems of the slot holding it, and the set bonuses that
     * this piece completes or belongs to. Called with the piece in its slot.
     */
    void applyEquipBonus(int rec, int sign) {
        if (rec < 0) {
            return;
        }
        PlayerState p = engine.player;
        Vector t = renderer.equipData;
        short[][] grid = p.itemGrid;
        int s = 0;
        while (s < 8 && grid[s][0] != rec + 1) {
            s++;
        }
        p.attributes[12] += sign * GameCanvas.readPackedValue(t, rec, 7, 0, null, false);
        p.attributes[23] += sign * GameCanvas.readPackedValue(t, rec, 6, 0, null, false);
        addMasked(rec, 2, 3, sign);
        addMasked(rec, 8, 9, sign);
        if (s < 8) {
            int tier = GameCanvas.readPackedValue(t, rec, 13, 0, null, false);
            if (s == 0) {
                p.attributes[23] += sign * tier * 3 * GameHost.refineBonus(grid[0][8]);
            } else {
                p.attributes[12] += sign * tier * grid[s][8];
            }
            for (int k = 5; k < 8; k++) {
                for (int f = 0; f < 6 && grid[s][k] > 0; f++) {
                    int v = sign * GameCanvas.readPackedValue(renderer.consumableData, grid[s][k] + p.gemBase - 1, f + 3, 0, null, false);
                    if (f < 3) {
                        p.attributes[f + 7] += v;
                        if (f == 2) {
                            p.hitPoints[1] += v * 5;
                        }
                    } else if (f == 4) {
                        p.attributes[24] += v;
                        p.attributes[6] += v * 5;
                    } else {
                        p.statusTimers[f == 3 ? 0 : 4] += v;
                    }
                }
            }
        }
        int set = GameCanvas.readPackedValue(t, rec, 17, 0, null, false);
        int n = 0;
        for (int k = 0; k < 8 && set > 0; k++) {
            if (GameCanvas.readPackedValue(t, grid[k][0] - 1, 17, 0, null, false) == set) {
                n++;
            }
        }
        int size = GameCanvas.readPackedValue(t, rec, 16, 0, null, false);
        for (int k = 0; k < 8 && set > 0; k++) {
            if (GameCanvas.readPackedValue(t, grid[k][0] - 1, 17, 0, null, false) == set && (n == size || n > size && k == s)) {
                addMasked(grid[k][0] - 1, 18, 19, sign);
            }
        }
    }

    /** Mask field 2 (stats, values from field 3) or 8 / 18 (status timers, values from 9 / 19). */
    private void addMasked(int rec, int maskField, int field, int sign) {
        PlayerState p = engine.player;
        int m = GameCanvas.readPackedValue(renderer.equipData, rec, maskField, 0, null, false) & 255;
        for (int j = 0; j < (maskField == 2 ? 5 : 8); j++) {
            if ((m >> j & 1) == 1) {
                int v = sign * GameCanvas.readPackedValue(renderer.equipData, rec, field++, 0, null, false);
                if (maskField == 2) {
                    p.attributes[j + 5] += v;
                    if (j == 0) {
                        p.hitPoints[1] += v;
                    }
                } else {
                    p.statusTimers[j] += v;
                }
            }
        }
    }

    /** Fills the deltas with what equipping row instead of its slot's piece would change. */
    void previewStats(short[] row) {
        short[] g = engine.player.itemGrid[row[3] - 1];
        short[] old = new short[11];
        System.arraycopy(g, 0, old, 0, 11);
        int[] a = shownStats();
        applyEquipBonus(g[0] - 1, -1);
        System.arraycopy(row, 0, g, 0, 11);
        g[0]++;
        applyEquipBonus(row[0], 1);
        int[] b = shownStats();
        applyEquipBonus(row[0], -1);
        System.arraycopy(old, 0, g, 0, 11);
        applyEquipBonus(g[0] - 1, 1);
        deltaHp = b[0] - a[0];
        deltaMp = b[1] - a[1];
        deltaAtk = b[2] - a[2];
        deltaDef = b[3] - a[3];
        deltaDodge = b[4] - a[4];
        deltaCrit = b[5] - a[5];
        deltaRes = b[6] - a[6];
        deltaLuck = b[7] - a[7];
        deltaEva = b[8] - a[8];
        deltaAcc = b[9] - a[9];
    }

    private int[] shownStats() {
        PlayerState p = engine.player;
        short[] a = p.attributes;
        short[] t = p.statusTimers;
        return new int[] {p.hitPoints[1], a[6], a[23] + (a[7] << 1), a[12] + a[8] + a[9], t[1] + a[8] / 28,
                p.baseCrit + a[8] / 28 + a[24] / 14 + t[0], t[4], t[2], t[3], t[5]};
    }

    /** Gem sockets of equipment record rec (field 29). */
    byte slotCount(int rec) {
        return (byte) GameCanvas.readPackedValue(renderer.equipData, rec, 29, 0, null, false);
    }

    void drawValue(Graphics g, int x, int y, String s, int style) {
        renderer.drawFontString(g, x, y, s, false, null, style, 5);
    }
}

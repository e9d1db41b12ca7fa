package app.midlet;

import java.util.Vector;

/**
 * GameHost.spawner: the pool of projectiles and one-shot effects (Items), the pickups lying on the
 * ground, the drops of defeated units, and the rules the player's keys ask: room in the bag,
 * casting a skill, flying.
 */
final class ScreenRenderer {
    /** The player is flying: idle is action 12 and walking action 11 instead of 0 and 1. */
    static boolean flying;
    /** Bag cells: one per equipment piece and one per stone or consumable kind held. */
    private static final int BAG = 54;
    /** Unit drop kinds 1-5 (the triplet coding of the bag consumables) to giveReward kinds. */
    private static final byte[] KINDS = {-1, 0, 5, 6, 4, 7};

    /** Items; state[3] == -1 marks an idle one. GameHost refills it with 10 on stage entry. */
    Vector projectiles = new Vector(20);
    /** Pickups on the ground: short[5] {id, x, y, giveReward kind, count}. */
    Vector markers = new Vector();
    /** Tile offsets of the four drops of a unit; [0] also places a drop beside the player. */
    short[][] offsets = GameHost.directionOffsets;
    /** Values of script command 10, subs 0, 6-9 and 13-15: [sub][slot]. */
    byte[][] params = new byte[16][64];
    private final GameHost world;

    ScreenRenderer(GameHost world) {
        this.world = world;
    }

    /** The value skillTable[id][0] keeps: the action that casts skill id (13 + id; 6 beyond 18). */
    static byte skillSlot(int id) {
        return (byte)(id < 19 ? id + 13 : 6);
    }

    /**
     * Starts an idle Item (a new one when all are busy) with the sprite of kind {@code kind}:
     * animation row and facing dir, item type {@code type}, the owner's side as its team. Nothing
     * starts when the stage has no such sprite.
     */
    void spawnEffect(int x, int y, int dir, int kind, int type, Unit owner) {
        int s = sprite(kind);
        if (s >= 0) {
            Item it = null;
            for (int i = projectiles.size() - 1; i >= 0; i--) {
                if (((Item)projectiles.elementAt(i)).state[3] == -1) {
                    it = (Item)projectiles.elementAt(i);
                }
            }
            if (it == null) {
                projectiles.addElement(it = new Item(world));
            }
            it.init(x, y, world.canvas.frameTable[s], world.canvas.frameOffsets[s], kind, dir, type, owner, owner == null ? 0 : owner.state[13]);
        }
    }

    /** The first sprite of spriteGroups[1] whose kind (bits 4-9 of frameOffsets) is kind, or -1. */
    private int sprite(int kind) {
        short[] g = world.spriteGroups[1];
        for (int j = 0; j < g.length; j++) {
            if ((world.canvas.frameOffsets[g[j]] >> 4 & 63) == kind) {
                return g[j];
            }
        }
        return -1;
    }

    /** Effects of sprite kind {@code kind} on a w by h tile area around (tx, ty), each by chance percent. */
    void spawnArea(int kind, int w, int h, int tx, int ty, int chance) {
        short[] p = new short[2];
        for (int r = ty - h / 2; r < ty - h / 2 + h; r++) {
            for (int c = tx - w / 2; c < tx - w / 2 + w; c++) {
                if (world.random(100) < chance) {
                    world.mapToScreen(c, r, p);
                    spawnEffect(p[0], p[1], 0, kind, 80, null);
                }
            }
        }
    }

    /**
     * Shows on the player that potion id was used up by itself: row id (modulo the rows there
     * are) of the effect sprite of kind {@code kind}. It adds no pickup.
     */
    void showPotionEffect(int id, int kind, int count, boolean announce) {
        int s = sprite(kind);
        if (s >= 0) {
            spawnEffect(world.player.attributes[0], world.player.attributes[1], id % world.canvas.frameTable[s].length, kind, 80, null);
        }
    }

    /**
     * Rolls the four drops of a defeated unit (kind state[50+i], item attributes[16+i], chance
     * state[15+i]) into markers, one tile off its tile each. Kind 2 names a stone band as the
     * bag consumables do (tens digit, and the ones digit unless 0); kind 4 is gold give or take
     * 20 percent.
     */
    void onUnitDefeated(Unit u) {
        for (int i = 0; i < 4; i++) {
            int kind = u.state[50 + i];
            int id = u.attributes[16 + i];
            if (kind < 1 || kind > 5 || world.random(100) >= u.state[15 + i]) {
                continue;
            }
            if (kind == 2) {
                Vector c = new Vector();
                for (int k = 0; k <= world.canvas.stoneData.size() / 2 - 2; k++) {
                    int lv = GameCanvas.readPackedValue(world.canvas.stoneData, k, 4, 0, null, false);
                    if (lv / 10 == id / 10 && (id % 10 == 0 || lv % 10 == id % 10)) {
                        c.addElement(new Integer(k));
                    }
                }
                if (c.size() == 0) {
                    continue;
                }
                id = ((Integer)c.elementAt(world.random(c.size()))).intValue();
            } else if (kind == 4) {
                id += id * (world.random(41) - 20) / 100;
            }
            short[] p = world.mapToScreen(u.state[0] + offsets[i][0], u.state[1] + offsets[i][1], new short[2]);
            markers.addElement(new short[] {(short)id, p[0], p[1], KINDS[kind], (short)(kind == 4 ? 0 : 1)});
        }
    }

    void setParam(int sub, int slot, int amount) {
        params[sub][slot] = (byte)amount;
    }

    /**
     * Whether giveReward may add count of an item: a loss always, a stone or consumable already
     * held (type is not 1) always, otherwise only while a bag cell is free.
     */
    boolean canAdd(int id, int type, int count, boolean b) {
        PlayerState p = world.player;
        if (count <= 0 || type != 1 && p.stock[id][2] > 0) {
            return true;
        }
        int n = p.items.size();
        for (int k = 0; k < p.stock.length; k++) {
            if (p.stock[k][2] > 0) {
                n++;
            }
        }
        return n < BAG;
    }

    /**
     * Starts the action of the skill whose skillTable row this is (skillSlot of its id) facing
     * dir. Refused while flying and for the pet's skills 12 to 17 (actions 25 to 30).
     */
    boolean castSkill(Unit u, byte[] row, int dir) {
        int a = 0;
        for (int i = 0; i < u.skillTable.length; i++) {
            if (u.skillTable[i] == row) {
                a = skillSlot(i);
            }
        }
        if (flying || a == 0 || a > 24 && a < 31) {
            return false;
        }
        world.player.busy = false;
        u.setAction(dir, u.state[11], a);
        return true;
    }

    /** Takes off (hovering, action 12) or lands (idle) facing dir. */
    void fly(int dir) {
        flying = !flying;
        world.player.setAction(dir, world.player.state[11], flying ? 12 : 0);
    }
}

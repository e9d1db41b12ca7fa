package app.midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

/**
 * The save: save() writes the game and the bought features (canvas stateB and revives) as one
 * record of the record store, right after a purchase or a revive, and as the overlay of canvas
 * state 103 (the save point of script command 7). load reads it back in the same order.
 */
final class DiscountDialog {
    private static final String STORE = "save";
    private final GameHost world;
    private DataInputStream in;
    private DataOutputStream out;

    DiscountDialog(GameHost world) {
        this.world = world;
    }

    /** Writes the game; as the state-103 overlay it then closes and restores the canvas state. */
    void save() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            out = new DataOutputStream(b);
            io();
            byte[] d = b.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(d, 0, d.length);
            } else {
                rs.setRecord(1, d, 0, d.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        out = null;
        GameCanvas c = world.canvas;
        if (c.overlay == this) {
            c.overlay = null;
            c.dialogOpen = false;
            GameCanvas.state = c.previousState;
        }
    }

    /**
     * Reads the saved game into a host whose player and companion exist (after initLevel) and
     * returns {stage, tile x, tile y, facing} for enterStage; null when there is no save.
     */
    static short[] load(GameHost world) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, false);
            byte[] d = rs.getRecord(1);
            rs.closeRecordStore();
            DiscountDialog s = new DiscountDialog(world);
            s.in = new DataInputStream(new ByteArrayInputStream(d));
            return s.io();
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes (out set) or reads back (in set) every saved value, in one order. */
    private short[] io() throws IOException {
        GameHost h = world;
        PlayerState p = h.player;
        GameCanvas c = h.canvas;
        if (out != null) {
            p.writeState(out);
            h.companion.writeState(out);
        } else {
            p.readState(in);
            h.companion.readState(in);
        }
        int stage = i(h.stageId);
        p.experience = (int[])a(p.experience, 1);
        p.gold = i(p.gold);
        p.stock = s2(p.stock);
        p.equipment = s2(p.equipment);
        p.itemGrid = s2(p.itemGrid);
        p.shopStock = s2(p.shopStock);
        p.recentDrops = (short[])a(p.recentDrops, 2);
        p.tempBuffer = (short[])a(p.tempBuffer, 2);
        p.skillSlots = b(p.skillSlots);
        p.heroTable = b2(p.heroTable);
        int n = i(p.items.size());
        if (in != null) {
            p.items.removeAllElements();
        }
        for (int k = 0; k < n; k++) {
            Object e = a(in != null ? null : p.items.elementAt(k), 2);
            if (in != null) {
                p.items.addElement(e);
            }
        }
        p.statPoints = (short)i(p.statPoints);
        p.skillPoints = (short)i(p.skillPoints);
        p.lastPickup = (short)i(p.lastPickup);
        p.skillLevel = (short)i(p.skillLevel);
        p.selectedHero = (byte)i(p.selectedHero);
        p.turnCount = (short)i(p.turnCount);
        p.companionVisible = z(p.companionVisible);
        p.flagZ = z(p.flagZ);
        p.flagAb = z(p.flagAb);
        p.flagR = z(p.flagR);
        p.flagT = z(p.flagT);
        p.flagV = z(p.flagV);
        p.flagX = z(p.flagX);
        p.flagAp = z(p.flagAp);
        p.flagAd = z(p.flagAd);
        p.flagAf = z(p.flagAf);
        p.flagAk = z(p.flagAk);
        p.flagG = z(p.flagG);
        h.visited = b2(h.visited);
        h.slotStats = b2(h.slotStats);
        h.unlocks = b(h.unlocks);
        h.stageVisited = b(h.stageVisited);
        h.collected = b(h.collected);
        h.achievementDone = b(h.achievementDone);
        h.thresholds = b(h.thresholds);
        h.achievementPoints = (short)i(h.achievementPoints);
        h.killCount = (short)i(h.killCount);
        h.goldCount = (short)i(h.goldCount);
        h.comboCount = (short)i(h.comboCount);
        h.questCount = (short)i(h.questCount);
        h.craftCount = (short)i(h.craftCount);
        h.cardCount = (short)i(h.cardCount);
        h.coins = i(h.coins);
        c.stateTable = b(c.stateTable);
        c.stateB = b(c.stateB);
        c.revives = i(c.revives);
        return new short[] {(short)stage, p.state[0], p.state[1], p.state[9]};
    }

    private int i(int v) throws IOException {
        if (in != null) {
            return in.readInt();
        }
        out.writeInt(v);
        return v;
    }

    private boolean z(boolean v) throws IOException {
        return i(v ? 1 : 0) != 0;
    }

    /** An int[] (type 1) or short[] (type 2) through GameCanvas.writeArray and readArray. */
    private Object a(Object v, int type) throws IOException {
        if (in != null) {
            return GameCanvas.readArray(in, 0, type);
        }
        GameCanvas.writeArray(out, v, type);
        return v;
    }

    private short[][] s2(short[][] v) throws IOException {
        int n = i(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new short[n][];
        }
        for (int k = 0; k < n; k++) {
            v[k] = (short[])a(v[k], 2);
        }
        return v;
    }

    private byte[] b(byte[] v) throws IOException {
        int n = i(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new byte[n];
        }
        if (n > 0) {
            if (in != null) {
                in.readFully(v);
            } else {
                out.write(v);
            }
        }
        return v;
    }

    private byte[][] b2(byte[][] v) throws IOException {
        int n = i(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new byte[n][];
        }
        for (int k = 0; k < n; k++) {
            v[k] = b(v[k]);
        }
        return v;
    }
}

/*
 * Saving and loading share the io method, which runs in either direction depending on which of in
 * or out is set. Both directions therefore walk the same sequence of values, so a record written
 * by save is read back field for field. save serializes everything into a byte buffer before it
 * opens the record store. load builds a throwaway instance with only in set and returns the
 * position that io produces. If a value is added, removed or moved in io, a record written in the
 * old order will be read into the wrong fields.
 */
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
            // Passing true creates the store if it is absent. The store keeps a single record: the
            // first save adds it, which gives it id 1, and later saves overwrite record 1.
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(d, 0, d.length);
            } else {
                rs.setRecord(1, d, 0, d.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        // Any failure while writing or storing is swallowed, so the overlay below is still closed.
        // out is cleared because io chooses its direction by which stream is non-null.
        out = null;
        GameCanvas c = world.canvas;
        // The canvas state is restored only when this instance is the open overlay of state 103. A
        // save made after a purchase or a revive leaves the canvas untouched.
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
            // Passing false means no store is created, so a missing store or a missing record
            // throws. That exception is caught below and turned into a null result.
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
            // The player and the companion come first, in formats owned by their own writeState
            // and readState, which must stay in step with each other.
            p.writeState(out);
            h.companion.writeState(out);
        } else {
            p.readState(in);
            h.companion.readState(in);
        }
        // On reading, the stage is only returned and is not assigned to stageId; the caller passes
        // it on to enterStage.
        int stage = syncInt(h.stageId);
        p.experience = (int[])syncArray(p.experience, 1);
        p.gold = syncInt(p.gold);
        p.stock = syncShortRows(p.stock);
        p.equipment = syncShortRows(p.equipment);
        p.itemGrid = syncShortRows(p.itemGrid);
        p.shopStock = syncShortRows(p.shopStock);
        p.statPointsSpent = (short[])syncArray(p.statPointsSpent, 2);
        p.petStatPointsSpent = (short[])syncArray(p.petStatPointsSpent, 2);
        p.skillSlots = syncBytes(p.skillSlots);
        p.heroTable = syncByteRows(p.heroTable);
        // The item count is written ahead of the items. On reading, the list is emptied and then
        // refilled with that many short[] entries.
        int n = syncInt(p.items.size());
        if (in != null) {
            p.items.removeAllElements();
        }
        for (int k = 0; k < n; k++) {
            // While reading there is no element yet, so null is passed; syncArray ignores its
            // argument when in is set.
            Object e = syncArray(in != null ? null : p.items.elementAt(k), 2);
            if (in != null) {
                p.items.addElement(e);
            }
        }
        p.statPoints = (short)syncInt(p.statPoints);
        p.skillPoints = (short)syncInt(p.skillPoints);
        p.petStatPoints = (short)syncInt(p.petStatPoints);
        p.skillLevel = (short)syncInt(p.skillLevel);
        p.selectedHero = (byte)syncInt(p.selectedHero);
        p.turnCount = (short)syncInt(p.turnCount);
        p.companionVisible = syncFlag(p.companionVisible);
        p.flagZ = syncFlag(p.flagZ);
        p.flagAb = syncFlag(p.flagAb);
        p.flagR = syncFlag(p.flagR);
        p.flagT = syncFlag(p.flagT);
        p.flagV = syncFlag(p.flagV);
        p.flagX = syncFlag(p.flagX);
        p.flagAp = syncFlag(p.flagAp);
        p.flagAd = syncFlag(p.flagAd);
        p.petUnlocked = syncFlag(p.petUnlocked);
        p.flagAk = syncFlag(p.flagAk);
        p.flagG = syncFlag(p.flagG);
        h.visited = syncByteRows(h.visited);
        h.slotStats = syncByteRows(h.slotStats);
        h.scriptSwitches = syncBytes(h.scriptSwitches);
        h.stageVisited = syncBytes(h.stageVisited);
        h.collected = syncBytes(h.collected);
        h.achievementDone = syncBytes(h.achievementDone);
        h.thresholds = syncBytes(h.thresholds);
        h.achievementPoints = (short)syncInt(h.achievementPoints);
        h.killCount = (short)syncInt(h.killCount);
        h.forgeCount = (short)syncInt(h.forgeCount);
        h.comboCount = (short)syncInt(h.comboCount);
        h.arenaWins = (short)syncInt(h.arenaWins);
        h.hpPotionsUsed = (short)syncInt(h.hpPotionsUsed);
        h.mpPotionsUsed = (short)syncInt(h.mpPotionsUsed);
        h.coins = syncInt(h.coins);
        c.stateTable = syncBytes(c.stateTable);
        c.stateB = syncBytes(c.stateB);
        c.revives = syncInt(c.revives);
        // The tile position and facing come from p.state entries 0, 1 and 9 as readState left
        // them. save discards this return value.
        return new short[] {(short)stage, p.state[0], p.state[1], p.state[9]};
    }

    /**
     * While reading, the argument is ignored and the stored int is returned. While writing, the
     * argument is written and handed back, so every assignment in io leaves the value unchanged on
     * save.
     */
    private int syncInt(int v) throws IOException {
        if (in != null) {
            return in.readInt();
        }
        out.writeInt(v);
        return v;
    }

    private boolean syncFlag(boolean v) throws IOException {
        // Booleans are stored as full ints, 1 or 0.
        return syncInt(v ? 1 : 0) != 0;
    }

    /** An int[] (type 1) or short[] (type 2) through GameCanvas.writeArray and readArray. */
    private Object syncArray(Object v, int type) throws IOException {
        if (in != null) {
            return GameCanvas.readArray(in, 0, type);
        }
        GameCanvas.writeArray(out, v, type);
        return v;
    }

    private short[][] syncShortRows(short[][] v) throws IOException {
        // A length of -1 marks a null array, so null survives the round trip. With -1 the loop
        // does not run, and 0 gives an empty array.
        int n = syncInt(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new short[n][];
        }
        for (int k = 0; k < n; k++) {
            v[k] = (short[])syncArray(v[k], 2);
        }
        return v;
    }

    private byte[] syncBytes(byte[] v) throws IOException {
        int n = syncInt(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new byte[n];
        }
        // For a length of -1 or 0 no bytes follow the length, so nothing is written or read.
        if (n > 0) {
            if (in != null) {
                in.readFully(v);
            } else {
                out.write(v);
            }
        }
        return v;
    }

    private byte[][] syncByteRows(byte[][] v) throws IOException {
        int n = syncInt(v == null ? -1 : v.length);
        if (in != null) {
            v = n < 0 ? null : new byte[n][];
        }
        for (int k = 0; k < n; k++) {
            v[k] = syncBytes(v[k]);
        }
        return v;
    }
}

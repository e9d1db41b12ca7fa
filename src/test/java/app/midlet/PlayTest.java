package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Live play through the real MIDlet: each test starts a new game from the title (the MIDlet runs
 * once per JVM) and plays it with keys sent to the canvas.
 */
public class PlayTest {

    private static GameCanvas canvas;

    @Test
    public void newGameReachesLivePlay() throws Exception {
        GameCanvas canvas = newGame();
        assertEquals(0, canvas.game.stageId);
        assertEquals(3, canvas.game.player.state[0]);
        assertEquals(4, canvas.game.player.state[1]);
    }

    @Test
    public void wallCellStopsThePlayer() throws Exception {
        PlayerState p = newGame().game.player;
        walk(-2);
        // (3,7) is tile 2, flagged 15 (all four quarters blocked) in maps/0.txt.
        assertEquals(3, p.state[0]);
        assertEquals(6, p.state[1]);
        assertEquals(0, p.state[9]);
    }

    @Test
    public void chiefTalksPartByPartThenRemembersTheOffer() throws Exception {
        newGame();
        place(3, 3, 1);
        walk(-4);
        Emulator.press(canvas, -5);
        waitForText("Tr\u01b0\u1edfng l\u00e0ng: Ch\u00e0o c\u1eadu, ng\u01b0\u1eddi l\u1eef h\u00e0nh.");
        Emulator.press(canvas, -5);
        waitForText("Tr\u01b0\u1edfng l\u00e0ng: M\u1ed9t con s\u00f3i x\u00e1m \u0111ang qu\u1ea5y ph\u00e1 ph\u00eda nam l\u00e0ng. C\u1eadu gi\u00fap ta ch\u1ee9?");
        Emulator.press(canvas, -5);
        // Then he offers the quest of slot 0 on the quest screen (the runner waits with result
        // code 12); taking it sets its state to 1 and shows it on the world map (code 13).
        waitForResult(12);
        Emulator.press(canvas, -5);
        waitForResult(13);
        Emulator.press(canvas, -5);
        waitForPlay();
        assertEquals(1, canvas.game.slotStats[0][0]);
        // The talk raised visited[0][2]: the next one takes the second branch (dialog line 1).
        Emulator.press(canvas, -5);
        waitForText("Tr\u01b0\u1edfng l\u00e0ng: Con s\u00f3i x\u00e1m v\u1eabn c\u00f2n \u1edf ph\u00eda nam. H\u00e3y di\u1ec7t n\u00f3!");
        Emulator.press(canvas, -5);
        waitForPlay();
    }

    @Test
    public void exitLoadsStageOneAndItsGateStaysShutUnpaid() throws Exception {
        GameHost game = newGame().game;
        place(7, 18, 0);
        walk(-2);
        assertEquals(1, game.stageId);
        assertEquals(7, game.player.state[0]);
        assertEquals(17, game.player.state[1]);

        walk(-1);
        waitForText("C\u1ed5ng \u0111\u00e1 \u0111\u00e3 kh\u00f3a. C\u1ea7n k\u00edch ho\u1ea1t to\u00e0n b\u1ed9 tr\u00f2 ch\u01a1i \u0111\u1ec3 \u0111i ti\u1ebfp.");
        Emulator.press(canvas, -5);
        waitForPlay();
        assertEquals(10, game.player.state[1]);
        assertEquals(0, canvas.stateB[6]);

        // Paid, as a purchase would have marked it: the same word opens the way behind the gate.
        canvas.stateB[6] = 1;
        try {
            walk(-1);
            Emulator.waitFor(() -> game.player.state[1] == 6 && game.switchMode(0, 0, false) == 4);
            assertEquals(1, game.stageId);
        } finally {
            canvas.stateB[6] = 0;
        }
        // A new game after it starts on stage 0 again.
        assertEquals(0, newGame().game.stageId);
    }

    @Test
    public void scriptedWalkFindsThePathAroundTheFence() throws Exception {
        GameHost game = newGame().game;
        // Script words as a map holds them: kind 12, command 9 sub 0 sends the hero (unit 1) to
        // (3,9) behind the fence (2..4,7), sub 1 waits until he is there; run as the entry script.
        game.scripts[1] = new int[] {12 << 28 | 9 << 20 | 1 << 12 | 3 << 6 | 9, 12 << 28 | 9 << 20 | 1 << 17 | 1 << 12};
        game.runners.addElement(new ScriptRunner(1, 12, 0, null));
        canvas.returnState = 4;
        game.switchMode(0, 18, true);
        waitForPlay();
        assertEquals(3, game.player.state[0]);
        assertEquals(9, game.player.state[1]);
    }

    @Test
    public void petBoltHitsTheWolf() throws Exception {
        GameHost game = newGame().game;
        final Unit wolf = unitAt(8, 14);
        // The pet beside the player (as its screen's toggle puts it) with its first skill learnt,
        // away from the villagers: the wolf is the only unit it can aim at. The player strikes
        // nothing, so only the pet's bolt (ScreenRenderer.spawnEffect, Item) can wound the wolf.
        place(10, 17, 3);
        game.player.skillTable[12][1] = 1;
        game.companion.attributes[7] = 5;
        game.mapToScreen(10, 16, game.companion.attributes);
        game.companion.state[0] = 10;
        game.companion.state[1] = 16;
        game.player.companionVisible = true;
        await(() -> wolf.hitPoints[0] < wolf.hitPoints[1], 15000);
    }

    @Test
    public void defeatedWolfsDropsArePickedUpByWalkingOntoThem() throws Exception {
        PlayerState p = newGame().game.player;
        final Unit wolf = unitAt(8, 14);
        int potions = p.stock[0][2];
        wolf.hitPoints[0] = 1;
        place(8, 13, 0);
        for (int i = 0; i < 20 && !wolf.isFinished(false); i++) {
            Emulator.press(canvas, -5);
        }
        await(() -> canvas.game.spawner.markers.size() == 3, 3000);
        // Its drops (unit.txt): a small HP potion, wolf meat and gold, one tile off its tile each.
        for (int i = 0; i < 3 && canvas.game.spawner.markers.size() > 0; i++) {
            short[] m = (short[]) canvas.game.spawner.markers.lastElement();
            short[] t = canvas.game.convertPosition(m[1], m[2], null, true);
            place(t[0], t[1] - 1, 0);
            Emulator.hold(canvas, -2, 300);
        }
        assertEquals(0, canvas.game.spawner.markers.size());
        assertEquals(potions + 1, p.stock[0][2]);
        assertEquals(1, p.equipment[0][2]);
        assertTrue(p.gold >= 24 && p.gold <= 36);
    }

    @Test
    public void saveCrystalAsksAndSavesOnlyOnYes() throws Exception {
        PlayerState p = newGame().game.player;
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        place(5, 13, 2);
        walk(-1);
        p.hitPoints[0] = 1;
        askCrystal();
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        waitForPlay();
        assertEquals(p.hitPoints[1], p.hitPoints[0]);
        assertTrue(!saved());

        askCrystal();
        Emulator.press(canvas, -5);
        waitForPlay();
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertTrue(saved());
    }

    private static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("save");
    }

    /** Talks to the save crystal in front and waits for its question, the cursor on yes. */
    private static void askCrystal() throws InterruptedException {
        Emulator.press(canvas, -5);
        waitForText("Pha l\u00ea ph\u00e1t s\u00e1ng, m\u00e1u v\u00e0 n\u0103ng l\u01b0\u1ee3ng \u0111\u00e3 h\u1ed3i \u0111\u1ea7y.");
        Emulator.press(canvas, -5);
        waitForText(canvas.getString(4, 9));
    }

    private static Unit unitAt(int x, int y) {
        for (int i = 0; i < canvas.game.allies.size(); i++) {
            Unit u = (Unit) canvas.game.allies.elementAt(i);
            if (u.state[0] == x && u.state[1] == y) {
                return u;
            }
        }
        throw new AssertionError("no unit at " + x + "," + y);
    }

    private static void await(Emulator.Condition c, int ms) throws InterruptedException {
        for (int i = 0; i < ms / 25 && !c.met(); i++) {
            Thread.sleep(25);
        }
        assertTrue(c.met());
    }

    /** A new game from the title, in live play at the start of stage 0. */
    private static GameCanvas newGame() throws Exception {
        if (canvas == null) {
            return canvas = Emulator.newGame();
        }
        final PlayerState old = canvas.game.player;
        canvas.game.exitRequested = true;
        Emulator.waitFor(() -> GameCanvas.state == GameCanvas.TITLE);
        Emulator.press(canvas, -5);
        Emulator.waitFor(() -> canvas.game.player != old && canvas.game.player != null
                && canvas.game.switchMode(0, 0, false) == 4);
        return canvas;
    }

    /** Puts the player on the centre of tile (x, y) facing dir, as a long walk there would. */
    private static void place(int x, int y, int dir) {
        PlayerState p = canvas.game.player;
        canvas.game.mapToScreen(x, y, p.attributes);
        p.state[0] = (byte) x;
        p.state[1] = (byte) y;
        p.state[9] = (byte) dir;
        p.state[11] = (byte) dir;
    }

    /** Holds a direction key until the player has not moved for 300 ms. */
    private static void walk(int key) throws InterruptedException {
        PlayerState p = canvas.game.player;
        canvas.keyPressed(key);
        int last = -1;
        for (int i = 0; i < 100; i++) {
            Thread.sleep(300);
            int now = p.attributes[0] << 16 | p.attributes[1];
            if (now == last) {
                break;
            }
            last = now;
        }
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    private static void waitForPlay() throws InterruptedException {
        Emulator.waitFor(() -> shownText() == null && canvas.game.switchMode(0, 0, false) == 4);
    }

    /** Waits until the script runner on top waits for a screen with this result code. */
    private static void waitForResult(final int code) throws InterruptedException {
        Emulator.waitFor(() -> canvas.game.runners.size() > 0
                && ((ScriptRunner) canvas.game.runners.lastElement()).resultCode == code);
    }

    private static void waitForText(final String text) throws InterruptedException {
        Emulator.waitFor(() -> text.equals(shownText()));
    }

    /** The text of the message box on screen (its wrapped lines joined again), or null. */
    static String shownText() {
        try {
            Field shown = Dialog.class.getDeclaredField("shown");
            Field lines = Dialog.class.getDeclaredField("lines");
            shown.setAccessible(true);
            lines.setAccessible(true);
            Object d = shown.get(null);
            return d == null ? null : String.join(" ", (String[]) lines.get(d));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

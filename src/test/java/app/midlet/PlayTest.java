package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
    public void chiefTalksPartByPartThenRemembersTheOffer() throws Exception {
        newGame();
        Emulator.place(canvas.game, 3, 3, 1);
        Emulator.walk(canvas, -4);
        Emulator.press(canvas, -5);
        Emulator.waitForText("Tr\u01b0\u1edfng l\u00e0ng: Ch\u00e0o c\u1eadu, ng\u01b0\u1eddi l\u1eef h\u00e0nh.");
        Emulator.press(canvas, -5);
        Emulator.waitForText("Tr\u01b0\u1edfng l\u00e0ng: M\u1ed9t con s\u00f3i x\u00e1m \u0111ang qu\u1ea5y ph\u00e1 ph\u00eda nam l\u00e0ng. C\u1eadu gi\u00fap ta ch\u1ee9?");
        Emulator.press(canvas, -5);
        // Then he offers the quest of slot 0 on the quest screen (the runner waits with result
        // code 12); taking it sets its state to 1 and shows it on the world map (code 13).
        waitForResult(12);
        Emulator.press(canvas, -5);
        waitForResult(13);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        assertEquals(1, canvas.game.slotStats[0][0]);
        // The talk raised visited[0][2]: the next one takes the second branch (dialog line 1).
        Emulator.press(canvas, -5);
        Emulator.waitForText("Tr\u01b0\u1edfng l\u00e0ng: Con s\u00f3i x\u00e1m v\u1eabn c\u00f2n \u1edf ph\u00eda nam. H\u00e3y di\u1ec7t n\u00f3!");
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
    }

    @Test
    public void exitLoadsStageOneAndItsGateStaysShutUnpaid() throws Exception {
        GameHost game = newGame().game;
        Emulator.place(game, 7, 18, 0);
        Emulator.walk(canvas, -2);
        assertEquals(1, game.stageId);
        assertEquals(7, game.player.state[0]);
        assertEquals(17, game.player.state[1]);

        Emulator.walk(canvas, -1);
        Emulator.waitForText("C\u1ed5ng \u0111\u00e1 \u0111\u00e3 kh\u00f3a. C\u1ea7n k\u00edch ho\u1ea1t to\u00e0n b\u1ed9 tr\u00f2 ch\u01a1i \u0111\u1ec3 \u0111i ti\u1ebfp.");
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        assertEquals(10, game.player.state[1]);
        assertEquals(0, canvas.stateB[6]);

        // Paid, as a purchase would have marked it: the same word opens the way behind the gate.
        canvas.stateB[6] = 1;
        try {
            Emulator.walk(canvas, -1);
            Emulator.waitFor(() -> game.player.state[1] == 6 && game.stateField(0, 0, false) == 4);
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
        game.stateField(0, 18, true);
        Emulator.waitForPlay(canvas);
        assertEquals(3, game.player.state[0]);
        assertEquals(9, game.player.state[1]);
    }

    @Test
    public void saveCrystalAsksAndSavesOnlyOnYes() throws Exception {
        PlayerState p = newGame().game.player;
        try {
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        Emulator.place(canvas.game, 5, 13, 2);
        Emulator.walk(canvas, -1);
        p.hitPoints[0] = 1;
        Emulator.askCrystal(canvas);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        assertEquals(p.hitPoints[1], p.hitPoints[0]);
        assertTrue(!saved());

        Emulator.askCrystal(canvas);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertTrue(saved());
    }

    private static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("save");
    }

    /** A new game from the title, in live play at the start of stage 0. */
    private static GameCanvas newGame() throws Exception {
        return canvas = Emulator.newGame(canvas);
    }

    /** Waits until the script runner on top waits for a screen with this result code. */
    private static void waitForResult(final int code) throws InterruptedException {
        Emulator.waitFor(() -> canvas.game.runners.size() > 0
                && ((ScriptRunner) canvas.game.runners.lastElement()).resultCode == code);
    }
}

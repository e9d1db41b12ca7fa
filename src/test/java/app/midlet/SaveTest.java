package app.midlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Save at the save crystal of stage 0 and Continue from the title after the MIDlet starts again. */
public class SaveTest {

    private static GameCanvas canvas;

    @Test
    public void continueResumesTheSavedGameAfterARestart() throws Exception {
        canvas = Emulator.start();
        // No save yet: Continue says so and stays on the title.
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        Emulator.waitForText("Ch\u01b0a c\u00f3 tr\u00f2 ch\u01a1i \u0111\u00e3 l\u01b0u");
        Emulator.press(canvas, -5);
        Emulator.waitFor(() -> Emulator.shownText() == null);
        assertEquals(GameCanvas.TITLE, GameCanvas.state);

        Emulator.press(canvas, -1);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        final PlayerState p = canvas.game.player;
        // One step short of the next level: the wolf's experience raises it; its drops fly to the player.
        p.experience[0] = p.experience[1] - 1;
        Emulator.place(canvas.game, 8, 13, 0);
        for (int i = 0; i < 60 && (p.attributes[25] != 41 || p.gold == 0 || canvas.game.spawner.markers.size() > 0); i++) {
            Emulator.press(canvas, -5);
        }
        assertEquals(41, p.attributes[25]);
        assertTrue(p.gold > 0);

        // Stance one (skill 3) switched on before the save.
        p.skillTable[3][1] = 1;
        p.skillSlots[0] = 3;
        Emulator.press(canvas, '1');
        Emulator.waitFor(() -> p.skillOneActive);
        // The pet fed once (+5 hit points on its record's) before the save.
        int petHp = canvas.game.companion.hitPoints[1] += 5;
        // The crystal at (5,11): its line, "save?" and yes save through the state-103 overlay.
        Emulator.place(canvas.game, 5, 10, 0);
        Emulator.askCrystal(canvas);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        int gold = p.gold;
        short[][] stock = p.stock;
        byte[] achievements = canvas.game.achievementDone.clone();
        int points = canvas.game.achievementPoints;
        int statPoints = p.statPoints;
        assertEquals(11, stock[0][2]);
        assertTrue(points > 0);

        // Quit to the title, Exit, and start the MIDlet again in the same emulator (its record
        // stores live on). The JVM keeps MainMIDlet's static canvas, which a new VM would not
        // have: cleared, the MIDlet makes a new one.
        Emulator.press(canvas, -7);
        Emulator.waitForText(canvas.getString(6, -1));
        Emulator.press(canvas, -5);
        Emulator.waitFor(() -> GameCanvas.state == GameCanvas.TITLE);
        Emulator.press(canvas, -1);
        Emulator.press(canvas, -5);
        Emulator.waitFor(() -> MainMIDlet.instance == null);
        Field f = MainMIDlet.class.getDeclaredField("gameCanvas");
        f.setAccessible(true);
        f.set(null, null);
        final GameCanvas old = canvas;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Emulator.waitFor(() -> MainMIDlet.instance != null
                && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas
                && Display.getDisplay(MainMIDlet.instance).getCurrent() != old
                && GameCanvas.state == GameCanvas.TITLE);
        canvas = (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();

        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        Emulator.waitForPlay(canvas);
        PlayerState q = canvas.game.player;
        assertEquals(0, canvas.game.stageId);
        assertEquals(5, q.state[0]);
        assertEquals(10, q.state[1]);
        assertEquals(41, q.attributes[25]);
        assertEquals(gold, q.gold);
        assertArrayEquals(stock, q.stock);
        assertArrayEquals(achievements, canvas.game.achievementDone);
        assertEquals(points, canvas.game.achievementPoints);
        // A visited stage: its first-visit script (5 stat points) does not run again.
        assertEquals(statPoints, q.statPoints);
        assertEquals(petHp, canvas.game.companion.hitPoints[1]);
        // The stance is still on and still charges its upkeep.
        assertTrue(q.skillOneActive);
        final int mp = q.attributes[4];
        Emulator.waitFor(() -> q.attributes[4] < mp);
    }
}

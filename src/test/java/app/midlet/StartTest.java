/*
 * Starts the game in the emulator and drives the title menu by key presses, checking the 240x320
 * screen, the portal entry, pause and resume, and exit in that order.
 */
package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import unnamed.GameConfig;

public class StartTest {

    @Test
    public void titleOpensPortalPausesAndExits() throws Exception {
        // The portal entry can only be observed here through message text, so every text the
        // emulator UI reports is collected for the wait below.
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                messages.addElement(text);
            }
        });
        GameCanvas canvas = Emulator.start();
        assertEquals(240, GameCanvas.screenW);
        assertEquals(320, GameCanvas.screenH);
        assertEquals(GameCanvas.TITLE, GameCanvas.state);

        // From the title, two presses of -2 then -5 select the portal entry.
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return messages.toString().indexOf(GameConfig.portalUrl) >= 0;
            }
        });

        // Hiding the canvas sets state 102 with paused on; showing it again returns to the title.
        canvas.hideNotify();
        assertEquals(102, GameCanvas.state);
        assertTrue(canvas.paused);
        canvas.showNotify();
        assertEquals(GameCanvas.TITLE, GameCanvas.state);

        // The MIDlet is kept in a local so the exit check tests this instance's context directly,
        // without reading MainMIDlet.instance again.
        final MainMIDlet midlet = MainMIDlet.instance;
        assertNotNull(MIDletBridge.getMIDletContext(midlet));
        Emulator.press(canvas, -2);
        Emulator.press(canvas, -5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return MIDletBridge.getMIDletContext(midlet) == null;
            }
        });
    }
}

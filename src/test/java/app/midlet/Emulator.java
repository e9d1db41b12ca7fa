package app.midlet;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Starts the real MIDlet in-process under MicroEmulator's Headless and drives its canvas. */
final class Emulator {

    interface Condition {
        boolean met();
    }

    static GameCanvas start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "app.midlet.MainMIDlet"});
        waitFor(new Condition() {
            public boolean met() {
                return MainMIDlet.instance != null
                        && Display.getDisplay(MainMIDlet.instance).getCurrent() instanceof GameCanvas
                        && !((GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent()).paused;
            }
        });
        return (GameCanvas) Display.getDisplay(MainMIDlet.instance).getCurrent();
    }

    /** One key press and release, as the device sends them, seen by the next tick. */
    static void press(GameCanvas canvas, int key) throws InterruptedException {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Holds a key down for ms milliseconds, as a player walking does. */
    static void hold(GameCanvas canvas, int key, int ms) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(ms);
        canvas.keyReleased(key);
        Thread.sleep(120);
    }

    /** Starts a new game from the title and waits for live play (game state 4). */
    static GameCanvas newGame() throws Exception {
        final GameCanvas canvas = start();
        press(canvas, -5);
        waitFor(new Condition() {
            public boolean met() {
                return canvas.game.player != null && canvas.game.switchMode(0, 0, false) == 4;
            }
        });
        return canvas;
    }

    static void waitFor(Condition c) throws InterruptedException {
        for (int i = 0; i < 800 && !c.met(); i++) {
            Thread.sleep(25);
        }
        if (!c.met()) {
            throw new AssertionError("timed out");
        }
    }
}

package app.midlet;

import java.lang.reflect.Field;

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

    /** Holds key down until done is met, then lets it go and lets the step end. */
    static void walk(GameCanvas c, int key, Condition done) throws InterruptedException {
        c.keyPressed(key);
        try {
            waitFor(done);
        } finally {
            c.keyReleased(key);
        }
        Thread.sleep(200);
    }

    /** Holds key down until the player has not moved for 300 ms (and 600 ms have passed). */
    static void walk(GameCanvas c, int key) throws InterruptedException {
        final PlayerState p = c.game.player;
        walk(c, key, new Condition() {
            int last = -1;
            long since = System.currentTimeMillis() + 300;

            public boolean met() {
                int now = p.attributes[0] << 16 | p.attributes[1];
                long t = System.currentTimeMillis();
                if (now != last) {
                    last = now;
                    since = Math.max(since, t);
                }
                return t - since >= 300;
            }
        });
    }

    /** Puts the player, idle, on the centre of tile (x, y) facing dir, as a walk there would. */
    static void place(GameHost g, int x, int y, int dir) {
        PlayerState p = g.player;
        g.mapToScreen(x, y, p.attributes);
        p.state[0] = (byte) x;
        p.state[1] = (byte) y;
        p.setAction(dir, dir, 0);
        g.dirty |= 3;
    }

    /** Starts the MIDlet and a new game from the title, in live play (game state 4). */
    static GameCanvas newGame() throws Exception {
        return newGame(null);
    }

    /**
     * A new game from the title, in live play at the start of stage 0. With c null the MIDlet
     * starts first; else the game on c ends the way a script's exit ends it.
     */
    static GameCanvas newGame(GameCanvas c) throws Exception {
        final GameCanvas canvas = c == null ? start() : c;
        final PlayerState old = canvas.game.player;
        if (GameCanvas.state == GameCanvas.PLAY) {
            canvas.game.exitRequested = true;
        }
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.TITLE;
            }
        });
        press(canvas, -5);
        waitFor(new Condition() {
            public boolean met() {
                return canvas.game.player != old && canvas.game.player != null
                        && canvas.game.stateField(0, 0, false) == 4;
            }
        });
        return canvas;
    }

    /** Waits until live play runs with no message box on screen. */
    static void waitForPlay(final GameCanvas c) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.PLAY && c.game.player != null
                        && shownText() == null && c.game.stateField(0, 0, false) == 4;
            }
        });
    }

    static void waitForText(final String text) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return text.equals(shownText());
            }
        });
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

    /** Talks to the save crystal in front and waits for its question, the cursor on yes. */
    static void askCrystal(GameCanvas c) throws InterruptedException {
        press(c, -5);
        waitForText("Pha l\u00ea ph\u00e1t s\u00e1ng, m\u00e1u v\u00e0 n\u0103ng l\u01b0\u1ee3ng \u0111\u00e3 h\u1ed3i \u0111\u1ea7y.");
        press(c, -5);
        waitForText(c.getString(4, 9));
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

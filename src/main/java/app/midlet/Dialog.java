package app.midlet;

import javax.microedition.lcdui.Graphics;

/**
 * The game's message box, one per game: show, confirm and choose put a box over whatever is on
 * screen and hold the calling loop thread (they are called inside GameHost.update) until the
 * player answers, reading the canvas's latched key while the canvas keeps painting, the box
 * last (GameCanvas.paint calls draw). drawText is the scrolling text panel the screens draw.
 */
final class Dialog {
    /** Speaker of the next script line (the text before its ':'); shown once above it. */
    static String speaker;
    private static Dialog game;
    /** The box on screen, or null. */
    private static Dialog shown;
    /** Style from the '@' prefix of a script line: odd puts the portrait on the right. */
    byte dialogType;
    private final GameHost world;
    private String name;
    private String[] lines;
    private String[] options;
    private short[] portrait;
    private int mode;
    private int cursor;

    private Dialog(GameHost world) {
        this.world = world;
    }

    static Dialog of(GameHost world) {
        if (game == null || game.world != world) {
            game = new Dialog(world);
        }
        return game;
    }

    /** Drops the dialog of the game that ends. */
    static void close() {
        game = null;
        shown = null;
    }

    /**
     * Shows text until a key is pressed, with a portrait frame sequence or null. Mode 4 puts the
     * box at the top, 5 in the middle, 6 in the middle of a black screen, any other at the bottom.
     */
    void show(String text, short[] portrait, int mode) {
        ask(text, null, portrait, mode, false);
    }

    /** Asks a yes/no question; the right soft key also answers no. */
    boolean confirm(String question, int mode) {
        return ask(question, new String[] {"C\u00f3", "Kh\u00f4ng"}, null, mode, true) == 0;
    }

    /** The option picked under the title; -1 when cancel is allowed and the right soft key pressed. */
    int choose(String title, String[] options, boolean cancel) {
        return ask(title, options, null, 0, cancel);
    }

    private int ask(String text, String[] options, short[] portrait, int mode, boolean cancel) {
        GameCanvas c = world.canvas;
        name = speaker;
        speaker = null;
        lines = c.wrapText(text, GameCanvas.screenW - 24, false, 0, true);
        this.options = options;
        this.portrait = portrait;
        this.mode = mode;
        cursor = 0;
        shown = this;
        c.resetInput();
        while (true) {
            c.repaint();
            c.serviceRepaints();
            GameCanvas.sleepMs(50);
            int key = c.key;
            if (key != 0) {
                c.resetInput();
                if (options == null || key == -5 || key == -6 || key == '5') {
                    break;
                }
                if (key == -7 && cancel) {
                    cursor = -1;
                    break;
                }
                cursor = GameCanvas.moveSelection(cursor, options.length, key, 7);
            }
        }
        shown = null;
        world.dirty |= 3;
        return cursor;
    }

    /** Paints the box on screen, if any, over the rest of the frame. */
    static void draw(Graphics g) {
        Dialog d = shown;
        if (d != null) {
            d.paint(g);
        }
    }

    private void paint(Graphics g) {
        GameCanvas c = world.canvas;
        int w = GameCanvas.screenW;
        int sh = GameCanvas.screenH;
        int lh = c.lineHeight;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, w, sh);
        int n = options == null ? 0 : options.length;
        int top = name == null ? 0 : lh;
        int bh = (lines.length + n) * lh + top + 12;
        int y = mode == 4 ? 4 : mode == 5 || mode == 6 ? (sh - bh) / 2 : sh - bh - 4;
        g.setColor(0);
        if (mode == 6) {
            g.fillRect(0, 0, w, sh);
        } else {
            g.fillRect(4, y, w - 8, bh);
            g.setColor(0xFFFFFF);
            g.drawRect(4, y, w - 9, bh - 1);
        }
        if (portrait != null) {
            c.drawTileFrames(g, portrait, (dialogType & 1) == 0 ? 32 : w - 32, y, 0, -1, null);
        }
        g.setFont(c.font);
        if (name != null) {
            GameCanvas.drawTwoToneText(name, 10, y + 6, g, 0xFFFF00, 0, Graphics.TOP | Graphics.LEFT);
        }
        drawText(g, 10, y + 6 + top, w - 20, lines.length * lh, lines, 0, null, 0xFFFFFF, 0, false);
        for (int i = 0; i < n; i++) {
            GameCanvas.drawTwoToneText((i == cursor ? "> " : "  ") + options[i], 10, y + 6 + top + (lines.length + i) * lh, g, i == cursor ? 0xFFFF00 : 0xFFFFFF, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The text panel of the screens: lines[first..] from (x, y) down, as many as fit in h, with a
     * 1-pixel shadow; centred in w when center is set. clip is not used (the callers pass null).
     */
    void drawText(Graphics g, int x, int y, int w, int h, String[] lines, int first, short[] clip, int color, int shadow, boolean center) {
        int lh = world.canvas.lineHeight;
        g.setFont(world.canvas.font);
        for (int i = first; i < lines.length && (i - first + 1) * lh <= h; i++) {
            GameCanvas.drawTwoToneText(lines[i], center ? x + w / 2 : x, y + (i - first) * lh, g, color, shadow, center ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
        }
    }
}

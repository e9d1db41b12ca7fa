package app.midlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's one full-screen canvas: runs the loop thread (one tick every 50 ms), latches the
 * raw key codes for the ticks, and shows the title menu.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Suspended by hideNotify until showNotify. */
    static final int SUSPENDED = 102;
    static final int TITLE = 0;

    static short screenW;
    static short screenH;
    static int state;

    Font font;
    byte lineHeight;
    public boolean paused;

    private int key;
    private boolean released;
    private int resumeState;
    private int cursor;
    private String[] titleItems;

    public GameCanvas() {
        setFullScreenMode(true);
        screenW = (short) getWidth();
        screenH = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = (byte) font.getHeight();
        // The canvas starts suspended: the MIDlet's startApp resumes it to the title.
        state = SUSPENDED;
        resumeState = TITLE;
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            if (!paused) {
                int k = key;
                if (released) {
                    key = 0;
                    released = false;
                }
                tick(k);
                repaint();
                serviceRepaints();
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }

    private void tick(int k) {
        if (state == TITLE) {
            if (titleItems == null) {
                titleItems = MainMIDlet.urlConfigured
                        ? new String[] {"Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "Th\u00eam tr\u00f2 ch\u01a1i", "Tho\u00e1t"}
                        : new String[] {"Tr\u00f2 ch\u01a1i m\u1edbi", "Ti\u1ebfp t\u1ee5c", "Tho\u00e1t"};
            }
            if (k != 0) {
                resetInput();
            }
            if (k == -1 || k == '2') {
                cursor = (cursor + titleItems.length - 1) % titleItems.length;
            } else if (k == -2 || k == '8') {
                cursor = (cursor + 1) % titleItems.length;
            } else if (k == -5 || k == -6 || k == '5') {
                if (cursor == titleItems.length - 1) {
                    MainMIDlet.exitApp();
                } else if (cursor == 2) {
                    new Thread(new UrlOpener(this)).start();
                }
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        if (state == TITLE && titleItems != null) {
            g.setFont(font);
            int y = (screenH - titleItems.length * lineHeight * 2) / 2;
            for (int i = 0; i < titleItems.length; i++) {
                g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(titleItems[i], screenW / 2, y + i * lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        key = keyCode;
        released = false;
    }

    protected void keyReleased(int keyCode) {
        released = true;
    }

    /** Consumes the current key so that a one-shot action is not repeated by the next tick. */
    void resetInput() {
        key = 0;
        released = false;
    }

    public void hideNotify() {
        if (state != SUSPENDED) {
            resumeState = state;
            state = SUSPENDED;
            paused = true;
        }
    }

    public void showNotify() {
        if (state == SUSPENDED) {
            state = resumeState;
            paused = false;
        }
    }
}

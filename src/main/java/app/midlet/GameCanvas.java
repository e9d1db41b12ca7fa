package app.midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.PurchaseDialog;

/**
 * The game's one full-screen canvas: runs the loop thread (one tick every 50 ms), latches the
 * raw key codes for the ticks, and shows the title menu. It also holds the game data read from
 * the resources (string tables, packed definition tables, sprite frames, sheets, maps) and the
 * drawing and text helpers the rest of the game calls. Missing art is drawn as blank shapes.
 */
public class GameCanvas extends Canvas implements Runnable {

    /** Suspended by hideNotify until showNotify. */
    static final int SUSPENDED = 102;
    static final int TITLE = 0;
    /** A game in play: each tick runs GameHost.update, each paint GameHost.render. */
    static final int PLAY = 1;
    /** The save overlay (DiscountDialog) over the game. */
    static final int OVERLAY = 103;

    static short screenW;
    static short screenH;
    static int state;

    Font font;
    byte lineHeight;
    public boolean paused;

    /** String tables; entry 8 is handed to GameHost once. */
    String[] texts;
    /**
     * Packed definition tables: two header elements, then an int[] of numbers and a String[] of
     * texts per record, so a table holds size() / 2 - 1 records.
     */
    Vector equipData, consumableData, stoneData, materialData, unitData, unitActionData, effectTable, shopData, questData;
    static Vector skillData;
    /** Animation sequences of every sprite: [sprite][sequence][i] = frame id. */
    short[][][] frameTable;
    /** Per sprite: bits 0-3 frame delay, bits 4-9 sprite kind. */
    int[] frameOffsets;
    /** Digit fonts of the damage popups: {Integer colour, short[] y offset per popup frame}. */
    Vector damageDigits, criticalDigits;
    /** Sheets: [group] = parts {x, y, w, h, ...} around the draw point; a layout is a group. */
    short[][] icons, sheet, layout, listC;
    /** The new-game script run by ScriptRunner.startScript(kind, false). */
    int[] mainScript;
    /** The game in play, joined by SceneBinder.bind at each new game. */
    GameHost game;
    /** GameHost state to resume when the script runners are done. */
    int returnState = 4;
    /** The modal overlay of canvas state 103, and the state to return to when it closes. */
    DiscountDialog overlay;
    int previousState;
    boolean dialogOpen;
    /** Counts the loop ticks; GameHost sets it back to 0 on each stage entry. */
    int animTick;
    boolean sessionFlag;
    /** Pixel value made transparent in the minimap images: the white of a new Image. */
    int colorMask = 0xFFFFFFFF;
    byte[] stateTable = new byte[8];
    /** Bought features: [0] discount, [1] level pack, [2] gold pack, [3] weapons, [4] chests, [6] full game, [7] wing. */
    byte[] stateB = new byte[8];
    int revives;
    boolean cancelled;
    boolean flagR;
    boolean flagY;
    /** Hit rectangle of the open popup menu: x, y, row width, row height (ForgePanel: second y). */
    int touchX, touchY, touchY2, touchW, touchRowH;

    /** Frame tags by frame id (-1 none): bits 19-22 speed, 8-18 hit-box word index, 0-7 bounds word index. */
    private int[] frameTags;
    private int[] words;
    private byte[] alternates = new byte[4];
    private int music = -1;
    private int sounds;
    private Hashtable maps = new Hashtable();

    /** The latched key code (0 none); modal boxes read it while the loop is blocked in them. */
    int key;
    private boolean released;
    private int resumeState;
    private int cursor;
    private String[] titleItems;
    /** The world as GameHost.render last drew it: render repaints it only when it is dirty. */
    private Image buffer;

    public GameCanvas() {
        setFullScreenMode(true);
        screenW = (short) getWidth();
        screenH = (short) getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        lineHeight = (byte) font.getHeight();
        texts = readTexts();
        equipData = readTable("equip");
        consumableData = readTable("consumable");
        stoneData = readTable("stone");
        materialData = readTable("material");
        unitData = readTable("unit");
        skillData = readTable("skill");
        unitActionData = readTable("unitact");
        effectTable = readTable("effect");
        shopData = readTable("shop");
        questData = readTable("quest");
        readSprites();
        readFrames();
        damageDigits = readFont("damage");
        criticalDigits = readFont("critical");
        icons = readSheet("icons");
        sheet = readSheet("sheet");
        layout = readSheet("layout");
        listC = readSheet("listC");
        String[] l = rows("/main.txt");
        mainScript = l.length > 0 ? numbers(l[0]) : new int[0];
        game = new GameHost(this, splitString(texts[7], '\n').length);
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
                animTick++;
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
                } else if (cursor == 0) {
                    game.gameOver = game.exitRequested = false;
                    // First visits of an earlier game rewrote mainScript (below): start from the data's.
                    mainScript = numbers(rows("/main.txt")[0]);
                    game.initLevel();
                    // Only now: a quit game has no effect layer until initLevel loads the stage.
                    state = PLAY;
                } else if (cursor == 1) {
                    // Continue: a new game overwritten by the save, then the saved scene loaded
                    // through mainScript (a visited stage: no first-visit script again).
                    game.gameOver = game.exitRequested = false;
                    game.initLevel();
                    short[] s = DiscountDialog.load(game);
                    if (s == null) {
                        Dialog.of(game).show("Ch\u01b0a c\u00f3 tr\u00f2 ch\u01a1i \u0111\u00e3 l\u01b0u", null, 5);
                    } else {
                        setScene(s[0], s[1], s[2], s[3]);
                        game.tasks.startScript(0, false);
                        state = PLAY;
                    }
                }
            }
        } else if (state == PLAY) {
            if (game.stateField(0, 0, false) == 2) {
                // A first visit runs mainScript again: it must load the stage where the player is.
                setScene(game.stageId, game.player.state[0], game.player.state[1], game.player.state[9]);
            }
            if (k == -6 && !game.canContinue()) {
                // The left soft key opens the menus at their first screen; back returns to play.
                resetInput();
                k = 0;
                returnState = 4;
                game.stateField(0, 6, true);
            }
            if (k == -7 && !game.canContinue()) {
                // The right soft key in live play asks to quit (strings 6); yes ends at the title.
                resetInput();
                k = 0;
                if (game.leaveStage()) {
                    return;
                }
            }
            if (game.update(k) || game.gameOver || game.exitRequested) {
                state = TITLE;
            }
        } else if (state == OVERLAY) {
            overlay.save();
        }
    }

    /** Makes mainScript load the scene: stage (script command 1 mode 0), then tile x, y and facing (mode 1). */
    private void setScene(int stage, int x, int y, int dir) {
        mainScript[0] = 1 << 20 | stage << 10;
        mainScript[1] = 1 << 20 | 1 << 18 | x << 10 | y << 2 | dir;
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        if (state == PLAY || state == OVERLAY) {
            if (buffer == null) {
                buffer = Image.createImage(screenW, screenH);
            }
            game.render(buffer.getGraphics());
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (state == TITLE && titleItems != null) {
            g.setFont(font);
            int y = (screenH - titleItems.length * lineHeight * 2) / 2;
            for (int i = 0; i < titleItems.length; i++) {
                g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
                g.drawString(titleItems[i], screenW / 2, y + i * lineHeight * 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        Dialog.draw(g);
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

    /** Buys shop option {@code option} (texts[5] line: "description|sku") through the billing SDK. */
    boolean canPurchase(int option, int count) {
        String[] p = splitString(getString(5, option), '|');
        if (PurchaseDialog.purchase(MainMIDlet.instance, this, p[0], "147", "10", p[1], count < 10 ? "0" + count : "" + count, 20)) {
            PurchaseDialog.record(p[1], 0);
            return true;
        }
        return false;
    }

    // ---- data loading ----

    /** The lines of a resource (UTF-8, '\r' dropped); none when it does not exist. */
    private String[] lines(String path) {
        try {
            InputStream in = getClass().getResourceAsStream(path);
            if (in == null) {
                return new String[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            in.close();
            String[] l = splitString(new String(out.toByteArray(), "UTF-8"), '\n');
            for (int i = 0; i < l.length; i++) {
                if (l[i].endsWith("\r")) {
                    l[i] = l[i].substring(0, l[i].length() - 1);
                }
            }
            return l;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /** The lines of a data file without blank lines and ';' comments. */
    private String[] rows(String path) {
        String[] l = lines(path);
        Vector v = new Vector();
        for (int i = 0; i < l.length; i++) {
            if (l[i].trim().length() > 0 && !l[i].startsWith(";")) {
                v.addElement(l[i]);
            }
        }
        l = new String[v.size()];
        v.copyInto(l);
        return l;
    }

    /** A decimal number (words up to 2^32 - 1 wrap to int); 0 for a text. */
    private static int number(String s) {
        try {
            return (int) Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The space-separated numbers of a line. */
    private static int[] numbers(String s) {
        Vector v = new Vector();
        String[] p = splitString(s, ' ');
        for (int i = 0; i < p.length; i++) {
            if (p[i].length() > 0) {
                v.addElement(p[i]);
            }
        }
        int[] n = new int[v.size()];
        for (int i = 0; i < n.length; i++) {
            n[i] = number((String) v.elementAt(i));
        }
        return n;
    }

    private static short[] shorts(int[] n, int from) {
        short[] s = new short[n.length - from];
        for (int i = 0; i < s.length; i++) {
            s[i] = (short) n[from + i];
        }
        return s;
    }

    /** /texts.txt: a line "#N" starts entry N; its lines are joined with '\n'. */
    private String[] readTexts() {
        String[] l = lines("/texts.txt");
        Hashtable t = new Hashtable();
        int max = -1;
        Vector e = null;
        for (int i = 0; i <= l.length; i++) {
            if (i == l.length || l[i].startsWith("#")) {
                if (e != null) {
                    while (e.size() > 0 && ((String) e.lastElement()).length() == 0) {
                        e.removeElementAt(e.size() - 1);
                    }
                    StringBuffer b = new StringBuffer();
                    for (int k = 0; k < e.size(); k++) {
                        b.append(k > 0 ? "\n" : "").append((String) e.elementAt(k));
                    }
                    t.put(new Integer(max), b.toString());
                }
                if (i < l.length) {
                    e = new Vector();
                    max = number(l[i].substring(1));
                }
            } else if (e != null) {
                e.addElement(l[i]);
            }
        }
        max = -1;
        for (java.util.Enumeration k = t.keys(); k.hasMoreElements();) {
            max = Math.max(max, ((Integer) k.nextElement()).intValue());
        }
        String[] r = new String[max + 1];
        for (int i = 0; i <= max; i++) {
            r[i] = (String) t.get(new Integer(i));
        }
        return r;
    }

    /** /tables/name.txt: a header line, then one record per line with TAB-separated fields. */
    private Vector readTable(String name) {
        String[] l = rows("/tables/" + name + ".txt");
        Vector v = new Vector();
        v.addElement(l.length > 0 ? l[0] : "");
        v.addElement("");
        for (int i = 1; i < l.length; i++) {
            String[] s = splitString(l[i], '\t');
            int[] n = new int[s.length];
            for (int k = 0; k < s.length; k++) {
                n[k] = number(s[k]);
            }
            v.addElement(n);
            v.addElement(s);
        }
        return v;
    }

    /** /sprites.txt: "S kind delay" starts a sprite, each following line is one sequence ("-" empty). */
    private void readSprites() {
        String[] l = rows("/sprites.txt");
        Vector sp = new Vector();
        Vector seq = null;
        for (int i = 0; i < l.length; i++) {
            if (l[i].startsWith("S")) {
                int[] n = numbers(l[i].substring(1));
                seq = new Vector();
                seq.addElement(new Integer(n[0] << 4 | n[1]));
                sp.addElement(seq);
            } else {
                seq.addElement(l[i].trim().equals("-") ? new short[0] : shorts(numbers(l[i]), 0));
            }
        }
        frameTable = new short[sp.size()][][];
        frameOffsets = new int[sp.size()];
        for (int i = 0; i < frameTable.length; i++) {
            seq = (Vector) sp.elementAt(i);
            frameOffsets[i] = ((Integer) seq.elementAt(0)).intValue();
            frameTable[i] = new short[seq.size() - 1][];
            for (int k = 0; k < frameTable[i].length; k++) {
                frameTable[i][k] = (short[]) seq.elementAt(k + 1);
            }
        }
    }

    /**
     * /frames.txt: "id speed l t r b [x1 y1 x2 y2]..." per frame. The bounds become words of 4 bytes
     * (each +128) at the start of the packed-word table, the hit boxes pairs of corner words (each
     * coordinate +512 in 10 bits, the box count in bits 27-31 of the first word) after them.
     */
    private void readFrames() {
        String[] l = rows("/frames.txt");
        int[][] f = new int[l.length][];
        int max = -1;
        Vector w = new Vector();
        int[] b = new int[l.length];
        for (int i = 0; i < l.length; i++) {
            f[i] = numbers(l[i]);
            max = Math.max(max, f[i][0]);
            Integer word = new Integer((f[i][2] + 128) << 24 | (f[i][3] + 128 & 255) << 16 | (f[i][4] + 128 & 255) << 8 | (f[i][5] + 128 & 255));
            b[i] = w.indexOf(word);
            if (b[i] < 0) {
                b[i] = w.size();
                w.addElement(word);
            }
        }
        frameTags = new int[max + 1];
        for (int i = 0; i <= max; i++) {
            frameTags[i] = -1;
        }
        for (int i = 0; i < l.length; i++) {
            int h = 2047;
            if (f[i].length > 6) {
                h = w.size();
                for (int k = 6; k + 3 < f[i].length; k += 4) {
                    w.addElement(new Integer((k == 6 ? (f[i].length - 6) / 4 << 27 : 0) | (f[i][k] + 512) << 16 | f[i][k + 1] + 512));
                    w.addElement(new Integer((f[i][k + 2] + 512) << 16 | f[i][k + 3] + 512));
                }
            }
            frameTags[f[i][0]] = f[i][1] << 19 | h << 8 | b[i];
        }
        words = new int[w.size()];
        for (int i = 0; i < words.length; i++) {
            words[i] = ((Integer) w.elementAt(i)).intValue();
        }
    }

    /** /fonts/name.txt: the colour, then the y offset of each popup frame. */
    private Vector readFont(String name) {
        String[] l = rows("/fonts/" + name + ".txt");
        Vector v = new Vector();
        v.addElement(new Integer(l.length > 0 ? number(l[0]) : 0xFFFFFF));
        v.addElement(l.length > 1 ? shorts(numbers(l[1]), 0) : new short[1]);
        return v;
    }

    /** /sheets/name.txt: "G n" starts group n, each following line "x y w h" is one part. */
    private short[][] readSheet(String name) {
        String[] l = rows("/sheets/" + name + ".txt");
        Hashtable t = new Hashtable();
        int max = -1;
        Vector g = null;
        for (int i = 0; i < l.length; i++) {
            int[] n = numbers(l[i].startsWith("G") ? l[i].substring(1) : l[i]);
            if (l[i].startsWith("G")) {
                g = new Vector();
                t.put(new Integer(n[0]), g);
                max = Math.max(max, n[0]);
            } else {
                for (int k = 0; k < 4; k++) {
                    g.addElement(new Integer(n[k]));
                }
            }
        }
        short[][] s = new short[max + 1][];
        for (int i = 0; i <= max; i++) {
            g = (Vector) t.get(new Integer(i));
            if (g != null) {
                s[i] = new short[g.size()];
                for (int k = 0; k < s[i].length; k++) {
                    s[i][k] = (short) ((Integer) g.elementAt(k)).intValue();
                }
            }
        }
        return s;
    }

    // ---- maps ----

    /** Reads every map file ahead, so that loadMap finds them in memory. */
    void preloadMaps(boolean b) {
        for (int i = 0;; i++) {
            String[] l = rows("/maps/" + i + ".txt");
            if (l.length == 0) {
                return;
            }
            maps.put(new Integer(i), l);
        }
    }

    /**
     * Fills the host's map of stage {@code stage} from /maps/stage.txt: header, bitMasks, tileFlags,
     * spriteGroups, mapGrid with viewState[8..11], scripts and dialogTable. False when there is no map.
     */
    boolean loadMap(int stage, GameHost h, boolean b) {
        String[] l = (String[]) maps.get(new Integer(stage));
        if (l == null) {
            l = rows("/maps/" + stage + ".txt");
        }
        if (l.length == 0) {
            return false;
        }
        short[] tiles = new short[0];
        Vector sc = new Vector();
        Vector dl = new Vector();
        for (int i = 0; i < l.length; i++) {
            String line = l[i];
            int s = line.indexOf(' ');
            String w = s < 0 ? line : line.substring(0, s);
            if (w.equals("dialog")) {
                dl.addElement(line);
                continue;
            }
            int[] n = numbers(s < 0 ? "" : line.substring(s + 1));
            if (w.equals("header")) {
                h.header = new byte[12];
                for (int j = 0; j < 12; j++) {
                    h.header[j] = (byte) n[j];
                }
            } else if (w.equals("masks")) {
                h.bitMasks = n;
            } else if (w.equals("tile")) {
                if (tiles.length < 2 * n[0]) {
                    short[] t = new short[2 * n[0]];
                    System.arraycopy(tiles, 0, t, 0, tiles.length);
                    tiles = t;
                }
                tiles[2 * n[0] - 1] = (short) n[1];
            } else if (w.equals("groups0") || w.equals("groups1")) {
                h.spriteGroups[w.charAt(6) - '0'] = shorts(n, 0);
            } else if (w.equals("grid")) {
                byte[] hd = h.header;
                h.mapGrid = new int[n[1]][n[0]];
                for (int r = 0; r < n[1]; r++) {
                    int[] c = h.mapGrid[r];
                    String[] p = splitString(l[++i].trim(), ' ');
                    for (int j = 0, q = 0; j < p.length && q < c.length; j++) {
                        if (p[j].length() > 0) {
                            String[] f = splitString(p[j], ':');
                            for (int m = 0; m < f.length; m++) {
                                c[q] |= number(f[m]) << hd[1 + m];
                            }
                            q++;
                        }
                    }
                }
                h.viewState[10] = (short) n[0];
                h.viewState[11] = (short) n[1];
                h.viewState[8] = (short) (hd[6] * (n[0] - 1) + hd[9] * (n[1] - 1) + hd[10]);
                h.viewState[9] = (short) (hd[8] * (n[1] - 1) + hd[7] * (n[0] - 1) + hd[11]);
            } else if (w.equals("script")) {
                sc.addElement(n);
            }
        }
        h.tileFlags = tiles;
        h.scripts = new int[sc.size()][];
        sc.copyInto(h.scripts);
        Vector[] d = new Vector[sc.size()];
        for (int i = 0; i < dl.size(); i++) {
            String[] p = splitString((String) dl.elementAt(i), ' ');
            int s = number(p[1]);
            int j = number(p[2]);
            String t = ((String) dl.elementAt(i)).substring(p[0].length() + p[1].length() + p[2].length() + 3);
            if (d[s] == null) {
                d[s] = new Vector();
            }
            if (d[s].size() <= j) {
                d[s].setSize(j + 1);
            }
            d[s].setElementAt(d[s].elementAt(j) == null ? t : d[s].elementAt(j) + "\n" + t, j);
        }
        h.dialogTable = new String[d.length][];
        for (int i = 0; i < d.length; i++) {
            h.dialogTable[i] = new String[d[i] == null ? 0 : d[i].size()];
            for (int j = 0; j < h.dialogTable[i].length; j++) {
                h.dialogTable[i][j] = d[i].elementAt(j) == null ? "" : (String) d[i].elementAt(j);
            }
        }
        return true;
    }

    /** Ends the session: frees the host's map, stops the music and goes back to the title. */
    void releaseSession(GameHost h) {
        h.mapGrid = null;
        h.dialogTable = null;
        playMusic(-1, 0);
        state = TITLE;
        cursor = 0;
    }

    /** Drops the preloaded maps. */
    void clearLists() {
        maps.clear();
    }

    /** There is no sound device: the ids are only remembered. */
    void loadSound(int id) {
        sounds |= 1 << id;
    }

    void playMusic(int track, int mode) {
        music = track;
    }

    // ---- tables, strings ----

    /**
     * Field {@code field} of record {@code record} of a packed table: its number, or, when out is
     * given, its text in out[0]. A record outside the table reads 0 and leaves out unchanged.
     */
    static int readPackedValue(Vector t, int record, int field, int zero, String[] out, boolean b) {
        int i = 2 + 2 * record;
        if (record < 0 || i >= t.size()) {
            return 0;
        }
        if (out != null) {
            String[] s = (String[]) t.elementAt(i + 1);
            out[0] = field < s.length ? s[field] : "";
            return 0;
        }
        int[] n = (int[]) t.elementAt(i);
        return field < n.length ? n[field] : 0;
    }

    /** Splits on one character; empty parts are kept. */
    static String[] splitString(String s, char c) {
        Vector v = new Vector();
        int i = 0;
        int j;
        while ((j = s.indexOf(c, i)) >= 0) {
            v.addElement(s.substring(i, j));
            i = j + 1;
        }
        v.addElement(s.substring(i));
        String[] r = new String[v.size()];
        v.copyInto(r);
        return r;
    }

    /** Puts args[k] in place of each "%k" of the template. */
    static String formatString(String t, String[] args) {
        for (int i = 0; i < args.length; i++) {
            String k = "%" + i;
            for (int j = t.indexOf(k); j >= 0; j = t.indexOf(k, j + args[i].length())) {
                t = t.substring(0, j) + args[i] + t.substring(j + k.length());
            }
        }
        return t;
    }

    static String getLine(String text, int index) {
        return splitString(text, '\n')[index];
    }

    /** Line {@code line} of string table {@code table}; the whole entry when line < 0. */
    String getString(int table, int line) {
        return line < 0 ? texts[table] : getLine(texts[table], line);
    }

    /** Breaks text at '\n' and where a line gets wider than maxWidth (at a space when there is one). */
    String[] wrapText(String text, int maxWidth, boolean b, int i, boolean useFont) {
        Vector v = new Vector();
        String[] p = splitString(text, '\n');
        for (int k = 0; k < p.length; k++) {
            String q = p[k];
            while (font.stringWidth(q) > maxWidth) {
                int j = q.length() - 1;
                while (j > 1 && font.substringWidth(q, 0, j) > maxWidth) {
                    j--;
                }
                int s = q.lastIndexOf(' ', j);
                v.addElement(q.substring(0, s > 0 ? s : j));
                q = q.substring(s > 0 ? s + 1 : j);
            }
            v.addElement(q);
        }
        p = new String[v.size()];
        v.copyInto(p);
        return p;
    }

    // ---- geometry, cursors ----

    /** Overlap of two {left, top, right, bottom} rectangles, edges included. */
    static boolean intersectRects(short[] a, short[] b) {
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /**
     * Moves a cursor in 0..count-1 by a key: mode bit 1 left/right, bit 2 up/down, bit 4 wraps
     * around (else the cursor stops at the ends).
     */
    static int moveSelection(int cur, int count, int key, int mode) {
        if (count <= 0) {
            return 0;
        }
        int d = 0;
        if ((mode & 1) != 0) {
            d = key == -3 || key == '4' ? -1 : key == -4 || key == '6' ? 1 : 0;
        }
        if ((mode & 2) != 0 && d == 0) {
            d = key == -1 || key == '2' ? -1 : key == -2 || key == '8' ? 1 : 0;
        }
        cur += d;
        if ((mode & 4) != 0) {
            return (cur + count) % count;
        }
        return cur < 0 ? 0 : cur >= count ? count - 1 : cur;
    }

    /** Scrolls a text window: up/down by a line, left/right by a page of visibleRows. */
    static int scrollSelection(int first, int count, int key, int mode, int visibleRows) {
        int d = key == -3 || key == '4' ? -visibleRows : key == -4 || key == '6' ? visibleRows : 0;
        return moveSelection(first + d, count, key, 2);
    }

    // ---- save data ----

    /** Reads an array written by writeArray: type 1 int[], 2 short[]; a length of -1 is null. */
    static Object readArray(DataInputStream in, int zero, int type) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        if (type == 1) {
            int[] a = new int[n];
            for (int i = 0; i < n; i++) {
                a[i] = in.readInt();
            }
            return a;
        }
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    static void writeArray(DataOutputStream out, Object o, int type) throws IOException {
        if (o == null) {
            out.writeInt(-1);
        } else if (type == 1) {
            int[] a = (int[]) o;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeInt(a[i]);
            }
        } else {
            short[] a = (short[]) o;
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++) {
                out.writeShort(a[i]);
            }
        }
    }

    static void sleepMs(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ---- frames and drawing ----

    int frameInfo(short frameId) {
        return frameId >= 0 && frameId < frameTags.length ? frameTags[frameId] : -1;
    }

    int packedWord(int index) {
        return index < 0 || index >= words.length ? 0 : words[index];
    }

    /** Rectangle {l, t, r, b} of a frame drawn at (x, y); x-8, y-16, x+8, y for a frame without bounds. */
    void frameBounds(int x, int y, short frameId, short[] rect, int m) {
        int t = frameInfo(frameId);
        int w = t == -1 || (t & 255) == 255 ? 0x78708880 : words[t & 255];
        rect[0] = (short) (x + (w >>> 24) - 128);
        rect[1] = (short) (y + (w >> 16 & 255) - 128);
        rect[2] = (short) (x + (w >> 8 & 255) - 128);
        rect[3] = (short) (y + (w & 255) - 128);
    }

    /** The hero's appearance variant of part 0..3 (the equipped item's EQUIP field 15). */
    void setAlternate(int part, int variant) {
        alternates[part] = (byte) variant;
    }

    /** A blank rectangle, inside clip {l, t, r, b} when one is given. */
    private static void blank(Graphics g, int x, int y, int w, int h, short[] clip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        g.setColor(0xC0C0C0);
        g.drawRect(x, y, w - 1, h - 1);
        g.setClip(cx, cy, cw, ch);
    }

    /** Frame {@code index} of an animation sequence at (x, y), as a blank shape of its bounds. */
    void drawTileFrames(Graphics g, short[] sequence, int x, int y, int index, int m, short[] clip) {
        if (sequence.length > 0 && frameInfo(sequence[index % sequence.length]) != -1) {
            short[] r = new short[4];
            frameBounds(x, y, sequence[index % sequence.length], r, -1);
            blank(g, r[0], r[1], r[2] - r[0], r[3] - r[1], clip);
        }
    }

    /** Part {@code frame} of a sheet group at (x, y); frame -1 draws every part of the group. */
    void drawSprite(Graphics g, short[][] s, int x, int y, int group, int frame, short[] clip) {
        short[] p = group < s.length ? s[group] : null;
        if (p == null || p.length == 0) {
            return;
        }
        for (int k = frame < 0 ? 0 : Math.min(frame, p.length / 4 - 1) * 4; k < p.length; k += 4) {
            blank(g, x + p[k], y + p[k + 1], p[k + 2], p[k + 3], clip);
            if (frame >= 0) {
                return;
            }
        }
    }

    /** Anchor {x, y} of part {@code slot} of layout {@code layoutId} around (cx, cy); (cx, cy) if absent. */
    short[] getRegion(short[] out, short[][] s, int cx, int cy, int layoutId, int slot) {
        short[] p = layoutId < s.length ? s[layoutId] : null;
        if (out == null) {
            out = new short[2];
        }
        boolean in = p != null && slot * 4 + 1 < p.length;
        out[0] = (short) (cx + (in ? p[slot * 4] : 0));
        out[1] = (short) (cy + (in ? p[slot * 4 + 1] : 0));
        return out;
    }

    /** A damage number in the font's colour, risen by the font's offset for popup frame {@code frame}. */
    void drawTextSprites(Graphics g, Vector digitFont, int x, int y, int frame, String text, short[] clip) {
        short[] o = (short[]) digitFont.elementAt(1);
        g.setColor(((Integer) digitFont.elementAt(0)).intValue());
        text(g, text, x, y + o[Math.max(0, Math.min(frame, o.length - 1))], Graphics.BOTTOM | Graphics.HCENTER, clip);
    }

    /** Bitmap-font text, drawn with the system font. */
    void drawFontString(Graphics g, int x, int y, String text, boolean b, short[] clip, int style, int spacing) {
        g.setColor(0xFFCC00);
        text(g, text, x, y, Graphics.TOP | Graphics.LEFT, clip);
    }

    private void text(Graphics g, String s, int x, int y, int anchor, short[] clip) {
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        if (clip != null) {
            g.clipRect(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
        }
        g.setFont(font);
        g.drawString(s, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /** A framed box filled with {@code fill}. */
    void drawBox(Graphics g, int x, int y, int w, int h, int fill, int a, int b, int c, int d, int e) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Text in colour a over a shadow in colour b, with the Graphics' current font. */
    static void drawTwoToneText(String s, int x, int y, Graphics g, int a, int b, int anchor) {
        g.setColor(b);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(a);
        g.drawString(s, x, y, anchor);
    }

    /** Text in colour fg with a one-pixel outline in colour outline. */
    static void drawOutlineText(String s, int x, int y, Graphics g, int fg, int outline, int anchor) {
        g.setColor(outline);
        for (int i = -1; i <= 1; i += 2) {
            g.drawString(s, x + i, y, anchor);
            g.drawString(s, x, y + i, anchor);
        }
        g.setColor(fg);
        g.drawString(s, x, y, anchor);
    }
}

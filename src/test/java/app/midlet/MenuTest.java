package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu screens opened from live play with the left soft key, one game for the class. */
public class MenuTest {

    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.newGame();
    }

    @Before
    public void inLivePlay() throws Exception {
        toLivePlay();
    }

    /** Each test starts in live play: back out of what an earlier failed test left open. */
    static void toLivePlay() throws Exception {
        for (int i = 0; i < 6 && state() != 4; i++) {
            keys(-7);
        }
        assertEquals(4, state());
    }

    static int state() {
        return c.game.stateField(0, 0, false);
    }

    /** Presses the keys one by one, each seen by a tick of its own. */
    static void keys(int... ks) throws Exception {
        for (int k : ks) {
            Emulator.press(c, k);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return c.key == 0;
                }
            });
            Thread.sleep(60);
        }
    }

    /** Left soft key in live play, then right n times (left once for n = 9): screen n in state 6 + n. */
    static void open(int n) throws Exception {
        keys(-6);
        for (int i = 0; i < n && n < 9; i++) {
            keys(-4);
        }
        if (n == 9) {
            keys(-3);
        }
        assertEquals(6 + n, state());
    }

    /** The text drawn on the screen: the open screen and any message box over it. */
    static String seen() {
        Text g = new Text();
        if (BaseScreen.screenIndex != -1) {
            c.game.render(g);
        }
        Dialog.draw(g);
        return g.b.toString();
    }

    /** Graphics that keeps the strings drawn inside the clip, one a line, and draws nothing else. */
    static final class Text extends Graphics {
        final StringBuffer b = new StringBuffer();
        int cx, cy, cw = GameCanvas.screenW, ch = GameCanvas.screenH;
        public void drawString(String s, int x, int y, int anchor) {
            if (x >= cx && x < cx + cw && y >= cy && y < cy + ch) {
                b.append(s).append('\n');
            }
        }
        public void setClip(int x, int y, int w, int h) { cx = x; cy = y; cw = w; ch = h; }
        public void clipRect(int x, int y, int w, int h) {
            int r = Math.min(cx + cw, x + w), d = Math.min(cy + ch, y + h);
            cx = Math.max(cx, x);
            cy = Math.max(cy, y);
            cw = r - cx;
            ch = d - cy;
        }
        public int getClipX() { return cx; }
        public int getClipY() { return cy; }
        public int getClipWidth() { return cw; }
        public int getClipHeight() { return ch; }
        public void setColor(int rgb) { }
        public void setFont(Font f) { }
        public void translate(int x, int y) { }
        public int getTranslateX() { return 0; }
        public int getTranslateY() { return 0; }
        public void fillRect(int x, int y, int w, int h) { }
        public void drawRect(int x, int y, int w, int h) { }
        public void drawLine(int x, int y, int x2, int y2) { }
        public void fillRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void drawRoundRect(int x, int y, int w, int h, int a, int b) { }
        public void fillArc(int x, int y, int w, int h, int a, int b) { }
        public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) { }
        public void drawImage(Image i, int x, int y, int anchor) { }
        public void drawRegion(Image i, int x, int y, int w, int h, int t, int dx, int dy, int anchor) { }
        public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) { }
    }

    /** Waits until text is on the screen. */
    static void see(final String text) throws Exception {
        try {
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return seen().indexOf(text) >= 0;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("not seen: " + text + " in:\n" + seen());
        }
    }

    /** A message box shows text; the fire key closes it. */
    static void answer(String text) throws Exception {
        see(text);
        keys(-5);
    }

    /** Back until live play. */
    static void close(int backs) throws Exception {
        for (int i = 0; i < backs; i++) {
            keys(-7);
        }
        assertEquals(4, state());
        assertEquals(-1, BaseScreen.screenIndex);
    }

    @Test
    public void statsCanvasSpendsFreePoints() throws Exception {
        PlayerState p = c.game.player;
        int points = p.statPoints, str = p.attributes[7], agi = p.attributes[8];
        open(0);
        keys(-2, -5, -2, -5);
        assertEquals(str + 1, p.attributes[7]);
        assertEquals(agi + 1, p.attributes[8]);
        assertEquals(points - 2, p.statPoints);
        // Resetting the points costs 10000 gold the player does not have.
        p.gold = 0;
        keys('0');
        answer("10000");
        answer("Gold ch\u01b0a \u0111\u1ee7");
        assertEquals(str + 1, p.attributes[7]);
        assertEquals(points - 2, p.statPoints);
        close(2);
    }

    @Test
    public void forgePanelEquipsAndUses() throws Exception {
        PlayerState p = c.game.player;
        p.giveReward(1, 0, 1, false);
        p.giveReward(0, 0, 1, false);
        int defence = p.attributes[12], attack = p.attributes[23], bag = p.items.size();
        open(1);
        // Slot 2 (armour), its bag row, the action menu, equip.
        keys(-2, -4, -4, -2, -5, -5);
        answer("\u0110\u00e3 trang b\u1ecb: \u00c1o v\u1ea3i");
        assertEquals(2, p.itemGrid[2][0]);
        assertEquals(defence + 5, p.attributes[12]);
        assertEquals(bag - 1, p.items.size());
        // Slot 0: the bag's wooden sword replaces the equipped one, which goes back to the bag.
        keys(-1, -3, -3, -2, -5, -5);
        answer("\u0110\u00e3 trang b\u1ecb: Ki\u1ebfm g\u1ed7");
        assertEquals(1, p.itemGrid[0][0]);
        assertEquals(attack, p.attributes[23]);
        assertEquals(bag - 1, p.items.size());
        assertEquals(0, ((short[]) p.items.lastElement())[0]);
        // Slot 8: a small HP potion from the stock.
        int potions = p.stock[0][2];
        p.hitPoints[0] = 50;
        keys(-1, -3, -2, -5, -5);
        assertEquals(150, p.hitPoints[0]);
        assertEquals(potions - 1, p.stock[0][2]);
        close(2);
    }

    @Test
    public void skillScreenRaisesAndSlotsASkill() throws Exception {
        PlayerState p = c.game.player;
        int points = p.skillPoints, level = p.skillTable[0][1];
        open(2);
        // Skill 0: action menu, raise.
        keys(-2, -5, -5);
        assertEquals(level + 1, p.skillTable[0][1]);
        assertEquals(points - 1, p.skillPoints);
        // Action menu, put into a slot, slot 1.
        keys(-5, -2, -5, -4, -5);
        assertEquals(0, p.skillSlots[1]);
        // Skill 1 is not learnt: it cannot go into a slot.
        keys(-2, -5, -2, -5);
        answer("K\u1ef9 n\u0103ng ch\u01b0a h\u1ecdc");
        assertEquals(0, p.skillSlots[1]);
        // The action menu stays open after the refusal.
        close(3);
    }

    @Test
    public void enhanceScreenMakesAnItemFromItsRecipe() throws Exception {
        PlayerState p = c.game.player;
        p.stock[0][2] = 5;
        int made = p.stock[1][2], bag = p.items.size();
        open(3);
        // Category 8 (consumables): the medium HP potion needs 3 small ones.
        keys(-2, -3, -2, -5, -5);
        answer("Ch\u1ebf t\u1ea1o th\u00e0nh c\u00f4ng");
        assertEquals(2, p.stock[0][2]);
        assertEquals(made + 1, p.stock[1][2]);
        // Category 2: the cloth armour needs stones the player does not have; key 0 makes it.
        keys(-1, -4, -4, -4, -2, '0');
        answer("Ch\u01b0a \u0111\u1ee7 nguy\u00ean li\u1ec7u");
        assertEquals(2, p.stock[0][2]);
        assertEquals(bag, p.items.size());
        close(2);
    }

    @Test
    public void worldMapShowsWhereThePlayerIs() throws Exception {
        open(4);
        see("L\u00e0ng Kh\u1edfi \u0110\u1ea7u");
        // The cursor moves to the next stage; fire goes on to the quest log.
        keys(-2, -4);
        see("R\u1eebng Ph\u00eda Nam");
        keys(-5);
        assertEquals(11, state());
        close(2);
    }

    @Test
    public void reputationScreenShowsAchievements() throws Exception {
        PlayerState p = c.game.player;
        open(7);
        // A level gained in play completes the level-10 achievement.
        p.addExperience(p.experience[1] - p.experience[0], true);
        // Into the list, then down to entry 16.
        for (int i = 0; i < 17; i++) {
            keys(-2);
        }
        String s = seen();
        assertTrue(s, s.indexOf("Tay M\u01a1\nTay M\u01a1\nHT\n") >= 0);
        assertTrue(s, s.indexOf("Khi D\u1ec5\nKhi D\u1ec5\nCHT\n") >= 0);
        assertTrue(s, s.indexOf("Y\u00eau c\u1ea7u Lv 10") >= 0);
        assertTrue(s, s.indexOf("\u0110i\u1ec3m Danh V\u1ecdng: " + c.game.achievementPoints) >= 0);
        close(2);
    }

    @Test
    public void optionListAsksBillingAndStaysOpen() throws Exception {
        byte[] paid = c.stateB.clone();
        open(8);
        keys(-5, -2, -5);
        assertEquals(14, state());
        assertTrue(java.util.Arrays.equals(paid, c.stateB));
        close(2);
    }

    @Test
    public void achievementScreenBuysNothingUnpaid() throws Exception {
        PlayerState p = c.game.player;
        int gold = p.gold, level = p.attributes[25], bag = p.items.size();
        open(9);
        // Five levels, 30000 gold, flying, the discount card, four weapons: billing answers unpaid.
        keys(-5, -2, -5, -2, -5, -2, -5, -2, -5);
        assertEquals(15, state());
        assertEquals(gold, p.gold);
        assertEquals(level, p.attributes[25]);
        assertEquals(bag, p.items.size());
        assertTrue(java.util.Arrays.equals(new byte[8], c.stateB));
        // A discount card already bought is not offered again.
        c.stateB[0] = 1;
        keys(-1, -5);
        answer("\u0110\u00e3 mua gi\u1ea3m gi\u00e1");
        c.stateB[0] = 0;
        close(1);
    }

    @Test
    public void backHeldOverTicksOnlyClosesTheMenu() throws Exception {
        open(0);
        Emulator.hold(c, -7, 200);
        assertEquals(4, state());
        // The key is used up: live play does not take it as a second back (the quit question).
        Thread.sleep(200);
        assertEquals("", seen());
    }
}

package app.midlet;

import static app.midlet.MenuTest.answer;
import static app.midlet.MenuTest.c;
import static app.midlet.MenuTest.close;
import static app.midlet.MenuTest.keys;
import static app.midlet.MenuTest.open;
import static app.midlet.MenuTest.see;
import static app.midlet.MenuTest.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The screens the village's scripts open: the chief's quest and reward, the merchant's shop and arena. */
public class MenuScriptTest {

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.newGame();
    }

    @Before
    public void inLivePlay() throws Exception {
        MenuTest.toLivePlay();
    }

    /** Puts the player on cell (x, y), then turns him right, to the unit next to him, and talks. */
    static void talkRight(int x, int y) throws Exception {
        PlayerState p = c.game.player;
        p.state[0] = p.state[2] = (byte) x;
        p.state[1] = p.state[3] = (byte) y;
        c.game.mapToScreen(x, y, p.attributes);
        keys(-4, -5);
    }

    @Test
    public void questOfferedByTheChiefShowsInTheLog() throws Exception {
        c.game.visited[0][2] = 1;
        c.game.slotStats[0][0] = 0;
        talkRight(5, 3);
        answer("Ch\u00e0o c\u1eadu");
        answer("C\u1eadu gi\u00fap ta ch\u1ee9?");
        // The offer, then the world map the quest leads to.
        answer("Di\u1ec7t s\u00f3i x\u00e1m");
        answer("L\u00e0ng Kh\u1edfi \u0110\u1ea7u");
        assertEquals(1, c.game.slotStats[0][0]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return state() == 4;
            }
        });
        open(5);
        keys(-5);
        see("Di\u1ec7t s\u00f3i x\u00e1m");
        see("S\u00f3i x\u00e1m \u0111\u00e3 di\u1ec7t:   0/1");
        close(2);
    }

    @Test
    public void merchantShopBuysAndSells() throws Exception {
        PlayerState p = c.game.player;
        p.gold = 50;
        int bag = p.items.size();
        talkRight(8, 3);
        answer("Ch\u00e0o kh\u00e1ch qu\u00fd");
        answer("Mua b\u00e1n");
        assertEquals(17, state());
        // Buy: the wooden sword costs 100.
        keys(-5, -5);
        answer("Kh\u00f4ng \u0111\u1ee7 Gold.");
        assertEquals(bag, p.items.size());
        // The discount card asks billing, which answers unpaid.
        keys('0');
        assertEquals(0, c.stateB[0]);
        p.gold = 500;
        keys(-5);
        answer("Mua th\u00e0nh c\u00f4ng");
        assertEquals(400, p.gold);
        assertEquals(bag + 1, p.items.size());
        assertEquals(0, ((short[]) p.items.lastElement())[0]);
        // Sell it back for a tenth of its price.
        keys(-7, -2, -5);
        for (int i = 0; i < bag; i++) {
            keys(-4);
        }
        keys(-5);
        answer("B\u00e1n th\u00e0nh c\u00f4ng");
        assertEquals(410, p.gold);
        assertEquals(bag, p.items.size());
        close(2);
    }

    @Test
    public void merchantArenaFightsThePet() throws Exception {
        // A new game: the pet is unfed, with the hit points of its unit record (5).
        c = Emulator.newGame(c);
        PlayerState p = c.game.player;
        assertEquals(100, c.game.companion.hitPoints[1]);
        p.gold = 50;
        talkRight(8, 3);
        answer("Ch\u00e0o kh\u00e1ch qu\u00fd");
        see("\u0110\u1ea5u tr\u01b0\u1eddng th\u00fa");
        keys(-2, -5);
        assertEquals(17, state());
        see("S\u00f3i hoang");
        // The first challenge costs 100.
        keys(-5);
        answer("Kh\u00f4ng \u0111\u1ee7 Gold.");
        assertEquals(50, p.gold);
        p.gold = 500;
        int wins = c.game.arenaWins;
        keys(-5);
        assertEquals(400, p.gold);
        // The replay paints its log and both health bars; back skips it to the outcome.
        see("Elder Elf");
        keys(-7);
        String last = (String) c.game.battleLog.elementAt(c.game.battleLog.size() - 2);
        if (last.indexOf("th\u1ea5t b\u1ea1i") >= 0) {
            answer("th\u1ea5t b\u1ea1i");
            assertEquals(wins, c.game.arenaWins);
        } else {
            // Won: 200 gold give or take a fifth.
            answer("Khi\u00eau chi\u1ebfn th\u00e0nh c\u00f4ng");
            assertEquals(wins + 1, c.game.arenaWins);
            assertTrue(p.gold >= 560 && p.gold <= 640);
        }
        // A replay played to its end: the key that settles it starts no other challenge.
        p.gold = 500;
        keys(-5);
        see("Pet khi\u00eau chi\u1ebfn th");
        keys(-5);
        answer("Khi\u00eau chi\u1ebfn th");
        assertEquals(5, BaseScreen.subMode);
        assertTrue(p.gold == 400 || p.gold >= 560);
        // A won sword that the full bag cannot hold: the box says so.
        int held = p.items.size();
        while (p.giveReward(0, 0, 1, false)) {
        }
        c.game.companion.hitPoints[1] = c.game.companion.attributes[10] = 30000;
        p.gold = 2000;
        keys(-2, -2, -2, -2, -2, -5, -7);
        answer("\u0111\u1ea7y.");
        p.items.setSize(held);
        close(1);
        // The arena's mode does not stay behind: the menus open in tab mode.
        open(1);
        close(1);
    }

    @Test
    public void chiefsRewardOpensThePetScreen() throws Exception {
        PlayerState p = c.game.player;
        // The wolf quest is accepted and the wolf killed.
        c.game.visited[0][2] = 2;
        c.game.slotStats[0][0] = 1;
        c.game.slotStats[0][4] = 1;
        int gold = p.gold;
        talkRight(5, 3);
        answer("C\u1ea3m \u01a1n c\u1eadu");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return state() == 12;
            }
        });
        assertEquals(gold + 100, p.gold);
        Companion pet = c.game.companion;
        int str = pet.attributes[7], hp = pet.hitPoints[1], food = p.equipment[0][2];
        // The pet's items: its food raises its strength and its hit points.
        keys(-2, -2, -2, -2, -2, -2, -5, -5);
        assertEquals(str + 1, pet.attributes[7]);
        assertEquals(hp + 5, pet.hitPoints[1]);
        assertEquals(food - 1, p.equipment[0][2]);
        // Row 0 puts the pet away and takes it out again.
        boolean out = p.companionVisible;
        keys(-1, -1, -1, -1, -1, -1, -5);
        assertEquals(!out, p.companionVisible);
        keys(-5);
        assertEquals(out, p.companionVisible);
        close(2);
    }
}

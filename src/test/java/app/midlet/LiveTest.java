package app.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The jobs of live play on stage 0, each from a New game of its own, driven by canvas keys. */
public class LiveTest {

    private static GameCanvas canvas;

    /** A New game from the title; the game before it ends the way a script's exit ends it. */
    private static GameCanvas fresh() throws Exception {
        return canvas = Emulator.newGame(canvas);
    }

    /** The grey wolf of stage 0. */
    private static Unit wolf(GameHost g) {
        for (int i = 0; i < g.allies.size(); i++) {
            Unit u = (Unit) g.allies.elementAt(i);
            if ((u.packedState >> 4 & 63) == 2) {
                return u;
            }
        }
        return null;
    }

    /** Presses key once a tick until c is met. */
    private static void pressUntil(GameCanvas c, int key, Emulator.Condition done) throws InterruptedException {
        for (int i = 0; i < 60 && !done.met(); i++) {
            Emulator.press(c, key);
        }
        Emulator.waitFor(done);
    }

    /** Waits until a message box holds the loop (no tick for 200 ms). */
    private static void awaitBox(GameCanvas c) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            int t = c.animTick;
            Thread.sleep(200);
            if (c.animTick == t) {
                return;
            }
        }
        throw new AssertionError("no message box");
    }

    @Test
    public void walkMovesTileByTileWallsAndUnitsBlockViewFollowsMinimapCycles() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        assertEquals(0, g.stageId);
        assertEquals(3, p.state[0]);
        assertEquals(4, p.state[1]);
        // (3,7) is tile 2, flagged 15 (all four quarters blocked) in maps/0.txt.
        Emulator.hold(c, -2, 1500);
        assertEquals(3, p.state[0]);
        assertEquals("the fence on row 7 stops the walk down", 6, p.state[1]);
        assertEquals("still facing down", 0, p.state[9]);
        Emulator.press(c, '6');
        assertEquals("a new direction first turns", 1, p.state[9]);
        Emulator.walk(c, -4, new Emulator.Condition() {
            public boolean met() {
                return p.state[0] == 6;
            }
        });
        assertEquals(6, p.state[0]);
        Emulator.hold(c, '2', 1500);
        assertEquals("the chief on (6,3) stops the walk up", 4, p.state[1]);
        assertEquals(0, g.viewState[7]);
        Emulator.walk(c, '8', new Emulator.Condition() {
            public boolean met() {
                return p.state[1] == 10;
            }
        });
        assertTrue("the view scrolls down after the player", g.viewState[7] < 0);

        Emulator.press(c, '#');
        assertEquals(1, g.minimapMode);
        Emulator.press(c, '#');
        assertEquals(2, g.minimapMode);
        Emulator.press(c, '#');
        assertEquals(0, g.minimapMode);
    }

    @Test
    public void fightMonsterStrikesBackDiesGivesExperienceKillAndDrops() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        final Unit w = wolf(g);
        Emulator.place(g, w.state[0], w.state[1] - 3, 0);
        final int hp = p.hitPoints[0];
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.hitPoints[0] < hp;
            }
        });
        assertEquals("the wolf came up to the player", 1, Math.abs(w.state[0] - p.state[0]) + Math.abs(w.state[1] - p.state[1]));
        final int gold = p.gold;
        final int potions = p.stock[0][2];
        pressUntil(c, -5, new Emulator.Condition() {
            public boolean met() {
                return w.hitPoints[0] < w.hitPoints[1];
            }
        });
        assertTrue("the damage number shows the hit", ((int[]) w.popups.lastElement())[0] > 0);
        pressUntil(c, '5', new Emulator.Condition() {
            public boolean met() {
                return g.killCount == 1;
            }
        });
        assertEquals(0, w.hitPoints[0]);
        assertTrue("the dead wolf is gone", w.state[7] < 0);
        assertEquals(50, p.experience[0]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return g.spawner.markers.size() == 0 && p.equipment[0][2] == 1;
            }
        });
        assertTrue("its gold fell and was picked up", p.gold >= gold + 24 && p.gold <= gold + 36);
        assertEquals("its potion too", potions + 1, p.stock[0][2]);
    }

    @Test
    public void levelUpReloadsStatsWithThePointsGranted() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        // A new game is the level-40 setup whose next level is 10 000 000 away (PlayerState.side).
        assertEquals(40, p.attributes[25]);
        assertEquals(10000000, p.experience[1]);
        p.experience[0] = p.experience[1] - 1;
        final int maxHp = p.hitPoints[1];
        final int maxMp = p.attributes[6];
        final int stat = p.statPoints;
        final int skill = p.skillPoints;
        Unit w = wolf(g);
        Emulator.place(g, w.state[0], w.state[1] - 1, 0);
        pressUntil(c, '5', new Emulator.Condition() {
            public boolean met() {
                return g.killCount == 1;
            }
        });
        assertEquals(41, p.attributes[25]);
        assertEquals(49, p.experience[0]);
        assertEquals(10000000 + 40 * 40 + 100, p.experience[1]);
        assertEquals(maxHp + 30, p.hitPoints[1]);
        assertEquals(maxMp + 10, p.attributes[6]);
        assertEquals(maxMp + 10, p.attributes[4]);
        assertEquals(stat + 5, p.statPoints);
        assertEquals(skill + 5, p.skillPoints);
        assertTrue(p.messages.contains("L\u00ean c\u1ea5p 41!"));
        assertEquals("the pet's free point of the level", 1, p.petStatPoints);
        // The pet screen, open once the chief's reward is given: fire to enter, down to strength, fire.
        p.petUnlocked = true;
        MenuTest.c = c;
        // After the wolf's death script (game state 18), which takes no menu key.
        Emulator.waitForPlay(c);
        MenuTest.open(6);
        final int str = g.companion.attributes[7];
        MenuTest.keys(-5, -2, -5);
        assertEquals(str + 1, g.companion.attributes[7]);
        assertEquals(0, p.petStatPoints);
        MenuTest.keys(-5);
        assertEquals("no point left", str + 1, g.companion.attributes[7]);
    }

    @Test
    public void skillKeyCastsSlottedSkillSpendsMpCoolsDownAndHits() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        final Unit w = wolf(g);
        w.attributes[8] = 0; // no agility: the one cast cannot be evaded (Unit.strike's roll)
        Emulator.place(g, w.state[0], w.state[1] - 1, 0);
        final int mp = p.attributes[4];
        Emulator.press(c, '1');
        assertEquals("skill 4 of slot 0 costs its 10 MP", mp - 10, p.attributes[4]);
        assertTrue(p.cooldowns[0] > 0);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return w.hitPoints[0] < w.hitPoints[1];
            }
        });
        Emulator.press(c, '1');
        assertEquals("cooling down, a second press does nothing", mp - 10, p.attributes[4]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.cooldowns[0] == 0 && p.skillTable[4][4] == p.skillTable[4][2];
            }
        });

        // Harmless mistakes: '*' casts slot 4, which is empty; '3' with too little MP.
        p.attributes[4] = 5;
        Emulator.press(c, '*');
        Emulator.press(c, '3');
        assertEquals(5, p.attributes[4]);
        assertEquals(0, p.cooldowns[1]);
        assertEquals(0, p.cooldowns[4]);
    }

    @Test
    public void companionFollowsAndJoinsTheFight() throws Exception {
        final GameCanvas c = MenuTest.c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        final Unit pet = g.companion;
        // Its first skill, 12, learnt in the skill tree: into the tree, right to column 4, raise.
        MenuTest.open(2);
        MenuTest.keys(-2, -4, -4, -4, -5, -5);
        assertEquals(1, p.skillTable[12][1]);
        MenuTest.close(2);
        // Out (StatAllocScreen's toggle), with its record's stats; it starts far off.
        p.companionVisible = true;
        final Unit w = wolf(g);
        // Below the wolf, which comes down to the player and so draws before the pet beside him:
        // a bolt cast point-blank stops at the first sprite it touches in draw order
        // (GameHost.findUnitAt), and one that finds the pet itself is dropped with no damage.
        Emulator.place(g, w.state[0], w.state[1] + 3, 2);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return Math.abs(pet.state[0] - p.state[0]) + Math.abs(pet.state[1] - p.state[1]) <= 6;
            }
        });
        // The player presses nothing: only the pet's bolt (ScreenRenderer.spawnEffect, Item) can
        // wound the wolf. Each pick rolls one of the pet skills 12..17 (ScriptRunner, kind 47) and
        // only 12 is learnt: up to 60 s lest unlucky rolls fail the test; the first hit ends it.
        for (int i = 0; i < 600 && w.hitPoints[0] == w.hitPoints[1]; i++) {
            Thread.sleep(100);
        }
        assertTrue("the pet's bolt hit the wolf (the player pressed nothing)", w.hitPoints[0] < w.hitPoints[1]);
    }

    @Test
    public void skillsOfTheLaterColumnsAreRaisedSlottedAndCast() throws Exception {
        final GameCanvas c = MenuTest.c = fresh();
        final PlayerState p = c.game.player;
        MenuTest.open(2);
        // Skill 8 (column 3): raise, then put it into slot 4 ('*').
        MenuTest.keys(-2, -4, -4, -5, -5, -5, -2, -5, -4, -4, -4, -4, -5);
        // Skill 18, the stance at the foot of column 5: raise, then into slot 3 ('9').
        MenuTest.keys(-4, -4, -2, -2, -5, -5, -5, -2, -5, -4, -4, -4, -5);
        assertEquals(8, p.skillSlots[4]);
        assertEquals(18, p.skillSlots[3]);
        MenuTest.close(2);
        final int mp = p.attributes[4];
        Emulator.press(c, '*');
        assertEquals("skill 8 costs its 8 MP", mp - 8, p.attributes[4]);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.state[10] == 0;
            }
        });
        Emulator.press(c, '9');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.skillFourActive;
            }
        });
        assertEquals(mp - 13, p.attributes[4]);
        // Skill 3, the stance of column 1, pulses on the units around the player: on the wolf,
        // and on the chief (ally 0) with no harm.
        p.skillTable[3][1] = 1;
        p.skillSlots[0] = 3;
        final Unit w = wolf(c.game), chief = (Unit) c.game.allies.elementAt(0);
        w.attributes[8] = 0;
        Emulator.place(c.game, 6, 8, 0);
        Emulator.press(c, '1');
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return w.hitPoints[0] < w.hitPoints[1];
            }
        });
        assertEquals(100, chief.hitPoints[0]);
    }

    @Test
    public void pickupsAndPotions() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        short[] at = g.mapToScreen(3, 6, new short[2]);
        // A small MP potion lying two tiles below the player.
        g.spawner.markers.addElement(new short[] {4, at[0], at[1], 6, 1});
        Emulator.hold(c, -2, 600);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return g.spawner.markers.size() == 0;
            }
        });
        assertEquals(1, p.stock[4][2]);

        final int potions = p.stock[0][2];
        p.hitPoints[0] = 200;
        p.attributes[4] = 20;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.stock[4][2] == 0 && p.stock[0][2] == potions - 1;
            }
        });
        assertEquals("the small HP potion gives 100", 300, p.hitPoints[0]);
        assertEquals("the small MP potion gives 50", 70, p.attributes[4]);
    }

    @Test
    public void deathRevivesFreeUntilActivatedThenThePaidReviveEndsTheGame() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        Emulator.hold(c, -2, 300);
        final int x = p.state[0];
        final int y = p.state[1];
        p.hitPoints[0] = 0;
        awaitBox(c); // the free revive's message
        assertEquals(0, p.hitPoints[0]);
        Emulator.press(c, -5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.hitPoints[0] == p.hitPoints[1];
            }
        });
        assertEquals(x, p.state[0]);
        assertEquals(y, p.state[1]);
        assertEquals(4, g.stateField(0, 0, false));
        assertEquals(GameCanvas.PLAY, GameCanvas.state);

        c.stateB[6] = 1; // the full game bought
        try {
            p.hitPoints[0] = 0;
            awaitBox(c); // billing answered unpaid: the game-over message
            assertTrue(g.reviving);
            Emulator.press(c, -5);
            Emulator.waitFor(new Emulator.Condition() {
                public boolean met() {
                    return GameCanvas.state == GameCanvas.TITLE;
                }
            });
            assertTrue(g.gameOver);
            assertEquals(0, p.hitPoints[0]);
        } finally {
            c.stateB[6] = 0;
        }
    }

    @Test
    public void achievementGrantedOnceWithPointsAndMessage() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        final PlayerState p = g.player;
        g.killCount = 49;
        final Unit w = wolf(g);
        Emulator.place(g, w.state[0], w.state[1] - 1, 0);
        pressUntil(c, '5', new Emulator.Condition() {
            public boolean met() {
                return g.killCount == 50;
            }
        });
        assertEquals(1, g.achievementDone[0]);
        assertEquals(100, g.achievementPoints);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return !g.rewardPending;
            }
        });
        assertTrue(banners(g).contains(g.achievementNames[0]));

        // A second kill meets the condition again but grants nothing more.
        w.reset();
        pressUntil(c, '5', new Emulator.Condition() {
            public boolean met() {
                return g.killCount == 51;
            }
        });
        assertEquals(100, g.achievementPoints);
    }

    private static Vector banners(GameHost g) throws Exception {
        Field f = GameHost.class.getDeclaredField("floatingTexts");
        f.setAccessible(true);
        return (Vector) f.get(g);
    }

    @Test
    public void rightSoftKeyAsksToQuitAndYesLeavesForTheTitle() throws Exception {
        final GameCanvas c = fresh();
        final GameHost g = c.game;
        Emulator.press(c, -7);
        awaitBox(c);
        Emulator.press(c, -7); // the question answered no
        Thread.sleep(200);
        assertEquals(GameCanvas.PLAY, GameCanvas.state);
        assertEquals(4, g.stateField(0, 0, false));
        // Yes while the wolf struck down is still falling.
        final Unit w = wolf(g);
        w.hitPoints[0] = 1;
        Emulator.place(g, w.state[0], w.state[1] - 1, 0);
        pressUntil(c, '5', new Emulator.Condition() {
            public boolean met() {
                return w.state[10] == 5;
            }
        });
        Emulator.press(c, -7);
        awaitBox(c);
        Emulator.press(c, -5); // yes
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return GameCanvas.state == GameCanvas.TITLE;
            }
        });
        assertNull(g.player);
        assertFalse(g.gameOver);
        // The next game's potions still heal at low health.
        final PlayerState p = fresh().game.player;
        p.hitPoints[0] = 50;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return p.hitPoints[0] > 50;
            }
        });
    }
}

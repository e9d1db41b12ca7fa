package app.midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Draws the world for GameHost.render in layers and holds the view effects. paintBack draws the
 * map tiles and the props, paintMid the units in the depth order of GameHost.sprites, paintFront
 * the projectiles and one-shot effects, paintSky the hit flashes and damage numbers, paintOver
 * the marks above heads, and paintFade the timed fade; follow keeps the view on a unit.
 */
final class EffectLayer {
    /**
     * Screen shake: shakeTimer is the frames left, counted down by GameHost.render, and
     * shakePower the largest offset in pixels; a power of 0 keeps the view still.
     */
    int shakeTimer;
    byte shakePower;
    /**
     * This frame's shake offset: paintBack moves the world by it and GameHost.render takes it
     * back before the weather and the HUD.
     */
    int shakeX;
    int shakeY;
    /**
     * Timed fade that script wait 6 waits on: while timed, timer climbs to 40 (black), otherwise
     * it falls back to 0. A wait on a timed fade ends only while interrupted is clear.
     */
    boolean timed;
    int timer;
    boolean interrupted;
    /**
     * Full black cover set by the scripts; GameHost also leaves the weather out while it is set.
     */
    boolean fadeOut;
    private final GameHost world;
    private final short[] cell = new short[2];

    EffectLayer(GameHost world) {
        this.world = world;
    }

    /**
     * On every stage entry: stops the shake and puts the view on the player at once, which also
     * fits the visible tile range to the new map.
     */
    void reset() {
        shakeTimer = 0;
        shakePower = 0;
        world.scrollTo(world.player.attributes[0], world.player.attributes[1], false, true);
    }

    void follow(Unit unit) {
        world.scrollTo(unit.attributes[0], unit.attributes[1], false, false);
    }

    /**
     * Tiles of the visible range as blank shapes: the floor in one colour and each blocked
     * quarter (tileFlags bits 0 to 3, in findUnitAt's order) in another; tile id 0 is all wall.
     */
    void paintBack(Graphics g) {
        if (shakeTimer <= 0) {
            shakePower = 0;
        }
        if (shakePower > 0) {
            shakeX = world.random((shakePower << 1) + 1) - shakePower;
            shakeY = world.random((shakePower << 1) + 1) - shakePower;
            g.translate(shakeX, shakeY);
        }
        short[] v = world.viewState;
        int w = world.header[10];
        int h = world.header[11];
        for (int r = v[3]; r < v[5]; r++) {
            for (int c = v[2]; c < v[4]; c++) {
                world.mapToScreen(c, r, cell);
                int x = cell[0] + v[6] - (w >> 1);
                int y = cell[1] + v[7] - (h >> 1);
                if (x + w > 0 && y + h > 0 && x < GameCanvas.screenW && y < GameCanvas.screenH) {
                    int id = (world.mapGrid[r][c] >> world.header[1] & world.bitMasks[0]) << 1;
                    int f = id < 2 ? 15 : world.tileFlags[id - 1];
                    g.setColor(0x50703C);
                    g.fillRect(x, y, w, h);
                    g.setColor(0x5C4A36);
                    for (int q = 0; q < 4; q++) {
                        if ((f >> q & 1) != 0) {
                            g.fillRect(x + (q == 1 || q == 2 ? w >> 1 : 0), y + (q > 1 ? h >> 1 : 0), w + 1 >> 1, h + 1 >> 1);
                        }
                    }
                }
            }
        }
        // Props (GameHost.enemies) stand on the floor and are not in the sprite list.
        for (int i = 0; i < world.enemies.size(); i++) {
            ((Unit)world.enemies.elementAt(i)).paint(g, world.viewBounds);
        }
    }

    /**
     * Units with the player's accessory and stance icons; true under the full black cover, so
     * the layers it would hide are skipped.
     */
    boolean paintMid(Graphics g) {
        for (int i = 0; i < world.sprites.size(); i++) {
            Unit u = (Unit)world.sprites.elementAt(i);
            u.paint(g, world.viewBounds);
            u.paintItemIcon(g);
            u.paintBuffIcon(g);
        }
        return fadeOut;
    }

    /**
     * Projectiles and one-shot effects; true while the HUD is hidden for a scene, which leaves
     * out the hit flashes and damage numbers.
     */
    boolean paintFront(Graphics g) {
        Vector p = world.spawner.projectiles;
        for (int i = 0; i < p.size(); i++) {
            ((Item)p.elementAt(i)).draw(g, world.viewBounds);
        }
        for (int i = 0; i < world.sprites.size(); i++) {
            ((Unit)world.sprites.elementAt(i)).paintEffect(g);
        }
        return world.player.hidden;
    }

    void paintSky(Graphics g) {
        for (int i = 0; i < world.sprites.size(); i++) {
            ((Unit)world.sprites.elementAt(i)).paintDamage(g, world.viewBounds);
        }
    }

    void paintOver(Graphics g) {
        for (int i = 0; i < world.sprites.size(); i++) {
            ((Unit)world.sprites.elementAt(i)).paintOverlay(g, world.viewBounds);
        }
    }

    /**
     * Steps the timed fade by 4 a frame, so it takes 10 frames each way, and covers the screen
     * with black bands whose height grows with timer: 8 pixels in every 8 at 40.
     */
    void paintFade(Graphics g) {
        if (timed) {
            if (timer < 40) {
                timer += 4;
            }
        } else if (timer > 0) {
            timer -= 4;
        }
        g.setColor(0);
        for (int y = 0; y < GameCanvas.screenH; y += 8) {
            g.fillRect(0, y, GameCanvas.screenW, timer / 5);
        }
    }
}

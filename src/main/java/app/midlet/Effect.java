package app.midlet;

import javax.microedition.lcdui.Graphics;

/**
 * One weather particle in screen pixels. Kind 1 is a rain streak that falls length pixels a tick
 * and slants left; any other kind is a snow flake that falls by its speed and sways.
 */
final class Effect {
    private final GameHost world;
    private final int length;
    private final int speed;
    private int x;
    private int y;

    /**
     * Each particle gets its own speed, from speed to twice speed, and starts anywhere on the
     * screen.
     */
    Effect(int length, int speed, GameHost world, int kind) {
        this.world = world;
        this.length = length;
        this.speed = speed + world.random(speed + 1);
        x = world.random(GameCanvas.screenW);
        y = world.random(GameCanvas.screenH);
    }

    void update(int kind) {
        if (kind == 1) {
            x -= speed;
            y += length;
        } else {
            x += (y >> 4 & 1) * 2 - 1;
            y += speed;
        }
        // A particle that leaves the screen starts again above the top edge.
        if (y > GameCanvas.screenH || x < 0 || x > GameCanvas.screenW + 64) {
            x = world.random(GameCanvas.screenW + 64);
            y = -length;
        }
    }

    void paint(Graphics g, int kind) {
        if (kind == 1) {
            g.setColor(0xA0B4D8);
            g.drawLine(x, y, x + speed, y - length);
        } else {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, speed, speed);
        }
    }
}

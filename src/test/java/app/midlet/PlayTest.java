package app.midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameReachesLivePlay() throws Exception {
        final GameCanvas canvas = Emulator.start();
        Emulator.press(canvas, -5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean met() {
                return canvas.game.player != null && canvas.game.switchMode(0, 0, false) == 4;
            }
        });
        assertEquals(0, canvas.game.stageId);
        assertEquals(3, canvas.game.player.state[0]);
        assertEquals(4, canvas.game.player.state[1]);
    }
}

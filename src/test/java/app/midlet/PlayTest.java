package app.midlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest {

    @Test
    public void newGameReachesLivePlay() throws Exception {
        GameCanvas canvas = Emulator.newGame();
        assertEquals(0, canvas.game.stageId);
        assertEquals(3, canvas.game.player.state[0]);
        assertEquals(4, canvas.game.player.state[1]);
    }
}

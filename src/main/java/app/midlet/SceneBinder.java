package app.midlet;

/**
 * Joins a new game to the canvas that runs it: GameHost.createHelpers calls bind once per new
 * game, after the game's script runner and spawner exist.
 */
final class SceneBinder {
    static void bind(GameCanvas canvas, GameHost game) {
        canvas.game = game;
    }
}

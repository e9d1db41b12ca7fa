package app.midlet;

/**
 * The player's pet: a full unit of sprite kind 47 (PlayerState.iconIndex). Unit.update hands its
 * turns to ScriptRunner.updateActor, which keeps it near the player and casts the pet skills
 * (actions 25 to 30) at units close by; StatAllocScreen spends points on its stats. Its base stats
 * are unit record 5, which GameHost.initLevel loads once a game.
 */
final class Companion extends Unit {

    Companion(GameHost world) {
        super(world);
        // A full unit, as initLevel calls reset at once, which needs hitPoints, queue, popups and
        // statusTimers.
        allocate(true);
    }
}

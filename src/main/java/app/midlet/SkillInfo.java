package app.midlet;

/** Skill definitions by id: a skill's type is field 1 of its skill table record (type 1 is never put into a slot). */
final class SkillInfo {
    static int getType(byte skill) {
        return GameCanvas.readPackedValue(GameCanvas.skillData, skill, 1, 0, null, false);
    }
}

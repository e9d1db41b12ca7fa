// Stand-in for the portal SDK's configuration (outside code, not shipped with the game):
// holds the portal address that MainMIDlet sets and UrlOpener hands to the platform.
package unnamed;

public class GameConfig {
    public static String portalUrl;

    public static void init() {
    }
}

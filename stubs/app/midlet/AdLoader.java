// Stand-in for the ad SDK's loader (outside code, not shipped with the game): loads no ad.
package app.midlet;

public class AdLoader {
    public AdLoader(MainMIDlet midlet) {
    }
}

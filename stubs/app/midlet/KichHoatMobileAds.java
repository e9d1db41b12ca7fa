// Stand-in for the ad SDK's activation class (outside code, not shipped with the game): shows no
// splash ad, and ends the MIDlet for real when asked to.
package app.midlet;

import javax.microedition.midlet.MIDlet;

public class KichHoatMobileAds {
    public static void displaySplashScreen(MIDlet midlet) {
    }

    public static void notifyDestroyed() {
        MainMIDlet.instance.notifyDestroyed();
    }
}

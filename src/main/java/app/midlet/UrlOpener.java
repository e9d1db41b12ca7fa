package app.midlet;

import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;

// Hands the configured portal address to the platform.
final class UrlOpener implements Runnable {
    UrlOpener(GameCanvas canvas) {
    }
    
    /**
     * Any exception from platformRequest, including a null instance, is swallowed silently.
     */
    public final void run() {
        try {
            ((MIDlet)MainMIDlet.instance).platformRequest(GameConfig.portalUrl);
        } catch (Exception e) {}
    }
    
}

// Stand-in for the SMS billing SDK (outside code, not shipped with the game): no message is
// ever sent, so every purchase answers unpaid and nothing is recorded.
package unnamed;

import app.midlet.GameCanvas;
import app.midlet.MainMIDlet;

public class PurchaseDialog {
    public static boolean purchase(MainMIDlet midlet, GameCanvas canvas, String text, String service,
            String price, String sku, String count, int timeout) {
        return false;
    }

    public static void record(String sku, int result) {
    }
}

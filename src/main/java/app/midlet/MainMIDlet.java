/*
 * Sets up and drives the MIDlet lifecycle around one shared GameCanvas. The constructor stores the
 * running MIDlet in the static instance, initialises GameConfig, sets the portal address, marks
 * the canvas paused and makes it the current display. startApp resumes the canvas only when
 * GameCanvas.state is SUSPENDED, and pauseApp suspends it only when it is not. exitApp reaches the
 * MIDlet through instance, so it needs the constructor to have run first.
 */
package app.midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameConfig;

public class MainMIDlet extends MIDlet {

	/**
	 * Static, so it is built once when the class loads and shared by every MIDlet object; the
	 * constructor's null check only recreates it if it has been cleared.
	 */
	private static GameCanvas gameCanvas = new GameCanvas();

    public static boolean urlConfigured;
    public static MainMIDlet instance;

    public MainMIDlet() {
      if (gameCanvas == null) {
            gameCanvas = new GameCanvas();
        }
        instance = this;

        GameConfig.init();
        
        GameConfig.portalUrl = "http://wap.portal.example";
       
        if(("http://wap.portal.example").length()==0){
        	urlConfigured = false;
        }else{
        	urlConfigured = true;
        }
        
         urlConfigured = true;
         
        // Paused before it is shown, so nothing runs until a lifecycle call resumes it.
        gameCanvas.paused = true; 
        
        Display.getDisplay(this).setCurrent(gameCanvas);
    }

    public void startApp() {
    	KichHoatMobileAds.displaySplashScreen(this);
    	new AdLoader(this);
        if (gameCanvas != null && GameCanvas.state == GameCanvas.SUSPENDED) {
            gameCanvas.showNotify();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null && GameCanvas.state != GameCanvas.SUSPENDED) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
      
    }

    public static void exitApp() {
        instance.destroyApp(true);
        KichHoatMobileAds.notifyDestroyed();
        // After this, instance is null, so a later exitApp call would throw NullPointerException.
        instance = null;
    }
    
    public void startAppBackup(MainMIDlet dlet) {
        if (gameCanvas != null && GameCanvas.state == GameCanvas.SUSPENDED) {
            gameCanvas.showNotify();
        }
    }
    
    public void startAppBackupAds(MainMIDlet dlet) {
    	new AdLoader(this);
        if (gameCanvas != null && GameCanvas.state == GameCanvas.SUSPENDED) {
            gameCanvas.showNotify();
        }
    }
}

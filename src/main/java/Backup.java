import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that backs up the phone's PIM data (contacts, calendar, todos) to a file and shows the main screen.
 */
public final class Backup extends MIDlet {
    /**
     * Gates every debug() line and also the status messages passed with requireDebug true; it is
     * also read directly by BackupFileFactory and BackupScreen.
     */
    static boolean DEBUG = true;
    
    public static void debug(String message) {
        if (DEBUG) {
            System.out.println("DEBUG: " + message);
        }
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new MainScreen (this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
    
    /** Stops this application */
    void exit() {
        // destroyApp is empty here, so this only keeps the shutdown order; notifyDestroyed must
        // come last because the MIDlet is dead after it.
        destroyApp(false);
        notifyDestroyed();
    }
}

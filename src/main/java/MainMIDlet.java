/*
 * Starts the game as a MIDlet. The constructor records whatever displayable is current, and
 * startApp either builds and shows a new canvas or restores that recorded screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet {
    protected GameCanvas gameCanvas = null;
    public static Displayable currentScreen;

    public MainMIDlet() {
        currentScreen = Display.getDisplay(this).getCurrent();
    }

    protected void pauseApp() {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (currentScreen == null) {
            // With nothing recorded, the canvas is built and its girl image loaded before it is
            // shown, and its timer is started last.
            gameCanvas = new GameCanvas(this);
            gameCanvas.loadGirlImage();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.startTimer();
        } else if (currentScreen != gameCanvas) {
            Display.getDisplay(this).setCurrent(currentScreen);
        }
    }

    protected void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        gameCanvas = null;
    }
}

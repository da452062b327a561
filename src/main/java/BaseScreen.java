/*
 * A bare game state whose every update asks the splash screen for a deferred switch from it to the
 * main menu, and sets the menu to phase 1, the phase in which it paints its list.
 */
import java.util.Vector;

public class BaseScreen extends GameState {
    public static int splashShown = 0;

    public BaseScreen(GameCanvas canvas) {
        this.game = canvas;
        this.resources = new Vector();
    }

    public void onEnter() {
    }

    public void onExit() {
        if (this.game != null) {
            this.game.resetImages();
        }
    }

    public void onKeyPressed(int keyCode) {
    }

    public void onKeyReleased(int keyCode) {
    }

    public void update() {
        this.game.splashScreen.switchToDeferred(this, this.game.mainMenu);
        this.game.mainMenu.phase = 1;
    }

    public void resetTimer() {
        this.index = 0;
    }
}

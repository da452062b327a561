/*
 * Abstract base for game screens. The canvas drives update and the key handlers. SplashScreen
 * reads the resources vector as image paths and calls onEnter and onExit around each switch.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class GameState implements UiFonts {

    public GameCanvas game = null;
    public Graphics graphics = null;

    public int index;
    public byte phase;
    public Vector resources = null;
    public boolean active = false;

    public abstract void update();

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);

}

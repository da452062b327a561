/*
 * Interim screen that loads a target state's image resources through the canvas, one per update,
 * before handing control to it. switchTo stores both states and calls onExit on the previous one.
 * It then switches at once when there is nothing to load, or makes itself the canvas's current
 * screen. While BaseScreen.splashShown is 0, update stretches loading over three ticks per
 * resource, drawing a logo and then a sprite image, and then sets the flag. Otherwise each tick
 * loads one resource under a progress bar. The next state then gets onEnter and becomes current.
 */
import javax.microedition.lcdui.Font;

public class SplashScreen
        extends GameState {

    public GameState previousScreen;
    public GameState nextScreen;
    public int resourceCount;
    public GameImage progressBarImage = null;
    public GameImage logoImage = null;
    public GameImage spriteImage = null;

    public SplashScreen(GameCanvas game) {
        this.game = game;
        progressBarImage = new GameImage("/res/logo2.png");
        logoImage = new GameImage("/res/logo.png");
        spriteImage = new GameImage("/res/sp.png");
    }

    public void onEnter() {
    }

    public boolean switchTo(GameState from, GameState to) {
        if (to == null) {
            return false;
        }
        this.previousScreen = from;
        this.nextScreen = to;
        if (from != null) {
            this.previousScreen.onExit();
        }
        // to.resources must be non-null; an empty list skips this screen entirely.
        this.resourceCount = to.resources.size();
        if (this.resourceCount <= 0) {
            switchToNextScreen();
        } else {
            this.game.currentScreen = this;
            this.index = 0;
        }
        return true;
    }

    /**
     * Performs the same steps as switchTo.
     */
    public boolean switchToDeferred(GameState from, GameState to) {
        if (to == null) {
            return false;
        }
        this.previousScreen = from;
        this.nextScreen = to;
        if (from != null) {
            this.previousScreen.onExit();
        }
        this.resourceCount = to.resources.size();
        if (this.resourceCount <= 0) {
            switchToNextScreen();
        } else {
            this.game.currentScreen = this;
            this.index = 0;
        }
        return true;
    }

    private boolean loadNextResource() {
        if (this.index < this.resourceCount) {
            this.game.loadImage((String) this.nextScreen.resources.elementAt(this.index));
            this.index += 1;
            return true;
        }
        return false;
    }

    private boolean preloadNextResource() {
        // Runs until index reaches three times the count but loads only on the first count ticks.
        // With 4 resources it loads at index 0 to 3 and returns false once index reaches 12.
        if (this.index < 3 * this.resourceCount) {
            if (this.index < this.resourceCount) {
                this.game.loadImage((String) this.nextScreen.resources.elementAt(this.index));
            }
            this.index += 1;
            return true;
        }
        return false;
    }

    public void update() {
        if (BaseScreen.splashShown == 0) {
            drawSplash(this.index, 3 * this.resourceCount);
            if (!preloadNextResource()) {
                BaseScreen.splashShown = 1;
                switchToNextScreen();
            }
        } else {
            drawLoadingProgress(this.index, this.resourceCount);
            if (!loadNextResource()) {
                switchToNextScreen();
            }
        }
    }

    public void onExit() {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    private void drawSplash(int index, int all) {
        // With 4 resources all is 12, so the logo shows for index 0 to 5 and the sprite for 6 to
        // 11. Anchor 17 is TOP plus HCENTER.
        if (index < all / 2) {
            this.game.graphics.drawImage(this.logoImage.image, 120, 120, 17);
        } else {
            this.game.graphics.drawImage(this.spriteImage.image, 120, 96, 17);
        }
    }

    private void drawLoadingProgress(int index, int all) {
        // Nothing is drawn when there was no previous state.
        if (this.previousScreen == null) {
            return;
        }

        this.game.graphics.setColor(43775);
        this.game.graphics.fillRect(0, 0, 240, 320);
        // index * 162 / all - 2 scales progress up to 160 when index equals all. For example,
        // index 2 of 4 gives 324 / 4 - 2 = 79.
        this.game.drawGameImage(0, 198, index * 162 / all - 2, 4, 0, 0, this.progressBarImage);

        this.game.graphics.setColor(16777215);
        this.game.graphics.setFont(Font.getDefaultFont());
        this.game.graphics.drawString("加载中...", 10, 263, 20);
    }

    /**
     * onEnter runs before the next state becomes current, so it is ready for its first update.
     */
    private void switchToNextScreen() {
        if (this.nextScreen != null) {
            this.nextScreen.onEnter();
            this.game.currentScreen = this.nextScreen;
        }
    }
}

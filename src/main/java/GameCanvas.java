import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Owns the screens, a fixed pool of 50 images and the timer that drives repaints. Screens draw
 * through this canvas, and its graphics field is only valid inside paint.
 */
public class GameCanvas extends Canvas implements UiFonts {

    public Player player;

    /**
     * Checked after every frame. Once it is set, the next timer tick stops the timer and destroys
     * the MIDlet.
     */
    public static boolean quitRequested = false;

    public static MainMIDlet midlet = null;
    public Thread thread = null;
    public Graphics graphics = null;

    public short imageCount = 0;
    public short rotateIndex = 0;

    public GameImage[] images = null;

    public GameState currentScreen = null;

    /**
     * Handshake between the timer and paint. A tick sets it and asks for a repaint; paint draws
     * only while it is set and clears it afterwards. A tick that finds it still set does nothing,
     * so frames never queue up.
     */
    public boolean repaintPending;
    public GameTable tableScreen = null;
    public MainMenu mainMenu = null;
    public BaseScreen menuScreen = null;
    public SplashScreen splashScreen = null;
    public GameImage girlImage = null;
    public static boolean debugEnabled = false;

    // 字体
    public Font largeFont;
    public Font mediumFont;
    public Font smallFont;

    public static String statusText = null;
    public int soundMode = 0;

    private Random random = new Random();

    public boolean wasHidden = false;
    public String[] messages = new String[]{null, null, null, null, null};

    public Timer timer;

    public static boolean finished = false;
    public static Vector eventQueue = new Vector();

    public int[] colorPalette = new int[]{0xFF0000, 0x00FF30, 0x000000, 0xFFFFFF, 0x0000FF, 0xFAF20B, 0xFA0BE6};
    public int selectedIndex = 0;

    public void initFonts() {
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Returns a value from min to range inclusive. For example, min 0 and range 9 give modulus 10
     * and results 0 to 9. range must be at least min; range equal to min - 1 throws
     * ArithmeticException.
     */
    public int randomInt(int min, int range) {
        int number = this.random.nextInt();
        if (number < 0) {
            number = -number;
        }
        return min + number % (range + 1 - min);
    }

    // min 最小值  range 最大值  number 数组  offset 数组偏移下标
    public int pickNumber(int min, int range, int variant, int item, int[] number, int offset) {
        int result = 0;
        // item 0 ignores min and range. It returns number[offset] and then lowers entries 0 to 12
        // by one, so number needs at least 13 entries. Unknown item values return 0.
        switch (item) {
            case 0:
                result = number[offset];
                for (int a = 0; a <= 12; a++) {
                    number[a] = number[a] - 1;
                }
                break;
            case 1:
                // Draws repeat until the value falls in the band for the variant. The band must be
                // non-empty or the loop never ends; for example, variant 0 needs range above 100.
                switch (variant) {
                    case 0: {
                        int k = 0;
                        while (true) {
                            k = randomInt(min, range);
                            // Accepts 1 to range - 100, which is 1 to 140 for range 240.
                            if ((k > 0) && (k <= range - 100)) {
                                result = k;
                                break;
                            }
                        }
                       break;
                    }
                    case 1: {
                        int k = 0;
                        while (true) {
                            k = randomInt(min, range);
                            // Accepts 37 to range - 64, for example 37 to 176 for range 240.
                            if ((k > 36) && (k <= range - 64)) {
                                result = k;
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        int k = 0;
                        while (true) {
                            k = randomInt(min, range);
                            // Accepts 73 to range - 28.
                            if ((k > 72) && (k <= range - 28)) {
                                result = k;
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        int k = 0;
                        while (true) {
                            k = randomInt(min, range);
                            // Accepts 109 to range - 1.
                            if ((k > 108) && (k < range)) {
                                result = k;
                                break;
                            }
                        }
                        break;
                    }

                }
                break;
            case 2: {
                int k = 0;
                while (true) {
                    k = randomInt(min, range);
                    // From offset 10 on, any draw is accepted. Below that, the value must lie
                    // between 109 and range - 12.
                    if (offset >= 10) {
                        result = k;
                        break;
                    }
                    if ((k > 36*3) && (k < range - 11)) {
                        result = k;
                        break;
                    }
                }
                break;
            }
            case 3: {
                int k = 0;
                while (true) {
                    k = randomInt(min, range);
                    // From offset 8 on, any draw is accepted. Below that, the value must lie
                    // between 125 and range - 1.
                    if (offset >= 8) {
                        result = k;
                        break;
                    }
                    if ((k > 36*3+16) && (k < range)) {
                        result = k;
                        break;
                    }
                }
                break;
            }
        }
        return result;
    }

    protected GameCanvas(MainMIDlet midlet) {
        setFullScreenMode(true);
        this.midlet = midlet;
        this.repaintPending = true;

        // The pool must exist before any screen is built, because screens load images into it
        // through loadImage.
        images = new GameImage[50]; // 最大图片个数
        for (
                int i = 0;
                i < images.length;
                i++) {
            images[i] = new GameImage();
        }

        this.loadMusic();
        // Any failure here is swallowed, including a null player when loadMusic failed.
        try {
            this.player.stop();
            this.player.realize();
        } catch (Exception exception) {
        }

        tableScreen = new GameTable(this); // Table 状态管理
        mainMenu = new MainMenu(this); // Menu 状态管理
        splashScreen = new SplashScreen(this);  // 开机Splash
        menuScreen = new BaseScreen(this);
        splashScreen.onEnter();
        menuScreen.resetTimer();
        // This first switch has no previous screen, so the loading view draws nothing.
        // menuScreen.resources must not be null, because switchTo reads its size.
        splashScreen.switchTo(null, this.menuScreen);

        // Fonts are assigned last, so screen code that runs inside this constructor still sees
        // them as null.
        this.initFonts();
    }

    public void loadGirlImage() {
        this.girlImage = new GameImage("/res/girl.png");
    }

    public void loadMusic() {
        try {
            // The resource path is absolute, so it does not matter which class does the lookup.
            // Loop count -1 repeats indefinitely. Any failure is swallowed and can leave player
            // null.
            player = Manager.createPlayer("0".getClass().getResourceAsStream("/res/bg.mid"), "audio/midi");
            player.realize();
            player.setLoopCount(-1);
            player.prefetch();
        } catch (Exception e) {
        }
    }


    // 控制音乐 0:停止 1播放
    public void controlMusic(int action) {
        // Other action values do nothing. Errors, including a null player, are swallowed.
        switch (action) {
            case 0: // stop 停止
                try {
                    player.stop();
                    player.realize();
                } catch (Exception e) {
                }
                break;
            case 1: // play 播放
                try {
                    player.start();
                } catch (Exception e) {
                }
                break;
        }
    }

    /**
     * Drops the loaded images but keeps the GameImage objects, so width and height keep their old
     * values until a slot is loaded again.
     */
    protected void resetImages() {
        for (int a = this.images.length - 1; a >= 0; a--) {
            this.images[a].image = null;
        }
        this.imageCount = 0;
        this.rotateIndex = 0;
    }

    /**
     * Uses the next free slot. The count advances even when loading fails, so the returned slot
     * may hold a null image. Only 50 loads fit between resets; the 51st throws.
     */
    protected GameImage loadImage(String path) {
        try {
            this.images[this.imageCount].load(path);
        } catch (Exception exception) {
            // GameImage.load handles IOException itself, so only other exceptions reach this
            // point.
            System.out.println(new StringBuffer().append("Image no found ").append(path).toString());
        }
        this.imageCount = (short) (this.imageCount + 1);
        return this.images[this.imageCount - 1];
    }

    /**
     * Cycles through the loaded slots in order; with 3 loaded it returns slots 0, 1, 2, 0. With
     * none loaded it returns slot 0.
     */
    protected GameImage nextImage() {
        this.rotateIndex = (short) (this.rotateIndex + 1);
        if (this.rotateIndex > this.imageCount) {
            this.rotateIndex = 1;
        }
        return this.images[this.rotateIndex - 1];
    }

    /**
     * Draws the string in effect at the eight one-pixel neighbours, then in color on top, which
     * gives a one-pixel outline. Call this only during paint, since graphics is null otherwise. It
     * always leaves smallFont selected.
     */
    public void drawOutlinedText(String string, int x, int y, int color, int effect, int anchor, Font font) {
        this.graphics.setFont(font);
        this.graphics.setColor(effect);
        this.graphics.drawString(string, x - 1, y - 1, anchor);
        this.graphics.drawString(string, x + 1, y + 1, anchor);
        this.graphics.drawString(string, x - 1, y + 1, anchor);
        this.graphics.drawString(string, x + 1, y - 1, anchor);

        this.graphics.drawString(string, x - 1, y, anchor);
        this.graphics.drawString(string, x + 1, y, anchor);
        this.graphics.drawString(string, x, y + 1, anchor);
        this.graphics.drawString(string, x, y - 1, anchor);

        this.graphics.setColor(color);
        this.graphics.drawString(string, x, y, anchor);
        this.graphics.setFont(smallFont);
    }

    /**
     * Restarts the timer only after a hideNotify. Clearing repaintPending lets the next tick
     * schedule a frame.
     */
    protected void showNotify() {
        this.repaintPending = false;
        if (this.wasHidden) {
            if (this.currentScreen.equals(this.tableScreen) && this.tableScreen.phase == 3) {
            }
            this.wasHidden = false;
            startTimer();
        }
    }

    protected void hideNotify() {
        this.wasHidden = true;
        stopTimer();
    }

    /**
     * Paints the system requests outside a timer tick draw nothing. graphics is handed to the
     * current screen only for the duration of update, so drawing helpers called later return
     * early.
     */
    protected void paint(Graphics g) {
        if (!this.repaintPending) {
            return;
        }
        this.graphics = g;
        this.currentScreen.graphics = this.graphics;

        this.currentScreen.update();

        if (eventQueue != null) {
        }

        this.graphics = null;
        this.currentScreen.graphics = null;

        this.repaintPending = false;
    }

    /**
     * Ticks every 80 ms, about 12.5 frames per second. Each call creates a new Timer and does not
     * cancel an earlier one.
     */
    public void startTimer() {
        TimerTask timertask = new TimerTask() {
            public void run() {
                onTimerTick();
            }
        };
        this.timer = new Timer();
        this.timer.schedule(timertask, 0L, 80L);
    }

    public void stopTimer() {
        if (this.timer == null) {
            return;
        }
        this.timer.cancel();
        this.timer = null;
    }

    public void onTimerTick() {
        if ((this.repaintPending) || (this.currentScreen == null)) {
            return;
        }
        this.repaintPending = true;
        // Assumes a full 240x320 area. serviceRepaints blocks until paint finishes, so the quit
        // check runs after the frame.
        repaint(0, 0, 240, 320);
        serviceRepaints();
        if (quitRequested) {
            stopTimer();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Draws image shifted so that (sourceX, sourceY) lands at (x, y), clipped to width by height.
     * Anchor 20 is TOP|LEFT. The clip is reset to the full screen, not to its previous value.
     */
    public void drawImageClipped(int x, int y, int width, int height, int sourceX, int sourceY, Image image) {
        if ((image == null) || (this.graphics == null)) {
            return;
        }
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(image, x - sourceX, y - sourceY, 20);
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Same placement and clip reset as drawImageClipped.
     */
    public void drawGameImage(int x, int y, int width, int height, int sourceX, int sourceY, GameImage gameImage) {

        if ((gameImage == null) || (this.graphics == null)) {
            return;
        }
        this.graphics.setClip(x, y, width, height);
        this.graphics.drawImage(gameImage.image, x - sourceX, y - sourceY, 20);
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Transform codes: 1 mirror, 2 mirror plus 180, 3 and 4 rotate 180, 8 rotate 90, 16 rotate
     * 270. Any other value goes to drawRegion as a Sprite constant, and 0 draws plainly. The whole
     * image is transformed and the clip picks the region, so the source offsets are moved into the
     * transformed image.
     */
    public void drawGameImageTransformed(int x, int y, int width, int height, int sourceX, int sourceY, GameImage gameImage, int transform) {
        if ((gameImage == null) || (this.graphics == null)) {
            return;
        }
        int adjWidth = width;
        int adjHeight = height;
        int adjSourceX = sourceX;
        int adjSourceY = sourceY;

        switch (transform) {
            case 4:
            case 3:
                transform = Sprite.TRANS_ROT180;
                // For example, with image width 100, sourceX 10 and width 20, the flipped region
                // starts at 70.
                adjSourceX = gameImage.getWidth() - sourceX - width;
                adjSourceY = gameImage.getHeight() - sourceY - height;
                break;
            case 1:
                transform = Sprite.TRANS_MIRROR;
                adjSourceX = gameImage.getWidth() - sourceX - width;
                break;
            case 2:
                transform = Sprite.TRANS_MIRROR_ROT180;
                adjSourceY = gameImage.getHeight() - sourceY - height;
                break;
            case 8:
                transform = Sprite.TRANS_ROT90;
                // Rotation swaps the clip's width and height.
                adjWidth = height;
                adjHeight = width;
                adjSourceX = gameImage.getHeight() - sourceY - height;
                adjSourceY = sourceX;
                break;
            case 16:
                transform = Sprite.TRANS_ROT270;
                adjWidth = height;
                adjHeight = width;
                adjSourceX = sourceY;
                adjSourceY = gameImage.getWidth() - sourceX - width;
        }

        this.graphics.setClip(x, y, adjWidth, adjHeight);
        if (transform == Sprite.TRANS_NONE) {
            this.graphics.drawImage(gameImage.image, x - adjSourceX, y - adjSourceY, 20);
        } else {
            this.graphics.drawRegion(gameImage.image, 0, 0, gameImage.image.getWidth(), gameImage.image.getHeight(), transform, x - adjSourceX, y - adjSourceY, 20);
        }
        this.graphics.setClip(0, 0, 240, 320);
    }

    protected void keyPressed(int keyCode) {
        this.currentScreen.onKeyPressed(mapKeyCode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        this.currentScreen.onKeyReleased(mapKeyCode(keyCode));
    }

    /**
     * Maps keys to bit flags: 1 left, 2 right, 4 up, 8 down, 16384 fire, 32768 key 0, 4096 pound,
     * 8192 star. Raw codes -6 and -7 give 1024 and 2048. Game actions are checked first, so the
     * digit cases apply only when getGameAction does not map the key. Any unmatched code is
     * returned unchanged.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return 1024;
        }
        if (keyCode == -7) {
            return 2048;
        }
        int id = 0;
        try {
            // getGameAction throws for invalid codes. id then stays 0, which matches no game
            // action.
            id = getGameAction(keyCode);
        } catch (Exception e) {
        }
        if (id == UP) {
            return 4;
        }
        if (id == DOWN) {
            return 8;
        }
        if (id == RIGHT) {
            return 2;
        }
        if (id == LEFT) {
            return 1;
        }
        if (id == FIRE) {
            return 16384;
        }

        switch (keyCode) {
            case KEY_NUM0:
                return 32768;
            case KEY_NUM2:
                return 4;
            case KEY_NUM4:
                return 1;
            case KEY_NUM6:
                return 2;
            case KEY_NUM8:
                return 8;
            case KEY_NUM5:
                return 16384;
            case KEY_POUND:
                return 4096;
            case KEY_STAR:
                return 8192;
        }
        return keyCode;
    }

    /**
     * Text wider than width scrolls right to left. Its position is offset modulo text width plus
     * width; text 100 wide in width 60 repeats every 160 and starts just off the right edge.
     * Narrower text is drawn still, and the clip is one font line high.
     */
    public void drawScrollingText(String text, int x, int y, int width, int offset, Font font, int anchor) {
        this.graphics.setClip(x, y, width, font.getHeight());
        int currentX = offset % (font.stringWidth(text) + width);
        if (font.stringWidth(text) > width) {
            this.graphics.drawString(text, x + width - currentX, y, anchor);
        } else {
            this.graphics.drawString(text, x, y, anchor);
        }
        this.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Breaks lines by pixel width, mid-word if needed. '|' and '\n' force a break, and empty lines
     * from repeated breaks are dropped. With maxWidth 10 and 4-pixel characters, "abcde" becomes
     * "ab", "cd", "e". A first character wider than maxWidth yields an empty line before it.
     */
    public String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        StringBuffer lineBuffer = new StringBuffer();
        int lineWidth = 0;
        for (int j = 0; j < text.length(); j++) {
            char currentChar = text.charAt(j);
            if ((currentChar == '|') || (currentChar == '\n')) {
                if (lineBuffer.length() != 0) {
                    lines.addElement(lineBuffer.toString());
                }
                lineBuffer = new StringBuffer();
                lineWidth = 0;
            } else {
                int charWidth = font.charWidth(currentChar);
                if (maxWidth < lineWidth + charWidth) {
                    lines.addElement(lineBuffer.toString());

                    lineBuffer = new StringBuffer();
                    lineWidth = 0;
                }
                lineBuffer.append(currentChar);
                lineWidth += charWidth;
            }
        }
        if (lineBuffer.length() > 0) {
            lines.addElement(lineBuffer.toString());
        }
        String[] textLines = new String[lines.size()];
        for (int k = 0; k < textLines.length; k++) {
            textLines[k] = ((String) lines.elementAt(k));
        }
        return textLines;
    }

    public static void log(String txt) {
        System.out.println(txt);
    }
}

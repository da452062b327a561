import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: MainMIDlet on MicroEmulator's headless 240x320 device, drawn one frame at a time. */
public class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    final MainMIDlet midlet;
    final GameCanvas canvas;
    final GameTable table;
    final Image screen = Image.createImage(240, 320);
    final Graphics graphics = screen.getGraphics();

    private Phone() {
        midlet = (MainMIDlet) MIDletBridge.getCurrentMIDlet();
        canvas = midlet.gameCanvas;
        table = canvas.tableScreen;
        // the tests draw the frames: stop the MIDlet's timer and let a tick that is under way finish
        canvas.stopTimer();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        // Flushes any pending paint before the test starts drawing its own frames.
        canvas.serviceRepaints();
    }

    /** Starts MainMIDlet: the first time on a new device, later again on the same record stores. */
    static Phone start() {
        // a phone starts the MIDlet in a new VM, where the static fields start over
        GameCanvas.quitRequested = false;
        BaseScreen.splashShown = 0;
        SaveData.coins = 0;
        SaveData.bestScore = 0;
        GameTable.gameResumed = false;
        GameTable.itemUsed = false;
        GameTable.selectedItem = 0;
        GameTable.itemCounts = new int[] {1, 2, 3, 4};
        // The first start boots the headless emulator; later starts re-run the MIDlet on the same
        // emulator.
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/large/device.xml", "MainMIDlet"});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return new Phone();
    }

    static Phone atMenu() {
        Phone phone = start();
        phone.until(() -> phone.canvas.currentScreen == phone.canvas.mainMenu);
        return phone;
    }

    /** From the menu's 开始游戏 and the intro's left soft key to the first round, being dealt. */
    static Phone dealing() {
        Phone phone = atMenu();
        phone.action(Canvas.FIRE);
        phone.until(() -> phone.canvas.currentScreen == phone.table);
        phone.press(LEFT_SOFT);
        return phone;
    }

    /** The first round, dealt, before its first key. */
    static Phone atTable() {
        Phone phone = dealing();
        phone.until(() -> phone.table.phase == 3);
        return phone;
    }

    /** As atTable, with the hands and the wall set (each tile of the wall is wallTile), the item panel skipped. */
    static Phone rigged(int[] player, int[] computer, int wallTile) {
        Phone phone = dealing();
        GameTable t = phone.table;
        for (int k = 0; k < 14; k++) {
            t.hands[k][0] = player[k];
            // The computer's hand has 13 tiles; its 14th slot is set to 0.
            t.hands[k][1] = k < 13 ? computer[k] : 0;
        }
        // tilePool[0] holds the wall count and the tiles sit at 1 to that count, so every draw
        // gives wallTile.
        for (int k = 1; k <= t.tilePool[0]; k++) {
            t.tilePool[k] = (short) wallTile;
        }
        phone.until(() -> t.phase == 3);
        phone.press(RIGHT_SOFT);
        phone.press(RIGHT_SOFT);
        return phone;
    }

    void frames(int count) {
        for (int k = 0; k < count; k++) {
            // repaintPending is set before each paint so that every call draws a frame.
            canvas.repaintPending = true;
            canvas.paint(graphics);
        }
    }

    void until(BooleanSupplier done) {
        // Runs at most 500 frames; after that the assert fails if the condition never came true.
        for (int k = 0; k < 500 && !done.getAsBoolean(); k++) {
            frames(1);
        }
        assertTrue(done.getAsBoolean());
    }

    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(1);
    }

    /** Presses the key that the device maps to a game action such as Canvas.FIRE. */
    void action(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB puts alpha in the top byte; the mask leaves 0xRRGGBB.
        return rgb[0] & 0xFFFFFF;
    }
}

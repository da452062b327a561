import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletBridge;

public class MenuTest {

    @Test
    public void logoSplashThenMenuThatCyclesBothWays() {
        Phone phone = Phone.start();
        // Two frames draw the splash screen before the pixel check.
        phone.frames(2);
        assertSame(phone.canvas.splashScreen, phone.canvas.currentScreen);
        assertEquals(0xC81E1E, phone.pixel(120, 150)); // logo.png
        phone.until(() -> phone.canvas.currentScreen == phone.canvas.mainMenu);
        assertSame(phone.canvas.images[0], phone.canvas.nextImage()); // past the menu's three pictures, back to the first
        phone.action(Canvas.UP);   // 开始游戏 wraps to 退出游戏
        phone.action(Canvas.DOWN); // and back to 开始游戏
        phone.action(Canvas.DOWN); // 游戏设置
        phone.action(Canvas.FIRE);
        assertEquals(31, phone.canvas.mainMenu.phase);
    }

    @Test
    public void soundSettingTogglesAndConfirmReturnsToMenu() {
        Phone phone = Phone.atMenu();
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        int sound = phone.canvas.soundMode;
        phone.action(Canvas.DOWN);
        assertEquals(1 - sound, phone.canvas.soundMode);
        phone.press(Phone.LEFT_SOFT);
        assertEquals(1, phone.canvas.mainMenu.phase);
        assertEquals(1 - sound, phone.canvas.soundMode);
    }

    @Test
    public void helpAndAboutWrapTextIntoPages() {
        Phone phone = Phone.atMenu();
        MainMenu menu = phone.canvas.mainMenu;
        phone.action(Canvas.DOWN);
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertEquals(4, menu.phase);
        for (int k = 0; k < menu.textLines.length; k++) {
            // Every wrapped line fits in 138 pixels of the small font.
            assertTrue(phone.canvas.smallFont.stringWidth(menu.textLines[k]) <= 138);
        }
        // pageIndex runs from 0 to pageCount; 25 lines at 8 per page give pageCount 3.
        assertEquals((menu.textLines.length - 1) / menu.linesPerPage, menu.pageCount);
        assertTrue(menu.pageCount > 0);
        phone.action(Canvas.DOWN);
        assertEquals(1, menu.pageIndex);
        phone.action(Canvas.UP);
        // Two UP presses from page 1 wrap past page 0 to the last page.
        phone.action(Canvas.UP);
        assertEquals(menu.pageCount, menu.pageIndex);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, menu.phase);

        phone.action(Canvas.UP);
        phone.action(Canvas.UP); // 游戏关于
        phone.action(Canvas.FIRE);
        assertEquals(4, menu.phase);
        assertEquals("[游戏名称]国色天香", menu.textLines[0]);
    }

    @Test
    public void exitEndsTheMidlet() {
        Phone phone = Phone.atMenu();
        phone.action(Canvas.UP);
        phone.action(Canvas.FIRE);
        // The exit completes on a timer tick, which the tests drive by hand.
        phone.canvas.onTimerTick();
        assertNull(MIDletBridge.getMIDletContext(phone.midlet));
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }
}

/*
 * Drives the title menu as a small state machine keyed on phase. Phase 1 shows the five-entry main
 * menu, 31 a sound on/off toggle, and 4 a paged text viewer used for both help and about. Key
 * presses change phase, selection and page. Each update paints the active phase and advances the
 * index frame counter. The constructor sets phase 18, which update does not paint, so nothing is
 * drawn until another screen sets phase to 1. Help and about text is wrapped into lines, and
 * pageIndex and pageCount walk it eight lines at a time.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MainMenu extends GameState {
    /**
     * Position in mainMenuItems, kept within 0..4 by wrap-around in onKeyPressed.
     */
    private int selectedIndex = 0;
    /**
     * Makes paintHelp show the about title instead of the help title; cleared when back leaves the
     * viewer.
     */
    private boolean aboutMode = false;
    public byte lineHeight = 0;
    public String[] textLines = null;
    public String[] helpLines = null;
    /**
     * Zero-based page in the text viewer; pageCount holds the last valid page index, not the
     * number of pages.
     */
    public byte pageIndex = 0;
    public byte pageCount = 0;
    /**
     * Lines drawn per page, and also the divisor used to derive pageCount.
     */
    public byte linesPerPage = 8;
    private GameImage faceImage = null;
    private GameImage frameImage = null;
    private GameImage menuImage = null;
    public byte itemOffset = 0;
    public byte subState = 0;
    public String[] menuItems = null;
    public String[] settingsItems = null;
    public int soundMode = -5;
    public boolean soundEnabled = false;
    public String[] mainMenuItems = {"开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};

    public MainMenu(GameCanvas canvas) {
        this.game = canvas;
        this.resources = new Vector();
        this.resources.addElement("/res/face.png");
        this.resources.addElement("/res/kuang1.png");
        this.resources.addElement("/res/menu.png");
        // No branch of onKeyPressed handles 18 either, so key presses do nothing until phase
        // becomes 1.
        this.phase = 18;
    }

    public void onEnter() {
        // The three images are taken in the same order in which the constructor lists the resource
        // paths: face, frame, menu.
        this.faceImage = this.game.nextImage();
        this.frameImage = this.game.nextImage();
        this.menuImage = this.game.nextImage();
        this.selectedIndex = 0;
        this.menuItems = new String[3];
        this.menuItems[0] = "开始游戏";
        this.menuItems[1] = "  帮助";
        this.menuItems[2] = "  退出";
        this.settingsItems = new String[4];
        this.settingsItems[0] = "帮助";
        this.settingsItems[1] = "客服";
        this.settingsItems[2] = "消费记录";
        this.settingsItems[3] = "声音:开";
    }

    public void onExit() {
        if (this.game != null) {
            this.game.resetImages();
        }
    }

    // Key codes: 4 = up, 8 = down, 1024 / 16384 = confirm, 2048 = back
    public void onKeyPressed(int keyCode) {
        switch (this.phase) {
            case 1: {
                switch (keyCode) {
                    case 4: {
                        // Up from the first entry wraps to the last (index 4), matching the five
                        // mainMenuItems; down from the last wraps back to 0.
                        this.selectedIndex = this.selectedIndex - 1;
                        if (this.selectedIndex >= 0) break;
                        this.selectedIndex = 4;
                        break;
                    }
                    case 8: {
                        this.selectedIndex+=1;
                        if (this.selectedIndex <= 4) break;
                        this.selectedIndex = 0;
                        break;
                    }
                    case 1024:
                    case 16384: {
                        switch (this.selectedIndex) {
                            case 0: {
                                this.startGame();
                                break;
                            }
                            case 1: {
                                // The settings entry opens the sound toggle screen.
                                this.phase = 31;
                                break;
                            }
                            case 2: {
                                this.openHelp();
                                // Text is wrapped to 138 pixels in the small font, the same width
                                // used for the about text.
                                this.textLines = this.game.wrapText("键位设定：\n导航键上（数字键2）：光标上移\n导航键下（数字键8）：光标下移\n导航键左（数字键4）：光标左移\n导航键右（数字键6）：光标右移\n左侧软键（数字键5/导航键中键）：确定键\n右侧软键：返回/退出键\n", 138, this.game.smallFont);
                                this.pageIndex = 0;
                                // pageCount is the last page index. For 10 lines, 10 % 8 is 2, so
                                // 10 / 8 gives 1, which means two pages. For 16 lines the
                                // remainder is 0, so 16 / 8 - 1 also gives 1 and no empty third
                                // page is counted.
                                if (this.textLines.length % this.linesPerPage == 0) {
                                    this.pageCount = (byte)(this.textLines.length / this.linesPerPage - 1);
                                    break;
                                }
                                this.pageCount = (byte)(this.textLines.length / this.linesPerPage);
                                break;
                            }
                            case 3: {
                                this.aboutMode = true;
                                this.openHelp();
                                this.textLines = this.game.wrapText("[游戏名称]国色天香\n[开发商]\n公司名称：\n示例游戏工作室\n客服电话：\n4000000000\n客服邮箱：\nsupport@studio.example\n", 138, this.game.smallFont);
                                this.pageIndex = 0;
                                if (this.textLines.length % this.linesPerPage == 0) {
                                    this.pageCount = (byte)(this.textLines.length / this.linesPerPage - 1);
                                    break;
                                }
                                this.pageCount = (byte)(this.textLines.length / this.linesPerPage);
                                break;
                            }
                            case 4: {
                                this.confirmExit(true);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 31: {
                // Any key in this phase restarts the frame counter.
                this.index = 0;
                if (keyCode == 1024 || keyCode == 16384) {
                    // Confirm applies the chosen soundMode through the canvas before returning to
                    // the main menu.
                    this.game.controlMusic(this.game.soundMode);
                    this.selectedIndex = 0;
                    this.index = 0;
                    this.phase = 1;
                }
                if (keyCode == 4) {
                    // Up and down cycle soundMode between 0 and 1, each wrapping to the other
                    // value.
                    this.game.soundMode--;
                    if (this.game.soundMode < 0) {
                        this.game.soundMode = 1;
                    }
                }
                if (keyCode == 8) {
                    this.game.soundMode++;
                    if (this.game.soundMode > 1) {
                        this.game.soundMode = 0;
                    }
                }
                break;
            }
            case 4: {
                // Back leaves the viewer and drops the wrapped lines and the about flag.
                if (keyCode == 2048) {
                    this.selectedIndex = 0;
                    this.backToMenu();
                    this.textLines = null;
                    this.aboutMode = false;
                    break;
                }
                // Confirm and down fall through to the next-page step below; up steps back a page,
                // and any other key is ignored.
                if (keyCode != 1024 && keyCode != 16384 && keyCode != 8) {
                    if (keyCode != 4) break;
                    // Going back from page 0 gives -1, which wraps to the last page, pageCount.
                    this.pageIndex = (byte)(this.pageIndex - 1);
                    if (this.pageIndex >= 0) break;
                    this.pageIndex = this.pageCount;
                    break;
                }
                this.pageIndex = (byte)(this.pageIndex + 1);
                // Advancing past pageCount wraps to page 0.
                if (this.pageIndex <= this.pageCount) break;
                this.pageIndex = 0;
            }
        }
    }

    public void exitGame() {
        // Sets only the static quit flag on GameCanvas; nothing here stops the application
        // directly.
        GameCanvas.quitRequested = true;
    }

    public void openHelp() {
        // Resets subState and the frame counter and enters phase 4; callers fill textLines and the
        // page fields afterwards.
        this.subState = 0;
        this.index = 0;
        this.phase = 4;
    }

    public void onKeyReleased(int keyCode) {
    }

    public void startGame() {
        // The table screen's timer is reset before the splash screen switches from this menu to
        // it.
        this.game.tableScreen.resetTimer();
        this.game.splashScreen.switchTo(this, this.game.tableScreen);
    }

    public void backToMenu() {
        this.selectedIndex = 0;
        this.index = 0;
        this.phase = 1;
    }

    public void confirmExit(boolean avoid) {
        // The flag argument is not consulted, so the exit always goes ahead.
        this.exitGame();
    }

    public void paintBackground() {
        // Clears the 240x320 screen to white, then draws the face image at its full size from the
        // top-left corner.
        this.graphics.setColor(255,255,255);
        this.graphics.fillRect(0, 0, 240, 320);
        this.game.drawGameImage(0, 0, this.faceImage.getWidth(), this.faceImage.getHeight(), 0, 0, this.faceImage);
    }

    public void update() {
        switch (this.phase) {
            case 1: {
                this.paintMenu();
                break;
            }
            case 4: {
                this.paintHelp();
                break;
            }
            case 31: {
                this.paintSoundSettings();
            }
        }
        // The frame counter advances after painting, including in phases that paint nothing.
        ++this.index;
    }

    public void paintSoundSettings() {
        this.graphics.setColor(0);//黑
        this.graphics.fillRect(0, 0, 240, 320);
        this.graphics.setColor(255,255,255);
        this.graphics.drawString("确认", 10, 295, 0);
        // The current choice is drawn in green: mode 0 highlights the off label, and any other
        // value highlights the on label.
        if (this.game.soundMode == 0) {
            this.graphics.setColor(255,255,255);
            this.graphics.drawString("声音:开", 120, 145, 17);
            this.graphics.setColor(0,255,0);
            this.graphics.drawString("声音:关", 120, 175, 17);
        } else {
            this.graphics.setColor(0,255,0);
            this.graphics.drawString("声音:开", 120, 145, 17);
            this.graphics.setColor(255,255,255);
            this.graphics.drawString("声音:关", 120, 175, 17);
        }
    }

    public void paintHelp() {
        this.graphics.setColor(0xFFFFFF);
        this.graphics.fillRect(0, 0, 240, 320);
        if (!this.aboutMode) {
            this.game.drawOutlinedText("帮  助", 19, 2, 16776896, 7617793, 4 | Graphics.TOP, this.game.largeFont);
        } else {
            this.game.drawOutlinedText("关  于", 19, 2, 16776896, 7617793, 4 | Graphics.TOP, this.game.largeFont);
        }
        // Shows up to eight lines starting at pageIndex * linesPerPage, spaced 20 pixels apart
        // from y 29; on a short last page, indices past the end of textLines are skipped.
        for (int i = 0; i < this.linesPerPage; ++i) {
            this.graphics.setFont(this.game.smallFont);
            this.graphics.setColor(0);
            if ((this.pageIndex * this.linesPerPage) + i >= this.textLines.length) continue;
            this.graphics.drawString(this.textLines[(this.pageIndex * this.linesPerPage) + i], 18, 29 + i * 20, Graphics.TOP | Graphics.LEFT);
        }
        this.graphics.setColor(0);
        // The page indicator is one-based, e.g. "1/2" when pageIndex is 0 and pageCount is 1.
        this.graphics.drawString("" + (this.pageIndex + 1) + "/" + (this.pageCount + 1), 78, 300, Graphics.TOP | Graphics.LEFT);
        // The page-turn hint appears only when there is more than one page.
        if (this.pageCount > 0) {
            this.game.drawOutlinedText("翻页", this.game.smallFont.stringWidth("你") * 2, 300, 15721956, 9787418, 1 | Graphics.TOP, this.game.smallFont);
        }
        // The exit hint sits two small-font glyph widths in from the right edge, mirroring the
        // page-turn hint on the left.
        this.game.drawOutlinedText("退出", 240 - this.game.smallFont.stringWidth("你") * 2, 300, 15721956, 9787418, 1 | Graphics.TOP, this.game.smallFont);
    }

    private void paintMenu() {
        this.paintBackground();
        for (int i = 0; i < 4; ++i) {
        }
		graphics.setColor(255,255,255);
        // Only the selected entry is drawn, right-aligned 40 pixels in from the right and bottom
        // edges using the small bold font's metrics.
        this.graphics.drawString(this.mainMenuItems[this.selectedIndex], 240 - UiFonts.SMALL_BOLD_FONT.stringWidth(this.mainMenuItems[this.selectedIndex]) - 40, 320 - UiFonts.SMALL_BOLD_FONT.getHeight() - 40, 0);
    }
}

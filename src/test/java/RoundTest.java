/*
 * Plays rounds of the game through Phone on the headless device. Keys go in through press and
 * action, frames are drawn until a table condition holds, and the asserts read GameTable's phases,
 * hands, melds, discards and flags. Most tests rig both hands and fill the wall with one tile, so
 * every draw and the computer's discards are known. Each test builds a new Phone, which starts the
 * MIDlet again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class RoundTest {
    // the player deals and discards the last tile first; the computer, all dots, throws the honor it draws
    static final int[] PLAYER = {10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 27, 33, 36};
    /**
     * Thirteen dots for the computer, so any honor or other suit it draws is thrown away.
     */
    static final int[] COMPUTER = {0, 0, 0, 1, 1, 2, 3, 4, 5, 6, 7, 8, 8};

    @Test
    public void startShowsTheIntroAndLeftSoftDeals() {
        Phone phone = Phone.atMenu();
        phone.action(Canvas.FIRE);
        assertSame(phone.canvas.splashScreen, phone.canvas.currentScreen);
        phone.until(() -> phone.canvas.currentScreen == phone.table);
        phone.frames(1);
        // Phase 11 holds while the intro picture is on screen, before the deal.
        assertEquals(11, phone.table.phase);
        assertEquals(0x78283C, phone.pixel(120, 160)); // the intro picture 1.png
        phone.press(Phone.LEFT_SOFT);
        phone.until(() -> phone.table.phase == 3);
        // 109 matches 136 tiles (34 kinds, four each) less the 14 and 13 dealt.
        assertEquals(109, phone.table.tilePool[0]);
    }

    @Test
    public void discardThenTheComputerPlaysThenTheWallRunsOut() {
        Phone phone = Phone.rigged(PLAYER, COMPUTER, 31);
        GameTable t = phone.table;
        // LEFT moves the choice from slot 13 onto 33 in slot 12, which FIRE then discards.
        phone.action(Canvas.LEFT);
        phone.action(Canvas.FIRE);
        assertEquals(33, t.discards[1][0]);
        // The computer draws wall tile 31, throws it, and the player draws 31 into slot 13.
        phone.until(() -> t.turn == 0 && t.canDiscard == 1);
        assertEquals(31, t.discards[1][1]);
        assertEquals(31, t.hands[13][0]);

        t.tilePool[0] = 11; // the computer draws the last tile
        phone.action(Canvas.FIRE);
        // playPhase 100 with winner -1 is the end of a round that nobody won.
        phone.until(() -> t.playPhase == 100);
        assertEquals(-1, t.winner);
        phone.action(Canvas.FIRE);
        assertEquals(15, t.phase);
    }

    @Test
    public void theActionBarClaimsPungKongOrWin() {
        // A pair of 31 in the hand lets the computer's thrown 31 be punged, but not konged.
        Phone phone = Phone.rigged(new int[] {10, 11, 12, 13, 14, 15, 20, 21, 22, 31, 31, 27, 33, 36}, COMPUTER, 31);
        GameTable t = phone.table;
        phone.action(Canvas.FIRE);
        phone.until(() -> t.canPung);
        assertFalse(t.canKong);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        // The pung moves to slots 0 to 2 and handEnd becomes 3, and the claimed tile leaves the
        // computer's discards, whose count drops to 0.
        assertArrayEquals(new int[] {31, 31, 31, 3}, new int[] {t.hands[0][0], t.hands[1][0], t.hands[2][0], t.handEnd[0]});
        assertEquals(0, t.discards[0][1]);

        // Three 31 in the hand make the thrown 31 a kong, picked by a second RIGHT.
        phone = Phone.rigged(new int[] {10, 11, 12, 13, 14, 15, 20, 21, 22, 31, 31, 31, 33, 36}, COMPUTER, 31);
        GameTable k = phone.table;
        phone.action(Canvas.FIRE);
        phone.until(() -> k.canKong);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        // -10 in slot 1 marks the exposed kong.
        assertEquals(-10, k.hands[1][0]);
        phone.until(() -> k.canDiscard == 1); // the kong's replacement tile
        assertEquals(31, k.hands[13][0]);

        // FIRE throws 36 from slot 13, leaving 31 on a single wait for the computer's thrown 31.
        phone = Phone.rigged(new int[] {10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 31, 36}, COMPUTER, 31);
        GameTable w = phone.table;
        phone.action(Canvas.FIRE);
        phone.until(() -> w.canWin);
        // LEFT picks the win in the action bar, and phase 17 follows the win.
        phone.action(Canvas.LEFT);
        phone.action(Canvas.FIRE);
        phone.until(() -> w.phase == 17);
        assertEquals(0, w.winner);
    }

    @Test
    public void aChowWithTwoChoicesAsksWhich() {
        // 2 3 5 6 in dots with the computer all bamboo: the computer throws the dot 4 it draws,
        // which fits 2-3-4, 3-4-5 and 4-5-6.
        Phone phone = Phone.rigged(new int[] {2, 3, 5, 6, 20, 21, 22, 23, 24, 25, 27, 33, 35, 36},
                new int[] {10, 10, 10, 11, 11, 12, 13, 14, 15, 16, 17, 18, 18}, 4);
        GameTable t = phone.table;
        phone.action(Canvas.FIRE);
        phone.until(() -> t.canChow);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        assertEquals(1, t.chowIndex);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        // The chosen chow 3-4-5 is laid out in slots 0 to 2, and turn 0 leaves the player to
        // discard.
        assertArrayEquals(new int[] {3, 4, 5}, new int[] {t.hands[0][0], t.hands[1][0], t.hands[2][0]});
        assertEquals(0, t.discards[0][1]);
        assertEquals(0, t.turn);
    }

    @Test
    public void aKongFromTheOwnHand() {
        // Four 33 already in the dealt hand offer a kong before any key.
        Phone phone = Phone.rigged(new int[] {33, 33, 33, 33, 14, 15, 20, 21, 22, 23, 24, 27, 30, 36}, COMPUTER, 31);
        GameTable t = phone.table;
        assertTrue(t.canKong);
        phone.action(Canvas.RIGHT);
        phone.action(Canvas.FIRE);
        // The concealed kong lays out as -1, 33, -11, and a replacement tile is drawn.
        assertArrayEquals(new int[] {-1, 33, -11}, new int[] {t.hands[0][0], t.hands[1][0], t.hands[2][0]});
        phone.until(() -> t.canDiscard == 1);
        assertEquals(31, t.hands[13][0]);
    }

    @Test
    public void theComputerClaimsThePlayersDiscard() {
        int[] player = {10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 27, 33, 36};
        // The player's thrown 36 meets the computer's pair of 36, which it pungs.
        Phone phone = Phone.rigged(player, new int[] {0, 0, 2, 4, 6, 8, 10, 12, 14, 22, 24, 36, 36}, 31);
        phone.action(Canvas.FIRE);
        GameTable p = phone.table;
        phone.until(() -> p.handEnd[1] == 3);
        assertArrayEquals(new int[] {36, 36, 36}, new int[] {p.hands[0][1], p.hands[1][1], p.hands[2][1]});

        // The player array is changed in place: thrown 4 next to the computer's 5 and 6 gives the
        // chow 4-5-6.
        player[13] = 4;
        phone = Phone.rigged(player, new int[] {5, 6, 10, 12, 14, 16, 18, 20, 22, 24, 26, 28, 30}, 31);
        phone.action(Canvas.FIRE);
        GameTable c = phone.table;
        phone.until(() -> c.handEnd[1] == 3);
        assertArrayEquals(new int[] {4, 5, 6}, new int[] {c.hands[0][1], c.hands[1][1], c.hands[2][1]});

        // A thrown 8 lets the computer win with COMPUTER's dots.
        player[13] = 8;
        phone = Phone.rigged(player, COMPUTER, 31);
        int coins = SaveData.coins;
        phone.action(Canvas.FIRE);
        GameTable w = phone.table;
        assertEquals(1, w.winner);
        phone.until(() -> w.phase == 17);
        phone.until(() -> w.phase == 15); // the next round, dealt by the computer
        assertEquals(1, w.windRound);
        // The computer's win leaves the player's coins unchanged and moves windRound to 1.
        assertEquals(coins, SaveData.coins);
    }

    @Test
    public void theItemPanelAtTheRoundsFirstKey() {
        // The round's first FIRE opens the item panel, phase 30.
        Phone phone = Phone.atTable();
        GameTable t = phone.table;
        phone.action(Canvas.FIRE);
        assertEquals(30, t.phase);
        // The first item is used up, its count going from 1 to 0, and the hand is dealt again.
        phone.press(Phone.LEFT_SOFT); // item 1: the thirteen orphans dealt
        assertEquals(0, GameTable.itemCounts[0]);
        phone.until(() -> t.phase == 3);
        int[] orphans = {0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36};
        for (int k = 0; k < 13; k++) {
            assertEquals(orphans[k], t.hands[k][0]);
        }

        phone = Phone.atTable();
        GameTable none = phone.table;
        // With the second item's count at 0, choosing it returns to the round with the same hand
        // and gameResumed set.
        GameTable.itemCounts[1] = 0;
        int first = none.hands[0][0];
        phone.action(Canvas.FIRE);
        phone.action(Canvas.DOWN);
        phone.press(Phone.LEFT_SOFT); // none owned: back to the round as dealt
        assertEquals(3, none.phase);
        assertTrue(GameTable.gameResumed);
        assertEquals(first, none.hands[0][0]);
    }

    @Test
    public void thePauseMenu() {
        // LEFT_SOFT opens the pause menu, phase 8.
        Phone phone = Phone.rigged(PLAYER, COMPUTER, 31);
        GameTable t = phone.table;
        phone.press(Phone.LEFT_SOFT);
        assertEquals(8, t.phase);
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        // DOWN and FIRE open phase 31, where the next DOWN and FIRE flip soundMode and return to
        // play.
        assertEquals(31, t.phase);
        int sound = phone.canvas.soundMode;
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        assertEquals(3, t.phase);
        // The sound mode toggles between 0 and 1.
        assertEquals(1 - sound, phone.canvas.soundMode);
        phone.press(Phone.LEFT_SOFT);
        phone.action(Canvas.UP);
        phone.action(Canvas.FIRE);
        phone.until(() -> phone.canvas.currentScreen == phone.canvas.mainMenu);
        assertEquals(1, phone.canvas.mainMenu.phase);

        // RIGHT_SOFT at the table goes straight to the main menu.
        Phone other = Phone.rigged(PLAYER, COMPUTER, 31);
        other.press(Phone.RIGHT_SOFT);
        other.until(() -> other.canvas.currentScreen == other.canvas.mainMenu);
    }
}

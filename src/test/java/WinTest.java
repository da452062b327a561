/*
 * Plays whole rounds through the Phone harness and checks what a win leaves behind. win() sets the
 * starting coins, sends keys until a win is offered, accepts it, and waits until the round score
 * is set. The tests then check the fan list and the payout, that data is saved and reloaded,
 * result scrolling, the shop's limit, picture unlocks and that progress survives a new table.
 * SaveData and GameTable.itemCounts are static, so each test sets the values it relies on.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WinTest {

    /** The player waits on the south wind alone and wins on the computer's discard of it through the action bar. */
    static Phone win(int coins) {
        Phone phone = Phone.rigged(new int[] {10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 24, 25, 31, 36}, RoundTest.COMPUTER, 31);
        GameTable t = phone.table;
        // Coins are set before the win so the payout can be checked by difference, for example 100
        // plus 70 gives 170.
        SaveData.coins = coins;
        phone.action(Canvas.FIRE);
        phone.until(() -> t.canWin);
        phone.action(Canvas.LEFT);
        phone.action(Canvas.FIRE);
        // Waits until the score is positive, so callers read a finished result.
        phone.until(() -> t.roundScore > 0);
        return phone;
    }

    @Test
    public void aWinListsItsFansScoresAndSaves() {
        Phone phone = win(100);
        GameTable t = phone.table;
        // 2 + 2 + 1 + 1 + 1 gives 7番, and times 10 gives 70.
        assertArrayEquals(new Object[] {"门前清 2番", "喜相逢2番", "连六 1番", "缺一门 1番", "单钓将 1番", "点和：7番×10 = 70"},
                t.fanList.toArray());
        assertEquals(70, t.roundScore);
        assertEquals(170, SaveData.coins);
        assertTrue(SaveData.bestScore >= 70);
        // Coins are zeroed and then reloaded from the store, which proves the 170 was written out
        // and not just held in memory.
        SaveData.coins = 0;
        SaveData.openStore();
        SaveData.loadData();
        SaveData.closeStore();
        assertEquals(170, SaveData.coins);

        // Two DOWN presses end at offset 1, and one UP returns to 0.
        phone.action(Canvas.DOWN);
        phone.action(Canvas.DOWN);
        assertEquals(1, t.scrollOffset);
        phone.action(Canvas.UP);
        assertEquals(0, t.scrollOffset);
        phone.action(Canvas.FIRE);
        assertEquals(9, t.phase);
    }

    @Test
    public void theShopSellsForCoinsUpToNine() {
        Phone phone = win(5000);
        GameTable t = phone.table;
        phone.action(Canvas.FIRE);
        phone.action(Canvas.DOWN);
        phone.action(Canvas.FIRE);
        // 5000 plus the 70 won pays for one purchase and leaves 70, too little for the next FIRE.
        assertEquals(3, GameTable.itemCounts[1]);
        assertEquals(70, SaveData.coins);
        phone.action(Canvas.FIRE); // not enough coins
        assertEquals(3, GameTable.itemCounts[1]);
        assertEquals(70, SaveData.coins);
        SaveData.coins = 99999;
        GameTable.itemCounts[1] = 9;
        // With ample coins, a purchase at a count of 9 leaves the count at 9.
        phone.action(Canvas.FIRE);
        assertEquals(9, GameTable.itemCounts[1]);
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(15, t.phase);
    }

    @Test
    public void aWinUnlocksOnePicturePerFanAndLosesNone() {
        Phone.atMenu();
        byte[] pictures = new byte[73];
        for (int k = 0; k < 73; k++) {
            pictures[k] = (byte) k;
        }
        pictures[0] = 1; // an earlier win unlocked picture 2, which swapped places with picture 1
        pictures[1] = 2;
        pictures[2] = 1;
        RecordStoreHelper.saveRecord("PicRes", pictures);
        pictures = win(0).table.picData;
        // The unlock count goes from 1 to 8, seven more, matching the 7番 this hand scores in the
        // first test.
        assertEquals(8, pictures[0]);
        assertEquals(2, pictures[1]);
        // Sorting entries 1 to 72 and finding each k shows that no picture was lost or duplicated;
        // entry 1 keeps picture 2.
        Arrays.sort(pictures, 1, 73);
        for (int k = 1; k < 73; k++) {
            assertEquals(k, pictures[k]);
        }
    }

    @Test
    public void coinsBestScoreAndPicturesSurviveARestart() {
        GameTable before = win(0).table;
        int coins = SaveData.coins;
        int best = SaveData.bestScore;
        byte pictures = before.picData[0];
        assertTrue(pictures > 0);
        // A new table is built here, and it must read back the same coins, best score and unlock
        // count.
        GameTable after = Phone.atTable().table;
        assertEquals(coins, SaveData.coins);
        assertEquals(best, SaveData.bestScore);
        assertEquals(pictures, after.picData[0]);
    }
}

/*
 * Checks the fans a winning hand scores. Each case hands a 14-tile hand to win(), which restarts
 * the round and writes the tiles into player 0's column of hands. win() then sets the melded
 * count, the wall and the turn, and asserts the hand is winnable, by self-draw or on player 1's
 * discard. Last it runs declareWin and calculateFans and returns fanList. fans() then requires
 * some entries to start with each expected name and none to start with any excluded one. All tests
 * share one static table and the static wallLeft, so every case relies on win() resetting both.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The fans of a win, through GameTable's declareWin and calculateFans. Tiles: 0-8 dots, 10-18 bamboo, 20-28 characters, 30-33 winds, 34-36 dragons. */
public class ScoreRulesTest {
    /**
     * One table for the whole class, reused by every test.
     */
    static GameTable t;
    /**
     * win() copies this into tilePool[0] and restores 109 right after, so a change such as the 10
     * in concealmentAndWaits affects one hand only.
     */
    static short wallLeft = 109; // the wall left at the next win

    @BeforeClass
    public static void table() {
        t = Phone.atTable().table;
    }

    /** The player wins with hands[0..13] = tiles, the last one the winning tile; melded sets first. */
    static Vector win(int melded, boolean selfDrawn, int... tiles) {
        // The round restarts before the tiles are written, so the writes below replace whatever
        // the new round put there.
        t.startRound();
        for (int k = 0; k < 14; k++) {
            // The first index is the tile slot and the second the player, as specialHands also
            // shows when it fills column 1.
            t.hands[k][0] = tiles[k];
        }
        // Callers pass 0, 3, 6, 9 or 12 here.
        t.handEnd[0] = melded;
        t.tilePool[0] = wallLeft;
        wallLeft = 109;
        // A self-draw is scored on player 0's own turn; a discard win is scored on player 1's
        // turn.
        t.turn = selfDrawn ? 0 : 1;
        t.canDiscard = selfDrawn ? 1 : 0;
        if (selfDrawn) {
            // Both branches assert the hand is a legal win before scoring, so a mistyped hand
            // fails here rather than as a missing fan.
            assertTrue(t.canSelfWin());
        } else {
            t.discards[0][1] = 1;
            // The winning tile is placed as player 1's discard, and checkWinOnDiscard must then
            // name player 0.
            t.discards[1][1] = tiles[13];
            assertEquals(0, t.checkWinOnDiscard());
        }
        t.declareWin(0);
        t.calculateFans();
        return t.fanList;
    }

    /**
     * Matches by prefix, so "一般高" finds "一般高1番" and "无番和" finds "无番和 8番".
     */
    static boolean has(Vector hints, String fan) {
        for (int k = 0; k < hints.size(); k++) {
            if (((String) hints.elementAt(k)).startsWith(fan)) {
                return true;
            }
        }
        return false;
    }

    static void fans(Vector hints, String[] counted, String[] not) {
        for (int k = 0; k < counted.length; k++) {
            assertTrue(counted[k] + " in " + hints, has(hints, counted[k]));
        }
        for (int k = 0; k < not.length; k++) {
            assertFalse(not[k] + " in " + hints, has(hints, not[k]));
        }
    }

    @Test
    public void honorsAndWinds() {
        // The pair tile 34 is the one won on the discard, so all four wind pungs stay concealed
        // and 四暗刻 holds.
        fans(win(0, false, 30, 30, 30, 31, 31, 31, 32, 32, 32, 33, 33, 33, 34, 34),
                new String[] {"大四喜", "字一色", "四暗刻"}, new String[] {"碰碰和", "三风刻", "小四喜", "混幺九", "幺九刻"});
        // Three wind pungs give 幺九刻 with its count shown as 3番, and dots plus honors give 混一色.
        fans(win(0, false, 30, 30, 30, 31, 31, 31, 32, 32, 32, 0, 1, 5, 5, 2),
                new String[] {"三风刻", "幺九刻3番", "混一色"}, new String[] {"大四喜", "小四喜"});
        fans(win(0, false, 30, 30, 30, 31, 31, 31, 32, 32, 32, 0, 1, 2, 33, 33),
                new String[] {"小四喜"}, new String[] {"三风刻", "大四喜"});
        fans(win(0, false, 34, 34, 34, 35, 35, 35, 36, 36, 36, 0, 1, 2, 5, 5),
                new String[] {"大三元"}, new String[] {"双箭刻", "箭刻", "小三元"});
        fans(win(0, false, 34, 34, 34, 35, 35, 35, 0, 1, 2, 3, 4, 5, 36, 36),
                new String[] {"小三元"}, new String[] {"大三元", "双箭刻", "箭刻"});
        // The one dragon pung scores 箭刻 and is not also counted as 幺九刻.
        fans(win(0, false, 34, 34, 34, 0, 1, 2, 3, 4, 5, 13, 14, 15, 36, 36),
                new String[] {"箭刻"}, new String[] {"双箭刻", "幺九刻"});
    }

    @Test
    public void pureSuitShapes() {
        // Dots 1112345678999 plus 5 score 九莲宝灯 alone; the pure-suit and wait fans it covers are
        // excluded.
        fans(win(0, false, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8, 4),
                new String[] {"九莲宝灯"}, new String[] {"清一色", "门前清", "幺九刻", "单钓将"});
        // Chows 0-2 twice, 3-5 and 6-8 plus pair 8: the straight gives 清龙 and the repeated 0-2
        // chow gives 一般高1番.
        fans(win(0, false, 0, 1, 2, 0, 1, 2, 3, 4, 5, 6, 7, 8, 8, 8),
                new String[] {"清一色", "清龙", "一般高1番"}, new String[] {"九莲宝灯", "缺一门", "无字", "连六"});
        // Only bamboo tiles and dragon 35 are used.
        fans(win(0, false, 11, 12, 13, 11, 12, 13, 15, 15, 15, 17, 17, 35, 35, 17),
                new String[] {"绿一色"}, new String[] {"混一色"});
        // The first chow is melded, yet the hand still scores 一色双龙会 rather than 清一色.
        fans(win(3, false, 10, 11, 12, 10, 11, 12, 16, 17, 18, 16, 17, 18, 14, 14),
                new String[] {"一色双龙会"}, new String[] {"清一色", "平胡", "一般高", "老少副"});
        fans(win(0, false, 0, 1, 2, 3, 4, 5, 6, 7, 8, 30, 30, 30, 31, 31),
                new String[] {"混一色", "清龙"}, new String[] {"清一色"});
    }

    @Test
    public void shiftedAndStraightShapes() {
        fans(win(0, false, 0, 1, 2, 13, 14, 15, 26, 27, 28, 31, 31, 31, 33, 33),
                new String[] {"花龙"}, new String[] {"清龙"});
        fans(win(6, false, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1, 2, 5, 5),
                new String[] {"一色四同顺"}, new String[] {"一色三同顺", "一般高", "一色三节高"});
        fans(win(0, false, 0, 1, 2, 1, 2, 3, 2, 3, 4, 20, 20, 20, 33, 33),
                new String[] {"一色三步高"}, new String[] {"三色三步高", "一色三同顺"});
        // Dots 1-3, bamboo 2-4 and characters 3-5 step up one rank per suit.
        fans(win(0, false, 0, 1, 2, 11, 12, 13, 22, 23, 24, 30, 30, 30, 33, 33),
                new String[] {"三色三步高"}, new String[] {"一色三步高"});
        fans(win(0, false, 0, 1, 2, 10, 11, 12, 20, 21, 22, 5, 6, 7, 33, 33),
                new String[] {"三色三同顺"}, new String[] {"喜相逢"});
        // Chows 0-2 and 6-8 in dots give 老少副, and bamboo 10-12 matching dots 0-2 gives 喜相逢.
        fans(win(0, false, 0, 1, 2, 6, 7, 8, 10, 11, 12, 23, 24, 25, 16, 16),
                new String[] {"老少副1番", "喜相逢1番"}, new String[] {"三色三同顺"});
        fans(win(0, false, 1, 1, 1, 12, 12, 12, 23, 23, 23, 5, 6, 7, 33, 33),
                new String[] {"三色三节高"}, new String[] {"一色三节高"});
    }

    @Test
    public void pungsAndKongs() {
        // the last pung, won on a discard, counts as exposed
        fans(win(0, false, 0, 0, 0, 10, 10, 10, 20, 20, 20, 5, 5, 33, 33, 5),
                new String[] {"三暗刻", "碰碰和", "三同刻"}, new String[] {"四暗刻", "双同刻", "双暗刻"});
        // The same tiles self-drawn keep the fourth pung concealed, so 四暗刻 replaces 三暗刻 and 碰碰和.
        fans(win(0, true, 0, 0, 0, 10, 10, 10, 20, 20, 20, 5, 5, 33, 33, 5),
                new String[] {"四暗刻", "不求人"}, new String[] {"三暗刻", "碰碰和", "自摸"});
        fans(win(9, false, 30, -10, 30, -1, 31, -11, 32, -10, 32, 0, 1, 2, 5, 5),
                new String[] {"三杠", "幺九刻3番"}, new String[] {"双明杠", "明杠", "暗杠"});
        fans(win(6, false, 30, -10, 30, -1, 31, -11, 0, 1, 2, 3, 4, 5, 6, 6),
                new String[] {"明杠", "暗杠"}, new String[] {"三杠", "双明杠", "双暗杠"});
        fans(win(6, false, 30, -10, 30, 31, -10, 31, 0, 1, 2, 3, 4, 5, 6, 6),
                new String[] {"双明杠"}, new String[] {"明杠"});
        // Rank-1 pungs in dots and bamboo, both concealed.
        fans(win(0, false, 0, 0, 0, 10, 10, 10, 1, 2, 3, 4, 5, 6, 33, 33),
                new String[] {"双同刻", "双暗刻"}, new String[] {"三同刻"});
    }

    @Test
    public void concealmentAndWaits() {
        fans(win(0, true, 1, 2, 3, 4, 5, 6, 12, 13, 14, 22, 23, 24, 26, 26),
                new String[] {"不求人", "平胡", "断幺"}, new String[] {"自摸", "门前清"});
        // All twelve set tiles are melded, so the pair wait scores 全求人 rather than 单钓将.
        fans(win(12, false, 0, 1, 2, 10, 11, 12, 20, 21, 22, 6, 7, 8, 33, 33),
                new String[] {"全求人"}, new String[] {"单钓将", "门前清"});
        // The last tile 6 fills the gap in 5 and 7, which is 坎张.
        fans(win(0, false, 0, 1, 2, 10, 11, 12, 20, 21, 22, 26, 26, 5, 7, 6),
                new String[] {"坎张", "门前清"}, new String[] {"单钓将"});
        // Here the 4 completes 4-5-6 from 5 and 6, so there is no 坎张.
        fans(win(0, false, 0, 1, 2, 10, 11, 12, 20, 21, 22, 26, 26, 5, 6, 4),
                new String[] {"门前清"}, new String[] {"坎张"});
        fans(win(3, true, 1, 2, 3, 15, 16, 17, 14, 14, 14, 22, 23, 24, 30, 30),
                new String[] {"自摸"}, new String[] {"海底捞月"});
        wallLeft = 10; // self-drawn on the wall's last tile
        // The same hand, with tilePool[0] set to 10, scores 海底捞月 instead of 自摸.
        fans(win(3, true, 1, 2, 3, 15, 16, 17, 14, 14, 14, 22, 23, 24, 30, 30),
                new String[] {"海底捞月"}, new String[] {"自摸"});
    }

    @Test
    public void aHandWithNoOtherFanIsChicken() {
        Vector hints = win(3, false, 1, 2, 3, 15, 16, 17, 14, 14, 14, 22, 23, 30, 30, 24);
        // The list ends with a total line: 8番 times 10 gives 80.
        assertArrayEquals(new Object[] {"无番和 8番", "点和：8番×10 = 80"}, hints.toArray());
        // Swapping the wind pair for 28 leaves no honors, so 无字 scores and 无番和 no longer applies.
        fans(win(3, false, 1, 2, 3, 15, 16, 17, 14, 14, 14, 22, 23, 28, 28, 24),
                new String[] {"无字"}, new String[] {"无番和"});
    }

    @Test
    public void specialHands() {
        fans(win(0, false, 0, 0, 3, 3, 5, 5, 11, 11, 14, 14, 30, 30, 35, 35), new String[] {"七小对"}, new String[] {"连七对"});
        // Pairs of dots 1 to 7 score 连七对, which replaces 七小对.
        fans(win(0, false, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6), new String[] {"连七对"}, new String[] {"七小对"});
        fans(win(0, false, 0, 8, 10, 18, 20, 28, 30, 31, 32, 33, 34, 35, 36, 0), new String[] {"13么"}, new String[] {});
        fans(win(0, false, 0, 3, 6, 11, 14, 17, 22, 25, 30, 31, 32, 33, 34, 35), new String[] {"全不靠"}, new String[] {"七星不靠"});
        fans(win(0, true, 0, 3, 11, 14, 22, 25, 28, 30, 31, 32, 33, 34, 35, 36), new String[] {"七星不靠", "自摸"}, new String[] {"全不靠"});
        t.startRound();
        // Dots 0,3,6 and bamboo 10,13,16 share ranks 1, 4 and 7, so these tiles are not knitted.
        int[] sameKnit = {0, 3, 6, 10, 13, 16, 22, 25, 30, 31, 32, 33, 34, 35};
        // The second set has the knit ranks right but doubles tile 34.
        int[] pair = {0, 3, 6, 11, 14, 17, 22, 25, 30, 31, 32, 33, 34, 34};
        for (int k = 0; k < 14; k++) {
            t.hands[k][0] = sameKnit[k];
            t.hands[k][1] = pair[k];
        }
        assertFalse(t.scorer.isKnitted(0));
        assertFalse(t.scorer.isKnitted(1));
        // Neither set is knitted, and winning with 35 is refused as well.
        assertFalse(t.canWinWith(0, 35));
    }
}

/**
 * The fans of the official Chinese mahjong rules (国标麻将, 1998) that score a win at the table.
 * Tiles are suit * 10 + rank: 0-8 dots, 10-18 bamboo, 20-28 characters, 30-33 the winds east,
 * south, west, north and 34-36 the dragons red, green, white.
 * A check answers true only while its fan's flag (fanAvailable[official fan number]) holds and
 * the hand has the fan; it then clears the flags of the fans that the rules do not count again.
 * The sets of the winning hand are meldTiles[0..11]; set 4 (meldTiles[12..13]) is the pair.
 */
public class ScoreRules {

    /**
     * Exclusion list for fans whose win clears no other fan's flag.
     */
    private static final int[] NONE = new int[0];

    /**
     * Every check reads this table's winner, hands, meldTiles and wait and draw state. fan clears
     * entries of its fanAvailable, and isKnitted sets its specialHand.
     */
    private GameTable table = null;

    public ScoreRules(GameTable table) {
        this.table = table;
    }

    /**
     * Returns true only when the hand has the fan and its flag is still set. It then clears each
     * listed flag, so a later check of those fans answers false. It leaves its own flag set, so
     * asking the same fan again answers true again. The order in which the checks run therefore
     * decides which fans count.
     */
    private boolean fan(int number, boolean has, int[] notCounted) {
        if (!has || !this.table.fanAvailable[number]) {
            return false;
        }
        for (int k = 0; k < notCounted.length; k++) {
            this.table.fanAvailable[notCounted[k]] = false;
        }
        return true;
    }

    private int winner() {
        return this.table.winner;
    }

    /**
     * Slot 13 of the winner's hand holds the tile that won it.
     */
    private int winningTile() {
        return this.table.hands[13][winner()];
    }

    // rough wait shape (canWinWith, canSelfWin): the winning tile stands in the own sets once (2), twice (1)
    // or three times outside the pair (3)
    private int waitShape() {
        return this.table.selfDrawn ? this.table.selfWaitType : this.table.waitType;
    }

    /**
     * Each set takes three slots of meldTiles, so set 4 reads meldTiles[12], the pair's tile.
     */
    private int first(int set) {
        return this.table.meldTiles[set * 3];
    }

    /**
     * A chow's three tiles differ, so equal first two slots mean a pung. For set 4 the pair's two
     * tiles are equal, so isPung(4) is true.
     */
    private boolean isPung(int set) {
        return this.table.meldTiles[set * 3] == this.table.meldTiles[set * 3 + 1];
    }

    /**
     * A set is melded when its first slot, set * 3, lies below the winner's handEnd. With handEnd
     * 6, sets 0 and 1 (slots 0 and 3) are melded and set 2 (slot 6) is not.
     */
    private boolean isMelded(int set) {
        return set * 3 < this.table.handEnd[winner()];
    }

    private boolean isConcealedPung(int set) {
        if (!isPung(set)) {
            return false;
        }
        // Among melded sets only a concealed kong, whose first hand slot is -1, counts as
        // concealed.
        if (isMelded(set)) {
            return this.table.hands[set * 3][winner()] == -1;
        }
        // a pung completed by a discard counts as exposed
        return this.table.selfDrawn || waitShape() != 3 || first(set) != winningTile();
    }

    private int concealedPungs() {
        int count = 0;
        for (int set = 0; set < 4; set++) {
            if (isConcealedPung(set)) {
                count++;
            }
        }
        return count;
    }

    // melded sets that are not concealed kongs
    private int exposedSets() {
        int count = 0;
        for (int set = 0; set < 4; set++) {
            // A concealed kong's first slot is -1, so it is melded but not exposed; a melded chow
            // plus a concealed kong gives 1.
            if (isMelded(set) && this.table.hands[set * 3][winner()] != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts pungs among sets 0 to 3 whose tile lies in from..to inclusive: 30..33 the winds,
     * 34..36 the dragons, 0..36 every pung. The pair, set 4, is never counted.
     */
    private int pungs(int from, int to) {
        int count = 0;
        for (int set = 0; set < 4; set++) {
            if (isPung(set) && first(set) >= from && first(set) <= to) {
                count++;
            }
        }
        return count;
    }

    // kongs of a player: marker -10 exposed, -1 concealed
    private int kongs(int player, int marker) {
        // Counts the marker among the player's melded slots 0 to handEnd - 1 through
        // table.countTile.
        return this.table.countTile(player, marker, 0, this.table.handEnd[player] - 1);
    }

    // bits 0-2 the suits, 3 the winds, 4 the dragons among the 14 tiles
    private int suits() {
        // tile / 10 gives 0 to 3 for the three suits and the winds, and dragons take bit 4. Bamboo
        // with a red dragon (34) gives 2 | 16 = 18. Callers test & 7 for the suits and & 24 for
        // the honors.
        int mask = 0;
        for (int k = 0; k < 14; k++) {
            int tile = this.table.meldTiles[k];
            mask |= 1 << (tile < 34 ? tile / 10 : 4);
        }
        return mask;
    }

    /**
     * Counts set bits by shifting right one at a time: 0b10110 gives 3.
     */
    private static int bits(int mask) {
        int count = 0;
        for (; mask != 0; mask >>= 1) {
            count += mask & 1;
        }
        return count;
    }

    // every tile is one whose bit is set in allowed
    private boolean allTiles(long allowed) {
        // Bit t of allowed admits tile t; tiles run to 36, past an int's 32 bits, hence the long.
        for (int k = 0; k < 14; k++) {
            if ((allowed >> this.table.meldTiles[k] & 1) == 0) {
                return false;
            }
        }
        return true;
    }

    // every tile is a suited tile whose rank's bit is set in ranks
    private boolean allRanks(int ranks) {
        // Copies the rank bits into each suit's block at offsets 0, 10 and 20, and no honor bit is
        // ever set, so any honor fails. 0x7 admits tiles 0-2, 10-12 and 20-22.
        return allTiles(ranks | (long) ranks << 10 | (long) ranks << 20);
    }

    // every set and the pair hold a tile of this rank, or with rank -1 a terminal or an honor
    private boolean everySetHolds(int rank) {
        // Runs over sets 0 to 4, so the pair must hold the rank as well.
        for (int set = 0; set <= 4; set++) {
            int low = first(set) % 10;
            // A pung or the pair spans one rank, a chow three: the dots chow 3-4-5 (first 2) gives
            // low 2 and high 4, so rank 4, the fives, holds.
            int high = isPung(set) ? low : low + 2;
            // With rank -1 an honor set holds at once, and a suited set holds when it reaches rank
            // index 0 (low) or 8 (high), as the chows 1-2-3 and 7-8-9 do.
            boolean holds = rank < 0 ? first(set) >= 30 || low == 0 || high == 8
                    : first(set) < 30 && low <= rank && rank <= high;
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    // some count suited sets of one kind have ranks r, r + step, ..., in one suit or each in another suit
    private boolean shifted(boolean pung, int count, int step, boolean oneSuit) {
        // Tries each of the 15 nonempty subsets of sets 0 to 3, as the bits of pick. It answers
        // true once a subset holds exactly count sets of the asked kind whose sorted ranks step
        // evenly. For isPureStraight, bamboo chows starting at 10, 13 and 16 give ranks 0, 3 and
        // 6, gaps of 3, in one suit.
        for (int pick = 1; pick < 16; pick++) {
            int[] ranks = new int[4];
            int found = 0;
            int suitMask = 0;
            for (int set = 0; set < 4; set++) {
                // Sets of the other kind and honor sets in the subset are skipped, so found counts
                // only the sets that fit.
                if ((pick >> set & 1) != 0 && isPung(set) == pung && first(set) < 30) {
                    // Insertion keeps ranks ascending, so the gap test below compares neighbours.
                    int k = found++;
                    for (; k > 0 && ranks[k - 1] > first(set) % 10; k--) {
                        ranks[k] = ranks[k - 1];
                    }
                    ranks[k] = first(set) % 10;
                    suitMask |= 1 << first(set) / 10;
                }
            }
            // With oneSuit false the sets must lie in count different suits: three pungs of rank
            // index 4 in dots, bamboo and characters (4, 14, 24) satisfy isTriplePung.
            boolean run = found == count && bits(suitMask) == (oneSuit ? 1 : count);
            for (int k = 1; run && k < found; k++) {
                run = ranks[k] - ranks[k - 1] == step;
            }
            if (run) {
                return true;
            }
        }
        return false;
    }

    // pairs of chows, each chow used once, whose ranks differ by step, in one suit or in two
    private int chowPairs(int step, boolean oneSuit) {
        // Greedy over ordered pairs (a, b): b's rank must exceed a's by step, and both chows are
        // marked used once paired, so no chow counts twice. With step 6, bamboo 1-2-3 (10) and
        // 7-8-9 (16) make one pair. With step 0 and two identical chows, (a, b) pairs them and the
        // later (b, a) is skipped as used.
        int used = 0;
        int count = 0;
        for (int a = 0; a < 4; a++) {
            for (int b = 0; b < 4; b++) {
                if (a != b && (used >> a & 1) == 0 && (used >> b & 1) == 0 && !isPung(a) && !isPung(b)
                        && first(b) % 10 - first(a) % 10 == step && (first(a) / 10 == first(b) / 10) == oneSuit) {
                    used |= 1 << a | 1 << b;
                    count++;
                }
            }
        }
        return count;
    }

    // 全不靠: nothing melded, 14 single tiles, knitted 147 / 258 / 369 in different suits plus honors
    public boolean isKnitted(int player) {
        // Walks the player's 14 hand slots. Each must be a tile (not negative) not seen before.
        // Every suited tile must share the rank class rank % 3 of the first tile of its suit,
        // while honors only need to be new.
        long seen = 0;
        int[] knit = {-1, -1, -1};
        boolean has = this.table.handEnd[player] == 0;
        for (int k = 0; k < 14 && has; k++) {
            int tile = this.table.hands[k][player];
            has = tile >= 0 && (seen >> tile & 1) == 0;
            seen |= 1L << tile;
            if (has && tile < 30) {
                if (knit[tile / 10] == -1) {
                    // The first tile of a suit fixes its class: dots 1, 4 and 7 (ranks 0, 3, 6)
                    // all give 0.
                    knit[tile / 10] = tile % 10 % 3;
                }
                has = knit[tile / 10] == tile % 10 % 3;
            }
        }
        // The classes of the suits present must differ pairwise; -1 marks a suit with no tile and
        // passes.
        has = has && (knit[0] == -1 || knit[0] != knit[1] && knit[0] != knit[2]) && (knit[1] == -1 || knit[1] != knit[2]);
        // Success sets specialHand, which isGreaterHonorsAndKnitted requires, so that check needs
        // this one to have run first on the same hand.
        if (fan(34, has, new int[] {51, 56, 62, 79})) {
            this.table.specialHand = true;
            return true;
        }
        return false;
    }

    public boolean isGreaterHonorsAndKnitted() {
        // Knitted tiles never repeat, so seven honor tiles among the 14 means each honor from 30
        // to 36 exactly once.
        int honors = 0;
        for (int k = 0; k < 14; k++) {
            if (this.table.hands[k][winner()] >= 30) {
                honors++;
            }
        }
        return fan(20, this.table.specialHand && honors == 7, new int[] {34, 51, 56, 62, 79});
    }

    public boolean isSevenShiftedPairs() {
        boolean has = false;
        // Tries each start tile below 30 and counts the consecutive tiles that appear exactly
        // twice in the winner's 14 slots. Ranks 9, 19 and 29 are never tiles, so their count of 0
        // ends a run at a suit's edge. Start 3 covers 3 to 8 and stops after six; only starts at
        // rank index 0 to 2 reach seven.
        for (int start = 0; start < 30; start++) {
            int run = 0;
            while (run < 7 && this.table.countTile(winner(), start + run, 0, 13) == 2) {
                run++;
            }
            has |= run == 7;
        }
        return fan(6, has, new int[] {19, 22, 56, 62, 76, 79});
    }

    public boolean isBigFourWinds() {
        return fan(1, pungs(30, 33) == 4, new int[] {9, 38, 48, 73});
    }

    public boolean isBigThreeDragons() {
        return fan(2, pungs(34, 36) == 3, new int[] {54, 59});
    }

    public boolean isAllGreen() {
        // bamboo 2 3 4 6 8 and the green dragon
        return fan(3, allTiles(0xAEL << 10 | 1L << 35), new int[] {49});
    }

    public boolean isNineGates() {
        int tile = winningTile();
        int suit = tile / 10;
        int[] gates = {3, 1, 1, 1, 1, 1, 1, 1, 3};
        // The hand must be unmelded, and every tile must be in the winning tile's suit.
        boolean has = this.table.handEnd[winner()] == 0 && suit < 3 && suits() == 1 << suit;
        for (int rank = 0; rank < 9 && has; rank++) {
            // Counts each rank with table.countTile over slots 0 to 13, less one for the winning
            // tile's rank, against 3-1-1-1-1-1-1-1-3. Winning on bamboo 14 with two of them in the
            // count makes rank 4 give 2 - 1 = 1.
            has = this.table.countTile(5, suit * 10 + rank, 0, 13) - (tile % 10 == rank ? 1 : 0) == gates[rank];
        }
        // nine gates wait on nine tiles: never a single wait
        return fan(4, has, new int[] {22, 62, 73, 75, 76, 79});
    }

    public boolean isFourKongs(int player) {
        return fan(5, kongs(player, -10) + kongs(player, -1) == 4, new int[] {17, 48, 53, 57, 67, 74, 79});
    }

    public boolean isAllTerminals() {
        // Four pungs, each reaching rank index 0 or 8 or an honor, and no honor bit. A pung spans
        // one rank, so each one is a pung of 1s or 9s.
        return fan(8, pungs(0, 36) == 4 && everySetHolds(-1) && (suits() & 24) == 0,
                new int[] {18, 32, 48, 55, 65, 73, 76});
    }

    public boolean isLittleFourWinds() {
        // Three wind pungs plus a wind pair, since pungs never counts set 4.
        return fan(9, pungs(30, 33) == 3 && first(4) >= 30 && first(4) <= 33, new int[] {38, 73});
    }

    public boolean isLittleThreeDragons() {
        return fan(10, pungs(34, 36) == 2 && first(4) >= 34, new int[] {54, 59});
    }

    public boolean isAllHonors() {
        return fan(11, (suits() & 7) == 0, new int[] {18, 48, 55, 73});
    }

    public boolean isFourConcealedPungs() {
        return fan(12, concealedPungs() == 4, new int[] {33, 48, 62, 66});
    }

    public boolean isPureTerminalChows() {
        // Needs two same-suit pairs of 1-2-3 with 7-8-9 and a pair of rank index 4. suits() must
        // hold only the pair's suit bit, so all four chows share the pair's suit.
        return fan(13, chowPairs(6, true) == 2 && first(4) % 10 == 4 && suits() == 1 << first(4) / 10,
                new int[] {19, 22, 63, 69, 72, 76});
    }

    public boolean isQuadrupleChow() {
        return fan(14, shifted(false, 4, 0, true), new int[] {23, 24, 64, 69});
    }

    public boolean isFourPureShiftedPungs() {
        return fan(15, shifted(true, 4, 1, true), new int[] {23, 24, 48});
    }

    public boolean isFourPureShiftedChows() {
        // A step of 1 or of 2 between the chows both count.
        return fan(16, shifted(false, 4, 1, true) || shifted(false, 4, 2, true), new int[] {30, 71, 72});
    }

    public boolean isThreeKongs(int player) {
        return fan(17, kongs(player, -10) + kongs(player, -1) == 3, new int[] {53, 57, 67, 74});
    }

    public boolean isAllTerminalsAndHonors() {
        return fan(18, pungs(0, 36) == 4 && everySetHolds(-1), new int[] {48, 55, 73});
    }

    public boolean isAllEvenPungs() {
        // ranks 2 4 6 8
        return fan(21, pungs(0, 36) == 4 && allRanks(0xAA), new int[] {48, 68, 76});
    }

    public boolean isFullFlush() {
        int mask = suits();
        return fan(22, mask == 1 || mask == 2 || mask == 4, new int[] {75, 76});
    }

    public boolean isPureTripleChow() {
        return fan(23, shifted(false, 3, 0, true), new int[] {24, 69});
    }

    public boolean isPureShiftedPungs() {
        return fan(24, shifted(true, 3, 1, true), new int[] {23});
    }

    public boolean isUpperTiles() {
        // ranks 7 8 9
        return fan(25, allRanks(0x1C0), new int[] {36, 76});
    }

    public boolean isMiddleTiles() {
        // ranks 4 5 6
        return fan(26, allRanks(0x38), new int[] {68, 76});
    }

    public boolean isLowerTiles() {
        // ranks 1 2 3
        return fan(27, allRanks(0x7), new int[] {37, 76});
    }

    public boolean isPureStraight() {
        return fan(28, shifted(false, 3, 3, true), new int[] {71, 72});
    }

    public boolean isThreeSuitedTerminalChows() {
        // Each chow pair lies in one suit. suits() of 7 needs all three suits, so the two chow
        // pairs and the suited rank-4 pair take three different suits.
        return fan(29, chowPairs(6, true) == 2 && first(4) % 10 == 4 && first(4) < 30 && suits() == 7,
                new int[] {63, 70, 72, 76});
    }

    public boolean isPureShiftedChows() {
        return fan(30, shifted(false, 3, 1, true) || shifted(false, 3, 2, true), NONE);
    }

    public boolean isAllFives() {
        return fan(31, everySetHolds(4), new int[] {68, 76});
    }

    public boolean isTriplePung() {
        return fan(32, shifted(true, 3, 0, false), new int[] {65});
    }

    public boolean isThreeConcealedPungs() {
        return fan(33, concealedPungs() == 3, new int[] {66});
    }

    public boolean isUpperFour() {
        // ranks 6 7 8 9
        return fan(36, allRanks(0x1E0), new int[] {76});
    }

    public boolean isLowerFour() {
        // ranks 1 2 3 4
        return fan(37, allRanks(0xF), new int[] {76});
    }

    public boolean isBigThreeWinds() {
        return fan(38, pungs(30, 33) == 3, NONE);
    }

    public boolean isMixedStraight() {
        return fan(39, shifted(false, 3, 3, false), NONE);
    }

    public boolean isReversibleTiles() {
        // dots 1 2 3 4 5 8 9, bamboo 2 4 5 6 8 9 and the white dragon
        return fan(40, allTiles(0x19FL | 0x1BAL << 10 | 1L << 36), new int[] {75});
    }

    public boolean isMixedTripleChow() {
        return fan(41, shifted(false, 3, 0, false), new int[] {70});
    }

    public boolean isMixedShiftedPungs() {
        return fan(42, shifted(true, 3, 1, false), NONE);
    }

    // 无番和: no other fan of the hand counts, 自摸 included
    public boolean isChickenHand() {
        if (!this.table.fanAvailable[43]) {
            return false;
        }
        // The checks below clear flags as they run, so every flag is saved here and written back
        // at the end, leaving the table as it was.
        boolean[] saved = new boolean[this.table.fanAvailable.length];
        System.arraycopy(this.table.fanAvailable, 0, saved, 0, saved.length);
        this.table.fanAvailable[43] = false;
        int player = winner();
        // || stops at the first fan found. The score methods count only while their flag is still
        // set, and a self-drawn win counts while flag 80 stands.
        boolean other = isBigFourWinds() || isBigThreeDragons() || isAllGreen() || isNineGates()
                || isFourKongs(player) || isAllTerminals() || isLittleFourWinds() || isLittleThreeDragons()
                || isAllHonors() || isFourConcealedPungs() || isPureTerminalChows() || isQuadrupleChow()
                || isFourPureShiftedPungs() || isFourPureShiftedChows() || isThreeKongs(player)
                || isAllTerminalsAndHonors() || isAllEvenPungs() || isFullFlush() || isPureTripleChow()
                || isPureShiftedPungs() || isUpperTiles() || isMiddleTiles() || isLowerTiles() || isPureStraight()
                || isThreeSuitedTerminalChows() || isPureShiftedChows() || isAllFives() || isTriplePung()
                || isThreeConcealedPungs() || isUpperFour() || isLowerFour() || isBigThreeWinds() || isMixedStraight()
                || isReversibleTiles() || isMixedTripleChow() || isMixedShiftedPungs() || isLastTileDraw()
                || isRobbingKong() || isAllPungs() || isHalfFlush() || isMixedShiftedChows() || isAllTypes()
                || isMeldedHand() || isTwoConcealedKongs() || isTwoDragonPungs() || isOutsideHand()
                || isFullyConcealed() || isTwoMeldedKongs() || isLastTile() || isDragonPung() || isConcealedHand()
                || isAllChows() || isTileHog() || isDoublePung() || isTwoConcealedPungs() || isConcealedKong()
                || isAllSimples() || pureDoubleChowScore() > 0 || mixedDoubleChowScore() > 0 || isShortStraight()
                || twoTerminalChowsScore() > 0 || terminalPungScore() > 0 || meldedKongCount() > 0
                || isOneVoidedSuit() || isNoHonors() || isClosedWait() || isSingleWait()
                || this.table.selfDrawn && this.table.fanAvailable[80];
        System.arraycopy(saved, 0, this.table.fanAvailable, 0, saved.length);
        return !other;
    }

    // the game's 海底捞月: self-drawn on the last tile that the wall gives (妙手回春), no 自摸 again
    public boolean isLastTileDraw() {
        return fan(44, this.table.selfDrawn && this.table.tilePool[0] <= 10, new int[] {80});
    }

    // nothing in this game lets a player win on another's added kong, so the loser never shows the
    // winning tile as an exposed kong at a win on a discard; answered from the table all the same
    public boolean isRobbingKong() {
        // The table has two players, 0 and 1, so the loser is the other one. findTile looks for
        // the winning tile among the loser's melded slots, and a -10 in the next slot marks an
        // exposed kong.
        int loser = 1 - winner();
        int at = this.table.findTile(loser, winningTile(), 0, this.table.handEnd[loser] - 1);
        return fan(47, !this.table.selfDrawn && at >= 0 && this.table.hands[at + 1][loser] == -10, new int[] {58});
    }

    public boolean isAllPungs() {
        return fan(48, pungs(0, 36) == 4, NONE);
    }

    public boolean isHalfFlush() {
        int mask = suits();
        return fan(49, bits(mask & 7) == 1 && (mask & 24) != 0, NONE);
    }

    public boolean isMixedShiftedChows() {
        return fan(50, shifted(false, 3, 1, false), NONE);
    }

    public boolean isAllTypes() {
        return fan(51, suits() == 31, NONE);
    }

    public boolean isMeldedHand() {
        return fan(52, exposedSets() == 4 && !this.table.selfDrawn, new int[] {79});
    }

    public boolean isTwoConcealedKongs() {
        return fan(53, kongs(winner(), -1) == 2, new int[] {66, 67});
    }

    public boolean isTwoDragonPungs() {
        return fan(54, pungs(34, 36) == 2, new int[] {59});
    }

    public boolean isOutsideHand() {
        return fan(55, everySetHolds(-1), NONE);
    }

    public boolean isFullyConcealed() {
        return fan(56, exposedSets() == 0 && this.table.selfDrawn, new int[] {62, 80});
    }

    public boolean isTwoMeldedKongs() {
        return fan(57, kongs(winner(), -10) == 2, new int[] {74});
    }

    // the other three of the winning tile are out: discarded or shown in a meld
    public boolean isLastTile() {
        int tile = winningTile();
        // A discard win starts one below a self-drawn win, so it needs one more copy seen in
        // discards or melds to reach 3.
        int out = this.table.selfDrawn ? 0 : -1;
        for (int player = 0; player < 2; player++) {
            // Row 0 of discards holds each player's discard count, and the tiles sit in rows 1 to
            // that count.
            for (int k = 1; k <= this.table.discards[0][player]; k++) {
                if (this.table.discards[k][player] == tile) {
                    out++;
                }
            }
            for (int k = 0; k < this.table.handEnd[player]; k++) {
                if (this.table.hands[k][player] == tile) {
                    out++;
                } else if (this.table.hands[k][player] == -10 && this.table.hands[k - 1][player] == tile) {
                    out += 2;
                }
            }
        }
        return fan(58, out == 3, NONE);
    }

    public boolean isDragonPung() {
        return fan(59, pungs(34, 36) > 0, NONE);
    }

    public boolean isConcealedHand() {
        return fan(62, exposedSets() == 0 && !this.table.selfDrawn, NONE);
    }

    public boolean isAllChows() {
        // countChows comes from the table, and the pair must be suited too.
        return fan(63, this.table.countChows() == 4 && first(4) < 30, new int[] {76});
    }

    public boolean isTileHog() {
        boolean has = false;
        for (int k = 0; k < 14; k++) {
            // True when any of the 14 tiles has four copies counted by table.countTile over slots
            // 0 to 13.
            has |= this.table.countTile(5, this.table.meldTiles[k], 0, 13) == 4;
        }
        return fan(64, has, NONE);
    }

    public boolean isDoublePung() {
        return fan(65, shifted(true, 2, 0, false), NONE);
    }

    public boolean isTwoConcealedPungs() {
        return fan(66, concealedPungs() == 2, NONE);
    }

    public boolean isConcealedKong() {
        return fan(67, kongs(winner(), -1) == 1, NONE);
    }

    public boolean isAllSimples() {
        // ranks 2 to 8
        return fan(68, allRanks(0xFE), new int[] {76});
    }

    public boolean isShortStraight() {
        return fan(71, shifted(false, 2, 3, true), NONE);
    }

    public boolean isOneVoidedSuit() {
        return fan(75, bits(suits() & 7) == 2, NONE);
    }

    public boolean isNoHonors() {
        return fan(76, (suits() & 24) == 0, NONE);
    }

    // 坎张: the winning tile is only the middle of a chow of the own hand
    public boolean isClosedWait() {
        boolean has = false;
        for (int set = 0; set < 4; set++) {
            // Only unmelded chows count, and the winning tile must be first + 1, the middle rank.
            has |= !isMelded(set) && !isPung(set) && first(set) + 1 == winningTile();
        }
        return fan(78, has && waitShape() == 2, NONE);
    }

    public boolean isSingleWait() {
        // On a single wait the pair's tile must be the winning tile.
        return fan(79, waitShape() == 1 && first(4) == winningTile(), NONE);
    }

    public int pureDoubleChowScore() {
        // fan(69, true, NONE) only tests the flag, which isQuadrupleChow or isPureTripleChow may
        // have cleared, so this must run after them. The score is then the number of same-suit
        // identical chow pairs.
        return fan(69, true, NONE) ? chowPairs(0, true) : 0;
    }

    public int mixedDoubleChowScore() {
        // Counts identical chows in two different suits while flag 70 stands; isMixedTripleChow
        // clears it.
        return fan(70, true, NONE) ? chowPairs(0, false) : 0;
    }

    public int twoTerminalChowsScore() {
        // Counts same-suit 1-2-3 and 7-8-9 pairs while flag 72 stands.
        return fan(72, true, NONE) ? chowPairs(6, true) : 0;
    }

    // pungs of terminals and winds; dragon pungs count as 箭刻
    public int terminalPungScore() {
        // Dragon pungs (34 to 36) are left out; each wind pung and each suited pung of 1s or 9s
        // adds one.
        int count = 0;
        for (int set = 0; set < 4; set++) {
            if (isPung(set) && first(set) < 34 && (first(set) >= 30 || first(set) % 10 == 0 || first(set) % 10 == 8)) {
                count++;
            }
        }
        // The flag test comes after counting, so a cleared flag 73 gives 0 even when such pungs
        // exist.
        return fan(73, true, NONE) ? count : 0;
    }

    public int meldedKongCount() {
        // Exposed kongs of the winner, counted only while flag 74 stands.
        return fan(74, true, NONE) ? kongs(winner(), -10) : 0;
    }
}

/*
 * Runs a two-player mahjong table on a MIDP canvas: it deals from a 136-tile wall, plays the human
 * (player 0) against a computer opponent (player 1), performs chow, pung, kong and win claims,
 * scores wins and draws each screen. The inherited phase picks the screen, and playPhase tracks
 * the round within play. Each frame updateTurn paces turns with stepTimer, then runs aiTurn, draws
 * for the human, or performs a claim queued in pendingAction and pendingTarget. Hands, melds and
 * discards are shared per-player arrays that the win checks rearrange, so callers snapshot and
 * restore them. startRound must run before play.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameTable extends GameState {
  /**
   * Cleared when a round's result screen opens and set by any choice in the item panel; while it
   * is false, the first key pressed during play opens the item panel instead of acting on the
   * table.
   */
  public static boolean gameResumed = false;
  public byte[] picData = null;                 // record "PicRes": [0] is the count, then a shuffled index list

  /**
   * Indexes itemCounts and itemPrices; the key handlers keep it in 0..3, and dealHands resets it
   * to 0 once an item has shaped a deal.
   */
  public static int selectedItem = 0;           // selected entry in the item list

  public int slotHeight = 22;
  public int slotWidth = 21;
  public int handOffset = 8;
  public int visibleTiles = 9;

  /**
   * Set by settleScore from calculateFans; it also sets how many pictures picData unlocks.
   */
  public int fanCount = 0;      // total fan of the winning hand

  private GameImage tileBackSprite;
  private GameImage tileSheet;        // tile faces
  private GameImage windSprite;       // wind indicator
  private GameImage tableTop;
  private GameImage raisedTileSheet;  // large tile faces of the raised tile
  private GameImage highlightFrame;
  private GameImage smallTileBase;    // base of a laid-down tile
  private GameImage actionBadges;     // action words (chow, pung, kong, ...)
  private GameImage actionBar;        // action option bar
  private GameImage resultBackground;
  private GameImage itemDigits;       // item count digits
  private GameImage numberSheet;      // score digits
  private GameImage menuPanel;
  private GameImage menuCursorSprite;
  private GameImage gameOverSprite;
  private GameImage arrowSprite;      // scroll arrows of the fan list

  private GameImage scoreBar;
  private GameImage chipBar;

  private Image backgroundImage;

  private GameImage ruleBackground;
  /**
   * Created in onEnter with a reference back to this table; canWinWith, canSelfWin and
   * calculateFans call it, so onEnter must run before any win check.
   */
  public ScoreRules scorer;  // in-game score calculator

  private GameImage itemPanel;
  private GameImage itemOverlay;
  private GameImage itemCursor;

  public RemoteLoader remoteLoader;
  
  /**
   * Counts intro restarts from 1 to 24, then wraps to 1; startRound compares it with 1 when it
   * loads the background image.
   */
  public int animFrame = 1;
  /**
   * lastTile and waitType record the tile canWinWith tested and how it completed a standard hand;
   * lastDrawnTile and selfWaitType do the same for canSelfWin. resetRoundState sets all four to -1
   * each round.
   */
  public int lastTile;
  public int waitType = -1;
  public int lastDrawnTile;
  public int selfWaitType = -1;
  public int musicFlag = 0;
  public Random rng = new Random();

  /**
   * Static, so the counts outlive this table; the shop stops buying at 9, which keeps each count a
   * single digit for the itemDigits strip.
   */
  public static int[] itemCounts = {
     1, 2, 3, 4
  }; // owned count of each item
  public static int[] itemPrices = {
     10000, 5000, 5000, 5000
  }; // price of each item

  public static boolean itemUsed = false; // an item is used for the next deal
  
  public final int maxPlayers = 4;
  /**
   * 0 for the human, 1 for the opponent; the code advances it with turn >= 1 ? 0 : turn + 1 or an
   * equivalent step.
   */
  public int turn;
  public int drawCount;
  /**
   * Round state within play: 3 right after resetRoundState, 4 for normal turns, 10 while the human
   * has a claim offer, 20 just after declareWin, 30 once the result is shown, 100 after drawError.
   */
  public int playPhase;
  /**
   * Frames counted by updateTurn before the next step; negative values such as -5 lengthen the
   * following pause.
   */
  public int stepTimer = 0;
  /**
   * 1 while the player whose turn it is holds a tile in slot 13 and must discard, 0 while that
   * player still has to draw.
   */
  public int canDiscard = 1;
  public int turnCounter;
  /**
   * The tiles stay in ascending order because each draw closes the gap by shifting, which
   * remainingCount relies on.
   */
  public short[] tilePool = new short[137]; // [0] is the number of tiles left in the wall
  /**
   * Slots before handEnd[player] hold melds three at a time, slot 13 holds a freshly drawn or
   * claimed tile, and -1, -10 and -11 are meld markers that drawTable and prepareMeldTiles treat
   * specially.
   */
  public int[][] hands = new int[14][2];    // hands[slot][player]
  /**
   * discards[1..count][player] hold the tiles in the order they were thrown; claims take the top
   * one by decrementing the count.
   */
  public int[][] discards = new int[40][2]; // discards[0][player] is the number of discards
  /**
   * Only ever grows by 3, so it stays a multiple of 3 that isStandardWin's index bounds depend on.
   */
  public int[] handEnd = new int[2];        // number of melded slots at the start of each hand
  /**
   * 13 points at the drawn tile; handlePlayKey cycles it between handEnd[0] and 13.
   */
  public int selectedIndex = 13;            // Currently selected tile index in hand
  public int pendingTarget = -1;
  /**
   * -1 while no chow choice is open; otherwise it selects the pair chowOptions[chowIndex] and
   * chowOptions[chowIndex + 1].
   */
  public int chowIndex = -1;                // selected chow option

  /**
   * 1 pass, 2 chow, 3 pung, 4 kong, 5 win; drawActionBar maps each to its place on the bar.
   */
  public int menuCursor = 1;                // action bar cursor
  public byte menuIndex = 0;                // pause menu cursor

  public boolean noTiles;
  /**
   * Set when the wall refuses a draw or a tile value cannot be drawn; drawPlay turns it into the
   * game-over screen.
   */
  public boolean drawError;
  public boolean canChow;
  public boolean canKong;
  public boolean canPung;
  public boolean canWin;
  /**
   * Sets fill slots 0..11 three at a time in hand order and the pair sits in 12 and 13, which the
   * find and count helpers read as player 5.
   */
  public int[] meldTiles = new int[14];      // winning hand split into sets and the pair
  /**
   * 1 pung, 2 kong from a discard, 3 kong from the hand, 4 chow; updateTurn carries it out for
   * pendingTarget after its delay.
   */
  public int pendingAction = 0;              // Pending action type
  public int discardFlag;
  /**
   * -1 while nobody has won this deal, which advanceDealer reads as a drawn round.
   */
  public int winner;
  public int roundScore;
  public int displayScore;
  public boolean selfDrawn;
  public int sevenPairsFlag = 0;
  public int lastAiPlayer = 1;
  public int dealChance = 20;
  /**
   * [0] is the number of candidate tiles, [1..4] the candidates in ascending order, filled by
   * claimChow when several runs are possible.
   */
  public int[] chowOptions = new int[5];
  /**
   * 1 to 5 choose the badge in drawAiAction; 0 shows none.
   */
  public int actionCode; // action word shown for the opponent

  public final int rowY = 128 + 3;
  public String[] fanNames = null;

  /**
   * Dealer index 0 or 1; wind advances each time it wraps back to 0.
   */
  public int windRound = 0;
  public int wind = 0;
  public int fanMeter = 0;
  public boolean sevenPairs; // Seven pairs
  public boolean thirteenOrphans; // Thirteen Orphans
  public boolean specialHand; // Special hand combination
  public int winFlag = 0;
  public int kongCount = 0;
  public int pungCount = 0;
  public int chowCount = 0;
  public int concealedCount = 0;
  public int menuMode = 0;
  public int tileCount = 0;

  public int bonusCount = 0;
  public int[][] unusedGrid = new int[8][2];
  /**
   * Reset to all true by startRound; isThirteenOrphans clears some entries and calculateFans
   * checks entry 80 before adding the self-drawn fan.
   */
  public boolean[] fanAvailable = new boolean[82];
  /**
   * Starts each play at 20 so the action flash stays hidden; update and updateResult advance it
   * and both the flash and the result delay compare against it.
   */
  private int frameCounter = 20;
  private long flashStartFrame = 0L;
  public byte flashKind = 0;
  /**
   * Steps of win badge shown before a win takes effect: 3 after each deal for the opponent's
   * self-drawn win, 15 after the human's discard wins for the opponent.
   */
  private byte aiDelay = 3;
  /**
   * Set when the opponent wins on the human's discard, which makes drawPlay hold the win badge
   * before opening the result.
   */
  private boolean hasWinFlag = false;
  public Vector fanList = new Vector();
  /**
   * 10 per fan, or 20 when calculateFans finds a self-drawn win.
   */
  public int fanMultiplier = 10;
  public int handFlag = 0;
  public int handFlag2 = 0;
  /**
   * Page of four fan lines shown on the result screen; maxScroll is the last page, set by
   * settleScore.
   */
  public byte scrollOffset = 0;
  public byte maxScroll = 0;
    
  /**
   * Lists the resource paths in the same order as the nextImage calls in onEnter, one path per
   * field, so adding or moving an image means changing both lists together.
   */
  public GameTable(GameCanvas gamecanvas) {
    game = gamecanvas;
    resources = new Vector();
    resources.addElement("/res/paidi2.png");
    resources.addElement("/res/userPai.png");
    resources.addElement("/res/winds.png");
    resources.addElement("/res/table.png");
    resources.addElement("/res/dapai.png");
    resources.addElement("/res/rim.png");
    resources.addElement("/res/paidi.png");
    resources.addElement("/res/speakword.png");
    resources.addElement("/res/cpgh.png");
    resources.addElement("/res/sfBG.png");
    resources.addElement("/res/Num.png");
    resources.addElement("/res/Num1.png");
    resources.addElement("/res/RankRecommendMenu.png");
    resources.addElement("/res/point.png");
    resources.addElement("/res/over.png");
    resources.addElement("/res/jiantou.png");
    resources.addElement("/res/hidegirl.png");
    resources.addElement("/res/TableFragment.png");
    resources.addElement("/res/sfShow.png");
    resources.addElement("/res/USE.png");
    resources.addElement("/res/USE_erl.png");
    resources.addElement("/res/USE_er.png");
    remoteLoader = new RemoteLoader();
  }

  /**
   * Takes the 22 images in the order the constructor listed them, then creates the scorer that the
   * win checks need.
   */
  public void onEnter() {
    tileBackSprite = game.nextImage();
    tileSheet = game.nextImage();
    windSprite = game.nextImage();
    tableTop = game.nextImage();
    raisedTileSheet = game.nextImage();
    highlightFrame = game.nextImage();
    smallTileBase = game.nextImage();
    actionBadges = game.nextImage();
    actionBar = game.nextImage();
    resultBackground = game.nextImage();
    itemDigits = game.nextImage();
    numberSheet = game.nextImage();
    menuPanel = game.nextImage();
    menuCursorSprite = game.nextImage();
    gameOverSprite = game.nextImage();
    arrowSprite = game.nextImage();
    scoreBar = game.nextImage();
    chipBar = game.nextImage();
    ruleBackground = game.nextImage();
    itemPanel = game.nextImage();
    itemOverlay = game.nextImage();
    itemCursor = game.nextImage();
    scorer = new ScoreRules(this);
  }

  // readies the table so that, once loading ends, the intro shows and the left soft key deals
  public void resetTimer() {
    // index is the frame count update advances; startRound sets phase 15 through resetRoundState,
    // and the assignment below overrides it so the intro shows instead of the dealing animation.
    index = 0;
    startRound();
    phase = 11;
  }

  public void onExit() {
    if (game != null) {
      game.resetImages();
    }
  }

  /**
   * Dispatches a key by screen; key 4 and 8 move up and down in lists, 1024 and 16384 confirm, and
   * 2048 backs out, as the branches below use them.
   */
  public void onKeyPressed(int key) {
    switch (phase) {
      // Until handleItemKey sets gameResumed, a key in play only opens the item panel (phase 30);
      // afterwards keys reach handlePlayKey.
      case 3:
        if (!gameResumed) {
          phase = 30;
        }
        if (gameResumed) {
          handlePlayKey(key);
        }
        break;
      // Pause menu: 4 and 8 wrap the cursor around entries 0..2, and confirm picks 0 to resume
      // play, 1 to open sound settings or 2 to return to the menu screen.
      case 8:
        if (key != 1024 && key != 16384) {
          if (key == 4) {
            if (menuIndex > 0) {
              menuIndex--;
              break;
            }
            menuIndex = 2;
            break;
          }
          if (key == 8) {
            if (menuIndex < 2) {
              menuIndex++;
              break;
            }
            menuIndex = 0;
          }
          break;
        }
        if (menuIndex == 0) {
          phase = 3;
          break;
        }
        if (menuIndex == 1) {
          phase = 31;
          break;
        }
        if (menuIndex == 2) {
          game.menuScreen.resetTimer();
          game.splashScreen.switchTo(this, game.menuScreen);
        }
        break;
      // Shop: buying needs a count below 9 and coins strictly above the price, so 10000 coins
      // cannot buy the 10000-priced item, and each purchase is saved at once. Key 2048 leaves and
      // deals the next round; startRound deals before advanceDealer runs, so a changed windRound
      // reaches turn only at the following deal.
      case 9:
        if (key == 4 && selectedItem > 0) {
          selectedItem--;
        }
        if (key == 8 && selectedItem < 3) {
          selectedItem++;
        }
        if (key != 1024 && key != 16384) {
          if (key == 2048) {
            selectedItem = 0;
            startRound();
            advanceDealer();
          }
          break;
        }
        if (itemCounts[selectedItem] < 9 && SaveData.coins > itemPrices[selectedItem]) {
          itemCounts[selectedItem]++;
          SaveData.coins -= itemPrices[selectedItem];
          SaveData.openStore();
          SaveData.saveData();
          SaveData.closeStore();
        }
        break;
      // Only 1024 leaves the intro; it advances animFrame, wraps it after 24 and starts a round.
      case 11:
        if (key == 1024) {
          animFrame++;
          if (animFrame == 25) {
            animFrame = 1;
          }
          startRound();
          advanceDealer();
        }
        break;
      // Keys work only once the result is shown (playPhase 30) or the wall ran out (100). Confirm
      // first completes displayScore if it still trails roundScore, otherwise it opens the shop.
      case 17:
        if (playPhase != 30 && playPhase != 100) {
          break;
        }
        if (key != 1024 && key != 16384) {
          if (key == 4) {
            if (scrollOffset > 0) {
              scrollOffset--;
            }
            break;
          }
          if (key == 8 && scrollOffset < maxScroll) {
            scrollOffset++;
          }
          break;
        }
        if (displayScore < roundScore) {
          displayScore = roundScore;
          break;
        }
        enterShop();
        break;
      case 30:
        handleItemKey(key);
        break;
      // Confirm applies soundMode through controlMusic and returns to play with the pause cursor
      // reset; 4 and 8 toggle soundMode between 0 and 1.
      case 31:
        if (key == 1024 || key == 16384) {
          game.controlMusic(game.soundMode);
          menuIndex = 0;
          phase = 3;
        }
        if (key == 4) {
          game.soundMode--;
          if (game.soundMode < 0) {
            game.soundMode = 1;
          }
        }
        if (key == 8) {
          game.soundMode++;
          if (game.soundMode > 1) {
            game.soundMode = 0;
          }
        }
        break;
      default:
        break;
    }
  }

  /**
   * Reloads the saved data so the shop shows current coins before switching to phase 9.
   */
  private void enterShop() {
    SaveData.openStore();
    SaveData.loadData();
    SaveData.closeStore();
    phase = 9;
  }

  public void onKeyReleased(int key) {}

  /**
   * Item panel over the table. Confirm with the selected item in stock spends one and redeals at
   * once so dealHands uses the preset deal; with none in stock it just resumes play, as 2048 does.
   * Every choice sets gameResumed so later keys reach handlePlayKey.
   */
  public void handleItemKey(int key) {
    if (key == 4 && selectedItem > 0) {
      selectedItem--;
    }
    if (key == 8 && selectedItem < 3) {
      selectedItem++;
    }
    if (key == 1024) {
      if (itemCounts[selectedItem] > 0) {
        itemUsed = true;
        gameResumed = true;
        itemCounts[selectedItem]--;
        startRound();
        advanceDealer();
      } else {
        gameResumed = true;
        phase = 3;
      }
    }
    if (key == 2048) {
      gameResumed = true;
      phase = 3;
    }
  }

  /**
   * Once the round has ended (playPhase 30 or 100), 1024, 2048 or 16384 skips everything below and
   * deals a new round through startRound at the end. Otherwise the key drives tile selection and
   * discarding, the chow choice, or the action bar, depending on which offer flags are set.
   */
  public void handlePlayKey(int key) {
    if (playPhase != 30 && playPhase != 100 || key != 1024 && key != 2048 && key != 16384) {
      // With no offer open the human moves the selection and discards; 1 and 2 cycle selectedIndex
      // through handEnd[0]..13, wrapping at both ends, but only on the human's turn with a tile to
      // discard.
      if (!canChow && !canPung && !canKong && !canWin) {
        if (key == 1 && turn == 0 && canDiscard == 1) {
          selectedIndex = selectedIndex <= handEnd[0] ? 13 : selectedIndex - 1;
        } else if (key == 2 && turn == 0 && canDiscard == 1) {
          selectedIndex = selectedIndex >= 13 ? handEnd[0] : selectedIndex + 1;
        } else if (key == 16384 && turn == 0 && canDiscard == 1) {
          turnCounter++;
          discardFlag = 0;
          discards[0][0]++;
          discards[discards[0][0]][0] = hands[selectedIndex][0];
          for (int slot = selectedIndex; slot < 13; slot++) {
            hands[slot][0] = hands[slot + 1][0];
          }
          sortHand(0, handEnd[0], 12);
          selectedIndex = 13;
          canDiscard = 0;
          // checkWinOnDiscard skips the discarder, so here it returns 1 or -1; on 1 the opponent
          // wins and drawPlay shows the win badge for 15 frames first. With no win, checkKong,
          // checkPung and checkChow run in that order and stop at the first claim, and the turn
          // passes only if nobody claims.
          int winner = checkWinOnDiscard();
          if (winner != -1) {
            hasWinFlag = true;
            aiDelay = 15;
            declareWin(winner);
          } else if (!checkKong(-1) && !checkPung(-1) && !checkChow()) {
            turn++;
          }
        }
        // 2048 leaves for the menu screen whenever no offer is open; 1024 opens the pause menu
        // only on the human's turn.
        if (key == 2048) {
          game.menuScreen.resetTimer();
          game.splashScreen.switchTo(this, game.menuScreen);
        } else if (key == 1024 && turn == 0) {
          phase = 8;
        }
      }
      // Chow choice after claimChow found several runs: 1 and 2 move chowIndex within
      // 1..chowOptions[0] - 1 without wrapping, because each choice uses chowOptions[chowIndex]
      // and the entry after it.
      if (!canChow && !canWin && !canPung && !canKong) {
        if (chowIndex != -1) {
          if (key == 1) {
            chowIndex = chowIndex == 1 ? 1 : chowIndex - 1;
          } else if (key == 2) {
            chowIndex = chowIndex == chowOptions[0] - 1 ? chowIndex : chowIndex + 1;
          } else if (key == 16384) {
            int discardTile = discards[discards[0][turn]][turn];
            for (int slot = handEnd[0]; slot < 13; slot++) {
              if (hands[slot][0] == chowOptions[chowIndex]) {
                hands[slot][0] = hands[handEnd[0]][0];
                break;
              }
            }
            for (int slot = handEnd[0] + 1; slot < 13; slot++) {
              if (hands[slot][0] == chowOptions[chowIndex + 1]) {
                hands[slot][0] = hands[handEnd[0] + 1][0];
                break;
              }
            }
            hands[13][0] = hands[handEnd[0] + 2][0];
            if (discardTile < chowOptions[chowIndex]) {
              hands[handEnd[0]][0] = discardTile;
              hands[handEnd[0] + 1][0] = chowOptions[chowIndex];
              hands[handEnd[0] + 2][0] = chowOptions[chowIndex + 1];
            } else {
              hands[handEnd[0]][0] = chowOptions[chowIndex];
              if (discardTile < chowOptions[chowIndex + 1]) {
                hands[handEnd[0] + 1][0] = discardTile;
                hands[handEnd[0] + 2][0] = chowOptions[chowIndex + 1];
              } else {
                hands[handEnd[0] + 1][0] = chowOptions[chowIndex + 1];
                hands[handEnd[0] + 2][0] = discardTile;
              }
            }
            handEnd[0] += 3;
            canDiscard = 1;
            discards[0][turn]--;
            turn = 0;
            chowIndex = -1;
            chowOptions[0] = 0;
            playPhase = 4;
            sortHand(0, handEnd[0], 13);
            return;
          }
        }
      } else {
        // Action bar: 1 and 2 move menuCursor over pass, chow, pung, kong and win, skipping
        // options whose flag is false; pass is never skipped. Example: with only canPung set, key
        // 2 from 1 goes to 2, skips on to 3 and stops there, and key 1 from 1 wraps to 5 and falls
        // back to 3.
        switch (key) {
          case 1:
            menuCursor--;
            if (menuCursor <= 0) {
              menuCursor = 5;
            }
            if (menuCursor == 5 && !canWin) {
              menuCursor--;
            }
            if (menuCursor == 4 && !canKong) {
              menuCursor--;
            }
            if (menuCursor == 3 && !canPung) {
              menuCursor--;
            }
            if (menuCursor == 2 && !canChow) {
              menuCursor = 1;
            }
            break;
          case 2:
            menuCursor++;
            if (menuCursor > 5) {
              menuCursor = 1;
            }
            if (menuCursor == 2 && !canChow) {
              menuCursor++;
            }
            if (menuCursor == 3 && !canPung) {
              menuCursor++;
            }
            if (menuCursor == 4 && !canKong) {
              menuCursor++;
            }
            if (menuCursor == 5 && !canWin) {
              menuCursor = 1;
            }
            break;
          // All offer flags are cleared before acting, so an offer passed over is not shown again;
          // any choice other than pass starts the 10-frame badge by recording flashStartFrame.
          case 16384:
            if (menuCursor != 1) {
              flashStartFrame = frameCounter;
            }
            canKong = false;
            canChow = false;
            canPung = false;
            canWin = false;
            // If claimChow left several runs in chowOptions, setting chowIndex opens the chow
            // choice above; otherwise the chow is already built.
            if (menuCursor == 2) {
              claimChow(0);
              flashKind = 0;
              if (chowOptions[0] != 0) {
                chowIndex = 1;
              } else {
                chowIndex = -1;
              }
            } else {
              // Passing on a discard (canDiscard 0) after the opponent's discard gives the human
              // the turn and a draw; with turn 0 the turn simply advances. Passing a kong or win
              // offer on a drawn tile (canDiscard 1) changes nothing, so the human discards as
              // usual.
              if (menuCursor == 1 && canDiscard == 0) {
                if (turn >= 1) {
                  turn = 0;
                  playerDraw();
                } else {
                  turn++;
                }
              } else if (menuCursor == 3) {
                flashKind = 1;
                claimPung(0);
              } else if (menuCursor == 4 && canDiscard == 0) {
                flashKind = 2;
                claimKong(0);
              } else if (menuCursor == 4 && canDiscard == 1) {
                flashKind = 2;
                declareSelfKong(0);
              }
              playPhase = 4;
              // declareWin then overrides the playPhase 4 set just above with 20.
              if (menuCursor == 5) {
                flashKind = 4;
                declareWin(0);
              }
            }
            menuCursor = 1;
            break;
          default:
            break;
        }
      }
      return;
    }
    startRound();
  }

  /**
   * Starts a new deal: reloads the save, makes every fan available again, rebuilds the wall in
   * sorted order, clears melds and discards, deals through resetRoundState (which switches to the
   * dealing screen, phase 15), loads the picture record and writes the save back.
   */
  public void startRound() {
    SaveData.openStore();
    SaveData.loadData();
    SaveData.closeStore();
    for (int k = fanAvailable.length - 1; k >= 0; k--) {
      fanAvailable[k] = true;
    }
    tilePool[0] = 136;
    // four copies of each tile, 9 per suit row, encoded as suit * 10 + rank
    for (int k = 0; k < 136; k++) {
      // Example: k = 37 gives kind 9, suit 1 and rank 0, so tile 10; k = 135 gives kind 33, suit 3
      // and rank 6, so tile 36. Values 9, 19 and 29 never occur, which drawHandTile relies on.
      tilePool[k + 1] = (short) (k / 4 / 9 * 10 + (k / 4 - k / 4 / 9 * 9));
    }
    for (int player = 0; player < 2; player++) {
      handEnd[player] = 0;
      discards[0][player] = 0;
    }
    resetRoundState();
    picData = RecordStoreHelper.loadRecord("PicRes");
    // The first run has no record yet, so initPicData creates and stores one.
    if (picData == null) {
      initPicData();
    }
    if (animFrame == 1) {
      try {
        backgroundImage = Image.createImage("/res/1.png");
      } catch (Exception ex) {}
    } else {
      try {
        backgroundImage = Image.createImage("/res/1.png");
      } catch (Exception ex) {}
    }
    SaveData.openStore();
    SaveData.saveData();
    SaveData.closeStore();
  }

  /**
   * Creates 73 bytes holding 0..72 in order, so picData[0] starts at 0 with nothing unlocked, and
   * stores the record at once.
   */
  private void initPicData() {
    picData = new byte[73];
    for (int k = 0; k < picData.length; k++) {
      picData[k] = (byte) k;
    }
    RecordStoreHelper.saveRecord("PicRes", picData);
  }

  /**
   * Clears the per-round flags and counters, deals and switches to phase 15; roundScore 0 is what
   * lets settleScore run once for this round. dealHands gives slot 13 to turn as it stands, and
   * this method only afterwards sets turn to windRound, so keep that order in mind when moving
   * these lines.
   */
  private void resetRoundState() {
    canWin = false;
    canPung = false;
    canKong = false;
    canWin = false;
    canChow = false;
    drawError = false;
    noTiles = false;
    actionCode = 0;
    roundScore = 0;
    drawCount = 0;
    turnCounter = 0;
    playPhase = 3;
    canDiscard = 1;
    dealHands();
    hasWinFlag = false;
    phase = 15;
    selfDrawn = false;
    kongCount = 0;
    concealedCount = 0;
    menuMode = 0;
    tileCount = 0;
    bonusCount = 0;
    turn = windRound;
    sevenPairs = false;
    thirteenOrphans = false;
    specialHand = false;
    lastTile = -1;
    waitType = -1;
    lastDrawnTile = -1;
    selfWaitType = -1;
    handFlag = 0;
    handFlag2 = 0;
    scrollOffset = 0;
    maxScroll = 0;
    displayScore = 0;
  }

  /**
   * Deals 13 tiles to each player plus one into slot 13 for turn. After an item purchase, the
   * human's tiles come from takePresetTile with the selected item and a random variant, the
   * opponent's from the wall as usual, and the item choice is cleared so only one deal uses it;
   * otherwise tiles alternate between the players. It also resets the state declareWin and the
   * chow choice read.
   */
  public void dealHands() {
    int[] presetTiles = {1, 33, 37, 69, 73, 105, 109, 113, 117, 121, 125, 129, 133};
    // nextInt can be negative, so the remainder lies in -3..3 and Math.abs maps it to 0..3.
    int variant = Math.abs(rng.nextInt() % 4);
    if (itemUsed) {
      for (int k = 0; k < 13; k++) {
        hands[k][0] = takePresetTile(selectedItem, variant, presetTiles, k);
      }
      for (int k = 0; k < 13; k++) {
        hands[k][1] = takeTileFromPool();
      }
      itemUsed = false;
      selectedItem = 0;
    } else {
      for (int k = 0; k < 13; k++) {
        hands[k][0] = takeTileFromPool();
        hands[k][1] = takeTileFromPool();
      }
    }
    aiDelay = 3;
    hands[13][turn] = takeTileFromPool();
    chowOptions[0] = 0;
    winner = -1;
    chowIndex = -1;
    fanList = new Vector();
  }

  /**
   * Moves the deal on only when someone other than the dealer won; a dealer win or a drawn round
   * (winner -1) keeps it. windRound alternates between 0 and 1, and each wrap to 0 advances wind,
   * which wraps after 3. Example: windRound 1, wind 3 and winner 0 give windRound 0 and wind 0.
   */
  public void advanceDealer() {
    if (winner != -1 && winner != windRound) {
      windRound++;
      if (windRound > 1) {
        windRound = 0;
        wind++;
        if (wind == 4) {
          wind = 0;
        }
      }
    }
  }

  /**
   * Counts copies of tile still in the wall; the wall stays sorted, so copies sit together and the
   * loop returns as soon as their run ends, while an absent tile gives 0 after a full scan.
   */
  public int remainingCount(int tile) {
    int count = 0;
    for (int k = 1; k <= tilePool[0]; k++) {
      if (tilePool[k] == tile) {
        count++;
        if (tilePool[k + 1] != tile) {
          return count;
        }
      }
    }
    return count;
  }

  /**
   * Removes one random tile from the wall and returns it, shifting the tail left so the wall stays
   * sorted. Once 10 or fewer tiles remain or either player has 28 discards it sets drawError and
   * returns -1 instead.
   */
  public int takeTileFromPool() {
    if (tilePool[0] > 4 && tilePool[0] > 10 && discards[0][0] < 28 && discards[0][1] < 28 && tilePool[0] > 10
        && discards[0][0] < 28 && discards[0][1] < 28) {
      int pos = game.randomInt(1, tilePool[0]);
      short tile = tilePool[pos];
      tilePool[0]--;
      for (int k = pos; k <= tilePool[0]; k++) {
        tilePool[k] = tilePool[k + 1];
      }
      return tile;
    }
    drawError = true;
    return -1;
  }

  /**
   * Same removal as takeTileFromPool, except that game.pickNumber chooses the position from the
   * item, variant, preset list and slot index.
   */
  public int takePresetTile(int item, int variant, int[] presets, int index) {
    if (tilePool[0] > 4 && tilePool[0] > 10 && discards[0][0] < 28 && discards[0][1] < 28 && tilePool[0] > 10
        && discards[0][0] < 28 && discards[0][1] < 28) {
      int pos = game.pickNumber(1, tilePool[0], variant, item, presets, index);
      short tile = tilePool[pos];
      tilePool[0]--;
      for (int k = pos; k <= tilePool[0]; k++) {
        tilePool[k] = tilePool[k + 1];
      }
      return tile;
    }
    drawError = true;
    return -1;
  }

  /**
   * Exchange sort of one player's slots from..to, both ends included, ascending; callers pass 12
   * to leave slot 13's tile where it is, or 13 to sort it in.
   */
  public void sortHand(int player, int from, int to) {
    for (int k = from; k < to; k++) {
      for (int m = k + 1; m < to + 1; m++) {
        if (hands[k][player] > hands[m][player]) {
          int swap = hands[k][player];
          hands[k][player] = hands[m][player];
          hands[m][player] = swap;
        }
      }
    }
  }

  // player 5 counts in meldTiles instead of a hand
  public int countTile(int player, int tile, int from, int to) {
    // Both bounds are inclusive, so countTile(p, t, handEnd[p], 13) also counts the drawn tile in
    // slot 13.
    int count = 0;
    if (player == 5) {
      for (int k = from; k <= to; k++) {
        if (meldTiles[k] == tile) {
          count++;
        }
      }
    } else {
      for (int k = from; k <= to; k++) {
        if (hands[k][player] == tile) {
          count++;
        }
      }
    }
    return count;
  }

  /**
   * Returns the first slot in from..to, inclusive, that holds tile, or -1; player 5 searches
   * meldTiles as in countTile.
   */
  public int findTile(int player, int tile, int from, int to) {
    if (player == 5) {
      for (int k = from; k <= to; k++) {
        if (meldTiles[k] == tile) {
          return k;
        }
      }
    } else {
      for (int k = from; k <= to; k++) {
        if (hands[k][player] == tile) {
          return k;
        }
      }
    }
    return -1;
  }

  /**
   * Turns the top tile on turn's pile into a pung for player. Two held copies go to handEnd and
   * handEnd+1, the tiles there moving to where the copies were; slots handEnd+2..12 shift up one
   * into slot 13 and three copies are written. Example: with handEnd 0 the 13 concealed tiles
   * become a pung in 0..2 and 11 tiles in 3..13, and the claimant must discard.
   */
  public void claimPung(int player) {
    int tile = discards[discards[0][turn]][turn];
    for (int k = handEnd[player]; k <= 12; k++) {
      if (hands[k][player] == tile) {
        hands[k][player] = hands[handEnd[player]][player];
        break;
      }
    }
    for (int k = handEnd[player] + 1; k <= 12; k++) {
      if (hands[k][player] == tile) {
        hands[k][player] = hands[handEnd[player] + 1][player];
        break;
      }
    }
    for (int k = 12; k >= handEnd[player] + 2; k--) {
      hands[k + 1][player] = hands[k][player];
    }
    hands[handEnd[player] + 2][player] = tile;
    hands[handEnd[player] + 1][player] = tile;
    hands[handEnd[player]][player] = tile;
    handEnd[player] += 3;
    sortHand(player, handEnd[player], 13);
    canDiscard = 1;
    discards[0][turn]--;
    turn = player;
  }

  /**
   * Like claimPung, but three held copies are swapped into handEnd..handEnd+2 and the meld is
   * written as tile, -10, tile, the -10 marking a kong for drawTable and prepareMeldTiles. The
   * concealed tiles now end at slot 12, so canDiscard 0 makes the claimant draw a replacement into
   * slot 13 next.
   */
  public void claimKong(int player) {
    int tile = discards[discards[0][turn]][turn];
    for (int k = handEnd[player]; k <= 12; k++) {
      if (hands[k][player] == tile) {
        hands[k][player] = hands[handEnd[player]][player];
        break;
      }
    }
    for (int k = handEnd[player] + 1; k <= 12; k++) {
      if (hands[k][player] == tile) {
        hands[k][player] = hands[handEnd[player] + 1][player];
        break;
      }
    }
    for (int k = handEnd[player] + 2; k <= 12; k++) {
      if (hands[k][player] == tile) {
        hands[k][player] = hands[handEnd[player] + 2][player];
        break;
      }
    }
    hands[handEnd[player] + 2][player] = tile;
    hands[handEnd[player]][player] = tile;
    // -10 marks an exposed kong
    hands[handEnd[player] + 1][player] = -10;
    handEnd[player] += 3;
    sortHand(player, handEnd[player], 12);
    canDiscard = 0;
    discards[0][turn]--;
    turn = player;
  }

  /**
   * Works out which run the discard completes for player, for suited tiles only. With exactly one
   * possible run the meld is built at once; with more, the candidates go to chowOptions in
   * ascending order and complete stays 0, so handEnd, the turn and the piles wait until the player
   * picks through chowIndex.
   */
  public void claimChow(int player) {
    int complete = 1;
    int tile = discards[discards[0][turn]][turn];
    if (tile < 30) {
      int hasMinus2 = 0;
      int hasMinus1 = 0;
      int hasPlus1 = 0;
      int hasPlus2 = 0;
      for (int k = handEnd[player]; k < 13; k++) {
        int held = hands[k][player];
        // tile % 10 is the rank, and the limits keep the run within ranks 0..8 of one suit.
        // Example: for tile 21 (rank 1), tile - 2 is 19, which is not a tile, so that check needs
        // a rank above 1; tile + 1 needs rank 7 or less and tile + 2 rank 6 or less.
        if (tile % 10 > 1 && tile - held == 2) {
          hasMinus2 = 1;
        }
        if (tile % 10 > 0 && tile - held == 1) {
          hasMinus1 = 1;
        }
        if (tile % 10 < 8 && held - tile == 1) {
          hasPlus1 = 1;
        }
        if (tile % 10 < 7 && held - tile == 2) {
          hasPlus2 = 1;
        }
      }
      // Example: discard 14 with 12, 13 and 15 held gives the options 12, 13, 15 (count 3), and
      // holding 16 as well adds it (count 4); with only 12 and 13 held, the run 12, 13, 14 is
      // built directly.
      if ((hasMinus2 & hasMinus1) != 0) {
        if (hasPlus1 == 0) {
          moveChowTiles(player, tile - 2, tile - 1);
          hands[handEnd[player]][player] = tile - 2;
          hands[handEnd[player] + 1][player] = tile - 1;
          hands[handEnd[player] + 2][player] = tile;
        } else {
          chowOptions[0] = 3;
          chowOptions[1] = tile - 2;
          chowOptions[2] = tile - 1;
          chowOptions[3] = tile + 1;
          if (hasPlus2 != 0) {
            chowOptions[0]++;
            chowOptions[4] = tile + 2;
          }
          complete = 0;
        }
      } else if ((hasMinus1 & hasPlus1) != 0) {
        if (hasPlus2 == 0) {
          moveChowTiles(player, tile - 1, tile + 1);
          hands[handEnd[player]][player] = tile - 1;
          hands[handEnd[player] + 1][player] = tile;
          hands[handEnd[player] + 2][player] = tile + 1;
        } else {
          chowOptions[0] = 3;
          chowOptions[1] = tile - 1;
          chowOptions[2] = tile + 1;
          chowOptions[3] = tile + 2;
          complete = 0;
        }
      } else if ((hasPlus1 & hasPlus2) != 0) {
        moveChowTiles(player, tile + 1, tile + 2);
        hands[handEnd[player]][player] = tile;
        hands[handEnd[player] + 1][player] = tile + 1;
        hands[handEnd[player] + 2][player] = tile + 2;
      }
    }
    // Runs when the chow was built here; on the several-options path handlePlayKey finishes the
    // claim once the player picks.
    if (complete != 0) {
      handEnd[player] += 3;
      sortHand(player, handEnd[player], 13);
      canDiscard = 1;
      discards[0][turn]--;
      turn = player;
      playPhase = 4;
    }
  }

  /**
   * Makes room for a chow: slots handEnd..12 shift up one into slot 13, then the first held copy
   * of first is swapped into handEnd+1 and of second into handEnd+2, setting k to 100 to end each
   * search. The caller then overwrites handEnd..handEnd+2 with the meld, so the concealed tiles
   * drop by two.
   */
  public void moveChowTiles(int player, int first, int second) {
    for (int k = 13; k > handEnd[player]; k--) {
      hands[k][player] = hands[k - 1][player];
    }
    for (int k = handEnd[player] + 1; k < 14; k++) {
      if (hands[k][player] == first) {
        hands[k][player] = hands[handEnd[player] + 1][player];
        k = 100;
      }
    }
    for (int k = handEnd[player] + 2; k < 14; k++) {
      if (hands[k][player] == second) {
        hands[k][player] = hands[handEnd[player] + 2][player];
        k = 100;
      }
    }
  }

  /**
   * Declares a kong from player's own hand, preferring four concealed copies to upgrading a melded
   * pung. Four copies become a concealed kong: three move into handEnd..handEnd+2, the fourth's
   * slot takes slot 13's drawn tile, and the meld is written as -1, tile, -11. Otherwise a melded
   * pung whose fourth copy is held gets -10 in its middle slot, and that copy is replaced by slot
   * 13's tile. canDiscard 0 then makes the player draw a replacement.
   */
  public void declareSelfKong(int player) {
    int tile = -1;
    int found = 0;
    // Start slots up to 10 are enough, because four copies within handEnd..13 cannot all lie in
    // slots 11..13.
    for (int k = handEnd[player]; k <= 10; k++) {
      if (countTile(player, hands[k][player], handEnd[player], 13) == 4) {
        tile = hands[k][player];
        found = 1;
        break;
      }
    }
    if (found != 0) {
      for (int k = handEnd[player]; k <= 12; k++) {
        if (hands[k][player] == tile) {
          hands[k][player] = hands[handEnd[player]][player];
          break;
        }
      }
      for (int k = handEnd[player] + 1; k <= 12; k++) {
        if (hands[k][player] == tile) {
          hands[k][player] = hands[handEnd[player] + 1][player];
          break;
        }
      }
      for (int k = handEnd[player] + 2; k <= 12; k++) {
        if (hands[k][player] == tile) {
          hands[k][player] = hands[handEnd[player] + 2][player];
          break;
        }
      }
      for (int k = handEnd[player] + 3; k <= 12; k++) {
        if (hands[k][player] == tile) {
          hands[k][player] = hands[13][player];
          break;
        }
      }
      // concealed kong: face-down, tile, -11 marker
      hands[handEnd[player]][player] = -1;
      hands[handEnd[player] + 1][player] = tile;
      hands[handEnd[player] + 2][player] = -11;
      handEnd[player] += 3;
    } else {
      for (int k = 0; k <= handEnd[player]; k += 3) {
        if (hands[k][player] == hands[k + 1][player] && hands[k][player] == hands[k + 2][player]
            && countTile(player, hands[k][player], handEnd[player], 13) == 1) {
          tile = hands[k][player];
          found = 1;
          break;
        }
      }
      if (found != 0) {
        hands[findTile(player, tile, 0, handEnd[player] - 2) + 1][player] = -10;
        for (int k = handEnd[player]; k <= 12; k++) {
          if (hands[k][player] == tile) {
            hands[k][player] = hands[13][player];
            break;
          }
        }
      }
    }
    sortHand(player, handEnd[player], 12);
    canDiscard = 0;
  }

  /**
   * Records player as winner and fills meldTiles for scoring. canDiscard 0 means a win on a
   * discard, so the discard goes to slot 13 and selfDrawn is false; otherwise the winner drew the
   * tile. canDiscard 1 makes drawTable show slot 13, and playPhase 20 lets drawBoard move to the
   * result on the next frame.
   */
  public void declareWin(int player) {
    winner = player;
    prepareMeldTiles(player);
    playPhase = 20;
    selfDrawn = true;
    if (canDiscard == 0) {
      selfDrawn = false;
      hands[13][player] = discards[discards[0][turn]][turn];
    } else {
      discardFlag = -1;
    }
    turn = player;
    canDiscard = 1;
  }

  /**
   * Tests whether the player who did not discard can win on the top discard. A human win is only
   * offered, through canWin and playPhase 10, and returns 0; an opponent win returns 1 for the
   * caller to declare, and -1 means no win. Each test leaves the discard in the tester's slot 13.
   */
  public int checkWinOnDiscard() {
    canWin = false;
    int tile = discards[discards[0][turn]][turn];
    if (turn != 0 && canWinWith(0, tile)) {
      playPhase = 10;
      canWin = true;
      return 0;
    }
    if (turn != 1 && canWinWith(1, tile)) {
      return 1;
    }
    return -1;
  }

  /**
   * Tests player's hand with tile in slot 13 against seven pairs, thirteen orphans, the scorer's
   * knitted check and then a standard hand of sets and a pair. These checks sort and reorder the
   * hand, so all 14 slots are saved first and restored after, with slot 13 keeping tile.
   */
  public boolean canWinWith(int player, int tile) {
    hands[13][player] = tile;
    this.lastTile = tile;
    int[] saved = new int[14];
    for (int k = 0; k <= 13; k++) {
      saved[k] = hands[k][player];
    }
    int special = 0;
    boolean won;
    // A passing special check also sets its own flag, such as sevenPairs or thirteenOrphans, which
    // stays set for calculateFans until resetRoundState clears it.
    if (isSevenPairs(player)) {
      won = true;
      special = 1;
    } else if (isThirteenOrphans(player)) {
      won = true;
      special = 1;
    } else if (scorer.isKnitted(player)) {
      won = true;
      special = 1;
    } else {
      won = isStandardWin(player, handEnd[player], false);
    }
    int matches = 0;
    // For a standard win, waitType comes from how often lastTile appears in meldTiles from handEnd
    // on: once gives 2, twice 1, three times 3 unless the pair in 12 and 13 also holds it, then 4,
    // and four times 4. Special hands leave waitType unchanged.
    if (won && special == 0) {
      for (int k = handEnd[player]; k < meldTiles.length; k++) {
        if (this.lastTile == meldTiles[k]) {
          matches++;
        }
      }
      if (matches == 1) {
        waitType = 2;
      } else if (matches == 2) {
        waitType = 1;
      } else if (matches == 3) {
        if (meldTiles[12] != this.lastTile && meldTiles[13] != this.lastTile) {
          waitType = 3;
        } else {
          waitType = 4;
        }
      } else if (matches == 4) {
        waitType = 4;
      }
    }
    for (int k = 0; k <= 13; k++) {
      hands[k][player] = saved[k];
    }
    return won;
  }

  /**
   * Checks whether the player after turn can chow the top discard, suited tiles only. After the
   * opponent's discard the human gets a chow offer; after the human's discard the opponent queues
   * a chow (pendingAction 4, badge actionCode 1) only when it holds no copy of the tile itself.
   */
  public boolean checkChow() {
    int tile = discards[discards[0][turn]][turn];
    if (tile >= 30) {
      return false;
    }
    int next = turn >= 1 ? 0 : turn + 1;
    int hasMinus2 = 0;
    int hasMinus1 = 0;
    int hasPlus1 = 0;
    int hasPlus2 = 0;
    int hasSame = 0;
    for (int k = handEnd[next]; k < 13; k++) {
      int held = hands[k][next];
      if (tile % 10 > 1 && tile - held == 2) {
        hasMinus2 = 1;
      }
      if (tile % 10 > 0 && tile - held == 1) {
        hasMinus1 = 1;
      }
      if (tile % 10 < 8 && held - tile == 1) {
        hasPlus1 = 1;
      }
      if (tile % 10 < 7 && held - tile == 2) {
        hasPlus2 = 1;
      }
      if (tile == held) {
        hasSame = 1;
      }
    }
    if ((hasMinus2 & hasMinus1) != 0 || (hasMinus1 & hasPlus1) != 0 || (hasPlus1 & hasPlus2) != 0) {
      if (turn == 1) {
        playPhase = 10;
        canChow = true;
        return true;
      }
      if (hasSame == 0) {
        pendingAction = 4;
        pendingTarget = turn + 1;
        actionCode = 1;
        return true;
      }
    }
    return false;
  }

  /**
   * Finds a non-discarder holding three copies of the discard in slots handEnd..12. The human is
   * offered kong and pung together, since three copies also allow a pung. The opponent queues its
   * kong only when mode is -1 and no human win is on offer; aiTurn passes its win result as mode,
   * handlePlayKey passes -1.
   */
  public boolean checkKong(int mode) {
    int claimant = -1;
    for (int player = 0; player <= 1; player++) {
      if (player != turn && countTile(player, discards[discards[0][turn]][turn], handEnd[player], 12) == 3) {
        claimant = player;
      }
    }
    if (claimant == 0) {
      playPhase = 10;
      canKong = true;
      canPung = true;
      return true;
    }
    if (mode == -1 && !canWin && claimant != -1) {
      pendingAction = 2;
      pendingTarget = claimant;
      actionCode = 3;
      return true;
    }
    return false;
  }

  /**
   * Same scheme with exactly two held copies; three copies are left to checkKong, which also
   * offers the pung. An opponent pung is queued as pendingAction 1 with badge actionCode 2.
   */
  public boolean checkPung(int mode) {
    int claimant = -1;
    int tile = discards[discards[0][turn]][turn];
    for (int player = 0; player <= 1; player++) {
      if (player != turn && countTile(player, tile, handEnd[player], 12) == 2) {
        claimant = player;
      }
    }
    if (claimant == 0) {
      playPhase = 10;
      canPung = true;
      return true;
    }
    if (mode == -1 && !canWin && claimant != -1) {
      pendingAction = 1;
      pendingTarget = claimant;
      actionCode = 2;
      return true;
    }
    return false;
  }

  /**
   * True when turn holds four concealed copies, the drawn tile included, or holds the fourth copy
   * of one of its melded pungs; it mirrors the two searches in declareSelfKong without changing
   * the hand.
   */
  public boolean canSelfKong() {
    for (int k = handEnd[turn]; k <= 10; k++) {
      if (countTile(turn, hands[k][turn], handEnd[turn], 13) == 4) {
        return true;
      }
    }
    for (int k = 0; k < handEnd[turn]; k += 3) {
      if (hands[k][turn] == hands[k + 1][turn] && hands[k][turn] == hands[k + 2][turn]
          && countTile(turn, hands[k][turn], handEnd[turn], 13) == 1) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs the same tests as canWinWith on the tile already in slot 13 of turn, recording
   * lastDrawnTile and selfWaitType instead, and restores the hand afterwards.
   */
  public boolean canSelfWin() {
    lastDrawnTile = hands[13][turn];
    int[] saved = new int[14];
    for (int k = 0; k <= 13; k++) {
      saved[k] = hands[k][turn];
    }
    int special = 0;
    boolean won;
    if (isSevenPairs(turn)) {
      won = true;
      special = 1;
    } else if (isThirteenOrphans(turn)) {
      won = true;
      special = 1;
    } else if (scorer.isKnitted(turn)) {
      won = true;
      special = 1;
    } else {
      won = isStandardWin(turn, handEnd[turn], false);
    }
    int matches = 0;
    if (won && special == 0) {
      for (int k = handEnd[turn]; k < meldTiles.length; k++) {
        if (lastDrawnTile == meldTiles[k]) {
          matches++;
        }
      }
      if (matches == 1) {
        selfWaitType = 2;
      } else if (matches == 2) {
        selfWaitType = 1;
      } else if (matches == 3) {
        if (meldTiles[12] != lastDrawnTile && meldTiles[13] != lastDrawnTile) {
          selfWaitType = 3;
        } else {
          selfWaitType = 4;
        }
      } else if (matches == 4) {
        selfWaitType = 4;
      }
    }
    for (int k = 0; k <= 13; k++) {
      hands[k][turn] = saved[k];
    }
    return won;
  }

  /**
   * One opponent step, called from updateTurn. Without a tile to discard it draws. Holding one, it
   * declares a self-drawn win after showing the badge, else queues a kong from the hand, else
   * discards and resolves claims on that discard: a human win or claim is offered and waits for
   * the action bar, and with no claim the turn returns to the human.
   */
  public void aiTurn() {
    if (canDiscard == 0) {
      // While dealChance is at least 20 and lastAiPlayer differs from turn - 1, a roll of 5 from
      // game.randomInt(0, 9) skips this draw, resets dealChance and records turn - 1; canDiscard
      // stays 0, so a later step draws. Otherwise the new tile goes into slot 13.
      if (dealChance >= 20 && lastAiPlayer != turn - 1) {
        if (game.randomInt(0, 9) == 5) {
          dealChance = 0;
          lastAiPlayer = turn - 1;
        } else {
          canDiscard = 1;
          hands[13][turn] = takeTileFromPool();
        }
      } else {
        canDiscard = 1;
        hands[13][turn] = takeTileFromPool();
      }
    } else if (canSelfWin()) {
      // Each step shows badge 5 and counts aiDelay down; from the 3 that dealHands sets, the win
      // is declared on the fourth such step.
      if (aiDelay > 0) {
        actionCode = 5;
        aiDelay--;
        return;
      }
      try {
        actionCode = 0;
        declareWin(turn);
      } catch (Exception ex) {
        GameCanvas.log(new StringBuffer().append("Ai Hu pai Error: ").append(ex).toString());
      }
      discardFlag = -1;
    } else if (canSelfKong()) {
      pendingAction = 3;
      pendingTarget = turn;
      actionCode = 3;
      stepTimer = -5;
    } else {
      aiDiscard();
      discardFlag = turn;
      // With the opponent as discarder, checkWinOnDiscard can only return 0 (a human win on offer)
      // or -1; passing that result as mode to checkPung and checkKong stops opponent claims while
      // the human can win.
      int winner = -1;
      try {
        winner = checkWinOnDiscard();
      } catch (Exception ex) {
        GameCanvas.log(new StringBuffer().append("Ai DianPao pai Error: ").append(ex).toString());
      }
      boolean chow = false;
      boolean pung = false;
      boolean kong = false;
      if (winner == -1 || winner == 0) {
        try {
          pung = checkPung(winner);
          kong = checkKong(winner);
        } catch (Exception ex) {
          GameCanvas.log(new StringBuffer().append("Ai PengGang pai Error: ").append(ex).toString());
        }
        // The human may be offered a chow next to a pung or win offer after the opponent's
        // discard; otherwise chow is checked only when no pung, kong or win was found.
        if (turn == 1 && canPung || winner == 0 && turn == 1 || !pung && !kong && winner == -1) {
          chow = checkChow();
        }
      }
      if (winner != -1 && winner != 0) {
        try {
          declareWin(winner);
        } catch (Exception ex) {
          GameCanvas.log(new StringBuffer().append("Ai Set Hu pai Error: ").append(ex).toString());
        }
      } else if (!canChow && !canKong && !canPung && !canWin) {
        if (!pung && !kong && !chow) {
          if (turn >= 1) {
            turn = 0;
            pendingTarget = -1;
            stepTimer = 0;
          } else {
            turn++;
          }
        } else {
          stepTimer = -5;
        }
      }
    }
  }

  /**
   * Draws into the human's slot 13 if not done yet and checks whether the new tile allows a kong
   * from the hand or a self-drawn win, which opens the action bar.
   */
  public void playerDraw() {
    if (canDiscard == 0) {
      hands[13][0] = takeTileFromPool();
      canDiscard = 1;
      canKong = canSelfKong();
      canWin = canSelfWin();
    }
  }

  /**
   * Opponent's chow after checkChow found one possible. It prefers the run below the discard
   * (tile-2, tile-1), then the one around it (tile-1, tile+1), then the one above (tile+1,
   * tile+2); checkChow's result implies the tiles each branch uses are held. The tile displaced
   * from handEnd+2 moves to slot 13 and the player must then discard.
   */
  protected void aiChow(int player) {
    int tile = discards[discards[0][turn]][turn];
    int hasMinus2 = 0;
    int hasMinus1 = 0;
    for (int k = handEnd[player]; k < 13; k++) {
      int held = hands[k][player];
      if (tile % 10 > 1 && tile - held == 2) {
        hasMinus2 = 1;
      }
      if (tile % 10 > 0 && tile - held == 1) {
        hasMinus1 = 1;
      }
    }
    if (hasMinus1 != 0) {
      if (hasMinus2 != 0) {
        for (int k = handEnd[player]; k <= 12; k++) {
          if (hands[k][player] == tile - 2) {
            hands[k][player] = hands[handEnd[player]][player];
            break;
          }
        }
        for (int k = handEnd[player] + 1; k <= 12; k++) {
          if (hands[k][player] == tile - 1) {
            hands[k][player] = hands[handEnd[player] + 1][player];
            break;
          }
        }
        hands[13][player] = hands[handEnd[player] + 2][player];
        hands[handEnd[player]][player] = tile - 2;
        hands[handEnd[player] + 1][player] = tile - 1;
        hands[handEnd[player] + 2][player] = tile;
        handEnd[player] += 3;
      } else {
        for (int k = handEnd[player]; k <= 12; k++) {
          if (hands[k][player] == tile - 1) {
            hands[k][player] = hands[handEnd[player]][player];
            break;
          }
        }
        for (int k = handEnd[player] + 1; k <= 12; k++) {
          if (hands[k][player] == tile + 1) {
            hands[k][player] = hands[handEnd[player] + 1][player];
            break;
          }
        }
        hands[13][player] = hands[handEnd[player] + 2][player];
        hands[handEnd[player]][player] = tile - 1;
        hands[handEnd[player] + 1][player] = tile;
        hands[handEnd[player] + 2][player] = tile + 1;
        handEnd[player] += 3;
      }
    } else {
      for (int k = handEnd[player]; k <= 12; k++) {
        if (hands[k][player] == tile + 1) {
          hands[k][player] = hands[handEnd[player]][player];
          break;
        }
      }
      for (int k = handEnd[player] + 1; k <= 12; k++) {
        if (hands[k][player] == tile + 2) {
          hands[k][player] = hands[handEnd[player] + 1][player];
          break;
        }
      }
      hands[13][player] = hands[handEnd[player] + 2][player];
      hands[handEnd[player]][player] = tile;
      hands[handEnd[player] + 1][player] = tile + 1;
      hands[handEnd[player] + 2][player] = tile + 2;
      handEnd[player] += 3;
    }
    sortHand(player, handEnd[player], 13);
    canDiscard = 1;
    discards[0][turn]--;
    turn = player;
  }

  /**
   * Chooses the opponent's discard in stages, each later one used only when nothing is chosen yet:
   * with four or more pairs the lone tile with fewest copies left in the wall, then a tile outside
   * the suit the hand is building, a lone honor, a tile far from its neighbors, pickLooseTile, and
   * last the drawn tile in slot 13.
   */
  protected void aiDiscard() {
    int pairCount = 0;
    int current = -1;
    int dots = 0;
    int bamboo = 0;
    int characters = 0;
    int honors = 0;
    try {
      turnCounter++;
      sortHand(turn, handEnd[turn], 13);
      // Each meld adds 3 to the total for its tile's range, read from the middle slot when the
      // first is the face-down -1; concealed tiles, slot 13 included, add 1 each. Honors are 30
      // and up, characters 20..28, bamboo 10..18 and dots 0..8.
      for (int k = 0; k < handEnd[turn]; k += 3) {
        current = hands[k][turn] == -1 ? hands[k + 1][turn] : hands[k][turn];
        if (current >= 30) {
          honors += 3;
        } else if (current >= 20) {
          characters += 3;
        } else if (current >= 10) {
          bamboo += 3;
        } else {
          dots += 3;
        }
      }
      for (int k = handEnd[turn]; k < 14; k++) {
        if (hands[k][turn] >= 30) {
          honors++;
        } else if (hands[k][turn] >= 20) {
          characters++;
        } else if (hands[k][turn] >= 10) {
          bamboo++;
        } else {
          dots++;
        }
      }
      // Counts distinct values in the sorted concealed part whose next slot repeats them, so a
      // pung or four of a kind counts once.
      for (int k = handEnd[turn]; k <= 12; k++) {
        if (hands[k][turn] != current) {
          current = hands[k][turn];
          if (current == hands[k + 1][turn]) {
            pairCount++;
          }
        }
      }
    } catch (Exception ex) {
      GameCanvas.log(new StringBuffer().append("AI Da pai Error at 1:  ").append(ex).toString());
    }
    int discardIndex = -1;
    int fewest = 100;
    int last = -1;
    try {
      // Only lone values qualify (different from the next slot, or in slot 13); the one with the
      // fewest copies left in the wall is chosen, and a value with none left ends the search.
      if (pairCount >= 4) {
        // many pairs: throw the tile with the fewest copies left in the wall
        for (int k = handEnd[turn]; k <= 13; k++) {
          if (hands[k][turn] != last) {
            last = hands[k][turn];
            if (k == 13 || last != hands[k + 1][turn]) {
              int remaining = remainingCount(last);
              if (remaining < fewest) {
                discardIndex = k;
                fewest = remaining;
              }
              if (fewest == 0) {
                break;
              }
            }
          }
        }
      } else {
        // pureSuit and mixedSuit start set; an honor meld rules out a pure hand and a meld outside
        // slot 0's suit rules out both. The suit with most tiles, ties going to the lower one, is
        // kept for a mixed hand when it plus honors reach 10 and for a pure hand when it alone
        // does. Example: dots 8, bamboo 3, characters 1, honors 2 gives suit 0, so the first
        // non-dot suited tile goes.
        int pureSuit = 1;
        int mixedSuit = 1;
        int suit = hands[0][turn] / 10;
        for (int k = 0; k < handEnd[turn]; k++) {
          if (hands[k][turn] >= 30) {
            pureSuit = 0;
          } else if (hands[k][turn] / 10 != suit) {
            pureSuit = 0;
            mixedSuit = 0;
          }
        }
        if (mixedSuit != 0) {
          suit = 0;
          int most = dots;
          if (most < bamboo) {
            suit = 1;
            most = bamboo;
          }
          if (most < characters) {
            suit = 2;
            most = characters;
          }
          if (most + honors < 10) {
            mixedSuit = 0;
            pureSuit = 0;
          } else if (most < 10) {
            pureSuit = 0;
          }
        }
        if (mixedSuit != 0) {
          for (int k = handEnd[turn]; k <= 13; k++) {
            if (hands[k][turn] < 30 && hands[k][turn] / 10 != suit) {
              discardIndex = k;
              break;
            }
          }
        }
        // A pure plan also throws honors, since an honor's value / 10 is 3.
        if (pureSuit != 0 && discardIndex == -1) {
          for (int k = handEnd[turn]; k <= 13; k++) {
            if (hands[k][turn] / 10 != suit) {
              discardIndex = k;
              break;
            }
          }
        }
      }
    } catch (Exception ex) {
      GameCanvas.log(new StringBuffer().append("AI Da pai Error at 2:  ").append(ex).toString());
    }
    try {
      if (discardIndex == -1) {
        // a single honor tile
        for (int k = handEnd[turn] + 1; k <= 13; k++) {
          if (hands[k][turn] >= 30 && (k == 13 && hands[k][turn] != hands[k - 1][turn]
              || k < 13 && hands[k][turn] != hands[k - 1][turn] && hands[k][turn] != hands[k + 1][turn])) {
            discardIndex = k;
            break;
          }
        }
      }
    } catch (Exception ex) {
      GameCanvas.log(new StringBuffer().append("AI Da pai Error at 3:  ").append(ex).toString());
    }
    try {
      // Takes a tile whose neighbors both differ by more than 2, only the right one being checked
      // in the first concealed slot. A rank 0 or 8 tile ends the search; otherwise the last match
      // is kept. Example: in 3, 11, 15 neither neighbor of 11 is within 2, so 11 qualifies.
      if (discardIndex == -1) {
        for (int k = handEnd[turn]; k < 13; k++) {
          if (k == handEnd[turn] && hands[k][turn] < hands[k + 1][turn] - 2
              || k > 0 && k == 13 && hands[k][turn] > hands[k - 1][turn] + 2
              || k > 0 && hands[k][turn] < hands[k + 1][turn] - 2 && hands[k][turn] > hands[k - 1][turn] + 2) {
            discardIndex = k;
            if (hands[k][turn] % 10 == 0 || hands[k][turn] % 10 == 8) {
              break;
            }
          }
        }
      }
      // Same search with a gap of more than 1, so a tile with a neighbor two away can now be
      // thrown.
      if (discardIndex == -1) {
        for (int k = handEnd[turn]; k < 13; k++) {
          if (k == handEnd[turn] && hands[k][turn] < hands[k + 1][turn] - 1
              || k == 13 && hands[k][turn] > hands[k - 1][turn] + 1
              || hands[k][turn] < hands[k + 1][turn] - 1 && hands[k][turn] > hands[k - 1][turn] + 1) {
            discardIndex = k;
            if (hands[k][turn] % 10 == 0 || hands[k][turn] % 10 == 8) {
              break;
            }
          }
        }
      }
      if (discardIndex == -1) {
        discardIndex = pickLooseTile(turn);
      }
    } catch (Exception ex) {
      // Any error in these searches falls back to the drawn tile, through the range check below.
      discardIndex = -1;
    }
    if (discardIndex < 0 || discardIndex > 13) {
      discardIndex = 13;
    }
    // The chosen slot is refilled from slot 13 and slots up to 12 are re-sorted, so slot 13 no
    // longer counts as part of the hand.
    discards[0][turn]++;
    discards[discards[0][turn]][turn] = hands[discardIndex][turn];
    hands[discardIndex][turn] = hands[13][turn];
    sortHand(turn, handEnd[turn], 12);
    canDiscard = 0;
  }

  /**
   * Looks for two or more isolated pairs, each with no tile within 1 on either side, and returns
   * the slot of the last found, or 13 when slots 12 and 13 form one. Failing that, two or more
   * isolated two-tile runs return the last one's slot. Otherwise it returns -1 for aiDiscard's
   * fallback.
   */
  public int pickLooseTile(int player) {
    int previous = hands[handEnd[player]][player];
    int isolatedPairs = 0;
    int found = -1;
    int start = handEnd[player];
    if (hands[start][player] == hands[start + 1][player] && hands[start][player] < hands[start + 2][player] - 1) {
      isolatedPairs = 1;
    }
    for (int k = start + 1; k <= 11; k++) {
      if (hands[k][player] != previous && hands[k][player] == hands[k + 1][player]
          && hands[k][player] < hands[k + 2][player] - 1 && hands[k][player] > hands[k - 1][player] + 1) {
        isolatedPairs++;
        found = k;
      }
      previous = hands[k][player];
    }
    if (hands[11][player] < hands[12][player] - 1 && hands[12][player] == hands[13][player]) {
      isolatedPairs++;
      found = 13;
    }
    if (isolatedPairs >= 2) {
      return found;
    }
    int isolatedRuns = 0;
    if (hands[start][player] == hands[start + 1][player] - 1 && hands[start][player] < hands[start + 2][player] - 2) {
      isolatedRuns = 1;
    }
    for (int k = start + 1; k <= 11; k++) {
      if (hands[k][player] > hands[k - 1][player] + 1 && hands[k][player] == hands[k + 1][player] - 1
          && hands[k][player] < hands[k + 2][player] - 2) {
        isolatedRuns++;
        found = k;
      }
    }
    if (hands[11][player] < hands[12][player] - 1 && hands[12][player] == hands[13][player] - 1) {
      isolatedRuns++;
      found = 12;
    }
    if (isolatedRuns >= 2) {
      return found;
    }
    return -1;
  }

  /**
   * Paces turns each frame, from play, the pause menu and the result screen. With playPhase 4 and
   * nothing queued, it waits until stepTimer reaches 5, then the opponent acts or the human draws;
   * it idles while the human holds a tile to discard. A queued claim waits until stepTimer reaches
   * 10 and is carried out for pendingTarget unless the human has a chow offer open. Example: from
   * -5 the claim runs on the 16th call.
   */
  public void updateTurn() {
    if (playPhase == 4 && pendingTarget == -1 && (turn != 0 || canDiscard != 1)) {
      if (stepTimer == 5) {
        if (turn != 0) {
          aiTurn();
        } else {
          playerDraw();
        }
        stepTimer = 0;
      } else {
        stepTimer++;
      }
    } else if (pendingTarget >= 0) {
      if (stepTimer == 10) {
        actionCode = 0;
        int tile = discards[discards[0][turn]][turn];
        // Pung done inline: the discard leaves its pile, held copies make way at the front of the
        // concealed part, the tile at start + 2 moves to slot 13 and the meld is written, so the
        // claimant must then discard.
        if (pendingAction == 1 && !canChow) {
          discards[0][turn]--;
          turn = pendingTarget;
          int start = handEnd[turn];
          hands[13][turn] = tile;
          for (int k = start; k <= 12; k++) {
            if (hands[k][turn] == tile) {
              hands[k][turn] = hands[start][turn];
              break;
            }
          }
          for (int k = handEnd[turn]; k <= 12; k++) {
            if (hands[k][turn] == tile) {
              hands[k][turn] = hands[start + 1][turn];
              break;
            }
          }
          hands[13][turn] = hands[start + 2][turn];
          hands[start][turn] = tile;
          hands[start + 1][turn] = tile;
          hands[start + 2][turn] = tile;
          handEnd[turn] += 3;
          canDiscard = 1;
        } else if (pendingAction == 2 && !canChow) {
          claimKong(pendingTarget);
          canDiscard = 0;
        } else if (pendingAction == 3 && !canChow) {
          declareSelfKong(pendingTarget);
          canDiscard = 0;
        } else if (pendingAction == 4 && !canChow) {
          aiChow(pendingTarget);
          canDiscard = 1;
        }
        // Clearing pendingTarget hands control back to the normal branch after another -5 pause.
        pendingTarget = -1;
        stepTimer = -5;
        playPhase = 4;
        pendingAction = 0;
      } else {
        stepTimer++;
      }
    }
  }

  // draws a six digit number from the digit strip
  public void drawNumber(int value, int x, int y) {
    // Each digit is a 7x9 clip, and shifting the strip left by 7 per unit shows that digit; digits
    // sit 8 px apart with the lowest at x + 40. Example: 1234 draws 0, 0, 1, 2, 3, 4, and values
    // from 1,000,000 up show only their low six digits.
    graphics.setClip(x + 40, y, 7, 9);
    graphics.drawImage(numberSheet.image, x + 40 - 7 * (value % 10), y, 0);
    graphics.setClip(x + 32, y, 7, 9);
    graphics.drawImage(numberSheet.image, x + 32 - 7 * (value % 100 / 10), y, 0);
    graphics.setClip(x + 24, y, 7, 9);
    graphics.drawImage(numberSheet.image, x + 24 - 7 * (value % 1000 / 100), y, 0);
    graphics.setClip(x + 16, y, 7, 9);
    graphics.drawImage(numberSheet.image, x + 16 - 7 * (value % 10000 / 1000), y, 0);
    graphics.setClip(x + 8, y, 7, 9);
    graphics.drawImage(numberSheet.image, x + 8 - 7 * (value % 100000 / 10000), y, 0);
    graphics.setClip(x, y, 7, 9);
    graphics.drawImage(numberSheet.image, x - 7 * (value % 1000000 / 100000), y, 0);
  }

  public void drawTableBackground() {
    graphics.setColor(7254054);
    graphics.fillRect(0, 150, 240, 320 - 150);
    game.drawGameImage(0, 0, tableTop.width, tableTop.height, 0, 0, tableTop);
    game.drawGameImage(0, 320 - chipBar.height, chipBar.width, chipBar.height, 0, 0, chipBar);
  }

  /**
   * Runs once per frame: advances the frame counters, paints the table background except on the
   * result screen, which draws its own, and dispatches on phase.
   */
  public void update() {
    index++;
    frameCounter++;
    if (phase != 17) {
      drawTableBackground();
      graphics.setColor(16751616);
    }
    switch (phase) {
      case 3:
        drawPlay();
        break;
      case 8:
        drawNumber(SaveData.coins, 96, 307);
        updateTurn();
        drawBoard();
        drawActionFlash();
        drawPauseMenu();
        graphics.setColor(16751616);
        break;
      // Shop screen: the item panel with the cursor on selectedItem and one digit per owned count,
      // and two text lines with the selected item's price and the current coins.
      case 9:
        {
          graphics.setColor(16492108);
          graphics.fillRect(0, 0, 240, 320);
          game.drawOutlinedText("\u786e\u5b9a", 20, 298, 15721956, 9787418, 0x10 | 1, game.smallFont);
          game.drawOutlinedText("\u8fdb\u5165\u6e38\u620f", 200, 298, 15721956, 9787418, 0x10 | 1, game.smallFont);
          String text = "";
          if (musicFlag == 0) {
            text = "";
          }
          graphics.setFont(game.smallFont);
          graphics.setColor(16711680);
          String[] lines = game.wrapText(text, 240 - 10, game.smallFont);
          for (int k = 0; k < lines.length; k++) {
            graphics.drawString(lines[k], 120, -15 + 15 * k + 160, 0x10 | 1);
          }
          graphics.drawImage(itemPanel.image, 120, 50, 17);
          graphics.drawImage(itemCursor.image, 130, 52 + selectedItem * 13, 17);
          graphics.setClip(0, 107, 240, 14);
          graphics.drawImage(itemOverlay.image, 83, 93, 0);
          graphics.drawImage(itemOverlay.image, 133, 107, 0);
          graphics.setClip(145, 52, 12, 80);
          graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[0], 52, 0);
          graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[1], 65, 0);
          graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[2], 78, 0);
          graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[3], 91, 0);
          graphics.setClip(0, 0, 240, 320);
          graphics.setColor(0);
          graphics.drawString(new StringBuffer().append("\u7269\u54c1\u4ef7\u683c:").append(itemPrices[selectedItem]).toString(),
              120, 240, 17);
          graphics.drawString(new StringBuffer().append("\u73b0\u6709\u8c46\u5b50:").append(SaveData.coins).toString(),
              120, 260, 17);
          break;
        }
      case 11:
        drawIntro();
        break;
      // Dealing: stepTimer drives drawDealing, and after 15 frames play starts with playPhase 3
      // raised to 4, both hands sorted except slot 13 and, when the human deals, offers for a kong
      // or a win on the first 14 tiles.
      case 15:
        drawNumber(SaveData.coins, 96, 307);
        stepTimer++;
        drawDealing();
        if (stepTimer >= 15) {
          playPhase++;
          stepTimer = 0;
          sortHand(0, handEnd[0], 12);
          sortHand(1, handEnd[1], 12);
          if (turn == 0) {
            canKong = canSelfKong();
            canWin = canSelfWin();
          }
          // With frameCounter 20 and flashStartFrame 0 the difference already exceeds 10, so no
          // action flash shows at the start.
          frameCounter = 20;
          flashStartFrame = 0L;
          phase = 3;
        }
        break;
      case 17:
        updateResult();
        break;
      case 30:
        drawPlay();
        drawItemPanel();
        break;
      case 31:
        drawSoundSettings();
        break;
      default:
        break;
    }
  }

  /**
   * Shows the current soundMode in green: the lower option when soundMode is 0, the upper one when
   * it is 1.
   */
  public void drawSoundSettings() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, 240, 320);
    graphics.setColor(255, 255, 255);
    graphics.drawString("\u786e\u8ba4", 10, 295, 0);
    if (game.soundMode == 0) {
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u58f0\u97f3:\u5f00", 120, 145, 17);
      graphics.setColor(0, 255, 0);
      graphics.drawString("\u58f0\u97f3:\u5173", 120, 175, 17);
    } else {
      graphics.setColor(0, 255, 0);
      graphics.drawString("\u58f0\u97f3:\u5f00", 120, 145, 17);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u58f0\u97f3:\u5173", 120, 175, 17);
    }
  }

  public void drawIntro() {
    graphics.setColor(16492108);
    graphics.fillRect(0, 0, 240, 320);
    game.drawImageClipped(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), 0, 0, backgroundImage);
    game.drawOutlinedText("\u7ee7\u7eed", 12, 304, 15721956, 9787418, 0x10 | 1, game.smallFont);
  }

  /**
   * While frameCounter has not passed the delay, the table keeps animating; afterwards an opponent
   * win or a drawn round goes straight to the next deal, and a human win draws the scored result
   * every frame until a key leaves. update and this method each add one to frameCounter, so from
   * 20 the 50 delay passes on the 16th frame and 35 on the 9th.
   */
  private void updateResult() {
    int delay = 50;
    if (winner == 1) {
      delay = 35;
    }
    if (frameCounter > delay) {
      if (winner != 0) {
        advanceDealer();
        startRound();
      } else {
        drawResult(graphics, true);
      }
    } else {
      drawTableBackground();
      updateTurn();
      drawBoard();
      drawActionFlash();
      if (actionCode != 0) {
        drawAiAction();
      }
      frameCounter++;
    }
  }

  private void drawItemPanel() {
    graphics.drawImage(itemPanel.image, 120, 50, 17);
    graphics.drawImage(itemCursor.image, 130, 52 + selectedItem * 13, 17);
    graphics.setClip(0, 107, 240, 14);
    graphics.drawImage(itemOverlay.image, 83, 93, 0);
    graphics.drawImage(itemOverlay.image, 133, 107, 0);
    graphics.setClip(145, 52, 12, 80);
    graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[0], 52, 0);
    graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[1], 65, 0);
    graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[2], 78, 0);
    graphics.drawImage(itemDigits.image, 145 - 12 * itemCounts[3], 91, 0);
  }

  /**
   * Play frame: coins, one turn step, the board and the flash. The condition holds only for
   * playPhase 30, which drawBoard sets one frame after a win. After an opponent win on the human's
   * discard the win badge stays for aiDelay frames first; then the result screen opens and
   * gameResumed is cleared, so the next key opens the item panel.
   */
  private void drawPlay() {
    drawNumber(SaveData.coins, 96, 307);
    updateTurn();
    drawBoard();
    drawActionFlash();
    if (playPhase >= 20 && playPhase == 30) {
      drawTable();
      if (hasWinFlag) {
        if (aiDelay > 0) {
          actionCode = 4;
          aiDelay--;
        } else {
          actionCode = 0;
          frameCounter = 20;
          phase = 17;
          gameResumed = false;
        }
      } else {
        actionCode = 0;
        frameCounter = 20;
        phase = 17;
        gameResumed = false;
      }
    }
    if (actionCode != 0) {
      drawAiAction();
    }
    // An empty wall or an undrawable tile value ends the round with the game-over image; playPhase
    // 100 lets handlePlayKey deal again.
    if (drawError) {
      playPhase = 100;
      drawGameOver();
      winner = -1;
    }
    String text = "";
    graphics.setColor(0);
    game.drawScrollingText(text, 5, 320 - 29, 240 - 10, index, game.smallFont, 0x10 | 4);
  }

  /**
   * Shows tiles appearing four at a time every 3 frames, at most 13 per player. Example: stepTimer
   * 7 gives (2 + 1) * 4 = 12 tiles.
   */
  public void drawDealing() {
    int dealt = (stepTimer / 3 + 1) * 4;
    int limit = dealt > 14 ? 14 : dealt;
    for (int k = 0; k < limit; k++) {
      if (k < 13) {
        drawHandTile(hands[k][0], k * 12, 131, false);
      }
      int x = k == 13 ? 2 : 160 - k * 12;
      if (k < 13) {
        game.drawGameImage(x, 7, 12, 21, 84, 63, tileSheet);
      }
    }
  }

  /**
   * Rank selects the column and suit the row of the face sheet. Only 0..36 other than 9, 19 and 29
   * are tiles; anything else, such as -1 from an empty wall, sets drawError and so ends the round.
   * raised draws the larger face inside the highlight frame.
   */
  public void drawHandTile(int tile, int x, int y, boolean raised) {
    int row = tile / 10;
    int column = tile % 10;
    if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
      if (raised) {
        game.drawGameImage(x + 2 + 30, y + 150, 16, 23, 16 * column, 23 * row, raisedTileSheet);
        game.drawGameImage(x + 30, y + 150 - 1, highlightFrame.width, highlightFrame.height, 0, 0, highlightFrame);
      } else {
        game.drawGameImage(x + 30, y + 150, tileBackSprite.getWidth(), tileBackSprite.getHeight(), 0, 0, tileBackSprite);
        game.drawGameImage(x + 30, y + 150, 12, 21, 12 * column, 21 * row, tileSheet);
      }
      return;
    }
    drawError = true;
  }

  /**
   * Orientation 0 draws the human's laid-down tile, shifted by 150 px like hand tiles; 2 draws the
   * opponent's with transform 4 at y as given; other orientations draw nothing.
   */
  public void drawSmallTile(int tile, int x, int y, int orientation) {
    int row = tile / 10;
    int column = tile % 10;
    if (tile >= 0 && tile <= 36 && tile != 9 && tile != 19 && tile != 29) {
      if (orientation == 0) {
        game.drawGameImage(x + 32, y + 150, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImage(x + 32, y - 6 + 150, 12, 21, 12 * column, 21 * row, tileSheet);
      } else if (orientation == 2) {
        game.drawGameImage(x + 32, y, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImageTransformed(x + 32, y, 12, 21, 12 * column, 21 * row, tileSheet, 4);
      }
      return;
    }
    drawError = true;
  }

  protected void drawGameOver() {
    // Shift binds looser than subtraction, so each coordinate is (screen size - image size) / 2,
    // which centres the image.
    game.drawGameImage(240 - gameOverSprite.width >> 1, 320 - gameOverSprite.height >> 1, gameOverSprite.width, gameOverSprite.height, 0, 0, gameOverSprite);
  }

  /**
   * Draws the wind frame, wind * 11 px along the strip, only while windRound is 0.
   */
  protected void drawWindIndicator(Graphics g) {
    switch (windRound) {
      case 0:
        game.drawGameImage(6, 155, 11, 13, wind * 11, 13, windSprite);
        break;
      default:
        break;
    }
  }

  /**
   * Draws the board: the human's concealed tiles, the opponent's tile backs, both players' melds
   * with their markers, and both discard piles.
   */
  public void drawTable() {
    drawWindIndicator(graphics);
    int markFirst = 1;
    int markSecond = 1;
    for (int k = handEnd[0]; k < 14; k++) {
      int x;
      // Tiles after selectedIndex move 8 px right to open a gap, and the selected tile rises 5 px
      // on the human's turn; slot 13 shows only while the human holds a drawn tile and no
      // drawError is set.
      if (k <= selectedIndex) {
        x = k * 12;
      } else {
        x = k * 12 + 8;
      }
      int y = k == selectedIndex && turn == 0 ? 126 : 131;
      if (k < 13 || k == 13 && turn == 0 && canDiscard == 1 && !drawError) {
        drawHandTile(hands[k][0], x, y, k == selectedIndex && turn == 0);
        // During a chow choice the first tile matching each of the two chosen values gets a frame;
        // 281 is the hand row 131 plus the 150 px offset drawHandTile adds.
        if (chowIndex > 0 && markFirst != 0 && chowOptions[chowIndex] == hands[k][0]) {
          graphics.setColor(4783872);
          graphics.drawRect(x - 1 + 30, 281, 12, 21);
          markFirst = 0;
        }
        if (chowIndex > 0 && markSecond != 0 && chowOptions[chowIndex + 1] == hands[k][0]) {
          graphics.setColor(4783872);
          graphics.drawRect(x - 1 + 30, 281, 12, 21);
          markSecond = 0;
        }
      }
    }
    for (int k = handEnd[1]; k < 14; k++) {
      // Opponent tiles run right to left from x 160 with slot 13 set apart at x 2, and their faces
      // show only once the opponent has won.
      int x = k == 13 ? 2 : 160 - k * 12;
      if (k < 13 || k == 13 && turn == 1 && canDiscard == 1) {
        if (winner != 1) {
          game.drawGameImage(x, 7, 12, 21, 84, 63, tileSheet);
        } else {
          drawSmallTile(hands[k][1], x, 7, 2);
        }
      }
    }
    // -1 draws a face-down back; -10 stacks the tile before it twice for a melded kong; -11 draws
    // a back and raises the previous tile one slot to the left, so a concealed kong shows one
    // face.
    for (int k = 0; k < handEnd[0]; k++) {
      int y = 124;
      if (hands[k][0] == -1) {
        game.drawGameImage(k * 12, y, 12, 21, 96, 63, tileSheet);
      } else if (hands[k][0] == -10) {
        drawSmallTile(hands[k - 1][0], k * 12, y, 0);
        drawSmallTile(hands[k - 1][0], k * 12, y - 2, 0);
      } else if (hands[k][0] == -11) {
        game.drawGameImage(k * 12, y, 12, 21, 96, 63, tileSheet);
        drawSmallTile(hands[k - 1][0], k * 12 - 12, y - 2, 0);
      } else {
        drawSmallTile(hands[k][0], k * 12, y, 0);
      }
    }
    // For the opponent, -11 and the slot before it both draw backs, so its concealed kong shows no
    // face.
    for (int k = 0; k < handEnd[1]; k++) {
      if (hands[k][1] == -1) {
        game.drawGameImage(162 - k * 12, 4, 12, 21, 96, 63, tileSheet);
      } else if (hands[k][1] == -10) {
        drawSmallTile(hands[k - 1][1], 162 - k * 12, 4, 2);
        drawSmallTile(hands[k - 1][1], 162 - k * 12, 2, 2);
      } else if (hands[k][1] == -11) {
        game.drawGameImage(162 - k * 12, 4, 12, 21, 96, 63, tileSheet);
        game.drawGameImage(162 - k * 12 + 12, 2, 12, 21, 96, 63, tileSheet);
      } else if (k + 1 < handEnd[1] && hands[k + 1][1] == -11) {
        game.drawGameImage(162 - k * 12, 4, 12, 21, 96, 63, tileSheet);
      } else {
        drawSmallTile(hands[k][1], 162 - k * 12, 4, 2);
      }
    }
    // Human discards fill rows of 14 from the left at y 101, then 80, then 98; the opponent's fill
    // rows at 30, 51 and 69 from the right. The newest opponent discard is framed while the human
    // has an offer on it.
    for (int k = discards[0][0]; k > 0; k--) {
      int x = k * 12 - 9;
      int y = 101;
      if (k > 28) {
        x = (k - 28) * 12;
        y = 98;
      } else if (k > 14) {
        x = (k - 14) * 12 - 9;
        y = 80;
      }
      drawSmallTile(discards[k][0], x, y, 0);
    }
    for (int k = discards[0][1]; k > 0; k--) {
      int x = 174 - k * 12;
      int y = 30;
      if (k > 28) {
        x = 174 - (k - 28) * 12;
        y = 69;
      } else if (k > 14) {
        x = 174 - (k - 14) * 12;
        y = 51;
      }
      drawSmallTile(discards[k][1], x, y, 2);
      if ((canKong || canPung || canWin || canChow) && turn == 1 && k == discards[0][1]) {
        graphics.setColor(4783872);
        graphics.drawRect(x + 32, y, 12, 21);
      }
    }
  }

  /**
   * Draws the bar, marks each available option except the one under the cursor with its icon from
   * row 38 of the sheet, then draws the cursor item from row 1; offset is the x both on the bar
   * and in the sheet, and pass is 24 px wide, the others 13.
   */
  public void drawActionBar() {
    game.drawGameImage(35, 240, actionBar.getWidth(), 23, 0, 15, actionBar);
    int offset = 0;
    int width = 13;
    switch (menuCursor) {
      case 1:
        offset = 88;
        width = 24;
        break;
      case 2:
        offset = 9;
        break;
      case 3:
        offset = 27;
        break;
      case 4:
        offset = 44;
        break;
      case 5:
        offset = 63;
        break;
      default:
        break;
    }
    if (canKong && menuCursor != 4) {
      game.drawGameImage(79, 244, 13, 13, 44, 38, actionBar);
    }
    if (canWin && menuCursor != 5) {
      game.drawGameImage(98, 244, 13, 13, 63, 38, actionBar);
    }
    if (canPung && menuCursor != 3) {
      game.drawGameImage(62, 244, 13, 13, 27, 38, actionBar);
    }
    if (canChow && menuCursor != 2) {
      game.drawGameImage(44, 244, 13, 13, 9, 38, actionBar);
    }
    game.drawGameImage(35 + offset, 245, width, 13, offset, 1, actionBar);
  }

  /**
   * For 10 frames after flashStartFrame it shows badge flashKind, 46 px per frame in the sheet,
   * near the centre with a jitter from game.randomInt(0, 2); the badge is hidden once the opponent
   * has won.
   */
  public void drawActionFlash() {
    if (winner != 1 && frameCounter - flashStartFrame <= 10L) {
      int width = 46;
      game.drawGameImage((240 - width >> 1) + game.randomInt(0, 2), 160 + game.randomInt(0, 2), width, actionBadges.height, flashKind * 46, 0, actionBadges);
      return;
    }
  }

  /**
   * Maps actionCode to a badge frame in the top-left corner: 1 to 0, 2 to 1, 3 to 2, 4 to 4 and 5
   * to 5, the last 87 px wide; frames 0, 1, 2 and 4 are the ones flashKind uses for the human's
   * chow, pung, kong and win.
   */
  protected void drawAiAction() {
    int frame = 0;
    int width = 46;
    if (actionCode == 1) {
      frame = 0;
    } else if (actionCode == 2) {
      frame = 1;
    } else if (actionCode == 3) {
      frame = 2;
    } else if (actionCode == 4) {
      frame = 4;
    } else if (actionCode == 5) {
      frame = 5;
      width = 87;
    }
    game.drawGameImage(7 + game.randomInt(0, 2), 7 + game.randomInt(0, 2), width, actionBadges.height, frame * 46, 0, actionBadges);
  }

  /**
   * Three stacked panel rows, with the cursor animating through three 26-px frames driven by index
   * and moving half a row per entry. The labels at +5, +30 and +55 line up with menuIndex 0, 1 and
   * 2, which onKeyPressed treats as resume, settings and exit.
   */
  private void drawPauseMenu() {
    int panelX = (240 - menuPanel.width) / 2;
    int panelY = (320 - menuPanel.height * 2 + 1) / 2;
    int panelWidth = menuPanel.width;
    int rowHeight = menuPanel.height * 2 - 1;
    int cursorX = 32;
    int cursorY = 92;
    for (int k = 0; k < 3; k++) {
      game.drawGameImage(panelX, panelY + menuPanel.height * k, panelWidth, rowHeight, 0, 0, menuPanel);
    }
    game.drawGameImage(cursorX, cursorY + rowHeight / 2 * menuIndex - 6 + 50, 26, 22, index % 3 * 26, 0, menuCursorSprite);
    graphics.setFont(game.smallFont);
    graphics.setColor(163, 75, 0);
    graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 120 - game.smallFont.stringWidth("\u7ee7\u7eed\u6e38\u620f") / 2,
        panelY + 5, 20);
    graphics.drawString("\u6e38\u620f\u8bbe\u7f6e", 120 - game.smallFont.stringWidth("\u6e38\u620f\u8bbe\u7f6e") / 2,
        panelY + 30, 20);
    graphics.drawString("\u9000\u51fa\u6e38\u620f", 120 - game.smallFont.stringWidth("\u9000\u51fa\u6e38\u620f") / 2,
        panelY + 55, 20);
  }

  /**
   * At playPhase 20, just after declareWin, it clears drawError, draws once and moves to 30 so
   * drawPlay opens the result; the action bar shows only while an offer is open before a win.
   */
  private void drawBoard() {
    if (playPhase == 20) {
      drawError = false;
      drawTable();
      playPhase = 30;
    } else {
      drawTable();
    }
    if ((canKong || canWin || canPung || canChow) && playPhase < 20) {
      drawActionBar();
    }
  }

  /**
   * Only for a hand without melds: sorts all 14 slots and checks that they pair up as 0-1, 2-3 up
   * to 12-13, so four of a kind counts as two pairs. Sorting changes the hand, which the callers
   * restore.
   */
  public boolean isSevenPairs(int player) {
    if (handEnd[player] > 0) {
      return false;
    }
    sortHand(player, 0, 13);
    for (int k = 0; k < 13; k += 2) {
      if (hands[k][player] != hands[k + 1][player]) {
        return false;
      }
    }
    sevenPairs = true;
    return true;
  }

  /**
   * Needs every listed value (ranks 0 and 8 of the three suits and the seven honors 30..36) at
   * least once and exactly one of them twice. Success sets thirteenOrphans and clears five
   * fanAvailable entries.
   */
  public boolean isThirteenOrphans(int player) {
    if (handEnd[player] > 0) {
      return false;
    }
    sortHand(player, 0, 13);
    boolean pairFound = false;
    int[] orphans = new int[13];
    orphans[0] = 0;
    orphans[1] = 8;
    orphans[2] = 10;
    orphans[3] = 18;
    orphans[4] = 20;
    orphans[5] = 28;
    orphans[6] = 30;
    orphans[7] = 31;
    orphans[8] = 32;
    orphans[9] = 33;
    orphans[10] = 34;
    orphans[11] = 35;
    orphans[12] = 36;
    for (int k = 0; k < 13; k++) {
      int count = countTile(player, orphans[k], 0, 13);
      if (count == 0) {
        return false;
      }
      if (count == 2) {
        if (pairFound) {
          return false;
        }
        pairFound = true;
      }
    }
    if (!pairFound) {
      return false;
    }
    thirteenOrphans = true;
    fanAvailable[51] = false;
    fanAvailable[56] = false;
    fanAvailable[79] = false;
    fanAvailable[62] = false;
    fanAvailable[55] = false;
    return true;
  }

  // splits hands[start..13] into sets and one pair, recording them in meldTiles
  public boolean isStandardWin(int player, int start, boolean pairTaken) {
    // Backtracking: at start it tries a pair if none is taken yet, then a pung, then a suited run,
    // recursing on the rest and falling through when a branch fails. handEnd is a multiple of 3
    // and steps are 2 or 3, so start never becomes 13 and reads stay within 0..13. Example:
    // handEnd 9 with 3, 3, 6, 7, 8 takes the pair 3, 3, then 6, 7, 8, leaving meldTiles 9..11 as
    // 6, 7, 8 and 12, 13 as 3.
    sortHand(player, start, 13);
    if (!pairTaken && hands[start][player] == hands[start + 1][player]) {
      if (start + 2 == 14) {
        this.meldTiles[12] = hands[start][player];
        this.meldTiles[13] = hands[start][player];
        return true;
      }
      if (isStandardWin(player, start + 2, true)) {
        this.meldTiles[12] = hands[start][player];
        this.meldTiles[13] = hands[start][player];
        return true;
      }
    }
    // Once a pair was taken the hand positions run two ahead of the meldTiles layout, so sets are
    // written to start-2..start, otherwise to start..start+2; the set that ends the hand always
    // lands in 9..11.
    if (start + 3 < 15 && hands[start][player] == hands[start + 1][player] && hands[start][player] == hands[start + 2][player]) {
      if (start + 3 == 14) {
        int tile = hands[start][player];
        meldTiles[11] = tile;
        meldTiles[10] = tile;
        meldTiles[9] = tile;
        return true;
      }
      if (isStandardWin(player, start + 3, pairTaken)) {
        if (pairTaken) {
          int tile = hands[start][player];
          meldTiles[start] = tile;
          meldTiles[start - 1] = tile;
          meldTiles[start - 2] = tile;
        } else {
          int tile = hands[start][player];
          meldTiles[start + 2] = tile;
          meldTiles[start + 1] = tile;
          meldTiles[start] = tile;
        }
        return true;
      }
    }
    if (hands[start][player] < 30) {
      int secondPos = findTile(player, hands[start][player] + 1, start + 1, 13);
      int thirdPos = findTile(player, hands[start][player] + 2, start + 1, 13);
      if (secondPos != -1 && thirdPos != -1) {
        if (start + 3 == 14) {
          this.meldTiles[9] = hands[start][player];
          this.meldTiles[10] = hands[start][player] + 1;
          this.meldTiles[11] = hands[start][player] + 2;
          return true;
        }
        // The two run tiles are swapped in after start before recursing, so the rest lies beyond
        // start + 2; the hand stays reordered even when this branch fails, which callers undo from
        // their snapshot.
        if (start + 3 < 15) {
          hands[secondPos][player] = hands[start + 1][player];
          hands[start + 1][player] = hands[start][player] + 1;
          hands[thirdPos][player] = hands[start + 2][player];
          hands[start + 2][player] = hands[start][player] + 2;
          if (isStandardWin(player, start + 3, pairTaken)) {
            if (pairTaken) {
              this.meldTiles[start - 2] = hands[start][player];
              this.meldTiles[start - 1] = hands[start][player] + 1;
              this.meldTiles[start] = hands[start][player] + 2;
            } else {
              this.meldTiles[start] = hands[start][player];
              this.meldTiles[start + 1] = hands[start][player] + 1;
              this.meldTiles[start + 2] = hands[start][player] + 2;
            }
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Returns up to four distinct pung values from the four sets in meldTiles, padded with -1; the
   * inner search stops adding a value that is already recorded.
   */
  public int[] findPungs() {
    int[] found = {-1, -1, -1, -1};
    int count = 0;
    for (int k = 0; k < 12; k += 3) {
      if (meldTiles[k] == meldTiles[k + 1] && meldTiles[k + 1] == meldTiles[k + 2]) {
        int m = 0;
        while (meldTiles[k] != found[m] && ++m < count) {}
        if (m >= count) {
          found[count++] = meldTiles[k];
        }
      }
    }
    return found;
  }

  /**
   * Returns the lowest tile of each ascending suited run among the four sets in meldTiles, padded
   * with -1; identical runs are each listed.
   */
  public int[] findChows() {
    int[] found = {-1, -1, -1, -1};
    int count = 0;
    for (int k = 0; k < 12; k += 3) {
      if (meldTiles[k] == meldTiles[k + 1] - 1 && meldTiles[k + 1] == meldTiles[k + 2] - 1 && meldTiles[k] < 30) {
        found[count++] = meldTiles[k];
      }
    }
    return found;
  }

  public int countChows() {
    int[] chows = findChows();
    int count = 0;
    for (int k = 0; k < chows.length; k++) {
      if (chows[k] != -1) {
        count++;
      }
    }
    return count;
  }

  /**
   * Builds meldTiles for scoring: melded slots are copied with markers replaced by the tile they
   * stand for, -1 and -10 taking the next slot and -11 the one before, so a concealed kong -1, 7,
   * -11 becomes 7, 7, 7. isStandardWin then fills the rest from the concealed part, and the hand
   * is restored.
   */
  public void prepareMeldTiles(int player) {
    int[] saved = new int[14];
    for (int k = 0; k <= 13; k++) {
      saved[k] = hands[k][player];
    }
    for (int k = 0; k <= handEnd[player]; k++) {
      if (hands[k][player] != -1 && hands[k][player] != -10) {
        if (hands[k][player] == -11) {
          meldTiles[k] = hands[k - 1][player];
        } else {
          meldTiles[k] = hands[k][player];
        }
      } else {
        meldTiles[k] = hands[k + 1][player];
      }
    }
    isStandardWin(player, handEnd[player], false);
    for (int k = 0; k <= 13; k++) {
      hands[k][player] = saved[k];
    }
  }

  /**
   * Adds up the winning hand's fans and appends a display line per fan to fanList, then a total
   * line. Seven pairs, specialHand and thirteen orphans score only their own entry; a standard
   * hand adds every scorer test that passes. A self-drawn win adds 1 and sets the multiplier to 20
   * when fanAvailable[80] is true, and an empty hand scores 1. Example: 6 fans self-drawn give 7
   * fans and 140.
   */
  protected int calculateFans() {
    int fans = 0;
    fanMultiplier = 10;
    if (sevenPairs) {
      if (scorer.isSevenShiftedPairs()) {
        fanList.addElement("\u8fde\u4e03\u5bf9 88\u756a");
        fans += 88;
      } else {
        fanList.addElement("\u4e03\u5c0f\u5bf9 24\u756a");
        fans += 24;
      }
    } else if (specialHand) {
      if (scorer.isGreaterHonorsAndKnitted()) {
        fanList.addElement("\u4e03\u661f\u4e0d\u9760\t24\u756a");
        fans += 24;
      } else {
        fanList.addElement("\u5168\u4e0d\u9760 12\u756a");
        fans += 12;
      }
    } else if (thirteenOrphans) {
      fanList.addElement("13\u4e48 88\u756a");
      fans += 88;
    } else {
      if (scorer.isBigFourWinds()) {
        fanList.addElement("\u5927\u56db\u559c 88\u756a");
        fans += 88;
      }
      if (scorer.isBigThreeDragons()) {
        fanList.addElement("\u5927\u4e09\u5143 88\u756a");
        fans += 88;
      }
      if (scorer.isAllGreen()) {
        fanList.addElement("\u7eff\u4e00\u8272 88\u756a");
        fans += 88;
      }
      if (scorer.isNineGates()) {
        fanList.addElement("\u4e5d\u83b2\u5b9d\u706f 88\u756a");
        fans += 88;
      }
      if (scorer.isFourKongs(winner)) {
        fanList.addElement("\u56db\u6760 88\u756a");
        fans += 88;
      }
      if (scorer.isAllTerminals()) {
        fanList.addElement("\u6e05\u5e7a\u4e5d 64\u756a");
        fans += 64;
      }
      if (scorer.isLittleFourWinds()) {
        fanList.addElement("\u5c0f\u56db\u559c 64\u756a");
        fans += 64;
      }
      if (scorer.isLittleThreeDragons()) {
        fanList.addElement("\u5c0f\u4e09\u5143 64\u756a");
        fans += 64;
      }
      if (scorer.isAllHonors()) {
        fanList.addElement("\u5b57\u4e00\u8272 64\u756a");
        fans += 64;
      }
      if (scorer.isFourConcealedPungs()) {
        fanList.addElement("\u56db\u6697\u523b 64\u756a");
        fans += 64;
      }
      if (scorer.isPureTerminalChows()) {
        fanList.addElement("\u4e00\u8272\u53cc\u9f99\u4f1a 64\u756a");
        fans += 64;
      }
      if (scorer.isQuadrupleChow()) {
        fanList.addElement("\u4e00\u8272\u56db\u540c\u987a 48\u756a");
        fans += 48;
      }
      if (scorer.isFourPureShiftedPungs()) {
        fanList.addElement("\u4e00\u8272\u56db\u8282\u9ad8 48\u756a");
        fans += 48;
      }
      if (scorer.isFourPureShiftedChows()) {
        fanList.addElement("\u4e00\u8272\u56db\u6b65\u9ad8 32\u756a");
        fans += 32;
      }
      if (scorer.isThreeKongs(winner)) {
        fanList.addElement("\u4e09\u6760 32\u756a");
        fans += 32;
      }
      if (scorer.isAllTerminalsAndHonors()) {
        fanList.addElement("7\u6df7\u5e7a\u4e5d 32\u756a");
        fans += 32;
      }
      if (scorer.isAllEvenPungs()) {
        fanList.addElement("\u5168\u53cc\u523b 24\u756a");
        fans += 24;
      }
      if (scorer.isFullFlush()) {
        fanList.addElement("\u6e05\u4e00\u8272 24\u756a");
        fans += 24;
      }
      if (scorer.isPureTripleChow()) {
        fanList.addElement("\u4e00\u8272\u4e09\u540c\u987a 24\u756a");
        fans += 24;
      }
      if (scorer.isPureShiftedPungs()) {
        fanList.addElement("\u4e00\u8272\u4e09\u8282\u9ad8 24\u756a");
        fans += 24;
      }
      if (scorer.isUpperTiles()) {
        fanList.addElement("\u5168\u5927 24\u756a");
        fans += 24;
      }
      if (scorer.isMiddleTiles()) {
        fanList.addElement("\u5168\u4e2d 24\u756a");
        fans += 24;
      }
      if (scorer.isLowerTiles()) {
        fanList.addElement("\u5168\u5c0f 24\u756a");
        fans += 24;
      }
      if (scorer.isPureStraight()) {
        fanList.addElement("\u6e05\u9f99 16\u756a");
        fans += 16;
      }
      if (scorer.isThreeSuitedTerminalChows()) {
        fanList.addElement("\u4e09\u8272\u53cc\u9f99\u4f1a 16\u756a");
        fans += 16;
      }
      if (scorer.isPureShiftedChows()) {
        fanList.addElement("\u4e00\u8272\u4e09\u6b65\u9ad8 16\u756a");
        fans += 16;
      }
      if (scorer.isAllFives()) {
        fanList.addElement("\u5168\u5e265 16\u756a");
        fans += 16;
      }
      if (scorer.isTriplePung()) {
        fanList.addElement("\u4e09\u540c\u523b 16\u756a");
        fans += 16;
      }
      if (scorer.isThreeConcealedPungs()) {
        fanList.addElement("\u4e09\u6697\u523b 16\u756a");
        fans += 16;
      }
      if (scorer.isUpperFour()) {
        fanList.addElement("\u5927\u4e8e\u4e94 12\u756a");
        fans += 12;
      }
      if (scorer.isLowerFour()) {
        fanList.addElement("\u5c0f\u4e8e\u4e94 12\u756a");
        fans += 12;
      }
      if (scorer.isBigThreeWinds()) {
        fanList.addElement("\u4e09\u98ce\u523b 12\u756a");
        fans += 12;
      }
      if (scorer.isMixedStraight()) {
        fanList.addElement("\u82b1\u9f99 8\u756a");
        fans += 8;
      }
      if (scorer.isReversibleTiles()) {
        fanList.addElement("\u63a8\u4e0d\u5012 8\u756a");
        fans += 8;
      }
      if (scorer.isMixedTripleChow()) {
        fanList.addElement("\u4e09\u8272\u4e09\u540c\u987a 8\u756a");
        fans += 8;
      }
      if (scorer.isMixedShiftedPungs()) {
        fanList.addElement("\u4e09\u8272\u4e09\u8282\u9ad8 8\u756a");
        fans += 8;
      }
      if (scorer.isChickenHand()) {
        fanList.addElement("\u65e0\u756a\u548c 8\u756a");
        fans += 8;
      }
      if (scorer.isLastTileDraw()) {
        fanList.addElement("\u6d77\u5e95\u635e\u6708 8\u756a");
        fans += 8;
      }
      if (scorer.isRobbingKong()) {
        fanList.addElement("\u62a2\u6760\u548c 8\u756a");
        fans += 8;
      }
      if (scorer.isAllPungs()) {
        fanList.addElement("\u78b0\u78b0\u548c 6\u756a");
        fans += 6;
      }
      if (scorer.isHalfFlush()) {
        fanList.addElement("\u6df7\u4e00\u8272 6\u756a");
        fans += 6;
      }
      if (scorer.isMixedShiftedChows()) {
        fanList.addElement("\u4e09\u8272\u4e09\u6b65\u9ad8 6\u756a");
        fans += 6;
      }
      if (scorer.isAllTypes()) {
        fanList.addElement("\u4e94\u95e8\u9f50 6\u756a");
        fans += 6;
      }
      if (scorer.isMeldedHand()) {
        fanList.addElement("\u5168\u6c42\u4eba 6\u756a");
        fans += 6;
      }
      if (scorer.isTwoConcealedKongs()) {
        fanList.addElement("\u53cc\u6697\u6760 6\u756a");
        fans += 6;
      }
      if (scorer.isTwoDragonPungs()) {
        fanList.addElement("\u53cc\u7bad\u523b 6\u756a");
        fans += 6;
      }
      if (scorer.isOutsideHand()) {
        fanList.addElement("\u5e26\u5e7a 4\u756a");
        fans += 4;
      }
      if (scorer.isFullyConcealed()) {
        fanList.addElement("\u4e0d\u6c42\u4eba 4\u756a");
        fans += 4;
      }
      if (scorer.isTwoMeldedKongs()) {
        fanList.addElement("\u53cc\u660e\u6760 4\u756a");
        fans += 4;
      }
      if (scorer.isLastTile()) {
        fanList.addElement("\u548c\u7edd\u5f20 4\u756a");
        fans += 4;
      }
      if (scorer.isDragonPung()) {
        fanList.addElement("\u7bad\u523b 2\u756a");
        fans += 2;
      }
      if (scorer.isConcealedHand()) {
        fanList.addElement("\u95e8\u524d\u6e05 2\u756a");
        fans += 2;
      }
      if (scorer.isAllChows()) {
        fanList.addElement("\u5e73\u80e1 2\u756a");
        fans += 2;
      }
      if (scorer.isTileHog()) {
        fanList.addElement("\u56db\u5f52\u4e00 2\u756a");
        fans += 2;
      }
      if (scorer.isDoublePung()) {
        fanList.addElement("\u53cc\u540c\u523b 2\u756a");
        fans += 2;
      }
      if (scorer.isTwoConcealedPungs()) {
        fanList.addElement("\u53cc\u6697\u523b 2\u756a");
        fans += 2;
      }
      if (scorer.isConcealedKong()) {
        fanList.addElement("\u6697\u6760 2\u756a");
        fans += 2;
      }
      if (scorer.isAllSimples()) {
        fanList.addElement("\u65ad\u5e7a 2\u756a");
        fans += 2;
      }
      // The score-returning tests are called again to build each line and add the value, so they
      // must return the same result on repeated calls.
      if (scorer.pureDoubleChowScore() > 0) {
        fanList.addElement(new StringBuffer().append("\u4e00\u822c\u9ad8").append(scorer.pureDoubleChowScore()).append("\u756a")
            .toString());
        fans += scorer.pureDoubleChowScore();
      }
      if (scorer.mixedDoubleChowScore() != 0) {
        fanList.addElement(new StringBuffer().append("\u559c\u76f8\u9022").append(scorer.mixedDoubleChowScore()).append("\u756a")
            .toString());
        fans += scorer.mixedDoubleChowScore();
      }
      if (scorer.isShortStraight()) {
        fanList.addElement("\u8fde\u516d 1\u756a");
        fans++;
      }
      if (scorer.twoTerminalChowsScore() > 0) {
        fanList.addElement(new StringBuffer().append("\u8001\u5c11\u526f").append(scorer.twoTerminalChowsScore()).append("\u756a")
            .toString());
        fans += scorer.twoTerminalChowsScore();
      }
      if (scorer.terminalPungScore() > 0) {
        fanList.addElement(new StringBuffer().append("\u5e7a\u4e5d\u523b").append(scorer.terminalPungScore()).append("\u756a")
            .toString());
        fans += scorer.terminalPungScore();
      }
      if (scorer.meldedKongCount() != 0) {
        fanList.addElement("\u660e\u6760 1\u756a");
        fans++;
      }
      if (scorer.isOneVoidedSuit()) {
        fanList.addElement("\u7f3a\u4e00\u95e8 1\u756a");
        fans++;
      }
      if (scorer.isNoHonors()) {
        fanList.addElement("\u65e0\u5b57 1\u756a");
        fans++;
      }
      if (scorer.isClosedWait()) {
        fanList.addElement("\u574e\u5f20 1\u756a");
        fans++;
      }
      if (scorer.isSingleWait()) {
        fanList.addElement("\u5355\u9493\u5c06 1\u756a");
        fans++;
      }
    }
    if (selfDrawn && fanAvailable[80]) {
      fanList.addElement("\u81ea\u6478 1\u756a");
      fans++;
      fanMultiplier = 20;
    }
    if (fans == 0) {
      fanList.addElement("\u9e21\u80e1 1\u756a");
      fans++;
    }
    // The total line shows fans times 10, or times 20 for a self-drawn win, matching the
    // multiplication settleScore does with fanMultiplier.
    String total = new StringBuffer().append("\u70b9\u548c\uff1a").append(fans).append("\u756a").append("\u00d710 = ")
        .append(fans * 10).toString();
    if (fanMultiplier == 20) {
      total = new StringBuffer().append("\u81ea\u6478:").append(fans).append("\u756a").append("\u00d720=")
          .append(fans * 20).toString();
    }
    fanList.addElement(total);
    return fans;
  }

  protected void drawResultBackground(Graphics g) {
    g.drawImage(resultBackground.image, 0, 0, 0);
    game.drawGameImage(0, 320 - ruleBackground.getHeight(), ruleBackground.getWidth(), ruleBackground.getHeight(), 0, 0, ruleBackground);
    g.setColor(12547846);
    g.setFont(game.smallFont);
    g.drawString("\u7ee7\u7eed\u6e38\u620f", 10, 315 - game.smallFont.getHeight(), 4 | 0x10);
  }

  /**
   * Scores the round once: roundScore stays 0 from resetRoundState until here, and calculateFans
   * gives at least 1 fan, so later frames skip this. Each fan unlocks a picture by swapping a
   * random entry beyond picData[0] into the next slot and raising the count; a total of 72 or more
   * unlocks all. Coins and best score change only for a human win, coins capped at 9,999,999.
   */
  public void settleScore() {
    if (roundScore == 0) {
      fanCount = calculateFans();
      roundScore = fanCount * fanMultiplier;
      if (this.picData[0] + fanCount >= 72) {
        this.picData[0] = 72;
      } else {
        for (int k = 0; k < fanCount; k++) {
          // Example: picData[0] 10 and fanCount 3 make three swaps, each taking a random entry
          // after the current count, leaving the count at 13.
          int pick = game.randomInt(this.picData[0] + 1, 72);
          this.picData[0]++;
          byte picked = this.picData[pick];
          this.picData[pick] = this.picData[this.picData[0]];
          this.picData[this.picData[0]] = picked;
        }
      }
      RecordStoreHelper.saveRecord("PicRes", this.picData);
      if (winner == 0) {
        SaveData.coins += roundScore;
        if (SaveData.coins > 9999999) {
          SaveData.coins = 9999999;
        }
        if (roundScore > SaveData.bestScore) {
          SaveData.bestScore = roundScore;
        }
      }
      SaveData.openStore();
      SaveData.saveData();
      SaveData.closeStore();
      // maxScroll is the last page of four lines: 9 lines give pages 0..2, 8 lines pages 0..1.
      if (fanList.size() % 4 != 0) {
        maxScroll = (byte) (fanList.size() / 4);
      } else {
        maxScroll = (byte) (-1 + fanList.size() / 4);
      }
    }
  }

  /**
   * Shows the page of four fan lines at scrollOffset, 20 px apart, with an up arrow when earlier
   * pages exist and a down arrow when later ones do.
   */
  public void drawFanList(Graphics g) {
    g.setColor(16720384);
    int y = 54;
    displayScore = roundScore;
    if (winner == 0) {}
    for (int k = 0; k < fanList.size(); k++) {
      if (k >= scrollOffset * 4 && k < (scrollOffset + 1) * 4) {
        game.drawOutlinedText((String) fanList.elementAt(k), 120, y, 16777215, 9787418, 1 | 0x10, game.smallFont);
        y += 20;
      }
    }
    if (scrollOffset > 0) {
      game.drawGameImageTransformed(115, 46, 9, 6, 0, 0, arrowSprite, 2);
    }
    if (scrollOffset < maxScroll) {
      game.drawGameImage(115, 134, 9, 6, 0, 0, arrowSprite);
    }
  }

  /**
   * Settles the score, which happens only on the first frame, then draws the background, the
   * human's hand and the fan list; keepPhase true leaves playPhase unchanged.
   */
  protected void drawResult(Graphics g, boolean keepPhase) {
    settleScore();
    drawResultBackground(g);
    if (!keepPhase) {
      playPhase = 30;
    }
    drawWinningHand();
    drawFanList(g);
  }

  /**
   * Draws the human's hand at the foot of the result screen: concealed tiles from handEnd with
   * slot 13 set apart at x 160, then melds, where -10 stacks a face over a back and a concealed
   * kong shows its one face raised over backs.
   */
  public void drawWinningHand() {
    int offsetY = 5;
    int spacing = 12;
    int baseY = 251;
    for (int k = handEnd[0]; k < 14; k++) {
      int x = k == 13 ? 160 : k * spacing;
      game.drawGameImage(x, baseY + offsetY, tileBackSprite.getWidth(), tileBackSprite.getHeight(), 0, 0, tileBackSprite);
      game.drawGameImage(x, baseY + offsetY, 12, 21, 12 * (hands[k][0] % 10), 21 * (hands[k][0] / 10), tileSheet);
    }
    for (int k = 0; k < handEnd[0]; k++) {
      if (hands[k][0] == -1) {
        game.drawGameImage(k * spacing, baseY + offsetY, 12, 21, 96, 63, tileSheet);
      } else if (hands[k][0] == -10) {
        game.drawGameImage(k * spacing, baseY + offsetY, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImage(k * spacing, baseY - 6 + offsetY, 12, 21, 96, 63, tileSheet);
        game.drawGameImage(k * spacing, baseY - 3 + offsetY, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImage(k * spacing, baseY - 9 + offsetY, 12, 21, 12 * (hands[k - 1][0] % 10), 21 * (hands[k - 1][0] / 10), tileSheet);
      } else if (hands[k][0] == -11) {
        game.drawGameImage(k * spacing, baseY + offsetY, 12, 21, 96, 63, tileSheet);
      } else if (k + 1 < handEnd[0] && hands[k + 1][0] == -11) {
        game.drawGameImage(k * spacing, baseY + offsetY, 12, 21, 96, 63, tileSheet);
        game.drawGameImage(k * spacing, baseY - 3 + offsetY, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImage(k * spacing, baseY - 9 + offsetY, 12, 21, 12 * (hands[k][0] % 10), 21 * (hands[k][0] / 10), tileSheet);
      } else {
        game.drawGameImage(k * spacing, baseY + offsetY, smallTileBase.width, smallTileBase.height, 0, 0, smallTileBase);
        game.drawGameImage(k * spacing, baseY - 6 + offsetY, 12, 21, 12 * (hands[k][0] % 10), 21 * (hands[k][0] / 10), tileSheet);
      }
    }
  }

}

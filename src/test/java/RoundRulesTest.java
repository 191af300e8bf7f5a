/*
 * Checks the round's private rules on the live game: hand kinds, which play beats which, how
 * bidding ends, passing and the settlement. One round is started for the whole class, and the
 * tests either call the private methods by reflection while the round is frozen or set up a turn
 * and press keys. Cards are built from ranks, so each test reads as ranks while the game gets card
 * numbers.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a round rests on, run on the live game: kinds, beating, bidding, passing, settling. */
public class RoundRulesTest {
    static final int OK = -5, RIGHT = -4;
    static LandlordGameCanvas c;
    static TileGame g;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startMusicOff();
        c = GameDriver.canvas;
        g = GameDriver.game;
        // Every test here runs inside this round.
        GameDriver.startRound();
    }

    static byte[] cards(int... ranks) {
        // each rank in the list takes the next unused suit
        int[] used = new int[18];
        byte[] out = new byte[ranks.length];
        for (int i = 0; i < ranks.length; i++) {
            out[i] = ranks[i] >= 16 ? (byte) (ranks[i] + 37) : GameDriver.card(ranks[i], used[ranks[i]]++);
        }
        return out;
    }

    static int kind(int... ranks) throws Exception {
        // Kind 0 means the cards form no play.
        return ((Byte) GameDriver.call(g, "classifyHand", cards(ranks))).intValue();
    }

    @Test
    public void classifyHandAcceptsEachKindAndRejectsTheRest() throws Exception {
        // Kinds by number: 1 single, 2 pair, 3 triple, 4 triple and one, 5 triple and pair, 6
        // chain of five, 7 three paired ranks in a row, 8 two triples in a row, 9 and 10 those
        // with two singles or two pairs, 11 and 12 four of a rank with two singles or two pairs,
        // 13 four of a rank, 14 both jokers.
        assertEquals(1, kind(5));
        assertEquals(2, kind(5, 5));
        assertEquals(3, kind(5, 5, 5));
        assertEquals(4, kind(5, 5, 5, 9));
        assertEquals(5, kind(5, 5, 5, 9, 9));
        assertEquals(6, kind(10, 11, 12, 13, 14));
        assertEquals(7, kind(3, 3, 4, 4, 5, 5));
        assertEquals(8, kind(3, 3, 3, 4, 4, 4));
        assertEquals(9, kind(3, 3, 3, 4, 4, 4, 8, 9));
        assertEquals(10, kind(3, 3, 3, 4, 4, 4, 8, 8, 9, 9));
        assertEquals(11, kind(6, 6, 6, 6, 8, 9));
        assertEquals(12, kind(6, 6, 6, 6, 8, 8, 9, 9));
        assertEquals(13, kind(6, 6, 6, 6));
        assertEquals(14, kind(16, 17));
        assertEquals(0, kind(5, 5, 6));
        assertEquals(0, kind(3, 4, 5, 6));
        assertEquals("a chain may not reach 2", 0, kind(11, 12, 13, 14, 15));
        assertEquals(0, kind(3, 4, 5, 7, 8));
        // Triples of 3 and 5 are not in a row.
        assertEquals(0, kind(3, 3, 3, 5, 5, 5));
        // A 2 with one joker is no pair and no rocket.
        assertEquals(0, kind(15, 16));
    }

    static boolean beats(int lastKind, int[] last, int kind, int[] play) throws Exception {
        GameDriver.set(g, "lastType", Byte.valueOf((byte) lastKind));
        // Kind 0 is a free lead with no play on the table, so anything valid is accepted.
        GameDriver.call(g, "setLastPlay", new Object[] {lastKind == 0 ? null : cards(last)});
        return ((Boolean) GameDriver.call(g, "canBeat", cards(play), Byte.valueOf((byte) kind))).booleanValue();
    }

    @Test
    public void canBeatNeedsTheSameKindAndSizeHigherExceptBombsAndRocket() throws Exception {
        GameDriver.freeze();
        try {
            assertTrue("free lead", beats(0, null, 2, new int[] {4, 4}));
            assertTrue(beats(1, new int[] {5}, 1, new int[] {6}));
            assertFalse(beats(1, new int[] {6}, 1, new int[] {5}));
            assertFalse(beats(1, new int[] {6}, 1, new int[] {6}));
            assertFalse(beats(1, new int[] {6}, 2, new int[] {9, 9}));
            // Triple and one compare by the triple: 6 beats 5 though the 3 is lower than 14.
            assertTrue(beats(4, new int[] {5, 5, 5, 14}, 4, new int[] {6, 6, 6, 3}));
            assertTrue(beats(6, new int[] {3, 4, 5, 6, 7}, 6, new int[] {4, 5, 6, 7, 8}));
            // A chain must match the length of the one it beats.
            assertFalse(beats(6, new int[] {3, 4, 5, 6, 7}, 6, new int[] {4, 5, 6, 7, 8, 9}));
            // Four of a rank beats a play of another kind, and a higher four beats a lower one.
            assertTrue(beats(2, new int[] {15, 15}, 13, new int[] {3, 3, 3, 3}));
            assertTrue(beats(13, new int[] {3, 3, 3, 3}, 13, new int[] {4, 4, 4, 4}));
            assertFalse(beats(13, new int[] {4, 4, 4, 4}, 13, new int[] {3, 3, 3, 3}));
            assertFalse(beats(13, new int[] {4, 4, 4, 4}, 2, new int[] {15, 15}));
            // The rocket beats four 2s, and nothing beats it.
            assertTrue(beats(13, new int[] {15, 15, 15, 15}, 14, new int[] {16, 17}));
            assertFalse(beats(14, new int[] {16, 17}, 13, new int[] {15, 15, 15, 15}));
        } finally {
            GameDriver.resume();
        }
    }

    /**
     * Bidding is turn state 3; moveCount is the turns already taken, so 2 makes this the third and
     * last.
     */
    private void arrangeBid(int level, int moveCount) throws Exception {
        GameDriver.freeze();
        g.changeTurnState((byte) 3);
        g.currentPlayer = 0;
        g.waiting = false;
        g.pendingAnim = false;
        g.bidLevel = (byte) level;
        g.moveCount = moveCount;
        c.paused = false;
        g.cursor = 0;
        GameDriver.resume();
    }

    @Test
    public void aThreeOrTheLastTurnEndsBiddingAndNoBidAtAllRedeals() throws Exception {
        // the last of three turns with no bid: a new deal
        arrangeBid(0, 2);
        // OK with no bid on the last turn and none on the table redeals, turn state 1; waitPlay
        // then plays through the new deal.
        GameDriver.key(OK);
        assertEquals(1, g.turnState);
        GameDriver.waitPlay();
        // a bid of 3 ends it at once, and seat 0 is the landlord with the bottom cards (on top of
        // the 20 it holds when the dealt round already made it the landlord)
        arrangeBid(0, 0);
        int held = g.players[0].bufferLength;
        GameDriver.keys(RIGHT, RIGHT, RIGHT, OK);
        GameDriver.waitFor("landlord", new GameDriver.Check() { public boolean ok() { return g.turnState == 5; } }, 5000);
        assertEquals(0, g.landlord);
        assertEquals(3, g.bidLevel);
        assertEquals(held + 3, g.players[0].bufferLength);
        // the last turn with a bid on the table ends it with the highest bidder
        arrangeBid(1, 2);
        // With bid 1 on the table, RIGHT and OK on the last turn end bidding with seat 0 landlord
        // at bid 2.
        GameDriver.keys(RIGHT, OK);
        GameDriver.waitFor("landlord", new GameDriver.Check() { public boolean ok() { return g.turnState == 5; } }, 5000);
        assertEquals(0, g.landlord);
        assertEquals(2, g.bidLevel);
    }

    @Test
    public void passingHandsTheTurnOnAndARocketEveryonePassesLeadsFreely() throws Exception {
        // Card numbers 1, 5, 53 and 54; the keys mark the two jokers and play them.
        byte[] hand = cards(3, 5, 16, 17);
        GameDriver.arrangeLead(hand);
        int multiplier = g.multiplier;
        GameDriver.keys(-1, RIGHT, -1, OK);
        assertEquals(14, ((Byte) GameDriver.get(g, "lastType")).intValue());
        // The rocket raises the multiplier by one and starts the bomb animation.
        assertEquals(multiplier + 1, g.multiplier);
        assertTrue("the bomb animation starts", g.bombPlayed);
        GameDriver.waitFor("the others pass", new GameDriver.Check() { public boolean ok() { return g.currentPlayer == 0 && !c.paused; } }, 20000);
        // Once both others pass, the table is cleared for a free lead: no last player, no last
        // play.
        assertEquals(-1, g.lastPlayer);
        assertNull(g.lastPlayed);
        assertFalse("the bomb animation ended", g.bombPlayed);
        assertEquals(2, g.players[0].bufferLength);
        // a seat's play on the table: OK with nothing marked asks, OK passes to the next seat
        GameDriver.freeze();
        // A single joker from seat 2 is on the table, so seat 0 must beat it or pass.
        GameDriver.set(g, "lastType", Byte.valueOf((byte) 1));
        GameDriver.call(g, "setLastPlay", new Object[] {cards(17)});
        g.lastPlayer = 2;
        GameDriver.resume();
        // OK with nothing marked asks to pass, stage 1; OK again passes, the turn goes to seat 1
        // and the hand keeps its two cards.
        GameDriver.key(OK);
        assertTrue(g.busy);
        assertEquals(1, g.stage);
        GameDriver.key(OK);
        assertFalse(g.busy);
        GameDriver.waitFor("seat 1's turn", new GameDriver.Check() { public boolean ok() { return g.currentPlayer == 1; } }, 5000);
        assertEquals(2, g.players[0].bufferLength);
    }

    /** Settles with seat 1 as landlord; outcome 0 wins. Returns the three changes. */
    private int[] settle(int bid, int multiplier, int item, int lordOutcome, int[] speeds) throws Exception {
        // Item -1 sets no flag, since no index matches it. Forcing turn state 7 runs the
        // settlement at once, so the changes can be read straight back.
        g.bidLevel = (byte) bid;
        g.multiplier = (byte) multiplier;
        g.landlord = 1;
        for (int i = 0; i < 9; i++) {
            c.ownedFlags[i] = (byte) (i == item ? 1 : 0);
        }
        for (int i = 0; i < 3; i++) {
            g.players[i].outcome = (byte) (i == 1 ? lordOutcome : 1 - lordOutcome);
            g.players[i].score = speeds[i];
        }
        g.changeTurnState((byte) 7);
        return new int[] {g.players[0].scoreChange, g.players[1].scoreChange, g.players[2].scoreChange};
    }

    @Test
    public void settlementIsBidTimesMultiplierTimesItemLandlordDoubleLosersFloored() throws Exception {
        GameDriver.freeze();
        try {
            int[] s = {100, 100, 100};
            // The base is bid x multiplier x item factor; each farmer gets it, the landlord twice
            // it. Bid 3, multiplier 1, landlord losing: farmers +3, landlord -6.
            assertArrayEquals(new int[] {3, -6, 3}, settle(3, 1, -1, 1, s));
            assertArrayEquals(new int[] {-3, 6, -3}, settle(1, 3, -1, 0, s));
            // Bid 1 and multiplier 2 give 2; x5 makes 10 and -20, x2 makes 4 and -8, x10 makes 20
            // and -40, and item 8 leaves all at 0.
            assertArrayEquals("item 2: x5", new int[] {10, -20, 10}, settle(1, 2, 2, 1, s));
            assertArrayEquals("item 3: x2", new int[] {4, -8, 4}, settle(1, 2, 3, 1, s));
            assertArrayEquals("item 6: x10", new int[] {20, -40, 20}, settle(1, 2, 6, 1, s));
            assertArrayEquals("item 8: no change", new int[] {0, 0, 0}, settle(1, 2, 8, 1, s));
            // Landlord wins with base 4: seat 0 goes 3 - 4 and stops at 0, the landlord 100 + 8 =
            // 108, seat 2 50 - 4 = 46. The canvas score ends at 0 as well, the same as seat 0.
            settle(2, 2, -1, 0, new int[] {3, 100, 50});
            assertEquals("a loser stops at 0", 0, g.players[0].score);
            assertEquals(108, g.players[1].score);
            assertEquals(46, g.players[2].score);
            assertEquals(0, c.score);
        } finally {
            // Puts the score back for the tests that follow in this JVM.
            c.score = 100;
            GameDriver.resume();
        }
    }
}

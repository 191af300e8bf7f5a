/*
 * Plays level mode, items and the shop through key presses on the one game the JVM starts, sharing
 * its canvas and game across tests, so each test leaves the scene, counts and flags the next one
 * relies on. Rounds are ended by giving seat 0 a single card to lead and choosing the landlord's
 * score, so the settlement decides whether a level is cleared. The item rules are also called
 * directly on a frozen round to check canUseItem and useItem case by case.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8, 9 and 10: level mode, items in a round, the shop; and the rules behind them. */
public class LevelItemShopTest {
    static final int SOFT_RIGHT = -7, OK = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static LandlordGameCanvas c;
    static TileGame g;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.startMusicOff();
        c = GameDriver.canvas;
        g = GameDriver.game;
    }

    /** Ends the round in play with seat 0 winning against landlord seat 1, whose score is left. */
    private void winAgainst(int lordScore) throws Exception {
        // Seat 0 gets one card, so playing it empties the hand and ends the round. With bid 1 and
        // multiplier 1 and no item flag set, the landlord loses 2 (twice the base), which decides
        // the outcome of each caller: 2 drops to 0 and clears a level, 50 only drops to 48.
        GameDriver.waitPlay();
        GameDriver.arrangeLead(new byte[] {GameDriver.card(9, 0)});
        GameDriver.freeze();
        g.landlord = 1;
        g.bidLevel = 1;
        g.multiplier = 1;
        g.players[1].score = lordScore;
        GameDriver.resume();
        // UP then OK plays the only card in the hand.
        GameDriver.keys(UP, OK);
        // Turn state 7 is the result; the wait also needs the reveal to have shown all three hands
        // and the canvas to be unpaused, so the next key reaches the result screen.
        GameDriver.waitFor("result", new GameDriver.Check() {
            public boolean ok() { return g.turnState == 7 && c.effectActive && c.revealCount == 3 && !c.paused; }
        }, 20000);
    }

    private void openLevel() throws Exception {
        GameDriver.key(OK);
        assertTrue(c.dialogShowing);
        GameDriver.key(48); // 0 skips the story
        GameDriver.waitPlay();
    }

    @Test
    public void levelModeStoryMapLevelsClearedAndTheEnding() throws Exception {
        c.setScene((byte) 2);
        c.menuIndex = 0;
        c.menuCursor = 0;
        // OK opens the second menu, DOWN moves to its second row, and OK there enters level mode.
        GameDriver.keys(OK, DOWN, OK);
        assertEquals("the opening story the first time", 22, TileGame.scene);
        GameDriver.waitScene(21);
        assertEquals(0, c.maxLevel);
        // With maxLevel 0 no other level is open, so neither key moves the cursor.
        GameDriver.keys(RIGHT, DOWN);
        assertEquals("only open levels", 0, c.levelCursor);
        // the level's story types out; OK completes a line, then moves on through lines and rows
        GameDriver.key(OK);
        assertTrue(c.dialogShowing);
        assertEquals("羊蕉之战。", c.dialogLines[0][4]);
        // Each story line takes two presses: the first completes the typing, the second moves on;
        // two lines in the first row bring the next row after four presses.
        GameDriver.key(OK);
        assertTrue(c.typeDone);
        GameDriver.key(OK);
        assertEquals(1, c.dialogLineIndex);
        GameDriver.keys(OK, OK);
        assertEquals(1, c.dialogIndex);
        assertEquals(0, c.dialogLineIndex);
        GameDriver.keys(OK, OK, OK, OK);
        GameDriver.waitPlay();
        // Level 0 seats role 0 at seat 1 and role 6 with 10 points at seat 2.
        assertEquals("the level's opponents and scores", 0, g.players[1].role);
        assertEquals(6, g.players[2].role);
        assertEquals(10, g.players[2].score);
        // an opponent at 0 clears the level: the next one opens and play returns to the map
        winAgainst(2);
        assertTrue(g.levelCleared);
        GameDriver.key(OK);
        GameDriver.waitScene(21);
        // Clearing level 0 raises maxLevel to 1 and the map opens on the new level.
        assertEquals(1, c.maxLevel);
        assertEquals(1, c.levelCursor);
        // After two seconds the map's step count has passed 15; moving the cursor must bring it
        // back to 15 or below.
        Thread.sleep(2000);
        assertTrue(g.stepCount > 15);
        GameDriver.keys(LEFT, LEFT);
        assertEquals(0, c.levelCursor);
        assertTrue("the name frame shows again", g.stepCount <= 15);
        // back in later: straight to the map
        GameDriver.key(SOFT_RIGHT);
        GameDriver.waitScene(4);
        GameDriver.key(OK);
        assertEquals(21, TileGame.scene);
        // a quick game afterwards stays a quick game
        c.setScene((byte) 4);
        // From the second menu's row 1, UP goes to row 0, a quick game, so a round that clears
        // nothing deals again in scene 3 instead of returning to the map.
        GameDriver.keys(UP, OK);
        winAgainst(50);
        GameDriver.key(OK);
        GameDriver.waitFor("next deal", new GameDriver.Check() { public boolean ok() { return g.turnState == 1; } }, 5000);
        assertEquals(3, TileGame.scene);
        // the last level leads to the ending, then the main menu
        c.setScene((byte) 4);
        c.menuCursor = 1;
        // With maxLevel 5 the map opens on level 5; winAgainst(1) takes the landlord from 1 to 0
        // (2 lost, floored), clearing it and showing the ending scene 23.
        c.maxLevel = 5;
        GameDriver.key(OK);
        assertEquals(5, c.levelCursor);
        openLevel();
        winAgainst(1);
        GameDriver.key(OK);
        assertEquals(23, TileGame.scene);
        GameDriver.waitScene(2);
    }

    @Test
    public void itemsAreBrowsedUsedOnceAndTakeEffectAfterTheirAnimation() throws Exception {
        // A six-card hand with one of each item and no item flag set, so every check in this test
        // starts from a clean round.
        GameDriver.arrangeLead(new byte[] {GameDriver.card(9, 0), GameDriver.card(10, 0), GameDriver.card(11, 0),
                GameDriver.card(12, 0), GameDriver.card(13, 0), GameDriver.card(14, 0)});
        for (int i = 0; i < 9; i++) {
            c.propCounts[i] = 1;
            c.ownedFlags[i] = 0;
        }
        GameDriver.key(SOFT_RIGHT);
        assertEquals(13, TileGame.scene);
        // LEFT from item 0 wraps to item 8, and the cursor animation shows the frame of the
        // selected item.
        GameDriver.key(LEFT);
        assertEquals(8, c.selectedProp);
        assertEquals(8, c.propCursorAnim.frame);
        GameDriver.keys(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(3, c.selectedProp);
        // Using item 3 takes its count at once and returns to play, but its flag is set only once
        // the animation ends and pendingProp is back to -1.
        GameDriver.key(OK);
        assertEquals(0, c.propCounts[3]);
        assertEquals(3, TileGame.scene);
        GameDriver.waitFor("item animation", new GameDriver.Check() { public boolean ok() { return c.pendingProp == -1; } }, 5000);
        assertEquals("x2 applies", 1, c.ownedFlags[3]);
        // item 7 drops two random cards
        GameDriver.keys(SOFT_RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(7, c.selectedProp);
        GameDriver.key(OK);
        GameDriver.waitFor("item animation", new GameDriver.Check() { public boolean ok() { return c.pendingProp == -1; } }, 5000);
        assertEquals(4, g.players[0].bufferLength);
        // right soft goes back without using; a used-up or refused item does nothing
        GameDriver.keys(SOFT_RIGHT, RIGHT, RIGHT, RIGHT, OK);
        assertEquals(13, TileGame.scene);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(3, TileGame.scene);
        assertEquals(-1, c.pendingProp);
        assertEquals(1, c.propCounts[4]);
        // No pan is left, since at a new deal one would raise the pan prompt that the next test
        // waits for.
        c.propCounts[0] = 0;
    }

    @Test
    public void thePanAtBiddingMakesSeatZeroBidFirst() throws Exception {
        // The count is zero while the round starts so its bidding brings no prompt; the new deal
        // forced below is the one that offers the pan.
        c.propCounts[0] = 0;
        GameDriver.startRound();
        c.propCounts[0] = 1;
        GameDriver.freeze();
        g.changeTurnState((byte) 0); // a new deal, as after a result
        GameDriver.resume();
        GameDriver.waitFor("pan prompt", new GameDriver.Check() { public boolean ok() { return g.busy && g.stage == 2; } }, 15000);
        // Using the pan takes its count and, after its animation, makes seat 0 the first bidder
        // with its turn open.
        GameDriver.key(OK);
        assertEquals(0, c.propCounts[0]);
        GameDriver.waitFor("bidding", new GameDriver.Check() { public boolean ok() { return g.turnState == 3 && c.pendingProp == -1; } }, 10000);
        assertEquals(0, g.currentPlayer);
        assertFalse(g.waiting);
    }

    private boolean usable(int item) {
        return g.canUseItem((byte) item);
    }

    @Test
    public void canUseItemChecksTheRoundTheHandAndTheOtherItems() throws Exception {
        // Card numbers run (rank - 3) * 4 + suit + 1, so 1, 5 ... 49 are ranks 3 to 15 in suit 0
        // and 53 is a joker: fourteen cards, one short of the fifteen item 6 needs.
        GameDriver.arrangeLead(new byte[] {1, 5, 9, 13, 17, 21, 25, 29, 33, 37, 41, 45, 49, 53});
        GameDriver.freeze();
        try {
            for (int i = 0; i < 9; i++) {
                c.propCounts[i] = 1;
                c.ownedFlags[i] = 0;
            }
            // With no discards, items 1 and 5 have nothing to work on.
            g.discards.removeAllElements();
            assertFalse("the pan is for bidding only", usable(0));
            assertFalse("nothing played yet", usable(1));
            assertFalse(usable(5));
            assertTrue(usable(2));
            assertFalse("x10 needs 15 cards", usable(6));
            assertTrue(usable(4));
            assertTrue(usable(7));
            // The x2 flag set blocks item 3 a second time and also items 2 and 8.
            c.ownedFlags[3] = 1;
            assertFalse("once a round", usable(3));
            assertFalse("x5 not with x2", usable(2));
            assertFalse("no score change not with x2", usable(8));
            c.ownedFlags[3] = 0;
            c.propCounts[2] = 0;
            assertFalse("none owned", usable(2));
            // Setting bufferLength changes only how many cards count as held, which is what the
            // checks read. With one discard and 12 cards item 5 is usable but item 1 is not; with
            // three discards and 10 cards item 1 is.
            g.players[0].bufferLength = 12;
            g.discards.addElement(Byte.valueOf((byte) 54));
            assertTrue(usable(5));
            assertFalse(usable(1));
            g.discards.addElement(Byte.valueOf((byte) 52));
            g.discards.addElement(Byte.valueOf((byte) 51));
            g.players[0].bufferLength = 10;
            assertTrue(usable(1));
            // With five cards held items 4 and 7 are refused.
            g.players[0].bufferLength = 5;
            assertFalse(usable(4));
            assertFalse(usable(7));
            g.turnState = 3;
            assertFalse("only while cards are played", usable(8));
        } finally {
            // The round is put back to turn state 5 even when an assertion fails, so later tests
            // find cards in play.
            g.turnState = 5;
            GameDriver.resume();
        }
    }

    @Test
    public void useItemDrawsSwapsAndDropsCards() throws Exception {
        // Cards 9 to 37 in steps of 4 are ranks 5 to 12 in suit 0; taking three away leaves five
        // in hand, and three discards, one of them card 2 (a rank 3), are set up for the items to
        // use.
        GameDriver.arrangeLead(new byte[] {9, 13, 17, 21, 25, 29, 33, 37});
        GameDriver.freeze();
        try {
            g.players[0].removeCards(new byte[] {29, 33, 37}); // three cards played
            g.discards.removeAllElements();
            g.discards.addElement(Byte.valueOf((byte) 33));
            g.discards.addElement(Byte.valueOf((byte) 37));
            g.discards.addElement(Byte.valueOf((byte) 2));
            // Item 1 takes two discards back (5 to 7 cards, 3 to 1 discards), and item 5 takes the
            // last one, card 2.
            g.useItem((byte) 1);
            assertEquals(7, g.players[0].bufferLength);
            assertEquals(1, g.discards.size());
            g.useItem((byte) 5);
            assertEquals(8, g.players[0].bufferLength);
            assertEquals(0, g.discards.size());
            assertTrue(holds(0, (byte) 2));
            int other = g.players[1].bufferLength + g.players[2].bufferLength;
            // Item 4 swaps the lowest card for one of an opponent: seat 0 still holds 8 cards, the
            // opponents' total is unchanged, and card 2 is now in seat 1 or seat 2.
            g.useItem((byte) 4);
            assertFalse("the lowest card went to an opponent", holds(0, (byte) 2));
            assertEquals(8, g.players[0].bufferLength);
            assertEquals(other, g.players[1].bufferLength + g.players[2].bufferLength);
            assertTrue(holds(1, (byte) 2) || holds(2, (byte) 2));
            // Called directly, item 7 drops two cards and sets its flag at once.
            g.useItem((byte) 7);
            assertEquals(6, g.players[0].bufferLength);
            assertEquals(1, c.ownedFlags[7]);
        } finally {
            GameDriver.resume();
        }
    }

    /**
     * Scans only the first bufferLength entries, the cards the seat holds.
     */
    private boolean holds(int seat, byte card) {
        for (int i = 0; i < g.players[seat].bufferLength; i++) {
            if (g.players[seat].buffer[i] == card) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shopBuysWithinOneToNinetyNineAndOnlyWithEnoughScore() throws Exception {
        c.setScene((byte) 4);
        // Row 2 of the second menu opens the shop, scene 14.
        c.menuCursor = 2;
        GameDriver.key(OK);
        assertEquals(14, TileGame.scene);
        c.score = 100;
        c.propCounts[1] = 0;
        // RIGHT selects item 1 and OK opens the quantity box, whose count DOWN cannot take below
        // 1.
        GameDriver.keys(RIGHT, OK);
        assertEquals(1, c.selectedProp);
        assertTrue(c.buyConfirming);
        GameDriver.keys(DOWN);
        assertEquals(1, c.buyCount);
        GameDriver.keys(UP, UP);
        assertEquals(3, c.buyCount);
        GameDriver.key(SOFT_RIGHT);
        assertEquals("no leaving while the box is open", 14, TileGame.scene);
        // Buying 3 of item 1 takes 30 from 100, 10 each.
        GameDriver.key(OK);
        assertEquals(3, c.propCounts[1]);
        assertEquals(70, c.score);
        assertFalse(c.buyConfirming);
        // too little score: a message, nothing bought, the box stays
        GameDriver.keys(OK, UP, UP, UP, UP, UP, UP, UP, OK);
        assertEquals("积分不足", g.message);
        assertTrue(g.busy);
        assertEquals(3, c.propCounts[1]);
        assertEquals(70, c.score);
        GameDriver.key(LEFT); // any key closes the message
        // From 98, two UPs stop at 99, the most one buy takes.
        c.buyCount = 98;
        GameDriver.keys(UP, UP);
        assertEquals(99, c.buyCount);
        // RIGHT and OK close the box and put the count back to 1.
        GameDriver.keys(RIGHT, OK);
        assertFalse(c.buyConfirming);
        assertEquals(1, c.buyCount);
        GameDriver.key(SOFT_RIGHT);
        assertEquals(4, TileGame.scene);
        assertEquals("no item is pending", -1, c.pendingProp);
    }
}
